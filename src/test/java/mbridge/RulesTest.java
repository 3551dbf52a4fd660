/*
 * Checks the game's rules one at a time, outside the flow of play. Play.board builds a grid the
 * way loadLevel would. Play.call then runs one of the canvas's private rule methods on that grid:
 * gravity, blasts, moves, lifts or the win check. Other tests call SplashRenderer's key, paging
 * and drawing helpers directly, or build SpriteData and Actor from a hand-written sprite set. Most
 * tests first step to the title so the game's resources are loaded before they overwrite its
 * statics. Each test runs in a fresh launch, so those overwrites do not reach the next test.
 */
package mbridge;

import static mbridge.Play.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules that the jobs rest on, each in a launched game. */
@RunWith(GameRunner.class)
public class RulesTest {

    static int[] column(int col) {
        // The array has length gridRows of the current board, so it has to be built after
        // Play.board.
        int[] cells = new int[BridgeCanvas.gridRows];
        for (int row = 0; row < cells.length; row++) {
            cells[row] = BridgeCanvas.grid[row][col];
        }
        return cells;
    }

    @Test
    public void gravityDropsAStackOneRowAFrameAndOnlyASettledBoardClears() throws Exception {
        Play p = new Play().title();
        p.board("4 . .", "6 . .", ". . .", ". . .", "5 2 2");
        BridgeCanvas.cursorRow = 0;
        BridgeCanvas.cursorCol = 0;
        // One call moves the 4 and 6 stack down by one row (column 0 goes from 4,6,0,0,5 to
        // 0,4,6,0,5), and the cursor on the 4 follows it from row 0 to row 1. The adjacent 2s in
        // row 4 are still there after this call.
        p.call("applyGravity");
        assertArrayEquals(new int[] { 0, 4, 6, 0, 5 }, column(0));
        assertArrayEquals(new int[] { 5, 2, 2 }, row(4));
        assertEquals(1, BridgeCanvas.cursorRow);
        p.call("applyGravity");
        // After the second call the stack rests on the 5 and the 2s are gone. boardSettled only
        // becomes true on the third call, when nothing moves.
        assertArrayEquals(new int[] { 0, 0, 4, 6, 5 }, column(0));
        assertArrayEquals(new int[] { 5, 0, 0 }, row(4));
        assertFalse(BridgeCanvas.boardSettled);
        p.call("applyGravity");
        assertTrue(BridgeCanvas.boardSettled);
    }

    @Test
    public void blastsSpareSolids7AndThePairRaysStopAtThemAndChainsGoOff() throws Exception {
        Play p = new Play().title();
        p.board("1 7 . . . .", "21 8 9 2 13 5", "13 13 13 13 13 13");
        // The blast at the 8 clears the 1, 9 and 2 but spares the 21, the 7 and the 13s. The ray
        // to the right stops at the 13, so the 5 beyond it survives.
        p.call("chainClear", 1, 1);
        assertArrayEquals(new int[] { 0, 7, 0, 0, 0, 0 }, row(0));
        assertArrayEquals(new int[] { 21, 0, 0, 0, 13, 5 }, row(1));

        p.board("22", "1", "10", "2", "7", "3");
        // Vertically, the blast at the 10 clears the 1 and the 2 but spares the 22. It stops at
        // the 7, so the 3 below the 7 survives.
        p.call("chainClear", 2, 0);
        assertArrayEquals(new int[] { 22, 0, 0, 0, 7, 3 }, column(0));

        p.board("8", ".");
        // An 8 with only an empty cell next to it stays in place.
        p.call("chainClear", 0, 0);
        assertEquals(8, row(0)[0]);
    }

    @Test
    public void lockedPiecesMoveOnlyIntoFreeCellsWithTheirStacks() throws Exception {
        Play p = new Play().title();
        p.board(". 1 . . . .", ". 2 . . 4 .", ". 11 . 3 12 .", "13 13 13 13 . 13");
        BridgeCanvas.cursorRow = 2;
        BridgeCanvas.cursorCol = 1;
        BridgeCanvas.boardSettled = false;
        // While boardSettled is false, moveSelected leaves the 11 where it is.
        p.call("moveSelected", (byte) 6);
        assertEquals(11, row(2)[1]);

        BridgeCanvas.boardSettled = true;
        // Direction 6 moves right: the 11 carries the 1 and 2 above it into column 2, and the
        // cursor goes with it.
        p.call("moveSelected", (byte) 6);
        assertArrayEquals(new int[] { 1, 2, 11, 13 }, column(2));
        assertEquals(2, BridgeCanvas.cursorCol);

        BridgeCanvas.cursorCol = 3;
        // The 3 is blocked by the 12 to its right and by the 11 to its left (direction 4), so row
        // 2 does not change.
        p.call("moveSelected", (byte) 6);
        p.call("moveSelected", (byte) 4);
        assertArrayEquals(new int[] { 0, 0, 11, 3, 12, 0 }, row(2));

        BridgeCanvas.cursorRow = 0;
        BridgeCanvas.cursorCol = 2;
        // The 1 on top of the stack moves into the free cell on its own, leaving the stack behind.
        p.call("moveSelected", (byte) 6);
        assertArrayEquals(new int[] { 0, 0, 0, 1, 0, 0 }, row(0));

        BridgeCanvas.cursorRow = 2;
        BridgeCanvas.cursorCol = 4;
        // Direction 2 moves up: the 12 lifts the 4 above it, and the cursor goes to row 1.
        // Direction 8 then brings both back down.
        p.call("moveSelected", (byte) 2);
        assertArrayEquals(new int[] { 4, 12, 0, 0 }, column(4));
        assertEquals(1, BridgeCanvas.cursorRow);
        p.call("moveSelected", (byte) 8);
        assertArrayEquals(new int[] { 0, 4, 12, 0 }, column(4));
        assertEquals(2, BridgeCanvas.cursorRow);
    }

    @Test
    public void liftsSinkTheHeavierEndRestWhenBlockedAndLevelEqualLoads() throws Exception {
        Play p = new Play().title();
        p.board("100 . 101", ". . .", "1 . .", "13 . 13", ". . .", "13 . .");
        // buildGrid records the lift described by cells 100 and 101 in movingBlocks[0].
        assertArrayEquals(new byte[] { 3, 0, 3, 2 }, java.util.Arrays.copyOf(((byte[][]) p.get("movingBlocks"))[0], 4));
        // Column 0 carries a 1 on its 13 and column 2 carries nothing. The loaded end sinks one
        // row and the empty end rises one row, and cells set to 32 fill the space below 100 and
        // 101.
        assertEquals(Boolean.FALSE, p.call("tryPushBlock", (byte) 0, true));
        assertArrayEquals(new int[] { 100, 32, 32, 1, 13, 13 }, column(0));
        assertArrayEquals(new int[] { 101, 32, 13, 0, 0, 0 }, column(2));
        // The loaded end is now stopped by the 13 at the bottom of column 0. The call returns true
        // and nothing moves.
        assertEquals(Boolean.TRUE, p.call("tryPushBlock", (byte) 0, true));
        assertArrayEquals(new int[] { 100, 32, 32, 1, 13, 13 }, column(0));

        BridgeCanvas.grid[1][2] = 2;
        // A 2 placed on the other end gives both ends one piece each. The ends then move one row,
        // from rows 4 and 2 to row 3, where they are level.
        p.call("tryPushBlock", (byte) 0, true);
        assertArrayEquals(new int[] { 100, 32, 1, 13, 0, 13 }, column(0));
        assertArrayEquals(new int[] { 101, 32, 2, 13, 0, 0 }, column(2));
        assertEquals(Boolean.TRUE, p.call("tryPushBlock", (byte) 0, true));
    }

    @Test
    public void thePairWinsSideBySideOrOneAboveTheOtherButNotDiagonally() throws Exception {
        Play p = new Play().menu();
        BridgeCanvas.state = 20;
        p.board("21 .", ". 22");
        // Two checks with the 21 and 22 placed diagonally keep the state at 20.
        p.call("checkWin");
        p.call("checkWin");
        assertEquals(20, BridgeCanvas.state);
        p.board("21 22");
        p.call("checkWin");
        // Side by side, the pair ends the level: the state becomes 21 and byte 0 of levelUnlocked
        // is set.
        assertEquals(21, BridgeCanvas.state);
        assertEquals(1, BridgeCanvas.levelUnlocked[0]);
        BridgeCanvas.state = 20;
        p.board("21", "22");
        p.call("checkWin");
        assertEquals(21, BridgeCanvas.state);
    }

    @Test
    public void keysReadPressedHeldAndReleasedAndSoftKeysOneFrame() throws Exception {
        Play p = new Play();
        p.canvas.keyPressed(DOWN);
        // Key index 8 belongs to DOWN. A press reads 1, and after two syncs it reads 2, meaning
        // held.
        assertEquals(1, SplashRenderer.getKeyState((byte) 8));
        BridgeCanvas.syncKeyStates();
        BridgeCanvas.syncKeyStates();
        assertEquals(2, SplashRenderer.getKeyState((byte) 8));
        p.canvas.keyReleased(DOWN);
        // A release reads -1 until the next sync, which turns it into 0.
        assertEquals(-1, SplashRenderer.getKeyState((byte) 8));
        BridgeCanvas.syncKeyStates();
        assertEquals(0, SplashRenderer.getKeyState((byte) 8));

        p.canvas.keyPressed('*');
        p.canvas.keyReleased('*');
        // '*' (index 10) is pressed and released before any sync, and it still reads 1 first and
        // -1 only after the sync. A tap that falls within one frame is therefore not lost.
        assertEquals(1, SplashRenderer.getKeyState((byte) 10));
        BridgeCanvas.syncKeyStates();
        assertEquals(-1, SplashRenderer.getKeyState((byte) 10));

        p.canvas.keyPressed(RIGHT_SOFT);
        assertEquals(1, SplashRenderer.getKeyState((byte) 13));
        BridgeCanvas.syncKeyStates();
        // The right soft key (index 13) drops to 0 after one sync, even though it has not been
        // released.
        assertEquals(0, SplashRenderer.getKeyState((byte) 13));
    }

    @Test
    public void onlyA49ByteRecordOfZerosAndOnesLoads() throws Exception {
        Play p = new Play();
        // Before anything has been saved, the store has no record and loadRecord answers false.
        assertEquals(Boolean.FALSE, p.call("loadRecord"));
        saveProgress(new byte[48]);
        assertEquals(Boolean.FALSE, p.call("loadRecord"));
        byte[] record = unlocked(2, 5);
        // A 49-byte record with a 2 in it is refused, just as the 48-byte record was.
        record[7] = 2;
        saveProgress(record);
        assertEquals(Boolean.FALSE, p.call("loadRecord"));
        saveProgress(unlocked(2, 5));
        assertEquals(Boolean.TRUE, p.call("loadRecord"));
        // A valid record is copied into levelUnlocked.
        assertArrayEquals(unlocked(2, 5), BridgeCanvas.levelUnlocked);
    }

    @Test
    public void paginateBreaksPagesAndChangePageKeepsWithinThem() throws Exception {
        new Play().title();
        int line = SplashRenderer.lineHeight;
        // A height of two and a half lines gives 3 lines a page.
        SplashRenderer.paginate("a&b&c&d&e", 100, line * 2 + line / 2);
        assertEquals(3, SplashRenderer.linesPerPage);
        // With two lines a page, the 5 lines split into pages 0, 1 and 2, and pageCount holds the
        // last index, 2. "c" begins at offset 4 and "e" at offset 8.
        SplashRenderer.paginate("a&b&c&d&e", 100, line * 2);
        assertEquals(2, SplashRenderer.pageCount);
        assertEquals(4, SplashRenderer.pageStarts[1]);
        assertEquals(8, SplashRenderer.pageStarts[2]);

        SplashRenderer.keyStates[8] = 1;
        // Holding DOWN for four page turns stops at page 2. Holding index 2 for four turns stops
        // at page 0.
        for (int i = 0; i < 4; i++) {
            SplashRenderer.changePage();
        }
        assertEquals(2, SplashRenderer.currentPage);
        SplashRenderer.keyStates[8] = 0;
        SplashRenderer.keyStates[2] = 1;
        for (int i = 0; i < 4; i++) {
            SplashRenderer.changePage();
        }
        assertEquals(0, SplashRenderer.currentPage);
    }

    /**
     * A sprite set in SpriteData.load's layout: one box, two frames (the second with two boxes), one
     * action with speeds whose second step shows the given frame id.
     */
    static byte[] spriteBytes(int secondFrameId) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The stream holds the image id, then the boxes, the frames and one action. The two speeds
        // at the end come back as 256 and -256, because 0xFF00 is read as a signed short.
        out.writeByte(5);
        out.writeShort(1);
        out.write(new byte[] { 0, 0, 0, 0, 0, 6, 0, 4 });
        out.writeShort(2);
        out.write(new byte[] { 1, 3, 0, 0, 1, 2, -2, -3, 6, 4, 1, 0, 2, 3 });
        out.write(new byte[] { 2, 0, 0, 1, 6, 0, 0, 0, 0, 0 });
        out.writeShort(1);
        out.write(new byte[] { 2, 0, 2, (byte) secondFrameId, 1, 1 | 8 });
        out.writeShort(0x0100);
        out.writeShort(0xFF00);
        return bytes.toByteArray();
    }

    static SpriteData sprite() throws Exception {
        // The second step of the action shows frame 1.
        SpriteData data = new SpriteData();
        data.load(new DataInputStream(new ByteArrayInputStream(spriteBytes(1))));
        return data;
    }

    @Test
    public void spriteDataLoadsItsLayoutAndAnswersMinusOneOutOfRange() throws Exception {
        new Play();
        SpriteData data = sprite();
        assertEquals(5, data.imageId);
        assertArrayEquals(new short[] { 0, 0, 6, 4 }, data.boxCoords);
        assertArrayEquals(new byte[] { -2, -3, 6, 4, 1, 0, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0 }, data.boxData);
        assertArrayEquals(new short[] { 256, 0, 0, -256 }, data.actionSpeeds);
        // Step 1 of action 0 shows frame 1, and step 0 lasts 2. Any step or action past the end,
        // or below 0, answers -1.
        assertEquals(1, data.frameIdOf(0, 1));
        assertEquals(2, data.frameDurationOf(0, 0));
        assertEquals(-1, data.frameIdOf(0, 2));
        assertEquals(-1, data.frameIdOf(1, 0));
        assertEquals(-1, data.frameDurationOf(-1, 0));

        // A stream may hand out fewer bytes than asked, here one a read; frame ids reach 255.
        SpriteData piecewise = new SpriteData();
        // read hands out at most one byte per call. load still fills the same box sets and box
        // data as it does from the whole stream.
        piecewise.load(new DataInputStream(new ByteArrayInputStream(spriteBytes(200)) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        }));
        assertArrayEquals(data.boxSets[1], piecewise.boxSets[1]);
        assertArrayEquals(data.boxData, piecewise.boxData);
        // 200 does not fit a signed byte, where it would read as -56; frameIdOf answers 200, so
        // the id is read as unsigned.
        assertEquals(200, piecewise.frameIdOf(0, 1));
    }

    @Test
    public void actorsAnimateByDurationAndMirrorTheirBoxesWhenFlipped() throws Exception {
        Play p = new Play().title();
        Actor actor = new Actor();
        actor.spriteData = sprite();
        // setAction takes speedX 256 and accelY -256 from actionSpeeds.
        actor.setAction(0, true);
        assertEquals(256, actor.speedX);
        assertEquals(-256, actor.accelY);
        // Three calls show frames 0, 1 and 1, and finished only becomes true on the third call.
        assertEquals(0, actor.advanceFrame(0));
        assertEquals(1, actor.advanceFrame(0));
        assertFalse(actor.finished);
        assertEquals(1, actor.advanceFrame(0));
        assertTrue(actor.finished);

        actor.setAction(0, false);
        // Box data -2,-3,6,4 gives the world box -2,-3 to -2+6, -3+4, which is -2,-3,4,1. The
        // collision box 1,0,2,3 gives 1,0,3,3 the same way.
        assertArrayEquals(new byte[] { -2, -3, 4, 1 }, actor.getWorldBox());
        assertArrayEquals(new byte[] { 1, 0, 3, 3 }, actor.getCollisionBox());
        actor.setFlippedX(true);
        // Setting flippedX to true twice negates speedX only once, so it is set, not toggled.
        // Mirrored across x, the boxes run from -4 to 2 and from -3 to -1.
        actor.setFlippedX(true);
        assertEquals(-256, actor.speedX);
        assertArrayEquals(new byte[] { -4, -3, 2, 1 }, actor.getWorldBox());
        assertArrayEquals(new byte[] { -3, 0, -1, 3 }, actor.getCollisionBox());

        // Flipped, frame 1's boxes (6 wide, at dx 6 and 0) swap sides within the frame.
        actor.setPosition(20, 30);
        actor.advanceFrame(1);
        SplashRenderer.graphics = p.graphics;
        actor.draw(0, 0);
        // The clip starts at 20 + 6 = 26, the frame's box at dx 0 after the mirror.
        assertEquals(26, p.graphics.getClipX());
    }

    @Test
    public void drawImageRegionClipsToTheScreenAndSkipsWhatLiesOff() throws Exception {
        Play p = new Play().title();
        Graphics g = p.graphics;
        SplashRenderer.graphics = g;
        // The region starts 5 pixels left of the edge and is 9 wide, so the clip keeps x 0 to 4, a
        // width of 4.
        SplashRenderer.drawImageRegion(-5, 10, 0, 0, 9, 6, 0, (byte) 5);
        assertArrayEquals(new int[] { 0, 10, 4, 6 }, new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
        // At x 124 the clip stops at the edge, 128 - 124 = 4 wide, and at y 0 from -2.
        SplashRenderer.drawImageRegion(124, -2, 0, 0, 9, 6, 5, (byte) 5);
        assertArrayEquals(new int[] { 124, 0, 4, 7 }, new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
        // A region that lies wholly off the screen leaves the clip as the previous call set it, so
        // nothing is drawn.
        SplashRenderer.drawImageRegion(130, 0, 0, 0, 9, 6, 0, (byte) 5);
        assertArrayEquals(new int[] { 124, 0, 4, 7 }, new int[] { g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() });
    }
}
