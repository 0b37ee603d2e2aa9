package kr.co.drareno.cokehandsup.ble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelUuid;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.common.Settings;

@RunWith(RobolectricTestRunner.class)
public class BleGiftTest {
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /** Opens ChoiceActivity as PortalActivity's Bluetooth button does, and the screen its button starts. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T choose(String point, int button) throws Exception {
        ChoiceActivity choice = Robolectric.buildActivity(ChoiceActivity.class, new Intent(app, ChoiceActivity.class)).setup().get();
        ((EditText) choice.findViewById(R.id.edt_point)).setText(point);
        choice.findViewById(button).performClick();
        Intent next = shadowOf(choice).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The platform's long read: requests by offset, 20 bytes a piece, until a piece is short. */
    private static byte[] readByOffset(BluetoothGattServer server, BluetoothDevice from, BluetoothGattCharacteristic characteristic) {
        ShadowBluetoothGattServer shadow = shadowOf(server);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0, id = 1; ; offset += 20, id++) {
            int before = shadow.getResponses().size();
            shadow.getGattServerCallback().onCharacteristicReadRequest(from, id, offset, characteristic);
            byte[] piece = shadow.getResponses().get(before);
            int length = Math.min(20, piece.length);
            out.write(piece, 0, length);
            if (length < 20) return out.toByteArray();
        }
    }

    @Test
    public void senderAndReceiverMeet() throws Exception {
        Settings.putString(app, "mem_seq", "11");
        SenderActivity sender = choose("500", R.id.btn_give);
        BluetoothGattServer server = ReflectionHelpers.getField(sender, "gattServer");
        assertTrue(shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids()
                .contains(new ParcelUuid(DeviceProfile.SERVICE_UUID)));

        ReceiverActivity receiver = choose("", R.id.btn_receive);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        ShadowBluetoothLeScanner.ScanParams scan = scanner.getActiveScans().get(0);
        assertEquals(new ParcelUuid(DeviceProfile.SERVICE_UUID), scan.scanFilters().get(0).getServiceUuid());

        BluetoothDevice senderDevice = adapter.getRemoteDevice("00:11:22:AA:BB:01");
        BluetoothDevice receiverDevice = adapter.getRemoteDevice("00:11:22:AA:BB:02");
        scan.scanCallback().onScanResult(1, new ScanResult(senderDevice, null, -50, 0));
        List<BluetoothGatt> gatts = shadowOf(senderDevice).getBluetoothGatts();
        ShadowBluetoothGatt client = shadowOf(gatts.get(0));

        BluetoothGattService served = server.getService(DeviceProfile.SERVICE_UUID);
        BluetoothGattCharacteristic servedPoint = served.getCharacteristic(DeviceProfile.CHARACTERISTIC_POINT_UUID);
        BluetoothGattService seen = new BluetoothGattService(served.getUuid(), served.getType());
        BluetoothGattCharacteristic seenPoint = new BluetoothGattCharacteristic(servedPoint.getUuid(), servedPoint.getProperties(), servedPoint.getPermissions());
        seen.addCharacteristic(seenPoint);
        client.addDiscoverableService(seen);

        shadowOf(server).notifyConnection(receiverDevice);
        client.notifyConnection(senderDevice.getAddress());
        idle(0);
        assertEquals(app.getString(R.string.receiving_point), text(receiver, R.id.tv_guide));
        assertEquals(app.getString(R.string.sending_point), text(sender, R.id.tv_guide));

        seenPoint.setValue(readByOffset(server, receiverDevice, servedPoint));
        assertEquals("500_11", seenPoint.getStringValue(0));
        client.readIncomingCharacteristic(seenPoint);
        Settings.putString(app, "mem_seq", "22");
        idle(3000);
        assertEquals("500", text(sender, R.id.tv_gift_point));
    }
    /** Chunked read by offset: a payload over 20 bytes is served from each offset, then the end mark; served once. */
    @Test
    public void senderServesThePayloadByOffsetOnce() throws Exception {
        Settings.putString(app, "mem_seq", "12345678901234567890");
        SenderActivity sender = choose("70", R.id.btn_give);
        BluetoothGattServer server = ReflectionHelpers.getField(sender, "gattServer");
        ShadowBluetoothGattServer shadow = shadowOf(server);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:02");
        BluetoothGattCharacteristic point = server.getService(DeviceProfile.SERVICE_UUID).getCharacteristic(DeviceProfile.CHARACTERISTIC_POINT_UUID);

        shadow.getGattServerCallback().onCharacteristicReadRequest(device, 1, 0, point);
        shadow.getGattServerCallback().onCharacteristicReadRequest(device, 2, 20, point);
        List<byte[]> responses = shadow.getResponses();
        assertEquals("70_12345678901234567890", new String(responses.get(0)));
        assertEquals("890", new String(responses.get(1)));
        assertArrayEquals(new byte[] { 0 }, responses.get(2));
        idle(3000);
        assertEquals("70", text(sender, R.id.tv_gift_point));

        shadow.getGattServerCallback().onCharacteristicReadRequest(device, 3, 0, point);
        assertArrayEquals(new byte[] { 0 }, shadow.getResponses().get(3));
        shadow.getGattServerCallback().onCharacteristicReadRequest(device, 4, 0, new BluetoothGattCharacteristic(
                DeviceProfile.SERVICE_UUID, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        assertNull(shadow.getResponses().get(4));
    }
}
