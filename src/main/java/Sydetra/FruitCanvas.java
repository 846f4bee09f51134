package Sydetra;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import Coral.CrabSound;
import Coral.KeyCanvas;
import Coral.MidiSoundPlayer;
import Coral.SoundPlayer;

public final class FruitCanvas extends KeyCanvas
{
	/** Screen size, read by the sprites to skip painting off screen. */
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * Rotation of the play field for each of the 16 angles of 22.5 degrees, in 16.16 fixed point.
	 * A field offset (x, y) lands on screen at offset + x * XX + y * XY, offset + x * YX + y * YY.
	 */
	public static int rotateOffsetX[];
	public static int rotateOffsetY[];
	public static int rotateXX[];
	public static int rotateXY[];
	public static int rotateYX[];
	public static int rotateYY[];

	/** The tunes and sound effects. */
	public static CrabSound sound;

	/** Field corners around its centre, for the outline. */
	private static final int CORNER_X[] = { -90, 90, 90, -90 };
	private static final int CORNER_Y[] = { -90, -90, 90, 90 };

	private Sydetra_2 midlet;

	/** The game loop; the loop ends once this no longer names it. */
	private Thread thread;

	/** What the loop does: wait for a turn key, turn the field, let the fruit fall or burst. */
	static final int WAITING  = 0;
	static final int TURNING  = 1;
	static final int FALLING  = 2;
	static final int BURSTING = 3;

	/** The cells that moving fruit mark to stop each other. */
	private byte playField[] = new byte[100];

	/** Cells of all levels, 100 a level: '.' is empty, '0' to '7' are fruit kinds 8 to 15. */
	private byte levels[];

	int level;
	int score;
	int angle;
	int phase;

	/** Step of the angle while turning, 1 or -1. */
	private int turn;

	/** Calls of Fruit.move in this fall. */
	private int fallSteps;

	/** A turn key was held last frame; one press turns the field one quarter. */
	private boolean turnKeyHeld;

	public FruitCanvas(Sydetra_2 midlet)
	{
		super();
		this.midlet = midlet;
	}

	/** Build the tables, load the images, sounds and levels, and set up the first level. */
	public final void initialize()
	{
		screenWidth  = getScreenWidth();
		screenHeight = getHeight();

		rotateOffsetX = new int[16];
		rotateOffsetY = new int[16];
		rotateXX = new int[16];
		rotateXY = new int[16];
		rotateYX = new int[16];
		rotateYY = new int[16];
		for (int i = 0; i < 16; i++)
		{
			double a = Math.toRadians(i * 22.5);
			// The cast truncates toward zero, so the quarter angles come out exactly 0 and 65536
			// or -65536.
			int c = (int) (Math.cos(a) * 65536);
			int s = (int) (Math.sin(a) * 65536);
			rotateXX[i] = c;
			rotateXY[i] = -s;
			rotateYX[i] = s;
			rotateYY[i] = c;
			// Turn about the field centre (90, 90) and place it at the screen centre; Fruit adds
			// the half cell before turning and takes it away after.
			rotateOffsetX[i] = (screenWidth  << 15) - 81 * (c - s) - (9 << 16);
			rotateOffsetY[i] = (screenHeight << 15) - 81 * (s + c) - (9 << 16);
		}

		try
		{
			Fruit.fruitsImage    = Image.createImage("/fruits.png");
			Fruit.fruitsImageAlt = Image.createImage("/fruits2.png");
			Fruit.burstImage     = Image.createImage("/burst.png");
			Fruit.popupImage     = Image.createImage("/combo.png");

			// A failed load is only logged, and the loads after it in this block are skipped.
			InputStream in = getClass().getResourceAsStream("/levels.txt");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) >= 0)
			{
				// Spaces and line breaks are dropped, so every 100 kept bytes make one level.
				if (c > ' ') out.write(c);
			}
			in.close();
			levels = out.toByteArray();
		}
		catch (Exception e)
		{
			CrabSound.logException(e);
		}

		sound = new CrabSound();
		// Slots are type bytes. Only slot 2 has a player, so only sound data of type 2 plays.
		SoundPlayer players[] = new SoundPlayer[11];
		players[2] = new MidiSoundPlayer();
		sound.initPlayers(players, getClass());

		Fruit.reset();
		startLevel();
	}

	/** Spawn the fruit of the current level and start its tune. */
	final void startLevel()
	{
		Fruit.deactivateAll();
		// This wraps the level over the levels in the file. With 4 levels, level 5 reads from byte
		// 100.
		int base = level % (levels.length / 100) * 100;
		for (int i = 0; i < 100; i++)
		{
			// '.' comes out negative and spawns nothing. Cell i is column i % 10 and row i / 10.
			int n = levels[base + i] - '0';
			if (n >= 0 && n < 8) Fruit.spawn(n + 8, i % 10, i / 10, level);
		}
		sound.playTune(0);
		// The fruit drop into place before the first key is taken.
		startFall();
	}

	private final void startFall()
	{
		phase = FALLING;
		fallSteps = 0;
	}

	/**
	 * The fruit have stopped: burst the groups, or go on to the next level when none is left, or
	 * start the level again when a kind is left with too few to burst.
	 */
	private final void settle()
	{
		Fruit.checkMatches();
		if (Fruit.countMatched() > 0)
		{
			score += Fruit.lastScore;
			phase = BURSTING;
			return;
		}
		// This is reset only when a fall bursts nothing. A group made by the fall after a burst
		// therefore counts as a chain, and the second group scores 300 where the first scored 150.
		Fruit.chainCount = 0;
		phase = WAITING;
		if (0 == Fruit.countActive())
		{
			// Wraps at 100, and startLevel then wraps again over the levels held.
			level = (level + 1) % 100;
			startLevel();
		}
		else if (Fruit.countUnmatchableKinds() > 0)
		{
			// The same level starts over, and the score is kept.
			startLevel();
		}
	}

	/** Start or continue the game loop and the tune. */
	public final void resume()
	{
		if (null == thread)
		{
			// An old loop still sleeping after pause finds this new thread named and returns, so
			// only one loop runs update.
			thread = new Thread(this);
			thread.start();
		}
		sound.unpause();
		sound.resumeTune(0);
	}

	/** Halt the game loop after its current frame, and the sound. */
	public final void pause()
	{
		// Under the loop's lock, so a pause never falls inside an update or draw.
		synchronized (this)
		{
			thread = null;
		}
		sound.pause();
	}

	/** Stop the game for good and free what it holds. */
	public final void shutdown()
	{
		synchronized (this)
		{
			thread = null;
		}
		sound.stopPlayers(true, true);
		Fruit.release();
	}

	/** Keys released while hidden never arrive, so none is kept held. */
	protected final void hideNotify()
	{
		keyBits = 0;
	}

	/** The game loop: a frame every 50 ms until paused, stopped or quit by the left soft key. */
	public final void run()
	{
		Thread self = Thread.currentThread();
		Graphics g = getGraphics();
		while (true)
		{
			synchronized (this)
			{
				// Checked under the same lock that pause and shutdown take, so no frame starts
				// after they return.
				if (thread != self) return;
				// break rather than return, so midlet.quit runs, outside the lock.
				if (0 != (keyBits & 0x100)) break;
				update();
				draw(g);
			}
			// Outside the lock, so pause and shutdown wait only for update and draw.
			flushGraphics();
			try
			{
				// A fixed sleep that does not count the frame's own time, so a frame takes at
				// least 50 ms.
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
			}
		}
		midlet.quit();
	}

	/** Move the game on by one frame. */
	private final void update()
	{
		switch (phase)
		{
		case WAITING:
			// Bit 4 is left and bit 8 is right. turnKeyHeld makes only a fresh press count, so a
			// held key turns one quarter.
			if (!turnKeyHeld && 0 != (keyBits & 0xC))
			{
				turn = 0 != (keyBits & 4) ? -1 : 1;
				phase = TURNING;
			}
			break;
		case TURNING:
			// Parsed as (angle + turn) & 15, so turning left from 0 gives 15. A quarter ends after
			// four frames.
			angle = angle + turn & 15;
			if (0 == (angle & 3)) startFall();
			break;
		case FALLING:
			// A first call may only start the fruit moving, so a fall ends at a later call that
			// moves none.
			fallSteps++;
			// move runs every frame, before fallSteps is tested.
			if (0 == Fruit.move(angle, playField) && fallSteps > 1) settle();
			break;
		case BURSTING:
			// The field waits until the burst fruit are gone, then falls to fill the gaps.
			if (0 == Fruit.countMatched()) startFall();
			break;
		}
		// Set after the switch, so WAITING compares against the previous frame.
		turnKeyHeld = 0 != (keyBits & 0xC);

		Fruit.updateAllPositions(angle);
		Fruit.placeSprites();
		Fruit.updateAnimations();
		Fruit.updatePopups();
	}

	/** Paint the field's outline, the fruit, the score, the level and the version. */
	private final void draw(Graphics g)
	{
		int w = getWidth();
		int h = getHeight();
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);

		g.setColor(0xFFFFFF);
		for (int i = 0; i < 4; i++)
		{
			// Corner 3 joins back to corner 0.
			int j = i + 1 & 3;
			g.drawLine(cornerX(i), cornerY(i), cornerX(j), cornerY(j));
		}

		Fruit.paint(g);

		// Set again so the text is drawn over the whole screen whatever clip painting the fruit
		// left.
		g.setClip(0, 0, w, h);
		g.setColor(0xFFFFFF);
		g.drawString(new StringBuffer().append("Score ").append(score).toString(), 2, 2, Graphics.TOP | Graphics.LEFT);
		g.drawString(new StringBuffer().append("Level ").append(level + 1).toString(), w - 2, 2,
			Graphics.TOP | Graphics.RIGHT);
		g.drawString(midlet.getVersion(), 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
	}

	/** Screen position of a field corner at the current angle. */
	private final int cornerX(int i)
	{
		// + binds tighter than >>, so the sum is shifted. At angle 0, corner 0 lands at
		// (screenWidth / 2 - 90, screenHeight / 2 - 90).
		return (screenWidth >> 1) + (CORNER_X[i] * rotateXX[angle] + CORNER_Y[i] * rotateXY[angle] >> 16);
	}

	private final int cornerY(int i)
	{
		return (screenHeight >> 1) + (CORNER_X[i] * rotateYX[angle] + CORNER_Y[i] * rotateYY[angle] >> 16);
	}
}
