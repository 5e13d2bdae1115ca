import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/** HorseEngine — state for the horse stable, events and simulation. */
public class HorseEngine extends MIDlet implements Runnable {

  public static int d;
  public static int w;
  public static int[] G = new int[4];
  public static String[] c = new String[2];
  public static String[][] b_3 = new String[2][];
  public static int[][] c_2 = new int[10][2];
  public static int R = -1;
  public static int S = -1;
  /** Stable slots: id and packed slot flags. */
  public static int[][] h_2 = new int[11][2];
  public static int[][] d_2 = new int[5][];
  public static short[] b_5;
  public static Vector a;
  public static boolean k;
  /** Current animation frame. */
  public static int au = 0;
  public static int[] k_2 = new int[120];
  public static int B;
  public static int bn;
  public static int bh;
  public static int aG;
  public static int c_3;
  public static int i_2;
  public static int bu;
  /** Entity table; null marks an empty entry. */
  public static int[][] i_3 = new int[180][];
  public static int[] v;
  public static int[] j;
  public static String[] a_5 = new String[2];
  public static int[][] n_2 = new int[3][8];
  public static int h_3 = -1;
  public static int aK = -1;
  public static int[] i_4 = null;
  public static final Random a_7 = new Random();
  public static int J_2;
  public static final Font[] a_13 = new Font[3];
  public static byte[] b_11 = new byte[71];
  public static short[] c_6 = new short[71];
  public static short[] a_16 = new short[71];
  public static int[] s;
  /** Calls left before the next random event may happen. */
  public static int aN = 5;
  /** Remaining days of the running income event. */
  public static int bl = 0;
  /** Cash paid out per day while the income event runs. */
  public static int aB = 0;
  public static int[][] k_4 = new int[10][3];
  public static Class a_23;
  public static boolean l_4 = false;

  /** Takes up to amount from a 7-bit counter packed in h_2[slot][1] and returns what was taken. */
  public static final int a_25(int type, int amount, int slot) {
    int current = 0;
    switch (type) {
      case 0:
        current = h_2[slot][1] >> 0 & 0x7f;
        break;
      case 1:
        // Counter 1 sits in bits 9 to 15, which matches the 0xfe00 mask used when writing it back.
        // Any other type reads 0, writes nothing and returns 0.
        current = h_2[slot][1] >> 9 & 0x7f;
        break;
    }
    // Clamps the take to what the counter holds, so it never goes below zero. For example, a
    // counter of 10 asked for 25 gives back 10 and ends at 0.
    int reduce = current >= amount ? amount : current;
    switch (type) {
      case 0:
        h_2[slot][1] &= (~0x0000007f);
        h_2[slot][1] |= ((current - reduce) & 0x7f) << 0;
        break;
      case 1:
        h_2[slot][1] &= (~0x0000fe00);
        h_2[slot][1] |= ((current - reduce) & 0x7f) << 9;
        break;
    }
    return reduce;
  }

  public static final String a_26(int[] horse) {
    if (horse[3] == 5) {
      // Bit 0 of horse[27] picks the row of b_3 and bits 1 to 7 pick the entry. Entities whose
      // type is not 5 get an empty name.
      return b_3[horse[27] >> 0 & 1][horse[27] >> 1 & 0x7f];
    }
    return "";
  }

  /** Return the text for the given entity category. */
  public static final String c_3(int entityType) {
    // Unknown categories return this fallback text.
    String name = "error... getEntityValueString";
    switch (entityType) {
      case 0:
        name = a_5(158);
        break;
      case 1:
        name = a_5(347);
        break;
      case 2:
        name = a_5(99);
        break;
      case 3:
        name = a_5(23);
        break;
      case 4:
        name = a_5(314);
        break;
      case 5:
        name = a_5(331);
        break;
      case 6:
        name = a_5(71);
        break;
    }
    return name;
  }

  public static final void a(String template, String placeholder, String value, int callbackId) {
    a(513, a(template, placeholder, value));
    a_27(21, callbackId, 513, 0);
  }

  public static final void b(Graphics graphics, int mode) {
    int lineCount = 0;
    if ((mode & 0x10) != 0) {
      lineCount = 3;
    } else if ((mode & 8) != 0) {
      lineCount = 10;
    }
    B += 0;
    int column = 0;
    for (int row = 0; row < lineCount; row++) {
      // In mode 0x40 with h_3 set, only the row recorded in n_2[h_3][4] is drawn.
      if ((mode & 0x40) != 0 && h_3 >= 0 && n_2[h_3][4] != row) {
        continue;
      }
      b_11[4] = (byte) (36 + c_2[row][0]);
      c_6[4] = (short) (5 + bn + column % 2 * ((aG - bn) / 2));
      a_16[4] = (short) (B + bh - k_2[6 * au + 4]);
      c(graphics, 4, 0, 0, 1, 1);
      graphics.setClip(0, 0, d, w - b_5[30] - 0);
      int count = c_2[row][1];
      if ((mode & 0x40) != 0) {
        if (h_3 >= 0 && n_2[h_3][4] == row) {
          count = n_2[h_3][5];
        } else if (aK >= 0 && n_2[aK][4] == row) {
          count = n_2[aK][5];
        }
      }
      a(graphics, String.valueOf(count), 5 + bn + (column % 2 * ((aG - bn) / 2) + 2 * b_5[38] + 5), B + b_5[39] / 2 - a_13[1].getHeight() / 2 + 0 + bh - k_2[6 * au + 4], 24, bu, i_2);
      if ((column + 1) % 2 == 0) {
        // Items sit in two columns, and B advances after each pair by the taller of the font
        // height and b_5[39].
        B += graphics.getFont().getHeight() > b_5[39] ? graphics.getFont().getHeight() : b_5[39];
      }
      column++;
    }
    // An odd item count still needs its last row height added.
    if (column % 2 != 0) {
      B += b_5[39];
    }
  }

  /** Rolls the random stable and market events; at most one fires per call. */
  public static final void k() {
    if (l_4) {
      return;
    }
    int horseCount = 0;
    int calmHorses = 0;
    int totalValue = 0;
    // The running income is paid on every call, even while aN is still counting down.
    if (bl > 0) {
      a_23(aB);
      bl--;
    }
    if (aN > 0) {
      aN--;
      return;
    }
    for (int i = 0; i < 180; i++) {
      if (i_3[i] != null && i_3[i][3] == 5 && i_3[i][18] < 98) {
        int calmness = b.a_7(i_3[i], 2);
        int condition = b.a_7(i_3[i], 6);
        int max = b.d_2(i_3[i]);
        int rndC = a(100) + 1;
        // i_4 is left out of both counts here and only added back for the market drop.
        if (i_3[i] != i_4) {
          horseCount++;
          if (calmness < 50) {
            calmHorses++;
          }
        }
        if (calmness > 35 && i_3[i][11] == 3 && rndC <= 1) {
          int dc = condition - a(20, 60);
          b.b(i_3[i], 2, 35);
          b.b(i_3[i], 6, dc);
          a(512, a(a_5(66), "<horse>", a_26(i_3[i])));
          a_27(21, 61, 512, 0);
          aN = 30;
          return;
        }
        // Each event sets a cooldown and returns, so earlier table entries win and only one event
        // fires per call.
        if ((calmness > 35) && ((i_3[i][11] == 6 && i_3[i][15] == 12 && rndC <= 2) || (i_3[i][11] == 9 && rndC <= 5))) {
          int dc = condition - a(20, 60);
          b.b(i_3[i], 2, 35);
          b.b(i_3[i], 6, dc);
          if (i_3[i][15] == 12) {
            j(i);
          } else {
            e(i);
          }
          a(513, a(a_5(66), "<horse>", a_26(i_3[i])));
          a_27(21, 61, 513, 0);
          aN = 30;
          return;
        }
        int rndS = a(100) + 1;
        // The chance in percent is (80 - condition) / 10. A condition of 70 or more makes the
        // threshold 0 or less, so this never fires.
        if (calmness > 40 && rndS <= (80 - condition) / 10) {
          int ds;
          // Calmness falls by two to three fifths but never below 51. For example, calmness 60
          // loses 24 to 36, which is then raised back to 51.
          if ((ds = calmness - a(calmness * 2 / 5, calmness * 3 / 5)) < 51) {
            ds = 51;
          }
          int dc = condition - a(condition / 3, condition / 2);
          b.b(i_3[i], 2, ds);
          b.b(i_3[i], 6, dc);
          a(512, a(a_5(65), "<horse>", a_26(i_3[i])));
          a_27(21, 61, 512, 0);
          aN = 30;
          return;
        }
        int rndM = a(100) + 1;
        if (rndM <= max / 25) {
          b.a_8(i_3[i], a(10), a(10, 20));
          a(512, a(a_5(64), "<horse>", a_26(i_3[i])));
          a_27(21, 63, 512, 0);
          aN = 30;
          return;
        }
        int rndR = a(100) + 1;
        // The chance is (100 - calmness) / 25 percent, so calmness 10 gives 3 and calmness 76 or
        // more gives none.
        if (rndR <= (100 - calmness) / 25) {
          b.b(i_3[i], 2, calmness + 50 + calmness / 2);
          a(512, a(a_5(69), "<horse>", a_26(i_3[i])));
          a_27(21, 63, 512, 0);
          aN = 30;
          return;
        }
      }
    }
    int popEvent = a(100) + 1;
    int weightSum = 0;
    for (int i = 0; i < k_4.length; i++) {
      weightSum += k_4[i][0];
    }
    // The summed k_4 weights act as a percent threshold.
    if (horseCount > 0 && popEvent <= weightSum) {
      bl = a(7, 31);
      // J_2 / 600 is divided first. For example, 4 horses with J_2 = 6000 give 4 * 10 / 5 = 8 per
      // day.
      aB = horseCount * (J_2 / 600) / 5;
      a(512, a(a(a_5(67), "<days>", String.valueOf(bl)), "<cash>", (new StringBuffer()).append(String.valueOf(aB)).append("\u20ac").toString()));
      a_27(21, 63, 512, 0);
      // The cooldown covers the whole payout period plus the usual 30 calls.
      aN = 30 + bl;
      return;
    } else if (a(100) + 1 <= calmHorses) {
      int repair = a(100, 1000);
      a(512, a(a_5(62), "<cash>", (new StringBuffer()).append(String.valueOf(repair)).append("\u20ac").toString()));
      a_27(21, 61, 512, 0);
      a_23(repair);
      aN = 30;
      return;
    }
    popEvent = a(100) + 1;
    if (i_4 != null) {
      horseCount++;
    }
    for (int i = 0; i < G.length; i++) {
      totalValue += G[i];
    }
    // The threshold in percent is the average value per horse divided by 100.
    if (horseCount > 0 && popEvent <= totalValue / horseCount / 100) {
      int drop = a(1, 3);
      // Each value loses drop tenths of itself, so a drop of 2 turns 1000 into 800.
      G[0] = G[0] - drop * (G[0] / 10);
      G[1] = G[1] - drop * (G[1] / 10);
      G[2] = G[2] - drop * (G[2] / 10);
      G[3] = G[3] - drop * (G[3] / 10);
      G[0] = G[0] < 0 ? 0 : G[0];
      G[1] = G[1] < 0 ? 0 : G[1];
      G[2] = G[2] < 0 ? 0 : G[2];
      G[3] = G[3] < 0 ? 0 : G[3];
      // Appending "0" shows the drop as tens of percent.
      a(512, a(a_5(68), "<value>", (new StringBuffer()).append(String.valueOf(drop)).append("0").toString()));
      a_27(21, 61, 512, 0);
      aN = 30;
      return;
    }
  }

  public static final void j(int index) {
    // R must point into v here. It is reset afterwards, so the selection is used only once.
    i_3[index][0] = (short) (v[R * 2 + 1] >>> 16) + 12;
    i_3[index][1] = (short) (v[R * 2 + 1] & 0xffff);
    R = -1;
    S = -1;
    i_3[index][13] = 0;
    i_3[index][9] = 1;
    i_3[index][25] = 0;
    i_3[index][10] = 0;
    i_3[index][17] = 0;
    i_3[index][11] = 6;
    i_3[index][15] = -1;
    i_3[index][19] = -1;
    i_3[index][6] = 2;
  }

  public static final void e(int index) {
    i_3[index][11] = 2;
    i_3[index][6] = 2;
    i_3[index][15] = 3;
    i_3[index][19] = 3;
    i_3[index][18] = b.e_2(i_3[index]);
    i_3[index][9] = 0;
    // Sets bit 16 of the new slot's flags. The slot index must lie within h_2.
    h_2[i_3[index][18]][1] &= (~0x00010000);
    h_2[i_3[index][18]][1] |= 1 << 16;
    i_3[index][0] = (short) (v[h_2[i_3[index][18]][0] * 2 + 1] >>> 16);
    i_3[index][1] = (short) (v[h_2[i_3[index][18]][0] * 2 + 1] & 0xffff);
    i_3[index][10] = 0;
  }

}
