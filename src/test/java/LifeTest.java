/*
 * Checks how horses live on the ranch by speeding up the game's ticks and reading HorseEngine and
 * HorseCanvas state: needs falling and feeding, leading, the walk to the box, ring training and
 * random events. Care actions go through openHorse, then care or select with the item constants
 * below. A raised ticksPerFrame is put back to 1 in a finally block, since the static speed would
 * otherwise carry into later tests.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The horses' life on the ranch: needs, care, leading, walking to the box, training, events. */
public class LifeTest extends OnTheRanch {
    // items of the horse's screen
    static final int LEAD = 0, FEED = 1, TO_BOX = 4, TRAIN = 7;

    @Test
    public void needsFallWithTimeAndFeedingRaisesThemFromTheStore() {
        // a horse outside its box (in the box the drinker and the trough raise the needs)
        int n = GameHarness.horses()[0][15] == HorseCanvas.IN_BOX ? 1 : 0;
        int[] horse = GameHarness.horses()[n];
        // 200 in stores[1] lets feeding take its FEED_AMOUNT.
        HorseEngine.stores[1] = 200;
        int water = HorseCanvas.stat(horse, 0), food = HorseCanvas.stat(horse, 1), ticks = HorseEngine.tickCount;
        // 16 ticks per frame until more than three NEEDS_TICKS periods have passed.
        GameHarness.fastUntil(16, () -> HorseEngine.tickCount > ticks + 3 * HorseCanvas.NEEDS_TICKS, () -> {});
        assertTrue(HorseCanvas.stat(horse, 0) < water);
        assertTrue(HorseCanvas.stat(horse, 1) < food);
        food = HorseCanvas.stat(horse, 1);
        int hay = HorseEngine.stores[1];
        GameHarness.openHorse(n);
        GameHarness.care(FEED);
        // Feeding takes exactly FEED_AMOUNT from stores[1].
        assertEquals(hay - HorseCanvas.FEED_AMOUNT, HorseEngine.stores[1]);
        assertTrue(HorseCanvas.stat(horse, 1) > food);
    }

    @Test
    public void aLedHorseFollowsThePlayer() {
        int[] horse = GameHarness.horses()[1];
        GameHarness.openHorse(1);
        GameHarness.care(LEAD);
        // Player field 12 holds the id of the led horse, -1 when none.
        assertEquals(HorseEngine.objectId(horse), HorseEngine.player[12]);
        // Walking up for 1.5 s moves the player away; the horse then must close to within FOLLOW +
        // 2 * STEP.
        GameHarness.hold(GameHarness.UP, 1500);
        GameHarness.fastUntil(8, () -> HorseEngine.isNear(horse[0], horse[1], HorseEngine.player[0], HorseEngine.player[1], HorseCanvas.FOLLOW + 2 * HorseCanvas.STEP), () -> {});
        assertEquals("it is in the area of the player", HorseEngine.player[11], horse[11]);
        GameHarness.openHorse(1);
        GameHarness.care(LEAD);
        assertEquals("let go", -1, HorseEngine.player[12]);
    }

    @Test
    public void aHorseSentToItsBoxWalksThereAndGoesIn() {
        int[] horse = GameHarness.horses()[0];
        GameHarness.openHorse(0);
        GameHarness.care(TO_BOX);
        // Field 15 is the horse's state, WALKING right after the order.
        assertEquals(HorseCanvas.WALKING, horse[15]);
        GameHarness.fastUntil(8, () -> horse[15] == HorseCanvas.IN_BOX, () -> {});
        // Field 18 is the box slot; boxes[slot][0] is its marker index, bit 16 of boxes[slot][1]
        // the in-box flag, and the high 16 bits of markers[2 * m + 1] the x the horse is placed
        // on.
        int slot = horse[18];
        assertEquals(2, horse[11]);
        assertEquals("in its box", 1, HorseEngine.boxes[slot][1] >> 16 & 1);
        assertEquals(HorseEngine.markers[HorseEngine.boxes[slot][0] * 2 + 1] >>> 16, horse[0]);
        assertEquals(HorseEngine.objectId(horse), HorseEngine.markerOccupants[HorseEngine.boxes[slot][0]]);
    }

    @Test
    public void aHorseInTheRingGainsSkillAndComesBackThroughAnEvent() {
        int[] horse = GameHarness.horses()[1];
        GameHarness.openHorse(1);
        // TRAIN lists the disciplines; item 1 opens one, whose screen mode is DISCIPLINE_SCREEN
        // plus chosenDiscipline, and its item 0 starts the training.
        GameHarness.select(TRAIN);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.DISCIPLINES, 2000);
        GameHarness.select(1);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.DISCIPLINE_SCREEN + HorseEngine.chosenDiscipline, 2000);
        int discipline = HorseEngine.chosenDiscipline;
        GameHarness.care(0);
        assertEquals(HorseEngine.objectId(horse), HorseEngine.ringHorseId);
        GameHarness.fastUntil(8, () -> horse[15] == HorseCanvas.TRAINING, () -> {});
        // Area 6 is the one the training horse is in.
        assertEquals(6, horse[11]);
        int skill = HorseCanvas.skill(horse, discipline);
        GameHarness.fastUntil(8, () -> HorseCanvas.skill(horse, discipline) > skill, () -> {});
        // rollRandomEvents() hurts a horse in training now and then and sends it back to ringSpotMarker
        int spot = HorseEngine.ringSpotMarker;
        // well cared for, unskilled and without stores, no other event comes first
        Runnable cared = () -> {
            for (int[] h : GameHarness.horses()) {
                for (int i : new int[] {0, 1, 2, 6}) HorseCanvas.setStat(h, i, 99);
                for (int i = 0; i < 10; i++) HorseCanvas.setSkill(h, i, 0);
            }
            java.util.Arrays.fill(HorseEngine.stores, 0);
        };
        GameHarness.fastUntil(200, () -> HorseEngine.ringHorseId == -1, cared);
        // Sent back, the horse stands 12 to the right of the spot marker's x with state -1, and
        // stat 6 has fallen below 99.
        assertEquals((HorseEngine.markers[spot * 2 + 1] >>> 16) + 12, horse[0]);
        assertEquals(-1, horse[15]);
        assertTrue(HorseCanvas.stat(horse, 6) < 99);
    }

    @Test
    public void aColdChangesTheHorseItNames() {
        int[][] horses = GameHarness.horses();
        for (int[] h : horses) {
            for (int i = 0; i < 7; i++) HorseCanvas.setStat(h, i, 99);
            for (int i = 0; i < 10; i++) HorseCanvas.setSkill(h, i, 0);
        }
        // poor condition makes a cold likely
        HorseCanvas.setStat(horses[0], 6, 0);
        String name = HorseEngine.horseName(horses[0]);
        // Text 65 with this horse's name is the cold message the dialog must show.
        String cold = HorseEngine.replacePlaceholder(HorseEngine.text(65), "<horse>", name);
        // Speed is set by hand instead of through fastUntil because the loop must tell the cold
        // dialog apart from other dialogs, which FIRE closes.
        HorseEngine.ticksPerFrame = 200;
        try {
            long end = System.currentTimeMillis() + 60000;
            while (!(HorseEngine.currentLevel == 202 && cold.equals(HorseEngine.text(513)))) {
                assertTrue("in time", System.currentTimeMillis() < end);
                // Each pass refills horse 1 and horse 0's stats 0 and 1 but keeps horse 0's stat 6
                // at 0, so only horse 0 is in poor condition.
                for (int i = 0; i < 7; i++) HorseCanvas.setStat(horses[1], i, 99);
                HorseCanvas.setStat(horses[0], 0, 99);
                HorseCanvas.setStat(horses[0], 1, 99);
                HorseCanvas.setStat(horses[0], 6, 0);
                if (HorseEngine.currentLevel == 202) GameHarness.key(GameHarness.FIRE);
                GameHarness.sleep(10);
            }
        } finally {
            HorseEngine.ticksPerFrame = 1;
        }
        // Stat 2 is health: the cold leaves horse 0 at 60 or less and horse 1 at 99.
        assertTrue("its health has dropped", HorseCanvas.stat(horses[0], 2) <= 60);
        assertEquals(99, HorseCanvas.stat(horses[1], 2));
        // Closes the cold dialog.
        GameHarness.key(GameHarness.FIRE);
    }
}
