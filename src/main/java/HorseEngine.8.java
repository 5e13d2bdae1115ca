import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Game state is kept in static fields shared by all script commands, so every case below reads and
 * writes the same tables.
 */
public class HorseEngine extends MIDlet implements Runnable {
	public static int[] b_2 = new int[] { 89, 95, 98, 97, 92, 93, 94, 91, 90, 96};

	public static int[] h = new int[]{356, 353, 357, 355};

	public static int[] f = new int[] {178,184,167,171,190};
	public static int[] g = new int[] { 200, 500, 1000, 2000 };
	public static int[] G = new int[4];

	public static int[] o = new int[]{377, 80, 79, 82};
	public static int[] y=new int[]{22, 288, 287, 289};
	public static String[] c = new String[2];
	public static boolean m = false;
	public static int[] m_2;

	public static String[][] b_3 =new String[2][];
	public static int[][] b_4=null;
	public static int[] C_2=null;
	public static int aj=0;

	public static int[][] c_2=new int[10][2];
	public static int as=-1;
	public static int S=-1;
	public static int[][] h_2=new int[11][2];
	public static int[][] f_2=new int[3][];

	public static int[] r={220, 70};
	public static int aY=-1;

	public static int[] x=new int[8];
	public static int bo=-1;
	public static int[] p_2;


  public static Vector a;
  public static int[] e_2=new int[10];
  public static int aS=-1;



  public static int[] w_2;
  public static int[][] i_3=new int[180][];

  public static int[] D;
  public static String[] b_6;


  public static String[] a_5 = new String[2];
  public static int[][] n_2 = new int[3][8];
  public static int h_3=-1;
  public static int aK=-1;

  public static int[] i_4=null;
  public static boolean h_4=true;
  public static final Font[] a_13=new Font[3];
  public static boolean[] a_15=new boolean[71];
  public static Image a_17;
  public static int a_18;
  public static int[] s;
  public static int aM=-1;
  public static int bc=-1;
  public static int y_2=0;
  public static String[] e_4=new String[5];
  public static int L_2;
  public static int[][] m_4=new int[10][4];

	// Script command handler: builds menu entries, labels and info texts for the given command kind
	final public static void
  b(int kind, int mask, int mode, int filterKind, int[] bytecode, int base)
  {
					// Each case fills p_2, text slots or flags for one command kind, and the
					// script reads the result afterwards. Kinds not listed do nothing.
					switch(kind)
					{
						case 128:
              if(b.b()!=0 && aY<0)
              {
                  y_2=0;
              }
              else
                y_2=1;
              // Outside type 1, y_2 is forced to 1 when i_4 is the same array as f_2[1]. This is a
              // reference comparison.
              if(aK!=-1 && n_2[aK][0]!=1)
              {
                if(i_4==f_2[1])
                {
                  y_2=1;
                  break;
                }
              }
              break;

							case 129:
								for(int i=7 ; i>=0 ; --i)
								{
									// i/2 maps entries 0 to 7 onto the four columns of m_4 and the
									// four labels in h. x[i] selects the row, so it must stay in
									// 0..9.
									if(m_4[x[i]][i/2]==0)
									{
										// The second word packs the text slot into the high half
										// and the label into the low bits. For example, slot 515
										// with label 19 gives (515<<16)|0x400|19 = 0x02030413.
										p_2=a(p_2, new int[] {0x4007F2, ((512+i)<<16)|0x400|((36+x[i])<<0), 0, 0|i},base);
										a(512+i,a_5(h[i/2]));
									}
								}
							break;


							case 130:
								m_2=i_3[as];

								String champTitle=a(a_5(365), "<horse>", a_26(m_2));
                // The place is taken from bits 16-23 of field 22. Places 1 to 6 add the cash line,
                // while later places show only the place.
                int place=(m_2[22]>>16)&0xff;
                if(aK>=0 && n_2[aK][0]==5)
                {
                  champTitle=a(a_5(191), "<place>", String.valueOf(place));
                  champTitle=a(champTitle, "<cash>", String.valueOf(L_2)+"\u20ac");

                }
                else if(place<=6)
                {
                	champTitle+="\n";
  					      champTitle=a(champTitle+a_5(364), "<place>", String.valueOf(place));
  					      champTitle=a(champTitle, "<cash>", String.valueOf(L_2)+"\u20ac");
                }
                else
                {
                  champTitle=a(champTitle+a_5(363), "<place>", String.valueOf(place));
                }
								a(champTitle, a_13[1]);
							break;



							case 131:
							case 109:
								m=false;

								// m becomes true if any stored horse has field 3 equal to 5 and
								// field 11 equal to mask. For mask 6, a set S forces it back to
								// false.
								for(int i=0 ; i<180 ; ++i)
									if(i_3[i]!=null && i_3[i][3] == 5 && i_3[i][11]==mask)
									{
                    m=true;
                    if(mask==6 && S!=-1)
                      m=false;
                  }
								break;


							case 135:
								y_2=1;
								// y_2 drops to 0 when another active rival's horse has field 11
								// equal to 1 and field 16 equal to 2.
								for(int i=0 ; i<3 ; ++i)
									if(n_2[i][0]>0 && i!=aK && i_3[n_2[i][1]][11]==1)
                  {
										if(i_3[n_2[i][1]][16]==2)
										{
											y_2=0;
										}
									}
								break;


							case 120:

								y_2=1;
								int c1=0;
								for(int i=0 ; i<10 ; ++i)
								{
									// Bit 17 counts as a filled slot. y_2 ends at 1 only when all
									// ten slots have it.
									if(((h_2[i][1]>>17) &1)!=0)
										++c1;
									else
									{
											y_2=0;
									}
								}
								if(y_2==1)
								{
									a(a_5(3), a_13[1]);
								}
								else
								{
									String text=a_5(19);
									text=a(text, "<count>", String.valueOf(c1));
									text=a(text, "<cash>", String.valueOf(10000)+"\u20ac");
									a(text, a_13[1]);
								}
							break;


							case 122:
								String template=a_5(104);
								template=a(template, "<cash>", String.valueOf(500)+"\u20ac");
								a(template, a_13[1]);
								a(a_5(101), a_13[1]);

							break;


							case 124:
       					b.a_5();
							break;

							case 126:
								a(a(a_5(75), "<horse>", a_26(f_2[1])), a_13[1]);
							break;

							case 113:
								for(int i=9 ; i>=0 ; --i)
								{

									// A slot with bit 16 clear, or with no horse in D, gets label
									// 57.
									if(((h_2[i][1]>>17) &1)==1)
									{
										if(D[h_2[i][0]]>=0)
										{
                    	int label=0;
											if(((h_2[i][1]>>16) & 1)==0)
												label=57;
										else
												label=19+((i_3[D[h_2[i][0]]][27]>>0)&1);

												p_2=a(p_2, new int[] {0x4006E2, ((512+i)<<16)|0x400|(label<<0), 0, 0|i},base);
												a(512+i, a_5(135)+" "+(i+1)+": "+a_26(i_3[D[h_2[i][0]]]));
										}
										else
										{
											p_2=a(p_2, new int[] {0x4006E2, ((512+i)<<16)|0x400|(57<<0), 0, 0|i},base);
											a(512+i, a_5(135)+" "+(i+1)+": "+a_5(54));
										}
									}
								}
							break;


							case 114:
								if(D[h_2[bc][0]]>=0)
								{
									if(((h_2[bc][1]>>16) & 1)==0)
									{
										a(a_5(134)+":\n"+b_6[i_3[D[h_2[bc][0]]][11]], a_13[1]);
									}
								}
								else
								{
									a(a_5(136), a_13[1]);
								}
								// Bits 7-8 pick an entry of o, where 0 means none, and bits 9-15
								// hold a 7-bit number. For example, (2<<7)|(40<<9) shows o[2]
								// followed by ", 40".
								if(((h_2[bc][1]>>7) & 3)>0)
									e_4[0]=a_5(o[(h_2[bc][1]>>7) & 3])+", "+((h_2[bc][1]>>9) & 127);
								else
									e_4[0]=String.valueOf((h_2[bc][1]>>9) & 127);
							break;


              case 117:
                b_4=new int[1][];
               	as=0;
               	// A negative D entry means the slot is empty, so b_4[0] becomes null.
               	b_4[as]=D[h_2[bc][0]]>=0? i_3[D[h_2[bc][0]]]:null;
      					a(517, a_26(b_4[as]));
              break;


							case 112:
								// bc=10 points at the extra eleventh row of h_2, which is read
								// below.
								bc=10;
								String message="";
								if(f_2[0]==null && f_2[1]==null && f_2[2]==null)
								{
									message="";
									message+=a_5(273);
								}
                if(aK!=-1 && n_2[aK][0]!=1 && i_4!=null && i_4==f_2[1])
								{
                  message+="\n";
									message+=a_5(275);
                  message+="\n";
								}
             else
             if (f_2[2]==null && f_2[0]!=null && f_2[1]!=null && aY<1)
             {
               message+=a(a_5(274), "<value>", String.valueOf(b.b()));
               message+="\n";
             }
							if(message!=null)
								{
                  // An aY outside 0..5 appends no closing text.
                  if(aY>=0 && aY<1)
									message+=a_5(279);
                  else if(aY>=1 && aY<2)
									message+=a_5(281);
                  else if(aY>=2 && aY<=5)
                  {
                    message+=a_5(278);
                  }
									a(message, a_13[1]);
								}
								else
								{
									a("", a_13[1]);
								}

								if(((h_2[10][1]>>7) & 3)>0)
									e_4[0]=a_5(o[(h_2[10][1]>>7) & 3])+", "+((h_2[10][1]>>9) & 127);
								else
									e_4[0]=String.valueOf((h_2[10][1]>>9) & 127);
							break;


              case 138:


                if(aK>=0 && n_2[aK][0]==1 && n_2[aK][3]>=0 && i_3[n_2[aK][3]]==f_2[1])
                  a(515,a_5(337));
                else
                  a(515,a_5(339));
              break;

              case 139:
        for(int i=0; i<10 ; ++i)
				{
					p_2=a(p_2, new int[] { 0x400662, ((512+i)<<16)|0x400|((36+i)<<0), 0, 0|i},base);
					a(512+i, a_5(b_2[i]));
				}
              break;


              case 102:
               // gender choice goes into bits 21-22 of the instruction's third word
               int gender=c(2)?2:0;
               // The two bits are cleared first. Otherwise an old value of 1 ORed with a new 2
               // would leave 3.
               p_2[base+2]&=~(3<<21);
               p_2[base+2]|=gender<<21;
              break;
							case 106:
								if(G[mask]<=900)
									a(512+mask, a_5(y[mask]));
							break;


							case 142:
									p_2=a(p_2, new int[] { 0x400872, (383<<16)|0x400, 0, 0|bo}, base);
							break;


							case 143:
									p_2=a(p_2, new int[] { 8, (36+bo)<<24 | (1<<18) | b_2[bo]}, base);
							break;


							case 141:

                b_4=a_15(w_2[0], w_2[1], 5, 25);
    						if(b_4!=null && b_4.length>0)
    						{
    							int label=0;
    							if(mode!=0)
    								aM=mode;
    							else
    							{
    								// e_2 is used as a stack and aS is its top index. When the
    								// stack is empty, MIN_VALUE marks the miss and aM keeps its
    								// previous value.
    								int popped=(aS>=0? e_2[aS--]:Integer.MIN_VALUE);
    								if(popped!=Integer.MIN_VALUE)
    									aM=popped;
    							}

    							for(int i=b_4.length-1 ; i>=0 ; --i)
    								if(b_4[i]!=null)
    								{
    									label=19+((b_4[i][27]>>0)&1);
    									p_2=a(p_2, new int[] {0x4007E2, ((512+i)<<16)|0x400|(label<<0), 0, 0|i},base);
    									a(512+i, a_26(b_4[i]));
    								}
    						}
    					break;






							case 152:// horse filter
								b_4=null;
								int horseCount=1;
								for(int i=0 ; i<180 ; ++i)
                {

                	// A mask of 9999 matches any value of field 11, and a mode of 2 accepts both
                	// values of bit 0 of field 27. Any filterKind other than 0 to 4 matches no
                	// horse.
                	if(i_3[i]!=null && i_3[i][3] == 5 && (mask==9999 || i_3[i][11]==mask)
										&& (mode==2 || mode==((i_3[i][27]>>0)&1)))
										if( (filterKind==0 || (filterKind==1 && (i_4==null || i_3[i]!=i_4) && i_3[i][18]<98)
											|| (filterKind==2 && i_3[i][18]<98)
											|| (filterKind==3 && h_3>=0 && n_2[h_3][3]==i)
											|| (filterKind==4 && aK>=0 && n_2[aK][3]==i)))
										{
											int label=0;
											label=19+((i_3[i][27]>>0)&1);
											// Slot numbers start at 513 because horseCount starts
											// at 1. The last word sets bit 16 above the table
											// index, so i=7 gives 0x10007.
											p_2=a(p_2, new int[] {0x4007E2, ((512+horseCount)<<16)|0x400|(label<<0), 0, 0x10000|i},base);
											a(512+horseCount, a_26(i_3[i]));
											++horseCount;
										}
								}
							break;

							case 144:

							int enabledCounter=0;
									for(int i=0; i<n_2.length ; ++i)
									{
										int[] rivalHorse=null;
										int label=-1;
											// Because of short-circuit evaluation, a_18 is only
											// called for entries that are not the active one and
											// whose type is neither 0 nor -1.
											if(aK!=i && n_2[i][0]!=0 && n_2[i][0]!=-1 && ((rivalHorse=a_18(n_2[i][1]))[16]==2))
											{

												++enabledCounter;
												// The labels chosen here match f[type-1], the same
												// table that case 155 uses.
												switch(n_2[i][0])
												{

													case 0:
														continue;

													case 1:
														label=178;
													break;

													case 2:
														label=184;
													break;

													case 3:
														label=167;
													break;

													case 4:
														label=171;
													break;

													case 5:
														label=190;
													break;

												}

												p_2=a(p_2, new int[] {0x400832, label<<16|0x400|(18<<0), 0, 0|i},base);

											}

									}
									// When no rival qualifies, a_27(501,...) runs instead of
									// listing entries.
									if(enabledCounter==0)
									{
										a_27(501,0,0,0);
										break;
									}
								break;


							case 137:
							{
								String text="";
								// A mask of 0 selects h_3 and any other mask selects aK. An index
								// of -1 builds no text.
								int rivalIndex=mask==0? h_3 : aK;
								Object nextJump=null;
									if(rivalIndex!=-1)
									switch(n_2[rivalIndex][0])
									{
										case 5:
                  // The shown cash is five times field 6, so 200 appears as 1000.
                  text=a(a_5(194)+"\n\n", "<cash>", String.valueOf((n_2[rivalIndex][6])*5)+"\u20ac");
                  text=a(text, "<days>", String.valueOf(n_2[rivalIndex][2]));

		              text+=a_5(183)+": "+n_2[rivalIndex][6]+"\u20ac"+"\n";
		              text+=a_5(350)+": "+n_2[rivalIndex][2]+"\n";
		              text+=a_5(260)+": "+n_2[rivalIndex][7]+"\u20ac";
                  text=a(text, "<cash>", String.valueOf(n_2[rivalIndex][6]));

                  a(513,text);
                  p_2=a(p_2, new int[] {25, 513},base);
										break;

										case 4:

											text=a_5(176)+"\n\n";
					            text+=a_5(183)+": "+n_2[rivalIndex][6]+"\u20ac"+"\n";
					            text+=a_5(350)+": "+n_2[rivalIndex][2]+"\n";
					            text+=a_5(260)+": "+n_2[rivalIndex][7]+"\u20ac"+"\n";
					            text+=a_5(173);

										a(text, a_13[1]);
										for(int i=0; i<10 ; ++i)
										{
											c_2[i][0]=i;
											c_2[i][1]=b(rivalIndex, i);
										}

										break;

										case 3:
											text=a_5(170)+"\n\n";
				              text+=a_5(183)+": "+n_2[rivalIndex][6]+"\u20ac"+"\n";
				              text+=a_5(260)+": "+n_2[rivalIndex][7]+"\u20ac"+"\n";
				              text+=a_5(350)+": "+n_2[rivalIndex][2];
												a(text, a_13[1]);
												for(int i=0; i<10 ; ++i)
												{
													c_2[i][0]=i;
													c_2[i][1]=b(rivalIndex, i);
												}
										break;

										case 2:
											text=a_5(188)+"\n\n";
				              text+=a_5(183)+": "+n_2[rivalIndex][6]+"\u20ac"+"\n";
				              text+=a_5(350)+": "+n_2[rivalIndex][2]+"\n";
				              text+=a_5(260)+": "+n_2[rivalIndex][7]+"\u20ac";
		               		a(513,  text);
    									p_2=a(p_2, new int[] {25, 513},base);
										break;

										case 1:
												b_4=new int[2][];
                      	b_4[0]=i_3[n_2[rivalIndex][3]];
                      	b_4[1]=i_3[n_2[rivalIndex][4]];
		  									text=a_5(181)+"\n\n";
		              		text+=a_5(183)+": "+n_2[rivalIndex][6]+"\u20ac"+"\n";
		             		   text+=a_5(350)+": "+n_2[rivalIndex][2]+"\n";
		              		text+=a_5(260)+": "+n_2[rivalIndex][7]+"\u20ac";
                        text=a(text, "<horse>", a_26(b_4[1]));

      									a(515, text);
      									p_2=a(p_2, new int[] {25, 515},base);

      									a(519,a_26(b_4[1]));
      									p_2=a(p_2, new int[] {0x4008C2, (519<<16)|0x400|(19<<0), 0, 0},base);

      									a(518,a_5(244)+": ");
      									p_2=a(p_2, new int[] {25, 518},base);

      									a(517, a_26(b_4[0]));
      									p_2=a(p_2, new int[] {0x4008C2, (517<<16)|0x400|(20<<0), 0, 0},base);

      									a(516,a_5(243)+": ");
      									p_2=a(p_2, new int[] {25, 516},base);
											break;

									}



							}
							break;


						case 155:
								int rivalIndex=mask==0? h_3 : aK;
								// Unlike case 137, this case has no check for -1, so the chosen
								// rival must exist and have a type from 1 to 5.
								a(512,a_5(f[n_2[rivalIndex][0]-1]));
						break;




						case 156:

		          a(a_5(112), a_13[1]);
		          a(a_5(109), a_13[1]);
		          a(a_5(107), a_13[1]);
		          a(a_5(116), a_13[1]);
		          a(a_5(110), a_13[1]);
		          a(a_5(113), a_13[1]);
		          a(a_5(108), a_13[1]);
		          a(a_5(111), a_13[1]);
		          a(a_5(115), a_13[1]);
						break;


						case 110:
						b_4=a_17(5, mask, -1, false);
						break;



						case 104:
              // When b_4 is null, as indexes the global horse table. Otherwise it indexes b_4.
              if(b_4==null)
      							m_2=i_3[as];
              else
           							m_2=b_4[as];

  							for(int i=0 ; i<10 ; ++i)
  							{
  								c_2[i][0]=i;
  								c_2[i][1]=b.b_6(m_2, i);
  							}

        				b.g(m_2);
            		String text="";

              // A heading is added only for field 18 equal to 99 or for the i_4 horse. A type-4
              // entry gets no heading.
              if(m_2[18]==99 || m_2==i_4)
              {
              if(m_2==i_4 && aK>=0)
              {
                switch(n_2[aK][0])
                {
                  case 1:
                  text=a_5(145)+"\n";
                  break;
                  case 2:
                  text=a_5(146)+"\n";
                  break;
                  case 3:
                  text=a_5(148)+"\n";
                  break;
                  case 5:
                  text=a_5(147)+"\n";
                  break;
                }

              }
              else
              {
                text=a_5(149)+"\n";
              }
              }

            			// Mask bits choose the lines: 1 for the name (also needs h_4), 4 for field
            			// 27, 0x20 for the owner name and 8 for both fields 21 and 32.
            			if((mask&1)!=0 && h_4)
  							{
  							 text+=a_5(242)+": "+a_26(m_2)+"\n";
  							}
              		if((mask&4)!=0)
  							{
  							 text+=a_5(88)+": "+a_5(r[(m_2[27]>>0)&1])+"\n";
               		}
  						if((mask&0x20)!=0)
  							{
  							 text+=a_5(134)+": "+b_6[m_2[11]]+"\n";
  							}
              		if((mask&8)!=0)
  							{
  							 text+=a_5(155)+": "+String.valueOf(m_2[21])+"\u20ac"+"\n";
  							}
  							if((mask&8)!=0)
  							{
  							 text+=a_5(238)+": "+String.valueOf(m_2[32])+"\u20ac"+"\n";
  							}

                if(text.length()>0)
                  a(text, a_13[1]);

							break;



							case 108:
								a(a_5(384), a_13[1]);
		                // w_2[13] packs three 7-bit fields. Bits 0-6 and 7-13 are counts, and bits
		                // 14-20 index o, which has 4 entries.
		                if(((w_2[13]>>0) &127)>0)
		                	c[0]=""+a_5(o[0])+": "+((w_2[13]>>0) &127);
		                else
		                	c[0]=a_5(254);
		                if(((w_2[13]>>7) &127)>0)
		                	c[1]=""+a_5(o[(w_2[13]>>14) &127])+": "+((w_2[13]>>7) &127);
		                else
		                	c[1]=a_5(249);
							break;



							case 127:
								aj=a(2);
								b_4=a_17(5, 9999, -1, false);
								int counter=0;
								// The first pass counts so that C_2 can be sized exactly. When the
								// count is 0, C_2 keeps its earlier contents.
								for(int i=0 ; i<b_3[aj].length ; ++i)
									if(!b.a(aj, i))
										++counter;

								if(counter>0)
								{
									C_2=new int[counter];
									counter=0;
									for(int i=0 ; i<b_3[aj].length ; ++i)
										if(!b.a(aj, i))
										{
											C_2[counter]=i;
											++counter;
										}
								}
							break;


							case 103:
							if(b_4!=null && b_4.length>0)
							{
								int label=0;
								if(mode!=0)
									aM=mode;
								else
								{
									// This is the same stack pop as case 141.
									int popped=(aS>=0? e_2[aS--]:Integer.MIN_VALUE);
									if(popped!=Integer.MIN_VALUE)
										aM=popped;
								}
								for(int i=b_4.length-1 ; i>=0 ; --i)
									if(b_4[i]!=null)
									{
										label=19+((b_4[i][27]>>0)&1);
										// aM goes into bits 4 and up of the first word, so aM=3
										// gives 0x400032.
										p_2=a(p_2, new int[] {0x400000|(aM<<4)|2, ((512+i)<<16)|0x400|(label<<0), 0, 0|i},base);
										a(512+i, a_26(b_4[i]));
									}
							}
						break;

						case 149:
							if(C_2!=null && C_2.length>0)
							{
								int label=0;
								label=19+aj;
               	for(int i=0 ; i<C_2.length ; ++i)
								{
									// The label depends on aj, and the last word holds the real
									// entry index rather than the list position.
									p_2=a(p_2, new int[] {0x400000|(mode<<4)|2, ((512+i)<<16)|0x400|(label<<0), 0, 0|C_2[i]},base);
									a(512+i, b_3[aj][C_2[i]]);
								}
							}
						break;
					}
  }
}
