/*
 * Plays one game from the main menu in a single test that starts its own game instead of using
 * OnTheRanch, so new game, save, continue and bankruptcy follow each other in order. newGame goes
 * through the intro onto the field. horses() counts objects of at least 40 ints with 5 in [3], the
 * same test the bankruptcy step uses to remove them. Each step relies on the state the one before
 * left: the save on the position reached, continue on the save, and the bankruptcy on the horses
 * continue brought back.
 */
import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The ranch: new game, the field, walking, areas, pause, save and continue, bankrupt. */
public class WorldTest {
    @BeforeClass
    public static void start() {
        GameHarness.start();
        GameHarness.toMainMenu(false);
    }

    @AfterClass
    public static void stop() {
        GameHarness.stop();
    }

    /** New game from the main menu through the intro onto the field. */
    private static void newGame() {
        // Entry 0 goes to screen 12 and waits at level 308 until loading is done; entry 1 then
        // reaches level 201 with no screen open.
        GameHarness.select(0);
        GameHarness.waitUntil(() -> HorseEngine.currentScreen == 12 && HorseEngine.currentLevel == 308 && HorseEngine.loadingMode == 0, 10000);
        GameHarness.select(1);
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 201 && HorseEngine.screenProgram == null, 2000);
    }

    private static int horses() {
        int count = 0;
        for (int[] obj : HorseEngine.objects)
            if (obj != null && obj.length >= 40 && obj[3] == 5) count++;
        return count;
    }

    @Test
    public void newGameWalkAreasPauseSaveContinueBankrupt() {
        newGame();
        int[] player = HorseEngine.player;
        assertEquals(1, player[3]);
        assertEquals("the player stands at the start marker", 240, player[0]);
        assertEquals(114, player[1]);
        assertEquals(2, horses());
        assertEquals(1000, HorseEngine.money);

        // right, then up into the stable wall, which stops the player below it
        GameHarness.hold(GameHarness.RIGHT, 600);
        // Going up from x past 260 stops at y 96 while the area stays 0.
        assertTrue(player[0] > 260);
        GameHarness.hold(GameHarness.UP, 1200);
        assertEquals(96, player[1]);
        assertEquals(0, player[11]);

        // back left to the stable door and up through it: the stable area
        GameHarness.hold(GameHarness.LEFT, 600);
        while (player[0] > 240) GameHarness.hold(GameHarness.LEFT, 60);
        // Steps of 60 to the left bring x to 240 or less before going up into area 2, where door 1
        // is open.
        GameHarness.hold(GameHarness.UP, 800);
        GameHarness.waitUntil(() -> HorseEngine.player[11] == 2, 1000);
        assertTrue(HorseEngine.isDoorOpen(1));

        // pause and resume with key 0
        GameHarness.key('0');
        // Key 0 toggles the pause: the tick count must not move during a sleep of 300, and must
        // move again after the second press.
        assertTrue(HorseEngine.isPaused);
        int ticks = HorseEngine.tickCount;
        GameHarness.sleep(300);
        assertEquals(ticks, HorseEngine.tickCount);
        GameHarness.key('0');
        GameHarness.waitUntil(() -> HorseEngine.tickCount > ticks, 1000);

        // save from the in-game menu, then continue: the same ranch
        HorseEngine.money = 777;
        // Money, position and ticks are kept to compare after continuing. Game menu entry 1 is the
        // sound options, where screenProgram[7] holds text 317, and entry 2 saves into storage 2
        // and returns to the main menu.
        int x = player[0], y = player[1], week = HorseEngine.tickCount;
        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.waitUntil(() -> HorseEngine.currentScreen == 13, 2000);
        GameHarness.select(1);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == 101, 2000);
        assertEquals("the sound options of the game menu", 317, HorseEngine.screenProgram[7] & 0xffff);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.waitUntil(() -> HorseEngine.currentScreen == 13 && HorseEngine.currentMode != 101, 2000);
        GameHarness.select(2);
        GameHarness.waitUntil(() -> HorseEngine.currentScreen == 5 && HorseEngine.currentMode == 100, 3000);
        assertTrue(HorseEngine.storageExists(2));
        // Money is zeroed after the save, so 777 after continuing shows it came from storage 2.
        // With a save present, new game first asks text(8).
        HorseEngine.money = 0;
        // with a save, new game asks first; no goes back
        GameHarness.select(0);
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 202 && HorseEngine.currentMode == 2, 2000);
        assertEquals(HorseEngine.text(8), HorseEngine.text(512));
        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.waitUntil(() -> HorseEngine.currentScreen == 5 && HorseEngine.currentMode == 100, 2000);
        GameHarness.select(1);
        GameHarness.waitUntil(() -> HorseEngine.currentScreen == 12 && HorseEngine.currentLevel == 201 && HorseEngine.loadingMode == 0, 10000);
        assertNull(HorseEngine.screenProgram);
        assertEquals(777, HorseEngine.money);
        assertEquals(x, HorseEngine.player[0]);
        assertEquals(y, HorseEngine.player[1]);
        assertTrue(HorseEngine.tickCount >= week);
        assertEquals(2, horses());
        assertNotNull("the areas and displays are back", HorseEngine.objects[0]);
        // After loading, objects[0] is present again with 4 in [3].
        assertEquals(4, HorseEngine.objects[0][3]);

        // bankrupt: no money and no horse at the 606-tick check
        for (int n = 0; n < 180; n++)
            if (HorseEngine.objects[n] != null && HorseEngine.objects[n].length >= 40 && HorseEngine.objects[n][3] == 5)
                HorseEngine.objects[n] = null;
        // The loop has removed every horse among the first 180 objects. Money -1 and tick count
        // 600 let the check at 606 ticks find both conditions soon; level 310 follows, storage 2
        // is deleted, and entry 1 returns to the main menu.
        HorseEngine.money = -1;
        HorseEngine.tickCount = 600;
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 310, 3000);
        assertFalse("the saved game is gone", HorseEngine.storageExists(2));
        GameHarness.select(1);
        GameHarness.waitUntil(() -> HorseEngine.currentScreen == 5 && HorseEngine.currentMode == 100, 3000);
    }
}
