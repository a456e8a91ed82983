/*
 * Maps each SDK server endpoint to a static method that posts its parameters under that service
 * name and returns the parsed JSON reply. All the methods share post, which builds a form body,
 * appends the service name to the base URL, runs the call synchronously on one shared client and
 * parses the response body. Network errors surface as IOException and a body that is not JSON
 * surfaces as JSONException; callers read the "result" flag themselves.
 */
package com.torrora.android.sdk.net;

import com.torrora.android.sdk.SdkConfig;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK 服务器接口。每个接口 POST 表单参数，返回服务器的 JSON 应答，
 * 形如 {"result":true,"data":…} 或 {"result":false,"error":{"id":…,"message":…}}。
 * 请求会阻塞，只能在后台线程调用。
 */
public class ApiRequests {

    /**
     * Shared by every request; a stalled connect or read blocks the calling thread for up to 15
     * seconds each.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    public static JSONObject init(Map<String, String> params) throws IOException, JSONException {
        return post("init", params);
    }

    public static JSONObject loginByToken(Map<String, String> params) throws IOException, JSONException {
        return post("loginByToken", params);
    }

    public static JSONObject login(Map<String, String> params) throws IOException, JSONException {
        return post("login", params);
    }

    public static JSONObject register(Map<String, String> params) throws IOException, JSONException {
        return post("register", params);
    }

    public static JSONObject loginRandom(Map<String, String> params) throws IOException, JSONException {
        return post("loginRandom", params);
    }

    public static JSONObject loginByThirdParty(Map<String, String> params) throws IOException, JSONException {
        return post("loginByThirdParty", params);
    }

    public static JSONObject bindThirdParty(Map<String, String> params) throws IOException, JSONException {
        return post("bindThirdParty", params);
    }

    public static JSONObject checkVisitor(Map<String, String> params) throws IOException, JSONException {
        return post("checkVisitor", params);
    }

    public static JSONObject loginByCdkey(Map<String, String> params) throws IOException, JSONException {
        return post("loginByCdkey", params);
    }

    public static JSONObject bindEmail(Map<String, String> params) throws IOException, JSONException {
        return post("bindEmail", params);
    }

    public static JSONObject resetPassword(Map<String, String> params) throws IOException, JSONException {
        return post("resetPassword", params);
    }

    public static JSONObject sendEmailCode(Map<String, String> params) throws IOException, JSONException {
        return post("sendEmailCode", params);
    }

    public static JSONObject getUserAgreement(Map<String, String> params) throws IOException, JSONException {
        return post("getUserAgreement", params);
    }

    public static JSONObject createOrder(Map<String, String> params) throws IOException, JSONException {
        return post("createOrder", params);
    }

    public static JSONObject verifyGooglePlay(Map<String, String> params) throws IOException, JSONException {
        return post("verifyGooglePlay", params);
    }

    public static JSONObject submitRole(Map<String, String> params) throws IOException, JSONException {
        return post("submitRole", params);
    }

    private static JSONObject post(String service, Map<String, String> params) throws IOException, JSONException {
        FormBody.Builder body = new FormBody.Builder();
        // Each map entry becomes one form field with its key and value unchanged.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            body.add(entry.getKey(), entry.getValue());
        }
        // The base URL and the service name are joined with no separator, so base "…/api/" with
        // service "login" gives "…/api/login".
        Request request = new Request.Builder().url(SdkConfig.getServerUrl() + service).post(body.build()).build();
        // The HTTP status is not checked: whatever body comes back is parsed, and
        // try-with-resources closes the response even when parsing throws.
        try (Response response = client.newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }
}
