/*
 * Checks single rules of the engine on the shared ranch: how the area field player[11] follows the
 * player, how a diagonal move is stopped at a wall on one axis only, how new horses get unused
 * names and fill the horse markers, and how placeholders are replaced.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules under the ranch jobs: areas, walking along walls, horse names, markers, texts. */
public class RulesTest extends OnTheRanch {
    @Test
    public void areaSevenStaysWhileWalkingInsideAndLeavingResetsIt() {
        // Going right from (450, 126) reaches area 7, and moving down inside keeps it. Set to
        // (240, 60) the player is in area 2, and walking down out of it gives area 0.
        int[] player = HorseEngine.player;
        player[0] = 450;
        player[1] = 126;
        GameHarness.hold(GameHarness.RIGHT, 300);
        GameHarness.waitUntil(() -> HorseEngine.player[11] == 7, 1000);
        GameHarness.hold(GameHarness.DOWN, 150);
        assertEquals(7, player[11]);
        player[0] = 240;
        player[1] = 60;
        GameHarness.waitUntil(() -> HorseEngine.player[11] == 2, 1000);
        GameHarness.hold(GameHarness.DOWN, 900);
        assertEquals("out of the stable into the yard", 0, player[11]);
    }

    @Test
    public void diagonalSlidesAlongAWall() {
        int[] player = HorseEngine.player;
        player[0] = 300;
        player[1] = 100;
        // UP stays pressed while RIGHT is held, so both are down: the wall stops y at 96 while x
        // still grows.
        GameHarness.press(GameHarness.UP);
        GameHarness.hold(GameHarness.RIGHT, 300);
        GameHarness.release(GameHarness.UP);
        assertEquals(96, player[1]);
        assertTrue(player[0] > 300);
    }

    @Test
    public void horsesGetNamesNotInUseAndMarkersFillUp() {
        String[] mares = HorseEngine.horseNames[1];
        assertEquals(HorseEngine.text(153).split(",").length, mares.length);
        java.util.Set<String> names = new java.util.HashSet<>();
        // The number of mare names is the count of comma-separated parts of text(153). One fewer
        // mares are made and placed, each with a name not used before; then findFreeMarker(3)
        // finds nothing, while findFreeMarker(1) still does.
        for (int n = 0; n < mares.length - 1; n++) {
            int index = HorseCanvas.makeHorse(1, -1, 0);
            assertTrue(names.add(HorseEngine.horseName(HorseEngine.objects[index])));
            HorseCanvas.placeObject(index, false);
        }
        assertEquals("the nine horse spots are taken", -1, HorseCanvas.findFreeMarker(3));
        assertNotEquals(-1, HorseCanvas.findFreeMarker(1));
    }

    @Test
    public void placeholdersAreReplacedEverywhere() {
        // Each call replaces every occurrence, so both <horse> are filled in.
        assertEquals("Star and Star: 5€", HorseEngine.replacePlaceholder(HorseEngine.replacePlaceholder("<horse> and <horse>: <cash>", "<horse>", "Star"), "<cash>", "5€"));
        assertTrue(HorseEngine.text(66).contains("<horse>"));
    }
}
