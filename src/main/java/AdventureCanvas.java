/*
 * Runs a side-scrolling platform game on a phone canvas. A thread started in the constructor
 * repaints about every 70 ms, and each paint dispatches on gameState: -1 shows the intro, 0 the
 * main menu, 1 a level (subState picks play, pause, help, sound or the result screens), and 88
 * loads assets. gotoLevel only records a target; updateLoading then loads one sprite per frame
 * and, at 100 percent, enters that target. Key callbacks set bit flags and a last-key code, which
 * drawing code consumes and resets to the 8888 sentinel. Effect slots, a paged message box and a
 * payment dialog draw over the current state.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Two threads touch this class: the platform thread delivers keyPressed, keyReleased and
 * hideNotify, and the thread started in the constructor drives run, which calls paint through
 * serviceRepaints. Most state is public and shared between them without locking.
 */
public final class AdventureCanvas extends FullCanvas implements Runnable {

    // 游戏状态
    public boolean mpaused = false;
    /**
     * Only decides whether the two logo images are drawn in drawIntro; they are still loaded and
     * the timing waits still happen when this is false.
     */
    public boolean showlogo = true;
    /**
     * Gates the payment dialogs: canSendSms and updateDeathFall check it. drawMenu clears it for
     * good once the right soft key has been pressed more than 20 times on the main menu.
     */
    public boolean canContinue = true;
    /**
     * When true, keyPressed swaps the meaning of the left and right soft keys, and drawSoftKeys
     * and drawSoftKeyIcons swap which side each label or icon is drawn on, so what is shown stays
     * consistent with what the key does.
     */
    public boolean leftOptionSoft;

    /**
     * Prompt texts for the payment dialog: index 0 is used by checkTileHit at a level exit, 1
     * after a failed send, 2 after a cancel, and 3 by updateDeathFall when no tries are left.
     */
    public final String[] smsTexts = new String[] {
            "发送过关短信，每条1元人民币!", "付款失败：\n1、非中国移动用户\n2、电话卡已过期\n3、余额不足\n4、其它。\n谢谢您对本游戏的支持。",
            "付款失败：谢谢您对本游戏的支持!", "发送复活短信，每条1.5元人民币，并获得3条命！" };

    // 已付费过关的关卡
    public boolean[] missions = new boolean[10];

    // 对话框系统
    public boolean dialogActive;
    /**
     * 0 means the level-pass dialog and 1 the revive dialog; the value picks the SMS target in
     * state 0 and what happens after success or cancel. The two-argument openDialog always sets 0.
     */
    public byte dialogType;
    public String dialogTitle;
    public String dialogContent;
    /**
     * Dialog step driven once per frame by paintDlgUI: 0 prompt, 1 sending, 2 success, 3 failure,
     * 4 cancelled.
     */
    public byte dialogState;
    /**
     * Frame counter within the current dialog step; it times the success (40), failure (30) and
     * cancel (80) screens and the animated dots.
     */
    public byte dialogTimer;
    /**
     * Created when the user confirms; paintDlgUI then polls its status field, where 0 means
     * failed, 1 still sending and 2 sent. It is set back to null after success.
     */
    public SmsSender smsSender;
    /**
     * Vertical offset of the dialog body text. drawTextPanel lowers it by one pixel per frame so
     * the text crawls upward, and resets it once the whole text has scrolled past the top.
     */
    public int scrollOffset;

    // 屏幕尺寸
    public static int screenWidth;
    /**
     * Together with screenWidth, fixed to 176x208 in the constructor rather than read from the
     * canvas, so layout constants elsewhere (for example the 176-pixel panels in the story effect)
     * depend on that size.
     */
    public static int screenHeight;
    /**
     * Loop flag for run; main-menu option 6 clears it, which ends the loop and destroys the
     * application.
     */
    public static boolean running;

    public Image LogoImage;
    /**
     * -1 intro, 0 main menu, 1 in a level, 88 loading; paintGame switches on it every frame.
     */
    public int gameState = -1;
    /**
     * Meaning depends on gameState. In play, 0 is active play, 1 the pause menu, 5 help, 6 sound
     * settings, 8 the score screen, 100 failure and 101 victory. In the menu it counts from -2
     * (story) to 6 (exit).
     */
    public int subState = 0;
    /**
     * Most recent key, normalised by keyPressed; 8888 means no pending key. Each screen resets it
     * to 8888 after reading, so one press acts once even though it stays set across frames.
     */
    public int keypress = 0;
    /**
     * Held direction bits: 4 left, 8 right, 16 up, 32 down. Movement code compares the whole value
     * with ==, so holding two directions (for example 4|16 = 20) matches none of the single-key
     * cases.
     */
    public static int actionkeys = 0;
    /**
     * Held bits for the # key (128, used to jump) and the * key (512, cycles the item).
     * checkUseItem clears it after one step so a held * does not keep cycling.
     */
    public static int movekeys = 0;
    /**
     * Held bits for key 5 (value 53, which starts an attack) and key 0 (64). The value 53 is not a
     * single bit, but setting and clearing with the same mask still restores it exactly.
     */
    public static int jumpkeys = 0;
    /**
     * While true, paintGame hides keypress from the current screen and hands it to
     * drawPagedMessage instead.
     */
    public boolean messageActive;
    /**
     * True while at least one effect slot may be active; spawnEffect sets it and updateEffects
     * recomputes it every update, and paintGame only runs the effect pass while it is set.
     */
    public boolean effectsEnabled;

    /**
     * Help page drawn by drawScrollText; '\n' forces a line break and long lines wrap by pixel
     * width.
     */
    public String helpText = "\u6e38\u620f\u80cc\u666f\uff1a\n\u7231\u838e\u4e0e\u83b1\u65af\u662f\u4e00\u5bf9\u65b0\u5a5a\u592b\u5987,\u65b0\u5a5a\u4e4b\u65c5\u4e2d\u6765\u5230\u4e86\u5145\u6ee1\u795e\u79d8\u6c14\u606f\u7684\u53e4\u57c3\u53ca\u91d1\u5b57\u5854\uff0c\u6c89\u95f7\u7684\u65c5\u884c\u56e2\u65e5\u7a0b\u5df2\u7ecf\u8ba9\u7231\u838e\u975e\u5e38\u7684\u538c\u5026\uff0c\u4e8e\u662f\u7231\u838e\u51b3\u5b9a\u8981\u548c\u81ea\u5df1\u7684\u8001\u516c\u6765\u4e00\u573a\u60ca\u9669\u523a\u6fc0\u7684\u65b0\u5a5a\u53cc\u4eba\u91d1\u5b57\u5854\u751c\u871c\u5927\u5192\u9669\u53ef\u4e0d\u5e78\u7684\u662f\u83b1\u65af\u88ab\u602a\u7269\u593a\u8d70...\n\u64cd\u4f5c\u8bf4\u660e\uff1a\n  4\u952e/\u5de6\u952e  \u5de6\u79fb\u52a8\n  6\u952e/\u53f3\u952e  \u53f3\u79fb\u52a8\n  #\u952e  \u8df3\u8dc3\n  5\u952e  \u6325\u62f3(\u6216\u4f7f\u7528\u9053\u5177)\n  *\u952e  \u9009\u62e9\u9053\u5177\n  2\u952e/\u4e0a\u952e  \u4e0a\u6500\u767b\n  8\u952e/\u4e0b\u952e  \u530d\u5310\u524d\u8fdb\n\u9053\u5177\u8bf4\u660e\uff1a\n  \u65a7\u5934\uff1a\u5177\u6709\u5f88\u9ad8\u7684\u653b\u51fb\uff0c\u4f46\u8981\u7784\u51c6\u518d\u6254\u54e6\uff01\n  \u84dd\u74f6\uff1a\u649e\u51fb\u5730\u9762\u540e\u4ea7\u751f\u4e00\u5b9a\u65f6\u95f4\u7684\u706b\u7130\uff0c\u5bf9\u602a\u7269\u53ef\u6301\u7eed\u4f24\u5bb3\n  \u7bad\uff1a\u6c34\u5e73\u653b\u51fb\u7684\u9053\u5177\uff0c\u653b\u51fb\u529b\u4e00\u822c\n";
    /**
     * Credits page shown from main-menu option 4 through drawScrollText.
     */
    public String creditsText = "\u53d1\u884c\u5546\uff1aExample Studio\n\u5ba2\u670d\u7535\u8bdd\uff1a000\u201400000000\n\u5ba2\u670d\u90ae\u7bb1\uff1asupport@publisher.example\n\u7f51\u5740\uff1awap.publisher.example";

    /**
     * Time at which the last frame's sleep ended; run measures elapsed time from it. It starts at
     * 0, so the first computed delay is negative and clamps to 2 ms.
     */
    public long StartTime;
    public long frame_delay = 0L;
    /**
     * Shared scratch value. paintGame parks keypress here while an overlay is open, and drawMenu
     * uses it to count right-soft-key presses.
     */
    public int tmp;

    // 分页消息
    public String messageText;
    /**
     * Page shown by drawPagedMessage; with messageLines lines of messageLineChars characters, page
     * p starts at character p*lines*lineChars of messageText.
     */
    public int messagePage;
    /**
     * Lines per page; multiplied by messageLineChars to get the number of characters on one page.
     */
    public int messageLines;
    public int messageY;
    public int messageX;
    /**
     * Selects the centred style: sprite 57 drawn as a backdrop, a darker text colour and 1-pixel
     * line spacing instead of 4.
     */
    public boolean messageCentered;
    /**
     * Characters per line. The message box wraps by character count, not pixel width, so callers
     * pass (screenWidth - 10) / charWidth to fit wide glyphs.
     */
    public int messageLineChars;
    /**
     * Index of the first wrapped line shown by drawScrollText; up and down keys change it by one
     * line and it is reset to 0 when the page is left.
     */
    public int textScroll;

    // 音乐/音效
    public boolean soundEnabled = true;
    /**
     * Created once in the constructor from /music.mid with an endless loop count; may stay null if
     * creation fails, and every call on it is wrapped in a try.
     */
    public Player midiPlayer;
    /**
     * Level passed to VolumeControl, changed in steps of 10 by the sound menu and kept at most 98.
     */
    public int musicVolume = 50;
    /**
     * Selected row in the sound menu: 0 is the on/off row, 1 the volume row.
     */
    public int volumeSliderPos = 0;
    /**
     * Arrow image, loaded on first use by drawArrows and then kept.
     */
    public SpriteImage spriteImage;
    /**
     * Counts 0..5 each sound-menu frame; the selection arrows show while it is below 4, giving a
     * blink.
     */
    public byte soundMenuBlink;

    // 特效
    public byte[] effectPhase = new byte[20];
    /**
     * Twenty parallel effect slots share one index; a slot is live while effectActive is true.
     * What the X, Y, ParamA, Speed and Value fields mean depends on effectType: for thrown items
     * ParamA is the direction (0 right), and for the boss shot it is the horizontal speed.
     */
    public byte[] effectType = new byte[20];
    public int[] effectParamA = new int[20];
    public int[] effectSpeed = new int[20];
    public int[] effectX = new int[20];
    public int[] effectY = new int[20];
    /**
     * Frames since the slot was spawned; drawEffects adds one per drawn frame and many types end
     * when it passes a limit.
     */
    public int[] effectAge = new int[20];
    public int[] effectValue = new int[20];
    public String[] effectText = new String[20];
    public boolean[] effectActive = new boolean[20];

    /**
     * Four story paragraphs shown one after another by effect type 102 while its panels slide in.
     */
    public String[] storyParts = {
            "\u7231\u838e\u4e0e\u83b1\u65af\u662f\u4e00\u5bf9\u65b0\u5a5a\u592b\u5987,\u65b0\u5a5a\u4e4b\u65c5\u4e2d\u6765\u5230\u4e86\u5145\u6ee1\u795e\u79d8\u6c14\u606f\u7684\u53e4\u57c3\u53ca\u91d1\u5b57\u5854\uff0c\u6c89\u95f7\u7684\u65c5\u884c\u56e2\u65e5\u7a0b\u5df2\u7ecf\u8ba9\u7231\u838e\u975e\u5e38\u7684\u538c\u5026\uff0c\u4e8e\u662f\u7231\u838e\u51b3\u5b9a\u8981\u548c\u81ea\u5df1\u7684\u8001\u516c\u6765\u4e00\u573a\u60ca\u9669\u523a\u6fc0\u7684\u201c\u65b0\u5a5a\u53cc\u4eba\u91d1\u5b57\u5854\u751c\u871c\u5927\u5192\u9669\uff01\u201d\uff08\u7b80\u79f0\u201c\u53cc\u5854\u5192\u9669\u201d\uff09\u3002",
            "\u4e8c\u4eba\u5728\u53e4\u8001\u7684\u91d1\u5b57\u5854\u5185\u5f98\u5f8a\u4e86\u5f88\u4e45\uff0c\u5728\u4e00\u4e2a\u901a\u9053\u7684\u5c3d\u5934\u53d1\u73b0\u4e86\u4eae\u5149\uff0c\u8ddf\u968f\u4eae\u5149\u4e24\u4eba\u6765\u5230\u4e86\u4e00\u4e2a\u5bc6\u5ba4\uff0c\u53d1\u73b0\u4e86\u4e00\u5ea7\u91d1\u5149\u95ea\u95ea\u7684\u738b\u51a0\uff0c\u738b\u51a0\u53d1\u51fa\u6765\u7684\u5149\u8292\u7b80\u76f4\u8ba9\u4e8c\u4eba\u7741\u4e0d\u5f00\u773c\u775b\uff0c\u7231\u838e\u60ca\u559c\u4e07\u5206\u62ff\u8d77\u4e86\u738b\u51a0\uff01",
            "\u5c31\u5728\u8fd9\u65f6\u4e8c\u4eba\u8eab\u540e\u7a81\u7136\u51fa\u73b0\u4e86\u795e\u79d8\u7684\u751f\u7269\u5c06\u83b1\u65af\u63b3\u8d70\u3002",
            "\u7231\u838e\u770b\u5230\u773c\u524d\u53d1\u751f\u7684\u4e8b\u51e0\u4e4e\u8981\u54ed\u7684\u51fa\u6765\uff0c\u4f46\u662f\u90a3\u4efd\u6df1\u7231\u7740\u83b1\u65af\u7684\u5fc3\u8ba9\u5979\u9f13\u8d77\u4e86\u52c7\u6c14\uff0c\u51b3\u5fc3\u8981\u6551\u56de\u81ea\u5df1\u7684\u8001\u516c\uff0c\u4e8e\u662f\u7231\u838e\u72ec\u81ea\u4e00\u4eba\u5f00\u59cb\u4e86\u8fd9\u5371\u9669\u800c\u5947\u5e7b\u7684\u91d1\u5b57\u5854\u63a2\u9669\u4e4b\u65c5\u3002" };

    /**
     * Counts the 12 frames of the blink that follows a respawn or resetPlayerStats.
     */
    private byte heartPulseTick;
    /**
     * Frame counter of the score screen; it is pinned at 1000 once it passes 25, which marks the
     * point where the tally starts.
     */
    public int scoreAnim;
    public boolean scoreDone;
    /**
     * Whether updateJump may grab a rope (terrain 30). updateStill sets it, and jumping off a rope
     * clears it so the jump does not catch the same rope at once.
     */
    private boolean ropeCheckEnabled;
    /**
     * Step of the four-step rope-climb cycle; updateRopeClimb moves it one way for up and the
     * other way for down, flipping facing to mirror the sprite.
     */
    private byte movementStep;
    /**
     * Tile-aligned point of the last solid contact, written by isSolidAt (when its flag is true)
     * and setContactPoint and read straight after collision checks to align the player to walls
     * and floors.
     */
    public int contactX;
    public int contactY;
    /**
     * While true, input, player updates and NPC updates are skipped in drawScreenState;
     * startNewGame clears it.
     */
    private boolean isFading;
    /**
     * Vertical speed in tenths of a pixel per frame, negative upward. Jump code adds 18 each frame
     * and moves by velocity / 10, so a -160 jump moves about 16 pixels on its first rising frame.
     */
    private int jumpVelocity;
    /**
     * Whole pixels to move vertically this frame, derived from jumpVelocity / 10 before gravity is
     * added.
     */
    private int fallStep;
    /**
     * Horizontal pixels per frame while airborne; after the apex it decays by one per frame toward
     * 0.
     */
    private byte lungeSpeed;
    /**
     * Blink and grace period after a respawn. While set, npcCanSee returns false, so no enemy can
     * start or land an attack.
     */
    private boolean heartPulseEffect;
    /**
     * Frame index within the current action's animation group, indexing
     * playerActors[0].groupIndexes[playerMoveState].
     */
    public byte spriteIndex;
    /**
     * Frame counter for pulseEvery; also reset by handleHurt so the hurt pose lasts a full four
     * frames.
     */
    public byte pulseTimer;
    /**
     * Camera focus: the player's x and the player's y minus 10, refreshed by updateCameraTarget.
     */
    public int cameraTargetX;
    public int cameraTargetY;
    /**
     * Set to 1 when the player touches a tile of type 54.
     */
    public byte hasKey;
    public boolean[] inventory;
    /**
     * True while the player is on a diagonal tile; running then moves 4 pixels diagonally instead
     * of 6 pixels flat.
     */
    public boolean onLedge;
    /**
     * Sub-phase of a jump in updateJump: 0 take-off, 1 rising, 2 apex, 3 falling, 4 landing.
     */
    public byte movementPhase;
    /**
     * Pending air attack: [0] is the action to show (10) or -1 for none, [1] the jump frame saved
     * before drawing, and [2] the attack frame counter.
     */
    private byte[] airAttack;
    /**
     * True while standing on a map object of area type 10; ropeObject is that object and
     * ropeOffsetX/Y the player's offset from its anchor.
     */
    public boolean onRope;
    public PlatformSprite ropeObject;
    public int ropeOffsetX;
    public int ropeOffsetY;
    /**
     * Counts 0..5 while pushing; the push is applied only when it wraps to 0, so a pushed block
     * moves 2 pixels every 6 frames.
     */
    public byte transitionTimer;
    /**
     * Health points. loseLife subtracts from it, drawHud shows it as four quarters of maxLives,
     * and dropping below 0 starts a death.
     */
    public int lives;
    /**
     * Full health, set to 100 by startNewGame and saved and loaded as a single byte.
     */
    public int maxLives;
    public int stat1;
    public int stat2;
    public int attackPower;
    /**
     * Remaining tries. A finished death fall takes one; at 0 the revive dialog is offered, and
     * addScore grants one per 5000 points.
     */
    public int lifeCount;
    /**
     * Score. addScore resets it to 0 when it reaches the 5000..9999 range and grants a try at the
     * same time.
     */
    public int score;
    /**
     * Per-row counters used by the score screen: each frame drains column 0 of every row by one
     * and adds (row + 1) % 3 * 10 points.
     */
    public int[][] enemyStats;
    /**
     * One row per throwable item; column 0 is the count. startNewGame sets each to 5, countDrop
     * adds one per pickup, and consumeItem takes one per throw.
     */
    public int[][] itemCounts;
    /**
     * Enemy slot found by the last checkHitBox or findHitNpc call, or -1 for none.
     */
    public byte hitNpc;
    /**
     * Selected item: -1 is the bare punch, and 0..2 index the rows of itemCounts.
     */
    public byte itemIndex;

    // NPC数据表
    // 第1列：生命值
    // 第2列：攻击力
    // 第3列：移动速度
    public final int[][] npcTable = new int[][] { { 50, 7, 2 }, { 100, 10, 2 }, { 180, 15, 2 }, { 200, 20, 2 },
            { 1000, 40, 2 } };
    /**
     * Twenty parallel enemy slots. A level uses the first npcSpawnTiles[level - 1].length slots,
     * slot j spawning at spawn point j. npcTable row t gives type t its hit points, attack power
     * and move speed, and type 4 is spawned as the boss.
     */
    public byte[] enemyTypes = new byte[20];
    public boolean[] enemyHurt = new boolean[20];
    public int[] enemyX = new int[20];
    public int[] enemyY = new int[20];
    public short[] enemyCollX = new short[20];
    public short[] enemyCollY = new short[20];
    public int[] enemyFrame = new int[20];
    /**
     * Hit points: copied from npcTable on spawn and lowered by hurtNpc; at 0 or below the slot is
     * marked dying.
     */
    public int[] enemyHP = new int[20];
    public int[] enemyAttackPower = new int[20];
    public int[] enemyMoveSpeed = new int[20];
    public byte[] enemyFacing = new byte[20];
    public boolean[] enemyActive = new boolean[20];
    /**
     * Behaviour step per slot, switched on by updateNpc: 0 patrol, 1 chase, 2 attack, 3 stagger
     * after a hit, 4 dying, plus -1 (cool-down of type 2) and 5 (the boss's firing step).
     */
    public byte[] enemyAttackPhase = new byte[20];
    /**
     * Per-slot frame counter used to time each behaviour step. While the slot is inactive it keeps
     * counting, and updateNpcs respawns non-boss slots once it reaches 1000.
     */
    public short[] enemyReactionDelay = new short[20];
    public boolean[] enemyIsBoss = new boolean[20];
    /**
     * Set when hit points reach 0; updateNpc then forces step 4, which plays the death animation
     * and frees the slot.
     */
    public boolean[] enemyDying = new boolean[20];
    /**
     * Animation group the enemy is drawing from, chosen by its current behaviour step.
     */
    public byte[] enemyAction = new byte[20];
    /**
     * Set by loseLife when the player survives a hit; the next play frame calls handleHurt, which
     * knocks the player back and clears it.
     */
    public boolean pendingSpecialEvent;

    // 动画系统
    public AnimationData[] playerActors;
    /**
     * Animation sets loaded from /e.ac, indexed by enemy type; playerActors (from /role.ac) holds
     * the player's set at index 0. Their groupIndexes rows list frame ids per action.
     */
    public AnimationData[] npcActors;

    // 每关NPC出生点（格子坐标）
    public final int[][][] npcSpawnTiles = new int[][][] {
            { { 24, 39 }, { 36, 25 }, { 75, 33 }, { 18, 53 }, { 11, 82 }, { 76, 82 }, { 94, 82 }, { 96, 82 },
                    { 99, 82 } },
            { { 9, 77 }, { 12, 77 }, { 23, 93 }, { 42, 93 }, { 54, 93 }, { 61, 63 }, { 68, 48 }, { 74, 12 },
                    { 52, 14 }, { 27, 14 }, { 13, 26 } },
            { { 61, 7 }, { 69, 15 }, { 43, 49 }, { 45, 49 }, { 64, 45 }, { 67, 78 }, { 26, 71 } },
            { { 8, 32 }, { 18, 32 }, { 26, 32 }, { 35, 30 }, { 43, 30 }, { 61, 30 }, { 68, 30 }, { 64, 6 },
                    { 56, 6 } },
            { { 9, 26 }, { 20, 26 }, { 29, 26 }, { 28, 9 }, { 39, 22 }, { 56, 22 }, { 70, 22 } } };
    /**
     * Index into this level's checkpointTiles where the player respawns. updateCheckpoint only
     * searches from the current index forward, so it can advance but not go back; initLevel resets
     * it to 0, the level start.
     */
    public byte checkpointIndex;
    // 出口区域 {开始x, 开始y, 结束x, 结束y}
    public final byte[][] doorTiles = new byte[][] { { 109, 74, 109, 81 }, { 0, 18, 0, 25 },
            { 46, 74, 46, 81 }, { 1, 4, 1, 13 }, { 79, 8, 79, 21 } };
    // 每关复活点（格子坐标）
    public int[][][] checkpointTiles = new int[][][] { { { 1, 29 }, { 46, 11 }, { 21, 53 }, { 67, 82 } },
            { { 1, 77 }, { 48, 93 }, { 64, 48 }, { 54, 14 }, { 1, 26 } },
            { { 78, 15 }, { 6, 15 }, { 23, 45 } },
            { { 1, 32 }, { 54, 6 } }, { { 1, 26 } } };
    /**
     * Set by requestRespawn after a death fall with tries left; the next play frame calls
     * resetLevelPlayer.
     */
    public boolean resetPlayerState;
    /**
     * Starts the death fall on the next play frame. loseLife sets it when health drops below 0,
     * and isSolidAt sets it when a flagged probe goes below the bottom of the map.
     */
    public boolean pendingDeath;
    /**
     * Whether updateJump may grab a hanging bar (terrain 28). updateStill sets it, and dropping
     * from a bar clears it so the fall does not grab the same bar again.
     */
    private boolean barCheckEnabled;
    /**
     * Read by the status-panel effect (type 9): while it is 1 the panel skips its wait and rises;
     * the panel sets it back to 0 when it leaves the screen.
     */
    public byte ropeState;
    /**
     * Measured every frame by setupFont and used for text layout.
     */
    public int font_height;
    public int charWidth;
    public long logoStartTime;
    public Random rand;
    /**
     * Main-menu entry 0..5; selecting it sets subState to entry + 1.
     */
    public byte mainMenuSelection;
    /**
     * Counts 0..5 to swap between the two frames of the animated main-menu figure.
     */
    public byte spriteState;
    public byte menuIndex;
    public String[] menuItems;

    // 地图
    public byte[][] tileMap;
    /**
     * Per-tile object codes, indexed [x][y]: -1 is empty, 0..99 is a decoration row in npcData,
     * 100 and up is a map object, 51..54 are pickups, and -128 marks a pickup already taken.
     * tileMap holds the tileset index and collisionMap holds 1 for solid.
     */
    public byte[][] tileType;
    public byte[][] collisionMap;
    /**
     * Player anchor in map pixels. It is added to mapX and mapY for drawing and converted to tiles
     * by dividing by the tile size.
     */
    public short playerX;
    public short playerY;
    /**
     * Player action, which also indexes the animation groups: 0 stand, 1 run, 2 jump, 3 crawl, 4
     * hang, 5 rope climb, 6 climbing, 7 push, 8 death fall, 9 hurt, 10 attack.
     */
    public byte playerMoveState;
    /**
     * Fifteen rows of four ints, zeroed by unloadMap.
     */
    public int[][] mapItems;
    /**
     * One row per decoration code, read from /npc.npp. Column 1..2 is the draw offset from the
     * tile, 3..6 the source rectangle (x, y, width, height), and 7 which sprite sheet (42 + value)
     * to cut it from.
     */
    public short[][] npcData;
    public byte mapIndex;
    /**
     * Map size in tiles, read from the map file.
     */
    public byte mapWidth;
    public byte mapHeight;
    /**
     * Tile size in pixels, read from the map file. Some code (getTerrainType, spawn positions,
     * slope snapping) uses a fixed 16 instead.
     */
    public byte tileWidth;
    public byte tileHeight;
    /**
     * Number of tiles needed to cover the screen, rounded up: 176 pixels of 16-pixel tiles gives
     * exactly 11, 208 gives 13.
     */
    public byte screenTilesW;
    public byte screenTilesH;
    /**
     * Tiles per row in the tileset image; drawTiles turns a tile index into a source column and
     * row with it.
     */
    public byte tilesPerRow;
    /**
     * 0 when no map load is pending. The first loadMap call only stores the level number and sets
     * 1; updateLoading sees 1 and calls loadMap again to read the file.
     */
    public byte loadingState;
    /**
     * mapX the camera is easing toward while it moves to the other third of the screen.
     */
    private int cameraCache;
    /**
     * Which third the camera frames the player on: 0 keeps them at one third from the left, 1 at
     * two thirds.
     */
    private byte cameraSide;
    /**
     * Screen offset of the map origin, 0 or negative. Screen x equals map x plus mapX, and
     * likewise for y.
     */
    public int mapX;
    public int mapY;
    /**
     * Small decorations on screen this frame, rebuilt by drawTiles each frame. nearNpcs, built
     * once at map load, holds the large ones that are drawn whether or not their tile is in view.
     */
    public Vector visibleNpcs;
    public Vector nearNpcs;
    /**
     * PlatformSprite objects created from tile codes of 100 and up at map load; updated and drawn
     * while they report themselves visible.
     */
    public Vector mapObjects;
    /**
     * 0 faces right and 1 faces left; running right sets 0 and increases x.
     */
    public byte facingDirection;
    /**
     * Extra pixels between digits in drawNumberSprite.
     */
    public int charSpacing;

    // 载入
    public SpriteImage loadingBackground;
    /**
     * Loading-screen images 21 and 22, loaded once and kept between loads.
     */
    public SpriteImage loadingBar;
    /**
     * gameState and subState to enter when loading reaches 100 percent.
     */
    public byte targetScreen;
    public byte targetSubState;
    /**
     * Style of the loading screen: -1 text with a thin bar, 0 text with dots, 1 background image
     * with an image bar.
     */
    public byte loadKind;
    /**
     * 0 drops sprites not in the target group before loading; 1 loads without dropping. Any other
     * value makes loadProgress report 0.
     */
    public byte loadMode;
    /**
     * Position in the sprite group being loaded; it advances by one per loading frame.
     */
    public int loadIndex;
    /**
     * Row of spriteGroups to load: 0 for the menu, 1..5 for the levels.
     */
    public byte levelIndex;
    public static int spriteCount = 80;
    public SpriteImage[] sprites;
    /**
     * Lists of sprite ids to load per screen. Entries the constructor leaves unassigned stay 0, so
     * sprite 0 is loaded with every group.
     */
    public final short[][] spriteGroups;
    /**
     * Current level, 1..5; many tables are indexed with level - 1.
     */
    public byte level;

    /**
     * Offers the level-pass payment only while payments are enabled and this level's entry in the
     * missions flags (one per level, set after a successful pass message, saved and loaded) is
     * still false; otherwise checkTileHit simply advances.
     */
    private boolean canSendSms() {
        if (!canContinue) {
            return false;
        }
        if (missions[level - 1]) {
            return false;
        }
        return true;
    }

    /**
     * Called every frame while dialogActive, after the game has drawn. It draws the panel,
     * advances dialogState, and finally clears keypress so one press triggers one transition.
     */
    private void paintDlgUI(Graphics g) {
        drawTextPanel(g, dialogTitle, dialogContent);
        switch (dialogState) {
            case 0:
                resetClip(g);
                drawSoftKeys(g, "发送", "取消");

                // -6 is the normalised confirm soft key; keyPressed has already applied any
                // soft-key swap.
                if (this.keypress == -6) {
                    dialogState = 1;
                    dialogTimer = 0;

                    // A fresh sender per attempt; type 0 and type 1 use different numbers, and the
                    // byte argument is passed as each case gives it.
                    smsSender = null;
                    switch (dialogType) {
                        case 0:
                            smsSender = new SmsSender("66550", (byte) 14);
                            break;
                        case 1:
                            smsSender = new SmsSender("6655328", (byte) 12);
                            break;
                    }
                    smsSender.startSending();
                } else if (this.keypress == -7) {
                    // openDialog resets dialogState to 0, so the cancel state 4 has to be set
                    // after it.
                    openDialog("取消发送", smsTexts[2], dialogType);
                    dialogState = 4;
                }
                break;
            // Polls the sender once per frame until it reports success or failure.
            case 1: // 发送中
                resetClip(g);
                dialogTimer++;
                if (smsSender != null) {
                    switch (smsSender.status) {
                        case 0: // 发送失败
                            openDialog("发送失败", smsTexts[1], dialogType);
                            dialogState = 3;
                            dialogTimer = 0;
                            break;
                        case 1: // 发送中...
                            String s = ".";
                            // Builds a dot string whose length cycles with the timer: at
                            // dialogTimer 7 the loop runs 7 % 5 = 2 times, giving three dots.
                            for (int i = 0; i < dialogTimer % 5; i++) {
                                s = new StringBuffer(String.valueOf(s)).append(".").toString();
                            }
                            g.drawString(new StringBuffer("发送中").append(s).toString(),
                                    (screenWidth >> 1) - 20, screenHeight - 36, 20);
                            break;
                        case 2:
                            dialogState = 2;
                            dialogTimer = 0;
                            break;
                    }
                }
                break;

            case 2: // 发送完成
                resetClip(g);
                g.drawString("发送成功!", screenWidth >> 1, screenHeight - 36, 17);
                drawSoftKeyIcons(g, true, false);

                // 按确认键或等待后继续
                dialogTimer++;
                // Waits for confirm or for more than 40 frames (about 2.8 s at 70 ms per frame)
                // before applying the result.
                if ((this.keypress != -6) && (dialogTimer <= 40)) {
                    break;
                }
                switch (dialogType) {
                    case 0:
                        // Marks the level paid so canSendSms skips the dialog next time, then
                        // advances as if the exit had been reached.
                        this.missions[level - 1] = true;
                        nextLevel();
                        break;
                    case 1:
                        // A revive respawns the player at the current checkpoint with one try
                        // left.
                        resetLevelPlayer();
                        this.lifeCount = 1;
                        break;
                }
                dialogActive = false;
                smsSender = null;
                break;
            // After 30 frames the dialog returns to its prompt, so the user can try again.
            case 3: // 失败
                resetClip(g);
                g.drawString("发送失败!", screenWidth >> 1, screenHeight - 36, 17);
                dialogTimer++;
                if (dialogTimer > 30) {
                    dialogState = 0;
                    dialogTimer = 0;
                }
                break;
            case 4:
                resetClip(g);
                g.drawString("用户取消", screenWidth >> 1, screenHeight - 36, 17);
                dialogTimer++;
                // Stays until a key is pressed (keypress no longer 8888) or more than 80 frames
                // pass.
                if ((dialogTimer <= 80) && (this.keypress == 8888)) {
                    break;
                }
                switch (dialogType) {
                    case 0:
                        // A cancelled level pass puts the player back at the checkpoint without
                        // advancing; a cancelled revive goes to the failure screen (subState 100).
                        resetLevelPlayer();
                        break;
                    case 1:
                        System.out.println("GameSubState=" + subState);
                        subState = 100;
                        break;
                }

                dialogActive = false;
                break;
        }
        // Consumes the key for this frame whatever state ran.
        keypress = 8888;
    }

    private void openDialog(String title, String content) {
        dialogActive = true;
        dialogType = 0;
        dialogTitle = title;
        dialogContent = content;
        dialogState = 0;
        dialogTimer = 0;
        scrollOffset = (screenHeight - 50);
    }

    /**
     * Same as the two-argument form but with an explicit type. Starting scrollOffset at
     * screenHeight - 50 places the first line near the bottom of the panel so it scrolls up into
     * view.
     */
    private void openDialog(String title, String content, byte type) {
        dialogActive = true;
        dialogType = type;
        dialogTitle = title;
        dialogContent = content;
        dialogState = 0;
        dialogTimer = 0;
        scrollOffset = (screenHeight - 50);
    }

    /**
     * Fills the screen, draws an outlined title and two rules, then word-wraps the content by
     * pixel width and draws it shifted by scrollOffset, clipped to the band between the rules.
     * Each call moves the text up one pixel, so it crawls like credits and starts again from the
     * bottom once all of it has passed the top.
     */
    private void drawTextPanel(Graphics g, String title, String content) {
        resetClip(g);

        g.setColor(5977872);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawOutlinedText(g, title, screenWidth >> 1, 4, 17, 14737632, 6710886);

        g.setColor(16777179);
        resetClip(g);
        // Top rule just under the title, at y = 8 + font_height; the body starts 4 pixels below
        // it.
        g.drawLine(0, 4 + this.font_height + 4, screenWidth, 8 + this.font_height);
        g.drawLine(0, screenHeight - 40, screenWidth, screenHeight - 40);

        int i = 0;
        String s = "";
        int j = 0;
        int k = this.font_height + 2;
        int textTop = 12 + this.font_height;
        g.setClip(4, textTop, screenWidth, screenHeight - 40 - textTop);
        for (int l = 0; l < content.length(); l++) {
            // Width is checked before the next character is added, so a line breaks only once it
            // has already reached screenWidth - 16; that character then starts the next line.
            if (i < screenWidth - 16) {
                if (content.charAt(l) == '\n') {
                    // Draws a line only if some part of it lies inside the visible band, which
                    // saves drawing text that the clip would hide anyway.
                    if ((j * k + scrollOffset + this.font_height >= 0)
                            && (textTop + j * k + scrollOffset <= screenHeight - 40)) {
                        g.drawString(s, 4, textTop + j * k + scrollOffset, 20);
                    }
                    j++;
                    i = 0;
                    s = "";
                } else {
                    s += content.charAt(l);
                    i = g.getFont().stringWidth(s);
                }
            } else {
                if ((j * k + scrollOffset + this.font_height >= 0)
                        && (textTop + j * k + scrollOffset <= screenHeight - 40)) {
                    g.drawString(s, 4, textTop + j * k + scrollOffset, 20);
                }
                j++;
                i = 0;
                s = String.valueOf(content.charAt(l));
            }
        }
        // Draws the last, unterminated line.
        if ((j * k + scrollOffset + this.font_height >= 0)
                && (textTop + j * k + scrollOffset <= screenHeight - 30)) {
            g.drawString(s, 4, textTop + j * k + scrollOffset, 20);
        }

        // When the bottom of the last line has risen above the top (j*k + offset + font_height <
        // 0), the text restarts from screenHeight - 40.
        scrollOffset -= 1;
        if (j * k + scrollOffset + this.font_height < 0) {
            scrollOffset = (screenHeight - 40);
        }
    }

    /**
     * Turns a key code into the bit used by setKeyFlag. A game action is tried first, so arrow
     * keys and numeric keys the device maps to directions give the same bits. Other keys fall back
     * to the keypad: 2/4/6/8 for directions, # 128, * 512, 0 64 and 5 53. Anything else gives 0,
     * which setKeyFlag ignores.
     */
    private int gameActionToKey(int keyCode) {
        int a = getGameAction(keyCode);

        switch (a) {
            case Canvas.LEFT:
                return 4;
            case Canvas.UP:
                return 16;
            case Canvas.RIGHT:
                return 8;
            case Canvas.DOWN:
                return 32;
        }

        switch (keyCode) {
            case Canvas.KEY_NUM2:
                return 16;
            case Canvas.KEY_NUM4:
                return 4;
            case Canvas.KEY_NUM6:
                return 8;
            case Canvas.KEY_NUM8:
                return 32;
            case Canvas.KEY_POUND:
                return 128;
            case Canvas.KEY_STAR:
                return 512;
            case Canvas.KEY_NUM0:
                return 64;
            case Canvas.KEY_NUM5:
                return 53;
            default:
                return 0;
        }
    }

    /**
     * Sets or clears one held key in the static mask of its group. Keys outside the three groups
     * (including 0 from unmapped keys) change nothing.
     */
    private static void setKeyFlag(int key, boolean pressed) {

        if (pressed) {
            if ((key == 4) || (key == 16) || (key == 8) || (key == 32)) {
                actionkeys |= key;
            }
            if ((key == 128) || (key == 512)) {
                movekeys |= key;
            }
            if ((key == 53) || (key == 64)) {
                jumpkeys |= key;
                return;
            }

        } else {
            if ((key == 4) || (key == 16) || (key == 8) || (key == 32)) {
                actionkeys &= ~key;
            }
            if ((key == 128) || (key == 512)) {
                movekeys &= ~key;
            }
            if ((key == 53) || (key == 64)) {
                jumpkeys &= ~key;
            }
        }
    }

    /**
     * Records the held bit, then normalises keypress: direction and fire actions become
     * 4/16/8/32/53, and the soft keys, which report different codes on different phones, become -6
     * (left), -7 (right) and -5 (select), with left and right swapped when leftOptionSoft is set.
     * Any other key keeps its raw code.
     */
    public final void keyPressed(int keyCode) {

        setKeyFlag(gameActionToKey(keyCode), true);
        keypress = keyCode;
        switch (getGameAction(keyCode)) {
            case Canvas.LEFT:
                keypress = 4;
                return;
            case Canvas.UP:
                keypress = 16;
                return;
            case Canvas.RIGHT:
                keypress = 8;
                return;
            case Canvas.DOWN:
                keypress = 32;
                return;
            case Canvas.FIRE:
                keypress = 53;
                return;
        }
        // Several raw codes per soft key are accepted so the same menus work across handsets.
        switch (keyCode) {
            case -6:
            case -21:
            case 21:
                if (this.leftOptionSoft) {
                    keypress = -7;
                } else {
                    keypress = -6;
                }
                break;
            case -7:
            case -22:
            case 22:
                if (this.leftOptionSoft) {
                    keypress = -6;
                } else
                    keypress = -7;
                break;
            case -20:
            case -5:
            case 20:
                keypress = -5;
                break;
        }

    }

    /**
     * Clears the held bit and the pending key.
     */
    public final void keyReleased(int keyCode) {

        setKeyFlag(gameActionToKey(keyCode), false);
        keypress = 8888;

    }

    /**
     * Sets up tables and sprite groups, fixes the screen size, starts the music and then starts
     * the game thread. The thread is started last so that run sees every field already set.
     */
    public AdventureCanvas() {
        String[] tips = new String[] {
                "按下4，6数字键或者导航键的左右，可以控制人物的移动！",
                "按下前进和#号键就可以使人物跳跃！", "当您按下数字键8或者导航键下，可以使人物趴下，这样可以攻击个子矮小的怪物！" };

        this.inventory = new boolean[3];
        byte[][] tipOffsets = new byte[][] { new byte[2], { 9, 18 }, { 11, 15 } };
        this.airAttack = new byte[3];
        this.airAttack[0] = -1;
        // Column 0 of each row is the counter the score screen drains.
        this.enemyStats = new int[][] { { 0, 10, 20 }, { 0, 20, 25 }, { 0, 18, 30 }, { 0, 30, 40 }, { 0, 10, 10 },
                { 0, 20, 20 }, { 0, 30, 30 } };
        this.itemCounts = new int[][] { { 3, 100 }, { 3, 10 }, { 10, 50 } };
        this.playerActors = null;
        this.npcActors = null;
        this.rand = new Random();
        this.mainMenuSelection = 0;
        this.menuIndex = 0;
        // Pause-menu labels; their order matches the menuIndex cases in drawPauseMenu.
        this.menuItems = new String[] { "返回游戏", "游戏帮助", "游戏设置", "回主界面" };

        this.mapItems = new int[15][4];
        short[][][] tipAreas = new short[][][] { { { 3, 18 }, { 12, 15 }, { 24, 15 }, { 65, 17 } }, new short[0][],
                new short[0][],
                { { 6, 20, 10, 20 }, { 15, 20, 20, 20 }, { 22, 20, 23, 20 }, { 30, 20, 38, 20 },
                        { 42, 20, 45, 20 } } };

        this.visibleNpcs = new Vector();
        this.nearNpcs = new Vector();
        this.mapObjects = new Vector();

        this.charSpacing = 0;
        int i;
        // Sprite slots 0..79, filled on demand by ensureSprite during loading and cleared by
        // loadProgress for ids outside the next group.
        this.sprites = new SpriteImage[spriteCount];
        this.spriteGroups = new short[6][];

        // 每个场景需要载入的图片编号
        i = 0;
        // Row 0 is the menu's sprite list, loaded by gotoLevel(0, ...); rows 1..5 belong to the
        // levels.
        this.spriteGroups[i] = new short[13];
        short[] as = this.spriteGroups[0];
        as[0] = 58;
        as[2] = 3;
        as[3] = 1;

        as[4] = 51;
        as[5] = 47;
        as[6] = 19;
        as[7] = 4;
        as[8] = 5;
        as[9] = 6;
        as[10] = 7;
        as[11] = 8;
        as[12] = 9;

        i++;
        // Level rows share a common head (sprites such as 58, 15, 20, 2, 52, 53, 3, 1, 51, 47, 55,
        // 56, 57, 16, 17, 41, 42) and then list level-specific sheets, including enemy sheets
        // 10..14 and 59 used by the item effects.
        this.spriteGroups[i] = new short[33];
        as = this.spriteGroups[i];
        as[0] = 58;
        as[1] = 15;
        as[2] = 20;
        as[3] = 2;

        as[4] = 52;
        as[5] = 53;
        as[7] = 3;
        as[8] = 1;

        as[9] = 51;
        as[10] = 47;
        as[11] = 55;
        as[12] = 56;
        as[13] = 57;
        as[14] = 16;
        as[15] = 17;
        as[16] = 41;
        as[17] = 42;
        as[18] = 45;
        as[19] = 46;

        as[20] = 27;

        as[21] = 25;
        as[22] = 36;
        as[23] = 28;
        as[24] = 40;
        as[25] = 31;
        as[26] = 33;
        as[27] = 35;
        as[28] = 34;
        as[29] = 39;

        as[30] = 10;
        as[31] = 11;
        as[32] = 59;

        i++;
        this.spriteGroups[i] = new short[37];
        as = this.spriteGroups[i];
        as[0] = 58;
        as[1] = 15;
        as[2] = 20;
        as[3] = 2;

        as[4] = 52;
        as[5] = 53;
        as[7] = 3;
        as[8] = 1;

        as[9] = 51;
        as[10] = 47;
        as[11] = 55;
        as[12] = 56;
        as[13] = 57;
        as[14] = 16;
        as[15] = 17;
        as[16] = 41;
        as[17] = 42;
        as[18] = 43;
        as[19] = 44;
        as[20] = 46;

        as[21] = 27;

        as[22] = 38;
        as[23] = 35;
        as[24] = 29;
        as[25] = 36;
        as[26] = 28;
        as[27] = 40;
        as[28] = 30;
        as[29] = 33;
        as[30] = 34;
        as[31] = 39;
        as[32] = 32;
        as[33] = 37;

        as[34] = 10;
        as[35] = 11;
        as[36] = 59;

        i++;
        this.spriteGroups[i] = new short[31];
        as = this.spriteGroups[i];
        as[0] = 58;
        as[1] = 15;
        as[2] = 20;
        as[3] = 2;

        as[4] = 52;
        as[5] = 53;
        as[7] = 3;
        as[8] = 1;

        as[9] = 51;
        as[10] = 47;
        as[11] = 55;
        as[12] = 56;
        as[13] = 57;
        as[14] = 16;
        as[15] = 17;
        as[16] = 41;
        as[17] = 42;
        as[18] = 43;
        as[19] = 46;

        as[20] = 38;

        as[21] = 29;
        as[22] = 36;
        as[23] = 30;
        as[24] = 25;
        as[25] = 33;
        as[26] = 39;
        as[27] = 37;

        as[28] = 12;
        as[29] = 13;
        as[30] = 59;

        i++;
        this.spriteGroups[i] = new short[28];
        as = this.spriteGroups[i];
        as[0] = 58;
        as[1] = 15;
        as[2] = 20;
        as[3] = 2;

        as[4] = 52;
        as[5] = 53;
        as[7] = 3;
        as[8] = 1;

        as[9] = 51;
        as[10] = 47;
        as[11] = 55;
        as[12] = 56;
        as[13] = 57;
        as[14] = 16;
        as[15] = 17;
        as[16] = 41;
        as[17] = 42;
        as[18] = 44;
        as[19] = 45;
        as[20] = 46;

        as[21] = 29;
        as[22] = 33;
        as[23] = 39;
        as[24] = 37;

        as[25] = 12;
        as[26] = 13;
        as[27] = 59;

        i++;
        this.spriteGroups[i] = new short[31];
        as = this.spriteGroups[i];
        as[0] = 58;
        as[1] = 15;
        as[2] = 20;
        as[3] = 2;

        as[4] = 52;
        as[5] = 53;
        as[7] = 3;
        as[8] = 1;

        as[9] = 51;
        as[10] = 47;
        as[11] = 55;
        as[12] = 56;
        as[13] = 57;
        as[14] = 16;
        as[15] = 17;
        as[16] = 41;
        as[17] = 42;
        as[18] = 44;
        as[19] = 45;
        as[20] = 46;

        as[21] = 29;
        as[22] = 31;
        as[23] = 35;
        as[24] = 33;
        as[25] = 39;
        as[26] = 37;

        as[27] = 12;
        as[28] = 13;
        as[29] = 14;
        as[30] = 59;

        // Must be true before the thread starts, or run would exit at once.
        running = true;
        this.keypress = 8888;
        // Full-screen mode is skipped when SpriteImage reports that it should not be used.
        if (!SpriteImage.noFullScreen) {
            setFullScreenMode(true);
        }
        // Layout throughout assumes this exact size.
        screenWidth = 176;
        screenHeight = 208;

        // A missing or unplayable file leaves the game silent; playMusic swallows the error.
        playMusic("/music.mid");
        new Thread(this).start();
    }

    public final void paint(Graphics g) {

        paintGame(g);

    }

    /**
     * Game loop. Each pass paints one frame synchronously, then sleeps so frames start about 70 ms
     * apart: a frame that took 30 ms leaves a 40 ms sleep, and an overrun still sleeps 2 ms so
     * other threads can run.
     */
    public final void run() {
        // With mpaused set, the loop starts straight in the loading state for the menu with the
        // thin-bar style.
        if (this.mpaused) {
            gameState = 88;
            gotoLevel(0, 0, 0, 0, -1);
        }
        while (running) {
            try {

                this.repaintCanvas();
                this.frame_delay = (50 + 20) - (System.currentTimeMillis() - StartTime);
                this.frame_delay = this.frame_delay > 0 ? this.frame_delay : 2;

                Thread.sleep(this.frame_delay);
                StartTime = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When the loop ends, the static MIDlet instance, if present, is told to destroy itself.
        if (Normal.instance != null) {
            Normal.instance.destroyApp(true);
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so each loop pass updates and draws exactly one
     * frame.
     */
    private void repaintCanvas() {
        repaint();
        serviceRepaints();
    }

    /**
     * Per-frame entry point, called from paint. It updates and draws the screen for gameState,
     * then any effects, the message box and the dialog on top. While an overlay is open the screen
     * underneath sees no key; the key is handed to the overlay instead.
     */
    private void paintGame(Graphics g) {
        setupFont(g);

        // 消息或对话框显示时，按键只交给它们处理
        if (this.messageActive || dialogActive) {
            // Parks the key in tmp so the screen below sees 8888; it is restored just before the
            // overlay draws.
            this.tmp = this.keypress;
            this.keypress = 8888;
        }
        switch (gameState) {

            case -1:
                drawIntro(g);
                break;

            case 0:
                drawMenu(g);
                break;

            case 1:
                drawScreenState(g);
                break;

            case 88:
                updateLoading(g);
                break;
        }

        // Effects advance only on the main menu or in active play, so they freeze while paused or
        // inside a sub-screen.
        if (effectsEnabled && (gameState == 0 || (gameState == 1 && subState == 0))) {
            updateAndDrawEffects(g);
        }

        if (messageActive) {
            this.keypress = this.tmp;
            drawPagedMessage(g, messageX, messageY, 16777215);
            this.tmp = 8888;
        }

        if (dialogActive) {
            this.keypress = this.tmp;
            paintDlgUI(g);
            this.tmp = 8888;
        }
    }

    /**
     * Opens the paged message box at page 0. The type argument is not used, and x is fixed at 4.
     */
    private void showMessage(String text, int type, int lines, int lineChars, int y, boolean centered) {
        messageText = text;
        messageLines = lines;
        messageX = 4;
        messageY = y;
        messageCentered = centered;
        messageLineChars = lineChars;
        messageActive = true;
    }

    /**
     * Closes the message box and rewinds its page.
     */
    private void clearMessage() {
        messageText = "";
        messagePage = 0;
        messageActive = false;
    }

    /**
     * Draws one page of messageText and handles its keys. The page covers characters p*L*C up to
     * (p+1)*L*C - 1, where L is lines and C characters per line, and character index i sits on
     * line (i - pageStart) / C. Confirm, select, down and 5 go forward, closing on the last page;
     * up goes back and the right soft key closes. Returns true only when the last page has been
     * dismissed.
     */
    private boolean drawPagedMessage(Graphics g, int x, int y, int color) {
        String s = "";
        int line = 0;
        int lineHeight = this.font_height + 4;
        int lines = messageLines;
        int lineChars = messageLineChars;
        if (messageCentered && (this.sprites[57] != null)) {
            this.sprites[57].draw(g, (screenWidth - this.sprites[57].getWidth()) / 2, 0);
        }
        resetClip(g);
        g.setColor(color);
        if (messageCentered) {
            g.setColor(3342489);
            lineHeight = this.font_height + 1;
        }
        // With 3 lines of 10 characters, page 1 runs over characters 30..59, stopping early at the
        // end of the text.
        for (int l = messagePage * lines * lineChars; (l < messageText.length())
                && (l - messagePage * lines * lineChars < lines * lineChars); l++) {
            if (l < messagePage * lines * lineChars + lineChars + lineChars * line) {
                s += messageText.charAt(l);
            } else {
                line++;
                s = String.valueOf(messageText.charAt(l));
            }

            // Redraws the growing line prefix at the same spot for every character; the last draw
            // leaves the whole line on screen.
            g.drawString(s, x, y + lineHeight * line, 20);
        }

        drawSoftKeyIcons(g, true, true);
        switch (this.keypress) {
            case -6:
            case -5:
            case 32:
            case 53:
                // Another page exists while its first character index is still inside the text.
                if ((messagePage + 1) * lines * lineChars < messageText.length()) {
                    messagePage += 1;
                } else {
                    messagePage = 0;
                    messageActive = false;
                    messageText = "";

                    keypress = 8888;
                    return true;
                }
                break;
            case 16:
                messagePage -= 1;
                if (messagePage < 0) {
                    messagePage = 0;
                }
                break;
        }
        if (this.keypress == -7) {
            clearMessage();
        }
        keypress = 8888;
        return false;
    }

    /**
     * Full-screen help or credits reader. It wraps the text like drawTextPanel but scrolls by
     * whole lines under user control, showing (screenHeight - 50) / lineHeight lines; with a
     * 16-pixel font that is (208 - 50) / 20 = 7. Up and down arrows show when more text lies that
     * way, and the right soft key returns to the menu or to the pause menu.
     */
    private void drawScrollText(Graphics g, String s) {
        resetClip(g);

        g.setColor(5977872);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        int lineHeight = this.font_height + 4;
        String line = "";
        int length = s.length();
        int lineWidth = 0;
        int lines = 0;
        int visibleLines = (screenHeight - 50) / lineHeight;

        for (int n = 0; n < length; n++) {
            if (lineWidth < screenWidth - 16) {
                if (s.charAt(n) == '\n') {
                    if ((lines < textScroll + visibleLines) && (lines >= textScroll)) {
                        g.drawString(line, 4, 16 + lines * lineHeight - textScroll * lineHeight, 20);
                    }
                    lines++;
                    lineWidth = 0;
                    line = "";
                } else {
                    line += s.charAt(n);
                    lineWidth = g.getFont().stringWidth(line);
                }
            } else {
                if ((lines < textScroll + visibleLines) && (lines >= textScroll)) {
                    g.drawString(line, 4, 16 + lines * lineHeight - textScroll * lineHeight, 20);
                }
                // Stops wrapping once a full line has been passed below the visible window;
                // nothing further would be drawn.
                if (lines >= textScroll + visibleLines) {
                    break;
                }
                lines++;
                lineWidth = 0;
                line = String.valueOf(s.charAt(n));
            }
        }

        if ((lines < textScroll + visibleLines) && (lines >= textScroll)) {
            g.drawString(line, 4, 16 + lines * lineHeight - textScroll * lineHeight, 20);
        }

        if (textScroll > 0) {
            this.sprites[58].setFrame(0, 7, 11, 7);
            this.sprites[58].draw(g, screenWidth / 2 - 5, 2);
        }

        // lines counts line breaks, so the total is lines + 1; the down arrow shows while the
        // window ends before that.
        if (textScroll + visibleLines < lines + 1) {
            this.sprites[58].setFrame(0, 0, 11, 7);
            this.sprites[58].draw(g, screenWidth / 2 - 5, screenHeight - 2 - 7);
        }

        drawSoftKeys(g, "", "返回");
        // From the main menu this returns to menu subState 0, and from a level to the pause menu,
        // subState 1.
        switch (this.keypress) {
            case -7:
                if (gameState == 0) {
                    subState = 0;
                    textScroll = 0;
                    break;
                }
                if (gameState == 1) {
                    subState = 1;
                }
                textScroll = 0;
                break;
            case 16:
                textScroll--;
                if (textScroll < 0) {
                    textScroll = 0;
                }
                break;
            // Down scrolls only if the text is longer than the window, and clamps so the last line
            // stays at the bottom.
            case 32:
                if (lines >= visibleLines) {
                    textScroll++;
                    if (textScroll + visibleLines > lines + 1) {
                        textScroll = lines - visibleLines + 1;
                    }
                }
                break;
        }
        keypress = 8888;
    }

    /**
     * Creates the looping MIDI player and prepares it so a later start is quick. Any failure, such
     * as a missing resource or no VolumeControl, is caught and leaves the game silent.
     */
    private void playMusic(String s) {
        try {
            this.midiPlayer = Manager.createPlayer(getClass().getResourceAsStream(s), "audio/midi");
            this.midiPlayer.realize();
            this.midiPlayer.prefetch();

            this.midiPlayer.setLoopCount(-1);

            VolumeControl volumecontrol = (VolumeControl) this.midiPlayer.getControl("VolumeControl");
            volumecontrol.setLevel(70);
        } catch (Exception e) {
        }
    }

    /**
     * Called on every play frame. Starting a Player that is already started has no effect in the
     * MIDP media API, so repeating the call is harmless.
     */
    private void resumeMusic() {

        if (this.soundEnabled) {
            try {
                this.midiPlayer.start();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Errors, including a null player, are ignored so the pause path cannot throw.
     */
    private void pauseMusic() {
        try {
            this.midiPlayer.stop();
        } catch (Exception e) {
        }
    }

    /**
     * Draws a pair of arrows centred on x and gap pixels apart, using two 5x9 frames of image 54.
     * The image is loaded on first use.
     */
    private void drawArrows(Graphics g, int x, int y, int gap) {
        if (this.spriteImage == null) {
            try {
                this.spriteImage = new SpriteImage(ImagePathTable.getImagePath(54));
            } catch (Exception e) {
            }
        }
        this.spriteImage.setFrame(0, 0, 5, 9);
        this.spriteImage.draw(g, x - (gap / 2) - 5, y);
        this.spriteImage.setFrame(0, 9, 5, 9);
        this.spriteImage.draw(g, x + (gap / 2), y);
        resetClip(g);
    }

    /**
     * Draws one bar per 10 volume points; bar k is 3 pixels wide and 2k high with its bottom on y
     * + 20, so the bars rise like a staircase. Volume 50 draws bars 0..4, and bar 0 has no height.
     */
    private static void drawVolumeBars(Graphics g, int volume, int x, int y) {
        for (int bar = 0; bar < volume / 10; bar++) {
            g.setColor(730917 + bar * 10000);
            g.fillRect(x + bar * 5, y + 20 - bar * 2, 3, 2 * bar);
        }

    }

    /**
     * Sound settings screen. Up and down choose a row. On row 0, left, right and confirm toggle
     * sound; on row 1, left and right change the volume by 10 and apply it at once. The right soft
     * key returns to the screen it came from.
     */
    private void drawSoundMenu(Graphics g) {
        resetClip(g);

        // Pre-increments the byte then wraps at 6, cycling 0..5.
        this.soundMenuBlink = (byte) (++this.soundMenuBlink % 6);
        g.setColor(5977872);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawLabelSprite(g, this.sprites[51], screenWidth >> 1, 40, "声音设置", 5977873, 17);
        if ((this.soundMenuBlink < 4) && (this.volumeSliderPos == 0)) {
            drawArrows(g, screenWidth >> 1, 70, 50);
        }
        g.setColor(16777215);
        if (this.soundEnabled) {
            g.drawString("开", screenWidth >> 1, 65, 17);
        } else {
            g.drawString("关", screenWidth >> 1, 65, 17);
        }

        drawLabelSprite(g, this.sprites[51], screenWidth >> 1, 90, "音量设置", 5977873, 17);
        if ((this.soundMenuBlink < 4) && (this.volumeSliderPos == 1)) {
            drawArrows(g, screenWidth >> 1, 130, 90);
        }
        drawVolumeBars(g, this.musicVolume, (screenWidth - 50) / 2, 120);
        drawSoftKeys(g, "", "返回");
        switch (this.keypress) {
            case -7:
                if (gameState == 0) {
                    subState = 0;
                } else if (gameState == 1) {
                    subState = 1;
                }
                break;
            case -6:
                if (this.volumeSliderPos == 0) {
                    this.soundEnabled = (!this.soundEnabled);
                }
                break;
            case 4:
                if (volumeSliderPos == 0) {
                    soundEnabled = (!soundEnabled);
                } else if (musicVolume > 0) {
                    // Lowers by 10 while above 0; a step that would go below 0 is set to 1
                    // instead.
                    musicVolume -= 10;
                    if (musicVolume < 0)
                        musicVolume = 1;
                    try {
                        VolumeControl volumecontrol = (VolumeControl) midiPlayer.getControl("VolumeControl");
                        volumecontrol.setLevel(musicVolume);
                    } catch (Exception e) {
                    }
                }
                break;
            case 8:
                if (this.volumeSliderPos == 0) {
                    this.soundEnabled = (!this.soundEnabled);
                } else if (musicVolume < 99) {
                    // Raises by 10 but keeps it at most 98: 90 becomes 98, and 98 stays 98.
                    musicVolume += 10;
                    if (musicVolume >= 99)
                        musicVolume = 98;
                    try {
                        VolumeControl volumecontrol = (VolumeControl) this.midiPlayer.getControl("VolumeControl");
                        volumecontrol.setLevel(musicVolume);
                    } catch (Exception e) {
                    }
                }
                break;
            case 16:
                if (this.volumeSliderPos == 1) {
                    this.volumeSliderPos -= 1;
                }
                break;
            case 32:
                if (this.volumeSliderPos == 0) {
                    this.volumeSliderPos += 1;
                }
                break;
        }
        keypress = 8888;
    }

    /**
     * Puts a new effect into the first free slot of 20; when all are busy the effect is dropped.
     * It also raises effectsEnabled so paintGame runs the effect pass.
     */
    private void spawnEffect(int type, int x, int y, int paramA, int speed, int value, String text) {
        for (int slot = 0; slot < 20; slot++) {
            if (!effectActive[slot]) {
                effectsEnabled = true;
                effectActive[slot] = true;
                effectType[slot] = (byte) type;
                effectPhase[slot] = 0;
                effectParamA[slot] = paramA;
                effectSpeed[slot] = speed;
                effectX[slot] = x;
                effectY[slot] = y;
                effectAge[slot] = 0;
                effectValue[slot] = value;
                effectText[slot] = text;
                break;
            }
        }
    }

    /**
     * Movement for some types happens in updateEffects and for others inside drawEffects, so both
     * must run each frame in this order.
     */
    private void updateAndDrawEffects(Graphics g) {
        updateEffects();
        drawEffects(g);
    }

    /**
     * Moves the effect types that are animated independently of drawing and recomputes
     * effectsEnabled from the live slots.
     */
    private void updateEffects() {
        effectsEnabled = false;
        for (int i = 0; i < 20; i++) {
            if (effectActive[i]) {
                effectsEnabled = true;
                switch (effectType[i]) {
                    // Type 3 streaks drift left and down; when one leaves the screen it respawns
                    // at a random point in the upper half, so the number of streaks stays
                    // constant.
                    case 3:
                        effectX[i] -= effectParamA[i];
                        effectY[i] += effectSpeed[i];
                        if ((effectX[i] < 0) || (effectY[i] > screenHeight)) {
                            this.effectActive[i] = false;
                            spawnEffect(3, randomInt(screenWidth), randomInt(screenHeight >> 1), 2, 8, 0,
                                    "");
                        }
                        break;

                    case 5:
                        effectY[i] -= 3;
                        break;

                    // Type 9 status panel drops with gravity (speed grows by 15 tenths per frame)
                    // until y reaches 40, waits 20 frames, then accelerates back up and frees
                    // itself at y 0. ropeState 1 sends it up early.
                    case 9:
                        switch (effectPhase[i]) {
                            case 0:
                                effectSpeed[i] += 15;
                                effectY[i] += effectSpeed[i] / 10;
                                if (effectY[i] >= 40) {
                                    effectY[i] = 40;
                                    effectPhase[i]++;

                                    effectAge[i] = 0;
                                }
                                if (this.ropeState == 1) {
                                    effectPhase[i] = 2;
                                    effectSpeed[i] = 0;
                                }
                                break;
                            case 1:
                                if ((effectAge[i] >= 20) || (this.ropeState == 1)) {
                                    effectPhase[i]++;

                                    effectSpeed[i] = 0;
                                }
                                break;
                            case 2:
                                effectSpeed[i] -= 15;
                                effectY[i] += effectSpeed[i] / 10;
                                if (effectY[i] <= 0) {
                                    effectY[i] = 0;
                                    this.ropeState = 0;
                                    effectActive[i] = false;
                                }
                                break;
                        }

                        break;

                    // Type 44 falls with the same gravity and clears pendingDeath once below the
                    // screen; type 45 does the same after 8 frames.
                    case 44:
                        effectSpeed[i] += 15;
                        effectY[i] += effectSpeed[i] / 10;
                        if (effectY[i] > screenHeight) {
                            effectActive[i] = false;
                            this.pendingDeath = false;

                        }
                        break;

                    case 45:
                        if (effectAge[i] >= 8) {
                            effectActive[i] = false;
                            this.pendingDeath = false;

                        }
                        break;
                }

            }

        }

    }

    /**
     * Draws every live effect and also advances the types whose motion or hit tests live here (1,
     * 10, 11, 12, 20, 101, 102), then ages each slot by one. Types placed in map coordinates add
     * mapX and mapY; the others are already in screen coordinates.
     */
    private void drawEffects(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (effectsEnabled) {
            for (int i = 0; i < 20; i++) {
                if (effectActive[i]) {
                    switch (effectType[i]) {
                        // Type 1 is a rising number beside sprite 20, climbing a pixel per frame
                        // for 9 frames.
                        case 1:
                            this.sprites[20].draw(g, effectX[i] + this.mapX, effectY[i] + this.mapY);
                            drawNumberSprite(g, String.valueOf(effectValue[i]),
                                    effectX[i] + 18 + this.mapX, effectY[i] + 4 + this.mapY, this.sprites[53], 0);
                            effectY[i]--;
                            if (effectAge[i] > 8) {
                                effectActive[i] = false;
                            }
                            break;
                        // Type 2 shows one of two 9x9 frames chosen by effectValue, for 7 frames.
                        case 2:
                            if (effectValue[i] == 0) {
                                this.sprites[15].setFrame(0, 0, 9, 9);
                            } else {
                                this.sprites[15].setFrame(9, 0, 9, 9);
                            }
                            System.out.println("anix=" + (effectX[i] + this.mapX) + " aniy="
                                    + (effectY[i] + this.mapY));
                            this.sprites[15].draw(g, effectX[i] + this.mapX, effectY[i] + this.mapY);
                            if (effectAge[i] > 6) {
                                effectActive[i] = false;
                            }
                            break;
                        case 3:
                            g.setColor(16777215);
                            g.drawLine(effectX[i], effectY[i], effectX[i] - 2, effectY[i] + 6);
                            break;
                        // Type 5 is floating text, for example the missing-save notice;
                        // updateEffects moves it up 3 pixels per frame and it lasts 8 frames.
                        case 5:
                            g.setColor(16777215);
                            g.drawString(effectText[i], effectX[i], effectY[i], 20);
                            if (effectAge[i] >= 8) {
                                effectActive[i] = false;
                            }
                            break;
                        // Draws the panel 40 pixels above the slot's y, so it starts off screen
                        // and slides into view as updateEffects moves y.
                        case 9:
                            drawStatusPanel(g, effectX[i], effectY[i] - 40);
                            break;
                        // Type 10 is the first item: thrown in an arc 7 pixels per frame sideways,
                        // with effectValue as vertical speed in tenths starting at -100. The first
                        // frame moves it up 8 pixels ((-100 + 15) / 10). It cycles four spin
                        // frames and ends on the first enemy, terrain or leaving the screen,
                        // dealing 100 damage to an enemy.
                        case 10:
                            if (effectParamA[i] == 0) {
                                effectX[i] += 7;
                            } else {
                                effectX[i] -= 7;
                            }
                            effectValue[i] += 15;
                            effectY[i] += effectValue[i] / 10;
                            // effectAge doubles as the spin frame, kept in 0..3 by resetting it
                            // after 3.
                            if (effectAge[i] > 3) {
                                effectAge[i] = 0;
                            }
                            int x = 0;
                            int y = 0;
                            int w = 0;
                            int h = 0;
                            switch (effectAge[i]) {
                                case 0:
                                    x = effectX[i];
                                    y = effectY[i];
                                    w = 15;
                                    h = 15;
                                    break;
                                case 1:
                                    x = effectX[i];
                                    y = effectY[i];
                                    w = 10;
                                    h = 10;
                                    break;
                                case 2:
                                    x = effectX[i];
                                    y = effectY[i];
                                    w = 10;
                                    h = 10;
                                    break;
                                case 3:
                                    x = effectX[i];
                                    y = effectY[i];
                                    w = 10;
                                    h = 10;
                                    break;
                            }
                            // checkHitBox also returns true when the box is off screen, so a
                            // thrown item is freed when it leaves the view.
                            if (checkHitBox(x, y, w, h, false)) {
                                if (this.hitNpc != -1) {
                                    hurtNpc(this.hitNpc, 100);
                                }
                                effectActive[i] = false;
                            }
                            switch (effectAge[i]) {
                                case 0:
                                    this.sprites[59].setFrame(0, 0, 18, 23);
                                    break;
                                case 1:
                                    this.sprites[59].setFrame(18, 0, 23, 18);
                                    break;
                                case 2:
                                    this.sprites[59].setFrame(41, 0, 18, 23);
                                    break;
                                case 3:
                                    this.sprites[59].setFrame(59, 0, 22, 18);
                                    break;
                            }
                            if (effectParamA[i] != 0) {
                                this.sprites[59].setFlipped();
                            }
                            this.sprites[59].draw(g, x + this.mapX, y + this.mapY);
                            break;

                        // Type 11 is the second item. Phase 0 flies 6 pixels per frame under
                        // gravity 18; hitting an enemy reverses its direction, and hitting terrain
                        // moves it to phase 1 at the contact height.
                        case 11:
                            switch (effectPhase[i]) {
                                case 0:
                                    if (effectParamA[i] == 0) {
                                        effectX[i] += 6;
                                    } else {
                                        effectX[i] -= 6;
                                    }
                                    effectValue[i] += 18;
                                    effectY[i] += effectValue[i] / 10;
                                    if (checkHitBox(effectX[i], effectY[i], 10, 12, true)) {
                                        if (this.hitNpc != -1) {
                                            if (effectParamA[i] == 0) {
                                                effectParamA[i] = 1;
                                            } else {
                                                effectParamA[i] = 0;
                                            }
                                        } else {
                                            effectPhase[i] = 1;

                                            effectAge[i] = 0;
                                            effectValue[i] = 0;
                                            effectY[i] = this.contactY;
                                        }

                                    }

                                    this.sprites[59].setFrame(28, 23, 10, 12);
                                    if (effectParamA[i] != 0) {
                                        this.sprites[59].setFlipped();
                                    }
                                    this.sprites[59].draw(g, effectX[i] + this.mapX, effectY[i] + this.mapY);
                                    break;
                                case 1:
                                    // Phase 1 stays on the ground: every 3 frames it deals 10
                                    // damage to an enemy in a 14x20 box and counts a tick in
                                    // effectValue, ending after 13 ticks, about 39 frames.
                                    if (effectAge[i] > 2) {
                                        effectAge[i] = 0;
                                        effectValue[i]++;
                                        this.hitNpc = (byte) findHitNpc(effectX[i], effectY[i], 14, 20);
                                        if (this.hitNpc != -1) {
                                            hurtNpc(this.hitNpc, 10);
                                        }
                                    }
                                    switch (effectAge[i]) {
                                        case 0:
                                            this.sprites[59].setFrame(41, 23, 10, 23);
                                            break;
                                        case 1:
                                            this.sprites[59].setFrame(23, 37, 18, 22);
                                            break;
                                        case 2:
                                            this.sprites[59].setFrame(0, 23, 23, 28);
                                            break;
                                    }
                                    this.sprites[59].draw(g,
                                            effectX[i] + this.mapX - (this.sprites[59].width - 10) / 2,
                                            effectY[i] + this.mapY - this.sprites[59].height);
                                    if (effectValue[i] > 12) {
                                        effectActive[i] = false;
                                    }
                                    break;
                            }

                            break;
                        // Type 12 is the third item: a straight shot at 10 pixels per frame
                        // dealing 30 plus the player's attack power.
                        case 12:
                            if (effectParamA[i] == 0) {
                                effectX[i] += 10;
                            } else {
                                effectX[i] -= 10;
                            }
                            if (checkHitBox(effectX[i], effectY[i], 20, 7, false)) {
                                if (this.hitNpc != -1) {
                                    hurtNpc(this.hitNpc, 30 + this.attackPower);
                                }
                                effectActive[i] = false;
                            }

                            this.sprites[59].setFrame(52, 24, 20, 7);
                            if (effectParamA[i] != 0) {
                                this.sprites[59].setFlipped();
                            }
                            this.sprites[59].draw(g, effectX[i] + this.mapX, effectY[i] + this.mapY);
                            break;
                        // Type 19 is a short impact sprite lasting 5 frames.
                        case 19:
                            this.sprites[14].setFrame(68, 11, 8, 11);
                            this.sprites[14].draw(g, effectX[i] + this.mapX, effectY[i] + this.mapY);
                            if (effectAge[i] > 3) {
                                effectActive[i] = false;
                            }
                            break;
                        // Type 20 is a boss projectile: ParamA is its sideways speed and
                        // effectSpeed its fall speed. Touching the player's box costs 30 health,
                        // leaves an impact and frees the slot.
                        case 20:
                            effectY[i] += effectSpeed[i];
                            effectX[i] += effectParamA[i];
                            this.sprites[14].setFrame(69, 38, 16, 16);
                            this.sprites[14].draw(g, effectX[i] + this.mapX, effectY[i] + this.mapY);
                            if (rectsOverlap(effectX[i], effectY[i], 16, 16,
                                    this.playerActors[0].bounds[0], this.playerActors[0].bounds[1],
                                    this.playerActors[0].bounds[2] - this.playerActors[0].bounds[0],
                                    this.playerActors[0].bounds[5] - this.playerActors[0].bounds[3])) {
                                loseLife(30);
                                spawnEffect(19, effectX[i], effectY[i], 0, 0, 0, "");
                                effectActive[i] = false;
                            }
                            // Freed when it is past the right or bottom edge, or past both the
                            // left and top edges.
                            if ((effectX[i] + this.mapX > screenWidth)
                                    || (effectY[i] + this.mapY > screenHeight)
                                    || ((effectX[i] + 16 + this.mapX < 0)
                                            && (effectY[i] + 16 + this.mapY < 0))) {
                                effectActive[i] = false;
                            }
                            break;
                        // Draws the player's frame 17 at the slot position in screen coordinates;
                        // updateEffects moves it.
                        case 44:
                            this.playerActors[0].draw(g, this.sprites[55], effectX[i], effectY[i],
                                    (short) 17, this.facingDirection);
                            break;
                        // Types 55 and 66 are two-frame hit sparks from findHitNpc; 66 is the
                        // mirrored one, used when the player faces left.
                        case 55:
                            if (effectAge[i] == 0) {
                                this.sprites[17].setFrame(0, 0, 14, 14);
                            } else if (effectAge[i] >= 1) {
                                this.sprites[17].setFrame(14, 0, 10, 14);
                            }
                            this.sprites[17].draw(g, effectX[i], effectY[i]);
                            if (effectAge[i] > 1) {
                                effectActive[i] = false;
                            }
                            break;
                        case 66:
                            if (effectAge[i] == 0) {
                                this.sprites[17].setFrame(0, 0, 14, 14);
                            } else if (effectAge[i] >= 1) {
                                this.sprites[17].setFrame(14, 0, 10, 14);
                            }
                            this.sprites[17].setFlipped();
                            this.sprites[17].draw(g, effectX[i], effectY[i]);
                            if (effectAge[i] > 1) {
                                effectActive[i] = false;
                            }
                            break;
                        // Type 101 animates the menu title. Phase 0 slides sprite 5 in from the
                        // left at 7 pixels per frame with a one-pixel bob until it reaches
                        // mid-screen. Phase 1 accelerates the title (sprite 8, x held in ParamA)
                        // in from the left until its x plus 150 reaches mid-screen. Phase 2 moves
                        // both until the title is centred, then frees all effects.
                        case 101:
                            switch (effectPhase[i]) {
                                case 0:
                                    effectX[i] += 7;
                                    if (effectAge[i] % 4 < 2) {
                                        effectY[i] = 25;
                                    } else {
                                        effectY[i] = 24;
                                    }

                                    if (effectX[i] >= screenWidth / 2) {
                                        effectX[i] = screenWidth / 2;
                                        effectPhase[i]++;

                                    }
                                    break;

                                case 1:
                                    effectValue[i] += 20;
                                    effectParamA[i] += effectValue[i] / 8;
                                    if (effectParamA[i] + 150 >= screenWidth / 2) {
                                        effectPhase[i]++;

                                    }
                                    break;

                                case 2:
                                    effectX[i] += 20;
                                    effectY[i] -= 2;
                                    effectParamA[i] += 6;
                                    if (effectParamA[i] >= (screenWidth - this.sprites[8].getWidth()) / 2) {
                                        effectParamA[i] = ((screenWidth - this.sprites[8].getWidth()) / 2);
                                        effectActive[i] = false;
                                        clearEffects();
                                    }
                                    break;
                            }

                            this.sprites[5].draw(g, effectX[i], effectY[i]);
                            this.sprites[8].draw(g, effectParamA[i], 0);
                            break;

                        // Type 102 is the story sequence: four 176x83 panels stacked in sprite 19.
                        // Even phases slide the next panel in at 50 pixels per frame (four frames)
                        // and then open its paragraph; odd phases hold the panel until the message
                        // is dismissed. After the fourth paragraph the slot is freed, which lets
                        // drawMenu continue.
                        case 102:
                            clearScreen(g);
                            switch (effectPhase[i]) {
                                case 0:
                                    this.sprites[19].setFrame(0, 1, 176, 83);
                                    effectX[i] += 50;
                                    if (effectX[i] >= 176) {
                                        effectX[i] = 176;
                                        effectPhase[i]++;

                                        showMessage(this.storyParts[0], -1, 3, (screenWidth - 10) / this.charWidth,
                                                133, false);
                                    }
                                    this.sprites[19].draw(g, (176 - effectX[i]), 30);
                                    break;

                                case 1:
                                    this.sprites[19].draw(g, 0, 30);
                                    if (!messageActive) {
                                        effectPhase[i]++;

                                        effectX[i] = 0;
                                    }
                                    break;

                                case 2:
                                    effectX[i] += 50;
                                    if (effectX[i] >= 176) {
                                        effectX[i] = 176;
                                        effectPhase[i]++;

                                        showMessage(this.storyParts[1], -1, 3, (screenWidth - 10) / this.charWidth,
                                                133, false);
                                    }
                                    this.sprites[19].setFrame(0, 1, 176, 83);
                                    this.sprites[19].draw(g, (0 - effectX[i]), 30);
                                    this.sprites[19].setFrame(0, 85, 176, 83);
                                    this.sprites[19].draw(g, (176 - effectX[i]), 30);
                                    break;

                                case 3:
                                    this.sprites[19].draw(g, 0, 30);
                                    if (!messageActive) {
                                        effectPhase[i]++;

                                        effectX[i] = 0;
                                    }
                                    break;

                                case 4:
                                    effectX[i] += 50;
                                    if (effectX[i] >= 176) {
                                        effectX[i] = 176;
                                        effectPhase[i]++;

                                        showMessage(this.storyParts[2], -1, 3, (screenWidth - 10) / this.charWidth,
                                                133, false);
                                    }
                                    this.sprites[19].setFrame(0, 85, 176, 83);
                                    this.sprites[19].draw(g, (0 - effectX[i]), 30);
                                    this.sprites[19].setFrame(0, 169, 176, 83);
                                    this.sprites[19].draw(g, (176 - effectX[i]), 30);
                                    break;

                                case 5:
                                    this.sprites[19].draw(g, 0, 30);
                                    if (!messageActive) {
                                        effectPhase[i]++;

                                        effectX[i] = 0;
                                    }
                                    break;

                                case 6:
                                    effectX[i] += 50;
                                    if (effectX[i] >= 176) {
                                        effectX[i] = 176;
                                        effectPhase[i]++;

                                        showMessage(this.storyParts[3], -1, 3, (screenWidth - 10) / this.charWidth,
                                                133, false);
                                    }
                                    this.sprites[19].setFrame(0, 169, 176, 83);
                                    this.sprites[19].draw(g, (0 - effectX[i]), 30);
                                    this.sprites[19].setFrame(0, 253, 176, 83);
                                    this.sprites[19].draw(g, (176 - effectX[i]), 30);
                                    break;

                                case 7:
                                    this.sprites[19].draw(g, 0, 30);
                                    if (!messageActive) {
                                        effectActive[i] = false;
                                    }
                                    break;

                            }
                            break;
                    }
                    // Age advances after drawing, so an effect shows frame age 0 on its first
                    // drawn frame.
                    effectAge[i]++;
                }
            }
        }
    }

    /**
     * Frees every slot at once; used to skip the intro effects and at the end of the title effect.
     */
    private void clearEffects() {
        for (int i = 0; i < 20; i++) {
            effectActive[i] = false;
        }

        effectsEnabled = false;
    }

    /**
     * Linear search for the map object whose starting pixel position falls in tile (i, j); null if
     * none.
     */
    public final PlatformSprite findMapObject(int i, int j) {
        for (int k = 0; k < this.mapObjects.size(); k++) {
            PlatformSprite object = (PlatformSprite) this.mapObjects.elementAt(k);
            if ((i == object.startX / this.tileWidth) && (j == object.startY / this.tileHeight)) {
                return object;
            }
        }

        return null;
    }

    /**
     * Objects that report themselves not visible are neither updated here nor drawn in
     * drawMapObjects.
     */
    private void updateMapObjects() {
        for (int i = 0; i < this.mapObjects.size(); i++) {
            PlatformSprite object = (PlatformSprite) this.mapObjects.elementAt(i);

            if (object.isVisible(this)) {
                object.update(this);
            }
        }
    }

    private void drawMapObjects(Graphics g) {
        for (int i = 0; i < this.mapObjects.size(); i++) {
            PlatformSprite object = (PlatformSprite) this.mapObjects.elementAt(i);

            if (object.isVisible(this)) {
                object.draw(g, this);
            }
        }
    }

    /**
     * Runs the in-level screens. During play the order is: pause key, map objects, player, then a
     * return if the player's update left the level (gameState no longer 1), NPCs, pending hurt,
     * death and respawn events, and finally drawing back to front.
     */
    private void drawScreenState(Graphics g) {
        switch (this.subState) {
            case 0:
                resumeMusic();
                // Only the confirm soft key does anything here: it opens the pause menu and stops
                // the music.
                if ((!messageActive) && (!this.isFading)) {
                    switch (this.keypress) {
                        case -7:
                            this.keypress = 8888;
                            break;
                        case -6:
                            this.subState = 1;
                            pauseMusic();
                            this.keypress = 8888;
                            break;
                    }
                }
                updateMapObjects();

                if ((!this.isFading) && (!messageActive) && (!dialogActive)) {
                    updatePlayer();
                }

                // Reaching an exit can switch to the loading state inside updatePlayer; returning
                // skips updating and drawing the old level for this frame.
                if (gameState != 1) {
                    return;
                }

                if ((!this.isFading) && (!messageActive) && (!dialogActive)) {
                    updateNpcs();
                }

                // Hurt is handled before death so a lethal hit set this frame still starts the
                // death fall afterwards.
                if (this.pendingSpecialEvent) {
                    handleHurt();
                }
                if (this.pendingDeath) {
                    startDeathFall();
                }
                if (this.resetPlayerState) {
                    resetLevelPlayer();
                }
                clearScreen(g);
                drawTiles(g);
                drawNpcSprites(g);
                drawMapObjects(g);
                drawNpcs(g);

                // 受伤后闪烁
                if (this.heartPulseEffect) {
                    // Blink of 12 frames: the player is hidden on ticks 3, 7 and 11 (tick % 4 ==
                    // 3) and drawn on the others.
                    this.heartPulseTick += 1;
                    if (this.heartPulseTick >= 12) {
                        this.heartPulseTick = 0;
                        this.heartPulseEffect = false;
                    } else if ((this.heartPulseTick) % 4 < 3) {
                        drawPlayer(g);
                    }
                } else {
                    drawPlayer(g);
                }

                drawHud(g);
                break;
            case 1:
                drawPauseMenu(g);
                break;
            case 5:
                drawScrollText(g, this.helpText);
                break;
            case 6:
                drawSoundMenu(g);
                break;
            case 8:
                drawScore(g);
                break;
            // Failure and victory screens: any key returns to the main menu through the loading
            // screen.
            case 100:
                clearScreen(g);
                drawOutlinedText(g, "失败！！！", screenWidth >> 1, screenHeight >> 1, 17, 14737632, 6710886);
                if (this.keypress != 8888) {
                    gotoLevel(0, 0, 0, 0, 0);
                }

                break;

            case 101:
                clearScreen(g);
                drawOutlinedText(g, "胜利！！！", screenWidth >> 1, screenHeight >> 1, 17, 14737632, 6710886);
                if (this.keypress != 8888) {
                    gotoLevel(0, 0, 0, 0, 0);
                }

                break;
        }
    }

    /**
     * End-of-level tally. After 25 frames each row of enemyStats with a positive counter gives up
     * one per frame and adds (row + 1) % 3 * 10 points, so rows 0, 1, 2 give 10, 20 and 0. Once
     * nothing is left to drain, 5 or confirm starts the next level.
     */
    private void drawScore(Graphics g) {
        clearScreen(g);
        this.scoreAnim += 1;
        // The first time the counter passes 25 it is pinned at 1000, which also arms the tally.
        if ((this.scoreAnim > 25) && (this.scoreAnim != 1000)) {
            this.scoreDone = true;
            this.scoreAnim = 1000;
        }
        if (this.scoreDone) {
            this.scoreDone = false;
            for (int i = 0; i < this.enemyStats.length; i++) {
                if (this.enemyStats[i][0] > 0) {
                    this.enemyStats[i][0] -= 1;
                    this.score += (i + 1) % 3 * 10;
                    this.scoreDone = true;
                }
            }
        }
        drawHud(g);
        drawOutlinedText(g, "得分:", 20, 20, 20, 16727100, 16777215);
        drawNumberSprite(g, String.valueOf(this.score), 60, 20,
                this.sprites[53], 0);
        if ((this.scoreAnim == 1000) && (!this.scoreDone)) {
            drawSoftKeyIcons(g, true, false);
            if ((this.keypress == 53) || (this.keypress == -6)) {
                this.level += 1;
                initLevel(this.level);
                gotoLevel(this.level, 1, 0, 0, 1);
            }
        }
    }

    /**
     * Draws the text at the eight one-pixel neighbours in the outline colour, then once in the
     * fill colour on top.
     */
    private void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int color, int outlineColor) {
        resetClip(g);

        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.drawString(s, x - 1, y + 1, anchor);
        g.drawString(s, x + 1, y - 1, anchor);
        g.drawString(s, x - 1, y - 1, anchor);
        g.drawString(s, x + 1, y + 1, anchor);

        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Hurt pose (state 9). Every fourth frame it ends: standing again if there is ground within 10
     * pixels below, otherwise falling in the falling phase with a 4-pixel drift away from the
     * facing.
     */
    private void updateHurt() {
        this.spriteIndex = 0;
        if (this.pulseTimer == 2) {
            this.spriteIndex = 1;
        }

        if (pulseEvery(4)) {
            this.playerMoveState = 0;

            this.spriteIndex = 1;
            this.pulseTimer = 0;

            this.playerActors[0].clearTypes();
            this.playerActors[0].addType(100);
            this.playerActors[0].collectBounds(0, 0, this.playerX, this.playerY, this.facingDirection);
            // Direction 2 probes downward; no hit within 10 pixels means the player is over a gap.
            if (!this.playerActors[0].checkHit(2, 0, 10, this, true)) {
                this.playerMoveState = 2;
                this.spriteIndex = 2;
                this.movementPhase = 3;
                this.jumpVelocity = 10;
                if (this.facingDirection == 0) {
                    this.lungeSpeed = -4;
                    return;
                }
                this.lungeSpeed = 4;
            }
        }
    }

    /**
     * Rope climbing (state 5). Up moves 3 pixels while rope terrain (30) is still found above,
     * down moves 3 pixels until the feet reach ground and then stands. Each step advances a
     * four-step cycle that flips the facing, mirroring the sprite to animate the climb. # jumps
     * off with a smaller upward speed of -130.
     */
    private void updateRopeClimb() {

        switch (actionkeys) {

            case 16:
                switch (this.movementStep) {
                    case 0:
                        this.spriteIndex += 1;
                        this.movementStep = 1;
                        break;
                    case 1:
                        this.facingDirection = 1;
                        this.movementStep = 2;
                        break;
                    case 2:
                        this.facingDirection = 0;
                        this.movementStep = 3;
                        break;
                    case 3:
                        this.facingDirection = 0;
                        this.movementStep = 0;
                        this.spriteIndex = 0;
                        break;
                }

                this.playerActors[0].clearTypes();
                this.playerActors[0].addType(100);
                this.playerActors[0].collectBounds(5, this.spriteIndex, this.playerX, this.playerY,
                        this.facingDirection);
                // Climbs only while rope terrain continues 3 pixels above, so the player stops at
                // the top of the rope.
                if (this.playerActors[0].checkTerrain(30, 3, 0, -3, this, false)) {
                    this.playerY -= 3;
                }
                break;
            case 32:
                switch (this.movementStep) {
                    case 0:
                        this.facingDirection = 0;
                        this.spriteIndex = 1;
                        this.movementStep = 3;
                        break;
                    case 1:
                        this.facingDirection = 0;
                        this.movementStep = 0;
                        this.spriteIndex = 0;
                        break;
                    case 2:
                        this.facingDirection = 0;
                        this.movementStep = 1;
                        this.spriteIndex = 1;
                        break;
                    case 3:
                        this.facingDirection = 1;
                        this.movementStep = 2;
                        this.spriteIndex = 1;
                        break;
                }

                this.playerActors[0].clearTypes();
                this.playerActors[0].addType(100);
                this.playerActors[0].collectBounds(5, this.spriteIndex, this.playerX, this.playerY,
                        this.facingDirection);
                if (this.playerActors[0].checkTerrain(30, 3, 0, 3, this, false)) {
                    if (!this.playerActors[0].checkHit(2, 0, 3, this, true)) {
                        this.playerY += 3;
                    } else {
                        this.playerY = ((short) this.contactY);
                        this.playerMoveState = 0;
                        this.spriteIndex = 0;

                    }
                }
                break;
        }

        this.playerActors[0].findHit(0, 0, 0, this);

        // ropeCheckEnabled is cleared so the jump does not grab the rope again until the player
        // next stands.
        if (movekeys == 128) {
            this.playerMoveState = 2;
            this.lungeSpeed = 0;
            this.jumpVelocity = -130;
            this.spriteIndex = 0;
            this.movementPhase = 0;
            this.ropeCheckEnabled = false;
        }
    }

    /**
     * Tests a map pixel for solidity. x below 0 counts as solid with contact one tile to the left,
     * which acts as a left wall. Inside the map only collision value 1 is solid. Any other point
     * outside the map counts as solid, and when flag is set, a point below the bottom row also
     * marks the player for death.
     */
    public final boolean isSolidAt(int x, int y, boolean flag) {
        int tileX = x / this.tileWidth;
        int tileY = y / this.tileHeight;
        // Java integer division truncates toward zero, so x from -15 to -1 would give tile 0; this
        // explicit check keeps the left edge solid.
        if (x < 0) {
            this.contactX = -this.tileWidth;
            return true;
        }

        if ((tileX >= 0) && (tileY >= 0) && (tileX < this.mapWidth) && (tileY < this.mapHeight)) {
            if (this.collisionMap[tileX][tileY] == 0) {
                return false;
            }

            if (this.collisionMap[tileX][tileY] == 1) {
                if (flag) {
                    this.contactX = tileX * this.tileWidth;
                    this.contactY = tileY * this.tileHeight;
                }
                return true;
            }
            return false;
        }
        if ((flag) && (tileY >= this.mapHeight)) {
            this.pendingDeath = true;
        }
        return true;
    }

    /**
     * Rounds a pixel down to the corner of its tile: with 16-pixel tiles, (35, 50) becomes (32,
     * 48).
     */
    public final void setContactPoint(int x, int y) {
        this.contactX = (x / this.tileWidth * this.tileWidth);
        this.contactY = (y / this.tileHeight * this.tileHeight);
    }

    /**
     * Object code of the tile under a pixel, or -1 for outside the map or an empty tile.
     */
    public final byte getMapTile(int x, int y) {
        int tileX = x / this.tileWidth;
        int tileY = y / this.tileHeight;
        if ((tileX >= 0) && (tileY >= 0) && (tileX < this.mapWidth) && (tileY < this.mapHeight)
                && (this.tileType[tileX][tileY] != -1)) {
            return this.tileType[tileX][tileY];
        }
        return -1;
    }

    /**
     * The checkpoint is re-evaluated whenever the camera target is, so it follows the view.
     */
    private void updateCameraTarget() {
        this.cameraTargetY = this.playerY - 10;
        this.cameraTargetX = this.playerX;
        updateCheckpoint();
    }

    /**
     * Scans the player's box on a 4-pixel grid for pickups and the level exit. The scan only runs
     * in states 0..3 (standing, running, jumping, crawling), so an exit is not taken while
     * climbing or hanging.
     */
    private void checkTileHit() {
        if ((this.playerMoveState == 0) || (this.playerMoveState == 1) || (this.playerMoveState == 2)
                || (this.playerMoveState == 3)) {
            // Index 0 and 2 of the bounds array are used as the left and right edges, and 1 with 7
            // as the top and bottom, filled by the last collectBounds call.
            for (int i = this.playerActors[0].bounds[0]; i < this.playerActors[0].bounds[2]; i += 4) {
                for (int j = this.playerActors[0].bounds[1]; j < this.playerActors[0].bounds[7]; j += 4) {
                    collectTileItem(i, j);
                    // At the exit, either the pass dialog opens or the next level starts;
                    // returning stops the scan so this runs once per frame.
                    if (isExitTile(i / this.tileWidth, j / this.tileHeight)) {
                        if (canSendSms()) {
                            openDialog("过关短信", this.smsTexts[0]);
                            return;
                        } else {
                            nextLevel();
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects a pickup on the tile under the pixel: 51..53 add one to the matching item, 54 sets
     * hasKey. The tile is overwritten with -128, which the > -1 tests here and in drawTiles treat
     * as empty, so it is not collected twice.
     */
    private void collectTileItem(int x, int y) {
        int tileX = x / this.tileWidth;
        int tileY = y / this.tileHeight;
        if ((tileX >= 0) && (tileY >= 0) && (tileX < this.mapWidth) && (tileY < this.mapHeight)
                && (this.tileType[tileX][tileY] > -1)) {
            switch (this.tileType[tileX][tileY]) {
                case 51:
                case 52:
                case 53:
                    countDrop(this.tileType[tileX][tileY]);
                    this.tileType[tileX][tileY] = -128;
                    break;
                case 54:
                    this.hasKey = 1;
                    this.tileType[tileX][tileY] = -128;
                    break;
            }
        }
    }

    /**
     * Per-frame player update: item cycling, then the handler for the current action, then pickups
     * and exit. Landing in the jump state from standing or running cancels any platform riding.
     */
    private void updatePlayer() {
        checkUseItem();

        switch (this.playerMoveState) {
            case 0:
                updateStill();
                if (this.playerMoveState == 2) {
                    this.onRope = false;
                }
                break;
            case 1:
                updateRunning();
                if (this.playerMoveState == 2) {
                    this.onRope = false;
                }
                break;
            case 2:
                updateJump();
                break;
            case 3:
                updateCrawl();
                break;
            case 4:
                updateHanging();
                break;
            case 5:
                updateRopeClimb();
                break;
            case 6:
                updateClimbing();
                break;
            case 7:
                updatePush();
                break;
            case 8:
                updateDeathFall();
                break;
            case 9:
                updateHurt();
                break;
            case 10:
                updateShooting();
                break;
        }

        checkTileHit();
    }

    /**
     * Returns the first enemy slot whose box overlaps the given rectangle, skipping slots that are
     * inactive, staggered or dying, or -1. A staggered enemy cannot be hit again until its stagger
     * ends. A hit also spawns a spark on the side the player faces.
     */
    private int findHitNpc(int x, int y, int w, int h) {
        for (int index = 0; index < this.npcSpawnTiles[this.level - 1].length; index++) {
            if ((!this.enemyHurt[index]) && (!this.enemyDying[index]) && (this.enemyActive[index])) {
                AnimationData npc = this.npcActors[this.enemyTypes[index]];
                npc.clearTypes();
                npc.addType(100);
                npc.collectBounds(this.enemyAction[index], this.enemyFrame[index], this.enemyX[index],
                        this.enemyY[index], this.enemyFacing[index]);
                if (rectsOverlap(x, y, w, h, npc.bounds[0], npc.bounds[1],
                        npc.bounds[2] - npc.bounds[0], npc.bounds[5] - npc.bounds[3])) {
                    if (this.facingDirection == 0) {
                        spawnEffect(55, x + w + this.mapX, y - 7 + this.mapY, 0, 0, 0, "");
                    } else {
                        spawnEffect(66, x + this.mapX, y - 7 + this.mapY, 0, 0, 0, "");
                    }
                    return index;
                }
            }
        }

        return -1;
    }

    /**
     * Applies damage to a slot. At 0 or below it awards half the type's starting hit points (type
     * 0 gives 25) and marks the slot dying. Non-boss enemies are then turned to face the player,
     * pushed one step away when not blocked, and staggered; a dying one is moved to the death step
     * by updateNpc anyway.
     */
    private void hurtNpc(int i, int j) {
        this.enemyHP[i] -= j;
        if (this.enemyHP[i] <= 0) {
            addScore(this.npcTable[this.enemyTypes[i]][0] >> 1);
            this.enemyReactionDelay[i] = 0;
            this.enemyDying[i] = true;
        }

        // The boss only loses hit points: no knockback and no stagger.
        if (!this.enemyIsBoss[i]) {
            this.enemyFacing[i] = this.facingDirection;

            // 被击退
            if (!isNpcBlocked(i)) {
                if (this.enemyFacing[i] == 0) {
                    this.enemyX[i] += this.enemyMoveSpeed[i];
                    this.enemyFacing[i] = 1;
                } else {
                    this.enemyX[i] -= this.enemyMoveSpeed[i];
                    this.enemyFacing[i] = 0;
                }
            }

            // Stagger step 3; updateNpc returns the enemy to chasing when it ends.
            this.enemyAttackPhase[i] = 3;
            this.enemyReactionDelay[i] = 0;
            this.enemyHurt[i] = true;
        }
    }

    /**
     * Compares centre distances with half the summed sizes, counting touching edges as overlap.
     * Boxes (0, 0, 10, 10) and (10, 0, 10, 10) give dx = -10 and (10 + 10) / 2 = 10, so they
     * overlap.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        int dx = x1 + w1 / 2 - (x2 + w2 / 2);
        int dy = y1 + h1 / 2 - (y2 + h2 / 2);

        if ((Math.abs(dx) <= (w1 + w2) / 2) && (Math.abs(dy) <= (h1 + h2) / 2)) {
            return true;
        }
        return false;
    }

    /**
     * Classifies the tile under a pixel as diagonal kind 1 (object code ±21), kind 2 (±19) or 0.
     * It divides by a fixed 16, not by tileWidth.
     */
    public final int getTerrainType(int x, int y) {
        int tileX = x / 16;
        int tileY = y / 16;
        if ((tileX >= 0) && (tileX < this.mapWidth) && (tileY >= 0) && (tileY < this.mapHeight)) {
            if ((this.tileType[tileX][tileY] == 21) || (this.tileType[tileX][tileY] == -21)) {
                return 1;
            }
            if ((this.tileType[tileX][tileY] == 19) || (this.tileType[tileX][tileY] == -19)) {
                return 2;
            }

        }

        return 0;
    }

    /**
     * Running (state 1). Each frame advances the run cycle and moves 6 pixels in the held
     * direction, snapping y to the 16-pixel grid on flat ground or moving 4 pixels diagonally on
     * slope tiles. Walls stop the player flush; a pushable object starts pushing. Releasing the
     * keys stands; # jumps forward; no ground within 10 pixels starts a fall; 5 attacks.
     */
    private void updateRunning() {

        this.spriteIndex += 1;
        if (this.spriteIndex > this.playerActors[0].groupIndexes[1].length - 1) {
            this.spriteIndex = 0;
        }

        this.playerActors[0].clearTypes();
        this.playerActors[0].addType(6);
        this.playerActors[0].addType(21);

        if (actionkeys == 8) {
            this.facingDirection = 0;

            this.playerActors[0].collectBounds(0, 0, this.playerX, this.playerY, this.facingDirection);
            if (!this.playerActors[0].checkHit(0, 6, -2, this, true)) {
                // On kind-2 tiles running right also descends 4 pixels per step.
                if (getTerrainType(this.playerX, this.playerY) == 2) {
                    this.playerX += 4;
                    this.playerY += 4;
                } else {
                    this.playerX += 6;
                    // Snaps y to the grid with a small tolerance: y = 126 becomes (130 / 16) * 16
                    // = 128.
                    this.playerY = ((short) ((this.playerY + 4) / 16 * 16));
                }

                if (this.onRope) {
                    this.ropeOffsetX += 3;
                }
            } else if (this.playerActors[0].hitResult != null) {
                if (this.playerActors[0].hitResult.areaType == 1) {
                    this.playerMoveState = 7;
                    this.spriteIndex = 0;
                    this.playerX = ((short) (this.contactX
                            - (this.playerActors[0].bounds[2] - this.playerX)));
                } else {
                    this.playerX = ((short) (this.contactX
                            - (this.playerActors[0].bounds[2] - this.playerX)));
                }
            } else if (!this.onLedge) {
                this.playerActors[0].checkHit(0, 0, 0, this, true);
                if (getTerrainType(this.contactX, this.playerY - 2) == 1) {
                    this.onLedge = true;
                    this.playerX = ((short) this.contactX);
                } else {
                    this.playerX = ((short) (this.contactX
                            - (this.playerActors[0].bounds[2] - this.playerX)));
                }

            } else if (getTerrainType(this.playerX, this.playerY - 2) == 1) {
                this.playerX += 4;
                this.playerY -= 4;
            } else {
                this.onLedge = false;
            }
        }
        // Mirror of the rightward case, with kind-2 tiles as the rising slope when moving left;
        // stopping flush uses the box's left edge and adds a tile width.
        if (actionkeys == 4) {
            this.facingDirection = 1;

            this.playerActors[0].collectBounds(0, 0, this.playerX, this.playerY, this.facingDirection);
            if (!this.playerActors[0].checkHit(1, -6, -2, this, true)) {
                if (getTerrainType(this.playerX, this.playerY) == 1) {
                    this.playerX -= 4;
                    this.playerY += 4;
                } else {
                    this.playerX -= 6;
                    this.playerY = ((short) ((this.playerY + 4) / 16 * 16));
                }

                if (this.onRope) {
                    this.ropeOffsetX -= 3;
                }
            } else if (this.playerActors[0].hitResult != null) {
                if (this.playerActors[0].hitResult.areaType == 1) {
                    this.playerMoveState = 7;
                    this.spriteIndex = 0;
                    this.playerX = ((short) (this.contactX + (this.playerX - this.playerActors[0].bounds[0])
                            + this.tileWidth));
                } else {
                    this.playerX = ((short) (this.contactX + (this.playerX - this.playerActors[0].bounds[0])
                            + this.tileWidth));
                }
            } else if (!this.onLedge) {
                if (getTerrainType(this.contactX, this.playerY - 2) == 2) {
                    this.onLedge = true;
                    this.playerX = ((short) (this.contactX + this.tileWidth));
                } else {
                    this.playerX = ((short) (this.contactX + (this.playerX - this.playerActors[0].bounds[0])
                            + this.tileWidth));
                }

            } else if (getTerrainType(this.playerX - 2, this.playerY - 2) == 2) {
                this.playerX -= 4;
                this.playerY -= 4;
            } else {
                this.onLedge = false;
            }
        }
        if (actionkeys == 0) {
            this.playerMoveState = 0;
            this.spriteIndex = 0;
        }

        // Later checks in this method override earlier ones: a missing floor turns a jump into a
        // fall, and a 5 press turns either into an attack.
        if (movekeys == 128) {
            this.playerMoveState = 2;
            if (this.facingDirection == 1) {
                this.lungeSpeed = -4;
            } else {
                this.lungeSpeed = 4;
            }
            this.jumpVelocity = -160;
            this.spriteIndex = 0;
            this.movementPhase = 0;
        }

        if (!this.playerActors[0].checkHit(2, 0, 10, this, true)) {
            this.playerMoveState = 2;
            this.spriteIndex = 2;
            this.movementPhase = 3;
            this.jumpVelocity = 10;
            if (this.facingDirection == 0) {
                this.lungeSpeed = 4;
            } else {
                this.lungeSpeed = -4;
            }
        }
        // jumpkeys is compared whole, so 5 only attacks when it is the sole key held in that
        // group.
        switch (jumpkeys) {
            case 53:
                this.playerMoveState = 10;
                this.spriteIndex = 0;

                break;
        }

    }

    /**
     * After level 5 it shows the victory screen; otherwise it sets up the next level, which also
     * saves progress, and starts loading it.
     */
    private void nextLevel() {
        if (this.level == 5) {
            this.subState = 101;
            return;
        }
        this.level += 1;
        initLevel(this.level);
        gotoLevel(this.level, 1, 0, 0, 1);
    }

    /**
     * Runs from drawPlayer each drawn frame. While an air attack is pending it temporarily
     * switches the player to the attack action so the attack frame is drawn, steps the attack
     * frame, and on frame 2 applies the punch or throws the selected item as updateShooting does.
     * restoreJumpPose then puts the jump state back after drawing.
     */
    private void updateAirAttack() {
        if (this.airAttack[0] != -1) {
            this.playerMoveState = this.airAttack[0];
            this.airAttack[2] += 1;
            switch (this.airAttack[0]) {
                case 10:
                    // The air attack ends after the last frame of the attack animation, returning
                    // to the jump.
                    if (this.airAttack[2] > (this.playerActors[0].groupIndexes[10].length - 1)) {
                        this.playerMoveState = 2;
                        this.airAttack[0] = -1;
                        return;
                    }
                    break;
            }

            this.spriteIndex = this.airAttack[2];

            if (this.spriteIndex == 2) {
                switch (this.itemIndex) {
                    case -1:
                        this.playerActors[0].clearTypes();
                        this.playerActors[0].addType(52);
                        this.playerActors[0].collectBounds(this.playerMoveState, this.spriteIndex, this.playerX,
                                this.playerY, this.facingDirection);
                        int hit = findHitNpc(this.playerActors[0].bounds[0],
                                this.playerActors[0].bounds[1],
                                this.playerActors[0].bounds[2] - this.playerActors[0].bounds[0],
                                this.playerActors[0].bounds[5] - this.playerActors[0].bounds[3]);
                        if (hit != -1) {
                            hurtNpc(hit, this.attackPower);
                        }
                        break;
                    case 0:
                        consumeItem();
                        spawnEffect(10, this.playerX, this.playerY - 35,
                                this.facingDirection, 0, -100, "");
                        break;
                    case 1:
                        consumeItem();
                        spawnEffect(11, this.playerX, this.playerY - 35,
                                this.facingDirection, 0, -90, "");
                        break;
                    case 2:
                        consumeItem();
                        spawnEffect(12, this.playerX, this.playerY - 35,
                                this.facingDirection, 0, 0, "");
                        break;

                }

            }
        }
    }

    /**
     * Undoes the temporary attack pose after drawing, restoring the jump frame saved by
     * saveJumpPose.
     */
    private void restoreJumpPose() {
        if (this.airAttack[0] != -1) {
            this.playerMoveState = 2;
            this.spriteIndex = this.airAttack[1];
        }
    }

    /**
     * Remembers the jump frame so restoreJumpPose can bring it back after an air attack is drawn.
     */
    private void saveJumpPose() {
        if (this.airAttack[0] != -1) {
            this.airAttack[1] = this.spriteIndex;
        }
    }

    /**
     * Jumping and falling (state 2). Left and right steer with a 4-pixel drift, and 5 queues an
     * air attack. movementPhase then applies gravity of 18 tenths per frame: a -160 take-off rises
     * 16, 14, 12... pixels and reaches velocity 2 after nine steps, which counts as the apex.
     */
    private void updateJump() {
        switch (actionkeys) {
            case 4:
                this.facingDirection = 1;
                this.lungeSpeed = -4;
                break;
            case 8:
                this.facingDirection = 0;
                this.lungeSpeed = 4;
                break;
        }

        // 空中攻击
        if ((jumpkeys == 53) && (this.airAttack[0] == -1)) {
            // The air attack state starts here and is carried out by updateAirAttack when the
            // player is drawn.
            this.airAttack[0] = 10;
            this.airAttack[2] = 0;
        }

        switch (this.movementPhase) {
            // Take-off frame: once the first rising frame is reached, the first vertical step is
            // computed and rising begins.
            case 0:
                this.spriteIndex += 1;
                if (this.spriteIndex == 1) {
                    this.movementPhase = 1;
                    this.fallStep = this.jumpVelocity / 10;
                    this.jumpVelocity += 18;
                }
                break;
            case 1:
                this.fallStep = this.jumpVelocity / 10;
                this.jumpVelocity += 18;
                this.playerActors[0].clearTypes();
                this.playerActors[0].addType(100);
                this.playerActors[0].collectBounds(2, this.spriteIndex, this.playerX, this.playerY,
                        this.facingDirection);
                // Blocked ahead: if the other side is free the player is set flush against the
                // wall. The vertical move is applied either way so the jump keeps its height.
                if (this.playerActors[0].checkHit(this.facingDirection, this.lungeSpeed, this.fallStep, this,
                        true)) {
                    int backDirection = 0;
                    if (this.facingDirection == 0) {
                        backDirection = 1;
                    }
                    if (!this.playerActors[0].checkHit(backDirection, this.lungeSpeed, this.fallStep, this, true)) {
                        if (this.facingDirection == 0) {
                            this.playerX = ((short) (this.contactX
                                    - (this.playerActors[0].bounds[2] - this.playerX)));
                        } else {
                            this.playerX = ((short) (this.contactX
                                    + (this.playerX - this.playerActors[0].bounds[0])
                                    + this.tileWidth));
                        }
                    }
                    this.playerY += this.fallStep;
                } else {
                    this.playerX += this.lungeSpeed;
                    this.playerY += this.fallStep;
                }

                // Velocity at or above 0 means the apex has been passed.
                if (this.jumpVelocity >= 0) {
                    this.movementPhase = 2;
                }
                break;
            // One-frame apex: drift starts decaying and the falling frame begins.
            case 2:
                this.fallStep = this.jumpVelocity / 10;
                this.jumpVelocity += 18;

                if (this.lungeSpeed > 0) {
                    this.lungeSpeed -= 1;
                } else if (this.lungeSpeed < 0) {
                    this.lungeSpeed += 1;
                }

                this.movementPhase = 3;
                this.playerX += this.lungeSpeed;
                this.playerY += this.fallStep;
                this.spriteIndex += 1;
                break;
            case 3:
                this.fallStep = this.jumpVelocity / 10;
                // Fall speed is capped around 15 pixels per frame; once it is over 150 tenths the
                // drift keeps decaying.
                if (this.jumpVelocity < 150) {
                    this.jumpVelocity += 18;
                }
                if (this.jumpVelocity > 150) {
                    if (this.lungeSpeed > 0) {
                        this.lungeSpeed -= 1;
                    } else if (this.lungeSpeed < 0) {
                        this.lungeSpeed += 1;
                    }
                }
                this.playerActors[0].clearTypes();
                this.playerActors[0].addType(100);
                this.playerActors[0].collectBounds(2, this.spriteIndex, this.playerX, this.playerY,
                        this.facingDirection);
                // Touching spike terrain (36) while falling costs 1000 health, which is a death at
                // any health up to the full 100.
                if (this.playerActors[0].checkTerrain(36, 2, 0, -4, this, false)
                        || this.playerActors[0].checkTerrain(36, 0, 0, 0, this, false)) {
                    loseLife(1000);
                }

                this.playerActors[0].resizeBounds(50, 0);
                if (this.playerActors[0].checkHit(this.facingDirection, this.lungeSpeed, this.fallStep, this,
                        true)) {
                    int backDirection = 0;
                    if (this.facingDirection == 0) {
                        backDirection = 1;
                    }
                    if (!this.playerActors[0].checkHit(backDirection, this.lungeSpeed, this.fallStep, this, true)) {
                        if (this.facingDirection == 0) {
                            this.playerX = ((short) (this.contactX
                                    - (this.playerActors[0].bounds[2] - this.playerX)));
                        } else {
                            this.playerX = ((short) (this.contactX
                                    + (this.playerX - this.playerActors[0].bounds[0])
                                    + this.tileWidth));
                        }
                    }
                    this.lungeSpeed = 0;
                    this.playerActors[0].clearTypes();
                    this.playerActors[0].addType(100);
                    this.playerActors[0].collectBounds(2, this.spriteIndex, this.playerX, this.playerY,
                            this.facingDirection);
                    // With the drift cancelled after a wall, it checks for ground below; on a hit
                    // the player lands at the contact height.
                    if (this.playerActors[0].checkHit(2, this.lungeSpeed, this.fallStep, this, true)) {
                        this.movementPhase = 4;
                        this.playerY = ((short) this.contactY);

                        this.spriteIndex = 3;

                        this.lungeSpeed = 0;

                        // 落在绳索平台上
                        if ((this.playerActors[0].hitResult != null)
                                && (this.playerActors[0].hitResult.areaType == 10)) {
                            // Landing on an area-type-10 object records the offset from its anchor
                            // so the player can ride it.
                            this.ropeObject = this.playerActors[0].hitResult;
                            this.onRope = true;

                            this.ropeObject.computeAnchor(this.ropeObject.state, this.ropeObject.frameIndex);
                            this.ropeOffsetX = (this.playerX - this.ropeObject.anchor[0]);
                            this.ropeOffsetY = (this.playerY - this.ropeObject.anchor[1]);
                        }
                    } else {
                        this.playerY += this.fallStep;
                    }
                } else {
                    this.playerActors[0].clearTypes();
                    this.playerActors[0].addType(100);
                    this.playerActors[0].collectBounds(2, this.spriteIndex, this.playerX, this.playerY,
                            this.facingDirection);
                    if (this.playerActors[0].checkHit(2, this.lungeSpeed, this.fallStep, this, true)) {
                        this.movementPhase = 4;
                        this.playerY = ((short) this.contactY);
                        this.playerX += this.lungeSpeed;

                        this.spriteIndex = 3;

                        this.lungeSpeed = 0;

                        if ((this.playerActors[0].hitResult != null)
                                && (this.playerActors[0].hitResult.areaType == 10)) {
                            this.ropeObject = this.playerActors[0].hitResult;
                            this.onRope = true;

                            this.ropeObject.computeAnchor(this.ropeObject.state, this.ropeObject.frameIndex);
                            this.ropeOffsetX = (this.playerX - this.ropeObject.anchor[0]);
                            this.ropeOffsetY = (this.playerY - this.ropeObject.anchor[1]);
                        }
                    } else {
                        this.playerY += this.fallStep;
                        this.playerX += this.lungeSpeed;
                    }
                }
                break;
            // Landing frame: back to standing. On a diagonal tile (±21 or ±19) x is rounded to 4
            // pixels and y adjusted by where x sits within its 16-pixel column, dropping one more
            // tile if the result is in empty space.
            case 4:
                this.playerMoveState = 0;
                this.spriteIndex = 0;

                this.playerActors[0].clearTypes();
                this.playerActors[0].addType(100);
                this.playerActors[0].collectBounds(0, 0, this.playerX, this.playerY, this.facingDirection);
                if (this.playerActors[0].checkTerrain(21, 2, 4, 4, this, true)
                        || this.playerActors[0].checkTerrain(-21, 2, 4, 4, this, true)) {
                    this.playerX = ((short) (this.playerX / 4 * 4));
                    // For kind ±21, y rises by the distance to the next column boundary: x = 100
                    // gives 96 + 16 - 100 = 12.
                    this.playerY += this.playerX / 16 * 16 + 16 - this.playerX;
                    if (this.collisionMap[this.playerX / 16][this.playerY / 16] == 0) {
                        this.playerY += 16;
                    }

                    this.onLedge = true;
                }
                if (this.playerActors[0].checkTerrain(19, 2, 0, 0, this, true)
                        || this.playerActors[0].checkTerrain(-19, 2, 0, 0, this, true)) {
                    this.playerX = ((short) (this.playerX / 4 * 4));
                    // For kind ±19, y rises by x's offset into its column: x = 100 gives 100 - 96
                    // = 4.
                    this.playerY += this.playerX - this.playerX / 16 * 16;
                    if (this.collisionMap[this.playerX / 16][this.playerY / 16] == 0) {
                        this.playerY += 16;
                    }

                    this.onLedge = true;
                }
                break;
        }
        // Grab checks follow only while allowed: a rope (30) takes priority, then a hanging bar
        // (28).
        if (!this.ropeCheckEnabled) {
            return;
        }
        this.playerActors[0].clearTypes();
        this.playerActors[0].addType(100);
        this.playerActors[0].collectBounds(5, 0, this.playerX, this.playerY, this.facingDirection);
        if (this.playerActors[0].checkTerrain(30, 3, 0, 3, this, true)) {
            this.playerX = ((short) (this.contactX + this.tileWidth / 2));
            this.playerY -= 3;
            this.playerMoveState = 5;
            this.spriteIndex = 0;
            this.movementStep = 0;
        }
        if (!this.barCheckEnabled) {
            return;
        }
        this.playerActors[0].clearTypes();
        this.playerActors[0].addType(100);
        this.playerActors[0].collectBounds(4, 0, this.playerX, this.playerY, this.facingDirection);
        if (this.playerActors[0].checkTerrain(28, 3, 0, 0, this, true)) {
            this.playerY = ((short) (this.contactY
                    + (this.playerActors[0].bounds[5] - this.playerActors[0].bounds[3])));
            this.playerMoveState = 4;
            this.spriteIndex = 0;
        }

        saveJumpPose();
    }

    /**
     * Counts frames in pulseTimer and returns true on every i-th one (4, 8, 12... for i = 4). The
     * byte wraps to negative after 127, and the reset to 0 keeps the modulo from misfiring.
     */
    private boolean pulseEvery(int i) {
        if (this.pulseTimer < 0) {
            this.pulseTimer = 0;
        }
        this.pulseTimer += 1;
        if (this.pulseTimer % i == 0) {
            return true;
        }
        return false;
    }

    /**
     * Pushing (state 7). Every sixth frame it looks for the object ahead; if it is pushable and
     * its own path is clear, both the player and the object move 2 pixels and the object is marked
     * moving. With nothing ahead, or with no direction held, the player stands again.
     */
    private void updatePush() {
        if (actionkeys == 8) {
            this.spriteIndex += 1;
            if (this.spriteIndex > (this.playerActors[0].groupIndexes[7].length - 1)) {
                this.spriteIndex = 0;
            }
            this.transitionTimer = ((byte) (++this.transitionTimer % 6));
            if (this.transitionTimer == 0) {
                this.playerActors[0].clearTypes();
                this.playerActors[0].addType(100);
                this.playerActors[0].collectBounds(7, 0, this.playerX, this.playerY, this.facingDirection);
                this.playerActors[0].hitResult = this.playerActors[0].findHit(0, 2, 0, this);
                if (this.playerActors[0].hitResult == null) {
                    this.playerMoveState = 0;
                    this.spriteIndex = 0;

                } else if ((this.playerActors[0].hitResult.areaType == 1)
                        && (!this.playerActors[0].hitResult.checkHit(0, 2, -8, this, false))) {
                    // Player and object move together, so the gap between them stays constant.
                    this.playerX += 2;
                    this.playerActors[0].hitResult.translate(2, 0);
                    this.playerActors[0].hitResult.state = 1;
                }

            }

        } else if (actionkeys == 4) {
            this.spriteIndex += 1;
            if (this.spriteIndex > (this.playerActors[0].groupIndexes[7].length - 1)) {
                this.spriteIndex = 0;
            }
            this.transitionTimer = ((byte) (++this.transitionTimer % 6));
            if (this.transitionTimer == 0) {
                this.playerActors[0].clearTypes();
                this.playerActors[0].addType(100);
                this.playerActors[0].collectBounds(7, 0, this.playerX, this.playerY, this.facingDirection);
                this.playerActors[0].hitResult = this.playerActors[0].findHit(1, -2, 0, this);
                if (this.playerActors[0].hitResult == null) {
                    this.playerMoveState = 0;
                    this.spriteIndex = 0;

                } else if ((this.playerActors[0].hitResult.areaType == 1)
                        && (!this.playerActors[0].hitResult.checkHit(1, -2, -8, this, false))) {
                    this.playerX -= 2;
                    this.playerActors[0].hitResult.translate(-2, 0);
                    this.playerActors[0].hitResult.state = 1;
                }

            }

        } else if (actionkeys == 0) {
            this.playerMoveState = 0;
            this.spriteIndex = 0;

        }
    }

    /**
     * Crawling (state 3). Up stands only when there is head room within 8 pixels above; left and
     * right crawl 4 pixels; with no ground within 8 pixels below, the crawl turns into a fall.
     */
    private void updateCrawl() {
        if (actionkeys == 16) {
            this.playerActors[0].clearTypes();
            this.playerActors[0].addType(100);
            this.playerActors[0].collectBounds(0, 0, this.playerX, this.playerY, this.facingDirection);
            if (!this.playerActors[0].checkHit(3, 0, 8, this, false)) {
                this.playerMoveState = 0;
                this.spriteIndex = 0;
            }
        } else if (actionkeys == 0) {
            this.playerActors[0].findHit(this.facingDirection, 0, 0, this);
        }
        switch (this.facingDirection) {
            case 0:
                if (actionkeys == 8) {
                    crawlForward();
                    break;
                }
                if (actionkeys == 4) {
                    crawlBackward();
                }
                break;
            case 1:
                if (actionkeys == 4) {
                    crawlBackward();
                    break;
                }
                if (actionkeys == 8) {
                    crawlForward();
                }
                break;
        }
        if (!this.playerActors[0].checkHit(2, 0, 8, this, true)) {
            this.playerMoveState = 2;
            this.spriteIndex = 2;
            this.movementPhase = 3;
            this.jumpVelocity = 10;
            if (this.facingDirection == 0) {
                this.lungeSpeed = 4;
                return;
            }
            this.lungeSpeed = -4;
        }
    }

    /**
     * Crawls 4 pixels right unless blocked and steps the crawl animation forward.
     */
    private void crawlForward() {
        this.spriteIndex += 1;
        if (this.spriteIndex > (this.playerActors[0].groupIndexes[3].length - 1)) {
            this.spriteIndex = 0;
        }
        this.playerActors[0].clearTypes();
        this.playerActors[0].addType(100);
        this.playerActors[0].collectBounds(3, 0, this.playerX, this.playerY, this.facingDirection);
        if (!this.playerActors[0].checkHit(0, 4, -4, this, true)) {
            this.playerX += 4;
        }
    }

    /**
     * Crawls 4 pixels left unless blocked and plays the crawl animation backward, wrapping to its
     * last frame.
     */
    private void crawlBackward() {
        this.spriteIndex -= 1;
        if (this.spriteIndex < 0) {
            this.spriteIndex = (byte) (this.playerActors[0].groupIndexes[3].length - 1);
        }
        this.playerActors[0].clearTypes();
        this.playerActors[0].addType(100);
        this.playerActors[0].collectBounds(3, 0, this.playerX, this.playerY, this.facingDirection);
        if (!this.playerActors[0].checkHit(1, -4, -4, this, true)) {
            this.playerX -= 4;
        }
    }

    /**
     * Standing (state 0). It enables rope and bar grabs, plays the idle cycle, and turns held keys
     * into the next action: run, climb, crawl, jump straight up or attack.
     */
    private void updateStill() {
        this.barCheckEnabled = true;
        this.ropeCheckEnabled = true;
        if (pulseEvery(4)) {
            this.spriteIndex += 1;
        }
        // Each frame that lands on idle frame 3 has a 7-in-10 chance (randomInt(10) gives 0..9,
        // and 3..9 pass) of skipping past it.
        if (this.spriteIndex == 3) {
            if (randomInt(10) > 2) {
                this.spriteIndex += 1;
            }
        }
        if (this.spriteIndex > (this.playerActors[0].groupIndexes[0].length - 1)) {
            this.spriteIndex = 0;
        }

        this.playerActors[0].clearTypes();
        this.playerActors[0].addType(100);
        this.playerActors[0].collectBounds(0, this.spriteIndex, this.playerX, this.playerY,
                this.facingDirection);
        // Contact probes are skipped while riding a platform so standing on it is not disturbed.
        if (!this.onRope) {
            this.playerActors[0].findHit(this.facingDirection, 0, 0, this);
            this.playerActors[0].findHit(3, 0, 0, this);
        }
        switch (actionkeys) {
            case 4:
                this.playerMoveState = 1;

                this.spriteIndex = 0;

                this.facingDirection = 1;
                break;
            case 8:
                this.playerMoveState = 1;

                this.spriteIndex = 0;

                this.facingDirection = 0;
                break;
            // Up grabs a rope (centring on its tile) or a climbable surface: codes 31 and 32 face
            // right and align with the tile's right side, 33 and 34 face left and align with its
            // left side.
            case 16:
                if (this.playerActors[0].checkTerrain(30, 3, 0, 3, this, true)) {
                    this.playerX = ((short) (this.contactX + this.tileWidth / 2));

                    this.playerY -= 3;
                    this.playerMoveState = 5;
                    this.spriteIndex = 0;
                    this.movementStep = 0;
                }
                if (this.playerActors[0].checkTerrain(31, 3, 0, -3, this, true)
                        || this.playerActors[0].checkTerrain(32, 3, 0, -3, this, true)) {
                    this.playerY -= 3;
                    this.playerX = ((short) (this.contactX + this.tileWidth
                            - (this.playerActors[0].bounds[2] - this.playerX - 4)));

                    this.facingDirection = 0;
                    this.playerMoveState = 6;
                    this.spriteIndex = 0;
                }
                if (this.playerActors[0].checkTerrain(33, 3, 0, -3, this, true)
                        || this.playerActors[0].checkTerrain(34, 3, 0, -3, this, true)) {
                    this.playerY -= 3;
                    this.playerX = ((short) (this.contactX + (this.playerX - this.playerActors[0].bounds[0])
                            + 4));

                    this.facingDirection = 1;
                    this.playerMoveState = 6;
                    this.spriteIndex = 0;
                }

                break;
            case 32:
                this.playerMoveState = 3;

                this.spriteIndex = 0;

                break;
        }

        // Jump straight up, with no drift, at -160.
        if (movekeys == 128) {
            this.playerMoveState = 2;
            this.lungeSpeed = 0;
            this.jumpVelocity = -160;
            this.spriteIndex = 0;
            this.movementPhase = 0;
        }

        switch (jumpkeys) {
            case 53:
                this.playerMoveState = 10;
                this.spriteIndex = 0;

                break;
        }

    }

    /**
     * Attack on the ground (state 10). The punch, or the throw of the selected item from 35 pixels
     * above the feet, happens on animation frame 2; after the last frame the player stands.
     */
    private void updateShooting() {
        this.spriteIndex += 1;
        if (this.spriteIndex > (this.playerActors[0].groupIndexes[10].length - 1)) {
            this.playerMoveState = 0;
            this.spriteIndex = 0;
        }
        // Punches use the attack box (type 52) of the current frame and deal attackPower to the
        // first enemy it overlaps.
        if (this.spriteIndex == 2) {
            switch (this.itemIndex) {
                case -1:
                    this.playerActors[0].clearTypes();
                    this.playerActors[0].addType(52);
                    this.playerActors[0].collectBounds(this.playerMoveState, this.spriteIndex, this.playerX,
                            this.playerY, this.facingDirection);
                    int hit = findHitNpc(this.playerActors[0].bounds[0],
                            this.playerActors[0].bounds[1],
                            this.playerActors[0].bounds[2] - this.playerActors[0].bounds[0],
                            this.playerActors[0].bounds[5] - this.playerActors[0].bounds[3]);
                    if (hit != -1) {
                        hurtNpc(hit, this.attackPower);
                    }
                    break;
                case 0:
                    consumeItem();
                    spawnEffect(10, this.playerX, this.playerY - 35, this.facingDirection,
                            0, -100, "");
                    break;
                case 1:
                    consumeItem();
                    spawnEffect(11, this.playerX, this.playerY - 35, this.facingDirection,
                            0, -90, "");
                    break;
                case 2:
                    consumeItem();
                    spawnEffect(12, this.playerX, this.playerY - 35, this.facingDirection,
                            0, 0, "");
                    break;

            }

        }
    }

    /**
     * Climbing (state 6). Up and down move 3 pixels while climbable terrain (31..34) continues
     * that way; climbing down onto ground stands, and # jumps off with -130.
     */
    private void updateClimbing() {
        if (actionkeys == 16) {
            this.spriteIndex += 1;
            if (this.spriteIndex > (this.playerActors[0].groupIndexes[6].length - 1)) {
                this.spriteIndex = 0;
            }
            this.playerActors[0].clearTypes();
            this.playerActors[0].addType(100);
            this.playerActors[0].collectBounds(6, this.spriteIndex, this.playerX, this.playerY,
                    this.facingDirection);
            if ((this.playerActors[0].checkTerrain(31, 3, 0, -3, this, false))
                    || (this.playerActors[0].checkTerrain(32, 3, 0, -3, this, false))
                    || (this.playerActors[0].checkTerrain(33, 3, 0, -3, this, false))
                    || (this.playerActors[0].checkTerrain(34, 3, 0, -3, this, false))) {
                this.playerY -= 3;
            }

        } else if (actionkeys == 32) {
            this.spriteIndex -= 1;
            if (this.spriteIndex < 0) {
                this.spriteIndex = ((byte) (this.playerActors[0].groupIndexes[6].length - 1));
            }
            this.playerActors[0].clearTypes();
            this.playerActors[0].addType(100);
            this.playerActors[0].collectBounds(6, this.spriteIndex, this.playerX, this.playerY,
                    this.facingDirection);
            if ((this.playerActors[0].checkTerrain(31, 3, 0, 3, this, false))
                    || (this.playerActors[0].checkTerrain(32, 3, 0, 3, this, false))
                    || (this.playerActors[0].checkTerrain(33, 3, 0, 3, this, false))
                    || (this.playerActors[0].checkTerrain(34, 3, 0, 3, this, false))) {
                this.playerActors[0].resizeBounds(50, 1);
                if (!this.playerActors[0].checkHit(2, 0, 3, this, true)) {
                    this.playerY += 3;
                } else {
                    this.playerY = ((short) this.contactY);
                    this.playerMoveState = 0;
                    this.spriteIndex = 0;

                }

            }

        }

        if (movekeys == 128) {
            this.playerMoveState = 2;
            this.lungeSpeed = 0;
            this.jumpVelocity = -130;
            this.spriteIndex = 0;
            this.movementPhase = 0;
        }
    }

    /**
     * Draws the player at screen position map + offset using the frame id from the current
     * action's group. updateAirAttack and restoreJumpPose bracket the draw so an air attack shows
     * its pose without changing the jump.
     */
    private void drawPlayer(Graphics g) {
        updateAirAttack();
        int i = this.playerX + this.mapX;
        int j = this.playerY + this.mapY;
        switch (this.playerMoveState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                this.playerActors[0].draw(g, this.sprites[55], i, j,
                        this.playerActors[0].groupIndexes[this.playerMoveState][this.spriteIndex],
                        this.facingDirection);

                break;
        }

        restoreJumpPose();
    }

    /**
     * Refills health, clears stat1 and stat2 and any pending hurt, and starts the blink, which
     * also keeps enemies from attacking for its 12 frames.
     */
    private void resetPlayerStats() {
        this.lives = this.maxLives;
        this.stat1 = 0;
        this.stat2 = 0;
        this.heartPulseEffect = true;
        this.pendingSpecialEvent = false;
    }

    /**
     * Reads record 1 of the save store in the order saveGame writes: level, maxLives, stat2 as
     * bytes, attackPower and score as ints, stat1 and lifeCount as bytes, then the ten mission
     * flags. Any failure (no store, no record, short data) returns false, though fields read
     * before the failure keep their new values.
     */
    private boolean loadSave() {
        RecordStore recordstore = null;
        try {
            recordstore = RecordStore.openRecordStore("yy_bksy.game", true);
            byte[] abyte0 = recordstore.getRecord(1);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            this.level = datainputstream.readByte();
            this.maxLives = datainputstream.readByte();
            this.stat2 = datainputstream.readByte();
            this.attackPower = datainputstream.readInt();
            this.score = datainputstream.readInt();
            this.stat1 = datainputstream.readByte();
            this.lifeCount = datainputstream.readByte();
            for (int i = 0; i < this.missions.length; i++) {
                this.missions[i] = datainputstream.readBoolean();
            }

            datainputstream.close();
            bytearrayinputstream.close();
            return true;
        } catch (Exception exception) {

        } finally {
            if (recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch (Exception _ex) {
                }
            }
        }
        return false;
    }

    /**
     * Serialises the same fields in the same order. The first save adds the record, which is id 1
     * in a new store; later saves overwrite record 1.
     */
    private boolean saveGame() {
        RecordStore recordstore = null;
        try {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeByte(this.level);
            dataoutputstream.writeByte(this.maxLives);
            dataoutputstream.writeByte(this.stat2);
            dataoutputstream.writeInt(this.attackPower);
            dataoutputstream.writeInt(this.score);
            dataoutputstream.writeByte(this.stat1);
            dataoutputstream.writeByte(this.lifeCount);
            for (int i = 0; i < this.missions.length; i++) {
                dataoutputstream.writeBoolean(this.missions[i]);
            }

            // The bytes are complete before the store is opened, so a serialisation error never
            // leaves the store open.
            byte[] abyte0 = bytearrayoutputstream.toByteArray();
            bytearrayoutputstream.close();
            dataoutputstream.close();
            recordstore = RecordStore.openRecordStore("yy_bksy.game", true);
            if (recordstore.getNumRecords() <= 0) {
                recordstore.addRecord(abyte0, 0, abyte0.length);
            } else {
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
            }
            return true;
        } catch (Exception exception) {

        } finally {
            if (recordstore != null) {
                try {
                    recordstore.closeRecordStore();
                } catch (Exception exception1) {
                    exception1.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Resets progress to a fresh game: level 1, attack 20, one try, 100 health, score 0 and five
     * of each item. When called for menu option 2 (continue) it then tries loadSave, and a failure
     * shows a floating notice while the fresh values stay.
     */
    private void startNewGame() {
        this.level = 1;
        this.attackPower = 20;
        this.lifeCount = 1;
        this.maxLives = 100;
        this.score = 0;
        for (int i = 0; i < this.itemCounts.length; i++) {
            this.itemCounts[i][0] = 5;
        }
        if ((this.subState == 2) && (this.gameState == 0) && (!loadSave())) {
            spawnEffect(5, screenWidth >> 1, screenHeight - 20, 0, 0, 0, "没有存档");
        }

        resetPlayerStats();

        this.resetPlayerState = false;
        this.contactX = 0;
        this.contactY = 0;
        this.isFading = false;
        this.pendingSpecialEvent = false;
        this.pendingDeath = false;
        this.ropeState = 0;
        for (int i = 0; i < this.inventory.length; i++) {
            this.inventory[i] = false;
        }

    }

    /**
     * Called when the canvas is hidden, for example by an incoming call. It stops the music, opens
     * the pause menu if a level is running, and forgets held direction and jump keys so nothing
     * stays pressed when the game returns.
     */
    public final void hideNotify() {
        if (this.soundEnabled) {
            pauseMusic();
        }
        if (gameState == 1) {
            subState = 1;

            this.menuIndex = 0;
        }

        actionkeys = 0;
        this.keypress = 8888;
        movekeys = 0;
    }

    /**
     * Tests a box against enemies, then terrain. It returns true for an enemy hit (with hitNpc
     * set) or when any corner is solid. A box outside the screen also counts as a hit, so
     * projectiles are freed once they leave the view.
     */
    private boolean checkHitBox(int x, int y, int w, int h, boolean flag) {
        this.hitNpc = -1;

        if ((x + this.mapX <= screenWidth) && (y + this.mapY <= screenHeight)
                && ((x + w + this.mapX >= 0) || (y + h + this.mapY >= 0))) {
            this.hitNpc = (byte) findHitNpc(x, y, w, h);
            if (this.hitNpc != -1) {
                return true;
            }

            if (!isSolidAt(x, y, flag) && !isSolidAt(x + w, y, flag) && !isSolidAt(x, y + h, flag)
                    && !isSolidAt(x + w, y + h, flag)) {
                return false;
            }
            return true;
        }

        return true;
    }

    /**
     * Adds one to the item matching pickup code 51, 52 or 53.
     */
    private void countDrop(int i) {
        System.out.println("npcindex=" + i);
        switch (i) {
            case 51:
                this.itemCounts[0][0] += 1;
                break;
            case 52:
                this.itemCounts[1][0] += 1;
                break;
            case 53:
                this.itemCounts[2][0] += 1;
                break;

        }
    }

    // 按*键切换道具，跳过数量为0的道具
    private void checkUseItem() {
        // A * press steps itemIndex to the next item with a positive count; stepping past item 2
        // wraps to -1, the bare punch. With counts {0, 3, 0}, -1 goes to 1, and 1 goes back to -1.
        if (movekeys == 512) {
            do {
                this.itemIndex += 1;

                if (this.itemIndex > 2) {
                    this.itemIndex = -1;
                    break;
                }
            } while (this.itemCounts[this.itemIndex][0] <= 0);

            System.out.println("w:" + this.itemIndex);
            movekeys = 0;
        }
    }

    /**
     * Uses one of the selected item; when none are left it switches back to the punch.
     */
    private void consumeItem() {
        this.itemCounts[this.itemIndex][0] -= 1;
        if (this.itemCounts[this.itemIndex][0] < 1) {
            this.itemIndex = -1;
        }
    }

    /**
     * When the score lands in the 5000..9999 range it resets to 0 and grants a try: 4980 + 25
     * gives 0 and one more try, and the excess is dropped.
     */
    private void addScore(int points) {
        this.score += points;
        if (this.score / 5000 == 1) {

            this.score = 0;
            this.lifeCount += 1;
        }
    }

    /**
     * Fills slot j with a fresh enemy of type i at this level's spawn point j (tile times 16),
     * with stats from npcTable. An active slot is left as it is. Type 1 starts 35 pixels above its
     * tile, and type 4 is marked as the boss.
     */
    private void spawnNpc(int i, int j) {
        if (this.enemyActive[j]) {
            return;
        }
        this.enemyTypes[j] = ((byte) i);
        this.enemyFrame[j] = 0;
        this.enemyHP[j] = this.npcTable[i][0];
        this.enemyMoveSpeed[j] = this.npcTable[i][2];
        this.enemyAttackPower[j] = this.npcTable[i][1];
        this.enemyFacing[j] = 1;
        this.enemyActive[j] = true;
        this.enemyAttackPhase[j] = 0;
        this.enemyReactionDelay[j] = 0;

        this.enemyDying[j] = false;
        this.enemyIsBoss[j] = false;
        this.enemyHurt[j] = false;
        switch (i) {
            case 0:
            case 2:
            case 3:
                this.enemyX[j] = (this.npcSpawnTiles[this.level - 1][j][0] * 16);
                this.enemyY[j] = (this.npcSpawnTiles[this.level - 1][j][1] * 16);
                this.enemyCollX[j] = -25;
                this.enemyCollY[j] = -50;
                break;
            case 1:
                this.enemyX[j] = (this.npcSpawnTiles[this.level - 1][j][0] * 16);
                this.enemyY[j] = (this.npcSpawnTiles[this.level - 1][j][1] * 16 - 35);
                this.enemyCollX[j] = -25;
                this.enemyCollY[j] = -10;

                break;
            case 4:
                this.enemyIsBoss[j] = true;
                this.enemyX[j] = (this.npcSpawnTiles[this.level - 1][j][0] * 16);
                this.enemyY[j] = (this.npcSpawnTiles[this.level - 1][j][1] * 16);
                break;
        }
    }

    // NPC前方受阻或（非飞行类）脚下悬空时返回true
    private boolean isNpcBlocked(int i) {
        // Returns true when the enemy's next step would hit a wall (the probe is lifted 8 pixels
        // to ignore the floor) or, for every type except 1 and 4, when there is no floor within 8
        // pixels below. Patrols turn around on true and chases wait.
        AnimationData npc = this.npcActors[this.enemyTypes[i]];
        npc.clearTypes();
        npc.addType(100);
        npc.collectBounds(this.enemyAction[i], this.enemyFrame[i], this.enemyX[i], this.enemyY[i],
                this.enemyFacing[i]);
        int j;
        if (this.enemyFacing[i] == 0) {
            j = this.enemyMoveSpeed[i];
        } else {
            j = -this.enemyMoveSpeed[i];
        }

        if (npc.checkHit(this.enemyFacing[i], j, -8, this, false)) {
            return true;
        }
        if ((this.enemyTypes[i] != 1) && (this.enemyTypes[i] != 4) && !npc.checkHit(2, 0, 8, this, false)) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the centres of the player's and the enemy's boxes are within rangeX and
     * rangeY, and then also turns the enemy toward the player. While the player is hurt, blinking,
     * respawning or dying it returns false, so no enemy can notice or hit them.
     */
    private boolean npcCanSee(int i, int rangeX, int rangeY) {
        if ((this.pendingSpecialEvent) || (this.heartPulseEffect) || (this.resetPlayerState)
                || (this.pendingDeath)) {
            return false;
        }

        this.playerActors[0].clearTypes();
        this.playerActors[0].addType(100);
        this.playerActors[0].collectBounds(0, 0, this.playerX, this.playerY, this.facingDirection);

        AnimationData npc = this.npcActors[this.enemyTypes[i]];
        npc.clearTypes();
        npc.addType(100);
        npc.collectBounds(this.enemyAction[i], this.enemyFrame[i], this.enemyX[i], this.enemyY[i],
                this.enemyFacing[i]);

        int playerLeft = this.playerActors[0].bounds[0];
        int playerTop = this.playerActors[0].bounds[1];
        int playerWidth = this.playerActors[0].bounds[2] - this.playerActors[0].bounds[0];
        int playerHeight = this.playerActors[0].bounds[5] - this.playerActors[0].bounds[3];

        int npcLeft = npc.bounds[0];
        int npcTop = npc.bounds[1];
        int npcWidth = npc.bounds[2] - npc.bounds[0];
        int npcHeight = npc.bounds[5] - npc.bounds[3];

        int dx = npcLeft + npcWidth / 2 - (playerLeft + playerWidth / 2);
        int dy = npcTop + npcHeight / 2 - (playerTop + playerHeight / 2);

        // dx > 0 means the enemy is right of the player, so it faces left (1).
        if ((Math.abs(dx) <= rangeX) && (Math.abs(dy) <= rangeY)) {
            if (dx > 0) {
                this.enemyFacing[i] = 1;
            } else {
                this.enemyFacing[i] = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Advances one enemy's behaviour for one frame according to its type and step; a dying enemy
     * is forced into the death step first.
     */
    private void updateNpc(int i) {
        if (this.enemyDying[i]) {
            this.enemyAttackPhase[i] = 4;
        }
        AnimationData npc = this.npcActors[this.enemyTypes[i]];
        switch (this.enemyTypes[i]) {
            case 0:
            case 1:
            case 3:
                switch (this.enemyAttackPhase[i]) {
                    // Types 0, 1, 3 patrol on every second frame, turning at walls and ledges.
                    // After more than 20 frames, seeing the player within 80x50 starts a chase.
                    case 0:
                        this.enemyAction[i] = 0;
                        if (this.enemyReactionDelay[i] % 2 == 0) {
                            this.enemyFrame[i] += 1;
                            if (this.enemyFrame[i] > (npc.groupIndexes[this.enemyAction[i]].length - 1)) {
                                this.enemyFrame[i] = 0;
                            }
                            if (this.enemyFacing[i] == 1) {
                                if (isNpcBlocked(i)) {
                                    this.enemyFacing[i] = 0;
                                } else {
                                    this.enemyX[i] -= this.enemyMoveSpeed[i];
                                }
                            } else if (isNpcBlocked(i)) {
                                this.enemyFacing[i] = 1;
                            } else {
                                this.enemyX[i] += this.enemyMoveSpeed[i];
                            }
                            if ((this.enemyReactionDelay[i] > 20) && (npcCanSee(i, 80, 50))) {
                                this.enemyAttackPhase[i] = 1;

                                this.enemyReactionDelay[i] = 0;
                            }

                        }
                        this.enemyReactionDelay[i] += 1;
                        break;

                    // Chasing moves toward the player without turning at obstacles. Within 30x30
                    // it attacks; losing sight, or chasing for more than 100 frames, returns to
                    // patrol.
                    case 1:
                        this.enemyAction[i] = 0;
                        if (this.enemyReactionDelay[i] % 2 == 0) {
                            this.enemyFrame[i] += 1;
                            if (this.enemyFrame[i] > (npc.groupIndexes[this.enemyAction[i]].length - 1)) {
                                this.enemyFrame[i] = 0;
                            }
                            if (this.enemyFacing[i] == 1) {
                                if (!isNpcBlocked(i)) {
                                    this.enemyX[i] -= this.enemyMoveSpeed[i];
                                }
                            } else if (!isNpcBlocked(i)) {
                                this.enemyX[i] += this.enemyMoveSpeed[i];
                            }

                            if (npcCanSee(i, 80, 50)) {
                                if (npcCanSee(i, 30, 30)) {
                                    this.enemyAttackPhase[i] = 2;

                                    this.enemyReactionDelay[i] = 0;
                                }
                            } else {
                                this.enemyAttackPhase[i] = 0;

                                this.enemyReactionDelay[i] = 0;
                            }

                        }
                        this.enemyReactionDelay[i] += 1;
                        if (this.enemyReactionDelay[i] > 100) {
                            this.enemyAttackPhase[i] = 0;

                            this.enemyReactionDelay[i] = 0;
                        }
                        break;

                    // The attack lands on its third frame, and only if the player is still within
                    // 30x30; then the enemy goes back to patrol.
                    case 2:
                        this.enemyAction[i] = 0;

                        this.enemyReactionDelay[i] += 1;
                        this.enemyFrame[i] += 1;

                        if (this.enemyFrame[i] > (npc.groupIndexes[this.enemyAction[i]].length - 1)) {
                            this.enemyFrame[i] = 0;
                        }

                        if (this.enemyReactionDelay[i] == 3) {
                            if (npcCanSee(i, 30, 30)) {
                                npcAttack(i);
                            }
                            this.enemyReactionDelay[i] = 0;
                            this.enemyAttackPhase[i] = 0;

                        }

                        break;

                    // Stagger lasts four frames, then the enemy chases and can be hit again.
                    case 3:
                        this.enemyAction[i] = 0;

                        this.enemyFrame[i] = 0;

                        this.enemyReactionDelay[i] += 1;
                        if (this.enemyReactionDelay[i] > 3) {

                            this.enemyAttackPhase[i] = 1;

                            this.enemyReactionDelay[i] = 0;
                            this.enemyHurt[i] = false;
                        }
                        break;

                    // Plays the death animation at half speed, then frees the slot, which starts
                    // the respawn counter in updateNpcs.
                    case 4:
                        this.enemyAction[i] = 1;

                        this.enemyReactionDelay[i] += 1;
                        if (this.enemyReactionDelay[i] % 2 == 0) {
                            this.enemyFrame[i] += 1;
                        }
                        if (this.enemyFrame[i] > (npc.groupIndexes[this.enemyAction[i]].length - 1)) {
                            this.enemyFrame[i] = npc.groupIndexes[this.enemyAction[i]].length - 1;
                            this.enemyActive[i] = false;
                        }
                        break;

                }
                break;
            // Type 2 sees further (180x50 on patrol, 150x50 while chasing) and attacks from 80x30
            // with its own attack animation. After the attack it rests in step -1 for about 21
            // frames before chasing again, and its stagger lasts six frames.
            case 2:
                switch (this.enemyAttackPhase[i]) {
                    case -1:
                        this.enemyAction[i] = 0;
                        if (this.enemyReactionDelay[i] % 2 == 0) {
                            this.enemyFrame[i] += 1;
                            if (this.enemyFrame[i] > 1) {
                                this.enemyFrame[i] = 0;
                            }
                        }

                        if (this.enemyReactionDelay[i] > 20) {
                            this.enemyReactionDelay[i] = 0;
                            this.enemyAttackPhase[i] = 1;

                        }
                        this.enemyReactionDelay[i] += 1;
                        break;

                    case 0:
                        this.enemyAction[i] = 0;
                        if (this.enemyReactionDelay[i] % 2 == 0) {
                            this.enemyFrame[i] += 1;
                            if (this.enemyFrame[i] > (npc.groupIndexes[this.enemyAction[i]].length - 1)) {
                                this.enemyFrame[i] = 0;
                            }
                            if (this.enemyFacing[i] == 1) {
                                if (isNpcBlocked(i)) {
                                    this.enemyFacing[i] = 0;
                                } else {
                                    this.enemyX[i] -= this.enemyMoveSpeed[i];
                                }
                            } else if (isNpcBlocked(i)) {
                                this.enemyFacing[i] = 1;
                            } else {
                                this.enemyX[i] += this.enemyMoveSpeed[i];
                            }

                            if ((this.enemyReactionDelay[i] > 20) && (npcCanSee(i, 180, 50))) {
                                this.enemyAttackPhase[i] = 1;

                                this.enemyReactionDelay[i] = 0;
                            }

                        }
                        this.enemyReactionDelay[i] += 1;
                        break;

                    case 1:
                        this.enemyAction[i] = 0;
                        if (this.enemyReactionDelay[i] % 2 == 0) {
                            this.enemyFrame[i] += 1;
                            if (this.enemyFrame[i] > (npc.groupIndexes[this.enemyAction[i]].length - 1)) {
                                this.enemyFrame[i] = 0;
                            }
                            if (this.enemyFacing[i] == 1) {
                                if (!isNpcBlocked(i)) {
                                    this.enemyX[i] -= this.enemyMoveSpeed[i];
                                }
                            } else if (!isNpcBlocked(i)) {
                                this.enemyX[i] += this.enemyMoveSpeed[i];
                            }

                            if (npcCanSee(i, 150, 50)) {
                                if (npcCanSee(i, 80, 30)) {
                                    this.enemyAttackPhase[i] = 2;

                                    this.enemyReactionDelay[i] = 0;
                                }
                            } else {
                                this.enemyAttackPhase[i] = 0;

                                this.enemyReactionDelay[i] = 0;
                            }

                        }
                        this.enemyReactionDelay[i] += 1;
                        if (this.enemyReactionDelay[i] > 100) {
                            this.enemyAttackPhase[i] = 0;

                            this.enemyReactionDelay[i] = 0;
                        }
                        break;

                    case 2:
                        this.enemyAction[i] = 1;

                        this.enemyReactionDelay[i] += 1;
                        this.enemyFrame[i] += 1;
                        if (this.enemyFrame[i] > (npc.groupIndexes[this.enemyAction[i]].length - 1)) {
                            this.enemyFrame[i] = 0;
                            this.enemyReactionDelay[i] = 0;
                            this.enemyAttackPhase[i] = -1;

                        }

                        // The hit is checked on the third attack frame against the longer 80x30
                        // reach.
                        if ((this.enemyReactionDelay[i] == 3) && npcCanSee(i, 80, 30)) {
                            npcAttack(i);
                        }
                        break;

                    case 3:
                        this.enemyAction[i] = 0;

                        this.enemyFrame[i] = 0;
                        this.enemyReactionDelay[i] += 1;

                        if (this.enemyReactionDelay[i] > 5) {
                            this.enemyAttackPhase[i] = 1;

                            this.enemyReactionDelay[i] = 0;
                            this.enemyHurt[i] = false;
                        }

                        break;

                    case 4:
                        this.enemyAction[i] = 2;

                        this.enemyReactionDelay[i] += 1;
                        if (this.enemyReactionDelay[i] % 2 == 0) {
                            this.enemyFrame[i] += 1;
                        }
                        if (this.enemyFrame[i] > (npc.groupIndexes[this.enemyAction[i]].length - 1)) {
                            this.enemyFrame[i] = npc.groupIndexes[this.enemyAction[i]].length - 1;
                            this.enemyActive[i] = false;
                        }
                        break;

                }
                break;
            // Type 4, the boss: idle until the player is within 180x50, then it rises through its
            // second animation and for 50 more frames, then moves into its firing step 5.
            case 4:
                switch (this.enemyAttackPhase[i]) {
                    case 0:
                        this.enemyAction[i] = 0;
                        this.enemyFrame[i] += 1;
                        if (this.enemyFrame[i] > (npc.groupIndexes[this.enemyAction[i]].length - 1)) {
                            this.enemyFrame[i] = 0;
                        }
                        if ((this.enemyReactionDelay[i] > 20) && (npcCanSee(i, 180, 50))) {
                            this.enemyAttackPhase[i] = 1;

                            this.enemyReactionDelay[i] = 0;
                        }
                        this.enemyReactionDelay[i] += 1;
                        break;

                    case 1:
                        this.enemyAction[i] = 1;
                        this.enemyFrame[i] += 1;
                        this.enemyY[i] -= 1;
                        if (this.enemyFrame[i] > (npc.groupIndexes[this.enemyAction[i]].length - 1)) {
                            this.enemyFrame[i] = 0;

                            this.enemyReactionDelay[i] = 0;

                            this.enemyAttackPhase[i] = 2;

                        }

                        break;

                    case 2:
                        this.enemyAction[i] = 2;

                        this.enemyFrame[i] += 1;
                        if (this.enemyFrame[i] > (npc.groupIndexes[this.enemyAction[i]].length - 1)) {
                            this.enemyFrame[i] = 0;
                        }

                        this.enemyY[i] -= 1;
                        this.enemyReactionDelay[i] += 1;
                        if (this.enemyReactionDelay[i] > 50) {
                            this.enemyAttackPhase[i] = 5;

                            this.enemyReactionDelay[i] = 0;
                        }

                        break;

                    // Step 3 does nothing for the boss, since hurtNpc never staggers it.
                    case 3:
                        break;

                    case 4:
                        // 首领被击败后坠落出屏幕即胜利
                        this.enemyAction[i] = 2;

                        // Falls using enemyMoveSpeed as a velocity in tenths growing by 15:
                        // starting at 2 it drops 0, 1, 3... pixels, drifting 2 pixels sideways.
                        // Leaving the bottom or right of the screen ends the game in victory.
                        int k = this.enemyMoveSpeed[i] / 10;
                        this.enemyMoveSpeed[i] += 15;
                        this.enemyY[i] += k;
                        if (this.enemyFacing[i] == 0) {
                            this.enemyX[i] += 2;
                        } else {
                            this.enemyX[i] -= 2;
                        }
                        if ((this.enemyX[i] + this.mapX >= screenWidth)
                                || (this.enemyY[i] + this.mapY >= screenHeight)) {
                            this.enemyActive[i] = false;
                            this.subState = 101;

                        }
                        break;

                    case 5:
                        this.enemyAction[i] = 2;

                        this.enemyFrame[i] += 1;
                        if (this.enemyFrame[i] > (npc.groupIndexes[this.enemyAction[i]].length - 1)) {
                            this.enemyFrame[i] = 0;

                        }

                        if (this.enemyFacing[i] == 1) {
                            if (!isNpcBlocked(i)) {
                                this.enemyX[i] -= this.enemyMoveSpeed[i];
                            }
                        } else if (!isNpcBlocked(i)) {
                            this.enemyX[i] += this.enemyMoveSpeed[i];
                        }

                        // Every 31 frames, with the player within 200x100, it fires two shots in
                        // opposite directions at a random sideways speed of 3..7 pixels per frame,
                        // each falling 8 pixels per frame.
                        if ((this.enemyReactionDelay[i] > 30) && (npcCanSee(i, 200, 100))) {
                            this.enemyReactionDelay[i] = 0;

                            int speedX = randomInt(5) + 3;
                            spawnEffect(20, this.enemyX[i], this.enemyY[i] - 30, speedX, 8, 0, "");
                            spawnEffect(20, this.enemyX[i], this.enemyY[i] - 30, -speedX, 8, 0, "");
                        }
                        this.enemyReactionDelay[i] += 1;

                        break;
                }
                break;
        }
    }

    /**
     * Updates active enemies only within 40 pixels horizontally and 20 vertically of the screen,
     * so distant ones stay frozen. Inactive slots count frames and non-boss ones respawn with the
     * same type at 1000 frames, about 70 seconds.
     */
    private void updateNpcs() {
        int i = 0;
        int j = 0;
        for (int k = 0; k < this.npcSpawnTiles[this.level - 1].length; k++) {
            if (this.enemyActive[k]) {
                i = this.enemyX[k] + this.mapX;
                j = this.enemyY[k] + this.mapY;
                if ((i <= -40) || (i >= screenWidth + 40) || (j <= -20)
                        || (j >= screenHeight + 20))
                    continue;
                updateNpc(k);
                continue;
            }

            // 死亡一段时间后重生（首领除外）
            if ((this.enemyReactionDelay[k] >= 1000) && (!this.enemyIsBoss[k])) {
                spawnNpc(this.enemyTypes[k], k);
            }
            this.enemyReactionDelay[k] += 1;
        }

    }

    /**
     * Draws active enemies near the screen from sprite sheet 10 + type, using the same margin as
     * updateNpcs.
     */
    private void drawNpcs(Graphics g) {
        int i = 0;
        int j = 0;
        for (int k = 0; k < this.npcSpawnTiles[this.level - 1].length; k++) {
            if (this.enemyActive[k]) {
                i = this.enemyX[k] + this.mapX;
                j = this.enemyY[k] + this.mapY;
                if ((i <= -40) || (i >= screenWidth + 40) || (j <= -20)
                        || (j >= screenHeight + 20))
                    continue;
                if (this.enemyFrame[k] < 0) {
                    this.enemyFrame[k] = 0;
                }
                int l = 0;
                switch (this.enemyTypes[k]) {
                    case 0:
                        l = 10;
                        break;

                    case 1:
                        l = 11;
                        break;

                    case 2:
                        l = 12;
                        break;
                    case 3:
                        l = 13;
                        break;
                    case 4:
                        l = 14;
                        break;
                }

                AnimationData npc = this.npcActors[this.enemyTypes[k]];
                npc.draw(g, this.sprites[l], i, j, npc.groupIndexes[this.enemyAction[k]][this.enemyFrame[k]],
                        this.enemyFacing[k]);

            }
        }

    }

    /**
     * On a load error the previous set has already been dropped, so npcActors stays null.
     */
    private void loadNpcActors(String s) {
        try {
            this.npcActors = null;
            this.npcActors = AnimationData.loadAnimations(s);
        } catch (Exception e) {
            System.out.println("load cae erro!");
        }
    }

    /**
     * Same as loadNpcActors for the player's animations; an error leaves playerActors null.
     */
    private void loadPlayerActors(String s) {
        try {
            this.playerActors = null;
            this.playerActors = AnimationData.loadAnimations(s);
        } catch (Exception e) {
            System.out.println("load cac erro!");
        }
    }

    /**
     * Takes damage from health. Falling below 0 starts a death; exactly 0 survives. With 20
     * health, a 20-point hit leaves 0 and hurts, and the next hit kills.
     */
    public final void loseLife(int i) {
        this.lives -= i;
        if (this.lives < 0) {
            this.pendingDeath = true;
            return;
        }
        this.pendingSpecialEvent = true;
    }

    /**
     * Applies a survived hit on the next frame. Standing or running players are knocked 4 pixels
     * away from their facing, or flush against a wall, and enter the hurt pose. In any other state
     * only the flag is cleared; the health is already gone.
     */
    private void handleHurt() {
        switch (this.playerMoveState) {
            case 0:
            case 1:
                this.playerActors[0].clearTypes();
                this.playerActors[0].addType(100);
                this.playerActors[0].collectBounds(0, 0, this.playerX, this.playerY, this.facingDirection);
                if (this.facingDirection == 0) {
                    if (this.playerActors[0].checkHit(1, -4, -4, this, true)) {
                        this.playerX = ((short) (this.contactX + (this.playerX - this.playerActors[0].bounds[0])
                                + this.tileWidth));
                    } else {
                        this.playerX -= 4;
                    }
                } else if (this.playerActors[0].checkHit(0, 4, -4, this, true)) {
                    this.playerX = ((short) (this.contactX
                            - (this.playerActors[0].bounds[2] - this.playerX)));
                } else {
                    this.playerX += 4;
                }

                this.playerMoveState = 9;
                this.spriteIndex = 0;
                this.pulseTimer = 0;

                break;
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
                this.pendingSpecialEvent = false;

                break;
        }

        this.pendingSpecialEvent = false;
    }

    /**
     * An enemy hit costs its attack power from npcTable, for example 7 health for type 0.
     */
    private void npcAttack(int i) {
        loseLife(this.enemyAttackPower[i]);
    }

    /**
     * Advances checkpointIndex to the first later checkpoint whose pixel position is on screen. It
     * indexes with mapIndex, which loadMap sets to the level number.
     */
    private void updateCheckpoint() {
        for (int i = this.checkpointIndex; i < this.checkpointTiles[this.mapIndex - 1].length; i++) {
            if ((this.checkpointTiles[this.mapIndex - 1][i][0] * this.tileWidth + this.mapX >= 0)
                    && (this.checkpointTiles[this.mapIndex - 1][i][0] * this.tileWidth + this.mapX <= screenWidth)
                    && (this.checkpointTiles[this.mapIndex - 1][i][1] * this.tileHeight + this.mapY >= 0)
                    && (this.checkpointTiles[this.mapIndex - 1][i][1] * this.tileHeight
                            + this.mapY <= screenHeight)) {
                this.checkpointIndex = ((byte) i);
                return;
            }
        }
    }

    /**
     * True when the tile lies inside this level's exit rectangle, inclusive on both ends.
     */
    private boolean isExitTile(int tileX, int tileY) {
        if ((tileX < this.doorTiles[this.level - 1][0]) || (tileX > this.doorTiles[this.level - 1][2])
                || (tileY < this.doorTiles[this.level - 1][1]) || (tileY > this.doorTiles[this.level - 1][3])) {
            return false;
        }
        return true;
    }

    /**
     * Death fall (state 8) starts with a downward speed of 40 tenths, about 4 pixels per frame.
     */
    private void startDeathFall() {
        this.playerMoveState = 8;
        this.spriteIndex = 0;
        this.pendingDeath = false;
        this.jumpVelocity = 40;
    }

    /**
     * Drops the player with rising speed until 30 pixels below the screen. Then a try is spent,
     * and either a respawn is requested or, with none left, the revive dialog opens. Both the
     * dialog and the respawn stop this from running again on the next frame.
     */
    private void updateDeathFall() {
        this.spriteIndex += 1;
        this.jumpVelocity += 20;
        this.playerY += this.jumpVelocity / 10;
        if (this.spriteIndex > (this.playerActors[0].groupIndexes[8].length - 1)) {
            this.spriteIndex = 0;
        }
        if (this.playerY + this.mapY > screenHeight + 30) {
            this.lifeCount -= 1;
            if (this.lifeCount < 1) {
                if (this.canContinue) {
                    openDialog("复活短信", this.smsTexts[3], (byte) 1);
                }
            } else {
                requestRespawn();
            }
        }
    }

    /**
     * Hanging from a bar (state 4). Left and right move 2 pixels along the bar while bar terrain
     * (28 or 27) continues that way and nothing blocks. Down lets go into a fall with bar grabs
     * disabled so it does not catch again at once.
     */
    private void updateHanging() {
        switch (actionkeys) {
            case 4:
                this.facingDirection = 0;
                this.spriteIndex += 1;
                if (this.spriteIndex > (this.playerActors[0].groupIndexes[4].length - 1)) {
                    this.spriteIndex = 0;
                }
                this.playerActors[0].clearTypes();
                this.playerActors[0].addType(100);
                this.playerActors[0].collectBounds(4, this.spriteIndex, this.playerX, this.playerY,
                        this.facingDirection);
                if ((this.playerActors[0].checkTerrain(28, 3, -4, 8, this, true))
                        || (this.playerActors[0].checkTerrain(27, 3, -4, 8, this, true))) {
                    if (!this.playerActors[0].checkHit(1, 2, 0, this, false)) {
                        this.playerX -= 2;
                    }

                }

                break;
            case 8:
                this.facingDirection = 1;
                this.spriteIndex += 1;
                if (this.spriteIndex > (this.playerActors[0].groupIndexes[4].length - 1)) {
                    this.spriteIndex = 0;
                }
                this.playerActors[0].clearTypes();
                this.playerActors[0].addType(100);
                this.playerActors[0].collectBounds(4, this.spriteIndex, this.playerX, this.playerY,
                        this.facingDirection);
                if ((this.playerActors[0].checkTerrain(28, 3, 4, 8, this, true))
                        || (this.playerActors[0].checkTerrain(27, 3, 4, 8, this, true))) {
                    if (!this.playerActors[0].checkHit(0, 2, 0, this, false)) {
                        this.playerX += 2;
                    }

                }

                break;
            case 32:
                // Flips the facing so the fall uses the mirrored pose.
                this.facingDirection = (facingDirection == 0 ? (byte) 1 : (byte) 0);
                this.barCheckEnabled = false;

                this.playerMoveState = 2;

                this.spriteIndex = 2;

                this.movementPhase = 3;
                this.jumpVelocity = 10;
                this.lungeSpeed = 0;
                break;
        }

    }

    /**
     * Defers the respawn to the next play frame, after the current update finishes.
     */
    private void requestRespawn() {
        this.resetPlayerState = true;
    }

    // 在最近的复活点重生
    private void resetLevelPlayer() {
        // Puts the player back at the current checkpoint (tile times the tile size) with full
        // health, standing and facing right, starts the blink and recentres the camera.
        resetPlayerStats();
        byte index = this.checkpointIndex;
        this.playerX = (short) (this.checkpointTiles[this.level - 1][index][0] * this.tileWidth);
        this.playerY = (short) (this.checkpointTiles[this.level - 1][index][1] * this.tileHeight);
        this.playerMoveState = 0;
        this.spriteIndex = 0;
        this.lungeSpeed = 0;
        this.jumpVelocity = 0;
        this.heartPulseEffect = true;
        this.resetPlayerState = false;
        this.facingDirection = 0;
        centerCamera();
    }

    /**
     * Panel drawn by the status effect: health and maximum, score and attack, in digit sprites
     * beside outlined labels.
     */
    private void drawStatusPanel(Graphics g, int x, int y) {
        resetClip(g);
        this.sprites[16].draw(g, x, y);
        drawOutlinedText(g, "生命:", x + 10, y + 2, 20, 16296517, 0);
        drawNumberSprite(g, String.valueOf(this.lives), x + 10 + 30, y + 6,
                this.sprites[52], 0);
        g.setColor(16296517);
        g.drawString("/", x + 80, y + 2, 20);
        drawNumberSprite(g, String.valueOf(this.maxLives), x + 80 + 15, y + 6,
                this.sprites[52], 0);
        resetClip(g);
        g.setColor(3342489);
        drawOutlinedText(g, "得分:", x + 4, y + 22, 20, 16296517, 0);
        drawNumberSprite(g, String.valueOf(this.score), x + 2 + this.charWidth * 3, y + 22 + 4, this.sprites[52], 0);
        drawOutlinedText(g, "攻击:", screenWidth >> 1, y + 22, 20, 16296517, 0);
        drawNumberSprite(g, String.valueOf(this.attackPower), screenWidth / 2 + 3 * this.charWidth, y + 22 + 4,
                this.sprites[52], 0);
    }

    /**
     * In-play HUD: tries, four health slots each worth maxLives / 4, the selected item with its
     * count, and the score right-aligned. With 100 maximum and 60 health, 60 * 4 / 100 = 2 slots
     * are full and the third shows 60 - 2 * 25 = 10, drawn 10 * 12 / 25 = 4 pixels wide.
     */
    private void drawHud(Graphics g) {
        resetClip(g);
        this.sprites[56].setFrame(0, 0, 21, 18);
        this.sprites[56].draw(g, 2, 0);
        this.sprites[2].draw(g, 24, 3);
        drawNumberSprite(g, String.valueOf(this.lifeCount), 33, 2, this.sprites[53], 20);
        // 四格血量
        for (int i = 0; i < 4; i++) {
            this.sprites[56].setFrame(21, 0, 12, 10);
            this.sprites[56].draw(g, 1 + 13 * i, 20);
        }
        // Fills whole slots over the empty ones drawn just before.
        for (int i = 0; i < this.lives * 4 / this.maxLives; i++) {
            this.sprites[56].setFrame(21, 10, 12, 10);
            this.sprites[56].draw(g, 1 + 13 * i, 20);
        }
        int rest = this.lives - this.lives * 4 / this.maxLives * (this.maxLives / 4);
        this.sprites[56].setFrame(21, 10, rest * 12 / (this.maxLives / 4), 10);
        this.sprites[56].draw(g, 1 + 13 * (this.lives * 4 / this.maxLives), 20);
        switch (this.itemIndex) {
            case -1:
                this.sprites[46].setFrame(59, 11, 12, 8);
                break;
            case 0:
                this.sprites[46].setFrame(0, 0, 25, 20);
                break;
            case 1:
                this.sprites[46].setFrame(25, 6, 12, 14);
                break;
            case 2:
                this.sprites[46].setFrame(37, 11, 21, 9);
                break;
        }
        this.sprites[46].draw(g, 80, 0);
        // The count is shown only for an item; the bare punch shows just its icon.
        if (this.itemIndex > -1) {
            this.sprites[2].draw(g, 105, 3);
            drawNumberSprite(g, String.valueOf(this.itemCounts[this.itemIndex][0]),
                    112, 2, this.sprites[53], 20);
        }
        // Anchor 24 makes drawNumberSprite end the text at x, right-aligning it.
        drawNumberSprite(g, String.valueOf(this.score), screenWidth - 2, 3,
                this.sprites[53], 24);
    }

    /**
     * Prepares level i (1..5): the player at its first checkpoint, all slots cleared, and a random
     * enemy type per spawn point (0 or 1 on levels 1 and 2, 2 or 3 later). The last point of level
     * 5 gets the boss. It then queues the map, saves progress and stops the music, which the next
     * play frame restarts.
     */
    private void initLevel(int i) {
        this.playerMoveState = 0;
        this.facingDirection = 0;
        this.checkpointIndex = 0;
        this.itemIndex = -1;
        this.onRope = false;
        this.playerX = (short) (this.checkpointTiles[i - 1][0][0] * 16);
        this.playerY = (short) (this.checkpointTiles[i - 1][0][1] * 16);
        for (int j = 0; j < 20; j++) {
            this.enemyActive[j] = false;
        }
        for (int j = 0; j < this.npcSpawnTiles[i - 1].length; j++) {
            switch (i) {
                case 1:
                case 2:
                    spawnNpc(randomInt(2), j);
                    break;
                case 3:
                case 4:
                    spawnNpc(randomInt(2) + 2, j);
                    break;
                case 5:
                    spawnNpc(randomInt(2) + 2, j);
                    break;
            }
        }
        // 第5关最后一个NPC为首领
        if (i == 5) {
            // The slot is cleared first because spawnNpc skips slots that are already active.
            this.enemyActive[this.npcSpawnTiles[i - 1].length - 1] = false;
            spawnNpc(4, this.npcSpawnTiles[i - 1].length - 1);
        }
        // Only records the level number here; the file is read later by updateLoading.
        loadMap(i);
        // Saving at each level start makes continue resume from the start of the reached level.
        saveGame();
        pauseMusic();
    }

    private void clearScreen(Graphics g) {
        resetClip(g);

        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Covers a rectangle with copies of an image, one extra row and column so the remainder is
     * covered, clipped to the rectangle; the clip is then reset to the full screen.
     */
    private static void tileFill(Graphics g, SpriteImage spriteimage, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        for (int row = 0; row < h / spriteimage.getHeight() + 1; row++) {
            for (int col = 0; col < w / spriteimage.getWidth() + 1; col++) {
                g.drawImage(spriteimage.image, x + col * spriteimage.getWidth(),
                        y + row * spriteimage.getHeight(), 20);
            }

        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a label image at (x, y) with the given Graphics anchor and centres text over it. 17 is
     * top-centre, 20 top-left, 36 bottom-left and 40 bottom-right, and the text is placed on the
     * image's centre 2 pixels below its top.
     */
    private void drawLabelSprite(Graphics g, SpriteImage spriteimage, int x, int y, String s,
            int color, int anchor) {
        int textX = 0;
        int textY = 0;
        switch (anchor) {
            case 17:
                textX = x;
                textY = y + 2;
                break;

            case 20:
                textX = x + spriteimage.getWidth() / 2;
                textY = y + 2;
                break;

            case 36:
                textX = x + spriteimage.getWidth() / 2;
                textY = y - spriteimage.getHeight() + 2;
                break;

            case 40:
                textX = x - spriteimage.getWidth() / 2;
                textY = y - spriteimage.getHeight() + 2;
                break;

        }

        resetClip(g);

        if (spriteimage != null) {
            g.drawImage(spriteimage.image, x, y, anchor);
        }
        g.setColor(color);
        g.drawString(s, textX, textY, 17);
    }

    /**
     * Draws the confirm icon (sprite 3) and the back icon (sprite 0) in the bottom corners when
     * requested. With leftOptionSoft, the flags and the sides swap together so each icon stays on
     * the key that performs it.
     */
    private void drawSoftKeyIcons(Graphics g, boolean flag, boolean flag1) {
        if (this.leftOptionSoft) {
            boolean swap = flag;
            flag = flag1;
            flag1 = swap;
        }
        if (flag) {
            if (this.leftOptionSoft) {
                this.sprites[0].draw(g, 0, screenHeight - this.sprites[0].getHeight());
            } else {
                this.sprites[3].draw(g, 0, screenHeight - this.sprites[3].getHeight());
            }
        }
        if (flag1) {
            if (this.leftOptionSoft) {
                this.sprites[3].draw(g, screenWidth - this.sprites[3].getWidth(),
                        screenHeight - this.sprites[3].getHeight());
            } else {
                this.sprites[0].draw(g, screenWidth - this.sprites[0].getWidth(),
                        screenHeight - this.sprites[0].getHeight());
            }
        }
    }

    /**
     * Draws soft-key labels at the bottom corners, swapping sides with leftOptionSoft. Callers
     * pass the literal "", and Java interns equal literals, so the != test skips an empty label.
     */
    private void drawSoftKeys(Graphics g, String s, String s1) {
        if (this.leftOptionSoft) {
            String swap = s;
            s = s1;
            s1 = swap;
        }
        if (s != "") {
            drawLabelSprite(g, this.sprites[1], 0, screenHeight, s, 5977873, 36);
        }
        if (s1 != "") {
            drawLabelSprite(g, this.sprites[1], screenWidth, screenHeight, s1, 5977873, 40);
        }
    }

    /**
     * Fixes the medium system font and measures it each frame; charWidth comes from one wide
     * glyph, used to size message lines.
     */
    private void setupFont(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        this.font_height = g.getFont().getHeight();
        this.charWidth = g.getFont().stringWidth("你");
    }

    /**
     * Intro sequence advanced by one step per frame through the post-increment: the first logo and
     * the loading images, then after at least 1.5 seconds the second logo, then after another 1.5
     * seconds the menu is loaded. The waits sleep the game thread inside paint.
     */
    private void drawIntro(Graphics g) {
        switch (this.subState++) {
            case 0:
                try {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    this.LogoImage = Image.createImage("/logo1.png");
                    // Shift binds looser than minus, so this centres the image: (screenWidth -
                    // width) >> 1.
                    if (this.showlogo)
                        g.drawImage(this.LogoImage, screenWidth - this.LogoImage.getWidth() >> 1,
                                screenHeight - this.LogoImage.getHeight() >> 1, 20);
                    this.logoStartTime = System.currentTimeMillis();

                    if (this.loadingBackground == null) {
                        this.loadingBackground = new SpriteImage(ImagePathTable.getImagePath(21));
                    }
                    if (this.loadingBar == null) {
                        this.loadingBar = new SpriteImage(ImagePathTable.getImagePath(22));
                    }
                } catch (Exception exception) {
                }
                break;
            case 1:
                try {
                    this.LogoImage = null;
                    try {
                        if (1500L - (System.currentTimeMillis() - this.logoStartTime) > 0L)
                            Thread.sleep(1500L - (System.currentTimeMillis() - this.logoStartTime));
                    } catch (Exception exception1) {
                    }
                    g.setColor(16777215);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                    this.LogoImage = Image.createImage("/logo2.png");
                    if (this.showlogo)
                        g.drawImage(this.LogoImage, screenWidth - this.LogoImage.getWidth() >> 1,
                                screenHeight - this.LogoImage.getHeight() >> 1, 20);
                    this.logoStartTime = System.currentTimeMillis();
                    System.gc();
                } catch (Exception exception2) {
                }
                break;
            case 2:
                try {
                    this.LogoImage = null;

                    this.mainMenuSelection = 0;
                    // Loads sprite group 0 with the thin-bar loading screen, then opens the menu
                    // at subState -2, which starts the story.
                    gotoLevel(0, 0, -2, 0, -1);
                    System.gc();
                    try {
                        if (1500L - (System.currentTimeMillis() - this.logoStartTime) > 0L)
                            Thread.sleep(1500L - (System.currentTimeMillis() - this.logoStartTime));
                    } catch (Exception exception3) {
                    }
                } catch (Exception exception4) {
                }
                break;
        }
    }

    /**
     * Returns 0..i-1: nextInt() % i lies between -(i-1) and i-1, and abs folds the negative half
     * over.
     */
    private int randomInt(int i) {
        return Math.abs(this.rand.nextInt() % i);
    }

    /**
     * Main-menu screens by subState: -2 starts the story effect, -1 waits for it to end and then
     * starts the title effect, and 0 shows the menu. 1 and 2 start a game (2 tries the save
     * first), 3 shows help, 4 credits, 5 sound, and 6 exits.
     */
    private void drawMenu(Graphics g) {
        switch (this.subState) {
            case -2:
                spawnEffect(102, 0, 0, 0, 0, 0, "");
                this.subState = -1;

                break;

            case -1:
                if (!this.effectsEnabled) {
                    this.subState = 0;
                    spawnEffect(101, -this.sprites[5].getWidth(), 25,
                            -this.sprites[8].getWidth(), 0, 0, "");
                }

                break;

            case 0:
                this.sprites[9].draw(g, 0, 0);

                // Six-frame cycle: the first three use one frame of the figure and the last three
                // the other.
                this.spriteState = (byte) (++this.spriteState % 6);
                if (this.spriteState < 3) {
                    this.sprites[6].setFrame(0, 0, 32, 37);
                    this.sprites[6].draw(g, 72, 88);
                } else {

                    this.sprites[6].setFrame(0, 38, 32, 36);
                    this.sprites[6].draw(g, 72, 89);
                }
                this.sprites[4].setFrame(0, 0, 78, 42);
                this.sprites[4].draw(g, 36, 36);
                this.sprites[4].setFrame(0, 42, 35, 25);
                this.sprites[4].draw(g, 135, 83);
                this.sprites[4].setFrame(35, 42, 24, 15);
                this.sprites[4].draw(g, 12, 102);
                if (!this.effectsEnabled) {
                    this.sprites[8].draw(g, (screenWidth - this.sprites[8].getWidth()) / 2, 0);
                }
                this.sprites[7].setFrame(0, 18 * this.mainMenuSelection, 60, 18);
                this.sprites[7].draw(g, 58, 180);
                drawArrows(g, screenWidth >> 1, 184, 82);
                // The menu takes keys only after the intro effects end and when no message is
                // shown.
                if ((!messageActive) && (!this.effectsEnabled))
                    switch (this.keypress) {
                        case -7:
                            // 连按右软键多次后关闭短信功能
                            this.tmp += 1;
                            if (this.tmp > 20)
                                this.canContinue = false;
                            this.keypress = 8888;
                            break;

                        case 53:
                        case -6:
                        case -5:
                            this.subState = (this.mainMenuSelection + 1);
                            this.keypress = 8888;
                            break;

                        // Left and right cycle through the six entries, wrapping at both ends.
                        case 4:
                            if (this.mainMenuSelection > 0) {
                                this.mainMenuSelection -= 1;
                            } else {
                                this.mainMenuSelection = 5;
                            }
                            this.keypress = 8888;
                            break;

                        case 8:
                            if (this.mainMenuSelection < 5) {
                                this.mainMenuSelection += 1;
                            } else {
                                this.mainMenuSelection = 0;
                            }
                            this.keypress = 8888;
                            break;
                    }

                // The right soft key during the intro effects skips them.
                if ((this.effectsEnabled) && (this.keypress == -7)) {

                    clearEffects();
                }
                break;
            // Both branches start the same way; the difference is inside startNewGame, which tries
            // loadSave only when subState is 2.
            case 1:
                startNewGame();
                gotoLevel(this.level, 1, 0, 0, 1);
                initLevel(this.level);
                break;
            case 2:
                startNewGame();
                gotoLevel(this.level, 1, 0, 0, 1);
                initLevel(this.level);
                break;
            case 3:
                drawScrollText(g, this.helpText);
                break;
            case 4:
                drawScrollText(g, this.creditsText);
                break;
            case 5:
                drawSoundMenu(g);
                break;
            case 6:
                running = false;
                break;
        }

    }

    /**
     * Pause menu drawn over the map with a tiled overlay. Up and down move the highlight with
     * wrap-around; confirm resumes, opens help or sound, or returns to the main menu through the
     * loading screen; the right soft key resumes.
     */
    private void drawPauseMenu(Graphics g) {
        drawTiles(g);
        tileFill(g, this.sprites[47], 0, 0, screenWidth, screenHeight);
        resetClip(g);

        int count = this.menuItems.length;

        for (int item = 0; item < this.menuItems.length; item++) {
            int indent = 0;
            if (item == this.menuIndex) {
                indent = 4;
            }
            drawLabelSprite(g, this.sprites[51], indent + (screenWidth >> 1), 30 + item * 22,
                    this.menuItems[item], 5977873, 17);
        }

        drawSoftKeyIcons(g, true, true);

        switch (this.keypress) {
            case -7:
                this.subState = 0;
                break;

            case 53:
            case -6:
                switch (this.menuIndex) {
                    case 0:
                        this.subState = 0;
                        break;

                    case 1:
                        this.subState = 5;
                        break;

                    case 2:
                        this.subState = 6;
                        break;

                    case 3:
                        gotoLevel(0, 0, 0, 0, 0);
                        break;

                }
                break;

            case 16:
                this.menuIndex = (this.menuIndex == 0 ? (byte) (count - 1) : (byte) (this.menuIndex - 1));
                break;

            case 32:
                this.menuIndex = ((byte) ((this.menuIndex + 1) % count));
                break;

        }

        this.keypress = 8888;
    }

    /**
     * Drops the map arrays and zeroes mapItems before the next map is read.
     */
    private void unloadMap() {
        this.tileMap = null;
        this.collisionMap = null;
        this.tileType = null;
        for (int i = 0; i < 15; i++) {
            for (int j = 0; j < 4; j++) {
                this.mapItems[i][j] = 0;
            }
        }
        System.gc();
    }

    /**
     * Reads /npc.npp: a record count, then per record a length-prefixed block that is skipped,
     * seven shorts and one byte, stored as the eight npcData columns. On an error npcData may be
     * left partly filled.
     */
    private void loadNpcData() {
        this.npcData = null;
        try {
            DataInputStream datainputstream = new DataInputStream(getClass()
                    .getResourceAsStream("/npc.npp"));
            this.npcData = new short[datainputstream.readInt()][8];

            for (int i = 0; i < this.npcData.length; i++) {
                datainputstream.skipBytes(datainputstream.readInt());
                this.npcData[i][0] = datainputstream.readShort();
                this.npcData[i][1] = datainputstream.readShort();
                this.npcData[i][2] = datainputstream.readShort();
                this.npcData[i][3] = datainputstream.readShort();
                this.npcData[i][4] = datainputstream.readShort();
                this.npcData[i][5] = datainputstream.readShort();
                this.npcData[i][6] = datainputstream.readShort();
                this.npcData[i][7] = datainputstream.readByte();
            }

            datainputstream.close();

        } catch (Exception exception) {
            System.out.println("load npp erro!");
        }
    }

    /**
     * Skips the fixed 14-byte map header: a short, two bytes and ten more bytes.
     */
    private static void skipMapHeader(DataInputStream datainputstream) throws Exception {
        datainputstream.readShort();
        datainputstream.readByte();
        datainputstream.readByte();
        for (int i = 0; i < 10; i++) {
            datainputstream.readByte();
        }
    }

    // 第一次调用只记录地图编号，真正载入在载入画面中完成
    private void loadMap(int levelNo) {
        // Two-step load. The first call (loadingState 0) only stores the level number. The second,
        // from updateLoading, reads map<n>.me3: header, width, height, tile size, then three bytes
        // per tile (graphic, collision, object code) in row order. Large decorations go to
        // nearNpcs and codes of 100 and up become map objects.
        if (this.loadingState == 0) {
            this.mapIndex = ((byte) levelNo);
            this.loadingState = 1;
            return;
        }
        // The old map, its decorations and its objects are released before the new arrays are
        // allocated.
        unloadMap();
        clearNearNpcs();
        clearMapObjects();
        try {
            String s = "map" + this.mapIndex + ".me3";
            InputStream inputstream = Normal.instance.getClass().getResourceAsStream(s);
            DataInputStream datainputstream = new DataInputStream(inputstream);

            AdventureCanvas.skipMapHeader(datainputstream);
            this.mapWidth = datainputstream.readByte();
            if (this.mapWidth < 0) {
                this.mapWidth = ((byte) (256 + this.mapWidth));
            }
            this.mapHeight = datainputstream.readByte();
            if (this.mapHeight < 0) {
                this.mapHeight = ((byte) (256 + this.mapHeight));
            }
            this.tileWidth = datainputstream.readByte();
            if (this.tileWidth < 0) {
                this.tileWidth = ((byte) (256 + this.tileWidth));
            }
            this.tileHeight = datainputstream.readByte();
            if (this.tileHeight < 0) {
                this.tileHeight = ((byte) (256 + this.tileHeight));
            }

            // Rounds up so a partly covered tile still counts: 176 / 16 gives 11 exactly, while
            // 17-pixel tiles would give 11.
            this.screenTilesW = ((byte) (screenWidth % this.tileWidth == 0 ? screenWidth
                    / this.tileWidth
                    : screenWidth / this.tileWidth + 1));
            this.screenTilesH = ((byte) (screenHeight % this.tileHeight == 0 ? screenHeight
                    / this.tileHeight
                    : screenHeight / this.tileHeight + 1));

            this.tilesPerRow = 16;
            this.tileMap = new byte[this.mapWidth][this.mapHeight];
            this.collisionMap = new byte[this.mapWidth][this.mapHeight];
            this.tileType = new byte[this.mapWidth][this.mapHeight];

            for (int y = 0; y < this.mapHeight; y++) {
                for (int x = 0; x < this.mapWidth; x++) {

                    this.tileMap[x][y] = datainputstream.readByte();

                    this.collisionMap[x][y] = datainputstream.readByte();

                    this.tileType[x][y] = datainputstream.readByte();

                    // isNpcLarge reads npcData, which is why updateLoading loads npcData before
                    // the map.
                    if ((this.tileType[x][y] > -1) && (this.tileType[x][y] < 100)
                            && (isNpcLarge(this.tileType[x][y]))) {
                        this.nearNpcs.addElement(new Point(x, y));
                    }

                    if (this.tileType[x][y] >= 100) {
                        this.mapObjects.addElement(new PlatformSprite(this.tileType[x][y],
                                x * this.tileWidth, y * this.tileHeight));
                    }
                }

            }
            datainputstream.close();
            System.gc();

        } catch (Exception exception) {
            System.out.println("load map have problem!");
            exception.printStackTrace();
        }

        // Runs even after a read error, so the camera still gets a position.
        centerCamera();
        this.loadingState = 0;

    }

    /**
     * Places the player one third from the left edge, clamped so the map never shows past its left
     * or right edge, and resets mapY to 0 for updateCamera to correct on the next frame.
     */
    private void centerCamera() {
        int mapPixelWidth = this.mapWidth * this.tileWidth;
        updateCameraTarget();
        if (this.cameraTargetX + this.mapX > screenWidth * 1 / 3) {
            this.mapX = (screenWidth * 1 / 3 - this.cameraTargetX);
            if (this.mapX + mapPixelWidth < screenWidth) {
                this.mapX = (screenWidth - mapPixelWidth);
            }
        } else if (this.cameraTargetX + this.mapX < screenWidth / 3) {
            this.mapX = (screenWidth / 3 - this.cameraTargetX);
            if (this.mapX > 0) {
                this.mapX = 0;
            }
        }
        this.mapY = 0;
    }

    /**
     * Per-frame camera. Facing right keeps the player one third from the left, leaving more view
     * ahead; facing left keeps them at two thirds. The switch between thirds slides half a tile
     * per frame. Vertically it keeps the player between one quarter and two thirds of the height.
     * Both axes are clamped to the map.
     */
    private void updateCamera() {
        // The framing side follows the facing only on the ground, or mid-jump near a screen edge,
        // so turning in the air does not swing the view.
        if ((this.playerMoveState == 0) || (this.playerMoveState == 1)
                || ((this.playerMoveState == 2)
                        && ((this.mapX + this.cameraTargetX <= this.tileWidth)
                                || (this.mapX + this.cameraTargetX >= screenWidth - this.tileWidth)))) {
            this.cameraSide = this.facingDirection;
        }

        if (this.playerMoveState != 8) {
            updateCameraTarget();
        }
        int mapPixelWidth = this.mapWidth * this.tileWidth;
        int mapPixelHeight = this.mapHeight * this.tileHeight;

        if (this.cameraSide == 0) {
            if (this.cameraTargetX + this.mapX > screenWidth / 3) {
                this.cameraCache = (screenWidth / 3 - this.cameraTargetX);
                // Slides 8 pixels per frame with 16-pixel tiles, stopping at the target.
                this.mapX -= (this.tileWidth >> 1);
                if (this.mapX <= this.cameraCache) {
                    this.mapX = this.cameraCache;
                }
                if (this.mapX + mapPixelWidth < screenWidth) {
                    this.mapX = (screenWidth - mapPixelWidth);
                }
            } else {
                this.mapX = (screenWidth / 3 - this.cameraTargetX);

                if (this.mapX > 0) {
                    this.mapX = 0;
                }
            }
        } else if (this.cameraTargetX + this.mapX < screenWidth * 2 / 3) {
            // Mirror of the right-facing case toward the two-thirds line, clamped at the map's
            // left edge.
            this.cameraCache = (screenWidth * 2 / 3 - this.cameraTargetX);
            this.mapX += (this.tileWidth >> 1);
            if (this.mapX >= this.cameraCache) {
                this.mapX = this.cameraCache;
            }
            if (this.mapX > 0) {
                this.mapX = 0;
            }
        } else {
            this.mapX = (screenWidth * 2 / 3 - this.cameraTargetX);
            if (this.mapX + mapPixelWidth < screenWidth)
                this.mapX = (screenWidth - mapPixelWidth);
        }

        // With 208-pixel height, the player is kept between y 52 and 138 on screen unless the map
        // edge is reached.
        if (this.cameraTargetY + this.mapY > screenHeight * 2 / 3) {
            this.mapY = (screenHeight * 2 / 3 - this.cameraTargetY);
            if (this.mapY + mapPixelHeight < screenHeight) {
                this.mapY = (screenHeight - mapPixelHeight);
            }
        } else if (this.cameraTargetY + this.mapY < screenHeight / 4) {
            this.mapY = (screenHeight / 4 - this.cameraTargetY);
            if (this.mapY > 0) {
                this.mapY = 0;
            }
        }
    }

    private void redrawBackground(Graphics g) {
        clearScreen(g);
    }

    /**
     * Elements are nulled before removal so the vector does not keep them reachable.
     */
    private void clearMapObjects() {
        for (int i = 0; i < this.mapObjects.size(); i++) {
            this.mapObjects.setElementAt(null, i);
        }
        this.mapObjects.removeAllElements();
    }

    private void clearVisibleNpcs() {
        for (int i = 0; i < this.visibleNpcs.size(); i++) {
            this.visibleNpcs.setElementAt(null, i);
        }
        this.visibleNpcs.removeAllElements();
    }

    private void clearNearNpcs() {
        for (int i = 0; i < this.nearNpcs.size(); i++) {
            this.nearNpcs.setElementAt(null, i);
        }
        this.nearNpcs.removeAllElements();
    }

    // 大于两格的NPC图块单独保存，以免出屏时不绘制
    private boolean isNpcLarge(int i) {
        // A decoration is large when its source rectangle exceeds two tiles in width or height;
        // such ones are kept in nearNpcs because their tile can be off screen while part of the
        // image is visible.
        if ((npcData[i][5] <= tileWidth * 2) && (npcData[i][6] <= tileHeight * 2)) {
            return false;
        }
        return true;
    }

    /**
     * Draws decorations: all large ones from nearNpcs, then the small on-screen ones collected by
     * drawTiles, each cut from sprite sheet 42 + column 7 and drawn at its tile plus the stored
     * offset.
     */
    private void drawNpcSprites(Graphics g) {
        int i = 0;
        for (i = 0; i < this.nearNpcs.size(); i++) {
            Point point = (Point) this.nearNpcs.elementAt(i);
            byte j = this.tileType[point.posX][point.posY];
            int k = -1;
            switch (npcData[j][7]) {
                case 0:
                    k = 42;
                    break;

                case 1:
                    k = 43;
                    break;

                case 2:
                    k = 44;
                    break;

                case 3:
                    k = 45;
                    break;

                case 4:
                    k = 46;
                    break;

            }
            if (k < 0)
                System.out.println("npc pic index is <0!");
            // Taken pickups (-128) and object codes are skipped here.
            if ((j <= -1) || (j >= 100)) {
                continue;
            }

            this.sprites[k].setFrame(npcData[j][3], npcData[j][4], npcData[j][5], npcData[j][6]);

            this.sprites[k].draw(g,
                    (point.posX * this.tileWidth + npcData[j][1] + this.mapX),
                    (point.posY * this.tileHeight + npcData[j][2] + this.mapY));
        }

        for (i = 0; i < this.visibleNpcs.size(); i++) {
            Point point = (Point) this.visibleNpcs.elementAt(i);

            byte j = this.tileType[point.posX][point.posY];

            int k = -1;
            switch (npcData[j][7]) {
                case 0:
                    k = 42;
                    break;

                case 1:
                    k = 43;
                    break;

                case 2:
                    k = 44;
                    break;

                case 3:
                    k = 45;
                    break;

                case 4:
                    k = 46;
                    break;

            }

            if (k < 0)
                System.out.println("npc pic index is <0!");
            if ((j <= -1) || (j >= 100)) {
                continue;
            }

            this.sprites[k].setFrame(npcData[j][3], npcData[j][4], npcData[j][5], npcData[j][6]);

            this.sprites[k].draw(g,
                    (point.posX * this.tileWidth + npcData[j][1] + this.mapX),
                    (point.posY * this.tileHeight + npcData[j][2] + this.mapY));
        }
    }

    /**
     * Draws the visible map. It clears this frame's decoration list, moves the camera, clears the
     * screen, then draws every tile in view plus a one-tile margin from tileset sprite 41 and
     * collects small decorations to draw.
     */
    private void drawTiles(Graphics g) {
        clearVisibleNpcs();

        updateCamera();

        redrawBackground(g);

        // First visible column from the camera offset: mapX -100 with 16-pixel tiles gives 6.
        int firstCol = -this.mapX / this.tileWidth;
        int firstRow = -this.mapY / this.tileHeight;

        int lastCol = firstCol + this.screenTilesW + 2;
        int lastRow = firstRow + this.screenTilesH + 2;

        for (int col = firstCol - 1; col < lastCol + 1; col++) {
            for (int row = firstRow - 1; row < lastRow + 1; row++) {
                if ((col < 0) || (col >= this.mapWidth) || (row < 0) || (row >= this.mapHeight)) {
                    continue;
                }

                if (this.tileMap[col][row] != -1) {
                    int tile = 0;
                    // Tile bytes are unsigned: -1 means no graphic, and other negative values
                    // stand for 128..255.
                    if ((tile = this.tileMap[col][row]) < 0) {
                        tile += 256;
                    }
                    // Source cell in a 16-wide tileset: tile 37 is column 5, row 2, that is (80,
                    // 32) with 16-pixel tiles.
                    int srcX = tile % this.tilesPerRow * this.tileWidth;
                    int srcY = tile / this.tilesPerRow * this.tileHeight;

                    this.sprites[41].setFrame(srcX, srcY, this.tileWidth, this.tileHeight);

                    this.sprites[41].draw(g, this.mapX + (col * this.tileWidth),
                            this.mapY + (row * this.tileHeight));
                }

                if ((this.tileType[col][row] > -1) && (this.tileType[col][row] < 100)
                        && !isNpcLarge(this.tileType[col][row])) {
                    this.visibleNpcs.addElement(new Point(col, row));
                }
            }

        }

    }

    /**
     * Restores a full-screen clip after drawing that clipped.
     */
    private static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // 用数字图片绘制字符串，每个字符按其编码在图中取位
    private void drawNumberSprite(Graphics g, String s, int x, int y,
            SpriteImage spriteimage, int anchor) {
        // Draws a digit string from a strip of ten equal glyphs for '0'..'9'. A one-character
        // String's hashCode is its character code, so glyph - 16 = code - 48 is the digit. The
        // image is shifted left by that many glyph widths under a one-glyph clip: '7' (55) shows
        // the eighth glyph. Anchor 24 right-aligns at x.
        int digitWidth = spriteimage.getWidth() / 10;
        for (int n = 0; n < s.length(); n++) {
            String ch = s.substring(n, n + 1);

            int code = ch.hashCode();
            int charX = n * (digitWidth + this.charSpacing) + x;
            if (anchor == 24) {
                charX -= s.length() * (digitWidth + this.charSpacing);
            }

            int glyph = code - 32;
            g.setClip(charX, y, digitWidth, spriteimage.getHeight());

            g.drawImage(spriteimage.image, charX - (glyph - 16) * digitWidth, y, 20);
        }

        resetClip(g);
    }

    /**
     * Loading screen, run every frame in state 88. From the second frame each call loads one
     * sprite, and on the frame where a map is pending it also loads the decoration table, both
     * animation sets and the map. When progress reaches 100 it enters the target state, and level
     * 3 gets its key placed on one of six fixed tiles at random.
     */
    private void updateLoading(Graphics g) {
        int progress = 0;
        if (this.subState == 1) {
            progress = loadProgress();

            // loadMap resets loadingState to 0, so this block runs once per load.
            if (this.loadingState == 1) {
                if (this.npcData == null) {
                    loadNpcData();
                }
                loadPlayerActors("/role.ac");
                loadNpcActors("/e.ac");
                loadMap(this.mapIndex);
            }

        }
        switch (this.loadKind) {
            case -1:
                clearScreen(g);
                drawOutlinedText(g, "载入中", screenWidth >> 1, screenHeight - this.font_height - 2,
                        17, 16767333, 12553259);
                g.setColor(12553259);
                g.drawRect(0, screenHeight - 3, screenWidth, 3);
                g.setColor(16767333);
                // Thin bar whose length is progress percent of the width.
                g.drawLine(1, screenHeight - 2, (screenWidth - 2) * progress / 100, screenHeight - 2);
                break;
            case 0:
                g.setColor(0);
                clearScreen(g);
                String str = "请稍等";
                for (int n = 0; n < progress / 10; n++) {
                    str += ".";
                }
                g.setColor(16777215);
                g.drawString(str, screenWidth - 60, screenHeight - 4, 36);
                break;

            case 1:
                clearScreen(g);

                try {
                    if (this.loadingBackground == null) {
                        this.loadingBackground = new SpriteImage(ImagePathTable.getImagePath(21));
                    }
                    if (this.loadingBar == null) {
                        this.loadingBar = new SpriteImage(ImagePathTable.getImagePath(22));
                    }
                } catch (Exception exception) {
                    System.out.println("load img erro!");
                }

                this.loadingBackground.draw(g, 0, 0);

                // Bar image: a 138x20 frame centred at five sixths of the height, filled up to 78
                // pixels by progress.
                this.loadingBar.setFrame(0, 0, 138, 20);
                this.loadingBar.draw(g, screenWidth - 138 >> 1, screenHeight * 5 / 6);
                this.loadingBar.setFrame(30, 21, 78 * progress / 100, 12);
                this.loadingBar.draw(g, 30 + (screenWidth - 138 >> 1), 6
                        + screenHeight * 5 / 6);

                break;
        }

        // The first frame shows 0 percent; loading starts on the next frame.
        this.subState = 1;
        if (progress == 100) {
            this.gameState = this.targetScreen;

            this.subState = this.targetSubState;

            // 第3关随机放置钥匙
            if ((this.level == 3) && (this.gameState == 1)) {
                this.facingDirection = 1;
                int j = randomInt(6);
                switch (j) {
                    case 0:
                        this.tileType[2][64] = 54;
                        break;
                    case 1:
                        this.tileType[2][73] = 54;
                        break;
                    case 2:
                        this.tileType[2][83] = 54;
                        break;
                    case 3:
                        this.tileType[58][86] = 54;
                        break;
                    case 4:
                        this.tileType[69][49] = 54;
                        break;
                    case 5:
                        this.tileType[38][55] = 54;
                        break;

                }
            }
        }

    }

    /**
     * Records what to load and where to go after, then switches to the loading state; nothing
     * loads until updateLoading runs on later frames.
     */
    private void gotoLevel(int levelNo, int screen, int nextSubState, int mode, int kind) {
        this.levelIndex = ((byte) levelNo);

        this.targetScreen = ((byte) screen);

        this.targetSubState = ((byte) nextSubState);

        this.loadMode = ((byte) mode);

        this.loadKind = ((byte) kind);
        this.gameState = 88;
        this.subState = 0;
        this.loadIndex = 0;
        System.out.println("level=" + levelNo);
    }

    /**
     * Loads a sprite only if its slot is empty, so ids repeated in a group cost nothing.
     */
    private void ensureSprite(int i) {
        if (this.sprites[i] == null)
            this.sprites[i] = new SpriteImage(ImagePathTable.getImagePath(i));
    }

    // 每帧载入一张图片，返回载入进度百分比
    private int loadProgress() {
        // Mode 0 first drops every sprite not in the target group to free memory, then falls
        // through to mode 1. Each call loads the next sprite of the group and returns loaded * 100
        // / size, reaching exactly 100 on the last: with the 13-entry menu group one sprite gives
        // 7 percent.
        switch (this.loadMode) {
            case 0:
                if (this.loadIndex == 0) {
                    for (int i = 0; i < spriteCount; i++) {
                        if (!inLevelSpriteList(i)) {
                            this.sprites[i] = null;
                        }
                    }
                }
            case 1:
                ensureSprite(this.spriteGroups[this.levelIndex][this.loadIndex]);
                this.loadIndex += 1;
                return this.loadIndex * 100 / this.spriteGroups[this.levelIndex].length;
            default:
                return 0;
        }
    }

    /**
     * Linear search of the target group for a sprite id.
     */
    private boolean inLevelSpriteList(int i) {
        for (int j = 0; j < this.spriteGroups[this.levelIndex].length; j++) {
            if (this.spriteGroups[this.levelIndex][j] == i) {
                return true;
            }

        }

        return false;
    }

}
