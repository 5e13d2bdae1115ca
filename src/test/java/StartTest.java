import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up and the main menu: logos, the sound question, every menu entry, settings, exit. */
public class StartTest {
    @BeforeClass
    public static void start() {
        GameHarness.start();
    }

    @AfterClass
    public static void stop() {
        GameHarness.stop();
    }

    @Test
    public void mainMenuEntries() throws Exception {
        // the loader's tables come whole from a stream that gives one byte a read
        java.io.InputStream trickle = new java.io.ByteArrayInputStream(new byte[] {0, 2, 1, 2, 3, 4}) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertArrayEquals(new short[] {258, 772}, HorseEngine.readShorts(trickle));

        // screen 1 (logo and loading bar), 2 (notice) and 3 (second logo) step on by the timer
        GameHarness.waitUntil(() -> HorseEngine.currentScreen == 2, 8000);
        assertEquals("", 0, HorseEngine.loadingMode);
        GameHarness.waitUntil(() -> HorseEngine.currentScreen == 3, 5000);
        GameHarness.toMainMenu(false);
        // toMainMenu(false) answers no to sound, so settings 2 and 3 are 0.
        assertEquals("no sound", 0, HorseEngine.settings[2] + HorseEngine.settings[3]);
        assertNotNull("the texts are loaded", HorseEngine.text(370));
        assertEquals("Horse Ranch", HorseEngine.text(370));

        // options: music on, loud; the settings are saved on exit and read back by loadSettings()
        GameHarness.select(1);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == 101, 2000);
        // Item 0 sets settings[2] to 1 and item 4 sets settings[4] to 6. These are the values
        // saved on exit.
        GameHarness.select(0);
        GameHarness.waitUntil(() -> HorseEngine.settings[2] == 1, 2000);
        GameHarness.select(4);
        GameHarness.waitUntil(() -> HorseEngine.settings[4] == 6, 2000);
        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == 100, 2000);

        // help and about show their texts
        GameHarness.select(3);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == 103, 2000);
        assertTrue(GameHarness.paragraphs().contains(HorseEngine.text(38)));
        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == 100, 2000);
        GameHarness.select(4);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == 104, 2000);
        assertTrue(GameHarness.paragraphs().contains(HorseEngine.text(370) + " " + HorseEngine.text(4) + " v. "));
        GameHarness.key(GameHarness.SOFT_RIGHT);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == 100, 2000);

        // high score: shown, then reset
        HorseEngine.highScores = new int[] {12345};
        HorseEngine.bestHorseName = "Star";
        GameHarness.select(2);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == 102, 2000);
        assertTrue(HorseEngine.text(512).contains("12345"));
        assertTrue(HorseEngine.text(513).contains("Star"));
        GameHarness.select(2);
        GameHarness.waitUntil(() -> HorseEngine.currentMode == 100, 2000);
        assertEquals(0, HorseEngine.highScores[0]);

        // exit asks, then quits and saves the settings
        GameHarness.select(5);
        GameHarness.waitUntil(() -> HorseEngine.currentLevel == 202 && HorseEngine.currentMode == 2, 2000);
        assertEquals(HorseEngine.text(341), HorseEngine.text(512));
        GameHarness.key(GameHarness.FIRE);
        GameHarness.waitUntil(() -> !GameHarness.running(), 3000);
        // The settings are cleared and then read back. loadSettings returns 0 and must restore the
        // saved bytes.
        byte[] saved = HorseEngine.settings.clone();
        HorseEngine.settings = new byte[5];
        assertEquals(0, HorseEngine.loadSettings());
        assertArrayEquals(saved, HorseEngine.settings);
    }
}
