import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class HorseEngine extends MIDlet implements Runnable {
    // screen width and height
    public static int d;
    public static int w;
    public static int[] f = {178, 184, 167, 171, 190};
    public static int[] g = {200, 500, 1000, 2000};
    public static String[][] b_3 = new String[2][];
    public static int[][] b_4 = (int[][]) null;
    public static int as = -1;
    public static int[][] h_2 = new int[11][2];
    public static short[] b_5;
    // current screen program
    public static int[] p_2;
    public static int bi = 0;
    // false while a screen change is in progress
    public static boolean i = false;
    public static Vector a;
    public static int bj;
    public static int[] F = new int[8];
    public static int au = 0;
    public static int[] k_2 = new int[120];
    public static int[] H = new int[40];
    public static int aa;
    public static int B;
    public static int bn;
    public static int bh;
    public static int aG;
    public static int c_3;
    public static int ai;
    public static int bu;
    public static int[] e_2 = new int[10];
    public static int aS = -1;
    public static int[] w_2;
    public static int[][] i_3 = new int[180][];
    public static int[] D;
    public static int[] v;
    public static byte[] a_4;
    public static short[][] b_8;
    public static String[] a_5 = new String[2];
    public static int bs;
    private static int[][] a_6;
    public static final Random a_7 = new Random();
    public static int F_2;
    public static b a_8;
    public static boolean j_2;
    public static int Y;
    public static int m_3 = 0;
    // runtime texts, addressed by ids starting at 512
    public static String[] f_3 = new String[64];
    public static byte[] d_7;
    public static boolean h_4 = true;
    public static int n_3;
    public static int ac;
    public static int bw;
    public static final Font[] a_13 = new Font[3];
    public static boolean r_2;
    // CRC-32 lookup table
    public static int[] c_5 = null;
    public static int Q;
    public static int D_2;
    public static int bt;
    public static int j_3;
    public static int[] s;
    public static String a_19;
    public static int P;
    public static int aU;
    public static int bc = -1;
    public static int l_3;
    public static HorseEngine a_24;

    /**
     * Opens a gap of the given number of two-int slots after the entry at offset.
     *
     * @param array  the old array
     * @param slots  how many parts of size 2 are inserted
     * @param offset the entry after which the gap is opened
     * @return the new array
     */
    public static final int[] a(int[] array, int slots, int offset) {
        // Example: length 6, slots 1, offset 2 gives length 8. Entries 0-3 are copied, 4-5 are
        // left zero and old 4-5 move to 6-7.
        int delta = slots << 1;
        int[] result = new int[array.length + delta];
        offset += 2;
        for (int idx = 0; idx < offset; idx++) {
            result[idx] = array[idx];
        }
        for (int idx = offset; idx < array.length; idx++) {
            result[idx + delta] = array[idx];
        }
        return result;
    }

    public static final int[] a(int[] base, int[] values, int offset) {
        // values holds whole pairs; its length gives the gap size.
        int[] result = a(base, values.length >> 1, offset);
        for (int idx = 0; idx < values.length; idx++) {
            result[offset + 2 + idx] = values[idx];
        }
        return result;
    }

    public static final void v() {
        bj = Integer.MAX_VALUE;
        l_3 = 0;
        if (p_2 != null) {
            // Header: type in bits 23-30 of the first int; item size in bits 0-9 and gap in bits
            // 10-19 of the second.
            int type = p_2[0] >> 23 & 0xff;
            int itemSize = p_2[1] & 0x3ff;
            int itemGap = p_2[1] >> 10 & 0x3ff;
            switch (type) {
                case 1:
                    F[6] = 502;
                    F[7] = 503;
                    F[3] = 500;
                    break;
                case 2:
                    F[6] = 502;
                    F[7] = 503;
                    F[4] = 504;
                    F[5] = 505;
                    F[3] = 500;
                    break;
                default:
                    break;
            }
            // default borders
            bn = 0;
            bh = 0;
            aG = d;
            c_3 = w;
            ai = 0;
            int itemCount = 0;
            int groupStart = -1;
            for (int pos = 2; pos < p_2.length; pos += 2) {
                switch (p_2[pos] & 0xf) {
                    case 1:
                        {
                            int command = p_2[pos] >> 4 & 0xff;
                            int arg1 = p_2[pos + 1] & 0xffff;
                            int arg2 = p_2[pos + 1] >> 16 & 0xffff;
                            int arg3 = p_2[pos] >> 16 & 0xffff;
                            // The handler may replace p_2 with a longer copy holding new pairs
                            // after pos. The loop reads p_2 and its length afresh, so those pairs
                            // are laid out in this same pass. a_4 gives how many further pairs to
                            // skip.
                            a(command, arg1, arg2, arg3, p_2, pos);
                            pos += 2 * a_4(command, arg1, arg2, arg3, p_2, pos);
                            break;
                        }
                    case 11:
                        // Links this closing pair to its group. Bits 4-11 get groupStart, the
                        // position of the last type-10 pair, and that pair gets in bits 14-21 the
                        // item count reached before this one. With bits 24-31 set at case 10, the
                        // group pair holds the item range it spans.
                        p_2[pos] &= ~0xff0;
                        p_2[pos] |= groupStart << 4;
                        p_2[groupStart] &= ~0x3fc000;
                        p_2[groupStart] |= ai << 14;
                        if (type == 2) {
                            break;
                        }
                        // otherwise counted as an item as well
                    case 2:
                    case 3:
                    case 15:
                        ai++;
                        // Items with both bits 21-22 set record their 1-based number in field 0 of
                        // the current trail slot.
                        if ((p_2[pos] >> 21 & 3) == 3) {
                            k_2[6 * au + 0] = ai;
                        }
                        itemCount++;
                        break;
                    case 4:
                        if ((p_2[pos + 1] >> 12 & 3) >= 2) {
                            int alignX = p_2[pos + 1] & 0x7ff;
                            F[p_2[pos] >> 4 & 0xff] = alignX | (p_2[pos] >> 12 & 0x3ff) << 16;
                        }
                        break;
                    case 5:
                        if ((p_2[pos + 1] >> 12 & 3) >= 2) {
                            int value = (p_2[pos + 1] & 0x7ff) - 1;
                            int justify = 0;
                            if ((p_2[pos + 1] >> 11 & 1) == 1) {
                                justify = 2048;
                            }
                            F[p_2[pos] >> 4 & 0xff] = value | 0x400 | justify | (p_2[pos] >> 12 & 0x3ff) << 12
                                    | (p_2[pos] >> 22 & 0x3ff) << 22;
                        }
                        break;
                    case 6:
                        // set borders
                        bn = p_2[pos] >> 14 & 0x3ff;
                        aG = d - (p_2[pos + 1] >> 10 & 0x3ff);
                        bh = p_2[pos] >> 4 & 0x3ff;
                        c_3 = w - (p_2[pos + 1] & 0x3ff);
                        break;
                    case 9:
                        a(a_5(p_2[pos + 1] & 0xffff), a_13[p_2[pos] >> 4 & 0x3f]);
                        break;
                    case 10:
                        // Keeps the low 24 bits and stores the item count reached so far in bits
                        // 24-31.
                        groupStart = pos;
                        p_2[pos] &= 0xffffff;
                        p_2[pos] |= ai << 24;
                        break;
                    default:
                        break;
                }
            }
            if (type == 2) {
                // Example: aG-bn = 200, gap 4, size 36 gives perPage 5, and 12 items give 3 pages
                // (rounded up). itemGap+itemSize must be nonzero and fit at least one item, or a
                // division by zero throws.
                int perPage = (aG - bn) / (itemGap + itemSize);
                int pages = (itemCount + (perPage - 1)) / perPage;
                // perPage goes to bits 20-23 and pages to bits 24-27. Both hold 0-15; larger
                // values spill into neighbouring bits.
                p_2[1] &= ~0xf00000; // bits 20-23
                p_2[1] |= perPage << 20;
                p_2[1] &= 0xf0ffffff; // bits 24-27
                p_2[1] |= pages << 24;
                return;
            }
            // Other types keep the plain item count in bits 24-27, with the same 0-15 range.
            p_2[1] &= 0xf0ffffff; // bits 24-27
            p_2[1] |= itemCount << 24;
        }
    }

    /**
     * Starts a screen program.
     *
     * @param program positions of controls
     */
    public static final void a(int[] program) {
        B();
        // move forward within the trail only if the new state differs from the current one
        if (k_2[6 * au + 1] != F_2 || k_2[6 * au + 2] != Y || k_2[6 * au + 3] != bi) {
            // check for initial state
            if (k_2[6 * au + 1] != 0 || k_2[6 * au + 2] != 0 || k_2[6 * au + 3] != 0) {
                // k_2 is a ring of 20 slots of six ints: marked item, screen, level, mode. After
                // slot 19 it wraps to 0 and overwrites the oldest. A slot still all zero is reused
                // instead of advancing.
                au = (au + 1 + 20) % 20;
            }
            s();
            k_2[6 * au + 1] = F_2;
            k_2[6 * au + 2] = Y;
            k_2[6 * au + 3] = bi;
        }
        p_2 = program;
        v();
    }

    /**
     * Dispatches a screen change to the matching program.
     */
    public static final boolean a(int screen, int level, int mode) {
        // Without a program table nothing is dispatched.
        if (a_6 == null) {
            return false;
        }
        // h_4 is reset on every dispatch and cleared only by the modes below, after they set text
        // 512.
        h_4 = true;
        switch (mode) {
            case 107:
                if (bc < h_2.length) {
                    String text = new StringBuffer().append(a_5(135)).append(" ").append(bc + 1).append(": ").toString();
                    if (D[h_2[bc][0]] >= 0) {
                        text = new StringBuffer().append(text).append(a_26(i_3[D[h_2[bc][0]]])).toString();
                    }
                    a(512, text);
                }
                break;
            case 110:
            case 115:
            case 121:
            case 125:
            case 128:
                {
                    String text;
                    // b_4 takes precedence. Otherwise text 137 is used unless w_2[11] is 1, 3 or
                    // 7.
                    if (b_4 != null) {
                        text = a_26(b_4[as]);
                    } else if (w_2[11] != 1 && w_2[11] != 3 && w_2[11] != 7) {
                        text = a_5(137);
                    } else {
                        text = a_26(i_3[as]);
                    }
                    a(512, text);
                    h_4 = false;
                    break;
                }
            default:
                break;
        }
        int length = a_6.length;
        int idx = 0;
        while (idx < length) {
            int[] entry;
            // An entry matches when each field equals the request or is a wildcard: screen+1 in
            // bits 7-14 (0 = any), level-200 in bits 0-6 (0 = any), mode in bits 15-22 (0 = any).
            // The first match in a_6 wins, so order there matters.
            if ((entry = a_6[idx]) == null || (entry[0] >> 7 & 0xff) - 1 != screen && (entry[0] >> 7 & 0xff) - 1 != -1
                    || (entry[0] & 0x7f) + 200 != level && (entry[0] & 0x7f) + 200 != 200
                    || (entry[0] >> 15 & 0xff) != mode && (entry[0] >> 15 & 0xff) != 0) {
                idx++;
                continue;
            }
            // avoid restarting the same program
            if (entry != p_2) {
                a(entry);
                return true;
            }
            return false;
        }
        // Nothing matched, so the running program is stopped and a change is reported.
        if (p_2 != null) {
            a((int[]) null);
            return true;
        }
        return false;
    }

    public static final void f(int value) {
        // e_2 is a stack of 10 with aS as top. Pushes onto a full stack are dropped.
        if (aS < 9) {
            aS++;
            e_2[aS] = value;
        }
    }

    public static final void a(int command, int arg1, int arg2, int arg3, int[] layout, int pos) {
        switch (command) {
            case 2:
                a(new StringBuffer().append("(c) 2006,\n").append(a_5(370)).append("\n").append(a_5(4)).append("\nv. ")
                        .append(a_24.getAppProperty("MIDlet-Version")).append("\n").append(a_5(371)).toString(),
                        a_13[1]);
                return;
            case 4:
                {
                    int total = 0;
                    int all = 1;
                    // Reads up to three indices and stops at the first outside 0-4. Example: args
                    // 0, 3, 9 with d_7[0]=1 and d_7[3]=0 give all=3 and total=1, so items=2.
                    for (int idx = 0; idx < 3; idx++) {
                        int value;
                        if (idx == 0) {
                            value = arg1;
                        } else if (idx == 1) {
                            value = arg2;
                        } else {
                            value = arg3;
                        }
                        if (value >= 5 || value < 0) {
                            break;
                        }
                        all++;
                        if (d_7[value] == 1) {
                            total = idx + 1;
                        }
                    }
                    int items = all - total;
                    // Written only when the following pair exists and is a type-10 group.
                    // Otherwise the command ends here without reaching b.
                    if (pos + 3 < layout.length && (layout[pos + 2] & 0xf) == 10) {
                        layout[pos + 2] &= ~0xff0;
                        layout[pos + 2] |= items << 4;
                        return;
                    }
                    break;
                }
            case 5:
                {
                    String text;
                    a(text = new StringBuffer().append(b(198)).append(", ").append(b(204)).append(": ").append(b(38))
                            .append("\n\n").append(b(199)).append(", ").append(b(209)).append(": ").append(b(41))
                            .append("\n\n").append(b(200)).append(", ").append(b(202)).append(": ").append(b(45))
                            .append("\n\n").append(b(197)).append(", ").append(b(206)).append(": ").append(b(34))
                            .append("\n\n").append(b(203)).append(": ").append(b(46)).append("\n\n").append(b(208))
                            .append(": ").append(b(47)).append("\n\n").append(b(205)).append(": ").append(b(35))
                            .append("\n\n").append(b(210)).append(": ").append(b(36)).append("\n\n").append(b(196))
                            .append(", ").append(b(207)).append(": ").append(b(42)).append("/ ").append(b(39))
                            .append("\n\n").append(b(201)).append(": ").append(b(40)).append("\n\n").append(b(214))
                            .append(": ").append(b(270)).append("/ ").append(b(42)).append("\n\n").append(b(215))
                            .append(": ").append(b(29)).append("\n").toString(), a_13[1]);
                    return;
                }
            case 6:
                {
                    g();
                    int filled;
                    // Only s[0] is checked. When it is not positive, only the single {25, 250}
                    // pair is inserted.
                    for (filled = 0; filled < 1 && s[filled] > 0; filled++) {}
                    if (filled <= 0) {
                        int[] entry = {25, 250};
                        p_2 = a(p_2, entry, pos);
                        return;
                    }
                    a(513, new StringBuffer().append("\n").append(a_5(132)).append("\n").append(a_5(242)).append(": ")
                            .append(a_19).append("\n").append(a_5(155)).append(": ").append(Integer.toString(P))
                            .append("\u20ac").append("\n").append(a_5(238)).append(": ").append(Integer.toString(aU))
                            .append("\u20ac").toString());
                    int[] summary = {25, 513};
                    p_2 = a(p_2, summary, pos);
                    a(512, new StringBuffer().append(a_5(133)).append(" ").append(Integer.toString(s[0]))
                            .append("\u20ac").toString());
                    int[] first = {25, 512};
                    // Each insert lands right after pos, so this pair, inserted last, ends up
                    // ahead of the 513 pair: text 512 comes first, then 513.
                    p_2 = a(p_2, first, pos);
                    return;
                }
            default:
                b(command, arg1, arg2, arg3, layout, pos);
                break;
        }
    }

    public static final int a_4(int command, int arg1, int arg2, int arg3, int[] layout, int pos) {
        return b_8(command, arg1, arg2, arg3, layout, pos);
    }

    public static final boolean b(int arg0, int arg1, int arg2, int arg3, int arg4, int[] layout, int pos) {
        return a(arg0, arg1, arg2, arg3, arg4, layout, pos);
    }

    public final void startApp() {
        if (a_8 == null) {
            a_8 = new b(this);
        }
        if (a_8 != null) {
            Display.getDisplay(this).setCurrent(a_8);
            // The previous size is saved in bt and j_3 before d and w take the new one.
            Q = 0;
            D_2 = 0;
            bt = d;
            j_3 = w;
            d = a_8.getWidth();
            w = a_8.getHeight();
            a_8.a(true, true);
            // A screen of -1 starts screen 1.
            if (F_2 == -1) {
                g(1);
            }
        }
    }

    public final void pauseApp() {}

    public final void destroyApp(boolean unconditional) {
        i();
        notifyDestroyed();
    }

    public static final void g(int screen) {
        a(screen, false);
    }

    public static final void a(int screen, boolean keep) {
        // Level 200 and mode 0 mean keep the current level and mode.
        a(screen, 200, 0, keep);
    }

    public static final void a(int screen, int level, int mode, boolean keep) {
        b(screen, level, mode, keep, true);
    }

    public static final void b(int screen, int level, int mode, boolean keep, boolean move) {
        // lock drawing while the screen changes
        HorseEngine.i = false;
        n_3 = screen;
        ac = level;
        bw = mode;
        j_2 = keep;
        m_3 = 0;
        boolean changed = false;
        // A screen of -1 keeps the current screen. d() runs only when the screen really changes,
        // and only after the dispatch.
        if (n_3 != F_2 && n_3 != -1) {
            changed = true;
            F_2 = n_3;
        }
        // Level 200 and mode 0 keep the current values.
        if (ac != 200) {
            Y = ac;
        }
        if (bw != 0) {
            bi = bw;
        }
        a(F_2, Y, bi);
        if (changed) {
            d();
        }
        HorseEngine.i = true;
    }

    /**
     * Sets a runtime text.
     */
    public static final void a(int id, String text) {
        // Ids below 512 also land directly at slot id. f_3 has 64 slots, so runtime ids run
        // 512-575.
        if (id >= 512) {
            id -= 512;
        }
        f_3[id] = text;
    }

    /**
     * Returns a language text below id 512, a runtime text otherwise.
     */
    public static final String a_5(int id) {
        if (id < 512) {
            return b(id);
        }
        return f_3[id - 512];
    }

    public static final void a_6(DataInputStream stream) {
        for (int idx = 0; idx < 3; idx++) {
            try {
                // Each font reads face, style and size bytes. Any failure, including end of
                // stream, falls back to the default font for that font alone.
                a_13[idx] = Font.getFont(stream.read(), stream.read(), stream.read());
            } catch (Exception e) {
                a_13[idx] = Font.getDefaultFont();
            }
        }
    }

    /**
     * Draws a string, with a shadow where required.
     */
    public static final void a(Graphics graphics, String text, int x, int y, int anchor, int drawId, int color) {
        if (text == null) {
            return;
        }
        // A 1 px shadow is drawn when r_2 is set and always on screen 2.
        if (r_2 || F_2 == 2) {
            if (F_2 == 2) {
                graphics.setColor(6118749);
            } else {
                graphics.setColor(0);
            }
            graphics.drawString(text, x + 1, y + 1 + 0, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y + 0, anchor);
    }

    /**
     * Draws a string inside a box, scrolling it when it is wider than the box.
     */
    public static final void a(Graphics graphics, String text, int left, int right, int top, int bottom, int color,
            boolean scroll, int anchor) {
        if (text == null) {
            return;
        }
        // Texts over 50 characters are not drawn.
        if (text.length() > 50) {
            return;
        }
        int width = right - left;
        int height = bottom - top;
        int textWidth = graphics.getFont().stringWidth(text);
        int offset;
        if (textWidth > width && scroll) {
            graphics.setClip(left, top, width, height);
            // H keeps one scroll offset per call, indexed by aa in call order. Boxes must
            // therefore be drawn in the same order every frame, at most 40 between resets.
            offset = H[aa];
            // Advances 5 px per call. Past the text's end it restarts at -25, so the text
            // re-enters 25 px inside the box.
            offset += 5;
            if (offset > textWidth) {
                offset = -25;
            }
            anchor = 4;
        } else {
            if (F_2 == 2) {
                graphics.setClip(left, top, width, height);
            }
            if (anchor == 4) {
                offset = 0;
            } else if (anchor == 8) {
                offset = -width;
            } else {
                // Centred: -width>>1 rounds down, so width 5 puts x at left+3.
                offset = -width >> 1;
            }
        }
        int flags = anchor | 0x10;
        a(graphics, text, left - offset, top, flags, bu, color);
        // second copy that follows the first one while scrolling
        if (textWidth + 25 - offset < width && textWidth > width && scroll) {
            a(graphics, text, left + textWidth + 25 - offset, top, flags, bu, color);
        }
        H[aa] = offset;
        aa++;
        // Restores the clip to the full width and to the height minus b_5[30].
        graphics.setClip(0, 0, d, w - b_5[30] - 0);
    }

    // checks the PNG signature
    private static final boolean a(byte[] data) {
        boolean result = true;
        byte[] signature = {-119, 80, 78, 71, 13, 10, 26, 10};
        for (int idx = 0; idx < 8; idx++) {
            if (signature[idx] != data[idx]) {
                result = false;
            }
        }
        return result;
    }

    // reads a big-endian chunk length, negative values become 0
    private static final int a_7(byte[] data, int offset) {
        int value;
        // (b+256)%256 turns a signed byte into 0-255. A length with the top bit set reads as 0.
        if ((value = (data[offset + 0] + 256) % 256 << 24 | (data[offset + 1] + 256) % 256 << 16
                | (data[offset + 2] + 256) % 256 << 8 | (data[offset + 3] + 256) % 256) < 0) {
            value = 0;
        }
        return value;
    }

    // checks for chunk type "PLTE", ignoring case
    private static final boolean a_8(byte[] data, int offset) {
        // Clearing 0x20 folds ASCII lowercase letters to uppercase.
        if ((data[offset + 4 + 0] & ~0x20) != 80) {
            return false;
        }
        if ((data[offset + 4 + 1] & ~0x20) != 76) {
            return false;
        }
        if ((data[offset + 4 + 2] & ~0x20) != 84) {
            return false;
        }
        if ((data[offset + 4 + 3] & ~0x20) != 69) {
            return false;
        }
        return true;
    }

    // CRC-32 of a byte range
    private static final int a(byte[] data, int start, int length) {
        // The table is built on first use, with the reflected polynomial PNG uses.
        if (c_5 == null) {
            c_5 = new int[256];
            for (int n = 0; n < 256; n++) {
                int crc = n;
                for (int bit = 0; bit < 8; bit++) {
                    if ((crc & 1) == 1) {
                        crc = 0xedb88320 ^ crc >>> 1;
                    } else {
                        crc >>>= 1;
                    }
                }
                c_5[n] = crc;
            }
        }
        // Starts at all ones and is complemented at the end, as PNG CRC-32 requires.
        int crc = -1;
        for (int idx = start; idx < start + length; idx++) {
            crc = c_5[(crc ^ data[idx]) & 0xff] ^ crc >>> 8;
        }
        return ~crc;
    }

    // compares the stored chunk CRC with the computed one (chunk type included)
    private static final boolean b(byte[] data, int offset) {
        int chunkLength = a_7(data, offset);
        // The stored CRC follows the 4 length bytes, 4 type bytes and the data.
        if (((data[offset + 8 + chunkLength + 0] + 256) % 256 << 24 | (data[offset + 8 + chunkLength + 1] + 256) % 256 << 16
                | (data[offset + 8 + chunkLength + 2] + 256) % 256 << 8
                | (data[offset + 8 + chunkLength + 3] + 256) % 256) == a(data, offset + 4, chunkLength + 4)) {
            return true;
        }
        return false;
    }

    // recomputes and stores the chunk CRC
    private static final void b_3(byte[] data, int offset) {
        int chunkLength = (data[offset + 0] + 256) % 256 << 24 | (data[offset + 1] + 256) % 256 << 16
                | (data[offset + 2] + 256) % 256 << 8 | (data[offset + 3] + 256) % 256;
        int crc = a(data, offset + 4, chunkLength + 4);
        data[offset + 8 + chunkLength + 0] = (byte) (crc >>> 24 & 0xff);
        data[offset + 8 + chunkLength + 1] = (byte) (crc >>> 16 & 0xff);
        data[offset + 8 + chunkLength + 2] = (byte) (crc >>> 8 & 0xff);
        data[offset + 8 + chunkLength + 3] = (byte) (crc >>> 0 & 0xff);
    }

    /**
     * Creates an image from PNG data, replacing palette colors first.
     */
    public static final Image a(byte[] data, int length, int palette, int[] fromColors, int[] toColors) {
        try {
            if (!a(data)) {
                return null;
            }
            int chunkLength;
            // skip the signature, then walk the chunks
            for (int pos = 8; pos < length; pos += chunkLength + 12) {
                // The palette changes only in chunks of positive length whose stored CRC matched
                // and whose type is PLTE. data is edited in place.
                if ((chunkLength = a_7(data, pos)) > 0 && b(data, pos) && a_8(data, pos)) {
                    a(data, pos + 8, chunkLength, palette, fromColors, toColors);
                    // The edited chunk needs a matching CRC to stay a valid PNG chunk.
                    b_3(data, pos);
                }
            }
            return Image.createImage(data, 0, length);
        } catch (Exception e) {
            return null;
        }
    }

    // replaces RGB palette entries matching fromColors by the colors of the given palette
    private static final void a(byte[] data, int start, int length, int palette, int[] fromColors, int[] toColors) {
        try {
            for (int pos = start; pos < start + length; pos += 3) {
                boolean found = false;
                for (int idx = 0; idx < fromColors.length; idx++) {
                    // found stops matching after the first replacement, so a new color is not
                    // matched again by a later fromColors entry.
                    if (!found && (data[pos + 0] & 0xff) == (fromColors[idx] >> 16 & 0xff)
                            && (data[pos + 1] & 0xff) == (fromColors[idx] >> 8 & 0xff)
                            && (data[pos + 2] & 0xff) == (fromColors[idx] >> 0 & 0xff)) {
                        // toColors holds one block of fromColors.length colors per palette.
                        // Example: 4 colors, palette 2, idx 1 reads toColors[9].
                        int target = fromColors.length * palette + idx;
                        found = true;
                        data[pos + 0] = (byte) (toColors[target] >> 16 & 0xff);
                        data[pos + 1] = (byte) (toColors[target] >> 8 & 0xff);
                        data[pos + 2] = (byte) (toColors[target] >> 0 & 0xff);
                    }
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
}
