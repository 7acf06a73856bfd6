package nokia20;

import GaldeZo.GameMidlet;

/**
 * Signals to the player through the phone (the game alerts on reaching a map exit). MIDP 2.0
 * vibrates only through the MIDlet's Display (Display.vibrate), so an alert vibrates through
 * GameMidlet.display; the game does not wait for it.
 */
public class Device {

    /** An alert of ms milliseconds. */
    public static void alert(int ms) {
        GameMidlet.display.vibrate(ms);
    }
}
