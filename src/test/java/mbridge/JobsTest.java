/*
 * Drives the launched game the way a player would, and checks the outcome of each screen and
 * action. Play steps frames on the test's thread and taps keys. The tests then read BridgeCanvas
 * statics, private canvas fields (through reflection) and the "Bridge" record store. GameRunner
 * starts every test on a fresh launch with an empty store, so a test that calls saveProgress must
 * do so before Play reaches the title, where the progress is read. Once a Play exists, the
 * canvas's own thread is stopped, so the game only moves when a test calls frame, tap, taps or
 * until.
 */
package mbridge;

import static mbridge.Play.*;
import static org.junit.Assert.*;

import com.fourthpass.billing.midp.TrialOnLaunches;
import com.nokia.mid.sound.Sound;

import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

/** One test a job, each in a game launched as the README's command launches it. */
@RunWith(GameRunner.class)
public class JobsTest {

    @Test
    public void startShowsSplashThenLoadingThenTitle() throws Exception {
        // The canvas thread steps a frame every 80 ms, some 12 a second.
        Object canvas = get(GMIDlet.instance, "canvas");
        // The counter is read before any Play is made, while the canvas's own thread still steps
        // the game.
        int frame = (Integer) get(canvas, "frameCounter");
        Thread.sleep(1000);
        // One second at 80 ms a frame is about 12 frames, so asking for at least 10 leaves room
        // for scheduling delays.
        assertTrue((Integer) get(canvas, "frameCounter") - frame >= 10);
        Play p = new Play();
        // The Play constructor has just stopped the canvas thread, and the game is still in state
        // 1.
        assertEquals(1, BridgeCanvas.state);
        // until gives up after the given number of frames and then asserts the state, so state 2
        // must come within 26 frames, and state 4 within 12 more.
        p.until(2, 26);
        p.until(4, 12);
        for (int i = 0; i < 7; i++) {
            assertNotNull(SplashRenderer.images[i]);
        }
        assertEquals(7, BridgeCanvas.spriteSets.length);
        assertEquals(12, BridgeCanvas.sprites.size());
        // From the title, the '0' key leads to state 5 just as SELECT does in Play.menu.
        p.tap('0');
        assertEquals(5, BridgeCanvas.state);
    }

    @Test
    public void trialCountsEachLaunchAndItsScreenCoversTheGameOnceExpired() throws Exception {
        // title() waits at most 60 frames for state 4. By then startApp has already added one
        // record to the trial's store.
        Play p = new Play().title();
        // startApp counted this launch, so FREE_LAUNCHES - 1 remain
        for (int launch = 2; launch <= TrialOnLaunches.FREE_LAUNCHES; launch++) {
            // Each call adds one record, so with FREE_LAUNCHES at 5 the counts 2 to 5 still answer
            // false.
            assertFalse(TrialOnLaunches.expirationOnLaunches(GMIDlet.instance));
        }
        // The sixth record makes the count exceed 5, so the call returns true and makes the trial
        // Form current.
        assertTrue(TrialOnLaunches.expirationOnLaunches(GMIDlet.instance));
        // The frames are not being stepped here, so the change to state 25 comes from outside
        // them; the loop polls for it for up to a second.
        for (int i = 0; i < 50 && BridgeCanvas.state != 25; i++) {
            Thread.sleep(20);
        }
        assertEquals(25, BridgeCanvas.state);
        // The trial Form has replaced the canvas as the displayed screen.
        assertNotSame(p.canvas, Display.getDisplay(GMIDlet.instance).getCurrent());
    }

    @Test
    public void mainMenuWrapsAndChoosesWithFiveOrTheLeftSoftKey() throws Exception {
        Play p = new Play().menu();
        // UP from the first entry wraps to index 5, so the menu has six entries, 0 to 5; DOWN then
        // wraps back to 0.
        p.tap(UP);
        assertEquals((byte) 5, p.get("menuIndex"));
        p.tap(DOWN);
        assertEquals((byte) 0, p.get("menuIndex"));
        // '8' moves down to index 1, and the left soft key chooses that entry just as SELECT
        // would.
        p.tap('8');
        p.tap(LEFT_SOFT);
        assertEquals(19, BridgeCanvas.state);
        // The right soft key leaves state 19; '5' then chooses the same entry again, which shows
        // the menu kept its index.
        p.tap(RIGHT_SOFT);
        p.tap('5');
        assertEquals(19, BridgeCanvas.state);
    }

    @Test
    public void soundOffKeepsTunesSilent() throws Exception {
        Play p = new Play().menu();
        // Index 4 toggles soundOn. Two more DOWN taps go from 4 to 6, which wraps to 0, and
        // choosing it leads to state 8.
        p.taps(DOWN, 4);
        p.tap(SELECT);
        assertEquals(Boolean.FALSE, p.get("soundOn"));
        p.taps(DOWN, 2);
        p.tap(SELECT);
        assertEquals(8, BridgeCanvas.state);
        // With the sound off, no Sound object is ever created.
        assertNull(p.get("sound"));
    }

    @Test
    public void helpTurnsPagesWithinItsBoundsAndGoesBack() throws Exception {
        Play p = new Play().menu();
        p.taps(DOWN, 2);
        p.tap(SELECT);
        assertEquals(6, BridgeCanvas.state);
        assertTrue(SplashRenderer.pageCount > 0);
        // UP on the first page stays at page 0.
        p.tap(UP);
        assertEquals(0, SplashRenderer.currentPage);
        // Tapping DOWN pageCount + 1 times stops at pageCount, so the pages are numbered 0 to
        // pageCount.
        p.taps(DOWN, SplashRenderer.pageCount + 1);
        assertEquals(SplashRenderer.pageCount, SplashRenderer.currentPage);
        p.tap(UP);
        assertEquals(SplashRenderer.pageCount - 1, SplashRenderer.currentPage);
        // Leaving help resets the page to 0, so the next visit starts at the first page.
        p.tap(RIGHT_SOFT);
        assertEquals(5, BridgeCanvas.state);
        assertEquals(0, SplashRenderer.currentPage);
    }

    @Test
    public void aboutShowsThePublisherTextAndGoesBack() throws Exception {
        Play p = new Play().menu();
        p.taps(DOWN, 3);
        p.tap(SELECT);
        assertEquals(7, BridgeCanvas.state);
        // The text is laid out 120 pixels wide, inside Play's 128-pixel image.
        assertEquals(120, SplashRenderer.textWidth);
        p.tap(RIGHT_SOFT);
        assertEquals(5, BridgeCanvas.state);
    }

    @Test
    public void newGameScrollsTheStoryThenPlaysLevelZerosIntroIntoPlay() throws Exception {
        Play p = new Play().menu();
        p.tap(SELECT);
        // Index 0 leads first to state 8; the story state 3 must follow within 400 frames.
        p.until(3, 400);
        Vector<String> lines = new Vector<String>();
        // Each distinct textBuffer value is collected while the story is running, for at most 300
        // frames.
        for (int i = 0; i < 300 && BridgeCanvas.state == 3; i++) {
            p.frame();
            String line = p.get("textBuffer").toString();
            if (!lines.contains(line)) {
                lines.addElement(line);
            }
        }
        assertEquals(20, BridgeCanvas.state);
        assertEquals(3, lines.size());
        // Columns 2 to 7 of row 8 of level 0's board.
        assertArrayEquals(new int[] { 13, 1, 4, 2, 3, 13 }, java.util.Arrays.copyOfRange(row(8), 2, 8));
        // Level 0 leaves 6 sprites, where the title had 12.
        assertEquals(6, BridgeCanvas.sprites.size());
    }

    @Test
    public void levelSelectStartsOnlyUnlockedLevels() throws Exception {
        // Bytes 0 and 8 of the 49-byte record are set, so only levels 0 and 8 are unlocked.
        saveProgress(unlocked(0, 8));
        Play p = new Play().menu();
        p.tap(DOWN);
        p.tap(SELECT);
        assertEquals(0, ((Actor) BridgeCanvas.sprites.elementAt(0)).action);
        assertEquals(1, ((Actor) BridgeCanvas.sprites.elementAt(1)).action);
        // '6' moves right to level 1, which is locked, so SELECT does nothing and the state stays
        // 19.
        p.tap('6');
        p.tap(SELECT);
        assertEquals(19, BridgeCanvas.state);
        // '8' moves down a row of seven, from level 1 to level 8, which is unlocked.
        p.tap('8');
        assertEquals(0, ((Actor) BridgeCanvas.sprites.elementAt(1)).action);
        p.tap(SELECT);
        assertEquals(20, BridgeCanvas.state);
        assertEquals(8, BridgeCanvas.currentLevel);
    }

    @Test
    public void playLocksMovesAndClearsAPairThenStarRestarts() throws Exception {
        Play p = playLevelOne();
        // The cursor is locked on a piece, and one RIGHT moves it. Afterwards row 9 has lost both
        // of the 1s that sat at columns 2 and 4.
        p.taps(RIGHT, 2);
        p.tap(SELECT);
        assertTrue(BridgeCanvas.cursorLocked);
        p.tap(RIGHT);
        assertArrayEquals(new int[] { 21, 0, 0, 0, 0, 2, 0, 2, 0, 22 }, row(9));
        // Ten frames let the move finish and release the lock.
        p.frames(10);
        assertFalse(BridgeCanvas.cursorLocked);
        assertEquals(6, BridgeCanvas.sprites.size());
        // '*' reloads the level, which brings row 9 back with its two 1s.
        p.tap('*');
        assertArrayEquals(new int[] { 21, 0, 1, 0, 1, 2, 0, 2, 0, 22 }, row(9));
    }

    @Test
    public void winShowsTheClearedScreenThenTheNextLevel() throws Exception {
        Play p = new Play().menu();
        p.tap(SELECT);
        // The second SELECT ends the story, so state 20 comes within 300 frames.
        p.tap(SELECT);
        p.until(20, 300);
        p.tap(SELECT);
        p.taps(RIGHT, 4);
        p.until(21, 2);
        // Winning level 0 leaves byte 0 of levelUnlocked at 1.
        assertEquals(1, BridgeCanvas.levelUnlocked[0]);
        // On the cleared screen, '1' leads to level 1.
        p.tap('1');
        p.until(20, 1);
        assertEquals(1, BridgeCanvas.currentLevel);
    }

    @Test
    public void gameMenuContinuesRestartsLeavesAndExits() throws Exception {
        Play p = playLevelOne();
        p.tap(LEFT_SOFT);
        assertEquals(10, BridgeCanvas.state);
        // The right soft key leaves the game menu (state 10) and returns to play.
        p.tap(RIGHT_SOFT);
        assertEquals(20, BridgeCanvas.state);
        p.tap(SELECT);
        p.tap(RIGHT);
        // The move made before opening the menu stands after the first entry continues: the 21 now
        // sits in column 1.
        p.tap(LEFT_SOFT);
        p.tap(SELECT);
        assertEquals(20, BridgeCanvas.state);
        assertEquals(21, row(9)[1]);
        p.tap(LEFT_SOFT);
        // The second entry reloads the level, which puts the 21 back in column 0.
        p.tap(DOWN);
        p.tap(SELECT);
        assertEquals(21, row(9)[0]);
        p.tap(LEFT_SOFT);
        p.taps(DOWN, 2);
        p.tap(SELECT);
        assertEquals(5, BridgeCanvas.state);
        // From the main menu, the right soft key opens state 10 again, and its second entry sets
        // exitRequested.
        p.tap(RIGHT_SOFT);
        assertEquals(10, BridgeCanvas.state);
        p.tap(DOWN);
        p.tap(SELECT);
        assertEquals(Boolean.TRUE, p.get("exitRequested"));
    }

    @Test
    public void endingScrollsAfterLevel48ThenReturnsToTheMenu() throws Exception {
        // Only byte 48 is set, so level 48 is the one level that can be started.
        saveProgress(unlocked(48));
        Play p = new Play().menu();
        p.tap(DOWN);
        p.tap(SELECT);
        // Six rows down and six columns right reach level 6 × 7 + 6 = 48.
        p.taps(DOWN, 6);
        p.taps(RIGHT, 6);
        p.tap(SELECT);
        assertEquals(48, BridgeCanvas.currentLevel);
        p.until(20, 300);
        // push the 7 into the gap of the magpies' bridge, then walk niulang across
        p.taps(RIGHT, 4);
        p.tap(SELECT);
        p.taps(RIGHT, 3);
        p.frames(3);
        p.tap(SELECT);
        p.tap(UP);
        p.taps(LEFT, 7);
        p.tap(SELECT);
        p.taps(RIGHT, 8);
        p.until(21, 2);
        p.tap(SELECT);
        // Choosing on the cleared screen after level 48 leads to state 23 and soundId 1.
        assertEquals(23, BridgeCanvas.state);
        assertEquals(1, p.get("soundId"));
        // The ending returns to state 5 within 1000 frames, and soundId is reset to -1.
        p.until(5, 1000);
        assertEquals(-1, p.get("soundId"));
    }

    @Test
    public void hidingPausesAndTheRightSoftKeyResumesWithTheTune() throws Exception {
        Play p = new Play().menu();
        p.tap(SELECT);
        // Entering state 8 creates the Sound that the pause then stops and resumes.
        Sound sound = (Sound) p.get("sound");
        p.canvas.hideNotify();
        assertEquals(25, BridgeCanvas.state);
        // The Sound's private state field is read directly, because it has no getter.
        assertEquals(Sound.SOUND_STOPPED, get(sound, "state"));
        int frame = (Integer) p.get("frameCounter");
        p.tap(SELECT);
        assertEquals(25, BridgeCanvas.state);
        // SELECT does not resume the game, and no frame is counted while the state is 25.
        assertEquals(frame, p.get("frameCounter"));
        p.tap(RIGHT_SOFT);
        assertEquals(8, BridgeCanvas.state);
        assertEquals(Sound.SOUND_PLAYING, get(sound, "state"));
    }

    @Test
    public void progressIsReadAtTheTitleAndSavedAtEachLevelLoad() throws Exception {
        saveProgress(unlocked(3));
        Play p = new Play().menu();
        // The saved record is read once the title is reached; the record therefore has to be saved
        // before menu().
        assertArrayEquals(unlocked(3), BridgeCanvas.levelUnlocked);
        p.tap(SELECT);
        // Starting level 0 saves the record with byte 0 set as well.
        assertArrayEquals(unlocked(0, 3), savedProgress());
    }

    @Test
    public void exitSavesAndEndsTheMidlet() throws Exception {
        Play p = new Play().menu();
        // UP wraps to index 5, the entry that requests exit.
        p.tap(UP);
        p.tap(SELECT);
        assertEquals(Boolean.TRUE, p.get("exitRequested"));
        // run is called directly because the canvas thread is stopped. With exitRequested set it
        // returns, and the MIDlet is no longer the current one.
        p.canvas.run();
        assertNotSame(GMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    }

    /** Level 1, unlocked by the saved progress and started from the level select. */
    static Play playLevelOne() throws Exception {
        // Only level 1 is unlocked. In the level select it sits one step to the right of level 0.
        saveProgress(unlocked(1));
        Play p = new Play().menu();
        p.tap(DOWN);
        p.tap(SELECT);
        p.tap(RIGHT);
        p.tap(SELECT);
        p.until(20, 1);
        // Two further frames follow the first frame of state 20 before the test starts acting.
        p.frames(2);
        return p;
    }
}
