package DravaZo;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Helper for the canvas rendering.
 */
public class SceneRenderer {

    /**
     * Label for game state
     */
    private final static int STATE_START = 0;

    /**
     * These values must match the ones the canvas stores in game.state. A state with no case below
     * draws only the message line.
     */
    private final static int STATE_CLOSING = 9;

    private final static int STATE_SPLASH_HALF = 4;

    private final static int STATE_LOADING_BAR = 8;

    private final static int STATE_PRESS_KEY = 10;

    private final static int STATE_MENU = 20;

    private final static int STATE_LOADING_SECOND = 30;

    private final static int STATE_SLIDE_IN = 40;

    private final static int STATE_COUNTDOWN = 50;

    private final static int STATE_CURSOR = 60;

    private final static int STATE_ROUND_END = 70;

    private final static int STATE_CONTINUE = 80;

    private final static int STATE_TIME_OUT_END = 100;

    private final static int STATE_CREDIT_TEXT = 110;

    /**
     * Size definition
     */
    private final int screenWidth, screenHeight;

    /**
     * Integral pattern - center
     */
    private final int midX, midY;

    /**
     * Source of the loader. We will need to retrieve data from the image data.
     */
    private final MindCanvas game;

    /**
     * Back buffer for font rendering.
     */
    private final FontRenderer offscreen;

    /**
     * Whether the main screen needs to be repainted
     */
    public boolean dirty;

    /**
     * Guards paint against re-entry; a call that arrives while this is set returns without
     * drawing.
     */
    public boolean drawing;

    /**
     * Counts the sprites loaded in the start state, and later the pieces received through
     * addPiece; both progress bars read it.
     */
    public int loadedCount;

    /**
     * The graphics used in this canvas.
     */
    static private final Image sprites[] = new Image[9];

    /**
     * The digit images, 4*5 each. Digit i is cut from the strip at x=-4*i and
     * y=0.
     */
    static private Image digits[];

    /*
     * The pieces of the current photo, with their positions and sizes.
     */
    private Image pieces[] = new Image[4];

    /**
     * Offsets of each piece relative to the right-hand photo, whose origin is (65, 28).
     */
    public int pieceX[] = new int[4];

    public int pieceY[] = new int[4];

    public int pieceWidth[] = new int[4];

    public int pieceHeight[] = new int[4];

    private Image pendingPieces[] = new Image[4];

    /**
     * Pieces for the next photo collect here until commitPieces swaps them in.
     */
    private int pendingX[], pendingY[], pendingWidth[], pendingHeight[];

    private int lastX, lastY;

    // ///////////////////
    // > Class Methods <
    // ///////////////////

    /**
     * Load an image from the internal jar.
     * 
     * @param imagePath
     *            the path of the image
     * @return the image generated from the path specified.
     */
    private static Image loadImage(String imagePath) {
        Image result = null;
        try {
            result = Image.createImage(imagePath);
        } catch (Exception e) {
            System.out.println("[CANVAS] Error loading image: " + imagePath);
            System.out.println(e);
        }
        return result;
    }

    /**
     * Initialize the arrays of the digits images
     */
    private static void initDigits(String filePath) {
        // load and initialize the digits
        Image digitSource = loadImage(filePath);
        // Each digit is a 4x5 image cut from one strip: digit 3 draws the strip at x = -12,
        // exposing strip columns 12 to 15.
        digits = new Image[10];
        for (int i = 0; i < 10; i++) {
            // Makes an (image) array for the digits
            digits[i] = Image.createImage(4, 5);

            // Get a graphic context
            Graphics g = digits[i].getGraphics();

            // Make the image
            g.drawImage(digitSource, -i * 4, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    static {
        // Initialize the digits
        initDigits("/Digit.png");
    }

    // ////////////////////
    // > Object Methods <
    // ////////////////////

    /**
     * @param game
     *            the game canvas
     */
    SceneRenderer(MindCanvas game) {
        pendingX = new int[4];
        pendingY = new int[4];
        pendingWidth = new int[4];
        pendingHeight = new int[4];

        // Initialize the base picture
        for (int i = 0; i < 4; i++) {
            // Assign it to the current used image buffer
            pieces[i] = null;
            // Off-screen placeholder until a real position is committed.
            pieceX[i] = pieceY[i] = 999;
            pieceWidth[i] = pieceHeight[i] = 0;

            pendingPieces[i] = null;
            pendingX[i] = pendingY[i] = 999;
            pendingWidth[i] = pendingHeight[i] = 0;
        }

        // Set the source
        this.game = game;

        // Set size
        this.screenWidth = this.game.width;
        // The screen size is read once here, so the canvas must know its size before the renderer
        // is built.
        this.screenHeight = this.game.height;

        // Set middle
        this.midX = this.screenWidth >> 1;
        // For example, a width of 128 gives midX = 64.
        this.midY = this.screenHeight >> 1;

        // Prepare for font
        offscreen = new FontRenderer(128, 128);

        // Set dirty flag to true
        dirty = true;
        drawing = false;

        // No images are loaded initially
        loadedCount = 0;

        lastX = lastY = 0;
    }

    /**
     * Display graphics for each running mode.
     * 
     * @param graphics
     *            the graphics context
     */
    public void paint(Graphics graphics) {
        // Positions for the texts in various sections
        final int TEXT_START[] = { 0, 24, 44, 68 };
        final String STRING_CREDITS[] = { "GAME[DESIGN[BY[PACESS[HO",
                "PROGRAM[BY[PACESS[HO", "GRAPHICS[BY[CHARLES[CHOW" };

        final String STRING_MENU[] = { "START[GAME", "MUSIC[<ON>=OFF",
                "CREDIT[LIST", "EXIT[GAME", "MUSIC[ON=<OFF>" };
        int MENU_POSITIONS[] = { 43, 36, 44, 46, 36 };

        int yPos = 70;

        // Start

        // If we are still drawing, leave silently
        if (drawing) {
            // Skips this frame and leaves dirty as it was, so a pending full redraw still happens
            // next time.
            return;
        } else {
            drawing = true;
        }

        Graphics g = graphics;

        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);

        if (dg == null) {
            // Every sprite is drawn through DirectGraphics, so the frame is skipped when it is
            // unavailable.
            drawing = false;
            return;
        }

        // Reset the draw region
        g.setClip(0, 0, screenWidth, screenHeight);

        // Select by state
        switch (game.state) {

        // Load the graphics
        case STATE_START:
            // One sprite is loaded per paint so the bar advances between images. After the third
            // image the bar is 3 * 64 / 9 = 21 pixels long.
            if (loadedCount < 9) {
                String _imagePath = "Image";
                if (loadedCount < 10)
                    _imagePath += "0";
                _imagePath += loadedCount + "";
                // For index 3 this loads /Image03.png.
                sprites[loadedCount] = loadImage("/" + _imagePath + ".png");
                loadedCount++;

                // Background and empty bar are drawn only on a full repaint; later frames only
                // extend the bar.
                if (dirty) {
                    g.setColor(0xfa, 0xcf, 0xbb);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);

                    FontRenderer.drawText(g, 33, 50, "JUST[A[MOMENT;;;");
                    g.setColor(0xff, 0xff, 0xff);
                    // The white frame is 66 wide, so the 64-pixel bar fits inside with a one-pixel
                    // margin on each side.
                    g.fillRect(32, 60, 66, 6);
                }
                // Compute the length of progress bar
                int length = loadedCount * 64 / 9;

                // Draw the bar
                g.setColor(0x64, 0xd2, 0xff);
                g.fillRect(33, 61, length, 4);
            }
            break;

        // Press any key
        case STATE_PRESS_KEY:
            if (dirty) {
                // Anchor 20 is TOP | LEFT (16 + 4); 17 further down is TOP | HCENTER.
                dg.drawImage(sprites[3], 0, 0, 20, 0);
            }

            // The prompt is drawn only on the frame where the timer equals 5.
            if (game.timer == 5) {
                FontRenderer.drawText(g, 38, 76, "PRESS[ANY[KEY");
                FontRenderer.drawText(g, 48, 84, "TO[START");
            }
            break;

        case STATE_MENU:
            if (dirty) {
                dg.drawImage(sprites[3], 0, 0, 20, 0);
            }

            // At timer 0 the four items are printed 8 pixels apart from y = 70. At timer 4 a
            // 5-pixel band of the backdrop over the selected item is redrawn; for selection 2 that
            // band covers y 86 to 90.
            switch (game.timer) {
            case 0:
                yPos = 70;
                for (int i = 0; i < 4; i++) {
                    // Item 1 shows one of two music labels; entry 4 of the table is the one used
                    // when sound is off.
                    if (i == 1) {
                        if (game.soundOn == false)
                            FontRenderer.drawText(g, MENU_POSITIONS[4], yPos,
                                    STRING_MENU[4]);
                        else
                            FontRenderer.drawText(g, MENU_POSITIONS[i], yPos,
                                    STRING_MENU[i]);
                    } else {
                        FontRenderer.drawText(g, MENU_POSITIONS[i], yPos,
                                STRING_MENU[i]);
                    }
                    yPos += 8;
                }
                break;

            case 4:
                g.setClip(0, 70 + (game.selection * 8), screenWidth, 5);
                dg.drawImage(sprites[3], 0, 0, 20, 0);
                break;
            }
            break;

        // Loading again
        case STATE_LOADING_SECOND:
            if (dirty) {
                dg.drawImage(sprites[3], 0, 0, 20, 0);
                FontRenderer.drawText(g, 33, 80, "JUST[A[MOMENT;;;");
                g.setColor(0xff, 0xff, 0xff);
                g.fillRect(32, 88, 66, 6);
            }

            // Compute the length of progress bar
            int length = loadedCount * 64 / 4;

            // Draw the bar
            g.setColor(0x64, 0xd2, 0xff);
            g.fillRect(33, 89, length, 4);
            break;

        // Sliding in the photo
        case STATE_SLIDE_IN:
            if (dirty) {
                drawBackground(g, dg);
            }

            // The timer will be used to define the height
            int height = (game.timer) << 1;
            g.setClip(0, 78 - game.timer, screenWidth, height);

            // Draw the photo displayed before
            dg.drawImage(sprites[4], midX, 67, 17, 0);

            break;

        case STATE_COUNTDOWN:
            if (dirty) {
                drawBackground(g, dg);
                dg.drawImage(sprites[5], midX, 64, 17, 0);
            }

            break;

        // Drawing Cursor
        case STATE_CURSOR:
            if (dirty) {
                drawBackground(g, dg);
            }

            // Animation for the time left
            int timerLen = 125 - (game.timeLeft >> 3);

            g.setColor(0, 0, 0);
            g.fillRect(127 - timerLen, 22, timerLen, 4);

            // Restore timer
            if (dirty == false) {
                // Erases the cursor at its previous spot by redrawing the background under a 16x16
                // clip. The time bar is then repainted in case that area overlaps it.
                g.setClip(lastX, lastY, 16, 16);
                drawBackground(g, dg);

                // Animation for the time left
                g.fillRect(127 - timerLen, 22, timerLen, 4);

                g.setClip(0, 0, screenWidth, screenHeight);
            }

            lastX = game.cursorX;
            lastY = game.cursorY;
            dg.drawImage(sprites[2], lastX, lastY, 20, 0);

            break;

        // Round cleared
        case STATE_ROUND_END:
            if (dirty) {
                drawBackground(g, dg);
                g.setColor(0, 0, 0);
                g.fillRect(0, 22, 128, 4);
            }

            // Width
            int width = game.timer;

            // Same centred reveal as the slide-in, widening by two pixels per tick.
            g.setClip(0, 78 - width, screenWidth, width << 1);
            dg.drawImage(sprites[8], midX, 67, 17, 0);

            break;

        // Press any key to continue
        case STATE_CONTINUE:
            int tmr = game.timer;
            // The strip is cleared at timer 0 and 5, but text is drawn only at 0, so the prompt
            // blinks.
            if (tmr == 0 || tmr == 5) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 90, 128, 7);

                if (tmr == 0) {
                    FontRenderer.drawText(g, 14, 91, "PRESS[ANY[KEY[TO[CONTINUE");
                }
            }
            break;

        // Time out
        case STATE_TIME_OUT_END:
            if (dirty) {
                drawBackground(g, dg);
                g.setColor(0, 0, 0);
                g.fillRect(0, 22, 128, 4);
            }

            // Width
            width = game.timer;

            g.setClip(0, 78 - width, screenWidth, width << 1);
            dg.drawImage(sprites[6], midX, 67, 17, 0);

            break;

        // Credit text
        case STATE_CREDIT_TEXT:
            if (dirty) {
                dg.drawImage(sprites[3], 0, 0, 20, 0);
            }

            yPos = 70;
            for (int i = 0; i < 3; i++) {
                final String opt = STRING_CREDITS[i];
                final int elapsed = game.timer;
                final int pos = TEXT_START[i];
                // Each line types out in its own timer window. Line 0 shows during timer 1 to 23,
                // with elapsed - pos + 1 characters; at timer 4 that is 5 characters.
                if (elapsed > pos && elapsed < TEXT_START[i + 1]) {
                    FontRenderer.drawText(g, 16, yPos, opt.substring(0, elapsed
                            - pos + 1));

                    // Leaves the loop, so only the line currently being typed is drawn.
                    i = 99;
                }
                yPos += 8;
            }
        }

        // Draw the message
        FontRenderer.drawText(g, 2, 20, game.message);

        // Now we finished the drawing
        dirty = false;
        // Since dirty is cleared above, full redraws happen only on the first frame after it is
        // set.
        drawing = false;
    }

    /**
     * Assign a new image to the pending ones.
     * 
     * @param drawingNum
     *            the index of the piece
     * @param newImage
     *            the image to be copied to the image buffer
     * @param x
     *            the x position of the piece
     * @param y
     *            the y position of the piece
     */
    public void addPiece(int drawingNum, Image newImage, int x, int y) {
        // Records the number of images loaded
        loadedCount = drawingNum + 1;

        // Assign it to the current used image buffer
        pendingPieces[drawingNum] = newImage;
        pendingX[drawingNum] = x;
        pendingY[drawingNum] = y;
        // Sizes are read from the image itself, so newImage must not be null.
        pendingWidth[drawingNum] = newImage.getWidth();
        pendingHeight[drawingNum] = newImage.getHeight();
    }

    /**
     * Commit the pieces from the pending pieces to the used pieces. The pending
     * pieces will be then erased.
     */
    public void commitPieces() {
        // Use the pending as the current pieces, and flush the pending ones
        for (int i = 0; i < 4; i++) {
            // Assign it to the current used image buffer
            pieces[i] = pendingPieces[i];
            // Positions and sizes are copied by value. Only the pending image slots are cleared;
            // pending positions stay until they are overwritten.
            pieceX[i] = pendingX[i];
            pieceY[i] = pendingY[i];
            pieceWidth[i] = pendingWidth[i];
            pieceHeight[i] = pendingHeight[i];

            // flush out the pending pieces
            pendingPieces[i] = null;
        }
    }

    /**
     * Draw the background (drawing and the borders).
     * 
     * @param g
     *            the general graphics
     * @param dg
     *            the direct graphics
     */
    public void drawBackground(Graphics g, DirectGraphics dg) {

        // Creating the border to the selected region
        // Top Line
        g.setColor(0, 0, 0);
        g.fillRect(0, 26, screenWidth, 2);

        // Middle line
        g.fillRect(63, 28, 2, 100);

        // Draw the background
        dg.drawImage(sprites[0], 0, 0, 20, 0);

        // Draw the base photo
        dg.drawImage(pieces[0], 0, 28, 20, 0);
        // Piece 0 is the base photo drawn on both halves; pieces 1 to 3 appear only on the right
        // half, at their own offsets.
        dg.drawImage(pieces[0], 65, 28, 20, 0);
        for (int i = 1; i < 4; i++) {
            dg.drawImage(pieces[i], 65 + pieceX[i], 28 + pieceY[i], 20, 0);
        }

        // Display the bonus
        int xPos = 109;
        // Bonus icons are laid right to left, 18 pixels apart, starting at x = 109.
        for (int i = 0; i < game.bonusCount; i++) {
            dg.drawImage(sprites[1], xPos, 1, 20, 0);
            xPos -= 18;
        }

        // Display the score, always four digits
        xPos = 45;
        int score = game.score;
        for (int i = 0; i < 4; i++) {
            // Least significant digit first, moving left 5 pixels each time. Score 1234 draws 4 at
            // x = 45, 3 at 40, 2 at 35 and 1 at 30; digits beyond four are not shown.
            dg.drawImage(digits[score % 10], xPos, 1, 20, 0);
            xPos -= 5;
            score /= 10;
        }

        // Draw the icons attached to the archor
        for (int i = 1; i < 7; i++) {
            // Only slots 1 to 6 are drawn. Anchor 3 is HCENTER | VCENTER, centring the sprite on
            // the computed point.
            if (game.slotFilled[i]) {
                // Draw the item represented by this anchor
                dg.drawImage(sprites[7], game.slotX[i] + 4
                        + (game.slotWidth[i] >> 1), game.slotY[i] + 1
                        + (game.slotHeight[i] >> 1), 3, 0);
            }
        }
    }
}
