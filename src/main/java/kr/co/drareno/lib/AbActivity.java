/*
 * Base activity that runs AbClient requests behind a delayed, blocking progress dialog. The first
 * submit creates the client and a main-thread handler. Unless the request is parallel, submitting
 * cancels the running serial request; it then posts the dialog 500 ms ahead. onSubmit removes both
 * the dialog and any pending post, so a reply within 500 ms shows nothing. WorkerTask gives any
 * background work the same delay through showProgress and hideProgress.
 */
package kr.co.drareno.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import kr.co.drareno.lib.AbClient.OnSubmitListener;
import kr.co.drareno.lib.AbClient.Req;
import kr.co.drareno.lib.AbClient.Res;

public class AbActivity extends Activity implements OnSubmitListener
{
	final String logTag = "DrarenoLib";

	private AbClient client;
	private Handler handler;

	/**
	 * Runs task off the main thread. hideProgress runs afterwards only when onDone is null;
	 * otherwise the dialog stays until something calls hideProgress.
	 */
	public class WorkerTask extends AsyncTask<Void, Void, Void>
	{
		Runnable task, onDone;

		public WorkerTask(Runnable task, Runnable onDone)
		{
			this.task = task;
			this.onDone = onDone;
		}

		@Override
		protected Void doInBackground(Void... args)
		{
			task.run();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (onDone != null)
				onDone.run();
			else
				hideProgress();
		}

		@Override
		protected void onPreExecute()
		{
			showProgress();
		}
	}

	/**
	 * Dialog ids, also sent as handler messages. Cancelling the first dialog stops the request;
	 * cancelling the second calls onCanceled.
	 */
	static protected final int PROGRESS_DLG = -100;
	static protected final int PROGRESS_DLG_WITHOUT_EVENT = -101;

	public static class ProgressDlg extends Dialog
	{
		public ProgressDlg(Context context)
		{
			super(context);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setBackgroundDrawable(new ColorDrawable(0));
			setContentView(R.layout.dialog_progress);
		}

		/**
		 * Consumes every touch the dialog's views leave unhandled, so such touches never reach
		 * Dialog's default handling.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			return true;
		}
	}

	private void ensureHandler()
	{
		if (handler != null)
			return;

		// Handler() binds to the looper of the calling thread. It must be the main thread, because
		// handleMessage shows dialogs. A finished activity shows none: its window is going away.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if (isFinishing())
					return;
				// The first showDialog of an id builds the dialog in onCreateDialog. removeDialog
				// discards it, so the next show builds a new one.
				if (msg.what == PROGRESS_DLG)
					showDialog(PROGRESS_DLG);
				else if (msg.what == PROGRESS_DLG_WITHOUT_EVENT)
					showDialog(PROGRESS_DLG_WITHOUT_EVENT);
			}
		};
	}

	private void ensureClient()
	{
		if (client != null)
			return;

		client = new AbClient(getApplicationContext());
		client.setOnSubmitListener(this);
		ensureHandler();
	}

	void submitWithOptions(Req req, int delay, boolean isParallel)
	{
		ensureClient();

		// Done before the connectivity check, so even an offline attempt cancels the previous
		// serial request with ERR_CANCEL.
		if (!isParallel)
			stopSubmit();

		if (!AbUtils.isInternetConnected(this))
		{
			Toast.makeText(this, R.string.network_disconnected, Toast.LENGTH_SHORT).show();
			return;
		}

		if (isParallel)
			client.startSubmitParallel(req);
		else
			client.startSubmit(req);

		// Any delay other than -1 schedules the dialog after 500 ms; -1 shows no dialog.
		if (delay != -1)
			handler.sendEmptyMessageDelayed(PROGRESS_DLG, 500);
	}

	public void hideProgress()
	{
		removeDialog(PROGRESS_DLG_WITHOUT_EVENT);
		handler.removeMessages(PROGRESS_DLG_WITHOUT_EVENT);
	}

	/**
	 * Hook for subclasses, run when the showProgress dialog is cancelled; the background work
	 * keeps running.
	 */
	protected void onCanceled()
	{
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDlg dlg;

		switch (id)
		{
		case PROGRESS_DLG:
			dlg = new ProgressDlg(this);
			dlg.setOnCancelListener(new OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// The cancel comes back as ERR_CANCEL through onSubmit, which removes this
					// dialog.
					stopSubmit();
				}
			});
			return dlg;
		case PROGRESS_DLG_WITHOUT_EVENT:
			dlg = new ProgressDlg(this);
			dlg.setOnCancelListener(new OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					onCanceled();
				}
			});
			return dlg;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public void onSubmit(Req req, Res res)
	{
		// Runs for every serial or parallel result and every cancellation, so the first one to
		// finish removes the dialog even while others still run.
		removeDialog(PROGRESS_DLG);
		handler.removeMessages(PROGRESS_DLG);
	}

	/**
	 * 밖에서 client를 별도로 입력시
	 */
	protected void setClient(AbClient client)
	{
		if (this.client != null)
			this.client = null;

		this.client = client;
		this.client.setOnSubmitListener(this);
		ensureHandler();
	}

	public void showProgress()
	{
		ensureHandler();
		handler.sendEmptyMessageDelayed(PROGRESS_DLG_WITHOUT_EVENT, 500);
	}

	public void startSubmit(Req req)
	{
		submitWithOptions(req, 500, false);
	}

	public void startSubmitParallel(Req req)
	{
		submitWithOptions(req, 500, true);
	}
	
	public void startSubmitParallelWithoutProgress(Req req)
	{
		submitWithOptions(req, -1, true);
	}

	public void startSubmitWithoutProgress(Req req)
	{
		submitWithOptions(req, -1, false);
	}

	public void stopSubmit()
	{
		if (client != null)
			client.stopSubmit();
	}
	
	public void stopSubmitParallel()
	{
		if(client != null)
		{
			client.stopSubmitParallel();
		}
	}
}
