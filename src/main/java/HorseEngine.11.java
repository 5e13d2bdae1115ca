import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class HorseEngine extends MIDlet implements Runnable
{

	// width of the device screen
	public static int d;
	// height of the device screen
	public static int w;

	public static int f[] = { 178, 184, 167, 171, 190 };
	public static int G[] = new int[4];
	public static int o[] = { 377, 80, 79, 82 };
	public static String c[] = new String[2];
	public static int m_2[];
	public static int h_2[][] = new int[11][2];
	public static int bf = 0;
	// sprite metrics, 9 values per frame
	public static short b_5[];
	// script of the current menu screen
	public static int p_2[];
	public static boolean i = false;
	public static Vector a;
	public static boolean k;
	public static boolean q_2;
	public static int F[] = new int[8];
	public static int au = 0;
	public static int k_2[] = new int[120];
	public static int g_4;
	public static int bd;
	public static int aE;
	public static int B;
	public static int bn;
	public static int bh;
	public static int aG;
	public static int c_3;
	public static int ai;
	public static int av;
	public static int by;
	public static int i_2;
	public static int bu;
	public static int j[];
	public static byte a_4[];
	public static int z = 0;
	public static String a_5[] = new String[2];
	private static int aI = 0;
	private static int aq = 0;
	public static int n_2[][] = new int[3][8];
	public static int h_3 = -1;
	public static int aK = -1;
	public static final Random a_7 = new Random();
	public static int F_2;
	public static int Y;
	public static int br = 0;
	public static int m_3 = 0;

	// ================================================================
	// fonts
	public static final Font a_13[] = new Font[3];
	// all fonts used

	// ================================================================
	// painting variables
	public static boolean r_2;
	// flag used to modify the way the text is rendered
	public static int Q;
	// state of clipping area
	public static int D_2;
	public static int bt;
	public static int j_3;

	public static byte b_11[] = new byte[71];
	// current frame of each sprite
	public static short c_6[] = new short[71];
	// location of each sprite on the screen
	public static short a_16[] = new short[71];

	public static Graphics b_12;
	// graphics object used to synchronize the painting
	public static int s[];
	public static boolean a_20 = false;

	public static int bc = -1;

	public static String e_4[] = new String[5];

	public static int k_4[][] = new int[10][3];
	// item counts, drawn next to their sprites as 'x N'

	private final void e(Graphics graphics)
	{
		// Painting holds the b_12 lock so other code synchronizing on it cannot run during a
		// frame.
		synchronized (b_12)
		{
			// Nothing is painted while br is positive.
			if (br > 0)
				return;

			switch (F_2)
			{
				case 12:
				{
					switch (Y)
					{
						case 201:
						{
							graphics.setColor(0);
							graphics.fillRect(0, 0, d, w);

							aI = d / 2;
							aq = w / 2;
							Q = 0;
							D_2 = 0;
							bt = d;
							j_3 = w;
							graphics.setClip(Q, D_2, bt, j_3);

							if (!a_20)
							{
								j();

								a(graphics, aI, aq);

								b.a(graphics);

								d(graphics);
							}
							else
								f(graphics);
						}
						break;

					}
				}
				break;

			}

			if (p_2 != null)
			{
				// The qualified name is needed because the loop variable i below shadows this
				// static field.
				if (HorseEngine.i)
				{
					// p_2[1] packs g_4 in bits 0-9 and bd in bits 10-19, e.g. 20 | (6 << 10) =
					// 6164 gives g_4 20 and bd 6; bits 20-23 hold the grid width read in funcType
					// 2.
					g_4 = p_2[1] & 0x3ff;
					bd = (p_2[1] >> 10) & 0x3ff;

					// Layout pass starts here: aE and B are the x and y cursor in content
					// coordinates, bn, bh, aG and c_3 are the left, top, right and bottom limits,
					// and ai counts selectable items.
					aE = B = bn = bh = 0;
					aG = d;
					c_3 = w;
					ai = 0;
					av = 0;

					graphics.setColor(0);
					graphics.fillRect(0, 0, d, w);

					// funcType decides the behavior of the items, and how they are drawn
					int funcType = (p_2[0] >> 23) & 0xff;

					r_2 = false;

					// Excludes the bottom strip of height b_5[30], the height of sprite 3, which
					// holds the arrows.
					graphics.setClip(0, 0, d, w - b_5[30] - 0);

					int length = p_2.length;

					int firstFocused = -1;
					int lastFocused = 0;
					int selectedItemLengthPos = 0;
					int bgColorSet = 0;

					// Entries are pairs (p_2[i], p_2[i+1]) after the two header words; the low 4
					// bits of the first word are the command.
					for (int i = 2; i < length; i += 2)
					{
						// k_2 holds 6 ints per au; slot 0 is the focused item index, slot 4 the
						// current scroll offset and slot 5 the target offset.
						if (k_2[6 * au + 0] == ai)
						{
							by = i;
							if (firstFocused < 0)
								firstFocused = B;
						}

						// Captured before ai is incremented, so the focus check after the switch
						// refers to this entry and not the next one.
						int localIndex = ai;

						int cmd = p_2[i] & 0xf;

						switch (funcType)
						{
							case 1:
							{
								switch (cmd)
								{
									case 2:
									case 3:
									case 15:
									{
										int spriteType = (p_2[i] >> 21) & 3;
										// Hidden items skip both the ai increment and the focus
										// bookkeeping, so they never count as selectable.
										if (spriteType == 0)
											continue;

										graphics.setFont(a_13[1]);

										boolean focused = false;
										if (k_2[6 * au + 0] == ai)
										{
											// set to this item's clippings
											graphics.setClip(Q, D_2, bt, j_3);
											r_2 = true;
											graphics.setColor(0x45A500);
											graphics.fillRect(aE + bn, (B + bh) - k_2[6 * au + 4]
													+ bd / 2, (aG - bn) - aE, g_4);

											focused = true;
										}

										a(graphics, a_5((p_2[i + 1] >> 16) & 0xffff), p_2[i + 1] >> 8 & 0xff, p_2[i + 1] & 0xff, focused, spriteType);

										ai++;

										r_2 = false;
									}
									break;

									case 10:
									{
										graphics.setFont(a_13[1]);

										int selectedIndex = (p_2[i] >> 24) & 0xff;
										int count = (p_2[i] >> 14) & 0xff;

										// The focus covers indices ai..ai+(count-selectedIndex),
										// and ai is not advanced by this entry.
										boolean focused = (k_2[6 * au + 0] >= ai)
												&& (k_2[6 * au + 0] <= ai + (count - selectedIndex));
										if (focused)
											r_2 = true;

										// Bits 4-11 give a distance in pairs; a value of 3 reads
										// the second text from p_2[i+7].
										int stringRef = i + 2 * ((p_2[i] >> 4) & 0xff);
										if (stringRef > 0)
											a(graphics, a_5(p_2[i + 1] & 0xffff) + ": " + a_5(p_2[stringRef + 1] & 0xffff), p_2[i + 1] >> 16 & 0xff, p_2[i + 1] >> 24 & 0xff, focused, (p_2[i]
													>> 12)
													& 3);
										else
											a(graphics, a_5((p_2[i + 1]) & 0xffff), p_2[i + 1] >> 16 & 0xff, p_2[i + 1] >> 24 & 0xff, focused, (p_2[i]
													>> 12)
													& 3);

										r_2 = false;
									}
									break;

									case 11:
									{
										int textPos = (p_2[i] >> 4) & 0xff;

										graphics.setFont(a_13[0]);

										// get the sprite type
										int spriteType = (p_2[textPos] >> 12) & 3;
										if (spriteType == 0)
											continue;

										// move to next item, adding some space
										aE += 15;

										boolean focused = false;
										if (k_2[6 * au + 0] == ai)
										{
											// set to this item's clippings
											graphics.setClip(Q, D_2, bt, j_3);
											r_2 = true;
											graphics.setColor(0x45A500);
											graphics.fillRect(aE + bn, (B + bh) - k_2[6 * au + 4]
													+ bd / 2, (aG - bn) - aE, g_4);

											focused = true;
										}

										a(graphics, a_5(p_2[i + 1] & 0xffff), p_2[i + 1] >> 16 & 0xff, p_2[i + 1] >> 24 & 0xff, focused, spriteType);

										// restore position
										aE -= 15;

										r_2 = false;

										ai++;
									}
									break;
								}
							}
							break;

							case 2:
							{
								switch (cmd)
								{
									case 2:
									case 3:
									case 15:
									{
										int spriteType = (p_2[i] >> 21) & 3;
										if (spriteType == 0)
											continue;

										int spriteId = (p_2[i + 1] >> 8) & 0xff;

										int ofsY = (B + bh) - k_2[6 * au + 4];

										int itemWidth = (p_2[1] >> 20) & 0xf;

										// Centres a row of itemWidth cells; with width 176, cell
										// 32 and 5 cells, ofsX = (176 - 160) / 2 = 8.
										int ofsX = ((aG - bn) - (g_4 + bd)
												* itemWidth) / 2;

										if (k_2[6 * au + 0] == ai)
										{
											// set to this item's clippings
											Q = bn;
											D_2 = bh;
											bt = aG - bn;
											j_3 = c_3 - bh;
											graphics.setClip(Q, D_2, bt, j_3);
											graphics.setColor(0x45A500);
											graphics.fillRect(aE + bn + ofsX, ofsY, g_4 + bd, g_4 + bd);

											selectedItemLengthPos = i;
										}

										if ((spriteId >= 0) && (spriteId < 71))
										{
											// set to this item's clippings
											Q = bn;
											D_2 = bh;
											bt = aG - bn;
											j_3 = c_3 - bh;

											b_11[spriteId] = (byte) ((p_2[i + 1]) & 0xff);
											// Centres the sprite in its cell using its width
											// (metric 2) and height (metric 3), shifted by metrics
											// 4 and 5.
											c_6[spriteId] = (short) ((aE + bn + ofsX) +
													((g_4 + bd - b_5[spriteId * 9 + 2]) / 2)
													- b_5[spriteId * 9 + 4]);
											a_16[spriteId] = (short) (ofsY + ((g_4 + bd - b_5[spriteId * 9 + 3]) / 2)
													- b_5[spriteId * 9 + 5]);

											c(graphics, spriteId, 0, 0, 1, 1);
										}

										aE += g_4 + bd;

										// Wraps to a new row when the next cell would pass the
										// right limit.
										if ((aE + (g_4 + bd)) > (aG - bn))
										{
											aE = 0;
											B += (g_4 + bd);
										}

										ai++;
									}
									break;

									case 12:
									{
										// If no grid item was focused before this entry, this
										// reads header word p_2[0].
										int selectedCmd = p_2[selectedItemLengthPos] & 0xf;

										r_2 = true;

										graphics.setFont(a_13[1]);
										graphics.setClip(0, 0, d, w - b_5[30] - 0);
										graphics.setColor(b(10, bu, i_2));
										graphics.fillRect(bn - 0, c_3 - 0 - graphics.getFont().getHeight()
												- bd / 2, aG + 0 + 0 - bn,
												graphics.getFont().getHeight() + 0 + 0 + bd / 2);

										graphics.setColor(i_2);

										String desc = "---";
										if (selectedCmd == 3 || selectedCmd == 2)
										{
											// set color dependant on the item's state
											if (((p_2[selectedItemLengthPos] >> 21) & 3) == 1)
												graphics.setColor(0x9AFF52);

											desc = a_5((p_2[selectedItemLengthPos + 1] >> 16) & 0xffff);
										}

										// set to this item's description clippings
										a(graphics, desc, bn, aG, c_3 - graphics.getFont().getHeight() - bd / 4, c_3, i_2, true,

										4);

										// Shrinks the bottom limit by the description bar, so
										// later items and the clip stay above it.
										c_3 -= graphics.getFont().getHeight() + bd;

										// align to the top for the rest of the items
										if (aE > 0)
										{
											aE = 0;
											B += (g_4 + bd);
										}

										r_2 = false;

										Q = bn;
										D_2 = bh;
										bt = aG - bn;
										j_3 = c_3 - bh;
										graphics.setClip(Q, D_2, bt, j_3);
									}
									break;
								}
							}
							break;
						}

						switch (cmd)
						{
						// draw information
							case 1:
							{
								int majorTag = p_2[i + 1] & 0xffff;
								int minorTag = (p_2[i + 1] >> 16) & 0xffff;
								int extraTag = (p_2[i] >> 16) & 0xffff;

								int infoType = (p_2[i] >> 4) & 0xff;

								switch (infoType)
								{
									case 2:
									{
										graphics.setFont(a_13[1]);

										a(graphics, true);
									}
									break;

									case 5:
									{
										graphics.setFont(a_13[1]);

										a(graphics, true);
									}
									break;

									case 101:
									{
										graphics.setClip(0, 0, d, w);
										graphics.setColor(0);
										graphics.fillRect(0, w - (b_5[30] + 4), d, b_5[30] + 4);
									}
									break;

									case 104:
									{
										r_2 = false;

										graphics.setFont(a_13[1]);

										a(graphics, false);

										graphics.setClip(0, 0, d, w - b_5[30] - 0);

										int height = graphics.getFont().getHeight();

										if ((majorTag & 2) != 0)
										{
											for (int sc = 0; sc < 7; sc++)
											{
												// Screen y is the content y (B + bh) minus the
												// scroll offset.
												a(graphics, c_3(sc), bn, aG, (B + bh) - k_2[6 * au + 4],
														(B + height + bh) - k_2[6 * au + 4], i_2, true,

														1);

												B += height;

												b.a(graphics, (aG - bn) / 2, (B + bh) - k_2[6 * au + 4],
														b.a_7(m_2, sc), sc, true);

												B += 15;
											}
										}

										if ((majorTag & 0x18) != 0)
											b(graphics, majorTag);

										ai++;
									}
									break;

									case 105:
									{
										r_2 = false;

										graphics.setFont(a_13[1]);

										for (int sc = 0; sc < 4; sc++)
										{
											a(graphics, a_5(o[sc]) + ": " + G[sc], bn, aG, (B + bh) - k_2[6 * au + 4],
													(B + bh) - k_2[6 * au + 4]
													+ graphics.getFont().getHeight(), i_2, true,

													1);

											B += graphics.getFont().getHeight();
										}

										ai++;
									}
									break;

									case 108:
									{
										r_2 = false;

										graphics.setFont(a_13[1]);

										a(graphics, false);

										for (int sc = 0; sc < 2; sc++)
										{
											a(graphics, c[sc], bn, aG, (B + bh) - k_2[6 * au + 4],
													(B + bh) - k_2[6 * au + 4]
													+ graphics.getFont().getHeight(), i_2, true,

													1);

											B += graphics.getFont().getHeight();
										}

										ai++;
									}
									break;

									case 112:
									case 114:
									{
										r_2 = false;

										graphics.setFont(a_13[1]);

										a(graphics, false);

										a(graphics, a_5(378) + ":", bn, aG, (B + bh)
												- k_2[6 * au + 4], (B + bh)
												- k_2[6 * au + 4] + graphics.getFont().getHeight(), i_2,
												true,

												4);

										B += graphics.getFont().getHeight();

										// bc must index h_2 (0..10) here; its initial -1 would
										// throw. Bits 0-6 and 18-24 hold two values.
										a(graphics, " " + ((h_2[bc][1] >> 0) & 0x7F), bn, aG, (B + bh)
												- k_2[6 * au + 4], (B + bh)
												- k_2[6 * au + 4] + graphics.getFont().getHeight(), i_2,
												true,

												4);

										B += graphics.getFont().getHeight();

										a(graphics, a_5(78) + ":", bn, aG, (B + bh) - k_2[6 * au
												+ 4], (B + bh) - k_2[6 * au + 4]
												+ graphics.getFont().getHeight(), i_2, true,

												4);

										B += graphics.getFont().getHeight();

										a(graphics, " " + e_4[0], bn, aG, (B + bh)
												- k_2[6 * au + 4], (B + bh)
												- k_2[6 * au + 4] + graphics.getFont().getHeight(), i_2, true,

												4);

										B += graphics.getFont().getHeight();

										a(graphics, a_5(23) + ": ", bn, aG, (B + bh)
												- k_2[6 * au + 4], (B + bh)
												- k_2[6 * au + 4] + graphics.getFont().getHeight(), i_2, true,

												4);

										B += graphics.getFont().getHeight();

										b.a(graphics, (aG - bn) / 2, (B + bh)
												- k_2[6 * au + 4], (h_2[bc][1] >> 18) & 0x7F,
												3, true);
										B += 15;

										ai++;
									}
									break;

									case 120:
									{
										graphics.setFont(a_13[1]);

										a(graphics, true);
									}
									break;

									case 122:
									{
										r_2 = false;

										graphics.setFont(a_13[1]);

										a(graphics, true);

										a(graphics, false);
									}
									break;

									case 126:
									{
										r_2 = false;

										graphics.setFont(a_13[1]);

										a(graphics, true);
									}
									break;

									case 130:
									{
										graphics.setFont(a_13[1]);

										a(graphics, true);
									}
									break;

									case 132:
									{
										r_2 = false;
										graphics.setFont(a_13[1]);

										for (int id = 0; id < 3; id++)
										{
											if (k_4[majorTag][id] > 0)
											{
												// Entry id 0 draws frame 2, 1 draws frame 1, 2 draws
												// frame 0; only counts above zero produce a row.
												b_11[6] = (byte) (2 - id);
												// b_5[56] and b_5[57] are the width and height of
												// sprite 6 (6*9 + 2 and 6*9 + 3).
												c_6[6] = (short) (10 + (b_5[56] >> 1) + bn);
												a_16[6] = (short) (B + (b_5[57] + 5) + bh
														- k_2[6 * au + 4]);
												c(graphics, 6, 0, 0, 1, 1);

												graphics.setClip(0, 0, d, w - b_5[30]
														- 0);

												a(graphics, "  x" + "  " + k_4[majorTag][id], bn
														+ (15 + b_5[56] + bn), aG,
														(B + 6 + bh) - k_2[6 * au + 4],
														(B + b_5[57] + bh)
																- k_2[6 * au + 4], i_2, false,

														4);

												B += b_5[57] + 5;
											}
										}
									}
									break;

									case 133:
									{
										r_2 = false;

										graphics.setFont(a_13[1]);

										int height = graphics.getFont().getHeight();

										a(graphics, a_5(379) + ": " + bf, bn, aG, (B + bh)
												- k_2[6 * au + 4], (B + height + bh)
												- k_2[6 * au + 4], i_2, true,

												1);

										B += height;

										ai++;
									}
									break;

									case 137:
									{
										int slot;

										// h_3 and aK start at -1, so the chosen slot must already
										// be 0..2 before this runs.
										if (majorTag == 0)
											slot = h_3;
										else
											slot = aK;

										h_3 = slot;

										if (n_2[slot][0] == 4)
										{
											graphics.setFont(a_13[1]);

											a(graphics, false);

											b(graphics, 72);
										}
										else if (n_2[slot][0] == 3)
										{
											graphics.setFont(a_13[1]);

											a(graphics, false);

											b(graphics, 72);
										}
									}
									break;

									case 156:
									{
										r_2 = false;

										graphics.setFont(a_13[1]);

										for (int sc = 0; sc < 9; sc++)
										{
											graphics.setClip(0, 0, d, w);

											b_11[5] = (byte) (sc);
											c_6[5] = (short) (d / 2 + bn);
											a_16[5] = (short) (B + b_5[48]
													+ 5 + bh - k_2[6 * au + 4]);

											c(graphics, 5, 0, 0, 1, 1);

											graphics.setClip(0, 0, d, w - b_5[30]
													- 0);
											B += b_5[48] + 5;

											a(graphics, false);
										}

										ai++;
									}
									break;

								}

								// skip the script entries consumed by this info command
								if ((i += 2 * a_4(infoType, majorTag, minorTag, extraTag, p_2, i)) >= length - 1)
									continue;

								Q = bn;
								D_2 = bh;
								bt = aG - bn;
								j_3 = c_3 - bh;
								graphics.setClip(Q, D_2, bt, j_3);
							}
							break;

							case 4:
							case 5:
							case 15:
							{
								int id = (p_2[i + 1] >> 24) & 0xff;

								if ((id >= 0) && (id < 71))
								{
									int frame = (p_2[i + 1] >> 16) & 0xff;
									int position = (p_2[i] >> 4) & 0xff;

									int spriteType = (p_2[i + 1] >> 12) & 3;
									if ((spriteType != 2) && (spriteType != 3))
										break;

									// A position marked 500 is drawn only while the focused
									// entry's command is 2, 3 or 11.
									if (F[position] == 500)
									{
										int disableOption = 1;
										switch (p_2[by] & 0xf)
										{
											case 2:
											case 3:
											case 11:
												disableOption = 0;
												break;
										}

										// do not draw this sprite
										if (disableOption != 0)
											break;
									}

									Q = 0;
									D_2 = 0;
									bt = d;
									j_3 = w;
									graphics.setClip(Q, D_2, bt, j_3);
									int baseY = w - b_5[30] - 0;

									// Only positions 2 and 1 are drawn; 2 puts sprite 3 at x = 4
									// and 1 aligns it to the right edge.
									if (position == 2)
									{
										c_6[3] = 4;
										a_16[3] = (short) (baseY);
									}
									else
									{
										if (position != 1)
											break;

										c_6[3] = (short) (d
												- b_5[id * 9 + 2] - 4);
										a_16[3] = (short) (baseY);
									}

									if (br == 0)
									{
										b_11[id] = (byte) (frame);
										c(graphics, id, 0, 0, 1, 1);
									}

									Q = bn;
									D_2 = bh;
									bt = aG - bn;
									j_3 = c_3 - bh;
									graphics.setClip(Q, D_2, bt, j_3);
								}
							}
							break;

							case 6:
							{
								// Margins are packed: left in bits 14-23, top in bits 4-13, right
								// in bits 10-19 of the next word, bottom in bits 0-9; right and
								// bottom are measured from the screen edge, e.g. d = 176 with 8
								// gives aG = 168.
								bn = (p_2[i] >> 14) & 0x3ff;
								aG = d - ((p_2[i + 1] >> 10) & 0x3ff);
								bh = (p_2[i] >> 4) & 0x3ff;
								c_3 = w - (p_2[i + 1] & 0x3ff);

								Q = bn;
								D_2 = bh;
								bt = aG - bn;
								j_3 = c_3 - bh;
								graphics.setClip(Q, D_2, bt, j_3);
							}
							break;

							case 7:
								B += g_4 / 2;
								break;

							case 8:
							{
								// Adds spacing above a header only if it is not the first content.
								if (B > 0)
									B += g_4 / 2;

								int height = p_2[i + 1] >> 16 & 0xff;

								boolean enabled = true;

								graphics.setFont(a_13[2]);
								r_2 = true;

								a(graphics, a_5((p_2[i + 1]) & 0xffff),
										height, p_2[i + 1] >> 24 & 0xff, enabled, 3);

								B += bd / 2;

								r_2 = false;
							}
							break;

							case 9:
							{
								// Bits 4-9 select the font; only 0..2 exist in a_13.
								graphics.setFont(a_13[(p_2[i] >> 4) & 0x3f]);

								a(graphics, true);
							}
							break;

							case 14:
							{
								bu = (p_2[i] >> 4) & 0xffffff;
								i_2 = p_2[i + 1] & 0xffffff;

								// The background is filled once per pass, even if several colour
								// entries appear.
								if (bgColorSet == 0)
								{
									graphics.setClip(0, 0, d, w);
									graphics.setColor(bu);
									graphics.fillRect(0, bh - 0, aG + 0, c_3 + 0);

									graphics.setClip(Q, D_2, bt, j_3);

									bgColorSet = 1;
								}
							}
							break;

						}

						if (k_2[6 * au + 0] == localIndex)
						{
							lastFocused = B;

							// An item that adds no height would give an empty focus range; it is
							// given one cell height (g_4 + bd) so scrolling still has something to
							// show.
							if (lastFocused == firstFocused)
								lastFocused += (g_4 + bd);
						}
					}

					// k is true if the focused item's top is at or below the view top, and q_2 is
					// true if its bottom is within the view height.
					k = (firstFocused - k_2[6 * au + 4]) >= 0;
					q_2 = (lastFocused - k_2[6 * au + 4]) <= (c_3 - bh);

					// Clamps the focus index into 0..ai-1; with no selectable items it ends at -1.
					if (k_2[6 * au + 0] < 0)
					{
						k = false;
						k_2[6 * au + 0] = 0;
					}

					if (k_2[6 * au + 0] >= ai)
					{
						q_2 = false;
						k_2[6 * au + 0] = ai - 1;
					}

					// Auto-scrolls only if the focused range plus a w/8 margin above and below
					// fits in the view; with w = 208 each margin is 26 pixels.
					if ((lastFocused - firstFocused) <= ((c_3 - bh) - ((w / 8) * 2)))
					{
						// if the selected item does not fit entirely in the viewing portal, move the target scroll offset
						if ((lastFocused + (w / 8)) > (k_2[6 * au + 4] + (c_3 - bh)))
							k_2[6 * au + 5] = (bh + lastFocused + (w / 8)) - c_3;

						if ((firstFocused - (w / 8)) < k_2[6 * au + 4])
							k_2[6 * au + 5] = firstFocused - (w / 8);
					}

					// draw single arrow on top if not top yet
					boolean drawFirstArrow = false;
					// draw single arrow at bottom if not yet bottom
					boolean drawSecondArrow = false;

					// When content is no taller than the view, the target offset resets to 0 and
					// no arrows are drawn; otherwise the target is clamped to 0..B-(c_3-bh).
					if (B <= (c_3 - bh))
					{
						k_2[6 * au + 5] = 0;
						drawFirstArrow = drawSecondArrow = false;
					}
					else
					{

						// set arrows directions
						drawSecondArrow = true;
						if (k_2[6 * au + 5] >= (B - (c_3 - bh)))
						{
							k_2[6 * au + 5] = B - (c_3 - bh);
							drawSecondArrow = false;
						}

						drawFirstArrow = true;
						if (k_2[6 * au + 5] <= 0)
						{
							k_2[6 * au + 5] = 0;
							drawFirstArrow = false;
						}
					}

					// scroll the current screen towards the target offset
					k_2[6 * au + 4] += ((k_2[6 * au + 5] - k_2[6 * au + 4]) >> 1);

					// get the dimensions of the arrow frame
					short arrowW = b_5[29];
					short arrowH = b_5[30];

					if (drawFirstArrow)
					{
						Q = 0;
						D_2 = 0;
						bt = d;
						j_3 = w;

						b_11[3] = (byte) 4;
						// Up arrow (frame 4) sits left of centre and down arrow (frame 5) right of
						// centre, in the bottom strip.
						c_6[3] = (short) (d / 2
								- arrowW / 2 - 1);
						a_16[3] = (short) (w - arrowH - 1);

						c(graphics, 3, 0, 0, 1, 1);
					}

					if (drawSecondArrow)
					{
						Q = 0;
						D_2 = 0;
						bt = d;
						j_3 = w;

						b_11[3] = (byte) 5;
						c_6[3] = (short) (d / 2
								+ arrowW / 2 + 1);
						a_16[3] = (short) (w - arrowH - 1);

						c(graphics, 3, 0, 0, 1, 1);
					}

				}
				else
					a(graphics, m_3);
			}
		}
	}
}
