/*
 * Holds volume state for playback: a static scale read from the system music stream, a
 * per-instance music level saved as a whole percent, and a lazily built SoundPlayer shared for
 * loaded sounds. The scale is only meaningful after updateSystemVolume has run; the constructor
 * calls it, and the settings screen calls it again after changing the stream. Sounds are skipped
 * while the scale is 0, and the music player's volume is the product of the scale and the music
 * level.
 */
package ru.elvetec.gamelib;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

public class SoundManager {
    /**
     * Static, so every instance and caller sees one value, from 0 to 1.
     */
    static float volumeScale;  //детектируется из аудио-менеджера.

    /**
     * Built on the first getSoundEngine call. playSoundAt reads the field directly, so sounds must
     * be loaded through getSoundEngine or loadSound first; any failure inside play is caught and
     * logged.
     */
    private static SoundPlayer soundEngine;
    private static int maxStreams = 2;
    private static int maxSounds = 5;

    /**
     * Music level from 0 to 1, saved as a whole percent under "musicVolumeInteger".
     */
    private float musicVolume;
    private MediaPlayer musicPlayer;


    SoundManager() {
        updateSystemVolume();


        // Uses the integer percent when present, so 35 gives 0.35. Otherwise it reads the float
        // key: a value not above 0, NaN included, becomes 0.1, and setMusicVolume writes it back
        // under the integer key, so later constructions take the integer branch.
        Integer volumeInt = SettingsStore.readNullableInt("musicVolumeInteger", GameApplication.getContext());
        if (volumeInt==null) {
            float volume = SettingsStore.readFloat("musicVolume", GameApplication.getContext());
            if (!(volume > 0.0)) volume = 0.1f;
            setMusicVolume(volume);
        }
        else{
            musicVolume=volumeInt/100f;
        }
    }

    static void updateSystemVolume() {
        final AudioManager audioManager = (AudioManager) GameApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Without the service the previous scale is kept. 1f * forces float division, since
        // integer division would give 0 anywhere below the maximum; 7 of 15 gives about 0.467.
        if (audioManager != null) {
            //Detect the system sound volume
            volumeScale = 1f * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Lazily creates one engine on the music stream, shared by all callers, passing maxStreams
     * (2).
     */
    static SoundPlayer getSoundEngine() {
        if (soundEngine == null) {
            soundEngine = new SoundPlayer(AudioManager.STREAM_MUSIC, maxStreams);
        }
        return soundEngine;
    }

    static public int loadSound(final int resourceId) {
        return getSoundEngine().loadSound(resourceId, 1, 0);
    }

    float getVolumeScale() {
        return volumeScale;
    }

    /**
     * Does nothing while the system music stream is at 0; volume and priority are passed straight
     * to the engine.
     */
    public void playSoundAt(int soundToPlay, float volume, int priority) {
        if (volumeScale == 0) return;

        try {
            soundEngine.play(soundToPlay, volume, priority);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Log.e("ERROR", "cant play sound " + soundToPlay);
        }
    }

    public void setMusicVolume(float volume) {
        this.musicVolume = volume;
        // Saved as a truncated percent: 0.257 is stored as 25.
        SettingsStore.saveInt("musicVolumeInteger", GameApplication.getContext(), (int) (volume*100));

        // The player volume is the product of both scales: 0.5 system and 0.4 music give 0.2 on
        // each channel.
        if (musicPlayer != null) musicPlayer.setVolume(volumeScale * musicVolume, volumeScale * musicVolume);
    }

    public void stopMusic() {

        // Stops, releases, then clears the reference; if stop throws IllegalStateException,
        // release and clearing are skipped and the reference is kept.
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
                musicPlayer.release();
                musicPlayer = null;
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }
    }
}
