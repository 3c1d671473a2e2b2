package com.braravo.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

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
        int requestCode = notifyId;
        PendingIntent pendingIntentDetails = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);

        notificationBuilder.k(title);
        notificationBuilder.j(message);

        NotificationCompat.c_2 bigTextStyle = new NotificationCompat.c_2();
        bigTextStyle.h(message);
        notificationBuilder.w(bigTextStyle);

        notificationBuilder.u(R.mipmap.ic_launcher);//Small icon

        //large icon
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round));

        notificationBuilder.l(1);//heads up
        notificationBuilder.f(true); //remove after click
        notificationBuilder.i(pendingIntentDetails); //set intent

        // notify
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(notifyId, notificationBuilder.b());
    }

    /**
     * Function to create notification channel
     * This needs to be done first when the app is opened to generate the channel to which the notification will be built
     */
    private void createNotificationChannel2() {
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
            notificationBuilder.g(channelId);
        }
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
        Log.d("NOTIFICATION", remoteMessage.e().toString());

        //Get notification body
        RemoteMessage.Notification notification = remoteMessage.g();
        //get notification message
        String msgBody = (notification != null) ? remoteMessage.g().a() : "";

        String title = "";

        //put data into intent
        // get the notification fired
        Intent intent = null;

        if (!remoteMessage.e().isEmpty()) {
            String notifType = remoteMessage.e().get("notif_type");
            if (notifType.equalsIgnoreCase("general")) {

                String type = remoteMessage.e().get("type");
                String dateCreated = remoteMessage.e().get("date_created");
                msgBody = remoteMessage.e().get("message");
                String sender = remoteMessage.e().get("sender");
                String receiver = remoteMessage.e().get("receiver");
                title = remoteMessage.e().get("full_name");

                intent = new Intent(this, MessageDetails.class);
                //put values into intent
                intent.putExtra("message", msgBody);
                intent.putExtra("date_created", dateCreated);
                intent.putExtra("sender", title);
                intent.putExtra("receiver", receiver);

                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            if (notifType.equalsIgnoreCase("update")) {
                title = remoteMessage.e().get("messageTitle");
                msgBody = remoteMessage.e().get("messageDetail");
                UserPrefs prefs = new UserPrefs(this);
            }

            notificationBuilder = new NotificationCompat.Builder(this);

            createNotificationChannel2();
            showNotification(notificationId, intent, title, msgBody);
        }
    }
}
