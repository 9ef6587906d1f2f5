/*
 * Draws every custom screen of the game on a fixed 176 by 220 full-screen canvas and turns key
 * presses into calls on the MIDlet and the game logic. The MIDlet calls setScreen with a state
 * number. setScreen stores it in screenState, sets full-screen mode and commands, and makes this
 * canvas or one of the LCDUI forms current. paint then branches on screenState to the intro
 * animation, the menus, the score table, the paged help text or the game frame. For the game,
 * drawGame keeps the captured playfield in a back buffer: when game.areaChanged is set, tracePath
 * and traceOutline walk region outlines on the grid, project maps them to screen coordinates, and
 * addLineToScanlines and fillScanlines paint them. loadImages and initMenus must run before the
 * first paint, because every screen draws with the fonts, images and strings they set.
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

/**
 * Nearly all state is kept in fields shared across methods. srcX/srcY/dstX/dstY are the inputs to
 * project and screenX0/screenY0/screenX1/screenY1 its outputs, so a caller sets the inputs, calls
 * project, and reads the outputs before the next project call overwrites them.
 */
public final class GameCanvas extends Canvas
  {
  private ErixMIDlet midlet;
  public GameLogic game;
  public Player player;
  private Display display;
  /**
   * Screen number chosen by setScreen and read by paint, keyPressed and showNotify. Values used
   * here: 1 intro animation, 2 main menu, 3 paged help text, 5 game, 6 mode menu, 7 score table, 8
   * options, 9 language, 10 level, 12 about, and 11, 15, 16, 17, 18 for the form screens.
   */
  public int screenState;
  /**
   * Screen shown before the current one. setScreen copies screenState here after its switch,
   * except for state 3, and passes it to updateCommands, which decides which commands to swap from
   * it.
   */
  public int lastScreen = 1;
  /**
   * Extra key code that keyPressed handles the same way as -7, the code it uses for going back.
   */
  private static int backKeyCode = -11;
  /**
   * Colour of the playfield border and of filled captured areas; drawLayout picks it by level
   * range and drawGame sets it on the back buffer before filling.
   */
  private int lineColor;
  private int textColor;
  public static String languageName;
  public boolean extraMenuAdded;
  public String[] mainMenuItems;
  public String[] optionItems;
  public String[] modeItems;
  public String[] levelItems;
  public int menuIndex = 0;
  /**
   * Highlighted row of the language menu; it is static, so the choice outlives a new canvas.
   */
  public static int languageIndex = 0;
  /**
   * Value languageIndex goes back to when the language menu is cancelled; drawLanguageMenu copies
   * it on the first paint after selectionChanged is set.
   */
  public static int savedLanguageIndex = 0;
  public static int modeIndex = 0;
  public int choiceIndex = 0;
  /**
   * Highlighted row of the two-item level menu; savedToggleIndex is its restore value, kept the
   * same way as the language pair.
   */
  public static int toggleIndex = 0;
  public static int savedToggleIndex = 0;
  private Font titleFont;
  private Font bodyFont;
  private Font hudFont;
  private Graphics backGraphics;
  private Image backBuffer;
  /**
   * Frame counter of the intro animation; drawPathScene maps it to phase 1 to 4 and raises
   * skipIntro when it reaches 225.
   */
  private int animStep;
  /**
   * paint in state 3 redraws the help page only when frameCounter reaches frameDelay + 1.
   * keyPressed sets the counter back to frameDelay, so the first paint after a key redraws at
   * once.
   */
  public int frameDelay = 50;
  public int frameCounter = frameDelay;
  private int phase;
  private int phaseTick;
  private Image playerImage;
  private Image[] enemyImages;
  /**
   * One row per intro sprite, in the order x, y, step x, step y, target x, target y and image
   * number. Row 0 uses image number 0 and is drawn with the player image.
   */
  private int[][] enemyData;
  /**
   * Rectangles as x0, y0, x1, y1 in 128-unit design space, scaled to pixels in the constructor. In
   * phase 4 each one is an inclusive clip window through which the back buffer shows.
   */
  private int[][] logoRects;
  public int screenWidth;
  public int screenHeight;
  /**
   * Inputs of project, in playfield units. The score table also uses srcX/srcY as the top-left
   * corner of the firework frame.
   */
  private int srcX, srcY;
  private int dstX, dstY;
  private long srcScale;
  private long dstScale;
  /**
   * Outputs of project: the first point is always written, and the second point only in mode 2.
   */
  private int screenX0;
  private int screenY0;
  private int screenX1;
  private int screenY1;
  /**
   * Sprite strip frame 0 to 8, shared by the intro and the game. A frame is 22 pixels wide, so the
   * strip is shifted left by animFrame times 22.
   */
  private int animFrame;
  private int frameTick;
  private int pillarLevel;
  /**
   * Indexed by the depth band that drawGame picks from a pillar's playfield y; pillarOffsets holds
   * the matching vertical shifts of the pillar sheet.
   */
  private final byte[] pillarLevels;
  private final byte[] pillarOffsets;
  private Image fireworksImage;
  private int fireworkFrame = 1;
  private Image currentLayout;
  private Image[] layoutImages;
  private Image lifeImage;
  private Image invisibleImage;
  private Image reversedImage;
  /**
   * Timing of the power-up indicator in drawGame: flashTick counts frames and flashPhase counts
   * steps.
   */
  private int flashPhase;
  private int flashTick;
  /**
   * Set after the in-game message and soft keys are drawn, so paint does not draw them again until
   * drawGame clears it on a full redraw.
   */
  public boolean messageDrawn;
  /**
   * Score table column positions from layoutHud. rankX is never assigned in this class, so it
   * stays at 0, and rightX is the anchor for the right-aligned score column.
   */
  private int columnGap;
  private int rankX;
  private int nameX;
  private int scoreX;
  private int timeX;
  private int rightX;
  /**
   * Help text metrics for state 3: line height of the back buffer font and how many lines fit on
   * one page.
   */
  private int lineHeight;
  private int linesPerPage;
  /**
   * lineBreaks[k] is the index in strings[46] where help line k ends, and visibleLineCount is the
   * index of the last line, or -1 when there is none.
   */
  private int[] lineBreaks;
  private int visibleLineCount;
  /**
   * Last help line drawn on the current page. -1 makes the next redraw start again at the first
   * page.
   */
  public int lastLine;
  /**
   * Polylines of the intro logo in 128-unit design space. Phase 3 adds one point per frame, and
   * scales each point to pixels as it is used.
   */
  private short[][][] logoPaths;
  /**
   * Cursor into logoPaths: the current path, its number of points and the next point to take.
   */
  private int pathIndex;
  private int pathLength;
  private int pointIndex;
  /**
   * The segment fixed most recently into the back buffer, and the point (nextX, nextY) that the
   * live red line runs to.
   */
  private int prevStartX;
  private int prevStartY;
  private int prevEndX;
  private int prevEndY;
  private int nextX;
  private int nextY;
  private Image pillarImage;
  /**
   * One row per screen line. Slot 0 holds the count and the slots after it the sorted crossing x
   * values; scanlineTypes holds the matching direction codes.
   */
  private int[][] scanlines;
  /**
   * Grown together with scanlines by addLineToScanlines, so both arrays of a row always have the
   * same length. Slot 0 here is also counted up, in step with the count in scanlines.
   */
  private byte[][] scanlineTypes;
  /**
   * Starting width of each scanline row, and the number of slots a full row grows by.
   */
  private static int scanColumns = 11;
  /**
   * Border scan positions of tracePath. They persist between its calls, so each call resumes after
   * the region it found before; drawGame resets them to 1 before each refill.
   */
  private int scanX;
  private int scanY;
  /**
   * 68 by 78 picture holding the top-left corner of the layout with score, level and percentage
   * written on it. drawHudBuffer rebuilds it only when the captured area changes, and drawGame
   * copies it on every frame.
   */
  private Image hudBuffer;
  private Graphics hudGraphics;
  public List mainMenu;
  public List languageList;
  public List optionsList;
  public List modeList;
  public List levelList;
  public Form aboutForm;
  public Form nameForm;
  private StringItem scoreItem;
  private TextField nameField;
  public Form scoreForm;
  private StringItem titleItem;
  public TextField primaryField;
  public TextField passwordField;
  public Form resultForm;
  public Form infoForm;
  public Form statsForm;
  private StringItem detailItem;
  private StringItem headerItem;
  private StringItem bodyItem;
  private StringItem summaryItem;
  public StringItem messageItem;
  public Command backCommand;
  public static String okLabel;
  public Command continueCommand;
  public Command resumeCommand;
  public Command restartCommand;
  public Command nextCommand;
  public Command prevCommand;
  public Command confirmCommand;
  public Command okCommand;
  public Command submitCommand;
  public Command exitCommand;
  public Command helpCommand;
  public static String startLabel;
  public static String playLabel;
  public static String helpLabel;
  public Command mainSelectCommand;
  public static String selectLabel;
  public Command languageSelectCommand;
  public Command optionsSelectCommand;
  public Command modeSelectCommand;
  public Command levelSelectCommand;
  /**
   * Localised text table, read by fixed index everywhere in this class.
   */
  public String[] strings;
  /**
   * Toggled on each paint of the score table, which makes the newly entered row alternate between
   * blue and black.
   */
  public boolean blinkOn;
  /**
   * Game state to restore when the canvas is shown again. -1 means none, and showNotify then uses
   * state 9.
   */
  private int pendingMode;
  public boolean editing;
  /**
   * Lines of the about text from wrapText. scrollOffset is the first one shown, visibleLines how
   * many are drawn, and canScrollUp/canScrollDown pick the arrows.
   */
  public String[] wrappedLines;
  public int scrollOffset = 0;
  public int textX = 15;
  public boolean selectionChanged;
  public int visibleLines = 8;
  public boolean canScrollUp = false;
  public boolean canScrollDown = true;
  public String arrowImagePath = "/arrowsVer.png";
  public Image arrowImage = null;

  /**
   * Sets up the fixed 176 by 220 back buffer, the HUD buffer, the scanline table and the intro
   * data. Fonts, images and strings are set later by loadImages and initMenus.
   */
  public GameCanvas( ErixMIDlet midlet )
    {
    enemyData = new int[][]
    {
      {0,0,0,-2,98,96,0},
      {0,0,-2,2,20,55,1},
      {0,0,1,0,48,55,2},
      {0,0,2,-2,77,55,3},
      {0,0,2,2,105,55,4},
    };
    logoRects = new int[][]
      {
        {9,24,20,95},{21,24,32,35},{21,55,26,66},
        {21,84,32,95},{37,24,48,95},{49,24,56,35},{56,24,61,60},
        {62,27,65,58},{49,55,56,66},{54,66,61,95},{62,68,65,95},
        {70,24,81,95},{88,24,99,55},{105,24,116,55},{88,64,99,95},
        {105,64,116,95},{96,51,108,71},
      };
    logoPaths = new short[][][]
      {
        {{8,96},{32,96},{32,83},{21,83},{21,66},{26,66},{26,54}},
        {{49,54},{49,36},{56,36},{56,54},{49,54}},
        {{37,24},{62,24},{62,26},{66,26},{66,59}},
        {{88,56},{88,24},{100,24},{100,51},{104,51},{104,24},{117,24},{117,56},{109,56}},
        {{66,59},{62,59},{62,61},{56,61},{56,66},{62,66},{62,68},{66,68}},
        {{82,96},{69,96},{69,24}},
        {{88,96},{88,64},{96,64},{96,56},{88,56}},
        {{69,24},{82,24},{82,96}},
        {{66,68},{66,96},{53,96},{53,67},{49,67},{49,96},{37,96},{37,24}},
        {{26,54},{21,54},{21,36},{32,36},{32,24},{8,24},{8,96}},
        {{109,56},{109,64},{117,64},{117,96},{104,96},{104,71},{100,71},{100,96},{88,96}},
      };
    // Three depth bands: band 0 shifts the pillar sheet by 0, band 1 by 17 and band 2 by 34
    // pixels.
    pillarLevels = new byte[]{0,1,2};
    pillarOffsets = new byte[]{0,17,34};
    enemyImages = new Image[4];
    selectionChanged = false;
    setFullScreenMode( true );

    fireworkFrame = 1;
    animStep = 0;
    phase = 1;
    phaseTick = 0;
    animFrame = 0;
    pillarLevel = 0;
    messageDrawn = false;
    this.midlet = midlet;
    display = Display.getDisplay( this.midlet );
    // The size is fixed rather than read from getWidth/getHeight, and every layout below assumes
    // it.
    screenWidth = 176;
    screenHeight = 220;
    backBuffer = Image.createImage( screenWidth, screenHeight );
    backGraphics = backBuffer.getGraphics();
    hudBuffer = Image.createImage( 68, 78 );
    hudGraphics = hudBuffer.getGraphics();
    // Starts with 11 slots per screen row; addLineToScanlines widens a row when it fills.
    scanlines = new int[screenHeight][scanColumns];
    scanlineTypes = new byte[screenHeight][scanColumns];

    int i;
    // scale the 128-unit design coordinates to the screen size
    for( i = 0; i < enemyData.length; i++ )
      {
      // Adding 64 before the shift by 7 rounds to the nearest pixel. Example: target x 98 gives
      // (98*176+64)>>7 = 17312>>7 = 135, and target y 96 gives (96*220+64)>>7 = 165.
      enemyData[i][4] = enemyData[i][4] * screenWidth + 64 >> 7;
      enemyData[i][5] = enemyData[i][5] * screenHeight + 64 >> 7;
      }

    for( i = 0; i < logoRects.length; i++ )
      {
      logoRects[i][0] = logoRects[i][0] * screenWidth + 64 >> 7;
      logoRects[i][1] = logoRects[i][1] * screenHeight + 64 >> 7;
      logoRects[i][2] = logoRects[i][2] * screenWidth + 64 >> 7;
      logoRects[i][3] = logoRects[i][3] * screenHeight + 64 >> 7;
      }

    pendingMode = -1;

    for( i = 0; i < enemyData.length; i++ )
      {
      // Places each sprite 30 steps back along its velocity, so 30 moves bring it to its target.
      // Example: row 1 has scaled target x 28 and step -2, so it starts at 28 - (-2*90/3) = 88.
      enemyData[i][0] = enemyData[i][4] - enemyData[i][2] * 90 / 3;
      enemyData[i][1] = enemyData[i][5] - enemyData[i][3] * 90 / 3;
      }

    // The path cursor starts on the first point of path 0. (8,96) scales to (11,165), and the
    // previous segment is set to that point, so the first line drawn has zero length.
    pathIndex = 0;
    pathLength = logoPaths[pathIndex].length;
    pointIndex = 0;
    nextX = logoPaths[pathIndex][pointIndex][0] * screenWidth + 64 >> 7;
    nextY = logoPaths[pathIndex][pointIndex][1] * screenHeight + 64 >> 7;
    prevStartX = prevEndX = nextX;
    prevStartY = prevEndY = nextY;
    flashPhase = 0;
    flashTick = 0;
    }

  /**
   * Chooses the score table font and column positions. It tries bold monospace in large, then
   * medium, then small size until the width left over after the five labels, split into 4 gaps, is
   * at least 6 pixels; the small size is kept even if it is still too wide. Example: label widths
   * summing to 150 give (176-150)/4 = 6, so that size is kept. "888888" stands in for the width of
   * the score column.
   */
  private void layoutHud()
    {
    String[] labels = {strings[ 79 ], strings[ 80 ], strings[ 81 ], strings[ 82 ], "888888"};
    int size = -1;
    columnGap = 0;
    // try the largest font first and shrink until the columns fit
    while( columnGap < 6 )
      {
      if( size == -1 )
        {
        size = Font.SIZE_LARGE;
        }
      else if( size == Font.SIZE_LARGE )
        {
        size = Font.SIZE_MEDIUM;
        }
      else if( size == Font.SIZE_MEDIUM )
        {
        size = Font.SIZE_SMALL;
        }
      hudFont = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD, size );
      hudFont.getHeight();
      columnGap = (
        screenWidth - ( hudFont.stringWidth( labels[ 0 ] ) + hudFont.stringWidth( labels[ 1 ] ) + hudFont.stringWidth( labels[ 2 ] ) + hudFont.stringWidth( labels[ 3 ] ) + hudFont.stringWidth( labels[ 4 ] ) )
        ) / 4;
      if( size == Font.SIZE_SMALL )
        {
        break;
        }
      }
    // At the small size the leftover can be zero or negative; a 2-pixel gap then keeps the columns
    // moving right.
    if( columnGap <= 0 )
      {
      columnGap = 2;
      }
    nameX = rankX + hudFont.stringWidth( labels[ 0 ] ) + columnGap;
    scoreX = nameX + hudFont.stringWidth( labels[ 1 ] ) + columnGap;
    timeX = scoreX + hudFont.stringWidth( labels[ 2 ] ) + columnGap;
    rightX = screenWidth - 2;
    }

  /**
   * Draws one intro frame and advances animStep. Frames 0 to 45 are phase 1 and 46 to 90 phase 2:
   * sprites slide across a cleared back buffer, and phase 2 adds the player. Frames 91 to 165 are
   * phase 3: the logo outline grows one point per frame. From 166 on, phase 4 shows the back
   * buffer only through the logo rectangles. At 225 the MIDlet's skipIntro flag is raised.
   */
  private void drawPathScene( Graphics graphics )
    {
    if( animStep <= 45 )
      {
      phase = 1;
      }
    else if( animStep <= 90 )
      {
      phase = 2;
      }
    else if( animStep <= 165 )
      {
      phase = 3;
      }
    else
      {
      phase = 4;
      }

    // Colours are set on the first frame of phases 3 and 4. Later frames keep whatever colour
    // each Graphics already holds; phase 3 sets the lead line's red again on every frame.
    if( animStep == 91 )
      {
      graphics.setColor( 0xff0000 );
      backGraphics.setColor( 0xde49ff );
      }
    else if( animStep == 166 )
      {
      graphics.setColor( 0x000000 );
      backGraphics.setColor( 0x4ac7f7 );
      }

    if( phase == 3 )
      {
      // The segment ending at the previous point becomes permanent in the back buffer before the
      // buffer is copied to the screen, so the outline builds up over the frames.
      prevStartX = prevEndX;
      prevStartY = prevEndY;
      prevEndX = nextX;
      prevEndY = nextY;

      backGraphics.drawLine(
              prevStartX, prevStartY, prevEndX, prevEndY );

      graphics.drawImage(
              backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );

      // Takes the next point of the current path. When the path is used up, the next path starts,
      // and the previous segment is reset to its first point, so no line joins two paths. After
      // the last path nextX/nextY stop changing, and later frames add zero-length lines.
      if( pointIndex < pathLength )
        {
        nextX = logoPaths[pathIndex][pointIndex][0]
                * screenWidth + 64 >> 7;
        nextY = logoPaths[pathIndex][pointIndex][1]
                * screenHeight + 64 >> 7;
        pointIndex++;
        }
      else if( pathIndex < logoPaths.length - 1 )
        {
        pathIndex++;
        pathLength = logoPaths[pathIndex].length;
        pointIndex = 0;
        nextX = logoPaths[pathIndex][pointIndex][0]
                * screenWidth + 64 >> 7;
        nextY = logoPaths[pathIndex][pointIndex][1]
                * screenHeight + 64 >> 7;
        prevStartX = prevEndX = nextX;
        prevStartY = prevEndY = nextY;
        }

      // The screen's colour does not last from one paint to the next (drawSoftKeys leaves it
      // black), so the lead line's red is set on every frame.
      graphics.setColor( 0xff0000 );
      graphics.drawLine(
              prevEndX, prevEndY, nextX, nextY );
      // The 22 by 15 clip shows only the first frame of the player strip, which is drawn with no
      // frame offset.
      graphics.setClip(
              nextX - 14, nextY - 15, 22, 15 );
      graphics.drawImage( playerImage,
              nextX - 14, nextY - 15, Graphics.TOP | Graphics.LEFT );
      graphics.setClip( 0, 0, screenWidth, screenHeight );
      }
    else
      {
      // Clears the back buffer with the colour it currently holds: the blue set by setScreen(1) in
      // phases 1 and 2, and the blue set at frame 166 in phase 4.
      backGraphics.fillRect(
              0, 0, screenWidth, screenHeight );

      if( phase == 1 || phase == 2 )
        {
        // Sprites move only on every third frame, when phaseTick passes 2. That gives 30 moves
        // across the 91 frames of phases 1 and 2, matching the start offsets from the constructor.
        phaseTick++;
        if( phaseTick > 2 )
          {
          for( int i = 0; i < enemyData.length; i++ )
            {
            enemyData[i][0] += enemyData[i][2];
            enemyData[i][1] += enemyData[i][3];
            }
          phaseTick = 0;
          }
        }

      // frameTick reaches 1 on every call, so animFrame advances every frame and wraps from 8 back
      // to 0.
      frameTick++;
      if( frameTick == 1 )
        {
        animFrame++;

        if( animFrame == 9 )
          {
          animFrame = 0;
          }
        frameTick = 0;
        }

      // Starts at 1 because row 0 is the player, which is drawn directly on the screen in phases 2
      // and 4.
      for( int id = 1; id < enemyData.length; id++ )
        {
        backGraphics.setClip(
                enemyData[id][0] - 14, enemyData[id][1], 22, 15 );
        // Image numbers start at 1, so enemyImages is indexed with the number minus 1.
        backGraphics.drawImage( enemyImages[enemyData[id][6] - 1],
                enemyData[id][0] - animFrame * 22 - 14, enemyData[id][1],
                Graphics.TOP | Graphics.LEFT );
        }

      backGraphics.setClip( 0, 0, screenWidth, screenHeight );

      // The screen is filled with the black set at frame 166. Each rectangle then becomes the clip
      // and the back buffer is drawn through it; width and height add 1 because both corners are
      // inclusive.
      if( phase == 4 )
        {
        graphics.fillRect(
                0, 0, screenWidth, screenHeight );

        for( int i = 0; i < logoRects.length; i++ )
          {
          graphics.setClip(
                  logoRects[i][0],
                  logoRects[i][1],
                  logoRects[i][2] - logoRects[i][0] + 1,
                  logoRects[i][3] - logoRects[i][1] + 1 );
          graphics.drawImage(
                  backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
          }
        }
      else
        {
        graphics.drawImage(
                backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
        }

      if( phase == 2 || phase == 4 )
        {
        graphics.setClip(
                enemyData[0][0] - 14, enemyData[0][1] - 15, 22, 15 );
        graphics.drawImage( playerImage,
                enemyData[0][0] - 14 - animFrame * 22, enemyData[0][1] - 15,
                Graphics.TOP | Graphics.LEFT );
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        }
      }

    animStep++;
    // The MIDlet's skipIntro flag is raised once, at frame 225; animStep keeps counting after
    // that, and phase stays 4.
    if( animStep == 225 )
      {
      midlet.skipIntro = true;
      frameTick = 0;
      }
    }

  /**
   * Creates the two menu fonts and loads every sprite image. Any exception is printed and stops
   * the loading, so images after the failing one stay null.
   */
  public final void loadImages()
    {
    try
      {
      titleFont = Font.getFont(
              Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
      bodyFont = Font.getFont(
              Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL );
      backGraphics.setFont( titleFont );
      playerImage = Image.createImage( "/Erix.png" );
      enemyImages[0] = Image.createImage( "/Enemy1.png" );
      enemyImages[1] = Image.createImage( "/Enemy2.png" );
      enemyImages[2] = Image.createImage( "/Enemy3.png" );
      enemyImages[3] = Image.createImage( "/Enemy4.png" );
      arrowImage = Image.createImage( arrowImagePath );
      fireworksImage = Image.createImage( "/Fireworks.png" );
      lifeImage = Image.createImage( "/Life.png" );
      pillarImage = Image.createImage( "/Pillar.png" );
      invisibleImage = Image.createImage( "/Invisible.png" );
      reversedImage = Image.createImage( "/Reversed.png" );
      // Three empty slots; drawLayout fills them on demand, one image at a time.
      layoutImages = new Image[3];
      }
    catch( Exception e )
      {
      e.printStackTrace();
      }
    }

  /**
   * Loads the localised strings and builds every Command, List and Form the MIDlet shows. Command
   * types are the MIDP constants 1 SCREEN, 2 BACK, 4 OK and 5 HELP. The static label strings are
   * drawn by drawSoftKeys, because the full-screen canvas shows no commands of its own.
   */
  public final void initMenus()
    {
    ErixMIDlet.loadStrings();
    strings = ErixMIDlet.texts;

    backCommand = new Command( strings[ 32 ], 2, 1 );
    // The right soft key label on the full-screen screens; it is the same text as the back
    // command.
    okLabel = strings[ 32 ];
    okCommand = new Command( strings[ 34 ], 4, 1 );
    submitCommand = new Command( strings[ 72 ], 2, 1 );
    // startLabel is the left soft key on the intro. playLabel and helpLabel are the left soft key
    // during play and while paused.
    startLabel = strings[ 72 ];
    exitCommand = new Command( strings[ 36 ], 4, 1 );
    playLabel = strings[ 36 ];
    helpCommand = new Command( strings[ 37 ], 4, 1 );
    helpLabel = strings[ 37 ];
    continueCommand = new Command( strings[ 14 ], 5, 2 );
    restartCommand = new Command( strings[ 15 ], 5, 3 );
    resumeCommand = new Command( strings[ 32 ], 2, 1 );
    nextCommand = new Command( strings[ 40 ], 4, 1 );
    prevCommand = new Command( strings[ 41 ], 2, 1 );
    confirmCommand = new Command( strings[ 59 ], 5, 4 );
    mainSelectCommand = new Command( strings[ 78 ], 1, 1 );
    selectLabel = strings[ 78 ];
    languageSelectCommand = new Command( strings[ 78 ], 1, 1 );
    optionsSelectCommand = new Command( strings[ 78 ], 1, 1 );
    modeSelectCommand = new Command( strings[ 78 ], 1, 1 );
    levelSelectCommand = new Command( strings[ 78 ], 1, 1 );

    mainMenuItems = new String[] {
        strings[ 0 ],
        strings[ 1 ],
        strings[ 2 ],
        strings[ 3 ],
        strings[ 4 ]
        };

    mainMenu = new List(
            strings[ 5 ],
            List.IMPLICIT,
            mainMenuItems,
            null );

    languageList = new List(
            strings[ 21 ],
            List.IMPLICIT,
            ErixMIDlet.languages,
            null );

    optionItems = new String[]{strings[11],strings[12]};
    optionsList = new List(
            strings[52],
            List.IMPLICIT,
            optionItems,
            null );

    modeItems = new String[]{strings[6],strings[7],strings[8]};
    modeList = new List(
            strings[10],
            List.IMPLICIT,
            modeItems,
            null );

    levelItems = new String[]{strings[22],strings[23]};
    levelList = new List(
            strings[24],
            List.IMPLICIT,
            levelItems,
            null );

    infoForm = new Form( strings[38] );
    messageItem = new StringItem( strings[39], "" );
    infoForm.append( messageItem );
    infoForm.addCommand( nextCommand );
    infoForm.addCommand( prevCommand );

    aboutForm = new Form( strings[13] );
    aboutForm.append( strings[46] );
    scoreItem = new StringItem( strings[25], "" );
    nameField = new TextField(
            strings[26],
            "",
            3,
            TextField.ANY );
    nameForm = new Form( strings[35] );
    nameForm.append( scoreItem );
    nameForm.append( nameField );
    // Builds scoreForm, statsForm and resultForm once here, so setScreen states 16 to 18 only
    // refill them.
    buildNameForm( null, null );
    buildStatsForm( null );
    buildResultForm();

    if( midlet.canContinue )
      {
      extraMenuAdded = false;
      }
    // setSelectCommand replaces each list's default select command, so selecting an item reaches
    // the MIDlet as these commands.
    mainMenu.setSelectCommand( mainSelectCommand );
    languageList.setSelectCommand( languageSelectCommand );
    optionsList.setSelectCommand( optionsSelectCommand );
    modeList.setSelectCommand( modeSelectCommand );
    levelList.setSelectCommand( levelSelectCommand );
    Font.getFont( Font.FACE_PROPORTIONAL,
            Font.STYLE_BOLD, Font.SIZE_MEDIUM );
    }

  /**
   * Chooses the background for a level: levels 1 to 8 get the first image, 9 to 16 the second, and
   * all others the third. The chosen image is loaded if missing and the other two slots are
   * cleared, so only one image is kept. It is drawn into the back buffer, and the playfield border
   * is outlined over it. Any exception is swallowed.
   */
  public final void drawLayout( int level )
    {
    try
      {
      if( level >= 1 && level < 9 )
        {
        if( layoutImages[0] == null )
          {
          layoutImages[0] = Image.createImage( "/Layout1.png" );
          }
        layoutImages[1] = (layoutImages[2] = null);
        lineColor = 0xffe260;
        }
      else if( level >= 9 && level < 17 )
        {
        if( layoutImages[1] == null )
          {
          layoutImages[1] = Image.createImage( "/Layout2.png" );
          }
        layoutImages[0] = (layoutImages[2] = null);
        lineColor = 0x78aff3;
        }
      else
        {
        if( layoutImages[2] == null )
          {
          layoutImages[2] = Image.createImage( "/Layout3.png" );
          }
        layoutImages[0] = (layoutImages[1] = null);
        lineColor = 0xaced35;
        }
      textColor = 0xffffff;
      // (level - 1) / 8 picks the slot filled above. Example: level 12 gives 11/8 = 1, and level
      // 17 gives 2.
      currentLayout = layoutImages[(level - 1) / 8];
      backGraphics.drawImage(
              currentLayout, 0, 0, Graphics.TOP | Graphics.LEFT );
      // Outlines the playfield rectangle (0,0), (62,0), (62,134), (0,134), in playfield units,
      // through project mode 2. The line colour stays set on the back buffer afterwards.
      backGraphics.setColor( lineColor );
      srcX = 0;
      srcY = 0;
      dstX = 62;
      dstY = 0;
      project( (byte) 2 );
      backGraphics.drawLine(
              screenX0, screenY0, screenX1, screenY1 );
      srcX = 62;
      srcY = 0;
      dstX = 62;
      dstY = 134;
      project( (byte) 2 );
      backGraphics.drawLine(
              screenX0, screenY0, screenX1, screenY1 );
      srcX = 62;
      srcY = 134;
      dstX = 0;
      dstY = 134;
      project( (byte) 2 );
      backGraphics.drawLine(
              screenX0, screenY0, screenX1, screenY1 );
      srcX = 0;
      srcY = 134;
      dstX = 0;
      dstY = 0;
      project( (byte) 2 );
      backGraphics.drawLine(
              screenX0, screenY0, screenX1, screenY1 );
      }
    catch( Exception e )
      {
      }
    }

  /**
   * Switches to a screen. It stores the state, sets full-screen mode, commands and listener, makes
   * the right Displayable current, and asks for a repaint of canvas screens. State numbers with no
   * case only update screenState and lastScreen.
   */
  public final void setScreen( int state )
    {
    screenState = state;

    switch( state )
      {
      case 1:
        // The back buffer colour set here is what the intro uses to clear in its first two phases.
        backGraphics.setColor( 0x4ac7f7 );
        display.setCurrent( this );
        midlet.menuActive = false;
        repaint();
        break;
      case 2:
        // When the MIDlet can continue, strings[9] is put first in the menu and the other items
        // move down by one. menuSelected receives indexes into this array, so the same index names
        // a different item in the two layouts; extraMenuAdded stops the array being rebuilt each
        // time.
        if( midlet.canContinue )
          {
          if( !extraMenuAdded )
            {
            mainMenuItems = new String[] {
                strings[ 9 ],
                strings[ 0 ],
                strings[ 1 ],
                strings[ 2 ],
                strings[ 3 ],
                strings[ 4 ]
                };
            extraMenuAdded = true;
            }
          }
        else
          {
          extraMenuAdded = false;
          mainMenuItems = new String[] {
              strings[ 0 ],
              strings[ 1 ],
              strings[ 2 ],
              strings[ 3 ],
              strings[ 4 ]
              };
          }
        midlet.inGame = false;
        display.setCurrent( this );
        pendingMode = -1;
        // lastScreen still holds the screen being left at this point, because it is only updated
        // after the switch.
        updateCommands( lastScreen );
        midlet.menuActive = true;
        editing = false;
        repaint();
        break;
      case 5:
        midlet.menuActive = false;
        pendingMode = -1;
        break;
      case 6:
        midlet.menuActive = true;
        break;
      case 3:
        // Leaves full-screen mode so that the back command can be shown. All other canvas commands
        // are removed first, so back is the only one left.
        setFullScreenMode( false );
        midlet.menuActive = false;
        removeCommand( exitCommand );
        removeCommand( backCommand );
        removeCommand( helpCommand );
        removeCommand( okCommand );
        removeCommand( continueCommand );
        removeCommand( restartCommand );
        removeCommand( resumeCommand );
        addCommand( backCommand );
        setCommandListener( midlet );
        // Lays strings[46] out for paint: a line ends at the last space that still fits the
        // width, at a '#' or at the end; lineBreaks[k] is where line k ends.
        lineHeight = backGraphics.getFont().getHeight();
        // Example: with a font 15 pixels high, (220 - 3) / (15 + 3) = 12 lines fit on a page.
        linesPerPage = (screenHeight - 3) / (lineHeight + 3);
        // A text of n characters can have at most n + 1 line ends, so the array cannot overflow.
        lineBreaks = new int[strings[ 46 ].length() + 1];
        visibleLineCount = -1;
        for( int i = 0, lineStart = 0, lastSpace = -1; i <= strings[ 46 ].length(); i++ )
          {
          // Treating the end of the text as '#' closes the last line without a separate step.
          char c = i < strings[ 46 ].length() ? strings[ 46 ].charAt( i ) : '#';
          if( c != ' ' && c != '#' )
            {
            continue;
            }
          // When the text from lineStart up to this space is wider than the screen, the line
          // breaks at the previous space. The lastSpace >= lineStart test keeps a single word
          // wider than the screen whole on its own line instead of breaking before it.
          if( lastSpace >= lineStart
                  && backGraphics.getFont().substringWidth( strings[ 46 ], lineStart, i - lineStart ) > screenWidth )
            {
            lineBreaks[++visibleLineCount] = lastSpace;
            lineStart = lastSpace + 1;
            }
          if( c == '#' )
            {
            lineBreaks[++visibleLineCount] = i;
            lineStart = i + 1;
            }
          // lastSpace is updated after a '#' too; lineStart is then past it, so the test above
          // cannot break the new line at that point.
          lastSpace = i;
          }
        display.setCurrent( this );
        break;
      case 7:
        // The score table runs outside full-screen mode. Its column layout is recomputed on each
        // entry, and the firework corner is reset to (0,0) before the first new-score frame.
        setFullScreenMode( false );
        layoutHud();
        setCommandListener( midlet );
        midlet.menuActive = false;
        updateCommands( lastScreen );
        display.setCurrent( this );
        if( midlet.newHighScore )
          {
          srcX = 0;
          srcY = 0;
          }
        repaint();
        break;
      case 8:
        midlet.prepareOptions();
        midlet.menuActive = true;
        break;
      case 9:
        midlet.menuActive = true;
        break;
      case 10:
        midlet.menuActive = true;
        break;
      case 11:
        setFullScreenMode( false );
        // Shows the current game score above an empty three-character name field.
        scoreItem.setText( Long.toString( game.score ) );
        nameField.setString( "" );
        nameForm.addCommand( okCommand );
        nameForm.addCommand( backCommand );
        nameForm.setCommandListener( midlet );
        display.setCurrent( nameForm );
        pendingMode = -1;
        midlet.menuActive = true;
        break;
      case 15:
        setFullScreenMode( false );
        infoForm.setCommandListener( midlet );
        display.setCurrent( infoForm );
        midlet.menuActive = true;
        break;
      case 16:
        setFullScreenMode( false );
        buildNameForm( null, null );
        display.setCurrent( scoreForm );
        break;
      case 17:
        setFullScreenMode( false );
        // Record 3 supplies the statistics text; buildStatsForm shows strings[61] when it is null
        // or "\0".
        buildStatsForm( ErixMIDlet.loadRecord( (byte) 3 ) );
        display.setCurrent( statsForm );
        break;
      case 18:
        setFullScreenMode( false );
        buildResultForm();
        display.setCurrent( resultForm );
        break;
      default:
        break;
      }
    // State 3 is not stored in lastScreen, so updateCommands still sees the screen that came
    // before the help.
    if( screenState != 3 )
      {
      lastScreen = screenState;
      }
    }

  /**
   * Swaps canvas commands when the screen changes. screen is the screen being left and screenState
   * the one being entered. Going from 2 to 7, or from 7, 15 or 18 to anywhere, gives resume plus
   * continue and restart when the MIDlet enables them. Going from 11 to 7 also adds ok and sets
   * editing. Going from 1 or 8 adds back to the language list, and going from 6 clears the game
   * commands.
   */
  private void updateCommands( int screen )
    {
    if( screen == 2 )
      {
      removeCommand( resumeCommand );
      if( screenState == 7 )
        {
        removeCommand( backCommand );
        removeCommand( exitCommand );
        removeCommand( helpCommand );
        removeCommand( okCommand );
        if( midlet.continueEnabled )
          {
          addCommand( continueCommand );
          }
        if( midlet.restartEnabled )
          {
          addCommand( restartCommand );
          }
        editing = false;
        addCommand( resumeCommand );
        }
      else if( screenState == 5 )
        {
        removeCommand( okCommand );
        removeCommand( continueCommand );
        removeCommand( restartCommand );
        editing = false;
        }
      setCommandListener( midlet );
      }
    else if( screen != 7 && screen != 15 && screen != 18 )
      {
      if( screen != 5 )
        {
        if( screen == 11 )
          {
          if( screenState == 7 )
            {
            removeCommand( resumeCommand );
            removeCommand( backCommand );
            removeCommand( exitCommand );
            removeCommand( helpCommand );
            addCommand( okCommand );
            addCommand( resumeCommand );
            editing = true;
            if( midlet.continueEnabled )
              {
              addCommand( continueCommand );
              }
            if( midlet.restartEnabled )
              {
              addCommand( restartCommand );
              }
            setCommandListener( midlet );
            }
          }
        else if( screen == 1 )
          {
          languageList.addCommand( backCommand );
          languageList.setCommandListener( midlet );
          }
        else if( screen == 8 )
          {
          languageList.addCommand( backCommand );
          languageList.setCommandListener( midlet );
          }
        else if( screen == 6 )
          {
          removeCommand( okCommand );
          editing = false;
          removeCommand( continueCommand );
          removeCommand( restartCommand );
          removeCommand( resumeCommand );
          }
        }
      else
        {
        removeCommand( resumeCommand );
        }
      }
    else
      {
      removeCommand( resumeCommand );
      removeCommand( backCommand );
      removeCommand( exitCommand );
      removeCommand( helpCommand );
      removeCommand( okCommand );
      removeCommand( restartCommand );
      addCommand( resumeCommand );
      if( midlet.continueEnabled )
        {
        addCommand( continueCommand );
        }
      if( midlet.restartEnabled )
        {
        addCommand( restartCommand );
        }
      }
    }

  /**
   * Refills the reused resultForm from midlet.result.status, and uses 1 when there is no result.
   * Status 0 shows title, header, body and a summary with the amount and mode name. Status 1 shows
   * title, header and body, status 2 adds a summary, and status 3 shows only a header. Status 2
   * gets next and prev commands, all others get back.
   */
  private void buildResultForm()
    {
    int outcome = 1;
    if( midlet.result != null )
      {
      outcome = midlet.result.status;
      }
    if( resultForm != null )
      {
      resultForm.deleteAll();
      }
    else
      {
      resultForm = new Form( "" );
      }
    headerItem = null;
    bodyItem = null;
    summaryItem = null;
    // All three commands are removed first, because status 2 uses next/prev while the others use
    // back. A form rebuilt for a different status would otherwise keep the old ones.
    resultForm.removeCommand( nextCommand );
    resultForm.removeCommand( prevCommand );
    resultForm.removeCommand( backCommand );
    switch( outcome )
      {
      case 0:
        resultForm.setTitle( strings[ 62 ] );
        headerItem = new StringItem( "", strings[ 50 ] );
        bodyItem = new StringItem(
                "", "\n" + strings[ 63 ] );
        summaryItem = new StringItem(
                "", "\n " + midlet.result.amount + " " + strings[ 64 ] + " " );
        String modeText = null;
        // Mode numbers 1 to 3 pick the same names as the mode menu, strings[6] to strings[8], and
        // the summary shows the name in quotes. Any other number appends strings[77] on a new line
        // instead.
        int mode = Integer.parseInt( midlet.result.mode );
        switch( mode )
          {
          case 1:
            modeText = strings[ 6 ];
            break;
          case 2:
            modeText = strings[ 7 ];
            break;
          case 3:
            modeText = strings[ 8 ];
            break;
          default:
            break;
          }
        if( modeText != null )
          {
          summaryItem.setText(
                  summaryItem.getText() + "\"" + modeText + "\"" );
          }
        else
          {
          summaryItem.setText(
                  summaryItem.getText() + "\n" + strings[ 77 ] );
          }
        resultForm.append( headerItem );
        resultForm.append( bodyItem );
        resultForm.append( summaryItem );
        resultForm.addCommand( backCommand );
        break;
      case 1:
        resultForm.setTitle( strings[ 65 ] );
        headerItem = new StringItem( "", strings[ 51 ] );
        bodyItem = new StringItem(
                "", "\n" + strings[ 66 ] );
        resultForm.append( headerItem );
        resultForm.append( bodyItem );
        resultForm.addCommand( backCommand );
        break;
      case 2:
        resultForm.setTitle( strings[ 68 ] );
        headerItem = new StringItem( "", strings[ 69 ] );
        bodyItem = new StringItem(
                "", "\n" + strings[ 70 ] );
        summaryItem = new StringItem(
                "", "\n" + strings[ 71 ] );
        resultForm.append( headerItem );
        resultForm.append( bodyItem );
        resultForm.append( summaryItem );
        resultForm.addCommand( nextCommand );
        resultForm.addCommand( prevCommand );
        break;
      case 3:
        resultForm.setTitle( strings[ 75 ] );
        headerItem = new StringItem( "", strings[ 76 ] );
        resultForm.append( headerItem );
        resultForm.addCommand( backCommand );
        break;
      default:
        break;
      }
    resultForm.setCommandListener( midlet );
    }

  /**
   * Rebuilds scoreForm with a title item, a text field and a password field. The form and its
   * three commands are created only once, and later calls delete and re-append the items. The two
   * fields are also created only on the first call, so fieldText only counts then, and later
   * rebuilds keep whatever the fields already hold.
   */
  private void buildNameForm( String title, String fieldText )
    {
    if( scoreForm != null )
      {
      scoreForm.deleteAll();
      }
    else
      {
      scoreForm = new Form( strings[ 55 ] );
      scoreForm.addCommand( okCommand );
      scoreForm.addCommand( confirmCommand );
      scoreForm.addCommand( submitCommand );
      scoreForm.setCommandListener( midlet );
      }
    titleItem = null;
    // A null title, or the one-character string "\0", falls back to strings[56].
    titleItem = title != null && !title.equals( "\0" )
                ? new StringItem( "", title )
                : new StringItem( "", strings[ 56 ] );
    if( primaryField == null )
      {
      primaryField = new TextField(
              strings[ 57 ],
              fieldText,
              40,
              TextField.ANY );
      }
    if( passwordField == null )
      {
      passwordField = new TextField(
              strings[ 58 ],
              null,
              40,
              TextField.PASSWORD );
      }
    scoreForm.append( titleItem );
    scoreForm.append( primaryField );
    scoreForm.append( passwordField );
    }

  /**
   * Rebuilds statsForm around one text item. The form and its back command are created only once,
   * and a null text or "\0" shows strings[61].
   */
  private void buildStatsForm( String text )
    {
    if( statsForm != null )
      {
      statsForm.deleteAll();
      }
    else
      {
      statsForm = new Form( strings[ 60 ] );
      statsForm.addCommand( backCommand );
      statsForm.setCommandListener( midlet );
      }
    detailItem = null;
    detailItem = text != null && !text.equals( "\0" )
                 ? new StringItem( "", text )
                 : new StringItem( "", strings[ 61 ] );
    statsForm.append( detailItem );
    }

  /**
   * Draws the current screen by branching on screenState. For the form states 11 and 15 to 18,
   * paint calls setScreen again, which makes the form current again.
   */
  public final void paint( Graphics graphics )
    {
    // Once releaseResources has cleared midlet, paint does nothing, except in states 3, 7, 11 and
    // 15 to 18.
    if( screenState != 7 && screenState != 16 && screenState != 17
            && screenState != 18 && screenState != 11 && screenState != 15
            && screenState != 3 && midlet == null )
      {
      return;
      }
    if( screenState == 5 )
      {
      // The whole game frame is redrawn when the game state is not one of the message states 2, 4,
      // 5, 7, 8, 9, 10 or 53. It is also redrawn when redrawAll is set, when subState is 1 in
      // state 5, or when the area changed in state 7 or 9. Otherwise the frame already on screen,
      // with its message, is left as it is.
      if( (game.state != 7 && game.state != 8 && game.state != 5
              && game.state != 10 && game.state != 2
              && game.state != 9 && game.state != 53
              && game.state != 4)
              || game.redrawAll
              || (game.subState == 1 && game.state == 5)
              || (game.areaChanged && game.state == 7)
              || (game.areaChanged && game.state == 9) )
        {
        drawGame( graphics );
        messageDrawn = false;
        }

      if( !messageDrawn )
        {
        // States 7 and 53 need two message lines and all others one. States with no case below
        // leave null entries, which drawMessage skips, so nothing is written for them.
        String[] messageLines = new String[
                game.state != 7 && game.state != 53 ? 1 : 2];
        switch( game.state )
          {
          case 2:
            messageLines[0] = strings[ 42 ];
            break;
          case 4:
            messageLines[0] = strings[ 30 ];
            break;
          case 5:
            messageLines[0] = strings[ 27 ];
            break;
          case 7:
            // Levels below 24 show strings[28] and strings[29]; level 24 and above show the same
            // pair as state 53.
            if( game.level < 24 )
              {
              messageLines[0] = strings[ 28 ];
              messageLines[1] = strings[ 29 ];
              }
            else
              {
              messageLines[0] = strings[ 43 ];
              messageLines[1] = strings[ 44 ];
              }
            break;
          case 9:
            messageLines[0] = strings[ 45 ] + " " + game.level;
            break;
          case 53:
            messageLines[0] = strings[ 43 ];
            messageLines[1] = strings[ 44 ];
            break;
          default:
            break;
          }
        drawMessage( graphics, messageLines );
        messageDrawn = true;
        // The left soft key shows the play label while the game runs and the help label while it
        // is paused. Because drawGame clears messageDrawn, every full redraw is followed by the
        // message and the soft keys.
        if( !ErixMIDlet.gamePaused )
          {
          drawSoftKeys( playLabel, okLabel, graphics );
          }
        else
          {
          drawSoftKeys( helpLabel, okLabel, graphics );
          }
        }
      }
    else if( screenState == 1 )
      {
      drawPathScene( graphics );
      drawSoftKeys( startLabel, "", graphics );
      }
    else if( screenState == 7 )
      {
      // Score table: blue background, then a firework if this visit brought a new high score, then
      // a header line, and one row per score 16 pixels apart from y = 40; row 3 (index 2) sits at
      // 40 + 32 = 72.
      graphics.setColor( 0x4ac7f7 );
      graphics.fillRect(
              0, 0, screenWidth, screenHeight );
      graphics.setColor( 0 );
      if( midlet.newHighScore )
        {
        // The firework sheet holds 5 frames, each 60 pixels wide. The 60 by 60 clip at (srcX,
        // srcY) shows frame n when the sheet is shifted left by (n - 1) * 60.
        graphics.setClip( srcX, srcY, 60, 60 );
        graphics.drawImage( fireworksImage,
                srcX + (fireworkFrame - 1) * -60, srcY,
                Graphics.TOP | Graphics.LEFT );
        graphics.setClip( 0, 0, screenWidth, screenHeight );
        fireworkFrame = fireworkFrame < 5 ? fireworkFrame + 1
                : 1;
        // After frame 5 the animation wraps to 1, and a new corner is taken from the clock. The
        // modulo keeps the 60-pixel frame on screen: x stays in 0 to 110 (176 - 65 = 111) and y in
        // 0 to 154.
        if( fireworkFrame == 1 )
          {
          srcX = (int) (System.currentTimeMillis()
                  % (screenWidth - 65));
          srcY = (int) (System.currentTimeMillis()
                  % (screenHeight - 65));
          srcX = srcX < 0 ? 0 : srcX;
          srcY = srcY < 0 ? 0 : srcY;
          }
        }
      graphics.setFont( hudFont );
      graphics.setColor( 0, 0, 0xff );
      graphics.drawString(
              strings[ 3 ], 5, 0, Graphics.TOP | Graphics.LEFT );
      graphics.drawLine( 0, 16, screenWidth, 16 );
      graphics.drawString(
              strings[ 79 ], rankX, 20,
              Graphics.TOP | Graphics.LEFT );
      graphics.drawString(
              strings[ 80 ], nameX, 20,
              Graphics.TOP | Graphics.LEFT );
      graphics.drawString(
              strings[ 81 ], scoreX, 20,
              Graphics.TOP | Graphics.LEFT );
      graphics.drawString(
              strings[ 82 ], timeX, 20,
              Graphics.TOP | Graphics.LEFT );
      graphics.drawString(
              strings[ 83 ], rightX, 20,
              Graphics.TOP | Graphics.RIGHT );
      graphics.setColor( 0, 0, 0 );
      if( midlet.scoreNames != null && midlet.scores != null )
        {
        int maxScores = midlet.scoreNames.length;
        // Level numbers are right-aligned to two characters: level 7 becomes " 7", and level 12
        // stays "12".
        StringBuffer[] scoreStrings = new StringBuffer[midlet.scoreLevels.length];
        // right-align the level numbers to two characters
        for( int i = 0; i < scoreStrings.length; i++ )
          {
          scoreStrings[i] = new StringBuffer(
                  Long.toString( midlet.scoreLevels[i] ) );
          int len = scoreStrings[i].length();
          for( int j = 0; j < 2 - len; j++ )
            {
            scoreStrings[i] = scoreStrings[i]
                    .insert( 0, ' ' );
            }
          }
        // Row index of the newly entered score; with newHighScore set, that row blinks between
        // black and blue on each paint.
        int topLevel = midlet.newScoreIndex;
        for( int i = 0; i < maxScores; i++ )
          {
          String levelText = " ";
          int y = 40 + (i << 4);
          // A row with a nonzero level shows rank, name, mode text and level. A zero level with a
          // nonzero score shows the same in black. When both are zero, only rank and name are
          // shown. The score is always written right-aligned at rightX.
          if( midlet.scoreLevels[i] != 0 )
            {
            if( midlet.scoreModes[i] == 0 )
              {
              levelText = strings[ 84 ];
              }
            else if( midlet.scoreModes[i] == 1 )
              {
              levelText = strings[ 85 ];
              }
            else if( midlet.scoreModes[i] == 2 )
              {
              levelText = strings[ 86 ];
              }
            if( i > 0 )
              {
              if( topLevel == i && midlet.newHighScore )
                {
                if( blinkOn )
                  {
                  graphics.setColor( 0, 0, 0 );
                  blinkOn = false;
                  }
                else
                  {
                  graphics.setColor( 0, 0, 0xff );
                  blinkOn = true;
                  }
                }
              else
                {
                graphics.setColor( 0, 0, 0 );
                }
              }
            else if( topLevel == i && midlet.newHighScore )
              {
              if( blinkOn )
                {
                graphics.setColor( 0, 0, 0 );
                blinkOn = false;
                }
              else
                {
                graphics.setColor( 0, 0, 0xff );
                blinkOn = true;
                }
              }
            else
              {
              graphics.setColor( 0, 0, 0 );
              }
            graphics.drawString(
                    Integer.toString( i + 1 ), rankX, y,
                    Graphics.TOP | Graphics.LEFT );
            graphics.drawString(
                    midlet.scoreNames[i].toString(), nameX, y,
                    Graphics.TOP | Graphics.LEFT );
            // Mode text longer than one character starts at scoreX, with the level 6 pixels to the
            // right of timeX. The one-space placeholder is indented by one 'D' width, and the
            // level sits at timeX.
            if( levelText.length() > 1 )
              {
              graphics.drawString(
                      levelText, scoreX, y, Graphics.TOP | Graphics.LEFT );
              graphics.drawString(
                      scoreStrings[i].toString(),
                      timeX + 6, y, Graphics.TOP | Graphics.LEFT );
              }
            else
              {
              graphics.drawString(
                      levelText, scoreX + hudFont.charWidth( 'D' ), y,
                      Graphics.TOP | Graphics.LEFT );
              graphics.drawString(
                      scoreStrings[i].toString(),
                      timeX, y, Graphics.TOP | Graphics.LEFT );
              }
            }
          else if( midlet.scores[i] != 0L )
            {
            String levelNum = Integer.toString( i + 1 );
            graphics.setColor( 0, 0, 0 );
            graphics.drawString(
                    levelNum, rankX, y, Graphics.TOP | Graphics.LEFT );
            graphics.drawString(
                    midlet.scoreNames[i].toString(), nameX, y,
                    Graphics.TOP | Graphics.LEFT );
            if( levelText.length() > 1 )
              {
              graphics.drawString(
                      levelText, scoreX, y, Graphics.TOP | Graphics.LEFT );
              graphics.drawString(
                      scoreStrings[i].toString(),
                      timeX + 6, y, Graphics.TOP | Graphics.LEFT );
              }
            else
              {
              graphics.drawString(
                      levelText, scoreX + hudFont.charWidth( 'D' ), y,
                      Graphics.TOP | Graphics.LEFT );
              graphics.drawString(
                      scoreStrings[i].toString(),
                      timeX, y, Graphics.TOP | Graphics.LEFT );
              }
            }
          else
            {
            String levelNum = Integer.toString( i + 1 );
            graphics.setColor( 0, 0, 0 );
            graphics.drawString(
                    levelNum, rankX, y, Graphics.TOP | Graphics.LEFT );
            graphics.drawString(
                    midlet.scoreNames[i].toString(), nameX, y,
                    Graphics.TOP | Graphics.LEFT );
            }
          graphics.drawString(
                  Long.toString( midlet.scores[i] ), rightX, y,
                  Graphics.TOP | Graphics.RIGHT );
          }
        }
      }
    else if( screenState == 3 )
      {
      // frameCounter climbs on each paint. A page is drawn only when it hits frameDelay + 1 and is
      // then reset to 0, so pages turn on their own every 51 paints, and keyPressed forces a
      // redraw of the first page.
      frameCounter++;
      if( frameCounter == frameDelay + 1 )
        {
        backGraphics.setColor( 0xFF );
        backGraphics.fillRect(
                0, 0, screenWidth, screenHeight );
        backGraphics.setColor( 0xffffff );
        int y = 3;
        int startLine = lastLine == -1
                        || lastLine == visibleLineCount
                        ? 0 : lastLine + 1;
        lastLine = startLine + (linesPerPage - 1);
        if( lastLine > visibleLineCount )
          {
          lastLine = visibleLineCount;
          }
        for( int i = startLine; i <= lastLine; i++ )
          {
          int start = i == 0 ? 0 : lineBreaks[i - 1] + 1;
          if( lineBreaks[i] < strings[ 46 ].length()
                  && strings[ 46 ].charAt( lineBreaks[i] ) == '\n' )
            {
            backGraphics.drawString(
                    strings[ 46 ].substring( start, lineBreaks[i] - 1 ),
                    screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER );
            }
          else
            {
            backGraphics.drawString(
                    strings[ 46 ].substring( start, lineBreaks[i] ),
                    screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER );
            }
          y += lineHeight + 3;
          }
        frameCounter = 0;
        // The back buffer reaches the screen only on redraw paints; other paints leave the screen
        // as it was.
        graphics.drawImage(
                backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
        }
      }
    else if( screenState == 9 )
      {
      drawLanguageMenu( graphics );
      }
    else if( screenState == 2 )
      {
      drawMainMenu( graphics );
      }
    else if( screenState == 6 )
      {
      drawModeMenu( graphics );
      }
    else if( screenState == 8 )
      {
      drawOptionsMenu( graphics );
      }
    else if( screenState == 10 )
      {
      drawLevelMenu( graphics );
      }
    else if( screenState == 12 )
      {
      drawAbout( graphics );
      }
    else if( screenState == 16 )
      {
      setScreen( 16 );
      }
    else if( screenState == 11 )
      {
      setScreen( 11 );
      }
    else if( screenState == 15 )
      {
      setScreen( 15 );
      }
    else if( screenState == 18 )
      {
      setScreen( 18 );
      }
    else if( screenState == 17 )
      {
      setScreen( 17 );
      }
    }

  /**
   * Draws the about screen: title, up and down arrows as the scroll flags allow, and from
   * scrollOffset up to visibleLines wrapped lines of strings[46], 15 pixels apart from y = 55. The
   * text is wrapped again on every paint, to the screen width less 30.
   */
  private void drawAbout( Graphics graphics )
    {
    int count = 0;

    languageName.equals( " \u00e4\u00b8\u00ad\u00e6-\u2021" );
    int y = 55;

    graphics.setColor( 0x4ac7f7 );
    graphics.fillRect( 0, 0, screenWidth, screenHeight );

    // title
    graphics.setColor( 100, 0, 255 );
    graphics.setFont( titleFont );
    graphics.drawString( strings[13], (screenWidth >> 1) - (titleFont.stringWidth( strings[13] ) >> 1), screenHeight / 2 - 94, Graphics.TOP | Graphics.LEFT );

    wrappedLines = wrapText( graphics, strings[46], screenWidth - 30 );

    // Рисуем стрелочку
    if( canScrollUp )
      {
      // arrowImage holds the up arrow in its top half and the down arrow in its bottom half. Here
      // the image ends at y = 55 and the clip shows only its top half.
      graphics.setClip(
              screenWidth / 2 - arrowImage.getWidth() / 2,
              screenHeight - ( screenHeight - 55 ) - arrowImage.getHeight(),
              arrowImage.getWidth(),
              arrowImage.getHeight() / 2 );
      graphics.drawImage( arrowImage,
              screenWidth / 2,
              screenHeight - ( screenHeight - 55 ),
              Graphics.BOTTOM | Graphics.HCENTER );
      }

    if( canScrollDown )
      {
      // The image ends at y = 194 (220 - 26), and the clip starts half an image height above that
      // plus one pixel, so only the lower half shows.
      graphics.setClip(
              screenWidth / 2 - arrowImage.getWidth() / 2,
              screenHeight - 26 - arrowImage.getHeight() / 2 + 1,
              arrowImage.getWidth(),
              arrowImage.getHeight() / 2 );
      graphics.drawImage( arrowImage,
              screenWidth / 2,
              screenHeight - 26,
              Graphics.BOTTOM | Graphics.HCENTER );
      }

    graphics.setClip( 0, 0, screenWidth, screenHeight ); // Восстанавливаем clip

    graphics.setFont( bodyFont );
    graphics.setColor( 0 );

    // Only for the language name tested here is visibleLines lowered to the number of wrapped
    // lines when there are fewer of them; for other languages the loop below stops at the end of
    // the array.
    if( languageName.equals( " \u00e4\u00b8\u00ad\u00e6-\u2021" )
            || languageName.equals( " \u00e4\u00b8\u00ad\u00e6-\u2021" )
            || languageName.equals( " \u00e4\u00b8\u00ad\u00e6-\u2021" ) )
      {
      for( int i = 0; i < wrappedLines.length; i++ )
        {
        count++;
        }
      if( count < visibleLines )
        {
        visibleLines = count;
        }
      }

    // Рисуем видимые строки (всегда от scrollOffset)
    for( int i = scrollOffset; i < scrollOffset + visibleLines && i < wrappedLines.length; i++ )
      {
      graphics.drawString( wrappedLines[i], textX, y, Graphics.TOP | Graphics.LEFT );
      y += 15;
      }

    drawSoftKeys( " " + okLabel, "", graphics );
    }

  /**
   * Wraps text into lines for drawing. A null text gives null, and a blank text gives one empty
   * line. '#' splits the text into paragraphs, and an empty paragraph gives an empty line, so
   * "a##b" gives "a", "", "b". Words are added greedily: a line ends when the next word would push
   * it past width + 15 pixels, so a word too long alone stays on its own line.
   */
  private static String[] wrapText( Graphics graphics, String text, int width )
    {
    if( text == null )
      {
      return null;
      }
    Vector vector = new Vector();
    if( text.trim().length() == 0 )
      {
      vector.addElement( "" );
      String[] arrayOfString = new String[vector.size()];
      vector.copyInto( arrayOfString );
      vector.setSize( 0 );
      return arrayOfString;
      }
    // '#' separates paragraphs, words are wrapped to the given width
    Vector vector1 = splitString( text, '#' );
    for( int s1 = 0; s1 < vector1.size(); s1++ )
      {
      if( ((String) vector1.elementAt( s1 )).length() != 0 )
        {
        Vector vector2 = splitString( (String) vector1.elementAt( s1 ), ' ' );
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append( (String) vector2.elementAt( 0 ) );
        for( short s = 1; s < vector2.size(); s = (short) (s + 1) )
          {
          String str = (String) vector2.elementAt( s );
          // With the about screen's width of 146 pixels, a line may grow to 161 pixels before the
          // next word starts a new line.
          if( graphics.getFont().stringWidth( stringBuffer.toString() + " " + str ) > width + 15 )
            {
            vector.addElement( stringBuffer.toString() );
            stringBuffer.setLength( 0 );
            }
          else
            {
            stringBuffer.append( " " );
            }
          stringBuffer.append( str );
          }
        vector.addElement( stringBuffer.toString() );
        stringBuffer.setLength( 0 );
        vector2.setSize( 0 );
        }
      else
        {
        vector.addElement( "" );
        }
      vector.trimToSize();
      }
    String[] arrayOfString = new String[vector.size()];
    vector.copyInto( arrayOfString );
    vector.setSize( 0 );
    return arrayOfString;
    }

  /**
   * Splits the trimmed input at each delimiter and keeps empty pieces. A missing trailing
   * delimiter is added first so the last piece is emitted, and a trailing delimiter already there
   * gives no empty piece after it. Example: "a  b" split at ' ' gives "a", "", "b"; null or empty
   * input gives an empty vector.
   */
  private static Vector splitString( String input, char delimiter )
    {
    Vector vector = new Vector();
    if( input == null || input.length() == 0 )
      {
      return vector;
      }

    String trimmed = input.trim();
    if( !trimmed.endsWith( String.valueOf( delimiter ) ) )
      {
      trimmed += delimiter;
      }

    short start = 0;
    short from = 0;
    short end;
    while( (end = (short) trimmed.indexOf( delimiter, from )) >= 0 )
      {
      vector.addElement( trimmed.substring( start, end ) );
      start = (short) (end + 1);
      from = start;
      }

    return vector;
    }

  /**
   * Draws the two-item level menu with the selected row in red. The first paint after
   * selectionChanged was set stores toggleIndex as the value a cancel goes back to.
   */
  private void drawLevelMenu( Graphics graphics )
    {
    if( selectionChanged )
      {
      savedToggleIndex = toggleIndex;
      }
    selectionChanged = false;
    graphics.setColor( 0x4ac7f7 );
    graphics.fillRect( 0, 0, getWidth(), getHeight() );
    graphics.setColor( 100, 0, 255 );
    graphics.setFont( titleFont );
    graphics.drawString( strings[ 24 ], (screenWidth >> 1) - (titleFont.stringWidth( strings[ 24 ] ) >> 1), screenHeight / 2 - 55, Graphics.TOP | Graphics.LEFT );
    int y = 17;
    graphics.setFont( bodyFont );
    for( int i = 0; i < levelItems.length; i++ )
      {
      if( toggleIndex == i )
        {
        graphics.setColor( 0xff0000 );
        }
      else
        {
        graphics.setColor( 0 );
        }
      // Items are centred and 20 pixels apart, starting at y = 110 - 40 + 17 = 87.
      graphics.drawString( levelItems[i],
              (screenWidth >> 1) - (bodyFont.stringWidth( levelItems[i] ) >> 1),
              screenHeight / 2 - 40 + y, Graphics.TOP | Graphics.LEFT );
      y += 20;
      }
    drawSoftKeys( selectLabel, okLabel, graphics );
    }

  /**
   * Draws the two options centred in 20-pixel steps from y = 77, with choiceIndex in red.
   */
  private void drawOptionsMenu( Graphics graphics )
    {
    graphics.setColor( 0x4ac7f7 );
    graphics.fillRect( 0, 0, getWidth(), getHeight() );
    graphics.setColor( 100, 0, 255 );
    graphics.setFont( titleFont );
    graphics.drawString( strings[ 52 ], (screenWidth >> 1) - (titleFont.stringWidth( strings[ 52 ] ) >> 1), screenHeight / 2 - 65, Graphics.TOP | Graphics.LEFT );
    int y = 17;
    graphics.setFont( bodyFont );
    for( int i = 0; i < optionItems.length; i++ )
      {
      if( choiceIndex == i )
        {
        graphics.setColor( 0xff0000 );
        }
      else
        {
        graphics.setColor( 0 );
        }
      graphics.drawString( optionItems[i],
              (screenWidth >> 1) - (bodyFont.stringWidth( optionItems[i] ) >> 1),
              screenHeight / 2 - 50 + y, Graphics.TOP | Graphics.LEFT );
      y += 20;
      }
    drawSoftKeys( selectLabel, okLabel, graphics );
    }

  /**
   * Draws the three game modes centred in 20-pixel steps from y = 77, with the static modeIndex in
   * red.
   */
  private void drawModeMenu( Graphics graphics )
    {
    graphics.setColor( 0x4ac7f7 );
    graphics.fillRect( 0, 0, getWidth(), getHeight() );
    graphics.setColor( 100, 0, 255 );
    graphics.setFont( titleFont );
    graphics.drawString( strings[ 10 ], (screenWidth >> 1) - (titleFont.stringWidth( strings[ 10 ] ) >> 1), screenHeight / 2 - 65, Graphics.TOP | Graphics.LEFT );
    int y = 17;
    graphics.setFont( bodyFont );
    for( int i = 0; i < modeItems.length; i++ )
      {
      if( modeIndex == i )
        {
        graphics.setColor( 0xff0000 );
        }
      else
        {
        graphics.setColor( 0 );
        }
      graphics.drawString( modeItems[i],
              (screenWidth >> 1) - (bodyFont.stringWidth( modeItems[i] ) >> 1),
              screenHeight / 2 - 50 + y, Graphics.TOP | Graphics.LEFT );
      y += 20;
      }
    drawSoftKeys( selectLabel, okLabel, graphics );
    }

  /**
   * Draws one row per language name in 20-pixel steps from y = 77, with languageIndex in red; it
   * records the restore value the same way as the level menu.
   */
  private void drawLanguageMenu( Graphics graphics )
    {
    if( selectionChanged )
      {
      savedLanguageIndex = languageIndex;
      }
    selectionChanged = false;
    graphics.setColor( 0x4ac7f7 );
    graphics.fillRect( 0, 0, getWidth(), getHeight() );
    graphics.setColor( 100, 0, 255 );
    graphics.setFont( titleFont );
    languageName.equals( "English" );
    graphics.drawString( strings[ 21 ], (screenWidth >> 1) - (titleFont.stringWidth( strings[ 21 ] ) >> 1), screenHeight / 2 - 65, Graphics.TOP | Graphics.LEFT );
    int y = 17;
    graphics.setFont( bodyFont );
    for( int i = 0; i < ErixMIDlet.languages.length; i++ )
      {
      if( languageIndex == i )
        {
        graphics.setColor( 0xff0000 );
        }
      else
        {
        graphics.setColor( 0 );
        }
      graphics.drawString( ErixMIDlet.languages[i],
              (screenWidth >> 1) - (bodyFont.stringWidth( ErixMIDlet.languages[i] ) >> 1),
              screenHeight / 2 - 50 + y, Graphics.TOP | Graphics.LEFT );
      y += 20;
      }
    drawSoftKeys( selectLabel, okLabel, graphics );
    }

  /**
   * Main menu rows start at y = 110 - 75 + 17 = 52, so five items end at 132 and six at 152, clear
   * of the soft key strip at 200.
   */
  private void drawMainMenu( Graphics graphics )
    {
    graphics.setColor( 0x4ac7f7 );
    graphics.fillRect( 0, 0, screenWidth, screenHeight );
    graphics.setColor( 100, 0, 255 );
    graphics.setFont( titleFont );
    graphics.drawString( strings[ 5 ], (screenWidth >> 1) - (titleFont.stringWidth( strings[ 5 ] ) >> 1), screenHeight / 2 - 85, Graphics.TOP | Graphics.LEFT );
    int y = 17;
    graphics.setFont( bodyFont );
    for( int i = 0; i < mainMenuItems.length; i++ )
      {
      if( menuIndex == i )
        {
        graphics.setColor( 0xff0000 );
        }
      else
        {
        graphics.setColor( 0 );
        }
      graphics.drawString( mainMenuItems[i],
              (screenWidth >> 1) - (bodyFont.stringWidth( mainMenuItems[i] ) >> 1),
              screenHeight / 2 - 75 + y, Graphics.TOP | Graphics.LEFT );
      y += 20;
      }
    drawSoftKeys( selectLabel, okLabel, graphics );
    }

  /**
   * Fills the bottom 20 pixels with the menu blue and writes the left label 5 pixels from the left
   * edge and the right label 5 pixels from the right edge. It leaves the clip on that strip and
   * the colour black.
   */
  private void drawSoftKeys( String leftLabel, String rightLabel, Graphics graphics )
    {
    graphics.setColor( 0x4ac7f7 );
    graphics.setClip( 0, screenHeight - 20, screenWidth, screenHeight );
    graphics.fillRect( 0, screenHeight - 20, screenWidth, screenHeight );
    graphics.setFont( titleFont );
    graphics.setColor( 0 );
    graphics.drawString( leftLabel, 5, screenHeight - 18,
            Graphics.TOP | Graphics.LEFT );
    graphics.drawString( rightLabel, screenWidth - titleFont.stringWidth(
            rightLabel ) - 5, screenHeight - 18, Graphics.TOP | Graphics.LEFT );
    }

  /**
   * Full-screen mode is used except on the form, score table and help screens. A running game
   * (state not -1) gets back the state saved by hideNotify, or state 9 if none was saved, and a
   * full redraw is requested. Example: a game hidden in state 3 is parked in state 2 while hidden
   * and returns to 3 here.
   */
  public final void showNotify()
    {
    setFullScreenMode( screenState != 7 && screenState != 16
            && screenState != 17 && screenState != 18 && screenState != 11
            && screenState != 15 && screenState != 3 );
    if( screenState == 7 && !midlet.continueEnabled )
      {
      removeCommand( continueCommand );
      }
    if( game != null && game.state != -1 )
      {
      game.state = pendingMode == -1 ? 9 : pendingMode;
      }
    if( midlet != null )
      {
      midlet.shown = true;
      if( game != null )
        {
        game.redrawAll = true;
        }
      }
    }

  /**
   * Leaves full-screen mode. If the MIDlet is not marked as shown, nothing else happens, so an
   * earlier pendingMode is kept. Otherwise a running game's state is saved to pendingMode and
   * replaced with state 2 until showNotify restores it.
   */
  public final void hideNotify()
    {
    setFullScreenMode( false );
    if( midlet != null && !midlet.shown )
      {
      return;
      }
    if( game != null && game.state != -1 )
      {
      pendingMode = game.state;
      game.state = 2;
      }
    else
      {
      pendingMode = -1;
      }
    if( midlet != null )
      {
      midlet.shown = false;
      }
    }

  /**
   * Handles a key for the current screen. Codes -6 and -5 select or, in game, pause; -7 and
   * backKeyCode go back. Navigation uses the Canvas game actions UP (1), LEFT (2), RIGHT (5) and
   * DOWN (6), and every key press resets the help paging at the end.
   */
  public final void keyPressed( int key )
    {
    int action;
    if( screenState == 5 )
      {
      // -6 toggles the MIDlet between paused and running. Back first clears the pause flag and
      // then returns to the menu.
      if( key == -6 )
        {
        if( !ErixMIDlet.gamePaused )
          {
          midlet.pauseGame();
          }
        else
          {
          midlet.resumeGame();
          }
        }
      else if( key == -7 || key == backKeyCode )
        {
        if( ErixMIDlet.gamePaused )
          {
          ErixMIDlet.gamePaused = false;
          }
        midlet.backToMenu();
        }
      else if( key == -5 )
        {
        // Only when cheatFlag is "Y" does -5 put the game into state 7.
        if( ErixMIDlet.cheatFlag.equals( "Y" ) )
          {
          game.level = (byte) (game.level + 1 - 1);
          game.state = 7;
          }
        }
      // The key is passed through getGameAction even after the soft key checks above, so a single
      // press can both trigger a command and move.
      if( (action = getGameAction( key )) == 1 || action == 6 || action == 2
              || action == 5 )
        {
        game.move( action );
        }
      else if( key == 50 || key == 52 || key == 54 || key == 56 )
        {
        // number keys 2, 4, 6, 8 act as UP, LEFT, RIGHT, DOWN
        switch( key )
          {
          case 50:
            action = 1;
            break;
          case 52:
            action = 2;
            break;
          case 54:
            action = 5;
            break;
          case 56:
            action = 6;
            break;
          default:
            break;
          }
        game.move( action );
        }
      }
    else if( screenState == 1 )
      {
      // On the intro any key ends it through skipIntro; -6 exits the application first.
      if( key == -6 )
        {
        ErixMIDlet.exitApp();
        }
      midlet.skipIntro = true;
      }
    else if( screenState == 2 )
      {
      // Each index from 0 to 5 is passed to menuSelected unchanged, so this is the same as one
      // call with menuIndex.
      if( key == -6 || key == -5 )
        {
        if( menuIndex == 0 )
          {
          midlet.menuSelected( menuIndex );
          }
        if( menuIndex == 1 )
          {
          midlet.menuSelected( menuIndex );
          }
        if( menuIndex == 2 )
          {
          midlet.menuSelected( menuIndex );
          }
        if( menuIndex == 3 )
          {
          midlet.menuSelected( menuIndex );
          }
        if( menuIndex == 4 )
          {
          midlet.menuSelected( menuIndex );
          }
        if( menuIndex == 5 )
          {
          midlet.menuSelected( menuIndex );
          }
        }
      else if( key == -7 || key == backKeyCode )
        {
        ErixMIDlet.exitApp();
        }
      // Up and down wrap around the current menu array: with five items, up from 0 lands on 4.
      if( (action = getGameAction( key )) == 1 )
        {
        menuIndex--;
        if( menuIndex < 0 )
          {
          menuIndex = mainMenuItems.length - 1;
          }
        }
      if( action == 6 )
        {
        menuIndex++;
        if( menuIndex > mainMenuItems.length - 1 )
          {
          menuIndex = 0;
          }
        }
      }
    else if( screenState == 9 )
      {
      if( key == -6 || key == -5 )
        {
        // languageName is updated before the MIDlet is told, so the MIDlet already sees the new
        // name when it handles the choice.
        languageName = ErixMIDlet.languages[languageIndex];
        midlet.languageSelected( languageIndex );
        }
      else if( key == -7 || key == backKeyCode )
        {
        selectionChanged = false;
        languageIndex = savedLanguageIndex;
        midlet.cancelLanguage();
        }
      if( (action = getGameAction( key )) == 1 )
        {
        languageIndex--;
        if( languageIndex < 0 )
          {
          languageIndex = ErixMIDlet.languages.length - 1;
          }
        }
      if( action == 6 )
        {
        languageIndex++;
        if( languageIndex > ErixMIDlet.languages.length - 1 )
          {
          languageIndex = 0;
          }
        }
      }
    else if( screenState == 6 )
      {
      if( key == -6 || key == -5 )
        {
        midlet.modeSelected( modeIndex );
        }
      else if( key == -7 || key == backKeyCode )
        {
        midlet.backToMenu();
        }
      // The mode menu has three rows, so the index wraps between 0 and 2.
      if( (action = getGameAction( key )) == 1 )
        {
        modeIndex--;
        if( modeIndex < 0 )
          {
          modeIndex = 2;
          }
        }
      if( action == 6 )
        {
        modeIndex++;
        if( modeIndex > 2 )
          {
          modeIndex = 0;
          }
        }
      }
    else if( screenState == 8 )
      {
      if( key == -6 || key == -5 )
        {
        // selectionChanged makes the next language or level menu paint record its current index as
        // the cancel value.
        selectionChanged = true;
        midlet.optionSelected( choiceIndex );
        }
      else if( key == -7 || key == backKeyCode )
        {
        midlet.backToMenu();
        }
      if( (action = getGameAction( key )) == 1 )
        {
        choiceIndex--;
        if( choiceIndex < 0 )
          {
          choiceIndex = 1;
          }
        }
      if( action == 6 )
        {
        choiceIndex++;
        if( choiceIndex > 1 )
          {
          choiceIndex = 0;
          }
        }
      }
    else if( screenState == 10 )
      {
      if( key == -6 || key == -5 )
        {
        midlet.levelSelected( toggleIndex );
        }
      else if( key == -7 || key == backKeyCode )
        {
        selectionChanged = false;
        toggleIndex = savedToggleIndex;
        midlet.cancelLevel();
        }
      if( (action = getGameAction( key )) == 1 )
        {
        toggleIndex--;
        if( toggleIndex < 0 )
          {
          toggleIndex = 1;
          }
        }
      if( action == 6 )
        {
        toggleIndex++;
        if( toggleIndex > 1 )
          {
          toggleIndex = 0;
          }
        }
      }
    else if( screenState == 12 )
      {
      // Selecting, or going back, from the about screen resets the scroll and returns to the main
      // menu.
      if( key == -6 || key == -5 || key == backKeyCode )
        {
        scrollOffset = 0;
        setScreen( 2 );
        }
      action = getGameAction( key );
      // Scrolling moves 3 lines and stays within 0 to length - 6. Example: with 20 wrapped lines
      // the largest offset is 14, so a down press from 12 goes to 15 and is pulled back to 14,
      // which hides the down arrow.
      if( action == UP )
        {
        if( scrollOffset <= (wrappedLines.length - 6) )
          {
          scrollOffset -= 3;
          }
        if( scrollOffset < 0 )
          {
          scrollOffset = 0;
          }
        }
      if( action == DOWN )
        {
        if( scrollOffset >= 0 )
          {
          scrollOffset += 3;
          }
        if( scrollOffset >= (wrappedLines.length - 6) )
          {
          scrollOffset = (wrappedLines.length - 6);
          }
        }
      canScrollUp = scrollOffset > 0;
      canScrollDown = scrollOffset < (wrappedLines.length - 6);
      }
    // Makes the next paint in state 3 redraw at once, starting from the first help page.
    frameCounter = frameDelay;
    lastLine = -1;
    }

  /**
   * True when the enemy is within a Manhattan distance of 60 playfield units of the player.
   * Example: enemy at (10,100) and player at (30,70) gives 20 + 30 = 50, so true.
   */
  public final boolean isNearPlayer( byte enemy )
    {
    int distanceX = game.enemies[enemy].x - game.player.x;
    if( distanceX < 0 )
      {
      distanceX *= -1;
      }
    int distanceY = game.enemies[enemy].y - game.player.y;
    if( distanceY < 0 )
      {
      distanceY *= -1;
      }
    if( distanceX + distanceY < 60 )
      {
      return true;
      }
    return false;
    }

  public final String getNameField()
    {
    return nameField.getString();
    }

  /**
   * Removes every command from every list, form and this canvas; forms and lists are checked for
   * null because they may not exist yet.
   */
  private void clearCommands()
    {
    if( mainMenu != null )
      {
      mainMenu.removeCommand( backCommand );
      mainMenu.removeCommand( mainSelectCommand );
      }
    if( aboutForm != null )
      {
      aboutForm.removeCommand( backCommand );
      }
    if( optionsList != null )
      {
      optionsList.removeCommand( backCommand );
      optionsList.removeCommand( optionsSelectCommand );
      }
    if( levelList != null )
      {
      levelList.removeCommand( backCommand );
      levelList.removeCommand( levelSelectCommand );
      }
    removeCommand( exitCommand );
    removeCommand( backCommand );
    removeCommand( helpCommand );
    removeCommand( continueCommand );
    removeCommand( restartCommand );
    removeCommand( okCommand );
    removeCommand( resumeCommand );
    removeCommand( submitCommand );
    editing = false;
    if( nameForm != null )
      {
      nameForm.removeCommand( okCommand );
      nameForm.removeCommand( backCommand );
      }
    if( scoreForm != null )
      {
      scoreForm.removeCommand( confirmCommand );
      scoreForm.removeCommand( okCommand );
      scoreForm.removeCommand( submitCommand );
      }
    if( modeList != null )
      {
      modeList.removeCommand( backCommand );
      modeList.removeCommand( modeSelectCommand );
      }
    if( languageList != null )
      {
      languageList.removeCommand( backCommand );
      languageList.removeCommand( languageSelectCommand );
      }
    }

  /**
   * Drops the UI objects and labels after clearing all commands. strings is the MIDlet's texts
   * array itself, so the loop also empties that shared array.
   */
  public final void releaseUi()
    {
    if( strings != null )
      {
      int count = strings.length;
      for( int i = 0; i < count; i++ )
        {
        strings[i] = null;
        }
      strings = null;
      }
    clearCommands();
    backCommand = null;
    okCommand = null;
    submitCommand = null;
    exitCommand = null;
    continueCommand = null;
    restartCommand = null;
    mainMenu = null;
    languageList = null;
    optionsList = null;
    modeList = null;
    levelList = null;
    aboutForm = null;
    nameField = null;
    scoreItem = null;
    nameForm = null;
    titleItem = null;
    primaryField = null;
    passwordField = null;
    scoreForm = null;
    detailItem = null;
    statsForm = null;
    headerItem = null;
    bodyItem = null;
    summaryItem = null;
    resultForm = null;
    player = null;
    }

  /**
   * Also drops the buffers, images, fonts, MIDlet and game. Drawing the game or menus after this
   * would hit the null buffers.
   */
  public final void releaseResources()
    {
    releaseUi();
    backBuffer = null;
    backGraphics = null;
    hudBuffer = null;
    hudGraphics = null;
    playerImage = null;
    enemyImages = null;
    currentLayout = null;
    layoutImages = null;
    lifeImage = null;
    lineBreaks = null;
    pillarImage = null;
    invisibleImage = null;
    reversedImage = null;
    fireworksImage = null;
    titleFont = null;
    hudFont = null;
    midlet = null;
    game = null;
    }

  /**
   * Draws one game frame. When game.areaChanged is set, captured regions are first painted into
   * the back buffer and the HUD picture is rebuilt. Then the back buffer and HUD go to the screen,
   * followed by the trail, the sprites in game.drawOrder, the power-up indicator and the lives. An
   * IndexOutOfBoundsException is printed and stops the rest of the frame.
   */
  private void drawGame( Graphics graphics )
    {
    try
      {
      graphics.setFont( titleFont );

      if( game.areaChanged )
        {
        // repaint the captured area into the back buffer
        backGraphics.setColor( lineColor );
        // Each tracePath call finds and fills one region that touches the border, resuming the
        // border scan where the previous call stopped. The scanlines are cleared for each region,
        // so regions are filled one at a time until none is left.
        scanX = 1;
        scanY = 1;
        boolean traced = false;
        while( true )
          {
          clearScanlines();
          boolean found = tracePath();
          fillScanlines();
          if( !found )
            {
            break;
            }
          traced = true;
          }

        // When no region touches the border, traceOutline adds the outline of one enclosed region
        // together with all four border edges, and that set is filled instead.
        if( !traced )
          {
          clearScanlines();
          traceOutline();
          fillScanlines();
          }
        drawHudBuffer();
        game.areaChanged = false;
        }

      graphics.drawImage( backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
      graphics.drawImage(
              hudBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );

      // The trail is red when it has been hit and magenta otherwise. Each pair of stored trail
      // points is projected and joined, and a final segment links the last point to the player's
      // current position.
      graphics.setColor( game.trailHit ? 0xff0000 : 0xde49ff );

      for( int walker = 0; walker < game.player.trailLength - 1; walker++ )
        {
        srcX = game.player.trail[walker][0];
        srcY = game.player.trail[walker][1];
        dstX = game.player.trail[walker + 1][0];
        dstY = game.player.trail[walker + 1][1];
        project( (byte) 2 );
        graphics.drawLine(
                screenX0, screenY0, screenX1, screenY1 );
        }

      if( !game.trailHit )
        {
        graphics.setColor( 0xde49ff );
        }
      if( game.player.trailLength > 0 )
        {
        srcX = game.player.trail[game.player.trailLength - 1][0];
        srcY = game.player.trail[game.player.trailLength - 1][1];
        dstX = game.player.x;
        dstY = game.player.y;
        project( (byte) 2 );
        graphics.drawLine(
                screenX0, screenY0, screenX1, screenY1 );
        }

      // -1 is the player, values below -1 are pillars, the rest are enemies
      for( int walker = 0; walker <= game.enemyCount + 4; walker++ )
        {
        if( game.drawOrder[walker] == -1 )
          {
          srcX = game.player.x;
          srcY = game.player.y;
          project( (byte) 0 );
          if( !game.player.onPillar )
            {
            graphics.setClip(
                    screenX0, screenY0, 22, 15 );
            // Equals animFrame * 22, the frame width, written as 16 + 4 + 2 shifts: frame 3 shifts
            // the strip 66 pixels left. A player standing still shows frame 0.
            int frameOffset = (animFrame << 4) + (animFrame << 2) + (animFrame << 1);

            if( !game.player.moving )
              {
              graphics.drawImage( playerImage,
                      screenX0,
                      screenY0,
                      Graphics.TOP | Graphics.LEFT );
              }
            else
              {
              graphics.drawImage( playerImage,
                      screenX0 - frameOffset,
                      screenY0,
                      Graphics.TOP | Graphics.LEFT );
              }
            }
          }
        else if( game.drawOrder[walker] < -1 )
          {
          // Pillar entries in drawOrder run from -5 to -2 and map to pillars 0 to 3 by adding 5. A
          // pillar whose first field is 0 is skipped.
          byte pillarIdx = (byte) (game.drawOrder[walker] + 4 + 1);
          if( game.pillars[pillarIdx][0] == 0 )
            {
            continue;
            }

          srcX = game.pillars[pillarIdx][1];
          srcY = game.pillars[pillarIdx][2];
          project( (byte) 3 );

          byte offsetY;
          // Depth band from the pillar's playfield y: 0 to 44 is band 2, 45 to 89 band 1, and the
          // rest band 0. The band's offset pushes the bottom-anchored sheet down, so a different
          // row shows in the 14-pixel window, and the column is the pillar's fourth field times
          // 24.
          if( srcY >= 0 && srcY < 45 )
            {
            pillarLevel = pillarLevels[2];
            offsetY = pillarOffsets[2];
            }
          else if( srcY >= 45 && srcY < 90 )
            {
            pillarLevel = pillarLevels[1];
            offsetY = pillarOffsets[1];
            }
          else
            {
            pillarLevel = pillarLevels[0];
            offsetY = pillarOffsets[0];
            }
          graphics.setClip(
                  screenX0, screenY0 - 14, 24, 14 );

          graphics.drawImage( pillarImage,
                  screenX0 - game.pillars[pillarIdx][3] * 24,
                  screenY0 + offsetY,
                  Graphics.BOTTOM | Graphics.LEFT );

          // project overwrites screenX0/screenY0, so the pillar position is saved before the
          // player is projected. The player is drawn on top only when standing on this very
          // pillar.
          int pillarY = screenY0;
          int pillarX = screenX0;
          srcX = game.player.x;
          srcY = game.player.y;
          project( (byte) 0 );
          if( !game.player.onPillar
                  || pillarIdx != (byte) game.player.pillarIndex )
            {
            continue;
            }
          // Lifts the player with the pillar. Example: band 2 gives pillarLevels[2] = 2, and a
          // fourth field of 3 gives 3 * (14 - 2) / 6 = 6 pixels up.
          int shift = game.pillars[game.player.pillarIndex][
                  3] * (14 - pillarLevels[pillarLevel]) / 6;
          graphics.setClip(
                  pillarX + 16 - 14,
                  pillarY - 15 - shift - 2, 22,
                  30 );
          graphics.drawImage( playerImage,
                  pillarX + 16 - 14,
                  pillarY - 15 - shift - 2,
                  Graphics.TOP | Graphics.LEFT );
          }
        else
          {
          byte enemy = game.drawOrder[walker];
          // While GameLogic.invisible is set, enemy states change by distance. A state 1 enemy
          // that is not near, outside game state 5, goes to state 2 with shrink 0; a near state 2
          // enemy goes to 4, and a near state 4 enemy goes to 3. State 4 enemies are not drawn.
          if( GameLogic.invisible )
            {
            if( game.enemies[enemy].state == 4
                    && isNearPlayer( enemy ) )
              {
              game.enemies[enemy].state = 3;
              }
            else if( game.enemies[enemy].state == 2
                    && isNearPlayer( enemy ) )
              {
              game.enemies[enemy].state = 4;
              }
            else if( game.enemies[enemy].state == 1
                    && !isNearPlayer( enemy )
                    && game.state != 5 )
              {
              game.enemies[enemy].state = 2;
              game.enemies[enemy].shrink = 0;
              }
            }
          if( game.enemies[enemy].state == 4 )
            {
            continue;
            }
          srcX = game.enemies[enemy].x;
          srcY = game.enemies[enemy].y;
          project( (byte) 0 );

          // The clip size follows the enemy state: 22 by 15 in state 1, shrinking by shrink in
          // state 2, and growing from 15 by 8 by shrink in state 3.
          if( game.enemies[enemy].state == 1 )
            {
            graphics.setClip(
                    screenX0, screenY0, 22, 15 );
            }
          else if( game.enemies[enemy].state == 2 )
            {
            graphics.setClip(
                    screenX0, screenY0, 22 - game.enemies[
                    enemy].shrink, 15 - game.enemies[enemy].shrink );
            }
          else if( game.enemies[enemy].state == 3 )
            {
            graphics.setClip(
                    screenX0, screenY0, 15 + game.enemies[
                    enemy].shrink, 8 + game.enemies[enemy].shrink );
            }
          int frameOffset = (animFrame << 4) + (animFrame << 2) + (animFrame << 1);
          graphics.drawImage(
                  enemyImages[game.enemies[enemy].kind - 1],
                  screenX0 - frameOffset,
                  screenY0, Graphics.TOP | Graphics.LEFT );
          }
        }

      // анимация
      frameTick++;
      // frameTick reaches 1 on every call, so the sprite frame advances every game frame and wraps
      // after 8.
      if( frameTick == 1 )
        {
        animFrame++;
        if( animFrame == 9 )
          {
          animFrame = 0;
          }
        frameTick = 0;
        }
      // The indicator sits at (5,95). The invisible icon changes phase every 9 frames and wraps at
      // 2, so it shows for 9 frames and hides for 9. The reversed icon steps every 3 frames
      // through 5 frames of a 19-pixel strip.
      if( GameLogic.invisible )
        {
        flashTick++;
        if( flashTick >= 9 )
          {
          flashTick = 0;
          flashPhase++;
          }

        if( flashPhase == 0 )
          {
          graphics.setClip( 5, 95, 15, 16 );
          graphics.drawImage(
                  invisibleImage, 5, 95, Graphics.TOP | Graphics.LEFT );
          }
        if( flashPhase >= 2 )
          {
          flashPhase = 0;
          }
        }
      else if( GameLogic.reversed )
        {
        flashTick++;
        if( flashTick >= 3 )
          {
          flashTick = 0;
          flashPhase++;
          }
        graphics.setClip( 5, 95, 19, 19 );
        graphics.drawImage( reversedImage,
                5 - (flashPhase * 19), 95,
                Graphics.TOP | Graphics.LEFT );
        if( flashPhase >= 5 )
          {
          flashPhase = 0;
          }
        }
      graphics.setClip( 0, 0, screenWidth, screenHeight );
      // One life icon every 11 pixels (8 + 2 + 1 shifts) from x = 5 at y = 180: the third life
      // sits at x = 27.
      for( int walker = 0; walker < game.lives; walker++ )
        {
        graphics.drawImage( lifeImage,
                5 + ((walker << 3) + (walker << 1) + walker),
                180, Graphics.TOP | Graphics.LEFT );
        }
      game.redrawAll = false;
      }
    catch( IndexOutOfBoundsException exception )
      {
      exception.printStackTrace();
      }
    }

  /**
   * Centres the message block vertically, with a gap of half the font height, at least 3, when
   * there are several lines. Each line is drawn magenta over a yellow outline made of offset
   * copies. Example: font height 16 and two lines give a gap of 8, top (220 - 40) >> 1 = 90, and
   * lines at 90 and 114.
   */
  private void drawMessage( Graphics graphics, String[] array )
    {
    int count = array.length;
    int height = titleFont.getHeight();
    int gap = 0;
    if( count > 1 && (gap = height >> 1) < 3 )
      {
      gap = 3;
      }

    int top = screenHeight - (count * height + (count - 1) * gap) >> 1;

    for( int line = 0; line < count; line++ )
      {
      if( array[line] != null )
        {
        int y = top + line * (height + gap);
        int stringWidth = titleFont.stringWidth( array[line] );
        int xAdjust = screenWidth - stringWidth >> 1;
        // long messages in some languages are split over two lines
        if( languageName.equals( "Deutsch" ) && array[line].equals( strings[ 27 ] ) )
          {
          xAdjust += 15;
          String[] arrayOfString = {array[line].substring( 0, array[line].length() / 2 + 3 ), array[line].substring( array[line].length() / 2 + 3, array[line].length() )};
          graphics.setColor( 0xffff00 );
          graphics.drawString( arrayOfString[0], xAdjust - 1 + 30, y - 1 - 15, Graphics.TOP | Graphics.LEFT );
          graphics.drawString( arrayOfString[0], xAdjust + 1 + 30, y - 1 - 15, Graphics.TOP | Graphics.LEFT );
          graphics.drawString( arrayOfString[1], xAdjust - 1 + 32, y - 1 + 5, Graphics.TOP | Graphics.LEFT );
          graphics.drawString( arrayOfString[1], xAdjust + 1 + 32, y - 1 + 5, Graphics.TOP | Graphics.LEFT );
          graphics.setColor( 0xee51ee );
          graphics.drawString( arrayOfString[0], xAdjust + 30, y - 15, Graphics.TOP | Graphics.LEFT );
          graphics.drawString( arrayOfString[1], xAdjust + 32, y + 5, Graphics.TOP | Graphics.LEFT );
          }
        else if( languageName.equals( "Fran\u00e7ais" ) && array[line].equals( strings[ 44 ] ) )
          {
          xAdjust += 15;
          String[] arrayOfString = {array[line].substring( 0, array[line].length() / 2 + 2 ), array[line].substring( array[line].length() / 2 + 2, array[line].length() )};
          graphics.setColor( 0xffff00 );
          graphics.drawString( arrayOfString[0], xAdjust - 1 + 30, y - 1 - 15, Graphics.TOP | Graphics.LEFT );
          graphics.drawString( arrayOfString[0], xAdjust + 1 + 30, y - 1 - 15, Graphics.TOP | Graphics.LEFT );
          graphics.drawString( arrayOfString[1], xAdjust - 1 + 32, y - 1 + 5, Graphics.TOP | Graphics.LEFT );
          graphics.drawString( arrayOfString[1], xAdjust + 1 + 32, y - 1 + 5, Graphics.TOP | Graphics.LEFT );
          graphics.setColor( 0xee51ee );
          graphics.drawString( arrayOfString[0], xAdjust + 30, y - 15, Graphics.TOP | Graphics.LEFT );
          graphics.drawString( arrayOfString[1], xAdjust + 32, y + 5, Graphics.TOP | Graphics.LEFT );
          }
        else if( languageName.equals( "Espa\u00f1ol" ) && array[line].equals( strings[ 44 ] ) )
          {
          xAdjust += 15;
          String[] arrayOfString = {array[line].substring( 0, array[line].length() / 2 + 3 ), array[line].substring( array[line].length() / 2 + 3, array[line].length() )};
          graphics.setColor( 0xffff00 );
          graphics.drawString( arrayOfString[0], xAdjust - 1 + 30, y - 1 - 15, Graphics.TOP | Graphics.LEFT );
          graphics.drawString( arrayOfString[0], xAdjust + 1 + 30, y - 1 - 15, Graphics.TOP | Graphics.LEFT );
          graphics.drawString( arrayOfString[1], xAdjust - 1 + 32, y - 1 + 5, Graphics.TOP | Graphics.LEFT );
          graphics.drawString( arrayOfString[1], xAdjust + 1 + 32, y - 1 + 5, Graphics.TOP | Graphics.LEFT );
          graphics.setColor( 0xee51ee );
          graphics.drawString( arrayOfString[0], xAdjust + 30, y - 15, Graphics.TOP | Graphics.LEFT );
          graphics.drawString( arrayOfString[1], xAdjust + 32, y + 5, Graphics.TOP | Graphics.LEFT );
          }
        else
          {
          graphics.setColor( 0xffff00 );
          graphics.drawString( array[line], xAdjust - 1, y - 1, Graphics.TOP | Graphics.LEFT );
          graphics.drawString( array[line], xAdjust + 1, y - 1, Graphics.TOP | Graphics.LEFT );
          graphics.drawString( array[line], xAdjust - 1, y + 1, Graphics.TOP | Graphics.LEFT );
          graphics.drawString( array[line], xAdjust + 1, y + 1, Graphics.TOP | Graphics.LEFT );
          graphics.setColor( 0xee51ee );
          graphics.drawString( array[line], xAdjust, y, Graphics.TOP | Graphics.LEFT );
          }
        }
      }
    }

  // projects playfield coordinates (srcX/srcY, dstX/dstY) to screen coordinates;
  // mode 2 projects both points, modes 0 and 3 only the first with a sprite offset
  private void project( byte mode )
    {
    // The horizontal scale grows with the row. (y<<8) + (y<<1) is 258y, and the later shifts
    // multiply by 1852, giving (754 + 258y/128) * 1852 + 1 in units of 2^20. That is about 1.33 at
    // row 0 and about 1.81 at row 134, applied around x = 32.
    srcScale = 754 + ((srcY << 8) + (srcY << 1) >> 7);
    srcScale = (srcScale << 10) + (srcScale << 9) + (srcScale << 8)
          + (srcScale << 5) + (srcScale << 4) + (srcScale << 3)
          + (srcScale << 2) + 1L;
    if( mode == 2 )
      {
      dstScale = 754 + ((dstY << 8) + (dstY << 1) >> 7);
      dstScale = (dstScale << 10) + (dstScale << 9) + (dstScale << 8)
              + (dstScale << 5) + (dstScale << 4) + (dstScale << 3)
              + (dstScale << 2) + 1L;
      }
    // Example in mode 2: x = 62 at y = 0 gives (30 * 1396409 >> 20) + 32 = 39 + 32 = 71.
    screenX0 = (int) (((srcX - 32) * srcScale >> 20) + 32);
    screenY0 = srcY;
    if( mode == 2 )
      {
      screenX1 = (int) (((dstX - 32) * dstScale >> 20) + 32);
      screenY1 = dstY;
      }
    // Works out to X' = (1016x - 116y + 16343) >> 10 and Y' = (116X' + 1016y - 12285) >> 10, and
    // Y' uses the new X'. Continuing the example: X' = 88479 >> 10 = 86 and Y' = -2309 >> 10 = -3,
    // so after the offsets below the point lands at (160,34).
    screenX0 = (screenX0 << 9) + (screenX0 << 8)
            + (screenX0 << 7)
            + (screenX0 << 6) + (screenX0 << 5)
            + (screenX0 << 4) + (screenX0 << 3)
            + 1 - ((screenY0 << 6)
            + (screenY0 << 5) + (screenY0 << 4)
            + (screenY0 << 2))
            + 16342 >> 10;
    screenY0 = (screenX0 << 6) + (screenX0 << 5)
            + (screenX0 << 4)
            + (screenX0 << 2) + ((screenY0 << 9)
            + (screenY0 << 8) + (screenY0 << 7)
            + (screenY0 << 6) + (screenY0 << 5)
            + (screenY0 << 4) + (screenY0 << 3)
            + 1) - 12286
            >> 10;
    if( mode == 2 )
      {
      screenX1 = (screenX1 << 9) + (screenX1 << 8)
                + (screenX1 << 7)
                + (screenX1 << 6) + (screenX1 << 5)
                + (screenX1 << 4) + (screenX1 << 3)
                + 1 - ((screenY1 << 6)
                + (screenY1 << 5) + (screenY1 << 4)
                + (screenY1 << 2))
                + 16342 >> 10;
      screenY1 = (screenX1 << 6) + (screenX1 << 5)
                + (screenX1 << 4) + (screenX1 << 2)
                + ((screenY1 << 9)
                + (screenY1 << 8) + (screenY1 << 7)
                + (screenY1 << 6) + (screenY1 << 5)
                + (screenY1 << 4) + (screenY1 << 3)
                + 1) - 12286
                >> 10;
      }
    screenX0 += 74;
    screenY0 += 37;

    // Mode 0 moves the result to the top-left corner of a sprite, 13 left and 15 up; mode 3 moves
    // only 9 left.
    if( mode == 2 )
      {
      screenX1 += 74;
      screenY1 += 37;
      }
    else if( mode == 0 )
      {
      screenX0 -= 13;
      screenY0 -= 15;
      }
    else if( mode == 3 )
      {
      screenX0 -= 9;
      }
    }

  /**
   * Paints every row that has at least two crossings, walking its sorted entries. An opening entry
   * followed by a closing one becomes a span; any other entry is drawn as a single point. Example:
   * entries at x 10 (type 0) and x 40 (type 2) fill 10 to 40 on that row.
   */
  private void fillScanlines()
    {
    for( int y = 0; y < screenHeight; y++ )
      {
      int count;
      if( (count = scanlines[y][0]) > 1 )
        {
        for( int x = 1; x <= count; x++ )
          {
          int xStart = scanlines[y][x];
          int xEnd = xStart;
          // join an opening edge with the closing edge that follows it
          if( (scanlineTypes[y][x] == 0
                  || scanlineTypes[y][x] == 3)
                  && x < count
                  && (scanlineTypes[y][x + 1] == 2
                  || scanlineTypes[y][x + 1]
                  == 1) )
            {
            xEnd = scanlines[y][++x];
            }
          backGraphics.drawLine( xStart, y, xEnd, y );
          }
        }
      }
    }

  /**
   * Resets only the counts. Old x values past the count are ignored, and rows widened earlier keep
   * their size.
   */
  private void clearScanlines()
    {
    for( int y = 0; y < screenHeight; y++ )
      {
      scanlines[y][0] = 0;
      scanlineTypes[y][0] = 0;
      }
    }

  /**
   * Finds the next filled region that touches the border, scanning from the saved scanY and then
   * scanX. It follows the region's outline through the grid back to a border edge, then closes the
   * shape along the border to the entry point. Each straight piece is projected and added to the
   * scanlines. Grid rows run 0 to 134 and columns 0 to 62. It returns false once no border region
   * remains.
   */
  private boolean tracePath()
    {
    int dir = -1;
    int targetEdge = -1;
    int entryCoord = -1;
    int exitEdge = -1;
    int exitCoord = -1;
    int row = 0;
    int col = 0;
    boolean tracing = true;
    boolean straight = true;
    boolean found = false;
    boolean leftOpen = false;
    boolean rightOpen = false;
    boolean bottomOpen = false;
    boolean topOpen = false;

    // find where a filled region touches the border
    while( scanY < 62 )
      {
      if( isFilled( 133, scanY ) )
        {
        if( leftOpen )
          {
          // Starts at row 134 heading up (direction 0: row falls). The target edge 2 is where the
          // border closure must finish. Edge codes: 0 is row 0, 1 is column 62, 2 is row 134 and 3
          // is column 0. Directions 1, 2 and 3 step column up, row up and column down.
          row = 134;
          col = scanY;
          dir = 0;
          targetEdge = 2;
          entryCoord = col;
          found = true;
          break;
          }
        }
      else
        {
        leftOpen = true;
        }
      if( isFilled( 1, 62 - scanY ) )
        {
        if( rightOpen )
          {
          row = 0;
          col = 62 - scanY;
          dir = 2;
          targetEdge = 0;
          entryCoord = col;
          found = true;
          break;
          }
        }
      else
        {
        rightOpen = true;
        }
      scanY++;
      }

    // If neither row had a start, the same test runs along columns 61 and 1, moving down column 61
    // from the bottom and along column 1 from the top.
    if( !found )
      {
      while( scanX < 134 )
        {
        if( isFilled( 134 - scanX, 61 ) )
          {
          if( bottomOpen )
            {
            row = 134 - scanX;
            col = 62;
            dir = 3;
            targetEdge = 1;
            entryCoord = row;
            found = true;
            break;
            }
          }
        else
          {
          bottomOpen = true;
          }
        if( isFilled( scanX, 1 ) )
          {
          if( topOpen )
            {
            row = scanX;
            col = 0;
            dir = 1;
            targetEdge = 3;
            entryCoord = row;
            found = true;
            break;
            }
          }
        else
          {
          topOpen = true;
          }
        scanX++;
        }
      }

    if( !found )
      {
      return false;
      }
    int lastRow = row;
    int lastCol = col;
    // follow the region outline until it reaches the border again
    while( tracing )
      {
      // Moves straight while the next cell ahead is filled and the side cell is empty, that is,
      // along the edge of the region. It stops early at a border, recording which edge and where.
      while( straight )
        {
        straight = false;
        switch( dir )
          {
          case 0:
            if( --row > 1 )
              {
              if( isFilled( row - 1, col ) && !isFilled( row, col - 1 ) )
                {
                straight = true;
                }
              }
            else
              {
              tracing = false;
              exitEdge = 0;
              exitCoord = col;
              }
            break;
          case 1:
            if( ++col < 62 )
              {
              if( isFilled( row, col + 1 ) && !isFilled( row - 1, col ) )
                {
                straight = true;
                }
              }
            else
              {
              tracing = false;
              exitEdge = 1;
              exitCoord = row;
              }
            break;
          case 2:
            if( ++row < 134 )
              {
              if( isFilled( row + 1, col ) && !isFilled( row, col + 1 ) )
                {
                straight = true;
                }
              }
            else
              {
              tracing = false;
              exitEdge = 2;
              exitCoord = col;
              }
            break;
          case 3:
            if( --col > 1 )
              {
              if( isFilled( row, col - 1 ) && !isFilled( row + 1, col ) )
                {
                straight = true;
                }
              }
            else
              {
              tracing = false;
              exitEdge = 3;
              exitCoord = row;
              }
            break;
          default:
            break;
          }
        }
      srcX = lastCol;
      srcY = lastRow;
      dstX = col;
      dstY = row;
      project( (byte) 2 );
      addLineToScanlines( scanlines, scanlineTypes, screenX0, screenY0, screenX1, screenY1, dir );
      lastRow = row;
      lastCol = col;
      // Turns onto the side where the next cell is filled while the diagonal cell past it is
      // empty, checking one side first and then the other.
      if( tracing )
        {
        straight = true;
        switch( dir )
          {
          case 0:
          case 2:
            if( isFilled( row, col - 1 ) && !isFilled( row + 1, col - 1 ) )
              {
              col--;
              dir = 3;
              }
            else if( isFilled( row, col + 1 ) && !isFilled( row - 1, col + 1 ) )
              {
              col++;
              dir = 1;
              }
            break;
          case 1:
          case 3:
            if( isFilled( row - 1, col ) && !isFilled( row - 1, col - 1 ) )
              {
              row--;
              dir = 0;
              }
            else if( isFilled( row + 1, col ) && !isFilled( row + 1, col + 1 ) )
              {
              row++;
              dir = 2;
              }
            break;
          default:
            break;
          }
        }
      }

    // On the same edge, when the exit lies beyond the entry in the direction the border is walked,
    // the closure must go once round the whole border. Edges 0 and 1 are walked with the
    // coordinate rising, and edges 2 and 3 with it falling.
    boolean wrapAround = false;
    switch( exitEdge )
      {
      case 0:
      case 1:
        wrapAround = exitCoord > entryCoord;
        break;
      case 2:
      case 3:
        wrapAround = entryCoord > exitCoord;
        break;
      default:
        break;
      }

    // close the region along the border back to the entry point
    while( exitEdge != targetEdge || wrapAround )
      {
      wrapAround = false;
      switch( exitEdge )
        {
        case 0:
          srcX = exitCoord;
          srcY = 0;
          dstX = 62;
          dstY = 0;
          exitCoord = 0;
          exitEdge = 1;
          break;
        case 1:
          srcX = 62;
          srcY = exitCoord;
          dstX = 62;
          dstY = 134;
          exitCoord = 62;
          exitEdge = 2;
          break;
        case 2:
          srcX = exitCoord;
          srcY = 134;
          dstX = 0;
          dstY = 134;
          exitCoord = 134;
          exitEdge = 3;
          break;
        case 3:
          srcX = 0;
          srcY = exitCoord;
          dstX = 0;
          dstY = 0;
          exitCoord = 0;
          exitEdge = 0;
          break;
        default:
          break;
        }
      project( (byte) 2 );
      addLineToScanlines( scanlines, scanlineTypes, screenX0, screenY0, screenX1, screenY1, exitEdge );
      }

    switch( exitEdge )
      {
      case 0:
        srcX = exitCoord;
        srcY = 0;
        dstX = entryCoord;
        dstY = 0;
        exitEdge = 1;
        break;
      case 1:
        srcX = 62;
        srcY = exitCoord;
        dstX = 62;
        dstY = entryCoord;
        exitEdge = 2;
        break;
      case 2:
        srcX = exitCoord;
        srcY = 134;
        dstX = entryCoord;
        dstY = 134;
        exitEdge = 3;
        break;
      case 3:
        srcX = 0;
        srcY = exitCoord;
        dstX = 0;
        dstY = entryCoord;
        exitEdge = 0;
        break;
      default:
        break;
      }
    project( (byte) 2 );
    addLineToScanlines( scanlines, scanlineTypes, screenX0, screenY0, screenX1, screenY1, exitEdge );
    return true;
    }

  /**
   * Finds the first filled cell that follows an empty one, scanning rows upward from 133 and
   * columns 1 to 61, without resetting the empty flag between rows. It starts one row below that
   * cell heading up and follows the outline with the same rules as tracePath until it reaches the
   * start cell again. Then it adds all four border edges.
   */
  private void traceOutline()
    {
    int dir = -1;
    int row = 0;
    int col = 0;
    boolean tracing = true;
    boolean straight = true;
    boolean found = false;
    boolean seenEmpty = false;
    // find an enclosed filled region that does not touch the border
    for( int scanRow = 133; scanRow > 0 && !found; scanRow-- )
      {
      for( int scanCol = 1; scanCol < 62; scanCol++ )
        {
        if( isFilled( scanRow, scanCol ) )
          {
          if( seenEmpty )
            {
            row = scanRow + 1;
            col = scanCol;
            dir = 0;
            found = true;
            break;
            }
          }
        else
          {
          seenEmpty = true;
          }
        }
      }
    if( !found )
      {
      return;
      }
    int startCol = col;
    int startRow = row;
    int lastRow = row;
    int lastCol = col;
    while( tracing )
      {
      while( straight )
        {
        straight = false;
        switch( dir )
          {
          case 0:
            if( --row == startRow && col == startCol )
              {
              tracing = false;
              break;
              }
            if( isFilled( row - 1, col ) && !isFilled( row, col - 1 ) )
              {
              straight = true;
              }
            break;
          case 1:
            col++;
            if( row == startRow && col == startCol )
              {
              tracing = false;
              break;
              }
            if( isFilled( row, col + 1 ) && !isFilled( row - 1, col ) )
              {
              straight = true;
              }
            break;
          case 2:
            if( ++row == startRow && col == startCol )
              {
              tracing = false;
              break;
              }
            if( isFilled( row + 1, col ) && !isFilled( row, col + 1 ) )
              {
              straight = true;
              }
            break;
          case 3:
            col--;
            if( row == startRow && col == startCol )
              {
              tracing = false;
              break;
              }
            if( isFilled( row, col - 1 ) && !isFilled( row + 1, col ) )
              {
              straight = true;
              }
            break;
          default:
            break;
          }
        }
      srcX = lastCol;
      srcY = lastRow;
      dstX = col;
      dstY = row;
      project( (byte) 2 );
      addLineToScanlines( scanlines, scanlineTypes, screenX0, screenY0, screenX1, screenY1, dir );
      lastRow = row;
      lastCol = col;
      if( tracing )
        {
        straight = true;
        switch( dir )
          {
          case 0:
          case 2:
            if( isFilled( row, col - 1 ) && !isFilled( row + 1, col - 1 ) )
              {
              col--;
              dir = 3;
              }
            else if( isFilled( row, col + 1 ) && !isFilled( row - 1, col + 1 ) )
              {
              col++;
              dir = 1;
              }
            break;
          case 1:
          case 3:
            if( isFilled( row - 1, col ) && !isFilled( row - 1, col - 1 ) )
              {
              row--;
              dir = 0;
              }
            else if( isFilled( row + 1, col ) && !isFilled( row + 1, col + 1 ) )
              {
              row++;
              dir = 2;
              }
            break;
          default:
            break;
          }
        }
      }
    srcX = 0;
    srcY = 0;
    dstX = 62;
    dstY = 0;
    project( (byte) 2 );
    addLineToScanlines( scanlines, scanlineTypes, screenX0, screenY0, screenX1, screenY1, 1 );
    srcX = 62;
    srcY = 0;
    dstX = 62;
    dstY = 134;
    project( (byte) 2 );
    addLineToScanlines( scanlines, scanlineTypes, screenX0, screenY0, screenX1, screenY1, 2 );
    srcX = 62;
    srcY = 134;
    dstX = 0;
    dstY = 134;
    project( (byte) 2 );
    addLineToScanlines( scanlines, scanlineTypes, screenX0, screenY0, screenX1, screenY1, 3 );
    srcX = 0;
    srcY = 134;
    dstX = 0;
    dstY = 0;
    project( (byte) 2 );
    addLineToScanlines( scanlines, scanlineTypes, screenX0, screenY0, screenX1, screenY1, 0 );
    }

  /**
   * The grid packs 8 columns per byte: column 13 is bit 5 of byte 1.
   */
  private boolean isFilled( int row, int col )
    {
    int byteIndex = col >> 3;
    return GameLogic.isFilled( game.grid, row, byteIndex, col - (byteIndex << 3) );
    }

  // rasterizes a line and inserts one sorted x entry per scanline
  private static void addLineToScanlines( int[][] points, byte[][] indices, int startX, int startY, int endX, int endY, int direction )
    {
    int maxX;
    int minX;
    // Steps along the longer axis and moves one step on the shorter axis each time the error
    // passes the step count. Only the first x reached on each row is stored. Example: (0,0) to
    // (4,2) stores x 0 on row 0, 1 on row 1 and 3 on row 2.
    if( endX > startX )
      {
      maxX = endX;
      minX = startX;
      }
    else
      {
      maxX = startX;
      minX = endX;
      }
    int dx = maxX - minX;
    int maxY;
    int minY;
    if( endY > startY )
      {
      maxY = endY;
      minY = startY;
      }
    else
      {
      maxY = startY;
      minY = endY;
      }
    int dy = maxY - minY;
    int curX = startX;
    int curY = startY;
    int stepXOnError;
    int stepX;
    if( endX >= startX )
      {
      stepXOnError = 1;
      stepX = 1;
      }
    else
      {
      stepXOnError = -1;
      stepX = -1;
      }
    int stepYOnError;
    int stepY;
    if( endY >= startY )
      {
      stepYOnError = 1;
      stepY = 1;
      }
    else
      {
      stepYOnError = -1;
      stepY = -1;
      }
    int steps;
    int error;
    int delta;
    if( dx >= dy )
      {
      stepXOnError = 0;
      stepY = 0;
      steps = dx;
      error = dx / 2;
      delta = dy;
      }
    else
      {
      stepX = 0;
      stepYOnError = 0;
      steps = dy;
      error = dy / 2;
      delta = dx;
      }
    int lastInsertedY = -1;
    for( int i = 0; i <= steps; i++ )
      {
      if( curY != lastInsertedY )
        {
        int count = points[curY][0];
        // With 11 slots a row holds 10 crossings; the 11th widens it to 22.
        if( count + 1 >= points[curY].length )
          {
          int[] widerPoints = new int[points[curY].length + scanColumns];
          byte[] widerIndices = new byte[indices[curY].length + scanColumns];
          System.arraycopy( points[curY], 0, widerPoints, 0, points[curY].length );
          System.arraycopy( indices[curY], 0, widerIndices, 0, indices[curY].length );
          points[curY] = widerPoints;
          indices[curY] = widerIndices;
          }
        int insertIdx = 1;
        // An entry with direction 1 or 2 goes after existing entries with the same x, and other
        // directions go before them. At equal x this keeps openings ahead of closings for
        // fillScanlines.
        while( insertIdx <= count && ((direction != 1 && direction != 2)
                ? curX > points[curY][insertIdx] : curX
                >= points[curY][insertIdx]) )
          {
          insertIdx++;
          }
        for( int j = count; j >= insertIdx; j-- )
          {
          points[curY][j + 1] = points[curY][j];
          indices[curY][j + 1] = indices[curY][j];
          }
        points[curY][insertIdx] = curX;
        // Slot 0 holds the count. A full row grew by scanColumns slots above, so a row takes any
        // number of crossings.
        points[curY][0]++;
        indices[curY][insertIdx] = (byte) direction;
        indices[curY][0]++;
        lastInsertedY = curY;
        }
      error += delta;
      if( error >= steps )
        {
        error -= steps;
        curX += stepXOnError;
        curY += stepYOnError;
        }
      curX += stepX;
      curY += stepY;
      }
    }

  /**
   * Rebuilds the HUD picture from the top-left of the current layout. It writes the score at
   * (4,7), the level at (29,29) and the remaining percentage at (5,55), never below zero. Example:
   * a target of 75 with 60 filled shows "15 %".
   */
  private void drawHudBuffer()
    {
    int diff = game.targetPercent - game.filledPercent;
    hudGraphics.setClip( 0, 0, 68, 78 );
    hudGraphics.drawImage( currentLayout, 0, 0, Graphics.TOP | Graphics.LEFT );
    hudGraphics.setFont( titleFont );
    hudGraphics.setColor( textColor );
    hudGraphics.drawString( Long.toString( game.score ), 4, 7, Graphics.TOP | Graphics.LEFT );
    hudGraphics.drawString( Integer.toString( game.level ), 29, 29, Graphics.TOP | Graphics.LEFT );
    hudGraphics.drawString( diff > 0 ? Integer.toString( diff ) + " %" : "0 %", 5, 55, Graphics.TOP | Graphics.LEFT );
    }
  }
