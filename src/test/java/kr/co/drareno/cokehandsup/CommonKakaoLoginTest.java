/*
 * Starts the login prompt activity under Robolectric, clicks its login button, and checks that the
 * activity finishes with result code 1.
 */
package kr.co.drareno.cokehandsup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonKakaoLoginTest {

    @Test
    public void loginButtonGivesResultOne() {
        CommonKakaoLogin prompt = Robolectric.setupActivity(CommonKakaoLogin.class);
        prompt.findViewById(R.id.com_kakao_login).performClick();
        // shadowOf reads the result code the activity set before finishing, which a real device
        // would only deliver to the caller.
        assertEquals(1, shadowOf(prompt).getResultCode());
        assertTrue(prompt.isFinishing());
    }
}
