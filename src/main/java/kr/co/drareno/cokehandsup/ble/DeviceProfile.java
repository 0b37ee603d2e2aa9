/*
 * Holds the two UUIDs that sender and receiver must agree on to find the service and read the
 * point. Two lookups turn GATT status codes and connection state ints into log text.
 */
package kr.co.drareno.cokehandsup.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import java.util.UUID;

/**
 * The point gift's GATT profile: the service the sender advertises and serves, its readable point
 * characteristic, and readable names of the status and state codes for the logs.
 */
public class DeviceProfile {
    public static final UUID SERVICE_UUID = UUID.fromString ( "6b8d1f2a-4c3e-4f5a-9b7c-2d1e0f3a5c01" );
    public static final UUID CHARACTERISTIC_POINT_UUID = UUID.fromString ( "6b8d1f2a-4c3e-4f5a-9b7c-2d1e0f3a5c02" );

    /**
     * Only GATT_SUCCESS has a name; any other status comes back as Unknown Status followed by its
     * number, so raw codes still show in logs.
     */
    public static String getStatusDescription ( int status )
    {
        if ( status == BluetoothGatt.GATT_SUCCESS ) return "SUCCESS";
        return "Unknown Status " + status;
    }

    /**
     * A value outside the four BluetoothProfile states falls to the default text, with the raw
     * number appended.
     */
    public static String getStateDescription ( int state )
    {
        switch ( state ) {
            case BluetoothProfile.STATE_CONNECTED:
                return "Connected";
            case BluetoothProfile.STATE_CONNECTING:
                return "Connecting";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "Disconnected";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "Disconnecting";
            default:
                return "Unknown State " + state;
        }
    }
}
