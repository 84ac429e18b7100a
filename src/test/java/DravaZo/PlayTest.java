/*
 * Plays rounds against the photo server: it opens a game from the menu, moves the cursor and
 * selects slots. It checks score, time, bonuses, level, vibrations and the loader's progress.
 * Expected slot places come from PhotoServer.makePart, the same formula the server builds parts
 * with. play freezes the time drain, and tests that need time to pass set drainRate again.
 */
package DravaZo;

import com.nokia.mid.ui.DeviceControl;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import photo.PhotoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlayTest extends Phone {

   /** START GAME from the menu, until play begins; then the time stops draining. */
   PictureLoader play(String... options) throws Exception {
      openMenu(options);
      press(FIRE);
      waitFor(() -> game.state == 60, 20);
      game.drainRate = 0;
      // Hands back the game's private loader, so tests can read photoId and partIndex.
      return (PictureLoader) field(game, "pictureLoader");
   }

   /** Select with the cursor one pixel inside the corner of slot i. */
   void select(int i) throws InterruptedException {
      // The +1 keeps the point inside the slot, off its corner.
      selectAt(game.slotX[i] + 1, game.slotY[i] + 1);
   }

   void selectAt(int x, int y) throws InterruptedException {
      game.cursorX = x;
      game.cursorY = y;
      press(FIRE);
   }

   /** Whether the open slots are where the photo server put the parts of this photo. */
   boolean slotsShow(int photo) throws Exception {
      boolean same = true;
      for (int i = 1; i < 4; i++) {
         byte[] part = PhotoServer.makePart(photo, i);
         // The server appends x and y as the last two bytes. They stay below 128 and so read right
         // as signed bytes: x is under 44, and y is at most 56 + 18 = 74.
         int x = part[part.length - 2], y = part[part.length - 1];
         BufferedImage image = ImageIO.read(new ByteArrayInputStream(part));
         int[] slots = { game.slotX[i], game.slotY[i], game.slotWidth[i], game.slotHeight[i],
               game.slotX[i + 3], game.slotY[i + 3], game.slotWidth[i + 3], game.slotHeight[i + 3] };
         // Slots i and i + 3 are the two copies of part i: one at (x − 4, y + 27) and one 65
         // pixels right, each the part's size. Photo 0, part 1: w = 15, h = 13, x = 19 % 39 = 19,
         // y = 13 % 16 = 13, which gives (15, 40) and (80, 40).
         int[] parts = { x - 4, y + 27, image.getWidth(), image.getHeight(),
               x + 61, y + 27, image.getWidth(), image.getHeight() };
         // Both copies must also be unfilled. One mismatch in any of pairs 1 to 3 makes the result
         // false.
         same &= Arrays.equals(parts, slots) && !game.slotFilled[i] && !game.slotFilled[i + 3];
      }
      return same;
   }

   @Test
   public void startGameLoadsAPhotoAndGoesThroughTheIntroToPlay() throws Exception {
      openMenu();
      // FIRE is held until the first state change, then released. Polling every 5 ms records each
      // state passed on the way to 60.
      game.keyPressed(FIRE);
      List<Integer> states = new ArrayList<>(Arrays.asList(20));
      long end = System.currentTimeMillis() + 20000;
      while (game.state != 60 && System.currentTimeMillis() < end) {
         if (game.state != states.get(states.size() - 1)) {
            states.add(game.state);
            game.keyReleased(FIRE);
         }
         Thread.sleep(5);
      }
      assertEquals(Arrays.asList(20, 30, 40, 50), states);
      assertEquals(60, game.state);
      // timeLeft starts in (900, 1000], and all 3 pairs are still open.
      assertTrue(game.timeLeft > 900 && game.timeLeft <= 1000);
      assertEquals(3, game.remaining);
      boolean shown = false;
      // The test does not fix which photo is served, so a match with any of photos 0 to 9 passes.
      for (int photo = 0; photo < 10; photo++) {
         shown |= slotsShow(photo);
      }
      assertTrue(shown);
   }

   @Test
   public void cursorStaysOnScreenAndSelectFindsOrMisses() throws Exception {
      play();
      // Held 2 s each way, the cursor stops at 0 and at 112 on both axes.
      hold(LEFT, 2000);
      assertEquals(0, game.cursorX);
      hold(RIGHT, 2000);
      assertEquals(112, game.cursorX);
      hold(UP, 2000);
      assertEquals(0, game.cursorY);
      hold(DOWN, 2000);
      assertEquals(112, game.cursorY);

      // Hitting slot 2 fills it and its copy, slot 5. Score goes to 3, and 2 pairs remain.
      select(2);
      assertTrue(game.slotFilled[2] && game.slotFilled[5]);
      assertEquals(3, game.score);
      assertEquals(2, game.remaining);

      int time = game.timeLeft, vibrations = DeviceControl.vibraCount;
      // Every part slot starts at y 27 or lower, so (0, 0) hits no part.
      game.cursorX = 0;
      game.cursorY = 0;
      // Held for many frames, select still acts once.
      hold(FIRE, 800);
      // A miss costs 16 of timeLeft and one vibration, and no points.
      assertEquals(time - 16, game.timeLeft);
      assertEquals(vibrations + 1, DeviceControl.vibraCount);
      assertEquals(3, game.score);
   }

   @Test
   public void hitTestCountsTheSlotEdgesAndNothingPast() throws Exception {
      play();
      int time = game.timeLeft;
      // Four points, each one pixel outside slot 4's top-left or slot 2's bottom-right, miss for 4
      // × 16 = 64. The exact corners then hit, so edges count as inside.
      selectAt(game.slotX[4] - 1, game.slotY[4]);
      selectAt(game.slotX[4], game.slotY[4] - 1);
      selectAt(game.slotX[2] + game.slotWidth[2] + 1, game.slotY[2] + game.slotHeight[2]);
      selectAt(game.slotX[2] + game.slotWidth[2], game.slotY[2] + game.slotHeight[2] + 1);
      assertEquals(time - 64, game.timeLeft);
      assertEquals(3, game.remaining);
      selectAt(game.slotX[4], game.slotY[4]);
      selectAt(game.slotX[2] + game.slotWidth[2], game.slotY[2] + game.slotHeight[2]);
      // Slot 4 is the copy of part 1, so slotFilled[1] is set as well.
      assertEquals(1, game.remaining);
      assertTrue(game.slotFilled[1] && game.slotFilled[2]);
      assertEquals(time - 64, game.timeLeft);
   }

   @Test
   public void bonusZoneSpendsABonusOnTheNextPairAndCostsNothingWithoutOne() throws Exception {
      play();
      select(2);
      // With a bonus in hand, slot 0 fills the next pair, here 1 with slots 1 and 4. It adds no
      // points and leaves bonusCount at 0.
      select(0);
      assertEquals(0, game.bonusCount);
      assertTrue(game.slotFilled[1] && game.slotFilled[4]);
      assertFalse(game.slotFilled[3]);
      assertEquals(1, game.remaining);
      assertEquals(3, game.score);

      int time = game.timeLeft, vibrations = DeviceControl.vibraCount;
      // With no bonus, slot 0 does nothing: no time lost and no vibration, unlike a miss.
      select(0);
      assertEquals(1, game.remaining);
      assertEquals(time, game.timeLeft);
      assertEquals(vibrations, DeviceControl.vibraCount);
   }

   @Test
   public void clearedRoundGivesABonusAndTheNextRoundShowsTheNextPhoto() throws Exception {
      PictureLoader loader = play("--rms", "file");
      select(1);
      select(2);
      select(3);
      // Three pairs at 3 points each give 9. Clearing brings bonusCount to 2 and level to 1.
      assertEquals(70, game.state);
      assertEquals(9, game.score);
      assertEquals(2, game.bonusCount);
      assertEquals(1, game.level);
      waitFor(() -> game.state == 80, 6);
      // The next photo came in during play.
      assertEquals(1, loader.photoId);
      // During round 1 the loader has already finished photo 1 up to partIndex 4. After RIGHT,
      // round 2 shows photo 1 and the loader moves on to photo 2.
      assertEquals(4, loader.partIndex);
      press(RIGHT);
      waitFor(() -> game.state == 60, 10);
      assertTrue(slotsShow(1));
      assertEquals(2, loader.photoId);

      // Past three bonuses a round pays 25 points, and after level 9 comes level 0.
      game.drainRate = 0;
      game.bonusCount = 3;
      game.level = 9;
      select(1);
      select(2);
      select(3);
      assertEquals(3, game.bonusCount);
      // 43 = 9 from round 1, 9 for the pairs and 25 for the clear; bonusCount stays at 3.
      assertEquals(9 + 9 + 25, game.score);
      assertEquals(0, game.level);

      // The high score follows the score; back saves it, and the next run's new game keeps it.
      assertEquals(9 + 9 + 25, game.highScore);
      // BACK during play quits, and the next run's high score is read right after FIRE starts a
      // game.
      press(BACK);
      waitFor(this::destroyed, 2);
      openMenu("--rms", "file");
      press(FIRE);
      assertEquals(9 + 9 + 25, game.highScore);
   }

   @Test
   public void timeOutShowsItsScreenThenTheTitle() throws Exception {
      play();
      game.drainRate = 1;
      game.timeLeft = 10;
      waitFor(() -> game.state == 100, 3);
      // With drainRate 1 and 10 left, the time runs out, and timeLeft stops at 0.
      assertEquals(0, game.timeLeft);
      waitFor(() -> game.state == 10, 8);
   }

   @Test
   public void loaderFetchesAShortReplyAgainAndABrokenPhotoEndsAtTheTitle() throws Exception {
      List<String> asked = new ArrayList<>();
      // A scripted server on its own free port is the proxy for this test only. The finally puts
      // the shared server back for later tests.
      HttpServer scripted = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      scripted.createContext("/", exchange -> {
         asked.add(exchange.getRequestURI().getQuery());
         byte[] reply = PhotoServer.answer(exchange.getRequestURI().getRawQuery());
         // Request 1 is cut to 100 bytes and request 6 is 200 zero bytes. Every other request gets
         // the normal answer.
         if (asked.size() == 1) {
            reply = Arrays.copyOf(reply, 100);
         } else if (asked.size() == 6) {
            // The first part of the next photo, which is no PNG.
            reply = new byte[200];
         }
         exchange.sendResponseHeaders(200, reply.length);
         OutputStream out = exchange.getResponseBody();
         out.write(reply);
         out.close();
      });
      scripted.start();
      proxyTo(scripted);
      try {
         play();
         // The short first reply makes the loader send the same query again.
         assertEquals(asked.get(0), asked.get(1));
         assertTrue(asked.get(1).endsWith("PART=0"));
         waitFor(() -> game.state == 10, 5);
         // Requests 2 to 5 are parts 0 to 3 of the first photo, so request 6 is PART=0 of the next
         // one, and its bad bytes send the game back to state 10.
         assertTrue(asked.get(5).endsWith("PART=0"));
      } finally {
         proxyTo(server);
         scripted.stop(0);
      }
   }
}
