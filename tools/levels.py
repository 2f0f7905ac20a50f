"""The levels: maps, scripts and the texts the scripts show. make_resources.py writes them."""
import struct


def b(*values):
    """Signed or unsigned small numbers as bytes."""
    return bytes(v & 0xff for v in values)


# ---- levels ----------------------------------------------------------------------------------
# A map: RNG state (0, 0 keeps it), the player's age, both players' stocks, the cursor's cell,
# then records: 1 building (type, player, x, y, state; 255 = built), 2 unit (type, player, x, y),
# 3 resource cell (kind 1 wood, 2 stone, 3 gold, x, y).

def building(kind, player, x, y, state=255):
    return b(1, kind, player, x, y, state)


def unit(kind, player, x, y):
    return b(2, kind, player, x, y)


def resource(kind, x, y):
    return b(3, kind, x, y)


def field(kind, x, y, w, h):
    return [resource(kind, x + i, y + j) for i in range(w) for j in range(h)]


def level_map(records, cursor, stocks=(100, 60, 60), enemy=(50, 50, 50), age=0, rng=(0, 0)):
    return (b(rng[0], rng[1], age, *stocks, *enemy, *cursor) + struct.pack('<H', len(records))
            + b''.join(records))


# A script: entries of a condition and actions ending in 126, then 127. An entry whose first
# byte is negative is off until an action turns it on.
def always():
    return b(2, 0, 0)


def timer(t, tens):             # timer t has run tens * 10 frames of play
    return b(2, t, tens)


def stat(player, index, compare, value):   # compare 0 ==, 1 >, 2 <
    return b(7, player, index, compare, value)


def event(player, kind, type_):  # kind 0 unit lost, 1 building lost, 2 unit made, 3 building placed
    return b(5, player, kind, type_)


def inside(player, slot, x, y, w, h):
    return b(1, 0, player, slot, x, y, w, h)


def entry(condition, *actions, off=False):
    data = bytearray(condition + b''.join(actions) + b(126))
    if off:
        data[0] = -data[0] & 0xff
    return bytes(data)


def text(n, title=1):
    return b(0, title, n)


def enable(n):
    return b(1, n)


def disable(n=-1):
    return b(2, n)


def reset(t):
    return b(3, t)


WIN, LOSE = b(4, 0), b(5, 0)


def script(*entries):
    return b''.join(entries) + b(127)


LEVELS = {
    101: level_map([building(9, 0, 16, 16), building(9, 1, 44, 44), unit(0, 0, 18, 16),
                    unit(2, 0, 16, 18), unit(2, 1, 42, 44)]
                   + field(1, 20, 20, 1, 1) + field(2, 21, 20, 1, 1) + field(3, 20, 21, 1, 1),
                   (16, 16)),
    108: script(entry(always(), text(0), disable()),
                entry(timer(0, 120), LOSE),
                entry(stat(1, 4, 0, 0), WIN)),
}

# Text banks of the scripts' text boxes: campaign levels 0-6 use 69-75, tutorial levels 0-2 76-78.
TEXTS = {
    69: ['Destroy the enemy base.'],
}
