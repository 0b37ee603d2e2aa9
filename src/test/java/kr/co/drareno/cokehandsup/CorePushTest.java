package kr.co.drareno.cokehandsup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.igaworks.IgawReceiver;
import com.tnkfactory.ad.TnkReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 13-15: what the host delivers (push messages, token refresh, the install referrer). */
@RunWith(RobolectricTestRunner.class)
public class CorePushTest {

    @Test
    public void installReferrerReachesTnkAndIgaworks() {
        Application app = RuntimeEnvironment.getApplication();
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", "utm_source=mail&utm_medium=x&utm_campaign=y");
        app.sendBroadcast(referrer);
        shadowOf(app.getMainLooper()).idle();

        assertEquals("utm_source=mail&utm_medium=x&utm_campaign=y", TnkReceiver.referrer);
        assertEquals("utm_source=mail&utm_medium=x&utm_campaign=y", IgawReceiver.referrer);
    }
}
