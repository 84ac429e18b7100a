/*
 * Plays the game tune through one lazily created Nokia Sound and triggers vibration. The listener
 * and lifecycle hooks have empty bodies. playMusic must run before stopSound or resumeSound,
 * because those act on the Sound it creates.
 */
package DravaZo;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

class SoundPlayer implements SoundListener {
   private Sound sfxSound = null;
   private Sound musicSound = null;
   private static final byte[] GAME_TUNE = new byte[]{2, 74, 58, 89, -63, -43, -23, -23, -79, -108, 4, 0, 99, 28, -110, 76, 38, -62, -84, 32, -61, 68, 50, -126, -24, 42, -126, 8, 65, -58, 36, -109, 9, -96, -109, 9, -80, -86, 9, 49, 7, 24, 105, 9, 36, -108, 28, 33, -92, 36, -70, 10, -96, -101, 9, 48, -101, 10, -80, -70, 10, -112, -86, 13, 32, -53, 11, -80, -85, 8, 48, -102, 9, 33, 7, 16, -110, 68, 0, 0};

   public void soundStateChanged(Sound sound, int state) {
   }

   private void playSound(byte[] soundData, int num) {
      // Type 1 is the tone format. The Sound is built once, then re-initialised with the data
      // before each play, and play(0) loops endlessly. Any exception is ignored and leaves
      // silence.
      try {
         if(this.sfxSound == null) {
            this.sfxSound = new Sound(soundData, 1);
            this.sfxSound.setSoundListener(this);
            this.sfxSound.setGain(250);
         }

         this.sfxSound.init(soundData, 1);
         this.sfxSound.play(num);
      } catch (Exception e) {
      }

   }

   public void stopSound() {
      this.sfxSound.stop();
   }

   public void resumeSound() {
      this.sfxSound.resume();
   }

   void playMusic() {
      this.playSound(GAME_TUNE, 0);
   }

   void onPause() {
   }

   void onResume() {
   }

   void onStop() {
   }

   void onStart() {
   }

   void onReset() {
   }

   void vibrate() {
      // Vibrates at level 100 for 200 ms; if the device refuses and throws, the exception is
      // ignored.
      try {
         DeviceControl.startVibra(100, 200L);
      } catch (Exception e) {
      }

   }
}
