package Coral;

/**
 * A player for one type of sound data. CrabSound keeps one in each slot of its players[] and hands
 * it the tunes and effects whose type byte names that slot. Methods return 0 on success and a
 * nonzero code on failure.
 */
public abstract class SoundPlayer {

    public abstract int allocatePlayers( int tunes, int sfx );

    public abstract int loadTunePlayers( byte data[][], byte dataTypes[], Class cls );

    public abstract int loadTunePlayer( byte data[][], byte dataTypes[], int index );

    public abstract int loadSfxPlayers( byte data[][], byte dataTypes[], Class cls );

    public abstract int closeAll();

    public abstract int playTune( int tuneNum );

    public abstract int playSfx( int sfxNum );

    /**
     * Each flag chooses one kind, so tunes and effects can be stopped apart; FruitCanvas.shutdown
     * asks CrabSound to stop both.
     */
    public abstract int stopAll( boolean stopTunes, boolean stopSfx );

}
