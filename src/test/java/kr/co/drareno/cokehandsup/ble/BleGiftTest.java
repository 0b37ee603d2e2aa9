/*
 * Plays both phones of the BLE point gift in one process. A SenderActivity advertises and serves
 * "<point>_<mem_seq>" from a GATT server, and a ReceiverActivity scans, connects, reads that value
 * and asks the server to share the points. The helpers make the radio's calls: meet() delivers the
 * scan result, the connections and the discoverable service; readByOffset() issues the offset
 * reads and joins the pieces; readDone() completes the receiver's read. Screens open through
 * ChoiceActivity and are kept in opened, so tearDown destroys every one. Timing is driven by
 * advancing the main looper, with idle(3000) letting the delayed step after a read run, and
 * TestBackend.await waiting for server answers.
 */
package kr.co.drareno.cokehandsup.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.TestBackend;
import kr.co.drareno.cokehandsup.common.Client;
import kr.co.drareno.cokehandsup.common.Settings;
import kr.co.drareno.cokehandsup.common.Utils;
import kr.co.drareno.cokehandsup.event.BadgeEvent;

/**
 * The BLE point gift (job 16) on Robolectric's Bluetooth shadows and the backend stand-in. The
 * shadows join no GATT client to a GATT server, so the test makes the platform's calls between
 * them: the scan result, both sides' connection, the read requests by offset and the read result.
 * Both phones share one Settings here: mem_seq is the sender's while it serves, then the receiver's.
 */
@RunWith(RobolectricTestRunner.class)
public class BleGiftTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every built controller, so tearDown can destroy it. A test that destroys a screen itself
     * removes that controller first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private BluetoothAdapter adapter;
    private BluetoothDevice senderDevice, receiverDevice;
    /**
     * The receiver's GATT client shadow, set by meet() and used by readDone() and the stop test.
     */
    private ShadowBluetoothGatt client;

    @Before
    public void setUp() {
        // BLE is reported as supported and every location and Bluetooth permission is granted, so
        // no permission is missing when the screens start Bluetooth.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Two fixed addresses give the sender and the receiver distinct devices for the shadows'
        // connections.
        senderDevice = adapter.getRemoteDevice("00:11:22:AA:BB:01");
        receiverDevice = adapter.getRemoteDevice("00:11:22:AA:BB:02");
    }

    @After
    public void tearDown() {
        // stops the countdown timers and takes the receivers off the EventBus
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    /** Opens ChoiceActivity by its Intent as PortalActivity's Bluetooth button does, then the screen its button starts. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T choose(String point, int button) throws Exception {
        ActivityController<ChoiceActivity> choice = Robolectric.buildActivity(ChoiceActivity.class, new Intent(app, ChoiceActivity.class)).setup();
        opened.add(choice);
        ((EditText) choice.get().findViewById(R.id.edt_point)).setText(point);
        choice.get().findViewById(button).performClick();
        Intent next = shadowOf(choice.get()).getNextStartedActivity();
        // The class is read from the started Intent, so the same helper opens SenderActivity or
        // ReceiverActivity with the exact intent ChoiceActivity built.
        return open((Class<T>) Class.forName(next.getComponent().getClassName()), next);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the messages due by then; idle(0) runs
        // only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns empty unless the latest dialog is a showing AlertDialog, so callers can poll
        // with isEmpty().
        return dialog instanceof AlertDialog && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : "";
    }

    /** The countdown's tick, as its Timer sends it each second. */
    private static void tick(SenderActivity sender) {
        // Posts the handler's tick message directly and runs it, with no wait for the real-time
        // Timer.
        ReflectionHelpers.<Handler>getField(sender, "tickHandler").sendEmptyMessage(2017);
        idle(0);
    }

    /** Ticks until the sender offers the nickname, takes the offer and returns the intent of the nickname screen. */
    private static Intent byNickname(SenderActivity sender) {
        // The offer comes after some countdown ticks. The 40-tick cap stops a missing offer from
        // looping forever, and the assert below then fails.
        for (int i = 0; i < 40 && dialogText().isEmpty(); i++) tick(sender);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.do_u_send_point_by_nickname), dialogText());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // The nickname screen is started for result, so the member it finds comes back to the
        // sender.
        return shadowOf(sender).getNextStartedActivityForResult().intent;
    }

    private static Map<String, String> last(String svc) {
        List<Map<String, String>> requests = TestBackend.requests(svc);
        // The newest request of this service; throws when none was made.
        return requests.get(requests.size() - 1);
    }

    private static BluetoothGattServer server(SenderActivity sender) {
        // The sender's private GATT server, read by reflection.
        return ReflectionHelpers.getField(sender, "gattServer");
    }

    /**
     * The receiver's scan hears the sender's advertisement; it connects, the sender's server sees the
     * connection (when a server is given), and the receiver discovers the point service. Returns the
     * point characteristic as the receiver sees it.
     */
    private BluetoothGattCharacteristic meet(BluetoothGattServer server) {
        // The receiver's only active scan; its first filter has to be the point service UUID.
        ShadowBluetoothLeScanner.ScanParams scan = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0);
        assertEquals(new ParcelUuid(DeviceProfile.SERVICE_UUID), scan.scanFilters().get(0).getServiceUuid());
        // A result from the sender's address makes the receiver connect, which creates a
        // BluetoothGatt on that device.
        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(senderDevice, null, -50, 0));
        client = shadowOf(shadowOf(senderDevice).getBluetoothGatts().get(0));

        // The shadows offer no services of their own, so a point service with a readable
        // characteristic is built here for the client to discover.
        BluetoothGattService service = new BluetoothGattService(DeviceProfile.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic point = new BluetoothGattCharacteristic(DeviceProfile.CHARACTERISTIC_POINT_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(point);
        client.addDiscoverableService(service);
        // The sender's server learns of the receiver only when a server is given; receiver-only
        // tests pass null.
        if (server != null) shadowOf(server).notifyConnection(receiverDevice);
        client.notifyConnection(senderDevice.getAddress());
        // Runs the callbacks the connection posted, including service discovery.
        idle(0);
        return point;
    }

    /** The platform's long read: a request from each offset, 20 bytes a piece, until a piece is short. */
    private byte[] readByOffset(BluetoothGattServer server) {
        ShadowBluetoothGattServer shadow = shadowOf(server);
        BluetoothGattCharacteristic served = server.getService(DeviceProfile.SERVICE_UUID).getCharacteristic(DeviceProfile.CHARACTERISTIC_POINT_UUID);
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        // The server answers each offset with the rest of the value, so only the first 20 bytes of
        // a piece are kept. For a 23-byte value, offset 0 gives 23 bytes of which 20 are kept;
        // offset 20 gives 3, which ends the loop with all 23.
        for (int offset = 0, id = 1; ; offset += 20, id++) {
            // Response count before the request, so the new response sits at this index.
            int answered = shadow.getResponses().size();
            shadow.getGattServerCallback().onCharacteristicReadRequest(receiverDevice, id, offset, served);
            byte[] piece = shadow.getResponses().get(answered);
            value.write(piece, 0, Math.min(20, piece.length));
            if (piece.length < 20) return value.toByteArray();
        }
    }

    /** The receiver's read completes with this value. */
    private void readDone(BluetoothGattCharacteristic point, byte[] value) {
        // Sets the value the receiver's read returns, then the shadow delivers the read callback.
        point.setValue(value);
        client.readIncomingCharacteristic(point);
        idle(0);
    }

    @Test
    public void giftOverBluetoothMovesThePointsAndBothScreensShowThem() throws Exception {
        // The giver starts at 1000 and the taker at 0, so moving 500 leaves 500 on each side.
        String giver = TestBackend.addMember("bleGiver", 1000), taker = TestBackend.addMember("bleTaker", 0);
        Settings.putString(app, "mem_seq", giver);
        SenderActivity sender = choose("500", R.id.btn_give);
        // The sender advertises the point service as soon as it opens.
        assertTrue(shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids()
                .contains(new ParcelUuid(DeviceProfile.SERVICE_UUID)));

        // Both screens stay open together and share one Settings.
        ReceiverActivity receiver = choose("", R.id.btn_receive);
        BluetoothGattCharacteristic point = meet(server(sender));
        assertEquals(app.getString(R.string.sending_point), text(sender, R.id.tv_guide));
        assertEquals(app.getString(R.string.receiving_point), text(receiver, R.id.tv_guide));
        // the payload the sender notifies to connected receivers every 2 s
        assertEquals("500_" + giver, server(sender).getService(DeviceProfile.SERVICE_UUID)
                .getCharacteristic(DeviceProfile.CHARACTERISTIC_POINT_UUID).getStringValue(0));

        // The whole payload, read across offsets while mem_seq is still the giver's.
        byte[] value = readByOffset(server(sender));
        assertEquals("500_" + giver, new String(value));
        // Switched before the read completes, because the receiver sends its own mem_seq, which
        // must be the taker, as target_mem_seq.
        Settings.putString(app, "mem_seq", taker);
        readDone(point, value);
        // Runs the steps the two screens delay after a read.
        idle(3000);
        assertEquals("500", text(sender, R.id.tv_gift_point));
        // The receiver's total is shown only after the server answers, hence the await.
        TestBackend.await(() -> text(receiver, R.id.tv_gift_point).equals("500"));

        Map<String, String> share = last("sharePoint");
        assertEquals(giver, share.get("mem_seq"));
        assertEquals(taker, share.get("target_mem_seq"));
        // A Bluetooth gift sends push_yn N; the nickname gift below sends Y.
        assertEquals("N", share.get("push_yn"));
        // 1000 - 500 = 500 for the giver.
        assertEquals(500, TestBackend.point(giver));
        assertEquals(500, TestBackend.point(taker));
    }

    @Test
    public void nicknamePathFindsTheMemberSharesWithPushAndTheReceiverShowsThePush() throws Exception {
        String giver = TestBackend.addMember("nickGiver", 1000), taker = TestBackend.addMember("nickTaker", 0);
        Settings.putString(app, "mem_seq", giver);
        SenderActivity sender = choose("300", R.id.btn_give);
        Intent nickIntent = byNickname(sender);
        // The amount typed in ChoiceActivity arrives as the int extra point.
        assertEquals(300, nickIntent.getIntExtra("point", 0));
        SendPointActivity nick = open(SendPointActivity.class, nickIntent);

        // Counted first, to show that a blank nickname sends no request.
        int asked = TestBackend.requests("findNick").size();
        ((EditText) nick.findViewById(R.id.edt_nickname)).setText("  ");
        nick.findViewById(R.id.ll_confirm).performClick();
        assertEquals(app.getString(R.string.please_input_nickname), dialogText());
        assertEquals(asked, TestBackend.requests("findNick").size());

        ((EditText) nick.findViewById(R.id.edt_nickname)).setText(" nickTaker ");
        nick.findViewById(R.id.ll_confirm).performClick();
        // The screen finishes only after the server has found the member.
        TestBackend.await(nick::isFinishing);
        assertEquals("nickTaker", last("findNick").get("mem_nick"));
        assertEquals(Activity.RESULT_OK, shadowOf(nick).getResultCode());
        // The found member's mem_seq is returned as the extra target.
        assertEquals(taker, shadowOf(nick).getResultIntent().getStringExtra("target"));

        // Hands the nickname screen's result to the sender, as the platform does on return.
        shadowOf(sender).receiveResult(nickIntent, Activity.RESULT_OK, shadowOf(nick).getResultIntent());
        idle(0);
        assertEquals(app.getString(R.string.sending_point), text(sender, R.id.tv_guide));
        idle(3000);
        // After the delayed step the sender shares by nickname; await covers the server's answer.
        TestBackend.await(() -> text(sender, R.id.tv_gift_point).equals("300"));
        assertEquals("Y", last("sharePoint").get("push_yn"));
        // 1000 - 300 = 700 for the giver.
        assertEquals(700, TestBackend.point(giver));
        assertEquals(300, TestBackend.point(taker));

        // the server's push {tag 002, point 300} on the taker's phone, posted as MyFcmListenerService posts it
        Settings.putString(app, "mem_seq", taker);
        ReceiverActivity receiver = choose("", R.id.btn_receive);
        // The receiver shows the pushed 300 after its delayed step.
        EventBus.getDefault().post(new BadgeEvent(300));
        assertEquals(app.getString(R.string.receiving_point), text(receiver, R.id.tv_guide));
        idle(3000);
        assertEquals("300", text(receiver, R.id.tv_gift_point));
    }

    /** Chunked read by offset: a payload over 20 bytes is served from each offset, then the end mark; served once. */
    @Test
    public void senderServesThePayloadByOffsetOnce() throws Exception {
        // A 20-character mem_seq makes the payload "70_" plus 20, 23 bytes, which is more than one
        // 20-byte piece.
        Settings.putString(app, "mem_seq", "12345678901234567890");
        SenderActivity sender = choose("70", R.id.btn_give);
        ShadowBluetoothGattServer shadow = shadowOf(server(sender));
        BluetoothGattCharacteristic point = server(sender).getService(DeviceProfile.SERVICE_UUID).getCharacteristic(DeviceProfile.CHARACTERISTIC_POINT_UUID);

        shadow.getGattServerCallback().onCharacteristicReadRequest(receiverDevice, 1, 0, point);
        shadow.getGattServerCallback().onCharacteristicReadRequest(receiverDevice, 2, 20, point);
        List<byte[]> responses = shadow.getResponses();
        // The answer at offset 0 holds the whole value, and the one at offset 20 holds its last
        // three bytes.
        assertEquals("70_12345678901234567890", new String(responses.get(0)));
        assertEquals("890", new String(responses.get(1)));
        // A third response, a single zero byte, follows the two answers as the end mark.
        assertArrayEquals(new byte[] { 0 }, responses.get(2));
        // After the value is served and the delay has passed, the sender shows its gift.
        idle(3000);
        assertEquals("70", text(sender, R.id.tv_gift_point));

        // A new read from offset 0 gets only the zero byte, because the value is served once.
        shadow.getGattServerCallback().onCharacteristicReadRequest(receiverDevice, 3, 0, point);
        assertArrayEquals(new byte[] { 0 }, shadow.getResponses().get(3));
        // A read of any other characteristic (here one created with the service UUID) is answered
        // with a null value.
        shadow.getGattServerCallback().onCharacteristicReadRequest(receiverDevice, 4, 0, new BluetoothGattCharacteristic(
                DeviceProfile.SERVICE_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        assertNull(shadow.getResponses().get(4));
    }

    /** Payload split: a value that is not "<point>_<mem_seq>" drops the connection and scans again, sharing nothing. */
    @Test
    public void receiverDropsAValueThatIsNotPointAndSender() throws Exception {
        ReceiverActivity receiver = choose("", R.id.btn_receive);
        BluetoothGattCharacteristic point = meet(null);
        int shared = TestBackend.requests("sharePoint").size();
        // The first part is not a number, so the value is not taken as a point and a sender.
        readDone(point, "many_11".getBytes());
        assertEquals(app.getString(R.string.disconnected_bluetooth), ShadowToast.getTextOfLatestToast());
        // The guide goes back to the pairing text with an empty argument.
        assertEquals(String.format(app.getString(R.string.pairing_friend), ""), text(receiver, R.id.tv_guide));
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        idle(3000);
        // No sharePoint is sent, even after the delayed steps have run.
        assertEquals(shared, TestBackend.requests("sharePoint").size());
    }

    /** sharePoint that fails on the way is sent RETRY_MAX times in all, then reserved as "7:<date>:<point>^<sender>". */
    @Test
    public void receiverRetriesThenReservesThePoint() throws Exception {
        // Saved so the finally block can restore the static field for the other tests.
        String requestUrl = ReflectionHelpers.getStaticField(Client.class, "requestUrl");
        // the request reaches no service: the server answers 404
        ReflectionHelpers.setStaticField(Client.class, "requestUrl", TestBackend.url() + "/api/moved");
        try {
            // Emptied so the reservation below is the only entry.
            Settings.putString(app, "saving_point", "");
            choose("", R.id.btn_receive);
            // 200 points from mem_seq 9001.
            readDone(meet(null), "200_9001".getBytes());
            idle(3000);
            TestBackend.await(() -> dialogText().equals(app.getString(R.string.comm_err_for_point)));
            int tries = 0;
            // Only the tries on the 404 path count; other tests' sharePoint entries are on the
            // real path.
            for (Map<String, String> r : TestBackend.requests("sharePoint")) if (r.get("path").equals("/api/moved")) tries++;
            assertEquals(Client.RETRY_MAX, tries);
            assertEquals("7:" + Utils.getTodayDate(app) + ":200^9001;", Settings.getString(app, "saving_point"));
        } finally {
            ReflectionHelpers.setStaticField(Client.class, "requestUrl", requestUrl);
        }
    }

    /** A sender back in the foreground (after the nickname screen, the shade, the screen off) serves the gift again. */
    @Test
    public void senderServesTheGiftAgainAfterAPause() throws Exception {
        Settings.putString(app, "mem_seq", "4321");
        SenderActivity sender = choose("70", R.id.btn_give);
        // Pause and resume without a stop, as when a shade covers the screen.
        opened.get(opened.size() - 1).pause().resume();
        // The server is still open after the pause and still serves the full payload.
        assertFalse(shadowOf(server(sender)).isClosed());
        assertEquals("70_4321", new String(readByOffset(server(sender))));
    }

    /** A failed attempt (a disconnect with no connect) leaves one countdown; a second connection is taken. */
    @Test
    public void senderTakesAFailedAttemptAndASecondConnection() throws Exception {
        SenderActivity sender = choose("70", R.id.btn_give);
        ShadowBluetoothGattServer server = shadowOf(server(sender));
        // The countdown Timer that was running before the disconnect.
        Timer countdown = ReflectionHelpers.getField(sender, "timer");
        // A disconnection with no connection before it counts as a failed attempt.
        server.notifyDisconnection(receiverDevice);
        idle(0);
        // the countdown running before is stopped, not left to tick beside the new one
        assertThrows(IllegalStateException.class, () -> countdown.schedule(new TimerTask() {
            @Override public void run() {}
        }, 0));
        // Two connections follow, the second from a third device, and the sender is sending
        // afterwards.
        server.notifyConnection(receiverDevice);
        server.notifyConnection(adapter.getRemoteDevice("00:11:22:AA:BB:03"));
        idle(0);
        assertEquals(app.getString(R.string.sending_point), text(sender, R.id.tv_guide));
    }

    /** A nickname gift is not advertised while on its way; refused, the countdown and advertising start over. */
    @Test
    public void refusedNicknameGiftStartsTheCountdownOver() throws Exception {
        // The giver holds 100, less than the 300 offered, and its total stays 100 after the
        // attempt.
        String giver = TestBackend.addMember("poorGiver", 100), taker = TestBackend.addMember("poorTaker", 0);
        Settings.putString(app, "mem_seq", giver);
        SenderActivity sender = choose("300", R.id.btn_give);
        ActivityController<?> controller = opened.get(opened.size() - 1);
        Intent nickIntent = byNickname(sender);
        // the nickname screen covers the sender until it returns the member found
        controller.pause();
        shadowOf(sender).receiveResult(nickIntent, Activity.RESULT_OK, new Intent().putExtra("target", taker));
        controller.resume();
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(adapter.getBluetoothLeAdvertiser());
        // Nothing is advertised while the nickname gift is on its way.
        assertEquals(0, advertiser.getAdvertisementRequestCount());

        idle(3000);
        // The sending image hides once the refusal is handled.
        TestBackend.await(() -> sender.findViewById(R.id.iv_sending).getVisibility() == View.GONE);
        assertEquals(100, TestBackend.point(giver));
        // Advertising starts exactly once more after the refusal, and the server stays open.
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        assertFalse(shadowOf(server(sender)).isClosed());
        tick(sender);
        // the countdown's Timer runs in real time, so a slow machine may have ticked once or twice more
        String guide = text(sender, R.id.tv_guide);
        // Takes the two digits before the last character of a guide ending like "(00:28)", giving
        // 28.
        int seconds = Integer.parseInt(guide.substring(guide.length() - 3, guide.length() - 1));
        assertTrue(guide, guide.startsWith(String.format(app.getString(R.string.pairing_friend), " (00:")) && seconds >= 26 && seconds <= 29);
    }

    /** A receiver that stops while receiving closes its GATT client and scans no more. */
    @Test
    public void receiverStoppedWhileReceivingClosesTheLinkAndScansOnlyWhenBack() throws Exception {
        choose("", R.id.btn_receive);
        // Removed from opened, because this test destroys the screen itself.
        ActivityController<?> controller = opened.remove(opened.size() - 1);
        meet(null);
        // Stopped but not destroyed, so it can come back below.
        controller.pause().stop();
        idle(0);
        assertTrue(client.isClosed());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        // back on the screen, it scans for the gift again
        controller.restart().resume();
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
        controller.pause().stop().destroy();
    }
}
