// Part of the stand-in host (not the mod): a short stand-in for Fabric Loader's launcher. It reads
// fabric.mod.json from the class path, weaves the mod's mixin configs with the real Mixin and MixinExtras,
// then loads the stand-in game, which calls the mod's entrypoints and runs the script.
// Usage: Launcher <script file> (or "-" or nothing: the script comes from stdin).
package standin.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {
    private Launcher() {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("joml.nounsafe", "true");
        List<String> script = args.length == 0 || args[0].equals("-")
                ? Arrays.asList(new String(System.in.readAllBytes(), StandardCharsets.UTF_8).split("\\R"))
                : Files.readAllLines(Path.of(args[0]));
        // Launch options come from the script: the game folder and whether Sodium is installed.
        Path gameDir = Path.of("");
        for (String line : script) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2 && words[0].equals("game")) gameDir = Path.of(words[1]);
            if (words.length == 2 && words[0].equals("sodium")) MixinService.sodiumInstalled = words[1].equals("on");
        }

        JsonObject mod;
        try (InputStream in = MixinService.classPath().getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("fabric.mod.json is not on the class path");
            mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }

        MixinBootstrap.init();
        // One JVM holds the client and the integrated server, so client mixins apply too.
        MixinEnvironment.getCurrentEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
            Mixins.addConfiguration(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
        }
        MixinExtrasBootstrap.init();
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        ClassLoader loader = new GameClassLoader(Launcher.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        Class<?> game = loader.loadClass("standin.game.Game");
        Object status = game.getMethod("run", List.class, Path.class, boolean.class, List.class, List.class)
                .invoke(null, script, gameDir.toAbsolutePath(), MixinService.sodiumInstalled,
                        names(entrypoints, "main"), names(entrypoints, "client"));
        System.exit((Integer) status);
    }

    private static List<String> names(JsonObject entrypoints, String kind) {
        List<String> out = new ArrayList<>();
        if (entrypoints.has(kind)) entrypoints.getAsJsonArray(kind).forEach(e -> out.add(e.getAsString()));
        return out;
    }
}
