package kr.co.drareno.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import kr.co.drareno.lib.AbClient.Req;
import kr.co.drareno.lib.AbClient.Res;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 23: the library's HTTP client, driven through AbActivity as the app's screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class AbClientTest {

    public static class ClientActivity extends AbActivity {
        final List<Res> results = new ArrayList<>();
        Runnable onCancel;

        @Override
        public void onSubmit(Req req, Res res) {
            super.onSubmit(req, res);
            results.add(res);
            if (res.err == AbClient.ERR_CANCEL && onCancel != null) onCancel.run();
        }
    }

    static class JsonRes extends AbClient.JSONRes {
        JSONObject body;

        @Override
        protected void from(JSONObject json) {
            body = json;
        }
    }

    static class TestReq extends AbClient.Req {
        final String path;
        final AbClient.HttpReqBuilder builder;

        TestReq(String path, AbClient.HttpReqBuilder builder) {
            this.path = path;
            this.builder = builder;
        }

        @Override
        protected Res newRes() {
            return new JsonRes();
        }

        @Override
        protected AbClient.HttpReqBuilder to() {
            return builder;
        }

        @Override
        protected String getUrl() {
            return base + path;
        }
    }

    static String base;
    HttpServer server;
    volatile String lastQuery, lastContentType, lastBody;
    ClientActivity activity;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            lastQuery = exchange.getRequestURI().getRawQuery();
            lastContentType = exchange.getRequestHeaders().getFirst("Content-Type");
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            try (InputStream is = exchange.getRequestBody()) {
                is.transferTo(in);
            }
            lastBody = in.toString(StandardCharsets.ISO_8859_1.name());
            int status = 200;
            String body = "{\"err\":1,\"value\":\"ok\"}";
            if (path.equals("/fail")) body = "{\"err\":0,\"errMsg\":\"no such member\"}";
            else if (path.equals("/missing")) status = 404;
            else if (path.equals("/text")) body = "not json";
            else if (path.equals("/moved")) {
                status = 302;
                exchange.getResponseHeaders().add("Location", base + "/fail");
            } else if (path.equals("/slow")) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        AbClient.errKey = "err";
        AbClient.errMsgKey = "errMsg";
        activity = Robolectric.buildActivity(ClientActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Res await(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (activity.results.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(count, activity.results.size());
        return activity.results.get(count - 1);
    }

    @Test
    public void getSendsEncodedParamsAndReadsTheJsonAnswer() throws Exception {
        activity.startSubmit(new TestReq("/ok", new AbClient.GetBuilder().put("name", "a b&c").put("n", 5).put("none", null)));
        JsonRes res = (JsonRes) await(1);
        assertEquals(AbClient.ERR_SUCCESS, res.err);
        assertEquals("ok", res.body.getString("value"));
        assertEquals("name=a+b%26c&n=5&none=", lastQuery);
    }

    @Test
    public void postIsFormEncodedUnlessABinaryValueMakesItMultipart() throws Exception {
        activity.startSubmit(new TestReq("/ok", new AbClient.PostBuilder().put("svc", "reg").put("v", "x y")));
        assertEquals(AbClient.ERR_SUCCESS, await(1).err);
        assertTrue(lastContentType.startsWith("application/x-www-form-urlencoded"));
        assertEquals("svc=reg&v=x+y", lastBody);

        activity.startSubmit(new TestReq("/ok", new AbClient.PostBuilder().put("svc", "upload").put("file", "PNGDATA".getBytes())));
        assertEquals(AbClient.ERR_SUCCESS, await(2).err);
        assertTrue(lastContentType.startsWith("multipart/form-data"));
        assertTrue(lastBody.contains("name=\"svc\"") && lastBody.contains("upload"));
        assertTrue(lastBody.contains("name=\"file\"") && lastBody.contains("PNGDATA"));
    }

    @Test(expected = RuntimeException.class)
    public void getCannotCarryBinaryValues() throws Exception {
        new AbClient.GetBuilder().put("file", new byte[] {1}).buildGetRequest("http://127.0.0.1/");
    }

    @Test
    public void errorsAreMappedToCodes() throws Exception {
        activity.startSubmitParallel(new TestReq("/fail", new AbClient.GetBuilder()));
        JsonRes res = (JsonRes) await(1);
        assertEquals(AbClient.ERR_NO_RESULT, res.err);
        assertEquals("no such member", res.errMsg);
        assertNull(res.body);

        activity.startSubmitParallel(new TestReq("/missing", new AbClient.GetBuilder()));
        assertEquals(AbClient.ERR_HTTP, await(2).err);

        activity.startSubmitParallel(new TestReq("/text", new AbClient.GetBuilder()));
        assertEquals(AbClient.ERR_NET, await(3).err);

        // a POST is not redirected: the 3xx itself counts as success, with no body read
        activity.startSubmitParallel(new TestReq("/moved", new AbClient.PostBuilder().put("a", "b")));
        res = (JsonRes) await(4);
        assertEquals(AbClient.ERR_SUCCESS, res.err);
        assertNull(res.body);
    }

    @Test
    public void aNewSequentialRequestCancelsTheOneInFlight() throws Exception {
        activity.startSubmit(new TestReq("/slow", new AbClient.GetBuilder()));
        activity.startSubmit(new TestReq("/ok", new AbClient.GetBuilder()));
        assertEquals(AbClient.ERR_CANCEL, activity.results.get(0).err);
        assertEquals(AbClient.ERR_SUCCESS, await(2).err);
        Thread.sleep(1700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the cancelled request reports nothing more", 2, activity.results.size());
    }

    @Test
    public void aListenerMaySendAgainWhenToldOfACancel() throws Exception {
        activity.onCancel = () -> activity.startSubmit(new TestReq("/ok", new AbClient.GetBuilder()));
        activity.startSubmit(new TestReq("/slow", new AbClient.GetBuilder()));
        activity.stopSubmit();
        assertEquals(AbClient.ERR_CANCEL, activity.results.get(0).err);
        assertEquals(AbClient.ERR_SUCCESS, await(2).err);

        activity.onCancel = () -> activity.startSubmitParallel(new TestReq("/ok", new AbClient.GetBuilder()));
        activity.startSubmitParallel(new TestReq("/slow", new AbClient.GetBuilder()));
        activity.stopSubmitParallel();
        assertEquals(AbClient.ERR_CANCEL, activity.results.get(2).err);
        assertEquals(AbClient.ERR_SUCCESS, await(4).err);
    }

    @Test
    public void parallelRequestsAllAnswer() throws Exception {
        activity.startSubmitParallel(new TestReq("/slow", new AbClient.GetBuilder()));
        activity.startSubmitParallel(new TestReq("/fail", new AbClient.GetBuilder()));
        assertEquals("the quick one answers first", "no such member", await(1).errMsg);
        assertEquals(AbClient.ERR_SUCCESS, await(2).err);
    }

    @Test
    public void progressDialogShowsOnlyForSlowRequestsWithProgress() throws Exception {
        activity.startSubmit(new TestReq("/slow", new AbClient.GetBuilder()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(shadowOf(activity).getDialogById(AbActivity.PROGRESS_DLG) instanceof AbActivity.ProgressDlg);
        await(1);
        assertNull("the answer removes it", shadowOf(activity).getDialogById(AbActivity.PROGRESS_DLG));

        activity.startSubmitWithoutProgress(new TestReq("/slow", new AbClient.GetBuilder()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(shadowOf(activity).getDialogById(AbActivity.PROGRESS_DLG));
        await(2);

        activity.startSubmit(new TestReq("/slow", new AbClient.GetBuilder()));
        activity.finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull("a finished screen shows no dialog", shadowOf(activity).getDialogById(AbActivity.PROGRESS_DLG));
        await(3);
    }
}
