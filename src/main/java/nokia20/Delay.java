package nokia20;

/**
 * A timed wait: start(ms) sets it going and isRunning is true until that time has passed. There
 * is one, and a new start replaces the wait in progress.
 */
public class Delay {

    private static long end;

    public static void start(int ms) {
        end = System.currentTimeMillis() + ms;
    }

    public static boolean isRunning() {
        return System.currentTimeMillis() < end;
    }
}
