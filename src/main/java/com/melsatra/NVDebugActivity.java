/*
 * Provides a debug screen whose single button runs test1. test1 merges a video recording and two
 * audio recordings from external storage into an MP4 through NVCloudVideoManager.nvt2mp4 and shows
 * the returned string. The other methods request a cloud storage credential and log it as JSON,
 * encode a PCM file to AAC, or create an NVMediaRecord. Each one does its work on a new thread and
 * uses runOnUiThread to update the TextView, because views may only be changed on the main thread.
 */
package com.melsatra;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.melsatra.android.media.NVMediaRecord;
import com.melsatra.android.media.audiomixer.AudioEncoder;
import com.melsatra.app.NetViewApp;
import com.melsatra.application.NVAppConfig;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIGetAWSCredentialRequest;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetAWSCredentialResponse;
import com.melsatra.common.webapi.pojo.device.NVDeviceEventType;
import com.melsatra.common.webapi.pojo.util.NVObjectMapperFactory;
import com.melsatra.manager.NVCloudVideoManager;
import com.qkeeper.R;

public class NVDebugActivity extends Activity {

    /**
     * All input and output paths are built under the external storage root when the activity
     * object is constructed.
     */
    String root = Environment.getExternalStorageDirectory().getPath() + "/netvue/";
    String a_p1 = root + "CAMERA_DATA_AUDIO_1.nvt3";
    String a_p2 = root + "CLIENT_DATA_AUDIO.nvt3";
    String v_p = root + "CAMERA_DATA_VIDEO_1.nvt3";
    String mp4_p = root + "test7.mp4";
    String temPath = root + "mp4/temp.pcm";
    String mixAAcPath = root + "mp4/temp.aac";
    NVMediaRecord clientAudioRecord;
    NVCloudVideoManager manager;
    TextView scuess_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        long uid = NetViewApp.getUid();
        // The video manager is bound to the current user's uid from NetViewApp.
        manager = new NVCloudVideoManager(uid);
        scuess_tv = (TextView) findViewById(R.id.scuess_tv);
        findViewById(R.id.test).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                test1();
            }
        });
    }

    /**
     * Runs testDownloadPic on its own thread because it makes a blocking REST call.
     */
    private void test() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                testDownloadPic();
            }
        }).start();
    }

    public void testDownloadPic() {
        String bucket = "nvs-cn-north-1-motioncapture";
        String key = "59905/0711460410700054/80c1f78fa5b6078c58167655cc3ce4b1.zip";

        String s = NVAppConfig.VIDEO_PATH + key;

        NVRestAPIGetAWSCredentialResponse response = null;
        try {
            // Asks for a credential of type t10 for the bucket, passing the event type as its
            // ordinal number; the response is turned into JSON and written to both stdout and
            // logcat.
            response = NVRestFactory.getRestClient().getAWSCredential(new NVRestAPIGetAWSCredentialRequest(NVRestAPIGetAWSCredentialRequest.NVGetAWSCredentialType.t10, bucket, NVDeviceEventType.DOOR_BELL_V2.ordinal()));
            System.out.println("Response:" + NVObjectMapperFactory.getObjectMapper().writeValueAsString(response));
            Log.w("test_download", "Response:" + NVObjectMapperFactory.getObjectMapper().writeValueAsString(response));
        } catch (NVAPIException e) {
            e.printStackTrace();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    private void test3() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads the PCM file at temPath and writes the encoded AAC to mixAAcPath, then
                // reports that output path on screen.
                AudioEncoder accEncoder2 = AudioEncoder.createAccEncoder(temPath);
                accEncoder2.encodeToFile(mixAAcPath);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scuess_tv.setText("scuess" + mixAAcPath);
                    }
                });

            }
        }).start();
    }

    private void test1() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Arguments are the video file, the camera audio, the client audio and the output
                // MP4 path; a null result appears as the text "null" because of the string
                // concatenation.
                final String p = manager.nvt2mp4(v_p, a_p1, a_p2, mp4_p);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scuess_tv.setText(p + "");
                    }
                });
            }
        }).start();
    }

    private void test2() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The recorder is created lazily, only when none exists yet.
                if (clientAudioRecord == null)
                    clientAudioRecord = new NVMediaRecord();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scuess_tv.setText("scuess");
                    }
                });

            }
        }).start();
    }
}
