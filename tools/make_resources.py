#!/usr/bin/env python3
"""Writes src/main/resources: the game's data files in their plainest working form, and blank
placeholder art (one flat colour each, nothing drawn), in the layouts that cMIDlet, SkateCanvas,
AnimatedSprite and Skater read."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def u16(*values):
    return b''.join(struct.pack('<H', v) for v in values)


def container(resources):
    """cMIDlet.readResource: a count N, N offsets from the end of the table, then the data."""
    offsets = [0]
    for r in resources:
        offsets.append(offsets[-1] + len(r))
    return struct.pack('<%dI' % (len(offsets) + 1), len(offsets), *offsets) + b''.join(resources)


def png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def sprite(w, h, frames, colour):
    """spts.bin: width, sheet height, frames, run bytes; runs of 1-7 pixels of one palette index."""
    runs = []
    for _ in range(frames):
        runs += [7 << 5 | colour] * (w * h // 7)
        if w * h % 7:
            runs.append((w * h % 7) << 5 | colour)
    return u16(w, h * frames, frames, len(runs)) + bytes(runs)


def tile_map(cols, rows):
    """Row stride, tile start, then one tile id a byte; the atlases hold one flat tile."""
    return u16(cols, 0) + bytes(cols * rows)


def level(track, obstacles, segments, length):
    """Skater.loadLevel: {x, height} breakpoints, {x, kind, base} obstacles, {start, type}
    segments, each after its count, then the track length."""
    data = u16(len(track)) + b''.join(u16(*p) for p in track)
    data += u16(len(obstacles)) + b''.join(u16(*o) for o in obstacles)
    data += u16(len(segments)) + b''.join(u16(*s) for s in segments)
    return data + u16(length)


TEXTS = [
    # 1-2 contest intro, 3-6 contest won, 7-8 contest lost
    "Contest time!#Make *points#to win a#medal. Go!",
    "Back again?#Now make#*points for#the next#medal.",
    "Great run!#You won the#medal.",
    "Well done!#The medal#is yours.",
    "Awesome!#The judges#loved it.",
    "You did it!#One more#medal won.",
    "Not enough#points. Try#again!",
    "So close!#Practice and#come back.",
    # 9-11 never picked
    "Keep riding!",
    "Nice moves!",
    "Stay cool!",
    # 12 sponsor intro, 13 sponsor won, 14-16 sponsor lost
    "|#wants *points#with %only.",
    "|#is happy!#You got the#deal.",
    "|#says no.#More %#next time.",
    "No deal from#|.#Try again!",
    "Not this time.#Show more#%!",
] + [
    # 17-33 the sponsor screen's message
    "#|#%s#Score#*points." % line for line in (
        "needs a#rider.", "wants you!", "is calling.", "looks for#skaters.", "has a deal.",
        "likes your#style.", "is here!", "wants more.", "is watching.", "needs a#pro.",
        "has a board#for you.", "wants a#star.", "calls you.", "is hiring.", "wants to#see you.",
        "has gear.", "waits.")
]

WORLDS = [
    # world 1 (level 2): a kicker up to a platform, then a drop
    level([(0, 0), (500, 14), (700, 0), (2000, 0)],
          [(200, 13, 0), (330, 30, 0), (472, 10, 0), (600, 26, 14), (800, 20, 0)], [(0, 0)], 900),
    # world 2 (level 3): benches to slide on
    level([(0, 0), (2000, 0)],
          [(200, 30, 0), (420, 11, 0), (560, 30, 0), (760, 17, 0), (880, 30, 0)], [(0, 0)], 1000),
    # world 3 (level 5)
    level([(0, 0), (2000, 0)],
          [(250, 14, 0), (450, 10, 0), (600, 21, 0), (800, 27, 0)], [(0, 0)], 1000),
    # world 4 (level 1): one downhill ramp that wraps every 320 px, so no end line
    level([(0, 0), (1000, 0)], [(150, 13, 0), (260, 30, 0)], [(0, 1)], 0),
    # worlds 5 and 6: flat parts and ramps where tileAtWide's bands and the scroll jumps put them
    level([(0, 0), (4000, 0)], [(120, 26, 0), (700, 10, 0), (800, 30, 0)],
          [(0, 0), (208, 1), (620, 0)], 870),
    level([(0, 0), (4000, 0)],
          [(120, 13, 0), (800, 30, 0), (1000, 26, 0), (1100, 11, 0), (1250, 30, 0), (1950, 13, 0)],
          [(0, 0), (208, 1), (620, 0), (1452, 1), (1860, 0)], 2110),
]

# ARGB 4444, colour 0 transparent
PALETTES = [
    [0x0000, 0xFD30],
    [0x0000, 0xF4C4, 0xFFD0, 0xFF44, 0xF48F],
    [0x0000, 0xF222, 0xFF60, 0xFFF8, 0xFCCC],
]

# sprite id: (width, frame height, frames, palette index)
SPRITES = [
    (0x18, 0x26, 2, 1), (0x24, 0x23, 4, 1), (0x20, 0x28, 3, 1), (0x22, 0x1d, 1, 1),
    (0x2c, 0x26, 3, 1), (0x1c, 0x28, 5, 1), (0x18, 0x25, 4, 1), (0x1e, 0x29, 3, 1),
    (0x1b, 0x24, 2, 1), (0x1d, 0x1f, 2, 1),
    (30, 12, 3, 1), (30, 20, 1, 1), (20, 8, 2, 3), (50, 20, 2, 2),
    (32, 8, 11, 1), (12, 8, 1, 2), (12, 8, 3, 3), (24, 12, 4, 4), (8, 40, 1, 4),
]

IMAGES = {
    'm.png': (96, 117, (0x10, 0x20, 0x40)), 'logo.png': (60, 11, (0xF0, 0x90, 0x20)),
    'font.png': (95, 28, (0x20, 0x20, 0x20)), 'controls.png': (96, 65, (0x30, 0x60, 0x30)),
    'credits.png': (96, 65, (0x60, 0x30, 0x60)), 'v1.png': (96, 65, (0x30, 0x60, 0x60)),
    'v2.png': (96, 65, (0x60, 0x60, 0x30)), 'v.png': (128, 8, (0x88, 0xCC, 0xFF)),
    'f.png': (128, 8, (0xAA, 0xDD, 0xFF)), 'o1.png': (112, 71, (0x88, 0x55, 0x22)),
    'o2.png': (112, 71, (0x66, 0x44, 0x22)),
}


def main():
    texts = [t.encode('ascii') for t in TEXTS]
    data = [bytes([len(texts)] + [len(t) for t in texts]) + b''.join(texts)]
    data += WORLDS
    data += [tile_map(130, 20), tile_map(143, 20), tile_map(143, 20), tile_map(42, 28)]
    data += [u16(*(p + [p[-1]] * (32 - len(p)))) for p in PALETTES]
    files = {
        'data.bin': container(data),
        'map.bin': container([tile_map(26, 17), tile_map(104, 18), tile_map(50, 17), tile_map(48, 30)]),
        'spts.bin': container([sprite(*s) for s in SPRITES]),
        'sound.bin': container([bytes([s + 1, 4, s + 3, 4]) for s in range(12)]),
    }
    for name, (w, h, rgb) in IMAGES.items():
        files[name] = png(w, h, rgb)
    os.makedirs(OUT, exist_ok=True)
    for name, content in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(content)


if __name__ == '__main__':
    main()
