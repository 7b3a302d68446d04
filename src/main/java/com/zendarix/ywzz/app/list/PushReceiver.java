/*
 * Turns an incoming push text message into a local notification that opens StartTools with the
 * message's jump type and value as extras. It then sets UserConfig's messageRed flag and posts the
 * Code_MyCenter_Refresh event. The message must be JSON with jumpType, jumpValue and desc. If any
 * of these is missing or the text is not JSON, the exception is printed and nothing is shown.
 */
package com.zendarix.ywzz.app.list;

import android.app.PendingIntent;
import android.content.Intent;

import breeze.events.EventBus;

import com.zendarix.ywzz.app.Application;
import com.zendarix.ywzz.app.config.UserConfig;
import com.zendarix.ywzz.app.tools.LocalDataManager;
import com.zendarix.ywzz.app.tools.StartTools;

import org.json.JSONException;
import org.json.JSONObject;

import xgpush.listener.TextMessageListener;

public class PushReceiver implements TextMessageListener {
    @Override
    public void onMessage(String message) {
        try {
            JSONObject msg = new JSONObject(message);
            Intent intent=new Intent();
            intent.setClass(Application.getInstance(), StartTools.class);
            intent.putExtra("type",msg.getString("jumpType"));
            intent.putExtra("value",msg.getString("jumpValue"));
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for every message,
            // so each new message replaces the extras that an earlier notification would open
            // with.
            PendingIntent pendingIntent=PendingIntent.getActivity(Application.getInstance(),0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
            LocalDataManager.showNotification(Application.getInstance(),msg.getString("desc"),pendingIntent,true);
            UserConfig.setMessageRed(true);
            EventBus.post("Code_MyCenter_Refresh");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
