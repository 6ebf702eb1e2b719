#!/usr/bin/env python3
"""Writes the class-path resources of the MIDlet into ../resources: the packs "1".."10" and "EN"
and the "/0" list (the names the code opens as "/0", "/1", ...). Run: python3 make_resources.py
Formats: ../shared/NOTES.md section 5 (packs, typed objects, string table, layouts, sequences) and
the sprite-sheet chunk of the lead's ICON_FORMAT.md. All chunks are uncompressed (type byte 0) and
every pack is a single segment. The art is blank: each frame is a flat rectangle of its sheet's
palette colour."""
import math, os, random, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')


# ---- pack, chunk and typed-object writers (GameState readers: openResource, seekChunk, readObject)

def chunk(p, t=0):                      # raw chunk: type byte (< 127, no compression), then payload
    return bytes([t]) + p

def pack(cs):                           # header: total, 1 segment starting at 0, absolute offsets
    h = struct.pack('<HHH', len(cs), 1, 0)
    offs = [len(h) + 4 * (len(cs) + 1)]
    for c in cs:
        offs.append(offs[-1] + len(c))
    return h + b''.join(struct.pack('<I', o) for o in offs) + b''.join(cs)

def arr(kind, vals, w=1):               # 1-D typed array: kind 0 byte[], 1 short[], 2 int[]; w 0 = 8-bit
    n = len(vals)
    fmt = '<b' if kind == 0 or w == 0 else ('<h' if kind == 1 or w == 1 else '<i')
    return (bytes([(w << 4) | kind | (8 if n > 255 else 0)]) + struct.pack('<H' if n > 255 else '<B', n)
            + b''.join(struct.pack(fmt, v) for v in vals))

def arr2(kind, rows, w=1):              # 2-D typed array (header 0x24 + kind), rows written as 1-D arrays
    return bytes([0x24 + kind, len(rows)]) + b''.join(arr(kind, r, w) for r in rows)

def s16(vals):                          # raw little-endian shorts (blocks read with getChunk)
    return b''.join(struct.pack('<h', v) for v in vals)

def s16be(vals):                        # raw big-endian shorts (blocks read with GameState.readShort(byte[], int))
    return b''.join(struct.pack('>h', v) for v in vals)

def strtab(ss):                         # "/EN" chunk 0: count, cumulative end offsets, UTF-8 bytes
    data = [s.encode('utf-8') for s in ss]
    ends, e = [], 0
    for d in data:
        e += len(d)
        ends.append(e)
    return struct.pack('<i', len(ss)) + b''.join(struct.pack('<i', v) for v in ends) + b''.join(data)


# ---- art: sprite sheets in the ICON_FORMAT.md form

def sheet(rects, colours, anims=None):
    """rects: frames as (w, h, offsetX, offsetY); colours: ARGB of each palette; anims: lists of
    (frame, ticks). By default every sheet has 8 one-frame animations, so setAnimation(n) with the
    small n the code uses always finds one."""
    if anims is None:
        anims = [[(a % max(len(rects), 1), 6)] for a in range(8)]
    b = bytes([len(rects)]) + b''.join(struct.pack('<hhhh', *f) for f in rects)
    b += bytes([len(anims)]) + b''.join(bytes([len(a)]) + b''.join(bytes(s) for s in a) for a in anims)
    colours = (colours * 3)[:10]        # 10 palettes: layouts and the code pick palettes up to about 9
    return b + bytes([len(colours)]) + b''.join(struct.pack('<I', c) for c in colours)

def frames(n, w, h, centred=False):
    return [(w, h, -(w // 2) if centred else 0, -(h // 2) if centred else 0)] * n

# One flat look: palette 0 is the normal colour, 1 the highlight, 2 disabled, 3 an accent.
TEXT = [0xFFFFFFFF, 0xFFFFE040, 0xFF909090, 0xFF80E080]
CARD = [0xFFF8F8F0, 0xFFFFF0A0, 0xFFB0B0B0, 0xFFA0C8FF]
UI = [0xFF3C6EA0, 0xFFE0B030, 0xFF606060, 0xFF50A050]
TABLE = [0xFF1E5A32, 0xFF184A28, 0xFF2A6A40, 0xFF123C20]
SHADE = [0x80000000, 0x80303030, 0x80000000, 0x80000000]

def icons(n, size=16):
    return sheet(frames(n, size, size), UI)

FONT = sheet([(6, 11, 0, 0)], TEXT)                 # text is drawn with the MIDP font; frame 0 = a cell
CARDS = sheet(frames(56, 18, 24) + frames(4, 8, 8) + frames(17, 18, 24) + [(18, 3, 0, 25)] * 2 + frames(1, 18, 24),
              CARD, [[(63, 4)]] * 5 + [[(60, 6), (61, 6)]] + [[(63, 4)]] * 2)   # 77/78: highlight bar below a card


# ---- strings: "/EN" chunk 0 (getString2); ids the code does not name get a neutral label

S = ['T%d' % i for i in range(800)]

def put(first, texts):
    for i, t in enumerate(texts):
        S[first + i] = t

def cap(text):                          # caption of a layout record: ids from 800 up, never asked by the code
    S.append(text)
    return len(S) - 1

GAMES = ['Klondike', 'FreeCell', 'Spider', 'Monte Carlo', 'Aces Up', 'Pyramid', 'Golf', 'Black Hole',
         'Six Columns', 'Sultan', "Baker's Dozen", 'Clock', 'Memory', 'Card Path', 'Card Reversi',
         'Four in a Row', 'Speed']
GOALS = ['Build the four suits up from Ace to King.', 'Move all cards to the foundations using four free cells.',
         'Build eight runs from King down to Ace.', 'Remove neighbouring pairs of the same rank.',
         'Discard until only the four Aces are left.', 'Remove pairs of cards that add up to 13.',
         'Clear the columns onto the waste, one rank up or down.', 'Put every card into the black hole.',
         'Build the four suits up from Ace to King.', 'Build the foundations around the centre.',
         'Build the four suits up from Ace to King.', 'Turn all four Kings last.',
         'Find all pairs of matching cards.', 'Find a path of cards across the board.',
         'Own more of the board than the computer.', 'Make a row of four cards before the computer.',
         'Play all your cards before the computer does.']
LOCATIONS = ['Seaside', 'Old Town', 'Forest Lodge', 'Harbour', 'Mountain Inn', 'Grand Casino']

put(0, ['Label', 'OK', 'Back', 'Select', 'Next', 'Previous', 'Menu', 'Continue', 'Skip', 'Loading'])
S[10] = '%s'                            # the placeholder that replaceFirst swaps for a number or name
put(16, ['Play', 'Free play', 'Career', 'Diary', 'Upgrades', 'Help', 'Options', 'Exit',
         'More games', 'Updates'])
S[27] = 'Choose a game'
put(28, ['Sound', 'Music', 'Auto moves', 'Volume', 'Credits', 'Reset progress', 'Cheats'])
put(35, ['+10000 credits', 'Complete all games', 'Unlock everything', 'Win this game', 'Finish the side bet',
         'All achievements'])
put(41, GAMES + ['All games'])
S[59] = 'Timed'
put(60, LOCATIONS)
S[72] = 'More games'
put(73, ['Tip: aces go to the foundations first.', 'Tip: empty columns are valuable.',
         'Tip: undo is free in free play.', 'Tip: ask for a hint when you are stuck.',
         'Tip: turn over hidden cards early.', 'Tip: a higher stake pays more in a career.',
         'Tip: check the diary for the bet of the day.', 'Tip: finish all games of a place to earn stars.',
         'Tip: stars open new places on the map.', 'Tip: upgrades give you extra undos and hints.',
         'Tip: timed games pay a time bonus.', 'Tip: side bets appear while you play.',
         'Tip: each game has nine achievements.', 'Tip: the tutorial shows the rules in play.',
         'Tip: the statistics show your best results.'])
put(88, ['Resume', 'Restart', 'Options', 'Help', 'Game list', 'Main menu', 'Exit game'])
S[95] = 'Restart (stake lost)'
S[96] = 'Back to the map'
S[98] = 'Restart tutorial'
put(99, ['Resume', 'Leave tutorial', 'Help', 'Options', 'Main menu', 'Exit game'])
put(105, ['How to play', 'Career', 'Tutorials', 'Game rules', 'About'])
put(114, ['Yes', 'No'])
put(116, ['Enable sound?', 'Exit the game?', 'Quit to the main menu?', 'Reset all progress?',
          'You won! Play again?', 'Quit to the game list?', 'Restart this game?', 'All progress has been reset.',
          'Return to the map?', 'Return to the map? Your game is saved.', 'Restart? Your stake will be lost.',
          'Leave the tutorial?', 'Leave without placing a stake?', 'No more moves. Play again?',
          'Save and quit?', 'Play the tutorial for this game?', 'Continue the saved game?', 'Restart this game?'])
S[139] = 'End demo'
put(141, ['Cards', 'Decks', 'Time', 'General', 'Best', 'Won', 'Lost'])
put(149, ['Bet of the day', 'Bet of the day: %s', 'You have seen the bet of the day.', '%s min', '%s min %s s',
          "Time's up!"])
S[158] = 'Watch how it is done.'
put(170, ['This is the game table.', 'Tap a card to pick it up.', 'Tap a pile to put it down.',
          'The stock gives new cards.', 'Cards go to the foundations.', 'The timer shows your time.',
          'Undo takes back a move.', 'A hint shows a possible move.', 'The pause key opens the menu.',
          'Finish the game to win credits.', 'Good luck!', 'End of the demo.'])
put(182, ['On', 'Off'])
S[198] = 'Congratulations!'
S[199] = 'Press any key'
S[203] = 'Thank you for playing!'
put(204, ['Difficulty', 'Luck', 'Easy', 'Medium', 'Hard', 'Low', 'Medium', 'High'])
S[214] = 'Locked'
S[217] = 'New place unlocked!'
S[218] = 'You have won every game. You are the champion!'
put(219, ['Difficulty', 'Top stake'])   # map (15): GameState.messageQueue, trickKeys
put(224, ['Bet of the day', 'Statistics', 'Achievements', 'Back'])
put(230, ['Played:', 'Won:'])
put(235, ['A quiet day.', 'No cards played.', 'A day off.', 'Nothing played.', 'The cards had a rest.'])    # diary titles
put(240, ['Not a single win.', 'No luck today.', 'The cards won.', 'A day to forget.', 'Better luck tomorrow.'])  # (SolitaireHelper.
put(245, ['A hard day.', 'Few wins.', 'Not my day.', 'Some bad luck.', 'A slow day.'])            # randomIconIndex:
put(250, ['An even day.', 'Half and half.', 'Some wins, some losses.', 'A fair day.', 'Not bad.'])    # 235 no games,
put(255, ['A good day.', 'Mostly wins.', 'Well played.', 'A lucky day.', 'Nice cards today.'])     # 240 up by win rate)
put(260, ['A perfect day!', 'Every game won!', 'Unbeatable!', 'Nothing but wins!', 'A day to remember!'])
put(266, ['Sunday', 'Monday', 'Tuesday', 'Wednesday', 'Thursday', 'Friday', 'Saturday'])
put(273, ['Su', 'Mo', 'Tu', 'We', 'Th', 'Fr', 'Sa'])
put(280, ['January', 'February', 'March', 'April', 'May', 'June', 'July', 'August', 'September', 'October',
          'November', 'December'])
S[292] = 'All games'
put(300, ['Other', 'No games played yet.'])
put(302, ['100 extra undos', '100 extra hints', '500 extra undos', '500 extra hints', 'A new card deck'])
S[310] = 'Upgrades'
put(320, ['Not enough credits.', 'You own this deck.', 'You have the most hints (%s).', 'You have the most undos (%s).'])
put(325, ['Pick a game to see its achievements.', 'Pick a game to see its statistics.',
          'Pick a game to learn it.', 'Stuck? Press the hint key.', 'Your career',
          'Travel from place to place, put a stake on each game and win credits. Win every game of a place to earn stars.'])
for i, name in enumerate(LOCATIONS):
    S[331 + i] = 'Welcome to %s.' % name
    S[337 + i] = 'Win the games of %s to earn stars.' % name
    S[343 + i] = '%s is complete!' % name
    S[349 + i] = 'You are low on credits. %s gives you %d to play on.' % (name, 50 * (i + 1))   # GameState.locationCosts
    S[403 + i] = 'Your first star at %s! Win more of its games for the next one.' % name    # place progress (28): one text
    S[409 + i] = 'Two stars at %s! Win more of its games for the third.' % name             # per star count and place,
    S[415 + i] = 'Three stars at %s! Win all its games for the fourth.' % name              # GameState.selectTitleText
    S[421 + i] = '%s completed: all four stars!' % name                                     # + selectedLevel
for i in range(12):
    S[355 + i] = ['A careful stake.', 'Playing it safe?'][i % 2]
    S[367 + i] = ['A bold stake!', 'High risk, high reward.'][i % 2]
for i in range(12):
    S[379 + i] = ['Well played!', 'Nice win!'][i % 2]
    S[391 + i] = ['Better luck next time.', 'So close!'][i % 2]
put(427, ['Side bet', 'Win within %s minutes.', 'Place %s cards within %s seconds.', 'Win without a hint.',
          'Win without an undo.', 'Bet %s to win %s?', 'Side bet won!', 'Side bet lost.'])
for g, name in enumerate(GAMES):
    S[544 + g] = name                   # title of the rules page (47 shows 544 + g over the pages of 566 + g)
    S[566 + g] = ('%s\\3Move cards with the arrow keys and press 5 to pick up or put down a card.'
                  '\\3Use undo to take back a move and the hint key when you are stuck.' % GOALS[g])
S[561] = 'Learn every game step by step.'
ACHIEVEMENTS = {                        # ids by kind (GameState buildPageLabel / checkAchievements); %s = the rule's number
    583: 'Win the game.', 584: 'Win in %s moves.', 585: 'Win without an undo.', 586: 'Win with %s cards or fewer left.',
    587: 'Win in %s moves or fewer.', 588: 'Win %s games in a row.', 589: 'Win without using the stock.',
    590: 'Win with every column face up.', 591: 'Win without a hint.', 592: 'Finish with an empty table.',
    593: 'Win on the first try.', 594: 'Win quickly.', 595: 'Score %s without using the stock.', 596: 'Clear a column.',
    597: 'Complete a suit.', 598: 'Have %s cards in play.', 599: 'Fill every free cell.', 600: 'Use no free cell.',
    601: 'Reach %s.', 602: 'Move a whole run.', 603: 'Play %s cards from the stock.', 604: 'Win without a redeal.',
    605: 'Win with one card left.', 606: 'Win after a redeal.', 607: 'Win a long game.', 608: 'Win a short game.',
    609: 'Win against the computer.', 610: 'Win by a wide margin.', 611: 'Draw against the computer.',
    612: 'Build %s cards on one foundation.', 613: 'Find %s pairs.', 614: 'Find all pairs.', 615: 'Find %s pairs in a row.',
    616: 'Finish the path.', 617: 'Make the longest path.', 618: 'Win with no mistake.', 619: 'Hold %s kings.',
    620: 'Own every corner.', 621: 'Own the centre.', 622: 'Win in the last move.', 623: 'Block the computer.',
    624: 'Win by %s cards.', 625: 'Win without waiting.', 626: 'Win with both hands empty.', 627: 'Win every round.',
    628: 'Play every card of a suit.', 629: 'Win with every ace free.', 630: 'Win a perfect game.',
    631: 'Build a sequence of %s cards.', 632: 'Make a combo of %s cards.', 633: 'Play %s cards.',
    634: 'Win without a mistake.', 635: 'Win with time to spare.', 636: 'Play %s cards of one suit in a row.',
    637: 'Make a combo of at least %s.', 638: 'Turn over every card.', 639: 'Make %s and then %s cards of one suit.',
    640: 'Win twice in a row.', 641: 'Win in under a minute.', 642: 'Make a combo of exactly %s.',
    643: 'Play %s cards of the same rank in a row.', 644: 'Make %s steps in a row.', 645: 'Make a combo of %s.',
    646: 'Make %s pairs of the same rank.', 647: 'Add %s to a combo.', 648: 'Win in exactly %s moves.',
    649: 'Score %s bonuses.', 650: 'Make an odd number of matches.', 651: 'Win %s timed games.',
    652: 'Earn %s credits in your career.', 653: 'Score %s points in all.', 654: 'Win %s games.', 655: 'Play %s more games.',
    656: 'Win every game of a place.', 657: 'Finish the career.', 658: 'Unlock every place.', 659: 'Earn every star.',
    660: 'Complete every achievement.'}
for i, t in ACHIEVEMENTS.items():
    S[i] = t
put(661, ['Win %sc games of %sn and clear every card.', 'Win %sc games of %sn in a row.',   # bet of the day, one per
          'Win a game of %sn in less than %sc seconds.', 'Play %sc games of %sn.',           # DAY_TABLE row
          'Lose %sc games of %sn.', 'Win %sc games of %sn.', 'Place %sc cards.', 'Make %sc moves.',  # (SolitaireHelper.
          'Make a combo of %sc cards.', 'Turn over %sc cards.'])                             # updateAnimState)
put(675, ['Pick a game, move the cards with the arrow keys and press 5 to pick up or put down a card.'
          '\\3Soft keys open the menu and go back.',
          'In a career you travel from place to place. Put a stake on each game and win credits.'
          '\\3Win every game of a place to earn stars and open the next place.',
          'A collection of solitaire card games and card puzzles.\\3Press back to return.'])
CREDITS = ['Credits', 'Solitaire collection', 'Version', '', 'Game design', 'The game team', '', 'Programming',
           'The game team', '', 'Graphics', 'The game team', '', 'Sound', 'The game team', '', 'Testing',
           'The game team', '', 'Thank you for playing!']
for i in range(679, 787):
    S[i] = CREDITS[i - 679] if i - 679 < len(CREDITS) and CREDITS[i - 679] else ' '
S[791] = 'Press 5 to open the calendar'
S[792] = 'Press OK to buy.'       # GameState.showOptionInfo(-1): the shop's card can be bought (320: it cannot)
for g, name in enumerate(GAMES + ['the game']):   # tutorial messages (the step lists of /1 0-17 point here)
    cap('Tutorial: %s. Follow the hints to learn the rules.' % name)
TUT_TEXT = 800
# Each game's tutorial plays one step on its fixed deal: (goal op, count, what to do, {deck index: (suit, rank)}).
# -4 n waits until n cards are placed (GameState.soundState, the count the game's win is measured by), -7 n
# until n cards are turned face up (GameState.statsHeight: Klondike and Spider uncovering a card); the cards
# put at deck indexes (GameState.createDeck order, read as each game's deal takes them) make the step playable;
# None: no Ace there (an open card that could go up in its place).
TUT_STEPS = [
    (-4, 1, 'Put the Ace of the first column on its foundation: 5, up, 5.',
     {51: (0, 0), **dict.fromkeys((49, 46, 42, 37, 31, 24))}),
    (-4, 1, "Put the first column's top card in a free cell, then the Ace.",
     {11: (0, 0), **dict.fromkeys(range(8))}),
    (-7, 1, 'Move the 5 of the first column onto the 6 next to it.',
     {53: (2, 4), 52: (2, 5)}),
    (-4, 2, 'The first two cards are a pair: press 5 on each.', {51: (0, 4), 50: (1, 4)}),
    (-4, 2, 'The first two piles show one suit: press 5 on each.',
     {51: (0, 3), 50: (0, 9)}),
    (-4, 2, 'Ace and Queen at the bottom left make 13: 5 on each.',
     {30: (0, 0), 29: (1, 11)}),
    (-4, 1, "The first column's 6 goes on the 5 of the waste: press 5.", {16: (0, 4), 47: (1, 5)}),
    (-4, 1, "The first fan's 2 goes on the Ace in the hole: press 5.", {51: (2, 0), 2: (0, 1)}),
    (-4, 1, "Put the first column's 5 on the 6, then its Ace up.",
     {47: (0, 0), 46: (1, 4), 40: (2, 5), **dict.fromkeys((34, 28, 22, *range(17)))}),
    (-4, 1, 'The Ace at the top left goes on the King: 5, right, 5.',
     {0: (1, 0), 95: (2, 0)}),
    (-4, 1, "Put the first pile's 5 on the 6, then its Ace up.",
     {2: (0, 0), 3: (1, 4), 7: (2, 5), **dict.fromkeys(range(11, 52, 4))}),
    (-4, 1, "The middle 6 goes under the pile at six o'clock.",
     {51: (0, 5)}),
    (-4, 2, 'Turn the first cards of rows one and four: a pair.', {}),
    (-4, 1, 'Find the path: turn a card next to the top left one.', {}),
    (-4, 3, "Put a card that closes the computer's between yours.", {}),
    (-4, 2, 'Put a card on the board; the computer answers.', {}),
    (-4, 1, 'Your first card is one above the left pile: press 5.',
     {50: (0, 4), 51: (1, 9), 0: (2, 5), 20: (0, 0), 21: (1, 1), 22: (2, 12), 23: (3, 6), 24: (0, 7)})]
TUT_DONE = cap('Well done! Now play a whole game.')
TUT_STEP = [cap(t[2]) for t in TUT_STEPS]


# ---- tables

def sqrt_table():                       # /2#2, GameState.scaledLookup: int[256], entry i = round(16*sqrt(i))
    return arr(2, [int(round(16 * i ** 0.5)) for i in range(256)], 1)

def char_map():                         # /2#3, font tiles (Icon.setTiles): printable ASCII 32..126
    return arr(1, list(range(32, 127)), 1)

def tutorial(g):                        # /1 0..17, ScreenRenderer.loadLevel / SolitaireGame2.runScript:
    if g == 17:                         # -3 text (2 shorts), -4 / -7 play step (2 shorts), -2 separator
        return s16be([-3, 544 + g, -3, TUT_TEXT + g, -2])
    op, n = TUT_STEPS[g][:2]
    return s16be([-3, TUT_TEXT + g, -3, TUT_STEP[g], op, n, -3, TUT_DONE, -2])

def fixed_deal(g):                      # /1 18..35, GameState.createDeck with fixedDeal: (suit, rank) per card,
    if g == 2:                          # the game's own cards (Spider: suits 1 and 2; Sultan: no kings, twice)
        cards = [(1 + i // 52, i % 13) for i in range(104)]
    elif g == 9:
        cards = [(i // 12 % 4, i % 12) for i in range(96)]
    else:
        cards = [(i // 13, i % 13) for i in range(52)]
    random.Random(g).shuffle(cards)
    put = TUT_STEPS[g][3] if g < 17 else {}
    for i, c in put.items():
        j = cards.index(c) if c else next(k for k in range(len(cards)) if k not in put and cards[k][1])
        if c or cards[i][1] == 0:
            cards[i], cards[j] = cards[j], cards[i]
    assert all(cards[i] == c if c else cards[i][1] for i, c in put.items()), g
    cards += cards[:104 - len(cards)]   # 104 cards a chunk, as createDeck reads at most
    return bytes(b for c in cards for b in c)

def achievement_rules(g):               # /1 49..66, GameHelper.drawOverlays and GameState.buildPageLabel
    return s16be([0, 0, 1, 3, 1, 5, 38, 20, 38, 40, 33, 3, 33, 6, 42, 4, 42, 8])   # (readShort): 9 x (kind, arg)

def general_achievements():             # /1#66 altPageData, GameState.checkAchievements and buildPageLabel (page 17):
    return s16be([75, 20, 76, 50, 77, 10, 78, 10, 79, 0, 80, 0, 81, 0, 82, 0, 83, 0])  # 9 x (kind 75-83, amount)

def side_bets():                        # /1#36+g, GameState.pickChallenge: 6 x (type 1-4, target,
    return s16be([1, 0, 600, 60, -1,    # seconds, offered after this many seconds of play (+-10..20),
                2, 10, 120, 45, -1,     # highest level or -1).
                3, 0, 0, 30, -1,
                4, 0, 0, 40, -1,
                1, 0, 300, 90, -1,
                2, 15, 180, 75, -1])

# /1#74 dayTable (GameHelper.chooseRandomChallenge, SolitaireHelper.computeReward and updateAnimState,
# GameState.increaseCounter): one row per bet (texts 661 + row), [games (0 below 12, 1 from 12, 2 any), count min,
# max, step (not 0), reward factor, reward times the game's luck + 1 (0 no), reward base (0: the count;
# row 2: 1000s less factor per 10 s over min), progress (0 counted n/N, 1 done or not), any game (0 the named one)]
DAY_TABLE = [[2, 1, 3, 1, 100, 1, 0, 0, 0], [2, 2, 4, 1, 150, 0, 0, 0, 0], [2, 120, 300, 30, 20, 0, 1, 1, 0],
             [2, 3, 6, 1, 50, 0, 0, 0, 0], [2, 1, 3, 1, 50, 0, 0, 0, 0], [2, 2, 5, 1, 100, 0, 0, 0, 0],
             [2, 100, 300, 50, 2, 0, 0, 0, 1], [2, 100, 400, 100, 1, 0, 0, 0, 1], [2, 5, 10, 1, 50, 0, 0, 0, 1],
             [2, 20, 60, 10, 5, 0, 0, 0, 1]]
STAKES = [[50, 100, 200, 300, 500, 1000]] * 8 + [[100, 120, 140, 160, 180, 200, 250, 300]] * 8


# ---- layouts (/9 0..91): one record per element, in element order (the element id is the ordinal)

def rec(op, x, y, *payload):
    return (op, x, y, payload)

def R(x, y, w, h):                      # op 1: rectangle (position, size, hit box); draws nothing
    return rec(1, x, y, w, h)

def N():                                # op 2: unused element
    return rec(2, 0, 0)

def I(x, y, sheet_id, frame, vis=1, pal=-1):            # op 0: static image (no animation)
    return rec(0, x, y, sheet_id, frame, vis, pal, -1)

def T(x, y, text=-1, h=1, pal=0, vis=1):                # op 3: text, anchor h (4 left, 1 centre, 8 right) | top
    return rec(3, x, y, 1, text, vis, 0, h, 16, pal, pal, -1)

def P(x, y, w, h, text=-1, lines=-1, pal=0, vis=1):     # op 4: wrapped paragraph, left | top
    return rec(4, x, y, w, h, -1, 1, text, vis, 0, 4, 16, pal, pal, -1, 0, lines, 0)

def F(x, y, w, h, argb, vis=1):                         # op 5: filled rectangle
    return rec(5, x, y, vis, w, h, argb >> 24 & 255, argb >> 16 & 255, argb >> 8 & 255, argb & 255, 0)

def layout(elements):                   # elements: {id: record}; gaps become unused elements
    out = b''
    for i in range(max(elements) + 1 if elements else 0):
        op, x, y, pl = elements.get(i) or N()
        out += bytes([4 + len(pl)]) + struct.pack('<hhhh', op, i, x, y) + s16(pl) + s16([0])
    return out

def rows(first, n, y, pitch=15, x=0, w=176):            # menu rows: text is drawn at x + 88, centred
    return {first + i: R(x, y + i * pitch, w, pitch) for i in range(n)}

def grid(first, n, cols, x, y, dx, dy, make):
    return {first + i: make(x + dx * (i % cols), y + dy * (i // cols), i) for i in range(n)}

def card(x, y, frame=63):
    return I(x, y, 5, frame)

PANEL = 0xFF284060
L = {}
L[0] = {0: T(88, 6, 34), **grid(1, 6, 1, 28, 30, 0, 26, lambda x, y, i: I(x, y, 25, 0))}    # cheat menu (14)
L[1] = {0: T(88, 4)}                                                    # screen title
L[3] = {0: F(166, 30, 4, 140, 0xFF606060), 1: I(168, 28, 14, 8), 2: I(168, 172, 14, 9), 3: R(164, 0, 8, 0)}  # text scroll bar
L[4] = rows(0, 10, 44, 16)                                                # main menu (13)
L[5] = {0: R(0, 0, 176, 205), 2: I(160, 4, 11, 17), 20: I(160, 150, 11, 8),       # game grid (19, 34, 52, 54)
        **grid(3, 17, 6, 29, 42, 58, 40, lambda x, y, i: I(x, y, 9, 2 * i)),
        21: T(88, 152, 327), 22: I(40, 190, 11, 19), 23: T(4, 18, 16, 4, 3), 24: T(88, 4, 27),
        25: T(4, 150, cap('Game'), 4), 26: T(172, 150, 27, 8), 27: T(4, 163, 204, 4), 28: T(172, 163, 206, 8),
        29: T(4, 176, 205, 4), 30: T(172, 176, 209, 8), 31: T(4, 189, 59, 4), 32: T(172, 189, -1, 8),
        34: I(4, 82, 3, 10), 35: I(172, 82, 3, 11)}
L[6] = {0: R(0, 0, 176, 205),      # map (15, 28); place p is drawn in the cell the keys take it to (GameState.rowOrder)
        **{3 + p: I(30 + 58 * (c % 3), 70 + 60 * (c // 3), 2, 4 * p) for c, p in enumerate([3, 4, 1, 0, 5, 2])},
        10: T(88, 188), 11: T(88, 4, 60), 12: T(4, 160, 219, 4), 13: T(4, 173, 220, 4),
        14: T(88, 30, cap('Choose a place to travel to.'), 1, 1, 0), 16: T(172, 160, -1, 8), 17: T(172, 173, -1, 8)}
L[7] = {0: P(8, 28, 160, 150, 330), 1: T(88, 6, 329), 2: P(8, 28, 160, 150, 218, vis=0)}    # career intro (46, 58)
L[8] = {0: T(88, 10, 21), **rows(4, 5, 50)}                            # help menu (22)
L[9] = {0: R(0, 0, 176, 205), 2: T(88, 4), 3: R(8, 22, 160, 160)}       # paged text (47)
L[10] = {0: T(88, 4, 19), **grid(6, 6, 6, 16, 32, 29, 0, lambda x, y, i: I(x, y, 21, 24 + i)),   # diary (50)
         12: T(4, 56, cap('Aces'), 4), 13: T(172, 56, -1, 8), 14: T(4, 70, cap('Bets won'), 4), 15: T(172, 70, -1, 8),
         16: T(4, 84, cap('Done'), 4), 17: T(172, 84, -1, 8), 18: T(4, 98, cap('Credits'), 4), 19: T(172, 98, -1, 8),
         **grid(20, 4, 2, 44, 118, 88, 38, lambda x, y, i: I(x, y, 11, 12 + i))}
L[11] = {0: R(2, 90, 20, 24), 1: R(154, 90, 20, 24)}                    # left / right paging
L[12] = rows(0, 3, 150, 16)                                             # day page (51)
L[13] = {0: T(88, 4, 310), 6: T(172, 20, -1, 8), 7: P(8, 122, 160, 26, 302), 8: T(4, 20, cap('Credits'), 4),
         9: T(4, 32, cap('Hints'), 4), 10: T(4, 44, cap('Undos'), 4), 11: T(172, 150, -1, 8),
         12: T(172, 32, -1, 8), 13: T(172, 44, -1, 8), 14: P(8, 162, 160, 24, -1, vis=0), 15: R(88, 196, 176, 16),
         **grid(16, 5, 5, 20, 86, 34, 0, lambda x, y, i: I(x, y, 21, 28)),
         21: I(0, 0, 21, 0, 0), 22: I(0, 0, 21, 0, 0), 23: I(0, 0, 21, 0, 0)}   # shop (56)
L[14] = {3: T(88, 4, 292), **{4 + 2 * k: T(24, 20 + 13 * k, cap(c), 4) for k, c in enumerate(   # inside the
    ['Played', 'Won', 'Win rate', 'Average time', 'Total time', 'Credits lost', 'Credits won'])},    # page arrows
         **{5 + 2 * k: T(152, 20 + 13 * k, -1, 8) for k in range(7)},
         18: R(8, 116, 160, 70), **grid(19, 17, 1, 8, 116, 0, 4, lambda x, y, i: R(x, y, 160, 4)),
         36: R(8, 188, 160, 12)}                                        # statistics of one game (53)
L[15] = {0: R(0, 0, 176, 205), 3: T(88, 4), **grid(4, 9, 1, 6, 28, 0, 50, lambda x, y, i: I(x, y, 26, 0)),
         **grid(13, 9, 1, 26, 24, 0, 50, lambda x, y, i: P(x, y, 146, 46))}   # achievements of one game (55)
L[16] = {4: T(88, 4), 5: T(4, 22, 224, 4), 6: P(8, 36, 160, 60), 7: T(4, 100, cap('Reward'), 4),
         8: T(172, 100, -1, 8), 9: T(4, 114, cap('Progress'), 4), 10: T(172, 114, -1, 8),
         11: R(8, 130, 156, 54)}                                        # bet of the day; 11: the day's diary text
L[17] = {3: T(88, 4), 4: T(88, 18), 6: R(13, 62, 22, 24)}  # calendar (57); 6: the first day's cell (centre, size)
L[18] = {0: R(0, 0, 88, 36), 1: R(88, 0, 88, 36), 2: T(88, 10, 22), **rows(3, 7, 40, 16)}   # options (20); 0, 1: cheat taps
L[19] = {0: T(88, 10, 22), **rows(1, 7, 40, 16)}
L[20] = {0: T(88, 10, 22), **rows(2, 7, 40, 16)}                        # options in a game (25)
L[21] = {0: T(88, 10, 22), **rows(2, 7, 40, 16)}
L[23] = {**grid(0, 8, 4, 22, 44, 44, 44, lambda x, y, i: I(x, y, 9, 2 * i)),   # games of a place (17)
         11: T(88, 4, 60), 12: T(172, 18, -1, 8), 13: T(4, 18, cap('Credits'), 4),
         14: T(4, 136, cap('Game'), 4), 15: T(4, 149, cap('Reward'), 4), 16: T(4, 162, cap('Risk'), 4),
         17: T(172, 136, -1, 8), 18: T(172, 149, -1, 8), 19: T(172, 162, -1, 8), 20: T(172, 175, -1, 8),
         21: R(0, 130, 176, 60)}
L[24] = {0: F(2, 22, 168, 64, PANEL), 1: T(88, 4, cap('Messages')), 2: P(8, 24, 160, 60, -1, 4), 3: I(88, 96, 3, 9),
         4: I(88, 16, 3, 8), 5: I(160, 4, 11, 21)}      # message pages (41); 0: the ground of the paragraph's lines
L[25] = {0: R(0, 0, 176, 205), 1: I(160, 4, 11, 9), 4: I(4, 4, 11, 10)}
L[26] = {0: R(24, 100, 128, 20), 1: I(150, 60, 11, 0), 2: T(4, 140, -1, 4), 3: T(172, 140, -1, 8),
         4: T(88, 160), 5: T(88, 4, cap('Your stake'))}                 # stake slider (27)
L[28] = {**{k: T(172, [20, 33, 46, 59][k], -1, 8) for k in range(4)},  # result (36)
         **{4 + k: T(172, 78 + 13 * k, -1, 8) for k in range(8)},
         **{12 + k: T(4, y, cap(c), 4) for k, (y, c) in enumerate(zip(
             [20, 33, 46, 59] + [78 + 13 * k for k in range(8)],
             ['Balance', 'Stake', 'Payout', 'Time', 'Rank bonus', 'Featured', 'Penalty', 'Time bonus', 'Bonus',
              'Perfect', 'Total', 'Career total']))}}
L[29] = {4: R(8, 20, 160, 170)}                                         # credits (31)
L[31] = {0: T(88, 10, cap('Demo')), **rows(4, 6, 50)}                           # demo pause (44)
L[32] = {0: F(8, 60, 160, 92, PANEL), 1: P(16, 66, 144, 50), 4: F(16, 126, 64, 18, 0xFF3C6EA0),
         5: F(96, 126, 64, 18, 0xFF3C6EA0), 2: R(48, 138, 64, 18), 3: R(128, 138, 64, 18)}   # yes / no (33)
L[33] = {0: F(8, 60, 160, 92, PANEL), 1: P(16, 66, 144, 56), 3: F(56, 126, 64, 18, 0xFF3C6EA0),
         2: R(88, 135, 64, 18)}                                         # OK message (35)
L[34] = {0: T(88, 10, cap('Tutorial')), **rows(4, 6, 50)}                            # tutorial pause (49)
L[35] = {0: T(88, 10, cap('Paused')), **rows(4, 7, 50)}                            # pause (24)
L[36] = {0: T(88, 10, 91), **rows(4, 2, 80)}                            # help in a game (26)
L[37] = {0: I(2, 2, 10, 0), 1: I(100, 2, 10, 1), 2: R(140, 7, 0, 0), 3: R(60, 7, 0, 0)}   # status bar
L[38] = {0: I(2, 2, 10, 0), 1: R(140, 7, 0, 0)}
HUD = lambda n: {**{k: R(68 * k, 189, 40, 16) for k in range(n)}, **{n + k: I(68 * k + 13, 190, 11, 2 * k) for k in range(n)}}
L[39] = HUD(3)                                                          # pause, undo, hint keys
L[40] = {**HUD(3), 6: R(88, 197, 0, 0)}
L[41] = HUD(1)
L[42] = HUD(2)
L[43] = {0: F(8, 152, 160, 40, PANEL), 1: I(14, 164, 11, 21), 3: P(34, 156, 128, 32)}    # notification (40)

# game boards: pile rectangles first (hit boxes), then the cards drawn by the layout
L[44] = {**grid(28, 5, 5, 20, 16, 28, 0, lambda x, y, i: card(x, y)), **grid(2, 5, 5, 20, 16, 28, 0, lambda x, y, i: R(x, y, 18, 24)),
         **grid(33, 5, 5, 20, 156, 28, 0, lambda x, y, i: card(x, y)), **grid(9, 5, 5, 20, 156, 28, 0, lambda x, y, i: R(x, y, 18, 24)),
         0: R(60, 86, 18, 24), 1: R(100, 86, 18, 24), 7: R(10, 86, 18, 24), 8: R(148, 86, 18, 24),
         14: R(148, 126, 18, 24), 15: R(148, 46, 18, 24), 48: card(60, 86), 49: card(100, 86)}   # Speed
COLS8 = [(c < 4 and c * 7 or 28 + (c - 4) * 6) for c in range(8)]
L[45] = {**{c: R(2 + 22 * c, 44, 18, 24) for c in range(8)}, **{8 + i: R(2 + 22 * i, 14, 18, 24) for i in range(4)},
         **{12 + i: R(90 + 22 * i, 14, 18, 24) for i in range(4)},
         **{16 + COLS8[c] + r: card(2 + 22 * c, 44 + 10 * r) for c in range(8) for r in range(7 if c < 4 else 6)}}   # FreeCell
CLOCK = [(88 + int(66 * math.sin(h * 0.5236)) - 9, 96 - int(70 * math.cos(h * 0.5236)) - 12)
         for h in range(1, 13)] + [(79, 84)]
L[46] = {**{i: R(x, y, 18, 24) for i, (x, y) in enumerate(CLOCK)},
         **{13 + k: card(*CLOCK[k % 13]) for k in range(34)}, 47: I(166, 4, 5, 56)}   # Clock
# Game 10: piles 0-5 over piles 6-12, the foundations (13-16) in a column on the right, as the cursor of
# SolitaireHelper.updateGame runs (up and down swap the rows, right from 5 reaches 13 and from 12 reaches 16)
L[47] = {**{i: R(2 + 22 * i, 18, 18, 24) for i in range(6)}, **{6 + i: R(2 + 22 * i, 100, 18, 24) for i in range(7)},
         **{13 + i: R(156, (18, 52, 100, 134)[i], 18, 24) for i in range(4)}}
# Golf: stock (7) and waste (8, its top card 9) above the 7 columns, as the cursor goes up from a column to the stock
L[48] = {**{c: R(4 + 25 * c, 48, 18, 24) for c in range(7)}, 7: R(100, 16, 18, 24), 8: R(40, 16, 18, 24),
         9: card(40, 16), **{10 + c * 5 + r: card(4 + 25 * c, 48 + 12 * r) for c in range(7) for r in range(5)}}
L[49] = {**{i: R(30 + 30 * i, 40, 18, 24) for i in range(4)}, 4: R(140, 160, 18, 24),
         **{8 - i: card(30 + 30 * i, 40) for i in range(4)}}            # Aces Up
L[52] = {**grid(0, 12, 4, 22, 40, 44, 40, lambda x, y, i: R(x, y, 24, 30)), 12: R(44, 176, 0, 0), 13: R(132, 176, 0, 0),
         14: R(88, 20, 0, 0), **grid(15, 12, 4, 34, 55, 44, 40, lambda x, y, i: I(x, y, 21, i)),
         27: T(88, 4, 158), 28: T(44, 190, 141), 29: T(132, 190, 142), 30: I(88, 100, 21, 0)}   # demo (43)
# Sultan: the 8 piles (0-7) round the middle of a 3 x 3 square (18), columns 8-11 on its left and 12-15 on its
# right, the stock (16) over the waste (17) at the right edge, as the cursor of SolitaireGame2.handleTouchAction
# runs; the columns' cards are 21-24 and 34-37
SQ = [(34 + 28 * (k % 3), 36 + 40 * (k // 3)) for k in range(9)]
L[53] = {**{i: R(*SQ[k], 18, 24) for i, k in enumerate((0, 1, 2, 3, 5, 6, 7, 8))},
         **{8 + i: R(2, 18 + 36 * i, 18, 24) for i in range(4)}, **{12 + i: R(122, 18 + 36 * i, 18, 24) for i in range(4)},
         16: R(152, 18, 18, 24), 17: R(152, 54, 18, 24), 18: R(*SQ[4], 18, 24),
         **{21 + i: card(2, 18 + 36 * i) for i in range(4)}, **{25 + k: card(*SQ[k]) for k in range(9)},
         **{34 + i: card(122, 18 + 36 * i) for i in range(4)}}
# Black Hole: rows of 6, 4 and 7 fans (piles 0-5, 6-9, 10-16) on 7 columns, the hole (17) in the middle, as the
# cursor of SolitaireHelper.updateGame runs (up from 12 and 14 reaches 2 and 3, 13 sits under the hole)
BH_X = [2 + 25 * k for k in range(7)]
BH = [(BH_X[k], 30) for k in (0, 1, 2, 4, 5, 6)] + [(BH_X[k], 84) for k in (0, 1, 5, 6)] + [(x, 138) for x in BH_X]
L[54] = {**{i: R(x, y, 18, 24) for i, (x, y) in enumerate(BH)}, 17: R(BH_X[3], 84, 18, 24),
         **{19 + c * 3 + r: card(BH[c][0] + 3 * r, BH[c][1]) for c in range(17) for r in range(3)}}
PYR = [(88 - 11 * r + 22 * k - 9, 16 + 12 * r) for r in range(7) for k in range(r + 1)]
L[55] = {0: R(*PYR[0], 18, 24), 1: R(100, 150, 18, 24), 2: R(60, 150, 18, 24),
         **{3 + i: card(*PYR[i]) for i in range(28)}, **{31 + i: card(4 + 21 * i, 178) for i in range(8)}}   # Pyramid
KL = lambda c: 4 + 24 * c
L[56] = {**{c: R(KL(c), 46, 18, 24) for c in range(7)}, **{7 + i: R(76 + 24 * i, 16, 18, 24) for i in range(4)},
         11: R(4, 16, 18, 24), 12: R(28, 16, 18, 24),
         **{13 + c * (c - 1) // 2 + r: card(KL(c), 46 + 4 * r) for c in range(1, 7) for r in range(c)},
         34: card(4, 16), **{41 - c: card(KL(c), 46 + 4 * c) for c in range(7)}}   # Klondike
L[57] = {**{c: R(4 + 29 * c, 44, 18, 24) for c in range(6)}, **{6 + k: R(4 + 21 * (k % 8), 150 + 26 * (k // 8), 18, 24) for k in range(16)},
         **{22 + i: R(60 + 25 * i, 14, 18, 24) for i in range(4)},
         **{27 + c * 6 + r: card(4 + 29 * c, 44 + 10 * r) for c in range(6) for r in range(6)},
         **{63 + k: card(4 + 21 * (k % 8), 150 + 26 * (k // 8)) for k in range(16)}}   # Six Columns
L[58] = {**{c: R(1 + 17 * c, 44, 18, 24) for c in range(10)}, **{10 + i: R(40 + 17 * i, 14, 18, 24) for i in range(8)},
         18: R(2, 14, 18, 24), **{19 + k: card(1 + 17 * (k % 10), 44 + 4 * (k // 10)) for k in range(56)},
         **{75 + c: card(1 + 17 * c, 68) for c in range(10)}}          # Spider
L[59] = {0: R(4, 170, 18, 24), 1: R(30, 16, 122, 144),   # 1: the box the 5 x 5 cells spread over (ScreenRenderer.drawGrid)
         **grid(2, 25, 5, 30, 16, 26, 30, lambda x, y, i: card(x, y))}  # Monte Carlo
L[60] = {0: R(4, 16, 168, 168), **grid(1, 36, 6, 10, 18, 27, 28, lambda x, y, i: card(x, y))}   # 6 x 6 games
L[61] = {0: R(0, 0, 176, 205), 1: T(88, 4), 2: P(8, 22, 160, 60), **grid(3, 21, 7, 4, 90, 24, 30, lambda x, y, i: R(x, y, 18, 24)),
         24: R(0, 14, 176, 0), 25: R(0, 0, 176, 205)}                   # tutorial page (38)


# ---- the packs

P2 = [None] * 24                        # "/2": start-up and menu art, font, sqrt and char tables
for i, d in {0: icons(16), 6: sheet(frames(16, 8, 6), UI), 7: FONT,
             9: sheet([(6 * (k + 1), 6, -78, 0) for k in range(26)], UI),          # progress bar, frames 0..25
             10: sheet(frames(8, 120, 18), UI),                                   # menu buttons
             13: sheet([(120, 40, -60, -20)], UI, [[(0, 30)]]),                   # title, animation 0 played once
             14: icons(32, 14), 15: sheet(frames(16, 10, 8, True), UI),
             16: sheet([(128, 6, 0, -3), (128, 6, 0, -3), (10, 14, 0, -7)] + frames(3, 10, 10) + frames(2, 8, 8), UI),
             17: icons(8), 18: icons(8), 19: icons(8), 20: sheet(frames(13, 12, 8) + [(6, 10, -3, -5)] + frames(2, 12, 8), UI),
             21: sheet([(176, 205, 0, 0)], TABLE), 22: sheet(frames(64, 24, 30, True), UI),
             23: sheet(frames(2, 176, 16), SHADE)}.items():
    P2[i] = chunk(d)
P2[1] = chunk(arr(0, []))               # read and discarded by loadTable
P2[2] = chunk(sqrt_table())
P2[3] = chunk(char_map())
P2 = [c or chunk(icons(1)) for c in P2]

P1 = [None] * 81                        # "/1": tutorials, deals, game tables, day bet
for g in range(18):
    P1[g] = chunk(tutorial(g))
    P1[18 + g] = chunk(fixed_deal(g))
    P1[49 + g] = chunk(achievement_rules(g) if g < 17 else general_achievements())
for g in range(12):
    P1[36 + g] = chunk(side_bets())     # GameState.recordData, raw, games 0..11: the context bets of a career deal
P1[48] = chunk(arr2(2, [[10 * (b + 1) for b in range(16)] for _ in range(72)], 1))  # boardTable (GameHelper.getNextScore): row game*6+place
P1[67] = chunk(arr(1, [500] * 10))      # dayStats: one per day row
for place in range(6):
    P1[68 + place] = chunk(arr2(1, [[v * (place + 1) for v in r] if k < 8 else r for k, r in enumerate(STAKES)]))
# betLevels (GameHelper.handleBetInput, ScreenRenderer.setupBoard, GameState.finishRound): rows 0-7 the stake steps
# of the place's 8 games, rows 8-15 the payout percent per rank
P1[74] = chunk(arr2(1, DAY_TABLE))
P1[75] = chunk(arr(0, [10, 5] * 6, 0))  # betTable: per place the credits of an undo and of a hint once the free ones (pso ints 14, 18) are used up
P1[76] = chunk(arr(1, [300] * 17))     # effectPath: time limit in seconds of each game's timed deal (free and quick play)
P1[77] = chunk(arr2(1, [[88, 100, 88, 100], [88, 100, 88, 100]]))   # effectPath of games 12 and 13
P1[78] = chunk(arr(0, []))
P1[79] = chunk(arr2(0, [[4, 8, 13, 20, 26, 33, 40, 52] for _ in range(12)], 0))   # costTable: 12 games x 8 ascending
# (fits GameState.finishRound's score thresholds per game and a places x games table alike)
P1[80] = chunk(arr2(1, [[50 * (place + 1)] * 8 for place in range(6)]))   # levelTable: perfect-game bonus per place and game (GameState.finishRound)

P8 = [None] * 20                        # "/8": menu art and the level table
for i, d in {0: icons(8), 1: icons(8), 2: sheet(frames(48, 28, 28, True), UI), 9: sheet(frames(70, 36, 24, True), UI),
             10: icons(8), 11: sheet(frames(9, 16, 16), UI), 12: icons(8), 13: sheet(frames(2, 36, 24, True), SHADE), 16: sheet(frames(16, 16, 16), UI)}.items():
    P8[i] = chunk(d)
# stringBytes and redoData (GameHelper load step 63): each game's difficulty (texts 206 + n: easy, medium, hard)
# and luck (209 + n: low, medium, high), shown by the game grids and the games of a place; the day bet's reward
# is multiplied by luck + 1. From the rules: open cards and choices make a game hard and leave little to luck.
#            Kl FC Sp MC AU Py Go BH 6C Su BD Cl Me Pa Re 4R Sp
DIFFICULTY = [1, 2, 2, 0, 0, 1, 0, 2, 1, 1, 1, 0, 0, 1, 1, 1, 0]
LUCK = [1, 0, 1, 2, 2, 1, 1, 0, 0, 1, 0, 2, 2, 2, 0, 0, 2]
P8[17] = chunk(arr(0, DIFFICULTY, 0))
P8[18] = chunk(arr(0, LUCK, 0))
P8[19] = chunk(arr2(0,  # levelTable (GameHelper.buildMenu, GameState.hasEntry); row 0 must hold codes 0-16
                [[0, 1, 2, 3, 4, 5, 6, 7, 0, 7], [8, 9, 10, 11, 12, 13, 14, 15, 8, 15],
                        [0, 2, 4, 6, 8, 10, 12, 14, 0, 14], [1, 3, 5, 7, 9, 11, 13, 15, 1, 15],
                        [16, 0, 1, 5, 6, 9, 10, 11, 0, 16], [2, 3, 4, 7, 8, 12, 15, 16, 2, 16]], 0))   # levelTable: 8 games + range
P8 = [c or chunk(icons(1)) for c in P8]

P3 = [chunk(sheet([(176, 205, 0, 0)], TABLE)) for _ in range(6)]                     # location backdrops
P4 = [chunk(sheet([(176, 161, 0, 0)], TABLE[1:] + TABLE[:1])) for _ in range(6)] + \
     [chunk(sheet([(176, 205, 0, 0)], TABLE)) for _ in range(6)]                     # table tops, game backdrops
P5 = [chunk(icons(8))]
P6 = [chunk(icons(4)), chunk(icons(4)), chunk(sheet(frames(8, 14, 14), UI)), chunk(icons(4)), chunk(icons(4)),
      chunk(icons(4)), chunk(icons(4)), chunk(sheet(frames(16, 32, 32), UI))]
P7 = [chunk(CARDS), chunk(icons(4)), chunk(icons(4)), chunk(icons(4)), chunk(icons(8)), chunk(icons(8)),
      chunk(struct.pack('<I', CARD[0])), chunk(struct.pack('<I', 0xFFE8E0C8))]      # raw palette blocks 6, 7
P9 = [chunk(layout(L[i])) if L.get(i) else b'' for i in range(92)] + [chunk(b'\x00')] * 92   # + empty sequences
P10 = [b''] * 37                        # sounds: empty chunks are silence

FILES = {'1': pack(P1), '2': pack(P2), '3': pack(P3), '4': pack(P4), '5': pack(P5), '6': pack(P6),
         '7': pack(P7), '8': pack(P8), '9': pack(P9), '10': pack(P10), 'EN': pack([chunk(strtab(S))]),
         '0': bytes([3]) + b''.join(bytes([len(m)]) + m for m in [b'audio/midi', b'audio/x-wav', b'audio/amr'])}

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, data in FILES.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
