/*
 * Presses the left soft key, whose bit ends the game loop, then waits for the fruit images to be
 * released and the MIDlet to end.
 */
package Sydetra;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest
{
	@Test
	public void leftSoftKeyEndsTheMidlet() throws Exception
	{
		Host.start();
		Host.canvas.keyPressed(-6);
		Host.waitFor("shutdown released the fruit", () -> null == Fruit.fruitsImage);
		Host.waitFor("the MIDlet ended", () -> null == MIDletBridge.getMIDletContext(Host.midlet));
	}
}
