#!/usr/bin/env python3
# Builds the packed resource files src/main/resources/1 ... 13 that the game reads through
# AudioResources: the font metrics and cosine quarter table (/1), the stage and track records
# (/2), placeholder PNG images (/3, /4), sprites in the Sprite.load format (/5, /8, /9, /11,
# /12), string tables (/6, /7), one-second MIDI files (/10) and the car records (/13).
# All art is a flat one-colour placeholder; only the font carries real 5x7 glyph shapes so the
# upper-case texts are readable. The texts are short placeholders saying what each screen needs.
# Output is deterministic (standard library only). Run from the repository root:
#     python3 tools/build_packs.py            write the packs
#     python3 tools/build_packs.py --check    parse every written pack back and report
import math, os, struct, sys, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
u8 = lambda v: struct.pack('<B', v)
u16 = lambda v: struct.pack('<H', v)
s16 = lambda v: struct.pack('<h', v)
u32 = lambda v: struct.pack('<I', v)
rgb = lambda c: bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255))


def container(entries):
    """u32 N, N x u32 end offsets (relative to the header end); each entry gets one skipped lead byte."""
    body, ends = b'', []
    for e in entries:
        body += b'\0' + e
        ends.append(len(body))
    return u32(len(entries)) + b''.join(u32(x) for x in ends) + body


def text_table(strings):
    """u16 N, two tables of N x u16 offset (selectors 0 and 1, one language: the same offsets), then records u8 len + bytes."""
    recs, offs = b'', []
    for s in strings:
        b = s.encode('utf-8')
        assert len(b) <= 255 and s == s.upper(), s
        offs.append(len(recs))
        recs += u8(len(b)) + b
    return u16(len(strings)) + b''.join(u16(o) for o in offs) * 2 + recs


def png(w, h, color):
    def chunk(tag, data):
        return u32be(len(data)) + tag + data + u32be(zlib.crc32(tag + data) & 0xffffffff)
    u32be = lambda v: struct.pack('>I', v)
    raw = (b'\0' + rgb(color) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# ---- bitmaps: lists of rows of 0/1 ----------------------------------------------------------
def fill(w, h):
    return [[1] * w for _ in range(h)]


def box(w, h):
    return [[1 if y in (0, h - 1) or x in (0, w - 1) else 0 for x in range(w)] for y in range(h)]


def arrow(w, h, right):
    rows = []
    for y in range(h):
        n = min(y, h - 1 - y) * 2 * w // h + 1
        rows.append([1 if (x >= w - n if not right else x < n) else 0 for x in range(w)])
    return rows


def tri(w, h, up):
    """A triangle pointing up or down, w wide at its base (w odd keeps it symmetric)."""
    c = w // 2
    return [[1 if abs(x - c) <= (y if up else h - 1 - y) * c // (h - 1) else 0 for x in range(w)]
            for y in range(h)]


def overlay(bm, top, x0, y0):
    """A copy of bitmap bm with the set pixels of top added at (x0, y0)."""
    out = [list(r) for r in bm]
    for y, r in enumerate(top):
        for x, v in enumerate(r):
            if v:
                out[y0 + y][x0 + x] = 1
    return out


def car_shape(w, h):
    return [[0 if (y < h // 3 and (x < w // 5 or x >= w - w // 5)) else 1 for x in range(w)] for y in range(h)]


# 5x7 glyphs, one hex byte per row (bit 4 = left column).
GLYPHS = dict(zip('0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ()%-+=/_.:,;?!\'"&<>@#*$', '''
    0E11131519110E 040C040404040E 0E11010204081F 1E01010E01011E 02060A121F0202 1F101E0101110E
    0608101E11110E 1F010204080808 0E11110E11110E 0E11110F01020C 0E11111F111111 1E11111E11111E
    0E11101010110E 1E11111111111E 1F10101E10101F 1F10101E101010 0E11101711110F 1111111F111111
    0E04040404040E 0702020202120C 11121418141211 1010101010101F 111B1515111111 11111915131111
    0E11111111110E 1E11111E101010 0E11111115120D 1E11111E141211 0F10100E01011E 1F040404040404
    1111111111110E 11111111110A04 1111111515150A 11110A040A1111 11110A04040404 1F01020408101F
    02040808080402 08040202020408 18190204081303 0000000E000000 0004041F040400 00001F001F0000
    00010204081000 0000000000001F 00000000000C0C 000C0C000C0C00 000000000C0408 000C0C000C0408
    0E110102040004 04040404040004 04040800000000 0A0A0A00000000 0C12140815120D 02040810080402
    08040201020408 0E11171517100E 0A0A1F0A1F0A0A 0004150E150400 040F140E051E04'''.split()))
assert len(GLYPHS) == 59
EXTRA = {169: '0E11171417110E', 164: '00110E0A0E1100', 176: '0C12120C000000', 186: '0E0A0E001F0000'}
BASE = {192: 'A', 193: 'A', 194: 'A', 195: 'A', 196: 'A', 199: 'C', 200: 'E', 201: 'E', 202: 'E', 203: 'E',
        204: 'I', 205: 'I', 206: 'I', 207: 'I', 209: 'N', 210: 'O', 211: 'O', 212: 'O', 213: 'O', 214: 'O',
        217: 'U', 218: 'U', 219: 'U', 220: 'U', 223: 'B', 161: '!', 191: '?', 304: 'I', 286: 'G', 350: 'S',
        260: 'A', 280: 'E', 262: 'C', 321: 'L', 323: 'N', 346: 'S', 377: 'Z', 379: 'Z'}
# Game.java glyphCodes: glyph i is frame i of the font.
GLYPH_CODES = ([48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 40, 41, 37, 45, 43, 61, 47, 95, 46, 58, 44, 59, 63, 33, 39,
                34, 38, 60, 62, 64, 169, 164, 35, 42, 176, 186, 36] + list(range(65, 91))
               + [192, 193, 194, 195, 196, 199, 200, 201, 202, 203, 204, 205, 206, 207, 209, 210, 211, 212, 213,
                  214, 217, 218, 219, 220, 223, 161, 191, 528, 529, 530, 531, 532, 533, 513]
               + list(range(534, 560)) + [304, 286, 350, 260, 280, 262, 321, 323, 346, 377, 379])


def glyph(code):
    """Bitmap for a character code, trimmed to its used columns (5x7 box for unknown codes)."""
    ch = chr(code) if code < 128 else None
    hexrows = GLYPHS.get(BASE.get(code, ch)) if code not in EXTRA else EXTRA[code]
    if hexrows is None:
        return box(5, 7)
    rows = [[(int(hexrows[i:i + 2], 16) >> (4 - x)) & 1 for x in range(5)] for i in range(0, 14, 2)]
    cols = [x for x in range(5) if any(r[x] for r in rows)] or [0]
    return [r[cols[0]:cols[-1] + 1] for r in rows]


def text_bitmap(s, scale=1):
    """Glyph shapes of s side by side (1 px gap, 3 px per space), scaled by an integer factor."""
    parts = []
    for c in s:
        g = [[0] * 3 for _ in range(7)] if c == ' ' else glyph(ord(c))
        parts.append(g)
    rows = [sum(([v for v in g[y]] + [0] for g in parts), [])[:-1] for y in range(7)]
    return [[v for v in r for _ in range(scale)] for r in rows for _ in range(scale)]


# ---- sprites ----------------------------------------------------------------------------------
def sprite(palettes, frames, anims=None, pivot=0):
    """palettes: list of colours (one per palette) or of colour lists (colour c of each palette).
    frames: list of (bitmap, dx, dy) or (bitmap, dx, dy, c), drawn in colour c (default 0) of the
    palette. Identical bitmaps of one colour share one module. anims default: one per frame."""
    pals = [p if isinstance(p, list) else [p] for p in palettes]
    assert all(len(p) == len(pals[0]) for p in pals)
    mods, mod_index, fr = [], {}, []
    for bm, dx, dy, *c in frames:
        c = c[0] if c else 0
        assert c < len(pals[0])
        key = (tuple(tuple(r) for r in bm), c)
        if key not in mod_index:
            mod_index[key] = len(mods)
            mods.append((bm, c))
        fr.append((mod_index[key], dx, dy))
    if anims is None:
        anims = [[i] for i in range(len(frames))]
    out = u8(len(pals)) + u8(len(pals[0])) + b''.join(u32(0xFF000000 | c) for p in pals for c in p)
    out += u16(len(mods))
    for bm, c in mods:
        h, w = len(bm), len(bm[0])
        assert 0 < w < 256 and 0 < h < 256
        bits = [v for r in bm for v in r]
        data = bytearray((len(bits) + 7) // 8)
        for i, v in enumerate(bits):
            if v:
                data[i >> 3] |= 0x80 >> (i & 7)
        out += u8(w) + u8(h) + u8(c) + bytes(data)
    out += u16(len(fr)) + b''.join(u16(m) + s16(dx) + s16(dy) for m, dx, dy in fr)
    out += u16(len(anims)) + b''.join(u8(len(a)) + b''.join(u16(f) for f in a) for a in anims)
    return out + s16(pivot)


WHITE, BLACK = 0xFFFFFF, 0x000000
SMALL = (fill(6, 6), 0, 0)


def font_sprite():
    # palette 0 black (the code paints white, yellow and light panels behind text),
    # 1 red highlight, 3 orange blink (the "press a key" prompts, on black and on the backdrop).
    # The game builds palettes 0-2 only, and a palette never built is drawn in the nearest built
    # one below it, so 2 carries the blink colour too.
    # Pivot 11: a line cell 11 high (7 of glyphs, 4 below them), where BOTTOM-anchored text
    # sits (the title prompt, anchored BOTTOM at y 140, in its black box at y 129-135).
    return sprite([0x000000, 0xD00000, 0xFF7000, 0xFF7000], [(glyph(c), 0, 0) for c in GLYPH_CODES], [[0]],
                  pivot=11)


def hud_sheet():
    # colour 0 navy (labels, digits), 1 red (progress fill, markers)
    red = 1
    f = [(fill(8, 7), 0, 0) for _ in range(42)]
    # labels in a 3x5 hand: "LAP" at x 41 before the lap digit at 57, "POS" at x 1 before 20
    small = {'L': '44447', 'A': '25755', 'P': '65644', 'O': '75557', 'S': '74717'}   # rows, 3 bits
    tiny = lambda s: [sum(([(int(small[c][y]) >> (2 - x)) & 1 for x in range(3)] + [0] for c in s), [])[:-1]
                      for y in range(5)]
    f[0], f[1] = (tiny('LAP'), 0, 1), (tiny('POS'), 0, 1)
    for d in range(10):                                   # digit n is frame 2 + n
        f[2 + d] = (text_bitmap(str(d)), 0, 0)
    # in-race help arrows (anims 1, 2 at y 110, beside the page digit drawn from y 110)
    f[12], f[13] = (arrow(6, 9, False), -3, -1), (arrow(6, 9, True), -3, -1)
    f[14], f[38], f[39] = (text_bitmap('/'), 0, 0), (arrow(4, 7, False), -2, 0), (arrow(4, 7, True), -2, 0)
    for p in range(4):                                    # race position 1..4
        f[16 + p] = (text_bitmap(str(p + 1)), 0, 0)
    for i, s in enumerate(['1', '2', '3', 'GO']):         # countdown 26..29, centred on (64, 80)
        bm = text_bitmap(s, 4)
        f[26 + i] = (bm, -len(bm[0]) // 2, -len(bm) // 2)
    # boost bar drawn at (12, 154): the frame around x 17..48, y 147..152, the fill clipped to
    # x 18.., y 148..151
    f[30], f[31] = (box(32, 6), 5, -7), (fill(30, 4), 6, -6, red)
    f[34], f[35], f[37] = (fill(4, 4), -2, -2, red), (fill(4, 4), -2, -2, red), (box(5, 5), -2, -2)
    f[36] = (fill(2, 92), 0, 0)                           # progress strip of modes 4/5
    f[41] = (labelled_box(64, 13, 'FINISH'), 0, 0)        # result panel emblem at y 30, above the text at y 44
    return sprite([[0x000060, 0xC00000]], f, [[12, 38], [12, 38], [13, 39]])


def car_sprite(colors):
    body = (car_shape(30, 16), -15, -16)
    return sprite(colors, [body] * 8, [[k, k] for k in range(8)])


def pack8():
    fx = sprite([0xFF8000, 0x505050], [(fill(8, 6), -4, -6)] * 10, [[i, i] for i in range(10)])
    cols = [0xD02020, 0x2040E0, 0x20A020, 0xE0C000, 0x8020C0]
    cars = [car_sprite(cols[i:] + cols[:i]) for i in range(5)]
    spare = sprite([0x808080], [SMALL], [[0]])
    post = sprite([0xF0F0F0], [(fill(8, 24), -4, -24)], [[0]])          # roadside object kind 0
    throw = sprite([0x402000, 0x804000], [(fill(10, 20), -5, 0), (fill(40, 4), 0, 0), (fill(4, 4), -2, -2),
                                         (fill(4, 4), -2, -2)], [[3, 2, 3, 2]], pivot=98)
    road = sprite([0x707070, 0x686868, 0x7A7A7A], [(fill(64, 16), 0, 0)], [[0]])
    return [fx] + cars + [post, spare, hud_sheet(), throw, road]


def labelled_box(w, h, text, scale=1):
    t = text_bitmap(text, scale)
    return overlay(box(w, h), t, (w - len(t[0])) // 2, (h - len(t)) // 2)


LOCK = [[0, 1, 1, 1, 0], [1, 0, 0, 0, 1], [1, 0, 0, 0, 1]] + [[1] * 5] * 4 + [[1, 1, 0, 1, 1], [1] * 5]


def pack11():
    # header sheet: colour 0 header gold, 1 dark blue marks, 2 green "open" mark, 3 red race marker
    dark, green, red = 1, 2, 3
    icons = [(labelled_box(20, 20, ch), 0, 0, dark) for ch in 'RTDJVCKW']   # 1 + game mode
    hdr = sprite([[0xE0B020, 0x203870, 0x20A020, 0xD00000]],
                 [(fill(128, 20), 0, 0)] + icons
                 + [(fill(5, 5), 14, 1, green), SMALL, (LOCK, 0, -1, dark),
                    (box(22, 22), -1, -1, red), (box(24, 24), -2, -2, red),
                    (arrow(6, 9, False), 0, 0, dark), (arrow(6, 9, False), -2, 0, dark),
                    (tri(9, 5, True), -4, -4, dark), (tri(9, 5, False), -4, 1, dark)],
                 [[12, 13], [14, 15], [16], [17]])
    # frame 9 marks a race that is open, 11 is the lock of a closed cup, 12/13 the blinking frame
    # on the chosen race, 14/15 a blinking pointer, 16/17 the main menu's up/down marks (drawn at
    # y 33 and 88, above and below the rows centred at 43 and 83)
    stages = sprite([0x306090], [(box(102, 44), 0, 0)] + [(bm, (102 - len(bm[0])) // 2, 8) for bm in
                                                          (text_bitmap(str(i + 1), 4) for i in range(3))])
    cars = [sprite([c, WHITE], [(car_shape(78, 40), 0, 0)]) for c in (0xD02020, 0x2040E0, 0x20A020, 0xE0C000)]
    # car-select backdrop below the header (drawn at y 10, so it starts 10 pixels down)
    return ([sprite([0x4070B0], [(fill(128, 74), 0, 10)])] + cars + [sprite([0x808080], [SMALL])]
            + [sprite([0x306090], [(box(60, 45), 0, -5)]), stages, hdr])


def pack12():
    # backdrop and a lighter panel
    back = sprite([[0xC8D8F0, 0xE4ECF8]], [(fill(128, 160), 0, 0), (fill(118, 120), 0, 0, 1)])
    # colour 0 white (highlight, panels), 1 dark blue (row frames, arrows)
    dark = 1
    ui = [(fill(104, 18), 0, 4),                          # 0 highlight: drawn 13-15 px above a row's centre
          (box(92, 13), 0, 3, dark),                      # 1 row frame: drawn 10 px above a row's centre
          (box(118, 100), 0, 0, dark), (arrow(6, 9, False), -6, -4, dark),
          SMALL, SMALL, SMALL, SMALL, (fill(116, 118), 0, 0), (fill(122, 40), 0, 0), (fill(122, 20), 0, 0),
          # 11-14 blinking side arrows, drawn 6-7 px above the centre of a name (race card y 70,
          # name at 77; car choice y 79, name from 81)
          (arrow(6, 9, False), -3, 2, dark), (arrow(4, 7, False), -2, 3, dark), (arrow(6, 9, True), -3, 2, dark),
          (arrow(4, 7, True), -2, 3, dark)]
    keys = sprite([0x000060], [(text_bitmap('OK'), 2, 2), (text_bitmap('BACK'), 2, 2)])
    return [back, sprite([[WHITE, 0x203870]], ui, [[11, 12], [13, 14]]), keys]


# ---- tracks -------------------------------------------------------------------------------------
def seg(curve=0, hill=0, lanes=0, jump=0, word=0, side=0):
    return (curve, hill, lanes, jump, word, side)


def group(segs):
    """u16 n, n x {u16 packed angles+lanes, s16 jump angle, s16 left, s16 right}, n x u16 word, n x u8 side."""
    out = u16(len(segs))
    for c, h, l, j, w, s in segs:
        out += u16(((c & 31) << 11) | ((h & 31) << 6) | l) + s16(j) + s16(-2000 if j else 0) + s16(2000 if j else 0)
    return out + b''.join(u16(w) for *_, w, s in segs) + b''.join(u8(s) for *_, s in segs)


WALL = 0x40                                              # side byte: walls of style 0
HILL = [3, 6, 6, 3, 0, -3, -6, -6, -3]                   # pitch in degrees, steps of 3 (no crest jumps)
CIRCUIT = ([seg()] * 4 + [seg(4, side=WALL)] * 6 + [seg()] * 3 + [seg(hill=h) for h in HILL]
           + [seg(-5, side=WALL)] * 5 + [seg(word=0x1000), seg(), seg(word=0x1001), seg(), seg()])
# 32 segments, 320 m a lap; posts (object 0 right, 1 left) on the last straight
JUMP = ([seg()] * 12 + [seg(jump=90, word=0x7000 | 2000)] + [seg(hill=-9)] * 8 + [seg(hill=-5)] * 2
        + [seg(hill=h) for h in (3, 6, 9, 9, 9, 9, 9, 6, 3)])       # ramp at 12 (about 80 m at cruise)
CHECKPOINT = ([seg()] * 4 + [seg(3)] * 4 + [seg(word=0x6000 | 40)] + [seg()] * 5 + [seg(-3)] * 4
              + [seg(word=0x6000 | 40)] + [seg()] * 5)                   # 24 segments, two +5 s messages
BARRIER = 3                                              # lane byte: the walls are solid (cost condition)
RACE = [seg(lanes=BARRIER, side=WALL)] * 8 + CIRCUIT * 3   # mode 0: 1040 m a lap, room to pass both rivals,
                                                         # and a walled straight where a car can crash
TRIAL = [seg()] * 4 + [seg(4)] * 18 + [seg()] * 20       # mode 1: a slide through the bend earns the nitro
                                                         # that a boost on the last straight spends on the gap


def drift(n):
    """Mode 2: two bends of n segments a lap; a slide held through a bend lasts as long as the bend."""
    return [seg()] * 3 + [seg(3)] * n + [seg()] * 3 + [seg(-3)] * n + [seg()] * 2


GROUPS = [CIRCUIT, JUMP, CHECKPOINT, RACE, TRIAL, drift(25), drift(54)]


def stage_entry(stage):
    out = u8(8)
    for t in range(8):                                   # track t = game mode t
        g = 1 if t == 3 else 2 if t == 6 else 3 if t == 0 else 4 if t == 1 else 0
        if t == 2:                                       # drift: bends for 1000 points, 2000 in stage 2
            g = 5 if stage < 2 else 6
        out += (u8(t) + u16(30) + u16(40) + u16(50) + u8(g) + u8(stage) + u16(len(GROUPS[g]) * 10)
                + u8(0) + u8(40 + 50 * stage) + u8(100) + u8(0) + u16(0))
    sky, ground = [(0x88C8F8, 0x308030), (0xF0C890, 0x907040), (0xA0A8C8, 0x506070)][stage]
    out += u8(stage) + u8(40) + u8(16)                   # background entry, horizon offset, depth divisor
    out += rgb(sky) + rgb(ground) + rgb(0x909090) + rgb(0xB0B8C8) + rgb(0xB0B8C8)
    out += u16(4096) + u8(0) + u8(0) + u16(100) + u16(60) + u16(500)   # fog start, period, near/far fade
    out += rgb(0x50B050) + rgb(0x40A040) + bytes(3)      # ground stripes (even/odd), also HUD bottom
    out += u16(600) + u16(300) + bytes(6)                # road half width, shoulder
    out += u8(0x37) + rgb(WHITE) + bytes(19 + 6 + 12)    # 3 lanes
    out += u16(0) + u8(0) + u8(0) + u8(0) + u8(0)        # wall-block shading, 0 wall blocks
    # one object kind (the race code needs at least one): /8 slot 6 frame 0, no hit effect,
    # drawn 0 units up, 200 units wide; no shapes
    out += u16(1) + u8(6) + u8(0) + u8(255) + u8(255) + u16(0) + u16(200) + u16(0)
    out += u16(1) + u16(200) + u8(3) + rgb(0xC04040) + rgb(0xE0E0E0)   # wall style 0, both sides
    out += u16(2) + u8(0) + s16(1000) + u8(0) + s16(-1000) + u8(0)     # roadside posts right, left
    return out + b''.join(group(g) for g in GROUPS)


def car_record(c):
    gears = [60, 140 + 8 * c, 190 + 8 * c, 230 + 8 * c]  # km/h: brake, cruise, boost 1, boost 2
    # /11 picture (car 4 shares car 3's), /8 slot, not a dummy, braking, speed-blend rate (a boost reaches its
    # speed within its 5 s), gear speeds
    out = u8(min(c + 1, 4)) + u8(c + 1) + u8(0) + u16(30) + u16(300 + 10 * c) + b''.join(u16(g) for g in gears)
    out += u8(3) + u16(50) + u16(100) + u16(150)
    out += bytes([10, 10, 12, 1, 20, 30, 1, 1, 1])      # steer response, friction, range, -, width, length
    out += u8(2) + bytes([256 - 9] * 6 + [256 - 4] * 6) + bytes([9] * 6 + [256 - 4] * 6)   # flame offsets
    out += struct.pack('<i', 0) + u8(4) + rgb(0xD02020) + rgb(0x2040E0) + rgb(0x20A020) + rgb(0xE0C000)
    return out + u16(100 + 10 * c) + u8(3) + u8(3) + u8(3) + u16(0) + u16(0) + u8(0)


def midi(notes):
    """Format 0, 96 ticks per quarter at 120 bpm: two quarters = one second."""
    ev = b'\x00\xc0\x00'
    for n in notes:
        ev += b'\x00\x90' + bytes([n, 90]) + b'\x30\x80' + bytes([n, 0])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


# ---- texts --------------------------------------------------------------------------------------
def menu_texts():
    t = ['TEXT %d' % i for i in range(310)]
    def put(i, *ss):
        t[i:i + len(ss)] = ss
    put(0, 'PRESS A KEY', 'EXTRA SCREEN: PLACEHOLDER INFO TEXT', 'CUP MODE', 'FREE PLAY', 'QUICK RACE',
        'OPTIONS', 'HELP', 'CREDITS', 'TEXT 8', 'TEXT 9', 'EXIT')
    put(11, 'BACK', 'SOUND', 'TEXT 13', 'RESET PROGRESS', 'TEXT 15', 'MAIN MENU', 'EXTRA', 'TEXT 18',
        'EXTRA', 'EXTRA', 'SELECT CUP', 'BRONZE', 'SILVER', 'GOLD', ' OFF', ' ON')
    put(39, 'SELECT CAR', 'YES', 'NO', 'TEXT 42', 'RACE CARD', 'TEXT 44')
    put(45, 'RACE', 'TIME TRIAL', 'DRIFT SCORE', 'LONG JUMP', 'DUEL', 'CHASE', 'CHECKPOINTS', 'THROW')
    put(70, 'S')
    put(75, 'M')
    put(79, 'AIM: WIN EVERY CUP. EACH CUP HAS FIVE EVENTS.',
        'STEER WITH 4 AND 6. BOOST WITH 2 OR 5. BRAKE WITH 8.',
        'SLIDE IN BENDS WITH 1 AND 3 TO SCORE POINTS.',
        'RACE: FINISH FIRST. TIME TRIAL: BEAT THE TIME.',
        'LONG JUMP: HIT THE RAMP FAST. CHECKPOINTS: EACH GIVES MORE TIME.',
        'DUEL AND CHASE: BEAT ONE RIVAL. THROW: TIME YOUR RELEASE.')
    put(98, 'CUP COMPLETE', 'NO', 'YES', 'ARE YOU SURE?', 'ENABLE SOUND?', 'YES', 'TEXT 104', 'NO')
    put(111, 'RED CAR', 'BLUE CAR', 'GREEN CAR', 'YELLOW CAR', 'SPEED', 'BOOST', 'TEXT 117', 'TEXT 118',
        'GRIP', 'WEIGHT')
    for c in range(4):
        put(123 + 5 * c, str(2 + c), str(3 + c % 2), str(4 - c % 3), str(3 + c // 2), '')
    credits = ['CREDITS', '', 'VERSION ', '']
    for role in ['GAME DESIGN', 'PROGRAMMING', 'GRAPHICS', 'MUSIC AND SOUND', 'LEVEL DESIGN', 'TESTING',
                 'PRODUCTION', 'THANKS TO']:
        credits += [role, 'PLACEHOLDER NAME', '']
    credits += [''] * (120 - len(credits)) + ['THE END']
    put(160, *credits)
    put(281, 'PLAY THE CUPS IN ORDER', 'ANY OPEN RACE WITH ANY OPEN CAR', 'EXTRA INFO SCREEN',
        'SOUND AND RESET', 'HOW TO PLAY', 'WHO MADE IT', 'LEAVE THE GAME',
        'OPEN CUPS ONLY. FINISH A CUP TO OPEN THE NEXT.', 'LENGTH', 'LEVEL', 'BEST')
    put(295, 'EASY', 'MEDIUM', 'HARD', 'RACE, DRIFT, JUMP AND DUEL THROUGH THREE CUPS.',
        'WIN THE CUPS TO OPEN THE NEXT CUP AND NEW CARS.')
    put(303, 'NEXT CUP UNLOCKED', 'TEXT 304', 'ALL CUPS DONE. WELL DRIVEN!', 'CAR LOCKED', 'PLACEHOLDER',
        'TEST BUILD', 'GAME COMPLETE. THANK YOU FOR PLAYING.')
    assert len(t) == 310
    return t


def race_texts():
    t = ['TEXT %d' % i for i in range(75)]
    def put(i, *ss):
        t[i:i + len(ss)] = ss
    put(0, 'RIVAL', 'JUMP', 'TEXT 2', 'TEXT 3', 'SCORE', 'TEXT 5', 'NEXT RACE', 'MAIN MENU', 'PACE CAR',
        'LEFT', 'TIME', '1ST', '2ND', 'PACE CAR', 'RIVAL', 'RIVAL', 'RESUME', 'RESTART', 'SOUND', 'TEXT 19',
        'TEXT 20', 'MAIN MENU', 'HELP', 'EXIT GAME', ' OFF', ' ON', 'ARE YOU SURE?', 'NO', 'YES')
    put(33, 'YOU WIN!', 'YOU LOSE', 'RETRY')
    put(40, 'CHECKPOINT +5 S')
    put(47, 'S', 'M')
    put(52, 'KMH', 'CRASH! GET READY',
        'RACE: FINISH IN FIRST PLACE.', 'LONG JUMP: TAKE THE RAMP AT FULL SPEED.',
        'DRIFT SCORE: SLIDE IN BENDS WITH 1 AND 3.', 'LONGER SLIDES GIVE MORE POINTS.',
        'CHECKPOINTS: REACH THE END BEFORE TIME RUNS OUT.', 'EACH CHECKPOINT ADDS TIME.',
        'TIME TRIAL: STAY CLOSE TO THE PACE CAR.', 'FINISH WITHIN 5 S OF IT.',
        'CHASE: CATCH THE RIVAL.', 'DUEL: BEAT THE RIVAL.', 'STAY AHEAD TO THE LINE.',
        'THROW: PRESS 5 TO START THE SWING.', 'PRESS 5 AGAIN TO RELEASE.', 'THREE THROWS. SCORE 1000.',
        'PRESS 5 TO THROW', 'PRESS 5', 'GAP',
        'STEER 4 AND 6. BOOST 2 OR 5.', 'BRAKE 8. SLIDE 1 AND 3.', 'PAUSE WITH THE RIGHT SOFT KEY.',
        'CUP FINISHED')
    assert len(t) == 75
    return t


TIPS = ['TIP:', 'BOOST ON STRAIGHTS.', 'BRAKE BEFORE SHARP BENDS.', 'SLIDES SCORE POINTS.',
        'THE RAMP NEEDS SPEED.', 'STAY ON THE ROAD.', 'OFF ROAD IS SLOW.', 'WIN CUPS FOR NEW CARS.',
        'CHECKPOINTS ADD TIME.', 'WATCH THE RIVAL.', 'A CLEAN LAP IS FAST.', 'USE THE WHOLE ROAD.',
        'BOOST NEEDS NITRO.', 'CRASHES COST TIME.', 'STEER GENTLY.', 'LOOK AHEAD.',
        'EACH CUP HAS FIVE EVENTS.', 'THE HELP PAGES EXPLAIN KEYS.', 'SOUND IS IN OPTIONS.',
        'PAUSE ANY TIME.', 'BEST TIMES ARE SAVED.', 'HARD CUPS HAVE FAST RIVALS.', 'LAND STRAIGHT.',
        'THROW AT THE TOP OF THE SWING.', 'KEEP THE GAP SMALL.', 'FINISH FIRST TO WIN.',
        'THE LAST LAP COUNTS.', 'SHORT TRACKS, FAST RACES.', 'TRY ANOTHER CAR.', 'FREE PLAY: PICK ANY OPEN CAR.',
        'PRACTICE MAKES PERFECT.', 'HILLS HIDE THE ROAD.', 'WALLS MARK THE BENDS.', 'STAY CALM.',
        'HAVE FUN.', 'TIP 35']


def packs():
    metrics = bytes(4) + u16(1) + u16(7) + u16(1) + u16(4)   # spacing, glyph height, line gap, space
    cos_q = b''.join(s16(round(4096 * math.cos(i * 2 * math.pi / 2048))) for i in range(512))
    bgs = [png(128, 40, c) for c in (0x4A7040, 0x8A6A50, 0x5A6078)]
    return {
        1: [metrics, metrics, b'', cos_q],
        2: [stage_entry(s) for s in range(3)],
        3: [png(64, 32, 0x203060), png(120, 60, 0x902020)],
        4: bgs + [png(8, 8, 0xD00000)],
        5: [sprite([0x203060, 0x304080], [(fill(140, 176), 0, 0)])],
        6: [u8(7) + b'LOADING', text_table(menu_texts())],
        7: [text_table(race_texts()), text_table(TIPS)],
        8: pack8(),
        9: [font_sprite()],
        10: [midi(n) for n in ([60, 64], [72, 76], [55, 52], [], [], [62, 65], [64, 67], [57, 60], [67, 72])],
        11: pack11(),
        12: pack12(),
        13: [car_record(c) for c in range(5)],
    }


# ---- read-back check ---------------------------------------------------------------------------
class R:
    def __init__(self, b, p=0):
        self.b, self.p = b, p
    def get(self, fmt):
        v = struct.unpack_from('<' + fmt, self.b, self.p)
        self.p += struct.calcsize('<' + fmt)
        return v[0] if len(v) == 1 else v
    def skip(self, n):
        self.p += n


def read_container(data):
    n = struct.unpack_from('<I', data)[0]
    ends = struct.unpack_from('<%dI' % n, data, 4)
    h, prev, out = 4 + 4 * n, 0, []
    for e in ends:
        assert e - prev >= 1
        out.append(data[h + prev + 1:h + e])
        prev = e
    assert h + prev == len(data)
    return out


def read_table(e):
    r = R(e)
    n = r.get('H')
    offs = [r.get('H') for _ in range(n)]
    assert [r.get('H') for _ in range(n)] == offs
    base = r.p
    out = []
    for o in offs:
        ln = e[base + o]
        out.append(e[base + o + 1:base + o + 1 + ln].decode('utf-8'))
    return out


def read_sprite(e):
    r = R(e)
    p, c = r.get('B'), r.get('B')
    pals = [[r.get('I') for _ in range(c)] for _ in range(p)]
    mods = []
    for _ in range(r.get('H')):
        w, h, mc = r.get('B'), r.get('B'), r.get('B')
        r.skip((w * h + 7) // 8)
        assert mc < c
        mods.append((w, h))
    frames = [(r.get('H'), r.get('h'), r.get('h')) for _ in range(r.get('H'))]
    anims = []
    for _ in range(r.get('H')):
        anims.append([r.get('H') for _ in range(r.get('B'))])
    pivot = r.get('h')
    assert r.p == len(e) and p >= 1 and all(m < len(mods) for m, _, _ in frames)
    assert all(f < len(frames) for a in anims for f in a)
    return dict(pals=pals, mods=mods, frames=frames, anims=anims, pivot=pivot)


def read_stage(e):
    r = R(e)
    tracks = []
    for _ in range(r.get('B')):
        f = [r.get('B'), r.get('H'), r.get('H'), r.get('H'), r.get('B'), r.get('B'), r.get('H'), r.get('B'),
             r.get('B'), r.get('B')]
        r.skip(r.get('B') * 5)
        r.skip(r.get('H') * 4)
        tracks.append(f)
    lp0, _, view = r.get('B'), r.get('B'), r.get('B')
    r.skip(15 + 2 + 2)
    period, near, far = r.get('H'), r.get('H'), r.get('H')
    r.skip(9)
    half, shoulder = r.get('H'), r.get('H')
    r.skip(6)
    lanes = (r.get('B') >> 4) & 7
    r.skip(3 + 19 + 6 + 12 + 5)
    decor = r.get('B')
    r.skip(decor * 7)
    k = r.get('H'); r.skip(k * 8)
    c = r.get('H'); assert c == 0 and k >= 1
    w = r.get('H'); r.skip(w * 9)
    o = r.get('H'); r.skip(o * 3 + 1)
    groups = []
    while r.p < len(e):
        n = r.get('H')
        start = r.p
        r.skip(n * 11)
        words = struct.unpack_from('<%dH' % n, e, start + n * 8)
        sides = e[start + n * 10:start + n * 11]
        assert all((wd & 0xF000) in (0, 0x1000, 0x6000, 0x7000) for wd in words) and all(s in (0, 0x40) for s in sides)
        groups.append(n)
    assert view and period and near != 22 and lanes >= 1 and all(t[4] < len(groups) for t in tracks)
    assert len(tracks) >= 8 and all(t[5] < 150 for t in tracks)
    return dict(tracks=len(tracks), bg=lp0, half=half, lanes=lanes, groups=groups)


def check():
    names = {}
    for i in range(1, 14):
        with open(os.path.join(OUT, str(i)), 'rb') as fh:
            names[i] = read_container(fh.read())
    p = names
    assert len(p[1][3]) >= 1024 and struct.unpack_from('<h', p[1][3])[0] == 4096
    assert len(p[6][0]) == p[6][0][0] + 1
    tables = {'/6#1': read_table(p[6][1]), '/7#0': read_table(p[7][0]), '/7#1': read_table(p[7][1])}
    assert [len(tables[k]) for k in ('/6#1', '/7#0', '/7#1')] == [310, 75, 36]
    for s in sum(tables.values(), []):
        assert all(c == ' ' or c == '\n' or ord(c) in GLYPH_CODES for c in s), s
    sprites = {(k, i): read_sprite(e) for k in (5, 8, 9, 11, 12) for i, e in enumerate(p[k])}
    need = {(8, 8): 42, (8, 9): 4, (11, 8): 12, (11, 7): 4, (12, 0): 2, (12, 1): 11, (12, 2): 2, (9, 0): 134}
    for key, n in need.items():
        assert len(sprites[key]['frames']) >= n, key
    assert len(sprites[(8, 0)]['anims']) >= 9 and len(sprites[(9, 0)]['pals']) == 4
    assert sprites[(8, 10)]['mods'][0][0] >= 64 and sprites[(8, 10)]['mods'][0][1] >= 16
    assert len(sprites[(8, 10)]['pals']) >= 2
    stages = [read_stage(e) for e in p[2]]
    for e in p[13]:
        r = R(e)
        cell, slot, dummy = r.get('B'), r.get('B'), r.get('B')
        r.skip(12)
        k3 = r.get('B'); r.skip(2 * k3)
        spec = [r.get('B') for _ in range(9)]
        sparks = r.get('B'); r.skip(12 * sparks + 4)
        pal = r.get('B'); r.skip(3 * pal + 9)   # stats: u16 u8 u8 u8 u16 u16
        m = r.get('B'); r.skip(3 * m)
        assert r.p == len(e) and cell < 9 and slot not in (0, 8, 9, 10) and slot < 11 and dummy == 0
        assert k3 >= 1 and all(spec[:3]) and sparks == 2
    for i in (0, 1, 2, 5, 6, 7, 8):
        assert p[10][i][:4] == b'MThd'
    for i, e in enumerate(p[3] + p[4]):
        assert e[:8] == b'\x89PNG\r\n\x1a\n'
    for i in range(1, 14):
        print('/%-2d %2d entries %6d bytes' % (i, len(p[i]), os.path.getsize(os.path.join(OUT, str(i)))))
    print('stages', stages)
    print('ok: strings', {k: len(v) for k, v in tables.items()}, 'sprites', len(sprites))


def main():
    if '--check' in sys.argv:
        return check()
    os.makedirs(OUT, exist_ok=True)
    for i, entries in packs().items():
        with open(os.path.join(OUT, str(i)), 'wb') as fh:
            fh.write(container(entries))
    check()


if __name__ == '__main__':
    main()
