import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet whose static fields hold the game state. F() updates a frame, and q() and o() take key
 * presses and releases.
 */
public class HorseEngine extends MIDlet implements Runnable {
    public static int d;
    public static int[] o = {377, 80, 79, 82};
    public static int[] y = {22, 288, 287, 289};
    public static int C = 0;
    public static int[][] b_4 = (int[][]) null;
    public static int q;
    public static int as = -1;
    public static boolean d_3 = true;
    public static final int[][] l = {{14054912, 5841665, 9849600, 7812864, 16097820, 1573376, 15699218, 16770092,
            3674624, 11886849, 13210378, 16369437, 16772212, 15184917, 16774841, 16711935}};
    public static int[] p_2;
    public static boolean i = false;
    public static Vector a;
    public static boolean k;
    public static int bj;
    public static int[] F = new int[8];
    public static int[] w_2;
    public static int[][] i_3 = new int[180][];
    public static String[] b_6;
    public static int T;
    public static int z = 0;
    public static String[] a_5 = new String[2];
    public static int[] n = new int[5];
    public static boolean p_3;
    public static int[] i_4 = null;
    public static int F_2;
    public static int Y;
    public static int br = 0;
    public static int J_2;
    public static int an;
    public static byte[] d_7;
    public static final Font[] a_13 = new Font[3];
    public static int a_18;
    public static int v_2;
    public static int[] s;
    public static boolean a_20 = false;
    public static int[] a_21 = null;
    public static int ba;
    public static int aJ;
    public static int bx;
    public static int l_3;
    public static int H_2 = -5;
    public static int aL = 0;
    public static boolean n_4;
    public static int r_3 = 1;
    public static boolean f_4 = false;
    public static int f_5 = 0;
    public boolean c_7 = false;
    public static int af;

    // Per-frame update: key repeat of soft-key actions, game ticks and field key actions
    public final void F() {
        an++;
        // c_7 lets this run at most once per instance.
        if (!c_7 && b.b_7(0) == 2) {
            c_7 = true;
            if (d_7[2] == 1) {
                b.h();
                b.a_9(1);
            }
        }
        if (br == 0) {
            if (aL > 0) {
                aL--;
            }
            // While paused, held-key state is dropped every frame. Only a key stored in H_2 (-5
            // means none) is replayed, and then the frame ends.
            if (n_4) {
                bx = 0;
                l_3 = 0;
                ba = 0;
                aJ = 0;
                // Replay the key that was pressed while paused
                if (H_2 != -5 && F_2 == 12 && p_2 == null) {
                    l(H_2);
                    H_2 = -5;
                    return;
                }
            } else {
                if (p_2 != null) {
                    ba = 0;
                    aJ = 0;
                } else {
                    bx = 0;
                }
                int firstPress = 0;
                if (l_3 != 0) {
                    if (bx == 0) {
                        firstPress = 1;
                    }
                    bx = l_3;
                }
                // Fires on a fresh press (l_3 set) or once the repeat delay since bj has passed.
                if (bx != 0 && (bj + 2 < an || l_3 != 0)) {
                    int action = 0;
                    // Each listed negative code shares its F slot with a number key. Slots 1-7 are
                    // read here and F[0] is not.
                    switch (bx) {
                        case -7:
                            action = F[1];
                            break;
                        case -6:
                            action = F[2];
                            break;
                        case -5:
                        case 54:
                            action = F[3];
                            break;
                        case -4:
                        case 56:
                            action = F[5];
                            break;
                        case -3:
                        case 51:
                            action = F[4];
                            break;
                        case -2:
                        case 53:
                            action = F[7];
                            break;
                        case -1:
                        case 49:
                            action = F[6];
                            break;
                        default:
                            break;
                    }
                    // Actions 502..505 repeat while the key is held
                    switch (action & 0xffff) {
                        case 502:
                        case 503:
                        case 504:
                        case 505:
                            // When p_2 is null, bx was cleared just above, so a pending l_3 counts
                            // as a first press. Even a repeatable action then fires once and does
                            // not repeat.
                            if (firstPress != 0) {
                                bx = 0;
                                l_3 = 0;
                                bj = Integer.MAX_VALUE;
                                break;
                            }
                            // With bj = an, a held key fires again once an passes bj + 2, which is
                            // every third frame. A press at frame 10 repeats at 13, 16 and 19.
                            bj = an;
                            l_3 = 0;
                            break;
                        default:
                            bx = 0;
                            l_3 = 0;
                            bj = Integer.MAX_VALUE;
                            break;
                    }
                    // Action 0 means the key has no binding. l_3 is dropped and the frame goes on
                    // to the ticks.
                    if (action != 0) {
                        if ((action & 0x400) > 0) {
                            boolean alternate = false;
                            if ((action & 0x800) > 0) {
                                alternate = true;
                            }
                            // Bit 0x400 marks a packed call. Bits 0-9, 12-21 and 22-31 are three
                            // 10-bit arguments, and 0x800 picks the alternate form. For example,
                            // 428651532 = 12 | 0x400 | 203<<12 | 102<<22 gives a(12, 203, 102,
                            // false).
                            a(action & 0x3ff, action >> 12 & 0x3ff, action >> 22 & 0x3ff, alternate);
                            return;
                        }
                        // Otherwise the low 16 bits are the action. The arithmetic shift passes
                        // the upper half, sign kept, as its argument, so 502 gives a_27(502, 0, 0,
                        // 0).
                        a_27(action & 0xffff, action >> 16, 0, 0);
                        return;
                    }
                    l_3 = 0;
                }
                af = 0;
                // Runs r_3 ticks per frame.
                while (af < r_3) {
                    if (F_2 == 12 && Y == 201) {
                        if (a_20) {
                            i(ba);
                        } else {
                            J_2++;
                            d_3 = true;
                            // Once C is set positive, it counts ticks up past 100 and then drops
                            // back to 0.
                            if (C > 0) {
                                C++;
                                if (C > 100) {
                                    C = 0;
                                }
                            }
                            // Runs once every 606 ticks.
                            if (J_2 % 606 == 0) {
                                k();
                                if (v_2 < 0) {
                                    int idleCount = 0;
                                    for (int slot = 0; slot < 180; slot++) {
                                        // Counts slots whose [3] is 5 and [18] is below 98,
                                        // leaving out the array held in i_4 (compared by
                                        // reference).
                                        if (i_3[slot] != null && i_3[slot][3] == 5 && (i_4 == null || i_3[slot] != i_4)
                                                && i_3[slot][18] < 98) {
                                            idleCount++;
                                        }
                                    }
                                    if (idleCount == 0) {
                                        if (d_7[3] == 1) {
                                            b.a_9(8);
                                        }
                                        k(2);
                                        a_27(506, 0, 0, 0);
                                        a(12, 310, 0, false);
                                    }
                                }
                            }
                            // Only states 0 and 7 of w_2[11] take part in the area checks. Any
                            // other state keeps its value inside the area.
                            if (w_2[11] == 0 || w_2[11] == 7) {
                                int tile;
                                // Player position in 12-pixel cells as a row-major index with T
                                // cells per row. With w_2[0] 60, w_2[1] 120 and T 42 it gives
                                // 10*42+5 = 425. The four ranges are 42 apart, so with T of 42
                                // they form one 4x4 block.
                                if ((tile = w_2[1] / 12 * T + w_2[0] / 12) >= 500 && tile <= 503 || tile >= 458 && tile <= 461
                                        || tile >= 416 && tile <= 419 || tile >= 542 && tile <= 545) {
                                    // f_4 records being inside. This makes the messages, and the
                                    // switch of w_2[11] and the linked horse between 7 and 0,
                                    // happen once per crossing.
                                    if (!f_4) {
                                        b.a(b_6[7], 30, 2, 0);
                                        w_2[11] = 7;
                                        int[] horse;
                                        if ((horse = a_18(w_2[12])) != null) {
                                            horse[11] = 7;
                                        }
                                        f_4 = true;
                                    }
                                } else if (f_4) {
                                    b.a(b_6[0], 30, 2, 0);
                                    f_4 = false;
                                    w_2[11] = 0;
                                    int[] horse;
                                    if ((horse = a_18(w_2[12])) != null) {
                                        horse[11] = 0;
                                    }
                                }
                                // Two blocks three cells wide. The one at 1206/1248 sets f_5 to 1
                                // and the one at 1184/1226 sets 2. The message appears on entry
                                // only, and b_6[0] appears on leaving.
                                if (!a_20 && (tile >= 1206 && tile <= 1208 || tile >= 1248 && tile <= 1250
                                        || tile >= 1184 && tile <= 1186 || tile >= 1226 && tile <= 1228)) {
                                    if (f_5 == 0) {
                                        b.a(a_5(234), 30, 2, 0);
                                        if (tile >= 1206 && tile <= 1208 || tile >= 1248 && tile <= 1250) {
                                            f_5 = 1;
                                        } else {
                                            f_5 = 2;
                                        }
                                    }
                                } else if (f_5 > 0) {
                                    b.a(b_6[0], 30, 2, 0);
                                    f_5 = 0;
                                }
                            }
                            b.c_3(ba);
                            b.g();
                            b.f();
                            b.m();
                            b.a();
                            n();
                            b.e();
                            y();
                            // Field key actions run on the first tick of a frame only, and not
                            // while the aL cooldown is running. aL falls by one per frame, not per
                            // tick.
                            if (aL == 0 && af == 0) {
                                switch (aJ) {
                                    case -6:
                                        if (p_3) {
                                            a(512, a_13());
                                            a(12, 203, 102, false);
                                        }
                                        break;
                                    case -5:
                                    case 54:
                                        if (w_2[6] != 5 && w_2[6] != 4 && w_2[3] != 2) {
                                            // Five-frame cooldown so a held fire key does not
                                            // trigger on every frame.
                                            aL = 5;
                                            if (w_2[11] >= 0) {
                                                if (f_5 > 0 && w_2[11] == 0) {
                                                    // A w_2[12] of -1 means no entry; otherwise it
                                                    // indexes i_3.
                                                    if (w_2[12] != -1) {
                                                        a(512, a(a_5(233), "<horse>", a_26(i_3[w_2[12]])));
                                                        a(12, 308, 4, false);
                                                        break;
                                                    }
                                                    a_27(21, 234, 232, 0);
                                                    break;
                                                }
                                                a_27(100, w_2[11], 0, 0);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    // A tick that sets br ends the frame without running the remaining ticks.
                    if (br > 0) {
                        return;
                    }
                    af++;
                }
            }
        } else {
            // While br is set, all key state is dropped so no key is still held when br returns to
            // 0.
            l_3 = 0;
            bx = 0;
            ba = 0;
            aJ = 0;
        }
    }

    // Key press handler
    public final void q(int keyCode) {
        if (br > 0) {
            return;
        }
        // Key -7 on the field is consumed here in every case.
        if (keyCode == -7 && F_2 == 12 && p_2 == null) {
            if (a_20) {
                if (!n_4) {
                    a(12, 308, 5, false);
                    return;
                }
            } else if (w_2[6] != 4) {
                if (n_4) {
                    b.d();
                    n_4 = false;
                }
                a(13, 203, 0, false);
            }
            return;
        }
        if (a_20 && p_2 == null && keyCode == -6) {
            if (!n_4) {
                b_4 = new int[1][];
                b_4[0] = a_21;
                as = 0;
                a_27(126, 0, 0, 0);
            }
            return;
        }
        // Key 0 toggles pause
        if (keyCode == 48 && F_2 > 2) {
            if (n_4) {
                n_4 = false;
                b.d();
                return;
            }
            n_4 = true;
            b.k();
            return;
        }
        // With p_2 set, the key goes to the repeat logic in F(). bj of 0 lets it fire on the next
        // frame, and setting bx makes repeatable actions keep repeating.
        if (p_2 != null) {
            bj = 0;
            bx = keyCode;
            l_3 = keyCode;
            return;
        }
        // While paused on the field, only the last key pressed is kept for replay.
        if (n_4 && F_2 == 12 && p_2 == null) {
            H_2 = keyCode;
            return;
        }
        switch (F_2) {
            case 12:
                // Set the direction bit for the held key
                switch (keyCode) {
                    case -5:
                    case 54:
                        ba |= 0x20;
                        break;
                    case -4:
                    case 56:
                        ba |= 4;
                        break;
                    case -3:
                    case 51:
                        ba |= 0x10;
                        break;
                    case -2:
                    case 53:
                        ba |= 2;
                        break;
                    case -1:
                    case 49:
                        ba |= 8;
                        break;
                    case 50:
                        ba |= 0x200;
                        break;
                    case 52:
                        ba |= 0x40;
                        break;
                    case 55:
                        ba |= 0x100;
                        break;
                    case 57:
                        ba |= 0x80;
                        break;
                    default:
                        ba = 0;
                        break;
                }
                // aJ keeps the last pressed key for the field actions in F() until release.
                aJ = keyCode;
                break;
            default:
                break;
        }
    }

    // Key release handler
    public final void o(int keyCode) {
        if (br > 0) {
            return;
        }
        // Releases while paused on the field are ignored; F() clears ba while paused anyway.
        if (n_4 && F_2 == 12 && p_2 == null) {
            return;
        }
        // Clearing bx stops key repeat in F().
        bx = 0;
        bj = Integer.MAX_VALUE;
        switch (F_2) {
            case 12:
                {
                    int bit = 0;
                    switch (keyCode) {
                        case -5:
                        case 54:
                            bit = 5;
                            break;
                        case -4:
                        case 56:
                            bit = 2;
                            break;
                        case -3:
                        case 51:
                            bit = 4;
                            break;
                        case -2:
                        case 53:
                            bit = 1;
                            break;
                        case -1:
                        case 49:
                            bit = 3;
                            break;
                        case 50:
                            bit = 9;
                            break;
                        case 52:
                            bit = 6;
                            break;
                        case 55:
                            bit = 8;
                            break;
                        case 57:
                            bit = 7;
                            break;
                        default:
                            break;
                    }
                    // Clear the direction bit of the released key
                    if ((ba >> bit & 1) == 1) {
                        ba ^= 1 << bit;
                    }
                    aJ = 0;
                    break;
                }
            default:
                break;
        }
    }
}
