package com.dorranex.lagdiag.client.profile;

import com.dorranex.lagdiag.core.ChunkHeat;
import com.dorranex.lagdiag.core.HeavyHitter;
import com.dorranex.lagdiag.core.Names;
import com.dorranex.lagdiag.core.Profiling;
import com.dorranex.lagdiag.core.TypeStats;
import com.dorranex.lagdiag.report.ChunkEntry;
import com.dorranex.lagdiag.report.ServerReport;
import com.sun.management.ThreadMXBean;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.management.ManagementFactory;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Client-side attribution for the cause of FPS loss: which types' entities/block-entities cost the
 * frame, what's being spawned/ticked, chunk rebuild pressure, particles, and packet handling — per
 * second plus a ten-minute history.
 */
public final class ClientProfiler {
  /** The whole ten-minute client history, in one-second windows. */
  private static final int HISTORY_SECONDS = 600;

  /** Rolling window of frames for the median frame time used by spike detection. */
  private static final int MEDIAN_FRAMES = 240;
  /** Spikes kept in memory; older ones are dropped. */
  private static final int MAX_SPIKES = 200;

  /** Per-frame work times and phases, newest ~10 minutes. */
  public static final FrameRing frames = new FrameRing(HISTORY_SECONDS);

  // Current-frame accumulators (render thread only).
  private static boolean inFrame;
  private static long frameStartNs;
  /**
   * Indexed by Phase ordinal; OTHER is filled in at frameEnd as the unmeasured remainder.
   */
  private static final long[] framePhase = new long[Phase.COUNT];
  private static final long[] frameCat = new long[ClientCat.COUNT];
  private static final HeavyHitter frameTopEntity = new HeavyHitter();
  private static final HeavyHitter frameTopBE = new HeavyHitter();
  private static final HeavyHitter frameTopEntityTick = new HeavyHitter();
  private static final HeavyHitter frameTopBETick = new HeavyHitter();
  private static final HeavyHitter frameTopPacket = new HeavyHitter();
  private static int framePackets;
  private static int frameVisibleEntities;
  private static int frameVisibleBEs;
  private static int frameBlockUpdates;
  /**
   * Snapshot of ChunkBuilds.total(); the frame's rebuild count is the difference at frameEnd.
   */
  private static int frameRebuildStart;
  private static long frameAllocStart;

  private static long windowStartMillis = System.currentTimeMillis();
  private static final FloatArrayList windowFrameMs = new FloatArrayList();
  private static final long[] windowPhase = new long[Phase.COUNT];
  private static final long[] windowCat = new long[ClientCat.COUNT];
  private static final TypeStats entityRender = new TypeStats();
  private static final TypeStats blockEntityRender = new TypeStats();
  private static final TypeStats entityTick = new TypeStats();
  private static final TypeStats blockEntityTick = new TypeStats();
  private static final TypeStats particleSpawns = new TypeStats();
  private static final TypeStats packets = new TypeStats();
  private static final TypeStats churnBlocks = new TypeStats();
  private static final ChunkHeat heat = new ChunkHeat(ClientCat.HEAT_CATS);
  private static long windowVisibleEntities;
  private static long windowVisibleBEs;
  private static long windowAlloc;
  private static int windowBlockUpdates;
  private static int windowLightUpdates;
  private static int windowGcCount;
  private static int windowRebuildStart;
  private static double windowGcMs;
  private static boolean windowDetailed;

  private static final ArrayDeque<ClientWindow> history = new ArrayDeque<>();
  private static final ArrayDeque<SpikeRecord> spikes = new ArrayDeque<>();

  // Spike detection: median of the recent frame work times, recomputed every 30 frames. recentWork
  // is preallocated so the render-thread ring never allocates.
  private static final float[] recentWork = new float[MEDIAN_FRAMES];
  private static int recentCount;
  private static int recentPos;
  private static float medianMs;

  /** Suppress spike detection briefly after world changes — load hitches are not lag incidents. */
  private static long quietUntilMillis;

  /** A GC pause poll()ed while still running, waiting for its end before it may be charged. */
  private static GcMonitor.Pause pendingPause;

  /** Just-closed one-second window. */
  public static volatile ClientWindow lastWindow = ClientWindow.empty();

  /** Live particle count. */
  public static int particleCount;

  /**
   * Per-thread allocation counter; null on VMs without the com.sun.management extension or without
   * thread allocation support, where allocation just isn't measured.
   */
  private static final ThreadMXBean threads = allocationBean();

  private ClientProfiler() {}

  /** Enables per-thread allocation tracking if supported; null when unsupported or on failure. */
  private static ThreadMXBean allocationBean() {
    try {
      // Needs the com.sun.management subtype; the plain java.lang.management bean cannot report
      // per-thread allocation.
      if (!(ManagementFactory.getThreadMXBean() instanceof ThreadMXBean bean)
          || !bean.isThreadAllocatedMemorySupported()) return null;
      // Enabling can throw where the VM forbids it; the catch then leaves allocation unmeasured.
      if (!bean.isThreadAllocatedMemoryEnabled()) bean.setThreadAllocatedMemoryEnabled(true);
      return bean;
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** This thread's cumulative allocated bytes; callers use deltas. */
  private static long allocatedBytes() {
    // Returns 0 when unsupported, so deltas come out 0 rather than failing.
    return threads == null ? 0 : threads.getCurrentThreadAllocatedBytes();
  }

  // --- frame window ---

  public static void frameStart() {
    inFrame = true;
    frameStartNs = System.nanoTime();
    Arrays.fill(framePhase, 0);
    Arrays.fill(frameCat, 0);
    frameTopEntity.reset();
    frameTopBE.reset();
    frameTopEntityTick.reset();
    frameTopBETick.reset();
    frameTopPacket.reset();
    frameBlockUpdates = 0;
    frameVisibleBEs = 0;
    frameVisibleEntities = 0;
    framePackets = 0;
    frameRebuildStart = ChunkBuilds.total();
    frameAllocStart = allocatedBytes();
  }

  public static void phase(Phase p, long ns) {
    // Phases reported outside frameStart/frameEnd are dropped.
    if (inFrame) framePhase[p.ordinal()] += ns;
  }

  public static void frameEnd() {
    // A frameEnd without a matching frameStart is ignored, so nothing is counted twice.
    if (!inFrame) return;
    inFrame = false;
    long now = System.nanoTime();
    long total = now - frameStartNs;
    // OTHER = frame time no measured phase covered, so the phases always sum to the frame.
    long measured = 0;
    for (int i = 0; i < Phase.COUNT; i++) {
      if (i != Phase.OTHER.ordinal()) measured += framePhase[i];
    }
    // Clamped at 0 in case overlapping phases sum past the frame time.
    framePhase[Phase.OTHER.ordinal()] = Math.max(0, total - measured);
    // Work-only: time spent in the frame limiter is idle, not slow, so it must not set off the
    // spike detector. The limiter bar still shows the wait as its own thing.
    long workNs = total - framePhase[Phase.LIMITER.ordinal()];
    float workMs = workNs / 1_000_000f;

    long alloc = allocatedBytes() - frameAllocStart;
    int rebuilds = ChunkBuilds.total() - frameRebuildStart;

    // GC attribution: pauses that ended by now are charged to this frame and window; a pause still
    // running is held until a later frame ends after it.
    double gcMs = 0;
    // A pause held from an earlier frame is charged first, once its end has passed.
    if (pendingPause != null && pendingPause.endNanos() <= now) {
      gcMs += pendingPause.durationMs();
      windowGcMs += pendingPause.durationMs();
      windowGcCount++;
      pendingPause = null;
    }
    GcMonitor.Pause p;
    // Stops polling while a pause is pending, so pauses are charged in order and none is skipped.
    while (pendingPause == null && (p = GcMonitor.poll()) != null) {
      if (p.endNanos() > now) {
        // Pause still running: hold it until its end.
        pendingPause = p;
        break;
      }
      gcMs += p.durationMs();
      windowGcMs += p.durationMs();
      windowGcCount++;
    }

    Minecraft mc = Minecraft.getInstance();
    long nowMillis = System.currentTimeMillis();
    boolean inWorld = mc.level != null && mc.player != null;
    // Outside a world the quiet period keeps sliding forward, ending 3 s after joining.
    if (!inWorld) quietUntilMillis = nowMillis + 3000;

    // Spike: above 2.5x the recent median and at least 8 ms above it.
    boolean spike = false;
    // Needs 60 frames of history before the median is trusted.
    if (inWorld && recentCount >= 60 && nowMillis > quietUntilMillis) {
      // Whichever is larger: at median 4 ms the bar is 12 ms (4+8); at median 20 ms it is 50 ms
      // (20*2.5).
      float threshold = Math.max(medianMs * 2.5f, medianMs + 8f);
      if (workMs > threshold) {
        spike = true;
        recordSpike(mc, workMs, gcMs, alloc, rebuilds, nowMillis);
      }
    }

    frames.add(workMs, framePhase, spike);
    recentWork[recentPos] = workMs;
    // recentWork is a ring of MEDIAN_FRAMES slots; the oldest frame is overwritten.
    recentPos = (recentPos + 1) % MEDIAN_FRAMES;
    if (recentCount < MEDIAN_FRAMES) recentCount++;
    // Recomputed every 30 frames to keep the sort off most frames; the copy allocates only then.
    if ((recentPos % 30) == 0) {
      float[] copy = Arrays.copyOf(recentWork, recentCount);
      Arrays.sort(copy);
      // Upper median for an even count: with 240 samples it picks the 121st smallest.
      medianMs = copy[copy.length / 2];
    }

    windowFrameMs.add(workMs);
    for (int i = 0; i < Phase.COUNT; i++) windowPhase[i] += framePhase[i];
    for (int i = 0; i < ClientCat.COUNT; i++) windowCat[i] += frameCat[i];
    windowVisibleEntities += frameVisibleEntities;
    windowVisibleBEs += frameVisibleBEs;
    // A negative delta counts as zero allocation.
    windowAlloc += Math.max(0, alloc);
    // Marks windows during which detailed client profiling was on.
    windowDetailed |= Profiling.client;

    // Windows close on the first frame at least one second after they opened, so they can run a
    // bit longer.
    if (nowMillis - windowStartMillis >= 1000) flushWindow(mc, nowMillis);
  }

  private static void recordSpike(Minecraft mc, float workMs, double gcMs, long alloc, int rebuilds,
                                  long nowMillis) {
    // Only reached while inWorld, so player is present.
    BlockPos pos = mc.player.blockPosition();
    // Server MSPT is attached only while the server data is fresh; -1 means none.
    ServerReport sr = ServerData.fresh() ? ServerData.latest() : null;
    spikes.addLast(new SpikeRecord(nowMillis, workMs, medianMs, framePhase.clone(), frameCat.clone(),
        name(frameTopEntity), name(frameTopBE), name(frameTopEntityTick), name(frameTopBETick),
        name(frameTopPacket), framePackets, frameVisibleEntities, rebuilds, frameBlockUpdates, gcMs,
        alloc, pos.getX(), pos.getY(), pos.getZ(), sr == null ? -1 : sr.maxMspt()));
    while (spikes.size() > MAX_SPIKES) spikes.removeFirst();
  }

  private static String name(HeavyHitter h) {
    return h.candidate() == null ? "" : Names.of(h.candidate());
  }

  private static void flushWindow(Minecraft mc, long nowMillis) {
    // Fold this window's chunk builds into the chunk-heat map.
    Long2ObjectOpenHashMap<long[]> builds = ChunkBuilds.drain();
    long rebuildNs = 0;
    int rebuildCount = 0;
    for (Long2ObjectMap.Entry<long[]> e : builds.long2ObjectEntrySet()) {
      long[] v = e.getValue();
      heat.add(ClientCat.HEAT_REBUILD, ChunkPos.getX(e.getLongKey()), ChunkPos.getZ(e.getLongKey()),
          null, v[1], (int) v[0]);
      rebuildNs += v[1];
      rebuildCount += (int) v[0];
    }

    String dim = mc.level == null ? "" : Names.shorten(mc.level.dimension().identifier().toString());
    // Built before heat.clear() below, which wipes the map for the next window.
    List<ChunkEntry> chunks = heat.toEntries(dim, ClientWindow.TOP_CHUNKS, ClientCat.HEAT_BLOCK_UPDATES,
        ClientWindow.NS_PER_BLOCK_UPDATE);

    Runtime rt = Runtime.getRuntime();
    ClientWindow w = new ClientWindow(nowMillis, nowMillis - windowStartMillis, windowFrameMs.size(),
        windowFrameMs.toFloatArray(), windowPhase.clone(), windowCat.clone(),
        entityRender.toEntries(ClientWindow.TOP), blockEntityRender.toEntries(ClientWindow.TOP),
        entityTick.toEntries(ClientWindow.TOP), blockEntityTick.toEntries(ClientWindow.TOP),
        particleSpawns.toEntries(ClientWindow.TOP), packets.toEntries(ClientWindow.TOP),
        churnBlocks.toEntries(ClientWindow.TOP), chunks, windowVisibleEntities,
        windowVisibleBEs, particleCount, rebuildCount, rebuildNs, windowBlockUpdates,
        windowLightUpdates, windowAlloc, windowGcMs, windowGcCount, rt.totalMemory() - rt.freeMemory(),
        rt.maxMemory(), windowDetailed);
    // Published volatile so other threads see a fully built window.
    lastWindow = w;
    history.addLast(w);
    while (history.size() > HISTORY_SECONDS) history.removeFirst();

    windowStartMillis = nowMillis;
    windowFrameMs.clear();
    Arrays.fill(windowPhase, 0);
    Arrays.fill(windowCat, 0);
    entityRender.clear();
    blockEntityRender.clear();
    entityTick.clear();
    blockEntityTick.clear();
    particleSpawns.clear();
    packets.clear();
    churnBlocks.clear();
    heat.clear();
    // frameRebuild and particleCount are not window totals, so they are not reset here.
    windowVisibleEntities = windowVisibleBEs = windowAlloc = 0;
    windowBlockUpdates = windowLightUpdates = windowGcCount = 0;
    windowGcMs = 0;
    windowDetailed = false;
  }

  // --- event hooks ---

  /** Entity state extraction. */
  public static void entityExtract(Entity e, long ns) {
    frameCat[ClientCat.ENTITY_RENDER.ordinal()] += ns;
    frameVisibleEntities++;
    frameTopEntity.add(e.getType(), ns);
    entityRender.add(e.getType(), ns);
    BlockPos p = e.blockPosition();
    // Shifting by 4 turns block coordinates into chunk coordinates, e.g. x=-1 -> chunk -1, x=35 ->
    // chunk 2.
    heat.add(ClientCat.HEAT_ENTITY_RENDER, p.getX() >> 4, p.getZ() >> 4, e.getType(), ns);
  }

  /**
   * Entity submission, typed from the render state. States without a type only count toward the
   * category total; heat accrues at the state's position (floor -> chunk).
   */
  public static void entitySubmit(EntityRenderState s, long ns) {
    frameCat[ClientCat.ENTITY_RENDER.ordinal()] += ns;
    // Time is still charged to the category even when the state has no type.
    if (s.entityType == null) return;
    frameTopEntity.add(s.entityType, ns);
    entityRender.addNs(s.entityType, ns);
    // Floor before the shift so negative fractional positions land in the right chunk: x=-0.5 ->
    // -1 -> chunk -1.
    heat.add(ClientCat.HEAT_ENTITY_RENDER, (int) Math.floor(s.x) >> 4,
        (int) Math.floor(s.z) >> 4, s.entityType, ns, 0);
  }

  public static void blockEntityExtract(BlockEntity be, long ns) {
    frameCat[ClientCat.BLOCK_ENTITY_RENDER.ordinal()] += ns;
    frameVisibleBEs++;
    frameTopBE.add(be.getType(), ns);
    blockEntityRender.add(be.getType(), ns);
    BlockPos p = be.getBlockPos();
    heat.add(ClientCat.HEAT_BE_RENDER, p.getX() >> 4, p.getZ() >> 4, be.getType(), ns);
  }

  /** Block entity submission. */
  public static void blockEntitySubmit(BlockEntityRenderState s, long ns) {
    frameCat[ClientCat.BLOCK_ENTITY_RENDER.ordinal()] += ns;
    if (s.blockEntityType == null) return;
    frameTopBE.add(s.blockEntityType, ns);
    blockEntityRender.addNs(s.blockEntityType, ns);
    // Without a position the time is kept in the totals but has no chunk to go to.
    if (s.blockPos != null) {
      heat.add(ClientCat.HEAT_BE_RENDER, s.blockPos.getX() >> 4, s.blockPos.getZ() >> 4,
          s.blockEntityType, ns, 0);
    }
  }

  public static void entityTick(Entity e, long ns) {
    frameCat[ClientCat.ENTITY_TICK.ordinal()] += ns;
    frameTopEntityTick.add(e.getType(), ns);
    entityTick.add(e.getType(), ns);
    BlockPos p = e.blockPosition();
    heat.add(ClientCat.HEAT_ENTITY_TICK, p.getX() >> 4, p.getZ() >> 4, e.getType(), ns);
  }

  public static void blockEntityTick(BlockEntity be, long ns) {
    frameCat[ClientCat.BLOCK_ENTITY_TICK.ordinal()] += ns;
    frameTopBETick.add(be.getType(), ns);
    blockEntityTick.add(be.getType(), ns);
    BlockPos p = be.getBlockPos();
    heat.add(ClientCat.HEAT_BE_TICK, p.getX() >> 4, p.getZ() >> 4, be.getType(), ns);
  }

  /** Particle engine timing. */
  public static void particles(long ns) {
    frameCat[ClientCat.PARTICLES.ordinal()] += ns;
  }

  /** Counts one particle spawn by type; not timed. */
  public static void particleSpawn(ParticleType<?> type) {
    // Spawns count toward the window tally only, not the current frame.
    particleSpawns.addCount(type, 1);
  }

  /** Packet handling time by packet type. */
  public static void packet(Object typeId, long ns) {
    frameCat[ClientCat.PACKETS.ordinal()] += ns;
    framePackets++;
    frameTopPacket.add(typeId, ns);
    packets.add(typeId, ns);
  }

  /** Counts a block update per window (total + types) and in the chunk-heat map. */
  public static void blockUpdate(BlockPos pos, Block block) {
    frameBlockUpdates++;
    windowBlockUpdates++;
    churnBlocks.addCount(block, 1);
    heat.add(ClientCat.HEAT_BLOCK_UPDATES, pos.getX() >> 4, pos.getZ() >> 4, block, 0, 1);
  }

  /** Counts a light update for the given chunk. */
  public static void lightUpdate(int chunkX, int chunkZ) {
    windowLightUpdates++;
    // Pure count: zero time and one event.
    heat.add(ClientCat.HEAT_LIGHT_UPDATES, chunkX, chunkZ, null, 0, 1);
  }

  // --- queries ---

  public static float medianMs() {
    return medianMs;
  }

  /** Windows recorded within the last {@code millis}, oldest first. */
  public static List<ClientWindow> since(long millis) {
    // Walks newest to oldest and stops at the first window older than the cutoff, since history is
    // time-ordered.
    long cutoff = System.currentTimeMillis() - millis;
    List<ClientWindow> out = new ArrayList<>();
    Iterator<ClientWindow> it = history.descendingIterator();
    while (it.hasNext()) {
      ClientWindow w = it.next();
      if (w.timeMillis() < cutoff) break;
      // Insert at the front so the result ends up oldest first.
      out.addFirst(w);
    }
    return out;
  }

  public static List<SpikeRecord> spikes(long sinceMillis) {
    long cutoff = System.currentTimeMillis() - sinceMillis;
    List<SpikeRecord> out = new ArrayList<>();
    for (SpikeRecord s : spikes) if (s.timeMillis() >= cutoff) out.add(s);
    return out;
  }

  public static int spikesInLast(long millis) {
    long cutoff = System.currentTimeMillis() - millis;
    int n = 0;
    Iterator<SpikeRecord> it = spikes.descendingIterator();
    while (it.hasNext() && it.next().timeMillis() >= cutoff) n++;
    return n;
  }

  public static void reset() {
    history.clear();
    spikes.clear();
    frames.clear();
    recentPos = 0;
    recentCount = 0;
    medianMs = 0;
    lastWindow = ClientWindow.empty();
    // Suppresses spikes for 2 s after a reset; the current window's accumulators are left as they
    // are.
    quietUntilMillis = System.currentTimeMillis() + 2000;
  }
}
