/*
 * Runs the per-frame play of the card table and the screens around it, and keeps no state of its
 * own: everything lives in static fields of GameState. updateFrame switches on GameState.r. Value
 * 0 goes to updateSelection, values 7, 9, 11 and 16 are handled inline, and several others are
 * handed to GameHelper, GameController or GameLogic. Each handler switches on GameState.C and
 * passes the next value to GameState.D or GameHelper.d_5, moving card codes between short[] arrays
 * in which -1 marks an empty slot and getRank reads the low four bits. Many moves also record an
 * entry for the opposite transfer, which processCommand reads six values at a time, lifting cards
 * into K_3 and landing them in L_3 after two stepAnimation calls. Around this sit the hint search
 * canMoveAny, automatic foundation moves, calendar and paged-text input, drawing through the
 * Graphics of a_16 in drawScreen, and loadGame, which restores GameState in a fixed read order.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Holds only static methods. Because all shared data sits in GameState, the order in which the
 * per-frame methods run within one frame decides what each of them sees.
 */
public final class CardUtil {

    /**
     * True only when both f_3 and g_3 are false. updateAutoPlay tests this first, so either flag
     * being set postpones every branch there.
     */
    public static boolean isIdle() {
        return !GameState.f_3 && !GameState.g_3;
    }

    /**
     * Sets z_2, which lets the automatic foundation search in updateSelection run on its next
     * pass. It then refreshes the target index (value) and the source index (slot). Indices 0 to 6
     * go through GameHelper.a(56, 0, i, 6); higher ones, such as the foundations 7 to 10 or 12, go
     * through GameLogic.a(i, 56, i). Both are refreshed even when they are equal.
     */
    private static void refreshSlot(int slot, int value) {
        GameState.z_2 = true;
        if (value <= 6) {
            GameHelper.a(56, 0, value, 6);
        } else {
            GameLogic.a(value, 56, value);
        }
        if (slot <= 6) {
            GameHelper.a(56, 0, slot, 6);
            return;
        }
        GameLogic.a(slot, 56, slot);
    }

    /**
     * Chooses the value written to D after a move. It is 62 when bs equals aN, 63 when canMoveAny
     * finds nothing and both n_3 and u_3 are empty, and 64 otherwise. When bs differs from aN,
     * canMoveAny always runs, and it advances fi and rewrites the hint fields aV, aW, fe, fg, ff
     * and fh. So a hint asked for after this starts past the move found here.
     */
    private static void updateScreenState() {
        if (GameState.bs == GameState.aN) {
            GameState.D = 62;
        } else if (!canMoveAny() && GameState.n_3[0] == -1 && GameState.u_3[0] == -1) {
            GameState.D = 63;
        } else {
            GameState.D = 64;
        }
    }

    /**
     * Both parameters receive whole card codes, not ranks. A first argument of -1 stands for an
     * empty pile, which accepts only a card of rank 12. Otherwise the first card must pass
     * GameHelper.d, and GameLogic.d(from, to) decides. Example: canStack(-1, 0x2C) is true because
     * 0x2C & 0xF is 12, while canStack(-1, 0x25) is false because its rank is 5.
     */
    private static boolean canStack(int fromRank, int toRank) {
        if (fromRank != -1 && !GameHelper.d(fromRank)) {
            return false;
        }
        if (fromRank == -1) {
            return getRank(toRank) == 12;
        }
        return GameLogic.d(fromRank, toRank);
    }

    /**
     * Reads one recorded entry chosen by dm and returns false only for a dm it does not handle, so
     * callers fall through to their own input checks. Moves record the opposite transfer: drawing
     * from the stock in updateSelection's case 80 records -121, and reading it here takes the top
     * of u_3 back to n_3. Card transfers need further calls: the -126 to -112 group lifts the
     * cards and hands over to -125, which lands them once stepAnimation finishes, and -127 then
     * closes the entry.
     */
    public static final boolean processCommand() {
        switch (GameState.dm) {
            // Closes an entry. It clears ax_2 and passes 0 to GameLogic.a. If the J_3 value just
            // below dl is the -128 marker that pushUndoMarker writes, dl steps back over it and
            // GameController.a(true) runs. J_3 is indexed modulo 2000, so dl 2001 inspects J_3[0].
            case -127:
                GameState.ax_2 = false;
                GameLogic.a(0);
                if (GameState.dl > 0 && GameState.J_3[(GameState.dl - 1) % 2000] == -128) {
                    GameState.dl--;
                    GameController.a(true);
                }
                break;
            case -126:
            case -124:
            case -123:
            case -122:
            case -121:
            case -120:
            case -114:
            case -113:
            // Six values follow the opcode, in a fixed order: source index do_, count dn, source
            // base, target index dp, target base, and a flag that is true when non-zero. The bases
            // are added to the indices only for the i_3 and j lookups below; which arrays are read
            // and written is fixed by the opcode.
            case -112: {
                GameState.do_ = GameLogic.a_8();
                GameState.dn = GameLogic.a_8();
                final short sourceBase = GameLogic.a_8();
                GameState.dp = GameLogic.a_8();
                final short targetBase = GameLogic.a_8();
                final boolean animate = GameLogic.a_8() != 0;
                int yOffset = 0;
                short[] source = null;
                // Each opcode fixes the source array and the target L_3. When the target is a pile
                // in c_8, yOffset is u if the pile already holds a card and 0 if its first slot is
                // empty, and it is added to the landing point. Opcode -113 lands cards in a
                // foundation array b_10, so it raises bs here.
                switch (GameState.dm) {
                    case -126: {
                        source = GameState.c_8[GameState.do_];
                        GameState.L_3 = GameState.c_8[GameState.dp];
                        yOffset = ((GameState.L_3[0] == -1) ? 0 : GameState.u);
                        break;
                    }
                    case -124: {
                        source = GameState.b_10[GameState.do_];
                        GameState.L_3 = GameState.c_8[GameState.dp];
                        yOffset = ((GameState.L_3[0] == -1) ? 0 : GameState.u);
                        break;
                    }
                    case -123: {
                        source = GameState.n_3;
                        GameState.L_3 = GameState.c_8[GameState.dp];
                        yOffset = ((GameState.L_3[0] == -1) ? 0 : GameState.u);
                        break;
                    }
                    case -122: {
                        source = GameState.u_3;
                        GameState.L_3 = GameState.c_8[GameState.dp];
                        yOffset = ((GameState.L_3[0] == -1) ? 0 : GameState.u);
                        break;
                    }
                    case -121: {
                        source = GameState.u_3;
                        GameState.L_3 = GameState.n_3;
                        break;
                    }
                    case -120: {
                        source = GameState.c_8[GameState.do_];
                        GameState.L_3 = GameState.n_3;
                        break;
                    }
                    case -114: {
                        source = GameState.b_10[GameState.do_];
                        GameState.L_3 = GameState.u_3;
                        break;
                    }
                    case -113: {
                        source = GameState.c_8[GameState.do_];
                        GameState.L_3 = GameState.b_10[GameState.dp];
                        ++GameState.bs;
                        break;
                    }
                    case -112: {
                        source = GameState.c_8[GameState.do_];
                        GameState.L_3 = GameState.u_3;
                        break;
                    }
                }
                // A negative count both supplies the number of cards and lowers bs by that amount:
                // dn -1 becomes a count of 1 and bs drops by 1.
                if (GameState.dn < 0) {
                    GameState.dn = -GameState.dn;
                    GameState.bs -= GameState.dn;
                }
                final int count = GameState.dn;
                final boolean reveal = !animate;
                final int size = GameHelper.c(source);
                // The top count cards of source are found from the filled length that GameHelper.c
                // reports, copied in order into K_3, and their slots set to -1. With size 5 and
                // count 2, source[3] and source[4] become K_3[0] and K_3[1]. Each card passes
                // through a_10 with reveal set only when the entry is not animated. The & 0xbf
                // clears bit 6 (0x40), the flag other code sets with | 0x40; the rank bits are
                // untouched.
                for (int i = 0; i < count; ++i) {
                    GameState.K_3[i] = (short) (GameState.a_10(source[size - count + i], reveal) & 0xbf);
                    source[size - count + i] = -1;
                }
                // The start point uses sourceBase + do_ and the end point uses targetBase + dp,
                // with yOffset added to the end's j value. ds/dt and du/dv keep the two ends and
                // dw/dx the current point that stepAnimation moves. dr 0 restarts its two-step
                // count.
                final int fromX = GameState.i_3(sourceBase + GameState.do_);
                final int fromY = GameState.j(sourceBase + GameState.do_);
                final int toX = GameState.i_3(targetBase + GameState.dp);
                final int toY = GameState.j(targetBase + GameState.dp) + yOffset;
                GameState.ay_2 = true;
                GameState.ds = fromX;
                GameState.dw = fromX;
                GameState.dt = fromY;
                GameState.dx = fromY;
                GameState.du = toX;
                GameState.dv = toY;
                GameState.dr = 0;
                GameState.az_2 = animate;
                // Only animated entries start a_3[10]: its first argument is 4 or 3 depending on
                // GameHelper.a of the first lifted card, and it is placed at the start point. dy
                // is half its c_3() value and is raised to 1, because for c_3() of 1 it would
                // otherwise be 0 and stepAnimation would never advance the sequence.
                if (animate) {
                    GameState.a_3[10].a(0 + (GameHelper.a(GameState.K_3[0]) ? 4 : 3), 1, true);
                    GameState.a_3[10].a(fromX, fromY);
                    GameState.dy = GameState.a_3[10].c_3() / 2;
                    if (GameState.dy == 0) {
                        GameState.dy = 1;
                    }
                }
                // This first stepAnimation call already moves the point to the midpoint. The box
                // around the start point (x - 10, y - 20, 45 by 75) and d_2 are then passed to
                // GameState.a, and -125 takes over.
                stepAnimation();
                GameState.a(fromX - 10, fromY - 20, 45, 75, GameState.d_2);
                GameLogic.a(-125);
                break;
            }
            // Does nothing until stepAnimation reports the flight finished. Then the lifted cards
            // are appended to L_3 after its last filled slot, and K_3 is cleared back to -1. The
            // count comes from GameHelper.c(K_3), so K_3 must hold -1 beyond the lifted cards; the
            // clearing here keeps that true for the next entry. ax_2 becomes true only now, and
            // the callers in updateFrame test it to refresh the affected slots.
            case -125:
                if (stepAnimation()) {
                    final short[] target = GameState.L_3;
                    final int count = GameHelper.c(GameState.K_3);
                    final int base = GameHelper.c(target);
                    for (int i = 0; i < count; ++i) {
                        target[base + i] = GameState.K_3[i];
                        GameState.K_3[i] = -1;
                    }
                    GameLogic.a(-127);
                    GameState.ax_2 = true;
                }
                break;
            // Writes one card into each of two pile positions directly, with no flight, and lowers
            // bs by 2. do_ and dp are set so that callers testing ax_2 refresh both piles.
            case -119: {
                final short firstCard = GameLogic.a_8();
                final short firstStack = GameLogic.a_8();
                final short firstIndex = GameLogic.a_8();
                final short secondCard = GameLogic.a_8();
                final short secondStack = GameLogic.a_8();
                final short secondIndex = GameLogic.a_8();
                GameState.do_ = firstStack;
                GameState.dp = secondStack;
                GameState.c_8[firstStack][firstIndex] = firstCard;
                GameState.c_8[secondStack][secondIndex] = secondCard;
                GameState.bs -= 2;
                GameState.ax_2 = true;
                GameLogic.a(-127);
                break;
            }
            // Writes one card into a single slot. For -118 that is pile position
            // c_8[stack][index], or l_5[stack] followed by o() when l_5 exists. -117 writes
            // n_3[index] and -116 writes u_3[index]. All three lower bs by one.
            case -118:
            case -117:
            case -116: {
                final short card = GameLogic.a_8();
                final short stack = GameLogic.a_8();
                final short index = GameLogic.a_8();
                switch (GameState.dm) {
                    case -118:
                        if (GameState.l_5 != null) {
                            GameState.l_5[stack] = card;
                            GameState.o();
                            break;
                        }
                        GameState.c_8[stack][index] = card;
                        break;
                    case -117:
                        GameState.n_3[index] = card;
                        break;
                    case -116:
                        GameState.u_3[index] = card;
                        break;
                }
                --GameState.bs;
                GameLogic.a(-127);
                break;
            }
            // Reverses a recycle. GameHelper.a(u_3, n_3, true) mirrors the GameHelper.a(n_3, u_3,
            // false) call made when the stock is empty. Rule 9 raises aX when it records -115, and
            // aX is lowered here.
            case -115:
                GameHelper.a(GameState.u_3, GameState.n_3, true);
                --GameState.aX;
                GameLogic.a(-127);
                break;
            // Any other dm, including 0, is not handled. Returning false tells the caller to go on
            // with input.
            default:
                return false;
        }
        return true;
    }

    /**
     * Picks a base id and adds GameState.a_26(0, 5). Type 1 uses 235. Type 2 bands effectId: 0
     * gives 240, 1-35 gives 245, 36-60 gives 250, 61-99 gives 255 and 100 gives 260. Any other
     * type, or a type-2 effectId outside 0-100, leaves the base at -1. Example: type 2 with
     * effectId 50 returns 250 plus the a_26 result.
     */
    public static int chooseSoundId(int soundType, int effectId) {
        int offset = -1;
        switch (soundType) {
            case 1: {
                offset = 235;
                break;
            }
            case 2: {
                if (effectId == 0) {
                    offset = 240;
                    break;
                }
                if (effectId > 0 && effectId <= 35) {
                    offset = 245;
                    break;
                }
                if (effectId > 35 && effectId <= 60) {
                    offset = 250;
                    break;
                }
                if (effectId > 60 && effectId <= 99) {
                    offset = 255;
                    break;
                }
                if (effectId == 100) {
                    offset = 260;
                }
                break;
            }
        }
        return offset + GameState.a_26(0, 5);
    }

    /**
     * Steps the eS machine at most one transition per call. updateFrame calls it only when cr is
     * 0, aQ_2 is false and r is below 12. Case 0 waits to start, 1 waits for cC to reach 18, 2
     * checks the goal that eU selects, 4 settles and shows the result, and 3 is where it rests.
     * Values such as -1 match no case and do nothing.
     */
    private static void updateGameState() {
        switch (GameState.eS) {
            case 0: {
                // Starts only after a_7 exceeds c_13 while C is 64 and j_2() is false. If l_2()
                // and m_2() both hold, a message is shown, eS becomes 1 and GameHelper.a(19,
                // 20000L) is called; case 1 tests that id with GameHelper.c(19). If m_2() fails,
                // A() and af() run and eS stays 0. If l_2() fails, eS becomes -1 and the machine
                // stops.
                if (GameState.a_7 > GameState.c_13 && GameState.C == 64 && !GameState.j_2()) {
                    if (GameState.l_2()) {
                        if (GameState.m_2()) {
                            GameState.a(GameState.f_8, false, GameState.H, false, false, 9, !GameState.aA_2, true, true, 2, false);
                            GameState.eS = 1;
                            GameHelper.a(19, 20000L);
                            return;
                        }
                        GameState.A();
                        GameState.af();
                        return;
                    }
                    GameState.eS = -1;
                    return;
                }
                break;
            }
            case 1: {
                if (!GameState.l_2()) {
                    GameState.A();
                    GameState.eS = -1;
                    return;
                }
                // The goal starts when cC is 18 and n_2() is false. d_13 and eW keep the current
                // a_7 and bs as baselines for case 2, and y_4[1210 + eT] is set to 1 before
                // GameHelper.q() runs.
                if (GameState.cC == 18 && !GameState.n_2()) {
                    GameState.aV_2 = true;
                    GameState.eS = 2;
                    GameState.d_13 = GameState.a_7;
                    GameState.eW = GameState.bs;
                    GameState.y_4[1210 + GameState.eT] = 1;
                    GameHelper.q();
                    return;
                }
                // && binds tighter than ||, so n_2() alone keeps the machine in case 1. Otherwise
                // it stays only while cC is not 19, GameHelper.c(19) is false and m_2() still
                // holds. In every other case A() and af() run.
                if (GameState.cC != 19 && !GameHelper.c(19) && GameState.m_2() || GameState.n_2()) {
                    break;
                }
                GameState.A();
                GameState.af();
                return;
            }
            case 2: {
                // eU selects the test. Returning keeps case 2 waiting, and breaking moves eS to 4.
                // eU 0, and any value outside 0-4, waits indefinitely.
                switch (GameState.eU) {
                    case 0: {
                        return;
                    }
                    case 1: {
                        // The elapsed time is a_7 - d_13. With d_13 5000, a_7 16000 and b_17
                        // 10000, the difference 11000 exceeds b_17 and the machine moves on.
                        if (GameState.a_7 - GameState.d_13 > GameState.b_17) {
                            break;
                        }
                        return;
                    }
                    case 2: {
                        // aW_2 records whether bs has grown by at least eV since the start. The
                        // machine moves on at success or once the same time limit as eU 1 has
                        // passed. With eW 10 and eV 5, a bs of 15 gives 5 >= 5, which is success.
                        if (!(GameState.aW_2 = (GameState.bs - GameState.eW >= GameState.eV)) && GameState.a_7 - GameState.d_13 <= GameState.b_17) {
                            return;
                        }
                        break;
                    }
                    case 3: {
                        if (!(GameState.aW_2 = !GameState.bb_2)) {
                            break;
                        }
                        return;
                    }
                    case 4: {
                        if (!(GameState.aW_2 = (GameState.dm == 0))) {
                            break;
                        }
                        return;
                    }
                    default: {
                        return;
                    }
                }
                GameState.eS = 4;
                return;
            }
            case 3: {
                return;
            }
            case 4: {
                // Settles aW_2. For eU 1, success means bs equals aN. A set at_2 forces success
                // and is cleared. The message text is index 433 or 434 depending on aW_2, eX takes
                // e_6(), and b_3(13) runs only when aW_2 is false.
                GameState.aV_2 = false;
                switch (GameState.eU) {
                    case 1: {
                        GameState.aW_2 = (GameState.bs == GameState.aN);
                        break;
                    }
                }
                if (GameState.at_2) {
                    GameState.aW_2 = true;
                    GameState.at_2 = false;
                }
                GameState.ah();
                GameState.a(GameState.c_10((GameState.aW_2 ? 433 : 434)), false, GameState.H, false, false, 9, false, false, false, 2, true);
                GameState.eX = GameState.e_6();
                GameState.eS = 3;
                if (!GameState.aW_2) {
                    GameState.b_3(13);
                }
                GameState.eS = 3;
                break;
            }
        }
    }

    /**
     * Clears only the first slot equal to n. Later duplicates stay, and nothing changes when n is
     * absent. The array keeps its length, so readers see a -1 gap rather than a shorter array.
     */
    public static final void removeCard(final short[] array, final int n) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == n) {
                array[i] = -1;
                break;
            }
        }
    }

    /**
     * The text index is base + dj * 2 + a_26(0, 2). The base is 391 unless C is 62 or e_3 is set,
     * in which case it is 379. With dj 3, the index starts at 397 (or 385) before the a_26 result
     * is added.
     */
    public static String pickMessage() {
        if (GameState.C != 62 && !GameState.e_3) {
            return GameState.c_10(391 + (GameState.dj << 1) + GameState.a_26(0, 2));
        }
        return GameState.c_10(379 + (GameState.dj << 1) + GameState.a_26(0, 2));
    }

    /**
     * Chooses how a refused drop returns the held card, based on aR. 12 gives 85, whose
     * updateSelection case sends it back to u_3. Any value below 7, including -1, gives 75, which
     * flies it back to the pile. Everything else gives 79, which treats aR - 7 as the foundation.
     */
    private static void updateDropState() {
        if (GameState.aR == 12) {
            GameState.D = 85;
        } else if (GameState.aR < 7) {
            GameState.D = 75;
        } else {
            GameState.D = 79;
        }
    }

    /**
     * Moves dY by n and resets es; g_5 receives the same n. handleInput calls this with ±1 or ±7
     * only after checking that the selected day stays inside the month, and for ±1 inside its week
     * row.
     */
    public static void advanceDay(int n) {
        GameState.es = 0;
        GameState.dY += n;
        new StringBuffer().append("m_nDayOffset = ").append(GameState.dY);
        GameState.g_5(n);
        GameHelper.N();
    }

    /**
     * Moves the current point in two calls. The first sets dr to 1 and dw/dx to the midpoint and
     * returns false; the second clears ay_2 and returns true. For ds 10 and du 50, the first call
     * gives dw = 10 + 1 * 40 / 2 = 30. Integer division truncates toward zero, so a span of -5
     * moves only -2. While ay_2 and az_2 both hold, a_3[10] is advanced by dy, but only while its
     * b() is below c_3() - 1.
     */
    public static final boolean stepAnimation() {
        if (GameState.ay_2 && GameState.az_2 && GameState.a_3[10].b() < GameState.a_3[10].c_3() - 1) {
            GameState.a_3[10].a(GameState.a_3[10].b() + GameState.dy);
        }
        if (GameState.dr >= 1) {
            GameState.ay_2 = false;
            return true;
        }
        ++GameState.dr;
        GameState.dw = GameState.ds + GameState.dr * (GameState.du - GameState.ds) / 2;
        GameState.dx = GameState.dt + GameState.dr * (GameState.dv - GameState.dt) / 2;
        return false;
    }

    /**
     * r must be a valid index into both CardDeck.c and CardDeck.d. s and u take the matching
     * entries. processCommand and updateSelection add u to a landing point when the target pile
     * already holds cards. t is set to 4 on every call.
     */
    public static void setLevel(int r) {
        GameState.t = 4;
        GameState.r = r;
        GameState.s = CardDeck.c[r];
        GameState.u = CardDeck.d[r];
    }

    /**
     * Months are indices 0-11, as changeMonth wraps them, so month 1 is the one that gains a day.
     * Years divisible by 4 count unless they are divisible by 100 and not by 400: 400 gains the
     * day, 100 does not.
     */
    public static void setMonth(int month) {
        GameState.en = GameState.u_4[month];
        final int year = GameState.ee;
        // February has one more day in a leap year
        if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
            if (month == 1) {
                ++GameState.en;
            }
        }
        // eg is clamped into 1..en. For example, a selected 31 becomes 30 when moving to a month
        // whose en is 30.
        if (GameState.eg > GameState.en) {
            GameState.eg = GameState.en;
        }
        if (GameState.eg < 1) {
            GameState.eg = 1;
        }
        // a_21 is set to day 1 of the month through fields 2 and 5, and get(7) - 1 for that day is
        // stored in em, ep and eo. handleInput adds eo to a day's position to find its column in
        // the week.
        GameState.a_21.set(2, month);
        GameState.a_21.set(5, 1);
        GameState.ep = (GameState.em = GameState.a_21.get(7) - 1);
        GameState.eo = GameState.em;
        GameHelper.y();
    }

    /**
     * Zeroes every k_5 entry before calling GameLogic.q(), so q sees an all-zero k_5.
     */
    public static void clearCounters() {
        for (int i = 0; i < GameState.k_5.length; ++i) {
            GameState.k_5[i] = 0;
        }
        GameLogic.q();
    }

    /**
     * Combines GameController.b_3's result with the rank. A b_3 result of 2 and a rank of 5 give 2
     * * 13 + 5 = 31. As long as b_3 yields 0-3 and ranks stay within 0-12, distinct cards map to
     * distinct indices 0-51. An input of -1 gives a rank of -1.
     */
    public static final int getCardIndex(final int n) {
        return GameController.b_3(n) * 13 + getRank(n);
    }

    /**
     * Replaces the text of b_13[n] in place, keeping the same buffer object. A null slot is
     * skipped without any change.
     */
    public static final void setText(final int n, final String s) {
        if (GameState.b_13[n] != null) {
            GameState.b_13[n].setLength(0);
            GameState.b_13[n].append(s);
        }
    }

    /**
     * Draws up to two offset layers and stores the end point. cardCount 0 or 1 gives no layers, 5
     * gives 5 / 10 + 1 = 1, and 15 gives 2. 30 would give 4, but it is capped at 2.
     */
    public static void drawStack(int x, int y, final int cardCount, final int frame, final boolean useSecond) {
        int layers;
        if (cardCount <= 1) {
            layers = 0;
        }
        else {
            layers = cardCount / 10 + 1;
        }
        if (layers > 2) {
            layers = 2;
        }
        final int width = GameState.a[5].b(0);
        final int height = GameState.a[5].c(0) + 10;
        int step = width >> 2;
        for (int j = 0; j < layers; ++j) {
            // The step is raised to 8 only after the first layer is drawn, so that layer uses
            // width >> 2 as it is. With width 20, the first layer is drawn with step 5, then step
            // becomes 8 and x grows by 2. The second layer is drawn with 8 and x grows by 2 again.
            GameState.a(GameState.a_25, x, y, step, height, frame);
            if (step < 8) {
                step = 8;
            }
            x += step >> 2;
        }
        // The point after the layers is kept in az/aA when useSecond is set, otherwise in ax/ay.
        // Rule 7's case 65 in updateFrame flies a card to az/aA.
        if (useSecond) {
            GameState.az = x;
            GameState.aA = y;
            return;
        }
        GameState.ax = x;
        GameState.ay = y;
    }

    /**
     * Per-frame entry point for the table. When aQ_2 and l_4(19) both hold, it leaves early: aa()
     * runs on C 112, otherwise several flags are reset and 38 is passed to GameLogic.a. The main
     * block runs when be_2 and GameHelper.e(0) are both false, or on C 112, and it returns at its
     * end. Only when that block is skipped does the tail pass 24 to GameLogic.a, and then only
     * while aQ_2 is false and C is not 62 or 63.
     */
    public static final void updateFrame() {
        // GameHelper.l() is skipped only when h_4() holds while a card is held in aO or a source
        // is set in aP.
        if (!GameState.h_4() || (GameState.aO == -1 && GameState.aP == -1)) {
            GameHelper.l();
        }
        if (GameState.aQ_2 && GameState.l_4(19)) {
            GameController.a_9(1, true);
            GameController.a_9(2, true);
            GameController.a(true, 0, 8);
            if (GameState.C == 112) {
                GameState.aa();
                return;
            }
            GameState.aF_2 = false;
            GameState.aU_2 = true;
            GameState.Y();
            GameState.b_3(16);
            GameLogic.a(38, false, false);
            return;
        }
        if (!GameState.be_2 && !GameHelper.e(0) || GameState.C == 112) {
            GameLogic.d();
            switch (GameState.C) {
                // C 112 always returns before the rule dispatch and leaves D at 64. With aQ_2 it
                // passes 38 to GameLogic.a and redraws screen 2 or 9, depending on aR_2. Without
                // it, e() runs and, when av_2 is set and cr is non-zero, GameState.a shows a_4(x).
                case 112: {
                    GameState.a_4 = 2;
                    GameState.g(GameState.y, GameState.fO);
                    GameState.h_3 = true;
                    if (GameState.aQ_2) {
                        GameLogic.a(38, false, true);
                        drawScreen(GameState.aR_2 ? 2 : 9);
                    }
                    else {
                        GameState.e();
                        if (GameState.av_2 && GameState.cr != 0) {
                            GameState.a(GameState.a_4(GameState.x), 32, false, false, 20, 2);
                        }
                    }
                    GameState.D = 64;
                    return;
                }
                default: {
                    // a_3[11] advances by fO every frame. a_3[27] advances at half rate (fO >> 1)
                    // while v is positive, and again while bb_2 is set. Both of those paths lower
                    // v.
                    GameState.a_3[11].a_6(GameState.fO);
                    if (GameState.v > 0) {
                        GameState.a_3[27].a_6(GameState.fO >> 1);
                        --GameState.v;
                    }
                    if (GameState.bb_2) {
                        GameState.a_3[27].a_6(GameState.fO >> 1);
                        --GameState.v;
                    }
                    if (GameState.g_4() && GameState.H != 40 && GameState.f_4() && GameState.M_2) {
                        GameLogic.a(40, false, true);
                    }
                    // Rules 0, 7, 9, 11 and 16 are handled here; 3, 4, 6 and 12 to 15 are handed
                    // to other classes; other values of r do nothing. Each inner switch branches
                    // on C once, so a value written to D or through GameHelper.d_5 takes effect on
                    // a later call, not in this pass.
                    rules:
                    switch (GameState.r) {
                        case 0: {
                            updateSelection();
                            break;
                        }
                        case 3: {
                            GameController.v();
                            break;
                        }
                        case 4: {
                            GameHelper.G();
                            break;
                        }
                        case 6: {
                            GameLogic.v();
                            break;
                        }
                        case 7: {
                            // Rule 7 handles aK values 0-16, except that 13 is reached only as
                            // described below. 62 and 63 are left to GameHelper.n(). 64 reads
                            // input, and 65 and 66 move one card from a pile to u_3.
                            switch (GameState.C) {
                                case 62:
                                case 63: {
                                    GameHelper.n();
                                    break;
                                }
                                case 64: {
                                    // Rule 7 cursor tables. Pile 13, under the hole, is reached
                                    // only by these two keys' steps; the other tables skip it.
                                    if (GameController.a(3, 3)) {
                                        // Key 3 steps back within three rows, each wrapping to its
                                        // last index: 0-5 (0 becomes 5), 6-9 (6 becomes 9) and
                                        // 10-16 (10 becomes 16).
                                        switch (GameState.aK) {
                                            case 0: {
                                                GameState.aK = 5;
                                                break;
                                            }
                                            case 6: {
                                                GameState.aK = 9;
                                                break;
                                            }
                                            case 10: {
                                                GameState.aK = 16;
                                                break;
                                            }
                                            default: {
                                                --GameState.aK;
                                                break;
                                            }
                                        }
                                    }
                                    else if (GameController.a(4, 3)) {
                                        // Key 4 steps forward within the same three rows and wraps
                                        // the other way: 5 becomes 0, 9 becomes 6 and 16 becomes
                                        // 10.
                                        switch (GameState.aK) {
                                            case 5: {
                                                GameState.aK = 0;
                                                break;
                                            }
                                            case 9: {
                                                GameState.aK = 6;
                                                break;
                                            }
                                            case 16: {
                                                GameState.aK = 10;
                                                break;
                                            }
                                            default: {
                                                ++GameState.aK;
                                                break;
                                            }
                                        }
                                    }
                                    else if (GameController.a(1, 3)) {
                                        // Key 1 maps between rows. The first row goes to the third
                                        // (0→10, 1→11, 2→12, 3→14, 4→15, 5→16), the second to the
                                        // first (6→0, 7→1, 8→4, 9→5), and the third to the second
                                        // or the first (10→6, 11→7, 12→2, 14→3, 15→8, 16→9).
                                        switch (GameState.aK) {
                                            case 0: {
                                                GameState.aK = 10;
                                                break;
                                            }
                                            case 1: {
                                                GameState.aK = 11;
                                                break;
                                            }
                                            case 2: {
                                                GameState.aK = 12;
                                                break;
                                            }
                                            case 3: {
                                                GameState.aK = 14;
                                                break;
                                            }
                                            case 4: {
                                                GameState.aK = 15;
                                                break;
                                            }
                                            case 5: {
                                                GameState.aK = 16;
                                                break;
                                            }
                                            case 6: {
                                                GameState.aK = 0;
                                                break;
                                            }
                                            case 7: {
                                                GameState.aK = 1;
                                                break;
                                            }
                                            case 8: {
                                                GameState.aK = 4;
                                                break;
                                            }
                                            case 9: {
                                                GameState.aK = 5;
                                                break;
                                            }
                                            case 10: {
                                                GameState.aK = 6;
                                                break;
                                            }
                                            case 11: {
                                                GameState.aK = 7;
                                                break;
                                            }
                                            case 12: {
                                                GameState.aK = 2;
                                                break;
                                            }
                                            case 14: {
                                                GameState.aK = 3;
                                                break;
                                            }
                                            case 15: {
                                                GameState.aK = 8;
                                                break;
                                            }
                                            case 16: {
                                                GameState.aK = 9;
                                                break;
                                            }
                                        }
                                    }
                                    else if (GameController.a(2, 3)) {
                                        // Key 2 is the reverse direction. The first row goes to
                                        // the second or the third (0→6, 1→7, 2→12, 3→14, 4→8,
                                        // 5→9), the second to the third (6→10, 7→11, 8→15, 9→16),
                                        // and the third to the first (10→0, 11→1, 12→2, 14→3,
                                        // 15→4, 16→5).
                                        switch (GameState.aK) {
                                            case 0: {
                                                GameState.aK = 6;
                                                break;
                                            }
                                            case 1: {
                                                GameState.aK = 7;
                                                break;
                                            }
                                            case 2: {
                                                GameState.aK = 12;
                                                break;
                                            }
                                            case 3: {
                                                GameState.aK = 14;
                                                break;
                                            }
                                            case 4: {
                                                GameState.aK = 8;
                                                break;
                                            }
                                            case 5: {
                                                GameState.aK = 9;
                                                break;
                                            }
                                            case 6: {
                                                GameState.aK = 10;
                                                break;
                                            }
                                            case 7: {
                                                GameState.aK = 11;
                                                break;
                                            }
                                            case 8: {
                                                GameState.aK = 15;
                                                break;
                                            }
                                            case 9: {
                                                GameState.aK = 16;
                                                break;
                                            }
                                            case 10: {
                                                GameState.aK = 0;
                                                break;
                                            }
                                            case 11: {
                                                GameState.aK = 1;
                                                break;
                                            }
                                            case 12: {
                                                GameState.aK = 2;
                                                break;
                                            }
                                            case 14: {
                                                GameState.aK = 3;
                                                break;
                                            }
                                            case 15: {
                                                GameState.aK = 4;
                                                break;
                                            }
                                            case 16: {
                                                GameState.aK = 5;
                                                break;
                                            }
                                        }
                                    }
                                    else if (GameState.l_4(5)) {
                                        // Key 5 records aK in dE and sets x_2; the checks below
                                        // act on dE.
                                        GameState.x_2 = true;
                                        GameState.dE = GameState.aK;
                                    }
                                    // Recorded entries come before the rest of the input handling.
                                    // When one lands (ax_2), pile dp is refreshed through
                                    // GameHelper.a(54, 0, dp, 3), and the remaining checks wait
                                    // for a later frame.
                                    if (processCommand()) {
                                        if (GameState.ax_2) {
                                            GameHelper.a(54, 0, GameState.dp, 3);
                                        }
                                        break;
                                    }
                                    // Key 1 hands over to GameController.a(false) unless aQ_2 is
                                    // set. Key 2 asks for a hint at most once per 200 ms, as
                                    // isTimeElapsed checks. Here GameLogic.e_3() decides whether
                                    // one exists; otherwise an() runs.
                                    if (!GameState.aQ_2 && GameHelper.e(1)) {
                                        GameController.a(false);
                                        break;
                                    }
                                    if (GameHelper.e(2) && isTimeElapsed()) {
                                        if (GameLogic.e_3() && GameHelper.b()) {
                                            GameHelper.h();
                                            break;
                                        }
                                        GameState.an();
                                        break;
                                    }
                                    // A selected pile index below 17 qualifies when it has cards
                                    // and its first card passes d_4, and when aB_2 is set or key 5
                                    // is pressed. o_2 is applied to the rank of the u_3 top minus
                                    // the rank of the card a_12 returns for that pile. Only the
                                    // results 1 and 12 let the card go; any other result calls
                                    // an().
                                    if (GameState.dE != -1 && GameLogic.b_6() < 17 && GameState.e_3(GameLogic.b_6()) > 0 && GameLogic.d_4(GameState.c_8[GameLogic.b_6()][0]) && (GameState.aB_2 || GameController.a(5, 3))) {
                                        GameState.bb_2 = false;
                                        final int step = GameState.o_2(getRank(GameState.a(GameState.u_3)) - getRank(GameLogic.a_12(GameLogic.b_6())));
                                        if (step != 1 && step != 12) {
                                            GameState.an();
                                        }
                                        else {
                                            GameState.aP = GameLogic.b_6();
                                            GameHelper.d_5(65);
                                        }
                                    }
                                    break;
                                }
                                case 65: {
                                    // Lifts the pile's top card into aO and empties its slot. It
                                    // then starts the flight toward az/aA, the point drawStack
                                    // stored for u_3, and hands over to 66.
                                    GameState.aO = GameLogic.a_12(GameState.aP);
                                    GameState.c_8[GameState.aP][GameState.e_3(GameState.aP) - 1] = -1;
                                    GameLogic.b(GameState.i_3(GameState.aP), GameState.j(GameState.aP), GameState.az, GameState.aA, GameState.aO, false);
                                    GameHelper.d_5(66);
                                    break;
                                }
                                case 66: {
                                    // Once c_6() reports the flight finished, the card is appended
                                    // to u_3 and counted in bs. If bs has reached aN, the next
                                    // value is 62. If GameLogic.e_3() is false and aQ_2 is clear,
                                    // it is 63. Otherwise a -122 entry for the reverse transfer is
                                    // recorded, pile aP is refreshed and play returns to 64.
                                    if (GameLogic.c_6()) {
                                        GameHelper.a(2, false, false);
                                        GameState.a(GameState.u_3, GameState.aO);
                                        ++GameState.bs;
                                        GameHelper.b(3, GameState.aO);
                                        GameState.aO = -1;
                                        if (GameState.bs == GameState.aN) {
                                            GameHelper.d_5(62);
                                        }
                                        else if (!GameLogic.e_3() && !GameState.aQ_2) {
                                            GameHelper.d_5(63);
                                        }
                                        else {
                                            GameLogic.a(-122, 0, 17, GameState.aP, -1, false);
                                            GameHelper.a(54, 0, GameState.aP, 3);
                                            GameHelper.d_5(64);
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 9: {
                            // In rule 9, slots 0-7 are targets that GameState.c fills and
                            // GameController.b_5 tests through d_5. Slots 8-15 are piles
                            // c_8[0..7], of which only position 0 is used. Slot 16 is n_3 and slot
                            // 17 is u_3.
                            switch (GameState.C) {
                                case 62:
                                case 63: {
                                    GameHelper.n();
                                    break;
                                }
                                case 64: {
                                    // Key 3 moves 12-15 four lower (13 to 9) when aR is -1, and to
                                    // 2 otherwise. Within 0-7 it steps back by one, with 0, 3 and
                                    // 5 jumping to 8. From 16 it returns to aL, the pile it was
                                    // entered from. From 17 it goes to 2 when 17 is the source,
                                    // and to aL otherwise.
                                    if (GameController.a(3, 3)) {
                                        if (GameState.aK >= 12 && GameState.aK < 16) {
                                            if (GameState.aR == -1) {
                                                GameState.aK -= 4;
                                            }
                                            else {
                                                GameState.aK = 2;
                                            }
                                        }
                                        else if (GameState.aK < 8) {
                                            if (GameState.aK != 0 && GameState.aK != 3 && GameState.aK != 5) {
                                                --GameState.aK;
                                            }
                                            else {
                                                GameState.aK = 8;
                                            }
                                        }
                                        else if (GameState.aK == 16) {
                                            GameState.aK = GameState.aL;
                                        }
                                        else if (GameState.aK == 17) {
                                            if (GameState.aR != -1 && GameState.aR == 17) {
                                                GameState.aK = 2;
                                            }
                                            else {
                                                GameState.aK = GameState.aL;
                                            }
                                        }
                                    }
                                    else if (GameController.a(4, 3)) {
                                        // Key 4 moves 8-11 four higher when aR is -1, and to 0
                                        // otherwise. Within 0-7 it steps forward, with 2, 4 and 7
                                        // jumping to 12. From 12-15 it saves the current slot in
                                        // aL and goes to 16. From 16 and 17 it does nothing.
                                        if (GameState.aK >= 8 && GameState.aK < 12) {
                                            if (GameState.aR == -1) {
                                                GameState.aK += 4;
                                            }
                                            else {
                                                GameState.aK = 0;
                                            }
                                        }
                                        else if (GameState.aK < 8) {
                                            if (GameState.aK != 2 && GameState.aK != 4 && GameState.aK != 7) {
                                                ++GameState.aK;
                                            }
                                            else {
                                                GameState.aK = 12;
                                            }
                                        }
                                        else if (GameState.aK >= 12 && GameState.aK < 16) {
                                            GameState.aL = GameState.aK;
                                            GameState.aK = 16;
                                        }
                                    }
                                    else if (GameController.a(1, 3)) {
                                        // Key 1 steps back within the pile rows 8-11 and 12-15,
                                        // wrapping 8 to 11 and 12 to 15, and moves 17 to 16.
                                        // Within 0-7 it maps 3→0, 6→1, 4→2, 5→3 and 7→4; 0, 1 and
                                        // 2 stay.
                                        if (GameState.aK == 8) {
                                            GameState.aK = 11;
                                        }
                                        else if (GameState.aK == 12) {
                                            GameState.aK = 15;
                                        }
                                        else if (GameState.aK >= 8 && GameState.aK < 16) {
                                            --GameState.aK;
                                        }
                                        else if (GameState.aK == 17) {
                                            GameState.aK = 16;
                                        }
                                        else if (GameState.aK < 8) {
                                            if (GameState.aK == 3) {
                                                GameState.aK = 0;
                                            }
                                            else if (GameState.aK == 6) {
                                                GameState.aK = 1;
                                            }
                                            else if (GameState.aK == 4) {
                                                GameState.aK = 2;
                                            }
                                            else if (GameState.aK == 5) {
                                                GameState.aK = 3;
                                            }
                                            else if (GameState.aK == 7) {
                                                GameState.aK = 4;
                                            }
                                        }
                                    }
                                    else if (GameController.a(2, 3)) {
                                        // Key 2 steps forward within the pile rows, wrapping 11 to
                                        // 8 and 15 to 12. It moves 16 to 17 only when u_3 holds a
                                        // card. Within 0-7 it maps 0→3, 1→6, 2→4, 3→5 and 4→7; 5,
                                        // 6 and 7 stay.
                                        if (GameState.aK == 11) {
                                            GameState.aK = 8;
                                        }
                                        else if (GameState.aK == 15) {
                                            GameState.aK = 12;
                                        }
                                        else if (GameState.aK >= 8 && GameState.aK < 16) {
                                            ++GameState.aK;
                                        }
                                        else if (GameState.aK == 16 && GameState.u_3[0] != -1) {
                                            GameState.aK = 17;
                                        }
                                        else if (GameState.aK < 8) {
                                            if (GameState.aK == 0) {
                                                GameState.aK = 3;
                                            }
                                            else if (GameState.aK == 1) {
                                                GameState.aK = 6;
                                            }
                                            else if (GameState.aK == 2) {
                                                GameState.aK = 4;
                                            }
                                            else if (GameState.aK == 3) {
                                                GameState.aK = 5;
                                            }
                                            else if (GameState.aK == 4) {
                                                GameState.aK = 7;
                                            }
                                        }
                                    }
                                    else if (GameController.a(5, 3)) {
                                        GameState.x_2 = true;
                                        GameState.dE = GameState.aK;
                                    }
                                    else {
                                        // Recorded entries are only tried in a frame with no arrow
                                        // or select key. When one lands, both dp and do_ are
                                        // refreshed through GameLogic.a(i, 53, i).
                                        if (processCommand()) {
                                            if (GameState.ax_2) {
                                                GameLogic.a(GameState.dp, 53, GameState.dp);
                                                GameLogic.a(GameState.do_, 53, GameState.do_);
                                            }
                                            break;
                                        }
                                        if (!GameState.aQ_2 && GameHelper.e(1)) {
                                            GameController.a(false);
                                            break;
                                        }
                                        if (GameHelper.e(2) && isTimeElapsed()) {
                                            if (GameController.a_12() && GameHelper.b()) {
                                                GameHelper.h();
                                            }
                                            else {
                                                GameState.an();
                                            }
                                        }
                                    }
                                    // The rest of rule 9's case 64 runs in this order: pick-up
                                    // while j_2() holds, drop while k_2() holds, selection by dE,
                                    // and finally the stock at slot 16.
                                    GameState.aF_2 = true;
                                    // Pick-up needs a slot in dE and an empty aO. A pile slot 8-15
                                    // lifts the card at position 0, keeping the slot in aR and the
                                    // pile index in aP. Slot 17 takes the top of u_3, with aR and
                                    // aP both 17. Any other slot is passed to GameHelper.j.
                                    if (GameState.j_2() && GameState.dE != -1 && GameState.aO == -1) {
                                        if (GameState.dE >= 8 && GameState.dE < 16) {
                                            GameState.aR = GameState.dE;
                                            GameState.aP = GameState.dE - 8;
                                            GameState.aO = GameState.c_8[GameState.aP][0];
                                            GameState.c_8[GameState.aP][0] = -1;
                                            GameState.aQ = -1;
                                            GameState.bb_2 = false;
                                            GameState.b_3(3);
                                            break;
                                        }
                                        if (GameState.dE == 17 && GameState.u_3[0] != -1) {
                                            GameState.aR = GameState.aP = GameState.dE;
                                            GameState.aO = GameHelper.a_15(GameState.u_3);
                                            GameState.aQ = -1;
                                            GameState.bb_2 = false;
                                            GameState.b_3(3);
                                            break;
                                        }
                                        GameHelper.j(GameState.dE);
                                        break;
                                    }
                                    // Drop: GameController.b_4() picks the target aT, and b_5 must
                                    // accept aO against d_5(aT). The card is then placed and
                                    // counted, and the source slot is refreshed. A card from a
                                    // pile records a -124 entry and goes to 78; a card from u_3
                                    // records -114 and clears the selection. A refused drop goes
                                    // to 75.
                                    if (GameState.k_2() && GameState.aO != -1 && GameState.aR != -1) {
                                        if ((GameState.aT = GameController.b_4()) != -1 && GameController.b_5(GameState.aO, GameState.d_5(GameState.aT))) {
                                            GameState.c(GameState.aT, GameState.aO);
                                            ++GameState.bs;
                                            GameHelper.a(2, false, false);
                                            GameHelper.b(3, GameState.aO);
                                            GameState.aO = -1;
                                            GameHelper.j(GameState.aR);
                                            new StringBuffer().append("Add card to suit. Drag stack index = ").append(GameState.aR);
                                            if (GameState.aR != 17) {
                                                // aR - 8 gives the pile index for the entry. aR then
                                                // takes aP, which is already a pile index, because
                                                // case 78 adds 8 back before using it.
                                                GameState.a(-124, GameState.aT, 0, GameState.aR - 8, 8, -1, false);
                                                GameState.aR = GameState.aP;
                                                GameState.D = 78;
                                                break;
                                            }
                                            GameLogic.a(-114, GameState.aT, 0, 17, -1, false);
                                            GameState.aR = -1;
                                            GameState.aT = -1;
                                            GameState.aP = -1;
                                            GameController.b();
                                            break;
                                        }
                                        GameState.D = 75;
                                    }
                                    // Selection without a held card. A pile slot that i(pile)
                                    // accepts, and that a_17 or GameHelper.i_3(5) allows, goes
                                    // straight to 71 with aR as the pile index. Otherwise, with
                                    // nothing recorded in aR, a pile slot becomes the source in aQ
                                    // and aR, while 0-7 is ignored. With a source recorded, 0-7
                                    // becomes the target aT for 71, and another pile replaces the
                                    // source.
                                    if (GameState.dE != -1 && GameState.aO == -1 && (GameState.i_4() || GameController.a(5, 3))) {
                                        GameState.bb_2 = false;
                                        if (GameState.dE >= 8 && GameState.dE < 16 && GameState.i(GameState.dE - 8)) {
                                            if (GameState.a_17(GameState.dE, true) || GameHelper.i_3(5)) {
                                                GameState.aR = GameState.dE - 8;
                                                GameState.D = 71;
                                                break;
                                            }
                                        }
                                        if (GameState.aR == -1) {
                                            if (GameState.dE < 8) {
                                                break;
                                            }
                                            if (GameState.dE >= 8 && GameState.dE < 16) {
                                                GameState.aQ = GameState.aR = GameState.dE - 8;
                                            }
                                        }
                                        else if (GameState.dE < 8) {
                                            GameState.aT = GameState.dE;
                                            GameState.D = 71;
                                        }
                                        else if (GameState.dE < 16) {
                                            GameState.aQ = GameState.aR = GameState.dE - 8;
                                        }
                                        // Slot 17 follows the same pattern. When a_14(u_3) holds
                                        // and the same allow check passes, the u_3 top goes to 71
                                        // with aR 17; otherwise 17 becomes the recorded source.
                                        if (GameState.dE == 17) {
                                            if (GameState.a_14(GameState.u_3)) {
                                                if (GameState.a_17(GameState.dE, true) || GameHelper.i_3(5)) {
                                                    GameState.aR = GameState.dE;
                                                    GameState.D = 71;
                                                    break;
                                                }
                                            }
                                            GameState.aQ = GameState.aR = GameState.dE;
                                        }
                                    }
                                    // The stock step runs only when nothing is held and either the
                                    // a_18 test on M_3 for 16 holds or key 5 is pressed with dE
                                    // 16. Each use raises aE.
                                    if (!GameState.a_18(GameState.M_3, 16) && (!GameState.l_4(5) || GameState.dE != 16) || GameState.aO != -1) {
                                        break;
                                    }
                                    GameState.cK = 0;
                                    ++GameState.aE;
                                    // A card in n_3 is turned through a_10(..., true), flown from
                                    // 16 to 17 with a -121 entry, and finished in 77. An empty n_3
                                    // is refilled from u_3 only while aX is below 2, with aX
                                    // raised and a -115 entry recorded. Once aX is 2, an empty
                                    // stock does nothing.
                                    if (GameState.n_3[0] != -1) {
                                        GameState.aO = GameState.a_10(GameHelper.a_15(GameState.n_3), true);
                                        GameLogic.b(GameState.i_3(16), GameState.j(16), GameState.i_3(17), GameState.j(17), GameState.aO, true);
                                        GameLogic.a(-121, 17, 0, 16, 1, true);
                                        GameState.aF_2 = false;
                                        GameState.D = 77;
                                    }
                                    else if (GameState.aX < 2) {
                                        ++GameState.aX;
                                        GameHelper.a(GameState.n_3, GameState.u_3, false);
                                        GameController.c(-115);
                                    }
                                    // an_2 is cleared only around the GameHelper.b(-1, -1) call
                                    // and set back right after it.
                                    GameState.an_2 = false;
                                    GameHelper.b(-1, -1);
                                    GameState.an_2 = true;
                                    GameState.aR = -1;
                                    GameState.aQ = -1;
                                    break;
                                }
                                case 67: {
                                    // After the flight, aO is written to position 0 of pile aR -
                                    // 8, and the selection fields are reset before
                                    // GameController.f() and b() run.
                                    GameHelper.d_3();
                                    if (GameLogic.c_6()) {
                                        new StringBuffer().append("Add card to stack #").append(GameState.aR - 8);
                                        GameState.c_8[GameState.aR - 8][0] = (short) GameState.aO;
                                        GameState.aR = -1;
                                        GameState.aO = -1;
                                        GameState.aP = -1;
                                        GameState.b_3(2);
                                        GameController.f();
                                        GameController.b();
                                    }
                                    break;
                                }
                                case 71: {
                                    // Moves one card to target aT. From a pile, b_5 is checked
                                    // again and a refusal returns to 64. The card is lifted, a
                                    // -124 entry recorded, and K_2 set so that case 72 continues
                                    // to 78 to refill the pile. From u_3 (aR 17), the card is
                                    // taken through a_15 with K_2 false and a -114 entry.
                                    if (GameState.aR != 17) {
                                        if (!GameController.b_5(GameState.c_8[GameState.aR][0], GameState.d_5(GameState.aT))) {
                                            GameState.D = 64;
                                            break;
                                        }
                                        final int fromX = GameState.i_3(GameState.aR + 8);
                                        final int fromY = GameState.j(GameState.aR + 8);
                                        GameState.aO = GameState.c_8[GameState.aR][0];
                                        GameState.c_8[GameState.aR][0] = -1;
                                        GameState.aQ = -1;
                                        GameState.K_2 = true;
                                        GameLogic.b(fromX, fromY, GameState.i_3(GameState.aT), GameState.j(GameState.aT), GameState.aO, false);
                                        GameState.a(-124, GameState.aT, 0, GameState.aR, 8, -1, false);
                                        GameHelper.d_5(72);
                                        break;
                                    }
                                    if (GameState.u_3[0] != -1) {
                                        if (!GameController.b_5(GameHelper.b(GameState.u_3), GameState.d_5(GameState.aT))) {
                                            GameHelper.d_5(64);
                                        }
                                        else {
                                            final int fromX = GameState.i_3(GameState.aR);
                                            final int fromY = GameState.j(GameState.aR);
                                            GameState.aO = GameHelper.a_15(GameState.u_3);
                                            GameState.K_2 = false;
                                            GameState.aQ = -1;
                                            GameLogic.b(fromX, fromY, GameState.i_3(GameState.aT), GameState.j(GameState.aT), GameState.aO, false);
                                            GameLogic.a(-114, GameState.aT, 0, 17, -1, false);
                                            GameHelper.d_5(72);
                                        }
                                    }
                                    break;
                                }
                                case 72: {
                                    // When the flight ends, the card goes into aT, bs and the
                                    // sound and score calls count it, and slot aT is refreshed.
                                    // With K_2 set, 78 refills the emptied pile; otherwise the
                                    // selection is cleared.
                                    GameHelper.d_3();
                                    if (GameLogic.c_6()) {
                                        GameState.c(GameState.aT, GameState.aO);
                                        ++GameState.bs;
                                        GameHelper.b(3, GameState.aO);
                                        GameState.aO = -1;
                                        GameState.aP = -1;
                                        GameState.b_3(5);
                                        GameLogic.a(GameState.aT, 53, GameState.aT);
                                        if (GameState.K_2) {
                                            GameHelper.d_5(78);
                                        }
                                        else {
                                            GameState.aR = -1;
                                            GameState.aQ = -1;
                                            GameController.b();
                                            GameController.f();
                                        }
                                    }
                                    break;
                                }
                                case 74: {
                                    // Once g(0) holds, the returning card is appended to u_3 and
                                    // the selection is cleared.
                                    if (GameState.g(0)) {
                                        GameState.a(GameState.u_3, GameState.aO);
                                        GameState.b_3(2);
                                        GameState.aO = -1;
                                        GameState.aR = -1;
                                        GameState.aP = -1;
                                        GameState.D = 64;
                                    }
                                    break;
                                }
                                case 75: {
                                    // The start point is read before GameHelper.j(aR) and the end
                                    // point after it, so whatever j changes at that slot becomes
                                    // the return flight. u_3 (slot 17) finishes in 74; a pile
                                    // finishes in 67.
                                    new StringBuffer().append("try return card. card index = ").append(GameState.aR);
                                    final int fromX = GameState.i_3(GameState.aR);
                                    final int fromY = GameState.j(GameState.aR);
                                    GameHelper.j(GameState.aR);
                                    GameLogic.b(fromX, fromY, GameState.i_3(GameState.aR), GameState.j(GameState.aR), GameState.aO, false);
                                    if (GameState.aR == 17) {
                                        GameState.D = 74;
                                        break;
                                    }
                                    GameState.D = 67;
                                    break;
                                }
                                case 77: {
                                    // When the stock card's flight ends, it is appended to u_3 and
                                    // slot 16 is refreshed.
                                    if (GameLogic.c_6()) {
                                        GameState.a(GameState.u_3, GameState.aO);
                                        GameState.b_3(2);
                                        GameLogic.a(16, 53, 16);
                                        GameState.aO = -1;
                                        GameState.aP = -1;
                                        GameController.f();
                                        GameController.b();
                                    }
                                    break;
                                }
                                case 78: {
                                    // Refills the pile emptied by a move to a target. aR becomes
                                    // its slot (pile + 8). The card comes from u_3 if it has one,
                                    // with a -112 entry, or else from n_3, with a -120 entry and
                                    // aE raised. Both paths first push the -128 marker that
                                    // processCommand's -127 case looks for. With both empty, the
                                    // selection simply ends.
                                    GameState.aR += 8;
                                    if (GameState.u_3[0] != -1) {
                                        final int fromX = GameState.i_3(17);
                                        final int fromY = GameState.j(17);
                                        final int toX = GameState.i_3(GameState.aR);
                                        final int toY = GameState.j(GameState.aR);
                                        GameState.aO = GameState.a_10(GameHelper.a_15(GameState.u_3), true);
                                        GameLogic.b(fromX, fromY, toX, toY, GameState.aO, false);
                                        GameState.b_3(3);
                                        pushUndoMarker();
                                        GameLogic.a(-112, GameState.aR - 8, 8, 17, 1, false);
                                        GameState.aP = GameState.aR;
                                        GameHelper.d_5(67);
                                        break;
                                    }
                                    if (GameState.n_3[0] != -1) {
                                        ++GameState.aE;
                                        final int fromX = GameState.i_3(16);
                                        final int fromY = GameState.j(16);
                                        final int toX = GameState.i_3(GameState.aR);
                                        final int toY = GameState.j(GameState.aR);
                                        GameState.aO = GameState.a_10(GameHelper.a_15(GameState.n_3), true);
                                        GameLogic.b(fromX, fromY, toX, toY, GameState.aO, true);
                                        GameState.b_3(6);
                                        pushUndoMarker();
                                        GameLogic.a(-120, GameState.aR - 8, 8, 16, 1, true);
                                        GameHelper.d_5(67);
                                        break;
                                    }
                                    GameController.f();
                                    GameController.r();
                                    GameController.b();
                                    break;
                                }
                            }
                            break;
                        }
                        case 11: {
                            // Rule 11 works on thirteen piles, 0-12. A card whose rank is r goes
                            // onto pile r, as the getRank(...) == dE test shows. u_2 records
                            // whether the card last turned up by case 87 had the rank of the pile
                            // it came from.
                            switch (GameState.C) {
                                case 62:
                                case 63: {
                                    GameHelper.n();
                                    break;
                                }
                                case 64: {
                                    if (GameController.a(3, 3)) {
                                        // Key 3 examples: 0→11, 11→10→9→8, 8→2, 2→12 and 12→8.
                                        // From 3 up to 7 it counts upward, so 5 becomes 6 and 7
                                        // becomes 8.
                                        switch (GameState.aK) {
                                            case 0: {
                                                GameState.aK = 11;
                                                break;
                                            }
                                            case 1:
                                            case 9:
                                            case 10:
                                            case 11: {
                                                --GameState.aK;
                                                break;
                                            }
                                            case 2: {
                                                GameState.aK = 12;
                                                break;
                                            }
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 6:
                                            case 7: {
                                                ++GameState.aK;
                                                break;
                                            }
                                            case 8: {
                                                GameState.aK = 2;
                                                break;
                                            }
                                            case 12: {
                                                GameState.aK = 8;
                                                break;
                                            }
                                        }
                                    }
                                    else if (GameController.a(4, 3)) {
                                        // Key 4 examples: 0→1→2, 2→8, 8→12, 12→2, 9→10→11 and
                                        // 11→0. From 3 up to 7 it counts downward, so 4 becomes 3.
                                        switch (GameState.aK) {
                                            case 0:
                                            case 1:
                                            case 9:
                                            case 10: {
                                                ++GameState.aK;
                                                break;
                                            }
                                            case 2: {
                                                GameState.aK = 8;
                                                break;
                                            }
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 6:
                                            case 7: {
                                                --GameState.aK;
                                                break;
                                            }
                                            case 8: {
                                                GameState.aK = 12;
                                                break;
                                            }
                                            case 11: {
                                                GameState.aK = 0;
                                                break;
                                            }
                                            case 12: {
                                                GameState.aK = 2;
                                                break;
                                            }
                                        }
                                    }
                                    else if (GameController.a(1, 3)) {
                                        // Key 1 uses arithmetic for pairs: 3 and 4 lose (aK - 2) *
                                        // 2, giving 1 and 0, and 6 and 7 gain (8 - aK) * 2, giving
                                        // 10 and 9. Also 2→1, 12→11, 5→12 and 8→9.
                                        switch (GameState.aK) {
                                            case 2:
                                            case 12: {
                                                --GameState.aK;
                                                break;
                                            }
                                            case 3:
                                            case 4: {
                                                GameState.aK -= (GameState.aK - 2) << 1;
                                                break;
                                            }
                                            case 5: {
                                                GameState.aK = 12;
                                                break;
                                            }
                                            case 6:
                                            case 7: {
                                                GameState.aK += (8 - GameState.aK) << 1;
                                                break;
                                            }
                                            case 8: {
                                                ++GameState.aK;
                                                break;
                                            }
                                        }
                                    }
                                    else if (GameController.a(2, 3)) {
                                        // Key 2 mirrors this: 0 and 1 gain (2 - aK) * 2, giving 4
                                        // and 3, and 9 and 10 lose (aK - 8) * 2, giving 7 and 6.
                                        // Also 2→3, 11→12, 8→7 and 12→5.
                                        switch (GameState.aK) {
                                            case 0:
                                            case 1: {
                                                GameState.aK += (2 - GameState.aK) << 1;
                                                break;
                                            }
                                            case 2:
                                            case 11: {
                                                ++GameState.aK;
                                                break;
                                            }
                                            case 8: {
                                                --GameState.aK;
                                                break;
                                            }
                                            case 9:
                                            case 10: {
                                                GameState.aK -= (GameState.aK - 8) << 1;
                                                break;
                                            }
                                            case 12: {
                                                GameState.aK = 5;
                                                break;
                                            }
                                        }
                                    }
                                    else if (GameState.l_4(5)) {
                                        GameState.x_2 = true;
                                        GameState.dE = GameState.aK;
                                    }
                                    // On a select with a pile in dE, the card of pile aP is sent
                                    // to pile dE (state 69) when j_2() is false and its rank
                                    // equals dE. A card of rank aP may go back onto its own pile
                                    // only while u_2 is set. Otherwise a pile that h accepts
                                    // becomes aP, and any other pile goes to GameLogic.d while aP
                                    // is set.
                                    if (GameState.dE != -1) {
                                        if (GameState.i_4() || GameState.l_4(5)) {
                                            if (!GameState.j_2() && GameState.aP != -1 && getRank(GameLogic.a_12(GameState.aP)) == GameState.dE && (GameState.dE != GameState.aP || GameState.u_2)) {
                                                GameState.aF_2 = false;
                                                GameState.aB = GameState.dE;
                                                GameState.D = 69;
                                            }
                                            else if (GameState.h(GameState.dE)) {
                                                GameState.aF_2 = true;
                                                GameState.aP = GameState.dE;
                                            }
                                            else if (GameState.aP != -1 && GameState.aP != GameState.dE) {
                                                GameState.aF_2 = false;
                                                GameLogic.d(GameState.dE);
                                            }
                                        }
                                        // While j_2() holds, a selected pile that h accepts gives
                                        // up its top card into aO, and its slot is cleared.
                                        if (GameState.j_2() && GameState.aP != -1 && GameState.aO == -1 && GameState.h(GameState.dE)) {
                                            GameState.aP = GameState.dE;
                                            final int top = GameState.e_3(GameState.aP) - 1;
                                            GameState.aO = GameState.c_8[GameState.aP][top];
                                            GameState.c_8[GameState.aP][top] = -1;
                                            GameState.b_3(3);
                                        }
                                        break;
                                    }
                                    // With no pile in dE and no select key, a held card is
                                    // released. It goes back through 75 when it would land on its
                                    // own pile without u_2, or when GameHelper.d(aP, rank)
                                    // refuses. Otherwise 73 moves it to pile aB, which equals its
                                    // rank.
                                    if (!GameState.i_4() && !GameState.l_4(5)) {
                                        if (GameState.aO != -1) {
                                            GameState.aF_2 = false;
                                            final int rank = getRank(GameState.aO);
                                            if (GameState.aP == rank && !GameState.u_2 || !GameHelper.d(GameState.aP, rank)) {
                                                GameState.D = 75;
                                            }
                                            else {
                                                GameState.aB = rank;
                                                GameState.D = 73;
                                            }
                                        }
                                        break;
                                    }
                                    GameState.aF_2 = false;
                                    GameState.aP = -1;
                                    break;
                                }
                                case 66: {
                                    // After the flight, a move coming from 69 (as GameHelper.a_6()
                                    // reports) continues in 73. Any other move puts aO back on
                                    // pile aP.
                                    if (GameState.f(0)) {
                                        if (GameHelper.a_6() == 69) {
                                            GameState.D = 73;
                                        }
                                        else {
                                            GameState.b(GameState.aP, GameState.aO);
                                            GameState.b_3(2);
                                            GameLogic.d(GameState.aP);
                                            GameState.aO = -1;
                                            GameState.D = 64;
                                        }
                                    }
                                    break;
                                }
                                case 69: {
                                    // Takes the top of pile aP into aO, flies it from aP to aB,
                                    // and makes aB the new aP. Case 66 then sees 69 and goes on to
                                    // 73.
                                    GameState.aO = GameLogic.a_12(GameState.aP);
                                    GameState.c_8[GameState.aP][GameState.e_3(GameState.aP) - 1] = -1;
                                    GameLogic.d(GameState.aP);
                                    GameLogic.a(GameState.i_3(GameState.aP), GameState.j(GameState.aP), GameState.i_3(GameState.aB), GameState.j(GameState.aB));
                                    GameState.aP = GameState.aB;
                                    GameState.D = 66;
                                    break;
                                }
                                case 73: {
                                    GameHelper.a(2, false, false);
                                    // The array shift pushes every card of pile aB up one place
                                    // and drops the one in the last slot. The pile array therefore
                                    // needs a -1 at its end, or its last card is lost.
                                    final int dest = GameState.aB;
                                    final int card = GameState.aO;
                                    // put the card at the bottom of the destination pile
                                    final short[] grown = new short[GameState.c_8[dest].length];
                                    System.arraycopy(GameState.c_8[dest], 0, grown, 0, 0);
                                    System.arraycopy(GameState.c_8[dest], 0, grown, 1, grown.length - 1);
                                    grown[0] = (short) card;
                                    GameState.c_8[dest] = grown;
                                    // bs counts the placed card and cO keeps its rank. The top
                                    // card of pile aB is then taken into aC and its slot cleared,
                                    // and case 87 lays it back.
                                    ++GameState.bs;
                                    GameHelper.b(3, GameState.aO);
                                    GameState.cO = getRank(GameState.aO);
                                    GameState.aO = -1;
                                    final int top = GameState.e_3(GameState.aB) - 1;
                                    GameState.aC = GameState.c_8[GameState.aB][top];
                                    GameState.c_8[GameState.aB][top] = -1;
                                    GameLogic.d(GameState.aB);
                                    GameLogic.d(GameState.aP);
                                    GameState.aP = -1;
                                    // a_3[9] is started only when GameHelper.d rejects aC. Its
                                    // first argument is 2 or 1, depending on GameHelper.a(aC).
                                    if (!GameHelper.d(GameState.aC)) {
                                        GameState.a_3[9].a(0 + (GameHelper.a(GameState.aC) ? 2 : 1), 1, true);
                                    }
                                    GameState.b_3(4);
                                    GameState.D = 87;
                                    break;
                                }
                                case 75: {
                                    final int fromX = GameState.i_3(GameState.aP);
                                    final int fromY = GameState.j(GameState.aP);
                                    GameLogic.d(GameState.aP);
                                    GameLogic.a(fromX, fromY, GameState.i_3(GameState.aP), GameState.j(GameState.aP));
                                    GameState.D = 66;
                                    break;
                                }
                                case 87: {
                                    // a_3[9] runs until a_4() reports that it has finished. Then
                                    // aC, passed through a_10(aC, true), is written back to pile
                                    // aB, u_2 is set when aC's rank equals aB, and aB is cleared.
                                    if (!GameState.a_3[9].a_4()) {
                                        GameState.a_3[9].a_6(GameState.fO);
                                    }
                                    if (GameState.a_3[9].a_4()) {
                                        GameState.b(GameState.aB, GameState.a_10(GameState.aC, true));
                                        GameState.u_2 = (getRank(GameState.aC) == GameState.aB);
                                        GameState.aB = -1;
                                        // The next value is 62 when bs has reached aN, 63 when
                                        // GameLogic.b_5() holds, and 64 otherwise. The first two
                                        // also set ak_2 and call GameHelper.b(7, -1).
                                        if (GameState.bs == GameState.aN) {
                                            GameState.ak_2 = true;
                                            GameHelper.b(7, -1);
                                            GameState.D = 62;
                                        }
                                        else if (GameLogic.b_5()) {
                                            GameState.ak_2 = true;
                                            GameHelper.b(7, -1);
                                            GameState.D = 63;
                                        }
                                        else {
                                            GameState.D = 64;
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 12: {
                            GameHelper.A();
                            break;
                        }
                        case 13: {
                            GameController.x();
                            break;
                        }
                        case 14: {
                            GameController.u();
                            break;
                        }
                        case 15: {
                            GameController.j();
                            break;
                        }
                        case 16: {
                            // Rule 16 uses five cells in o_3 and two targets, bi and bj, placed at
                            // positions 44/0 and 44/1 and chosen by bl. It also uses a row q_3 fed
                            // from r_3, refills from p_3, and a deal from s_3 and t_3. bs reaching
                            // 20 leads to 62, and aN reaching 20 leads to 63.
                            switch (GameState.C) {
                                case 62:
                                case 63:
                                case 82: {
                                    GameHelper.n();
                                    break rules;
                                }
                                case 64: {
                                    if (GameController.a(3, 3)) {
                                        // Keys 3 and 4 step aK around 0-4 with wrap. While nothing
                                        // is taken (aR -1), they keep stepping past empty o_3
                                        // cells.
                                        if (GameState.aK < 5) {
                                            if (GameState.aK == 0) {
                                                GameState.aK = 4;
                                            }
                                            else {
                                                --GameState.aK;
                                            }
                                            if (GameState.aR == -1) {
                                                while (GameState.o_3[GameState.aK] == -1) {
                                                    if (GameState.aK == 0) {
                                                        GameState.aK = 4;
                                                    }
                                                    else {
                                                        --GameState.aK;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    else if (GameController.a(4, 3)) {
                                        if (GameState.aK < 5) {
                                            if (GameState.aK == 4) {
                                                GameState.aK = 0;
                                            }
                                            else {
                                                ++GameState.aK;
                                            }
                                            if (GameState.aR == -1) {
                                                while (GameState.o_3[GameState.aK] == -1) {
                                                    if (GameState.aK == 4) {
                                                        GameState.aK = 0;
                                                    }
                                                    else {
                                                        ++GameState.aK;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    else if (GameState.l_4(5)) {
                                        GameState.x_2 = true;
                                        if (GameState.dE != GameState.aK) {
                                            GameState.dE = GameState.aK;
                                        }
                                    }
                                    GameState.aF_2 = true;
                                    // Taking a cell's card tries the targets in order: bl is set
                                    // to 0 and f_4 asked, then bl is set to 1 and f_4 asked again.
                                    // The first target that accepts gets a flight from the cell to
                                    // the point that f(44, bl) leaves in fE/fF, and 66 waits for
                                    // it. If neither accepts, the card goes straight back into its
                                    // cell.
                                    if (GameState.dE != -1 && GameState.aO == -1 && (GameState.j_2() || GameState.l_4(5)) && (GameState.aK == -1 || GameState.o_3[GameState.aK] != -1)) {
                                        GameState.aP = GameState.dE;
                                        GameState.aO = GameState.o_3[GameState.aP];
                                        GameState.o_3[GameState.aP] = -1;
                                        GameState.bl = 0;
                                        if (GameHelper.f_4(GameState.aO)) {
                                            GameState.f(44, 0);
                                            GameLogic.b(GameState.i_3(GameState.aP), GameState.j(GameState.aP), GameState.fE, GameState.fF, GameState.a_10(GameState.aO, true), false);
                                            GameState.aO = -1;
                                            GameState.D = 66;
                                            break;
                                        }
                                        GameState.bl = 1;
                                        if (GameHelper.f_4(GameState.aO)) {
                                            GameState.f(44, 1);
                                            GameLogic.b(GameState.i_3(GameState.aP), GameState.j(GameState.aP), GameState.fE, GameState.fF, GameState.a_10(GameState.aO, true), false);
                                            GameState.aO = -1;
                                            GameState.D = 66;
                                            break;
                                        }
                                        GameState.o_3[GameState.aP] = (short) GameState.aO;
                                        GameState.aP = -1;
                                        GameState.aO = -1;
                                    }
                                    break;
                                }
                                case 65: {
                                    // Placement is tested with GameHelper.a_10 against position
                                    // 44/0 and then 44/1. The first one that holds sets bl, and
                                    // f_4 must still accept the card before bi or bj takes it.
                                    boolean placed = false;
                                    if (GameHelper.a_10(GameState.aP, 44, 0)) {
                                        GameState.bl = 0;
                                        placed = true;
                                    }
                                    else if (GameHelper.a_10(GameState.aP, 44, 1)) {
                                        GameState.bl = 1;
                                        placed = true;
                                    }
                                    if (placed && GameHelper.f_4(GameState.aO)) {
                                        if (GameState.bl == 0) {
                                            GameState.bi = GameState.aO;
                                        }
                                        else if (GameState.bl == 1) {
                                            GameState.bj = GameState.aO;
                                        }
                                        ++GameState.bs;
                                        GameHelper.b(3, GameState.aO);
                                        GameState.a(5, 1, true, 0);
                                        GameState.aO = -1;
                                        // Reaching 20 in bs breaks out of the whole rule switch,
                                        // so the bp machine below does not run in this frame.
                                        if (GameState.bs == 20) {
                                            GameState.ak_2 = true;
                                            GameHelper.b(-1, -1);
                                            GameState.D = 62;
                                            break rules;
                                        }
                                        // After refreshing cell aP, a refill from p_3 flies to it
                                        // from position 44/7, and 66 drops the landed k_4[0] into
                                        // o_3[aP].
                                        GameLogic.a(GameState.aP, 44, 9 + GameState.aP);
                                        boolean refilled = false;
                                        if (GameState.p_3[0] != -1) {
                                            GameState.f(44, 7);
                                            GameLogic.b(GameState.fE, GameState.fF, GameState.i_3(GameState.aP), GameState.j(GameState.aP), GameHelper.a_15(GameState.p_3), true);
                                            refilled = true;
                                        }
                                        if (refilled) {
                                            GameState.D = 66;
                                            break;
                                        }
                                        // With no refill, the four M_3 entries of cell aP (base aP
                                        // * 4, so cell 2 uses 8-11) get fixed values. If the
                                        // cursor was on that cell, it moves to the nearest
                                        // non-empty cell to the right, then to the left; if all
                                        // are empty, aK stays.
                                        final int base = GameState.aP << 2;
                                        GameState.M_3[base] = 129;
                                        GameState.M_3[base + 1] = 161;
                                        GameState.M_3[base + 2] = 0;
                                        GameState.M_3[base + 3] = 0;
                                        GameState.D = 64;
                                        new StringBuffer().append("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa: ").append(GameState.aP);
                                        if (GameState.aK == GameState.aP) {
                                            for (int k = GameState.aK + 1; k < 5; ++k) {
                                                if (GameState.o_3[k] != -1) {
                                                    GameState.aK = k;
                                                    break;
                                                }
                                            }
                                            if (GameState.aK == GameState.aP) {
                                                for (int l = GameState.aK - 1; l >= 0; --l) {
                                                    if (GameState.o_3[l] != -1) {
                                                        GameState.aK = l;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    }
                                    GameState.D = 75;
                                    break;
                                }
                                case 66: {
                                    // After the channel-0 flight, a card taken in state 64 (as
                                    // a_6() reports) is placed at the chosen target's point and
                                    // tested in 65, reading the landed card from k_4[0]. A
                                    // returned or refilled card goes into o_3[aP] instead.
                                    if (GameState.g(0)) {
                                        GameHelper.b(-1, -1);
                                        if (GameHelper.a_6() == 64) {
                                            if (GameState.bl == 0) {
                                                GameState.f(44, 0);
                                            }
                                            else {
                                                GameState.f(44, 1);
                                            }
                                            GameState.a(GameState.aP, GameState.fE, GameState.fF, GameState.k(GameState.aP), GameState.l(GameState.aP));
                                            GameState.aO = GameState.k_4[0];
                                            GameState.D = 65;
                                            break;
                                        }
                                        GameState.o_3[GameState.aP] = GameState.k_4[0];
                                        GameState.k_4[0] = -1;
                                        GameState.aP = -1;
                                        GameState.D = 64;
                                    }
                                    break;
                                }
                                case 75: {
                                    // Sends the card back to its cell through position 44 / (9 +
                                    // aP). Case 66 then stores it in o_3[aP] from k_4[0].
                                    GameState.aF_2 = false;
                                    GameState.f(44, 9 + GameState.aP);
                                    GameLogic.b(GameState.i_3(GameState.aP), GameState.j(GameState.aP), GameState.fE, GameState.fF, GameState.a_10(GameState.aO, true), false);
                                    GameLogic.a(GameState.aP, 44, 9 + GameState.aP);
                                    GameState.aO = -1;
                                    GameState.D = 66;
                                    break;
                                }
                            }
                            // bp copies bq before the switch, so a value the switch writes to bq
                            // is acted on in the next frame. The last argument of each GameState.a
                            // flight below matches the index later passed to g and read from k_4.
                            if (GameState.bq != GameState.bp) {
                                GameState.bp = GameState.bq;
                            }
                            switch (GameState.bp) {
                                case 0: {
                                    // State 0 acts only when GameHelper.c(16) holds, and then
                                    // calls GameHelper.a(16, 3000L) again. It flies the next q_3
                                    // card, taken into bn from slot bo, to target bm. With q_3 and
                                    // o_3 both empty on C 64, it deals from s_3 and t_3 instead.
                                    if (GameHelper.c(16)) {
                                        if ((GameState.bo = GameHelper.a(GameState.q_3)) != -1) {
                                            GameState.bn = GameState.q_3[GameState.bo];
                                            GameState.q_3[GameState.bo] = -1;
                                            GameState.f(44, 2 + GameState.bo);
                                            final int fromX = GameState.fE;
                                            final int fromY = GameState.fF;
                                            if (GameState.bm == 0) {
                                                GameState.f(44, 0);
                                            }
                                            else {
                                                GameState.f(44, 1);
                                            }
                                            GameState.a(fromX, fromY, GameState.fE, GameState.fF, GameState.bn, false, 24, 1);
                                            GameState.a(3, 1, false, 15);
                                            GameState.bq = 1;
                                        }
                                        else if (GameState.C == 64 && GameHelper.a(GameState.o_3) == -1) {
                                            boolean dealt = false;
                                            if (GameState.s_3[0] != -1) {
                                                GameState.f(44, 15);
                                                final int fromX = GameState.fE;
                                                final int fromY = GameState.fF;
                                                GameState.f(44, 0);
                                                GameState.a(fromX, fromY, GameState.fE, GameState.fF, GameHelper.a_15(GameState.s_3), true, 2, 2);
                                                dealt = true;
                                            }
                                            if (GameState.t_3[0] != -1) {
                                                GameState.f(44, 14);
                                                final int fromX = GameState.fE;
                                                final int fromY = GameState.fF;
                                                GameState.f(44, 1);
                                                GameState.a(fromX, fromY, GameState.fE, GameState.fF, GameHelper.a_15(GameState.t_3), true, 2, 3);
                                                dealt = true;
                                            }
                                            if (dealt) {
                                                GameState.bq = 3;
                                            }
                                            else {
                                                // With nothing left to deal, the result compares bs
                                                // with aN: 62 when bs is larger, 63 when it is
                                                // smaller, 82 when they are equal. With bs 12 and aN
                                                // 10 it is 62.
                                                GameState.D = ((GameState.bs > GameState.aN) ? 62 : ((GameState.bs < GameState.aN) ? 63 : 82));
                                            }
                                        }
                                        GameHelper.a(16, 3000L);
                                    }
                                    break;
                                }
                                case 1: {
                                    // When flight 1 lands, GameHelper.a_8 tests bn against the
                                    // current bi (bm 0) or bj. A refusal calls F() and goes to
                                    // state 4. Acceptance replaces that target's card, raises aN
                                    // and resets dd. Then either 63 is written once aN reaches 20,
                                    // or slot bo is refilled from r_3 through position 44/8.
                                    if (GameState.g(1)) {
                                        if (GameState.bm == 0) {
                                            if (!GameHelper.a_8(GameState.bi, GameState.bn)) {
                                                GameHelper.F();
                                                GameState.bq = 4;
                                                break;
                                            }
                                            GameState.bi = GameState.bn;
                                            GameState.a(5, 1, true, 0);
                                        }
                                        else {
                                            if (!GameHelper.a_8(GameState.bj, GameState.bn)) {
                                                GameHelper.F();
                                                GameState.bq = 4;
                                                break;
                                            }
                                            GameState.bj = GameState.bn;
                                            GameState.a(5, 1, true);
                                        }
                                        ++GameState.aN;
                                        GameState.dd = 0;
                                        GameHelper.b(-1, -1);
                                        GameState.bn = -1;
                                        if (GameState.aN == 20) {
                                            GameState.D = 63;
                                            break;
                                        }
                                        boolean refilled = false;
                                        if (GameState.r_3[0] != -1) {
                                            GameState.f(44, 8);
                                            final int fromX = GameState.fE;
                                            final int fromY = GameState.fF;
                                            GameState.f(44, 2 + GameState.bo);
                                            GameState.a(fromX, fromY, GameState.fE, GameState.fF, GameHelper.a_15(GameState.r_3), true, 2, 1);
                                            refilled = true;
                                        }
                                        if (refilled) {
                                            GameState.bq = 2;
                                            break;
                                        }
                                        GameState.bq = 0;
                                    }
                                    break;
                                }
                                case 2: {
                                    // The refill from r_3 lands in q_3's emptied slot bo, and the
                                    // machine returns to state 0.
                                    if (GameState.g(1)) {
                                        GameState.q_3[GameState.bo] = GameState.k_4[1];
                                        GameState.k_4[1] = -1;
                                        GameState.bn = -1;
                                        GameState.bo = -1;
                                        GameState.bq = 0;
                                    }
                                    break;
                                }
                                case 3: {
                                    // The two dealt cards land on channels 2 and 3, and either may
                                    // arrive first. C_3 and D_3 note each arrival, and only when
                                    // both are set is aE raised and the machine returned to 0.
                                    if (!GameState.C_3 && GameState.g(2)) {
                                        GameState.bi = GameState.k_4[2];
                                        GameState.k_4[2] = -1;
                                        GameState.C_3 = true;
                                        GameState.a(2, 1, false, 15);
                                    }
                                    if (!GameState.D_3 && GameState.g(3)) {
                                        GameState.bj = GameState.k_4[3];
                                        GameState.k_4[3] = -1;
                                        GameState.D_3 = true;
                                    }
                                    if (GameState.C_3 && GameState.D_3) {
                                        ++GameState.aE;
                                        GameState.C_3 = false;
                                        GameState.D_3 = false;
                                        GameState.bq = 0;
                                    }
                                    break;
                                }
                                case 4: {
                                    // After a refused card, ao_2 is set and, once flight 1 ends,
                                    // bn goes back into q_3[bo].
                                    GameState.ao_2 = true;
                                    if (GameState.g(1)) {
                                        GameHelper.b(-1, -1);
                                        GameState.q_3[GameState.bo] = (short) GameState.bn;
                                        GameState.bn = -1;
                                        GameState.bo = -1;
                                        GameState.bq = 0;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    if (GameState.aQ_2) {
                        GameController.a(true, 0, 8);
                        boolean goalReached = false;
                        // With aQ_2, the goal is met when eF is -4 and bs has reached P_3[eH + 1],
                        // or when eF is -7 and cX (raised in updateSelection's case 87) has
                        // reached it. Meeting it, or GameHelper.e(1), calls n() and passes 38 to
                        // GameLogic.a.
                        if ((GameState.eF == -4 && GameState.bs >= GameState.P_3[GameState.eH + 1]) || (GameState.eF == -7 && GameState.cX >= GameState.P_3[GameState.eH + 1])) {
                            goalReached = true;
                        }
                        if (goalReached || GameHelper.e(1)) {
                            GameController.n();
                            GameLogic.a(38, false, false);
                        }
                    }
                    // Runs once: on rule 0, state 64, nothing held, no aQ_2, and GameHelper.c(14)
                    // true, y_4[12] is set to 1, GameHelper.q() runs and text 328 is shown.
                    if (!GameState.aQ_2 && GameState.y_4[12] == 0 && GameState.r == 0 && GameHelper.c(14) && GameState.C == 64 && GameState.aO == -1) {
                        GameState.y_4[12] = 1;
                        GameHelper.q();
                        GameState.a(GameState.c_10(328), false, 32, false, false, 9, !GameState.aA_2, false, false, 2, true);
                    }
                    if (GameState.D == 64 && GameState.bb_2 && GameHelper.c(12)) {
                        GameState.bb_2 = false;
                    }
                    // dD is dropped when aJ_2 is set, when dE is set and differs from dD, or when
                    // aD_2 is set or more than 1000 has passed since dF by fP. With aK_2,
                    // GameHelper.d_6(dD, -dG) runs first.
                    if (GameState.aJ_2 || (GameState.dD != -1 && GameState.dE != -1 && GameState.dE != GameState.dD) || (GameState.dD != -1 && (GameState.aD_2 || GameState.fP - GameState.dF > 1000))) {
                        if (GameState.aK_2) {
                            GameState.aK_2 = false;
                            GameHelper.d_6(GameState.dD, -GameState.dG);
                        }
                        GameState.aJ_2 = false;
                        GameState.dD = -1;
                    }
                    if (GameState.cr == 0 && !GameState.aQ_2 && GameState.r < 12) {
                        updateGameState();
                    }
                    // a_7 grows by fO in every frame outside 62, 63 and 82; updateGameState and
                    // loadGame read it. While av_2 is set and aQ_2 is not, w counts down by fO and
                    // is clamped to 0. For example, w 100 with fO 60 reaches -20 on the second
                    // frame, becomes 0, and 64 moves to 63.
                    if (GameState.C != 62 && GameState.C != 63 && GameState.C != 82) {
                        GameState.a_7 += (long) GameState.fO;
                        if (!GameState.aQ_2 && GameState.av_2 && (GameState.w -= GameState.fO) <= 0) {
                            GameState.w = 0;
                            if (GameState.C == 64) {
                                GameHelper.d_5(63);
                            }
                        }
                    }
                    if (GameState.au_2) {
                        GameState.C();
                        GameState.au_2 = false;
                    }
                    return;
                }
            }
        }
        // Reached only when the main block was skipped, because that block returns on every path.
        if (!GameState.aQ_2 && GameState.C != 62 && GameState.C != 63) {
            GameLogic.a(24, false, true);
        }
    }

    /**
     * True once 200 or more has passed between e_10 and System.currentTimeMillis(). With e_10 at
     * 1000, a current time of 1150 gives false and 1200 gives true.
     */
    public static final boolean isTimeElapsed() {
        return System.currentTimeMillis() - GameState.e_10 >= 200L;
    }

    /**
     * Scrolls a paged text four lines at a time with keys 1 and 2, or advances to the next page.
     * cy stays within 0..cx - 1: with cx 10, key 2 moves cy 0→4→8 and stops, because 8 + 4 is not
     * below 10. The flags on positions 24/4 and 24/3 follow whether cy is 0 and whether another
     * step is possible.
     */
    public static final void updateCursor() {
        GameLogic.d();
        GameState.g(24, GameState.fO);
        GameState.a_3[25].a_6(GameState.fO);
        if ((GameState.J == 38 || GameState.J == 33) && GameState.bV == 19) {
            GameState.aa();
            return;
        }
        // Scrolling applies unless bV is 18, or key 5 is pressed on a page whose g_7 entry is
        // false, or bV is 19 on a page whose g_7 entry is true. Those cases advance the page
        // instead, and key 5 also sets bV to 18.
        if (GameState.bV != 18 && (!GameState.l_4(5) || GameState.g_7[GameState.cw]) && (GameState.bV != 19 || !GameState.g_7[GameState.cw])) {
            if (GameState.l_4(2)) {
                if (GameState.cy + 4 < GameState.cx) {
                    GameState.cy += 4;
                    GameState.f(24, 2);
                    GameState.fL = GameState.cy;
                    GameState.e(24, 2);
                }
            }
            else if (GameState.l_4(1) && GameState.cy - 4 >= 0) {
                GameState.cy -= 4;
                GameState.f(24, 2);
                GameState.fL = GameState.cy;
                GameState.e(24, 2);
            }
        }
        else {
            if (GameState.bT == -1) {
                GameState.b_3(9);
            }
            if (GameState.l_4(5)) {
                GameState.bV = 18;
            }
            GameState.cC = GameState.bV;
            // cw cycles 0-3, and the last page is the one before cv: cv 2 ends on page 1, and cv 0
            // ends on page 3. There the text closes through a(cz, true) or GameLogic.a(cz, true,
            // ad_2), depending on ae_2. Any other page moves cw on and calls setupSlide.
            if (GameState.cw == ((GameState.cv > 0) ? (GameState.cv - 1) : 3)) {
                if (GameState.ae_2) {
                    GameState.a(GameState.cz, true);
                }
                else {
                    GameLogic.a(GameState.cz, true, GameState.ad_2);
                }
            }
            else {
                GameState.cw = (GameState.cw + 1) % 4;
                setupSlide();
            }
        }
        if (GameState.cy == 0) {
            GameState.c(24, 4, false);
        }
        else {
            GameState.c(24, 4, true);
        }
        if (GameState.cy + 4 >= GameState.cx) {
            GameState.c(24, 3, false);
            return;
        }
        GameState.c(24, 3, true);
    }

    // Searches for the next possible move after the last hint shown; fills the hint fields and returns true when one is found.
    private static boolean canMoveAny() {
        // counter numbers the candidates in a fixed order, and fi holds the number of the last
        // hint given, so each call returns the first candidate numbered above fi. Example: moves
        // at numbers 3 and 7 give 3, then 7, then (after the reset below) 3 again. A return of
        // false leaves aV and aW at -1.
        while (true) {
            GameState.aV = -1;
            GameState.aW = -1;
            int counter = 1;
            // The waste top on its foundation is candidate 1, tried only when fi is 0. aV 3 means the waste
            // source and aV 2 a pile source; aW 1 means a foundation target (ff = suit) and aW 2 a
            // pile target (ff = pile).
            if (GameState.u_3[0] != -1) {
                // The waste top is read at the filled length minus one. The two foundation checks
                // each set aV 3 and aW 1 with ff as the foundation index: an empty foundation
                // takes rank 0, and a non-empty one takes a rank one higher than its top.
                final short card = GameState.u_3[GameHelper.c(GameState.u_3) - 1];
                final int rank = getRank(card);
                final int suit = GameController.b_3(card);
                if (1 > GameState.fi && rank == 0 && GameState.b_10[suit][0] == -1) {
                    GameState.aV = 3;
                    GameState.aW = 1;
                    GameState.ff = suit;
                    GameState.fi = 1;
                    return true;
                }
                if (1 > GameState.fi && GameState.b_10[suit][0] != -1 && rank - getRank(GameState.b_10[suit][GameState.f_3(suit) - 1]) == 1) {
                    GameState.aV = 3;
                    GameState.aW = 1;
                    GameState.ff = suit;
                    GameState.fi = 1;
                    return true;
                }
                // Each pile raises counter whether or not it gives a move, so the waste-to-pile
                // candidates are numbered 2 up to 1 + the number of piles. An empty pile takes
                // only rank 12, with fh 0; otherwise canStack against the pile's top decides, and
                // fh is that top's position.
                for (int i = 0; i < GameState.c_8.length; ++i) {
                    ++counter;
                    if (counter > GameState.fi) {
                        if (GameState.c_8[i][0] == -1) {
                            if (rank == 12) {
                                GameState.aV = 3;
                                GameState.aW = 2;
                                GameState.ff = i;
                                GameState.fh = 0;
                                GameState.fi = counter;
                                return true;
                            }
                        }
                        else if (canStack(GameState.c_8[i][GameState.e_3(i) - 1], card)) {
                            GameState.aV = 3;
                            GameState.aW = 2;
                            GameState.ff = i;
                            GameState.fh = GameState.e_3(i) - 1;
                            GameState.fi = counter;
                            return true;
                        }
                    }
                }
            }
            // Pile tops that pass GameHelper.d are numbered next, one per pile. A top goes to its
            // foundation on rank 0 when the foundation is empty, or on a rank one above the
            // foundation top. fe and fg record the source pile and position.
            for (int j = 0; j < GameState.c_8.length; ++j) {
                final short top;
                if (GameState.c_8[j][0] != -1 && GameHelper.d(top = GameState.c_8[j][GameState.e_3(j) - 1])) {
                    ++counter;
                    if (counter > GameState.fi) {
                        final int suit = GameController.b_3(top);
                        final int rank = getRank(top);
                        if (GameState.f_3(suit) > 0) {
                            final int foundationRank = getRank(GameState.b_10[suit][GameState.f_3(suit) - 1]);
                            if ((rank == 1 && foundationRank == 0) || rank - foundationRank == 1) {
                                GameState.aV = 2;
                                GameState.fe = j;
                                GameState.fg = GameState.e_3(j) - 1;
                                GameState.aW = 1;
                                GameState.ff = suit;
                                GameState.fi = counter;
                                return true;
                            }
                        }
                        else if (rank == 0) {
                            GameState.aV = 2;
                            GameState.fe = j;
                            GameState.fg = GameState.e_3(j) - 1;
                            GameState.aW = 1;
                            GameState.ff = suit;
                            GameState.fi = counter;
                            return true;
                        }
                    }
                }
            }
            // For each target k, every other non-empty pile l is walked from its top downward.
            // target stays -1 for an empty pile k.
            for (int k = 0; k < GameState.c_8.length; ++k) {
                short target = -1;
                if (GameState.e_3(k) > 0) {
                    target = GameState.c_8[k][GameState.e_3(k) - 1];
                }
                for (int l = 0; l < GameState.c_8.length; ++l) {
                    if (GameState.c_8[l][0] != -1 && l != k) {
                        final int size = GameState.e_3(l);
                        short moving;
                        // n - 1 is the lowest card of the run being considered. The walk continues
                        // while that card passes GameHelper.d and, after the first step,
                        // canStack(c_8[l][n - 1], c_8[l][n]) holds. For a pile whose top three
                        // cards form such a run, n takes size, size - 1 and size - 2, and each
                        // step raises counter.
                        for (int n = size; n > 0 && GameHelper.d(moving = GameState.c_8[l][n - 1])
                                && (n == size || canStack(GameState.c_8[l][n - 1], GameState.c_8[l][n])); --n) {
                            ++counter;
                            // A run is offered only at its base: when nothing lies beneath it (n
                            // <= 1), when the card beneath does not take it, or when the card
                            // beneath can go to its foundation according to GameHelper.b_5.
                            if (counter > GameState.fi && (n <= 1 || !canStack(GameState.c_8[l][n - 2], GameState.c_8[l][n - 1])
                                    || GameHelper.b_5(GameController.b_3(GameState.c_8[l][n - 2]), GameState.c_8[l][n - 2]))) {
                                // An empty target takes only a run starting with rank 12, and only
                                // when that run does not already start at position 0 (n - 1 > 0).
                                // So a whole pile is never offered to another empty pile.
                                if (target == -1 && getRank(moving) == 12 && n - 1 > 0) {
                                    GameState.aV = 2;
                                    GameState.aW = 2;
                                    GameState.fe = l;
                                    GameState.fg = n - 1;
                                    GameState.ff = k;
                                    GameState.fh = 0;
                                    GameState.fi = counter;
                                    return true;
                                }
                                if (GameHelper.d(target) && canStack(target, moving)) {
                                    GameState.aV = 2;
                                    GameState.aW = 2;
                                    GameState.fe = l;
                                    GameState.fg = n - 1;
                                    GameState.ff = k;
                                    GameState.fh = GameState.e_3(k) - 1;
                                    GameState.fi = counter;
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            // When nothing lies past fi, the search starts once more from fi 0, so hints wrap
            // around. If fi was already 0, nothing exists and false is returned. A second pass
            // always ends, because it runs with fi 0.
            if (GameState.fi <= 0) {
                return false;
            }
            GameState.fi = 0;
        }
    }

    /**
     * Looks only at piles 0-6. updateSelection uses this to stop its skip-empty-piles loops from
     * cycling when every pile is empty.
     */
    private static boolean hasNonEmptyPile() {
        for (int i = 0; i < 7; ++i) {
            if (GameState.c_8[i][0] != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bit 0x1 of L clears through o_3(0) and c(0, 0, 128, 160). Bit 0x10 draws a_16 onto the given
     * graphics. setupSlide sets L to 0, which turns both off.
     */
    public static final void paintBackground(final Graphics graphics) {
        if ((GameState.L & 0x1) != 0x0) {
            GameState.o_3(0);
            GameState.c(0, 0, 128, 160);
        }
        if ((GameState.L & 0x10) != 0x0) {
            GameState.a(graphics, GameState.a_16, 0, 0, 20, false);
        }
    }

    /**
     * v() runs first, then M_2 is set, and b_12 and g_6 are replaced with new ten-element arrays;
     * anything they held before is dropped.
     */
    public static final void initBuffers() {
        GameState.v();
        GameState.M_2 = true;
        GameState.b_12 = new e[10];
        GameState.g_6 = new byte[10];
    }

    /**
     * Values -1 and 0 return at once and leave as unchanged. Any other value is stored in as at
     * the end, even one that matches no case.
     */
    public static final void drawScreen(final int n) {
        if (n == -1 || n == 0) {
            return;
        }
        // a_25 is pointed at the Graphics of a_16 so that every GameState and helper call below
        // that draws through a_25 lands there. It is restored from a_24() at the end.
        GameState.a_25 = GameState.a_16.getGraphics();
        switch (n) {
            case 1: {
                GameState.a[59].a(GameState.a_25, 0, 0, 0, 0);
                GameHelper.E();
                GameState.c(GameState.a_25);
                break;
            }
            case 2: {
                GameState.a[60].a(GameState.a_25, 0, 0, 0, 0);
                GameState.b_18[32].a(GameState.a_25, 0, 0, 32, 0);
                if (!GameState.aQ_2) {
                    GameState.a(GameState.a_25);
                }
                break;
            }
            case 3: {
                GameState.o_3(-16777216);
                GameState.b(0, 0, 128, 160);
                GameState.c(0, 0, 128, 160);
                break;
            }
            case 4: {
                GameState.o_3(3368448);
                GameState.c(0, 0, 128, 160);
                break;
            }
            case 5: {
                GameState.b_18[46].a(GameState.a_25, 0, 0, 0, 0);
                GameState.a(GameState.a_25, 22, 0, 0);
                break;
            }
            case 6: {
                GameState.b_18[46].a(GameState.a_25, 0, 0, 0, 0);
                GameState.a[60].a(GameState.a_25, 0, 0, 0, 0);
                GameState.a[32].a(GameState.a_25, 0, 0, 32, 0);
                break;
            }
            case 8: {
                // When a[37 + dj] exists, it replaces a[35] before the case-7 drawing is shared.
                if (GameState.a[37 + GameState.dj] != null) {
                    GameState.a[35] = GameState.a[37 + GameState.dj];
                }
                // fall through
            }
            case 7: {
                GameState.a[43].a(GameState.a_25, 0, 0, 0, 0);
                if (GameState.L_2) {
                    GameState.a(1, 0, GameState.c_10(GameState.a_8()), 0);
                    GameState.a(GameState.a_25, 1, 0, 0);
                }
                break;
            }
            case 9: {
                GameState.a[60].a(GameState.a_25, 0, 0, 0, 0);
                GameState.b_18[32].a(GameState.a_25, 0, 0, 32, 0);
                if (!GameState.aQ_2) {
                    GameState.a(GameState.a_25);
                }
                GameHelper.a(GameState.a_25, false);
                GameController.a(GameState.a_25);
                break;
            }
            case 11: {
                // Case 11 draws its own two layers and then continues into case 10's drawing.
                GameState.a(GameState.a_25, null, 0, 0, 20, false);
                GameController.a(GameState.a_25);
                // fall through
            }
            case 10: {
                GameLogic.c(GameState.a_25);
                GameState.o_3(-16777216);
                GameState.c(0, 0, 128, 160);
                break;
            }
            case 12: {
                GameState.a[60].a(GameState.a_25, 0, 0, 0, 0);
                GameState.b_18[32].a(GameState.a_25, 0, 0, 32, 0);
                GameState.a(GameState.a_25, 25, 0, 0);
                break;
            }
            case 13: {
                GameState.a[60].a(GameState.a_25, 0, 0, 0, 0);
                GameState.b_18[32].a(GameState.a_25, 0, 0, 32, 0);
                break;
            }
            case 14: {
                GameState.a[49].a(GameState.a_25, 0, 0, 0, 0);
                break;
            }
            case 15: {
                if (GameState.J != 13) {
                    GameState.a[49].a(GameState.a_25, 0, 0, 0, 0);
                }
                if (GameState.H == 31) {
                    GameState.a(GameState.a_25, 29, 0, 0);
                }
                break;
            }
            case 16: {
                GameState.a[59].a(GameState.a_25, 0, 0, 0, 0);
                break;
            }
            case 19: {
                GameState.o_3(3368448);
                GameState.c(0, 0, 128, 160);
                if (GameState.H != 33) {
                    GameHelper.b(GameState.a_25);
                    GameLogic.d(GameState.a_25);
                }
                break;
            }
            case 20: {
                GameHelper.j();
                GameController.a(GameState.a_25);
                GameHelper.a(GameState.a_25, false);
                break;
            }
            case 21: {
                GameState.o_3(3368448);
                GameState.c(0, 0, 128, 160);
                GameState.a(GameState.a_25, 9, 0, 0);
                break;
            }
            case 22: {
                GameState.o_3(3368448);
                GameState.c(0, 0, 128, 160);
                GameState.a(GameState.a_25, 14, 0, 0);
                break;
            }
            case 23: {
                GameState.o_3(3368448);
                GameState.c(0, 0, 128, 160);
                GameState.a(GameState.a_25, 16, 0, 0);
                break;
            }
            case 24: {
                GameState.a[49].a(GameState.a_25, 0, 0, 0, 0);
                GameState.a(GameState.a_25, 17, 0, 0);
                break;
            }
            case 25: {
                GameState.o_3(3368448);
                GameState.c(0, 0, 128, 160);
                GameState.a(GameState.a_25, 15, 0, 0);
                break;
            }
            case 26: {
                GameState.a[60].a(GameState.a_25, 0, 0, 0, 0);
                GameState.b_18[32].a(GameState.a_25, 0, 0, 32, 0);
                if (!GameState.aQ_2) {
                    GameState.a(GameState.a_25);
                    GameHelper.a(GameState.a_25, false);
                }
                break;
            }
            case 27: {
                GameState.a[59].a(GameState.a_25, 0, 0, 0, 0);
                GameState.a(6, 11, null, -1);
                GameState.c(GameState.a_25);
                break;
            }
            case 28: {
                if (GameState.H == 46) {
                    GameState.o_3(3368448);
                    GameState.c(0, 0, 128, 160);
                }
                else {
                    GameState.a[59].a(GameState.a_25, 0, 0, 0, 0);
                }
                GameState.a(GameState.a_25, 7, 0, 0);
                break;
            }
            case 29: {
                GameState.a(GameState.a_25, 61, 0, 0);
                break;
            }
            case 30: {
                // Without aw_2, a plain screen is drawn and GameLogic.b adds to it. With aw_2,
                // every H_3 entry is first passed to c(5, ..., false), and a[17] and text block 5
                // are drawn.
                if (!GameState.aw_2) {
                    GameState.o_3(3368448);
                    GameState.c(0, 0, 128, 160);
                    GameState.a(GameState.a_25, 5, 0, 0);
                    GameLogic.b(GameState.a_25);
                    break;
                }
                for (int i = 0; i < GameState.H_3.length; ++i) {
                    GameState.c(5, GameState.H_3[i], false);
                }
                GameState.o_3(2566943);
                GameState.a[17].a(GameState.a_25, 13, 60, 90, 0);
                GameState.a(GameState.a_25, 5, 0, 0);
                break;
            }
            case 31: {
                final Graphics graphics = GameState.a_25;
                GameState.a[52].a(graphics, 0, 0, 0, 0);
                break;
            }
        }
        GameState.as = n;
        GameState.a_25 = GameState.a_24();
    }

    // Packs suit (bits 4-5) and rank (bits 0-3) into a card value; 512 marks an invalid card.
    public static short makeCard(int rank, int suit) {
        // rank keeps its low four bits and suit its low two. makeCard(5, 2) gives 2 << 4 | 5 = 37
        // (0x25), and getRank(37) returns 5 again. A rank of 16 is masked to 0. Either argument
        // being -1 gives 512.
        int n = 512;
        if (rank != -1 && suit != -1) {
            suit &= 0x3;
            rank &= 0xF;
            n = (suit << 4 | rank);
        }
        return (short) n;
    }

    /**
     * Acts only when isIdle() and GameHelper.e() hold. The first branch reports one of bs, dq, fj
     * or eR through a_3, chosen by c_4 6-9, and returns. Otherwise c_4 0-5 each choose between
     * a_3(1) and GameController.b(...).
     */
    public static void updateAutoPlay() {
        if (isIdle() && GameHelper.e()) {
            // The reporting branch is taken when d_7[c_4][n] is non-zero or d_3 differs from r. A
            // c_4 outside 6-9 then does nothing.
            if (GameState.d_7[GameState.c_4][GameState.n] != 0 || GameState.d_3 != GameState.r) {
                switch (GameState.c_4) {
                    case 6: {
                        GameState.a_3(GameState.bs);
                        break;
                    }
                    case 7: {
                        GameState.a_3(GameState.dq);
                        break;
                    }
                    case 8: {
                        GameState.a_3(GameState.fj);
                        break;
                    }
                    case 9: {
                        GameState.a_3(GameState.eR);
                        break;
                    }
                }
                return;
            }
            switch (GameState.c_4) {
                case 0: {
                    if (GameState.e_3 && GameState.bs == GameState.aN) {
                        GameState.a_3(1);
                        break;
                    }
                    if (GameState.y_4[469] > 0) {
                        GameController.b(false);
                        break;
                    }
                    break;
                }
                case 1: {
                    if (GameState.e_3) {
                        GameState.a_3(1);
                        break;
                    }
                    GameController.b(false);
                    break;
                }
                case 2: {
                    if (GameState.e_3) {
                        // a_7 is kept in thousandths, since loadGame multiplies the stored value
                        // by 1000. So a_7 / 1000 is compared with e_2 in the stored unit: a_7
                        // 45500 gives 45.
                        if (GameState.a_7 / 1000L < GameState.e_2) {
                            GameController.b(true);
                            break;
                        }
                        GameController.b(false);
                        break;
                    }
                    break;
                }
                case 3: {
                    GameState.a_3(1);
                    break;
                }
                case 4: {
                    if (!GameState.e_3) {
                        GameState.a_3(1);
                        break;
                    }
                    break;
                }
                case 5: {
                    if (GameState.e_3) {
                        GameState.a_3(1);
                        break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Only indices 0 and 1 are accepted; 2 and above return false and change nothing. fy keeps the
     * highest index used so far.
     */
    public static boolean startFlight(final int index, final int fromX, final int fromY, final int toX, final int toY, final int item, final int speed, final int steps, final int kind) {
        if (index >= 2) {
            return false;
        }
        if (GameState.fy < index) {
            GameState.fy = index;
        }
        // Q/R receive the smaller and S/T the larger of the two coordinates, so the box is right
        // whichever way the flight goes. From (40, 10) to (20, 30), the box is (20, 10)-(40, 30),
        // and U/V still start at (40, 10).
        GameState.Q_3[index] = (short) ((fromX < toX) ? fromX : toX);
        GameState.R_3[index] = (short) ((fromY < toY) ? fromY : toY);
        GameState.S_3[index] = (short) ((fromX > toX) ? fromX : toX);
        GameState.T_3[index] = (short) ((fromY > toY) ? fromY : toY);
        GameState.U_3[index] = (short) fromX;
        GameState.V_3[index] = (short) fromY;
        GameState.W_3[index] = (short) item;
        GameState.X_3[index] = 0;
        GameState.Y_3[index] = 13;
        GameState.Z_3[index] = (short) kind;
        GameState.k_6[index] = true;
        return true;
    }

    /**
     * Moves the day selection in a calendar. Keys 3 and 4 step one day, and keys 1 and 2 step a
     * week. When aM_2 is set, keys 3 and 4 change the month instead. Key 2 at the last week sets
     * aM_2, and key 1 clears it without moving.
     */
    public static void handleInput() {
        GameState.a_19.a_6(GameState.fO);
        GameState.b_16.a_6(GameState.fO);
        // Column of day eg in its week, from 0 to 6. With eg 10 and eo 3, it is ((9 % 7) + 3) % 7
        // = 5.
        final int weekday = ((GameState.eg - 1) % 7 + GameState.eo) % 7;
        if (GameState.l_4(3)) {
            // A day step is refused at the first or last day of the month and at the week edge
            // (column 0 for key 3, column 6 for key 4).
            if (!GameState.aM_2) {
                if (GameState.eg != 1 && weekday != 0) {
                    advanceDay(-1);
                }
            }
            else {
                changeMonth(-1);
                // After changeMonth(-1), ef is already the earlier month, so dY moves back by that
                // month's length (en, with the leap day). Going forward, the length of the month
                // being left is used, hence en is saved first.
                GameState.dY -= GameState.en;
                GameState.L();
            }
            drawScreen(24);
        }
        else if (GameState.l_4(4)) {
            if (!GameState.aM_2) {
                if (GameState.eg != GameState.en && weekday != 6) {
                    advanceDay(1);
                }
            }
            else {
                // The length of the month being left is read before changeMonth(1) overwrites en
                // with the next month's length.
                final int en = GameState.en;
                changeMonth(1);
                GameState.dY += en;
                GameState.L();
            }
            drawScreen(24);
        }
        else if (GameState.l_4(1)) {
            if (!GameState.aM_2) {
                // A week up needs eg above 7, so day 8 moves to 1 but day 7 stays. A week down
                // needs eg + 7 within en: with en 30, day 23 moves to 30 but day 24 sets aM_2.
                if (GameState.eg - 7 > 0) {
                    advanceDay(-7);
                }
            }
            else {
                GameState.aM_2 = false;
            }
            drawScreen(24);
        }
        else if (GameState.l_4(2)) {
            if (GameState.eg + 7 <= GameState.en) {
                advanceDay(7);
            }
            else {
                GameState.aM_2 = true;
            }
            drawScreen(24);
        }
        // touchedDay is 0-based. Days beyond en are ignored, and the selection moves by the
        // difference to eg.
        final int touchedDay = GameState.a_19(GameState.O_3);
        // Touching the 31st day also sets aN_2. Touching index 14 (day 15) while eg is 10 calls
        // f_5(5).
        if (touchedDay != -1 && touchedDay + 1 <= GameState.en) {
            if (touchedDay + 1 == 31) {
                GameState.aN_2 = true;
            }
            GameState.f_5(touchedDay + 1 - GameState.eg);
            drawScreen(24);
            GameState.b_3(9);
        }
        // bV 18 or 19, or key 5, confirms the day. aL_2 uses the non-short-circuit |, so l_4(5) is
        // evaluated even when bV is 18.
        if (GameState.bV == 18 || GameState.bV == 19 || GameState.l_4(5)) {
            GameState.aL_2 = (GameState.bV == 18 | GameState.l_4(5));
            GameController.a(true, true);
        }
    }

    public static void clearSelection() {
        GameLogic.i(0);
    }

    /**
     * -1 stays -1. Any other code keeps only bits 0-3, so 0x25 and 0x65, which has the bit-6 flag
     * set, both give 5.
     */
    public static final int getRank(final int n) {
        if (n == -1) {
            return -1;
        }
        return n & 0xF;
    }

    /**
     * Only while a_5 is set are at, au, av and aw refreshed from the given graphics; otherwise
     * their earlier values stay.
     */
    public static void drawTable(final Graphics graphics) {
        if (GameState.a_5) {
            GameState.at = GameState.a_31(graphics);
            GameState.au = GameState.b_12(graphics);
            GameState.av = GameState.c_9(graphics);
            GameState.aw = GameState.d_9(graphics);
        }
    }

    /**
     * Reads columns l_2, g_2, j_2 and k_2 of the d_7 row chosen by c_4. For c_4 2 with l 5, g 100,
     * j 2 and e_2 135, the result is 5 * 1000 - (35 / 10) * 2 = 4994, since 35 / 10 truncates to
     * 3.
     */
    public static void computeDayReward() {
        if (GameState.c_4 == 2) {
            GameState.f_2 = GameState.d_7[GameState.c_4][GameState.l_2] * 1000 - (GameState.e_2 - GameState.d_7[GameState.c_4][GameState.g_2]) / 10 * GameState.d_7[GameState.c_4][GameState.j_2];
        }
        else {
            // Otherwise the base is e_2 when column l_2 is 0, and column l_2 minus e_2 when it is
            // not. It is multiplied by p_4[c_4] + 1 when column k_2 is non-zero, then by column
            // j_2. Example: column l 0, e_2 40, p_4 2 and column j 5 give 40 * 3 * 5 = 600.
            GameState.f_2 = (GameState.d_7[GameState.c_4][GameState.l_2] == 0) ? GameState.e_2 : (GameState.d_7[GameState.c_4][GameState.l_2] - GameState.e_2);
            GameState.f_2 = GameState.f_2 * ((GameState.d_7[GameState.c_4][GameState.k_2] == 0) ? 1 : ((short) GameState.p_4[GameState.c_4] + 1));
            GameState.f_2 = GameState.f_2 * GameState.d_7[GameState.c_4][GameState.j_2];
        }
        GameState.ag = GameState.a_26(2, 4);
        new StringBuffer().append("_m_nDayBetReward: ").append(GameState.f_2).append("\n");
    }

    /**
     * Adds or removes a leading '!' on a_17[n]: b true removes it and b false adds it. cf moves by
     * 14 for each actual change, down on removal and up on insertion. A non-null buffer must not
     * be empty, since charAt(0) is read before anything else.
     */
    public static final void setSlotText(final int n, final boolean b) {
        if (GameState.a_17[n] != null) {
            int change = 0;
            if (b && GameState.a_17[n].charAt(0) == '!') {
                GameState.a_17[n].deleteCharAt(0);
                change = -1;
            }
            else if (!b && GameState.a_17[n].charAt(0) != '!') {
                GameState.a_17[n].insert(0, '!');
                change = 1;
            }
            if (change != 0) {
                if (change == 1) {
                    GameState.cf += 14;
                }
                else {
                    GameState.cf -= 14;
                }
            }
        }
    }

    public static boolean loadGame(final int slot, final boolean headerOnly) {
        // The record name depends on slot: 0 and 1 each have their own, and any other slot uses
        // the third. An absent or empty record returns false and leaves GameState untouched.
        final byte[] data = GameState.a_34(((slot == 0) ? "pso3wtsg" : ((slot == 1) ? "pso3fpsg" : "pso3fqply")));
        if (data == null || data.length == 0) {
            return false;
        }
        // The reads after this are sequential, so their order is the record layout. Adding,
        // removing or reordering a read shifts every later field.
        GameLogic.a(data, 0);
        GameState.r = GameLogic.a_5();
        GameState.aj = GameLogic.a_5();
        // a_7 is restored in thousandths, the unit in which updateFrame adds fO. A dj of -1 is
        // replaced by 0.
        GameState.a_7 = GameLogic.c_5() * 1000;
        if ((GameState.dj = GameLogic.a_5()) == -1) {
            GameState.dj = 0;
        }
        GameState.aN = GameLogic.a_5();
        GameState.bs = GameLogic.a_5();
        GameState.aE = GameLogic.b_7();
        GameState.ap_2 = GameHelper.f_5();
        GameState.cM = GameLogic.b_7();
        GameState.fk = GameLogic.a_5();
        GameState.fq = GameLogic.a_5();
        GameState.fp = GameLogic.c_5();
        GameState.fo = GameLogic.c_5();
        GameState.fn = GameLogic.c_5();
        if (slot == 0) {
            GameState.ad();
        }
        // headerOnly stops after the summary fields, plus ad() for slot 0, and returns true
        // without touching the table arrays.
        if (headerOnly) {
            return true;
        }
        GameState.h_3 = GameHelper.f_5();
        GameState.av_2 = GameHelper.f_5();
        GameState.w = GameLogic.c_5();
        GameState.aX = GameLogic.a_5();
        GameState.n_3 = GameController.a();
        GameState.u_3 = GameController.a();
        GameState.l_5 = GameController.a();
        GameState.c_8 = GameHelper.a_11();
        GameState.b_10 = GameHelper.a_11();
        GameState.C = GameLogic.b_7();
        GameState.D = GameLogic.b_7();
        GameState.E = GameLogic.b_7();
        GameState.b_5 = GameController.a();
        GameState.k_4 = GameController.a();
        GameState.c_5 = GameController.a();
        GameState.d_5 = GameController.a();
        GameState.e_5 = GameController.a();
        GameState.f_5 = GameController.a();
        GameState.g_5 = GameController.a();
        GameState.h_4 = GameController.a();
        GameState.i_5 = GameController.a();
        GameState.j_4 = GameController.a();
        GameState.k_4 = GameController.a();
        GameState.c_6 = GameHelper.a_3();
        GameState.b_8 = GameLogic.a();
        GameState.c_7 = GameLogic.a();
        GameState.aU = GameLogic.b_7();
        GameState.aS = GameLogic.b_7();
        GameState.aT = GameLogic.b_7();
        GameState.fe = GameLogic.b_7();
        GameState.fg = GameLogic.b_7();
        GameState.aB = GameLogic.a_5();
        GameState.bt = GameLogic.b_7();
        GameState.bu = GameLogic.b_7();
        GameState.bv = GameLogic.b_7();
        GameState.bw = GameLogic.b_7();
        GameState.aC = GameLogic.b_7();
        GameState.aO = GameLogic.b_7();
        GameState.aP = GameLogic.b_7();
        GameState.aR = GameLogic.b_7();
        GameState.aF = GameLogic.b_7();
        GameState.d_6 = GameHelper.a_3();
        GameState.m_3 = GameController.a();
        GameState.aH = GameLogic.b_7();
        GameState.z_2 = GameHelper.f_5();
        GameState.w_2 = GameHelper.f_5();
        GameState.br = GameLogic.a_5();
        GameState.aY = GameLogic.a_5();
        GameState.A_2 = GameHelper.f_5();
        GameState.B_3 = GameHelper.f_5();
        GameState.aI = GameLogic.a_5();
        GameState.aQ = GameLogic.b_7();
        GameState.bI = GameLogic.a_5();
        GameState.H_2 = GameHelper.f_5();
        GameState.f_6 = GameHelper.a_3();
        GameState.bB = GameLogic.a_5();
        GameState.bC = GameLogic.c_5();
        GameState.b_11 = GameState.a_20();
        GameState.v_2 = GameHelper.f_5();
        // The two sequence lengths and frames are read before either is used. a_3[9] and a_3[10]
        // are restarted only when their stored length is positive.
        final byte firstLength = GameLogic.a_5();
        final byte secondLength = GameLogic.a_5();
        final byte firstFrame = GameLogic.a_5();
        final byte secondFrame = GameLogic.a_5();
        if (firstLength > 0) {
            GameState.a_3[9].a(firstFrame, firstLength, true);
        }
        if (secondLength > 0) {
            GameState.a_3[10].a(secondFrame, secondLength, true);
        }
        if (GameState.r == 16) {
            GameState.r();
        }
        if (!headerOnly) {
            GameLogic.a((slot == 0) ? "pso3wtsg" : ((slot == 1) ? "pso3fpsg" : "pso3fqply"));
        }
        return true;
    }

    /**
     * Wraps ef within 0-11 and carries into ee: ef 0 with n -1 becomes 11 and ee drops by one, and
     * a_21 field 1 takes the new ee. setMonth then recomputes en and the weekday offset for the
     * new month.
     */
    private static void changeMonth(final int n) {
        GameState.ef += n;
        if (GameState.ef < 0) {
            GameState.ef = 11;
            --GameState.ee;
            GameState.a_21.set(1, GameState.ee);
        }
        else if (GameState.ef > 11) {
            GameState.ef = 0;
            ++GameState.ee;
            GameState.a_21.set(1, GameState.ee);
        }
        setMonth(GameState.ef);
        GameHelper.N();
    }

    /**
     * Writes the -128 marker through GameController.a_8. processCommand's -127 case checks J_3 for
     * this value and steps dl back over it.
     */
    public static final void pushUndoMarker() {
        GameController.a_8(-128);
    }

    /**
     * Resets a page to its top. cx is the first value a[fI].a returns for the text of page cw. cy,
     * fL and fM restart at 0, 0 and 4, and the flag on position 24/3 is set only when cx exceeds
     * the step of 4. aF_2 is saved in ai_2 and then cleared, and L is set to 0.
     */
    public static final void setupSlide() {
        GameState.c(24, 1, false);
        GameState.f(24, 2);
        final int fg = GameState.fG;
        GameState.cx = GameState.a[GameState.fI].a(GameState.b_15[GameState.cw], fg, false)[0];
        GameState.cy = 0;
        GameState.fL = 0;
        GameState.fM = 4;
        GameState.e(24, 2);
        GameState.c(24, 4, false);
        if (GameState.cx > 4) {
            GameState.c(24, 3, true);
        }
        GameState.a(24, 2, GameState.b_15[GameState.cw], 0);
        GameState.j_4(24);
        GameState.L = 0;
        GameState.ai_2 = GameState.aF_2;
        GameState.aF_2 = false;
        if (GameState.cA != -1) {
            drawScreen(GameState.cA);
            GameController.e(16);
        }
        if (GameState.g_7[GameState.cw]) {
            GameState.c(24, 5, false);
        }
        else {
            GameState.c(24, 5, true);
        }
        // The last argument of GameController.a is 8 on J 38 or 33, 4 when the page's g_7 entry is
        // set, and -1 otherwise. h_6 picks 6 or 0 for the second argument.
        int n = -1;
        if (GameState.J == 38 || GameState.J == 33) {
            n = 8;
        }
        else if (GameState.g_7[GameState.cw]) {
            n = 4;
        }
        GameController.a(true, GameState.h_6[GameState.cw] ? 6 : 0, n);
        GameController.a_7(GameState.f_7[GameState.cw]);
        GameState.b_3(17);
    }

    /**
     * bV 19 ends scrolling by passing 54 to GameLogic.a. Key 1 lowers eq only while it is above
     * 13, and key 2 raises it only while eq + 2 < 22, so eq stays within 13..20. Each step shifts
     * positions 15/13 and 15/4 by er, in opposite directions for the two keys.
     */
    public static void updateScroll() {
        GameState.g(15, GameState.fO);
        GameState.c_12.a_6(GameState.fO);
        GameState.d_11.a_6(GameState.fO);
        if (GameState.bV == 19) {
            GameLogic.a(54, true, true);
            return;
        }
        if (GameState.l_4(1)) {
            if (GameState.eq > 13) {
                --GameState.eq;
                GameState.N();
                GameState.b(15, 13, 9, 0, GameState.er);
                GameState.b(15, 4, 9, 0, GameState.er);
                GameState.b_3(9);
                drawScreen(25);
            }
        }
        else if (GameState.l_4(2) && GameState.eq + 2 < 22) {
            ++GameState.eq;
            GameState.N();
            GameState.b(15, 13, 9, 0, -GameState.er);
            GameState.b(15, 4, 9, 0, -GameState.er);
            GameState.b_3(9);
            drawScreen(25);
        }
    }

    public static final void setStat(final int n, final int n2) {
        GameState.c(GameState.y_4, n, n2);
    }

    /**
     * Rule 0. aK indices are 0-6 for piles, 7-10 for foundations b_10[aK - 7], 11 for n_3 and 12
     * for u_3. C 64 reads keys, replays entries, makes automatic foundation moves and handles
     * pick-up, drop and selection. The other cases run the flights, each ending back in 64 or in a
     * follow-up value.
     */
    private static void updateSelection() {
        switch (GameState.C) {
            case 62:
            case 63: {
                GameHelper.n();
                break;
            }
            case 64: {
                // Key 3 on a pile steps left with wrap from 0 to 6. Among the foundations it steps
                // left past empty ones, and from 7 it falls to 12 when u_3 has a card, or to 11
                // otherwise. From 12 it goes to 11.
                if (GameController.a(3, 3)) {
                    if (GameState.aK < 7) {
                        if (GameState.aK == 0) {
                            GameState.aK = 6;
                        }
                        else {
                            --GameState.aK;
                        }
                        // Empty piles are skipped unless the held card has rank 12, the only rank
                        // an empty pile accepts. When every pile is empty the cursor stops on the
                        // next pile.
                        while (GameState.c_8[GameState.aK][0] == -1 && getRank(GameController.a_6()) != 12 && hasNonEmptyPile()) {
                            if (GameState.aK == 0) {
                                GameState.aK = 6;
                            }
                            else {
                                --GameState.aK;
                            }
                        }
                    }
                    else if (GameState.aK >= 7 && GameState.aK <= 10) {
                        // Example: aK 9 with foundations 1 and 0 empty goes to 8, then 7, and ends
                        // on 12 or 11.
                        if (GameState.aK != 7) {
                            --GameState.aK;
                            while (GameState.b_10[GameState.aK - 7][0] == -1) {
                                if (GameState.aK == 7) {
                                    if (GameState.u_3[0] != -1) {
                                        GameState.aK = 12;
                                        break;
                                    }
                                    GameState.aK = 11;
                                    break;
                                }
                                --GameState.aK;
                            }
                        }
                        else if (GameState.u_3[0] != -1) {
                            GameState.aK = 12;
                        }
                        else {
                            GameState.aK = 11;
                        }
                    }
                    else if (GameState.aK == 12) {
                        --GameState.aK;
                    }
                }
                else if (GameController.a(4, 3)) {
                    // Key 4 on a pile steps right with wrap from 6 to 0. From 11 it goes to 12
                    // when u_3 has a card; otherwise, like 12, it goes to the first non-empty
                    // foundation.
                    if (GameState.aK < 7) {
                        if (GameState.aK == 6) {
                            GameState.aK = 0;
                        }
                        else {
                            ++GameState.aK;
                        }
                        while (GameState.c_8[GameState.aK][0] == -1 && getRank(GameController.a_6()) != 12 && hasNonEmptyPile()) {
                            if (GameState.aK == 6) {
                                GameState.aK = 0;
                            }
                            else {
                                ++GameState.aK;
                            }
                        }
                    }
                    else if (GameState.aK >= 7 && GameState.aK < 10) {
                        // The search starts one past the old index. If no later foundation holds a
                        // card, aK drops back to where it was: aK 8 with 9 and 10 empty stays 8.
                        int i = ++GameState.aK;
                        boolean found = false;
                        for (; i - 7 < GameState.b_10.length; ++i) {
                            if (GameState.b_10[i - 7][0] != -1) {
                                found = true;
                                GameState.aK = i;
                                break;
                            }
                        }
                        if (!found) {
                            --GameState.aK;
                        }
                    }
                    else if (GameState.aK == 11) {
                        if (GameState.u_3[0] != -1) {
                            ++GameState.aK;
                        }
                        else {
                            int j;
                            for (j = 0; j < GameState.b_10.length && GameState.b_10[j][0] == -1; ++j) {}
                            GameState.aK = j + 7;
                        }
                    }
                    else if (GameState.aK == 12) {
                        // From 12, when u_3 has a card and GameHelper.d() holds, the cursor jumps
                        // to the foundation of the waste top: its b_3 value + 7.
                        if (GameState.u_3[0] != -1 && GameHelper.d()) {
                            GameState.aK = GameController.b_3(GameState.a(GameState.u_3)) + 7;
                        }
                        else {
                            int k;
                            for (k = 0; k < GameState.b_10.length && GameState.b_10[k][0] == -1; ++k) {}
                            GameState.aK = k + 7;
                        }
                    }
                }
                else if (GameController.a(1, 3)) {
                    // Key 1 on a pile goes to 11 when no source is recorded. With a single held
                    // card (aH 1), it goes to 12 when the source is u_3, or to the foundation that
                    // matches the source pile's top card.
                    if (GameState.aK < 7) {
                        if (GameState.aR == -1) {
                            GameState.aK = 11;
                        }
                        else if (GameState.aH == 1) {
                            if (GameState.aR == 12) {
                                GameState.aK = 12;
                            }
                            else {
                                GameState.aK = GameController.b_3(GameState.c_5(GameState.aR)) + 7;
                            }
                        }
                    }
                }
                else if (GameController.a(2, 3)) {
                    // Key 2 on the top row returns to pile 0, then steps right past empty piles.
                    if (GameState.aK >= 7) {
                        GameState.aK = 0;
                        while (GameState.c_8[GameState.aK][0] == -1 && getRank(GameController.a_6()) != 12 && hasNonEmptyPile()) {
                            if (GameState.aK == 6) {
                                GameState.aK = 0;
                            }
                            else {
                                ++GameState.aK;
                            }
                        }
                    }
                }
                else if (GameController.a(5, 3)) {
                    // Key 5 records aK in dE and sets x_2; the select block further down acts on
                    // dE.
                    GameState.dE = GameState.aK;
                    GameState.x_2 = true;
                }
                else {
                    // Entries are replayed only in a frame with no arrow or select key. When one
                    // lands, dp and do_ are refreshed through GameHelper.a(56, 0, i, 6) if they
                    // are piles.
                    if (processCommand()) {
                        if (GameState.ax_2) {
                            if (GameState.dp < 7) {
                                GameHelper.a(56, 0, GameState.dp, 6);
                            }
                            if (GameState.do_ < 7) {
                                GameHelper.a(56, 0, GameState.do_, 6);
                            }
                        }
                        return;
                    }
                    if (!GameState.aQ_2 && GameHelper.e(1)) {
                        GameController.r();
                        GameController.a(false);
                        return;
                    }
                    // A hint is allowed at most once per 200 ms. GameHelper.h() runs only when
                    // canMoveAny finds a move and GameHelper.b() agrees. Either way the method
                    // returns for this frame, and fi has advanced when a move was found.
                    if (GameHelper.e(2) && isTimeElapsed()) {
                        if (canMoveAny() && GameHelper.b()) {
                            GameHelper.h();
                            return;
                        }
                        GameState.an();
                        return;
                    }
                }
                if (GameState.z_2) {
                    // look for a card that can be moved to a foundation automatically
                    boolean autoMove = false;
                    search:
                    {
                        // The search is skipped while y_4[3] is 1. Piles are scanned 0 to 6, then
                        // the waste. A card qualifies when its bit 6 is clear, GameHelper.b_5
                        // accepts it on its foundation, and isNeededOnTable says it is not needed
                        // on the table.
                        if (GameState.y_4[3] != 1) {
                            for (int stack = 0; stack < 7; ++stack) {
                                if (GameState.c_8[stack][0] != -1) {
                                    final int top = GameState.e_3(stack) - 1;
                                    final short card = GameState.c_8[stack][top];
                                    // The pile card is recorded with bit 6 set in m_3[0], and its
                                    // slot is rewritten through a_11(card, true). bD 71 later
                                    // lifts it with the normal pile-to-foundation move.
                                    if ((card >>> 6 & 1) == 0 && GameHelper.b_5(GameController.b_3(card), card) && !isNeededOnTable(card)) {
                                        GameState.aU = (GameState.aT = GameController.b_3(card)) + 7;
                                        GameState.aR = stack;
                                        GameState.m_3[0] = (short) (card | 0x40);
                                        GameState.c_8[stack][top] = GameController.a_11(card, true);
                                        GameState.aH = 1;
                                        GameState.bD = 71;
                                        autoMove = true;
                                        break search;
                                    }
                                }
                            }
                            if (GameState.u_3[0] != -1) {
                                final int top = GameHelper.c(GameState.u_3) - 1;
                                final short card = GameState.u_3[top];
                                // The waste card reuses the same test. It is marked in place
                                // through a_11(card, true), and bD 84 moves it from u_3.
                                if ((card >>> 6 & 1) == 0 && GameHelper.b_5(GameController.b_3(card), card) && !isNeededOnTable(card)) {
                                    GameState.aU = (GameState.aT = GameController.b_3(card)) + 7;
                                    GameState.aR = 12;
                                    GameState.bD = 84;
                                    GameState.u_3[top] = GameController.a_11(card, true);
                                    autoMove = true;
                                }
                            }
                        }
                    }
                    // Each automatic move pushes a -128 marker. The first in a chain (aM 0) calls
                    // GameHelper.a(15, 1000L) and waits in 94 until GameHelper.c(15) holds. Later
                    // moves in the same chain go straight to bD. Cases 72 and 87 set z_2 again, so
                    // the chain continues until nothing qualifies.
                    if (autoMove) {
                        GameController.a_8(-128);
                        if (GameState.aM == 0) {
                            GameHelper.a(15, 1000L);
                            GameState.a(0, 1, true);
                            GameState.D = 94;
                        }
                        else {
                            GameState.D = GameState.bD;
                        }
                        ++GameState.aM;
                        return;
                    }
                    // z_2 and aM are cleared only when the search finds nothing, and refreshSlot
                    // or a finished move sets z_2 again.
                    GameState.z_2 = false;
                    GameState.aM = 0;
                }
                GameState.aF_2 = true;
                select:
                {
                    // Pick-up while j_2() holds with nothing in aP.
                    if (GameState.j_2() && GameState.dE != -1 && GameState.aP == -1) {
                        GameState.bb_2 = false;
                        if (GameState.dE < 7) {
                            GameState.aP = GameState.dE;
                            if (GameState.c_8[GameState.aP][0] == -1) {
                                GameLogic.a(GameState.aP, 56, GameState.aP);
                                GameState.aP = -1;
                            }
                            else {
                                // The first pick-up from a pile (aH 0) takes one card into m_3[0]
                                // and aO. Picking the same pile again hands the selection to
                                // GameLogic.a_10(). Picking a different pile restarts with that
                                // pile's card.
                                if (GameState.aH == 0) {
                                    GameState.aP = GameState.aR = GameState.dE;
                                    GameState.m_3[0] = GameState.a_12(GameState.dE);
                                    GameState.aH = 1;
                                    GameState.aO = GameState.m_3[0];
                                }
                                else if (GameState.aR == GameState.dE) {
                                    new StringBuffer().append("take this cards (from stack #").append(GameState.aR).append(")");
                                    GameState.aO = GameLogic.a_10();
                                }
                                else {
                                    GameState.aH = 0;
                                    GameState.aP = GameState.aR = GameState.dE;
                                    GameState.m_3[GameState.aH++] = GameState.a_12(GameState.dE);
                                    GameState.aO = GameState.m_3[0];
                                }
                                GameState.b_3(3);
                            }
                        }
                        else if (GameState.dE >= 7 && GameState.dE <= 10) {
                            // Taking from a foundation lowers bs at once. Case 79, on a refused
                            // drop, lands the card again through 72, which raises bs back, so a
                            // round trip leaves bs unchanged.
                            GameState.aP = GameState.dE;
                            final int suit = GameState.dE - 7;
                            if (GameState.b_10[suit][0] != -1) {
                                GameState.aO = GameState.b_6(suit);
                                GameState.m_3[0] = (short) GameState.aO;
                                GameState.aH = 1;
                                GameState.aT = suit;
                                GameState.aP = GameState.aR = GameState.dE;
                                GameState.aG = -1;
                                --GameState.bs;
                                GameState.b_3(3);
                            }
                            else {
                                GameState.aP = -1;
                                GameLogic.a(GameState.dE, 56, GameState.dE);
                            }
                        }
                        else if (GameState.dE == 12) {
                            // The waste top is taken with a_15 into both aO and m_3[0], and y_2 is
                            // cleared. An empty waste, like any index outside 0-12, only refreshes
                            // its slot.
                            if (GameState.u_3[0] != -1) {
                                GameState.aR = GameState.aP = GameState.dE;
                                GameState.aH = 0;
                                GameState.aO = GameState.m_3[GameState.aH++] = GameHelper.a_15(GameState.u_3);
                                GameState.y_2 = false;
                                GameState.b_3(3);
                            }
                            else {
                                GameState.aP = -1;
                                GameLogic.a(GameState.dE, 56, GameState.dE);
                            }
                        }
                        else {
                            GameState.aP = -1;
                            GameLogic.a(GameState.dE, 56, GameState.dE);
                        }
                    }
                    else if (GameState.k_2() && GameState.aP != -1) {
                        // Drop while k_2() holds with aP set. findDropTarget tests 0-10, and -1
                        // means no slot accepted.
                        GameState.aF_2 = false;
                        final int target = findDropTarget();
                        new StringBuffer().append("add card to stack #").append(target);
                        if (target == -1) {
                            updateDropState();
                        }
                        else if (target < 7) {
                            // A pile target must take the held card by canStack against the pile
                            // top from c_5. The entry depends on the source: -126 for a pile, -113
                            // for a foundation with base 7, and -112 for u_3 with base 12. A pile
                            // source then turns its new top through 87 when j_3(0) holds.
                            if (canStack(GameState.c_5(target), GameController.a_6())) {
                                GameHelper.b(-1, -1);
                                GameState.aS = target;
                                final int count = GameState.aH;
                                if (GameState.aR < 7) {
                                    GameLogic.a(-126, GameState.aS, 0, GameState.aR, count, false);
                                }
                                else if (GameState.aR >= 7 && GameState.aR <= 10) {
                                    GameState.a(-113, GameState.aS, 0, GameState.aR - 7, 7, count, false);
                                }
                                else if (GameState.aR == 12) {
                                    GameState.a(-112, GameState.aS, 0, GameState.aR - 12, 12, count, false);
                                }
                                GameController.d();
                                GameState.b_3(2);
                                refreshSlot(GameState.aR, target);
                                if (GameState.aR < 7 && GameState.j_3(0)) {
                                    GameState.D = 87;
                                }
                                else {
                                    GameController.r();
                                }
                            }
                            else {
                                updateDropState();
                            }
                        }
                        else if (target >= 7 && target <= 10) {
                            final int suit = target - 7;
                            // A foundation takes only a single held card (aH 1) that b_5 accepts.
                            // The card is stored with bit 6 set. Entries are written for a pile
                            // source (-124) or u_3 (-114), and bs is raised.
                            if (GameState.aH == 1 && GameHelper.b_5(suit, GameState.aO)) {
                                GameState.c(suit, (short) (GameState.aO | 0x40));
                                if (GameState.aR < 7) {
                                    GameLogic.a(-124, suit, 7, GameState.aR, -1, false);
                                }
                                else if (GameState.aR == 12) {
                                    GameState.a(-114, suit, 7, GameState.aR - 12, 12, -1, false);
                                }
                                refreshSlot(GameState.aR, target);
                                ++GameState.bs;
                                GameState.an_2 = true;
                                GameHelper.b(3, GameState.aO);
                                if (GameState.aR < 7 && GameState.j_3(0)) {
                                    GameState.D = 87;
                                }
                                else {
                                    updateScreenState();
                                    GameController.r();
                                }
                            }
                            else {
                                GameHelper.a(4, false, false);
                                updateDropState();
                            }
                        }
                    }
                    else if (GameState.dE != -1 && !GameState.j_2() && GameState.aP == -1) {
                        // Select without drag (j_2() false) with nothing in aP. For a pile, a top
                        // card that fits its foundation is sent there through 71 when a_17 or
                        // GameHelper.i_3(5) allows. Example: a rank-5 top over a foundation whose
                        // top is rank 4.
                        GameState.bb_2 = false;
                        if (GameState.dE < 7) {
                            final int top = GameState.c_5(GameState.dE);
                            boolean toFoundation = false;
                            if (top != -1) {
                                final int foundationTop = GameState.d_5(GameController.b_3(top));
                                toFoundation = foundationTop == -1 && getRank(top) == 0 || foundationTop != -1 && getRank(top) - getRank(foundationTop) == 1;
                            }
                            if (toFoundation) {
                                if (GameState.a_17(GameState.dE, true) || GameHelper.i_3(5)) {
                                    GameState.y_2 = false;
                                    GameState.aR = GameState.dE;
                                    GameState.aU = GameController.b_3(GameState.c_5(GameState.dE)) + 7;
                                    GameState.D = 71;
                                    break select;
                                }
                            }
                            // With no source yet, the pile becomes aR and GameHelper.d_4() runs.
                            if (GameState.aR == -1 && (GameLogic.a_11(GameState.dE, true) || GameState.dE != -1)) {
                                GameState.aR = GameState.dE;
                                GameHelper.d_4();
                                GameState.y_2 = false;
                            }
                            else if (GameState.dE == GameState.aR && (GameLogic.a_11(GameState.dE, true) || GameState.dE != -1)) {
                                // index is the position just under the part already held. A pile
                                // of six cards with aH 2 gives 6 - 1 - 2 = 3. If that card takes
                                // the held part, the selection grows through d_4 (or g() with
                                // aY_2). A negative index means the whole pile is held, and key 5
                                // then calls g().
                                final int index = GameState.e_3(GameState.aR) - 1 - GameState.aH;
                                if (index < 0) {
                                    if (GameState.l_4(5)) {
                                        GameLogic.g();
                                    }
                                }
                                else {
                                    final short card = GameState.c_8[GameState.aR][index];
                                    final short held = GameController.a_6();
                                    if (index >= 0 && canStack(card, held)) {
                                        if (GameState.aY_2) {
                                            GameLogic.g();
                                        }
                                        else {
                                            GameHelper.d_4();
                                        }
                                    }
                                    else if (GameState.i_4() || GameState.l_4(5)) {
                                        GameLogic.g();
                                    }
                                }
                            }
                            else if (GameState.dE != GameState.aR && (GameLogic.a_11(GameState.dE, true) || GameState.dE != -1)) {
                                // From a pile, a destination whose top takes the held part leads
                                // to 83. A non-empty destination that refuses becomes the new
                                // source. An empty one that refuses leaves everything as it is.
                                if (GameState.aR < 7) {
                                    final int destTop = GameState.c_5(GameState.dE);
                                    if (canStack(destTop, GameController.a_6())) {
                                        GameState.aS = GameState.dE;
                                        GameState.D = 83;
                                    }
                                    else if (destTop != -1) {
                                        GameState.aH = 0;
                                        GameState.aR = GameState.dE;
                                        GameHelper.d_4();
                                    }
                                }
                                else if (GameState.aR >= 7 && GameState.aR <= 10) {
                                    // From a foundation, the card goes to 90 when the destination
                                    // pile is empty or GameLogic.d accepts it. This test uses
                                    // GameLogic.d directly rather than canStack, so an empty pile
                                    // is not limited to rank 12 here.
                                    boolean moved = false;
                                    int destTop;
                                    if (GameState.m_3[0] != -1 && ((destTop = GameState.c_5(GameState.dE)) == -1 || GameLogic.d(destTop, GameState.m_3[0]))) {
                                        GameState.aS = GameState.dE;
                                        moved = true;
                                        GameState.aG = -1;
                                        GameState.D = 90;
                                    }
                                    if (!moved) {
                                        GameState.aR = GameState.dE;
                                        GameState.aG = -1;
                                        GameState.aH = 0;
                                        GameHelper.d_4();
                                    }
                                }
                                else if (GameState.aR == 12) {
                                    // From u_3, an empty destination takes only rank 12, and a
                                    // non-empty one is decided by canStack. A refusal makes the
                                    // tapped pile the source.
                                    final short waste = GameState.a(GameState.u_3);
                                    final int destTop = GameState.c_5(GameState.dE);
                                    if ((destTop == -1) ? (getRank(waste) == 12) : canStack(destTop, waste)) {
                                        GameHelper.b(-1, -1);
                                        GameState.aS = GameState.dE;
                                        GameState.D = 78;
                                    }
                                    else {
                                        GameState.aR = GameState.dE;
                                        GameState.y_2 = false;
                                        GameState.aH = 0;
                                        GameHelper.d_4();
                                    }
                                }
                            }
                        }
                        else if (GameState.dE == 12) {
                            // Tapping u_3 sends its top to a foundation through 84 when
                            // GameHelper.d() holds and the allow check passes. Otherwise, while
                            // y_2 is clear, it selects the waste top. y_2 stays set until a move
                            // or another selection clears it, so a second tap does not select
                            // again.
                            if (GameHelper.d()) {
                                if (GameState.a_17(GameState.dE, true) || GameHelper.i_3(5)) {
                                    GameState.D = 84;
                                    return;
                                }
                            }
                            if (GameState.u_3[0] != -1 && !GameState.y_2) {
                                GameState.aR = GameState.dE;
                                GameState.y_2 = true;
                                GameState.aG = -1;
                                GameState.m_3[0] = GameState.a(GameState.u_3);
                                GameState.aH = 1;
                            }
                        }
                        else if (GameState.dE >= 7 && GameState.dE <= 10) {
                            // Tapping a foundation with a pile source and one held card that b_5
                            // accepts goes to 71. A fitting waste top goes to 84. Every other case
                            // goes to GameLogic.e_4(suit).
                            final int suit = GameState.dE - 7;
                            if (GameState.aR == -1) {
                                GameLogic.e_4(suit);
                            }
                            else if (GameState.aR != -1) {
                                if (GameState.aR < 7) {
                                    if (GameState.aH == 1 && GameHelper.b_5(suit, GameState.m_3[0])) {
                                        GameState.aO = GameState.m_3[0];
                                        GameState.aU = GameState.dE;
                                        GameState.aT = suit;
                                        GameState.D = 71;
                                    }
                                    else {
                                        GameLogic.e_4(suit);
                                    }
                                }
                                else if (GameState.aR == 12) {
                                    final short waste = GameState.a(GameState.u_3);
                                    if (GameHelper.b_5(suit, waste)) {
                                        GameState.aU = (GameState.aT = GameController.b_3(waste)) + 7;
                                        GameState.aR = 12;
                                        GameState.D = 84;
                                    }
                                    else {
                                        GameLogic.e_4(suit);
                                    }
                                }
                                else if (GameHelper.d()) {
                                    GameState.D = 84;
                                }
                                else {
                                    GameLogic.e_4(suit);
                                }
                            }
                        }
                    }
                }
                // The stock at 11 runs on the a_18 test for 11, or key 5 with dE 11, and only
                // while nothing is selected in aP. It raises aE and continues in 80.
                if (!GameState.a_18(GameState.M_3, 11) && (!GameState.l_4(5) || GameState.dE != 11) || GameState.aP != -1) {
                    break;
                }
                ++GameState.aE;
                GameState.cK = 0;
                GameLogic.a(11, 56, 11);
                GameState.aF_2 = false;
                GameState.D = 80;
                return;
            }
            case 67: {
                // Once g(0) holds, pile aS is refreshed. After a pile-to-pile move (83, as a_6()
                // reports), the source's new top is turned through 87 when j_3(0) holds. Otherwise
                // z_2 is set and updateScreenState chooses the next value.
                GameState.aF_2 = false;
                if (GameState.g(0)) {
                    GameController.d();
                    if (GameState.v_2) {
                        GameState.v_2 = false;
                    }
                    GameState.b_3(2);
                    GameHelper.a(56, 0, GameState.aS, 6);
                    if (GameHelper.a_6() == 83) {
                        GameHelper.b(-1, -1);
                        if (GameState.j_3(0)) {
                            GameState.D = 87;
                            return;
                        }
                    }
                    GameController.r();
                    GameState.z_2 = true;
                    updateScreenState();
                    return;
                }
                break;
            }
            case 71: {
                // The card comes from a_12(aR), and aT is the foundation index aU - 7. The -124
                // entry records the reverse transfer before the flight is handed to 72.
                GameState.aF_2 = false;
                new StringBuffer().append("Source = ").append(GameState.aR);
                new StringBuffer().append("Destanation = ").append(GameState.aU);
                GameState.aO = GameState.a_12(GameState.aR);
                GameState.aQ = -1;
                GameState.aT = GameState.aU - 7;
                GameLogic.b(GameState.i_3(GameState.aR), GameState.j(GameState.aR), GameState.i_3(GameState.aU), GameState.j(GameState.aU), GameState.aO, false);
                GameLogic.a(-124, GameState.aT, 7, GameState.aR, -1, false);
                GameState.v_2 = true;
                GameState.D = 72;
                return;
            }
            case 72: {
                // Lands a card in foundation aT with bit 6 set through a_11, raises bs, sets z_2
                // to continue an automatic chain, and refreshes slot 11. A pile source may then
                // turn its new top through 87.
                GameState.aF_2 = false;
                if (GameState.g(0)) {
                    GameLogic.a(11, 56, 11);
                    new StringBuffer().append("Moving to suit finished. Source index = ").append(GameState.aR);
                    GameState.c(GameState.aT, GameController.a_11((short) (GameState.aO | 0x40), false));
                    if (GameState.v_2) {
                        GameState.v_2 = false;
                    }
                    GameHelper.a(2, false, false);
                    ++GameState.bs;
                    GameState.an_2 = true;
                    GameHelper.b(3, GameState.aO);
                    GameState.aO = -1;
                    GameState.aH = 0;
                    GameState.z_2 = true;
                    if (GameState.aR < 7) {
                        GameHelper.a(56, 0, GameState.aR, 6);
                        if (GameState.j_3(0)) {
                            GameState.D = 87;
                            return;
                        }
                    }
                    updateScreenState();
                    GameController.r();
                    return;
                }
                break;
            }
            case 75: {
                // The landing point is raised by u when the pile's top passes GameHelper.d, by u
                // >> 1 when it does not, and by -1 when the pile is empty. With u 12 that is 12 or
                // 6. Case 67 finishes the return.
                GameState.aF_2 = false;
                final int top = GameState.e_3(GameState.aR) - 1;
                final int fromX = GameState.i_3(GameState.aR);
                final int fromY = GameState.j(GameState.aR);
                GameHelper.a(56, 0, GameState.aR, 6);
                GameLogic.b(fromX, fromY, GameState.i_3(GameState.aR), GameState.j(GameState.aR) + ((top >= 0) ? (GameHelper.d(GameState.c_8[GameState.aR][top]) ? GameState.u : (GameState.u >> 1)) : -1), GameState.aO, false);
                GameState.aO = -1;
                GameState.aS = GameState.aR;
                GameState.aR = -1;
                GameState.D = 67;
                return;
            }
            case 77: {
                // When the stock flight lands, the card in m_3[0] is appended to u_3, aH is
                // cleared and slot 11 is refreshed.
                GameState.aF_2 = false;
                if (GameState.g(0)) {
                    GameState.a(GameState.u_3, GameState.m_3[0]);
                    GameState.aH = 0;
                    GameState.z_2 = true;
                    GameLogic.a(11, 56, 11);
                    GameController.r();
                    GameState.D = 64;
                    return;
                }
                break;
            }
            case 78: {
                // Moves the waste top to pile aS. The flight starts at position 56/12 and is
                // raised by u when the pile is not empty. The -112 entry is recorded before 67.
                GameState.aF_2 = false;
                GameState.aO = GameHelper.a_15(GameState.u_3);
                GameState.f(56, 12);
                GameLogic.b(GameState.fE, GameState.fF, GameState.i_3(GameState.aS), GameState.j(GameState.aS) + ((GameState.c_8[GameState.aS][0] == -1) ? 0 : GameState.u), GameState.aO, false);
                GameLogic.a(-112, GameState.aS, 0, 12, 1, false);
                GameState.v_2 = true;
                GameState.D = 67;
                GameState.y_2 = false;
                return;
            }
            case 79: {
                // aU and aR both name the foundation, and aT = aR - 7. The card is first placed at
                // that foundation's point through GameState.a. Then a flight from the slot to
                // itself is handed to 72, which stores the card again and raises bs.
                GameState.aF_2 = false;
                GameState.aT = (GameState.aU = GameState.aR) - 7;
                final int fromX = GameState.i_3(GameState.aR);
                final int fromY = GameState.j(GameState.aR);
                final int suit = GameState.aT;
                GameState.f(56, suit + 7);
                GameState.a(suit + 7, GameState.fE, GameState.fF, GameState.a[GameState.fI].b(0), GameState.a[GameState.fI].c(0));
                GameLogic.b(fromX, fromY, GameState.i_3(GameState.aR), GameState.j(GameState.aR), GameState.aO, false);
                GameState.D = 72;
                return;
            }
            case 80: {
                // A stock card is turned through a_10(..., true), flown from 11 to 12 with a -121
                // entry, and finished in 77. An empty stock is refilled from u_3 with a -115
                // entry. Unlike rule 9, aX is not checked here.
                GameState.aF_2 = false;
                if (GameState.n_3[0] != -1) {
                    GameState.m_3[0] = GameState.a_10(GameHelper.a_15(GameState.n_3), true);
                    GameState.aH = 1;
                    final int fromX = GameState.i_3(11);
                    final int fromY = GameState.j(11);
                    final int toX = GameState.i_3(12);
                    final int toY = GameState.j(12);
                    GameState.b_3(4);
                    GameLogic.b(fromX, fromY, toX, toY, GameState.m_3[0], true);
                    GameState.aI = 11;
                    GameLogic.a(-121, 12, 0, 11, 1, true);
                    GameState.D = 77;
                    return;
                }
                GameHelper.a(GameState.n_3, GameState.u_3, false);
                GameController.c(-115);
                GameState.D = 64;
                return;
            }
            case 83: {
                // GameLogic.a_10() supplies the held part. The -126 entry records aH cards for the
                // reverse transfer, the source pile is refreshed, and 67 finishes.
                GameState.aF_2 = false;
                GameState.aO = GameLogic.a_10();
                GameLogic.b(GameState.i_3(GameState.aR), GameState.j(GameState.aR), GameState.i_3(GameState.aS), GameState.j(GameState.aS) + ((GameState.c_8[GameState.aS][0] == -1) ? 0 : GameState.u), GameState.aO, false);
                GameLogic.a(-126, GameState.aS, 0, GameState.aR, GameState.aH, false);
                GameHelper.a(56, 0, GameState.aR, 6);
                GameState.v_2 = true;
                GameState.D = 67;
                return;
            }
            case 84: {
                // The waste top leaves u_3 through a_11(..., false) and flies from position 56/12
                // to foundation aU. The -114 entry goes in before 72.
                GameState.aF_2 = false;
                GameState.aO = GameController.a_11(GameState.u_3[GameHelper.c(GameState.u_3) - 1], false);
                GameState.u_3[GameHelper.c(GameState.u_3) - 1] = -1;
                final int toX = GameState.i_3(GameState.aU);
                final int toY = GameState.j(GameState.aU);
                GameState.f(56, 12);
                GameLogic.b(GameState.fE, GameState.fF, toX, toY, GameState.aO, false);
                GameLogic.a(-114, GameState.aT, 7, 12, -1, false);
                GameState.v_2 = true;
                GameState.D = 72;
                return;
            }
            case 85: {
                // The held card is sent back to the waste point at 56/12, aR is cleared, and 86
                // appends the landed k_4[0] to u_3.
                GameState.aF_2 = false;
                final int fromX = GameState.i_3(GameState.aR);
                final int fromY = GameState.j(GameState.aR);
                GameState.f(56, 12);
                GameState.a(GameState.aR, GameState.fE, GameState.fF, GameState.k(GameState.aR), GameState.l(GameState.aR));
                GameLogic.b(fromX, fromY, GameState.fE, GameState.fF, GameState.aO, false);
                GameState.aO = -1;
                GameState.aR = -1;
                GameState.D = 86;
                return;
            }
            case 86: {
                GameState.aF_2 = false;
                if (GameState.g(0)) {
                    GameState.a(GameState.u_3, GameState.k_4[0]);
                    GameState.z_2 = true;
                    GameController.r();
                    GameState.b_3(2);
                    GameState.D = 64;
                    return;
                }
                break;
            }
            case 87: {
                // Turns up a pile top once g(0) holds. It pushes a -128 marker, records a -126
                // entry with pile aI as both source and target, raises cX, and writes aJ through
                // a_10(aJ, true) into pile aI. GameHelper.f() runs only when cr is 0 and aQ_2 is
                // clear.
                GameState.aF_2 = false;
                if (GameState.g(0)) {
                    GameController.a_8(-128);
                    GameLogic.a(-126, GameState.aI, 0, GameState.aI, 1, true);
                    ++GameState.cX;
                    GameState.b(GameState.aI, GameState.a_10(GameState.aJ, true));
                    updateScreenState();
                    GameState.z_2 = true;
                    if (GameState.cr == 0 && !GameState.aQ_2) {
                        GameHelper.f();
                    }
                    GameController.r();
                    return;
                }
                break;
            }
            case 90: {
                // Takes the foundation's top with b_6 and lowers bs. The -113 entry raises bs when
                // it is read back. 67 finishes the move.
                GameState.aF_2 = false;
                GameState.aO = GameState.b_6(GameState.aR - 7);
                --GameState.bs;
                GameLogic.b(GameState.i_3(GameState.aR), GameState.j(GameState.aR), GameState.i_3(GameState.aS), GameState.j(GameState.aS), GameState.aO, false);
                GameState.a(-113, GameState.aS, 0, GameState.aR - 7, 7, 1, false);
                GameState.b_3(3);
                GameState.D = 67;
                return;
            }
            case 94: {
                // Waits until GameHelper.c(15) holds, the id set for 1000 at the first automatic
                // move, then continues with the move stored in bD.
                if (GameHelper.c(15)) {
                    GameState.D = GameState.bD;
                    return;
                }
                break;
            }
        }
    }

    /**
     * Tests slots 0-10 in order and skips the source aR, so the lowest accepting index wins; 11
     * and 12 are never targets. Each test is wrapped by GameLogic.b(i, 56, i) before and
     * GameHelper.a(i, 56, i) after, on both the accepting and the refusing path.
     */
    private static int findDropTarget() {
        for (int i = 0; i <= 10; ++i) {
            if (i != GameState.aR) {
                GameLogic.b(i, 56, i);
                if (GameHelper.d(GameState.aR, i)) {
                    GameHelper.a(i, 56, i);
                    return i;
                }
                GameHelper.a(i, 56, i);
            }
        }
        return -1;
    }

    // True while the opposite-colour foundations are not yet high enough for the card to leave the table.
    private static boolean isNeededOnTable(final int card) {
        // Ranks 0 and 1 never need to stay. For higher ranks, GameHelper.a(card) picks foundations
        // 2 and 3 or 1 and 0. Both must have a top of at least rank - 1: a rank-5 card may leave
        // once both tops are rank 4 or higher. An empty one keeps the card on the table.
        final int rank = getRank(card);
        if (rank < 2) {
            return false;
        }
        int first;
        int second;
        if (GameHelper.a(card)) {
            first = 2;
            second = 3;
        }
        else {
            first = 1;
            second = 0;
        }
        final short firstTop = GameState.c_6(first);
        final short secondTop = GameState.c_6(second);
        if (firstTop != -1 && getRank(firstTop) >= rank - 1 && secondTop != -1 && getRank(secondTop) >= rank - 1) {
            return false;
        }
        return true;
    }
}
