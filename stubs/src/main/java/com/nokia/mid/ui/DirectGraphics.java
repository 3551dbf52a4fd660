/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves. Only the members that
 * the game calls; DirectUtils.getDirectGraphics gives the working one.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /**
     * Draws the whole image with the manipulation (flips and counter-clockwise turns) applied.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
