/*
 * Checks how AccomplishmentsOutbox keeps pending unlocks, times and increments in a one-line file
 * under the app's files directory. Loading parses the line and deletes the file, and saving writes
 * the same line back. A file saved under another app code is ignored. A missing or malformed file
 * leaves an empty outbox that still saves and reloads.
 */
package com.selravo.minesweeper.scores;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AccomplishmentsOutboxTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the path the outbox reads: DIR under the files directory, then FILENAME; write()
     * creates DIR first.
     */
    private final File file = new File(new File(context.getFilesDir(), AccomplishmentsOutbox.DIR), AccomplishmentsOutbox.FILENAME);

    private void write(String line) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), line.getBytes());
    }

    @Test
    public void loadsAndSavesTheOneLineFormat() throws Exception {
        // code, 14 unlocks, noob/beginner/intermediate/expert times, then the increments
        String line = "minesweeper;true" + ";false".repeat(12) + ";true;5;10000;40;10000_7=2;9=1;";
        write(line);
        AccomplishmentsOutbox outbox = new AccomplishmentsOutbox("minesweeper");
        outbox.loadLocal(context);
        // The first unlock maps to noobAchievement and the fourteenth, the last true, to
        // otherAppsAchievement.
        assertTrue(outbox.noobAchievement);
        assertFalse(outbox.beginnerAchievement);
        assertTrue(outbox.otherAppsAchievement);
        assertEquals(5, outbox.noobScore);
        assertEquals(10000, outbox.beginnerScore);
        assertEquals(40, outbox.intermediateScore);
        // After the '_', the increments are id=value pairs, each ending in ';'.
        assertEquals(2, outbox.achievementValue(7));
        assertEquals(1, outbox.achievementValue(9));
        assertFalse(file.exists());

        outbox.saveLocal(context);
        // Saving right after loading reproduces the line exactly, trailing ';' included.
        assertEquals(line, new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void fileOfAnotherAppCodeIsNotLoaded() {
        AccomplishmentsOutbox other = new AccomplishmentsOutbox("other");
        other.noobAchievement = true;
        other.expertScore = 80;
        // Unlocks, a time and an increment are all saved, but under the code 'other', so the
        // minesweeper outbox loads none of them.
        other.incAchievement(7, 1);
        other.saveLocal(context);

        AccomplishmentsOutbox outbox = new AccomplishmentsOutbox("minesweeper");
        outbox.loadLocal(context);
        assertTrue(outbox.isEmpty());
    }

    @Test
    public void missingFileOrBadDataLeavesAnUsableOutbox() throws Exception {
        AccomplishmentsOutbox outbox = new AccomplishmentsOutbox("minesweeper");
        outbox.loadLocal(context);
        assertTrue(outbox.isEmpty());

        // 'oops' stands where a number or flag is expected; the file is still removed, and the
        // outbox keeps working for the next save.
        write("minesweeper;true;oops");
        outbox.loadLocal(context);
        assertFalse(file.exists());
        outbox.incAchievement(7, 1);
        outbox.saveLocal(context);
        AccomplishmentsOutbox next = new AccomplishmentsOutbox("minesweeper");
        next.loadLocal(context);
        assertEquals(1, next.achievementValue(7));
    }
}
