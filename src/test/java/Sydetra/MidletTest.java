/*
 * Checks the MIDlet as Host started it: the game canvas shown on the first level, a steady version
 * string, and that pausing stops frames and the tune while starting again brings both back.
 */
package Sydetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

public class MidletTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Host.start();
	}

	@Test
	public void opensOnTheGameWithTheFirstLevel() throws Exception
	{
		assertNotNull(Host.canvas);
		assertSame(Host.canvas, Display.getDisplay(Host.midlet).getCurrent());
		assertEquals(0, Host.canvas.level);
		// the first level of levels.txt holds nine fruit
		assertEquals(9, Fruit.countActive());
		assertNotNull(Fruit.fruitsImage);
	}

	@Test
	public void versionIsPrefixedOnce()
	{
		assertEquals("v1.0.1", Host.midlet.getVersion());
		assertEquals("v1.0.1", Host.midlet.getVersion());
	}

	@Test
	public void pauseHaltsTheLoopAndTheTuneAndStartContinuesThem() throws Exception
	{
		final Fruit fruit = Fruit.getFruit(0);
		Host.waitFor("the tune plays", () -> 0 == FruitCanvas.sound.getCurrentTune());
		Host.midlet.pauseApp();
		assertEquals(-1, FruitCanvas.sound.getCurrentTune());
		// A frame puts the sprite back at its target, so a far-off position that lasts 300 ms, six
		// frame periods, shows no frame ran.
		fruit.sprite.setPosition(5000, 5000);
		Thread.sleep(300);
		assertEquals("no frame placed the sprite", 5000, fruit.sprite.x);

		Host.midlet.startApp();
		Host.waitFor("a frame places the sprite", () -> fruit.sprite.x == fruit.targetX);
		assertEquals(0, FruitCanvas.sound.getCurrentTune());
	}
}
