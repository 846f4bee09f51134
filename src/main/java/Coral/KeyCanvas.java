package Coral;

import javax.microedition.lcdui.game.GameCanvas;

//    The KeyCanvas Class
//
//    KeyCanvas is an abstract MIDP GameCanvas that sets
//    up overrides for all necessary keys. It implements
//    Runnable, so a class extending it may override:
//       public void run() {}
//       protected void showNotify() {}
//       protected void hideNotify() {}
//
//    Key bits: UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8,
//    FIRE = 0x10, 0 key = 0x40, # key = 0x80,
//    soft keys = 0x100 and 0x200.



public abstract class KeyCanvas extends GameCanvas implements Runnable {

    /**
     * Fixed width, not read from the display.
     */
    public final int getScreenWidth() { return 320; }
    
    // The stored key codes
    public int keyCodes[] = {
        KEY_NUM1,
        KEY_NUM2,
        KEY_NUM3,
        KEY_NUM4,
        KEY_NUM5,
        KEY_NUM6,
        KEY_NUM7,
        KEY_NUM8,
        KEY_NUM9,
        KEY_STAR,
        KEY_NUM0,
        KEY_POUND
    };
    
    // Key state variables
    public static byte keyByteState = 0;
    /**
     * keyBits holds the held keys as bit flags. keyCodes indexes 0..8 are digits 1..9, 9 is star,
     * 10 is zero and 11 is pound. These fields are static and shared by every instance.
     */
    public static int keyBits = 0;
    public static int keyEventCount = 0;
    public static int lastKeyCode = 0;

    
    /**
     * Resets the static key state, so a new canvas drops keys still held on an earlier one.
     */
    public KeyCanvas() {

        // Key events are not suppressed
        super ( false );
        // Initialize Key Variables
        keyByteState = 0;
        keyBits = 0;
        keyEventCount = 0;
        lastKeyCode = 0;

        setFullScreenMode( true );        
    }

    // To be implemented by a class that uses KeyCanvas:
    public void run() { }
    //
    // Called when the canvas becomes visible or hidden; empty by default
    //
    protected void showNotify( ) {}
    protected void hideNotify( ) {}
    
    // Key Pressed Overload 
    // This method stores keys [Including Directional, which are also handled through key codes]
    // then adds to the keyEventCount to count how many key events have occurred 
    public final void keyPressed ( int iKeyCode ) {
        // Codes are compared by magnitude, so -6 and 6 count as the same soft key.
        lastKeyCode = Math.abs(iKeyCode);
        // The soft keys are not passed to getGameAction
        if ( lastKeyCode != 6 && lastKeyCode != 7 ) {
            getGameAction ( iKeyCode );
        }
        // Codes 1..4 act as UP, DOWN, LEFT and RIGHT, and 5 as FIRE, alongside digit keys 2, 8, 4,
        // 6 and 5. KEY_NUM codes are 48..57, so the two sets never clash.
        if ( lastKeyCode == keyCodes[4] || lastKeyCode == 5 ) {
            keyBits |= 0x10;
        }
        else if ( lastKeyCode == keyCodes[10] ) {
            keyBits |= 0x40;
        }
        else if ( lastKeyCode == keyCodes[11] ) {
            keyBits |= 0x80;
        }
        else if ( lastKeyCode == keyCodes[1] || lastKeyCode == 1 ) {
            // Pressing a direction clears its opposite: UP drops DOWN (bit 2).
            keyBits &= 0xFFFD;
            keyBits |= 1;
        }
        else if ( lastKeyCode == keyCodes[7] || lastKeyCode == 2 ) {
            keyBits &= 0xFFFE;
            keyBits |= 2;
        }
        else if ( lastKeyCode == keyCodes[3] || lastKeyCode == 3 ) {
            keyBits &= 0xFFF7;
            keyBits |= 4;
        }
        else if ( lastKeyCode == keyCodes[5] || lastKeyCode == 4 ) {
            keyBits &= 0xFFFB;
            keyBits |= 8;                
        }   
        else if ( lastKeyCode == keyCodes[0] ){
            // Diagonal keys clear both opposite bits and set two bits. Key 1 clears DOWN and RIGHT
            // and sets UP|LEFT = 5.
            keyBits &= 0xFFF5; // UP and LEFT
            keyBits |= 5;
        }
        else if ( lastKeyCode == keyCodes[2]) {
            keyBits &= 0xFFF9; // UP and RIGHT
            keyBits |= 9;
        }
        else if ( lastKeyCode == keyCodes[6] ) {
            keyBits &= 0xFFF6; // DOWN and LEFT 
            keyBits |= 6;
        }
        else if ( lastKeyCode == keyCodes[8] ) {
            keyBits &= 0xFFFA; // DOWN and RIGHT
            keyBits |= 0xA;
        }                
        else if ( lastKeyCode == 6 ) {
            // Soft keys replace all bits, dropping any held direction or fire.
            keyBits = 256;
        }
        else if ( lastKeyCode == 7 ) {
            keyBits = 512;
        }
        // Always increase the key event count
        keyEventCount++;
        if ( keyEventCount > 0x7fffffff )
            keyEventCount = 0x7fffffff;
    }
    
    // Key Repeated overload
    public final void keyRepeated ( int iKeyCode ) {
        // Repeated is a new key event.
        keyEventCount++;
        if ( keyEventCount > 0x7fffffff )
            keyEventCount = 0x7fffffff;
    }

    // The key released overload
    public final void keyReleased ( int iKeyCode ) {
        // A release clears only the bits its own key sets. A diagonal clears both directions; key
        // 1 uses 0xFFFA to drop UP and LEFT.
        lastKeyCode = Math.abs(iKeyCode);
        if ( lastKeyCode ==  keyCodes[4] || lastKeyCode == 5 ) {
            keyBits &= 0xFFEF;
        } 
        else
        if ( lastKeyCode == keyCodes[10] ) {
            keyBits &= 0xFFBF;
        }
        else 
        if ( lastKeyCode == keyCodes[11] ) {
            keyBits &= 0xFF7F;
        }
        else 
        if ( lastKeyCode == keyCodes[1] || lastKeyCode == 1 ) {
            keyBits &= 0xFFFE;
        }
        else
        if ( lastKeyCode == keyCodes[7] || lastKeyCode == 2 ) {
            keyBits &= 0xFFFD;
        }
        else
        if ( lastKeyCode == keyCodes[3] || lastKeyCode == 3 ) {
            keyBits &= 0xFFFB;
        }            
        else
        if ( lastKeyCode == keyCodes[5] || lastKeyCode == 4 ) {
            keyBits &= 0xFFF7;
        } 
        else
        if ( lastKeyCode == keyCodes[0] ) {
            keyBits &= 0xFFFA; // UP and LEFT
        }
        else
        if ( lastKeyCode == keyCodes[2]) {
            keyBits &= 0xFFF6; // UP and RIGHT
        }
        else 
        if ( lastKeyCode == keyCodes[6] ) {
            keyBits &= 0xFFF9; // DOWN and LEFT 
        }
        else
        if ( lastKeyCode == keyCodes[8] ) {
            keyBits &= 0xFFF5; // DOWN and RIGHT
        }
        else
        if ( lastKeyCode == 6 ) {
            keyBits &= 0xFEFF;
        }
        else 
        if ( lastKeyCode == 7 ) {
            keyBits &= 0xFDFF;
        }
        // lastKeyCode reads 0 after any release.
        lastKeyCode = 0;        
        // The count restarts only once no key is held, so releasing one of two held keys keeps it
        // growing.
        if ( keyBits == 0 ) {
            // No keys pressed so reset the key event count
            keyEventCount = 0;
        }
    }    
}
