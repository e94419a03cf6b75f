/*
 * Debug screen for tuning audio parameters held in static fields of OpenSLSpeexVoiceService, plus
 * a delay and playback ratio kept by Standardization. Seek bars edit pending copies of the four
 * static values and two text fields edit the delay and ratio; nothing reaches the service until
 * the set button writes them and saves the delay and ratio, then closes. Other buttons run a
 * calibration, upload the delay or fetch stored parameters. getConfig loads the stored delay and
 * ratio, preferring remote over local values.
 */
package com.melsatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belvenix.echocancelling.DeviceSupport;
import com.belvenix.echocancelling.OpenSLSpeexVoiceService;
import com.belvenix.echocancelling.Standardization;
import com.belvenix.echocancelling.Standardization2;
import com.qkeeper.R;

public class AudioDebugActivity extends Activity
{
    SeekBar    back_rate_sb;
    TextView   back_rate_tv;
    TextView   input_tv;
    TextView   ratio_reduce;
    TextView   process_volume;
    TextView   delay_tv;
    TextView   volum_ratio;
    EditText volume_ratio_et;
    EditText delay_et;
    SeekBar     input_sb;
    SeekBar   ratio_reduce_sb;
    SeekBar  process_volume_sb;
    Button  standar_btn;
    Button  upload_btn;
    Button  get_btn;
    /**
     * Pending copies of the service statics and stored parameters, replaced in onCreate and
     * getConfig and applied only by set.
     */
    float play=0;
    float backRate=0;
    float record=0;
    int input=3000;
    int delay=0;
    float volum=0;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aduio_setting);
        input_tv=(TextView)findViewById(R.id.input);
        ratio_reduce=(TextView)findViewById(R.id.ratio_reduce);
        process_volume=(TextView)findViewById(R.id.process_volume);
        process_volume_sb=(SeekBar)findViewById(R.id.process_volume_sb);
        ratio_reduce_sb=(SeekBar)findViewById(R.id.ratio_reduce_sb);
        back_rate_sb=(SeekBar)findViewById(R.id.back_rate_sb);
        back_rate_tv=(TextView)findViewById(R.id.back_rate_tv);

        standar_btn=(Button)findViewById(R.id.standar_btn);
        standar_btn.setOnClickListener(clickListener);

        upload_btn=(Button)findViewById(R.id.upload_btn);
        upload_btn.setOnClickListener(clickListener);

        get_btn=(Button)findViewById(R.id.get_btn);
        get_btn.setOnClickListener(clickListener);

        findViewById(R.id.back_tv).setOnClickListener(clickListener);
        findViewById(R.id.set_tv).setOnClickListener(clickListener);
        findViewById(R.id.standar_btn2).setOnClickListener(clickListener);

        input_sb=(SeekBar)findViewById(R.id.input_sb);
        delay_et=(EditText)findViewById(R.id.delay_et);
        delay_tv=(TextView)findViewById(R.id.delay);
        volume_ratio_et=(EditText)findViewById(R.id.volume_ratio_et);
        volum_ratio=(TextView)findViewById(R.id.volum_ratio);
        // Runs before the edit fields are filled so they show the stored delay and ratio instead
        // of 0.
        getConfig();
        play=OpenSLSpeexVoiceService.REDUCE_PLAY;
        record=OpenSLSpeexVoiceService.REDUCE_RECORD;
        input=OpenSLSpeexVoiceService.INPUT_THRES;
        backRate=OpenSLSpeexVoiceService.BLACK_RATIO;


        // The labels show the service's current values, and the seek bars start from them.
        input_tv.setText(OpenSLSpeexVoiceService.INPUT_THRES+"");
        ratio_reduce.setText(OpenSLSpeexVoiceService.REDUCE_RECORD+"");
        process_volume.setText(OpenSLSpeexVoiceService.REDUCE_PLAY+"");
        back_rate_tv.setText(OpenSLSpeexVoiceService.BLACK_RATIO+"");
        delay_et.setText(delay+"");
        volume_ratio_et.setText(volum+"");
        // Progress 0..10 maps to 0.0..1.0 in steps of 0.1. A BLACK_RATIO of 0.35 starts at
        // progress 3 because the cast truncates, but backRate keeps 0.35 until the bar is moved.
        back_rate_sb.setMax(10);
        back_rate_sb.setProgress((int)(backRate*10));
        back_rate_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                backRate=progress*0.1f;
                back_rate_tv.setText(""+backRate);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // The input threshold is stored unscaled, from 0 to 10000.
        input_sb.setMax(10000);
        input_sb.setProgress(OpenSLSpeexVoiceService.INPUT_THRES);
        input_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                input=progress;
                input_tv.setText(input+"");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ratio_reduce_sb.setMax(10);
        // Same 0..10 to 0.0..1.0 scale as the back-rate bar; here the value is computed as
        // progress/10f.
        ratio_reduce_sb.setProgress((int)(OpenSLSpeexVoiceService.REDUCE_RECORD*10));
        ratio_reduce_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                record=(float)progress/10f;
                ratio_reduce.setText(record+"");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        process_volume_sb.setMax(10);
        process_volume_sb.setProgress((int)(OpenSLSpeexVoiceService.REDUCE_PLAY*10));
        process_volume_sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                play=(float)progress/10f;
                process_volume.setText(play+"");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    private void getConfig()
    {
        // Remote parameters win over local ones for delay and ratio, but the two labels always
        // show the local values. If remoteParam is null, localParam must be present; a null result
        // from fromJson leaves the fields unchanged.
        DeviceSupport.StoredParams sp= DeviceSupport.StoredParams.fromJson(Standardization.getStandardizationObj(this));
        if(sp!=null)
        {
            if(sp.remoteParam!=null)
            {
                delay=sp.remoteParam.delay;
                volum=sp.remoteParam.playbackRatio;
            }else{
                delay=sp.localParam.delay;
                volum=sp.localParam.playbackRatio;
            }
            if(sp.localParam!=null)
            {
                volum_ratio.setText(sp.localParam.playbackRatio+"");
                delay_tv.setText(sp.localParam.delay+"");
            }


       }
    }

    /**
     * The four statics are written first, so they apply even when the text fields are empty. The
     * delay and ratio come from the fields only when both are filled; otherwise they are reloaded
     * from storage. Delay "120" with ratio "0.8" saves 120 and 0.8. A delay such as "1.5" makes
     * parseInt throw NumberFormatException.
     */
    private void set()
    {
        OpenSLSpeexVoiceService.REDUCE_PLAY=play;
        OpenSLSpeexVoiceService.REDUCE_RECORD=record;
        OpenSLSpeexVoiceService.INPUT_THRES=input;
        OpenSLSpeexVoiceService.BLACK_RATIO=backRate;
        if(!delay_et.getText().toString().isEmpty()&&!volume_ratio_et.getText().toString().isEmpty())
        {
            delay=Integer.parseInt(delay_et.getText().toString());
            volum=Float.parseFloat(volume_ratio_et.getText().toString());
        }else {
            getConfig();
        }
        Standardization.saveStandardization(delay,volum,this,false);
        // The toast reports the delay and ratio that were just saved.
        Toast.makeText(this,"delay:"+delay+",volume ratio"+volum+" scuess!", Toast.LENGTH_LONG).show();
    }

      View.OnClickListener clickListener=new View.OnClickListener()
      {
          @Override
          public void onClick(View v)
          {
              switch (v.getId())
              {

                  case R.id.back_tv:
                      finish();
                      break;
                  case R.id.set_tv:
                      set();
                      finish();
                      break;
                  case R.id.standar_btn:
                      // The first calibration runs on the UI thread; the second calibration and
                      // the upload run on new background threads.
                      Standardization.standardization(AudioDebugActivity.this,Standardization.SAMPLE_RATE);
                      break;
                  case R.id.standar_btn2:
                      new Thread(new Runnable()
                      {
                          @Override
                          public void run()
                          {
                              Standardization2.standardization(AudioDebugActivity.this);
                          }
                      }).start();
                      break;
                  case R.id.upload_btn:
                      new Thread(new Runnable()
                      {
                          @Override
                          public void run()
                          {
                              // Uses whatever delay holds when the thread runs.
                              Standardization.uploadStandardization(delay,Standardization.SAMPLE_RATE,AudioDebugActivity.this);

                          }
                      }).start();
                      break;
                  case R.id.get_btn:
                      // Fetches first, then reads the stored parameters again; only the delay and
                      // its label are refreshed, and the ratio is left as it was.
                      Standardization.getStandardization(AudioDebugActivity.this);
                      DeviceSupport.StoredParams sp= DeviceSupport.StoredParams.fromJson(Standardization.getStandardizationObj(AudioDebugActivity.this));
                      if(sp!=null)
                      {
                            if(sp.remoteParam!=null)
                            {
                                delay=sp.remoteParam.delay;
                            }else{
                                delay=sp.localParam.delay;
                            }
                            delay_tv.setText(delay+"");
                      }
                      break;
                  default:
                      break;
              }

          }
      };


    /**
     * Starts the screen with no extras; all values come from the service statics and stored
     * parameters.
     */
    public static void start(Activity activity)
    {
        activity.startActivity(new Intent(activity,AudioDebugActivity.class));
    }

}
