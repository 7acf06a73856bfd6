#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources, in their plainest working form, laid
out the way the readers in src/main/java read them. Everything is little-endian, as
nokia20.ResourceLoader.readShort/readInt read it; a "short" is signed unless said otherwise.

Files: /misc.dat (GameData.loadAll and the canvas's table readers), /shops.dat, /color.dat,
/ACT.bin (ActScript), /AI.dat (GameCanvas.updateAi), /maps.dat (GameCanvas.decodeRecords),
/talks.dat (GameCanvas.runScript), /text.dat (DialogBox.init) and /layers.dat (AnimTable.load).
The placeholder art (images, tile sheet, actor .chr files) comes from make_images.py.

What ships (ids used across the files):
  stages (frameTable rows): 0 spare map, 1 "stage 1", 2 "stage 2" (locked behind goods 211),
    3 "stage 1 gate" (reached through stage 1's exit region; its opening talk clears the stage).
  actions (ACT.bin): 3 hero, 10 soldier, 11 enemy general, 100 items, 20 the spear (an object
    the item key carries), 43 the hero carrying it, every other id an effect.
  AI scripts (AI.dat): 3 enemy general (then 4), 4 general attack and chase, 5 soldier (sets
    its counter-attack box, then 6), 6 soldier attack and chase, every other id a script that
    only ends the frame (1 is the one a dropped object runs).
  talks (talks.dat): 1 stage 1 opening, 2 stage 1 clear (op 33), 3 stage 2 opening, 4 ending on
    the enemy general's death (op 39); every other id an empty talk.
  items (entryTable rows): 1 wooden sword, 2 iron sword, 3 amulet, 4 boots, 5 medicine, 6 gold
    coin, 7 and 8 the two summonable generals, 201 the gold pack; the others are blank fillers.
  goods (pointTable, StoreBilling ids): 201 gold pack, 202 command flags, 203 lives, 204 level
    up, 205 vigour, 206 formation save, 207 level cap 99, 208 and 209 slot expansions, 210
    invincibility, 211 stage 2.
  texts (text.dat): 2 ending crawl, 3 params, 4 about, 5 nickname caption, 6 help, 7 overwrite
    prompt, 8 goods hints, 9 goods names, 11 item labels, 20..24 talk boxes, 120 news line.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def s16(v):
    return struct.pack("<h", v)


def u16(v):
    return struct.pack("<H", v)


def s32(v):
    return struct.pack("<i", v)


def sb(v):
    return struct.pack("<b", v)


def ub(v):
    return struct.pack("<B", v)


def inv(v):
    """frameTable columns 6, 7 and 11 go through ResourceLoader.invert (~x) when read."""
    return ~v


# ---------------------------------------------------------------------------------------------
# ids shared by the files

HERO_ACT, SOLDIER_ACT, GENERAL_ACT, ITEM_ACT = 3, 10, 11, 100
SPEAR_ACT, HERO_SPEAR_ACT = 20, 43  # a carried object of kind 20 and the hero carrying it
CHR_HERO, CHR_SOLDIER, CHR_GENERAL, CHR_ITEM, CHR_EFFECT = 101, 102, 103, 104, 105
STAGE1_BIT, STAGE2_BIT = 200, 201  # event bits 200..255 survive loadStage's wipe of 0..199
TILE_SHEET, GATE_PICTURE, SKY_IMAGE = 384, 385, 320
CELL = 16  # cell (collision unit) size in pixels; a map tile is 2 x 2 cells

# ---------------------------------------------------------------------------------------------
# /text.dat

TEXTS = {
    2: "%C02天下太平%Q%Q烽火散去, 旌旗歸營.%Q%Q將士們卸下盔甲,%Q百姓重返田園.%Q%Q多謝你一路奮戰!%Q%Q- 完 -",
    3: "生命%Q攻擊%Q防禦%Q速度%Q",
    4: "一款橫向捲軸動作遊戲.%Q帶領部隊擊退來犯之敵,%Q收集裝備並召喚武將助陣.%Q%Q本版本的圖像為暫代的色塊.",
    5: "上傳成績前,%Q請先輸入你的暱稱.",
    6: ("%C02操作說明%Q"
        "方向鍵: 移動%Q"
        "5 / 確定鍵: 放開時出招,%Q"
        "    連續命中可組成連擊.%Q"
        "    站在物品上時放開即可撿起.%Q"
        "0: 氣力全滿時發動必殺技.%Q"
        "1: 撿起或放下坐騎.%Q"
        "7 / 9: 打開武將環, 召喚武將.%Q"
        "左軟鍵 / *: 暫停選單.%Q"
        "右軟鍵: 商城.%Q"
        "%Q%C02營地%Q"
        "出征: 選擇關卡.%Q"
        "商店: 用金錢購買裝備.%Q"
        "裝備: 更換武器與飾品.%Q"
        "儲存: 保存目前進度.%Q"
        "%Q%C02武將%Q"
        "召喚需消耗令旗,%Q"
        "令旗不足時以軍力支付.%Q"
        "數字不足的武將無法召喚."),
    # drawn with drawString on one line of the 180 px confirm box
    7: "新遊戲將覆蓋存檔,確定嗎?",
    # goods hints and names, indexed by pointTable column 1; every item ends with %Q
    8: ("立即獲得1000金錢.%Q" "召喚武將時使用的令旗.%Q" "增加可用的生命數.%Q" "角色立即提升等級.%Q"
        "氣力全滿, 可發動必殺技.%Q" "可保存戰陣配置.%Q" "等級上限提升至99級.%Q" "飾品欄位擴充.%Q"
        "武將欄位擴充.%Q" "一段時間內不受傷害.%Q" "開啟第二關.%Q"),
    9: ("金錢包%Q" "令旗%Q" "生命%Q" "角色升級%Q" "氣力%Q" "戰陣儲存%Q" "等級上限%Q" "飾品擴充%Q"
        "武將擴充%Q" "無敵%Q" "後續關卡%Q"),
    # item labels "name%Ndescription", indexed by entryTable column 1 minus one
    11: ("雜物%N沒有用處的東西.%Q" "木劍%N攻擊力+5%Q" "鐵劍%N攻擊力+10%Q" "護身符%N防禦力+3%Q"
         "疾風靴%N移動速度+2%Q" "回復藥%N恢復生命50%Q" "金幣%N獲得金錢100%Q"
         "赤焰將軍%N召喚: 全畫面火攻%Q" "蒼雷將軍%N召喚: 全畫面雷擊%Q" "金錢包%N獲得金錢1000%Q"),
    20: "%C02前鋒營%C06: 敵軍斥候就在前方!%Q擊退他們, 向東突破!",
    21: "%C04提示%C06: 方向鍵移動, 放開確定鍵出招.%Q站在物品上出招可以撿起它.",
    22: "%C03突破成功!%Q全軍回營整頓.",
    23: "%C02第二關%C06: 敵將親自出陣了!%Q打倒他, 結束這場戰爭!",
    24: "%C03敵將已被擊敗!%Q戰爭終於結束了.",
    120: "%C06歡迎來到前線大營! %C02新關卡開放中%C06, 祝武運昌隆!",
}
TEXT_COUNT = 121


def build_text():
    """/text.dat (DialogBox.init): int N, then N ints, the offset of text n from the start of
    the file (0 = no text n); a text is an unsigned short byte count and that many bytes of
    UTF-8. "%Q" ends a line or a list item, "%Cnn" picks a colour pair."""
    head = 4 + 4 * TEXT_COUNT
    offsets = [0] * TEXT_COUNT
    body = b""
    for n in sorted(TEXTS):
        raw = TEXTS[n].encode("utf-8")
        assert len(raw) < 65536
        offsets[n] = head + len(body)
        body += u16(len(raw)) + raw
    return s32(TEXT_COUNT) + b"".join(s32(o) for o in offsets) + body


# ---------------------------------------------------------------------------------------------
# /misc.dat

def table(rows):
    """A misc.dat table: two unread bytes, an unsigned byte row count, then the rows."""
    assert len(rows) <= 255
    return b"\0\0" + ub(len(rows)) + b"".join(rows)


# header[0..14]: [6] invincibility x15 frames, [7] start level, [8] no-damage bonus base,
# [9] 1 = play the splash, [11] first weapon, [13]/[14] the generals in the party at a new game.
HEADER = [0, 0, 0, 0, 0, 0, 20, 1, 100, 1, 0, 1, 0, 7, 8]


def frame_row(row, layer, parallax, spawn_list, start_x, start_y, facing, talk, goods):
    """frameTable row (tag 1 + 13 shorts): 0 map row, 1 event, 2 layer A, 3 layer B (the one
    the hero walks on), 4 parallax row, 5 spawn list, 6/7 start cell (inverted), 8 facing,
    9 opening talk, 10 save dialog after, 11 map flags (inverted), 12 goods that unlock it."""
    cols = [row, 0, 0, layer, parallax, spawn_list, inv(start_x), inv(start_y), facing, talk, 0,
            inv(0), goods]
    return s16(1) + b"".join(s16(c) for c in cols)


FRAMES = [
    frame_row(0, 1, 0, 0, 3, 14, 1, 0, 0),
    frame_row(1, 1, 0, 1, 3, 14, 1, 1, 0),
    frame_row(2, 2, 0, 2, 3, 14, 1, 3, 211),
    frame_row(3, 3, 0, 3, 3, 14, 1, 2, 0),
]

# region boxes (tag 5 + key, x1, y1, x2, y2, value; bytes, cells): key = map row, value = the
# frameTable row entered when the hero stands in the box
REGIONS = [s16(5) + bytes([1, 45, 8, 47, 19, 3])]


def actor_row(hp, attack, score, gold, defence, speed, walk, skills):
    """Actor table row: 2 unread bytes + 37: +0 ushort hp, +2 attack, +4 score on death,
    +6 gold on death, +8 byte projectile defence, +9 defence, +10 draw palette, +11 AI speed,
    +12 walk speed (walkSpeed, the hero's step), +15 skill count,
    +16..18 skill kinds, +19..21 skill damage, +22..36 per skill: state kind, x, y, range,
    height."""
    data = u16(hp) + s16(attack) + s16(score) + s16(gold) + sb(0) + sb(defence) + sb(0) + sb(speed)
    data += sb(walk) + b"\0\0" + sb(len(skills))
    kinds = [0, 0, 0]
    damage = [0, 0, 0]
    frames = [[0] * 5 for _ in range(3)]
    for i, (kind, dmg, frame) in enumerate(skills):
        kinds[i], damage[i], frames[i] = kind, dmg, frame
    data += b"".join(sb(k) for k in kinds) + b"".join(sb(d) for d in damage)
    data += b"".join(sb(v) for f in frames for v in f)
    assert len(data) == 37
    return s16(0) + data


MELEE = [1, 0, -20, 2, 20]
ACTORS = [
    actor_row(1, 0, 0, 0, 0, 0, 0, []),  # 0: unused
    # every actor gets three identical melee skills: the code indexes the skill rows by
    # turnCount (the hero's is 0, 1 mounted, 2 after the special), and rows past the count are null
    actor_row(200, 10, 0, 0, 2, 4, 4, [(0, 5, MELEE)] * 3),  # 1: hero
    actor_row(60, 8, 20, 30, 1, 2, 2, [(0, 2, MELEE)] * 3),  # 2: soldier
    actor_row(200, 14, 100, 200, 3, 2, 2, [(0, 4, MELEE)] * 3),  # 3: enemy general
]


def entry_row(category, label, price, action=0, effect=0):
    """entryTable row (tag 20 + 8 shorts): 0 category bits (4 used at pick-up, 8 weapon, 2
    general, 32 accessory), 1 label (1-based into text 11), 2 price / 10, 3/4 icon chr and
    anim, 5 action of the item on the ground, 6 unused, 7 effect row (tripleTable), for a
    general its row in matchBuffer."""
    cols = [category, label, price // 10, CHR_ITEM, 0, action, 0, effect]
    return s16(20) + b"".join(s16(c) for c in cols)


ENTRIES = [entry_row(0, 1, 0) for _ in range(202)]
ENTRIES[1] = entry_row(8, 2, 50, ITEM_ACT, 2)       # wooden sword
ENTRIES[2] = entry_row(8, 3, 300, ITEM_ACT, 3)      # iron sword (the soldier's drop)
ENTRIES[3] = entry_row(32, 4, 200, ITEM_ACT, 4)     # amulet
ENTRIES[4] = entry_row(32, 5, 250, ITEM_ACT, 5)     # boots
ENTRIES[5] = entry_row(4, 6, 0, ITEM_ACT, 6)        # medicine, used where it is picked up
ENTRIES[6] = entry_row(4, 7, 0, ITEM_ACT, 7)        # gold coin, used where it is picked up
ENTRIES[7] = entry_row(2, 8, 500, ITEM_ACT, 0)      # general 1: matchBuffer row 0
ENTRIES[8] = entry_row(2, 9, 1500, ITEM_ACT, 1)     # general 2: matchBuffer row 1 (locked)
ENTRIES[201] = entry_row(0, 10, 0)                  # gold pack (shop row of kind 2)

# hit-box table (tag + left, top, right, bottom bytes) for records with sprite flag 0x10
BOXES = [s16(0) + bytes([0xF0, 0xE0, 0x10, 0x00]) for _ in range(2)]

# tripleTable (tag 30 + type, value, extra): 0/1 no effect (the generals' rows), 7 attack,
# 8 defence, 16 walk speed, 1 heal, 9 gold
TRIPLES = [(0, 0, 0), (0, 0, 0), (7, 5, 0), (7, 10, 0), (8, 3, 0), (16, 2, 0), (1, 50, 0),
           (9, 100, 0)]

# cellTable (tag, key, 3 shorts) read into matchBuffer by key = player.difficulty (3 for a new
# game; rows for 0..2 too): per general: strike kind (also its face frame + 1), cost, damage
CELLS = []
for key in range(4):
    CELLS.append(s16(0) + s16(key) + s16(1) + s16(0) + s16(40))
    CELLS.append(s16(0) + s16(key) + s16(2) + s16(10) + s16(80))


def level_rows():
    """Level table (tag, key, 7 shorts), read by readEntryRecord(key, n) = the n-th row with
    that key. Key 0 = the hero (characterId 0), n = level: 0 exp to next / 10, 1 hp, 2 attack,
    3 stamina, 4 special hits, 5 combo limit, 6 defence; row 1 holds the starting stamina,
    special hits, combo limit and defence, rows 2..99 the gains on reaching that level.
    Key 3 = the stage parameters of difficulty 3 (startStage reads row mapNumber)."""
    rows = []
    for n in range(100):
        if n == 1:
            cols = [8, 0, 0, 100, 3, 3, 2]
        else:
            cols = [5 + 3 * n, 5, 1, 2, 0, 1 if n % 10 == 0 else 0, 1 if n % 20 == 0 else 0]
        rows.append(s16(0) + s16(0) + b"".join(s16(c) for c in cols))
    for n in range(3):
        rows.append(s16(0) + s16(3) + b"".join(s16(c) for c in [10, 0, 0, 0, 0, 0, 0]))
    return rows


GOODS = [  # (goods id, index into texts 8/9, price in NTD)
    (201, 0, 30), (202, 1, 30), (203, 2, 30), (204, 3, 50), (205, 4, 30), (206, 5, 30),
    (207, 6, 50), (208, 7, 30), (209, 8, 30), (210, 9, 30), (211, 10, 50),
]


def build_misc():
    """/misc.dat (GameData.loadAll and the canvas's readers): 19 shorts at 0..36 give the
    offsets of the header block (0) and the tables (2..36). Header: 15 shorts from offset+2.
    Each table: 2 unread bytes, an unsigned byte row count, the rows; a tagged row starts with
    its tag short (a wrong tag ends the table). Rows: see the *_row helpers and constants."""
    parts = []
    parts.append(("header", b"\0\0" + b"".join(s16(v) for v in HEADER)))
    parts.append(("frames", table(FRAMES)))
    parts.append(("regions", table(REGIONS)))
    parts.append(("actors", table(ACTORS)))
    parts.append(("entries", table(ENTRIES)))
    parts.append(("boxes", table(BOXES)))
    parts.append(("triples", table([s16(30) + s16(a) + s16(b) + s16(c) for a, b, c in TRIPLES])))
    parts.append(("cells", table(CELLS)))
    parts.append(("ids", table([])))  # exp thresholds of the second level-up rule: none
    parts.append(("levels", table(level_rows())))
    # parallax row 0: one sky image, the fill colour behind it and its scroll rates (1/4, still)
    parts.append(("statRows", table([s16(70) + b"".join(s16(v) for v in [SKY_IMAGE] + [0] * 9)])))
    parts.append(("codes", table([s16(75) + s16(96) + s16(160) + s16(224)])))
    parts.append(("spans", table([s16(76) + sb(4) + sb(0)])))
    parts.append(("bytePairs", table([s16(90) + sb(0) + sb(0)])))
    parts.append(("goods", table([s16(120) + s16(g) + s16(i) + s16(p) for g, i, p in GOODS])))
    # stage list (camp): frameTable row, rangeTable row, x, y on the camp map, unlock bit, level
    parts.append(("stages", table([
        s16(95) + b"".join(s16(v) for v in [1, 0, 70, 170, STAGE1_BIT, 1]),
        s16(95) + b"".join(s16(v) for v in [2, 1, 170, 120, STAGE2_BIT, 5]),
    ])))
    parts.append(("ranges", table([s16(91) + s16(CHR_ITEM) + s16(0) for _ in range(3)])))
    parts.append(("baseOffsets", b"\0\0" + s16(0) + s16(0)))
    # pairTable by mount rank - 1: damage percent, walk speed bonus
    parts.append(("pairs", table([s16(96) + s16(100) + s16(2) for _ in range(5)])))
    out = b""
    pos = 2 * len(parts)
    offsets = []
    for _, blob in parts:
        offsets.append(pos)
        out += blob
        pos += len(blob)
    assert pos < 32768
    return b"".join(s16(o) for o in offsets) + out


# ---------------------------------------------------------------------------------------------
# /shops.dat

SHOP_ROWS = [  # (item or goods id, listed amount, kind): kind 2 = gold pack paid through billing
    (1, 0, 0), (2, 0, 0), (3, 0, 0), (4, 0, 0), (8, 0, 0), (201, 1000, 2),
]


def build_shops():
    """/shops.dat (GameData.readShopItems): 16 shorts, the offset of shop id 0..15's list (read
    as an unsigned byte, so below 256); a list is rows of short 1, int id, int amount, signed
    byte kind (11 bytes) ended by short 0x7FFF. Every shop id points at the one list."""
    start = 32
    body = b"".join(s16(1) + s32(i) + s32(a) + sb(k) for i, a, k in SHOP_ROWS) + s16(0x7FFF)
    assert start < 256
    return b"".join(s16(start) for _ in range(16)) + body


# ---------------------------------------------------------------------------------------------
# /color.dat

def build_color():
    """/color.dat (GameData.loadAll): 20 shorts, the offset of palette 0..19. A palette is short
    0x7FFF (none) or short marker, short size S, S rows of short 10 + 6 unsigned bytes (from
    RGB, to RGB). Palette 0 is empty; 1..19 swap white for red."""
    empty = 40
    swap = empty + 2
    body = s16(0x7FFF) + s16(0) + s16(1) + s16(10) + bytes([255, 255, 255, 224, 48, 32])
    return s16(empty) + b"".join(s16(swap) for _ in range(19)) + body


# ---------------------------------------------------------------------------------------------
# /ACT.bin

def op_chr(chr_id, anim=0, option=0):
    return bytes([11, 0, chr_id, anim, option])


def op_size(w, h):
    return bytes([6, 0]) + sb(w) + sb(h)


def op_box(op, left, top, right, bottom):
    return bytes([op, 0]) + sb(left) + sb(top) + sb(right) + sb(bottom)


def op_wait(ticks):
    return bytes([5, 0, ticks])


END_FRAME, HOLD, LOOP = bytes([127, 0]), bytes([113, 0]), bytes([119, 0])


def act_block(scripts, pick):
    """One action: 64 shorts, the offset of sequence 0..63's script from the action's start,
    then the scripts; pick(sequence) names the script of each sequence."""
    table_size = 128
    names = sorted(scripts)
    where, body = {}, b""
    for name in names:
        where[name] = table_size + len(body)
        body += scripts[name]
    return b"".join(s16(where[pick(seq)]) for seq in range(64)) + body


def actor_block(chr_id, w, h, reach):
    """Sequences 0-3 (idle, walk) loop; 4-9 (hit, knocked, dying) play once and then hold with
    the done flag (1) set; 10-63 (attacks, specials, poses) the same with an attack box on their
    second frame (the first is run where the attack starts, before the state that checks hits),
    to the left on even sequences and to the right on odd ones."""
    body = op_chr(chr_id) + op_size(w, h) + op_box(8, -(w // 2), -h, w // 2, 0) + op_box(10, -(w // 2), -8, w // 2, 8)
    scripts = {
        "loop": body + LOOP,
        "once": op_wait(3) + body + END_FRAME + HOLD,
        "left": op_wait(2) + body + END_FRAME + op_box(9, -(w // 2 + reach), -h, 0, 0) + END_FRAME + HOLD,
        "right": op_wait(2) + body + END_FRAME + op_box(9, 0, -h, w // 2 + reach, 0) + END_FRAME + HOLD,
    }
    return act_block(scripts, lambda s: "loop" if s < 4 else "once" if s < 10 else ("left" if s % 2 == 0 else "right"))


def item_block():
    """Sequence 0 (lying on the ground) loops; the others (vanishing) play once and hold."""
    body = op_chr(CHR_ITEM) + op_size(12, 12) + op_box(8, -6, -12, 6, 0) + op_box(10, -6, -8, 6, 8)
    return act_block({"loop": body + LOOP, "once": op_wait(3) + body + END_FRAME + HOLD},
                     lambda s: "loop" if s == 0 else "once")


def effect_block():
    """Every sequence plays once and holds with the done flag set (effects end on it)."""
    return act_block({"once": op_wait(3) + op_chr(CHR_EFFECT) + op_size(8, 8) + END_FRAME + HOLD},
                     lambda s: "once")


def build_act():
    """/ACT.bin (ActScript): int N = 256 at 0, N ints from 4 = each action's offset from the
    end of that table (4 + 4N); an action starts with 64 shorts, the offset of each sequence's
    script from the action's start. A script is opcode byte, unread byte, operands; only known
    opcodes are used (5 wait, 6 size, 8 body box, 9 attack box, 10 depth band, 11 chr image,
    113 hold and set done, 119 loop, 127 end frame)."""
    blocks = {
        "effect": effect_block(),
        "hero": actor_block(CHR_HERO, 20, 36, 16),
        "soldier": actor_block(CHR_SOLDIER, 20, 36, 14),
        "general": actor_block(CHR_GENERAL, 28, 44, 16),
        "item": item_block(),
    }
    where, body = {}, b""
    for name in ["effect", "hero", "soldier", "general", "item"]:
        where[name] = len(body)
        body += blocks[name]
    actions = {HERO_ACT: "hero", SOLDIER_ACT: "soldier", GENERAL_ACT: "general", ITEM_ACT: "item",
               SPEAR_ACT: "item", HERO_SPEAR_ACT: "hero"}
    n = 256
    return s32(n) + b"".join(s32(where[actions.get(a, "effect")]) for a in range(n)) + body


# ---------------------------------------------------------------------------------------------
# /AI.dat

def build_ai():
    """/AI.dat (GameCanvas.updateAi): 256 shorts, the start of script 0..255 (never 0); a
    script is opcode byte, unread byte, operands. Used: 42 counter-attack box (half width, half
    height in pixels, chance %, skill; used while the actor is hit); 2 go to script; 41 attack
    when the hero is in the box (half width, half height, chance %, skill 0 = random); 11 chase:
    range, stop x, stop y (cells), chance %; 127 end of frame, restart. Unused ids point at a
    script of only 127."""
    scripts = {
        0: bytes([127, 0]),
        5: bytes([42, 0, 20, 12, 30, 0, 2, 0, 6]),
        6: bytes([41, 0, 20, 12, 12, 0, 11, 0, 12, 1, 1, 100, 127, 0]),
        3: bytes([42, 0, 24, 14, 40, 0, 2, 0, 4]),
        4: bytes([41, 0, 24, 14, 18, 0, 11, 0, 15, 1, 1, 100, 127, 0]),
    }
    where, body = {}, b""
    for sid in sorted(scripts):
        where[sid] = 512 + len(body)
        body += scripts[sid]
    return b"".join(s16(where.get(i, where[0])) for i in range(256)) + body


# ---------------------------------------------------------------------------------------------
# /maps.dat

def spawn(obj_id, row, x, y, facing, action, ai=0, speed=0, talk=0, drop=(0, 0), flags=0,
          timeout=0):
    """A spawn record: short marker (not 0x7FFF) + 17 bytes: 0 object id (> 0 to be updated),
    1 actor-table row or item id, 2/3 cell x, y, 4 facing, 5 action, 6 vanish timer, 7 respawn
    timer, 8 AI period, 9 AI script, 10 talk, 11/12 drop chance % and item, 13..16 int flags
    (low half: 1 hero, 2 enemy, 8 item, 0x800 talk on death; high half: more flags)."""
    rec = bytes([obj_id, row, x, y, facing, action, timeout, 0, speed, ai, talk, drop[0], drop[1]])
    return s16(1) + rec + s32(flags)


END = s16(0x7FFF)
SPAWN_LISTS = {
    0: [spawn(1, 1, 3, 14, 1, HERO_ACT, flags=0x1)],  # the hero, loaded with every list
    1: [spawn(10, 2, 20, 14, 0, SOLDIER_ACT, ai=5, speed=1, drop=(100, 2), flags=0x2),
        spawn(30, 0, 8, 14, 0, SPEAR_ACT, flags=0x40),  # carried with the item key
        spawn(20, 5, 12, 16, 0, ITEM_ACT, flags=0x8)],
    2: [spawn(11, 3, 25, 14, 0, GENERAL_ACT, ai=3, speed=1, talk=4, flags=0x2 | 0x800)],
    3: [],
}
LIST_SLOTS = 8


def build_maps():
    """/maps.dat (GameCanvas.decodeRecords): 8 ints, the start of spawn list 0..7; a list is
    spawn records (19 bytes) ended by short 0x7FFF. startLevel(n) loads list 0 then list n
    (frameTable column 5). Lists 4..7 are empty."""
    head = 4 * LIST_SLOTS
    where, body = {}, b""
    for lid in sorted(SPAWN_LISTS):
        where[lid] = head + len(body)
        body += b"".join(SPAWN_LISTS[lid]) + END
    empty = where[3]
    return b"".join(s32(where.get(i, empty)) for i in range(LIST_SLOTS)) + body


# ---------------------------------------------------------------------------------------------
# /talks.dat

def t_box(text_id, mode=0):
    """op 10: a text box with text text_id at the bottom (mode 0), closed by the select key."""
    return s16(10) + bytes([0, text_id, mode])


T_END = s16(0x7FFF)
TALKS = {
    0: T_END,
    1: t_box(20) + t_box(21) + T_END,
    2: t_box(22) + s16(33) + bytes([1]) + T_END,  # save, result screen, camp
    3: t_box(23) + T_END,
    4: t_box(24) + s16(39) + T_END,  # ending crawl
}


def build_talks():
    """/talks.dat (GameCanvas.startTalk/runScript): 256 shorts, the start of talk 0..255 from
    the start of the file; a talk is 16-bit opcodes with byte operands, ended by 0x7FFF. Used:
    10 text box (byte 0, text id, position 0), 33 save + result screen (byte 1), 39 ending.
    Unused ids point at an empty talk."""
    where, body = {}, b""
    for tid in sorted(TALKS):
        where[tid] = 512 + len(body)
        body += TALKS[tid]
    return b"".join(s16(where.get(i, where[0])) for i in range(256)) + body


# ---------------------------------------------------------------------------------------------
# /layers.dat

def layer(columns, rows, gate_column=None):
    """A layer (AnimTable.load): shorts cell width, cell height, columns, rows (in tiles of
    2 x 2 cells), tile image id; then a tile byte per tile (frames of the tile image from 1:
    1 wall, 2 floor); a value byte per cell (1 blocks); an unsigned byte N and N pictures
    (short image id, x, y: bottom centre in world pixels). Tile rows 0..3 (cell rows 0..7) are
    wall, the rest floor."""
    out = s16(CELL) + s16(CELL) + s16(columns) + s16(rows) + s16(TILE_SHEET)
    out += bytes(1 if r < 4 else 2 for r in range(rows) for c in range(columns))
    out += bytes(1 if r < 8 else 0 for r in range(rows * 2) for c in range(columns * 2))
    pictures = [] if gate_column is None else [(GATE_PICTURE, gate_column * CELL, 8 * CELL)]
    out += ub(len(pictures)) + b"".join(s16(i) + s16(x) + s16(y) for i, x, y in pictures)
    return out


def build_layers():
    """/layers.dat (AnimTable.load): 4 ints, the offset of layer 0..3 (0 = none); layer 1 is
    stage 1 (24 x 10 tiles, a gate picture at its exit), 2 stage 2 (20 x 10), 3 the gate (15 x
    10)."""
    layers = {1: layer(24, 10, 46), 2: layer(20, 10), 3: layer(15, 10)}
    head = 16
    offsets, body = [0, 0, 0, 0], b""
    for lid in sorted(layers):
        offsets[lid] = head + len(body)
        body += layers[lid]
    return b"".join(s32(o) for o in offsets) + body


FILES = {
    "text.dat": build_text,
    "misc.dat": build_misc,
    "shops.dat": build_shops,
    "color.dat": build_color,
    "ACT.bin": build_act,
    "AI.dat": build_ai,
    "maps.dat": build_maps,
    "talks.dat": build_talks,
    "layers.dat": build_layers,
}

if __name__ == "__main__":
    for name, build in FILES.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(build())
