import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/*----------------------------------------------------------------------
                 canvas, frame loop, sound and world logic
  ----------------------------------------------------------------------
  The full-screen canvas of HorseEngine. It runs the frame loop, hands
  key codes on unchanged, fires the screen timer and plays the tracks.
  Its statics hold the world logic that HorseEngine calls as HorseCanvas.x(...).
----------------------------------------------------------------------*/
public class HorseCanvas extends Canvas implements Runnable, PlayerListener
{
    // milliseconds per frame
    public static final int FRAME_TIME = 50;
    // tracks: 0 jingle, 1 menus, 2 ranch, 7 riding, 8 bankrupt, 16 and 17 riding effects
    public static final int[] TRACKS = {0, 1, 2, 7, 8, 16, 17};
    // tracks that loop until stopped
    public static final int[] MUSIC = {1, 2, 7};
    // walking speed in pixels per tick
    public static final int STEP = 2;
    // actions: fire on the field, a horse chosen
    public static final int FIRE = 100, HORSE = 126;
    // screens (12, 203, mode): the area menus (AREA_MENU + area), the horse's screen
    public static final int AREA_MENU = 160, HORSE_SCREEN = 110;
    // the areas that have a menu, one bit an area: yard, paddock, stable, pasture, store,
    // breeding box, training ring, ranch gate (the market), meadow
    public static final int MENUS = 1 << 0 | 1 << 1 | 1 << 2 | 1 << 3 | 1 << 4 | 1 << 5 | 1 << 6 | 1 << 7 | 1 << 9;
    // how near (px) a horse stands to be listed in the yard
    public static final int NEAR = 25;
    // actions on the horse's screen: lead, let go, feed, water, groom, to its box, to the paddock,
    // to the pasture, train (the disciplines), then 102 a discipline chosen, 135 train in it
    public static final int LEAD = 200, LET_GO = 201, FEED = 202, WATER = 203, GROOM = 204, TO_BOX = 205,
            TO_PADDOCK = 206, TO_PASTURE = 207, TRAIN = 208, DISCIPLINE = 102, TRAIN_IN = 135;
    // the stable and the store: a box chosen (110, index the box), on its screen fill the trough,
    // put in straw, muck out, put the led horse in; buy a box; in the store take straw or a feed
    // (index the store), buy a supply (index the store), call the manure truck
    public static final int BOX = 110, FILL_TROUGH = 210, FILL_STRAW = 211, MUCK_OUT = 212, PUT_IN = 213,
            BUY_BOX = 214, TAKE = 215, BUY = 216, TRUCK = 217;
    // screens (any, 203, mode): a box
    public static final int BOX_SCREEN = 107;
    // the market and breeding: buy the horse shown, put the led horse in the breeding box, breed,
    // name the foal (the naming list), a name chosen (index the name)
    public static final int BUY_HORSE = 219, BREED_PUT = 220, BREED = 221, NAME = 222, NAMED = 223;
    // screens (any, 203, mode): a horse for sale, the names for the foal
    public static final int MARKET_HORSE = 115, NAMES = 149;
    // market horses ([18] FOR_SALE) stay MARKET_WEEKS weeks ([38] the week they came); a week in ticks
    public static final int FOR_SALE = 99, MARKET_WEEKS = 2, WEEK = 600;
    // the colour variants that the horse sprites have (19 + 7 * variant, the foal 16 + variant)
    public static final int COLOURS = 3;
    // offers: one chosen from the list (131, index its row), take it, decline it, a horse of the offer
    // shown (140, index into horseList); compete in chosenDiscipline; a shop item bought (127, index it)
    public static final int OFFER = 131, TAKE_OFFER = 224, DECLINE = 225, OFFER_HORSE = 140, COMPETE = 226,
            SHOP_ITEM = 127;
    // screens: the offers of the visitors near (12, 203, OFFERS), an offer (any, 203, OFFER_SCREEN),
    // the discipline d (any, 203, DISCIPLINE_SCREEN + d), the result of a competition (any, 202, 130)
    public static final int OFFERS = 144, OFFER_SCREEN = 137, RESULT = 130;
    // a competition: the entry fee, the rivals, the prize money of places 1 to 6, what an item of the
    // shop adds to the score in its discipline
    public static final int ENTRY = 100, RIVALS = 9, ITEM_BONUS = 5;
    /**
     * Prize money of places 1-6; compete() gives 0 past them.
     */
    public static final int[] PRIZES = {1000, 600, 400, 200, 100, 50};
    // riding: the end of a ride (the pause menu, the dialogs that end it); how far (px) a jump goes
    public static final int END_RIDE = 218, JUMP = 36;
    // the riding keys that handleKeyPress() sets in heldKeys: up, down, right, left, fire, 2
    public static final int KEY_UP = 8, KEY_DOWN = 2, KEY_RIGHT = 4, KEY_LEFT = 0x10, KEY_FIRE = 0x20, KEY_2 = 0x200;
    // what the player carries at most of straw and of feed, what a supply brings, its prices, what a
    // box costs, what the manure truck costs, how much the manure heap manureHeap holds
    public static final int CARRY = 100, SUPPLY = 100, BOX_PRICE = 10000, TRUCK_PRICE = 500, HEAP = 1000;
    /**
     * PRICES[store] is the price of one SUPPLY of 100 for stores 0-3.
     */
    public static final int[] PRICES = {50, 100, 150, 200};
    // screens (any, 203, mode): the disciplines, one discipline (its mode plus the discipline)
    public static final int DISCIPLINES = 139, DISCIPLINE_SCREEN = 170;
    // a horse's activity [15]: idle, in its box, training in the ring, grazing, on its way (its
    // activity on arrival in [19], its target x<<16|y in [24])
    public static final int IDLE = -1, IN_BOX = 3, TRAINING = 12, GRAZING = 15, WALKING = 20;
    // ticks between two changes of the needs, and between two training steps
    public static final int NEEDS_TICKS = 60, TRAIN_TICKS = 60;
    // how much feed a feeding takes from the stores
    public static final int FEED_AMOUNT = 10;
    // one in how many ticks an idle horse strolls
    public static final int STROLL = 400;
    // how near (px) the led horse keeps to the player
    public static final int FOLLOW = 18;
    // marker kind of the training ring spot (ringSpotMarker)
    public static final int RING_SPOT = 4;
    // the rounds of the stable hand (a person with [16] 1): points x<<16|y in the yard
    public static final int[] ROUND = {60 << 16 | 150, 440 << 16 | 150, 440 << 16 | 330, 60 << 16 | 330};
    // texts: the horse, attention, the messages of the care actions
    public static final int T_HORSE = 137, T_ATTENTION = 61, T_NO_FEED = 189, T_LED = 163, T_NOT_LED = 164,
            T_FED = 165, T_WATERED = 166, T_GROOMED = 169, T_TO_BOX = 172, T_TO_PADDOCK = 174, T_TO_PASTURE = 175,
            T_NO_BOX = 182, T_RING_TAKEN = 185, T_TO_RING = 186, T_IN_BOX = 187, T_NO_STRAW = 254, T_NO_FEED_CARRIED = 249,
            T_HEAP_FULL = 101, T_NO_MONEY = 246, T_HORSE_INSIDE = 247, T_BOX_TAKEN = 251, T_CARRYING = 253,
            T_FILLED = 257, T_MUCKED = 261, T_BOUGHT = 263, T_TRUCK = 265, T_BOX_BOUGHT = 266, T_PUT_IN = 267,
            T_YOURS = 277, T_BREEDING = 283, T_NO_FOAL = 285, T_BORN = 286, T_WELCOME = 290, T_STAYS = 291,
            T_PLACE_TAKEN = 292, T_GROWN_UP = 293, T_VISITOR = 294, T_VISITOR_LEFT = 295, T_JOB_RUNNING = 297,
            T_JOB_TAKEN = 299, T_JOB_DONE = 303, T_JOB_FAILED = 305, T_COMPETED = 307, T_NOT_FIT = 369,
            T_COMPETITION = 171, T_RACE = 190, T_RECEIVE = 222, T_ITEM_BOUGHT = 309, T_GOOD_NEWS = 63;

    private final HorseEngine engine;  // the MIDlet
    private Thread frameThread;        // frame loop, started once
    private int timerAction;           // pending timer action, 0 = none
    private long timerDue;             // time the timer action fires
    private boolean timerSkippable;    // a key press fires the timer action early
    private boolean timerDueNow;       // fire the timer action on the next frame

    private static Player[] trackPlayers = new Player[18];  // prepared tracks
    private static int[] trackStates     = new int[18];     // track state: 0 idle, 1 playing, 2 ended
    private static Player musicPlayer;                      // the music track that plays now

    private static String fieldMessage;  // timed message over the field
    private static int messageTicks;     // ticks the message still shows
    private static int messagePlace;     // its place: 0 top, 1 middle, 2 bottom

    public HorseCanvas(HorseEngine midlet)
    {
        engine = midlet;
        setFullScreenMode(true);
    }

    //------------------------- frame loop -------------------------
    public final void startFrameLoop(boolean start, boolean repaint)
    {
        // The frame thread is made once; later calls only repaint.
        if (start && frameThread == null)
        {
            frameThread = new Thread(this);
            frameThread.start();
        }
        if (repaint)
            repaint();
    }

    public final void run()
    {
        while (true)
        {
            long begin = System.currentTimeMillis();
            // the timer action runs here, on the frame thread, like every other action
            if (timerAction != 0 && (timerDueNow || begin >= timerDue))
            {
                int action = timerAction;
                timerAction = 0;
                timerDueNow = false;
                // timerAction is cleared before the action runs, so an action that sets a new
                // timer does not have it wiped.
                HorseEngine.doAction(action, 0, 0, 0);
            }
            try
            {
                // An exception in a frame is printed and the loop goes on. The timer action above
                // runs outside this guard.
                engine.updateFrame();
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
            repaint();
            serviceRepaints();
            // Sleep what is left of the 50 ms frame, but at least 5 ms even when the frame ran
            // over. A 30 ms frame sleeps 20, and an 80 ms frame sleeps 5.
            long rest = FRAME_TIME - (System.currentTimeMillis() - begin);
            try
            {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException ex)
            {
            }
        }
    }

    // runs HorseEngine.doAction(action, 0, 0, 0) after delay ms; a key fires it early when skippable
    public final void setTimer(int delay, int action, boolean skippable)
    {
        timerDue = System.currentTimeMillis() + delay;
        timerSkippable = skippable;
        timerDueNow = false;
        // timerAction is set last, because a non-zero value is what marks the timer pending. Due
        // time and skippable are in place before it.
        timerAction = action;
    }

    protected final void paint(Graphics graphics)
    {
        try
        {
            // An exception while painting is printed and dropped, so the next repaint still comes.
            engine.paintScreen(graphics);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    protected final void keyPressed(int keyCode)
    {
        // A skippable timer takes the key. The key only makes the timer fire on the next frame and
        // is not handed on.
        if (timerAction != 0 && timerSkippable)
        {
            timerDueNow = true;
            return;
        }
        engine.handleKeyPress(keyCode);
    }

    protected final void keyReleased(int keyCode)
    {
        engine.handleKeyRelease(keyCode);
    }

    protected final void hideNotify()
    {
        HorseEngine.pauseOnHide();
    }

    protected final void showNotify()
    {
        HorseEngine.resumeOnShow();
    }

    //------------------------- sound -------------------------
    // prepares the tracks; a track that cannot be had stays silent
    public static final void prepareTracks()
    {
        for (int n = 0; n < TRACKS.length; n++)
        {
            int track = TRACKS[n];
            try
            {
                InputStream stream = HorseEngine.resourceClass.getResourceAsStream("/s" + track + ".mid");
                // A missing file leaves the track null, and playTrack then marks it ended at once.
                if (stream == null)
                    continue;
                Player player = Manager.createPlayer(stream, "audio/midi");
                // HorseEngine.canvas must be set before this runs, so that end-of-media events
                // reach playerUpdate.
                player.addPlayerListener(HorseEngine.canvas);
                player.realize();
                // Realized and prefetched now, so starting a track later need not load it.
                player.prefetch();
                trackPlayers[track] = player;
            } catch (Throwable ex)
            {
                trackPlayers[track] = null;
            }
        }
        // Applies the volume to every prepared player and clears musicPlayer.
        stopAndApplyVolume();
    }

    // plays track n; a music track replaces the one that plays
    public static final void playTrack(int n)
    {
        Player player = trackPlayers[n];
        // The state is set to playing first. A missing player or a failure below turns it to
        // ended, so a wait for the end sees it ended.
        trackStates[n] = 1;
        if (player == null)
        {
            trackStates[n] = 2;
            return;
        }
        try
        {
            boolean music = false;
            for (int m = 0; m < MUSIC.length; m++)
                if (MUSIC[m] == n)
                    music = true;
            if (music)
            {
                // Only one music track plays, so a different one is stopped. Effects play over it.
                if (musicPlayer != null && musicPlayer != player)
                    musicPlayer.stop();
                musicPlayer = player;
            }
            // Stopping and rewinding first makes a track that is already playing start over.
            player.stop();
            player.setMediaTime(0);
            // Music loops until stopped (-1); an effect plays once.
            player.setLoopCount(music ? -1 : 1);
            applyVolume(player);
            player.start();
        } catch (Throwable ex)
        {
            trackStates[n] = 2;
        }
    }

    // stops what plays and applies the volume settings[4]
    public static final void stopAndApplyVolume()
    {
        for (int n = 0; n < trackPlayers.length; n++)
        {
            if (trackPlayers[n] == null)
                continue;
            try
            {
                // Only started players are stopped and marked ended, while the volume goes to all.
                if (trackPlayers[n].getState() == Player.STARTED)
                {
                    trackPlayers[n].stop();
                    trackStates[n] = 2;
                }
                applyVolume(trackPlayers[n]);
            } catch (Throwable ex)
            {
            }
        }
        // With musicPlayer null, resumeMusic does nothing until playTrack starts music again.
        musicPlayer = null;
    }

    private static void applyVolume(Player player)
    {
        // settings[4] is in tenths of the 0-100 VolumeControl level, so 10 gives 100. A player
        // without the control keeps its own level.
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null)
            control.setLevel(HorseEngine.settings[4] * 10);
    }

    // the state of track n: 0 not played, 1 playing, 2 ended
    public static final int trackState(int n)
    {
        return trackStates[n];
    }

    // pause: the music stops where it is
    public static final void pauseMusic()
    {
        try
        {
            // musicPlayer is kept, and a stopped player goes on from where it stopped when start()
            // is called.
            if (musicPlayer != null)
                musicPlayer.stop();
        } catch (Throwable ex)
        {
        }
    }

    // resume the music that pause stopped
    public static final void resumeMusic()
    {
        try
        {
            // Music resumes only while settings[2] is 1.
            if (musicPlayer != null && HorseEngine.settings[2] == 1)
                musicPlayer.start();
        } catch (Throwable ex)
        {
        }
    }

    public final void playerUpdate(Player player, String event, Object data)
    {
        if (!PlayerListener.END_OF_MEDIA.equals(event))
            return;
        // The looping music player is left out, so its state stays playing. Each prepared track
        // has its own player.
        for (int n = 0; n < trackPlayers.length; n++)
            if (trackPlayers[n] == player && player != musicPlayer)
                trackStates[n] = 2;
    }

    //------------------------- world -------------------------
    /**
     * Reads the world section of "r": map size mapColumns by mapRows, the cells mapCells, the
     * markers (kind, x<<16|y) with their markerOccupants, the objectTemplates (templateCount of
     * them, pairs of field index and value), the sizes of the door flags doorFlags and of usedNames.
     */
    public static final void readWorld(DataInputStream in) throws Exception
    {
        HorseEngine.mapColumns = in.readShort();
        HorseEngine.mapRows = in.readShort();
        // Cells are read row by row, in the order Resources.world writes them.
        HorseEngine.mapCells = new int[HorseEngine.mapColumns * HorseEngine.mapRows];
        for (int n = 0; n < HorseEngine.mapCells.length; n++)
            HorseEngine.mapCells[n] = in.readInt();
        HorseEngine.markerCount = in.readShort();
        HorseEngine.markers = new int[HorseEngine.markerCount * 2];
        HorseEngine.markerOccupants = new int[HorseEngine.markerCount];
        for (int n = 0; n < HorseEngine.markerCount; n++)
        {
            HorseEngine.markers[n * 2] = in.readByte();
            // y is masked because readShort sign-extends; without the mask a negative y would
            // overwrite x in the high half.
            HorseEngine.markers[n * 2 + 1] = in.readShort() << 16 | in.readShort() & 0xffff;
        }
        HorseEngine.templateCount = in.readShort();
        // Every template has 40 fields, and fields the file leaves out stay 0.
        HorseEngine.objectTemplates = new short[HorseEngine.templateCount][40];
        for (int n = 0; n < HorseEngine.templateCount; n++)
        {
            // The field count and field index are signed bytes: up to 127 fields, each index 0-39.
            int fields = in.readByte();
            for (int m = 0; m < fields; m++)
                HorseEngine.objectTemplates[n][in.readByte()] = in.readShort();
        }
        HorseEngine.doorFlags = new int[in.readShort()];
        // Resources writes 128 here: two genders of 64 names, with gender g starting at g * 64.
        HorseEngine.usedNames = new byte[in.readShort()];
    }

    // the first free marker of a kind, -1 if none
    public static final int findFreeMarker(int kind)
    {
        // A marker counts as free while its occupant is negative.
        for (int n = 0; n < HorseEngine.markerCount; n++)
            if (HorseEngine.markers[n * 2] == kind && HorseEngine.markerOccupants[n] < 0)
                return n;
        return -1;
    }

    // new game: no horse name is in use
    public static final void clearUsedNames()
    {
        for (int n = 0; n < HorseEngine.usedNames.length; n++)
            HorseEngine.usedNames[n] = 0;
    }

    // new game: no messages
    public static final void clearMessages()
    {
        for (int n = 0; n < 5; n++)
        {
            HorseEngine.messageTextIds[n] = -1;
            HorseEngine.messageHorseIds[n] = -1;
            HorseEngine.messageTexts[n] = null;
            HorseEngine.messageWeeks[n] = 0;
        }
        HorseEngine.hasNewMessages = false;
    }

    /**
     * Puts object n into the world. A template slot (n < templateCount) that holds no object, as
     * after a load, gets a fresh copy of its template; a horse without a place, or one that is moved,
     * goes to a free horse spot (marker kind 3) and takes the area state of its cell.
     */
    public static final void placeObject(int n, boolean move)
    {
        int[] obj = HorseEngine.objects[n];
        // [3] is the object's type; 0 counts as no object here. A template slot is refilled from
        // its template.
        if (n < HorseEngine.templateCount && (obj == null || obj.length < 40 || obj[3] == 0))
        {
            obj = new int[40];
            for (int m = 0; m < 40; m++)
                obj[m] = HorseEngine.objectTemplates[n][m];
            HorseEngine.objects[n] = obj;
        }
        // Only horses are placed. Without move, a horse that already has a position (x or y
        // non-zero) keeps it.
        if (obj == null || obj.length < 40 || obj[3] != 5 || !move && (obj[0] != 0 || obj[1] != 0))
            return;
        // Horse spots (kind 3) come first, then kind-0 markers. With neither free, the horse stays
        // unplaced.
        int marker = findFreeMarker(3);
        if (marker < 0)
            marker = findFreeMarker(0);
        if (marker < 0)
            return;
        HorseEngine.markerOccupants[marker] = n;
        obj[0] = (short) (HorseEngine.markers[marker * 2 + 1] >>> 16);
        obj[1] = (short) HorseEngine.markers[marker * 2 + 1];
        // The zone comes from bits 18-24 of the cell under the new point, with 12 px cells. x 130,
        // y 50 is column 10, row 4.
        obj[11] = HorseEngine.mapCells[obj[1] / 12 * HorseEngine.mapColumns + obj[0] / 12] >>> 18 & 0x7f;
    }

    // whether name index name of the gender is in use
    public static final boolean isNameUsed(int gender, int name)
    {
        // The table's halves are the two genders. With 128 entries, gender 1, name 5 is entry 69.
        return HorseEngine.usedNames[gender * (HorseEngine.usedNames.length / 2) + name] != 0;
    }

    /**
     * Makes a horse: gender, name index (-1 picks one not in use) and colour variant. Returns its
     * index in objects, -1 when no slot is free.
     */
    public static final int makeHorse(int gender, int name, int colour)
    {
        int nameCount = HorseEngine.horseNames[gender].length;
        // Names past half the table are not used, so a name index always stays in its gender's
        // half.
        if (nameCount > HorseEngine.usedNames.length / 2)
            nameCount = HorseEngine.usedNames.length / 2;
        if (name < 0)
        {
            name = HorseEngine.randomInt(nameCount);
            // Walks on from a random name to the next unused one, wrapping round. When all are
            // used, the loop comes back to the random pick and uses it again.
            for (int n = 0; n < nameCount && isNameUsed(gender, name); n++)
                name = (name + 1) % nameCount;
        }
        // no marker kind -1: the horse stands nowhere until placeObject(n, false) gives it a place
        int[] horse = HorseEngine.createObject(5, -1);
        if (horse == null)
            return -1;
        // Gender goes in bit 0 and the name index from bit 1. removeHorse frees the name by the
        // same layout.
        horse[27] = gender & 1 | name << 1;
        horse[26] = colour & 7;
        rollStartingStats(horse);
        // The name is marked only after the object exists, so a full object table marks none.
        HorseEngine.usedNames[gender * (HorseEngine.usedNames.length / 2) + name] = 1;
        return HorseEngine.objectId(horse);
    }

    //------------------------- field -------------------------
    // shows text over the field for the given ticks at a place (0 top, 1 middle, 2 bottom)
    public static final void showFieldMessage(String text, int ticks, int place, int unused)
    {
        fieldMessage = text;
        messageTicks = ticks;
        messagePlace = place;
    }

    // counts the timed message down, once a tick
    public static final void tickFieldMessage()
    {
        // A message shown for 0 ticks is never counted down. It stays until the next one replaces
        // it.
        if (messageTicks > 0 && --messageTicks == 0)
            fieldMessage = null;
    }

    // what is drawn over the field: the timed message
    public static final void drawFieldMessage(Graphics graphics)
    {
        if (fieldMessage == null)
            return;
        Font font = HorseEngine.fonts[1];
        // The whole screen is the clip, whatever clip was set before.
        graphics.setClip(0, 0, HorseEngine.screenWidth, HorseEngine.screenHeight);
        graphics.setFont(font);
        int height = font.getHeight() + 4;
        // Top is one font line plus 4 px below the top edge, middle is centred, and bottom is 2 px
        // above the bottom edge.
        int top = messagePlace == 0 ? font.getHeight() + 4 : messagePlace == 1 ? (HorseEngine.screenHeight - height) / 2 : HorseEngine.screenHeight - height - 2;
        graphics.setColor(0x143000);
        graphics.fillRect(0, top, HorseEngine.screenWidth, height);
        // The text starts 2 px into the band, which is 4 px taller than the font.
        HorseEngine.drawText(graphics, fieldMessage, HorseEngine.screenWidth / 2, top + 2, Graphics.HCENTER | Graphics.TOP, 0, 0xFCFFC0);
    }

    // the direction [9] of a step: 0 down, 1 right, 2 up, 3 left; 4 down-left, 5 down-right,
    // 6 up-right, 7 up-left
    private static void setDirection(int[] obj, int dx, int dy)
    {
        // Straight moves give 0-3 in the order down, right, up, left; diagonals give 4-7.
        if (dx == 0)
            obj[9] = dy > 0 ? 0 : 2;
        else if (dy == 0)
            obj[9] = dx > 0 ? 1 : 3;
        else if (dy > 0)
            obj[9] = dx < 0 ? 4 : 5;
        else
            obj[9] = dx > 0 ? 6 : 7;
    }

    /**
     * The player walks one tick by the key bits (bit 3 up, 1 down, 4 left, 2 right). Cells that
     * isWalkable(x, y, null) refuses block each axis on its own. The area state player[11] follows
     * the zone of the cell or the area object there; states 0 and 7 without a zone are updateFrame()'s.
     */
    public static final void walkPlayer(int keys)
    {
        int[] player = HorseEngine.player;
        if (player == null || HorseEngine.isPaused)
            return;
        // Right minus left and down minus up, so opposite keys cancel. Each key moves STEP, 2 px.
        int dx = ((keys >> 2 & 1) - (keys >> 4 & 1)) * STEP;
        int dy = ((keys >> 1 & 1) - (keys >> 3 & 1)) * STEP;
        if (dx == 0 && dy == 0)
        {
            player[10] = 0;
        } else
        {
            setDirection(player, dx, dy);
            // Each axis is tried on its own, the y test at the x already taken, so the player
            // slides along a wall instead of stopping.
            if (HorseEngine.isWalkable(player[0] + dx, player[1], null))
                player[0] += dx;
            if (HorseEngine.isWalkable(player[0], player[1] + dy, null))
                player[1] += dy;
            // The step frame alternates between 1 and 2 every 4 ticks; 0 is standing.
            player[10] = HorseEngine.tickCount / 4 % 2 + 1;
        }
        // Cells are 12 px square. Type 3 is a door whose number is stored +1, so bits 11-17 minus
        // 1 give 0-9.
        int cell = HorseEngine.mapCells[player[1] / 12 * HorseEngine.mapColumns + player[0] / 12];
        // walking through a door or gate opens it
        if ((cell & 15) == 3)
            HorseEngine.openDoor((cell >> 11 & 0x7f) - 1);
        int area = cell >>> 18 & 0x7f;
        int object = HorseEngine.findAreaObjectAt(player[0], player[1], null);
        if (area == 0 && object >= 0)
            area = HorseEngine.objects[object][11];
        // Nothing changes while the area stays the same, or when there is no area and the state is
        // 0 or 7. Otherwise the new area's name shows for 30 ticks at the bottom.
        if (area == 0 && (player[11] == 0 || player[11] == 7) || area == player[11])
            return;
        player[11] = area;
        showFieldMessage(HorseEngine.areaNames[area], 30, 2, 0);
    }

    //------------------------- horses -------------------------
    /*
     * A horse keeps its seven stats (0 water, 1 food, 2 health, 3 cleanliness, 4 trust, 5 fun,
     * 6 condition) and its ten skills (the disciplines of disciplineTextIds) in its own ints, so that
     * saveGame() saves them: 7 bits a value, four values an int, stats from STATS, skills from SKILLS.
     */
    public static final int STATS = 33;
    public static final int SKILLS = 35;

    // the 0-99 value i of a horse packed from field base on
    private static int packedValue(int[] horse, int base, int i)
    {
        // Four 7-bit values an int: value i sits in field base + i / 4 at bit i % 4 * 7. Skill 5
        // is field 36, bits 7-13. Stats take fields 33-34 and skills take fields 35-37.
        return horse[base + i / 4] >> i % 4 * 7 & 0x7f;
    }

    // sets the value i packed from field base on, kept within 0-99
    private static void setPackedValue(int[] horse, int base, int i, int value)
    {
        // Clamped to 0-99, so the value fits its 7 bits and never spills into the next one.
        value = value < 0 ? 0 : value > 99 ? 99 : value;
        int shift = i % 4 * 7;
        horse[base + i / 4] = horse[base + i / 4] & ~(0x7f << shift) | value << shift;
    }

    // stat i of a horse
    public static final int stat(int[] horse, int i)
    {
        return packedValue(horse, STATS, i);
    }

    // sets stat i
    public static final void setStat(int[] horse, int i, int value)
    {
        setPackedValue(horse, STATS, i, value);
    }

    // adds delta to stat i
    public static final void addStat(int[] horse, int i, int delta)
    {
        setPackedValue(horse, STATS, i, stat(horse, i) + delta);
    }

    // skill i of a horse
    public static final int skill(int[] horse, int i)
    {
        return packedValue(horse, SKILLS, i);
    }

    // sets skill i
    public static final void setSkill(int[] horse, int i, int value)
    {
        setPackedValue(horse, SKILLS, i, value);
    }

    // adds delta to skill i
    public static final void addSkill(int[] horse, int i, int delta)
    {
        setSkill(horse, i, skill(horse, i) + delta);
    }

    // the horse's best skill: how likely it learns something by itself
    public static final int bestSkill(int[] horse)
    {
        int best = 0;
        for (int i = 0; i < 10; i++)
            if (skill(horse, i) > best)
                best = skill(horse, i);
        return best;
    }

    // the value [21]: a base, 20 a skill point, 5 a point of health and condition, in tens
    public static final void updateHorseValue(int[] horse)
    {
        int value = 500 + 5 * (stat(horse, 2) + stat(horse, 6));
        for (int i = 0; i < 10; i++)
            value += 20 * skill(horse, i);
        horse[21] = value / 10 * 10;
    }

    // starting stats and skills of a new horse, each horse its own
    private static void rollStartingStats(int[] horse)
    {
        for (int i = 0; i < 7; i++)
            setStat(horse, i, HorseEngine.randomBetween(60, 95));
        setStat(horse, 4, HorseEngine.randomBetween(30, 60));
        for (int i = 0; i < 10; i++)
            setSkill(horse, i, HorseEngine.randomBetween(0, 30));
        updateHorseValue(horse);
    }

    /**
     * Draws a 0-99 value as a bar from x to the right border menuRight, 10 px high at y; the colour
     * goes from red to green. kind is the stat or 3 for the bedding; outlined draws its outline.
     */
    public static final void drawValueBar(Graphics graphics, int x, int y, int value, int kind, boolean outlined)
    {
        int width = HorseEngine.menuRight - x - 8;
        if (width < 10)
            return;
        graphics.setColor(0x3C2810);
        graphics.fillRect(x, y, width, 10);
        graphics.setColor(HorseEngine.blendColour(value * 100 / 99, 0xC83020, 0x48C030));
        graphics.fillRect(x, y, width * value / 99, 10);
        if (outlined)
        {
            graphics.setColor(0xFFB14B);
            graphics.drawRect(x, y, width, 10);
        }
    }

    /**
     * Every action that HorseEngine.doAction hands on. 100: fire on the field, index the area the
     * player stands in; 126: a horse chosen, index into horseList (parameter 1: into objects).
     */
    public static final void handleAction(int action, int index, int parameter, int fourth)
    {
        switch (action)
        {
            case FIRE:
                // in the yard beside a waiting visitor: the offers
                if (index == 0 && findWaitingVisitor() != null)
                {
                    HorseEngine.setScreen(12, 203, OFFERS, false);
                    return;
                }
                // the areas with a menu; in the yard only with horses near
                if (index > 9 || (MENUS >> index & 1) == 0 || index == 0
                        && HorseEngine.findObjectsNear(HorseEngine.player[0], HorseEngine.player[1], 5, NEAR) == null)
                    return;
                // index passed the test above. MENUS is 0x2FF, areas 0-7 and 9, and index > 9 is
                // tested first because a shift of 32 or more would wrap.
                HorseEngine.setScreen(12, 203, AREA_MENU + index, false);
                return;
            case HORSE:
                // With parameter 1, index is an object number: horseList becomes that horse alone,
                // and index 0 points at it.
                if (parameter == 1)
                {
                    HorseEngine.horseList = new int[][] {HorseEngine.objects[index]};
                    index = 0;
                }
                HorseEngine.chosenHorse = index;
                // while riding the horse's screen only shows it; a horse for sale shows its price
                HorseEngine.setScreen(-1, HorseEngine.isRiding ? 308 : 203,
                        HorseEngine.horseList[index][18] == FOR_SALE ? MARKET_HORSE : HORSE_SCREEN, false);
                return;
            case END_RIDE:
                endRide();
                return;
            case DISCIPLINE:
                HorseEngine.chosenDiscipline = index;
                HorseEngine.setScreen(-1, 203, DISCIPLINE_SCREEN + index, false);
                return;
            case OFFER:
                HorseEngine.chosenOffer = index;
                HorseEngine.setScreen(-1, 203, OFFER_SCREEN, false);
                return;
            case OFFER_HORSE:
                HorseEngine.chosenHorse = index;
                HorseEngine.setScreen(-1, 203, HORSE_SCREEN, false);
                return;
            default:
                // Dispatch by ranges. 200-208 and 135 go to the horse, 210-217 and 110 to the
                // stable and store, 219-223 to market and breeding, and 224-226 and 127 to offers
                // and the shop. END_RIDE 218 sits between them and is taken above. New action
                // numbers must keep these ranges apart.
                if (action >= LEAD && action <= TRAIN || action == TRAIN_IN)
                    doHorseAction(action, HorseEngine.horseList[HorseEngine.chosenHorse]);
                else if (action >= FILL_TROUGH && action <= TRUCK || action == BOX)
                    doStableStoreAction(action, index);
                else if (action >= BUY_HORSE && action <= NAMED)
                    doMarketBreedingAction(action, index);
                else if (action >= TAKE_OFFER && action <= COMPETE || action == SHOP_ITEM)
                    doOfferShopAction(action, index);
                return;
        }
    }

    //------------------------- the horses' life -------------------------
    private static int lastRidingKeys;   // the riding keys of the last tick
    private static int[] pathSteps;      // steps to the target cell pathTarget from every cell, -1 none
    private static int pathTarget = -1;  // the target cell of pathSteps

    // the cell of a point
    private static int cellAt(int x, int y)
    {
        return y / 12 * HorseEngine.mapColumns + x / 12;
    }

    // the area of a point: the zone of its cell, else the area object there
    public static final int areaAt(int x, int y)
    {
        int area = HorseEngine.mapCells[cellAt(x, y)] >>> 18 & 0x7f;
        int object = HorseEngine.findAreaObjectAt(x, y, null);
        if (area == 0 && object >= 0)
            area = HorseEngine.objects[object][11];
        return area;
    }

    // the steps to a cell from every cell over the walkable ones (pathSteps), redone for a new cell
    private static void computePathsTo(int target)
    {
        int cells = HorseEngine.mapColumns * HorseEngine.mapRows;
        // Only the last target is kept. A new target, or a map of another size, redoes the whole
        // search.
        if (pathTarget == target && pathSteps != null && pathSteps.length == cells)
            return;
        pathTarget = target;
        pathSteps = new int[cells];
        for (int i = 0; i < cells; i++)
            pathSteps[i] = -1;
        int[] queue = new int[cells];
        int head = 0, tail = 0;
        // Breadth-first from the target over cells whose centre is walkable, so pathSteps holds
        // the fewest steps to it. The target counts even when it is not walkable. Each cell enters
        // the queue at most once, so one queue slot a cell is enough.
        pathSteps[target] = 0;
        queue[tail++] = target;
        while (head < tail)
        {
            int cell = queue[head++];
            for (int d = 0; d < 4; d++)
            {
                int next = neighbourCell(cell, d);
                if (next >= 0 && pathSteps[next] < 0 && HorseEngine.isWalkable(next % HorseEngine.mapColumns * 12 + 6, next / HorseEngine.mapColumns * 12 + 6, null))
                {
                    pathSteps[next] = pathSteps[cell] + 1;
                    queue[tail++] = next;
                }
            }
        }
    }

    // the neighbour of a cell: 0 down, 1 right, 2 up, 3 left; -1 off the map
    private static int neighbourCell(int cell, int d)
    {
        int x = cell % HorseEngine.mapColumns + (d == 1 ? 1 : d == 3 ? -1 : 0);
        int y = cell / HorseEngine.mapColumns + (d == 0 ? 1 : d == 2 ? -1 : 0);
        // -1 past any border, so a step off a row's end does not wrap onto the next row.
        return x < 0 || y < 0 || x >= HorseEngine.mapColumns || y >= HorseEngine.mapRows ? -1 : y * HorseEngine.mapColumns + x;
    }

    /**
     * One tick of walking towards a point, cell by cell round the walls: within its cell straight
     * there, else to the middle of the neighbour cell nearer to it. Sets the direction and the step
     * frame as HorseEngine.drawObject draws them; true when the object stands at the point.
     */
    private static boolean stepTowards(int[] obj, int x, int y)
    {
        int cell = cellAt(obj[0], obj[1]);
        int goal = cellAt(x, y);
        int toX = x, toY = y;
        if (cell != goal)
        {
            computePathsTo(goal);
            int best = -1;
            for (int d = 0; d < 4; d++)
            {
                int next = neighbourCell(cell, d);
                // Goes to the neighbour with the fewest steps left. Ties go to the first in the
                // order down, right, up, left.
                if (next >= 0 && pathSteps[next] >= 0 && (best < 0 || pathSteps[next] < pathSteps[best]))
                    best = next;
            }
            if (best < 0)
            {
                // no way there from here
                obj[10] = 0;
                // Unreachable counts as arrived, so the caller takes up the activity where the
                // object stands.
                return true;
            }
            toX = best % HorseEngine.mapColumns * 12 + 6;
            toY = best / HorseEngine.mapColumns * 12 + 6;
        }
        int dx = toX - obj[0];
        int dy = toY - obj[1];
        // At most STEP a tick on each axis. The last step is shorter, so it lands exactly on the
        // point.
        dx = dx > STEP ? STEP : dx < -STEP ? -STEP : dx;
        dy = dy > STEP ? STEP : dy < -STEP ? -STEP : dy;
        if (dx == 0 && dy == 0)
        {
            obj[10] = 0;
            return true;
        }
        obj[0] += dx;
        obj[1] += dy;
        setDirection(obj, dx, dy);
        // Walking frames 1-4, one every 4 ticks.
        obj[10] = HorseEngine.tickCount / 4 % 4 + 1;
        return false;
    }

    // sends an object on its way to a point, to do an activity there
    private static void sendTo(int[] obj, int x, int y, int activity)
    {
        // The target is packed x << 16 | y; callers unpack x with >>> 16 and y with & 0xffff.
        obj[24] = x << 16 | y;
        obj[15] = WALKING;
        obj[19] = activity;
    }

    // a random point in the middle of a cell of a zone
    private static int randomZonePoint(int zone)
    {
        // Two passes: count the zone's cells, then take the pick-th one. 0 (x 0, y 0) is the
        // fallback when no cell is picked.
        int count = 0;
        for (int i = 0; i < HorseEngine.mapCells.length; i++)
            if ((HorseEngine.mapCells[i] >>> 18 & 0x7f) == zone)
                count++;
        int pick = HorseEngine.randomInt(count);
        for (int i = 0; i < HorseEngine.mapCells.length; i++)
            if ((HorseEngine.mapCells[i] >>> 18 & 0x7f) == zone && pick-- == 0)
                return (i % HorseEngine.mapColumns * 12 + 6) << 16 | i / HorseEngine.mapColumns * 12 + 6;
        return 0;
    }

    // a horse leaves its box, its horse spot and the ring
    private static void vacatePlaces(int[] horse)
    {
        int id = HorseEngine.objectId(horse);
        // Bit 16 of a box's flags marks a horse inside, and [18] below 10 is the box slot.
        if (horse[15] == IN_BOX && horse[18] < 10)
            HorseEngine.boxes[horse[18]][1] &= ~(1 << 16);
        // Only markers of kind 3 are freed here; other markers the horse holds stay with it.
        for (int i = 0; i < HorseEngine.markerCount; i++)
            if (HorseEngine.markerOccupants[i] == id && HorseEngine.markers[i * 2] == 3)
                HorseEngine.markerOccupants[i] = -1;
        if (HorseEngine.ringHorseId == id)
        {
            HorseEngine.ringHorseId = -1;
            HorseEngine.ringSpotMarker = -1;
        }
        // the stallion leaves the breeding box, the mare only with no foal on the way
        if (HorseEngine.breedingHorses[0] == horse)
            HorseEngine.breedingHorses[0] = null;
        if (HorseEngine.breedingHorses[1] == horse && HorseEngine.breedingWeek < 0)
            HorseEngine.breedingHorses[1] = null;
        horse[15] = IDLE;
        horse[19] = IDLE;
    }

    // the mare with a foal on the way and the foal stay in the breeding box
    private static boolean staysInBreedingBox(int[] horse)
    {
        return HorseEngine.breedingWeek >= 0 && (horse == HorseEngine.breedingHorses[1] || horse == HorseEngine.breedingHorses[2]);
    }

    /**
     * Each tick: the needs of the own horses and of the horse of the job (jobHorse) change every
     * NEEDS_TICKS by where they are and what they do; a horse whose health has run out leaves the
     * ranch (dialog 60).
     */
    public static final void updateHorseNeeds()
    {
        if (HorseEngine.tickCount % NEEDS_TICKS != 0)
            return;
        // Water and food change every 60 ticks; cleanliness, fun and condition change every 120.
        boolean second = HorseEngine.tickCount % (2 * NEEDS_TICKS) == 0;
        for (int i = 0; i < 180; i++)
        {
            int[] horse = HorseEngine.objects[i];
            // Horses with [18] 98 or more (guests 98, for sale 99) have no needs, except the horse
            // of the job.
            if (horse == null || horse.length < 40 || horse[3] != 5 || horse[18] >= 98 && horse != HorseEngine.jobHorse)
                continue;
            // Areas 1, 3 and 9 count as outside.
            boolean outside = horse[11] == 1 || horse[11] == 3 || horse[11] == 9;
            addStat(horse, 0, -1);
            addStat(horse, 1, horse[15] == GRAZING ? 1 : -1);
            if (second)
            {
                addStat(horse, 3, -1);
                addStat(horse, 5, outside ? 1 : -1);
                addStat(horse, 6, horse[15] == TRAINING ? 0 : -1);
            }
            if (HorseEngine.player[12] == i)
                addStat(horse, 4, 1);
            // Water or food under 10 costs 2 health a round. Otherwise a horse with cleanliness of
            // 50 or more gains 1 health every 120 ticks.
            if (stat(horse, 0) < 10 || stat(horse, 1) < 10)
                addStat(horse, 2, -2);
            else if (second && stat(horse, 3) >= 50)
                addStat(horse, 2, 1);
            if (stat(horse, 2) == 0)
            {
                HorseEngine.doAction(21, T_ATTENTION, 60, i);
                // Returns after the first horse that runs out, so the horses after it skip this
                // round.
                return;
            }
        }
    }

    /**
     * Each tick: the led horse follows the player, horses and people on their way walk on and
     * take up their activity where they arrive (a horse at its box goes in with placeInBox), idle
     * horses stroll in their paddock or pasture, the stable hand walks his rounds.
     */
    public static final void moveHorsesAndPeople()
    {
        int[] player = HorseEngine.player;
        for (int i = 0; i < 180; i++)
        {
            int[] obj = HorseEngine.objects[i];
            if (obj == null || obj.length < 40 || obj[3] != 5 && obj[3] != 2)
                continue;
            // The led horse only follows. It keeps its activity and takes the player's area.
            if (obj[3] == 5 && player[12] == i)
            {
                if (HorseEngine.isNear(obj[0], obj[1], player[0], player[1], FOLLOW))
                    obj[10] = 0;
                else
                    stepTowards(obj, player[0], player[1]);
                obj[11] = player[11];
                continue;
            }
            // The stable hand heads for the next point of ROUND whenever he is not walking.
            // Arriving with IDLE lets the next tick send him on.
            if (obj[3] == 2 && obj[16] == 1 && obj[15] != WALKING)
            {
                obj[20] = (obj[20] + 1) % ROUND.length;
                sendTo(obj, ROUND[obj[20]] >>> 16, ROUND[obj[20]] & 0xffff, IDLE);
            }
            // an idle or grazing horse in the paddock or the pasture strolls now and then
            if (obj[3] == 5 && (obj[11] == 1 || obj[11] == 3) && (obj[15] <= 0 || obj[15] == GRAZING)
                    && HorseEngine.randomInt(STROLL) == 0)
            {
                // The stroll keeps the activity: obj[15] is read before sendTo changes it, so a
                // grazing horse grazes again where it arrives.
                int point = randomZonePoint(obj[11]);
                sendTo(obj, point >>> 16, point & 0xffff, obj[15]);
            }
            if (obj[15] != WALKING || !stepTowards(obj, obj[24] >>> 16, obj[24] & 0xffff))
                continue;
            // On arrival the activity saved in [19] begins and the area is taken from the spot. A
            // horse sent to its box goes in.
            obj[15] = obj[19];
            obj[11] = areaAt(obj[0], obj[1]);
            if (obj[15] == IN_BOX)
                HorseEngine.placeInBox(i);
        }
    }

    /**
     * Each tick: the horse ringHorseId trains in the ring while it stands there; the trainer faces
     * it and every TRAIN_TICKS its skill [22] and its condition rise, while water and food go down.
     */
    public static final void updateRingTraining()
    {
        int[] horse = HorseEngine.objectById(HorseEngine.ringHorseId);
        if (horse == null || horse[15] != TRAINING)
            return;
        for (int i = 0; i < 180; i++)
        {
            int[] obj = HorseEngine.objects[i];
            // Every trainer (type 2 in area 6) faces the ring horse through [12].
            if (obj != null && obj.length >= 40 && obj[3] == 2 && obj[11] == 6)
                obj[12] = HorseEngine.ringHorseId;
        }
        if (HorseEngine.tickCount % TRAIN_TICKS != 0)
            return;
        // The low byte of [22] is the discipline, and compete() keeps the place in the high half.
        addSkill(horse, horse[22] & 0xff, 1);
        addStat(horse, 6, 1);
        addStat(horse, 0, -1);
        addStat(horse, 1, -1);
    }

    // the free owned box a horse is given: its own, else the first owned box without a horse
    public static final int assignBox(int[] horse)
    {
        int id = HorseEngine.objectId(horse);
        // Pass 0 finds a box already kept for this horse, and pass 1 the first owned free one. Bit
        // 17 marks an owned box, and [0] is its marker, -1 for none. The box is reserved for the
        // horse at once, before it gets there.
        for (int pass = 0; pass < 2; pass++)
            for (int slot = 0; slot < 10; slot++)
            {
                int marker = HorseEngine.boxes[slot][0];
                if ((HorseEngine.boxes[slot][1] >> 17 & 1) == 0 || marker < 0)
                    continue;
                if (HorseEngine.markerOccupants[marker] == id || pass == 1 && HorseEngine.markerOccupants[marker] < 0)
                {
                    HorseEngine.markerOccupants[marker] = id;
                    return slot;
                }
            }
        return -1;
    }

    // dialog 60 named the horse: it has left the ranch, with its box, its name and its place
    public static final void removeHorse(int[] horse)
    {
        int id = HorseEngine.objectId(horse);
        if (id < 0)
            return;
        vacatePlaces(horse);
        if (HorseEngine.player[12] == id)
            HorseEngine.player[12] = -1;
        if (HorseEngine.jobHorse == horse)
            HorseEngine.jobHorse = null;
        for (int i = 0; i < HorseEngine.markerCount; i++)
            if (HorseEngine.markerOccupants[i] == id)
                HorseEngine.markerOccupants[i] = -1;
        // Frees the name by the layout of [27] that makeHorse wrote.
        HorseEngine.usedNames[(horse[27] & 1) * (HorseEngine.usedNames.length / 2) + (horse[27] >> 1 & 0x7f)] = 0;
        // The slot is emptied last, after every reference to the id is cleared.
        HorseEngine.objects[id] = null;
    }

    // the message of an action on a horse: text id with its name, under the title
    private static void showHorseMessage(int text, int[] horse, int title)
    {
        HorseEngine.showMessage(HorseEngine.text(text), "<horse>", HorseEngine.horseName(horse), title);
    }

    // an action on the horse of the horse's screen (horseList[chosenHorse])
    private static void doHorseAction(int action, int[] horse)
    {
        int id = HorseEngine.objectId(horse);
        int[] player = HorseEngine.player;
        // Feeding, watering and grooming stay allowed for the mare in foal and the foal; leading
        // and moving them do not.
        if ((action == LEAD || action >= TO_BOX && action <= TRAIN) && staysInBreedingBox(horse))
        {
            showHorseMessage(T_STAYS, horse, T_ATTENTION);
            return;
        }
        switch (action)
        {
            case LEAD:
                // 506 is the TO_FIELD action of the screen programs in Resources.
                HorseEngine.doAction(506, 0, 0, 0);
                // Read before vacatePlaces, which clears ringHorseId.
                boolean trained = HorseEngine.ringHorseId == id;
                vacatePlaces(horse);
                player[12] = id;
                // taken from the ring: the training session is over
                if (trained)
                    HorseEngine.doAction(21, T_HORSE, 367, id);
                else
                    showHorseMessage(T_LED, horse, T_HORSE);
                return;
            case LET_GO:
                if (player[12] < 0)
                    return;
                // Let go acts on the led horse, whichever horse the screen shows.
                horse = HorseEngine.objects[player[12]];
                player[12] = -1;
                horse[11] = areaAt(horse[0], horse[1]);
                HorseEngine.doAction(506, 0, 0, 0);
                showHorseMessage(T_NOT_LED, horse, T_HORSE);
                return;
            case FEED:
                int fed = 0;
                // Stores 1-3 hold the feeds and 0 holds straw. The first store that gives anything
                // is used. Each unit adds 3 food, so 10 units give 30.
                for (int store = 1; store < 4 && fed == 0; store++)
                    fed = HorseEngine.takeFromStore(store, FEED_AMOUNT);
                if (fed == 0)
                {
                    showHorseMessage(T_NO_FEED, horse, T_ATTENTION);
                    return;
                }
                addStat(horse, 1, 3 * fed);
                showHorseMessage(T_FED, horse, T_HORSE);
                return;
            case WATER:
                addStat(horse, 0, 40);
                showHorseMessage(T_WATERED, horse, T_HORSE);
                return;
            case GROOM:
                addStat(horse, 3, 40);
                addStat(horse, 4, 2);
                showHorseMessage(T_GROOMED, horse, T_HORSE);
                return;
            case TO_BOX:
                if (horse[15] == IN_BOX)
                {
                    showHorseMessage(T_IN_BOX, horse, T_HORSE);
                    return;
                }
                int slot = assignBox(horse);
                if (slot < 0)
                {
                    showHorseMessage(T_NO_BOX, horse, T_ATTENTION);
                    return;
                }
                // The horse walks to the box's marker, which assignBox has already reserved.
                int marker = HorseEngine.markers[HorseEngine.boxes[slot][0] * 2 + 1];
                sendHorse(horse, id, marker >>> 16, marker & 0xffff, IN_BOX, T_TO_BOX);
                return;
            case TO_PADDOCK:
            case TO_PASTURE:
                int point = randomZonePoint(action == TO_PADDOCK ? 1 : 3);
                sendHorse(horse, id, point >>> 16, point & 0xffff, action == TO_PADDOCK ? IDLE : GRAZING,
                        action == TO_PADDOCK ? T_TO_PADDOCK : T_TO_PASTURE);
                return;
            case TRAIN:
                if (HorseEngine.ringHorseId != -1 && HorseEngine.ringHorseId != id)
                {
                    showHorseMessage(T_RING_TAKEN, horse, T_ATTENTION);
                    return;
                }
                HorseEngine.setScreen(-1, 203, DISCIPLINES, false);
                return;
            case TRAIN_IN:
                // spot is -1 when no ring spot is free; the horse still goes to a random point of
                // zone 6.
                int spot = findFreeMarker(RING_SPOT);
                point = randomZonePoint(6);
                sendHorse(horse, id, point >>> 16, point & 0xffff, TRAINING, T_TO_RING);
                horse[22] = HorseEngine.chosenDiscipline;
                // These are set after sendHorse, because its vacatePlaces would clear them again.
                HorseEngine.ringHorseId = id;
                HorseEngine.ringSpotMarker = spot;
                return;
            default:
                return;
        }
    }

    // sends a horse on its way (no longer led), back to the field with the message
    private static void sendHorse(int[] horse, int id, int x, int y, int activity, int text)
    {
        vacatePlaces(horse);
        if (HorseEngine.player[12] == id)
            HorseEngine.player[12] = -1;
        sendTo(horse, x, y, activity);
        HorseEngine.doAction(506, 0, 0, 0);
        showHorseMessage(text, horse, T_HORSE);
    }

    //------------------------- stable boxes and stores -------------------------
    /**
     * Each tick: every NEEDS_TICKS the horses in their boxes eat from the trough (takeFromBox) and drink
     * from the drinker, so their needs rise; they wear the straw, the box gets dirty (bits 18-24),
     * faster without straw, and a dirty box dirties the horse. Each week the breeding goes on.
     */
    public static final void updateBoxes()
    {
        // Called every tick; advanceBreeding tests the week itself.
        advanceBreeding();
        if (HorseEngine.tickCount % NEEDS_TICKS != 0)
            return;
        for (int i = 0; i < 180; i++)
        {
            int[] horse = HorseEngine.objects[i];
            if (horse == null || horse.length < 40 || horse[3] != 5 || horse[15] != IN_BOX || horse[18] >= 10)
                continue;
            int slot = horse[18];
            // Each unit taken from the trough adds 3 food. Water rises 3 a round without taking
            // from any store.
            addStat(horse, 1, 3 * HorseEngine.takeFromBox(1, 2, slot));
            addStat(horse, 0, 3);
            // One straw a round; without straw the box dirties twice as fast.
            int wear = HorseEngine.takeFromBox(0, 1, slot) > 0 ? 1 : 2;
            int clean = (HorseEngine.boxes[slot][1] >> 18 & 0x7f) - wear;
            setBoxBits(slot, 18, clean < 0 ? 0 : clean);
            // Under 30 cleanliness, the box dirties the horse by 1 a round.
            if (clean < 30)
                addStat(horse, 3, -1);
        }
    }

    // sets the 7 bits of a box's flags at a shift
    private static void setBoxBits(int slot, int shift, int value)
    {
        // A box's flags: straw in bits 0-6, feed kind in 7-8, feed amount in 9-15, horse inside in
        // bit 16, owned in bit 17, cleanliness in 18-24.
        HorseEngine.boxes[slot][1] = HorseEngine.boxes[slot][1] & ~(0x7f << shift) | (value & 0x7f) << shift;
    }

    // sets the 7 bits of what the player carries at a shift (0 straw, 7 feed, 14 the feed's kind)
    private static void setCarriedBits(int shift, int value)
    {
        // Values are masked to 7 bits, and CARRY 100 fits.
        HorseEngine.player[13] = HorseEngine.player[13] & ~(0x7f << shift) | (value & 0x7f) << shift;
    }

    // a message on the stable and the store: text id with <value>, under the title
    private static void showValueMessage(int text, String value, int title)
    {
        HorseEngine.showMessage(HorseEngine.text(text), "<value>", value, title);
    }

    // whether the money is there for a price; a message says no when it is not
    private static boolean tryToPay(int price)
    {
        if (HorseEngine.canPay(price))
        {
            HorseEngine.spendMoney(price);
            return true;
        }
        showValueMessage(T_NO_MONEY, "", T_ATTENTION);
        return false;
    }

    // an action in the stable or the store
    private static void doStableStoreAction(int action, int index)
    {
        int[][] boxes = HorseEngine.boxes;
        int box = HorseEngine.chosenBox;
        int carried = HorseEngine.player[13];
        switch (action)
        {
            case BOX:
                HorseEngine.chosenBox = index;
                HorseEngine.setScreen(-1, 203, BOX_SCREEN, false);
                return;
            case TAKE:
                if (index == 0)
                {
                    // Tops straw up to CARRY: carrying 40, it asks the store for 60 and adds what
                    // it gets.
                    setCarriedBits(0, (carried & 0x7f) + HorseEngine.takeFromStore(0, CARRY - (carried & 0x7f)));
                    showValueMessage(T_CARRYING, (HorseEngine.player[13] & 0x7f) + " " + HorseEngine.text(HorseEngine.storeTextIds[0]), T_HORSE);
                    return;
                }
                // other feed in the hands goes back to its store first
                if ((carried >> 14 & 0x7f) != index)
                {
                    // Example: holding 40 of store 1 and asking for store 2, the 40 go back to
                    // store 1 first, then up to 100 come from store 2.
                    HorseEngine.addToStore(carried >> 14 & 0x7f, carried >> 7 & 0x7f);
                    setCarriedBits(7, 0);
                }
                setCarriedBits(7, (HorseEngine.player[13] >> 7 & 0x7f) + HorseEngine.takeFromStore(index, CARRY - (HorseEngine.player[13] >> 7 & 0x7f)));
                setCarriedBits(14, index);
                showValueMessage(T_CARRYING, (HorseEngine.player[13] >> 7 & 0x7f) + " " + HorseEngine.text(HorseEngine.storeTextIds[index]), T_HORSE);
                return;
            case BUY:
                if (tryToPay(PRICES[index]))
                {
                    HorseEngine.addToStore(index, SUPPLY);
                    showValueMessage(T_BOUGHT, SUPPLY + " " + HorseEngine.text(HorseEngine.storeTextIds[index]), T_HORSE);
                }
                return;
            case TRUCK:
                if (tryToPay(TRUCK_PRICE))
                {
                    HorseEngine.manureHeap = 0;
                    showValueMessage(T_TRUCK, "", T_HORSE);
                }
                return;
            case BUY_BOX:
                // Takes the first slot that has a marker and is not owned. With none, nothing
                // happens and no message shows.
                for (int slot = 0; slot < 10; slot++)
                    if ((boxes[slot][1] >> 17 & 1) == 0 && boxes[slot][0] >= 0)
                    {
                        if (!tryToPay(BOX_PRICE))
                            return;
                        // A new box has only the owned bit set, so straw, feed and horse-inside
                        // start cleared before cleanBox runs.
                        boxes[slot][1] = 1 << 17;
                        HorseEngine.cleanBox(slot);
                        showValueMessage(T_BOX_BOUGHT, String.valueOf(slot + 1), T_HORSE);
                        return;
                    }
                return;
            case FILL_TROUGH:
                int feed = carried >> 7 & 0x7f;
                if (feed == 0)
                {
                    HorseEngine.carryHintTicks = 1;
                    showValueMessage(T_NO_FEED_CARRIED, "", T_ATTENTION);
                    return;
                }
                int kind = carried >> 14 & 0x7f;
                // The same kind of feed tops up, and another kind replaces what was there. The
                // trough holds at most 99: with 80 in it and 40 carried, 19 go in and 21 stay in
                // hand.
                int had = (boxes[box][1] >> 7 & 3) == kind ? boxes[box][1] >> 9 & 0x7f : 0;
                int put = had + feed > 99 ? 99 - had : feed;
                boxes[box][1] = boxes[box][1] & ~(3 << 7) | kind << 7;
                setBoxBits(box, 9, had + put);
                setCarriedBits(7, feed - put);
                showValueMessage(T_FILLED, String.valueOf(box + 1), T_HORSE);
                return;
            case FILL_STRAW:
                int straw = carried & 0x7f;
                if (straw == 0)
                {
                    HorseEngine.carryHintTicks = 1;
                    showValueMessage(T_NO_STRAW, "", T_ATTENTION);
                    return;
                }
                had = boxes[box][1] & 0x7f;
                put = had + straw > 99 ? 99 - had : straw;
                setBoxBits(box, 0, had + put);
                setCarriedBits(0, straw - put);
                showValueMessage(T_FILLED, String.valueOf(box + 1), T_HORSE);
                return;
            case MUCK_OUT:
                if ((boxes[box][1] >> 16 & 1) == 1)
                {
                    showHorseMessage(T_HORSE_INSIDE, HorseEngine.objects[HorseEngine.markerOccupants[boxes[box][0]]], T_ATTENTION);
                    return;
                }
                // The heap is only tested for being full beforehand, so one mucking can take it
                // past HEAP by up to 99.
                if (HorseEngine.manureHeap >= HEAP)
                {
                    showValueMessage(T_HEAP_FULL, "", T_ATTENTION);
                    return;
                }
                // The manure is what the box has lost from 99, so cleanliness 30 adds 69.
                HorseEngine.manureHeap += 99 - (boxes[box][1] >> 18 & 0x7f);
                HorseEngine.cleanBox(box);
                showValueMessage(T_MUCKED, String.valueOf(box + 1), T_HORSE);
                return;
            case PUT_IN:
                int id = HorseEngine.player[12];
                int owner = HorseEngine.markerOccupants[boxes[box][0]];
                if (owner >= 0 && owner != id)
                {
                    showValueMessage(T_BOX_TAKEN, "", T_ATTENTION);
                    return;
                }
                // A horse keeps one box: any other box marker held for it is freed first.
                for (int slot = 0; slot < 10; slot++)
                    if (boxes[slot][0] >= 0 && HorseEngine.markerOccupants[boxes[slot][0]] == id)
                        HorseEngine.markerOccupants[boxes[slot][0]] = -1;
                HorseEngine.markerOccupants[boxes[box][0]] = id;
                HorseEngine.player[12] = -1;
                vacatePlaces(HorseEngine.objects[id]);
                HorseEngine.placeInBox(id);
                showHorseMessage(T_PUT_IN, HorseEngine.objects[id], T_HORSE);
                return;
            default:
                return;
        }
    }

    //------------------------- market and breeding -------------------------
    /**
     * The market (command 124): the horses for sale in marketHorses ([18] FOR_SALE at the ranch gate,
     * area 7), a new one in each free slot and for each MARKET_WEEKS weeks old; horseList lists them.
     */
    public static final void refreshMarket()
    {
        int week = HorseEngine.tickCount / WEEK;
        int count = 0;
        for (int k = 0; k < 5; k++)
        {
            int[] horse = HorseEngine.marketHorses[k];
            // A slot empties when its horse was bought ([18] no longer FOR_SALE) or has waited
            // MARKET_WEEKS weeks. Only an unsold horse is removed from the world.
            if (horse != null && (horse[18] != FOR_SALE || week - horse[38] >= MARKET_WEEKS))
            {
                if (horse[18] == FOR_SALE)
                    removeHorse(horse);
                horse = null;
            }
            if (horse == null)
            {
                int id = makeHorse(HorseEngine.randomInt(2), -1, HorseEngine.randomInt(COLOURS));
                if (id >= 0)
                {
                    horse = HorseEngine.objects[id];
                    horse[18] = FOR_SALE;
                    horse[38] = week;
                    // The pen at the gate holds three horses a row, 12 px apart from x 462, with
                    // rows 24 px apart from y 126.
                    horse[0] = 462 + 12 * (k % 3);
                    horse[1] = 126 + 24 * (k / 3);
                    horse[11] = 7;
                    // The price set after this is the value plus a roll of 0-20 percent, cut to
                    // tens. Value 4250 and a roll of 13 add 552, cut to 550, for a price of 4800.
                    horse[15] = IDLE;
                    // its price: its value and up to a fifth more
                    horse[32] = horse[21] + horse[21] * HorseEngine.randomInt(21) / 100 / 10 * 10;
                }
            }
            HorseEngine.marketHorses[k] = horse;
            if (horse != null)
                count++;
        }
        // horseList is rebuilt without gaps, in slot order.
        HorseEngine.horseList = new int[count][];
        for (int k = 0, n = 0; k < 5; k++)
            if (HorseEngine.marketHorses[k] != null)
                HorseEngine.horseList[n++] = HorseEngine.marketHorses[k];
    }

    // the breeding fee: a tenth of the values of the stallion and the mare, 0 when no pair can breed
    public static final int breedingFee()
    {
        int[] stallion = HorseEngine.breedingHorses[0], mare = HorseEngine.breedingHorses[1];
        if (stallion == null || mare == null)
            return 0;
        updateHorseValue(stallion);
        updateHorseValue(mare);
        // A tenth of the sum, cut to tens: 4250 + 3800 = 8050 gives 800.
        return (stallion[21] + mare[21]) / 100 * 10;
    }

    // each week: the mare in foal, the foal born (to be named), the foal growing up
    private static void advanceBreeding()
    {
        // breedingWeek is -1 with no breeding and 0 after BREED. 1 is the week before birth, and 2
        // is born and waiting for a name. After naming it counts on, and at 6 the foal grows up.
        // From week 2 the count waits until a foal is named, so the foal grows up four weeks after
        // naming.
        if (HorseEngine.tickCount % WEEK != 0 || HorseEngine.breedingWeek < 0)
            return;
        int[][] pair = HorseEngine.breedingHorses;
        if (HorseEngine.breedingWeek == 1)
        {
            HorseEngine.foalNamed = false;
            HorseEngine.showMessage(HorseEngine.text(T_BORN), "<horse>", HorseEngine.horseName(pair[1]), T_HORSE);
        } else if (HorseEngine.breedingWeek >= 2 && pair[2] == null)
            return;
        if (++HorseEngine.breedingWeek > 5)
        {
            int[] foal = pair[2];
            foal[13] = 0;
            HorseEngine.breedingWeek = -1;
            // The mare and the foal leave the pair, and the stallion keeps its place.
            pair[1] = null;
            pair[2] = null;
            showHorseMessage(T_GROWN_UP, foal, T_HORSE);
        }
    }

    // an action of the market or the breeding box
    private static void doMarketBreedingAction(int action, int index)
    {
        int[][] pair = HorseEngine.breedingHorses;
        int[] player = HorseEngine.player;
        switch (action)
        {
            case BUY_HORSE:
                int[] horse = HorseEngine.horseList[HorseEngine.chosenHorse];
                if (horse[18] != FOR_SALE)
                    return;
                // The box is found before paying, and both failures put the horse back on sale. A
                // failed payment also frees the box that assignBox reserved.
                horse[18] = 0;
                int slot = assignBox(horse);
                if (slot < 0)
                {
                    horse[18] = FOR_SALE;
                    showHorseMessage(T_NO_BOX, horse, T_ATTENTION);
                    return;
                }
                if (!tryToPay(horse[32]))
                {
                    horse[18] = FOR_SALE;
                    HorseEngine.markerOccupants[HorseEngine.boxes[slot][0]] = -1;
                    return;
                }
                // Taken out of the market list before placeInBox, so refreshMarket no longer holds
                // it.
                for (int k = 0; k < 5; k++)
                    if (HorseEngine.marketHorses[k] == horse)
                        HorseEngine.marketHorses[k] = null;
                HorseEngine.placeInBox(HorseEngine.objectId(horse));
                showHorseMessage(T_YOURS, horse, T_HORSE);
                return;
            case BREED_PUT:
                horse = HorseEngine.objects[player[12]];
                int gender = horse[27] & 1;
                // Gender bit 0 takes the stallion's place and 1 the mare's.
                if (pair[gender] != null)
                {
                    showHorseMessage(T_PLACE_TAKEN, horse, T_ATTENTION);
                    return;
                }
                player[12] = -1;
                vacatePlaces(horse);
                pair[gender] = horse;
                // Put straight into the breeding box (zone 5) without walking there.
                int point = randomZonePoint(5);
                horse[0] = point >>> 16;
                horse[1] = point & 0xffff;
                horse[11] = 5;
                showHorseMessage(T_PUT_IN, horse, T_HORSE);
                return;
            case BREED:
                int fee = breedingFee();
                if (fee != 0 && HorseEngine.breedingWeek < 0 && tryToPay(fee))
                {
                    HorseEngine.breedingWeek = 0;
                    showHorseMessage(T_BREEDING, pair[1], T_HORSE);
                }
                return;
            case NAME:
                // Naming is open only from week 2, and only once.
                if (HorseEngine.breedingWeek < 2 || pair[2] != null)
                {
                    showValueMessage(T_NO_FOAL, "", T_ATTENTION);
                    return;
                }
                HorseEngine.setScreen(-1, 203, NAMES, false);
                return;
            case NAMED:
                // the gender foalGender that command 127 gave, the name chosen, the mother's colour
                int id = makeHorse(HorseEngine.foalGender, index, pair[1][26]);
                if (id < 0)
                    return;
                int[] foal = HorseEngine.objects[id];
                foal[13] = 1;
                // The foal stands 12 px right of its mother, and [13] 1 marks it as a foal until
                // it grows up.
                foal[0] = pair[1][0] + 12;
                foal[1] = pair[1][1];
                foal[11] = 5;
                foal[15] = IDLE;
                pair[2] = foal;
                HorseEngine.foalNamed = true;
                HorseEngine.doAction(506, 0, 0, 0);
                showHorseMessage(T_WELCOME, foal, T_HORSE);
                return;
            default:
                return;
        }
    }

    //------------------------- riding -------------------------
    /**
     * The riding input of a tick from the key bits: fire jumps (ridingHorse[23], the jump
     * jumpProgress of jumpLength px); a new press of up urges (-1), of 2 asks faster (2), of down
     * slower (0); right (1) and left (3) steer while held; 4 is nothing.
     */
    public static final int readRidingInput(int keys)
    {
        // Up, 2 and down act once for each new press; right and left act every tick they are held.
        int pressed = keys & ~lastRidingKeys;
        lastRidingKeys = keys;
        int[] horse = HorseEngine.ridingHorse;
        // A jump starts only when none runs ([23] 0) and player[19] is above 0. The first match in
        // the order fire, up, 2, down, right, left wins.
        if ((pressed & KEY_FIRE) != 0 && horse[23] == 0 && HorseEngine.player[19] > 0)
        {
            horse[23] = 1;
            HorseEngine.jumpProgress = 0;
            HorseEngine.jumpLength = JUMP;
            return 4;
        }
        if ((pressed & KEY_UP) != 0)
            return -1;
        if ((pressed & KEY_2) != 0)
            return 2;
        if ((pressed & KEY_DOWN) != 0)
            return 0;
        if ((keys & KEY_RIGHT) != 0)
            return 1;
        if ((keys & KEY_LEFT) != 0)
            return 3;
        return 4;
    }

    // urging costs the horse trust and water
    public static final void applyUrgingCost(int[] horse)
    {
        addStat(horse, 4, -1);
        addStat(horse, 0, -1);
    }

    // the ride is over: back on the field at the riding spot, the horse led beside the player
    private static void endRide()
    {
        HorseEngine.doAction(506, 0, 0, 0);
        HorseEngine.isRiding = false;
        int[] player = HorseEngine.player;
        int[] horse = HorseEngine.ridingHorse;
        player[6] = 0;
        player[9] = 0;
        player[19] = 0;
        // The area is taken again from the spot, and the horse, placed on the player's point, gets
        // the same area.
        player[11] = areaAt(player[0], player[1]);
        horse[0] = player[0];
        horse[1] = player[1];
        horse[6] = 0;
        horse[8] = 0;
        horse[10] = 0;
        horse[15] = IDLE;
        horse[19] = IDLE;
        horse[17] = 0;
        horse[23] = 0;
        horse[25] = 0;
        horse[11] = player[11];
        // The riding horse becomes the led one.
        player[12] = HorseEngine.objectId(horse);
        if (HorseEngine.settings[2] == 1)
        {
            stopAndApplyVolume();
            playTrack(2);
        }
    }

    //------------------------- offers, competitions, shop, messages -------------------------
    // a waiting visitor ([16] 2) near the player, null when none
    private static int[] findWaitingVisitor()
    {
        // Type 2 objects within NEAR; [16] 2 marks a visitor who waits.
        int[][] near = HorseEngine.findObjectsNear(HorseEngine.player[0], HorseEngine.player[1], 2, NEAR);
        for (int i = 0; near != null && i < near.length; i++)
            if (near[i][16] == 2)
                return near[i];
        return null;
    }

    /** Writes a message into the log (newest first, five kept): text id, the horse it names or -1. */
    public static final void logMessage(int text, int horse)
    {
        // The oldest of the five falls out.
        for (int i = 4; i > 0; i--)
        {
            HorseEngine.messageTextIds[i] = HorseEngine.messageTextIds[i - 1];
            HorseEngine.messageHorseIds[i] = HorseEngine.messageHorseIds[i - 1];
            HorseEngine.messageTexts[i] = HorseEngine.messageTexts[i - 1];
            HorseEngine.messageWeeks[i] = HorseEngine.messageWeeks[i - 1];
        }
        HorseEngine.messageTextIds[0] = text;
        HorseEngine.messageHorseIds[0] = horse;
        // The text is built now with the horse's name, so it stays readable after the horse has
        // left.
        HorseEngine.messageTexts[0] = horse < 0 ? HorseEngine.text(text)
                : HorseEngine.replacePlaceholder(HorseEngine.text(text), "<horse>", HorseEngine.horseName(HorseEngine.objects[horse]));
        // Weeks count from 1.
        HorseEngine.messageWeeks[0] = HorseEngine.tickCount / WEEK + 1;
        HorseEngine.hasNewMessages = true;
    }

    /**
     * A new visitor in a free row of offers with an offer: 1 a guest mare for an own stallion, 2 a
     * horse to board, 3 a horse to train in a skill [4] up to [5], 4 a competition in [4] that needs
     * [5], 5 a client's horse in a race. Types 1, 2, 3 and 5 bring their horse ([3], [18] 98).
     */
    public static final void addVisitor()
    {
        int row = 0;
        // Rows with offer[0] 0 are free, and there are three. With none free, no visitor comes.
        while (row < 3 && HorseEngine.offers[row][0] != 0)
            row++;
        int[][] ownHorses = HorseEngine.findObjects(5, 9999, -1, true);
        // The last own horse with gender bit 0 that is not the job horse.
        int[] stallion = null;
        for (int i = 0; ownHorses != null && i < ownHorses.length; i++)
            if ((ownHorses[i][27] & 1) == 0 && ownHorses[i] != HorseEngine.jobHorse)
                stallion = ownHorses[i];
        int type = HorseEngine.randomInt(5) + 1;
        // Without a stallion, a breeding visitor becomes a boarding one.
        if (type == 1 && stallion == null)
            type = 2;
        int[] visitor = row < 3 ? HorseEngine.createObject(2, -1) : null;
        if (visitor == null)
            return;
        // Visitors stand 30 px apart at y 170, each with its horse 14 px to the right.
        visitor[0] = 330 + 30 * row;
        visitor[1] = 170;
        visitor[7] = 9 + row % 2;
        visitor[16] = 2;
        int[] offer = HorseEngine.offers[row];
        // Offer fields: [0] type, [1] visitor, [2] days left, [3] guest horse or -1, [4] stallion
        // or skill, [5] level. [6] is paid on taking, in tens from 10 to 30 tens. [7] is the
        // reward; for a race it is five times [6], so 200 pays 1000.
        offer[0] = type;
        offer[1] = HorseEngine.objectId(visitor);
        offer[2] = HorseEngine.WAIT_DAYS;
        offer[3] = -1;
        offer[6] = HorseEngine.randomBetween(10, 30) * 10;
        offer[7] = type == 5 ? offer[6] * 5 : HorseEngine.randomBetween(30, 100) * 10;
        if (type != 4)
        {
            // A breeding visitor's horse is always gender 1.
            int id = makeHorse(type == 1 ? 1 : HorseEngine.randomInt(2), -1, HorseEngine.randomInt(COLOURS));
            if (id < 0)
            {
                // With no free object slot for the guest, the visitor leaves again.
                removeVisitor(row);
                return;
            }
            int[] guest = HorseEngine.objects[id];
            guest[18] = 98;
            guest[0] = visitor[0] + 14;
            guest[1] = visitor[1];
            guest[15] = IDLE;
            offer[3] = id;
        }
        if (type == 1)
            offer[4] = HorseEngine.objectId(stallion);
        if (type == 3 || type == 4)
        {
            offer[4] = HorseEngine.randomInt(10);
            // The training target is the guest's skill now plus 10 to 30. A competition's level is
            // drawn on its own. Both are capped at 99.
            offer[5] = type == 3 ? skill(HorseEngine.objects[offer[3]], offer[4]) + HorseEngine.randomBetween(10, 30) : HorseEngine.randomBetween(20, 60);
            if (offer[5] > 99)
                offer[5] = 99;
        }
        logMessage(T_VISITOR, -1);
    }

    // the visitor of a row leaves with his horse and his offer
    public static final void removeVisitor(int row)
    {
        int[] offer = HorseEngine.offers[row];
        // Removed only while the slot still holds a person. Taking the offer empties the slot, and
        // it may hold another object by then.
        if (offer[1] >= 0 && HorseEngine.objects[offer[1]] != null && HorseEngine.objects[offer[1]][3] == 2)
            HorseEngine.objects[offer[1]] = null;
        int[] guest = HorseEngine.objectById(offer[3]);
        // The guest leaves only while it is still a guest ([18] 98).
        if (guest != null && guest[3] == 5 && guest[18] == 98)
            removeHorse(guest);
        if (row == HorseEngine.jobOffer)
        {
            HorseEngine.jobOffer = -1;
            HorseEngine.jobHorse = null;
        }
        if (row == HorseEngine.chosenOffer)
            HorseEngine.chosenOffer = -1;
        // A fresh row, where offer[0] 0 marks it free.
        HorseEngine.offers[row] = new int[8];
    }

    /**
     * The job (row jobOffer) ends: done, it pays its reward; a competition (4) takes the best own
     * horse in its skill when one has the level, a race (5) the client's horse in speed (skill 4),
     * paying only its reward, when it wins, and showing its place. Then the visitor's horse goes home.
     */
    public static final void endJob(int row)
    {
        int[] offer = HorseEngine.offers[row];
        int[] guest = HorseEngine.objectById(offer[3]);
        boolean done = false;
        switch (offer[0])
        {
            case 1:
                // Breeding counts as done while the guest mare is in the breeding box with
                // breeding running, and it ends at once.
                done = HorseEngine.breedingHorses[1] == guest && HorseEngine.breedingWeek >= 0;
                if (done)
                {
                    HorseEngine.breedingWeek = -1;
                    HorseEngine.breedingHorses[1] = null;
                }
                break;
            case 2:
                done = guest != null && stat(guest, 2) >= 50 && stat(guest, 0) >= 20 && stat(guest, 1) >= 20;
                break;
            case 3:
                done = guest != null && skill(guest, offer[4]) >= offer[5];
                break;
            case 4:
                int[][] own = HorseEngine.findObjects(5, 9999, -1, true);
                int[] best = null;
                // The own horse with the highest skill among those at the level; ties keep the
                // first.
                for (int i = 0; own != null && i < own.length; i++)
                    if (skill(own[i], offer[4]) >= offer[5] && (best == null || skill(own[i], offer[4]) > skill(best, offer[4])))
                        best = own[i];
                // A competition counts as done on places 1-3.
                done = best != null && compete(best, offer[4]) <= 3;
                break;
            case 5:
                done = guest != null && compete(guest, 4) == 1;
                if (guest != null)
                {
                    // the race pays the player its reward, not the prize that compete() paid
                    HorseEngine.addMoney(-HorseEngine.prizeMoney);
                    // prizeMoney becomes the reward on a win and 0 otherwise, so the result shows
                    // what the race paid.
                    HorseEngine.prizeMoney = done ? offer[7] : 0;
                }
                break;
        }
        // A race's reward is paid here once, after compete()'s prize was taken back above.
        if (done)
            HorseEngine.addMoney(offer[7]);
        if (offer[0] == 5 && guest != null)
        {
            // the race's result, built while jobOffer still names the race
            HorseEngine.chosenHorse = HorseEngine.objectId(guest);
            HorseEngine.doAction(21, T_RACE, T_RACE, 97);
        }
        else if (done)
            HorseEngine.doAction(21, T_GOOD_NEWS, T_RECEIVE, offer[7]);
        logMessage(done ? T_JOB_DONE : T_JOB_FAILED, -1);
        // This also clears jobOffer and jobHorse and sends the guest horse away.
        removeVisitor(row);
    }

    /**
     * A horse competes in a discipline against RIVALS: its skill, a fifth of its condition, the
     * shop's items for the discipline and luck make its score. Gives its place (in [22] with the
     * discipline), the prize prizeMoney (paid) and a medal for places 1 to 3; the horse tires.
     */
    public static final int compete(int[] horse, int discipline)
    {
        // Example: skill 40, condition 60 (adds 12), two bought items (adds 10) and luck 0-20
        // score 62 to 82.
        int score = skill(horse, discipline) + stat(horse, 6) / 5 + HorseEngine.randomInt(21);
        for (int k = 0; k < 4; k++)
            score += HorseEngine.boughtItems[discipline][k] * ITEM_BONUS;
        int place = 1;
        // Each of the nine rivals who rolls above the score pushes the place down one, so places
        // run from 1 to 10.
        for (int i = 0; i < RIVALS; i++)
            if (HorseEngine.randomBetween(20, 100) > score)
                place++;
        // The discipline goes in the low half and the place from bit 16. updateRingTraining reads
        // only the low byte.
        horse[22] = discipline | place << 16;
        // Places 7 to 10 win nothing.
        HorseEngine.prizeMoney = place <= PRIZES.length ? PRIZES[place - 1] : 0;
        HorseEngine.addMoney(HorseEngine.prizeMoney);
        if (place <= 3)
            HorseEngine.medals[discipline][place - 1]++;
        addStat(horse, 0, -10);
        addStat(horse, 1, -10);
        addStat(horse, 6, -5);
        addSkill(horse, discipline, 1);
        logMessage(T_COMPETED, -1);
        return place;
    }

    // an action of the offers, the competitions and the shop
    private static void doOfferShopAction(int action, int index)
    {
        int row = HorseEngine.chosenOffer;
        switch (action)
        {
            case TAKE_OFFER:
                // Only one job runs at a time.
                if (HorseEngine.jobOffer >= 0)
                {
                    showValueMessage(T_JOB_RUNNING, "", T_ATTENTION);
                    return;
                }
                int[] offer = HorseEngine.offers[row];
                HorseEngine.jobOffer = row;
                HorseEngine.jobHorse = HorseEngine.objectById(offer[3]);
                offer[2] = HorseEngine.JOB_DAYS;
                // the visitor goes home, his horse stays and goes to the paddock
                HorseEngine.objects[offer[1]] = null;
                if (HorseEngine.jobHorse != null)
                {
                    int point = randomZonePoint(1);
                    sendTo(HorseEngine.jobHorse, point >>> 16, point & 0xffff, IDLE);
                }
                HorseEngine.addMoney(offer[6]);
                HorseEngine.doAction(506, 0, 0, 0);
                showValueMessage(T_JOB_TAKEN, String.valueOf(offer[6]), T_HORSE);
                return;
            case DECLINE:
                removeVisitor(row);
                HorseEngine.doAction(506, 0, 0, 0);
                return;
            case COMPETE:
                int[] horse = HorseEngine.horseList[HorseEngine.chosenHorse];
                // A horse is fit with water and food of 10 or more and health of 40 or more. Only
                // then is the entry fee taken.
                if (stat(horse, 0) < 10 || stat(horse, 1) < 10 || stat(horse, 2) < 40)
                {
                    HorseEngine.doAction(21, T_COMPETITION, T_NOT_FIT, HorseEngine.objectId(horse));
                    return;
                }
                if (!tryToPay(ENTRY))
                    return;
                compete(horse, HorseEngine.chosenDiscipline);
                HorseEngine.doAction(506, 0, 0, 0);
                // chosenHorse changes from a horseList index to the horse's object number before
                // the result dialog opens.
                HorseEngine.chosenHorse = HorseEngine.objectId(horse);
                HorseEngine.doAction(21, T_COMPETITION, T_COMPETITION, 97);
                return;
            case SHOP_ITEM:
                int discipline = HorseEngine.shopDisciplines[index];
                // Two shop entries share an item, index / 2, and each has its own discipline. An
                // item is bought once for each discipline.
                if (HorseEngine.boughtItems[discipline][index / 2] == 0 && tryToPay(HorseEngine.shopItemPrices[index / 2]))
                {
                    HorseEngine.boughtItems[discipline][index / 2] = 1;
                    showValueMessage(T_ITEM_BOUGHT, HorseEngine.text(HorseEngine.shopItemTexts[index / 2]) + " (" + HorseEngine.text(HorseEngine.disciplineTextIds[discipline]) + ")", T_HORSE);
                }
                return;
            default:
                return;
        }
    }
}
