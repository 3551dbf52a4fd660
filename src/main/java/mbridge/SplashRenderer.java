/*
 * Static helpers for a 128x128 screen: a splash scene with a gradient sky, a logo swept by
 * highlight lines and twinkling stars, a loading bar, paged text, and image drawing from a
 * seven-slot cache with clipping and flip or rotate transforms. initResources must run first. It
 * creates the random source and font and loads the logo images, then initLayout places the stars
 * and derives the logo geometry that drawScene reads. The text routines share state: paginate
 * computes linesPerPage and the page start offsets, drawPage renders currentPage, and changePage
 * moves between pages using keyStates. drawOutlinedText, drawPage and the image helpers paint
 * through the static graphics field, which this class never assigns, so callers must set it before
 * drawing.
 */
package mbridge;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashRenderer {

    /**
     * Sixteen star positions: initLayout puts the first twelve above the logo row and the last
     * four below the sky line.
     */
    static int[] starX = new int[16];
    static int[] starY = new int[16];
    /**
     * Horizontal position of the highlight lines relative to logoX; drawScene adds 7 on each frame
     * and wraps it at scrollWrap.
     */
    static int scrollOffset = 0;
    /**
     * Distance from the bottom of the screen to the top of the loading bar, so the bar starts at y
     * = 128 - 20 = 108.
     */
    static int progressBarOffset = 20;
    static int skyHeight;
    static int logoWidth;
    static int logoHeight;
    static int logoY;
    static int logoX;
    static int scrollWrap;
    static int frameCounter;
    static int tickCount;
    /**
     * Number of 2-pixel segments drawn inside the loading bar; segments are 3 pixels apart, so
     * indices 0..32 fit inside the 101-pixel outline.
     */
    static int loadProgress = 0;
    static Random random;
    static Font font;
    static short lineHeight;
    static byte charSpacing;
    static byte currentPage;
    static byte pageCount;
    /**
     * Character index where each page begins, filled in by paginate; entry 0 is always 0.
     */
    static short[] pageStarts;
    static int textWidth;
    static int textBottom;
    static int linesPerPage;
    /**
     * Image cache indexed by image id; loadImage fills a slot and releaseImage or clearImages
     * empties it.
     */
    static Image[] images = new Image[7];
    /**
     * Four slots, but initResources loads only logo0 to logo2, and the drawing code uses slot 2.
     */
    static Image[] logoImages = new Image[4];
    static Graphics graphics;
    /**
     * Indexed by key number 0..13; changePage treats a value of 1 as pressed.
     */
    static byte[] keyStates;
    static byte[] prevKeyStates;

    static {
        keyStates = new byte[0xe];
        prevKeyStates = new byte[0xe];
    }

    /**
     * Any failure, such as a missing logo file, is printed and skips the remaining steps,
     * including initLayout.
     */
    static void initResources() {

        try {
            random = new Random();
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

            // One spare pixel is added between text rows.
            lineHeight = (short) (font.getHeight() + 1);
            charSpacing = 1;

            for (int z = 0; z < 3; ++z) {
                logoImages[z] = Image.createImage("/logo" + z + ".png");
            }

            initLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void initLayout() {

        tickCount = 0;
        frameCounter = 0;
        skyHeight = 64;
        logoY = 54;
        // randomInRange includes both ends, so x can be 0..128 and y 0..54.
        for (int i = 0; i < 12; ++i) {
            starX[i] = randomInRange(0, 128);
            starY[i] = randomInRange(0, logoY);
        }

        // the last stars must lie below the sky line; retry until they do
        for (int i = 12; i < 16; ++i) {
            // Y is drawn from 0..108 and only values of 64 or more are kept, because decrementing
            // i repeats the same index on a miss.
            starX[i] = randomInRange(0, 128);
            starY[i] = randomInRange(0, logoY * 2);
            if (starY[i] < skyHeight) {
                --i;
            }
        }

        try {
            // The logo image holds two equal halves stacked vertically; only one half-height
            // window is ever shown.
            logoWidth = logoImages[2].getWidth();
            logoHeight = logoImages[2].getHeight() / 2;
            // Centres the logo horizontally, e.g. a 100-pixel-wide logo gives logoX = 14.
            logoX = (128 - logoWidth) / 2;
            // Keeps the highlight lines inside the logo, 4 pixels short of its right edge.
            scrollWrap = logoWidth - 4;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void drawScene(Graphics graphics) {

        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(Constants.colorBlack);
        graphics.fillRect(0, 0, 128, 128);
        // Each step paints two rows starting at y = 64, so only steps 0..31 fall inside the
        // 128-pixel clip; the last visible colour is (31, 31, 155).
        for (int i = 0; i < skyHeight; ++i) // gradient sky
        {
            graphics.setColor(i, i, Math.min(255, i * 5));
            graphics.drawLine(0, i * 2 + skyHeight, 128, i * 2 + skyHeight);
            graphics.drawLine(0, i * 2 + skyHeight + 1, 128, i * 2 + skyHeight + 1);
        }

        // This clip limits the first drawImage to the top half of the logo image.
        graphics.setClip(logoX, logoY, logoWidth, logoHeight);
        graphics.drawImage(logoImages[2], logoX, logoY, 0);
        for (int i = 0; i < 2; ++i) // two scanning highlight lines over the logo
        {
            final int bright = 255 - i * 10;
            graphics.setColor(bright, bright, 140 - i * 30);
            // Offsets of +i and -i give a highlight 3 columns wide, centred on scrollOffset,
            // stopping 5 pixels above the bottom of the window.
            graphics.drawLine(scrollOffset + i + logoX, logoY, scrollOffset + i + logoX, logoY + logoHeight - 5);
            graphics.drawLine(scrollOffset - i + logoX, logoY, scrollOffset - i + logoX, logoY + logoHeight - 5);
        }

        // The clip is still the logo window, so drawing the image shifted up by logoHeight shows
        // its lower half on top of the highlights.
        graphics.drawImage(logoImages[2], logoX, logoY - logoHeight, 0);
        graphics.setClip(0, 0, 128, 128);
        scrollOffset += 7;
        // Example: with scrollWrap 96, an offset of 91 becomes 98 and wraps to 2.
        scrollOffset %= scrollWrap;
        graphics.setColor(255, 255, 255);
        for (int i = 0; i < 16; ++i) {
            drawStar(graphics, starX[i], starY[i], 1);
        }

        // Both bounds are inclusive, so any of the 16 stars can be redrawn large; a new pick on
        // each frame makes the stars twinkle.
        int bigStar = randomInRange(0, 15);
        drawStar(graphics, starX[bigStar], starY[bigStar], 2);
    }

    static void drawLoading(Graphics graphics) {

        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(Constants.colorBlack);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(Constants.colorWhite);
        graphics.drawString("\u8f7d\u5165\u4e2d...", 64, 64, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xE4DC04);
        // The outline runs from x 13 to 114 and is 6 pixels tall.
        graphics.drawRoundRect(13, 128 - progressBarOffset, 101, 6, 2, 2);
        for (int i = 0; i < loadProgress; ++i) {
            // Red falls by 7 and green and blue rise per segment, so segment 32 is drawn in (26,
            // 246, 96).
            graphics.setColor(250 - i * 7, 150 + i * 3, i * 3);
            graphics.fillRect(13 + i * 3 + 2, 128 - progressBarOffset + 2, 2, 3);
        }
    }

    /**
     * Size 1 is a single pixel; size 2 is a cross with arms of 2 pixels around a 3x3 outline; any
     * other size draws nothing.
     */
    static void drawStar(Graphics graphics, int x, int y, int size) {
        if (size == 1) {
            graphics.drawLine(x, y, x, y);
        } else if (size == 2) {
            graphics.drawLine(x - size, y, x + size, y);
            graphics.drawLine(x, y - size, x, y + size);
            graphics.drawRect(x - 1, y - 1, size, size);
        }

    }

    /**
     * A negative borderColour skips the outline; otherwise four copies offset by one pixel form
     * the border before the text is drawn on top. Exceptions are swallowed, so a null graphics
     * draws nothing.
     */
    static void drawOutlinedText(String string, final int x, final int y, final int stringColour, final int borderColour, final int alignment) {
        try {
            graphics.setFont(font);
            graphics.setClip(0, 0, 128, 128);
            if (borderColour >= 0) {
                graphics.setColor(borderColour);
                graphics.drawString(string, x + 1, y, alignment);
                graphics.drawString(string, x - 1, y, alignment);
                graphics.drawString(string, x, y + 1, alignment);
                graphics.drawString(string, x, y - 1, alignment);
            }
            graphics.setColor(stringColour);
            graphics.drawString(string, x, y, alignment);
        } catch (Exception exception) {
        }

    }

    // '&' in the text marks a forced line break
    static void paginate(final String string, final int textWidth, final int textBottom) {
        // The string must not be empty, because charAt(0) runs before the try block.
        int x = 0;
        int index = 0;
        int line = 1;
        char ch = ' ';
        char nextCh = string.charAt(index);
        // Counts the whole lines that fit, plus one more if the leftover exceeds a third of a
        // line. With lineHeight 13, textBottom 70 leaves 5 > 4 and gives 6 lines, while 66 leaves
        // 1 and gives 5.
        if (textBottom % lineHeight > lineHeight / 3) {
            linesPerPage = (textBottom - textBottom % lineHeight) / lineHeight + 1;
        } else {
            linesPerPage = (textBottom - textBottom % lineHeight) / lineHeight;
        }

        SplashRenderer.textWidth = textWidth;
        SplashRenderer.textBottom = textBottom;
        if (pageStarts != null) {
            pageStarts = null;
            System.gc();
        }
        // Holds starts for pages 0..14; advancing to a sixteenth page indexes past the array, and
        // the catch below ends the loop.
        pageStarts = new short[15];

        pageStarts[0] = 0;
        currentPage = 0;
        try {
            while (index < string.length()) {
                ch = nextCh;
                final int width = font.charWidth(ch);
                if (index < string.length() - 1) {
                    // Looks ahead one character so a wrap can be decided before the next character
                    // is placed; on the last character nextCh keeps its previous value.
                    nextCh = string.charAt(index + 1);
                }
                // A forced break resets x, and once the line count passes linesPerPage, a new page
                // starts at the character after the '&'.
                if (ch == '&') {
                    x = 0;
                    if (++line == linesPerPage + 1) {
                        ++currentPage;
                        line = 1;
                        pageStarts[currentPage] = (short) (index + 1);
                    }
                } else {
                    x += width + charSpacing;
                    // Wraps when the next character would reach textWidth. The new page index is
                    // index + 1, so drawPage starts exactly where this layout did.
                    if (x + font.charWidth(nextCh) >= textWidth) {
                        x = 0;
                        if (++line == linesPerPage + 1) {
                            ++currentPage;
                            line = 1;
                            pageStarts[currentPage] = (short) (index + 1);
                        }
                    }
                }
                ++index;
                if (currentPage >= 15) {
                    System.out.println("Page error!");
                }
            }
        } catch (Exception err) {
            System.out.println("error ch = " + ch);
        }

        // pageCount is the index of the last page, not a count: text that fits on one page gives
        // 0.
        pageCount = currentPage;
        currentPage = 0;
    }

    /**
     * Repeats paginate's wrapping rules with the same font and spacing, so each page's lines match
     * the stored page starts.
     */
    static void drawPage(final String string, final int x, final int y, int colour) {

        int line = 0;
        int i = x;
        char ch = ' ';
        char nextCh = string.charAt(pageStarts[currentPage]);

        // When BridgeCanvas.state is 8, drawing is limited to a 28-pixel band from y 50 to 78, and
        // lines outside that band are skipped below.
        if (BridgeCanvas.state == 8) {
            graphics.setClip(x, 50, textWidth, 28);
        } else {
            graphics.setClip(0, 0, 128, 128);
        }
        graphics.setColor(colour);
        graphics.setFont(font);

        try {
            // Stops at the end of the string or after linesPerPage lines, whichever comes first.
            for (int index = pageStarts[currentPage]; index < string.length() && line < linesPerPage; ++index) {
                ch = nextCh;
                final int charWidth = font.charWidth(ch);
                if (index < string.length() - 1) {
                    nextCh = string.charAt(index + 1);
                }
                if (ch == '&') {
                    i = x;
                    ++line;
                } else {

                    if (BridgeCanvas.state == 8
                            && (y + line * lineHeight <= 50 || y + line * lineHeight >= 78)) {
                    } else {
                        // Draws one character at a time so that the per-character spacing matches
                        // paginate.
                        graphics.drawString(string.substring(index, index + 1), i, y + line * lineHeight, Graphics.TOP | Graphics.LEFT);
                    }
                    i += charWidth + charSpacing;

                    if (i + font.charWidth(nextCh) >= textWidth + x) {
                        i = x;
                        ++line;
                    }
                }
            }
        } catch (Exception err) {
            System.out.println("error ch = " + ch);
        }

        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0xFF0000);
        // A downward arrow on the lower right shows that later pages exist; the upward arrow below
        // shows that earlier pages exist.
        if (currentPage != pageCount) {
            graphics.drawLine(x + textWidth + 2, y + textBottom - 3, x + textWidth + 5, y + textBottom);
            graphics.drawLine(x + textWidth + 8, y + textBottom - 3, x + textWidth + 5, y + textBottom);
            graphics.drawLine(x + textWidth + 5, y + textBottom - 8, x + textWidth + 5, y + textBottom);
        }

        if (currentPage != 0) {
            graphics.drawLine(x + textWidth + 2, y + 3, x + textWidth + 5, y);
            graphics.drawLine(x + textWidth + 8, y + 3, x + textWidth + 5, y);
            graphics.drawLine(x + textWidth + 5, y + 8, x + textWidth + 5, y);
        }
    }

    static void changePage() {

        // Key 8 moves forward and key 2 moves back, clamped to 0..pageCount.
        if (getKeyState((byte) 8) == 1 && currentPage < pageCount) {
            ++currentPage;
        }
        if (getKeyState((byte) 2) == 1 && currentPage > 0) {
            --currentPage;
        }
    }

    static void loadImage(final byte imgID, final String path) {
        try {
            // Loads only into an empty slot, so an id must be released before it is reloaded. A
            // missing resource leaves the slot null; the stream opened to test for it is closed.
            if (images[imgID] == null) {
                // The stream is opened only to check that the resource exists before createImage
                // loads it.
                InputStream stream = path.getClass().getResourceAsStream(path);
                if (stream != null) {
                    stream.close();
                    images[imgID] = Image.createImage(path);
                }
            }
        } catch (Exception e) {
            System.out.println("load img error ");
        }
    }

    static void clearImages() {
        for (int i = 0; i < images.length; ++i) {
            images[i] = null;
        }
        // Asks for collection once all slots are dropped so the image memory can be reclaimed.
        System.gc();
    }

    static void releaseImage(final byte imgID) {
        images[imgID] = null;
    }

    /**
     * Returns -1 for an empty slot, as getImageHeight does.
     */
    static int getImageWidth(final byte imgID) {
        if (images[imgID] != null) {
            return images[imgID].getWidth();
        }
        return -1;
    }

    static int getImageHeight(final byte imgID) {
        if (images[imgID] != null) {
            return images[imgID].getHeight();
        }
        return -1;
    }

    static void drawImageRegion(final int x, final int y, final int x_src, final int y_src, final int width,
            final int height, final int transform, final byte imgId) {
        final int imgWidth = getImageWidth(imgId);
        final int imgHeight = getImageHeight(imgId);
        // source region size, limited to the image bounds
        int regionWidth = width;
        int regionHeight = height;
        // on-screen size after the transform
        int destWidth;
        int destHeight;
        // Transforms 0 to 3 keep the orientation; 4 to 7 turn the region a quarter, so a 20x10
        // region is shown as 10x20.
        switch (transform) {
            case 0:
            case 1:
            case 2:
            case 3:
                destWidth = width;
                destHeight = height;
                break;
            default:
                destWidth = height;
                destHeight = width;
                break;
        }

        // Trims the source region to the image, e.g. x_src 40 with width 30 on a 60-pixel image
        // gives 20.
        if (x_src + width > imgWidth) {
            regionWidth = imgWidth - x_src;
        }
        if (y_src + height > imgHeight) {
            regionHeight = imgHeight - y_src;
        }
        // Nothing is drawn for an empty region or a box entirely off the 128x128 screen.
        if (width <= 0 || height <= 0) {
            return;
        }
        if (y + destHeight < 0 || y > 128) {
            return;
        }
        if (x + destWidth < 0 || x > 128) {
            return;
        }

        // Clips to where the on-screen box overlaps the screen, e.g. x = -5 with destWidth 20
        // gives a clip from 0 of width 15. Because the whole image is drawn, this clip alone
        // limits what shows.
        if (y < 0) {
            if (x < 0) {
                graphics.setClip(0, 0, destWidth + x, destHeight + y);
            } else if (x + destWidth > 128) {
                graphics.setClip(x, 0, 128 - x, destHeight + y);
            } else {
                graphics.setClip(x, 0, destWidth, destHeight + y);
            }
        } else if (y + destHeight > 128) {
            if (x < 0) {
                graphics.setClip(0, y, destWidth + x, 128 - y);
            } else if (x + destWidth > 128) {
                graphics.setClip(x, y, 128 - x, 128 - y);
            } else {
                graphics.setClip(x, y, destWidth, 128 - y);
            }
        } else if (x < 0) {
            graphics.setClip(0, y, destWidth + x, destHeight);
        } else if (x + destWidth > 128) {
            graphics.setClip(x, y, 128 - x, destHeight);
        } else {
            graphics.setClip(x, y, destWidth, destHeight);
        }

        try {
            drawTransformedImage(graphics, images[imgId], x_src, y_src, regionWidth, regionHeight,
                    transform, x, y, Graphics.TOP | Graphics.LEFT);
        } catch (Exception ee) {
            System.out.println("error drawregion imageid = " + imgId);
        }

    }

    /**
     * Draws the whole image shifted so that the chosen source region lands at the destination. For
     * flips and rotations the region's offset is first remapped into the transformed image's
     * coordinates. For example, a horizontal flip of a 64-wide image with x_src 10 and width 16
     * uses 64 - 26 = 38.
     */
    static void drawTransformedImage(Graphics graphics_, Image srcImg,
            int x_src, int y_src, int width, int height, int transform,
            int x_dest, int y_dest, int anchor) {
        int manipulation = 0;
        switch (transform) {
            case 0:
                manipulation = 0;
                break;
            case 1:
                manipulation = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_180;
                y_src = srcImg.getHeight() - (y_src + height);
                break;
            case 2:
                manipulation = DirectGraphics.FLIP_HORIZONTAL;
                x_src = srcImg.getWidth() - (x_src + width);
                break;
            case 3:
                manipulation = DirectGraphics.ROTATE_180;
                x_src = srcImg.getWidth() - (x_src + width);
                y_src = srcImg.getHeight() - (y_src + height);
                break;
            case 4:
                // Transforms 4 to 7 swap the axes, so the source x offset comes from the y values
                // and the image height, and the reverse.
                manipulation = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
                int tmp_x = x_src;
                x_src = srcImg.getHeight() - (y_src + height);
                y_src = srcImg.getWidth() - (tmp_x + width);
                break;
            case 5:
                manipulation = DirectGraphics.ROTATE_270;
                int tmp_y = y_src;
                y_src = x_src;
                x_src = srcImg.getHeight() - (tmp_y + height);
                break;
            case 6:
                manipulation = DirectGraphics.ROTATE_90;
                int tmp_x2 = x_src;
                x_src = y_src;
                y_src = srcImg.getWidth() - (tmp_x2 + width);
                break;
            case 7:
                manipulation = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270;
                int tmp_x3 = x_src;
                x_src = y_src;
                y_src = tmp_x3;
                break;
            default:
                manipulation = 0;
                break;
        }

        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics_);
        // The anchor applies to the whole shifted image, not to the region.
        directGraphics.drawImage(srcImg, x_dest - x_src, y_dest - y_src, anchor, manipulation);
    }

    /**
     * Places image point (x_off, y_off) at (x, y) and clips to a width x height box cut to the
     * screen. Any exception, such as an empty slot, is swallowed.
     */
    static void drawImageClipped(final byte imgID, final int x, final int y, final int x_off, final int y_off,
            final int width, final int height) {
        try {
            if (width <= 0 || height <= 0) {
                return;
            }
            if (y + height < 0 || y > 128) {
                return;
            }
            if (x + width < 0 || x > 128) {
                return;
            }


            if (y < 0) {
                if (x < 0) {
                    graphics.setClip(0, 0, width + x, height + y);
                } else if (x + width > 128) {
                    graphics.setClip(x, 0, 128 - x, height + y);
                } else {
                    graphics.setClip(x, 0, width, height + y);
                }
            } else if (y + height > 128) {
                if (x < 0) {
                    graphics.setClip(0, y, width + x, 128 - y);
                } else if (x + width > 128) {
                    graphics.setClip(x, y, 128 - x, 128 - y);
                } else {
                    graphics.setClip(x, y, width, 128 - y);
                }
            } else if (x < 0) {
                graphics.setClip(0, y, width + x, height);
            } else if (x + width > 128) {
                graphics.setClip(x, y, 128 - x, height);
            } else {
                graphics.setClip(x, y, width, height);
            }

            graphics.drawImage(images[imgID], x - x_off, y - y_off, Graphics.TOP | Graphics.LEFT);
        } catch (Exception ex) {
        }
    }

    static byte getKeyState(final byte key) {
        // There is no range check: key must be 0..13.
        return keyStates[key];
    }

    static void clearKeyStates() {
        for (int i = 0; i < 14; ++i) {
            keyStates[i] = 0;
            prevKeyStates[i] = 0;
        }
    }

    static int randomInRange(int min, int max) {
        // Both ends are inclusive: randomInRange(0, 15) returns 0..15.
        return min + Math.abs(random.nextInt()) % (max - min + 1);
    }

    /**
     * Approximates sqrt(x*x + y*y) by taking the sum of the absolute values minus 11/16 of the
     * smaller one. For (30, 40) this gives 70 - 15 - 7 + 1 = 49, against an exact 50.
     */
    static int approxDistance(final int x, final int y) {
        final int absX = Math.abs(x);
        final int absY = Math.abs(y);
        final int min = Math.min(absX, absY);
        return absX + absY - (min >> 1) - (min >> 2) + (min >> 4);
    }

    static void drawImageFlipped(Image img, int x, int y, int manipulation) {
        // The anchor is always top-left; manipulation takes DirectGraphics flip and rotate flags.
        DirectUtils.getDirectGraphics(graphics).drawImage(img, x, y, Graphics.TOP | Graphics.LEFT, manipulation);
    }
}
