package GaldeZo;

/**
 * The second screen effect of the scene overlays, used by the talk box for modes 4 and up: the
 * screen closes with one Transition effect, stays shut for a while, and opens again with a second
 * one. The effects are Transition's own (this class only plays two of them in a row), drawn on
 * the Renderer the canvas's fader was set up with, so the fader must be set up first.
 */
final class EventTable {
    private final Transition effect = new Transition();
    private int openMode;
    private int holdTicks;
    // 0 closing, 1 shut, 2 opening, 3 done (also before the first start)
    private int phase = 3;

    /**
     * Starts the effect: Transition mode closeMode closes the screen, it stays shut for holdTicks
     * updates, then mode openMode opens it (the canvas asks for 6, the bars, and 7, the curtain).
     * The canvas passes the talk's text id as holdTicks; the text itself is not shown.
     */
    final void start(int holdTicks, int closeMode, int openMode) {
        this.holdTicks = holdTicks;
        this.openMode = openMode;
        effect.setMode(closeMode);
        phase = 0;
    }

    /**
     * One step per frame. Transition's bar and curtain effects move when drawn, so draw must be
     * called between updates for them to finish.
     */
    final void update() {
        switch (phase) {
            case 0:
                if (effect.update()) {
                    phase = 1;
                }
                break;
            case 1:
                holdTicks--;
                if (holdTicks <= 0) {
                    effect.setMode(openMode);
                    phase = 2;
                }
                break;
            case 2:
                if (effect.update()) {
                    phase = 3;
                }
                break;
        }
    }

    final boolean isDone() {
        return phase == 3;
    }

    final void draw() {
        // While shut, the finished closing effect keeps drawing its last, covering frame.
        if (phase < 3) {
            effect.render();
        }
    }
}
