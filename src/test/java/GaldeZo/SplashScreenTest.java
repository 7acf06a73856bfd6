/*
 * Draws the splash screen frame by frame on a 240x320 off-screen image until bit 0 of
 * SplashScreen.flags is set, and does this twice, each run after SplashScreen.reset. It counts the
 * frames each run spends in phase 4 and needs the two counts to match, so whatever state reset
 * leaves over must not shorten the second run.
 */
package GaldeZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import nokia20.Renderer;
import nokia20.ResourceLoader;

import org.junit.Test;

public class SplashScreenTest {

    @Test
    public void splashPlaysThroughAndSetsTheDoneFlag() {
        Phone.start();
        Renderer renderer = new Renderer();
        renderer.init(240, 320, false);
        // Leaves a 15-pixel band above and below the view: 15 + 290 = 305 of 320 rows.
        renderer.setViewport(0, 15, 240, 290);
        SpriteImageCache store = new SpriteImageCache();
        store.init(new ResourceLoader(), renderer);
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        int[] curtainFrames = new int[2];
        // A second run (its Transition is shared) closes its curtain step by step again.
        for (int run = 0; run < 2; run++) {
            SplashScreen.reset();
            int frames = 0;
            // The 2000-frame cap stops a splash that never finishes from hanging the test; the
            // assertion below then fails instead.
            while ((SplashScreen.flags & 1) == 0 && frames < 2000) {
                renderer.begin(g);
                // Checked before draw, so a frame counts when it begins in phase 4.
                if (SplashScreen.phase == 4) curtainFrames[run]++;
                SplashScreen.draw(renderer, store);
                renderer.flush();
                frames++;
            }
            assertEquals(1, SplashScreen.flags & 1);
            assertTrue("the strip and the slide take some frames", frames > 10);
        }
        assertTrue("the curtain closes in steps", curtainFrames[0] > 3);
        assertEquals(curtainFrames[0], curtainFrames[1]);
    }
}
