/*
 * Sends one or more API requests as a batch through HttpTaskManager. It adds device, version and
 * token fields to each parameter map and turns each response into code, message and JSON arrays
 * for a ResponseCallback. Each response is also checked for result code 9995, which opens
 * HomeActivity, and for a server version newer than the installed one, which starts an update
 * check. initSslPinning is a separate static setup step that configures SSL for the API host from
 * native strings.
 */
package com.zendarix.ywzz.app.api;

import android.content.Intent;
import android.net.Uri;

import breeze.app.CrashHandler;
import breeze.codec.Base64Util;
import breeze.codec.Md5Util;
import breeze.data.KeyValueMap;
import breeze.task.HttpTaskManager;
import breeze.util.HttpUtil;
import breeze.util.TextUtil;
import breeze.util.ViewEffects;
import breeze.view.ToastHelper;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.Application;
import com.zendarix.ywzz.app.config.UserConfig;
import com.zendarix.ywzz.app.view.home.HomeActivity;
import com.zendarix.ywzz.jni.JNIGetString;

import java.io.ByteArrayInputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient extends HttpTaskManager {

    /**
     * onError returns true when the client should show its standard toast for the status;
     * onSucceed gets arrays indexed like the requested APIs.
     */
    public interface ResponseCallback {
        boolean onError(int status);

        void onSucceed(String[] codes, String[] message, JSONObject[] data) throws JSONException;
    }

    public ApiClient() {
        super(Application.getInstance());
    }

    /**
     * Returns true only for code 9995, after starting HomeActivity in a new task with extra code
     * 1000; the caller then blanks that response's message.
     */
    private boolean handleResultCode(String code) {
        boolean handled = false;
        if ("9995".equals(code)) {
            Intent intent = new Intent(Application.getInstance(), HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("code", 1000);
            Application.getInstance().startActivity(intent);
            handled = true;
        }
        return handled;
    }

    public static void initSslPinning() {
        // Both inputs are Base64 text from native getters, decoded to byte streams;
        // createSslSocketFactory takes each stream followed by another native string.
        ByteArrayInputStream privatePfx = new ByteArrayInputStream(Base64Util.decode(JNIGetString.h().getBytes()));
        ByteArrayInputStream certificate = new ByteArrayInputStream(Base64Util.decode(JNIGetString.j().getBytes()));
        try {
            HttpUtil.setSslConfig(HttpUtil.createSslSocketFactory(privatePfx, JNIGetString.i(), certificate, JNIGetString.k()),
                    new URL("https://api.app.example").getHost());
        } catch (Exception e) {
            // A failure while building the factory or parsing the URL is only printed, so startup
            // continues without this configuration.
            e.printStackTrace();
        }
    }

    public void request(String api, KeyValueMap parameter, ResponseCallback callback) {
        request(new String[]{api}, new KeyValueMap[]{parameter}, callback);
    }

    /**
     * apis and parameters are paired by index: queries[i] is built from the i-th map and logged
     * with apis[i].
     */
    public void request(final String[] apis, KeyValueMap[] parameters, final ResponseCallback callback) {
        String[] queries = new String[apis.length];
        int i = 0;
        for (KeyValueMap parameter : parameters) {
            // These common fields overwrite any caller values under the same keys, and the
            // caller's map is changed in place.
            parameter.put("os", "Android");
            parameter.put("dn", Application.deviceId);
            parameter.put("ov", Application.osVersion);
            parameter.put("av", Application.appVersion);
            parameter.put("token", UserConfig.getToken());

            // A password value is replaced with its MD5 digest before encoding, so callers pass it
            // in plain form.
            if (parameter.containsKey("password")) {
                parameter.put("password", Md5Util.md5(parameter.getString("password", "").getBytes()));
            }
            // Paged requests without an explicit size get pageSize 20.
            if (parameter.containsKey("pageNumber") && !parameter.containsKey("pageSize")) {
                parameter.put("pageSize", String.valueOf(20));
            }
            queries[i] = TextUtil.mapToQueryString(parameter);
            CrashHandler.logError("Request", "API:" + apis[i] + " Parameter:" + queries[i]);
            i++;
        }
        downloadAll(apis, queries, null, true, "utf-8", -1, new TaskListener() {
            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public void onStatus(int status) {
                for (String api : apis) {
                    CrashHandler.logError("Request", "API:" + api + " onError:" + status);
                }
                // A toast appears only when the callback returns true, and only for status 0
                // (network), 1 (data) or -1 (server); other statuses show nothing.
                if (callback.onError(status)) {
                    switch (status) {
                        case 0:
                            ToastHelper.show(getContext(), ViewEffects.getString(getContext(), R.string.message_network_error));
                            break;
                        case 1:
                            ToastHelper.show(getContext(), ViewEffects.getString(getContext(), R.string.message_data_error));
                        break;
                        case -1:
                            ToastHelper.show(getContext(), ViewEffects.getString(getContext(), R.string.message_server_error));
                            break;
                    }
                }
            }

            @Override
            public void onCache(String[] responses, KeyValueMap[] responseHeaders) {
                for (int i = 0; i < apis.length; i++) {
                    CrashHandler.logError("Request", "API:" + apis[i] + " onSucceed:" + responses[i]);
                }
                try {
                    String[] codes = new String[apis.length];
                    String[] messages = new String[apis.length];
                    JSONObject[] jsons = new JSONObject[apis.length];
                    int i = 0;
                    for (String response : responses) {
                        JSONObject json = new JSONObject(response);
                        // code is required, while message falls back to the empty string.
                        codes[i] = json.getString("code");
                        if (json.has("message")) {
                            messages[i] = json.getString("message");
                        } else {
                            messages[i] = "";
                        }
                        jsons[i] = json;

                        if(handleResultCode(codes[i])) {
                            messages[i] = "";
                        }
                        // Example: with an installed versionCode of 5 and AC "7",
                        // checkUpdate(false) runs unless the request path equals the last-version
                        // endpoint's path. Only paths are compared, so host and query are ignored,
                        // and a batch can trigger one check per response.
                        int serverVersion = Integer.valueOf(json.getJSONObject("version").getString("AC"));
                        if (!Uri.parse(apis[i]).getPath().equals(Uri.parse(ApiUrls.appLastVersionUrl).getPath())) {
                            if (Application.versionCode < serverVersion) {
                                Application.updateApi.checkUpdate(false);
                            }
                        }
                        i += 1;
                    }
                    // A JSONException thrown by onSucceed is also caught below and reported as
                    // status 1.
                    callback.onSucceed(codes, messages, jsons);
                } catch (JSONException e) {
                    onStatus(1);
                }
            }

            @Override
            public void onSuccess(String[] urls, KeyValueMap[] responseHeaders) {

            }
        });
    }
}
