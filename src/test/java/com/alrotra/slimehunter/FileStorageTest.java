/*
 * Checks FileStorage's save-file handling on Robolectric's application context. Each write is
 * expected to leave the new object under the given name and the previous one under that name
 * prefixed with "old_". Reads are expected to fall back to that backup when the main file is
 * unreadable or gone. Saves are compared as GameHost.fields strings, so two SaveData objects match
 * by their values, not by identity.
 */
package com.alrotra.slimehunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * first and second differ in every field save() sets, so a read that returns the wrong save
     * fails the comparison.
     */
    private final SaveData first = save(10, 3);
    private final SaveData second = save(20, 4);

    private static SaveData save(int coins, int stage) {
        SaveData data = new SaveData();
        data.coins = coins;
        data.stage = stage;
        // gems and unlockedLevels[2] follow stage: stage 3 gives gems 4 and unlockedLevels[2] 3,
        // stage 4 gives 5 and 4.
        data.gems = stage + 1;
        data.unlockedLevels[2] = stage;
        return data;
    }

    private String read(String name) {
        // When readObject gives null, fields dereferences it and the test fails with a
        // NullPointerException rather than a mismatch.
        return GameHost.fields((SaveData) FileStorage.readObject(context, name));
    }

    @Test
    public void writeReadsBackAndKeepsPreviousAsBackup() {
        FileStorage.writeObject(context, "x.dat", first);
        assertEquals(GameHost.fields(first), read("x.dat"));
        FileStorage.writeObject(context, "x.dat", second);
        assertEquals(GameHost.fields(second), read("x.dat"));
        // The second write should have moved the first save to old_x.dat.
        assertEquals(GameHost.fields(first), read("old_x.dat"));
    }

    @Test
    public void corruptOrMissingMainFileIsReadFromBackup() throws Exception {
        FileStorage.writeObject(context, "x.dat", first);
        FileStorage.writeObject(context, "x.dat", second);
        File main = new File(context.getFilesDir(), "x.dat");
        // Four bytes replace the serialized save, so the read is expected to come from old_x.dat,
        // which still holds first.
        Files.write(main.toPath(), new byte[] {1, 2, 3, 4});
        assertEquals(GameHost.fields(first), read("x.dat"));
        assertTrue(main.delete());
        // With only old_x.dat left, fileExists is still expected to report true.
        assertTrue(FileStorage.fileExists(context, "x.dat"));
        assertEquals(GameHost.fields(first), read("x.dat"));
    }

    @Test
    public void noFilesGiveNothing() {
        // With neither x.dat nor old_x.dat written, both calls should report nothing.
        assertFalse(FileStorage.fileExists(context, "x.dat"));
        assertNull(FileStorage.readObject(context, "x.dat"));
    }
}
