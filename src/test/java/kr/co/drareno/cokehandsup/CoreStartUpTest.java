/*
 * Runs SplashActivity's start-up chain against TestBackend and checks its outcomes: update
 * prompts, resource sync, replay of reserved points, invite links and a refused storage
 * permission. launch grants storage access and starts the launcher intent. awaitDialog polls until
 * an AlertDialog is showing; click presses one of its buttons and idles the main looper so the
 * click's work runs; awaitMain waits until MainActivity is started and the splash is finishing.
 * Tests that change server versions or Client.requestUrl restore them in finally, because
 * TestBackend state and static fields outlive one test. pointCodes turns the recorded regPoint
 * requests into short strings that the assertions compare.
 */
package kr.co.drareno.cokehandsup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.co.drareno.cokehandsup.common.Client;
import kr.co.drareno.cokehandsup.common.Settings;
import kr.co.drareno.cokehandsup.common.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the start-up chain of SplashActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CoreStartUpTest {
    final Application app = RuntimeEnvironment.getApplication();

    SplashActivity launch() {
        // Granting both storage permissions up front keeps the chain from stopping at the
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    static AlertDialog awaitDialog() {
        // Polls because the dialog appears only after the backend answers off the main thread. The
        // latest dialog must be an AlertDialog and still showing, so an earlier dismissed one
        // never matches.
        TestBackend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs whatever the button posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void awaitMain(SplashActivity splash) {
        // peekNextStartedActivity leaves the intent in place while polling, so
        // getNextStartedActivity can then take and check it.
        TestBackend.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    List<String> pointCodes() {
        List<String> codes = new ArrayList<>();
        for (Map<String, String> r : TestBackend.requests("regPoint"))
            codes.add(r.get("point_cd") + "@" + r.get("date") + (r.get("reserve").isEmpty() ? "" : "/" + r.get("reserve")));
        return codes;
    }

    @Test
    public void startUpSyncsResourcesReplaysAReservedPointAndOpensMain() throws Exception {
        String mem = TestBackend.addMember("splash", 100);
        Settings.putString(app, "mem_seq", mem);
        Settings.putString(app, "push_token", "token-" + mem);
        // Code 3 is reserved before launch, so the chain must replay it. The assertions below
        // expect 10 points added to the starting 100 and the reservation cleared.
        Utils.setReserveSavingPoint(app, 3, "2024-05-01", "");
        File stale = new File(Utils.getExternalFolder(app, "Resources"), "json/old_stage.json"); // a game file no longer served
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), new byte[]{1});
        // The stale file gets a 32-character entry under its name, like the ones synced files
        // receive below, so it looks previously synced.
        Settings.putString(app, stale.getName(), "0123456789abcdef0123456789abcdef");

        SplashActivity splash = launch();
        AlertDialog confirm = awaitDialog();
        // The confirmation is formatted with 0 as its argument.
        assertEquals(String.format(app.getString(R.string.resource_update_confirm), 0), message(confirm));
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        awaitMain(splash);

        assertEquals("Y", Settings.getString(app, "first_open"));
        // The progress text reaches 100% before Main opens.
        assertEquals("100%", ((TextView) splash.findViewById(R.id.tv_download)).getText().toString());
        // the device holds what the server serves: LOGOSCAN (first-open copies deleted or replaced) and GAME files
        File logoscan = new File(Utils.getFolder(app, "LOGOSCAN")), game = new File(Utils.getExternalFolder(app, "Resources"));
        // Only LOGOSCAN names are collected, because only that folder is compared as a whole
        // below.
        List<String> served = new ArrayList<>();
        for (String type : new String[]{"LOGOSCAN", "GAME"})
            for (File file : new File(TestBackend.dataDir(), "resources/" + type).listFiles((dir, name) -> !name.startsWith("."))) {
                String name = file.getName();
                // GAME files are split by extension: .json files go under json/ and everything
                // else under downTexture/.
                File got = type.equals("LOGOSCAN") ? new File(logoscan, name) : new File(game, (name.endsWith(".json") ? "json/" : "downTexture/") + name);
                assertArrayEquals(name, Files.readAllBytes(file.toPath()), Files.readAllBytes(got.toPath()));
                // Every synced file gets a 32-character Settings entry under its file name.
                assertEquals(32, Settings.getString(app, name).length());
                if (type.equals("LOGOSCAN"))
                    served.add(name);
            }
        List<String> onDevice = new ArrayList<>(List.of(logoscan.list()));
        // File.list order is unspecified, so both lists are sorted before they are compared.
        onDevice.sort(null);
        served.sort(null);
        assertEquals(served, onDevice);
        assertFalse(stale.exists());
        assertEquals(mem, TestBackend.pushKeys().get("token-" + mem));
        assertTrue(pointCodes().contains("3@2024-05-01"));
        // The starting 100 plus the 10 from the replayed code 3 gives 110.
        assertEquals(110, TestBackend.point(mem));
        assertEquals("", Settings.getString(app, "saving_point"));
    }

    @Test
    public void aForcedUpdateSendsTheUserToTheStore() {
        // With the second version also at 9.0.0 the prompt sends the user to the store.
        // decliningAnOptionalUpdateGoesOnToMain uses 1.0.0 there, which makes declining possible.
        TestBackend.setVersions("9.0.0", "9.0.0");
        try {
            SplashActivity splash = launch();
            AlertDialog alert = awaitDialog();
            assertTrue(message(alert).contains("9.0.0"));
            click(alert, DialogInterface.BUTTON_POSITIVE);

            Intent store = shadowOf(splash).getNextStartedActivity();
            assertEquals("market://details?id=kr.co.drareno.cokehandsup", store.getDataString());
            // The updating flag is 1 after going to the store; declining leaves it at 0.
            assertEquals(1, Settings.getInt(app, "updating"));
            assertTrue(splash.isFinishing());
        } finally {
            // The versions are restored so later tests see no update prompt.
            TestBackend.setVersions("1.0.0", "1.0.0");
        }
    }

    @Test
    public void decliningAnOptionalUpdateGoesOnToMain() {
        TestBackend.setVersions("9.0.0", "1.0.0");
        try {
            SplashActivity splash = launch();
            click(awaitDialog(), DialogInterface.BUTTON_NEGATIVE);
            awaitMain(splash);
            assertEquals(0, Settings.getInt(app, "updating"));
        } finally {
            TestBackend.setVersions("1.0.0", "1.0.0");
        }
    }

    SplashActivity invite(String link) {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // EXTRA_OPENED_FROM_PLAY_STORE marks this view intent as an invite opened from the store.
        return Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .putExtra(AppInviteReferral.EXTRA_OPENED_FROM_PLAY_STORE, true)).setup().get();
    }

    @Test
    public void anInviteOpenedFromTheStoreRecordsItsCampaignAndOpensItsPage() {
        String link = "https://cokehandsup.example/event?utm_source=web-site.1&utm_medium=mail&utm_campaign=summer";
        SplashActivity splash = invite(link);
        click(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        TestBackend.await(() -> shadowOf(splash).peekNextStartedActivity() != null);

        assertEquals("utm_source=web-site.1&utm_medium=mail&utm_campaign=summer", Settings.getString(app, "campaigns"));
        // The utm_source value becomes the analytics event name with '-' and '.' turned into '_':
        // web-site.1 gives web_site_1.
        assertTrue(FirebaseAnalytics.getInstance(app).events.contains("web_site_1"));
        // The started page receives the whole link as its url extra.
        assertEquals(link, shadowOf(splash).getNextStartedActivity().getStringExtra("cokehandsup.extra.url"));
    }

    @Test
    public void anInviteWithoutTheThreeCampaignPairsOpensMainAndRecordsNoCampaign() {
        // This link has no utm_ pairs; the second one below lacks utm_campaign. Both go to Main
        // and store no campaign.
        SplashActivity splash = invite("https://cokehandsup.example/event?id=7");
        click(awaitDialog(), DialogInterface.BUTTON_POSITIVE);
        awaitMain(splash);
        awaitMain(invite("https://cokehandsup.example/event?utm_source=abc&utm_medium=mail"));
        assertEquals("", Settings.getString(app, "campaigns"));
    }

    @Test
    public void refusingStorageClosesTheSplashAfterTheAlert() {
        // The appUpdate count is taken first so the last assertion can show that a denial sends no
        // version check.
        int checks = TestBackend.requests("appUpdate").size();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The denial for request code 1001 is delivered directly, with no permissions granted
        // beforehand.
        splash.onRequestPermissionsResult(1001, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog alert = awaitDialog();
        assertEquals(app.getString(R.string.perm_fail_write_external), message(alert));
        click(alert, DialogInterface.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
        assertEquals(checks, TestBackend.requests("appUpdate").size());
    }

    /** Replays the reserved points once appOn is answered, with regPoint pointed at url. */
    void replay(String url) throws Exception {
        // Only created: with no permission answer the chain does not start on its own, so
        // startSubmitWithoutProgress starts it at appOn.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        shadowOf(splash).getNextStartedActivity(); // the permission request: no chain before the answer
        int sent = TestBackend.requests("appOn").size();
        splash.startSubmitWithoutProgress(new Client.ReqAppOn());
        // Polls up to 2000 times 5 ms, about 10 s, for the appOn request to reach TestBackend.
        for (int i = 0; i < 2000 && TestBackend.requests("appOn").size() == sent; i++)
            Thread.sleep(5); // sent; its answer waits on the main looper
        // requestUrl is swapped after appOn is sent but before its answer is handled, so only the
        // regPoint replay uses url. Passing null keeps the real address.
        Field requestUrl = Client.class.getDeclaredField("requestUrl");
        requestUrl.setAccessible(true);
        Object real = requestUrl.get(null);
        requestUrl.set(null, url == null ? real : url);
        try {
            awaitMain(splash);
        } finally {
            // The real address is always put back, even if Main never opens.
            requestUrl.set(null, real);
        }
    }

    @Test
    public void pointsThatFailAgainAreReservedInTheFormTheReplayReads() throws Exception {
        String mem = TestBackend.addMember("replay", 0);
        Settings.putString(app, "mem_seq", mem);
        Settings.putString(app, "push_token", "token-" + mem);
        Utils.setReserveSavingPoint(app, 3, "2024-05-01", "");
        Utils.setReserveSavingPoint(app, 9, "2024-05-02", "");
        Utils.setReserveSavingPoint(app, 2, "2024-05-03", "100");
        Utils.setReserveSavingPoint(app, 10007, "2024-05-04", "10^cocacola");

        // Every regPoint fails here, so nothing is credited and the reservations stay for the next
        // replay.
        replay("http://127.0.0.1:9/api/request"); // nothing listens: every regPoint fails
        assertEquals(0, TestBackend.point(mem));
        replay(null);
        // Reserve values shape the codes: code 2 with reserve 100 becomes 2-100, and code 10007
        // with reserve 10^x becomes L0000 with reserve x.
        assertEquals(List.of("3@2024-05-01", "9@2024-05-02", "2-100@2024-05-03", "L0000@2024-05-04/cocacola"),
                pointCodes().subList(pointCodes().size() - 4, pointCodes().size()));
        // The four replays credit 10, 10, 100 and 20, for 140 in all.
        assertEquals(10 + 10 + 100 + 20, TestBackend.point(mem));
    }

    @Test
    public void pointsAndAnAppOnTheServerRefusesDoNotHoldTheSplash() throws Exception {
        String mem = TestBackend.addMember("refused", 0);
        Settings.putString(app, "mem_seq", mem);
        Utils.setReserveSavingPoint(app, 7, "2024-05-05", "50^" + TestBackend.addMember("poor", 0)); // the sender has no points
        Utils.setReserveSavingPoint(app, 3, "2024-05-05", "");
        replay(null);
        // Only code 3's 10 points land; the refused transfer does not stop the chain.
        assertEquals(10, TestBackend.point(mem));
        Settings.putString(app, "mem_seq", "0"); // a member the server does not know
        // replay still ends at Main when the server refuses appOn for an unknown member.
        replay(null);
    }
}
