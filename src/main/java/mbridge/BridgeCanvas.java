/*
 * Runs a grid puzzle game on a 128x128 Nokia full-screen canvas from a single thread. run() ticks
 * every 80 ms: updateState advances a state machine keyed on the static byte state, syncKeyStates
 * ages the key flags that keyPressed and keyReleased write into SplashRenderer, and paint draws
 * the current state, in a few states also advancing it. Each state change seen by updateState
 * clears the keys and calls initState, which empties and refills the shared sprites Vector of
 * Actor objects. Levels flow from resource files through loadLevel and buildGrid into grid, which
 * applyGravity, tryPushBlock, chainClear, moveSelected and checkWin rework on each play tick.
 * Unlocked levels are kept as one 49-byte record in the record store named Bridge.
 */
package mbridge;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Runnable supplies the frame loop in run; SoundListener receives the playback events of each
 * Sound that playSound builds, which soundStateChanged uses to count down repeats.
 */
public class BridgeCanvas extends FullCanvas implements Runnable, SoundListener {

    /**
     * Time at which the last tick finished; run waits until 80 ms have passed since this value
     * before calling updateState again.
     */
    private long lastFrameTime;

    // 游戏状态
    public static byte state = 0;
    /**
     * State to return to when the pause screen (state 25) is left with the right soft key; -1
     * while no pause is pending.
     */
    public static byte previousState = -1;

    /**
     * Main menu row, 0 to 5, wrapping at both ends; row 4 toggles sound and row 5 exits.
     */
    private byte menuIndex;
    /**
     * In-game menu row, 0 to 3, wrapping like menuIndex; set to 0 each time the menu is opened
     * from play.
     */
    private byte optionIndex;
    /**
     * Ticks once per updateState call and is reset on several transitions. It times the splash
     * logos, scrolls both story texts, scrolls the background strips, picks animation frames in
     * drawGrid and makes the locked cursor blink.
     */
    private int frameCounter = 0;
    /**
     * Toggled by main menu row 4; playSound and resumeSound start nothing while it is false.
     */
    private boolean soundOn = true;
    /**
     * Set by the exit rows of both menus; the run loop then ends, saves progress and asks
     * GMIDlet.instance to exit.
     */
    private boolean exitRequested = false;
    /**
     * True until the first loadLevel and again after the last level's ending. While true the main
     * menu shows no return label and the right soft key does not go back to the in-game menu.
     */
    private boolean noLevelLoaded = true;

    // 音效数据
    private byte[] soundDataA = new byte[] {
        2, 74, 58, 64, 4, 0, -59, 18, 77, 5, 88, 93, -122, -110, 113, -123, -40, 106, 7, 32, 93, -123, 88, -125, -124, 73, 54, 32, -30, 18, 77,
        -123, 88, 93, -122, -104, 113, -118, 36, -60, -100, 97, -90, 28, 97, 84, -109, -127, 88, 23, -127, -88, 23, 65, -56, 40, -108, 18, 105,
        39, 24, -94, 76, 73, -56, 40, -108, 18, 113, -123, -40, 105, 7, 16, 78, 5, 96, -125, -116, 73, 54, 21, 97, -124, 23, 65, 82, 16, 65,
        6, 19, -127, 88, 23, 73, 88, 23, -126, 14, 33, 36, -48, 85, -92, -38, 94, 6, -96, 93, 36, 24, 97, 38, -96, 114, 6, -104, 97, -123,
        -40, 97, -122, -102, 77, -91, 88, 92, -121, 16, 85, -123, -40, 77, 5, 80, 72, -120, 52, 64, 0
    };
    /**
     * Tune 2 data, handed unchanged to the Sound constructor with type 1 by playSound; it plays
     * during odd level indexes.
     */
    private byte[] soundDataB = new byte[] {
        2, 74, 58, 64, 4, 0, -59, 28, 81, 5, -40, 101, -122, -56, -94, 72, 73, -74, 40, -109, 18, 101, -122, -40, 93, -122, 88, 81, -123, -112,
        -125, 96, 32, -126, 12, 73, 38, 20, 97, 102, 23, 97, -108, -106, 73, 38, 22, 33, 6, 25, 97, -74, 40, -110, 82, 113, 38, -48, 89, 37,
        18, 73, 8, 56, -60, -105, 97, 102, 20, 33, 6, 23, 97, -106, 22, 97, 114, 16, 97, -60, -101, 73, -108, 27, 73, -108, -105, 65, 102, 20,
        97, 102, 25, 33, 116, -106, 41, 70, 22, 97, 38, 20, 97, -74, 25, 97, -74, 40, -110, 74, 49, 38, -46, 89, 5, -54, 101, -123, -40, 81,
        5, -40, 101, -122, -56, -94, 72, 73, -74, 40, -109, 18, 101, -122, -40, 93, -122, 88, 80, 0, 0
    };
    /**
     * Tune 3 data, handed unchanged to the Sound constructor with type 1; it plays over the story
     * and the level intros.
     */
    private byte[] soundDataC = new byte[] {
        2, 74, 58, 64, 4, 0, -63, 16, 89, -122, 24, 101, 38, 24, 101, -122, -40, -94, 44, 40, -60, -104, 73, 102, 32, -38, 82, 74, 5, -96, 109,
        6, 88, 109, 10, 34, -62, 76, 40, -62, 44, 73, 102, 27, 97, -124, -111, -127, 72, 22, -127, -120, 25, -127, -72, 25, -127, -120, 25, 98,
        -118, 49, 38, -48, -94, 40, 73, -124, 22, 97, -126, 27, -126, -120, -64, -108, 10, 64, -108, 8, -63, 38, -40, -94, 44, 36, -126, -116,
        44, -61, 9, 73, -74, 40, -119, 11, 48, -93, 11, 48, -60, 12, -64, -61, 11, 48, -93, 11, 48, -117, 82, 109, -86, 35, 2, -112, 34, 68,
        -104, 105, 102, -108, 97, -74, -104, 105, -106, 22, 73, 70, 22, 33, -110, 22, 32, 0
    };

    // 声音播放相关
    private Sound sound;
    /**
     * Tune number (1 to 3) last passed to playSound, or -1 after stopSound; a value different from
     * the requested tune makes playSound build a new Sound.
     */
    private int soundId = -1;
    /**
     * Repeat count of the last playSound call. soundStateChanged counts a positive value down on
     * each playback end and sets it to -1 at zero; resumeSound passes it back to playSound.
     */
    private int soundRepeats = -1;

    // 游戏资源
    private Image[] tileImages;
    /**
     * bg0 fills the screen; bg1 is the strip that drawBackground scrolls up both side edges.
     */
    private Image[] bgImages;
    /**
     * Tile sheet cut into 9x9 cells by drawGrid and by the level 0 stone drop. It is assigned only
     * when the title screen is left, and every route into play goes through the title state first.
     */
    private Image mapImage;
    /**
     * Cursor marker drawn at the cursor cell during play while no frame or blink hides it.
     */
    private Image pointImage;

    // 文字内容
    private String[] menuItems = {
        "\u5f00\u59cb", "\u9009\u5173", "\u5e2e\u52a9", "\u5173\u4e8e", " ", "\u9000\u51fa", "\u6709\u58f0", "\u65e0\u58f0"
    };
    /**
     * In-game menu labels indexed by optionIndex, in the order the state 10 case acts on them:
     * continue, restart level, main menu, exit.
     */
    private String[] pauseItems = {
        "\u7ee7\u7eed\u6e38\u620f", "\u91cd\u73a9\u6b64\u5173", "\u7cfb\u7edf\u83dc\u5355", "\u9000\u51fa\u6e38\u620f"
    };
    /**
     * Help text; state 6 shows it with publisherInfo appended, split into pages by
     * SplashRenderer.paginate and drawn by SplashRenderer.drawPage.
     */
    private String introText = "\u6e38\u620f\u7684\u76ee\u7684\uff1a&\u73a9\u5bb6\u8981\u5229\u7528\u6e38\u620f\u89c4\u5219\u4e3a\u725b\u90ce\u7ec7\u5973\u7684\u76f8\u4f1a\u6d88\u9664\u969c\u788d\u5e76\u94fa\u5e73\u9053\u8def\uff0c\u8ba9\u4ed6\u4eec\u80fd\u591f\u987a\u5229\u76f8\u4f1a\u3002&&\u6e38\u620f\u89c4\u5219\uff1a&1.\u77f3\u5934\u548c\u4e3b\u89d2\u53ea\u80fd\u5728\u6709\u5e73\u53f0\u7684\u4f4d\u7f6e\u5de6\u53f3\u79fb\u52a8\uff0c\u79fb\u52a8\u5230\u6ca1\u6709\u5e73\u53f0\u7684\u4f4d\u7f6e\u5c31\u4f1a\u81ea\u52a8\u4e0b\u843d\u3002&2.\u76f8\u540c\u989c\u8272\u7684\u77f3\u5934\u78b0\u5230\u4e00\u8d77\u4f1a\u6d88\u5931\uff0c\u4e0d\u540c\u989c\u8272\u7684\u77f3\u5934\u78b0\u5230\u4e00\u8d77\u4e0d\u4f1a\u6709\u53d8\u5316\u3002&3.\u67d0\u4e9b\u5173\u5361\u53ef\u4ee5\u501f\u52a9\u9053\u5177\u4e0a\u4e0b\u6216\u5de6\u53f3\u79fb\u52a8\u77f3\u5934\u548c\u4e3b\u89d2\u3002&4.\u70b8\u5f39\u53ef\u4ee5\u70b8\u6389\u4e0e\u4e4b\u76f8\u90bb\u7684\u6240\u6709\u53ef\u79fb\u52a8\u77f3\u5934\uff0c\u68ad\u5b50\u5219\u53ef\u4ee5\u70b8\u6389\u4e00\u7ad6\u884c\u6216\u4e00\u6a2a\u6392\u53ef\u4ee5\u79fb\u52a8\u7684\u77f3\u5934\u3002&&\u6e38\u620f\u64cd\u4f5c\uff1a&\u65b9\u5411\u952e\u548c2,4,6,8\u952e\u53ef\u4ee5\u79fb\u52a8\u5149\u6807\uff0c5\u952e\u7528\u4e8e\u9009\u5b9a\u6216\u53d6\u6d88\u9009\u5b9a\u53ef\u4ee5\u79fb\u52a8\u7684\u7269\u4f53\u3002\u4e00\u65e6\u9009\u5b9a\uff0c\u7269\u4f53\u5c06\u8ddf\u968f\u5149\u6807\u79fb\u52a8\u3002*\u53f7\u952e\u53ef\u4ee5\u91cd\u65b0\u5f00\u59cb\u5f53\u524d\u5173\u6e38\u620f\u3002\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u5f39\u51fa\u4e3b\u83dc\u5355\uff0c\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de&&";
    /**
     * Text shown alone on the about screen (state 7) and appended to the help text in state 6.
     */
    private String publisherInfo = "\u793a\u4f8b\u65e0\u7ebf\u4ee3\u7406\u53d1\u884c&\u53d1\u884c\u5546\u7f51\u7ad9\uff1a&http://mbox.publisher.example&\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000&\u5ba2\u670dEMAIL: support@publisher.example&\u5185\u5bb9\u63d0\u4f9b\uff1a\u6837\u4f8b\u8f6f\u4ef6";
    /**
     * Story shown before level 0; paint state 8 scrolls it up 2 px per tick, in lines of as many
     * characters as fit in 78 px.
     */
    private String storyPartOne = "\u76f8\u89c1\u65f6\u96be\u522b\u4ea6\u96be\uff0c\u5fc3\u5fc3\u76f8\u5370\u7684\u592b\u59bb\u65e5\u65e5\u591c\u591c\u6240\u671f\u76fc\u7684\u53ea\u662f\u5bb6\u4eba\u7684\u56e2\u805a\u3002\u725b\u90ce\u4e0e\u7ec7\u5973\uff0c\u8fd9\u6837\u4e00\u5bf9\u76f8\u4e92\u4f9d\u604b\u7684\u592b\u59bb\u5374\u56e0\u738b\u6bcd\u5a18\u5a18\u7684\u79cd\u79cd\u963b\u6320\u4e0e\u504f\u89c1\u4ece\u6b64\u6c38\u8fdc\u5206\u79bb\u3002\u5931\u53bb\u5f7c\u6b64\u7684\u4ed6\u4eec\u53ea\u80fd\u7ad9\u5728\u94f6\u6cb3\u7684\u4e24\u7aef\uff0c\u9065\u9065\u76f8\u671b\u3002\u53ea\u6709\u5f53\u6bcf\u5e74\u7684\u4e03\u6708\u521d\u4e03\uff0c\u6210\u5343\u4e0a\u4e07\u7684\u559c\u9e4a\u98de\u6765\uff0c\u5728\u94f6\u6cb3\u4e0a\u67b6\u8d77\u4e00\u5ea7\u957f\u957f\u7684\u9e4a\u6865\u65f6\uff0c\u4ed6\u4eec\u4e00\u5bb6\u624d\u80fd\u518d\u6b21\u56e2\u805a\u3002";
    /**
     * Story shown after the last level; paint state 23 scrolls it up 1 px per tick with the same
     * line layout as the first story.
     */
    private String storyPartTwo = "\u4e03\u4e03\u56db\u5341\u4e5d\u5173\u6ca1\u6709\u6210\u4e3a\u963b\u6321\u725b\u90ce\u4e0e\u7ec7\u5973\u7684\u9ad8\u5899\uff0c\u51b7\u9177\u65e0\u60c5\u7684\u738b\u6bcd\u5a18\u5a18\u4e5f\u88ab\u592b\u59bb\u95f4\u575a\u8d1e\u7684\u7231\u60c5\u6240\u6253\u52a8\u3002\u5f53\u4ed6\u4eec\u7834\u9664\u91cd\u91cd\u56f0\u96be\u540e\u6362\u56de\u7684\u662f\u66fe\u7ecf\u62e5\u6709\u8fc7\u7684\u5e78\u798f\u3002\u65e0\u6570\u7684\u8bdd\u513f\u8981\u503e\u8bc9\u3001\u65e0\u5c3d\u7684\u60c5\u610f\u6765\u7f20\u7ef5\uff0c\u4e00\u5207\u5bf9\u725b\u90ce\u7ec7\u5973\u6765\u8bf4\u5df2\u7ecf\u4e0d\u518d\u662f\u5962\u671b\u3002\u613f\u5929\u4e0b\u6709\u60c5\u4eba\u7ec8\u6210\u7737\u5c5e\uff0c\u613f\u592b\u59bb\u90fd\u80fd\u6069\u7231\u76f8\u805a\u3002";

    // 精灵数据
    static SpriteData[] spriteSets; // 动画精灵数据
    /**
     * Every live Actor, advanced by updateSprites and drawn by drawSprites in vector order, so
     * later entries draw over earlier ones. initState empties and refills it on each state change,
     * and several states reach entries by index, so the order of additions in initState matters.
     */
    static Vector sprites = new Vector(); // 精灵列表
    /**
     * Offset passed to each Actor.draw call; nothing in this class assigns scrollX or scrollY
     * after their initial zero.
     */
    static int scrollX = 0;
    static int scrollY = 0;

    /**
     * Per-level byte offsets into Bridgecard.bin, read from Skipoffset.bin; loadLevel skips this
     * many bytes after the two size bytes.
     */
    private short[] skipOffsets = new short[49];
    /**
     * Byte offsets into dialog.txt, one per dialog index, with the count read from Skipoffset.bin
     * after the 49 level offsets. The intros ask for indexes up to 20, so the table has to hold at
     * least 21 entries.
     */
    private short[] dialogOffsets;
    /**
     * Text of the current dialog line, without its leading speaker character.
     */
    private StringBuffer textBuffer = new StringBuffer();
    /**
     * Holds only the speaker character of the current dialog; drawDialog picks a bubble for 'n',
     * 'z' or 'w'. Emptying it hides the bubble while textBuffer keeps its text.
     */
    private StringBuffer textKindBuffer = new StringBuffer();
    /**
     * Set to 30 by loadDialog and counted down by the intro cases of updateState, so each dialog
     * line lasts about 30 ticks.
     */
    private int textTimer;

    // 游戏网格
    static byte[][] levelBytes;
    /**
     * Working board indexed [row][col] holding tile codes; cell (r, c) is drawn at pixel (19 + 9c,
     * 5 + 9r). buildGrid refills it from levelBytes, and the lifts and drawGrid add codes 32 and
     * 102 while playing.
     */
    static int[][] grid;
    /**
     * Board width, read from the first byte of Bridgecard.bin each time a level loads, so every
     * level shares one board size.
     */
    static byte gridCols;
    /**
     * Board height, read from the second byte of Bridgecard.bin.
     */
    static byte gridRows;

    // 选关界面变量
    private byte worldIndex;
    /**
     * Position of the chosen level within its group of seven, 0 to 6; together with worldIndex (0
     * to 6) it names level worldIndex * 7 + selectedLevel, so group 2, position 3 is level 17.
     */
    private byte selectedLevel;
    /**
     * One entry per level, set to 1 when the level is loaded and 0 otherwise. Level select starts
     * only levels whose entry is 1, and the whole array is stored as record 1 of the Bridge store.
     */
    static byte[] levelUnlocked;

    // 游戏进度变量
    static byte currentLevel = 0;
    /**
     * Each entry is {first platform row, its column, second platform row, its column, length};
     * null when the level has no lift anchor.
     */
    private byte[][] movingBlocks; // 成对联动的升降台：两端的行列及长度

    final byte kindNone = 0;
    final byte kindSmall = 1;
    final byte kindMedium = 2;
    final byte kindLarge = 3;
    final byte kindHuge = 4;

    // 游戏状态
    static byte cursorRow;   // 光标行
    static byte cursorCol;   // 光标列
    /**
     * When true, direction keys go to moveSelected instead of moving the cursor. Key 5 sets it
     * only on codes 1 to 12, 21 and 22, and applyGravity clears it once the cursor cell no longer
     * holds one of those.
     */
    static boolean cursorLocked; // 光标是否锁定
    /**
     * Set when a piece is locked; paint draws a white frame around the cell for that one frame and
     * then clears it.
     */
    static boolean cursorFlash; // 光标闪烁
    /**
     * Written by applyGravity on every play tick; moveSelected ignores all input while it is
     * false.
     */
    static boolean boardSettled; // 棋盘是否已静止，可以操作

    final byte modeA = 0;
    final byte modeB = 1;
    final byte modeC = 2;

    /**
     * Pixel positions of the two characters. buildGrid, initState and checkWin copy them from the
     * grid cells holding 21 and 22; the intro animations walk them along the arc; checkWin and
     * drawDialog read them.
     */
    static int niulangY; // 牛郎纵坐标
    static int niulangX; // 牛郎横坐标
    static int zhinvY; // 织女纵坐标
    static int zhinvX; // 织女横坐标
    /**
     * Set to -20 by initState and raised 4 per tick until clamped at 32, which ends the drop; the
     * ring and the 'w' bubble are placed relative to it.
     */
    static int dialogY;     // 开场动画的纵向位置
    static boolean moveRight; // 向右移动标记

    /**
     * Has several roles by value: -1 is idle; positive values are the ring diameter, starting at 8
     * (-1 + 9) and growing by half each tick, e.g. 8, 12, 18, 27, 40; -10 and below count ticks of
     * the closing dialogs. paint draws the ring whenever it is zero or more.
     */
    private int dropCountdown = -1;
    /**
     * Row -1 keeps a stone hidden and row 8 is where it lands; loadLevel fills this only for level
     * 0.
     */
    private byte[][] introStones; // 第一关开场下落的石块（列,行,图块）

    /**
     * Prepares SplashRenderer's resources and starts on the splash state; paint moves on to
     * loading after 25 ticks.
     */
    public BridgeCanvas() {
        SplashRenderer.initResources();

        state = 1;
    }

    /**
     * Called when the canvas is hidden; stops the sound and pauses. If the game is already paused,
     * previousState is kept; otherwise resuming would lead back to the pause screen. Synchronized
     * with updateState, so the pause does not land in the middle of a step.
     */
    protected final synchronized void hideNotify() {
        pauseSound();
        if (state != 25) {
            previousState = state;
        }
        SplashRenderer.clearKeyStates();
        state = 25;
    }

    /**
     * Starts tune 1, 2 or 3 from the beginning; the Sound object is rebuilt only when the tune
     * changes. soundId and soundRepeats are stored even with sound off, so resumeSound replays the
     * last requested tune.
     */
    public void playSound(final int soundType, final int repeatCount) {
        try {
            if (soundOn && soundType > 0) {
                // A new Sound is built only when the tune differs from the current one, and the
                // old Sound is stopped before being replaced.
                if (sound == null || soundId != soundType) {
                    if (sound != null) {
                        sound.stop();
                    }
                    // Tunes 1 to 3 map to the three byte arrays, each built with type 1 and given
                    // this canvas as listener.
                    switch (soundType) {
                        case 1:
                            sound = new Sound(soundDataA, 1);
                            break;
                        case 2:
                            sound = new Sound(soundDataB, 1);
                            break;
                        case 3:
                            sound = new Sound(soundDataC, 1);
                            break;
                    }
                    sound.setSoundListener(this);
                }
                // Stopping first makes play start the tune from its beginning even when the same
                // Sound object is reused.
                sound.stop();
                sound.setGain(50);
                sound.play(repeatCount);
            }

            soundId = soundType;
            soundRepeats = repeatCount;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops playback and forgets the tune by setting soundId and soundRepeats to -1, so a later
     * resumeSound calls playSound(-1, -1), which plays nothing because the tune number must be
     * positive.
     */
    public void stopSound() {
        try {
            if (sound != null) {
                sound.stop();
                soundRepeats = -1;
                soundId = -1;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops playback but keeps soundId and soundRepeats, so resumeSound can start the same tune
     * again from its beginning.
     */
    public void pauseSound() {
        try {
            if (sound != null) {
                sound.stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Restarts the last requested tune with its stored repeat count when sound is on; updateState
     * calls it when leaving the pause screen.
     */
    public void resumeSound() {
        if (soundOn) {
            playSound(soundId, soundRepeats);
        }
    }

    /**
     * SoundListener callback. Only state 1, which the comment below marks as the end of a
     * playback, is handled: a positive repeat count loses one and at zero is set to -1 and the
     * tune stopped. A count of 0, which the literal calls in this class pass, is left untouched.
     */
    public void soundStateChanged(Sound sound, int soundState) {
        try {
            // 1: 播放结束
            if (soundState == 1) {
                if (soundRepeats > 0) {
                    soundRepeats--;
                    if (soundRepeats == 0) {
                        soundRepeats = -1;
                        sound.stop();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Frame loop: once 80 ms have passed since the last tick it updates, ages key flags, repaints
     * and waits for the paint; otherwise it sleeps the rest of the interval, e.g. 30 ms after a
     * tick it sleeps 50 ms. lastFrameTime is taken after painting, so a frame lasts 80 ms plus
     * update and paint time.
     */
    public void run() {
        frameCounter = 0;

        try {
            lastFrameTime = System.currentTimeMillis();

            while (!exitRequested) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastFrameTime >= 80L) { // 每帧约80ms
                    updateState();
                    // Aging runs after updateState, so a key pressed during the wait reads 1 for
                    // exactly one update before it becomes 2.
                    syncKeyStates();
                    this.repaint();
                    // serviceRepaints blocks until paint has run, so state changes that paint
                    // itself makes (splash, story and ending) are in place before the next
                    // updateState.
                    this.serviceRepaints();
                    lastFrameTime = System.currentTimeMillis();
                } else {
                    Thread.sleep(80L - (currentTime - lastFrameTime));
                }
            }
            // Progress is saved once more before the MIDlet exits; an InterruptedException from
            // sleep skips both steps.
            saveRecord();
            GMIDlet.instance.exit();
        } catch (InterruptedException e) {
            System.out.println("Run ERROR: " + e.getMessage());
        }
    }

    /**
     * One tick of game logic. While paused it only watches for the resume key; otherwise it runs
     * the current state's case, advances frameCounter, rebuilds sprites if the state changed, and
     * then advances every sprite.
     */
    protected synchronized void updateState() {
        // 检查暂停状态
        if (state == 25) {
            // Only the right soft key (index 13) leaves the pause screen. The saved state comes
            // back without initState running, so the sprites built before the pause stay in place.
            if (SplashRenderer.getKeyState((byte) 13) == 1) {
                state = previousState;
                previousState = -1;
                // Only states that had a tune playing restart it; the in-game menu (10) is left
                // out because opening it already paused the tune.
                if (state == 21 || state == 23 || state == 8 || state == 3 || state == 20) {
                    resumeSound();
                }
            }
            return;
        }

        // Compared after the switch: any change clears the key flags and calls initState for the
        // new state, so the cases below only assign state and leave sprite building to initState.
        byte oldState = state;

        // 状态机
        switch (state) {
            case 2: // 加载中
                updateLoading();
                break;

            case 3: // 关卡开场动画
                switch (currentLevel) {
                    case 0: {
                        // Walking step: each tick the pair moves unitWidth / 2, which is 2 px with
                        // integer division.
                        int unitWidth = 5;
                        // side grows by one for every 5 px walked from x 19 and selects the height
                        // entry in Constants.arcHeights.
                        int side = (niulangX - 19) / unitWidth;
                        // Closing phase, entered when the last stone lands: both counters drop
                        // each tick, and once the 30 ticks set by loadDialog(2) run out the level
                        // starts in play.
                        if (dropCountdown <= -10) {
                            dropCountdown--;
                            textTimer--;
                            if (textTimer <= 0) {
                                dropCountdown = -1;
                                textKindBuffer.delete(0, textKindBuffer.length());
                                state = 20; // 进入游戏关卡界面
                                break;
                            }
                        }
                        // initState resets frameCounter to 0, so the first intro tick only loads
                        // dialog 0 and leaves everything else still.
                        if (frameCounter == 0) {
                            loadDialog(0);
                            break;
                        }
                        if (dialogY >= 32) {
                            // Once the first stone reaches row 5, the pair walk 2 px toward each
                            // other per frame. They stop when their row is no longer greater than
                            // the row arcHeights gives for index 3.
                            if (introStones[0][1] >= 5 && niulangY > 5 + 9 * (gridRows - 3) - (Constants.arcHeights[3] >> 4)) {
                                niulangX += unitWidth / 2;
                                zhinvX -= unitWidth / 2;
                                niulangY = zhinvY = 5 + 9 * (gridRows - 3) - (Constants.arcHeights[side] >> 4);
                            }

                            // 光圈扩大
                            if (dropCountdown > 0) {
                                // Growth by half with integer division gives 8, 12, 18, 27, 40,
                                // 60, 90, 135, 202, 303; 303 passes 256 and the ring is switched
                                // off.
                                dropCountdown += dropCountdown / 2;
                                if (dropCountdown >= 256) {
                                    dropCountdown = -1;
                                }
                            }

                            // 石块依次落下，前一块落下三格后下一块才开始
                            int stoneIndex = 0;
                            // The loop stops once the fourth stone has reached row 8. Stones start
                            // at row -1, and stone 1 begins moving in the same tick that stone 0
                            // reaches row 3, four ticks after stone 0 began.
                            while (stoneIndex < 4 && introStones[3][1] != 8) {
                                if (introStones[stoneIndex][1] < 8) {
                                    if (stoneIndex == 0 || (stoneIndex > 0 && introStones[stoneIndex - 1][1] >= 3)) {
                                        // A move effect appears at the stone's old row before it
                                        // steps down.
                                        addEffect((byte) 4, introStones[stoneIndex][1], introStones[stoneIndex][0]);
                                        introStones[stoneIndex][1]++;
                                    }
                                    // Landing is clamped at row 8; the fourth stone's landing
                                    // loads dialog 2 and sets dropCountdown to -10, starting the
                                    // closing phase on the next tick.
                                    if (introStones[stoneIndex][1] >= 8) {
                                        introStones[stoneIndex][1] = 8;
                                        if (stoneIndex == 3) {
                                            loadDialog(2);
                                            dropCountdown = -10;
                                        }
                                    }
                                }
                                stoneIndex++;
                            }
                            break;
                        }
                        // Drop phase: the five actors that initState adds first move down 4 px per
                        // tick together with dialogY.
                        int moveStep = 4;

                        // dialogY runs -20, -16, ..., 12, 16 before each step, so it falls in (14,
                        // 18] only at 16 and dialog 1 loads once.
                        if (dialogY > 14 && dialogY <= moveStep + 14) {
                            loadDialog(1);
                        }
                        dialogY += moveStep;

                        for (int idx = 0; idx < 5; idx++) {
                            Actor sprite = (Actor) sprites.elementAt(idx);
                            sprite.setPosition(sprite.posX >> 8, (sprite.posY >> 8) + moveStep);
                        }
                        // After 13 ticks dialogY reaches 32: the bubble is hidden and
                        // dropCountdown goes from -1 to 8, starting the ring.
                        if (dialogY >= 32) {
                            dialogY = 32;
                            textKindBuffer.delete(0, textKindBuffer.length());
                            dropCountdown += 9;
                        }
                        break;
                    }

                    case 7:
                    case 14:
                    case 21:
                    case 48: {
                        // Each of these intros shows three dialogs, at indexes 3, 4 and 5 plus
                        // this offset: level 7 uses 3 to 5, level 14 uses 6 to 8, level 21 uses 9
                        // to 11 and level 48 uses 18 to 20.
                        int dialogOffset = currentLevel == 14 ? 3 : (currentLevel == 21 ? 6 : (currentLevel == 48 ? 15 : 0));
                        int unitWidth = 5;
                        int side = (niulangX - 19) / unitWidth;
                        // Closing phase, counted by dropCountdown from -10 while textTimer stays
                        // at 30: dialog 5 plus offset loads at -40 and play starts at -70, so both
                        // closing dialogs last 30 ticks.
                        if (dropCountdown <= -10) {
                            if (dropCountdown == -10 - textTimer) {
                                loadDialog(5 + dialogOffset);
                            }
                            if (dropCountdown <= -10 - textTimer * 2) {
                                dropCountdown = -1;
                                textKindBuffer.delete(0, textKindBuffer.length());
                                state = 20;
                            } else {
                                dropCountdown--;
                            }
                        } else if (dialogY >= 32) {
                            // Middle phase: textTimer counts down the 30 ticks of the first dialog
                            // while the ring grows and the pair walk apart; when it runs out the
                            // second dialog loads and the closing phase begins. Here the ring is
                            // not switched off at 256.
                            textTimer--;
                            if (dropCountdown > 0) {
                                dropCountdown += dropCountdown / 2;
                                if (textTimer <= 0) {
                                    dropCountdown = -10;
                                    loadDialog(4 + dialogOffset);
                                }
                                // The characters walk apart 2 px per frame while their row is less
                                // than the arcHeights row for index 3. With the mask removed, the
                                // last two sprites are nvzhu and niulang.
                                if (niulangY < 5 + 9 * (gridRows - 3) - (Constants.arcHeights[3] >> 4)) {
                                    niulangX -= unitWidth / 2;
                                    zhinvX += unitWidth / 2;
                                    niulangY = zhinvY = 5 + 9 * (gridRows - 3) - (Constants.arcHeights[side] >> 4);
                                    ((Actor) sprites.lastElement()).setPosition(zhinvX, zhinvY);
                                    ((Actor) sprites.elementAt(sprites.size() - 2)).setPosition(niulangX, niulangY);
                                }
                            }
                        } else {
                            // Drop phase as in level 0; at 32 the first dialog loads and the last
                            // sprite, the mask actor, is dropped. No effect actors are added
                            // during these intros, so the last two entries stay the two
                            // characters.
                            int moveStep = 4;
                            dialogY += moveStep;
                            for (int idx = 0; idx < 5; idx++) {
                                Actor sprite = (Actor) sprites.elementAt(idx);
                                sprite.setPosition(sprite.posX >> 8, (sprite.posY >> 8) + moveStep);
                            }
                            if (dialogY >= 32) {
                                dialogY = 32;
                                loadDialog(3 + dialogOffset);
                                sprites.removeElement(sprites.lastElement());
                                dropCountdown += 9;
                            }
                        }
                        break;
                    }

                    case 28:
                    case 35:
                    case 42: {
                        // These intros show two dialogs, 12 and 13 plus the offset: 12 and 13 for
                        // level 28, 14 and 15 for level 35, 16 and 17 for level 42. The drop and
                        // middle phases match the case above.
                        int dialogOffset = currentLevel == 35 ? 2 : (currentLevel == 42 ? 4 : 0);
                        int unitWidth = 5;
                        int side = (niulangX - 19) / unitWidth;
                        // Closing phase: play starts once dropCountdown has fallen 30 below -10,
                        // after 30 ticks of the second dialog.
                        if (dropCountdown <= -10) {
                            if (dropCountdown <= -10 - textTimer) {
                                dropCountdown = -1;
                                textKindBuffer.delete(0, textKindBuffer.length());
                                state = 20;
                            } else {
                                dropCountdown--;
                            }
                        } else if (dialogY >= 32) {
                            textTimer--;
                            if (dropCountdown > 0) {
                                dropCountdown += dropCountdown / 2;
                                if (textTimer <= 0) {
                                    dropCountdown = -10;
                                    loadDialog(13 + dialogOffset);
                                }
                                if (niulangY < 5 + 9 * (gridRows - 3) - (Constants.arcHeights[3] >> 4)) {
                                    niulangX -= unitWidth / 2;
                                    zhinvX += unitWidth / 2;
                                    niulangY = zhinvY = 5 + 9 * (gridRows - 3) - (Constants.arcHeights[side] >> 4);
                                    ((Actor) sprites.lastElement()).setPosition(zhinvX, zhinvY);
                                    ((Actor) sprites.elementAt(sprites.size() - 2)).setPosition(niulangX, niulangY);
                                }
                            }
                        } else {
                            int moveStep = 4;
                            dialogY += moveStep;
                            for (int idx = 0; idx < 5; idx++) {
                                Actor sprite = (Actor) sprites.elementAt(idx);
                                sprite.setPosition(sprite.posX >> 8, (sprite.posY >> 8) + moveStep);
                            }
                            if (dialogY >= 32) {
                                dialogY = 32;
                                loadDialog(12 + dialogOffset);
                                sprites.removeElement(sprites.lastElement());
                                dropCountdown += 9;
                            }
                        }
                        break;
                    }

                    default:
                        state = 20; // 其他关卡没有开场动画
                        break;
                }
                break;

            case 4: // 片头画面
                // Any of the 14 key indexes pressed this tick leaves the title. Saved progress is
                // read here; when the store is missing or invalid every level starts locked.
                for (byte idx = 0; idx < 14; idx++) {
                    if (SplashRenderer.getKeyState(idx) == 1) {
                        try {
                            mapImage = Image.createImage("/map.png");
                        } catch (IOException e) {
                            System.out.println("map error!");
                        }
                        if (!loadRecord()) {
                            levelUnlocked = new byte[49];
                            for (int idx2 = 0; idx2 < 49; idx2++) {
                                levelUnlocked[idx2] = 0;
                            }
                        }
                        frameCounter = 0;
                        menuIndex = 0;
                        state = 5; // 进入主菜单
                        break;
                    }
                }
                break;

            case 5: // 主菜单
                // Up and down wrap over the six rows: from row 0, (6 + 0 - 1) % 6 gives row 5.
                if (SplashRenderer.getKeyState((byte) 2) == 1) {
                    menuIndex = (byte) ((6 + menuIndex - 1) % 6);
                }
                if (SplashRenderer.getKeyState((byte) 8) == 1) {
                    menuIndex = (byte) ((menuIndex + 1) % 6);
                }
                // The left soft key or key 5 activates the chosen row.
                if (SplashRenderer.getKeyState((byte) 12) == 1 || SplashRenderer.getKeyState((byte) 5) == 1) {
                    switch (menuIndex) {
                        case 0: // 开始游戏
                            // A new game begins at level 0 with the story screen, and tune 3
                            // starts now, before the story scrolls.
                            currentLevel = 0;
                            loadLevel(currentLevel);
                            playSound(3, 0);
                            state = 8; // 进入游戏剧情
                            frameCounter = 0;
                            break;
                        case 1: // 选关界面
                            worldIndex = 0;
                            selectedLevel = 0;
                            state = 19;
                            break;
                        case 2: // 帮助
                            SplashRenderer.paginate(introText + publisherInfo, 110, 118);
                            state = 6;
                            break;
                        case 3: // 关于
                            SplashRenderer.paginate(publisherInfo, 120, 130);
                            state = 7;
                            break;
                        case 4: // 音效开/关
                            if (soundOn) {
                                soundOn = false;
                            } else {
                                soundOn = true;
                            }
                            break;
                        case 5: // 退出
                            exitRequested = true;
                            break;
                    }
                }
                // The right soft key goes back to the in-game menu, but only once a level has been
                // loaded.
                if (!noLevelLoaded && SplashRenderer.getKeyState((byte) 13) == 1) {
                    state = 10;
                }
                break;

            case 6: // 帮助分页
            case 7: // 关于分页
                // The right soft key leaves the text screen and resets the page for the next
                // visit; SplashRenderer.changePage runs on every tick here, including that last
                // one.
                if (SplashRenderer.getKeyState((byte) 13) == 1) {
                    SplashRenderer.currentPage = 0;
                    state = 5; // 返回主菜单
                }
                SplashRenderer.changePage();
                break;

            case 8: // 开头事件
                // Any key skips the scrolling story; paint also moves on once the text has
                // scrolled past.
                for (byte idx = 0; idx < 14; idx++) {
                    if (SplashRenderer.getKeyState(idx) == 1) {
                        state = 3; // 进入关卡开场动画
                        break;
                    }
                }
                break;

            case 10: // 游戏菜单
                // Same wrap-around as the main menu, over four rows.
                if (SplashRenderer.getKeyState((byte) 2) == 1) {
                    optionIndex = (byte) ((4 + optionIndex - 1) % 4);
                }
                if (SplashRenderer.getKeyState((byte) 8) == 1) {
                    optionIndex = (byte) ((optionIndex + 1) % 4);
                }
                // Tested with >= 1, yet indexes 12 and 13 are zeroed after every tick by
                // syncKeyStates, so the soft key acts only on the tick after its press, while a
                // held key 5 keeps acting.
                if (SplashRenderer.getKeyState((byte) 12) >= 1 || SplashRenderer.getKeyState((byte) 5) >= 1) {
                    switch (optionIndex) {
                        case 0: // 继续游戏
                            state = 20;
                            break;
                        case 1: // 重玩此关
                            // Restart rebuilds grid from levelBytes without reading the level file
                            // again.
                            buildGrid();
                            state = 20;
                            break;
                        case 2: // 返回菜单
                            menuIndex = 0;
                            state = 5;
                            break;
                        case 3: // 退出游戏
                            exitRequested = true;
                            break;
                    }
                } else if (SplashRenderer.getKeyState((byte) 13) >= 1) {
                    state = 20; // 返回游戏
                }
                break;

            case 19: // 选关界面
                // Up and down step through the seven groups of seven levels, 0 to 6, and refresh
                // all seven markers.
                if (SplashRenderer.getKeyState((byte) 2) == 1 && worldIndex > 0) { // 上一大关
                    worldIndex--;
                    updateSelection();
                }
                if (SplashRenderer.getKeyState((byte) 8) == 1 && worldIndex < 6) { // 下一大关
                    worldIndex++;
                    updateSelection();
                }
                // Left and right move within a group by raising flags[2] on the old marker and
                // clearing it on the new one; past either end they switch to the neighbouring
                // group, landing on its last or first level.
                if (SplashRenderer.getKeyState((byte) 4) == 1) { // 上一关
                    if (selectedLevel > 0) {
                        ((Actor) sprites.elementAt(selectedLevel)).flags[2] = true;
                        selectedLevel--;
                        ((Actor) sprites.elementAt(selectedLevel)).flags[2] = false;
                    } else if (worldIndex > 0) {
                        worldIndex--;
                        selectedLevel = 6;
                        updateSelection();
                    }
                }
                if (SplashRenderer.getKeyState((byte) 6) == 1) { // 下一关
                    if (selectedLevel < 6) {
                        ((Actor) sprites.elementAt(selectedLevel)).flags[2] = true;
                        selectedLevel++;
                        ((Actor) sprites.elementAt(selectedLevel)).flags[2] = false;
                    } else if (worldIndex < 6) {
                        worldIndex++;
                        selectedLevel = 0;
                        updateSelection();
                    }
                }
                // A level starts only when its levelUnlocked entry is 1; it goes through loadLevel
                // and the intro state, which sends levels without an intro straight to play.
                if ((SplashRenderer.getKeyState((byte) 12) == 1 || SplashRenderer.getKeyState((byte) 5) == 1)
                    && levelUnlocked[worldIndex * 7 + selectedLevel] == 1) {
                    currentLevel = (byte) (worldIndex * 7 + selectedLevel);
                    loadLevel(currentLevel);
                    state = 3; // 进入关卡开场动画
                }
                if (SplashRenderer.getKeyState((byte) 13) == 1) {
                    state = 5; // 返回主菜单
                }
                break;

            case 20: // 游戏内
                // Returning to state 20 from the menu runs initState(20) again, which rebuilds the
                // character and decoration actors and starts the level tune over.
                if (SplashRenderer.getKeyState((byte) 12) >= 1) { // 打开游戏菜单
                    optionIndex = 0;
                    state = 10;
                    pauseSound();
                    break;
                }
                // Direction keys use >= 1, so holding one repeats every tick. With a piece locked,
                // the key goes to moveSelected, which moves the cursor itself when the piece
                // moves; otherwise the cursor moves one cell and stays inside the board.
                if (SplashRenderer.getKeyState((byte) 2) >= 1) { // 上移光标
                    if (cursorLocked) {
                        moveSelected((byte) 2);
                    } else if (cursorRow > 0) {
                        cursorRow--;
                    }
                }
                if (SplashRenderer.getKeyState((byte) 8) >= 1) { // 下移光标
                    if (cursorLocked) {
                        moveSelected((byte) 8);
                    } else if (cursorRow < gridRows - 1) {
                        cursorRow++;
                    }
                }
                if (SplashRenderer.getKeyState((byte) 4) >= 1) { // 左移光标
                    if (cursorLocked) {
                        moveSelected((byte) 4);
                    } else if (cursorCol > 0) {
                        cursorCol--;
                    }
                }
                if (SplashRenderer.getKeyState((byte) 6) >= 1) { // 右移光标
                    if (cursorLocked) {
                        moveSelected((byte) 6);
                    } else if (cursorCol < gridCols - 1) {
                        cursorCol++;
                    }
                }
                // Key 5 toggles the lock; locking is refused on any other code, such as 0 or 13.
                if (SplashRenderer.getKeyState((byte) 5) >= 1) { // 选定/取消
                    if (cursorLocked) {
                        cursorLocked = false;
                    } else {
                        int curX = grid[cursorRow][cursorCol];
                        // 只能选1-12块
                        if ((curX > 0 && curX <= 12) || curX == 21 || curX == 22) {
                            cursorLocked = true;
                            cursorFlash = true;
                        }
                    }
                }
                if (SplashRenderer.getKeyState((byte) 10) >= 1) { // 重置按钮
                    buildGrid();
                }

                // Falls, lifts and clears run after input on every tick, and the win test follows
                // them.
                applyGravity();
                checkWin();
                break;

            case 21: // 过关提示
                // Any key continues: to the next level's intro, or after level index 48, the 49th
                // and last, to the ending with tune 1.
                for (byte idx = 0; idx < 14; idx++) {
                    if (SplashRenderer.getKeyState(idx) == 1) {
                        if (currentLevel < 48) {
                            currentLevel++;
                            loadLevel(currentLevel);
                            state = 3; // 进入下一关开场动画
                        } else {
                            state = 23; // 进入结束
                            playSound(1, 0);
                            // Marks that no level is loaded, which hides the main menu's return
                            // option until a new level starts.
                            noLevelLoaded = true;
                            frameCounter = 0;
                        }
                        break;
                    }
                }
                break;

            case 23: // 结束
                // Any key leaves the ending early; paint also leaves it once the text has scrolled
                // out.
                for (byte idx = 0; idx < 14; idx++) {
                    if (SplashRenderer.getKeyState(idx) == 1) {
                        menuIndex = 0;
                        state = 5; // 返回主菜单
                        stopSound();
                        break;
                    }
                }
                break;

            default:
                break;
        }

        // Counted before initState runs, so the 0 that initState(3) sets is the value the next
        // tick sees.
        frameCounter++;
        if (oldState != state) {
            SplashRenderer.clearKeyStates();
            initState(state);
        }

        // 更新精灵
        updateSprites();
    }

    /**
     * Draws the current state on the 128x128 screen. SplashRenderer.graphics holds g only during
     * this call, so its helpers draw into this frame. The story and ending cases also change state
     * here and call initState themselves, because updateState's change check does not see changes
     * made in paint.
     */
    public void paint(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setFont(SplashRenderer.font);
        SplashRenderer.graphics = g;

        // Width of one CJK character, used as the fixed character width for all text layout below.
        int charWidth = SplashRenderer.font.charWidth('\u56fd');

        switch (state) {
            case 1: // 启动画面
                g.setColor(Constants.colorWhite);
                g.fillRect(0, 0, 128, 128);
                // At 80 ms per frame the splash shows logo 0 centred for 10 frames, logo 1 for
                // 10, then the scene for 5, and then loading begins.
                if (frameCounter < 10) {
                    g.drawImage(SplashRenderer.logoImages[0], 64, 64, Graphics.HCENTER | Graphics.VCENTER);
                } else if (frameCounter >= 10 && frameCounter < 20) {
                    g.drawImage(SplashRenderer.logoImages[1], 0, 64, Graphics.VCENTER | Graphics.LEFT);
                } else if (frameCounter >= 20 && frameCounter < 25) {
                    SplashRenderer.drawScene(g);
                } else {
                    // initState has no case for state 2, so nothing is built for the loading
                    // screen.
                    state = 2; // 进入加载
                    frameCounter = 0;
                }
                break;

            case 2: // 加载进度
                SplashRenderer.drawLoading(g);
                break;

            case 3: // 关卡开场动画
                drawBackground(g);

                // Level 0's stones fall here before they are placed in grid. introStones[i] is
                // (col, row, tile), and a row of -1 keeps the stone hidden.
                if (currentLevel == 0) {
                    for (int idx = 0; idx < 4; idx++) {
                        if (introStones[idx][1] >= 0) {
                            // Each stone is drawn through a 9x9 clip at its cell with the sheet
                            // shifted left by (tile - 1) * 9; tile 3, for example, shifts 18 px so
                            // the sheet's third cell shows.
                            g.setClip(19 + 9 * introStones[idx][0], 5 + 9 * introStones[idx][1], 9, 9);
                            g.drawImage(mapImage, 19 + 9 * introStones[idx][0] - (introStones[idx][2] - 1) * 9, 5 + 9 * introStones[idx][1], 0);
                        }
                    }
                }
                drawSprites();

                // The ring is centred at x 64 and y dialogY, its box starting half the diameter
                // left and above; it is filled up to 9 px across and outlined after that.
                if (dropCountdown >= 0) { // 显示光圈
                    g.setClip(0, 0, 128, 128);
                    g.setColor(Constants.colorWhite);
                    if (dropCountdown <= 9) {
                        g.fillArc((128 - dropCountdown) >> 1, dialogY - (dropCountdown >> 1), dropCountdown, dropCountdown, 0, 360);
                    } else {
                        g.drawArc((128 - dropCountdown) >> 1, dialogY - (dropCountdown >> 1), dropCountdown, dropCountdown, 0, 360);
                    }
                }

                drawDialog(g);
                break;

            case 4: // 片头画面
                // Title layout: t0 at the top, t3 centred beneath it and t1 in both bottom
                // corners; the prompt sits 5 px below t3.
                g.drawImage(bgImages[0], 0, 0, 0);
                g.setClip(0, 0, 128, 128);
                g.drawImage(tileImages[0], 0, 0, 0);
                g.drawImage(tileImages[3], 64, tileImages[0].getHeight(), Graphics.HCENTER | Graphics.TOP);
                g.drawImage(tileImages[1], 5, 128, Graphics.LEFT | Graphics.BOTTOM);
                g.drawImage(tileImages[1], 123, 128, Graphics.RIGHT | Graphics.BOTTOM);

                drawSprites();

                g.setClip(0, 0, 128, 128);
                g.setColor(Constants.colorWhite);
                g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 64, 5 + tileImages[0].getHeight() + tileImages[3].getHeight(), Graphics.HCENTER | Graphics.TOP);
                break;

            case 5: // 主菜单
                g.drawImage(bgImages[0], 0, 0, 0);
                g.setClip(0, 0, 128, 128);
                g.drawImage(tileImages[0], 0, 0, 0);
                g.drawImage(tileImages[1], 5, 128, Graphics.LEFT | Graphics.BOTTOM);
                g.drawImage(tileImages[1], 123, 128, Graphics.RIGHT | Graphics.BOTTOM);
                g.setColor(Constants.colorYellow);

                // All six rows are drawn in yellow, then the chosen one again in white on top. Row
                // 4's label is a blank, so the sound label is drawn separately at y 86, which is
                // 30 + 14 * 4, in white when that row is chosen.
                for (int idx = 0; idx < 6; idx++) {
                    g.drawString(menuItems[idx], 64, 30 + 14 * idx, Graphics.HCENTER | Graphics.TOP);
                }

                g.setColor(Constants.colorWhite);
                g.drawString(menuItems[menuIndex], 64, 30 + 14 * menuIndex, Graphics.HCENTER | Graphics.TOP);

                int soundTextColor = menuIndex == 4 ? Constants.colorWhite : Constants.colorYellow;
                g.setColor(soundTextColor);
                if (soundOn) {
                    g.drawString(menuItems[6], 64, 86, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.drawString(menuItems[7], 64, 86, Graphics.HCENTER | Graphics.TOP);
                }

                // The menu cursor is the single actor initState adds for state 5; it sits 15 px
                // left of a centred label as wide as menuItems[0] and 4 px above the row.
                Actor menuCursor = (Actor) sprites.firstElement();
                menuCursor.setPosition((128 - menuItems[0].length() * charWidth) / 2 - 15, 26 + 14 * menuIndex);

                drawSprites();

                // The confirm label is drawn at all times; the return label only while a level is
                // loaded.
                SplashRenderer.drawOutlinedText("\u786e\u5b9a", 21, 126, Constants.colorWhite, Constants.colorBlack, Graphics.LEFT | Graphics.BOTTOM);

                if (!noLevelLoaded) {
                    SplashRenderer.drawOutlinedText("\u8fd4\u56de", 107, 126, Constants.colorWhite, Constants.colorBlack, Graphics.RIGHT | Graphics.BOTTOM);
                }
                break;

            case 6: // 帮助分页
                g.setClip(0, 0, 128, 128);
                g.setColor(Constants.colorBlack);
                g.fillRect(0, 0, 128, 128);
                SplashRenderer.drawPage(introText + publisherInfo, 5, 5, Constants.colorWhite);
                break;

            case 7: // 关于分页
                g.setClip(0, 0, 128, 128);
                g.setColor(Constants.colorBlack);
                g.fillRect(0, 0, 128, 128);
                SplashRenderer.drawPage(publisherInfo, 2, 2, Constants.colorWhite);
                break;

            case 8: // 开头事件
                g.drawImage(bgImages[0], 0, 0, 0);
                g.setClip(0, 0, 128, 128);
                g.drawImage(tileImages[0], 0, 0, 0);
                g.drawImage(tileImages[1], 5, 128, Graphics.LEFT | Graphics.BOTTOM);
                g.drawImage(tileImages[1], 123, 128, Graphics.RIGHT | Graphics.BOTTOM);

                // Story text is clipped to the band from y 45 to y 113.
                g.setClip(0, 45, 128, 68);
                g.setColor(Constants.colorWhite);

                // Characters per line that fit in 78 px: with a 12 px character, 78 % 12 = 6 and
                // 72 / 12 = 6 characters. The line count rounds up, so 40 characters make 7 lines.
                int maxChars = (78 - 78 % charWidth) / charWidth;
                int partialLine = (storyPartOne.length() % maxChars) != 0 ? 1 : 0;
                int storyLines = ((storyPartOne.length() - storyPartOne.length() % maxChars) / maxChars) + partialLine;

                for (int idx = 0; idx < storyLines; idx++) {
                    // Line idx sits at 78 - 2 * frameCounter + lineHeight * idx, rising 2 px per
                    // tick; lines at or above y 20 or at or below y 128 are skipped.
                    if ((78 - frameCounter * 2) + SplashRenderer.lineHeight * idx <= 20 ||
                        (78 - frameCounter * 2) + SplashRenderer.lineHeight * idx >= 128) {
                        continue; // 文本不在窗口内
                    }
                    int endIndex = Math.min(maxChars * (idx + 1), storyPartOne.length());
                    g.drawString((storyPartOne.substring(idx * maxChars, endIndex)), 27, (78 - frameCounter * 2) + SplashRenderer.lineHeight * idx, 0);
                }
                // Once the bottom of the text is above y 50 the story ends; initState(3) is called
                // while state is still 8, and then state becomes 3.
                if ((78 - frameCounter * 2) + SplashRenderer.lineHeight * storyLines < 50) {
                    initState((byte) 3);
                    state = 3; // 进入关卡开场动画
                }
                break;

            case 10: // 游戏菜单
                g.setColor(Constants.colorBlack);
                g.fillRect(0, 0, 128, 128);
                g.setColor(Constants.colorYellow);

                // Rows sit 19 px apart from y 25; the chosen row is drawn again in white.
                for (int idx = 0; idx < 4; idx++) {
                    g.drawString(pauseItems[idx], 64, 25 + 19 * idx, Graphics.HCENTER | Graphics.TOP);
                }

                g.setColor(Constants.colorWhite);
                g.drawString(pauseItems[optionIndex], 64, 25 + 19 * optionIndex, Graphics.HCENTER | Graphics.TOP);
                // Soft key labels: confirm on the left, back on the right.
                g.drawString("\u786e\u5b9a", 15, 126, Graphics.LEFT | Graphics.BOTTOM);
                g.drawString("\u8fd4\u56de", 113, 126, Graphics.RIGHT | Graphics.BOTTOM);
                break;

            case 19: // 选关界面
                g.drawImage(bgImages[0], 0, 0, 0);
                g.drawImage(tileImages[0], 0, 0, 0);
                g.drawImage(tileImages[1], 5, 128, Graphics.LEFT | Graphics.BOTTOM);
                g.drawImage(tileImages[1], 123, 128, Graphics.RIGHT | Graphics.BOTTOM);
                drawSprites();
                g.setClip(0, 0, 128, 128);

                // Numbers for the seven levels of the current group are drawn 1-based in rows of
                // 2, 3 and 2 cells 30 px apart; each sits 14 px right of and 7 px below the marker
                // actor that initState placed.
                for (int idx = worldIndex * 7; idx < worldIndex * 7 + 7; idx++) {
                    int localIdx = idx - worldIndex * 7;
                    int offsetX = 0;
                    int offsetY = 0;

                    if (localIdx < 2) {
                        offsetX = 35 + localIdx * 30;
                        offsetY = 37;
                    } else if (localIdx >= 2 && localIdx < 5) {
                        offsetX = 20 + (localIdx - 2) * 30;
                        offsetY = 67;
                    } else {
                        offsetX = 35 + (localIdx - 5) * 30;
                        offsetY = 97;
                    }

                    g.setColor(0xC3);
                    g.drawString(("" + (idx + 1)), offsetX + 14, offsetY, Graphics.HCENTER | Graphics.TOP);
                }

                // Arrows: the down one at the bottom while a later group exists, and the
                // vertically flipped one at the top while an earlier group exists, each clipped to
                // 11x11.
                if (worldIndex < 6) {
                    g.setClip(22, 116, 11, 11);
                    g.drawImage(tileImages[2], 22, 116, 0);
                }
                if (worldIndex > 0) {
                    g.setClip(22, 30, 11, 11);
                    SplashRenderer.drawImageFlipped(tileImages[2], 22, 30, DirectGraphics.FLIP_VERTICAL);
                }

                g.setClip(0, 0, 128, 128);
                g.setColor(Constants.colorWhite);
                g.drawString("\u8fd4\u56de", 119, 126, Graphics.RIGHT | Graphics.BOTTOM);
                break;

            case 20: // 游戏内
                drawBackground(g);
                drawGrid(g);
                drawSprites();

                // Right after locking, one frame shows a white 13x13 frame, 2 px beyond the 9 px
                // cell on each side. After that the pointer shows every frame while unlocked and
                // is skipped on every fourth frame while locked, which makes it blink.
                if (cursorFlash) {
                    g.setColor(Constants.colorWhite);
                    g.setClip(0, 0, 128, 128);
                    g.drawRect(19 + 9 * cursorCol - 2, 5 + 9 * cursorRow - 2, 13, 13);
                    cursorFlash = false;
                } else if (!cursorLocked || frameCounter % 4 != 0) {
                    g.setClip(0, 0, 128, 128);
                    g.drawImage(pointImage, 19 + 9 * cursorCol, 5 + 9 * cursorRow, 0);
                }

                g.setClip(0, 0, 128, 128);
                g.setColor(Constants.colorWhite);
                // Level number shown 1-based at the bottom centre.
                g.drawString(("" + (currentLevel + 1)), 64, 126, Graphics.HCENTER | Graphics.BOTTOM);
                break;

            case 21: // 过关提示
                drawBackground(g);
                drawSprites();
                g.setClip(0, 0, 128, 128);
                g.setColor(Constants.colorWhite);
                g.drawString("\u606d\u559c\u8fc7\u5173", 64, 10, Graphics.HCENTER | Graphics.TOP);
                g.drawString("\u4efb\u610f\u952e\u7ee7\u7eed", 64, 30, Graphics.HCENTER | Graphics.TOP);
                break;

            case 23: // 结束
                g.drawImage(bgImages[0], 0, 0, 0);
                g.setClip(0, 0, 128, 128);
                g.drawImage(tileImages[0], 0, 0, 0);
                g.drawImage(tileImages[1], 5, 128, Graphics.LEFT | Graphics.BOTTOM);
                g.drawImage(tileImages[1], 123, 128, Graphics.RIGHT | Graphics.BOTTOM);

                g.setClip(0, 45, 128, 68);
                g.setColor(Constants.colorWhite);

                // Same line layout as the story in state 8, but this text rises only 1 px per
                // tick.
                int charsPerLine = (78 - 78 % charWidth) / charWidth;
                int extraLine = (storyPartTwo.length() % charsPerLine) != 0 ? 1 : 0;
                int totalLines = ((storyPartTwo.length() - storyPartTwo.length() % charsPerLine) / charsPerLine) + extraLine;

                for (int idx = 0; idx < totalLines; idx++) {
                    if ((78 - frameCounter) + SplashRenderer.lineHeight * idx <= 20 ||
                        (78 - frameCounter) + SplashRenderer.lineHeight * idx >= 128) {
                        continue; // 文本不在窗口内
                    }
                    int endIndex = Math.min(charsPerLine * (idx + 1), storyPartTwo.length());
                    g.drawString((storyPartTwo.substring(idx * charsPerLine, endIndex)), 27, (78 - frameCounter) + SplashRenderer.lineHeight * idx, 0);
                }
                // Leaving the ending here resets the menu row, builds the menu actor through a
                // direct initState(5) and stops the tune.
                if ((78 - frameCounter) + SplashRenderer.lineHeight * totalLines < 50) {
                    menuIndex = 0;
                    initState((byte) 5);
                    state = 5; // 返回主菜单
                    stopSound();
                }
                break;

            case 25: // 暂停
                g.setColor(Constants.colorBlack);
                g.fillRect(0, 0, 128, 128);
                g.setColor(Constants.colorWhite);
                g.drawString("\u6682\u505c\u4e2d...", 64, 40, Graphics.HCENTER | Graphics.TOP);
                g.drawString("\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u6e38\u620f", 64, 70, Graphics.HCENTER | Graphics.TOP);
                break;
        }

        SplashRenderer.graphics = null;
    }

    /**
     * Turns a key code into an index 0 to 13 of SplashRenderer.keyStates: 2, 4, 6 and 8 for up,
     * left, right and down, 5 for fire, other digits as themselves, 10 for star, 11 for pound, 12
     * and 13 for the left and right soft keys. Three switches run in turn and each later match
     * overwrites key, so raw code matches win over game actions; unmapped keys are ignored.
     */
    public void keyPressed(int keyCode) {
        int key = -1;
        switch (this.getGameAction(keyCode)) {
            case -1:
            case UP:
            case KEY_NUM2:
                key = 2;
                break;
            case -2:
            case DOWN:
            case KEY_NUM8:
                key = 8;
                break;
            case -3:
            case LEFT:
            case KEY_NUM4:
                key = 4;
                break;
            case -4:
            case RIGHT:
            case KEY_NUM6:
                key = 6;
                break;
            case FIRE:
            case KEY_NUM5:
                key = 5;
                break;
        }

        // 方向键与数字键映射
        switch (keyCode) {
            case -1:
            case KEY_NUM2:
                key = 2;
                break;
            case -2:
            case KEY_NUM8:
                key = 8;
                break;
            case -3:
            case KEY_NUM4:
                key = 4;
                break;
            case -4:
            case KEY_NUM6:
                key = 6;
                break;
            case -5:
            case KEY_NUM5:
                key = 5;
                break;
        }

        // 软键与其他按键映射
        switch (keyCode) {
            case KEY_NUM0:
                key = 0;
                break;
            case KEY_NUM1:
                key = 1;
                break;
            case KEY_NUM3:
                key = 3;
                break;
            case KEY_NUM7:
                key = 7;
                break;
            case KEY_NUM9:
                key = 9;
                break;
            case KEY_STAR:
                key = 10;
                break;
            case KEY_POUND:
                key = 11;
                break;
            case -6: // 左软键
                key = 12;
                break;
            case -7: // 右软键
                key = 13;
                break;
        }

        // A press arriving while the key still reads -1 (released but not yet aged) is queued in
        // prevKeyStates as 1, so the release is seen first; otherwise the press reads 1 at once.
        if (key > -1) {
            if (SplashRenderer.keyStates[key] == -1) {
                SplashRenderer.prevKeyStates[key] = 1;
            } else {
                SplashRenderer.keyStates[key] = 1;
                SplashRenderer.prevKeyStates[key] = 0;
            }
        }
    }

    /**
     * Uses the same mapping as keyPressed, without the raw negative codes in the first switch.
     */
    public void keyReleased(int keyCode) {
        int key = -1;
        switch (this.getGameAction(keyCode)) {
            case UP:
            case KEY_NUM2:
                key = 2;
                break;
            case DOWN:
            case KEY_NUM8:
                key = 8;
                break;
            case LEFT:
            case KEY_NUM4:
                key = 4;
                break;
            case RIGHT:
            case KEY_NUM6:
                key = 6;
                break;
            case FIRE:
            case KEY_NUM5:
                key = 5;
                break;
        }

        switch (keyCode) {
            case -1:
            case KEY_NUM2:
                key = 2;
                break;
            case -2:
            case KEY_NUM8:
                key = 8;
                break;
            case -3:
            case KEY_NUM4:
                key = 4;
                break;
            case -4:
            case KEY_NUM6:
                key = 6;
                break;
            case -5:
            case KEY_NUM5:
                key = 5;
                break;
        }

        switch (keyCode) {
            case KEY_NUM0:
                key = 0;
                break;
            case KEY_NUM1:
                key = 1;
                break;
            case KEY_NUM3:
                key = 3;
                break;
            case KEY_NUM7:
                key = 7;
                break;
            case KEY_NUM9:
                key = 9;
                break;
            case KEY_STAR:
                key = 10;
                break;
            case KEY_POUND:
                key = 11;
                break;
            case -6: // 左软键
                key = 12;
                break;
            case -7: // 右软键
                key = 13;
                break;
        }

        // A release arriving while the key still reads 1 is queued as -1, so a tap shorter than a
        // tick is still seen as pressed for one tick and as released on the next.
        if (key > -1) {
            if (SplashRenderer.keyStates[key] == 1) {
                SplashRenderer.prevKeyStates[key] = -1;
            } else {
                SplashRenderer.keyStates[key] = -1;
                SplashRenderer.prevKeyStates[key] = 0;
            }
        }
    }

    /**
     * Ages key flags once per tick for indexes 0 to 11: a queued event in prevKeyStates replaces
     * the flag; otherwise 1 (just pressed) becomes 2 (held) and -1 (just released) becomes 0. The
     * soft keys 12 and 13 are zeroed outright, so a press reads 1 for one tick only.
     */
    public static void syncKeyStates() {
        for (int i = 0; i <= 11; i++) {
            if (SplashRenderer.prevKeyStates[i] == 0) {
                if (SplashRenderer.keyStates[i] == 1) {
                    SplashRenderer.keyStates[i] = 2;
                } else if (SplashRenderer.keyStates[i] == -1) {
                    SplashRenderer.keyStates[i] = 0;
                }
            } else {
                SplashRenderer.keyStates[i] = SplashRenderer.prevKeyStates[i];
                SplashRenderer.prevKeyStates[i] = 0;
            }
        }
        SplashRenderer.keyStates[12] = 0;
        SplashRenderer.keyStates[13] = 0;
    }

    /**
     * Loads t0 to t3, bg0, bg1 and the cursor image; a failed load is swallowed and leaves the
     * entries after it null.
     */
    private void loadImages() {
        tileImages = new Image[4];
        bgImages = new Image[2];
        try {
            pointImage = Image.createImage("/point.png");
            for (int idx = 0; idx < 4; idx++) {
                tileImages[idx] = Image.createImage("/t" + idx + ".png");
            }
            for (int idx = 0; idx < 2; idx++) {
                bgImages[idx] = Image.createImage("/bg" + idx + ".png");
            }
        } catch (IOException e) {
        }
    }

    /**
     * Reads an unsigned 16-bit count, then lets each SpriteData read its own record from the same
     * stream in turn, so the file layout has to match SpriteData.load record by record. An error
     * is printed and leaves the later slots null.
     */
    private void loadSpriteSets(DataInputStream stream) {
        try {
            int setCount = stream.readUnsignedShort();
            spriteSets = new SpriteData[setCount];
            for (int idx = 0; idx < setCount; idx++) {
                spriteSets[idx] = new SpriteData();
                spriteSets[idx].load(stream);
                spriteSets[idx].resetImageId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the image tables, the offsets from Skipoffset.bin, images into SplashRenderer slots 0
     * to 6 and the sprite sets from MBAction.bin; errors in each group are swallowed.
     */
    private void loadAssets() {
        try {
            loadImages();
            loadSkipOffsets();
            SplashRenderer.loadImage((byte) 0, "/huangmu.png");
            SplashRenderer.loadImage((byte) 1, "/niulang.png");
            SplashRenderer.loadImage((byte) 2, "/zhinv.png");
            SplashRenderer.loadImage((byte) 3, "/zhujue.png");
            SplashRenderer.loadImage((byte) 4, "/niao.png");
            SplashRenderer.loadImage((byte) 5, "/texiao.png");
            SplashRenderer.loadImage((byte) 6, "/yun.png");
        } catch (Exception e) {
        }

        try {
            InputStream actionStream = this.getClass().getResourceAsStream("/MBAction.bin");
            DataInputStream loadedData = new DataInputStream(actionStream);
            loadSpriteSets(loadedData);
            loadedData.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Adds 3 to the loading bar each tick; once past 30 it drops the logos, loads every asset in
     * that one tick and moves to the title. Starting from 0 this takes 11 ticks, since 33 is the
     * first value over 30.
     */
    public void updateLoading() {
        SplashRenderer.loadProgress += 3;
        if (SplashRenderer.loadProgress > 30) {
            SplashRenderer.logoImages = null;
            System.gc();
            loadAssets();
            initState((byte) 4);
            state = 4; // 进入片头
        }
    }

    /**
     * Advances each actor once per tick and removes those whose stopped flag is set.
     */
    public void updateSprites() {
        for (int idx = 0; idx < sprites.size(); idx++) {
            Actor sprite = (Actor) sprites.elementAt(idx);
            if (sprite != null) {
                if (!sprite.stopped) {
                    sprite.update();
                } else {
                    sprites.removeElement(sprite);
                    // The next sprite has moved into this index.
                    idx--;
                }
            }
        }
    }

    /**
     * Builds the actors for a state after clearing all existing ones. Callers depend on the order
     * of additions: the intros move entries 0 to 4 and reach the last two, and level select
     * reaches entries 0 to 6.
     */
    protected void initState(byte newState) {
        // 如果在暂停状态，不清除精灵
        if (state == 25) return;

        sprites.removeAllElements();

        switch (newState) {
            case 3: // 关卡开场动画
                frameCounter = 0;
                switch (currentLevel) {
                    case 0: {
                        // dialogY -20 starts the group above the screen; rising 4 px per tick it
                        // reaches 32 after 13 ticks.
                        dialogY = -10 - 10;
                        // Entries 0 to 4: two pairs of actors at columns 3 and 6, then 4 and 5,
                        // followed by the Actor(0) figure at x 64, all at the top.
                        for (int side = 0; side < 2; side++) {
                            Actor sprite = new Actor(4);
                            sprite.setAction(0, false);
                            sprite.setPosition(19 + 9 * (3 + side), dialogY);
                            sprites.addElement(sprite);
                            Actor guard = new Actor(4);
                            guard.setAction(1, false);
                            guard.setPosition(19 + 9 * (6 - side), dialogY);
                            sprites.addElement(guard);
                        }
                        Actor queen = new Actor(0);
                        queen.setAction(0, false);
                        queen.setPosition(64, dialogY);
                        sprites.addElement(queen);
                        // Six arc actors: x 19, 34 and 49 on the left and mirrored at 94, 79 and
                        // 64 on the right, raised by arcHeights[0], [3] and [6] shifted right by
                        // 4.
                        for (int side = 0; side < 3; side++) {
                            Actor sprite = new Actor(4);
                            sprite.setAction(2, false);
                            sprite.setPosition(19 + 15 * side, 5 + 9 * (gridRows - 1) - (Constants.arcHeights[side * 3] >> 4));
                            sprites.addElement(sprite);
                            Actor duplicate = new Actor(4);
                            duplicate.setAction(2, false);
                            duplicate.setPosition(109 - 15 * (side + 1), 5 + 9 * (gridRows - 1) - (Constants.arcHeights[side * 3] >> 4));
                            sprites.addElement(duplicate);
                            duplicate.setFlippedX(true);
                        }
                        // 牛郎与织女
                        Actor niulang = new Actor(3);
                        niulang.setAction(1, false);
                        sprites.addElement(niulang);
                        Actor nvzhu = new Actor(3);
                        nvzhu.setAction(3, false);
                        sprites.addElement(nvzhu);

                        // Level 0 starts the pair at the ends of the arc, x 19 and 100, at the
                        // height of arcHeights[0]; their actors are added here without a position.
                        niulangY = zhinvY = 5 + 9 * (gridRows - 3) - (Constants.arcHeights[0] >> 4);
                        niulangX = 19;
                        zhinvX = 100;
                        break;
                    }

                    case 7:
                    case 14:
                    case 21:
                    case 28:
                    case 35:
                    case 42:
                    case 48: {
                        dialogY = -10 - 10;
                        for (int side = 0; side < 2; side++) {
                            Actor sprite = new Actor(4);
                            sprite.setAction(0, false);
                            sprite.setPosition(19 + 9 * (3 + side), dialogY);
                            sprites.addElement(sprite);
                            Actor guard = new Actor(4);
                            guard.setAction(1, false);
                            guard.setPosition(19 + 9 * (6 - side), dialogY);
                            sprites.addElement(guard);
                        }
                        Actor queen = new Actor(0);
                        queen.setAction(0, false);
                        queen.setPosition(64, dialogY);
                        sprites.addElement(queen);
                        for (int side = 0; side < 3; side++) {
                            Actor sprite = new Actor(4);
                            sprite.setAction(2, false);
                            sprite.setPosition(19 + 15 * side, 5 + 9 * (gridRows - 1) - (Constants.arcHeights[side * 3] >> 4));
                            sprites.addElement(sprite);
                            Actor duplicate = new Actor(4);
                            duplicate.setAction(2, false);
                            duplicate.setPosition(109 - 15 * (side + 1), 5 + 9 * (gridRows - 1) - (Constants.arcHeights[side * 3] >> 4));
                            sprites.addElement(duplicate);
                            duplicate.setFlippedX(true);
                        }

                        // These intros start the pair together near the middle, x 52 and 64, at
                        // the height of arcHeights[8], and walk them apart.
                        niulangY = zhinvY = 5 + 9 * (gridRows - 3) - (Constants.arcHeights[8] >> 4);
                        niulangX = 52;
                        zhinvX = 64;

                        // 牛郎与织女
                        Actor niulang = new Actor(3);
                        niulang.setAction(1, false);
                        niulang.flags[2] = true;
                        niulang.setPosition(niulangX, niulangY);
                        sprites.addElement(niulang);
                        Actor nvzhu = new Actor(3);
                        nvzhu.setAction(3, false);
                        nvzhu.flags[2] = true;
                        nvzhu.setPosition(zhinvX, zhinvY);
                        sprites.addElement(nvzhu);
                        // Mask actor 9 px above zhinv; updateState removes it when the drop ends.
                        Actor nvMask = new Actor(5);
                        nvMask.setAction(3, false);
                        nvMask.setPosition(zhinvX, zhinvY - 9);
                        sprites.addElement(nvMask);
                        break;
                    }

                    default:
                        break;
                }
                // Every level with an intro plays tune 3 during it.
                switch (currentLevel) {
                    case 0:
                    case 7:
                    case 14:
                    case 21:
                    case 28:
                    case 35:
                    case 42:
                    case 48:
                        playSound(3, 0);
                        break;
                }
                break;
            case 4: // 片头画面
                // Title actors: two figures and ten Actor(4) decorations at fixed spots, the last
                // three mirrored.
                Actor leftFigure = new Actor(1);
                Actor rightFigure = new Actor(2);
                sprites.addElement(leftFigure);
                leftFigure.setPosition(5, 65);
                leftFigure.setAction(0, false);
                sprites.addElement(rightFigure);
                rightFigure.setPosition(80, 75);
                rightFigure.setAction(0, false);
                for (int idx = 0; idx < 10; idx++) {
                    int posX = 0;
                    int posY = 0;
                    Actor effect = new Actor(4);
                    effect.setAction(2, false);
                    sprites.addElement(effect);
                    switch (idx) {
                        case 0:
                            posX = 5; posY = 6;
                            break;
                        case 1:
                            posX = 30; posY = 25;
                            break;
                        case 2:
                            posX = 65; posY = 16;
                            break;
                        case 3:
                            posX = 105; posY = 8;
                            break;
                        case 4:
                            posX = 3; posY = 110;
                            break;
                        case 5:
                            posX = 23; posY = 112;
                            break;
                        case 6:
                            posX = 45; posY = 107;
                            break;
                        case 7:
                            posX = 70; posY = 110;
                            break;
                        case 8:
                            posX = 93; posY = 113;
                            break;
                        case 9:
                            posX = 110; posY = 110;
                            break;
                    }
                    effect.setPosition(posX, posY);
                    if (idx >= 7) {
                        effect.setFlippedX(true);
                    }
                }
                break;
            case 5: // 主菜单
                // Cursor actor, placed by paint on every frame.
                Actor menuCursor = new Actor(4);
                sprites.addElement(menuCursor);
                menuCursor.setAction(2, false);
                break;
            case 19: // 选关界面
                // Seven markers in rows of 2, 3 and 2 at y 30, 60 and 90. Only entry 0 has
                // flags[2] false, matching selectedLevel 0; action 1 marks a locked level and 0 an
                // unlocked one, read from group 0 because the main menu opens this screen on group
                // 0.
                for (int idx = 0; idx < 7; idx++) {
                    Actor sprite = new Actor(6);
                    int posX = 0;
                    int posY = 0;
                    if (idx < 2) {
                        posX = 35 + idx * 30;
                        posY = 30;
                    } else if (idx >= 2 && idx < 5) {
                        posX = 20 + (idx - 2) * 30;
                        posY = 60;
                    } else {
                        posX = 35 + (idx - 5) * 30;
                        posY = 90;
                    }
                    sprite.setPosition(posX, posY);
                    sprites.addElement(sprite);
                    if (idx != 0) {
                        sprite.flags[2] = true;
                    }
                    if (levelUnlocked[idx] == 0) {
                        sprite.setAction(1, false);
                    }
                    if (levelUnlocked[idx] == 1) {
                        sprite.setAction(0, false);
                    }
                }
                break;
            case 20: // 游戏内
                // One actor for each character cell; positions come from the cell, x 19 + 9 * col
                // and y 5 + 9 * row.
                for (byte row = 0; row < gridRows; row++) {
                    for (byte col = 0; col < gridCols; col++) {
                        if (grid[row][col] == 21) {
                            Actor sprite = new Actor(3);
                            sprite.setAction(0, false);
                            sprites.addElement(sprite);
                            niulangY = 5 + 9 * row;
                            niulangX = 19 + 9 * col;
                        }
                        if (grid[row][col] == 22) {
                            Actor sprite = new Actor(3);
                            sprite.setAction(2, false);
                            sprites.addElement(sprite);
                            zhinvY = 5 + 9 * row;
                            zhinvX = 19 + 9 * col;
                        }
                    }
                }
                // Four decorations along y 113: x 19 and 34 on the left, mirrored at 94 and 79.
                for (int idx = 0; idx < 2; idx++) {
                    Actor sprite = new Actor(4);
                    sprite.setAction(2, false);
                    sprite.setPosition(19 + 15 * idx, 113);
                    sprites.addElement(sprite);
                    Actor duplicate = new Actor(4);
                    duplicate.setAction(2, false);
                    duplicate.setPosition(109 - 15 * (idx + 1), 113);
                    sprites.addElement(duplicate);
                    duplicate.setFlippedX(true);
                }
                // Tune 1 on even level indexes and tune 2 on odd ones; level index 0, shown as
                // level 1, gets tune 1.
                if (currentLevel % 2 == 0) {
                    playSound(1, 0);
                } else {
                    playSound(2, 0);
                }
                break;
            case 21: // 过关提示
                // Clear screen: the arc actors and the pair together in the middle, laid out as at
                // the start of the later intros.
                for (int side = 0; side < 3; side++) {
                    Actor sprite = new Actor(4);
                    sprite.setAction(2, false);
                    sprite.setPosition(19 + 15 * side, 5 + 9 * (gridRows - 1) - (Constants.arcHeights[side * 3] >> 4));
                    sprites.addElement(sprite);
                    Actor duplicate = new Actor(4);
                    duplicate.setAction(2, false);
                    duplicate.setPosition(109 - 15 * (side + 1), 5 + 9 * (gridRows - 1) - (Constants.arcHeights[side * 3] >> 4));
                    sprites.addElement(duplicate);
                    duplicate.setFlippedX(true);
                }

                int pairY = 5 + 9 * (gridRows - 3) - (Constants.arcHeights[8] >> 4);
                int leftX = 52;
                int rightX = 64;
                Actor niulang = new Actor(3);
                niulang.setAction(1, false);
                niulang.flags[2] = true;
                niulang.setPosition(leftX, pairY);
                sprites.addElement(niulang);
                Actor nvzhu = new Actor(3);
                nvzhu.setAction(3, false);
                nvzhu.flags[2] = true;
                nvzhu.setPosition(rightX, pairY);
                sprites.addElement(nvzhu);
                Actor nvMask = new Actor(5);
                nvMask.setAction(3, false);
                nvMask.setPosition(rightX, pairY - 9);
                sprites.addElement(nvMask);
                break;

            default:
                break;
        }
    }

    /**
     * Refreshes the seven markers for worldIndex: each shows locked or unlocked for level
     * worldIndex * 7 + idx, and only the selected one gets flags[2] false.
     */
    private void updateSelection() {
        for (int idx = 0; idx < 7; idx++) {
            Actor sprite = (Actor) sprites.elementAt(idx);
            int levelIndex = worldIndex * 7 + idx;
            if (levelUnlocked[levelIndex] == 0) {
                sprite.setAction(1, false);
            }
            if (levelUnlocked[levelIndex] == 1) {
                sprite.setAction(0, false);
            }
            sprite.flags[2] = true;
        }
        ((Actor) sprites.elementAt(selectedLevel)).flags[2] = false;
    }

    /**
     * Moves the locked piece at the cursor one cell and moves the cursor along. Up and down act
     * only on code 12, carrying the stack of movable pieces above it; left and right move code 11
     * with the stack above it, or a single movable piece. All input is ignored until boardSettled
     * is true.
     */
    private void moveSelected(byte direction) {
        if (!boardSettled) return;
        switch (direction) {
            case 2: // 上移
                if (grid[cursorRow][cursorCol] == 12) {
                    if (cursorRow == 0) return; // 抵达顶行时不可向上移动

                    // Walks up over movable pieces; the first other cell decides. An empty one
                    // becomes the top row of the shift; anything else, or reaching row 0, leaves
                    // wallRow at cursorRow so nothing moves.
                    int wallRow = cursorRow;
                    for (int row = cursorRow - 1; row >= 0; row--) { // 越过上方的可移动物，找到空格才能上移
                        if (classifyTile(grid[row][cursorCol]) == 1) {
                            continue;
                        }
                        if (classifyTile(grid[row][cursorCol]) == 0) {
                            wallRow = row;
                        }
                        break;
                    }
                    // Each row takes the value below it. Example: 12 at row 5, a stone at row 4,
                    // row 3 empty: row 3 gets the stone, row 4 the 12, row 5 is cleared and the
                    // cursor goes to row 4.
                    for (int row = wallRow; row < cursorRow; row++) {
                        grid[row][cursorCol] = grid[row + 1][cursorCol];
                        if (row == cursorRow - 1) {
                            grid[cursorRow][cursorCol] = 0;
                            addEffect((byte) 4, cursorRow, cursorCol);
                            cursorRow--; // 光标移动
                        }
                    }
                }
                break;
            case 4: // 左移
                moveRight = false;
                if (cursorCol == 0) return;
                // The target cell has to be passable (class 0).
                if (cursorCol > 0 && classifyTile(grid[cursorRow][cursorCol - 1]) != 0) return;

                if (grid[cursorRow][cursorCol] == 11) {
                    // Code 11 carries the movable pieces stacked on it, up to the first row whose
                    // piece is not movable or whose left neighbour is not passable.
                    int wallRow = cursorRow;
                    for (int row = cursorRow - 1; row >= 0; row--) {
                        if (classifyTile(grid[row][cursorCol]) != 1 || classifyTile(grid[row][cursorCol - 1]) != 0) break;
                        wallRow = row;
                    }
                    // Shifts from the top row down to the cursor row; e.g. 11 at row 6 with stones
                    // at rows 5 and 4, both free on the left, moves rows 4 to 6 one column left.
                    for (int row = wallRow; row <= cursorRow; row++) {
                        grid[row][cursorCol - 1] = grid[row][cursorCol];
                        grid[row][cursorCol] = 0;
                        if (row == cursorRow) {
                            addEffect((byte) 4, cursorRow, cursorCol);
                            cursorCol--; // 光标移动
                        }
                    }
                } else if (classifyTile(grid[cursorRow][cursorCol]) == 1 && classifyTile(grid[cursorRow][cursorCol - 1]) == 0) {
                    // A single movable piece steps into the free cell; the cell it leaves is 0, so
                    // pieces above it drop on the following ticks.
                    grid[cursorRow][cursorCol - 1] = grid[cursorRow][cursorCol];
                    grid[cursorRow][cursorCol] = 0;
                    addEffect((byte) 4, cursorRow, cursorCol);
                    cursorCol--; // 光标移动
                }
                break;
            case 6: // 右移
                moveRight = true;
                // Mirror of the left move, checked against the right edge and the right neighbour.
                if (cursorCol == gridCols - 1) return;
                if (cursorCol < gridCols - 1 && classifyTile(grid[cursorRow][cursorCol + 1]) != 0) return;

                if (grid[cursorRow][cursorCol] == 11) {
                    int wallRow = cursorRow;
                    for (int row = cursorRow - 1; row >= 0; row--) {
                        if (classifyTile(grid[row][cursorCol]) != 1 || classifyTile(grid[row][cursorCol + 1]) != 0) break;
                        wallRow = row;
                    }
                    for (int row = wallRow; row <= cursorRow; row++) {
                        grid[row][cursorCol + 1] = grid[row][cursorCol];
                        grid[row][cursorCol] = 0;
                        if (row == cursorRow) {
                            addEffect((byte) 4, cursorRow, cursorCol);
                            cursorCol++; // 光标移动
                        }
                    }
                } else if (classifyTile(grid[cursorRow][cursorCol]) == 1 && classifyTile(grid[cursorRow][cursorCol + 1]) == 0) {
                    grid[cursorRow][cursorCol + 1] = grid[cursorRow][cursorCol];
                    grid[cursorRow][cursorCol] = 0;
                    addEffect((byte) 4, cursorRow, cursorCol);
                    cursorCol++; // 光标移动
                }
                break;
            case 8: // 下移
                if (grid[cursorRow][cursorCol] == 12) {
                    if (cursorRow == gridRows - 1) return; // 抵达底部时不可向下移动

                    // Lowering needs a passable cell below. The contiguous movable pieces above
                    // the 12 go down with it and the top cell is cleared; e.g. 12 at row 3 with a
                    // stone at 2: row 4 gets the 12, row 3 the stone, row 2 is cleared.
                    if (classifyTile(grid[cursorRow + 1][cursorCol]) == 0) { // 下方必须是空地
                        int wallRow = cursorRow;
                        for (int row = cursorRow - 1; row >= 0; row--) {
                            if (classifyTile(grid[row][cursorCol]) == 1) {
                                wallRow = row;
                            } else {
                                break;
                            }
                        }
                        for (int row = cursorRow; row >= wallRow; row--) {
                            grid[row + 1][cursorCol] = grid[row][cursorCol];
                            if (row == wallRow) {
                                grid[wallRow][cursorCol] = 0;
                                addEffect((byte) 4, wallRow, cursorCol);
                                cursorRow++; // 光标移动
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Adds an effect actor centred on board cell (row, col): cells are 9 px from (19, 5), plus 5
     * px. Actions other than those listed get no offset. Action 4 is used for moves and
     * falls, 1 for colour clears, 2 for blasts from 8, and 0 for the rays of 9 and 10.
     */
    private void addEffect(byte action, int row, int col) {
        int offsetX = 0;
        int offsetY = 0;
        Actor effect = new Actor(5);
        effect.setAction(action, false);

        switch (action) {
            case 0:
                offsetX = 5;
                offsetY = 5;
                break;
            case 1:
                offsetX = 5;
                offsetY = 5;
                break;
            case 2:
                offsetX = 5;
                offsetY = 5;
                break;
            case 4:
                offsetX = 5;
                offsetY = 5;
                break;
        }
        effect.setPosition(19 + 9 * col + offsetX, 5 + 9 * row + offsetY);
        // Effects are appended after every actor built by initState and leave through
        // updateSprites.
        sprites.addElement(effect);
    }

    /**
     * Runs once per frame during play. It drops movables one row, steps the lifts, then clears
     * same-colour groups. boardSettled becomes true only when nothing fell, no lift moved and
     * nothing was cleared; only then does moveSelected accept input.
     */
    private void applyGravity() {
        boolean liftsAtRest = true;
        int falling = 0; // 下落的物体
        int cleared = 0; // 清除标志

        // 重力下落
        for (byte row = (byte) (gridRows - 2); row >= 0; row--) {
            // Rows are scanned bottom-up from the second-to-last, so each piece falls at most one
            // row per tick yet a whole stack drops together: with stones at rows 4 and 5 over an
            // empty row 6, row 5 moves first and row 4 then finds row 5 empty.
            for (byte col = 0; col < gridCols; col++) {
                if (classifyTile(grid[row][col]) == 1 && classifyTile(grid[row + 1][col]) == 0) {
                    grid[row + 1][col] = grid[row][col];
                    grid[row][col] = 0;
                    // 精灵动画
                    addEffect((byte) 4, row, col);
                    // The cursor follows a piece it is resting on.
                    if (cursorRow == row && cursorCol == col) {
                        cursorRow++; // 光标移动
                    }
                    // 落地的炸弹或梭子引爆
                    chainClear(row + 1, col);

                    // falling becomes 1 only if the piece can fall again next tick; a piece that
                    // has just landed, or reached the last row, does not keep the board busy.
                    falling = row + 2 < gridRows && classifyTile(grid[row + 2][col]) == 0 ? 1 : falling;
                }
            }
        }

        if (movingBlocks != null) {
            // Each lift is asked in turn; once one reports movement, && skips the later lifts for
            // this tick, so they neither move nor recount.
            for (byte idx = 0; idx < movingBlocks.length; idx++) { // 联动升降台
                liftsAtRest = liftsAtRest && tryPushBlock(idx, falling == 0);
            }
        }

        if (!liftsAtRest) { // 升降台仍在移动
            boardSettled = liftsAtRest;
            return;
        }

        if (falling != 0) { // 下落中
            boardSettled = false;
            return;
        }

        // 相同颜色消除
        for (byte row = 0; row < gridRows; row++) {
            // Only codes 1 to 6 are colour stones. From each one, a depth-first fill clears every
            // orthogonally connected stone with the same code as it is pushed, so a cleared cell
            // does not match again.
            for (byte col = 0; col < gridCols; col++) {
                if (grid[row][col] < 1 || grid[row][col] > 6) {
                    continue;
                }

                // 用栈查找相连的同色石头
                int colorType = grid[row][col];
                int eliminate = 0;
                // Each entry takes two bytes, row then column; stackSize indexes the top entry,
                // and -1 means empty.
                byte[] clearStack = new byte[10];
                clearStack[0] = row;
                clearStack[1] = col;
                byte stackSize = 0;

                while (stackSize >= 0) {
                    byte currentRow = clearStack[stackSize * 2];
                    byte currentCol = clearStack[stackSize * 2 + 1];
                    stackSize--;

                    if (currentRow > 0 && grid[currentRow - 1][currentCol] == colorType) {
                        grid[currentRow - 1][currentCol] = 0;
                        stackSize++;
                        clearStack[stackSize * 2] = (byte) (currentRow - 1);
                        clearStack[stackSize * 2 + 1] = currentCol;
                        // 精灵动画
                        addEffect((byte) 1, currentRow - 1, currentCol);
                        eliminate = 1;
                    }
                    if (currentRow < gridRows - 1 && grid[currentRow + 1][currentCol] == colorType) {
                        grid[currentRow + 1][currentCol] = 0;
                        stackSize++;
                        clearStack[stackSize * 2] = (byte) (currentRow + 1);
                        clearStack[stackSize * 2 + 1] = currentCol;
                        // 精灵动画
                        addEffect((byte) 1, currentRow + 1, currentCol);
                        eliminate = 1;
                    }
                    if (currentCol > 0 && grid[currentRow][currentCol - 1] == colorType) {
                        grid[currentRow][currentCol - 1] = 0;
                        stackSize++;
                        clearStack[stackSize * 2] = currentRow;
                        clearStack[stackSize * 2 + 1] = (byte) (currentCol - 1);
                        // 精灵动画
                        addEffect((byte) 1, currentRow, currentCol - 1);
                        eliminate = 1;
                    }
                    if (currentCol < gridCols - 1 && grid[currentRow][currentCol + 1] == colorType) {
                        grid[currentRow][currentCol + 1] = 0;
                        stackSize++;
                        clearStack[stackSize * 2] = currentRow;
                        clearStack[stackSize * 2 + 1] = (byte) (currentCol + 1);
                        // 精灵动画
                        addEffect((byte) 1, currentRow, currentCol + 1);
                        eliminate = 1;
                    }
                }
                // A lone stone with no matching neighbour stays; a group of two or more is
                // cleared. Example: equal stones at (2, 3) and (2, 4) are both cleared from the
                // start cell (2, 3).
                if (eliminate != 0) {
                    cleared = 1;
                    grid[row][col] = 0;
                    addEffect((byte) 1, row, col);
                }
            }
        }

        // A clear leaves gaps that pieces fall into on the next frame, so input stays liftsAtRest
        // until then.
        if (cleared != 0) {
            boardSettled = false;
        } else {
            // When settled, a lock on a cell that no longer holds a piece key 5 could lock, such
            // as a stone that was just cleared, is dropped.
            if (classifyTile(grid[cursorRow][cursorCol]) != 1 && grid[cursorRow][cursorCol] != 11
                && grid[cursorRow][cursorCol] != 12) {
                cursorLocked = false;
            }
            boardSettled = true;
        }
    }

    /**
     * Moves one lift pair by at most one row per frame. Returns true when the lift did not move
     * this frame, either because it is level or because it is blocked. Returns false when it
     * moved, or when nothingFalling is false. The heavier end sinks and the lighter end rises,
     * with weight counted as movable items above a platform. With equal loads the two platforms
     * move toward the same row.
     */
    private boolean tryPushBlock(byte blockIndex, boolean nothingFalling) {
        byte loadA = 0;
        byte loadB = 0;
        boolean atRest = false;
        int inOrder = 1;

        // 统计第一端上方叠放的可移动物，空格标记为支柱
        for (int row = movingBlocks[blockIndex][0] - 1; row >= 0; row--) {
            // Counts every movable piece in the column above the platform and rewrites each
            // passable cell on the way as support code 32, scanning past gaps and stopping at the
            // first class 2 cell.
            if (classifyTile(grid[row][movingBlocks[blockIndex][1]]) == 1) {
                loadA++;
                continue;
            }
            if (classifyTile(grid[row][movingBlocks[blockIndex][1]]) == 0) {
                grid[row][movingBlocks[blockIndex][1]] = 32;
            } else {
                break;
            }
        }

        // 统计第二端上方叠放的可移动物
        for (int row = movingBlocks[blockIndex][2] - 1; row >= 0; row--) {
            if (classifyTile(grid[row][movingBlocks[blockIndex][3]]) == 1) {
                loadB++;
                continue;
            }
            if (classifyTile(grid[row][movingBlocks[blockIndex][3]]) == 0) {
                grid[row][movingBlocks[blockIndex][3]] = 32;
            } else {
                break;
            }
        }

        // With nothingFalling false something is still falling, so only the counting and rope
        // marking happen and the lift is reported as moving, which keeps the board unsettled. When
        // nothingFalling is true, the counted items sit in one unbroken stack directly on the
        // platform, and the shifts below depend on that.
        if (!nothingFalling) return false;

        // 重的一端记为 A
        byte topA;
        byte colA;
        byte topB;
        byte colB;
        // On a tie the first end stays A. inOrder 0 records that the ends were swapped here, so
        // the rows are written back to the right slots at the end.
        if (loadA >= loadB) {
            topA = movingBlocks[blockIndex][0];
            colA = movingBlocks[blockIndex][1];
            topB = movingBlocks[blockIndex][2];
            colB = movingBlocks[blockIndex][3];
        } else {
            inOrder = 0;
            topB = movingBlocks[blockIndex][0];
            colB = movingBlocks[blockIndex][1];
            topA = movingBlocks[blockIndex][2];
            colA = movingBlocks[blockIndex][3];
            byte swap = loadA;
            loadA = loadB;
            loadB = swap;
        }

        // Equal loads: loadA and loadB hold the same count here, which is why B's stack is sized
        // with loadA below.
        if (loadA == loadB) {
            // 两端一样重时回到同一高度
            if (topB > topA) {
                // Equal loads draw the platforms toward each other: the lower one (larger row)
                // rises with its stack and the higher one sinks, provided the cell above the
                // rising stack and the cell below the sinking platform are both passable.
                if (classifyTile(grid[topB - loadA - 1][colB]) == 0 && classifyTile(grid[topA + 1][colA]) == 0) {
                    for (int offset = 0; offset <= loadA; offset++) {
                        grid[topB - loadA - 1 + offset][colB] = grid[topB - loadA + offset][colB];
                        grid[topA + 1 - offset][colA] = grid[topA - offset][colA];
                    }
                    // The rising side's old platform cell is emptied, and the sinking side's
                    // vacated top cell becomes support.
                    grid[topB][colB] = 0;
                    grid[topA - loadB][colA] = 32;
                    // The cursor moves with a piece in either moving stack.
                    if (cursorCol == colB && cursorRow >= topB - loadA && cursorRow < topB) {
                        cursorRow--;
                    }
                    if (cursorCol == colA && cursorRow >= topA - loadB && cursorRow < topA) {
                        cursorRow++;
                    }
                    topB--;
                    topA++;
                } else {
                    atRest = true;
                }
            }
            if (topB < topA) {
                if (classifyTile(grid[topA - loadA - 1][colA]) == 0 && classifyTile(grid[topB + 1][colB]) == 0) {
                    for (int offset = 0; offset <= loadA; offset++) {
                        grid[topA - loadA - 1 + offset][colA] = grid[topA - loadA + offset][colA];
                        grid[topB + 1 - offset][colB] = grid[topB - offset][colB];
                    }
                    grid[topA][colA] = 0;
                    grid[topB - loadB][colB] = 32;
                    if (cursorCol == colA && cursorRow >= topA - loadA && cursorRow < topA) {
                        cursorRow--;
                    }
                    if (cursorCol == colB && cursorRow >= topB - loadB && cursorRow < topB) {
                        cursorRow++;
                    }
                    topA--;
                    topB++;
                } else {
                    atRest = true;
                }
            }
            if (topB == topA) {
                atRest = true;
            }
        } else {
            // 重的一端下降，轻的一端上升
            if (topA > topB) {
                // Unequal loads: heavy end A sinks a row and light end B rises one, if A is not on
                // the bottom row and the cells below A and above B's stack are passable. Example:
                // A at row 5 with stones at 3 and 4, B at row 5 empty: A's column becomes support
                // 3, stones 4 and 5, platform 6; B's platform moves to row 4 and row 5 empties.
                if (topA != gridRows - 1 && classifyTile(grid[topA + 1][colA]) == 0
                    && classifyTile(grid[topB - loadB - 1][colB]) == 0) {
                    for (int offset = 0; offset <= loadA; offset++) {
                        grid[topA + 1 - offset][colA] = grid[topA - offset][colA];
                    }
                    grid[topA - loadA][colA] = 32;
                    if (cursorCol == colA && cursorRow >= topA - loadA && cursorRow < topA) {
                        cursorRow++;
                    }
                    for (int offset = 0; offset <= loadB; offset++) {
                        grid[topB - loadB - 1 + offset][colB] = grid[topB - loadB + offset][colB];
                    }
                    grid[topB][colB] = 0;
                    if (cursorCol == colB && cursorRow >= topB - loadB && cursorRow < topB) {
                        cursorRow--;
                    }
                    topB--;
                    topA++;
                } else {
                    atRest = true;
                }
            } else if (classifyTile(grid[topB - loadB - 1][colB]) == 0 && classifyTile(grid[topA + 1][colA]) == 0) {
                // Same shift as above for the case where A's platform is not below B's.
                for (int offset = 0; offset <= loadA; offset++) {
                    grid[topA + 1 - offset][colA] = grid[topA - offset][colA];
                }
                grid[topA - loadA][colA] = 32;
                if (cursorCol == colA && cursorRow >= topA - loadA && cursorRow < topA) {
                    cursorRow++;
                }
                for (int offset = 0; offset <= loadB; offset++) {
                    grid[topB - loadB - 1 + offset][colB] = grid[topB - loadB + offset][colB];
                }
                grid[topB][colB] = 0;
                if (cursorCol == colB && cursorRow >= topB - loadB && cursorRow < topB) {
                    cursorRow--;
                }
                topB--;
                topA++;
            } else {
                atRest = true;
            }
        }

        // Rows go back into the slots they were read from, so the first platform stays in slots 0
        // and 1.
        if (inOrder != 0) {
            movingBlocks[blockIndex][0] = topA;
            movingBlocks[blockIndex][1] = colA;
            movingBlocks[blockIndex][2] = topB;
            movingBlocks[blockIndex][3] = colB;
        } else {
            movingBlocks[blockIndex][0] = topB;
            movingBlocks[blockIndex][1] = colB;
            movingBlocks[blockIndex][2] = topA;
            movingBlocks[blockIndex][3] = colA;
        }
        return atRest;
    }

    /**
     * Sorts tile codes into three classes: 1 for pieces that fall and can be moved (1 to 10 and
     * the characters 21 and 22), 0 for cells pieces can enter (0, support 32, beam 102), and 2 for
     * every other code, which stops falls, rays and lift scans.
     */
    private byte classifyTile(int tile) {
        if ((tile >= 1 && tile <= 10) || tile == 21 || tile == 22) {
            return 1;
        }
        if (tile == 0 || tile == 32 || tile == 102) {
            return 0;
        }
        return 2;
    }

    /**
     * Detonates a landed 8, 9 or 10 and every such piece it reaches. Each goes off only when on
     * the bottom row or on a non-passable cell; one in the air is skipped and stays. Code 8 clears
     * its 3x3 neighbourhood, 9 its row both ways, 10 its column both ways; none clears class 2
     * cells, code 7 or the characters, and rays stop at them. Explosives reached are queued, not
     * cleared.
     */
    private void chainClear(int startRow, int startCol) {
        if (grid[startRow][startCol] < 8 || grid[startRow][startCol] > 10) return;
        int[] stack = new int[10];
        stack[0] = startRow;
        stack[1] = startCol;
        byte stackSize = 1;

        while (stackSize > 0) {
            stackSize--;
            int currentRow = stack[stackSize * 2];
            int currentCol = stack[stackSize * 2 + 1];

            // 悬空的不引爆
            if (currentRow != gridRows - 1 && classifyTile(grid[currentRow + 1][currentCol]) == 0) continue;

            // An entry whose cell an earlier detonation already cleared reaches default and is
            // ignored.
            switch (grid[currentRow][currentCol]) {
                case 8:
                    grid[currentRow][currentCol] = 0;
                    addEffect((byte) 2, currentRow, currentCol);
                    for (int row = Math.max(currentRow - 1, 0); row <= Math.min(currentRow + 1, gridRows - 1); row++) {
                        for (int col = Math.max(currentCol - 1, 0); col <= Math.min(currentCol + 1, gridCols - 1); col++) {
                            if (classifyTile(grid[row][col]) == 2 || grid[row][col] == 7 || grid[row][col] == 21 || grid[row][col] == 22 || (row == currentRow && col == currentCol)) continue;
                            if (grid[row][col] >= 8 && grid[row][col] <= 10) {
                                stack[stackSize * 2] = row;
                                stack[stackSize * 2 + 1] = col;
                                stackSize++;
                            } else {
                                grid[row][col] = 0;
                                addEffect((byte) 2, row, col);
                            }
                        }
                    }
                    continue;
                case 9:
                    grid[currentRow][currentCol] = 0;
                    addEffect((byte) 0, currentRow, currentCol);
                    // Rays pass through empty cells: in a row reading stone, empty, 9, stone, 13,
                    // both stones are cleared and the ray stops at the 13.
                    for (int col = Math.max(currentCol - 1, 0); col >= 0 && classifyTile(grid[currentRow][col]) != 2 && grid[currentRow][col] != 7 && grid[currentRow][col] != 21 && grid[currentRow][col] != 22; col--) {
                        if (grid[currentRow][col] >= 8 && grid[currentRow][col] <= 10) {
                            stack[stackSize * 2] = currentRow;
                            stack[stackSize * 2 + 1] = col;
                            stackSize++;
                        } else {
                            grid[currentRow][col] = 0;
                            addEffect((byte) 0, currentRow, col);
                        }
                    }
                    for (int col = Math.min(currentCol + 1, gridCols - 1); col < gridCols && classifyTile(grid[currentRow][col]) != 2 && grid[currentRow][col] != 7 && grid[currentRow][col] != 21 && grid[currentRow][col] != 22; col++) {
                        if (grid[currentRow][col] >= 8 && grid[currentRow][col] <= 10) {
                            stack[stackSize * 2] = currentRow;
                            stack[stackSize * 2 + 1] = col;
                            stackSize++;
                        } else {
                            grid[currentRow][col] = 0;
                            addEffect((byte) 0, currentRow, col);
                        }
                    }
                    continue;
                case 10:
                    grid[currentRow][currentCol] = 0;
                    addEffect((byte) 0, currentRow, currentCol);
                    for (int row = Math.max(currentRow - 1, 0); row >= 0 && classifyTile(grid[row][currentCol]) != 2 && grid[row][currentCol] != 7 && grid[row][currentCol] != 21 && grid[row][currentCol] != 22; row--) {
                        if (grid[row][currentCol] >= 8 && grid[row][currentCol] <= 10) {
                            stack[stackSize * 2] = row;
                            stack[stackSize * 2 + 1] = currentCol;
                            stackSize++;
                        } else {
                            grid[row][currentCol] = 0;
                            addEffect((byte) 0, row, currentCol);
                        }
                    }
                    for (int row = Math.min(currentRow + 1, gridRows - 1); row < gridRows && classifyTile(grid[row][currentCol]) != 2 && grid[row][currentCol] != 7 && grid[row][currentCol] != 21 && grid[row][currentCol] != 22; row++) {
                        if (grid[row][currentCol] >= 8 && grid[row][currentCol] <= 10) {
                            stack[stackSize * 2] = row;
                            stack[stackSize * 2 + 1] = currentCol;
                            stackSize++;
                        } else {
                            grid[row][currentCol] = 0;
                            addEffect((byte) 0, row, currentCol);
                        }
                    }
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Wins when the characters' pixel positions share a row at most 9 px apart, or share a column
     * within 9 px, i.e. same or adjacent cells. The test reads positions from the previous scan,
     * so a win shows one tick after the pieces meet; the scan then refreshes both from grid and
     * stops after the row where both were found.
     */
    private void checkWin() {
        byte found = 0;
        // 牛郎与织女相邻即过关
        if (niulangY == zhinvY && Math.abs(niulangX - zhinvX) <= 9
            || niulangX == zhinvX && Math.abs(niulangY - zhinvY) <= 9) {
            // Marks the current level cleared and goes to the clear screen; the following level
            // becomes selectable when loadLevel loads it.
            levelUnlocked[currentLevel] = 1;
            state = 21;
            return;
        }
        // 按棋盘更新两人的坐标
        for (byte row = 0; row < gridRows; row++) {
            for (byte col = 0; col < gridCols; col++) {
                if (grid[row][col] == 21) {
                    niulangY = 5 + 9 * row;
                    niulangX = 19 + 9 * col;
                    found++;
                }
                if (grid[row][col] == 22) {
                    zhinvY = 5 + 9 * row;
                    zhinvX = 19 + 9 * col;
                    found++;
                }
            }
            if (found >= 2) {
                break;
            }
        }
    }

    /**
     * Copies levelBytes into a fresh grid, dropping the support and beam marks added during play;
     * puts the cursor, unlocked, on code 21; records both character positions; and pairs each lift
     * anchor 100 with the first 101 to its right in the same row.
     */
    private void buildGrid() { // 复制关卡数据到棋盘，并找出成对联动的升降台
        grid = new int[gridRows][gridCols];
        int blockCount = 0;
        int[] startRows = new int[5];
        int[] startCols = new int[5];
        int[] endRows = new int[5];
        int[] endCols = new int[5];
        int[] blockLengths = new int[5];

        for (byte row = 0; row < gridRows; row++) {
            for (byte col = 0; col < gridCols; col++) {
                grid[row][col] = levelBytes[row][col];

                if (levelBytes[row][col] == 21) {
                    cursorRow = row;
                    cursorCol = col;
                    cursorLocked = false;
                    niulangY = 5 + 9 * row;
                    niulangX = 19 + 9 * col;
                }
                if (levelBytes[row][col] == 22) {
                    zhinvY = 5 + 9 * row;
                    zhinvX = 19 + 9 * col;
                }
                // Each end's platform is the first code 13 below its anchor, and the length gains
                // one per row scanned. Example: 100 at (1, 2) over 13 at (4, 2), and 101 at (1, 6)
                // over 13 at (6, 6): start row 4, end row 6, length 3 + 5 = 8.
                if (levelBytes[row][col] == 100) {
                    startCols[blockCount] = col;
                    for (int searchRow = row + 1; searchRow < gridRows; searchRow++) {
                        blockLengths[blockCount]++;
                        if (levelBytes[searchRow][col] == 13) {
                            startRows[blockCount] = searchRow;
                            break;
                        }
                    }
                    for (int searchCol = col + 1; searchCol < gridCols; searchCol++) {
                        if (levelBytes[row][searchCol] == 101) {
                            endCols[blockCount] = searchCol;
                            for (int searchRow = row + 1; searchRow < gridRows; searchRow++) {
                                blockLengths[blockCount]++;
                                if (levelBytes[searchRow][searchCol] == 13) {
                                    endRows[blockCount] = searchRow;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    blockCount++;
                }
            }
        }
        // Without an anchor there are no lifts, and applyGravity skips tryPushBlock.
        if (blockCount <= 0 || blockCount > 5) {
            movingBlocks = null;
            return;
        }
        movingBlocks = new byte[blockCount][5];

        for (byte idx = 0; idx < blockCount; idx++) {
            movingBlocks[idx][0] = (byte) startRows[idx];
            movingBlocks[idx][1] = (byte) startCols[idx];
            movingBlocks[idx][2] = (byte) endRows[idx];
            movingBlocks[idx][3] = (byte) endCols[idx];
            movingBlocks[idx][4] = (byte) blockLengths[idx];
        }
    }

    /**
     * Opens dialog.txt anew each time and skips dialogOffsets[dialogIndex] bytes. Text is read as
     * 16-bit big-endian chars: the first is the speaker code kept in textKindBuffer, the rest fill
     * textBuffer up to a carriage return or '$'. textTimer is reset to 30 even when reading fails.
     */
    private void loadDialog(int dialogIndex) {
        InputStream dialogStream = this.getClass().getResourceAsStream("/dialog.txt");
        DataInputStream dialogData = new DataInputStream(dialogStream);

        int skipAmount = dialogOffsets[dialogIndex];
        System.out.println("skipNum = " + skipAmount);
        try {
            skipFully(dialogData, skipAmount);
            textBuffer.delete(0, textBuffer.length());
            textKindBuffer.delete(0, textKindBuffer.length());
            // 第一个字符表示说话的人
            textKindBuffer.append(dialogData.readChar());
            char character;
            while ((character = dialogData.readChar()) != '\r' && character != '$') {
                textBuffer.append(character);
            }
            dialogData.close();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("error in readwords :" + dialogIndex);
        }
        textTimer = 30;
    }

    /**
     * Makes sure the Bridge store exists, creating it with one 49-byte zero record, which as the
     * first record added gets ID 1, then overwrites record 1 with levelUnlocked. It runs on every
     * level load and at exit; errors are only printed.
     */
    private void saveRecord() {
        byte[] emptyRecord = new byte[49];
        try {
            RecordStore recordStore = null;

            try {
                // Opening without create fails when the store is missing, which sends control to
                // the creation branch.
                recordStore = RecordStore.openRecordStore("Bridge", false);
                recordStore.closeRecordStore();
            } catch (Exception e) {
                recordStore = RecordStore.openRecordStore("Bridge", true);
                for (int idx = 0; idx < 49; idx++) {
                    emptyRecord[idx] = 0;
                }
                int tempID = recordStore.addRecord(emptyRecord, 0, emptyRecord.length);
                recordStore.closeRecordStore();
                System.out.println("tempID:" + tempID);
            }
            recordStore = RecordStore.openRecordStore("Bridge", false);
            recordStore.setRecord(1, levelUnlocked, 0, levelUnlocked.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("SaveRecord Error!");
        }
    }

    /**
     * Reads record 1 into levelUnlocked and accepts it only with 49 entries, each 0 or 1. On
     * failure it returns false with levelUnlocked possibly holding the rejected bytes; the title
     * state then replaces them with zeros.
     */
    private boolean loadRecord() {
        try {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore("Bridge", false);
            } catch (RecordStoreException e) {
                System.out.println("Load openRecord Error");
                return false;
            }
            levelUnlocked = recordStore.getRecord(1);
            recordStore.closeRecordStore();
            for (int idx = 0; idx < 49; idx++) {
                if (levelUnlocked.length != 49 || (levelUnlocked[idx] != 0 && levelUnlocked[idx] != 1)) {
                    System.out.println("Record Error!");
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            System.out.println("LoadRecord Error!");
            return false;
        }
    }

    /**
     * bg0 fills the screen, then bg1 is drawn twice 128 px apart, on the left and mirrored at x
     * 112, both rising 1 px per tick and wrapping every 128 ticks: at frameCounter 130 the copies
     * sit at y -2 and 126.
     */
    private void drawBackground(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.drawImage(bgImages[0], 0, 0, 0);
        for (int idx = 0; idx < 2; idx++) {
            g.drawImage(bgImages[1], 0, 128 * idx - frameCounter % 128, 0);
            SplashRenderer.drawImageFlipped(bgImages[1], 112, 128 * idx - frameCounter % 128, DirectGraphics.FLIP_HORIZONTAL);
        }
    }

    /**
     * Draws each cell through a 9x9 clip over mapImage, shifted so the needed sheet cell shows:
     * codes 1 to 7 use the top sheet row at column code - 1, codes 8 to 13 the second row at
     * column code - 8, 100 the second row's column 6, 102 the top row's column 7 and 32 the second
     * row's column 7. Codes 110 and 111 come from image slot 4, the source offset cycling 0, 10,
     * 20.
     */
    private void drawGrid(Graphics g) {
        for (byte row = 0; row < gridRows; row++) {
            for (byte col = 0; col < gridCols; col++) {
                if (grid[row][col] >= 1 && grid[row][col] <= 7) {
                    g.setClip(19 + 9 * col, 5 + 9 * row, 9, 9);
                    // Example: code 3 at row 2, column 4 clips x 55, y 23 and draws the sheet at x
                    // 37, so the sheet's third 9 px column shows.
                    g.drawImage(mapImage, 19 + 9 * col - (grid[row][col] - 1) * 9, 5 + 9 * row, 0);
                } else if (grid[row][col] >= 8 && grid[row][col] <= 13) {
                    g.setClip(19 + 9 * col, 5 + 9 * row, 9, 9);
                    g.drawImage(mapImage, 19 + 9 * col - (grid[row][col] - 8) * 9, 5 + 9 * row - 9, 0);
                } else if (grid[row][col] == 100) { // 升降台左端
                    g.setClip(19 + 9 * col, 5 + 9 * row, 9, 9);
                    g.drawImage(mapImage, 19 + 9 * col - 54, 5 + 9 * row - 9, 0);
                    // Painting also edits the board: passable cells between an anchor 100 and its
                    // 101 become beam code 102, which stays passable; this runs on every paint of
                    // a board with lifts.
                    for (int beamCol = col + 1; beamCol < gridCols; beamCol++) { // 把两端之间的空格标记为横梁
                        if (classifyTile(grid[row][beamCol]) == 0) {
                            grid[row][beamCol] = 102;
                        }
                        if (grid[row][beamCol] == 101) break;
                    }
                } else if (grid[row][col] == 101) { // 升降台右端
                    g.setClip(19 + 9 * col, 5 + 9 * row, 9, 9);
                    SplashRenderer.drawImageFlipped(mapImage, 19 + 9 * col - 9, 5 + 9 * row - 9, DirectGraphics.FLIP_HORIZONTAL);
                } else if (grid[row][col] == 102) { // 横梁
                    g.setClip(19 + 9 * col, 5 + 9 * row, 9, 9);
                    g.drawImage(mapImage, 19 + 9 * col - 63, 5 + 9 * row, 0);
                } else if (grid[row][col] == 32) { // 支柱
                    g.setClip(19 + 9 * col, 5 + 9 * row, 9, 9);
                    g.drawImage(mapImage, 19 + 9 * col - 63, 5 + 9 * row - 9, 0);
                } else if (grid[row][col] == 0x6E) {
                    SplashRenderer.drawImageClipped((byte) 4, 19 + 9 * col, 5 + 9 * row, (frameCounter % 3) * 10, 0, 9, 9);
                } else if (grid[row][col] == 0x6F) {
                    SplashRenderer.drawImageRegion(19 + 9 * col, 5 + 9 * row, (frameCounter % 3) * 10, 0, 9, 9, 2, (byte) 4);
                }
            }
        }
    }

    /**
     * Draws the bubble for the speaker in textKindBuffer, and nothing when it is empty. 'n' and
     * 'z' bubbles hold 8 characters per line, shrink to one line for short text and sit with their
     * bottom edge on the speaker's y; 'w' is a 90 px box 9 px below dialogY. Each bubble is filled
     * white, given a two-line tail and a black border.
     */
    private void drawDialog(Graphics g) {
        g.setFont(SplashRenderer.font);
        int charWidth = SplashRenderer.font.charWidth('\u56fd');
        int charsPerLine = 8;
        int lineCount = 1;
        int borderThickness = 2;
        if (textKindBuffer.length() > 0) {
            switch (textKindBuffer.charAt(0)) {
                case 'n': { // 牛郎的话
                    if (textBuffer.length() <= charsPerLine) {
                        charsPerLine = textBuffer.length();
                    } else {
                        // The line count rounds up: 11 characters give 11 % 8 = 3 and (11 - 3) / 8
                        // = 1, plus 1 for the remainder, so 2 lines.
                        int remainder = textBuffer.length() % charsPerLine;
                        int hasRemainder = remainder != 0 ? 1 : 0;
                        lineCount = ((textBuffer.length() - remainder) / charsPerLine) + hasRemainder;
                    }
                    int boxTop = niulangY - SplashRenderer.lineHeight * lineCount - borderThickness * 2;
                    // The box is centred on niulangX but starts no further left than x 19.
                    int col;
                    // 防止超出左边框
                    if (niulangX - charWidth * charsPerLine / 2 - borderThickness > 19) {
                        col = niulangX - charWidth * charsPerLine / 2 - borderThickness;
                    } else {
                        col = 19;
                    }
                    // 对话框
                    g.setClip(col, boxTop, 128, 128);
                    g.setColor(Constants.colorWhite); // 填充颜色
                    g.fillRect(col, boxTop, charWidth * charsPerLine + borderThickness * 2, lineCount * SplashRenderer.lineHeight + borderThickness * 2);
                    g.drawLine(col, boxTop + lineCount * SplashRenderer.lineHeight + borderThickness * 2, niulangX, niulangY + 5);
                    g.drawLine(col + 3, boxTop + lineCount * SplashRenderer.lineHeight + borderThickness * 2, niulangX, niulangY + 5);
                    g.setColor(Constants.colorBlack); // 边框颜色
                    g.drawRect(col, boxTop, charWidth * charsPerLine + borderThickness * 2, lineCount * SplashRenderer.lineHeight + borderThickness * 2);
                    // 逐行绘制文字
                    for (int line = 0; line < lineCount; line++) {
                        int nextLineIdx = Math.min(charsPerLine * (line + 1), textBuffer.length());
                        g.drawString((textBuffer.toString().substring(charsPerLine * line, nextLineIdx)), col + borderThickness, boxTop + borderThickness + line * SplashRenderer.lineHeight, 0);
                    }
                    break;
                }

                case 'w': {
                    int maxWidth = 90;
                    // Characters per line that fit in 90 px, rounded down, and lines rounded up as
                    // in the story layout.
                    charsPerLine = (maxWidth - maxWidth % charWidth) / charWidth;
                    lineCount = ((textBuffer.length() % charsPerLine) != 0 ? 1 : 0) + ((textBuffer.length() - textBuffer.length() % charsPerLine) / charsPerLine);
                    int col = 19;
                    int boxTop = dialogY + 9;
                    // 对话框
                    g.setClip(0, 0, 128, 128);
                    g.setColor(Constants.colorWhite);
                    g.fillRect(col, boxTop, maxWidth, lineCount * SplashRenderer.lineHeight + borderThickness * 2);
                    g.drawLine(col, boxTop, col + 30, boxTop - 20);
                    g.drawLine(col + 3, boxTop, col + 30, boxTop - 20);
                    g.setColor(Constants.colorBlack);
                    g.drawRect(col, boxTop, maxWidth, lineCount * SplashRenderer.lineHeight + borderThickness * 2);
                    // 逐行绘制文字
                    for (int line = 0; line < lineCount; line++) {
                        int nextLineIdx = Math.min(charsPerLine * (line + 1), textBuffer.length());
                        g.drawString((textBuffer.toString().substring(charsPerLine * line, nextLineIdx)), col + borderThickness, boxTop + borderThickness + line * SplashRenderer.lineHeight, 0);
                    }
                    break;
                }

                case 'z': { // 织女的话
                    if (textBuffer.length() <= charsPerLine) {
                        charsPerLine = textBuffer.length();
                    } else {
                        int remainder = textBuffer.length() % charsPerLine;
                        int hasRemainder = remainder != 0 ? 1 : 0;
                        lineCount = ((textBuffer.length() - remainder) / charsPerLine) + hasRemainder;
                    }
                    int boxTop = zhinvY - SplashRenderer.lineHeight * lineCount - borderThickness * 2;
                    // The box is centred on zhinvX unless its right edge would pass x 109, in
                    // which case it is moved to end at 109.
                    int col;
                    // 防止超出右边框
                    if (zhinvX + charWidth * charsPerLine / 2 + borderThickness > 109) {
                        col = 109 - charWidth * charsPerLine - borderThickness * 2;
                    } else {
                        col = zhinvX - charWidth * charsPerLine / 2 - borderThickness;
                    }
                    // 对话框
                    g.setClip(col, boxTop, 128, 128);
                    g.setColor(Constants.colorWhite);
                    g.fillRect(col, boxTop, charWidth * charsPerLine + borderThickness * 2, lineCount * SplashRenderer.lineHeight + borderThickness * 2);
                    g.drawLine(col + charWidth * charsPerLine + 2 * borderThickness, boxTop + lineCount * SplashRenderer.lineHeight + borderThickness * 2, zhinvX + 15, zhinvY + 5);
                    g.drawLine(col + charWidth * charsPerLine + 2 * borderThickness - 3, boxTop + lineCount * SplashRenderer.lineHeight + borderThickness * 2, zhinvX + 15, zhinvY + 5);
                    g.setColor(Constants.colorBlack);
                    g.drawRect(col, boxTop, charWidth * charsPerLine + borderThickness * 2, lineCount * SplashRenderer.lineHeight + borderThickness * 2);
                    // 逐行绘制文字
                    for (int line = 0; line < lineCount; line++) {
                        int nextLineIdx = Math.min(charsPerLine * (line + 1), textBuffer.length());
                        g.drawString((textBuffer.toString().substring(charsPerLine * line, nextLineIdx)), col + borderThickness, boxTop + borderThickness + line * SplashRenderer.lineHeight, 0);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Draws every actor in vector order with the shared scroll offset, so effects appended later
     * cover the actors built by initState.
     */
    public void drawSprites() {
        for (int idx = 0; idx < sprites.size(); idx++) {
            Actor sprite = (Actor) sprites.elementAt(idx);
            if (sprite != null) {
                sprite.draw(scrollX, scrollY);
            }
        }
    }

    /**
     * Reads Skipoffset.bin as signed 16-bit values: 49 level offsets, then a dialog count and that
     * many dialog offsets. On a read error the later entries stay unset and dialogOffsets may stay
     * null.
     */
    private void loadSkipOffsets() {
        InputStream resourceStream = this.getClass().getResourceAsStream("/Skipoffset.bin");
        try {
            DataInputStream dataStream = new DataInputStream(resourceStream);
            for (int idx = 0; idx < 49; idx++) {
                skipOffsets[idx] = dataStream.readShort();
            }
            short dialogCount = dataStream.readShort();
            System.out.println("wordline = " + dialogCount);
            dialogOffsets = new short[dialogCount];
            for (int idx = 0; idx < dialogCount; idx++) {
                dialogOffsets[idx] = dataStream.readShort();
            }
        } catch (Exception e) {
            System.out.println("skipnum read error");
        }
        try {
            resourceStream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Skips count bytes, as many calls as it takes. Where none can be skipped a byte is read
     * instead, which throws at the end of the stream.
     */
    private static void skipFully(DataInputStream stream, int count) throws IOException {
        while (count > 0) {
            int skipped = stream.skipBytes(count);
            if (skipped == 0) {
                stream.readByte();
                skipped = 1;
            }
            count -= skipped;
        }
    }

    /**
     * Reads the board size from the first two bytes of Bridgecard.bin, skips skipOffsets[level]
     * bytes and reads gridRows * gridCols bytes row by row into levelBytes; buildGrid then builds
     * the board. Loading also unlocks the level and saves at once, so any level reached becomes
     * selectable later.
     */
    private void loadLevel(byte level) {
        System.out.println(level);
        InputStream stream = this.getClass().getResourceAsStream("/Bridgecard.bin");
        DataInputStream dataStream = new DataInputStream(stream);
        if (levelBytes != null) {
            levelBytes = null;
        }
        try {
            gridCols = dataStream.readByte();
            gridRows = dataStream.readByte();
            // Level offsets count from just after the two size bytes, since those are read first.
            skipFully(dataStream, skipOffsets[level]);
        } catch (IOException e) {
        }
        try {
            levelBytes = new byte[gridRows][gridCols];
            for (byte row = 0; row < gridRows; row++) {
                for (byte col = 0; col < gridCols; col++) {
                    levelBytes[row][col] = dataStream.readByte();
                }
            }
        } catch (IOException e) {
        }
        try {
            dataStream.close();
        } catch (IOException e) {
        }
        buildGrid();
        if (level == 0) {
            // Level 0's four intro stones as (column, row, tile): each starts hidden at row -1,
            // and they fall in columns 3, 6, 4 and 5. They are copied into introStones, so every
            // load of level 0 starts the drop over.
            byte[][] fallingStones = new byte[][] { new byte[] { 3, -1, 1 }, new byte[] { 6, -1, 3 }, new byte[] { 4, -1, 4 }, new byte[] { 5, -1, 2 } };
            introStones = new byte[4][3];
            for (int stone = 0; stone < 4; stone++) {
                for (int field = 0; field < 3; field++) {
                    introStones[stone][field] = fallingStones[stone][field];
                }
            }
        }
        levelUnlocked[level] = 1;
        saveRecord();
        noLevelLoaded = false;
    }
}
