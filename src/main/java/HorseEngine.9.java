import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class HorseEngine extends MIDlet implements Runnable
{
	public static int d;
	public static int w;

	public static int[] b_2 =
	{
		89, 95, 98, 97, 92, 93, 94, 91, 90, 96
	};

	public static int[] h =
	{
		356, 353, 357, 355
	},
	f =
	{
		178, 184, 167, 171, 190
	},
	g =
	{
		200, 500, 1000, 2000
	};

	public static final int[] u =
	{
		0, 6, 28, 29
	};

	public static int[] G = new int[4];

	public static String[] c = new String[2];

	public static boolean m			= false;

	public static int C				= 0;

	public static int[] m_2;

	public static String[][] b_3 = new String[2][];

	public static int[][] b_4 = null;

	public static int q;
	public static int p;

	public static int as	= -1;

	public static int S			= -1;
	public static int[][] h_2= new int[11][2];

	public static int[][] f_2 = new int[3][];

	public static int bf		= 0;

	public static int aY		= -1;

	public static boolean g_3		= false;

	public static int[] x = new int[8];

	public static final int[][] l =
	{
		{
			14054912, 5841665, 9849600, 7812864,
			16097820, 1573376, 15699218, 16770092,
			3674624, 11886849, 13210378, 16369437,
			16772212, 15184917, 16774841, 16711935
		},
	};

	public static int[] p_2;

	public static int bi		= 0;

	public static boolean i		= false;

	public static Vector a;
	public static boolean k;

	public static boolean q_2;

	public static int aA;
	public static int A;

//******************************************************************
// Menu history: 20 entries of 6 values, au is the current entry
//******************************************************************

	public static int au								= 0;
	public static int[] k_2 = new int[20 * 6];

	public static int bn;
	public static int bh;
	public static int aG;
	public static int c_3;

	public static int ai;
	public static int by;

	public static int[] w_2;

	public static int[][] i_3 = new int[180][];

	public static int[] D;
	public static int[] j;

	public static long[] a_3;
	public static byte[] a_4;

	public static String[] b_6;

	public static int k_3;
	public static short[][] b_8;

	public static String[] a_5 = new String[2];

	private static int aI										= 0;
	private static int aq										= 0;

	public static int aK										= ((-1));

	public static int[] i_4 = null;

	public static final Random a_7 = new Random();

	public static int F_2;
	public static b a_8;
	public static Graphics a_9;
	public static boolean j_2;
	public static int Y;

	public static int br = 0;
	public static int m_3 = 0;

	public static byte[] c_4;
	public static byte[] d_7;

	public static short[] a_16 = new short[71];

	public static Graphics b_12;

    public static int a_18;
	public static int[] s;

	public static String a_19;
	public static int P;
	public static int aU;
	public static boolean a_20 = false;

	public static int bc = -1;

	public static int y_2 = 0;

	public static boolean v_3;
	public static boolean n_4;

	public static Thread a_22;
	public static int[][] k_4 = new int[10][3];

	public static Class a_23;
	public static HorseEngine a_24;

	public static boolean b_13;
	public static boolean u_3 = false;

	public static boolean e_5 = false;

//******************************************************************
// Returns the state of the condition check 'type'
//******************************************************************

	public static final int b_8(int type, int arg1, int arg2, int arg3, int args[], int pos)
	{
		switch (type)
		{
		case 158:
		{
			if (w_2[12] != (-1))
			{
				// This returns 0 only when w_2[12] is set, aY is negative and the record at
				// i_3[w_2[12]] has the same [11] value as w_2[11].
				if (aY >= (0));
				else if (w_2[12] != (-1) && i_3[w_2[12]][11] != w_2[11]);
				else return (0);
			}

			return (1);
		}

		case 145:
		{
			if (g_3) return (1);

			return (0);
		}

		case 153:
		{
			// s is filled on first use by g().
			if (s == null) g();

			for (int n = 0; n < 1; n++)
			{
				if (s[n] > 0) return (0);
			}

			return (2);
		}

		case 147:
		{
			int li;
			if (w_2[12] != -1 || aY == -1) return (1);

			if (f_2[2] != null && f_2[2] == m_2 && aY != -1) li = 1;
			else if (f_2[1] == m_2 && aY >= 1) li = 1;
				 else li = 0;

			return (li);
		}

		case 148:

			if (w_2[12] == -1) return (0);
			return (1);

		case 150:
		{
			if (k_4[arg1][0] <= 0 && k_4[arg1][1] <= 0 && k_4[arg1][2] <= 0);
			else return (0);

			return (1);
		}

		case 151:
		{
			for (int n = 0; n < k_4.length; n++)
			{
				if (k_4[n][0] <= 0 && k_4[n][1] <= 0 && k_4[n][2] <= 0);
				else return (1);
			}

			return (0);
		}

		case 154:

			for (int n = 0; n < 180; n++)
			{
				// Only records of type 5 are checked, and i_4 is excluded. A single one with [18]
				// below 98 gives 0.
				if (i_3[n] == null || i_3[n][3] != (5)) continue;

				if (i_4 == null);
				else if (i_3[n] == i_4) continue;

				if (i_3[n][18] < (98))
				{
					return (0);
				}
			}

			return (1);

		case 121:
		{
			if (w_2[12] == -1 && aY < 0) return (0);

			return (1);
		}

		case 106:
		{
			if (G[arg1] > 900);
			else return (0);

			return (1);
		}

		case 134:
		{
			if (bf < 1000);
			else return (1);

			return (0);
		}

		case 136:
		{
			if (aK >= (0));
			else return (1);

			return (0);
		}

		case 107:
		{
//------------------------------------------------------------------
// w_2[13] packs 7-bit values at bits 0, 7 and 14
//------------------------------------------------------------------

			if (G[arg1] > (0))
			{
				// arg1 0 checks the field at bit 0. Any other arg1 must equal the field at bit 14,
				// and the field at bit 7 must be at least 100.
				if (arg1 == 0)
				{
					if ((w_2[13] >> 0x00 & 0x7f) < (100)) return (0);
				}
				else
				{
					if (arg1 != (w_2[13] >> 0x0e & 0x7f) ||
						((arg1 == (w_2[13] >> 0x0e & 0x7f)) && (((w_2[13] >> 7) & 0x7f) < 100)))
					{
						return (0);
					}
				}
			}

			return (1);
		}

		case 109:
		{
			if (m && w_2[12] < (0)) return (0);

			return (1);
		}

		case 111:
		{
			if (w_2[12] < (0) || w_2[11] != i_3[w_2[12]][11])
			{
				// arg1 is expected to be 0 or 1, and it is inverted when w_2[12] is unset or does
				// not match.
				return (1 - arg1);
			}

			return (arg1);
		}

		case 115:
		{
			// bc indexes the 11 rows of h_2, and its initial value of -1 is not a valid row.
			if ((h_2[bc][1] >> 0x12 & 0x7f) < (99))
			{
				return (0);
			}

			return (1);
		}

		case 116:
		{
			if ((h_2[bc][1] >> 0x00 & 0x7f) < (arg1))
			{
				return (0);
			}

			return (1);
		}

		case 119:
		{
			if ((h_2[bc][1] >> 0x09 & 0x7f) >= (arg1) &&
				(h_2[bc][1] >> 0x07 & 3) == (w_2[13] >> 14 & 0x7f));
			else return (0);

			return (1);
		}

		case 131:
		{
			if (m) return (0);

			return (arg3);
		}

		case 135:

		case 120:
		{
			return (y_2);
		}

		case 140:
		{
			if (S == (-1) && w_2[12] >= (0) &&
				w_2[11] == i_3[w_2[12]][11] &&
				a_16(5, w_2[11], ((-1)), false) == 1)
			{
				return (0);
			}

			if (S == (-1) && w_2[12] < (0) &&
				a_16(5, w_2[11], ((-1)), false) == 1)
			{
				return (0);
			}

			return (1);
		}

		case 123:
		{
			// arg3 selects the polarity of the comparison, and type 2 with b_4[as][15] equal to 16
			// always passes.
			if (arg1 == (2) && b_4[as][15] == (16))
			{
				return (1);
			}
			else if (b.a_7(b_4[as], arg1) > arg2)
			{
				return (arg3);
			}

			return (1 - arg3);
		}

		case 128:
		{
			return (y_2);
		}

		case 118:
		{
			if ((h_2[bc][1] >> 0x10 & (1)) == (0))
				return (2);

			return (0);
		}

		case 125:
		{
			if (f_2[0] != null);
			else if (f_2[1] != null);
			else if (f_2[2] != null);
			else return (1);

			return (0);
		}

		case 157:
		{
			if (!(w_2[11] == 3 && w_2[12] == -1));
			else return (0);

			return (1);
		}
		}

		// Unknown types report 0.
		return (0);
	}

	public static final boolean a(int type, int arg1, int arg2, int arg3, int arg4, int[] args, int pos)
	{
		return (false);
	}

	public HorseEngine()
	{
		a_23 = getClass();
		a_24 = this;

		p(a());

//------------------------------------------------------------------
// Set locale
//------------------------------------------------------------------

		String locale;
		// The locale stays null when the property is missing.
		if ((locale = System.getProperty("microedition.locale")) != null) locale = locale.toUpperCase();

		p(a_3(locale));

		F_2 = (-1);
		Y = 200;

		bi = 0;

		d_7 = new byte[5];

		// Audio defaults are written only when b() returns nonzero.
		if (b() != 0)
		{
//------------------------------------------------------------------
// Default audio settings ..
//------------------------------------------------------------------

			d_7[0] = (1);
			d_7[1] = (1);
			d_7[3] = (0);
			d_7[2] = (1);
			d_7[4] = (10);

			i();
		}

		a_9 = null;
	}

	public final void run()
	{
		switch (F_2)
		{
		case 1:
		{
			q();
			d(3, 5);
			w();

			b.i();
			m_3 = 100;

			Thread.yield();
//------------------------------------------------------------------
// Delay ..
//------------------------------------------------------------------
			try
			{
				Thread.sleep(100);
			}
			catch (Exception exception)
			{
			}

			a_8.a(3000, 30, true);
			break;
		}

		case 12:
		{
			d(0, 70);
			w();
			e();

			if (b_13)
			{
				h();
				for (int n = 0; n < k_3; n++)
				{
					b.a(n, false);
				}
			}

			e(w_2);
			aI = d / 2;
			aq = w / 2;

			j();
			// The lock on b_12 is held across the sleep and x().
			synchronized (b_12)
			{
//------------------------------------------------------------------
// Delay ..
//------------------------------------------------------------------
				try
				{
					Thread.sleep(100);
				}
				catch (Exception exception)
				{
				}

				x();
			}

			if (!(b_13))
				l();

			n_4 = false;

			m_3 = 100;
			Thread.yield();

//------------------------------------------------------------------
// Delay ..
//------------------------------------------------------------------
			try
			{
				Thread.sleep(100);
			}
			catch (Exception exception)
			{
			}

			if (!u_3)
				a(12, 308, 129, false);
			break;
		}
		}
		// Both paths finish by clearing br and a_22, which marks the loading thread as done.
		br = 0;

		a_22 = null;
	}

//------------------------------------------------------------------
// Starts the loading thread for the given state
//------------------------------------------------------------------
	private static final void c_4(int state)
	{
		br = state;
		m_3 = 0;

		// run() chooses its work from F_2, not from br.
		a_22 = new Thread(a_24);
		a_22.start();
	}

	private static final void d()
	{
		switch (F_2)
		{
		case 1:
		{
			v_3 = true;
			c_4(1);
			break;
		}

		case 2:
		{
			v_3 = true;
			Y = 0xcb;
			a_8.a(3000, 30, true);
			break;
		}

		case 3:
		{
			v_3 = true;
			Y = 0xcb;
			a_8.a(3000, 25, true);
			break;
		}

		case 4:
		case 5:
		{
			n_4 = false;
			break;
		}

		case 12:
		{
			// State 12 starts its loader only when j_2 is set.
			if (j_2)
			{
				c_4(2);

				if (d_7[2] == 1)
				{
					b.h();
					b.a_9(2);
				}

				e_5 = true;
			}
			break;
		}
		}
	}

//******************************************************************
// Handles a menu action ..
//******************************************************************

	public static final void a_27(int a_action_type, int index, int param_value, int dont_know)
	{
		// Bit 0x400 sends the low 10 bits to g() and skips all menu processing, so a code such as
		// 0x405 calls g(5).
		if ((a_action_type & 0x400) != 0)
		{
			g((a_action_type & 0x3ff));
			return;
		}

		// Everything that reads or changes the history in k_2, and the menu in p_2, stays inside
		// this lock.
		synchronized (k_2)
		{
			if (p_2 != null)
			{
				int length = p_2.length;
				bn = 0;
				bh = 0;

				aG = d;
				c_3 = w;

//------------------------------------------------------------------
// Process objects ..
//------------------------------------------------------------------

				for (int pos = 2; pos < length; pos += 2)
				{
					int item_type = p_2[pos] & 0xf;

					if (item_type == (1))
					{
						int button_index = (p_2[pos] >> 0x04) & 0xff;
						int parameter = p_2[pos + 1] & 0xffff;
						int dont_know_2 = (p_2[pos + 1] >> 0x10) & 0xffff;
						int script_id = (p_2[pos] >> 0x10) & 0xffff;

						if (b((a_action_type & 0x0000003ff), button_index, parameter, dont_know_2, script_id,
							 p_2, pos)) return;

//------------------------------------------------------------------
// Skip used menu data ..
//------------------------------------------------------------------
						pos += (a_4(button_index, parameter, dont_know_2, script_id, p_2, pos) << ((1)));
					}
				}

				exec_button_action:{
//------------------------------------------------------------------
// Go back ..
//------------------------------------------------------------------

					if ((a_action_type & 0x3ff) == (0x1f5))
					{
						for (int n = 0; n <= index; n++)
						{
							s();
							au = (au - 1 + (20)) % (20);
						}

						// In state 12, reaching entry 0 reopens screen 0xc9 instead of replaying
						// the stored entry.
						if (F_2 == 12 && au == 0)
						{
							a(12, 0xc9, 0x00000000, false);
						}
						else
						{
							// Each history entry is 6 ints. Offsets 1 to 3 are the arguments for
							// a(), offset 0 is the cursor and offset 5 is a scroll amount.
							a(k_2[au * 6 + 1], k_2[au * 6 + 2],
									k_2[au * 6 + 3], false);
						}
					}
//------------------------------------------------------------------
// Clear menu
//------------------------------------------------------------------
					else if ((a_action_type & 0x3ff) == (0x1fa))
					{
						// au is captured first because s() and the loop both change it. Otherwise
						// fewer entries than intended would be popped.
						int depth = au;

						for (int n = 0; n < depth; n++)
						{
							s();
							au = (au - 1 + (20)) % (20);
						}

						p_2 = null;
						a(12, 0xc9, 0x00000000, false);
					}
					else if (by > (1) && by < (p_2.length - 1))
					{
//------------------------------------------------------------------
// Index button selected ..
//------------------------------------------------------------------
						int button_type;
						// Types 2 and 3 go to the shared handling below, types 11 and 15 have
						// their own rules, and any other type leaves the labelled block.
						switch (button_type = p_2[by] & 0x0000000f)
						{
						case 3:
						case 2:
							break;

						default:
							break exec_button_action;

						case 15:
						{
							// 0x1f4 acts only when the 2-bit field at bit 21 of the item is 2 or
							// more.
							if ((a_action_type & 0x3ff) == (0x1f4) &&
								(p_2[by] >> 0x15 & 3) >= (2))
							{
								f(p_2[by + 2] >>> 0x10 & 0xffff);
							}
							break;
						}

						case 11:
						{
							if ((a_action_type & 0x3ff) == (0x1f4))
							{
								// Bits 4 to 11 hold the p_2 index of the group header. The option
								// number is the distance to it in pairs, so a header at 10 and by
								// at 16 gives option 3.
								int button_parameter = p_2[by] >> 0x04 & 0xff;
								if ((p_2[button_parameter] >> 12 & 3) >= (2))
								{
									int check_parameter = (p_2[button_parameter] >> 0x04 & 0xff);
									int option = (by - button_parameter) >> ((1));

									if (check_parameter != (option))
									{
										// The chosen option is stored in bits 4 to 11 of the
										// header. The action in bits 12 to 23 of the item fires
										// only when the option changes.
										p_2[button_parameter] &= ~0xff0;
										p_2[button_parameter] |= (option << 4);
										a_27(p_2[by] >> 12 & 0x0000fff, 0, 0, 0);
									}
								}
								return;
							}
							break exec_button_action;
						}
						}

						if ((a_action_type & 0x3ff) == (0x1f4) &&
							(p_2[by] >> 0x15 & 3) >= (2))
						{
							// Types 3 and 15 call a() with the packed value minus 1. Every other
							// type is handled again as a menu action.
							if (button_type != 3 && button_type != 15)
							{
								a_27(p_2[by] >> 0x04 & 0xffff, p_2[by + 3] & 0xffff,
										p_2[by + 3] >>> 0x10 & 0xffff, p_2[by + 2] >>> 0x10 & 0xffff);
							}
							else
							{
								a((p_2[by] >> 0x04 & 0xffff) - 1, p_2[by + 3] >> 0x10 & 0xffff,
										p_2[by + 3] & 0xffff, false);
							}
							return;
						}
					}
				}
			}

			if (p_2 != null)
			{
				// The menu type is in bits 23 to 30 of p_2[0], and the step size is in bits 20 to
				// 23 of p_2[1].
				int menu_type = (p_2[0] >> 23) & 0xff;
				int step = (p_2[1] >> 20) & 0xf;
				int ai = HorseEngine.ai;

				switch (a_action_type & 0x0000003ff)
				{
				case 0x01f8:
				{
					int value;
					// A change is applied only when the cursor stays within 0 to ai - 1. Otherwise
					// it is left unchanged.
					if (menu_type == (0x2) && (value = k_2[6 * au + 0] - 1) >= (0))
						k_2[6 * au + 0] = value;
					return;
				}

				case 0x01f9:
				{
					int value;
					if (menu_type == (0x2) && (value = k_2[6 * au + 0] + 1) < (ai))
						k_2[6 * au + 0] = value;
					return;
				}

				case 0x01f7:
				{
					if (menu_type == (0x2))
					{
						int value;
						if ((value = k_2[6 * au + 0] + step) < (ai))
							k_2[6 * au + 0] = value;
						return;
					}

					// Outside menu type 2, q_2 selects cursor movement clamped to ai - 1, and
					// without it the entry scrolls by a sixth of w.
					if (q_2)
					{
						k_2[6 * au + 0]++;
						if (k_2[6 * au + 0] >= (ai))
							k_2[6 * au + 0] = ai - 1;
					}
					else
					{
						k_2[6 * au + 5] += w / 6;
					}

					return;
				}

				case 0x01f6:
				{
					if (menu_type == (0x02))
					{
						int value;
						if ((value = k_2[6 * au + 0] - step) >= (0))
							k_2[6 * au + 0] = value;
						return;
					}

					if (k)
					{
						k_2[6 * au + 0]--;
						if (k_2[6 * au + 0] < (0)) k_2[6 * au + 0] = 0;
					}
					else
					{
						k_2[6 * au + 5] -= w / 6;
					}
					return;
				}
				}
			}
		}

		switch (a_action_type & 0x0000003ff)
		{
//------------------------------------------------------------------
// Audio volume ..
//------------------------------------------------------------------
		case 0x11:
		{
			d_7[4] = (byte) index;
			b.h();
			break;
		}

		case 0x01:
		{
			a_24.destroyApp(true);
			break;
		}

		case 0x02:
		{
			b_13 = false;
			a(12, 0xc9, 100, true);
			break;
		}

		case 0x06:
		{
			// Only s[0] is cleared, because the loop bound is 1.
			for (int n = 0; n < 1; n++)
			{
				s[n] = 0;
			}
			a_19 = "";
			P = 0;
			aU = 0;
			u();
			// The history is popped first, so offset 4 is cleared on the entry that becomes
			// current.
			a_27(501, 0, 0, 0);
			k_2[6 * au + 4] = 0;
			break;
		}

		case 0x07:
		{
			p();
			a(5, 203, 100, false);
			break;
		}

		case 0x10:
		{
			d_7[2] = 0;
			d_7[3] = 0;
			b.h();
			break;
		}

		case 0x0e:
		{
			d_7[2] = 1;
			d_7[3] = 0;
			b.h();
			// e_5 selects track 2 over track 1.
			if (e_5)
			{
				if (d_7[2] == 1)
				{
					b.h();
					b.a_9(2);
				}
				break;
			}

			if (d_7[2] == 1)
			{
				b.h();
				b.a_9(1);
			}
			break;
		}

		case 0x0f:
		{
			d_7[2] = 0;
			d_7[3] = 1;
			b.h();
			break;
		}

		case 0x12:
		{
			D();
			a_27(7, 0, 0, 0);
			b.h();
			if (d_7[2] == 1)
			{
				b.h();
				b.a_9(1);
			}
			e_5 = false;
			break;
		}

		case 0x18:
		{
			if (index == (0))
			{
				d_7[2] = 0;
				d_7[3] = 0;
			}

			if (index == (1))
			{
				// Index 1 keeps the d_7[3] mode only when that mode alone is on. Otherwise it
				// switches to d_7[2].
				if (d_7[2] != 1 && d_7[3] == 1)
				{
					d_7[2] = 0;
					d_7[3] = 1;
				}
				else
				{
					d_7[2] = 1;
					d_7[3] = 0;
				}

				b.a_9(0);
			}
			a(5, 0xcb, 100, false);
			break;
		}

		case 0x19:
		{
			if (br == (0x00000000))
			{
				g(4);
				n_4 = false;
			}
			break;
		}

		case 0x1e:
		{
			if (F_2 == (0x01))
			{
				g(2);
				break;
			}
			else g(3);

			break;
		}

		case 0x13:
			// This replays the action saved in aA and A by 0x14 or 0x1c after popping one entry.
			s();
			a_27(HorseEngine.aA, A, 0, 0);
			break;

		case 0x14:
		{
			String title = a_5(index);
			a(512, title);
			aA = param_value;
			A = dont_know;
			a(-1, 0xca, 2, false);
			break;
		}

		case 0x1c:
		{
			aA = param_value;
			A = dont_know;
			a(-1, 202, 8, false);
			break;
		}

//------------------------------------------------------------------
// Show dialog ..
//------------------------------------------------------------------
		case 0x15:
		{
			String title = a_5(index);
			String text = a_5(param_value);
			int[] is;

			switch (param_value)
			{
			case 0x03c:
			{
				if ((is = a_18(dont_know))[3] == 5)
				{
					text = a(text, "<horse>", a_26(is));
				}
				b.b_3(is);
				break;
			}

			case 0x0de:
			{
				text = a(text, "<cash>", (dont_know + "\u20ac"));
				break;
			}

			case 0x0eb:
			case 0x16e:
			case 0x171:
			{
				text += "\n";
				if ((is = a_18(dont_know))[3] == 5)
				{
					if (b.a_7(is, 0) < 10)
						text += "\n" + a_5(0x8d);
					if (b.a_7(is, 1) < 10)
						text += "\n" + a_5(0x9c);
					if (b.a_7(is, 2) < 40)
						text += "\n" + a_5(0x8e);
					if (param_value == (0x16e))
					{
						if (b.a_7(is, 6) < 20)
							text += "\n" + a_5(0x8c);
						if (b.a_7(is, 3) < 50)
							text += "\n" + a_5(0x8a);
					}
				}
				break;
			}

			case 0x16f:
			{
				if ((is = a_18(dont_know))[3] == 5)
				{
					text = a(text, "<horse>", a_26(is));
					// is[22] indexes b_2, which has 10 entries, so it must be 0 to 9.
					text = text + "\n" + a_5(b_2[is[22]])
							+ ": " + b.b_6(is, is[22]);
				}
				break;
			}

			case 0x08f:
			case 0x0e3:
			case 0x0e4:
			case 0x0e5:
			case 0x0e6:
			{
				if ((is = a_18(dont_know))[3] == 5)
				{
					text = a(text, "<horse>", a_26(is));
					text = a(text, "<horse>", a_26(is));
				}

				// When a_20 is set, these dialogs close through the 98 branch below.
				if (a_20) dont_know = 0x00000062;
				break;
			}
			}

			a(512, title);
			a(0x201, text);
			// 99, 98, 97 and 77 select a different follow-up screen. Any other value shows the
			// plain dialog.
			if (dont_know == 99)
			{
				a(5, 203, 100, false);
				a(12, 0xca, 3, false);
			}
			else
			{
				if (dont_know == (98))
				{
					a(-1, 0x0ca, 0x7, false);
				}
				else if (dont_know == 97)
				{
					a(-1, 0x0ca, 0x82, false);
				}
				else if (dont_know == 77)
				{
					a(12, 301, 101, false);
					a(-1, 0x0ca, 0x3, false);
				}
				else
				{
					a(-1, 0x0ca, 0x3, false);
				}
			}
			break;
		}

		case 0x16:
		{
			b_13 = true;
			a(12, 201, 100, true);
			break;
		}

		case (0x17):
		{
			if (c(2))
				a_27(20, 8, 2, 0);
			else a_27(2, 0, 0, 0);
			break;
		}

		case 0x88:
		{
			int[] horse = i_3[w_2[12]];
			int horse_id = a_19(horse);
			// These thresholds of 10, 10 and 40 match the warnings added to dialog text 0xeb.
			if (b.a_7(horse, 0) >= 10 && b.a_7(horse, 1) >= 10 && b.a_7(horse, 2) >= 40)
			{
				a_27(506, 0, 0, 0);
				C();
				break;
			}

			a_27(506, 0, 0, 0);
			a_27(21, 61, 235, horse_id);
			break;
		}

		default:
			b.b(a_action_type, index, param_value, dont_know);
			break;
		}
	}
}
