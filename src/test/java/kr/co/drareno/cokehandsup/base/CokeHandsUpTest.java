package kr.co.drareno.cokehandsup.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.kakao.auth.KakaoSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CokeHandsUpTest {

    @Test
    public void applicationStartsFromTheManifest() {
        CokeHandsUp app = (CokeHandsUp) RuntimeEnvironment.getApplication();
        assertSame(app, CokeHandsUp.getGlobalApplicationContext());
        assertEquals("1.0.0", app.mAppVerName);
        assertSame(app, KakaoSDK.getAdapter().getApplicationConfig().getApplicationContext());
    }
}
