// Stand-in for Fabric Loader's FabricLoader: the game folder, its config folder and the loaded mods.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

public final class FabricLoader {
    private static FabricLoader instance;
    private final Path gameDir;
    private final Set<String> mods;

    private FabricLoader(Path gameDir, Set<String> mods) {
        this.gameDir = gameDir;
        this.mods = mods;
    }

    /** Set up by the stand-in launcher before any entrypoint runs. */
    public static void init(Path gameDir, Set<String> mods) {
        instance = new FabricLoader(gameDir, mods);
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean isModLoaded(String id) {
        return mods.contains(id);
    }
}
