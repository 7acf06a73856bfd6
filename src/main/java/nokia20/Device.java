package nokia20;

/**
 * Signals to the player through the phone (the game alerts on reaching a map exit). MIDP 2.0
 * vibrates only through the MIDlet's Display (Display.vibrate), which this layer is never given,
 * and it plays no sound without a sound file, so an alert changes nothing on the phone; the game
 * does not wait for it.
 */
public class Device {

    /** An alert of ms milliseconds. */
    public static void alert(int ms) {
    }
}
