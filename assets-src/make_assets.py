#!/usr/bin/python3
"""Writes src/main/assets from the plain-text sources beside this script.

  tables.txt  -> data/levels.bin, data/data.bin   (GameData.loadLevels; /work/coord/data-format.md)
  strings.txt -> data/strings.bin                 (ResourceManager.strings)
  art.txt     -> data/anims.bin, data/tiles.bin, images/*.png (placeholder art)
  fonts       -> data/fonts.bin, fonts/*.png      (DejaVu from /usr/share/fonts)
  sounds      -> data/sounds.bin, sounds/*        (sine beeps)
Formats: README.md beside this script. Needs python3-pil (Debian) and fonts-dejavu-core.
"""
import math, os, re, struct, sys
from PIL import Image, ImageDraw, ImageFont

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'assets')
FONT_DIR = '/usr/share/fonts/truetype/dejavu/'
U = 2880  # units per base pixel

def s16(v): return struct.pack('>h', v)
def s32(v): return struct.pack('>i', v)
def sa(a): return s16(len(a)) + b''.join(s16(v) for v in a)
def ia(a): return s16(len(a)) + b''.join(s32(v) for v in a)
def i2(rows): return s16(len(rows)) + b''.join(ia(r) for r in rows)
def s2(rows): return s16(len(rows)) + b''.join(sa(r) for r in rows)
def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b

def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)

def lines(name):
    """Yields the token lists of a source file, comments ('#') and blank lines dropped."""
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        for line in f:
            toks = re.findall(r'"[^"]*"|[^\s#]+|#', line)
            if '#' in toks:
                toks = toks[:toks.index('#')]
            if toks:
                yield toks

# ---- strings -------------------------------------------------------------------------------
STRINGS = {}
for toks in lines('strings.txt'):
    STRINGS[int(toks[0])] = toks[1][1:-1] if len(toks) > 1 else ''
TEXT_INDEX = {}
for k in sorted(STRINGS):
    TEXT_INDEX.setdefault(STRINGS[k], k)

def num(t):
    """A number of tables.txt: 12, -1, 0x3, 12px (= 12*2880 units) or "text" (its strings index)."""
    if t.startswith('"'):
        return TEXT_INDEX[t[1:-1]]
    if t.endswith('px'):
        return int(t[:-2]) * U
    return int(t, 0)

# ---- tables.txt -> levels.bin, data.bin ----------------------------------------------------
def read_tables():
    tables, cur, entry = {}, None, None
    for toks in lines('tables.txt'):
        if toks[0].startswith('['):
            name = toks[0].strip('[]')
            cur = tables.setdefault(name, {'size': int(toks[1].rstrip(']')) if len(toks) > 1 else 0,
                                           'entries': {}})
            continue
        if toks[0].startswith('@'):
            entry = cur['entries'].setdefault(int(toks[0][1:]), [])
            toks = toks[1:]
            if not toks:
                continue
        entry.append(toks)
    return tables

def sine():
    return [int(round(math.sin(math.radians(i)) * 1000)) for i in range(360)]

def macro(toks):
    """Row shorthands of waveTables (ObjectLayer field/value pairs; x y w h in base pixels):
    text x y w h font align "T"  -> a text entry without box colours (align 0 left, 1 centre, 2 right)
    fill x y w h r g b           -> a shape filled with r g b, no outline (more pairs may follow)"""
    x, y, w, h = (num(t) * U for t in toks[1:5])
    if toks[0] == 'text':
        return [1, x, 2, y, 3, w, 4, h, 5, -1, 6, -1, 9, num(toks[6]), 10, 0, 11, num(toks[5]),
                12, num(toks[7])] + [num(t) for t in toks[8:]]
    r, g, b = (num(t) for t in toks[5:8])
    paint = [6, -1] if r == -1 else [6, r, 6, g, 6, b]
    return [1, x, 2, y, 3, w, 4, h, 5, -1] + paint + [num(t) for t in toks[8:]]

def flat(rows):
    """Joins the rows of a 1-D entry; 'sine', '*N' (length) and 'i:v' (sparse value) are special."""
    out = []
    for toks in rows:
        if toks[0] in ('text', 'fill'):
            out += macro(toks)
            continue
        for t in toks:
            if t == 'sine':
                out += sine()
            elif t.startswith('*'):
                out += [0] * (int(t[1:]) - len(out))
            elif ':' in t and not t.startswith('"'):
                i, v = t.split(':')
                out[int(i)] = num(v)
            else:
                out.append(num(t))
    return out

def table(tables, name, enc):
    t = tables.get(name, {'size': 0, 'entries': {}})
    count = max([t['size']] + [k + 1 for k in t['entries']])
    return s16(count) + b''.join(enc(t['entries'].get(k, [])) for k in range(count))

def make_data():
    t = read_tables()
    scene = lambda rows: sa([len(rows)] + flat(rows)) if rows else sa([])
    write('data/levels.bin', table(t, 'levels', scene))
    write('data/data.bin',
          table(t, 'spriteFrames', lambda r: sa(flat(r)))
          + table(t, 'pathTables', lambda r: ia(flat(r)))
          + table(t, 'waveTables', lambda r: i2([flat([row]) for row in r]))
          + s16(0) + s16(0) + s16(0))  # animTables, shortTablesA, shortTablesB: never read
    return t

# ---- images --------------------------------------------------------------------------------
COLOURS = {}
def colour(name):
    return COLOURS[name]

def pow2(n):
    p = 1
    while p < n:
        p *= 2
    return p

def region(x, y, w, h, tw, th):
    return [x * 0x4000 // tw, y * 0x4000 // th, (x + w) * 0x4000 // tw, (y + h) * 0x4000 // th]

WORD_FONT = None
def png(key, w, h, fill, shape='box', word='', outline=(0, 0, 0)):
    """One solid shape of w x h in a power-of-two PNG (transparent around it); returns its region."""
    tw, th = pow2(w), pow2(h)
    img = Image.new('RGBA', (tw, th), (0, 0, 0, 0))
    d = ImageDraw.Draw(img)
    box = [0, 0, w - 1, h - 1]
    if shape == 'oval':
        d.ellipse(box, fill=fill, outline=outline, width=2 if min(w, h) > 8 else 0)
    elif shape == 'round':
        d.rounded_rectangle(box, radius=min(w, h) // 5, fill=fill, outline=outline,
                            width=2 if min(w, h) > 8 else 0)
    else:
        d.rectangle(box, fill=fill, outline=outline if min(w, h) > 8 else None,
                    width=2 if min(w, h) > 8 else 0)
    if word:
        size = max(8, min(h // 2, 22))
        while size > 8 and d.textlength(word, font=ImageFont.truetype(FONT_DIR + 'DejaVuSans-Bold.ttf', size)) > w - 6:
            size -= 1
        f = ImageFont.truetype(FONT_DIR + 'DejaVuSans-Bold.ttf', size)
        d.text((w / 2, h / 2), word, font=f, fill=(255, 255, 255), anchor='mm',
               stroke_width=1, stroke_fill=(0, 0, 0))
    path = os.path.join(OUT, 'images', '%d.png' % key)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    img.save(path)
    return region(0, 0, w, h, tw, th)

# ---- art.txt -> anims.bin, tiles.bin -------------------------------------------------------
def make_art():
    anims, tiles = {}, {}
    for toks in lines('art.txt'):
        if toks[0] == 'colour':
            COLOURS[toks[1]] = tuple(int(toks[2][i:i + 2], 16) for i in (0, 2, 4))
            continue
        if toks[0] == 'tiles':  # tiles id w h colour: one plain tile that wraps (scene background)
            i, w, h = int(toks[1]), int(toks[2]), int(toks[3])
            tiles[i] = (w, h, colour(toks[4]))
            continue
        # anim id w h shape colour pressed-colour seqs word...
        i, w, h, shape, c1, c2, seqs = (int(toks[0]), int(toks[1]), int(toks[2]), toks[3],
                                        toks[4], toks[5], int(toks[6]))
        word = ' '.join(toks[7:]).strip('"')
        key = i * 10
        reg = png(key, w, h, colour(c1), shape, word)
        frames = [(key, reg)]
        if c2 != '-':  # a control: sequence 4 (GameBridge.placeObject(..., 4) on press) differs
            frames.append((key + 1, png(key + 1, w, h, colour(c2), shape, word, (255, 255, 255))))
        anims[i] = (w, h, seqs, frames)
    out = s16(max(anims) + 1)
    for i in range(max(anims) + 1):
        if i not in anims:
            out += ia([])
            continue
        w, h, seqs, frames = anims[i]
        out += ia([w, h]) + s16(seqs)
        for q in range(seqs):
            key, reg = frames[1] if q == 4 and len(frames) > 1 else frames[0]
            out += ia([1000, 1]) + s16(1) + ia([key, 0, 0, w, h]) + ia([0]) + s2([reg])
    write('data/anims.bin', out)
    make_tiles(tiles)
    return anims

def make_tiles(tiles):
    # id 0: the nine-slice menu frame (ItemList): 3x3 tiles of 16 px in one image; order of the
    # grid rows: bottom-left, bottom-right, top-left, top-right, left, right, top, bottom, inside.
    t = 16
    img = Image.new('RGBA', (64, 64), (0, 0, 0, 0))
    d = ImageDraw.Draw(img)
    d.rectangle([0, 0, 47, 47], fill=colour('frame'))
    d.rectangle([4, 4, 43, 43], fill=colour('panel'))
    os.makedirs(os.path.join(OUT, 'images'), exist_ok=True)
    img.save(os.path.join(OUT, 'images', '9000.png'))
    cells = [(0, 2), (2, 2), (0, 0), (2, 0), (0, 1), (2, 1), (1, 0), (1, 2), (1, 1)]  # (col,row)
    out = s16(max(tiles) + 1)
    out += ia([1, 9, t, t, 0, 0, 0, 0, 0, 0]) + i2([[k + 1] for k in range(9)])
    out += ia([1, t, t]) + ia([0] * 9) + s16(1) + ia([9000, 9, 0])
    out += s2([region(c * t, r * t, t, t, 64, 64) for c, r in cells])
    for i in range(1, max(tiles) + 1):
        if i not in tiles:
            out += ia([])
            continue
        w, h, fill = tiles[i]
        key = 9000 + i
        reg = png(key, w, h, fill, outline=fill)
        out += ia([1, 1, w, h, 0, 0, 0, 0, 0, 0]) + i2([[1]])
        out += ia([1, w, h]) + ia([0]) + s16(1) + ia([key, 1, 0]) + s2([reg])
    write('data/tiles.bin', out)

# ---- fonts ---------------------------------------------------------------------------------
# page key: (font file, pixel size, colour). Font id 1 is the "selected" menu font (renderers[1]).
PAGES = {0: ('DejaVuSans-Bold.ttf', 20, (255, 255, 255)),
         1: ('DejaVuSans-Bold.ttf', 20, (255, 220, 60)),
         2: ('DejaVuSans-Bold.ttf', 30, (255, 255, 255)),
         3: ('DejaVuSans-Bold.ttf', 20, (30, 30, 60))}
FONT_PAGE = lambda fid: fid if fid in PAGES else 0
FONT_KEY = 9100  # page image keys: one namespace with images/ (anim*10 (+1) would take 0..3)

def make_font_page(key):
    name, size, fill = PAGES[key]
    f = ImageFont.truetype(FONT_DIR + name, size)
    ascent, descent = f.getmetrics()
    lh = ascent + descent
    img = Image.new('RGBA', (512, 256), (0, 0, 0, 0))
    d = ImageDraw.Draw(img)
    rows, x, y = [], 0, 0
    for c in range(33, 127):
        w = int(math.ceil(f.getlength(chr(c))))
        if x + w + 1 > 512:
            x, y = 0, y + lh + 1
        d.text((x, y), chr(c), font=f, fill=fill + (255,))
        rows.append([c, 0, w, w, lh, 0] + region(x, y, w, lh, 512, 256))
        x += w + 1
    img.save(os.path.join(OUT, 'fonts', '%d.png' % (FONT_KEY + key)))
    space = int(math.ceil(f.getlength(' ')))
    return [FONT_KEY + key, space, space * 4, lh], rows

def make_fonts():
    os.makedirs(os.path.join(OUT, 'fonts'), exist_ok=True)
    pages = {k: make_font_page(k) for k in PAGES}
    out = s16(82)
    for fid in range(82):
        index, rows = pages[FONT_PAGE(fid)]
        out += ia(index) + i2(rows)
    write('data/fonts.bin', out)

# ---- strings.bin, sounds -------------------------------------------------------------------
def make_strings():
    count = max(268, max(STRINGS) + 1)
    write('data/strings.bin', s16(count) + b''.join(utf(STRINGS.get(i, '')) for i in range(count)))

# sound id: (group 0 effect / 1 music, notes in Hz, note length s); per id sounds.bin holds
# utf path, s16 group, s16 loop flag (ResourceManager.loadSounds)
SOUNDS = {5: (1, [262, 330, 392, 523], 0.25),   # menu tune (code 24)
          6: (1, [392, 330, 294, 262], 0.25)}   # level tune (code 44)

def pcm(notes, length, rate=22050):
    out = bytearray()
    for hz in notes:
        n = int(rate * length)
        for i in range(n):
            env = min(1.0, (n - i) / (rate * 0.02), i / (rate * 0.005))
            out += struct.pack('<h', int(8000 * env * math.sin(2 * math.pi * hz * i / rate)))
    return bytes(out)

def wav(data, rate=22050):
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt '
            + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate * 2, 2, 16)
            + b'data' + struct.pack('<I', len(data)) + data)

def make_sounds():
    count = max(SOUNDS) + 1
    out = s16(count)
    for i in range(count):
        if i not in SOUNDS:
            out += utf('') + s16(0) + s16(0)
            continue
        group, notes, length = SOUNDS[i]
        data = pcm(notes, length)
        path = 'sounds/%d.%s' % (i, 'wav' if group else 'pcm')
        write(path, wav(data) if group else data)
        out += utf(path) + s16(group) + s16(group)  # loop flag: the tunes repeat
    write('data/sounds.bin', out)

# ---- self-check against SceneController.java (spawners) and the loaders' fixed overlays --------
LOADER_WAVES = {0: {1: 18}, 1: {2: 19}, 2: {1: 20, 2: 21, 3: 22, 4: 23},
                3: {2: 24, 4: 25, 5: 26, 7: 27, 9: 28, 10: 29}, 4: {5: 30, 6: 31},
                5: {6: 32, 12: 33, 13: 34, 14: 35}, 6: {1: 36, 2: 17, 3: 37, 4: 30, 5: 35}}
KIND = {'create': 0, 'createWithPath': 2, 'createPositioned': 3}

def check(t, anims):
    src = os.path.join(HERE, '..', 'src', 'main', 'java', 'app', 'SceneController.java')
    if not os.path.exists(src):
        return
    objs = {}  # (kind, id) -> (sprite frame, path table, wave table)
    for m in re.finditer(r'case (-?\d+):\s+GameData\.scratchId = sprites\.addSprite\(MapSection\.'
                         r'(\w+)\(GameData\.spriteFrames\[(\d+)\]([^;]*);(\s+if \(\w+\) \{\s+sprites\.'
                         r'getSpriteLayer\(GameData\.scratchId\)\.apply\(GameData\.waveTables\[(\d+))?',
                         open(src).read()):
        pt = re.search(r'pathTables\[(\d+)\]', m.group(4))
        objs[KIND[m.group(2)], int(m.group(1))] = (int(m.group(3)), pt and int(pt.group(1)),
                                                   m.group(6) and int(m.group(6)))
    sf, pts, wts = (t[n]['entries'] for n in ('spriteFrames', 'pathTables', 'waveTables'))
    for n, rows in t['levels']['entries'].items():
        for pos, rec in enumerate(flat([r]) for r in rows):
            where = 'scene %d pos %d %s' % (n, pos, rec)
            assert (rec[0], rec[1]) in objs, where + ': no such spawner'
            f, pt, wt = objs[rec[0], rec[1]]
            assert f in sf, where + ': spriteFrames[%d] missing' % f
            assert rec[0] != 3 or rec[1] in anims, where + ': no anim'
            assert pt is None or pt in pts, where + ': pathTables[%d] missing' % pt
            for w in [wt] * (rec[-1] == 1 and rec[0] > 0) + [LOADER_WAVES[n].get(pos)]:
                if w is not None:
                    assert pt is not None and w in wts, where + ': waveTables[%d] / overlay missing' % w
                    types, given = flat(pts[pt]), flat([wts[w][0]])
                    texts = [e for e, row in zip(given, wts[w][1:]) if 12 in flat([row])[::2]]
                    assert max(given) < len(types), where + ': wave %d entry out of range' % w
                    assert all(e in texts for e, ty in enumerate(types) if ty == 4), \
                        where + ': wave %d leaves a text entry without text' % w
    assert len(flat(pts[26])) >= 174 and len(sine()) == 360

if __name__ == '__main__':
    import shutil
    for d in ('images', 'fonts', 'sounds'):  # no stale files of removed art
        shutil.rmtree(os.path.join(OUT, d), ignore_errors=True)
    make_strings()
    tables = make_data()
    anims = make_art()
    make_fonts()
    make_sounds()
    check(tables, anims)
    print('assets written to', os.path.normpath(OUT))
