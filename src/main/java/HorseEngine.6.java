import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * All game state lives in static fields, so every method here works on one shared game; track
 * cells are 12 pixels square throughout.
 */
public class HorseEngine extends MIDlet implements Runnable {

    public static int  d;
    public static int  w;

    public static int[] h   = new int[]{356, 353, 357, 355};
    public static int[] f   = new int[]{178, 184, 167, 171, 190};
    public static int[] I   = new int[]{49, 49, 64, 67};
    public static int[] L   = new int[]{50, 52, 54, 55, 56, 58, 50, 52, 54, 55, 56, 58, 59, 66};
    public static final int[] u = new int[]{0, 6, 28, 29};
    public static int[] G     = new int[4];
    public static int[] o   = new int[]{377, 80, 79, 82};
    public static int I_2        = -1;
    public static String[] c           = new String[2];
    public static boolean m      = false;
    public static int C         = 0;
    public static String[][] b_3 = new String[2][];
    public static int bv;
    public static int bb;
    public static int aO;
    public static int q;
    public static int ap;
    public static int aX;
    public static int X;
    public static int aP;
    public static int ak;
    public static int p;
    public static int[][] c_2 = new int[10][2];
    public static int as           = -1;
    public static int R           = -1;
    public static int aC          = -1;
    public static int S           = -1;
    public static int[][] h_2  = new int[11][2];
    public static int[][] f_2 = new int[3][];
    public static int[] t   = new int[11];
    public static int bf        = 0;
    public static int aY          = -1;
    public static boolean g_3     = false;
    public static int[][] d_2 = new int[5][];

    public static final int[][] l = new int[][]{
        {14054912, 5841665, 9849600, 7812864,
         16097820, 1573376, 15699218, 16770092,
         3674624, 11886849, 13210378, 16369437,
         16772212, 15184917, 16774841, 16711935
        }
    };

    public static short[] b_5;
    public static boolean i = false;
    public static Vector a;
    public static int i_2;
    public static int bu;
    public static int[] w_2;
    public static int[][] i_3    = new int[180][];
    public static int ao;
    public static int[] D;
    public static int[] v;
    public static String[] b_6;
    public static int b_7         = 0;
    public static int z          = 0;
    public static int[] K_2        = new int[2];
    public static String[] a_5   = new String[2];
    public static int x_2;
    public static int U;
    public static int aR;
    public static int bs;
    public static int[] E;
    private static int[][] a_6;
    public static final Random a_7 = new Random();
    public static b a_8;
    public static Graphics a_9;
    public static int Y;
    public static int m_3       = 0;
    public static int J_2;
    public static int an;
    public static String[][] a_11 = (String[][])null;
    public static byte[] d_7;

    public static byte[] b_11 = new byte[71];
    public static short[] c_6    = new short[71];
    public static short[] a_16    = new short[71];
    public static int o_2;
    public static String a_19;
    public static boolean a_20  = false;
    public static int[] a_21   = null;
    public static int[] A_2   = null;
    public static int[][] j_4 = (int[][])null;
    public static int ae;
    public static int ag;
    public static int aH   = 0;
    public static int aT       = 0;
    public static int aw   = 0;
    public static boolean s_2    = false;
    public static int bm     = 0;
    public static int s_3     = 0;
    public static int at      = 0;
    public static int ad      = 0;
    public static int M  = 0;
    public static boolean o_3  = false;
    public static int aN          = 5;
    public static int bl         = 0;
    public static int aB         = 0;
    public static boolean n_4;
    public static Thread a_22;
    public static Class a_23;
    public static boolean b_13;
    public static boolean f_4     = false;
    public static int f_5         = 0;
    public static boolean u_3     = false;
    public static boolean l_4     = false;
    public static boolean t_3     = false;

    // Each track cell packs the ground tile in bits 0-7, the obstacle index + 1 in bits 8-15
    // and the obstacle x offset in bits 16-23.
    public final static void C() {
        a_11(0, 0);
        // Precondition: w_2[12] must index i_3 (0 to 179), and q() must already have sized A_2;
        // e() leaves w_2[12] at -1.
        a_21 = i_3[w_2[12]];
        w_2[6] = 5;
        w_2[19] = 2;
        w_2[11] = 8;
        w_2[9] = 2;
        a_21[6] = 5;
        a_21[15] = 11;
        a_21[19] = 11;
        a_21[11] = 8;
        a_21[17] = 1;
        // aT is the center column: 7 for 15 columns.
        aT = (ae - 1) / 2;
        aw = 0;
        s_2 = false;
        bm = 0;
        s_3 = 0;
        at = 0;
        ad = 0;
        a_21[0] = ((aT * 12) + (b_5[191] / 2));
        a_21[1] = (12*(ag - ((b_5[192] / 12) + 3 -1 + 3)));
        a_21[8] = 0;
        a_21[25] = 2;
        a_21[9] = 2;
        a_21[10] = 1;
        int index;
        int col;
        for(index=0; index < A_2.length; index++) {
            A_2[index] = 0;
            // The center column is always code 31. Its neighbours chain from the cell above, and
            // row 0 starts from 35 or 8. Other columns take an entry of u.
            if((col = index%ae) == aT) {
                A_2[index] &= -256;
                A_2[index] |= 31;
            } else if ( col == aT + 1) {
                int code = 35;
                if(index > ae) {
                    switch((code = ((A_2[index-ae])))) {
                        case 30:
                        case 50:
                            code = (a(2) == 0 ? 30 : 49);
                        break;
                        case 35:
                            code = (a(2) == 0 ? 50 : 35);
                        break;
                        case 49:
                            code = (a(2) == 0 ? 35 : 50);
                        break;
                        default:
                        break;
                    }
                }
                A_2[index] &= -256;
                A_2[index] |= code&255;
            } else if ( col == aT - 1) {
                int code = 8;
                if(index > ae) {
                    switch((code = ((A_2[index-ae])))) {
                        case 8:
                            code = (a(2) == 0 ? 47 : 8);
                        break;
                        case 30:
                        case 47:
                            code = (a(2) == 0 ? 30 : 48);
                        break;
                        case 48:
                            code = (a(2) == 0 ? 8 : 47);
                        break;
                        default:
                        break;
                    }
                }
                A_2[index] &= -256;
                A_2[index] |= code&255;
            } else {
                // a(4) must stay within 0 to 3 to index u.
                int choice = a(4);
                A_2[index] &= -256;
                A_2[index] |= u[choice]&255;
            }
        }
        for(col = 0; col < ag; col++) {
            h(col);
        }
        a_20 = true;
        if(d_7[2] == 1){
            b.h();
            b.a_9(7);
        }
    }

    public final static void i(int input) {
        int total;
        // Every 100 counted ticks (ground ticks in bm plus ticks with a_21[23] set in s_3) the
        // averages are applied; a total of 0 never triggers this.
        if((total = bm + s_3) > 0 && total % 100 == 0) {
            b.b_5(a_21, 5, 2);
            b.b_5(a_21, 3, -3);
            int avgB;
            if(s_3 == 0) {
                avgB = 0;
            } else {
                // avgB divides by all ticks, not only those in s_3: ad = 80 over 100 ticks gives
                // 0.
                avgB = (ad / (s_3 + bm));
            }

            int avgA;
            if(bm == 0) {
                avgA = 0;
            } else {
                avgA = (at/bm);
            }

            // Example: avgA 6 and avgB 0 give a loss of 2 for index 0, 4 for index 1, and a mood
            // of -1.
            int loss = (avgA + avgB)/5 + 1;
            b.b_5(a_21, 0, -loss);
            loss += 2;
            b.b_5(a_21, 1, -loss);
            int mood = (avgA + avgB*2 - 8)/2;
            b.b_5(a_21, 6, mood);
            int scaled;
            int delta;
            // Above 6, each change scales with the gap to 99; at or below 6 it scales with the
            // current value and is zero or negative. If b.b_6(a_21, 4) gives 49 and avgA is 8, the
            // change is 2*50*2/100 = 2. Division truncates toward zero, so products under 100 give
            // no change.
            if(avgA > 6) {
                scaled = ((avgA-6)*(99-b.b_6(a_21, 4))*2);
                delta = scaled/100;
                b.a_8(a_21, 4, delta);
                scaled = ((avgA-6)*(99-b.b_6(a_21, 7))*1);
                delta = scaled/100;
                b.a_8(a_21, 7, delta);
                scaled = ((avgA-6)*(99-b.b_6(a_21, 8))*15/10);
                delta = scaled/100;
                b.a_8(a_21, 8, delta);
            } else {
                scaled = ((avgA-6)*(b.b_6(a_21, 4))*2);
                delta = scaled/100;
                b.a_8(a_21, 4, delta);
                scaled = ((avgA-6)*(b.b_6(a_21, 7))*1);
                delta = scaled/100;
                b.a_8(a_21, 7, delta);
                scaled = ((avgA-6)*(b.b_6(a_21, 8))*15/10);
                delta = scaled/100;
                b.a_8(a_21, 8, delta);
            }
            if(avgB > 3) {
                delta = (scaled = ((avgB-3)*(99-b.b_6(a_21, 1))*2))/100;
                b.a_8(a_21, 1, delta);
            } else {
                delta = (scaled = ((avgB-3)*(b.b_6(a_21, 1))))/100;
                b.a_8(a_21, 1, delta);
            }
            // Each early return below skips the counter reset at the end of this block.
            int score = a_19(a_21);
            if(avgA == 0 && avgB == 0) {
                b.b_5(a_21, 5, -50);
                a_27(21, 61, 229, score);
                return;
            }
            if(b.a_7(a_21,0) < 10) {
                a_27(21, 61, 227, score);
                return;
            }
            if(b.a_7(a_21,1) < 10) {
                a_27(21, 61, 230, score);
                return;
            }
            bm = 0;
            s_3 = 0;
            at = 0;
            ad = 0;
        }
        if(an%300 == 0) {
            // The threshold rises by 5 for each hit counted in M; M is cleared only when this
            // check passes.
            if(a(100) < 2 + M * 5) {
                b.b(a_21, 2, 35);
                int drop = a(20, 60);
                b.b_5(a_21, 6, -drop);
                a_27(21, 61, 228, a_19(a_21));
                return;
            }
            M = 0;
        }
        if(s_2) {
            // While s_2 holds, each tick that starts with aH below -12 saves the top row into j_4
            // and shifts the grid up one row. After three rows, which is all j_4 holds, the speed
            // drops to 0 and s_2 clears.
            if(aH < -12) {
                aH = -12;
                if(aw >= 3) {
                    s_2 = false;
                    w_2[19] = 0;
                    a_21[23] = 0;
                } else {
                    ++aw;
                    System.arraycopy(A_2, 0, j_4[aw - 1], 0, ae);
                    System.arraycopy(A_2, ae, A_2, 0, A_2.length - ae - 1);
                }
            }
        } else {
            int dir = b.a(input);
            if(a_21[23] != 0) {
                ++s_3;
                ad += a_21[25];
                p += a_21[25];
                if(p >= ak) {
                    w_2[19] -= 2;
                    a_21[23] = 0;
                    o_3 = true;
                }
            } else {
                ++bm;
                at += a_21[25];
                if(o_3 && bm%3 == 0) {
                    o_3 = false;
                }
                switch(dir) {
                    case -1:
                        // After a_21[23] clears, o_3 blocks this case until bm reaches a multiple
                        // of 3.
                        if(!o_3) {
                            if(w_2[19] > 0 && d_7[3] == 1) {
                                b.a_9(16);
                            }
                            w_2[19] += 2;
                            if(w_2[19] >= 8) {
                                w_2[19] = 8;
                            }
                            b.c_2(a_21);
                        }
                    break;
                    case 0:
                        w_2[19] -= 2;
                        if(w_2[19] < 0) {
                            w_2[19] = 0;
                        }
                    break;
                    case 1:
                        // Sideways steps happen only while moving and stay within the three middle
                        // columns, with margins set by b_5[191].
                        if(w_2[19] > 0 && a_21[0] < (((aT + 1) * 12) +
                            b_5[191] - 6)) {
                            a_21[0]++;
                        }
                    break;
                    case 2:
                        w_2[19] += 2;
                        if(w_2[19] >= 8) {
                            w_2[19] = 8;
                        }
                    break;
                    case 3:
                        if(w_2[19] > 0 && a_21[0] > (((aT - 1) * 12) +
                            (b_5[191] / 2) + 6)) {
                            a_21[0]--;
                        }
                    break;
                    default:
                    break;
                }
                // The collision test uses only the center-column cell one row above the row
                // holding a_21[1]; obstacles in the side columns never stop the horse.
                int cell = (a_21[1] / 12 - 1) * ae + aT;
                if((A_2[cell] >> 8 & 255) != 0) {
                    int kind = (A_2[cell] >> 8 & 255) - 1;
                    // The hit box spans one and a half obstacle widths plus 8 pixels: with
                    // b_5[kind*9 + 2] at 10 it runs from the obstacle x minus 14 to the obstacle x
                    // plus 9.
                    int left = ((cell%ae)*12) +
                        ((A_2[cell] >> 16) & 255) -
                        b_5[kind*9 + 2] - 4;
                    int top = ((cell/ae) * 12) +
                        aH + 6 - b_5[(kind * 9) + 3];
                    int right = (left + b_5[kind*9 + 2]) +
                        (b_5[kind*9 + 2]/2) + 8;
                    int bottom = top + b_5[kind*9 + 3];
                    // The tested point is (aR, bs) shifted by the difference between the horse
                    // position and x_2, U.
                    int pointX = aR - (x_2 - a_21[0]);
                    int pointY = bs - (U - (a_21[1] - 12));
                    if(pointX >= left && pointX <= right && pointY <= bottom && pointY >= top) {
                        // A hit makes the speed negative and sets s_2, so the track scrolls
                        // backward; M counts hits for the chance check above.
                        w_2[19] = -2;
                        s_2 = true;
                        ++M;
                        aw = 0;
                        if(d_7[3] == 1) {
                            b.a_9(17);
                        }
                    }
                }
            }
        }
        if(w_2[19] == 0 && !s_2) {
            a_21[10] = 0;
        } else {
            if(w_2[19] < 4 && !s_2) {
                // total was taken before this tick's counters moved. Below speed 4 the frame
                // advances every other tick; frames cycle 1 to 4, and 0 means standing.
                if(total%2 == 0) {
                    ++a_21[10];
                }
            } else {
                ++a_21[10];
            }
            if(a_21[10] > 4) {
                a_21[10] = 1;
            }
        }
        // aH stays between -12 and 0; passing 0 shifts the grid down one row and generates a new
        // top row.
        a_21[25] = w_2[19];
        aH += w_2[19];
        if(aH > 0) {
            aH -= 12;
            System.arraycopy(A_2, 0, A_2, ae, A_2.length - ae);
            // Rows saved during the back-off are restored newest first instead of new rows being
            // generated, and the return skips h(0) for them.
            if(aw > 0) {
                System.arraycopy(j_4[aw - 1], 0, A_2, 0, ae);
                --aw;
                return;
            }
            for(int col=0; col < ae; ++col) {
                A_2[col] = 0;
                if(col == aT) {
                    A_2[col] &= -256;
                    A_2[col] |= 31;
                } else if(col == aT + 1) {
                    int code;
                    // This table mirrors the one in C(). C() builds each row from the row above,
                    // while here a new top row is chosen from the row below, so each transition
                    // runs the other way. The switch compares the whole cell, so a cell with any
                    // bit above bit 7 falls to the default.
                    switch(A_2[col+ae]) {
                        case 30:
                        case 49:
                            code = (a(2) == 0 ? 30 : 50);
                        break;
                        case 35:
                            code = (a(2) == 0 ? 49 : 35);
                        break;
                        case 50:
                            code = (a(2) == 0 ? 35 : 49);
                        break;
                        default:
                            code = 35;
                        break;
                    }
                    A_2[col] &= -256;
                    A_2[col] |= code&255;
                } else if(col == aT - 1) {
                    int code;
                    switch(A_2[col+ae]) {
                        case 8:
                            code = (a(2) == 0 ? 48 : 8);
                        break;
                        case 30:
                        case 48:
                            code = (a(2) == 0 ? 30 : 47);
                        break;
                        case 47:
                            code = (a(2) == 0 ? 8 : 48);
                        break;
                        default:
                            code = 8;
                        break;
                    }
                    A_2[col] &= -256;
                    A_2[col] |= code&255;
                } else {
                    int choice = a(4);
                    A_2[col] &= -256;
                    A_2[col] |= u[choice]&255;
                }
            }

            h(0);
        }
    }

    public final static void f(Graphics graphics) {
        int offsetY=0;
        int offsetX=0;
        int sprite=0;
        // Pass 0 draws every ground tile through slot 0, since sprite and both offsets stay 0 in
        // that pass. Pass 1 draws obstacles on top, skipping cells where sprite comes out -1; the
        // horse is drawn after both.
        for(int pass=0; pass<2; pass++) {
            for(int cell=0; cell < A_2.length; cell++) {
                if(pass == 0) {
                    b_11[0] = (byte)(A_2[cell]&255);
                } else if((sprite=((A_2[cell]>>8)&255)-1) >= 0) {
                    if(cell%ae == aT) {
                        offsetX = A_2[cell] >> 16 & 255;
                        offsetY = 6;
                        sprite = I[sprite];
                        b_11[sprite] = 0;
                    } else {
                        offsetX=6;
                        offsetY=12;
                        sprite = L[sprite];
                        b_11[sprite] = 0;
                    }
                }
                if(sprite >= 0) {
                    c_6[sprite] = (short)((cell%ae)*12+offsetX);
                    a_16[sprite] = (short)(((cell/ae) * 12) + aH + offsetY + 0);
                    c(graphics,sprite,0,0,1,1);
                }
            }
        }
        a(graphics, a_21, 0, 0);
        // Slot 4 is reused for both corner images, so afterwards it holds the second one.
        if(!n_4) {
            b_11[4] = 55;
            c_6[4] = (short)(d - b_5[38]);
            a_16[4] = (short)(w - b_5[39]);
            c(graphics, 4, 0, 0, 1, 1);
            b_11[4] = 28;
            c_6[4] = 0;
            a_16[4] = (short)(w - b_5[39]);
            c(graphics, 4, 0, 0, 1, 1);
        }
    }

    public static final void q() {
        i_2 = 16757067;
        bu = 1323008;
        InputStream inputStream = null;
        // The sections of "r" must be read in this order; any exception is dropped and leaves the
        // rest at their defaults.
        try {
            inputStream = a_23.getResourceAsStream("r");
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            b(dataInputStream);
            b_5 = a(dataInputStream);
            b.a(dataInputStream);
            a_6(dataInputStream);
        } catch(Exception e) {
        } finally {
            if(inputStream != null) {
                try { inputStream.close(); }
                catch(Exception e) {}
            }
        }
        b_6 = new String[10];
        b_6[0] = a_5(300);
        b_6[1] = a_5(298);
        b_6[2] = a_5(296);
        b_6[3] = a_5(302);
        b_6[6] = a_5(312);
        b_6[5] = a_5(304);
        b_6[4] = a_5(306);
        b_6[8] = a_5(308);
        b_6[7] = a_5(310);
        b_6[9] = a_5(351);
        if(ao > 0) {
            for(int index=0; index < D.length; index++) {
                D[index] = -1;
            }
        }
        int first = b.d(0);
        int second = b.d(1);
        // Each v entry packs two values into its high and low 16 bits; the short cast sign-extends
        // both, giving -32768 to 32767.
        bv = (short)(v[first*2+1]>>>16);
        bb = (short)(v[first*2+1]&65535);
        aO = (short)(v[second*2+1]>>>16);
        q = (short)(v[second*2+1]&65535);
        int third = b.d(10);
        int fourth = b.d(11);
        ap = (short)(v[third*2+1]>>>16);
        aX = (short)(v[third*2+1]&65535);
        X = (short)(v[fourth*2+1]>>>16);
        aP = (short)(v[fourth*2+1]&65535);
        for(int index=0; index < 10; index++) {
            int slot = b.d(2);
            h_2[index][0] = slot;
            // Bit 17 of h_2[i][1] records whether b.d(2) returned a slot; -131073 is the mask that
            // clears it.
            if(slot < 0) {
                h_2[index][1] &= -131073;
                h_2[index][1] |= 0;
            } else {
                h_2[index][1] &= -131073;
                h_2[index][1] |= 1 << 17;
                D[slot] = 1;
            }
        }

        for(int index=0; index < 10; index++) {
            D[h_2[index][0]] = -1;
        }
        // A 176 by 208 screen gives 15 columns and 17 + 7 = 24 rows. aH starts at w/12*12 - w,
        // here -4, inside the -12 to 0 range i() keeps.
        ae = d / 12 + 1;
        ag = w / 12 + 1 + 3 + 3;
        A_2 = new int[ae * ag];
        aH = w / 12 * 12 - w;
        // j_4 holds up to three rows saved during a back-off in i().
        j_4 = new int[3][ae];
        b_3[0] = a(a_5(154));
        b_3[1] = a(a_5(153));
    }

    public static final void l() {
        o_2 = 0;
    }

    public final static void e() {
        c();

        // m_3 steps from 70 to 95 between stages, and each yield lets other threads run.
        m_3 = 70;
        Thread.yield();

        E();

        z();

        m_3 = 75;
        Thread.yield();

        g_3 = false;

        d_2 = new int[5][];

        b.l();

        w_2 = b_6(1, 1);
        w_2[7] = 1;
        w_2[2] = 0;

        m_3 = 80;
        Thread.yield();

        o();

        w_2[12] = -1;

        a_22();

        G[0] = 200;
        G[1] = 200;
        G[2] = 100;
        G[3] = 0;
        bf = 250;

        I_2 = -1;

        m_3 = 85;
        Thread.yield();

        b.c();

        J_2 = 0;

        K_2[0] = -1;
        K_2[1] = -1;

        e(w_2);

        Y = 201;

        aR = d / 2;
        bs = w / 2;

        if(ao > 0) {
            for(int index=0; index < D.length; index++) {
                D[index] = -1;
            }
        }
        if(!b_13){
            // The bound 10 is inclusive and covers all 11 rows of h_2.
            for(int index=0; index <= 10; index++) {
                b_7(index);
                h_2[index][1] &= -131073;
                h_2[index][1] |= 0;
            }

            // -131073 clears bit 17, -128 bits 0-6, -65025 bits 9-15, and -385 bits 7-8. Slots 0
            // to 3 get 40 in both 7-bit fields (20480 is 40 << 9) and 1 in bits 7-8.
            for(int index=0; index < 4; index++) {
                h_2[index][1] &= -131073;
                h_2[index][1] |= 1 << 17;
                h_2[index][1] &= -128;
                h_2[index][1] |= 40;
                h_2[index][1] &= -65025;
                h_2[index][1] |= 20480;
                h_2[index][1] &= -385;
                h_2[index][1] |= 128;
            }

            h_2[10][1] &= -128;
            h_2[10][1] |= 0;
            h_2[10][1] &= -65025;
            h_2[10][1] |= 0;

            b.a(b.a(1, -1, 0), false);
            b.a(b.a(0, -1, 0), false);
        }
        a_20 = false;

        u_3 = false;
        l_4 = false;
        t_3 = false;

        f_4 = false;
        f_5 = 0;

        aN = 5;

        bl = 0;
        aB = 0;

        aC = -1;
        S = -1;

        C = 0;
        m = false;

        R = -1;
        as = -1;

        f_2 = new int[3][];

        t = new int[11];

        aY = -1;

        m_3 = 95;
        Thread.yield();
    }

    public final static void b_7(int slot) {
        // 0xfe03ffff clears bits 18-24, which then hold 99; bit 16 is cleared next.
        h_2[slot][1] &= 0xfe03ffff;
        h_2[slot][1] |= 99 << 18;
        h_2[slot][1] &= -65537;
        h_2[slot][1] |= 0;
    }

    /**
     * Takes up to amount from G[index] and returns what was taken: with 30 left and 50 asked, it
     * returns 30 and leaves 0.
     */
    public static final int c(int index, int amount) {
        int out;
        if(G[index] < amount) {
            out = G[index];
            G[index] = 0;
            return out;
        } else {
            G[index] -= amount;
            return amount;
        }
    }

    /**
     * Adds amount and clamps to 0..1000: 950 + 100 gives 1000, and 20 - 50 gives 0.
     */
    public static final void c_2(int index, int amount) {
        G[index] =( 1000 < ( G[index] + amount > 0 ? (G[index] + amount) : 0 ) ? 1000 : ( G[index] + amount > 0 ? (G[index] + amount) : 0 ));
    }

}
