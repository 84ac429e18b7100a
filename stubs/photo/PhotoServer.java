package photo;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

/**
 * Stand-in for the game's photo server, which can't be had: Java's own HTTP server on 127.0.0.1.
 * It answers a request for PHOTO=n and PART=p with part p of photo n, made from those two numbers:
 * a PNG followed by two bytes, the x and y of the part within the photo. Part 0 is the 63x100 base
 * photo; parts 1 to 3 are changed patches of it, one in each of three bands. The game reaches
 * it as its HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=its port), so the request names
 * the game's own address and the server answers by its query alone.
 * Run as: java photo.PhotoServer PORT (0 takes a free one); it prints the port it listens on.
 */
public class PhotoServer {

   public static void main(String[] args) throws IOException {
      System.out.println(start(Integer.parseInt(args[0])).getAddress().getPort());
   }

   public static HttpServer start(int port) throws IOException {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/", exchange -> {
         byte[] reply = answer(exchange.getRequestURI().getRawQuery());
         exchange.sendResponseHeaders(200, reply.length);
         OutputStream out = exchange.getResponseBody();
         out.write(reply);
         out.close();
      });
      server.start();
      return server;
   }

   /** The reply to a query that names PHOTO and PART. */
   public static byte[] answer(String query) throws IOException {
      int photo = 0, part = 0;
      for (String pair : query.split("&")) {
         String[] kv = pair.split("=");
         if (kv[0].equals("PHOTO")) photo = Integer.parseInt(kv[1]);
         if (kv[0].equals("PART")) part = Integer.parseInt(kv[1]);
      }
      return makePart(photo, part);
   }

   public static byte[] makePart(int photo, int part) throws IOException {
      int x = 0, y = 0, w = 63, h = 100;
      if (part > 0) {
         // Each patch keeps to its own band of 28 rows, so the three never overlap, and to where
         // the cursor, which stops at 112, reaches both copies.
         w = 10 + (photo * 3 + part * 5) % 7;
         h = 10 + (photo * 5 + part * 3) % 7;
         x = (photo * 11 + part * 19) % (54 - w);
         y = (part - 1) * 28 + (photo * 7 + part * 13) % (29 - h);
      }
      BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      for (int i = 0; i < w; i++) {
         for (int j = 0; j < h; j++) {
            // A smooth picture in 2-pixel blocks, which keeps the base photo's PNG small.
            int px = (x + i) & ~1, py = (y + j) & ~1;
            int rgb = ((px * 4 + photo * 24) & 0xff) << 16 | ((py * 2 + photo * 40) & 0xff) << 8
                  | (((px + py) * 2 + photo * 60) & 0xff);
            // A patch shows its spot of the photo with the colours inverted.
            image.setRGB(i, j, part > 0 ? ~rgb : rgb);
         }
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, "png", out);
      out.write(x);
      out.write(y);
      return out.toByteArray();
   }
}
