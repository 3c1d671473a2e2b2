package com.braravo.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.braravo.LoginActivity;
import com.braravo.R;
import com.braravo.data.UserPrefs;
import com.braravo.messages.MessageDetails;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

public class FcmMessagingService extends FirebaseMessagingService {

    private String channelId = "channel_general";
    private NotificationCompat.Builder notificationBuilder = null;

    /**
     * Function to build notification
     *
     * @param notifyId Notification id
     * @param intent   Intent
     * @param title    title
     * @param message  message
     */
    private void showNotification(int notifyId, Intent intent, String title, String message) {
        // create pending intent
        PendingIntent pendingIntentDetails = PendingIntent.getActivity(this, notifyId, intent, PendingIntent.FLAG_ONE_SHOT);

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(message);
        notificationBuilder.setStyle(bigTextStyle);

        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);//Small icon

        //large icon
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round));

        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);//heads up
        notificationBuilder.setAutoCancel(true); //remove after click
        notificationBuilder.setContentIntent(pendingIntentDetails); //set intent

        // notify
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(notifyId, notificationBuilder.build());
    }

    /**
     * Function to create notification channel
     * This needs to be done first when the app is opened to generate the channel to which the notification will be built
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.notif_channel_general_name);
            String description = getString(R.string.notif_channel_general_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

            //channel is set
            notificationBuilder.setChannelId(channelId);
        }
    }

    /**
     * Stores each new push key where UserPrefs.getFcmToken reads it; the intern home posts it.
     */
    @Override
    public void onNewToken(String token) {
        new UserPrefs(this).setFcmToken(token);
    }

    /**
     * function to receive FCM messages
     *
     * @param remoteMessage received message
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        int notificationId = (int) (new Date().getTime()/1000 % Integer.MAX_VALUE);

        //Log notification to console
        Log.d("NOTIFICATION", remoteMessage.getData().toString());

        //Get notification body
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        //get notification message
        String msgBody = (notification != null) ? remoteMessage.getNotification().getBody() : "";

        String title = (notification != null) ? notification.getTitle() : "";

        //put data into intent
        // get the notification fired; a push of no known type opens the app
        Intent intent = new Intent(this, LoginActivity.class);

        if (!remoteMessage.getData().isEmpty() || notification != null) {
            String notifType = remoteMessage.getData().get("notif_type");
            if ("general".equalsIgnoreCase(notifType)) {

                String type = remoteMessage.getData().get("type");
                String dateCreated = remoteMessage.getData().get("date_created");
                msgBody = remoteMessage.getData().get("message");
                String sender = remoteMessage.getData().get("sender");
                String receiver = remoteMessage.getData().get("receiver");
                title = remoteMessage.getData().get("full_name");

                intent = new Intent(this, MessageDetails.class);
                //put values into intent
                intent.putExtra("message", msgBody);
                intent.putExtra("date_created", dateCreated);
                intent.putExtra("sender", title);
                intent.putExtra("receiver", receiver);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            if ("update".equalsIgnoreCase(notifType)) {
                title = remoteMessage.getData().get("messageTitle");
                msgBody = remoteMessage.getData().get("messageDetail");
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_link)));
            }

            notificationBuilder = new NotificationCompat.Builder(this);

            createNotificationChannel();
            showNotification(notificationId, intent, title, msgBody);
        }
    }
}
