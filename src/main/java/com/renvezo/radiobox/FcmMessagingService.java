/*
 * Receives Firebase Cloud Messaging data messages and turns those of type "notification" into a
 * system notification that opens MainActivity with the message fields as extras. onCreate
 * registers the notification channel on Android 8.0 and later, and showNotification posts to the
 * same channel id, so the two strings must stay equal. A new registration token queues the token
 * update through JobService. The other callbacks only log.
 */
package com.renvezo.radiobox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.naij.radio.R;

import java.util.Map;

public class FcmMessagingService extends FirebaseMessagingService {
    private NotificationManagerCompat notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = NotificationManagerCompat.from(this);
        // Channels exist only from API 26 on. On older versions NotificationCompat ignores the
        // builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String CHANNEL_ID = "com.renvezo.radiobox.FcmMessagingService.CHANNEL_ID";
            String name = "Message";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (null != notificationManager)
                notificationManager.createNotificationChannel(mChannel);
        }
    }

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // Only String values are kept, and routing keys are dropped (google.*, gcm.*, from,
        // message_type, collapse_key).
        Map<String, String> data = message.getData();
        // A message without data fields is logged and dropped.
        if (data == null || data.isEmpty()) {
            Log.i("FcmMessagingService", "onMessageReceived: " + message.getFrom() + ": empty data");
            return;
        }

        final String type = data.get("type");
        if (TextUtils.isEmpty(type)) {
            Log.w("FcmMessagingService", "onMessageReceived: empty message type value");
            return;
        }

        Log.v("FcmMessagingService", "onMessageReceived: " + data.toString());

        // Only the "notification" type has a handler. Any other type is logged above and then
        // ignored.
        switch (type) {
            case "notification":
                showNotification(data);
                break;
        }
    }

    @Override
    public final void onDeletedMessages() {
        super.onDeletedMessages();
        Log.v("FcmMessagingService", "onDeletedMessages");
    }

    @Override
    public final void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
        Log.v("FcmMessagingService", "onMessageSent: " + msgId);
    }

    @Override
    public final void onSendError(String msgId, Exception exception) {
        super.onSendError(msgId, exception);
        Log.w("FcmMessagingService", "onSendError: " + msgId, exception);
    }

    @Override
    public final void onNewToken(String token) {
        super.onNewToken(token);
        JobService.enqueue(this, Worker.createUpdateFcmTokenIntent());
    }

    private void showNotification(Map<String, String> data) {
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, "com.renvezo.radiobox.FcmMessagingService.CHANNEL_ID");
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setCategory(NotificationCompat.CATEGORY_PROMO);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // With when set to 0 and showWhen turned off, no timestamp is shown.
        builder.setWhen(0L);
        builder.setShowWhen(false);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        builder.setAutoCancel(true);

        builder.setContentTitle(data.get("title"));

        // Every data field, title and body included, is copied into the extras of the launch
        // intent for MainActivity.
        Bundle bundle = new Bundle(data.size());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_CANCEL_CURRENT replaces an earlier pending intent with request code 0, so a tap
        // opens MainActivity with the extras of the latest message. FLAG_IMMUTABLE stops other
        // apps from filling in the intent.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pIntent);

        String body = data.get("body");
        String text = data.get("text");

        // A non-empty body wins and is shown expanded with high priority. Text applies only when
        // there is no body, with an optional subtext. With neither, only the title is shown.
        if (!TextUtils.isEmpty(body)) {
            builder.setContentText(body);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        } else if (!TextUtils.isEmpty(text)) {
            builder.setContentText(text);
            String subtext = data.get("subtext");
            if (!TextUtils.isEmpty(subtext))
                builder.setSubText(subtext);
        }

        Notification notification = builder.build();
        // Posting under the fixed tag "news" and id 15 replaces this service's previous
        // notification instead of adding a new one.
        notificationManager.notify("news", 15, notification);
    }
}
