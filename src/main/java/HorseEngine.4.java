import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class HorseEngine extends MIDlet implements Runnable {
    public static int d;
    public static int[] G = new int[4];
    public static String[] c = new String[2];
    public static int C = 0;
    public static int ak;
    public static int p;
    public static int S = -1;
    public static int[][] h_2 = new int[11][2];
    public static int[][] f_2 = new int[3][];
    public static int bf = 0;
    public static short[] b_5;
    public static Vector a;
    public static int[] w_2;
    public static int[][] i_3 = new int[180][];
    public static int[] D;
    public static int[] l_2;
    public static int T;
    public static int x_2;
    public static int U;
    public static int aR;
    public static int bs;
    public static int[] E;
    public static byte[] b_11 = new byte[71];
    public static short[] c_6 = new short[71];
    public static short[] a_16 = new short[71];
    public static int a_18;
    public static int[] s;
    public static boolean a_20 = false;
    public static int am;

    /**
     * 오브젝트 하나를 화면 좌표로 옮겨 종류(obj[3])에 맞는 스프라이트를 그린다.
     */
    public static final void a(Graphics graphics, int[] obj, int reserved1, int reserved2) {
        // This converts world coordinates to screen coordinates using the anchor (aR, bs) and the
        // camera (x_2, U). For example, aR=120, x_2=500 and obj[0]=520 give screenX 140.
        int screenX = aR - (x_2 - obj[0]);
        int screenY = bs - (U - obj[1]);
        int dir;
        // Directions 4..7 fold into 0..3 because sprite frames are laid out as dir + anim * 4.
        // Here 4 and 7 become 3, and 5 and 6 become 1.
        switch (dir = obj[9]) {
            case 4:
                dir = 3;
                break;
            case 5:
                dir = 1;
                break;
            case 6:
                dir = 1;
                break;
            case 7:
                dir = 3;
                break;
            default:
                break;
        }
        int frame = obj[5];
        switch (obj[3]) {
            case 1:
                {
                    int anim = obj[10];
                    switch (obj[6]) {
                        case 5:
                            break;
                        default:
                            b_11[7] = 0;
                            c_6[7] = (short) screenX;
                            a_16[7] = (short) screenY;
                            c(graphics, 7, 0, 0, 1, 1);
                            // 깜빡이는 표시
                            if (C > 0 && C % 8 > 4) {
                                int offset = 0;
                                // w_2[13] packs two 7-bit fields, at bits 0..6 and 7..13. Sprite
                                // 48 shows when the upper field is 0 and sprite 45 when the lower
                                // one is 0. When both are 0, they are pushed half a width apart so
                                // they sit side by side instead of overlapping.
                                if ((w_2[13] >> 7 & 0x7f) == 0) {
                                    if ((w_2[13] >> 0 & 0x7f) == 0) {
                                        offset = -b_5[434] / 2;
                                    }
                                    b_11[48] = 0;
                                    c_6[48] = (short) (screenX + offset + 0);
                                    a_16[48] = (short) (screenY - b_5[12] + 0);
                                    c(graphics, 48, 0, 0, 1, 1);
                                }
                                if ((w_2[13] >> 0 & 0x7f) == 0) {
                                    int offset2 = 0;
                                    if ((w_2[13] >> 7 & 0x7f) == 0) {
                                        offset2 = b_5[407] / 2;
                                    }
                                    b_11[45] = 0;
                                    c_6[45] = (short) (screenX + offset2 + 0);
                                    a_16[45] = (short) (screenY - b_5[12] + 0);
                                    c(graphics, 45, 0, 0, 1, 1);
                                }
                            }
                            // Example: dir 3 with anim 2 selects frame 11.
                            b_11[1] = (byte) (dir + anim * 4);
                            c_6[1] = (short) screenX;
                            a_16[1] = (short) screenY;
                            c(graphics, 1, 0, 0, 1, 1);
                            break;
                    }
                    break;
                }
            case 2:
                {
                    if (obj[11] == 6) {
                        int pose = 6;
                        // 대상 위치에 따라 바라보는 방향을 고른다
                        if (S != -1) {
                            int[] target = a_18(obj[12]);
                            int targetX = aR - (x_2 - target[0]);
                            int targetY = bs - (U - target[1]);
                            // The target counts as left or right only when it is more than 36 px
                            // away horizontally. Otherwise pose 4 is chosen if it is lower on
                            // screen, and the default pose 6 is kept if not.
                            if (targetX > screenX + 36) {
                                pose = 5;
                            } else if (targetX < screenX - 36) {
                                pose = 7;
                            } else if (screenY < targetY) {
                                pose = 4;
                            }
                        }
                        b_11[7] = 0;
                        c_6[7] = (short) screenX;
                        a_16[7] = (short) screenY;
                        c(graphics, 7, 0, 0, 1, 1);
                        b_11[8] = (byte) pose;
                        c_6[8] = (short) screenX;
                        a_16[8] = (short) screenY;
                        c(graphics, 8, 0, 0, 1, 1);
                        break;
                    }
                    int spriteId = obj[7];
                    int anim;
                    // obj[10] values of 0 and 4 both map to animation row 1.
                    if ((anim = obj[10] - 1) == 3) {
                        anim = 1;
                    } else if (anim < 0) {
                        anim = 1;
                    }
                    b_11[7] = 0;
                    c_6[7] = (short) screenX;
                    a_16[7] = (short) screenY;
                    c(graphics, 7, 0, 0, 1, 1);
                    b_11[spriteId] = (byte) (dir + anim * 4);
                    c_6[spriteId] = (short) screenX;
                    a_16[spriteId] = (short) screenY;
                    c(graphics, spriteId, 0, 0, 1, 1);
                    break;
                }
            case 3:
                // For this type obj[4] is the sprite id and obj[7] its frame. The id must be below
                // 71, the size of the sprite arrays.
                b_11[obj[4]] = (byte) obj[7];
                c_6[obj[4]] = (short) screenX;
                a_16[obj[4]] = (short) screenY;
                c(graphics, obj[4], 0, 0, 1, 1);
                break;
            case 4:
                if (w_2[11] == 2) {
                    if (obj[4] == 46) {
                        // x 좌표로부터 슬롯 번호를 구한다
                        int slot;
                        // Java division truncates toward zero, so x/12 of 9 gives (9-10)/2 = 0 and
                        // lands in slot 0, while 8 gives -1 and is rejected. x=264 gives 22-10=12,
                        // which is slot 6. Bit 17 of h_2[slot][1] must be set for anything to be
                        // drawn.
                        if ((slot = (obj[0] / 12 - 10) / 2) >= 0 && slot < h_2.length && (h_2[slot][1] >> 17 & 1) == 1) {
                            // Slot 0 also gets an extra copy of sprite 46, 24 px to the left.
                            if (slot == 0) {
                                c_6[46] = (short) (screenX - 24);
                                a_16[46] = (short) screenY;
                                c(graphics, 46, 0, 0, 1, 1);
                            }
                            c_6[46] = (short) screenX;
                            a_16[46] = (short) screenY;
                            c(graphics, 46, 0, 0, 1, 1);
                            // The 7-bit field in bits 9..15 is divided by 14, rounding up: 0 gives
                            // 0, 1..14 give 1, 15 gives 2, and 127 gives 10.
                            b_11[43] = (byte) (((h_2[slot][1] >> 9 & 0x7f) + 13) / 14);
                            c_6[43] = (short) (screenX + -(b_5[389] + 2));
                            a_16[43] = (short) (screenY - 24);
                            c(graphics, 43, 0, 0, 1, 1);
                            // Same rounding as above, applied to the field in bits 0..6.
                            b_11[45] = (byte) (((h_2[slot][1] >> 0 & 0x7f) + 13) / 14);
                            c_6[45] = (short) (screenX + -b_5[407]);
                            a_16[45] = (short) (screenY - 12);
                            c(graphics, 45, 0, 0, 1, 1);
                            int iconX = screenX + (b_5[418] - b_5[119]);
                            int iconY = screenY + (b_5[419] + b_5[417] - b_5[120]);
                            // Sprite 14 is drawn only when bit 16 is clear and D for this slot's
                            // entry is non-negative. Otherwise sprite 13 is drawn.
                            if ((h_2[slot][1] >> 16 & 1) != 1 && D[h_2[slot][0]] >= 0) {
                                c_6[14] = (short) iconX;
                                a_16[14] = (short) iconY;
                                c(graphics, 14, 0, 0, 1, 1);
                            } else {
                                c_6[13] = (short) iconX;
                                a_16[13] = (short) iconY;
                                c(graphics, 13, 0, 0, 1, 1);
                            }
                            // Near the right edge, the icon of the next slot is drawn 24 px
                            // further right. The ++slot < 10 test means row 10 of h_2 is never
                            // read here. The break leaves the whole switch, so the shared draw at
                            // the bottom is skipped.
                            if (screenX >= d - 24 && ++slot < 10 && (h_2[slot][1] >> 17 & 1) == 1) {
                                iconX += 24;
                                if (D[h_2[slot][0]] >= 0 && (h_2[slot][1] >> 16 & 1) != 1) {
                                    c_6[14] = (short) iconX;
                                    a_16[14] = (short) iconY;
                                    c(graphics, 14, 0, 0, 1, 1);
                                    break;
                                }
                                c_6[13] = (short) iconX;
                                a_16[13] = (short) iconY;
                                c(graphics, 13, 0, 0, 1, 1);
                            }
                        }
                        break;
                    }
                } else if (w_2[11] == 4) {
                    b_11[obj[4]] = 0;
                    if (obj[4] == 43) {
                        int remaining = G[1];
                        // offsetX starts one width to the left, so the first icon lands at
                        // screenX.
                        int offsetX = -b_5[389];
                        // Five icons each take a 200-unit chunk of G[1]. A chunk of 200 or more
                        // gives level 3, above 100 gives 2, and 2..99 gives 1. Exactly 100 or 1
                        // gives 0. For example, G[1]=450 gives 3, 3, 1, 0, 0.
                        for (int n = 0; n < 5; n++) {
                            int level = 0;
                            if (remaining >= 200) {
                                level = 3;
                            } else if (remaining > 100) {
                                level = 2;
                            } else if (remaining < 100 && remaining > 1) {
                                level = 1;
                            }
                            remaining -= 200;
                            offsetX += b_5[389];
                            b_11[obj[4]] = (byte) level;
                            c_6[obj[4]] = (short) (screenX + offsetX);
                            a_16[obj[4]] = (short) screenY;
                            c(graphics, obj[4], 0, 0, 1, 1);
                        }
                        break;
                    }
                    if (obj[4] == 48) {
                        if (G[2] > 0) {
                            for (int n = 0; n < 10; n++) {
                                // One sprite is drawn per started 100 of G[2], at most 10, in two
                                // columns with rows half a sprite high. For example, G[2]=250
                                // draws 3. Setting n = 10 ends the loop early.
                                if (n * 100 < G[2]) {
                                    short shiftX = n % 2 == 1 ? b_5[434] : (short) 0;
                                    int shiftY = n / 2 * (b_5[435] / 2);
                                    c_6[obj[4]] = (short) (screenX + shiftX);
                                    a_16[obj[4]] = (short) (screenY + shiftY);
                                    c(graphics, obj[4], 0, 0, 1, 1);
                                } else {
                                    n = 10;
                                }
                            }
                            // This break skips the shared draw below. When G[2] is 0 or less,
                            // control falls through and draws once with frame obj[5].
                            break;
                        }
                    } else if (obj[4] == 47) {
                        if (G[3] > 0) {
                            for (int n = 0; n < 10; n++) {
                                // Same layout as the G[2] stack, but odd entries shift left
                                // instead of right.
                                if (n * 100 < G[3]) {
                                    int shiftX = n % 2 == 1 ? -b_5[425] : 0;
                                    int shiftY = n / 2 * (b_5[426] / 2);
                                    c_6[obj[4]] = (short) (screenX + shiftX);
                                    a_16[obj[4]] = (short) (screenY + shiftY);
                                    c(graphics, obj[4], 0, 0, 1, 1);
                                } else {
                                    n = 10;
                                }
                            }
                            break;
                        }
                    } else if (obj[4] == 44) {
                        if (G[0] == 0) {
                            frame = 0;
                        } else {
                            // 0 gives frame 0, 1..500 give 1, and 501..1001 give 2.
                            frame = G[0] / 501 + 1;
                        }
                    } else if (obj[4] == 45) {
                        int amount;
                        // The thresholds match the G[1] icons: exactly 100 or 1 gives frame 0.
                        if ((amount = G[0]) >= 200) {
                            frame = 3;
                        } else if (amount > 100) {
                            frame = 2;
                        } else if (amount < 100 && amount > 1) {
                            frame = 1;
                        } else {
                            frame = 0;
                        }
                    }
                } else if (w_2[11] == 5) {
                    if (obj[4] == 45) {
                        int value;
                        // The lower 7-bit field of h_2[10][1] is used. A value of exactly 26 gives
                        // frame 0, as do 0 and 1.
                        if ((value = h_2[10][1] >> 0 & 0x7f) > 40) {
                            frame = 3;
                        } else if (value > 26) {
                            frame = 2;
                        } else if (value < 26 && value > 1) {
                            frame = 1;
                        } else {
                            frame = 0;
                        }
                    } else if (obj[4] == 43) {
                        int value;
                        // Same thresholds, applied to the field in bits 9..15.
                        if ((value = h_2[10][1] >> 9 & 0x7f) > 40) {
                            frame = 3;
                        } else if (value > 26) {
                            frame = 2;
                        } else if (value < 26 && value > 1) {
                            frame = 1;
                        } else {
                            frame = 0;
                        }
                    }
                } else if (obj[4] == 44) {
                    if (bf == 0) {
                        frame = 0;
                    } else {
                        // Same scale as G[0] above: 0 gives 0, and each further 501 adds one
                        // frame.
                        frame = bf / 501 + 1;
                    }
                }
                b_11[obj[4]] = (byte) frame;
                c_6[obj[4]] = (short) screenX;
                a_16[obj[4]] = (short) screenY;
                c(graphics, obj[4], 0, 0, 1, 1);
                break;
            case 5:
                {
                    // The low 3 bits of obj[26] pick a block of 7 sprites starting at 19 + 7 *
                    // variant, so variant 2 starts at 33. The first four are standing frames, one
                    // per direction 0..3. The next three are moving frames.
                    int baseSprite = (obj[26] >> 0 & 7) * 7 + 19;
                    if (obj[13] != 1) {
                        b_11[7] = 0;
                        int halfW = b_5[65] / 2;
                        int halfH = b_5[66] / 2;
                        // 방향에 따라 그림자를 세 번 그린다
                        if (dir != 2 && dir != 0) {
                            if (dir == 3) {
                                c_6[7] = (short) (screenX - halfW + 1);
                                a_16[7] = (short) screenY;
                                c(graphics, 7, 0, 0, 1, 1);
                                c_6[7] = (short) (screenX + halfW - 3);
                                a_16[7] = (short) screenY;
                                c(graphics, 7, 0, 0, 1, 1);
                                c_6[7] = (short) (screenX + 2 * halfW + 1);
                                a_16[7] = (short) screenY;
                                c(graphics, 7, 0, 0, 1, 1);
                            } else {
                                c_6[7] = (short) (screenX - 2 * halfW - 2);
                                a_16[7] = (short) screenY;
                                c(graphics, 7, 0, 0, 1, 1);
                                c_6[7] = (short) (screenX - halfW + 2);
                                a_16[7] = (short) screenY;
                                c(graphics, 7, 0, 0, 1, 1);
                                c_6[7] = (short) (screenX + halfW - 2);
                                a_16[7] = (short) screenY;
                                c(graphics, 7, 0, 0, 1, 1);
                            }
                        } else {
                            c_6[7] = (short) screenX;
                            a_16[7] = (short) (screenY - 3 * halfH);
                            c(graphics, 7, 0, 0, 1, 1);
                            c_6[7] = (short) screenX;
                            a_16[7] = (short) (screenY - 2 * halfH);
                            c(graphics, 7, 0, 0, 1, 1);
                            c_6[7] = (short) screenX;
                            a_16[7] = (short) (screenY - halfH);
                            c(graphics, 7, 0, 0, 1, 1);
                        }
                        if (obj[23] != 0 && obj[9] != 1) {
                            // ak / 4 must be nonzero (ak >= 4), or the division throws
                            // ArithmeticException. With p in 0..ak-1 the phase is 0..3. For
                            // example, ak=40 and p=25 give step 10 and phase 2.
                            int step = ak / 4;
                            int phase = p / step;
                            // Moving frames exist for only three directions. Directions 2 and 3
                            // shift down by one, so dir 0 uses block+4, dirs 1 and 2 both use
                            // block+5, and dir 3 uses block+6.
                            if (dir > 1) {
                                dir--;
                            }
                            b_11[baseSprite + dir + 4] = (byte) phase;
                            c_6[baseSprite + dir + 4] = (short) screenX;
                            a_16[baseSprite + dir + 4] = (short) (screenY - 0);
                            c(graphics, baseSprite + dir + 4, 0, 0, 1, 1);
                        } else {
                            b_11[baseSprite + dir] = (byte) obj[10];
                            c_6[baseSprite + dir] = (short) screenX;
                            a_16[baseSprite + dir] = (short) screenY;
                            c(graphics, baseSprite + dir, 0, 0, 1, 1);
                        }
                        switch (obj[6]) {
                            case 5:
                                {
                                    int[] rider;
                                    // The rider bobs in step with the mount's moving phase:
                                    // offsets of 0, -3, -6 and -1 px.
                                    if ((rider = i_3[w_2[12]])[23] != 0) {
                                        int step = ak / 4;
                                        int phase;
                                        switch (phase = p / step) {
                                            case 0:
                                                screenX += 0;
                                                screenY += 0;
                                                break;
                                            case 1:
                                                screenX += 0;
                                                screenY -= 3;
                                                break;
                                            case 2:
                                                screenX += 0;
                                                screenY -= 6;
                                                break;
                                            case 3:
                                                screenX += 0;
                                                screenY--;
                                                break;
                                            default:
                                                break;
                                        }
                                        b_11[2] = (byte) (phase + 1);
                                        c_6[2] = (short) screenX;
                                        a_16[2] = (short) screenY;
                                    } else {
                                        switch (rider[10]) {
                                            case 1:
                                                screenX += 0;
                                                screenY -= 2;
                                                break;
                                            case 2:
                                                screenX += 0;
                                                screenY--;
                                                break;
                                            case 3:
                                                screenX += 0;
                                                screenY -= 2;
                                                break;
                                            case 4:
                                                screenX += 0;
                                                screenY -= 2;
                                                break;
                                            default:
                                                break;
                                        }
                                        b_11[2] = 0;
                                        c_6[2] = (short) screenX;
                                        a_16[2] = (short) screenY;
                                    }
                                    c(graphics, 2, 0, 0, 1, 1);
                                    break;
                                }
                            default:
                                break;
                        }
                    } else if (f_2[2] != null) {
                        int sprite = (f_2[2][26] >> 0 & 7) + 16;
                        // am cycles through 0, 1, 2 and advances only on draws where a(10) returns
                        // 0.
                        if (a(10) == 0) {
                            am++;
                            if (am > 2) {
                                am = 0;
                            }
                        }
                        b_11[sprite] = (byte) am;
                        c_6[sprite] = (short) screenX;
                        a_16[sprite] = (short) screenY;
                        c(graphics, sprite, 0, 0, 1, 1);
                    }
                    // 상태 아이콘 선택
                    int status = -1;
                    // Later checks override earlier ones, so a low value for index 1 wins over the
                    // rest. Any obj[15] case listed below overrides all of them.
                    if (b.a_7(obj, 3) < 30) {
                        status = 2;
                    }
                    if (b.a_7(obj, 6) < 30) {
                        status = 6;
                    }
                    if (b.a_7(obj, 0) < 20) {
                        status = 7;
                    }
                    if (b.a_7(obj, 1) < 20) {
                        status = 8;
                    }
                    switch (obj[15]) {
                        case 12:
                            status = 3;
                            break;
                        case 15:
                            status = 0;
                            break;
                        case 16:
                            status = 1;
                            break;
                        case 18:
                            status = 5;
                            break;
                        case 20:
                            status = 4;
                            break;
                        default:
                            break;
                    }
                    if (status != -1) {
                        // b_5 holds 9 entries per sprite. Entry 3 of this sprite's row lifts the
                        // icon above the body.
                        int lift = b_5[(baseSprite + dir) * 9 + 3];
                        if (obj[23] != 0) {
                            lift = b_5[(baseSprite + dir) * 9 + 3] + b_5[48];
                            int step = ak / 4;
                            int phase;
                            // The same bob offsets as the rider, added to the lift so the icon
                            // follows the mount.
                            switch (phase = p / step) {
                                case 0:
                                    screenX += 0;
                                    lift += 0;
                                    break;
                                case 1:
                                    screenX += 0;
                                    lift += 3;
                                    break;
                                case 2:
                                    screenX += 0;
                                    lift += 6;
                                    break;
                                case 3:
                                    screenX += 0;
                                    lift++;
                                    break;
                                default:
                                    break;
                            }
                        }
                        int tileX = 0;
                        int tileY = -1;
                        // When a_20 is set, tile occlusion is not checked and the icon is raised 3
                        // px.
                        if (a_20) {
                            lift += 3;
                        } else {
                            tileX = obj[0] / 12;
                            tileY = (obj[1] - lift) / 12;
                        }
                        // 아이콘 위치가 다른 구역의 타일에 가려지면 그리지 않는다
                        if (!a_20 && tileY <= 7 && tileY > 0 && (l_2[tileY * T + tileX] >>> 18 & 0x7f) > 0
                                && E[11] != (l_2[tileY * T + tileX] >>> 18 & 0x7f)) {
                            break;
                        }
                        b_11[5] = (byte) status;
                        c_6[5] = (short) screenX;
                        a_16[5] = (short) (screenY - lift);
                        c(graphics, 5, 0, 0, 1, 1);
                    }
                    break;
                }
            default:
                break;
        }
        // 디버그 모드: 목표 지점에 X 표시
        if (w_2[6] == 3) {
            graphics.setColor(255);
            // obj[24] packs x in the upper 16 bits and y in the lower 16. The colour 255 is pure
            // blue, and each stroke spans 20 px.
            int markX = aR - (x_2 - (obj[24] >> 16));
            int markY = bs - (U - (obj[24] & 0xffff));
            graphics.drawLine(markX - 10, markY - 10, markX + 10, markY + 10);
            graphics.drawLine(markX - 10, markY + 10, markX + 10, markY - 10);
        }
    }
}
