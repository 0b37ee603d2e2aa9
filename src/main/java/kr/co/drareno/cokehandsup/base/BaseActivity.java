/*
 * Common base for the app's screens, layered on the library AbActivity. onCreate installs a Client
 * bound to this activity, caches the application context and the CokeHandsUp application object,
 * and adds the activity to a static list; onDestroy removes it again. Every resume clears the
 * stored badge count and the launcher icon badge. For the two progress dialog ids, it supplies an
 * animated, transparent progress dialog whose cancellation either stops the pending submit or
 * calls onCanceled.
 */
package kr.co.drareno.cokehandsup.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ProgressBar;

import java.util.ArrayList;

import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.common.Client;
import kr.co.drareno.cokehandsup.common.Settings;
import kr.co.drareno.cokehandsup.common.Utils;
import kr.co.drareno.lib.AbActivity;

/**
 * ===============================================================================================================================
 * <BaseActivity>
 * 1. Clinet 비동기 호출 시, Progress 오픈
 * ===============================================================================================================================
 * */
public class BaseActivity extends AbActivity {

	public CokeHandsUp mApplication;
	/**
	 * Shared by every subclass instance; an activity stays referenced here from its onCreate until
	 * its onDestroy.
	 */
	protected static ArrayList<Activity> activities = new ArrayList<Activity>();
	public Context mContext;

	/** life cycle [s] ====================================================================================================== */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// >> client [s] ================
		setClient(new Client(this));
		// << client [e] ================
		// 애플리케이션
		mContext = this.getApplicationContext();
		// The cast requires the application class to be CokeHandsUp; otherwise it throws a
		// ClassCastException.
		mApplication =(CokeHandsUp)getApplication();
		Utils.Log("BaseActivity, onCreate, add activity:" + this.getClass().getSimpleName());
		activities.add(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// 리쥼 시, 뱃지 초기화
		Settings.putInt(this, "badge_cnt", 0);
		// The stored count and the icon badge are reset together so they agree.
		Utils.updateIconBadge(this, 0);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.Log("BaseActivity, onDestroy, remove activity:" + this.getClass().getSimpleName());
		activities.remove(this);
	}
	/** life cycle [e] ====================================================================================================== */


	/**
	 * 	<AbActivity Override>
	 * 	서버요청 > Progress Dialog Open
	 * */
	// >> [-100] Progress 오픈 [s] ============
	protected static class CustomProgressDlg extends ProgressDlg
	{
		/**
		 * Kept so the frame animation started in onCreate can be stopped and rewound when the
		 * window detaches.
		 */
		AnimationDrawable animation;
		Context context;
		public CustomProgressDlg(Context context)
		{
			super(context);
			this.context = context;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

			setContentView(R.layout.custom_dialog_prog);

			ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
			// Clearing the indeterminate drawable leaves the background animation as the only
			// visual; the layout must give this bar an AnimationDrawable background or the cast
			// below fails.
			progressBar.setIndeterminateDrawable(null);
			animation = (AnimationDrawable)progressBar.getBackground();
			animation.start();
		}

		// 액티비티에서 윈도우창이 닫힐때 자동호출
		@Override
		public void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			// 로딩바 애니메이션 중지
			animation.stop();
			// Rewinding to frame 0 makes the next showing start from the first frame.
			animation.selectDrawable(0);
		}

		// 외부 영역 이벤트 차단
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Consuming every touch that no view handles keeps a tap outside the content from
			// reaching the default Dialog handling that can cancel it.
			return true;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Cancelling this dialog also stops the request in flight through stopSubmit.
		if(id == PROGRESS_DLG) {
			Dialog dlg = new CustomProgressDlg(this);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					stopSubmit();
				}
			});
			return dlg;
		} else if(id == PROGRESS_DLG_WITHOUT_EVENT) {
			// Same dialog, but cancelling it calls onCanceled instead of stopping the request.
			Dialog dlg = new CustomProgressDlg(this);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					onCanceled();
				}
			});
			return dlg;
		} else {
			// Any other id keeps the library's behaviour.
			return super.onCreateDialog(id);
		}
	}
	// << [-100] Progress 오픈 [e] ============

}
