/*
 * Plays the app's sound effects through one SoundPool. On Lollipop and later the pool is built
 * with game and sonification audio attributes; on older versions it is a pool on the music stream.
 * Samples load asynchronously, so loadAndPlay and loadAndPlayLooped install a load-complete
 * listener that starts playback once the sample is ready and records the stream for stopSound. The
 * up and down navigation samples load lazily on the first playNavigationSound call. pause, resume
 * and release act on the whole pool.
 */
package com.calbetra.snor.bluetooth.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.calbetra.snor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * To play sounds
 *
 */
public class SoundPlayer {

    /**
     * Static, so one value is shared by every instance; it is applied to both the left and right
     * channels of each play call.
     */
    public static float volume = 1.0f;
    private SoundPool soundPool = null;
    private Context context = null;
    /**
     * -1 means the sample has not been loaded yet; release sets both entries back to -1.
     */
    private int[] navigationSoundIds = new int [2]; //0-up, 1-down
    private int streamId;
    /**
     * The sample of the latest loadAndPlay or loadAndPlayLooped call; streamId is the stream that
     * playing it started, which stopSound stops.
     */
    private int soundId;
    private List <Integer> goodSoundIds;

    public SoundPlayer(Context context){
        this.context = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initSoundPoolApi21();
        } else {
            initSoundPoolLegacy();
        }
        navigationSoundIds[0] = -1;
        navigationSoundIds[1] = -1;

        goodSoundIds = new ArrayList <>();
        goodSoundIds.add(R.raw.good1);
        goodSoundIds.add(R.raw.good2);
        goodSoundIds.add(R.raw.good3);
        goodSoundIds.add(R.raw.good4);
        goodSoundIds.add(R.raw.good5);
        goodSoundIds.add(R.raw.good6);
        goodSoundIds.add(R.raw.good7);
        goodSoundIds.add(R.raw.good8);
        goodSoundIds.add(R.raw.good9);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initSoundPoolApi21() {
        AudioAttributes audioAttrib = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        SoundPool.Builder builder= new SoundPool.Builder();
        builder.setAudioAttributes(audioAttrib);
        this.soundPool = builder.build();
    }

    private void initSoundPoolLegacy() {
        // Allows at most one stream at a time, with default sample-rate quality 0.
        this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    }

    public void loadNavigationSounds(){
        navigationSoundIds[0]= soundPool.load(this.context, R.raw.up, 1);
        // SoundPool keeps a single load-complete listener, so each set call replaces the previous
        // one.
        this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
            }
        });
        navigationSoundIds[1]= soundPool.load(this.context, R.raw.down, 1);
        this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
            }
        });
    }

    public void loadAndPlay(int sound){
        soundId= soundPool.load(this.context, sound, 1);
        this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                // Plays once (loop 0) at normal rate 1f with priority 0.
                streamId = pool.play(soundId, volume, volume, 0, 0, 1f);
            }
        });
    }

    public int randomGoodSound (){
        Random rand = new Random();
        // Yields 0 to 8, an index into the nine entries added by the constructor; the result is a
        // raw resource id for loadAndPlay.
        int randomElement = rand.nextInt(9);
        return goodSoundIds.get(randomElement);
    }

    public void playNavigationSound(final int sound){

        if (navigationSoundIds[0]==-1 || navigationSoundIds[1]==-1){
            loadNavigationSounds();
            // This listener replaces the empty ones set by loadNavigationSounds. Because load
            // assigns the ids immediately, the repeated call takes the play branch once a sample
            // finishes loading.
            this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    playNavigationSound(sound);
                }
            });
        }
        else {
            // Any sound other than up or down is ignored.
            switch (sound){
                case R.raw.up:
                    // Loop -1 repeats until stopped; the returned stream id is not kept, so
                    // stopSound does not stop this stream.
                    soundPool.play(navigationSoundIds[0], volume, volume, 0, -1, 1f);
                    break;
                case R.raw.down:
                    soundPool.play(navigationSoundIds[1], volume, volume, 0, -1, 1f);
                    break;
            }
        }
    }

    public void stopSound(){
        soundPool.stop(streamId);
    }

    public void loadAndPlayLooped(int sound){
        soundId= soundPool.load(this.context, sound, 1);
        this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                // Loop -1 repeats until stopSound stops this stream.
                streamId = pool.play(soundId, volume, volume, 0, -1, 1f);
            }
        });
    }

    /**
     * Autopause all running streams.
     */
    public void pause() {
        soundPool.autoPause();
    }

    /**
     * Release resources.
     */
    public void release() {
        // Resetting the ids makes a later playNavigationSound load the samples again.
        navigationSoundIds  = new int [] {-1, -1};
        soundPool.release();
    }

    /**
     * Autoresume all previously stopped streams.
     */
    public void resume() {
        soundPool.autoResume();
    }
}
