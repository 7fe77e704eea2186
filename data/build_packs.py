#!/usr/bin/env python3
"""Builds the game's data packs into src/main/resources, raw (flag 0): only the segments and
records that the code reads, in their plainest working form, with blank placeholder art.

A pack is: u8 flag (0 = raw), u8 N, N x u32 LE offsets (relative to the end of this header), then
the segments; segment i runs from offset i to offset i + 1. Run: python3 data/build_packs.py
"""
import math
import os
import struct

from sprite_blob import char_map_blob, font_blob, remap_blob, sprite_blob

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def pack(segments):
    offsets = [0]
    body = b''
    for segment in segments:
        body += segment or b''
        offsets.append(len(body))
    return bytes([0, len(offsets)]) + b''.join(struct.pack('<I', o) for o in offsets) + body


def write(name, segments):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(pack(segments))


def page(entries):
    """A text page: u32 count, count x u32 cumulative end offsets, then the text bytes."""
    data = [e.encode('utf-8') for e in entries]
    ends, total = [], 0
    for d in data:
        total += len(d)
        ends.append(total)
    return struct.pack('<I', len(data)) + b''.join(struct.pack('<I', e) for e in ends) + b''.join(data)


def entries(count, known, name):
    return [known.get(i, '%s %d' % (name, i)) for i in range(count)]


# Page 0: the menu and interface strings, by the ids that the menu table and screens use.
UI = {0: 'Back', 1: 'Select', 2: 'New game', 3: 'Options', 4: 'Help', 5: 'About', 6: 'Exit',
      7: 'Resume', 8: 'Main menu', 9: 'Continue', 10: 'Yes', 11: 'No', 12: 'Are you sure?',
      13: 'Enable sound?', 16: 'Reset progress', 17: 'Game saved', 18: 'Vibration on', 19: 'Vibration off',
      28: 'Level select', 46: 'Equipment', 63: 'Options', 75: 'Sound on', 76: 'Sound off',
      77: 'Music on', 78: 'Music off', 79: 'Stats', 86: 'Overwrite the saved game?',
      96: 'More games', 97: 'More games', 98: 'More games'}
UI.update({29 + i: 'Level %d' % (i + 1) for i in range(14)})

# Loader script 3 reads t0 segments 0..6 into pages 1, 0, 2, 4, 3, 5, 6.
PAGES = [
    entries(4, {1: 'Press any key'}, 'Title'),              # s0 -> page 1
    entries(100, UI, 'Text'),                               # s1 -> page 0
    entries(30, {0: 'Help', 1: 'Page %n of %n', 21: 'First help page text', 22: 'Second help page', 23: 'Third'}, 'Help'),                                # s2 -> page 2
    entries(4, {0: 'Loading', 2: 'Credits version %n.%n.%n made by many people over many months of work', 3: 'Game'}, 'Intro'),         # s3 -> page 4
    entries(36, {}, 'Tip'),                                 # s4 -> page 3
    entries(2, {}, 'Story'),                                # s5 -> page 5
    entries(16, {0: 'Hello there. This is a short dialogue.'}, 'Line'),  # s6 -> page 6
] + [entries(2, {0: 'Level %d' % (n + 1)}, 'Level') for n in range(14)]  # s7 + L -> level L's page

# Menu screens: the layout layer, the first list row, and the title and body elements
# (screenIds, screenLayouts, bgFrames and fgFrames in GameCanvas), and the rows each lists.
SCREENS = [(0, 1, -1, -1, 8), (1, 0, -1, -1, 7), (2, 6, 4, 5, 2), (3, 5, 3, 4, 2), (3, 5, 3, 4, 2),
           (14, 2, -1, 1, 2), (2, 6, 4, 5, 2), (4, 5, 4, -1, 4), (8, 2, 1, 1, 2), (5, 3, 2, 2, 11),
           (10, 8, -1, -1, 5), (3, 5, 3, 4, 2), (3, 5, 3, 4, 2), (12, 1, -1, -1, 7), (2, 6, 4, 5, 2),
           (18, 4, 3, -1, 3)]


def record(kind, x, y, fields):
    return struct.pack('<BxxhhB', kind, x, y, len(fields)) + b''.join(struct.pack('<h', f) for f in fields)


def layer(number):
    """40 boxes of 200 x 35, placed so the title, body and list rows of the layer's screens
    stand one under another, then the menu list record (type 5: rows shown, title and body on)."""
    ys = [20 + 36 * (i % 7) for i in range(40)]
    rows = 0
    for (lay, first, title, body, count) in SCREENS:
        if lay != number:
            continue
        top = 20
        for element in (title, body):
            if element >= 0:
                ys[element] = top
                top += 40
        shown = min(count, (248 - top) // 40)
        for r in range(shown):
            ys[first + r] = top + 40 * r
        rows = max(rows, shown)
    recs = [record(1, 20, y, [200, 35]) for y in ys]
    if number == 11:
        recs[4] = record(7, 20, 0, [2, 0])
    data = b''.join(recs)
    return data + record(5, 20, 0, [rows, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1])


def blank(frames=1, anims=1, palettes=1, width=16, height=16):
    """A placeholder sheet: one flat module, frames that show it, anims of one frame each."""
    return sprite_blob([(width, height)], [[(0, 0, 0)] for _ in range(frames)],
                       [[(min(a, frames - 1), 1)] for a in range(anims)], palettes)


def font(palettes=3):
    """A placeholder font: the space and one flat 6 x 10 glyph that every other character uses."""
    return font_blob([(4, 10), (6, 10)], palettes)


CHAR_MAP = char_map_blob(dict((chr(c), 1) for c in range(33, 127)))


def midi(note=60):
    """A one-note MIDI sequence: format 0, one track, 96 ticks a beat."""
    track = bytes([0, 0x90, note, 100]) + bytes([0x81, 0x40, 0x80, note, 0]) + bytes([0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def wav(samples=800, period=20):
    """A short square-wave beep: 8-bit mono PCM at 8000 Hz."""
    data = bytes(160 if (i // (period // 2)) % 2 else 96 for i in range(samples))
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + struct.pack('<I', 4 + 8 + len(fmt) + 8 + len(data)) + b'WAVE'
            + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(data)) + data)


def level(header, x, y, health, energy, gauge, actions=b'\0', triggers=(), objects=()):
    """A level record (pack m12 segment L, read by GameCanvas.loadLevel). The action block ends
    with a byte outside 101..199; then u8 count and the triggers (left, top, width, height, action);
    then u8 count and the objects (u8 definition, i16 x, i16 y)."""
    return (bytes(h & 0xFF for h in header) + struct.pack('<hhBBB', x, y, health, energy, gauge) + actions
            + bytes([len(triggers)]) + b''.join(struct.pack('<5h', *t) for t in triggers)
            + bytes([len(objects)]) + b''.join(struct.pack('<Bhh', *o) for o in objects))


def definitions(defs):
    """The object definitions (pack m12 segment 22, read by GameCanvas.loadObjectDefs): u8 count, i16
    offset of each into the table, then the table of i16 fields. Fields: 5 how fast a weapon's
    released charge spends energy (15% of it per second; the player reads definition 0), 20 speed
    (px/s), 21 health (0: a pick-up), 22 power (damage of a hit, or health a pick-up gives), 33
    width (px)."""
    table = []
    for fields in defs:
        row = [0] * 40
        for k, v in fields.items():
            row[k] = v
        table.append(row)
    return (bytes([len(table)]) + b''.join(struct.pack('<h', 40 * i) for i in range(len(table)))
            + b''.join(struct.pack('<h', v) for row in table for v in row))


def tile_map(width, height, floor):
    """Map segments 2n and 2n + 1: i16 tiles row by row (-1 empty), then u8 width, u8 height.
    floor lists (row, first column, last column, tile) runs."""
    cells = [[-1] * width for _ in range(height)]
    for row, first, last, tile in floor:
        for col in range(first, last + 1):
            cells[row][col] = tile
    return [b''.join(struct.pack('<h', c) for line in cells for c in line), bytes([width, height])]


def main():
    write('t0', [page(p) for p in PAGES])
    write('m0', [blank(anims=1), blank(frames=19), blank(frames=2, width=40)])
    write('m1', [CHAR_MAP, font(), font()])
    write('m2', [blank(width=240, height=250)])
    write('m5_0', [blank(palettes=3), blank(palettes=3)])
    write('m7_0', [blank(palettes=2) for _ in range(7)])
    write('m9_0', [remap_blob([0]) for _ in range(10)])
    write('m14_0', [blank(frames=100, anims=65, palettes=2) for _ in range(6)])
    write('m14_1', [blank(palettes=2), blank(palettes=2)])
    write('m15', [b''.join(struct.pack('<h', round(256 * math.sin(math.radians(k)))) for k in range(181))])
    # Loader scripts 12-14: music (MIDI) from m16_1 segments 0-8, effects (WAV) from m16_2 1-12.
    write('m16_1', [None if i == 4 else midi(60 + i) for i in range(9)])
    write('m16_2', [None if i in (0, 4, 9) else wav(period=10 + 2 * i) for i in range(13)])
    # Level 0: a map three screens wide with a floor and a ledge; tile 0 is ground, tile 1 (the
    # ledge) is a wall (collision class 7).
    write('m10', tile_map(45, 17, [(15, 0, 44, 0), (16, 0, 44, 0), (11, 20, 26, 1), (12, 44, 44, 0)]))
    write('m11', [blank(frames=2, anims=2), bytes([0, 7])])
    # Action 0 ends the level (op 149); action 1 is a save point: flagged (1, 1), so finishing
    # it saves the progress, with one command that does nothing (op 154).
    actions = (bytes([101]) + struct.pack('<hB', 0, 0) + bytes([149, 2]) + struct.pack('<hh', 0, 0)
               + bytes([101]) + struct.pack('<hB', 1, 2) + bytes([1, 1]) + bytes([154, 0])
               # Action 2 shows a dialogue (op 171): text page 6, entry 0, the player speaking
               # (speaker 0 = the player's params[6], no pickup), shown (argument 9 = 1).
               + bytes([101]) + struct.pack('<hB', 2, 0) + bytes([171, 10])
               + struct.pack('<10h', 6, 0, 0, 0, 0, 0, -1, 0, 0, 1)
               # Action 3 plays the cutscene, track group 0 of the level's m13 segment (op 172),
               # and waits for it to end.
               + bytes([101]) + struct.pack('<hB', 3, 0) + bytes([172, 1]) + struct.pack('<h', 0) + b'\0')
    # In level 0 the save point also gives weapon 7 (op 138), so the pause menu lists Equipment.
    first = actions.replace(bytes([1, 1, 154, 0]), bytes([1, 1, 138, 1]) + struct.pack('<h', 7) + bytes([154, 0]))
    # Levels 0-13 (level select lists them) on the one map; levels 0 and 1 lead to the next, and
    # the others are last. Their triggers: a dialogue at x 100..140 below the ledge's row (y 208..272;
    # the player starts at y 200), the save point at x 200..240, the end at x 600..720, and the
    # cutscene above the ledge at x 360..400 (y 0..160).
    # Each level has an enemy (definition 9, the kind the results don't list) beyond the ledge and
    # a pick-up (definition 1) below the walking line.
    write('m12', [level([0, 0, 0, 0, 0, n + 1 if n < 2 else 99, 100, 100, -1, -1, 0, -1], 40 + 20 * n, 200,
                        15, 15, 15, first if n == 0 else actions, [(100, 208, 40, 64, 2), (200, 0, 40, 272, 1), (600, 0, 120, 272, 0),
                                                        (360, 0, 40, 160, 3)],
                        [(9, 480, 230), (1, 160, 240)])
                  for n in range(14)] + [None] * 7 + [bytes([0, 3]),
                  definitions([{5: 100}, {21: 0, 22: 5, 33: 12}] + [{}] * 7 + [{20: 40, 21: 3, 22: 2, 33: 12}])])
    # The cutscene (read by GameCanvas.loadMap): one group (id 0) of one track that moves object 1,
    # the enemy, (type 2, flag 1: moves between steps): at 0 s it stands at (440, 120) walking
    # down (op 0x15 position, op 0x16 animation), at 1.5 s it reaches (440, 160) and stands.
    track = (bytes([2, 1]) + struct.pack('<hh', 1, 2)
             + struct.pack('<hB', 0, 2) + bytes([0x15]) + struct.pack('<hh', 440, 120) + bytes([0x16]) + struct.pack('<h', 5)
             + struct.pack('<hB', 15, 2) + bytes([0x15]) + struct.pack('<hh', 440, 160) + bytes([0x16]) + struct.pack('<h', 1))
    write('m13', [bytes([1]) + struct.pack('<hB', 0, 1) + track])
    write('m4_0', [blank(), blank(), blank(frames=12, anims=12)])
    write('m17', [blank(frames=12, anims=3) for _ in range(8)] + [layer(n) for n in range(19)])


if __name__ == '__main__':
    main()
