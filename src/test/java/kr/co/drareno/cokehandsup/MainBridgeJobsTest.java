/*
 * Drives MainActivity's JavaScript bridge the way the page would, calling its methods reflectively
 * through CoreMainWebTest.call. Each test then checks which screen the call started and feeds that
 * screen's result back with receiveResult. Before each test a fresh member is registered on the
 * shared server, and its mem_seq is saved in Settings before MainActivity is built, so point
 * changes land only on that member. The bridge object comes from the WebView's shadow under the
 * name pco_android, so the page itself is never loaded or touched.
 */
package kr.co.drareno.cokehandsup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import kr.co.drareno.cokehandsup.common.Constants;
import kr.co.drareno.cokehandsup.common.Settings;
import kr.co.drareno.cokehandsup.game.BubbleGameActivity;
import kr.co.drareno.cokehandsup.recognition.LogoScanActivity;
import kr.co.drareno.cokehandsup.recognition.QRScannerActivity;
import kr.co.drareno.cokehandsup.recognition.TheTansanActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The native screens the web page starts through MainActivity's pco_android (jobs 6, 7, 8, 9). */
@RunWith(RobolectricTestRunner.class)
public class MainBridgeJobsTest {
    final Application app = RuntimeEnvironment.getApplication();
    MainActivity main;
    Object bridge;
    String memSeq;

    @Before
    public void openMain() {
        // The nanoTime suffix keeps the nickname unique on a server every test in the JVM shares.
        // Starting at 0 points means any later total is exactly what this test earned.
        memSeq = TestBackend.addMember("bridge" + System.nanoTime(), 0);
        // Stored before the activity is built, so MainActivity sees this member from its first
        // start.
        Settings.putString(app, "mem_seq", memSeq);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Read after setup(), once the WebView has its interface registered. The tests invoke the
        // bridge's public methods on this object.
        bridge = shadowOf((WebView) main.findViewById(R.id.wv_main)).getJavascriptInterface("pco_android");
    }

    @Test
    public void qrScanOfTheEventCodeRegistersItsPoints() throws Exception {
        // The last argument is the code a scan must return for points to be given, as the two
        // results below show.
        CoreMainWebTest.call(bridge, "execQRScanner", "QR2018", "PCO-QR-2018");
        // Started for result, so the scanner's answer returns to MainActivity through
        // receiveResult below.
        IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(QRScannerActivity.class.getName(), scan.intent.getComponent().getClassName());

        // Any other scanned code only gives the error toast, and no points are sent.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "SOMETHING-ELSE"));
        assertEquals("이벤트 QRCODE가 아닙니다. 다시 시도해 주세요.", ShadowToast.getTextOfLatestToast());

        // The same intent again, because receiveResult matches a result to its request by the
        // intent.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "PCO-QR-2018"));
        // Registration reaches the server asynchronously, so await runs the main looper until the
        // member, who began at 0, holds 30.
        TestBackend.await(() -> TestBackend.point(memSeq) == 30);
        TestBackend.await(() -> "30 포인트가 적립되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void bubbleGameStartsWithTheServersSettingsAndItsResultPageLoads() throws Exception {
        // The game's settings come from the server first, so the game screen starts only after
        // that answer. peekNext… waits without consuming the intent, which getNext… then takes.
        CoreMainWebTest.call(bridge, "execBubble");
        TestBackend.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        IntentForResult game = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BubbleGameActivity.class.getName(), game.intent.getComponent().getClassName());
        // The server's settings travel as a JSON string extra, and limit_time 30 is the server's
        // value.
        assertEquals(30, new JSONObject(game.intent.getStringExtra("cokehandsup.extra.message")).getInt("limit_time"));

        // The game returns a path, and MainActivity loads it under Constants.HTTP_DOMAIN, which
        // points at the test server.
        shadowOf(main).receiveResult(game.intent, Activity.RESULT_OK, new Intent().putExtra("cokehandsup.extra.url", "/event/result/7"));
        assertEquals(Constants.HTTP_DOMAIN + "/event/result/7", shadowOf((WebView) main.findViewById(R.id.wv_main)).getLastLoadedUrl());
    }

    @Test
    public void logoScanAndTheTansanCameraOpenTheirScreens() throws Exception {
        // Both arguments are strings: today's scan count ends up as an int extra (2), while the
        // points stay the string "20".
        CoreMainWebTest.call(bridge, "clickBtnLogoScan", "2", "20");
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(LogoScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(2, scan.getIntExtra("cokehandsup.extra.today_cnt", -1));
        assertEquals("20", scan.getStringExtra("cokehandsup.extra.point"));

        // Started without a result, so getNextStartedActivity sees it rather than the for-result
        // queue.
        CoreMainWebTest.call(bridge, "execTheTansanCamera");
        assertTrue(shadowOf(main).getNextStartedActivity().getComponent().getClassName().equals(TheTansanActivity.class.getName()));
    }
}
