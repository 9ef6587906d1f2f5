/*
 * Runs a territory-capture game on its own thread. beginLevel sets up a level and starts run,
 * which ticks about every 30 ms through a numeric gameState machine covering intro, play, capture,
 * life lost, level cleared and game end. In play, each frame moves the enemies, the player and
 * four timed bombs (the rows of enemyStates), checks contacts, and repaints through the canvas.
 * When the player's path meets claimed land, buildRegions splits the unclaimed boundary polygon
 * along the path into polyA and polyB and keeps the piece holding more enemies (the larger piece
 * on a tie) as the new boundary. markRegionForMove then writes the other piece into claimedGrid,
 * enemies caught in it are moved out, and applyCapture updates area, score, lives and saved
 * progress. handleKey, pause, resume and stop change fields that run reads on its own thread.
 */
package unnamed;

import com.sonyericsson.erix.ErixMIDlet;

import java.util.Random;

public class Game
        implements Runnable
{
    private GameCanvas canvas;
    private ErixMIDlet midlet;
    public SoundPlayer soundPlayer;
    /**
     * One row per bomb, four in all: [0] phase (0 idle, 1 growing, 2 shrinking), [1] left x and
     * [2] bottom row of its 10 by 6 box, [3] size step, [4] frame counter within a step, [6] idle
     * time units needed before reuse, and [7] the playTime>>10 value when it last went idle.
     */
    public int[][] enemyStates;
    
    private Random random;
    /**
     * How many bomb rows may be active now, from 1 to 4. calcEnemyCount sets it each play frame,
     * and the bomb contact loops only look at rows below it.
     */
    public int enemyCount;
    /**
     * Time budget in milliseconds that calcEnemyCount compares playTime with.
     */
    private long scoreTarget;
    private final long baseScore = 130000L;
    
    /**
     * One hour in milliseconds; playTime stops growing once it reaches this.
     */
    private final long maxPlayTime = 60L * 60L * 1000L;
    
    /**
     * Milliseconds of play on this level, counted only in state 1. Shifted right by 10 it gives
     * the 1024 ms units used by the bomb timers.
     */
    public long playTime;
    
    /**
     * Static, so shared by every Game instance. While true the enemies are in state 2; run clears
     * it once frightenTimer reaches 15000 ms.
     */
    public static boolean frightened;
    
    public long frightenTimer;
    
    /**
     * Static flag set by checkCollisions when a bomb hit falls on an odd time unit. While it is
     * set, handleKey swaps each direction for its opposite, and run clears it after cooldownTimer
     * reaches 16000 ms.
     */
    public static boolean cooldownActive;
    public long cooldownTimer;
    
    /**
     * Read by run each pass: -1 no loop running, 1 playing, 2 paused, 3 and 4 ending, 5 life lost,
     * 6 capture being applied, 7 level cleared, 8 advance level, 9 level intro, 10 restart after a
     * death, 53 last level cleared.
     */
    public int gameState;
    
    //A pause was issued and this was the state before that
    public int savedState;
    
    /**
     * Bytes per claimedGrid row; each byte holds eight columns, so 8 bytes cover columns 0 to 63.
     */
    public int gridWidth;
    public PathTracker player;
    /**
     * Always six slots; only the first activeEnemies are moved, tested, sorted and relocated.
     */
    public Enemy[] enemies;
    public int activeEnemies;
    /**
     * Size of enemies and of the inside and outside enemy lists.
     */
    private final int maxEnemies = 6;
    
    private final int spareCount = 2;
 
    private final int spareLimit = 2;
     
    /**
     * Row level-1 gives the speed of each of the six enemy slots on that level; initLevel reads
     * only the first activeEnemies entries of the row.
     */
    public byte[][] levelPlan = {
        {1, 1, 1, 1, 1, 1}, {2, 1, 1, 1, 1, 1}, {3, 1, 1, 1, 1, 1}, {4, 1, 1, 1, 1, 1},
        {1, 2, 1, 1, 1, 1}, {2, 3, 1, 1, 1, 1}, {3, 4, 1, 1, 1, 1}, {4, 1, 1, 1, 1, 1},
        {1, 1, 2, 1, 1, 1}, {2, 2, 3, 1, 1, 1}, {3, 3, 4, 1, 1, 1}, {4, 4, 1, 1, 1, 1},
        {1, 1, 2, 2, 1, 1}, {2, 2, 3, 3, 1, 1}, {3, 3, 4, 4, 1, 1}, {4, 4, 1, 1, 1, 1},
        {1, 1, 2, 2, 3, 1}, {2, 2, 3, 3, 4, 1}, {3, 3, 4, 4, 1, 1}, {4, 4, 1, 1, 2, 1},
        {1, 1, 2, 2, 3, 4}, {2, 2, 3, 3, 4, 1}, {3, 3, 4, 4, 1, 2}, {4, 4, 1, 1, 2, 3},
    };

    //enemies outside / inside polyB after a capture
    private byte[] outsideEnemies;
    /**
     * outsideCount and insideCount are reset and refilled by buildRegions at every capture;
     * applyCapture uses the count of the relocated group as a score multiplier.
     */
    private int outsideCount;
    private byte[] insideEnemies;
    private int insideCount;
    //1 = the outside enemies are relocated, 2 = the inside enemies are relocated
    private int regionMode;
    
    public byte level; //valid values 1-24
    
    /**
     * Chosen at a new game and kept on continue. It becomes the player's stepDelay (frames waited
     * between moves) and scales the level bonus.
     */
    public byte difficulty;
    private final long maxScore = 99999999L;
    public long score; //cannot exceed 99,999,999
    /**
     * A new game starts with 3. applyCapture adds at most one life per capture while below 7, and
     * a life lost at 0 or fewer ends the game.
     */
    public byte lives;
    /**
     * Score that must be exceeded for the next extra life; it rises by scoreUnit (10000) each time
     * a life is awarded.
     */
    private long nextLifeScore;
    private final int scoreUnit = 10000;
    /**
     * Denominator of percentCaptured; remainingArea starts at this value and shrinks with each
     * capture.
     */
    private int totalArea;
    //the area minus the land conquered by the player. Hence, remaining + conquered = area.
    private int remainingArea;
    
    /**
     * Whole percent of totalArea claimed, recomputed from remainingArea at every capture and
     * compared with targetPercent.
     */
    public int percentCaptured;
    
    public int targetPercent; //percent of conquered land needed to clear level
   
    //captured area, or -1 when it has to be calculated after the enemies are relocated
    private int pendingArea;
 
    private int captureCount; 

    /**
     * Claimed-land bitmap. The row index is y (0 to 134), the byte index is x>>3, and the bit is
     * x%8 (isClaimed tests 1 << (x%8)). A set bit means claimed, and -1 marks all eight columns of
     * a byte.
     */
    public byte[][] claimedGrid;

    private final int spareRows = 11;
     
    private final int spareHeight = 12;
    private final int spareDepth = 13;
    
    /**
     * Scratch polygons rebuilt at each capture. polyA is the boundary with the arc between the
     * path's ends replaced by the path; polyB is the path closed by that arc. Both end with a
     * repeat of their first point.
     */
    private short[][] polyA;
    private int polyACount;
    private short[][] polyB;
    private int polyBCount;

    //the region that was just captured
    private short[][] newRegion;
    private int newRegionCount;

    //outline of the still unclaimed area
    public short[][] boundary;
    /**
     * Number of boundary points including the closing repeat of the first; 5 for the starting
     * rectangle.
     */
    public int boundaryCount;
    
    private final int maxPoints = 200;
     
    private final int unusedLimit = 50;
    
    /**
     * Scanline edge table filled by createEdgeTable. Each row is [smaller y, x at that end, larger
     * y] of one non-horizontal edge.
     */
    private short[][] edgeTable;
    private int edgeCount; //number of edges in edgetable
    private final int crossingCapacity = 100;
     
    /**
     * X of each edge active on the current scanline. calculateArea and markRegionForMove refill it
     * row by row and read it as sorted pairs.
     */
    private short[] xCrossings = new short[100];
    private int crossingCount = 0; //number of elements in xCrossings
    
    /**
     * Ends the run loop when set. beginLevel clears it; stop, release and the end of states 3 and
     * 4 set it.
     */
    private boolean stopped;
    
    private final int spareFrames = 30;
    
    private boolean regionChanged; //true when collinear points were removed from polyA/polyB
    
    public byte[] enemyOrder; //drawing order of enemies, player and bombs, sorted by row
    
    //sound to play after the next repaint; 99 means none, lower values take priority
    private int pendingSound = 99;
    
    private final int homeX = 33;
    
    private final int spareMax = 30;
     
    private final int spareSpan = 33;
 
    private final int spareSize = 40;
    private final int spareStep = spareSpan;

    private final int spareDelay = 33;
  
    /**
     * Frame counter for the timed states 3, 4, 5, 7, 9, 10 and 53; each of them resets it to 0
     * when it moves on.
     */
    public int stateTicks;
    public boolean stateChanged;
    public boolean needsRedraw;

    /**
     * Enemy start data in groups of four: x, y and the two values passed to setDirection. It must
     * hold spawnCount groups before a level starts.
     */
    public short[] spawnPoints;

    public int spawnCount;

    private int spawnIndex; //keeps track of which point to use from among spawn points

    /**
     * Set when an enemy reaches the player's open path; cleared by initLevel.
     */
    public boolean playerHit;

    /**
     * Allocates every buffer once for the session; the level itself is built later by beginLevel.
     * gameState -1 marks that no loop is running yet.
     */
    public Game(GameCanvas canvas, ErixMIDlet midlet)
    {
        this.random = new Random();
        this.midlet = midlet;
        this.canvas = canvas;
        this.soundPlayer = new SoundPlayer(midlet);
        this.regionChanged = false;
        this.gridWidth = 8;
        this.stateChanged = false;
        this.level = 1;
        // Each capture subtracts the claimed area from remainingArea, which starts here.
        this.totalArea = 8370;
        this.remainingArea = this.totalArea;
        
        this.player = new PathTracker(this);
        this.enemies = new Enemy[maxEnemies];
        for (int i = 0; i < maxEnemies; i++)
            this.enemies[i] = new Enemy(this);
        // 135 rows of 8 bytes each, matching the 0..134 by 0..62 boundary rectangle plus the
        // unused column 63.
        this.claimedGrid = new byte[135][this.gridWidth];
        // Starts with room for 200 edges or points; createEdgeTable and buildRegions grow these
        // arrays by 50 rows when a polygon reaches that size.
        this.edgeTable = new short[200][3];
        this.polyA = new short[200][2];
        this.polyB = new short[200][2];
        this.boundary = new short[200][2];
        this.outsideEnemies = new byte[6];
        this.outsideCount = 0;
        this.insideEnemies = new byte[6];
        this.insideCount = 0;
        this.regionMode = 0;
        this.enemyOrder = new byte[11];
        this.enemyStates = new int[4][8];
        this.frightenTimer = 0L;
        this.cooldownTimer = 0L;
        this.playTime = 0L;
        this.stateTicks = 0;
        this.gameState = -1;
        this.savedState = -1;
        // Starting spawn group 0 to 15 taken from the clock. initLevel reads this index before
        // wrapping it against spawnCount, so spawnPoints needs at least 16 groups for any clock
        // value.
        this.spawnIndex = (int) (System.currentTimeMillis() % 16L);
    }

    /**
     * Any diff other than 3 starts a new game with that difficulty, score 0 and three lives. A
     * diff of 3 continues with the kept score, lives and difficulty. Each call starts another
     * thread on run, so the previous loop must already have ended.
     */
    public void beginLevel(int diff) {
        if (diff != 3) {
            this.difficulty = (byte) diff;
            this.score = 0L;
            this.lives = 3;
            this.nextLifeScore = this.scoreUnit;
        } else {
            // The extra-life threshold becomes the next multiple of scoreUnit above the kept
            // score; for example, a score of 23450 gives (2 + 1) * 10000 = 30000.
            this.nextLifeScore = ((this.score / this.scoreUnit + 1L) * this.scoreUnit);
        }
        this.stopped = false;
        // Cleared here and set again by applyCapture when a cleared level's progress is saved.
        this.midlet.levelSaved = false;
        initLevel(this.level);
        this.soundPlayer.playEffect(1);
        new Thread(this).start();
    }
    
    /**
     * Rebuilds a level: grid, bombs, timers, target, enemy count, speeds, spawn positions, draw
     * order, border bits and the rectangular boundary. It ends in state 9 (intro) after a cleared
     * level or a first start, and in state 1 otherwise.
     */
    private void initLevel(int level) {
    this.captureCount = 0;
    
    clearGrid(); //clear the grid for the new level
   
    this.percentCaptured = 0;
     
    this.targetPercent = 0;
     
    this.remainingArea = this.totalArea;
    
    Game.frightened = false;
     
    Game.cooldownActive = false;
    this.frightenTimer = 0L;
    this.cooldownTimer = 0L;
     
    // All four bombs start idle with a random position (x 10 to 53, y 10 to 124, because
    // randomInRange excludes its upper limit) and reuse delays of 5, 6, 7 and 8 time units.
    for (byte b = 0; b < 4; b = (byte) (b + 1)) {
        this.enemyStates[b][3] = 0; 
        this.enemyStates[b][1] = randomInRange(10, 54);
        this.enemyStates[b][2] = randomInRange(10, 125);
        this.enemyStates[b][0] = 0; 
        this.enemyStates[b][4] = 0; 
        this.enemyStates[b][5] = 0; 
        this.enemyStates[b][6] = 5 + b; 
        this.enemyStates[b][7] = 0;
    }
    this.playTime = 0L; 
    Game.cooldownActive = false;
    Game.frightened = false;
    // The target cycles every four levels: 70, 75, 80, 85 percent. For example, level 6 gives (6 -
    // 1) % 4 = 1, so it needs 75.
    switch ((this.level - 1) % 4) {
        case 0: 
            this.targetPercent = 70;
            break;
        
        case 1: 
            this.targetPercent = 75;
            break;
        
        case 2: 
            this.targetPercent = 80;
            break;
        
        case 3: 
            this.targetPercent = 85;
            break;
    }
    
    // One enemy on levels 1 to 4, then one more per four levels, up to six on levels 21 to 24.
    this.activeEnemies = ((this.level - 1) / 4 + 1);

    // Level 1 gets 130000 ms and level 21 gets 130000 + 5 * 10 = 130050; calcEnemyCount measures
    // playTime against this.
    this.scoreTarget = (130000L + (this.level - 1) / 4 * 10); 
    this.player.stepDelay = (0 + this.difficulty);  
    this.player.idleCount = 0;
    
    // Frames each enemy waits between moves: 2 on levels 1 to 8, 1 on levels 9 to 16, and 0 from
    // level 17 on. Because run moves an enemy when bounces reaches turns, a value of 2 means one
    // move every third frame.
    int i = 2 - (this.level - 1) / 8;
    if (i < 0)
        i = 0;
    byte b1;
    for (b1 = 0; b1 < this.activeEnemies; b1 = (byte) (b1 + 1)) {
        this.enemies[b1].speed = this.levelPlan[this.level - 1][b1];
        this.enemies[b1].turns = i;
        this.enemies[b1].bounces = 0;  
    }
    // Enemies take consecutive spawn groups, wrapping at spawnCount. The index is kept, so the
    // next level or restart continues where this one stopped.
    for (b1 = 0; b1 < this.activeEnemies; b1 = (byte) (b1 + 1)) {
        this.enemies[b1].posX = this.spawnPoints[this.spawnIndex * 4];
        this.enemies[b1].posY = this.spawnPoints[this.spawnIndex * 4 + 1];
        this.enemies[b1].setDirection(this.spawnPoints[this.spawnIndex * 4 + 2], this.spawnPoints[this.spawnIndex * 4 + 3]);
        this.enemyOrder[b1] = (byte) b1;
        this.spawnIndex += 1;
        if (this.spawnIndex >= this.spawnCount)
            this.spawnIndex = 0;
    }
     
    // Sorts enemies by row before the player and bomb codes are appended, so only enemy indices
    // are compared.
    if (this.activeEnemies > 1)
        sortEnemies();

    // Fills the slots after the enemies with code -1 for the player and -2 to -5 for bombs 3 down
    // to 0; sortEntities reads enemyStates[code + 5]. The 11 slots fit six enemies plus these five
    // codes.
    for (b1 = 0; b1 <= 4; b1 = (byte) (b1 + 1)) {
        this.enemyOrder[(this.activeEnemies + b1)] = (byte) (-(b1 + 1)); 
    }

    this.player.reset();
    
    // Rows 0 and 134 become fully claimed. Every row gets column 0 (bit 0 of byte 0) and column 62
    // (bit 6 of the last byte), which matches the 0..62 by 0..134 boundary set below.
    for (int j = 0; j < this.gridWidth; j++) {
        this.claimedGrid[0][j] = -1;
        this.claimedGrid[134][j] = -1;
    }
    for (int k = 0; k < 134; k++) {
        this.claimedGrid[k][0] = (byte) (this.claimedGrid[k][0] | 0x1);
        this.claimedGrid[k][(this.gridWidth - 1)] = (byte) (this.claimedGrid[k][(this.gridWidth - 1)] | 0x40);
    }
    
    // Clears column 63 (bit 7 of the last byte) again on the top and bottom rows, so only columns
    // 0 to 62 are set there.
    this.claimedGrid[0][(this.gridWidth - 1)] = 127;
    
    this.claimedGrid[134][(this.gridWidth - 1)] = 127;
    
    this.needsRedraw = true;
    
    // The player starts on the border. While locked is false, run does not move the player at all.
    this.player.blocked = true;
     
    this.player.locked = false; 
    this.playerHit = false;
    
    this.edgeCount = 0;
    this.polyACount = 0;
    this.polyBCount = 0;
    // The boundary starts as the whole rectangle, listed as a closed path with its first corner
    // repeated at index 4.
    this.boundary[0][0] = 0;
    this.boundary[0][1] = 0; 
    
    this.boundary[1][0] = 0;
    this.boundary[1][1] = 134;
    
    this.boundary[2][0] = 62;
    this.boundary[2][1] = 134; 
    
    this.boundary[3][0] = 62;
    this.boundary[3][1] = 0;
    
    this.boundary[4][0] = 0;
    this.boundary[4][1] = 0; 
    
    this.boundaryCount = 5;
    this.newRegion = ((short[][]) null);
    this.newRegionCount = 0;
    if (this.gameState == 8) {}
    
    this.canvas.drawLevelPreview(this.level);
    
    // The player starts at column 32 on the bottom border row.
    this.player.column = 32;
    this.player.row = 134;
    // States 8 (next level) and -1 (first start) lead to the intro in state 9; a restart after a
    // death goes straight to play.
    if ((this.gameState != 8) && (this.gameState != -1)) {
      this.gameState = 1;
    } else {
      this.gameState = 9;
    }
  }
  
  /**
   * Bubble sort of the first activeEnemies entries of enemyOrder by enemy posY, so enemies on
   * higher rows come later in the draw order.
   */
  private void sortEnemies() {
    try {
      for (int i = this.activeEnemies - 1; i >= 0; i--) {
        for (int j = 0; j < i; j++) {
          byte b1 = this.enemyOrder[j];
          byte b2 = this.enemyOrder[(j + 1)];
          if (this.enemies[b1].posY > this.enemies[b2].posY) {
            this.enemyOrder[j] = this.enemyOrder[(j + 1)];
            this.enemyOrder[(j + 1)] = b1;
          }
        }
      }
    }
    catch (Exception e)
    {
      System.out.println("Exception in sortEnemies - " + e);
    }
  }
  
  /**
   * Game loop. Each pass either advances a timed state or, in states 1 and 6, plays one frame. It
   * then repaints, updates the fear and cooldown timers, activates bombs, and waits so that a pass
   * takes about 30 ms. On exit from state 3 or 4 it calls midlet.endGame, then leaves gameState at
   * -1.
   */
  public void run()
  {
    try {
      long l1 = 0L; 
      long l2 = 0L; 
      while (!this.stopped) {
        long l3 = System.currentTimeMillis(); 
        if ((this.gameState != 1) && (this.gameState != 6)) {
          if (this.gameState == 8) {
            //level cleared: go on to the next one
            if (this.level < 24) {
              this.level = (byte) (this.level + 1);
              initLevel(this.level);
            } else {
              // After level 24, state 53 shows the final screen before state 3 ends the game.
              this.gameState = 53;
              queueSound(2);
            }
          } else if (this.gameState == 10) {
            // State 10 is the pause after a lost life; after 31 frames initLevel rebuilds the same
            // level and switches to state 1.
            this.stateTicks += 1;
            if (this.stateTicks > 30) {
              this.stateTicks = 0;
              initLevel(this.level);
            }
          } else if (this.gameState != 2) {
            // The level-cleared state 7 lasts 34 frames, then state 8 loads the next level on the
            // following pass.
            if (this.gameState == 7) {
              this.stateTicks += 1;
              if (this.stateTicks > 33) {
                this.stateTicks = 0;
                this.gameState = 8;
              }
            } else if (this.gameState == 53) {
              this.stateTicks += 1;
              if (this.stateTicks > 33) {
                this.stateTicks = 0;
                this.gameState = 3;
              }
            } else if (this.gameState == 5) {
              //a life was lost
              if (this.lives <= 0) {
                queueSound(3);
                this.gameState = 4;
                this.stateChanged = true;
              } else {
                if (this.stateTicks == 1) {
                  queueSound(6);
                }
                this.stateTicks += 1;
                if (this.stateTicks > 33) {
                  this.stateTicks = 0;
                  this.gameState = 10;
                }
              }
            } else if ((this.gameState != 4) && (this.gameState != 3)) {
              // State 9 is the level intro: play starts after 34 frames.
              if (this.gameState == 9) {
                this.stateTicks += 1;
                if (this.stateTicks > 33) {
                  this.stateTicks = 0;
                  this.gameState = 1;
                }
              }
            } else {
              // States 3 and 4 last 41 frames; then the loop stops and run calls midlet.endGame.
              this.stateTicks += 1;
              if (this.stateTicks > 40) {
                this.stateTicks = 0;
                this.stopped = true;
              }
            }
          }
        } else {
          // Enemies do not move in state 6.
          if (this.gameState != 6) {
            try {
              int i1 = 0;
              enemyLoop:
              for (int i = 0; i < this.activeEnemies; i++) {
                // An enemy makes two steps on frames where bounces has reached turns; on other
                // frames it only counts the frame.
                if (this.enemies[i].bounces >= this.enemies[i].turns) { 
                  this.enemies[i].bounces = 0;
                  for (int i2 = 0; i2 < 2; i2++) {
                    // States 2 and 3 each last seven steps. The counter rises once per step and
                    // then state 2 becomes 4 and state 3 becomes 1.
                    if (((this.enemies[i].state == 3) || (this.enemies[i].state == 2)) && (this.enemies[i].counter < 7)) 
                      this.enemies[i].counter++;
                    if ((this.enemies[i].state == 2) && (this.enemies[i].counter >= 7)) {
                      this.enemies[i].counter = 0;
                      this.enemies[i].state = 4;
                    } else if ((this.enemies[i].state == 3) && (this.enemies[i].counter >= 7)) {
                      this.enemies[i].counter = 0;
                      this.enemies[i].state = 1;
                    }
                    this.enemies[i].move();
                    // Returns 12 for the player or its open path, 11 for claimed land, 13 for a
                    // grown bomb, and 0 otherwise.
                    int i3 = checkCollisions(i);
                    if (i3 == 12) {
                      if (this.enemies[i].state == 4)
                        this.enemies[i].state = 1;
                      loseLife();
                      // One life a frame: the other enemies wait too, so a second enemy on the
                      // path costs no second life.
                      break enemyLoop;
                    }
                    // On 11 the enemy bounces off claimed land through handleCollision(1). A 13
                    // only triggers handleCollision(2) when checkCollisions left alive false.
                    if (i3 == 11) {
                      this.enemies[i].handleCollision(1);
                    } else if ((i3 == 13) && (!this.enemies[i].alive)) {
                      this.enemies[i].handleCollision(2);
                      this.enemies[i].alive = true;
                    }
                  }
                } else {
                  this.enemies[i].bounces++;
                }
              }
            } catch (Exception e) {
              System.out.println("Exception in Enemy movement - " + e);
            }
          }
          
          // After a death the rest of the frame is skipped, including the repaint and the 30 ms
          // wait; the next pass handles state 5.
          if (this.gameState == 5) {
            continue;
          }
          // True when the player's cell is inside an active bomb's box; this also updates
          // player.turns and player.pending.
          boolean bool1 = playerTouchesEnemy();
          if (bool1) {
            //a bomb only stops a player turning across it while no bomb is being carried
            if (((this.player.turns == 1) || (this.player.turns == -1))
                && ((this.player.direction == -2) || (this.player.direction == 2))
                && (!this.player.pending)) {
              bool1 = false;
            } else if (((this.player.turns == -2) || (this.player.turns == 2))
                && ((this.player.direction == 1) || (this.player.direction == -1))
                && (!this.player.pending)) {
              bool1 = false;
            }
          }
                
          // The player moves only when locked and not held by a bomb, and only every stepDelay + 1
          // frames, two cells per move. After each advance, isPathCrossed is checked; a true
          // result costs a life and skips the second step.
          if ((this.player.locked) && (!bool1)) {
            try {
              if (this.player.idleCount >= this.player.stepDelay) { 
                this.player.idleCount = 0;
                for (int i1 = 0; i1 < 2; i1++) {
                  this.player.advance();
                  if (this.player.isPathCrossed()) {
                    loseLife();
                    break;
                  }
                  this.player.markVisited();
                }
                // A life lost on the path ends the frame here, the same way as an enemy hit above.
                if (this.gameState == 5) {
                  continue;
                }
                try {
                  // Catches the player stepping onto an enemy's cell.
                  if (enemyAtPlayer())
                    loseLife();
                }
                catch (Exception e) {
                  System.out.println("Exception in check ErixCollision");
                }
                // While not blocked, the player is drawing a path over free land; reaching a
                // claimed cell closes the path and the capture below completes within this frame.
                if (!this.player.blocked) {
                  if (playerOnClaimed()) {
                    queueSound(7);
                    // Keep these steps in order: buildRegions picks the piece to claim,
                    // markRegionForMove writes it into claimedGrid, the enemies in it are moved
                    // onto cells that are still free, and only then is a pending area of -1
                    // computed and scored.
                    this.gameState = 6; 
                    this.captureCount += 1;
                    this.player.recordPosition();
                    this.player.locked = false; 
                    this.player.blocked = true;
                    buildRegions();
                    markRegionForMove();
                    this.needsRedraw = true; 
                    if (this.regionMode == 1) {
                      relocateEnemies(this.outsideEnemies, this.outsideCount); 
                    }
                    else {
                      relocateEnemies(this.insideEnemies, this.insideCount);
                    }
                    // pendingArea is -1 when enemy counts decided the split; the claimed polygon's
                    // area is computed now, polyA for regionMode 1 and polyB for regionMode 2.
                    if (this.pendingArea == -1) {
                      if (this.regionMode == 1) {
                        this.pendingArea = calculateArea(this.polyA, this.polyACount);
                      } else {
                        this.pendingArea = calculateArea(this.polyB, this.polyBCount);
                      }
                    }
                    applyCapture(this.pendingArea);
                    this.player.reset();
                    // When collinear corners were removed, the player takes one step in its
                    // current direction after reset.
                    if (this.regionChanged) {
                      this.player.tryStep(this.player.direction);
                      this.regionChanged = false;
                    }
                    // If applyCapture cleared the level, its state 7 or 53 is kept rather than
                    // returning to play.
                    if ((this.gameState != 7) && (this.gameState != 53))
                      this.gameState = 1;
                  }
                } else if ((this.player.direction != 1) && (this.player.direction != -1)) {
                  if (((this.player.direction == -2) || (this.player.direction == 2))
                      && ((this.player.column == this.player.boundMin) || (this.player.column == this.player.boundMax))) {
                    this.player.locked = false;
                    this.player.blocked = true;
                  }
                } else if ((this.player.row == this.player.boundMin) || (this.player.row == this.player.boundMax)) {
                  this.player.locked = false;
                  this.player.blocked = true;
                }
              } else {
                this.player.idleCount += 1;
              }
            }
            catch (Exception e) {
              System.out.println("Exception in move or isPathBeingCrossed()");
            }
          }
          // Bomb life cycle, one step per 8 frames. A growing bomb raises its size from 0 until it
          // reaches 5 (about 40 frames), then shrinks until the size drops below 0 (about 48
          // frames). It then goes idle, stores playTime>>10 as its idle time, and clears
          // player.turns and player.pending.
          for (int i1 = 0; i1 < 4; i1++)
          {
            if ((this.enemyStates[i1][0] == 1) && (this.enemyStates[i1][3] >= 5)) {
              this.enemyStates[i1][4] = 0; 
              this.enemyStates[i1][0] = 2; 
            }
            
            if (this.enemyStates[i1][0] == 1) {
              this.enemyStates[i1][4] += 1; 
              if (this.enemyStates[i1][4] >= 8) { 
                this.enemyStates[i1][3] += 1;
                this.enemyStates[i1][4] = 0;
              }
            } else if (this.enemyStates[i1][0] == 2) { 
              this.enemyStates[i1][4] += 1;
              if (this.enemyStates[i1][4] >= 8) {
                this.enemyStates[i1][3] -= 1;
                this.enemyStates[i1][4] = 0;
              }
              if (this.enemyStates[i1][3] < 0) {
                this.enemyStates[i1][0] = 0;
                this.enemyStates[i1][4] = 0;
                this.player.turns = 0;
                this.enemyStates[i1][7] = ((int) (this.playTime >> 10));
                if (this.player.pending)
                  this.player.pending = false; 
              }
            }
          }
          // Makes only one bubble pass per frame, so the draw order settles over several frames as
          // positions change.
          sortEntities();

          // Cleared once per frame after all movement.
          this.player.handled = false;
        }

        // States 10 and 8 skip drawing. The queued sound plays only after serviceRepaints has
        // finished the paint, and the queue is then emptied.
        if ((this.gameState != 10) && (this.gameState != 8)) {
          this.canvas.repaint();
          this.canvas.serviceRepaints();
          if (this.pendingSound != 99) {
            this.soundPlayer.playEffect(this.pendingSound);
            this.pendingSound = 99;
          }
        }
        long l4;
        // Adds the time from frame start to this point, so the wait at the end of each frame is
        // not counted; pause (state 2) stops the count.
        if ((Game.frightened) && (this.gameState != 2)) {
          l4 = System.currentTimeMillis();
          this.frightenTimer += l4 - l3;
          if (this.frightenTimer >= 15000L) {
            this.frightenTimer = 0L;
            Game.frightened = false;
            // When the fear ends, each of the six enemies goes to state 1 if canvas.isEnemyNear(b)
            // is true, and to state 3 otherwise; run turns state 3 into 1 after seven steps.
            for (byte b = 0; b < this.enemies.length; b = (byte) (b + 1)) {
              if (this.canvas.isEnemyNear(b)) {
                this.enemies[b].state = 1;
              } else {
                this.enemies[b].state = 3;
              }
            }
          }
        }
        // Same timing rule as the fear timer, with a 16000 ms limit.
        if ((Game.cooldownActive) && (this.gameState != 2)) {
          l4 = System.currentTimeMillis();
          this.cooldownTimer += l4 - l3;
          if (this.cooldownTimer >= 16000L) {
            Game.cooldownActive = false;
            this.cooldownTimer = 0L;
          }
        }
        if (this.gameState == 1) {
          // Like the fear timer, this counts only the busy part of each frame.
          if (this.playTime < this.maxPlayTime) {
              this.playTime += System.currentTimeMillis() - l3;
          }
          // A bomb is activated when all of these hold: it is among the first enemyCount, it is
          // idle, it has been idle for more than its [6] units or has never gone idle ([7] == 0),
          // and findEnemySpot finds room. For example, bomb 2 (delay 7) that went idle at unit 40
          // can return from unit 48.
          this.enemyCount = calcEnemyCount();
          for (int i1 = 0; i1 < this.enemyCount; i1++) {
            if ((((this.playTime >> 10) - this.enemyStates[i1][7] > this.enemyStates[i1][6]) || (this.enemyStates[i1][7] == 0)) && 
              (this.enemyStates[i1][0] == 0) && 
              (findEnemySpot(i1))) { 
              this.enemyStates[i1][0] = 1; 
              this.enemyStates[i1][4] = 0;
            }
          }
        }
        // Frames aim at 30 ms. The remaining time is waited on this object's monitor, and a frame
        // that already took 30 ms or more only yields.
        long l5 = System.currentTimeMillis() - l3;
        try
        {
          if (l5 < 30L) {
            synchronized (this) {
              wait(30L - l5);
            }
          } else {
            Thread.currentThread();
            Thread.yield();
          }
        }
        catch (InterruptedException e)
        {
        }
      }
    } catch (Exception e) {
      System.out.println("Engine stopped - " + e);
      e.printStackTrace();
    }
    
    if ((this.gameState == 4) || (this.gameState == 3))
    {
      // Only the two end states hand control back to the midlet; a stop from outside just ends the
      // loop.
      this.midlet.endGame();
    }
    
    this.gameState = -1;
  }
  
  /**
   * One bubble pass over the enemy, player and bomb entries of enemyOrder, comparing rows: the
   * player's row, a bomb's bottom row enemyStates[code + 5][2], or an enemy's posY. The index i +
   * 1 reaches activeEnemies + 4, the last filled slot, and idle bombs are compared too.
   */
  private void sortEntities() {
    try {
      int j = 0; int k = 0;
      for (int i = 0; i < this.activeEnemies + 4; i++)
      {
        if (this.enemyOrder[i] == -1) {
          j = this.player.row;
        }
        else if (this.enemyOrder[i] <= -2) { 
          j = this.enemyStates[(this.enemyOrder[i] + 4 + 1)][2];
        } else
          j = this.enemies[this.enemyOrder[i]].posY;
        if (this.enemyOrder[(i + 1)] == -1) {
          k = this.player.row;
        }
        else if (this.enemyOrder[(i + 1)] <= -2) {
          k = this.enemyStates[(this.enemyOrder[(i + 1)] + 4 + 1)][2];
        }
        else {
          k = this.enemies[this.enemyOrder[(i + 1)]].posY;
        }
        if (j > k) {
          byte b1 = this.enemyOrder[i];
          this.enemyOrder[i] = this.enemyOrder[(i + 1)];
          this.enemyOrder[(i + 1)] = b1;
        }
      }
    }
    catch (Exception e) {
      System.out.println("Exception in sorting entities - " + e);
    }
  }

    /**
     * Tests one enemy against the player and its path, then claimed land, then the bombs, and
     * returns the first result found as 12, 11 or 13, or 0 when nothing applies.
     */
    private int checkCollisions(int enemyIndex) {
        int n = 0;
        // Contact with the player or its path counts only while player.pending is false.
        if (!this.player.pending) {
            if ((this.enemies[enemyIndex].posX == this.player.column) && (this.enemies[enemyIndex].posY == this.player.row)) {
                return 12;
            }
            int i3 = 0;
            int i4 = 0;
            int i5 = 0; 
            int i6 = 0;
            try {
                // Looks up the enemy's cell in player.visited with the same layout as claimedGrid:
                // byte posX>>3, bit posX%8.
                i3 = this.enemies[enemyIndex].posY;
                i4 = this.enemies[enemyIndex].posX >> 3;
                i5 = this.enemies[enemyIndex].posX % 8; 
                byte b = this.player.visited[i3][i4];
                switch (i5) {
                    case 0:
                        if ((byte) (b & PathTracker.bit0Mask) == PathTracker.bit0Mask) {
                            n = 12;
                        }
                        break;
                    case 1:
                        if ((byte) (b & PathTracker.bit1Mask) == PathTracker.bit1Mask) {
                            n = 12;
                        }
                        break;
                    case 2:
                        if ((byte) (b & PathTracker.bit2Mask) == PathTracker.bit2Mask) {
                            n = 12;
                        }
                        break;
                    case 3:
                        if ((byte) (b & PathTracker.bit3Mask) == PathTracker.bit3Mask) {
                            n = 12;
                        }
                        break;
                    case 4:
                        if ((byte) (b & PathTracker.bit4Mask) == PathTracker.bit4Mask) {
                            n = 12;
                        }
                        break;
                    case 5:
                        if ((byte) (b & PathTracker.bit5Mask) == PathTracker.bit5Mask) {
                            n = 12;
                        }
                        break;
                    case 6:
                        if ((byte) (b & PathTracker.bit6Mask) == PathTracker.bit6Mask) {
                            n = 12;
                        }
                        break;
                    case 7:
                        if ((byte) (b & PathTracker.bit7Mask) == PathTracker.bit7Mask) {
                            n = 12;
                        }
                        break;
                }
            } catch (Exception e) {
                System.out.println("Exception in checking if PathBeingCrossed by Enemy - " + i3 + " " + i4);
            }
            
            // A hit on the path sets playerHit and clears the enemy's alive flag before returning
            // 12.
            if (n != 0) {
                this.playerHit = true;
                this.enemies[enemyIndex].alive = false;
                return n;
            }
        }
        try {
            int i7 = -1;
            int i9 = -1;
            int i8 = -1;
            int i11 = -1;
            int i1 = this.enemies[enemyIndex].posY;
            int i2 = this.enemies[enemyIndex].posX;
            int i10 = i2 >> 3;
            int i12 = i2 % 8;
            // An enemy standing on a claimed cell yields 11 and has alive cleared.
            if (inSecuredRegion2(this.claimedGrid, i1, i10, i12)) {
                n = 11;
            }
        }
        catch (Exception e) {
            System.out.println("Exception in checkEnemyCollision with boundary - " + e);
        }
        if (n != 0) {
            this.enemies[enemyIndex].alive = false;
            return n;
        }
        
        // An enemy point inside a bomb's box (x to x+10, bottom-6 to bottom) counts only once the
        // bomb's size is above 1. The first such bomb returns 13. If neither fear nor cooldown is
        // on, that hit starts fear on an even playTime>>10 value, or the reversed-control cooldown
        // on an odd one.
        for (int i = 0; i < this.enemyCount; i++) {
            if (this.enemyStates[i][0] != 0) {
                if ((rectsOverlap(this.enemies[enemyIndex].posX, this.enemies[enemyIndex].posY, 0, 0, this.enemyStates[i][1], this.enemyStates[i][2] - 6, 10, 6)) && 
                (this.enemyStates[i][3] > 1)) {
                    n = 13;
                    if ((!Game.cooldownActive) && (!Game.frightened)) {
                        if (((this.playTime >> 10) % 2L == 0L)) {
                            Game.frightened = true;
                            for (byte b = 0; b < this.enemies.length; b = (byte) (b + 1)) {
                                this.enemies[b].state = 2;
                            }
                            return n;
                        }
                        Game.cooldownActive = true;
                    }
                    return n;
                }
            }
            else if (this.enemyStates[i][0] == 0) {
                this.enemies[enemyIndex].alive = false;
            }
        }
        
        return n;
    }
    
    /**
     * Same-cell test over the active enemies, run after the player moves so that stepping onto an
     * enemy also costs a life.
     */
    private boolean enemyAtPlayer() {
        boolean bool = false;
        for (int i = 0; i < this.activeEnemies; i++) {
            if ((this.enemies[i].posX == this.player.column) && (this.enemies[i].posY == this.player.row)) {
                bool = true;
                break;
            }
        }
        return bool;
    }
    
    /**
     * Tests the player's cell against each active bomb's box, which here is shifted 2 columns left
     * of the box used for enemies; only the first bomb found counts. It stores the player's
     * direction in turns if none is set. It then sets pending with the bomb index in moveCount for
     * a small (size ≤ 1) growing bomb, or clears pending for a small shrinking bomb.
     */
    private boolean playerTouchesEnemy() {
        boolean bool = false;
        for (int i = 0; i < this.enemyCount; i++) {
            if ((this.enemyStates[i][0] != 0) && 
             (rectsOverlap(this.player.column, this.player.row, 0, 0, this.enemyStates[i][1] - 2, this.enemyStates[i][2] - 6, 10, 6))) 
            {
                bool = true;
                if ((this.player.turns != 1) && (this.player.turns != -1) && 
                (this.player.turns != -2) && (this.player.turns != 2)) {
                    this.player.turns = this.player.direction; 
                }
                if ((this.enemyStates[i][3] <= 1) && (this.enemyStates[i][0] == 1) && (!this.player.pending)) {
                    this.player.pending = true;
                    this.player.moveCount = i;
                } else if ((this.enemyStates[i][3] <= 1) && (this.enemyStates[i][0] == 2) && (this.player.pending)) {
                    this.player.pending = false;
                }
                break;
            }
        }
        return bool;
    }
    
    /**
     * Closed-interval overlap on each axis: [x1, x1+w1] must share a point with [x2, x2+w2], and
     * likewise for y. With w1 = h1 = 0 it is a point-in-box test; for example, point (15, 50)
     * against x2 = 10, w2 = 10, y2 = 44, h2 = 6 gives true, because 15 lies in 10..20 and 50 in
     * 44..50. Touching edges count as overlap.
     */
    private boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return  ((x1 <= x2) && (x1 + w1 >= x2) ||
                 (x1 > x2) && (x1 <= x2 + w2)) &&
                 ((y1 <= y2) &&
                 (y1 + h1 >= y2) ||
                 (y1 > y2) && (y1 <= y2 + h2));
    }
    
    /**
     * Takes one life, switches to state 5 and clears canvas.showPlayer; run handles the countdown
     * and restart.
     */
    private void loseLife() {
      this.lives -= 1; 
      this.gameState = 5;
      this.canvas.showPlayer = false;
    }
    
    /**
     * Keeps the lowest sound number asked for since the last repaint; queueing 7 and then 5 plays
     * 5, and 99 means nothing is queued.
     */
    private void queueSound(int paramInt) {
      if (paramInt < this.pendingSound)
      {
        this.pendingSound = paramInt; }
    }
    
    /**
     * Picks a random start (x 8 to 54, y 8 to 125) and scans rows from it toward and past the
     * middle row 67 in steps of 6. At each row it slides the box toward column 32 in steps of 3,
     * then away from it. If no row fits, it scans the other way from the same start. On success,
     * trySpawnAt has already stored the bomb's x and y.
     */
    private boolean findEnemySpot(int enemyIndex) {
      int k = randomInRange(8, 55); 
      int j = randomInRange(8, 126); 
      int i = 32; 
      int m = 67;
      
      int i1 = k >> 3; 
      
      int n = j;
      
      int i2 = k > i ? -3 : 3;
      int i3 = j > m ? -6 : 6;
      
      boolean bool = false;
      
      for (int i4 = n; (i4 >= 6) && (i4 < 135); i4 += i3) { 
        bool = trySpawnAt(k, i4, enemyIndex, i2, i3);
        if (bool) break;
        bool = trySpawnAt(k, i4, enemyIndex, i2 * -1, i3);
        if (bool) {
        break;
        }
      }
      if (!bool) {
        i3 *= -1;
        for (int i4 = n; (i4 >= 6) && (i4 < 135); i4 += i3) {
          bool = trySpawnAt(k, i4, enemyIndex, i2, i3);
          if (bool) break;
          bool = trySpawnAt(k, i4, enemyIndex, i2 * -1, i3);
          if (bool)
            break;
        }
      }
      return bool;
    }
    
    /**
     * Slides x from the start by step while it stays within 0 to 52. It accepts the first spot
     * where 17 sample points of the 10 by 6 box (x to x+10, rows y-6 to y) are all unclaimed and
     * no other active bomb's box overlaps. It then stores x and y in the bomb's row.
     */
    private boolean trySpawnAt(int x, int y, int enemyIndex, int step, int direction) {
    int k = 5; 
    int m = k >> 1; 
    int n = 3; 
    int i1 = n >> 1; 
    int j = 1; 
    for (int i = 0; i < 8; i++) { 
      if (this.claimedGrid[y][i] != 255) {
        j = 0;
        break;
      }
    } 
    if (j != 0) {
      return false;
    }
    
    for (int i = x; (i >= 0) && (i <= 52); i += step) {
      // First five points: the middles of the two sides, the top and bottom centres, and the
      // centre (x+5, y-3).
      if ((!isClaimed(i, y - n)) && (!isClaimed(i + 10, y - n)) &&
        (!isClaimed(i + k, y - 6)) && (!isClaimed(i + k, y)) &&
        (!isClaimed(i + k, y - n))) {
        int i2 = 0; 
        int i3 = 0; 
        int i4 = 0; 
        // Two passes, (i3, i4) = (2, 1) and then (4, 2). They check points 2 and then 4 columns
        // either side of centre column x+5, on rows 1 and 2 rows in from the top and bottom.
        do {
          i3 += 2;
          i4++;
          if ((isClaimed(i + k - i3, y - 6 + i4)) || (isClaimed(i + k + i3, y - 6 + i4)) || (isClaimed(i + k - i3, y - i4)) || (isClaimed(i + k + i3, y - i4))) {
            i2 = 1;
            break;
          }
        }
        while (i3 <= m);
        
        if (i2 == 1) {
          i2 = 0;
        } else {
          i3 = 0;
          i4 = 0;
          // One pass with (2, 1): points one column inside each side, 2 rows above and below the
          // middle row y-3.
          do {
            i3 += 2;
            i4++;
            if ((isClaimed(i + i4, y - n - i3)) || 
              (isClaimed(i + i4, y - n + i3)) || 
              (isClaimed(i + 10 - i4, y - n - i3)) || 
              (isClaimed(i + 10 - i4, y - n + i3)))
            {
              i2 = 1;
              break;
            }
          }
          while (i3 <= i1);
          
          if (i2 == 1) {
            i2 = 0;
          } else if (isSpotFree(enemyIndex, i, y)) {
            this.enemyStates[enemyIndex][1] = i;
            this.enemyStates[enemyIndex][2] = y;
            return true;
          }
        }
      } }
    return false;
  }
  /**
   * Reads bit x%8 of byte x>>3 in row y; for example, x = 21 reads bit 5 of byte 2. Both
   * coordinates must lie inside the grid, or the array access throws.
   */
  private boolean isClaimed(int paramInt1, int paramInt2)
  {
    int i = paramInt1 >> 3;
    int j = paramInt1 % 8;
    byte b1 = this.claimedGrid[paramInt2][i];
    byte b2 = (byte)(1 << j);
    if ((byte)(b1 & b2) == b2) {
      return true;
    }
    return false;
  }
  /**
   * True unless another active bomb's 10 by 6 box overlaps the box with left edge paramInt2 and
   * bottom row paramInt3. Bomb paramInt1 is skipped so that it does not block its own placement.
   */
  public boolean isSpotFree(int paramInt1, int paramInt2, int paramInt3)
  {
    for (int i = 0; i < 4; i++) {
      if ((i != paramInt1) && (this.enemyStates[i][0] != 0) && 
        (rectsOverlap(paramInt2, paramInt3 - 6, 10, 6, 
        this.enemyStates[i][1], this.enemyStates[i][2] - 
        6, 10, 6)))
      {
        return false; }
    }
    return true;
  }
  
  /**
   * True when the player's cell is claimed; run uses it to end a path.
   */
  private boolean playerOnClaimed() {
    return inSecuredRegion2(this.claimedGrid, this.player.row, this.player.column >> 3, this.player.column % 8);
  }
  
  /**
   * Bit test on claimedGrid-style data: row paramInt1, byte paramInt2, and bit position paramInt3
   * selected through PathTracker's masks. A bit position outside 0 to 7 gives false, and an
   * out-of-range index is caught and also gives false.
   */
  public static boolean inSecuredRegion2(byte[][] paramArrayOfByte, int paramInt1, int paramInt2, int paramInt3) {
    boolean bool = false;
    try {
      byte b = paramArrayOfByte[paramInt1][paramInt2];
      switch (paramInt3) {
        case 0: 
          if ((byte)(b & PathTracker.bit0Mask) == PathTracker.bit0Mask)
            bool = true;
          break;
        case 1: 
          if ((byte)(b & PathTracker.bit1Mask) == PathTracker.bit1Mask)
            bool = true;
          break;
        case 2: 
          if ((byte)(b & PathTracker.bit2Mask) == PathTracker.bit2Mask)
            bool = true;
          break;
        case 3: 
          if ((byte)(b & PathTracker.bit3Mask) == PathTracker.bit3Mask)
            bool = true;
          break;
        case 4: 
          if ((byte)(b & PathTracker.bit4Mask) == PathTracker.bit4Mask)
            bool = true;
          break;
        case 5: 
          if ((byte)(b & PathTracker.bit5Mask) == PathTracker.bit5Mask)
            bool = true;
          break;
        case 6: 
          if ((byte)(b & PathTracker.bit6Mask) == PathTracker.bit6Mask)
            bool = true;
          break;
        case 7: 
          if ((byte)(b & PathTracker.bit7Mask) == PathTracker.bit7Mask)
            bool = true;
          break;
      }
    } catch (Exception localException) {
      System.out.println("Exception in inSecuredRegion() - ");
      localException.printStackTrace();
    }
    return bool;
  }
  
  /**
   * Splits the boundary along the player's path. It finds where the path's first and last points
   * lie on the boundary, builds polyA and polyB, and removes collinear corners when an end fell on
   * a corner. It then sorts the enemies by polyB, keeps the piece with more enemies (or the larger
   * piece on a tie) as boundary, and makes the other piece newRegion.
   */
  private void buildRegions()
  {
    int m = this.player.path[0][0];
    
    int n = this.player.path[0][1];
    
    int i4 = this.player.path[(this.player.pathLength - 1)][0];
    
    int i5 = this.player.path[(this.player.pathLength - 1)][1];
    
    int i7 = -1; int i9 = -1; int i10 = -1; int i11 = -1;
    int i12 = 0; int i = 0; int i6 = 0;
    //find the boundary segments where the path starts and ends
    for (int i8 = 0; i8 < this.boundaryCount - 1; i8++) {
      if ((m == this.boundary[i8][0]) && (n == this.boundary[i8][1]))
      {
        i7 = i8 - 1;
        i9 = i8 + 1;
        i6++;
        i = 1;
      }
      if ((i4 == this.boundary[i8][0]) && (i5 == this.boundary[i8][1])) {
        i10 = i8 - 1;
        i11 = i8 + 1; 
        if (i6 == 0)
          i12 = 1; 
        i6++;
        i = 1;
      }
      if (i6 == 2) {
        break;
      }
      
      if (this.boundary[i8][0] == this.boundary[(i8 + 1)][0]) {
        if ((m == this.boundary[i8][0]) && (n > (this.boundary[i8][1] < this.boundary[(i8 + 1)][1] ? this.boundary[i8][1] : this.boundary[(i8 + 1)][1])) && (n < (this.boundary[i8][1] > this.boundary[(i8 + 1)][1] ? this.boundary[i8][1] : this.boundary[(i8 + 1)][1])))
        {
          i7 = i8;
          i9 = i8 + 1; 
          i6++; }
        if ((i4 == this.boundary[i8][0]) && (i5 > (this.boundary[i8][1] < this.boundary[(i8 + 1)][1] ? this.boundary[i8][1] : this.boundary[(i8 + 1)][1])) && (i5 < (this.boundary[i8][1] > this.boundary[(i8 + 1)][1] ? this.boundary[i8][1] : this.boundary[(i8 + 1)][1])))
        {
          i11 = i8 + 1; 
          i10 = i8; 
          if (i6 == 0)
            i12 = 1; 
          i6++;
        }
        // With both ends on the same vertical segment, i12 is also set when the end lies between
        // that segment's first corner and the path's start.
        if ((m == i4) && (i7 != -1) && (i5 > (this.boundary[i7][1] < n ? this.boundary[i7][1] : n)) && (i5 < (this.boundary[i7][1] > n ? this.boundary[i7][1] : n)))
        {
          i12 = 1;
        }
      } else if (this.boundary[i8][1] == this.boundary[(i8 + 1)][1]) {
        if ((n == this.boundary[i8][1]) && (m > (this.boundary[i8][0] < this.boundary[(i8 + 1)][0] ? this.boundary[i8][0] : this.boundary[(i8 + 1)][0])) && (m < (this.boundary[i8][0] > this.boundary[(i8 + 1)][0] ? this.boundary[i8][0] : this.boundary[(i8 + 1)][0])))
        {
          i7 = i8;
          i9 = i8 + 1; 
          i6++; }
        if ((i5 == this.boundary[i8][1]) && (i4 > (this.boundary[i8][0] < this.boundary[(i8 + 1)][0] ? this.boundary[i8][0] : this.boundary[(i8 + 1)][0])) && (i4 < (this.boundary[i8][0] > this.boundary[(i8 + 1)][0] ? this.boundary[i8][0] : this.boundary[(i8 + 1)][0])))
        {
          i11 = i8 + 1; 
          i10 = i8; 
          if (i6 == 0)
            i12 = 1; 
          i6++;
        }
        if ((n == i5) && (i7 != -1) && (i4 > (this.boundary[i7][0] < m ? this.boundary[i7][0] : m)) && (i4 < (this.boundary[i7][0] > m ? this.boundary[i7][0] : m)))
        {
          i12 = 1;
        }
      }
      if (i6 == 2)
        break;
    }
    try {
      this.polyACount = 0;
      // polyA is the boundary up to the arc's first corner, then the path (forward, or backward
      // when i12 is set), then the boundary from the arc's far side to the closing point.
      if (i12 != 0) {
        if (i10 >= this.polyA.length)
          this.polyA = growPairs(this.polyA, 2);
        for (int i8 = 0; i8 <= i10; i8++) {
          this.polyA[this.polyACount][0] = this.boundary[i8][0];
          this.polyA[this.polyACount][1] = this.boundary[i8][1];
          this.polyACount += 1;
        }
      } else {
        if (i7 >= this.polyA.length) {
          this.polyA = growPairs(this.polyA, 2);
        }
        for (int i8 = 0; i8 <= i7; i8++) {
          this.polyA[this.polyACount][0] = this.boundary[i8][0];
          this.polyA[this.polyACount][1] = this.boundary[i8][1];
          this.polyACount += 1;
        }
      }
      // The path goes into polyB in the same order as into polyA.
      this.polyBCount = 0;
      if (i12 != 0) { 
        int i13 = this.player.pathLength;
        int i14 = 0;
        if (i13 - 1 - i14 >= this.polyA.length - this.polyACount) {
          this.polyA = growPairs(this.polyA, 2);
        }
        if (i13 - 1 - i14 >= this.polyB.length - this.polyBCount)
          this.polyB = growPairs(this.polyB, 2);
        for (int i8 = i13 - 1; i8 >= i14; i8--) {
          this.polyA[this.polyACount][0] = this.player.path[i8][0];
          this.polyA[this.polyACount][1] = this.player.path[i8][1];
          this.polyACount += 1;
          this.polyB[this.polyBCount][0] = this.player.path[i8][0];
          this.polyB[this.polyBCount][1] = this.player.path[i8][1];
          this.polyBCount += 1;
        }
      } else {
        int i14 = 0; int i13 = this.player.pathLength;
        if (i13 - i14 >= this.polyA.length - this.polyACount) {
          this.polyA = growPairs(this.polyA, 2);
        }
        if (i13 - i14 >= this.polyB.length - this.polyBCount)
          this.polyB = growPairs(this.polyB, 2);
        for (int i8 = i14; i8 < i13; i8++) {
          this.polyA[this.polyACount][0] = this.player.path[i8][0];
          this.polyA[this.polyACount][1] = this.player.path[i8][1];
          this.polyACount += 1;
          this.polyB[this.polyBCount][0] = this.player.path[i8][0];
          this.polyB[this.polyBCount][1] = this.player.path[i8][1];
          this.polyBCount += 1;
        }
      }
      
      if (i12 != 0) {
        if (this.boundaryCount - i9 >= this.polyA.length - this.polyACount)
          this.polyA = growPairs(this.polyA, 2);
        for (int i8 = i9; i8 < this.boundaryCount; i8++) {
          this.polyA[this.polyACount][0] = this.boundary[i8][0];
          this.polyA[this.polyACount][1] = this.boundary[i8][1];
          this.polyACount += 1;
        }
      } else {
        if (this.boundaryCount - i11 >= this.polyA.length - this.polyACount)
          this.polyA = growPairs(this.polyA, 2);
        for (int i8 = i11; i8 < this.boundaryCount; i8++) {
          this.polyA[this.polyACount][0] = this.boundary[i8][0];
          this.polyA[this.polyACount][1] = this.boundary[i8][1];
          this.polyACount += 1;
        }
      }
      // polyB closes the path by walking the boundary arc between the two ends backwards.
      if (i12 != 0) {
        if (i7 - i11 + 1 >= this.polyB.length - this.polyBCount)
          this.polyB = growPairs(this.polyB, 2);
        for (int i8 = i7; i8 >= i11; i8--) {
          this.polyB[this.polyBCount][0] = this.boundary[i8][0];
          this.polyB[this.polyBCount][1] = this.boundary[i8][1];
          this.polyBCount += 1;
        }
      } else {
        if (i10 - i9 + 1 >= this.polyB.length - this.polyBCount)
          this.polyB = growPairs(this.polyB, 2);
        for (int i8 = i10; i8 >= i9; i8--) {
          this.polyB[this.polyBCount][0] = this.boundary[i8][0];
          this.polyB[this.polyBCount][1] = this.boundary[i8][1];
          this.polyBCount += 1;
        }
      }
      // Repeats polyB's first point so that createEdgeTable and the enemy tests see a closed
      // outline.
      this.polyB[this.polyBCount][0] = this.polyB[0][0];
      this.polyB[this.polyBCount][1] = this.polyB[0][1];
      this.polyBCount += 1;
      
      // Collinear corners only appear when an end landed on a corner, so only then does the
      // removal loop run; it repeats while the last call reports more work.
      if (i != 0)
      {
        int i15 = 0;
        while (removeCollinearPoints());
      }
    }
    catch (Exception localException) {
      if ((this.polyACount >= this.polyA.length) || (this.polyBCount >= this.polyB.length) || (this.boundaryCount >= this.boundary.length))
      {
        System.out.println("You have exceeded Erix's capacity");
      }
      System.out.println("Exception in defining regions: " + localException);
    }
    
    this.outsideCount = 0;
    this.insideCount = 0;
    //sort the enemies into those inside and those outside polyB
    for (int k = 0; k < this.activeEnemies; k++)
    {
      boolean bool = false;
      
      // An enemy lying exactly on a horizontal or vertical edge of polyB counts as inside.
      int j = this.enemies[k].posX;
      int i2 = this.enemies[k].posY;
      for (m = 0; m < this.polyBCount; m++) {
        n = m + 1;
        if (n == this.polyBCount) {
          n = 0;
        }
        if (this.polyB[m][0] == this.polyB[n][0]) {
          if (j == this.polyB[m][0]) {
            if ((i2 >= (this.polyB[m][1] < this.polyB[n][1] ? this.polyB[m][1] : this.polyB[n][1])) && (i2 <= (this.polyB[m][1] > this.polyB[n][1] ? this.polyB[m][1] : this.polyB[n][1])))
            {
              this.insideEnemies[this.insideCount] = ((byte)k);
              this.insideCount += 1;
              bool = true;
              break;
            }
          }
        }
        else if ((this.polyB[m][1] == this.polyB[n][1]) && (i2 == this.polyB[m][1])) {
          if ((j >= (this.polyB[m][0] < this.polyB[n][0] ? this.polyB[m][0] : this.polyB[n][0])) && (j <= (this.polyB[m][0] > this.polyB[n][0] ? this.polyB[m][0] : this.polyB[n][0])))
          {
            this.insideEnemies[this.insideCount] = ((byte)k);
            this.insideCount += 1;
            bool = true;
            break;
          }
        }
      }
      // Otherwise an even-odd ray test counts the edges crossing the enemy's row to its left. The
      // half-open test (one end below the row, the other at or above it) counts a shared corner
      // once. For a vertical edge the product term is 0, so the crossing x is the edge's own x.
      if (!bool) {
        for (m = 0; m < this.polyBCount; m++) {
          n = m + 1;
          if (n == this.polyBCount)
            n = 0;
          if (((this.polyB[m][1] < i2) && (this.polyB[n][1] >= i2)) || ((this.polyB[n][1] < i2) && (this.polyB[m][1] >= i2)))
          {
            if (this.polyB[m][0] + (i2 - this.polyB[m][1]) / (this.polyB[n][1] - this.polyB[m][1]) * (this.polyB[n][0] - this.polyB[m][0]) < j)
              bool = !bool;
          }
        }
        if (bool) {
          this.insideEnemies[this.insideCount] = ((byte)k);
          this.insideCount += 1;
        } else {
          this.outsideEnemies[this.outsideCount] = ((byte)k);
          this.outsideCount += 1;
        }
      }
    }
    
    // With equal counts, the smaller piece is claimed and its area is already known. For example,
    // remainingArea 8000 with a polyB of 3000 leaves 5000 for the rest, so polyB is claimed with
    // pendingArea 3000 and regionMode 2.
    if (this.outsideCount == this.insideCount) {
      m = calculateArea(this.polyB, this.polyBCount);
      n = this.remainingArea - m;
      if (n >= m) {
        this.newRegion = this.polyB;
        this.newRegionCount = this.polyBCount;
        if (this.polyACount >= this.boundary.length)
          this.boundary = growPairs(this.boundary, 2);
        for (i = 0; i < this.polyACount; i++) {
          this.boundary[i][0] = this.polyA[i][0];
          this.boundary[i][1] = this.polyA[i][1];
        }
        this.boundaryCount = this.polyACount;
        this.regionMode = 2;
        this.pendingArea = m;
      } else {
        this.newRegion = this.polyA;
        this.newRegionCount = this.polyACount;
        if (this.polyBCount >= this.boundary.length)
          this.boundary = growPairs(this.boundary, 2);
        for (i = 0; i < this.polyBCount; i++) {
          this.boundary[i][0] = this.polyB[i][0];
          this.boundary[i][1] = this.polyB[i][1];
        }
        this.boundaryCount = this.polyBCount;
        this.regionMode = 1;
        this.pendingArea = n;
      }
    } else if (this.outsideCount > this.insideCount) {
      this.newRegion = this.polyB;
      this.newRegionCount = this.polyBCount;
      if (this.polyACount >= this.boundary.length)
        this.boundary = growPairs(this.boundary, 2);
      for (i = 0; i < this.polyACount; i++) {
        this.boundary[i][0] = this.polyA[i][0];
        this.boundary[i][1] = this.polyA[i][1];
      }
      this.boundaryCount = this.polyACount;
      this.regionMode = 2;
      this.pendingArea = -1;
    }
    else if (this.outsideCount < this.insideCount) {
      this.newRegion = this.polyA;
      this.newRegionCount = this.polyACount;
      if (this.polyBCount >= this.boundary.length)
        this.boundary = growPairs(this.boundary, 2);
      for (i = 0; i < this.polyBCount; i++) {
        this.boundary[i][0] = this.polyB[i][0];
        this.boundary[i][1] = this.polyB[i][1];
      }
      this.boundaryCount = this.polyBCount;
      this.regionMode = 1;
      this.pendingArea = -1;
    }
  }
  /**
   * Scans polyA for three consecutive points that share an x or a y and drops the middle one by
   * shifting the later points down. Indexes wrap past the repeated closing point, so k goes to 1
   * rather than 0. polyB is scanned the same way only while regionChanged is still false. It
   * returns true when a removal leaves a new collinear triple at the same place, so buildRegions
   * calls it again.
   */
  private boolean removeCollinearPoints() {
    boolean bool = false;
    
    for (int i = 0; i < this.polyACount - 1; i++) {
      int j = i + 1;
      if (j == this.polyACount)
        j = 0;
      int k = j + 1;
      if (k == this.polyACount)
        k = 1;
      if (this.polyA[i][0] == this.polyA[j][0]) {
        if (this.polyA[j][0] == this.polyA[k][0])
        {
          // When the middle point is the closing repeat, the first point is overwritten with its
          // predecessor and the last entry is dropped, which keeps the outline closed.
          if (i == this.polyACount - 2) {
            this.polyA[0][0] = this.polyA[i][0];
            this.polyA[0][1] = this.polyA[i][1];
          }
          else {
            for (int m = i + 1; m < this.polyACount - 1; m++) {
              this.polyA[m][0] = this.polyA[(m + 1)][0];
              this.polyA[m][1] = this.polyA[(m + 1)][1];
            }
            int m = i + 1; if (m == this.polyACount)
              m = 0;
            int n = m + 1; if (n == this.polyACount)
              n = 1;
            if (this.polyA[m][0] == this.polyA[n][0])
              bool = true;
          }
          this.polyACount -= 1;
          this.regionChanged = true;
        }
      } else if ((this.polyA[i][1] == this.polyA[j][1]) && (this.polyA[j][1] == this.polyA[k][1]))
      {
          if (i == this.polyACount - 2) {
            this.polyA[0][0] = this.polyA[i][0];
            this.polyA[0][1] = this.polyA[i][1];
          }
          else
          {
            for (int m = i + 1; m < this.polyACount - 1; m++) {
              this.polyA[m][0] = this.polyA[(m + 1)][0];
              this.polyA[m][1] = this.polyA[(m + 1)][1];
            }
            int m = i + 1; if (m == this.polyACount)
              m = 0;
            int n = m + 1; if (n == this.polyACount)
              n = 1;
            if (this.polyA[m][1] == this.polyA[n][1])
              bool = true;
          }
          this.polyACount -= 1;
          this.regionChanged = true;
      }
    }
    if (!this.regionChanged) {
      for (int i = 0; i < this.polyBCount - 1; i++) {
        int j = i + 1;
        if (j == this.polyBCount)
          j = 0;
        int k = j + 1;
        if (k == this.polyBCount)
          k = 1;
        if (this.polyB[i][0] == this.polyB[j][0]) {
          if (this.polyB[j][0] == this.polyB[k][0])
          {
            if (i == this.polyBCount - 2) {
              this.polyB[0][0] = this.polyB[i][0];
              this.polyB[0][1] = this.polyB[i][1];
            }
            else {
              for (int m = i + 1; m < this.polyBCount - 1; m++) {
                this.polyB[m][0] = this.polyB[(m + 1)][0];
                this.polyB[m][1] = this.polyB[(m + 1)][1];
              }
              int m = i + 1; if (m == this.polyBCount)
                m = 0;
              int n = m + 1; if (n == this.polyBCount)
                n = 1;
              if (this.polyB[m][0] == this.polyB[n][0])
                bool = true;
            }
            this.polyBCount -= 1;
            this.regionChanged = true;
          }
        } else if ((this.polyB[i][1] == this.polyB[j][1]) && (this.polyB[j][1] == this.polyB[k][1]))
        {
            if (i == this.polyBCount - 2) {
              this.polyB[0][0] = this.polyB[i][0];
              this.polyB[0][1] = this.polyB[i][1];
            }
            else
            {
              for (int m = i + 1; m < this.polyBCount - 1; m++) {
                this.polyB[m][0] = this.polyB[(m + 1)][0];
                this.polyB[m][1] = this.polyB[(m + 1)][1];
              }
              int m = i + 1; if (m == this.polyBCount)
                m = 0;
              int n = m + 1; if (n == this.polyBCount)
                n = 1;
              if (this.polyB[m][1] == this.polyB[n][1])
                bool = true;
            }
            this.polyBCount -= 1;
            this.regionChanged = true;
        }
      }
    }
    return bool;
  }
  
  /**
   * Returns a copy with 50 more rows. The existing row arrays are shared rather than copied, and
   * the new rows get width paramInt.
   */
  public short[][] growPairs(short[][] paramArrayOfShort, int paramInt) {
    short[][] arrayOfShort = new short[paramArrayOfShort.length + 50][paramInt];
    System.arraycopy(paramArrayOfShort, 0, arrayOfShort, 0, paramArrayOfShort.length);
    return arrayOfShort;
  }
  private short[] growShortArray(short[] paramArrayOfShort) {
    short[] arrayOfShort = new short[paramArrayOfShort.length + 50];
    System.arraycopy(paramArrayOfShort, 0, arrayOfShort, 0, paramArrayOfShort.length);
    return arrayOfShort;
  }
  /**
   * Scanline area of a closed outline whose first point is repeated at the end. For each row from
   * the lowest to the highest y, it collects the x of every edge active on that row, sorts them,
   * and sums the gaps between pairs. Edges are active on rows yMin ≤ row < yMax, so the square
   * (0,0),(0,10),(10,10),(10,0),(0,0) gives rows 0 to 9 times 10 = 100.
   */
  private int calculateArea(short[][] paramArrayOfShort, int paramInt) {
    int j = 0; int k = 0; int i = 0; int i1 = 0;
    
    int n = 0;
    try {
      int m = 127; int i2 = 0;
      for (i = 0; i < paramInt; i++) {
        if (paramArrayOfShort[i][1] < m)
          m = paramArrayOfShort[i][1];
        if (paramArrayOfShort[i][1] > i2)
          i2 = paramArrayOfShort[i][1];
      }
      createEdgeTable(paramArrayOfShort, paramInt);
      sortEdgeTable();
      //scanline fill: sum the spans between pairs of edge crossings on each row
      for (i = m; i <= i2; i++) {
        this.crossingCount = 0;
        for (j = 0; j < this.edgeCount; j++) {
          if ((i >= this.edgeTable[j][0]) && (i < this.edgeTable[j][2])) {
            this.xCrossings[this.crossingCount] = this.edgeTable[j][1];
            this.crossingCount += 1;
          }
        }
        sortColumnBounds(this.xCrossings, this.crossingCount);
        for (j = 0; j < this.crossingCount; j += 2)
          n += this.xCrossings[(j + 1)] - this.xCrossings[j];
      }
    } catch (Exception localException) {
      System.out.println("Exception in calculateArea - " + localException);
    }
    return n;
  }
  /**
   * Moves each listed enemy onto a free cell. Starting at its own row, it scans rows toward and
   * past the middle row 67; in each row it searches bytes from its own byte toward the field's
   * centre, then away. If nothing is found, it scans rows the other way, and an enemy that finds
   * no cell stays where it is.
   */
  private void relocateEnemies(byte[] paramArrayOfByte, int paramInt) {
    try {
      for (int j = 0; j < paramInt; j++)
      {
        byte b1 = paramArrayOfByte[j];
        int i1 = this.enemies[b1].posX;
        int k = this.enemies[b1].posY;
        int i = 32;
        int i2 = 67;
        
        int i3 = i1 >> 3;
        int n = k;
        int i4 = i1 > i ? -1 : 1;
        int i5 = k > i2 ? -1 : 1;
        boolean bool = false;
        for (int i6 = n; 
          (i6 >= 0) && (i6 < 135); i6 += i5) { 
          bool = findCellForEnemy(i3, i4, i6, b1);
          if (bool) break;
          bool = findCellForEnemy(i3, i4 * -1, i6, b1);
          if (bool)
            break;
        }
        if (!bool) {
          i5 *= -1;
          for (int i6 = n; 
            (i6 >= 0) && (i6 < 135); i6 += i5) {
            bool = findCellForEnemy(i3, i4, i6, b1);
            if (bool) break;
            bool = findCellForEnemy(i3, i4 * -1, i6, b1);
            if (bool)
              break;
          }
        }
      }
    }
    catch (Exception e) {
      System.out.println("Exception in relocateEnemy - " + e);
    }
  }
  /**
   * Walks row paramInt3 byte by byte from paramInt1 with step paramInt2, skipping byte 7 and full
   * bytes. It takes the lowest clear bit whose cell holds neither an enemy nor the player; for
   * example, byte 3 with bits 0 to 2 set gives column 3 * 8 + 3 = 27.
   */
  private boolean findCellForEnemy(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    boolean bool = false;
    int gridW = this.gridWidth;
    for (int i = paramInt1; 
        (i >= 0) && (i < gridW); i += paramInt2)
    {
      byte b = this.claimedGrid[paramInt3][i];
      if ((i != 7) && (b != -1))
      {
        for (int m = 0; m < 8; m++) {
          if ((1 << m & 
            ~this.claimedGrid[paramInt3][i]) > 0) {
            int j = (i << 3) + m;
            int i1 = paramInt3;
            if (isCellFreeOfEnemies(j, i1)) {
              this.enemies[paramInt4].posX = j;
              this.enemies[paramInt4].posY = i1;
              bool = true;
              break;
            }
          }
        }
        if (bool)
          return bool;
      }
    }
    return bool;
  }
  /**
   * False if the player or any active enemy already occupies the cell.
   */
  private boolean isCellFreeOfEnemies(int paramInt1, int paramInt2) {
    if ((paramInt1 == this.player.column) && (paramInt2 == this.player.row)) {
      return false;
    }
    boolean bool = true;
    for (int i = 0; i < this.activeEnemies; i++) {
      if ((paramInt1 == this.enemies[i].posX) && (paramInt2 == this.enemies[i].posY)) {
        bool = false;
        break;
      }
    }
    return bool;
  }
  
  /**
   * Writes newRegion into claimedGrid by scanline, using the same row rule as calculateArea. It
   * then marks each horizontal run of the player's path directly, because a scanline never covers
   * an edge's larger-y row.
   */
  private void markRegionForMove() { try {
      short m = 127; short i2 = 0;
      
      for (int i = 0; i < this.newRegionCount; i++) {
        if (this.newRegion[i][1] < m)
          m = this.newRegion[i][1];
        if (this.newRegion[i][1] > i2)
          i2 = this.newRegion[i][1];
      }
      createEdgeTable(this.newRegion, this.newRegionCount);
      
      sortEdgeTable();
      
      this.crossingCount = 0;
      
      for (int i = m; i <= i2; i++) {
        // Grows the crossing buffer when the edge count could exceed it.
        if (this.edgeCount >= this.xCrossings.length)
          this.xCrossings = growShortArray(this.xCrossings);
        for (int j = 0; j < this.edgeCount; j++) {
          if ((i >= this.edgeTable[j][0]) && (i < this.edgeTable[j][2]))
          {
            this.xCrossings[this.crossingCount] = this.edgeTable[j][1];
            this.crossingCount += 1;
          }
        }
        sortColumnBounds(this.xCrossings, this.crossingCount);
        markColumnBounds(this.xCrossings, this.crossingCount, i);
        this.crossingCount = 0; }
      //also mark the horizontal runs of the player's path
      for (int i = 0; i < this.player.pathLength - 1; i++) {
        if (this.player.path[i][0] != this.player.path[(i + 1)][0]) {
          this.xCrossings[0] = this.player.path[i][0];
          this.xCrossings[1] = this.player.path[(i + 1)][0];
          sortColumnBounds(this.xCrossings, 2);
          markColumnBounds(this.xCrossings, 2, this.player.path[i][1]);
        }
      }
    } catch (Exception localException) {
      System.out.println("Exception in markRegionForMove - " + localException);
    }
  }
  
  /**
   * Adds one row per non-horizontal edge between consecutive points, as [smaller y, x of the point
   * with that y, larger y]. There is no wrap from the last point to the first, so the outline must
   * repeat its first point at the end.
   */
  private void createEdgeTable(short[][] paramArrayOfShort, int paramInt) {
    try {
      this.edgeCount = 0;
      
      int i1 = 0; int i2 = 127; int i3 = 127;
      if (paramInt >= this.edgeTable.length) {
        this.edgeTable = growPairs(this.edgeTable, 3);
      }
      
      for (int i = 0; i < paramInt - 1; i++)
        if (paramArrayOfShort[i][1] != paramArrayOfShort[(i + 1)][1])
        {
          int m;
          int n;
          int j;
          if (paramArrayOfShort[i][1] > paramArrayOfShort[(i + 1)][1]) {
            m = paramArrayOfShort[i][1];
            n = paramArrayOfShort[(i + 1)][1];
            j = paramArrayOfShort[(i + 1)][0];
          } else {
            m = paramArrayOfShort[(i + 1)][1];
            n = paramArrayOfShort[i][1];
            j = paramArrayOfShort[i][0];
          }
          this.edgeTable[this.edgeCount][0] = ((short)n);
          this.edgeTable[this.edgeCount][1] = ((short)j);
          this.edgeTable[this.edgeCount][2] = ((short)m);
          this.edgeCount += 1;
        }
    } catch (Exception e) {
      System.out.println("Exception in createET - " + e);
    }
  }
  /**
   * Bubble sort of the edge rows by smaller y, then by x; it swaps row references.
   */
  private void sortEdgeTable() {
    try {
      Object localObject = null;
      for (int i = this.edgeCount - 1; i >= 0; i--) {
        for (int j = 0; j <= i - 1; j++)
          if (this.edgeTable[j][0] > this.edgeTable[(j + 1)][0]) {
            localObject = this.edgeTable[j];
            this.edgeTable[j] = this.edgeTable[(j + 1)];
            this.edgeTable[(j + 1)] = ((short[])localObject);
          }
          else if ((this.edgeTable[j][0] == this.edgeTable[(j + 1)][0]) && (this.edgeTable[j][1] > this.edgeTable[(j + 1)][1])) {
            localObject = this.edgeTable[j];
            this.edgeTable[j] = this.edgeTable[(j + 1)];
            this.edgeTable[(j + 1)] = ((short[])localObject);
          }
      }
    } catch (Exception localException) {
      System.out.println("Exception in createGET - " + localException);
    }
  }
  /**
   * Ascending bubble sort of the first paramInt values in place.
   */
  private void sortColumnBounds(short[] paramArrayOfShort, int paramInt) {
    try {
      int j = 0;
      for (int i = paramInt - 1; i > 0; i--) {
        for (int k = 0; k < i; k++)
          if (paramArrayOfShort[k] > paramArrayOfShort[(k + 1)]) {
            j = paramArrayOfShort[k];
            paramArrayOfShort[k] = paramArrayOfShort[(k + 1)];
            paramArrayOfShort[(k + 1)] = (short)j;
          }
      }
    }
    catch (Exception localException) {
      System.out.println("Exception in sortColumnBounds - " + localException);
    }
  }
  /**
   * Sets every cell from the first to the second x of each pair, both inclusive, on row paramInt2.
   * A byte covered from bit 0 to bit 7 is set to -1 at once. For example, the pair 5, 18 sets bits
   * 5 to 7 of byte 0, all of byte 1, and bits 0 to 2 of byte 2.
   */
  private void markColumnBounds(short[] paramArrayOfShort, int paramInt1, int paramInt2) {
    try {
      int j = paramInt2;
      int i1 = 0; int i2 = 0; int i3 = 0; int m = 0;
      for (int i = 0; i < paramInt1; i += 2) {
        i1 = paramArrayOfShort[i] >> 3;
        i2 = paramArrayOfShort[i] % 8;
        i3 = paramArrayOfShort[(i + 1)] >> 3;
        m = paramArrayOfShort[(i + 1)] % 8;
        
        int k = i2;
        int n = 7;
        
        for (int i4 = i1; i4 <= i3; i4++) {
          int i5 = i4 == i3 ? m : 7;
          if (i5 - k == 7) {
            this.claimedGrid[j][i4] = -1;
          } else {
            for (int i6 = k; i6 <= i5; i6++) {
              switch (i6) {
                case 0: 
                  this.claimedGrid[j][i4] = ((byte)(this.claimedGrid[j][i4] | PathTracker.bit0Mask));
                  break;
                case 1: 
                  this.claimedGrid[j][i4] = ((byte)(this.claimedGrid[j][i4] | PathTracker.bit1Mask));
                  break;
                case 2: 
                  this.claimedGrid[j][i4] = ((byte)(this.claimedGrid[j][i4] | PathTracker.bit2Mask));
                  break;
                case 3: 
                  this.claimedGrid[j][i4] = ((byte)(this.claimedGrid[j][i4] | PathTracker.bit3Mask));
                  break;
                case 4: 
                  this.claimedGrid[j][i4] = ((byte)(this.claimedGrid[j][i4] | PathTracker.bit4Mask));
                  break;
                case 5: 
                  this.claimedGrid[j][i4] = ((byte)(this.claimedGrid[j][i4] | PathTracker.bit5Mask));
                  break;
                case 6: 
                  this.claimedGrid[j][i4] = ((byte)(this.claimedGrid[j][i4] | PathTracker.bit6Mask));
                  break;
                case 7: 
                  this.claimedGrid[j][i4] = ((byte)(this.claimedGrid[j][i4] | PathTracker.bit7Mask));
                  break;
              }
            }
          }
          k = 0;
        }
      }
    } catch (Exception localException) {
      System.out.println("Exception in markRegionForColumnBounds - " + localException);
    }
  }
  /**
   * Subtracts the claimed area, recomputes the percentage and scores the gain squared.
   * remainingArea 2511 gives 100 - 251100 / 8370 = 70 percent. Gaining 10 percent with one
   * relocated enemy gives (1 + 1) * 100 / 2 = 100.
   */
  private void applyCapture(int paramInt1) { int i = this.percentCaptured; int j = 0; int m = 0;
    this.remainingArea -= paramInt1;
    this.percentCaptured = (100 - this.remainingArea * 100 / this.totalArea);
    j = this.percentCaptured - i; 
    if (this.regionMode == 1) {
      m = this.outsideCount; } else {
      m = this.insideCount; }
    int k = (m + 1) * (j * j) / 2;
    this.score += k;
    // Reaching the target queues the clear sound (5, or 2 on the last level), adds the bonus,
    // switches to state 7 and hides the player.
    if (this.percentCaptured >= this.targetPercent) {
      if (this.level < 24) {
        queueSound(5);
      } else {
        queueSound(2);
      }
      addLevelBonus();
      this.gameState = 7;
      this.canvas.showPlayer = false;
    }
    this.score = (this.score > 99999999L ? 99999999L : this.score);
    // At most one life per capture, and only below seven lives; for example, a score of 10400
    // against a threshold of 10000 adds a life and moves the threshold to 20000.
    if ((this.score > this.nextLifeScore) && (this.lives < 7)) {
      this.lives = ((byte)(this.lives + 1));
      this.nextLifeScore += this.scoreUnit;
    }
    // Saves the next level, difficulty, lives and the capped score to the midlet, but only when a
    // level below 24 is cleared.
    if ((this.percentCaptured >= this.targetPercent) && (this.level < 24)) {
      this.midlet.savedProgress[0] = ((byte)(this.level + 1));
      this.midlet.savedProgress[1] = this.difficulty;
      this.midlet.savedProgress[2] = this.lives;
      this.midlet.savedScore = this.score;
      this.midlet.saveProgress();
      this.midlet.levelSaved = true;
      this.midlet.continueEnabled = true;
    }
  }
  /**
   * Pays 100 per percent above the target, plus level * 5 * (difficulty + 1); for example, 78
   * percent on a 75 target at level 6 with difficulty 1 gives 300 + 60 = 360.
   */
  private void addLevelBonus() {
    long l = 0L;
    long l1 = 0L;
    long l2 = 0L;
    
    if (this.percentCaptured > this.targetPercent) {
      l = (l + (this.percentCaptured - this.targetPercent) * 100);
    }
    l +=  (this.level * 5 * (this.difficulty + 1));
    this.score += l;
  }
  /**
   * Clears rows 0 to 133; initLevel rewrites row 134 afterwards.
   */
  private void clearGrid() {
    for (int i = 0; i < 134; i++)
      for (int j = 0; j < this.gridWidth; j++)
        this.claimedGrid[i][j] = 0;
  }
  
  /**
   * Acts only in state 1. Keys 1 and 6 give the vertical directions 1 and -1, and keys 2 and 5
   * give the horizontal directions -2 and 2.
   */
  public void handleKey(int paramInt) {
    if (this.stopped)
      return;
    //while the cooldown is active the controls are reversed
    if ((this.gameState == 1) && (Game.cooldownActive)) {
      if (paramInt == 1) {
        this.player.handleMove(-1);
      } else if (paramInt == 6) {
        this.player.handleMove(1);
      } else if (paramInt == 2) {
        this.player.handleMove(2);
      } else if (paramInt == 5) {
        this.player.handleMove(-2);
      }
    } else if (this.gameState == 1) {
      if (paramInt == 1) {
        this.player.handleMove(1);
      } else if (paramInt == 6) {
        this.player.handleMove(-1);
      } else if (paramInt == 2) {
        this.player.handleMove(-2);
      } else if (paramInt == 5) {
        this.player.handleMove(2);
      }
    }
  }
  
  /**
   * Clears the sign bit of nextInt, takes the result modulo max, and retries while it is below
   * min, so results lie from min to max-1; for example, randomInRange(8, 55) gives 8 to 54. min
   * must be below max for any value to pass.
   */
  public int randomInRange(int paramInt1, int paramInt2) {
    int j;
    do {
    int i = this.random.nextInt();
    j = i << 1 >>> 1;
    j %= paramInt2;
    } while ((j < paramInt1) || (j > paramInt2));
    return j;
  }
  /**
   * Number of bomb slots allowed: more while much land is still needed, and more as playTime
   * passes 40, 70 and 90 percent of scoreTarget. At the start of level 1 (70 percent to go, the ≥
   * 50 branch) it allows 1 slot up to 52000 ms, 2 up to 117000 ms, then 3. Below 20 percent to go,
   * or past the target, it allows 1.
   */
  private int calcEnemyCount() {
    int i = 0; int j = this.targetPercent - this.percentCaptured;
    if (j >= 75) {
      if (this.playTime <= this.scoreTarget * 4L / 10L) {
        i = 1;
      }
      else if (this.playTime <= this.scoreTarget * 7L / 10L) {
        i = 2;
      }
      else if (this.playTime <= this.scoreTarget * 9L / 10L) {
        i = 3;
      }
      else {
        i = 4;
      }
    }
    else if (j >= 50) {
      if (this.playTime <= this.scoreTarget * 4L / 10L) {
        i = 1;
      }
      else if (this.playTime <= this.scoreTarget * 7L / 10L) {
        i = 2;
      }
      else if (this.playTime <= this.scoreTarget * 9L / 10L) {
        i = 2;
      }
      else {
        i = 3;
      }
    }
    else if (j >= 20) {
      if (this.playTime <= this.scoreTarget * 4L / 10L) {
        i = 1;
      }
      else if (this.playTime <= this.scoreTarget * 7L / 10L) {
        i = 1;
      }
      else if (this.playTime <= this.scoreTarget * 9L / 10L) {
        i = 2;
      }
      else {
        i = 2;
      }
    }
    else {
      i = 1;
    }
    
    return i;
  }
  
  /**
   * Keeps only the first pause: savedState remembers the current state and run idles in state 2.
   * The fear, cooldown and play timers do not advance while paused.
   */
  public void pause()
  {
    if (this.savedState == -1) {
      this.savedState = this.gameState;
      this.gameState = 2;
      this.stateChanged = true;
    }
  }
  
  /**
   * Restores the saved state only when a pause is pending, so repeated calls do nothing.
   */
  public void resume()
  {
    if (this.savedState != -1) {
      this.gameState = this.savedState;
      this.savedState = -1;
      this.stateChanged = true;
    }
  }
  
  /**
   * Ends the loop at its next check and drops any pending pause, so a later resume does nothing.
   */
  public void stop()
  {
    this.stopped = true;
    this.savedState = -1;
    this.soundPlayer.stopAll();
  }
  
  /**
   * Sets stopped, drops every reference held by the Game, asks for garbage collection and sleeps
   * 200 ms; the object cannot be used afterwards.
   */
  public void release()
  {
    this.stopped = true;
    this.canvas = null;
    this.midlet = null;
    this.soundPlayer = null;
    this.player.release();
    this.player = null;
    // All six enemy slots are released, whether or not they were active.
    for (int i = 0; i < 6; i++) {
      this.enemies[i].releaseLevel();
      this.enemies[i] = null;
    }
    this.enemies = null;
    this.levelPlan = ((byte[][])null);
    this.claimedGrid = ((byte[][])null);
    this.edgeTable = ((short[][])null);
    this.xCrossings = null;
    this.polyA = ((short[][])null);
    this.polyB = ((short[][])null);
    this.newRegion = ((short[][])null);
    this.boundary = ((short[][])null);
    this.outsideEnemies = null;
    this.insideEnemies = null;
    this.enemyOrder = null;
    this.spawnPoints = null;
    this.random = null;
    this.enemyStates = ((int[][])null);
    System.gc();
    try {
      Thread.sleep(200L);
    } catch (Exception e) {}
  }
}
