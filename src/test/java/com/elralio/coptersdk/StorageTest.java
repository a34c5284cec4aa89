/*
 * Checks the lines that AppLog and ClickLogger write to a log file under external storage, a
 * FileLogger pointed at its own file, and preference strings written and read through PrefStore
 * and PacketListenerEntry. Each test creates a CopterRig before using these helpers.
 */
package com.elralio.coptersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.Button;

import com.elralio.coptersdk.connection.PacketListenerEntry;
import com.elralio.coptersdk.util.AppLog;
import com.elralio.coptersdk.util.ClickLogger;
import com.elralio.coptersdk.util.FileLogger;
import com.elralio.coptersdk.util.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Logging to the log file and values kept in the preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Test
    public void logLinesAndClicksReachTheLogFile() throws Exception {
        CopterRig rig = new CopterRig();
        Button button = new Button(rig.app);
        button.setId(12);
        button.setText("OK");
        // A click is logged as the view id followed by its text, which gives "12OK".
        new ClickLogger().onClick(button);
        // This debug line is below the log level, so it never reaches the file.
        AppLog.debug("test", "below the level");
        // 18 info lines plus the click and the warning make 20, the count that writes without a
        // flush, so the file can be read at once.
        for (int i = 0; i < 18; i++) {
            AppLog.info("test", "line " + i);
        }
        AppLog.warn("test", "last");

        File root = Environment.getExternalStorageDirectory();
        List<Path> logs;
        try (Stream<Path> files = Files.walk(root.toPath())) {
            // Log files are named log_ followed by 14 digits; exactly one must exist, in a
            // directory named log.
            logs = files.filter(p -> p.getFileName().toString().matches("log_\\d{14}\\.txt")).collect(Collectors.toList());
        }
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).toString(), logs.get(0).getParent().endsWith("log"));
        List<String> lines = Files.readAllLines(logs.get(0));
        assertEquals(20, lines.size());
        assertTrue(lines.get(0), lines.get(0).endsWith("ClickEvent   12OK"));
        assertTrue(lines.get(1).endsWith("test   line 0"));
        assertTrue(lines.get(19).endsWith("test   last"));
        assertFalse(String.join("\n", lines).contains("below the level"));

        FileLogger logger = new FileLogger();
        logger.setLogLocation(new File(root, "own").getPath(), "few.txt");
        logger.log("one");
        logger.log("two");
        logger.flush(); // fewer than the 20 lines that write by themselves
        lines = Files.readAllLines(new File(root, "own/few.txt").toPath());
        // Two lines reach the file only through the explicit flush.
        assertEquals(2, lines.size());
        assertTrue(lines.get(1).endsWith("two"));
    }

    @Test
    public void stringsAreKeptAcrossCalls() {
        new CopterRig();
        assertNull(PrefStore.getString("mac"));
        PrefStore.putString("mac", "00:11:22:33:44:55");
        PacketListenerEntry.putString("area", "north");
        // Clearing the cached handle forces a new one, so the reads below come from storage and
        // not from memory.
        PacketListenerEntry.preferences = null; // a fresh handle reads what was stored
        // Each class reads what the other stored, so both use the same preference store.
        assertEquals("00:11:22:33:44:55", PacketListenerEntry.getString("mac"));
        assertEquals("north", PrefStore.getString("area"));
    }
}
