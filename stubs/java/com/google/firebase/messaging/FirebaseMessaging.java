// Stand-in for Firebase Messaging's FirebaseMessaging (com.google.firebase.messaging), which no registry
// serves: the registration token is made on the device (a random UUID) and kept for the process. Standing in for
// the push service's link, it asks the URL that the system property messaging.pushUrl names (the game server
// stand-in's /push) every second for this token's messages, and hands each to the app's messaging service as a
// MESSAGING_EVENT intent whose extras are the message.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging() {
        Thread poller = new Thread(this::poll, "FirebaseMessaging");
        poller.setDaemon(true);
        poller.start();
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }

    private void poll() {
        while (true) {
            try {
                Thread.sleep(1000);
                String pushUrl = System.getProperty("messaging.pushUrl");
                if (pushUrl == null) continue;
                try (Reader in = new InputStreamReader(new URL(pushUrl + "?token=" + token).openStream(), StandardCharsets.UTF_8)) {
                    for (JsonElement message : JsonParser.parseReader(in).getAsJsonArray()) {
                        deliver(message.getAsJsonObject());
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                // the push service is away: ask again
            }
        }
    }

    private static void deliver(JsonObject message) {
        Context context = ActivityThread.currentApplication();
        Intent intent = new Intent(FirebaseMessagingService.MESSAGING_EVENT).setPackage(context.getPackageName());
        for (Map.Entry<String, JsonElement> entry : message.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue().getAsString());
        }
        new Handler(Looper.getMainLooper()).post(() -> context.startService(intent));
    }
}
