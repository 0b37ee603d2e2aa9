/*
 * Tests TheTansanActivity: a tap takes a picture with LogoFilter2ActivityTest's PictureCamera,
 * uploads it, and opens the event page, and a failed upload lets the user tap again. Client's
 * static requestUrl decides where the upload goes. The failure test points it at an address the
 * server answers with 404 and then calls tearDown itself to restore the normal address before its
 * second try.
 */
package kr.co.drareno.cokehandsup.recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;

import kr.co.drareno.cokehandsup.R;
import kr.co.drareno.cokehandsup.SubWebActivity;
import kr.co.drareno.cokehandsup.TestBackend;
import kr.co.drareno.cokehandsup.common.Client;
import kr.co.drareno.cokehandsup.recognition.VideoPlayback.LogoFilter2ActivityTest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LogoFilter2ActivityTest.PictureCamera.class)
public class TheTansanActivityTest {

    /**
     * Restores the normal upload address, so a test that points Client elsewhere leaves no later
     * test pointing there.
     */
    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Client.class, "requestUrl", TestBackend.url() + "/api/request");
    }

    @Test
    public void photoWithTheLogoIsUploadedAndOpensTheEventPage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // what MainActivity's pco_android.execTheTansanCamera starts
        TheTansanActivity activity = Robolectric.buildActivity(TheTansanActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TheTansanActivity.class)).setup().get();
        // The resource the mark was built from; the screen shows either the remon or the applemint
        // mark.
        int mark = shadowOf(((ImageView) activity.findViewById(R.id.thetansan_mark)).getDrawable()).getCreatedFromResId();
        assertTrue(mark == R.drawable.thetansan_remon || mark == R.drawable.thetansan_applemint);

        View capture = activity.findViewById(R.id.btn_capture);
        capture.performClick();
        // The capture button stays hidden while the upload runs, so a second tap cannot start
        // another upload.
        assertEquals(View.GONE, capture.getVisibility());
        // The upload runs off the test thread, so the test polls until the page has been started.
        TestBackend.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);

        Intent page = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SubWebActivity.class.getName(), page.getComponent().getClassName());
        Uri url = Uri.parse(page.getStringExtra("cokehandsup.extra.url"));
        // The query is removed so that only the page address is compared.
        assertEquals(TestBackend.url() + "/event/thetansan2", url.buildUpon().clearQuery().build().toString());
        // logoType follows whichever mark was on the screen.
        assertEquals(mark == R.drawable.thetansan_remon ? "remon" : "applemint", url.getQueryParameter("logoType"));
        // the uploaded photo: the 1280x960 front camera picture mirrored and turned upright
        try (InputStream in = new URL(url.getQueryParameter("imageUrl")).openStream()) {
            Bitmap photo = BitmapFactory.decodeStream(in);
            assertEquals(960, photo.getWidth());
            assertEquals(1280, photo.getHeight());
        }

        // back from the page without closing: another shot; closeTree (100) ends the camera
        shadowOf(activity).receiveResult(page, 0, null);
        assertEquals(View.VISIBLE, capture.getVisibility());
        shadowOf(activity).receiveResult(page, 100, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedUploadLetsTheUserTakeAnotherPhoto() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // the server answers this address with HTTP 404
        ReflectionHelpers.setStaticField(Client.class, "requestUrl", TestBackend.url() + "/api/gone");
        TheTansanActivity activity = Robolectric.buildActivity(TheTansanActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TheTansanActivity.class)).setup().get();
        View capture = activity.findViewById(R.id.btn_capture);
        capture.performClick();
        // A failed upload shows an error dialog; okDialog reads its message and taps OK.
        TestBackend.await(() -> LogoFilter2ActivityTest.shownDialog() != null);
        assertEquals(activity.getString(R.string.server_error), LogoFilter2ActivityTest.okDialog());
        assertEquals(View.VISIBLE, capture.getVisibility());

        // With the normal address restored, the same button uploads successfully and opens the
        // page.
        tearDown();
        capture.performClick();
        TestBackend.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    }
}
