/*
 * Tests stable boxes and the stores on the shared ranch. boxes[slot][1] packs a box's values:
 * box() reads 7 bits at a shift, 9 for the trough and 18 for the bedding, while bits 16 and 17 are
 * single flags. player[13] packs what the player carries. openBox goes through the stable menu to
 * a box screen, whose items the constants above index.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Stable boxes and stores: carrying, filling, a horse in its box, mucking out, buying boxes. */
public class StableTest extends OnTheRanch {
    // items of the store, of a box's screen (hidden ones left out; with its horse in, the horse
    // comes first) and of the stable
    static final int TAKE_HAY = 2, FILL_TROUGH = 0, MUCK_OUT = 2, BUY_BOX = 5;

    /**
     * Reads 7 bits at shift: with boxes[slot][1] = 99 << 9, box(slot, 9) is 99.
     */
    private static int box(int slot, int shift) {
        return HorseEngine.boxes[slot][1] >> shift & 0x7f;
    }

    /** Fire in the stable, then box n of the list: its screen. */
    private static void openBox(int n) {
        GameHarness.toStable();
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.AREA_MENU + 2, 2000);
        GameHarness.select(n);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.BOX_SCREEN, 2000);
    }

    @Test
    public void hayCarriedFromTheStoreFillsTheTrough() {
        GameHarness.toStore();
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.AREA_MENU + 4, 2000);
        // stores[1] is the hay. Taking it moves CARRY from the store into bits 7 to 13 of
        // player[13], and bits 14 to 20 read 1.
        int hay = HorseEngine.stores[1];
        GameHarness.select(TAKE_HAY);
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 202, 2000);
        assertEquals(hay - HorseCanvas.CARRY, HorseEngine.stores[1]);
        assertEquals(HorseCanvas.CARRY, HorseEngine.player[13] >> 7 & 0x7f);
        assertEquals(1, HorseEngine.player[13] >> 14 & 0x7f);
        GameHarness.closeAll();

        // The trough is filled to 99, and only the missing 99 - food leaves the load: with CARRY
        // 40 and food 70, 40 - 29 = 11 is left.
        openBox(1);
        int food = box(1, 9);
        GameHarness.select(FILL_TROUGH);
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 202, 2000);
        assertEquals(99, box(1, 9));
        assertEquals(HorseCanvas.CARRY - (99 - food), HorseEngine.player[13] >> 7 & 0x7f);
        GameHarness.closeAll();
    }

    @Test
    public void aHorseInItsBoxEatsItsTroughEmptyAndTheBoxWearsThenMuckingOut() {
        int[] horse = GameHarness.horses()[0];
        GameHarness.openHorse(0);
        // care(4) sends the led horse to its box, after which horse[18] names the slot. Stat 1 is
        // set to 10 so that eating shows as a rise.
        GameHarness.care(4);
        GameHarness.fastUntil(8, () -> horse[15] == HorseCanvas.IN_BOX, () -> {});
        int slot = horse[18];
        int food = box(slot, 9), clean = box(slot, 18);
        HorseCanvas.setStat(horse, 1, 10);
        // The run lasts until the trough is more than 4 below its start, enough to see both the
        // stat rise and the bedding fall.
        GameHarness.fastUntil(32, () -> box(slot, 9) < food - 4, () -> {});
        assertTrue("it has eaten", HorseCanvas.stat(horse, 1) > 10);
        assertTrue("the bedding wears", box(slot, 18) < clean);

        // mucking out is refused while the horse is in, then renews the bedding into the heap
        openBox(slot);
        // With the horse in, its entry comes first, so MUCK_OUT + 1 is mucking out, and the
        // refusal names the horse. care(5) takes it out, after which bit 16 reads 0 and MUCK_OUT
        // is the right index.
        GameHarness.select(MUCK_OUT + 1);
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 202, 2000);
        assertEquals(HorseEngine.replacePlaceholder(HorseEngine.text(HorseCanvas.T_HORSE_INSIDE), "<horse>", HorseEngine.horseName(horse)), HorseEngine.text(513));
        GameHarness.closeAll();
        GameHarness.openHorse(0);
        GameHarness.care(5);
        assertEquals(0, HorseEngine.boxes[slot][1] >> 16 & 1);
        int heap = HorseEngine.manureHeap, worn = box(slot, 18);
        openBox(slot);
        GameHarness.select(MUCK_OUT);
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 202, 2000);
        assertEquals(99, box(slot, 18));
        // Bedding goes back to 99, and the missing part is added to manureHeap: worn 70 adds 29.
        assertEquals(heap + 99 - worn, HorseEngine.manureHeap);
        GameHarness.closeAll();
    }

    @Test
    public void aBoxCostsTenThousandAndIsRefusedWithoutTheMoney() {
        GameHarness.toStable();
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.AREA_MENU + 2, 2000);
        // 9999 is one short of 10000, so bit 17 of box 4 stays 0. 12000 then leaves 2000, sets bit
        // 17 and gives the new box bedding 99.
        HorseEngine.money = 9999;
        GameHarness.select(BUY_BOX);
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 202, 2000);
        assertEquals(HorseEngine.text(HorseCanvas.T_NO_MONEY), HorseEngine.text(513));
        assertEquals(0, HorseEngine.boxes[4][1] >> 17 & 1);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.AREA_MENU + 2, 2000);
        HorseEngine.money = 12000;
        GameHarness.select(BUY_BOX);
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 202, 2000);
        assertEquals(2000, HorseEngine.money);
        assertEquals("the fifth box is owned", 1, HorseEngine.boxes[4][1] >> 17 & 1);
        assertEquals(99, box(4, 18));
        GameHarness.closeAll();
    }
}
