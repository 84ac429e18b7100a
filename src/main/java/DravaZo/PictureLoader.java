package DravaZo;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Downloads a photo in numbered parts on a polling worker thread. The canvas drives it through
 * requestPhoto and takeImage, with loading and partPending as the handshake.
 */
public class PictureLoader implements Runnable {
	// Base URL where the images are stored
	private static final String BASE_URL = "http://203.0.113.10/g/kjava.dravazo_hmk";

	// Number of parts a picture is loaded in
	private static final int DEFAULT_PARTS = 4;

	// Size of the picture buffer
	private static final int BUFFER_SIZE = 8192;

	// Base class with reference to canvas
	private final MindCanvas game;

	// The worker thread
	private Thread worker = null;

	/**
	 * Whether the parts of a picture are being loaded.
	 */
	public volatile boolean loading;

	/*
	 * Whether the collected image is consumed and pending for a next part, so
	 * the listener will still collect the picture immediately
	 */
	public volatile boolean partPending;

	/*
	 * bytes of the pictures
	 */
	public byte[] imageData;

	// "Current part" index, and total number of parts
	public int partIndex, partCount;

	/*
	 * The last two bytes of the most recently loaded part
	 */
	public int partX, partY;

	/*
	 * Photo ID for the current picture request and the size of the image being
	 * loaded
	 */
	public int photoId, imageLength;

	PictureLoader(MindCanvas game) {
		// Set the game instance
		this.game = game;

		// Initialize some variables
		// Not loading at the moment
		loading = false;

		// There is no Image consumed
		partPending = true;

		// Default is 4 parts
		partCount = DEFAULT_PARTS;

		// 1st part
		partIndex = 0;

		// 0th photo
		photoId = 0;

		// 0xff refers to 255
		partX = partY = 0xff;
	}

	// start the loader
	public synchronized void startLoading() {
		worker = new Thread(this);
		worker.start();
	}

	// stop the loader
	public synchronized void stopLoading() {
		worker = null;
	}

	// requirements of thread
	public void run() {
		Thread t = Thread.currentThread();
		// A thread keeps running only while it is the current worker, so stopLoading or a new
		// startLoading makes it exit on its next check.
		while (t == worker) {
			// check whether the pictures need to be loaded from server
			if (loading && partPending) {
				// String consisting of the Address of the Graphics.
				int photo = photoId, part = partIndex;
				String loadFormat = BASE_URL + "?PHOTO=" + photo + "&PART="
						+ part;
				System.out.println("Start loading graphics from " + loadFormat);
				try {
					imageLength = downloadPicture(loadFormat);
					// Replies of 100 bytes or fewer leave the part pending, and failed downloads
					// return 0, so the same part is fetched again on the next pass. A reply for a
					// part that requestPhoto replaced meanwhile is dropped, and the new part fetched.
					if (imageLength > 100 && photo == photoId && part == partIndex) {
						// Bytes are sign-extended to int, so values from 0x80 up come out negative
						// here.
						partX = imageData[imageLength - 2];
						partY = imageData[imageLength - 1];
						// Cleared until takeImage consumes the buffer, so the next part cannot
						// overwrite imageData first.
						partPending = false;
						partIndex++;

						System.out.println("End of loading (" + partX
								+ ", " + partY + ")");
					}
				} catch (Exception e) {
					System.out
							.println("Error loading PNG from " + loadFormat);
				}

				// With the default 4 parts, this is reached once partIndex hits 4; loading stays
				// off until the next requestPhoto.
				if(partIndex >= partCount){
					loading = false;
					System.out.println("<< Finish >>");
				}
			}
		}

	}

	// An command method for main function to initialized loading.
	public void requestPhoto(int id) {
		// Starts again from part 0. Any downloaded part not yet taken is replaced by part 0 of the
		// new photo.
		partIndex = 0;
		photoId = id;
		loading = true;
		partPending = true;
	}

	/**
	 * This will put the content of the url to the byte array
	 * 
	 * @param url
	 *            : the URL of the resource
	 * @return the number of the bytes readed
	 * @throws IOException
	 */
	public int downloadPicture(String url) throws IOException {
		HttpConnection connection = null;
		InputStream inputStream = null;
		int size;
		try {
			// Open connection
			connection = (HttpConnection) Connector.open(url);
			// Open an Input stream
			inputStream = connection.openInputStream();
			// Start adding to the byte array
			size = 0;
			imageData = new byte[BUFFER_SIZE];
			int ch;
			// Stops at end of stream or one byte short of the buffer, so at most 8191 bytes are
			// kept and longer replies are cut off.
			while ((ch = inputStream.read()) != -1 && size < BUFFER_SIZE - 1) {
				imageData[size++] = (byte) ch;
			}
			System.out.println("Picture size=" + size);
		} catch (Exception e) {
			// Any failure while opening or reading reports 0 bytes, which run treats as not
			// loaded.
			size = 0;
		}
		if (inputStream != null)
			inputStream.close();
		if (connection != null)
			connection.close();
		return size;
	}

	/**
	 * Generate an image from the bytes, and resets the buffer.
	 * 
	 * @return image generated from the byte array
	 */
	public Image takeImage() {
		Image takenImage;
		try {
			takenImage = Image.createImage(imageData, 0, imageLength);
		} catch (Exception e) {
			System.out.println("[ERROR] " + e);
			takenImage = null;
		}
		// Marks the part as consumed so the worker fetches the next one. The buffer is dropped
		// even when decoding failed and null is returned.
		partPending = true;
		imageData = null;
		return takenImage;
	}
}
