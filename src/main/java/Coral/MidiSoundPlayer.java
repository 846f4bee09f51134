/*
 * Plays as MIDI, through the MMAPI Manager, only the clips whose type byte is 2. It keeps one
 * Player per tune and per effect, in arrays indexed like the caller's clip arrays. allocatePlayers
 * must run before any load method, since the loaders write into the arrays it creates. Tunes loop
 * when played and effects play once, and each play call first stops everything, so at most one of
 * these clips sounds at a time.
 */
package Coral;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiSoundPlayer extends SoundPlayer {
    
    
    Player tunePlayers[];
    Player sfxPlayers[];
    
    /**
     * Sizes the arrays from the clip counts; each slot stays null until a load call fills it for a
     * type-2 clip.
     */
    public final int allocatePlayers( int tunes, int sfx ) {
        tunePlayers = new Player[tunes];
        sfxPlayers = new Player[sfx];

        return 0;
    }
    
    // Data type 2 marks MIDI data
    public final int loadTunePlayers( byte data[][], byte dataTypes[], Class cls ) {
        // An exception on any clip ends the loop and returns 71; players built for earlier clips
        // stay in place and later slots stay null.
        try {
            for (int i = 0; i < dataTypes.length; i++ ) {
                if ( dataTypes[i] == 2 ) {
                    ByteArrayInputStream is = 
                        new ByteArrayInputStream( data[i] );
                    tunePlayers[i] = Manager.createPlayer( is, "audio/midi" );
                    tunePlayers[i].realize();
                    tunePlayers[i].setLoopCount(1);
                }
            }
        } catch ( Exception ex ) { ex.toString(); return  71; }
        return 0;
    }

    /**
     * Closes and replaces only the player at index, so the tune restarts from fresh data; clips of
     * other types are left alone and 0 is returned.
     */
    public final int loadTunePlayer( byte data[][], byte dataTypes[], int index ) {
        try {
            if ( dataTypes[index] == 2 ) {
                if ( null != tunePlayers[index] ) {
                    tunePlayers[index].close();
                }
                tunePlayers[index] = null;
                ByteArrayInputStream is = 
                    new ByteArrayInputStream( data[index] );
                tunePlayers[index] = Manager.createPlayer( is, "audio/midi" );
                tunePlayers[index].realize();
                tunePlayers[index].setLoopCount(1);
            }
        } catch ( Exception ex ) { ex.toString(); return  71; }
        return 0;
    }
    
    public final int loadSfxPlayers( byte data[][], byte dataTypes[], Class cls ) {

        try  {
            for ( int i = 0; i < dataTypes.length; i++ ) {
                if ( dataTypes[i] == 2 ) { 
                    ByteArrayInputStream is = 
                        new ByteArrayInputStream( data[i] );
                    sfxPlayers[i] = Manager.createPlayer( is, "audio/midi" );
                    sfxPlayers[i].realize();
                    sfxPlayers[i].setLoopCount(1);
		}
            }
        } catch ( Exception ex) { ex.toString(); return 71; }
        return 0;
    }
    
    /**
     * Stops everything first, then releases and closes each player and nulls its slot, so later
     * play calls return 75 until players are loaded again.
     */
    public final int closeAll() {
     
        stopAll( true, true );
        
        for ( int i = 0; i < tunePlayers.length; i++ ) {
            if ( null != tunePlayers[i] ) {
                tunePlayers[i].deallocate();
                tunePlayers[i].close();
                tunePlayers[i] = null;
            }
        }
        for ( int i = 0 ; i < sfxPlayers.length; i++ ) {
            if ( null != sfxPlayers[i] ) {
                sfxPlayers[i].deallocate();
                sfxPlayers[i].close();
                sfxPlayers[i] = null;
            }
        }

        return 0;

    }
    
    public final int playTune( int tuneNum ) {
    
        // Stopping all clips here means starting a tune also cuts off any effect still playing.
        stopAll( true, true );
            
        if ( tuneNum < tunePlayers.length ) {
            try {
                if ( null != tunePlayers[tuneNum] ) {
                    
                    // A loop count of 9999 makes the tune repeat, while the loaders set 1.
                    tunePlayers[tuneNum].setLoopCount(9999);
                    // Releases the resources held in the PREFETCHED state so the realize, prefetch
                    // and start sequence below begins again from REALIZED.
                    if ( tunePlayers[tuneNum].getState() == Player.PREFETCHED ) {
                        tunePlayers[tuneNum].deallocate();
                    }
                    if ( tunePlayers[tuneNum].getState() == Player.REALIZED ) {
                        tunePlayers[tuneNum].deallocate();
                    }
                    tunePlayers[tuneNum].realize();
                    tunePlayers[tuneNum].prefetch();
                    tunePlayers[tuneNum].start();
                    return 0;
                }
                else {
                    return 75;
                }
            } catch ( Exception ex ) {
                CrabSound.logException( ex );
                return 73;
            }
        } else {
            return 72;
        }
    }

    public final int playSfx( int sfxNum ) {
    
        // Stops tunes as well as effects, so playing an effect ends the current tune.
        stopAll( true, true );
            
        if ( sfxNum < sfxPlayers.length ) {
            try {
                if ( null != sfxPlayers[sfxNum] ) {
                    sfxPlayers[sfxNum].prefetch();
                    sfxPlayers[sfxNum].start();
                    return 0;
                }
                else {
                    return 75;
                }
            } catch ( Exception ex ) {
                CrabSound.logException( ex );
                return 73;
            }
        } else {
            return 72;
        }
    }

    

    /**
     * A stop that throws sets 74, but the loop goes on and every player is still handled. Tune
     * players are deallocated from PREFETCHED or REALIZED, effect players only from PREFETCHED.
     */
    public final int stopAll( boolean stopTunes, boolean stopSfx ) {
        int nRetVal = 0;
        
        if ( stopTunes ) {
            for ( int i = 0; i < tunePlayers.length; i++ ) {
            
                if ( null != tunePlayers[i] ) {
                    
                    try {
                        tunePlayers[i].stop();
                    }
                    catch ( Exception ex ) {
                        nRetVal = 74;
                    }
                    if ( tunePlayers[i].getState() == Player.PREFETCHED ) {
                        tunePlayers[i].deallocate();
                    }
                    if ( tunePlayers[i].getState() == Player.REALIZED ) {
                        tunePlayers[i].deallocate();
                    }
                }
            }
        }
        if ( stopSfx ) {
            for ( int i = 0; i < sfxPlayers.length; i++ ) {
                if ( null != sfxPlayers[i] ) {
                    try {
                        sfxPlayers[i].stop();
                    }
                    catch ( Exception ex ) {
                        nRetVal = 74;
                    }
                    if ( sfxPlayers[i].getState() == Player.PREFETCHED ) {
                        sfxPlayers[i].deallocate();
                    }
                }
            }
        }
        return nRetVal;
    }
    
}
