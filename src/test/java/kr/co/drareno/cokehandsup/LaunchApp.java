/*
 * Walks the app from push-token refresh through the splash screen to MainActivity and prints each
 * step instead of asserting. run hands in a token and waits for its regPush request. It then
 * drives the main looper for up to 30 seconds, until the splash starts another activity or
 * finishes, calling report on each pass. report keeps cursors so each request, toast and dialog is
 * printed once, and taps the positive button of each new showing AlertDialog so the chain can go
 * on. If the splash ends anywhere but MainActivity, run prints where it stopped and returns.
 */
package kr.co.drareno.cokehandsup;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kr.co.drareno.cokehandsup.common.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app the way a phone would, under Robolectric, against the backend stand-in (started
 * by TestBackend), and prints what the user sees. Not part of the test suite; run it with
 * mvn -B -q verify -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Dialogs already printed and answered, so no dialog is clicked twice.
     */
    final Set<Object> seen = new HashSet<>();
    /**
     * How many requests and toasts have been printed so far.
     */
    int requestsShown, toastsShown;

    static void say(String line) {
        System.out.println(line);
    }

    @Test
    public void run() throws Exception {
        say("Backend stand-in at " + Constants.HTTP_DOMAIN);
        FirebaseInstanceId.getInstance().setToken("device-token-1");
        Robolectric.setupService(MyInstanceIDListenerService.class).onTokenRefresh(); // the host hands the app its push token
        // Waits for the token registration before the splash starts.
        TestBackend.await(() -> !TestBackend.requests("regPush").isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        say("Screen: SplashActivity (splash slides, " + ((android.support.v4.view.ViewPager) splash.findViewById(R.id.pager_splash)).getAdapter().getCount() + " pages)");
        long end = System.currentTimeMillis() + 30000;
        // Stops when an activity is started, the splash finishes or 30 s pass; each pass runs
        // posted main-looper work and reports it.
        while (shadowOf(splash).peekNextStartedActivity() == null && !splash.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            report(splash);
            Thread.sleep(10);
        }
        report(splash);
        TextView progress = splash.findViewById(R.id.tv_download);
        say("Download progress shown: " + progress.getText());
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next == null || !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            say("Start-up stopped on the splash screen" + (next == null ? "" : ", next: " + next));
            return;
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestBackend.await(() -> true);
        report(main);
        say("Screen: MainActivity");
        say("WebView loads: " + shadowOf((WebView) main.findViewById(R.id.wv_main)).getLastLoadedUrl());
    }

    /** Prints new requests, toasts and dialogs; a dialog is answered with its positive button. */
    void report(Activity activity) {
        // Each returned map holds its request's path under "path", which is removed for printing.
        List<Map<String, String>> requests = TestBackend.requests(null);
        for (; requestsShown < requests.size(); requestsShown++) {
            Map<String, String> r = requests.get(requestsShown);
            // Values longer than 100 characters are cut to 100 and marked with "..." so one
            // request stays on one line.
            r.replaceAll((key, value) -> value.length() > 100 ? value.substring(0, 100) + "..." : value);
            say("  request " + r.remove("path") + " " + r);
        }
        // Compares counts, so when several toasts appear between passes only the latest one is
        // printed.
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            say("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Skips dialogs that are hidden, already seen or not AlertDialogs. seen.add also
            // records new dialogs here.
            if (!dialog.isShowing() || !seen.add(dialog) || !(dialog instanceof AlertDialog))
                continue;
            say("Dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            android.widget.Button ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            say("  (the user taps \"" + ok.getText() + "\")");
            ok.performClick();
        }
    }
}
