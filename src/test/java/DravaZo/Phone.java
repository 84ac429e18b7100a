/*
 * Base for the emulator tests. It holds the running MIDlet and its canvas, boots MicroEmulator
 * headless with any extra options, and offers timed key presses, polling waits and reflective
 * field reads. The static block runs once per JVM, before any test: it sets user.home, starts the
 * shared photo server and points the HTTP proxy at it. A test that repoints the proxy with proxyTo
 * must point it back. Each test calls start or openMenu first, and stopGame runs after each test.
 */
package DravaZo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import photo.PhotoServer;

import static org.junit.Assert.assertTrue;

/**
 * Starts the real MindMIDlet in MicroEmulator, headless, in the test's JVM, and drives its canvas
 * with key presses. The game's HTTP connections go to the stand-in photo server on loopback, and
 * file record stores to a new folder for each test JVM.
 */
public abstract class Phone {
   /**
    * These key codes are passed straight to keyPressed and keyReleased. Character keys such as '#'
    * can be passed too.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
   static final HttpServer server;

   static {
      try {
         // user.home must be set before any emulator start. The folder is made under target,
         // relative to the working directory.
         System.setProperty("user.home",
               Files.createTempDirectory(Paths.get("target"), "home").toAbsolutePath().toString());
         // Port 0 lets the system pick a free port, and proxyTo reads the chosen port back from
         // the server's address.
         server = PhotoServer.start(0);
      } catch (IOException e) {
         // A failure here fails class initialisation, so every test in a subclass errors.
         throw new IllegalStateException(e);
      }
      proxyTo(server);
   }

   MindMIDlet midlet;
   MindCanvas game;

   static void proxyTo(HttpServer server) {
      System.setProperty("http.proxyHost", "127.0.0.1");
      System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
   }

   void start(String... options) throws Exception {
      List<String> args = new ArrayList<>(Arrays.asList(options));
      // Caller options go before the fixed arguments, and the MIDlet class name comes last. With
      // the system class loader, the game's classes are the ones the tests cast to and read fields
      // from.
      args.addAll(Arrays.asList("--appclassloader", "system", "DravaZo.MindMIDlet"));
      Headless.main(args.toArray(new String[0]));
      midlet = (MindMIDlet) MIDletBridge.getCurrentMIDlet();
      // getCurrent stays null until the MIDlet shows its screen. Waiting for it means game is
      // never left null.
      waitFor(() -> Display.getDisplay(midlet).getCurrent() != null, 5);
      game = (MindCanvas) Display.getDisplay(midlet).getCurrent();
   }

   /** Holds the key for a few frames, as a thumb does. */
   void press(int key) throws InterruptedException {
      hold(key, 300);
   }

   void hold(int key, long millis) throws InterruptedException {
      game.keyPressed(key);
      Thread.sleep(millis);
      game.keyReleased(key);
      // The 150 ms gap after release lets the game see the key go up, so back-to-back presses stay
      // separate.
      Thread.sleep(150);
   }

   /** The title, with the menu opened. */
   void openMenu(String... options) throws Exception {
      start(options);
      waitFor(() -> game.state == 10, 10);
      // DOWN serves as the key that leaves the title.
      press(DOWN);
      waitFor(() -> game.state == 20, 2);
   }

   boolean destroyed() {
      // Any change in the current MIDlet counts as this one having quit.
      return MIDletBridge.getCurrentMIDlet() != midlet;
   }

   static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
      // With seconds = 2, the deadline is 2000 ms ahead. The condition is polled every 20 ms, and
      // the assert fails the test once the deadline passes with the condition still false.
      long end = System.currentTimeMillis() + seconds * 1000L;
      while (!done.getAsBoolean()) {
         assertTrue("waited " + seconds + " s in vain", System.currentTimeMillis() < end);
         Thread.sleep(20);
      }
   }

   static Object field(Object owner, String name) throws Exception {
      // A Class argument reads a static field of that class. Any other object reads an instance
      // field declared on its exact runtime class, not on a superclass.
      Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner instanceof Class ? null : owner);
   }

   @After
   public void stopGame() throws Exception {
      // Skips when no game was started or it has already quit, as after a test that pressed BACK.
      if (midlet != null && !destroyed()) {
         MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
      }
   }
}
