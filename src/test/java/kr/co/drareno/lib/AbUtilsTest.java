package kr.co.drareno.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.text.Html;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AbUtilsTest {

    @Test
    public void hexIsUpperCaseAndReadsBack() {
        byte[] bytes = {0x00, 0x7f, (byte) 0x80, (byte) 0xab, (byte) 0xff};
        String hex = AbUtils.bytesToHex(bytes);
        assertEquals("007F80ABFF", hex);
        assertArrayEquals(bytes, AbUtils.hexToBytes(hex));
    }

    @Test
    public void intsAndLongsAreWrittenLittleEndianAndReadBack() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AbUtils.writeIntToBytes(out, 0x12345678);
        AbUtils.writeLongToBytes(out, -2L);
        byte[] bytes = out.toByteArray();
        assertEquals(12, bytes.length);
        assertEquals(0x78, bytes[0]);
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        assertEquals(0x12345678, AbUtils.readBytesToInt(in));
        assertEquals(-2L, AbUtils.readBytesToLong(in));
    }

    @Test
    public void colouredTextDropsTheOpaqueAlpha() {
        String html = Html.toHtml(AbUtils.getColoredText(RuntimeEnvironment.getApplication(), "hi", R.color.colorPrimary));
        assertEquals(true, html.contains("color:#E4002B"));
    }
}
