/*
 * Runs a territory-capture game on its own thread, one frame per loop pass, each padded to at
 * least 30 ms. startGame resets the level and starts the thread. handleKey, pause, resume and stop
 * change the player's direction, state or stopped, and run reads these each frame. In play, pieces
 * move and bounce off filled cells, pillars and the player's path; the player walks along or off
 * the border; and pillars grow and shrink in up to four slots. When a path drawn off the border
 * reaches a filled cell, updateBoundary splits the open polygon in two, buildEdges scan-fills one
 * side into filled, assignPieces moves pieces out of it, and updatePercent scores the capture.
 */
package unnamed;

import com.sonyericsson.erix.ErixMIDlet;

import java.util.Random;

/**
 * Game logic thread: once per frame of at least 30 ms it moves the pieces, the player and up to
 * four pillars, fills captured areas into a one-bit-per-cell bitmap and keeps the score. State
 * values used here: -1 not running, 1 play, 2 paused, 3 after level 24, 4 after the last life, 5
 * life lost, 6 capture in progress, 7 level cleared, 8 next level, 9 level intro, 10 level
 * restart, 53 last level cleared. States 3 and 4 end the loop after 40 frames.
 */
public final class GameLoop implements Runnable {

    // ── References ────────────────────────────────────────────────────────────

    private GameScreen   canvas;
    /**
     * Receives the next level, speed, lives and score when a level below 24 is cleared. It is
     * asked to check the saved game when the loop ends after the last life or the last level.
     */
    private ErixMIDlet midlet;
    /**
     * Plays the track whose code is left in pendingEvent at the end of each repainted frame;
     * startGame and stop also call it directly.
     */
    public  SoundManager sound;

    // ── Objects ───────────────────────────────────────────────────────────────

    public  int[][]     pillars;
    /**
     * Source for pillar positions through randomRange; piece spawns come from seeds instead.
     */
    private Random      random = new Random();
    /**
     * How many pillar slots, counted from 0, may spawn and collide. choosePillarCount recomputes
     * it in every play frame; slots at or beyond it are still animated but ignored by the
     * collision tests.
     */
    public  int         pillarCount;
    /**
     * Reference time for choosePillarCount, whose thresholds are fractions of it.
     */
    private long        levelTime;
    /**
     * Milliseconds of frame work spent in state 1 this level, not counting the wait. Shifted right
     * by 10 it gives the 1024 ms units used for pillar respawn timing and for choosing the pillar
     * effect.
     */
    public  long        elapsed;
    /**
     * Static, so it is shared by every GameLoop. A pillar hit in an even 1024 ms unit of elapsed
     * sets it, and it is cleared after 15000 ms of frame work or by resetLevel.
     */
    public  static boolean invisibleMode;
    /**
     * Frame-work milliseconds counted since invisibleMode was set.
     */
    public  long        invisibleTime;
    /**
     * Static like invisibleMode; while set, handleKey negates every direction. A pillar hit in an
     * odd 1024 ms unit of elapsed sets it.
     */
    public  static boolean reversedMode;
    /**
     * Frame-work milliseconds counted since reversedMode was set.
     */
    public  long        reversedTime;
    public  int         state;       // current game state
    /**
     * -1 means not paused. pause stores state here only while it is -1, so a second pause cannot
     * overwrite the first.
     */
    public  int         savedState;  // saved state during pause
    /**
     * Eight bytes give 64 bit positions per row, with x = byte * 8 + bit; x 0 to 62 lie inside the
     * walls that resetLevel sets.
     */
    public  int         columns;     // bytes per row of the fill bitmap
    /**
     * Holds the position, held direction, step timing, visited bitmap and path list that the move
     * and capture code read.
     */
    public PathTracker  player;
    /**
     * Six are allocated once; only the first pieceCount take part in movement, collisions and
     * captures.
     */
    public Ball[]       pieces;      // active bouncing pieces
    /**
     * From 1 at levels 1 to 4 up to 6 at levels 21 to 24, set by resetLevel.
     */
    public int         pieceCount;
    /**
     * One row per level, read as patterns[level - 1]. Entry i is copied to the kind of piece i, so
     * only the first pieceCount entries of a row are used.
     */
    public byte[][] patterns = {
        {1,1,1,1,1,1},{2,1,1,1,1,1},{3,1,1,1,1,1},{4,1,1,1,1,1},
        {1,2,1,1,1,1},{2,3,1,1,1,1},{3,4,1,1,1,1},{4,1,1,1,1,1},
        {1,1,2,1,1,1},{2,2,3,1,1,1},{3,3,4,1,1,1},{4,4,1,1,1,1},
        {1,1,2,2,1,1},{2,2,3,3,1,1},{3,3,4,4,1,1},{4,4,1,1,1,1},
        {1,1,2,2,3,1},{2,2,3,3,4,1},{3,3,4,4,1,1},{4,4,1,1,2,1},
        {1,1,2,2,3,4},{2,2,3,3,4,1},{3,3,4,4,1,2},{4,4,1,1,2,3}
    };
    private   byte[]     pendingIds;  // pieces outside the new outline
    private   int       pendingCount; // how many are outside
    private  byte[]      cutIds;      // pieces inside or on the new outline
    private   int        cutCount;    // how many
    private   int         shapeMode;   // 1 = boundary taken from newOutline, 2 = boundary taken from outline
    public  byte[]      order;        // draw order of pieces, player and pillars, sorted by row
    /**
     * queueEvent keeps the lowest code offered. 99 means nothing is queued, and it is restored
     * after the track plays.
     */
    private int         pendingEvent = 99; // sound event queued during loop iteration

    // ── Flags ─────────────────────────────────────────────────────────────────

    public  int         timer;       // general timer counter
    /**
     * Set on pause, on resume and when the last life is lost; this class never reads or clears it.
     */
    public  boolean     repaintNeeded;
    /**
     * Set after a level reset and after each capture; this class never reads or clears it.
     */
    public          boolean     gridReady;
    public  short[]     seeds;       // spawn positions and velocities for pieces, four values each
    /**
     * Number of four-short entries in seeds. seedIndex wraps to 0 on reaching it.
     */
    public  int         seedCount;
    /**
     * Starts at 0 to 15, taken from the clock, so the first spawns differ between runs. It
     * advances once per placed piece.
     */
    private int          seedIndex;
    /**
     * Set when a piece touches the player's visited path, and cleared by resetLevel.
     */
    public 	boolean trailHit;

    // ── Scoring ───────────────────────────────────────────────────────────────

    public  byte  level;
    /**
     * Frames the player waits between moves, copied to player.stepDelay. The value 3 passed to
     * startGame means continue, so it is not stored.
     */
    public  byte  speed;
    /**
     * Capped at 99999999 in updatePercent.
     */
    public  long  score;
    /**
     * Starts at 3 and gains one per 10000 points, up to 7. loseLife can take it to 0, and then the
     * state 5 branch ends the game.
     */
    public  byte  lives;
    /**
     * Score that must be passed for the next extra life; it is raised by 10000 each time a life is
     * given.
     */
    private                long        nextLifeScore;

    // ── Map coverage tracking ─────────────────────────────────────────────────

    private int totalArea;       /* full map cell area  */
    /**
     * Reset to totalArea by resetLevel and lowered by each capture in updatePercent.
     */
    private int remainingArea;   /* uncaptured area     */
    /**
     * Computed as 100 - remainingArea * 100 / totalArea with integer division.
     */
    public int percent;            /* captured percent  */
    /**
     * 70, 75, 80 or 85, chosen by level in resetLevel.
     */
    public                int         targetPercent;  /* win threshold */
    private int    lastCut;       /* area of last capture, -1 if not yet computed */
    private int        cutsMade;      /* unused counter      */

    // ── Boundary & flood-fill data ────────────────────────────────────────────

    public byte[][]  filled;      /* fill bitmap [row][byteCol] */
     
    private short[][] outline;     /*  outer polygon */
     
    private int      outlineCount;  /* outline point count */
     
    private short[][] newOutline;   /* polygon closed by the new path  */
         
    private int      newCount;      /* count */

    private short[][]   trail;         /* polygon to fill       */
    private int         trailCount;    /* polygon point count   */

   public short[][]   boundary;      /* current boundary of the open area */
    public  int        boundaryCount; /* boundary point count */

    /**
     * Each row holds minY, x and maxY of one non-horizontal polygon edge, built by buildEdgeList
     * and sorted by sortEdges.
     */
    private short[][] edges;        /* flood-fill edge list  */
    private int      edgeCount;     /* edge count   */
    /**
     * Holds the x values of the edges crossing one scanline. buildEdges grows it by 50 when
     * needed, and fillSpan and computeArea read it in pairs.
     */
    private short[] scanBuf     = new short[100]; /* scanline x buffer     */
    private int      scanCount      = 0;    /* scanline count        */

    // ── State flags ───────────────────────────────────────────────────────────

    private boolean     stopped;
    /**
     * Set when removeCollinear drops a point. The capture code in run then repeats the player's
     * last direction and clears it.
     */
    private boolean shapeChanged;

    /**
     * The right wall sits at x = 62 and the bottom row at y = 98; these are the corners of the
     * starting boundary set in resetLevel.
     */
    private static final int BOUNDS_W = 62;          /* pixels wide  */
    private static final int BOUNDS_H = 98;          /* pixels high  */

    // ── Constructor ───────────────────────────────────────────────────────────

    public GameLoop(GameScreen canvas, ErixMIDlet erixMIDlet) {
    	
        this.midlet          = erixMIDlet;
        this.canvas         = canvas;
        this.sound          = new SoundManager(erixMIDlet);
        
        this.shapeChanged   = false;
        this.columns        = 8;
        this.repaintNeeded  = false;
        this.level         = 1;
        // Total cell area that percent is measured against; resetLevel copies it to remainingArea
        // for each level.
        this.totalArea     = 6138;
        this.remainingArea = totalArea;

        // The tracker gets this loop so it can read and change the shared game state.
        this.player        = new PathTracker(this);

        // All six pieces exist for the object's lifetime; resetLevel only changes how many are
        // active.
        this.pieces     = new Ball[6];
        for (int i = 0; i < 6; i++) this.pieces[i]   = new Ball(this);

        // Rows 0 to BOUNDS_H, that is 99 rows, so the bottom wall row 98 is inside the array.
        this.filled    = new byte[BOUNDS_H + 1][columns];
       
        // Starting capacity of 200 rows. buildEdgeList and updateBoundary replace these arrays
        // with copies 50 rows longer when a polygon needs more room.
        this.edges     = new short[200][3];
        
        this.outline    = new short[200][2];
        this.newOutline = new short[200][2];
        this.boundary  = new short[200][2];

        // Each list can hold all six pieces, because updateBoundary puts every active piece into
        // exactly one of them.
        this.pendingIds    = new byte[6];
        this.pendingCount  = 0;
        this.cutIds        = new byte[6];
        this.cutCount      = 0;
        this.shapeMode     = 0;

        // One slot each for up to 6 pieces, the player and four pillar codes. sortOrder reads one
        // entry past pieceCount + 4.
        this.order      = new byte[6 + 4 + 1]; /* pieces + enemies + player */
        // Slot layout: [0] phase (0 inactive, 1 growing, 2 shrinking), [1] left x, [2] bottom row
        // of a 10 by 6 box, [3] growth step, [4] frame counter toward the next step, [6] wait in
        // 1024 ms units before respawn, [7] elapsed units when the slot last vanished.
        this.pillars     = new int[4][8];
        this.invisibleTime   = 0;
        this.reversedTime    = 0;
        this.elapsed        = 0;
        this.timer       = 0;

        // -1 makes the first resetLevel choose the intro state 9.
        this.state        = -1;
        this.savedState   = -1;
        this.seedIndex     = (int)(System.currentTimeMillis () % 16L);
        
    }

    // ── Start game ────────────────────────────────────────────────────────────

    public final void startGame(int startSpeed) {

        // Any value but 3 starts a new game at that speed with 3 lives and no score. 3 continues:
        // speed, score and lives are kept, and the next extra life is set at the next multiple of
        // 10000 above the score; for example, 23456 gives 30000.
        if (startSpeed != 3) {
            this.speed      = (byte) startSpeed;
            this.score      = 0;
            this.lives      = 3;
            this.nextLifeScore  = 10000;
        } else {
            this.nextLifeScore = 10000 * (this.score / 10000 + 1);
        }

        // Cleared so that a later level clear can save the game again.
        stopped  = false;
        midlet.saveDisabled = false;

        // resetLevel reads seeds, so they must be set before this call.
        this.resetLevel();
       
        // Track 0 is started directly rather than through pendingEvent.
        sound.playTrack(0);
        // Each call starts a new thread running run; the loop ends only through stopped.
        new Thread(this).start();
    }

    // ── Level reset ───────────────────────────────────────────────────────────

    private void resetLevel() {
    	
        this.cutsMade = 0;
        // clearGrid empties rows 0 to 97; row 98 and the side walls are rewritten further down.
        this.clearGrid();
        
        this.percent = 0;
        this.targetPercent = 0;  
        this.remainingArea = this.totalArea;
 

        // Both pillar effects end on a new level, and their timers restart from 0.
        this.invisibleMode     = false;
        this.reversedMode = false;
        this.invisibleTime = 0;
        this.reversedTime = 0;

        // Every slot starts inactive at a random position. Slot i waits 5 + i units of 1024 ms
        // after it vanishes before it may spawn again, and [7] = 0 lets it spawn at once the first
        // time.
        for (byte i = 0; i < 4; i++) {
        	
            this.pillars[i][3] = 0;
           
            // randomRange(10, 54) gives 10 to 53 and randomRange(10, 89) gives 10 to 88.
            this.pillars[i][1] = randomRange(10,54);
            this.pillars[i][2] = randomRange(10,89); 
            this.pillars[i][0] = 0;
            this.pillars[i][4] = 0;
            this.pillars[i][5] = 0;
            this.pillars[i][6] = 5 + i;
            this.pillars[i][7] = 0;
      
        }

        this.elapsed   = 0;
        this.reversedMode    = false;
        this.invisibleMode     = false;

        // Targets cycle every four levels: level 1 needs 70, level 2 needs 75, level 3 needs 80,
        // level 4 needs 85, and level 5 needs 70 again.
        switch ((this.level - 1) % 4) {
        case 0:
        	targetPercent = 70;
        	break;
        case 1:	 
        	targetPercent = 75;
        	break;
        case 2:
        	targetPercent = 80;
        	break;
        case 3:
        	targetPercent = 85;
        	break;
        default:
        	break;
        }
       
        // One more piece every four levels: levels 1 to 4 have 1 and levels 21 to 24 have 6, the
        // size of pieces.
        pieceCount  = (level - 1) / 4 + 1;
        // Grows by 10 ms per block of four levels, so level 24 gives 130050.
        levelTime   = 130000 + (level - 1) / 4 * 10;
        // The player moves after stepDelay idle frames, so a higher speed value moves it less
        // often.
        player.stepDelay      = this.speed;
        player.stepCounter         = 0;

        // frames each piece waits between moves
        int startDelay = 2 - (level - 1) / 8;
        // Levels 1 to 8 give 2, levels 9 to 16 give 1, and levels 17 to 24 give 0, where pieces
        // move every frame.
        if (startDelay < 0) startDelay = 0;

        // init pieces
        for (int i = 0; i < this.pieceCount; i++) {
        	// kind comes from the level's row of patterns. moveWait 0 makes each piece wait its
        	// full delay before its first move.
        	this.pieces[i].kind          = this.patterns[level - 1][i];
        	this.pieces[i].moveDelay       = startDelay;
        	this.pieces[i].moveWait        = 0;
        }

        // place pieces at random spawn positions

        for (byte i = 0; i < this.pieceCount; i++) {
        	// seeds must be set before startGame, with four shorts per entry: column, row and the two
        	// setVelocity arguments. Entries are used cyclically, and seedIndex carries over
        	// between levels.
        	this.pieces[i].column = this.seeds[4 * this.seedIndex];
        	this.pieces[i].row = this.seeds[4 * this.seedIndex + 1];
                this.pieces[i].setVelocity(
                this.seeds[4 * this.seedIndex + 2],
                this.seeds[4 * this.seedIndex + 3]);
            // Pieces take draw slots 0 to pieceCount - 1 before sorting.
            this.order[i] = i;
            ++this.seedIndex;
            if (this.seedIndex >= this.seedCount) this.seedIndex = 0;
        }

        // A single piece needs no sorting.
        if (this.pieceCount > 1) this.sortPieces();

        // player and pillars follow the pieces in the draw order
        for (byte i = 0; i <= 4; i++) {
            // Draw order codes: 0 and up are piece indices, -1 is the player, and -2 to -5 are
            // pillars 3 to 0 (sortOrder adds 4 + 1).
            this.order[this.pieceCount + i] = (byte)(-(i + 1));
        }

        this.player.reset();

        // solid top and bottom rows, walls on the left and right
        for (int i = 0; i < this.columns; i++) {
        	// -1 sets all eight bits, so rows 0 and 98 are solid from x 0 to 63.
        	this.filled[0][i] = -1;
        	this.filled[BOUNDS_H][i] = -1;
        }
        for (int i = 0; i < BOUNDS_H; i++) {
        	// Bit 0 of byte 0 is x = 0, and 0x40, bit 6 of byte 7, is x = 62; these are the two
        	// side walls.
        	this.filled[i][0] |= 1;
        	this.filled[i][this.columns - 1] |= 0x40;
        }
        // 127 sets bits 0 to 6 of the last byte, x 56 to 62, so x = 63 stays clear in the top and
        // bottom rows as it does in the others.
        this.filled[0][this.columns - 1] = 127;
        this.filled[BOUNDS_H][this.columns - 1] = 127;
        this.gridReady   = true;
        // The player starts on the border with no held direction.
        player.onBorder         = true;	
        player.hasLast          = false;
        this.trailHit    = false;
        // Edge and polygon counts restart; the arrays keep their current size.
        this.edgeCount    = 0;
        this.outlineCount  = 0;
        
        this.newCount  = 0;
        
        // The open area starts as the full rectangle (0,0), (0,98), (62,98), (62,0), closed by
        // repeating (0,0) as a fifth point. buildEdgeList needs that repeated point to see the
        // closing edge.
        this.boundary[0][0] = 0;
        this.boundary[0][1] = 0;
        this.boundary[1][0] = 0;
        this.boundary[1][1] = BOUNDS_H;
        this.boundary[2][0] = BOUNDS_W;
        this.boundary[2][1] = BOUNDS_H;
        this.boundary[3][0] = BOUNDS_W;
        this.boundary[3][1] = 0;
        this.boundary[4][0] = 0;
        this.boundary[4][1] = 0;
        this.boundaryCount = 5;
        // There is no fill polygon until the first capture.
        this.trail       = null;
        this.trailCount       = 0;

  canvas.drawLayout(this.level);

  // The player starts in the middle of the bottom border row.
  player.column = 32;
  player.row = BOUNDS_H;

// on a new game or a new level, show the intro state first
if (this.state == 8 || this.state == -1) {
    this.state = 9;
} else {
    // A restart after a lost life (state 10) goes straight to play.
    this.state = 1;
}
        
  }

    /**
     * Bubble sort of the first pieceCount draw slots by ascending row, so pieces higher on the
     * screen are drawn first. sortOrder then keeps the full order, including the player and
     * pillars, during play.
     */
    private void sortPieces() {
        try {
            for (int i = pieceCount - 1; i >= 0; i--) {
                for (int j = 0; j < i; j++) {
                    byte idx1 = order[j];
                    byte idx2 = order[j + 1];
                    if (pieces[idx1].row > pieces[idx2].row) {
                        order[j] = order[j + 1];
                        order[j + 1] = idx1;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


	/**
	 * Frame loop. Each pass handles the current state, repaints, updates the effect timers and
	 * pillar spawns, then waits out the rest of 30 ms. It exits when stopped is set, and the code
	 * after the loop runs once.
	 */
	public final void run() {
        try {
            long totalTime = 0;

            while (!stopped) {

                // Read once per frame; the effect timers and elapsed are all measured from it.
                long startMs = System.currentTimeMillis();

                // State 1 is play. State 6 marks a capture in progress and keeps the pieces still.
                if (state == 1 || state == 6) {

                    // move the pieces, unless a capture is being processed
                    if (state != 6) {
                        try {
                            pieceLoop:
                            for (int pi = 0; pi < pieceCount; pi++) {
                                // a piece moves only after its delay has passed
                                if (pieces[pi].moveWait < pieces[pi].moveDelay) {
                                    pieces[pi].moveWait++;
                                    continue;
                                }
                                // Reached when moveWait equals moveDelay. With delay 2, moveWait
                                // goes 0, 1, 2 over three frames and the piece moves on the third;
                                // with delay 0 it moves every frame.
                                pieces[pi].moveWait = 0;
                                // two steps per frame
                                for (int move = 0; move < 2; move++) {

                                    // Phases 2 and 3 are timed. tick counts steps up to 7, then
                                    // phase 2 turns into 4 and phase 3 into 1, and tick restarts
                                    // at 0. Seven steps take about four frames at two steps a
                                    // frame.
                                    if (pieces[pi].phase == 3 || pieces[pi].phase == 2) {
                                        if (pieces[pi].tick < 7)
                                            pieces[pi].tick++;
                                    }

                                    if (pieces[pi].phase == 2 && pieces[pi].tick >= 7) {
                                        pieces[pi].tick = 0;
                                        pieces[pi].phase = 4;
                                    } else if (pieces[pi].phase == 3 && pieces[pi].tick >= 7) {
                                        pieces[pi].tick = 0;
                                        pieces[pi].phase = 1;
                                    }

                                    // The piece moves first and is checked afterwards, so the test
                                    // sees its new cell and bounce reacts to what it hit.
                                    pieces[pi].move();

                                    // Returns 0, 11, 12 or 13; 0 matches none of the branches
                                    // below, so the piece just keeps moving.
                                    int col = checkCollision(pi);

                                    if (col == 12) {
                                        // the piece hit the player or the player's path
                                        if (pieces[pi].phase == 4) {
                                            // A piece in phase 4 is set back to phase 1 when it
                                            // hits the player.
                                            pieces[pi].phase = 1;
                                        }
                                        loseLife();
                                        // One life a frame: the other pieces wait too, so a
                                        // second piece on the line costs no second life.
                                        break pieceLoop;

                                    } else if (col == 11) {
                                        // hit the filled area: bounce
                                        pieces[pi].bounce(1);

                                    } else if (col == 13 && !pieces[pi].halted) {
                                        // hit a pillar
                                        pieces[pi].bounce(2);
                                        // halted blocks repeat pillar bounces until checkCollision
                                        // clears it: on a player or fill hit, or on passing an
                                        // inactive pillar slot.
                                        pieces[pi].halted = true;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // a life was lost this frame
                    if (state == 5)
                        continue;

                    // Reached only when no life was lost to a piece this frame, because the
                    // continue above starts the next pass at once, skipping the player, the
                    // pillars, the repaint and the 30 ms wait; that pass runs the state 5 branch.
                    // pillarNearPlayer also records contactDirection and may toggle
                    // player.onPillar, so it is called on every play frame.
                    boolean blockedByPillar = this.pillarNearPlayer();
                    // The pillar stop is cancelled when player.contactDirection, the direction stored on first
                    // contact, lies on the other axis from lastDirection and player.onPillar is
                    // clear. ±1 moves along rows and ±2 along columns.
                    if (blockedByPillar && ((this.player.contactDirection == 1 || this.player.contactDirection == -1) && (this.player.lastDirection == -2 || this.player.lastDirection == 2)
                            && !this.player.onPillar || (this.player.contactDirection == -2 || this.player.contactDirection == 2) && (this.player.lastDirection == 1 || this.player.lastDirection == -1) && !this.player.onPillar)) {
                        // Example: contact made while moving along rows (contactDirection 1) and
                        // now moving along columns (lastDirection 2), with onPillar clear, lets
                        // the player leave the pillar.
                        blockedByPillar = false;
                    }

                    if (this.player.hasLast  && !blockedByPillar) {
                        // the player moves every 'speed' frames
                        try {
                            // Same pacing as the pieces: stepCounter rises each idle frame until
                            // it reaches stepDelay. With stepDelay 2 the player moves on every
                            // third frame, two cells at a time.
                            if (this.player.stepCounter >= this.player.stepDelay) {

                                this.player.stepCounter = 0;

                                for (int move = 0; move < 2; move++) {
                                    this.player.applyMove();
                                    // Tested after applyMove and before markVisited, so the new
                                    // cell is compared against the path as it was before this
                                    // step.
                                    if (this.player.hitsOwnPath()) {
                                        this.loseLife();
                                        break;
                                    }
                                    this.player.markVisited();
                                }

                                // A path crossing set state 5; as above, the rest of the frame and
                                // its wait are skipped.
                                if (state == 5)
                                    continue;

                                try {
                                    // Catches the player stepping onto a piece. The pieces' own
                                    // check earlier in the frame saw only the player's cell from
                                    // before this move.
                                    if (playerOnPiece()) {
                                        loseLife();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (!this.player.onBorder) {
                                    // A capture starts when a path drawn off the border
                                    // reaches a filled cell.
                                    if (this.playerCellFilled()) {
                                        // Order matters here. recordPosition completes the path that
                                        // updateBoundary reads, and updateBoundary sets trail for
                                        // buildEdges. The pieces are relocated only after the
                                        // fill, so they land on cells that are still clear.
                                        this.queueEvent(5);
                                        this.state = 6;
                                        ++this.cutsMade;
                                        this.player.recordPosition();
                                        this.player.hasLast = false;
                                        this.player.onBorder = true;
                                        this.updateBoundary();
                                        this.buildEdges();
                                        this.gridReady = true;
                                        // shapeMode 1 filled outline, so the pieces outside
                                        // newOutline (pendingIds) now sit on filled cells and are
                                        // moved. shapeMode 2 filled newOutline, so the pieces
                                        // inside it (cutIds) are moved.
                                        if (shapeMode == 1) this.assignPieces(this.pendingIds, this.pendingCount); else this.assignPieces(this.cutIds, this.cutCount);
                                        // lastCut is -1 when the two sides held different piece
                                        // counts. The filled polygon's area is then measured here:
                                        // outline for shapeMode 1, newOutline for shapeMode 2.
                                        if (this.lastCut == -1) {
                                            this.lastCut = shapeMode == 1 ? this.computeArea(this.outline, this.outlineCount) : this.computeArea(this.newOutline,
                                                    this.newCount);
                                        }
                                        // Adds to the score and may set state 7 for a cleared
                                        // level.
                                        this.updatePercent(this.lastCut);
                                        this.player.reset();
                                        if (this.shapeChanged) {
                                            // After removeCollinear changed a polygon, the held
                                            // direction is issued again through tryMove.
                                            this.player.tryMove(this.player.lastDirection);
                                            this.shapeChanged = false;
                                        }
                                        // A capture that cleared the level keeps state 7;
                                        // otherwise play resumes.
                                        if (this.state != 7 && this.state != 53) {
                                            this.state = 1;
                                        }
                                    }
                                } else if (this.player.lastDirection == 1 || this.player.lastDirection == -1) {
                                    // While on the border, reaching rangeLow or rangeHigh on the axis
                                    // of travel ends the move.
                                    if (this.player.row == this.player.rangeLow || this.player.row == this.player.rangeHigh) {
                                        this.player.hasLast = false;
                                        this.player.onBorder = true;
                                    }
                                } else if ((this.player.lastDirection == -2 || this.player.lastDirection == 2)
                                        && (this.player.column == this.player.rangeLow || this.player.column == this.player.rangeHigh)) {
                                    this.player.hasLast = false;
                                    this.player.onBorder = true;
                                }
                            } else {
                                // Not yet time to move, so the wait keeps counting up.
                                ++this.player.stepCounter;
                            }
                        } catch (Exception ex) {
                        }
                    }

                    // Pillar life cycle, run for all four slots. Phase 1 raises [3] by one every 8
                    // frames. Once [3] has reached 5, the slot turns to phase 2 and lowers [3]
                    // every 8 frames, and below 0 it goes inactive. Starting from 0, that is 40
                    // frames growing and 48 shrinking.
                    for (int i = 0; i < 4; ++i) {
                        if (this.pillars[i][0] == 1 && this.pillars[i][3] >= 5) {
                            this.pillars[i][4] = 0;
                            this.pillars[i][0] = 2;
                        }
                        if (this.pillars[i][0] == 1) {
                            this.pillars[i][4]++;
                            if (this.pillars[i][4] >= 8) {
                                this.pillars[i][3]++;
                                this.pillars[i][4] = 0;
                            }
                        } else if (this.pillars[i][0] == 2) {
                            this.pillars[i][4]++;
                            if (this.pillars[i][4] >= 8) {
                                this.pillars[i][3]--;
                                this.pillars[i][4] = 0;
                            }
                            if (this.pillars[i][3] < 0) {
                                this.pillars[i][0] = 0;
                                this.pillars[i][4] = 0;
                                // Any vanishing pillar clears the player's stored contact and
                                // onPillar. [7] records the time, so the slot waits [6] units
                                // before it respawns.
                                this.player.contactDirection = 0;
                                this.pillars[i][7] = (int) (this.elapsed >> 10);
                                if (this.player.onPillar) {
                                    this.player.onPillar = false;
                                }
                            }
                        }
                    }
                    // One bubble pass per frame keeps the draw order close to row order as things
                    // move.
                    this.sortOrder();
                    this.player.busy = false;
                } else if (state == 8) {
                    // advance to the next level
                    if (level < 24) {
                        // resetLevel sees state 8 and so enters the intro state 9 for the new
                        // level.
                        level++;
                        resetLevel();
                    } else {
                        // After level 24 there is no further level: state 53 queues event 1 and
                        // later becomes state 3.
                        state = 53;
                        queueEvent(1);
                    }
                } else if (state == 10) {
                    // Restart after a lost life: after 31 frames resetLevel rebuilds the same
                    // level and, since state is 10, goes straight to play.
                    timer++;
                    if (timer > 30) {
                        timer = 0;
                        resetLevel();
                    }
                } else if (state != 2) {
                    // Level cleared: after 34 frames, state 8 loads the next level.
                    if (state == 7) {
                        timer++;
                        if (timer > 33) {
                            timer = 0;
                            state = 8;
                        }
                    } else if (state == 53) {
                        // Same 34-frame wait after the last level, then state 3 starts the final
                        // 41-frame wait.
                        timer++;
                        if (timer > 33) {
                            timer = 0;
                            state = 3;
                        }
                    } else if (state == 5) {
                        // With no lives left, event 2 is queued and state 4 begins the 41-frame
                        // game-over wait.
                        if (lives <= 0) {
                            queueEvent(2);
                            state = 4;
                            repaintNeeded = true;
                        } else {
                            // Queued on the frame where timer is 1, which is the second frame of
                            // state 5 when timer starts at 0.
                            if (timer == 1) {
                                queueEvent(4);
                            }
                            timer++;
                            if (timer > 33) {
                                timer = 0;
                                state = 10;
                            }
                        }
                    } else if (state == 4 || state == 3) {
                        // After 41 frames, stopped ends the loop and the code after it runs.
                        timer++;
                        if (timer > 40) {
                            timer = 0;
                            stopped = true;
                        }
                    } else if (state == 9) {
                        // Intro: 34 frames pass before play starts.
                        timer++;
                        if (timer > 33) {
                            timer = 0;
                            state = 1;
                        }
                    }
                }

                // States 8 and 10 only rebuild the level, so that frame neither repaints nor plays
                // a sound.
                if (this.state != 10 && this.state != 8) {
                    canvas.repaint();
                    canvas.serviceRepaints();
                    if (this.pendingEvent != 99) {
                        // At most one queued track plays per frame, after the repaint.
                        this.sound.playTrack(this.pendingEvent);
                        this.pendingEvent = 99;
                    }
                }

                if (invisibleMode && state != 2) {
                    // The time is measured before the wait at the end of the frame, so these
                    // timers count only frame work, not the padding up to 30 ms. Paused frames add
                    // nothing. Invisible mode lasts 15000 ms and reversed mode 16000 ms.
                    this.invisibleTime += System.currentTimeMillis() - startMs;
                    if (this.invisibleTime >= 15000) {
                        this.invisibleTime = 0;
                        this.invisibleMode = false;
                        // All six pieces are updated, not only the first pieceCount. Pieces for
                        // which canvas.isNearEnemy returns true go to phase 1; the others go to
                        // phase 3, which the move code turns into 1 after seven steps.
                        byte bIdx = 0;
                        while (true) {
                            byte b = bIdx;
                            if (bIdx >= this.pieces.length)
                                break;
                            if (this.canvas.isNearEnemy(b)) {
                                this.pieces[b].phase = 1;
                            } else {
                                this.pieces[b].phase = 3;
                            }
                            bIdx = (byte) (b + 1);
                        }
                    }
                }
                if (this.reversedMode && this.state != 2) {
                    // Measured the same way as invisibleTime: frame work only, and nothing while
                    // paused.
                    this.reversedTime += System.currentTimeMillis() - startMs;
                    if (this.reversedTime >= 16000L) {
                        this.reversedMode = false;
                        this.reversedTime = 0L;
                    }
                }
                if (this.state == 1) {
                    // elapsed stops growing once it reaches 3600000 ms.
                    if (this.elapsed < 3600000L) {
                        this.elapsed += System.currentTimeMillis() - startMs;
                    }
                    // Recomputed on every play frame from elapsed and the distance left to the
                    // target.
                    this.pillarCount = this.choosePillarCount();
                    for (int pillar = 0; pillar < this.pillarCount; ++pillar) {
                        // A slot spawns only while inactive, and only if it was never removed or
                        // more than [6] seconds (1024 ms units) have passed since. A failed
                        // placement is retried on the next frame.
                        if (((this.elapsed >> 10) - this.pillars[pillar][7] <= this.pillars[pillar][6] && this.pillars[pillar][7] != 0) || this.pillars[pillar][0] != 0)
                            continue;
                        // spawnPillar writes [1] and [2] only when it finds room. On failure the
                        // slot stays inactive and is tried again next frame.
                        if (!this.spawnPillar(pillar))
                            continue;
                        this.pillars[pillar][0] = 1;
                        this.pillars[pillar][4] = 0;
                    }
                }
                long currentTime = System.currentTimeMillis();

                totalTime = currentTime - startMs;
                
                try {
                    // Example: 12 ms of work waits 18 ms more, while a frame of 30 ms or more only
                    // yields.
                    if (totalTime < 30L) {
                        synchronized (this) {
                            wait (30 - totalTime);
                        }
                        continue;
                    }
                    Thread.yield();
                } catch (InterruptedException interruptedException) {}
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        /* end-of-run: persist or clean up */
        if (this.state == 4 || this.state == 3) {
            // After a game ends the saved game is checked. state is then set to -1, so the next
            // startGame begins with the intro.
            this.midlet.checkSavedGame();
        }

        this.state = -1;

    }


    /**
     * A single bubble pass over pieceCount + 5 draw slots (pieces, player and four pillars),
     * comparing each slot with the next by row: the piece row, the player row or the pillar bottom
     * row [2]. Inactive pillars keep their last row and stay in the order.
     */
    private void sortOrder() {
        try {
            int rowA = 0;
            int rowB = 0;
            // n stops at pieceCount + 3, so n + 1 reaches the last slot, pieceCount + 4.
            for (int n = 0; n < this.pieceCount + 4; n++) {
                if (this.order[n] == -1) {
                    rowA = this.player.row;
                } else if (this.order[n] <= -2) {
                    // Pillar code v maps to pillars[v + 5]: -2 is pillar 3 and -5 is pillar 0.
                    rowA = this.pillars[this.order[n] + 4 + 1][2];
                } else {
                    rowA = this.pieces[this.order[n]].row;
                }
                if (this.order[n + 1] == -1) {
                    rowB = this.player.row;
                } else if (this.order[n + 1] <= -2) {
                    rowB = this.pillars[this.order[n + 1] + 4 + 1][2];
                } else {
                    rowB = this.pieces[this.order[n + 1]].row;
                }
                if (rowA > rowB) {
                    byte b = this.order[n];
                    this.order[n] = this.order[n + 1];
                    this.order[n + 1] = b;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 for no contact, 11 for a filled cell, 12 for the player or the player's visited
     * path, 13 for a pillar. The first match wins in that order, and player checks are skipped
     * while player.onPillar is set.
     */
    private int checkCollision(final int index) {
        // Player checks run only while the player is off a pillar, so a player on a pillar cannot
        // be hit.
        int result = 0;
        if (!this.player.onPillar) {
            if (this.pieces[index].column == this.player.column && this.pieces[index].row == this.player.row) {
                return 12;
            }

            try {
                final int row = this.pieces[index].row;
                // x = 37 gives byte 4 and bit 5 of the visited row.
                final int byteColumn = this.pieces[index].column >> 3;
                final int bit = this.pieces[index].column % 8;
                // Each case masks the visited byte with the matching PathTracker bit constant, the
                // same test that isSetBit makes on filled.
                byte element = this.player.visited[row][byteColumn];
                switch (bit) {
                    case 0: {
                        byte masked = (byte) (element & PathTracker.bit0);
                        if (masked == PathTracker.bit0) {
                            result = 12;
                        }
                        break;
                    }

                    case 1: {
                        byte masked = (byte) (element & PathTracker.bit1);
                        if (masked == PathTracker.bit1) {
                            result = 12;
                        }
                        break;
                    }

                    case 2: {
                        byte masked = (byte) (element & PathTracker.bit2);
                        if (masked == PathTracker.bit2) {
                            result = 12;
                        }
                        break;
                    }

                    case 3: {
                        byte masked = (byte) (element & PathTracker.bit3);
                        if (masked == PathTracker.bit3) {
                            result = 12;
                        }
                        break;
                    }

                    case 4: {
                        byte masked = (byte) (element & PathTracker.bit4);
                        if (masked == PathTracker.bit4) {
                            result = 12;
                        }
                        break;
                    }

                    case 5: {
                        byte masked = (byte) (element & PathTracker.bit5);
                        if (masked == PathTracker.bit5) {
                            result = 12;
                        }
                        break;
                    }

                    case 6: {
                        byte masked = (byte) (element & PathTracker.bit6);
                        if (masked == PathTracker.bit6) {
                            result = 12;
                        }
                        break;
                    }

                    case 7: {
                        byte masked = (byte) (element & PathTracker.bit7);
                        if (masked == PathTracker.bit7) {
                            result = 12;
                        }
                        break;
                    }

                    default:
                        break;
                }
            } catch (Exception ex) {}

            // A path hit also releases halted, so the next pillar contact can bounce again.
            if (result != 0) {
                this.trailHit = true;
                this.pieces[index].halted = false;
                return result;
            }
        }
        try {
            final int row = this.pieces[index].row;
            final int column = this.pieces[index].column;
            // A filled cell also clears halted before the pillar scan is skipped.
            if (isSetBit(this.filled, row, column >> 3, column % 8)) {
                result = 11;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result != 0) {
            this.pieces[index].halted = false;
            return result;
        }
        // Scans the pillar slots below pillarCount. An inactive slot clears halted. The first
        // active pillar whose 10 by 6 box (x to x + 10, y - 6 to y, edges included) contains the
        // piece and whose [3] exceeds 1 ends the scan with 13.
        for (int l = 0; l < this.pillarCount; ++l) {
            if (this.pillars[l][0] == 0) {
                if (this.pillars[l][0] == 0) {
                    this.pieces[index].halted = false;
                }
            } else if (overlaps(this.pieces[index].column, this.pieces[index].row, 0, 0, this.pillars[l][1], this.pillars[l][2] - 6, 10, 6) && this.pillars[l][3] > 1) {
                // A pillar counts only once its [3] exceeds 1.
                result = 13;
                // First pillar contact while neither effect runs: an even second of elapsed (1024
                // ms units) sets invisibleMode and puts every piece in phase 2. An odd second sets
                // reversedMode.
                if (!GameLoop.reversedMode && !GameLoop.invisibleMode) {
                    if ((this.elapsed >> 10) % 2L == 0L) {
                        GameLoop.invisibleMode = true;
                        byte pieceIdx = 0;
                        while (true) {
                            final byte current = pieceIdx;
                            if (pieceIdx >= this.pieces.length) {
                                break;
                            }
                            this.pieces[current].phase = 2;
                            pieceIdx = (byte) (current + 1);
                        }
                    } else {
                        GameLoop.reversedMode = true;
                    }
                    // Either way, only the first matching pillar counts.
                    break;
                }
                break;
            }
        }
        return result;
    }

    private boolean playerOnPiece() {
        boolean b = false;
        // Exact cell match against the first pieceCount pieces only.
        for (int i = 0; i < this.pieceCount; ++i) {
            if (this.pieces[i].column == this.player.column && this.pieces[i].row == this.player.row) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Tests the player point against each active pillar box, shifted 2 left. The first pillar
     * touched decides: contactDirection keeps the first contact direction, and player.onPillar is toggled when
     * [3] is at most 1.
     */
    private boolean pillarNearPlayer() {
        boolean near = false;
        int next = 0;
        while (true) {
            final int pillar = next;
            if (next >= this.pillarCount) {
                break;
            }
            // The box here runs from x - 2 to x + 8 and from row y - 6 to y, edges included.
            if (this.pillars[pillar][0] != 0 && overlaps(this.player.column, this.player.row, 0, 0, this.pillars[pillar][1] - 2, this.pillars[pillar][2] - 6, 10, 6)) {
                int contactDirection = this.player.contactDirection;
                // Overwritten only when it holds no direction, for example after a pillar vanishes
                // and run resets it to 0.
                if (contactDirection != 1 && contactDirection != -1 && contactDirection != -2 && contactDirection != 2) {
                    this.player.contactDirection = this.player.lastDirection;
                }
                // Only while [3] is at most 1: a growing pillar sets onPillar and records its
                // slot, and a shrinking one clears onPillar.
                if (this.pillars[pillar][3] <= 1 && this.pillars[pillar][0] == 1 && !this.player.onPillar) {
                    this.player.onPillar = true;
                    this.player.pillarIndex = pillar;
                } else if (this.pillars[pillar][3] <= 1 && this.pillars[pillar][0] == 2 && this.player.onPillar) {
                    this.player.onPillar = false;
                }
                near = true;
                break;
            }
            next = pillar + 1;
        }
        return near;
    }

    /**
     * Boxes are closed at both ends. On each axis, the box that starts lower must reach the
     * other's start. Example: point (10, 5) of size 0 against a box at x 8 with width 10: since 10
     * > 8, the test is 10 <= 18, so the x axis overlaps.
     */
    private static boolean overlaps(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        boolean b;
        if (x1 <= x2) {
            b = (x1 + w1 >= x2);
        } else {
            b = (x1 <= x2 + w2);
        }
        if (b) {
            if (y1 <= y2) {
                b = (y1 + h1 >= y2);
            } else {
                b = (y1 <= y2 + h2);
            }
        }
        return b;
    }

    private void loseLife() {
    	// lives may reach 0 here; the state 5 branch decides between a restart and game over.
    	// messageDrawn is cleared so the canvas draws its message again.
    	lives--;
        state = 5;
        canvas.messageDrawn = false;
    }

    private void queueEvent(final int pendingEvent) {
        // Lower codes win. If 5 (capture) and 3 (level cleared) are queued in one frame, 3 plays.
        if (pendingEvent < this.pendingEvent) {
            this.pendingEvent = pendingEvent;
        }
    }

    private boolean spawnPillar(final int pillar) {
        // Start x is 8 to 54 and start y is 8 to 89. Steps point toward the centre: x > 32 steps
        // left by 3, and y > 49 steps up by 6.
        int startX = this.randomRange(8, 55);
        final int startY = this.randomRange(8, 90);
        int stepX = (startX > 32) ? -3 : 3;
        int stepY = (startY > 49) ? -6 : 6;
        boolean placed = false;
        int next = startY;
        // Rows are visited from startY toward the centre. At each row, placePillar tries x toward
        // the centre first, then away. Rows below 6 cannot hold the 6-row box, and row 99 is past
        // the bitmap.
        while (true) {
            final int y = next;
            if (next < 6 || y >= 99) {
                break;
            }
            if ((placed = this.placePillar(startX, y, pillar, stepX)) || (placed = this.placePillar(startX, y, pillar, stepX * -1))) {
                break;
            }
            next = y + stepY;
        }
        // If nothing was found, the same search runs from startY in the other vertical direction.
        if (!placed) {
            stepY *= -1;
            int nextBack = startY;
            while (true) {
                final int y = nextBack;
                if (nextBack < 6 || y >= 99) {
                    break;
                }
                if ((placed = this.placePillar(startX, y, pillar, stepX)) || (placed = this.placePillar(startX, y, pillar, stepX * -1))) {
                    break;
                }
                nextBack = y + stepY;
            }
        }
        return placed;
    }

    private boolean placePillar(final int startX, final int y, final int pillar, final int step) {
        boolean rowFull = true;
        for (int i = 0; i < 8; ++i) {
            if (this.filled[y][i] != 255) {
                rowFull = false;
                break;
            }
        }
        if (rowFull) {
            return false;
        }
        int next = startX;
        while (true) {
            final int x = next;
            // x stays within 0 to 52, so the box's right edge x + 10 is at most 62.
            if (next < 0 || x > 52) {
                return false;
            }
            // Probes the box edges and centre, then the points of a diamond, then points near the
            // corners. The last check requires no overlap with another active pillar.
            if (!this.isFilled(x, y - 3) && !this.isFilled(x + 10, y - 3) && !this.isFilled(x + 5, y - 6) && !this.isFilled(x + 5, y) && !this.isFilled(x + 5, y - 3)) {
                boolean blocked = false;
                int dx = 0;
                int dy = 0;
                // Runs twice, with dx 2 and 4 and dy 1 and 2. At x = 10, y = 50 it probes (13,45),
                // (17,45), (13,49) and (17,49), then (11,46), (19,46), (11,48) and (19,48).
                do {
                    dx += 2;
                    dy++;
                    if (this.isFilled(x + 5 - dx, y - 6 + dy) || this.isFilled(x + 5 + dx, y - 6 + dy) || this.isFilled(x + 5 - dx, y - dy) || this.isFilled(x + 5 + dx, y - dy)) {
                        blocked = true;
                        break;
                    }
                } while (dx <= 2);
                if (!blocked) {
                    // Points one column in from each side, two rows off the middle row: at x = 10,
                    // y = 50 these are (11,45), (11,49), (19,45) and (19,49).
                    if (this.isFilled(x + 1, y - 3 - 2) || this.isFilled(x + 1, y - 3 + 2) || this.isFilled(x + 10 - 1, y - 3 - 2) || this.isFilled(x + 10 - 1, y - 3 + 2)) {
                        blocked = true;
                    }
                    // On success the candidate becomes the slot's position; phase and counters are
                    // set by the caller.
                    if (!blocked && this.noPillarAt(pillar, x, y)) {
                        this.pillars[pillar][1] = x;
                        this.pillars[pillar][2] = y;
                        return true;
                    }
                }
            }
            next = x + step;
        }
    }

    private boolean isFilled(final int x, final int y) {
        // Same byte and bit layout as filled: x = 13 reads bit 5 of byte 1. There is no bounds
        // check here; placePillar's limits keep every probe within rows 0 to 98 and x 0 to 62.
        final int byteColumn = x >> 3;
        final int bit = x % 8;
        boolean b = false;
        byte element = this.filled[y][byteColumn];
        // For bit 7 the byte mask is -128. The AND and the comparison both use that signed value,
        // so the test still holds.
        final byte mask = (byte) (1 << bit);
        if ((element &= mask) == mask) {
            b = true;
        }
        return b;
    }

    private boolean noPillarAt(final int pillar, final int x, final int y) {
        boolean b = true;
        // Tests the candidate box x to x + 10, y - 6 to y, against every other active slot's box;
        // touching edges count as overlap.
        for (int i = 0; i < 4; ++i) {
            if (i != pillar && this.pillars[i][0] != 0 && overlaps(x, y - 6, 10, 6, this.pillars[i][1], this.pillars[i][2] - 6, 10, 6)) {
                b = false;
                break;
            }
        }
        return b;
    }

    private boolean playerCellFilled() {
        // True when the player's cell is set in filled. On an off-border path, this means the path
        // has met captured area or a wall.
        return isSetBit(this.filled, this.player.row, this.player.column >> 3, this.player.column % 8);
    }

    /**
     * Tests one bit of array[row][byteColumn] against the PathTracker bit constants. An index out
     * of range is caught and reads as false, and a bit outside 0 to 7 also gives false.
     */
    public static boolean isSetBit(final byte[][] array, final int row, final int byteColumn, final int bit) {
        boolean b = false;
        try {
            final byte element = array[row][byteColumn];
            switch (bit) {
                case 0: {
                    byte masked = (byte) (element & PathTracker.bit0);
                    if (masked == PathTracker.bit0) {
                        b = true;
                    }
                    break;
                }
                case 1: {
                    byte masked = (byte) (element & PathTracker.bit1);
                    if (masked == PathTracker.bit1) {
                        b = true;
                    }
                    break;
                }
                case 2: {
                    byte masked = (byte) (element & PathTracker.bit2);
                    if (masked == PathTracker.bit2) {
                        b = true;
                    }
                    break;
                }
                case 3: {
                    byte masked = (byte) (element & PathTracker.bit3);
                    if (masked == PathTracker.bit3) {
                        b = true;
                    }
                    break;
                }
                case 4: {
                    byte masked = (byte) (element & PathTracker.bit4);
                    if (masked == PathTracker.bit4) {
                        b = true;
                    }
                    break;
                }
                case 5: {
                    byte masked = (byte) (element & PathTracker.bit5);
                    if (masked == PathTracker.bit5) {
                        b = true;
                    }
                    break;
                }
                case 6: {
                    byte masked = (byte) (element & PathTracker.bit6);
                    if (masked == PathTracker.bit6) {
                        b = true;
                    }
                    break;
                }
                case 7: {
                    byte masked = (byte) (element & PathTracker.bit7);
                    if (masked == PathTracker.bit7) {
                        b = true;
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Splits the open area along the finished path, whose first and last points lie on boundary.
     * outline is the boundary with the path put in place of the stretch between the two ends.
     * newOutline is the path closed by that stretch. The side with fewer pieces is filled, or on a
     * tie the smaller area, and the other side becomes the new boundary.
     */
    private void updateBoundary() {
        final short startX = this.player.path[0][0];
        final short startY = this.player.path[0][1];
        final short endX = this.player.path[this.player.pathLength - 1][0];
        final short endY = this.player.path[this.player.pathLength - 1][1];
        int startBefore = -1;
        int startAfter = -1;
        int endBefore = -1;
        int endAfter = -1;
        boolean reversed = false;
        boolean onCorner = false;
        int found = 0;
        // Walks the boundary edges to locate each path end, either on vertex i (onCorner) or
        // strictly inside edge i to i + 1; the Before and After indices are the boundary points
        // just outside each end. Example on the starting rectangle with path (32,98), (32,50),
        // (62,50): the start lies inside edge 1, giving startBefore 1 and startAfter 2; the end
        // lies inside edge 2, giving endBefore 2 and endAfter 3; the path is not reversed.
        for (int i = 0; i < this.boundaryCount - 1; ++i) {
            if (startX == this.boundary[i][0] && startY == this.boundary[i][1]) {
                // A start on vertex i is bracketed by points i - 1 and i + 1.
                startBefore = i - 1;
                startAfter = i + 1;
                found++;
                onCorner = true;
            }
            if (endX == this.boundary[i][0] && endY == this.boundary[i][1]) {
                endBefore = i - 1;
                endAfter = i + 1;
                if (found == 0) {
                    reversed = true;
                }
                found++;
                onCorner = true;
            }
            if (found == 2) {
                break;
            }
            if (this.boundary[i][0] == this.boundary[i + 1][0]) {
                // vertical boundary segment
                final int maxY = (this.boundary[i][1] > this.boundary[i + 1][1]) ? this.boundary[i][1] : this.boundary[i + 1][1];
                final int minY = (this.boundary[i][1] < this.boundary[i + 1][1]) ? this.boundary[i][1] : this.boundary[i + 1][1];
                if (startX == this.boundary[i][0] && startY > minY && startY < maxY) {
                    startBefore = i;
                    startAfter = i + 1;
                    found++;
                }
                if (endX == this.boundary[i][0] && endY > minY && endY < maxY) {
                    endAfter = i + 1;
                    endBefore = i;
                    if (found == 0) {
                        reversed = true;
                    }
                    found++;
                }
                // If both ends lie on this same vertical edge and the end falls between the edge's
                // first vertex and the start, the walk meets the end first, so reversed is set.
                if (startX == endX && startBefore != -1) {
                    final int high = (this.boundary[startBefore][1] > startY) ? this.boundary[startBefore][1] : startY;
                    final int low = (this.boundary[startBefore][1] < startY) ? this.boundary[startBefore][1] : startY;
                    if (endY > low && endY < high) {
                        reversed = true;
                    }
                }
            } else if (this.boundary[i][1] == this.boundary[i + 1][1]) {
                // horizontal boundary segment
                final int maxX = (this.boundary[i][0] > this.boundary[i + 1][0]) ? this.boundary[i][0] : this.boundary[i + 1][0];
                final int minX = (this.boundary[i][0] < this.boundary[i + 1][0]) ? this.boundary[i][0] : this.boundary[i + 1][0];
                if (startY == this.boundary[i][1] && startX > minX && startX < maxX) {
                    startBefore = i;
                    startAfter = i + 1;
                    found++;
                }
                if (endY == this.boundary[i][1] && endX > minX && endX < maxX) {
                    endAfter = i + 1;
                    endBefore = i;
                    if (found == 0) {
                        reversed = true;
                    }
                    found++;
                }
                // The same test for two ends on one horizontal edge.
                if (startY == endY && startBefore != -1) {
                    final int high = (this.boundary[startBefore][0] > startX) ? this.boundary[startBefore][0] : startX;
                    final int low = (this.boundary[startBefore][0] < startX) ? this.boundary[startBefore][0] : startX;
                    if (endX > low && endX < high) {
                        reversed = true;
                    }
                }
            }
            if (found == 2) {
                break;
            }
        }
        try {
            this.outlineCount = 0;
            // outline begins with boundary points 0 up to the Before index of whichever end the
            // walk meets first.
            if (reversed) {
                if (endBefore >= this.outline.length) {
                    this.outline = expandPairs(this.outline, 2);
                }
                for (int k = 0; k <= endBefore; ++k) {
                    this.outline[this.outlineCount][0] = this.boundary[k][0];
                    this.outline[this.outlineCount][1] = this.boundary[k][1];
                    ++this.outlineCount;
                }
            } else {
                if (startBefore >= this.outline.length) {
                    this.outline = expandPairs(this.outline, 2);
                }
                for (int k = 0; k <= startBefore; ++k) {
                    this.outline[this.outlineCount][0] = this.boundary[k][0];
                    this.outline[this.outlineCount][1] = this.boundary[k][1];
                    ++this.outlineCount;
                }
            }
            this.newCount = 0;
            if (reversed) {
                final int length = this.player.pathLength;
                // A reversed path is copied backwards, so it runs from the first end the boundary
                // meets to the second.
                if (length - 1 - 0 >= this.outline.length - this.outlineCount) {
                    this.outline = expandPairs(this.outline, 2);
                }
                if (length - 1 - 0 >= this.newOutline.length - this.newCount) {
                    this.newOutline = expandPairs(this.newOutline, 2);
                }
                for (int k = length - 1; k >= 0; --k) {
                    this.outline[this.outlineCount][0] = this.player.path[k][0];
                    this.outline[this.outlineCount][1] = this.player.path[k][1];
                    ++this.outlineCount;
                    this.newOutline[this.newCount][0] = this.player.path[k][0];
                    this.newOutline[this.newCount][1] = this.player.path[k][1];
                    ++this.newCount;
                }
            } else {
                final int length = this.player.pathLength;
                if (length - 0 >= this.outline.length - this.outlineCount) {
                    this.outline = expandPairs(this.outline, 2);
                }
                if (length - 0 >= this.newOutline.length - this.newCount) {
                    this.newOutline = expandPairs(this.newOutline, 2);
                }
                for (int k = 0; k < length; ++k) {
                    this.outline[this.outlineCount][0] = this.player.path[k][0];
                    this.outline[this.outlineCount][1] = this.player.path[k][1];
                    ++this.outlineCount;
                    this.newOutline[this.newCount][0] = this.player.path[k][0];
                    this.newOutline[this.newCount][1] = this.player.path[k][1];
                    ++this.newCount;
                }
            }
            // Then come the boundary points after the second end, through the repeated closing
            // point. In the example, outline becomes (0,0), (0,98), (32,98), (32,50), (62,50),
            // (62,0), (0,0).
            if (reversed) {
                if (this.boundaryCount - startAfter >= this.outline.length - this.outlineCount) {
                    this.outline = expandPairs(this.outline, 2);
                }
                for (int k = startAfter; k < this.boundaryCount; ++k) {
                    this.outline[this.outlineCount][0] = this.boundary[k][0];
                    this.outline[this.outlineCount][1] = this.boundary[k][1];
                    ++this.outlineCount;
                }
            } else {
                if (this.boundaryCount - endAfter >= this.outline.length - this.outlineCount) {
                    this.outline = expandPairs(this.outline, 2);
                }
                for (int k = endAfter; k < this.boundaryCount; ++k) {
                    this.outline[this.outlineCount][0] = this.boundary[k][0];
                    this.outline[this.outlineCount][1] = this.boundary[k][1];
                    ++this.outlineCount;
                }
            }
            // newOutline then runs back along the boundary between the two ends. In the example
            // this adds boundary[2] = (62,98), and the closing copy of (32,98) follows.
            if (reversed) {
                if (startBefore - endAfter + 1 >= this.newOutline.length - this.newCount) {
                    this.newOutline = expandPairs(this.newOutline, 2);
                }
                for (int k = startBefore; k >= endAfter; --k) {
                    this.newOutline[this.newCount][0] = this.boundary[k][0];
                    this.newOutline[this.newCount][1] = this.boundary[k][1];
                    ++this.newCount;
                }
            } else {
                if (endBefore - startAfter + 1 >= this.newOutline.length - this.newCount) {
                    this.newOutline = expandPairs(this.newOutline, 2);
                }
                for (int k = endBefore; k >= startAfter; --k) {
                    this.newOutline[this.newCount][0] = this.boundary[k][0];
                    this.newOutline[this.newCount][1] = this.boundary[k][1];
                    ++this.newCount;
                }
            }
            // close the polygon
            this.newOutline[this.newCount][0] = this.newOutline[0][0];
            this.newOutline[this.newCount][1] = this.newOutline[0][1];
            ++this.newCount;
            // Only a path end on a vertex can leave three points in a line, so only then are such
            // points removed, repeating while removeCollinear reports another run.
            if (onCorner) {
                while (this.removeCollinear()) {}
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        int area;
        this.pendingCount = 0;
        this.cutCount = 0;
        // Every active piece goes into exactly one list: cutIds if it lies on or inside
        // newOutline, pendingIds otherwise.
        for (int k = 0; k < this.pieceCount; ++k) {
            boolean inside = false;
            final int column = this.pieces[k].column;
            final int row = this.pieces[k].row;
            // pieces lying on an edge of the new outline
            for (int l = 0; l < this.newCount; ++l) {
                int next = l + 1;
                if (next == this.newCount) {
                    next = 0;
                }
                if (this.newOutline[l][0] == this.newOutline[next][0]) {
                    if (column == this.newOutline[l][0]) {
                        final int maxY = (this.newOutline[l][1] > this.newOutline[next][1]) ? this.newOutline[l][1] : this.newOutline[next][1];
                        final int minY = (this.newOutline[l][1] < this.newOutline[next][1]) ? this.newOutline[l][1] : this.newOutline[next][1];
                        if (row >= minY && row <= maxY) {
                            this.cutIds[this.cutCount] = (byte) k;
                            ++this.cutCount;
                            inside = true;
                            break;
                        }
                    }
                } else if (this.newOutline[l][1] == this.newOutline[next][1] && row == this.newOutline[l][1]) {
                    final int maxX = (this.newOutline[l][0] > this.newOutline[next][0]) ? this.newOutline[l][0] : this.newOutline[next][0];
                    final int minX = (this.newOutline[l][0] < this.newOutline[next][0]) ? this.newOutline[l][0] : this.newOutline[next][0];
                    if (column >= minX && column <= maxX) {
                        this.cutIds[this.cutCount] = (byte) k;
                        ++this.cutCount;
                        inside = true;
                        break;
                    }
                }
            }
            if (!inside) {
                // point-in-polygon test by counting crossings
                for (int l = 0; l < this.newCount; ++l) {
                    int next = l + 1;
                    if (next == this.newCount) {
                        next = 0;
                    }
                    // For a vertical edge the x difference is 0, so the crossing x is the edge's
                    // own x. A horizontal edge fails the half-open row test and is never counted.
                    // Example: piece (40,70) against the example newOutline crosses only the edge
                    // at x = 32, once, so it is inside.
                    if (((this.newOutline[l][1] < row && this.newOutline[next][1] >= row) || (this.newOutline[next][1] < row && this.newOutline[l][1] >= row)) && this.newOutline[l][0] + (row - this.newOutline[l][1]) / (this.newOutline[next][1] - this.newOutline[l][1]) * (this.newOutline[next][0] - this.newOutline[l][0]) < column) {
                        inside = !inside;
                    }
                }
                if (inside) {
                    this.cutIds[this.cutCount] = (byte) k;
                    ++this.cutCount;
                } else {
                    this.pendingIds[this.pendingCount] = (byte) k;
                    ++this.pendingCount;
                }
            }
        }
        // Equal counts: the areas decide. Example: a newOutline area of 1440 against remainingArea
        // 6138 leaves 4698, which is at least 1440, so newOutline is filled and outline becomes
        // the boundary.
        if (this.pendingCount == this.cutCount) {
            final int computeArea = this.computeArea(this.newOutline, this.newCount);
            final int rest = this.remainingArea - computeArea;
            if (rest >= computeArea) {
                this.trail = this.newOutline;
                this.trailCount = this.newCount;
                if (this.outlineCount >= this.boundary.length) {
                    this.boundary = expandPairs(this.boundary, 2);
                }
                for (int k = 0; k < this.outlineCount; ++k) {
                    this.boundary[k][0] = this.outline[k][0];
                    this.boundary[k][1] = this.outline[k][1];
                }
                this.boundaryCount = this.outlineCount;
                this.shapeMode = 2;
                area = computeArea;
            } else {
                this.trail = this.outline;
                this.trailCount = this.outlineCount;
                if (this.newCount >= this.boundary.length) {
                    this.boundary = expandPairs(this.boundary, 2);
                }
                for (int k = 0; k < this.newCount; ++k) {
                    this.boundary[k][0] = this.newOutline[k][0];
                    this.boundary[k][1] = this.newOutline[k][1];
                }
                this.boundaryCount = this.newCount;
                this.shapeMode = 1;
                area = rest;
            }
        } else if (this.pendingCount > this.cutCount) {
            // More pieces outside newOutline, so newOutline, the side with fewer pieces, is
            // filled. Its area is left for the caller to measure (-1).
            this.trail = this.newOutline;
            this.trailCount = this.newCount;
            if (this.outlineCount >= this.boundary.length) {
                this.boundary = expandPairs(this.boundary, 2);
            }
            for (int k = 0; k < this.outlineCount; ++k) {
                this.boundary[k][0] = this.outline[k][0];
                this.boundary[k][1] = this.outline[k][1];
            }
            this.boundaryCount = this.outlineCount;
            this.shapeMode = 2;
            area = -1;
        } else {
            if (this.pendingCount >= this.cutCount) {
                return;
            }
            // More pieces inside newOutline, so outline is filled and newOutline becomes the open
            // area.
            this.trail = this.outline;
            this.trailCount = this.outlineCount;
            if (this.newCount >= this.boundary.length) {
                this.boundary = expandPairs(this.boundary, 2);
            }
            for (int k = 0; k < this.newCount; ++k) {
                this.boundary[k][0] = this.newOutline[k][0];
                this.boundary[k][1] = this.newOutline[k][1];
            }
            this.boundaryCount = this.newCount;
            this.shapeMode = 1;
            area = -1;
        }
        // -1 tells the capture code in run to measure the filled polygon itself.
        this.lastCut = area;
    }

    /**
     * Removes the middle point of three consecutive points that share an x or a y. It works on
     * outline first and then, only while shapeChanged is still clear, on newOutline. Indices past
     * the last point wrap to 1, skipping index 0, which equals the last point. Returns true when
     * the point that moved into the gap forms another such run, so the caller calls again.
     */
    private boolean removeCollinear() {
        boolean again = false;
        for (int i = 0; i < this.outlineCount - 1; ++i) {
            int next = i + 1;
            if (next == this.outlineCount) {
                next = 0;
            }
            int afterNext = next + 1;
            if (afterNext == this.outlineCount) {
                afterNext = 1;
            }
            if (this.outline[i][0] == this.outline[next][0]) {
                if (this.outline[next][0] != this.outline[afterNext][0]) {
                    continue;
                }
                // When the middle point is the last one, point i is copied over point 0, and the
                // count drop below removes the old last point, so the polygon stays closed.
                // Otherwise the later points shift down by one.
                if (i == this.outlineCount - 2) {
                    this.outline[0][0] = this.outline[i][0];
                    this.outline[0][1] = this.outline[i][1];
                } else {
                    for (int j = i + 1; j < this.outlineCount - 1; ++j) {
                        this.outline[j][0] = this.outline[j + 1][0];
                        this.outline[j][1] = this.outline[j + 1][1];
                    }
                    int first = i + 1;
                    if (first == this.outlineCount) {
                        first = 0;
                    }
                    int second = first + 1;
                    if (second == this.outlineCount) {
                        second = 1;
                    }
                    if (this.outline[first][0] == this.outline[second][0]) {
                        again = true;
                    }
                }
            } else {
                if (this.outline[i][1] != this.outline[next][1] || this.outline[next][1] != this.outline[afterNext][1]) {
                    continue;
                }
                if (i == this.outlineCount - 2) {
                    this.outline[0][0] = this.outline[i][0];
                    this.outline[0][1] = this.outline[i][1];
                } else {
                    for (int k = i + 1; k < this.outlineCount - 1; ++k) {
                        this.outline[k][0] = this.outline[k + 1][0];
                        this.outline[k][1] = this.outline[k + 1][1];
                    }
                    int first = i + 1;
                    if (first == this.outlineCount) {
                        first = 0;
                    }
                    int second = first + 1;
                    if (second == this.outlineCount) {
                        second = 1;
                    }
                    if (this.outline[first][1] == this.outline[second][1]) {
                        again = true;
                    }
                }
            }
            // Every removal also sets shapeChanged, which run reads after the capture.
            --this.outlineCount;
            this.shapeChanged = true;
        }
        if (!this.shapeChanged) {
            for (int l = 0; l < this.newCount - 1; ++l) {
                int next = l + 1;
                if (next == this.newCount) {
                    next = 0;
                }
                int afterNext = next + 1;
                if (afterNext == this.newCount) {
                    afterNext = 1;
                }
                if (this.newOutline[l][0] == this.newOutline[next][0]) {
                    if (this.newOutline[next][0] != this.newOutline[afterNext][0]) {
                        continue;
                    }
                    if (l == this.newCount - 2) {
                        this.newOutline[0][0] = this.newOutline[l][0];
                        this.newOutline[0][1] = this.newOutline[l][1];
                    } else {
                        for (int m = l + 1; m < this.newCount - 1; ++m) {
                            this.newOutline[m][0] = this.newOutline[m + 1][0];
                            this.newOutline[m][1] = this.newOutline[m + 1][1];
                        }
                        int first = l + 1;
                        if (first == this.newCount) {
                            first = 0;
                        }
                        int second = first + 1;
                        if (second == this.newCount) {
                            second = 1;
                        }
                        if (this.newOutline[first][0] == this.newOutline[second][0]) {
                            again = true;
                        }
                    }
                } else {
                    if (this.newOutline[l][1] != this.newOutline[next][1] || this.newOutline[next][1] != this.newOutline[afterNext][1]) {
                        continue;
                    }
                    if (l == this.newCount - 2) {
                        this.newOutline[0][0] = this.newOutline[l][0];
                        this.newOutline[0][1] = this.newOutline[l][1];
                    } else {
                        for (int m = l + 1; m < this.newCount - 1; ++m) {
                            this.newOutline[m][0] = this.newOutline[m + 1][0];
                            this.newOutline[m][1] = this.newOutline[m + 1][1];
                        }
                        int first = l + 1;
                        if (first == this.newCount) {
                            first = 0;
                        }
                        int second = first + 1;
                        if (second == this.newCount) {
                            second = 1;
                        }
                        if (this.newOutline[first][1] == this.newOutline[second][1]) {
                            again = true;
                        }
                    }
                }
                --this.newCount;
                this.shapeChanged = true;
            }
        }
        return again;
    }

    /**
     * Returns a copy with 50 more rows. The existing rows are shared with source rather than
     * duplicated, and only the new rows get secondDimension columns.
     */
    public static short[][] expandPairs(final short[][] source, final int secondDimension) {
        final short[][] array = new short[source.length + 50][secondDimension];
        System.arraycopy(source, 0, array, 0, source.length);
        return array;
    }

    /**
     * The same growth by 50 for a flat array.
     */
    private static short[] expandShorts(final short[] source) {
        final short[] array = new short[source.length + 50];
        System.arraycopy(source, 0, array, 0, source.length);
        return array;
    }

    /**
     * Counts cells by scanlines. For each row from the lowest y to the highest, the x values of
     * the edges spanning that row (minY <= row < maxY) are sorted and summed in pairs as right
     * minus left. Example for the newOutline above: edges at x 32 and 62 span rows 50 to 97,
     * giving 48 rows of 30 cells = 1440. It reuses edges and scanBuf, which buildEdges rebuilds
     * before its own use.
     */
    private int computeArea(final short[][] array, final int count) {
        int area = 0;
        try {
            // 127 starts above any row in the bitmap, so the first point sets minY.
            int minY = 127;
            int maxY = 0;
            for (int j = 0; j < count; ++j) {
                if (array[j][1] < minY) {
                    minY = array[j][1];
                }
                if (array[j][1] > maxY) {
                    maxY = array[j][1];
                }
            }
            this.buildEdgeList(array, count);
            this.sortEdges();
            for (int k = minY; k <= maxY; ++k) {
                this.scanCount = 0;
                for (int l = 0; l < this.edgeCount; ++l) {
                    // Half-open in y: an edge from 50 to 98 counts for rows 50 to 97 only, so a
                    // vertical edge is never counted twice where two edges meet.
                    if (k >= this.edges[l][0] && k < this.edges[l][2]) {
                        this.scanBuf[this.scanCount] = this.edges[l][1];
                        ++this.scanCount;
                    }
                }
                sortShorts(this.scanBuf, this.scanCount);
                for (int m = 0; m < this.scanCount; m += 2) {
                    area += this.scanBuf[m + 1] - this.scanBuf[m];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return area;
    }

    /**
     * Moves each listed piece to a free cell. Rows are searched from the piece's row toward the
     * middle (row > 49 goes up), and if nothing is found, from its row the other way. In each row,
     * findFreeCell starts at the piece's byte column and goes toward the centre (column > 32 goes
     * left), then away. A piece with no free cell anywhere keeps its position.
     */
    private void assignPieces(final byte[] array, final int count) {
        try {
            for (int i = 0; i < count; ++i) {
                final byte piece = array[i];
                final int column = this.pieces[piece].column;
                final int row = this.pieces[piece].row;
                final int byteColumn = column >> 3;
                int step = row;
                final int stepX = (column > 32) ? -1 : 1;
                final int stepY = (row > 49) ? -1 : 1;
                boolean found = false;
                int next = step;
                while (true) {
                    final int y = next;
                    if (next < 0 || y >= 99) {
                        break;
                    }
                    if ((found = this.findFreeCell(byteColumn, stepX, y, piece)) || (found = this.findFreeCell(byteColumn, stepX * -1, y, piece))) {
                        break;
                    }
                    next = y + stepY;
                }
                if (!found) {
                    step = stepY * -1;
                    int nextBack = row;
                    while (true) {
                        final int y = nextBack;
                        if (nextBack < 0 || y >= 99) {
                            break;
                        }
                        if ((found = this.findFreeCell(byteColumn, stepX, y, piece)) || (found = this.findFreeCell(byteColumn, stepX * -1, y, piece))) {
                            break;
                        }
                        nextBack = y + step;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean findFreeCell(final int byteColumn, final int step, final int row, final int piece) {
        boolean b = false;
        // Byte 7 (x 56 to 63) and fully filled bytes are skipped. The lowest clear x in the first
        // byte that has a cell held by neither the player nor a piece is taken.
        for (int columns = this.columns, i = byteColumn; i >= 0 && i < columns; i += step) {
            if (i != 7 && this.filled[row][i] != -1) {
                for (int j = 0; j < 8; ++j) {
                    // ~filled[row][i] is an int with bit j set where the cell is clear. For the
                    // byte 0x0F, the first free j is 4, giving x = i * 8 + 4.
                    if ((1 << j & ~this.filled[row][i]) > 0) {
                        final int x = (i << 3) + j;
                        final int y = row;
                        if (this.isCellFree(x, y)) {
                            this.pieces[piece].column = x;
                            this.pieces[piece].row = y;
                            b = true;
                            break;
                        }
                        continue;
                    }
                }
                if (b) {
                    break;
                }
                continue;
            }
        }
        return b;
    }

    /**
     * A cell is free when neither the player nor any of the first pieceCount pieces stands on it;
     * the piece being moved counts too.
     */
    private boolean isCellFree(final int x, final int y) {
        if (x == this.player.column && y == this.player.row) {
            return false;
        }
        boolean b = true;
        for (int i = 0; i < this.pieceCount; ++i) {
            if (x == this.pieces[i].column && y == this.pieces[i].row) {
                b = false;
                break;
            }
        }
        return b;
    }

    /**
     * Scan-fills the trail polygon into filled. Spans include both end columns, so the polygon's
     * boundary columns become filled too. Each row takes the edges with minY <= row < maxY, so the
     * polygon's bottom row gets no span from the scanlines.
     */
    private void buildEdges() {
        try {
            int minY = 127;
            int maxY = 0;
            for (int j = 0; j < this.trailCount; ++j) {
                if (this.trail[j][1] < minY) {
                    minY = this.trail[j][1];
                }
                if (this.trail[j][1] > maxY) {
                    maxY = this.trail[j][1];
                }
            }
            this.buildEdgeList(this.trail, this.trailCount);
            this.sortEdges();
            this.scanCount = 0;
            for (int k = minY; k <= maxY; ++k) {
                // scanBuf must hold one x per edge for a row, so it grows by 50 first if the edge
                // count reaches its length.
                if (this.edgeCount >= this.scanBuf.length) {
                    this.scanBuf = expandShorts(this.scanBuf);
                }
                for (int l = 0; l < this.edgeCount; ++l) {
                    if (k >= this.edges[l][0] && k < this.edges[l][2]) {
                        this.scanBuf[this.scanCount] = this.edges[l][1];
                        ++this.scanCount;
                    }
                }
                sortShorts(this.scanBuf, this.scanCount);
                this.fillSpan(this.scanBuf, this.scanCount, k);
                this.scanCount = 0;
            }
            // also fill the horizontal parts of the player's path
            for (int p = 0; p < this.player.pathLength - 1; ++p) {
                // The half-open row rule gives no scanline span on the row of a horizontal segment
                // at the polygon's bottom, so the path's horizontal segments are filled directly,
                // both ends included. Example: (32,50) to (62,50) fills x 32 to 62 of row 50.
                if (this.player.path[p][0] != this.player.path[p + 1][0]) {
                    this.scanBuf[0] = this.player.path[p][0];
                    this.scanBuf[1] = this.player.path[p + 1][0];
                    sortShorts(this.scanBuf, 2);
                    this.fillSpan(this.scanBuf, 2, this.player.path[p][1]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores each non-horizontal segment as minY, the x of its lower-y end, and maxY. Only
     * consecutive points are paired, so a polygon must repeat its first point at the end for its
     * closing edge to count.
     */
    private void buildEdgeList(final short[][] array, final int count) {
        try {
            this.edgeCount = 0;
            // Grown by 50 rows when count reaches the capacity.
            if (count >= this.edges.length) {
                this.edges = expandPairs(this.edges, 3);
            }
            for (int i = 0; i < count - 1; ++i) {
                if (array[i][1] != array[i + 1][1]) {
                    final int maxY = (array[i][1] > array[i + 1][1]) ? array[i][1] : array[i + 1][1];
                    final int minY = (array[i][1] > array[i + 1][1]) ? array[i + 1][1] : array[i][1];
                    final int x = (array[i][1] > array[i + 1][1]) ? array[i + 1][0] : array[i][0];
                    this.edges[this.edgeCount][0] = (short) minY;
                    this.edges[this.edgeCount][1] = (short) x;
                    this.edges[this.edgeCount][2] = (short) maxY;
                    ++this.edgeCount;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bubble sort by minY, then by x, swapping row references rather than values.
     */
    private void sortEdges() {
        try {
            for (int i = this.edgeCount - 1; i >= 0; --i) {
                for (int j = 0; j <= i - 1; ++j) {
                    if (this.edges[j][0] > this.edges[j + 1][0] || (this.edges[j][0] == this.edges[j + 1][0] && this.edges[j][1] > this.edges[j + 1][1])) {
                        final short[] array = this.edges[j];
                        this.edges[j] = this.edges[j + 1];
                        this.edges[j + 1] = array;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ascending bubble sort of the first count values, which callers then read in pairs as the
     * left and right ends of spans.
     */
    private static void sortShorts(final short[] array, final int count) {
        try {
            for (int i = count - 1; i > 0; --i) {
                for (int j = 0; j < i; ++j) {
                    if (array[j] > array[j + 1]) {
                        final short tmp = array[j];
                        array[j] = array[j + 1];
                        array[j + 1] = tmp;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets bits array[i] to array[i + 1], inclusive, in row, for each pair. A byte that is wholly
     * covered is set to -1 at once. Example: the span 5 to 20 sets bits 5 to 7 of byte 0, all of
     * byte 1, and bits 0 to 4 of byte 2.
     */
    private void fillSpan(final short[] array, final int count, final int row) {
        try {
            for (int i = 0; i < count; i += 2) {
                final int firstByte = array[i] >> 3;
                final int firstBit = array[i] % 8;
                final int lastByte = array[i + 1] >> 3;
                final int lastBit = array[i + 1] % 8;
                int fromBit = firstBit;
                for (int j = firstByte; j <= lastByte; ++j) {
                    final int toBit = (j == lastByte) ? lastBit : 7;
                    // True only when the span covers bits 0 to 7 of this byte.
                    if (toBit - fromBit == 7) {
                        this.filled[row][j] = -1;
                    } else {
                        for (int k = fromBit; k <= toBit; ++k) {
                            switch (k) {
                                case 0:
                                    this.filled[row][j] = (byte) (this.filled[row][j] | PathTracker.bit0);
                                    break;
                                case 1:
                                    this.filled[row][j] = (byte) (this.filled[row][j] | PathTracker.bit1);
                                    break;
                                case 2:
                                    this.filled[row][j] = (byte) (this.filled[row][j] | PathTracker.bit2);
                                    break;
                                case 3:
                                    this.filled[row][j] = (byte) (this.filled[row][j] | PathTracker.bit3);
                                    break;
                                case 4:
                                    this.filled[row][j] = (byte) (this.filled[row][j] | PathTracker.bit4);
                                    break;
                                case 5:
                                    this.filled[row][j] = (byte) (this.filled[row][j] | PathTracker.bit5);
                                    break;
                                case 6:
                                    this.filled[row][j] = (byte) (this.filled[row][j] | PathTracker.bit6);
                                    break;
                                case 7:
                                    this.filled[row][j] = (byte) (this.filled[row][j] | PathTracker.bit7);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // After the first byte, each later byte starts at bit 0.
                    fromBit = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scores a capture of the given number of cells. Example: remainingArea 6138 minus 1440 leaves
     * 4698, so percent becomes 100 - 469800 / 6138 = 100 - 76 = 24, a gain of 24. With 1 piece
     * moved out of the filled side, the points are (1 + 1) * 576 / 2 = 576.
     */
    private void updatePercent(final int captured) {
        final int previousPercent = this.percent;
        this.remainingArea -= captured;
        this.percent = 100 - this.remainingArea * 100 / this.totalArea;
        final int gain = this.percent - previousPercent;
        // Pieces moved out of the filled side: pendingIds for shapeMode 1, cutIds for shapeMode 2.
        int capturedPieces;
        if (this.shapeMode == 1) {
            capturedPieces = this.pendingCount;
        } else {
            capturedPieces = this.cutCount;
        }
        // Squaring the gain makes one large capture worth more than several small ones of the same
        // total: one gain of 24 scores 288 with no pieces, while two gains of 12 score 72 each.
        final int points = ((capturedPieces + 1) * (gain * gain)) / 2;
        this.score += points;
        // Reaching the target queues event 3, or event 1 at level 24, adds the clear bonus, and
        // sets state 7 so run waits before the next level.
        if (this.percent >= this.targetPercent) {
            this.queueEvent((this.level < 24) ? 3 : 1);
            this.addBonus();
            this.state = 7;
            this.canvas.messageDrawn = false;
        }
        this.score = ((this.score > 99999999L) ? 99999999L : this.score);
        // At most one extra life per capture, and none beyond 7 lives; the threshold moves up by
        // 10000 for each life given.
        if (this.score > this.nextLifeScore && this.lives < 7) {
            ++this.lives;
            this.nextLifeScore += 10000L;
        }
        // Each level cleared below 24 saves the following level, speed, lives and score.
        // saveDisabled stays set until startGame clears it.
        if (this.percent >= this.targetPercent && this.level < 24) {
            this.midlet.gameSettings[0] = (byte) (this.level + 1);
            this.midlet.gameSettings[1] = this.speed;
            this.midlet.gameSettings[2] = this.lives;
            this.midlet.savedScore =  this.score;
            this.midlet.saveGameData();
            this.midlet.saveDisabled = true;
            this.midlet.hasSavedGame = true;
        }
    }

    /**
     * Clear bonus: 100 per percent above the target, plus level * 5 * (speed + 1). Example:
     * percent 78, target 75, level 2 and speed 1 give 300 + 20 = 320.
     */
    private void addBonus() {
        long bonus = 0;
        if (percent > this.targetPercent) {
            bonus = 0L + (percent - this.targetPercent) * 100;
        }
        final long total = bonus + this.level * 5 * (this.speed + 1);
        this.score += total;
    }

    private void clearGrid() {
        // Clears rows 0 to 97. Row 98 is left for resetLevel, which sets it solid anyway.
        for (int i = 0; i < BOUNDS_H; ++i) {
            for (int j = 0; j < this.columns; ++j) {
                this.filled[i][j] =  0;
            }
        }
    }

    /**
     * Ignored once stopped and outside state 1. Keys 1 and 6 give directions 1 and -1, keys 2 and
     * 5 give -2 and 2, and reversedMode negates each; other keys do nothing. The direction goes to
     * player.move.
     */
    public final void handleKey(final int key) {
        if (this.stopped) {
            return;
        }
        // While reversedMode is set, each key maps to the opposite direction.
        if (this.state == 1 && reversedMode) {
            // directions differ while reversedMode is set
            int direction;
            if (key == 1) {
                direction = -1;
            } else if (key == 6) {
                direction = 1;
            } else if (key == 2) {
                direction = 2;
            } else if (key == 5) {
                direction = -2;
            } else {
                return;
            }
            this.player.move(direction);
            return;
        }
        // Not reversed: the same four keys with their normal directions, and again only in play.
        if (this.state != 1) {
            return;
        }
        int direction;
        if (key == 1) {
            direction = 1;
        } else if (key == 6) {
            direction = -1;
        } else if (key == 2) {
            direction = -2;
        } else if (key == 5) {
            direction = 2;
        } else {
            return;
        }
        this.player.move(direction);
    }

    private int randomRange(final int min, final int max) {
        int value;
        do {
            // Shifting left and then unsigned right by one clears the sign bit, so the remainder
            // by max is 0 to max - 1, and values below min are drawn again. randomRange(8, 55)
            // therefore gives 8 to 54.
            final int positive = random.nextInt() << 1 >>> 1;
            value = positive % max;
        } while (value < min || value > max);
        return value;
    }

    /**
     * Pillar count grows with time spent on the level and shrinks as the target nears. The
     * thresholds are 40, 70 and 90 percent of levelTime, which for 130000 ms is 52000, 91000 and
     * 117000 ms.
     */
    private int choosePillarCount() {
        int count = 0;
        // Example: target 70 at percent 0 leaves 70, in the band from 50 to 74, which gives 1
        // pillar up to 52000 ms, 2 up to 117000 ms and 3 after that. In the band from 20 to 49 it
        // gives 1 until 91000 ms and 2 after; below 20 it always gives 1.
        final int remaining = this.targetPercent - this.percent;
        if (remaining >= 75) {
            if (this.elapsed > this.levelTime * 4L / 10L) {
                if (this.elapsed > this.levelTime * 7L / 10L) {
                    count = ((this.elapsed > this.levelTime * 9L / 10L) ? 4 : 3);
                } else {
                    count = 2;
                }
            } else {
                count = 1;
            }
        } else if (remaining >= 50) {
            if (this.elapsed > this.levelTime * 4L / 10L) {
                if (this.elapsed > this.levelTime * 7L / 10L) {
                    count = ((this.elapsed > this.levelTime * 9L / 10L) ? 3 : 2);
                } else {
                    count = 2;
                }
            } else {
                count = 1;
            }
        } else if (remaining >= 20 && this.elapsed > this.levelTime * 4L / 10L && this.elapsed > this.levelTime * 7L / 10L) {
            count = ((this.elapsed > this.levelTime * 9L / 10L) ? 2 : 2);
        } else {
            count = 1;
        }
        return count;
    }

    public final void pause() {
        // Only the first pause stores the state. State 2 makes run skip all game work but keep
        // repainting.
        if (this.savedState == -1) {
            this.savedState = this.state;
            this.state = 2;
            this.repaintNeeded = true;
        }
    }

    public final void resume() {
        // Restores the stored state and marks the game as not paused; without a prior pause it
        // does nothing.
        if (this.savedState != -1) {
            this.state = this.savedState;
            this.savedState = -1;
            this.repaintNeeded = true;
        }
    }

    public final void stop() {
        // The loop ends at its next check, and run then sets state -1. savedState is reset so a
        // later pause works again.
        this.stopped = true;
        this.savedState = -1;
        this.sound.stopTrack();
    }

    public final void release() {
        // Drops every reference this loop holds, after detaching the player and all six pieces, so
        // any later call that reads these fields meets null. stopped is set first so the loop
        // ends, then System.gc runs and the thread sleeps 200 ms.
        this.stopped = true;
        this.canvas = null;
        this.midlet = null;
        this.sound = null;
        this.player.release();
        this.player = null;
        for (int i = 0; i < 6; ++i) {
            this.pieces[i].detach();
            this.pieces[i] = null;
        }
        this.pieces = null;
        this.patterns = (byte[][])null;
        this.filled = (byte[][])null;
        this.edges = (short[][])null;
        this.scanBuf = null;
        this.outline = (short[][])null;
        this.newOutline = (short[][])null;
        this.trail = (short[][])null;
        this.boundary = (short[][])null;
        this.pendingIds = null;
        this.cutIds = null;
        this.order = null;
        this.seeds = null;
        this.random = null;
        this.pillars = (int[][])null;
        System.gc();
        try {
            Thread.sleep(200L);
        }
        catch (Exception ex) {}
    }

 
}
