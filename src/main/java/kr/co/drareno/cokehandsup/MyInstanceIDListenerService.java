/*
 * Runs each time the push token is refreshed, pairing the new token with the mem_seq value kept in
 * Settings for the registration request.
 */
package kr.co.drareno.cokehandsup;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import kr.co.drareno.cokehandsup.common.Client;
import kr.co.drareno.cokehandsup.common.Settings;
import kr.co.drareno.cokehandsup.common.Utils;

/**
 * 푸시 토큰이 갱신되면 저장하고 서버에 등록한다.
 */
public class MyInstanceIDListenerService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        Utils.Log("Refreshed token: " + token);

        // The token is saved before the request is built, so the stored token does not depend on
        // the server's reply.
        Settings.putString(this, "push_token", token);

        Client.ReqRegPush reqRegPush = new Client.ReqRegPush();
        reqRegPush.pushToken = token;
        reqRegPush.memSeq = Settings.getString(this, "mem_seq");

        Client client = new Client(this);
        client.startSubmitParallel(reqRegPush);
    }
}
