/*
 * Records a short voice comment from the microphone into an app-private file and plays it back.
 * init must run first: it sets the target folder and the view that shows elapsed time, both of
 * which start relies on. start builds and starts the MediaRecorder and a one-second Timer that
 * counts elapsed time. stop finishes and releases the recorder and cancels that timer. play stops
 * any recording in progress and then hands the file path set by start to a lazily created Player.
 */
package com.zaltatro.app;

import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.zaltatro.utils.TimerTextView;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceRecorder{
    public MediaRecorder recorder;
    public String filepath;
    public boolean isRecord;
    public File myRecordsDir;
    public int currentTime=0;
    public TimerTextView textViewTime;
    public TimerTask updateProgress;
    public Timer timer=new Timer();
    public Player voicePlayer;

    /**
     * The name is fixed, so each new recording replaces the file left by the previous one in the
     * same folder.
     */
    public final String createFilename(){
        return "audiocomment.3gp";
    }

    /**
     * Created on first use and kept until releasePlayer; every callback is left empty, so playback
     * events are not acted on here.
     */
    public final Player getVoicePlayer(){
        if(voicePlayer==null){
            voicePlayer=new Player(new Player.PlayerCallback() {
                @Override
                public void onPrepared() {

                }

                @Override
                public void onError() {

                }

                @Override
                public void onCompletion() {

                }

                @Override
                public void onNextEpisode() {

                }

                @Override
                public void onStartBuffering() {

                }

                @Override
                public void onStateChanged() {

                }
            });
        }
        return voicePlayer;
    }

    /**
     * Returns false only when the files dir is null; mkdirs results are not checked, so a folder
     * that cannot be created still returns true.
     */
    public boolean init(TimerTextView textViewTime){
        File files= KApplication.current.getFilesDir();
        if(files==null){
            Helper.reportError(new Exception("storage not avail"));
            return false;
        }
        if(!files.exists()) files.mkdirs();
        File myAudioDir = new File(files, "audiocomments");
        if(!myAudioDir.exists()) myAudioDir.mkdirs();

        this.myRecordsDir=myAudioDir;
        this.textViewTime=textViewTime;
        return true;
    }
    /**
     * The first tick runs one second after scheduling and then every second, so currentTime holds
     * whole elapsed seconds, e.g. 3 after three ticks. The tick runs on the Timer thread, so the
     * view update is posted to the UI thread.
     */
    public final void newTimerTask() {
        updateProgress = new TimerTask() {
            @Override
            public void run() {
                currentTime++;
                if ((textViewTime == null)) return;
                textViewTime.post(()->{
                    // Checked again because stop may set the field to null between posting and
                    // running.
                    if(textViewTime!=null) textViewTime.setTime(currentTime);
                });
            }
        };
        timer.schedule(updateProgress, 1000, 1000);

    }

    /**
     * Stopping first lets the recorder finish the file before the player opens the same path.
     */
    public void play(Activity a){
        if(isRecord) stop(a);
        getVoicePlayer().play(filepath);
    }
    public void releasePlayer(){
        if(voicePlayer!=null){
            voicePlayer.destroy();
            voicePlayer=null;
        }
    }

    /**
     * Uses the recorder field, so it must run after the recorder is created and before prepare. A
     * stored value of -1 means no preferred mic; otherwise the stored value is matched against
     * input device ids. Any failure is reported and swallowed so recording still goes ahead on the
     * default mic.
     */
    public final void setPreferredDevice(){
        try {
            if (Build.VERSION.SDK_INT < 28)return;
            int sel=Settings.getPrefferedMic();
            if(sel==-1) return;

            AudioManager audioManager = (AudioManager) KApplication.current.getSystemService(Context.AUDIO_SERVICE);
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);

            for(AudioDeviceInfo info:devices){
                if(info.getId()==sel){
                    recorder.setPreferredDevice(info);
                    return;
                }
            }

        }catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    public boolean start(Activity a){
        String filename = createFilename();
        File file = new File(this.myRecordsDir,filename);
        filepath=file.getAbsolutePath();

        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // Defaults are 16000 Hz and 20000 bps; the voice_quality preference overrides them
            // with 22050 Hz and 32000 bps.
            recorder.setAudioSamplingRate(16000);
            recorder.setAudioEncodingBitRate(20000);
            if(PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("voice_quality",false)){
                recorder.setAudioSamplingRate(22050);
                recorder.setAudioEncodingBitRate(32000);
            }
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioChannels(1);

            recorder.setOutputFile(filepath);

            setPreferredDevice();
            recorder.prepare();
            recorder.start();
            isRecord = true;
            currentTime = 0;
            textViewTime.setTime(currentTime);
            newTimerTask();
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
                a.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            return true;
        }
        catch (Throwable e) {
            // Releases a recorder that was created but failed during setup, so start can return
            // false with no recorder left behind.
            if(recorder!=null) recorder.release();
            recorder=null;
            isRecord=false;
            Toast.makeText(KApplication.current, R.string.failed_start_record, Toast.LENGTH_LONG).show();
            e.printStackTrace();
            Helper.reportError(e);
            return false;
        }
    }

    public boolean stop(Activity a){
        boolean result=true;
        try {
            // Cleared whatever the API level, while start sets it only on P and later.
            a.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try{
                if(recorder!=null)recorder.stop();
            }catch (Throwable e){
                // a failed stop is reported, but the recorder is still released below
                result=false;
                e.printStackTrace();
                Helper.reportError(e);
                Toast.makeText(KApplication.current, R.string.failed_start_record, Toast.LENGTH_LONG).show();
            }
        }catch (Throwable e){
            // An exception here returns before the release block, so the recorder and timer stay
            // as they were.
            e.printStackTrace();
            Helper.reportError(e);
            return result;
        }
        try{
            if(recorder!=null)recorder.release();
            recorder=null;
            isRecord=false;
            if(updateProgress!=null) updateProgress.cancel();
            updateProgress=null;
            textViewTime=null;
            // The whole Timer is cancelled, not just the task, and the field is set to null.
            if(timer!=null) timer.cancel();
            timer=null;
            return result;
        }catch (Throwable e){
            e.printStackTrace();
            Helper.reportError(e);
            return result;
        }
    }
}
