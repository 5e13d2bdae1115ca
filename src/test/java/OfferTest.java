/*
 * Tests the offers that visitors bring, competitions and medals, the shop and the message log, all
 * on the shared ranch game. The helpers feed fastUntil: fit() is the action that keeps all seven
 * stats of every horse at 99 while days pass quickly, and race() is the condition that finds the
 * row a race occupies. Each test ends with closeAll() so the next starts with no screen open, but
 * money, medals, bought items and messages stay in the engine for later tests.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Visitors and their offers, competitions and medals, the shop, the messages. */
public class OfferTest extends OnTheRanch {
    private static void fit() {
        for (int[] h : GameHarness.horses()) for (int i = 0; i < 7; i++) HorseCanvas.setStat(h, i, 99);
    }

    /** The row of a visitor's race offer, else -1. */
    private static int race() {
        // Only the three offer rows are scanned, and the first whose offer[0] is 5 wins, so with
        // two race offers the lower row is used.
        for (int row = 0; row < 3; row++) if (HorseEngine.offers[row][0] == 5) return row;
        return -1;
    }

    @Test
    public void aVisitorsRaceIsTakenAndRunsOutAfterItsDaysWithItsResult() {
        // Days run until some row holds a race. offers[row][1] is the visitor's index in objects,
        // and the visitor's [16] reads 2 while it waits.
        GameHarness.fastUntil(32, () -> race() >= 0, OfferTest::fit);
        GameHarness.closeAll();
        int row = race();
        int[] visitor = HorseEngine.objects[HorseEngine.offers[row][1]];
        assertEquals("the visitor waits", 2, visitor[16]);
        // The player stands 10 above the visitor at its x and waits briefly before fire opens the
        // OFFERS list.
        HorseEngine.player[0] = visitor[0];
        HorseEngine.player[1] = visitor[1] - 10;
        GameHarness.sleep(100);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.OFFERS, 2000);
        // the offers are listed last first
        int item = 0;
        // The list shows rows last first and leaves out empty rows (type 0), so the race's item is
        // the number of filled rows after it. A race in row 0 with rows 1 and 2 filled is item 2;
        // a race in row 2 is item 0.
        for (int i = row + 1; i < 3; i++) if (HorseEngine.offers[i][0] > 0) item++;
        GameHarness.select(item);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.OFFER_SCREEN, 2000);
        assertEquals(row, HorseEngine.chosenOffer);
        int[] offer = HorseEngine.offers[row];
        // On the offer screen, text(512) is the name of the offer's type, looked up as
        // offerTypeTexts[type - 1].
        assertEquals(HorseEngine.text(HorseEngine.offerTypeTexts[offer[0] - 1]), HorseEngine.text(512));
        // offer[6] is paid when the offer is taken; jobOffer then names the row, and the visitor's
        // object slot is emptied.
        int money = HorseEngine.money, fee = offer[6];
        GameHarness.selectAction(HorseCanvas.TAKE_OFFER);
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 202, 2000);
        assertEquals(row, HorseEngine.jobOffer);
        assertEquals(money + fee, HorseEngine.money);
        assertNull("the visitor has gone home", HorseEngine.objects[offer[1]]);
        GameHarness.closeAll();
        // tickCount is taken here to prove later that the job lasted at least JOB_DAYS - 1 days of
        // DAY ticks each. offer[2] counts the days left, and the fast run stops at 1.
        int ticks = HorseEngine.tickCount;
        GameHarness.fastUntil(32, () -> offer[2] <= 1, OfferTest::fit);
        GameHarness.closeAll();
        // jobHorse and money are read before the last day, so the result can be checked against
        // them after the row is freed.
        int[] client = HorseEngine.jobHorse;
        int before = HorseEngine.money;

        // the last day: the race's result shows its place and what it pays (the frame opens the dialog,
        // then frees the row: wait for both)
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 202 && HorseEngine.currentMode == HorseCanvas.RESULT
                && HorseEngine.offers[row] != offer, 15000);
        // The row now holds a different array, so offer still refers to the finished one; jobOffer
        // -1 means no job is open.
        assertTrue(HorseEngine.tickCount - ticks >= (HorseEngine.JOB_DAYS - 1) * HorseEngine.DAY);
        assertEquals(-1, HorseEngine.jobOffer);
        assertNotSame("the row is free for the next visitor", offer, HorseEngine.offers[row]);
        // client[22] keeps the place in bits 16 to 23. Only first place pays offer[7], and any
        // other place pays 0: with place 1 and offer[7] 500, prizeMoney is 500 and money rises by
        // 500.
        int place = client[22] >> 16 & 0xff;
        int pay = place == 1 ? offer[7] : 0;
        assertEquals(pay, HorseEngine.prizeMoney);
        assertEquals(before + pay, HorseEngine.money);
        // The template is filled with the place and with the amount followed by the euro sign.
        // Spaces are dropped on both sides, so only the words and numbers must match the shown
        // paragraphs.
        String result = HorseEngine.text(191).replace("<place>", "" + place).replace("<cash>", pay + "\u20ac");
        assertTrue(GameHarness.paragraphs().replace(" ", "").contains(result.replace(" ", "")));
        GameHarness.closeAll();
    }

    @Test
    public void aCompetitionGivesAPlaceAPrizeAndAMedalByTheSkill() {
        // The horse screen opens from the field; its entry 7 lists the disciplines, and entry 0
        // opens the first, whose mode is DISCIPLINE_SCREEN plus chosenDiscipline.
        GameHarness.closeAll();
        int[] horse = GameHarness.horses()[0];
        GameHarness.openHorse(0);
        GameHarness.select(7);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.DISCIPLINES, 2000);
        GameHarness.select(0);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.DISCIPLINE_SCREEN + HorseEngine.chosenDiscipline, 2000);
        int d = HorseEngine.chosenDiscipline;

        // unfit: refused
        fit();
        // Only stat 2 is low; the refusal at level 202 starts with the T_NOT_FIT text and adds
        // text(142).
        HorseCanvas.setStat(horse, 2, 10);
        GameHarness.select(1);
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 202, 2000);
        assertTrue(HorseEngine.text(513).startsWith(HorseEngine.text(HorseCanvas.T_NOT_FIT)));
        assertTrue("the warning of its health", HorseEngine.text(513).contains(HorseEngine.text(142)));
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.DISCIPLINE_SCREEN + d, 2000);

        // the best skill wins gold and the first prize
        fit();
        // Skill 99 in d with all stats at 99 places first. horse[22] then holds place 1 in bits 16
        // to 23 and d in its low byte, money becomes 1000 - ENTRY + PRIZES[0], and medals[d][0]
        // counts one.
        HorseCanvas.setSkill(horse, d, 99);
        HorseEngine.money = 1000;
        GameHarness.select(1);
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 202 && HorseEngine.currentMode == HorseCanvas.RESULT, 2000);
        assertEquals(1, horse[22] >> 16 & 0xff);
        assertEquals(d, horse[22] & 0xff);
        assertEquals(HorseCanvas.PRIZES[0], HorseEngine.prizeMoney);
        assertEquals(1000 - HorseCanvas.ENTRY + HorseCanvas.PRIZES[0], HorseEngine.money);
        assertEquals(1, HorseEngine.medals[d][0]);
        assertTrue(GameHarness.paragraphs().contains(HorseEngine.horseName(horse)));
        GameHarness.closeAll();

        // no skill, no condition: far behind, no medal
        GameHarness.openHorse(0);
        GameHarness.select(7);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.DISCIPLINES, 2000);
        GameHarness.select(0);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.DISCIPLINE_SCREEN + d, 2000);
        fit();
        // Skill 0 and stat 6 at 0 put the horse below third. The medal sum for d stays 1, the gold
        // from before, so no medal was added.
        HorseCanvas.setSkill(horse, d, 0);
        HorseCanvas.setStat(horse, 6, 0);
        GameHarness.select(1);
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 202 && HorseEngine.currentMode == HorseCanvas.RESULT, 2000);
        assertTrue((horse[22] >> 16 & 0xff) > 3);
        assertEquals(1, HorseEngine.medals[d][0] + HorseEngine.medals[d][1] + HorseEngine.medals[d][2]);
        GameHarness.closeAll();
    }

    @Test
    public void aShopItemIsBoughtOnceAndItsPriceIsPaid() {
        GameHarness.closeAll();
        // Fire at the store opens area menu 4, and its entry 0 leads to mode 129. Item 0 there is
        // for discipline shopDisciplines[0] and costs shopItemPrices[0].
        GameHarness.toStore();
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == HorseCanvas.AREA_MENU + 4, 2000);
        GameHarness.select(0);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == 129, 2000);
        int d = HorseEngine.shopDisciplines[0];
        // One short of the price is refused and boughtItems[d][0] stays 0; with 1000 the price is
        // taken and the item is marked as bought.
        HorseEngine.money = HorseEngine.shopItemPrices[0] - 1;
        GameHarness.select(0);
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 202, 2000);
        assertEquals(HorseEngine.text(HorseCanvas.T_NO_MONEY), HorseEngine.text(513));
        assertEquals(0, HorseEngine.boughtItems[d][0]);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == 129, 2000);
        HorseEngine.money = 1000;
        GameHarness.select(0);
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 202, 2000);
        assertEquals(1000 - HorseEngine.shopItemPrices[0], HorseEngine.money);
        assertEquals(1, HorseEngine.boughtItems[d][0]);
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == 129, 2000);
        // screenProgram is walked in steps of two from index 2. An entry whose low four bits are 2
        // and whose bits 4 to 19 equal SHOP_ITEM is counted when the low 16 bits of the word at
        // pos + 3 are 0; none may remain.
        int items = 0;
        for (int pos = 2; pos < HorseEngine.screenProgram.length; pos += 2)
            if ((HorseEngine.screenProgram[pos] & 0xf) == 2 && (HorseEngine.screenProgram[pos] >> 4 & 0xffff) == HorseCanvas.SHOP_ITEM
                    && (HorseEngine.screenProgram[pos + 3] & 0xffff) == 0) items++;
        assertEquals("the item bought is no longer offered", 0, items);
        GameHarness.closeAll();
    }

    @Test
    public void aMessageShowsInTheLogAndReadingItClearsTheUnreadFlag() {
        GameHarness.closeAll();
        // The flag is cleared first, so fastUntil stops at a message that arrives during the run;
        // messageTexts[0] is the newest.
        HorseEngine.hasNewMessages = false;
        GameHarness.fastUntil(32, () -> HorseEngine.hasNewMessages, OfferTest::fit);
        GameHarness.closeAll();
        String newest = HorseEngine.messageTexts[0];
        // SOFT_LEFT on the field opens the log at mode 102, level 203, and opening it clears the
        // flag. After that the same key opens no screen, which is checked after a sleep of 300.
        GameHarness.key(GameHarness.SOFT_LEFT);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == 102 && HorseEngine.currentLevel == 203, 2000);
        assertTrue(HorseEngine.text(512).contains(newest));
        assertFalse(HorseEngine.hasNewMessages);
        GameHarness.closeAll();
        GameHarness.key(GameHarness.SOFT_LEFT);
        GameHarness.sleep(300);
        assertNull("nothing unread: the key opens nothing", HorseEngine.screenProgram);
    }
}
