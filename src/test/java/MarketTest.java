/*
 * Drives the running game through GameHarness to test buying a horse at the market and breeding a
 * foal in the breeding box, on the ranch that OnTheRanch sets up once for the class. Each step
 * moves or keys the player and then polls engine fields with waitUntil, because a screen or level
 * shows up only after the game has handled the key. Both tests share that one game, so money,
 * horses and boxes changed by whichever runs first are seen by the other. The breeding test
 * therefore reads GameHarness.horses() afresh and relies only on the first two horses.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The market at the ranch gate and the breeding box: buying a horse, a foal and its name. */
public class MarketTest extends OnTheRanch {
    /**
     * Chooses entry 0 of the open horse screen and waits for level 202, where both the refusal
     * text and a finished purchase are read; it waits for no particular mode, so the caller checks
     * the outcome.
     */
    private static void buy() {
        GameHarness.select(0);
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 202, 2000);
    }

    @Test
    public void aMarketHorseIsBoughtIntoABoxAndRefusedWithoutTheMoney() {
        // The player is placed at (240, 114), then walks right on coordinate 0 toward 462 until
        // its area field, player[11], reads 7.
        HorseEngine.player[0] = 240;
        HorseEngine.player[1] = 114;
        GameHarness.walk(GameHarness.RIGHT, 0, 462);
        GameHarness.waitUntil(() -> HorseEngine.player[11] == 7, 1000);
        GameHarness.key(GameHarness.FIRE);
        // Fire in area 7 opens that area's menu, AREA_MENU + 7, whose horseList must hold five
        // horses for sale.
        GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.AREA_MENU + 7, 2000);
        assertEquals("five horses for sale", 5, HorseEngine.horseList.length);
        // The array itself is kept: the purchase changes horse[18] and horse[15] in place, so this
        // reference shows the result later.
        int[] horse = HorseEngine.horseList[0];
        GameHarness.select(0);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.MARKET_HORSE, 2000);
        // horse[32] is the asking price and must be at least horse[21]; money one short of it,
        // price - 1, forces the refusal.
        int price = horse[32];
        assertTrue(price >= horse[21]);
        HorseEngine.money = price - 1;
        buy();
        // When refused, text(513) holds the T_NO_MONEY text and horse[18] keeps FOR_SALE.
        assertEquals(HorseEngine.text(HorseCanvas.T_NO_MONEY), HorseEngine.text(513));
        assertEquals(HorseCanvas.FOR_SALE, horse[18]);
        // box[0] is a box's marker and is negative when the box has none; no marker in use may be
        // occupied by the unpaid horse's id.
        for (int[] box : HorseEngine.boxes)
            if (box[0] >= 0) assertNotEquals("no box kept for it", HorseEngine.objectId(horse), HorseEngine.markerOccupants[box[0]]);
        // Fire closes the message and returns to MARKET_HORSE, so buy() can pick entry 0 again.
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.MARKET_HORSE, 2000);
        // With price + 100, for example price 800 and money 900, exactly 100 must remain, which
        // shows the price was taken once.
        HorseEngine.money = price + 100;
        buy();
        assertEquals(100, HorseEngine.money);
        // After the purchase horse[18] holds a box index instead of FOR_SALE, the stored price is
        // unchanged, horse[15] is IN_BOX, and that box's marker is occupied by the horse's id.
        assertTrue("an own horse", horse[18] < 98);
        assertEquals(price, horse[32]);
        assertEquals(HorseCanvas.IN_BOX, horse[15]);
        assertEquals(HorseEngine.objectId(horse), HorseEngine.markerOccupants[HorseEngine.boxes[horse[18]][0]]);
        GameHarness.closeAll();
    }

    /** Leads own horse n into the breeding box and puts it in. */
    private static void putIn(int n) {
        // care(0) makes the player lead the horse, as RideTest asserts through player[12]; from
        // (240, 114) the player walks left on x to 54 and up on y to 60, and fire there opens the
        // menu of area 5.
        GameHarness.openHorse(n);
        GameHarness.care(0);
        HorseEngine.player[0] = 240;
        HorseEngine.player[1] = 114;
        GameHarness.walk(GameHarness.LEFT, 0, 54);
        GameHarness.walk(GameHarness.UP, 1, 60);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.AREA_MENU + 5, 2000);
        // Index horseList.length is the entry just past the listed horses; choosing it puts the
        // led horse in.
        GameHarness.select(HorseEngine.horseList.length);
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 202, 2000);
        GameHarness.closeAll();
    }

    @Test
    public void aBredPairGivesANamedFoalAfterItsWeeks() {
        int[][] horses = GameHarness.horses();
        int before = horses.length;
        // Bit 0 of horse[27] picks the stallion: if horses[0] has it clear, horses[0] is the
        // stallion, otherwise horses[1]; the mare is the other one. With both bits clear,
        // horses[0] is taken; with both set, horses[1].
        int[] stallion = (horses[0][27] & 1) == 0 ? horses[0] : horses[1];
        int[] mare = stallion == horses[0] ? horses[1] : horses[0];
        // The stallion goes in first, so it fills breedingHorses[0] and the mare fills slot 1;
        // mare[11] then reads 5, the area whose menu putIn opened.
        putIn(stallion == horses[0] ? 0 : 1);
        putIn(mare == horses[0] ? 0 : 1);
        assertSame(stallion, HorseEngine.breedingHorses[0]);
        assertSame(mare, HorseEngine.breedingHorses[1]);
        assertEquals(5, mare[11]);

        // breed: the fee is paid
        HorseEngine.money = 5000;
        // The fee is read before breeding so the money check can subtract it: with 5000 and a fee
        // of 300, 4700 must remain. Entry 2 of the area-5 menu starts the breeding, and
        // breedingWeek starts at 0.
        int fee = HorseCanvas.breedingFee();
        assertTrue(fee > 0);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.AREA_MENU + 5, 2000);
        GameHarness.select(2);
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 202, 2000);
        assertEquals(0, HorseEngine.breedingWeek);
        assertEquals(5000 - fee, HorseEngine.money);
        GameHarness.closeAll();

        // two weeks on the foal is born and waits for its name
        Runnable cared = () -> {
            for (int[] h : GameHarness.horses()) for (int i = 0; i < 7; i++) HorseCanvas.setStat(h, i, 99);
        };
        // The action passed to fastUntil, cared, sets all seven stats of every horse to 99 while
        // the weeks run fast. At breedingWeek 2 the same menu entry 2 leads to the NAMES screen
        // instead of breeding.
        GameHarness.fastUntil(64, () -> HorseEngine.breedingWeek == 2, cared);
        GameHarness.closeAll();
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.AREA_MENU + 5, 2000);
        GameHarness.select(2);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.NAMES, 2000);
        // with every name in use the list is empty, not the one shown before
        byte[] inUse = HorseEngine.usedNames.clone();
        // usedNames marks taken names with nonzero bytes, and its copy restores them. Pass 0
        // reopens NAMES with every name marked; pass 1 reopens it after the restore, so the list
        // is rebuilt from the real marks before a name is chosen.
        java.util.Arrays.fill(HorseEngine.usedNames, (byte) 1);
        for (int pass = 0; pass < 2; pass++) {
            GameHarness.key(GameHarness.SOFT_RIGHT);
            GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.AREA_MENU + 5, 2000);
            GameHarness.select(2);
            GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.NAMES, 2000);
            if (pass == 0) assertEquals(0, HorseEngine.freeNameIndexes.length);
            System.arraycopy(inUse, 0, HorseEngine.usedNames, 0, inUse.length);
        }
        // the names are listed last first
        String name = HorseEngine.text(512 + HorseEngine.freeNameIndexes.length - 1);
        // Item 0 is the last free name, so its text is at 512 + length - 1; with three free names
        // that is text(514).
        GameHarness.select(0);
        // Choosing the name creates the foal in breedingHorses[2] with foal[13] at 1, and
        // foalNamed is set.
        GameHarness.waitUntil(() -> HorseEngine.breedingHorses[2] != null, 2000);
        int[] foal = HorseEngine.breedingHorses[2];
        assertEquals(name, HorseEngine.horseName(foal));
        assertEquals(1, foal[13]);
        assertTrue(HorseEngine.foalNamed);
        GameHarness.closeAll();

        // it grows up into an own horse and the mare is free again
        GameHarness.fastUntil(64, () -> HorseEngine.breedingWeek == -1, cared);
        // breedingWeek -1 ends the breeding; foal[13] is then back to 0, and the count of horses
        // is compared with before, taken at the test's start, so exactly one horse was added.
        GameHarness.closeAll();
        assertEquals(0, foal[13]);
        assertEquals(before + 1, GameHarness.horses().length);
        assertNull(HorseEngine.breedingHorses[1]);
    }
}
