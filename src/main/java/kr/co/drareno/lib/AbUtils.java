/*
 * Static helpers for an Android app: modal OK and OK/cancel dialogs, runtime-permission checks and
 * requests, dp/pixel conversion, hex and little-endian byte encoding, and lookups of package,
 * process, network and media state. Every method is static and works only on the Context, Activity
 * or stream passed in. The class holds only two mutable flags, isDebug and alertMsgCenter. isDebug
 * gates Log. alertMsgCenter is read by the four dialog builders, and setAlertMsgCenter must be
 * called before the dialog it should affect.
 */
package kr.co.drareno.lib;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

public class AbUtils {




	/**
	 * 다이얼로그 보여주기
	 * @param ctx
	 * @param msg
	 * @param click (null 또는 리스너)
	 * @return AlertDialog
	 */
	public static Dialog Alert(Context ctx, String msg, OnClickListener click) {
		// Passes a null title, so the full overload shows no title bar.
		return Alert(ctx, null, msg, click);
	}
	public static Dialog Alert(Context ctx, String msg, final Runnable action) {
		return Alert(ctx, null, msg, action);
	}

	/**
	 * 다이얼로그 보여주기 + Title
	 * @param ctx
	 * @param title
	 * @param msg
	 * @param click (null 또는 리스너)
	 * @return Dialog
	 */
	public static Dialog Alert(Context ctx, String title, String msg, OnClickListener click) {
		// The dialog is not cancelable, so back presses and outside touches do not dismiss it;
		// only the OK button closes it, and click may be null to just close.
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setCancelable(false);
		if(title != null && !title.isEmpty()){
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		String str = ctx.getString(R.string.ok);
		builder.setPositiveButton(str, click);

		// The message TextView exists only once the dialog is shown, so centering must come after
		// show().
		AlertDialog ad = builder.show();
		if(alertMsgCenter){
			TextView textView = (TextView) ad.findViewById(android.R.id.message);
			textView.setGravity(Gravity.CENTER);
			// Centering applies to one dialog only: the flag is cleared here, so the next dialog
			// is left-aligned unless setAlertMsgCenter(true) is called again.
			alertMsgCenter = false;
		}
		return ad;
	}

	public static Dialog Alert(Context ctx, String title, String msg, final Runnable action) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setCancelable(false);
		if(title != null && !title.isEmpty()){
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		String str = ctx.getString(R.string.ok);
		// Wraps the Runnable in a listener so the caller's action runs when OK is pressed, after
		// which the dialog closes.
		builder.setPositiveButton(str, new OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				action.run();
			}
		});
		AlertDialog ad = builder.show();
		if(alertMsgCenter){
			TextView textView = (TextView) ad.findViewById(android.R.id.message);
			textView.setGravity(Gravity.CENTER);
			alertMsgCenter = false;
		}
		return ad;
	}

	/**
	 * 확인,취소 다이얼로그 보여주기
	 * @param ctx
	 * @param msg
	 * @param yes (null 또는 리스너)
	 * @param no (null 또는 리스너)
	 * @return
	 */
	public static Dialog Confirm(final Context ctx, String msg, OnClickListener yes,OnClickListener no) {
		return Confirm(ctx, null, msg, yes, no);
	}
	public static Dialog Confirm(final Context ctx, String msg, Runnable yes, Runnable no) {
		return Confirm(ctx, null, msg, yes, no);
	}

	/**
	 * 확인,취소 다이얼로그 보여주기 + Title
	 * @param ctx
	 * @param title
	 * @param msg
	 * @param yes
	 * @param no
	 * @return
	 */
	public static Dialog Confirm(final Context ctx, String title, String msg, OnClickListener yes,OnClickListener no) {
		
		// Works like Alert, but adds a cancel button whose listener is no; either listener may be
		// null so the button just closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setCancelable(false);
		if(title != null && !title.isEmpty()){
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.ok, yes);
		builder.setNegativeButton(R.string.cancel, no);
		AlertDialog ad = builder.show();
		if(alertMsgCenter){
			TextView textView = (TextView) ad.findViewById(android.R.id.message);
			textView.setGravity(Gravity.CENTER);
			alertMsgCenter = false;
		}
		return ad;
	}



	public static Dialog Confirm(final Context ctx, String title, String msg, final Runnable action, final Runnable cancelAction) {

		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setCancelable(false);
		if(title != null && !title.isEmpty()){
			builder.setTitle(title);
		}
		builder.setMessage(msg);
		// Each button runs its own Runnable: action for OK and cancelAction for cancel.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				action.run();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelAction.run();
			}
		});
		AlertDialog ad = builder.show();
		if(alertMsgCenter){
			TextView textView = (TextView) ad.findViewById(android.R.id.message);
			textView.setGravity(Gravity.CENTER);
			alertMsgCenter = false;
		}
		return ad;

	}

	/**
	 * 앱 서명의 Hash Key 구하기
	 * @param ctx
	 */
	public static String GetAppKeyHash(Context ctx){
		String keyHash="";
		try {
			// Reads the app's signing certificates and hashes only the first one.
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),PackageManager.GET_SIGNATURES);
			Signature[] signatures = info.signatures;
			if(signatures.length > 0) {
				Signature signature = signatures[0];
				// The SHA digest is encoded with Base64.DEFAULT, which wraps lines, so the result
				// ends with a newline character.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				keyHash =  new String(Base64.encode(md.digest(), Base64.DEFAULT));
			}
		} catch (Exception e) {
			// On any failure the exception is logged and the initial empty string is returned, so
			// callers get no exception.
			Log.d("DrarenoLib","name not found => " + e.toString());
		}

		return keyHash;
	}

	/**
	 * DP 사이즈를 실제 pixels로 변환한다.
	 * @param ctx
	 * @param dp
	 * @return
	 */
	public static int GetDpToPixel(Context ctx, int dp){
		float result = 0;
		try {
			// Scales dp by the display density and truncates. For example, 10 dp at density 2.0
			// gives 20.0, returned as 20. On error the result stays 0.
			result = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)dp, ctx.getResources().getDisplayMetrics());
		}
		catch (Exception e) {}
		
		return (int)result;
	}

	/**
	 * 실제 Pixels 값을 DP로 변환한다.
	 * @param ctx
	 * @param px
	 * @return
	 */
	public static int GetPixelToDp(Context ctx, int px){
		float result = 0;
		try {
			DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
			// Divides by the density ratio (densityDpi over the 160 dpi baseline). For example,
			// 300 px at 480 dpi gives 300 / 3.0 = 100, and fractions are truncated by the int
			// cast.
			result = px / (displayMetrics.densityDpi / 160f);
		}
		catch (Exception e) {}
		
		return (int)result;
	}

	/**
	 * 문자열을 로그로 작성(라이브모드일때 출력안됨)
	 * @param string
	 */
	public static void Log(String string){
		// Output appears only when isDebug is true; it starts false and this class never sets it.
		if (isDebug) {
			Log.d("DrarenoLib Log", string);
		}
	}

	/**
	 * Gate for Log; protected, so only this package or subclasses can turn debug logging on.
	 */
	protected static boolean isDebug = false;
	/**
	 * One-shot flag read and cleared by the dialog builders.
	 */
	static boolean alertMsgCenter = false;

	/**
	 * 아이콘 배지 업데이트(숫자)
	 * @param mContext
	 * @param count
	 */
	public static void updateIconBadge(Context mContext, int count) {
		// Sends a badge-count broadcast naming this package and its launcher activity; it has an
		// effect only if some receiver on the device handles this action.
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", mContext.getPackageName());
		// May be null when no launcher activity of this package is found.
		intent.putExtra("badge_count_class_name", getLauncherActivityName(mContext));
		mContext.sendBroadcast(intent);
	}
	static String getLauncherActivityName(Context mContext) {
		String launcherClassName = null;
		PackageManager pm = mContext.getPackageManager();
		Intent launchIntent = new Intent(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Lists every activity that handles MAIN with the LAUNCHER category, across all installed
		// packages.
		List<ResolveInfo> launcherActiviteInfo = pm.queryIntentActivities(launchIntent, 0);
		for (ResolveInfo resolveInfo : launcherActiviteInfo) {
			// Keeps the first launcher activity whose package matches this app's, ignoring case;
			// returns null if none matches.
			if (resolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(mContext.getPackageName())) {
				launcherClassName = resolveInfo.activityInfo.name;
				break;
			}
		}
		return launcherClassName;
	}
	static String getColorString(Context mContext, int resId) {
		String str = mContext.getString(resId);
		// Strings longer than seven characters are taken as #AARRGGBB; lowercasing and dropping
		// "#ff" turns "#FF336699" into "#336699". Other alpha values and short forms pass through
		// unchanged.
		if (str.length() > 7) {
			Locale locale = Locale.KOREA;
			str = str.toLowerCase(locale).replace("#ff", "#");
		}
		return str;
	}

	static final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

	public static String bytesToHex(byte[] bytes){
		return bytesToHex(bytes, 0, bytes.length);
	}
	public static String bytesToHex(byte[] bytes, int offset, int length){
		StringBuilder sb = new StringBuilder(length * 2);
		for(int i = 0; i < length; i++){
			byte by = bytes[offset + i];
			// Masking with 0xFF stops the byte's sign extension before the shift. Without it, a
			// byte such as 0xA7 would shift to a negative index; with it the high nibble is 10,
			// which gives 'A'.
			sb.append(hexDigits[(by & 0xFF) >>> 4]);
			// The low nibble indexes directly, so 0xA7 ends as "A7"; output is always uppercase
			// and two characters per byte.
			sb.append(hexDigits[by & 0x0F]);
		}
		return sb.toString();
	}


	public static boolean checkCallPermission(Context context){

		// Before API 23, permissions are granted at install time, so every check methods here
		// reports true.
		if (Build.VERSION.SDK_INT < 23){
			return true;
		}

		boolean permittedCALL = (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);

		return permittedCALL;
	}
	public static boolean checkCameraPermission(Context context){

		if (Build.VERSION.SDK_INT < 23){
			return true;
		}

		boolean permittedCAMERA = (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);

		return permittedCAMERA;
	}
	public static boolean checkGpsHighResolutionEnabled(Context context){
		LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		AbUtils.Log("GPS isGPSEnabled = " + isGPSEnabled + " // isNetworkEnabled = " + isNetworkEnabled);

		// True only when both the GPS and network providers are enabled; either one alone gives
		// false.
		return isGPSEnabled && isNetworkEnabled;
	}
	public static boolean checkLocationPermission(Context context){

		if (Build.VERSION.SDK_INT < 23){
			return true;
		}

		boolean permittedFINE = (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
		boolean permittedCOARSE = (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

		// Both fine and coarse location must be granted.
		return permittedFINE && permittedCOARSE;
	}

	public static boolean checkStoragePermission(Context context){

		if (Build.VERSION.SDK_INT < 23){
			return true;
		}

		boolean permittedWRITE = (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		boolean permittedREAD = (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

		// Both write and read storage must be granted.
		return permittedWRITE && permittedREAD;
	}

	public static boolean checkWriteExternalStorage(Context context){

		if (Build.VERSION.SDK_INT < 23){
			return true;
		}

		boolean permittedWRITE = (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

		return permittedWRITE;
	}



	public static Spanned getColoredText(Context context, String text, int colorResourceId){
		String colorString = getColorString(context, colorResourceId);
		// Puts the resolved color into a font tag so Html.fromHtml returns styled text.
		return Html.fromHtml("<font color='" + colorString + "'>" + text + "</font>");
	}
	public static ConnectivityManager getConnMgr(Context context){
		return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	public static String getRealImagePath(Activity activity, Uri contentUri) {
		String path = contentUri.toString();
		// Content URIs are resolved through the media store's DATA column, reading the first row
		// of the query.
		if(!contentUri.toString().startsWith("file:")){
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		}
		// Strips the five-character "file:" scheme from either the given URI or the queried value.
		if(path.startsWith("file:"))
			path = path.substring(5);
		return path;
	}
	/**
	 * 대문자 16진수 문자열을 byte 배열로 변환한다.
	 */
	public static byte[] hexToBytes(String string){
		char[] ac;
		byte[] bs;
		int n;
		int index;
		byte by;
		ac = string.toCharArray();
		// Two hex digits make one byte, so the array has half as many bytes as the string has
		// characters.
		bs = new byte[ac.length / 2];
		n = 0;
		index = 0;
		by = 0;
		for(char c : ac){
			// Accepts only '0'–'9' and uppercase 'A'–'F'; a lowercase digit or any other character
			// throws.
			if(c >= 48 && c < 58){
				c -= 48;
			}else if(c >= 65 && c < 71){
				c -= 65;
				c += 10;
			}else{
				throw new RuntimeException("invalid digit");
			}
			// The first digit of a pair becomes the high nibble and the second is ORed in. For
			// example, "1F" gives 0x10 | 15 = 0x1F.
			if(n == 0){
				by = (byte)(c << 4);
				n = 1;
			}else{
				by |= c;
				bs[index++] = by;
				n = 0;
			}
		}
		// an odd digit count has no low digit for the last byte
		if(n == 1){
			throw new ArrayIndexOutOfBoundsException(ac.length);
		}
		return bs;
	}
	public static boolean isAlreadyExecute(Context context){
		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> listInfo = mActivityManager.getRunningAppProcesses();
		// Stops at the first process named after this package and reports whether it runs in the
		// foreground; it returns false if no process matches.
		for(ActivityManager.RunningAppProcessInfo info : listInfo){
			if(info.processName.equals(context.getPackageName())){
				if(info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
					return true;
				}
				else {
					return false;
				}
			}
		}
		return false;
	}
	public static boolean isInstalledAppByPkgname(Context context, String pkgname){
		// A package counts as installed only if it has a launch intent, so packages without a
		// launcher activity report false.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgname);

		return intent != null;
	}
	public static boolean isInternetConnected(Context context){
		NetworkInfo activeNetwork = getConnMgr(context).getActiveNetworkInfo();
		// Requires an active network in the CONNECTED state; a null active network gives false.
		if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
			return true;
		}
		return false;
	}
	// little-endian
	public static int readBytesToInt(InputStream inStream) throws IOException{
		int size = 4;
		byte [] inBytes = new byte[size];
		// readFully blocks until all four bytes arrive and throws EOFException if the stream ends
		// first.
		new DataInputStream(inStream).readFully(inBytes);
		// The first byte is least significant. For example, bytes 01 02 00 00 give 0x0201 = 513.
		// Masking each byte with 0xFF keeps its sign from spreading into the higher bits.
		return (inBytes[0]&0xFF) | ((inBytes[1]&0xFF)<<8) | ((inBytes[2]&0xFF)<<16) | ((inBytes[3]&0xFF)<<24);
	}
	// little-endian
	public static long readBytesToLong(InputStream inStream) throws IOException{
		int size = 8;
		byte [] inBytes = new byte[size];
		new DataInputStream(inStream).readFully(inBytes);
		// Each byte is cast to long before shifting, because an int shift by 32 or more wraps
		// modulo 32 and would overwrite the low bytes.
		return ((long)(inBytes[0]&0xFF)) | ((long)(inBytes[1]&0xFF)<<8) | ((long)(inBytes[2]&0xFF)<<16) | ((long)(inBytes[3]&0xFF)<<24) |
				((long)(inBytes[4]&0xFF)<<32) | ((long)(inBytes[5]&0xFF)<<40) | ((long)(inBytes[6]&0xFF)<<48) | ((long)(inBytes[7]&0xFF)<<56);
	}
	public static void requestCallPermission(Activity activity, int reqId){
		// Below API 23 nothing is requested; from 23 on, the result arrives in the activity's
		// onRequestPermissionsResult with reqId.
		if (Build.VERSION.SDK_INT >= 23){

			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, reqId);
		}
	}
	public static void requestCameraPermission(Activity activity, int reqId){
		if (Build.VERSION.SDK_INT >= 23){

			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, reqId);
		}
	}
	public static void requestLocationPermission(Activity activity, int reqId){
		if (Build.VERSION.SDK_INT >= 23){

			// Asks for both location permissions together, matching the pair that
			// checkLocationPermission requires.
			ActivityCompat.requestPermissions(activity, new String[]{
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION}, reqId);
		}
	}
	public static void requestStoragePermission(Activity activity, int reqId){
		if (Build.VERSION.SDK_INT >= 23){

			// Asks for both storage permissions together, matching the pair that
			// checkStoragePermission requires.
			ActivityCompat.requestPermissions(activity, new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE}, reqId);
		}
	}

	public static void requestWriteExternalStorage(Activity activity, int reqId){
		if (Build.VERSION.SDK_INT >= 23){
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, reqId);
		}
	}

	public static void setAlertMsgCenter(boolean whether){
		// Affects only the next dialog shown by Alert or Confirm.
		alertMsgCenter = whether;
	}
	public static void showMarket(Context context, String pkgname){
		// Opens the store page for pkgname through a market: URI; startActivity throws if no app
		// handles that scheme.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgname)));
	}
	public static void writeIntToBytes(OutputStream outStream, int num) throws IOException{
		// Writes the low byte first, the inverse of readBytesToInt. For example, 513 is written as
		// 01 02 00 00.
		byte [] outBytes = {(byte)num, (byte)(num>>>8), (byte)(num>>>16), (byte)(num>>>24)};
		outStream.write(outBytes);
	}
	public static void writeLongToBytes(OutputStream outStream, long num) throws IOException{
		// Little-endian counterpart of readBytesToLong; unsigned shifts keep negative values from
		// sign-filling the high bytes.
		byte [] outBytes = {(byte)num, (byte)(num>>>8), (byte)(num>>>16), (byte)(num>>>24),
				(byte)(num>>>32), (byte)(num>>>40), (byte)(num>>>48), (byte)(num>>>56)};
		outStream.write(outBytes);
	}
}
