/*
 * Checks rules with the game loop paused so no frame reads keys or moves fruit: keyBits from key
 * events, AnimatedSprite frame ranges, Fruit.move against borders, fruit and marked cells, and
 * matching of edge-touching fruit.
 */
package Sydetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import Coral.KeyCanvas;

/** The game's rules, on its own canvas and fruit with its loop paused. */
public class RulesTest
{
	@BeforeClass
	public static void startPaused() throws Exception
	{
		Host.start();
		Host.midlet.pauseApp();
	}

	@Test
	public void directionKeysSetTheirBitsAndDropTheirOpposites()
	{
		FruitCanvas c = Host.canvas;
		c.keyPressed(-3);
		assertEquals("arrow left", 4, KeyCanvas.keyBits);
		c.keyPressed(Canvas.KEY_NUM6);
		assertEquals("right drops left", 8, KeyCanvas.keyBits);
		c.keyPressed(Canvas.KEY_NUM2);
		assertEquals(9, KeyCanvas.keyBits);
		c.keyReleased(Canvas.KEY_NUM2);
		assertEquals(8, KeyCanvas.keyBits);
		assertTrue("the count goes on while a key is held", KeyCanvas.keyEventCount > 0);
		// Release goes by direction, not key code: the arrow clears the right bit set by KEY_NUM6,
		// and with no key held the count returns to 0.
		c.keyReleased(-4);
		assertEquals(0, KeyCanvas.keyBits);
		assertEquals(0, KeyCanvas.keyEventCount);

		c.keyPressed(Canvas.KEY_NUM1);
		assertEquals("diagonal up and left", 5, KeyCanvas.keyBits);
		c.keyPressed(Canvas.KEY_NUM9);
		assertEquals("down and right replace it", 0xA, KeyCanvas.keyBits);
		c.keyReleased(Canvas.KEY_NUM9);
		assertEquals(0, KeyCanvas.keyBits);
	}

	@Test
	public void softKeysReplaceAllBits()
	{
		FruitCanvas c = Host.canvas;
		c.keyPressed(Canvas.KEY_NUM5);
		c.keyPressed(-4);
		// 0x18 is 0x10 from KEY_NUM5 plus right's 8.
		assertEquals(0x18, KeyCanvas.keyBits);
		c.keyPressed(-7);
		assertEquals(0x200, KeyCanvas.keyBits);
		c.keyReleased(-7);
		assertEquals(0, KeyCanvas.keyBits);
	}

	@Test
	public void spriteKeepsAValidFrameRangeAndStopsWhenPlayedOnce()
	{
		AnimatedSprite s = new AnimatedSprite(Fruit.burstImage, 5);
		assertEquals(18, s.frameWidth);
		// A range is a first frame and a count, with lastFrame just past it: 3 and 2 give frames 3
		// and 4 and lastFrame 5, while 4 and 2 would end at 6, beyond the five frames.
		s.setFrameRange(3, 2);
		assertEquals(3, s.frame);
		s.setFrameRange(4, 2);
		assertEquals("a range past the frames is ignored", 5, s.lastFrame);
		s.advance();
		s.advance();
		assertEquals("loops back to the range's first frame", 3, s.frame);

		// Played once, the sprite goes from 3 to 4, then sets F_STOPPED and keeps frame 4 instead
		// of looping.
		s.flags |= AnimatedSprite.F_PLAY_ONCE;
		s.advance();
		s.advance();
		assertEquals(AnimatedSprite.F_STOPPED, s.flags & AnimatedSprite.F_STOPPED);
		assertEquals(4, s.frame);
		s.advance();
		assertEquals(4, s.frame);
	}

	/** Call Fruit.move until the fruit have long stopped. */
	private static void fall(int angle, byte field[])
	{
		for (int i = 0; i < 60; i++) Fruit.move(angle, field);
	}

	@Test
	public void moveStopsAtTheBorderAndOnBlockedCells()
	{
		byte field[] = new byte[100];
		Fruit.deactivateAll();
		// Spawn takes kind, column, row and level, and getFruit(0) to (2) are these three in spawn
		// order; cell (5, 9) is marked by hand.
		Fruit.spawn(8, 3, 7, 0);
		Fruit.spawn(9, 3, 2, 0);
		Fruit.spawn(10, 5, 1, 0);
		field[9 * 10 + 5] = 0x08;
		fall(0, field);
		assertEquals("on the bottom border", 162, Fruit.getFruit(0).y);
		assertEquals("on the fruit below", 144, Fruit.getFruit(1).y);
		assertEquals("above the blocked cell", 144, Fruit.getFruit(2).y);
		assertEquals(54, Fruit.getFruit(0).x);

		// Angle 12 is three quarters, so fruit fall toward field x 0.
		fall(12, field);
		assertEquals("on the left border", 0, Fruit.getFruit(0).x);
		assertEquals("beside the fruit on its left", 18, Fruit.getFruit(2).x);
		assertEquals(0x08, field[9 * 10 + 5]);
	}

	@Test
	public void matchesLinkOnlyTouchingFruitOfOneKind()
	{
		byte field[] = new byte[100];
		Fruit.deactivateAll();
		Fruit.chainCount = 0;
		// Row 9 holds 8, 8, 9, 8 with an 8 on the 9: the pair meets the upper 8 only at a corner,
		// and the 9 cuts off the last 8.
		Fruit.spawn(8, 0, 9, 0);
		Fruit.spawn(8, 1, 9, 0);
		Fruit.spawn(9, 2, 9, 0);
		Fruit.spawn(8, 3, 9, 0);
		Fruit.spawn(8, 2, 8, 0);
		fall(0, field);
		Fruit.checkMatches();
		assertEquals("a pair, and fruit touching only at corners", 0, Fruit.countMatched());

		// The 8 at (1, 8) joins the pair to the upper 8 by edges, making four; the 8 at (3, 9)
		// meets them only at a corner.
		Fruit.spawn(8, 1, 8, 0);
		fall(0, field);
		Fruit.checkMatches();
		assertEquals(4, Fruit.countMatched());
		assertEquals("the fruit at a corner stays", 1, Fruit.getFruit(3).state);
		assertEquals(1, Fruit.getFruit(2).state);
		// chainCount was cleared first, so the group scores a plain 50 a fruit.
		assertEquals(4 * 50, Fruit.lastScore);
	}
}
