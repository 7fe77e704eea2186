"""Builds sprite segments in the layout that Sprite.load reads (see the comment at the top of
src/main/java/Sprite.java). Standard library only.

    sprite_blob(modules, frames, anims, palettes)
        modules  -- [(w, h), ...], each 0..255
        frames   -- [frame, ...]; a frame is a list of frame-modules [(module, x, y), ...] or a
                    pair (frame-modules, rects) with rects [(x, y, w, h), ...]
        anims    -- [[(frame, ticks), ...], ...]; a tick is 76 ms
        palettes -- a palette count (default opaque colours) or [[0xAARRGGBB, ...], ...]
    font_blob(glyphs, palettes=3, gap=1, baseline=0, frames=(), anims=())
        glyphs   -- [(w, h), ...]; glyph 0 is the space (its h is the line height). Glyph i
                    becomes module i and frame-module i of frame 0; more frames may follow.
    char_map_blob(chars)  -- {character or code: glyph}, for Sprite.charMapData (pack m1 seg 0)
    remap_blob(modules)   -- [module, ...], a remap segment (entry m is built in place of m)
"""
import struct

DEFAULT_COLOURS = [0xFFE04040, 0xFF40A0E0, 0xFF60C060, 0xFFE0C040,
                   0xFFC060E0, 0xFF40C0C0, 0xFFE08040, 0xFFF0F0F0]


def _palette_list(palettes):
    if isinstance(palettes, int):
        n = len(DEFAULT_COLOURS)
        return [[DEFAULT_COLOURS[(p + k) % n] for k in range(4)] for p in range(palettes)]
    return palettes


def sprite_blob(modules, frames, anims, palettes=1):
    out = bytearray(struct.pack('<H', len(modules)))
    for w, h in modules:
        out += struct.pack('<BB', w, h)
    out += struct.pack('<H', len(frames))
    for frame in frames:
        if isinstance(frame, tuple):
            fmodules, rects = frame
        else:
            fmodules, rects = frame, []
        out += struct.pack('<B', len(fmodules))
        for module, x, y in fmodules:
            assert 0 <= module < len(modules) and module < 1024, module
            out += struct.pack('<Hhh', module, x, y)
        out += struct.pack('<B', len(rects))
        for x, y, w, h in rects:
            out += struct.pack('<bbBB', x, y, w, h)
    out += struct.pack('<H', len(anims))
    for anim in anims:
        out += struct.pack('<B', len(anim))
        for frame, ticks in anim:
            assert 0 <= frame < len(frames) and frame < 1024, frame
            out += struct.pack('<HB', frame, ticks)
    palettes = _palette_list(palettes)
    out += struct.pack('<B', len(palettes))
    for colours in palettes:
        out += struct.pack('<B', len(colours))
        for argb in colours:
            out += struct.pack('<I', argb & 0xFFFFFFFF)
    return bytes(out)


def font_blob(glyphs, palettes=3, gap=1, baseline=0, frames=(), anims=()):
    modules = list(glyphs)
    frame0 = [(i, 0, 0) for i in range(len(glyphs))]
    frame0[0] = (0, gap, baseline)
    return sprite_blob(modules, [frame0] + list(frames), list(anims), palettes)


def char_map_blob(chars):
    codes = {}
    for c, glyph in chars.items():
        codes[ord(c) if isinstance(c, str) else c] = glyph
    table = bytearray(max(codes) + 1 if codes else 0)
    for code, glyph in codes.items():
        assert code < 2048 and 0 <= glyph < 256, (code, glyph)
        table[code] = glyph
    return bytes(table)


def remap_blob(modules):
    return struct.pack('<%dH' % len(modules), *modules)


if __name__ == '__main__':
    blob = sprite_blob([(8, 8), (16, 4)], [[(0, 0, 0)], ([(1, -4, 2), (0, 3, 3)], [(0, 0, 16, 8)])],
                       [[(0, 2), (1, 1)]], 2)
    print(len(blob), blob.hex())
