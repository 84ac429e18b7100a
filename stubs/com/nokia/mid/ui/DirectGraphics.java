package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the drawing calls
 * that the game makes, done through a plain MIDP Graphics.
 */
public interface DirectGraphics {

   /**
    * Draws the image as Graphics.drawImage does. The game passes manipulation 0 only, the image
    * as it is, so no flip or rotation is made.
    */
   void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
