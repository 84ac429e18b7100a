package DravaZo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Shows the game canvas and runs a separate picture loader thread alongside it; both are created
 * once and then started and stopped with the MIDlet lifecycle.
 */
public class MindMIDlet extends MIDlet {

	private MindCanvas gameCanvas;

	// Picture loader for the game
	private PictureLoader pictureLoader;

	public MindMIDlet() {
		// Initialize display instance
		gameCanvas = new MindCanvas(this);

		// Prepare for picture loader
		pictureLoader = new PictureLoader(gameCanvas);

		// add the picture loader to the game and let the game handles all
		// communication with the picture loader
		gameCanvas.setPictureLoader(pictureLoader);
	}

	/*
	 * This operation causes the MIDlet to start up: the canvas is shown, the
	 * game is started and the picture loader begins its work.
	 */
	protected void startApp() throws MIDletStateChangeException {
		if (gameCanvas != null) {
			Display.getDisplay(this).setCurrent(gameCanvas);
			gameCanvas.start();
			// Each call starts a new worker thread; stopLoading in pauseApp makes the previous one
			// leave its loop.
			pictureLoader.startLoading();
		}
	}

	/*
	 * This operation causes the MIDlet to stop.
	 */
	protected void pauseApp() {
		if (gameCanvas != null) {
			// Both are stopped on pause; startApp restarts them when the MIDlet resumes.
			gameCanvas.stop();
		}

		if (pictureLoader != null) {
			pictureLoader.stopLoading();
		}
	}

	/*
	 * This operation stops the game and the picture loader before the MIDlet
	 * is destroyed.
	 */
	protected void destroyApp(boolean bUnconditional) {
		if (gameCanvas != null) {
			gameCanvas.stop();
		}

		if (pictureLoader != null) {
			pictureLoader.stopLoading();
		}
	}

	// pause the game
	void pauseGame() {
		if (gameCanvas != null) {
			gameCanvas.resetGame();
		}
	}

	// quit the game
	void quit() {
		// Stop and clean up everything in the MIDLET
		destroyApp(false);
		
		// Inform the Application Manager System that it is finished and
		// will be free the MIDlet object
		notifyDestroyed();
	}
}
