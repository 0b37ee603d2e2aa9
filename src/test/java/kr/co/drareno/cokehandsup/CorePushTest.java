/*
 * Drives the app's push and host-broadcast entry points under Robolectric and checks what each one
 * leaves behind. push turns alternating key/value strings into a RemoteMessage and passes it to a
 * newly set up MyFcmListenerService. notification() reads the NotificationManager shadow and
 * requires exactly one posted notification. A tap is replayed by building BridgeActivity with the
 * Intent saved in the notification's PendingIntent, then building the activity it starts. Badge
 * tests read both the Settings count and the last badge broadcast, and the token test polls
 * TestBackend until the refreshed key is registered.
 */
package kr.co.drareno.cokehandsup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.igaworks.IgawReceiver;
import com.tnkfactory.ad.TnkReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.drareno.cokehandsup.common.Settings;
import kr.co.drareno.cokehandsup.event.BadgeEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 13-15: what the host delivers (push messages, token refresh, the install referrer). */
@RunWith(RobolectricTestRunner.class)
public class CorePushTest {
    /**
     * Its shadow records the activities started and broadcasts sent through the application, which
     * several assertions read.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Keys sit at even indexes and values at odd ones, so push("tag", "002", "point", "30") yields
     * {tag=002, point=30}. An odd count throws ArrayIndexOutOfBoundsException when the last key is
     * read.
     */
    void push(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2)
            data.put(keyValues[i], keyValues[i + 1]);
        // onMessageReceived is called directly on the test thread, and the assertions that follow
        // each push rely on its notification or event already being in place.
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage("sender-1", data));
    }

    /** The notification shown for the last push, and the intent its tap starts. */
    Notification notification() {
        // Requiring exactly one notification means repeated pushes must replace the earlier
        // notification rather than add another.
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void push001ShowsANotificationWhoseTapOpensTheLatestMessageDialog() {
        // Both pushes use tag 001, so the single notification must carry the second message. The
        // empty title is expected to fall back to the fixed title asserted below.
        push("tag", "001", "title", "", "msg", "Older message");
        push("tag", "001", "title", "", "msg", "Double points today");

        Notification n = notification();
        assertEquals("CokeHandsUp", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double points today", n.extras.getString(Notification.EXTRA_TEXT));

        // getSavedIntent returns the Intent inside the PendingIntent, so the tap can be replayed
        // without a real click.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        BridgeActivity bridge = Robolectric.buildActivity(BridgeActivity.class, tap).setup().get();
        // BridgeActivity only forwards: it finishes at once, and the dialog is whatever it starts
        // next.
        assertTrue(bridge.isFinishing());
        Intent dialogIntent = shadowOf(bridge).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialogIntent.getComponent().getClassName());

        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, dialogIntent).setup().get();
        assertEquals("CokeHandsUp", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertEquals("Double points today", ((TextView) dialog.findViewById(R.id.tv_dialog_msg)).getText().toString());
        // The confirm2 button closes the dialog activity.
        dialog.findViewById(R.id.btn_dialog_confirm2).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void aDialogWithACancelLabelShowsItsCancelButton() {
        // Built straight from extras rather than from a push; giving a cancel label is what makes
        // the cancel button visible.
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, new Intent(app, DialogActivity.class)
                .putExtra("cokehandsup.extra.message", "Leave the event?").putExtra("cokehandsup.extra.cancel", "No")).setup().get();
        Button cancel = dialog.findViewById(R.id.btn_dialog_cancel);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void push003OpensItsPageInTheSubWebScreen() {
        push("tag", "003", "title", "Event", "msg", "New event", "url", "http://127.0.0.1/event/e1");

        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        Robolectric.buildActivity(BridgeActivity.class, tap).setup();
        // Here the started activity is taken from the application's shadow, not the bridge's.
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(SubWebActivity.class.getName(), page.getComponent().getClassName());

        SubWebActivity sub = Robolectric.buildActivity(SubWebActivity.class, page).setup().get();
        // The url value from the push must reach the WebView unchanged.
        assertEquals("http://127.0.0.1/event/e1", shadowOf((WebView) sub.findViewById(R.id.wv_main)).getLastLoadedUrl());
    }

    public static class PointListener {
        final List<Integer> points = new ArrayList<>();

        @Subscribe
        public void onEvent(BadgeEvent event) {
            points.add(event.point);
        }
    }

    @Test
    public void push002PostsTheEarnedPoints() {
        PointListener listener = new PointListener();
        // Unregistering in finally stops the default EventBus, which lives across tests, from
        // keeping this listener if push throws.
        EventBus.getDefault().register(listener);
        try {
            push("tag", "002", "point", "30");
        } finally {
            EventBus.getDefault().unregister(listener);
        }
        // A 002 push posts its points once and shows no notification.
        assertEquals(List.of(30), listener.points);
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void push004AddsToTheBadgeWhichTheNextScreenClears() {
        // Badge values accumulate: 3 then 2 gives 5, both in Settings and in the broadcast.
        push("tag", "004", "badge", "3");
        push("tag", "004", "badge", "2");
        assertEquals(5, Settings.getInt(app, "badge_cnt"));
        assertEquals(5, lastBadgeBroadcast());

        // Opening SubWebActivity resets the stored count to 0 and broadcasts 0.
        Robolectric.buildActivity(SubWebActivity.class,
                new Intent(app, SubWebActivity.class).putExtra("cokehandsup.extra.url", "http://127.0.0.1/x")).setup();
        assertEquals(0, Settings.getInt(app, "badge_cnt"));
        assertEquals(0, lastBadgeBroadcast());
    }

    /**
     * Searches the broadcasts newest first for the badge action, so only the latest count counts.
     * It returns -1 when there is no such broadcast or it carries no badge_count.
     */
    int lastBadgeBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction()))
                return sent.get(i).getIntExtra("badge_count", -1);
        return -1;
    }

    @Test
    public void aRefreshedTokenIsStoredAndRegistered() {
        // The member id returned by addMember goes into both mem_seq and the token, so the
        // pushKeys entry checked below belongs to this test alone.
        String mem = TestBackend.addMember("token", 0);
        Settings.putString(app, "mem_seq", mem);
        FirebaseInstanceId.getInstance().setToken("refreshed-" + mem);
        Robolectric.setupService(MyInstanceIDListenerService.class).onTokenRefresh();

        assertEquals("refreshed-" + mem, Settings.getString(app, "push_token"));
        // Registration finishes off the test thread, so await polls TestBackend until the token
        // maps to this member.
        TestBackend.await(() -> mem.equals(TestBackend.pushKeys().get("refreshed-" + mem)));
    }

    @Test
    public void installReferrerReachesTnkAndIgaworks() {
        // setPackage addresses the broadcast to this app's receivers. Idling the main looper
        // delivers it before the static referrer fields are read.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", "utm_source=mail&utm_medium=x&utm_campaign=y");
        app.sendBroadcast(referrer);
        shadowOf(app.getMainLooper()).idle();

        assertEquals("utm_source=mail&utm_medium=x&utm_campaign=y", TnkReceiver.referrer);
        assertEquals("utm_source=mail&utm_medium=x&utm_campaign=y", IgawReceiver.referrer);
    }
}
