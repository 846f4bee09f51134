package Sydetra;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Fruit
{
	/** Current fruit offset on the play field, in pixels. */
	public int x;
	public int y;

	/**
	 * Movement of a fruit is done by animating the distance it is to travel
	 * in a given direction. Only one direction can be travelled at a time;
	 * if there is a fruit occupying the next cell these values are reset
	 * so the fruit stops at its current cell.
	 */
	public int dx;
	public int dy;

	/**
	 * Screen position of the fruit after rotation, in pixels.
	 */
	public int targetX;
	public int targetY;

	/**
	 * Movement progress in 16.16 fixed point, zero when the fruit is not moving.
	 */
	public int progress;

	/** First cell occupied by fruit (from X and Y offsets). */
	public int col;
	public int row;

	/** Cell the fruit moves into. */
	public int endCol;
	public int endRow;

	/** Track if a piece has moved. */
	public int moved;

	/** Fruit kind, in range 8 to 15. */
	public int kind;

	/** Fruit state: 0 inactive, 1 active, 2 bursting. */
	public int state;

	/** Fruit sprite. */
	public AnimatedSprite sprite = new AnimatedSprite(null, 0);

	/** Fruit sprite graphics; frames from 10 on are taken from the alternative image. */
	public static Image  fruitsImage;
	public static Image  fruitsImageAlt;

	/** Fruit burst graphics. */
	public static Image  burstImage;

	/** Combo popup graphic. */
	public static Image  popupImage;

	private Fruit leftNeighbor;
	private Fruit rightNeighbor;
	private Fruit downNeighbor;
	private Fruit upNeighbor;

	private static Fruit[]  fruits;
	private static Fruit[]  matched;
	private static int      matchCount;

	/** Number of matches in the current chain. */
	public static int      chainCount = 0;

	/**
	 * Combo popups.
	 * X and Y offsets are used to center it, the timer counts update calls.
	 */
	private static AnimatedSprite[] popups;
	private static int    popupX[];
	private static int    popupY[];
	private static int    popupTimer[];

	/** Store value of last score created. */
	public static int      lastScore;

	/** Fruit frame group per level, indexed by level / 4. */
	public static final byte[] frameKinds =
	{
		0x0, 0x0, 0x1, 0x1, 0x1,
		0x0, 0x0, 0x1, 0x4, 0x1,
		0x2, 0x0, 0x3, 0x4, 0x4,
		0x2, 0x2, 0x3, 0x3, 0x4,
		0x2, 0x2, 0x3, 0x3, 0x4,
	};

	private static int kindCounts[];


	/** Constructor: allocates popup arrays if not already created. */
	public Fruit()
	{
		super();

		if (null == popups)
		{
			popups   = new AnimatedSprite[3];
			popupX   = new int[3];
			popupY   = new int[3];
			popupTimer = new int[3];
		}
	}

	/** Empty the static fields. */
	public static final void release()
	{
		popups   = null;
		popupX   = null;
		popupY   = null;
		popupTimer = null;
		fruitsImage = null;
		fruitsImageAlt = null;
		burstImage = null;
		popupImage = null;
		fruits   = null;
		matched  = null;
	}

	/** Reset fruit array, allocate if needed. */
	public static final void reset()
	{
		fruits = new Fruit[32];
		for (int i = 0; i < 32; i++)
		{
			if (null == fruits[i])
			{
				fruits[i] = new Fruit();
			}
			fruits[i].state = 0;
			fruits[i].moved = 0;
		}
		matched = new Fruit[32];
		kindCounts = new int[8];
	}

	/**
	 * Activate a free fruit of the given kind at the given cell.
	 * The kind and level select the sprite frame.
	 */
	public static final void spawn(int n, int i, int j, int nLevel)
	{
		Fruit            dest = null;
		int              nRealFrame;
		byte             nGroup;

		//look for empty slot
		for (int k = 0; k < 32; k++)
		{
			if (fruits[k].state == 0)
			{
				dest = fruits[k];
				break;
			}
		}

		if (null == dest) return;
		if (null == dest.sprite) return;

		//clamp the kind to the valid range
		n = n >= 8 && n < 16 ? n : 8;

		//frame group for the level
		nGroup = frameKinds[nLevel >> 2];

		//calculate the actual frame number, table value * 4 plus index
		nRealFrame  = nGroup << 2;
		// Each group holds four frames; group 3 with kind 10 gives 12 + 2 = 14, which is frame 4
		// of the alternative image.
		nRealFrame += n - 8;

		//frames from 10 on are in the alternative image
		if (nRealFrame >= 10)
		{
			dest.sprite.setImage(fruitsImageAlt, 10);
			nRealFrame -= 10;
		}
		else
		{
			dest.sprite.setImage(fruitsImage, 10);
		}
		dest.sprite.setFrameRange(nRealFrame, 1);
		dest.sprite.flags = 0;

		//clear the linked list
		dest.leftNeighbor  = null;
		dest.rightNeighbor = null;
		dest.downNeighbor  = null;
		dest.upNeighbor    = null;

		//set vital fruit data
		dest.kind     = n;
		dest.x        = i * 18;
		dest.y        = j * 18;
		dest.state    = 1;
		dest.progress = 0;
		dest.targetX  = dest.x;
		dest.targetY  = dest.y;
		dest.moved    = 0;
	}

	/** Clear all fruit. */
	public static final void deactivateAll()
	{
		for (int i = 0; i < 32; i++)
		{
			fruits[i].state = 0;
		}
	}

	/** Get fruit by index. */
	public static final Fruit getFruit(int idx)
	{
		idx = idx >= 32 || idx < 0 ? 0 : idx;
		return fruits[idx];
	}

	/** Count active fruits. */
	public static final int countActive()
	{
		int nActive = 0;
		for (int idx = 0; idx < 32; idx++)
		{
			if (fruits[idx].state != 0)
			{
				nActive++;
			}
		}
		return nActive;
	}

	/** Count fruit kinds that have only one or two active fruits. */
	public static final int countUnmatchableKinds()
	{
		int nUnmatchable = 0;

		for (int idx = 0; idx < 8; idx++)
		{
			kindCounts[idx] = 0;
		}

		for (int idx = 0; idx < 32; idx++)
		{
			// Kinds run from 8 to 15, so kind & 7 maps them onto counters 0 to 7.
			if (fruits[idx].state == 1) kindCounts[fruits[idx].kind & 7]++;
		}

		for (int idx = 0; idx < 8; idx++)
		{
			if (kindCounts[idx] > 0 && kindCounts[idx] < 3) nUnmatchable++;
		}

		return nUnmatchable;
	}

	/** Update all fruit animations, removing the first burst that has finished. */
	public static final void updateAnimations()
	{
		//update fruit animations
		for (int idx = 0; idx < 32; idx++)
		{
			Fruit                fruit;

			fruit = fruits[idx];
			if (fruit.state == 1)
			{
				//looping idle animation
				fruit.sprite.advance();
			}
			else if (fruit.state == 2)
			{
				//advance sprite, checking at end
				fruit.sprite.advance();
				if (0 != (fruit.sprite.flags & AnimatedSprite.F_STOPPED))
				{
					fruit.state = 0;
					// Only one finished burst is cleared per call, so bursts are removed across
					// several updates.
					return;
				}
			}
		}
	}

	/** Refresh locations of all sprites. */
	public static final void placeSprites()
	{
		for (int idx = 0; idx < 32; idx++)
		{
			Fruit                fruit;

			fruit = fruits[idx];
			if (fruit.state != 1) continue;
			fruit.sprite.setPosition(fruit.targetX, fruit.targetY);
		}
	}

	/** Update fruit position based on rotation angle. */
	public final void updatePosition(int angle)
	{
		// Rotation tables are 16.16 fixed point; 589824 is 9 << 16, the half-cell offset that
		// moves the top-left corner to the fruit centre before rotating, and the later minus 9
		// moves back to the top-left corner.
		targetX  = FruitCanvas.rotateOffsetX[angle] + 589824;
		targetX += x * FruitCanvas.rotateXX[angle];
		targetX += y * FruitCanvas.rotateXY[angle];
		targetY  = FruitCanvas.rotateOffsetY[angle] + 589824;
		targetY += x * FruitCanvas.rotateYX[angle];
		targetY += y * FruitCanvas.rotateYY[angle];
		// Shifting drops the fractional part after all products are summed, so rounding happens
		// only once.
		targetX >>= 16;
		targetY >>= 16;
		targetX -= 9;
		targetY -= 9;
	}

	/** Update all fruit positions based on rotation angle. */
	public static final void updateAllPositions(int nAngle)
	{
		for (int idx = 0; idx < 32; idx++)
		{
			Fruit                fruit;

			fruit = fruits[idx];
			if (fruit.state == 0) continue;
			fruit.updatePosition(nAngle);
		}
	}

	/**
	 * Set movement progress to zero and set the offsets so the fruit
	 * finishes in the cell it is moving towards.
	 */
	private final void computeOffsets()
	{
		progress = 0;
		if (x % 18 != 0)
		{
			// The fruit is pushed to the cell edge in its direction of travel; at x = 40 moving
			// right, 40 % 18 = 4 and dx = 14, reaching 54; moving left dx = -4, reaching 36.
			dx = dx < 0 ? -(x % 18) : 18 - (x % 18);
		}
		else
		{
			dx = 0;
		}
		if (y % 18 != 0)
		{
			dy = dy < 0 ? -(y % 18) : 18 - (y % 18);
		}
		else
		{
			dy = 0;
		}
	}

	/**
	 * Determine the cell the fruit is in and the cell it moves into.
	 * A fruit that would leave the field is stopped and its cell is marked.
	 */
	private final void checkCells(byte[] playField)
	{
		int cellIndex;
		int startX;
		int startY;

		//offset if moving right, to point at the next cell,
		//work out the cell for the next frame
		startX  = dx > 0 ? x + 17 : x;
		col     = startX / 18;
		endCol  = ( startX + dx ) / 18;

		//offset if moving down, to point at the next cell,
		//work out the cell for the next frame
		startY  = dy > 0 ? y + 17 : y;
		row     = startY / 18;
		endRow  = ( startY + dy ) / 18;

		//integer division rounds towards zero, correct for small negative positions
		endCol = 0 == endCol && x + dx < 0 ? endCol - 1 : endCol;

		//stop at the left or right border
		if (col != endCol && (endCol < 0 || endCol >= 10) )
		{
			computeOffsets();

			//mark the current cell
			cellIndex = row * 10 + col;
			if (cellIndex >= 0 && cellIndex < 100)
			{
				playField[cellIndex] |= 0x80;
			}
			return;
		}

		//integer division rounds towards zero, correct for small negative positions
		endRow = 0 == endRow && y + dy < 0 ? endRow - 1 : endRow;

		//stop at the top or bottom border
		if (row != endRow && ( endRow < 0 || endRow >= 10) )
		{
			computeOffsets();

			//mark the current cell
			cellIndex = row * 10 + col;
			if (cellIndex >= 0 && cellIndex < 100)
			{
				playField[cellIndex] |= 0x80;
			}
		}
	}

	/**
	 * Move fruits in a direction and return the number of fruits moved.
	 * Calculates the change in x and y for each fruit based on the horizontal
	 * and vertical direction multipliers and the current progress.
	 * <p>For each fruit, calculate its next cell and its current cell,
	 * using the new offsets. If the target cell is occupied, the fruit stops in its cell.
	 */
	public static final int move(int nAngle, byte[] playField)
	{
		Fruit                fruit;
		int                  moved;

		moved = 0;

		//compute position offsets
		for (int idx = 0; idx < 32; idx++)
		{
			fruit = fruits[idx];
			if (fruit.state != 1)
			{
				fruit.progress = 0;
				fruit.dy = 0;
				fruit.dx = 0;
				continue;
			}
			// Progress grows by half a unit (32768 in 16.16) every call, so the step size speeds
			// up over time: after 4 calls progress is 2.0 and dx is 2 pixels per call.
			fruit.progress  += 32768; 
			// Only four rotation indices give a non-zero direction; any other index leaves the
			// fruit still.
			fruit.dx         = DX_STEPS[nAngle] * fruit.progress >> 16;
			fruit.dy         = DY_STEPS[nAngle] * fruit.progress >> 16;
		}

		//calculate cells and check for movement in progress
		for (int idx = 0; idx < 32; idx++)
		{
			fruit = fruits[idx];
			if (fruit.state == 0) continue;

			if (fruit.progress == 0)
			{
				continue;
			}

			//get array cells spanned by the fruit
			fruit.checkCells(playField);
		}

		//find fruits running into other fruits, repeated so stops propagate
		for (int idx = 0; idx < 32; idx++)
		{
			for (int idy = 0; idy < 32; idy++)
			{
				fruit = fruits[idy];
				if (fruit.state == 0) continue;

				//moving fruit: stop it if the next cell is outside or occupied
				if ( ( fruit.dx | fruit.dy ) != 0 )
				{
					int nArrayIndex = fruit.endRow * 10 + fruit.endCol;
					// The top bits 0xf8 count as occupied, so both the 0x80 marks and any higher
					// cell values block entry; the low three bits do not.
					if ( nArrayIndex < 0 || nArrayIndex >= 100
						|| 0 != ( playField[nArrayIndex] & 0xf8 ) )
					{
						//mark the occupied cell as well
						fruit.computeOffsets();
						nArrayIndex = fruit.row * 10 + fruit.col;
						if (nArrayIndex >= 0 && nArrayIndex < 100)
						{
							playField[nArrayIndex] |= 0x80;
						}
					}
				}
				else
				{
					//just mark the current cell
					int nArrayIndex = fruit.row * 10 + fruit.col;
					if (nArrayIndex >= 0 && nArrayIndex < 100)
					{
						playField[nArrayIndex] |= 0x80;
					}
					if (fruit.moved > 0)
					{
						fruit.moved = 0;
					}
				}
			}
		}

		//animate fruits
		for (int idx = 0; idx < 32; idx++)
		{
			fruit = fruits[idx];

			//move by offsets (only if not hitting another fruit)
			if ( ( fruit.dx | fruit.dy ) != 0 )
			{
				fruit.x += fruit.dx;
				fruit.y += fruit.dy;
				fruit.moved = 1;
				moved++;
			}
		}

		//unmark all cells
		for (int idx = 0; idx < 100; idx++)
		{
			// Marks last only within one call; they are cleared so the next step starts from fresh
			// positions.
			playField[idx] &= 0x7f;
		}

		//once nothing moves any more after a moving step, reset the progress of all fruits
		if (prevMoved != 0 && moved == 0)
		{
			for (int idx = 0; idx < 32; idx++)
			{
				fruits[idx].progress = 0;
			}
			prevMoved = 0;
		}
		else
		{
			prevMoved = moved;
		}

		return moved;
	}

	/** Number of fruits moved in the previous step. */
	private static int prevMoved = 0;

	/** Direction multipliers per rotation step; only indices 0, 4, 8 and 12 are non-zero. */
	private static final int DX_STEPS[] = { 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0 };
	private static final int DY_STEPS[] = { 1, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0 };

	/** Count the number of fruits marked for bursting. */
	public static final int countMatched()
	{
		int nCount = 0;
		for (int idx = 0; idx < 32; idx++)
		{
			if (fruits[idx].state == 2) nCount++;
		}
		return nCount;
	}

	/** Link all the fruits to active fruits of the same kind. */
	private static final void linkNeighbors()
	{
		Fruit                fruit;
		Fruit                test;

		for (int idx = 0; idx < 32; idx++)
		{
			//clear the linked list
			fruit      = getFruit(idx);
			fruit.leftNeighbor  = null;
			fruit.rightNeighbor = null;
			fruit.downNeighbor  = null;
			fruit.upNeighbor    = null;

			//only active fruits may be linked
			if (fruit.state != 1) continue;

			//loop over all the fruits, comparing to current
			for (int idy = 0; idy < 32; idy++)
			{
				test = getFruit(idy);
				// Only the four direct neighbours in the grid are linked, and only between active
				// fruits of the same kind.
				if (test == fruit) continue;
				if (test.state != 1) continue;

				//continue only if the kind of fruit matches
				if (fruit.kind != test.kind) continue;

				//check if adjacent, in either direction
				if (fruit.col == test.col)
				{
					if (test.row == fruit.row + 1) fruit.downNeighbor = test;
					if (test.row == fruit.row - 1) fruit.upNeighbor   = test;
				}
				else if (fruit.row == test.row)
				{
					if (test.col == fruit.col - 1) fruit.leftNeighbor  = test;
					else if (test.col == fruit.col + 1) fruit.rightNeighbor = test;
				}
			}
		}
	}

	/** Checks for uniqueness. */
	private static final int contains(Fruit target)
	{
		for (int i = 0; i < matchCount; i++)
		{
			if (matched[i] == target) return 1;
		}
		return 0;
	}

	/** Collects matching fruits. */
	private static final void collect(Fruit fruit)
	{
		if (null == fruit) return;
		if (fruit.state != 1) return;

		if ( 0 == contains(fruit) )
		{
			// Collecting uses recursion over neighbour links and stops on fruits already gathered,
			// so each group is added once; the matched array of 32 holds every possible fruit.
			matched[matchCount++] = fruit;
			collect(fruit.leftNeighbor);
			collect(fruit.rightNeighbor);
			collect(fruit.downNeighbor);
			collect(fruit.upNeighbor);
		}
	}

	/** Mark all matching fruits for deletion. */
	private static final void markMatched()
	{
		for (int idx = 0; idx < matchCount; idx++)
		{
			matched[idx].state = 2;

			//switch to the burst animation, played once
			matched[idx].sprite.setImage(burstImage, 5);
			matched[idx].sprite.flags |= AnimatedSprite.F_PLAY_ONCE;
			matched[idx].sprite.setFrameDelay(2);
		}
	}

	/** Bounding box of the matched fruits, used to center the combo popup. */
	private static int minX, maxX;
	private static int minY, maxY;

	private static final void computeBounds()
	{
		// Starting values above any on-screen coordinate and at zero let the first fruit set the
		// bounds.
		minX =  0x7FFF;
		maxX =  0;
		minY =  0x7FFF;
		maxY =  0;
		for (int idx = 0; idx < matchCount; idx++)
		{
			Fruit fruit = matched[idx];
			if ( fruit.targetX < minX ) minX = fruit.targetX;
			if ( fruit.targetY < minY ) minY = fruit.targetY;
			if ( fruit.targetX + 18 > maxX ) maxX = fruit.targetX + 18;
			if ( fruit.targetY + 18 > maxY ) maxY = fruit.targetY + 18;
		}
	}

	/**
	 * Check for groups of three or more matching fruits, mark them for bursting
	 * and update the chain count and score.
	 */
	public static final void checkMatches()
	{
		Fruit                f;

		//create all the linked lists
		linkNeighbors();

		for(int i = 0; i < 32; i++)
		{
			// Each fruit is a starting point; fruits already marked as bursting leave state 1 and
			// are skipped by collect, so a group is not counted twice.
			matchCount = 0;
			f = getFruit(i);
			collect(f);

			//matched enough fruits: mark them, extend the chain and set the score
			if (matchCount >= 3)
			{
				markMatched();

				//always add to chain count and play a sound, a combo popup is only shown from 2 on
				chainCount++;

				// Score grows with both group size and chain position; three fruits in a second
				// chain step give 3 * 50 * 2 = 300.
				lastScore = matchCount * 50 * chainCount;
				if (chainCount > 1)
				{
					FruitCanvas.sound.playSfx(1);
					computeBounds();
					showPopup(chainCount);
				}
				else
				{
					FruitCanvas.sound.playSfx(0);
				}
			}
		}
	}

	/** Paint all the fruits and popups. */
	public static final void paint(Graphics g)
	{
		for(int i = 0; i < 32; i++)
		{
			Fruit fruit = fruits[i];
			if(fruit.state == 0) continue;
			fruit.sprite.paint(g);
		}
		for (int idx = 0; idx < 3; idx++)
		{
			if (null != popups[idx])
			{
				popups[idx].paint(g);
			}
		}
	}

	/** Display a popup. */
	public static final void showPopup(int n)
	{
		int idx;

		//invalid value
		if (n < 2) return;

		//find free slot for popup combo message
		for(idx = 0; idx < 3 && null != popups[idx]; idx++);
		if (idx >= 3) return;

		popups[idx] = new AnimatedSprite(popupImage, 5);
		// The popup is centred on the middle of the matched fruits' bounding box.
		popupX[idx] = ( maxX + minX >> 1 ) - ( popups[idx].frameWidth >> 1 );
		popupY[idx] = ( maxY + minY >> 1 ) - ( popups[idx].frameHeight >> 1 );
		popupTimer[idx] = 0;
		popups[idx].setPosition(popupX[idx], popupY[idx]);

		//chains of 5 or more share the last frame
		if (n >= 5)
		{
			popups[idx].setFrameRange(4, 1);
		}
		else
		{
			popups[idx].setFrameRange(n - 2, 1);
		}
	}

	/** Force the removal of an index of popups. */
	public static final void removePopup(int idx)
	{
		// Negative indices are not rejected here.
		if (idx >= 3 || null == popups[idx]) return;
		popups[idx].release();
		popups[idx] = null;
	}

	/** Count active popups. */
	public static final int countPopups()
	{
		int nActive = 0;
		for (int idx = 0; idx < 3; idx++)
		{
			if (null != popups[idx]) nActive++;
		}
		return nActive;
	}

	/** Update popup locations based on counters. */
	public static final void updatePopups()
	{
		AnimatedSprite sprite;

		for (int idx = 0; idx < 3; idx++)
		{
			sprite = popups[idx];
			if (null != sprite)
			{
				sprite.x = popupX[idx];
				sprite.y = popupY[idx] - popupTimer[idx];
				// A popup rises one pixel per update and is removed after 37 updates.
				if(++popupTimer[idx] > 36)
				{
					removePopup(idx);
				}
			}
		}
	}
}
