package com.dorranex.lagdiag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a script in the stand-in game the README's command starts, in a JVM of its own (Mixin weaves once
 * per JVM), with the given game folder, and keeps what it printed, split by the script line before it.
 */
public final class GameRun {
    public final Path dir;
    private final List<String> lines;
    private final List<List<String>> blocks = new ArrayList<>();

    private GameRun(Path dir, List<String> lines) {
        this.dir = dir;
        this.lines = lines;
        for (String line : lines) {
            // A block starts at each echoed "> " script line. Output printed before the first
            // script line forms a block of its own, which after() never matches.
            if (line.startsWith("> ") || blocks.isEmpty()) blocks.add(new ArrayList<>());
            blocks.getLast().add(line);
        }
    }

    public static GameRun run(Path dir, String script) {
        try {
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                    "standin.launch.Launcher", "-").redirectError(dir.resolve("stderr.txt").toFile()).start();
            // Closing the stream marks the end of the script.
            try (OutputStream in = process.getOutputStream()) {
                in.write(("game " + dir + "\n" + script).getBytes(StandardCharsets.UTF_8));
            }
            // readAllBytes returns only once the game closes its output, so all lines are in hand
            // before the exit wait.
            List<String> lines = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList();
            assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the game did not end");
            GameRun run = new GameRun(dir, lines);
            // The message, with all output and stderr, is built only if the exit code is not 0.
            assertEquals(0, process.exitValue(), () -> String.join("\n", lines) + "\n" + run.stderr());
            return run;
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** What the n-th (from 0) occurrence of a script line printed. */
    public List<String> after(String scriptLine, int n) {
        for (List<String> block : blocks) {
            // n counts down only on matching blocks. A copy is returned, so callers may change it.
            if (block.getFirst().equals("> " + scriptLine) && n-- == 0) return new ArrayList<>(block.subList(1, block.size()));
        }
        throw new AssertionError("no script line '" + scriptLine + "' in\n" + String.join("\n", lines));
    }

    public List<String> after(String scriptLine) {
        return after(scriptLine, 0);
    }

    public List<String> all() {
        return lines;
    }

    /** The texts the n-th {@code text} line printed, without their positions. */
    public List<String> screen(int n) {
        // Drops the position, e.g. "screen 10,290: 60 FPS" gives "60 FPS".
        return after("text", n).stream().map(l -> l.substring(l.indexOf(": ") + 2)).toList();
    }

    public String file(String path) {
        try {
            return Files.readString(dir.resolve(path));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public String stderr() {
        return file("stderr.txt");
    }

    /** The newest file with that ending in a folder of the game folder. */
    public Path newest(String folder, String ending) {
        try (var files = Files.list(dir.resolve(folder))) {
            // This is the last name in path order, which is the newest only while file names sort
            // by time. It throws if the folder has no such file.
            return files.filter(f -> f.toString().endsWith(ending)).max(Path::compareTo).orElseThrow();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static String joined(List<String> lines) {
        return String.join("\n", lines);
    }
}
