/*
 * Moves one ball over a grid of columns 0–62 and rows 0–98, taking one velocity step per move()
 * call and reversing a component at a grid edge. bounce() reads the shared GameLoop's boundary
 * polyline and its filled-cell bitmap to decide which direction components to flip when the ball
 * lies on a boundary segment, so it needs the loop still attached. setVelocity restarts the phase
 * and tick counters together with the direction.
 */
package unnamed;

public final class Ball {

  public boolean halted;
  /**
   * Set to 1 by setVelocity, and tick is reset to 0 there; nothing else in this class reads them.
   */
  public byte phase;
  public int tick;
  public int column;
  public int row;
  public int kind;
  public int moveWait;
  public int moveDelay;
  /**
   * Source of boundary, boundaryCount and filled for bounce; null after detach.
   */
  private GameLoop loop;
  /**
   * Displacement per move; move and bounce only flip its sign, so the speed given to setVelocity
   * is kept.
   */
  private int dx;
  private int dy;
  
  /**
   * Row 127 is outside move's range, so the first move pins it: stepY 126 > 98 gives row 98 and dy
   * +1, while column goes from 1 to 0.
   */
  public Ball(GameLoop newLoop) {
    this.loop = newLoop;
    this.column = 1;
    this.row = 127;
    this.dx = -1;
    this.dy = -1;
    this.moveDelay = 0;
    this.moveWait = 0;
  }

  public final void setVelocity(int velocityX, int velocityY) {
    this.dx = velocityX;
    this.dy = velocityY;
    this.phase = 1;
    this.tick = 0;
    this.halted = false;
  }
  
  /**
   * Each axis is handled on its own: a step past an edge pins the coordinate to that edge and
   * flips the component instead, e.g. column 61 with dx 3 gives 64 > 62, so column becomes 62 and
   * dx -3. The early returns only skip the row assignment, because the column is already updated.
   */
  public final void move() {
    int stepX = this.column + this.dx;
    int stepY = this.row + this.dy;
    if (stepX < 0) {
      this.column = 0;
      this.dx *= -1;
    } else if (stepX > 62) {
      this.column = 62;
      this.dx *= -1;
    } else {
      this.column = stepX;
    }
    if (stepY < 0) {
      this.row = 0;
      this.dy *= -1;
      return;
    }
    if (stepY > 98) {
      this.row = 98;
      this.dy *= -1;
      return;
    }
    this.row = stepY;
  }
  
  // type 1: reflect off the first boundary segment the ball touches; type 2: reverse both directions
  public final void bounce(int type) {
    // Any exception, such as a null loop after detach, is printed and ends the call.
    try {
      if (type == 1) {
        // n boundary points form n-1 segments between neighbours; the scan stops at the first
        // segment that triggers a bounce.
        int segmentCount = this.loop.boundaryCount - 1;
        for (int segment = 0; segment < segmentCount; segment++) {
          // Equal x means a vertical segment, which matters only when the ball is exactly in its
          // column.
          if (this.loop.boundary[segment][0] == this.loop.boundary[segment + 1][0]) {
            if (this.column == this.loop.boundary[segment][0]) {
              // keepY1 ends up as the larger endpoint row and keepY2 as the smaller.
              int keepY1 = 0;
              if (this.loop.boundary[segment][1] > this.loop.boundary[segment + 1][1]) {
                keepY1 = this.loop.boundary[segment][1];
              } else {
                keepY1 = this.loop.boundary[segment + 1][1];
              }
              int keepY2 = 0;
              if (this.loop.boundary[segment][1] < this.loop.boundary[segment + 1][1]) {
                keepY2 = this.loop.boundary[segment][1];
              } else {
                keepY2 = this.loop.boundary[segment + 1][1];
              }
              // At a corner each axis is probed separately: dy flips if the next row is 0 or less,
              // 98 or more, or filled, and dx flips likewise for the next column against 0 and 62,
              // so a corner can flip one, both or neither component.
              if (this.row == keepY2 || this.row == keepY1) {
                int nextRow = this.row + this.dy;
                // Filled cells are looked up by row, byte index column>>3 and bit column%8; column
                // 13 gives byte 1, bit 5.
                int columnByte = this.column >> 3;
                int columnBit = this.column % 8;
                if (!(nextRow > 0 && nextRow < 98)) {
                  this.dy *= -1;
                } else if (GameLoop.isSetBit(this.loop.filled, nextRow, columnByte, columnBit)) {
                  this.dy *= -1;
                }
                // The horizontal probe stays on the current row, so only the x step is tested.
                int currentRow = this.row;
                int nextColumn = this.column + this.dx;
                int nextByte = nextColumn >> 3;
                int nextBit = nextColumn % 8;
                if (!(nextColumn > 0 && nextColumn < 62)) {
                  this.dx *= -1;
                } else if (GameLoop.isSetBit(this.loop.filled, currentRow, nextByte, nextBit)) {
                  this.dx *= -1;
                }
                return;
              } else if (this.row > keepY2 && this.row < keepY1) {
                this.dx *= -1;
                return;
              }
            }
          } else if (this.loop.boundary[segment][1] == this.loop.boundary[segment + 1][1]) {
            if (this.row == this.loop.boundary[segment][1]) {
              int keepX1 = 0;
              if (this.loop.boundary[segment][0] > this.loop.boundary[segment + 1][0]) {
                keepX1 = this.loop.boundary[segment][0];
              } else {
                keepX1 = this.loop.boundary[segment + 1][0];
              }
              int keepX2 = 0;
              if (this.loop.boundary[segment][0] < this.loop.boundary[segment + 1][0]) {
                keepX2 = this.loop.boundary[segment][0];
              } else {
                keepX2 = this.loop.boundary[segment + 1][0];
              }
              if (this.column == keepX2 || this.column == keepX1) {
                int nextRow = this.row + this.dy;
                int columnByte = this.column >> 3;
                int columnBit = this.column % 8;
                if (!(nextRow > 0 && nextRow < 98)) {
                  this.dy *= -1;
                } else if (GameLoop.isSetBit(this.loop.filled, nextRow, columnByte, columnBit)) {
                  this.dy *= -1;
                }
                int currentRow = this.row;
                int nextColumn = this.column + this.dx;
                int nextByte = nextColumn >> 3;
                int nextBit = nextColumn % 8;
                if (!(nextColumn > 0 && nextColumn < 62)) {
                  this.dx *= -1;
                } else if (GameLoop.isSetBit(this.loop.filled, currentRow, nextByte, nextBit)) {
                  this.dx *= -1;
                }
                return;
              } else if (this.column > keepX2 && this.column < keepX1) {
                this.dy *= -1;
                return;
              }
            }
          }
        }
        // No matching segment leaves the velocity unchanged.
        return;
      }
      if (type == 2) {
        this.dy *= -1;
        this.dx *= -1;
      }
    } catch (Exception failure) {
      failure.printStackTrace();
    }
  }

  /**
   * After this, bounce(1) fails on the null loop and only prints the exception.
   */
  public final void detach() {
    this.loop = null;
  }
}
