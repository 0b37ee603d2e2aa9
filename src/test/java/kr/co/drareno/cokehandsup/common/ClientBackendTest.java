package kr.co.drareno.cokehandsup.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import kr.co.drareno.cokehandsup.TestBackend;
import kr.co.drareno.lib.AbClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Client's requests through AbClient against the backend stand-in, as the app sends them. */
@RunWith(RobolectricTestRunner.class)
public class ClientBackendTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private AbClient.Res submit(AbClient.Req req) {
        Client client = new Client(app);
        AbClient.Res[] res = new AbClient.Res[1];
        client.setOnSubmitListener((q, r) -> res[0] = r);
        client.startSubmit(req);
        TestBackend.await(() -> res[0] != null);
        return res[0];
    }

    private JSONObject resourceList(JSONArray stored) throws Exception {
        Client.ReqUpdateResourceNew req = new Client.ReqUpdateResourceNew();
        req.deviceData = stored;
        AbClient.Res res = submit(req);
        assertEquals(1, res.err);
        return new JSONObject(res.errMsg);
    }

    private static JSONObject find(JSONArray list, String name) throws Exception {
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).getString("url").endsWith("/" + name)) return list.getJSONObject(i);
        return null;
    }

    @Test
    public void resourceSyncListsWhatToDeleteAndFetchAndServesTheFiles() throws Exception {
        JSONObject first = resourceList(new JSONArray());
        JSONObject stage = find(first.getJSONArray("writeList"), "bubble_stage.json");
        JSONObject png = find(first.getJSONArray("writeList"), "bubble_red.png");
        assertEquals("GAME", png.getString("resource_type"));

        // the device now holds the stage file with the server's hash, plus a file the server dropped
        JSONArray stored = new JSONArray()
                .put(new JSONObject().put("file_hash", stage.getString("file_hash")).put("resource_nm", "bubble_stage.json").put("resource_type", "GAME"))
                .put(new JSONObject().put("file_hash", "").put("resource_nm", "retired.plist").put("resource_type", "LOGOSCAN"));
        JSONObject second = resourceList(stored);
        assertEquals(null, find(second.getJSONArray("writeList"), "bubble_stage.json"));
        assertTrue(find(second.getJSONArray("writeList"), "bubble_red.png") != null);
        JSONArray deleteList = second.getJSONArray("deleteList");
        assertEquals(1, deleteList.length());
        assertEquals("retired.plist", deleteList.getJSONObject(0).getString("resource_nm"));
        assertEquals("LOGOSCAN", deleteList.getJSONObject(0).getString("resource_type"));

        Client.ReqDownloadFile download = new Client.ReqDownloadFile();
        download.url = png.getString("url");
        download.type = "GAME";
        Client.ResDownloadFile file = (Client.ResDownloadFile) submit(download);
        assertEquals(1, file.err);
        assertEquals(png.getInt("size"), file.fileData.length);
        assertArrayEquals(Files.readAllBytes(new File(TestBackend.dataDir(), "resources/GAME/bubble_red.png").toPath()), file.fileData);
    }

    @Test
    public void pointRegisteredThenSharedWithAnotherMember() {
        String giver = TestBackend.addMember("client-giver", 100);
        String taker = TestBackend.addMember("client-taker", 5);
        Settings.putString(app, "mem_seq", giver);

        Client.ReqRegPoint reg = new Client.ReqRegPoint();
        reg.pointCd = "3";
        Client.ResRegPoint regRes = (Client.ResRegPoint) submit(reg);
        assertEquals(1, regRes.err);
        assertEquals(10, regRes.point);
        assertEquals(110, TestBackend.point(giver));

        Client.ReqSharePoint share = new Client.ReqSharePoint();
        share.senderMemSeq = giver;
        share.targetMemSeq = taker;
        share.sendPoint = 40;
        assertEquals(1, submit(share).err);
        assertEquals(70, TestBackend.point(giver));
        assertEquals(45, TestBackend.point(taker));
    }

    @Test
    public void errorAnswerReachesErrAndErrMsg() {
        String poor = TestBackend.addMember("client-poor", 10);
        String other = TestBackend.addMember("client-other", 0);
        Client.ReqSharePoint share = new Client.ReqSharePoint();
        share.senderMemSeq = poor;
        share.targetMemSeq = other;
        share.sendPoint = 50;
        AbClient.Res res = submit(share);
        assertEquals(0, res.err);
        assertEquals("보유 포인트가 부족합니다.", res.errMsg);
        assertEquals(10, TestBackend.point(poor));
    }

    @Test
    public void testPushGoesToTheBackendSettingAndReachesARegisteredKey() {
        String member = TestBackend.addMember("client-push", 0);
        Client.ReqRegPush regPush = new Client.ReqRegPush();
        regPush.memSeq = member;
        regPush.pushToken = "token-" + member;
        assertEquals(1, submit(regPush).err);

        Client.ReqTestPush push = new Client.ReqTestPush();
        push.to = "token-" + member;
        push.msg = "mem_seq:" + member;
        assertEquals(1, submit(push).err);
        Map<String, String> sent = TestBackend.pushes().get(TestBackend.pushes().size() - 1);
        assertEquals("token-" + member, sent.get("to"));
        assertEquals("mem_seq:" + member, sent.get("msg"));
    }
}
