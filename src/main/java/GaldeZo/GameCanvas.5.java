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
  int frameCount;
  int tickCount;
  int stageId;
  int subStage;
  public static final int COLOR_RED;
  public static final int COLOR_GOLD;
  int menuCursor;
  int scrollOffset;
  static int difficulty;
  String messageText;
  int textLine;
  int textPos;
  int textLength;
  static int pageIndex;
  static int pageSize;
  static int gridColumns;
  static int gridRows;
  String chartName;
  int waveIndex;
  int shakeY;
  int shakeTimer;
  int shakePower;
  int menuState;
  Command okCommand;
  Command backCommand;
  Form inputForm;
  int[] eventQueue;
  int eventCount;
  int eventCurrent;
  int[] optionValues;
  int optionIndex;
  int optionCount;
  int optionMax;
  int[] optionFlags;
  TextField nameField;
  int[] slotTypes;
  int scrollX;
  int scrollY;
  int scrollSpeed;
  int rankScore;
  int rankTotal;
  int rankPage;
  String firstName;
  int firstScore;
  String secondName;
  int secondScore;
  String thirdName;
  int thirdScore;
  int[] dropIds;
  int bonusTimer;
  int bonusType;
  int bonusValue;
  int bonusCount;
  int trapState;
  boolean trapActive;
  int bossTimer;
  int bossY;
  int[] orbX;
  int[] orbState;
  int orbCount;
  int starCount;
  static int[] scoreDigits;
  static ActScript spriteRenderer;
  static AnimTable animA;
  static AnimTable camera;
  static String statusText;
  static int statusTimer;
  static StoreBilling inventory;
  private GameMidlet connectionHelper;
  static nokia20.Renderer graphics;
  static AudioPlayer audio;
  static nokia20.SoundManager screenSwitcher;
  static nokia20.ResourceLoader recordStore;
  int aimX;
  int aimY;
  int aimTimer;
  int targetX;
  int targetY;
  int targetTimer;
  int targetState;
  ActorData focusActor;
  int focusX;
  int focusY;
  int lockX;
  int lockY;
  static DialogBox battleScreen;
  static Hero player;
  int blinkTimer;
  public boolean dialogShown;
  public boolean exitRequested3;
  boolean inputLocked;
  public static boolean debugMode2 = false;
  boolean autoSave;
  boolean showHud;
  boolean cheatOn;
  boolean keyLock;
  boolean exitRequested2;
  public boolean stageClear;
  boolean isTransition;
  boolean firstRun;
  int levelUpTimer;
  int camX;
  int tipX;
  int titleSpeed;
  int statHp;
  int statMp;
  int statAtk;
  int statDef;
  int statSpd;
  int shopIndex;
  int[] shopX;
  int[] shopY;
  int shopSize;
  int[] shopItems;
  int[] shopPrices;
  int[] shopStock;
  int ringIndex;
  int allyCount;
  int partyTimer;
  int partyState;
  int poolCount;
  int queuedEvent;
  int menuRow;
  int menuCol;
  int bossCount;
  static int[] rankScores;

  private void resetState(int comboTimer) {
    // -1 marks no new best entry; saveIds runs only when updateBestScores returns 0 or more.
    this.eventCurrent = 0xFFFFFFFF;
    this.optionIndex = 0;
    this.eventCount = comboTimer;
    this.inputForm = null;
    this.nameField = null;
    this.backCommand = null;
    this.okCommand = null;
    for (int i = 0; i < this.eventQueue.length; ++i)
      this.eventQueue[i] = 0;
    if (this.firstRun) {
      // On retry the record id is zeroed before it is copied below.
      player.maxCombo = 0;
    }

    this.optionFlags[0] = scoreDigits[0];
    this.optionFlags[1] = scoreDigits[1];
    this.optionFlags[2] = scoreDigits[2];
    this.optionFlags[3] = player.maxCombo;

    // A nonzero comboTimer shows the current run instead of the stored best.
    if (this.eventCount != 0) {
      this.eventCurrent = updateBestScores();

      if (this.eventCurrent >= 0) {
        saveIds();
      }
      this.optionFlags[0] = statusTimer;
      // Play time is folded into seconds as [0] + [1]*60 + [2]*3600, so 5, 2, 1 gives 5 + 120 +
      // 3600 = 3725.
      this.optionFlags[1] = (player.playTime[0] + player.playTime[1] * 60 + player.playTime[2] * 60 * 60);
      this.optionFlags[2] = player.killCount;
      this.optionFlags[3] = player.maxCombo;
    }
    this.optionValues[0] = this.optionFlags[0];
    this.optionValues[1] = this.optionFlags[1];
    this.optionValues[2] = this.optionFlags[2];
    this.optionValues[3] = this.optionFlags[3];
    if (this.eventCount == 0) {
      screenSwitcher.play(2, 1);
    }
    optionMax = 12;
    if (!(debugMode2)) {
      optionIndex = 1;
    }
    menuState = 0;
  }

  private void resetCounters() {
    this.scrollSpeed = 0;
    this.scrollY = 7;
    this.scrollX = 0;
  }

  private void initLevel() {
    this.bonusTimer = 10;
    this.bonusType = 0;
    int[] arrayOfInt = rankScores;
    // Writes through the alias and the field; both entries end at zero.
    rankScores[1] = 0;
    arrayOfInt[0] = 0;

    screenSwitcher.play(6, 0);
    nokia20.Renderer.setFont(6, COLOR_RED);
    // Subtitle wrap width is 20 less than the screen width.
    this.bonusValue = (nokia20.Renderer.width - 20);
    this.bonusCount = graphics.textHeight(GameData.subtitle, this.bonusValue);
  }

  private void beginRound(boolean exitRequested) {
    this.bossY = 0;
    this.trapActive = exitRequested;
    this.trapState = 0;
    this.bossTimer = 0;
    pageIndex = 0;
    pageSize = 5;
    for (int i = 0; i < 4; ++i) {
      this.orbX[i] = 0;

      this.orbState[i] = 0;
    }
    this.orbState[0] = 4;

    // Owning these items only raises the limits to 10 and 8; nothing here lowers them.
    if (inventory.getItemCount(208) > 0)
      player.itemSlots = 10;
    if (inventory.getItemCount(209) > 0)
      player.armorSlotCount = 8;
  }

  private void resetFade() {
    screenSwitcher.play(4, 1);

    this.blinkTimer = 0;
  }

  private void enterPhase(int paramInt, boolean paramBoolean)
  {
    player.pendingEvent = null;

    this.keyLock = true;
    this.firstRun = paramBoolean;
    this.messageText = null;
    pageIndex = 0;
    gridRows = 10;
    gridColumns = 10;
    // Mode 8 only sets a long delay; no other mode fields change.
    if (paramInt == 8) {
      this.scrollOffset = 9999;
    } else {
      this.isTransition = true;
      if (this.firstRun) {
        this.scrollOffset = 0;
        pageIndex = 0;
        this.cheatOn = false;
        // hasCharacter and flagA are set only when slot 0 loads with a positive result. This
        // branch returns before active is set.
        if (loadSaveSlot(0) > 0) {
          this.cheatOn = true;
          pageIndex = 1;
        }

        pageSize = 7;
        difficulty = 2;
        this.inputLocked = false;
        return;
      }
      this.exitRequested3 = true;
      this.keyLock = false;
      this.scrollOffset = 20;
      if (dialogShown)
        pageSize = 4;
      else {
        pageSize = 6;
      }
      difficulty = 2;
    }
  }

  private void showDialog(String dialogText, String dialogTitle, String dialogPrompt, int dialogX, int dialogY, int dialogStyle)
  {
    this.thirdName = null;
    this.thirdName = dialogText;
    this.secondName = null;
    this.secondName = dialogTitle;
    this.firstName = dialogPrompt;
    this.rankPage = dialogX;
    this.firstScore = dialogY;
    this.rankTotal = dialogStyle;
    this.rankScore = 0;
    this.secondScore = 0;
    this.thirdScore = 0;
    this.autoSave = false;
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
      this.camX = 80;
    } else {
      this.exitRequested2 = true;
      this.camX = 0;
    }
  }

  /**
   * Picks the next state and animation for a monster. Units with flag 0x1 take the given step
   * directly; others pick from their skill list.
   */
  private void updateMonsterAction(ActorData unit, int step)
  {
    if ((unit.velX & 0x20000) != 0)
      return;
    // 131072 is 0x20000, the bit tested just above, so a monster picks one action only until
    // resolveAttack clears that bit again.
    unit.velX |= 131072;
    if ((unit.velX & 0x1) != 0) {
      if (step == 12) {
        if (unit.expNeeded >= 5)
          return;
        // Each attack step has a left and right frame pair picked by the facing bit: step 2 facing
        // 1 gives 16 + 4 + 1 = 21. The guard keeps ids within 16..25.
        unit.owner.frame = (16 + unit.expNeeded * 2 + (unit.flagI & 0x1));
        spriteRenderer.execute(unit.owner, unit);
      }
      else if (step == 30) {
        unit.owner.frame = (16 + (unit.flagI & 0x1));
        spriteRenderer.execute(unit.owner, unit);
      }
      else if (step == 80) {
        unit.owner.frame = (28 + (unit.flagI & 0x1));
        unit.owner.flags &= nokia20.ResourceLoader.invert(33);
        // 1073741824 is 0x40000000; resolveAttack drops hits on units with this bit unless the
        // attacker has it too.
        unit.velX |= 1073741824;
        if (inventory.getItemCount(205) <= 0)
          unit.pointsB &= nokia20.ResourceLoader.invert(32);
        this.shakeY = 99;
        unit.expTotal = 81;
        this.shakeTimer = -80;
        this.poolCount = 2;
        spriteRenderer.execute(unit.owner, unit);
      }
      unit.expTotal = step;
      return;
    }

    if (unit.turnCount == 0) {
      unit.turnCount = (1 + 隨機值(unit.moveType));
    }

    // After the decrement, an index past the last skill wraps to 0, and a negative index falls to
    // state 100 below.
    unit.turnCount -= 1;
    if (unit.turnCount >= unit.moveType)
      unit.turnCount = 0;
    if (unit.turnCount >= 0) {
      unit.owner.frame = (16 + unit.turnCount * 2 + (unit.flagI & 0x1));
      // The first byte of a skill entry selects the state the monster enters
      byte b = unit.animFrames[unit.turnCount][0];
      if (unit.animFrames[unit.turnCount][0] == 3) {
        unit.expTotal = 25;
      }
      else if (unit.animFrames[unit.turnCount][0] == 4) {
        unit.expTotal = 20;
      }
      else if (unit.animFrames[unit.turnCount][0] == 5) {
        unit.expTotal = 30;
      }
      else if (unit.animFrames[unit.turnCount][0] == 6) {
        unit.expTotal = 40;
      }
      else if (unit.animFrames[unit.turnCount][0] == 7) {
        unit.expTotal = 50;
      }
      else if (unit.animFrames[unit.turnCount][0] == 8) {
        unit.expTotal = 60;
      }
      else if (unit.animFrames[unit.turnCount][0] == 9) {
        unit.expTotal = 11;
      }
      else if (unit.animFrames[unit.turnCount][0] == 10) {
        unit.expTotal = 65;
      }
      else {
        if ((unit.velX & 0x2) != 0) {
          ActorData hero = player.actor;
          this.frameCount = (unit.valueC + unit.flagE);
          this.tickCount = (unit.valueC + unit.flagF);
          this.stageId = (unit.valueD + unit.flagG);
          this.subStage = (unit.valueD + unit.flagH);
          // Hero out of melee reach: pick another skill
          if (!(overlapsRect(this.frameCount - 16, this.stageId - 16, this.tickCount + 16, this.subStage + 16, hero))) {
            if (unit.moveType > 1) {
              unit.turnCount = (1 + 隨機值(unit.moveType - 1));
              if (unit.animFrames[unit.turnCount][0] == 3) {
                unit.expTotal = 25;
                return;
              }

              if (unit.animFrames[unit.turnCount][0] == 4) {
                unit.expTotal = 20;
                return;
              }

              if (unit.animFrames[unit.turnCount][0] == 5) {
                unit.expTotal = 30;
                return;
              }

              if (unit.animFrames[unit.turnCount][0] == 6) {
                unit.expTotal = 40;
                return;
              }

              if (unit.animFrames[unit.turnCount][0] == 7) {
                unit.expTotal = 50;
                return;
              }

              if (unit.animFrames[unit.turnCount][0] == 8) {
                unit.expTotal = 60;
                return;
              }

              if (unit.animFrames[unit.turnCount][0] == 9) {
                unit.expTotal = 11;
                return;
              }

              if (unit.animFrames[unit.turnCount][0] == 10) {
                unit.expTotal = 65;
                return;
              }
            }
            unit.expTotal = 100;
          }
        }
        // b is the first byte of the chosen skill entry; the attack step restarts once it reaches
        // that value.
        if (unit.expNeeded >= b) {
          unit.expNeeded = 0;
        }
        unit.expTotal = 10;
      }
    }
    else
      unit.expTotal = 100;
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
    if (((attacker.owner.flags & 0x10000000) != 0) || (!(allowRetry))) {
      noHitTest = false;
    }
    if (((target.pointsB & 0x5) != 0) || ((target.velX & 0x818078) != 0))
      return;
    if (((attacker.velX & 0x40000000) == 0) && ((target.velX & 0x40000000) != 0))
      return;
    // Units with flag 0x4 are zeroed at once instead of taking damage.
    if ((target.velX & 0x4) != 0) {
      // 8388608 is 0x800000, which is inside the 0x818078 mask tested above, so further hits on
      // this target return early until the bit is cleared.
      target.velX |= 8388608;
      target.startX = 0;
      target.spriteId = 0;
      target.startY = 0;
      return;
    }

    if (target.owner == null) {
      return;
    }

    int hy;
    if ((target.velX & 0x200) != 0)
    {
      // Positive damage is reduced by defense and floored at 0; zero or negative damage is
      // replaced by calcDamage.
      if (damage > 0) {
        damage -= target.healAmount;
        if (damage < 0)
          damage = 0;
      }
      else {
        damage = calcDamage(attacker, target);
      }
      // The target takes a third of the damage and the attacker an eighth: 24 gives 8 and 3.
      adjustHitPoints(target, damage / 3);
      adjustHitPoints(attacker, damage / 8);

      byte b = target.flagQ;
      // Effect height is the attacker's posY plus skill byte 2 plus half of byte 4: 100, 10 and 20
      // give 120.
      hy = attacker.valueD + attacker.animFrames[attacker.turnCount][2] + (attacker.animFrames[attacker.turnCount][4] >> 1);
      // Width is forced to at least 1 so randomInt2 gets a positive range.
      if (b <= 0) {
        b = 1;
      }
      queueAttackEffects(attacker, target.valueC + randomInt2(b), hy, 1, noHitTest);
      return;
    }
    if ((target.velX & 0x400) == 0)
    {
      // Units with any 0x300 bit only lose their reaction; the rest are pushed 6 away in the
      // attacker's facing direction.
      if ((target.velX & 0x300) != 0) {
        target.startX = 0;
      }
      else if (attacker.flagI == 0) {
        moveActor(target, -6, 0);
      }
      else {
        moveActor(target, 6, 0);
      }
    }

    target.velX |= 8388608;
    target.spriteId = 6;
    // -131073 equals ~0x20000; clearing it lets updateMonsterAction choose a new action for the
    // target after the hit.
    target.velX &= -131073;
    // -1073741825 equals ~0x40000000, clearing bit 30 of extraFlags.
    target.velY &= -1073741825;
    if ((target.owner != null) && ((target.velX & 0x3) != 0 || (target.velY & 0x4) != 0)) {
      target.owner.frame = (4 + (target.flagI & 0x1));
      spriteRenderer.runAct(target.owner);
    }

    if (damage > 0) {
      damage -= target.healAmount;
      if (damage < 0)
        damage = 0;
    }
    else {
      damage = calcDamage(attacker, target);
    }

    // Mana drops by the full damage, before the split into hit point changes.
    adjustMana(target, -damage);
    spawnSprite(target, damage, 0, 13, target.valueC, target.valueD);

    adjustHitPoints(target, damage / 3);
    adjustHitPoints(attacker, damage / 8);

    if ((target.velY & 0x4) == 0)
      showHitEffect(target);
    if (attacker != null) {
      byte b = target.flagQ;

      hy = attacker.valueD + attacker.animFrames[attacker.turnCount][2] + (attacker.animFrames[attacker.turnCount][4] >> 1);

      if (b <= 0) {
        b = 1;
      }
      queueAttackEffects(attacker, target.valueC + randomInt2(b), hy, 0, noHitTest);
    }

    // Reaction 22 is set only once hit points reach zero after this hit.
    if (target.startY <= 0)
      target.startX = 22;
  }

  private void setStepMode(int paramInt1, boolean paramBoolean, int paramInt2)
  {
    this.allyCount = paramInt2;
    if (paramInt1 == 8) {
      this.ringIndex = 80;
      return;
    }
    this.showHud = paramBoolean;
    this.ringIndex = 0;
  }

  private void initStatusMenu() {
    this.tipX = 0;
    this.statDef = 0;
    this.statDef = 1;
    this.tipX = 20;
    this.statAtk = buildMenuItems(this.statDef);
    this.statHp = 0;
    this.statMp = 0;
    this.titleSpeed = 15;
    // Column 1 of characterTable is one-based, hence the minus one.
    layoutMenuItem(GameData.entryTable[this.dropIds[0]][1] - 1);
    this.orbCount = 20;
    this.statSpd = 6;
  }

  private void openPartyMenu(int paramInt, int partyMenuMode) {
    if (inventory.getItemCount(208) > 0)
      player.itemSlots = 10;
    if (inventory.getItemCount(209) > 0)
      player.armorSlotCount = 8;
    this.shopSize = player.armorSlotCount;
    short[] stats = GameData.matchBuffer;
    int count = 0;
    // Non-negative member ids are packed to the front of activeMembers; partyCount ends as the
    // number kept.
    for (int i = 0; i < this.shopSize; ++i) {
      if (player.armorIds[i] >= 0) {
        player.activeMembers[count] = player.armorIds[i];
        this.shopStock[count] = 0;
        if (this.stageClear)
          player.flagCount = 99;
        if (GameData.flag)
          player.flagCount = 99;
        // characterStats holds three shorts per row, chosen by column 7 of characterTable: row 4
        // reads stats[12] and stats[13].
        this.shopX[count] = stats[GameData.entryTable[player.activeMembers[count]][7] * 3 + 0];
        this.shopY[count] = stats[GameData.entryTable[player.activeMembers[count]][7] * 3 + 1] + player.levelBonus;
        // Members above the reachable level stay locked
        if (player.flagCount + inventory.getItemCount(202) < this.shopY[count])
          this.shopStock[count] = 1;
        count++;
      }
    }
    this.shopSize = count;
    if (paramInt == 8) {
      this.shopIndex = 80;
      return;
    }
    // Screen offsets of the eight menu slots
    int[] offsetsX = { 0, 17, 17, 17, 0, -24, -24, -24 };
    int[] offsetsY = { -24, -24, 0, 25, 25, 25, 0, -24 };
    for (int i = 0; i < offsetsX.length; ++i) {
      this.shopItems[i] = offsetsX[i];
      this.shopPrices[i] = offsetsY[i];
    }
    player.partyMenuActive = true;
    this.shopIndex = partyMenuMode;
  }

  private void initCredits() {
    // Image slots 1 to 9 are released; slot 0 stays.
    for (int i = 1; i < 10; ++i) {
      SpriteImageCache.clearImage(i);
    }
    this.partyTimer = 0;
    rankScores[0] = nokia20.Renderer.width;
    rankScores[1] = 16;
  }

  private void initGameOver() {
    screenSwitcher.play(3, 1);
    this.partyState = 0;
    rankScores[0] = 0;
  }

  private void startShake(int shakeMode, int shakePower, int shakeTime) {
    this.menuCol = shakePower;
    this.queuedEvent = 0;
    this.bossCount = shakeMode;
    this.menuRow = shakeTime;
  }

  private void startPan(int panStepX, int panStepY, int panSteps) {
    this.focusActor = null;
    this.targetState = 0;
    this.aimX = panSteps;
    this.targetX = panStepX;
    this.targetY = panStepY;
    this.aimY = this.focusX = this.lockX * panStepX * panSteps;
    this.aimTimer = this.focusY = this.lockY * panStepY * panSteps;
  }

  // Pans the camera step by step, then follows the target actor if one is set
  private void updateCamera() {
    if (this.aimX > 0) {
      this.aimX--;
      this.lockX += this.targetX;
      this.lockY += this.targetY;
    } else {
      int stepX = this.targetX;
      int stepY = this.targetY;
      if (this.focusActor != null) {
        setActorTarget(this.focusActor, this.targetTimer);
        int speed;
        if ((speed = this.targetState) <= 0)
          speed = this.waveIndex;
        // The camera moves at full speed only while a quarter of the gap is at least speed: a 40
        // gap gives 10, so speed 4 applies. Vertical uses speed - 2 and is skipped for targets
        // with flag 0x10000.
        if ((Math.abs(this.lockX - this.aimY) >> 2) >= speed) {
          if (stepX < 0)
            stepX = -speed;
          else
            stepX = speed;
        }
        int speedY = speed - 2;
        if ((Math.abs(this.lockY - this.aimTimer) >> 2) >= speedY && (this.focusActor.velX & 0x10000) == 0) {
          if (stepY < 0)
            stepY = -speedY;
          else
            stepY = speedY;
        }
      }
      this.lockX += stepX;
      // Clamped so the camera never passes the target in its direction of travel.
      if (stepX < 0) {
        if (this.lockX <= this.aimY)
          this.lockX = this.aimY;
      } else if (this.lockX >= this.aimY) {
        this.lockX = this.aimY;
      }
      this.lockY += stepY;
      if (stepY < 0) {
        if (this.lockY <= this.aimTimer)
          this.lockY = this.aimTimer;
      } else if (this.lockY >= this.aimTimer) {
        this.lockY = this.aimTimer;
      }
    }
    // Layers follow the camera only while their active counters are positive.
    if (this.starCount > 0)
      animA.scrollTo(this.lockX, this.lockY);
    if (this.levelUpTimer > 0)
      camera.scrollTo(this.lockX, this.lockY);
  }

  private void updateRankingInput() {
    switch (this.menuState) {
    case 14:
      if (battleScreen.isFinished()) {
        this.inputForm = new Form("\u8acb\u8f38\u5165\u533f\u7a31");
        this.nameField = new TextField("\u533f\u7a31", statusText, 12, 0);
        this.backCommand = new Command("\u78ba\u5b9a", 4, 1);
        this.okCommand = new Command("\u96e2\u958b", 7, 1);
        this.inputForm.append(this.nameField);
        this.inputForm.addCommand(this.backCommand);
        this.inputForm.addCommand(this.okCommand);
        this.inputForm.setCommandListener(this);
        GameMidlet.display.setCurrent(this.inputForm);
        this.optionMax = 0;
        this.menuState = 50;
        return;
      }
      break;
    case 20:
      if (!recordStore.isKeyDown(63, 3) && !recordStore.isKeyDown(114, 3)) {
        if ((recordStore.isKeyDown(62, 3) || recordStore.isKeyDown(120, 3)) && this.eventCount == 2) {
          this.optionFlags[0] = scoreDigits[0];
          this.optionFlags[1] = scoreDigits[1];
          this.optionFlags[2] = scoreDigits[2];
          this.optionFlags[3] = scoreDigits[3];
        }
      } else if (this.eventCount == 2) {
        this.optionFlags[0] = statusTimer;
        this.optionFlags[1] = player.playTime[0] + player.playTime[1] * 60 + player.playTime[2] * 60 * 60;
        this.optionFlags[2] = player.killCount;
        this.optionFlags[3] = player.maxCombo;
      }
      if (!recordStore.isKeyDown(61, 3) && !recordStore.isKeyDown(116, 3)) {
        if (recordStore.isKeyDown(60, 3) || recordStore.isKeyDown(118, 3)) {
          this.optionIndex = 1;
        }
      } else {
        this.optionIndex = 0;
      }
      // Without debugMode2, levelIndex is always 1, so confirming goes to state 80 and the upload
      // branch is not taken.
      if (!debugMode2) {
        this.optionIndex = 1;
      }
      if (recordStore.isPressed(117) || recordStore.isPressed(58) || recordStore.isPressed(59)) {
        if (this.optionIndex == 0) {
          if (statusText == null) {
            statusText = "";
          }
          if (statusText.equals("")) {
            // The box width is rounded down to a multiple of 12: 176 gives 168.
            battleScreen.show(GameData.caption, 0, 0, 0, 0, 0, nokia20.Renderer.width / 12 * 12, 144, 15000L, 70);
            this.menuState = 14;
            return;
          }
          if (countActiveSlots() <= 0) {
            String text = "%C2\u7121\u8cc7\u6599\u53ef\u4e0a\u50b3";
            battleScreen.show(text, 0, 0, 0, 0, 0, graphics.stringWidth(text) + 36, 48, 2500L, 70);
            this.menuState = 25;
            return;
          }
          // State 30 in updateRankingStep waits until this delay has stopped running.
          nokia20.Delay.start(2500);
          this.menuState = 30;
          break;
        }
        this.menuState = 80;
      }
      return;
    case 25:
      if (battleScreen.isFinished()) {
        this.menuState = 20;
        return;
      }
      break;
    case 40:
      if (recordStore.isActionPressed(5)) {
        this.menuState = 80;
        return;
      }
      break;
    case 70:
      // Counting down by 2 from 12 ignores input for six calls after an error.
      this.optionMax -= 2;
      if (this.optionMax <= 0) {
        this.optionMax = 0;
        if (recordStore.isActionPressed(5)) {
          this.menuState = 20;
        }
      }
      break;
    default:
      break;
    }
  }

  private boolean updateRankingStep() {
    switch (this.menuState) {
    case 0:
      this.menuState = 10;
      break;
    case 10:
      if (!debugMode2) {
        this.menuState = 15;
        break;
      }
      if (statusText == null) {
        statusText = "";
      }
      if (statusText.equals("")) {
        battleScreen.show(GameData.caption, 0, 0, 0, 0, 0, nokia20.Renderer.width / 12 * 12, 144, 15000L, 70);
        this.menuState = 14;
        break;
      }
      this.menuState = 15;
      break;
    case 15:
      this.menuState = 20;
      break;
    case 30:
      if (!nokia20.Delay.isRunning()) {
        Object reply = null;
        String setting;
        if ((setting = inventory.fetchNews()).length() > 0) {
          GameData.description = setting;
          saveNews();
        }
        try {
          // A nonzero connect result records -12 and shows the error state without sending.
          if (audio.connect(new StringBuffer().append("").append(GameData.magicKey).toString(), statusText) != 0) {
            this.optionCount = -12;
            this.optionMax = 12;
            this.menuState = 70;
            break;
          }
          String recordKey = new StringBuffer().append("").append(scoreDigits[3]).toString();
          this.optionCount = audio.request(recordKey, this.eventQueue, 0);
          audio.close();
          if (this.optionCount >= 0) {
            // Slot 4 of the reply becomes the stored record id and is saved at once.
            scoreDigits[3] = this.eventQueue[4];
            saveIds();
            this.menuState = 40;
            break;
          }
          if (this.optionCount == 0) {
            System.out.println("\u627e\u4e0d\u5230\u8cc7\u6599 !");
          } else {
            System.out.println("\u50b3\u9001\u904e\u7a0b\u767c\u751f\u932f\u8aa4!");
          }
          this.optionMax = 12;
          this.menuState = 70;
        } catch (Exception e1) {
          System.out.println(new StringBuffer().append("error:").append(e1).toString());
          // Any exception during the upload records -3.
          this.optionCount = -3;
          this.optionMax = 12;
          this.menuState = 70;
        }
      }
      break;
    case 80:
    case 100:
      // States 80 and 100 drop the form and commands, save ids if a new best was set, and return
      // true to end the ranking screen.
      this.keyLock = true;
      this.inputForm = null;
      this.nameField = null;
      this.backCommand = null;
      this.okCommand = null;
      if (this.eventCurrent >= 0) {
        saveIds();
      }
      if (this.firstRun) {
        screenSwitcher.play(0, 0);
      }
      return true;
    default:
      break;
    }
    return false;
  }
}
