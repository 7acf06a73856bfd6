package GaldeZo;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    public static final int COLOR_RED;
    public static final int COLOR_GOLD;
    int[] hitList;
    int hitCount;
    static byte[] saveBuffer;
    static int difficulty;
    String messageText;
    int textLine;
    int textPos;
    int textLength;
    String chartName;
    public static String appVersion;
    int questState;
    int spawnInterval;
    int spawnTimer;
    int spawnCount;
    int spawnX;
    int spawnY;
    int shakeX;
    static byte[] configData;
    int menuState;
    int[] slotTypes;
    int[] slotX;
    int[] slotY;
    int scrollY;
    int rankPos;
    int[] dropIds;
    int[] dropX;
    int[] dropY;
    int trapTimer;
    int[] orbTimers;
    int fadeLevel;
    int starCount;
    static int[] scoreDigits;
    static GameData gameConfig;
    static AnimTable animA;
    static AnimTable camera;
    static StoreBilling inventory;
    private GameMidlet connectionHelper;
    static nokia20.Renderer graphics;
    static nokia20.ResourceLoader recordStore;
    static ActorStats[] effects;
    static int effectCount;
    int aimX;
    int aimY;
    int aimTimer;
    ActorData focusActor;
    int lockX;
    int lockY;
    static byte[] keyBuffer;
    static byte[] nameBuffer;
    static final int[] bitMasks;
    static Hero player;
    static ActorData[] actors;
    static int actorCount;
    static int[][] waveTable;
    static int waveCount;
    static boolean paused;
    int levelUpTimer;
    String tipText;
    int tipX;
    String titleText;
    int titleX;
    int titleSpeed;
    Hero[] allies;
    int allyCount;

    /**
     * bit >> 3 selects the byte and bit & 7 the mask, so bit 13 reads byte 1 with bitMasks[5].
     */
    private static boolean testBit(int bit) {
        if ((nameBuffer[bit >> 3] & bitMasks[bit & 7]) == 0) {
            return false;
        }
        return true;
    }

    // "%C" is followed by a two-digit color index; index 6 is used when no tag is present.
    private static int[] parseTagColors(String text) {
        int indexOf = text.indexOf("%C");
        int[] colors = {0, 0};
        int unused = 0;
        int parseInt;
        if (indexOf >= 0) {
            parseInt = Integer.parseInt(text.substring(indexOf + 2, indexOf + 4));
        } else {
            parseInt = 6;
        }
        colors[0] = DialogBox.textColors[parseInt];
        colors[1] = DialogBox.outlineColors[parseInt];
        return colors;
    }

    /**
     * Drops only the text before the first tag and keeps the tag itself, so "ab%C03cd" becomes
     * "%C03cd".
     */
    private static String stripLeadingTag(String text) {
        int indexOf;
        if ((indexOf = text.indexOf("%C")) >= 0) {
            text = text.substring(indexOf, text.length());
        }
        return text;
    }

    /**
     * "Sword%NLong" gives {"Sword", "Long"}. Without the marker the result is {text, ""}.
     */
    private static String[] splitAtNameMarker(String text) {
        int indexOf = text.indexOf("%N");
        String[] text2 = {"", ""};
        if (indexOf >= 0) {
            text2[0] = text.substring(0, indexOf);
            text2[1] = text.substring(indexOf + 2, text.length());
        } else {
            text2[0] = text;
        }
        return text2;
    }

    private void layoutMenuItem(int index) {
        Object obj = null;
        this.tipText = "";
        this.titleText = "";
        String label;
        String[] parts = splitAtNameMarker(label = GameData.labels[index]);
        this.tipText = parts[0];
        this.titleText = parts[1];
        // The width follows the subtitle when there is one, plus 12 pixels of padding.
        if (this.titleText.length() > 0) {
            this.tipX = graphics.stringWidth(stripLeadingTag(this.titleText));
        } else {
            this.tipX = graphics.stringWidth(stripLeadingTag(this.tipText));
        }
        this.tipX += 12;
        this.titleX = 12;
        this.titleSpeed = 15;
    }

    /**
     * Scans from the highest index, so the last actor added wins. Only actors with bit 0x40 whose
     * vertical range and box both overlap the probe count. Returns -1 when none match.
     */
    private int findTopHit(ActorData probe) {
        for (int i = actorCount - 1; i >= 0; i--) {
            ActorData other;
            if (((other = actors[i]).velX & 0x40) != 0 && this.overlapsVerticallyWith(probe, other) && overlaps(probe, other)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fills the parallel lists slotOrder, itemIds, itemCosts and itemFlags. Item columns are id at
     * 0, flags at 1 and cost at 3. Any bit of 0x1700000 adds flag 2 and increments
     * affordableCount.
     */
    private int collectItemsByFlags(int flags) {
        this.fadeLevel = 0;
        this.trapTimer = 0;
        for (int i = 0; i < player.itemCount; i++) {
            if ((flags & player.items[i][1]) != 0) {
                this.orbTimers[this.fadeLevel] = i;
                this.dropY[this.fadeLevel] = 0;
                this.dropIds[this.fadeLevel] = player.items[i][0];
                this.dropX[this.fadeLevel] = player.items[i][3];
                if ((player.items[i][1] & 0x1700000) != 0) {
                    this.dropY[this.fadeLevel] |= 2;
                    this.trapTimer++;
                }
                this.fadeLevel++;
            }
        }
        return this.fadeLevel;
    }

    private int findTopHitFlag8(ActorData probe) {
        for (int i = actorCount - 1; i >= 0; i--) {
            ActorData other;
            if (((other = actors[i]).velX & 8) != 0 && this.overlapsVerticallyWith(probe, other) && overlaps(probe, other)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Skips items with any bit of 0x1300000. affordableCount always stays 0 here.
     */
    private int collectPlainItems(int flags) {
        this.fadeLevel = 0;
        this.trapTimer = 0;
        for (int i = 0; i < player.itemCount; i++) {
            if ((flags & player.items[i][1]) != 0 && (player.items[i][1] & 0x1300000) == 0) {
                this.orbTimers[this.fadeLevel] = i;
                this.dropY[this.fadeLevel] = 0;
                this.dropIds[this.fadeLevel] = player.items[i][0];
                this.dropX[this.fadeLevel] = player.items[i][3];
                this.fadeLevel++;
            }
        }
        return this.fadeLevel;
    }

    /**
     * Only itemIds and itemFlags are refreshed. itemCosts and slotOrder keep the values from the
     * last fill.
     */
    private int collectAllItems() {
        this.fadeLevel = player.storedItemCount;
        this.trapTimer = 0;
        for (int i = 0; i < player.storedItemCount; i++) {
            this.dropY[i] = 0;
            this.dropIds[i] = player.storedItems[i];
        }
        return this.fadeLevel;
    }

    /**
     * Both edges are inclusive here, unlike the strict tests in overlaps. Later boxes take
     * priority, box[4] is the result, and -1 means no box.
     */
    private static int findRegionId(int x, int y) {
        for (int i = waveCount - 1; i >= 0; i--) {
            int[] box = waveTable[i];
            if (x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3]) {
                return box[4];
            }
        }
        return -1;
    }

    /**
     * The animA layer is used only when bgLayerActive > 0 and it returns a positive value.
     * Otherwise camera is used when cellX > 0. When neither applies, animA's non-positive result
     * or 0 is returned.
     */
    private int getLayerValue(int x, int y) {
        int value = 0;
        if (this.starCount > 0 && (value = animA.valueAt(x, y)) > 0) {
            return value;
        }
        if (this.levelUpTimer > 0) {
            value = camera.valueAt(x, y);
        }
        return value;
    }

    // Records are 15 bytes, each preceded by a 2-byte id; 32767 ends the list.
    private static void loadRecordInto(int recordId, int key, byte[] dest) {
        int start;
        // The start position is an unsigned short read from an index table at recordId * 2. Each
        // step covers the 2-byte id plus 15 data bytes, a stride of 17.
        for (int pos = start = nokia20.ResourceLoader.unsignedByte(nokia20.ResourceLoader.readShort(saveBuffer, recordId * 2)); pos < saveBuffer.length; pos += 15) {
            short id = nokia20.ResourceLoader.readShort(saveBuffer, pos);
            pos += 2;
            if (id == 32767) {
                return;
            }
            // The key is the first data byte. Every match is copied, so the last matching record
            // wins, and dest is left untouched when none matches.
            if (key == nokia20.ResourceLoader.unsignedByte(saveBuffer[pos])) {
                System.arraycopy(saveBuffer, pos, dest, 0, 15);
            }
        }
    }

    /**
     * Drops the first tag and everything before it, so "ab%C03cd" becomes "cd".
     */
    private static String stripColorTag(String text) {
        int indexOf;
        if ((indexOf = text.indexOf("%C")) >= 0) {
            text = text.substring(indexOf + 4, text.length());
        }
        return text;
    }

    private static ActorData findObjectById(int id) {
        for (int i = actorCount - 1; i >= 0; i--) {
            if (actors[i].bonusA == id) {
                return actors[i];
            }
        }
        return null;
    }

    /**
     * Returns the number of entries kept. itemTotal keeps the raw count from readShopItems, which
     * can be larger.
     */
    private int buildMenuItems(int kind) {
        int flag1Count = 0;
        int flag8Count = 0;
        int flag2Count = 0;
        int unusedCount = 0;
        int flag20Count = 0;
        int[][] entries = new int[99][3];
        // An owned item counts toward only the first category bit it has, tested in the order 1,
        // 8, 2, 0x20.
        for (int j = 0; j < player.itemCount; j++) {
            if ((player.items[j][1] & 1) != 0) {
                flag1Count++;
            } else if ((player.items[j][1] & 8) != 0) {
                flag8Count++;
            } else if ((player.items[j][1] & 2) != 0) {
                flag2Count++;
            } else if ((player.items[j][1] & 0x20) != 0) {
                flag20Count++;
            }
        }
        this.fadeLevel = gameConfig.readShopItems(kind, entries);
        int written = 0;
        for (int entry = 0; entry < this.fadeLevel; entry++) {
            this.dropIds[written] = entries[entry][0];
            // Entry layout is id, price, kind. Kind 2 uses the listed price and flag 4. Kind 1
            // costs 1 and gets flag 2. Any other kind is priced from entryTable.
            if (entries[entry][2] == 2) {
                this.dropX[written] = entries[entry][1];
                this.dropY[written] = 4;
                written++;
            } else {
                if (entries[entry][2] != 1) {
                    this.dropX[written] = GameData.entryTable[this.dropIds[written]][2];
                    this.dropY[written] = 0;
                    for (int k = 0; k < player.itemCount; k++) {
                        if (this.dropIds[written] == player.items[k][0]) {
                            this.dropY[written] = 1;
                            break;
                        }
                    }
                    if ((GameData.entryTable[this.dropIds[written]][0] & 1) != 0) {
                        // A category with 10 or more owned items blocks buying more of that
                        // category.
                        if (flag1Count >= 10) {
                            this.dropY[written] |= 1;
                        }
                    } else if ((GameData.entryTable[this.dropIds[written]][0] & 8) != 0) {
                        if (flag8Count >= 10) {
                            this.dropY[written] |= 1;
                        }
                    } else if ((GameData.entryTable[this.dropIds[written]][0] & 2) != 0) {
                        if (flag2Count >= 10) {
                            this.dropY[written] |= 1;
                        }
                    } else if ((GameData.entryTable[this.dropIds[written]][0] & 0x20) != 0 && flag20Count >= 10) {
                        this.dropY[written] |= 1;
                    }
                    // Points are added to gold for the affordability check; flag 8 marks an entry
                    // that cannot be paid for.
                    if (player.money + inventory.points < this.dropX[written]) {
                        this.dropY[written] |= 8;
                    }
                    // Entries with flag 1 are dropped: written stays put and the next entry
                    // overwrites this slot.
                    if ((this.dropY[written] & 1) == 0) {
                        written++;
                    }
                    continue;
                }
                this.dropX[written] = 1;
                this.dropY[written] = 2;
                written++;
            }
        }
        return written;
    }

    /**
     * Only the first four bestTimes entries are counted; a slot is active when its value is
     * positive.
     */
    private static int countActiveSlots() {
        int unused = 0;
        int count = 0;
        for (int i = 0; i < 4; i++) {
            if (scoreDigits[i] > 0) {
                count++;
            }
        }
        return count;
    }

    public final void hideNotify() {
        this.pauseGame();
    }

    private void drawConnecting() {
        String[] dots = {".", "..", "...", "..."};
        // The first call only draws the dialog and sets lastState to 100. The link is opened on a
        // later call once the engine is idle, so the message appears for at least one frame.
        if (this.allyCount == 100 && !nokia20.Ticker.isBusy()) {
            this.connectionHelper.platformRequest(appVersion);
            GameMidlet.exitApp();
            return;
        }
        int columns;
        // The width is rounded down to whole 12-pixel cells. A 176-wide screen gives 14 columns, a
        // 168-pixel panel and x = 4.
        int dialogW = (columns = nokia20.Renderer.width / 12) * 12;
        int dialogX = nokia20.Renderer.width - dialogW >> 1;
        // Six rows of 12 pixels make the 72-pixel panel, centred vertically.
        int y = nokia20.Renderer.height - 72 >> 1;
        DialogBox.drawFrame(dialogX, y, columns, 6, 0, 15);
        y += 16;
        // (ticks & 7) >> 1 steps through 0 to 3, two ticks each. The last two entries are both
        // three dots, so the full row holds for four ticks.
        String msg1 = new StringBuffer().append("\u6316Game\u9928 \u9023\u7dda\u4e2d").append(dots[(nokia20.Ticker.ticks & 7) >> 1])
                .toString();
        graphics.drawBorderedString(msg1, dialogX + (dialogW - graphics.stringWidth("\u6316Game\u9928 \u9023\u7dda\u4e2d") >> 1), y, 16777215, nokia20.Renderer.rgb(20, 0, 200));
        int versionY = y + (graphics.fontHeight + 2);
        String ver = appVersion;
        graphics.drawBorderedString(ver, dialogX + (dialogW - graphics.stringWidth(ver) >> 1), versionY, 16777215, nokia20.Renderer.rgb(255, 0, 0));
        this.allyCount = 100;
    }

    private void resetSlots() {
        for (int i = 0; i < 4; i++) {
            this.slotX[i] = -70;
            this.slotTypes[i] = 0;
            this.slotY[i] = 0;
        }
    }

    private static boolean isCellFree(int x, int y) {
        for (int i = effectCount - 1; i >= 0; i--) {
            ActorStats stat;
            if (((stat = effects[i]).item != null
                    || stat.attack <= 0 && stat.defense <= 0)
                    && stat.item.animId == x && stat.item.frame == y) {
                return false;
            }
        }
        return true;
    }

    /**
     * With no actor and fireDelay not equal to -1, a move is pending only while fireDelay is
     * positive. Otherwise it is pending until home matches the target.
     */
    private boolean hasPendingMove() {
        if (this.focusActor == null && this.aimX != -1) {
            if (this.aimX <= 0) {
                return false;
            }
        } else if (this.lockX == this.aimY && this.lockY == this.aimTimer) {
            return false;
        }
        return true;
    }

    private static boolean isReady() {
        return paused;
    }

    private static boolean overlapsRect(int x1, int y1, int x2, int y2, ActorData target) {
        int left = target.valueC + target.flagP;
        int top = target.valueD + target.flagR;
        int right = target.valueC + target.flagQ;
        int bottom = target.valueD + target.flagS;
        if (right <= x1) {
            return false;
        }
        if (bottom <= y1) {
            return false;
        }
        if (left >= x2) {
            return false;
        }
        if (top >= y2) {
            return false;
        }
        return true;
    }

    /**
     * The tests are strict, so boxes that only share an edge do not overlap. An actor never
     * overlaps itself, which keeps a probe from hitting its own entry.
     */
    private static boolean overlaps(ActorData first, ActorData second) {
        if (first == second) {
            return false;
        }
        int aLeft = first.valueC + first.flagP;
        int aTop = first.valueD + first.flagR;
        int aRight = first.valueC + first.flagQ;
        int aBottom = first.valueD + first.flagS;
        int bLeft = second.valueC + second.flagP;
        int bTop = second.valueD + second.flagR;
        int bRight = second.valueC + second.flagQ;
        int bBottom = second.valueD + second.flagS;
        if (bRight <= aLeft) {
            return false;
        }
        if (bBottom <= aTop) {
            return false;
        }
        if (bLeft >= aRight) {
            return false;
        }
        if (bTop >= aBottom) {
            return false;
        }
        return true;
    }

    /**
     * Uses the rangeTop and rangeBottom span, not the collision box.
     */
    private static boolean overlapsVertically(int y1, int y2, ActorData other) {
        int top = other.valueD + other.flagL;
        int bottom;
        if ((bottom = other.valueD + other.flagM) <= y1) {
            return false;
        }
        if (top >= y2) {
            return false;
        }
        return true;
    }

    private boolean overlapsVerticallyWith(ActorData probe, ActorData other) {
        return overlapsVertically(probe.valueD + probe.flagL, probe.valueD + probe.flagM, other);
    }

    /**
     * Returns 1 when the move is allowed and 0 when the layer value at the target is positive.
     * Flag 0x200 skips the test.
     */
    private int canMoveTo(ActorData mover, int dx, int dy) {
        if ((mover.pointsB & 0x200) != 0) {
            return 1;
        }
        // Movers with this flag are tested at groundY, so dy is ignored for them.
        if ((mover.velY & 0x10000000) != 0) {
            if (this.getLayerValue(mover.valueC + dx, mover.timer) > 0) {
                return 0;
            }
        } else if (this.getLayerValue(mover.valueC + dx, mover.valueD + dy) > 0) {
            return 0;
        }
        return 1;
    }

    public final void keyPressed(int keyCode) {
        nokia20.ResourceLoader loader = recordStore;
        // The game-action result is discarded; the raw key code goes to the loader.
        this.getGameAction(keyCode);
        loader.keyDown(keyCode);
    }

    public final void keyReleased(int keyCode) {
        nokia20.ResourceLoader loader = recordStore;
        this.getGameAction(keyCode);
        loader.keyUp(keyCode);
    }

    private void restoreState() {
        this.loadSaveSlot(0);
        Hero saved = this.allies[0];
        player.actor = null;
        player.stageNo = saved.stageNo;
        player.chapter = saved.chapter;
        player.coinValue = saved.coinValue;
        player.entryPoint = saved.entryPoint;
        player.facing = saved.facing;
        player.classId = saved.classId;
        player.maxHealth = saved.maxHealth;
        player.levelExp = saved.levelExp;
        player.power = saved.power;
        player.maxPower = saved.maxPower;
        player.savedLevel = saved.savedLevel;
        player.savedAttack = saved.savedAttack;
        player.helmLevel = saved.helmLevel;
        player.speed = saved.speed;
        player.savedRank = saved.savedRank;
        player.experience = saved.experience;
        player.nextExperience = saved.nextExperience;
        player.maxCombo = saved.maxCombo;
        player.battleCount = saved.battleCount;
        player.moveFlags = saved.moveFlags;
        player.money = saved.money;
        player.expPoints = saved.expPoints;
        player.killCount = saved.killCount;
        player.points = saved.points;
        player.bestScore = saved.bestScore;
        player.stateFlags = saved.stateFlags;
        player.weaponId = saved.weaponId;
        player.weaponLevel = saved.weaponLevel;
        player.armorId = saved.armorId;
        player.armorLevel = saved.armorLevel;
        player.accessoryId = saved.accessoryId;
        player.accessoryLevel = saved.accessoryLevel;
        player.slotE = saved.slotE;
        // The item table is copied as a fixed 99 by 4 block whatever itemCount says.
        for (int i = 0; i < 99; i++) {
            for (int j = 0; j < 4; j++) {
                player.items[i][j] = saved.items[i][j];
            }
        }
        player.itemCount = saved.itemCount;
        player.returnMap = saved.returnMap;
        player.returnPoint = saved.returnPoint;
        for (int i = 0; i < 10; i++) {
            player.questIds[i] = saved.questIds[i];
            player.questStates[i] = saved.questStates[i];
        }
        for (int i = 0; i < 8; i++) {
            player.skillIds[i] = saved.skillIds[i];
            player.skillLevels[i] = saved.skillLevels[i];
        }
        player.formation = saved.formation;
        player.tactic = saved.tactic;
        player.savedX = saved.savedX;
        player.savedY = saved.savedY;
        player.currentMap = saved.currentMap;
        for (int i = 0; i < player.eventFlags.length; i++) {
            player.eventFlags[i] = saved.eventFlags[i];
        }
        // The length of bitFlags decides how many switch bytes are restored; saved.switches must
        // be at least that long.
        for (int i = 0; i < nameBuffer.length; i++) {
            nameBuffer[i] = saved.switches[i];
        }
        // The lines below read player.playerActor, which was set to null above, so decodeRecords
        // must put a player actor in place.
        this.clearActors();
        this.decodeRecords(0, true);
        player.actor.sellPrice = player.levelExp;
        player.actor.startY = player.maxHealth;
        player.actor.accessoryId = player.power;
        player.actor.healAmount = player.maxPower;
        player.actor.flagN = player.savedLevel;
        player.actor.pointsB = player.stateFlags;
        player.actor.weaponId = player.savedAttack;
        player.actor.shopPrice = player.helmLevel;
        player.actor.armorType = player.speed;
        player.actor.helmType = player.agility;
        player.actor.status = player.savedRank;
        player.actor.targetCount = player.experience;
        player.actor.turnOrder = player.nextExperience;
        player.actor.velY = player.moveFlags;
        // This runs after the stats are copied, so the item effect applies on top of the restored
        // values.
        if ((player.actor.pointsB & 0x10) != 0) {
            this.useItem(player.actor, 2);
        }
    }

    /**
     * The record named by statusText is decoded in place, and the store is closed on both paths.
     * bestTimes is then filled with consecutive 4-byte ints from offset 0.
     */
    private void loadSlotCounts() {
        Object obj = null;
        byte[] buffer = new byte[2048];
        if (!recordStore.openRecord(this.chartName, buffer,
                buffer.length)) {
            nokia20.ResourceLoader.closeRecord();
            return;
        }
        nokia20.ResourceLoader.readRecord(buffer,
                buffer.length);
        nokia20.ResourceLoader.closeRecord();
        int offset = 0;
        for (int index = 0; index < scoreDigits.length; index++) {
            scoreDigits[index] = nokia20.ResourceLoader.readInt(buffer,
                    offset);
            offset += 4;
        }
    }

    /**
     * A missing record causes saveEndKey to be called. Otherwise at most 64 bytes are copied, and
     * any exception leaves endKeyBytes as far as it was filled.
     */
    private void loadEndRecord() {
        try {
            byte[] buffer = new byte[64];
            if (!recordStore.openRecord("end_61", buffer,
                    buffer.length)) {
                nokia20.ResourceLoader.closeRecord();
                saveEndKey();
                return;
            }
            nokia20.ResourceLoader.readRecord(buffer,
                    buffer.length);
            nokia20.ResourceLoader.closeRecord();
            int offset = 0;
            for (int index = 0; index < keyBuffer.length; index++) {
                if (offset >= buffer.length) {
                    return;
                }
                keyBuffer[index] = buffer[offset];
                offset++;
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    /**
     * Returns the record's leading int, or 0 when the slot is out of range, the record is missing
     * or any read throws. A throw leaves battlerList[slot] partly filled.
     */
    private int loadSaveSlot(int slot) {
        if (slot >= this.allies.length) {
            return 0;
        }
        try {
            int unused = 0;
            Object obj = null;
            if (this.allies[slot] == null) {
                this.allies[slot] = new Hero();
            }
            Hero state = this.allies[slot];
            byte[] buffer = new byte[4096];
            // Slot 2 maps to the record name "save_75sp_2".
            if (!recordStore.openRecord(new StringBuffer().append("save_75sp_").append(slot).toString(), buffer, buffer.length)) {
                nokia20.ResourceLoader.closeRecord();
                return 0;
            }
            nokia20.ResourceLoader.readRecord(buffer, buffer.length);
            nokia20.ResourceLoader.closeRecord();
            // The fixed header (bytes 0 to 63) is read at literal positions while offset is
            // advanced alongside. Both must reach 64 before the item table, so a change to one
            // must be matched in the other.
            int offset = 0;
            int result = nokia20.ResourceLoader.readInt(buffer, 0);
            offset += 4;
            state.stageNo = nokia20.ResourceLoader.readInt(buffer, 4);
            offset += 4;
            state.chapter = buffer[8];
            offset++;
            state.coinValue = buffer[9];
            offset++;
            state.entryPoint = buffer[10];
            offset++;
            state.facing = buffer[11];
            offset++;
            state.lastFacing = buffer[12];
            offset++;
            state.classId = buffer[13];
            offset++;
            state.expPoints = nokia20.ResourceLoader.readInt(buffer, 14);
            offset += 4;
            state.killCount = nokia20.ResourceLoader.readInt(buffer, 18);
            offset += 4;
            state.maxCombo = nokia20.ResourceLoader.readInt(buffer, 22);
            offset += 4;
            state.points = nokia20.ResourceLoader.readInt(buffer, 26);
            // pendingBonus is not stored in the record and always starts at zero after a load.
            state.pendingPoints = 0;
            offset += 4;
            state.weaponId = nokia20.ResourceLoader.readShort(buffer, 30);
            offset += 2;
            state.weaponLevel = buffer[32];
            offset++;
            state.armorId = nokia20.ResourceLoader.readShort(buffer, 33);
            offset += 2;
            state.armorLevel = buffer[35];
            offset++;
            state.accessoryId = nokia20.ResourceLoader.readShort(buffer, 36);
            offset += 2;
            state.accessoryLevel = buffer[38];
            offset++;
            state.slotE = nokia20.ResourceLoader.readShort(buffer, 39);
            offset += 2;
            state.maxHealth = nokia20.ResourceLoader.readShort(buffer, 41);
            offset += 2;
            state.levelExp = nokia20.ResourceLoader.readShort(buffer, 43);
            offset += 2;
            state.power = nokia20.ResourceLoader.readShort(buffer, 45);
            offset += 2;
            state.maxPower = nokia20.ResourceLoader.readShort(buffer, 47);
            offset += 2;
            state.savedLevel = buffer[49];
            offset++;
            state.stateFlags = nokia20.ResourceLoader.readInt(buffer, 50);
            offset += 4;
            state.savedAttack = nokia20.ResourceLoader.readShort(buffer, 54);
            offset += 2;
            state.helmLevel = nokia20.ResourceLoader.readShort(buffer, 56);
            offset += 2;
            state.speed = buffer[58];
            offset++;
            state.savedRank = buffer[59];
            offset++;
            state.experience = nokia20.ResourceLoader.readInt(buffer, 60);
            offset += 4;
            // 99 rows of 4 ints take 1584 bytes, so items fill 64 to 1647 and itemCount is the
            // byte at 1648. Quests then start at 1657 and skills at 1737, which puts savedX at
            // 1801.
            for (int row = 0; row < 99; row++) {
                for (int col = 0; col < 4; col++) {
                    state.items[row][col] = nokia20.ResourceLoader.readInt(buffer, offset);
                    offset += 4;
                }
            }
            // Single-byte fields come back signed, so a stored count above 127 reads as negative.
            state.itemCount = buffer[offset];
            offset++;
            state.returnMap = nokia20.ResourceLoader.readInt(buffer, offset);
            offset += 4;
            state.returnPoint = nokia20.ResourceLoader.readInt(buffer, offset);
            offset += 4;
            for (int row = 0; row < 10; row++) {
                state.questIds[row] = nokia20.ResourceLoader.readInt(buffer, offset);
                offset += 4;
                state.questStates[row] = nokia20.ResourceLoader.readInt(buffer, offset);
                offset += 4;
            }
            for (int row = 0; row < 8; row++) {
                state.skillIds[row] = nokia20.ResourceLoader.readInt(buffer, offset);
                offset += 4;
                state.skillLevels[row] = nokia20.ResourceLoader.readInt(buffer, offset);
                offset += 4;
            }
            state.savedX = nokia20.ResourceLoader.readInt(buffer, offset);
            offset += 4;
            state.savedY = nokia20.ResourceLoader.readInt(buffer, offset);
            offset += 4;
            for (int row = 0; row < player.eventFlags.length; row++) {
                state.eventFlags[row] = buffer[offset];
                offset++;
            }
            for (int row = 0; row < player.storedItems.length; row++) {
                state.storedItems[row] = nokia20.ResourceLoader.readInt(buffer, offset);
                offset += 4;
            }
            state.storedItemCount = buffer[offset];
            offset++;
            state.earnedTotal = nokia20.ResourceLoader.readInt(buffer, offset);
            offset += 4;
            state.spentTotal = nokia20.ResourceLoader.readInt(buffer, offset);
            offset += 4;
            int bitIndex = 0;
            // Switch bytes stop early if the buffer runs out. Every field after this point is read
            // at whatever offset was reached, so the writer must use the same order and sizes.
            for (; bitIndex < nameBuffer.length && offset < buffer.length; offset++, bitIndex++) {
                state.switches[bitIndex] = buffer[offset];
            }
            state.money = nokia20.ResourceLoader.readInt(buffer, offset);
            offset += 4;
            state.formation = buffer[offset];
            offset++;
            state.tactic = buffer[offset];
            offset++;
            state.currentMap = nokia20.ResourceLoader.readInt(buffer, offset);
            offset += 4;
            state.battleCount = nokia20.ResourceLoader.readInt(buffer, offset);
            offset += 4;
            state.bestScore = nokia20.ResourceLoader.readInt(buffer, offset);
            offset += 4;
            // Only a byte of exactly 1 marks the slot cleared; any other value reads as not
            // cleared.
            if (buffer[offset] == 1) {
                state.cleared = true;
            } else {
                state.cleared = false;
            }
            offset++;
            state.nextExperience = nokia20.ResourceLoader.readInt(buffer, offset);
            offset += 4;
            state.moveFlags = nokia20.ResourceLoader.readInt(buffer, offset);
            return result;
        } catch (Exception ignored) {
            return 0;
        }
    }
}
