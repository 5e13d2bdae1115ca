/*
 * Tests riding with one horse that is led from the start: leadAHorse opens the first own horse,
 * picks care entry 0 and checks that player[12] holds its id. askToRide walks to the riding spot
 * and opens the question. ride() first sets the stats to 90 so the horse is accepted, and
 * backOnTheField checks what the end of a ride must restore. The static horse is shared by all
 * tests, so stats one test changes stay changed for the next.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Riding: from a riding spot with a led horse onto the track and back. */
public class RideTest extends OnTheRanch {
    static int[] horse;

    @BeforeClass
    public static void leadAHorse() {
        horse = GameHarness.horses()[0];
        GameHarness.openHorse(0);
        GameHarness.care(0);
        assertEquals(HorseEngine.objectId(horse), HorseEngine.player[12]);
    }

    /** To the riding spot in the yard below the paddocks, fire: the question (12, 308, 4). */
    private static void askToRide() {
        // From (140, 330) the player walks left on x to 102 and down on y to 338. trailStart reads
        // 2 there, and fire must reach level 308, mode 4, whose text(512) is text(233) with the
        // horse's name filled in.
        HorseEngine.player[0] = 140;
        HorseEngine.player[1] = 330;
        GameHarness.walk(GameHarness.LEFT, 0, 102);
        GameHarness.walk(GameHarness.DOWN, 1, 338);
        GameHarness.waitUntil(() -> HorseEngine.trailStart == 2, 1000);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 308 && HorseEngine.currentMode == 4, 2000);
        assertEquals(HorseEngine.replacePlaceholder(HorseEngine.text(233), "<horse>", HorseEngine.horseName(horse)), HorseEngine.text(512));
    }

    private static void ride() {
        // All seven stats are set to 90, so the refusal for stat 0 at 5 does not happen. Entry 1
        // answers the question, and riding shows at level 201.
        for (int i = 0; i < 7; i++) HorseCanvas.setStat(horse, i, 90);
        askToRide();
        GameHarness.select(1);
        GameHarness.waitUntil(() -> HorseEngine.isRiding && HorseEngine.currentLevel == 201, 2000);
    }

    private static void backOnTheField() {
        // On the field again means isRiding is false, the level is 201 and no screen is open. The
        // horse is led again with IDLE in [15], player[6] is not 5, and the horse's area [11]
        // matches the player's.
        GameHarness.waitUntil(() -> !HorseEngine.isRiding && HorseEngine.currentLevel == 201 && HorseEngine.screenProgram == null, 2000);
        assertEquals("the horse is led again", HorseEngine.objectId(horse), HorseEngine.player[12]);
        assertEquals(HorseCanvas.IDLE, horse[15]);
        assertNotEquals(5, HorseEngine.player[6]);
        assertEquals(HorseEngine.player[11], horse[11]);
    }

    @Test
    public void aFitLedHorseRidesAndTheTrackAnswersTheKeys() {
        ride();
        assertSame(horse, HorseEngine.ridingHorse);
        // UP raises player[19] by 2 and costs one point of stat 4, and DOWN takes the 2 back: with
        // speed 4 and stat 4 at 90, UP gives 6 and 89.
        int speed = HorseEngine.player[19], x = horse[0], trust = HorseCanvas.stat(horse, 4);
        GameHarness.key(GameHarness.UP);
        assertEquals("urged", speed + 2, HorseEngine.player[19]);
        assertEquals(trust - 1, HorseCanvas.stat(horse, 4));
        GameHarness.key(GameHarness.DOWN);
        assertEquals(speed, HorseEngine.player[19]);
        GameHarness.hold(GameHarness.LEFT, 300);
        assertTrue(horse[0] < x);
        // While fire is held, horse[23] turns 1; after release it falls back to 0 within 3000.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitUntil(() -> horse[23] == 1, 1000);
        GameHarness.release(GameHarness.FIRE);
        GameHarness.waitUntil(() -> horse[23] == 0, 3000);
        // the pause menu ends the ride
        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 308 && HorseEngine.currentMode == 5, 2000);
        GameHarness.select(1);
        backOnTheField();
    }

    @Test
    public void anUnfitHorseIsRefused() {
        // With stat 0 at 5 the answer comes at level 202: no ride, and text(513) starts with
        // text(235) and contains text(141).
        HorseCanvas.setStat(horse, 0, 5);
        askToRide();
        GameHarness.select(1);
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 202, 2000);
        assertFalse(HorseEngine.isRiding);
        assertTrue(HorseEngine.text(513).startsWith(HorseEngine.text(235)));
        assertTrue(HorseEngine.text(513).contains(HorseEngine.text(141)));
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitUntil(() -> HorseEngine.screenProgram == null, 2000);
    }

    @Test
    public void aRideEndedByAThirstyHorseChangesItsStats() {
        ride();
        GameHarness.key(GameHarness.UP);
        // Stat 3 is read once the ride has started. Stat 0 at 5 makes the ride end by itself, and
        // by then stat 3 has fallen by 3.
        int clean = HorseCanvas.stat(horse, 3);
        HorseCanvas.setStat(horse, 0, 5);
        // after 100 ridden ticks the stats change and the thirsty horse ends the ride
        HorseEngine.ticksPerFrame = 8;
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 202, 5000);
        HorseEngine.ticksPerFrame = 1;
        assertEquals(HorseEngine.replacePlaceholder(HorseEngine.text(227), "<horse>", HorseEngine.horseName(horse)), HorseEngine.text(513));
        assertEquals(clean - 3, HorseCanvas.stat(horse, 3));
        GameHarness.key(GameHarness.FIRE);
        backOnTheField();
    }
}
