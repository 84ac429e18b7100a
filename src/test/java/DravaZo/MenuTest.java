/*
 * Drives the game in the emulator through start-up, the title, the menu and the credits, and
 * checks the state numbers, the menu selection, the tune's play state, the record store and the
 * running loop threads after timed key presses. Each test boots a new game through Phone's start
 * or openMenu, and Phone's @After destroys it. The sleeps and waits decide how much time the game
 * gets, so their lengths are part of what each test checks.
 */
package DravaZo;

import com.nokia.mid.sound.Sound;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MenuTest extends Phone {

   int tune() throws Exception {
      // Reads the game's private sound object, then its sfxSound, by reflection. The Sound here is
      // the stub, so getState reports only its last play, resume or stop call.
      return ((Sound) field(field(game, "sound"), "sfxSound")).getState();
   }

   /** How many threads run the game loop or the picture loader. */
   int loops() {
      // Counts stack frames, not threads. A thread with two frames of either run method would add
      // 2.
      int count = 0;
      for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
         for (StackTraceElement frame : stack) {
            String loop = frame.getClassName() + "." + frame.getMethodName();
            if (loop.equals("DravaZo.MindCanvas.run") || loop.equals("DravaZo.PictureLoader.run")) {
               count++;
            }
         }
      }
      return count;
   }

   @Test
   public void startLoadsTheImagesThenWaitsAtTheTitleWithTheTune() throws Exception {
      start();
      // This is read as soon as start returns, before loading ends, so state 0 is seen before the
      // wait for 10.
      assertEquals(0, game.state);
      waitFor(() -> game.state == 10, 10);
      for (Object image : (Object[]) field(SceneRenderer.class, "sprites")) {
         assertNotNull(image);
      }
      // The renderer's count must be 9, and every slot of the static sprites array must be filled.
      assertEquals(9, ((SceneRenderer) field(game, "renderer")).loadedCount);
      // After 1.5 s more, the title must still hold and the tune must still play.
      Thread.sleep(1500);
      assertEquals(10, game.state);
      assertTrue(game.soundOn);
      assertEquals(Sound.SOUND_PLAYING, tune());
   }

   @Test
   public void titleLeftAloneShowsTheCreditsWhichReturnAfter120Frames() throws Exception {
      start();
      waitFor(() -> game.state == 10, 10);
      // The timings bracket the switch: credits must not begin within 14 s of the title, and must
      // begin within 22 s.
      Thread.sleep(14000);
      assertEquals(10, game.state);
      waitFor(() -> game.state == 110, 8);
      Thread.sleep(10000);
      assertEquals(110, game.state);
      waitFor(() -> game.state == 10, 8);
   }

   @Test
   public void anyKeyOpensTheMenuWhereTheSelectionWraps() throws Exception {
      start();
      waitFor(() -> game.state == 10, 10);
      // '#' is no arrow or select key, so the title's exit is shown to take any key.
      press('#');
      waitFor(() -> game.state == 20, 2);
      assertEquals(0, game.selection);
      // UP from item 0 wraps to 3, the last index. DOWN from 3 wraps back to 0.
      press(UP);
      assertEquals(3, game.selection);
      press(DOWN);
      assertEquals(0, game.selection);
      press(DOWN);
      assertEquals(1, game.selection);
   }

   @Test
   public void musicItemSwitchesTheTuneOffAndOn() throws Exception {
      openMenu();
      // The DOWN that openMenu sends to leave the title does not move the selection, so this DOWN
      // reaches item 1. Each FIRE on item 1 flips both soundOn and the Sound state.
      press(DOWN);
      press(FIRE);
      assertFalse(game.soundOn);
      assertEquals(Sound.SOUND_STOPPED, tune());
      press(FIRE);
      assertTrue(game.soundOn);
      assertEquals(Sound.SOUND_PLAYING, tune());
   }

   @Test
   public void creditItemShowsTheCreditsUntilAKey() throws Exception {
      openMenu();
      press(DOWN);
      press(DOWN);
      press(FIRE);
      assertEquals(110, game.state);
      // A tap: a key held on past the title would open the menu too.
      game.keyPressed(LEFT);
      // LEFT is released only once state 110 is left. State 10 is checked 300 ms later.
      waitFor(() -> game.state != 110, 2);
      game.keyReleased(LEFT);
      Thread.sleep(300);
      assertEquals(10, game.state);
   }

   @Test
   public void exitItemAndBackInAnyStateQuit() throws Exception {
      openMenu();
      // UP from item 0 wraps to item 3.
      press(UP);
      press(FIRE);
      waitFor(this::destroyed, 2);
      // Each start makes a new MIDlet, and destroyed compares the emulator's current MIDlet with
      // the newest one.
      openMenu();
      press(BACK);
      waitFor(this::destroyed, 2);
      start();
      assertEquals(0, game.state);
      // BACK is sent at state 0, before loading is done.
      press(BACK);
      waitFor(this::destroyed, 2);
   }

   @Test
   public void newStoreGetsTheDefaultRecordOnceAndTheNextStartReadsItBack() throws Exception {
      openMenu("--rms", "file");
      assertEquals(0, game.highScore);
      RecordStore store = RecordStore.openRecordStore("Mind", false);
      // A fresh store named Mind holds exactly one record after the first start.
      assertEquals(1, store.getNumRecords());
      store.closeRecordStore();
      // FIRE starts a game, and BACK quits it. The second start must still find one record, not
      // two.
      press(FIRE);
      press(BACK);
      waitFor(this::destroyed, 2);
      start("--rms", "file");
      store = RecordStore.openRecordStore("Mind", false);
      assertEquals(1, store.getNumRecords());
      // With the newest record deleted, the next start reads no high score and goes on.
      store.deleteRecord(store.addRecord(new byte[0], 0, 0));
      store.closeRecordStore();
      // Destroys this game now, so that openMenu can boot the next one. The @After call then finds
      // only the newest game.
      stopGame();
      openMenu("--rms", "file");
      assertEquals(0, game.highScore);
   }

   @Test
   public void pauseStopsTheGameLoopAndTheLoaderAndStartSetsThemGoing() throws Exception {
      start();
      waitFor(() -> game.state == 10, 10);
      // Loops of games that ended in earlier tests may hang in serviceRepaints; only the change
      // is counted.
      int loops = loops();
      // pauseApp and startApp go through the emulator's MIDlet access, as the platform calls them.
      MIDletBridge.getMIDletAccess(midlet).pauseApp();
      // The count must fall by 2 while paused and come back after startApp.
      waitFor(() -> loops() == loops - 2, 2);
      int timer = game.timer;
      Thread.sleep(500);
      // timer must not move during 500 ms of pause, and it must move again after startApp.
      assertEquals(timer, game.timer);
      MIDletBridge.getMIDletAccess(midlet).startApp();
      waitFor(() -> loops() == loops, 2);
      waitFor(() -> game.timer != timer, 2);
   }
}
