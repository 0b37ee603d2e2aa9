/*
 * Runs a staged augmented-reality run on the camera view, driven by mCurState through the steps
 * 200 to 205: pick a distance, tap the torch, run, complete, then apply or decline. A chain of
 * permission and GPS checks starts from onCreate and ends in initARAndPlayers and
 * initLocationClient; onInitARDone then builds the renderer, binds the six video players and plays
 * the intro clip. Each step plays a clip, and scheduleLayer posts MSG_SHOW_LAYER to uiHandler so
 * the next panel appears after that clip's length. While the run is under way, fused location
 * fixes flow through onLocationChanged into updateTotalDistance until the target is passed.
 * completeRun then asks the server for points, and onSubmit shows the result dialog.
 */
package kr.co.drareno.cokehandsup.recognition.VideoPlayback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.vuforia.CameraDevice;
import com.vuforia.State;

import java.util.ArrayList;

import kr.co.drareno.cokehandsup.MainActivity;
import kr.co.drareno.cokehandsup.MapActivity;
import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.SubWebActivity;
import kr.co.drareno.cokehandsup.base.BaseActivity;
import kr.co.drareno.cokehandsup.common.Client;
import kr.co.drareno.cokehandsup.common.Settings;
import kr.co.drareno.cokehandsup.common.SnsShareManager;
import kr.co.drareno.cokehandsup.common.Utils;
import kr.co.drareno.cokehandsup.customview.Custom2Dialog;
import kr.co.drareno.cokehandsup.customview.RunStateView;
import kr.co.drareno.cokehandsup.event.LocEvent;
import kr.co.drareno.cokehandsup.listener.DialogListener;
import kr.co.drareno.cokehandsup.recognition.groundwork.ApplicationControl;
import kr.co.drareno.cokehandsup.recognition.groundwork.ApplicationException;
import kr.co.drareno.cokehandsup.recognition.groundwork.ApplicationSession;
import kr.co.drareno.cokehandsup.recognition.groundwork.utils.ApplicationGLView;
import kr.co.drareno.cokehandsup.recognition.groundwork.utils.LoadingDialogHandler;
import kr.co.drareno.lib.AbClient;

import org.greenrobot.eventbus.EventBus;

public class VideoPlayback extends BaseActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, DialogListener, VideoPlaybackRenderer.OnCompletionListener, ApplicationControl
{
    /**
     * Actions for mLocationReceiver, registered in onCreate. onPause schedules
     * ACTION_STOP_LOCATION through an alarm, and onResume cancels it.
     */
    public static final String ACTION_REFRESH_LOCATION = "VideoPlayback.action.refresh_location";
    public static final String ACTION_START_LOCATION = "VideoPlayback.action.start_location";
    public static final String ACTION_STOP_LOCATION = "VideoPlayback.action.stop_location";
    /**
     * Number of AR video targets and players; mMovieName, REPEAT_POSITION and REPEAT_DURATION all
     * hold exactly this many entries.
     */
    public static final int NUM_TARGETS = 6;

    /**
     * Highest step stored under "torch_step", read once in onCreate; steps at or below it get the
     * short layer delay in scheduleLayer.
     */
    int mSavedTorchStep;
    /**
     * Ticks left for MSG_COUNTDOWN; each tick adds mDistanceStep metres to mDistance.
     */
    int mCountDown;
    int mDistanceStep;

    /**
     * Null until initARAndPlayers runs, which happens only after camera, GPS and location checks
     * all pass; the lifecycle callbacks test it before touching AR or players.
     */
    ApplicationSession mSession;

    private ApplicationGLView mGlView;
    private VideoPlaybackRenderer mRenderer;
    
    /**
     * Set once camera permission, high-accuracy GPS and location permission are all in place;
     * onConnected and onResume start location updates only when it is true.
     */
    private boolean mLocationReady;
    /**
     * Set in onConfirm so showLocationPermissionDialog asks at most once.
     */
    private boolean mLocationPermReqed;
    /**
     * Step codes must stay consecutive from 200: scheduleLayer indexes REPEAT_DURATION by
     * mCurState - mStateSelect, and "torch_step" is compared numerically.
     */
    private final int mStateSelect = 200;
    private final int mStateTorchTouch = 201;
    private final int mStateRunning = 202;
    private final int mStateComplete = 203;
    private final int mStateApply = 204;
    private final int mStateRegrets = 205;
    
    private FrameLayout mCameraPreview;
    private AlertDialog mErrorDialog;

    /**
     * Indexed by clip: 0 intro, 1 torch prompt, 2 running, 3 complete, 4 and 5 the apply and
     * decline branches.
     */
    private VideoPlayerHelper mVideoPlayerHelper[] = null;
    /**
     * Last playback position per player, saved by releasePlayer and onPause and passed back to
     * requestLoad in onResume.
     */
    private int mSeekPosition[] = null;
    private boolean mWasPlaying[] = null;
    /**
     * Indices 4 and 5 reuse the first two scene files.
     */
    private String mMovieName[] = { "Summer/scene1.mp4", "Summer/scene2.mp4",
            "Summer/scene3.mp4", "Summer/scene4.mp4", "Summer/scene1.mp4", "Summer/scene2.mp4"};
    
    /**
     * Target run length in metres, one of 50, 100 or 200 from selectDistance.
     */
    private int mTargetDistance;
    private int mCurState;
    
    private RunStateView mStatusView;
    
    /**
     * Latest fix from onLocationChanged, updated in every state; it stays 0 until a fix arrives.
     */
    private double mLatitude;
    private double mLongitude;
    /**
     * Start point of the run, passed to the map as the "slatitude" and "slongitude" extras.
     */
    private double mSLatitude;
    /**
     * Metres counted so far; only updateTotalDistance and MSG_COUNTDOWN raise it, and
     * updateTotalDistance never lowers it.
     */
    private double mDistance;
    private double mSLongitude;

    /**
     * mLocationStart is the run origin for distance, and mPrevLocation is the last accepted fix;
     * both are created in openMapForRun and are null before the torch tap.
     */
    private Location mLocation;
    private Location mLocationStart;
    private Location mPrevLocation;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Time of the last accepted fix; checkMoving only logs the gap from it.
     */
    private long mLastMillesecond;

    AudioManager.OnAudioFocusChangeListener mFocusListener;

    /**
     * Destination sent along to the map; read from the launch intent and again from onNewIntent.
     */
    double mDLatitude;
    double mDLongitude;

    /**
     * Open repeating GPS warning dialog, or null; the null check keeps at most one on screen.
     */
    Dialog mGpsWarning;
    SnsShareManager mSnsShareManager;
    /**
     * Count passed in by the launcher; completeRun asks the server for points only when it is 0.
     */
    int mTodayCount;

    private LoadingDialogHandler mLoadingDialogHandler = new LoadingDialogHandler(this);

    boolean mIsDroidDevice = false;

    private final int MAX_LOCATION_INTERVAL = 1000;
    private final int FASTEST_LOCATION_INTERVAL = 1000;
    private final int MILE_SCALE = 1;

    final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    final int REQ_LOCATION = 101;
    final int DIALOG_LOCATION = 1001;
    final int REQ_SUB_WEB = 1002;
    final int REQ_GPS_SETTINGS = 1003;
    final int REQ_CAMERA = 1004;

    /**
     * Set in onNewIntent when the run starts; -1 blocks the cluster shortcut in onLocationChanged
     * until then.
     */
    private long mLastNearTime = -1;

    /**
     * True until the first onNewIntent while running; during that time fixes are only forwarded to
     * the map with distance 0.
     */
    boolean mIsInit = true;
    /**
     * Whether the apply path was confirmed by SubWebActivity; sent as "Y" or "N" with share
     * requests.
     */
    boolean mVolunteer = false;

    /**
     * Rejected fixes (jumps of more than 5 m), capped at five entries and cleared whenever a fix
     * is accepted.
     */
    ArrayList<LocationSample> mRecentLocations = new ArrayList<>();

    /**
     * Layer delay for a step already reached in an earlier session.
     */
    final int DELAY_SHORT_MS = 5000;
    final int MSG_SHOW_LAYER = 10000;
    final int MSG_COUNTDOWN = 10001;
    final int MSG_GPS_WARNING = 10002;

    /**
     * Runs on the thread that creates the activity, so every message may touch views, dialogs and
     * players; onDestroy clears it.
     */
    final Handler uiHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            // Reveals the panel for the current step once its clip delay has passed; mStateApply
            // and mStateRegrets share one panel.
            if (msg.what == MSG_SHOW_LAYER)
            {
                Utils.Log("MSG_SHOW_LAYER, state:" + mCurState);
                switch (mCurState)
                {
                case mStateSelect:
                    findViewById(R.id.ll_select).setVisibility(View.VISIBLE);
                    break;
                case mStateTorchTouch:
                    findViewById(R.id.ll_touch_torch).setVisibility(View.VISIBLE);
                    findViewById(R.id.iv_touch_torch).setVisibility(View.VISIBLE);
                    break;
                case mStateComplete:
                    findViewById(R.id.ll_complete).setVisibility(View.VISIBLE);
                    break;
                case mStateApply:
                case mStateRegrets:
                    findViewById(R.id.ll_regrets).setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
                }

                // Saves the furthest step reached, so later sessions use the short delay for it;
                // mSavedTorchStep itself is not updated here.
                if (mSavedTorchStep < mCurState)
                    Settings.putInt(VideoPlayback.this, "torch_step", mCurState);
            }
            else if (msg.what == MSG_COUNTDOWN)
            {
                // Example: mCountDown 3, mDistanceStep 10 and mDistance 0 give 10 after one
                // second, 20 after two, and completeRun after three, with the bar set to the full
                // target.
                mCountDown--;
                if (mCountDown == 0)
                {
                    mStatusView.setRunDistance(Integer.toString(mTargetDistance), Integer.toString(mTargetDistance), mApplication.mDisplayWidth);
                    completeRun();
                }
                else
                {
                    mDistance = mDistance + mDistanceStep;
                    mStatusView.setRunDistance(Integer.toString(mTargetDistance), Integer.toString((int) mDistance), mApplication.mDisplayWidth);
                    uiHandler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
                }
            }
            else if (msg.what == MSG_GPS_WARNING)
            {
                // The dialog's button clears the field, so the warning can be shown again on a
                // later tick.
                if (mGpsWarning == null)
                {
                    mGpsWarning = Utils.Alert(VideoPlayback.this, getString(R.string.continuous_wrong_gps), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mGpsWarning = null;
                        }
                    });
                }
                // Re-arms every 10 s; the loop ends only when stopLocationUpdates,
                // updateTotalDistance or onDestroy removes the message.
                uiHandler.sendEmptyMessageDelayed(MSG_GPS_WARNING, 10000);
            }
        }
    };

    boolean mRefreshLocation = false;

    /**
     * Controls location updates from outside the activity, through the alarm set in onPause or
     * through other senders of these actions.
     */
    BroadcastReceiver mLocationReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(ACTION_START_LOCATION))
            {
                startLocationUpdates();
            }
            else if (intent.getAction().equals(ACTION_STOP_LOCATION))
            {
                stopLocationUpdates();
            }
            else if (intent.getAction().equals(ACTION_REFRESH_LOCATION))
            {
                // Stopping disconnects the client, so startLocationUpdates reconnects and
                // onConnected re-requests updates; the flag makes the next fix during the run
                // reset the start point.
                mRefreshLocation = true;
                stopLocationUpdates();
                startLocationUpdates();
            }
        }
    };

    final int mCheckpointDistances[] = { 30, 70, 150 };
    
    /**
     * Builds the request and the client only when Play services are usable; checkPlayServices may
     * finish the activity instead.
     */
    void initLocationClient()
    {
    	// Check Google play service
	    if (checkPlayServices())
	    {
	    	createLocationRequest ();
	    	buildGoogleApiClient();
	    }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	Log.d("VideoPlayback", "onCreate");
        super.onCreate(savedInstanceState);
        
        Bundle bundle = new Bundle();
        bundle.putString("item_name", "VideoPlayback");
        Utils.setAnalyticsEvent(this, "activity_videoplayback", bundle);
        
        // Launch extras; a missing today count defaults to 1, which skips the point request in
        // completeRun.
        mTodayCount = getIntent().getIntExtra("cokehandsup.extra.today_cnt", 1);
        mDLatitude = getIntent().getDoubleExtra("cokehandsup.extra.dlatitude", 0.0);
        mDLongitude = getIntent().getDoubleExtra("cokehandsup.extra.dlongitude", 0.0);
        
        // Every session begins at the select step.
        mCurState = mStateSelect;

        mSavedTorchStep = Settings.getInt(this, "torch_step");
        
        setContentView(R.layout.activity_bear_torch);
    
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        findViewById(R.id.btn_50m).setOnClickListener(this);
        findViewById(R.id.btn_100m).setOnClickListener(this);
        findViewById(R.id.btn_200m).setOnClickListener(this);
        findViewById(R.id.iv_map).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.ll_do_next).setOnClickListener(this);
        findViewById(R.id.ll_do_apply).setOnClickListener(this);
        findViewById(R.id.btn_share_fb).setOnClickListener(this);
        findViewById(R.id.btn_share_kakao).setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);
        
        mLocationReady = false;
        
        // The permission chain goes camera, then GPS accuracy, then location permission. Each
        // failing step resumes the chain from its own callback (onRequestPermissionsResult or
        // onActivityResult), and only the final branch starts AR and location.
        if (!Utils.checkCameraPermission(this))
        {
            Utils.requestCameraPermission(this, REQ_CAMERA);
        }
        else if (!Utils.checkGpsHighResolutionEnabled(this))
        {
            checkGpsThenLocate();
        }
        else if (!Utils.checkLocationPermission(this))
        {
            showLocationPermissionDialog();
        }
        else
        {
            mLocationReady = true;
            initARAndPlayers();
            initLocationClient();
        }

        // Registered before AR init, so focus changes can arrive while mSession is null; the
        // listener's guard covers that.
        final AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mFocusListener = new AudioManager.OnAudioFocusChangeListener()
        {
            @Override
            public void onAudioFocusChange(int focusChange)
            {
            	// Volume handling is skipped entirely unless "sound_on" is "Y", and until the setup
            	// chain has created the session and the players.
            	if (mSession == null || !Settings.getString(getApplicationContext(), "sound_on", "Y").equals("Y"))
            		return;
            	
                switch (focusChange)
                {
	                case AudioManager.AUDIOFOCUS_GAIN:
	                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
	                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
	                    // The stream volume index is divided by 15 to give a player volume, so
	                    // index 9 gives 0.6.
	                    int currMediaVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
	                    for (int i = 0; i < NUM_TARGETS; i++)
	                    {
	                        mVideoPlayerHelper[i].setVolume(currMediaVol / 15.0f);
	                    }
	                    break;
	                case AudioManager.AUDIOFOCUS_LOSS:
	                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
	                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
	                	for (int i = 0; i < NUM_TARGETS; i++)
	                    {
	                        mVideoPlayerHelper[i].setVolume(0.0f);
	                    }
	                    break;
	                default:
	                    break;
                }
            }
        };
        // If focus is lost, the listener sets every player volume to 0.
        am.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        
        mStatusView = (RunStateView) findViewById(R.id.v_status);
        // Default selection is 50 m until a distance button is pressed.
        selectDistance(50);
        
        mSLatitude = 0;
        mSLongitude = 0;
        mLatitude = 0;
        mLongitude = 0;
        
        // Runs even when the chain above is still pending. buildGoogleApiClient creates the client
        // only once, and updates start only after mLocationReady is set.
        initLocationClient();
        
        mSnsShareManager = new SnsShareManager(this);
        
        // Unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_START_LOCATION);
        filter.addAction(ACTION_STOP_LOCATION);
        filter.addAction(ACTION_REFRESH_LOCATION);
        registerReceiver(mLocationReceiver, filter);
    }
    
    @Override
    public void onSubmit(AbClient.Req req, AbClient.Res res)
    {
    	super.onSubmit(req, res);

    	// Result codes: 200 and 0 show the point dialog without a point value, 1 is success with
    	// data, and any other code is retried or reported.
    	if (res.err == 200)
    	{
    		if (req instanceof Client.ReqRegPoint)
    		{
	    		Custom2Dialog customIb = new Custom2Dialog(this);
	    		customIb.setPositiveButton(getString(R.string.confirm), mRunningDoneListener);
	    		customIb.show();
    		}
    	}
    	else if (res.err == 0)
    	{
    		// The server message, if any, is shown first; the point dialog for a registration
    		// request still follows.
    		if (!res.errMsg.isEmpty())
    			Utils.Alert(this, res.errMsg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}});
    		
    		if (req instanceof Client.ReqRegPoint)
    		{
		    	Custom2Dialog customIb = new Custom2Dialog(this);
		    	customIb.setPositiveButton(getString(R.string.confirm), mRunningDoneListener);
		    	customIb.show();
    		}
    	}
    	else if (res.err != 1)
    	{
    		// A failed point registration is resent with its retry counter raised until
    		// Client.RETRY_MAX.
    		if (req instanceof Client.ReqRegPoint)
    		{
    			Client.CommonReq commReq = (Client.CommonReq) req;
    			if (commReq.retryCnt < Client.RETRY_MAX)
    			{
    				commReq.retryCnt++;
        			startSubmit(req);
    			}
    			else
    			{
	    	    	// After the last retry the point is stored locally under kind 2, today's date
	    	    	// and the target distance. The alert's OK then does the same as
	    	    	// mRunningDoneListener: hide the running panel, play clip 3 and schedule the
	    	    	// complete layer.
	    	    	Utils.setReserveSavingPoint(this, 2, 
	    	    			Utils.getTodayDate(this), String.format("%d", mTargetDistance));
	    	    	
	    	    	Utils.Alert(this, getString(R.string.comm_err_for_point), new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int which) {
					        findViewById(R.id.rl_running).setVisibility(View.GONE);
					        
					        // animation for camera
					        mVideoPlayerHelper[3].play(false, 0);
					        scheduleLayer();
						}
					});    			
    			}
    		}
    		else
    		{
		    	Utils.Alert(this, getString(R.string.server_error), new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}});
    		}
		}
		else
		{
			// Success: a registration shows the awarded point, and share requests hand the
			// returned JSON to SnsShareManager.
			if (req instanceof Client.ReqRegPoint)
			{
				Client.ResRegPoint resRegPoint = (Client.ResRegPoint) res;
				
				Custom2Dialog customIb = new Custom2Dialog(this);
				customIb.setPoint(resRegPoint.point);
				customIb.setPositiveButton(getString(R.string.confirm), mRunningDoneListener);
				customIb.show();
			}
			else if (req instanceof Client.ReqShareSnsFB)
			{
				Client.ResShareSnsFB resShareSnsFB = (Client.ResShareSnsFB) res;
				mSnsShareManager.shareFacebookWithJson(resShareSnsFB.jsonData);
			}
			else if (req instanceof Client.ReqShareSnsKakao)
			{
				Client.ResShareSnsKakao resShareSnsKaKao = (Client.ResShareSnsKakao) res;
				mSnsShareManager.shareKakaoWithJson(resShareSnsKaKao.jsonData);
			}
		}
    }
    
    /**
     * Can be reached from onCreate, onActivityResult or onRequestPermissionsResult, depending on
     * where the permission chain ends. initAR reports back through onInitARDone.
     */
    void initARAndPlayers()
    {
    	mSession = new ApplicationSession(this);
        startLoadingAnimation();
        
        mSession.initAR(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // Players exist before onInitARDone, which binds them to the renderer in createRenderer.
        mVideoPlayerHelper = new VideoPlayerHelper[NUM_TARGETS];
        
        mSeekPosition = new int[NUM_TARGETS];
        mWasPlaying = new boolean[NUM_TARGETS];
        
        for (int i = 0; i < NUM_TARGETS; i++)
        {
        	mVideoPlayerHelper[i] = new VideoPlayerHelper();
        	mVideoPlayerHelper[i].init();
        	mVideoPlayerHelper[i].setActivity(this);
        }        
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Utils.Log("VideoPlayback, onNewIntent");
        super.onNewIntent(intent);

        // Acts only on the first new intent after the torch tap; later intents, or any before the
        // run, change nothing.
        if (mIsInit && mCurState == mStateRunning)
        {
            String prevActivity = intent.getStringExtra("cokehandsup.extra.prev_activity");
            // Coming from MainActivity, the map is brought forward instead and mIsInit stays true,
            // so a later intent can still start the clocks.
            if (prevActivity != null && prevActivity.equals(MainActivity.class.getSimpleName()))
            {
                Intent intMap = new Intent(this, MapActivity.class);
                intMap.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intMap);
                return;
            }

            // Shows the GPS warning if no distance has been counted 30 s after the run starts.
            if (mDistance == 0)
                uiHandler.sendEmptyMessageDelayed(MSG_GPS_WARNING, 30000);

            mDLatitude = intent.getDoubleExtra("cokehandsup.extra.dlatitude", 0.0);
            mDLongitude = intent.getDoubleExtra("cokehandsup.extra.dlongitude", 0.0);

            // Both clocks start here: mLastMillesecond for checkMoving and mLastNearTime for the
            // cluster limit.
            mLastNearTime = mLastMillesecond = System.currentTimeMillis();
            mIsInit = false;
        }
    }
    
    /**
     * This is the per-player seek position on completion. -1 releases the player; any other value
     * seeks there and keeps the clip looping. With all zeros, every clip loops from its start.
     */
    final int REPEAT_POSITION[] = { 0, 0, 0,
    							0, 0, 0};
    
    /**
     * Per-step layer delay in ms, indexed by mCurState - mStateSelect; also given to the renderer
     * with REPEAT_POSITION.
     */
    final int REPEAT_DURATION[] = { 5000, 8000, 6000, 
    								5000, 5000, 8000};
    
    void scheduleLayer()
    {
        // The delay is DELAY_SHORT_MS (5 s) for a step reached in an earlier session. Otherwise it
        // is the length of the step's clip, REPEAT_DURATION[mCurState - mStateSelect]. For example,
        // mStateComplete (203) reads index 3, 5000 ms. mCurState must stay within 200..205.
        uiHandler.sendEmptyMessageDelayed(MSG_SHOW_LAYER, mSavedTorchStep >= mCurState ? DELAY_SHORT_MS : REPEAT_DURATION[mCurState - mStateSelect]);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Requests owned by SnsShareManager are consumed there and skip the handling below.
		if (mSnsShareManager.onActivityResult(requestCode, resultCode, data))
			return;
		
		Utils.Log("VideoPlayback, onActivityResult, req:" + requestCode + ", res:" + resultCode);
		
		switch (requestCode)
		{
			case REQ_SUB_WEB:
				// Apply keeps mStateApply and releases clip 5, so the layer comes after 5000 ms;
				// anything else moves to mStateRegrets and releases clip 4, so it comes after 8000
				// ms. Both show ll_regrets.
				if (resultCode == 1) // apply
				{
					mVolunteer = true;
					releasePlayer(5);
				}
				else // next step
				{
					mVolunteer = false;
					mCurState = mStateRegrets;
					releasePlayer(4);
				}
				scheduleLayer();
				break;
				
			// Back from location settings, the permission chain resumes from the GPS check and
			// repeats the settings dialog while GPS is still off.
			case REQ_GPS_SETTINGS:
				if (!Utils.checkGpsHighResolutionEnabled(this))
					showGpsSettingsDialog();
				else if (!Utils.checkLocationPermission(this))
					showLocationPermissionDialog();
				else
				{
					mLocationReady = true;
					initARAndPlayers();
					initLocationClient();
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data); 
	}
    
    @Override
    public void onClick(View v)
    {
    	switch (v.getId())
        {
        case R.id.tv_confirm:
        	// Moving to the torch step stops the intro clip and starts clip 1; the layer follows
        	// after 8000 ms, or 5 s for a step already saved.
        	releasePlayer(0);
        	mCurState = mStateTorchTouch;
        	
            findViewById(R.id.ll_select).setVisibility(View.GONE);
            
            // animation for camera
            mVideoPlayerHelper[1].play(false, 0);
            scheduleLayer();
        	
            break;
            
        case R.id.btn_50m:
        	selectDistance(50);
			break;
			
        case R.id.btn_100m:
        	selectDistance(100);
			break;
			
        case R.id.btn_200m:
        	selectDistance(200);
			break;

        case R.id.iv_map:
        	// The map needs mPrevLocation, which exists only after the torch tap, so the icon does
        	// nothing outside the running step.
        	if (mCurState == mStateRunning)
        	{
	            Intent intMap = new Intent(this, MapActivity.class);
	            
		        double longitudeValue = mPrevLocation.getLongitude();
		        double latitudeValue = mPrevLocation.getLatitude();
	            
	            intMap.putExtra("cokehandsup.extra.init", mIsInit);
	            intMap.putExtra("cokehandsup.extra.distance", mTargetDistance);
	            
	            intMap.putExtra("cokehandsup.extra.slatitude", mSLatitude);
	            intMap.putExtra("cokehandsup.extra.slongitude", mSLongitude);
	            
	            intMap.putExtra("cokehandsup.extra.llatitude", latitudeValue);
		        intMap.putExtra("cokehandsup.extra.llongitude", longitudeValue);

	            intMap.putExtra("cokehandsup.extra.dlatitude", mDLatitude);
	            intMap.putExtra("cokehandsup.extra.dlongitude", mDLongitude);
	            
	            startActivity(intMap);
        	}
            break;
            
        case R.id.iv_back:
        	finish();
        	break;
        
        case R.id.ll_do_next:
        	// Both completion buttons act only on the complete step, so a repeated tap after the
        	// state has changed does nothing.
        	if (mCurState == mStateComplete)
        	{
        		mCurState = mStateRegrets;
        	
	        	findViewById(R.id.ll_complete).setVisibility(View.GONE);
	        	
	        	// animation for camera
	        	releasePlayer(3);
	        	mVideoPlayerHelper[5].play(false, 0);
	        	
	        	scheduleLayer();
        	}
        	break;
        case R.id.ll_do_apply:
        	if (mCurState == mStateComplete)
        	{
        		mCurState = mStateApply;
        		
			    findViewById(R.id.ll_complete).setVisibility(View.GONE);
			    
			    // animation for camera
			    releasePlayer(3);
			    // The web screen's result decides in onActivityResult which of clips 4 and 5 keeps
			    // playing.
			    startActivityForResult(new Intent(this, SubWebActivity.class), REQ_SUB_WEB);
			    mVideoPlayerHelper[4].play(false, 0);
			    mVideoPlayerHelper[5].play(false, 0);
        	}
        	break;
        case R.id.btn_share_fb:
		{
			Client.ReqShareSnsFB req = new Client.ReqShareSnsFB();
        	// The server builds the share content; onSubmit posts it when the reply arrives.
        	req.volunteer = mVolunteer ? "Y" : "N";
        	startSubmit(req);
        }
        	break;
        case R.id.btn_share_kakao:
        {
        	Client.ReqShareSnsKakao req = new Client.ReqShareSnsKakao();
        	req.volunteer = mVolunteer ? "Y" : "N";
        	startSubmit(req);
        }
        	break;
        case R.id.btn_close:
        	finish();
        	break;
        }
    }
    
    /**
     * Saves the position and clears the playing flag, so a later requestLoad in onResume reloads
     * the clip at that position without playing it.
     */
    void releasePlayer(int i)
    {
        mWasPlaying[i] = false;
        mSeekPosition[i] = mVideoPlayerHelper[i].getCurrentPosition();
        mVideoPlayerHelper[i].pause();
        mVideoPlayerHelper[i].stop();
        mVideoPlayerHelper[i].unload();
    }
    
    @Override
    public boolean onCompletion(int i)
    {
    	boolean result;
    	
    	if (REPEAT_POSITION[i] == -1)
    	{
    		releasePlayer(i);
    		result = false;
    	}
    	else
    	{
    		mVideoPlayerHelper[i].seekTo(REPEAT_POSITION[i]);
    		result = true;
    	}
    	
    	return result;
    }
    
    void showLocationPermissionDialog()
    {
    	// The dialog's confirm reaches onConfirm through DialogListener with DIALOG_LOCATION.
    	if (mLocationPermReqed)
    		return;
        Utils.Alert(this, getString(R.string.perm_title), getString(R.string.perm_loc1), this, DIALOG_LOCATION);
    }
    
    @Override
    protected void onResume()
    {
    	Log.d("VideoPlayback", "onResume");
        super.onResume();
        
        // Cancels the stop alarm set in onPause, so a quick return keeps location running.
        Utils.unsetAlarmWithAction(this, ACTION_STOP_LOCATION);

        if (mSession != null)
        {
        	if (mIsDroidDevice)
	        {
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        }
	
	        try
	        {
	            mSession.resumeAR();
	        }
	        catch (ApplicationException e)
	        {
	            Log.e("VideoPlayback", e.getString());
	        }
	
	        if (mGlView != null)
	        {
	            mGlView.setVisibility(View.VISIBLE);
	            mGlView.onResume();
	        }
	        
	        if (mRenderer != null)
	        {
	            for (int i = 0; i < NUM_TARGETS; i++)
	            {
	                // Reloads every clip with the position and playing flag saved in onPause or
	                // releasePlayer.
	                mRenderer.requestLoad(i, mMovieName[i], mSeekPosition[i], mWasPlaying[i]);
	            }
	        }
        }
        
        // The client may still be null if the permission chain has not finished.
        if (mLocationReady && mGoogleApiClient != null)
        	startLocationUpdates();
    }
    
    @Override
    public void onConfigurationChanged(Configuration config)
    {
    	Log.d("VideoPlayback", "onConfigurationChanged");
        super.onConfigurationChanged(config);
        
        mSession.onConfigurationChanged();
    }
    
    @Override
    protected void onPause()
    {
    	Log.d("VideoPlayback", "onPause");
        super.onPause();
        
        // Location keeps running for 3 s after the pause; the alarm then sends
        // ACTION_STOP_LOCATION unless onResume cancels it first.
        Utils.setAlarmWithAction(this, ACTION_STOP_LOCATION, 3000L);

        if (mSession != null)
        {
        	if (mGlView != null)
	        {
	            mGlView.setVisibility(View.INVISIBLE);
	            mGlView.onPause();
	        }
	
	        for (int i = 0; i < NUM_TARGETS; i++)
	        {
	            // Position and play state are saved only for players with a texture; others keep
	            // their earlier values.
	            if (mVideoPlayerHelper[i].isPlayableOnTexture())
	            {
	                mSeekPosition[i] = mVideoPlayerHelper[i].getCurrentPosition();
	                mWasPlaying[i] = (mVideoPlayerHelper[i].getStatus() == VideoPlayerHelper.MEDIA_STATE.PLAYING);
	            }
	            
	            if (mVideoPlayerHelper[i] != null)
	            	mVideoPlayerHelper[i].unload();
	        }
	
	        try
	        {
	            mSession.pauseAR();
	        }
	        catch (ApplicationException e)
	        {
	            Log.e("VideoPlayback", e.getString());
	        }
        }
	}
    
    @Override
    protected void onDestroy()
    {
    	Log.d("VideoPlayback", "onDestroy");
        super.onDestroy();
        
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(mFocusListener);
        
        // Pending messages, and the intro clip that onInitARDone posts, are removed here because
        // the handler touches views, dialogs and players of this activity.
        uiHandler.removeMessages(MSG_SHOW_LAYER);
        uiHandler.removeMessages(MSG_COUNTDOWN);
        uiHandler.removeMessages(MSG_GPS_WARNING);
        uiHandler.removeCallbacksAndMessages(null);
        
        unregisterReceiver(mLocationReceiver);
        
        stopLocationUpdates();
            
        if (mSession != null)
        {
        	for (int i = 0; i < NUM_TARGETS; i++)
	        {
	        	if (mVideoPlayerHelper[i] != null)
	        		mVideoPlayerHelper[i].deinit();
	        	mVideoPlayerHelper[i] = null;
	        }
	
	        try
	        {
	            mSession.stopAR();
	        }
	        catch (ApplicationException e)
	        {
	            Log.e("VideoPlayback", e.getString());
	        }
        }
        
        System.gc();
    }
    
    /**
     * Pauses every textured player except i and returns the index of the last one found playing or
     * at its end, or -1 if none; i = -1 pauses them all.
     */
    private int pauseOthers(int i)
    {
    	int result = -1;
    	
        for (int j = 0; j < NUM_TARGETS; j++)
        {
            if (j != i && mVideoPlayerHelper[j].isPlayableOnTexture())
            {
                if (mVideoPlayerHelper[j].getStatus() == VideoPlayerHelper.MEDIA_STATE.PLAYING)
                {
                	result = j;
                }
                else if (mVideoPlayerHelper[j].getStatus() == VideoPlayerHelper.MEDIA_STATE.REACHED_END)
                {
                	result = j;
                }
                
                mVideoPlayerHelper[j].pause();
                
            }
        }
        
        return result;
    }
    
    @Override
    public void onBackPressed()
    {
        if (mSession != null)
            pauseOthers(-1);
        super.onBackPressed();
    }
    
    @Override
    public void onVuforiaUpdate(State state) {
        
    }
    
    /**
     * The tracker hooks do no work and report success.
     */
    @Override
    public boolean doInitTrackers() {
        
        return true;
    }
    
    @Override
    public boolean doLoadTrackersData() {
        
        return true;
    }
    
    @Override
    public boolean doStartTrackers() {
        
        return true;
    }
    
    @Override
    public boolean doStopTrackers() {
       
        return true;
    }
    
    @Override
    public boolean doUnloadTrackersData() {
        return true;
    }
    
    @Override
    public boolean doDeinitTrackers() {
        return true;
    }
    
    @Override
    public void onPlaybackEnd()
    {
    }
    
    /**
     * Must run before onInitARDone, which adds the GL view to mCameraPreview.
     */
    private void startLoadingAnimation()
    {
    	mCameraPreview = (FrameLayout) findViewById(R.id.camera_preview);

        mLoadingDialogHandler.mLoadingDialogContainer = findViewById(R.id.loading_indicator);
        
        // Shows the loading indicator at start
        mLoadingDialogHandler.sendEmptyMessage(1);
    }
    
    /**
     * Runs inside onInitARDone once AR init has succeeded; every player must already exist because
     * each is bound by index.
     */
    private void createRenderer()
    {
        mGlView = new ApplicationGLView(this);
        mGlView.init(true, 16, 0);
        mRenderer = new VideoPlaybackRenderer(mSession, NUM_TARGETS);
        
        mRenderer.setRepeatPos(REPEAT_POSITION, REPEAT_DURATION);

        // Sixteen values handed unchanged to the renderer for video placement.
        float videoPosition[] = { 0.0f, -1.08f, 0.0f,
        		 	 0.0f, -1.00f, 0.0f,
        		 	 0.0f, 0.0f, 0.16469483f,
        		 	 0.009866008f, -0.9862952f, 0.0f,
        		 	 0.0f, 0.0f, 400.0f, 1.0f };
        
        mRenderer.setVideoPosition(videoPosition);
        mRenderer.setOnCompletionListener(this);
        
        // Each clip is queued at position 0 and paused; the intro clip starts 500 ms later in
        // onInitARDone.
        for (int i = 0; i < NUM_TARGETS; i++)
        {
            mRenderer.setVideoPlayerHelper(i, mVideoPlayerHelper[i]);
            mRenderer.requestLoad(i, mMovieName[i], 0, false);
        }
        
        mGlView.setRenderer(mRenderer);
        
        // Target sizes start at zero and texture IDs at -1 until the renderer fills them.
        for (int i = 0; i < NUM_TARGETS; i++)
        {
        	float[] data = new float[3];
        	data[0] = data[1] = data[2] = 0.0f;
        	mRenderer.targetPositiveDimensions[i].setData(data);
        	mRenderer.videoPlaybackTextureID[i] = -1;
        }
    }
    
    /**
     * Leaving mStateRunning makes onLocationChanged ignore later fixes, so location does not
     * complete the run twice.
     */
    void completeRun()
    {
    	mCurState = mStateComplete;
        
        // Stops the running clip; clip 3 plays when the user confirms the point dialog.
        releasePlayer(2);
        
    	mStatusView.setRunDistance(Integer.toString(mTargetDistance), Integer.toString(mTargetDistance), mApplication.mDisplayWidth);
        
        if (mGpsWarning != null)
        	mGpsWarning.cancel();
        
        Bundle bundle = new Bundle();
        bundle.putString("item_name", "completeRun");
        Utils.setAnalyticsEvent(this, "complete_run", bundle);
        
        // Only a today count of 0 asks the server; any other count shows the dialog with a point
        // of 0 directly.
        if (mTodayCount == 0)
        {
        	Client.ReqRegPoint req = new Client.ReqRegPoint();
        	// Point code is "2-" plus the target, so a 100 m run sends "2-100".
        	req.pointCd = "2-" + mTargetDistance;
        	startSubmit(req);
        }
        else
        {
	    	Custom2Dialog customIb = new Custom2Dialog(this);
	    	customIb.setPoint(0);
	    	customIb.setPositiveButton(getString(R.string.confirm), mRunningDoneListener);
	    	customIb.show();
        }
    }
    
    @Override
    public void onInitARDone(ApplicationException exception)
    {
    	// The renderer and GL view are created only after AR init succeeds. On failure, or when the
    	// camera does not start, the error dialog's OK button finishes the activity.
    	if (exception == null)
        {
            createRenderer();
            
            mRenderer.mIsActive = true;
            
            mCameraPreview.addView(mGlView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            
            mGlView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	switch (mCurState)
                	{
                	case mStateTorchTouch:
                		// A tap before the torch panel appears is ignored, so the run cannot start
                		// while clip 1 is still playing.
                		if (findViewById(R.id.ll_touch_torch).getVisibility() != View.VISIBLE)
                			return;
                		
                    	findViewById(R.id.ll_touch_torch).setVisibility(View.GONE);
                    	findViewById(R.id.iv_touch_torch).setVisibility(View.GONE);
	                	// The start point is the latest fix; before any fix arrives both
	                	// coordinates are still 0.
	                	openMapForRun(mTargetDistance, mLatitude, mLongitude);
	                	findViewById(R.id.rl_running).setVisibility(View.VISIBLE);
	                	
	                	mStatusView.setRunDistance(Integer.toString(mTargetDistance), Integer.toString((int) mDistance), mApplication.mDisplayWidth);
	                	
	                	// Running state enables distance counting in onLocationChanged; mIsInit
	                	// stays true until onNewIntent.
	                	mCurState = mStateRunning;
	                	
	                	releasePlayer(1);
		                
	                    // animation for camera
	                    mVideoPlayerHelper[2].play(false, 0);
	                    break;
                	
                	case mStateRunning:
                		// a tap finishes the run only in development builds
                		if (!"prod".equals("dev") && !"prod".equals("aws_dev"))
                			break;
                		
                    	completeRun();
                		
                    	break;
                	}
                }
            });
            
            // Message 0 pairs with the message 1 sent in startLoadingAnimation.
            mLoadingDialogHandler.sendEmptyMessage(0);
            
            try
            {
                mSession.startAR(CameraDevice.CAMERA.CAMERA_DEFAULT);
            }
            catch (ApplicationException e)
            {
                Log.e("VideoPlayback", e.getString());
                showInitializationErrorMessage(e.getString());
                return;
            }
            
            boolean result = CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO);
            if (!result)
            {
                Log.e("VideoPlayback", "Unable to enable continuous autofocus");
            }
            
            // The intro clip and the first layer timer start 500 ms after the camera; onDestroy
            // removes this callback if it is still pending.
            uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
		            mVideoPlayerHelper[0].play(false, 0);
		            scheduleLayer();
				}
            }, 500);
        }
        else
        {
            Log.e("VideoPlayback", exception.getString());
            showInitializationErrorMessage(exception.getString());
        }
    }
    
    /**
     * Runs on the UI thread, so it can be called from any thread. The dialog cannot be cancelled,
     * and OK finishes the activity.
     */
    public void showInitializationErrorMessage(String message)
    {
        final String errorMessage = message;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Replaces any error dialog already shown, so only one stays open.
                if (mErrorDialog != null)
                {
                    mErrorDialog.dismiss();
                }
                
                // Generates an Alert Dialog to show the error message
                AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayback.this);
                builder
                    .setMessage(errorMessage)
                    .setTitle(getString(R.string.INIT_ERROR))
                    .setCancelable(false)
                    .setIcon(0)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            finish();
                        }
                    });
                
                mErrorDialog = builder.create();
                mErrorDialog.show();
            }
        });
    }
    
    private View.OnClickListener mSelectClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v)
		{
	        mCurState = mStateTorchTouch;
	        
            findViewById(R.id.ll_select).setVisibility(View.GONE);
            
            // animation for camera
            mVideoPlayerHelper[1].play(false, 0);
            scheduleLayer();
		}
	};
    
    private View.OnClickListener mRunningDoneListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v)
		{
	        findViewById(R.id.rl_running).setVisibility(View.GONE);
	        
	        // animation for camera
	        mVideoPlayerHelper[3].play(false, 0);
	        scheduleLayer();
		}
	};
	
	/**
	 * A value other than 50, 100 or 200 leaves no button selected but still becomes the target.
	 */
	private void selectDistance(int distance)
	{
		findViewById(R.id.btn_50m).setSelected(distance == 50 ? true : false);
		findViewById(R.id.btn_100m).setSelected(distance == 100 ? true : false);
		findViewById(R.id.btn_200m).setSelected(distance == 200 ? true : false);
		
		mTargetDistance = distance;
	}
	
	/**
	 * OK finishes the activity, so any denial in the chain ends the screen.
	 */
	void showPermissionDenied()
	{
		Utils.Alert(this, getString(R.string.perm_fail_loc), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}
	
	/**
	 * The settings result returns through onActivityResult with REQ_GPS_SETTINGS, and cancelling
	 * ends in showPermissionDenied.
	 */
	void showGpsSettingsDialog()
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.gps_set_popup_title));
		builder.setMessage(getString(R.string.gps_set_popup_msg));
		builder.setPositiveButton("GPS켜기", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				openLocationSettings();
			}
		});
		builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showPermissionDenied();
			}
		});
		
		builder.create().show();
	}
	
	void openLocationSettings()
	{
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivityForResult(intent, REQ_GPS_SETTINGS);
	}
    
    /**
     * Called only when the GPS check has just failed, so the usual result is the settings dialog.
     */
    private void checkGpsThenLocate()
    {
        if (!Utils.checkGpsHighResolutionEnabled(this))
        {
        	showGpsSettingsDialog();
        }
        else
        {
        	startLocationUpdates();
        }
    }
    
    /**
     * Returns false for every result other than SUCCESS. An update need opens the Play services
     * store page and finishes, a recoverable error shows the resolution dialog, and anything else
     * finishes.
     */
    private boolean checkPlayServices()
    {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS)
	    {
	    	if (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
	    	{
    			Toast.makeText(getApplicationContext(), getString(R.string.required_play_service_update), Toast.LENGTH_LONG).show();
    			
    			Intent intent = new Intent(Intent.ACTION_VIEW);
    			intent.setData(Uri.parse("market://details?id=com.google.android.gms"));
    			startActivity(intent);
    			finish();
	    		return false;
	    	}
	    	
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        else {
	            Toast.makeText(getApplicationContext(), "This device is not supported.", Toast.LENGTH_LONG).show();
	            finish();
	        }
    		return false;
	    }
	    return true;
	}
    
    /**
     * Created at most once per activity; later calls keep the existing client and its callbacks.
     */
    protected synchronized void buildGoogleApiClient()
    {
    	if (mGoogleApiClient == null)
    	{
	    	mGoogleApiClient = new GoogleApiClient.Builder(this)
		    .addConnectionCallbacks(this)
		    .addOnConnectionFailedListener(this)
		    .addApi(LocationServices.API)
		    .build();
    	}
    }
    
    /**
     * Asks for high-accuracy fixes every second, at most one per second, and only after at least 1
     * m of movement.
     */
    protected void createLocationRequest()
    {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(MAX_LOCATION_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_LOCATION_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(MILE_SCALE);
    }
    
    /**
     * With no permission it returns silently. If the client is not connected it connects, and
     * onConnected calls back here once mLocationReady is set.
     */
    private void startLocationUpdates()
    {
    	Utils.Log("VideoPlayback, startLocationUpdate");
        if (!Utils.checkLocationPermission(this))
        	return;
        
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            
            // The GPS warning is armed only during a started run that has counted no distance yet.
            if (mIsInit || mCurState != mStateRunning)
            	return;
            
            if (mDistance == 0)
            	uiHandler.sendEmptyMessageDelayed(MSG_GPS_WARNING, 30000);
        }
        else
        	mGoogleApiClient.connect();
    }
    
    /**
     * Disconnecting means the next start goes through connect and onConnected again; the pending
     * GPS warning is dropped with the updates.
     */
    private void stopLocationUpdates()
    {
    	Utils.Log("VideoPlayback, stopLocationUpdate");
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            
            uiHandler.removeMessages(MSG_GPS_WARNING);
            
            mGoogleApiClient.disconnect();
        }
    }
    
    @Override
	public void onConnected(@Nullable Bundle arg0)
    {
    	Utils.Log("VideoPlayback, onConnect, mIsGpsEnd:" + mLocationReady);
    	// Connections made before the permission chain finishes do not start updates.
    	if (mLocationReady)
    		startLocationUpdates();
	}
    
    @Override
    public void onConnectionSuspended(int i)
    {
    	// Called when the client is temporarily disconnected.
        mGoogleApiClient.connect();
    }
    
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
    	Utils.Log("onConnectionFailed() => " + connectionResult.getErrorMessage());       
    }
    
    /**
     * Ignores any value not above the current one, so the count never drops when a fix lands
     * nearer the start. The value is the straight-line distance from mLocationStart, not a sum of
     * steps.
     */
    void updateTotalDistance(double distance)
    {
    	if (distance <= mDistance)
    		return;
    	
    	uiHandler.removeMessages(MSG_GPS_WARNING);
    	
		mDistance = distance;

		
		// Sends the last accepted point and the new distance to subscribers such as the map.
		EventBus.getDefault().post(new LocEvent(mPrevLocation.getLatitude(), mPrevLocation.getLongitude(), mDistance));
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
			    mStatusView.setRunDistance(Integer.toString(mTargetDistance), Integer.toString((int) mDistance), mApplication.mDisplayWidth);
			}
		});
    	// The run completes only once the distance is strictly above the target: with a 50 m
    	// target, 50.0 does not complete and 50.3 does.
    	if (mDistance > mTargetDistance)
    		completeRun ();
    }
    
    /**
     * Every fix updates mLatitude and mLongitude; only fixes during the running step reach the
     * distance logic.
     */
    @Override
    public void onLocationChanged(Location location)
    {
    	mLocation = location;
    	
    	mLatitude = mLocation.getLatitude();
        mLongitude = mLocation.getLongitude();
        
        if (mCurState != mStateRunning)
        	return;

        Utils.Log("mLatitude => " + mLatitude + ", mLongitude => " + mLongitude);
        
        // A refresh request makes this fix the new start and last point and tells the map;
        // distance counting resumes with the next fix.
        if (mRefreshLocation)
        {
        	mRefreshLocation = false;
        	
        	mLastMillesecond = System.currentTimeMillis();

            mSLatitude = mLatitude;
            mSLongitude = mLongitude;
            
            mPrevLocation.setLatitude(mLatitude);
            mPrevLocation.setLongitude(mLongitude);
            
            mLocationStart.setLatitude(mLatitude);
            mLocationStart.setLongitude(mLongitude);
            
            Intent intent = new Intent("MapActivity.action.refresh_location");
            intent.putExtra("cokehandsup.extra.slatitude", mLatitude);
            intent.putExtra("cokehandsup.extra.slongitude", mLongitude);
            sendBroadcast(intent);
            return;
        }
        
        // Before onNewIntent clears mIsInit, fixes only move the marker with a distance of 0.
        if (mIsInit)
        {
			EventBus.getDefault().post(new LocEvent(mLatitude, mLongitude, 0));
        	return;
        }

        long currentTime = System.currentTimeMillis();
        // An accepted fix clears the sample buffer and mCountDown, then measures from the start
        // point.
        if (checkMoving(currentTime))
        {
        	mCountDown = 0;
        	
        	mRecentLocations.clear();
        	
        	updateTotalDistance(mLocation.distanceTo(mLocationStart));
            Utils.Log("mDistance => " + mDistance);
        }
        else
        {
        	// For a rejected jump, counts the stored samples within 5 m of this fix and remembers
        	// the oldest of them.
        	int fit = 0;
        	int firstIdx = -1;
        	for (int i = 0; i < mRecentLocations.size(); i++)
        	{
        		if (mRecentLocations.get(i).loc.distanceTo(mLocation) <= 5.0)
        		{
        			fit++;
        			if (firstIdx == -1)
        				firstIdx = i;
        		}
        	}
        	
        	// With at least two close samples, the user is taken to have really moved there, and
        	// the oldest sample's distance from the start is the candidate.
        	if (fit >= 2)
        	{
            	double distance = mRecentLocations.get(firstIdx).loc.distanceTo(mLocationStart);
            	
            	// The bound grows 3 m for every millisecond since mLastNearTime; for example, 20 s
            	// after onNewIntent it is 3 * 20000 = 60000 m.
            	if (mLastNearTime != -1 && distance <= 3 * (currentTime - mLastNearTime))
            	{
            		// The cluster fix becomes the last accepted point, so checkMoving measures
            		// from here next time.
            		mPrevLocation = mLocation;
            		mLastMillesecond = currentTime;
	            	mRecentLocations.clear();
	                Utils.Log("near values,  true => distance : " + distance);
	                
	            	updateTotalDistance(distance);
	            	return;
            	}
        	}
        	
        	// Otherwise the fix is kept as a sample, and the oldest is dropped once more than five
        	// are held.
        	LocationSample locSam = new LocationSample();
        	locSam.loc = mLocation;
        	locSam.time = currentTime;
        	
        	mRecentLocations.add(locSam);
        	if (mRecentLocations.size() > 5)
        		mRecentLocations.remove(0);
        }
    }
    
    /**
     * Sends an analytics event named after the distance, resets the start and last points and the
     * clock, then opens the map with the start also as the last point.
     */
    private void openMapForRun(int distance, double latitude, double longitude)
    {
        Bundle bundle = new Bundle();
        String name = "distance50";
        if (distance == 100)
        	name = "distance100";
        else if (distance == 200)
        	name = "distance200";
        	
        bundle.putString("item_name", name);
        Utils.setAnalyticsEvent(this, name, bundle);
        
        mSLatitude = latitude;
        mSLongitude = longitude;
        
        // Start and previous points are separate Location objects because checkMoving mutates
        // mPrevLocation in place.
        mLocationStart = new Location("First Location");
        mLocationStart.setLatitude(mSLatitude);
        mLocationStart.setLongitude(mSLongitude);
        
        mPrevLocation = new Location("Prev Location");
        mPrevLocation.setLatitude(mSLatitude);
        mPrevLocation.setLongitude(mSLongitude);
        
        mLastMillesecond = System.currentTimeMillis();
    	
        Intent intMap = new Intent(this, MapActivity.class);
        
        intMap.putExtra("cokehandsup.extra.init", mIsInit);
        intMap.putExtra("cokehandsup.extra.distance", distance);
        
        intMap.putExtra("cokehandsup.extra.slatitude", latitude);
        intMap.putExtra("cokehandsup.extra.slongitude", longitude);
        
        intMap.putExtra("cokehandsup.extra.llatitude", latitude);
        intMap.putExtra("cokehandsup.extra.llongitude", longitude);
        
        intMap.putExtra("cokehandsup.extra.dlatitude", mDLatitude);
        intMap.putExtra("cokehandsup.extra.dlongitude", mDLongitude);
        
        startActivity(intMap);
	}
    
    @Override
    public void onConfirm(int req)
    {
    	// Only the location dialog is handled; other request codes are ignored.
    	if (req == DIALOG_LOCATION)
    	{
    		mLocationPermReqed = true;
    		Utils.requestLocationPermission(this, REQ_LOCATION);
    	}
    }
    
    @Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
	    switch (requestCode)
	    {
	    case REQ_LOCATION:
	        // A grant completes the chain; a denial or an empty result shows the dialog that
	        // finishes the activity.
	        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	        {
				mLocationReady = true;
				initARAndPlayers();
				initLocationClient();
	        }
	        else
	        {
	        	showPermissionDenied();
	        }
	        break;
	        
	    case REQ_CAMERA:
	    	// A camera grant resumes the chain at the GPS check, in the same order as onCreate.
	    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	        {
	            if (!Utils.checkGpsHighResolutionEnabled(this))
	            {
	            	checkGpsThenLocate();
	            }
	            else if (!Utils.checkLocationPermission(this))
	            {
	            	showLocationPermissionDialog();
	            }
	            else
	            {
	            	mLocationReady = true;
	            	initARAndPlayers();
	            	initLocationClient();
	            }
	        }
	        else
	        {
	        	showPermissionDenied();
	        }
	        break;
	        
	    default:
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}
    
    /**
     * This returns true when the new fix lies within 5 m of mPrevLocation, and
     * then advances mPrevLocation and mLastMillesecond to it. A jump of more than 5 m returns
     * false and leaves both untouched, so the next fix is still measured against the last accepted
     * point.
     */
    private boolean checkMoving(long currentTime)
    {
        // The time gap is only logged; acceptance depends on distance alone.
        long diff = currentTime - mLastMillesecond;
        float distance = mLocation.distanceTo(mPrevLocation);
        
        if (distance > 5f)
        {
            Utils.Log("checkMoving()  false => distance : " + distance + ", diff : " + diff / 1000);
            return false;
        }
        else
        {
            Utils.Log("checkMoving()  true => distance : " + distance + ", diff : " + diff / 1000);
            mLastMillesecond = currentTime;
            mPrevLocation.setLongitude(mLocation.getLongitude());
            mPrevLocation.setLatitude(mLocation.getLatitude());
        }
        return true;
    }

	/**
	 * A fix rejected by checkMoving, with the wall-clock time it arrived.
	 */
	class LocationSample
	{
		public Location loc;
		public long time;		
	}
}
