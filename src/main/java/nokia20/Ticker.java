package nokia20;

/**
 * The frame clock: ticks counts the passes of the game loop (Renderer.poll moves it on), for
 * blinking and animation, and isBusy tells whether the current frame is younger than the frame
 * delay.
 */
public class Ticker {

    /** Frames since reset; the game may also set it. */
    public static int ticks;

    private static int frames;

    private static long frameDelay;
    private static long frameStart = System.currentTimeMillis();

    /** Starts counting again from 0. */
    public static void reset() {
        ticks = 0;
        frameStart = System.currentTimeMillis();
    }

    /** Sets the time, in milliseconds, each frame keeps the clock busy. */
    public static void setFrameDelay(long ms) {
        frameDelay = ms;
    }

    /** True while less than the frame delay has passed since the current frame began. */
    public static boolean isBusy() {
        return System.currentTimeMillis() - frameStart < frameDelay;
    }

    /** Frames since start; unlike ticks, which menus wrap, nothing else sets it. */
    public static int frames() {
        return frames;
    }

    /** A new frame begins. */
    static void tick() {
        frames++;
        ticks++;
        frameStart = System.currentTimeMillis();
    }
}
