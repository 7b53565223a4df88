#!/usr/bin/env python3
"""Writes the app's Android resources (src/main/res) from the resource inventory.

Input:  /work/shared/inventory/resources.md and resources.tsv (every R.<type>.<name> the code
        uses, with the layouts, the looked-up ids and the view types the code casts to), plus the
        Java sources themselves (parent LayoutParams casts, BottomSheetBehavior.from, nested
        findViewById) so that each view sits in the parent the code expects.
Output: res/layout, res/menu, res/anim, res/drawable, res/mipmap-mdpi, res/xml and
        res/values/<kind>_<part>.xml, the values split per part of the app by the source files
        that use them (a value used by several parts goes to "common").

A file that already exists is left alone (it may have been edited by hand) unless --force is
given. The run ends with a check: every R.<type>.<name> in the Java/Kotlin sources must be
defined by the resources on disk.

Usage: tools/gen-res.py [--force] [--inventory DIR] [--res DIR]
"""
import argparse
import colorsys
import glob
import hashlib
import os
import re
import struct
import sys
import zlib
from collections import OrderedDict, defaultdict

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, 'src', 'main', 'java')
PKG = 'belnolor.belnolor'
ANDROID_NS = 'http://schemas.android.com/apk/res/android'
APP_NS = 'http://schemas.android.com/apk/res-auto'
LOCAL_URL = 'http://127.0.0.1:18080'

# ----------------------------------------------------------------------------------------------
# parts
# ----------------------------------------------------------------------------------------------
HOME_SUB = {'adapters': 'home', 'persistence': 'home', 'search': 'home', 'favorites': 'home',
            'nearbyStops': 'home', 'routes': 'routes', 'trip': 'trip', 'payment': 'trip',
            'navigation': 'account', 'promotion': 'explore', 'park': 'parking',
            'Micromobility': 'parking'}
TOP = {'pickMaps': 'home', 'pickPlaces': 'home', 'routes': 'routes', 'trip': 'routes',
       'travelCards': 'travelcards', 'myCascais': 'travelcards', 'onBoarding': 'account',
       'profile': 'account', 'explore': 'explore', 'travels': 'explore', 'rockInRio': 'explore'}


def part_of(path):
    path = path.replace('\\', '/')
    if path.startswith('com/') or path.startswith('app/'):
        return 'trip'
    pre = 'belnolor/belnolor/'
    if not path.startswith(pre):
        return 'common'
    segs = path[len(pre):].split('/')
    if len(segs) == 1:
        return 'home'
    if segs[0] == 'home':
        if len(segs) == 2:
            return 'home'
        return HOME_SUB.get(segs[1], 'home')
    return TOP.get(segs[0], 'common')


def part_for(files):
    parts = {part_of(f) for f in files}
    return parts.pop() if len(parts) == 1 else 'common'


# ----------------------------------------------------------------------------------------------
# small helpers
# ----------------------------------------------------------------------------------------------
def xesc(s):
    return s.replace('&', '&amp;').replace('<', '&lt;').replace('>', '&gt;').replace('"', '&quot;')


def resesc(s):
    """Escape a text for a <string>/<item> value."""
    s = xesc(s).replace("'", "\\'")
    if s[:1] in ('@', '?'):
        s = '\\' + s
    return s


ABBR = {'msg': 'message', 'btn': 'button', 'desc': 'description', 'tv': '', 'iv': '',
        'pwd': 'password', 'num': 'number', 'nr': 'number', 'opt': 'option', 'img': 'image'}


def words(name):
    name = re.sub(r'([a-z0-9])([A-Z])', r'\1 \2', name)
    return [w for w in re.split(r'[_\s]+', name) if w]


def humanize(name, expand=True):
    ws = [w.lower() for w in words(name)]
    if expand:
        ws = [ABBR.get(w, w) for w in ws]
    ws = [w for w in ws if w]
    if not ws:
        return name
    s = ' '.join(ws)
    return s[0].upper() + s[1:]


def h(name, mod):
    return int(hashlib.md5(name.encode()).hexdigest()[:8], 16) % mod


def hexcolor(r, g, b, a=255):
    if a == 255:
        return '#%02X%02X%02X' % (r, g, b)
    return '#%02X%02X%02X%02X' % (a, r, g, b)


def hls_rgb(hue, light, sat):
    r, g, b = colorsys.hls_to_rgb(hue / 360.0, light, sat)
    return int(r * 255), int(g * 255), int(b * 255)


# ----------------------------------------------------------------------------------------------
# colours
# ----------------------------------------------------------------------------------------------
SCALE_HUE = {'basic': (0, 0.0), 'neutral': (220, 0.08), 'primary': (265, 0.55),
             'danger': (4, 0.75), 'success': (140, 0.55), 'warning': (40, 0.9),
             'info': (210, 0.7), 'second': (175, 0.6), 'secondary': (175, 0.6)}
LIGHT = {25: 0.97, 50: 0.95, 100: 0.90, 200: 0.80, 300: 0.70, 400: 0.60, 500: 0.50, 600: 0.42,
         700: 0.34, 800: 0.26, 900: 0.18}
FIXED_COLORS = {
    'whitecolor': '#FFFFFF', 'white': '#FFFFFF', 'black': '#000000', 'transparent': '#00000000',
    'transparentcolor': '#00000000', 'red': '#E53935', 'grey': '#9E9E9E', 'greycolor': '#9E9E9E',
    'greytcolordarker': '#616161', 'lightgreycolor': '#E0E0E0', 'background': '#F5F5F5',
    'colorprimary': '#5E35B1', 'colorprimarydark': '#4527A0', 'colorprimarydark70': '#B34527A0',
    'coloraccent': '#00897B', 'informationgreen': '#43A047', 'informationred': '#E53935',
    'informationyellow': '#FDD835', 'cascais_card_green': '#2E7D32',
    'explore_shadow_color': '#33000000', 'color_opacity_button_background': '#1F5E35B1',
    'ic_mobicascais_tests_launcher_background': '#26A69A', 'primary_600_orange': '#FB8C00',
    'text_color_default': '#212121', 'text_color_hint': '#8A8A8A', 'text_color_disabled': '#BDBDBD',
    'text_color_disabled_opacity_50': '#80BDBDBD', 'text_color_alternative': '#FAFAFA',
    'text_color_accent_link': '#1E88E5', 'text_edit_color_from_to': '#424242',
    'transparent_basic': '#00000000',
}


def color_value(name):
    n = name.lower()
    if n in FIXED_COLORS:
        return FIXED_COLORS[n]
    m = re.match(r'transparent_(basic|danger|info|primary|success|warning)_(\d+)$', n)
    if m:
        base = color_value(m.group(1) + '_500') if m.group(1) != 'basic' else '#000000'
        alpha = int(int(m.group(2)) * 255 / 100)
        return '#%02X%s' % (alpha, base[1:])
    m = re.match(r'([a-z]+)_(\d+)(_default|_opacity|_)?(?:_\w+)?$', n)
    if m and m.group(1) in SCALE_HUE and int(m.group(2)) in LIGHT:
        hue, sat = SCALE_HUE[m.group(1)]
        r, g, b = hls_rgb(hue, LIGHT[int(m.group(2))], sat)
        if m.group(3) == '_':
            r, g, b = hls_rgb(hue + 8, LIGHT[int(m.group(2))], sat)
        if m.group(3) == '_opacity':
            return hexcolor(r, g, b, 0x80)
        return hexcolor(r, g, b)
    r, g, b = hls_rgb(h(n, 360), 0.45, 0.6)
    return hexcolor(r, g, b)


def rgb_of(hexc):
    hexc = hexc.lstrip('#')
    if len(hexc) == 8:
        return int(hexc[2:4], 16), int(hexc[4:6], 16), int(hexc[6:8], 16), int(hexc[0:2], 16)
    return int(hexc[0:2], 16), int(hexc[2:4], 16), int(hexc[4:6], 16), 255


COLOR_WORDS = [('purple', 270, 0.45), ('violet', 270, 0.45), ('blue', 210, 0.45),
               ('green', 130, 0.38), ('red', 2, 0.48), ('orange', 30, 0.5), ('yellow', 52, 0.5),
               ('grey', 0, 0.55), ('gray', 0, 0.55), ('dark', 0, 0.25), ('white', 0, 0.96),
               ('black', 0, 0.1), ('success', 130, 0.38), ('danger', 2, 0.48)]


def art_color(name):
    """A distinct readable colour for a placeholder picture, hinted by the name."""
    n = name.lower()
    for word, hue, light in COLOR_WORDS:
        if word in n:
            sat = 0.0 if word in ('grey', 'gray', 'dark', 'white', 'black') else 0.65
            if word in ('grey', 'gray', 'dark'):
                hue, sat = h(n, 360), 0.12
            return hls_rgb(hue, light, sat) + (255,)
    return hls_rgb(h(n, 360), 0.45 + h(n + 'l', 20) / 100.0, 0.65) + (255,)


# ----------------------------------------------------------------------------------------------
# PNG (zlib/struct only)
# ----------------------------------------------------------------------------------------------
def png_bytes(w, hgt, rgba, shape='circle'):
    r, g, b, a = rgba
    rows = []
    cx, cy, rad = (w - 1) / 2.0, (hgt - 1) / 2.0, min(w, hgt) / 2.0 - 0.5
    for y in range(hgt):
        row = bytearray([0])
        for x in range(w):
            inside = True
            if shape == 'circle':
                inside = (x - cx) ** 2 + (y - cy) ** 2 <= rad * rad
            row += bytes((r, g, b, a)) if inside else b'\x00\x00\x00\x00'
        rows.append(bytes(row))
    raw = b''.join(rows)

    def chunk(typ, data):
        c = struct.pack('>I', len(data)) + typ + data
        return c + struct.pack('>I', zlib.crc32(typ + data) & 0xffffffff)

    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, hgt, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


# ----------------------------------------------------------------------------------------------
# inventory parsing
# ----------------------------------------------------------------------------------------------
class Layout:
    def __init__(self, name):
        self.name = name
        self.uses = []          # "used:" lines
        self.ids = OrderedDict()  # id -> {'types': [..], 'refs': str}
        self.containers = []    # ids of fragment containers (add/replace)
        self.fragments = OrderedDict()  # id -> fragment class (static)
        self.radios = []        # RadioButtons not looked up
        self.root_type = None

    def files(self):
        out = set()
        for u in self.uses:
            for m in re.finditer(r'\(([\w/]+\.(?:java|kt)):\d+\)', u):
                out.add(os.path.basename(m.group(1)).split('.')[0])
        return out


def parse_md(path):
    text = open(path, encoding='utf-8').read().split('\n')
    sec = None
    layouts = OrderedDict()
    cur = None
    data = {'strings': OrderedDict(), 'plurals': OrderedDict(), 'arrays': OrderedDict(),
            'styles': OrderedDict(), 'color': OrderedDict(), 'dimen': OrderedDict(),
            'integer': OrderedDict(), 'anim': OrderedDict(), 'menu': OrderedDict(),
            'drawable': OrderedDict(), 'mipmap': OrderedDict(), 'unattributed': [],
            'menuitems': defaultdict(set)}
    sub = None
    for line in text:
        if line.startswith('## '):
            sec = line[3:5]
            cur = None
            sub = None
            continue
        if sec == 'a.':
            m = re.match(r'### layout/(\w+)$', line)
            if m:
                cur = layouts.setdefault(m.group(1), Layout(m.group(1)))
                continue
            if line.startswith('### Lookups not attributable'):
                cur = None
                sub = 'unattr'
                continue
            if cur is None:
                if sub == 'unattr':
                    m = re.match(r'- `(\w+)` \(([^)]*)\) in `([^`]*)`.* type=`([^`]*)`', line)
                    if m:
                        data['unattributed'].append((m.group(1), m.group(2), m.group(3), m.group(4)))
                continue
            if line.startswith('- used:'):
                cur.uses.append(line)
                m = re.search(r'root type: `([\w.]+)', line)
                if m:
                    cur.root_type = m.group(1).split('.')[-1] if m.group(1).startswith('android.') else m.group(1)
                continue
            m = re.match(r'  - `(\w+)`: `([^`]+)`(.*)$', line)
            if m:
                e = cur.ids.setdefault(m.group(1), {'types': [], 'refs': ''})
                e['types'].append(m.group(2))
                e['refs'] += m.group(3)
                continue
            m = re.match(r'  - `(\w+)` \(not looked up\): (.*)$', line)
            if m:
                ident, rest = m.group(1), m.group(2)
                fm = re.search(r'android:name="([\w.$]+)"', rest)
                if fm:
                    cur.fragments[ident] = fm.group(1)
                elif rest.startswith('RadioButton'):
                    cur.radios.append(ident)
                else:
                    cur.containers.append(ident)
                continue
        elif sec == 'b.':
            if line.startswith('### '):
                sub = line[4:]
                continue
            if sub and sub.startswith('menu-item'):
                m = re.match(r'- `(\w+)` .*menu\(s\) inflated in same class: (.*)$', line)
                if m:
                    for mn in re.findall(r'\b(\w+)\b', m.group(2)):
                        data['menuitems'][mn].add(m.group(1))
        elif sec == 'd.':
            if line.startswith('### '):
                sub = line[4:].split(' ')[0]
                continue
            m = re.match(r'\| (\w+) \| (\d+) \| ([\d,]*) \| (.*?) \| (.*?) \| (.*?) \|$', line)
            if m and m.group(1) != 'name':
                fmt = max([int(x) for x in m.group(3).split(',') if x] or [0])
                rec = {'fmt': fmt, 'cmp': m.group(4).strip(), 'flags': m.group(5).strip(),
                       'via': m.group(6).strip()}
                data['plurals' if sub == 'plurals' else 'strings'][m.group(1)] = rec
        elif sec == 'e.':
            m = re.match(r'- `(\w+)`: (.*)$', line)
            if m:
                data['arrays'][m.group(1)] = m.group(2)
        elif sec == 'f.':
            m = re.match(r'- `(\w+)` \(\d+ uses\): (.*)$', line)
            if m:
                data['styles'][m.group(1)] = m.group(2)
        elif sec == 'g.':
            m = re.match(r'### (\w+)', line)
            if m:
                sub = m.group(1)
                continue
            if sub == 'menu':
                m = re.match(r'- `(\w+)`: (.*)$', line)
                if m:
                    items = re.search(r'item ids handled in those classes: (.*)$', m.group(2))
                    data['menu'][m.group(1)] = [i.strip() for i in items.group(1).split(',')] if items else []
                continue
            m = re.match(r'- `(\w+)` \((\d+)\): (.*)$', line)
            if m and sub in data:
                data[sub][m.group(1)] = m.group(3)
    return layouts, data


def parse_tsv(path):
    files = defaultdict(set)
    rows = defaultdict(list)
    with open(path, encoding='utf-8') as f:
        next(f)
        for line in f:
            cols = line.rstrip('\n').split('\t')
            if len(cols) < 3:
                continue
            files[(cols[0], cols[1])].add(cols[2])
            rows[(cols[0], cols[1])].append(cols[3] if len(cols) > 3 else '')
    return files, rows


# ----------------------------------------------------------------------------------------------
# source scan: parents the code needs (LayoutParams casts, BottomSheetBehavior.from, nesting)
# ----------------------------------------------------------------------------------------------
PARENT_TYPES = {'CoordinatorLayout', 'LinearLayout', 'RelativeLayout', 'ConstraintLayout',
                'FrameLayout', 'AppBarLayout', 'CollapsingToolbarLayout'}


def scan_sources():
    """Returns {file_basename: {'parent': {id: type}, 'sheet': {id: behaviorFQN},
    'nest': [(parent_id, child_id)]}}."""
    out = {}
    for d, _, fs in os.walk(SRC):
        for f in fs:
            if not f.endswith('.java'):
                continue
            src = open(os.path.join(d, f), encoding='utf-8', errors='replace').read()
            base = f.split('.')[0]
            var_ids = defaultdict(set)
            for m in re.finditer(r'(?:this\.)?(\w+)\s*=\s*(?:\(\s*[\w.<>]+\s*\)\s*)?(?:[\w.()]*\.)?'
                                 r'findViewById\(\s*R\.id\.(\w+)\s*\)', src):
                var_ids[m.group(1)].add(m.group(2))
            lp_vars = {}
            for m in re.finditer(r'(?:[\w.]*\.)?(\w+)\.LayoutParams\s+(\w+)\s*=', src):
                lp_vars[m.group(2)] = m.group(1)
            need = defaultdict(set)
            for m in re.finditer(r'\(\s*(?:[\w.]*\.)?(\w+)\.LayoutParams\s*\)\s*(?:\w+\.)?(\w+)\s*\.getLayoutParams\(\)', src):
                need[m.group(2)].add(m.group(1))
            for m in re.finditer(r'(?:\w+\.)?(\w+)\.setLayoutParams\(\s*new\s+(?:[\w.]*\.)?(\w+)\.LayoutParams', src):
                need[m.group(1)].add(m.group(2))
            for m in re.finditer(r'(?:\w+\.)?(\w+)\.setLayoutParams\(\s*\(?\s*(\w+)\s*\)?\s*\)', src):
                if m.group(2) in lp_vars:
                    need[m.group(1)].add(lp_vars[m.group(2)])
            info = {'parent': {}, 'sheet': {}, 'nest': []}
            for var, types in need.items():
                types = [t for t in types if t in PARENT_TYPES]
                if not types:
                    continue
                for ident in var_ids.get(var, ()):
                    info['parent'][ident] = types[0]
            for m in re.finditer(r'\b(Anchor)?BottomSheetBehavior\.from\(\s*([^;]*?)\)\s*;', src):
                beh = ('com.trafi.anchorbottomsheetbehavior.AnchorBottomSheetBehavior' if m.group(1)
                       else 'com.google.android.material.bottomsheet.BottomSheetBehavior')
                arg = m.group(2)
                im = re.search(r'R\.id\.(\w+)', arg)
                ids = {im.group(1)} if im else var_ids.get(arg.strip().split('.')[-1], set())
                for ident in ids:
                    info['sheet'][ident] = beh
            for m in re.finditer(r'(?<![\w.])(?:this\.)?(\w+)\.findViewById\(\s*R\.id\.(\w+)\s*\)', src):
                var, child = m.group(1), m.group(2)
                for pid in var_ids.get(var, ()):
                    if pid != child:
                        info['nest'].append((pid, child))
            if info['parent'] or info['sheet'] or info['nest']:
                out.setdefault(base, {'parent': {}, 'sheet': {}, 'nest': []})
                o = out[base]
                o['parent'].update(info['parent'])
                o['sheet'].update(info['sheet'])
                o['nest'] += info['nest']
    return out


def call_args(src, i):
    """Top-level arguments of the call whose '(' is at src[i]; None if unbalanced."""
    depth, start, args, j, q = 0, i + 1, [], i, None
    while j < len(src):
        ch = src[j]
        if q:
            if ch == '\\':
                j += 2
                continue
            if ch == q:
                q = None
        elif ch in '"\'':
            q = ch
        elif ch in '([{':
            depth += 1
        elif ch in ')]}':
            depth -= 1
            if depth == 0:
                args.append(src[start:j].strip())
                return [a for a in args if a]
        elif ch == ',' and depth == 1:
            args.append(src[start:j].strip())
            start = j + 1
        j += 1
    return None


def source_format_args():
    """string name -> the most format arguments a caller passes (getString(id, a..) or
    String.format(getString(id), a..))."""
    out = defaultdict(int)
    for d, _, fs in os.walk(SRC):
        for f in fs:
            if not (f.endswith('.java') or f.endswith('.kt')):
                continue
            src = open(os.path.join(d, f), encoding='utf-8', errors='replace').read()
            for m in re.finditer(r'\bgetString\s*\(', src):
                args = call_args(src, m.end() - 1)
                if args and re.fullmatch(r'(?:belnolor\.belnolor\.)?R\.string\.(\w+)', args[0]):
                    n = args[0].split('.')[-1]
                    out[n] = max(out[n], len(args) - 1)
            for m in re.finditer(r'\bString\.format\s*\(', src):
                args = call_args(src, m.end() - 1)
                if not args:
                    continue
                k = 1 if re.match(r'(Locale|java\.util\.Locale)\b|\w+Locale', args[0]) else 0
                if len(args) > k:
                    mm = re.fullmatch(r'[\w.()]*?getString\s*\(\s*(?:belnolor\.belnolor\.)?R\.string\.(\w+)\s*\)', args[k])
                    if mm:
                        out[mm.group(1)] = max(out[mm.group(1)], len(args) - 1 - k)
    return out


FIND_RE = re.compile(r'findViewById(?:<\s*([\w.]+)\s*>)?\(\s*(?:belnolor\.belnolor\.)?R\.id\.(\w+)\s*\)')


def scan_layout_from_source(name, known):
    """A layout the inventory doesn't know (written after it): its ids and the types the code
    casts them to, from the source files that inflate it."""
    lay = Layout(name)
    for d, _, fs in os.walk(SRC):
        for f in fs:
            if not (f.endswith('.java') or f.endswith('.kt')):
                continue
            path = os.path.join(d, f)
            src = open(path, encoding='utf-8', errors='replace').read()
            if not re.search(r'R\.layout\.' + name + r'\b', src):
                continue
            rel = os.path.relpath(path, SRC)
            lay.uses.append('- used: from-source in `%s` (%s:0)' % (f, rel.replace(os.sep, '/')))
            if re.search(r'setContentView\(\s*R\.layout\.' + name + r'\b', src) or \
                    re.search(r'inflate\(\s*R\.layout\.' + name + r'\s*,\s*container', src):
                lay.uses.append('- used: activity-content (source)')
            imports = dict((m.group(2), m.group(1) + '.' + m.group(2))
                           for m in re.finditer(r'^import\s+([\w.]+)\.(\w+);?\s*$', src, re.M))
            pkg = re.search(r'^package\s+([\w.]+)', src, re.M)
            pkg = pkg.group(1) if pkg else ''
            others = set(re.findall(r'R\.layout\.(\w+)', src)) - {name}
            taken = set()
            for o in others:
                if o in known:
                    taken |= set(known[o].ids)

            def fq(t):
                if not t or t in ('View', 'var', 'val', 'final'):
                    return 'View'
                t = t.split('<')[0]
                if '.' in t:
                    full = t
                elif t in imports:
                    full = imports[t]
                elif t[0].isupper() and os.path.exists(os.path.join(SRC, *pkg.split('.'), t + '.java')):
                    full = pkg + '.' + t
                else:
                    return t
                for short in ('android.widget.', 'android.view.', 'android.webkit.'):
                    if full.startswith(short):
                        return full[len(short):]
                return full

            for m in FIND_RE.finditer(src):
                ident = m.group(2)
                if ident in taken:
                    continue
                t = m.group(1)
                before = src[max(0, m.start() - 200):m.start()]
                cm = re.search(r'\(\s*([A-Z][\w.]*)\s*\)\s*[\w.()]*$', before)
                dm = re.search(r'([A-Z][\w.]*)(?:<[^>]*>)?\s+\w+\s*=\s*(?:\([^)]*\)\s*)?[\w.()]*$', before)
                fm = re.search(r'(?:this\.)?(\w+)\s*=\s*(?:\([^)]*\)\s*)?[\w.()]*$', before)
                if not t and cm:
                    t = cm.group(1)
                if not t and dm:
                    t = dm.group(1)
                if not t and fm:
                    decl = re.search(r'([A-Z][\w.]*)(?:<[^>]*>)?\s+' + fm.group(1) + r'\s*[;=,]', src)
                    if decl:
                        t = decl.group(1)
                e = lay.ids.setdefault(ident, {'types': [], 'refs': ''})
                e['types'].append(fq(t))
                e['refs'] += ' %s:' % f
            for m in re.finditer(r'\.(?:add|replace)\(\s*(?:belnolor\.belnolor\.)?R\.id\.(\w+)\s*,', src):
                if m.group(1) not in lay.ids and m.group(1) not in taken and m.group(1) not in lay.containers:
                    lay.containers.append(m.group(1))
    return lay


def source_refs():
    """{(type, name)} used by the sources, and {(type, name): {paths relative to src/main/java}}."""
    refs = set()
    files = defaultdict(set)
    for d, _, fs in os.walk(SRC):
        for f in fs:
            if f.endswith('.java') or f.endswith('.kt'):
                path = os.path.join(d, f)
                rel = os.path.relpath(path, SRC).replace(os.sep, '/')
                src = open(path, encoding='utf-8', errors='replace').read()
                src = re.sub(r'android\.R\.\w+\.\w+', '', src)
                for m in re.finditer(r'(?<![\w])(?:belnolor\.belnolor\.)?R\.(\w+)\.(\w+)', src):
                    refs.add((m.group(1), m.group(2)))
                    files[(m.group(1), m.group(2))].add(rel)
    return refs, files


# ----------------------------------------------------------------------------------------------
# view types
# ----------------------------------------------------------------------------------------------
SHORT = {
    'ConstraintLayout': 'androidx.constraintlayout.widget.ConstraintLayout',
    'CoordinatorLayout': 'androidx.coordinatorlayout.widget.CoordinatorLayout',
    'AppBarLayout': 'com.google.android.material.appbar.AppBarLayout',
    'CollapsingToolbarLayout': 'com.google.android.material.appbar.CollapsingToolbarLayout',
    'NestedScrollView': 'androidx.core.widget.NestedScrollView',
    'Toolbar': 'androidx.appcompat.widget.Toolbar',
    'RecyclerView': 'androidx.recyclerview.widget.RecyclerView',
    'DrawerLayout': 'androidx.drawerlayout.widget.DrawerLayout',
    'NavigationView': 'com.google.android.material.navigation.NavigationView',
    'TextInputEditText': 'com.google.android.material.textfield.TextInputEditText',
}
# child -> parent class (enough to pick the most specific of two casts)
SUPER = {
    'Button': 'TextView', 'EditText': 'TextView', 'CompoundButton': 'Button', 'CheckBox': 'CompoundButton',
    'RadioButton': 'CompoundButton', 'Switch': 'CompoundButton', 'ToggleButton': 'CompoundButton',
    'androidx.appcompat.widget.SwitchCompat': 'CompoundButton',
    'androidx.appcompat.widget.AppCompatCheckBox': 'CheckBox',
    'com.google.android.material.textfield.TextInputEditText': 'EditText',
    'ImageButton': 'ImageView', 'TextView': 'View', 'ImageView': 'View', 'ViewGroup': 'View',
    'LinearLayout': 'ViewGroup', 'FrameLayout': 'ViewGroup', 'RelativeLayout': 'ViewGroup',
    'RadioGroup': 'LinearLayout', 'androidx.constraintlayout.widget.ConstraintLayout': 'ViewGroup',
    'androidx.constraintlayout.motion.widget.MotionLayout': 'androidx.constraintlayout.widget.ConstraintLayout',
    'androidx.cardview.widget.CardView': 'FrameLayout',
    'com.google.android.material.card.MaterialCardView': 'androidx.cardview.widget.CardView',
    'androidx.core.widget.NestedScrollView': 'FrameLayout', 'ScrollView': 'FrameLayout',
    'belnolor.belnolor.utils.MyNestedScrollView': 'androidx.core.widget.NestedScrollView',
    'belnolor.belnolor.utils.LockableNestedScrollView': 'androidx.core.widget.NestedScrollView',
    'androidx.coordinatorlayout.widget.CoordinatorLayout': 'ViewGroup',
    'androidx.recyclerview.widget.RecyclerView': 'ViewGroup', 'WebView': 'ViewGroup',
    'com.facebook.shimmer.ShimmerFrameLayout': 'FrameLayout',
    'androidx.swiperefreshlayout.widget.SwipeRefreshLayout': 'ViewGroup',
    'ProgressBar': 'View', 'SeekBar': 'ProgressBar', 'RatingBar': 'ProgressBar', 'Spinner': 'ViewGroup',
    'androidx.viewpager.widget.ViewPager': 'ViewGroup',
}
VIEWGROUPS_CONTAINER = {  # tags that may hold child views in XML
    'LinearLayout', 'FrameLayout', 'RelativeLayout', 'RadioGroup',
    'androidx.constraintlayout.widget.ConstraintLayout', 'androidx.cardview.widget.CardView',
    'com.google.android.material.card.MaterialCardView', 'com.facebook.shimmer.ShimmerFrameLayout',
    'androidx.coordinatorlayout.widget.CoordinatorLayout', 'TableLayout', 'GridLayout',
    'com.google.android.material.appbar.AppBarLayout',
    'com.google.android.material.appbar.CollapsingToolbarLayout',
}
SCROLLS = {'androidx.core.widget.NestedScrollView', 'ScrollView', 'HorizontalScrollView',
           'belnolor.belnolor.utils.MyNestedScrollView', 'belnolor.belnolor.utils.LockableNestedScrollView'}
PAGERS = {'androidx.viewpager.widget.ViewPager', 'belnolor.belnolor.utils.BottomSheetViewPager',
          'belnolor.belnolor.utils.TripViewPager', 'belnolor.belnolor.home.trip.NonSwipeableViewPager'}
TEXTS = {'TextView', 'Button', 'CheckBox', 'RadioButton', 'Switch', 'ToggleButton',
         'androidx.appcompat.widget.SwitchCompat', 'androidx.appcompat.widget.AppCompatCheckBox'}
EDITS = {'EditText', 'com.google.android.material.textfield.TextInputEditText', 'AutoCompleteTextView'}
REMOTE_OK = {'TextView', 'ImageView', 'LinearLayout', 'FrameLayout', 'RelativeLayout', 'Button',
             'ImageButton', 'ProgressBar'}


def ancestors(t):
    out = [t]
    while t in SUPER:
        t = SUPER[t]
        out.append(t)
    return out


def pick_type(types):
    types = [SHORT.get(t, t) for t in types]
    best = types[0]
    for t in types[1:]:
        if best in ancestors(t):
            best = t
        elif t in ancestors(best):
            pass
        elif best == 'View' or best.startswith('?'):
            best = t
    return best


def type_for_view(ident, t):
    """A concrete tag for an id whose cast type is View/ViewGroup (or nothing specific)."""
    n = ident
    low = n.lower()
    if t == 'ViewGroup':
        return 'FrameLayout' if ('frame' in low or 'container' in low) else 'LinearLayout'
    if t != 'View':
        return t
    if 'frame' in low or 'container' in low:
        return 'FrameLayout'
    if re.search(r'(TV|Tv|Text|Title|Label|Btn|Button|Msg)(_?\d*)$', n) or n.endswith('TV_'):
        return 'TextView'
    if re.search(r'(IV|Iv|Image|Icon|Img)(_?\d*)$', n):
        return 'ImageView'
    if re.search(r'(layout|ll|cl|rl|group|card|cv|sheet|bar|header|footer|panel|content|box)', low):
        return 'LinearLayout'
    return 'View'


# ----------------------------------------------------------------------------------------------
# layout tree
# ----------------------------------------------------------------------------------------------
class Node:
    def __init__(self, tag, ident=None, attrs=None):
        self.tag = tag
        self.id = ident
        self.attrs = OrderedDict(attrs or {})
        self.children = []
        self.parent = None

    def add(self, child):
        child.parent = self
        self.children.append(child)
        return child

    def inner(self):
        """Where children of this node go (a scroll view holds one LinearLayout)."""
        if self.tag in SCROLLS:
            if not self.children:
                self.add(Node('LinearLayout', None, {'android:layout_width': 'match_parent',
                                                     'android:layout_height': 'wrap_content',
                                                     'android:orientation': 'vertical'}))
            return self.children[0]
        return self

    def render(self, ind=0, root=False):
        pad = '    ' * ind
        attrs = OrderedDict()
        if root:
            attrs['xmlns:android'] = ANDROID_NS
            if self.uses_app():
                attrs['xmlns:app'] = APP_NS
        if self.id:
            attrs['android:id'] = '@+id/' + self.id
        attrs.update(self.attrs)
        head = pad + '<' + self.tag
        if attrs:
            items = list(attrs.items())
            head += ' ' + '%s="%s"' % (items[0][0], xesc(items[0][1]))
            for k, v in items[1:]:
                head += '\n' + pad + '    ' + '%s="%s"' % (k, xesc(v))
        if not self.children:
            return head + ' />\n'
        s = head + '>\n'
        for c in self.children:
            s += c.render(ind + 1)
        return s + pad + '</' + self.tag + '>\n'

    def uses_app(self):
        return any(k.startswith('app:') for k in self.attrs) or any(c.uses_app() for c in self.children)

    def all_ids(self):
        out = [self.id] if self.id else []
        for c in self.children:
            out += c.all_ids()
        return out

    def is_ancestor_of(self, other):
        p = other.parent
        while p is not None:
            if p is self:
                return True
            p = p.parent
        return False


def sized(w, hgt, extra=None):
    d = OrderedDict([('android:layout_width', w), ('android:layout_height', hgt)])
    if extra:
        d.update(extra)
    return d


def make_view(ident, tag, remote=False):
    """One view for a looked-up id, with sizes and a text so that a screenshot shows it."""
    label = humanize(ident)
    if remote and tag not in REMOTE_OK:
        tag = 'TextView' if tag in TEXTS or tag in EDITS else ('ImageView' if 'Image' in tag else 'LinearLayout')
    if tag in TEXTS:
        a = sized('wrap_content', 'wrap_content', {'android:text': TEXT_OF.get(ident, label)})
        if tag == 'TextView':
            a['android:padding'] = '4dp'
        return Node(tag, ident, a)
    if tag in EDITS:
        return Node(tag, ident, sized('match_parent', 'wrap_content', {'android:hint': label}))
    if tag in ('ImageView', 'ImageButton'):
        return Node(tag, ident, sized('24dp', '24dp', {'android:contentDescription': label}))
    if tag == 'androidx.recyclerview.widget.RecyclerView':
        return Node(tag, ident, sized('match_parent', 'wrap_content'))
    if tag in PAGERS or tag in ('WebView', 'com.github.barteksc.pdfviewer.PDFView'):
        return Node(tag, ident, sized('match_parent', '400dp'))
    if tag == 'androidx.appcompat.widget.Toolbar':
        return Node(tag, ident, sized('match_parent', '?attr/actionBarSize',
                                      {'app:title': '@string/app_name'}))
    if tag == 'com.google.android.material.floatingactionbutton.FloatingActionButton':
        return Node(tag, ident, sized('wrap_content', 'wrap_content',
                                      {'android:layout_margin': '16dp',
                                       'android:contentDescription': label}))
    if tag == 'ProgressBar':
        return Node(tag, ident, sized('wrap_content', 'wrap_content'))
    if tag in ('SeekBar', 'Spinner', 'com.google.android.material.tabs.TabLayout'):
        return Node(tag, ident, sized('match_parent', 'wrap_content'))
    if tag in ('RatingBar', 'NumberPicker', 'TimePicker'):
        return Node(tag, ident, sized('wrap_content', 'wrap_content'))
    if tag == 'RadioGroup':
        return Node(tag, ident, sized('match_parent', 'wrap_content', {'android:orientation': 'vertical'}))
    if tag == 'LinearLayout':
        return Node(tag, ident, sized('match_parent', 'wrap_content', {'android:orientation': 'vertical'}))
    if tag == 'belnolor.belnolor.utils.MyCircleView':
        return Node(tag, ident, sized('12dp', '12dp'))
    if tag == 'belnolor.belnolor.utils.ExpandableHeightGridView':
        return Node(tag, ident, sized('match_parent', 'wrap_content', {'android:numColumns': '3'}))
    if tag == 'View':
        return Node(tag, ident, sized('match_parent', '1dp'))
    if tag == 'FrameLayout' and ('map' in ident.lower()):
        return Node(tag, ident, sized('match_parent', '300dp'))
    if tag == 'androidx.swiperefreshlayout.widget.SwipeRefreshLayout':
        return Node(tag, ident, sized('match_parent', 'wrap_content'))
    # containers, compound views and other library views
    return Node(tag, ident, sized('match_parent', 'wrap_content'))


# texts the code parses: agreeTV is split on the terms and policy strings to link them
TEXT_OF = {'agreeTV': '@string/update_terms_check', 'digit1TV': '0', 'digit2TV': '0', 'digit3TV': '0'}

FULLSCREEN_USES = ('activity-content', 'fragment-view', 'pager-page')


def build_layout(lay, constraints, extra_nest, overrides):
    """Build the tree of one layout."""
    remote = any('notification-RemoteViews' in u for u in lay.uses)
    fullscreen = any(k in u for u in lay.uses for k in FULLSCREEN_USES)
    spinner = any('spinner-item' in u for u in lay.uses) or lay.name == 'item_spinner'
    warnings = []

    # resolved tag per id
    tags = OrderedDict()
    for ident, e in lay.ids.items():
        tags[ident] = type_for_view(ident, pick_type(e['types']))
    files = lay.files()
    for ident in lay.ids:
        for fm in re.finditer(r'(\w+)\.(?:java|kt):', lay.ids[ident]['refs']):
            files.add(fm.group(1))

    def related(ident):
        fs = set(files)
        return fs

    # constraints that apply here
    parent_need, sheets, nest = {}, {}, []
    for f in files:
        c = constraints.get(f)
        if not c:
            continue
        for ident, t in c['parent'].items():
            if ident in tags or ident in lay.containers:
                parent_need.setdefault(ident, t)
        for ident, b in c['sheet'].items():
            if ident in tags or ident in lay.containers:
                sheets[ident] = b
        for p, ch in c['nest']:
            if p in tags and ch in tags:
                nest.append((p, ch))
    nest += [(p, c) for (p, c) in extra_nest.get(lay.name, []) if p in tags and c in tags]
    for ident, t in overrides.get(lay.name, {}).items():
        parent_need[ident] = t

    # special roots
    if spinner:
        root = Node('TextView', 'text1' if 'text1' in tags else None,
                    sized('match_parent', 'wrap_content', {'android:padding': '12dp',
                                                           'android:text': humanize(lay.name)}))
        return root, warnings
    if lay.root_type in ('TextView',) and not tags:
        return Node('TextView', None, sized('wrap_content', 'wrap_content',
                                            {'android:text': humanize(lay.name)})), warnings

    root_id = None
    root_tag = None
    for cand in ('rootLayout', 'root'):
        if cand in tags and not lay.ids[cand]['refs'].count('toast-root'):
            root_id = cand
            break
    if 'toastLayout' in tags and 'toast-root-pattern' in lay.ids['toastLayout']['refs']:
        root_id = 'toastLayout'
    drawer = None
    for ident, t in tags.items():
        if t == 'androidx.drawerlayout.widget.DrawerLayout' or ident in ('drawerLayout', 'drawer_layout'):
            drawer = ident
    if root_id:
        t = tags[root_id]
        root_tag = None if t in ('View', 'LinearLayout', 'FrameLayout', 'TextView') else t
        if t == 'TextView':
            root_id = None

    needs_coord = any(t == 'CoordinatorLayout' for t in parent_need.values()) or bool(sheets)
    needs_coord = needs_coord or any(t in ('com.google.android.material.appbar.AppBarLayout',
                                           'com.google.android.material.floatingactionbutton.FloatingActionButton')
                                     for t in tags.values())
    coord_tag = 'androidx.coordinatorlayout.widget.CoordinatorLayout'

    nodes = {}
    drawer_node = None
    if drawer:
        drawer_node = Node('androidx.drawerlayout.widget.DrawerLayout', drawer, sized('match_parent', 'match_parent'))
        tags.pop(drawer)
        root = Node(coord_tag, root_id, sized('match_parent', 'match_parent'))
        if root_id:
            tags.pop(root_id)
        drawer_node.add(root)
        top = drawer_node
    elif remote:
        root = Node('LinearLayout', root_id, sized('match_parent', 'wrap_content',
                                                    {'android:orientation': 'vertical', 'android:padding': '8dp'}))
        if root_id:
            tags.pop(root_id)
        top = root
    else:
        if root_tag and root_tag != coord_tag and (needs_coord or fullscreen):
            if needs_coord:
                warnings.append('%s: root id %s cast to %s but children need a CoordinatorLayout' % (lay.name, root_id, root_tag))
                root_id, root_tag = None, None
        if root_tag:
            tag = root_tag
        elif needs_coord or fullscreen:
            tag = coord_tag
        else:
            tag = 'LinearLayout'
        root = Node(tag, root_id, sized('match_parent', 'match_parent' if fullscreen else 'wrap_content'))
        if tag == 'LinearLayout':
            root.attrs['android:orientation'] = 'vertical'
        if root_id:
            tags.pop(root_id)
        top = root
    if root_id:
        nodes[root_id] = root

    is_coord = root.tag == coord_tag
    appbar = None
    collapsing = None
    if is_coord:
        for ident, t in tags.items():
            if t == 'com.google.android.material.appbar.AppBarLayout':
                appbar = ident
            if t == 'com.google.android.material.appbar.CollapsingToolbarLayout':
                collapsing = ident
        if not appbar and (collapsing or any(t == 'AppBarLayout' for t in parent_need.values())):
            appbar = None  # generated below
        appbar_node = None
        if appbar or collapsing or 'toolbar' in tags:
            appbar_node = Node('com.google.android.material.appbar.AppBarLayout', appbar,
                               sized('match_parent', 'wrap_content'))
            if appbar:
                nodes[appbar] = appbar_node
                tags.pop(appbar)
            root.add(appbar_node)
        if collapsing:
            cn = make_view(collapsing, tags.pop(collapsing))
            cn.attrs['app:layout_scrollFlags'] = 'scroll|exitUntilCollapsed'
            nodes[collapsing] = appbar_node.add(cn)
        if 'toolbar' in tags and tags['toolbar'] == 'androidx.appcompat.widget.Toolbar':
            tb = make_view('toolbar', tags.pop('toolbar'))
            if collapsing:
                tb.attrs['app:layout_collapseMode'] = 'pin'
                nodes[collapsing].add(tb)
            else:
                appbar_node.add(tb)
            nodes['toolbar'] = tb
        scroll = Node('androidx.core.widget.NestedScrollView', None, sized('match_parent', 'match_parent'))
        if appbar_node is not None:
            scroll.attrs['app:layout_behavior'] = '@string/appbar_scrolling_view_behavior'
        root.add(scroll)
        content = scroll.add(Node('LinearLayout', None, sized('match_parent', 'wrap_content',
                                                              {'android:orientation': 'vertical'})))
    elif root.tag in ('LinearLayout', 'RadioGroup'):
        content = root
    else:
        content = root.inner() if root.tag in SCROLLS else root
        if content.tag not in ('LinearLayout',):
            content = content.add(Node('LinearLayout', None, sized('match_parent', 'wrap_content',
                                                                     {'android:orientation': 'vertical'})))

    # create every remaining view
    for ident, t in tags.items():
        nodes[ident] = make_view(ident, t, remote)
        if t == 'androidx.swiperefreshlayout.widget.SwipeRefreshLayout':
            pass
    if lay.name == 'micromobility_report_problem' and 'imageLayout' in nodes:
        nodes['imageLayout'].attrs['android:onClick'] = 'onAddNewClicked'

    placed = set(k for k in nodes if nodes[k].parent is not None or nodes[k] is root)
    placed |= {k for k in nodes if nodes[k] is top}

    # parent requirements: CoordinatorLayout children, bottom sheets, wrappers
    wrappers = {}

    def wrapper(tname):
        full = SHORT.get(tname, tname)
        if tname not in wrappers:
            w = Node(full, None, sized('match_parent', 'wrap_content'))
            if full == 'LinearLayout':
                w.attrs['android:orientation'] = 'vertical'
            content.add(w)
            wrappers[tname] = w
        return wrappers[tname]

    for ident in list(nodes):
        if ident in placed:
            continue
        node = nodes[ident]
        if ident in sheets or parent_need.get(ident) == 'CoordinatorLayout':
            if is_coord:
                root.add(node)
                if ident in sheets:
                    node.attrs['android:layout_height'] = 'wrap_content'
                    node.attrs['app:layout_behavior'] = sheets[ident]
                    node.attrs['app:behavior_peekHeight'] = '160dp'
                    node.attrs['app:behavior_hideable'] = 'true'
                    if node.tag == 'View':
                        node.tag = 'FrameLayout'
                else:
                    node.attrs['android:layout_gravity'] = 'bottom'
                placed.add(ident)
            else:
                warnings.append('%s: %s needs a CoordinatorLayout parent' % (lay.name, ident))
        elif node.tag == 'com.google.android.material.floatingactionbutton.FloatingActionButton' and is_coord:
            node.attrs['android:layout_gravity'] = 'bottom|end'
            root.add(node)
            placed.add(ident)
        elif parent_need.get(ident) == 'AppBarLayout' and is_coord:
            root.children[0].add(node) if root.children and root.children[0].tag.endswith('AppBarLayout') else content.add(node)
            placed.add(ident)
        elif parent_need.get(ident) == 'CollapsingToolbarLayout' and collapsing:
            nodes[collapsing].add(node)
            placed.add(ident)

    # nesting found in the code (parent.findViewById(child))
    for p, c in nest:
        if c in placed or p not in nodes or c not in nodes or p == c:
            continue
        pn, cn = nodes[p], nodes[c]
        if cn.is_ancestor_of(pn):
            continue
        if pn.tag in ('View', 'TextView') and pn.id and lay.ids.get(p, {}).get('types', ['?'])[0] in ('View', 'ViewGroup'):
            pn.tag = 'LinearLayout'
            pn.attrs = sized('match_parent', 'wrap_content', {'android:orientation': 'vertical'})
        if pn.tag in VIEWGROUPS_CONTAINER or pn.tag in SCROLLS:
            need = parent_need.get(c)
            if need and need not in ('LinearLayout',) and SHORT.get(need, need) != pn.tag:
                continue
            pn.inner().add(cn)
            placed.add(c)

    # RadioButtons into their RadioGroup, with the onClick the activity declares
    groups = [k for k in nodes if nodes[k].tag == 'RadioGroup']
    onclick = 'onRadioButtonClicked' if lay.name == 'activity_routes_options' else None
    for r in lay.radios:
        nodes[r] = Node('RadioButton', r, sized('wrap_content', 'wrap_content', {'android:text': humanize(r)}))
    if groups:
        g = nodes[groups[0]]
        for k in list(nodes):
            if nodes[k].tag == 'RadioButton' and k not in placed:
                if onclick:
                    nodes[k].attrs['android:onClick'] = onclick
                g.add(nodes[k])
                placed.add(k)

    # TextInputLayout holds its EditText
    tils = [k for k in nodes if nodes[k].tag == 'com.google.android.material.textfield.TextInputLayout']
    edits = [k for k in nodes if nodes[k].tag in EDITS and k not in placed]
    for til in tils:
        best, score = None, 0
        for e in edits:
            s = len(os.path.commonprefix([til.lower(), e.lower()]))
            if s > score:
                best, score = e, s
        if best and score >= 3:
            nodes[til].add(nodes[best])
            placed.add(best)
            edits.remove(best)
        else:
            nodes[til].add(Node('com.google.android.material.textfield.TextInputEditText', None,
                                sized('match_parent', 'wrap_content', {'android:hint': humanize(til)})))

    # views that need a parent of a given type get a wrapper
    for ident in list(nodes):
        if ident in placed:
            continue
        need = parent_need.get(ident)
        if need in ('RelativeLayout', 'ConstraintLayout', 'FrameLayout'):
            wrapper(need).add(nodes[ident])
            placed.add(ident)

    # SwipeRefreshLayout: one scrolling child (a RecyclerView of the layout, else a FrameLayout)
    for k in list(nodes):
        if nodes[k].tag == 'androidx.swiperefreshlayout.widget.SwipeRefreshLayout' and not nodes[k].children:
            rv = next((r for r in nodes if nodes[r].tag == 'androidx.recyclerview.widget.RecyclerView'
                       and r not in placed), None)
            if rv:
                nodes[k].add(nodes[rv])
                placed.add(rv)
            else:
                nodes[k].add(Node('FrameLayout', None, sized('match_parent', 'wrap_content')))
    for k in list(nodes):
        if nodes[k].tag in SCROLLS and k not in (root_id,):
            nodes[k].inner()

    # the rest, in the order of the inventory
    for ident in list(nodes):
        if ident in placed or nodes[ident] is root or nodes[ident].parent is not None:
            continue
        content.add(nodes[ident])
        placed.add(ident)

    # static fragments: bottom sheet fragments sit in their bottom sheet container
    containers = [k for k in nodes if k in sheets or ('bottomsheet' in k.lower() and 'container' in k.lower())]
    wset = lambda s, drop: frozenset(x.lower() for x in words(s)) - {drop}
    target_of = {}
    for fid in lay.fragments:
        for c in containers:
            if wset(fid, 'frag') == wset(c, 'container') and c not in target_of.values():
                target_of[fid] = c
    for fid in lay.fragments:
        if fid not in target_of and 'bottomsheet' in fid.lower():
            free = [c for c in containers if c not in target_of.values()]
            if free:
                target_of[fid] = 'bottomSheetContainer' if 'bottomSheetContainer' in free else free[0]
    for fid, cls in lay.fragments.items():
        fnode = Node('fragment', fid, sized('match_parent', 'wrap_content', {'android:name': cls}))
        key = fid.lower()
        target = target_of.get(fid)
        if target is not None and (nodes[target].tag in VIEWGROUPS_CONTAINER or nodes[target].tag in SCROLLS):
            nodes[target].inner().add(fnode)
        elif is_coord and 'bottomsheet' in key:
            fnode.attrs['app:layout_behavior'] = 'com.google.android.material.bottomsheet.BottomSheetBehavior'
            fnode.attrs['app:behavior_peekHeight'] = '160dp'
            root.add(fnode)
        elif fid == 'mainFragment':
            fnode.attrs['android:layout_height'] = 'match_parent'
            (root if is_coord else content).children.insert(0, fnode)
            fnode.parent = root if is_coord else content
        else:
            content.add(fnode)

    # fragment containers (add/replace targets): full size over the content
    for cid in lay.containers:
        if cid in nodes or cid in lay.fragments:
            n = nodes.get(cid)
            if n is not None and n.tag == 'View':
                n.tag = 'FrameLayout'
            continue
        if 'map' in cid.lower():
            n = Node('FrameLayout', cid, sized('match_parent', '300dp'))
            need = parent_need.get(cid)
            if need in ('RelativeLayout', 'ConstraintLayout'):
                wrapper(need).add(n)
            else:
                content.children.insert(0, n)
                n.parent = content
        else:
            n = Node('FrameLayout', cid, sized('match_parent', 'match_parent'))
            (root if is_coord else content).add(n)
        nodes[cid] = n

    if drawer_node is not None:
        nav = None
        for k in nodes:
            if nodes[k].tag == 'com.google.android.material.navigation.NavigationView':
                nav = nodes[k]
        if nav is None:
            nav = Node('com.google.android.material.navigation.NavigationView', None, {})
        if nav.parent is not None:
            nav.parent.children.remove(nav)
        nav.attrs = sized('wrap_content', 'match_parent', {'android:layout_gravity': 'start',
                                                           'app:headerLayout': '@layout/nav_header',
                                                           'app:menu': '@menu/navigation_menu'})
        drawer_node.add(nav)
    return top, warnings


# ----------------------------------------------------------------------------------------------
# values
# ----------------------------------------------------------------------------------------------
URL_BASES = {'belnolor_url', 'bff_url', 'micromobility_url', 'credit_card_url'}
CONTAINS = {  # message -> keys the code looks for inside it (split(key) then a span on it)
    'add_card_conditions': ['more_info_key_link'],
    'revoke_msg': ['revoke_msg_key'],
    'card_details_disabled_msg': ['card_details_disabled_key'],
    'card_details_disabled_msg_': ['card_details_disabled_key'],
    'scan_to_cancel_complete_msg': ['scan_to_cancel_complete_key'],
    'cancel_conditions_msg': ['cancel_conditions_key_1', 'cancel_conditions_key_2'],
    'change_conditions_msg': ['change_conditions_key'],
    'add_card_msg': ['add_card_msg_key'],
    'mbway_dialog_msg': ['mbway_dialog_msg_key'],
    'join_cascais_msg': ['join_cascais_msg_key'],
    'update_terms_check': ['new_terms', 'terms', 'policy'],
}


def key_text(name):
    base = re.sub(r'_(msg_)?key(_link|_\d+)?$', lambda m: (' ' + m.group(2)[1:]) if m.group(2) and m.group(2)[1:].isdigit() else '', name)
    base = base.replace('_key_link', '')
    return humanize(base.strip())


def string_value(name, rec, rows):
    n = name
    low = n.lower()
    ctx = ' '.join(rows)
    if n == 'app_name':
        return 'Belnolor'
    if n in URL_BASES:
        return LOCAL_URL
    if n == 'belnolor_api_version':
        return '1'
    if n in ('isCascais', 'is_production', 'isTests'):
        return 'false'
    if n == 'help_mail':
        return 'help@example.com'
    if n == 'google_api_key':
        return 'local-google-api-key'
    if n == 'huawey_api_key':
        return 'local-huawei-api-key'
    if n == 'default_web_client_id':
        return 'local-web-client-id'
    if n == 'developer_password':
        return 'developer'
    if low.endswith('_filter'):
        return n
    if low.endswith('_notification_action'):
        return PKG + '.action.' + n.upper()
    if low.endswith('_url') or 'openUrl' in ctx and rec.get('fmt', 0) == 0 and 'url' in low:
        return LOCAL_URL + '/' + re.sub(r'_url$', '', n).replace('_', '-')
    if n in ('how_to_get_card_lisboa_viva',) or (re.search(r'openUrl\(\s*getString\(R\.string\.' + n + r'\)', ctx)):
        return LOCAL_URL + '/' + n.replace('_', '-')
    if re.search(r'_key(_link|_\d+)?$', n):
        return key_text(n)
    if n == 'updated_now':
        return 'Updated %NOW%'
    if n == 'now':
        return 'now'
    return humanize(n)


def build_strings(data, tsv_files, tsv_rows, refs, fmt_src):
    names = OrderedDict()
    for n, rec in data['strings'].items():
        names[n] = rec
    for t, n in sorted(refs):
        if t == 'string' and n not in names:
            names[n] = {'fmt': 0, 'cmp': '', 'flags': '', 'via': ''}
    values = {}
    for n, rec in names.items():
        values[n] = string_value(n, rec, tsv_rows.get(('string', n), []))
    for msg, keys in CONTAINS.items():
        if msg in values:
            tail = [values[k] for k in keys if k in values]
            if msg == 'update_terms_check':
                values[msg] = 'I have read and accept the %s, the %s and the %s' % tuple(
                    values.get(k, k) for k in ('new_terms', 'terms', 'policy'))
            else:
                values[msg] = humanize(msg) + ': ' + ', '.join(tail)
    if 'updated_now' in values:
        values['updated_now'] = 'Updated ' + values.get('now', 'now')
    out = defaultdict(list)
    for n, rec in names.items():
        v = values[n]
        fmt = max(rec.get('fmt', 0), fmt_src.get(n, 0))
        if fmt:
            v = v + ' ' + ' '.join('%%%d$s' % (i + 1) for i in range(fmt))
        part = part_for(tsv_files.get(('string', n), set()))
        attrs = ''
        if fmt == 0 and '%' in v:
            attrs = ' formatted="false"'
        if n in ('belnolor_url', 'bff_url', 'micromobility_url', 'credit_card_url', 'belnolor_api_version',
                 'isCascais', 'is_production', 'isTests', 'google_api_key', 'huawey_api_key',
                 'default_web_client_id', 'developer_password', 'help_mail') or n.endswith('_filter') \
                or n.endswith('_notification_action') or n.endswith('_url'):
            attrs += ' translatable="false"'
        out[part].append('    <string name="%s"%s>%s</string>' % (n, attrs, resesc(v)))
    return out


PLURAL_TEXT = {'card_expire_in': ('Expires in %1$d day', 'Expires in %1$d days'),
               'item_per_passenger': ('%1$d item per passenger', '%1$d items per passenger'),
               'year_old': ('%1$d year old', '%1$d years old')}


def build_plurals(data, tsv_files, refs):
    names = list(data['plurals']) + [n for t, n in sorted(refs) if t == 'plurals' and n not in data['plurals']]
    out = defaultdict(list)
    for n in names:
        one, other = PLURAL_TEXT.get(n, (humanize(n) + ' %1$d', humanize(n) + ' %1$d'))
        out[part_for(tsv_files.get(('plurals', n), set()))].append(
            '    <plurals name="%s">\n        <item quantity="one">%s</item>\n        <item quantity="other">%s</item>\n    </plurals>'
            % (n, resesc(one), resesc(other)))
    return out


ARRAYS = {
    'ages_values': ('integer-array', ['0', '4', '13', '26', '65']),
    'passenger_ages_desc': ('string-array', ['Baby', 'Child', 'Youth', 'Adult', 'Senior']),
    'gender_array': ('string-array', ['Female', 'Male', 'Other']),
    'hours_minutes_picker_value_array': ('string-array', ['minutes', 'hours']),
    'operators_array': ('string-array', ['Bus operator', 'Metro operator', 'Train operator', 'Ferry operator']),
    'operators_link_array': ('string-array', [LOCAL_URL + '/operators/bus', LOCAL_URL + '/operators/metro',
                                              LOCAL_URL + '/operators/train', LOCAL_URL + '/operators/ferry']),
    'payment_method_array': ('string-array', ['@string/credit_card']),
    'photo_array': ('string-array', ['@string/take_photo', '@string/choose_library', '@string/cancel']),
    'reminder_options_array': ('string-array', ['5 minutes before', '10 minutes before', '15 minutes before',
                                                '30 minutes before', '1 hour before']),
    'reminder_options_value_array': ('string-array', ['5', '10', '15', '30', '60']),
    'vehicle_class_array': ('string-array', ['Class 1', 'Class 2', 'Class 3', 'Class 4']),
    'vehicle_fuel_array': ('string-array', ['Petrol', 'Diesel', 'Electric', 'Hybrid', 'LPG']),
}


def build_arrays(data, tsv_files, refs):
    names = list(data['arrays']) + [n for t, n in sorted(refs) if t == 'array' and n not in data['arrays']]
    out = defaultdict(list)
    for n in names:
        kind, items = ARRAYS.get(n, ('integer-array' if 'getIntArray' in data['arrays'].get(n, '') else 'string-array',
                                     [humanize(n) + ' 1', humanize(n) + ' 2']))
        body = '\n'.join('        <item>%s</item>' % (i if i.startswith('@') else resesc(i)) for i in items)
        out[part_for(tsv_files.get(('array', n), set()))].append('    <%s name="%s">\n%s\n    </%s>' % (kind, n, body, kind))
    return out


TEXT_APPEAR = {  # size sp, bold
    'text_font_h5_headline': (24, True), 'text_font_h6_headline': (20, True),
    'text_font_s1_subtitle': (16, True), 'text_font_s2_subtitle': (14, True),
    'text_font_p1_paragraph': (16, False), 'text_font_p2_paragraph': (14, False),
    'text_font_c1_caption': (12, False), 'text_font_c2_caption': (11, False),
    'H6_Android': (20, True), 'H6_SMALL_Android': (18, True), 'Body1_Android': (16, False),
    'Body2_Android': (14, False), 'Subtitle2_Android': (14, True), 'Caption_Android': (12, False),
    'button_font_large': (18, True), 'button_font_medium': (16, True), 'button_font_small': (14, True),
    'button_font_tiny': (12, True), 'text_lg_bold': (18, True), 'text_md_bold': (16, True),
    'text_sm_bold': (14, True), 'text_sm_semibold': (14, True),
}


def style_xml(n, desc):
    items = []
    if n == 'AppTheme' or n == 'MyCustomMaterialTheme':
        parent = 'Theme.MaterialComponents.Light.NoActionBar'
        items = [('colorPrimary', '@color/colorPrimary'), ('colorPrimaryDark', '@color/colorPrimaryDark'),
                 ('colorAccent', '@color/colorAccent'), ('android:windowBackground', '@color/whiteColor')]
    elif n in TEXT_APPEAR or 'TextAppearance' in desc or 'TextView.setTextAppearance' in desc:
        size, bold = TEXT_APPEAR.get(n, (14, False))
        parent = 'TextAppearance.AppCompat'
        items = [('android:textSize', '%dsp' % size), ('android:textColor', '@color/text_color_default')]
        if bold:
            items.append(('android:textStyle', 'bold'))
    elif 'BottomSheetDialog' in n or 'BottomSheetDialog' in desc:
        parent = 'Theme.MaterialComponents.Light.BottomSheetDialog'
        items = [('bottomSheetStyle', '@style/Widget.MaterialComponents.BottomSheet.Modal'),
                 ('android:windowIsFloating', 'false')]
    elif n.endswith('Animation') or 'setWindowAnimations' in desc:
        parent = None
        items = [('android:windowEnterAnimation', '@anim/slide_up'), ('android:windowExitAnimation', '@anim/slide_down')]
    elif 'Dialog' in desc or 'Dialog' in n:
        parent = 'Theme.MaterialComponents.Light.Dialog'
        items = [('windowNoTitle', 'true'), ('android:windowBackground', '@android:color/transparent')]
        if n == 'BottomDialog':
            items += [('android:windowIsFloating', 'false'), ('android:windowAnimationStyle', '@style/BottomDialogAnimation')]
    else:
        parent = 'Theme.MaterialComponents.Light.NoActionBar'
    p = ' parent="%s"' % parent if parent else ''
    body = ''.join('\n        <item name="%s">%s</item>' % kv for kv in items)
    return '    <style name="%s"%s>%s\n    </style>' % (n, p, body)


def build_styles(data, tsv_files, refs):
    names = list(data['styles']) + [n for t, n in sorted(refs) if t == 'style' and n not in data['styles']]
    if 'AppTheme' not in names:
        names.insert(0, 'AppTheme')
    out = defaultdict(list)
    for n in names:
        part = part_for(tsv_files.get(('style', n), set())) if n != 'AppTheme' else 'common'
        out[part].append(style_xml(n, data['styles'].get(n, '')))
    return out


DIMENS = {'explore_elevation': '4dp', 'explore_shadow_radius': '8dp', 'home_bottom_anchor': '320dp',
          'home_bottom_peek': '160dp', 'next_trips_bottom_anchor_offset': '120dp',
          'next_trips_bottom_peek': '180dp', 'openGateRightMargin': '16dp',
          'recenterRightMarginHome': '16dp', 'status_bar_height': '24dp', 'stop_trips_bottom_peek': '200dp',
          'ticket_view_separator': '1dp', 'trip_leg_max_height': '400dp', 'trip_leg_min_height': '200dp'}
INTEGERS = {'trip_far_limit': '1000', 'update_realtime_time': '30000'}


# ----------------------------------------------------------------------------------------------
# anims, menus, drawables
# ----------------------------------------------------------------------------------------------
def anim_xml(n):
    head = '<?xml version="1.0" encoding="utf-8"?>\n'
    ns = 'xmlns:android="%s"' % ANDROID_NS
    if n == 'layout_animation_fall_down':
        return head + '<layoutAnimation %s\n    android:animation="@anim/fade_in"\n    android:delay="15%%"\n    android:animationOrder="normal" />\n' % ns
    dur = 300
    if 'faster' in n:
        dur = 200
    if 'slower' in n:
        dur = 600
    if n.startswith('fade'):
        frm, to = {'fade_in': ('0.0', '1.0'), 'fade_out': ('1.0', '0.0')}.get(n, ('1.0', '1.0'))
        return head + '<alpha %s\n    android:duration="%d"\n    android:fromAlpha="%s"\n    android:toAlpha="%s" />\n' % (ns, dur, frm, to)
    if n.startswith('card_flip'):
        inn = n.endswith('_in')
        a, b = ('0.0', '1.0') if inn else ('1.0', '0.0')
        off = ' android:startOffset="150"' if inn else ''
        return (head + '<set %s\n    android:duration="150">\n'
                '    <scale android:fromXScale="%s" android:toXScale="%s" android:fromYScale="1.0" android:toYScale="1.0"\n'
                '        android:pivotX="50%%" android:pivotY="50%%"%s />\n'
                '    <alpha android:fromAlpha="%s" android:toAlpha="%s"%s />\n</set>\n') % (ns, a, b, off, a, b, off)
    moves = {'slide_in_left': ('fromXDelta', '-100%', '0%'), 'slide_out_left': ('fromXDelta', '0%', '-100%'),
             'slide_in_right': ('fromXDelta', '100%', '0%'), 'slide_out_right': ('fromXDelta', '0%', '100%')}
    if n in moves:
        k, a, b = moves[n]
        return head + '<translate %s\n    android:duration="%d"\n    android:fromXDelta="%s"\n    android:toXDelta="%s" />\n' % (ns, dur, a, b)
    if 'up' in n:
        a, b = '100%', '0%'
    else:
        a, b = '0%', '100%'
    return head + '<translate %s\n    android:duration="%d"\n    android:fromYDelta="%s"\n    android:toYDelta="%s" />\n' % (ns, dur, a, b)


MENU_TITLES = {'action_cancel': '@string/cancel', 'action_save': 'Save', 'action_close': 'Close',
               'action_delete': 'Delete', 'action_faq': 'FAQ', 'action_options': 'Options',
               'deleteAction': 'Delete', 'settingsAction': '@string/settings', 'action_save_disabled': 'Save'}


def menu_xml(items, strings, nav=False):
    s = '<?xml version="1.0" encoding="utf-8"?>\n<menu xmlns:android="%s"\n    xmlns:app="%s">\n' % (ANDROID_NS, APP_NS)
    for it in items:
        title = MENU_TITLES.get(it, humanize(it.replace('action_', '')))
        if title.startswith('@string/') and title[8:] not in strings:
            title = humanize(title[8:])
        if nav:
            layout = 'nav_menu_item_promotion' if it == 'action_promotion' else 'nav_menu_item'
            s += '    <item android:id="@+id/%s"\n        android:title="%s"\n        app:actionLayout="@layout/%s" />\n' % (it, title, layout)
        else:
            s += '    <item android:id="@+id/%s"\n        android:title="%s"\n        app:showAsAction="%s" />\n' % (
                it, title, 'never' if it in ('deleteAction', 'settingsAction') else 'always')
    return s + '</menu>\n'


def shape_xml(n):
    r, g, b, a = art_color(n)
    col = hexcolor(r, g, b)
    low = n.lower()
    head = '<?xml version="1.0" encoding="utf-8"?>\n'
    if 'divider' in low or 'line' in low:
        return head + ('<shape xmlns:android="%s"\n    android:shape="rectangle">\n    <solid android:color="%s" />\n'
                       '    <size android:width="1dp" android:height="1dp" />\n</shape>\n') % (ANDROID_NS, col)
    if 'circle' in low or 'profile' in low:
        return head + ('<shape xmlns:android="%s"\n    android:shape="oval">\n    <solid android:color="%s" />\n'
                       '    <size android:width="24dp" android:height="24dp" />\n</shape>\n') % (ANDROID_NS, col)
    if low.startswith('form_') or 'outline' in low or 'input' in low or 'error' in low:
        return head + ('<shape xmlns:android="%s"\n    android:shape="rectangle">\n    <solid android:color="#FFFFFF" />\n'
                       '    <stroke android:width="1dp" android:color="%s" />\n    <corners android:radius="4dp" />\n</shape>\n') % (ANDROID_NS, col)
    return head + ('<shape xmlns:android="%s"\n    android:shape="rectangle">\n    <solid android:color="%s" />\n'
                   '    <corners android:radius="8dp" />\n    <size android:width="24dp" android:height="24dp" />\n</shape>\n') % (ANDROID_NS, col)


def layer_xml(n):
    r, g, b, a = art_color(n)
    return ('<?xml version="1.0" encoding="utf-8"?>\n<layer-list xmlns:android="%s">\n    <item>\n'
            '        <shape android:shape="oval">\n            <solid android:color="%s" />\n'
            '            <size android:width="24dp" android:height="24dp" />\n        </shape>\n    </item>\n</layer-list>\n') % (
        ANDROID_NS, hexcolor(r, g, b))


def animlist_xml(n):
    s = '<?xml version="1.0" encoding="utf-8"?>\n<animation-list xmlns:android="%s"\n    android:oneshot="false">\n' % ANDROID_NS
    for i in range(3):
        r, g, b, a = art_color(n + str(i))
        s += ('    <item android:duration="300">\n        <shape android:shape="oval">\n'
              '            <solid android:color="%s" />\n            <size android:width="12dp" android:height="12dp" />\n'
              '        </shape>\n    </item>\n') % hexcolor(r, g, b)
    return s + '</animation-list>\n'


def drawable_kind(n):
    low = n.lower()
    if low.startswith('animation_') or low.endswith('_animation'):
        return 'animlist'
    if low.startswith('layer_'):
        return 'layer'
    if low.startswith('shape_') or low.startswith('form_') or low == 'horizontal_white_line':
        return 'shape'
    return 'png'


# ----------------------------------------------------------------------------------------------
# writing
# ----------------------------------------------------------------------------------------------
def value_names(xml):
    """(type, name) of every value defined in a values XML text."""
    out = []
    for m in re.finditer(r'<(string|color|dimen|integer|plurals|style|string-array|integer-array|array|item|bool|attr|declare-styleable)\s+name="([\w.]+)"(?:\s+type="(\w+)")?', xml):
        tag, nm, typ = m.groups()
        if tag == 'item':
            if not typ:
                continue
            tag = typ
        tag = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
        out.append((tag, nm))
    return out


class Writer:
    """Writes a file only if it does not exist yet, or if it is still exactly what this script
    wrote last time (tools/gen-res.hashes records that): a file edited by hand is kept.
    --force overwrites everything."""

    def __init__(self, res, force, hashes):
        self.res = res
        self.force = force
        self.hashes_path = hashes
        self.hashes = {}
        if os.path.exists(hashes):
            for line in open(hashes, encoding='utf-8'):
                parts = line.rstrip('\n').split('  ', 1)
                if len(parts) == 2:
                    self.hashes[parts[1]] = parts[0]
        self.written = 0
        self.same = 0
        self.kept = []

    @staticmethod
    def digest(b):
        return hashlib.sha1(b).hexdigest()

    def write(self, rel, content):
        path = os.path.join(self.res, rel)
        data = content if isinstance(content, bytes) else content.encode('utf-8')
        if os.path.exists(path):
            cur = open(path, 'rb').read()
            if cur == data:
                self.hashes[rel] = self.digest(data)
                self.same += 1
                return
            if not self.force and self.hashes.get(rel) != self.digest(cur):
                self.kept.append(rel)
                return
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'wb') as f:
            f.write(data)
        self.hashes[rel] = self.digest(data)
        self.written += 1

    def save(self):
        with open(self.hashes_path, 'w', encoding='utf-8') as f:
            for rel in sorted(self.hashes):
                if os.path.exists(os.path.join(self.res, rel)):
                    f.write('%s  %s\n' % (self.hashes[rel], rel))


def values_file(entries):
    return '<?xml version="1.0" encoding="utf-8"?>\n<!-- Generated by tools/gen-res.py from the resource inventory. -->\n<resources>\n' + \
        '\n'.join(entries) + '\n</resources>\n'


# ids of library layouts (material's BottomSheetDialog container): the libraries define them
LIBRARY_IDS = {'design_bottom_sheet'}

# manual parent needs the source scan can't resolve (a helper method takes the view as a parameter)
OVERRIDES = {
    'activity_trip': {'mapBtnsLayout': 'RelativeLayout'},
    'activity_trip_sightseeing': {'mapBtnsLayout': 'RelativeLayout', 'mapContainer': 'RelativeLayout'},
}


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--force', action='store_true', help='overwrite files that already exist')
    ap.add_argument('--inventory', default='/work/shared/inventory')
    ap.add_argument('--res', default=os.path.join(ROOT, 'src', 'main', 'res'))
    args = ap.parse_args()

    layouts, data = parse_md(os.path.join(args.inventory, 'resources.md'))
    tsv_files, tsv_rows = parse_tsv(os.path.join(args.inventory, 'resources.tsv'))
    refs, src_files = source_refs()
    refs -= {('id', n) for n in LIBRARY_IDS}
    for key, fs in src_files.items():   # the sources as they are now decide the part
        tsv_files[key] = fs
    constraints = scan_sources()
    hashes = os.path.join(ROOT, 'tools', 'gen-res.hashes') if os.path.abspath(args.res) == os.path.join(ROOT, 'src', 'main', 'res') \
        else os.path.join(args.res, '..', 'gen-res.hashes')
    w = Writer(args.res, args.force, hashes)
    fmt_src = source_format_args()
    warnings = []

    # extra layouts the navigation drawer needs (header, menu action views)
    extra = OrderedDict()
    unatt = data['unattributed']
    hdr = Layout('nav_header')
    for ident, kind, where, typ in unatt:
        if kind.startswith('special:NAVHEADER'):
            hdr.ids.setdefault(ident, {'types': [typ], 'refs': ''})
    item = Layout('nav_menu_item')
    item.ids['menuItemTV'] = {'types': ['TextView'], 'refs': ''}
    item.ids['alertIV'] = {'types': ['ImageView'], 'refs': ''}
    promo = Layout('nav_menu_item_promotion')
    promo.ids['menuItemTV'] = {'types': ['TextView'], 'refs': ''}
    promo.ids['alertIV'] = {'types': ['TextView'], 'refs': ''}
    promo.ids['alertIV_'] = {'types': ['ImageView'], 'refs': ''}
    for lay in (hdr, item, promo):
        lay.uses.append('- used: drawer')
        extra[lay.name] = lay

    all_layouts = OrderedDict(layouts)
    for t, n in sorted(refs):
        if t == 'layout' and n not in all_layouts:
            all_layouts[n] = scan_layout_from_source(n, layouts)
            warnings.append('layout %s not in the inventory: ids taken from the sources (%d)'
                            % (n, len(all_layouts[n].ids) + len(all_layouts[n].containers)))
    all_layouts.update(extra)

    layout_ids = set()
    for name, lay in all_layouts.items():
        tree, warn = build_layout(lay, constraints, {}, OVERRIDES)
        warnings += warn
        if name in ('nav_menu_item', 'nav_menu_item_promotion'):
            tree.attrs['android:orientation'] = 'horizontal'
            tree.attrs['android:gravity'] = 'center_vertical'
        layout_ids |= set(tree.all_ids())
        for n in re.findall(r'android:id="@\+id/(\w+)"', tree.render()):
            layout_ids.add(n)
        w.write('layout/%s.xml' % name, '<?xml version="1.0" encoding="utf-8"?>\n' + tree.render(root=True))

    strings = set(data['strings']) | {n for t, n in refs if t == 'string'}
    # menus
    menu_ids = set()
    menus = OrderedDict(data['menu'])
    for t, n in sorted(refs):
        if t == 'menu' and n not in menus:
            menus[n] = []
    for n, items in menus.items():
        items = list(OrderedDict.fromkeys(items + sorted(data['menuitems'].get(n, ()))))
        if not items:
            items = ['action_' + n.replace('_menu', '')]
        menu_ids |= set(items)
        w.write('menu/%s.xml' % n, menu_xml(items, strings))
    nav_items = ['action_trips', 'action_payment', 'action_wallet', 'action_notification', 'action_promotion']
    menu_ids |= set(nav_items)
    w.write('menu/navigation_menu.xml', menu_xml(nav_items, strings, nav=True))

    # anims
    anims = list(data['anim']) + [n for t, n in sorted(refs) if t == 'anim' and n not in data['anim']]
    for n in anims:
        w.write('anim/%s.xml' % n, anim_xml(n))

    # drawables and mipmaps
    drawables = list(data['drawable']) + [n for t, n in sorted(refs) if t == 'drawable' and n not in data['drawable']]
    for n in drawables:
        k = drawable_kind(n)
        if k == 'png':
            w.write('drawable/%s.png' % n, png_bytes(24, 24, art_color(n)))
        elif k == 'shape':
            w.write('drawable/%s.xml' % n, shape_xml(n))
        elif k == 'layer':
            w.write('drawable/%s.xml' % n, layer_xml(n))
        else:
            w.write('drawable/%s.xml' % n, animlist_xml(n))
    mipmaps = list(data['mipmap']) + [n for t, n in sorted(refs) if t == 'mipmap' and n not in data['mipmap']]
    for n in ['ic_launcher', 'ic_launcher_round'] + [m for m in mipmaps if m not in ('ic_launcher', 'ic_launcher_round')]:
        w.write('mipmap-mdpi/%s.png' % n, png_bytes(48, 48, art_color(n)))

    # raw: a map style (MapStyleOptions.loadRawResourceStyle reads a JSON array of styles)
    for n in sorted(n for t, n in refs if t == 'raw'):
        w.write('raw/%s.json' % n, '[]\n')

    # xml: FileProvider paths (the pictures the camera writes under getExternalFilesDir(DIRECTORY_PICTURES))
    w.write('xml/file_paths.xml', '<?xml version="1.0" encoding="utf-8"?>\n<paths>\n'
            '    <external-files-path name="pictures" path="Pictures/" />\n    <files-path name="files" path="." />\n</paths>\n')

    # xml: cleartext HTTP to this machine only (the settings point at http://127.0.0.1:18080)
    w.write('xml/network_security_config.xml', '<?xml version="1.0" encoding="utf-8"?>\n<network-security-config>\n'
            '    <domain-config cleartextTrafficPermitted="true">\n        <domain includeSubdomains="false">127.0.0.1</domain>\n'
            '        <domain includeSubdomains="false">localhost</domain>\n    </domain-config>\n</network-security-config>\n')

    # values
    per = defaultdict(lambda: defaultdict(list))  # kind -> part -> entries
    for part, es in build_strings(data, tsv_files, tsv_rows, refs, fmt_src).items():
        per['strings'][part] += es
    for part, es in build_plurals(data, tsv_files, refs).items():
        per['plurals'][part] += es
    for part, es in build_arrays(data, tsv_files, refs).items():
        per['arrays'][part] += es
    for part, es in build_styles(data, tsv_files, refs).items():
        per['styles'][part] += es
    colors = list(data['color']) + [n for t, n in sorted(refs) if t == 'color' and n not in data['color']]
    for n in ['colorPrimary', 'colorPrimaryDark', 'colorAccent', 'whiteColor', 'text_color_default']:
        if n not in colors:
            colors.append(n)
    for n in colors:
        per['colors'][part_for(tsv_files.get(('color', n), set()))].append(
            '    <color name="%s">%s</color>' % (n, color_value(n)))
    dimens = list(data['dimen']) + [n for t, n in sorted(refs) if t == 'dimen' and n not in data['dimen']]
    for n in dimens:
        per['dimens'][part_for(tsv_files.get(('dimen', n), set()))].append(
            '    <dimen name="%s">%s</dimen>' % (n, DIMENS.get(n, '16dp')))
    ints = list(data['integer']) + [n for t, n in sorted(refs) if t == 'integer' and n not in data['integer']]
    for n in ints:
        per['integers'][part_for(tsv_files.get(('integer', n), set()))].append(
            '    <integer name="%s">%s</integer>' % (n, INTEGERS.get(n, '1')))
    id_refs = ({n for t, n in refs if t == 'id'} | {n for (t, n) in tsv_files if t == 'id'}) - LIBRARY_IDS
    loose_ids = sorted(id_refs - layout_ids - menu_ids)
    for n in loose_ids:
        per['ids'][part_for(tsv_files.get(('id', n), set()))].append('    <item name="%s" type="id" />' % n)
    # values written by someone else (or edited by hand) win: an entry they define is not written
    # again, and a hand-edited file of ours only gets the entries that are missing everywhere
    foreign = defaultdict(set)   # (type, name) -> files
    vdir = os.path.join(args.res, 'values')
    if os.path.isdir(vdir):
        for f in sorted(os.listdir(vdir)):
            rel = 'values/' + f
            p = os.path.join(vdir, f)
            if w.hashes.get(rel) == Writer.digest(open(p, 'rb').read()):
                continue
            for key in value_names(open(p, encoding='utf-8').read()):
                foreign[key].add(rel)
    for kind, parts in per.items():
        for part, es in parts.items():
            rel = 'values/%s_%s.xml' % (kind, part)
            mine = [e for e in es if not (set(value_names(e)) & set(k for k, fs in foreign.items() if fs - {rel}))]
            path = os.path.join(args.res, rel)
            if rel in {r for fs in foreign.values() for r in fs} and os.path.exists(path) and not args.force:
                cur = open(path, encoding='utf-8').read()
                have = set(value_names(cur))
                add = [e for e in mine if not (set(value_names(e)) & have)]
                if add:
                    cur = cur.rstrip()
                    cur = cur[:cur.rindex('</resources>')] + '\n'.join(add) + '\n</resources>\n'
                    with open(path, 'w', encoding='utf-8') as f:
                        f.write(cur)
                    print('gen-res: added %d entries to %s (edited by hand: kept the rest)' % (len(add), rel))
                continue
            if mine:
                w.write(rel, values_file(mine))

    # ------------------------------------------------------------------------------------------
    # check: every R.<type>.<name> of the sources is defined by the resources on disk
    defined = defaultdict(set)
    for d, _, fs in os.walk(args.res):
        folder = os.path.basename(d).split('-')[0]
        for f in fs:
            p = os.path.join(d, f)
            name = f.split('.')[0]
            if folder in ('layout', 'menu', 'anim', 'animator', 'drawable', 'mipmap', 'xml', 'font', 'raw'):
                defined[folder].add(name)
            if folder in ('layout', 'menu'):
                for m in re.finditer(r'@\+id/(\w+)', open(p, encoding='utf-8').read()):
                    defined['id'].add(m.group(1))
            if folder == 'values':
                txt = open(p, encoding='utf-8').read()
                for m in re.finditer(r'<(string|color|dimen|integer|plurals|style|string-array|integer-array|array|item)\s+name="([\w.]+)"(?:\s+type="(\w+)")?', txt):
                    tag, nm, typ = m.groups()
                    if tag == 'item':
                        if typ:
                            defined[typ].add(nm)
                        continue
                    tag = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                    defined[tag].add(nm.replace('.', '_'))
    missing = sorted('R.%s.%s' % (t, n) for t, n in refs if n not in defined[t])
    # references inside the XML (layouts by other hands too) to app resources that don't exist
    lib = defaultdict(set)
    for rtxt in glob.glob(os.path.join(ROOT, 'target', 'android', 'exploded', '*', 'R.txt')):
        for line in open(rtxt, encoding='utf-8', errors='replace'):
            parts = line.split()
            if len(parts) >= 3:
                lib[parts[1]].add(parts[2])
    dangling = set()
    if lib:
        for d, _, fs in os.walk(args.res):
            for f in fs:
                if not f.endswith('.xml'):
                    continue
                txt = open(os.path.join(d, f), encoding='utf-8', errors='replace').read()
                for m in re.finditer(r'"@(string|color|dimen|drawable|mipmap|style|layout|menu|anim|array|integer|xml|raw|font)/([\w.]+)"', txt):
                    t, nm = m.group(1), m.group(2).replace('.', '_')
                    if nm not in defined[t] and nm not in lib[t]:
                        dangling.add('@%s/%s in %s' % (m.group(1), m.group(2), os.path.relpath(os.path.join(d, f), args.res)))
    counts = defaultdict(int)
    for t, n in refs:
        counts[t] += 1
    # project/stand-in views named in layouts must inflate: a (Context, AttributeSet) constructor
    view_notes = []
    tags_used = set()
    for d, _, fs in os.walk(os.path.join(args.res)):
        if os.path.basename(d) == 'layout':
            for f in fs:
                tags_used |= set(re.findall(r'<([a-z][\w]*(?:\.[\w]+)+)[\s/>]', open(os.path.join(d, f), encoding='utf-8').read()))
        for f in fs:
            if f.endswith('.xml'):
                tags_used |= set(re.findall(r'layout_behavior="((?:belnolor|com\.trafi)[\w.]+)"', open(os.path.join(d, f), encoding='utf-8').read()))
    for t in sorted(tags_used):
        if not (t.startswith(PKG + '.') or t.startswith('com.trafi.') or t.startswith('com.github.barteksc.')):
            continue
        rel = t.replace('.', '/')
        found = None
        for base in (SRC, os.path.join(ROOT, 'stubs', 'src', 'main', 'java')):
            for ext in ('.java', '.kt'):
                if os.path.exists(os.path.join(base, rel + ext)):
                    found = os.path.join(base, rel + ext)
        if not found and os.path.exists(os.path.join(ROOT, 'target', 'classes', rel + '.class')):
            continue
        if not found:
            view_notes.append('%s: class not found in src/main/java or stubs (a library class?)' % t)
            continue
        src = open(found, encoding='utf-8', errors='replace').read()
        simple = t.split('.')[-1]
        if not re.search(r'(?:\b' + simple + r'|constructor)\s*\(\s*(?:@\w+\s+)*(?:final\s+)?(?:\w+\s*:\s*)?Context\b[^,)]*,\s*(?:@\w+\s+)*(?:final\s+)?(?:\w+\s*:\s*)?AttributeSet', src):
            view_notes.append('%s: no (Context, AttributeSet) constructor' % t)

    w.save()
    for vn in view_notes:
        print('gen-res: view: ' + vn)
    print('gen-res: %d files written, %d unchanged, %d kept because edited by hand (--force overwrites)'
          % (w.written, w.same, len(w.kept)))
    for k in w.kept:
        print('gen-res: kept ' + k)
    print('gen-res: layouts %d (%d from the inventory), menus %d, anims %d, drawables %d, mipmaps %d, loose ids %d'
          % (len(all_layouts), len(layouts), len(menus) + 1, len(anims), len(drawables), len(mipmaps) + 2, len(loose_ids)))
    print('gen-res: source references by type: ' + ', '.join('%s %d' % kv for kv in sorted(counts.items())))
    for wn in warnings:
        print('gen-res: note: ' + wn)
    for dg in sorted(dangling):
        print('gen-res: undefined XML reference (not from this script): ' + dg)
    if missing:
        print('gen-res: MISSING %d R symbols: %s' % (len(missing), ' '.join(missing)))
        return 1
    print('gen-res: check ok: all %d R symbols used by the sources are defined' % len(refs))
    return 0


if __name__ == '__main__':
    sys.exit(main())
