/*
 * Plays short sound effects through a SoundPool, built with game audio attributes on API 21 and
 * later and with the legacy constructor before that. loadSound registers a sample with a priority
 * and a play length and returns its index, which play then takes. Each play first stops tracked
 * streams that have outlived their sample's length. If maxStreams streams are still tracked, it
 * stops the lowest-priority one, or it drops the new sound when that stream outranks it. Tracked
 * streams live in playingSounds, where they are added and removed under a lock on the list.
 */
package ru.elvetec.gamelib;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

class SoundPlayer {
   private SoundPool soundPool;
   private int maxStreams;
   /**
    * durationMs is used only to decide when a tracked stream counts as finished; the sound pool
    * itself is not asked.
    */
   class SoundSample {
      final int soundId;
      final int durationMs;
      final int priority;
      SoundSample(int soundId, int priority, int durationMs){
         this.soundId = soundId;
         this.priority=priority;
         this.durationMs =durationMs;
      }
   }
   private final ArrayList<SoundSample>samples=new ArrayList<>();
   /**
    * Entries are removed by stop, both while play() scans the list and from releaseExpired.
    */
   private final CopyOnWriteArrayList<PlayingSound>playingSounds=new CopyOnWriteArrayList<>();
   private float rate=1f;
   class PlayingSound{
      /**
       * SoundPool.play returns 0 when it fails to start the stream.
       */
      int streamId;
      SoundSample sample;
      int priority;
      long startTimeMillis;
      PlayingSound(SoundSample sample,int priority){
         this.sample=sample;
         this.priority=priority;
      }
      void stop(){
         // Stops the stream on the pool returned by SoundManager's sound engine, not through this
         // instance's field.
         SoundManager.getSoundEngine().getSoundPool().stop(streamId);
         synchronized (playingSounds){
            playingSounds.remove(this);
         }
      }
      void start(float volume) {
         synchronized (playingSounds){
            // The entry is added before play() so it is registered under the same lock that stop
            // uses to remove it.
            playingSounds.add(this);
            streamId =SoundManager.getSoundEngine().getSoundPool().play(
                    sample.soundId,
                    // Volume
                    volume * SoundManager.volumeScale,
                    volume * SoundManager.volumeScale,
                    // priority
                    priority,
                    //loop  0 = play once, -1 = loop forever
                    0,
                    // 1.0 = normal
                    rate);
            // Taken after play returns, and releaseExpired measures elapsed time from it.
            startTimeMillis =System.currentTimeMillis();

         }

      }
   }
   int loadSound(int resId, int priority,int durationMs){
      final int soundId= getSoundPool().load(GameApplication.getContext(), resId, 0);
      // A non-positive durationMs asks MediaDurationReader for the resource's length, and if that
      // is also non-positive, 1000 ms is used.
      if(durationMs <=0){
         durationMs = (int) MediaDurationReader.getMediaDuration(GameApplication.getContext(), resId);
      }
      if(durationMs<=0){
         durationMs =1000;
      }
      Log.d("load loadedSound","duration="+durationMs);
      SoundSample newSample=new SoundSample(soundId,priority,durationMs);
      samples.add(newSample);
      // SoundSample does not override equals, so indexOf finds this exact object at the last
      // index; for example, the third sample loaded returns 2.
      return samples.indexOf(newSample);
   }
   SoundPlayer(int defaultStreamType, int maxStreams) {
      if (soundPool == null) {
         int currentApiVersion = Build.VERSION.SDK_INT;
         // Set before either init method runs, because both of them read maxStreams.
         this.maxStreams = maxStreams;
         if (currentApiVersion < Build.VERSION_CODES.LOLLIPOP) {
            initLegacySoundPool();
         } else {
            initSoundPool();
         }
      }
   }
   @SuppressLint("NewApi")
   private void initSoundPool() {
      AudioAttributes attributes = new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_GAME)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build();
      soundPool = new SoundPool.Builder()
              .setAudioAttributes(attributes)
              .setMaxStreams(maxStreams)
              .build();
   }

   private void initLegacySoundPool() {
      // Before API 21 the stream type is STREAM_MUSIC and the source quality argument is 0.
      soundPool = new SoundPool(this.maxStreams,
              AudioManager.STREAM_MUSIC, 0);
   }
   private void releaseExpired(){
      // Walks backwards because stop removes the current entry.
      for (int i = playingSounds.size()-1; i >= 0; i--) {
         PlayingSound playingSound= playingSounds.get(i);
         // A stream counts as finished once more than its sample's durationMs has passed since
         // start was called.
         if((System.currentTimeMillis()- playingSound.startTimeMillis)> playingSound.sample.durationMs){
            playingSound.stop();
         }
      }
   }
   void play(int sampleIndex, float volume, int priority) {
      // Freeing finished streams first keeps them from counting against maxStreams.
      releaseExpired();
      // An out-of-range index throws IndexOutOfBoundsException before any tracked stream is
      // replaced.
      SoundSample sample= samples.get(sampleIndex);
      // Example with maxStreams 2 and tracked priorities 3 and 1: a new priority-2 sound stops the
      // priority-1 stream, while a new priority-0 sound is dropped because 1 > 0.
      if(playingSounds.size()>=maxStreams){
         PlayingSound lowerPrioritySound= playingSounds.get(0);

         for(int i=1;i<playingSounds.size();i++){
            // The strict less-than keeps the earliest entry on ties, which is the oldest one
            // because start appends.
            if(playingSounds.get(i).priority< lowerPrioritySound.priority){
               lowerPrioritySound= playingSounds.get(i);
            }

         }
         // An equal priority does not block, so a new sound replaces a tracked stream of the same
         // rank.
         if(lowerPrioritySound.priority>priority){
            return;
         }
         lowerPrioritySound.stop();
      }
      new PlayingSound(sample,priority).start(volume);
   }
   SoundPool getSoundPool(){
      return soundPool;
   }
}
