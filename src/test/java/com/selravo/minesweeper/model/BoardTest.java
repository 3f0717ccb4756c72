/*
 * Exercises Board's mine placement, reveal, chording on numbers, flag cycling and end-of-game
 * display, plus Util's best-time records and Mode.from, all under Robolectric after
 * AppHost.prepare. Most tests build a 5x5 board through the board helper. It calls generate so the
 * board counts as started, then overwrites the random mines from a text picture, so outcomes are
 * fixed. Cells are checked through content() against the Board constants or the count of
 * neighbouring mines.
 */
package com.selravo.minesweeper.model;

import android.content.Context;

import com.selravo.minesweeper.AppHost;
import com.selravo.minesweeper.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
    }

    /** A started 5x5 board whose mines are the cells marked '*', rows top to bottom. */
    private static Board board(String... rows) {
        // Counts every character that is not '.', so the mine total matches the '*' cells only
        // when the rows hold nothing else.
        int count = String.join("", rows).replace(".", "").length();
        Board board = new Board(5, 5, count);
        // generate runs first so the board is started; its random mines are then replaced, with
        // mines indexed [x][y], column first.
        board.generate(0, 0);
        for (int y = 0; y < 5; y++)
            for (int x = 0; x < 5; x++)
                board.mines[x][y] = rows[y].charAt(x) == '*';
        return board;
    }

    @Test
    public void generatePlacesExactlyTheMinesOffTheTappedRowAndColumn() {
        // Placement is random, so the checks are repeated 20 times.
        for (int run = 0; run < 20; run++) {
            // 6x5 with 20 mines: the tapped column 2 holds 5 cells and row 3 holds 6, sharing one,
            // so 30 - 10 = 20 and every other cell must be a mine.
            Board full = new Board(6, 5, 20);
            full.generate(2, 3);
            Board sparse = new Board(10, 10, 8);
            // Tapping the corner (9,0) bars column 9 and row 0, 19 cells, leaving 81 places for
            // the 8 mines.
            sparse.generate(9, 0);
            for (int x = 0; x < 6; x++)
                for (int y = 0; y < 5; y++)
                    assertEquals(x != 2 && y != 3, full.mines[x][y]);
            int count = 0;
            for (int x = 0; x < 10; x++)
                for (int y = 0; y < 10; y++)
                    if (sparse.mines[x][y]) {
                        count++;
                        assertTrue(x != 9 && y != 0);
                    }
            assertEquals(8, count);
            assertTrue(sparse.isStarted());
            assertEquals(100, sparse.getUnknown());
        }
    }

    @Test
    public void revealCountsMinesAndAZeroOpensItsAreaUpToTheNumbers() {
        Board board = board(
                ".....",
                ".....",
                "...**",
                ".....",
                "*....");
        // This flag lies inside the zero area, and the expected grid shows it stays F through the
        // opening.
        board.flagOrUnflag(0, 1, true);
        assertEquals(0, board.reveal(0, 0, true));
        // The opening spreads from the zero at (0,0): zeros open their neighbours and numbers stop
        // it, so (3,3) and the bottom row stay unknown.
        board.revealMore(0, 0);

        String[] expected = {
                "00000",
                "F0122",
                "001??",
                "111??",
                "?????"};
        for (int y = 0; y < 5; y++)
            for (int x = 0; x < 5; x++) {
                char c = expected[y].charAt(x);
                int want = c == '?' ? Board.UNKNOWN : c == 'F' ? Board.MARKED : c - '0';
                assertEquals(x + "," + y, want, board.content(x, y));
            }
        // 10 is the nine '?' cells plus the flagged cell, so a flag still counts as unknown.
        assertEquals(10, board.getUnknown());
        assertEquals(Board.RED_MINE, board.reveal(4, 2));
        // Hitting the mine at (4,2) gives RED_MINE and takes that cell out of the unknown count,
        // 10 to 9.
        assertEquals(9, board.getUnknown());
    }

    @Test
    public void aNumberWithMatchingFlagsOpensTheRestAndAWrongFlagHitsTheMine() {
        String[] layout = {
                "*....",
                "*....",
                ".....",
                ".....",
                "....."};
        Board board = board(layout);
        assertEquals(2, board.reveal(1, 1, true));
        board.flagOrUnflag(0, 0, false);
        // One flag against the number 2 is too few, so this reveal opens nothing and (2,2) stays
        // unknown.
        assertEquals(2, board.reveal(1, 1, true));
        assertEquals(Board.UNKNOWN, board.content(2, 2));
        board.flagOrUnflag(0, 1, false);
        // With two flags matching the 2, the unflagged neighbours open, and the zeros among them
        // carry the opening across the board to (4,4).
        assertEquals(2, board.reveal(1, 1, true));
        assertEquals(0, board.content(2, 2));
        assertEquals(0, board.content(4, 4));
        assertEquals(Board.MARKED, board.content(0, 0));
        // Only the two flagged mines are left unrevealed, so the unknown count equals the mine
        // count, 2.
        assertEquals(board.getMines(), board.getUnknown());

        Board wrong = board(layout);
        wrong.reveal(1, 1, true);
        wrong.flagOrUnflag(0, 0, false);
        wrong.flagOrUnflag(1, 0, false);
        // The flag count matches the 2, but (1,0) is a safe cell, so the reveal opens the
        // unflagged mine at (0,1), which shows RED_MINE.
        assertEquals(Board.RED_MINE, wrong.reveal(1, 1, true));
        assertEquals(Board.RED_MINE, wrong.content(0, 1));
    }

    @Test
    public void flagsCycleThroughTheQuestionMarkAndStopAtTheMineCount() {
        Board board = board(
                "*....",
                ".....",
                ".....",
                ".....",
                "....*");
        // With true, each call moves the cell one step: marked, question mark, then back to
        // unknown.
        int[] cycle = {Board.MARKED, Board.QUESTION, Board.UNKNOWN};
        for (int state : cycle) {
            board.flagOrUnflag(2, 2, true);
            assertEquals(state, board.content(2, 2));
        }
        // With false the question mark is skipped, so two calls go marked, then unknown.
        board.flagOrUnflag(2, 2, false);
        board.flagOrUnflag(2, 2, false);
        assertEquals(Board.UNKNOWN, board.content(2, 2));

        board.flagOrUnflag(1, 1, true);
        board.flagOrUnflag(2, 2, true);
        board.flagOrUnflag(3, 3, true);
        // The board has 2 mines and two flags are down, so a third flag is refused and (3,3) stays
        // unknown.
        assertEquals(Board.UNKNOWN, board.content(3, 3));
        assertEquals(2, board.getMarked());
        // Column 5 lies outside the 5x5 board; the call must return without throwing.
        board.flagOrUnflag(5, 0, true);
        // Revealing the flagged (1,1) drops the marked count to 1, which frees a flag for (3,3).
        board.reveal(1, 1);
        assertEquals(1, board.getMarked());
        board.flagOrUnflag(3, 3, true);
        assertEquals(Board.MARKED, board.content(3, 3));
    }

    @Test
    public void theEndRevealFlagsMinesOnAWinAndShowsWrongFlagsOnALoss() {
        String[] layout = {
                "*....",
                ".....",
                ".....",
                ".....",
                "....*"};
        Board won = board(layout);
        won.revealEnd(0, 0, true);
        assertEquals(Board.MARKED, won.content(0, 0));

        Board lost = board(layout);
        lost.flagOrUnflag(0, 0, true);
        lost.flagOrUnflag(2, 2, true);
        lost.flagOrUnflag(1, 1, true);
        // Two calls with true leave (1,1) at the question mark.
        lost.flagOrUnflag(1, 1, true);
        // Each row is x, y and the expected value: the flagged mine stays MARKED, the flag on safe
        // (2,2) shows X_MINE, the unflagged mine (4,4) shows MINE, and (1,1) and (3,2) show their
        // counts, 1 and 0.
        int[][] cells = {{0, 0, Board.MARKED}, {2, 2, Board.X_MINE}, {4, 4, Board.MINE}, {1, 1, 1}, {3, 2, 0}};
        for (int[] cell : cells)
            assertEquals(cell[2], lost.revealEnd(cell[0], cell[1], false));
    }

    @Test
    public void onlyAStrictlyLowerTimeOfTheFourModesBecomesTheBest() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(Util.manageBestTimes(context, Mode.BEGINNER, 998));
        // A repeat of 998 is not strictly lower, so it is refused; 40 then replaces it, as the
        // stored beginner value shows.
        assertFalse(Util.manageBestTimes(context, Mode.BEGINNER, 998));
        assertFalse(Util.manageBestTimes(context, Mode.BEGINNER, 999));
        assertTrue(Util.manageBestTimes(context, Mode.BEGINNER, 40));
        assertEquals(40, Util.getPreferenceValue(Util.BEGINNER_BEST, 0, context));
        // The intermediate value still reads 999, so beginner times leave it alone.
        assertEquals(999, Util.getPreferenceValue(Util.INTERMEDIATE_BEST, 999, context));
        // CUSTOM gets no record, even for a time of 1.
        assertFalse(Util.manageBestTimes(context, Mode.CUSTOM, 1));
        assertFalse(Util.manageBestTimes(context, Mode.NOOB, 999));
        assertTrue(Util.manageBestTimes(context, Mode.EXPERT, 500));
    }

    @Test
    public void modeFromMatchesTheModeNamesAndFallsBackToNoob() {
        Context context = RuntimeEnvironment.getApplication();
        for (Mode mode : Mode.values())
            assertEquals(mode, Mode.from(context, context.getString(mode.id)));
        assertEquals(Mode.NOOB, Mode.from(context, null));
        // A string that matches no mode's name, such as this lowercase one, gives NOOB just as
        // null does.
        assertEquals(Mode.NOOB, Mode.from(context, "expert"));
    }
}
