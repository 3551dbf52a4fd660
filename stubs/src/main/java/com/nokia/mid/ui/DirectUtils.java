/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui), which no registry serves. Its DirectGraphics
 * draws through MIDP 2.0 Graphics.drawRegion with the Sprite transform of each manipulation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
            }
        };
    }

    /**
     * Nokia turns counter-clockwise and Sprite clockwise, so ROTATE_90 is TRANS_ROT270.
     */
    static int transform(int manipulation) {
        switch (manipulation) {
            case DirectGraphics.FLIP_HORIZONTAL:
                return Sprite.TRANS_MIRROR;
            case DirectGraphics.FLIP_VERTICAL:
            case DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180:
                return Sprite.TRANS_MIRROR_ROT180;
            case DirectGraphics.ROTATE_180:
                return Sprite.TRANS_ROT180;
            case DirectGraphics.ROTATE_90:
                return Sprite.TRANS_ROT270;
            case DirectGraphics.ROTATE_270:
                return Sprite.TRANS_ROT90;
            case DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90:
                return Sprite.TRANS_MIRROR_ROT90;
            case DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270:
                return Sprite.TRANS_MIRROR_ROT270;
            default:
                return Sprite.TRANS_NONE;
        }
    }
}
