/*
 * Shows an incoming doorbell call over the lock screen, ringing with the default ringtone and
 * vibrating until the user answers, declines or 35 seconds pass. onCreate starts the alerts, then
 * either reuses the device node held by NVAppManager or fetches it through NVBellManager using the
 * ids held by NVPushManager, and loads the event image into ring_image. Answering leads through
 * next() to PhoneVideoActivity; declining, the timeout and answering all end in finish(), and
 * onDestroy's cancel() stops sound, vibration and the timer. needClearData, set by the buttons,
 * decides whether cancel() clears the shared doorbell node.
 */
package com.melsatra.activity.ring;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsatra.NVBaseActivity;
import com.melsatra.activity.video.PhoneVideoActivity;
import com.melsatra.app.NetViewApp;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVBellManager;
import com.melsatra.misc.WarningDialog;
import com.melsatra.push.NVPushManager;
import com.melsatra.utils.NotificationUtils;
import com.qkeeper.R;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class RingCallActivity extends NVBaseActivity implements View.OnClickListener {
    /**
     * Holds this activity as the reference passed to NetViewApp and to WarningDialog from inside
     * callbacks.
     */
    private RingCallActivity       mainActivity = null;
    ImageView                      ring_image;
    Object                         bell;
    NVDeviceNode                   currNode;
    Animation                      shake;
    ProgressDialog                 loading_pb;
    NVBellManager manager;
    Vibrator                       vibrator;
    MediaPlayer                    mMediaPlayer;
    Timer                          timer;
    /**
     * When true, cancel() clears NVAppManager's current doorbell node; only the call button sets
     * it false, so the node survives for the video screen, while decline and timeout leave it
     * true.
     */
    boolean                        needClearData = true;
    TextView name_tv;
    private String  deviceName;
    private String  callTime;
    /**
     * Id of the notification cancelled in cancel(); stays 0 when the intent carries none.
     */
    private int     notificationId = 0;

    /**
     * Shared image callback used both for a direct image download and for the image fetched along
     * with the node; only a successful non-null file updates the view.
     */
    NVBellManager.onBellImageRequestCallback imageCallBack = new NVBellManager.onBellImageRequestCallback() {

        @Override
        public void onUIStart () {
        }

        @Override
        public void onUIError ( NVAPIException e ) {
        }

        @Override
        public void onUIDownImageScuess ( File imagePath ) {
            if ( imagePath != null ) {
                setImageView ( imagePath.getPath () );
            }
        }
    };

    @Override
    public void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        // Show over the keyguard and wake the screen so the call is visible on a locked device.
        getWindow ().addFlags ( WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON );
        requestWindowFeature ( Window.FEATURE_NO_TITLE );

        loading_pb = new ProgressDialog ( this );
        loading_pb.setProgressStyle ( ProgressDialog.STYLE_SPINNER );
        loading_pb.setMessage ( getResources ().getString ( R.string.str_device_updateing ) );
        loading_pb.setCancelable ( true );
        loading_pb.setCanceledOnTouchOutside ( true );

        mainActivity = this;

        deviceName = getIntent ().getStringExtra ( "deviceName" );
        callTime = getIntent ().getStringExtra ( "callTime" );
        // These extras exist only when startRingCallActivity received both name and time;
        // otherwise they stay null and 0, and no missed-call notification is posted.
        notificationId = getIntent ().getIntExtra ( "notificationid",0 );

        NetViewApp.getInstanc ().addBackGroundActivity ( mainActivity );
        setContentView ( R.layout.activity_ring_call );

        if ( !NVAppManager.getInstance ().isLoginMode ( this ) ) {
            finish ();
        }
        initView ();
        initVibrator ();
        startAlarm ();

        // Without a current doorbell in NVAppManager the node is fetched using the ids from the
        // push, with isShow false so no spinner appears and completeView does not move on;
        // otherwise the manager's current node is shown and its image downloaded.
        if ( NVAppManager.getInstance ().getCurrentDoorBell () == null ) {

            getBellNode ( NVPushManager.getRingDeviceId (), NVPushManager.getRingEventId (), false );

        }
        else {
            currNode = NVAppManager.getInstance ().getCurrentDeviceNode ();
            completeView ( false );
            getDoorBellImage ();
        }

        waitForClose ();
    }

    /**
     * Creates the manager lazily, shared with getBellNode and cleaned in cancel(); with no current
     * node nothing is downloaded.
     */
    private void getDoorBellImage () {
        if(manager == null) {
            manager = new NVBellManager(this);
        }

        if(currNode != null) {
            manager.downLoadDoorbellEventImage ( currNode.deviceID, imageCallBack, currNode.ownerID );
        }
    }

    /**
     * The Timer task runs on its own thread, so the missed-call notification and finish() are
     * posted to the UI thread. The delay is 35 * 1000 = 35000 ms; cancel() stops it if the
     * activity is destroyed first.
     */
    private void waitForClose() {
        timer = new Timer ();
        timer.schedule ( new TimerTask () {

            @Override
            public void run () {
                runOnUiThread ( new Runnable () {
                    @Override
                    public void run () {
                        showMissRingCallNotification();
                        finish ();
                    }
                } );
            }
        }, 35 * 1000 );

    }

    private void showMissRingCallNotification() {
        if(deviceName != null && callTime != null) {
            String content = String.format(getString(R.string.miss_ring_call_tips), deviceName, callTime);
            NotificationUtils.showNotification(content, this, true);
        }
    }

    /**
     * Shows the spinner only when the user requested the fetch and it is not already visible.
     */
    private void startView ( boolean isShow ) {
        if ( isShow && !loading_pb.isShowing () ) {
            loading_pb.show ();
        }
    }

    private void setImageView ( String path ) {
        if ( path != null ) {
            // decodeFile returns null for a file it cannot decode, in which case the previous
            // image stays.
            Bitmap bt = BitmapFactory.decodeFile ( path );
            if ( bt != null ) {
                ring_image.setImageBitmap ( bt );
            }
        }
    }

    /**
     * isShow is true only on the call-button path: then the spinner shows, success continues to
     * the video screen through completeView, and failure hides the call button. On success the
     * node and bell are also stored in NVAppManager as the current doorbell.
     */
    private void getBellNode ( Long deviceId, Long eventId, final boolean isShow ) {
        if(manager == null) {
            manager = new NVBellManager(this);
        }
        manager.getBellNode ( deviceId, eventId, new NVBellManager.onBellRequestCallback () {

            @Override
            public void onUIStart () {
                startView ( isShow );

            }

            @Override
            public void onUIDownNodeScuess ( Object bell, NVDeviceNode node ) {


                currNode = node;
                NVAppManager.getInstance ().setCurrentDoorBellNode ( currNode, bell );
                completeView ( isShow );
            }

            @Override
            public void onUIError ( NVAPIException e ) {
                errorView ( e, isShow );
            }

        }, imageCallBack );
    }

    private void errorView ( NVAPIException e, boolean isShow ) {
        if ( isShow ) {

            findViewById ( R.id.call_btn ).setVisibility ( View.INVISIBLE );
            if ( loading_pb.isShowing () ) {
                loading_pb.dismiss ();
            }
        }
        // The warning dialog appears on every failure, whether or not the fetch was started by the
        // user.
        new WarningDialog ( mainActivity, e ).show ();

    }

    /**
     * Always reveals the call button and, when a node is known, its device name; isNext true
     * additionally dismisses the spinner, unless the activity is finishing, and continues to the
     * video screen.
     */
    private void completeView ( boolean isNext ) {


        findViewById ( R.id.call_btn ).setVisibility ( View.VISIBLE );

        if ( currNode != null ) {
            name_tv.setText ( ""+ currNode.deviceName );
        }
        if ( isNext ) {
            if ( !isFinishing () ) {
                if ( loading_pb.isShowing () ) {
                    loading_pb.dismiss ();
                }
            }
            next ();
        }
    }

    private void initView () {
        name_tv = ( TextView ) findViewById ( R.id.name_tv );
        ring_image = ( ImageView ) findViewById ( R.id.ring_image );
        findViewById ( R.id.cancel_btn ).setOnClickListener ( this );
        findViewById ( R.id.call_btn ).setOnClickListener ( this );

    }

    /**
     * Overload with no name, time or notification id, so the screen it opens never posts a
     * missed-call notification.
     */
    public static void startRingCallActivity ( Context context ) {
        startRingCallActivity( context, null, null, 0 );
    }

    public static void startRingCallActivity ( Context context, String deviceName, String callTime, int notificationId ) {


        // Does nothing unless NVPushManager reports a call. The application context is not an
        // activity, so FLAG_ACTIVITY_NEW_TASK is needed for startActivity.
        if ( NVPushManager.isCalled () ) {
            Intent it = new Intent ( context.getApplicationContext (), RingCallActivity.class );
            it.addFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
            if(deviceName != null && callTime != null) {
                it.putExtra ( "deviceName", deviceName );
                it.putExtra ( "callTime", callTime );
                it.putExtra ( "notificationid", notificationId );
            }
            context.getApplicationContext ().startActivity ( it );

        }
    }

    @Override
    protected void onDestroy () {
        super.onDestroy ();
        cancel ();
    }

    @Override
    public void onActivityResult ( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult ( requestCode, resultCode, data );

    }

    @Override
    public void onClick ( View v ) {
        switch ( v.getId () ) {

            case R.id.cancel_btn:
                // Declining leaves needClearData true so cancel() drops the shared node.
                needClearData = true;
                finish ();
                break;
            case R.id.call_btn:
                // Answering keeps the node for the video screen; without a node yet it is fetched
                // with the spinner, and next() follows on success.
                needClearData = false;
                if ( currNode != null ) {

                    next ();
                }
                else {
                    getBellNode ( NVPushManager.getRingDeviceId (), NVPushManager.getRingEventId (), true );

                }
                break;
        }

    }

    /**
     * Closes this screen, then starts PhoneVideoActivity's ring camera playback.
     */
    private void next () {
        finish ();

        PhoneVideoActivity.startRingCameraPlay ( this );
    }

    /**
     * Releases what onCreate started: the notification, sound, vibration, animations and the
     * timeout. The timer is cancelled so its task cannot finish the activity or post a missed-call
     * notification afterwards.
     */
    private void cancel () {
        NotificationUtils.cancelNotification(this, notificationId);
        if ( needClearData ) {
            NVAppManager.getInstance ().setCurrentDoorBellNode ( null, null );

        }

        if ( manager != null ) {
            manager.clean ();
        }

        if ( mMediaPlayer != null ) {
            mMediaPlayer.release ();
        }

        if ( vibrator != null ) {
            vibrator.cancel ();
        }
        ring_image.clearAnimation ();
        findViewById ( R.id.call_btn ).clearAnimation ();

        if ( timer != null ) {
            timer.cancel ();
            timer = null;
        }
    }

    private void initVibrator () {
        vibrator = ( Vibrator ) getSystemService ( Context.VIBRATOR_SERVICE );
        // The pattern alternates off and on times in ms: wait 1000, buzz 50, pause 50, buzz 100,
        // pause 50; repeat index 0 loops from the start until cancel().
        vibrator.vibrate ( new long[]{1000, 50, 50, 100, 50}, 0 );
    }

    private void startAlarm () {
        // create returns null when the player cannot be created, and then the screen rings
        // silently; otherwise playback loops until cancel() releases it.
        mMediaPlayer = MediaPlayer.create ( this, getSystemDefultRingtoneUri () );

        if ( mMediaPlayer != null ) {
            mMediaPlayer.setLooping ( true );
            try {
                mMediaPlayer.prepare ();
            }
            catch ( IllegalStateException e ) {
                e.printStackTrace ();
            }
            catch ( IOException e ) {
                e.printStackTrace ();
            }
            mMediaPlayer.start ();
        }

    }

    private Uri getSystemDefultRingtoneUri () {
        return RingtoneManager.getActualDefaultRingtoneUri ( this,
                                                             RingtoneManager.TYPE_RINGTONE );
    }


}
