/*
 * Loads every tune and sound effect from the bundled resource /crabdata.bin and sends play, stop
 * and pause requests to up to eleven SoundPlayer objects. Each clip's type byte picks its player,
 * because that byte is also an index into the players array. initPlayers must run first: it parses
 * the file via loadData, then has each non-null player allocate and build its clip players.
 * currentTune and resumeTune track the playing tune across stopPlayers, pause and resumeTune,
 * while soundEnabled, sfxEnabled and paused gate playback. Failures come back as nonzero int codes
 * rather than exceptions.
 */
package Coral;

import java.io.DataInputStream;
import java.io.InputStream;

public final class CrabSound { 
    
    // Tune Data
    private byte[][] tuneData;
    // Sound Effects
    private byte[][] sfxData;
    
    // The internal audio types of tunes, also the index of the player used
    private byte tuneTypes[];
    // The internal audio types for sound effects, also the index of the player used
    private byte sfxTypes[];
    // The sound effect priorities read from the resource file
    private byte sfxPriorities[];
    
    // Some state variables
    private int tuneCount;
    private int sfxCount;
    /**
     * -1 means no tune is playing; it is set only after a player accepts the play call, and it is
     * cleared whenever tunes are stopped.
     */
    private int currentTune = -1;
    /**
     * Holds the tune that was playing when pause() ran; any stopPlayers call that stops tunes
     * resets it to -1.
     */
    private int resumeTune = -1;
    public boolean soundEnabled;
    public boolean sfxEnabled;
    
    // Raw data for the resource file
    private byte fileData[];
    /**
     * Total file length taken from the header, including the 16 header bytes, so indexes into
     * fileData equal offsets in the file.
     */
    private int dataSize;
    private boolean paused = false;
    
    // Prints the stack trace of the Exception
    public static final void logException ( Exception ex ) {
        
        ex.printStackTrace();

    }
    
    
    // Constructor
    public CrabSound( ) {
        
        tuneCount = 0;
        sfxCount = 0;
        currentTune = -1;
        
        soundEnabled = true;
        sfxEnabled = true;

    }
    
    /**
     * Turning sound off stops tunes only, which also clears currentTune and resumeTune; turning it
     * back on starts nothing.
     */
    public final void setSoundEnabled( boolean state ) { 

        if ( state != soundEnabled ) {
            soundEnabled = state;
            if ( !soundEnabled ) {
                stopPlayers ( true, false );
            }
        }
    }
    
    public final void setSfxEnabled ( boolean state ) {
        if ( state != sfxEnabled ) {
            sfxEnabled = state;
            if ( !sfxEnabled ) {
                stopPlayers ( false, true );
            }
        }
    }
    
    public final int getCurrentTune () {
        return currentTune;
    }
    
    // The SoundPlayer Class we use
    SoundPlayer players[] = null;

    /**
     * sPlayers needs at least 11 slots, indexed by type byte, and null slots are skipped. A
     * loadData error is returned unchanged; otherwise the result is the last nonzero code from any
     * player, and later players still load after an earlier one fails.
     */
    public final int initPlayers( SoundPlayer sPlayers[], Class cls ) {
        int retVal = 0;
        players = sPlayers;
            
        if ( 0 != ( retVal = loadData() ) ) {
            return retVal;
        }
        else {
            for ( int i = 0; i < 11; i++ ) {
                if ( null != players[i] ) {
                    players[i].allocatePlayers ( tuneCount, sfxCount );
                    
                    int tmpValue  = 0;
                    // Create the tunes
                    if ( 0 != ( tmpValue = 
                                players[i].loadTunePlayers( tuneData, tuneTypes, cls) ) ) {
                        retVal = tmpValue;
                    }                            

                    // Create the SFX
                    if ( 0 != ( tmpValue =
                                players[i].loadSfxPlayers( sfxData, sfxTypes, cls) ) ) {
                        retVal = tmpValue;
                    }
                }
            }
        }

        return retVal;
    }

    
    public final void closePlayers( ) {

        for (int i = 0; i < 11; i++ ) {
            if ( null != players[i] ) {
                players[i].closeAll();
            }
        }
    }

    /**
     * Asks every non-null player to stop and keeps the last nonzero code; it must not run before
     * initPlayers has set players.
     */
    public final int stopPlayers( boolean stopTunes, boolean stopFx ) {
        int retVal = 0;
        for (int i = 0; i < 11; i++ ) {
            if ( null != players[i] ) {
                int tmpValue = 0;
                // Stop the tunes or sound Effects
                if ( 0 != ( tmpValue = 
                            players[i].stopAll( stopTunes, stopFx )     ) ) {
                    retVal = tmpValue;
                }
            }
        }
        // The reset happens after the players stop, so pause() saves currentTune before calling
        // this.
        if ( stopTunes ) {
            currentTune = -1;
            resumeTune = -1;
        }
        return retVal;
    }
    
    
    /**
     * Returns 0 without playing while sound is disabled or paused. It returns 67 for an index
     * outside 0..tuneCount-1 and 75 when no player is installed for that tune's type.
     */
    public final int playTune( int index ) {
        int nRetVal = 0;
        
        if ( soundEnabled && !paused ) {
            if ( index < tuneCount && index >= 0 ) {

                // Check that the player is not null
                if ( null != players[ tuneTypes[index] ] ) {
                    if ( 0 == ( nRetVal = players[tuneTypes[index]].playTune (index) ) ) {
                        currentTune = index;
                    }
                }
                else {
                    nRetVal = 75;
                }
            } 
            else {
                nRetVal = 67;
            }
        }

        return nRetVal;
    }
    
    public final int playSfx ( int index ) {
        int nRetVal = 0;
        
        if ( sfxEnabled && !paused ) {
            if ( index < sfxCount && index >= 0 ) {
                
                // Type 0 and anything from 11 up are rejected with 69 before players is indexed;
                // an empty slot gives 70 and an out-of-range index gives 68.
                if ( sfxTypes[index] < 1 || sfxTypes[index] >= 11 ) {
                    nRetVal = 69;
                }
                else {
                    if ( null != players[sfxTypes[index]] ) {
                        nRetVal = players[sfxTypes[index]].playSfx ( index );
                    }
                    else {
                        nRetVal = 70;
                    }
                }

            }
            else {
                nRetVal = 68;
            }
        }
        return nRetVal;
    }
    
    
    /**
     * Unlike playTune this ignores the paused flag. Asking for the tune already in currentTune
     * returns 0 and leaves it playing.
     */
    public final int resumeTune( int index ) {
        int nRetVal = 0;
        
        if ( soundEnabled ) {
            if ( currentTune == index ) {
                // Already playing this tune so return
                return 0;
            }
            if ( index < tuneCount && index >= 0 ) {

                // Check that the player is not null
                if ( null != players[ tuneTypes[index] ] ) {

                    // Rebuilds the player for this one tune from its bytes before starting it; the
                    // code this call returns is not checked.
                    players[ tuneTypes[index] ].loadTunePlayer( tuneData, tuneTypes, index );
                    
                    if ( 0 == ( nRetVal = players[tuneTypes[index]].playTune (index) ) ) {
                        currentTune = index;
                    }
                }
                else {
                    nRetVal = 75;
                }
            } 
            else {
                nRetVal = 67;
            }
        }

        return nRetVal;
    }
    
    //
    // Private functions
    //
    
    private final int loadData( ) {
       
        // Header layout: bytes 0-3 hold the text CRAB, 4-7 the total size, 12-13 the tune count
        // and 14-15 the effect count, all little-endian. Returns 66 for a wrong tag and 65 when
        // the resource is missing or reading throws.
        byte headerStr[] = new byte[16];
        // Load CLSound File
        try {
            InputStream in = this.getClass().getResourceAsStream("/crabdata.bin");
            if ( null != in ) {
                DataInputStream dataStream = new DataInputStream ( in );
                if ( null != dataStream ) {

                    try {
                        
                        dataStream.read( headerStr, 0, 16 );
                        if ( ! new String ( headerStr, 0, 4).equals("CRAB") ) {
                            return 66;
                        }
                        // 4 - READ DATA SIZE
                        dataSize = readInt( headerStr, 4 );
                        // 12 - Number of Tunes
                        tuneCount = readShort ( headerStr, 12 );
                        // 14 - Number Of SFX
                        sfxCount = readShort ( headerStr, 14 );

                        
                        fileData = new byte[dataSize];
                        
                        // Reads the rest of the file into fileData starting at index 16, leaving
                        // the first 16 entries zero; for example, dataSize 100 reads 84 bytes.
                        dataStream.readFully( fileData, 16, fileData.length - 16 );
                        
                    } catch ( Exception ex ) { logException(ex); return 65; }
                    finally { dataStream.close(); }
                 
                }
                else { return 65; }
               
            }
            else { return 65; }
        } catch ( Exception ex) { logException (ex); return 65; }

        // Now load in the tunes and effects data
        tuneData = new byte[tuneCount][];
        sfxData = new byte[sfxCount][];
        tuneTypes = new byte[tuneCount];
        sfxTypes = new byte[sfxCount];
        sfxPriorities = new byte[sfxCount];
        
        int iDataSize  = 0;
        final int iBaseOffset = 16;
        int iOffset = iBaseOffset;
        // Skips the 4-byte size table for all clips: with 2 tunes and 3 effects, the first clip
        // record starts at 16 + 8 + 12 = 36.
        iOffset += (tuneCount<<2);
        iOffset += (sfxCount<<2);

        // The size table follows the header
        int nSizeOffset = iBaseOffset;
        
        // Each tune record is one type byte followed by its data, and the length of that data
        // comes from the next size-table entry, so records must appear in the same order as the
        // table, tunes first.
        for ( int c = 0; c < tuneCount; c++ ) {
            iDataSize = readInt(fileData, nSizeOffset);
            
            tuneTypes[c] = fileData[iOffset++];
            
            tuneData[c] = new byte[iDataSize];
            
            System.arraycopy( fileData, iOffset, tuneData[c], 0, iDataSize  );
                    
            nSizeOffset += 4;
            iOffset += iDataSize;
        }
        
        for ( int c = 0; c < sfxCount; c++ ) {
            iDataSize = readInt(fileData, nSizeOffset);
            
            sfxTypes[c] = fileData[iOffset++];

            // Effect records carry a second byte, the priority, before the data; the size entry
            // counts only the data bytes.
            sfxPriorities[c] = fileData[iOffset++];

            sfxData[c] = new byte[iDataSize];
            
            System.arraycopy( fileData, iOffset, sfxData[c], 0, iDataSize  );
                    
            nSizeOffset += 4;
            iOffset += iDataSize;
        }
        // We no longer need the raw data for CrabData so we can free it
        fileData = null;
        return 0;
    }
    
    
    // Read a little-endian short out of the data blob
    private final short readShort ( byte data[], int offset ) {
        // Example: bytes 0x05, 0x01 give 5 + 256 = 261; the cast to short makes any value above
        // 32767 negative.
        int b1 = data[offset++] & 0xff;
        int b2 = ( data[offset++] & 0xff ) << 8;

        return (short) (b1 + b2);
    }
    
    // Read a little-endian int out of the data blob
    private final int readInt ( byte data[], int offset ) {
        // Example: bytes 0x10, 0x00, 0x00, 0x00 give 16; the fourth byte lands in the sign bit, so
        // any value of 0x80 or more there yields a negative int.
        int b1 = data[offset++] & 0xff;
        int b2 = ( data[offset++] & 0xff ) << 8;
        int b3 = ( data[offset++] & 0xff ) << 16;
        int b4 = ( data[offset++] & 0xff ) << 24;
                    
        return (b1+b2+b3+b4);
    }
    
    /**
     * Copies currentTune before stopPlayers clears it, then stores that copy in resumeTune, where
     * it stays until tunes are stopped again.
     */
    public final void pause() {
        int index = -1;
        paused = true;
        if ( currentTune >= 0 ) {
            index = currentTune;
        }
        stopPlayers ( true , true );
        if ( index >= 0 ) {
            resumeTune = index;
        }
    }

    // The tune stopped by pause() is not restarted here
    public final void unpause() {
        paused = false;
    }

}
