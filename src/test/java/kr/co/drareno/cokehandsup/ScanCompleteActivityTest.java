/*
 * Checks ScanCompleteActivity, which registers the scan's points (point_cd 3) with the server on
 * start and shows the gift and the new total. When every try fails, it reserves the point in
 * Settings instead. Each test has its own member with 100 points saved as mem_seq, and tries are
 * counted from the server's request log, filtered by member, path and point code. One test points
 * Client at a path the server answers with 404. The @After restores Client's static requestUrl so
 * later tests, which share that field, reach the real service path.
 */
package kr.co.drareno.cokehandsup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import kr.co.drareno.cokehandsup.common.Client;
import kr.co.drareno.cokehandsup.common.Settings;
import kr.co.drareno.cokehandsup.common.Utils;

@RunWith(RobolectricTestRunner.class)
public class ScanCompleteActivityTest {
    String memSeq;

    @Before
    public void member() {
        memSeq = TestBackend.addMember("scan" + System.nanoTime(), 100);
        Settings.putString(RuntimeEnvironment.getApplication(), "mem_seq", memSeq);
    }

    @After
    public void restoreServer() {
        // Runs after every test whether or not the URL was changed, because the static field
        // outlives a single test.
        ReflectionHelpers.setStaticField(Client.class, "requestUrl", TestBackend.url() + "/api/request");
    }

    /** How ImageTargets opens it after a scan: the member's points before the scan. */
    static ActivityController<ScanCompleteActivity> open(String point) {
        // The points travel as a string extra; the failing test passes an empty one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanCompleteActivity.class);
        intent.putExtra("cokehandsup.extra.point", point);
        return Robolectric.buildActivity(ScanCompleteActivity.class, intent).setup();
    }

    /**
     * Counts only this member's point-code-3 requests on one path, so entries that other tests
     * left in the shared log are ignored.
     */
    int regPoints(String path) {
        int n = 0;
        for (Map<String, String> r : TestBackend.requests("regPoint"))
            if (memSeq.equals(r.get("mem_seq")) && path.equals(r.get("path")) && "3".equals(r.get("point_cd"))) n++;
        return n;
    }

    @Test
    public void scanCompleteRegistersPointThreeAndShowsTheNewTotal() {
        final ScanCompleteActivity activity = open("100").get();
        final TextView gift = activity.findViewById(R.id.tv_gift_point);
        // The gift text is filled only once the server answers, so waiting for it to be non-empty
        // waits for that answer.
        TestBackend.await(() -> gift.getText().length() > 0);

        // The screen shows 10 points gained and a total of 100 + 10 = 110, matching the server
        // below.
        assertEquals("10", gift.getText().toString());
        assertEquals("110", ((TextView) activity.findViewById(R.id.tv_point)).getText().toString());
        assertEquals(110, TestBackend.point(memSeq));
        // Exactly one request on the real path, because a success is not retried.
        assertEquals(1, regPoints("/api/request"));

        // Confirming closes the screen.
        activity.findViewById(R.id.ll_confirm).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failingServerIsAskedThreeTimesThenThePointIsReserved() {
        // the server answers this address with HTTP 404: every regPoint fails
        ReflectionHelpers.setStaticField(Client.class, "requestUrl", TestBackend.url() + "/api/gone");
        // Opened with an empty point string; in that case the total text below reads 0.
        ScanCompleteActivity activity = open("").get();
        // The alert appears only after the last try has failed, so waiting for it means all
        // retries are done.
        TestBackend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        // Every try, RETRY_MAX in all, reached the 404 path and was logged by the server.
        assertEquals(Client.RETRY_MAX, regPoints("/api/gone"));
        assertEquals("0", ((TextView) activity.findViewById(R.id.tv_point)).getText().toString());
        // The reservation is the point code, today's date and an empty third field, each separated
        // by a colon and ended by a semicolon.
        assertEquals("3:" + Utils.getTodayDate(activity) + ":;", Settings.getString(activity, "saving_point"));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.comm_err_for_point),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) alert).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main looper, so the finish has happened before
        // isFinishing is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
