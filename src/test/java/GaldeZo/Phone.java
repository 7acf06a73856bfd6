package GaldeZo;

import org.microemu.app.Headless;

/**
 * Starts MicroEmulator's headless 240x320 phone once per test JVM (surefire forks one JVM per
 * test class), with record stores in memory and the game's classes on the system class loader so
 * that the tests can read their state.
 */
final class Phone {

    private static boolean started;

    private Phone() {
    }

    /** The phone alone, for tests that drive the game's classes themselves. */
    static synchronized void start() {
        start(null);
    }

    static synchronized void start(String midlet) {
        if (started) {
            return;
        }
        started = true;
        String[] args = {"--appclassloader", "system", "--rms", "memory", "--device",
                "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320", midlet};
        if (midlet == null) {
            String[] shorter = new String[args.length - 1];
            System.arraycopy(args, 0, shorter, 0, shorter.length);
            args = shorter;
        }
        Headless.main(args);
    }
}
