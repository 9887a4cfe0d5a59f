/*
 * Plays one audio clip at a time and keeps it in step with audio focus and with app.pauseAudio.
 * SetupAudio loads a file or an asset and prepares the player synchronously, then after a 2 s
 * timer routes the speakerphone and calls StartAudio. StartAudio requests transient focus, warns
 * through a Snackbar when the music stream is muted, and starts playback. StartAudio and
 * RestartAudio also schedule phoneStateChecker, which polls app.pauseAudio every 2 s to pause or
 * resume. On completion the player is stopped and reset before the MusicFinishListeners run, so
 * another SetupAudio is needed to play again; fadeIn and fadeOut move a stream's volume in 100 ms
 * steps.
 */
package com.valdafen.android.runtheworld.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;

import com.valdafen.android.runtheworld.ApplicationRTW;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MediaPlayerUtils implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Polling period of phoneStateChecker in milliseconds; the first run after StartAudio or
     * RestartAudio waits 5000 ms instead.
     */
    private final int interval = 2000;
    /**
     * True after this class pauses the player (PauseAudio or a focus loss); StartAudio clears it,
     * and checkPhoneState resumes only when it is set.
     */
    private boolean paused;
    private MediaPlayer mPlayer;
    private AudioManager audioManager;
    private AudioAttributes mPlaybackAttributes;
    private ApplicationRTW app;
    private View view;
    private AssetFileDescriptor descriptor;
    private Snackbar snackBar;
    private Context context;
    private int volumeMusic;
    private int maxVolumeMusic;
    private Runnable runnable;
    private Runnable phoneStateChecker;
    /**
     * Created on the constructing thread, so the polling runnable runs on that thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * Guards the focus flags, which both onAudioFocusChange and StartAudio touch.
     */
    final Object mFocusLock = new Object();
    private boolean mPlaybackDelayed = false;
    /**
     * Set only by a transient focus loss, so a later AUDIOFOCUS_GAIN resumes playback only after
     * one.
     */
    private boolean mResumeOnFocusGain = false;
    private boolean mPlaybackNowAuthorized = false;
    /**
     * Listeners are added and never removed; a listener added twice runs twice on each completion.
     */
    private ArrayList<MusicFinishListener> listeners = new ArrayList<>();

    public void setonMusicFinishListener(MusicFinishListener listener) {
        listeners.add(listener);
    }

    public interface MusicFinishListener {
        void onMusicFinish();
    }

    private void musicFinish() {

        for (MusicFinishListener listener : listeners) {
            listener.onMusicFinish();
        }
    }

    /**
     * Pauses when app.pauseAudio turns on during playback, and resumes through StartAudio once it
     * turns off again, but only for playback that this class itself paused.
     */
    private void checkPhoneState() {

        if(isPlaying()){
            if(app.pauseAudio && !paused){
                PauseAudio();
            }
        }

        if(!app.pauseAudio){
            if(paused){
                StartAudio();
            }
        }
    }

    /**
     * The player is built once here and reused; each SetupAudio resets it before loading new data.
     */
    public MediaPlayerUtils(Context context, ApplicationRTW app, View view){
        this.context = context;
        this.app = app;
        this.view = view;

        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);


        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Stopping and resetting first leaves the player idle, so a listener that calls
                // SetupAudio starts from a clean state.
                ResetAudio();
                musicFinish();
            }
        });

        audioManager = (AudioManager)this.context.getSystemService(context.AUDIO_SERVICE);
        mPlaybackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        // volumeMusic and maxVolumeMusic are read once here and are not refreshed later.
        volumeMusic = audioManager.getStreamVolume(
                AudioManager.STREAM_MUSIC);
        maxVolumeMusic = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        phoneStateChecker = new Runnable() {
            @Override
            public void run(){
                checkPhoneState();
                // Reschedules while playing, and while a call holds app.pauseAudio so the audio
                // resumes when it ends. Otherwise the loop stops until StartAudio or RestartAudio
                // posts it again, 5 s later.
                if (isPlaying() || app.pauseAudio) {
                    handler.postDelayed(this, interval);
                }
            }
        };

    }

    /**
     * Seeks to the start without starting the player, so a paused player stays paused; it also
     * schedules the phone-state check.
     */
    public void RestartAudio(){
        handler.postDelayed(phoneStateChecker, 5000);
        mPlayer.seekTo(0);
    }

    public boolean isPlaying(){
        return mPlayer.isPlaying();
    }

    public void PauseAudio(){
        mPlayer.pause();
        paused = true;
    }

    public void releaseAudioFocusForMyApp() {
        audioManager.abandonAudioFocus(this);
    }

    /**
     * Focus is requested on every call, and the player starts only when the request is granted;
     * any other result leaves it as it was.
     */
    public void StartAudio(){
        handler.postDelayed(phoneStateChecker, 5000);

        int result = audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        synchronized(mFocusLock) {
            if (result == audioManager.AUDIOFOCUS_REQUEST_FAILED) {
                mPlaybackNowAuthorized = false;
            } else if (result == audioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mPlaybackNowAuthorized = true;

                // A music stream at volume 0 would make the clip silent, so an indefinite Snackbar
                // asks the user to turn it up; it is created once and reused.
                if(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0){
                    if(snackBar == null){
                        snackBar = Snackbar.make(view, "Please TURN UP the volume!", Snackbar.LENGTH_INDEFINITE);
                    }
                    snackBar.setAction("Cancel", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            snackBar.dismiss();
                        }
                    });
                    snackBar.show();
                }
                mPlayer.start();
                paused = false;
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.i("FOCUS AUDIO", "FOCUS AUDIO: " + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // mPlaybackDelayed is only ever set false in this class, so this branch runs after
                // a transient loss has set mResumeOnFocusGain.
                if (mPlaybackDelayed || mResumeOnFocusGain) {
                    synchronized(mFocusLock) {
                        mResumeOnFocusGain = false;
                    }
                    StartAudio();
                }
                break;
            // Pauses instead of lowering the volume, and leaves the resume flag as it is.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mPlayer.pause();
                paused = true;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                synchronized(mFocusLock) {
                    mResumeOnFocusGain = true;
                    mPlaybackDelayed = false;
                }
                mPlayer.pause();
                paused = true;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                synchronized(mFocusLock) {
                    mResumeOnFocusGain = false;
                    mPlaybackDelayed = false;
                }
                // After stop() the player needs prepare() again, so a later start goes through
                // SetupAudio; `paused` is cleared so the phone-state check does not start it.
                mPlayer.stop();
                paused = false;
                releaseAudioFocusForMyApp();
                break;
        }
    }

    public void PlayBeep(){

        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 15);
    }

    /**
     * Leaves the player idle; SetupAudio must run before it can play again.
     */
    public void ResetAudio(){
        mPlayer.stop();
        mPlayer.reset();
    }

    /**
     * Playback begins about 2 s after prepare returns, from the timer, not when this method
     * returns.
     */
    public void SetupAudio(File fileUri){


        try {
            mPlayer.reset();
            FileInputStream inputStream = new FileInputStream(fileUri);
            // MediaPlayer lets the caller close the descriptor once setDataSource returns, so the
            // stream can be closed right away, also when setDataSource throws.
            try {
                mPlayer.setDataSource(inputStream.getFD());
            } finally {
                inputStream.close();
            }
            mPlayer.prepare();
            // 2000 ms countdown whose 1000 ms tick does nothing; only onFinish matters.
            new CountDownTimer(2000, 1000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    // Speakerphone is on only while Bluetooth SCO is on, and off otherwise.
                    audioManager.setSpeakerphoneOn(audioManager.isBluetoothScoOn());
                    StartAudio();
                }
            }.start();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the File variant, but plays only the asset's byte range: the offset and length pick
     * the clip out of the packed asset file.
     */
    public void SetupAudio(AssetFileDescriptor assets){


        try {
            mPlayer.reset();
            mPlayer.setDataSource(assets.getFileDescriptor(),
                    assets.getStartOffset(), assets.getLength());
            mPlayer.prepare();
            new CountDownTimer(2000, 1000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    audioManager.setSpeakerphoneOn(audioManager.isBluetoothScoOn());
                    StartAudio();
                }
            }.start();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps the stream from RequestVolume down to 0, one step every 100 ms. With duration 1000 and
     * RequestVolume 10 the volumes are 9, 8, … 0 over ten ticks.
     */
    public void fadeOut(final int  duration, final int RequestVolume, final int Stream ) {
        final Handler h = new Handler();
        h.postDelayed(new Runnable(){
            private float time = duration;

            @Override
            public void run() {
                time -= 100;
                // time is a float, so the division keeps fractions until Math.round.
                int vol = Math.round(RequestVolume * time / duration);
                audioManager.setStreamVolume( Stream, vol, 0);

                if (time > 0)
                    h.postDelayed(this, 100);
            }
        }, 100);
    }


    /**
     * Sets the stream to 0, then steps every 100 ms up to RequestVolume. With duration 1000 and
     * RequestVolume 10, the volumes are 1, 2, … 10 over ten ticks.
     */
    public void fadeIn(final int  duration, final int RequestVolume, final int Stream) {
        final Handler h = new Handler();
        audioManager.setStreamVolume(Stream,0,0);
        h.postDelayed(new Runnable(){
            private float time = 0.0f;

            @Override
            public void run() {
                time += 100;
                // Math.min keeps the last step at RequestVolume when duration is not a multiple of
                // 100: with duration 250 and RequestVolume 10 the steps are 4, 8, 10.
                int vol = Math.round(RequestVolume * Math.min(time, duration) / duration);
                audioManager.setStreamVolume(Stream,vol,0);

                if( time < duration )
                    h.postDelayed(this, 100);
            }
        }, 100);
    }


}
