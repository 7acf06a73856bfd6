package GaldeZo;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends FullCanvas
  implements Runnable, CommandListener
{
  // Hit box of the acting monster, widened before the range test
  int hitLeft;
  int hitRight;
  int hitTop;
  int hitBottom;
  public static final int screenWidth;
  public static final int screenHeight;
  int stateTimer;
  int battleDelay2;
  static int keyState;
  String message;
  int loopCount;
  int subStep;
  int waitFrames;
  static int flagA;
  static int coins;
  static int attackState;
  static int exitTimer;
  String statusText;
  int defaultFollowSpeed;
  int finishMode;
  int finishOffset;
  int effectTimer;
  int bonusCount2;
  Command okCommand;
  Command backCommand;
  Form optionsForm;
  int[] colWidths;
  int comboTimer;
  int animStep;
  int[] levelCounts;
  int levelIndex;
  int uploadResult;
  int tickCount;
  int[] actionIndex;
  TextField nameField;
  int[] itemIds;
  int bannerX;
  int spawnDelay;
  int tileWidth;
  int dialogScroll;
  int dialogStyle;
  int dialogX;
  String dialogPrompt;
  int dialogY;
  String dialogTitle;
  int dialogLine;
  String dialogText;
  int dialogTimer;
  int[] selectedIds;
  int battleTurn;
  int activeLevel;
  int battleDelay;
  int battleCount;
  int animFrame;
  boolean exitRequested;
  int capacity;
  int bonusCount;
  int[] cursorPos;
  int[] activeFlags;
  int menuTimer;
  int bgLayerActive;
  static int[] bestTimes;
  static ActScript spriteRenderer;
  static ScrollLayer bgLayer;
  static ScrollLayer fgLayer;
  static String playerName;
  static int stageIndex;
  static StoreBilling inventory;
  private MainMidlet connectionHelper;
  static nokia20.ScreenUtil graphics;
  static NetClient audio;
  static nokia20.ScreenSwitcher screenSwitcher;
  static nokia20.ResourceLoader recordStore;
  int panSteps;
  int targetX;
  int targetY;
  int panStepX;
  int panStepY;
  int followMode;
  int followSpeed;
  ActorData followTarget;
  int homeX;
  int homeY;
  int cameraX;
  int cameraY;
  static MessageBox messageBox;
  static PlayerState player;
  int fadeStep;
  public boolean debugMode;
  public boolean active;
  boolean waitingInput;
  public static boolean debugMode2 = false;
  boolean dialogDone;
  boolean eventFlag;
  boolean hasCharacter;
  boolean busy;
  boolean exitRequested2;
  public boolean cheatMode;
  boolean isTransition;
  boolean isRetry;
  int fgLayerActive;
  int timerJustStarted;
  int menuSlideX;
  int menuRows;
  int menuCursor;
  int menuScroll;
  int menuPageSize;
  int menuPage;
  int menuColumns;
  int partyMenuMode;
  int[] partyIcons;
  int[] requiredLevels;
  int partyCount;
  int[] offsetXTable;
  int[] offsetYTable;
  int[] lockedFlags;
  int eventTimer;
  int eventId;
  int creditsStep;
  int gameOverStep;
  int scrollOffset;
  int shakeStep;
  int shakeTime;
  int shakePower;
  int shakeMode;
  static int[] bestTimes2;

  private void resetState(int comboTimer) {
    // -1 marks no new best entry; saveIds runs only when updateBestScores returns 0 or more.
    this.animStep = 0xFFFFFFFF;
    this.levelIndex = 0;
    this.comboTimer = comboTimer;
    this.optionsForm = null;
    this.nameField = null;
    this.backCommand = null;
    this.okCommand = null;
    for (int i = 0; i < this.colWidths.length; ++i)
      this.colWidths[i] = 0;
    if (this.isRetry) {
      // On retry the record id is zeroed before it is copied below.
      player.recordId = 0;
    }

    this.actionIndex[0] = bestTimes[0];
    this.actionIndex[1] = bestTimes[1];
    this.actionIndex[2] = bestTimes[2];
    this.actionIndex[3] = player.recordId;

    // A nonzero comboTimer shows the current run instead of the stored best.
    if (this.comboTimer != 0) {
      this.animStep = updateBestScores();

      if (this.animStep >= 0) {
        saveIds();
      }
      this.actionIndex[0] = stageIndex;
      // Play time is folded into seconds as [0] + [1]*60 + [2]*3600, so 5, 2, 1 gives 5 + 120 +
      // 3600 = 3725.
      this.actionIndex[1] = (player.playTime[0] + player.playTime[1] * 60 + player.playTime[2] * 60 * 60);
      this.actionIndex[2] = player.killCount;
      this.actionIndex[3] = player.recordId;
    }
    this.levelCounts[0] = this.actionIndex[0];
    this.levelCounts[1] = this.actionIndex[1];
    this.levelCounts[2] = this.actionIndex[2];
    this.levelCounts[3] = this.actionIndex[3];
    if (this.comboTimer == 0) {
      screenSwitcher.play(2, 1);
    }
    tickCount = 12;
    if (!(debugMode2)) {
      levelIndex = 1;
    }
    bonusCount2 = 0;
  }

  private void resetCounters() {
    this.tileWidth = 0;
    this.spawnDelay = 7;
    this.bannerX = 0;
  }

  private void initLevel() {
    this.battleTurn = 10;
    this.activeLevel = 0;
    int[] arrayOfInt = bestTimes2;
    // Writes through the alias and the field; both entries end at zero.
    bestTimes2[1] = 0;
    arrayOfInt[0] = 0;

    screenSwitcher.play(6, 0);
    nokia20.ScreenUtil.setFont(6, screenWidth);
    // Subtitle wrap width is 20 less than the screen width.
    this.battleDelay = (nokia20.ScreenUtil.width - 20);
    this.battleCount = graphics.wrapText(GameData.subtitle, this.battleDelay);
  }

  private void beginRound(boolean exitRequested) {
    this.bonusCount = 0;
    this.exitRequested = exitRequested;
    this.animFrame = 0;
    this.capacity = 0;
    flagA = 0;
    coins = 5;
    for (int i = 0; i < 4; ++i) {
      this.cursorPos[i] = 0;

      this.activeFlags[i] = 0;
    }
    this.activeFlags[0] = 4;

    // Owning these items only raises the limits to 10 and 8; nothing here lowers them.
    if (inventory.getItemCount(208) > 0)
      player.itemSlots = 10;
    if (inventory.getItemCount(209) > 0)
      player.partySize = 8;
  }

  private void resetFade() {
    screenSwitcher.play(4, 1);

    this.fadeStep = 0;
  }

  private void enterPhase(int paramInt, boolean paramBoolean)
  {
    player.pendingEvent = null;

    this.busy = true;
    this.isRetry = paramBoolean;
    this.message = null;
    flagA = 0;
    exitTimer = 10;
    attackState = 10;
    // Mode 8 only sets a long delay; no other mode fields change.
    if (paramInt == 8) {
      this.battleDelay2 = 9999;
    } else {
      this.isTransition = true;
      if (this.isRetry) {
        this.battleDelay2 = 0;
        flagA = 0;
        this.hasCharacter = false;
        // hasCharacter and flagA are set only when slot 0 loads with a positive result. This
        // branch returns before active is set.
        if (loadSaveSlot(0) > 0) {
          this.hasCharacter = true;
          flagA = 1;
        }

        coins = 7;
        keyState = 2;
        this.waitingInput = false;
        return;
      }
      this.active = true;
      this.busy = false;
      this.battleDelay2 = 20;
      if (debugMode)
        coins = 4;
      else {
        coins = 6;
      }
      keyState = 2;
    }
  }

  private void showDialog(String dialogText, String dialogTitle, String dialogPrompt, int dialogX, int dialogY, int dialogStyle)
  {
    this.dialogText = null;
    this.dialogText = dialogText;
    this.dialogTitle = null;
    this.dialogTitle = dialogTitle;
    this.dialogPrompt = dialogPrompt;
    this.dialogX = dialogX;
    this.dialogY = dialogY;
    this.dialogStyle = dialogStyle;
    this.dialogScroll = 0;
    this.dialogLine = 0;
    this.dialogTimer = 0;
    this.dialogDone = false;
  }

  private void openUrl(String paramString)
  {
    try {
      this.connectionHelper.platformRequest(paramString);
    }
    catch (Exception localException)
    {
    }
  }

  private void startExit(int paramInt) {
    if (paramInt == 8) {
      this.timerJustStarted = 80;
    } else {
      this.exitRequested2 = true;
      this.timerJustStarted = 0;
    }
  }

  /**
   * Picks the next state and animation for a monster. Units with flag 0x1 take the given step
   * directly; others pick from their skill list.
   */
  private void updateMonsterAction(ActorData unit, int step)
  {
    if ((unit.flags & 0x20000) != 0)
      return;
    // 131072 is 0x20000, the bit tested just above, so a monster picks one action only until
    // resolveAttack clears that bit again.
    unit.flags |= 131072;
    if ((unit.flags & 0x1) != 0) {
      if (step == 12) {
        if (unit.attackStep >= 5)
          return;
        // Each attack step has a left and right frame pair picked by the facing bit: step 2 facing
        // 1 gives 16 + 4 + 1 = 21. The guard keeps ids within 16..25.
        unit.action.animId = (16 + unit.attackStep * 2 + (unit.facing & 0x1));
        spriteRenderer.execute(unit.action, unit);
      }
      else if (step == 30) {
        unit.action.animId = (16 + (unit.facing & 0x1));
        spriteRenderer.execute(unit.action, unit);
      }
      else if (step == 80) {
        unit.action.animId = (28 + (unit.facing & 0x1));
        unit.action.flags &= nokia20.ResourceLoader.bitMask(33);
        // 1073741824 is 0x40000000; resolveAttack drops hits on units with this bit unless the
        // attacker has it too.
        unit.flags |= 1073741824;
        if (inventory.getItemCount(205) <= 0)
          unit.statusFlags &= nokia20.ResourceLoader.bitMask(32);
        this.finishMode = 99;
        unit.state = 81;
        this.finishOffset = -80;
        this.scrollOffset = 2;
        spriteRenderer.execute(unit.action, unit);
      }
      unit.state = step;
      return;
    }

    if (unit.skillIndex == 0) {
      unit.skillIndex = (1 + randomInt(unit.skillCount));
    }

    // After the decrement, an index past the last skill wraps to 0, and a negative index falls to
    // state 100 below.
    unit.skillIndex -= 1;
    if (unit.skillIndex >= unit.skillCount)
      unit.skillIndex = 0;
    if (unit.skillIndex >= 0) {
      unit.action.animId = (16 + unit.skillIndex * 2 + (unit.facing & 0x1));
      // The first byte of a skill entry selects the state the monster enters
      byte b = unit.skills[unit.skillIndex][0];
      if (unit.skills[unit.skillIndex][0] == 3) {
        unit.state = 25;
      }
      else if (unit.skills[unit.skillIndex][0] == 4) {
        unit.state = 20;
      }
      else if (unit.skills[unit.skillIndex][0] == 5) {
        unit.state = 30;
      }
      else if (unit.skills[unit.skillIndex][0] == 6) {
        unit.state = 40;
      }
      else if (unit.skills[unit.skillIndex][0] == 7) {
        unit.state = 50;
      }
      else if (unit.skills[unit.skillIndex][0] == 8) {
        unit.state = 60;
      }
      else if (unit.skills[unit.skillIndex][0] == 9) {
        unit.state = 11;
      }
      else if (unit.skills[unit.skillIndex][0] == 10) {
        unit.state = 65;
      }
      else {
        if ((unit.flags & 0x2) != 0) {
          ActorData hero = player.hero;
          this.hitLeft = (unit.posX + unit.boxLeft);
          this.hitRight = (unit.posX + unit.boxRight);
          this.hitTop = (unit.posY + unit.boxTop);
          this.hitBottom = (unit.posY + unit.boxBottom);
          // Hero out of melee reach: pick another skill
          if (!(overlapsRect(this.hitLeft - 16, this.hitTop - 16, this.hitRight + 16, this.hitBottom + 16, hero))) {
            if (unit.skillCount > 1) {
              unit.skillIndex = (1 + randomInt(unit.skillCount - 1));
              if (unit.skills[unit.skillIndex][0] == 3) {
                unit.state = 25;
                return;
              }

              if (unit.skills[unit.skillIndex][0] == 4) {
                unit.state = 20;
                return;
              }

              if (unit.skills[unit.skillIndex][0] == 5) {
                unit.state = 30;
                return;
              }

              if (unit.skills[unit.skillIndex][0] == 6) {
                unit.state = 40;
                return;
              }

              if (unit.skills[unit.skillIndex][0] == 7) {
                unit.state = 50;
                return;
              }

              if (unit.skills[unit.skillIndex][0] == 8) {
                unit.state = 60;
                return;
              }

              if (unit.skills[unit.skillIndex][0] == 9) {
                unit.state = 11;
                return;
              }

              if (unit.skills[unit.skillIndex][0] == 10) {
                unit.state = 65;
                return;
              }
            }
            unit.state = 100;
          }
        }
        // b is the first byte of the chosen skill entry; the attack step restarts once it reaches
        // that value.
        if (unit.attackStep >= b) {
          unit.attackStep = 0;
        }
        unit.state = 10;
      }
    }
    else
      unit.state = 100;
  }

  /**
   * Applies one hit from attacker to target. Returns early on null units, on targets whose status
   * or flag bits block hits, and on targets without an action.
   */
  private void resolveAttack(ActorData attacker, ActorData target, int damage, boolean allowRetry)
  {
    if ((attacker == null) || (target == null)) {
      return;
    }

    boolean noHitTest = true;

    // The effect's hit test is skipped only when retries are allowed and the attack action lacks
    // flag 0x10000000.
    if (((attacker.action.flags & 0x10000000) != 0) || (!(allowRetry))) {
      noHitTest = false;
    }
    if (((target.statusFlags & 0x5) != 0) || ((target.flags & 0x818078) != 0))
      return;
    if (((attacker.flags & 0x40000000) == 0) && ((target.flags & 0x40000000) != 0))
      return;
    // Units with flag 0x4 are zeroed at once instead of taking damage.
    if ((target.flags & 0x4) != 0) {
      // 8388608 is 0x800000, which is inside the 0x818078 mask tested above, so further hits on
      // this target return early until the bit is cleared.
      target.flags |= 8388608;
      target.reaction = 0;
      target.hitTimer = 0;
      target.hitPoints = 0;
      return;
    }

    if (target.action == null) {
      return;
    }

    int hy;
    if ((target.flags & 0x200) != 0)
    {
      // Positive damage is reduced by defense and floored at 0; zero or negative damage is
      // replaced by calcDamage.
      if (damage > 0) {
        damage -= target.defense;
        if (damage < 0)
          damage = 0;
      }
      else {
        damage = calcDamage(attacker, target);
      }
      // The target takes a third of the damage and the attacker an eighth: 24 gives 8 and 3.
      adjustHitPoints(target, damage / 3);
      adjustHitPoints(attacker, damage / 8);

      byte b = target.width;
      // Effect height is the attacker's posY plus skill byte 2 plus half of byte 4: 100, 10 and 20
      // give 120.
      hy = attacker.posY + attacker.skills[attacker.skillIndex][2] + (attacker.skills[attacker.skillIndex][4] >> 1);
      // Width is forced to at least 1 so randomInt2 gets a positive range.
      if (b <= 0) {
        b = 1;
      }
      queueAttackEffects(attacker, target.posX + randomInt2(b), hy, 1, noHitTest);
      return;
    }
    if ((target.flags & 0x400) == 0)
    {
      // Units with any 0x300 bit only lose their reaction; the rest are pushed 6 away in the
      // attacker's facing direction.
      if ((target.flags & 0x300) != 0) {
        target.reaction = 0;
      }
      else if (attacker.facing == 0) {
        knockBack(target, -6, 0);
      }
      else {
        knockBack(target, 6, 0);
      }
    }

    target.flags |= 8388608;
    target.hitTimer = 6;
    // -131073 equals ~0x20000; clearing it lets updateMonsterAction choose a new action for the
    // target after the hit.
    target.flags &= -131073;
    // -1073741825 equals ~0x40000000, clearing bit 30 of extraFlags.
    target.extraFlags &= -1073741825;
    if ((target.action != null) && ((target.flags & 0x3) != 0 || (target.extraFlags & 0x4) != 0)) {
      target.action.animId = (4 + (target.facing & 0x1));
      spriteRenderer.runAct(target.action);
    }

    if (damage > 0) {
      damage -= target.defense;
      if (damage < 0)
        damage = 0;
    }
    else {
      damage = calcDamage(attacker, target);
    }

    // Mana drops by the full damage, before the split into hit point changes.
    adjustMana(target, -damage);
    spawnSprite(target, damage, 0, 13, target.posX, target.posY);

    adjustHitPoints(target, damage / 3);
    adjustHitPoints(attacker, damage / 8);

    if ((target.extraFlags & 0x4) == 0)
      showHitEffect(target);
    if (attacker != null) {
      byte b = target.width;

      hy = attacker.posY + attacker.skills[attacker.skillIndex][2] + (attacker.skills[attacker.skillIndex][4] >> 1);

      if (b <= 0) {
        b = 1;
      }
      queueAttackEffects(attacker, target.posX + randomInt2(b), hy, 0, noHitTest);
    }

    // Reaction 22 is set only once hit points reach zero after this hit.
    if (target.hitPoints <= 0)
      target.reaction = 22;
  }

  private void setStepMode(int paramInt1, boolean paramBoolean, int paramInt2)
  {
    this.eventId = paramInt2;
    if (paramInt1 == 8) {
      this.eventTimer = 80;
      return;
    }
    this.eventFlag = paramBoolean;
    this.eventTimer = 0;
  }

  private void initStatusMenu() {
    this.menuSlideX = 0;
    this.menuPage = 0;
    this.menuPage = 1;
    this.menuSlideX = 20;
    this.menuPageSize = pageSize(this.menuPage);
    this.menuCursor = 0;
    this.menuScroll = 0;
    this.menuRows = 15;
    // Column 1 of characterTable is one-based, hence the minus one.
    selectCharacter(GameData.characterTable[this.selectedIds[0]][1] - 1);
    this.menuTimer = 20;
    this.menuColumns = 6;
  }

  private void openPartyMenu(int paramInt, int partyMenuMode) {
    if (inventory.getItemCount(208) > 0)
      player.itemSlots = 10;
    if (inventory.getItemCount(209) > 0)
      player.partySize = 8;
    this.partyCount = player.partySize;
    short[] stats = GameData.characterStats;
    int count = 0;
    // Non-negative member ids are packed to the front of activeMembers; partyCount ends as the
    // number kept.
    for (int i = 0; i < this.partyCount; ++i) {
      if (player.partyMembers[i] >= 0) {
        player.activeMembers[count] = player.partyMembers[i];
        this.lockedFlags[count] = 0;
        if (this.cheatMode)
          player.level = 99;
        if (GameData.unlockAll)
          player.level = 99;
        // characterStats holds three shorts per row, chosen by column 7 of characterTable: row 4
        // reads stats[12] and stats[13].
        this.partyIcons[count] = stats[GameData.characterTable[player.activeMembers[count]][7] * 3 + 0];
        this.requiredLevels[count] = stats[GameData.characterTable[player.activeMembers[count]][7] * 3 + 1] + player.levelBonus;
        // Members above the reachable level stay locked
        if (player.level + inventory.getItemCount(202) < this.requiredLevels[count])
          this.lockedFlags[count] = 1;
        count++;
      }
    }
    this.partyCount = count;
    if (paramInt == 8) {
      this.partyMenuMode = 80;
      return;
    }
    // Screen offsets of the eight menu slots
    int[] offsetsX = { 0, 17, 17, 17, 0, -24, -24, -24 };
    int[] offsetsY = { -24, -24, 0, 25, 25, 25, 0, -24 };
    for (int i = 0; i < offsetsX.length; ++i) {
      this.offsetXTable[i] = offsetsX[i];
      this.offsetYTable[i] = offsetsY[i];
    }
    player.partyMenuActive = true;
    this.partyMenuMode = partyMenuMode;
  }

  private void initCredits() {
    // Image slots 1 to 9 are released; slot 0 stays.
    for (int i = 1; i < 10; ++i) {
      ImageCache.release(i);
    }
    this.creditsStep = 0;
    bestTimes2[0] = nokia20.ScreenUtil.width;
    bestTimes2[1] = 16;
  }

  private void initGameOver() {
    screenSwitcher.play(3, 1);
    this.gameOverStep = 0;
    bestTimes2[0] = 0;
  }

  private void startShake(int shakeMode, int shakePower, int shakeTime) {
    this.shakePower = shakePower;
    this.shakeStep = 0;
    this.shakeMode = shakeMode;
    this.shakeTime = shakeTime;
  }

  private void startPan(int panStepX, int panStepY, int panSteps) {
    this.followTarget = null;
    this.followSpeed = 0;
    this.panSteps = panSteps;
    this.panStepX = panStepX;
    this.panStepY = panStepY;
    this.targetX = this.homeX = this.cameraX * panStepX * panSteps;
    this.targetY = this.homeY = this.cameraY * panStepY * panSteps;
  }

  // Pans the camera step by step, then follows the target actor if one is set
  private void updateCamera() {
    if (this.panSteps > 0) {
      this.panSteps--;
      this.cameraX += this.panStepX;
      this.cameraY += this.panStepY;
    } else {
      int stepX = this.panStepX;
      int stepY = this.panStepY;
      if (this.followTarget != null) {
        trackTarget(this.followTarget, this.followMode);
        int speed;
        if ((speed = this.followSpeed) <= 0)
          speed = this.defaultFollowSpeed;
        // The camera moves at full speed only while a quarter of the gap is at least speed: a 40
        // gap gives 10, so speed 4 applies. Vertical uses speed - 2 and is skipped for targets
        // with flag 0x10000.
        if ((Math.abs(this.cameraX - this.targetX) >> 2) >= speed) {
          if (stepX < 0)
            stepX = -speed;
          else
            stepX = speed;
        }
        int speedY = speed - 2;
        if ((Math.abs(this.cameraY - this.targetY) >> 2) >= speedY && (this.followTarget.flags & 0x10000) == 0) {
          if (stepY < 0)
            stepY = -speedY;
          else
            stepY = speedY;
        }
      }
      this.cameraX += stepX;
      // Clamped so the camera never passes the target in its direction of travel.
      if (stepX < 0) {
        if (this.cameraX <= this.targetX)
          this.cameraX = this.targetX;
      } else if (this.cameraX >= this.targetX) {
        this.cameraX = this.targetX;
      }
      this.cameraY += stepY;
      if (stepY < 0) {
        if (this.cameraY <= this.targetY)
          this.cameraY = this.targetY;
      } else if (this.cameraY >= this.targetY) {
        this.cameraY = this.targetY;
      }
    }
    // Layers follow the camera only while their active counters are positive.
    if (this.bgLayerActive > 0)
      bgLayer.scrollTo(this.cameraX, this.cameraY);
    if (this.fgLayerActive > 0)
      fgLayer.scrollTo(this.cameraX, this.cameraY);
  }

  private void updateRankingInput() {
    switch (this.bonusCount2) {
    case 14:
      if (messageBox.isFinished()) {
        this.optionsForm = new Form("\u8acb\u8f38\u5165\u533f\u7a31");
        this.nameField = new TextField("\u533f\u7a31", playerName, 12, 0);
        this.backCommand = new Command("\u78ba\u5b9a", 4, 1);
        this.okCommand = new Command("\u96e2\u958b", 7, 1);
        this.optionsForm.append(this.nameField);
        this.optionsForm.addCommand(this.backCommand);
        this.optionsForm.addCommand(this.okCommand);
        this.optionsForm.setCommandListener(this);
        MainMidlet.display.setCurrent(this.optionsForm);
        this.tickCount = 0;
        this.bonusCount2 = 50;
        return;
      }
      break;
    case 20:
      if (!recordStore.isKeyDown(63, 3) && !recordStore.isKeyDown(114, 3)) {
        if ((recordStore.isKeyDown(62, 3) || recordStore.isKeyDown(120, 3)) && this.comboTimer == 2) {
          this.actionIndex[0] = bestTimes[0];
          this.actionIndex[1] = bestTimes[1];
          this.actionIndex[2] = bestTimes[2];
          this.actionIndex[3] = bestTimes[3];
        }
      } else if (this.comboTimer == 2) {
        this.actionIndex[0] = stageIndex;
        this.actionIndex[1] = player.playTime[0] + player.playTime[1] * 60 + player.playTime[2] * 60 * 60;
        this.actionIndex[2] = player.killCount;
        this.actionIndex[3] = player.recordId;
      }
      if (!recordStore.isKeyDown(61, 3) && !recordStore.isKeyDown(116, 3)) {
        if (recordStore.isKeyDown(60, 3) || recordStore.isKeyDown(118, 3)) {
          this.levelIndex = 1;
        }
      } else {
        this.levelIndex = 0;
      }
      // Without debugMode2, levelIndex is always 1, so confirming goes to state 80 and the upload
      // branch is not taken.
      if (!debugMode2) {
        this.levelIndex = 1;
      }
      if (recordStore.isKeyPressed(117) || recordStore.isKeyPressed(58) || recordStore.isKeyPressed(59)) {
        if (this.levelIndex == 0) {
          if (playerName == null) {
            playerName = "";
          }
          if (playerName.equals("")) {
            // The box width is rounded down to a multiple of 12: 176 gives 168.
            messageBox.show(GameData.namePrompt, 0, 0, 0, 0, 0, nokia20.ScreenUtil.width / 12 * 12, 144, 15000L, 70);
            this.bonusCount2 = 14;
            return;
          }
          if (countPendingRecords() <= 0) {
            String text = "%C2\u7121\u8cc7\u6599\u53ef\u4e0a\u50b3";
            messageBox.show(text, 0, 0, 0, 0, 0, graphics.stringWidth(text) + 36, 48, 2500L, 70);
            this.bonusCount2 = 25;
            return;
          }
          // State 30 in updateRankingStep waits until this delay has stopped running.
          nokia20.Delay.start(2500);
          this.bonusCount2 = 30;
          break;
        }
        this.bonusCount2 = 80;
      }
      return;
    case 25:
      if (messageBox.isFinished()) {
        this.bonusCount2 = 20;
        return;
      }
      break;
    case 40:
      if (recordStore.isActionPressed(5)) {
        this.bonusCount2 = 80;
        return;
      }
      break;
    case 70:
      // Counting down by 2 from 12 ignores input for six calls after an error.
      this.tickCount -= 2;
      if (this.tickCount <= 0) {
        this.tickCount = 0;
        if (recordStore.isActionPressed(5)) {
          this.bonusCount2 = 20;
        }
      }
      break;
    default:
      break;
    }
  }

  private boolean updateRankingStep() {
    switch (this.bonusCount2) {
    case 0:
      this.bonusCount2 = 10;
      break;
    case 10:
      if (!debugMode2) {
        this.bonusCount2 = 15;
        break;
      }
      if (playerName == null) {
        playerName = "";
      }
      if (playerName.equals("")) {
        messageBox.show(GameData.namePrompt, 0, 0, 0, 0, 0, nokia20.ScreenUtil.width / 12 * 12, 144, 15000L, 70);
        this.bonusCount2 = 14;
        break;
      }
      this.bonusCount2 = 15;
      break;
    case 15:
      this.bonusCount2 = 20;
      break;
    case 30:
      if (!nokia20.Delay.isRunning()) {
        Object reply = null;
        String setting;
        if ((setting = inventory.readHostSetting()).length() > 0) {
          GameData.hostSetting = setting;
          applyHostSetting();
        }
        try {
          // A nonzero connect result records -12 and shows the error state without sending.
          if (audio.connect(new StringBuffer().append("").append(GameData.gameId).toString(), playerName) != 0) {
            this.uploadResult = -12;
            this.tickCount = 12;
            this.bonusCount2 = 70;
            break;
          }
          String recordKey = new StringBuffer().append("").append(bestTimes[3]).toString();
          this.uploadResult = audio.request(recordKey, this.colWidths, 0);
          audio.close();
          if (this.uploadResult >= 0) {
            // Slot 4 of the reply becomes the stored record id and is saved at once.
            bestTimes[3] = this.colWidths[4];
            saveIds();
            this.bonusCount2 = 40;
            break;
          }
          if (this.uploadResult == 0) {
            System.out.println("\u627e\u4e0d\u5230\u8cc7\u6599 !");
          } else {
            System.out.println("\u50b3\u9001\u904e\u7a0b\u767c\u751f\u932f\u8aa4!");
          }
          this.tickCount = 12;
          this.bonusCount2 = 70;
        } catch (Exception e1) {
          System.out.println(new StringBuffer().append("error:").append(e1).toString());
          // Any exception during the upload records -3.
          this.uploadResult = -3;
          this.tickCount = 12;
          this.bonusCount2 = 70;
        }
      }
      break;
    case 80:
    case 100:
      // States 80 and 100 drop the form and commands, save ids if a new best was set, and return
      // true to end the ranking screen.
      this.busy = true;
      this.optionsForm = null;
      this.nameField = null;
      this.backCommand = null;
      this.okCommand = null;
      if (this.animStep >= 0) {
        saveIds();
      }
      if (this.isRetry) {
        screenSwitcher.play(0, 0);
      }
      return true;
    default:
      break;
    }
    return false;
  }
}
