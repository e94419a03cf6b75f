/*
 * Posts one notification showing the given text and cancels notifications by id or all at once.
 * showNotification uses a random id as both the PendingIntent request code and the notification
 * id, and returns it for a later cancelNotification call. A return of 0 means nothing was posted.
 * The tap opens a pad or phone activity, chosen through NVAppManager, with the clear flag stored
 * as an extra under CLEAR_NOTIFICATION_TAG.
 */
package com.melsatra.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.belvenix.utils.StringUtils;
import com.melsatra.NetViewActivity;
import com.melsatra.activity.video.PadVideoActivity;
import com.melsatra.manager.NVAppManager;
import com.qkeeper.R;

import java.util.Random;

public class NotificationUtils {

    public static int showNotification(String content, Context context, boolean clear){

        int mNotificationId = 0;
        if( !StringUtils.isNullOrEmpty(content)){
            // Ids fall in 1..100000, so 0 stays free to mean none posted. Two calls can still draw
            // the same id, and the later notification then replaces the earlier one.
            mNotificationId = new Random().nextInt(100000) + 1;
            Intent intent = null;
            if(NVAppManager.getInstance().isPad()){
            	intent = new Intent(context, PadVideoActivity.class);
            }else{
            	intent = new Intent(context, NetViewActivity.class);
            }
            
            intent.putExtra(CLEAR_NOTIFICATION_TAG, clear);
            // CLEAR_TOP with SINGLE_TOP brings back an instance of the target activity already in
            // the task instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A distinct request code per notification keeps each PendingIntent, and its clear
            // extra, apart from the others. FLAG_ONE_SHOT lets it fire only once.
            PendingIntent contentIntent = PendingIntent.getActivity(context, mNotificationId, intent,PendingIntent.FLAG_ONE_SHOT);

            RemoteViews mContentView = null;
    		mContentView = new RemoteViews(context.getPackageName(), R.layout.notification_layout_big);
            mContentView.setTextViewText(R.id.title, content);
            Notification.Builder mBuilder = new Notification.Builder(context)
            .setSmallIcon(R.drawable.icon)
            .setTicker(content)
            .setContent(mContentView)
            .setWhen(System.currentTimeMillis())
            .setAutoCancel(true)
            .setContentIntent(contentIntent);
            NotificationManager mNotificationManager =(NotificationManager) context  
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(mNotificationId, mBuilder.build());
        }

        return mNotificationId;
    }

    public final static String CLEAR_NOTIFICATION_TAG = "clear";

    public static void clearAllNotification(Context context){
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }
    public static void cancelNotification(Context context, int notificationId){
        // Skips 0, the value showNotification returns for empty content.
        if(notificationId != 0){
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(notificationId);
        }
    }

}
