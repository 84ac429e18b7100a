/*
 * Runs the game on a 128x128 canvas with a fixed-rate loop: each frame, updateState advances a
 * state machine keyed on state, then the SceneRenderer paints from this object's public fields.
 * Key events only set pendingKey, which the next frame reads and, depending on state, either
 * consumes or keeps until keyReleased clears it. A round gets picture parts through the
 * PictureLoader, which must be set before Start is chosen, lays out pairs of slots, and lets the
 * player mark matching pairs with a cursor against a draining timer. The high score lives in the
 * "Mind" record store.
 */
package DravaZo;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MindCanvas extends FullCanvas implements Runnable {
   public final int width;
   public final int height;
   private Thread thread = null;
   private final MindMIDlet midlet;
   private final SoundPlayer sound;
   private final SceneRenderer renderer;
   private PictureLoader pictureLoader;
   private RecordStorage store;
   private boolean paused;
   /**
    * Holds the last mapped game key, with 0 meaning none. It stays set while the key is down
    * unless a state consumes it.
    */
   private int pendingKey;
   private int round;

   public int timer;
   public int state;
   public int spawnCount;
   public int timeLeft;
   public int drainRate;
   public int level;
   public int selection;
   public int cursorX;
   public int cursorY;
   /**
    * Cursor step in pixels during play; it grows by 1 per frame while a key is held, up to 16, and
    * drops to 2 on release.
    */
   public int keyHold;
   public int bonusCount;
   public int remaining;
   /**
    * Hit boxes for the play board: index 0 is the bonus box, 1..3 are the left pieces, and 4..6
    * are their twins 65 pixels to the right. slotFilled marks slots already matched.
    */
   public int[] slotX;
   public int[] slotY;
   public int[] slotWidth;
   public int[] slotHeight;
   public boolean[] slotFilled;
   public boolean selectArmed;
   public int score;
   public int highScore;
   public boolean soundOn;
   public String message;

   private static final int LOAD_READY = 9;
   private static final int GROUP_SIZE = 4;
   private static final int FRAME_DELAY = 100;
   private static final int STATE_LOAD = 0;
   private static final int STATE_PRESS_KEY = 10;
   private static final int STATE_MENU = 20;
   private static final int STATE_ROUND_BEGIN = 30;
   private static final int STATE_SLIDE_IN = 40;
   private static final int STATE_COUNTDOWN = 50;
   private static final int STATE_PLAY = 60;
   private static final int STATE_ROUND_END = 70;
   private static final int STATE_RESULT = 80;
   private static final int STATE_TIME_OUT_END = 100;
   private static final int STATE_CREDIT_TEXT = 110;
   private static final int KEY_FIRE = 50;
   private static final int KEY_BACK = 51;
   private static final int KEY_UP = 21;
   private static final int KEY_DOWN = 22;
   private static final int KEY_LEFT = 23;
   private static final int KEY_RIGHT = 24;
   private static final int KEY_SELECT = 99;
   private static final int KEY_STAR = 26;
   private static final int KEY_POUND = 27;
   private static final Random random = new Random();

   MindCanvas(MindMIDlet midlet) {
      this.midlet = midlet;
      this.width = 128;
      this.height = 128;
      this.renderer = new SceneRenderer(this);
      this.sound = new SoundPlayer();
      this.state = STATE_LOAD;
      this.selectArmed = true;
      this.soundOn = true;
      this.selection = 0;
      this.message = "";
      this.slotX = new int[8];
      this.slotY = new int[8];
      this.slotWidth = new int[8];
      this.slotHeight = new int[8];
      this.slotFilled = new boolean[8];
      // A fresh store gets a record holding high score 0; otherwise the last record restores the
      // high score.
      this.store = new RecordStorage("Mind");
      if(this.store.getRecordCount() == 0) {
         this.store.append(this.buildRecord());
      } else {
         this.parseRecord(this.store.readLast());
      }

      if(this.soundOn) {
         this.sound.playMusic();
      }

   }

   public synchronized void start() {
      this.thread = new Thread(this);
      this.thread.start();
   }

   public synchronized void stop() {
      this.thread = null;
   }

   /**
    * Paces frames to FRAME_DELAY: if update and paint take 30 ms the thread sleeps 70, and a frame
    * over 100 ms skips the sleep. The loop ends once stop or a new start replaces thread. Because
    * start and stop are synchronized, they wait while the sleep holds the lock.
    */
   public void run() {
      Thread currentThread = Thread.currentThread();

      while(currentThread == this.thread) {
         long timeStart = System.currentTimeMillis();
         this.updateState();
         this.repaint(0, 0, this.width, this.height);
         this.serviceRepaints();
         long timePass = System.currentTimeMillis() - timeStart;
         if(timePass < FRAME_DELAY) {
            try {
               synchronized(this) {
                  Thread.sleep(FRAME_DELAY - timePass);
               }
            } catch (InterruptedException e) {
            }
         }
      }

   }

   public void paint(Graphics g) {
      this.renderer.paint(g);
   }

   // Maps soft keys, arrow keys and keypad digits to game keys.
   public void keyPressed(int key) {
      switch(key) {
      case -21:
      case -7:
         this.pendingKey = KEY_BACK;
         break;
      case -20:
      case -6:
         this.pendingKey = KEY_FIRE;
         break;
      case -4:
         this.pendingKey = KEY_RIGHT;
         break;
      case -3:
         this.pendingKey = KEY_LEFT;
         break;
      case -2:
         this.pendingKey = KEY_DOWN;
         break;
      case -1:
         this.pendingKey = KEY_UP;
         break;
      case 35:
         this.pendingKey = KEY_POUND;
         break;
      case 42:
         this.pendingKey = KEY_STAR;
         break;
      case 48:
      case 53:
         this.pendingKey = KEY_SELECT;
         break;
      case 49:
      case 52:
      case 55:
         this.pendingKey = KEY_LEFT;
         break;
      case 50:
         this.pendingKey = KEY_UP;
         break;
      case 51:
      case 54:
      case 57:
         this.pendingKey = KEY_RIGHT;
         break;
      case 56:
         this.pendingKey = KEY_DOWN;
         break;
      default:
         break;
      }

      // This is checked after the switch, so whatever code the device gives the FIRE action
      // becomes KEY_SELECT, overriding the table.
      if(key == this.getKeyCode(FIRE)) {
         this.pendingKey = KEY_SELECT;
      }

   }

   public void keyReleased(int key) {
      // The end states wait for this cleared pendingKey before moving on. keyHold drops back to
      // the slow step, and selectArmed re-arms one selection per press.
      this.pendingKey = 0;
      this.keyHold = 2;
      this.selectArmed = true;
   }

   static int randomInt(int range) {
      // Shifting left and then unsigned right clears the sign bit, so the modulo gives 0..range-1:
      // nextInt -5 becomes 2147483643, which yields 3 with range 10. A range of 0 throws
      // ArithmeticException.
      int v = random.nextInt();
      v <<= 1;
      v >>>= 1;
      v %= range;
      return v;
   }

   // Record layout: high score and a slash, padded with '*' to 16 characters.
   private String buildRecord() {
      // High score 120 gives "120/" followed by twelve '*'.
      String key = this.highScore + "/" + "";
      int left = key.length();

      for(int i = left; i < 16; ++i) {
         key = key + "*";
      }

      return key;
   }

   private void parseRecord(String key) {
      int recordLen = key.length();
      int step = 0;
      String cur = "";
      String[] s = new String[1];

      int idx;
      for(idx = 0; recordLen > 0; --recordLen) {
         if(key.charAt(idx) != '/') {
            cur = cur + key.charAt(idx);
         } else {
            s[step] = cur;
            cur = "";
            ++step;
         }

         ++idx;
      }

      // A record with no slash leaves s[0] null, and a non-numeric one fails to parse. Both keep
      // the high score at 0 and fall back to the resetGame defaults.
      try {
         this.highScore = Integer.valueOf(s[0]).intValue();
      } catch (Exception e) {
         this.resetGame();
      }

   }

   public int resetGame() {
      // The return value is a photo key, level*10 plus 0..9; with level just set to 0, it is
      // always 0..9. parseRecord ignores it.
      this.timer = 0;
      this.round = 0;
      this.score = 0;
      this.paused = false;
      this.bonusCount = 1;
      this.level = 0;
      return this.level * 10 + randomInt(10);
   }

   private void updateState() {
      switch(this.state) {
      case STATE_LOAD:
         this.updateLoading();
         break;
      case STATE_PRESS_KEY:
         this.updateTimer();
         break;
      case STATE_MENU:
         // timer cycles 0..5 on the menu, and selection wraps over the four entries, so Up from 0
         // gives 3.
         ++this.timer;
         if(this.timer >= 6) {
            this.timer = 0;
         }

         if(this.pendingKey == KEY_DOWN) {
            ++this.selection;
         }

         if(this.pendingKey == KEY_UP) {
            --this.selection;
         }

         if(this.selection < 0) {
            this.selection = 3;
         }

         if(this.selection > 3) {
            this.selection = 0;
         }

         if(this.pendingKey == KEY_SELECT || this.pendingKey == KEY_FIRE) {
            int key;
            switch(this.selection) {
            case 0:
               key = this.resetGame();
               this.state = STATE_ROUND_BEGIN;
               this.renderer.dirty = true;
               this.renderer.loadedCount = 0;
               // ROUND_BEGIN then repeats setupBoard each frame until the loader's partIndex
               // reaches 4.
               this.pictureLoader.requestPhoto(key);
               break;
            case 1:
            case 4:
               if(this.soundOn) {
                  this.soundOn = false;
                  this.sound.stopSound();
               } else {
                  this.soundOn = true;
                  this.sound.playMusic();
               }

               this.timer = 0;
               this.renderer.dirty = true;
               break;
            case 2:
               this.state = STATE_CREDIT_TEXT;
               this.timer = 0;
               this.renderer.dirty = true;
               break;
            case 3:
               this.saveGame();
            }
         }

         // Back is kept for the quit below.
         if(this.pendingKey != KEY_BACK) {
            this.pendingKey = 0;
         }
         break;
      case STATE_ROUND_BEGIN:
         this.setupBoard();
         break;
      case STATE_SLIDE_IN:
         // Slide-in lasts 9 frames (timer 0 to 18 in steps of 2); the countdown then runs 12
         // frames.
         this.timer += 2;
         if(this.timer >= 18) {
            this.timer = 12;
            this.state = STATE_COUNTDOWN;
            this.renderer.dirty = true;
         }
         break;
      case STATE_COUNTDOWN:
         --this.timer;
         if(this.timer == 0) {
            this.state = STATE_PLAY;
            this.renderer.dirty = true;
            this.cursorX = 60;
            this.cursorY = 70;
            // Play starts with 1000 time units drained by level+1 per frame. Level 0 therefore
            // lasts 1000 frames and level 9 lasts 100, less 16 units per missed select.
            this.timeLeft = 1000;
            this.drainRate = this.level + 1;
            if(this.drainRate > 16) {
               this.drainRate = 16;
            }

            this.remaining = 3;
         }
         break;
      case STATE_PLAY:
         this.updateGame();
         break;
      case STATE_ROUND_END:
         this.timer += 2;
         // Moves on after 30 frames and only once the key is released, so a key held from play
         // cannot skip the result screen.
         if(this.timer >= 60 && this.pendingKey == 0) {
            this.timer = 0;
            this.state = STATE_RESULT;
            this.renderer.dirty = true;
         }
         break;
      case STATE_RESULT:
         ++this.timer;
         if(this.timer > 10) {
            this.timer = 0;
         }

         // Any pressed key starts the next round, and pendingKey is left set.
         if(this.pendingKey != 0) {
            this.state = STATE_ROUND_BEGIN;
            this.renderer.dirty = true;
         }
         break;
      case STATE_TIME_OUT_END:
         this.timer += 2;
         // Lasts 50 frames, then waits for the key to be released before returning to the title
         // screen.
         if(this.timer >= 100 && this.pendingKey == 0) {
            this.timer = 0;
            this.state = STATE_PRESS_KEY;
            this.renderer.dirty = true;
         }
         break;
      case STATE_CREDIT_TEXT:
         ++this.timer;
         // Leaves after 120 frames or on any key but Back, which the check below handles.
         if(this.timer >= 120 || this.pendingKey > 0 && this.pendingKey != KEY_BACK) {
            this.timer = 0;
            this.state = STATE_PRESS_KEY;
            this.renderer.dirty = true;
         }
      }

      // Back in any state stores the high score and quits.
      if(this.pendingKey == KEY_BACK) {
         this.saveGame();
      }

   }

   private void saveGame() {
      // Writes the high score over the last record, closes the store and quits the MIDlet.
      this.store.overwriteLast(this.buildRecord());
      this.store.close();
      this.midlet.quit();
   }

   private void updateLoading() {
      // Waits for the renderer's loadedCount; round is then reused as the title screen's step
      // counter.
      if(this.renderer.loadedCount >= LOAD_READY) {
         this.state = STATE_PRESS_KEY;
         this.round = 0;
         this.timer = 0;
         this.renderer.dirty = true;
      }

   }

   private void updateTimer() {
      // Every 10 frames round advances; after 16 steps, about 160 frames, the title gives way to
      // the credits. A non-Back key goes to the menu and is consumed, even on the frame the
      // credits were chosen.
      ++this.timer;
      if(this.timer >= 10) {
         this.timer = 0;
         ++this.round;
         if(this.round >= 16) {
            this.timer = 0;
            this.round = 0;
            this.state = STATE_CREDIT_TEXT;
         }

         this.renderer.dirty = true;
      }

      if(this.pendingKey > 0 && this.pendingKey != KEY_BACK) {
         this.state = STATE_MENU;
         this.renderer.dirty = true;
         this.pendingKey = 0;
      }

   }

   public void setPictureLoader(PictureLoader pictureLoader) {
      this.pictureLoader = pictureLoader;
   }

   private void setupBoard() {
      // Runs every frame in ROUND_BEGIN, handing ready parts to the renderer through drawLevel
      // until the loader's partIndex reaches 4.
      this.drawLevel();
      if(this.pictureLoader.partIndex < 4) {
         return;
      }

      this.renderer.commitPieces();

      int piece;
      for(piece = 1; piece < GROUP_SIZE; ++piece) {
         int x = this.renderer.pieceX[piece];
         int y = this.renderer.pieceY[piece];
         // Slots sit 28 pixels below the piece's y and 4 pixels left of its x. A piece at (10, 5)
         // gives a left slot at (6, 32) and a twin at (71, 32), both sized like the piece.
         y += 28;
         this.slotFilled[piece] = false;
         this.slotX[piece] = x - 4;
         this.slotY[piece] = y - 1;
         this.slotFilled[piece + GROUP_SIZE - 1] = false;
         this.slotX[piece + GROUP_SIZE - 1] = x - 4 + 65;
         this.slotY[piece + GROUP_SIZE - 1] = y - 1;
         int itemWidth = this.renderer.pieceWidth[piece];
         int itemHeight = this.renderer.pieceHeight[piece];
         this.slotWidth[piece] = itemWidth;
         this.slotHeight[piece] = itemHeight;
         this.slotWidth[piece + GROUP_SIZE - 1] = itemWidth;
         this.slotHeight[piece + GROUP_SIZE - 1] = itemHeight;
      }

      this.slotFilled[0] = false;
      this.slotX[0] = 70;
      this.slotY[0] = 1;
      this.slotWidth[0] = 54;
      this.slotHeight[0] = 18;
      this.renderer.loadedCount = 0;
      this.pictureLoader.requestPhoto(this.level + 1);
      this.timer = 0;
      this.state = STATE_SLIDE_IN;
      this.renderer.dirty = true;
      if(this.soundOn) {
         this.sound.resumeSound();
      }

   }

   public void drawLevel() {
      // Called every frame in ROUND_BEGIN and PLAY. When the loader is not pending, its image
      // becomes piece partIndex-1 at the loader's position. A null image ends the round on the
      // title screen.
      if(!this.pictureLoader.partPending) {
         int imageIndex = this.pictureLoader.partIndex - 1;
         Image image = this.pictureLoader.takeImage();
         if(image != null) {
            this.renderer.addPiece(imageIndex, image, this.pictureLoader.partX, this.pictureLoader.partY);
         } else {
            this.state = STATE_PRESS_KEY;
            this.timer = 0;
            this.renderer.dirty = true;
         }

      }
   }

   public void updateGame() {
      int i = 0;
      // Index of the matching slot on the other side for each slot.
      int[] opposite = new int[]{0, 4, 5, 6, 1, 2, 3, 0};
      this.drawLevel();
      switch(this.pendingKey) {
      case KEY_UP:
         // Movement uses keyHold before it grows, so a held key moves 2, 3, 4 ... pixels per
         // frame, up to 16.
         this.cursorY -= this.keyHold;
         break;
      case KEY_DOWN:
         this.cursorY += this.keyHold;
         break;
      case KEY_LEFT:
         this.cursorX -= this.keyHold;
         break;
      case KEY_RIGHT:
         this.cursorX += this.keyHold;
      }

      // Keeps the cursor inside 0..112 on both axes.
      if(this.cursorX < 0) {
         this.cursorX = 0;
      }

      if(this.cursorX > 112) {
         this.cursorX = 112;
      }

      if(this.cursorY < 0) {
         this.cursorY = 0;
      }

      if(this.cursorY > 112) {
         this.cursorY = 112;
      }

      if(this.pendingKey > 0 && this.keyHold < 16) {
         ++this.keyHold;
      }

      // selectArmed is re-armed only on key release, so holding select acts at most once.
      if((this.pendingKey == KEY_SELECT || this.pendingKey == KEY_FIRE) && this.selectArmed) {
         this.selectArmed = false;
         int found = -1;

         int top;
         int left;
         // Checks open slots 0..6 in order with inclusive edges, and i = 99 stops the loop at the
         // first hit. A hit on a piece slot fills it and its opposite, scores 3 and leaves one
         // pair fewer.
         for(i = 0; i < 7; ++i) {
            if(!this.slotFilled[i]) {
               left = this.slotX[i];
               top = this.slotY[i];
               int w = this.slotWidth[i];
               int h = this.slotHeight[i];
               int right = left + w;
               int bottom = top + h;
               if(this.cursorY >= top && this.cursorY <= bottom && this.cursorX >= left && this.cursorX <= right) {
                  if(i > 0) {
                     this.slotFilled[i] = true;
                     this.slotFilled[opposite[i]] = true;
                     this.score += 3;
                     --this.remaining;
                  }

                  this.renderer.dirty = true;
                  found = i;
                  i = 99;
               }
            }
         }

         // Hitting slot 0 spends a bonus to clear the next open pair.
         if(this.bonusCount > 0 && found == 0) {
            this.selectArmed = false;

            // Fills the lowest open left slot and its twin at i+3, the same pair that opposite
            // gives, and i = 5 ends the loop. No points are added. With no bonus left, a hit on
            // slot 0 does nothing, not even the miss penalty.
            for(i = 1; i < GROUP_SIZE; ++i) {
               if(!this.slotFilled[i]) {
                  this.slotFilled[i] = true;
                  this.slotFilled[i + GROUP_SIZE - 1] = true;
                  --this.bonusCount;
                  --this.remaining;
                  this.renderer.dirty = true;
                  i = 5;
               }
            }
         }

         // A select that hits no open slot costs 16 time units and vibrates.
         if(found < 0) {
            this.timeLeft -= 16;
            this.renderer.dirty = true;
            this.sound.vibrate();
         }

         // Clearing all three pairs adds a bonus, capped at 3, with 25 points instead once full.
         // It also advances the level, wrapping 9 back to 0.
         if(this.remaining <= 0) {
            ++this.bonusCount;
            if(this.bonusCount > 3) {
               this.bonusCount = 3;
               this.score += 25;
            }

            ++this.level;
            if(this.level >= 10) {
               this.level = 0;
            }

            this.timer = 0;
            this.state = STATE_ROUND_END;
         }

         // The high score follows the score once it is passed, and saveGame stores it.
         if(this.score > this.highScore) {
            this.highScore = this.score;
         }
      }

      // The drain runs on every play frame, including the one that clears the board, so if time
      // runs out then, the time-out state replaces ROUND_END.
      this.timeLeft -= this.drainRate;
      if(this.timeLeft <= 0) {
         this.timeLeft = 0;
         this.timer = 0;
         this.state = STATE_TIME_OUT_END;
         this.renderer.dirty = true;
      }

   }
}
