package GaldeZo;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * This is the full-screen game canvas. Most drawing state is static, so it is shared by every
 * instance.
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    public static final int COLOR_RED;
    public static final int COLOR_GOLD;
    int hitCount;
    int menuCursor;
    static int prevKeyState;
    static StringBuffer textBuffer;
    int shakeY;
    int shakeTimer;
    int shakePower;
    int listTop;
    int[] starX;
    int[] starY;
    static SpriteImageCache imageBank;
    static int statusTimer;
    static StoreBilling inventory;
    static nokia20.Renderer graphics;
    static Hero player;
    int frameTimer;
    public static int score;
    boolean menuVisible;
    boolean exitRequested2;
    int rewardTimer;
    int camX;
    int camY;
    int[] shopX;
    ActorData[] bossActors;
    static int[] rankScores;

    /**
     * This draws the effect for the current phase, then the flag overlays, the panel, the HUD, the
     * blinking mark and the debug text. Each phase is a small state machine kept in player.state
     * and player.animFrame.
     */
    private void drawStageEffects()
    {
        ActorData mainActor = player.actor;
        if(player.active){
            // the effect kind is chosen by the current phase
            int phase = shopX[player.characterIndex];
            if(phase == 1){
                // One tile more than fits is counted, and the loop includes 0, so a partial tile
                // at the right and bottom edges is still covered. For example, width 240 gives 9
                // columns, 288 px.
                int xTiles = nokia20.Renderer.width/32+1;
                int yTiles = nokia20.Renderer.height/32+1;
                Image img = imageBank.getImage(266);
                player.animFrame++;
                // This keeps animFrame at 0 or 1 for a two-frame strip.
                player.animFrame &= 1;
                for(int tx = xTiles; tx >= 0; tx--)
                {
                    for(int ty = yTiles; ty >= 0; ty--)
                        graphics.drawFrame(img, player.animFrame, 32, 32, tx << 5, ty << 5);

                }
            } else
            if(phase == 2){
                player.animCount++;
                if(player.animCount >= 15)
                    player.animCount = 15;
                player.animFrame++;
                player.animFrame &= 1;
                switch(player.state){
                default:
                    break;

                case 0: // '\0'
                    for(int i = 0; i < 10; i++)
                    {
                        player.xs[i] = -隨機值(nokia20.Renderer.width / 2) - 230;
                        player.ys[i] = i * 32;
                    }

                    // animTimers[0] holds the per-frame horizontal step for the rows set up below.
                    // It starts at 16 px.
                    rankScores[0] = 16;
                    player.state = 10;
                    player.timer = 20;
                break;

                case 10: // '\n'
                    Image img = imageBank.getImage(306 + (score & 1));
                    for(int i = 0; i < 10; i++)
                    {
                        player.xs[i] += rankScores[0];
                        int tx = player.xs[i];
                        int ty = player.ys[i];
                        graphics.drawImage(img, tx, ty);
                    }

                    // The speed grows by 2 every frame, so the rows accelerate. After n frames
                    // each row has moved 16n + n(n-1) pixels, which is 250 px after 10 frames.
                    rankScores[0] += 2;
                break;
                }
            } else
            if(phase == 3){
                int xTiles = nokia20.Renderer.width / 32 + 1;
                int yTiles = nokia20.Renderer.height / 32 + 1;
                Image img = imageBank.getImage(267);
                player.animFrame++;
                for(int tx = xTiles; tx >= 0; tx--)
                {
                    for(int ty = yTiles; ty >= 0; ty--)
                        graphics.drawFrame(img, player.animFrame % 3, 32, 32, tx << 5, ty << 5);

                }
            } else
            if(phase == 4){
                switch(player.state){
                case 0: // '\0'
                    // Existing tasks of the unit are reset before the twelve new effects are
                    // queued.
                    resetTasksForUnit(player.actor, 0x33);
                    for(int i = 0; i < 6; i++)
                    {
                        ActorStats eff = new ActorStats();
                        eff.data = player.actor;
                        eff.item = new Sprite();
                        eff.item.animId = 20;
                        eff.item.frame = 9;
                        // There are two columns of six effects, based at -64 and -128 px. The y
                        // range widens with i: the first effect always sits at y 64, and later
                        // ones may fall up to i rows lower.
                        eff.index = -64 + 隨機值(6) * 32;
                        eff.counter = 64 + 隨機值(i + 1) * 32;
                        eff.level = 0x80;
                        eff.mana = 0;
                        eff.speed = 4096;
                        eff.attack = 20;
                        addEffect(eff);
                    }

                    for(int i = 0; i < 6; i++)
                    {
                        ActorStats eff = new ActorStats();
                        eff.data = player.actor;
                        eff.item = new Sprite();
                        eff.item.animId = 20;
                        eff.item.frame = 9;
                        eff.index = -128 + 隨機值(6) * 32;
                        eff.counter = 64 + 隨機值(i + 1) * 32;
                        eff.level = 0x80;
                        eff.mana = 0;
                        eff.speed = 4096;
                        eff.attack = 20;
                        addEffect(eff);
                    }

                    player.timer = 25;
                    // Here animFrame is used as a 20-frame countdown, and attacking stays true
                    // until it reaches 0. The state stays at 10 afterwards, so later frames only
                    // keep it at 0.
                    player.animFrame = 20;
                    menuVisible = true;
                    player.state = 10;
                break;

                case 10: // '\n'
                    player.animFrame--;
                    if(player.animFrame <= 0)
                    {
                        menuVisible = false;
                        player.timer = 0;
                        player.animFrame = 0;
                    }
                break;
                }
            } else
            if(phase == 5){
                Image baseImg;
                Image topImg;
                switch(player.state){
                case 0: // '\0'
                    for(int i = 15; i >= 0; i--)
                    {
                        // xs and ys are tile columns and rows, converted to pixels with << 5 when
                        // drawn. Rows stay between 1 and 1 + randomInt(7).
                        player.xs[i] = i % 5 + 隨機值(i % 6 + 1);
                        player.ys[i] = 1 + 隨機值(7);
                    }

                    // Both arrays must hold at least 16 entries, because the loops above and below
                    // index 15 down to 0.
                    sortParallel(player.xs, player.ys, 16);
                    menuVisible = true;
                    player.animFrame = 0;
                    player.state = 10;
                    player.timer = 15;
                break;

                case 10: // '\n'
                    for(int i = 15; i >= 0; i--)
                    {
                        int tx = (player.xs[i] << 5) - 5;
                        int ty = player.ys[i];
                        baseImg = imageBank.getImage(284);
                        graphics.drawImage(baseImg, tx, (ty << 5) - 3);
                        topImg = imageBank.getImage(278);
                        graphics.drawImage(topImg, tx + 9, (ty << 5) - 27);
                    }

                    player.animFrame++;
                    if(player.animFrame >= 1)
                    {
                        player.animFrame = 1;
                        // State 10 lasts a single frame: animFrame goes from 0 to 1 and meets the
                        // limit at once. State 15 then enters with animFrame already 1, so it also
                        // lasts one frame.
                        player.state = 15;
                    }
                break;

                case 15: // '\017'
                    for(int i = 15; i >= 0; i--)
                    {
                        int tx = (player.xs[i] << 5) - 5;
                        int ty = player.ys[i];
                        baseImg = imageBank.getImage(284);
                        graphics.drawImage(baseImg, tx, (ty << 5) - 3);
                        topImg = imageBank.getImage(279);
                        graphics.drawImage(topImg, tx + 4, (ty << 5) - 41);
                    }

                    player.animFrame++;
                    if(player.animFrame >= 1)
                    {
                        player.animFrame = 1;
                        player.state = 20;
                        player.animCount = 0;
                    }
                break;

                case 20: // '\024'
                    for(int i = 15; i >= 0; i--)
                    {
                        int tx = (player.xs[i] << 5) - 5;
                        int ty = player.ys[i];
                        baseImg = imageBank.getImage(284);
                        graphics.drawImage(baseImg, tx, (ty << 5) - 3);
                        topImg = imageBank.getImage(280);
                        graphics.drawImage(topImg, tx - 5, (ty << 5) - 31);
                        Image shaftImg = imageBank.getImage(281);
                        int row = ty - 1;
                        // The shaft is stacked upward one 32-px row per segment, starting above
                        // the base row. The tip is drawn in the row just above the last segment.
                        for(int j = 0; j < player.animCount; j++)
                        {
                            graphics.drawImage(shaftImg, tx + 5, (row << 5) - 31);
                            row--;
                        }

                        Image tipImg = imageBank.getImage(282);
                        graphics.drawImage(tipImg, tx + 5, (row << 5) - 31);
                    }

                    player.animCount += 2;
                    if(player.animCount > 6)
                        player.animCount = 6;
                    // State 20 enters with animFrame at 1, so it runs 8 frames before reaching 9.
                    // Over those frames the shaft grows 0, 2, 4, then holds at 6 segments.
                    player.animFrame++;
                    if(player.animFrame >= 9)
                    {
                        player.animFrame = 0;
                        player.state = 30;
                    }
                break;

                case 30: // '\036'
                    for(int i = 15; i >= 0; i--)
                    {
                        int tx = (player.xs[i] << 5) - 5;
                        int ty = player.ys[i];
                        baseImg = imageBank.getImage(284);
                        graphics.drawImage(baseImg, tx, (ty << 5) - 3);
                        topImg = imageBank.getImage(283);
                        for(int j = ty - 1; j >= 0; j--)
                            graphics.drawImage(topImg, tx + 15, j << 5);

                    }

                    player.animFrame++;
                    if(player.animFrame >= 2)
                    {
                        menuVisible = false;
                        player.animFrame = 0;
                        player.state = 40;
                    }
                break;
                }
            } else
            if(phase == 6){
                player.animCount++;
                if(player.animCount >= 15)
                    player.animCount = 15;
                player.animFrame++;
                player.animFrame &= 1;
                switch(player.state){
                default:
                    break;

                case 0: // '\0'
                    for(int i = 0; i < 10; i++)
                    {
                        // These rows start further left than in phase 2, at -672 px, and are
                        // spaced 40 px apart. animTimers[0] is not increased in this phase, so
                        // they move at a constant 16 px per frame.
                        player.xs[i] = -隨機值(nokia20.Renderer.width / 2) - 672;
                        player.ys[i] = i * 40;
                    }

                    rankScores[0] = 16;
                    player.state = 10;
                    player.timer = 68;
                break;

                case 10: // '\n'
                    // The image switches every 4 ticks: (frameTick & 4) >> 2 is 0 for ticks 0–3
                    // and 1 for ticks 4–7.
                    Image img = imageBank.getImage(310 + ((score & 4) >> 2));
                    for(int i = 0; i < 10; i++)
                    {
                        player.xs[i] += rankScores[0];
                        int tx = player.xs[i];
                        int ty = player.ys[i];
                        graphics.drawImage(img, tx, ty);
                    }
                break;
                }
                Image img = imageBank.getImage(257);
                int xTiles = (nokia20.Renderer.width >> 5) + 1;
                int yTiles = (nokia20.Renderer.height >> 5) + 1;
                for(int outer = yTiles; outer >= 0; outer--)
                {
                    for(int inner = xTiles; inner >= 0; inner--)
                        graphics.drawFrame(img, nokia20.Ticker.ticks % 3, 32, 32, outer << 5, inner << 5);

                }
            } else
            if(phase == 7){
                switch(player.state){
                case 0: // '\0'
                    // matchBuffer holds three values per phase, and the third (index phase*3 + 2)
                    // is passed to spawnBurst.
                    spawnBurst(player.actor, 5 + 隨機值(3), GameData.matchBuffer[(player.characterIndex * 3) + 2]);
                    player.state = 10;
                break;

                case 10: // '\n'
                    // attacking is cleared every frame and set again only while 2 <= timer < 10,
                    // so the hit window follows the timer rather than the state.
                    menuVisible = false;
                    if(player.timer < 10 && player.timer >= 2)
                        menuVisible = true;
                break;
                }
            } else
            if(phase == 8){
                switch(player.state){
                default:
                    break;

                case 0: // '\0'
                    for(int i = 10; i >= 0; i--)
                    {
                        player.xs[i] = i % 5 + 隨機值(i % 6 + 1);
                        player.ys[i] = 2 + 隨機值(3);
                    }

                    sortParallel(player.xs, player.ys, 9);
                    player.animFrame = 0;
                    player.state = 10;
                    player.timer = 17;
                break;

                case 10: // '\n'
                    for(int i = 10; i >= 0; i--)
                    {
                        int tx = player.xs[i];
                        int ty = player.ys[i];
                        Image baseImg = imageBank.getImage(285);
                        graphics.drawImage(baseImg, tx << 5, (ty << 5) - 3);
                        Image beamImg = imageBank.getImage(286);
                        for(int j = ty - 1; j >= 0; j--)
                            graphics.drawImage(beamImg, (tx << 5) + 12, j << 5);

                    }

                    player.animFrame++;
                    if(player.animFrame >= 3)
                    {
                        menuVisible = true;
                        player.animFrame = 0;
                        player.state = 20;
                    }
                break;

                case 20: // '\024'
                    int scale = 0;
                    for(int i = 10; i >= 0; i--)
                    {
                        int tx = (player.xs[i] << 5) - 5;
                        int ty = player.ys[i];
                        Image baseImg = imageBank.getImage(284);
                        graphics.drawImage(baseImg, tx, (ty << 5) - 3);
                        for(int j = ty - 1; j >= 0; j--)
                        {
                            int frameId;
                            // Rows alternate between images 287 and 288, and the pattern flips
                            // every frame to make the beam flicker. Image 287 is drawn 8 px
                            // further right than 288.
                            if((player.animFrame & 1) == 0)
                                frameId = 31 + (j & 1);
                            else
                                frameId = 32 - (j & 1);
                            Image beamImg = imageBank.getImage(256 + frameId);
                            if(frameId == 31)
                                graphics.drawImage(beamImg, tx + 8, j << 5);
                            else
                                graphics.drawImage(beamImg, tx, j << 5);
                        }

                        Image flameImg = imageBank.getImage(290 + (player.animFrame & 1));
                        if((player.animFrame & 1) == 0)
                            graphics.drawImage(flameImg, (tx - 5) - 4, (ty << 5) - 16);
                        else
                            graphics.drawImage(flameImg, tx - 3, (ty << 5) - 16);
                    }

                    player.animFrame++;
                    // The flicker state lasts 10 frames. The states on either side last 3 frames
                    // each; attacking is true from the end of state 10 until the end of state 30.
                    if(player.animFrame >= 10)
                    {
                        player.animFrame = 0;
                        player.state = 30;
                    }
                break;

                case 30: // '\036'
                    for(int i = 10; i >= 0; i--)
                    {
                        int tx = player.xs[i];
                        int ty = player.ys[i];
                        Image baseImg = imageBank.getImage(285);
                        graphics.drawImage(baseImg, tx << 5, (ty << 5) - 3);
                        Image beamImg = imageBank.getImage(289);
                        for(int j = ty - 1; j >= 0; j--)
                            graphics.drawImage(beamImg, (tx << 5) + 5, j << 5);

                    }

                    player.animFrame++;
                    if(player.animFrame >= 3)
                    {
                        menuVisible = false;
                        player.state = 40;
                    }
                    break;

                }
            }else if (phase == 9) {
                switch(player.state){
                default:
                    break;
                case 0:
                    resetTasksForUnit(player.actor, 0x33);
                    for (int i = 0; i < 6; i++) {
                        ActorStats eff = new ActorStats();
                        eff.data = player.actor;
                        eff.item = new Sprite();
                        eff.item.animId = 21+隨機值(2);
                        eff.item.frame = 9;
                        eff.index = -64 + 隨機值(6) * 32;
                        eff.counter = 64 + 隨機值(i+1) * 32;
                        // Width is randomly 21 or 22, and the narrower box is paired with the
                        // smaller zoom of 112.
                        if (eff.item.animId == 21) {
                            eff.level = 112;
                        }else {
                            eff.level = 128;
                        }
                        eff.mana = 0;
                        eff.speed = 4096;
                        eff.attack = 20;
                        addEffect(eff);
                    }
                    for (int i = 0; i < 6; i++) {
                        ActorStats eff = new ActorStats();
                        eff.data = player.actor;
                        eff.item = new Sprite();
                        eff.item.animId = 21+隨機值(2);
                        eff.item.frame = 9;
                        eff.index = -128 + 隨機值(6) * 32;
                        eff.counter = 64 + 隨機值(i+1) * 32;
                        if (eff.item.animId == 21) {
                            eff.level = 112;
                        }else {
                            eff.level = 128;
                        }
                        eff.mana = 0;
                        eff.speed = 4096;
                        eff.attack = 20;
                        addEffect(eff);
                    }
                    player.timer = 25;
                    player.animFrame = 20;
                    menuVisible = true;
                    player.state = 10;
                    break;
                case 10:
                    player.animFrame--;
                    if (player.animFrame <= 0){
                        menuVisible = false;
                        player.timer = 0;
                        player.animFrame = 0;
                    }
                    break;
                }
            }
        }
        // The full-screen overlays wait until spawnDelay has run out. The flag bits are tested in
        // the order 1, 2, 8, 4, and only the first set bit is drawn.
        if(shakeY <= 0)
        {
            if((frameTimer & 1) != 0)
            {
                Image img = imageBank.getImage(257);
                int xTiles = (nokia20.Renderer.width >> 5) + 1;
                for(int i = (nokia20.Renderer.height >> 5) + 1; i >= 0; i--)
                {
                    for(int j = xTiles; j >= 0; j--)
                        graphics.drawFrame(img, nokia20.Ticker.ticks % 3, 32, 32, i << 5, j << 5);

                }

            } else
            if((frameTimer & 2) != 0)
            {
                Image img = imageBank.getImage(257);
                int xtitleNum = (nokia20.Renderer.width >> 5) + 1;
                for(int i = (nokia20.Renderer.height >> 5) + 1; i >= 0; i--)
                {
                    for(int j = xtitleNum; j >= 0; j--)
                        graphics.drawFrame(img, nokia20.Ticker.ticks & 1, 32, 32, i << 5, j << 5);

                }

            } else
            if ((this.frameTimer & 8) != 0) {
                Image img = imageBank.getImage(270);
                for(int i = 5; i >= 0; i--)
                    graphics.drawImage(img, starX[i], starY[i]);

            } else
            if ((this.frameTimer & 4) != 0) {
                Image img = imageBank.getImage(267);
                int xTiles = (nokia20.Renderer.width >> 5) + 1;
                for(int i = (nokia20.Renderer.height >> 5) + 1; i >= 0; i--)
                {
                    for(int j = xTiles; j >= 0; j--)
                        graphics.drawFrame(img, nokia20.Ticker.ticks & 1, 32, 32, i << 5, j << 5);

                }
            }
        }
        // The panel and HUD are drawn after the stage effects, so they appear on top of them.
        updateAndDrawPanel();
        updateHud();
        if(player.effectTimer > 0 && player.effectKind != -1){
            player.effectTimer--;
            int imageId = 29;
            int markX = nokia20.Renderer.width - 56;
            // The shift binds after the subtraction, so this is ((height - 25) / 2) - 8. For
            // example, a height of 320 gives 147 - 8 = 139.
            int markY = (nokia20.Renderer.height - 25 >> 1) - 8;
            if(player.effectKind == 1)
            {
                imageId = 27;
                // Both kinds end at the same x: kind 1 sets width - 34 directly, and the other
                // kind gets width - 56 + 22. With a 240-wide screen the mark lands at x 206 either
                // way, so only the image differs.
                markX = nokia20.Renderer.width - 34;
            } else {
                markX+=22;
            }
            Image markImg = imageBank.getImage(imageId);
            graphics.drawFrame(markImg, (score & 2) >> 1, 34, 15, markX, markY + 14 - 8);
            markImg = imageBank.getImage(32);
            graphics.drawFrame(markImg, (score & 2) >> 1, 18, 22, nokia20.Renderer.width - 22, markY - 8 - 8);
        }
        // debug overlay
        if(GameData.flag && GameData.header[1] == 1)
        {
            // This return only ends the debug overlay, because it is the last step of the method.
            if(mainActor == null)
                return;
            // The stage is shown one-based. delete(0, 32) clears the shared buffer before each
            // line.
            String line = textBuffer.delete(0, 32).append("StageID:").append(statusTimer + 1).toString();
            graphics.drawBorderedString(line, 5, 130, 0xffffff, 0xff0000);
            line = textBuffer.delete(0, 32).append("RankID:").append(player.rank).toString();
            graphics.drawBorderedString(line, 5, 150, 0xffffff, 0xff0000);
            line = (new StringBuffer()).append("xy(").append(mainActor.valueC).append(",").append(mainActor.valueD).append(")").toString();
            graphics.drawBorderedString(line, 70, 150, 0xffffff, 0xff0000);
            textBuffer.delete(0, 32).append("TalkID:");
            for(int i = 0; i < bossActors.length; i++)
                if(bossActors[i] != null)
                    textBuffer.append(bossActors[i].rounds).append(",");

            graphics.drawBorderedString(textBuffer.toString(), 5, 170, 0xffffff, 0xff0000);
        }
    }


    // Slides the status panel in or out and draws it
    private void updateAndDrawPanel()
    {
        // Nothing is drawn or moved unless the panel has been requested.
        if(!exitRequested2) return;
        switch(camX){
        // When sliding in, the panel moves 10 px per frame until its top reaches 0. For example,
        // from -40 it takes 4 frames, and exitTimer then becomes 20.
        case 0:
            camY += 10;
            if(camY >= 0)
            {
                camY = 0;
                camX = 20;
            }
            break;
        // Timers 80 and 100 slide the panel out to -40. Finishing the slide clears the request and
        // sets exitTimer to 100, which stops the drawing below.
        case 80:
        case 100:
            camY -= 10;
            if(camY <= -40)
            {
                camY = -40;
                exitRequested2 = false;
                camX = 100;
            }
            break;
        default:
            break;
        }
        if (camX < 100 ){
            ActorData unit = player.actor;
            int top = camY;
            if(unit == null) return;
            Image img = imageBank.getImage(4);
            graphics.drawImage(img, 8, top);

            img = imageBank.getImage(5);
            graphics.drawImage(img, 8 + 5, top + 3);

            int bonusGold = inventory.getItemCount(203);
            if(player.lives + bonusGold > 0){
                drawNumber(8 + 8, top + 26, 12, 2, 4);
                drawNumberAt(23, top + 25, player.lives + bonusGold, 2);
            }
                drawNumberAligned(8 + 84, top + 5, player.hpValue, 2, 0);
                imageBank.drawSpriteAt(2, 12, 57, top + 2, 0);
                drawNumberAligned(54, top + 2, player.coinValue, 0, 2);
            // Each set status bit gets its own icon slot, 15 px apart. Each icon blinks between
            // two frames every 2 ticks.
            if((unit.pointsB & 2) != 0)
                imageBank.drawSpriteAt(2, 0 + ((score & 2) >> 1), 0 + 32, top + 34, 0);
            if((unit.pointsB & 0x100) != 0)
                imageBank.drawSpriteAt(2, 2 + ((score & 2) >> 1), 0 + 47, top + 34, 0);
            if((unit.pointsB & 8) != 0)
                imageBank.drawSpriteAt(2, 4 + ((score & 2) >> 1), 0 + 62, top + 34, 0);

            drawUnitGauge(unit, 0 + 32, top + 0x10);
            if(player.focusActor != null)
                drawGauge(player.focusActor.startY, player.focusActor.sellPrice, 129, 129, 45, 276);

            img = imageBank.getImage(28);
            // This x is fixed at 184 (240 - 56), not taken from Painter.width. The y is also fixed
            // and does not follow the slide.
            graphics.drawImage(img, 240 + -56, 1);

            drawNumber(240 + -36, top + 10, 12, 3, 4);
            int bonusMp = inventory.getItemCount(202);
            // A negative item count is ignored, so the MP bonus never lowers the shown value.
            if(bonusMp < 0) bonusMp = 0;
            drawNumberAt(240 + -28, top + 10, player.flagCount + bonusMp, 3);
            if(player.comboCount >= 2)
            {
                // gridOffsetY keeps the last combo count shown. Image 157 appears only on the
                // frame the count changes, and image 156 on all other frames.
                if(rewardTimer != player.comboCount)
                {
                    rewardTimer = player.comboCount;
                    img = imageBank.getImage(157);
                    graphics.drawImage(img, nokia20.Renderer.width - 27, top + 37);
                } else
                {
                    img = imageBank.getImage(156);
                    graphics.drawImage(img, nokia20.Renderer.width - 26, top + 37 + 2);
                }
                drawNumberAligned(nokia20.Renderer.width - 30, top + 40, player.comboCount, 6, 2);
            }
            if(player.barTimer > 0 && player.barValue >= 0)
                drawNumberAt(nokia20.Renderer.width - 32, 26, player.barValue / 15, 1);
        }
    }
}
