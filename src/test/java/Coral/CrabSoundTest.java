/*
 * Checks CrabSound with a MIDI player in slot 2 of eleven, as the game sets it up. The loaded data
 * answers to one tune and two effects, bad indexes and empty slots give their own nonzero codes,
 * and the enable switches stop sound.
 */
package Coral;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class CrabSoundTest
{
	private CrabSound sound;
	private SoundPlayer players[];

	@Before
	public void load()
	{
		sound = new CrabSound();
		players = new SoundPlayer[11];
		players[2] = new MidiSoundPlayer();
		assertEquals("crabdata.bin is read and its players built", 0, sound.initPlayers(players, getClass()));
	}

	@Test
	public void playsTheTuneAndTheEffectsThroughTheMidiPlayer()
	{
		assertEquals(0, sound.playTune(0));
		assertEquals(0, sound.getCurrentTune());
		assertEquals(0, sound.playSfx(0));
		assertEquals(0, sound.playSfx(1));
	}

	@Test
	public void badIndexesAndEmptySlotsGiveTheirCodes()
	{
		assertEquals(67, sound.playTune(1));
		assertEquals(67, sound.playTune(-1));
		assertEquals(68, sound.playSfx(2));
		// Emptying slot 2 after loading is expected to make the same valid indexes fail with the
		// empty-slot codes.
		players[2] = null;
		assertEquals(75, sound.playTune(0));
		assertEquals(70, sound.playSfx(0));
		assertEquals(-1, sound.getCurrentTune());
	}

	@Test
	public void switchesBlockPlayAndStopWhatPlays()
	{
		sound.playTune(0);
		sound.setSoundEnabled(false);
		assertEquals(-1, sound.getCurrentTune());
		// Tune 9 is out of range, yet 0 comes back while sound is off; once sound is on again the
		// same call gives 67.
		assertEquals("nothing is asked of a player", 0, sound.playTune(9));
		assertEquals(0, sound.playSfx(0));

		sound.setSfxEnabled(false);
		assertEquals(0, sound.playSfx(9));
		sound.setSoundEnabled(true);
		assertEquals(67, sound.playTune(9));
	}
}
