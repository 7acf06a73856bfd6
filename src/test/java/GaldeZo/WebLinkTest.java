package GaldeZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** With WaGame-Wap (GaldeZo-wap.jad) title entry 4 is the web link (its own JVM: one start). */
public class WebLinkTest {

    @Test
    public void webLinkShowsConnectingThenAsksThePhoneToOpenIt() {
        final StringBuffer asked = new StringBuffer();
        // The headless phone reports platformRequest as a message.
        Message.addListener((level, title, text, e) -> asked.append(text));
        TitleMenuTest.canvas = Game.toTitle("GaldeZo-wap.jad");
        assertTrue(GameCanvas.hasWapUrl);
        TitleMenuTest.pick(4);
        assertEquals("正在連線至 ...", 61, TitleMenuTest.canvas.systemMenuState);
        TitleMenuTest.waitForTitle();
        Game.waitFor("platformRequest", 5000, () -> asked.toString().endsWith(GameCanvas.homeUrl));
    }
}
