import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Makes the game's resources from the readable sources under src/main/data, run by the build in
 * generate-resources: java Resources.java DATA_DIR OUTPUT_DIR.
 * <ul>
 * <li>/ldf and /lang/EN.lng from lang/EN.txt,</li>
 * <li>r: the screen programs (written below as helper calls), the sprite table from sprites.txt,
 * the world from map.txt, the three fonts,</li>
 * <li>/i: blank placeholder sheets for every sprite, /65000.png and /65001.png placeholder logos,</li>
 * <li>/s0.mid ... /s17.mid: tiny placeholder tracks.</li>
 * </ul>
 */
public class Resources {
    static File out;
    static File data;

    public static void main(String[] args) throws Exception {
        data = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        texts();
        int[][] sprites = sprites();
        // r holds, in this order, the screen programs, the sprite table, the world and the fonts.
        // The order of these calls is the layout of the file.
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(r);
        programs(dos);
        // The count is in shorts, not slots: 71 slots of 9 give 639. Every slot 0-70 needs a line
        // in sprites.txt, because a slot without one stays null and writing it fails.
        dos.writeShort(sprites.length * 9);
        for (int[] slot : sprites) {
            for (int k = 0; k < 9; k++) {
                dos.writeShort(slot[k]);
            }
        }
        world(dos);
        // fonts: face, style, size (system; small plain, medium plain, medium bold)
        dos.write(new byte[] {0, 0, 8, 0, 0, 0, 0, 1, 0});
        write("r", r.toByteArray());
        images(sprites);
        write("65000.png", png(plain(120, 60, 0x2E7D32, 0x1B4D1E)));
        write("65001.png", png(plain(120, 60, 0xC8A060, 0x6B5430)));
        // These are the tracks that HorseCanvas.TRACKS prepares. A number added there needs a file
        // here, or that track stays silent.
        for (int track : new int[] {0, 1, 2, 7, 8, 16, 17}) {
            write("s" + track + ".mid", midi(track));
        }
    }

    static void write(String name, byte[] bytes) throws IOException {
        File file = new File(out, name);
        // Makes lang/ for lang/EN.lng. For names without a folder this is only out itself.
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(bytes);
        }
    }

    static List<String> lines(String name) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(new File(data, name).toPath(), StandardCharsets.UTF_8)) {
            // Blank lines and lines whose first character is '#' are skipped. An indented '#' line
            // is kept as data.
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                result.add(line);
            }
        }
        return result;
    }

    //------------------------------------------------------------------ texts
    static final int TEXTS = 385;

    /** /ldf (load mode CODE, language EN) and /lang/EN.lng (UTF-8 texts with an offset table). */
    static void texts() throws IOException {
        write("ldf", new byte[] {0, 1, 2, 'E', 'N'});
        String[] texts = new String[TEXTS];
        for (String line : lines("lang/EN.txt")) {
            int eq = line.indexOf('=');
            // Only the id is trimmed. The text keeps its spaces and may contain '=', since only
            // the first one splits. A literal backslash-n becomes a newline. An id of TEXTS or
            // more fails here, a repeated id keeps its last line, and an id with no line is
            // written as an empty text.
            texts[Integer.parseInt(line.substring(0, eq).trim())] = line.substring(eq + 1).replace("\\n", "\n");
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Offsets count from the start of the body, where the three leading bytes and the table of
        // TEXTS + 1 offsets come first. That is 3 + 2 * 386 = 775, so text 0 starts at 775. The
        // extra last offset marks where the last text ends, so text n spans offset n to offset n +
        // 1.
        int table = 3 + 2 * (TEXTS + 1);
        byte[][] encoded = new byte[TEXTS][];
        int offset = table;
        byte[] offsets = new byte[2 * (TEXTS + 1)];
        // Offsets are written low byte first and cut to 16 bits. None is actually cut, because
        // every offset is below the body size and the length check below keeps the body under
        // 0xffff.
        for (int id = 0; id <= TEXTS; id++) {
            offsets[2 * id] = (byte) offset;
            offsets[2 * id + 1] = (byte) (offset >> 8);
            if (id < TEXTS) {
                encoded[id] = (texts[id] == null ? "" : texts[id]).getBytes(StandardCharsets.UTF_8);
                offset += encoded[id].length;
            }
        }
        body.write(new byte[] {2, 0, 0});
        body.write(offsets);
        for (byte[] text : encoded) {
            body.write(text);
        }
        // The length counts its own two bytes as well as the body, and it is written low byte
        // first like the offsets.
        int length = body.size() + 2;
        if (length > 0xffff) {
            throw new IOException("language file too long: " + length);
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(length & 0xff);
        file.write(length >> 8);
        body.writeTo(file);
        write("lang/EN.lng", file.toByteArray());
    }

    //------------------------------------------------------------------ sprites and images
    static final int[] PALETTE = {14054912, 5841665, 9849600, 7812864, 16097820, 1573376, 15699218, 16770092,
            3674624, 11886849, 13210378, 16369437, 16772212, 15184917, 16774841, 16711935};
    static final Map<Integer, int[]> SHEETS = new LinkedHashMap<>();
    // placeholder colour of the tile sheet (sprite 0) in sprites.txt
    static final int TILES = 0x5A9E3C;

    /** sprites.txt: slot img blob w h ox oy pal variant free sheetCols sheetRows rgb. */
    static int[][] sprites() throws IOException {
        int[][] table = new int[71][];
        for (String line : lines("sprites.txt")) {
            // Text after a '#' is a comment. Fields f[1] to f[9] fill the nine shorts of the slot
            // in file order: img, blob, w, h, ox, oy, pal, variant, free.
            String[] f = line.split("#")[0].trim().split("\\s+");
            int[] slot = new int[9];
            for (int k = 0; k < 9; k++) {
                slot[k] = Integer.parseInt(f[k + 1]);
            }
            // The table has 71 slots, so a slot number of 71 or more fails here.
            table[Integer.parseInt(f[0])] = slot;
            // A '-' in sheetCols means the line adds no sheet, so its sheetRows and rgb may be
            // left out. Sheets are keyed by blob, and a later line with the same blob replaces the
            // earlier one. Each entry keeps w, h, cols, rows, rgb and pal, which images() reads as
            // s[0] to s[5].
            if (!f[10].equals("-")) {
                SHEETS.put(slot[1], new int[] {slot[2], slot[3], Integer.parseInt(f[10]), Integer.parseInt(f[11]),
                        Integer.parseInt(f[12], 16), slot[6]});
            }
        }
        return table;
    }

    /** /i: a count, the lengths, then one placeholder sheet a blob. */
    static void images(int[][] sprites) throws IOException {
        List<byte[]> blobs = new ArrayList<>();
        // Blobs are numbered from 0 without gaps. The first number with no sheet ends the list,
        // and any blob past it is not written.
        for (int blob = 0; SHEETS.containsKey(blob); blob++) {
            int[] s = SHEETS.get(blob);
            // A pal of 0 or more makes an indexed palette sheet, and a negative pal makes a
            // coloured RGB sheet.
            blobs.add(s[5] >= 0 ? png(paletteSheet(s[0], s[1], s[2], s[3])) : png(sheet(s[0], s[1], s[2], s[3], s[4])));
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(file);
        // Layout: the count, every length, then the PNG bytes back to back. Blob n starts after
        // the sum of the lengths before it.
        dos.writeShort(blobs.size());
        for (byte[] blob : blobs) {
            // Lengths go out as shorts. A length over Short.MAX_VALUE would read back negative
            // through a signed readShort.
            if (blob.length > Short.MAX_VALUE) {
                throw new IOException("image too large");
            }
            dos.writeShort(blob.length);
        }
        for (byte[] blob : blobs) {
            dos.write(blob);
        }
        write("i", file.toByteArray());
    }

    /**
     * Each channel is scaled to three fifths and rounded down: 0x6E4B2A gives 0x422D19.
     */
    static int darker(int rgb) {
        return (rgb >> 16 & 0xff) * 3 / 5 << 16 | (rgb >> 8 & 0xff) * 3 / 5 << 8 | (rgb & 0xff) * 3 / 5;
    }

    /** A grid of frames, each a flat fill (a little lighter frame by frame) with a darker edge. */
    static BufferedImage sheet(int w, int h, int cols, int rows, int rgb) {
        BufferedImage image = new BufferedImage(w * cols, h * rows, BufferedImage.TYPE_INT_RGB);
        for (int frame = 0; frame < cols * rows; frame++) {
            // Frames get 0, 12, ... 60 added to each channel, held at 255, repeating every six
            // frames, so neighbouring frames look different.
            int shift = frame % 6 * 12;
            int fill = Math.min(255, (rgb >> 16 & 0xff) + shift) << 16 | Math.min(255, (rgb >> 8 & 0xff) + shift) << 8
                    | Math.min(255, (rgb & 0xff) + shift);
            // A sheet is the tile sheet only when its rgb equals TILES, so no other sprite may use
            // that colour.
            if (rgb == TILES) {
                for (int[] tile : TILE_COLOURS) {
                    // TILE_COLOURS holds frame+1, as the map cells do, hence the -1. WALL 17
                    // paints frame 16.
                    if (tile[0] - 1 == frame) {
                        fill = tile[1];
                    }
                }
            }
            frame(image, frame % cols * w, frame / cols * h, w, h, fill, darker(fill));
        }
        return image;
    }

    static BufferedImage plain(int w, int h, int fill, int edge) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        frame(image, 0, 0, w, h, fill, edge);
        return image;
    }

    static void frame(BufferedImage image, int x0, int y0, int w, int h, int fill, int edge) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Only the outer one-pixel ring of each frame gets the edge colour.
                boolean border = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                image.setRGB(x0 + x, y0 + y, border ? edge : fill);
            }
        }
    }

    /** A palette sheet for recolouring: its palette holds the colours of basePalettes[0]. */
    static BufferedImage paletteSheet(int w, int h, int cols, int rows) {
        byte[] r = new byte[16], g = new byte[16], b = new byte[16];
        for (int n = 0; n < 16; n++) {
            r[n] = (byte) (PALETTE[n] >> 16);
            g[n] = (byte) (PALETTE[n] >> 8);
            b[n] = (byte) PALETTE[n];
        }
        // Four bits a pixel give sixteen colours. setRGB maps each colour to a palette entry, and
        // PALETTE[0] and PALETTE[1] are entries themselves, so the frames keep exactly those two
        // colours.
        BufferedImage image = new BufferedImage(w * cols, h * rows, BufferedImage.TYPE_BYTE_BINARY,
                new IndexColorModel(4, 16, r, g, b));
        for (int frame = 0; frame < cols * rows; frame++) {
            frame(image, frame % cols * w, frame / cols * h, w, h, PALETTE[0], PALETTE[1]);
        }
        return image;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    //------------------------------------------------------------------ world
    /**
     * The world section of r from map.txt: mapColumns, mapRows, the cells (type bits 0-3, wall or
     * fence frame+1 bits 4-10, door number+1 bits 11-17, zone bits 18-24, ground frame+1 bits 25-31),
     * the markers (kind, x, y), the object templates (field, value pairs), the number of gate flags
     * and the size of the names-in-use table.
     */
    static void world(DataOutputStream dos) throws IOException {
        List<String> rows = new ArrayList<>();
        List<int[]> markers = new ArrayList<>();
        List<List<int[]>> objects = new ArrayList<>();
        for (String line : lines("map.txt")) {
            if (line.startsWith("marker ")) {
                String[] f = line.split("\\s+");
                // kind, x, y. The kind goes out as a byte, and x and y go out as shorts.
                markers.add(new int[] {Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3])});
            } else if (line.startsWith("object ")) {
                List<int[]> fields = new ArrayList<>();
                for (String pair : line.substring(7).trim().split("\\s+")) {
                    String[] kv = pair.split("=");
                    // field=value. The field goes out as a byte and becomes an index into the 40
                    // ints of a template, so it must be 0-39. The value must fit a short.
                    fields.add(new int[] {Integer.parseInt(kv[0]), Integer.parseInt(kv[1])});
                }
                objects.add(fields);
            } else {
                rows.add(line);
            }
        }
        // The first map row sets the width. map.txt needs at least one row, and every later row
        // must be as long. marker and object lines may stand anywhere among the rows.
        int width = rows.get(0).length();
        dos.writeShort(width);
        dos.writeShort(rows.size());
        int doors = 0;
        for (String row : rows) {
            if (row.length() != width) {
                throw new IOException("map row of another width: " + row);
            }
            for (char c : row.toCharArray()) {
                // Every cell starts as grass with no wall, door or zone, and each case changes
                // only what differs.
                int type = 0, wall = 0, door = 0, zone = 0, ground = GRASS;
                switch (c) {
                    case '.': break;
                    case ',': ground = PATH; break;
                    case 'x': ground = SAND; break;
                    case 'e': ground = SAND; break;
                    case '#': type = 1; wall = WALL; ground = FLOOR; break;
                    case 'f': type = 1; wall = FENCE; break;
                    case '<': type = 7; break;
                    case '>': type = 5; break;
                    case 's': zone = 2; ground = FLOOR; break;
                    case 't': zone = 4; ground = FLOOR; break;
                    case 'b': zone = 5; ground = FLOOR; break;
                    case 'p': zone = 1; ground = MEADOW; break;
                    case 'q': zone = 3; ground = MEADOW; break;
                    case 'm': zone = 6; ground = MEADOW; break;
                    default:
                        if (c < '0' || c > '9') {
                            throw new IOException("unknown map cell " + c);
                        }
                        // A digit d becomes door or gate number d+1 (1-10), so 0 in bits 11-17
                        // means no door. HorseCanvas.walkPlayer subtracts the 1 again.
                        type = 3;
                        door = c - '0' + 1;
                        ground = PATH;
                        doors = Math.max(doors, door);
                }
                // Example '#': 1 | 17 << 4 | 35 << 25 = 0x46000111. The ground frame sits in the
                // top bits and can set the sign bit, so readers take the zone with >>> and a mask.
                dos.writeInt(type | wall << 4 | door << 11 | zone << 18 | ground << 25);
            }
        }
        dos.writeShort(markers.size());
        for (int[] marker : markers) {
            dos.writeByte(marker[0]);
            dos.writeShort(marker[1]);
            dos.writeShort(marker[2]);
        }
        dos.writeShort(objects.size());
        for (List<int[]> fields : objects) {
            // At most 127 fields an object, since HorseCanvas.readWorld reads the count with a
            // signed readByte.
            dos.writeByte(fields.size());
            for (int[] field : fields) {
                dos.writeByte(field[0]);
                dos.writeShort(field[1]);
            }
        }
        // gate flags, one a door or gate number (at least the 16 a cell type can name)
        dos.writeShort(Math.max(16, doors));
        // names in use: two genders of 64 names
        dos.writeShort(128);
    }

    // frames+1 of sprite 0 (the tile sheet) for the walls and the ground, clear of the frames
    // that the code names (0-14, the lower halves 8-22 and the riding track's)
    static final int WALL = 17, FENCE = 18, GRASS = 33, PATH = 34, FLOOR = 35, MEADOW = 37, SAND = 38;
    // their placeholder colours, so that the sheet shows the layout
    static final int[][] TILE_COLOURS = {{WALL, 0x6E4B2A}, {WALL + 8, 0x5A3C22}, {FENCE, 0xC8A060}, {FENCE + 8, 0xA88040},
            {GRASS, 0x4C8C30}, {PATH, 0xB89C6A}, {FLOOR, 0x9C8060}, {MEADOW, 0x6CB040}, {SAND, 0xD8C890}};

    //------------------------------------------------------------------ screen programs
    // layouts of screenProgram[0] bits 23-30
    static final int PAGE = 0, LIST = 1;
    // screen, level or mode "any"
    static final int ANY = 0;
    // item styles (bits 21-22): hidden, grey, normal, normal with the initial cursor
    static final int HIDDEN = 0, NORMAL = 2, FIRST = 3;
    // soft key slots: right soft key, left soft key, up, down
    static final int RIGHT_SOFT = 1, LEFT_SOFT = 2, UP = 6, DOWN = 7;
    // icon frames of sprite 3 on the soft keys
    static final int SELECT_ICON = 0, BACK_ICON = 1;
    // no icon (a sprite number past the 71 slots)
    static final int NO_ICON = 255;
    // actions
    static final int SELECT = 500, BACK = 501, UP_ACTION = 502, DOWN_ACTION = 503, TO_FIELD = 506;
    static final int EXIT = 0x01, RESET_SCORE = 0x06, TO_MAIN_MENU = 0x07, MUSIC = 0x0e, EFFECTS = 0x0f,
            SOUND_OFF = 0x10, VOLUME = 0x11, SAVE = 0x12, CONFIRMED = 0x13, CONFIRM = 0x14, CONTINUE = 0x16,
            NEW_GAME = 0x17, SOUND_QUESTION = 0x18;
    // colours: background and text
    static final int BACKGROUND = 0x143000, TEXT = 0xFFB14B;
    // item height and gap
    static final int ITEM = 20, GAP = 4;

    // texts of the menus (lang/EN.txt)
    static final int T_NEW_GAME = 315, T_CONTINUE = 316, T_OPTIONS = 317, T_SOUND = 318, T_MUSIC = 319,
            T_EFFECTS = 321, T_OFF = 322, T_VOLUME = 323, T_HIGH_SCORE = 324, T_HELP = 325, T_ABOUT = 326,
            T_EXIT = 327, T_YES = 328, T_NO = 329, T_OK = 332, T_SAVE = 334, T_MAIN_MENU = 335,
            T_BACK_TO_GAME = 336, T_RESET = 338, T_EXIT_QUESTION = 341, T_SOUND_QUESTION = 342,
            T_QUIT_QUESTION = 343, T_BANKRUPT_TITLE = 346, T_BANKRUPT = 348, T_MENU = 29, T_WELCOME = 370,
            T_INTRO = 374, T_QUIET = 375, T_MEDIUM = 376, T_LOUD = 380, T_LEGEND = 159, T_WHICH_HORSE = 161,
            T_HORSES = 162;
    // the ranch: the area menus (12, 203, AREA_MENU + area), the horse's screen, the status icons
    static final int AREA_MENU = 160, HORSE_SCREEN = 110, LEGEND = 156, HORSE = 126;
    // the care of a horse (its screen): actions and their texts; the disciplines to train in
    static final int LEAD = 200, LET_GO = 201, FEED = 202, WATER = 203, GROOM = 204, TO_BOX = 205, TO_PADDOCK = 206,
            TO_PASTURE = 207, TRAIN = 208, DISCIPLINES = 139;
    static final int T_LEAD = 193, T_FEED = 195, T_WATER = 216, T_GROOM = 217, T_TO_BOX = 218, T_TO_PADDOCK = 219,
            T_TO_PASTURE = 221, T_TRAIN = 383, T_LET_GO = 268;
    // the stable and the store: actions and texts (TAKE's text is T_TAKE + the store)
    static final int BOX = 110, FILL_TROUGH = 210, FILL_STRAW = 211, MUCK_OUT = 212, PUT_IN = 213, BUY_BOX = 214,
            TAKE = 215, BUY = 216, TRUCK = 217, BOX_SCREEN = 107, HORSE_IN_BOX = 517;
    // the market and breeding: actions, screens and texts
    static final int BUY_HORSE = 219, BREED_PUT = 220, BREED = 221, NAME = 222, NAMED = 223, MARKET_HORSE = 115,
            NAMES = 149, T_MARKET = 271, T_BUY = 276, T_BREED = 282, T_NAME_FOAL = 284;
    // offers, competitions, the shop, the messages: actions, screens, texts
    static final int TAKE_OFFER = 224, DECLINE = 225, COMPETE = 226, OFFERS = 144, OFFER_SCREEN = 137, JOB = 138,
            RESULT = 130, SHOP = 129, MESSAGES = 102, DISCIPLINE_SCREEN = 170, T_VISITORS = 311, T_JOB = 313,
            T_TAKE_OFFER = 344, T_DECLINE = 345, T_COMPETE = 354, T_SHOP = 358, T_MESSAGES = 270;
    // riding: start (0x88), its end; texts
    static final int RIDE = 0x88, END_RIDE = 218, T_RIDE = 349, T_END_RIDE = 352, T_GO_ON = 269, T_OUT_RIDING = 308;
    static final int T_TAKE = 223, T_FILL_STRAW = 231, T_FILL_TROUGH = 236, T_MUCK_OUT = 237, T_PUT_IN = 239,
            T_TRUCK = 241, T_BUY_BOX = 245;

    static final List<int[]> PROGRAMS = new ArrayList<>();
    static List<Integer> current;   // the program being written

    /** Starts a program keyed to screen, level and mode (ANY for any). */
    static void program(int layout, int screen, int level, int mode) {
        current = new ArrayList<>();
        // Header word: level-200 in bits 0-6, screen+1 in bits 7-14, mode in bits 15-22 and layout
        // from bit 23, with 0 written for ANY. Example LIST, 12, 203, 160: 3 | 13 << 7 | 160 << 15
        // | 1 << 23 = 0xD00683. The screen is stored +1 so that 0 stays free for any screen, which
        // limits screens to 254 and modes to 255.
        current.add((level == ANY ? 0 : level - 200) | (screen == ANY ? 0 : screen + 1) << 7 | mode << 15 | layout << 23);
        current.add(ITEM | GAP << 10);
        pair(14 | BACKGROUND << 4, TEXT);
        pair(6 | 8 << 4 | 8 << 14, 20 | 8 << 10);
    }

    static void end() {
        // The words are copied into an int array and added to PROGRAMS. A program that is started
        // but never ended is not written.
        int[] program = new int[current.size()];
        for (int k = 0; k < program.length; k++) {
            program[k] = current.get(k);
        }
        PROGRAMS.add(program);
    }

    static void pair(int w0, int w1) {
        current.add(w0);
        current.add(w1);
    }

    static void command(int number, int arg1, int arg2, int arg3) {
        // Command word: 1 in bits 0-3, the number in bits 4-15 and arg3 from bit 16. arg1 and arg2
        // share the second word, so arg1 must stay below 65536 or it runs into arg2.
        pair(1 | number << 4 | arg3 << 16, arg1 | arg2 << 16);
    }

    static void header(int text) {
        pair(8, text | NO_ICON << 16);
    }

    static void paragraph(int text) {
        pair(9 | 1 << 4, text);
    }

    static void action(int action, int style, int text, int index) {
        // Item word: kind 2, the action in bits 4-20 and the style in bits 21-22. The second pair
        // carries the index handed on with the action.
        pair(2 | action << 4 | style << 21, text << 16 | NO_ICON << 8);
        pair(0, index);
    }

    static void link(int screen, int level, int mode, int text) {
        // The screen is stored +1 as in program(), so screen -1 writes 0 there.
        pair(3 | screen + 1 << 4 | NORMAL << 21, text << 16 | NO_ICON << 8);
        pair(0, level << 16 | mode);
    }

    static void softKey(int slot, int action, int frame) {
        // The action takes bits 0-11, so a soft-key action must stay below 4096.
        pair(4 | slot << 4, action | NORMAL << 12 | frame << 16 | 3 << 24);
    }

    /** The soft keys of a list: select on the left, back on the right. */
    static void listKeys() {
        softKey(LEFT_SOFT, SELECT, SELECT_ICON);
        softKey(RIGHT_SOFT, BACK, BACK_ICON);
    }

    /** A confirm dialog: text 512, yes runs the saved action, no goes back. */
    static void confirm(int mode) {
        // Dialogs use level 202 on any screen, and the mode picks the dialog: 2 and 8 confirm, 3
        // is a message.
        program(LIST, ANY, 202, mode);
        // Texts 512 and 513 lie past the 385 ids written to EN.lng.
        paragraph(512);
        action(CONFIRMED, FIRST, T_YES, 0);
        action(BACK, NORMAL, T_NO, 0);
        listKeys();
        end();
    }

    /** A message: title 512, text 513, OK goes back. */
    static void message(int mode) {
        program(LIST, ANY, 202, mode);
        header(512);
        paragraph(513);
        action(BACK, FIRST, T_OK, 0);
        listKeys();
        end();
    }

    /** The sound options: music, effects or off from HorseEngine.settings, and three volumes. */
    static void options(int screen) {
        program(LIST, screen, 203, 101);
        header(T_OPTIONS);
        command(4, 3, 2, 99);
        pair(10 | NORMAL << 12, T_SOUND | NO_ICON << 16);
        pair(11 | MUSIC << 12, T_MUSIC | NO_ICON << 16);
        pair(11 | EFFECTS << 12, T_EFFECTS | NO_ICON << 16);
        pair(11 | SOUND_OFF << 12, T_OFF | NO_ICON << 16);
        action(VOLUME, NORMAL, T_QUIET, 3);
        action(VOLUME, NORMAL, T_MEDIUM, 6);
        action(VOLUME, NORMAL, T_LOUD, 10);
        listKeys();
        end();
    }

    /** What fire opens in an area: the horses there (in the yard those near the player). */
    static void areaMenu(int area, int title) {
        // Area menus are screen 12, level 203, mode AREA_MENU + area. This is the mode
        // HorseCanvas.handleAction opens for fire in that area.
        program(LIST, 12, 203, AREA_MENU + area);
        header(title);
        if (area == 0) {
            command(141, 0, HORSE, 0);
        } else {
            command(110, area, 0, 0);
            command(131, area, 0, 1);
            paragraph(T_WHICH_HORSE);
            command(103, 0, HORSE, 0);
        }
        link(-1, 203, LEGEND, T_LEGEND);
        listKeys();
        end();
    }

    static void programs(DataOutputStream dos) throws IOException {
        // the sound question
        program(LIST, 4, ANY, ANY);
        paragraph(T_SOUND_QUESTION);
        // Both answers run the same action, and the index tells them apart: 1 for yes, 0 for no.
        action(SOUND_QUESTION, FIRST, T_YES, 1);
        action(SOUND_QUESTION, NORMAL, T_NO, 0);
        softKey(LEFT_SOFT, SELECT, SELECT_ICON);
        end();
        // the main menu and its pages
        options(5);
        program(LIST, 5, 203, 102);
        header(T_HIGH_SCORE);
        command(6, 0, 0, 0);
        command(153, 0, 0, 0);
        action(RESET_SCORE, NORMAL, T_RESET, 0);
        listKeys();
        end();
        program(LIST, 5, 203, 103);
        header(T_HELP);
        command(5, 0, 0, 0);
        softKey(RIGHT_SOFT, BACK, BACK_ICON);
        end();
        program(LIST, 5, 203, 104);
        header(T_ABOUT);
        command(2, 0, 0, 0);
        softKey(RIGHT_SOFT, BACK, BACK_ICON);
        end();
        program(LIST, 5, 203, 100);
        header(370);
        action(NEW_GAME, NORMAL, T_NEW_GAME, 0);
        command(102, 0, 0, 0);
        action(CONTINUE, HIDDEN, T_CONTINUE, 0);
        link(5, 203, 101, T_OPTIONS);
        link(5, 203, 102, T_HIGH_SCORE);
        link(5, 203, 103, T_HELP);
        link(5, 203, 104, T_ABOUT);
        // A confirm item. Where action() would put an index, this second word holds the action for
        // yes in its high half and the question's text in its low half.
        pair(2 | CONFIRM << 4 | NORMAL << 21, T_EXIT << 16 | NO_ICON << 8);
        pair(0, EXIT << 16 | T_EXIT_QUESTION);
        softKey(LEFT_SOFT, SELECT, SELECT_ICON);
        end();
        // the game: intro, in-game menu, bankrupt
        program(LIST, 12, 308, 129);
        header(T_WELCOME);
        paragraph(T_INTRO);
        action(TO_FIELD, FIRST, T_OK, 0);
        softKey(LEFT_SOFT, SELECT, SELECT_ICON);
        end();
        program(LIST, 12, 310, 0);
        header(T_BANKRUPT_TITLE);
        paragraph(T_BANKRUPT);
        action(TO_MAIN_MENU, FIRST, T_OK, 0);
        softKey(LEFT_SOFT, SELECT, SELECT_ICON);
        end();
        // the ranch: the area menus, the horse's screen and the status icons (on any screen)
        areaMenu(0, 300);
        areaMenu(1, 298);
        areaMenu(3, 302);
        areaMenu(6, 312);
        areaMenu(9, 351);
        // The stable (area 2) is written by hand rather than by areaMenu. Areas 4, 5 and 7 follow
        // further down.
        program(LIST, 12, 203, AREA_MENU + 2);
        header(296);
        command(113, 0, 0, 0);
        command(120, 0, 0, 0);
        action(BUY_BOX, NORMAL, T_BUY_BOX, 0);
        listKeys();
        end();
        // a box: its horse (when in), what the player carries, fill it, muck out, put the led horse in
        program(LIST, ANY, 203, BOX_SCREEN);
        header(512);
        command(118, 0, 0, 0);
        command(117, 0, 0, 0);
        action(HORSE, NORMAL, HORSE_IN_BOX, 0);
        command(119, 99, 0, 0);
        action(FILL_TROUGH, NORMAL, T_FILL_TROUGH, 0);
        command(116, 99, 0, 0);
        action(FILL_STRAW, NORMAL, T_FILL_STRAW, 0);
        command(115, 0, 0, 0);
        action(MUCK_OUT, NORMAL, T_MUCK_OUT, 0);
        command(158, 0, 0, 0);
        action(PUT_IN, NORMAL, T_PUT_IN, 0);
        command(108, 0, 0, 0);
        command(114, 0, 0, 0);
        listKeys();
        end();
        // the store room: take straw or a feed, buy supplies, the manure heap and its truck
        program(LIST, 12, 203, AREA_MENU + 4);
        header(306);
        link(12, 203, SHOP, T_SHOP);
        for (int store = 0; store < 4; store++) {
            command(107, store, 0, 0);
            // T_TAKE + store: texts 223 to 226 must be the take texts of stores 0 to 3, in that
            // order.
            action(TAKE, NORMAL, T_TAKE + store, store);
        }
        for (int store = 0; store < 4; store++) {
            command(106, store, 0, 0);
            // 512 + store lies past the 385 ids written to EN.lng.
            action(BUY, NORMAL, 512 + store, store);
        }
        action(TRUCK, NORMAL, T_TRUCK, 0);
        command(105, 0, 0, 0);
        command(108, 0, 0, 0);
        command(133, 0, 0, 0);
        command(122, 0, 0, 0);
        listKeys();
        end();
        // the breeding box: the horses in it, put the led horse in, breed, name the foal, its state
        program(LIST, 12, 203, AREA_MENU + 5);
        header(304);
        command(110, 5, 0, 0);
        command(103, 0, HORSE, 0);
        command(158, 0, 0, 0);
        action(BREED_PUT, NORMAL, T_PUT_IN, 0);
        command(128, 0, 0, 0);
        action(BREED, NORMAL, T_BREED, 0);
        command(145, 0, 0, 0);
        action(NAME, NORMAL, T_NAME_FOAL, 0);
        command(112, 0, 0, 0);
        listKeys();
        end();
        program(LIST, ANY, 203, NAMES);
        header(T_NAME_FOAL);
        command(127, 0, 0, 0);
        command(149, 0, NAMED, 0);
        listKeys();
        end();
        // the market at the ranch gate: its horses, a horse for sale with its price
        program(LIST, 12, 203, AREA_MENU + 7);
        header(T_MARKET);
        command(124, 0, 0, 0);
        command(103, 0, HORSE, 0);
        listKeys();
        end();
        program(LIST, ANY, 203, MARKET_HORSE);
        header(512);
        action(BUY_HORSE, NORMAL, T_BUY, 0);
        command(104, 0x2f, 0, 0);
        listKeys();
        end();
        // riding: ride or not at a riding spot, the pause menu, the horse while riding
        program(LIST, 12, 308, 4);
        paragraph(512);
        action(RIDE, FIRST, T_RIDE, 0);
        action(BACK, NORMAL, T_NO, 0);
        listKeys();
        end();
        program(LIST, 12, 308, 5);
        header(T_OUT_RIDING);
        action(BACK, NORMAL, T_GO_ON, 0);
        action(END_RIDE, NORMAL, T_END_RIDE, 0);
        listKeys();
        end();
        // Level 308 is the one HorseCanvas.handleAction picks for the horse's screen while riding,
        // and 203 otherwise.
        program(LIST, ANY, 308, HORSE_SCREEN);
        header(512);
        command(104, 0x2f, 0, 0);
        softKey(RIGHT_SOFT, BACK, BACK_ICON);
        end();
        program(LIST, ANY, 203, HORSE_SCREEN);
        header(512);
        command(148, 0, 0, 0);
        action(LEAD, NORMAL, T_LEAD, 0);
        command(111, 0, 0, 0);
        action(LET_GO, NORMAL, T_LET_GO, 0);
        action(FEED, NORMAL, T_FEED, 0);
        action(WATER, NORMAL, T_WATER, 0);
        action(GROOM, NORMAL, T_GROOM, 0);
        action(TO_BOX, NORMAL, T_TO_BOX, 0);
        action(TO_PADDOCK, NORMAL, T_TO_PADDOCK, 0);
        action(TO_PASTURE, NORMAL, T_TO_PASTURE, 0);
        action(TRAIN, NORMAL, T_TRAIN, 0);
        command(104, 0x2f, 0, 0);
        link(-1, 203, LEGEND, T_LEGEND);
        listKeys();
        end();
        program(LIST, ANY, 203, DISCIPLINES);
        header(T_TRAIN);
        command(139, 0, 0, 0);
        listKeys();
        end();
        // a discipline: train in it, compete in it, its medals
        for (int discipline = 0; discipline < 10; discipline++) {
            program(LIST, ANY, 203, DISCIPLINE_SCREEN + discipline);
            command(143, 0, 0, 0);
            command(142, 0, 0, 0);
            action(COMPETE, NORMAL, T_COMPETE, 0);
            command(150, discipline, 0, 0);
            command(132, discipline, 0, 0);
            listKeys();
            end();
        }
        // the visitors near and their offers, an offer, the job taken (in the game menu)
        program(LIST, 12, 203, OFFERS);
        header(T_VISITORS);
        command(144, 0, 0, 0);
        listKeys();
        end();
        program(LIST, ANY, 203, OFFER_SCREEN);
        command(155, 0, 0, 0);
        header(512);
        command(137, 0, 0, 0);
        action(TAKE_OFFER, NORMAL, T_TAKE_OFFER, 0);
        action(DECLINE, NORMAL, T_DECLINE, 0);
        listKeys();
        end();
        program(LIST, 13, 203, JOB);
        command(155, 1, 0, 0);
        header(512);
        command(137, 1, 0, 0);
        listKeys();
        end();
        // the shop and the messages
        program(LIST, 12, 203, SHOP);
        header(T_SHOP);
        command(129, 0, 0, 0);
        listKeys();
        end();
        program(LIST, 12, 203, MESSAGES);
        header(T_MESSAGES);
        paragraph(512);
        softKey(RIGHT_SOFT, BACK, BACK_ICON);
        end();
        program(LIST, ANY, 203, LEGEND);
        header(T_LEGEND);
        command(156, 0, 0, 0);
        softKey(RIGHT_SOFT, BACK, BACK_ICON);
        end();
        options(13);
        program(LIST, 13, 203, 152);
        header(T_HORSES);
        command(152, 9999, 2, 2);
        listKeys();
        end();
        program(LIST, 13, 203, ANY);
        header(T_MENU);
        action(TO_FIELD, NORMAL, T_BACK_TO_GAME, 0);
        link(13, 203, 101, T_OPTIONS);
        action(SAVE, NORMAL, T_SAVE, 0);
        link(13, 203, 152, T_HORSES);
        command(136, 0, 0, 0);
        link(13, 203, JOB, T_JOB);
        // As in the main menu: TO_MAIN_MENU goes in the high half and the question goes in the low
        // half.
        pair(2 | CONFIRM << 4 | NORMAL << 21, T_MAIN_MENU << 16 | NO_ICON << 8);
        pair(0, TO_MAIN_MENU << 16 | T_QUIT_QUESTION);
        softKey(LEFT_SOFT, SELECT, SELECT_ICON);
        softKey(RIGHT_SOFT, TO_FIELD, BACK_ICON);
        end();
        // dialogs, on any screen
        confirm(2);
        confirm(8);
        message(3);
        // the result of a competition
        program(LIST, ANY, 202, RESULT);
        header(512);
        command(130, 0, 0, 0);
        action(BACK, FIRST, T_OK, 0);
        listKeys();
        end();
        // the message that ends a ride
        program(LIST, ANY, 202, 7);
        header(512);
        paragraph(513);
        action(END_RIDE, FIRST, T_OK, 0);
        softKey(LEFT_SOFT, SELECT, SELECT_ICON);
        end();
        // The program count, then each program's length in words followed by its words.
        dos.writeShort(PROGRAMS.size());
        for (int[] program : PROGRAMS) {
            dos.writeShort(program.length);
            for (int word : program) {
                dos.writeInt(word);
            }
        }
    }

    //------------------------------------------------------------------ sounds
    /** A tiny one-track MIDI file: a few notes, a different tune a track. */
    static byte[] midi(int track) throws IOException {
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        // Track 0 rises and track 8 falls. Tracks 16 and 17 are one note each (72 and 73). Any
        // other track n plays 60+n, 64+n, 67+n, 64+n, so track 7 plays 67, 71, 74, 71. Every note
        // must stay below 128.
        int[] notes = track == 0 ? new int[] {60, 64, 67, 72} : track == 8 ? new int[] {60, 56, 53}
                : track >= 16 ? new int[] {72 + track - 16} : new int[] {60 + track, 64 + track, 67 + track, 64 + track};
        for (int note : notes) {
            // Delta 0 and a note-on on channel 0 at velocity 80. After 0x60 ticks, one quarter at
            // 96 ticks a quarter, comes the note-off. Both deltas are below 0x80, so each fits the
            // one-byte variable-length form.
            events.write(new byte[] {0, (byte) 0x90, (byte) note, 80, 0x60, (byte) 0x80, (byte) note, 0});
        }
        // The end-of-track meta event closes every MIDI track.
        events.write(new byte[] {0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(file);
        dos.writeBytes("MThd");
        // Chunk length 6, format 0, one track, 96 ticks a quarter note.
        dos.writeInt(6);
        dos.writeShort(0);
        dos.writeShort(1);
        dos.writeShort(96);
        dos.writeBytes("MTrk");
        // The track length counts only the event bytes, not the MTrk tag or this length.
        dos.writeInt(events.size());
        events.writeTo(dos);
        return file.toByteArray();
    }
}
