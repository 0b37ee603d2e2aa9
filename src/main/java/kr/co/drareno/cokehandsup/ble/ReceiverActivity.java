/*
 * Receives points over BLE and reports them to the server. The screen first checks for BLE, asks
 * to turn Bluetooth on and asks for location permission; then it scans for the sender's service,
 * opens one GATT link and reads a characteristic holding "point_sender" text. A share-point
 * request is then submitted, and onSubmit's response shows the completion view, retries, or stores
 * the points for later. The field state moves from pairing to receiving to complete and gates
 * every callback; a one-second Timer animates the pairing screen through frameHandler. A
 * BadgeEvent from EventBus can complete the screen without the BLE path.
 */
package kr.co.drareno.cokehandsup.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.base.BaseActivity;
import kr.co.drareno.cokehandsup.common.Client;
import kr.co.drareno.cokehandsup.common.Settings;
import kr.co.drareno.cokehandsup.common.Utils;
import kr.co.drareno.cokehandsup.event.BadgeEvent;
import kr.co.drareno.cokehandsup.listener.DialogListener;
import kr.co.drareno.lib.AbClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Receives points from a nearby sender: scans for the sender's BLE service, reads the point characteristic
 * and submits the share request to the server.
 */

public class ReceiverActivity extends BaseActivity implements View.OnClickListener, DialogListener {
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;

	/**
	 * The only GATT link. connectToDevice opens one only while this is null, and onStop and
	 * disconnectMessage close it and set it back to null, so null means no open link.
	 */
	private BluetoothGatt gatt;
	/**
	 * Devices are keyed by BluetoothDevice.hashCode(). Each startup path clears the array just
	 * before it starts a scan.
	 */
	private SparseArray<BluetoothDevice> discoveredDevices;

	private ImageView shareBackView;
	private ImageView screenView;
	private ImageView receivingView;
	private AnimationDrawable receivingAnimation;


	/**
	 * Request codes: onConfirm maps dialogCloseCode to finish() and locationDialogCode to the
	 * permission request. bluetoothRequestCode is matched in onActivityResult and
	 * permissionRequestCode in onRequestPermissionsResult.
	 */
	final private int dialogCloseCode = 100;
	final private int bluetoothRequestCode = 1;
	final int permissionRequestCode = 101;
	final private int locationDialogCode = 1001;


	/**
	 * stateNone holds until startPairing. onRestart rescans only in statePairing, a dropped link
	 * reports only in stateReceiving, and no share request starts once stateComplete is set.
	 */
	final int stateNone = 0;
	final private int statePairing = 10000;
	final private int stateReceiving = 10001;
	final private int stateComplete = 10002;
	private int state = stateNone;
	/**
	 * Counts timer ticks and is reduced modulo 12 on every third tick while pairing.
	 */
	private int frameCount;

	final int pairingMessage = 2000;
	final int disconnectMessage = 2001;

	private ImageView[] dotViews;
	private TextView guideText;

	private Timer timer;
	private FrameTickTask frameTask;

	/**
	 * Parsed from the characteristic on a GATT binder thread and read later on the main thread
	 * when the share request is built.
	 */
	private int receivedPoint;
	String senderMemSeq;

	/**
	 * Shows the dots and guide, then ticks every second after a one-second delay. Each tick goes
	 * through frameHandler, so views change only on the main thread.
	 */
	void startPairing() {
		findViewById(R.id.ll_dot).setVisibility(View.VISIBLE);
		findViewById(R.id.tv_guide).setVisibility(View.VISIBLE);

		state = statePairing;
		frameCount = 0;

		timer = new Timer();
		frameTask = new FrameTickTask();
		timer.schedule(frameTask, 1000, 1000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receiver);

		// Without BLE the alert uses dialogCloseCode, so confirming it finishes. The early return
		// leaves bluetoothAdapter null, which is why stopScan checks it.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Utils.Alert(this, getString(R.string.notification), String.format(getString(R.string.bt_not_enabled_leaving), getString(R.string.receive_gift)), this, dialogCloseCode);
			return;
		}

		Bundle params = new Bundle();
		params.putString("item_name", "Receiver");
		Utils.setAnalyticsEvent(this, "activity_receiver", params);

		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.ll_confirm).setOnClickListener(this);

		String guide = String.format(getString(R.string.pairing_friend), "");
		guideText = ((TextView)findViewById(R.id.tv_guide));
		guideText.setText(guide);

		receivingView = ((ImageView)findViewById(R.id.iv_receiving));
		// The layout must give iv_receiving an AnimationDrawable background, or this cast throws.
		receivingAnimation = (AnimationDrawable) receivingView.getBackground();

		screenView = ((ImageView)findViewById(R.id.iv_screen));
		shareBackView = ((ImageView)findViewById(R.id.iv_share_back));

		dotViews = new ImageView[4];
		dotViews[0] = ((ImageView)findViewById(R.id.iv_dot1));
		dotViews[1] = ((ImageView)findViewById(R.id.iv_dot2));
		dotViews[2] = ((ImageView)findViewById(R.id.iv_dot3));
		dotViews[3] = ((ImageView)findViewById(R.id.iv_dot4));
		// Dot 0 starts selected; frameHandler moves the selection every three ticks.
		dotViews[0].setSelected(true);

		bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		discoveredDevices = new SparseArray<>();

		// All three ways in reach the same fade, startPairing, clear and startScan sequence. With
		// Bluetooth off it resumes in onActivityResult; with location denied it resumes after the
		// alert, in onRequestPermissionsResult.
		if (!Utils.isBluetoothEnabled(bluetoothAdapter)) {
			// Bluetooth 활성화를 요청하는 대화상자 표시
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, bluetoothRequestCode);
		} else {
			if (!Utils.checkLocationPermission(this)) {
				Utils.Alert(this, getString(R.string.perm_title), getString(R.string.perm_loc1), this, locationDialogCode);
			} else {
				fadeImage(mContext, screenView);
				startPairing();
				discoveredDevices.clear();
				startScan();
			}
		}
	}

	//region LifeCycle

	@Override
	protected void onStart() {
		super.onStart();
		// Registered only between onStart and onStop, so onBadgeEvent fires only while the screen
		// is visible.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop stopped the scan: a screen back on the pairing step scans again.
		if (state == statePairing) {
			startScan();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		EventBus.getDefault().unregister(this);

		// Scanning and the GATT link end when the screen is hidden, but state is kept, so
		// onRestart can resume scanning if pairing was still under way.
		stopScan();
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
			gatt = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The timer lives until destroy, so ticks still reach frameHandler while the screen is
		// stopped.
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case permissionRequestCode:
				// Both of the two expected results must be granted. A shorter array, such as from
				// a cancelled request, counts as denied, and the alert then finishes the screen.
				if (grantResults.length < 2 || grantResults[0] == PackageManager.PERMISSION_DENIED || grantResults[1] == PackageManager.PERMISSION_DENIED) {
					Utils.Alert(this, getString(R.string.perm_title), String.format(getString(R.string.perm_loc2), getString(R.string.receive_gift)), this, dialogCloseCode);
				} else {
					fadeImage(mContext, screenView);
					startPairing();
					discoveredDevices.clear();
					startScan();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == bluetoothRequestCode) {
			// Any other result, including the user dismissing the enable dialog, leads to the
			// leaving alert.
			if (resultCode == Activity.RESULT_OK) {
				if (!Utils.checkLocationPermission(this)) {
					Utils.Alert(this, getString(R.string.perm_title), getString(R.string.perm_loc1), this, locationDialogCode);
				} else {
					fadeImage(mContext, screenView);
					startPairing();
					discoveredDevices.clear();
					startScan();
				}
			} else {
				Utils.Alert(this, getString(R.string.notification), String.format(getString(R.string.bt_not_enabled_leaving), getString(R.string.receive_gift)), this, dialogCloseCode);
			}
		}
	}

	//endregion

	@Override
	public void onConfirm(int requestCode) {
		// Any other request code is ignored.
		switch(requestCode) {
			case locationDialogCode:
				Utils.requestLocationPermission(this, permissionRequestCode);
				break;
			case dialogCloseCode:
				finish();
				break;
		}
	}

	//region View.OnClickListener
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.iv_back:
				// While the receiving animation runs, leaving first asks for confirmation, since
				// the points may not arrive; otherwise the screen finishes at once.
				if (receivingAnimation.isRunning() == false) {
					finish();
				} else {
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					};
					Utils.Confirm(this, getString(R.string.a_u_dont_recv_point), listener, null);
				}
				break;
			case R.id.ll_confirm:
				finish();
				break;
		}
	}
	//endregion

	@Override
	public void onBackPressed() {
		// Same rule as the back icon in onClick.
		if (receivingAnimation.isRunning() == false) {
			finish();
		} else {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			};
			Utils.Confirm(this, getString(R.string.a_u_dont_recv_point), listener, null);
		}
	}

	@Override
	public void onSubmit(AbClient.Req req, AbClient.Res res) {
		super.onSubmit(req, res);

		// On success for a share-point request, the completion view is posted to uiHandler with
		// receivedPoint. The return skips the common reset at the end.
		if (res.err == 1) {
			if (req instanceof Client.ReqSharePoint) {
				state = stateComplete;
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						ReceiverActivity.this.receivingAnimation.stop();

						guideText.setVisibility(View.GONE);

						screenView.setVisibility(View.GONE);
						findViewById(R.id.ll_dot).setVisibility(View.GONE);

						findViewById(R.id.ll_confirm).setVisibility(View.VISIBLE);
						findViewById(R.id.tv_complete).setVisibility(View.VISIBLE);
						findViewById(R.id.ll_point).setVisibility(View.VISIBLE);
						((TextView)findViewById(R.id.tv_gift_point)).setText(Integer.toString(receivedPoint));
					}
				});
			}
			return;
		} else if (res.err == 0) {
			Utils.Alert(this, getString(R.string.dont_recv_point), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
		} else if (res.err != 200) {
			// Share-point requests are resent with retryCnt raised until it reaches
			// Client.RETRY_MAX. If RETRY_MAX were 3, counts 0, 1 and 2 resend and 3 gives up. The
			// points are then stored through setReserveSavingPoint as "point^sender": 500 points
			// from sender "A12" becomes "500^A12".
			if (req instanceof Client.ReqSharePoint) {
				Client.CommonReq commonReq = (Client.CommonReq) req;
				if (commonReq.retryCnt < Client.RETRY_MAX) {
					commonReq.retryCnt++;
					startSubmit(req);
				} else {
					Client.ReqSharePoint sharePointReq = (Client.ReqSharePoint) req;

					Utils.setReserveSavingPoint(this, 7, Utils.getTodayDate(this), String.format("%d^%s", sharePointReq.sendPoint, sharePointReq.senderMemSeq));
					Utils.Alert(this, getString(R.string.comm_err_for_point), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
				}
				// Returning here keeps the receiving animation running while retries are in
				// flight.
				return;
			}

			// Any other request gets a generic server error alert.
			Utils.Alert(this, getString(R.string.server_error), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
		}

		// Reached after err 0, err 200 or a non-share error. Marking complete stops later GATT
		// notifications from submitting again.
		if (req instanceof Client.ReqSharePoint) {
			receivingAnimation.stop();
			state = stateComplete;
			guideText.setVisibility(View.GONE);
			screenView.setVisibility(View.GONE);
		}
	}

	private void startScan() {
		Utils.Log("startScan");
		// The filter on DeviceProfile.SERVICE_UUID limits scan results to devices advertising the
		// sender's service.
		ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(DeviceProfile.SERVICE_UUID)).build();
		ArrayList<ScanFilter> filters = new ArrayList<>();
		filters.add(scanFilter);

		ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
		bluetoothAdapter.getBluetoothLeScanner().startScan(filters, scanSettings, scanCallback);
	}

	private void stopScan() {
		Utils.Log("stopScan");
		// Guards the early-return path from onCreate, where no adapter was fetched, and a scanner
		// that is null.
		if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
			bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
		}
	}

	//region Bluetooth GATT callbacks for connection/disconnection, service discovery, receiving indication, etc

	private ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			Utils.Log("onScanResult");
			handleResult(result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			Utils.Log("onBatchScanResults: " + results.size() + " results");
			for (ScanResult result : results) {
				handleResult(result);
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			Utils.Log("LE Scan Failed: " + errorCode);
		}

		// The first matching result connects and stops the scan. Results delivered before the stop
		// takes effect do nothing, because connectToDevice sees gatt is already set.
		private void handleResult(ScanResult scanResult) {
			BluetoothDevice device = scanResult.getDevice();
			Utils.Log("New LE Device: " + device.getName() + " @ " + scanResult.getRssi());
			discoveredDevices.put(device.hashCode(), device);
			connectToDevice(device);
			stopScan();
		}
	};

	public void connectToDevice(BluetoothDevice device) {
		if (gatt == null) {
			// autoConnect false makes a direct connection attempt. The callbacks arrive off the
			// main thread, so gattCallback posts UI work through uiHandler or runOnUiThread.
			gatt = device.connectGatt(this, false, gattCallback);
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so its messages and runnables
	 * run there.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch(msg.what) {
				case disconnectMessage:
					Toast.makeText(ReceiverActivity.this, getString(R.string.disconnected_bluetooth), Toast.LENGTH_LONG).show();
					// gatt is null once onStop has let go of the link and stopped the scan: no new scan then.
					if (gatt != null) {
						gatt.disconnect();
						gatt.close();
						gatt = null;
						startScan();
					}
					// after a disconnect, fall through to reset the pairing screen
				case pairingMessage:

					// receivingView stays visible if the transfer had completed. state returns to
					// statePairing either way, so a later connection can start another receive.
					if (state != stateComplete) {
						receivingView.setVisibility(View.GONE);
					}

					state = statePairing;

					receivingAnimation.stop();
					findViewById(R.id.ll_dot).setVisibility(View.VISIBLE);

					guideText.setText(String.format(getString(R.string.pairing_friend), ""));
					break;
			}

		}
	};

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);

			Utils.Log("onConnectionStateChange " + DeviceProfile.getStatusDescription(status) + " " + DeviceProfile.getStateDescription(newState));

			// A new connection starts service discovery unless points were already received. A
			// drop during receiving sends disconnectMessage, which closes the link and scans
			// again.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if (state == stateComplete) {
					return;
				}
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				if (state == stateReceiving) {
					uiHandler.sendEmptyMessage(disconnectMessage);
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);

			Utils.Log("onServicesDiscovered:");

			// Only the first service matching SERVICE_UUID is used. The read result arrives in
			// onCharacteristicRead, and the screen switches to receiving on the main thread.
			List<BluetoothGattService> services = gatt.getServices();
			for (BluetoothGattService service : services) {
				Utils.Log("Service: " + service.getUuid());
				if (DeviceProfile.SERVICE_UUID.equals(service.getUuid())) {
					gatt.readCharacteristic(service.getCharacteristic(DeviceProfile.CHARACTERISTIC_POINT_UUID));

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							state = stateReceiving;

							receivingView.setVisibility(View.VISIBLE);
							receivingAnimation.start();

							findViewById(R.id.ll_dot).setVisibility(View.GONE);

							guideText.setText(getString(R.string.receiving_point));
						}
					});

					break;
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			byte[] value = characteristic.getValue();
			// An empty or null value is treated like a lost link.
			if (value == null || value.length == 0) {
				uiHandler.sendEmptyMessage(disconnectMessage);
				return;
			}

			// point와 sender mem_seq를 gatt 서버로 부터 받아야함
			Utils.Log("onCharacteristicRead, data:" + Utils.bytesToHex(value));
			try {
				// The value is text split on "_". "300_M100" gives 300 points from sender "M100",
				// and parts after the second are ignored. "300" alone throws ArrayIndexOutOfBounds
				// and "abc_M1" throws NumberFormatException; both are handled as a lost link.
				String stringValue = characteristic.getStringValue(0);
				String data[] = stringValue.split("_");
				receivedPoint = Integer.parseInt(data[0]);
				senderMemSeq = data[1];
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				uiHandler.sendEmptyMessage(disconnectMessage);
				return;
			}

			Utils.Log("onCharacteristicRead, point:" + receivedPoint + ", sender:" + senderMemSeq);

			UUID uuid = characteristic.getUuid();
			// Only the point characteristic triggers the submit and turns on notifications, so
			// later value changes arrive in onCharacteristicChanged.
			if (DeviceProfile.CHARACTERISTIC_POINT_UUID.equals(uuid)) {
				if (value != null) {
					if (state != stateComplete) {
						// The request goes out three seconds later. state is checked here when
						// scheduling, not when the runnable runs.
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								Client.ReqSharePoint reqSharePoint = new Client.ReqSharePoint();
								reqSharePoint.sendPoint = receivedPoint;
								reqSharePoint.targetMemSeq = Settings.getString(ReceiverActivity.this, "mem_seq");
								reqSharePoint.senderMemSeq = senderMemSeq;
								startSubmit(reqSharePoint);
							}
						}, 3000);
					}
				}

				// get point with notification
				gatt.setCharacteristicNotification(characteristic, true);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);

			Utils.Log("Notification of time characteristic changed on server.");

			// With a null value, the previously parsed point and sender are submitted again.
			if (characteristic.getValue() != null) {
				try {
					String stringValue = characteristic.getStringValue(0);
					String data[] = stringValue.split("_");
					receivedPoint = Integer.parseInt(data[0]);
					senderMemSeq = data[1];
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
					uiHandler.sendEmptyMessage(disconnectMessage);
					return;
				}
			}

			Utils.Log("onCharacteristicChanged, point:" + receivedPoint + ", sender:" + senderMemSeq);

			// state is checked on the main thread when the runnable runs, so once onSubmit marks
			// the transfer complete, further notifications submit nothing.
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					if (state != stateComplete) {
						Client.ReqSharePoint reqSharePoint = new Client.ReqSharePoint();
						reqSharePoint.sendPoint = receivedPoint;
						reqSharePoint.targetMemSeq = Settings.getString(ReceiverActivity.this, "mem_seq");
						reqSharePoint.senderMemSeq = senderMemSeq;
						startSubmit(reqSharePoint);
					}
				}
			});
		}
	};
	//endregion

	//region Image & animation management

	private class FrameTickTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer's own thread; the message hands the frame update to frameHandler
			// on the main thread.
			Message msg = Message.obtain(frameHandler);
			msg.what = frameMessage;
			frameHandler.sendMessage(msg);
		}

	}

	private final int frameMessage = 2017;

	/**
	 * Indexed by frameCount / 3 after the modulo 12, so the index is always 0 to 3.
	 */
	int[] shareBackImages = new int[] {
			R.drawable.share_back, R.drawable.share_back3,
			R.drawable.share_back4, R.drawable.share_back5
	};

	private Handler frameHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case frameMessage:
					frameCount++;

					// Ticks 3, 6 and 9 move the selection to dots 1, 2 and 3, and tick 12 returns
					// it to dot 0 with frameCount back to 0. The background index follows: tick 3
					// gives 1 and tick 12 gives 0. If frameCount grew to 15 outside pairing, no
					// dot branch matches, but 15 % 12 = 3 picks image index 1.
					if (state == statePairing && frameCount % 3 == 0) {
						if (frameCount == 3) {
							dotViews[0].setSelected(false);
							dotViews[1].setSelected(true);
						} else if (frameCount == 6) {
							dotViews[1].setSelected(false);
							dotViews[2].setSelected(true);
						} else if (frameCount == 9) {
							dotViews[2].setSelected(false);
							dotViews[3].setSelected(true);
						} else if (frameCount == 12) {
							dotViews[3].setSelected(false);
							dotViews[0].setSelected(true);
						}
						frameCount = frameCount % 12;

						shareBackView.setImageResource(shareBackImages[frameCount / 3]);
						fadeImage(mContext, screenView);
					}
					break;
			}

		}
	};

	/**
	 * Single entry point for the fade used by startup and by each frame tick.
	 */
	private void fadeImage(Context context, ImageView view) {
		Utils.changeImageWithFadeOutAndIn(context, view);
	}
	//endregion

	@Subscribe
	public void onBadgeEvent(BadgeEvent event) {
		// EventBus's default mode delivers on the posting thread, hence runOnUiThread. Marking
		// complete stops GATT callbacks from submitting, and the result view appears three seconds
		// later with event.point.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stopScan();
				state = stateComplete;
				receivingView.setVisibility(View.VISIBLE);
				receivingAnimation.start();
				findViewById(R.id.ll_dot).setVisibility(View.GONE);
				guideText.setText(getString(R.string.receiving_point));
				receivedPoint = event.point;
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ReceiverActivity.this.receivingAnimation.stop();

						guideText.setVisibility(View.GONE);

						screenView.setVisibility(View.GONE);
						findViewById(R.id.ll_dot).setVisibility(View.GONE);

						findViewById(R.id.ll_confirm).setVisibility(View.VISIBLE);
						findViewById(R.id.tv_complete).setVisibility(View.VISIBLE);
						findViewById(R.id.ll_point).setVisibility(View.VISIBLE);
						((TextView)findViewById(R.id.tv_gift_point)).setText(Integer.toString(receivedPoint));
					}
				}, 3000);
			}
		});
	}
}
