/*
 * Draws the game's canvas screens (intro, menus, help text, play field, high score table) and
 * switches the display to forms for score entry, login, messages, reset and upload results.
 * setScreen stores a screen number in screenState and sets full-screen mode, commands and the
 * current displayable; paint and keyPressed branch on that number and call the midlet for each
 * choice. In play, drawGame reads gameState and, when gridReady is set, traces filled cells into
 * outlines whose per-row crossings recordSpan stores and fillScanlines paints into fieldBuffer.
 * projectPoints passes coordinates through shared fieldX/fieldY and screenX/screenY fields.
 * loadImages and createMenus must run before painting.
 */
package unnamed;

import com.sonyericsson.erix.ErixMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// This class represents all screens of the game

public final class GameScreen extends Canvas {

    // Menu selections
    public int mainMenuIndex = 0;
    /**
     * Row highlighted in the language menu; keyPressed moves it with UP and DOWN, wrapping over
     * midlet.languageNames, and passes it to setLanguage on select.
     */
    public static int languageIndex = 0;
    /**
     * Index that Back restores in the language menu; drawLanguageMenu copies languageIndex into it
     * on the first paint after rememberSelection is set.
     */
    public static int savedLanguageIndex = 0;
    /**
     * Highlighted game mode, kept in 0..2 by the wrap in keyPressed and passed to setGameMode on
     * select.
     */
    public static int modeIndex = 0;
    /**
     * Highlighted settings entry, 0 or 1, passed to showMenuScreen on select.
     */
    public int settingsIndex = 0;
    /**
     * Highlighted sound entry, 0 or 1, passed to setSound on select; Back resets it from
     * savedSoundIndex.
     */
    public static int soundIndex = 0;
    /**
     * Copy of soundIndex taken by drawSoundMenu on the first paint after rememberSelection is set.
     */
    public static int savedSoundIndex = 0;

    // Help text scrolling
    public String[] lines;
    /**
     * Index in lines of the first help line drawn; keyPressed moves it in steps of 3 between 0 and
     * lines.length − 6.
     */
    public int scroll;
    /**
     * Number of help lines drawn from scroll; drawHelpScreen may lower it to the line count for
     * one language.
     */
    public int maxVisibleLines;
    /**
     * Whether drawHelpScreen shows the up and the down half of arrowImage; keyPressed updates both
     * after each scroll.
     */
    public boolean upScroll;
    public boolean downScroll;
    /**
     * Resource path read by loadImages.
     */
    public String arrowImageText;
    public Image arrowImage;

    // Menus
    public List mainMenuList;
    /**
     * Implicit lists built by createMenus. The canvas paints its own menus from the item arrays,
     * and these lists carry the select commands that clearCommands removes again.
     */
    public List languageList;
    public Form resetForm;
    public List settingsList;
    public List modeList;
    public List soundList;

    /**
     * Commands are created in createMenus with localized labels and attached by setScreen,
     * updateCommands and the form builders, so createMenus must run before any of those.
     */
    public Command backCommand;
    public Command uploadCommand;
    public Command menuCommand;
    public Command resetCommand;
    public Command yesCommand;
    public Command noCommand;
    public Command helpCommand;
    public Command okCommand;
    public Command exitCommand;
    public Command pauseCommand;
    public Command resumeCommand;
    public Command mainSelectCommand;
    public Command languageSelectCommand;
    public Command settingsSelectCommand;
    public Command modeSelectCommand;
    public Command soundSelectCommand;

    /**
     * scoreForm, loginForm, messageForm and resultsForm are what setScreen makes current for
     * screens 11, 16, 17 and 18; the last three are refilled rather than replaced on each visit.
     */
    public Form helpForm;
    public Form scoreForm;
    public Form loginForm;
    public Form messageForm;
    public Form resultsForm;
    public ErrorForm progressForm;

    /**
     * Game state read by paint in screen 5, drawGame, keyPressed, isNearEnemy, showNotify and
     * hideNotify; it must be set before screen 5 is shown, while showNotify and hideNotify check
     * it for null.
     */
    public GameLoop gameState;

    // Fireworks on the high score table
    private int fireworkFrame;
    /**
     * Set true when updateCommands gives the score table its OK command and false whenever
     * commands are cleared.
     */
    public boolean softKeysShown;

    /**
     * Score entry field limited to three characters; getInputText returns its text.
     */
    private TextField nameField;
    private StringItem scoreItem;
    private StringItem messageItem;
    public TextField userField;
    public TextField passwordField;
    private StringItem errorItem;
    private StringItem descriptionItem;
    private StringItem detailItem;
    private StringItem statusItem;
    /**
     * Toggled on each paint of the score table so the newly entered row alternates between black
     * and blue.
     */
    public boolean blinkOn;
    public StringItem resetText;

    // Screen states
    public int screenState;
    /**
     * Last screen passed to setScreen other than 3, starting at 1. setScreen hands it to
     * updateCommands before overwriting it, so there it names the screen being left.
     */
    public int previousScreen;
    /**
     * Whether mainMenuItems currently begins with the extra entry strings[9]; setScreen(2) uses it
     * to build that list only once.
     */
    public boolean continueAdded;
    /**
     * Localized texts from the midlet, addressed by fixed indices throughout; null after
     * releaseMenus.
     */
    public String[] strings;
    /**
     * Help text pages: paint in screen 3 increments timer and draws a new page when it reaches
     * delay + 1, then resets it to 0, so with delay 50 a page stays for 51 paints. keyPressed sets
     * timer to delay so the next paint draws at once.
     */
    public int delay;
    public int timer;
    private Image fireworksImg;
    /**
     * Owner midlet for callbacks and shared flags; releaseAll nulls it, which paint, showNotify
     * and hideNotify check.
     */
    private ErixMIDlet midlet;
    private Display display;

    // Intro
    private int[][] enemyData;
    /**
     * Rectangles {left, top, right, bottom} in 128-unit design coordinates with inclusive corners,
     * scaled in the constructor; intro phase 4 shows fieldBuffer only inside them.
     */
    private int[][] introBoxes;
    /**
     * Counts intro paints: up to 45 is phase 1, 46–90 phase 2, 91–165 phase 3, then phase 4;
     * reaching 225 sets midlet.introFinished.
     */
    private int introFrame;
    private int introPhase;
    /**
     * Counts calls so the intro sprites step once every third call of moveIntroSprites.
     */
    private int introStepCounter;
    /**
     * Phase 3 trail points: prev to cur is the segment just added to fieldBuffer, cur to next the
     * red lead line drawn on screen only.
     */
    private int prevX;
    private int prevY;
    private int curX;
    private int curY;
    private int nextX;
    private int nextY;
    /**
     * Position in introPaths: pathIndex chooses the polyline, pathStep the next point to read,
     * pathLength that polyline's point count.
     */
    private int pathIndex;
    private int pathLength;
    private int pathStep;
    /**
     * Intro polylines as {x, y} points in design units, scaled by the same rounding rule each time
     * a point is read.
     */
    private short[][][] introPaths;

    // Rendering
    public int width;
    public int height;
    /**
     * Inputs to projectPoints in field units (x 0..62, y 0..98). The score table reuses fieldX1
     * and fieldY1 as the pixel position of the fireworks.
     */
    private int fieldX1;
    private int fieldY1;
    private int fieldX2;
    private int fieldY2;
    /**
     * Per-point horizontal scale in 2^20 fixed point, filled by projectPoints from the row.
     */
    private long scale1;
    private long scale2;
    /**
     * Outputs of projectPoints in screen pixels; valid only until the next call overwrites them.
     */
    private int screenX1;
    private int screenY1;
    private int screenX2;
    private int screenY2;
    /**
     * Offscreen image of width × height holding the intro frames, the help page and, during play,
     * the layout with all filled areas; paint copies it to the screen.
     */
    private Image fieldBuffer;
    private Graphics fieldGraphics;
    /**
     * Sprite strip frame 0..8; frames are 20 px wide, so frame n is shown by shifting the image
     * 20·n px left under a 20-px clip.
     */
    private int animFrame;
    private int animTick;
    /**
     * Band index 0..2 chosen by drawGame from a pillar's field row; pillarRows maps each index to
     * the same value and pillarOffsets gives the image offset 0, 17 or 34 px.
     */
    private int pillarRow;
    private final byte[] pillarRows;
    private final byte[] pillarOffsets;
    private Image player;
    /**
     * Four piece sprite strips indexed by sprite number or piece kind minus one.
     */
    private Image[] pieceImgs;
    /**
     * Three layout backgrounds, of which drawLayout keeps at most one loaded.
     */
    private Image[] layoutImages;
    /**
     * Current layout background, drawn under the field and as the panel background.
     */
    private Image layoutImage;
    private Image livesImg;
    private Image pillarImg;
    /**
     * Frame and pace counters for the mode icon drawn by drawGame.
     */
    private int iconFrame;
    private int iconTick;
    private Image invisibleImg;
    private Image reversedImg;
    /**
     * True once the message for the current game state is on screen; paint in screen 5 does not
     * draw it again until a full field redraw clears the flag.
     */
    public boolean messageDrawn;
    /**
     * Fill colour of claimed areas for the current layout; drawLayout sets it and draws the field
     * outline one step off at layoutColor + 2.
     */
    private int layoutColor;
    private int panelTextColor;
    /**
     * Key code handled together with -7 as a back key in screens 2, 5, 6, 8, 9 and 10, and
     * together with -6 and -5 on the help screen.
     */
    private static int clearKeyCode = -11;
    /**
     * titleFont draws titles, soft keys, messages and the panel; menuFont the menu items and help
     * lines; consoleFont, picked by initFonts, the score table.
     */
    private Font titleFont;
    private Font menuFont;
    private Font consoleFont;

    // Layout of the high score table
    private int columnGap;
    /**
     * Left edge of the rank column; it keeps its default 0, and initFonts places startX2 to
     * startX4 from it.
     */
    private int startX1;
    private int startX2;
    private int startX3;
    private int startX4;
    /**
     * Right edge of the right-aligned score column, two pixels inside the screen.
     */
    private int scoreRight;
    /**
     * Help text layout built by setScreen(3): font height, lines per page, the end index of each
     * wrapped line and the index of the last line.
     */
    private int lineSpacing;
    private int linesPerPage;
    private int[] lineBreaks;
    private int lastLineIndex;
    public int scrollTextIndex;
    /**
     * Game state saved by hideNotify and restored by showNotify; -1 means nothing was saved, and
     * the game then resumes in state 9.
     */
    private int savedState;

    // Scanline fill buffers
    private int[][] scanOffsets;
    /**
     * Direction tag of the edge behind each crossing in scanOffsets, in the same slots; slot 0
     * repeats the count.
     */
    private byte[][] scanSides;
    /**
     * Slot 0 is the count, leaving room for 10 crossings per row; recordSpan widens a full row.
     */
    private static int maxSpans = 11;
    /**
     * The point where traceEdgeRegion' edge scan resumes between calls.
     */
    private int gridMinX;
    /**
     * Column counter of the scan along the top and bottom rows; gridMinX counts the rows of the
     * scan along the left and right columns. drawGame resets both to 1 before a refill.
     */
    private int gridMinY;

    /**
     * 47×57 status panel repainted by drawPanel only after a grid change and copied to the
     * top-left of the screen every frame.
     */
    private Image panelImage;
    private Graphics panelGraphics;

    /**
     * Soft key labels read by drawSoftKeys; set when createMenus runs.
     */
    public static String backText;
    public static String exitLabel;
    public static String pauseLabel;
    public static String resumeLabel;
    public static String selectLabel;
    /**
     * Main menu texts drawn by drawMainMenu and wrapped through by keyPressed; setScreen(2) may
     * replace this array with one that begins with strings[9].
     */
    public String[] mainMenuItems;
    public String[] modeItems;
    public String[] settingsItems;
    public String[] soundItems;
    /**
     * Name of the chosen language, compared with fixed names to nudge score table, help and
     * message layouts; keyPressed sets it when a language is chosen.
     */
    public static String currentLanguage;
    /**
     * Set when a settings entry is chosen; the next paint of the language or sound menu records
     * its index as the Back target and clears it.
     */
    public boolean rememberSelection;

    /**
     * Sets start values and allocates buffers but loads no images or strings, so loadImages and
     * createMenus must follow before any paint. Intro data is converted here from 128×128 design
     * units to the fixed 128×160 screen.
     */
    public GameScreen(ErixMIDlet midlet) {
        scroll = 0;
        // Six matches the lines.length − 6 limit keyPressed uses when scrolling.
        this.maxVisibleLines = 6;
        upScroll = false;
        downScroll = true;
        arrowImageText = "/arrowsVer.png";
        arrowImage = null;
        // A call to updateCommands before any other screen is recorded therefore sees 1, the
        // intro.
        previousScreen = 1;
        // timer starts equal to delay so the first help paint draws a page at once.
        delay = 50;
        timer = delay;

        // Each row holds current x, current y, step dx, step dy, final x, final y and a sprite
        // number. The sprite number is 0 for the player row and 1..4 for the piece images.
        // Positions are in 128×128 design units and are scaled below.
        enemyData = new int[][]{
            {0, 0, 0, -2, 98, 96, 0},
            {0, 0, -2, 2, 20, 55, 1},
            {0, 0, 1, 0, 48, 55, 2},
            {0, 0, 2, -2, 77, 55, 3},
            {0, 0, 2, 2, 105, 55, 4}
        };

        introBoxes = new int[][]{
            {9, 24, 20, 95},
            {21, 24, 32, 35},
            {21, 55, 26, 66},
            {21, 84, 32, 95},
            {37, 24, 48, 95},
            {49, 24, 56, 35},
            {56, 24, 61, 60},
            {62, 27, 65, 58},
            {49, 55, 56, 66},
            {54, 66, 61, 95},
            {62, 68, 65, 95},
            {70, 24, 81, 95},
            {88, 24, 99, 55},
            {105, 24, 116, 55},
            {88, 64, 99, 95},
            {105, 64, 116, 95},
            {96, 51, 108, 71}
        };

        introPhase = 1;

        // Eleven polylines walked in order during intro phase 3.
        introPaths = new short[][][]{
            {
                {8, 96}, {32, 96}, {32, 83}, {21, 83}, {21, 66}, {26, 66}, {26, 54}
            },
            {
                {49, 54}, {49, 36}, {56, 36}, {56, 54}, {49, 54}
            },
            {
                {37, 24}, {62, 24}, {62, 26}, {66, 26}, {66, 59}
            },
            {
                {88, 56}, {88, 24}, {100, 24}, {100, 51}, {104, 51}, {104, 24}, {117, 24}, {117, 56}, {109, 56}
            },
            {
                {66, 59}, {62, 59}, {62, 61}, {56, 61}, {56, 66}, {62, 66}, {62, 68}, {66, 68}
            },
            {
                {82, 96}, {69, 96}, {69, 24}
            },
            {
                {88, 96}, {88, 64}, {96, 64}, {96, 56}, {88, 56}
            },
            {
                {69, 24}, {82, 24}, {82, 96}
            },
            {
                {66, 68}, {66, 96}, {53, 96}, {53, 67}, {49, 67}, {49, 96}, {37, 96}, {37, 24}
            },
            {
                {26, 54}, {21, 54}, {21, 36}, {32, 36}, {32, 24}, {8, 24}, {8, 96}
            },
            {
                {109, 56}, {109, 64}, {117, 64}, {117, 96}, {104, 96}, {104, 71}, {100, 71}, {100, 96}, {88, 96}
            }
        };

        // Band values and image offsets indexed by the pillar band drawGame picks.
        pillarRows = new byte[]{0, 1, 2};
        pillarOffsets = new byte[]{0, 17, 34};
        // Four slots for the sprite numbers 1..4 used in enemyData and for piece kinds.
        pieceImgs = new Image[4];
        rememberSelection = false;
        fireworkFrame = 1;
        introFrame = 0;
        introPhase = 1;
        introStepCounter = 0;
        animFrame = 0;
        pillarRow = 0;
        messageDrawn = false;

        // Initialize graphics
        this.midlet = midlet;
        display = Display.getDisplay(this.midlet);

        // The screen size is fixed here rather than read from getWidth and getHeight; every buffer
        // and intro scale below depends on these two values.
        width = 128;
        height = 160;
        // fieldGraphics keeps its colour and font between frames, which drawIntroFrame and
        // drawGame rely on when they set a colour once and draw with it later.
        fieldBuffer = Image.createImage(width, height);
        fieldGraphics = fieldBuffer.getGraphics();
        // The panel image size matches the clip drawPanel sets.
        panelImage = Image.createImage(47, 57);
        panelGraphics = panelImage.getGraphics();

        // One list of crossings per screen row: slot 0 is the count, the slots after it x values.
        scanOffsets = new int[height][maxSpans];
        scanSides = new byte[height][maxSpans];

        // Scale the intro coordinates to the screen size
        for (int i = 0; i < enemyData.length; i++) {
            // Adding 64 before the shift by 7 rounds x·size/128 to nearest. Final y 96 of row 0
            // becomes (96·160 + 64) >> 7 = 120; x values stay the same at width 128.
            enemyData[i][4] = enemyData[i][4] * width + 64 >> 7;
            enemyData[i][5] = enemyData[i][5] * height + 64 >> 7;
        }

        for (int i = 0; i < introBoxes.length; i++) {
            introBoxes[i][0] = introBoxes[i][0] * width + 64 >> 7;
            introBoxes[i][1] = introBoxes[i][1] * height + 64 >> 7;
            introBoxes[i][2] = introBoxes[i][2] * width + 64 >> 7;
            introBoxes[i][3] = introBoxes[i][3] * height + 64 >> 7;
        }

        savedState = -1;

        // Set animation initial values
        for (int i = 0; i < enemyData.length; i++) {
            // Each sprite starts 30 steps before its final point, since 90 / 3 is 30. Phases 1 and
            // 2 cover paints 0–90, 91 calls to moveIntroSprites that step every third call, so
            // exactly 30 steps bring each sprite to its final point. Row 0 starts at y 120 + 60 =
            // 180, below the screen, and rises 2 px per step.
            enemyData[i][0] = enemyData[i][4] - enemyData[i][2] * 90 / 3;
            enemyData[i][1] = enemyData[i][5] - enemyData[i][3] * 90 / 3;
        }

        pathIndex = 0;
        pathLength = introPaths[pathIndex].length;
        pathStep = 0;

        // The first point of the first path, {8, 96}, scales to (8, 120); prev and cur start there
        // so the first trail segment has zero length.
        nextX = introPaths[pathIndex][pathStep][0] * width + 64 >> 7;
        nextY = introPaths[pathIndex][pathStep][1] * height + 64 >> 7;
        prevX = curX = nextX;
        prevY = curY = nextY;

        iconFrame = 0;
        iconTick = 0;
    }

    // Pick the largest font that fits the high score columns
    private void initFonts() {
        // Measures the four column headers and the six-digit sample "888888" for the score column.
        // The five widths leave four gaps; the loop tries large, medium and small bold monospace
        // fonts and keeps the first whose gap is at least 6 px, or small in any case.
        String[] fontStrings = {strings[79], strings[80], strings[81], strings[82], "888888"};
        int fontSizeIndex = -1;
        columnGap = 0;

        while (columnGap < 6) {
            if (fontSizeIndex == -1) {
                fontSizeIndex = Font.SIZE_LARGE;
            } else if (fontSizeIndex == Font.SIZE_LARGE) {
                fontSizeIndex = Font.SIZE_MEDIUM;
            } else if (fontSizeIndex == Font.SIZE_MEDIUM) {
                fontSizeIndex = Font.SIZE_SMALL;
            }

            consoleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, fontSizeIndex);

            // Example: widths summing to 112 on a 128-px screen give (128 − 112) / 4 = 4, below 6,
            // so the next smaller size is tried.
            columnGap = (width - (consoleFont.stringWidth(fontStrings[0]) + consoleFont.stringWidth(fontStrings[1])
                    + consoleFont.stringWidth(fontStrings[2]) + consoleFont.stringWidth(fontStrings[3])
                    + consoleFont.stringWidth(fontStrings[4]))) / 4;

            if (fontSizeIndex == Font.SIZE_SMALL) {
                break;
            }
        }

        // A zero or negative gap, possible with the small font, becomes 2 so columns still step
        // right; gaps of 1 to 5 are kept.
        if (columnGap <= 0) {
            columnGap = 2;
        }
        // Each column starts after the previous header's width plus the gap; the score column is
        // right-aligned at scoreRight instead.
        startX2 = startX1 + consoleFont.stringWidth(fontStrings[0]) + columnGap;
        startX3 = startX2 + consoleFont.stringWidth(fontStrings[1]) + columnGap;
        startX4 = startX3 + consoleFont.stringWidth(fontStrings[2]) + columnGap;
        scoreRight = width - 2;
    }

    private void updateIntroPlayer() {
        // The point at pathStep becomes the new lead end, then pathStep moves on, so pathStep
        // equal to pathLength means the path's last point is already the target.
        nextX = introPaths[pathIndex][pathStep][0] * width + 64 >> 7;
        nextY = introPaths[pathIndex][pathStep][1] * height + 64 >> 7;
        pathStep++;
    }

    private void transitionToNextPath() {
        // Called by drawIntroFrame only while a later path exists. Setting prev and cur to the new
        // first point too makes the next trail segment zero length, so no line joins two paths.
        pathIndex++;
        pathLength = introPaths[pathIndex].length;
        pathStep = 0;

        nextX = introPaths[pathIndex][0][0] * width + 64 >> 7;
        nextY = introPaths[pathIndex][0][1] * height + 64 >> 7;
        prevX = curX = nextX;
        prevY = curY = nextY;
    }

    private void moveIntroSprites() {
        // Counter values 1, 2, 3 end with a move on the third call, after which it restarts at 0;
        // the sprites therefore step every third paint.
        introStepCounter++;
        if (introStepCounter > 2) {
            for (int i = 0; i < enemyData.length; i++) {
                enemyData[i][0] += enemyData[i][2];
                enemyData[i][1] += enemyData[i][3];
            }
            introStepCounter = 0;
        }
    }

    private void advanceAnimation() {
        // animTick reaches 1 on every call, so animFrame advances once per call through 0..8 and
        // wraps.
        animTick++;
        if (animTick == 1) {
            animFrame++;
            if (animFrame == 9) {
                animFrame = 0;
            }
            animTick = 0;
        }
    }

    private void drawIntroPieces() {
        // Starts at 1 because row 0 is the player, which is drawn with the player image. The
        // sprite number minus one indexes pieceImgs.
        for (int i = 1; i < enemyData.length; i++) {
            // The 20×13 clip at (x − 13, y) shows one frame of the strip; shifting the image
            // 20·animFrame px left selects it, so frame 3 draws the strip 60 px left.
            fieldGraphics.setClip(enemyData[i][0] - 13, enemyData[i][1], 20, 13);
            fieldGraphics.drawImage(pieceImgs[enemyData[i][6] - 1], enemyData[i][0] - animFrame * 20 - 13,
                    enemyData[i][1], Graphics.TOP | Graphics.LEFT);
        }

        // Clip reset so the next fill covers the whole buffer.
        fieldGraphics.setClip(0, 0, width, height);
    }

    private void drawIntroFrame(Graphics graphics) {
        // Example: introFrame 46 gives phase 2 and 91 gives phase 3, the same paint on which the
        // colours below change.
        if (introFrame <= 45) {
            introPhase = 1;
        } else if (introFrame <= 90) {
            introPhase = 2;
        } else if (introFrame <= 165) {
            introPhase = 3;
        } else {
            introPhase = 4;
        }

        // Colours change at each phase boundary, and phase 3 sets its lead line's red again on
        // every frame. The fieldGraphics colour set at 91 draws the trail, and the one set at 166
        // fills fieldBuffer in phase 4.
        if (introFrame == 91) {
            graphics.setColor(0xFF0000);
            fieldGraphics.setColor(0xDE49FF);
        } else if (introFrame == 166) {
            graphics.setColor(0);
            fieldGraphics.setColor(0x4AC7F7);
        }

        // Each phase 3 paint appends the segment from the previous lead end to the current one to
        // fieldBuffer, so the trail lags one step behind the red lead line.
        if (introPhase == 3) {
            prevX = curX;
            prevY = curY;
            curX = nextX;
            curY = nextY;
            fieldGraphics.drawLine(prevX, prevY, curX, curY);
            graphics.drawImage(fieldBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

            // Once the last path is used up, next stays put and the lead stops at its final point
            // for the rest of phase 3.
            if (pathStep < pathLength) {
                updateIntroPlayer();
            } else if (pathIndex < introPaths.length - 1) {
                transitionToNextPath();
            }

            // The screen's colour does not last from one paint to the next, so the lead line's
            // red is set on every frame.
            graphics.setColor(0xFF0000);
            // The lead line and player go straight to the screen, not into fieldBuffer, so the
            // next copy of the buffer erases them.
            graphics.drawLine(curX, curY, nextX, nextY);
            graphics.setClip(nextX - 13, nextY - 13, 20, 13);
            graphics.drawImage(player, nextX - 13, nextY - 13, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, width, height);
        } else {
            // Phases 1, 2 and 4 clear fieldBuffer and redraw the pieces on every frame.
            fieldGraphics.fillRect(0, 0, width, height);

            // Sprites move only in phases 1 and 2; in phase 4 they stay at their final points
            // while still animating.
            if (introPhase == 1 || introPhase == 2) {
                moveIntroSprites();
            }

            advanceAnimation();
            drawIntroPieces();

            if (introPhase == 4) {
                // Phase 4 fills the screen first, then copies fieldBuffer through each box's clip.
                // Box corners are inclusive, hence the + 1: box {9, 24, 20, 95} scales to x 9..20,
                // y 30..119, a 12 × 90 clip.
                graphics.fillRect(0, 0, width, height);
                for (int i = 0; i < introBoxes.length; i++) {
                    graphics.setClip(introBoxes[i][0], introBoxes[i][1], introBoxes[i][2] - introBoxes[i][0] + 1,
                            introBoxes[i][3] - introBoxes[i][1] + 1);
                    graphics.drawImage(fieldBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                graphics.drawImage(fieldBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            // The player, row 0 of enemyData, is drawn straight to the screen from its own strip
            // with the same frame shift as the pieces.
            if (introPhase == 2 || introPhase == 4) {
                graphics.setClip(enemyData[0][0] - 13, enemyData[0][1] - 13, 20, 13);
                graphics.drawImage(player, enemyData[0][0] - 13 - animFrame * 20, enemyData[0][1] - 13,
                        Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, width, height);
            }
        }

        introFrame++;
        // At 225 the midlet is told the intro is over and animTick starts from 0 for the game.
        if (introFrame == 225) {
            midlet.introFinished = true;
            animTick = 0;
        }
    }

    public final void loadImages() {
        // All resources load in one try block: the first failure prints its stack trace and leaves
        // every later image null, including the layoutImages array created last.
        try {
            titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

            // fieldGraphics keeps titleFont, and setScreen(3) measures the help text with it.
            fieldGraphics.setFont(titleFont);
            player = Image.createImage("/Erix.png");
            pieceImgs[0] = Image.createImage("/Enemy1.png");
            pieceImgs[1] = Image.createImage("/Enemy2.png");
            pieceImgs[2] = Image.createImage("/Enemy3.png");
            pieceImgs[3] = Image.createImage("/Enemy4.png");
            arrowImage = Image.createImage(arrowImageText);

            fireworksImg = Image.createImage("/Fireworks.png");

            livesImg = Image.createImage("/Life.png");
            pillarImg = Image.createImage("/Pillar.png");
            invisibleImg = Image.createImage("/Invisible.png");
            reversedImg = Image.createImage("/Reversed.png");
            layoutImages = new Image[3];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void createMenus() {
        // loadLanguage must fill localizedStrings first. strings keeps a reference to that array,
        // and every label below comes from a fixed index, so the order of entries in the language
        // data is part of this code.
        midlet.loadLanguage();
        strings = midlet.localizedStrings;

        // Create commands
        backCommand = new Command(strings[32], Command.BACK, 1);
        // Static label copies let drawSoftKeys paint soft keys without the Command objects.
        backText = strings[32];
        okCommand = new Command(strings[34], Command.OK, 1);

        exitCommand = new Command(strings[72], Command.BACK, 1);
        exitLabel = strings[72];
        pauseCommand = new Command(strings[36], Command.OK, 1);
        pauseLabel = strings[36];
        resumeCommand = new Command(strings[37], Command.OK, 1);
        resumeLabel = strings[37];
        uploadCommand = new Command(strings[14], Command.HELP, 2);
        resetCommand = new Command(strings[15], Command.HELP, 3);

        // menuCommand reuses the back label strings[32] as a separate Command, so removing one
        // from a displayable leaves the other.
        menuCommand = new Command(strings[32], Command.BACK, 1);
        yesCommand = new Command(strings[40], Command.OK, 1);
        noCommand = new Command(strings[41], Command.BACK, 1);
        helpCommand = new Command(strings[59], Command.HELP, 4);
        // All five select commands share the label strings[78]; each becomes its list's select
        // command at the end of this method.
        mainSelectCommand = new Command(strings[78], Command.SCREEN, 1);
        selectLabel = strings[78];
        languageSelectCommand = new Command(strings[78], Command.SCREEN, 1);
        settingsSelectCommand = new Command(strings[78], Command.SCREEN, 1);
        modeSelectCommand = new Command(strings[78], Command.SCREEN, 1);
        soundSelectCommand = new Command(strings[78], Command.SCREEN, 1);

        // Main menu
        String[] mainMenuItems = {strings[0], strings[1], strings[2], strings[3], strings[4]};
        this.mainMenuItems = mainMenuItems;
        mainMenuList = new List(strings[5], List.IMPLICIT, mainMenuItems, null);

        // Language list
        languageList = new List(strings[21], List.IMPLICIT, midlet.languageNames, null);

        // Settings menu
        String[] settingsItems = {strings[11], strings[12]};
        settingsList = new List(strings[52], List.IMPLICIT, settingsItems, null);

        // Mode list
        String[] gameModeItems = {strings[6], strings[7], strings[8]};
        this.settingsItems = settingsItems;
        this.modeItems = gameModeItems;
        modeList = new List(strings[10], List.IMPLICIT, gameModeItems, null);

        // Sound menu
        String[] soundItems = {strings[22], strings[23]};
        soundList = new List(strings[24], List.IMPLICIT, soundItems, null);
        this.soundItems = soundItems;

        // Reset question
        resetForm = new Form(strings[38]);
        resetText = new StringItem(strings[39], "");
        resetForm.append(resetText);
        resetForm.addCommand(yesCommand);
        resetForm.addCommand(noCommand);

        // Help text
        helpForm = new Form(strings[13]);
        helpForm.append(strings[46]);

        // Player score and name
        scoreItem = new StringItem(strings[25], "");
        // Names are at most three characters of any input.
        nameField = new TextField(strings[26], "", 3, TextField.ANY);
        scoreForm = new Form(strings[35]);

        scoreForm.append(scoreItem);
        scoreForm.append(nameField);

        // Null arguments give the default texts strings[56] and strings[61] in the login and
        // message forms.
        buildLoginForm(null, null);
        buildMessageForm(null);
        buildResultsForm();

        // With a saved game the flag is cleared so the next setScreen(2) prepends strings[9];
        // without one it is left, and setScreen(2) resets it there.
        if (midlet.hasSavedGame) {
            continueAdded = false;
        }
        mainMenuList.setSelectCommand(mainSelectCommand);
        languageList.setSelectCommand(languageSelectCommand);
        settingsList.setSelectCommand(settingsSelectCommand);
        modeList.setSelectCommand(modeSelectCommand);
        soundList.setSelectCommand(soundSelectCommand);
    }

    public final void drawLayout(int level) {
        // Levels 1–8, 9–16 and 17 onwards use layout images 1, 2 and 3, and only the current one
        // stays referenced. The index (level − 1) / 8 must agree with these branches, so 17
        // gives index 2. Values outside 1..24 make the draw fail, and every exception here is
        // silently ignored.
        try {
            if (level >= 1 && level < 9) {
                if (layoutImages[0] == null) {
                    layoutImages[0] = Image.createImage("/Layout1.png");
                }
                layoutImages[1] = null;
                layoutImages[2] = null;
                this.layoutColor = 0xFFE260;
            } else if (level >= 9 && level < 17) {
                if (layoutImages[1] == null) {
                    layoutImages[1] = Image.createImage("/Layout2.png");
                }
                layoutImages[0] = null;
                layoutImages[2] = null;
                this.layoutColor = 0x78AFF3;
            } else {
                if (layoutImages[2] == null) {
                    layoutImages[2] = Image.createImage("/Layout3.png");
                }
                layoutImages[0] = null;
                layoutImages[1] = null;
                this.layoutColor = 0xACED35;
            }

            panelTextColor = 0xFFFFFF;
            layoutImage = layoutImages[(level - 1) / 8];

            // The layout is drawn over the whole buffer, wiping earlier fills, and the outline
            // colour is one step from the fill: 0xFFE260 + 2 is 0xFFE262.
            fieldGraphics.drawImage(layoutImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            fieldGraphics.setColor(layoutColor + 2);

            // Outline of the playing field
            fieldX1 = 0;
            // The four sides of the field rectangle from (0, 0) to (62, 98), each projected in
            // mode 2 and drawn into fieldBuffer.
            fieldY1 = 0;
            fieldX2 = 62;
            fieldY2 = 0;
            projectPoints((byte) 2);
            fieldGraphics.drawLine(screenX1, screenY1, screenX2, screenY2);

            fieldX1 = 62;
            fieldY1 = 0;
            fieldX2 = 62;
            fieldY2 = 98;
            projectPoints((byte) 2);
            fieldGraphics.drawLine(screenX1, screenY1, screenX2, screenY2);

            fieldX1 = 62;
            fieldY1 = 98;
            fieldX2 = 0;
            fieldY2 = 98;
            projectPoints((byte) 2);
            fieldGraphics.drawLine(screenX1, screenY1, screenX2, screenY2);

            fieldX1 = 0;
            fieldY1 = 98;
            fieldX2 = 0;
            fieldY2 = 0;
            projectPoints((byte) 2);
            fieldGraphics.drawLine(screenX1, screenY1, screenX2, screenY2);
        } catch (Exception e) {
        }
    }

    // Show a screen
    public final void setScreen(int screen) {
        // screenState changes first, so updateCommands and paint see the new screen. Cases 6, 8,
        // 9, 10 and 12 leave the current displayable as it is, and numbers without a case only
        // record the state.
        screenState = screen;
        switch (screen) {
            case 1:
                // Intro: fieldGraphics gets the background colour that intro phases 1 and 2 use to
                // clear fieldBuffer.
                setFullScreenMode(true);
                fieldGraphics.setColor(0x4AC7F7);
                display.setCurrent(this);
                midlet.checkVisibility = false;
                repaint();
                break;

            case 2:
                setFullScreenMode(true);
                // The strings[9] entry is prepended once; continueAdded keeps later visits from
                // rebuilding it. Without a saved game the five-entry list is rebuilt every time.
                if (midlet.hasSavedGame) {
                    if (!continueAdded) {
                        mainMenuItems = new String[]{strings[9], strings[0], strings[1], strings[2], strings[3], strings[4]};
                        continueAdded = true;
                    }
                } else {
                    continueAdded = false;
                    mainMenuItems = new String[]{strings[0], strings[1], strings[2], strings[3], strings[4]};
                }
                midlet.exitOnBack = false;
                display.setCurrent(this);
                // Entering the main menu clears any saved game state, so a later showNotify starts
                // a live game in state 9.
                savedState = -1;
                updateCommands(previousScreen);
                midlet.checkVisibility = true;
                softKeysShown = false;
                repaint();
                break;

            case 3:
                setFullScreenMode(false);
                midlet.checkVisibility = false;
                // The help text screen removes every canvas command and shows only back, whatever
                // screen came before.
                removeCommand(pauseCommand);
                removeCommand(backCommand);
                removeCommand(resumeCommand);
                removeCommand(okCommand);
                removeCommand(uploadCommand);
                removeCommand(resetCommand);
                removeCommand(menuCommand);
                addCommand(backCommand);
                setCommandListener(midlet);
                // Lays strings[46] out for paint: a line ends at the last space that still fits
                // the width, at a '#' or at the end; lineBreaks[k] is where line k ends.
                lineSpacing = fieldGraphics.getFont().getHeight();
                // Example: a 13-px font gives (160 − 3) / 16 = 9 lines per page, each 16 px apart
                // in paint.
                linesPerPage = (height - 3) / (lineSpacing + 3);
                // One slot per character plus one is enough, since every break lies on a distinct
                // space, '#' or the end.
                lineBreaks = new int[strings[46].length() + 1];
                lastLineIndex = -1;
                // i runs one past the end and reads a '#' there, so the last line is always
                // closed. Example "aa bb cc" too wide to fit: at the end the width check breaks at
                // the space at 5, then at the sentinel at 8, giving "aa bb" and "cc".
                for (int i = 0, lineStart = 0, lastSpace = -1; i <= strings[46].length(); i++) {
                    char c = i < strings[46].length() ? strings[46].charAt(i) : '#';
                    if (c != ' ' && c != '#') {
                        continue;
                    }
                    // A break needs a space inside the current line, so a single word wider than
                    // the screen stays whole; at most one overflow break is taken per space or
                    // '#'.
                    if (lastSpace >= lineStart && fieldGraphics.getFont().substringWidth(strings[46], lineStart, i - lineStart) > width) {
                        lineBreaks[++lastLineIndex] = lastSpace;
                        lineStart = lastSpace + 1;
                    }
                    if (c == '#') {
                        lineBreaks[++lastLineIndex] = i;
                        lineStart = i + 1;
                    }
                    lastSpace = i;
                }
                display.setCurrent(this);
                break;

            // Game screen: savedState is cleared so a later showNotify resumes the game in state
            // 9.
            case 5:
                setFullScreenMode(true);
                midlet.checkVisibility = false;
                savedState = -1;
                repaint();
                break;

            case 6:
                setFullScreenMode(true);
                midlet.checkVisibility = true;
                break;

            case 7:
                setFullScreenMode(false);
                // initFonts runs before the first paint of the score table because paint reads
                // consoleFont and the column starts it sets.
                midlet.scoreTableShown = true;
                initFonts();
                setCommandListener(midlet);
                midlet.checkVisibility = false;
                updateCommands(previousScreen);
                display.setCurrent(this);
                // A new high score starts the fireworks at the top-left corner.
                if (midlet.newHighScore) {
                    fieldX1 = 0;
                    fieldY1 = 0;
                }
                repaint();
                break;

            case 8:
                setFullScreenMode(true);
                midlet.savePreferencesNow();
                midlet.checkVisibility = true;
                break;

            case 9:
                setFullScreenMode(true);
                midlet.checkVisibility = true;
                break;

            case 10:
                setFullScreenMode(true);
                midlet.checkVisibility = true;
                break;

            case 11:
                setFullScreenMode(false);
                // Score entry form: the score is shown, the name field emptied, and OK and back
                // added; adding a command already on the form changes nothing.
                scoreItem.setText(Long.toString(gameState.score));
                nameField.setString("");
                scoreForm.addCommand(okCommand);
                scoreForm.addCommand(backCommand);
                scoreForm.setCommandListener(midlet);
                display.setCurrent(scoreForm);
                savedState = -1;
                midlet.checkVisibility = true;
                break;

            case 12:
                setFullScreenMode(true);
                break;

            case 15:
                setFullScreenMode(false);
                resetForm.setCommandListener(midlet);
                display.setCurrent(resetForm);
                midlet.checkVisibility = true;
                break;

            case 16:
                setFullScreenMode(false);
                // Rebuilt on every visit. The user and password fields keep their text because
                // they are created only once.
                buildLoginForm(null, null);
                display.setCurrent(loginForm);
                break;

            case 17:
                setFullScreenMode(false);
                // The message form text comes from midlet.loadUploadField((byte) 3); null or "\0"
                // shows strings[61] instead.
                buildMessageForm(midlet.loadUploadField((byte) 3));
                display.setCurrent(messageForm);
                break;

            case 18:
                setFullScreenMode(false);
                buildResultsForm();
                display.setCurrent(resultsForm);
                break;

            default:
                break;
        }

        // Update previous screen
        if (this.screenState != 3) {
            // Screen 3 is never recorded, so a later updateCommands still sees the screen before
            // the help text.
            previousScreen = this.screenState;
        }
    }

    private void updateCommands(int prevScreen) {
        // Sets the canvas commands from the screen being left (prevScreen) and the one being
        // entered (screenState). Leaving 7, 15 or 18 gives menu, plus upload if uploadAllowed and
        // reset if resetAllowed. Leaving 1 or 8 adds back to the language list. Leaving 6 drops
        // OK, upload, reset and menu. Leaving 5 drops menu. Leaving 11 acts only when
        // entering 7, and other screens change nothing.
        if (prevScreen == 2) {
            // Leaving the main menu: entering 7 swaps in menu plus optional upload and reset,
            // entering 5 drops OK, upload and reset, and any other target only loses menu. This
            // branch also sets the canvas listener.
            removeCommand(menuCommand);
            if (screenState == 7) {
                removeCommand(backCommand);
                removeCommand(pauseCommand);
                removeCommand(resumeCommand);
                removeCommand(okCommand);
                if (midlet.uploadAllowed) {
                    addCommand(uploadCommand);
                }
                if (midlet.resetAllowed) {
                    addCommand(resetCommand);
                }
                softKeysShown = false;
                addCommand(menuCommand);
            } else if (screenState == 5) {
                removeCommand(okCommand);
                removeCommand(uploadCommand);
                removeCommand(resetCommand);
                softKeysShown = false;
            }
            setCommandListener(midlet);
            return;
        }

        // Menu and reset are removed before being added again, so each appears once however often
        // this runs.
        if (prevScreen == 7 || prevScreen == 15 || prevScreen == 18) {
            removeCommand(menuCommand);
            removeCommand(backCommand);
            removeCommand(pauseCommand);
            removeCommand(resumeCommand);
            removeCommand(okCommand);
            removeCommand(resetCommand);
            addCommand(menuCommand);
            if (midlet.uploadAllowed) {
                addCommand(uploadCommand);
            }
            if (midlet.resetAllowed) {
                addCommand(resetCommand);
            }
            return;
        }

        // Only screens 5 and 6 reach the final removeCommand; every other screen returns inside.
        if (prevScreen != 5) {
            if (prevScreen == 11) {
                if (screenState == 7) {
                    removeCommand(menuCommand);
                    removeCommand(backCommand);
                    removeCommand(pauseCommand);
                    removeCommand(resumeCommand);
                    addCommand(okCommand);
                    addCommand(menuCommand);
                    softKeysShown = true;
                    if (midlet.uploadAllowed) {
                        addCommand(uploadCommand);
                    }
                    if (midlet.resetAllowed) {
                        addCommand(resetCommand);
                    }
                    setCommandListener(midlet);
                }
                return;
            }
            if (prevScreen == 1) {
                languageList.addCommand(backCommand);
                languageList.setCommandListener(midlet);
                return;
            }
            if (prevScreen == 8) {
                languageList.addCommand(backCommand);
                languageList.setCommandListener(midlet);
                return;
            }
            if (prevScreen != 6) {
                return;
            }
            removeCommand(okCommand);
            softKeysShown = false;
            removeCommand(uploadCommand);
            removeCommand(resetCommand);
        }
        removeCommand(menuCommand);
    }

    private void buildResultsForm() {
        // The upload state chooses the content: 0 lists rank and mode, 1 (also used when there is
        // no uploader) a short message, 2 a yes/no question, 3 one line. Any other value leaves an
        // empty form with no commands.
        int result = midlet.uploader != null ? midlet.uploader.state : 1;

        // The form is reused; clearing its items and the yes, no and back commands keeps a visit
        // after state 2 from still offering yes and no.
        if (resultsForm != null) {
            resultsForm.deleteAll();
        } else {
            resultsForm = new Form("");
        }

        descriptionItem = null;
        detailItem = null;
        statusItem = null;

        resultsForm.removeCommand(yesCommand);
        resultsForm.removeCommand(noCommand);
        resultsForm.removeCommand(backCommand);

        switch (result) {
            case 0:
                resultsForm.setTitle(strings[62]);
                descriptionItem = new StringItem("", strings[50]);
                detailItem = new StringItem("",
                    "\n" + strings[63]);
                statusItem = new StringItem("",
                    "\n " + midlet.uploader.position + " " + strings[64] + " ");

                String scoreLabel = null;
                // scoringMode must parse as an integer, or NumberFormatException leaves this
                // method. Modes 1 to 3 name strings[6] to [8]; other numbers append strings[77] on
                // a new line.
                int mode = Integer.parseInt(midlet.uploader.scoringMode);
                switch (mode) {
                    case 1:
                        scoreLabel = strings[6];
                        break;
                    case 2:
                        scoreLabel = strings[7];
                        break;
                    case 3:
                        scoreLabel = strings[8];
                        break;
                    default:
                        break;
                }

                // Example: position 3 and mode "2" give the status text "\n 3 " + strings[64] + "
                // " followed by strings[7] in quotes.
                if (scoreLabel != null) {
                    statusItem.setText(statusItem.getText() + "\"" + scoreLabel + "\"");
                } else {
                    statusItem.setText(statusItem.getText() + "\n" + strings[77]);
                }

                resultsForm.append(descriptionItem);
                resultsForm.append(detailItem);
                resultsForm.append(statusItem);
                resultsForm.addCommand(backCommand);
                break;

            case 1:
                resultsForm.setTitle(strings[65]);
                descriptionItem = new StringItem("", strings[51]);
                detailItem = new StringItem("",
                    "\n" + strings[66]);

                resultsForm.append(descriptionItem);
                resultsForm.append(detailItem);
                resultsForm.addCommand(backCommand);
                break;

            case 2:
                resultsForm.setTitle(strings[68]);
                descriptionItem = new StringItem("", strings[69]);
                detailItem = new StringItem("",
                    "\n" + strings[70]);
                statusItem = new StringItem("",
                    "\n" + strings[71]);

                resultsForm.append(descriptionItem);
                resultsForm.append(detailItem);
                resultsForm.append(statusItem);
                resultsForm.addCommand(yesCommand);
                resultsForm.addCommand(noCommand);
                break;

            case 3:
                resultsForm.setTitle(strings[75]);
                descriptionItem = new StringItem("", strings[76]);

                resultsForm.append(descriptionItem);
                resultsForm.addCommand(backCommand);
                break;
            default:
                break;
        }

        resultsForm.setCommandListener(midlet);
    }

    // Create the login form
    private void buildLoginForm(String infoMessage, String user) {
        // Show form
        if (loginForm != null) {
            // An existing form is emptied but keeps its title, commands and listener, so repeated
            // visits add nothing twice.
            loginForm.deleteAll();
        } else {
            loginForm = new Form(strings[55]);
            loginForm.addCommand(okCommand);
            loginForm.addCommand(helpCommand);
            loginForm.addCommand(exitCommand);
            loginForm.setCommandListener(midlet);
        }

        // Create fields
        messageItem = null;
        // A null or "\0" message shows the default prompt strings[56].
        messageItem = (infoMessage != null && !infoMessage.equals("\0"))
            ? new StringItem("", infoMessage) : new StringItem("", strings[56]);
        // Created only on the first call, so the user argument is used only then.
        if (userField == null) {
            userField = new TextField(strings[57], user, 40, TextField.ANY);
        }
        if (passwordField == null) {
            passwordField = new TextField(strings[58], null, 40, TextField.PASSWORD);
        }

        // Add to container
        loginForm.append(messageItem);
        // deleteAll above detaches the kept text fields, which LCDUI requires before an item can
        // be appended to a form again.
        loginForm.append(userField);
        loginForm.append(passwordField);
    }

    // Create a message form
    private void buildMessageForm(String statusText) {
        // Show form
        if (messageForm != null) {
            // Same reuse as the login form: one form, refilled with a single item on each call.
            messageForm.deleteAll();
        } else {
            messageForm = new Form(strings[60]);
            messageForm.addCommand(backCommand);
            messageForm.setCommandListener(midlet);
        }

        // Create field
        errorItem = null;
        // As in the login form, "\0" is treated like null and gives the default text.
        errorItem = (statusText != null && !statusText.equals("\0"))
            ? new StringItem("", statusText) : new StringItem("", strings[61]);

        // Add to container
        messageForm.append(errorItem);
    }

    public final void paint(Graphics graphics) {
        // releaseAll sets midlet to null, after which nothing is painted.
        if (midlet == null) {
            return;
        }

        // Game screen
        if (screenState == 5) {
            // The field is redrawn every frame unless the game is in one of the message states 2,
            // 4, 5, 7, 8, 9, 10 or 53. In those states it is redrawn only when gameState.repaintNeeded
            // is set, when timer is 1 in state 5, or after a grid change in states 7 and 9.
            // Otherwise the last frame stays and only the message goes on top.
            if (gameState.state != 7 && gameState.state != 8 && gameState.state != 5 && gameState.state != 10
                    && gameState.state != 2 && gameState.state != 9 && gameState.state != 53 && gameState.state != 4
                    || gameState.repaintNeeded || gameState.timer == 1 && gameState.state == 5
                    || gameState.gridReady && gameState.state == 7
                    || gameState.gridReady && gameState.state == 9) {
                // A full redraw clears messageDrawn so the state message is drawn again on top of
                // the new frame.
                drawGame(graphics);
                messageDrawn = false;
            }

            if (!messageDrawn) {
                // States 7 and 53 need two lines, all others one. For states without a case the
                // entry stays null, drawCenteredItems skips it, and only the soft keys are drawn.
                String[] messageLines = new String[gameState.state != 7 && gameState.state != 53 ? 1 : 2];

                switch (gameState.state) {
                    case 2:
                        messageLines[0] = strings[42];
                        break;

                    case 4:
                        messageLines[0] = strings[30];
                        break;

                    case 5:
                        messageLines[0] = strings[27];
                        break;

                    case 7:
                        // From level 24 on, state 7 shows the same pair of texts as state 53.
                        if (gameState.level < 24) {
                            messageLines[0] = strings[28];
                            messageLines[1] = strings[29];
                        } else {
                            messageLines[0] = strings[43];
                            messageLines[1] = strings[44];
                        }
                        break;

                    case 9:
                        // Example: level 5 shows strings[45] followed by " 5".
                        messageLines[0] = strings[45] + " " + gameState.level;
                        break;

                    case 53:
                        messageLines[0] = strings[43];
                        messageLines[1] = strings[44];
                        break;

                    default:
                        break;
                }

                drawCenteredItems(graphics, messageLines);
                messageDrawn = true;

                // The left soft key offers pause or resume depending on midlet.paused; the right
                // one is back.
                if (!midlet.paused) {
                    drawSoftKeys(pauseLabel, backText, graphics);
                    return;
                }
                drawSoftKeys(resumeLabel, backText, graphics);
                return;
            }
            // With the message already drawn, this paint leaves the screen unchanged.
            return;
        }

        // Intro screen
        if (screenState == 1) {
            // Each intro paint draws one frame and the exit label on the left soft key.
            drawIntroFrame(graphics);
            drawSoftKeys(exitLabel, "", graphics);
            return;
        }

        // High score table
        if (screenState == 7) {
            graphics.setColor(0x4AC7F7);
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(0);

            // The fireworks are a strip of five 60-px frames: frame n shifts the image (n − 1)·60
            // px left under a 60×60 clip.
            if (midlet.newHighScore) {
                graphics.setClip(fieldX1, fieldY1, 60, 60);
                graphics.drawImage(fireworksImg, (fireworkFrame - 1) * -60 + fieldX1, fieldY1, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, width, height);

                if (fireworkFrame < 5) {
                    fireworkFrame++;
                } else {
                    fireworkFrame = 1;
                    // After frame 5 the burst moves to a spot taken from the clock: on a 128×160
                    // screen x falls in 0..62 and y in 0..94, so the 60-px frame stays on screen.
                    fieldX1 = (int) (System.currentTimeMillis() % (width - 65));
                    fieldY1 = (int) (System.currentTimeMillis() % (height - 65));
                    fieldX1 = fieldX1 < 0 ? 0 : fieldX1;
                    fieldY1 = fieldY1 < 0 ? 0 : fieldY1;
                }
            }

            graphics.setFont(consoleFont);
            graphics.setColor(0, 0, 255);

            // For the language name tested here the title sits at y 2 and its rule at 18, instead
            // of 0 and 16.
            if (currentLanguage.equals(" \u00e4\u00b8\u00ad\u00e6-\u2021") || currentLanguage.equals(" \u00e4\u00b8\u00ad\u00e6-\u2021")
                || currentLanguage.equals(" \u00e4\u00b8\u00ad\u00e6-\u2021")) {
                graphics.drawString(strings[3], 5, 2, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawString(strings[3], 5, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (currentLanguage.equals(" \u00e4\u00b8\u00ad\u00e6-\u2021") || currentLanguage.equals(" \u00e4\u00b8\u00ad\u00e6-\u2021")
                || currentLanguage.equals(" \u00e4\u00b8\u00ad\u00e6-\u2021")) {
                graphics.drawLine(0, 18, width, 18);
            } else {
                graphics.drawLine(0, 16, width, 16);
            }
            // Column headers sit at y 20 at the starts initFonts computed.
            graphics.drawString(strings[79], startX1, 20, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(strings[80], startX2, 20, Graphics.TOP | Graphics.LEFT);

            if (currentLanguage.equals("\u00e4\u00b8\u00ad\u00e6-\u2021") || currentLanguage.equals("\u00e4\u00b8\u00ad\u00e6-\u2021")
                || currentLanguage.equals(" \u00e4\u00b8\u00ad\u00e6-\u2021")) {
                if (midlet.chineseLanguage) {
                    graphics.drawString(strings[81], startX3 + 10, 20, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawString(strings[81], startX3 + 5, 20, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                graphics.drawString(strings[81], startX3, 20, Graphics.TOP | Graphics.LEFT);
            }

            // Per-language pixel nudges of the last two headers; the score header is right-aligned
            // at scoreRight plus the nudge.
            if (currentLanguage.equals("Deutsch") || currentLanguage.equals("Espa\u00f1ol")) {
                graphics.drawString(strings[82], startX4 - 2, 20, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(strings[83], scoreRight + 2, 20, Graphics.TOP | Graphics.RIGHT);
            } else if (currentLanguage.equals("Italiano")) {
                graphics.drawString(strings[82], startX4, 20, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(strings[83], scoreRight + 1, 20, Graphics.TOP | Graphics.RIGHT);
            } else if (currentLanguage.equals(" \u00e4\u00b8\u00ad\u00e6-\u2021")
                || currentLanguage.equals(" \u00e4\u00b8\u00ad\u00e6-\u2021")) {
                if (midlet.chineseLanguage) {
                    graphics.drawString(strings[82], startX4 + 6, 20, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawString(strings[82], startX4 + 2, 20, Graphics.TOP | Graphics.LEFT);
                }
                graphics.drawString(strings[83], scoreRight + 1, 20, Graphics.TOP | Graphics.RIGHT);
            } else if (currentLanguage.equals("\u00e4\u00b8\u00ad\u00e6-\u2021")) {
                graphics.drawString(strings[82], startX4 + 7, 20, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(strings[83], scoreRight + 1, 20, Graphics.TOP | Graphics.RIGHT);
            } else {
                graphics.drawString(strings[82], startX4, 20, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(strings[83], scoreRight, 20, Graphics.TOP | Graphics.RIGHT);
            }

            graphics.setColor(0, 0, 0);
            // The table needs names and values; levels and modes are read with the same rank
            // index, so all four arrays must have at least highScoreNames.length entries.
            if (midlet.highScoreNames != null && midlet.highScoreValues != null) {
                int rankCount = midlet.highScoreNames.length;
                int levelCount;
                // Levels are padded on the left to two characters so one- and two-digit values
                // line up: 7 becomes " 7".
                StringBuffer[] levelTexts = new StringBuffer[levelCount = midlet.highScoreLevels.length];
                for (int j = 0; j < levelCount; j++) {
                    levelTexts[j] = new StringBuffer(Long.toString(midlet.highScoreLevels[j]));

                    // Pad to two characters
                    int len = levelTexts[j].length();
                    for (int k = 0; k < 2 - len; k++) {
                        levelTexts[j] = levelTexts[j].insert(0, ' ');
                    }
                }

                int highlighted = midlet.newScoreRank;

                for (int rank = 0; rank < rankCount; rank++) {
                    String scoreMode = " ";
                    // Rows are 16 px apart from y 40: rank 0 at 40, rank 4 at 104.
                    int rowY = 40 + (rank << 4);
                    // Rows with a level get a mode label from highScoreModes 0..2. Rows with only a
                    // score, and empty rows, show rank and name. Every row gets its score
                    // afterwards.
                    if (midlet.highScoreLevels[rank] != 0) {
                        // Modes 0, 1 and 2 pick strings[84] to [86]; any other mode keeps the
                        // one-space default.
                        if (midlet.highScoreModes[rank] == 0) {
                            scoreMode = strings[84];
                        } else if (midlet.highScoreModes[rank] == 1) {
                            scoreMode = strings[85];
                        } else if (midlet.highScoreModes[rank] == 2) {
                            scoreMode = strings[86];
                        }
                        // The new high score blinks
                        if (rank > 0) {
                            // The highlight blinks only while midlet.newHighScore holds and
                            // newScoreRank equals this rank.
                            if (highlighted == rank && midlet.newHighScore) {
                                if (blinkOn) {
                                    graphics.setColor(0, 0, 0);
                                    blinkOn = false;
                                } else {
                                    graphics.setColor(0, 0, 255);
                                    blinkOn = true;
                                }
                            } else {
                                graphics.setColor(0, 0, 0);
                            }
                        } else {
                            if (highlighted == rank && midlet.newHighScore) {
                                if (blinkOn) {
                                    graphics.setColor(0, 0, 0);
                                    blinkOn = false;
                                } else {
                                    graphics.setColor(0, 0, 255);
                                    blinkOn = true;
                                }
                            } else {
                                graphics.setColor(0, 0, 0);
                            }
                        }
                        // Ranks are shown counting from 1.
                        graphics.drawString(Integer.toString(rank + 1), startX1, rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(midlet.highScoreNames[rank].toString(), startX2, rowY,
                            Graphics.TOP | Graphics.LEFT);
                        // A scoreMode longer than one character is a mode label. The default " "
                        // instead shifts the label column by the width of 'D' and drops the extra
                        // 6 px before the level.
                        if (scoreMode.length() > 1) {
                            if (currentLanguage.equals("\u00e4\u00b8\u00ad\u00e6-\u2021")
                                || currentLanguage.equals(" \u00e4\u00b8\u00ad\u00e6-\u2021")
                                || currentLanguage.equals(" \u00e4\u00b8\u00ad\u00e6-\u2021")) {
                                graphics.drawString(scoreMode, startX3 + 5, rowY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString(levelTexts[rank].toString(), startX4 + 6 + 7, rowY, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawString(scoreMode, startX3, rowY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString(levelTexts[rank].toString(), startX4 + 6, rowY, Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            if (currentLanguage.equals("\u00e4\u00b8\u00ad\u00e6-\u2021")
                                || currentLanguage.equals(" \u00e4\u00b8\u00ad\u00e6-\u2021")
                                || currentLanguage.equals(" \u00e4\u00b8\u00ad\u00e6-\u2021")) {
                                graphics.drawString(scoreMode, startX3 + 5 + consoleFont.charWidth('D'), rowY,
                                    Graphics.TOP | Graphics.LEFT);
                                graphics.drawString(levelTexts[rank].toString(), startX4 + 7, rowY, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawString(scoreMode, startX3 + consoleFont.charWidth('D'), rowY,
                                    Graphics.TOP | Graphics.LEFT);
                                graphics.drawString(levelTexts[rank].toString(), startX4, rowY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else if (midlet.highScoreValues[rank] != 0L) {
                        String rankText = Integer.toString(rank + 1);
                        graphics.setColor(0, 0, 0);
                        graphics.drawString(rankText, startX1, rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(midlet.highScoreNames[rank].toString(), startX2, rowY,
                            Graphics.TOP | Graphics.LEFT);
                        if (scoreMode.length() > 1) {
                            if (currentLanguage.equals("\u00e4\u00b8\u00ad\u00e6-\u2021")
                                || currentLanguage.equals(" \u00e4\u00b8\u00ad\u00e6-\u2021")
                                || currentLanguage.equals(" \u00e4\u00b8\u00ad\u00e6-\u2021")) {
                                graphics.drawString(scoreMode, startX3 + 5, rowY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString(levelTexts[rank].toString(), startX4 + 6 + 7, rowY, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawString(scoreMode, startX3, rowY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString(levelTexts[rank].toString(), startX4 + 6, rowY, Graphics.TOP | Graphics.LEFT);
                            }
                        } else {
                            if (currentLanguage.equals("\u00e4\u00b8\u00ad\u00e6-\u2021")
                                || currentLanguage.equals(" \u00e4\u00b8\u00ad\u00e6-\u2021")
                                || currentLanguage.equals(" \u00e4\u00b8\u00ad\u00e6-\u2021")) {
                                graphics.drawString(scoreMode, startX3 + 5 + consoleFont.charWidth('D'), rowY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString(levelTexts[rank].toString(), startX4 + 7, rowY, Graphics.TOP | Graphics.LEFT);
                            } else {
                                graphics.drawString(scoreMode, startX3 + consoleFont.charWidth('D'), rowY, Graphics.TOP | Graphics.LEFT);
                                graphics.drawString(levelTexts[rank].toString(), startX4, rowY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else {
                        String rankText = Integer.toString(rank + 1);
                        graphics.setColor(0, 0, 0);
                        graphics.drawString(rankText, startX1, rowY, Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(midlet.highScoreNames[rank].toString(), startX2, rowY,
                            Graphics.TOP | Graphics.LEFT);
                    }
                    // The score is right-aligned at scoreRight on every row, including empty rows
                    // that show 0.
                    graphics.drawString(Long.toString(midlet.highScoreValues[rank]), scoreRight, rowY,
                        Graphics.TOP | Graphics.RIGHT);
                }
            }
        } else if (screenState == 3) {
            // Scrolling text, one page per delay period
            timer++;
            // Example: with delay 50 the page is drawn on the paint where timer reaches 51; other
            // paints draw nothing.
            if (timer == delay + 1) {
                fieldGraphics.setColor(0x0000FF);
                fieldGraphics.fillRect(0, 0, width, height);
                fieldGraphics.setColor(0xFFFFFF);
                int yIdx = 3;
                int prevOffset = 0;
                if (scrollTextIndex != -1 && scrollTextIndex != lastLineIndex) {
                    prevOffset = scrollTextIndex + 1;
                }
                scrollTextIndex = prevOffset + (linesPerPage - 1);
                if (scrollTextIndex > lastLineIndex) {
                    scrollTextIndex = lastLineIndex;
                }
                for (int line = prevOffset; line <= scrollTextIndex; line++) {
                    // A line starts just after the previous break character.
                    int xStart = line == 0 ? 0 : lineBreaks[line - 1] + 1;
                    if (lineBreaks[line] < strings[46].length()
                        && strings[46].charAt(lineBreaks[line]) == '\n') {
                        fieldGraphics.drawString(strings[46].substring(xStart, lineBreaks[line] - 1), width >> 1, yIdx,
                            Graphics.TOP | Graphics.HCENTER);
                    } else {
                        // The substring ends before the break, so the space or '#' is not drawn;
                        // the final break equals the text length, which the check above allows
                        // for.
                        fieldGraphics.drawString(strings[46].substring(xStart, lineBreaks[line]), width >> 1, yIdx,
                            Graphics.TOP | Graphics.HCENTER);
                    }
                    yIdx += lineSpacing + 3;
                }
                timer = 0;
                // Only page paints copy fieldBuffer to the screen.
                graphics.drawImage(fieldBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            // Language menu
            if (screenState == 9) {
                drawLanguageMenu(graphics);
                return;
            }

            // Main menu
            if (screenState == 2) {
                drawMainMenu(graphics);
                return;
            }

            // Mode selection
            if (screenState == 6) {
                drawModeMenu(graphics);
                return;
            }

            // Settings menu
            if (screenState == 8) {
                drawSettingsMenu(graphics);
                return;
            }

            // Sound menu
            if (screenState == 10) {
                drawSoundMenu(graphics);
                return;
            }

            // Help screen
            if (screenState == 12) {
                drawHelpScreen(graphics);
                return;
            }

            // Form screens: a canvas paint in one of these states calls setScreen again, which
            // makes the form current.
            if (screenState == 16) {
                setScreen(16);
            } else if (screenState == 11) {
                setScreen(11);
            } else if (screenState == 15) {
                setScreen(15);
            } else if (screenState == 18) {
                setScreen(18);
            } else if (screenState == 17) {
                setScreen(17);
            }
        }
    }

    // Draw help screen

    private void drawHelpScreen(Graphics graphics) {
        // First text line at y 35; lines are 15 px apart below it.
        int y = 35;

        graphics.setColor(0x4AC7F7);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(100, 0, 255);
        graphics.setFont(titleFont);

        // Title centred at y height/2 − 75, which is 5 on a 160-px screen.
        graphics.drawString(strings[13],
            (width >> 1) - (titleFont.stringWidth(strings[13]) >> 1),
            height / 2 - 75,
            Graphics.TOP | Graphics.LEFT);

        // Wrapping is measured with titleFont, set above, while the lines below are drawn in
        // menuFont.
        lines = wrapString(graphics, strings[46], width - 5);
        if (upScroll) {
            // arrowImage holds both arrows stacked: the up arrow uses its top half, drawn with the
            // image bottom at y 40; the down arrow uses its bottom half, with the image bottom at
            // height − 26.
            graphics.setClip(width / 2 - arrowImage.getWidth() / 2, height - (height - 40) - arrowImage.getHeight(), arrowImage.getWidth(), arrowImage.getHeight() / 2);
            graphics.drawImage(arrowImage, width / 2, height - (height - 40), Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (downScroll) {
            graphics.setClip(width / 2 - arrowImage.getWidth() / 2, height - 26 - arrowImage.getHeight() / 2 + 1, arrowImage.getWidth(), arrowImage.getHeight() / 2);
            graphics.drawImage(arrowImage, width / 2, height - 26, Graphics.BOTTOM | Graphics.HCENTER);
        }
        graphics.setClip(0, 0, width, height);
        graphics.setFont(menuFont);
        graphics.setColor(0);

        if (currentLanguage.equals(" \u00e4\u00b8\u00ad\u00e6-\u2021") || currentLanguage.equals(" \u00e4\u00b8\u00ad\u00e6-\u2021")
            || currentLanguage.equals(" \u00e4\u00b8\u00ad\u00e6-\u2021")) {
            // The count equals lines.length; for the language tested above, a text shorter than
            // maxVisibleLines lowers it so the loop below stays within lines.
            int count = 0;
            for (int i = 0; i < lines.length; i++) {
                count++;
            }
            if (count < maxVisibleLines) {
                maxVisibleLines = count;
            }
        }
        // Draws lines scroll to scroll + maxVisibleLines − 1, so scroll must be at most
        // lines.length − maxVisibleLines.
        for (int i = scroll; i < scroll + maxVisibleLines; i++) {
            graphics.drawString(lines[i], 10, y, Graphics.TOP | Graphics.LEFT);
            y += 15;
        }

        drawSoftKeys(backText, "", graphics);
    }

    // Split the text into lines that fit maxWidth; '#' starts a new paragraph
    private static String[] wrapString(Graphics graphics, String text, int maxWidth) {
        // Returns one entry per screen line: '#' separates paragraphs, an empty paragraph gives an
        // empty line, and words are packed greedily against maxWidth − 2. A word wider than that
        // still gets its own line, and blank text yields one empty line.
        if (text == null) {
            return null;
        }
        Vector result = new Vector();
        if (text.trim().length() == 0) {
            result.addElement("");
            String[] wrapped = new String[result.size()];
            result.copyInto(wrapped);
            result.setSize(0);
            return wrapped;
        }
        Vector paragraphs = splitString(text, '#');

        for (int p = 0; p < paragraphs.size(); p++) {
            if (((String) paragraphs.elementAt(p)).length() != 0) {
                Vector words = splitString((String) paragraphs.elementAt(p), ' ');
                StringBuffer buffer = new StringBuffer();
                // The first word is taken without a width check, so a line never ends up empty.
                buffer.append((String) words.elementAt(0));

                for (short w = 1; w < words.size(); w++) {
                    String word = (String) words.elementAt(w);

                    // Example: with maxWidth 123, a line whose text plus " word" measures 125 is
                    // flushed, since 125 > 121, and the word starts the next line.
                    if (graphics.getFont()
                        .stringWidth(buffer.toString() + " " + word) > maxWidth - 2) {
                        result.addElement(buffer.toString());
                        buffer.setLength(0);
                    } else {
                        buffer.append(" ");
                    }

                    buffer.append(word);
                }

                result.addElement(buffer.toString());
                buffer.setLength(0);
                words.setSize(0);
            } else {
                result.addElement("");
            }

            result.trimToSize();
        }

        String[] wrapped = new String[result.size()];
        result.copyInto(wrapped);
        result.setSize(0);
        return wrapped;
    }

    private static final Vector splitString(String text, char separator) {
        // Cuts trimmed text at each separator; a separator is added at the end if missing so the
        // loop emits the last part. "a##b" gives "a", "" and "b"; null or empty text gives an
        // empty Vector. Positions are shorts, so the text must stay under 32768 characters.
        Vector parts = new Vector();
        if (text != null && text.length() != 0) {
            String trimmed = text.trim();
            if (!trimmed.endsWith(String.valueOf(separator))) {
                trimmed = trimmed + separator;
            }

            short start = 0;
            short end;
            while ((end = (short) trimmed.indexOf(separator, start)) >= 0) {
                parts.addElement(trimmed.substring(start, end));
                start = (short) (end + 1);
            }

            return parts;
        }
        return parts;
    }

    // Draw the sound menu

    private void drawSoundMenu(Graphics graphics) {
        // The first paint after rememberSelection records soundIndex as the value Back restores.
        if (rememberSelection) {
            savedSoundIndex = soundIndex;
        }
        rememberSelection = false;
        graphics.setColor(0x4AC7F7);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(100, 0, 255);
        graphics.setFont(titleFont);

        graphics.drawString(strings[24],
            (width >> 1) - (titleFont.stringWidth(strings[24]) >> 1),
            height / 2 - 40,
            Graphics.TOP | Graphics.LEFT);

        // Items start at height/2 − 22, y 58, and are 17 px apart; the chosen one is red.
        int y = 13;
        graphics.setFont(menuFont);

        for (int i = 0; i < soundItems.length; i++) {
            if (soundIndex == i) {
                graphics.setColor(255, 0, 0);
            } else {
                graphics.setColor(0);
            }
            graphics.drawString(soundItems[i],
                (width >> 1) - (menuFont.stringWidth(soundItems[i]) >> 1),
                height / 2 - 35 + y,
                Graphics.TOP | Graphics.LEFT);

            y += 17;
        }

        drawSoftKeys(selectLabel, backText, graphics);
    }

    // Draw the settings menu

    private void drawSettingsMenu(Graphics graphics) {
        // Same layout as the sound menu: title at y 40, items from y 58.
        graphics.setColor(0x4AC7F7);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(100, 0, 255);
        graphics.setFont(titleFont);

        graphics.drawString(strings[52],
            (width >> 1) - (titleFont.stringWidth(strings[52]) >> 1),
            height / 2 - 40,
            Graphics.TOP | Graphics.LEFT);

        int y = 13;
        graphics.setFont(menuFont);

        for (int i = 0; i < settingsItems.length; i++) {
            if (settingsIndex == i) {
                graphics.setColor(255, 0, 0);
            } else {
                graphics.setColor(0);
            }
            graphics.drawString(settingsItems[i],
                (width >> 1) - (menuFont.stringWidth(settingsItems[i]) >> 1),
                height / 2 - 35 + y,
                Graphics.TOP | Graphics.LEFT);

            y += 17;
        }

        drawSoftKeys(selectLabel, backText, graphics);
    }

    // Draw the game mode selection menu

    private void drawModeMenu(Graphics graphics) {
        // Title and items placed as in the settings menu; modeIndex marks the red item.
        graphics.setColor(0x4AC7F7);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(100, 0, 255);
        graphics.setFont(titleFont);

        graphics.drawString(strings[10],
            (width >> 1) - (titleFont.stringWidth(strings[10]) >> 1),
            height / 2 - 40,
            Graphics.TOP | Graphics.LEFT);

        int y = 13;
        graphics.setFont(menuFont);

        for (int i = 0; i < modeItems.length; i++) {
            if (modeIndex == i) {
                graphics.setColor(255, 0, 0);
            } else {
                graphics.setColor(0);
            }
            graphics.drawString(modeItems[i],
                (width >> 1) - (menuFont.stringWidth(modeItems[i]) >> 1),
                height / 2 - 35 + y,
                Graphics.TOP | Graphics.LEFT);

            y += 17;
        }

        drawSoftKeys(selectLabel, backText, graphics);
    }

    // Draw the language selection menu

    private void drawLanguageMenu(Graphics graphics) {
        // Same rule as the sound menu: the first paint after rememberSelection records the index
        // Back restores.
        if (rememberSelection) {
            savedLanguageIndex = languageIndex;
        }
        rememberSelection = false;
        graphics.setColor(0x4AC7F7);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(100, 0, 255);
        graphics.setFont(titleFont);

        // With few languages the title is at y 40 and items start at 58; otherwise the title moves
        // to 20 and items to 40 to fit a longer list.
        int titleOffset = midlet.fewLanguages ? 40 : 60;

        graphics.drawString(strings[21],
            (width >> 1) - (titleFont.stringWidth(strings[21]) >> 1),
            height / 2 - titleOffset,
            Graphics.TOP | Graphics.LEFT);

        int y = midlet.fewLanguages ? 13 : -5;
        graphics.setFont(menuFont);

        for (int i = 0; i < midlet.languageNames.length; i++) {
            if (languageIndex == i) {
                graphics.setColor(255, 0, 0);
            } else {
                graphics.setColor(0);
            }
            graphics.drawString(midlet.languageNames[i],
                (width >> 1) - (menuFont.stringWidth(midlet.languageNames[i]) >> 1),
                height / 2 - 35 + y,
                Graphics.TOP | Graphics.LEFT);

            y += 17;
        }

        drawSoftKeys(selectLabel, backText, graphics);
    }

    // Draw the main menu

    private void drawMainMenu(Graphics graphics) {
        graphics.setColor(0x4AC7F7);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(100, 0, 255);
        graphics.setFont(titleFont);

        // Title at y 15; items from y 38 in 17-px steps, so six entries end at 123, above the
        // 15-px soft key strip at 145.
        graphics.drawString(strings[5],
            (width >> 1) - (titleFont.stringWidth(strings[5]) >> 1),
            height / 2 - 65,
            Graphics.TOP | Graphics.LEFT);

        int y = 13;
        graphics.setFont(menuFont);

        for (int i = 0; i < mainMenuItems.length; i++) {
            if (mainMenuIndex == i) {
                graphics.setColor(255, 0, 0);
            } else {
                graphics.setColor(0);
            }
            graphics.drawString(mainMenuItems[i],
                (width >> 1) - (menuFont.stringWidth(mainMenuItems[i]) >> 1),
                height / 2 - 55 + y,
                Graphics.TOP | Graphics.LEFT);

            y += 17;
        }

        drawSoftKeys(selectLabel, backText, graphics);
    }

    private void drawSoftKeys(String leftLabel, String rightLabel, Graphics g) {
        g.setColor(0x4AC7F7);
        // The clip stays on the strip at y height − 15 when this returns, so anything drawn
        // afterwards with the same Graphics is limited to it.
        g.setClip(0, height - 15, width, height);
        g.fillRect(0, height - 15, width, height);
        g.setFont(titleFont);
        g.setColor(0);
        g.drawString(leftLabel, 5, height - 15, Graphics.TOP | Graphics.LEFT);
        // The right label is right-aligned 5 px from the edge; an empty label draws nothing.
        g.drawString(rightLabel, width - titleFont.stringWidth(rightLabel) - 5, height - 15, Graphics.TOP | Graphics.LEFT);
    }

    // Visibility handlers

    public final void showNotify() {
        // On the score table, the upload command is removed unless uploadAllowed is set.
        if (screenState == 7 && !midlet.uploadAllowed) {
            removeCommand(uploadCommand);
        }
        // A live game (state other than −1) resumes in the state hideNotify saved, or in state 9
        // when none was saved; repaintNeeded forces a full redraw of the field.
        if (gameState != null && gameState.state != -1) {
            gameState.state = (savedState == -1) ? 9 : savedState;
        }
        if (midlet != null) {
            midlet.displayVisible = true;
            if (gameState != null) {
                gameState.repaintNeeded = true;
            }
        }
    }

    public final void hideNotify() {
        // A canvas that is still shown was not hidden: an emulator queues this call after
        // showNotify when the current screen is set again, and a phone never sends it then.
        if (isShown()) {
            return;
        }
        // A second hide while already marked hidden is ignored, so savedState is not overwritten
        // with state 2.
        if (midlet != null && !midlet.displayVisible) {
            return;
        }

        // The game's state is kept in savedState and replaced by 2, whose message paint then
        // shows; a state of −1 means no game and nothing is saved.
        if (gameState != null && gameState.state != -1) {
            savedState = gameState.state;
            gameState.state = 2;
        } else {
            savedState = -1;
        }
        if (midlet != null) {
            midlet.displayVisible = false;
        }
    }

    // Key handlers

    public final void keyPressed(int keyCode) {
        if (screenState == 5) {
            // In play, −6 toggles pause; −7 or clearKeyCode unpauses if needed and returns to the
            // main menu.
            if (keyCode == -6) {
                if (!midlet.paused) {
                    midlet.pauseGame();
                } else {
                    midlet.resumeGame();
                }
            } else if (keyCode != -7 && keyCode != clearKeyCode) {
                // With cheatCodeEnabled "Y", select sets state 7 and leaves level at its value.
                if (keyCode == -5 && midlet.cheatCodeEnabled.equals("Y")) {
                    gameState.state = 7;
                }
            } else {
                if (midlet.paused) {
                    midlet.paused = false;
                }
                midlet.returnToMainMenu();
            }
            int gameAction;
            // Steering runs after the soft-key handling in the same call. Arrow keys and number
            // keys 2, 4, 6 and 8 call handleKey, while other keys send nothing.
            if ((gameAction = getGameAction(keyCode)) != UP && gameAction != DOWN && gameAction != LEFT
                    && gameAction != RIGHT) {
                // Number keys also steer
                if (keyCode == KEY_NUM2 || keyCode == KEY_NUM4 || keyCode == KEY_NUM6 || keyCode == KEY_NUM8) {
                    switch (keyCode) {
                        case KEY_NUM2:
                            gameAction = UP;
                            break;
                        case KEY_NUM4:
                            gameAction = LEFT;
                            break;
                        case KEY_NUM6:
                            gameAction = RIGHT;
                            break;
                        case KEY_NUM8:
                            gameAction = DOWN;
                            break;
                        default:
                            break;
                    }
                    gameState.handleKey(gameAction);
                }
            } else {
                gameState.handleKey(gameAction);
            }
        } else if (screenState == 1) {
            if (keyCode == -6) {
                midlet.requestExit();
            }
            // Any key ends the intro; −6 also asks the midlet to exit.
            midlet.introFinished = true;
        } else if (screenState == 2) {
            if (keyCode != -6 && keyCode != -5) {
                if (keyCode == -7 || keyCode == clearKeyCode) {
                    midlet.requestExit();
                }
            } else {
                // The index is a position in mainMenuItems, which has six entries when
                // continueAdded is set; each value 0..5 is handed on unchanged.
                if (mainMenuIndex == 0) {
                    midlet.onMenuSelect(mainMenuIndex);
                }
                if (mainMenuIndex == 1) {
                    midlet.onMenuSelect(mainMenuIndex);
                }
                if (mainMenuIndex == 2) {
                    midlet.onMenuSelect(mainMenuIndex);
                }
                if (mainMenuIndex == 3) {
                    midlet.onMenuSelect(mainMenuIndex);
                }
                if (mainMenuIndex == 4) {
                    midlet.onMenuSelect(mainMenuIndex);
                }
                if (mainMenuIndex == 5) {
                    midlet.onMenuSelect(mainMenuIndex);
                }
            }
            int gameAction;
            // UP and DOWN wrap: with five items, UP at 0 gives 4 and DOWN at 4 gives 0.
            if ((gameAction = getGameAction(keyCode)) == UP) {
                mainMenuIndex--;
                if (mainMenuIndex < 0) {
                    mainMenuIndex = mainMenuItems.length - 1;
                }
            }
            if (gameAction == DOWN) {
                mainMenuIndex++;
                if (mainMenuIndex > mainMenuItems.length - 1) {
                    mainMenuIndex = 0;
                }
            }
        } else if (screenState == 9) {
            if (keyCode != -6 && keyCode != -5) {
                if (keyCode == -7 || keyCode == clearKeyCode) {
                    rememberSelection = false;
                    languageIndex = savedLanguageIndex;
                    midlet.onBackPressed();
                }
            } else {
                // currentLanguage is set before setLanguage, so later paints compare against
                // the new name.
                currentLanguage = midlet.languageNames[languageIndex];
                midlet.setLanguage(languageIndex);
            }
            int gameAction;
            if ((gameAction = getGameAction(keyCode)) == UP) {
                languageIndex--;
                if (languageIndex < 0) {
                    languageIndex = midlet.languageNames.length - 1;
                }
            }
            if (gameAction == DOWN) {
                languageIndex++;
                if (languageIndex > midlet.languageNames.length - 1) {
                    languageIndex = 0;
                }
            }
        } else if (screenState == 6) {
            if (keyCode != -6 && keyCode != -5) {
                if (keyCode == -7 || keyCode == clearKeyCode) {
                    midlet.returnToMainMenu();
                }
            } else {
                midlet.setGameMode(modeIndex);
            }
            int gameAction;
            if ((gameAction = getGameAction(keyCode)) == UP) {
                modeIndex--;
                if (modeIndex < 0) {
                    // The wrap limits of the mode, settings and sound menus (3, 2 and 2 entries)
                    // are fixed here and must match their item arrays.
                    modeIndex = 2;
                }
            }
            if (gameAction == DOWN) {
                modeIndex++;
                if (modeIndex > 2) {
                    modeIndex = 0;
                }
            }
        } else if (screenState == 8) {
            if (keyCode != -6 && keyCode != -5) {
                if (keyCode == -7 || keyCode == clearKeyCode) {
                    midlet.returnToMainMenu();
                }
            } else {
                // Makes the next paint of the language or sound menu record its current index as
                // the Back target.
                rememberSelection = true;
                midlet.showMenuScreen(settingsIndex);
            }
            int gameAction;
            if ((gameAction = getGameAction(keyCode)) == UP) {
                settingsIndex--;
                if (settingsIndex < 0) {
                    settingsIndex = 1;
                }
            }
            if (gameAction == DOWN) {
                settingsIndex++;
                if (settingsIndex > 1) {
                    settingsIndex = 0;
                }
            }
        } else if (screenState == 10) {
            if (keyCode != -6 && keyCode != -5) {
                if (keyCode == -7 || keyCode == clearKeyCode) {
                    rememberSelection = false;
                    soundIndex = savedSoundIndex;
                    // Back from the sound menu restores the recorded index and returns to the
                    // settings menu, not the main menu.
                    midlet.showSettingsMenu();
                }
            } else {
                midlet.setSound(soundIndex);
            }
            int gameAction;
            if ((gameAction = getGameAction(keyCode)) == UP) {
                soundIndex--;
                if (soundIndex < 0) {
                    soundIndex = 1;
                }
            }
            if (gameAction == DOWN) {
                soundIndex++;
                if (soundIndex > 1) {
                    soundIndex = 0;
                }
            }
        } else if (screenState == 12) {
            // The help screen returns to the main menu on −6, −5 or clearKeyCode, resetting scroll
            // so the text starts at the top next time.
            if (keyCode == -6 || keyCode == -5 || keyCode == clearKeyCode) {
                scroll = 0;
                setScreen(2);
            }
            int gameAction;
            // Scrolling moves three lines and is held to 0..lines.length − 6. Example with 14
            // lines: DOWN goes 0, 3, 6, then 9 is cut to 8; UP from 8 goes 5, 2, then 0.
            if ((gameAction = getGameAction(keyCode)) == UP) {
                if (scroll <= lines.length - 6) {
                    scroll -= 3;
                }
                if (scroll < 0) {
                    scroll = 0;
                }
            }
            if (gameAction == DOWN) {
                if (scroll >= 0) {
                    scroll += 3;
                }
                if (scroll >= lines.length - 6) {
                    scroll = lines.length - 6;
                }
            }
            // The arrows follow the new position: up only below the first line, down only above
            // the limit.
            if (scroll <= 0) {
                upScroll = false;
            } else {
                upScroll = true;
            }
            if (scroll >= lines.length - 6) {
                downScroll = false;
            } else {
                downScroll = true;
            }
        }
        // Runs for every screen, so timer equals delay before the next help paint.
        timer = delay;
        scrollTextIndex = -1;
    }

    // Check if the player is near the enemy
    public final boolean isNearEnemy(byte piece) {
        // Near means a Manhattan distance under 60 field units between piece and player: dx 20 and
        // dy 30 give 50, which counts.
        int dx = gameState.pieces[piece].column - gameState.player.column;
        if (dx < 0) {
            dx *= -1;
        }
        int dy = gameState.pieces[piece].row - gameState.player.row;
        if (dy < 0) {
            dy *= -1;
        }
        if (dx + dy < 60) {
            return true;
        }
        return false;
    }

    // Get the input string

    public final String getInputText() {
        // Returns the name typed in the score form; valid until releaseMenus nulls the field.
        return nameField.getString();
    }

    // Remove the commands from all screens

    private void clearCommands() {
        // Each container is null-checked so this runs whether or not createMenus built it.
        // releaseMenus calls it while the Command fields still hold their objects.
        if (mainMenuList != null) {
            mainMenuList.removeCommand(backCommand);
            mainMenuList.removeCommand(mainSelectCommand);
        }
        if (helpForm != null) {
            helpForm.removeCommand(backCommand);
        }
        if (settingsList != null) {
            settingsList.removeCommand(backCommand);
            settingsList.removeCommand(settingsSelectCommand);
        }
        if (soundList != null) {
            soundList.removeCommand(backCommand);
            soundList.removeCommand(soundSelectCommand);
        }
        // Every command the canvas may carry is removed, and softKeysShown is cleared with them.
        removeCommand(pauseCommand);
        removeCommand(backCommand);
        removeCommand(resumeCommand);
        removeCommand(uploadCommand);
        removeCommand(resetCommand);
        removeCommand(okCommand);
        removeCommand(menuCommand);
        removeCommand(exitCommand);
        softKeysShown = false;
        if (scoreForm != null) {
            scoreForm.removeCommand(okCommand);
            scoreForm.removeCommand(backCommand);
        }

        if (loginForm != null) {
            loginForm.removeCommand(helpCommand);
            loginForm.removeCommand(okCommand);
            loginForm.removeCommand(exitCommand);
        }

        if (modeList != null) {
            modeList.removeCommand(backCommand);
            modeList.removeCommand(modeSelectCommand);
        }

        if (languageList != null) {
            languageList.removeCommand(backCommand);
            languageList.removeCommand(languageSelectCommand);
        }
    }

    // Release some menu fields
    public final void releaseMenus() {
        // Entries are nulled in the array createMenus took from midlet.localizedStrings, so the
        // midlet sees the blanks too while it still holds that array. createMenus must run again
        // before any screen that reads strings.
        if (strings != null) {
            for (int i = 0, length = strings.length; i < length; i++) {
                strings[i] = null;
            }
            strings = null;
        }

        // Commands are removed before their fields are nulled, while the references still match
        // what the displayables hold.
        clearCommands();

        backCommand = null;
        okCommand = null;
        exitCommand = null;
        pauseCommand = null;
        uploadCommand = null;
        resetCommand = null;

        mainMenuList = null;
        languageList = null;
        settingsList = null;
        modeList = null;
        soundList = null;
        helpForm = null;

        nameField = null;
        scoreItem = null;
        scoreForm = null;

        messageItem = null;
        userField = null;
        passwordField = null;
        loginForm = null;

        errorItem = null;
        messageForm = null;

        descriptionItem = null;
        detailItem = null;
        statusItem = null;
        resultsForm = null;

        progressForm = null;
    }

    // Release some fields
    public final void releaseAll() {
        // Menus go first, then images, buffers and fonts; with midlet null, paint does nothing
        // from here on.
        releaseMenus();

        fieldBuffer = null;
        fieldGraphics = null;

        panelImage = null;
        panelGraphics = null;

        player = null;
        pieceImgs = null;

        layoutImage = null;
        layoutImages = null;
        livesImg = null;

        lineBreaks = null;

        pillarImg = null;
        invisibleImg = null;
        reversedImg = null;
        fireworksImg = null;

        titleFont = null;
        consoleFont = null;

        midlet = null;
        gameState = null;
    }

    // Draw the game
    private void drawGame(Graphics graphics) {
        // Frame order: optional refill of claimed areas and the panel, copy of fieldBuffer and
        // panel, trail, sprites in gameState.order, animation step, mode icon, lives. fieldBuffer
        // keeps its fills between frames, so only a grid change costs a refill.
        try {
            graphics.setFont(titleFont);

            // Refill the claimed areas after the grid changed
            if (gameState.gridReady) {
                // The fill colour must be set before fillScanlines draws into fieldBuffer.
                fieldGraphics.setColor(layoutColor);

                // Restarts the edge scan from the first column and row so traceEdgeRegion finds every
                // region again.
                gridMinX = 1;
                gridMinY = 1;
                boolean anyRegion = false;
                boolean hadRegion;
                // Each pass clears the crossings, traces the next edge region from where the last
                // scan stopped and fills it; the pass that finds nothing fills nothing and ends
                // the loop.
                while (true) {
                    // hadRegion lags one pass behind anyRegion, so after the loop it tells whether
                    // any edge region was found.
                    hadRegion = anyRegion;
                    clearScanlines();
                    boolean traced = traceEdgeRegion();
                    fillScanlines();
                    if (!traced) {
                        break;
                    }
                    anyRegion = true;
                }

                // A region not touching the edge is traced only when no edge region was found.
                if (!hadRegion) {
                    clearScanlines();
                    traceEnclosedRegion();
                    fillScanlines();
                }
                // The panel is redrawn and the flag cleared only here, so the following frames
                // just copy the buffers.
                drawPanel();
                gameState.gridReady = false;
            }
            graphics.drawImage(fieldBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(panelImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            // Player's trail
            graphics.setColor(gameState.trailHit ? 0xFF0000 : 0xDE49FF);
            // Stored path points are {column, row}; each consecutive pair is projected in mode 2
            // and drawn as one segment.
            for (int i = 0; i < gameState.player.pathLength - 1; i++) {
                fieldX1 = gameState.player.path[i][0];
                fieldY1 = gameState.player.path[i][1];
                fieldX2 = gameState.player.path[i + 1][0];
                fieldY2 = gameState.player.path[i + 1][1];
                projectPoints((byte) 2);
                graphics.drawLine(screenX1, screenY1, screenX2, screenY2);
            }
            if (!gameState.trailHit) {
                graphics.setColor(0xDE49FF);
            }
            // The open segment runs from the last stored point to the player's current cell.
            if (gameState.player.pathLength > 0) {
                fieldX1 = gameState.player.path[gameState.player.pathLength - 1][0];
                fieldY1 = gameState.player.path[gameState.player.pathLength - 1][1];
                fieldX2 = gameState.player.column;
                fieldY2 = gameState.player.row;
                projectPoints((byte) 2);
                graphics.drawLine(screenX1, screenY1, screenX2, screenY2);
            }

            // Sprites in drawing order
            for (int i = 0; i <= gameState.pieceCount + 4; i++) {
                // Entries: −1 is the player, values below −1 a pillar index (entry + 5, so −5 is
                // pillar 0), values from 0 up a piece index; pieceCount + 5 entries are read.
                if (gameState.order[i] == -1) {
                    fieldX1 = gameState.player.column;
                    fieldY1 = gameState.player.row;
                    projectPoints((byte) 0);
                    // A player on a pillar is not drawn here. It is drawn on top of the pillar whose
                    // index equals pillarIndex.
                    if (gameState.player.onPillar) {
                        continue;
                    }
                    graphics.setClip(screenX1, screenY1 + 1, 18, 13);
                    // (n << 4) + (n << 2) is 20·n, the frame shift: frame 3 gives 60. Without
                    // hasLast the player shows frame 0.
                    int frameOffset = (animFrame << 4) + (animFrame << 2);
                    graphics.drawImage(player,
                        gameState.player.hasLast ? screenX1 - frameOffset : screenX1,
                        screenY1 + 1, Graphics.TOP | Graphics.LEFT);
                } else if (gameState.order[i] < -1) {
                    byte pillar = (byte) (gameState.order[i] + 4 + 1);
                    // A pillar whose slot 0 is 0 is skipped; slots 1 and 2 give its field position
                    // and slot 3 its 24-px frame.
                    if (gameState.pillars[pillar][0] == 0) {
                        continue;
                    }
                    fieldX1 = gameState.pillars[pillar][1];
                    fieldY1 = gameState.pillars[pillar][2];
                    projectPoints((byte) 3);
                    byte yOffset;
                    // Bands by field row: 0..32 take index 2 and offset 34, 33..65 index 1 and 17,
                    // the rest index 0 and 0. Example: row 40 gives band 1.
                    if (fieldY1 >= 0 && fieldY1 < 33) {
                        pillarRow = pillarRows[2];
                        yOffset = pillarOffsets[2];
                    } else if (fieldY1 >= 33 && fieldY1 < 66) {
                        pillarRow = pillarRows[1];
                        yOffset = pillarOffsets[1];
                    } else {
                        pillarRow = pillarRows[0];
                        yOffset = pillarOffsets[0];
                    }

                    graphics.setClip(screenX1, screenY1 - 14, 24, 14);
                    // Anchoring the image bottom 17 or 34 px lower brings a higher row of the
                    // pillar image into the 24×14 clip above screenY1.
                    graphics.drawImage(pillarImg, screenX1 - gameState.pillars[pillar][3] * 24, screenY1 + yOffset,
                        Graphics.BOTTOM | Graphics.LEFT);
                    // The pillar's screen point is kept because the player's projection below
                    // overwrites screenX1 and screenY1.
                    int pillarY = screenY1;
                    int pillarX = screenX1;

                    fieldX1 = gameState.player.column;
                    fieldY1 = gameState.player.row;
                    projectPoints((byte) 0);
                    // Only the pillar the player stands on draws the player, so the player appears
                    // above that pillar alone.
                    if (!gameState.player.onPillar || pillar != (byte) gameState.player.pillarIndex) {
                        continue;
                    }
                    // Player standing on the pillar
                    int lift = gameState.pillars[gameState.player.pillarIndex][3] * (14 - pillarRows[pillarRow]) / 6;
                    // The player rises with the pillar frame: lift = frame·(14 − band)/6, so frame
                    // 3 in band 2 gives 3·12/6 = 6 px.
                    graphics.setClip(pillarX + 16 - 13, pillarY - 13 - lift - 2, 20, 26);
                    graphics.drawImage(player,
                        pillarX + 16 - 13,
                        pillarY - 13 - lift - 2,
                        Graphics.TOP | Graphics.LEFT);
                } else {
                    byte piece = gameState.order[i];
                    // In invisibleMode mode a piece moves one phase per draw through the else-if chain.
                    // Phase 1 (shown) goes to 2 (shrinking) when the player is not near and state
                    // is not 5. Phase 2 goes to 4 (hidden) when near, and phase 4 goes to 3
                    // (growing) when near. tick is reset on entering phase 2.
                    if (GameLoop.invisibleMode) {
                        if (gameState.pieces[piece].phase == 4 && isNearEnemy(piece)) {
                            gameState.pieces[piece].phase = 3;
                        } else if (gameState.pieces[piece].phase == 2 && isNearEnemy(piece)) {
                            gameState.pieces[piece].phase = 4;
                        } else if (gameState.pieces[piece].phase == 1 && !isNearEnemy(piece) && gameState.state != 5) {
                            gameState.pieces[piece].phase = 2;
                            gameState.pieces[piece].tick = 0;
                        }
                    }
                    // Phase 4 pieces are hidden and not drawn at all.
                    if (gameState.pieces[piece].phase == 4) {
                        continue;
                    }
                    fieldX1 = gameState.pieces[piece].column;
                    fieldY1 = gameState.pieces[piece].row;
                    projectPoints((byte) 0);
                    // The clip shrinks by tick in phase 2 and grows by tick in phase 3, so the
                    // piece wipes out of and into view.
                    if (gameState.pieces[piece].phase == 1) {
                        graphics.setClip(screenX1, screenY1, 20, 13);
                    } else if (gameState.pieces[piece].phase == 2) {
                        graphics.setClip(screenX1, screenY1, 20 - gameState.pieces[piece].tick, 13 - gameState.pieces[piece].tick);
                    } else if (gameState.pieces[piece].phase == 3) {
                        // Example: tick 4 gives a 16×9 clip while shrinking and 17×10 while
                        // growing.
                        graphics.setClip(screenX1, screenY1, 13 + gameState.pieces[piece].tick, 6 + gameState.pieces[piece].tick);
                    }
                    int frameOffset = (animFrame << 4) + (animFrame << 2);
                    // Piece kinds 1..4 select pieceImgs[0..3].
                    graphics.drawImage(pieceImgs[gameState.pieces[piece].kind - 1],
                        screenX1 - frameOffset,
                        screenY1, Graphics.TOP | Graphics.LEFT);
                }
            }

            // The frame advances once per drawn frame, cycling 0..8.
            animTick++;
            if (animTick == 1) {
                animFrame++;
                if (animFrame == 9) {
                    animFrame = 0;
                }
                animTick = 0;
            }

            // Mode icons
            if (GameLoop.invisibleMode) {
                // The invisible icon shows for 9 frames, then hides for 9, as iconFrame alternates
                // between 0 and 1.
                iconTick++;
                if (iconTick >= 9) {
                    iconTick = 0;
                    iconFrame++;
                }
                if (iconFrame == 0) {
                    graphics.setClip(5, 75, 15, 16);
                    graphics.drawImage(invisibleImg, 5, 75, Graphics.TOP | Graphics.LEFT);
                }
                if (iconFrame >= 2) {
                    iconFrame = 0;
                }
            } else if (GameLoop.reversedMode) {
                // The reversed icon steps through 19-px frames every third draw and resets after
                // frame 5 is reached.
                iconTick++;
                if (iconTick >= 3) {
                    iconTick = 0;
                    iconFrame++;
                }

                graphics.setClip(5, 75, 19, 19);
                graphics.drawImage(reversedImg, 5 - iconFrame * 19, 75, Graphics.TOP | Graphics.LEFT);

                if (iconFrame >= 5) {
                    iconFrame = 0;
                }
            }
            // Clip reset before the lives row, which is drawn unclipped.
            graphics.setClip(0, 0, width, height);

            // Life icons sit 11 px apart from x 2 at y 130: (i << 3) + (i << 1) + i is 11·i.
            for (int i = 0; i < gameState.lives; i++) {
                graphics.drawImage(livesImg, 2 + ((i << 3) + (i << 1) + i), 130, Graphics.TOP | Graphics.LEFT);
            }
            gameState.repaintNeeded = false;
        } catch (IndexOutOfBoundsException e) {
            // Lands here when an index runs past an array's end. The rest of the frame is skipped,
            // and gameState.repaintNeeded stays set.
            e.printStackTrace();
        }
    }

    // Draw centered message lines with an outline

    private void drawCenteredItems(Graphics g, String[] lines) {
        // The block of lines is centred vertically; with more than one line, lines are spaced by
        // half the font height, at least 3 px.
        int lineCount = lines.length;
        int lineHeight = titleFont.getHeight();
        int spacing = (lineCount > 1) ? lineHeight >> 1 : 0;
        if (spacing < 3 && lineCount > 1) {
            spacing = 3;
        }
        // Example: 16-px lines and two lines give spacing 8, a block of 40 and startY (160 − 40)
        // >> 1 = 60; the subtraction binds before the shift.
        int startY = height - (lineCount * lineHeight + (lineCount - 1) * spacing) >> 1;

        for (int i = 0; i < lineCount; i++) {
            if (lines[i] == null) {
                continue;
            }
            int y = startY + i * (lineHeight + spacing);
            int textWidth = titleFont.stringWidth(lines[i]);
            int x = width - textWidth >> 1;

            // For two languages the strings[27] message is split into two parts drawn 15 px up and
            // 5 px down, shifted right by 30 and 38 px. Example: a 20-character text splits after
            // 13 characters.
            if (currentLanguage.equals("Deutsch") && lines[i].equals(strings[27])) {
                x += 15;
                String firstHalf = lines[i].substring(0, lines[i].length() / 2 + 3);
                String secondHalf = lines[i].substring(lines[i].length() / 2 + 3, lines[i].length());

                // In this split layout the yellow copies are offset sideways at one pixel up, not
                // in all four diagonals.
                g.setColor(0xFFFF00);
                g.drawString(firstHalf, x - 1 + 15, y - 1 - 15, Graphics.TOP | Graphics.LEFT);
                g.drawString(firstHalf, x + 1 + 15, y - 1 - 15, Graphics.TOP | Graphics.LEFT);
                g.drawString(secondHalf, x - 1 + 23, y - 1 + 5, Graphics.TOP | Graphics.LEFT);
                g.drawString(secondHalf, x + 1 + 23, y - 1 + 5, Graphics.TOP | Graphics.LEFT);

                g.setColor(0xEE51EE);
                g.drawString(firstHalf, x + 15, y - 15, Graphics.TOP | Graphics.LEFT);
                g.drawString(secondHalf, x + 23, y + 5, Graphics.TOP | Graphics.LEFT);
            } else if (currentLanguage.equals("Espa\u00f1ol") && lines[i].equals(strings[27])) {
                x += 15;
                String firstHalf = lines[i].substring(0, lines[i].length() / 2 + 3);
                String secondHalf = lines[i].substring(lines[i].length() / 2 + 3, lines[i].length());

                g.setColor(0xFFFF00);
                g.drawString(firstHalf, x - 1 + 15, y - 1 - 15, Graphics.TOP | Graphics.LEFT);
                g.drawString(firstHalf, x + 1 + 15, y - 1 - 15, Graphics.TOP | Graphics.LEFT);
                g.drawString(secondHalf, x - 1 + 23, y - 1 + 5, Graphics.TOP | Graphics.LEFT);
                g.drawString(secondHalf, x + 1 + 23, y - 1 + 5, Graphics.TOP | Graphics.LEFT);

                g.setColor(0xEE51EE);
                g.drawString(firstHalf, x + 15, y - 15, Graphics.TOP | Graphics.LEFT);
                g.drawString(secondHalf, x + 23, y + 5, Graphics.TOP | Graphics.LEFT);
            } else {
                // Four yellow copies one pixel off diagonally form the outline under the magenta
                // text.
                g.setColor(0xFFFF00);
                g.drawString(lines[i], x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(lines[i], x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(lines[i], x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(lines[i], x + 1, y + 1, Graphics.TOP | Graphics.LEFT);

                g.setColor(0xEE51EE);
                g.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // Project field coordinates (fieldX/Y) to screen coordinates (screenX/Y).
    // Mode 2 projects both points, modes 0 and 3 only the first one with a sprite offset.
    private void projectPoints(byte mode) {
        // The horizontal scale grows with the row: 768 + 208·y/64 (3.25 per row), times 1248,
        // minus 1, in 2^20 units. Row 0 gives about 0.91 and row 98 about 1.29, applied about
        // column 32, so lower rows spread wider.
        scale1 = 768 + ((fieldY1 << 7) + (fieldY1 << 6) + (fieldY1 << 4) >> 6);
        scale1 = (scale1 << 10) + (scale1 << 8) - (scale1 << 5) - 1L;
        if (mode == 2) {
            // The second point gets the same scale from fieldY2. It is computed and used only in
            // mode 2.
            scale2 = 768 + ((fieldY2 << 7) + (fieldY2 << 6) + (fieldY2 << 4) >> 6);
            scale2 = (scale2 << 10) + (scale2 << 8) - (scale2 << 5) - 1L;
        }

        screenX1 = (int) (((fieldX1 - 32) * scale1 >> 20) + 32);
        screenY1 = fieldY1;
        if (mode == 2) {
            screenX2 = (int) (((fieldX2 - 32) * scale2 >> 20) + 32);
            screenY2 = fieldY2;
        }

        // A fixed-point turn with 1016/1024 and 116/1024: X' ≈ 0.992·X − 0.113·Y + 16 and Y' ≈
        // 0.113·X' + 0.992·Y − 12, where Y' uses the already turned X'. With the shift by (41, 28)
        // below, field (0, 0) becomes screen (58, 17).
        screenX1 = (screenX1 << 9) + (screenX1 << 8) + (screenX1 << 7) + (screenX1 << 6) + (screenX1 << 5) + (screenX1 << 4) + (screenX1 << 3) + 1
                - ((screenY1 << 6) + (screenY1 << 5) + (screenY1 << 4) + (screenY1 << 2)) + 16342 >> 10;
        screenY1 = (screenX1 << 6) + (screenX1 << 5) + (screenX1 << 4) + (screenX1 << 2)
                + ((screenY1 << 9) + (screenY1 << 8) + (screenY1 << 7) + (screenY1 << 6) + (screenY1 << 5) + (screenY1 << 4) + (screenY1 << 3) + 1) - 12286 >> 10;

        if (mode == 2) {
            screenX2 = (screenX2 << 9) + (screenX2 << 8) + (screenX2 << 7) + (screenX2 << 6) + (screenX2 << 5) + (screenX2 << 4) + (screenX2 << 3) + 1
                    - ((screenY2 << 6) + (screenY2 << 5) + (screenY2 << 4) + (screenY2 << 2)) + 16342 >> 10;
            screenY2 = (screenX2 << 6) + (screenX2 << 5) + (screenX2 << 4) + (screenX2 << 2)
                    + ((screenY2 << 9) + (screenY2 << 8) + (screenY2 << 7) + (screenY2 << 6) + (screenY2 << 5) + (screenY2 << 4) + (screenY2 << 3) + 1) - 12286 >> 10;
        }

        screenX1 += 41;
        screenY1 += 28;
        if (mode == 2) {
            screenX2 += 41;
            screenY2 += 28;
            return;
        }
        // Mode 0 moves the point to a sprite's top-left by 12 and 13 px; mode 3 moves it 9 px left
        // for a pillar.
        if (mode == 0) {
            screenX1 -= 12;
            screenY1 -= 13;
            return;
        }
        if (mode == 3) {
            screenX1 -= 9;
        }
    }

    // Fill the recorded spans row by row

    private void fillScanlines() {
        // Per row, crossings are sorted by x; one tagged 0 or 3 followed by one tagged 1 or 2
        // gives a horizontal run between them, and any other crossing draws a single pixel.
        // Example: [10 tag 0, 40 tag 2] fills x 10..40. Rows with fewer than two crossings are
        // skipped.
        for (int i = 0; i < height; i++) {
            int numInts = scanOffsets[i][0];
            if (numInts > 1) {
                for (int j = 1; j <= numInts; j++) {
                    int startX = scanOffsets[i][j];
                    int endX = startX;
                    if ((scanSides[i][j] == 0 || scanSides[i][j] == 3) && j < numInts
                            && (scanSides[i][j + 1] == 2 || scanSides[i][j + 1] == 1)) {
                        j++;
                        endX = scanOffsets[i][j];
                    }
                    fieldGraphics.drawLine(startX, i, endX, i);
                }
            }
        }
    }

    // Reset the span counts

    private void clearScanlines() {
        // Only the counts are reset; stale x values past a count are never read and are
        // overwritten by recordSpan.
        for (int i = 0; i < height; i++) {
            scanOffsets[i][0] = 0;
            scanSides[i][0] = 0;
        }
    }

    // Trace the next claimed region that touches the field edge and record its outline

    private boolean traceEdgeRegion() {
        // Returns false when no further region touches the edge. Directions: 0 up (row falls), 1
        // right, 2 down, 3 left; sides: 0 top, 1 right, 2 bottom, 3 left. The walk records each
        // straight run as it goes, then closes the outline clockwise along the field edges back to
        // its start.
        int direction = -1;
        int startSide = -1;
        int startPos = -1;
        int endSide = -1;
        int endPos = -1;
        int row = 0;
        int col = 0;
        boolean tracing = true;
        boolean following = true;
        boolean found = false;
        boolean emptyBottom = false;
        boolean emptyTop = false;
        boolean emptyRight = false;
        boolean emptyLeft = false;

        // First scan: column gridMinY along row 97 and the mirrored column 62 − gridMinY along row
        // 1, taking the first filled cell that follows an empty cell on the same line. A bottom
        // hit starts on row 98 heading up, a top hit on row 0 heading down.
        while (gridMinY < 62) {
            // The counters persist and the empty flags start false on each call, so the next call
            // resumes at the same cell and must pass an empty one first; the region just traced is
            // not found again.
            if (isFilled(97, gridMinY)) {
                if (emptyBottom) {
                    row = 98;
                    col = gridMinY;
                    direction = 0;
                    startSide = 2;
                    startPos = col;
                    found = true;
                    break;
                }
            } else {
                emptyBottom = true;
            }

            if (isFilled(1, 62 - gridMinY)) {
                if (emptyTop) {
                    row = 0;
                    col = 62 - gridMinY;
                    direction = 2;
                    startSide = 0;
                    startPos = col;
                    found = true;
                    break;
                }
            } else {
                emptyTop = true;
            }
            gridMinY++;
        }

        if (!found) {
            // Second scan, used only when the first found nothing: column 61 from row 97 upwards
            // and column 1 from row 1 downwards.
            while (gridMinX < 98) {
                if (isFilled(98 - gridMinX, 61)) {
                    if (emptyRight) {
                        row = 98 - gridMinX;
                        col = 62;
                        direction = 3;
                        startSide = 1;
                        startPos = row;
                        found = true;
                        break;
                    }
                } else {
                    emptyRight = true;
                }

                if (isFilled(gridMinX, 1)) {
                    if (emptyLeft) {
                        row = gridMinX;
                        col = 0;
                        direction = 1;
                        startSide = 3;
                        startPos = row;
                        found = true;
                        break;
                    }
                } else {
                    emptyLeft = true;
                }
                gridMinX++;
            }
        }

        if (!found) {
            return false;
        }

        int lastRow = row;
        int lastCol = col;

        while (tracing) {
            // Walk straight along the wall
            while (following) {
                following = false;
                switch (direction) {
                    case 0:
                        // Up: step while the cell ahead is filled and the cell to its left is
                        // empty, stopping at a corner. Reaching row 1 ends the trace on the top
                        // side at this column.
                        if (--row > 1) {
                            if (isFilled(row - 1, col) && !isFilled(row, col - 1)) {
                                following = true;
                            }
                            continue;
                        }
                        tracing = false;
                        endSide = 0;
                        endPos = col;
                        break;

                    // The other directions mirror this: right ends on side 1 at column 62, down on
                    // side 2 at row 98, left on side 3 at column 1.
                    case 1:
                        if (++col < 62) {
                            if (isFilled(row, col + 1) && !isFilled(row - 1, col)) {
                                following = true;
                            }
                            continue;
                        }
                        tracing = false;
                        endSide = 1;
                        endPos = row;
                        break;

                    case 2:
                        if (++row < 98) {
                            if (isFilled(row + 1, col) && !isFilled(row, col + 1)) {
                                following = true;
                            }
                            continue;
                        }
                        tracing = false;
                        endSide = 2;
                        endPos = col;
                        break;

                    case 3:
                        if (--col > 1) {
                            if (isFilled(row, col - 1) && !isFilled(row + 1, col)) {
                                following = true;
                            }
                            continue;
                        }
                        tracing = false;
                        endSide = 3;
                        endPos = row;
                        break;

                    default:
                        continue;
                }
            }

            // The straight run from the last corner to here is projected and its screen crossings
            // recorded with the direction as tag.
            fieldX1 = lastCol;
            fieldY1 = lastRow;
            fieldX2 = col;
            fieldY2 = row;
            projectPoints((byte) 2);
            recordSpan(scanOffsets, scanSides, screenX1, screenY1, screenX2, screenY2, direction);

            lastRow = row;
            lastCol = col;

            // Turn to follow the wall
            if (tracing) {
                following = true;

                switch (direction) {
                    case 0:
                    case 2: {
                        // At a corner the walk turns left or right toward the next wall cell; if
                        // neither test passes, continue keeps the direction and walks on.
                        int left = col - 1;
                        if (isFilled(row, left) && !isFilled(row + 1, left)) {
                            col = left;
                            direction = 3;
                            break;
                        }
                        int right = col + 1;
                        if (isFilled(row, right) && !isFilled(row - 1, right)) {
                            col = right;
                            direction = 1;
                            break;
                        }
                        continue;
                    }

                    case 1:
                    case 3: {
                        int up = row - 1;
                        if (isFilled(up, col) && !isFilled(up, col - 1)) {
                            row = up;
                            direction = 0;
                            break;
                        }
                        int down = row + 1;
                        if (isFilled(down, col) && !isFilled(down, col + 1)) {
                            row = down;
                            direction = 2;
                            break;
                        }
                        continue;
                    }

                    default:
                        continue;
                }
            }
        }

        // Close the outline along the field edges
        boolean wrapAround = false;
        // wrapAround is set when the trace ends on the start side but beyond the start in
        // clockwise order, so the closing walk must pass all four sides. Example: start on the top
        // at column 10 and end on the top at column 40.
        switch (endSide) {
            case 0:
            case 1:
                wrapAround = endPos > startPos;
                break;
            case 2:
            case 3:
                wrapAround = startPos > endPos;
                break;
            default:
                break;
        }

        // Each pass runs from the end point to the next clockwise corner and records it tagged
        // with the new side number: top runs carry tag 1, right 2, bottom 3, left 0.
        while (endSide != startSide || wrapAround) {
            wrapAround = false;
            switch (endSide) {
                case 0:
                    fieldX1 = endPos;
                    fieldY1 = 0;
                    fieldX2 = 62;
                    fieldY2 = 0;
                    endPos = 0;
                    endSide = 1;
                    break;

                case 1:
                    fieldX1 = 62;
                    fieldY1 = endPos;
                    fieldX2 = 62;
                    fieldY2 = 98;
                    endPos = 62;
                    endSide = 2;
                    break;

                case 2:
                    fieldX1 = endPos;
                    fieldY1 = 98;
                    fieldX2 = 0;
                    fieldY2 = 98;
                    endPos = 98;
                    endSide = 3;
                    break;

                case 3:
                    fieldX1 = 0;
                    fieldY1 = endPos;
                    fieldX2 = 0;
                    fieldY2 = 0;
                    endPos = 0;
                    endSide = 0;
                    break;

                default:
                    break;
            }
            projectPoints((byte) 2);
            recordSpan(scanOffsets, scanSides, screenX1, screenY1, screenX2, screenY2, endSide);
        }

        // The last run goes along the start side from its corner to the start position.
        switch (endSide) {
            case 0:
                fieldX1 = endPos;
                fieldY1 = 0;
                fieldX2 = startPos;
                fieldY2 = 0;
                endSide = 1;
                break;

            case 1:
                fieldX1 = 62;
                fieldY1 = endPos;
                fieldX2 = 62;
                fieldY2 = startPos;
                endSide = 2;
                break;

            case 2:
                fieldX1 = endPos;
                fieldY1 = 98;
                fieldX2 = startPos;
                fieldY2 = 98;
                endSide = 3;
                break;

            case 3:
                fieldX1 = 0;
                fieldY1 = endPos;
                fieldX2 = 0;
                fieldY2 = startPos;
                endSide = 0;
                break;

            default:
                break;
        }

        projectPoints((byte) 2);
        recordSpan(scanOffsets, scanSides, screenX1, screenY1, screenX2, screenY2, endSide);

        return true;
    }

    // Trace an enclosed region that does not touch the edge, then record the field outline

    private void traceEnclosedRegion() {
        // Used when traceEdgeRegion found no region touching the edge. Scans rows from 97 upwards,
        // columns 1..61, for a filled cell after any empty one. It starts just below that cell
        // heading up and follows the boundary until it is back on the start cell. This walk has no
        // edge checks, so it depends on the outline closing on itself. If nothing is found,
        // nothing is recorded and the following fillScanlines draws nothing.
        int direction = -1;
        int row = 0;
        int col = 0;
        boolean tracing = true;
        boolean following = true;
        boolean found = false;
        boolean emptySeen = false;

        // emptySeen carries over between rows, so the hit can be the first filled cell of a row
        // when the empty cell lay in an earlier row.
        for (int r = 97; r > 0 && !found; r--) {
            for (int c = 1; c < 62; c++) {
                if (isFilled(r, c)) {
                    if (emptySeen) {
                        row = r + 1;
                        col = c;
                        direction = 0;
                        found = true;
                        break;
                    }
                } else {
                    emptySeen = true;
                }
            }
        }

        if (!found) {
            return;
        }

        // The start cell is the stop mark for the walk below: each step compares against it before
        // testing the next cell.
        int startCol = col;
        int startRow = row;
        int lastRow = row;
        int lastCol = col;

        while (tracing) {
            while (following) {
                following = false;
                switch (direction) {
                    case 0:
                        if (--row == startRow && col == startCol) {
                            tracing = false;
                            break;
                        }
                        if (isFilled(row - 1, col) && !isFilled(row, col - 1)) {
                            following = true;
                        }
                        continue;

                    case 1:
                        col++;
                        if (row == startRow && col == startCol) {
                            tracing = false;
                            break;
                        }
                        if (isFilled(row, col + 1) && !isFilled(row - 1, col)) {
                            following = true;
                        }
                        continue;

                    case 2:
                        if (++row == startRow && col == startCol) {
                            tracing = false;
                            break;
                        }
                        if (isFilled(row + 1, col) && !isFilled(row, col + 1)) {
                            following = true;
                        }
                        continue;

                    case 3:
                        col--;
                        if (row == startRow && col == startCol) {
                            tracing = false;
                            break;
                        }
                        if (isFilled(row, col - 1) && !isFilled(row + 1, col)) {
                            following = true;
                        }
                        continue;

                    default:
                        continue;
                }
            }

            // Runs are projected and recorded exactly as in traceEdgeRegion.
            fieldX1 = lastCol;
            fieldY1 = lastRow;
            fieldX2 = col;
            fieldY2 = row;
            projectPoints((byte) 2);
            recordSpan(scanOffsets, scanSides, screenX1, screenY1, screenX2, screenY2, direction);

            lastRow = row;
            lastCol = col;

            if (tracing) {
                following = true;
                switch (direction) {
                    case 0:
                    case 2: {
                        int left = col - 1;
                        if (isFilled(row, left) && !isFilled(row + 1, left)) {
                            col = left;
                            direction = 3;
                            break;
                        }
                        int right = col + 1;
                        if (isFilled(row, right) && !isFilled(row - 1, right)) {
                            col = right;
                            direction = 1;
                            break;
                        }
                        continue;
                    }

                    case 1:
                    case 3: {
                        int up = row - 1;
                        if (isFilled(up, col) && !isFilled(up, col - 1)) {
                            row = up;
                            direction = 0;
                            break;
                        }
                        int down = row + 1;
                        if (isFilled(down, col) && !isFilled(down, col + 1)) {
                            row = down;
                            direction = 2;
                            break;
                        }
                        continue;
                    }

                    default:
                        continue;
                }
            }
        }

        // The whole field rectangle is recorded clockwise into the same rows as the traced
        // outline. It uses the same direction tags traceEdgeRegion uses for edges.
        fieldX1 = 0;
        fieldY1 = 0;
        fieldX2 = 62;
        fieldY2 = 0;
        projectPoints((byte) 2);
        recordSpan(scanOffsets, scanSides, screenX1, screenY1, screenX2, screenY2, 1);

        fieldX1 = 62;
        fieldY1 = 0;
        fieldX2 = 62;
        fieldY2 = 98;
        projectPoints((byte) 2);
        recordSpan(scanOffsets, scanSides, screenX1, screenY1, screenX2, screenY2, 2);

        fieldX1 = 62;
        fieldY1 = 98;
        fieldX2 = 0;
        fieldY2 = 98;
        projectPoints((byte) 2);
        recordSpan(scanOffsets, scanSides, screenX1, screenY1, screenX2, screenY2, 3);

        fieldX1 = 0;
        fieldY1 = 98;
        fieldX2 = 0;
        fieldY2 = 0;
        projectPoints((byte) 2);
        recordSpan(scanOffsets, scanSides, screenX1, screenY1, screenX2, screenY2, 0);
    }

    private boolean isFilled(int row, int col) {
        // A row packs 8 columns per byte: column 13 passes byte index 1 and bit 13 − 8 = 5 to
        // GameLoop.isSetBit.
        int cell = col >> 3;
        return GameLoop.isSetBit(gameState.filled, row, cell, col - (cell << 3));
    }

    // Walk the line (Bresenham) and insert one crossing per row, keeping each row sorted by x

    private static void recordSpan(int[][] spans, byte[][] sides, int x1, int y1, int x2, int y2, int sideToDraw) {
        // Bresenham: the axis with the larger delta steps every iteration, the other when the
        // error term reaches the denominator; steps + 1 points are visited, both ends included.
        int deltax = x2 > x1 ? x2 - x1 : x1 - x2;
        int deltay = y2 > y1 ? y2 - y1 : y1 - y2;
        int x = x1;
        int y = y1;
        int xStep = x2 >= x1 ? 1 : -1;
        int yStep = y2 >= y1 ? 1 : -1;
        int minorX = xStep;
        int majorX = xStep;
        int minorY = yStep;
        int majorY = yStep;
        int denominator;
        int numerator;
        int increment;
        int steps;

        if (deltax >= deltay) {
            minorX = 0;
            majorY = 0;
            denominator = deltax;
            numerator = deltax / 2;
            increment = deltay;
            steps = deltax;
        } else {
            majorX = 0;
            minorY = 0;
            denominator = deltay;
            numerator = deltay / 2;
            increment = deltax;
            steps = deltay;
        }

        // Only the first point reached in each row is inserted, so a shallow line adds one
        // crossing per row: (0, 0) to (10, 2) records rows 0, 1 and 2 once each. y must stay
        // within 0..height − 1, or the index exception ends the frame in drawGame.
        int yPos = -1;
        for (int i = 0; i <= steps; i++) {
            if (y != yPos) {
                int count = spans[y][0];
                int index;
                // The insert position keeps the row sorted by x; on equal x, tags 1 and 2 go after
                // existing entries and other tags before them, so a 0 or 3 crossing precedes a 1
                // or 2 at the same x for fillScanlines to pair.
                for (index = 1; index <= count
                        && (sideToDraw != 1 && sideToDraw != 2 ? x > spans[y][index] : x >= spans[y][index]); index++) {
                }

                // This shifts the tail one slot right. A full row first grows by maxSpans slots,
                // so an outline may cross a row any number of times.
                if (count + 1 >= spans[y].length) {
                    int[] widerSpans = new int[spans[y].length + maxSpans];
                    byte[] widerSides = new byte[sides[y].length + maxSpans];
                    System.arraycopy(spans[y], 0, widerSpans, 0, spans[y].length);
                    System.arraycopy(sides[y], 0, widerSides, 0, sides[y].length);
                    spans[y] = widerSpans;
                    sides[y] = widerSides;
                }
                for (int j = count; j >= index; j--) {
                    spans[y][j + 1] = spans[y][j];
                    sides[y][j + 1] = sides[y][j];
                }

                // Both slot 0 counters rise together, keeping scanSides[y][0] equal to
                // scanOffsets[y][0].
                spans[y][index] = x;
                spans[y][0]++;
                sides[y][index] = (byte) sideToDraw;
                sides[y][0]++;

                yPos = y;
            }

            if ((numerator += increment) >= denominator) {
                numerator -= denominator;
                x += minorX;
                y += minorY;
            }
            x += majorX;
            y += majorY;
        }
    }

    // Draw the status panel

    private void drawPanel() {
        // A negative remainder shows as 0: target 75 with 80 claimed shows "0 %", with 60 claimed
        // "15 %".
        int remaining = gameState.targetPercent - gameState.percent;

        panelGraphics.setClip(0, 0, 47, 57);
        // The panel background is the top-left 47×57 of the layout image, redrawn under the new
        // score, level and percent.
        panelGraphics.drawImage(layoutImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        panelGraphics.setFont(titleFont);
        panelGraphics.setColor(panelTextColor);
        panelGraphics.drawString(Long.toString(gameState.score), 2, 2, Graphics.TOP | Graphics.LEFT);
        panelGraphics.drawString(Integer.toString(gameState.level), 21, 18, Graphics.TOP | Graphics.LEFT);
        panelGraphics.drawString((remaining > 0 ? Integer.toString(remaining) : "0") + " %", 2, 38, Graphics.TOP |
            Graphics.LEFT);
    }
}
