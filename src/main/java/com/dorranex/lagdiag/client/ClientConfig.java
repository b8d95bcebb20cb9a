package com.dorranex.lagdiag.client;

import com.dorranex.lagdiag.LagDiag;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/** Client-side preferences: the F8 overlay toggle and HUD placement. */
public final class ClientConfig {
    public static boolean hudVisible = false;
    /** Run the frame profiler even with the HUD hidden. */
    public static boolean alwaysProfile = false;
    /** 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. */
    public static int hudCorner = 1;

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("lagdiag-client.properties");
    }

    private ClientConfig() {}

    public static void load() {
        Properties p = new Properties();
        if (Files.exists(path())) {
            try (Reader r = Files.newBufferedReader(path())) {
                p.load(r);
            } catch (IOException e) {
                LagDiag.LOG.warn("Could not read client config", e);
                return;
            }
        }
        // The HUD always starts hidden. Open it with F8 mid-game.
        hudVisible = false;
        alwaysProfile = Boolean.parseBoolean(p.getProperty("alwaysProfile", "false"));
        try {
            // floorMod keeps any stored integer inside 0..3, for example 5 becomes 1 and -1
            // becomes 3.
            hudCorner = Math.floorMod(Integer.parseInt(p.getProperty("hudCorner", "1")), 4);
        } catch (NumberFormatException e) {
            hudCorner = 1;
        }
        // Writes back right away so a missing file or bad values are replaced with valid values; an
        // unreadable file is left as it is.
        save();
    }

    public static void save() {
        Properties p = new Properties();
        // hudVisible is never written, so the overlay toggle does not last across sessions.
        p.setProperty("alwaysProfile", Boolean.toString(alwaysProfile));
        p.setProperty("hudCorner", Integer.toString(hudCorner));
        try (Writer w = Files.newBufferedWriter(path())) {
            p.store(w, "Lag Diagnostics client settings. hudCorner: 0=top-left 1=top-right 2=bottom-left 3=bottom-right");
        } catch (IOException e) {
            LagDiag.LOG.warn("Could not write client config", e);
        }
    }
}
