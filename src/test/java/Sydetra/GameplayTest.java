/*
 * Drives the running game loop with key events and checks falling, turning, bursting, scoring and
 * level changes on levels of levels.txt. All changes happen on the game thread, so tests poll the
 * canvas and Fruit state through Host.waitFor.
 */
package Sydetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game loop with keys sent to its canvas; each test starts a level of levels.txt upright. */
public class GameplayTest
{
	private static FruitCanvas canvas;

	@BeforeClass
	public static void start() throws Exception
	{
		Host.start();
		canvas = Host.canvas;
	}

	private static void play(int level) throws Exception
	{
		// The loop is halted before level and angle change so no frame runs midway; startLevel
		// leaves the phase FALLING, so settled waits for the new fruit to land.
		Host.midlet.pauseApp();
		canvas.level = level;
		canvas.angle = 0;
		canvas.startLevel();
		Host.midlet.startApp();
		settled();
	}

	private static void settled() throws Exception
	{
		Host.waitFor("the fruit settle", () -> FruitCanvas.WAITING == canvas.phase);
	}

	private static void turnRight() throws Exception
	{
		// The arrow at -4 sets bit 8, so update turns by +1; holding until the phase leaves
		// WAITING ensures a frame saw the press, and the quarter turn then finishes without the
		// key.
		canvas.keyPressed(-4);
		Host.waitFor("the turn starts", () -> FruitCanvas.WAITING != canvas.phase);
		canvas.keyReleased(-4);
	}

	@Test
	public void fruitFallToTheBorderOrOntoOtherFruit() throws Exception
	{
		play(0);
		for (int i = 0; i < 32; i++)
		{
			Fruit f = Fruit.getFruit(i);
			if (0 == f.state) continue;
			boolean onFruit = false;
			for (int j = 0; j < 32; j++)
			{
				Fruit below = Fruit.getFruit(j);
				// A cell is 18 pixels, so a fruit rests on the bottom row at y 162 or exactly one
				// cell above a live fruit in its column.
				onFruit |= 0 != below.state && below.x == f.x && below.y == f.y + 18;
			}
			assertTrue("fruit at " + f.x + "," + f.y + " rests", 162 == f.y || onFruit);
		}
	}

	@Test
	public void rightTurnsAQuarterInStepsAndTurnsTheFruit() throws Exception
	{
		play(0);
		final boolean seen[] = new boolean[16];
		canvas.keyPressed(-4);
		Host.waitFor("a quarter turn", () -> { seen[canvas.angle] = true; return 4 == canvas.angle; });
		settled();
		Thread.sleep(200);
		assertEquals("a held key turns once", 4, canvas.angle);
		canvas.keyReleased(-4);
		assertTrue("turned a step a frame", seen[1] || seen[2] || seen[3]);
		for (int a = 5; a < 16; a++) assertTrue(!seen[a]);

		Host.midlet.pauseApp();
		for (int i = 0; i < 32; i++)
		{
			Fruit f = Fruit.getFruit(i);
			if (0 == f.state) continue;
			// a quarter turn right: the field's x runs down the screen and its y runs to the left
			assertEquals((FruitCanvas.screenWidth >> 1) + 72 - f.y, f.targetX);
			assertEquals((FruitCanvas.screenHeight >> 1) - 90 + f.x, f.targetY);
		}
		Host.midlet.startApp();
	}

	@Test
	public void groupOfThreeBurstsAndScores() throws Exception
	{
		play(1);
		int score = canvas.score;
		turnRight();
		Host.waitFor("three burst", () -> 6 == Fruit.countActive());
		settled();
		// 150 is three fruit at 50 each.
		assertEquals(150, Fruit.lastScore);
		assertEquals(score + 150, canvas.score);
		assertEquals(1, canvas.level);
	}

	@Test
	public void chainOfTwoClearsTheLevelAndLoadsTheNext() throws Exception
	{
		play(2);
		int score = canvas.score;
		turnRight();
		Host.waitFor("the next level", () -> 3 == canvas.level);
		// The chain doubles the second group of three: 3 times 50 times 2.
		assertEquals("the second group scores twice", 300, Fruit.lastScore);
		assertEquals(score + 150 + 300, canvas.score);
		assertEquals("the next level's fruit", 7, Fruit.countActive());
	}

	@Test
	public void kindLeftWithTooFewStartsTheLevelAgain() throws Exception
	{
		play(3);
		final int score = canvas.score;
		turnRight();
		Host.waitFor("the level starts again",
			() -> score + 150 == canvas.score && 7 == Fruit.countActive() && FruitCanvas.WAITING == canvas.phase);
		assertEquals(3, canvas.level);
	}
}
