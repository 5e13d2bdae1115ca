import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/*----------------------------------------------------------------------
                       primary horse engine MIDlet class
  ----------------------------------------------------------------------
----------------------------------------------------------------------*/
public class HorseEngine extends MIDlet implements Runnable
{
    //------------------------- midlet properties ----------------------
    public static int        screenWidth;       // screen width
    public static int        screenHeight;      // screen height
    public static String[]   carriedLines       = new String[2];
    public static int        jumpProgress;
    public static short[]    spriteTable;
    public static int[]      screenProgram;
    public static boolean    screenReady        = false;
    public static Vector     paragraphs;        // wrapped text paragraphs
    public static boolean    focusTopVisible;
    public static int[]      softKeyActions     = new int[8];
    public static int        historySlot        = 0;
    public static int[]      screenHistory      = new int[120];
    public static int[]      textScrollOffsets  = new int[40];
    public static int        menuItemHeight;
    public static int        menuItemGap;
    public static int        layoutX;
    public static int        layoutY;           // current layout cursor
    public static int        menuLeft;
    public static int        menuTop;
    public static int        menuRight;
    public static int        menuBottom;
    public static int        selectableCount;
    public static int        paragraphIndex;
    public static int        menuTextColor;
    public static int        menuBgColor;
    public static short[][]  a_2;
    public static long[]     a_3;
    public static byte[]     usedNames;
    public static String[]   a_5                = new String[2];
    public static int        screenCenterY;
    public static final Random random           = new Random();
    public static int        loadingMode        = 0;
    public static int        tickCount;         // tick counter
    public static byte[]     langData;          // loaded language data
    public static byte       langLoadMode       = 0;    // language mode
    public static String     defaultLangCode    = "";   // default language code
    public static String[][] langFiles          = null; // language key/file pairs
    // word delimiters used by the text wrapper
    private static char[]    wrapDelimiters     = {'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '!'};
    public static final Font[] fonts            = new Font[3];
    public static boolean    textShadowOn;      // 1 px text shadow
    // current clip window
    public static int        clipX;
    public static int        clipY;
    public static int        clipWidth;
    public static int        clipHeight;
    // per sprite frame and position
    public static byte[]     spriteFrames       = new byte[71];
    public static short[]    spriteXs           = new short[71];
    public static short[]    spriteYs           = new short[71];
    public static int        money;             // money balance
    public static int[]      highScores;

    /*----------------------------------------------------------------------
                             Utility functions
      ----------------------------------------------------------------------
    ----------------------------------------------------------------------*/
    public static final int randomInt(int max)
    {
        if (max <= 0)
            return 0;
        // Masking the sign bit keeps the value non-negative even for Integer.MIN_VALUE, where
        // Math.abs would stay negative, so the result lies in 0..max-1. A max of zero or less
        // returns 0 and avoids a division by zero.
        return (random.nextInt() & 0x7fffffff) % max;
    }

    // calculate squared distance
    public static final int distanceSquared(int sx, int sy, int sx2, int sy2)
    {
        int dx = sx - sx2;
        int dy = sy - sy2;
        // Squared distance avoids a square root. Compare it against a squared radius; deltas above
        // about 46340 overflow int.
        return dx * dx + dy * dy;
    }

    // check two points for nearity
    public static final boolean isNear(int x1, int y1, int x2, int y2, int range)
    {
        // Both axis distances must be strictly below range, so the test covers a square rather
        // than a circle. A range of 0 never matches.
        return (x1 - x2 < 0 ? -(x1 - x2) : x1 - x2) < range
            && (y1 - y2 < 0 ? -(y1 - y2) : y1 - y2) < range;
    }

    //------------------------- Menu states -------------------------
    public static final void drawLoadingScreen(Graphics graphics, int percent)
    {
        int mode = HorseEngine.loadingMode;
        int centerX = screenWidth >> 1;
        String s = text(262);
        graphics.setFont(fonts[1]);
        int fontH = graphics.getFont().getHeight();
        int dialogTop = 0;
        int fillColor = 0, barColor = 0, textColor = 0;
        if (mode == 1)
        {
            // partial dialog in the lower part of the screen
            dialogTop = (screenHeight + 34) / 2;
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
        // The text sits midway between dialogTop and the bottom. With screenHeight=320 in
        // mode 1, dialogTop=177 and dialogY=248; in mode 2 dialogY=160. Any other mode leaves
        // every color 0 and fills the whole screen.
        int dialogY = (screenHeight - dialogTop) / 2 + dialogTop;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // set dialog backgound
        graphics.setColor(fillColor);
        if (mode == 1)
        {
            graphics.fillRect(0, dialogY - fontH - 2, screenWidth, fontH + 2);
        } else
        {
            graphics.fillRect(0, 0, screenWidth, screenHeight);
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
    public static final void drawStatusBar(Graphics g)
    {
        String s;
        clearStatusBar(g);
        // set the default screen clip
        clipX = 0;
        clipY = 0;
        clipWidth = screenWidth;
        clipHeight = screenHeight;
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        textShadowOn = true;
        g.setFont(fonts[1]);
        // draw the money balance
        if (money > 100000000)
            s = Integer.toString(money / 1000000) + "M " + "\u20ac";
        else if (money > 100000)
            s = Integer.toString(money / 1000) + "K " + "\u20ac";
        else
            s = Integer.toString(money) + "\u20ac";
        // Only values strictly above a limit are shortened. 250000 shows "250K €", exactly 100000
        // shows in full, and negative balances are never shortened.
        drawText
        (
            g,
            s,
            screenWidth - 1,
            1,
            Graphics.TOP | Graphics.RIGHT,
            1,
            money < 0 && (tickCount & 1) == 0 ? 16711680 : 16580352 // blink red while negative
        );
        // draw week counter
        drawText
        (
            g,
            text(49) + " " + (tickCount / HorseCanvas.WEEK + 1),
            1,
            1,
            Graphics.TOP | Graphics.LEFT,
            1,
            (tickCount > 4 && ((tickCount % HorseCanvas.WEEK) == 0 || (tickCount % HorseCanvas.WEEK) == 2 || (tickCount % HorseCanvas.WEEK) == 4)) ? 16711680 : 16580352
        );
    }

    //------------------------- Title -------------------------
    public static final void drawPauseBox(Graphics g)
    {
        String s   = text(258);
        g.setFont(fonts[2]);
        int menuH  = g.getFont().getHeight();
        // The box spans three quarters of the width starting at one eighth. With screenWidth=240
        // that is x=30..210, and the box is two title lines plus 10 px tall, centred vertically.
        int orgY   = screenHeight >> 1;
        int width  = screenWidth - (screenWidth >> 2);
        int orgX   = screenWidth >> 3;
        // dialog size
        orgY -= menuH + 5;
        int boxHeight = menuH * 2 + 10;
        textShadowOn = true;
        drawTextInBox(g, s, orgX, orgX + width, orgY + 5, orgY + boxHeight - 5, 16580352, true, Graphics.HCENTER);
        // draw subtitle
        s = text(259) + " " + text(201);
        g.setFont(fonts[1]);
        drawTextInBox(g, s, orgX, orgX + width, orgY + boxHeight - 5 - g.getFont().getHeight(), orgY + boxHeight - 5, 16580352, true, Graphics.HCENTER);
    }

    //------------------------- File management ---------------------
    public static final boolean storageExists(int index)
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

    public static final void deleteStorage(int index)
    {
        RecordStore s;
        // A missing store is left alone. Record 1 is removed first, only when it is the sole
        // record, before the store itself is deleted.
        if (!storageExists(index)) return;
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

    public static final byte[] readStorage(int index)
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

    public static final boolean writeRecord(byte[] data, RecordStore s, int recordId, int nBytes)
        throws Exception
    {
        boolean onlyPlaceholder = false;
        // When the record does not exist yet, a one-byte placeholder taken from data is added.
        // This needs data to hold at least one byte, or addRecord throws.
        if (s.getNumRecords() < recordId)
        {
            s.addRecord(data, 0, 1);
            onlyPlaceholder = true;
        }

        // set the contents of the input
        if (s.getSizeAvailable() >= nBytes)
        {
            s.setRecord(recordId, data, 0, nBytes);
            onlyPlaceholder = false;
        }
        return onlyPlaceholder;
    }

    public static final void writeStorage(byte[] data, int index)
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
            writeRecord(data, s, 1, data.length);
        } catch (Exception e)
        {
        }
        // close database
        if (s != null) try {s.closeRecordStore();} catch (Exception e) {}
    }

    // word wrapper
    public static final String[] wrapText(String text, Font font, int maxWidth, int leftIndent)
    {
        int width = 0, linesCount = 0;
        String line = "", result = "";
        if (leftIndent > 0)
            maxWidth -= leftIndent * font.charWidth(' ');
        while (text.length() > 0)
        {
            // The next word runs up to and includes the nearest delimiter. Text with no delimiter
            // left becomes the final word.
            int wordEnd = text.length();
            for (int n = 0; n < wrapDelimiters.length; n++)
            {
                int delimPos = text.indexOf(wrapDelimiters[n]);
                if (delimPos < wordEnd && delimPos != -1) wordEnd = delimPos;
            }
            String word;
            if (wordEnd == text.length())
            {
                word = text.substring(0, wordEnd);
                text = "";
            } else
            {
                word = text.substring(0, wordEnd + 1);
                text = text.substring(wordEnd + 1, text.length());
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

        String indentSpaces = "";
        if (leftIndent > 0)
        {
            for (int n = 0; n < leftIndent; n++)
                indentSpaces += ' ';
        }

        // split string-line into paragraphs
        int breakPos = 0;
        int n;
        for (n = 0; breakPos != -1 && (linesCount + 1) != n; n++)
        {
            String part;
            // Each newline in result ends one output entry, and each entry is trimmed before the
            // indent is added.
            if ((breakPos = result.indexOf("\n")) == -1)
                part = result.substring(0, result.length());
            else
                part = result.substring(0, breakPos);

            wrapped[n] = part.trim();
            if (leftIndent > 0)
                wrapped[n] = indentSpaces + wrapped[n];

            if (breakPos >= result.length() || breakPos == -1)
            {
                result = "";
                break;
            }
            result = result.substring(breakPos + 1, result.length());
        }
        if (linesCount > 0 && result.length() > 0)
        {
            if (leftIndent > 0)
                wrapped[n] = indentSpaces + result;
            else
                wrapped[n] = result;
        }
        return wrapped;
    }

    //---------------------------------------------------------------------------
    //------------------------- Lang file management ----------------------------
    //---------------------------------------------------------------------------/

    public final int loadLangSettings()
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
            langLoadMode = (byte)is.read();
            // language code
            final byte[] code = new byte[(byte)is.read()];
            new DataInputStream(is).readFully(code);
            defaultLangCode = new String(code);
            if (langLoadMode == /*PER-WORD*/3)
            {
                byte n = (byte)is.read();
                langFiles = new String[n][2];
                for (int i = 0; i < n; i++)
                {
                    // key
                    final byte[] key = new byte[(byte)is.read()];
                    new DataInputStream(is).readFully(key);
                    langFiles[i][0] =  new String(key);
                    // value
                    final byte[] value = new byte[(byte)is.read()];
                    new DataInputStream(is).readFully(value);
                    langFiles[i][1] =  new String(value);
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

    private final int loadLangFile(String key)
    {
        int result = 0;

        try {
        String fName = null;
        switch (langLoadMode)
        {
            // Mode 0 loads nothing and returns -1.
            case /*FULL*/    0: result = -1; break;
            case /*CODE*/    1: fName = defaultLangCode; break;
            case /*LONG*/    2: fName = key;  break;
            case /*PER-WORD*/3:
            {
                int i = 0;
                boolean searching = true;
                // The first key that matches wins. A key that is not found falls back to the
                // default language file.
                while (i < langFiles.length && searching)
                {
                    if (langFiles[i][0].compareTo(key) == 0)
                    {
                        fName = langFiles[i][1];
                        searching = !searching;
                    }
                    i++;
                }
            }break;
            default: break;
        }
        if (result == -1) return result;
        // generate filename
        if (fName == null) fName = defaultLangCode;

        InputStream langStream = this.getClass().getResourceAsStream("/" + "lang/" + fName + "." + "lng" );
        // A file that is absent is retried once under the default language code.
        if (langStream == null)
        {
            if (fName.compareTo(defaultLangCode) != 0)
                langStream = this.getClass().getResourceAsStream("/" + "lang/" + defaultLangCode + "." + "lng" );
        }
        // check for stream acquiring
        if (langStream == null) return -1;

        // bytes reader
        byte[] header = new byte[2];
        DataInputStream is = new DataInputStream(langStream);
        is.readFully(header, 0, 2);
        // A two-byte little-endian total length that includes these two bytes. Bytes 0x10,0x01
        // give 272, leaving a 270-byte body.
        int bodyLength = ((header[1] + 256) % 256) << (8) | ((header[0] + 256) % 256);
        bodyLength -= 2;
        if (bodyLength < 0) return -1;
        byte[] bodyBytes = new byte[bodyLength];

        // langData is replaced only when the whole body arrives; a shorter file throws and the
        // earlier data stays.
        is.readFully(bodyBytes, 0, bodyLength);
        langData = bodyBytes;
        try
        {
            is.close();
        }catch (Exception ex) {return -1;}

        }catch (Exception e) {}
        return result;
    }

    public final void exitOnError(int code)
    {
        if (code<0) destroyApp(true);
    }

    public static final String langText(int id)
    {
        String decoded = null;

        // Mode 0 returns this fixed text without touching langData.
        if (langLoadMode == 0) return "BAADFOOD";

        // the first entry is skipped; each entry holds a 16 bit offset
        id += 1;
        // Byte 0 of langData holds the encoding. Entry id has its start at bytes (id+1)*2+1..+2
        // and its end at +3..+4, both little-endian, so each string ends where the next one
        // starts. For id=0, start comes from bytes 3-4 and end from bytes 5-6.
        int pos = id * 2;

        if (pos < 0 || pos >= langData.length) return "";

        int end   = ((langData[pos + 4] + 256) % 256) << 8 | ((langData[pos + 3] + 256) % 256);
        int start = ((langData[pos + 2] + 256) % 256) << 8 | ((langData[pos + 1] + 256) % 256);

        // copy current chunk
        final byte[] textBytes = new byte[end - start];
        System.arraycopy(langData, start, textBytes, 0, textBytes.length);

        // An unknown encoding returns null.
        switch (langData[0])
        {
            case 0: // ASCII
            {
                decoded = new String(textBytes, 0, textBytes.length).replace('\r', '\n');
            }
            break;
            case 1: // UTF-16 little endian
            {
                final StringBuffer buffer = new StringBuffer(textBytes.length/2);
                for (int n = 0; n < textBytes.length - 1; n+=2)
                {
                    buffer.append((char)((((textBytes[n + 1] + 256) % 256) << 8) | ((textBytes[n] + 256) % 256)));
                }
                decoded = buffer.toString().replace('\r', '\n');
            }
            break;
            case 2: // UTF-8, read with a length prefix
            {
                // A big-endian length prefix is added so readUTF can decode the bytes. A bad
                // sequence leaves the result null.
                byte[] utfBytes = new byte[textBytes.length + 2];
                utfBytes[0] = (byte)(textBytes.length >>> 8);
                utfBytes[1] = (byte)textBytes.length;
                System.arraycopy(textBytes, 0, utfBytes, 2, textBytes.length);
                try
                {
                    decoded = new DataInputStream(new ByteArrayInputStream(utfBytes)).readUTF().replace('\r', '\n');
                } catch (Exception e){}
            }
            break;
            default:
            break;
        }
        return decoded;
    }

    public static final void clearHistorySlot()
    {
        // Row historySlot of screenHistory holds six ints; of 120 ints, historySlot must be 0..19.
        for (int n = 0; n < 6; n++)
            screenHistory[6 * historySlot + n] = 0;
        for (int n = 0; n < 40; n++)
            textScrollOffsets[n] = 0;
    }

    // draw a menu item with an optional icon
    public static final void drawMenuItem(Graphics g, String text, int iconSprite, int frame, boolean selected, int style)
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
            // A style of 0 or below returns before layoutY is advanced, so the item takes no space
            // in the layout.
            if (style < 3)
                return;
            color = 16757067;
        }
        int itemY;
        // layoutY advances below even when the item is outside the visible range, so the rows
        // after it keep their places.
        if ((itemY = layoutY + menuTop - screenHistory[6 * historySlot + 4]) > menuTop - (menuItemHeight + menuItemGap) && itemY < menuBottom)
        {
            int textOffset = 0;
            if (iconSprite >= 0 && iconSprite < 71)
            {
                // Each sprite owns nine shorts in spriteTable. The icon slot is at least 12 px
                // wide, and narrower icons are shifted right to line up with it.
                short iconWidth = spriteTable[iconSprite * 9 + 2] > 12 ? spriteTable[iconSprite * 9 + 2] : 12;
                spriteFrames[iconSprite] = (byte) frame;
                spriteXs[iconSprite] = (short) (layoutX + menuLeft - spriteTable[iconSprite * 9 + 4] + iconWidth - spriteTable[iconSprite * 9 + 2]);
                spriteYs[iconSprite] = (short) (itemY - (spriteTable[iconSprite * 9 + 3] - menuItemHeight - menuItemGap) / 2 - spriteTable[iconSprite * 9 + 5]);
                drawSprite(g, iconSprite, 0, 0, 1, 1);
                textOffset = iconWidth + (menuItemGap + 5);
                // The clip is restored after the icon is drawn so the text stays inside the list
                // area.
                g.setClip(menuLeft, menuTop, menuRight - menuLeft, menuBottom - menuTop);
            }
            int textX = layoutX + menuLeft + textOffset;
            int textY = itemY + (menuItemGap + menuItemHeight - g.getFont().getHeight()) / 2 + 2;
            drawTextInBox(g, text, textX, menuRight, textY, textY + menuItemHeight, color, selected, Graphics.LEFT);
        }
        layoutY += menuItemHeight + menuItemGap;
    }

    // wrap text and queue it as a paragraph
    public static final void addParagraph(String text, Font font)
    {
        if (paragraphs == null)
        {
            paragraphs = new Vector<>();
        }
        // Each queued entry is a String[] of lines wrapped to the list width menuRight-menuLeft.
        paragraphs.addElement(wrapText(text, font, menuRight - menuLeft, 0));
    }

    // draw the next queued paragraph
    public static final void drawNextParagraph(Graphics g, boolean advance)
    {
        // The bottom spriteTable[30] pixels are kept out of the clip.
        g.setClip(0, 0, screenWidth, screenHeight - spriteTable[30]);
        Object entry;
        if (paragraphs != null && paragraphIndex < paragraphs.size() && (entry = paragraphs.elementAt(paragraphIndex)) != null)
        {
            String[] lines = (String[]) entry;
            for (int n = 0; n < lines.length; n++)
            {
                // Each line takes half the gap above it and half below, plus the font height.
                layoutY += menuItemGap / 2;
                int lineY;
                if ((lineY = layoutY - screenHistory[6 * historySlot + 4]) > -g.getFont().getHeight() && lineY < menuBottom - menuTop)
                {
                    drawText(g, lines[n], menuLeft, lineY + menuTop, Graphics.TOP | Graphics.LEFT, menuBgColor, menuTextColor);
                }
                layoutY += menuItemGap / 2 + g.getFont().getHeight();
            }
        }
        // paragraphIndex moves on even with nothing drawn; selectableCount only when advance is set.
        paragraphIndex++;
        if (advance)
            selectableCount++;
    }

    public static final void closeScreenProgram()
    {
        if (HorseEngine.screenProgram != null)
        {
            int[] table = HorseEngine.screenProgram;
            // The field is cleared before the table is walked, and the table is read through a
            // local copy.
            HorseEngine.screenProgram = null;
            int length = table.length;
            // The table holds pairs of ints after the first two. Pairs whose low nibble is 1 carry
            // packed fields, and the value returned, times two, skips further pairs.
            for (int pos = 2; pos < length; pos += 2)
            {
                if ((table[pos] & 0xf) == 1)
                {
                    pos += 2 * pairsToSkip(table[pos] >> 4 & 0xff, table[pos + 1] & 0xffff, table[pos + 1] >> 16 & 0xffff,
                            table[pos] >> 16 & 0xffff, table, pos);
                }
            }
        }
        for (int n = 0; n < 8; n++)
            softKeyActions[n] = 0;
        paragraphs = null;
    }
    public static int[] offerTypeTexts = {178, 184, 167, 171, 190};
    public static int[] shopItemPrices = {200, 500, 1000, 2000};
    public static String[][] horseNames = new String[2][];
    public static int[][] horseList = null;
    public static int chosenHorse = -1;
    public static int[][] boxes = new int[11][2];
    public static int currentMode = 0;
    public static int repeatKeyFrame;
    public static int textScrollSlot;
    public static int[] linkArgStack = new int[10];
    public static int linkArgTop = -1;
    public static int[] player;
    public static int[][] objects = new int[180][];
    public static int[] markerOccupants;
    public static int[] markers;
    public static short[][] objectTemplates;
    private static int[][] programTable;
    public static int currentScreen;
    public static HorseCanvas canvas;
    public static boolean loaderRequested;
    public static int currentLevel;
    public static int loadProgress = 0;
    // runtime texts, addressed by ids starting at 512
    public static String[] runtimeTexts = new String[64];
    public static byte[] settings;
    public static boolean showHorseName = true;
    public static int requestedScreen;
    public static int requestedLevel;
    public static int requestedMode;
    // CRC-32 lookup table
    public static int[] crcTable = null;
    public static String bestHorseName = "";
    public static int bestHorseValue;
    public static int bestHorsePrice;
    public static int chosenBox = -1;
    public static int pendingMenuKey;
    public static HorseEngine instance;

    /**
     * Opens a gap of the given number of two-int slots after the entry at offset.
     *
     * @param array  the old array
     * @param slots  how many parts of size 2 are inserted
     * @param offset the entry after which the gap is opened
     * @return the new array
     */
    public static final int[] openGap(int[] array, int slots, int offset) {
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

    public static final int[] insertPairs(int[] base, int[] values, int offset) {
        // values holds whole pairs; its length gives the gap size.
        int[] result = openGap(base, values.length >> 1, offset);
        for (int idx = 0; idx < values.length; idx++) {
            result[offset + 2 + idx] = values[idx];
        }
        return result;
    }

    public static final void layoutProgram() {
        repeatKeyFrame = Integer.MAX_VALUE;
        pendingMenuKey = 0;
        if (screenProgram != null) {
            // Header: type in bits 23-30 of the first int; item size in bits 0-9 and gap in bits
            // 10-19 of the second.
            int type = screenProgram[0] >> 23 & 0xff;
            int itemSize = screenProgram[1] & 0x3ff;
            int itemGap = screenProgram[1] >> 10 & 0x3ff;
            switch (type) {
                case 1:
                    softKeyActions[6] = 502;
                    softKeyActions[7] = 503;
                    softKeyActions[3] = 500;
                    break;
                case 2:
                    softKeyActions[6] = 502;
                    softKeyActions[7] = 503;
                    softKeyActions[4] = 504;
                    softKeyActions[5] = 505;
                    softKeyActions[3] = 500;
                    break;
                default:
                    break;
            }
            // default borders
            menuLeft = 0;
            menuTop = 0;
            menuRight = screenWidth;
            menuBottom = screenHeight;
            selectableCount = 0;
            int itemCount = 0;
            int groupStart = -1;
            for (int pos = 2; pos < screenProgram.length; pos += 2) {
                switch (screenProgram[pos] & 0xf) {
                    case 1:
                        {
                            int command = screenProgram[pos] >> 4 & 0xff;
                            int arg1 = screenProgram[pos + 1] & 0xffff;
                            int arg2 = screenProgram[pos + 1] >> 16 & 0xffff;
                            int arg3 = screenProgram[pos] >> 16 & 0xffff;
                            // The handler may replace screenProgram with a longer copy holding
                            // new pairs after pos. The loop reads screenProgram and its length
                            // afresh, so those pairs are laid out in this same pass. pairsToSkip
                            // gives how many further pairs to skip.
                            layoutCommand(command, arg1, arg2, arg3, screenProgram, pos);
                            pos += 2 * pairsToSkip(command, arg1, arg2, arg3, screenProgram, pos);
                            break;
                        }
                    case 11:
                        // Links this closing pair to its group. Bits 4-11 get groupStart, the
                        // position of the last type-10 pair, and that pair gets in bits 14-21 the
                        // item count reached before this one. With bits 24-31 set at case 10, the
                        // group pair holds the item range it spans.
                        screenProgram[pos] &= ~0xff0;
                        screenProgram[pos] |= groupStart << 4;
                        screenProgram[groupStart] &= ~0x3fc000;
                        screenProgram[groupStart] |= selectableCount << 14;
                        if (type == 2) {
                            break;
                        }
                        // otherwise counted as an item as well
                    case 2:
                    case 3:
                    case 15:
                        selectableCount++;
                        // Items with both bits 21-22 set record their 1-based number in field 0 of
                        // the current trail slot.
                        if ((screenProgram[pos] >> 21 & 3) == 3) {
                            screenHistory[6 * historySlot + 0] = selectableCount;
                        }
                        itemCount++;
                        break;
                    case 4:
                        if ((screenProgram[pos + 1] >> 12 & 3) >= 2) {
                            int action = screenProgram[pos + 1] & 0x7ff;
                            softKeyActions[screenProgram[pos] >> 4 & 0xff] = action | (screenProgram[pos] >> 12 & 0x3ff) << 16;
                        }
                        break;
                    case 5:
                        if ((screenProgram[pos + 1] >> 12 & 3) >= 2) {
                            int screen = (screenProgram[pos + 1] & 0x7ff) - 1;
                            int loadFlag = 0;
                            if ((screenProgram[pos + 1] >> 11 & 1) == 1) {
                                loadFlag = 2048;
                            }
                            softKeyActions[screenProgram[pos] >> 4 & 0xff] = screen | 0x400 | loadFlag | (screenProgram[pos] >> 12 & 0x3ff) << 12
                                    | (screenProgram[pos] >> 22 & 0x3ff) << 22;
                        }
                        break;
                    case 6:
                        // set borders
                        menuLeft = screenProgram[pos] >> 14 & 0x3ff;
                        menuRight = screenWidth - (screenProgram[pos + 1] >> 10 & 0x3ff);
                        menuTop = screenProgram[pos] >> 4 & 0x3ff;
                        menuBottom = screenHeight - (screenProgram[pos + 1] & 0x3ff);
                        break;
                    case 9:
                        addParagraph(text(screenProgram[pos + 1] & 0xffff), fonts[screenProgram[pos] >> 4 & 0x3f]);
                        break;
                    case 10:
                        // Keeps the low 24 bits and stores the item count reached so far in bits
                        // 24-31.
                        groupStart = pos;
                        screenProgram[pos] &= 0xffffff;
                        screenProgram[pos] |= selectableCount << 24;
                        break;
                    default:
                        break;
                }
            }
            if (type == 2) {
                // Example: menuRight-menuLeft = 200, gap 4, size 36 gives perPage 5, and 12 items
                // give 3 pages (rounded up). itemGap+itemSize must be nonzero and fit at least one
                // item, or a division by zero throws.
                int perPage = (menuRight - menuLeft) / (itemGap + itemSize);
                int pages = (itemCount + (perPage - 1)) / perPage;
                // perPage goes to bits 20-23 and pages to bits 24-27. Both hold 0-15; larger
                // values spill into neighbouring bits.
                screenProgram[1] &= ~0xf00000; // bits 20-23
                screenProgram[1] |= perPage << 20;
                screenProgram[1] &= 0xf0ffffff; // bits 24-27
                screenProgram[1] |= pages << 24;
                return;
            }
            // Other types keep the plain item count in bits 24-27, with the same 0-15 range.
            screenProgram[1] &= 0xf0ffffff; // bits 24-27
            screenProgram[1] |= itemCount << 24;
        }
    }

    /**
     * Starts a screen program.
     *
     * @param program the screen program to run, or null
     */
    public static final void startProgram(int[] program) {
        closeScreenProgram();
        // move forward within the trail only if the new state differs from the current one
        if (screenHistory[6 * historySlot + 1] != currentScreen || screenHistory[6 * historySlot + 2] != currentLevel || screenHistory[6 * historySlot + 3] != currentMode) {
            // check for initial state
            if (screenHistory[6 * historySlot + 1] != 0 || screenHistory[6 * historySlot + 2] != 0 || screenHistory[6 * historySlot + 3] != 0) {
                // screenHistory is a ring of 20 slots of six ints: marked item, screen, level,
                // mode. After slot 19 it wraps to 0 and overwrites the oldest. A slot still all
                // zero is reused instead of advancing.
                historySlot = (historySlot + 1 + 20) % 20;
            }
            clearHistorySlot();
            screenHistory[6 * historySlot + 1] = currentScreen;
            screenHistory[6 * historySlot + 2] = currentLevel;
            screenHistory[6 * historySlot + 3] = currentMode;
        }
        screenProgram = program;
        layoutProgram();
    }

    /**
     * Dispatches a screen change to the matching program.
     */
    public static final boolean dispatchProgram(int screen, int level, int mode) {
        // Without a program table nothing is dispatched.
        if (programTable == null) {
            return false;
        }
        // showHorseName is reset on every dispatch and cleared only by the modes below, after
        // they set text 512.
        showHorseName = true;
        switch (mode) {
            case HorseCanvas.BOX_SCREEN:
                if (chosenBox < boxes.length) {
                    String text = new StringBuffer().append(text(135)).append(" ").append(chosenBox + 1).append(": ").toString();
                    if (markerOccupants[boxes[chosenBox][0]] >= 0) {
                        text = new StringBuffer().append(text).append(horseName(objects[markerOccupants[boxes[chosenBox][0]]])).toString();
                    }
                    setText(512, text);
                }
                break;
            case HorseCanvas.HORSE_SCREEN:
            case HorseCanvas.MARKET_HORSE:
            case 121:
            case 125:
            case 128:
                {
                    String text;
                    // horseList takes precedence. Otherwise the text T_HORSE is used unless
                    // player[11] is 1, 3 or 7.
                    if (horseList != null) {
                        text = horseName(horseList[chosenHorse]);
                    } else if (player[11] != 1 && player[11] != 3 && player[11] != 7) {
                        text = text(HorseCanvas.T_HORSE);
                    } else {
                        text = horseName(objects[chosenHorse]);
                    }
                    setText(512, text);
                    showHorseName = false;
                    break;
                }
            default:
                break;
        }
        int length = programTable.length;
        int idx = 0;
        while (idx < length) {
            int[] entry;
            // An entry matches when each field equals the request or is a wildcard: screen+1 in
            // bits 7-14 (0 = any), level-200 in bits 0-6 (0 = any), mode in bits 15-22 (0 = any).
            // The first match in programTable wins, so order there matters.
            if ((entry = programTable[idx]) == null || (entry[0] >> 7 & 0xff) - 1 != screen && (entry[0] >> 7 & 0xff) - 1 != -1
                    || (entry[0] & 0x7f) + 200 != level && (entry[0] & 0x7f) + 200 != 200
                    || (entry[0] >> 15 & 0xff) != mode && (entry[0] >> 15 & 0xff) != 0) {
                idx++;
                continue;
            }
            // avoid restarting the same program
            if (entry != screenProgram) {
                startProgram(entry);
                return true;
            }
            return false;
        }
        // Nothing matched, so the running program is stopped and a change is reported.
        if (screenProgram != null) {
            startProgram(null);
            return true;
        }
        return false;
    }

    public static final void pushLinkArg(int value) {
        // linkArgStack is a stack of 10, linkArgTop its top. Pushes onto a full stack are dropped.
        if (linkArgTop < 9) {
            linkArgTop++;
            linkArgStack[linkArgTop] = value;
        }
    }

    public static final void layoutCommand(int command, int arg1, int arg2, int arg3, int[] layout, int pos) {
        switch (command) {
            case 2:
                addParagraph(new StringBuffer().append("(c) 2006,\n").append(text(370)).append("\n").append(text(4)).append("\nv. ")
                        .append(instance.getAppProperty("MIDlet-Version")).append("\n").append(text(371)).toString(),
                        fonts[1]);
                return;
            case 4:
                {
                    int lastOn = 0;
                    int optionCount = 1;
                    // Reads up to three indices, stopping at the first outside 0-4. Args 0, 3, 9 with
                    // settings[0]=1, settings[3]=0 give optionCount=3, lastOn=1, so chosenDistance=2.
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
                        optionCount++;
                        if (settings[value] == 1) {
                            lastOn = idx + 1;
                        }
                    }
                    int chosenDistance = optionCount - lastOn;
                    // Written only when the following pair exists and is a type-10 group.
                    // Otherwise the command ends here without reaching layoutGameCommand.
                    if (pos + 3 < layout.length && (layout[pos + 2] & 0xf) == 10) {
                        layout[pos + 2] &= ~0xff0;
                        layout[pos + 2] |= chosenDistance << 4;
                        return;
                    }
                    break;
                }
            case 5:
                {
                    addParagraph(new StringBuffer().append(langText(198)).append(", ").append(langText(204)).append(": ").append(langText(38))
                            .append("\n\n").append(langText(199)).append(", ").append(langText(209)).append(": ").append(langText(41))
                            .append("\n\n").append(langText(200)).append(", ").append(langText(202)).append(": ").append(langText(45))
                            .append("\n\n").append(langText(197)).append(", ").append(langText(206)).append(": ").append(langText(34))
                            .append("\n\n").append(langText(203)).append(": ").append(langText(46)).append("\n\n").append(langText(208))
                            .append(": ").append(langText(47)).append("\n\n").append(langText(205)).append(": ").append(langText(35))
                            .append("\n\n").append(langText(210)).append(": ").append(langText(36)).append("\n\n").append(langText(196))
                            .append(", ").append(langText(207)).append(": ").append(langText(42)).append("/ ").append(langText(39))
                            .append("\n\n").append(langText(201)).append(": ").append(langText(40)).append("\n\n").append(langText(214))
                            .append(": ").append(langText(270)).append("/ ").append(langText(42)).append("\n\n").append(langText(215))
                            .append(": ").append(langText(29)).append("\n").toString(), fonts[1]);
                    return;
                }
            case 6:
                {
                    ensureHighScore();
                    int filled;
                    // Only highScores[0] is checked. When it is not positive, only the single
                    // {25, 250} pair is inserted.
                    for (filled = 0; filled < 1 && highScores[filled] > 0; filled++) {}
                    if (filled <= 0) {
                        int[] entry = {25, 250};
                        screenProgram = insertPairs(screenProgram, entry, pos);
                        return;
                    }
                    setText(513, new StringBuffer().append("\n").append(text(132)).append("\n").append(text(242)).append(": ")
                            .append(bestHorseName).append("\n").append(text(155)).append(": ").append(Integer.toString(bestHorseValue))
                            .append("\u20ac").append("\n").append(text(238)).append(": ").append(Integer.toString(bestHorsePrice))
                            .append("\u20ac").toString());
                    int[] summary = {25, 513};
                    screenProgram = insertPairs(screenProgram, summary, pos);
                    setText(512, new StringBuffer().append(text(133)).append(" ").append(Integer.toString(highScores[0]))
                            .append("\u20ac").toString());
                    int[] first = {25, 512};
                    // Each insert lands right after pos, so this pair, inserted last, ends up
                    // ahead of the 513 pair: text 512 comes first, then 513.
                    screenProgram = insertPairs(screenProgram, first, pos);
                    return;
                }
            default:
                layoutGameCommand(command, arg1, arg2, arg3, layout, pos);
                break;
        }
    }

    public static final int pairsToSkip(int command, int arg1, int arg2, int arg3, int[] layout, int pos) {
        return gamePairsToSkip(command, arg1, arg2, arg3, layout, pos);
    }

    public static final boolean handleCommandAction(int action, int command, int commandArg1, int commandArg2, int commandArg3, int[] layout, int pos) {
        return handleGameCommandAction(action, command, commandArg1, commandArg2, commandArg3, layout, pos);
    }

    public final void startApp() {
        if (canvas == null) {
            canvas = new HorseCanvas(this);
        }
        if (canvas != null) {
            Display.getDisplay(this).setCurrent(canvas);
            // The old size goes to clipWidth/clipHeight before screenWidth/screenHeight change.
            clipX = 0;
            clipY = 0;
            clipWidth = screenWidth;
            clipHeight = screenHeight;
            screenWidth = canvas.getWidth();
            screenHeight = canvas.getHeight();
            canvas.startFrameLoop(true, true);
            // A screen of -1 starts screen 1.
            if (currentScreen == -1) {
                setScreen(1);
            }
        }
    }

    public final void pauseApp() {}

    public final void destroyApp(boolean unconditional) {
        saveSettings();
        notifyDestroyed();
    }

    public static final void setScreen(int screen) {
        setScreen(screen, false);
    }

    public static final void setScreen(int screen, boolean load) {
        // Level 200 and mode 0 mean keep the current level and mode.
        setScreen(screen, 200, 0, load);
    }

    public static final void setScreen(int screen, int level, int mode, boolean load) {
        setScreen(screen, level, mode, load, true);
    }

    public static final void setScreen(int screen, int level, int mode, boolean load, boolean move) {
        // lock drawing while the screen changes
        HorseEngine.screenReady = false;
        requestedScreen = screen;
        requestedLevel = level;
        requestedMode = mode;
        loaderRequested = load;
        loadProgress = 0;
        boolean changed = false;
        // A screen of -1 keeps the current screen. enterScreen() runs only when the screen
        // really changes, and only after the dispatch.
        if (requestedScreen != currentScreen && requestedScreen != -1) {
            changed = true;
            currentScreen = requestedScreen;
        }
        // Level 200 and mode 0 keep the current values.
        if (requestedLevel != 200) {
            currentLevel = requestedLevel;
        }
        if (requestedMode != 0) {
            currentMode = requestedMode;
        }
        dispatchProgram(currentScreen, currentLevel, currentMode);
        if (changed) {
            enterScreen();
        }
        HorseEngine.screenReady = true;
    }

    /**
     * Sets a runtime text.
     */
    public static final void setText(int id, String text) {
        // Ids below 512 also land directly at slot id. runtimeTexts has 64 slots, so runtime
        // ids run 512-575.
        if (id >= 512) {
            id -= 512;
        }
        runtimeTexts[id] = text;
    }

    /**
     * Returns a language text below id 512, a runtime text otherwise.
     */
    public static final String text(int id) {
        if (id < 512) {
            return langText(id);
        }
        return runtimeTexts[id - 512];
    }

    public static final void readFonts(DataInputStream stream) {
        for (int idx = 0; idx < 3; idx++) {
            try {
                // Each font reads face, style and size bytes. Any failure, including end of
                // stream, falls back to the default font for that font alone.
                fonts[idx] = Font.getFont(stream.read(), stream.read(), stream.read());
            } catch (Exception e) {
                fonts[idx] = Font.getDefaultFont();
            }
        }
    }

    /**
     * Draws a string, with a shadow where required.
     */
    public static final void drawText(Graphics graphics, String text, int x, int y, int anchor, int bgColor, int color) {
        if (text == null) {
            return;
        }
        // A 1 px shadow is drawn when textShadowOn is set and always on screen 2.
        if (textShadowOn || currentScreen == 2) {
            if (currentScreen == 2) {
                graphics.setColor(6118749);
            } else {
                graphics.setColor(0);
            }
            graphics.drawString(text, x + 1, y + 1, anchor);
        }
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draws a string inside a box, scrolling it when it is wider than the box.
     */
    public static final void drawTextInBox(Graphics graphics, String text, int left, int right, int top, int bottom, int color,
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
            // textScrollOffsets keeps one offset per call, indexed by textScrollSlot in call order,
            // so boxes must be drawn in the same order every frame, at most 40 between resets.
            offset = textScrollOffsets[textScrollSlot];
            // Advances 5 px per call. Past the text's end it restarts at -25, so the text
            // re-enters 25 px inside the box.
            offset += 5;
            if (offset > textWidth) {
                offset = -25;
            }
            anchor = Graphics.LEFT;
        } else {
            if (currentScreen == 2) {
                graphics.setClip(left, top, width, height);
            }
            if (anchor == Graphics.LEFT) {
                offset = 0;
            } else if (anchor == Graphics.RIGHT) {
                offset = -width;
            } else {
                // Centred: -width>>1 rounds down, so width 5 puts x at left+3.
                offset = -width >> 1;
            }
        }
        int flags = anchor | Graphics.TOP;
        drawText(graphics, text, left - offset, top, flags, menuBgColor, color);
        // second copy that follows the first one while scrolling
        if (textWidth + 25 - offset < width && textWidth > width && scroll) {
            drawText(graphics, text, left + textWidth + 25 - offset, top, flags, menuBgColor, color);
        }
        textScrollOffsets[textScrollSlot] = offset;
        textScrollSlot++;
        // Restores the clip to the full width and to the height minus spriteTable[30].
        graphics.setClip(0, 0, screenWidth, screenHeight - spriteTable[30]);
    }

    // checks the PNG signature
    private static final boolean hasPngSignature(byte[] data) {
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
    private static final int readChunkLength(byte[] data, int offset) {
        int value;
        // (b+256)%256 turns a signed byte into 0-255. A length with the top bit set reads as 0.
        if ((value = (data[offset + 0] + 256) % 256 << 24 | (data[offset + 1] + 256) % 256 << 16
                | (data[offset + 2] + 256) % 256 << 8 | (data[offset + 3] + 256) % 256) < 0) {
            value = 0;
        }
        return value;
    }

    // checks for chunk type "PLTE", ignoring case
    private static final boolean isPaletteChunk(byte[] data, int offset) {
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
    private static final int computeCrc(byte[] data, int start, int length) {
        // The table is built on first use, with the reflected polynomial PNG uses.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int crc = n;
                for (int bit = 0; bit < 8; bit++) {
                    if ((crc & 1) == 1) {
                        crc = 0xedb88320 ^ crc >>> 1;
                    } else {
                        crc >>>= 1;
                    }
                }
                crcTable[n] = crc;
            }
        }
        // Starts at all ones and is complemented at the end, as PNG CRC-32 requires.
        int crc = -1;
        for (int idx = start; idx < start + length; idx++) {
            crc = crcTable[(crc ^ data[idx]) & 0xff] ^ crc >>> 8;
        }
        return ~crc;
    }

    // compares the stored chunk CRC with the computed one (chunk type included)
    private static final boolean isChunkCrcValid(byte[] data, int offset) {
        int chunkLength = readChunkLength(data, offset);
        // The stored CRC follows the 4 length bytes, 4 type bytes and the data.
        if (((data[offset + 8 + chunkLength + 0] + 256) % 256 << 24 | (data[offset + 8 + chunkLength + 1] + 256) % 256 << 16
                | (data[offset + 8 + chunkLength + 2] + 256) % 256 << 8
                | (data[offset + 8 + chunkLength + 3] + 256) % 256) == computeCrc(data, offset + 4, chunkLength + 4)) {
            return true;
        }
        return false;
    }

    // recomputes and stores the chunk CRC
    private static final void updateChunkCrc(byte[] data, int offset) {
        int chunkLength = (data[offset + 0] + 256) % 256 << 24 | (data[offset + 1] + 256) % 256 << 16
                | (data[offset + 2] + 256) % 256 << 8 | (data[offset + 3] + 256) % 256;
        int crc = computeCrc(data, offset + 4, chunkLength + 4);
        data[offset + 8 + chunkLength + 0] = (byte) (crc >>> 24 & 0xff);
        data[offset + 8 + chunkLength + 1] = (byte) (crc >>> 16 & 0xff);
        data[offset + 8 + chunkLength + 2] = (byte) (crc >>> 8 & 0xff);
        data[offset + 8 + chunkLength + 3] = (byte) (crc >>> 0 & 0xff);
    }

    /**
     * Creates an image from PNG data, replacing palette colors first.
     */
    public static final Image createRecoloredImage(byte[] data, int length, int palette, int[] fromColors, int[] toColors) {
        try {
            if (!hasPngSignature(data)) {
                return null;
            }
            int chunkLength;
            // skip the signature, then walk the chunks
            for (int pos = 8; pos < length; pos += chunkLength + 12) {
                // The palette changes only in chunks of positive length whose stored CRC matched
                // and whose type is PLTE. data is edited in place.
                if ((chunkLength = readChunkLength(data, pos)) > 0 && isChunkCrcValid(data, pos) && isPaletteChunk(data, pos)) {
                    recolorPalette(data, pos + 8, chunkLength, palette, fromColors, toColors);
                    // The edited chunk needs a matching CRC to stay a valid PNG chunk.
                    updateChunkCrc(data, pos);
                }
            }
            return Image.createImage(data, 0, length);
        } catch (Exception e) {
            return null;
        }
    }

    // replaces RGB palette entries matching fromColors by the colors of the given palette
    private static final void recolorPalette(byte[] data, int start, int length, int palette, int[] fromColors, int[] toColors) {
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
    public static int[] storeTextIds = {377, 80, 79, 82};
    public static boolean areaHasHorse = false;
    public static int[] genderTextIds = {220, 70};
    public static int[] shopDisciplines = new int[8];
    // Sprite palettes
    public static final int[][] basePalettes = {{14054912, 5841665, 9849600, 7812864, 16097820, 1573376, 15699218, 16770092,
            3674624, 11886849, 13210378, 16369437, 16772212, 15184917, 16774841, 16711935}};
    public static int[] mapCells;
    public static int[] doorFlags;
    public static int mapColumns;
    public static int mapRows;
    public static int templateCount;
    public static int cameraX;
    public static int cameraY;
    public static int screenCenterX;
    public static int cameraMode;
    public static int[] cameraTarget;
    public static int cameraGoalX;
    public static int cameraGoalY;
    public static int cameraSpeed;
    public static int cameraSpeedDivisor;
    public static int cameraNextX;
    public static int cameraNextY;
    public static int cameraLastX;
    public static int cameraLastY;
    private static int cameraHalfWidth = 0;
    private static int cameraHalfHeight = 0;
    public static long[] packedCounters = new long[3];
    public static Graphics unusedGraphics;
    public static Image[] spriteImages = new Image[71];
    public static boolean[] imageRequested = new boolean[71];
    public static Image mapBuffer;
    public static Graphics mapBufferGraphics;
    public static int bufferColumns;
    public static int bufferRows;
    public static int bufferOriginColumn;
    public static int bufferOriginRow;
    public static int lastViewColumn;
    public static int lastViewRow;
    public static int bufferWidth;
    public static int bufferHeight;
    private static int viewColumnScreenX;
    private static int viewRowScreenY;
    private static int viewColumn;
    private static int viewRow;
    private static int viewLeft;
    private static int viewTop;
    public static int lastCheatCode;
    public static boolean isPaused;
    public static Class resourceClass;

    /**
     * Big-endian 16-bit count, then that many 16-bit values. Masking stops sign extension, so
     * bytes 0x01 0x02 give 258.
     */
    public static final short[] readShorts(InputStream stream) throws Exception {
        byte[] buf = new byte[2];
        DataInputStream in = new DataInputStream(stream);
        in.readFully(buf, 0, 2);
        short count = (short) (buf[0] << 8 & 0xFF00 | buf[1] & 255);

        short[] shorts = new short[count];
        for (int i = 0; i < count; i++) {
            in.readFully(buf, 0, 2);
            shorts[i] = (short) (buf[0] << 8 & 0xFF00 | buf[1] & 255);
        }

        return shorts;
    }

    /**
     * Inclusive range. Indices outside 0..70 are skipped, and nothing is marked unless start <
     * end.
     */
    public static final void requestImages(int start, int end) {
        if (start < end) {
            while (start <= end) {
                if (start >= 0 && start < 71) {
                    imageRequested[start] = true;
                }
                start++;
            }
        }
    }

    /**
     * Resource "/i" is a length table followed by image blobs in that order. Each blob goes to
     * every spriteTable slot whose +1 field names it. Per-entry exceptions are swallowed so one
     * bad image does not stop the rest.
     */
    public static final void loadImages() {
        InputStream stream = null;
        try {
            stream = resourceClass.getResourceAsStream("/i");
            if (stream != null) {
                short[] lengths = readShorts(stream);

                for (int entry = 0; entry < lengths.length; entry++) {
                    try {
                        short imgLen;
                        if ((imgLen = lengths[entry]) > 0) {
                            byte[] data = new byte[imgLen];
                            new DataInputStream(stream).readFully(data, 0, imgLen);

                            for (int slot = 0; slot < 71; slot++) {
                                if (spriteTable[slot * 9 + 1] == entry) {
                                    short imgIndex = spriteTable[slot * 9 + 0];
                                    // Scanning for this blob stops at the first matching slot
                                    // whose image is not marked in imageRequested.
                                    if (!imageRequested[imgIndex]) break;

                                    if (spriteImages[imgIndex] == null) {
                                        if (spriteTable[slot * 9 + 6] >= 0) {
                                            // recolour from palette spriteTable[+6], variant spriteTable[+7]
                                            int[] rgb = basePalettes[spriteTable[slot * 9 + 6]];
                                            int[] variantColors = new int[rgb.length];
                                            // The variant row starts at rgb.length * variant, so
                                            // variant 2 of a 16-colour palette starts at 32.
                                            System.arraycopy(HorseEngine.variantPalettes[spriteTable[slot * 9 + 6]],
                                                    rgb.length * spriteTable[slot * 9 + 7], variantColors, 0, rgb.length);

                                            byte[] rawData = new byte[imgLen];
                                            System.arraycopy(data, 0, rawData, 0, imgLen);
                                            spriteImages[imgIndex] = createRecoloredImage(rawData, imgLen, 0, rgb, variantColors);
                                            System.gc();
                                        } else {
                                            spriteImages[imgIndex] = Image.createImage(data, 0, imgLen);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }

                    // Progress runs 0..49; with 10 entries, entry 5 gives 25.
                    loadProgress = entry * 50 / lengths.length;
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
     * Clip is the rectangle intersected with the window clipX, clipY, clipWidth, clipHeight.
     * Window 0,0,100,100 and rect 90,10,20,5 give 90,10,10,5.
     */
    public static final void clipToWindow(Graphics g, int x, int y, int width, int height) {
        int x1 = x > clipX ? x : clipX;
        int y1 = y > clipY ? y : clipY;
        int x2 = clipX + clipWidth < x + width ? clipX + clipWidth : x + width;
        int y2 = clipY + clipHeight < y + height ? clipY + clipHeight : y + height;

        g.setClip(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Frames sit in a grid on one sheet. A 48 px wide sheet with 16 px frames has 3 columns, so
     * frame 4 is column 1, row 1. The sheet is drawn shifted so that cell lands at (x, y), and
     * only the clip limits drawing to it.
     */
    public static final void drawSprite(Graphics g, int slot, int clipMode, int clipExtra, int scaleH, int scaleV) {
        int base = slot * 9;
        Image img = spriteImages[spriteTable[base + 0]];

        if (img != null) {
            short frameW = spriteTable[base + 2];
            short frameH = spriteTable[base + 3];
            // At least one column and row, so a frame larger than its image does not cause
            // division by zero.
            int cols = img.getWidth() / frameW;
            if (cols < 1) cols = 1;
            int rows = img.getHeight() / frameH;
            if (rows < 1) rows = 1;

            int x = spriteXs[slot] + spriteTable[base + 4];
            int y = spriteYs[slot] + spriteTable[base + 5];
            int col = spriteFrames[slot] % cols;
            int row = (spriteFrames[slot] / cols) % rows;

            // Mode 0 keeps the whole frame, modes 1-4 the left, right, top or bottom half plus
            // clipExtra. Any other mode keeps the current clip, so the whole sheet may show.
            switch (clipMode) {
                case 0:
                    clipToWindow(g, x, y, frameW * scaleH, frameH * scaleV);
                    break;
                case 1:
                    clipToWindow(g, x, y, (frameW >> 1) + clipExtra, frameH * scaleV);
                    break;
                case 2:
                    clipToWindow(g, x + (frameW >> 1) - clipExtra, y, (frameW >> 1) + clipExtra, frameH * scaleV);
                    break;
                case 3:
                    clipToWindow(g, x, y, frameW * scaleH, (frameH >> 1) + clipExtra);
                    break;
                case 4:
                    clipToWindow(g, x, y + (frameH >> 1) - clipExtra, frameW * scaleH, (frameH >> 1) + clipExtra);
                    break;
                default:
                    break;
            }

            // draw and crop
            g.drawImage(img, x - col * frameW, y - row * frameH, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Buffer is two 12 px cells larger than the screen each way; screenWidth 240 gives 22 columns, 264 px.
     */
    public static final void createMapBuffer() {
        bufferColumns = screenWidth / 12 + 2;
        bufferRows = screenHeight / 12 + 2;
        mapBuffer = Image.createImage(12 * bufferColumns, 12 * bufferRows);
        mapBufferGraphics = mapBuffer.getGraphics();
        bufferWidth = mapBuffer.getWidth();
        bufferHeight = mapBuffer.getHeight();
    }

    /**
     * The buffer wraps, so with bufferColumns 22, column 25 lands at buffer column 3. The -1
     * passed as row and dstY is undone by the callee, which draws row y+1 at dstY+12.
     */
    public static final void drawBufferColumn(int column) {
        int dstX = column % bufferColumns;

        for (int cell = 0; cell < bufferRows; cell++) {
            int gridY = cell + viewRow;
            int dstY = gridY % bufferRows;

            if (column < mapColumns && gridY < mapRows) {
                drawGroundBelow(mapBufferGraphics, column, gridY - 1, dstX * 12, (dstY - 1) * 12, true);
            }
        }
    }

    public static final void drawBufferRow(int row) {
        int dstY = row % bufferRows;

        for (int cell = 0; cell < bufferColumns; cell++) {
            int gridX = cell + viewColumn;
            int dstX = gridX % bufferColumns;

            if (gridX < mapColumns && row < mapRows) {
                drawGroundBelow(mapBufferGraphics, gridX, row - 1, dstX * 12, (dstY - 1) * 12, true);
            }
        }
    }

    public static final void redrawMapBuffer() {
        clipX = 0;
        clipY = 0;
        clipWidth = bufferWidth;
        clipHeight = bufferHeight;
        mapBufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        bufferOriginColumn = viewColumn / bufferColumns * bufferColumns;
        bufferOriginRow = viewRow / bufferRows * bufferRows;

        for (int i = 0; i < bufferColumns; i++) {
            drawBufferColumn(viewColumn + i);
        }

    }

    public static final void updateMapBuffer() {
        clipX = 0;
        clipY = 0;
        clipWidth = bufferWidth;
        clipHeight = bufferHeight;
        mapBufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        bufferOriginColumn = viewColumn / bufferColumns * bufferColumns;
        bufferOriginRow = viewRow / bufferRows * bufferRows;
        int deltaX = viewColumn - lastViewColumn < 0 ? -(viewColumn - lastViewColumn) : viewColumn - lastViewColumn;
        int deltaY = viewRow - lastViewRow < 0 ? -(viewRow - lastViewRow) : viewRow - lastViewRow;
        // scrolled by one cell: redraw only the uncovered column or row
        if (deltaX <= 1 && deltaY <= 1 && (deltaX <= 0 || deltaY <= 0)) {
            if (viewColumn < lastViewColumn) {
                drawBufferColumn(viewColumn);
            }

            if (viewColumn > lastViewColumn) {
                drawBufferColumn(viewColumn + bufferColumns - 1);
            }

            if (viewRow < lastViewRow) {
                drawBufferRow(viewRow);
            }

            if (viewRow > lastViewRow) {
                drawBufferRow(viewRow + bufferRows - 1);
            }
        } else {
            redrawMapBuffer();
        }

        lastViewColumn = viewColumn;
        lastViewRow = viewRow;
    }

    public static final void initWorldObjects() {
        for (int i = 0; i < templateCount; i++) {
            HorseCanvas.placeObject(i, false);
        }

        for (int i = 0; i < markerOccupants.length; i++) {
            markerOccupants[i] = -1;
        }

    }

    /**
     * Off-map points, the top row and type 1 give false. Type 7 is true only right of a cell's
     * midpoint, type 5 only left of it. For x = 30 the cell starts at 24, so type 7 gives false.
     */
    public static final boolean isWalkable(int x, int y, int[] unused) {
        if (x > 0 && y - 12 > 0 && x < mapColumns * 12 && y < mapRows * 12) {
            int tileType = mapCells[y / 12 * mapColumns + x / 12] & 15;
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
    public static final int findAreaObjectAt(int x, int y, int[] unused) {
        for (int i = 0; i < 180; i++) {
            if (objects[i] != null && objects[i][3] == 4 && x >= objects[i][7] + objects[i][0] && x <= objects[i][9] + objects[i][0] && y >= objects[i][8] + objects[i][1] && y <= objects[i][10] + objects[i][1]) {
                return i;
            }
        }

        return -1;
    }

    public static final void openDoor(int index) {
        if ((doorFlags[index] & 1) == 0) {
            doorFlags[index] |= 1;
        }

    }

    public static final boolean isDoorOpen(int index) {
        return (doorFlags[index] & 1) != 0 ? true : false;
    }

    /**
     * Top 6 bits of packedCounters[index] hold a counter that drops by one, while the low part
     * shifts right 2 and keeps 24 bits; a counter of 5 becomes 4, and a counter of 0 wraps to 63
     * because -1 shifted left 58 fills all six bits. obj[15] must be 0..2.
     */
    public static final void stepPackedCounter(int[] obj) {
        int index = obj[15];
        long counter = (packedCounters[index] >>> 58) - 1L;
        packedCounters[index] = packedCounters[index] >>> 2;
        packedCounters[index] &= 16777215L;
        packedCounters[index] |= counter << 58;
    }

    public static final boolean isSameCell(int x, int y, int otherX, int otherY) {
        if (y / 12 * mapColumns + x / 12 == otherY / 12 * mapColumns + otherX / 12) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null is ignored; otherwise the camera follows target directly.
     */
    public static final void setCameraTarget(int[] target) {
        if (target != null) {
            cameraTarget = target;
            cameraMode = 1;
        }

    }

    /**
     * Clamps the centre to cameraHalfWidth..mapColumns*12-cameraHalfWidth. With mapColumns = 20
     * and cameraHalfWidth = 60, x = 30 becomes 60 and x = 250 becomes 180.
     */
    public static final void centerCamera(int x, int y) {
        if (x > cameraHalfWidth && x < mapColumns * 12 - cameraHalfWidth) {
            cameraX = x;
        } else {
            cameraX = x <= cameraHalfWidth ? cameraHalfWidth : mapColumns * 12 - cameraHalfWidth;
        }

        if (y > cameraHalfHeight && y < mapRows * 12 - cameraHalfHeight) {
            cameraY = y;
        } else {
            cameraY = y <= cameraHalfHeight ? cameraHalfHeight : mapRows * 12 - cameraHalfHeight;
        }

    }

    public static final void centerCamera(int[] pos) {
        centerCamera(pos[0], pos[1]);
    }

    /**
     * Mode 1 snaps to cameraTarget. Mode 2 stores cameraTarget as the goal and falls into mode 3,
     * which eases toward it. The step ramps up to 6 px and is halved within 20 px. Within 2 px it
     * snaps. From 100 toward 150 at full speed the next x is 106.
     */
    public static final void updateCamera() {
        cameraLastX = cameraX;
        cameraLastY = cameraY;
        if (!isPaused) {
            switch (cameraMode) {
                case 1:
                    centerCamera(cameraTarget);
                    break;
                case 2:
                    cameraGoalX = cameraTarget[0];
                    cameraGoalY = cameraTarget[1];
                    // falls through
                case 3:
                    if (cameraSpeed < 6) {
                        cameraSpeed++;
                    }

                    cameraSpeedDivisor = 1;
                    if ((cameraX - cameraGoalX < 0 ? -(cameraX - cameraGoalX) : cameraX - cameraGoalX) <= 2) {
                        cameraNextX = cameraGoalX;
                    } else {
                        if ((cameraX - cameraGoalX < 0 ? -(cameraX - cameraGoalX) : cameraX - cameraGoalX) <= 20) {
                            cameraSpeedDivisor = 2;
                        }

                        // The division of the difference by its absolute value is just its sign,
                        // plus or minus 1.
                        cameraNextX = cameraX - cameraSpeed / cameraSpeedDivisor * ((cameraX - cameraGoalX) / (cameraX - cameraGoalX < 0 ? -(cameraX - cameraGoalX) : cameraX - cameraGoalX));
                    }

                    cameraSpeedDivisor = 1;
                    if ((cameraY - cameraGoalY < 0 ? -(cameraY - cameraGoalY) : cameraY - cameraGoalY) <= 2) {
                        cameraNextY = cameraGoalY;
                    } else {
                        if ((cameraY - cameraGoalY < 0 ? -(cameraY - cameraGoalY) : cameraY - cameraGoalY) <= 20) {
                            cameraSpeedDivisor = 2;
                        }

                        cameraNextY = cameraY - cameraSpeed / cameraSpeedDivisor * ((cameraY - cameraGoalY) / (cameraY - cameraGoalY < 0 ? -(cameraY - cameraGoalY) : cameraY - cameraGoalY));
                    }

                    centerCamera(cameraNextX, cameraNextY);
                    break;
                default:
                    break;
            }

            // Mode 2 ends once the goal is within 2 px on both axes or the clamped position
            // stopped moving.
            if (((cameraNextX - cameraGoalX < 0 ? -(cameraNextX - cameraGoalX) : cameraNextX - cameraGoalX) <= 2 && (cameraNextY - cameraGoalY < 0 ? -(cameraNextY - cameraGoalY) : cameraNextY - cameraGoalY) <= 2 || cameraX == cameraLastX && cameraY == cameraLastY) && cameraMode == 2) {
                cameraMode = 1;
            }
        }

        viewLeft = cameraX - cameraHalfWidth;
        viewTop = cameraY - cameraHalfHeight;
        viewColumn = viewLeft / 12;
        viewRow = viewTop / 12;
        // viewColumnScreenX is screenCenterX - cameraHalfWidth less the sub-cell remainder viewLeft % 12.
        viewColumnScreenX = screenCenterX - (cameraX - viewLeft) - viewLeft % 12;
        viewRowScreenY = screenCenterY - (cameraY - viewTop) - viewTop % 12;
    }

    private static final void drawCellLayer(Graphics g, int index, int layer, int drawX, int drawY, int clipMode, int clipExtra) {
        // each layer holds a 7-bit frame number above the 4-bit tile type
        spriteFrames[0] = (byte) ((mapCells[index] >>> (layer - 1) * 7 + 4 & 127) - 1);
        spriteXs[0] = (short) drawX;
        spriteYs[0] = (short) drawY;
        drawSprite(g, 0, clipMode, clipExtra, 1, 1);
    }

    private static final void drawGroundLayer(Graphics g, int index, int drawX, int drawY, int clipMode, int clipExtra) {
        drawCellLayer(g, index, 4, drawX, drawY, clipMode, clipExtra);
    }

    private static final void drawGroundBelow(Graphics g, int x, int y, int dstX, int dstY, boolean forceDraw) {
        if (y < mapRows - 1) {
            if (y >= mapRows - 2 || forceDraw || (mapCells[(y + 2) * mapColumns + x] & 15) != 1 || x > 0 && (mapCells[(y + 2) * mapColumns + (x - 1)] & 15 & 1) == 0 || x < mapColumns - 1 && (mapCells[(y + 2) * mapColumns + (x + 1)] & 15 & 1) == 0) {
                drawGroundLayer(g, (y + 1) * mapColumns + x, dstX, dstY + 12, 0, 0);
            }
        }

    }

    /**
     * Layer-1 frame drawn two frames tall.
     */
    private static final void drawWallLayer(Graphics g, int index, int drawX, int drawY, int clipMode, int clipExtra) {
        spriteFrames[0] = (byte) ((mapCells[index] >>> 4 & 127) - 1);
        spriteXs[0] = (short) drawX;
        spriteYs[0] = (short) drawY;
        drawSprite(g, 0, clipMode, clipExtra, 1, 2);
    }

    /**
     * door indexes doorFlags. Frames 13 and 14 only apply from door 4 up, and door 3 skips
     * sprite 15.
     */
    private static final void drawDoor(Graphics g, int x, int y, int door) {
        int frame = 14;
        if (!isDoorOpen(door)) {
            frame = 13;
        }

        if (door < 4) {
            int index = isDoorOpen(door) ? 11 : 12;
            spriteFrames[index] = 0;
            spriteXs[index] = (short) x;
            spriteYs[index] = (short) y;
            drawSprite(g, index, 0, 0, 1, 1);
            if (door != 3) {
                spriteFrames[15] = 0;
                spriteXs[15] = (short) x;
                spriteYs[15] = (short) y;
                drawSprite(g, 15, 0, 0, 1, 1);
                return;
            }
        } else {
            spriteFrames[0] = (byte) frame;
            spriteXs[0] = (short) x;
            spriteYs[0] = (short) (y - 12);
            drawSprite(g, 0, 0, 0, 1, 2);
        }

    }

    /**
     * Missing neighbours are -1, whose low bit is 1 in two's complement, so a map edge counts like
     * an odd tile. A missing tile below is set to 1.
     */
    private static final void drawWallOrFence(Graphics g, int x, int y, int gridX, int gridY) {
        int above = -1;
        int below = -1;
        int left = -1;
        int right = -1;
        if (x > 0) {
            left = mapCells[y * mapColumns + (x - 1)] & 15;
        }

        if (x < mapColumns - 1) {
            right = mapCells[y * mapColumns + (x + 1)] & 15;
        }

        if (y > 0) {
            above = mapCells[(y - 1) * mapColumns + x] & 15;
        }

        if (y < mapRows - 1) {
            below = mapCells[(y + 1) * mapColumns + x] & 15;
        }

        int tileIndex = y * mapColumns + x;
        int tileType = mapCells[y * mapColumns + x] & 15;
        if (lastCheatCode != -550272700 && tileType == 1) {
            drawWallLayer(g, tileIndex, gridX, gridY - 12, 0, 0);
        }

        if (below < 0) {
            below = 1;
        }

        int frame = -1;
        int deltaX = 0;
        // Types above 3 draw frame 1 four pixels right for type 5, left otherwise.
        if (tileType > 3) {
            int offset = tileType == 5 ? 4 : -4;
            spriteXs[0] = (short) (gridX + offset);
            spriteYs[0] = (short) (gridY - 12);
            spriteFrames[0] = 1;
            drawSprite(g, 0, 0, 0, 1, 1);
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
                if (y < mapRows && x > 1 && (mapCells[y * mapColumns + (x - 2)] & 15) == 3) {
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
            spriteXs[0] = (short) (gridX + deltaX);
            spriteYs[0] = (short) (gridY - 12);
            spriteFrames[0] = (byte) frame;
            drawSprite(g, 0, 0, 0, 1, 1);
        }

    }
    public static int[] stores = new int[4];
    public static int carryHintTicks = 0;
    public static int jumpLength;
    public static int ringHorseId = -1;
    public static int[][] breedingHorses = new int[3][];
    public static int manureHeap = 0;
    public static boolean isRiding = false;
    public static int foalFrame;

    /**
     * Converts one object's position to screen coordinates and draws the sprite for its kind (obj[3]).
     */
    public static final void drawObject(Graphics graphics, int[] obj, int reserved1, int reserved2) {
        // This converts world to screen coordinates using the anchor (screenCenterX, screenCenterY)
        // and camera (cameraX, cameraY): screenCenterX=120, cameraX=500, obj[0]=520 give screenX 140.
        int screenX = screenCenterX - (cameraX - obj[0]);
        int screenY = screenCenterY - (cameraY - obj[1]);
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
                            spriteFrames[7] = 0;
                            spriteXs[7] = (short) screenX;
                            spriteYs[7] = (short) screenY;
                            drawSprite(graphics, 7, 0, 0, 1, 1);
                            // blinking indicator
                            if (carryHintTicks > 0 && carryHintTicks % 8 > 4) {
                                int leftOffset = 0;
                                // player[13] packs two 7-bit fields, at bits 0..6 and 7..13. Sprite
                                // 48 shows when the upper field is 0 and sprite 45 when the lower
                                // one is 0. When both are 0, they are pushed half a width apart so
                                // they sit side by side instead of overlapping.
                                if ((player[13] >> 7 & 0x7f) == 0) {
                                    if ((player[13] >> 0 & 0x7f) == 0) {
                                        leftOffset = -spriteTable[434] / 2;
                                    }
                                    spriteFrames[48] = 0;
                                    spriteXs[48] = (short) (screenX + leftOffset);
                                    spriteYs[48] = (short) (screenY - spriteTable[12]);
                                    drawSprite(graphics, 48, 0, 0, 1, 1);
                                }
                                if ((player[13] >> 0 & 0x7f) == 0) {
                                    int rightOffset = 0;
                                    if ((player[13] >> 7 & 0x7f) == 0) {
                                        rightOffset = spriteTable[407] / 2;
                                    }
                                    spriteFrames[45] = 0;
                                    spriteXs[45] = (short) (screenX + rightOffset);
                                    spriteYs[45] = (short) (screenY - spriteTable[12]);
                                    drawSprite(graphics, 45, 0, 0, 1, 1);
                                }
                            }
                            // Example: dir 3 with anim 2 selects frame 11.
                            spriteFrames[1] = (byte) (dir + anim * 4);
                            spriteXs[1] = (short) screenX;
                            spriteYs[1] = (short) screenY;
                            drawSprite(graphics, 1, 0, 0, 1, 1);
                            break;
                    }
                    break;
                }
            case 2:
                {
                    if (obj[11] == 6) {
                        int pose = 6;
                        // picks the facing direction from the target's position
                        if (ringHorseId != -1) {
                            int[] target = objectById(obj[12]);
                            int targetX = screenCenterX - (cameraX - target[0]);
                            int targetY = screenCenterY - (cameraY - target[1]);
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
                        spriteFrames[7] = 0;
                        spriteXs[7] = (short) screenX;
                        spriteYs[7] = (short) screenY;
                        drawSprite(graphics, 7, 0, 0, 1, 1);
                        spriteFrames[8] = (byte) pose;
                        spriteXs[8] = (short) screenX;
                        spriteYs[8] = (short) screenY;
                        drawSprite(graphics, 8, 0, 0, 1, 1);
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
                    spriteFrames[7] = 0;
                    spriteXs[7] = (short) screenX;
                    spriteYs[7] = (short) screenY;
                    drawSprite(graphics, 7, 0, 0, 1, 1);
                    spriteFrames[spriteId] = (byte) (dir + anim * 4);
                    spriteXs[spriteId] = (short) screenX;
                    spriteYs[spriteId] = (short) screenY;
                    drawSprite(graphics, spriteId, 0, 0, 1, 1);
                    break;
                }
            case 3:
                // For this type obj[4] is the sprite id and obj[7] its frame. The id must be below
                // 71, the size of the sprite arrays.
                spriteFrames[obj[4]] = (byte) obj[7];
                spriteXs[obj[4]] = (short) screenX;
                spriteYs[obj[4]] = (short) screenY;
                drawSprite(graphics, obj[4], 0, 0, 1, 1);
                break;
            case 4:
                if (player[11] == 2) {
                    if (obj[4] == 46) {
                        // finds the slot number from the x coordinate
                        int slot;
                        // Java division truncates toward zero, so x/12 of 9 gives (9-10)/2 = 0 and
                        // lands in slot 0, while 8 gives -1 and is rejected. x=264 gives 22-10=12,
                        // which is slot 6. Bit 17 of boxes[slot][1] must be set for anything to be
                        // drawn.
                        if ((slot = (obj[0] / 12 - 10) / 2) >= 0 && slot < boxes.length && (boxes[slot][1] >> 17 & 1) == 1) {
                            // Slot 0 also gets an extra copy of sprite 46, 24 px to the left.
                            if (slot == 0) {
                                spriteXs[46] = (short) (screenX - 24);
                                spriteYs[46] = (short) screenY;
                                drawSprite(graphics, 46, 0, 0, 1, 1);
                            }
                            spriteXs[46] = (short) screenX;
                            spriteYs[46] = (short) screenY;
                            drawSprite(graphics, 46, 0, 0, 1, 1);
                            // The 7-bit field in bits 9..15 is divided by 14, rounding up: 0 gives
                            // 0, 1..14 give 1, 15 gives 2, and 127 gives 10.
                            spriteFrames[43] = (byte) (((boxes[slot][1] >> 9 & 0x7f) + 13) / 14);
                            spriteXs[43] = (short) (screenX + -(spriteTable[389] + 2));
                            spriteYs[43] = (short) (screenY - 24);
                            drawSprite(graphics, 43, 0, 0, 1, 1);
                            // Same rounding as above, applied to the field in bits 0..6.
                            spriteFrames[45] = (byte) (((boxes[slot][1] >> 0 & 0x7f) + 13) / 14);
                            spriteXs[45] = (short) (screenX + -spriteTable[407]);
                            spriteYs[45] = (short) (screenY - 12);
                            drawSprite(graphics, 45, 0, 0, 1, 1);
                            int iconX = screenX + (spriteTable[418] - spriteTable[119]);
                            int iconY = screenY + (spriteTable[419] + spriteTable[417] - spriteTable[120]);
                            // Sprite 14 is drawn only when bit 16 is clear and markerOccupants for
                            // this slot's entry is non-negative. Otherwise sprite 13 is drawn.
                            if ((boxes[slot][1] >> 16 & 1) != 1 && markerOccupants[boxes[slot][0]] >= 0) {
                                spriteXs[14] = (short) iconX;
                                spriteYs[14] = (short) iconY;
                                drawSprite(graphics, 14, 0, 0, 1, 1);
                            } else {
                                spriteXs[13] = (short) iconX;
                                spriteYs[13] = (short) iconY;
                                drawSprite(graphics, 13, 0, 0, 1, 1);
                            }
                            // Near the right edge, the icon of the next slot is drawn 24 px
                            // further right. The ++slot < 10 test means row 10 of boxes is never
                            // read here. The break leaves the whole switch, so the shared draw at
                            // the bottom is skipped.
                            if (screenX >= screenWidth - 24 && ++slot < 10 && (boxes[slot][1] >> 17 & 1) == 1) {
                                iconX += 24;
                                if (markerOccupants[boxes[slot][0]] >= 0 && (boxes[slot][1] >> 16 & 1) != 1) {
                                    spriteXs[14] = (short) iconX;
                                    spriteYs[14] = (short) iconY;
                                    drawSprite(graphics, 14, 0, 0, 1, 1);
                                    break;
                                }
                                spriteXs[13] = (short) iconX;
                                spriteYs[13] = (short) iconY;
                                drawSprite(graphics, 13, 0, 0, 1, 1);
                            }
                        }
                        break;
                    }
                } else if (player[11] == 4) {
                    spriteFrames[obj[4]] = 0;
                    if (obj[4] == 43) {
                        int remaining = stores[1];
                        // offsetX starts one width to the left, so the first icon lands at
                        // screenX.
                        int offsetX = -spriteTable[389];
                        // Five icons each take a 200-unit chunk of stores[1]. A chunk of 200 or more
                        // gives level 3, above 100 gives 2, and 2..99 gives 1. Exactly 100 or 1
                        // gives 0. For example, stores[1]=450 gives 3, 3, 1, 0, 0.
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
                            offsetX += spriteTable[389];
                            spriteFrames[obj[4]] = (byte) level;
                            spriteXs[obj[4]] = (short) (screenX + offsetX);
                            spriteYs[obj[4]] = (short) screenY;
                            drawSprite(graphics, obj[4], 0, 0, 1, 1);
                        }
                        break;
                    }
                    if (obj[4] == 48) {
                        if (stores[2] > 0) {
                            for (int n = 0; n < 10; n++) {
                                // One sprite is drawn per started 100 of stores[2], at most 10, in two
                                // columns with rows half a sprite high. For example, stores[2]=250
                                // draws 3. Setting n = 10 ends the loop early.
                                if (n * 100 < stores[2]) {
                                    short shiftX = n % 2 == 1 ? spriteTable[434] : 0;
                                    int shiftY = n / 2 * (spriteTable[435] / 2);
                                    spriteXs[obj[4]] = (short) (screenX + shiftX);
                                    spriteYs[obj[4]] = (short) (screenY + shiftY);
                                    drawSprite(graphics, obj[4], 0, 0, 1, 1);
                                } else {
                                    n = 10;
                                }
                            }
                            // This break skips the shared draw below. When stores[2] is 0 or less,
                            // control falls through and draws once with frame obj[5].
                            break;
                        }
                    } else if (obj[4] == 47) {
                        if (stores[3] > 0) {
                            for (int n = 0; n < 10; n++) {
                                // Same layout as the stores[2] stack, but odd entries shift left
                                // instead of right.
                                if (n * 100 < stores[3]) {
                                    int shiftX = n % 2 == 1 ? -spriteTable[425] : 0;
                                    int shiftY = n / 2 * (spriteTable[426] / 2);
                                    spriteXs[obj[4]] = (short) (screenX + shiftX);
                                    spriteYs[obj[4]] = (short) (screenY + shiftY);
                                    drawSprite(graphics, obj[4], 0, 0, 1, 1);
                                } else {
                                    n = 10;
                                }
                            }
                            break;
                        }
                    } else if (obj[4] == 44) {
                        if (stores[0] == 0) {
                            frame = 0;
                        } else {
                            // 0 gives frame 0, 1..500 give 1, and 501..1001 give 2.
                            frame = stores[0] / 501 + 1;
                        }
                    } else if (obj[4] == 45) {
                        int amount;
                        // The thresholds match the stores[1] icons: exactly 100 or 1 gives frame 0.
                        if ((amount = stores[0]) >= 200) {
                            frame = 3;
                        } else if (amount > 100) {
                            frame = 2;
                        } else if (amount < 100 && amount > 1) {
                            frame = 1;
                        } else {
                            frame = 0;
                        }
                    }
                } else if (player[11] == 5) {
                    if (obj[4] == 45) {
                        int value;
                        // The lower 7-bit field of boxes[10][1] is used. A value of exactly 26 gives
                        // frame 0, as do 0 and 1.
                        if ((value = boxes[10][1] >> 0 & 0x7f) > 40) {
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
                        if ((value = boxes[10][1] >> 9 & 0x7f) > 40) {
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
                    if (manureHeap == 0) {
                        frame = 0;
                    } else {
                        // Same scale as stores[0] above: 0 gives 0, and each further 501 adds one
                        // frame.
                        frame = manureHeap / 501 + 1;
                    }
                }
                spriteFrames[obj[4]] = (byte) frame;
                spriteXs[obj[4]] = (short) screenX;
                spriteYs[obj[4]] = (short) screenY;
                drawSprite(graphics, obj[4], 0, 0, 1, 1);
                break;
            case 5:
                {
                    // The low 3 bits of obj[26] pick a block of 7 sprites starting at 19 + 7 *
                    // variant, so variant 2 starts at 33. The first four are standing frames, one
                    // per direction 0..3. The next three are moving frames.
                    int baseSprite = (obj[26] >> 0 & 7) * 7 + 19;
                    if (obj[13] != 1) {
                        spriteFrames[7] = 0;
                        int halfW = spriteTable[65] / 2;
                        int halfH = spriteTable[66] / 2;
                        // draws the shadow three times, placed by direction
                        if (dir != 2 && dir != 0) {
                            if (dir == 3) {
                                spriteXs[7] = (short) (screenX - halfW + 1);
                                spriteYs[7] = (short) screenY;
                                drawSprite(graphics, 7, 0, 0, 1, 1);
                                spriteXs[7] = (short) (screenX + halfW - 3);
                                spriteYs[7] = (short) screenY;
                                drawSprite(graphics, 7, 0, 0, 1, 1);
                                spriteXs[7] = (short) (screenX + 2 * halfW + 1);
                                spriteYs[7] = (short) screenY;
                                drawSprite(graphics, 7, 0, 0, 1, 1);
                            } else {
                                spriteXs[7] = (short) (screenX - 2 * halfW - 2);
                                spriteYs[7] = (short) screenY;
                                drawSprite(graphics, 7, 0, 0, 1, 1);
                                spriteXs[7] = (short) (screenX - halfW + 2);
                                spriteYs[7] = (short) screenY;
                                drawSprite(graphics, 7, 0, 0, 1, 1);
                                spriteXs[7] = (short) (screenX + halfW - 2);
                                spriteYs[7] = (short) screenY;
                                drawSprite(graphics, 7, 0, 0, 1, 1);
                            }
                        } else {
                            spriteXs[7] = (short) screenX;
                            spriteYs[7] = (short) (screenY - 3 * halfH);
                            drawSprite(graphics, 7, 0, 0, 1, 1);
                            spriteXs[7] = (short) screenX;
                            spriteYs[7] = (short) (screenY - 2 * halfH);
                            drawSprite(graphics, 7, 0, 0, 1, 1);
                            spriteXs[7] = (short) screenX;
                            spriteYs[7] = (short) (screenY - halfH);
                            drawSprite(graphics, 7, 0, 0, 1, 1);
                        }
                        if (obj[23] != 0 && obj[9] != 1) {
                            // jumpLength / 4 must be nonzero (jumpLength >= 4), or the division throws
                            // ArithmeticException. jumpProgress in 0..jumpLength-1 gives phase 0..3. For
                            // example, jumpLength=40 and jumpProgress=25 give step 10 and phase 2.
                            int step = jumpLength / 4;
                            int phase = jumpProgress / step;
                            // Moving frames exist for only three directions. Directions 2 and 3
                            // shift down by one, so dir 0 uses block+4, dirs 1 and 2 both use
                            // block+5, and dir 3 uses block+6.
                            if (dir > 1) {
                                dir--;
                            }
                            spriteFrames[baseSprite + dir + 4] = (byte) phase;
                            spriteXs[baseSprite + dir + 4] = (short) screenX;
                            spriteYs[baseSprite + dir + 4] = (short) screenY;
                            drawSprite(graphics, baseSprite + dir + 4, 0, 0, 1, 1);
                        } else {
                            spriteFrames[baseSprite + dir] = (byte) obj[10];
                            spriteXs[baseSprite + dir] = (short) screenX;
                            spriteYs[baseSprite + dir] = (short) screenY;
                            drawSprite(graphics, baseSprite + dir, 0, 0, 1, 1);
                        }
                        switch (obj[6]) {
                            case 5:
                                {
                                    int[] rider;
                                    // The rider bobs in step with the mount's moving phase:
                                    // offsets of 0, -3, -6 and -1 px.
                                    if ((rider = objects[player[12]])[23] != 0) {
                                        int step = jumpLength / 4;
                                        int phase;
                                        switch (phase = jumpProgress / step) {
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
                                        spriteFrames[2] = (byte) (phase + 1);
                                        spriteXs[2] = (short) screenX;
                                        spriteYs[2] = (short) screenY;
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
                                        spriteFrames[2] = 0;
                                        spriteXs[2] = (short) screenX;
                                        spriteYs[2] = (short) screenY;
                                    }
                                    drawSprite(graphics, 2, 0, 0, 1, 1);
                                    break;
                                }
                            default:
                                break;
                        }
                    } else if (breedingHorses[2] != null) {
                        int sprite = (breedingHorses[2][26] >> 0 & 7) + 16;
                        // foalFrame cycles through 0, 1, 2 and advances only on draws where randomInt(10)
                        // returns 0.
                        if (randomInt(10) == 0) {
                            foalFrame++;
                            if (foalFrame > 2) {
                                foalFrame = 0;
                            }
                        }
                        spriteFrames[sprite] = (byte) foalFrame;
                        spriteXs[sprite] = (short) screenX;
                        spriteYs[sprite] = (short) screenY;
                        drawSprite(graphics, sprite, 0, 0, 1, 1);
                    }
                    // choose the status icon
                    int status = -1;
                    // Later checks override earlier ones, so a low value for index 1 wins over the
                    // rest. Any obj[15] case listed below overrides all of them.
                    if (HorseCanvas.stat(obj, 3) < 30) {
                        status = 2;
                    }
                    if (HorseCanvas.stat(obj, 6) < 30) {
                        status = 6;
                    }
                    if (HorseCanvas.stat(obj, 0) < 20) {
                        status = 7;
                    }
                    if (HorseCanvas.stat(obj, 1) < 20) {
                        status = 8;
                    }
                    switch (obj[15]) {
                        case HorseCanvas.TRAINING:
                            status = 3;
                            break;
                        case HorseCanvas.GRAZING:
                            status = 0;
                            break;
                        case 16:
                            status = 1;
                            break;
                        case 18:
                            status = 5;
                            break;
                        case HorseCanvas.WALKING:
                            status = 4;
                            break;
                        default:
                            break;
                    }
                    if (status != -1) {
                        // spriteTable holds 9 entries per sprite. Entry 3 of this sprite's row lifts the
                        // icon above the body.
                        int lift = spriteTable[(baseSprite + dir) * 9 + 3];
                        if (obj[23] != 0) {
                            lift = spriteTable[(baseSprite + dir) * 9 + 3] + spriteTable[48];
                            int step = jumpLength / 4;
                            int phase;
                            // The same bob offsets as the rider, added to the lift so the icon
                            // follows the mount.
                            switch (phase = jumpProgress / step) {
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
                        // When isRiding is set, tile occlusion is not checked and the icon is raised 3
                        // px.
                        if (isRiding) {
                            lift += 3;
                        } else {
                            tileX = obj[0] / 12;
                            tileY = (obj[1] - lift) / 12;
                        }
                        // the icon is not drawn when a tile of another area covers its position
                        if (!isRiding && tileY <= 7 && tileY > 0 && (mapCells[tileY * mapColumns + tileX] >>> 18 & 0x7f) > 0
                                && cameraTarget[11] != (mapCells[tileY * mapColumns + tileX] >>> 18 & 0x7f)) {
                            break;
                        }
                        spriteFrames[5] = (byte) status;
                        spriteXs[5] = (short) screenX;
                        spriteYs[5] = (short) (screenY - lift);
                        drawSprite(graphics, 5, 0, 0, 1, 1);
                    }
                    break;
                }
            default:
                break;
        }
        // debug mode: an X on the target point
        if (player[6] == 3) {
            graphics.setColor(255);
            // obj[24] packs x in the upper 16 bits and y in the lower 16. The colour 255 is pure
            // blue, and each stroke spans 20 px.
            int markX = screenCenterX - (cameraX - (obj[24] >> 16));
            int markY = screenCenterY - (cameraY - (obj[24] & 0xffff));
            graphics.drawLine(markX - 10, markY - 10, markX + 10, markY + 10);
            graphics.drawLine(markX - 10, markY + 10, markX + 10, markY - 10);
        }
    }
    public static int shopItemTexts[] = {356, 353, 357, 355};
    public static int laneObstacleSprites[] = {49, 49, 64, 67};
    public static int sideObjectSprites[] = {50, 52, 54, 55, 56, 58, 50, 52, 54, 55, 56, 58, 59, 66};
    public static final int outerGroundTiles[] = {0, 6, 28, 29};
    public static int g_2[][] = new int[4][10];
    public static int ringSpotMarker = -1;
    public static int aC = -1;
    public static int t[] = new int[11];
    public static int breedingWeek = -1;
    public static boolean foalNamed = false;
    public static int marketHorses[][] = new int[5][];
    public static short d_4[] = new short[180];
    public static String messageTexts[] = new String[5];
    public static int messageTextIds[] = new int[5];
    public static int messageWeeks[] = new int[5];
    public static int messageHorseIds[] = new int[5];
    public static boolean hasNewMessages;
    public static int offers[][] = new int[3][8];
    public static int chosenOffer = -1;
    public static int jobOffer = -1;
    public static int al = -1;
    public static int jobHorse[] = null;
    public static int o_2;
    public static int cheatCodeSlots[] = new int[8];
    public static int nextCheatSlot;
    public static int ranchValue;
    public static int trackCells[] = null;
    public static int trackColumns;
    public static int trackCenterColumn = 0;
    public static int eventCooldown = 5;
    public static int fameDaysLeft = 0;
    public static int famePayPerDay = 0;
    public static Thread loaderThread;
    public static int medals[][] = new int[10][3];
    public static int boughtItems[][] = new int[10][4];
    public static int ticksPerFrame = 1;
    public static boolean atRanchGate = false;
    public static int trailStart = 0;
    public static boolean gameLoaded = false;
    public static boolean randomEventsOff = false;
    public static boolean t_3 = false;

    // Feeds a key press into the rolling code history and applies a matching cheat code.
    public static final void enterCheatKey(int key) {
        // An unmapped key still advances nextCheatSlot and resets one slot, because the switch
        // below returns only after this.
        nextCheatSlot = (nextCheatSlot + 1) % 8;
        // Slots are reset one per key press in turn, so each holds a sequence that starts at a
        // different press, and a code can match whatever keys came before it.
        cheatCodeSlots[nextCheatSlot] = 889855;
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
            cheatCodeSlots[i] = ((cheatCodeSlots[i] << 4) ^ code) & 0xDFFFFFFF;
            int horses[][];
            switch (cheatCodeSlots[i]) {
                case -751691680:
                    tickCount += 600;
                    break;
                case -751691679:
                    tickCount += 1200;
                    break;
                case -751691678:
                    tickCount += 3000;
                    break;
                case -751691677:
                    tickCount += 6000;
                    break;
                case -751691676:
                    tickCount += 12000;
                    break;
                case -751691675:
                    tickCount += 30000;
                    break;
                case -751691674:
                    tickCount += 60000;
                    break;
                case -751691673:
                    tickCount += 120000;
                    break;
                case -751691672:
                    tickCount += 300000;
                    break;
                case -751478999:
                    player[1] -= 24;
                    break;
                case -751478998:
                    player[1] += 24;
                    break;
                case -751478997:
                    player[0] -= 24;
                    break;
                case -751478996:
                    player[0] += 24;
                    break;
                case -550301341:
                    addMoney(1999999);
                    break;
                case -550279648:
                    ticksPerFrame = 1;
                    break;
                case -550279647:
                    ticksPerFrame = 2;
                    break;
                case -550279646:
                    ticksPerFrame = 3;
                    break;
                case -550279645:
                    ticksPerFrame = 4;
                    break;
                case -550279644:
                    ticksPerFrame = 5;
                    break;
                case -550279643:
                    ticksPerFrame = 8;
                    break;
                case -550279642:
                    ticksPerFrame = 16;
                    break;
                case -550279641:
                    ticksPerFrame = 32;
                    break;
                case -550279640:
                    ticksPerFrame = 64;
                    break;
                // This code does nothing but get recorded in lastCheatCode and reset the slots.
                case -550272700:
                    break;
                case 286421842:
                    if ((horses = findObjects(5, 9999, -1, true)) != null) {
                        for (int horse = 0; horse < horses.length; horse++) {
                            for (int stat = 0; stat < 7; stat++) {
                                HorseCanvas.setStat(horses[horse], stat, 15);
                            }
                        }
                    }
                    break;
                case 323311142:
                    spendMoney(123456789);
                    break;
                case 357725010:
                    if ((horses = findObjects(5, 9999, -1, false)) != null) {
                        for (int horse = 0; horse < horses.length; horse++) {
                            for (int stat = 0; stat < 7; stat++) {
                                HorseCanvas.setStat(horses[horse], stat, 99);
                            }
                        }
                    }
                    break;
                case 373507190:
                    if ((horses = findObjects(5, 9999, -1, false)) != null) {
                        for (int horse = 0; horse < horses.length; horse++) {
                            for (int skill = 0; skill < 10; skill++) {
                                HorseCanvas.setSkill(horses[horse], skill, 99);
                            }
                        }
                    }
                    break;
                case 1144276056:
                    if ((horses = findObjects(5, 9999, -1, false)) != null) {
                        for (int horse = 0; horse < horses.length; horse++) {
                            for (int skill = 0; skill < 10; skill++) {
                                HorseCanvas.setSkill(horses[horse], skill, 0);
                            }
                        }
                    }
                    break;
                default:
                    // No match in this slot, so the next one is tried.
                    continue;
            }
            // On a match, lastCheatCode records the code and every slot is reset so the same keys
            // cannot fire again; only the first matching slot acts.
            lastCheatCode = cheatCodeSlots[i];
            for (int k = 0; k < 8; k++) cheatCodeSlots[k] = 889855;
            return;
        }
    }

    public static final void resetMoneyAndValue() {
        // Starting balance; updateHighScore() measures gain from this 1000.
        money = 1000;
        ranchValue = 0;
    }

    public static final void ensureHighScore() {
        // highScores is filled from storage only while it is null; a missing record leaves a
        // single score of 0.
        if (highScores == null) loadHighScore();
        if (highScores == null) {
            highScores = new int[1];
            for (int i = 0; i < 1; i++) highScores[i] = 0;
        }
    }

    public static final void updateHighScore() {
        ensureHighScore();
        // ranchValue counts the gain over the 1000 that resetMoneyAndValue() starts with. Example:
        // money of 1500, two objects worth 200 and 300 and one flagged boxes row give 11000.
        ranchValue = money - 1000;
        // Objects of type 5 count unless they are jobHorse or their [18] is 98 or more.
        for (int j = 0; j < 180; j++) if (objects[j] != null && objects[j][3] == 5) {
            if (jobHorse == null || objects[j] != jobHorse) {
                if (objects[j][18] < 98) {
                    // HorseCanvas.updateHorseValue runs first, so [21] is read after its changes.
                    HorseCanvas.updateHorseValue(objects[j]);
                    if (objects[j][21] > bestHorseValue) {
                        bestHorseName = horseName(objects[j]);
                        bestHorseValue = objects[j][21];
                        bestHorsePrice = objects[j][32];
                    }
                    ranchValue += objects[j][21];
                }
            }
        }
        // Each of rows 0 to 9 with bit 17 of [1] set adds 10000.
        for (int j = 0; j < 10; j++) if (((boxes[j][1] >> 17) & 1) != 0) ranchValue += 10000;
        for (int j = 0; j < 1; j++) {
            // The record is saved only when the new total beats the stored one.
            if (highScores[j] < ranchValue) {
                for (int k = 0; k > j; k--) highScores[k] = highScores[k-1];
                highScores[j] = ranchValue;
                saveHighScore();
                return;
            }
        }
    }

    public static final void addMoney(int amount) {
        money += amount;
    }

    public static final boolean canPay(int amount) {
        // Spending exactly the whole balance is allowed.
        if (money - amount < 0) return false;
        return true;
    }

    public static final void spendMoney(int amount) {
        // Does not check the balance; canPay() does that separately.
        money -= amount;
    }

    // Stores the high score record.
    public static final void saveHighScore() {
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        try {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            for (int i = 0; i < 1; i++) dos.writeInt(highScores[i]);
            dos.writeUTF(bestHorseName);
            dos.writeInt(bestHorseValue);
            dos.writeInt(bestHorsePrice);
            // The field order must match what loadHighScore() reads.
            writeStorage(bos.toByteArray(), 3);
        } catch (Exception e) {
        } finally {
            try {
                bos.close();
                dos.close();
            } catch (Exception e) {}
        }
    }

    // Loads the high score record, if one exists.
    public static final void loadHighScore() {
        try {
            // Leaves highScores as is when storageExists(3) is false; ensureHighScore() fills in 0.
            if (!storageExists(3)) return;
            byte data[];
            if ((data = readStorage(3)).length >= 1) {
                ByteArrayInputStream bis = null;
                DataInputStream dis = null;
                try {
                    bis = new ByteArrayInputStream(data);
                    dis = new DataInputStream(bis);
                    if (highScores == null) highScores = new int[1];
                    for (int i = 0; i < 1; i++) highScores[i] = dis.readInt();
                    bestHorseName = dis.readUTF();
                    bestHorseValue = dis.readInt();
                    // A read that fails partway keeps the fields already read.
                    bestHorsePrice = dis.readInt();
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

    public static final void writeArray(DataOutputStream out, int values[], int n) throws Exception {
        // Writes only the first n entries; the matching reader zeroes any beyond.
        for (int i = 0; i < n; i++) out.writeInt(values[i]);
    }

    // Reads n ints and zeroes the rest of the array.
    public static final void readArray(DataInputStream in, int values[], int n) throws Exception {
        for (int i = 0; i < n; i++) values[i] = in.readInt();
        if (n < values.length) for (int i = n; i < values.length; i++) values[i] = 0;
    }

    public static final void writeArray(DataOutputStream out, short values[]) throws Exception {
        for (int i = 0; i < values.length; i++) out.writeShort(values[i]);
    }

    public static final void readArray(DataInputStream in, short values[]) throws Exception {
        for (int i = 0; i < values.length; i++) values[i] = in.readShort();
    }

    public static final void writeArray(DataOutputStream out, byte values[]) throws Exception {
        for (int i = 0; i < values.length; i++) out.writeByte(values[i]);
    }

    public static final void readArray(DataInputStream in, byte values[]) throws Exception {
        for (int i = 0; i < values.length; i++) values[i] = in.readByte();
    }

    // Saves the game state; runs of unsaved objects are stored as a single count.
    public static final void saveGame() {
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        try {
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            for (int i = 0; i < 180; i++) {
                int obj[] = objects[i];
                if (obj != null && (obj[3] == 1 || obj[3] == 2 || obj[3] == 5 || obj[3] == 3)) {
                    dos.writeShort(0);
                    // Objects of these types must hold at least 40 ints; only the first 40 are
                    // kept.
                    writeArray(dos, obj, 40);
                } else {
                    // The count is at least 1 because slot i itself failed the test, so it never
                    // collides with the 0 marker.
                    int count = 0;
                    for (int j = i; j < 180; j++) {
                        obj = objects[j];
                        if (obj == null || (obj[3] != 1 && obj[3] != 2 && obj[3] != 5 && obj[3] != 3)) count++;
                        else break;
                    }
                    // Example: slots 10 to 14 unstored and 15 stored write 5, then 0 and slot 15;
                    // i jumps from 10 to 14 and the loop moves it to 15.
                    i += count - 1;
                    dos.writeShort(count);
                }
            }
            // From here on, the order and sizes must match exactly what loadGame() reads back.
            writeArray(dos, d_4);
            for (int i = 0; i < boxes.length; i++) writeArray(dos, boxes[i], 2);
            for (int i = 0; i < offers.length; i++) writeArray(dos, offers[i], 8);
            dos.writeInt(chosenOffer);
            dos.writeInt(jobOffer);
            dos.writeInt(al);
            writeArray(dos, stores, 4);
            dos.writeInt(manureHeap);
            dos.writeInt(tickCount);
            dos.writeInt(money);
            dos.writeInt(aC);
            dos.writeInt(ringHorseId);
            dos.writeInt(ringSpotMarker);
            dos.writeInt(breedingWeek);
            writeArray(dos, t, 11);
            for (int i = 0; i < 3; i++) {
                // Linked objects are saved as ids from objectId(), with -1 for none.
                if (breedingHorses[i] != null) dos.writeInt(objectId(breedingHorses[i]));
                else dos.writeInt(-1);
            }
            dos.writeBoolean(foalNamed);
            for (int i = 0; i < 5; i++) {
                if (marketHorses[i] != null) dos.writeInt(objectId(marketHorses[i]));
                else dos.writeInt(-1);
            }
            dos.writeBoolean(atRanchGate);
            dos.writeInt(trailStart);
            dos.writeInt(chosenHorse);
            writeArray(dos, shopDisciplines, shopDisciplines.length);
            for (int y = 0; y < medals.length; y++) writeArray(dos, medals[y], 3);
            for (int y = 0; y < boughtItems.length; y++) writeArray(dos, boughtItems[y], 4);
            dos.writeBoolean(randomEventsOff);
            dos.writeBoolean(t_3);
            dos.writeInt(o_2);
            dos.writeInt(eventCooldown);
            dos.writeInt(fameDaysLeft);
            dos.writeInt(famePayPerDay);
            writeArray(dos, messageTextIds, 5);
            writeArray(dos, messageHorseIds, 5);
            writeArray(dos, messageWeeks, 5);
            dos.writeBoolean(hasNewMessages);
            // No length is written for markerOccupants or usedNames; loading needs the same sizes.
            writeArray(dos, markerOccupants, markerOccupants.length);
            writeArray(dos, usedNames);
            for (int i = 0; i < 3; i++) dos.writeLong(packedCounters[i]);
            dos.writeInt(jumpLength);
            dos.writeInt(jumpProgress);
            for (int i = 0; i < 4; i++) writeArray(dos, g_2[i], 10);
            writeStorage(bos.toByteArray(), 2);
        } catch (Exception e) {
            doAction(21, 4, 59, 99);
        } finally {
            try {
                bos.close();
                dos.close();
            } catch (Exception e) {}
        }
    }

    // Loads the game state written by saveGame().
    public static final void loadGame() {
        try {
            byte data[];
            if ((data = readStorage(2)).length >= 1) {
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
                            objects[i] = new int[40];
                            readArray(dis, objects[i], 40);
                            // A loaded object of type 1 becomes player again.
                            if (objects[i][3] == 1) player = objects[i];
                        } else {
                            for (int j = 0; j < run; j++) {
                                // Skipped slots become 4-int placeholders of type 0, not null, so
                                // code reading them after a load must not index past [3].
                                objects[i + j] = new int[4];
                                objects[i + j][3] = 0;
                            }
                            // With the loop's own increment, this moves i to the first slot after
                            // the run.
                            i += run - 1;
                        }
                    }
                    readArray(dis, d_4);
                    for (int i = 0; i < boxes.length; i++) readArray(dis, boxes[i], 2);
                    for (int i = 0; i < offers.length; i++) readArray(dis, offers[i], 8);
                    chosenOffer = dis.readInt();
                    jobOffer = dis.readInt();
                    al = dis.readInt();
                    // jobHorse is rebuilt from an index into objects, so this needs the object
                    // table, offers and chosenOffer already restored.
                    if (chosenOffer != -1 && offers[chosenOffer][3] >= 0) jobHorse = objects[offers[chosenOffer][3]];
                    readArray(dis, stores, 4);
                    manureHeap = dis.readInt();
                    tickCount = dis.readInt();
                    money = dis.readInt();
                    aC = dis.readInt();
                    ringHorseId = dis.readInt();
                    ringSpotMarker = dis.readInt();
                    breedingWeek = dis.readInt();
                    readArray(dis, t, 11);
                    for (int i = 0; i < 3; i++) {
                        int id;
                        if ((id = dis.readInt()) == -1) breedingHorses[i] = null;
                        else breedingHorses[i] = objectById(id);
                    }
                    foalNamed = dis.readBoolean();
                    for (int i = 0; i < 5; i++) {
                        int id;
                        if ((id = dis.readInt()) == -1) marketHorses[i] = null;
                        else marketHorses[i] = objectById(id);
                    }
                    atRanchGate = dis.readBoolean();
                    trailStart = dis.readInt();
                    chosenHorse = dis.readInt();
                    readArray(dis, shopDisciplines, shopDisciplines.length);
                    for (int y = 0; y < medals.length; y++) readArray(dis, medals[y], 3);
                    for (int y = 0; y < boughtItems.length; y++) readArray(dis, boughtItems[y], 4);
                    randomEventsOff = dis.readBoolean();
                    t_3 = dis.readBoolean();
                    o_2 = dis.readInt();
                    eventCooldown = dis.readInt();
                    fameDaysLeft = dis.readInt();
                    famePayPerDay = dis.readInt();
                    // Set only once loading gets this far.
                    gameLoaded = true;
                    readArray(dis, messageTextIds, 5);
                    readArray(dis, messageHorseIds, 5);
                    readArray(dis, messageWeeks, 5);
                    hasNewMessages = dis.readBoolean();
                    // messageTexts is not saved; it is rebuilt from messageTextIds and
                    // messageHorseIds, which must be read first.
                    for (int i = 0; i < 5; i++) {
                        if (messageTextIds[i] != -1) {
                            messageTexts[i] = text(messageTextIds[i]);
                            if (messageTextIds[i] == 144 && messageHorseIds[i] >= 0) {
                                messageTexts[i] = replacePlaceholder(messageTexts[i], "<horse>", horseName(objectById(messageHorseIds[i])));
                            }
                        }
                    }
                    readArray(dis, markerOccupants, markerOccupants.length);
                    readArray(dis, usedNames);
                    for (int i = 0; i < 3; i++) packedCounters[i] = dis.readLong();
                    jumpLength = dis.readInt();
                    jumpProgress = dis.readInt();
                    for (int i = 0; i < 4; i++) readArray(dis, g_2[i], 10);
                } catch (Exception e) {
                    // A failed read keeps the fields already loaded.
                    doAction(21, 4, 57, 99);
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
    public static final void placeTrackObjects(int row) {
        for (int col = 0; col < trackColumns; col++) {
            int kind = -1, extra = -1;
            if (col == trackCenterColumn) {
                // Column trackCenterColumn gets an entry only on row 0 and only while rows 1 to 5
                // below it are empty in bits 8 to 15, so trackCells needs at least six rows.
                if (row == 0 && randomInt(100) < 10 && (trackCells[col + trackColumns]>>8&0xFF) == 0 && (trackCells[col + 2*trackColumns]>>8&0xFF) == 0
                        && (trackCells[col + 3*trackColumns]>>8&0xFF) == 0 && (trackCells[col + 4*trackColumns]>>8&0xFF) == 0
                        && (trackCells[col + 5*trackColumns]>>8&0xFF) == 0) {
                    kind = randomInt(laneObstacleSprites.length-1);
                    extra = randomInt(24);
                }
            } else if (col != trackCenterColumn-1 && col != trackCenterColumn+1 && randomInt(100) < 20) {
                kind = randomInt(sideObjectSprites.length-1);
            }
            if (kind != -1) {
                // Bits 8 to 15 hold kind + 1 so that 0 means empty; other bits stay. Example: cell
                // 0x05 with kind 2 becomes 0x0305.
                trackCells[row*trackColumns+col] = (trackCells[row*trackColumns+col] & ~0xFF00) | (((kind+1)&0xFF)<<8);
                if (extra != -1) {
                    // Bits 16 to 23 take extra; with extra 7 the cell above becomes 0x070305.
                    trackCells[row*trackColumns+col] = (trackCells[row*trackColumns+col] & ~0xFF0000) | ((extra & 0xFF) << 16);
                }
            }
        }
    }
    public static int I_2 = -1;
    public static int entranceX;
    public static int entranceY;
    public static int playerStartX;
    public static int playerStartY;
    public static int ridingSpot1X;
    public static int ridingSpot1Y;
    public static int ridingSpot2X;
    public static int ridingSpot2Y;
    public static int[][] skillRows = new int[10][2];
    public static int markerCount;
    public static String[] areaNames;
    public static int b_7 = 0;
    public static int z = 0;
    public static int[] K_2 = new int[2];
    public static int frameCount;
    public static int[] ridingHorse = null;
    public static int[][] savedTrackRows = null;
    public static int trackRows;
    public static int trackScrollY = 0;
    public static int savedRowCount = 0;
    public static boolean isBackingOff = false;
    public static int groundTicks = 0;
    public static int jumpTicks = 0;
    public static int groundSpeedSum = 0;
    public static int jumpSpeedSum = 0;
    public static int obstacleHits = 0;
    public static boolean justLanded = false;
    public static boolean isContinuing;

    // Each track cell packs the ground tile in bits 0-7, the obstacle index + 1 in bits 8-15
    // and the obstacle x offset in bits 16-23.
    public final static void startRide() {
        centerCamera(0, 0);
        // Precondition: player[12] must index objects (0 to 179), and loadResources() must already
        // have sized trackCells; initGameState() leaves player[12] at -1.
        ridingHorse = objects[player[12]];
        player[6] = 5;
        player[19] = 2;
        player[11] = 8;
        player[9] = 2;
        ridingHorse[6] = 5;
        ridingHorse[15] = 11;
        ridingHorse[19] = 11;
        ridingHorse[11] = 8;
        ridingHorse[17] = 1;
        // trackCenterColumn is the center column: 7 for 15 columns.
        trackCenterColumn = (trackColumns - 1) / 2;
        savedRowCount = 0;
        isBackingOff = false;
        groundTicks = 0;
        jumpTicks = 0;
        groundSpeedSum = 0;
        jumpSpeedSum = 0;
        ridingHorse[0] = ((trackCenterColumn * 12) + (spriteTable[191] / 2));
        ridingHorse[1] = (12*(trackRows - ((spriteTable[192] / 12) + 3 -1 + 3)));
        ridingHorse[8] = 0;
        ridingHorse[25] = 2;
        ridingHorse[9] = 2;
        ridingHorse[10] = 1;
        int index;
        int col;
        for(index=0; index < trackCells.length; index++) {
            trackCells[index] = 0;
            // The center column is always code 31. Its neighbours chain from the cell above, and
            // row 0 starts from 35 or 8. Other columns take an entry of outerGroundTiles.
            if((col = index%trackColumns) == trackCenterColumn) {
                trackCells[index] &= -256;
                trackCells[index] |= 31;
            } else if ( col == trackCenterColumn + 1) {
                int code = 35;
                if(index > trackColumns) {
                    switch((code = ((trackCells[index-trackColumns])))) {
                        case 30:
                        case 50:
                            code = (randomInt(2) == 0 ? 30 : 49);
                        break;
                        case 35:
                            code = (randomInt(2) == 0 ? 50 : 35);
                        break;
                        case 49:
                            code = (randomInt(2) == 0 ? 35 : 50);
                        break;
                        default:
                        break;
                    }
                }
                trackCells[index] &= -256;
                trackCells[index] |= code&255;
            } else if ( col == trackCenterColumn - 1) {
                int code = 8;
                if(index > trackColumns) {
                    switch((code = ((trackCells[index-trackColumns])))) {
                        case 8:
                            code = (randomInt(2) == 0 ? 47 : 8);
                        break;
                        case 30:
                        case 47:
                            code = (randomInt(2) == 0 ? 30 : 48);
                        break;
                        case 48:
                            code = (randomInt(2) == 0 ? 8 : 47);
                        break;
                        default:
                        break;
                    }
                }
                trackCells[index] &= -256;
                trackCells[index] |= code&255;
            } else {
                // randomInt(4) must stay within 0 to 3 to index outerGroundTiles.
                int choice = randomInt(4);
                trackCells[index] &= -256;
                trackCells[index] |= outerGroundTiles[choice]&255;
            }
        }
        for(col = 0; col < trackRows; col++) {
            placeTrackObjects(col);
        }
        isRiding = true;
        if(settings[2] == 1){
            HorseCanvas.stopAndApplyVolume();
            HorseCanvas.playTrack(7);
        }
    }

    public final static void tickRide(int input) {
        int total;
        // Every 100 counted ticks (groundTicks on the ground plus jumpTicks with ridingHorse[23]
        // set) the averages are applied; a total of 0 never triggers this.
        if((total = groundTicks + jumpTicks) > 0 && total % 100 == 0) {
            HorseCanvas.addStat(ridingHorse, 5, 2);
            HorseCanvas.addStat(ridingHorse, 3, -3);
            int avgJumpSpeed;
            if(jumpTicks == 0) {
                avgJumpSpeed = 0;
            } else {
                // avgJumpSpeed divides by all ticks, not only jumpTicks: jumpSpeedSum = 80 over 100
                // ticks gives 0.
                avgJumpSpeed = (jumpSpeedSum / (jumpTicks + groundTicks));
            }

            int avgGroundSpeed;
            if(groundTicks == 0) {
                avgGroundSpeed = 0;
            } else {
                avgGroundSpeed = (groundSpeedSum/groundTicks);
            }

            // Example: avgGroundSpeed 6 and avgJumpSpeed 0 give a loss of 2 for index 0, 4 for
            // index 1, and a mood of -1.
            int loss = (avgGroundSpeed + avgJumpSpeed)/5 + 1;
            HorseCanvas.addStat(ridingHorse, 0, -loss);
            loss += 2;
            HorseCanvas.addStat(ridingHorse, 1, -loss);
            int mood = (avgGroundSpeed + avgJumpSpeed*2 - 8)/2;
            HorseCanvas.addStat(ridingHorse, 6, mood);
            int scaled;
            int delta;
            // Above 6, each change scales with the gap to 99; at or below 6 it scales with the
            // current value and is zero or negative. If HorseCanvas.skill(ridingHorse, 4) gives 49
            // and avgGroundSpeed is 8, the change is 2*50*2/100 = 2. Division truncates toward
            // zero, so products under 100 give no change.
            if(avgGroundSpeed > 6) {
                scaled = ((avgGroundSpeed-6)*(99-HorseCanvas.skill(ridingHorse, 4))*2);
                delta = scaled/100;
                HorseCanvas.addSkill(ridingHorse, 4, delta);
                scaled = ((avgGroundSpeed-6)*(99-HorseCanvas.skill(ridingHorse, 7))*1);
                delta = scaled/100;
                HorseCanvas.addSkill(ridingHorse, 7, delta);
                scaled = ((avgGroundSpeed-6)*(99-HorseCanvas.skill(ridingHorse, 8))*15/10);
                delta = scaled/100;
                HorseCanvas.addSkill(ridingHorse, 8, delta);
            } else {
                scaled = ((avgGroundSpeed-6)*(HorseCanvas.skill(ridingHorse, 4))*2);
                delta = scaled/100;
                HorseCanvas.addSkill(ridingHorse, 4, delta);
                scaled = ((avgGroundSpeed-6)*(HorseCanvas.skill(ridingHorse, 7))*1);
                delta = scaled/100;
                HorseCanvas.addSkill(ridingHorse, 7, delta);
                scaled = ((avgGroundSpeed-6)*(HorseCanvas.skill(ridingHorse, 8))*15/10);
                delta = scaled/100;
                HorseCanvas.addSkill(ridingHorse, 8, delta);
            }
            if(avgJumpSpeed > 3) {
                delta = (scaled = ((avgJumpSpeed-3)*(99-HorseCanvas.skill(ridingHorse, 1))*2))/100;
                HorseCanvas.addSkill(ridingHorse, 1, delta);
            } else {
                delta = (scaled = ((avgJumpSpeed-3)*(HorseCanvas.skill(ridingHorse, 1))))/100;
                HorseCanvas.addSkill(ridingHorse, 1, delta);
            }
            // Each early return below skips the counter reset at the end of this block.
            int horseId = objectId(ridingHorse);
            if(avgGroundSpeed == 0 && avgJumpSpeed == 0) {
                HorseCanvas.addStat(ridingHorse, 5, -50);
                doAction(21, HorseCanvas.T_ATTENTION, 229, horseId);
                return;
            }
            if(HorseCanvas.stat(ridingHorse,0) < 10) {
                doAction(21, HorseCanvas.T_ATTENTION, 227, horseId);
                return;
            }
            if(HorseCanvas.stat(ridingHorse,1) < 10) {
                doAction(21, HorseCanvas.T_ATTENTION, 230, horseId);
                return;
            }
            groundTicks = 0;
            jumpTicks = 0;
            groundSpeedSum = 0;
            jumpSpeedSum = 0;
        }
        if(frameCount%300 == 0) {
            // The threshold rises by 5 for each hit counted in obstacleHits; obstacleHits is
            // cleared only when this check passes.
            if(randomInt(100) < 2 + obstacleHits * 5) {
                HorseCanvas.setStat(ridingHorse, 2, 35);
                int drop = randomBetween(20, 60);
                HorseCanvas.addStat(ridingHorse, 6, -drop);
                doAction(21, HorseCanvas.T_ATTENTION, 228, objectId(ridingHorse));
                return;
            }
            obstacleHits = 0;
        }
        if(isBackingOff) {
            // While isBackingOff holds, each tick that starts with trackScrollY below -12 saves the
            // top row into savedTrackRows and shifts the grid up one row. After three rows, which
            // is all savedTrackRows holds, the speed drops to 0 and isBackingOff clears.
            if(trackScrollY < -12) {
                trackScrollY = -12;
                if(savedRowCount >= 3) {
                    isBackingOff = false;
                    player[19] = 0;
                    ridingHorse[23] = 0;
                } else {
                    ++savedRowCount;
                    System.arraycopy(trackCells, 0, savedTrackRows[savedRowCount - 1], 0, trackColumns);
                    System.arraycopy(trackCells, trackColumns, trackCells, 0, trackCells.length - trackColumns);
                }
            }
        } else {
            int dir = HorseCanvas.readRidingInput(input);
            if(ridingHorse[23] != 0) {
                ++jumpTicks;
                jumpSpeedSum += ridingHorse[25];
                jumpProgress += ridingHorse[25];
                if(jumpProgress >= jumpLength) {
                    player[19] -= 2;
                    ridingHorse[23] = 0;
                    justLanded = true;
                }
            } else {
                ++groundTicks;
                groundSpeedSum += ridingHorse[25];
                if(justLanded && groundTicks%3 == 0) {
                    justLanded = false;
                }
                switch(dir) {
                    case -1:
                        // After ridingHorse[23] clears, justLanded blocks this case until
                        // groundTicks reaches a multiple of 3.
                        if(!justLanded) {
                            if(player[19] > 0 && settings[3] == 1) {
                                HorseCanvas.playTrack(16);
                            }
                            player[19] += 2;
                            if(player[19] >= 8) {
                                player[19] = 8;
                            }
                            HorseCanvas.applyUrgingCost(ridingHorse);
                        }
                    break;
                    case 0:
                        player[19] -= 2;
                        if(player[19] < 0) {
                            player[19] = 0;
                        }
                    break;
                    case 1:
                        // Sideways steps happen only while moving and stay within the three middle
                        // columns, with margins set by spriteTable[191].
                        if(player[19] > 0 && ridingHorse[0] < (((trackCenterColumn + 1) * 12) +
                            spriteTable[191] - 6)) {
                            ridingHorse[0]++;
                        }
                    break;
                    case 2:
                        player[19] += 2;
                        if(player[19] >= 8) {
                            player[19] = 8;
                        }
                    break;
                    case 3:
                        if(player[19] > 0 && ridingHorse[0] > (((trackCenterColumn - 1) * 12) +
                            (spriteTable[191] / 2) + 6)) {
                            ridingHorse[0]--;
                        }
                    break;
                    default:
                    break;
                }
                // The collision test uses only the center-column cell one row above the row
                // holding ridingHorse[1]; obstacles in the side columns never stop the horse.
                int cell = (ridingHorse[1] / 12 - 1) * trackColumns + trackCenterColumn;
                if((trackCells[cell] >> 8 & 255) != 0) {
                    int kind = (trackCells[cell] >> 8 & 255) - 1;
                    // The hit box spans one and a half obstacle widths plus 8 pixels: with
                    // spriteTable[kind*9 + 2] at 10 it runs from the obstacle x minus 14 to the
                    // obstacle x plus 9.
                    int left = ((cell%trackColumns)*12) +
                        ((trackCells[cell] >> 16) & 255) -
                        spriteTable[kind*9 + 2] - 4;
                    int top = ((cell/trackColumns) * 12) +
                        trackScrollY + 6 - spriteTable[(kind * 9) + 3];
                    int right = (left + spriteTable[kind*9 + 2]) +
                        (spriteTable[kind*9 + 2]/2) + 8;
                    int bottom = top + spriteTable[kind*9 + 3];
                    // The tested point is (screenCenterX, screenCenterY) shifted by the difference
                    // between the horse position and cameraX, cameraY.
                    int pointX = screenCenterX - (cameraX - ridingHorse[0]);
                    int pointY = screenCenterY - (cameraY - (ridingHorse[1] - 12));
                    if(pointX >= left && pointX <= right && pointY <= bottom && pointY >= top) {
                        // A hit makes the speed negative and sets isBackingOff, so the track
                        // scrolls backward; obstacleHits counts hits for the chance check above.
                        player[19] = -2;
                        isBackingOff = true;
                        ++obstacleHits;
                        savedRowCount = 0;
                        if(settings[3] == 1) {
                            HorseCanvas.playTrack(17);
                        }
                    }
                }
            }
        }
        if(player[19] == 0 && !isBackingOff) {
            ridingHorse[10] = 0;
        } else {
            if(player[19] < 4 && !isBackingOff) {
                // total was taken before this tick's counters moved. Below speed 4 the frame
                // advances every other tick; frames cycle 1 to 4, and 0 means standing.
                if(total%2 == 0) {
                    ++ridingHorse[10];
                }
            } else {
                ++ridingHorse[10];
            }
            if(ridingHorse[10] > 4) {
                ridingHorse[10] = 1;
            }
        }
        // trackScrollY stays between -12 and 0; passing 0 shifts the grid down one row and
        // generates a new top row.
        ridingHorse[25] = player[19];
        trackScrollY += player[19];
        if(trackScrollY > 0) {
            trackScrollY -= 12;
            System.arraycopy(trackCells, 0, trackCells, trackColumns, trackCells.length - trackColumns);
            // Rows saved during the back-off are restored newest first instead of new rows being
            // generated, and the return skips placeTrackObjects(0) for them.
            if(savedRowCount > 0) {
                System.arraycopy(savedTrackRows[savedRowCount - 1], 0, trackCells, 0, trackColumns);
                --savedRowCount;
                return;
            }
            for(int col=0; col < trackColumns; ++col) {
                trackCells[col] = 0;
                if(col == trackCenterColumn) {
                    trackCells[col] &= -256;
                    trackCells[col] |= 31;
                } else if(col == trackCenterColumn + 1) {
                    int code;
                    // This table mirrors the one in startRide(). startRide() builds each row from
                    // the row above, while here a new top row is chosen from the row below, so each
                    // transition runs the other way. The switch compares the whole cell, so a cell
                    // with any bit above bit 7 falls to the default.
                    switch(trackCells[col+trackColumns]) {
                        case 30:
                        case 49:
                            code = (randomInt(2) == 0 ? 30 : 50);
                        break;
                        case 35:
                            code = (randomInt(2) == 0 ? 49 : 35);
                        break;
                        case 50:
                            code = (randomInt(2) == 0 ? 35 : 49);
                        break;
                        default:
                            code = 35;
                        break;
                    }
                    trackCells[col] &= -256;
                    trackCells[col] |= code&255;
                } else if(col == trackCenterColumn - 1) {
                    int code;
                    switch(trackCells[col+trackColumns]) {
                        case 8:
                            code = (randomInt(2) == 0 ? 48 : 8);
                        break;
                        case 30:
                        case 48:
                            code = (randomInt(2) == 0 ? 30 : 47);
                        break;
                        case 47:
                            code = (randomInt(2) == 0 ? 8 : 48);
                        break;
                        default:
                            code = 8;
                        break;
                    }
                    trackCells[col] &= -256;
                    trackCells[col] |= code&255;
                } else {
                    int choice = randomInt(4);
                    trackCells[col] &= -256;
                    trackCells[col] |= outerGroundTiles[choice]&255;
                }
            }

            placeTrackObjects(0);
        }
    }

    public final static void drawRide(Graphics graphics) {
        int offsetY=0;
        int offsetX=0;
        int sprite=0;
        // Pass 0 draws every ground tile through slot 0, since sprite and both offsets stay 0 in
        // that pass. Pass 1 draws obstacles on top, skipping cells where sprite comes out -1; the
        // horse is drawn after both.
        for(int pass=0; pass<2; pass++) {
            for(int cell=0; cell < trackCells.length; cell++) {
                if(pass == 0) {
                    spriteFrames[0] = (byte)(trackCells[cell]&255);
                } else if((sprite=((trackCells[cell]>>8)&255)-1) >= 0) {
                    if(cell%trackColumns == trackCenterColumn) {
                        offsetX = trackCells[cell] >> 16 & 255;
                        offsetY = 6;
                        sprite = laneObstacleSprites[sprite];
                        spriteFrames[sprite] = 0;
                    } else {
                        offsetX=6;
                        offsetY=12;
                        sprite = sideObjectSprites[sprite];
                        spriteFrames[sprite] = 0;
                    }
                }
                if(sprite >= 0) {
                    spriteXs[sprite] = (short)((cell%trackColumns)*12+offsetX);
                    spriteYs[sprite] = (short)(((cell/trackColumns) * 12) + trackScrollY + offsetY);
                    drawSprite(graphics,sprite,0,0,1,1);
                }
            }
        }
        drawObject(graphics, ridingHorse, 0, 0);
        // Slot 4 is reused for both corner images, so afterwards it holds the second one.
        if(!isPaused) {
            spriteFrames[4] = 55;
            spriteXs[4] = (short)(screenWidth - spriteTable[38]);
            spriteYs[4] = (short)(screenHeight - spriteTable[39]);
            drawSprite(graphics, 4, 0, 0, 1, 1);
            spriteFrames[4] = 28;
            spriteXs[4] = 0;
            spriteYs[4] = (short)(screenHeight - spriteTable[39]);
            drawSprite(graphics, 4, 0, 0, 1, 1);
        }
    }

    public static final void loadResources() {
        menuTextColor = 16757067;
        menuBgColor = 1323008;
        InputStream inputStream = null;
        // The sections of "r" must be read in this order; any exception is dropped and leaves the
        // rest at their defaults.
        try {
            inputStream = resourceClass.getResourceAsStream("r");
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            readPrograms(dataInputStream);
            spriteTable = readShorts(dataInputStream);
            HorseCanvas.readWorld(dataInputStream);
            readFonts(dataInputStream);
        } catch(Exception e) {
        } finally {
            if(inputStream != null) {
                try { inputStream.close(); }
                catch(Exception e) {}
            }
        }
        areaNames = new String[10];
        areaNames[0] = text(300);
        areaNames[1] = text(298);
        areaNames[2] = text(296);
        areaNames[3] = text(302);
        areaNames[6] = text(312);
        areaNames[5] = text(304);
        areaNames[4] = text(306);
        areaNames[8] = text(308);
        areaNames[7] = text(310);
        areaNames[9] = text(351);
        if(markerCount > 0) {
            for(int index=0; index < markerOccupants.length; index++) {
                markerOccupants[index] = -1;
            }
        }
        int entranceMarker = HorseCanvas.findFreeMarker(0);
        int startMarker = HorseCanvas.findFreeMarker(1);
        // Each markers entry packs two values into its high and low 16 bits; the short cast
        // sign-extends both, giving -32768 to 32767.
        entranceX = (short)(markers[entranceMarker*2+1]>>>16);
        entranceY = (short)(markers[entranceMarker*2+1]&65535);
        playerStartX = (short)(markers[startMarker*2+1]>>>16);
        playerStartY = (short)(markers[startMarker*2+1]&65535);
        int ridingSpot1Marker = HorseCanvas.findFreeMarker(10);
        int ridingSpot2Marker = HorseCanvas.findFreeMarker(11);
        ridingSpot1X = (short)(markers[ridingSpot1Marker*2+1]>>>16);
        ridingSpot1Y = (short)(markers[ridingSpot1Marker*2+1]&65535);
        ridingSpot2X = (short)(markers[ridingSpot2Marker*2+1]>>>16);
        ridingSpot2Y = (short)(markers[ridingSpot2Marker*2+1]&65535);
        for(int index=0; index < 10; index++) {
            int slot = HorseCanvas.findFreeMarker(2);
            boxes[index][0] = slot;
            // Bit 17 of boxes[i][1] records whether HorseCanvas.findFreeMarker(2) returned a slot;
            // -131073 is the mask that clears it.
            if(slot < 0) {
                boxes[index][1] &= -131073;
            } else {
                boxes[index][1] &= -131073;
                boxes[index][1] |= 1 << 17;
                markerOccupants[slot] = 1;
            }
        }

        for(int index=0; index < 10; index++) {
            if(boxes[index][0] >= 0) markerOccupants[boxes[index][0]] = -1;
        }
        // A 176 by 208 screen gives 15 columns and 17 + 7 = 24 rows. trackScrollY starts at
        // screenHeight/12*12 - screenHeight, here -4, inside the -12 to 0 range tickRide() keeps.
        trackColumns = screenWidth / 12 + 1;
        trackRows = screenHeight / 12 + 1 + 3 + 3;
        trackCells = new int[trackColumns * trackRows];
        trackScrollY = screenHeight / 12 * 12 - screenHeight;
        // savedTrackRows holds up to three rows saved during a back-off in tickRide().
        savedTrackRows = new int[3][trackColumns];
        horseNames[0] = splitNames(text(154));
        horseNames[1] = splitNames(text(153));
    }

    public static final void l() {
        o_2 = 0;
    }

    public final static void initGameState() {
        clearObjects();

        // loadProgress steps from 70 to 95 between stages, and each yield lets other threads run.
        loadProgress = 70;
        Thread.yield();

        createTemplateObjects();

        resetOffersAndMedals();

        loadProgress = 75;
        Thread.yield();

        foalNamed = false;

        marketHorses = new int[5][];

        HorseCanvas.clearMessages();

        player = createObject(1, 1);
        player[7] = 1;
        player[2] = 0;

        loadProgress = 80;
        Thread.yield();

        initWorldObjects();

        player[12] = -1;

        resetMoneyAndValue();

        stores[0] = 200;
        stores[1] = 200;
        stores[2] = 100;
        stores[3] = 0;
        manureHeap = 250;

        I_2 = -1;

        loadProgress = 85;
        Thread.yield();

        HorseCanvas.clearUsedNames();

        tickCount = 0;

        K_2[0] = -1;
        K_2[1] = -1;

        setCameraTarget(player);

        currentLevel = 201;

        screenCenterX = screenWidth / 2;
        screenCenterY = screenHeight / 2;

        if(markerCount > 0) {
            for(int index=0; index < markerOccupants.length; index++) {
                markerOccupants[index] = -1;
            }
        }
        if(!isContinuing){
            // The bound 10 is inclusive and covers all 11 rows of boxes.
            for(int index=0; index <= 10; index++) {
                cleanBox(index);
                boxes[index][1] &= -131073;
            }

            // -131073 clears bit 17, -128 bits 0-6, -65025 bits 9-15, and -385 bits 7-8. Slots 0
            // to 3 get 40 in both 7-bit fields (20480 is 40 << 9) and 1 in bits 7-8.
            for(int index=0; index < 4; index++) {
                boxes[index][1] &= -131073;
                boxes[index][1] |= 1 << 17;
                boxes[index][1] &= -128;
                boxes[index][1] |= 40;
                boxes[index][1] &= -65025;
                boxes[index][1] |= 20480;
                boxes[index][1] &= -385;
                boxes[index][1] |= 128;
            }

            boxes[10][1] &= -128;
            boxes[10][1] &= -65025;

            HorseCanvas.placeObject(HorseCanvas.makeHorse(1, -1, 0), false);
            HorseCanvas.placeObject(HorseCanvas.makeHorse(0, -1, 0), false);
        }
        isRiding = false;

        gameLoaded = false;
        randomEventsOff = false;
        t_3 = false;

        atRanchGate = false;
        trailStart = 0;

        eventCooldown = 5;

        fameDaysLeft = 0;
        famePayPerDay = 0;

        aC = -1;
        ringHorseId = -1;

        carryHintTicks = 0;
        areaHasHorse = false;

        ringSpotMarker = -1;
        chosenHorse = -1;

        breedingHorses = new int[3][];

        t = new int[11];

        breedingWeek = -1;

        loadProgress = 95;
        Thread.yield();
    }

    public final static void cleanBox(int slot) {
        // 0xfe03ffff clears bits 18-24, which then hold 99; bit 16 is cleared next.
        boxes[slot][1] &= 0xfe03ffff;
        boxes[slot][1] |= 99 << 18;
        boxes[slot][1] &= -65537;
    }

    /**
     * Takes up to amount from stores[index] and returns what was taken: with 30 left and 50
     * asked, it returns 30 and leaves 0.
     */
    public static final int takeFromStore(int index, int amount) {
        int out;
        if(stores[index] < amount) {
            out = stores[index];
            stores[index] = 0;
            return out;
        } else {
            stores[index] -= amount;
            return amount;
        }
    }

    /**
     * Adds amount and clamps to 0..1000: 950 + 100 gives 1000, and 20 - 50 gives 0.
     */
    public static final void addToStore(int index, int amount) {
        stores[index] =( 1000 < ( stores[index] + amount > 0 ? (stores[index] + amount) : 0 ) ? 1000 : ( stores[index] + amount > 0 ? (stores[index] + amount) : 0 ));
    }

  /** Takes up to amount from a 7-bit counter packed in boxes[slot][1] and returns what it took. */
  public static final int takeFromBox(int type, int amount, int slot) {
    int current = 0;
    switch (type) {
      case 0:
        current = boxes[slot][1] >> 0 & 0x7f;
        break;
      case 1:
        // Counter 1 sits in bits 9 to 15, which matches the 0xfe00 mask used when writing it back.
        // Any other type reads 0, writes nothing and returns 0.
        current = boxes[slot][1] >> 9 & 0x7f;
        break;
    }
    // Clamps the take to what the counter holds, so it never goes below zero. For example, a
    // counter of 10 asked for 25 gives back 10 and ends at 0.
    int reduce = current >= amount ? amount : current;
    switch (type) {
      case 0:
        boxes[slot][1] &= (~0x0000007f);
        boxes[slot][1] |= ((current - reduce) & 0x7f) << 0;
        break;
      case 1:
        boxes[slot][1] &= (~0x0000fe00);
        boxes[slot][1] |= ((current - reduce) & 0x7f) << 9;
        break;
    }
    return reduce;
  }

  public static final String horseName(int[] horse) {
    if (horse[3] == 5) {
      // Bit 0 of horse[27] picks the row of horseNames and bits 1 to 7 pick the entry. Entities
      // whose type is not 5 get an empty name.
      return horseNames[horse[27] >> 0 & 1][horse[27] >> 1 & 0x7f];
    }
    return "";
  }

  /** Return the name of the given horse stat (0-6). */
  public static final String statName(int stat) {
    // Unknown stats return this fallback text.
    String name = "error... getEntityValueString";
    switch (stat) {
      case 0:
        name = text(158);
        break;
      case 1:
        name = text(347);
        break;
      case 2:
        name = text(99);
        break;
      case 3:
        name = text(23);
        break;
      case 4:
        name = text(314);
        break;
      case 5:
        name = text(331);
        break;
      case 6:
        name = text(71);
        break;
    }
    return name;
  }

  public static final void showMessage(String template, String placeholder, String value, int titleId) {
    setText(513, replacePlaceholder(template, placeholder, value));
    doAction(21, titleId, 513, 0);
  }

  public static final void drawSkillRows(Graphics graphics, int mode) {
    int lineCount = 0;
    if ((mode & 0x10) != 0) {
      lineCount = 3;
    } else if ((mode & 8) != 0) {
      lineCount = 10;
    }
    int column = 0;
    for (int row = 0; row < lineCount; row++) {
      // In mode 0x40 with chosenOffer set, only the row in offers[chosenOffer][4] is drawn.
      if ((mode & 0x40) != 0 && chosenOffer >= 0 && offers[chosenOffer][4] != row) {
        continue;
      }
      spriteFrames[4] = (byte) (36 + skillRows[row][0]);
      spriteXs[4] = (short) (5 + menuLeft + column % 2 * ((menuRight - menuLeft) / 2));
      spriteYs[4] = (short) (layoutY + menuTop - screenHistory[6 * historySlot + 4]);
      drawSprite(graphics, 4, 0, 0, 1, 1);
      graphics.setClip(0, 0, screenWidth, screenHeight - spriteTable[30]);
      int count = skillRows[row][1];
      if ((mode & 0x40) != 0) {
        if (chosenOffer >= 0 && offers[chosenOffer][4] == row) {
          count = offers[chosenOffer][5];
        } else if (jobOffer >= 0 && offers[jobOffer][4] == row) {
          count = offers[jobOffer][5];
        }
      }
      drawText(graphics, String.valueOf(count), 5 + menuLeft + (column % 2 * ((menuRight - menuLeft) / 2) + 2 * spriteTable[38] + 5), layoutY + spriteTable[39] / 2 - fonts[1].getHeight() / 2 + menuTop - screenHistory[6 * historySlot + 4], Graphics.TOP | Graphics.RIGHT, menuBgColor, menuTextColor);
      if ((column + 1) % 2 == 0) {
        // Items sit in two columns, and layoutY advances after each pair by the taller of the
        // font height and spriteTable[39].
        layoutY += graphics.getFont().getHeight() > spriteTable[39] ? graphics.getFont().getHeight() : spriteTable[39];
      }
      column++;
    }
    // An odd item count still needs its last row height added.
    if (column % 2 != 0) {
      layoutY += spriteTable[39];
    }
  }

  /** Rolls the random stable and ranch events; at most one fires per call. */
  public static final void rollRandomEvents() {
    if (randomEventsOff) {
      return;
    }
    int horseCount = 0;
    int sickHorses = 0;
    int totalSupplies = 0;
    // The running income is paid on every call, even while eventCooldown is still counting down.
    if (fameDaysLeft > 0) {
      addMoney(famePayPerDay);
      fameDaysLeft--;
    }
    if (eventCooldown > 0) {
      eventCooldown--;
      return;
    }
    for (int i = 0; i < 180; i++) {
      if (objects[i] != null && objects[i][3] == 5 && objects[i][18] < 98) {
        int health = HorseCanvas.stat(objects[i], 2);
        int condition = HorseCanvas.stat(objects[i], 6);
        int topSkill = HorseCanvas.bestSkill(objects[i]);
        int injuryRoll = randomInt(100) + 1;
        // jobHorse is left out of both counts here and only added back for the supplies drop.
        if (objects[i] != jobHorse) {
          horseCount++;
          if (health < 50) {
            sickHorses++;
          }
        }
        if (health > 35 && objects[i][11] == 3 && injuryRoll <= 1) {
          int newCondition = condition - randomBetween(20, 60);
          HorseCanvas.setStat(objects[i], 2, 35);
          HorseCanvas.setStat(objects[i], 6, newCondition);
          setText(512, replacePlaceholder(text(66), "<horse>", horseName(objects[i])));
          doAction(21, HorseCanvas.T_ATTENTION, 512, 0);
          eventCooldown = 30;
          return;
        }
        // Each event sets a cooldown and returns, so earlier table entries win and only one event
        // fires per call.
        if ((health > 35) && ((objects[i][11] == 6 && objects[i][15] == HorseCanvas.TRAINING && injuryRoll <= 2) || (objects[i][11] == 9 && injuryRoll <= 5))) {
          int newCondition = condition - randomBetween(20, 60);
          HorseCanvas.setStat(objects[i], 2, 35);
          HorseCanvas.setStat(objects[i], 6, newCondition);
          if (objects[i][15] == HorseCanvas.TRAINING) {
            endTraining(i);
          } else {
            placeInBox(i);
          }
          setText(513, replacePlaceholder(text(66), "<horse>", horseName(objects[i])));
          doAction(21, HorseCanvas.T_ATTENTION, 513, 0);
          eventCooldown = 30;
          return;
        }
        int coldRoll = randomInt(100) + 1;
        // The chance in percent is (80 - condition) / 10. A condition of 70 or more makes the
        // threshold 0 or less, so this never fires.
        if (health > 40 && coldRoll <= (80 - condition) / 10) {
          int newHealth;
          // Health falls by two to three fifths but never below 51. For example, health 60
          // loses 24 to 36, which is then raised back to 51.
          if ((newHealth = health - randomBetween(health * 2 / 5, health * 3 / 5)) < 51) {
            newHealth = 51;
          }
          int newCondition = condition - randomBetween(condition / 3, condition / 2);
          HorseCanvas.setStat(objects[i], 2, newHealth);
          HorseCanvas.setStat(objects[i], 6, newCondition);
          setText(512, replacePlaceholder(text(65), "<horse>", horseName(objects[i])));
          doAction(21, HorseCanvas.T_ATTENTION, 512, 0);
          eventCooldown = 30;
          return;
        }
        int learnRoll = randomInt(100) + 1;
        if (learnRoll <= topSkill / 25) {
          HorseCanvas.addSkill(objects[i], randomInt(10), randomBetween(10, 20));
          setText(512, replacePlaceholder(text(64), "<horse>", horseName(objects[i])));
          doAction(21, HorseCanvas.T_GOOD_NEWS, 512, 0);
          eventCooldown = 30;
          return;
        }
        int recoveryRoll = randomInt(100) + 1;
        // The chance is (100 - health) / 25 percent, so health 10 gives 3 and health 76 or
        // more gives none.
        if (recoveryRoll <= (100 - health) / 25) {
          HorseCanvas.setStat(objects[i], 2, health + 50 + health / 2);
          setText(512, replacePlaceholder(text(69), "<horse>", horseName(objects[i])));
          doAction(21, HorseCanvas.T_GOOD_NEWS, 512, 0);
          eventCooldown = 30;
          return;
        }
      }
    }
    int eventRoll = randomInt(100) + 1;
    int firstPlaces = 0;
    for (int i = 0; i < medals.length; i++) {
      firstPlaces += medals[i][0];
    }
    // The summed first places in medals act as a percent threshold.
    if (horseCount > 0 && eventRoll <= firstPlaces) {
      fameDaysLeft = randomBetween(7, 31);
      // tickCount / HorseCanvas.WEEK is divided first. For example, 4 horses with tickCount = 6000 give
      // 4 * 10 / 5 = 8 per day.
      famePayPerDay = horseCount * (tickCount / HorseCanvas.WEEK) / 5;
      setText(512, replacePlaceholder(replacePlaceholder(text(67), "<days>", String.valueOf(fameDaysLeft)), "<cash>", (new StringBuffer()).append(String.valueOf(famePayPerDay)).append("\u20ac").toString()));
      doAction(21, HorseCanvas.T_GOOD_NEWS, 512, 0);
      // The cooldown covers the whole payout period plus the usual 30 calls.
      eventCooldown = 30 + fameDaysLeft;
      return;
    } else if (randomInt(100) + 1 <= sickHorses) {
      int insurancePay = randomBetween(100, 1000);
      setText(512, replacePlaceholder(text(62), "<cash>", (new StringBuffer()).append(String.valueOf(insurancePay)).append("\u20ac").toString()));
      doAction(21, HorseCanvas.T_ATTENTION, 512, 0);
      addMoney(insurancePay);
      eventCooldown = 30;
      return;
    }
    eventRoll = randomInt(100) + 1;
    if (jobHorse != null) {
      horseCount++;
    }
    for (int i = 0; i < stores.length; i++) {
      totalSupplies += stores[i];
    }
    // The threshold in percent is the average supplies per horse divided by 100.
    if (horseCount > 0 && eventRoll <= totalSupplies / horseCount / 100) {
      int drop = randomBetween(1, 3);
      // Each value loses drop tenths of itself, so a drop of 2 turns 1000 into 800.
      stores[0] = stores[0] - drop * (stores[0] / 10);
      stores[1] = stores[1] - drop * (stores[1] / 10);
      stores[2] = stores[2] - drop * (stores[2] / 10);
      stores[3] = stores[3] - drop * (stores[3] / 10);
      stores[0] = stores[0] < 0 ? 0 : stores[0];
      stores[1] = stores[1] < 0 ? 0 : stores[1];
      stores[2] = stores[2] < 0 ? 0 : stores[2];
      stores[3] = stores[3] < 0 ? 0 : stores[3];
      // Appending "0" shows the drop as tens of percent.
      setText(512, replacePlaceholder(text(68), "<value>", (new StringBuffer()).append(String.valueOf(drop)).append("0").toString()));
      doAction(21, HorseCanvas.T_ATTENTION, 512, 0);
      eventCooldown = 30;
      return;
    }
  }

  public static final void endTraining(int index) {
    // ringSpotMarker must index markers here. It is reset afterwards, so it is used only once.
    objects[index][0] = (short) (markers[ringSpotMarker * 2 + 1] >>> 16) + 12;
    objects[index][1] = (short) (markers[ringSpotMarker * 2 + 1] & 0xffff);
    ringSpotMarker = -1;
    ringHorseId = -1;
    objects[index][13] = 0;
    objects[index][9] = 1;
    objects[index][25] = 0;
    objects[index][10] = 0;
    objects[index][17] = 0;
    objects[index][11] = 6;
    objects[index][15] = HorseCanvas.IDLE;
    objects[index][19] = HorseCanvas.IDLE;
    objects[index][6] = 2;
  }

  public static final void placeInBox(int index) {
    objects[index][11] = 2;
    objects[index][6] = 2;
    objects[index][15] = HorseCanvas.IN_BOX;
    objects[index][19] = HorseCanvas.IN_BOX;
    objects[index][18] = HorseCanvas.assignBox(objects[index]);
    objects[index][9] = 0;
    // Sets bit 16 of the new slot's flags. The slot index must lie within boxes.
    boxes[objects[index][18]][1] &= (~0x00010000);
    boxes[objects[index][18]][1] |= 1 << 16;
    objects[index][0] = (short) (markers[boxes[objects[index][18]][0] * 2 + 1] >>> 16);
    objects[index][1] = (short) (markers[boxes[objects[index][18]][0] * 2 + 1] & 0xffff);
    objects[index][10] = 0;
  }
	public static int[] disciplineTextIds = new int[] { 89, 95, 98, 97, 92, 93, 94, 91, 90, 96};
	public static int[] buyTextIds=new int[]{22, 288, 287, 289};
	public static int[] shownHorse;
	public static int[] freeNameIndexes=null;
	public static int foalGender=0;
	public static int chosenDiscipline=-1;
  public static int horseListAction=-1;
  public static int layoutSkip=0;
  public static String[] boxLines=new String[5];
  public static int prizeMoney;

	// Script command handler: builds menu entries, labels and info texts for the given command kind
	final public static void
  layoutGameCommand(int commandId, int arg1, int arg2, int arg3, int[] program, int pos)
  {
					// Each case fills screenProgram, text slots or flags for one command kind, and the
					// script reads the result afterwards. Kinds not listed do nothing.
					switch(commandId)
					{
						case 128:
              if(HorseCanvas.breedingFee()!=0 && breedingWeek<0)
              {
                  layoutSkip=0;
              }
              else
                layoutSkip=1;
              // Outside type 1, layoutSkip is forced to 1 when jobHorse is the same array as
              // breedingHorses[1]. This is a reference comparison.
              if(jobOffer!=-1 && offers[jobOffer][0]!=1)
              {
                if(jobHorse==breedingHorses[1])
                {
                  layoutSkip=1;
                  break;
                }
              }
              break;

							case 129:
								for(int i=7 ; i>=0 ; --i)
								{
									// i/2 maps entries 0 to 7 onto the four columns of boughtItems
									// and the four labels in shopItemTexts. shopDisciplines[i] selects
									// the row, so it must stay in 0..9.
									if(boughtItems[shopDisciplines[i]][i/2]==0)
									{
										// The second word packs the text slot into the high half
										// and the label into the low bits. For example, slot 515
										// with label 19 gives (515<<16)|0x400|19 = 0x02030413.
										screenProgram=insertPairs(screenProgram, new int[] {0x4007F2, ((512+i)<<16)|0x400|((36+shopDisciplines[i])<<0), 0, 0|i},pos);
										setText(512+i,text(shopItemTexts[i/2]));
									}
								}
							break;


							case 130:
								shownHorse=objects[chosenHorse];

								String champTitle=replacePlaceholder(text(365), "<horse>", horseName(shownHorse));
                // The place is taken from bits 16-23 of field 22. Places 1 to 6 add the cash line,
                // while later places show only the place.
                int place=(shownHorse[22]>>16)&0xff;
                if(jobOffer>=0 && offers[jobOffer][0]==5)
                {
                  champTitle=replacePlaceholder(text(191), "<place>", String.valueOf(place));
                  champTitle=replacePlaceholder(champTitle, "<cash>", String.valueOf(prizeMoney)+"\u20ac");

                }
                else if(place<=6)
                {
                	champTitle+="\n";
  					      champTitle=replacePlaceholder(champTitle+text(364), "<place>", String.valueOf(place));
  					      champTitle=replacePlaceholder(champTitle, "<cash>", String.valueOf(prizeMoney)+"\u20ac");
                }
                else
                {
                  champTitle=replacePlaceholder(champTitle+text(363), "<place>", String.valueOf(place));
                }
								addParagraph(champTitle, fonts[1]);
							break;



							case 131:
							case 109:
								areaHasHorse=false;

								// areaHasHorse becomes true if any stored horse has field 3 equal
								// to 5 and field 11 equal to arg1. For arg1 6, a set ringHorseId
								// forces it back to false.
								for(int i=0 ; i<180 ; ++i)
									if(objects[i]!=null && objects[i][3] == 5 && objects[i][11]==arg1)
									{
                    areaHasHorse=true;
                    if(arg1==6 && ringHorseId!=-1)
                      areaHasHorse=false;
                  }
								break;


							case 135:
								layoutSkip=1;
								// layoutSkip drops to 0 when another active offer's horse has field
								// 11 equal to 1 and field 16 equal to 2.
								for(int i=0 ; i<3 ; ++i)
									if(offers[i][0]>0 && i!=jobOffer && objects[offers[i][1]][11]==1)
                  {
										if(objects[offers[i][1]][16]==2)
										{
											layoutSkip=0;
										}
									}
								break;


							case 120:

								layoutSkip=1;
								int boxCount=0;
								for(int i=0 ; i<10 ; ++i)
								{
									// Bit 17 marks a built box. layoutSkip ends at 1 only when all
									// ten boxes have it.
									if(((boxes[i][1]>>17) &1)!=0)
										++boxCount;
									else
									{
											layoutSkip=0;
									}
								}
								if(layoutSkip==1)
								{
									addParagraph(text(3), fonts[1]);
								}
								else
								{
									String text=text(19);
									text=replacePlaceholder(text, "<count>", String.valueOf(boxCount));
									text=replacePlaceholder(text, "<cash>", String.valueOf(HorseCanvas.BOX_PRICE)+"\u20ac");
									addParagraph(text, fonts[1]);
								}
							break;


							case 122:
								String template=text(104);
								template=replacePlaceholder(template, "<cash>", String.valueOf(HorseCanvas.TRUCK_PRICE)+"\u20ac");
								addParagraph(template, fonts[1]);
								addParagraph(text(101), fonts[1]);

							break;


							case 124:
       					HorseCanvas.refreshMarket();
							break;

							case 126:
								addParagraph(replacePlaceholder(text(75), "<horse>", horseName(breedingHorses[1])), fonts[1]);
							break;

							case 113:
								for(int i=9 ; i>=0 ; --i)
								{

									// A slot with bit 16 clear, or with no horse in markerOccupants,
									// gets label 57.
									if(((boxes[i][1]>>17) &1)==1)
									{
										if(markerOccupants[boxes[i][0]]>=0)
										{
                    	int label=0;
											if(((boxes[i][1]>>16) & 1)==0)
												label=57;
										else
												label=19+((objects[markerOccupants[boxes[i][0]]][27]>>0)&1);

												screenProgram=insertPairs(screenProgram, new int[] {0x4006E2, ((512+i)<<16)|0x400|(label<<0), 0, 0|i},pos);
												setText(512+i, text(135)+" "+(i+1)+": "+horseName(objects[markerOccupants[boxes[i][0]]]));
										}
										else
										{
											screenProgram=insertPairs(screenProgram, new int[] {0x4006E2, ((512+i)<<16)|0x400|(57<<0), 0, 0|i},pos);
											setText(512+i, text(135)+" "+(i+1)+": "+text(54));
										}
									}
								}
							break;


							case 114:
								if(markerOccupants[boxes[chosenBox][0]]>=0)
								{
									if(((boxes[chosenBox][1]>>16) & 1)==0)
									{
										addParagraph(text(134)+":\n"+areaNames[objects[markerOccupants[boxes[chosenBox][0]]][11]], fonts[1]);
									}
								}
								else
								{
									addParagraph(text(136), fonts[1]);
								}
								// Bits 7-8 pick an entry of storeTextIds, where 0 means none, and
								// bits 9-15 hold a 7-bit number. For example, (2<<7)|(40<<9) shows
								// the text of storeTextIds[2] followed by ", 40".
								if(((boxes[chosenBox][1]>>7) & 3)>0)
									boxLines[0]=text(storeTextIds[(boxes[chosenBox][1]>>7) & 3])+", "+((boxes[chosenBox][1]>>9) & 127);
								else
									boxLines[0]=String.valueOf((boxes[chosenBox][1]>>9) & 127);
							break;


              case 117:
                horseList=new int[1][];
               	chosenHorse=0;
               	// A negative markerOccupants entry means an empty slot, so horseList[0] is null.
               	horseList[chosenHorse]=markerOccupants[boxes[chosenBox][0]]>=0? objects[markerOccupants[boxes[chosenBox][0]]]:null;
      					setText(517, horseName(horseList[chosenHorse]));
              break;


							case 112:
								// chosenBox=10 points at the extra eleventh row of boxes, which is
								// read below.
								chosenBox=10;
								String message="";
								if(breedingHorses[0]==null && breedingHorses[1]==null && breedingHorses[2]==null)
								{
									message="";
									message+=text(273);
								}
                if(jobOffer!=-1 && offers[jobOffer][0]!=1 && jobHorse!=null && jobHorse==breedingHorses[1])
								{
                  message+="\n";
									message+=text(275);
                  message+="\n";
								}
             else
             if (breedingHorses[2]==null && breedingHorses[0]!=null && breedingHorses[1]!=null && breedingWeek<1)
             {
               message+=replacePlaceholder(text(274), "<value>", String.valueOf(HorseCanvas.breedingFee()));
               message+="\n";
             }
							if(message!=null)
								{
                  // A breedingWeek outside 0..5 appends no closing text.
                  if(breedingWeek>=0 && breedingWeek<1)
									message+=text(279);
                  else if(breedingWeek>=1 && breedingWeek<2)
									message+=text(281);
                  else if(breedingWeek>=2 && breedingWeek<=5)
                  {
                    message+=text(278);
                  }
									addParagraph(message, fonts[1]);
								}
								else
								{
									addParagraph("", fonts[1]);
								}

								if(((boxes[10][1]>>7) & 3)>0)
									boxLines[0]=text(storeTextIds[(boxes[10][1]>>7) & 3])+", "+((boxes[10][1]>>9) & 127);
								else
									boxLines[0]=String.valueOf((boxes[10][1]>>9) & 127);
							break;


              case 138:


                if(jobOffer>=0 && offers[jobOffer][0]==1 && offers[jobOffer][3]>=0 && objects[offers[jobOffer][3]]==breedingHorses[1])
                  setText(515,text(337));
                else
                  setText(515,text(339));
              break;

              case 139:
        for(int i=0; i<10 ; ++i)
				{
					screenProgram=insertPairs(screenProgram, new int[] { 0x400662, ((512+i)<<16)|0x400|((36+i)<<0), 0, 0|i},pos);
					setText(512+i, text(disciplineTextIds[i]));
				}
              break;


              case 102:
               // the Continue item is shown (style 2) only when a saved game exists
               int style=storageExists(2)?2:0;
               // The two bits are cleared first. Otherwise an old value of 1 ORed with a new 2
               // would leave 3.
               screenProgram[pos+2]&=~(3<<21);
               screenProgram[pos+2]|=style<<21;
              break;
							case 106:
								if(stores[arg1]<=900)
									setText(512+arg1, text(buyTextIds[arg1]));
							break;


							case 142:
									screenProgram=insertPairs(screenProgram, new int[] { 0x400872, (383<<16)|0x400, 0, 0|chosenDiscipline}, pos);
							break;


							case 143:
									screenProgram=insertPairs(screenProgram, new int[] { 8, (36+chosenDiscipline)<<24 | (1<<18) | disciplineTextIds[chosenDiscipline]}, pos);
							break;


							case 141:

                horseList=findObjectsNear(player[0], player[1], 5, 25);
    						if(horseList!=null && horseList.length>0)
    						{
    							int label=0;
    							if(arg2!=0)
    								horseListAction=arg2;
    							else
    							{
    								// linkArgStack is used as a stack and linkArgTop is its top
    								// index. When the stack is empty, MIN_VALUE marks the miss and
    								// horseListAction keeps its previous value.
    								int popped=(linkArgTop>=0? linkArgStack[linkArgTop--]:Integer.MIN_VALUE);
    								if(popped!=Integer.MIN_VALUE)
    									horseListAction=popped;
    							}

    							for(int i=horseList.length-1 ; i>=0 ; --i)
    								if(horseList[i]!=null)
    								{
    									label=19+((horseList[i][27]>>0)&1);
    									screenProgram=insertPairs(screenProgram, new int[] {0x4007E2, ((512+i)<<16)|0x400|(label<<0), 0, 0|i},pos);
    									setText(512+i, horseName(horseList[i]));
    								}
    						}
    					break;






							case 152:// horse filter
								horseList=null;
								int horseCount=1;
								for(int i=0 ; i<180 ; ++i)
                {

                	// An arg1 of 9999 matches any value of field 11, and an arg2 of 2 accepts both
                	// values of bit 0 of field 27. Any arg3 other than 0 to 4 matches no
                	// horse.
                	if(objects[i]!=null && objects[i][3] == 5 && (arg1==9999 || objects[i][11]==arg1)
										&& (arg2==2 || arg2==((objects[i][27]>>0)&1)))
										if( (arg3==0 || (arg3==1 && (jobHorse==null || objects[i]!=jobHorse) && objects[i][18]<98)
											|| (arg3==2 && objects[i][18]<98)
											|| (arg3==3 && chosenOffer>=0 && offers[chosenOffer][3]==i)
											|| (arg3==4 && jobOffer>=0 && offers[jobOffer][3]==i)))
										{
											int label=19+((objects[i][27]>>0)&1);
											// Slot numbers start at 513 because horseCount starts
											// at 1. The last word sets bit 16 above the table
											// index, so i=7 gives 0x10007.
											screenProgram=insertPairs(screenProgram, new int[] {0x4007E2, ((512+horseCount)<<16)|0x400|(label<<0), 0, 0x10000|i},pos);
											setText(512+horseCount, horseName(objects[i]));
											++horseCount;
										}
								}
							break;

							case 144:

							int enabledCounter=0;
									for(int i=0; i<offers.length ; ++i)
									{
										int[] rivalHorse=null;
										int label=-1;
											// Because of short-circuit evaluation, objectById is
											// only called for entries that are not the active one
											// and whose type is neither 0 nor -1.
											if(jobOffer!=i && offers[i][0]!=0 && offers[i][0]!=-1 && ((rivalHorse=objectById(offers[i][1]))[16]==2))
											{

												++enabledCounter;
												// The labels chosen here match offerTypeTexts[type-1],
												// the same table that case 155 uses.
												switch(offers[i][0])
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

												screenProgram=insertPairs(screenProgram, new int[] {0x400832, label<<16|0x400|(18<<0), 0, 0|i},pos);

											}

									}
									// When no offer qualifies, doAction(501,...) runs instead of
									// listing entries.
									if(enabledCounter==0)
									{
										doAction(501,0,0,0);
										break;
									}
								break;


							case 137:
							{
								String text="";
								// An arg1 of 0 selects chosenOffer and any other arg1 selects
								// jobOffer. An index of -1 builds no text.
								int rivalIndex=arg1==0? chosenOffer : jobOffer;
									if(rivalIndex!=-1)
									switch(offers[rivalIndex][0])
									{
										case 5:
                  // The shown cash is five times field 6, so 200 appears as 1000.
                  text=replacePlaceholder(text(194)+"\n\n", "<cash>", String.valueOf((offers[rivalIndex][6])*5)+"\u20ac");
                  text=replacePlaceholder(text, "<days>", String.valueOf(offers[rivalIndex][2]));

		              text+=text(183)+": "+offers[rivalIndex][6]+"\u20ac"+"\n";
		              text+=text(350)+": "+offers[rivalIndex][2]+"\n";
		              text+=text(260)+": "+offers[rivalIndex][7]+"\u20ac";
                  text=replacePlaceholder(text, "<cash>", String.valueOf(offers[rivalIndex][6]));

                  setText(513,text);
                  screenProgram=insertPairs(screenProgram, new int[] {25, 513},pos);
										break;

										case 4:

											text=text(176)+"\n\n";
					            text+=text(183)+": "+offers[rivalIndex][6]+"\u20ac"+"\n";
					            text+=text(350)+": "+offers[rivalIndex][2]+"\n";
					            text+=text(260)+": "+offers[rivalIndex][7]+"\u20ac"+"\n";
					            text+=text(173);

										addParagraph(text, fonts[1]);
										for(int i=0; i<10 ; ++i)
										{
											skillRows[i][0]=i;
											skillRows[i][1]=neededSkillLevel(rivalIndex, i);
										}

										break;

										case 3:
											text=text(170)+"\n\n";
				              text+=text(183)+": "+offers[rivalIndex][6]+"\u20ac"+"\n";
				              text+=text(260)+": "+offers[rivalIndex][7]+"\u20ac"+"\n";
				              text+=text(350)+": "+offers[rivalIndex][2];
												addParagraph(text, fonts[1]);
												for(int i=0; i<10 ; ++i)
												{
													skillRows[i][0]=i;
													skillRows[i][1]=neededSkillLevel(rivalIndex, i);
												}
										break;

										case 2:
											text=text(188)+"\n\n";
				              text+=text(183)+": "+offers[rivalIndex][6]+"\u20ac"+"\n";
				              text+=text(350)+": "+offers[rivalIndex][2]+"\n";
				              text+=text(260)+": "+offers[rivalIndex][7]+"\u20ac";
		               		setText(513,  text);
    									screenProgram=insertPairs(screenProgram, new int[] {25, 513},pos);
										break;

										case 1:
												horseList=new int[2][];
                      	horseList[0]=objects[offers[rivalIndex][3]];
                      	horseList[1]=objects[offers[rivalIndex][4]];
		  									text=text(181)+"\n\n";
		              		text+=text(183)+": "+offers[rivalIndex][6]+"\u20ac"+"\n";
		             		   text+=text(350)+": "+offers[rivalIndex][2]+"\n";
		              		text+=text(260)+": "+offers[rivalIndex][7]+"\u20ac";
                        text=replacePlaceholder(text, "<horse>", horseName(horseList[1]));

      									setText(515, text);
      									screenProgram=insertPairs(screenProgram, new int[] {25, 515},pos);

      									setText(519,horseName(horseList[1]));
      									screenProgram=insertPairs(screenProgram, new int[] {0x4008C2, (519<<16)|0x400|(19<<0), 0, 0},pos);

      									setText(518,text(244)+": ");
      									screenProgram=insertPairs(screenProgram, new int[] {25, 518},pos);

      									setText(517, horseName(horseList[0]));
      									screenProgram=insertPairs(screenProgram, new int[] {0x4008C2, (517<<16)|0x400|(20<<0), 0, 0},pos);

      									setText(516,text(243)+": ");
      									screenProgram=insertPairs(screenProgram, new int[] {25, 516},pos);
											break;

									}



							}
							break;


						case 155:
								int rivalIndex=arg1==0? chosenOffer : jobOffer;
								// Unlike case 137, this case has no check for -1, so the chosen
								// offer must exist and have a type from 1 to 5.
								setText(512,text(offerTypeTexts[offers[rivalIndex][0]-1]));
						break;




						case 156:

		          addParagraph(text(112), fonts[1]);
		          addParagraph(text(109), fonts[1]);
		          addParagraph(text(107), fonts[1]);
		          addParagraph(text(116), fonts[1]);
		          addParagraph(text(110), fonts[1]);
		          addParagraph(text(113), fonts[1]);
		          addParagraph(text(108), fonts[1]);
		          addParagraph(text(111), fonts[1]);
		          addParagraph(text(115), fonts[1]);
						break;


						case 110:
						horseList=findObjects(5, arg1, -1, false);
						break;



						case 104:
              // When horseList is null, chosenHorse indexes objects. Otherwise it indexes horseList.
              if(horseList==null)
      							shownHorse=objects[chosenHorse];
              else
           							shownHorse=horseList[chosenHorse];

  							for(int i=0 ; i<10 ; ++i)
  							{
  								skillRows[i][0]=i;
  								skillRows[i][1]=HorseCanvas.skill(shownHorse, i);
  							}

        				HorseCanvas.updateHorseValue(shownHorse);
            		String text="";

              // A heading is added only for field 18 equal to 99 or for jobHorse. A type-4
              // entry gets no heading.
              if(shownHorse[18]==HorseCanvas.FOR_SALE || shownHorse==jobHorse)
              {
              if(shownHorse==jobHorse && jobOffer>=0)
              {
                switch(offers[jobOffer][0])
                {
                  case 1:
                  text=text(145)+"\n";
                  break;
                  case 2:
                  text=text(146)+"\n";
                  break;
                  case 3:
                  text=text(148)+"\n";
                  break;
                  case 5:
                  text=text(147)+"\n";
                  break;
                }

              }
              else
              {
                text=text(149)+"\n";
              }
              }

            			// arg1 bits choose the lines: 1 for the name (also needs showHorseName), 4 for
            			// field 27, 0x20 for the location and 8 for both fields 21 and 32.
            			if((arg1&1)!=0 && showHorseName)
  							{
  							 text+=text(242)+": "+horseName(shownHorse)+"\n";
  							}
              		if((arg1&4)!=0)
  							{
  							 text+=text(88)+": "+text(genderTextIds[(shownHorse[27]>>0)&1])+"\n";
               		}
  						if((arg1&0x20)!=0)
  							{
  							 text+=text(134)+": "+areaNames[shownHorse[11]]+"\n";
  							}
              		if((arg1&8)!=0)
  							{
  							 text+=text(155)+": "+String.valueOf(shownHorse[21])+"\u20ac"+"\n";
  							}
  							if((arg1&8)!=0)
  							{
  							 text+=text(238)+": "+String.valueOf(shownHorse[32])+"\u20ac"+"\n";
  							}

                if(text.length()>0)
                  addParagraph(text, fonts[1]);

							break;



							case 108:
								addParagraph(text(384), fonts[1]);
		                // player[13] packs three 7-bit fields. Bits 0-6 and 7-13 are counts, and bits
		                // 14-20 index storeTextIds, which has 4 entries.
		                if(((player[13]>>0) &127)>0)
		                	carriedLines[0]=""+text(storeTextIds[0])+": "+((player[13]>>0) &127);
		                else
		                	carriedLines[0]=text(HorseCanvas.T_NO_STRAW);
		                if(((player[13]>>7) &127)>0)
		                	carriedLines[1]=""+text(storeTextIds[(player[13]>>14) &127])+": "+((player[13]>>7) &127);
		                else
		                	carriedLines[1]=text(HorseCanvas.T_NO_FEED_CARRIED);
							break;



							case 127:
								foalGender=randomInt(2);
								horseList=findObjects(5, 9999, -1, false);
								int counter=0;
								// The first pass counts so that freeNameIndexes can be sized exactly.
								// When the count is 0, freeNameIndexes is empty.
								for(int i=0 ; i<horseNames[foalGender].length ; ++i)
									if(!HorseCanvas.isNameUsed(foalGender, i))
										++counter;

								freeNameIndexes=new int[counter];
								if(counter>0)
								{
									counter=0;
									for(int i=0 ; i<horseNames[foalGender].length ; ++i)
										if(!HorseCanvas.isNameUsed(foalGender, i))
										{
											freeNameIndexes[counter]=i;
											++counter;
										}
								}
							break;


							case 103:
							if(horseList!=null && horseList.length>0)
							{
								int label=0;
								if(arg2!=0)
									horseListAction=arg2;
								else
								{
									// This is the same stack pop as case 141.
									int popped=(linkArgTop>=0? linkArgStack[linkArgTop--]:Integer.MIN_VALUE);
									if(popped!=Integer.MIN_VALUE)
										horseListAction=popped;
								}
								for(int i=horseList.length-1 ; i>=0 ; --i)
									if(horseList[i]!=null)
									{
										label=19+((horseList[i][27]>>0)&1);
										// horseListAction goes into bits 4 and up of the first word, so
										// horseListAction=3 gives 0x400032.
										screenProgram=insertPairs(screenProgram, new int[] {0x400000|(horseListAction<<4)|2, ((512+i)<<16)|0x400|(label<<0), 0, 0|i},pos);
										setText(512+i, horseName(horseList[i]));
									}
							}
						break;

						case 149:
							if(freeNameIndexes!=null && freeNameIndexes.length>0)
							{
								int label=19+foalGender;
               	for(int i=0 ; i<freeNameIndexes.length ; ++i)
								{
									// The label depends on foalGender, and the last word holds the real
									// entry index rather than the list position.
									screenProgram=insertPairs(screenProgram, new int[] {0x400000|(arg2<<4)|2, ((512+i)<<16)|0x400|(label<<0), 0, 0|freeNameIndexes[i]},pos);
									setText(512+i, horseNames[foalGender][freeNameIndexes[i]]);
								}
							}
						break;
					}
  }

	public static boolean focusBottomVisible;

	public static int confirmAction;
	public static int confirmIndex;
	public static int focusedItemPos;

	public static boolean splashNeedsPaint;

	public static boolean isInGame = false;

//******************************************************************
// Returns how many pairs to skip for the condition check 'commandId'
//******************************************************************

	public static final int gamePairsToSkip(int commandId, int arg1, int arg2, int arg3, int program[], int pos)
	{
		switch (commandId)
		{
		case 158:
		{
			if (player[12] != (-1))
			{
				// This returns 0 only when player[12] is set, breedingWeek is negative and the record
				// at objects[player[12]] has the same [11] value as player[11].
				if (breedingWeek >= (0));
				else if (player[12] != (-1) && objects[player[12]][11] != player[11]);
				else return (0);
			}

			return (1);
		}

		case 145:
		{
			if (foalNamed) return (1);

			return (0);
		}

		case 153:
		{
			// highScores is filled on first use by ensureHighScore().
			if (highScores == null) ensureHighScore();

			for (int n = 0; n < 1; n++)
			{
				if (highScores[n] > 0) return (0);
			}

			return (2);
		}

		case 147:
		{
			int result;
			if (player[12] != -1 || breedingWeek == -1) return (1);

			if (breedingHorses[2] != null && breedingHorses[2] == shownHorse && breedingWeek != -1) result = 1;
			else if (breedingHorses[1] == shownHorse && breedingWeek >= 1) result = 1;
				 else result = 0;

			return (result);
		}

		case 148:

			if (player[12] == -1) return (0);
			return (1);

		case 150:
		{
			if (medals[arg1][0] <= 0 && medals[arg1][1] <= 0 && medals[arg1][2] <= 0);
			else return (0);

			return (1);
		}

		case 151:
		{
			for (int n = 0; n < medals.length; n++)
			{
				if (medals[n][0] <= 0 && medals[n][1] <= 0 && medals[n][2] <= 0);
				else return (1);
			}

			return (0);
		}

		case 154:

			for (int n = 0; n < 180; n++)
			{
				// Only records of type 5 are checked, and jobHorse is excluded. A single one with [18]
				// below 98 gives 0.
				if (objects[n] == null || objects[n][3] != (5)) continue;

				if (jobHorse == null);
				else if (objects[n] == jobHorse) continue;

				if (objects[n][18] < (98))
				{
					return (0);
				}
			}

			return (1);

		case 121:
		{
			if (player[12] == -1 && breedingWeek < 0) return (0);

			return (1);
		}

		case 106:
		{
			if (stores[arg1] > 900);
			else return (0);

			return (1);
		}

		case 134:
		{
			if (manureHeap < HorseCanvas.HEAP);
			else return (1);

			return (0);
		}

		case 136:
		{
			if (jobOffer >= (0));
			else return (1);

			return (0);
		}

		case 107:
		{
//------------------------------------------------------------------
// player[13] packs 7-bit values at bits 0, 7 and 14
//------------------------------------------------------------------

			if (stores[arg1] > (0))
			{
				// arg1 0 checks the field at bit 0. Any other arg1 must equal the field at bit 14,
				// and the field at bit 7 must be at least 100.
				if (arg1 == 0)
				{
					if ((player[13] >> 0x00 & 0x7f) < HorseCanvas.CARRY) return (0);
				}
				else
				{
					if (arg1 != (player[13] >> 0x0e & 0x7f) ||
						((arg1 == (player[13] >> 0x0e & 0x7f)) && (((player[13] >> 7) & 0x7f) < HorseCanvas.CARRY)))
					{
						return (0);
					}
				}
			}

			return (1);
		}

		case 109:
		{
			if (areaHasHorse && player[12] < (0)) return (0);

			return (1);
		}

		case 111:
		{
			if (player[12] < (0) || player[11] != objects[player[12]][11])
			{
				// arg1 is expected to be 0 or 1, and it is inverted when player[12] is unset or does
				// not match.
				return (1 - arg1);
			}

			return (arg1);
		}

		case 115:
		{
			// chosenBox indexes the 11 rows of boxes, and its initial value of -1 is not a valid row.
			if ((boxes[chosenBox][1] >> 0x12 & 0x7f) < (99))
			{
				return (0);
			}

			return (1);
		}

		case 116:
		{
			if ((boxes[chosenBox][1] >> 0x00 & 0x7f) < (arg1))
			{
				return (0);
			}

			return (1);
		}

		case 119:
		{
			if ((boxes[chosenBox][1] >> 0x09 & 0x7f) >= (arg1) &&
				(boxes[chosenBox][1] >> 0x07 & 3) == (player[13] >> 14 & 0x7f));
			else return (0);

			return (1);
		}

		case 131:
		{
			if (areaHasHorse) return (0);

			return (arg3);
		}

		case 135:

		case 120:
		{
			return (layoutSkip);
		}

		case 140:
		{
			if (ringHorseId == (-1) && player[12] >= (0) &&
				player[11] == objects[player[12]][11] &&
				countObjects(5, player[11], ((-1)), false) == 1)
			{
				return (0);
			}

			if (ringHorseId == (-1) && player[12] < (0) &&
				countObjects(5, player[11], ((-1)), false) == 1)
			{
				return (0);
			}

			return (1);
		}

		case 123:
		{
			// arg3 selects the polarity of the comparison, and arg1 2 with horseList[chosenHorse][15]
			// equal to 16 always passes.
			if (arg1 == (2) && horseList[chosenHorse][15] == (16))
			{
				return (1);
			}
			else if (HorseCanvas.stat(horseList[chosenHorse], arg1) > arg2)
			{
				return (arg3);
			}

			return (1 - arg3);
		}

		case 128:
		{
			return (layoutSkip);
		}

		case 118:
		{
			if ((boxes[chosenBox][1] >> 0x10 & (1)) == (0))
				return (2);

			return (0);
		}

		case 125:
		{
			if (breedingHorses[0] != null);
			else if (breedingHorses[1] != null);
			else if (breedingHorses[2] != null);
			else return (1);

			return (0);
		}

		case 157:
		{
			if (!(player[11] == 3 && player[12] == -1));
			else return (0);

			return (1);
		}
		}

		// Unknown commands report 0.
		return (0);
	}

	public static final boolean handleGameCommandAction(int action, int arg1, int arg2, int arg3, int arg4, int[] program, int pos)
	{
		return (false);
	}

	public HorseEngine()
	{
		resourceClass = getClass();
		instance = this;

		exitOnError(loadLangSettings());

//------------------------------------------------------------------
// Set locale
//------------------------------------------------------------------

		String locale;
		// The locale stays null when the property is missing.
		if ((locale = System.getProperty("microedition.locale")) != null) locale = locale.toUpperCase();

		exitOnError(loadLangFile(locale));

		currentScreen = (-1);
		currentLevel = 200;

		currentMode = 0;

		settings = new byte[5];

		// Audio defaults are written only when loadSettings() returns nonzero.
		if (loadSettings() != 0)
		{
//------------------------------------------------------------------
// Default audio settings ..
//------------------------------------------------------------------

			settings[0] = (1);
			settings[1] = (1);
			settings[3] = (0);
			settings[2] = (1);
			settings[4] = (10);

			saveSettings();
		}

		unusedGraphics = null;
	}

	public final void run()
	{
		switch (currentScreen)
		{
		case 1:
		{
			createMapBuffer();
			loadResources();
			requestImages(3, 5);
			loadImages();

			HorseCanvas.prepareTracks();
			loadProgress = 100;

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

			canvas.setTimer(3000, 30, true);
			break;
		}

		case 12:
		{
			requestImages(0, 70);
			loadImages();
			initGameState();

			if (isContinuing)
			{
				loadGame();
				for (int n = 0; n < templateCount; n++)
				{
					HorseCanvas.placeObject(n, false);
				}
			}

			setCameraTarget(player);
			cameraHalfWidth = screenWidth / 2;
			cameraHalfHeight = screenHeight / 2;

			updateCamera();
			// The lock on mapBufferGraphics is held across the sleep and redrawMapBuffer().
			synchronized (mapBufferGraphics)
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

				redrawMapBuffer();
			}

			if (!(isContinuing))
				l();

			isPaused = false;

			loadProgress = 100;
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

			if (!gameLoaded)
				setScreen(12, 308, 129, false);
			break;
		}
		}
		// Both paths finish by clearing loadingMode and loaderThread, marking the loader as done.
		loadingMode = 0;

		loaderThread = null;
	}

//------------------------------------------------------------------
// Starts the loading thread for the given state
//------------------------------------------------------------------
	private static final void startLoader(int state)
	{
		loadingMode = state;
		loadProgress = 0;

		// run() chooses its work from currentScreen, not from loadingMode.
		loaderThread = new Thread(instance);
		loaderThread.start();
	}

	private static final void enterScreen()
	{
		switch (currentScreen)
		{
		case 1:
		{
			splashNeedsPaint = true;
			startLoader(1);
			break;
		}

		case 2:
		{
			splashNeedsPaint = true;
			currentLevel = 0xcb;
			canvas.setTimer(3000, 30, true);
			break;
		}

		case 3:
		{
			splashNeedsPaint = true;
			currentLevel = 0xcb;
			canvas.setTimer(3000, 25, true);
			break;
		}

		case 4:
		case 5:
		{
			isPaused = false;
			break;
		}

		case 12:
		{
			// State 12 starts its loader only when loaderRequested is set.
			if (loaderRequested)
			{
				startLoader(2);

				if (settings[2] == 1)
				{
					HorseCanvas.stopAndApplyVolume();
					HorseCanvas.playTrack(2);
				}

				isInGame = true;
			}
			break;
		}
		}
	}

//******************************************************************
// Handles a menu action ..
//******************************************************************

	public static final void doAction(int actionCode, int index, int param, int fourth)
	{
		// Bit 0x400 sends the low 10 bits to setScreen() and skips all menu processing, so a
		// code such as 0x405 calls setScreen(5).
		if ((actionCode & 0x400) != 0)
		{
			setScreen((actionCode & 0x3ff));
			return;
		}

		// Everything that reads or changes the history in screenHistory, and the menu in
		// screenProgram, stays inside this lock.
		synchronized (screenHistory)
		{
			if (screenProgram != null)
			{
				int length = screenProgram.length;
				menuLeft = 0;
				menuTop = 0;

				menuRight = screenWidth;
				menuBottom = screenHeight;

//------------------------------------------------------------------
// Process objects ..
//------------------------------------------------------------------

				for (int pos = 2; pos < length; pos += 2)
				{
					int cmd = screenProgram[pos] & 0xf;

					if (cmd == 1)
					{
						int commandNo = (screenProgram[pos] >> 0x04) & 0xff;
						int arg1 = screenProgram[pos + 1] & 0xffff;
						int arg2 = (screenProgram[pos + 1] >> 0x10) & 0xffff;
						int arg3 = (screenProgram[pos] >> 0x10) & 0xffff;

						if (handleCommandAction((actionCode & 0x3ff), commandNo, arg1, arg2, arg3,
							 screenProgram, pos)) return;

//------------------------------------------------------------------
// Skip used menu data ..
//------------------------------------------------------------------
						pos += (pairsToSkip(commandNo, arg1, arg2, arg3, screenProgram, pos) << 1);
					}
				}

				exec_button_action:{
//------------------------------------------------------------------
// Go back ..
//------------------------------------------------------------------

					if ((actionCode & 0x3ff) == 0x1f5)
					{
						for (int n = 0; n <= index; n++)
						{
							clearHistorySlot();
							historySlot = (historySlot - 1 + 20) % 20;
						}

						// On screen 12, reaching entry 0 reopens level 0xc9 instead of replaying
						// the stored entry.
						if (currentScreen == 12 && historySlot == 0)
						{
							setScreen(12, 0xc9, 0, false);
						}
						else
						{
							// Each history entry is 6 ints. Offsets 1 to 3 are the arguments for
							// setScreen(), offset 0 is the cursor and offset 5 is a scroll amount.
							setScreen(screenHistory[historySlot * 6 + 1], screenHistory[historySlot * 6 + 2],
									screenHistory[historySlot * 6 + 3], false);
						}
					}
//------------------------------------------------------------------
// Clear menu
//------------------------------------------------------------------
					else if ((actionCode & 0x3ff) == 0x1fa)
					{
						// historySlot is captured first because the loop changes it. Otherwise
						// fewer entries than intended would be popped.
						int depth = historySlot;

						for (int n = 0; n < depth; n++)
						{
							clearHistorySlot();
							historySlot = (historySlot - 1 + 20) % 20;
						}

						screenProgram = null;
						setScreen(12, 0xc9, 0, false);
					}
					else if (focusedItemPos > 1 && focusedItemPos < (screenProgram.length - 1))
					{
//------------------------------------------------------------------
// Index button selected ..
//------------------------------------------------------------------
						int focusedCmd;
						// Types 2 and 3 go to the shared handling below, types 11 and 15 have
						// their own rules, and any other type leaves the labelled block.
						switch (focusedCmd = screenProgram[focusedItemPos] & 0xf)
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
							if ((actionCode & 0x3ff) == 0x1f4 &&
								(screenProgram[focusedItemPos] >> 0x15 & 3) >= 2)
							{
								pushLinkArg(screenProgram[focusedItemPos + 2] >>> 0x10 & 0xffff);
							}
							break;
						}

						case 11:
						{
							if ((actionCode & 0x3ff) == 0x1f4)
							{
								// Bits 4 to 11 hold the screenProgram index of the group header. The
								// option number is the distance to it in pairs, so a header at 10 and
								// focusedItemPos at 16 gives option 3.
								int groupPos = screenProgram[focusedItemPos] >> 0x04 & 0xff;
								if ((screenProgram[groupPos] >> 12 & 3) >= 2)
								{
									int chosenOption = (screenProgram[groupPos] >> 0x04 & 0xff);
									int option = (focusedItemPos - groupPos) >> 1;

									if (chosenOption != (option))
									{
										// The chosen option is stored in bits 4 to 11 of the
										// header. The action in bits 12 to 23 of the item fires
										// only when the option changes.
										screenProgram[groupPos] &= ~0xff0;
										screenProgram[groupPos] |= (option << 4);
										doAction(screenProgram[focusedItemPos] >> 12 & 0xfff, 0, 0, 0);
									}
								}
								return;
							}
							break exec_button_action;
						}
						}

						if ((actionCode & 0x3ff) == 0x1f4 &&
							(screenProgram[focusedItemPos] >> 0x15 & 3) >= 2)
						{
							// Types 3 and 15 call setScreen() with the packed value minus 1. Every
							// other type is handled again as a menu action.
							if (focusedCmd != 3 && focusedCmd != 15)
							{
								doAction(screenProgram[focusedItemPos] >> 0x04 & 0xffff, screenProgram[focusedItemPos + 3] & 0xffff,
										screenProgram[focusedItemPos + 3] >>> 0x10 & 0xffff, screenProgram[focusedItemPos + 2] >>> 0x10 & 0xffff);
							}
							else
							{
								setScreen((screenProgram[focusedItemPos] >> 0x04 & 0xffff) - 1, screenProgram[focusedItemPos + 3] >> 0x10 & 0xffff,
										screenProgram[focusedItemPos + 3] & 0xffff, false);
							}
							return;
						}
					}
				}
			}

			if (screenProgram != null)
			{
				// The layout is in bits 23 to 30 of screenProgram[0], and the step size is in
				// bits 20 to 23 of screenProgram[1].
				int layout = (screenProgram[0] >> 23) & 0xff;
				int step = (screenProgram[1] >> 20) & 0xf;
				int itemCount = HorseEngine.selectableCount;

				switch (actionCode & 0x3ff)
				{
				case 0x01f8:
				{
					int value;
					// A change is applied only when the cursor stays within 0 to itemCount - 1.
					// Otherwise it is left unchanged.
					if (layout == 2 && (value = screenHistory[6 * historySlot + 0] - 1) >= 0)
						screenHistory[6 * historySlot + 0] = value;
					return;
				}

				case 0x01f9:
				{
					int value;
					if (layout == 2 && (value = screenHistory[6 * historySlot + 0] + 1) < itemCount)
						screenHistory[6 * historySlot + 0] = value;
					return;
				}

				case 0x01f7:
				{
					if (layout == 2)
					{
						int value;
						if ((value = screenHistory[6 * historySlot + 0] + step) < itemCount)
							screenHistory[6 * historySlot + 0] = value;
						return;
					}

					// Outside layout 2, focusBottomVisible selects cursor movement clamped to
					// itemCount - 1, and without it the entry scrolls by a sixth of screenHeight.
					if (focusBottomVisible)
					{
						screenHistory[6 * historySlot + 0]++;
						if (screenHistory[6 * historySlot + 0] >= itemCount)
							screenHistory[6 * historySlot + 0] = itemCount - 1;
					}
					else
					{
						screenHistory[6 * historySlot + 5] += screenHeight / 6;
					}

					return;
				}

				case 0x01f6:
				{
					if (layout == 2)
					{
						int value;
						if ((value = screenHistory[6 * historySlot + 0] - step) >= 0)
							screenHistory[6 * historySlot + 0] = value;
						return;
					}

					if (focusTopVisible)
					{
						screenHistory[6 * historySlot + 0]--;
						if (screenHistory[6 * historySlot + 0] < 0) screenHistory[6 * historySlot + 0] = 0;
					}
					else
					{
						screenHistory[6 * historySlot + 5] -= screenHeight / 6;
					}
					return;
				}
				}
			}
		}

		switch (actionCode & 0x3ff)
		{
//------------------------------------------------------------------
// Audio volume ..
//------------------------------------------------------------------
		case 0x11:
		{
			settings[4] = (byte) index;
			HorseCanvas.stopAndApplyVolume();
			break;
		}

		case 0x01:
		{
			instance.destroyApp(true);
			break;
		}

		case 0x02:
		{
			isContinuing = false;
			setScreen(12, 0xc9, 100, true);
			break;
		}

		case 0x06:
		{
			// Only highScores[0] is cleared, because the loop bound is 1.
			for (int n = 0; n < 1; n++)
			{
				highScores[n] = 0;
			}
			bestHorseName = "";
			bestHorseValue = 0;
			bestHorsePrice = 0;
			saveHighScore();
			// The history is popped first, so offset 4 is cleared on the entry that becomes
			// current.
			doAction(501, 0, 0, 0);
			screenHistory[6 * historySlot + 4] = 0;
			break;
		}

		case 0x07:
		{
			updateHighScore();
			setScreen(5, 203, 100, false);
			break;
		}

		case 0x10:
		{
			settings[2] = 0;
			settings[3] = 0;
			HorseCanvas.stopAndApplyVolume();
			break;
		}

		case 0x0e:
		{
			settings[2] = 1;
			settings[3] = 0;
			HorseCanvas.stopAndApplyVolume();
			// isInGame selects track 2 over track 1.
			if (isInGame)
			{
				if (settings[2] == 1)
				{
					HorseCanvas.stopAndApplyVolume();
					HorseCanvas.playTrack(2);
				}
				break;
			}

			if (settings[2] == 1)
			{
				HorseCanvas.stopAndApplyVolume();
				HorseCanvas.playTrack(1);
			}
			break;
		}

		case 0x0f:
		{
			settings[2] = 0;
			settings[3] = 1;
			HorseCanvas.stopAndApplyVolume();
			break;
		}

		case 0x12:
		{
			saveGame();
			doAction(7, 0, 0, 0);
			HorseCanvas.stopAndApplyVolume();
			if (settings[2] == 1)
			{
				HorseCanvas.stopAndApplyVolume();
				HorseCanvas.playTrack(1);
			}
			isInGame = false;
			break;
		}

		case 0x18:
		{
			if (index == 0)
			{
				settings[2] = 0;
				settings[3] = 0;
			}

			if (index == 1)
			{
				// Index 1 keeps the settings[3] mode only when that mode alone is on. Otherwise it
				// switches to settings[2].
				if (settings[2] != 1 && settings[3] == 1)
				{
					settings[2] = 0;
					settings[3] = 1;
				}
				else
				{
					settings[2] = 1;
					settings[3] = 0;
				}

				HorseCanvas.playTrack(0);
			}
			setScreen(5, 0xcb, 100, false);
			break;
		}

		case 0x19:
		{
			if (loadingMode == 0)
			{
				setScreen(4);
				isPaused = false;
			}
			break;
		}

		case 0x1e:
		{
			if (currentScreen == 1)
			{
				setScreen(2);
				break;
			}
			else setScreen(3);

			break;
		}

		case 0x13:
			// Pops one entry and replays the action 0x14 or 0x1c saved in confirmAction/confirmIndex.
			clearHistorySlot();
			doAction(HorseEngine.confirmAction, confirmIndex, 0, 0);
			break;

		case 0x14:
		{
			setText(512, text(index));
			confirmAction = param;
			confirmIndex = fourth;
			setScreen(-1, 0xca, 2, false);
			break;
		}

		case 0x1c:
		{
			confirmAction = param;
			confirmIndex = fourth;
			setScreen(-1, 202, 8, false);
			break;
		}

//------------------------------------------------------------------
// Show dialog ..
//------------------------------------------------------------------
		case 0x15:
		{
			String title = text(index);
			String text = text(param);
			int[] obj;

			switch (param)
			{
			case 0x03c:
			{
				if ((obj = objectById(fourth))[3] == 5)
				{
					text = replacePlaceholder(text, "<horse>", horseName(obj));
				}
				HorseCanvas.removeHorse(obj);
				break;
			}

			case HorseCanvas.T_RECEIVE:
			{
				text = replacePlaceholder(text, "<cash>", (fourth + "\u20ac"));
				break;
			}

			case 0x0eb:
			case 0x16e:
			case HorseCanvas.T_NOT_FIT:
			{
				text += "\n";
				if ((obj = objectById(fourth))[3] == 5)
				{
					if (HorseCanvas.stat(obj, 0) < 10)
						text += "\n" + text(0x8d);
					if (HorseCanvas.stat(obj, 1) < 10)
						text += "\n" + text(0x9c);
					if (HorseCanvas.stat(obj, 2) < 40)
						text += "\n" + text(0x8e);
					if (param == 0x16e)
					{
						if (HorseCanvas.stat(obj, 6) < 20)
							text += "\n" + text(0x8c);
						if (HorseCanvas.stat(obj, 3) < 50)
							text += "\n" + text(0x8a);
					}
				}
				break;
			}

			case 0x16f:
			{
				if ((obj = objectById(fourth))[3] == 5)
				{
					text = replacePlaceholder(text, "<horse>", horseName(obj));
					// obj[22] indexes disciplineTextIds, which has 10 entries, so it must be 0 to 9.
					text = text + "\n" + text(disciplineTextIds[obj[22]])
							+ ": " + HorseCanvas.skill(obj, obj[22]);
				}
				break;
			}

			case 0x08f:
			case 0x0e3:
			case 0x0e4:
			case 0x0e5:
			case 0x0e6:
			{
				if ((obj = objectById(fourth))[3] == 5)
				{
					text = replacePlaceholder(text, "<horse>", horseName(obj));
					text = replacePlaceholder(text, "<horse>", horseName(obj));
				}

				// When isRiding is set, these dialogs close through the 98 branch below.
				if (isRiding) fourth = 98;
				break;
			}
			}

			setText(512, title);
			setText(0x201, text);
			// 99, 98, 97 and 77 select a different follow-up screen. Any other value shows the
			// plain dialog.
			if (fourth == 99)
			{
				setScreen(5, 203, 100, false);
				setScreen(12, 0xca, 3, false);
			}
			else
			{
				if (fourth == 98)
				{
					setScreen(-1, 0x0ca, 0x7, false);
				}
				else if (fourth == 97)
				{
					setScreen(-1, 0x0ca, 0x82, false);
				}
				else if (fourth == 77)
				{
					setScreen(12, 301, 101, false);
					setScreen(-1, 0x0ca, 0x3, false);
				}
				else
				{
					setScreen(-1, 0x0ca, 0x3, false);
				}
			}
			break;
		}

		case 0x16:
		{
			isContinuing = true;
			setScreen(12, 201, 100, true);
			break;
		}

		case 0x17:
		{
			if (storageExists(2))
				doAction(20, 8, 2, 0);
			else doAction(2, 0, 0, 0);
			break;
		}

		case 0x88:
		{
			int[] horse = objects[player[12]];
			int horseId = objectId(horse);
			// These thresholds of 10, 10 and 40 match the warnings added to dialog text 0xeb.
			if (HorseCanvas.stat(horse, 0) >= 10 && HorseCanvas.stat(horse, 1) >= 10 && HorseCanvas.stat(horse, 2) >= 40)
			{
				doAction(506, 0, 0, 0);
				startRide();
				break;
			}

			doAction(506, 0, 0, 0);
			doAction(21, HorseCanvas.T_ATTENTION, 235, horseId);
			break;
		}

		default:
			HorseCanvas.handleAction(actionCode, index, param, fourth);
			break;
		}
	}
    public static boolean fieldTicked = true;
    public static int heldKeys;
    public static int fieldKey;
    public static int repeatKey;
    public static int pausedKey = -5;
    public static int fieldKeyCooldown = 0;
    public boolean jingleOver = false;
    public static int frameTick;

    // Per-frame update: key repeat of soft-key actions, game ticks and field key actions
    public final void updateFrame() {
        frameCount++;
        // jingleOver lets this run at most once per instance.
        if (!jingleOver && HorseCanvas.trackState(0) == 2) {
            jingleOver = true;
            if (settings[2] == 1) {
                HorseCanvas.stopAndApplyVolume();
                HorseCanvas.playTrack(1);
            }
        }
        if (loadingMode == 0) {
            if (fieldKeyCooldown > 0) {
                fieldKeyCooldown--;
            }
            // While paused, held-key state is dropped every frame. Only a key stored in pausedKey
            // (-5 means none) is replayed, and then the frame ends.
            if (isPaused) {
                repeatKey = 0;
                pendingMenuKey = 0;
                heldKeys = 0;
                fieldKey = 0;
                // Replay the key that was pressed while paused
                if (pausedKey != -5 && currentScreen == 12 && screenProgram == null) {
                    enterCheatKey(pausedKey);
                    pausedKey = -5;
                    return;
                }
            } else {
                if (screenProgram != null) {
                    heldKeys = 0;
                    fieldKey = 0;
                } else {
                    repeatKey = 0;
                }
                int firstPress = 0;
                if (pendingMenuKey != 0) {
                    if (repeatKey == 0) {
                        firstPress = 1;
                    }
                    repeatKey = pendingMenuKey;
                }
                // Fires on a fresh press (pendingMenuKey set) or 3 frames after repeatKeyFrame.
                if (repeatKey != 0 && (repeatKeyFrame + 2 < frameCount || pendingMenuKey != 0)) {
                    int action = 0;
                    // Codes -5 to -1 share their softKeyActions slot with a number key. Slots 1-7
                    // are read here and softKeyActions[0] is not.
                    switch (repeatKey) {
                        case -7:
                            action = softKeyActions[1];
                            break;
                        case -6:
                            action = softKeyActions[2];
                            break;
                        case -5:
                        case 54:
                            action = softKeyActions[3];
                            break;
                        case -4:
                        case 56:
                            action = softKeyActions[5];
                            break;
                        case -3:
                        case 51:
                            action = softKeyActions[4];
                            break;
                        case -2:
                        case 53:
                            action = softKeyActions[7];
                            break;
                        case -1:
                        case 49:
                            action = softKeyActions[6];
                            break;
                        default:
                            break;
                    }
                    // Actions 502..505 repeat while the key is held
                    switch (action & 0xffff) {
                        case 502:
                        case 503:
                        case 504:
                        case 505:
                            // When screenProgram is null, repeatKey was cleared just above, so a set
                            // pendingMenuKey counts as a first press. Even a repeatable action then
                            // fires once and does not repeat.
                            if (firstPress != 0) {
                                repeatKey = 0;
                                pendingMenuKey = 0;
                                repeatKeyFrame = Integer.MAX_VALUE;
                                break;
                            }
                            // With repeatKeyFrame = frameCount, a held key fires again once frameCount
                            // passes repeatKeyFrame + 2, every third frame: 10 repeats at 13, 16 and 19.
                            repeatKeyFrame = frameCount;
                            pendingMenuKey = 0;
                            break;
                        default:
                            repeatKey = 0;
                            pendingMenuKey = 0;
                            repeatKeyFrame = Integer.MAX_VALUE;
                            break;
                    }
                    // Action 0 means the key has no binding. pendingMenuKey is dropped and the
                    // frame goes on to the ticks.
                    if (action != 0) {
                        if ((action & 0x400) > 0) {
                            boolean keep = false;
                            if ((action & 0x800) > 0) {
                                keep = true;
                            }
                            // Bit 0x400 marks a packed call. Bits 0-9, 12-21 and 22-31 are three
                            // 10-bit arguments, and bit 0x800 sets keep. For example,
                            // 428651532 = 12 | 0x400 | 203<<12 | 102<<22 gives setScreen(12, 203,
                            // 102, false).
                            setScreen(action & 0x3ff, action >> 12 & 0x3ff, action >> 22 & 0x3ff, keep);
                            return;
                        }
                        // Otherwise the low 16 bits are the action. The arithmetic shift passes
                        // the upper half, sign kept, as its argument, so 502 gives doAction(502, 0,
                        // 0, 0).
                        doAction(action & 0xffff, action >> 16, 0, 0);
                        return;
                    }
                    pendingMenuKey = 0;
                }
                frameTick = 0;
                // Runs ticksPerFrame ticks per frame.
                while (frameTick < ticksPerFrame) {
                    if (currentScreen == 12 && currentLevel == 201) {
                        if (isRiding) {
                            tickRide(heldKeys);
                        } else {
                            tickCount++;
                            fieldTicked = true;
                            // Once carryHintTicks is set positive, it counts ticks up past 100 and then
                            // drops back to 0.
                            if (carryHintTicks > 0) {
                                carryHintTicks++;
                                if (carryHintTicks > 100) {
                                    carryHintTicks = 0;
                                }
                            }
                            // Runs once every 606 ticks.
                            if (tickCount % 606 == 0) {
                                rollRandomEvents();
                                if (money < 0) {
                                    int ownHorses = 0;
                                    for (int slot = 0; slot < 180; slot++) {
                                        // Counts slots whose [3] is 5 and [18] is below 98,
                                        // leaving out the array held in jobHorse (compared by
                                        // reference).
                                        if (objects[slot] != null && objects[slot][3] == 5 && (jobHorse == null || objects[slot] != jobHorse)
                                                && objects[slot][18] < 98) {
                                            ownHorses++;
                                        }
                                    }
                                    if (ownHorses == 0) {
                                        if (settings[3] == 1) {
                                            HorseCanvas.playTrack(8);
                                        }
                                        deleteStorage(2);
                                        doAction(506, 0, 0, 0);
                                        setScreen(12, 310, 0, false);
                                    }
                                }
                            }
                            // Only states 0 and 7 of player[11] take part in the area checks. Any
                            // other state keeps its value inside the area.
                            if (player[11] == 0 || player[11] == 7) {
                                int tile;
                                // Player position in 12-pixel cells as a row-major index with mapColumns
                                // cells per row. With player[0] 60, player[1] 120 and mapColumns 42 it
                                // gives 10*42+5 = 425. The four ranges are 42 apart, so with 42 columns
                                // they form one 4x4 block.
                                if ((tile = player[1] / 12 * mapColumns + player[0] / 12) >= 500 && tile <= 503 || tile >= 458 && tile <= 461
                                        || tile >= 416 && tile <= 419 || tile >= 542 && tile <= 545) {
                                    // atRanchGate records being inside. This makes the messages, and the
                                    // switch of player[11] and the linked horse between 7 and 0,
                                    // happen once per crossing.
                                    if (!atRanchGate) {
                                        HorseCanvas.showFieldMessage(areaNames[7], 30, 2, 0);
                                        player[11] = 7;
                                        int[] horse;
                                        if ((horse = objectById(player[12])) != null) {
                                            horse[11] = 7;
                                        }
                                        atRanchGate = true;
                                    }
                                } else if (atRanchGate) {
                                    HorseCanvas.showFieldMessage(areaNames[0], 30, 2, 0);
                                    atRanchGate = false;
                                    player[11] = 0;
                                    int[] horse;
                                    if ((horse = objectById(player[12])) != null) {
                                        horse[11] = 0;
                                    }
                                }
                                // Two blocks three cells wide. The one at 1206/1248 sets trailStart to 1
                                // and the one at 1184/1226 sets 2. The message appears on entry
                                // only, and areaNames[0] appears on leaving.
                                if (!isRiding && (tile >= 1206 && tile <= 1208 || tile >= 1248 && tile <= 1250
                                        || tile >= 1184 && tile <= 1186 || tile >= 1226 && tile <= 1228)) {
                                    if (trailStart == 0) {
                                        HorseCanvas.showFieldMessage(text(234), 30, 2, 0);
                                        if (tile >= 1206 && tile <= 1208 || tile >= 1248 && tile <= 1250) {
                                            trailStart = 1;
                                        } else {
                                            trailStart = 2;
                                        }
                                    }
                                } else if (trailStart > 0) {
                                    HorseCanvas.showFieldMessage(areaNames[0], 30, 2, 0);
                                    trailStart = 0;
                                }
                            }
                            HorseCanvas.walkPlayer(heldKeys);
                            HorseCanvas.updateHorseNeeds();
                            HorseCanvas.moveHorsesAndPeople();
                            HorseCanvas.updateBoxes();
                            HorseCanvas.tickFieldMessage();
                            updateOffers();
                            HorseCanvas.updateRingTraining();
                            updateWeekly();
                            // Field key actions run on the first tick of a frame only, and not
                            // during the fieldKeyCooldown, which falls by one per frame, not per
                            // tick.
                            if (fieldKeyCooldown == 0 && frameTick == 0) {
                                switch (fieldKey) {
                                    case -6:
                                        if (hasNewMessages) {
                                            setText(512, readMessages());
                                            setScreen(12, 203, 102, false);
                                        }
                                        break;
                                    case -5:
                                    case 54:
                                        if (player[6] != 5 && player[6] != 4 && player[3] != 2) {
                                            // Five-frame cooldown so a held fire key does not
                                            // trigger on every frame.
                                            fieldKeyCooldown = 5;
                                            if (player[11] >= 0) {
                                                if (trailStart > 0 && player[11] == 0) {
                                                    // A player[12] of -1 means no entry; otherwise it
                                                    // indexes objects.
                                                    if (player[12] != -1) {
                                                        setText(512, replacePlaceholder(text(233), "<horse>", horseName(objects[player[12]])));
                                                        setScreen(12, 308, 4, false);
                                                        break;
                                                    }
                                                    doAction(21, 234, 232, 0);
                                                    break;
                                                }
                                                doAction(HorseCanvas.FIRE, player[11], 0, 0);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    // A tick that sets loadingMode ends the frame without running the remaining ticks.
                    if (loadingMode > 0) {
                        return;
                    }
                    frameTick++;
                }
            }
        } else {
            // While loadingMode is set, all key state is dropped so no key is still held when
            // loadingMode returns to 0.
            pendingMenuKey = 0;
            repeatKey = 0;
            heldKeys = 0;
            fieldKey = 0;
        }
    }

    // Key press handler
    public final void handleKeyPress(int keyCode) {
        if (loadingMode > 0) {
            return;
        }
        // Key -7 on the field is consumed here in every case.
        if (keyCode == -7 && currentScreen == 12 && screenProgram == null) {
            if (isRiding) {
                if (!isPaused) {
                    setScreen(12, 308, 5, false);
                    return;
                }
            } else if (player[6] != 4) {
                if (isPaused) {
                    HorseCanvas.resumeMusic();
                    isPaused = false;
                }
                setScreen(13, 203, 0, false);
            }
            return;
        }
        if (isRiding && screenProgram == null && keyCode == -6) {
            if (!isPaused) {
                horseList = new int[1][];
                horseList[0] = ridingHorse;
                chosenHorse = 0;
                doAction(HorseCanvas.HORSE, 0, 0, 0);
            }
            return;
        }
        // Key 0 toggles pause
        if (keyCode == 48 && currentScreen > 2) {
            if (isPaused) {
                isPaused = false;
                HorseCanvas.resumeMusic();
                return;
            }
            isPaused = true;
            HorseCanvas.pauseMusic();
            return;
        }
        // With screenProgram set, the key goes to the repeat logic in updateFrame(). repeatKeyFrame
        // of 0 lets it fire on the next frame, and setting repeatKey makes repeatable actions repeat.
        if (screenProgram != null) {
            repeatKeyFrame = 0;
            repeatKey = keyCode;
            pendingMenuKey = keyCode;
            return;
        }
        // While paused on the field, only the last key pressed is kept for replay.
        if (isPaused && currentScreen == 12 && screenProgram == null) {
            pausedKey = keyCode;
            return;
        }
        switch (currentScreen) {
            case 12:
                // Set the direction bit for the held key
                switch (keyCode) {
                    case -5:
                    case 54:
                        heldKeys |= HorseCanvas.KEY_FIRE;
                        break;
                    case -4:
                    case 56:
                        heldKeys |= HorseCanvas.KEY_RIGHT;
                        break;
                    case -3:
                    case 51:
                        heldKeys |= HorseCanvas.KEY_LEFT;
                        break;
                    case -2:
                    case 53:
                        heldKeys |= HorseCanvas.KEY_DOWN;
                        break;
                    case -1:
                    case 49:
                        heldKeys |= HorseCanvas.KEY_UP;
                        break;
                    case 50:
                        heldKeys |= HorseCanvas.KEY_2;
                        break;
                    case 52:
                        heldKeys |= 0x40;
                        break;
                    case 55:
                        heldKeys |= 0x100;
                        break;
                    case 57:
                        heldKeys |= 0x80;
                        break;
                    default:
                        heldKeys = 0;
                        break;
                }
                // fieldKey keeps the last pressed key for updateFrame()'s field actions until release.
                fieldKey = keyCode;
                break;
            default:
                break;
        }
    }

    // Key release handler
    public final void handleKeyRelease(int keyCode) {
        if (loadingMode > 0) {
            return;
        }
        // Releases while paused on the field are ignored; updateFrame() clears heldKeys then anyway.
        if (isPaused && currentScreen == 12 && screenProgram == null) {
            return;
        }
        // Clearing repeatKey stops key repeat in updateFrame().
        repeatKey = 0;
        repeatKeyFrame = Integer.MAX_VALUE;
        switch (currentScreen) {
            case 12:
                {
                    int bit = 0;
                    switch (keyCode) {
                        case -5:
                        case 54:
                            bit = 5;
                            break;
                        case -4:
                        case 56:
                            bit = 2;
                            break;
                        case -3:
                        case 51:
                            bit = 4;
                            break;
                        case -2:
                        case 53:
                            bit = 1;
                            break;
                        case -1:
                        case 49:
                            bit = 3;
                            break;
                        case 50:
                            bit = 9;
                            break;
                        case 52:
                            bit = 6;
                            break;
                        case 55:
                            bit = 8;
                            break;
                        case 57:
                            bit = 7;
                            break;
                        default:
                            break;
                    }
                    // Clear the direction bit of the released key
                    if ((heldKeys >> bit & 1) == 1) {
                        heldKeys ^= 1 << bit;
                    }
                    fieldKey = 0;
                    break;
                }
            default:
                break;
        }
    }
	// Draws the field and the current menu program (or the loading bar)

	private final void drawFieldAndMenu(Graphics graphics)
	{
		// Painting holds the mapBufferGraphics lock so other code synchronizing on it cannot run
		// during a frame.
		synchronized (mapBufferGraphics)
		{
			// Nothing is painted while loadingMode is positive.
			if (loadingMode > 0)
				return;

			switch (currentScreen)
			{
				case 12:
				{
					switch (currentLevel)
					{
						case 201:
						{
							graphics.setColor(0);
							graphics.fillRect(0, 0, screenWidth, screenHeight);

							cameraHalfWidth = screenWidth / 2;
							cameraHalfHeight = screenHeight / 2;
							clipX = 0;
							clipY = 0;
							clipWidth = screenWidth;
							clipHeight = screenHeight;
							graphics.setClip(clipX, clipY, clipWidth, clipHeight);

							if (!isRiding)
							{
								updateCamera();

								drawField(graphics, cameraHalfWidth, cameraHalfHeight);

								HorseCanvas.drawFieldMessage(graphics);

								drawStatusBar(graphics);
							}
							else
								drawRide(graphics);
						}
						break;

					}
				}
				break;

			}

			if (screenProgram != null)
			{
				// The qualified name is no longer needed: the loop variable i below shadowed this
				// field only while it was named i.
				if (HorseEngine.screenReady)
				{
					// screenProgram[1] packs menuItemHeight in bits 0-9 and menuItemGap in bits
					// 10-19, e.g. 20 | (6 << 10) = 6164 gives menuItemHeight 20 and menuItemGap 6;
					// bits 20-23 hold the number of columns read in layout 2.
					menuItemHeight = screenProgram[1] & 0x3ff;
					menuItemGap = (screenProgram[1] >> 10) & 0x3ff;

					// Layout pass starts here: layoutX and layoutY are the x and y cursor in content
					// coordinates, menuLeft, menuTop, menuRight and menuBottom are the limits,
					// and selectableCount counts selectable items.
					layoutX = layoutY = menuLeft = menuTop = 0;
					menuRight = screenWidth;
					menuBottom = screenHeight;
					selectableCount = 0;
					paragraphIndex = 0;

					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, screenHeight);

					// layout decides the behavior of the items, and how they are drawn
					int layout = (screenProgram[0] >> 23) & 0xff;

					textShadowOn = false;

					// Excludes the bottom strip of height spriteTable[30], the height of sprite 3,
					// which holds the arrows.
					graphics.setClip(0, 0, screenWidth, screenHeight - spriteTable[30]);

					int length = screenProgram.length;

					int firstFocused = -1;
					int lastFocused = 0;
					int focusedPos = 0;
					int bgColorSet = 0;

					// Entries are pairs (screenProgram[i], screenProgram[i+1]) after the two header
					// words; the low 4 bits of the first word are the command.
					for (int i = 2; i < length; i += 2)
					{
						// screenHistory holds 6 ints per historySlot; slot 0 is the focused index,
						// slot 4 the current scroll offset and slot 5 the target offset.
						if (screenHistory[6 * historySlot + 0] == selectableCount)
						{
							focusedItemPos = i;
							if (firstFocused < 0)
								firstFocused = layoutY;
						}

						// Captured before selectableCount is incremented, so the focus check after
						// the switch refers to this entry and not the next one.
						int localIndex = selectableCount;

						int cmd = screenProgram[i] & 0xf;

						switch (layout)
						{
							case 1:
							{
								switch (cmd)
								{
									case 2:
									case 3:
									case 15:
									{
										int style = (screenProgram[i] >> 21) & 3;
										// Hidden items skip both the selectableCount increment and
										// the focus bookkeeping, so they never count as selectable.
										if (style == 0)
											continue;

										graphics.setFont(fonts[1]);

										boolean focused = false;
										if (screenHistory[6 * historySlot + 0] == selectableCount)
										{
											// set to this item's clippings
											graphics.setClip(clipX, clipY, clipWidth, clipHeight);
											textShadowOn = true;
											graphics.setColor(0x45A500);
											graphics.fillRect(layoutX + menuLeft, (layoutY + menuTop) - screenHistory[6 * historySlot + 4]
													+ menuItemGap / 2, (menuRight - menuLeft) - layoutX, menuItemHeight);

											focused = true;
										}

										drawMenuItem(graphics, text((screenProgram[i + 1] >> 16) & 0xffff), screenProgram[i + 1] >> 8 & 0xff, screenProgram[i + 1] & 0xff, focused, style);

										selectableCount++;

										textShadowOn = false;
									}
									break;

									case 10:
									{
										graphics.setFont(fonts[1]);

										int selectedIndex = (screenProgram[i] >> 24) & 0xff;
										int count = (screenProgram[i] >> 14) & 0xff;

										// The focus covers selectableCount..selectableCount+(count-selectedIndex),
										// and selectableCount is not advanced by this entry.
										boolean focused = (screenHistory[6 * historySlot + 0] >= selectableCount)
												&& (screenHistory[6 * historySlot + 0] <= selectableCount + (count - selectedIndex));
										if (focused)
											textShadowOn = true;

										// Bits 4-11 give a distance in pairs; a value of 3 reads
										// the second text from screenProgram[i+7].
										int chosenPos = i + 2 * ((screenProgram[i] >> 4) & 0xff);
										if (chosenPos > i)
											drawMenuItem(graphics, text(screenProgram[i + 1] & 0xffff) + ": " + text(screenProgram[chosenPos + 1] & 0xffff), screenProgram[i + 1] >> 16 & 0xff, screenProgram[i + 1] >> 24 & 0xff, focused, (screenProgram[i]
													>> 12)
													& 3);
										else
											drawMenuItem(graphics, text((screenProgram[i + 1]) & 0xffff), screenProgram[i + 1] >> 16 & 0xff, screenProgram[i + 1] >> 24 & 0xff, focused, (screenProgram[i]
													>> 12)
													& 3);

										textShadowOn = false;
									}
									break;

									case 11:
									{
										int groupPos = (screenProgram[i] >> 4) & 0xff;

										graphics.setFont(fonts[0]);

										// get the item style
										int style = (screenProgram[groupPos] >> 12) & 3;
										if (style == 0)
											continue;

										// move to next item, adding some space
										layoutX += 15;

										boolean focused = false;
										if (screenHistory[6 * historySlot + 0] == selectableCount)
										{
											// set to this item's clippings
											graphics.setClip(clipX, clipY, clipWidth, clipHeight);
											textShadowOn = true;
											graphics.setColor(0x45A500);
											graphics.fillRect(layoutX + menuLeft, (layoutY + menuTop) - screenHistory[6 * historySlot + 4]
													+ menuItemGap / 2, (menuRight - menuLeft) - layoutX, menuItemHeight);

											focused = true;
										}

										drawMenuItem(graphics, text(screenProgram[i + 1] & 0xffff), screenProgram[i + 1] >> 16 & 0xff, screenProgram[i + 1] >> 24 & 0xff, focused, style);

										// restore position
										layoutX -= 15;

										textShadowOn = false;

										selectableCount++;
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
										int style = (screenProgram[i] >> 21) & 3;
										if (style == 0)
											continue;

										int spriteId = (screenProgram[i + 1] >> 8) & 0xff;

										int ofsY = (layoutY + menuTop) - screenHistory[6 * historySlot + 4];

										int columns = (screenProgram[1] >> 20) & 0xf;

										// Centres a row of 'columns' cells; with width 176, cell
										// 32 and 5 columns, ofsX = (176 - 160) / 2 = 8.
										int ofsX = ((menuRight - menuLeft) - (menuItemHeight + menuItemGap)
												* columns) / 2;

										if (screenHistory[6 * historySlot + 0] == selectableCount)
										{
											// set to this item's clippings
											clipX = menuLeft;
											clipY = menuTop;
											clipWidth = menuRight - menuLeft;
											clipHeight = menuBottom - menuTop;
											graphics.setClip(clipX, clipY, clipWidth, clipHeight);
											graphics.setColor(0x45A500);
											graphics.fillRect(layoutX + menuLeft + ofsX, ofsY, menuItemHeight + menuItemGap, menuItemHeight + menuItemGap);

											focusedPos = i;
										}

										if ((spriteId >= 0) && (spriteId < 71))
										{
											// set to this item's clippings
											clipX = menuLeft;
											clipY = menuTop;
											clipWidth = menuRight - menuLeft;
											clipHeight = menuBottom - menuTop;

											spriteFrames[spriteId] = (byte) ((screenProgram[i + 1]) & 0xff);
											// Centres the sprite in its cell using its width
											// (metric 2) and height (metric 3), shifted by metrics
											// 4 and 5.
											spriteXs[spriteId] = (short) ((layoutX + menuLeft + ofsX) +
													((menuItemHeight + menuItemGap - spriteTable[spriteId * 9 + 2]) / 2)
													- spriteTable[spriteId * 9 + 4]);
											spriteYs[spriteId] = (short) (ofsY + ((menuItemHeight + menuItemGap - spriteTable[spriteId * 9 + 3]) / 2)
													- spriteTable[spriteId * 9 + 5]);

											drawSprite(graphics, spriteId, 0, 0, 1, 1);
										}

										layoutX += menuItemHeight + menuItemGap;

										// Wraps to a new row when the next cell would pass the
										// right limit.
										if ((layoutX + (menuItemHeight + menuItemGap)) > (menuRight - menuLeft))
										{
											layoutX = 0;
											layoutY += (menuItemHeight + menuItemGap);
										}

										selectableCount++;
									}
									break;

									case 12:
									{
										// If no grid item was focused before this entry, this
										// reads header word screenProgram[0].
										int selectedCmd = screenProgram[focusedPos] & 0xf;

										textShadowOn = true;

										graphics.setFont(fonts[1]);
										graphics.setClip(0, 0, screenWidth, screenHeight - spriteTable[30]);
										graphics.setColor(blendColour(10, menuBgColor, menuTextColor));
										graphics.fillRect(menuLeft, menuBottom - graphics.getFont().getHeight()
												- menuItemGap / 2, menuRight - menuLeft,
												graphics.getFont().getHeight() + menuItemGap / 2);

										graphics.setColor(menuTextColor);

										String desc = "---";
										if (selectedCmd == 3 || selectedCmd == 2)
										{
											// set color dependant on the item's state
											if (((screenProgram[focusedPos] >> 21) & 3) == 1)
												graphics.setColor(0x9AFF52);

											desc = text((screenProgram[focusedPos + 1] >> 16) & 0xffff);
										}

										// set to this item's description clippings
										drawTextInBox(graphics, desc, menuLeft, menuRight, menuBottom - graphics.getFont().getHeight() - menuItemGap / 4, menuBottom, menuTextColor, true,

										Graphics.LEFT);

										// Shrinks the bottom limit by the description bar, so
										// later items and the clip stay above it.
										menuBottom -= graphics.getFont().getHeight() + menuItemGap;

										// align to the top for the rest of the items
										if (layoutX > 0)
										{
											layoutX = 0;
											layoutY += (menuItemHeight + menuItemGap);
										}

										textShadowOn = false;

										clipX = menuLeft;
										clipY = menuTop;
										clipWidth = menuRight - menuLeft;
										clipHeight = menuBottom - menuTop;
										graphics.setClip(clipX, clipY, clipWidth, clipHeight);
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
								int arg1 = screenProgram[i + 1] & 0xffff;
								int arg2 = (screenProgram[i + 1] >> 16) & 0xffff;
								int arg3 = (screenProgram[i] >> 16) & 0xffff;

								int commandNo = (screenProgram[i] >> 4) & 0xff;

								switch (commandNo)
								{
									case 2:
									{
										graphics.setFont(fonts[1]);

										drawNextParagraph(graphics, true);
									}
									break;

									case 5:
									{
										graphics.setFont(fonts[1]);

										drawNextParagraph(graphics, true);
									}
									break;

									case 101:
									{
										graphics.setClip(0, 0, screenWidth, screenHeight);
										graphics.setColor(0);
										graphics.fillRect(0, screenHeight - (spriteTable[30] + 4), screenWidth, spriteTable[30] + 4);
									}
									break;

									case 104:
									{
										textShadowOn = false;

										graphics.setFont(fonts[1]);

										drawNextParagraph(graphics, false);

										graphics.setClip(0, 0, screenWidth, screenHeight - spriteTable[30]);

										int height = graphics.getFont().getHeight();

										if ((arg1 & 2) != 0)
										{
											for (int sc = 0; sc < 7; sc++)
											{
												// Screen y is the content y (layoutY + menuTop) minus
												// the scroll offset.
												drawTextInBox(graphics, statName(sc), menuLeft, menuRight, (layoutY + menuTop) - screenHistory[6 * historySlot + 4],
														(layoutY + height + menuTop) - screenHistory[6 * historySlot + 4], menuTextColor, true,

														Graphics.HCENTER);

												layoutY += height;

												HorseCanvas.drawValueBar(graphics, (menuRight - menuLeft) / 2, (layoutY + menuTop) - screenHistory[6 * historySlot + 4],
														HorseCanvas.stat(shownHorse, sc), sc, true);

												layoutY += 15;
											}
										}

										if ((arg1 & 0x18) != 0)
											drawSkillRows(graphics, arg1);

										selectableCount++;
									}
									break;

									case 105:
									{
										textShadowOn = false;

										graphics.setFont(fonts[1]);

										for (int sc = 0; sc < 4; sc++)
										{
											drawTextInBox(graphics, text(storeTextIds[sc]) + ": " + stores[sc], menuLeft, menuRight, (layoutY + menuTop) - screenHistory[6 * historySlot + 4],
													(layoutY + menuTop) - screenHistory[6 * historySlot + 4]
													+ graphics.getFont().getHeight(), menuTextColor, true,

													Graphics.HCENTER);

											layoutY += graphics.getFont().getHeight();
										}

										selectableCount++;
									}
									break;

									case 108:
									{
										textShadowOn = false;

										graphics.setFont(fonts[1]);

										drawNextParagraph(graphics, false);

										for (int sc = 0; sc < 2; sc++)
										{
											drawTextInBox(graphics, carriedLines[sc], menuLeft, menuRight, (layoutY + menuTop) - screenHistory[6 * historySlot + 4],
													(layoutY + menuTop) - screenHistory[6 * historySlot + 4]
													+ graphics.getFont().getHeight(), menuTextColor, true,

													Graphics.HCENTER);

											layoutY += graphics.getFont().getHeight();
										}

										selectableCount++;
									}
									break;

									case 112:
									case 114:
									{
										textShadowOn = false;

										graphics.setFont(fonts[1]);

										drawNextParagraph(graphics, false);

										drawTextInBox(graphics, text(378) + ":", menuLeft, menuRight, (layoutY + menuTop)
												- screenHistory[6 * historySlot + 4], (layoutY + menuTop)
												- screenHistory[6 * historySlot + 4] + graphics.getFont().getHeight(), menuTextColor,
												true,

												4);

										layoutY += graphics.getFont().getHeight();

										// chosenBox must index boxes (0..10) here; its initial -1
										// would throw. Bits 0-6 and 18-24 hold two values.
										drawTextInBox(graphics, " " + ((boxes[chosenBox][1] >> 0) & 0x7F), menuLeft, menuRight, (layoutY + menuTop)
												- screenHistory[6 * historySlot + 4], (layoutY + menuTop)
												- screenHistory[6 * historySlot + 4] + graphics.getFont().getHeight(), menuTextColor,
												true,

												4);

										layoutY += graphics.getFont().getHeight();

										drawTextInBox(graphics, text(78) + ":", menuLeft, menuRight, (layoutY + menuTop) - screenHistory[6 * historySlot
												+ 4], (layoutY + menuTop) - screenHistory[6 * historySlot + 4]
												+ graphics.getFont().getHeight(), menuTextColor, true,

												Graphics.LEFT);

										layoutY += graphics.getFont().getHeight();

										drawTextInBox(graphics, " " + boxLines[0], menuLeft, menuRight, (layoutY + menuTop)
												- screenHistory[6 * historySlot + 4], (layoutY + menuTop)
												- screenHistory[6 * historySlot + 4] + graphics.getFont().getHeight(), menuTextColor, true,

												Graphics.LEFT);

										layoutY += graphics.getFont().getHeight();

										drawTextInBox(graphics, text(23) + ": ", menuLeft, menuRight, (layoutY + menuTop)
												- screenHistory[6 * historySlot + 4], (layoutY + menuTop)
												- screenHistory[6 * historySlot + 4] + graphics.getFont().getHeight(), menuTextColor, true,

												Graphics.LEFT);

										layoutY += graphics.getFont().getHeight();

										HorseCanvas.drawValueBar(graphics, (menuRight - menuLeft) / 2, (layoutY + menuTop)
												- screenHistory[6 * historySlot + 4], (boxes[chosenBox][1] >> 18) & 0x7F,
												3, true);
										layoutY += 15;

										selectableCount++;
									}
									break;

									case 120:
									{
										graphics.setFont(fonts[1]);

										drawNextParagraph(graphics, true);
									}
									break;

									case 122:
									{
										textShadowOn = false;

										graphics.setFont(fonts[1]);

										drawNextParagraph(graphics, true);

										drawNextParagraph(graphics, false);
									}
									break;

									case 126:
									{
										textShadowOn = false;

										graphics.setFont(fonts[1]);

										drawNextParagraph(graphics, true);
									}
									break;

									case 130:
									{
										graphics.setFont(fonts[1]);

										drawNextParagraph(graphics, true);
									}
									break;

									case 132:
									{
										textShadowOn = false;
										graphics.setFont(fonts[1]);

										for (int id = 0; id < 3; id++)
										{
											if (medals[arg1][id] > 0)
											{
												// Entry id 0 draws frame 2, 1 draws frame 1, 2 draws
												// frame 0; only counts above zero produce a row.
												spriteFrames[6] = (byte) (2 - id);
												// spriteTable[56] and spriteTable[57] are the width and
												// height of sprite 6 (6*9 + 2 and 6*9 + 3).
												spriteXs[6] = (short) (10 + (spriteTable[56] >> 1) + menuLeft);
												spriteYs[6] = (short) (layoutY + (spriteTable[57] + 5) + menuTop
														- screenHistory[6 * historySlot + 4]);
												drawSprite(graphics, 6, 0, 0, 1, 1);

												graphics.setClip(0, 0, screenWidth, screenHeight - spriteTable[30]);

												drawTextInBox(graphics, "  x" + "  " + medals[arg1][id], menuLeft
														+ (15 + spriteTable[56] + menuLeft), menuRight,
														(layoutY + 6 + menuTop) - screenHistory[6 * historySlot + 4],
														(layoutY + spriteTable[57] + menuTop)
																- screenHistory[6 * historySlot + 4], menuTextColor, false,

														Graphics.LEFT);

												layoutY += spriteTable[57] + 5;
											}
										}
									}
									break;

									case 133:
									{
										textShadowOn = false;

										graphics.setFont(fonts[1]);

										int height = graphics.getFont().getHeight();

										drawTextInBox(graphics, text(379) + ": " + manureHeap, menuLeft, menuRight, (layoutY + menuTop)
												- screenHistory[6 * historySlot + 4], (layoutY + height + menuTop)
												- screenHistory[6 * historySlot + 4], menuTextColor, true,

												Graphics.HCENTER);

										layoutY += height;

										selectableCount++;
									}
									break;

									case 137:
									{
										int slot;

										// chosenOffer and jobOffer start at -1, so the chosen slot
										// must already be 0..2 before this runs.
										if (arg1 == 0)
											slot = chosenOffer;
										else
											slot = jobOffer;

										chosenOffer = slot;

										if (offers[slot][0] == 4)
										{
											graphics.setFont(fonts[1]);

											drawNextParagraph(graphics, false);

											drawSkillRows(graphics, 72);
										}
										else if (offers[slot][0] == 3)
										{
											graphics.setFont(fonts[1]);

											drawNextParagraph(graphics, false);

											drawSkillRows(graphics, 72);
										}
									}
									break;

									case 156:
									{
										textShadowOn = false;

										graphics.setFont(fonts[1]);

										for (int sc = 0; sc < 9; sc++)
										{
											graphics.setClip(0, 0, screenWidth, screenHeight);

											spriteFrames[5] = (byte) sc;
											spriteXs[5] = (short) (screenWidth / 2 + menuLeft);
											spriteYs[5] = (short) (layoutY + spriteTable[48]
													+ 5 + menuTop - screenHistory[6 * historySlot + 4]);

											drawSprite(graphics, 5, 0, 0, 1, 1);

											graphics.setClip(0, 0, screenWidth, screenHeight - spriteTable[30]);
											layoutY += spriteTable[48] + 5;

											drawNextParagraph(graphics, false);
										}

										selectableCount++;
									}
									break;

								}

								// skip the script entries consumed by this info command
								if ((i += 2 * pairsToSkip(commandNo, arg1, arg2, arg3, screenProgram, i)) >= length - 1)
									continue;

								clipX = menuLeft;
								clipY = menuTop;
								clipWidth = menuRight - menuLeft;
								clipHeight = menuBottom - menuTop;
								graphics.setClip(clipX, clipY, clipWidth, clipHeight);
							}
							break;

							case 4:
							case 5:
							case 15:
							{
								int id = (screenProgram[i + 1] >> 24) & 0xff;

								if ((id >= 0) && (id < 71))
								{
									int frame = (screenProgram[i + 1] >> 16) & 0xff;
									int position = (screenProgram[i] >> 4) & 0xff;

									int style = (screenProgram[i + 1] >> 12) & 3;
									if ((style != 2) && (style != 3))
										break;

									// A position marked 500 is drawn only while the focused
									// entry's command is 2, 3 or 11.
									if (softKeyActions[position] == 500)
									{
										int disableOption = 1;
										switch (screenProgram[focusedItemPos] & 0xf)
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

									clipX = 0;
									clipY = 0;
									clipWidth = screenWidth;
									clipHeight = screenHeight;
									graphics.setClip(clipX, clipY, clipWidth, clipHeight);
									int baseY = screenHeight - spriteTable[30];

									// Only positions 2 and 1 are drawn; 2 puts sprite 3 at x = 4
									// and 1 aligns it to the right edge.
									if (position == 2)
									{
										spriteXs[3] = 4;
										spriteYs[3] = (short) baseY;
									}
									else
									{
										if (position != 1)
											break;

										spriteXs[3] = (short) (screenWidth
												- spriteTable[id * 9 + 2] - 4);
										spriteYs[3] = (short) baseY;
									}

									if (loadingMode == 0)
									{
										spriteFrames[id] = (byte) frame;
										drawSprite(graphics, id, 0, 0, 1, 1);
									}

									clipX = menuLeft;
									clipY = menuTop;
									clipWidth = menuRight - menuLeft;
									clipHeight = menuBottom - menuTop;
									graphics.setClip(clipX, clipY, clipWidth, clipHeight);
								}
							}
							break;

							case 6:
							{
								// Margins are packed: left in bits 14-23, top in bits 4-13, right
								// in bits 10-19 of the next word, bottom in bits 0-9; right and
								// bottom are measured from the screen edge, e.g. screenWidth = 176
								// with 8 gives menuRight = 168.
								menuLeft = (screenProgram[i] >> 14) & 0x3ff;
								menuRight = screenWidth - ((screenProgram[i + 1] >> 10) & 0x3ff);
								menuTop = (screenProgram[i] >> 4) & 0x3ff;
								menuBottom = screenHeight - (screenProgram[i + 1] & 0x3ff);

								clipX = menuLeft;
								clipY = menuTop;
								clipWidth = menuRight - menuLeft;
								clipHeight = menuBottom - menuTop;
								graphics.setClip(clipX, clipY, clipWidth, clipHeight);
							}
							break;

							case 7:
								layoutY += menuItemHeight / 2;
								break;

							case 8:
							{
								// Adds spacing above a header only if it is not the first content.
								if (layoutY > 0)
									layoutY += menuItemHeight / 2;

								int iconSprite = screenProgram[i + 1] >> 16 & 0xff;

								graphics.setFont(fonts[2]);
								textShadowOn = true;

								drawMenuItem(graphics, text((screenProgram[i + 1]) & 0xffff),
										iconSprite, screenProgram[i + 1] >> 24 & 0xff, true, 3);

								layoutY += menuItemGap / 2;

								textShadowOn = false;
							}
							break;

							case 9:
							{
								// Bits 4-9 select the font; only 0..2 exist in fonts.
								graphics.setFont(fonts[(screenProgram[i] >> 4) & 0x3f]);

								drawNextParagraph(graphics, true);
							}
							break;

							case 14:
							{
								menuBgColor = (screenProgram[i] >> 4) & 0xffffff;
								menuTextColor = screenProgram[i + 1] & 0xffffff;

								// The background is filled once per pass, even if several colour
								// entries appear.
								if (bgColorSet == 0)
								{
									graphics.setClip(0, 0, screenWidth, screenHeight);
									graphics.setColor(menuBgColor);
									graphics.fillRect(0, menuTop, menuRight, menuBottom);

									graphics.setClip(clipX, clipY, clipWidth, clipHeight);

									bgColorSet = 1;
								}
							}
							break;

						}

						if (screenHistory[6 * historySlot + 0] == localIndex)
						{
							lastFocused = layoutY;

							// An item that adds no height would give an empty focus range; it is given
							// one cell height (menuItemHeight + menuItemGap) so scrolling still has
							// something to show.
							if (lastFocused == firstFocused)
								lastFocused += (menuItemHeight + menuItemGap);
						}
					}

					// focusTopVisible is true if the focused item's top is at or below the view top,
					// and focusBottomVisible is true if its bottom is within the view height.
					focusTopVisible = (firstFocused - screenHistory[6 * historySlot + 4]) >= 0;
					focusBottomVisible = (lastFocused - screenHistory[6 * historySlot + 4]) <= (menuBottom - menuTop);

					// Clamps the focus index into 0..selectableCount-1; with no selectable items it ends at -1.
					if (screenHistory[6 * historySlot + 0] < 0)
					{
						focusTopVisible = false;
						screenHistory[6 * historySlot + 0] = 0;
					}

					if (screenHistory[6 * historySlot + 0] >= selectableCount)
					{
						focusBottomVisible = false;
						screenHistory[6 * historySlot + 0] = selectableCount - 1;
					}

					// Auto-scrolls only if the focused range plus a screenHeight/8 margin above and
					// below fits in the view; with screenHeight = 208 each margin is 26 pixels.
					if ((lastFocused - firstFocused) <= ((menuBottom - menuTop) - ((screenHeight / 8) * 2)))
					{
						// if the selected item does not fit entirely in the viewing portal, move the target scroll offset
						if ((lastFocused + (screenHeight / 8)) > (screenHistory[6 * historySlot + 4] + (menuBottom - menuTop)))
							screenHistory[6 * historySlot + 5] = (menuTop + lastFocused + (screenHeight / 8)) - menuBottom;

						if ((firstFocused - (screenHeight / 8)) < screenHistory[6 * historySlot + 4])
							screenHistory[6 * historySlot + 5] = firstFocused - (screenHeight / 8);
					}

					// draw single arrow on top if not top yet
					boolean drawFirstArrow = false;
					// draw single arrow at bottom if not yet bottom
					boolean drawSecondArrow = false;

					// When content is no taller than the view, the target offset resets to 0 and no arrows
					// are drawn; otherwise the target is clamped to 0..layoutY-(menuBottom-menuTop).
					if (layoutY <= (menuBottom - menuTop))
					{
						screenHistory[6 * historySlot + 5] = 0;
						drawFirstArrow = drawSecondArrow = false;
					}
					else
					{

						// set arrows directions
						drawSecondArrow = true;
						if (screenHistory[6 * historySlot + 5] >= (layoutY - (menuBottom - menuTop)))
						{
							screenHistory[6 * historySlot + 5] = layoutY - (menuBottom - menuTop);
							drawSecondArrow = false;
						}

						drawFirstArrow = true;
						if (screenHistory[6 * historySlot + 5] <= 0)
						{
							screenHistory[6 * historySlot + 5] = 0;
							drawFirstArrow = false;
						}
					}

					// scroll the current screen towards the target offset
					screenHistory[6 * historySlot + 4] += ((screenHistory[6 * historySlot + 5] - screenHistory[6 * historySlot + 4]) >> 1);

					// get the dimensions of the arrow frame
					short arrowW = spriteTable[29];
					short arrowH = spriteTable[30];

					if (drawFirstArrow)
					{
						clipX = 0;
						clipY = 0;
						clipWidth = screenWidth;
						clipHeight = screenHeight;

						spriteFrames[3] = 4;
						// Up arrow (frame 4) sits left of centre and down arrow (frame 5) right of
						// centre, in the bottom strip.
						spriteXs[3] = (short) (screenWidth / 2
								- arrowW / 2 - 1);
						spriteYs[3] = (short) (screenHeight - arrowH - 1);

						drawSprite(graphics, 3, 0, 0, 1, 1);
					}

					if (drawSecondArrow)
					{
						clipX = 0;
						clipY = 0;
						clipWidth = screenWidth;
						clipHeight = screenHeight;

						spriteFrames[3] = 5;
						spriteXs[3] = (short) (screenWidth / 2
								+ arrowW / 2 + 1);
						spriteYs[3] = (short) (screenHeight - arrowH - 1);

						drawSprite(graphics, 3, 0, 0, 1, 1);
					}

				}
				else
					drawLoadingScreen(graphics, loadProgress);
			}
		}
	}

	public final void paintScreen(Graphics g) {
		int index;

		// textScrollSlot restarts at 0 each frame; only the default branch reaches the loop
		// that zeroes textScrollOffsets[textScrollSlot..39], since every other case returns first.
		textScrollSlot = 0;

		switch (currentScreen) {
			case -1:
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				return;
			case 1:
				try {
					// splashNeedsPaint is cleared before drawing, so this screen paints once; if the image
					// load throws, it is not retried.
					if (splashNeedsPaint) {
						splashNeedsPaint = false;
						g.setColor(0xFFFFFF);
						g.fillRect(0, 0, screenWidth, screenHeight);
						g.drawImage(Image.createImage("/65000.png"), screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
					}
					if (loadingMode == 1) {
						drawLoadingScreen(g, loadProgress);
					}
				} catch (Exception e) {
				}
				return;
			case 2:
				try {
					if (splashNeedsPaint) {
						splashNeedsPaint = false;
						String[] lines = wrapText(text(372), fonts[1], screenWidth - 10, 0);
						g.setFont(fonts[1]);
						g.setColor(0x000000);
						g.fillRect(0, 0, screenWidth, screenHeight);

						// Centres the text block vertically, e.g. screenHeight=200, 4 lines of height 15:
						// (200-60)/2 = 70.
						int startY = (screenHeight - (lines.length * g.getFont().getHeight())) / 2;
						for (int line = 0; line < lines.length; line++) {
							drawTextInBox(g, lines[line], 5, screenWidth - 5, startY, startY + g.getFont().getHeight(), 0xFFFFFF, false, Graphics.HCENTER);
							startY += g.getFont().getHeight();
						}
					}
				} catch (Exception e) {
				}
				return;
			case 3:
				try {
					if (splashNeedsPaint) {
						splashNeedsPaint = false;
						g.setColor(0x143000);
						g.fillRect(0, 0, screenWidth, screenHeight);
						g.drawImage(Image.createImage("/65001.png"), screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
					}
				} catch (Exception e) {
				}
				return;
			default:
				if (loadingMode <= 0) {
					drawFieldAndMenu(g);
					if (isPaused && loadingMode == 0) {
						g.setClip(0, 0, screenWidth, screenHeight);
						if (screenProgram != null) {
							g.setColor(0x000000);
							g.fillRect(0, 0, screenWidth, screenHeight);
						}
						drawPauseBox(g);
					}
					break;
				} else {
					drawLoadingScreen(g, loadProgress);
					return;
				}
		}

		// clear the entries not used during this frame
		for (index = textScrollSlot; index < 40; index++) {
			textScrollOffsets[index] = 0;
		}
	}

	public static final void pauseOnHide() {
		HorseCanvas.pauseMusic();
		// While currentScreen is 1, isPaused is left unchanged.
		if (currentScreen != 1) {
			isPaused = true;
		}
	}

	public static final void resumeOnShow() {
		if (!isPaused) {
			HorseCanvas.resumeMusic();
		}
	}

    //------------------------- start-up, settings and texts -------------------------
    // Sprite palettes per colour variant: row r holds basePalettes[r] recoloured, 16 colours a
    // variant (0 as drawn, 1 dark, 2 grey).
    public static final int[][] variantPalettes = {{14054912, 5841665, 9849600, 7812864, 16097820, 1573376, 15699218, 16770092,
            3674624, 11886849, 13210378, 16369437, 16772212, 15184917, 16774841, 16711935,
            6305024, 2625280, 4399360, 3479552, 7227404, 655360, 7028488, 7497235,
            1640448, 5319424, 5915140, 7362829, 7498292, 6770953, 7499347, 16711935,
            11974326, 9737364, 10855845, 10263708, 13158600, 8618883, 12698049, 14145495,
            9145227, 11447982, 12303291, 13619151, 15000804, 13092807, 15856113, 16711935}};
    // record store of the settings (2 is the saved game, 3 the high score)
    public static final int SETTINGS_STORE = 1;

    // Loads the saved settings into the settings array; non-zero when none were saved.
    public static final int loadSettings() {
        byte[] data = readStorage(SETTINGS_STORE);
        if (data == null || data.length < settings.length) {
            return 1;
        }
        System.arraycopy(data, 0, settings, 0, settings.length);
        return 0;
    }

    // Saves the settings.
    public static final void saveSettings() {
        writeStorage(settings, SETTINGS_STORE);
    }

    // Reads the screen programs into programTable: a count, then per program its length and its ints.
    public static final void readPrograms(DataInputStream stream) throws Exception {
        programTable = new int[stream.readShort()][];
        for (int idx = 0; idx < programTable.length; idx++) {
            programTable[idx] = new int[stream.readShort()];
            for (int pos = 0; pos < programTable[idx].length; pos++) {
                programTable[idx][pos] = stream.readInt();
            }
        }
    }

    // The text with every placeholder replaced by value.
    public static final String replacePlaceholder(String text, String placeholder, String value) {
        if (text == null) {
            return null;
        }
        StringBuffer result = new StringBuffer();
        int from = 0;
        int at;
        while ((at = text.indexOf(placeholder, from)) >= 0) {
            result.append(text.substring(from, at)).append(value);
            from = at + placeholder.length();
        }
        return result.append(text.substring(from)).toString();
    }

    // A random number from min to max, both included.
    public static final int randomBetween(int min, int max) {
        return min + randomInt(max - min + 1);
    }

    // The colour percent of the way from one colour to another, by channel.
    public static final int blendColour(int percent, int from, int to) {
        int result = 0;
        for (int shift = 0; shift < 24; shift += 8) {
            int fromChannel = from >> shift & 0xff;
            int toChannel = to >> shift & 0xff;
            result |= (fromChannel + (toChannel - fromChannel) * percent / 100) << shift;
        }
        return result;
    }

    //------------------------- new game and objects -------------------------
    // New game: no objects.
    public static final void clearObjects() {
        for (int idx = 0; idx < 180; idx++) {
            objects[idx] = null;
        }
    }

    // New game: the template objects take the first templateCount slots.
    public static final void createTemplateObjects() {
        for (int idx = 0; idx < templateCount; idx++) {
            HorseCanvas.placeObject(idx, false);
        }
    }

    // New game: no offers, no medals, nothing bought in the shop.
    public static final void resetOffersAndMedals() {
        offers = new int[3][8];
        medals = new int[10][3];
        boughtItems = new int[10][4];
        chosenOffer = -1;
        jobOffer = -1;
        al = -1;
        jobHorse = null;
    }

    // A new object of a type in the first free slot of objects, standing at the first marker
    // of a kind; null when every slot is taken.
    public static final int[] createObject(int type, int kind) {
        for (int idx = 0; idx < 180; idx++) {
            if (objects[idx] == null || objects[idx].length < 40 || objects[idx][3] == 0) {
                int[] obj = new int[40];
                obj[3] = type;
                for (int marker = 0; marker < markerCount; marker++) {
                    if (markers[marker * 2] == kind) {
                        obj[0] = (short) (markers[marker * 2 + 1] >>> 16);
                        obj[1] = (short) markers[marker * 2 + 1];
                        break;
                    }
                }
                objects[idx] = obj;
                return obj;
            }
        }
        return null;
    }

    // The object of an id, null for -1.
    public static final int[] objectById(int id) {
        if (id < 0) {
            return null;
        }
        return objects[id];
    }

    // The id of an object: its slot in objects, -1 if it has none.
    public static final int objectId(int[] obj) {
        for (int idx = 0; idx < 180; idx++) {
            if (objects[idx] == obj) {
                return idx;
            }
        }
        return -1;
    }

    // Splits a comma separated list of names.
    public static final String[] splitNames(String names) {
        Vector parts = new Vector();
        int from = 0;
        int at;
        while ((at = names.indexOf(',', from)) >= 0) {
            parts.addElement(names.substring(from, at));
            from = at + 1;
        }
        parts.addElement(names.substring(from));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    //------------------------- the field -------------------------
    /**
     * Draws the field around the centre: the ground buffer kept by updateMapBuffer(), drawn with its
     * wrap, then row by row the walls, fences, doors and gates of that row and the objects standing in it.
     */
    public static final void drawField(Graphics graphics, int centerX, int centerY) {
        updateMapBuffer();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int bufferX = viewColumnScreenX - (viewColumn - bufferOriginColumn) * 12;
        int bufferY = viewRowScreenY - (viewRow - bufferOriginRow) * 12;
        for (int dx = 0; dx <= bufferWidth; dx += bufferWidth) {
            for (int dy = 0; dy <= bufferHeight; dy += bufferHeight) {
                graphics.drawImage(mapBuffer, bufferX + dx, bufferY + dy, Graphics.TOP | Graphics.LEFT);
            }
        }
        clipX = 0;
        clipY = 0;
        clipWidth = screenWidth;
        clipHeight = screenHeight;
        // objects by depth, those without a sprite left out
        int[][] drawn = new int[180][];
        int count = 0;
        for (int idx = 0; idx < 180; idx++) {
            int[] obj = objects[idx];
            if (obj != null && obj.length >= 40 && obj[3] > 0 && !(obj[3] == 4 && (obj[4] <= 0 || obj[4] >= 71))) {
                int at = count++;
                while (at > 0 && drawn[at - 1][1] > obj[1]) {
                    drawn[at] = drawn[at - 1];
                    at--;
                }
                drawn[at] = obj;
            }
        }
        int next = 0;
        int lastRow = viewRow + bufferRows + 1;
        while (next < count && drawn[next][1] / 12 < viewRow - 1) {
            next++;
        }
        for (int y = viewRow - 1; y <= lastRow; y++) {
            if (y >= 0 && y < mapRows) {
                for (int x = viewColumn - 1; x <= viewColumn + bufferColumns; x++) {
                    if (x < 0 || x >= mapColumns) {
                        continue;
                    }
                    int gridX = viewColumnScreenX + (x - viewColumn) * 12;
                    int gridY = viewRowScreenY + (y - viewRow) * 12;
                    int tileType = mapCells[y * mapColumns + x] & 15;
                    if (tileType == 1 || tileType == 5 || tileType == 7) {
                        drawWallOrFence(graphics, x, y, gridX, gridY);
                    } else if (tileType == 3) {
                        drawDoor(graphics, gridX, gridY, (mapCells[y * mapColumns + x] >> 11 & 0x7f) - 1);
                    }
                }
            }
            while (next < count && (drawn[next][1] / 12 <= y || y == lastRow)) {
                drawObject(graphics, drawn[next++], 0, 0);
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // The strip that the status bar is drawn on.
    public static final void clearStatusBar(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, fonts[1].getHeight() + 2);
    }

    //------------------------- object lists -------------------------
    // The objects of a type within range px of a point (both axes), null when none.
    public static final int[][] findObjectsNear(int x, int y, int type, int range) {
        int[][] found = new int[180][];
        int count = 0;
        for (int idx = 0; idx < 180; idx++) {
            int[] obj = objects[idx];
            if (obj != null && obj.length >= 40 && obj[3] == type && isNear(x, y, obj[0], obj[1], range)) {
                found[count++] = obj;
            }
        }
        return trimList(found, count);
    }

    // How many objects findObjects lists.
    public static final int countObjects(int type, int area, int filter, boolean own) {
        int[][] found = findObjects(type, area, filter, own);
        return found == null ? 0 : found.length;
    }

    /**
     * The objects of a type standing in an area ([11], 9999 any), with the activity filter ([15],
     * -1 any), own horses only ([18] below 98) when own is set; null when none.
     */
    public static final int[][] findObjects(int type, int area, int filter, boolean own) {
        int[][] found = new int[180][];
        int count = 0;
        for (int idx = 0; idx < 180; idx++) {
            int[] obj = objects[idx];
            if (obj != null && obj.length >= 40 && obj[3] == type && (area == 9999 || obj[11] == area)
                    && (filter == -1 || obj[15] == filter) && (!own || obj[18] < 98)) {
                found[count++] = obj;
            }
        }
        return trimList(found, count);
    }

    // The first count objects of a list, null when none.
    private static int[][] trimList(int[][] found, int count) {
        if (count == 0) {
            return null;
        }
        int[][] result = new int[count][];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }

    //------------------------- offers, the shop, messages -------------------------
    // ticks of a day; one day in VISIT_CHANCE a visitor comes when a row of offers is free
    public static final int DAY = 120, VISIT_CHANCE = 3;
    // the days a visitor waits, the days a job runs
    public static final int WAIT_DAYS = 8, JOB_DAYS = 6;

    /**
     * Each tick, once a day: the days of the offers run down. A visitor whose days are over leaves
     * with his offer; the job taken (jobOffer) ends. Now and then a new visitor comes with an offer.
     */
    public static final void updateOffers() {
        if (tickCount % DAY != 0) {
            return;
        }
        for (int row = 0; row < 3; row++) {
            if (offers[row][0] > 0 && --offers[row][2] <= 0) {
                if (row == jobOffer) {
                    HorseCanvas.endJob(row);
                } else {
                    HorseCanvas.removeVisitor(row);
                    HorseCanvas.logMessage(HorseCanvas.T_VISITOR_LEFT, -1);
                }
            }
        }
        if (randomInt(VISIT_CHANCE) == 0) {
            HorseCanvas.addVisitor();
        }
    }

    /**
     * Each tick, once a week at its start: the shop's stock changes (shopDisciplines, the
     * discipline of each item) and every own horse in need is written in the messages.
     */
    public static final void updateWeekly() {
        if (tickCount % HorseCanvas.WEEK != 1) {
            return;
        }
        for (int item = 0; item < shopDisciplines.length; item++) {
            shopDisciplines[item] = randomInt(10);
        }
        for (int idx = 0; idx < 180; idx++) {
            int[] horse = objects[idx];
            if (horse != null && horse.length >= 40 && horse[3] == 5 && horse[18] < 98
                    && (HorseCanvas.stat(horse, 0) < 20 || HorseCanvas.stat(horse, 1) < 20 || HorseCanvas.stat(horse, 3) < 20)) {
                HorseCanvas.logMessage(144, idx);
            }
        }
    }

    // The messages as one text, newest first, each with its week; they are read now.
    public static final String readMessages() {
        StringBuffer text = new StringBuffer();
        for (int idx = 0; idx < 5; idx++) {
            if (messageTextIds[idx] != -1) {
                text.append(text(49)).append(' ').append(messageWeeks[idx]).append(": ").append(messageTexts[idx]).append('\n');
            }
        }
        hasNewMessages = false;
        return text.toString();
    }

    // The level an offer needs in a skill, 0 where it needs none.
    public static final int neededSkillLevel(int row, int skill) {
        int type = offers[row][0];
        return (type == 3 || type == 4) && offers[row][4] == skill ? offers[row][5] : 0;
    }
}
