/*
 * Moves a cursor over a grid of rows 0 to 98 and columns 0 to 62, and records the cells it passes
 * while outside owner's filled area. move asks tryMove, which tests the target cell in
 * owner.filled and may set lastDirection. When tryMove returns true, recordPosition stores the
 * current column and row and marks them in the visited bitmap. The position itself changes only in
 * applyMove, which steps once in lastDirection. Directions 1 and -1 give row-1 and row+1, and -2
 * and 2 give column-1 and column+1, so a direction's reverse is its negation.
 */
package unnamed;

public final class PathTracker {

    private GameLoop owner;
	
	public static byte bit0 = 0x01;
	public static byte bit1 = 0x02;
	public static byte bit2 = 0x4;
	public static byte bit3 = 0x8;
	public static byte bit4 = 0x10;
	public static byte bit5 = 0x20;
	public static byte bit6 = 0x40;
	public static byte bit7 = (byte)0x80;
	public boolean onPillar;
	public boolean hasLast;
	public int stepCounter;
	public int stepDelay;
	/**
	 * move does nothing while busy is true, and within this class only the constructor sets it
	 * back to false.
	 */
	public boolean busy;
	public int lastDirection;
	public int column;
	public int row;
	public short[][] path;
	public int pathLength;
	public boolean onBorder;
	/**
	 * Holds one bit per column, eight columns to a byte, and one row of bytes for each grid row.
	 */
	public byte[][] visited;

	public int pillarIndex;
	public int contactDirection;

	public int rangeLow;
	public int rangeHigh;
	
	public PathTracker(GameLoop value) {
		owner = value;
		stepCounter = 0;
		hasLast = false;
		busy = false;
		column = 0;
		row = 0;
		path = new short[150][2];
		pathLength = 0;
		onBorder = true;
		visited = new byte[99][owner.columns];
		reset();
		rangeLow = -1;
		rangeHigh = -1;
		contactDirection = 0;
	}

	public final void recordPosition() {
		// Points are written at index pathLength, so a full array is first replaced by the one
		// GameLoop.expandPairs returns.
		if(pathLength == path.length) {
			path = GameLoop.expandPairs(path, 2);
		}
		path[pathLength][0] = (short)column;
		path[pathLength][1] = (short)row;
		markVisited();
		pathLength++;
	}

	/**
	 * Clears the recorded path, the segment range, the visited bitmap and the pillar state. It
	 * keeps column, row, onBorder and the direction fields.
	 */
	public final void reset() {
		pathLength = 0;

		rangeLow = -1;
		rangeHigh = -1;
		
		int yValue = owner.columns;
		for (int i = 0; i < 99; i++) { //y
			for (int j = 0; j < yValue; j++) { //x
				visited[i][j] = 0;
			}
		}
		onPillar = false;
		pillarIndex = 0;
	}

	public final void markVisited() {
		// Cells are marked only while onBorder is false, which tryMove sets after a step onto an
		// unfilled cell.
		if(onBorder) {
			return;
		}
		int valueY = row;
		// Example: column 13 gives byte 13 >> 3 = 1 and bit 13 % 8 = 5, so bit5 (0x20) is set in
		// visited[row][1].
		int valueX = column >> 3;
		int rem = column % 8;
		byte value = visited[valueY][valueX];
		switch(rem)
		{
		case 0:
			value |= bit0;
			break;
		case 1:
			value |= bit1;
			break;
		case 2:
			value |= bit2;
			break;
		case 3:
			value |= bit3;
			break;
		case 4:
			value |= bit4;
			break;
		case 5:
			value |= bit5;
			break;
		case 6:
			value |= bit6;
			break;
		case 7:
			value |= bit7;
			break;
		}
		visited[valueY][valueX] = value;
	}

	/**
	 * Returns true when the current cell was already marked; that also sets onBorder and flags
	 * owner.trailHit.
	 */
	public final boolean hitsOwnPath() {
		if(onBorder) {
			return false;
		}
		byte value = 0;
		boolean bitExists = false;
		int valueY = 0;
		int valueX = 0;
		int rem = 0;
		// An index out of range is swallowed here, and the cell then counts as unmarked.
		try {
			valueY = row;
			valueX = column >> 3;
			rem = column % 8;
			value = visited[valueY][valueX];
			switch(rem)
			{
			case 0:
				value = (byte)(value & bit0);
				if(value == bit0) {
					bitExists = true;
				}
				break;
			case 1:
				value = (byte)(value & bit1);
				if(value == bit1) {
					bitExists = true;
				}
				break;
			case 2:
				value = (byte)(value & bit2);
				if(value == bit2) {
					bitExists = true;
				}
				break;
			case 3:
				value = (byte)(value & bit3);
				if(value == bit3) {
					bitExists = true;
				}
				break;
			case 4:
				value = (byte)(value & bit4);
				if(value == bit4) {
					bitExists = true;
				}
				break;
			case 5:
				value = (byte)(value & bit5);
				if(value == bit5) {
					bitExists = true;
				}
				break;
			case 6:
				value = (byte)(value & bit6);
				if(value == bit6) {
					bitExists = true;
				}
				break;
			case 7:
				// The result is cast back to byte, so a set top bit reads as (byte)0x80 and equals
				// bit7.
				value = (byte)(value & bit7);
				if(value == bit7) {
					bitExists = true;
				}
				break;
			}
		} catch ( Exception e) {
			;
		}
		if (bitExists) {
			onBorder = true;
			owner.trailHit = true;
		}
		return bitExists;
	}

	public final void move(int direction) {
		if (busy) {
			return;
		}
		busy = true;
		boolean moved = tryMove(direction);
		if (moved) {
			recordPosition();
		}
	}

	/**
	 * Returns true only for a step into an unfilled cell that neither repeats nor reverses
	 * lastDirection. Every other case returns false, so move records nothing.
	 */
	public final boolean tryMove(int direction) {
		int y = nextRow(direction);
		if (y < 0) {
			return false;
		}
		int x = nextColumn(direction);
		if (x < 0) {
			return false;
		}
		int byteIndex = x >> 3;
		int rem = 0;
		rem = x % 8;
		// For a filled target the direction is taken whenever onBorder is false. From the border
		// it is taken only if overlapsSegment finds a boundary segment under the target cell.
		if(GameLoop.isSetBit(owner.filled, y, byteIndex, rem)) {
			//we hit a line: the direction is taken over, but no new point is recorded
			if(onBorder) {
                // While on the border, pressing into the filled area is accepted only on a boundary
                // segment.
                if(!overlapsSegment(y, x, direction)) {
					return false;
                }
                else {
					onBorder = true;
					lastDirection = direction;
					hasLast = true;
					stepCounter = 0;
					return false;
                }
			}
			else {
				lastDirection = direction;
				hasLast = true;
				stepCounter = 0;
				return false;
			}
		}
		else {
			// Example: after lastDirection 2, both 2 and -2 are refused here, while 1 or -1 is
			// accepted.
			if (hasLast && (lastDirection == direction || lastDirection == direction * -1)) {
				return false;
			}
			else {
				lastDirection = direction;
				hasLast = true;
				// Clearing onBorder lets recordPosition, which move calls next, mark the cell in
				// visited.
				onBorder = false;
				stepCounter = 0;
				return true;
			}
		}
	}

	/**
	 * Returns -1 when the step would leave rows 0 to 98. Horizontal directions keep the row, and
	 * nextColumn does the same for columns 0 to 62.
	 */
	private int nextRow(int direction) {
		int y = 0;
		if (direction == 1) {
			int yValue2 = row - 1;
			if (yValue2 >= 0) {
				y = yValue2;
			}
			else {
				y = -1;
			}
		}
		else if (direction == -1) {
			int yValue2 = row + 1;
			if (yValue2 <= 98) {
				y = yValue2;
			}
			else {
				y = -1;
			}
		}
		else {
			y = row;
		}
		return y;
	}

	private int nextColumn(int direction) {
		int x = 0;
		if (direction == -2) {
			int xValue2 = column - 1;
			if (xValue2 >= 0) {
				x = xValue2;
			} else {
				x = -1;
			}
		} else if (direction == 2) {
			int xValue2 = column + 1;
			if (xValue2 <= 62) {
				x = xValue2;
			}
			else {
				x = -1;
			}
		}
		else {
			x = column;
		}
		return x;
	}

	private boolean overlapsSegment(int y, int x, int direction) {
		boolean value = false;
		try {
			int yValue = 0;
			int xValue = 0;
			int tempY = 0;
			int tempX = 0;
			short[][] segmentArray = owner.boundary;
			// Each segment joins points i and i+1 of owner.boundary, so fewer than two points
			// means no segment. Example: with points (5,10) and (5,3), pressing 1 at x 5, y 4
			// gives rangeLow 3 and rangeHigh 10.
			for (int i = 0; i < owner.boundaryCount - 1; i++) {
				if(direction == 1 || direction == -1) {
					//we are pressing vertical
					if (segmentArray[i][0] == segmentArray[i + 1][0]) {
						if (x == segmentArray[i][0]) {
							if (segmentArray[i][1] > segmentArray[i + 1][1]) {
								tempY = segmentArray[i][1];
								yValue = segmentArray[i + 1][1];
							}
							else {
								tempY = segmentArray[i + 1][1];
								yValue = segmentArray[i][1];
							}
							if(y >= yValue && y <= tempY) {
								value = true;
								rangeLow = yValue;
								rangeHigh = tempY;
								break;
							}
						}
					}
				}
				else{
					//we are pressing horizontal
					if (segmentArray[i][1] == segmentArray[i + 1][1]) {
						if (y == segmentArray[i][1]) {
							if (segmentArray[i][0] > segmentArray[i + 1][0]) {
								tempX = segmentArray[i][0];
								xValue = segmentArray[i + 1][0];
							}
							else {
								tempX = segmentArray[i + 1][0];
								xValue = segmentArray[i][0];
							}
							if(x >= xValue && x <= tempX) {
								value = true;
								rangeLow = xValue;
								rangeHigh = tempX;
								break;
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Any lastDirection other than 1, -1, 2 or -2 leaves the position unchanged, and the result is
	 * clamped to the grid.
	 */
	public final void applyMove() {
		if (lastDirection == 1) {
			row--;
		}
		else if (lastDirection == -1) {
			row++;
		}
		else if (lastDirection == -2) {
			column--;
		}
		else if (lastDirection == 2) {
			column++;
		}
		if (column < 0) {
			column = 0;
		}
		else if (column > 62) {
			column = 62;
		}
		if (row < 0) {
			row = 0;
		}
		else if (row > 98) {
			row = 98;
		}
	}

	/**
	 * After this, calls that use path, visited or owner would fail with a NullPointerException.
	 */
	public final void release() {
		path = null;
		visited = null;
		owner = null;
	}

}
