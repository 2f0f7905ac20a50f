"""The levels: maps, scripts and the texts the scripts show. make_resources.py writes them.

Campaign levels 0-6: maps 101-107, scripts 108-114, text banks 69-75. Tutorial levels 0-2: maps
116-118, scripts 122-124, text banks 76-78. Skirmish: script 126 (the board is built by the code).
Random map: script 132 and maps 133-137 (one of them at random). Layouts: GameBoard.loadLevel (the
maps) and GameBoard.runScript (the scripts)."""
import struct


def b(*values):
    """Signed or unsigned small numbers as bytes."""
    return bytes(v & 0xff for v in values)


# ---- maps ------------------------------------------------------------------------------------
# A map: RNG state (0, 0 keeps it), the player's age, both players' stocks, the cursor's cell,
# then records: 1 building (type, player, x, y, state; 255 = built), 2 unit (type, player, x, y),
# 3 resource cell (kind 1 wood, 2 stone, 3 gold, x, y).

def building(kind, player, x, y, state=255):
    return b(1, kind, player, x, y, state)


def unit(kind, player, x, y):
    return b(2, kind, player, x, y)


def resource(kind, x, y):
    return b(3, kind, x, y)


def level_map(records, cursor, stocks=(100, 60, 60), enemy=(50, 50, 50), age=0, rng=(0, 0)):
    return (b(rng[0], rng[1], age, *stocks, *enemy, *cursor) + struct.pack('<H', len(records))
            + b''.join(records))


# Building types, each named for what GameBoard does with it (which drop-off it is, what
# finishing it opens, what it trains or researches): the build panel's names (tables 61, 67 and
# 68, written by make_resources.py) and the level texts follow this one list.
BUILDING_TYPES = [
    ('Lumber mill', 'Takes in wood, and teaches workers to carry more of it.'),
    ('Storehouse', 'Takes in stone and gold, and teaches workers to carry more of them.'),
    ('Stable', 'Trains horsemen.'),
    ('Castle', 'Trains a knight, one at a time.'),
    ("Mason's lodge", 'Makes your buildings sturdier.'),
    ('Drill yard', 'Makes training faster.'),
    ('Workshop', 'Makes weapons and armour, and at last catapults.'),
    ('Range', 'Trains archers.'),
    ('Armoury', 'Trains spearmen, later pikemen.'),
    ('Town hall', 'Your base: takes in all goods, gives room for five, leads to the next age.'),
    ('Barracks', 'Trains warriors, later swordsmen.'),
    ('House', 'Trains workers and gives room for five.'),
    ('Tower', 'Shoots at enemies near it.'),
]
(MILL, STORE, STABLE, CASTLE, MASONS, DRILL_YARD, WORKSHOP, RANGE, ARMOURY, HALL, BARRACKS, HOUSE,
 TOWER) = range(len(BUILDING_TYPES))
# Unit types: 0/1 workers, 2 warrior, 3 swordsman, 4 archer, 5 spearman, 6 pikeman, 7 horseman,
# 8 catapult, 9 knight.
WORKER, WARRIOR, SWORDSMAN, ARCHER, SPEARMAN, PIKEMAN, RIDER, CATAPULT, KNIGHT = (
    0, 2, 3, 4, 5, 6, 7, 8, 9)
WOOD, STONE, GOLD = 1, 2, 3


class Board:
    """A map under construction: refuses two things on one cell, cells near the edge, and more
    buildings or units than a player can hold."""

    def __init__(self):
        self.records = []
        self.cells = {}
        self.buildings = [[], []]
        self.units = [[], []]

    def _take(self, x, y, what):
        assert 2 <= x <= 61 and 2 <= y <= 61, ('too near the edge', x, y, what)
        assert (x, y) not in self.cells, ('cell taken', x, y, what, self.cells.get((x, y)))
        self.cells[(x, y)] = what

    def building(self, kind, player, x, y):
        self._take(x, y, ('building', kind, player))
        self.buildings[player].append(kind)
        self.records.append(building(kind, player, x, y))
        return self

    def unit(self, kind, player, *cells):
        for x, y in cells:
            self._take(x, y, ('unit', kind, player))
            self.units[player].append(kind)
            self.records.append(unit(kind, player, x, y))
        return self

    def field(self, kind, x, y, w=1, h=1, skip=()):
        for i in range(w):
            for j in range(h):
                if (i, j) not in skip:
                    self._take(x + i, y + j, ('resource', kind))
                    self.records.append(resource(kind, x + i, y + j))
        return self

    def keep_free(self, *cells):
        """Cells a script spawns units on: nothing of the map may stand there."""
        for x, y in cells:
            self._take(x, y, 'kept free')
        return self

    def done(self, cursor, stocks, enemy, age=0):
        for p in (0, 1):
            assert len(self.buildings[p]) <= 22 and len(self.units[p]) <= 26, p
            assert self.buildings[p].count(TOWER) <= 5, p      # five tower jobs a player
        assert HALL in self.buildings[0], 'the player needs a town hall (unit cap, loss rule)'
        assert any(enemy), 'player 1 stocks must not all be 0 (the computer divides by their sum)'
        if any(k < 2 for k in self.units[1]):
            assert HALL in self.buildings[1], 'player 1 workers need a town hall to carry to'
        assert all(0 <= v <= 255 for v in tuple(stocks) + tuple(enemy))
        return level_map(self.records, cursor, stocks, enemy, age)


# ---- scripts ---------------------------------------------------------------------------------
# A script: entries of a condition and actions ending in 126, then 127. An entry whose first
# byte is negative is off until an action turns it on.
def always():
    return b(2, 0, 0)


def timer(t, tens):             # timer t has run tens * 10 frames of play (80 ms a frame)
    assert 0 <= tens <= 255
    return b(2, t, tens)


def stat(player, index, compare, value):   # compare 0 ==, 1 >, 2 <
    assert 0 <= value <= 255
    return b(7, player, index, compare, value)


def event(player, kind, type_):  # kind 0 unit lost, 1 building lost, 2 unit made, 3 building placed
    return b(5, player, kind, type_)


def inside(player, slot, x, y, w, h):
    return b(1, 0, player, slot, x, y, w, h)


def counter(index, value):      # table 125 flag index == value; the code skips a pad byte
    return b(6, index, value, 0x7D)


def entry(condition, *actions, off=False):
    data = bytearray(condition + b''.join(actions) + b(126))
    if off:
        data[0] = -data[0] & 0xff
    return bytes(data)


def text(n, title=1):           # title 1 'Mission', else 'Info'
    return b(0, title, n)


def enable(n):
    return b(1, n)


def disable(n=-1):
    return b(2, n)


def reset(t):
    return b(3, t)


WIN, LOSE = b(4, 0), b(5, 0)


def spawn(player, kind, x, y):
    return b(6, player, kind, x, y)


def send(player, sel, x, y):    # sel -1 all workers, -t all units of type t
    assert sel < 0
    return b(7, player, sel, x, y)


def set_stat(player, index, value):
    return b(8, player, index, value)


def unlock(index, value=1):     # table 125: 0-9 unit types, 10-22 building types, 23-46 research
    return b(9, index, value)


def script(*entries):
    return b''.join(entries) + b(127)


# Stats (playerStats) the scripts read: 2 units, 3 unit cap, 4 buildings, 5/6/7 wood/stone/gold,
# 48 finished towers, 57 + type - 1 units alive of a type (57 workers, 58 warriors, 63 horsemen),
# 86 units made, 87 units lost, 88 buildings made, 89 buildings lost, 90 deliveries.
UNITS, CAP, BUILDINGS, WOOD_STOCK, STONE_STOCK, GOLD_STOCK = 2, 3, 4, 5, 6, 7
TOWERS, WORKERS_ALIVE, WARRIORS_ALIVE, RIDERS_ALIVE, LOST = 48, 57, 58, 63, 87
DELIVERIES = 90
EQ, GT, LT = 0, 1, 2
UNIT_LOST, BUILDING_LOST = 0, 1


class _Ref:
    def __init__(self, name):
        self.name = name


def on(name):
    """Turn the named entry on."""
    return _Ref(name)


class Script:
    """Entries by name, so that enable finds their numbers; win and loss entries last
    (losses first: of two end actions in one pass the later one counts). The script runs its
    entries in order, so an entry turned on by a later entry waits for the next pass, while one
    turned on by an earlier entry runs in the same pass: keep a chain of texts in reverse order
    (or wait on a timer the enabling entry resets), or the second text replaces the first."""

    def __init__(self):
        self.entries = []

    def add(self, name, condition, *actions, off=False):
        self.entries.append((name, condition, actions, off))
        return self

    def build(self):
        names = [e[0] for e in self.entries]
        assert len(set(names)) == len(names), names
        out = []
        for name, condition, actions, off in self.entries:
            acts = [enable(names.index(a.name)) if isinstance(a, _Ref) else a for a in actions]
            out.append(entry(condition, *acts, off=off))
        return script(*out)


def parse_script(data):
    """Entries as (condition opcode, operands, [(action, operands)], off), read the way
    GameBoard.runScript / skipOp / findOpEnd read them."""
    cond_len = {1: 7, 2: 2, 3: 1, 4: 5, 5: 3, 6: 3, 7: 4}
    act_len = {0: 2, 1: 1, 2: 1, 3: 1, 4: 1, 5: 1, 6: 4, 7: 4, 8: 3, 9: 2}
    s = [v - 256 if v > 127 else v for v in data]
    entries, i = [], 0
    while s[i] != 127:
        op = s[i]
        off = op < 0
        op = -op if off else op
        assert op in cond_len, ('unknown condition', op, i)
        operands = s[i + 1:i + 1 + cond_len[op]]
        i += 1 + cond_len[op]
        actions = []
        while s[i] != 126:
            a = s[i]
            assert a in act_len, ('unknown action', a, i)
            actions.append((a, s[i + 1:i + 1 + act_len[a]]))
            i += 1 + act_len[a]
        i += 1
        entries.append((op, operands, actions, off))
    assert i == len(s) - 1, 'bytes after the end of the script'
    return entries


# ---- the levels ------------------------------------------------------------------------------
LEVELS = {}
TEXTS = {}


# Campaign level 0 (map 101, script 108, bank 69): destroy the enemy town hall in time.
TEXTS[69] = [
    'Raiders have made camp to the south. Destroy their town hall before the time runs out.',
    'Press 5 on a warrior to select it, then 5 on it again to select all warriors. '
    'Press 5 on a target to attack it.',
    'Half of your time is gone!',
]
LEVELS[101] = (Board()
               .building(HALL, 0, 14, 14).building(HOUSE, 0, 11, 12)
               .unit(WORKER, 0, (16, 13), (16, 15), (13, 16))
               .unit(WARRIOR, 0, (18, 17), (19, 15), (16, 19), (19, 19), (21, 18))
               .field(WOOD, 18, 7, 4, 3).field(WOOD, 7, 17, 3, 4).field(STONE, 9, 8, 2, 2)
               .field(GOLD, 22, 12, 2, 2)
               .field(WOOD, 27, 24, 3, 4).field(WOOD, 34, 30, 2, 3).field(WOOD, 24, 38, 4, 2)
               .field(STONE, 30, 18, 2, 1).field(GOLD, 36, 22, 1, 2)
               .building(HALL, 1, 44, 40).building(TOWER, 1, 41, 42)
               .unit(WORKER, 1, (46, 41), (45, 43))
               .unit(WARRIOR, 1, (41, 37), (42, 39), (39, 40))
               .field(WOOD, 48, 35, 3, 3).field(STONE, 40, 46, 2, 2).field(GOLD, 48, 45, 2, 2)
               .done((14, 14), (120, 60, 40), (40, 40, 40)))
LEVELS[108] = (Script()
               .add('intro', always(), text(0), reset(1), on('hint'), disable())
               .add('hint', timer(1, 1), text(1, 0), disable(), off=True)
               .add('half', timer(0, 190), text(2, 0), reset(0), on('late'), disable())
               .add('late', timer(0, 185), LOSE, off=True)
               .add('won', event(1, BUILDING_LOST, HALL), WIN)
               .build())

# Campaign level 1 (map 102, script 109, bank 70): have 200 gold in store in time, while
# raiders come for the town hall.
TEXTS[70] = [
    'Winter is coming. Fill your stores with 200 gold before the snow falls.',
    'Workers dig gold from the yellow veins. A house trains more workers: press * to see them.',
    'Raiders come from the east! Guard your town hall.',
    'The first snow is falling. Hurry!',
]
LEVELS[102] = (Board()
               .building(HALL, 0, 16, 46).building(HOUSE, 0, 13, 44).building(TOWER, 0, 19, 43)
               .unit(WORKER, 0, (18, 45), (18, 47), (16, 49), (13, 47))
               .unit(WARRIOR, 0, (21, 41), (22, 44), (19, 50)).unit(ARCHER, 0, (20, 48))
               .field(GOLD, 25, 50, 3, 3).field(GOLD, 34, 40, 2, 2)
               .field(WOOD, 8, 37, 4, 3).field(STONE, 20, 55, 2, 2)
               .field(WOOD, 26, 30, 3, 3).field(WOOD, 36, 48, 2, 4).field(STONE, 30, 24, 2, 2)
               .building(HALL, 1, 46, 16).building(BARRACKS, 1, 43, 14)
               .unit(SPEARMAN, 1, (44, 18), (48, 18)).unit(WORKER, 1, (48, 15), (47, 13))
               .field(WOOD, 50, 20, 3, 2).field(STONE, 41, 9, 2, 2).field(GOLD, 51, 11, 2, 2)
               .keep_free((40, 22), (41, 23), (42, 22), (39, 24))
               .done((16, 46), (80, 40, 10), (40, 40, 40)))
LEVELS[109] = (Script()
               .add('intro', always(), text(0), reset(1), on('hint'), disable())
               .add('hint', timer(1, 1), text(1, 0), disable(), off=True)
               .add('raid1', timer(2, 80), spawn(1, WARRIOR, 40, 22), spawn(1, WARRIOR, 41, 23),
                    send(1, -WARRIOR, 16, 46), text(2, 0), reset(2), on('raid2'), disable())
               .add('raid2', timer(2, 110), spawn(1, WARRIOR, 40, 22), spawn(1, WARRIOR, 41, 23),
                    spawn(1, WARRIOR, 42, 22), send(1, -WARRIOR, 16, 46), disable(), off=True)
               .add('half', timer(0, 255), text(3, 0), reset(0), on('late'), disable())
               .add('late', timer(0, 100), LOSE, off=True)
               .add('won', stat(0, GOLD_STOCK, GT, 199), WIN)
               .build())

# Campaign level 2 (map 103, script 110, bank 71): bring the horseman to the stone circle alive.
TEXTS[71] = [
    'Our scout must reach the old stone circle far to the east. Keep him alive!',
    'The scout is the horseman. Select him with 5, then press 5 on a cell to send him there. '
    'Your warriors can clear the way.',
    'Half of your time is gone!',
]
LEVELS[103] = (Board()
               .unit(RIDER, 0, (13, 50))          # first unit of player 0: unit slot 0
               .building(HALL, 0, 10, 52).building(HOUSE, 0, 7, 50)
               .unit(WARRIOR, 0, (14, 53), (12, 55), (15, 48), (16, 51))
               .unit(WORKER, 0, (8, 54), (10, 56))
               .field(WOOD, 3, 44, 3, 3).field(GOLD, 15, 57, 2, 2).field(STONE, 5, 57, 2, 2)
               # the stone circle around cells 50-53, 8-11
               .field(STONE, 49, 7).field(STONE, 54, 7).field(STONE, 49, 12).field(STONE, 54, 12)
               .field(STONE, 51, 6).field(STONE, 55, 10)
               # woods and the enemy's watch on the way
               .field(WOOD, 25, 36, 4, 6).field(WOOD, 34, 32, 5, 3).field(WOOD, 18, 28, 3, 5)
               .field(WOOD, 38, 14, 3, 3).field(WOOD, 44, 26, 4, 3).field(WOOD, 28, 46, 3, 3)
               .building(TOWER, 1, 30, 30).building(TOWER, 1, 40, 22).building(TOWER, 1, 52, 14)
               .building(TOWER, 1, 57, 8)
               .unit(ARCHER, 1, (31, 28), (29, 32), (41, 24), (48, 10))
               .unit(SPEARMAN, 1, (37, 19), (43, 19), (55, 24), (52, 32))
               .unit(WARRIOR, 1, (47, 13), (48, 15), (22, 44), (56, 16))
               .done((13, 50), (60, 40, 30), (30, 30, 30)))
LEVELS[110] = (Script()
               .add('intro', always(), text(0), reset(1), on('hint'), disable())
               .add('hint', timer(1, 1), text(1, 0), disable(), off=True)
               .add('half', timer(0, 228), text(2, 0), reset(0), on('late'), disable())
               .add('late', timer(0, 227), LOSE, off=True)
               .add('scout lost', stat(0, RIDERS_ALIVE, EQ, 0), LOSE)
               .add('won', inside(0, 0, 50, 8, 4, 4), WIN)
               .build())

# Campaign level 3 (map 104, script 111, bank 72; the computer plays): hold out four minutes
# while all the workers do not die.
TEXTS[72] = [
    'A great army is coming. Hold the fort until help arrives in four minutes. '
    'If all your workers die, the fort is lost.',
    'Towers shoot at enemies near them: build more with #. Barracks let you train warriors.',
    'Enemy warriors march on the fort!',
    'Help is little more than a minute away. Hold on!',
]
LEVELS[104] = (Board()
               .building(HALL, 0, 18, 18).building(HOUSE, 0, 15, 21).building(HOUSE, 0, 14, 17)
               .building(TOWER, 0, 22, 22)
               .building(TOWER, 0, 22, 14)
               .unit(WORKER, 0, (20, 17), (19, 20), (16, 16), (17, 23))
               .unit(WARRIOR, 0, (24, 19), (25, 21), (21, 25), (26, 23))
               .unit(ARCHER, 0, (23, 17), (20, 24))
               .field(WOOD, 9, 22, 3, 4).field(STONE, 12, 11, 2, 2).field(GOLD, 25, 11, 2, 2)
               .field(WOOD, 27, 27, 2, 3)
               .field(WOOD, 32, 36, 3, 3).field(WOOD, 38, 26, 2, 4).field(STONE, 30, 44, 2, 2)
               .building(HALL, 1, 46, 46).building(HOUSE, 1, 49, 43).building(BARRACKS, 1, 43, 49)
               .unit(WORKER, 1, (48, 47), (47, 50), (45, 43))
               .unit(WARRIOR, 1, (42, 44), (44, 41))
               .field(WOOD, 53, 40, 3, 3).field(STONE, 40, 53, 2, 2).field(GOLD, 53, 52, 2, 2)
               .keep_free((38, 39), (39, 38), (37, 40), (40, 37))
               .done((18, 18), (150, 100, 60), (120, 100, 100)))
LEVELS[111] = (Script()
               # the fort's town hall is sturdier than most: twice the usual defence
               .add('intro', always(), text(0), set_stat(0, 33 + HALL, 16), reset(1), on('hint'),
                    disable())
               .add('hint', timer(1, 1), text(1, 0), disable(), off=True)
               .add('wave1', timer(2, 90), spawn(1, WARRIOR, 38, 39), spawn(1, WARRIOR, 39, 38),
                    send(1, -WARRIOR, 18, 18), text(2, 0), reset(2), on('wave2'), disable())
               .add('wave2', timer(2, 90), spawn(1, WARRIOR, 38, 39), spawn(1, WARRIOR, 39, 38),
                    send(1, -WARRIOR, 18, 18), reset(2), on('wave3'), disable(), off=True)
               .add('wave3', timer(2, 90), spawn(1, WARRIOR, 38, 39), spawn(1, WARRIOR, 39, 38),
                    spawn(1, WARRIOR, 37, 40), send(1, -WARRIOR, 18, 18), disable(), off=True)
               .add('half', timer(0, 200), text(3, 0), reset(0), on('held'), disable())
               .add('workers lost', stat(0, WORKERS_ALIVE, EQ, 0), LOSE)
               .add('held', timer(0, 100), WIN, off=True)
               .build())

# Campaign level 4 (map 105, script 112, bank 73; the computer plays): finish three towers in
# time.
TEXTS[73] = [
    'The enemy gathers beyond the valley. Raise three towers to guard it before their army '
    'arrives.',
    'Press # and pick the tower, then press 5 on an open cell. Towers cost wood and stone.',
    'One tower stands. Two more!',
    'The enemy army is almost ready. Hurry!',
]
LEVELS[105] = (Board()
               .building(HALL, 0, 14, 30).building(HOUSE, 0, 11, 28)
               .unit(WORKER, 0, (16, 29), (16, 31), (12, 32), (14, 27))
               .unit(WARRIOR, 0, (18, 28), (18, 32))
               .field(WOOD, 7, 34, 3, 4).field(STONE, 19, 22, 2, 3).field(GOLD, 20, 38, 2, 2)
               .field(WOOD, 23, 26, 2, 3).field(STONE, 8, 24, 2, 2)
               .field(WOOD, 30, 20, 3, 4).field(WOOD, 31, 38, 3, 3).field(GOLD, 36, 29, 2, 2)
               .building(HALL, 1, 48, 30).building(HOUSE, 1, 51, 27).building(BARRACKS, 1, 45, 33)
               .unit(WORKER, 1, (50, 31), (49, 33), (51, 32))
               .unit(WARRIOR, 1, (45, 28), (44, 30))
               .field(WOOD, 54, 34, 3, 3).field(STONE, 50, 21, 2, 2).field(GOLD, 52, 38, 2, 2)
               .done((14, 30), (50, 20, 30), (150, 120, 120)))
LEVELS[112] = (Script()
               .add('intro', always(), text(0), reset(1), on('hint'), disable())
               .add('hint', timer(1, 1), text(1, 0), disable(), off=True)
               .add('first', stat(0, TOWERS, EQ, 1), text(2, 0), disable())
               .add('half', timer(0, 255), text(3, 0), reset(0), on('late'), disable())
               .add('late', timer(0, 100), LOSE, off=True)
               .add('won', stat(0, TOWERS, GT, 2), WIN)
               .build())

# Campaign level 5 (map 106, script 113, bank 74): defeat every enemy unit, losing at most
# twelve of your own, in time.
TEXTS[74] = [
    'Bandits roam the hills around the town. Hunt down every one of them.',
    'Your barracks can train more warriors. If more than twelve of your people fall, '
    'the town gives up.',
    'The bandits have seen you. They are coming!',
    'Half of your time is gone!',
]
LEVELS[106] = (Board()
               .building(HALL, 0, 32, 52).building(HOUSE, 0, 29, 54).building(BARRACKS, 0, 35, 54)
               .building(HOUSE, 0, 27, 51)
               .unit(WORKER, 0, (30, 50), (34, 50), (31, 56))
               .unit(WARRIOR, 0, (28, 47), (30, 46), (32, 46), (34, 46), (36, 47))
               .unit(ARCHER, 0, (29, 44), (32, 44), (35, 44)).unit(SPEARMAN, 0, (31, 42), (33, 42))
               .field(WOOD, 23, 52, 3, 3).field(STONE, 40, 55, 2, 2).field(GOLD, 38, 49, 2, 2)
               .field(WOOD, 20, 30, 4, 3).field(WOOD, 40, 24, 3, 5).field(STONE, 26, 20, 2, 2)
               .field(WOOD, 10, 40, 3, 3).field(WOOD, 50, 44, 3, 2).field(GOLD, 44, 8, 2, 2)
               .unit(WARRIOR, 1, (13, 13), (15, 13), (13, 15), (15, 15))
               .unit(ARCHER, 1, (49, 13), (51, 13), (50, 15))
               .unit(SPEARMAN, 1, (31, 9), (33, 9), (32, 11))
               .unit(WARRIOR, 1, (50, 34), (52, 36))
               .done((32, 50), (100, 60, 60), (30, 30, 30)))
LEVELS[113] = (Script()
               .add('intro', always(), text(0), unlock(2), reset(1), on('hint'), disable())
               .add('hint', timer(1, 1), text(1, 0), disable(), off=True)
               .add('attack', timer(2, 160), send(1, -WARRIOR, 32, 48), send(1, -ARCHER, 33, 47),
                    send(1, -SPEARMAN, 31, 47), text(2, 0), disable())
               .add('half', timer(0, 255), text(3, 0), reset(0), on('late'), disable())
               .add('late', timer(0, 255), LOSE, off=True)
               .add('too many lost', stat(0, LOST, GT, 12), LOSE)
               .add('won', stat(1, UNITS, EQ, 0), WIN)
               .build())

# Campaign level 6 (map 107, script 114, bank 75): pull down every enemy building in time.
TEXTS[75] = [
    'This is their stronghold. Tear down every building they own to end the war.',
    'Towers guard their town. Catapults shoot from afar: use them on the towers.',
    'Swordsmen march out of the stronghold!',
    'Their town hall has fallen! Now destroy everything that is left.',
    'Time grows short!',
]
LEVELS[107] = (Board()
               .building(HALL, 0, 12, 12).building(HOUSE, 0, 9, 15).building(BARRACKS, 0, 15, 9)
               .building(HOUSE, 0, 8, 10)
               .unit(WORKER, 0, (14, 13), (12, 15), (10, 11), (15, 14))
               .unit(WARRIOR, 0, (17, 13), (18, 15), (16, 17), (14, 18), (19, 17), (17, 19))
               .unit(ARCHER, 0, (20, 14), (14, 20)).unit(CATAPULT, 0, (20, 20), (18, 21))
               .field(WOOD, 5, 18, 3, 4).field(STONE, 18, 5, 2, 2).field(GOLD, 6, 6, 2, 2)
               .field(WOOD, 24, 10, 3, 3).field(WOOD, 10, 26, 3, 3)
               .field(WOOD, 30, 30, 3, 3).field(WOOD, 26, 40, 2, 4).field(WOOD, 40, 26, 4, 2)
               .field(STONE, 34, 20, 2, 2).field(GOLD, 20, 34, 2, 2)
               .building(HALL, 1, 48, 48).building(TOWER, 1, 44, 44).building(TOWER, 1, 52, 44)
               .building(TOWER, 1, 44, 52).building(TOWER, 1, 52, 52)
               .building(BARRACKS, 1, 46, 50).building(HOUSE, 1, 50, 50).building(HOUSE, 1, 50, 46)
               .building(STORE, 1, 46, 46).building(MILL, 1, 54, 48)
               .unit(WARRIOR, 1, (42, 46), (46, 42), (41, 49), (49, 41))
               .unit(SPEARMAN, 1, (45, 48), (48, 45), (47, 52))
               .unit(ARCHER, 1, (51, 48), (48, 51))
               .unit(WORKER, 1, (53, 50), (50, 53))
               .field(WOOD, 56, 52, 3, 3).field(STONE, 55, 42, 2, 2).field(GOLD, 42, 56, 2, 2)
               .keep_free((40, 40), (41, 39), (39, 41))
               .done((12, 12), (120, 80, 60), (60, 60, 60)))
SWORDSMEN = [spawn(1, SWORDSMAN, x, y) for x, y in ((40, 40), (41, 39), (39, 41))]
LEVELS[114] = (Script()
               .add('intro', always(), text(0), unlock(2), reset(1), on('hint'), disable())
               .add('hint', timer(1, 1), text(1, 0), disable(), off=True)
               .add('wave1', timer(2, 120), *SWORDSMEN[:2], send(1, -SWORDSMAN, 12, 12), text(2, 0),
                    reset(2), on('wave2'), disable())
               .add('wave2', timer(2, 120), *SWORDSMEN, send(1, -SWORDSMAN, 12, 12), reset(2),
                    on('wave3'), disable(), off=True)
               .add('wave3', timer(2, 120), *SWORDSMEN, send(1, -SWORDSMAN, 12, 12), disable(),
                    off=True)
               .add('hall', event(1, BUILDING_LOST, HALL), text(3, 0), disable())
               .add('time1', timer(0, 255), reset(0), on('time2'), disable())
               .add('time2', timer(0, 255), text(4, 0), reset(0), on('late'), disable(), off=True)
               .add('late', timer(0, 200), LOSE, off=True)
               .add('won', stat(1, BUILDINGS, EQ, 0), WIN)
               .build())


# Tutorial level 0 (map 116, script 122, bank 76): moving the cursor and gathering 70 wood.
TEXTS[76] = [
    'Welcome! Your town needs wood. Gather 70 wood to finish this lesson.',
    '2 4 6 8 move the cursor, and 0 shows the whole map. '
    'The bar at the top shows your wood, stone and gold.',
    'Put the cursor on a worker and press 5 to select it. Then press 5 on a tree to send it '
    'to cut wood.',
    'Well done! Workers carry what they gather back to the town hall. Send the other worker too.',
    'Half of your time is gone. Hurry!',
]
LEVELS[116] = (Board()
               .building(HALL, 0, 30, 30)
               .unit(WORKER, 0, (32, 29), (32, 31))
               .field(WOOD, 34, 24, 3, 3).field(STONE, 25, 34, 2, 2).field(GOLD, 24, 27, 2, 2)
               .field(WOOD, 20, 40, 3, 2).field(WOOD, 40, 36, 2, 3)
               .done((30, 30), (20, 20, 20), (10, 10, 10)))
LEVELS[122] = (Script()
               .add('delivered', stat(0, DELIVERIES, GT, 0), text(3, 0), disable(), off=True)
               .add('welcome', always(), text(0), reset(1), on('keys'), disable())
               .add('keys', timer(1, 1), text(1, 0), reset(1), on('select'), disable(), off=True)
               .add('select', timer(1, 1), text(2, 0), on('delivered'), disable(), off=True)
               .add('half', timer(0, 255), text(4, 0), reset(0), on('late'), disable())
               .add('late', timer(0, 255), LOSE, off=True)
               .add('won', stat(0, WOOD_STOCK, GT, 69), WIN)
               .build())

# Tutorial level 1 (map 117, script 123, bank 77): a house, barracks and a warrior.
TEXTS[77] = [
    'Now build up your town: a house, then barracks, then train a warrior.',
    'Press # to see what you can build. Pick the house with 5, then press 5 on an open cell '
    'near the town hall.',
    'Good! Buildings go up by themselves. Each house or town hall gives room for five people.',
    'Now place barracks the same way.',
    'The barracks are ready. Press * and pick the warrior to train one.',
    'Half of your time is gone. Hurry!',
]
LEVELS[117] = (Board()
               .building(HALL, 0, 30, 30)
               .unit(WORKER, 0, (32, 29), (32, 31), (28, 32))
               .field(WOOD, 36, 25, 3, 3).field(STONE, 25, 25, 2, 2).field(GOLD, 34, 36, 2, 2)
               .field(WOOD, 22, 34, 2, 3)
               .done((30, 30), (130, 70, 40), (10, 10, 10)))
LEVELS[123] = (Script()
               .add('barracks', counter(2, 1), text(4, 0), disable(), off=True)
               .add('house', stat(0, CAP, GT, 5), text(3, 0), on('barracks'), disable(), off=True)
               .add('placed', stat(0, BUILDINGS, GT, 1), text(2, 0), on('house'), disable(),
                    off=True)
               .add('welcome', always(), text(0), reset(1), on('list'), disable())
               .add('list', timer(1, 1), text(1, 0), on('placed'), disable(), off=True)
               .add('half', timer(0, 255), text(5, 0), reset(0), on('late'), disable())
               .add('late', timer(0, 255), LOSE, off=True)
               .add('won', stat(0, WARRIORS_ALIVE, GT, 0), WIN)
               .build())

# Tutorial level 2 (map 118, script 124, bank 78): defeat the enemy units, then their tower.
TEXTS[78] = [
    'Enemies are near your town. Defeat them, then pull down their tower.',
    'Press 5 on a warrior to select it. Press 5 on it again to select all warriors, '
    'and 5 on another warrior to select your whole army.',
    'Now press 5 on an enemy to attack it. Your men also fight enemies that come close.',
    'Well fought! Now pull down the enemy tower to the east.',
    'Half of your time is gone. Hurry!',
]
LEVELS[118] = (Board()
               .building(HALL, 0, 20, 40)
               .unit(WARRIOR, 0, (24, 37), (25, 39), (23, 41), (26, 41), (22, 36))
               .unit(ARCHER, 0, (21, 43), (18, 42))
               .field(WOOD, 14, 34, 3, 3).field(STONE, 15, 45, 2, 2).field(GOLD, 24, 46, 2, 2)
               .field(WOOD, 30, 20, 3, 3).field(WOOD, 38, 38, 3, 2)
               .unit(WARRIOR, 1, (34, 30), (36, 31), (33, 33)).unit(ARCHER, 1, (37, 28))
               .building(TOWER, 1, 42, 24)
               .done((20, 40), (50, 50, 50), (10, 10, 10)))
LEVELS[124] = (Script()
               .add('units gone', stat(1, UNITS, EQ, 0), text(3, 0), on('won'), disable(),
                    off=True)
               .add('welcome', always(), text(0), reset(1), on('select'), disable())
               .add('select', timer(1, 1), text(1, 0), reset(1), on('attack'), disable(), off=True)
               .add('attack', timer(1, 1), text(2, 0), on('units gone'), disable(), off=True)
               .add('half', timer(0, 255), text(4, 0), reset(0), on('late'), disable())
               .add('late', timer(0, 255), LOSE, off=True)
               .add('army lost', stat(0, UNITS, EQ, 0), LOSE)
               .add('won', stat(1, BUILDINGS, EQ, 0), WIN, off=True)
               .build())


# Skirmish (script 126; buildMap lays out the board, the computer plays; no text bank):
# lost with the own town hall, won with the enemy's.
LEVELS[126] = (Script()
               .add('lost', event(0, BUILDING_LOST, HALL), LOSE)
               .add('won', event(1, BUILDING_LOST, HALL), WIN)
               .build())

# Random map (script 132, maps 133-137; no text bank): destroy the enemy town hall, keep your
# own. The player's town hall stands at (13, 50) on every map, and raiders come from the cells
# kept free around (50, 10).
RAID = ((50, 10), (51, 11), (49, 11))
RAIDERS = [spawn(1, SPEARMAN, x, y) for x, y in RAID]
LEVELS[132] = (Script()
               .add('raid1', timer(2, 190), *RAIDERS[:2], send(1, -SPEARMAN, 13, 50), reset(2),
                    on('raid2'), disable())
               .add('raid2', timer(2, 190), *RAIDERS, send(1, -SPEARMAN, 13, 50), reset(2),
                    on('raid3'), disable(), off=True)
               .add('raid3', timer(2, 190), *RAIDERS, send(1, -SPEARMAN, 13, 50), disable(),
                    off=True)
               .add('lost', event(0, BUILDING_LOST, HALL), LOSE)
               .add('won', event(1, BUILDING_LOST, HALL), WIN)
               .build())


def random_map(enemy_hall, enemy_cells, fields):
    """The player's side is the same on every random map; the enemy's town and the land vary."""
    board = (Board()
             .building(HALL, 0, 13, 50).building(HOUSE, 0, 10, 48)
             .unit(WORKER, 0, (15, 49), (15, 51), (12, 53))
             .unit(WARRIOR, 0, (17, 47), (17, 52))
             .keep_free(*RAID))
    ex, ey = enemy_hall
    board.building(HALL, 1, ex, ey)
    # no barracks and few warriors at the start: with the computer on, it builds its own
    house, tower, workers, warriors = enemy_cells
    board.building(HOUSE, 1, *house).building(TOWER, 1, *tower)
    board.unit(WORKER, 1, *workers).unit(WARRIOR, 1, *warriors)
    for f in fields:
        board.field(*f)
    # the computer's stock stays small: with the computer on, a big stock turns straight into an
    # army (how fast it trains depends on the game played before)
    return board.done((13, 50), (150, 80, 60), (40, 30, 30))


HOME = [(WOOD, 6, 54, 3, 3), (STONE, 18, 56, 2, 2), (GOLD, 6, 44, 2, 2)]
# 133 open land, the enemy to the east
LEVELS[133] = random_map(
    (48, 16), ((51, 14), (46, 21), [(50, 17), (49, 19)], [(44, 14), (47, 20)]),
    HOME + [(WOOD, 53, 20, 3, 3), (STONE, 42, 10, 2, 2), (GOLD, 54, 14, 2, 2),
            (WOOD, 28, 30, 4, 4), (GOLD, 33, 36, 2, 2), (STONE, 24, 24, 2, 2),
            (WOOD, 38, 44, 3, 2), (WOOD, 20, 14, 2, 4)])
# 134 a belt of forest across the middle, the enemy to the south-east
LEVELS[134] = random_map(
    (50, 50), ((53, 48), (46, 47), [(52, 51), (51, 53)], [(46, 50), (48, 46)]),
    HOME + [(WOOD, 56, 54, 3, 3), (STONE, 54, 42, 2, 2), (GOLD, 44, 56, 2, 2)]
    + [(WOOD, 20 + 3 * i, 22 + 3 * i, 3, 2) for i in range(8)]
    + [(GOLD, 32, 40, 2, 2), (STONE, 38, 26, 2, 2)])
# 135 a gold field in the centre, the enemy to the north-east
LEVELS[135] = random_map(
    (16, 14), ((13, 12), (20, 13), [(14, 17), (17, 11)], [(19, 20), (22, 16)]),
    HOME + [(WOOD, 8, 8, 3, 3), (STONE, 24, 6, 2, 2), (GOLD, 8, 20, 2, 2),
            (GOLD, 30, 30, 3, 3), (WOOD, 36, 24, 2, 5), (WOOD, 24, 36, 5, 2),
            (STONE, 40, 40, 2, 2), (WOOD, 46, 30, 3, 3)])
# 136 woods everywhere, the enemy in the middle of the land
LEVELS[136] = random_map(
    (40, 30), ((43, 28), (38, 27), [(42, 32), (40, 33)], [(36, 29), (41, 26)]),
    HOME + [(WOOD, 46, 34, 3, 3), (STONE, 36, 36, 2, 2), (GOLD, 45, 24, 2, 2)]
    + [(WOOD, x, y, 2, 3) for x, y in ((10, 30), (18, 36), (24, 44), (28, 22),
                                       (14, 20), (34, 50), (44, 44), (52, 20),
                                       (30, 10), (20, 6), (54, 36), (34, 16))]
    + [(GOLD, 26, 32, 2, 2), (STONE, 42, 14, 2, 2)])
# 137 a long walk: the enemy on the far side, rows of stone on the way
LEVELS[137] = random_map(
    (52, 32), ((55, 30), (48, 29), [(54, 34), (52, 36)], [(48, 32), (50, 27)]),
    HOME + [(WOOD, 56, 24, 3, 3), (STONE, 57, 38, 2, 2), (GOLD, 50, 40, 2, 2),
            (STONE, 30, 24, 1, 10), (STONE, 36, 36, 1, 10),
            (WOOD, 22, 40, 3, 3), (GOLD, 40, 22, 2, 2), (WOOD, 44, 48, 3, 3)])


# ---- checks ----------------------------------------------------------------------------------
CAMPAIGN = [(101 + n, 108 + n, 69 + n) for n in range(7)]
TUTORIAL = [(116 + n, 122 + n, 76 + n) for n in range(3)]


def check():
    """Every script reads back entry by entry; texts exist in its bank (none where there is no
    bank); enable/disable name real entries; each script can win and lose; end entries come
    last, losses before wins."""
    banks = {s: bank for _, s, bank in CAMPAIGN + TUTORIAL}
    banks.update({126: None, 132: None})
    for sid, bank in banks.items():
        entries = parse_script(LEVELS[sid])
        ends = [a for _, _, acts, _ in entries for a, _ in acts if a in (4, 5)]
        assert 4 in ends and 5 in ends, ('no win or no loss', sid)
        seen_end = seen_win = False
        for n, (_, _, acts, _) in enumerate(entries):
            kinds = [a for a, _ in acts]
            for a, ops in acts:
                if a == 0:
                    assert bank is not None, ('text action without a text bank', sid)
                    assert ops[1] & 0xff < len(TEXTS[bank]), ('no such text', sid, ops)
                if a in (1, 2) and ops[0] >= 0:
                    assert ops[0] < len(entries), ('no such entry', sid, ops)
                if a == 7:
                    assert ops[1] < 0, sid
            if 4 in kinds or 5 in kinds:
                seen_end = True
                assert not (5 in kinds and seen_win), ('a loss after a win', sid)
                seen_win = seen_win or 4 in kinds
            else:
                assert not seen_end or 0 not in kinds, ('a text after an end entry', sid)
        for m, (_, _, acts, _) in enumerate(entries):
            resets = [ops[0] for a, ops in acts if a == 3]
            for a, ops in acts:
                if a == 1 and ops[0] > m:
                    op, cond, tacts, _ = entries[ops[0]]
                    assert (any(t in (4, 5) for t, _ in tacts) or op == 2 and cond[0] in resets), \
                        ('an entry turned on that can show its text in the same pass', sid, m)
    for lines in TEXTS.values():
        for line in lines:
            assert '\n' not in line and 0 < len(line) <= 200 and line.isascii(), line
            for i, c in enumerate(line[:-1]):
                if c == '@':
                    assert line[i + 1] == 'N' and i + 2 < len(line), line


check()
