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


def blocks_set(rid, count, width, height, *colours):
    """count frames, each a flat block anchored at its bottom centre; frame n has colour n % len(colours)."""
    frames = [(-(width // 2), -height, width * (n % len(colours)), 0, width, height) for n in range(count)]
    sprite_set(rid, frames, png(width * len(colours), height, lambda x, y: colours[x // width] + (255,)))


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
    """Sets drawn through frame data, and the others of play."""
    for rid, data, count, width, height, colours in (
            (16388, 16385, 16, 12, 28, [(0, 160, 255)]),           # player, sprite set 0
            (16387, 16384, 693, 12, 28, [(0, 200, 160)]),          # armed player, set 1
            (16389, 16386, 16, 16, 24, [(220, 40, 40)]),           # enemies of levels 1 and 3, set 2
            (13315, 13313, 16, 16, 24, [(220, 40, 40)]),           # enemies, set 3
            (13314, 13312, 16, 32, 48, [(160, 0, 200)]),           # boss and duel opponent, set 7
            (4098, 4096, 100, 12, 12, [(255, 255, 255), (0, 255, 0), (0, 120, 0), (255, 255, 0), (255, 0, 0),
                                       (255, 128, 0), (0, 255, 255), (200, 200, 200), (128, 128, 255), (64, 64, 128)]),
            (4102, 4097, 16, 6, 3, [(255, 255, 255), (255, 80, 80)])):   # shots, set 5
        blocks_set(rid, count, width, height, *colours)
        frame_data(data, count)
    image(16393, 12, 28, (255, 0, 255))       # vision picture of set 0
    blocks_set(4103, 1, 16, 16, (90, 90, 120))
    # car: a half drawn from its left edge, so that the ending's two halves reach the screen as they slide apart
    sprite_set(9218, [(0, -24, 0, 0, 120, 24)], flat(120, 24, (180, 180, 180)))
    blocks_set(9217, 6, 16, 8, (255, 200, 0))      # car lights
    image(4108, 238, 30, (40, 40, 60))        # duel HUD


def collision():
    """Tile t (cell t + 1) is solid when collision[t] is 1: tiles 41-90. 40 is an open gate, 42 a closed one."""
    put(1030, shorts([1 if t > 40 else 0 for t in range(91)]))


def tiles(rid, wall):
    """91 tiles of 8 by 8, 13 a row: 0-39 backdrop, 40 an open gate, 42 a closed gate, the rest wall."""
    def pixel(x, y):
        t = y // 8 * 13 + x // 8
        return ((16, 24, 40) if t < 40 else (30, 70, 30) if t == 40 else (230, 120, 0) if t == 42 else wall) + (255,)
    put(rid, png(104, 56, pixel))


# Objects: a letter, a column, a row (the floor line is the row's bottom) and its fields after x, y.
ENEMY = {'g': 0, 'u': 1, 'f': 16}
SIMPLE = {'E': 2, 'C': 3, 'pickup': 4, 'm': 6, 'i': 7, 'S': 8, 'D': 9, 'T': 10, 'w': 11, 'K': 14, 'W': 21, 'c': 23}


def level(number, map_id, width, height, floor, walls, start, objects):
    """walls: (column, row, columns, rows) rectangles of wall, besides the floor from row floor down."""
    cells = [[0] * width for _ in range(height)]
    for col, row, cols, rows in [(0, floor, width, height - floor)] + walls:
        for r in range(row, row + rows):
            for c in range(col, col + cols):
                cells[r][c] = 44 + (r + c) % 3
    put(map_id, shorts([4114 + number, 8, 8, width, height] + [v for row in cells for v in row]))
    tiles(4114 + number, [(110, 110, 130), (120, 100, 80), (90, 110, 120), (100, 80, 110), (130, 90, 90)][number])
    rows = []
    for letter, col, row, *fields in objects:
        x, y = col * 8 + 4, (row + 1) * 8
        if letter in ENEMY:
            hp, patrol, speed, damage, points, sight = fields
            rows.append([ENEMY[letter], x, y, hp, patrol, speed, damage, points, sight, 0])
        elif letter == 's':
            damage, points, sight = fields
            rows.append([5, x, y, 0, 0, 0, damage, points, 0, 100, 0, 0, 0, sight])
        else:
            rows.append([SIMPLE[letter], x, y, 0, 0] + list(fields) + [0] * (2 - len(fields)))
    header = [start[0] * 8 + 4, (start[1] + 1) * 8, width * 8, height * 8, height, width]
    put(1025 + number, shorts(header + [v for row in cells for v in row] + [len(rows)])
        + b''.join(shorts([len(r)] + r) for r in rows))


def levels():
    # 0 TERMINAL CITY: the weapon is object 7; popups 76, 58, 60, 61, 62; a wind stretch; a gate.
    level(0, 2049, 100, 40, 34, [(20, 31, 2, 3), (30, 28, 11, 1), (90, 30, 3, 4)], (3, 33), [
        ('m', 6, 33, 76, 63), ('pickup', 10, 33, 0), ('u', 46, 33, 30, 24, 1, 10, 150, 90),
        ('m', 18, 33, 58), ('m', 41, 33, 60), ('w', 40, 33, 120), ('pickup', 35, 27, 1), ('W', 14, 33),
        ('m', 17, 33, 62), ('g', 28, 33, 30, 40, 1, 10, 100, 60), ('C', 52, 33), ('f', 70, 28, 20, 48, 1, 10, 120, 80),
        ('s', 82, 33, 10, 200, 100), ('S', 62, 33), ('i', 57, 33, 68), ('pickup', 86, 33, 3), ('E', 96, 33)])
    # 1 HOLDING CELLS: guards come for the cells.
    level(1, 3073, 60, 40, 34, [(0, 26, 1, 8), (59, 26, 1, 8), (24, 30, 6, 1)], (4, 33), [
        ('i', 6, 33, 69), ('g', 20, 33, 30, 60, 1, 10, 100, 80), ('u', 36, 33, 30, 24, 1, 10, 150, 90),
        ('pickup', 26, 29, 1), ('C', 32, 33), ('g', 46, 33, 30, 60, 2, 10, 100, 80), ('E', 56, 33)])
    # 2 THE COMPLEX: a timer, a step up to the upper floor, a sentry and a gate.
    level(2, 8193, 100, 50, 44, [(24, 41, 4, 3), (30, 38, 40, 1), (30, 39, 1, 5), (75, 40, 2, 4)], (3, 43), [
        ('T', 8, 43, 100), ('i', 12, 43, 70), ('pickup', 20, 43, 0), ('f', 40, 30, 20, 48, 1, 10, 120, 80),
        ('g', 50, 37, 30, 60, 1, 10, 100, 60), ('C', 60, 37), ('s', 66, 37, 10, 200, 100), ('S', 85, 43),
        ('g', 80, 43, 30, 40, 1, 10, 100, 60), ('pickup', 45, 37, 1), ('E', 96, 43)])
    # 3 DEEP WITHIN: object 1 is the terminal that opens door 0; door 1 stands open.
    level(3, 7169, 80, 40, 34, [(38, 30, 4, 4)], (3, 33), [
        ('pickup', 6, 33, 2), ('K', 12, 33, 0), ('D', 20, 33, 0), ('g', 30, 33, 30, 40, 1, 10, 100, 60),
        ('u', 50, 33, 40, 24, 1, 10, 150, 90), ('f', 56, 28, 20, 48, 1, 10, 120, 80), ('C', 45, 33),
        ('i', 58, 33, 71), ('D', 62, 33, 1), ('pickup', 66, 33, 2), ('E', 77, 33)])
    # 4 THE DUEL: the boss fight starts at 352,184 (column 43, floor row 23), behind two covers.
    level(4, 11265, 60, 40, 23, [], (29, 22), [('c', 20, 21), ('c', 36, 21)])


def map_data():
    """The block that each of the six mapData and staticMapData blocks reads: a row count, then each row
    with its length. A row is a particle of the wind overlay: x, y and its step."""
    rows = [[(i * 37) % 240, (i * 53) % 320, -3, 6] for i in range(24)]
    put(1024, shorts([len(rows)]) + b''.join(shorts([len(r)] + r) for r in rows))


if __name__ == '__main__':
    menus()
    sounds()
    sprites()
    collision()
    map_data()
    levels()
