/*
 * Pairs request and response types for the app's HTTP API on top of AbClient. Each ReqX builds its
 * parameters in to() with a GetBuilder or PostBuilder and returns its matching ResX from newRes().
 * Each ResX copies fields out of the response JSON in from(), mostly only after checking err
 * against ERR_SUCCESS. Most requests go to the shared requestUrl with an "svc" parameter naming
 * the operation, while a few override getUrl or extend Req directly. The constructor stores its
 * Context in a static field that many to() methods read through Settings, so a Client must be
 * constructed before those requests build their parameters.
 */
package kr.co.drareno.cokehandsup.common;

import android.content.Context;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import kr.co.drareno.lib.AbClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Client extends AbClient {

    /**
     * Shared endpoint returned by CommonReq.getUrl. It is built once, from Constants.HTTP_DOMAIN,
     * when the class is initialised.
     */
    static String requestUrl = Constants.HTTP_DOMAIN + "/api/request";
    /**
     * Static and shared by every request class: set by each Client constructor, with the latest
     * call winning. Any to() that calls Settings.getString(context, ...) while it is still null
     * has no Context to read from.
     */
    static Context context;

    /**
     * Public, non-final cap paired with CommonReq.retryCnt; any code may reassign it.
     */
    public static int RETRY_MAX = 3;

    /**
     * Base for requests sent to requestUrl. Subclasses supply newRes() and to(), and may replace
     * getUrl() as ReqUpdateResourceNew and ReqTestPush do.
     */
    public abstract static class CommonReq extends AbClient.Req {
        /**
         * Per-request attempt counter. It starts at 1, so with RETRY_MAX at 3 the counter runs 1,
         * 2, 3 if it is raised once per attempt.
         */
        public int retryCnt = 1;

        @Override
        protected String getUrl(){
            return Client.requestUrl;
        }
    }
    /**
     * Marker base for JSON responses parsed through AbClient.JSONRes; it adds no members of its
     * own.
     */
    public abstract static class CommonRes extends AbClient.JSONRes {

    }

    public Client(Context context) {
        super(context);
        // Overwrites the shared static context, so the request classes read Settings through
        // whichever Context was passed here last.
        Client.context = context;

        // Sent with requests as the User-Agent header through the inherited addHeader map.
        addHeader.put("User-Agent", "PCO2018");
        // These key names tell the response parsers where to read the status code and message;
        // ResRegPoint reads errKey and errMsgKey directly.
        errKey = "result_code";
        errMsgKey = "result_msg";
        isDebug = false;
    }

    public static class ResAppUpdate extends CommonRes{
        public int isUpdate;
        public String msg;
        public String url;


        @Override
        protected void from(JSONObject json) throws Exception {
            if(err != ERR_SUCCESS) return;
            isUpdate = json.getInt("is_update");
            if(isUpdate == 0)return;

            msg = json.getString("msg");
            url = json.getString("url");
        }
    }

    public static class ReqAppUpdate extends CommonReq{
        public String ver;

        @Override
        protected Client.Res newRes() {
            return new ResAppUpdate();
        }

        @Override
        protected HttpReqBuilder to() {
            GetBuilder builder = new GetBuilder();
            builder.put("svc", "appUpdate");
            // The os parameter is always the constant 1 for this and the other requests that send
            // it.
            builder.put("os", 1);
            // A null ver is passed to the builder as is; nothing here checks it.
            builder.put("ver", ver);
            return builder;
        }
    }


    public static class ResRegPush extends CommonRes{

        @Override
        protected void from(JSONObject json) throws Exception {

        }
    }

    public static class ReqRegPush extends CommonReq{
        public String memSeq;
        public String pushToken;

        @Override
        protected Res newRes() {
            return new ResRegPush();
        }

        @Override
        protected HttpReqBuilder to() {
            GetBuilder builder = new GetBuilder();
            builder.put("svc", "regPush");
            builder.put("os", 1);
            // memSeq and pushToken come from the caller's fields, not from Settings, so they must
            // be set before the request is sent.
            builder.put("mem_seq", memSeq);
            builder.put("push_key", pushToken);
            return builder;
        }
    }

    public static class ResUpdateResource extends CommonRes{

        @Override
        protected void from(JSONObject json) throws Exception {

        }
    }

    public static class ReqUpdateResource extends CommonReq{
        public String downloadDt;

        @Override
        protected Res newRes() {
            return new ResUpdateResource();
        }


        @Override
        protected HttpReqBuilder to() {

            GetBuilder builder = new GetBuilder();
            builder.put("svc", "updateResource");
            builder.put("os", 1);
            // downloadDt is sent as given, with no format check.
            builder.put("download_dt", downloadDt);

            return builder;
        }
    }

    public static class ResUpdateResourceNew extends CommonRes{

        @Override
        protected void from(JSONObject json) throws Exception {
            errMsg = json.toString();
        }
    }
    public static class ReqUpdateResourceNew extends CommonReq{
        public JSONArray deviceData;

        @Override
        protected Res newRes() {
            return new ResUpdateResourceNew();
        }

        @Override
        protected String getUrl() {
            // Uses a different API path from requestUrl, although it still extends CommonReq.
            return Constants.HTTP_DOMAIN + "/api2/request";
        }


        @Override
        protected HttpReqBuilder to() {

            JSONObject json = new JSONObject();

            // If deviceData is null, JSONObject.put drops the "storedList" key instead of writing
            // a null. A JSONException is only printed, and the request is still built from
            // whatever json holds.
            try {
                json.put("storedList", deviceData);
                json.put("device_type", 1);//디바이스 타입 1:android
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Utils.Log("deviceData:" + json.toString());

            PostBuilder builder = new PostBuilder();
            builder.put("svc", "updateResourceNew");
            // The JSON travels as one string form field, for example
            // {"storedList":[...],"device_type":1}, rather than as a JSON request body.
            builder.put("deviceData", json.toString());

            return builder;
        }
    }

    public static class ResAppOff extends CommonRes{

        @Override
        protected void from(JSONObject json) throws Exception {

        }
    }

    public static class ReqAppOff extends CommonReq{

        @Override
        protected Res newRes() {
            return new ResAppOff();
        }

        @Override
        protected HttpReqBuilder to() {
            GetBuilder builder = new GetBuilder();
            builder.put("svc", "appOff");
            // push_key and mem_seq are read from Settings each time to() runs, so they reflect the
            // values stored at send time, not at construction.
            builder.put("push_key", Settings.getString(context, "push_token"));
            builder.put("mem_seq", Settings.getString(context, "mem_seq"));
            return builder;
        }
    }

    public static class ResAppOn extends CommonRes{

        @Override
        protected void from(JSONObject json) throws Exception {

        }
    }

    public static class ReqAppOn extends CommonReq{

        @Override
        protected Res newRes() {
            return new ResAppOn();
        }

        @Override
        protected HttpReqBuilder to() {
            GetBuilder builder = new GetBuilder();
            builder.put("svc", "appOn");
            builder.put("push_key", Settings.getString(context, "push_token"));
            builder.put("mem_seq", Settings.getString(context, "mem_seq"));
            return builder;
        }
    }


    /**
     * Extends Res directly and parses the raw HTTP response itself instead of going through
     * JSONRes.
     */
    public static class ResRegPoint extends Res{
        public int point = -1;
        public String reserve1 = "";
        public String reserve2 = "";
        public String eventMsg = "";

        @Override
        public void from(HttpResponse res) throws Exception {
            String str = EntityUtils.toString(res.getEntity());
            Utils.Log("res:" + str);
            JSONObject json = new JSONObject(str);

            err = json.getInt(errKey);

            if(json.has(errMsgKey)){
                errMsg = json.getString(errMsgKey);
            }
            from(json);
        }

        /**
         * Each field changes only if its key is present. Otherwise point stays -1 and the strings
         * stay "", which lets callers tell an absent value from a sent one.
         */
        protected void from(JSONObject json) throws Exception {
            if(json.has("point"))
                point = json.getInt("point");
            if(json.has("reserve1"))
                reserve1 = json.getString("reserve1");
            if(json.has("reserve2"))
                reserve2 = json.getString("reserve2");
            if(json.has("event_msg"))
                eventMsg = json.getString("event_msg");
        }
    }

    public static class ReqRegPoint extends CommonReq{
        public String pointCd;
        /**
         * Defaults to "" so that an unset date still sends a non-null value.
         */
        public String date = "";
        public String reserve;

        @Override
        protected Res newRes() {
            return new ResRegPoint();
        }

        @Override
        protected HttpReqBuilder to() {
            GetBuilder builder = new GetBuilder();
            builder.put("svc", "regPoint");
            builder.put("push_key", Settings.getString(context, "push_token"));
            builder.put("mem_seq", Settings.getString(context, "mem_seq"));
            builder.put("point_cd", pointCd);
            builder.put("reserve", reserve);
            builder.put("date", date);

            return builder;
        }
    }

    public static class ResFindNick extends CommonRes{
        public String findMemSeq;
        public boolean isBlocked;


        @Override
        protected void from(JSONObject json) throws Exception {
            // Fields stay null and false on any error code.
            if(err != ERR_SUCCESS) return;

            if(json.has("find_mem_seq"))
                findMemSeq = json.getString("find_mem_seq");

            // True only when the value lower-cases to exactly "y": "Y" and "y" give true, while
            // "N" or "yes" give false. A missing key keeps the default false.
            if(json.has("find_mem_block_yn"))
                isBlocked = json.getString("find_mem_block_yn").toLowerCase().equals("y");
        }
    }

    public static class ReqFindNick extends CommonReq{
        public String memNick;

        @Override
        protected Res newRes() {
            return new ResFindNick();
        }

        @Override
        protected HttpReqBuilder to() {
            GetBuilder builder = new GetBuilder();
            builder.put("svc", "findNick");
            builder.put("push_key", Settings.getString(context, "push_token"));
            builder.put("mem_seq", Settings.getString(context, "mem_seq"));
            builder.put("mem_nick", memNick);
            return builder;
        }
    }

    public static class ResSharePoint extends CommonRes{

        @Override
        protected void from(JSONObject json) throws Exception {

        }
    }

    public static class ReqSharePoint extends CommonReq{
        /**
         * Unlike most requests, mem_seq here is the caller-supplied sender rather than the one
         * stored in Settings; push_key still comes from Settings.
         */
        public String senderMemSeq;
        public String targetMemSeq;
        public int sendPoint;
        public boolean pushYn;
        public String date = "";

        @Override
        protected Res newRes() {
            return new ResSharePoint();
        }

        @Override
        protected HttpReqBuilder to() {
            GetBuilder builder = new GetBuilder();
            builder.put("svc", "sharePoint");
            builder.put("push_key", Settings.getString(context, "push_token"));
            builder.put("mem_seq", senderMemSeq);
            builder.put("target_mem_seq", targetMemSeq);
            builder.put("send_point", sendPoint);
            // The boolean is sent as "Y" or "N".
            builder.put("push_yn", pushYn ? "Y" : "N");
            builder.put("date", date);

            return builder;
        }
    }


    public static class ResTestPush extends CommonRes{

        @Override
        protected void from(JSONObject json) throws Exception {

        }
    }

    public static class ReqTestPush extends CommonReq{
        /**
         * The field named to and the method to() can share a name because Java keeps fields and
         * methods in separate namespaces.
         */
        public String to, msg;

        @Override
        protected HttpReqBuilder to() {
            // No svc parameter is sent, because this request goes to its own path given by getUrl
            // below.
            GetBuilder builder = new GetBuilder();
            builder.put("to", to);
            builder.put("msg", msg);
            return builder;
        }

        @Override
        protected Res newRes() {
            return new ResTestPush();
        }

        @Override
        protected String getUrl(){
            return Constants.HTTP_DOMAIN + "/testpush/";
        }
    }

    public static class ResShareSnsFB extends CommonRes {
        public JSONObject jsonData;

        public String alertMsg;
        public int alertType;

        public String enterMsg;
        public String enterCancelMsg;

        /**
         * Keeps the whole response in jsonData for callers. alert_type is required whenever
         * alert_msg is present, and enter_cancel_msg whenever enter_msg is present; a missing
         * partner key makes getInt or getString throw.
         */
        @Override
        protected void from(JSONObject json) throws Exception {
            if(err != ERR_SUCCESS) return;

            jsonData = json;

            if(json.has("alert_msg")) {
                alertMsg = json.getString("alert_msg");
                alertType = json.getInt("alert_type");
            }


            if(json.has("enter_msg")) {
                enterMsg = json.getString("enter_msg");
                enterCancelMsg = json.getString("enter_cancel_msg");
            }
        }
    }

    public static class ReqShareSnsFB extends CommonReq{
        public String volunteer, imgUrl, reserve;
        /**
         * The default of -1 is what gets sent as filter_idx when the caller sets no filter.
         */
        public int filterIdx = -1;

        @Override
        protected HttpReqBuilder to() {
            GetBuilder builder = new GetBuilder();
            builder.put("svc", "shareSnsFB");
            builder.put("volunteer", volunteer);
            builder.put("mem_seq", Settings.getString(context, "mem_seq"));
            builder.put("filter_idx", filterIdx);
            builder.put("img_url", imgUrl);
            builder.put("reserve", reserve);
            return builder;
        }

        @Override
        protected Res newRes() {
            return new ResShareSnsFB();
        }
    }

    public static class ResShareSnsKakao extends CommonRes {
        public JSONObject jsonData;

        public String alertMsg;
        public int alertType;

        public String enterMsg;
        public String enterCancelMsg;

        /**
         * Parses the same way as ResShareSnsFB: both field pairs are optional as pairs, but each
         * pair needs both of its keys.
         */
        @Override
        protected void from(JSONObject json) throws Exception {
            if(err != ERR_SUCCESS) return;

            jsonData = json;

            if(json.has("alert_msg")) {
                alertMsg = json.getString("alert_msg");
                alertType = json.getInt("alert_type");
            }


            if(json.has("enter_msg")) {
                enterMsg = json.getString("enter_msg");
                enterCancelMsg = json.getString("enter_cancel_msg");
            }

        }
    }

    public static class ReqShareSnsKakao extends CommonReq{
        public String volunteer, imgUrl, reserve;

        @Override
        protected HttpReqBuilder to() {
            GetBuilder builder = new GetBuilder();
            builder.put("svc", "shareSnsKakao");
            builder.put("mem_seq", Settings.getString(context, "mem_seq"));
            builder.put("volunteer", volunteer);
            builder.put("img_url", imgUrl);
            builder.put("reserve", reserve);
            return builder;
        }

        @Override
        protected Res newRes() {
            return new ResShareSnsKakao();
        }
    }

    public static class ResShareSnsTwitter extends CommonRes {
        public JSONObject jsonData;

        public String alertMsg;
        public int alertType;

        public String enterMsg;
        public String enterCancelMsg;

        @Override
        protected void from(JSONObject json) throws Exception {
            if(err != ERR_SUCCESS) return;

            jsonData = json;

            if(json.has("alert_msg")) {
                alertMsg = json.getString("alert_msg");
                alertType = json.getInt("alert_type");
            }


            if(json.has("enter_msg")) {
                enterMsg = json.getString("enter_msg");
                enterCancelMsg = json.getString("enter_cancel_msg");
            }
        }
    }

    public static class ReqShareSnsTwitter extends CommonReq{
        public String imgUrl, reserve;
        /**
         * As in ReqShareSnsFB, filter_idx is sent as -1 unless the caller sets it.
         */
        public int filterIdx = -1;

        @Override
        protected HttpReqBuilder to() {
            GetBuilder builder = new GetBuilder();
            builder.put("svc", "shareSnsTwitter");
            builder.put("mem_seq", Settings.getString(context, "mem_seq"));
            builder.put("img_url", imgUrl);
            builder.put("filter_idx", filterIdx);
            builder.put("reserve", reserve);
            return builder;
        }

        @Override
        protected Res newRes() {
            return new ResShareSnsTwitter();
        }
    }

    public static class ResShareSnsInsta extends CommonRes {
        public String alertMsg;
        public int alertType;

        public String enterMsg;
        public String enterCancelMsg;

        /**
         * Same pairing rules as the other share responses, but the raw JSON is not kept.
         */
        @Override
        protected void from(JSONObject json) throws Exception {
            if(err != ERR_SUCCESS) return;


            if(json.has("alert_msg")) {
                alertMsg = json.getString("alert_msg");
                alertType = json.getInt("alert_type");
            }

            if(json.has("enter_msg")) {
                enterMsg = json.getString("enter_msg");
                enterCancelMsg = json.getString("enter_cancel_msg");
            }
        }
    }

    public static class ReqShareSnsInsta extends CommonReq{
        public String imgUrl, reserve;

        @Override
        protected HttpReqBuilder to() {
            GetBuilder builder = new GetBuilder();
            builder.put("svc", "shareSnsInsta");
            builder.put("mem_seq", Settings.getString(context, "mem_seq"));
            builder.put("img_url", imgUrl);
            builder.put("reserve", reserve);
            return builder;
        }

        @Override
        protected Res newRes() {
            return new ResShareSnsInsta();
        }
    }

    /**
     * Keeps the raw response body as bytes instead of parsing JSON.
     */
    public abstract static class DownloadRes extends Res {
        public byte[] fileData;

        @Override
        public void from(HttpResponse res) throws Exception {
            InputStream in = res.getEntity().getContent();

            byte[] temp = new byte[16*1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int readed;
            while((readed = in.read(temp)) > 0 ) {
                baos.write(temp, 0, readed);
            }

            fileData = baos.toByteArray();

            baos.close();


            err = ERR_SUCCESS;
        }
    }

    public static class ResFileUpload extends CommonRes {
        public String url;
        public int imgWidth;
        public int imgHeight;

        /**
         * On success url is required, and getString throws if it is absent. The width and height
         * stay 0 when the server omits them.
         */
        @Override
        protected void from(JSONObject json) throws Exception {
            if(err != ERR_SUCCESS) return;

            url = json.getString("url");

            if(json.has("img_width"))
                imgWidth = json.getInt("img_width");
            if(json.has("img_height"))
                imgHeight = json.getInt("img_height");

        }
    }

    public static class ReqFileUpload extends CommonReq {
        public File file;
        public byte [] fileData;

        @Override
        protected Res newRes() {
            return new ResFileUpload();
        }

        @Override
        protected HttpReqBuilder to() {
            PostBuilder builder = new PostBuilder();

            builder.put("svc", "fileUpload");
            // A File takes precedence over fileData. If both are null only svc is posted, with no
            // file part.
            if (file != null) {
                builder.put("file", file);
            } else if (fileData != null) {
                builder.put("file", fileData);
            }

            return builder;
        }

    }

    public static class ResEnterItem extends CommonRes {
        public String enterSeq, histSeq, url;

        @Override
        protected void from(JSONObject json) throws Exception {
            if(err != ERR_SUCCESS) return;

            if(json.has("enter_seq")){
                enterSeq = json.getString("enter_seq");
            }
            if(json.has("hist_seq")){
                histSeq = json.getString("hist_seq");
            }
            if(json.has("url")) {
                url = json.getString("url");
            }
        }
    }

    public static class ReqEnterItem extends CommonReq{
        /**
         * Coordinates default to 0, so both are sent as 0 when the caller sets no location.
         */
        public double lat = 0, lon = 0;
        public String eventId, enterType, reserve;
        public Object obj;//any param type



        @Override
        protected Res newRes() {
            return new ResEnterItem();
        }



        @Override
        protected HttpReqBuilder to() {
            GetBuilder builder = new GetBuilder();
            builder.put("svc", "enterItem");
            builder.put("mem_seq", Settings.getString(context, "mem_seq"));
            builder.put("event_id", eventId);
            builder.put("enter_type", enterType);
            // A null reserve is handed to the builder unchanged, as in the other requests.
            builder.put("reserve", reserve);
            builder.put("lat", lat);
            builder.put("lon", lon);


            return builder;
        }
    }

    public static class ResSendCnt extends CommonRes {

        @Override
        protected void from(JSONObject json) throws Exception {
        }
    }

    public static class ReqSendCnt extends CommonReq{
        /**
         * params is sent as one opaque string; any structure inside it is up to the caller.
         */
        public String eventType, params;

        @Override
        protected HttpReqBuilder to() {
            GetBuilder builder = new GetBuilder();
            builder.put("svc", "sendCnt");
            builder.put("mem_seq", Settings.getString(context, "mem_seq"));
            builder.put("event_type", eventType);
            builder.put("params", params);
            return builder;
        }

        @Override
        protected Res newRes() {
            return new ResSendCnt();
        }
    }

    public static class ResGetGameInfo extends CommonRes {

        /**
         * On success errMsg receives the entire response text: the game settings for BubbleGameActivity.
         */
        @Override
        protected void from(JSONObject json) throws Exception {
            // Failure leaves errMsg untouched by this method.
            if(err != ERR_SUCCESS) return;
            errMsg = json.toString();
        }

    }

    public static class ReqGetGameInfo extends CommonReq{
        public String eventId;

        @Override
        protected Res newRes() {
            return new ResGetGameInfo();
        }

        @Override
        protected HttpReqBuilder to() {
            GetBuilder builder = new GetBuilder();
            builder.put("svc", "getGameInfo");
            builder.put("mem_seq", Settings.getString(context, "mem_seq"));
            builder.put("event_id", eventId);
            return builder;
        }

    }
    public static class ResSaveShareImg extends CommonRes {
        public String enterMsg, enterCancelMsg;
        @Override
        protected void from(JSONObject json) throws Exception {
            // Both enter keys must appear together, or getString throws when enter_cancel_msg is
            // missing.
            if(err != ERR_SUCCESS) return;

            if(json.has("enter_msg")) {
                enterMsg = json.getString("enter_msg");
                enterCancelMsg = json.getString("enter_cancel_msg");
            }
        }

    }

    public static class ReqSaveShareImg extends CommonReq{
        public String imgUrl;
        public String reserve;

        @Override
        protected Res newRes() {
            return new ResSaveShareImg();
        }

        @Override
        protected HttpReqBuilder to() {
            GetBuilder builder = new GetBuilder();
            builder.put("svc", "saveShareImg");
            builder.put("mem_seq", Settings.getString(context, "mem_seq"));
            builder.put("reserve", reserve);
            builder.put("img_url", imgUrl);

            return builder;
        }
    }

    /**
     * Uses DownloadRes unchanged, so success depends only on reading the body.
     */
    public static class ResDownloadFile extends DownloadRes {}

    /**
     * Extends Req rather than CommonReq, so it has no retryCnt and needs an absolute url from the
     * caller.
     */
    public static class ReqDownloadFile extends Req{
        public String url;
        public String type;//확장자

        @Override
        protected String getUrl() {
            return url;
        }

        @Override
        protected Res newRes() {
            return new ResDownloadFile();
        }

        @Override
        protected HttpReqBuilder to() {
            // An empty GetBuilder: no parameters are added, so the request goes to url exactly as
            // given.
            return new GetBuilder();
        }
    }


    /**
     * Ignores the JSON content and reports success whenever from is reached.
     */
    public static class ResSuComm extends JSONRes {

        @Override
        protected void from(JSONObject json) throws Exception {
            err = ERR_SUCCESS;
        }
    }

    /**
     * Extends Req directly and posts to a fixed external address, not to the app's domain.
     */
    public static class ReqSuComm extends Req{
        public String datakey;


        @Override
        protected Res newRes() {
            return new ResSuComm();
        }

        @Override
        protected HttpReqBuilder to() {
            PostBuilder builder = new PostBuilder();

            // Posts datakey as the only field, with no svc parameter.
            builder.put("datakey", datakey);

            return builder;
        }

        @Override
        protected String getUrl() {
            return "https://api.flexplatform.net/v1/reward_common.php";
        }
    }


}
