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
        start(midlet, null);
    }

    /** Starts midlet (if not null) with the app properties of the JAD file jad (if not null). */
    static synchronized void start(String midlet, String jad) {
        if (started) {
            return;
        }
        started = true;
        java.util.Vector args = new java.util.Vector();
        String[] fixed = {"--appclassloader", "system", "--rms", "memory", "--device",
                "org/microemu/device/resizable/device.xml", "--resizableDevice", "240", "320"};
        for (int i = 0; i < fixed.length; i++) {
            args.addElement(fixed[i]);
        }
        if (jad != null) {
            args.addElement("--propertiesjad");
            args.addElement(jad);
        }
        if (midlet != null) {
            args.addElement(midlet);
        }
        String[] array = new String[args.size()];
        args.copyInto(array);
        Headless.main(array);
    }
}
