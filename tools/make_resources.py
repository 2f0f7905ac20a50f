#!/usr/bin/env python3
"""Writes the game's data into src/main/resources/r/<id>, the files com.ulysseo.mad.Resources.load
reads. Layouts: the comments below and in levels.py, and the loaders in GameBoard that read each
resource (e.g. GameBoard.setupLevel and loadTables for the tables, loadLevel for the maps,
runScript for the scripts).
Art and music are blank placeholders: flat-coloured PNGs of the sizes the game draws, and an
empty MIDI track."""
import os, struct, zlib

import levels
from levels import b, BUILDING_TYPES

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'r')


def put(rid, data):
    if isinstance(data, str):
        data = data.encode('utf-8')
    with open(os.path.join(OUT, str(rid)), 'wb') as f:
        f.write(bytes(data))


def texts(rid, lines):
    """A string table: UTF-8, one text a line."""
    put(rid, '\n'.join(lines))


# ---- placeholder art -------------------------------------------------------------------------

def png(width, height, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


IMAGES = {  # id: (width, height, colour)
    0: (64, 32, (0, 0, 0)), 4: (64, 32, (60, 110, 40)), 5: (64, 32, (30, 55, 20)),
    1: (16, 16, (120, 80, 30)), 2: (16, 16, (150, 150, 150)), 3: (16, 16, (220, 190, 40)),
    6: (20, 38, (200, 60, 60)), 7: (20, 38, (200, 160, 60)), 8: (20, 38, (160, 160, 200)),
    9: (16, 48, (230, 230, 230)),
    16: (141, 9, (90, 70, 40)), 17: (140, 14, (60, 60, 160)), 18: (196, 14, (60, 120, 60)),
    19: (349, 14, (120, 60, 120)), 21: (28, 6, (255, 255, 255)), 32: (48, 40, (110, 90, 60)),
}
for i in range(10, 16):
    IMAGES[i] = (16, 16, (200, 200, 200))
for t in range(10):      # unit types 0-9: four 16-px frames, 24 high (table 100)
    IMAGES[22 + t] = (64, 24, (40, 40 + 15 * t, 220))
for i in range(33, 49):  # buildings (table 99)
    IMAGES[i] = (48, 40, (50, 60 + 8 * (i - 33), 200))

# An empty MIDI file: one track holding only its end.
MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x00\xff\x2f\x00'

# ---- key map (127): raw key code, game code -------------------------------------------------
# MicroEmulator's codes: digits 48-57, * 42, # 35, up -1, down -2, left -3, right -4, select -5,
# soft keys -6 / -7, clear -8. Game codes: key n -> n + 1 (1-9 move the cursor, 5 fires), 0 -> 1
# (minimap), * -> 11 (units), # -> 12 (buildings), arrows 19/25/21/23, select 22, soft keys 38
# (fire) and 47 (back).
KEYMAP = b(48, 1, 49, 2, 50, 3, 51, 4, 52, 5, 53, 6, 54, 7, 55, 8, 56, 9, 57, 10, 42, 11, 35, 12,
           -1, 19, -3, 21, -5, 22, -4, 23, -2, 25, -6, 38, -7, 47, -8, 47)

# ---- menu sheets (115) -----------------------------------------------------------------------
# A sheet: header (focused item, item count, back item or 127, 0, scroll x, scroll y), then items
# of 16 bytes: flags (0x20 active, 0x40 drawn), parent (127 none), angle, radius, x, y (kept by
# the game), width, height, kind (0 label, 2 button, 4 timer, 5 fire key, 6 panel, 7 fill),
# text / colour / frames, value count, value, command, argument, text of value 0 (-1: number).
# Commands: 1 go to sheet, 2 start game type, 3 text box, 4 resume, 5 quit, 6 keep options,
# 7 back.
T = dict(title=0, skirmish=1, tutorial=2, campaign=3, random=4, options=5, help=6, exit=7,
         cont=8, mainmenu=9, off=10, on=11, off2=12, hints=13, sound=14, back=15, level=16,
         difficulty=17, easy=18, paused=21, press5=22, gameover=23, helptext=24, records=25,
         recordstext=26)
MENU_TEXTS = ['FentaTro', 'Skirmish', 'Tutorial', 'Campaign', 'Random map', 'Options', 'Help',
              'Exit', 'Continue', 'Main menu', 'Off', 'On', 'Off', 'Hints', 'Sound', 'Back',
              'Level', 'Difficulty', 'Easy', 'Normal', 'Hard', 'Paused', 'Press 5', 'Game over',
              'Keys@N2 4 6 8 or the arrows move the cursor, 1 3 7 9 move it along the map.'
              '@N5 or Enter selects, and orders what is selected.'
              '@N* lists the units to train, # the buildings to place.'
              '@N0 shows the whole map.@NF2 goes back, and pauses the game.'
              '@NWorkers carry wood, stone and gold to the base. Destroy the enemy base to win. ',
              'Records', 'Best scores@NLevel 1@N@1@NLevel 2@N@2@NLevel 3@N@3@NLevel 4@N@4'
              '@NLevel 5@N@5@NLevel 6@N@6@NLevel 7@N@7@N']


def item(flags=0x60, parent=127, angle=0, radius=0, w=0, h=0, kind=0, data=0, count=0, value=0,
         cmd=0, arg=0, valtext=0):
    return b(flags, parent, angle, radius, 0, 0, w, h, kind, data, count, value, cmd, arg, valtext, 0)


def fill(r=0, g=0, bl=0):
    return item(kind=7, data=r, count=g, value=bl)


def label(text, angle=0, radius=0, w=168, h=16, parent=127):
    return item(parent=parent, angle=angle, radius=radius, w=w, h=h, kind=0, data=text)


def button(text, cmd, arg=0, angle=0x80, radius=22, count=0, value=0, valtext=-1, w=120, h=18,
           parent=127):
    return item(parent=parent, angle=angle, radius=radius, w=w, h=h, kind=2, data=text, count=count, value=value,
                cmd=cmd, arg=arg, valtext=valtext)


def control(kind, data=0, cmd=0, arg=0):
    return item(flags=0x20, kind=kind, data=data, cmd=cmd, arg=arg)


def back(cmd, arg=0):
    return item(flags=0, cmd=cmd, arg=arg)


def sheet(focus, items, back_item=127):
    return b(focus, len(items), back_item, 0, 0, 0) + b''.join(items)


BLUE = fill(0, 0, 64)
SHEETS = [
    # 0 main menu
    sheet(2, [BLUE, label(T['title'], 0, 92),
              button(T['skirmish'], 1, 10, radius=26), button(T['tutorial'], 1, 11, radius=20),
              button(T['campaign'], 1, 12, radius=20), button(T['random'], 2, 48, radius=20),
              button(T['options'], 1, 7, radius=20),
              button(T['help'], 3, 63, value=T['helptext'], radius=20),
              button(T['records'], 3, 63, value=T['recordstext'], radius=20),
              button(T['exit'], 5, radius=20)]),
    # 1 after a game
    sheet(2, [BLUE, label(T['gameover'], 0, 40), button(T['cont'], 1, 0, radius=40)]),
    # 2 splash: after 40 frames the title
    sheet(0, [fill(), label(T['title']), control(4, 40, 1, 3)]),
    # 3 title: fire opens the main menu
    sheet(0, [BLUE, label(T['title'], 0, 30), label(T['press5'], 0x80, 50), control(5, 0, 1, 0)]),
    # 4, 5 unused
    sheet(0, [BLUE, control(5, 0, 1, 0)]),
    sheet(0, [BLUE, control(5, 0, 1, 0)]),
    # 6 pause
    sheet(6, [item(kind=6), label(T['paused'], 0, 70), button(T['options'], 1, 7, radius=48),
              button(T['mainmenu'], 1, 0, radius=24), button(T['exit'], 5, radius=24), back(4),
              button(T['cont'], 4, parent=1, radius=24)], back_item=5),
    # 7 options: items 4 and 5 hold the values enterMenuSheet writes
    sheet(4, [BLUE, label(T['options'], 0, 70), back(6),
              button(T['back'], 6, angle=0x80, radius=110),
              button(T['hints'], 6, parent=1, radius=40, count=2, valtext=T['off']),
              button(T['sound'], 6, radius=24, count=2, valtext=T['on'])], back_item=2),
    # 8 unused (enterMenuSheet writes its item 5)
    sheet(0, [BLUE, control(5, 0, 1, 0), back(0), back(0), back(0), back(0)]),
    # 9 unused
    sheet(0, [BLUE, control(5, 0, 1, 0)]),
    # 10 skirmish: difficulty
    sheet(4, [BLUE, label(T['skirmish'], 0, 60), back(1, 0), label(T['press5'], 0x80, 100),
              button(T['difficulty'], 2, 0, parent=1, radius=40, count=3, value=1,
                     valtext=T['easy'], w=150)], back_item=2),
    # 11 tutorial: enterMenuSheet sets the level count to tutorialProgress + 1
    sheet(4, [BLUE, label(T['tutorial'], 0, 60), back(1, 0), label(T['press5'], 0x80, 100),
              button(T['level'], 2, 16, parent=1, radius=40, count=1)], back_item=2),
    # 12 campaign: the level count is campaignProgress + 1
    sheet(4, [BLUE, label(T['campaign'], 0, 60), back(1, 0), label(T['press5'], 0x80, 100),
              button(T['level'], 2, 32, parent=1, radius=40, count=1)], back_item=2),
]

# ---- tables ----------------------------------------------------------------------------------
# 98: x, y anchor of each image id 0-48, taken off the point it is drawn at.
ANCHORS = b(32, 16, 8, 12, 8, 12, 8, 12, 32, 16, 32, 16) + b(0, 0) * 16 + b(8, 20) * 10 + b(24, 32) * 17
# 99: building image per type and age: 33 + entry; type 12 (tower) takes 45-48 by its upgrades.
BUILDING_IMAGES = b(*[t for t in range(12) for _ in range(4)]) + b(12, 13, 14, 15)
# 100: unit heights, then per type four frames (x, width) in its 64x24 sheet.
UNIT_FRAMES = b(*[24] * 10) + b(0, 16, 16, 16, 32, 16, 48, 16) * 10
# 119: each player's starting stats (index: see playerStats): age, units, cap, buildings, stocks,
# drop-off cells, tower range, attack and defence per unit type, defence per building type,
# tower attack and look, jobs, queue, delivery amounts, AI scan, strength, production step,
# counts per unit type, queued per type, computer's limit per type, score counters.
STATS = (b(0, 0, 0, 0, 0, 100, 100, 100, -1, -1, -1, -1, 16)
         + b(1, 1, 3, 4, 2, 3, 4, 3, 5, 6)           # 13-22 attack
         + b(4, 4, 5, 6, 4, 5, 6, 5, 6, 8)           # 23-32 defence
         + b(*[8] * 13)                              # 33-45 building defence
         + b(2, 0, 0, 0, 10, 10, 10, -1, 0, 0, 8)    # 46-56
         + b(*[0] * 18) + b(*[10] * 9) + b(*[0] * 7))
# 120: costs (wood, stone, gold): units 0-9, buildings 0-12 and tower upgrades (rows 10-25),
# research 0-23 (rows 26-49).
COSTS = (b(10, 0, 5, 10, 0, 5, 15, 0, 10, 20, 5, 15, 15, 5, 10, 20, 5, 20, 15, 10, 15, 25, 10, 25,
           30, 10, 30, 35, 15, 35)
         + b(*[40, 20, 0] * 13) + b(*[20, 40, 20] * 3)
         + b(*[30, 30, 30] * 24))
# 121: steps (dx, dy) by heading 0-7; for each heading seven detours (byte offsets of other
# headings) to try when blocked; the screen step of each heading, negated.
STEPS = [(-1, 0), (-1, -1), (0, -1), (1, -1), (1, 0), (1, 1), (0, 1), (-1, 1)]
DETOURS = b''.join(b(*[((h + d) % 8) * 2 for d in (1, -1, 2, -2, 3, -3, 4)], 0) for h in range(8))
SCREEN = b(2, 1, 0, 2, -2, 1, -2, 0, -2, -1, 0, -2, 2, -1, 2, 0)
HEADINGS = b(*[v for s in STEPS for v in s]) + DETOURS + SCREEN
# 125: what is open at the start: the worker (unit 0), buildings 0, 1, 10, 11 and 12; research
# none. Finished buildings and ages open the rest; scripts may open more.
UNLOCKS = bytearray(47)
for i in (0, 10, 11, 20, 21, 22):
    UNLOCKS[i] = 1

# ---- string tables ---------------------------------------------------------------------------
UNITS = ['Worker', 'Peasant', 'Warrior', 'Swordsman', 'Archer', 'Spearman', 'Pikeman',
         'Horseman', 'Catapult', 'Knight']
# Research by index, named for what GameBoard grants when it is done (23 + index in table 125).
RESEARCH = [
    ('Steel weapons', 'Your units hit harder.'), ('Saws', 'Workers carry more wood.'),
    ('Iron armour', 'Your units take less harm.'), ('Sharp axes', 'Workers carry more wood.'),
    ('Bronze weapons', 'Your units hit harder.'), ('Gold pans', 'Workers carry more gold.'),
    ('Drill', 'Units train faster.'), ('Iron weapons', 'Your units hit harder.'),
    ('Bronze armour', 'Your units take less harm.'), ('Stone picks', 'Workers carry more stone.'),
    ('Architecture', 'All your buildings are sturdier.'),
    ('Thick walls', 'Your town hall and towers are sturdier.'),
    ('Fortification', 'Your town hall and towers are sturdier.'),
    ('Stone tower', 'Towers shoot further.'), ('Masonry', 'All your buildings are sturdier.'),
    ('Steel armour', 'Your units take less harm, and the workshop can make catapults.'),
    ('Fire arrows', 'Research fire arrows.'), ('Fire tower', 'Towers shoot harder and further.'),
    ('Stone carts', 'Workers carry more stone.'), ('Gold carts', 'Workers carry more gold.'),
    ('Great tower', 'Towers shoot hardest.'),
    ('Second age', 'Leads your people into the second age.'),
    ('Third age', 'Leads your people into the third age.'),
    ('Fourth age', 'Leads your people into the fourth age.')]
TOWERS = [RESEARCH[i] for i in (13, 17, 20)]  # the tower as its upgrades change it (61 entries 13-15)


def a(word):
    return ('an ' if word[0] in 'AEIOU' else 'a ') + word.lower()


STRINGS = {
    63: MENU_TEXTS,
    97: ['Loading', 'Mission', '', 'Info', 'A building is under attack!', 'Look out!', 'Build',
         'Units made', 'Units lost', 'Buildings made', 'Buildings lost', 'Deliveries', 'Score'],
    96: ['Victory!@NThe enemy is beaten.', 'Defeat.@NYour people are lost.',
         'Well done!@NThe tutorial is finished.'],
    60: ['You reach the second age.', 'You reach the third age.', 'You reach the fourth age.'],
    64: [u + ' ready.' for u in UNITS] + ['Trained'],
    65: [v for u in UNITS for v in (u, 'Trains ' + a(u) + '.')],
    61: [v for entry in BUILDING_TYPES + TOWERS for v in entry],
    62: [v for entry in RESEARCH for v in entry],
    66: [r + ' done.' for r, _ in RESEARCH[:21]] + ['', '', '', 'Research'],
    67: [u + ' built.' for u, _ in BUILDING_TYPES + TOWERS] + ['Built'],
    68: ['Hint: the ' + u.lower() + ' is up. ' + does for u, does in BUILDING_TYPES],
    79: [r + ': ' + does[0].lower() + does[1:] for r, does in RESEARCH],
}


def main():
    os.makedirs(OUT, exist_ok=True)
    for rid, (w, h, rgb) in IMAGES.items():
        put(rid, png(w, h, rgb))
    for rid in (129, 130, 131):
        put(rid, MIDI)
    put(127, KEYMAP)
    put(115, b''.join(SHEETS))
    put(98, ANCHORS)
    put(99, BUILDING_IMAGES)
    put(100, UNIT_FRAMES)
    put(119, STATS)
    put(120, COSTS)
    put(121, HEADINGS)
    put(125, UNLOCKS)
    for rid, lines in STRINGS.items():
        texts(rid, lines)
    for rid, data in levels.LEVELS.items():
        put(rid, data)
    for rid, lines in levels.TEXTS.items():
        texts(rid, lines)



if __name__ == '__main__':
    main()
