/*
 * Checks three Utils helpers under Robolectric with the application context. Reserved points are
 * stored as colon-joined records and handed out once. Analytics events reach IgawAdbrix as
 * "event/key=value" strings, and bytes become upper-case hex.
 */
package kr.co.drareno.cokehandsup.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;

import com.igaworks.adbrix.IgawAdbrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void reservedPointsAreWrittenOnceAndReadBackOnce() {
        String today = Utils.getTodayDate(context);
        // A record is "points:date:reserve". Writing the same one twice leaves a single entry, as
        // the expected array shows.
        Utils.setReserveSavingPoint(context, 3, today, "");
        Utils.setReserveSavingPoint(context, 3, today, "");
        Utils.setReserveSavingPoint(context, 7, today, "100^15");
        String[] records = Utils.getReserveSavingPoint(context);
        assertArrayEquals(new String[] {"3:" + today + ":", "7:" + today + ":100^15"}, records);
        // The point count is the first colon-separated field of a record.
        assertEquals("7", records[1].split(":")[0]);
        // Reading empties the store, so a second read returns null rather than an empty array.
        assertNull(Utils.getReserveSavingPoint(context));
    }

    @Test
    public void analyticsParamsReachAdbrixAsKeyValuePairs() {
        Bundle params = new Bundle();
        params.putString("type", "logo");
        Utils.setAnalyticsEvent(context, "scan", params);
        assertEquals("scan/type=logo", IgawAdbrix.events.get(IgawAdbrix.events.size() - 1));
    }

    @Test
    public void appHexIsUpperCase() {
        // 0x0a gives "0A" and the negative byte 0xff gives "FF", so every byte yields two
        // upper-case digits, zero-padded.
        assertEquals("0AFF", Utils.bytesToHex(new byte[] {0x0a, (byte) 0xff}));
    }
}
