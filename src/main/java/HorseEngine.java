import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/*----------------------------------------------------------------------
                       primary horse engine MIDlet class
  ----------------------------------------------------------------------
----------------------------------------------------------------------*/
public class HorseEngine extends MIDlet implements Runnable
{
    //------------------------- midlet properties ----------------------
    public static int        d;                 // screen width
    public static int        w;                 // screen height
    public static String[]   c                 = new String[2];
    public static int        p;
    public static short[]    b_5;
    public static int[]      p_2;
    public static boolean    i                 = false;
    public static Vector     a;                 // wrapped text paragraphs
    public static boolean    k;
    public static int[]      F                 = new int[8];
    public static int        au                = 0;
    public static int[]      k_2               = new int[120];
    public static int[]      H                 = new int[40];
    public static int        g_4;
    public static int        bd;
    public static int        aE;
    public static int        B;                 // current layout cursor
    public static int        bn;
    public static int        bh;
    public static int        aG;
    public static int        c_3;
    public static int        ai;
    public static int        av;
    public static int        i_2;
    public static int        bu;
    public static short[][]  a_2;
    public static long[]     a_3;
    public static byte[]     a_4;
    public static String[]   a_5               = new String[2];
    public static int        bs;
    public static final Random a_7             = new Random();
    public static int        br                = 0;
    public static int        J_2;               // tick counter
    public static byte[]     c_4;               // loaded language data
    public static byte       a_10              = 0;    // language mode
    public static String     b_10              = "";   // default language code
    public static String[][] a_11              = (String[][]) null;  // language key/file pairs
    // word delimiters used by the text wrapper
    private static char[]    a_12              = {'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '!'};
    public static final Font[] a_13            = new Font[3];
    public static boolean    r_2;               // redraw flag
    // current clip window
    public static int        Q;
    public static int        D_2;
    public static int        bt;
    public static int        j_3;
    // per item frame and position
    public static byte[]     b_11              = new byte[71];
    public static short[]    c_6               = new short[71];
    public static short[]    a_16              = new short[71];
    public static int        v_2;               // money balance
    public static int[]      s;

    /*----------------------------------------------------------------------
                             Utility functions
      ----------------------------------------------------------------------
    ----------------------------------------------------------------------*/
    public static final int a(int max)
    {
        if (max <= 0)
            return 0;
        // Masking the sign bit keeps the value non-negative even for Integer.MIN_VALUE, where
        // Math.abs would stay negative, so the result lies in 0..max-1. A max of zero or less
        // returns 0 and avoids a division by zero.
        return (a_7.nextInt() & 0x7fffffff) % max;
    }

    // calculate squared distance
    public static final int a(int sx, int sy, int sx2, int sy2)
    {
        int dx = sx - sx2;
        int dy = sy - sy2;
        // Squared distance avoids a square root. Compare it against a squared radius; deltas above
        // about 46340 overflow int.
        return dx * dx + dy * dy;
    }

    // check two points for nearity
    public static final boolean a(int m, int n, int mm, int nn, int range)
    {
        // Both axis distances must be strictly below range, so the test covers a square rather
        // than a circle. A range of 0 never matches.
        return (m - mm < 0 ? -(m - mm) : m - mm) < range
            && (n - nn < 0 ? -(n - nn) : n - nn) < range;
    }

    //------------------------- Menu states -------------------------
    public static final void a(Graphics graphics, int percent)
    {
        int mode = HorseEngine.br;
        int centerX = d >> 1;
        String s = a_5(262);
        graphics.setFont(a_13[1]);
        int fontH = graphics.getFont().getHeight();
        int dialogTop = 0;
        int fillColor = 0, barColor = 0, textColor = 0;
        if (mode == 1)
        {
            // partial dialog in the lower part of the screen
            dialogTop = (w + 34) / 2;
            fillColor = 16777215;
            barColor = 0;
            textColor = 0;
        } else if (mode == 2)
        {
            // full screen dialog
            dialogTop = 0;
            fillColor = 0;
            barColor = 16777215;
            textColor = 16777215;
        }
        // The text sits midway between dialogTop and the bottom. With w=320 in mode 1,
        // dialogTop=177 and dialogY=248; in mode 2 dialogY=160. Any other mode leaves every color
        // 0 and fills the whole screen.
        int dialogY = (w - dialogTop) / 2 + dialogTop;
        graphics.setClip(0, 0, d, w);
        // set dialog backgound
        graphics.setColor(fillColor);
        if (mode == 1)
        {
            graphics.fillRect(0, dialogY - fontH - 2, d, fontH + 2);
        } else
        {
            graphics.fillRect(0, 0, d, w);
        }
        graphics.setColor(textColor);
        graphics.drawString(s, centerX, dialogY - fontH, Graphics.TOP | Graphics.HCENTER);
        // progress bar below the text
        dialogY += 5;
        graphics.setColor(barColor);
        graphics.drawRect(centerX - 50, dialogY, 100, 15);
        // The fill is inset 2 px inside the 100 px frame. percent is expected in 0..100, so 50
        // gives 48 px and 100 gives 97 px.
        graphics.fillRect(centerX + 2 - 50, dialogY + 2, 97 * percent / 100, 12);
    }

    // draw the status bar
    public static final void d(Graphics g)
    {
        String s;
        int border = 0;
        b(g);
        // set the default screen clip
        Q = 0;
        D_2 = 0;
        bt = d;
        j_3 = w;
        g.setClip(Q, D_2, bt, j_3);
        r_2 = true;
        g.setFont(a_13[1]);
        // draw the money balance
        if (v_2 > 100000000)
            s = Integer.toString(v_2 / 1000000) + "M " + "\u20ac";
        else if (v_2 > 100000)
            s = Integer.toString(v_2 / 1000) + "K " + "\u20ac";
        else
            s = Integer.toString(v_2) + "\u20ac";
        // Only values strictly above a limit are shortened. 250000 shows "250K €", exactly 100000
        // shows in full, and negative balances are never shortened.
        a
        (
            g,
            s,
            d - 1 - border,
            1,
            24,
            1,
            v_2 < 0 && (J_2 & 1) == 0 ? 16711680 : 16580352 // blink red while negative
        );
        // draw week counter
        a
        (
            g,
            a_5(49) + " " + (J_2 / 600 + 1),
            1,
            1,
            20,
            1,
            (J_2 > 4 && ((J_2 % 600) == 0 || (J_2 % 600) == 2 || (J_2 % 600) == 4)) ? 16711680 : 16580352
        );
    }

    //------------------------- Title -------------------------
    public static final void c(Graphics g)
    {
        String s   = a_5(258);
        g.setFont(a_13[2]);
        int menuH  = g.getFont().getHeight();
        // The box spans three quarters of the width starting at one eighth. With d=240 that is
        // x=30..210, and the box is two title lines plus 10 px tall above the vertical centre.
        int orgY   = w >> 1;
        int width  = d - (d >> 2);
        int orgX   = d >> 3;
        // dialog size
        orgY -= menuH + 5;
        int menuF  = menuH * 2 + 10;
        r_2 = true;
        a(g, s, orgX, orgX + width, orgY + 5, orgY + menuF - 5, 16580352, true, 1);
        // draw subtitle
        s = a_5(259) + " " + a_5(201);
        g.setFont(a_13[1]);
        a(g, s, orgX, orgX + width, orgY + menuF - 5 - g.getFont().getHeight(), orgY + menuF - 5, 16580352, true, 1);
    }

    //------------------------- File management ---------------------
    public static final boolean c(int index)
    {
        RecordStore s = null;
        try
        {
            // Opening without create fails when the store is absent, so this is only an existence
            // test; the store is never created here.
            s = RecordStore.openRecordStore("ByteStorage" + index, false);
        } catch (Exception e)
        {
            return false;
        }
        if (s != null) try{s.closeRecordStore();}catch(Exception e){}
        return true;
    }

    public static final void k(int index)
    {
        RecordStore s;
        // A missing store is left alone. Record 1 is removed first, only when it is the sole
        // record, before the store itself is deleted.
        if (!c(index)) return;
        try
        {
            s = RecordStore.openRecordStore("ByteStorage" + index, false);
            if (s.getNumRecords() == 1)
                s.deleteRecord(1);
            s.closeRecordStore();
            RecordStore.deleteRecordStore("ByteStorage" + index);
        } catch (Exception e)
        {
        }
    }

    public static final byte[] a_2(int index)
    {
        byte[] data = null;
        RecordStore s = null;
        try
        {
            // Returns null when the store or record 1 is missing; every error is swallowed.
            s = RecordStore.openRecordStore("ByteStorage" + index, false);
            data = s.getRecord(1);
        } catch (Exception e)
        {
        }
        if (s != null) try {s.closeRecordStore();} catch (Exception e) {}
        return data;
    }

    public static final boolean a(byte[] data, RecordStore s, int recordId, int nBytes)
        throws Exception
    {
        boolean isNewRecordCreated = false;
        // When the record does not exist yet, a one-byte placeholder taken from data is added.
        // This needs data to hold at least one byte, or addRecord throws.
        if (s.getNumRecords() < recordId)
        {
            s.addRecord(data, 0, 1);
            isNewRecordCreated = true;
        }

        // set the contents of the input
        if (s.getSizeAvailable() >= nBytes * 2)
        {
            s.setRecord(recordId, data, 0, nBytes);
            isNewRecordCreated = false;
        }
        return isNewRecordCreated;
    }

    public static final void a(byte[] data, int index)
    {
        RecordStore s = null;
        try
        {
            final String recordName = "ByteStorage" + index;
            try
            {
                // Deleting first makes every save start from an empty store, so record 1 is always
                // the one created next. An empty array makes the placeholder add throw, leaving an
                // empty store and saving nothing.
                RecordStore.deleteRecordStore(recordName);
            } catch (Exception e){} // no record to delete
            s = RecordStore.openRecordStore(recordName, true);
            a(data, s, 1, data.length);
        } catch (Exception e)
        {
        }
        // close database
        if (s != null) try {s.closeRecordStore();} catch (Exception e) {}
    }

    // word wrapper
    public static final String[] a(String text, Font font, int maxWidth, int leftIndent)
    {
        int width = 0, linesCount = 0;
        String line = "", result = "";
        if (leftIndent > 0)
            maxWidth -= leftIndent * font.charWidth(' ');
        while (text.length() > 0)
        {
            // The next word runs up to and includes the nearest delimiter. Text with no delimiter
            // left becomes the final word.
            int j = text.length();
            for (int n = 0; n < a_12.length; n++)
            {
                int c = text.indexOf(a_12[n]);
                if (c < j && c != -1) j = c;
            }
            String word;
            if (j == text.length())
            {
                word = text.substring(0, j);
                text = "";
            } else
            {
                word = text.substring(0, j + 1);
                text = text.substring(j + 1, text.length());
            }
            int wordWidth;
            // Width is measured on the trimmed word; a trailing space is added to the running
            // width afterwards, so it can overhang the line.
            if (word.length() <= 1)
                wordWidth = font.charsWidth(word.toCharArray(), 0, word.length());
            else
                wordWidth = font.charsWidth(word.trim().toCharArray(), 0, word.trim().length());
            int spaceWidth = 0;
            if (word.trim().length() != word.length())
                spaceWidth = font.charWidth(' ');

            // A line that already holds a newline is closed before any more words are added.
            if (width + wordWidth < maxWidth && line.indexOf(10) == -1)
            {
                line = line + word;
                width += wordWidth + spaceWidth;
            } else
            {
                int n = 0;
                // A word wider than a whole line is cut character by character, and each full
                // piece is emitted as its own line.
                if (wordWidth > maxWidth)
                {
                    // split a word that is wider than the line
                    while (n < word.length())
                    {
                        if (width + font.charWidth(word.charAt(n)) < maxWidth)
                        {
                            width += font.charWidth(word.charAt(n));
                            n++;
                            continue;
                        }
                        if (n > 1)
                        {
                            line = line + word.substring(0, n - 1);
                            word = word.substring(n - 1, word.length());
                            wordWidth = font.charsWidth(word.trim().toCharArray(), 0, word.trim().length());
                        }
                        if (wordWidth < maxWidth)
                        {
                            if (line.indexOf(10) == 0) linesCount += 1;
                            result = result + line;
                            if (line.indexOf(10) == -1 || line.indexOf(10) == 0)
                                result = result + '\n';
                            line        = word;
                            width       = wordWidth + spaceWidth;
                            linesCount += 1;
                            break;
                        }
                        if (line.indexOf(10) == 0) linesCount += 1;
                        result = result + line;
                        if (line.indexOf("\n") == -1 || line.indexOf(10) == 0)
                            result = result + '\n';
                        line        = "";
                        linesCount += 1;
                        width       = 0;
                        n           = 0;
                    }
                } else
                {
                    if (line.length() > 0)
                    {
                        result = result + line;
                        if (line.indexOf(10) == -1 && word.indexOf(10) != 0)
                        {
                            result = result + '\n';
                        }
                        if (word.indexOf(10) != 0 || (text.indexOf(10) == 0 && word.indexOf(10) == 0) || line.indexOf(10) != -1) linesCount += 1;
                    }
                    line  = word;
                    width = wordWidth + spaceWidth;
                }
            }
            if (text.length() == 0 && word.length() > 0)
            {
                result = result + line;
            }
        }
        // The array is sized from the counted breaks. The split loop below stops after
        // linesCount+1 entries.
        final String[] wrapped = new String[linesCount + 1];

        String add = "";
        if (leftIndent > 0)
        {
            for (int n = 0; n < leftIndent; n++)
                add += ' ';
        }

        // split string-line into paragraphs
        int j = 0;
        int n;
        for (n = 0; j != -1 && (linesCount + 1) != n; n++)
        {
            String part;
            // Each newline in result ends one output entry, and each entry is trimmed before the
            // indent is added.
            if ((j = result.indexOf("\n")) == -1)
                part = result.substring(0, result.length());
            else
                part = result.substring(0, j);

            wrapped[n] = part.trim();
            if (leftIndent > 0)
                wrapped[n] = add + wrapped[n];

            if (j >= result.length() || j == -1)
            {
                result = "";
                break;
            }
            result = result.substring(j + 1, result.length());
        }
        if (linesCount > 0 && result.length() > 0)
        {
            if (leftIndent > 0)
                wrapped[n] = add + result;
            else
                wrapped[n] = result;
        }
        return wrapped;
    }

    //---------------------------------------------------------------------------
    //------------------------- Lang file management ----------------------------
    //---------------------------------------------------------------------------/

    public final int a()
    {
        InputStream is = null;

        try
        {
            is = this.getClass().getResourceAsStream("/ldf");
        }catch (Exception e) {return -1;}
        if (is == null) return -1;
        try
        {
            // mode ID (skipped)
            is.read();
            // load mode
            a_10 = (byte)is.read();
            // language code
            final byte[] code = new byte[(byte)is.read()];
            is.read(code);
            b_10 = new String(code);
            if (a_10 == /*PER-WORD*/3)
            {
                byte n = (byte)is.read();
                a_11 = new String[n][2];
                for (int i = 0; i < n; i++)
                {
                    // key
                    final byte[] key = new byte[(byte)is.read()];
                    is.read(key);
                    a_11[i][0] =  new String(key);
                    // value
                    final byte[] value = new byte[(byte)is.read()];
                    is.read(value);
                    a_11[i][1] =  new String(value);
                }
            }
        }catch (Exception e) {return -1;}
        try
        {
            is.close();
        }catch (Exception e) {return -1;}
        System.gc();
        return 0;
    }

    private final int a_3(String key)
    {
        int n = 0;

        try {
        String fName = null;
        switch (a_10)
        {
            // Mode 0 loads nothing and returns -1.
            case /*FULL*/    0: n = -1; break;
            case /*CODE*/    1: fName = b_10; break;
            case /*LONG*/    2: fName = key;  break;
            case /*PER-WORD*/3:
            {
                int i = 0;
                boolean f = true;
                // The first key that matches wins. A key that is not found falls back to the
                // default language file.
                while (i < a_11.length && f)
                {
                    if (a_11[i][0].compareTo(key) == 0)
                    {
                        fName = a_11[i][1];
                        f = !f;
                    }
                    i++;
                }
            }break;
            default: break;
        }
        if (n == -1) return n;
        // generate filename
        if (fName == null) fName = b_10;

        InputStream uri = this.getClass().getResourceAsStream("/" + "lang/" + fName + "." + "lng" );
        // A file that is absent is retried once under the default language code.
        if (uri == null)
        {
            if (fName.compareTo(b_10) != 0)
                uri = this.getClass().getResourceAsStream("/" + "lang/" + b_10 + "." + "lng" );
        }
        // check for stream acquiring
        if (uri == null) return -1;

        // bytes reader
        byte[] h = new byte[2];
        InputStream  is = uri;
        is.read(h, 0, 2);
        // A two-byte little-endian total length that includes these two bytes. Bytes 0x10,0x01
        // give 272, leaving a 270-byte body.
        int i = ((h[1] + 256) % 256) << (8) | ((h[0] + 256) % 256);
        i -= 2;
        if (i < 0) return -1;
        byte[] b = new byte[i];

        // c_4 is replaced only when the whole body arrives in one read; otherwise the earlier data
        // stays.
        if (is.read(b, 0, i) == i)
        {
            c_4 = b;
        }
        try
        {
            is.close();
        }catch (Exception ex) {return -1;}

        }catch (Exception e) {}
        return n;
    }

    public final void p(int code)
    {
        if (code<0) destroyApp(true);
    }

    public static final String b(int i)
    {
        String d = null;

        // Mode 0 returns this fixed text without touching c_4.
        if (a_10 == 0) return "BAADFOOD";

        // the first entry is skipped; each entry holds a 16 bit offset
        i += 1;
        // Byte 0 of c_4 holds the encoding. Entry i has its start at bytes (i+1)*2+1..+2 and its
        // end at +3..+4, both little-endian, so each string ends where the next one starts. For
        // i=0, start comes from bytes 3-4 and end from bytes 5-6.
        int pos = i * 2;

        if (pos < 0 || pos >= c_4.length) return "";

        int end   = ((c_4[pos + 4] + 256) % 256) << 8 | ((c_4[pos + 3] + 256) % 256);
        int start = ((c_4[pos + 2] + 256) % 256) << 8 | ((c_4[pos + 1] + 256) % 256);

        // copy current chunk
        final byte[] b = new byte[end - start];
        System.arraycopy(c_4, start, b, 0, b.length);

        // An unknown encoding returns null.
        switch (c_4[0])
        {
            case 0: // ASCII
            {
                d = new String(b, 0, b.length).replace('\r', '\n');
            }
            break;
            case 1: // UTF-16 little endian
            {
                final StringBuffer buffer = new StringBuffer(b.length/2);
                for (int n = 0; n < b.length - 1; n+=2)
                {
                    buffer.append((char)((((b[n + 1] + 256) % 256) << 8) | ((b[n] + 256) % 256)));
                }
                d = buffer.toString().replace('\r', '\n');
            }
            break;
            case 2: // UTF-8, read with a length prefix
            {
                // A big-endian length prefix is added so readUTF can decode the bytes. A bad
                // sequence leaves the result null.
                byte[] j = new byte[b.length + 2];
                j[0] = (byte)(b.length >>> 8);
                j[1] = (byte)b.length;
                System.arraycopy(b, 0, j, 2, b.length);
                try
                {
                    d = new DataInputStream(new ByteArrayInputStream(j)).readUTF().replace('\r', '\n');
                } catch (Exception e){}
            }
            break;
            default:
            break;
        }
        return d;
    }

    public static final void s()
    {
        // Row au of k_2 holds six ints; with 120 slots au must stay within 0..19.
        for (int n = 0; n < 6; n++)
            k_2[6 * au + n] = 0;
        for (int n = 0; n < 40; n++)
            H[n] = 0;
    }

    // draw a menu item with an optional icon
    public static final void a(Graphics g, String text, int item, int frame, boolean selected, int style)
    {
        int color;
        if (style == 1)
        {
            color = selected ? 10157906 : 2910720;
        } else if (style == 2)
        {
            color = selected ? 16777215 : 10157906;
        } else
        {
            // A style of 0 or below returns before B is advanced, so the item takes no space in
            // the layout.
            if (style < 3)
                return;
            color = 16757067;
        }
        int itemY;
        // B advances below even when the item is outside the visible range, so the rows after it
        // keep their places.
        if ((itemY = B + bh - k_2[6 * au + 4]) > bh - (g_4 + bd) && itemY < c_3)
        {
            int textOffset = 0;
            if (item >= 0 && item < 71)
            {
                // Each item owns nine shorts in b_5. The icon slot is at least 12 px wide, and
                // narrower icons are shifted right to line up with it.
                short iconWidth = b_5[item * 9 + 2] > 12 ? b_5[item * 9 + 2] : (short) 12;
                b_11[item] = (byte) frame;
                c_6[item] = (short) (aE + bn - b_5[item * 9 + 4] + iconWidth - b_5[item * 9 + 2]);
                a_16[item] = (short) (itemY - (b_5[item * 9 + 3] - g_4 - bd) / 2 - b_5[item * 9 + 5]);
                c(g, item, 0, 0, 1, 1);
                textOffset = iconWidth + (bd + 5);
                // The clip is restored after the icon is drawn so the text stays inside the list
                // area.
                g.setClip(bn, bh, aG - bn, c_3 - bh);
            }
            int textX = aE + bn + textOffset;
            int textY = itemY + (bd + g_4 - g.getFont().getHeight()) / 2 + 2;
            a(g, text, textX, aG, textY, textY + g_4, color, selected, 4);
        }
        B += g_4 + bd;
    }

    // wrap text and queue it as a paragraph
    public static final void a(String text, Font font)
    {
        if (a == null)
        {
            a = new Vector<>();
        }
        // Each queued entry is a String[] of lines wrapped to the list width aG-bn.
        String[] lines = a(text, font, aG - bn, 0);
        a.addElement(lines);
    }

    // draw the next queued paragraph
    public static final void a(Graphics g, boolean advance)
    {
        // The bottom b_5[30] pixels are kept out of the clip.
        g.setClip(0, 0, d, w - b_5[30] - 0);
        Object entry;
        if (a != null && av < a.size() && (entry = a.elementAt(av)) != null)
        {
            String[] lines = (String[]) entry;
            for (int n = 0; n < lines.length; n++)
            {
                // Each line takes half the gap above it and half below, plus the font height.
                B += bd / 2;
                int lineY;
                if ((lineY = B - k_2[6 * au + 4]) > -g.getFont().getHeight() && lineY < c_3 - bh)
                {
                    a(g, lines[n], bn, lineY + bh, 20, bu, i_2);
                }
                B += bd / 2 + g.getFont().getHeight();
            }
        }
        // av moves on even when no paragraph was drawn; ai moves only when advance is set.
        av++;
        if (advance)
            ai++;
    }

    public static final void B()
    {
        if (HorseEngine.p_2 != null)
        {
            int[] table = HorseEngine.p_2;
            // The field is cleared before the table is walked, and the table is read through a
            // local copy.
            HorseEngine.p_2 = null;
            int length = table.length;
            // The table holds pairs of ints after the first two. Pairs whose low nibble is 1 carry
            // packed fields, and the value returned, times two, skips further pairs.
            for (int pos = 2; pos < length; pos += 2)
            {
                if ((table[pos] & 0xf) == 1)
                {
                    pos += 2 * a_4(table[pos] >> 4 & 0xff, table[pos + 1] & 0xffff, table[pos + 1] >> 16 & 0xffff,
                            table[pos] >> 16 & 0xffff, table, pos);
                }
            }
        }
        for (int n = 0; n < 8; n++)
            F[n] = 0;
        a = null;
    }
}
