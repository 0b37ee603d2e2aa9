/*
 * Runs the sending side of a nearby point gift over Bluetooth LE. The phone acts as a GATT
 * peripheral that advertises SERVICE_UUID and serves one readable characteristic carrying
 * "<giftPoint>_<mem_seq>". A one-second Timer posts ticks to tickHandler, which counts down 30
 * seconds and animates dots and backgrounds; at zero a dialog offers to send by nickname through
 * SendPointActivity, whose result triggers a ReqSharePoint. The GATT callback, tick handler,
 * lifecycle methods and server replies all read and write pairState (IDLE, READ, DONE) and finish
 * in completeRunnable's completion screen. Setup order is startPairing, then addPointService, then
 * startAdvertising; onPause closes the server and onResume reopens it.
 */
package kr.co.drareno.cokehandsup.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.base.BaseActivity;
import kr.co.drareno.cokehandsup.common.Client;
import kr.co.drareno.cokehandsup.common.Settings;
import kr.co.drareno.cokehandsup.common.Utils;
import kr.co.drareno.cokehandsup.listener.DialogListener;
import kr.co.drareno.lib.AbClient;

public class SenderActivity extends BaseActivity implements View.OnClickListener, DialogListener {
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Android's interface for advertising Bluetooth LE devices
     */
    private BluetoothLeAdvertiser advertiser;

    /**
     * GATT Server
     */
    private BluetoothGattServer gattServer;

    /**
     * Receivers currently connected. deviceAdapter wraps this same list, so adding or removing
     * through the adapter changes it; polling runs only while it is non-empty.
     */
    private ArrayList<BluetoothDevice> devices;
    private ArrayAdapter<BluetoothDevice> deviceAdapter;

    /**
     * Comes from the "point" extra, 0 if absent. It is part of the served payload and is sent as
     * sendPoint.
     */
    private int giftPoint;

    private ImageView shareBackView;
    private ImageView screenView;

    /**
     * Four step indicators with one selected at a time; the tick handler moves the selection every
     * third tick.
     */
    private ImageView[] dotViews;
    private TextView guideText;

    private ImageView sendingView;
    private AnimationDrawable sendingAnimation;

    private Timer timer;
    private CountdownTask timerTask;
    /**
     * Ticks since the last reset. The dot and background logic wraps it back into 0..11.
     */
    private int tickCount;

    private int pairState;
    /**
     * Keeps the nickname dialog to a single showing while countdown sits at 0 and ticks keep
     * arriving.
     */
    private boolean confirmShown;

    /**
     * Passed to Utils.Alert and handed back to onConfirm, which closes the screen for it.
     */
    private final int exitRequestCode = 100;
    /**
     * These are constant variables, which Java requires for their use as case labels in
     * onActivityResult.
     */
    final int enableBtRequestCode = 1;
    final int sendPointRequestCode = 2;

    /**
     * Message code that tells tickHandler a message is a countdown tick.
     */
    private final int TICK_MESSAGE = 2017;

    /**
     * The states are compared with < and >=, so they must stay in ascending order IDLE, READ,
     * DONE. Before startPairing runs the state is 0, below all of them.
     */
    private final int STATE_IDLE = 10000;
    private final int STATE_READ = 10001;
    private final int STATE_DONE = 10002;

    final int COUNTDOWN_SECONDS = 30;
    /**
     * Seconds left before the nickname dialog; each tick while idle lowers it by one until it
     * reaches 0.
     */
    private int countdown;

    @Override protected void onCreate ( Bundle savedInstanceState )
    {
        super .onCreate ( savedInstanceState );
        setContentView ( R.layout.activity_sender );

        // BLE FEATURE CHECK
        if ( ! getPackageManager ().hasSystemFeature ( PackageManager.FEATURE_BLUETOOTH_LE ) ) {
            // Without LE hardware the alert's confirm leads to onConfirm with exitRequestCode and
            // the screen closes. The early return leaves every view field unset.
            Utils.Alert ( this, getString ( R.string.notification ), String.format ( getString ( R.string.bt_not_enabled_leaving ), getString ( R.string.give_gift ) ), this, exitRequestCode );
            return;
        }

        // Report analytics
        Bundle eventData = new Bundle ();
        eventData.putString ( "item_name", "Sender" );
        Utils.setAnalyticsEvent ( this, "activity_sender", eventData );

        Intent intent = getIntent ();
        giftPoint = intent.getIntExtra ( "point", 0 );
        countdown = COUNTDOWN_SECONDS;
        confirmShown = false;

        findViewById ( R.id.iv_back ).setOnClickListener ( this );
        findViewById ( R.id.ll_confirm ).setOnClickListener ( this );

        // With countdown at 30 the guide gets " (00:30)" from formatCountdown.
        String guide = String.format ( getString ( R.string.pairing_friend ), formatCountdown () );
        guideText = (TextView) findViewById ( R.id.tv_guide );
        guideText.setText ( guide );

        sendingView = (ImageView) findViewById ( R.id.iv_sending );
        // The view's background must be an AnimationDrawable or this cast throws. The animation
        // running doubles as the "sending in progress" flag for the back handlers.
        sendingAnimation = (AnimationDrawable) sendingView.getBackground ();

        screenView = (ImageView) findViewById ( R.id.iv_screen );
        shareBackView = (ImageView) findViewById ( R.id.iv_share_back );

        dotViews = new ImageView[4];
        dotViews[0] = (ImageView) findViewById ( R.id.iv_dot1 );
        // Matches tickCount 0, whose background index is also 0.
        dotViews[0].setSelected ( true );
        dotViews[1] = (ImageView) findViewById ( R.id.iv_dot2 );
        dotViews[2] = (ImageView) findViewById ( R.id.iv_dot3 );
        dotViews[3] = (ImageView) findViewById ( R.id.iv_dot4 );

        devices = new ArrayList<> ();
        deviceAdapter = new ArrayAdapter<> ( this, android.R.layout.simple_list_item_1, devices );

        // We need to enforce that Bluetooth is first enabled, and take the user to settings to enable it if they have not done so.
        bluetoothManager = (BluetoothManager) getSystemService ( Context.BLUETOOTH_SERVICE );
        bluetoothAdapter = bluetoothManager.getAdapter ();
        // When Bluetooth is off, setup moves to onActivityResult with enableBtRequestCode.
        if ( ! Utils.isBluetoothEnabled ( bluetoothAdapter ) ) {
            Intent enableBtIntent = new Intent ( BluetoothAdapter.ACTION_REQUEST_ENABLE );
            startActivityForResult ( enableBtIntent, enableBtRequestCode );
        }
        else {
            // Check for Bluetooth LE Advertising support. If it isn't supported, warn the user and return
            if ( ! bluetoothAdapter.isMultipleAdvertisementSupported () ) {
                Utils.Alert ( this, getString ( R.string.notification ), String.format ( getString ( R.string.bt_not_enabled_leaving ), getString ( R.string.give_gift ) ), this, exitRequestCode );
            }
            else {
                fadeScreenImage ( mContext, screenView );
                // startPairing must run before addPointService, because it opens gattServer, the
                // server addPointService adds the service to.
                startPairing ();
                addPointService ();
                startAdvertising ();
            }
        }
    }

    @Override protected void onResume ()
    {
        super .onResume ();

        // 아직 읽기 요청 전이면 광고를 다시 시작한다. startAdvertising opens the GATT server onPause
        // closed again. A gift going by nickname is in STATE_READ and is not advertised again.
        if ( pairState < STATE_READ ) {
            startAdvertising ();
        }
    }

    @Override protected void onPause ()
    {
        super .onPause ();

        // Advertising stops and the server closes while the screen is hidden. stopGattServer also
        // cancels the notification polling that uses the server.
        stopAdvertising ();
        stopGattServer ();
    }

    @Override protected void onDestroy ()
    {
        super .onDestroy ();

        // Without this, the Timer thread would keep posting ticks to tickHandler after the
        // activity is gone.
        if ( timer != null ) {
            timer.cancel ();
            timer.purge ();
            timer = null;
        }
    }

    @Override public void onSubmit ( AbClient.Req req, final AbClient.Res res )
    {
        super .onSubmit ( req, res );

        // 서버 에러 처리
        if ( res.err != 1 ) {
            if ( res.err == 0 ) {
                if ( !res.errMsg.isEmpty () ) {
                    Utils.Alert ( this, res.errMsg, new DialogInterface.OnClickListener () {
                        @Override public void onClick ( DialogInterface dialog, int which ) {
                        }
                    } );
                }
            }
            else if ( res.err != 200 ) {
                Utils.Alert ( this, getString ( R.string.server_error ), new DialogInterface.OnClickListener () {
                    @Override public void onClick ( DialogInterface dialog, int which ) {
                    }
                } );
            }

            // req 에 따른 error 처리 구분
            if ( req instanceof Client.ReqSharePoint ) {
                // Hides the sending animation and puts pairState back to IDLE so the gift can be
                // offered over BLE again.
                setSendingPoint ( false );

                // As after a declined nickname, the countdown starts over and advertising resumes.
                tickCount = 0;
                confirmShown = false;
                countdown = COUNTDOWN_SECONDS;
                startAdvertising ();
            }
            return;
        }

        if ( req instanceof Client.ReqSharePoint ) {
            // On success the completion screen appears at once; the BLE read path instead waits 3
            // seconds.
            pairState = STATE_DONE;
            uiHandler.post ( completeRunnable );
        }
    }

    @Override protected void onActivityResult ( int requestCode, int resultCode, Intent data )
    {
        switch ( requestCode ) {
            case enableBtRequestCode: {
                // The same setup sequence as in onCreate, in the same order, once the user has
                // turned Bluetooth on.
                if ( resultCode == Activity.RESULT_OK ) {
                    // Check for Bluetooth LE Advertising support. If it isn't supported, warn the user and return
                    if ( ! bluetoothAdapter.isMultipleAdvertisementSupported () ) {
                        Utils.Alert ( this, getString ( R.string.notification ), String.format ( getString ( R.string.bt_not_enabled_leaving ), getString ( R.string.give_gift ) ), this, exitRequestCode );
                        return;
                    }

                    fadeScreenImage ( mContext, screenView );
                    startPairing ();
                    addPointService ();
                    startAdvertising ();
                }
                else {
                    // Refusing to turn Bluetooth on ends in the exit alert, and its confirm closes
                    // the screen.
                    Utils.Alert ( this, getString ( R.string.notification ), String.format ( getString ( R.string.bt_not_enabled_leaving ), getString ( R.string.give_gift ) ), this, exitRequestCode );
                }
                break;
            }
            case sendPointRequestCode: {
                // 최종 컨펌 안에서 포인트 보내기 or 다시 시도
                if ( resultCode == Activity.RESULT_OK ) {
                    setSendingPoint ( true );
                    // Keeps onResume from advertising the gift while it goes by nickname.
                    pairState = STATE_READ;

                    // The request goes out after 3 seconds while the sending animation plays. The
                    // sender is this device's stored mem_seq and the receiver is the returned
                    // target.
                    uiHandler.postDelayed ( new Runnable () {
                        @Override public void run () {
                            String memSeq = Settings.getString ( SenderActivity.this, "mem_seq" );

                            Client.ReqSharePoint req = new Client.ReqSharePoint ();
                            req.senderMemSeq = memSeq;
                            req.targetMemSeq = data.getStringExtra ( "target" );
                            req.sendPoint = giftPoint;
                            req.pushYn = true;
                            startSubmit ( req );
                        }
                    }, 3000 );
                }
                else {
                    // Back or cancel from the nickname screen starts a new 30-second countdown. It
                    // also resumes the advertising that sendPointListener stopped.
                    tickCount = 0;
                    confirmShown = false;
                    countdown = COUNTDOWN_SECONDS;
                    startAdvertising ();
                }
                break;
            }
        }
    }

    /* Management of gatt server lifecycle */

    /**
     * Add the point service and its readable characteristic to the GATT server.
     */
    private void addPointService ()
    {
        // A single primary service with one read-only characteristic. No value is stored on it
        // here; onCharacteristicReadRequest builds each response itself.
        BluetoothGattService service = new BluetoothGattService ( DeviceProfile.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY );
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic ( DeviceProfile.CHARACTERISTIC_POINT_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ );
        service.addCharacteristic ( characteristic );

        // gattServer must already be open, as startPairing or startAdvertising leaves it, or this
        // call throws.
        gattServer.addService ( service );
    }

    /**
     * Shut down the GATT server.
     */
    private void stopGattServer ()
    {
        // Polling is cancelled first because prepareCharacteristics uses gattServer and would fail
        // once it is null. The null check lets this run more than once.
        uiHandler.removeCallbacks ( pollRunnable );
        if ( gattServer == null ) return;

        gattServer.close ();
        gattServer = null;
    }

    /**
     * These callbacks arrive off the main thread. UI and device-list changes are therefore posted
     * through uiHandler.
     */
    private BluetoothGattServerCallback gattCallback = new BluetoothGattServerCallback () {

        @Override
        public void onConnectionStateChange ( BluetoothDevice device, int status, int newState )
        {
            super .onConnectionStateChange ( device, status, newState );

            Utils.Log ( "onConnectionStateChange " + DeviceProfile.getStatusDescription ( status ) + " " + DeviceProfile.getStateDescription ( newState ) );

            // Only connected and disconnected states matter; other transitional states are logged
            // and ignored.
            if ( newState == BluetoothProfile.STATE_CONNECTED ) {
                updateDeviceConnection ( device, true );
            }
            else if ( newState == BluetoothProfile.STATE_DISCONNECTED ) {
                updateDeviceConnection ( device, false );
            }
        }

        @Override public void onCharacteristicReadRequest ( BluetoothDevice device, final int requestId, int offset, BluetoothGattCharacteristic characteristic )
        {
            super .onCharacteristicReadRequest ( device, requestId, offset, characteristic );

            Utils.Log ( "onCharacteristicReadRequest " + characteristic.getUuid ().toString () + ", offset:" + offset );

            // Reads of any other characteristic get GATT_FAILURE.
            if ( DeviceProfile.CHARACTERISTIC_POINT_UUID.equals ( characteristic.getUuid () ) ) {
                String mem_seq = Settings.getString ( SenderActivity.this, "mem_seq" );
                // With giftPoint 500 and mem_seq "123" the payload is "500_123", 7 bytes in the
                // default charset.
                String payload = String.format ( "%d_%s", giftPoint, mem_seq );
                byte[] value = payload.getBytes ();

                // A read whose offset is past the end, or a fresh read at offset 0 after one was
                // already served (READ or DONE), gets only a single zero byte and ends the
                // exchange. A read at offset 0 during a nickname gift, which is in READ, is also
                // answered this way.
                if ( offset > value.length || ( offset == 0 && pairState >= STATE_READ ) ) {
                    gattServer.sendResponse ( device, requestId, BluetoothGatt.GATT_SUCCESS, 0, ( new byte[] { 0 } ) );

                    pairState = STATE_DONE;
                    uiHandler.postDelayed ( completeRunnable, 3000 );
                }
                else {
                    pairState = STATE_READ;

                    // The rest of the payload from offset on. For "500_123" at offset 0 that is
                    // all 7 bytes, and at offset 7 it is 0 bytes.
                    int length = value.length - offset;
                    byte[] response = new byte[length];
                    for ( int i = offset; i < value.length; i ++ ) {
                        response[i - offset] = value[i];
                    }
                    gattServer.sendResponse ( device, requestId, BluetoothGatt.GATT_SUCCESS, offset, response );

                    // A tail shorter than 20 bytes counts as the last piece: a zero byte follows
                    // under the same requestId, and completion shows after 3 seconds. "500_123"
                    // finishes on its first read. A 25-byte payload stays in READ at offset 0
                    // (length 25) and finishes at offset 22 (length 3).
                    if ( length < 20 ) {
                        gattServer.sendResponse ( device, requestId, BluetoothGatt.GATT_SUCCESS, 0, ( new byte[] { 0 } ) );

                        pairState = STATE_DONE;
                        uiHandler.postDelayed ( completeRunnable, 3000 );
                    }
                }
            }
            else {
                gattServer.sendResponse ( device, requestId, BluetoothGatt.GATT_FAILURE, 0, null );
            }
        }
    };

    /**
     * Only logs; a failed start is neither retried nor shown to the user.
     */
    private AdvertiseCallback advertiseCallback = new AdvertiseCallback () {
        @Override public void onStartSuccess ( AdvertiseSettings settingsInEffect )
        {
            Utils.Log ( "Peripheral Advertise Started." );
            logServerStatus ( "GATT Server Ready" );
        }

        @Override public void onStartFailure ( int errorCode )
        {
            Utils.Log ( "Peripheral Advertise Failed: " + errorCode );
            logServerStatus ( "GATT Server Error " + errorCode );
        }
    };

    /**
     * Backgrounds indexed by tickCount / 3 after the wrap, so indexes 0 to 3 line up with the
     * selected dot.
     */
    int[] shareBackIds = new int[] { R.drawable.share_back, R.drawable.share_back3, R.drawable.share_back4, R.drawable.share_back5 };
    /**
     * Created with the activity on the main thread, so the Runnables posted here may touch views.
     */
    private Handler uiHandler = new Handler ();

    /**
     * TimerTask runs on the Timer's own thread, so ticks are sent here to be handled on the main
     * thread.
     */
    private Handler tickHandler = new Handler () {
        @Override public void handleMessage ( Message msg )
        {
            if ( msg.what == TICK_MESSAGE ) {
                tickCount ++;

                // Outside IDLE a tick only raises tickCount. The count can then pass 12 and is
                // wrapped at the next multiple of 3.
                if ( pairState == STATE_IDLE ) {
                    // 카운트다운이 끝나면 닉네임으로 보낼지 묻는다.
                    if ( countdown == 0 ) {
                        if ( !confirmShown ) {
                            confirmShown = true;
                            Utils.Confirm ( SenderActivity.this, getString ( R.string.do_u_send_point_by_nickname ), sendPointListener, pairingListener );
                        }
                    }
                    else {
                        countdown --;
                        String guide = String.format ( getString ( R.string.pairing_friend ), formatCountdown () );
                        guideText.setText ( guide );
                    }

                    // Every third tick moves the selected dot one step, 0 to 1 to 2 to 3 and back
                    // to 0 at 12. A value such as 15, left from ticks counted outside IDLE, moves
                    // no dot but wraps to 3, giving background index 1.
                    if ( tickCount % 3 == 0 ) {
                        if ( tickCount == 3 ) {
                            dotViews[0].setSelected ( false );
                            dotViews[1].setSelected ( true );
                        }
                        else if ( tickCount == 6 ) {
                            dotViews[1].setSelected ( false );
                            dotViews[2].setSelected ( true );
                        }
                        else if ( tickCount == 9 ) {
                            dotViews[2].setSelected ( false );
                            dotViews[3].setSelected ( true );
                        }
                        else if ( tickCount == 12 ) {
                            dotViews[3].setSelected ( false );
                            dotViews[0].setSelected ( true );
                        }
                        tickCount = tickCount % 12;
                        shareBackView.setImageResource ( shareBackIds[tickCount / 3] );

                        fadeScreenImage ( mContext, screenView );
                    }
                }
            }
        }
    };

    void startPairing ()
    {
        findViewById(R.id.ll_dot ).setVisibility ( View.VISIBLE );
        findViewById(R.id.tv_guide ).setVisibility ( View.VISIBLE );

        // From here on the state is at least IDLE, which onResume's check depends on.
        pairState = STATE_IDLE;
        tickCount = 0;
        timer = new Timer ();
        timerTask = new CountdownTask ();

        // 1초마다 카운트다운 틱을 보낸다.
        timer.schedule ( timerTask, 1000, 1000 );

        // Android returns no advertiser while Bluetooth is off. startAdvertising and
        // stopAdvertising then do nothing.
        advertiser = bluetoothAdapter.getBluetoothLeAdvertiser ();
        gattServer = bluetoothManager.openGattServer ( this, gattCallback );
    }

    private void startAdvertising ()
    {
        // advertiser stays null until startPairing has run, so an onResume before Bluetooth setup
        // does nothing.
        if ( advertiser == null ) return;
        // A server stopGattServer closed opens again, so receivers can read the gift.
        if ( gattServer == null ) {
            gattServer = bluetoothManager.openGattServer ( this, gattCallback );
            addPointService ();
        }

        // The advertisement must be connectable so receivers can open the GATT server. Timeout 0
        // keeps it running until stopAdvertising.
        AdvertiseSettings settings = new AdvertiseSettings.Builder ()
                .setAdvertiseMode ( AdvertiseSettings.ADVERTISE_MODE_BALANCED )
                .setConnectable ( true )
                .setTimeout ( 0 )
                .setTxPowerLevel ( AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM )
                .build ();

        // Only the service UUID is advertised, so receivers can find the phone by that UUID.
        AdvertiseData data = new AdvertiseData.Builder ()
                .addServiceUuid ( new ParcelUuid ( DeviceProfile.SERVICE_UUID ) )
                .build ();

        advertiser.startAdvertising ( settings, data, advertiseCallback );
    }

    private void stopAdvertising ()
    {
        if ( advertiser == null ) return;
        // Stopping is skipped while the adapter is not fully on.
        if ( bluetoothAdapter.getState () != BluetoothAdapter.STATE_ON ) return;

        advertiser.stopAdvertising ( advertiseCallback );
    }

    private void logServerStatus ( final String message )
    {
        // Advertise callbacks may come on a binder thread, so the log line is posted to the main
        // thread.
        uiHandler.post ( new Runnable () {
            public void run ()
            {
                Utils.Log ( "Server status: " + message );
            }
        } );
    }

    void setSendingPoint ( boolean isSend )
    {
        Utils.Log ( "setSendingPoint, isSend:" + isSend );
        // A running animation makes the back button ask for confirmation, and the dots hide while
        // sending.
        if ( isSend ) {
            sendingView.setVisibility ( View.VISIBLE );
            sendingAnimation.start ();

            String guide = getString ( R.string.sending_point );
            guideText.setText ( guide );

            findViewById(R.id.ll_dot ).setVisibility ( View.GONE );
        }
        else {
            // Also resets pairState to IDLE, so after a failed send or a dropped connection the
            // gift can be read again from offset 0.
            sendingView.setVisibility ( View.GONE );
            sendingAnimation.stop ();

            // 새로운 스캔을 위해... 다시 Idle 로 변경해준다.
            pairState = STATE_IDLE;

            findViewById(R.id.ll_dot ).setVisibility ( View.VISIBLE );
        }
    }

    private void updateDeviceConnection ( final BluetoothDevice device, final boolean connected )
    {
        // GATT callbacks come off the main thread, so the list, view and timer changes run through
        // uiHandler.
        uiHandler.post ( new Runnable () {
            public void run ()
            {
                if ( connected ) {
                    // 전송이 이미 끝난 상태면 처리하지 않는다.
                    if ( pairState != STATE_DONE ) {
                        deviceAdapter.add ( device );

                        setSendingPoint ( true );

                        // 연결 중에는 카운트다운을 멈춘다. A second connection finds it stopped. A tick
                        // already queued would write the countdown over the sending text.
                        if ( timer != null ) {
                            timer.cancel ();
                            timer.purge ();
                            timer = null;
                            tickHandler.removeMessages ( TICK_MESSAGE );
                        }
                    }
                }
                else {
                    // A disconnect before DONE puts the screen back to pairing. The countdown
                    // continues from its current value rather than restarting at 30.
                    if ( pairState != STATE_DONE ) {
                        deviceAdapter.remove ( device );

                        setSendingPoint ( false );

                        // 연결이 끊기면 카운트다운과 광고를 다시 시작한다.
                        String guide = String.format ( getString ( R.string.pairing_friend ), formatCountdown () );
                        guideText.setText ( guide );

                        // A failed attempt disconnects without a connect, while the timer still runs.
                        if ( timer != null ) timer.cancel ();
                        timer = new Timer ();
                        timerTask = new CountdownTask ();

                        // First tick after one second, then one every second, as in startPairing.
                        timer.schedule ( timerTask, 1000, 1000 );

                        startAdvertising ();
                    }
                }

                // 지속적인 측정이 필요한 경우 강제호출
                uiHandler.removeCallbacks ( pollRunnable );
                if ( !devices.isEmpty () ) {
                    uiHandler.post ( pollRunnable );
                }
            }
        } );
    }

    /**
     * Notifies connected receivers every 2 seconds until stopGattServer or the next connection
     * change with no devices removes it.
     */
    private Runnable pollRunnable = new Runnable () {
        @Override
        public void run ()
        {
            prepareCharacteristics ();

            // Re-run it after the poll interval
            uiHandler.postDelayed ( this, 2000 );
        }
    };

    /**
     * Notifies each connected receiver of the payload read serves, "<giftPoint>_<mem_seq>". Once a
     * read has served it (STATE_DONE) it is offered no more, so a receiver never gets it twice.
     */
    private void prepareCharacteristics ()
    {
        if ( pairState == STATE_DONE ) return;
        for ( BluetoothDevice device : devices ) {
            // The service must have been added to the current server by addPointService, or
            // getService returns null and the next line fails.
            BluetoothGattService service = gattServer.getService ( DeviceProfile.SERVICE_UUID );
            BluetoothGattCharacteristic characteristic = service.getCharacteristic ( DeviceProfile.CHARACTERISTIC_POINT_UUID );
            characteristic.setValue ( String.format ( "%d_%s", giftPoint, Settings.getString ( this, "mem_seq" ) ) );
            // The false flag sends a notification, not an indication, so no receiver
            // acknowledgement is awaited.
            gattServer.notifyCharacteristicChanged ( device, characteristic, false );
        }
    }

    /**
     * Posted by the read path and by a successful ReqSharePoint. It stops the animation, so back
     * then closes the screen without asking.
     */
    Runnable completeRunnable = new Runnable () {
        @Override public void run ()
        {
            sendingAnimation.stop ();
            guideText.setVisibility ( View.GONE );
            screenView.setVisibility ( View.GONE );

            findViewById(R.id.ll_dot ).setVisibility ( View.GONE );
            findViewById(R.id.ll_confirm ).setVisibility ( View.VISIBLE );

            findViewById ( R.id.tv_complete ).setVisibility ( View.VISIBLE );
            findViewById ( R.id.ll_point ).setVisibility ( View.VISIBLE );

            TextView giftTextView = (TextView) findViewById ( R.id.tv_gift_point );
            giftTextView.setText ( Integer.toString ( giftPoint ) );

            // Stops further receivers from finding the phone once the gift is given.
            stopAdvertising ();
        }
    };

    @Override public void onBackPressed ()
    {
        // While sending runs, leaving needs confirmation through exitListener; otherwise the
        // screen closes at once.
        if ( !sendingAnimation.isRunning () ) {
            finish ();
        }
        else {
            Utils.Confirm ( this, getString ( R.string.a_u_dont_send_point ), exitListener, null );
        }
    }

    private DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener () {
        @Override public void onClick ( DialogInterface dialog, int which ) {
            finish ();
        }
    };

    @Override public void onConfirm ( int requestCode )
    {
        // Reached from the exit alerts shown when Bluetooth or LE advertising is unavailable.
        if ( requestCode == exitRequestCode ) {
            finish ();
        }
    }

    @Override public void onClick ( View v )
    {
        switch ( v.getId () ) {
            case R.id.iv_back:
                if ( !sendingAnimation.isRunning () ) {
                    onBackPressed ();
                }
                else {
                    Utils.Confirm ( this, getString ( R.string.a_u_dont_send_point ), exitListener, null );
                }
                break;
            case R.id.ll_confirm:
                // ll_confirm is made visible by completeRunnable, so this closes the completion
                // screen.
                finish ();
                break;
        }
    }

    private DialogInterface.OnClickListener sendPointListener = new DialogInterface.OnClickListener () {
        @Override public void onClick ( DialogInterface dialog, int which ) {
            // Stops advertising so no receiver connects while a nickname is chosen.
            // onActivityResult resumes it if the user backs out.
            stopAdvertising ();

            Intent intent = new Intent ( SenderActivity.this, SendPointActivity.class );
            intent.putExtra ( "point", giftPoint );
            startActivityForResult ( intent, sendPointRequestCode );
        }
    };

    private DialogInterface.OnClickListener pairingListener = new DialogInterface.OnClickListener () {
        @Override public void onClick ( DialogInterface dialog, int which ) {
            // 카운트다운을 다시 시작한다.
            confirmShown = false;
            countdown = COUNTDOWN_SECONDS;

            String guide = String.format ( getString ( R.string.pairing_friend ), formatCountdown () );
            guideText.setText ( guide );
        }
    };

    private class CountdownTask extends TimerTask {
        @Override public void run ()
        {
            // Runs on the Timer thread. Message.obtain sets tickHandler as the target, and the
            // message is handled on the main thread.
            Message message = Message.obtain ( tickHandler );
            message.what = TICK_MESSAGE;
            tickHandler.sendMessage ( message );
        }
    }

    private void fadeScreenImage ( Context context, ImageView imageView )
    {
        Utils.changeImageWithFadeOutAndIn ( context, imageView );
    }

    private String formatCountdown ()
    {
        StringBuffer sb = new StringBuffer ();
        sb.append ( " (" );

        // countdown never exceeds COUNTDOWN_SECONDS (30), so min is 0 and the fixed "0" gives two
        // digits. 30 gives " (00:30)" and 5 gives " (00:05)".
        int min = countdown / 60;
        sb.append ( "0" ).append ( min ).append ( ":" );

        int sec = countdown % 60;
        if ( sec < 10 ) sb.append ( "0" ).append ( sec );
        else sb.append ( sec );
        sb.append ( ")" );

        return sb.toString ();
    }
}
