/*
 * Checks that ClientConfig.load falls back on unreadable values, wraps the HUD corner into range,
 * always starts with the HUD hidden and writes its values back to the file.
 */
package com.dorranex.lagdiag.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientConfigTest {
    @TempDir
    Path dir;

    /**
     * Each call sets up the loader on the temp folder, then writes the given text or deletes the
     * file for null, and reloads. Each case therefore starts from that file alone.
     */
    int corner(String file) throws IOException {
        FabricLoader.init(dir, Set.of());
        Path path = FabricLoader.getInstance().getConfigDir().resolve("lagdiag-client.properties");
        if (file == null) Files.deleteIfExists(path);
        else Files.writeString(path, file);
        ClientConfig.load();
        return ClientConfig.hudCorner;
    }

    @Test
    void badOrMissingValuesFallBackOrWrapIntoRangeAndAreWrittenBack() throws IOException {
        // "left" is not a number, so the corner falls back to 1, and "TRUE" in capitals still
        // reads as true.
        assertEquals(1, corner("hudCorner=left\nalwaysProfile=TRUE\n"));
        assertTrue(ClientConfig.alwaysProfile);
        // -1 wraps to 3 rather than falling back. Together with 6 reading as 2 in ClientJobsTest,
        // this points to four corners counted modulo 4.
        assertEquals(3, corner("hudCorner=-1\n"));
        assertFalse(ClientConfig.alwaysProfile);
        // With no file, the defaults apply and are then written out, which the next read checks.
        assertEquals(1, corner(null));
        String written = Files.readString(dir.resolve("config/lagdiag-client.properties"));
        assertTrue(written.contains("hudCorner=1") && written.contains("alwaysProfile=false"), written);
        // The flag is set beforehand so the assertion shows that load itself hides the HUD.
        ClientConfig.hudVisible = true;
        corner("hudCorner=0\n");
        assertFalse(ClientConfig.hudVisible, "the HUD starts hidden");
    }
}
