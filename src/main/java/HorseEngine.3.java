import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class HorseEngine extends MIDlet implements Runnable {
    public static int d;
    public static int w;
    public static int[] o = {377, 80, 79, 82};
    public static String[] c = new String[2];
    public static boolean m = false;
    public static int[][] b_4 = null;
    public static int[] r = {220, 70};
    public static int[] x = new int[8];
    // Sprite palettes
    public static final int[][] l = {{14054912, 5841665, 9849600, 7812864, 16097820, 1573376, 15699218, 16770092,
            3674624, 11886849, 13210378, 16369437, 16772212, 15184917, 16774841, 16711935}};
    public static short[] b_5;
    public static boolean i = false;
    public static Vector a;
    public static int[][] i_3 = new int[180][];  // up to 180 objects
    public static int[] D;
    public static int[] l_2;
    public static int[] j;
    public static int T;
    public static int K;
    public static int k_3;
    public static int x_2;
    public static int U;
    public static int aR;
    public static int bs;
    public static int bq;
    public static int[] E;
    public static int u_2;
    public static int ar;
    public static int t_2;
    public static int E_2;
    public static int aZ;
    public static int aQ;
    public static int be;
    public static int bk;
    private static int aI = 0;
    private static int aq = 0;
    public static long[] b_9 = new long[3];
    public static Graphics a_9;
    public static int m_3 = 0;
    public static byte a_10 = 0;
    public static String[][] a_11 = null;
    public static Image[] a_14 = new Image[71];
    public static boolean[] a_15 = new boolean[71];
    public static int Q;
    public static int D_2;
    public static int bt;
    public static int j_3;
    public static byte[] b_11 = new byte[71];
    public static short[] c_6 = new short[71];
    public static short[] a_16 = new short[71];
    public static Image a_17;
    public static Graphics b_12;
    public static int aW;
    public static int az;
    public static int ah;
    public static int ax;
    public static int a_18;
    public static int e_3;
    public static int W;
    public static int Z;
    private static int N;
    private static int ab;
    private static int bp;
    private static int aF;
    private static int O;
    private static int aD;
    public static int bg;
    public static int[] s;
    public static boolean n_4;
    public static Class a_23;

    /**
     * Big-endian 16-bit count, then that many 16-bit values. Masking stops sign extension, so
     * bytes 0x01 0x02 give 258.
     */
    public static final short[] a(InputStream stream) throws Exception {
        byte[] buf = new byte[2];
        stream.read(buf, 0, 2);
        short count = (short) (buf[0] << 8 & 0xFF00 | buf[1] & 255);

        short[] shorts = new short[count];
        for (int i = 0; i < count; i++) {
            stream.read(buf, 0, 2);
            shorts[i] = (short) (buf[0] << 8 & 0xFF00 | buf[1] & 255);
        }

        return shorts;
    }

    /**
     * Inclusive range. Indices outside 0..70 are skipped, and nothing is marked unless start <
     * end.
     */
    public static final void d(int start, int end) {
        if (start < end) {
            while (start <= end) {
                if (start >= 0 && start < 71) {
                    a_15[start] = true;
                }
                start++;
            }
        }
    }

    /**
     * Resource "/i" is a length table followed by image blobs in that order. Each blob goes to
     * every b_5 slot whose +1 field names it. Per-entry exceptions are swallowed so one bad image
     * does not stop the rest.
     */
    public static final void w() {
        InputStream stream = null;
        try {
            stream = a_23.getResourceAsStream("/i");
            if (stream != null) {
                short[] lengths = a(stream);

                for (int entry = 0; entry < lengths.length; entry++) {
                    try {
                        short imgLen;
                        if ((imgLen = lengths[entry]) > 0) {
                            byte[] data = new byte[imgLen];
                            stream.read(data, 0, imgLen);

                            for (int slot = 0; slot < 71; slot++) {
                                if (b_5[slot * 9 + 1] == entry) {
                                    short imgIndex = b_5[slot * 9 + 0];
                                    // Scanning for this blob stops at the first matching slot
                                    // whose image is not marked in a_15.
                                    if (!a_15[imgIndex]) break;

                                    if (a_14[imgIndex] == null) {
                                        if (b_5[slot * 9 + 6] >= 0) {
                                            // recolour from palette row b_5[+6], variant b_5[+7]
                                            int[] rgb = l[b_5[slot * 9 + 6]];
                                            int[] realRgb = new int[rgb.length];
                                            // The variant row starts at rgb.length * variant, so
                                            // variant 2 of a 16-colour palette starts at 32.
                                            System.arraycopy(HorseEngine.e[b_5[slot * 9 + 6]],
                                                    rgb.length * b_5[slot * 9 + 7], realRgb, 0, rgb.length);

                                            byte[] rawData = new byte[imgLen];
                                            System.arraycopy(data, 0, rawData, 0, imgLen);
                                            a_14[imgIndex] = a(rawData, imgLen, 0, rgb, realRgb);
                                            System.gc();
                                        } else {
                                            a_14[imgIndex] = Image.createImage(data, 0, imgLen);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    // Progress runs 0..49; with 10 entries, entry 5 gives 25.
                    m_3 = entry * 50 / lengths.length;
                    Thread.yield();
                }
            }
        } catch (Exception ignored) {
        } finally {
            try {
                // A missing resource leaves stream null, and the resulting exception here is
                // swallowed.
                stream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Clip is the rectangle intersected with the window Q, D_2, bt, j_3. Window 0,0,100,100 and
     * rect 90,10,20,5 give 90,10,10,5.
     */
    public static final void a(Graphics g, int x, int y, int width, int height) {
        int x1 = x > Q ? x : Q;
        int y1 = y > D_2 ? y : D_2;
        int x2 = Q + bt < x + width ? Q + bt : x + width;
        int y2 = D_2 + j_3 < y + height ? D_2 + j_3 : y + height;

        g.setClip(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Frames sit in a grid on one sheet. A 48 px wide sheet with 16 px frames has 3 columns, so
     * frame 4 is column 1, row 1. The sheet is drawn shifted so that cell lands at (x, y), and
     * only the clip limits drawing to it.
     */
    public static final void c(Graphics g, int frameId, int clipMode, int clipExtra, int scaleH, int scaleV) {
        int base = frameId * 9;
        Image img = a_14[b_5[base + 0]];

        if (img != null) {
            short frameW = b_5[base + 2];
            short frameH = b_5[base + 3];
            // At least one column and row, so a frame larger than its image does not cause
            // division by zero.
            int cols = img.getWidth() / frameW;
            if (cols < 1) cols = 1;
            int rows = img.getHeight() / frameH;
            if (rows < 1) rows = 1;

            int x = c_6[frameId] + b_5[base + 4];
            int y = a_16[frameId] + b_5[base + 5];
            int col = b_11[frameId] % cols;
            int row = (b_11[frameId] / cols) % rows;

            // Modes 1-4 keep the left, right, top or bottom half plus clipExtra. Any other mode
            // keeps the current clip, so the whole sheet may show.
            switch (clipMode) {
                case 0:
                    a(g, x, y, frameW * scaleH, frameH * scaleV);
                    break;
                case 1:
                    a(g, x, y, (frameW >> 1) + clipExtra, frameH * scaleV);
                    break;
                case 2:
                    a(g, x + (frameW >> 1) - clipExtra, y, (frameW >> 1) + clipExtra, frameH * scaleV);
                    break;
                case 3:
                    a(g, x, y, frameW * scaleH, (frameH >> 1) + clipExtra);
                    break;
                case 4:
                    a(g, x, y + (frameH >> 1) - clipExtra, frameW * scaleH, (frameH >> 1) + clipExtra);
                    break;
                default:
                    break;
            }

            // draw and crop
            g.drawImage(img, x - col * frameW, y - row * frameH, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Buffer is two 12 px cells larger than the screen each way; d = 240 gives 22 columns, 264 px.
     */
    public static final void r() {
        aW = d / 12 + 2;
        az = w / 12 + 2;
        a_17 = Image.createImage(12 * aW, 12 * az);
        b_12 = a_17.getGraphics();
        W = a_17.getWidth();
        Z = a_17.getHeight();
    }

    /**
     * The buffer wraps, so with aW 22, column 25 lands at buffer column 3. The -1 passed as row
     * and dstY is undone by the callee, which draws row y+1 at dstY+12.
     */
    public static final void m(int column) {
        int dstX = column % aW;

        for (int cell = 0; cell < az; cell++) {
            int gridY = cell + aF;
            int dstY = gridY % az;

            if (column < T && gridY < K) {
                a(b_12, column, gridY - 1, dstX * 12, (dstY - 1) * 12, true);
            }
        }
    }

    public static final void s(int row) {
        int dstY = row % az;

        for (int cell = 0; cell < aW; cell++) {
            int gridX = cell + bp;
            int dstX = gridX % aW;

            if (gridX < T && row < K) {
                a(b_12, gridX, row - 1, dstX * 12, (dstY - 1) * 12, true);
            }
        }
    }

    public static final void x() {
        Q = 0;
        D_2 = 0;
        bt = W;
        j_3 = Z;
        b_12.setClip(0, 0, W, Z);
        ah = bp / aW * aW;
        ax = aF / az * az;

        for (int i = 0; i < aW; i++) {
            m(bp + i);
        }

    }

    public static final void m() {
        Q = 0;
        D_2 = 0;
        bt = W;
        j_3 = Z;
        b_12.setClip(0, 0, W, Z);
        ah = bp / aW * aW;
        ax = aF / az * az;
        int deltaX = bp - a_18 < 0 ? -(bp - a_18) : bp - a_18;
        int deltaY = aF - e_3 < 0 ? -(aF - e_3) : aF - e_3;
        // scrolled by one cell: redraw only the uncovered column or row
        if (deltaX <= 1 && deltaY <= 1 && (deltaX <= 0 || deltaY <= 0)) {
            if (bp < a_18) {
                m(bp);
            }

            if (bp > a_18) {
                m(bp + aW - 1);
            }

            if (aF < e_3) {
                s(aF);
            }

            if (aF > e_3) {
                s(aF + az - 1);
            }
        } else {
            x();
        }

        a_18 = bp;
        e_3 = aF;
    }

    public static final void o() {
        for (int i = 0; i < k_3; i++) {
            b.a(i, false);
        }

        for (int i = 0; i < D.length; i++) {
            D[i] = -1;
        }

    }

    /**
     * Off-map points, the top row and type 1 give false. Type 7 is true only right of a cell's
     * midpoint, type 5 only left of it. For x = 30 the cell starts at 24, so type 7 gives false.
     */
    public static final boolean a(int x, int y, int[] unused) {
        if (x > 0 && y - 12 > 0 && x < T * 12 && y < K * 12) {
            int tileType = l_2[y / 12 * T + x / 12] & 15;
            if (tileType == 7) {
                if (x > x / 12 * 12 + 6) {
                    return true;
                } else {
                    return false;
                }
            } else if (tileType == 5) {
                if (x < x / 12 * 12 + 6) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return tileType == 1 ? false : true;
            }
        } else {
            return false;
        }
    }

    /**
     * First type-4 object whose box, offset by its position, contains the point with inclusive
     * edges; -1 if none.
     */
    public static final int a_9(int x, int y, int[] unused) {
        for (int i = 0; i < 180; i++) {
            if (i_3[i] != null && i_3[i][3] == 4 && x >= i_3[i][7] + i_3[i][0] && x <= i_3[i][9] + i_3[i][0] && y >= i_3[i][8] + i_3[i][1] && y <= i_3[i][10] + i_3[i][1]) {
                return i;
            }
        }

        return -1;
    }

    public static final void r(int index) {
        if ((j[index] & 1) == 0) {
            j[index] |= 1;
        }

    }

    public static final boolean b_4(int index) {
        return (j[index] & 1) != 0 ? true : false;
    }

    /**
     * Top 6 bits of b_9[index] hold a counter that drops by one, while the low part shifts right 2
     * and keeps 24 bits; a counter of 5 becomes 4, and a counter of 0 wraps to 63 because -1
     * shifted left 58 fills all six bits. obj[15] must be 0..2.
     */
    public static final void b(int[] obj) {
        int index = obj[15];
        long temp = (b_9[index] >>> 58) - 1L;
        b_9[index] = b_9[index] >>> 2;
        b_9[index] &= 16777215L;
        b_9[index] |= temp << 58;
    }

    public static final boolean a_10(int x, int y, int otherX, int otherY) {
        if (y / 12 * T + x / 12 == otherY / 12 * T + otherX / 12) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null is ignored; otherwise the camera follows target directly.
     */
    public static final void e(int[] target) {
        if (target != null) {
            E = target;
            bq = 1;
        }

    }

    /**
     * Clamps the centre to aI..T*12-aI. With T = 20 and aI = 60, x = 30 becomes 60 and x = 250
     * becomes 180.
     */
    public static final void a_11(int x, int y) {
        if (x > aI && x < T * 12 - aI) {
            x_2 = x;
        } else {
            x_2 = x <= aI ? aI : T * 12 - aI;
        }

        if (y > aq && y < K * 12 - aq) {
            U = y;
        } else {
            U = y <= aq ? aq : K * 12 - aq;
        }

    }

    public static final void d(int[] pos) {
        a_11(pos[0], pos[1]);
    }

    /**
     * Mode 1 snaps to E. Mode 2 stores E as the goal and falls into mode 3, which eases toward it.
     * The step ramps up to 6 px and is halved within 20 px. Within 2 px it snaps. From 100 toward
     * 150 at full speed the next x is 106.
     */
    public static final void j() {
        be = x_2;
        bk = U;
        if (!n_4) {
            switch (bq) {
                case 1:
                    d(E);
                    break;
                case 2:
                    u_2 = E[0];
                    ar = E[1];
                    // falls through
                case 3:
                    if (t_2 < 6) {
                        t_2++;
                    }

                    E_2 = 1;
                    if ((x_2 - u_2 < 0 ? -(x_2 - u_2) : x_2 - u_2) <= 2) {
                        aZ = u_2;
                    } else {
                        if ((x_2 - u_2 < 0 ? -(x_2 - u_2) : x_2 - u_2) <= 20) {
                            E_2 = 2;
                        }

                        // The division of the difference by its absolute value is just its sign,
                        // plus or minus 1.
                        aZ = x_2 - t_2 / E_2 * ((x_2 - u_2) / (x_2 - u_2 < 0 ? -(x_2 - u_2) : x_2 - u_2));
                    }

                    E_2 = 1;
                    if ((U - ar < 0 ? -(U - ar) : U - ar) <= 2) {
                        aQ = ar;
                    } else {
                        if ((U - ar < 0 ? -(U - ar) : U - ar) <= 20) {
                            E_2 = 2;
                        }

                        aQ = U - t_2 / E_2 * ((U - ar) / (U - ar < 0 ? -(U - ar) : U - ar));
                    }

                    a_11(aZ, aQ);
                    break;
                default:
                    break;
            }

            // Mode 2 ends once the goal is within 2 px on both axes or the clamped position
            // stopped moving.
            if (((aZ - u_2 < 0 ? -(aZ - u_2) : aZ - u_2) <= 2 && (aQ - ar < 0 ? -(aQ - ar) : aQ - ar) <= 2 || x_2 == be && U == bk) && bq == 2) {
                bq = 1;
            }
        }

        O = x_2 - aI;
        aD = U - aq;
        bp = O / 12;
        aF = aD / 12;
        // x_2 - O equals aI, so N is aR - aI less the sub-cell remainder O % 12.
        N = aR - (x_2 - O) - O % 12;
        ab = bs - (U - aD) - aD % 12;
    }

    private static final void a(Graphics g, int index, int layer, int drawX, int drawY, int clipMode, int clipExtra) {
        // each layer holds a 7-bit frame number above the 4-bit tile type
        b_11[0] = (byte) ((l_2[index] >>> (layer - 1) * 7 + 4 & 127) - 1);
        c_6[0] = (short) drawX;
        a_16[0] = (short) drawY;
        c(g, 0, clipMode, clipExtra, 1, 1);
    }

    private static final void a(Graphics g, int index, int drawX, int drawY, int clipMode, int clipExtra) {
        a(g, index, 4, drawX, drawY, clipMode, clipExtra);
    }

    private static final void a(Graphics g, int x, int y, int dstX, int dstY, boolean shouldDraw) {
        if (y < K - 1) {
            if (y >= K - 2 || shouldDraw || (l_2[(y + 2) * T + x] & 15) != 1 || x > 0 && (l_2[(y + 2) * T + (x - 1)] & 15 & 1) == 0 || x < T - 1 && (l_2[(y + 2) * T + (x + 1)] & 15 & 1) == 0) {
                a(g, (y + 1) * T + x, dstX, dstY + 12, 0, 0);
            }
        }

    }

    /**
     * Layer-1 frame drawn two frames tall.
     */
    private static final void b(Graphics g, int index, int drawX, int drawY, int clipMode, int clipExtra) {
        b_11[0] = (byte) ((l_2[index] >>> 4 & 127) - 1);
        c_6[0] = (short) drawX;
        a_16[0] = (short) drawY;
        c(g, 0, clipMode, clipExtra, 1, 2);
    }

    /**
     * tileType indexes the j flags. Frames 13 and 14 only apply from type 4 up, and type 3 skips
     * frame 15.
     */
    private static final void a(Graphics g, int x, int y, int tileType) {
        int frame = 14;
        if (!b_4(tileType)) {
            frame = 13;
        }

        if (tileType < 4) {
            int index = b_4(tileType) ? 11 : 12;
            b_11[index] = 0;
            c_6[index] = (short) x;
            a_16[index] = (short) y;
            c(g, index, 0, 0, 1, 1);
            if (tileType != 3) {
                b_11[15] = 0;
                c_6[15] = (short) x;
                a_16[15] = (short) y;
                c(g, 15, 0, 0, 1, 1);
                return;
            }
        } else {
            b_11[0] = (byte) frame;
            c_6[0] = (short) x;
            a_16[0] = (short) (y - 12);
            c(g, 0, 0, 0, 1, 2);
        }

    }

    /**
     * Missing neighbours are -1, whose low bit is 1 in two's complement, so a map edge counts like
     * an odd tile. A missing tile below is set to 1.
     */
    private static final void b(Graphics g, int x, int y, int gridX, int gridY) {
        int above = -1;
        int below = -1;
        int left = -1;
        int right = -1;
        if (x > 0) {
            left = l_2[y * T + (x - 1)] & 15;
        }

        if (x < T - 1) {
            right = l_2[y * T + (x + 1)] & 15;
        }

        if (y > 0) {
            above = l_2[(y - 1) * T + x] & 15;
        }

        if (y < K - 1) {
            below = l_2[(y + 1) * T + x] & 15;
        }

        int tileIndex = y * T + x;
        int tileType = l_2[y * T + x] & 15;
        if (bg != -550272700 && tileType == 1) {
            b(g, tileIndex, gridX, gridY - 12, 0, 0);
        }

        if (below < 0) {
            below = 1;
        }

        int frame = -1;
        int deltaX = 0;
        // Types above 3 draw frame 1 four pixels right for type 5, left otherwise.
        if (tileType > 3) {
            int offset = tileType == 5 ? 4 : -4;
            c_6[0] = (short) (gridX + offset);
            a_16[0] = (short) (gridY - 12);
            b_11[0] = 1;
            c(g, 0, 0, 0, 1, 1);
            return;
        }

        if ((left & 1) == 0) {
            if ((above & 1) == 1) {
                frame = 2;
                deltaX = -4;
            } else {
                frame = 4;
                deltaX = -4;
                // No left-edge piece when the tile two cells left is type 3.
                if (y < K && x > 1 && (l_2[y * T + (x - 2)] & 15) == 3) {
                    frame = -1;
                }
            }
        } else if ((right & 1) == 0) {
            if ((below & 1) == 1) {
                frame = 3;
                deltaX = 4;
            } else {
                frame = 5;
                deltaX = 4;
            }
        }

        if (frame >= 0) {
            c_6[0] = (short) (gridX + deltaX);
            a_16[0] = (short) (gridY - 12);
            b_11[0] = (byte) frame;
            c(g, 0, 0, 0, 1, 1);
        }

    }
}
