package Sydetra;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator with no display, once a JVM. */
final class Host
{
	static Sydetra_2 midlet;
	static FruitCanvas canvas;

	static void start() throws InterruptedException
	{
		if (null == midlet)
		{
			// The fields are static, so the emulator starts once for all test classes.
			Headless.main(new String[] { "--usesystemclassloader", "Sydetra.Sydetra_2" });
			midlet = (Sydetra_2) MIDletBridge.getCurrentMIDlet();
			waitFor("the game canvas is shown", () -> null != Display.getDisplay(midlet).getCurrent());
			canvas = (FruitCanvas) Display.getDisplay(midlet).getCurrent();
			// the host hides and shows the canvas again as the MIDlet starts; keys wait for that
			final boolean handled[] = new boolean[1];
			// callSerially runs after the events already queued, so the hide and show have passed
			// before any test sends a key.
			Display.getDisplay(midlet).callSerially(() -> handled[0] = true);
			waitFor("the start's events are handled", () -> handled[0]);
		}
	}

	/** Wait up to ten seconds for the game thread to bring the condition about. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		// Checked once more, so a condition met at the deadline still passes.
		assertTrue(what, condition.getAsBoolean());
	}
}
