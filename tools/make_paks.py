#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: placeholder art (one-colour images and
blocks), silent sounds, plain English label texts and game tables that let every rule run.

Layouts (little-endian) are those GloftMNBO, SpriteFrame and GameCanvas read:
  pak     u16 N, N+1 u32 offsets from the first byte after the table; entry n = [off[n], off[n+1])
  shorts  u16 count, count x s16
  image   u16 w, u16 h, u8 C, u8 V, V*C u32 ARGB (variant-major), runs (u8 colour, u16 length)
  sprite  u16 F, F x 6 s16 (srcX, srcY, w, h, offX, offY), u8 A, A x (u8 n, n x u16 frame)
  texts   u16 count, count x (u16 length, ISO-8859-1 bytes)
  cells   u32 script size, u32 data size, script, data (GameCanvas.loadAnimation)
Run: python3 tools/make_paks.py
"""
import io
import os
import struct
import wave

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---------------------------------------------------------------- byte layouts

def pak(entries):
    offsets = [0]
    for e in entries:
        offsets.append(offsets[-1] + len(e))
    return struct.pack('<H%dI' % len(offsets), len(entries), *offsets) + b''.join(entries)


def shorts(values):
    return struct.pack('<H%dh' % len(values), len(values), *values)


def runs(height, columns, colours=1):
    """Row by row, one run per column; column i uses colour i mod the palette size."""
    row = b''.join(struct.pack('<BH', i % colours, w) for i, w in enumerate(columns))
    return row * height


def image(w, h, variants, columns=None):
    """variants: one list of ARGB colours per colour variant; columns: widths, one colour each."""
    c = len(variants[0])
    head = struct.pack('<HHBB', w, h, c, len(variants))
    palette = b''.join(struct.pack('<I', colour) for v in variants for colour in v)
    return head + palette + runs(h, columns or [w], c)


def sprite(anims):
    """anims: lists of frames (srcX, srcY, w, h, offX, offY); equal frames are stored once."""
    frames, index = [], {}
    for anim in anims:
        for f in anim:
            if f not in index:
                index[f] = len(frames)
                frames.append(f)
    out = struct.pack('<H', len(frames)) + b''.join(struct.pack('<6h', *f) for f in frames)
    out += struct.pack('<B', len(anims))
    for anim in anims:
        out += struct.pack('<B%dH' % len(anim), len(anim), *[index[f] for f in anim])
    return out


SHEET_COLOURS = [0xFFE04848, 0xFF48C048, 0xFF4880FF, 0xFFE0E048, 0xFFE048E0, 0xFF48E0E0, 0xFFF0F0F0,
                 0xFFFF9020]


def sheet(anims):
    """anims: lists of frame sizes (w, h, offX, offY). Each animation gets its own column of one
    colour in the sheet image. Returns (sprite entry, image entry)."""
    placed, columns, x = [], [], 0
    for anim in anims:
        placed.append([(x, 0, w, h, ox, oy) for (w, h, ox, oy) in anim])
        columns.append(max(w for (w, h, ox, oy) in anim))
        x += columns[-1]
    height = max(h for anim in anims for (w, h, ox, oy) in anim)
    return sprite(placed), image(x, height, [SHEET_COLOURS[:len(anims)]], columns)


def same(n, w, h, ox=0, oy=0):
    return [(w, h, ox, oy)] * n


def cells(sections):
    """Cell animations for GameCanvas.loadAnimation: script i (at byte 6*i) plays section i once
    and ends (loop byte -1). A section (cols, rows, colour, hold) fills every cell with palette
    colour `colour` in frame 0, then holds for `hold` empty frames (command 0 draws nothing)."""
    data, offsets = b'', []
    for cols, rows, colour, hold in sections:
        offsets.append(len(data))
        data += struct.pack('<3H', 1 + hold, cols, rows) + bytes([1, colour]) + bytes(hold)
    script = b''.join(struct.pack('<BIb', 1, off, -1) for off in offsets)
    return struct.pack('<II', len(script), len(data)) + script + data


def texts(labels, count, default):
    out = struct.pack('<H', count)
    for i in range(count):
        b = labels.get(i, default % i).encode('latin-1')
        out += struct.pack('<H', len(b)) + b
    return out


def silent_wav():
    buf = io.BytesIO()
    w = wave.open(buf, 'wb')
    w.setnchannels(1)
    w.setsampwidth(1)
    w.setframerate(8000)
    w.writeframes(bytes([128]) * 800)  # 0.1 s of silence
    w.close()
    return buf.getvalue()


# ---------------------------------------------------------------- texts

LANGUAGES = ['DEUTSCH', 'ENGLISH', 'ESPA\xd1OL', 'FRAN\xc7AIS', 'ITALIANO', 'PORTUGU\xcaS']
LANGUAGE_HEADINGS = ['SPRACHE', 'LANGUAGE', 'IDIOMA', 'LANGUE', 'LINGUA', 'IDIOMA']
CHALLENGES = ['CHALLENGE 1', 'CHALLENGE 2', 'CHALLENGE 3', 'CHALLENGE 4', 'CHALLENGE 5']
BOWLERS = ['BOWLER 1', 'BOWLER 2', 'BOWLER 3', 'BOWLER 4', 'BOWLER 5', 'BOWLER 6']

# Leaves named by the DATA1 #4 records (text ids 184-209 of the game texts): pins left standing.
LEAVES = [(7, 10), (4, 6), (5, 7), (5, 10), (6, 7), (4, 10), (2, 7), (3, 10), (8, 10), (7, 9), (4, 9),
          (6, 8), (4, 7, 10), (6, 7, 10), (4, 6, 7, 10), (4, 6, 7, 9, 10), (2, 10), (3, 7), (4, 7), (6, 10),
          (2, 4, 5, 8), (3, 5, 6, 9), (7,), (10,), (1, 2, 4, 7), (1, 3, 6, 10)]

# ids both text tables hold: yes/no, soft keys, on/off, loading, the yes/no pages of handleYesNoDialog
COMMON = {0: 'YES', 1: 'NO', 2: 'SELECT', 3: 'BACK', 6: 'ON', 7: 'OFF', 10: 'LOADING...',
          14: 'EXIT THE GAME?', 15: 'QUIT TO THE MAIN MENU?', 19: 'RESET ALL SAVED DATA?'}

MENU = {**COMMON,  # TEXT_*.pak #0, menus (0-128)
        17: 'ENABLE SOUND?',
        20: 'QUICK GAME', 21: 'GAME MODES', 22: 'OPTIONS', 23: 'HELP', 24: 'CREDITS', 25: 'EXIT',
        27: 'PLAY ONE GAME RIGHT AWAY', 28: 'CAREER, MULTIPLAYER AND CHALLENGES',
        29: 'LANGUAGE, SOUND AND VIBRATION', 30: 'HOW TO PLAY', 31: 'WHO MADE THIS GAME',
        32: 'LEAVE THE GAME',
        33: 'BANNER LINE 1', 34: 'BANNER LINE 2',
        35: 'LANGUAGE', 36: 'VOLUME', 37: 'VIBRATION', 38: 'RESET DATA',
        39: 'LEFT/RIGHT: CHANGE LANGUAGE', 40: 'LEFT/RIGHT: CHANGE VOLUME',
        41: 'LEFT/RIGHT: VIBRATION ON/OFF', 42: 'PRESS 5 TO RESET ALL DATA',
        49: 'OFF', 50: 'LOW', 51: 'MEDIUM', 52: 'HIGH',
        65: 'CHOOSE YOUR BOWLER', 66: 'PLAYER 1: CHOOSE', 67: 'PLAYER 2: CHOOSE', 68: 'PLAYER 3: CHOOSE',
        69: 'PLAYER 4: CHOOSE', 70: 'CHOOSE YOUR OPPONENT', 72: 'YOU', 73: 'PLAYER ',
        74: 'P1', 75: 'P2', 76: 'P3', 77: 'P4', 78: BOWLERS[0], 79: BOWLERS[1],
        80: 'ENTER YOUR NAME', 81: 'COMPUTER SKILL', 82: 'EASY', 83: 'NORMAL', 84: 'HARD',
        85: 'VS COMPUTER', 86: '2 PLAYERS', 87: '3 PLAYERS', 88: '4 PLAYERS',
        89: 'PLAY AGAINST THE COMPUTER', 90: 'TWO PLAYERS TAKE TURNS', 91: 'THREE PLAYERS TAKE TURNS',
        92: 'FOUR PLAYERS TAKE TURNS',
        93: 'CAREER', 94: 'MULTIPLAYER', 95: 'CHALLENGES', 96: 'HIGH SCORES', 97: 'NEW CAREER',
        98: 'BEAT EVERY OPPONENT', 99: 'PLAY WITH FRIENDS', 100: 'SPECIAL PIN CHALLENGES',
        101: 'THE BEST SCORES', 102: 'FINISH A GAME TO UNLOCK', 103: 'EARN MORE MONEY TO UNLOCK',
        109: 'NEEDED', 110: 'MONEY: ', 116: 'LOCKED: EARN MORE MONEY', 117: 'UNLOCKED:',
        118: 'LEFT/RIGHT MOVES THE BALL. PRESS 5 TO START THE THROW.',
        119: 'PRESS 5 TO STOP THE POWER GAUGE.',
        120: 'PRESS 5 WHEN THE ARROW POINTS WHERE YOU WANT THE BALL TO GO.',
        121: 'WHILE THE BALL ROLLS, LEFT/RIGHT GIVE IT SPIN.',
        122: 'AIM', 123: 'POWER', 124: 'DIRECTION', 125: 'SPIN', 126: 'LEFT/RIGHT: TURN THE PAGE',
        127: 'MORE GAMES', 128: 'GET MORE GAMES'}
for i in range(6):
    MENU[43 + i] = MENU[59 + i] = LANGUAGES[i]
    MENU[53 + i] = LANGUAGE_HEADINGS[i]
for i in range(5):
    MENU[104 + i] = CHALLENGES[i]
    MENU[111 + i] = 'PRESS 5 TO PLAY ' + CHALLENGES[i]

GAME = {**COMMON,  # TEXT_*.pak #1, in game (0-262)
        12: 'PRESS 5 TO CONTINUE', 20: 'PRESS 5 TO SKIP',
        21: 'RESUME', 22: 'SOUND', 23: 'VIBRATION', 24: 'HELP', 25: 'SCORE CARD', 26: 'MAIN MENU',
        27: 'EXIT GAME', 28: 'OFF', 29: 'LOW', 30: 'MEDIUM', 31: 'HIGH', 32: 'MONEY: ',
        33: 'SCORE', 34: 'SPARES', 35: 'STRIKES', 36: 'OPEN FRAMES', 38: 'ACCURACY',
        39: 'ACCURACY BONUS', 40: 'TOTAL BONUS', 41: 'EARNINGS',
        42: 'KEEP PRACTISING', 43: 'NOT BAD', 44: 'GOOD GAME', 45: 'GREAT GAME', 46: 'EXCELLENT',
        47: 'AMAZING', 48: 'PERFECT GAME!',
        88: 'TRICK DONE', 89: 'NEW RECORD ON THE 3RD TRY', 90: 'NEW RECORD ON THE 2ND TRY',
        91: 'NEW RECORD ON THE 1ST TRY', 92: 'TRICK FAILED',
        93: 'RIVAL BEATEN. PRESS 5 TO PLAY AGAIN', 98: 'PRESS 5 TO PAY AND PLAY THIS MATCH',
        99: 'PRESS 5 TO PAY AND PLAY THIS MATCH', 100: 'BALL OWNED: PRESS 5 TO PLAY',
        101: 'BALL OWNED: PRESS 5 TO PLAY', 102: 'PRESS 5 TO PAY AND PLAY THE FINAL',
        103: 'OPPONENT BEATEN FOR GOOD', 107: 'TRICK LEVEL: PRESS 5 TO PLAY',
        108: 'TRICK LEVEL DONE: PRESS 5 TO PLAY AGAIN', 109: 'TRICK LEVEL MASTERED',
        110: 'UP/DOWN: CHOOSE A LEVEL', 111: 'FINAL MATCH WON', 112: 'CAREER COMPLETE',
        113: 'BUY THE BALL TO PLAY THIS MATCH', 114: 'BUY THE BALL TO PLAY THIS MATCH',
        115: 'THIS MATCH IS LOCKED', 116: 'THIS MATCH IS LOCKED',
        117: 'CHALLENGE COMPLETE!', 118: 'TRY AGAIN?', 119: 'NEW BALL BOUGHT', 120: 'NEW BALL BOUGHT',
        121: 'THE LAST GAME WAS NOT FINISHED', 122: 'NOT ENOUGH MONEY', 123: 'THIS LEVEL IS LOCKED',
        129: 'PRESS 5', 130: 'NEW BALLS ARE IN THE SHOP', 131: 'CHALLENGE ALREADY COMPLETED',
        135: 'CONVERT:',
        154: 'WINS!', 155: 'TWO PLAYERS TIE!', 156: 'THREE PLAYERS TIE!', 157: 'DRAW!',
        164: 'OPPONENT\'S TURN: 5 SKIPS', 165: 'UP/DOWN: CHOOSE A BALL', 166: 'PRESS 1 TO GO BACK',
        167: 'PRESS 5 TO BUY', 168: 'THIS BALL IS LOCKED', 169: 'LEFT/RIGHT: AIM, 5: THROW',
        170: '3: SCORE CARD, 1: BALL SHOP', 171: '3: SCORE CARD', 172: '1: BALL SHOP',
        173: 'UP/DOWN: PLAYER, LEFT/RIGHT: FRAMES', 174: 'PRESS 5 TO SET THE POWER',
        175: 'PRESS 5 TO SET THE DIRECTION', 176: 'LEFT/RIGHT: SPIN THE BALL',
        178: 'FRAMES LEFT', 179: 'LAST FRAME!', 180: 'SCORES', 181: 'BALLS', 182: 'THROW',
        183: 'GOOD ROLLS EARN MONEY! PRESS 5 TO GO ON.',
        210: 'ONE PIN LEFT', 212: 'STRIKE RUN BONUS', 213: 'NINE AFTER A SPARE',
        214: 'STRIKE IN FRAME 8', 215: 'STRIKE IN FRAME 9', 216: 'THREE STRIKES IN A ROW',
        217: 'SIX STRIKES IN A ROW', 218: 'EIGHT STRIKES IN A ROW', 219: 'PERFECT POWER',
        220: 'SPLIT PICKED UP', 221: 'MISS!', 222: 'STRIKE!', 223: 'SPARE!', 224: 'SPLIT!',
        225: 'WELL DONE!', 226: 'TURKEY!', 227: 'TRICK BONUS 3', 228: 'TRICK BONUS 2',
        229: 'TRICK BONUS 1', 233: '...', 234: 'FRAME', 235: 'TRICK', 236: 'CHALLENGE',
        237: 'WELCOME TO THE LANES!', 238: 'SHOW YOUR SKILLS!',
        239: 'MIDNIGHT', 240: 'BOWL', 241: 'NEON', 242: 'LANES',
        243: 'ROLL PAST THE POLES AND HIT THE PIN.', 245: 'FULL POWER!',
        246: 'BONUS OFFER', 247: 'BET THAT YOU WIN THIS GAME', 248: 'BET ON A STRIKE NOW',
        249: 'BET ON THREE STRIKES', 250: 'BET THAT YOU CONVERT THIS LEAVE', 251: 'ACCEPT',
        252: 'DECLINE', 254: 'BET WON!', 255: 'BET LOST', 256: 'YOU WIN', 257: 'YOU LOSE',
        258: 'THE GAME BET IS WON', 259: 'THE GAME BET IS LOST', 260: 'THE SHOT BET IS WON',
        261: 'THE SHOT BET IS LOST', 262: 'UP/DOWN: CHOOSE, 5: CONFIRM'}
for i in range(14):
    GAME[50 + i] = 'LESSON PAGE %d (COACH A)' % (i + 1)
for i in range(12):
    GAME[64 + i] = 'LESSON PAGE %d (COACH B)' % (i + 1)
for i in range(6):
    GAME[76 + i] = 'YOU BEAT %s!' % BOWLERS[i]
    GAME[82 + i] = '%s BEAT YOU' % BOWLERS[i]
    GAME[158 + i] = BOWLERS[i]
for i in range(4):
    GAME[94 + i] = 'MATCH %d WON. PRESS 5 TO PLAY AGAIN' % (i + 1)
for i in range(5):
    GAME[124 + i] = CHALLENGES[i]
for i, (first, pages, result, results) in enumerate([(132, 3, 136, 2), (138, 1, 139, 2), (141, 1, 142, 4),
                                                      (146, 3, 149, 2), (151, 1, 152, 2)]):
    for k in range(pages):
        GAME[first + k] = '%s: INTRO PAGE %d' % (CHALLENGES[i], k + 1)
    for k in range(results):
        GAME[result + k] = '%s: RESULT %d' % (CHALLENGES[i], k + 1)
for k, pins in enumerate(LEAVES):
    GAME[184 + k] = 'LEAVE ' + '-'.join(map(str, pins))

CREDITS = {0: 'MIDNIGHT BOWLING', 1: 'PLACEHOLDER DATA', 2: 'VERSION', 129: 'BACK'}  # #2 (0-129)
for i in (3, 6, 10, 12, 14, 16, 22, 24, 28, 35, 37, 40, 58, 66, 69, 71, 73, 75, 77, 88, 107, 108,
          110, 112, 114, 116, 118, 120, 122, 124):  # lines the credits scroller puts a gap before
    CREDITS[i] = 'CREDITS HEADING %d' % i

# ---------------------------------------------------------------- fonts

GLYPH_CODES = list(range(33, 127)) + list(range(161, 256))  # space and unmapped codes use the space width
FONTS = [  # glyph rectangle in the font image, gap, line height, space width
    ((0, 0, 6, 9), 1, 9, 4),    # font 0: menus
    ((0, 9, 5, 7), 1, 7, 3),    # font 1: small labels
    ((0, 16, 7, 8), 1, 8, 4)]   # font 2: big messages
FONT_W, FONT_H = 8, 24


def font_metrics():
    out = b''
    for rect, gap, line, space in FONTS:
        out += struct.pack('<5H', len(GLYPH_CODES), 255, gap, line, space)
        out += struct.pack('<%dH' % len(GLYPH_CODES), *GLYPH_CODES)
    return out


def font_sheet():  # animation f = font f, frame k = glyph k (all glyphs one block)
    return sprite([[rect + (0, 0)] * len(GLYPH_CODES) for rect, gap, line, space in FONTS])


# ---------------------------------------------------------------- sprite sheets (frame sizes)

SHEET0 = [  # sprites[0] -> images[5] (DATA1 #25 / #16): icons
    same(1, 16, 16), same(1, 44, 44), same(1, 8, 8),          # 0 lock, 1 done stamp, 2 unused
    same(1, 59, 16), same(1, 59, 16), same(1, 59, 16), same(1, 59, 16),  # 3-6 career level marks
    same(1, 32, 16), same(1, 38, 16),                          # 7 start, 8 finish
    same(4, 56, 70, -28, -35),                                 # 9 corner logo (drawCornerLogo)
    same(1, 20, 12), same(1, 44, 44), same(1, 24, 16, -12, -8), same(1, 16, 8)]  # 10 new, 11, 12 VS, 13
SHEET1 = [  # sprites[1] -> images[10] (DATA1 #28 / #18): HUD, lane pins, arrows, digits
    [(w, max(2, w // 3), -(w // 2), -(max(2, w // 3) // 2)) for w in (16, 14, 12, 10, 9, 8, 7, 6)],
    same(1, 6, 16, -3, -16), same(1, 6, 6, -3, -16),            # 1 pin, 2 pin head
    same(4, 12, 12, -6, -6), same(4, 12, 12, -6, -6), same(4, 12, 12, -6, -6),  # 3-5 spin marks
    same(4, 6, 10, -3), same(4, 8, 10, -4), same(4, 10, 10, -5),  # 6-8 arrow segments
    same(1, 16, 75), same(1, 12, 76, 0, 75), same(1, 16, 75), same(1, 12, 76, 0, 75),  # 9-12 gauge
    same(2, 16, 75), same(2, 12, 76, 0, 75),                    # 13-14 gauge, animated
    same(1, 14, 14), same(1, 14, 14),                           # 15 spare, 16 strike
    same(1, 10, 6, -5), same(1, 10, 6, -5), same(1, 6, 10, -3, -5), same(1, 6, 10, -3, -5),  # 17-20
    same(11, 7, 9),                                             # 21 digits 0-9, 10 = zero mark
    same(1, 16, 16, -8, -8), same(1, 16, 16, -8, -8), same(1, 12, 12),  # 22 owned, 23 locked, 24 coin
    same(16, 16, 16), same(1, 30, 10)]                          # 25 result icon, 26 frame label
SHEET3 = [  # sprites[3] -> images[11] (DATA1 #24 / #20): pins on the pin deck, challenge pictures
    same(1, 12, 30, -6, -30), same(8, 16, 28, -8, -28), same(8, 30, 12, -15, -12)] + \
    [same(1, 88, 80, 0, -84)] * 5
SHEET5 = [same(1, 44, 44)] * 7  # sprites[5] -> images[14] (DATA1 #26 / #17): portraits 0-5, host 6
DECOR_SHEET = [same(2, 16, 24, -8, -24)] * 2  # sprites[4] -> images[12] (DATA2 #3+3v / #2+3v)

BALL_W = BALL_H = 48  # every ball image; sprites[2] frames lie inside it
BALL_ANIMS = [  # sprites[2] (DATA1 #27) -> images[8]/[9]
    [(s, s, -(s // 2), -s) for s in (16, 14, 12, 10, 9, 8, 7, 6)],  # 0 ball by depth row
    same(6, 24, 24, -12, -24), same(4, 16, 16, -8, -16), same(1, 16, 16, -8, -16),  # 1 deck, 2 run-up, 3
    same(4, 16, 16, -8, -16), same(1, 48, 48, -24, -24)]  # 4 swap, 5 shop preview
BALL_COLOURS = [0xFF202020, 0xFF802020, 0xFF208020, 0xFF202080, 0xFF808020, 0xFF802080, 0xFF208080,
                0xFFC06020, 0xFF6020C0, 0xFF20C060, 0xFFC0C0C0]


def ball_sprite():
    return sprite([[(0, 0, w, h, ox, oy) for (w, h, ox, oy) in anim] for anim in BALL_ANIMS])


def ball_tables():
    """DATA1 #0-#3 (offset, width, height, colours per ball) and the #22 blob."""
    blob, offsets = b'', []
    for colour in BALL_COLOURS:
        offsets.append(len(blob))
        blob += struct.pack('<I', colour) + runs(BALL_H, [BALL_W])
    n = len(BALL_COLOURS)
    return [shorts(offsets), shorts([BALL_W] * n), shorts([BALL_H] * n), shorts([1] * n)], blob


# ---------------------------------------------------------------- game tables

def pin_mask(pins):
    return sum(1 << (p - 1) for p in pins)


def records():
    """DATA1 #4, 6 shorts per record: roll (0 first, 1 second), pins before, pins after, text id,
    points, action. 0-25 leave k after a full rack; 26-51 convert leave k on the second ball;
    52-75 convert leave k on the first ball (challenge racks). Challenges rack record [2] or [1]."""
    out = []
    for k, pins in enumerate(LEAVES):
        out += [0, 1023, pin_mask(pins), 184 + k, 0, 3]
    for k, pins in enumerate(LEAVES):
        out += [1, pin_mask(pins), 0, 184 + k, 500, 4]
    for k, pins in enumerate(LEAVES[:24]):
        out += [0, pin_mask(pins), 0, 184 + k, 500, 4]
    return out


DECORATIONS = [  # DATA1 #5 (venue 0) / #6 (venue 1): excitement min, excitement max, x, z, height, anim, frame
    [0, 11, -110, 1700, 0, 0, 0, 0, 11, 110, 1700, 0, 0, 1, 0, 11, -110, 1200, 0, 0, 0,
     0, 11, 110, 1200, 0, 0, 1, 6, 11, -90, 1780, 0, 1, 0, 6, 11, 90, 1780, 0, 1, 1],
    [0, 11, -100, 1750, 0, 1, 0, 0, 11, 100, 1750, 0, 1, 1, 0, 11, -120, 1000, 0, 0, 0,
     0, 11, 120, 1000, 0, 0, 1, 6, 11, -80, 1800, 0, 0, 0, 6, 11, 80, 1800, 0, 0, 1]]

# Intro fly-overs, DATA1 #7-#11 (#7 venue 1, #8 venue 0, #9 challenges, #10 career/multiplayer,
# #11 tricks). 1 = camera (x offset, slope, aim, altitude); 7 = caption text id + 2 values;
# 6 = path aim0, alt0, aim1, alt1, aim2, alt2, frames; 2 = wait ms; 0 = end.
INTROS = [
    [1, 0, -10, -60, 100, 7, 237, 0, 0, 6, -60, 100, -20, 40, 0, 0, 40, 2, 800, 0],
    [1, 0, -10, 60, 100, 7, 237, 0, 0, 6, 60, 100, 20, 40, 0, 0, 40, 2, 800, 0],
    [1, 0, -10, 0, 120, 7, 238, 0, 0, 6, 0, 120, 0, 60, 0, 0, 40, 2, 800, 0],
    [1, 0, -10, -40, 80, 7, 237, 0, 0, 6, -40, 80, 40, 40, 0, 0, 40, 2, 800, 0],
    [1, 0, -10, 40, 120, 7, 238, 0, 0, 6, 40, 120, -40, 60, 0, 0, 40, 2, 800, 0]]

# Trick courses, DATA1 #12-#15 (trick level 0-3): 4 blocks, each (poles, pin spots) in lane units
# (x -65..65 across, y 0 at the foul line to ~1820 at the back); every block of a table has the
# same counts, as GameCanvas cuts the table into quarters. Odd poles are passed on one side and even
# poles on the other; blocks 1 and 3 repeat blocks 0 and 2, whose poles a ball can pass that way.
TRICKS = [
    [([(-30, 700), (30, 1200)], [(0, 1750), (-30, 1750)]),
    ([(-30, 700), (30, 1200)], [(0, 1750), (-30, 1750)]),
    ([(0, 900), (40, 1300)], [(-20, 1750), (20, 1750)]),
    ([(0, 900), (40, 1300)], [(-20, 1750), (20, 1750)])],
    [([(-30, 600), (30, 1000), (0, 1400)], [(0, 1750), (-30, 1750)]),
    ([(-30, 600), (30, 1000), (0, 1400)], [(0, 1750), (-30, 1750)]),
    ([(0, 600), (-40, 1000), (40, 1400)], [(-20, 1750), (20, 1750)]),
    ([(0, 600), (-40, 1000), (40, 1400)], [(-20, 1750), (20, 1750)])],
    [([(-30, 500), (30, 800), (-30, 1100), (30, 1400)], [(0, 1750), (-30, 1750)]),
    ([(-30, 500), (30, 800), (-30, 1100), (30, 1400)], [(0, 1750), (-30, 1750)]),
    ([(0, 500), (-40, 800), (40, 1100), (0, 1400)], [(-20, 1750), (20, 1750)]),
    ([(0, 500), (-40, 800), (40, 1100), (0, 1400)], [(-20, 1750), (20, 1750)])],
    [([(-30, 400), (30, 650), (-30, 900), (30, 1150), (0, 1400)], [(0, 1750), (-30, 1750)]),
    ([(-30, 400), (30, 650), (-30, 900), (30, 1150), (0, 1400)], [(0, 1750), (-30, 1750)]),
    ([(0, 400), (-40, 650), (40, 900), (-40, 1150), (40, 1400)], [(-20, 1750), (20, 1750)]),
    ([(0, 400), (-40, 650), (40, 900), (-40, 1150), (40, 1400)], [(-20, 1750), (20, 1750)])]]


def trick_table(blocks):
    out = []
    for poles, spots in blocks:
        out += [len(poles)] + [v for p in poles for v in p] + [len(spots)] + [v for s in spots for v in s]
    return out


# ---------------------------------------------------------------- the paks

def build():
    paks = {}
    splash = cells([(192, 48, 2, 14)])  # 1.5 s at (24,53) in splashPalette[2], then the title
    background = image(240, 298, [[0xFF201040]])
    font_image = image(FONT_W, FONT_H, [[0xFFFFFFFF], [0xFFFFE000], [0xFF80E0FF]])  # variants 0-2
    paks['INIT'] = [splash, background, font_sheet(), font_image]
    paks['FONT'] = [font_metrics()]
    menu, game = texts(MENU, 129, 'TEXT %d'), texts(GAME, 263, 'TEXT %d')
    credits = texts(CREDITS, 130, 'CREDITS LINE %d')
    for lang in ('DE', 'EN', 'ES', 'FR', 'IT', 'BR'):
        paks['TEXT_' + lang] = [menu, game, credits]

    ball_entries, blob = ball_tables()
    s0, i0 = sheet(SHEET0)
    s1, i1 = sheet(SHEET1)
    s3, i3 = sheet(SHEET3)
    s5, i5 = sheet(SHEET5)
    paks['DATA1'] = ball_entries + [
        shorts(records()), shorts(DECORATIONS[0]), shorts(DECORATIONS[1])] + [
        shorts(s) for s in INTROS] + [shorts(trick_table(t)) for t in TRICKS] + [
        i0,                                           # 16 -> images[5]
        i5,                                           # 17 -> images[14]
        i1,                                           # 18 -> images[10]
        image(64, 56, [[0xFF303060]]),                # 19 -> images[13] score board
        i3,                                           # 20 -> images[11]
        image(FONT_W, FONT_H, [[0xFFFF8000]]),        # 21 -> images[3], font colour 3
        blob,                                         # 22 ball images
        image(240, 50, [[0xFF402060]]),               # 23 -> images[15] header band
        s3, s0, s5, ball_sprite(), s1,                # 24-28 -> sprites[3], [0], [5], [2], [1]
        cells([(78, 26, i % 4, 9) for i in range(11)])]  # 29 result animations, scripts 0, 6 .. 60

    lane = image(300, 200, [[0xFFC89050], [0xFF5070B0]])  # 0: lane, colour variant = venue
    deco_sprite, deco_image = sheet(DECOR_SHEET)
    paks['DATA2'] = [lane] + [e for backdrop in (0xFF603020, 0xFF203060)  # per venue: 1+3v backdrop
                              for e in (image(240, 100, [[backdrop]]), deco_image, deco_sprite)]
    paks['SFX'] = [silent_wav() for _ in range(14)]
    return paks


# ---------------------------------------------------------------- self-check

def unpak(data):
    n = struct.unpack_from('<H', data)[0]
    offs = struct.unpack_from('<%dI' % (n + 1), data, 2)
    base = 2 + 4 * (n + 1)
    assert offs[0] == 0 and base + offs[-1] == len(data)
    return [data[base + offs[i]:base + offs[i + 1]] for i in range(n)]


def image_size(e):
    w, h, c, v = struct.unpack_from('<HHBB', e)
    pos, filled = 6 + 4 * c * v, 0
    while filled < w * h:
        colour, run = struct.unpack_from('<BH', e, pos)
        assert colour < c
        pos, filled = pos + 3, filled + run
    assert filled == w * h and pos == len(e)
    return w, h


def check_sprite(e, w, h):
    f = struct.unpack_from('<H', e)[0]
    rects = [struct.unpack_from('<6h', e, 2 + 12 * i) for i in range(f)]
    for x, y, rw, rh, ox, oy in rects:
        assert 0 <= x and 0 <= y and x + rw <= w and y + rh <= h, (x, y, rw, rh, w, h)
    pos = 3 + 12 * f
    for _ in range(e[pos - 1]):
        assert e[pos] and all(i < f for i in struct.unpack_from('<%dH' % e[pos], e, pos + 1))
        pos += 1 + 2 * e[pos]
    assert pos == len(e)


def check(files):
    init, data1, data2 = unpak(files['INIT']), unpak(files['DATA1']), unpak(files['DATA2'])
    check_sprite(init[2], *image_size(init[3]))
    assert image_size(data1[21]) == image_size(init[3]) and image_size(init[1])
    for s, i in ((24, 20), (25, 16), (26, 17), (28, 18)):  # each sheet inside its image
        check_sprite(data1[s], *image_size(data1[i]))
    check_sprite(data1[27], BALL_W, BALL_H)
    for v in (0, 1):
        check_sprite(data2[3 + 3 * v], *image_size(data2[2 + 3 * v]))
    for e in (data1[19], data1[23], data2[0], data2[1], data2[4]):
        image_size(e)
    for name in ('DE', 'EN', 'ES', 'FR', 'IT', 'BR'):
        counts = [struct.unpack_from('<H', e)[0] for e in unpak(files['TEXT_' + name])]
        assert counts == [129, 263, 130]
    assert len(unpak(files['SFX'])) == 14 and len(data1) == 30 and len(data2) == 7


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {name: pak(entries) for name, entries in build().items()}
    check(files)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name + '.pak'), 'wb') as f:
            f.write(data)
        print('%-12s %7d bytes' % (name + '.pak', len(data)))


if __name__ == '__main__':
    main()
