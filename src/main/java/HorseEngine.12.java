import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class HorseEngine extends MIDlet implements Runnable {

	public static int d;
	public static int w;

	public static int[] f = {178, 184, 167, 171, 190};
	public static String[] c = new String[2];

	public static int[] p_2;

	public static boolean i = false;
	public static Vector a;

	public static int[] H = new int[40];
	public static int aa;

	public static String[] a_5 = new String[2];

	public static long[] b_9 = new long[3];

	public static int F_2;
	public static int br = 0;

	public static int m_3 = 0;

	public static final Font[] a_13 = new Font[3];

	public static int[] s;

	public static boolean v_3;
	public static boolean n_4;

	public final void a(Graphics g) {
		int index;

		// aa restarts at 0 each frame; only the default branch reaches the loop that zeroes
		// H[aa..39], since every other case returns first.
		aa = 0;

		switch (F_2) {
			case -1:
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, d, w);
				return;
			case 1:
				try {
					// v_3 is cleared before drawing, so this screen paints once; if the image load
					// throws, it is not retried.
					if (v_3) {
						v_3 = false;
						g.setColor(0xFFFFFF);
						g.fillRect(0, 0, d, w);
						Image img = Image.createImage("/65000.png");
						// Anchor 3 is HCENTER | VCENTER, which centres the image on the screen.
						g.drawImage(img, d / 2, w / 2, 3);
					}
					if (br == 1) {
						a(g, m_3);
					}
				} catch (Exception e) {
				}
				return;
			case 2:
				try {
					if (v_3) {
						v_3 = false;
						String text = a_5(372);
						String[] lines = a(text, a_13[1], d - 10, 0);
						g.setFont(a_13[1]);
						g.setColor(0x000000);
						g.fillRect(0, 0, d, w);

						// Centres the text block vertically, e.g. w=200, 4 lines of height 15:
						// (200-60)/2 = 70.
						int startY = (w - (lines.length * g.getFont().getHeight())) / 2;
						for (int line = 0; line < lines.length; line++) {
							a(g, lines[line], 5, d - 5, startY, startY + g.getFont().getHeight(), 0xFFFFFF, false, 1);
							startY += g.getFont().getHeight();
						}
					}
				} catch (Exception e) {
				}
				return;
			case 3:
				try {
					if (v_3) {
						v_3 = false;
						g.setColor(0x143000);
						g.fillRect(0, 0, d, w);
						Image img = Image.createImage("/65001.png");
						g.drawImage(img, d / 2, w / 2, 3);
					}
				} catch (Exception e) {
				}
				return;
			default:
				if (br <= 0) {
					e(g);
					if (n_4 && br == 0) {
						g.setClip(0, 0, d, w);
						if (p_2 != null) {
							g.setColor(0x000000);
							g.fillRect(0, 0, d, w);
						}
						c(g);
					}
					break;
				} else {
					a(g, m_3);
					return;
				}
		}

		// clear the entries not used during this frame
		for (index = aa; index < 40; index++) {
			H[index] = 0;
		}
	}

	public static final void b_9() {
		b.k();
		// While F_2 is 1, n_4 is left unchanged.
		if (F_2 != 1) {
			n_4 = true;
		}
	}

	public static final void f() {
		if (!n_4) {
			b.d();
		}
	}

}
