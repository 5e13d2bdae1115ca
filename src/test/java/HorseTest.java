/*
 * Drives the running game with GameHarness keys and checks horse state through HorseEngine's and
 * HorseCanvas's static fields: fire beside horses opens an area menu listing them, the horse
 * screen and its legend, the packed stats and skills, the range of the yard list and the status
 * icon. All tests share one MIDlet and its static state, so several first call closeAll to get
 * back to the field. They then place the player and horses by writing their arrays directly, which
 * the game picks up on its next ticks.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The horses: fire on the ranch, the lists, the horse's screen, stats and skills, status icons. */
public class HorseTest extends OnTheRanch {
    @Test
    public void fireInThePaddockListsTheHorsesAndShowsOneWithItsLegend() {
        GameHarness.walkToPaddock();
        // walkToPaddock ends at y 216 past gate 4; field 11 of the player is its area, 1 here.
        assertEquals(1, HorseEngine.player[11]);
        GameHarness.key(GameHarness.FIRE);
        // Here the menu is in mode AREA_MENU + 1, while the yard test below waits for AREA_MENU
        // itself.
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 203 && HorseEngine.currentMode == HorseCanvas.AREA_MENU + 1, 2000);
        assertEquals(2, HorseEngine.horseList.length);
        int[] first = HorseEngine.horseList[0];
        // Text ids 512 and 513 are filled at run time with the listed horses' names, in list
        // order.
        assertEquals(HorseEngine.horseName(first), HorseEngine.text(512));
        assertEquals(HorseEngine.horseName(HorseEngine.horseList[1]), HorseEngine.text(513));

        // Item 1 opens horseList[0], as the assertSame below checks, so item 0 of this menu is not
        // a horse.
        GameHarness.select(1);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.HORSE_SCREEN, 2000);
        assertEquals("the horse's name heads its screen", HorseEngine.horseName(first), HorseEngine.text(512));
        assertSame(first, HorseEngine.shownHorse);
        String info = GameHarness.paragraphs();
        // Bit 0 of field 27 indexes genderTextIds; field 21 is the value shown with the euro sign,
        // the figure updateHorseValue recomputes.
        assertTrue(info, info.contains(HorseEngine.text(HorseEngine.genderTextIds[first[27] & 1])));
        assertTrue(info, info.contains(first[21] + "\u20ac"));
        assertTrue(info, info.contains(HorseEngine.text(298)));

        // the legend is the last item, below the care actions and the bars
        while (HorseEngine.screenHistory[6 * HorseEngine.historySlot] < 9) GameHarness.key(GameHarness.DOWN);
        // The loop above stops on item 9, the legend; its screen runs in mode 156.
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == 156, 2000);
        assertEquals("an icon and its text a status", 9, HorseEngine.paragraphs.size());
        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.HORSE_SCREEN, 2000);
        // Returns to the field so the next test starts from there.
        GameHarness.closeAll();
    }

    @Test
    public void newHorsesHaveStatsSkillsAndValuesOfTheirOwn() {
        int[][] horses = GameHarness.horses();
        assertEquals(2, horses.length);
        StringBuilder[] figures = {new StringBuilder(), new StringBuilder()};
        for (int h = 0; h < 2; h++) {
            // Seven stats and ten skills go into one string each, so any single differing figure
            // makes the two horses differ.
            for (int i = 0; i < 7; i++) figures[h].append(HorseCanvas.stat(horses[h], i)).append(' ');
            for (int i = 0; i < 10; i++) figures[h].append(HorseCanvas.skill(horses[h], i)).append(' ');
            for (int i = 0; i < 7; i++) assertTrue("stat " + i, HorseCanvas.stat(horses[h], i) > 0);
            assertTrue(horses[h][21] > 0);
        }
        assertNotEquals(figures[0].toString(), figures[1].toString());
    }

    @Test
    public void statsAndSkillsStayWithinRangeAndApart() {
        int[] horse = new int[40];
        horse[3] = 5;
        HorseCanvas.setStat(horse, 1, 50);
        HorseCanvas.setStat(horse, 4, 40);
        HorseCanvas.setSkill(horse, 3, 30);
        HorseCanvas.setSkill(horse, 4, 20);
        // Both clamp: 50 + 500 gives 99 and 30 - 500 gives 0.
        HorseCanvas.addStat(horse, 1, 500);
        HorseCanvas.addSkill(horse, 3, -500);
        assertEquals(99, HorseCanvas.stat(horse, 1));
        assertEquals(0, HorseCanvas.skill(horse, 3));
        assertEquals("the next stat, in the next int", 40, HorseCanvas.stat(horse, 4));
        assertEquals("the next skill, in the next int", 20, HorseCanvas.skill(horse, 4));
        assertEquals("stats and skills kept apart", 0, HorseCanvas.skill(horse, 1));
        // 40 - 41 = -1 clamps to 0, and stat 1 keeps its 99.
        HorseCanvas.addStat(horse, 4, -41);
        assertEquals(0, HorseCanvas.stat(horse, 4));
        assertEquals(99, HorseCanvas.stat(horse, 1));
        // The value is read before the skill rises, then recomputed into horse[21] by
        // updateHorseValue.
        int value = horse[21];
        HorseCanvas.addSkill(horse, 0, 50);
        HorseCanvas.updateHorseValue(horse);
        assertTrue("skill raises the value", horse[21] > value);
    }

    @Test
    public void yardListHoldsExactlyTheHorsesInRange() {
        GameHarness.closeAll();
        int[] player = HorseEngine.player;
        player[0] = 300;
        player[1] = 150;
        int[][] horses = GameHarness.horses();
        GameHarness.sleep(100);
        // Player at (300, 150): horse 0 sits at dx 20, dy -20 and must be listed, horse 1 at dx
        // 30, dy 0 must not.
        horses[0][0] = 300 + 20;
        horses[0][1] = 150 - 20;
        horses[1][0] = 300 + 30;
        horses[1][1] = 150;
        // Area 0 for both horses, the area the player is waited into below.
        horses[0][11] = horses[1][11] = 0;
        GameHarness.waitUntil(() -> HorseEngine.player[11] == 0, 1000);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 203 && HorseEngine.currentMode == HorseCanvas.AREA_MENU, 2000);
        assertEquals(1, HorseEngine.horseList.length);
        assertSame(horses[0], HorseEngine.horseList[0]);
        GameHarness.closeAll();
        // no horse near: fire opens nothing
        horses[0][0] = 400;
        GameHarness.sleep(300);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.sleep(300);
        assertNull(HorseEngine.screenProgram);
        assertEquals(201, HorseEngine.currentLevel);
    }

    @Test
    public void aFedRestedHorseShowsNoStatusIcon() {
        GameHarness.closeAll();
        int[][] horses = GameHarness.horses();
        // both standing idle in the yard beside the player
        for (int[] horse : horses) {
            for (int i = 0; i < 7; i++) HorseCanvas.setStat(horse, i, 99);
            horse[15] = HorseCanvas.IDLE;
            horse[11] = 0;
            horse[0] = HorseEngine.player[0];
            horse[1] = HorseEngine.player[1] + 20;
        }
        // 99 is a marker: drawing a status icon writes spriteFrames[5], so 99 still there after
        // 300 ms means none was drawn.
        HorseEngine.spriteFrames[5] = 99;
        GameHarness.sleep(300);
        assertEquals("no icon drawn", 99, HorseEngine.spriteFrames[5]);
        // Stat 1, the one feeding raises, dropped to 5 makes frame 8 appear.
        HorseCanvas.setStat(horses[0], 1, 5);
        GameHarness.waitUntil(() -> HorseEngine.spriteFrames[5] == 8, 1000);
    }
}
