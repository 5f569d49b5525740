/*
 * Turns incoming GCM data messages into a status-bar notification and an in-app refresh broadcast.
 * onHandleIntent runs on the IntentService worker thread and passes only data messages that carry
 * extras to handleIncomingMessage, then calls GcmBroadcastReceiver.completeWakefulIntent.
 * handleIncomingMessage picks the target screen from the notification_type extra and stores the
 * matching PendingIntent in the contentIntent field. It then broadcasts the REFRESH action through
 * updateInfo, and sendNotification posts a notification whose tap fires that PendingIntent.
 */
package com.melnetix.android.studyspace.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.melnetix.android.studyspace.R;
import com.melnetix.android.studyspace.helpers.PreferenceHelper;
import com.melnetix.android.studyspace.screens.activities.MainActivity;
import com.melnetix.android.studyspace.screens.activities.MessagesActivity;
import com.melnetix.android.studyspace.screens.activities.UserGroupDetailsActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

    /**
     * One fixed id, so each new push replaces the notification already shown instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;

    /**
     * Set by handleIncomingMessage and read by sendNotification; as a field it keeps its value
     * across intents handled by the same service instance.
     */
    private PendingIntent contentIntent;
    private NotificationCompat.Builder builder;

    /**
     * Values of the notification_type extra; each selects the screen a tap opens.
     */
    private static final String TYPE_NEW_MESSAGE = "new_message";
    private static final String TYPE_NEW_GROUP_MEMBER = "new_group_member";
    private static final String TYPE_NEW_SURVEY = "new_survey";

    private static final String GROUP_ID_KEY  = "group_id";
    private static final String SURVEY_ID_KEY  = "survey_id";
    private static final String MESSAGE_ID_KEY  = "message_id";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);

        // Intents with empty extras, and message types other than a data message, skip handling
        // and go straight to completeWakefulIntent.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                handleIncomingMessage(extras);
            }
        }

        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void handleIncomingMessage(Bundle extras) {
        String regId = PreferenceHelper.getGcmRegId();
        // Pushes are dropped until a GCM registration id has been stored.
        if(TextUtils.isEmpty(regId)){
            return;
        }

        String notificationType = extras.getString("notification_type");
        String title = null;
        String message = null;
        if(TextUtils.isEmpty(notificationType)){
            return;
        }

        Intent intent = new Intent();

        // Each type uses its own request code (0, 1, 2), so the system keeps the three pending
        // intents apart. A type outside these three matches no case and leaves contentIntent as an
        // earlier intent set it, or null, but the notification is still posted.
        switch (notificationType){
            case TYPE_NEW_MESSAGE:
                intent.setClass(this, MessagesActivity.class);
                contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
                updateInfo(0);
                break;
            case TYPE_NEW_GROUP_MEMBER:
                intent.setClass(this, UserGroupDetailsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("type", 1);
                // A group_id extra that is missing or not a decimal integer makes Integer.valueOf
                // throw here, before any notification.
                bundle.putInt("group_id", Integer.valueOf(extras.getString(GROUP_ID_KEY)));
                intent.putExtras(bundle);

                // FLAG_UPDATE_CURRENT puts this push's group into the pending intent kept from an
                // earlier one, so a tap opens this group.
                contentIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                updateInfo(0);
                break;
            case TYPE_NEW_SURVEY:
                intent.setClass(this, MainActivity.class);
                contentIntent = PendingIntent.getActivity(this, 2, intent, 0);
                updateInfo(1);
                break;
        }

        title = extras.getString("title");
        message = extras.getString("message");

        sendNotification(title, message);
    }

    /**
     * Sends the REFRESH action so open screens can reload: type 0 tags it type_message (used for
     * new messages and new group members), type 1 type_survey, and any other value sends it with
     * no intent_type.
     */
    private void updateInfo(int type){
        String refreshIntent = "com.melnetix.android.studyspace.screens.REFRESH";
        Intent intent = new Intent(refreshIntent);
        Bundle intentBundle = new Bundle();
        switch (type){
            case 0:
                intentBundle.putString("intent_type", "type_message");
                break;

            case 1:
                intentBundle.putString("intent_type", "type_survey");
                break;
        }
        intent.putExtras(intentBundle);
        sendBroadcast(intent);
    }

    private void updateSurveysList(){
        String refreshIntent = "com.melnetix.android.studyspace.screens.REFRESH";
        Intent intent = new Intent(refreshIntent);
        sendBroadcast(intent);
    }

    /**
     * Auto-cancel removes the notification once tapped; the big-text style shows the whole message
     * when expanded, and setContentText gives the collapsed line.
     */
    private void sendNotification(String title, String message) {
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message);

        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
