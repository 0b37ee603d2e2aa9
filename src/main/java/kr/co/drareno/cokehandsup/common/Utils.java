/*
 * Static helpers shared by the app: debug logging, dp/pixel conversion, a confirm-only dialog,
 * storage-permission and Bluetooth checks, hex encoding, a fade animation, one-shot broadcast
 * alarms, bitmap rotation and mirroring, market links and folder paths. Two methods share the
 * stored "saving_point" string: setReserveSavingPoint appends entries to it and
 * getReserveSavingPoint returns them all and clears it. The stored "campaigns" string is merged
 * into every event by both analytics methods before anything is logged. setAlarmWithAction and
 * unsetAlarmWithAction must get the same action string, because the alarm is matched only through
 * an identical PendingIntent.
 */
package kr.co.drareno.cokehandsup.common;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.igaworks.adbrix.IgawAdbrix;
import com.tnkfactory.ad.TnkSession;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.listener.DialogListener;
import kr.co.drareno.lib.AbUtils;

public class Utils extends AbUtils {

    /**
     * Uppercase hex characters, indexed by a nibble value from 0 to 15.
     */
    final static char hexDigits2[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    public static void Log(String logMessage) {
        // Logs under one fixed tag, and only while Constants.LOG_VISIBLE is set, so debug output
        // can be switched off in one place.
        if (Constants.LOG_VISIBLE)
            Log.d("Pumpkin", logMessage);
    }

    public static boolean IsNullSpace(String str) {
        // Returns true for null, for an empty string and for a string of only whitespace such as "
        // ", because trim drops every leading and trailing char up to the space character.
        if(str == null) return true;
        if(str.trim().length() == 0) return true;
        return false;
    }

    public static void HideSoftKeyboard(Context context, EditText v){
        // The request is tied to the window token of the given EditText, so that view must be
        // attached to a window for the keyboard to close.
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    public static void Alert(Context context,String strTitle, String strMessage, final DialogListener listener, final int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog can't be cancelled, so the confirm button is the only way to close it and the
        // listener is always called.
        builder.setCancelable(false);
        builder.setTitle(strTitle);
        builder.setMessage(strMessage);
        builder.setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The caller's index is passed back, so one listener can tell apart several
                // dialogs it has opened.
                listener.onConfirm(index);
                dialog.dismiss();
            }
        });
        builder.show();
    }


    // density를 고려한 px(픽셀)를 dp로 변환
    public static int GetPixelToDp(Context context, int pixel){
        float dp = 0;
        try
        {
            Resources resources = context.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            // densityDpi / 160 is the scale against a 160 dpi baseline; for example 300 px at 480
            // dpi gives 300 / 3 = 100 dp.
            dp = pixel / (metrics.densityDpi / 160f);
        }
        catch(Exception e){}
        // The cast truncates toward zero, and any exception leaves the result at 0.
        return (int)dp;
    }

    // dp를 px(픽셀)로 변환
    public static int GetDpToPixel(Context context, int dp){
        float px = 0;
        try
        {
            Resources resources = context.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            // applyDimension multiplies by the display density; for example 10 dp at density 1.5
            // gives 15 px, and 10 dp at density 1.33 gives 13.3, which the cast cuts to 13.
            px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        }
        catch(Exception e){}
        return (int)px;
    }

    /**
     * Float overload for fractional sizes; 0.5 dp at density 3 gives 1 px.
     */
    public static int GetDpToPixel(Context context, float dp){
        float px = 0;
        try
        {
            Resources resources = context.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        }
        catch(Exception e){}
        return (int)px;
    }

    public static boolean checkWriteExternalStorage(Context context) {
        // Before Android 6.0 (API 23), permissions are granted at install time, so no runtime
        // check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
    public static void requestWriteExternalStorage(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // The answer comes back to the activity's onRequestPermissionsResult with the same
        // requestCode.
        ActivityCompat.requestPermissions(
                activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // getAdapter returns null on a device without Bluetooth, which counts as not enabled.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            return true;
        }
        return false;
    }

    public static boolean isBluetoothEnabled(BluetoothAdapter bluetoothAdapter) {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            return true;
        }
        return false;
    }

    public static String bytesToHex(byte[] bytes) {
        // Encodes the whole array; a null array throws here.
        return bytesToHex(bytes, 0, bytes.length);
    }

    public static String bytesToHex(byte[] bytes, int offset, int length) {
        // Each byte becomes exactly two characters, so the capacity is set up front.
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            // A byte widens to a sign-extended int, but both masks keep only the low 8 bits: byte
            // 0xFF becomes v = -1, (v & 0xf0) >>> 4 = 15 and v & 0x0f = 15, giving "FF".
            int v = bytes[offset + i];
            sb.append(hexDigits2[(v & 0xf0) >>> 4]);
            sb.append(hexDigits2[v & 0x0f]);
        }
        return sb.toString();
    }

    public static void changeImageWithFadeOutAndIn(Context context, final ImageView imageView) {
        final Animation fadeOut;
        Animation fadeIn;

        // fadeOut is final so the listener below can start it once fadeIn ends.
        fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Chains the fade-out on the same view, so one call runs fade_in then fade_out in
                // sequence.
                imageView.startAnimation(fadeOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        imageView.startAnimation(fadeIn);
    }

    public static void setAlarmWithAction(Context context, String strAction, long startTimeInMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(strAction);
        // A fixed request code of 1 and an Intent carrying only the action let
        // unsetAlarmWithAction rebuild an equal PendingIntent; a second set with the same action
        // replaces the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // startTimeInMillis is a delay from now, not an absolute time; for example 60000 fires
        // about one minute later, waking the device if needed.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + startTimeInMillis, pendingIntent);
    }

    public static void unsetAlarmWithAction(Context context, String strAction) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(strAction);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancels only if the rebuilt PendingIntent matches the one used by setAlarmWithAction for
        // this action.
        alarmManager.cancel(pendingIntent);
    }

    public static boolean isAlreadyExecute(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : manager.getRunningAppProcesses()) {
            // Stops at the first process whose name equals the package name, and returns true only
            // if that process is in the foreground.
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    return true;
                break;
            }
        }
        return false;
    }


    public static String getTodayDate(Context context) {
        // The pattern comes from a string resource and uses the default locale; a new formatter is
        // built on each call.
        SimpleDateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.date_format));

        return dateFormat.format(new Date(System.currentTimeMillis()));
    }

    public static void setReserveSavingPoint(Context context, int pid, String pname, String ownerId) {
        String savedString = "";
        String rootString = Settings.getString(context, "saving_point");
        if (rootString.isEmpty()) {
            savedString = "";
        } else {
            // An entry with the same pid and pname is already stored, so the call leaves the
            // string unchanged.
            if (rootString.contains(String.format("%d:%s:", pid, pname))) return;

            savedString = rootString;
        }
        // Each entry is "pid:pname:ownerId;"; for example pid 5, pname "a", ownerId "u" appends
        // "5:a:u;".
        savedString += String.format("%d:%s:%s;", pid, pname, ownerId);
        Settings.putString(context, "saving_point", savedString);
    }

    public static String[] getReserveSavingPoint(Context context) {
        String rootString = Settings.getString(context, "saving_point");
        if (rootString.isEmpty()) {
            return null;
        } else {
            // Clears the store before returning, so each stored entry is handed out only once.
            Settings.putString(context, "saving_point", "");
            // Returns the "pid:pname:ownerId" entries; split drops the empty piece after the final
            // ';'.
            return rootString.split(";");
        }
    }

    static void addCampaignParams(Context context, Bundle bundle) {
        String campaigns = Settings.getString(context, "campaigns");
        if (!campaigns.isEmpty()) {
            // Expects exactly three '&'-separated "key=value" pairs, in the order media source,
            // campaign source, sub id; for example "a=1&b=2&c=3" puts a, b and c into the bundle
            // as strings.
            String[] campaignStrings = campaigns.split("&");
            String[] media_source = campaignStrings[0].split("=");
            String[] campaign_source = campaignStrings[1].split("=");
            String[] sub_id = campaignStrings[2].split("=");
            bundle.putString(media_source[0], media_source[1]);
            bundle.putString(campaign_source[0], campaign_source[1]);
            bundle.putString(sub_id[0], sub_id[1]);
        }
    }

    public static void setAnalyticsEvent(Context context, String eventName, Bundle params) {
        // The caller's bundle is changed in place: campaign keys are added to it.
        if (params == null) params = new Bundle();
        addCampaignParams(context, params);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // An empty bundle is sent as null, so the event is logged with no parameters.
        firebaseAnalytics.logEvent(eventName, params.keySet().size() > 0 ? params : null);

        // The same event name is also reported to Tnk and to Adbrix.
        TnkSession.actionCompleted(context, eventName);
        if (params.keySet().size() > 0) {
            StringBuilder s = new StringBuilder();
            for (String key : params.keySet()) {
                if (s.length() > 0) s.append(",");
                // Builds "key=value" pairs joined by commas; for example keys a and b give
                // "a=1,b=2".
                s.append(String.format("%s=%s", key, params.getString(key)));
            }
            IgawAdbrix.retention(eventName, s.toString());
        } else {
            IgawAdbrix.retention(eventName);
        }
    }

    /**
     * Same as setAnalyticsEvent, but logs to Firebase only.
     */
    public static void setFirebaseAnalyticsEvent(Context context, String eventName, Bundle params) {
        if (params == null) params = new Bundle();
        addCampaignParams(context, params);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(eventName, params.keySet().size() > 0 ? params : null);
    }

    public static Bitmap rotate(Bitmap src, int degree)
    {
        return rotateAndMirror(src, degree, false);
    }

    public static Bitmap rotateAndMirror(Bitmap src, int degree, boolean isMirrorDirection)
    {
        // Create new Matrix.
        if (degree != 0 && src != null)
        {
            Matrix matrix = new Matrix();

            // Setup rotation degree.
            matrix.setRotate(degree, src.getWidth() / 2f, src.getHeight() / 2f);
            if (isMirrorDirection)
            {
                // Setup mirror directions.
                matrix.postScale(-1, 1);

                // Brings negative angles into range; for example -90 becomes 270.
                degree = (degree + 360) % 360;
                // The shift after the flip uses the width when the rotation keeps the original
                // orientation and the height when it swaps the sides; any angle that is not a
                // multiple of 90 throws when mirroring.
                if (degree == 0 || degree == 180)
                    matrix.postTranslate(src.getWidth(), 0);
                else if (degree == 90 || degree == 270)
                    matrix.postTranslate(src.getHeight(), 0);
                else
                    throw new IllegalArgumentException("Invalid degrees=" + degree);
            }

            // Return result bitmap.
            try
            {
                Bitmap bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
                if (src != bmp)
                {
                    // The source is recycled once a new bitmap exists, so callers must use only
                    // the returned bitmap afterwards.
                    src.recycle();
                    src = bmp;
                }
            }
            catch (OutOfMemoryError e)
            {
            }
        }
        return src;
    }

public static boolean isInstalledAppByPkgname(final Context context, final String pkgname) {

        // Packages with no launcher activity also return false here.
        return context.getPackageManager().getLaunchIntentForPackage(pkgname) != null;
    }
    public static void showMarket(final Context context, final String pkgname) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgname));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static String getFolder(Context context, String folderName) {
        if (context == null)
            return null;
        // The path sits under the app's private data directory; directories are created on first
        // use, and a null context returns null.
        String rootFolder = context.getApplicationInfo().dataDir + File.separator + folderName;
        File folder = new File(rootFolder);
        if (folder.exists() == false)
            folder.mkdirs();
        return rootFolder;
    }


    public static String getExternalFolder(Context context, String folderName) {
        if (context == null)
            return null;
        // Builds <external storage>/Android/data/<package>/files/<folderName> and creates it if it
        // is missing.
        String rootFolder = Environment.getExternalStorageDirectory().getPath()
                + "/Android/data/" + context.getApplicationInfo().packageName + File.separator + "files" + File.separator + folderName;
        File folder = new File(rootFolder);
        if (folder.exists() == false)
            folder.mkdirs();
        return rootFolder;

    }

}
