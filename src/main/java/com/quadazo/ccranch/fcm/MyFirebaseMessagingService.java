/*
 * Turns incoming push data into either a stored fob id or a system notification, and keeps the
 * device's push token current. onMessageReceived checks the data payload's keys and hands any
 * displayable message to sendNotification. sendNotification picks the screen to open, wraps it in
 * a PendingIntent and posts the notification. onNewToken saves each new token and, when a user
 * token is stored, starts UpdateDeviceTokenService to send it to the server. sendNotification
 * reads the notificationManager field that onMessageReceived sets first, so it only works after a
 * message has been received.
 */
package com.quadazo.ccranch.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.quadazo.ccranch.R;
import com.quadazo.ccranch.activity.MainActivity;
import com.quadazo.ccranch.activity.SplashActivity;
import com.quadazo.ccranch.app.UserPreferences;
import com.quadazo.ccranch.nordic.BLEUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "FirebaseMessagingServic";
    private NotificationManager notificationManager;
    /**
     * Holds the id of the latest notification; each sendNotification call overwrites it with a
     * time-based value used as request code, group key and notification id.
     */
    private int count  = 0;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        super.onMessageReceived(remoteMessage);
        // Stored in the field because sendNotification posts through it rather than fetching its
        // own.
        notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        UserPreferences userPreferences = UserPreferences.getInstance();
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0)
        {
            Log.e("NOTIFICATION", "getData = " + new Gson().toJson(remoteMessage.getData()));
            Log.w(TAG, remoteMessage.getData().toString());
            // The first matching branch wins, in this order: fob-id update, any category, arn with
            // item_type, arn alone, url, message; a payload with none of these keys is ignored. A
            // ROLE_FOB_IDS_UPDATED category without fob_ids falls to the category branch and is
            // shown as a notification.
            if(remoteMessage.getData().containsKey("category") && remoteMessage.getData().containsKey("fob_ids") &&
                    remoteMessage.getData().get("category").equalsIgnoreCase("ROLE_FOB_IDS_UPDATED")){
                try {
                    // fob_ids is parsed as JSON array text and only index 0 is kept, so
                    // "[\"A1\",\"B2\"]" stores "A1"; an empty array or malformed text throws
                    // JSONException, caught below, and nothing is stored.
                    JSONArray jsonArray = new JSONArray(remoteMessage.getData().get("fob_ids"));
                    userPreferences.setFobID(jsonArray.get(0).toString());
                    BLEUtils.showLog("FOBID SINGLE ITEM"+jsonArray.get(0).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (remoteMessage.getData().containsKey("category")) {
                sendNotification(remoteMessage.getData().get("body"), remoteMessage.getData().get("category"), "", "","");
            } else if (remoteMessage.getData().containsKey("arn") && remoteMessage.getData().containsKey("item_type")) {
                sendNotification(remoteMessage.getData().get("body"), "", remoteMessage.getData().get("arn"), "",remoteMessage.getData().get("item_type"));
            }else if (remoteMessage.getData().containsKey("arn") ) {
                sendNotification(remoteMessage.getData().get("body"), "", remoteMessage.getData().get("arn"), "","");
            } else if (remoteMessage.getData().containsKey("url")) {
                sendNotification(remoteMessage.getData().get("body"), "", "", remoteMessage.getData().get("url"),"");
            } else if (remoteMessage.getData().containsKey("message")) {
                // The message key only selects this branch; the text shown still comes from body,
                // which is null if the payload has none.
                sendNotification(remoteMessage.getData().get("body"), "", "", "","");
            }

        }
    }

    /**
     * Empty strings mean "not set" for category, arn, url and ItemKey; url decides between an
     * in-app screen and a view intent.
     */
    private void sendNotification(final String message, final String category, final String arn, final String url, final String ItemKey) {

        Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(500);

        UserPreferences userPreferences = UserPreferences.getInstance();
        String authToken = userPreferences.getUserToken();
        Intent intent;
        // Without a url the target is SplashActivity, switched to MainActivity with routing extras
        // when a user token is stored; with a url the system opens it through ACTION_VIEW.
        if (TextUtils.isEmpty(url)) {
            intent = new Intent(this, SplashActivity.class);
            // Unique action so separate notification intents are not treated as the same one.
            intent.setAction(Long.toString(System.currentTimeMillis()));
            if (!TextUtils.isEmpty(authToken)) {
                intent = new Intent(this, MainActivity.class);

                // Only non-empty values become extras, so the receiving activity finds the key
                // absent rather than holding an empty string.
                if (category != null && !category.equalsIgnoreCase(""))
                    intent.putExtra("category", category);

                if (arn != null && !arn.equalsIgnoreCase(""))
                    intent.putExtra("arn", arn);

                if (ItemKey != null && !ItemKey.equalsIgnoreCase(""))
                    intent.putExtra("itemType", ItemKey);
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
        }
        // The cast keeps the low 32 bits of the clock, so the value can be negative:
        // 1,000,000,000,000 ms becomes -727379968, and count is -727379967. Two notifications in
        // the same millisecond get the same id, and the second replaces the first.
        count = (int) System.currentTimeMillis() + 1;
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = null;
        // Android 12 and later require an explicit mutability flag, hence FLAG_IMMUTABLE; older
        // versions pass no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Each notification's own id is its request code, so FLAG_UPDATE_CURRENT updates only
            // its own pending intent, not those of the notifications still shown.
            pendingIntent = PendingIntent.getActivity(
                    this, count /* Request code */, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else {
            pendingIntent = PendingIntent.getActivity(
                    this, count /* Request code */, intent,
                    0);
        }

        // Every notification uses this one channel; on Android 8 and later it is created below
        // before notify, and creating it again with the same id is allowed.
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = getString(R.string.app_name);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText(message)
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .setGroup("" + count)
                .setLights(Color.GREEN, 500, 500)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setVibrate(new long[]{ 500, 500})
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pendingIntent);

        // Expanded view shows the whole body instead of one truncated line.
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify(count, builder.build());
    }

    @Override
    public void onNewToken(String s) {
        // The token is always saved; the server is only told when a user token shows someone is
        // logged in.
        super.onNewToken(s);
        Log.e(TAG, "Refreshed token received");
        UserPreferences userPreferences = UserPreferences.getInstance();
        userPreferences.setDeviceToken(s);
        if (!TextUtils.isEmpty(userPreferences.getUserToken())) {
            Log.i(TAG, "onTokenRefresh: user already login");
            Intent intentupdateToken=new Intent(this, UpdateDeviceTokenService.class);
            startService(intentupdateToken);
        }
    }

}
