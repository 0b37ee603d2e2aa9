/*
 * Hosts a Unity game inside an activity and connects it to server requests and native dialogs.
 * onCreate reads a JSON intent extra into a GameConfig and starts GPS and network location updates
 * when permission allows. It then makes a UnityPlayer the content view, and the lifecycle and
 * input overrides forward to that player. The game calls the static SendGameResultToNative through
 * the static instance field: game_init pushes the config into the game, game_clear submits an
 * ENTER request with the last location, and game_over and game_quit submit FORCE requests. Server
 * replies arrive in onSubmit, which alerts and ends the screen through finishGame. The static
 * quitRequested and gameOver flags coordinate the quit and game-over dialogs between calls.
 */
package kr.co.drareno.cokehandsup.game;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.base.BaseActivity;
import kr.co.drareno.cokehandsup.common.Client;
import kr.co.drareno.cokehandsup.common.Utils;
import kr.co.drareno.lib.AbClient;

import org.json.JSONException;
import org.json.JSONObject;

public class BubbleGameActivity extends BaseActivity {
    /**
     * Created in onCreate; every lifecycle, memory and input override below dereferences it.
     */
    public UnityPlayer mUnityPlayer;
    /**
     * Starts with the GameConfig defaults, and onCreate overwrites only the keys present in the
     * JSON extra.
     */
    GameConfig config = new GameConfig();
    /**
     * True while a quit confirmation is open or accepted; it suppresses repeated game_quit signals
     * and the game_over dialog, and is reset by the dialog's cancel button or the next onCreate.
     */
    static boolean quitRequested;
    /**
     * Set once game_over has sent its forced entry, so a later quit finishes without sending
     * another; cleared when the user restarts.
     */
    static boolean gameOver;
    /**
     * Static so the static SendGameResultToNative and finishGame can reach the activity; it is
     * null before onCreate and after onDestroy.
     */
    static BubbleGameActivity instance;
    /**
     * Last fix from either provider; both coordinates stay 0.0 until the first fix arrives and are
     * read only on game_clear.
     */
    double longitude;
    double latitude;

    /**
     * Only onLocationChanged has a body; provider and status changes are ignored, so a disabled
     * provider leaves the last coordinates in place.
     */
    final LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {

            longitude = location.getLongitude();
            latitude = location.getLatitude();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this precedes
        // setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Assigned before the permission check, which receives it.
        instance = this;

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (Utils.checkLocationPermission(instance)) {
            // Each provider reports at most once per 1000 ms and only after 1 m of movement; both
            // write the same fields, so the latest fix from either wins.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, locationListener);
        }

        String msg = getIntent().getStringExtra("cokehandsup.extra.message");

        // Keys are read in order, so a bad value keeps the ones before it. Example:
        // {"type":2,"score":"x"} stores type 2, getInt("score") throws, and score, limitTime and
        // remainPlay keep 6, 30 and 3.
        try {
            JSONObject json = new JSONObject(msg);

            if (json.has("type"))
                config.type = json.getInt("type");

            if (json.has("score"))
                config.score = json.getInt("score");

            if (json.has("limit_time"))
                config.limitTime = json.getInt("limit_time");

            if (json.has("remain_play"))
                config.remainPlay = json.getInt("remain_play");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
        // The static flags outlive any earlier instance of this activity, so each new game clears
        // them.
        quitRequested = false;
        gameOver = false;
    }

    protected void onNewIntent(Intent intent) {
        // Only replaces the stored intent; config is parsed in onCreate alone, so a new intent's
        // message does not reach the running game.
        setIntent(intent);
    }

    protected void onDestroy() {
        // Cleared first, then location updates are removed so the listener stops writing, and the
        // player is shut down before the base teardown.
        instance = null;
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        mUnityPlayer.quit();
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    protected void onStart() {
        super.onStart();
        mUnityPlayer.start();
    }

    protected void onStop() {
        super.onStop();
        mUnityPlayer.stop();
    }

    public void onLowMemory() {
        super.onLowMemory();
        mUnityPlayer.lowMemory();
    }

    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the critical running level is forwarded; milder trim levels reach the base class
        // alone.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) { // 15
            mUnityPlayer.lowMemory();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // ACTION_MULTIPLE events go straight to the player; other key events take the normal
        // dispatch path, which reaches onKeyDown and onKeyUp below, and those inject them too.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);

        return super.dispatchKeyEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        return mUnityPlayer.injectEvent(event);
    }

    /**
     * Finishes the activity, handing back the result set before it. Every exit path of this
     * screen goes through here.
     */
    static void finishGame() {
        // Goes through the static instance so the static callbacks and anonymous dialog listeners
        // can call it.
        instance.finish();
    }

    @Override
    public void onSubmit(AbClient.Req req, AbClient.Res res) {
        // The base handling runs first; the switch then decides from res.err whether to alert and
        // end the screen.
        super.onSubmit(req, res);

        switch (res.err) {
            // Only enter-item requests are handled. A non-FORCE request, the ENTER from
            // game_clear, returns the response url as the result and finishes once the alert is
            // dismissed. A FORCE request finishes only when its obj is true, that is, when it was
            // sent from a quit.
            case 1:
                if (req instanceof Client.ReqEnterItem) {
                    Client.ReqEnterItem reqEnterItem = (Client.ReqEnterItem) req;
                    if (!reqEnterItem.enterType.equals("FORCE")) {
                        Client.ResEnterItem resEnterItem = (Client.ResEnterItem) res;
                        Intent intent = new Intent();
                        intent.putExtra("cokehandsup.extra.url", resEnterItem.url);
                        setResult(RESULT_OK, intent);
                        Utils.Alert(this, res.errMsg, new Runnable() {
                            @Override
                            public void run() {
                                finishGame();
                            }
                        });
                    } else if (reqEnterItem.obj.equals(true)) {
                        finishGame();
                    }
                }
                break;
            case 0:
                // An empty message leaves the screen running with no alert.
                if (!res.errMsg.isEmpty()) {
                    Utils.Alert(this, res.errMsg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishGame();
                        }
                    });
                }
                break;
            case 200:
                break;
            // Every code other than 0, 1 and 200 shows the generic server error and exits on OK.
            default:
                Utils.Alert(this, getString(R.string.server_error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishGame();
                    }
                });
                break;
        }
    }

    void requestForcedEnter(boolean fromQuit) {
        Client.ReqEnterItem reqEnterItem = new Client.ReqEnterItem();
        reqEnterItem.eventId = "BUBBLE";
        reqEnterItem.enterType = "FORCE";
        // fromQuit travels in obj so that onSubmit can tell whether a successful reply should
        // close the screen.
        reqEnterItem.obj = fromQuit;
        startSubmit(reqEnterItem);
    }

    /**
     * Entry point called by the game with a type and two string parameters; param1 is parsed as
     * the time left in game_quit and param2 as the plays left in game_over, and a non-integer
     * there throws NumberFormatException from parseInt.
     */
    public static void SendGameResultToNative(String type, String param1, String param2) {
        Utils.Log("BubbleGameActivity, SendGameResultToNative, forEmergency:" + type + ", remainTime:" + param1 + ", remainPlay:" + param2);
        if (type.equals("game_init")) {
            // Values are turned into strings by concatenation; the four config values are sent
            // first, and setDataEndFromNative with "0" comes last.
            instance.mUnityPlayer.UnitySendMessage("data_center", "setEventTypeFromNative", "" + instance.config.type);
            instance.mUnityPlayer.UnitySendMessage("data_center", "setEventScoreFromNative", "" + instance.config.score);
            instance.mUnityPlayer.UnitySendMessage("data_center", "setEventTimeFromNative", "" + instance.config.limitTime);
            instance.mUnityPlayer.UnitySendMessage("data_center", "setPlayCountFromNative", "" + instance.config.remainPlay);
            instance.mUnityPlayer.UnitySendMessage("data_center", "setDataEndFromNative", "0");
        } else if (type.equals("game_clear")) {
            Client.ReqEnterItem reqEnterItem = new Client.ReqEnterItem();
            reqEnterItem.eventId = "BUBBLE";
            reqEnterItem.enterType = "ENTER";
            // Without permission, lat and lon are left unset on the request rather than given 0.0.
            if (Utils.checkLocationPermission(instance)) {
                reqEnterItem.lat = instance.latitude;
                reqEnterItem.lon = instance.longitude;
            }

            instance.startSubmit(reqEnterItem);
        } else if (type.equals("game_over")) {
            int remainPlay = Integer.parseInt(param2);
            gameOver = true;

            // Sent before the quitRequested check, so a game over during an open quit confirmation
            // still submits its forced entry, and only the dialog below is skipped.
            instance.requestForcedEnter(false);

            if (quitRequested)
                return;

            // Example: with remainPlay 2 the formatted confirm names 2; the positive button sends
            // "restart" to the game and the negative one exits. With 0 a plain alert is shown and
            // OK exits.
            if (remainPlay > 0) {
                Utils.Confirm(instance, String.format(instance.getString(R.string.game_time_over_with_remain), remainPlay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The restarted game has sent no forced entry yet.
                        gameOver = false;
                        instance.mUnityPlayer.UnitySendMessage("data_center", "getMessageFromNative", "restart");
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishGame();
                    }
                });
            } else {
                Utils.Alert(instance, instance.getString(R.string.game_time_over), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishGame();
                    }
                });
            }
        } else if (type.equals("game_quit")) {
            // The early return below drops repeated quit signals while a confirmation is open, and
            // also any quit after one was accepted.
            int timeRemain = Integer.parseInt(param1);

            if (quitRequested)
                return;

            // With time left the user must confirm. With none, the forced entry is sent at once,
            // and its response exits; after game over it was already sent, so the screen exits.
            if (timeRemain > 0) {
                // Set before the dialog appears so that signals arriving meanwhile, including a
                // game_over, show no second dialog.
                quitRequested = true;

                Utils.Confirm(instance, instance.getString(R.string.game_quit_before_finish),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // If game_over arrived while this dialog was open, its forced
                                // entry is already sent, so the screen just finishes.
                                if (!gameOver)
                                    instance.requestForcedEnter(true);
                                else
                                    finishGame();
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag lets the next quit signal ask again.
                                quitRequested = false;
                                dialog.cancel();
                            }
                        });

            } else if (!gameOver) {
                instance.requestForcedEnter(true);
            } else {
                finishGame();
            }
        } else if (type.equals("game_zero")) {
            // Shown whatever the parameters; a type matching none of these five strings is
            // ignored.
            Utils.Alert(instance, instance.getString(R.string.limit_game_one_daily), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishGame();
                }
            });
        }

    }

    /**
     * Defaults used for any key missing from the JSON: type 0, score 6, limit time 30, remaining
     * plays 3; game_init sends them to the game as strings.
     */
    static class GameConfig {
        public int type = 0;
        public int score = 6;
        public int limitTime = 30;
        public int remainPlay = 3;
    }
}
