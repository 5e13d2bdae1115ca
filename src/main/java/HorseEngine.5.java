import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class HorseEngine extends MIDlet implements Runnable {
    public static int h[] = {356, 353, 357, 355};
    public static int g[] = {200, 500, 1000, 2000};
    public static int I[] = {49, 49, 64, 67};
    public static int L[] = {50, 52, 54, 55, 56, 58, 50, 52, 54, 55, 56, 58, 59, 66};
    public static final int u[] = {0, 6, 28, 29};
    public static int G[] = new int[4];
    public static String c[] = new String[2];
    public static int g_2[][] = new int[4][10];
    public static int ak;
    public static int p;
    public static int as = -1;
    public static int R = -1;
    public static int aC = -1;
    public static int S = -1;
    public static int h_2[][] = new int[11][2];
    public static int f_2[][] = new int[3][];
    public static int t[] = new int[11];
    public static int bf = 0;
    public static int aY = -1;
    public static boolean g_3 = false;
    public static int d_2[][] = new int[5][];
    public static int x[] = new int[8];
    public static final int l[][] = {
        {14054912, 5841665, 9849600, 7812864, 16097820, 1573376, 15699218, 16770092,
         3674624, 11886849, 13210378, 16369437, 16772212, 15184917, 16774841, 16711935}
    };
    public static boolean i = false;
    public static Vector a;
    public static int w_2[];
    public static int i_3[][] = new int[180][];
    public static short d_4[] = new short[180];
    public static int D[];
    public static short a_2[][];
    public static byte a_4[];
    public static String a_5[] = new String[2];
    public static int bs;
    public static String d_6[] = new String[5];
    public static int B_2[] = new int[5];
    public static int n[] = new int[5];
    public static int q_3[] = new int[5];
    public static boolean p_3;
    public static int n_2[][] = new int[3][8];
    public static long b_9[] = new long[3];
    public static int h_3 = -1;
    public static int aK = -1;
    public static int al = -1;
    public static int i_4[] = null;
    public static int J_2;
    public static Image a_17;
    public static int a_18;
    public static int o_2;
    public static int z_2[] = new int[8];
    public static int G_2;
    public static int bg;
    public static int v_2;
    public static int aV;
    public static int s[];
    public static String a_19;
    public static int P;
    public static int aU;
    public static int A_2[] = null;
    public static int ae;
    public static int aT = 0;
    public static int aN = 5;
    public static int bl = 0;
    public static int aB = 0;
    public static Thread a_22;
    public static int k_4[][] = new int[10][3];
    public static int m_4[][] = new int[10][4];
    public static Class a_23;
    public static HorseEngine a_24;
    public static int r_3 = 1;
    public static boolean f_4 = false;
    public static int f_5 = 0;
    public static boolean u_3 = false;
    public static boolean l_4 = false;
    public static boolean t_3 = false;

    // Feeds a key press into the rolling code history and applies a matching cheat code.
    public static final void l(int key) {
        // An unmapped key still advances G_2 and resets one slot, because the switch below returns
        // only after this.
        G_2 = (G_2 + 1) % 8;
        // Slots are reset one per key press in turn, so each holds a sequence that starts at a
        // different press, and a code can match whatever keys came before it.
        z_2[G_2] = 889855;
        for (int i = 0; i < 8; i++) {
            int code;
            switch (key) {
                case -4: code = 12; break;
                case -3: code = 11; break;
                case -2: code = 10; break;
                case -1: code = 9; break;
                case 49: code = 0; break;
                case 50: code = 1; break;
                case 51: code = 2; break;
                case 52: code = 3; break;
                case 53: code = 4; break;
                case 54: code = 5; break;
                case 55: code = 6; break;
                case 56: code = 7; break;
                case 57: code = 8; break;
                default: return;
            }
            // Each slot keeps the last eight key codes as 4-bit digits; the shift drops the oldest
            // and the mask clears bit 29. Example: slot 0x12 and code 3 give 0x123.
            z_2[i] = ((z_2[i] << 4) ^ code) & 0xDFFFFFFF;
            int cells[][];
            switch (z_2[i]) {
                case -751691680:
                    J_2 += 600;
                    break;
                case -751691679:
                    J_2 += 1200;
                    break;
                case -751691678:
                    J_2 += 3000;
                    break;
                case -751691677:
                    J_2 += 6000;
                    break;
                case -751691676:
                    J_2 += 12000;
                    break;
                case -751691675:
                    J_2 += 30000;
                    break;
                case -751691674:
                    J_2 += 60000;
                    break;
                case -751691673:
                    J_2 += 120000;
                    break;
                case -751691672:
                    J_2 += 300000;
                    break;
                case -751478999:
                    w_2[1] -= 24;
                    break;
                case -751478998:
                    w_2[1] += 24;
                    break;
                case -751478997:
                    w_2[0] -= 24;
                    break;
                case -751478996:
                    w_2[0] += 24;
                    break;
                case -550301341:
                    a_23(1999999);
                    break;
                case -550279648:
                    r_3 = 1;
                    break;
                case -550279647:
                    r_3 = 2;
                    break;
                case -550279646:
                    r_3 = 3;
                    break;
                case -550279645:
                    r_3 = 4;
                    break;
                case -550279644:
                    r_3 = 5;
                    break;
                case -550279643:
                    r_3 = 8;
                    break;
                case -550279642:
                    r_3 = 16;
                    break;
                case -550279641:
                    r_3 = 32;
                    break;
                case -550279640:
                    r_3 = 64;
                    break;
                // This code has no effect beyond being recorded in bg and resetting the slots.
                case -550272700:
                    break;
                case 286421842:
                    if ((cells = a_17(5, 9999, -1, true)) != null) {
                        for (int y = 0; y < cells.length; y++) {
                            for (int x = 0; x < 7; x++) {
                                b.b(cells[y], x, 15);
                            }
                        }
                    }
                    break;
                case 323311142:
                    n(123456789);
                    break;
                case 357725010:
                    if ((cells = a_17(5, 9999, -1, false)) != null) {
                        for (int y = 0; y < cells.length; y++) {
                            for (int x = 0; x < 7; x++) {
                                b.b(cells[y], x, 99);
                            }
                        }
                    }
                    break;
                case 373507190:
                    if ((cells = a_17(5, 9999, -1, false)) != null) {
                        for (int y = 0; y < cells.length; y++) {
                            for (int x = 0; x < 10; x++) {
                                b.a(cells[y], x, 99);
                            }
                        }
                    }
                    break;
                case 1144276056:
                    if ((cells = a_17(5, 9999, -1, false)) != null) {
                        for (int y = 0; y < cells.length; y++) {
                            for (int x = 0; x < 10; x++) {
                                b.a(cells[y], x, 0);
                            }
                        }
                    }
                    break;
                default:
                    // No match in this slot, so the next one is tried.
                    continue;
            }
            // On a match, bg records the code and every slot is reset so the same keys cannot fire
            // again; only the first matching slot acts.
            bg = z_2[i];
            for (int k = 0; k < 8; k++) z_2[k] = 889855;
            return;
        }
    }

    public static final void a_22() {
        // Starting balance; p() measures gain from this 1000.
        v_2 = 1000;
        aV = 0;
    }

    public static final void g() {
        // s is filled from storage only while it is null; a missing record leaves a single score
        // of 0.
        if (s == null) t();
        if (s == null) {
            s = new int[1];
            for (int i = 0; i < 1; i++) s[i] = 0;
        }
    }

    public static final void p() {
        g();
        int i = 0;
        // aV counts the gain over the 1000 that a_22 starts with. Example: v_2 of 1500, two
        // objects worth 200 and 300 and one flagged h_2 row give 11000.
        aV = v_2 - 1000;
        // Objects of type 5 count unless they are i_4 or their [18] is 98 or more.
        for (int j = 0; j < 180; j++) if (i_3[j] != null && i_3[j][3] == 5) {
            if (i_4 == null || i_3[j] != i_4) {
                if (i_3[j][18] < 98) {
                    // b.g runs first, so [21] is read after whatever it changes.
                    b.g(i_3[j]);
                    if (i_3[j][21] > P) {
                        a_19 = a_26(i_3[j]);
                        P = i_3[j][21];
                        aU = i_3[j][32];
                    }
                    aV += i_3[j][21];
                }
            }
        }
        // Each of rows 0 to 9 with bit 17 of [1] set adds 10000.
        for (int j = 0; j < 10; j++) if (((h_2[j][1] >> 17) & 1) != 0) aV += 10000;
        for (int j = 0; j < 1; j++) {
            // The record is saved only when the new total beats the stored one.
            if (s[j] < aV) {
                for (int k = 0; k > j; k--) s[k*1+0] = s[(k-1)*1+0];
                s[j*1+0] = aV;
                u();
                return;
            }
        }
    }

    public static final void a_23(int amount) {
        v_2 += amount;
    }

    public static final boolean a_24(int amount) {
        // Spending exactly the whole balance is allowed.
        if (v_2 - amount < 0) return false;
        return true;
    }

    public static final void n(int amount) {
        // Does not check the balance; a_24 does that separately.
        v_2 -= amount;
    }

    // Stores the high score record.
    public static final void u() {
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        try {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            for (int i = 0; i < 1; i++) dos.writeInt(s[i]);
            // If a_19 is null, writeUTF throws and nothing is saved.
            dos.writeUTF(a_19);
            dos.writeInt(P);
            dos.writeInt(aU);
            // The field order must match what t() reads.
            a(bos.toByteArray(), 3);
        } catch (Exception e) {
        } finally {
            try {
                bos.close();
                dos.close();
            } catch (Exception e) {}
        }
    }

    // Loads the high score record, if one exists.
    public static final void t() {
        try {
            // Leaves s untouched when c(3) is false, and g() then fills in a zero.
            if (!c(3)) return;
            byte data[];
            if ((data = a_2(3)).length >= 1) {
                ByteArrayInputStream bis = null;
                DataInputStream dis = null;
                try {
                    bis = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bis);
                    if (s == null) s = new int[1];
                    for (int i = 0; i < 1; i++) s[i] = dis.readInt();
                    a_19 = dis.readUTF();
                    P = dis.readInt();
                    // A read that fails partway keeps the fields already read.
                    aU = dis.readInt();
                } catch (Exception e) {
                } finally {
                    try {
                        bis.close();
                        dis.close();
                    } catch (Exception e) {}
                }
            }
        } catch (Exception e) {}
    }

    public static final void a(DataOutputStream out, int a[], int n) throws Exception {
        // Writes only the first n entries; the matching reader zeroes any beyond.
        for (int i = 0; i < n; i++) out.writeInt(a[i]);
    }

    // Reads n ints and zeroes the rest of the array.
    public static final void a(DataInputStream in, int a[], int n) throws Exception {
        for (int i = 0; i < n; i++) a[i] = in.readInt();
        if (n < a.length) for (int i = n; i < a.length; i++) a[i] = 0;
    }

    public static final void a(DataOutputStream out, short a[]) throws Exception {
        for (int i = 0; i < a.length; i++) out.writeShort(a[i]);
    }

    public static final void a(DataInputStream in, short a[]) throws Exception {
        for (int i = 0; i < a.length; i++) a[i] = in.readShort();
    }

    public static final void a(DataOutputStream out, byte a[]) throws Exception {
        for (int i = 0; i < a.length; i++) out.writeByte(a[i]);
    }

    public static final void a(DataInputStream in, byte a[]) throws Exception {
        for (int i = 0; i < a.length; i++) a[i] = in.readByte();
    }

    // Saves the game state; runs of unsaved objects are stored as a single count.
    public static final void D() {
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        try {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            for (int i = 0; i < 180; i++) {
                int obj[] = i_3[i];
                if (obj != null && (obj[3] == 1 || obj[3] == 2 || obj[3] == 5 || obj[3] == 3)) {
                    dos.writeShort(0);
                    // Objects of these types must hold at least 40 ints; only the first 40 are
                    // kept.
                    a(dos, obj, 40);
                } else {
                    // The count is at least 1 because slot i itself failed the test, so it never
                    // collides with the 0 marker.
                    int count = 0;
                    for (int j = i; j < 180; j++) {
                        obj = i_3[j];
                        if (obj == null || (obj[3] != 1 && obj[3] != 2 && obj[3] != 5 && obj[3] != 3)) count++;
                        else break;
                    }
                    // Example: slots 10 to 14 unstored and 15 stored write 5, then 0 and slot 15;
                    // i jumps from 10 to 14 and the loop moves it to 15.
                    i += count - 1;
                    dos.writeShort((short) count);
                }
            }
            // Everything from here on must keep exactly the order and sizes that h() reads back.
            a(dos, d_4);
            for (int i = 0; i < h_2.length; i++) a(dos, h_2[i], 2);
            for (int i = 0; i < n_2.length; i++) a(dos, n_2[i], 8);
            dos.writeInt(h_3);
            dos.writeInt(aK);
            dos.writeInt(al);
            a(dos, G, 4);
            dos.writeInt(bf);
            dos.writeInt(J_2);
            dos.writeInt(v_2);
            dos.writeInt(aC);
            dos.writeInt(S);
            dos.writeInt(R);
            dos.writeInt(aY);
            a(dos, t, 11);
            for (int i = 0; i < 3; i++) {
                // Linked objects are saved as ids from a_19, with -1 for none.
                if (f_2[i] != null) dos.writeInt(a_19(f_2[i]));
                else dos.writeInt(-1);
            }
            dos.writeBoolean(g_3);
            for (int i = 0; i < 5; i++) {
                if (d_2[i] != null) dos.writeInt(a_19(d_2[i]));
                else dos.writeInt(-1);
            }
            dos.writeBoolean(f_4);
            dos.writeInt(f_5);
            dos.writeInt(as);
            a(dos, x, x.length);
            for (int y = 0; y < k_4.length; y++) a(dos, k_4[y], 3);
            for (int y = 0; y < m_4.length; y++) a(dos, m_4[y], 4);
            dos.writeBoolean(l_4);
            dos.writeBoolean(t_3);
            dos.writeInt(o_2);
            dos.writeInt(aN);
            dos.writeInt(bl);
            dos.writeInt(aB);
            a(dos, B_2, 5);
            a(dos, q_3, 5);
            a(dos, n, 5);
            dos.writeBoolean(p_3);
            // D and a_4 are written without a length, so loading needs arrays of the same length.
            a(dos, D, D.length);
            a(dos, a_4);
            for (int i = 0; i < 3; i++) dos.writeLong(b_9[i]);
            dos.writeInt(ak);
            dos.writeInt(p);
            for (int i = 0; i < 4; i++) a(dos, g_2[i], 10);
            byte arr[] = bos.toByteArray();
            a(arr, 2);
        } catch (Exception e) {
            a_27(21, 4, 59, 99);
        } finally {
            try {
                bos.close();
                dos.close();
            } catch (Exception e) {}
        }
    }

    // Loads the game state written by D().
    public static final void h() {
        try {
            byte data[];
            if ((data = a_2(2)).length >= 1) {
                ByteArrayInputStream bis = null;
                DataInputStream dis = null;
                try {
                    bis = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bis);
                    for (int i = 0; i < 180; i++) {
                        short run;
                        // A zero count marks a stored 40-int object; any other value is a run of
                        // slots that were not stored.
                        if ((run = dis.readShort()) == 0) {
                            i_3[i] = new int[40];
                            a(dis, i_3[i], 40);
                            // A loaded object of type 1 becomes w_2 again.
                            if (i_3[i][3] == 1) w_2 = i_3[i];
                        } else {
                            for (int j = 0; j < run; j++) {
                                // Skipped slots become 4-int placeholders of type 0, not null, so
                                // code reading them after a load must not index past [3].
                                i_3[i + j] = new int[4];
                                i_3[i + j][3] = 0;
                            }
                            // With the loop's own increment, this moves i to the first slot after
                            // the run.
                            i += run - 1;
                        }
                    }
                    a(dis, d_4);
                    for (int i = 0; i < h_2.length; i++) a(dis, h_2[i], 2);
                    for (int i = 0; i < n_2.length; i++) a(dis, n_2[i], 8);
                    h_3 = dis.readInt();
                    aK = dis.readInt();
                    al = dis.readInt();
                    // i_4 is rebuilt from an index into i_3, so this needs the object table, n_2
                    // and h_3 already restored.
                    if (h_3 != -1 && n_2[h_3][3] >= 0) i_4 = i_3[n_2[h_3][3]];
                    a(dis, G, 4);
                    bf = dis.readInt();
                    J_2 = dis.readInt();
                    v_2 = dis.readInt();
                    aC = dis.readInt();
                    S = dis.readInt();
                    R = dis.readInt();
                    aY = dis.readInt();
                    a(dis, t, 11);
                    for (int i = 0; i < 3; i++) {
                        int id;
                        if ((id = dis.readInt()) == -1) f_2[i] = null;
                        else f_2[i] = a_18(id);
                    }
                    g_3 = dis.readBoolean();
                    for (int i = 0; i < 5; i++) {
                        int id;
                        if ((id = dis.readInt()) == -1) d_2[i] = null;
                        else d_2[i] = a_18(id);
                    }
                    f_4 = dis.readBoolean();
                    f_5 = dis.readInt();
                    as = dis.readInt();
                    a(dis, x, x.length);
                    for (int y = 0; y < k_4.length; y++) a(dis, k_4[y], 3);
                    for (int y = 0; y < m_4.length; y++) a(dis, m_4[y], 4);
                    l_4 = dis.readBoolean();
                    t_3 = dis.readBoolean();
                    o_2 = dis.readInt();
                    aN = dis.readInt();
                    bl = dis.readInt();
                    aB = dis.readInt();
                    // Set only once loading gets this far.
                    u_3 = true;
                    a(dis, B_2, 5);
                    a(dis, q_3, 5);
                    a(dis, n, 5);
                    p_3 = dis.readBoolean();
                    // The d_6 text is not saved; it is rebuilt from B_2 and q_3, which must be
                    // read first.
                    for (int i = 0; i < 5; i++) {
                        if (B_2[i] != -1) {
                            d_6[i] = a_5(B_2[i]);
                            if (B_2[i] == 144 && q_3[i] >= 0) {
                                d_6[i] = a(d_6[i], "<horse>", a_26(a_18(q_3[i])));
                            }
                        }
                    }
                    a(dis, D, D.length);
                    a(dis, a_4);
                    for (int i = 0; i < 3; i++) b_9[i] = dis.readLong();
                    ak = dis.readInt();
                    p = dis.readInt();
                    for (int i = 0; i < 4; i++) a(dis, g_2[i], 10);
                } catch (Exception e) {
                    // A failed read keeps the fields already loaded.
                    a_27(21, 4, 57, 99);
                } finally {
                    try {
                        bis.close();
                        dis.close();
                    } catch (Exception e) {}
                }
            }
        } catch (Exception e) {}
    }

    // Randomly places new entries into the given row of the grid.
    public static final void h(int row) {
        for (int col = 0; col < ae; col++) {
            int kind = -1, extra = -1;
            if (col == aT) {
                // The aT column gets an entry only on row 0 and only while rows 1 to 5 below it
                // are empty in bits 8 to 15, so A_2 needs at least six rows.
                if (row == 0 && a(100) < 10 && (A_2[col + ae]>>8&0xFF) == 0 && (A_2[col + 2*ae]>>8&0xFF) == 0
                        && (A_2[col + 3*ae]>>8&0xFF) == 0 && (A_2[col + 4*ae]>>8&0xFF) == 0
                        && (A_2[col + 5*ae]>>8&0xFF) == 0) {
                    kind = a(I.length-1);
                    extra = a(24);
                }
            } else if (col != aT-1 && col != aT+1 && a(100) < 20) {
                kind = a(L.length-1);
            }
            if (kind != -1) {
                // Bits 8 to 15 hold kind + 1 so that 0 means empty; other bits stay. Example: cell
                // 0x05 with kind 2 becomes 0x0305.
                A_2[row*ae+col] = (A_2[row*ae+col] & ~0xFF00) | (((kind+1)&0xFF)<<8);
                if (extra != -1) {
                    // Bits 16 to 23 take extra; with extra 7 the cell above becomes 0x070305.
                    A_2[row*ae+col] = (A_2[row*ae+col] & ~0xFF0000) | ((extra & 0xFF) << 16);
                }
            }
        }
    }
}
