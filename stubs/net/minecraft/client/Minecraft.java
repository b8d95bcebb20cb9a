// Stand-in for Minecraft 26.2's Minecraft (the client). The frame loop mirrors the real one: runTick handles
// queued packets, runs queued tasks and the due client ticks, then renderFrame extracts, renders, presents the
// frame and waits in the frame rate limiter. A tick ticks the level, particles and changed chunk sections, then
// fires Fabric's END_CLIENT_TICK.
package net.minecraft.client;

import com.mojang.blaze3d.systems.GpuSurface;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.network.PacketProcessor;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public ClientLevel level;
    public LocalPlayer player;

    private final PacketProcessor packetProcessor = new PacketProcessor();
    private final SectionRenderDispatcher sectionRenderDispatcher = new SectionRenderDispatcher();
    private final SectionBufferBuilderPack sectionBuffers = new SectionBufferBuilderPack();
    private final GpuSurface surface = new GpuSurface(() -> options.enableVsync().get());
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread gameThread = Thread.currentThread();
    private ClientPacketListener connection;
    private boolean gcNextTick;
    private int fps;
    private int frames;
    private long lastFpsTime = System.currentTimeMillis();

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Joins a world (all three set) or leaves it (all null). */
    public void setLevel(ClientLevel level, LocalPlayer player, ClientPacketListener connection) {
        this.level = level;
        this.player = player;
        this.connection = connection;
    }

    public PacketProcessor packetProcessor() {
        return packetProcessor;
    }

    public void schedule(Runnable task) {
        tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    public int getFps() {
        return fps;
    }

    /** A real garbage collection during the next client tick (stand-in). */
    public void collectGarbageNextTick() {
        gcNextTick = true;
    }

    /** Runs frames, as the game's main loop does, for this many nanoseconds. */
    public void run(long nanos) {
        long end = System.nanoTime() + nanos;
        while (System.nanoTime() < end) runTick(true);
    }

    private void runTick(boolean advanceGameTime) {
        int ticksToDo = advanceGameTime ? deltaTracker.advanceGameTime(System.currentTimeMillis()) : 0;
        if (advanceGameTime) {
            packetProcessor.processQueuedPackets();
            runAllTasks();
            for (int i = 0; i < Math.min(10, ticksToDo); i++) {
                this.tick();
            }
        }
        renderFrame(advanceGameTime);
    }

    private void renderFrame(boolean advanceGameTime) {
        gameRenderer.extract(deltaTracker, advanceGameTime);
        gameRenderer.render(deltaTracker, advanceGameTime);
        Gizmos.drawFrame();
        surface.present();
        int framerateLimit = options.framerateLimit().get();
        if (framerateLimit < 260) {
            FramerateLimiter.limitDisplayFPS(framerateLimit);
        }
        frames++;
        while (System.currentTimeMillis() >= lastFpsTime + 1000L) {
            fps = frames;
            lastFpsTime += 1000L;
            frames = 0;
        }
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    public void tick() {
        // The real client's tick also ticks the GUI, the open screen, the game mode and input
        // handling, none of which this stub does.
        Gizmos.beginTick();
        if (level != null) {
            if (gcNextTick) {
                gcNextTick = false;
                System.gc();
            }
            level.tickEntities();
            level.animateTick();
            particleEngine.tick();
            // Each changed section is compiled at once on the game thread here, whereas the real
            // client schedules section compiles from its level renderer, mostly on worker threads.
            for (BlockPos origin : level.takeDirtySections()) compileSection(origin, level.workAt(origin));
        }
        for (ClientTickEvents.EndTick handler : ClientTickEvents.END_CLIENT_TICK.handlers()) handler.onEndTick(this);
        Gizmos.endTick();
    }

    private void compileSection(BlockPos origin, int work) {
        if (FabricLoader.getInstance().isModLoaded("sodium")) {
            new ChunkBuilderMeshingTask(new RenderSection(origin.getX() >> 4, origin.getY() >> 4, origin.getZ() >> 4), work)
                    .execute(new ChunkBuildContext(), () -> false);
        } else {
            sectionRenderDispatcher.new RenderSection(origin, work).new CompileTask().doTask(sectionBuffers);
        }
    }
}
