package Sydetra;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Sydetra_2 extends MIDlet 
{	
	private FruitCanvas game = null;
	private String version;

	/** Sample MIDlet constructor. */
	public Sydetra_2()
	{
		//create main canvas
		game = new FruitCanvas(this);

		//initialize the canvas and show it
		game.initialize();
		Display.getDisplay(this).setCurrent(game);
	}

	/** Start is called each time the MIDlet is invoked. */
	protected final void startApp()
	{
		//show game canvas and resume
		Display.getDisplay(this).setCurrent(game);
		game.resume();
	}

	/** Destroy is called when the game is being closed by the platform or user. */
	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		game.shutdown();
	}

	/** Pause is called when the platform suspends the MIDlet. */
	public final void pauseApp()
	{
		// The canvas is told it is hidden before pausing, as the platform may not send that itself
		// when suspending.
		game.hideNotify();
		game.pause();
	}

	/** Force the MIDlet to destroy itself. */
	public final void quit()
	{
		try
		{
			// Any failure while shutting down is ignored so notifyDestroyed is still reached and
			// the platform is told the MIDlet has ended.
			destroyApp(false);
		}
		catch(Exception e)
		{
		}
		notifyDestroyed();
	}

	/** Get the version string. */
	public final String getVersion()
	{
		if (null == version)
		{
			version = getAppProperty("MIDlet-Version");
			if (null == version)
			{
				version = "1.0.1";
			}
			// The prefix is added once, because the cached value is returned on later calls;
			// "1.0.1" becomes "v1.0.1".
			version = new StringBuffer().append("v").append(version).toString();
		}
		return version;
	}
}
