#!/usr/bin/env python3
"""Writes the placeholder art into src/main/resources: blank one-colour PNGs of fitting sizes
(indexed colour, so that SpriteImageCache's tinted loads, which rewrite the palette, work too),
packed the way SpriteImageCache reads them (little-endian, as nokia20.ResourceLoader reads).

/image<N>.bin holds images (N-1)*128 .. N*128-1: the int at 0 is the size T of the offset table
(its low byte, byte 0, is also the entry count), T offsets of 4 bytes follow from byte 4, relative
to the end of the table, and entry i runs from offset i to offset i+1. T is 129, so every local
index 0..127 has an entry.

/pak/img1.bin holds the map images 384..511 in the same layout (AnimTable's tile sheets and map
pictures): 384 the tile sheet (two 32x32 tiles: 1 wall, 2 floor), 385 the gate picture; the other
entries are empty.

/pak/<N>.chr are the actors' frame sets (SpriteImageCache.loadFrame), N = the chr id ActScript's
opcode 11 names: byte 10 the rect count R, R rects of 4 shorts (x, y, w, h) from byte 11, a byte
F, F animations of a part-count byte and parts of 3 shorts (id, x, y; id 1..127 a rect of the
sheet), then an unsigned short L and L bytes of PNG, the sheet. Each has R = 2 (rect 1 the whole
sheet) and F = 64 animations that all draw rect 1 with its bottom centre on the actor's feet:
101 hero, 102 soldier, 103 enemy general, 104 items (also the item icons), 105 effects.
/pak/2.chr and /pak/5.chr are menu frame sets in the same layout (MENUS below): R = 9, rect k+1 the
k-th colour block of the sheet, animation a draws rect a % 8 + 1 with its top left on the point.

/sound/<101 + n>.mid are the placeholder sounds (nokia20.SoundManager, first file 101): for each
file n of GameCanvas's sound map, a type-0 MIDI file of four short notes (big-endian, as MIDI is)."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# Sizes the callers need (width, height); every other image is 16x16.
SIZES = {
    1: (120, 60),    # splash logo: split at column 58 and slid off
    320: (120, 290),  # the stage backdrop (misc.dat parallax row 0)
    211: (23, 110),   # title wheel: a slot's banner, hanging from above the view
    101: (240, 290),  # the camp: backdrop, menu row, coin strip (4 frames of 13x14)
    102: (57, 28),
    117: (52, 14),
    99: (70, 140),    # the in-game store: its rows are 14-px strips 0-3 and 6-9, 70 px wide
}
# the title wheel's entry icons 128 + 71..79, drawn on the banners from their top
SIZES.update((128 + i, (17, 100)) for i in range(71, 80))
# digit strips 138..144 (drawNumber): 20 frames of the digit size (0-9, 10 plus, 11 minus, +10)
SIZES.update({138 + d: (20 * w, h) for d, (w, h) in enumerate([(10, 12), (10, 12), (6, 7), (8, 9), (10, 12), (10, 12), (16, 18)])})

# pak images 384.. : (width, height, colour of the left half, colour of the right half)
TILES = (64, 32, (70, 60, 60), (200, 176, 120))
GATE = (32, 64, (150, 90, 40), (150, 90, 40))

# menu frame sets: chr id -> (width, height) of each frame; frame a is a block of the a % 8th of
# eight colours with its top left on the drawing point: 2 the dialogs' marks (23 yes, 24 no),
# 5 the system menu's entries (0 resume, 1 equipment, 3 help, 4/5 sound on/off, 6 ranking, 7 quit)
MENUS = {2: (24, 14), 5: (64, 16)}

# the files of GameCanvas's sound map (tracks 0-4, 6, 10, 11, 18 and 19 play file n = the track)
SOUNDS = [0, 1, 2, 3, 4, 6, 10, 11, 18, 19]

# actor frame sets: chr id -> (width, height, colour)
CHRS = {
    101: (20, 36, (40, 90, 220)),
    102: (20, 36, (210, 40, 40)),
    103: (28, 44, (120, 20, 20)),
    104: (12, 12, (240, 200, 40)),
    105: (8, 8, (250, 250, 250)),
}


def png(w, h, rgb, right=None, bands=None):
    """A w x h indexed-colour PNG (with a palette, which the tinted and recoloured loads of
    SpriteImageCache need) of one colour, or with right given, left half rgb and right half
    right, or with bands given, one w x h block per colour side by side."""
    if bands is None:
        bands = [rgb, rgb if right is None else right]
        row = bytes(w // 2) + bytes([1]) * (w - w // 2)
    else:
        row = b"".join(bytes([k]) * w for k in range(len(bands)))
        w *= len(bands)
    raw = b"".join(b"\0" + row for _ in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", b"".join(bytes(c) for c in bands)) + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


def colour(index):
    return ((index * 53) % 200 + 40, (index * 97) % 200 + 40, (index * 29) % 200 + 40)


def blob(first):
    return pack([png(*SIZES.get(i, (16, 16)), colour(i)) for i in range(first, first + 128)])


def pak_blob():
    tiles = png(TILES[0], TILES[1], TILES[2], TILES[3])
    gate = png(GATE[0], GATE[1], GATE[2], GATE[3])
    return pack([tiles, gate] + [b""] * 126)


def chr_file(w, h, rgb):
    sheet = png(w, h, rgb)
    out = bytes(10) + bytes([2])
    out += struct.pack("<4h", 0, 0, 0, 0) + struct.pack("<4h", 0, 0, w, h)
    out += bytes([64]) + (bytes([1]) + struct.pack("<3h", 1, -(w // 2), -h)) * 64
    return out + struct.pack("<H", len(sheet)) + sheet


def menu_chr(w, h):
    sheet = png(w, h, None, bands=[colour(k * 5 + 3) for k in range(8)])
    out = bytes(10) + bytes([9]) + struct.pack("<4h", 0, 0, 0, 0)
    out += b"".join(struct.pack("<4h", k * w, 0, w, h) for k in range(8))
    out += bytes([64]) + b"".join(bytes([1]) + struct.pack("<3h", a % 8 + 1, 0, 0) for a in range(64))
    return out + struct.pack("<H", len(sheet)) + sheet


def midi(n):
    notes = b"".join(bytes([0, 0x90, 60 + n + k * 4, 100, 48, 0x80, 60 + n + k * 4, 0]) for k in range(4))
    track = bytes([0, 0xC0, 0]) + notes + bytes([0, 0xFF, 0x2F, 0])
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def pack(datas):
    offsets, pos = [], 0
    for d in datas:
        offsets.append(pos)
        pos += len(d)
    offsets.append(pos)
    return struct.pack("<I", len(offsets)) + b"".join(struct.pack("<I", o) for o in offsets) + b"".join(datas)


if __name__ == "__main__":
    for n in range(1, 4):
        with open(os.path.join(OUT, "image%d.bin" % n), "wb") as f:
            f.write(blob((n - 1) * 128))
    os.makedirs(os.path.join(OUT, "pak"), exist_ok=True)
    with open(os.path.join(OUT, "pak", "img1.bin"), "wb") as f:
        f.write(pak_blob())
    for n, (w, h) in MENUS.items():
        with open(os.path.join(OUT, "pak", "%d.chr" % n), "wb") as f:
            f.write(menu_chr(w, h))
    for n, (w, h, rgb) in CHRS.items():
        with open(os.path.join(OUT, "pak", "%d.chr" % n), "wb") as f:
            f.write(chr_file(w, h, rgb))
    os.makedirs(os.path.join(OUT, "sound"), exist_ok=True)
    for n in SOUNDS:
        with open(os.path.join(OUT, "sound", "%d.mid" % (101 + n)), "wb") as f:
            f.write(midi(n))
