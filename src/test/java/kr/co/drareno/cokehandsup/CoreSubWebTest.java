/*
 * Checks SubWebActivity's WebView setup and the pco_android JavaScript interface it registers.
 * open starts the activity with a url extra; call finds a bridge method by name and argument count
 * and invokes it the way page script would. The tests cover login data given to the page, result
 * codes the bridge sets, popup windows, routing of links to other hosts, mixed-content settings
 * and the showBtn call made when the keyboard hides.
 */
package kr.co.drareno.cokehandsup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Method;

import kr.co.drareno.cokehandsup.common.Settings;
import kr.co.drareno.cokehandsup.common.SoftKeyboardHandledLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12: the sub web page and its pco_android bridge. */
@RunWith(RobolectricTestRunner.class)
public class CoreSubWebTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Calls a pco_android method the way the page's JavaScript does. */
    static Object call(Object bridge, String name, Object... args) throws Exception {
        // Matching uses only the name and parameter count, so among overloads with the same count,
        // whichever getDeclaredMethods lists first is invoked. setAccessible lets non-public
        // methods be called too.
        for (Method m : bridge.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        throw new NoSuchMethodException(name);
    }

    SubWebActivity open(String url) {
        return Robolectric.buildActivity(SubWebActivity.class,
                new Intent(app, SubWebActivity.class).putExtra("cokehandsup.extra.url", url)).setup().get();
    }

    @Test
    public void pageLogsInThroughTheBridgeConfirmsTheTourAndClosesTheTree() throws Exception {
        Settings.putString(app, "mem_seq", "17");
        Settings.putString(app, "push_token", "token-17");
        SubWebActivity sub = open("http://127.0.0.1/event/event_app.jsp?code=7");
        WebView web = sub.findViewById(R.id.wv_main);
        assertEquals("http://127.0.0.1/event/event_app.jsp?code=7", shadowOf(web).getLastLoadedUrl());
        Object bridge = shadowOf(web).getJavascriptInterface("pco_android");

        // getAutoLogin returns JSON built from the stored mem_seq and push token.
        JSONObject login = new JSONObject((String) call(bridge, "getAutoLogin"));
        assertEquals("17", login.getString("mem_seq"));
        assertEquals("token-17", login.getString("push_key"));

        call(bridge, "setSacredTorch", "Y");
        // setSacredTorch("Y") sets result code 1 and logs the tour event last.
        assertEquals(1, shadowOf(sub).getResultCode());
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        assertEquals("activity_volunteer_tour", analytics.events.get(analytics.events.size() - 1));

        call(bridge, "closeTree");
        // closeTree sets result code 100 and finishes the activity.
        assertEquals(100, shadowOf(sub).getResultCode());
        assertTrue(sub.isFinishing());
    }

    @Test
    public void aPopupWindowOpensOverThePage() {
        SubWebActivity sub = open("http://127.0.0.1/event/list");
        WebView web = sub.findViewById(R.id.wv_main);
        // onCreateWindow is expected to put its new WebView into this transport. The message
        // targets a main-looper Handler.
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        msg.obj = web.new WebViewTransport();

        // A true return means the popup was handled by showing the rl_window overlay.
        assertTrue(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, msg));
        assertEquals(View.VISIBLE, sub.findViewById(R.id.rl_window).getVisibility());
        ViewGroup browser = sub.findViewById(R.id.rl_browser);
        assertEquals(((WebView.WebViewTransport) msg.obj).getWebView(), browser.getChildAt(0));
        assertTrue(((WebView) browser.getChildAt(0)).getSettings().getJavaScriptEnabled());
    }

    @Test
    public void outsideLinksOpenInTheBrowserAndInsecureScriptsStayOut() {
        SubWebActivity sub = open("http://127.0.0.1/event/list");
        WebView web = sub.findViewById(R.id.wv_main);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // The same host loads in place (false); another host goes to an ACTION_VIEW intent instead
        // (true).
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1/event/detail"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://outside.example/news"));
        Intent browser = shadowOf(sub).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://outside.example/news", browser.getDataString());
    }

    @Test
    public void hidingTheKeyboardShowsThePageButtons() {
        WebView web = open("http://127.0.0.1/event/form").findViewById(R.id.wv_main);
        SoftKeyboardHandledLayout root = (SoftKeyboardHandledLayout) web.getParent();

        // Starting at 800 gives the layout a baseline. Shrinking to 500 counts as the keyboard
        // opening; growing back counts as it closing, which evaluates showBtn();.
        resize(root, 800);
        resize(root, 500); // keyboard up
        assertNotEquals("showBtn();", shadowOf(web).getLastEvaluatedJavascript());
        resize(root, 800); // keyboard down
        assertEquals("showBtn();", shadowOf(web).getLastEvaluatedJavascript());
    }

    static void resize(View view, int height) {
        // Exact measure specs force a fresh measure and layout at the given height, as a keyboard
        // resize would.
        view.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, height);
    }
}
