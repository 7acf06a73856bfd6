package nokia20;

/**
 * Whether the platform holds the game paused. This layer is told of no system pause: hideNotify
 * and pauseApp reach the canvas, which stops the music itself, so isPaused is always false and the
 * game loop keeps running.
 */
public class AppState {

    public static boolean isPaused() {
        return false;
    }
}
