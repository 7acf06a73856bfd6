package GaldeZo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the program. It creates the canvas once, shows it and starts it on the
 * first startApp; later startApp calls resume it. The canvas reaches the display, itself and the
 * exit through the static fields.
 */
public final class GameMidlet extends MIDlet {

    public static Display display;
    public static GameCanvas gameScreen;
    static GameMidlet instance;

    public GameMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (gameScreen == null) {
            display = Display.getDisplay(this);
            gameScreen = new GameCanvas(this);
        }
        display.setCurrent(gameScreen);
        // The first resume starts the canvas thread.
        gameScreen.resumeGame();
    }

    protected void pauseApp() {
        if (gameScreen != null) {
            gameScreen.pauseGame();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (gameScreen != null) {
            gameScreen.saveAndStop();
        }
    }

    /**
     * Asks the phone to open a link; a phone that cannot is left as it is.
     */
    public final void openLink(String url) {
        try {
            platformRequest(url);
        } catch (Exception e) {
        }
    }

    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
