#!/usr/bin/env python3
"""Writes the placeholder art into src/main/resources: blank one-colour PNGs of fitting sizes,
packed the way SpriteImageCache reads them (little-endian, as nokia20.ResourceLoader reads).

/image<N>.bin holds images (N-1)*128 .. N*128-1: the int at 0 is the size T of the offset table
(its low byte, byte 0, is also the entry count), T offsets of 4 bytes follow from byte 4, relative
to the end of the table, and entry i runs from offset i to offset i+1. T is 129, so every local
index 0..127 has an entry."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# Sizes the callers need (width, height); every other image is 16x16.
SIZES = {
    1: (120, 60),    # splash logo: split at column 58 and slid off
}


def png(w, h, rgb):
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def colour(index):
    return ((index * 53) % 200 + 40, (index * 97) % 200 + 40, (index * 29) % 200 + 40)


def blob(first):
    datas = [png(*SIZES.get(i, (16, 16)), colour(i)) for i in range(first, first + 128)]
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
