#!/usr/bin/env python3
"""Writes the game's binary resources under src/main/resources/res (pack = id >> 10, entry = id & 0x3FF).

Every picture is a blank placeholder: a flat fill of the size that the screens draw.
Formats (all numbers are big-endian shorts):
  image         a PNG
  sprite set    frame count, 10 shorts a frame (anchor x, y, source x, y, width, height, 4 trims), a PNG
  frame data    frame count, then a frame: piece count, 4 shorts a piece (sprite, x, y, transform)
  sound         a type byte (0 MIDI), then the file
  level map     tile image id, tile width, height, columns, rows, then the cells row by row
The language tables (res/6/0-4) are text, one string a line, and are written by hand.
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'res')


def path(rid):
    folder = os.path.join(ROOT, str(rid >> 10))
    os.makedirs(folder, exist_ok=True)
    return os.path.join(folder, str(rid & 0x3FF))


def put(rid, data):
    with open(path(rid), 'wb') as f:
        f.write(data)


def shorts(values):
    return b''.join(struct.pack('>h', v) for v in values)


def png(width, height, pixel):
    """pixel(x, y) gives an (r, g, b, a) tuple."""
    raw = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(width)) for y in range(height))

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def flat(width, height, rgb):
    return png(width, height, lambda x, y: rgb + (255,))


def image(rid, width, height, rgb):
    put(rid, flat(width, height, rgb))


def sprite_set(rid, frames, picture):
    """frames: (anchor x, anchor y, source x, source y, width, height) each."""
    put(rid, shorts([len(frames)]) + b''.join(shorts(list(f) + [0, 0, 0, 0]) for f in frames) + picture)


def blocks_set(rid, count, width, height, rgb):
    """count frames, each a flat block anchored at its bottom centre, all on one block picture."""
    sprite_set(rid, [(-(width // 2), -height, 0, 0, width, height)] * count, flat(width, height, rgb))


def frame_data(rid, count):
    """Frame n draws sprite n at the frame's origin."""
    put(rid, shorts([count]) + b''.join(shorts([1, n, 0, 0, 0]) for n in range(count)))


def font(rid, width, height, rgb):
    """224 glyphs, characters 32-255: a flat block each, the space a blank one."""
    picture = png(width * 2, height, lambda x, y: rgb + (255,) if x < width else (0, 0, 0, 0))
    frames = [(0, 0, width if c == 32 else 0, 0, width, height) for c in range(32, 256)]
    sprite_set(rid, frames, picture)


def midi_silence(ticks):
    """A MIDI file of one track that holds a silent note for ticks (96 a beat, 120 beats a minute)."""
    def var(n):
        out = [n & 0x7F]
        n >>= 7
        while n:
            out.insert(0, (n & 0x7F) | 0x80)
            n >>= 7
        return bytes(out)
    track = b'\0\x90\x3c\x00' + var(ticks) + b'\x80\x3c\x00' + b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def menus():
    image(10243, 200, 100, (90, 0, 0))        # loading splash
    image(10242, 160, 80, (0, 0, 90))         # logo
    image(10244, 200, 150, (60, 60, 60))      # sound question
    image(10241, 25, 16, (255, 255, 255))     # up arrow at 0-10, down arrow at 14-24
    image(10246, 200, 40, (160, 120, 0))      # title text
    sprite_set(10240, [(0, 0, 0, 0, 120, 320)], flat(120, 320, (20, 30, 50)))   # menu background half
    blocks_set(4100, 4, 32, 20, (137, 159, 182))                               # menu arrows
    font(5120, 5, 7, (255, 220, 0))           # small font (the selected line)
    font(5121, 7, 10, (230, 230, 230))        # big font
    image(4106, 230, 32, (40, 40, 40))        # HUD back
    image(4107, 700, 26, (90, 90, 90))        # HUD icons, 36 pixels a cell
    image(4110, 40, 20, (200, 0, 0))          # warning
    sprite_set(9216, [(0, 0, 0, 0, 120, 160)], flat(120, 160, (0, 255, 0)))     # scan frame
    image(4113, 200, 120, (50, 50, 80))       # level intro logo
    image(4111, 36, 36, (255, 255, 255))      # intro flash
    blocks_set(4101, 5, 20, 20, (255, 0, 0))  # intro counter
    image(4104, 200, 100, (40, 80, 40))       # tutorial
    for rid in range(9222, 9227):             # ending text, one a language
        image(rid, 128, 8, (255, 255, 255))


def sounds():
    for entry in range(15):
        put(20480 + entry, b'\0' + midi_silence(96 * 16))


def sprites():
    for rid, data, count, size, rgb in ((4098, 4096, 100, 12, (200, 200, 0)), (4102, 4097, 16, 8, (255, 128, 0)),
                                        (13314, 13312, 16, 16, (0, 200, 200)), (13315, 13313, 16, 16, (200, 0, 200))):
        blocks_set(rid, count, size, size, rgb)
        frame_data(data, count)


def collision():
    """Tile t (cell t + 1) is solid when collision[t] is 1; tiles 0-39 are empty, 40-90 solid but 40."""
    put(1030, shorts([1 if t > 40 else 0 for t in range(91)]))


def map_data():
    """The block that each of the six mapData and staticMapData blocks reads: a row count, then each row with its length."""
    rows = [[r, 0, 0, 0] for r in range(2)]
    put(1024, shorts([len(rows)]) + b''.join(shorts([len(r)] + r) for r in rows))


if __name__ == '__main__':
    menus()
    sounds()
    sprites()
    collision()
    map_data()
