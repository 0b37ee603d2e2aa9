/*
 * Handles incoming push data messages by their tag value. Tags 001 and 003 become a notification
 * whose tap opens BridgeActivity with the message fields as extras. Tag 002 posts a BadgeEvent
 * with the earned points on EventBus, and tag 004 adds to a badge count kept in Settings and shows
 * it on the launcher icon. Notifications are skipped when the push_notify setting is N, and from
 * Android 8 on they go through one channel created on demand.
 */
package kr.co.drareno.cokehandsup;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import kr.co.drareno.cokehandsup.base.CokeHandsUp;
import kr.co.drareno.cokehandsup.common.Settings;
import kr.co.drareno.cokehandsup.common.Utils;
import kr.co.drareno.cokehandsup.event.BadgeEvent;

import org.greenrobot.eventbus.EventBus;

public class MyFcmListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        for(Map.Entry<String, String> mapEntry : data.entrySet()){
            Utils.Log("onMessageReceived, " + mapEntry.getKey() + ":" + mapEntry.getValue());
        }
        Utils.Log("onMessageReceived() from => " + remoteMessage.getFrom());

        // Any other tag is logged above and otherwise ignored.
        String tag = data.get("tag");

        if(tag.equals("001") || tag.equals("003")) {
            showNotification(data);
        }else if(tag.equals("002")) {
            String point = data.get("point");//획득포인트
            // The point field must parse as an integer.
            BadgeEvent badgeEvent = new BadgeEvent(Integer.parseInt(point));
            EventBus.getDefault().post(badgeEvent);
        }else if(tag.equals("004")){
            String badge = data.get("badge");

            // Example: a stored count of 3 and a badge of "2" give 5, which is shown on the icon
            // and saved for the next message.
            int bcnt = Settings.getInt(this, "badge_cnt");
            bcnt += Integer.parseInt(badge);
            Utils.updateIconBadge(this, bcnt);
            Settings.putInt(this, "badge_cnt", bcnt);
        }
    }

    private void showNotification(Map<String, String> data) {
        String tag = data.get("tag");
        String title = data.get("title");
        String msg = data.get("msg");

        // Any value other than N, including the default Y when unset, leaves notifications on.
        boolean enablePush = !Settings.getString(this, "push_notify", "Y").equals("N");
        if(!enablePush){
            return;
        }

        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // Sound plays only in normal ringer mode. Vibrate mode gets the vibration pattern below,
        // and silent mode gets neither.
        boolean sound = (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);

        boolean isRunning = ((CokeHandsUp)getApplication()).mIsRunning;
        // Records whether the application reported itself running when the notification was built.
        String from = isRunning ? "" : "BridgeActivity";
        title = (title == null || title.isEmpty()) ? getString(R.string.app_name) : title;

        Intent intent = new Intent(this, BridgeActivity.class);
        intent.putExtra("cokehandsup.extra.from", from);
        intent.putExtra("cokehandsup.extra.title", title);
        intent.putExtra("cokehandsup.extra.message", msg);
        intent.putExtra("cokehandsup.extra.tag", tag);

        if(data.containsKey("url")){
            Utils.Log("onMessageReceived() url => " + data.get("url"));
            intent.putExtra("cokehandsup.extra.url", data.get("url"));
        }

        Utils.Log("FcmListenerService, sendNotification, already exec:" + Utils.isAlreadyExecute(this));
        // BridgeActivity forwards this to DialogActivity, which opens the main screen only when it
        // is false.
        intent.putExtra("cokehandsup.extra.already_exec", Utils.isAlreadyExecute(this));

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With the fixed request code and FLAG_UPDATE_CURRENT, a newer notification replaces the
        // extras of the pending intent, and FLAG_ONE_SHOT lets it fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                65110944,
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // From Android 8 a channel id is required, so the builder comes from
        // createNotificationBuilder there.
        NotificationCompat.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? createNotificationBuilder(notificationManager) : new NotificationCompat.Builder(this);

        builder.setSmallIcon(getSmallIcon())
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        builder.setColor(0x00c01621);

        if(sound){
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(soundUri);
        }else{
            if(audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                // The pattern alternates off and on durations in milliseconds, starting with 1000
                // off.
                builder.setVibrate(new long[]{1000, 500, 1000, 500});
            }
        }

        // The id is fixed, so each new notification replaces the previous one rather than
        // stacking.
        notificationManager.notify(65110945, builder.build());
    }

    @TargetApi(26)
    NotificationCompat.Builder createNotificationBuilder(NotificationManager notificationManager){
        String channelId = "kr.co.drareno.cokehandsup";
        CharSequence name = getString(R.string.app_name);

        NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
        // This is called for every notification; creating a channel with an id that already exists
        // keeps it rather than adding another.
        notificationManager.createNotificationChannel(channel);

        return new NotificationCompat.Builder(this, channel.getId());
    }

    private int getSmallIcon() {
        // From API 21 on, the ic_launcher_t variant is used as the small icon.
        boolean useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return useWhiteIcon ?  R.mipmap.ic_launcher_t : R.mipmap.ic_launcher;
    }
}
