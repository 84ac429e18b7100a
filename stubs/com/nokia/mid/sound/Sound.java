package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The emulator has no speaker:
 * the tune is not heard, but whether it plays is kept and told to the listener.
 */
public class Sound {

   public static final int SOUND_PLAYING = 0;
   public static final int SOUND_STOPPED = 1;

   private SoundListener listener;
   private int state = SOUND_STOPPED;

   public Sound(byte[] data, int type) {
      init(data, type);
   }

   public void init(byte[] data, int type) {
      setState(SOUND_STOPPED);
   }

   public void setSoundListener(SoundListener listener) {
      this.listener = listener;
   }

   public void setGain(int gain) {
      // No speaker, so the gain changes nothing.
   }

   public void play(int loop) {
      setState(SOUND_PLAYING);
   }

   public void stop() {
      setState(SOUND_STOPPED);
   }

   public void resume() {
      setState(SOUND_PLAYING);
   }

   public int getState() {
      return state;
   }

   private void setState(int state) {
      this.state = state;
      if (listener != null) {
         listener.soundStateChanged(this, state);
      }
   }
}
