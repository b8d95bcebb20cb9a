// Stand-in for Minecraft 26.2's MinecraftServer: its own thread ticking 20 times a second (tickServer runs the
// queued tasks, then ticks every level), its players and its commands. A server "without the mod" builds no
// mod commands and fires no Fabric server events.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private static final long TICK_NANOS = 50_000_000L;

    private final boolean dedicated;
    private final boolean modded;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = new Thread(this::runServer, "Server thread");
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile boolean running = true;
    private volatile int slowMicros;

    public MinecraftServer(boolean dedicated, boolean modded) {
        this.dedicated = dedicated;
        this.modded = modded;
        this.commands = new Commands(dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED, modded);
        getLevel(Level.OVERWORLD);
    }

    public void start() throws InterruptedException {
        serverThread.start();
        started.await();
    }

    /** Stops ticking after the current tick and waits for the server thread to end. */
    public void halt() throws InterruptedException {
        running = false;
        serverThread.join();
    }

    private void runServer() {
        if (modded) ServerLifecycleEvents.SERVER_STARTING.handlers().forEach(h -> h.onServerStarting(this));
        started.countDown();
        long next = System.nanoTime();
        while (running) {
            long end = next + TICK_NANOS;
            tickServer(() -> System.nanoTime() < end);
            next = end;
            long wait = next - System.nanoTime();
            if (wait > 0) LockSupport.parkNanos(wait);
            else if (wait < -40 * TICK_NANOS) next = System.nanoTime();
        }
        if (modded) ServerLifecycleEvents.SERVER_STOPPED.handlers().forEach(h -> h.onServerStopped(this));
    }

    public void tickServer(BooleanSupplier haveTime) {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        for (ServerLevel level : levels.values()) level.tick(haveTime);
    }

    /** Runs the task on the server thread at the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Makes the next tick that much slower, inside the chunk cache tick (stand-in). */
    public void slowNextTick(int micros) {
        slowMicros = micros;
    }

    public int takeSlowMicros() {
        int micros = slowMicros;
        slowMicros = 0;
        return micros;
    }

    public boolean isModded() {
        return modded;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public int getPlayerCount() {
        return playerList.getPlayers().size();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    /**
     * An unknown dimension gets a new level here; Minecraft returns null.
     */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, d -> new ServerLevel(this, d));
    }

    public Commands getCommands() {
        return commands;
    }
}
