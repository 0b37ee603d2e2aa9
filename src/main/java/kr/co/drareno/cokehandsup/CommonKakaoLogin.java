/*
 * Shows a layout with one login button. Tapping it sets result code 1 for the caller and closes
 * the screen, with no other work done here.
 */
package kr.co.drareno.cokehandsup;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import kr.co.drareno.cokehandsup.base.BaseActivity;

public class CommonKakaoLogin extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_common_kakao_login);

        findViewById(R.id.com_kakao_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(1);
                finish();
            }
        });
    }
}
