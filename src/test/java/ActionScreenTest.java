/*
 * Tests ActionScreen through a model that a fresh GameView builds from the shipped data files,
 * after the emulator is started so that lcdui objects can be made. Each test gets a new view and
 * model, while the static fields of GameModel are shared between tests. hero is the first of the
 * three heroes, type 1, at level 1 with 50 time units per level.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ActionScreenTest {
    private GameModel model;
    private ActionScreen player;
    private ActionScreen hero;

    @Before
    public void setUp () {
        Emulator.start();
        model = new GameView().model;
        player = model.player;
        hero = model.heroes[0];
    }

    @Test
    public void stockOpsCountUpTo99ForKnownIdsOnly () {
        // Op 4 adds 3 to the item count in column 2, and op 5 with 97 would take it past 99, so it
        // is refused and the count stays 3. Id 7 is not in the stock table and leaves its row at
        // 0.
        assertTrue(player.applyAction(1, 4, 3));
        assertEquals(3, model.countItems(1, true, true));
        assertEquals(10, player.stock[1][1]);
        assertFalse(player.applyAction(1, 5, 97));
        assertEquals(3, player.stock[1][2]);
        assertFalse(player.applyAction(7, 4, 1));
        assertEquals(0, player.stock[7][2]);
    }

    @Test
    public void op8AdvancesTheHeroesByTenTimesTheAmount () {
        // An amount of 3 gives each hero 30 time units, which is below the 50 needed for a level,
        // so level 1 stays and no box opens.
        assertTrue(player.applyAction(0, 8, 3));
        assertEquals(30, hero.timers[0]);
        assertEquals(1, hero.attrs[5]);
        assertNull(model.dialog);
    }

    @Test
    public void levelUpsSpendTheTimeAndShowOneMessageWithTheFinalLevel () {
        // The finished hero and the hero at the level cap gain no time.
        model.heroes[1].finished = true;
        model.heroes[2].attrs[5] = player.maxLevel;
        // The first hero gets 210 units: four levels at 50 each spend 200, leaving 10 and reaching
        // level 5. One message names the hero once, with the final level.
        player.advanceTimers(210);
        assertEquals(5, hero.attrs[5]);
        assertEquals(10, hero.timers[0]);
        assertTrue(model.dialog.text.endsWith("Mira] Lv.5!"));
        assertEquals(0, model.heroes[1].timers[0]);
        assertEquals(0, model.heroes[2].timers[0]);
    }

    @Test
    public void op9AddsIdxToBonus () {
        // Op 9 adds idx (4) to the bonus, not the amount (7).
        assertTrue(player.applyAction(4, 9, 7));
        assertEquals(4, player.bonus);
    }

    @Test
    public void unitOpsAddCopiesAndRemoveByIndex () {
        // Two copies of unit 1 and one of unit 2 give three rows. The negative amount below
        // removes one row, leaving one copy of id 1, and id 9 is refused as unknown.
        assertTrue(player.applyAction(1, 1, 2));
        assertTrue(player.applyAction(2, 1, 1));
        byte[] u = (byte[])player.units.elementAt(0);
        assertArrayEquals(new byte[] {1, 3, 1, 4, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0}, u);
        // Each added unit has its own state.
        u[2] = 0;
        assertEquals(1, ((byte[])player.units.elementAt(1))[2]);
        assertTrue(player.applyAction(1, 1, -1));
        assertEquals(2, player.units.size());
        assertEquals(1, model.countItems(1, false, false));
        assertFalse(player.applyAction(9, 1, 1));
        assertEquals(2, player.units.size());
    }

    @Test
    public void hasEnoughCountsBonusInHundredsStockAndUnits () {
        // The bonus counts in hundreds: 300 covers 3 and 299 does not. Kind 1 checks stock counts
        // and kind 2 checks unit counts.
        player.bonus = 300;
        assertTrue(player.hasEnough(0, 0, 3));
        player.bonus = 299;
        assertFalse(player.hasEnough(0, 0, 3));
        player.applyAction(1, 4, 3);
        assertTrue(player.hasEnough(1, 1, 3));
        assertFalse(player.hasEnough(1, 1, 4));
        player.applyAction(2, 1, 2);
        assertTrue(player.hasEnough(2, 2, 2));
        assertFalse(player.hasEnough(3, 2, 3));
    }

    @Test
    public void statsComeFromTheStageSlotAndThePriceRow () {
        hero.setStage(0);
        hero.attrs[5] = 4;
        hero.updateStats((byte)0);
        assertEquals(10, hero.scores[7]);
        assertEquals(16, hero.scores[18]);
        hero.updateStats((byte)1);
        assertEquals(24, hero.scores[21]);
        // setStage(1) moves currentSlot to 1, so the same level 4 reads other values into scores
        // 18 and 21.
        hero.setStage(1);
        assertEquals(1, hero.currentSlot);
        hero.updateStats((byte)0);
        assertEquals(18, hero.scores[18]);
        assertEquals(12, hero.scores[21]);
    }

    @Test
    public void updateTableRebuildsAGroupAndWritesItBack () {
        hero.updateTable(false, (byte)2);
        assertArrayEquals(new byte[] {7, 1, 0}, row(0));
        assertArrayEquals(new byte[] {3, 5, 0}, row(1));
        assertArrayEquals(new byte[] {1, 5, 5}, row(2));
        // A group marked 2 in the player's type table follows the group's own rows.
        player.table[0][4] = 2;
        hero.updateTable(false, (byte)3);
        assertArrayEquals(new byte[] {4, 1, 0}, row(0));
        assertArrayEquals(new byte[] {10, 1, 0}, row(1));
        assertArrayEquals(new byte[] {1, 5, 5}, row(2));
        hero.entries[0][1] = 3;
        hero.entries[0][2] = 4;
        // With true, the hero's first entry row is written back into table row 2.
        hero.updateTable(true, (byte)3);
        assertEquals(3, hero.table[2][1]);
        assertEquals(4, hero.table[2][2]);
        // Group 1 holds ids 20 and 21, the last rows of the table.
        hero.table[18][1] = 1;
        hero.updateTable(false, (byte)1);
        assertArrayEquals(new byte[] {20, 1, 0}, row(0));
    }

    @Test
    public void loadEntriesFillsUsedRowsFromEntryTable () {
        int[] ids = {2, 3, 21};
        for (int i = 0; i < ids.length; i ++) {
            hero.entries[i][0] = (byte)ids[i];
            hero.entries[i][1] = 1;
        }
        hero.entries[3][0] = 5;
        // Only rows whose column 1 is set are filled from the entry table. Row 3 has an id but
        // column 1 is 0, so it stays empty.
        hero.loadEntries();
        assertArrayEquals(new byte[] {2, 1, 0, 2, 0, 3, 3, 2, 8, 2, 3, 4, 5, 6, 7, 8}, hero.entries[0]);
        assertEquals(0, hero.entries[1][9]);
        assertEquals(0, hero.entries[3][5]);
        assertTrue(model.allowLate);
    }

    /**
     * The first three columns of one of the hero's entry rows.
     */
    private byte[] row (int i) {
        return new byte[] {hero.entries[i][0], hero.entries[i][1], hero.entries[i][2]};
    }
}
