/*
 * Turns each incoming Firebase data message into a system notification. onMessageReceived wraps
 * the message's data map in an FCMDataRecieved and hands it to sendNotification. sendNotification
 * builds a common notification, then picks one of four kinds (order status, GPS, campaign, voucher
 * campaign) to decide the tap target and notification id. Messages that match none of the kinds
 * are dropped. Order-status and GPS messages open HomeScreen with a tracker redirect URL built
 * from the navigation graph URL kept in shared preferences, and voucher messages open
 * VoucherActivity with the voucher details.
 */
package com.privira.wrapper.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import au.com.bralenor.olo.android.app.Configuration;
import au.com.bralenor.olo.android.app.R;
import au.com.bralenor.olo.android.app.model.FCMDataRecieved;
import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.privira.wrapper.activity.HomeScreen;
import com.privira.wrapper.activity.VoucherActivity;
import com.privira.wrapper.data.TrackerStatusDataStore;
import com.privira.wrapper.utility.Constant;

import java.util.Map;

public class FcmListenerService extends FirebaseMessagingService {

    private final static String TAG = FcmListenerService.class.getSimpleName();

    /**
     * Shared by the order-status and GPS kinds, so a newer tracker notification replaces the
     * earlier one instead of stacking.
     */
    private static final int POLLING_NOTIFICATION_ID = 100;
    /**
     * Shared by both campaign kinds, so a new campaign notification replaces the previous campaign
     * one but not the tracker one.
     */
    private static final int CAMPAIGN_NOTIFICATION_ID = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Logging("onMessageReceived", remoteMessage.getData().toString());

        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            Logging("print remoteMessage.getData()","key: "+entry.getKey()+" value: "+entry.getValue());
        }

        FCMDataRecieved fcmDataRecieved = new FCMDataRecieved(remoteMessage.getData());
        Logging("onMessageReceived", fcmDataRecieved.toString());

        sendNotification(fcmDataRecieved);

    }

    private void sendNotification(FCMDataRecieved fcmDataRecieved) {

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Bitmap largeIcon =
                BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_launcher);

        // The channel id must match the one created below for Android O and later, or the
        // notification is not shown there. The content text starts as the received message and may
        // be replaced in the order-status branch.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "OrderingNotification")
                .setSmallIcon(R.drawable.ic_stat_notification_icon)
                .setLargeIcon(largeIcon)
                .setContentTitle(getString(au.com.bralenor.PizzaChef.R.string.app_name))
                .setContentText(fcmDataRecieved.message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setDefaults(Notification.DEFAULT_ALL)
                .setLights(Color.WHITE, 500, 500);

        // Defaults to the tracker id; only the two campaign branches switch it.
        int idMessageId = POLLING_NOTIFICATION_ID;

        //If this flag is true, we are getting an OrderStatus FCM Message which has a orderstatus code and we don't want the user
        //to be navigated to the HomeScreen, but instead tooo a specifc HomeScreen where the user canbe  navigated to the tracker screen
        //after landsing on the HomeScreen
        if(fcmDataRecieved.orderStatusOnly()){

            Logging("orderStatusOnly", "");

            Intent notificationIntent = new Intent(this, HomeScreen.class);

            String urlGraphRedirect;
            String urlGraphBase =  SharedPrefUtil.getStringFromSharedPref(this, SharedPrefUtil.NAVIGATION_GRAPH_URL);

            // The redirect extra is added only when both the graph base URL and the order id are
            // non-empty; otherwise HomeScreen opens with no redirect. Example: base B, language en
            // and order 42 give B/en/ followed by the TrackerOrder constant and then 42, with no
            // separator before the id.
            if((urlGraphBase!=null)&&(!urlGraphBase.isEmpty())){

                if (!TextUtils.isEmpty(fcmDataRecieved.orderId)){

                    Logging("orderStatusOnly", "with orderId: "+fcmDataRecieved.orderId);

                    urlGraphRedirect = urlGraphBase+
                            "/" + Configuration.LANGUAGE+
                            "/" + Constant.TrackerOrder+
                            fcmDataRecieved.orderId;

                    notificationIntent.putExtra(Constant.TrackerRedirect,urlGraphRedirect);
                }
            }else{
                SharedPrefUtil.getOLOHomeUrlFromSharedPref(this);
            }

            Logging("orderStatusOnly", "orderStatus: "+fcmDataRecieved.orderStatus);

            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Every branch uses request code 0. For the HomeScreen branches Android treats these
            // as the same PendingIntent, because extras are ignored when matching, so
            // FLAG_UPDATE_CURRENT swaps in the newest redirect extra.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            try {
                // A numeric status code is mapped to a readable title, which also replaces message
                // so the expanded text at the end matches it. A non-numeric or missing status
                // throws NumberFormatException, and the raw status string is shown instead while
                // message keeps its received value for the expanded text.
                fcmDataRecieved.message = TrackerStatusDataStore.GetTrackerStatusTitle(Integer.parseInt(fcmDataRecieved.orderStatus), this);
                notificationBuilder.setContentText(fcmDataRecieved.message);
            } catch (NumberFormatException e) {
                notificationBuilder.setContentText(fcmDataRecieved.orderStatus);
            }

            //make new pending intent with FLAG_UPDATE_CURRENT so that the map fills pre loaded with the orderId
            notificationBuilder.setContentIntent(pendingIntent);

        }else if(fcmDataRecieved.GPSNotificationMessageOnly()){

            Logging("GPSNotificationMessageOnly", "");

            Intent notificationIntent = new Intent(this, HomeScreen.class);

            String urlGraphBase =  SharedPrefUtil.getStringFromSharedPref(this, SharedPrefUtil.NAVIGATION_GRAPH_URL);
            String urlGraphRedirect;

            // Unlike the order-status branch, a redirect extra is always set here: with no graph
            // base URL it falls back to the OLO home URL, and the order id is appended without
            // checking that it is present.
            if((urlGraphBase!=null)&&(!urlGraphBase.isEmpty())){
                urlGraphRedirect = urlGraphBase+
                        "/" + Configuration.LANGUAGE+
                        "/" + Constant.TrackerOrder+
                        fcmDataRecieved.orderId;
            }else{

                urlGraphRedirect = SharedPrefUtil.getOLOHomeUrlFromSharedPref(this);
            }

            notificationIntent.putExtra(Constant.TrackerRedirect,urlGraphRedirect);

            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            //make new pending intent with FLAG_UPDATE_CURRENT so that the map fills pre loaded with the orderId
            notificationBuilder.setContentIntent(pendingIntent);

        }else if(fcmDataRecieved.campaignNotificationMessageOnly()){
            Logging("campaignNotificationMessageOnly", "");

            idMessageId = CAMPAIGN_NOTIFICATION_ID;

            // Opens HomeScreen with no extras.
            Intent notificationIntent = new Intent(this, HomeScreen.class);

            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setContentIntent(pendingIntent);
        }else if(fcmDataRecieved.campaignNotificationForVoucherActivity()){
            Logging("campaignNotificationForVoucherActivity", "");

            idMessageId = CAMPAIGN_NOTIFICATION_ID;

            Intent notificationIntent = new Intent(this, VoucherActivity.class);

            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The voucher details travel to VoucherActivity under the keys VoucherCode,
            // StoreNumber and ServiceMethod.
            Bundle bundle = new Bundle();
            bundle.putString("VoucherCode", fcmDataRecieved.voucherCode);
            bundle.putSerializable("StoreNumber", fcmDataRecieved.storeNoStr);
            bundle.putString("ServiceMethod", fcmDataRecieved.serviceMethod);
            notificationIntent.putExtras(bundle);

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setContentIntent(pendingIntent);

        }else{
            // A message of no known kind produces no notification.
            return;
        }

        // BigTextStyle lets the expanded notification show the whole message rather than only the
        // one-line content text.
        Notification androidOneNotification = new NotificationCompat.BigTextStyle(
                notificationBuilder).bigText(fcmDataRecieved.message).build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O. Creating a channel whose id already exists is
        // allowed, so doing this on every message keeps the single OrderingNotification channel
        // rather than adding new ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(au.com.bralenor.PizzaChef.R.string.app_name);
            String description = "";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("OrderingNotification", name, importance);
            mChannel.setDescription(description);
            notificationManager.createNotificationChannel(mChannel);
        }

        notificationManager.notify(idMessageId, androidOneNotification);
    }

    /**
     * The body is empty, so every Logging call in this class writes nothing.
     */
    private void Logging(String TAG, String msg) {
    }
}
