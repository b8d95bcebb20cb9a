/*
 * Measures server tick time, splits it into categories and per-source totals, and publishes the
 * results in 20-tick windows. tickStart clears the per-tick scratch and latches whether this tick
 * is detailed; the event hooks then add nanoseconds to per-tick counters, per-type TypeStats,
 * per-dimension ChunkHeat maps and per-tick trackers; tickEnd turns the tick into category times,
 * checks it for a spike against a rolling median and, once a window is full, calls flushWindow.
 * flushWindow builds a ServerReport, clears the window state, appends to a bounded history, sends
 * the report to subscribers and fires captures that are due. updateActive sets Profiling.server
 * from the subscriber set and the capture deadline, and tickStart reads it at the start of the
 * next tick.
 */
package com.dorranex.lagdiag.server;

import com.dorranex.lagdiag.LagDiag;
import com.dorranex.lagdiag.core.ChunkHeat;
import com.dorranex.lagdiag.core.HeavyHitter;
import com.dorranex.lagdiag.core.Names;
import com.dorranex.lagdiag.core.Profiling;
import com.dorranex.lagdiag.core.TypeStats;
import com.dorranex.lagdiag.net.ServerReportPayload;
import com.dorranex.lagdiag.net.StatusPayload;
import com.dorranex.lagdiag.report.ChunkEntry;
import com.dorranex.lagdiag.report.Entry;
import com.dorranex.lagdiag.report.ServerCat;
import com.dorranex.lagdiag.report.ServerReport;
import com.dorranex.lagdiag.report.SpikeTick;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Server-side tick profiler. Collects tick time per category in windows of 20 ticks, keeps a
 * history of closed windows, sends each window to subscribed players and answers timed captures.
 *
 * <p><b>Server thread only.</b> All state lives in plain static fields.
 */
public final class ServerProfiler {

	/**
	 * A capture of N seconds merges the last N closed windows, and spike checks wait until this
	 * many ticks are in the median buffer.
	 */
	private static final int WINDOW_TICKS = 20;
	/**
	 * recent() can merge at most this many windows, so the longest 120-second command capture
	 * fits.
	 */
	private static final int HISTORY = 300; // number of closed windows kept

	/** Number of recent ticks the rolling median is taken over. */
	private static final int MEDIAN_WINDOW = 100;

	// ---- per-tick scratch ----

	private static long tickStart;
	/**
	 * Nanoseconds the hooks add during the current tick; tickStart zeroes them and tickEnd reads
	 * them.
	 */
	private static long entNs;
	private static long beNs;
	private static long randomNs;
	private static long schedNs;
	private static long neighborNs;
	/** Time inside the chunk cache tick; includes {@link #tickChunkNs}. */
	private static long chunkCacheNs;
	/** Time inside chunk ticking; includes random ticks. */
	private static long tickChunkNs;

	/**
	 * One tracker per heat category, reset every tick, used only to name the heaviest source of a
	 * spike.
	 */
	private static final HeavyHitter[] tickTop = new HeavyHitter[ServerCat.HEAT_CATS];
	/**
	 * Per-category heat time for the tick; spikeTopName uses it to choose which tracker's
	 * candidate to report.
	 */
	private static final long[] tickHeatNs = new long[ServerCat.HEAT_CATS];
	/**
	 * Packed chunk key of the tick's hottest chunk; a null dimension means no chunk has been seen
	 * this tick, and tickTopChunkW is its remaining vote weight.
	 */
	private static long tickTopChunk = Long.MIN_VALUE;
	private static ResourceKey<Level> tickTopChunkDim;
	private static long tickTopChunkW;
	private static boolean tickDetailed;

	// ---- accumulators ----

	private static final TypeStats entities = new TypeStats();
	private static final TypeStats blockEntities = new TypeStats();
	private static final TypeStats randomTicks = new TypeStats();
	private static final TypeStats scheduledTicks = new TypeStats();
	private static final TypeStats neighborUpdates = new TypeStats();
	/**
	 * The last dimension and its ChunkHeat are compared by reference, so a different key instance
	 * only costs a map lookup.
	 */
	private static final Map<ResourceKey<Level>, ChunkHeat> heat = new HashMap<>();
	private static ResourceKey<Level> lastDim; // locality: consecutive events usually stay in one level
	private static ChunkHeat lastHeat;

	private static final long[] windowCat = new long[ServerCat.VALUES.length];
	/**
	 * One tick duration in microseconds per tick; its size decides when the window is flushed.
	 */
	private static final IntArrayList windowMicros = new IntArrayList();
	private static final List<SpikeTick> windowSpikes = new ArrayList<>();
	/**
	 * Set when any tick in the window was detailed, so a window that mixes both kinds still gets
	 * the loaded-entity scan.
	 */
	private static boolean windowDetailed;
	/** Rolling median cache. */
	private static final int[] recent = new int[MEDIAN_WINDOW];
	/**
	 * recentPos is the next slot to write, recentCount grows to MEDIAN_WINDOW and stays there, and
	 * cachedMedian is refreshed every 10 ticks.
	 */
	private static int recentCount;
	private static int recentPos;
	private static int cachedMedian;

	private static final ArrayDeque<ServerReport> history = new ArrayDeque<>();
	private static final Set<UUID> subscribers = new HashSet<>();
	private static long captureUntil;
	private static final List<PendingCapture> pending = new ArrayList<>();

	/**
	 * dueMillis is wall-clock time; seconds is the number of windows to merge for the callback.
	 */
	private record PendingCapture(long dueMillis, int seconds, Consumer<ServerReport> callback) {}

	static {
		for (int i = 0; i < tickTop.length; i++) {
			tickTop[i] = new HeavyHitter();
		}
	}

	private ServerProfiler() {}

	// ---- tick boundaries ----

	public static void tickStart() {
		tickStart = System.nanoTime();
		// Capture the profiling state once so the whole tick's counters remain consistent.
		tickDetailed = Profiling.server;
		chunkCacheNs = 0L;
		tickChunkNs = 0L;
		neighborNs = 0L;
		schedNs = 0L;
		randomNs = 0L;
		beNs = 0L;
		entNs = 0L;
		Arrays.fill(tickHeatNs, 0L);
		for (var h : tickTop) {
			h.reset();
		}
		tickTopChunk = Long.MIN_VALUE;
		tickTopChunkDim = null;
		tickTopChunkW = 0L;
	}

	public static void tickEnd(MinecraftServer server) {
		if (tickStart == 0L) {
			// No tick has started since the last reset.
			return;
		}
		long tickNs = System.nanoTime() - tickStart;
		// The clamp keeps a very long tick from overflowing the int.
		int micros = (int) Math.min(Integer.MAX_VALUE, tickNs / 1000L);

		// A fresh array is needed each tick because a spike keeps a reference to it.
		long[] cat = new long[ServerCat.VALUES.length];
		if (tickDetailed) {
			cat[ServerCat.ENTITIES.ordinal()] = entNs;
			cat[ServerCat.BLOCK_ENTITIES.ordinal()] = beNs;
			cat[ServerCat.RANDOM_TICKS.ordinal()] = randomNs;
			cat[ServerCat.SCHEDULED_TICKS.ordinal()] = schedNs;
			// Timings nest: chunk ticking includes random ticks, and the chunk cache includes
			// chunk ticking. With a 40 ms tick, cache 12, chunk 8, random 3, entities 15, block
			// entities 5 and scheduled 2, this gives chunk tick 5, chunk system 4 and other
			// 40-15-5-2-12 = 6; max(0, …) clamps any negative result.
			cat[ServerCat.CHUNK_TICK.ordinal()] = Math.max(0L, tickChunkNs - randomNs);
			cat[ServerCat.CHUNK_SYSTEM.ordinal()] = Math.max(0L, chunkCacheNs - tickChunkNs);
			cat[ServerCat.OTHER.ordinal()] = Math.max(0L, tickNs - entNs - beNs - schedNs - chunkCacheNs);
			// Neighbor time is not part of the OTHER subtraction, so the categories can add up to
			// more than the tick.
			cat[ServerCat.NEIGHBOR_UPDATES.ordinal()] = neighborNs;
		} else {
			// Without detail the hooks' counters are not used and the whole tick counts as OTHER.
			cat[ServerCat.OTHER.ordinal()] = tickNs;
		}
		for (int i = 0; i < cat.length; i++) {
			windowCat[i] += cat[i];
		}
		windowMicros.add(micros);
		windowDetailed |= tickDetailed;

		// Use the median cached before this tick so a spike does not inflate its own baseline.
		int median = cachedMedian;
		// A tick is a spike above 50 ms, or above three times the median and 15 ms. With a median
		// of 8,000 µs, a 26,000 µs tick qualifies; with a median of 4,000 µs, a 14,000 µs tick
		// does not, because it is under 15 ms.
		if (recentCount >= WINDOW_TICKS
				&& (micros > 50_000 || (micros > median * 3 && micros > 15_000))) {
			windowSpikes.add(new SpikeTick(System.currentTimeMillis(), micros, cat,
					spikeTopName(cat), spikeTopChunk()));
		}

		recent[recentPos] = micros;
		recentPos = (recentPos + 1) % MEDIAN_WINDOW;
		if (recentCount < MEDIAN_WINDOW) {
			recentCount++;
		}
		// Runs when recentPos lands on a multiple of 10; only the first recentCount slots are
		// sorted, which are the filled ones while the buffer fills, and for 100 values the median
		// taken is index 50.
		if (recentPos % 10 == 0) {
			int[] copy = Arrays.copyOf(recent, recentCount);
			Arrays.sort(copy);
			cachedMedian = copy[copy.length / 2];
		}

		if (windowMicros.size() >= WINDOW_TICKS) {
			flushWindow(server);
		}
	}

	// ---- events (hot path) ----

	public static void entityTick(Entity e, long ns) {
		entNs += ns;
		entities.add(e.getType(), ns);
		BlockPos p = e.blockPosition();
		// The arithmetic shift floors negative coordinates to their chunk, so block x = -1 lands
		// in chunk -1.
		heat(e.level(), ServerCat.HEAT_ENTITY, p.getX() >> 4, p.getZ() >> 4, e.getType(), ns);
	}

	public static void blockEntityTick(BlockEntity be, long ns) {
		beNs += ns;
		blockEntities.add(be.getType(), ns);
		BlockPos p = be.getBlockPos();
		Level level = be.getLevel();
		// A block entity with no level still counts in the totals but adds no chunk heat.
		if (level != null) {
			heat(level, ServerCat.HEAT_BLOCK_ENTITY, p.getX() >> 4, p.getZ() >> 4, be.getType(), ns);
		}
	}

	public static void randomTick(ServerLevel level, BlockPos pos, Object block, long ns) {
		randomNs += ns;
		randomTicks.add(block, ns);
		heat(level, ServerCat.HEAT_RANDOM, pos.getX() >> 4, pos.getZ() >> 4, block, ns);
	}

	public static void scheduledTick(ServerLevel level, BlockPos pos, Object blockOrFluid, long ns) {
		schedNs += ns;
		scheduledTicks.add(blockOrFluid, ns);
		heat(level, ServerCat.HEAT_SCHEDULED, pos.getX() >> 4, pos.getZ() >> 4, blockOrFluid, ns);
	}

	public static void neighborUpdate(Level level, BlockPos pos, Object block, long ns) {
		neighborNs += ns;
		neighborUpdates.add(block, ns);
		heat(level, ServerCat.HEAT_NEIGHBOR, pos.getX() >> 4, pos.getZ() >> 4, block, ns);
	}

	/**
	 * Chunk and chunk-cache times only feed the category subtraction in tickEnd; they have no
	 * per-type or per-chunk record.
	 */
	public static void chunkTick(long ns) {
		tickChunkNs += ns;
	}

	public static void chunkCacheTick(long ns) {
		chunkCacheNs += ns;
	}

	private static void heat(Level level, int cat, int cx, int cz, Object type, long ns) {
		ResourceKey<Level> dim = level.dimension();
		ChunkHeat h;
		if (dim == lastDim) {
			h = lastHeat;
		} else {
			h = heat.computeIfAbsent(dim, k -> new ChunkHeat(ServerCat.HEAT_CATS));
			lastDim = dim;
			lastHeat = h;
		}
		h.add(cat, cx, cz, type, ns);
		// Per-tick heaviest source per category, used to describe spike ticks.
		tickTop[cat].add(type, ns);
		tickHeatNs[cat] += ns;
		// Neighbor updates still reach ChunkHeat and their tracker but do not vote for the tick's
		// hottest chunk.
		if (cat != ServerCat.HEAT_NEIGHBOR) {
			trackTopChunk(dim, cx, cz, ns);
		}
	}

	/** Misra-Gries style single-slot tracker for the hottest chunk within one tick. */
	private static void trackTopChunk(ResourceKey<Level> dim, int cx, int cz, long ns) {
		// cz is masked so its sign bits do not overwrite cx in the high half; cx = 1, cz = -1
		// packs to 0x00000001FFFFFFFF.
		long key = ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
		// The same chunk adds its time; another chunk wears the holder's weight down, and if its
		// time exceeds what remains it takes the slot with the surplus. Holder weight 5 against an
		// event of 3 leaves 2; an event of 4 then takes over with 2. A chunk holding more than
		// half of the tick's voted time ends up in the slot.
		if (key == tickTopChunk && dim == tickTopChunkDim) {
			tickTopChunkW += ns;
		} else if (tickTopChunkW >= ns) {
			tickTopChunkW -= ns;
		} else {
			tickTopChunk = key;
			tickTopChunkDim = dim;
			tickTopChunkW = ns - tickTopChunkW;
		}
	}

	private static String spikeTopName(long[] cat) {
		if (!tickDetailed) {
			return "";
		}
		// Takes the heat category with the largest tick total among indices below HEAT_NEIGHBOR;
		// ties keep the lower index, and zero totals leave best at -1.
		int best = -1;
		long bestNs = 0L;
		for (int i = 0; i < ServerCat.HEAT_NEIGHBOR; i++) { // neighbor updates are left out
			if (tickHeatNs[i] > bestNs) {
				bestNs = tickHeatNs[i];
				best = i;
			}
		}
		if (best < 0 || tickTop[best].candidate() == null) {
			return "";
		}
		return Names.of(tickTop[best].candidate()) + " (" + ServerCat.HEAT_LABELS[best].toLowerCase() + ")";
	}

	private static String spikeTopChunk() {
		if (tickTopChunkDim == null) {
			return "";
		}
		// The shift recovers cx and the int cast keeps the low 32 bits, cz; each chunk is shown by
		// its centre block, so cx = -2 shows as -24.
		int cx = (int) (tickTopChunk >> 32);
		int cz = (int) tickTopChunk;
		return ((cx << 4) + 8) + ", " + ((cz << 4) + 8) + " in " + Names.shorten(tickTopChunkDim.identifier().toString());
	}

	// ---- window flush (server thread) ----

	private static void flushWindow(MinecraftServer server) {
		// Read before the resets below clear it.
		boolean detailed = windowDetailed;
		List<ChunkEntry> chunks = new ArrayList<>();
		for (var e : heat.entrySet()) {
			if (!e.getValue().isEmpty()) {
				// Each dimension contributes up to TOP_CHUNKS entries; after the sort by total
				// time the combined list is cut back to TOP_CHUNKS.
				chunks.addAll(e.getValue().toEntries(Names.shorten(e.getKey().identifier().toString()), ServerReport.TOP_CHUNKS, -1, 0L));
			}
		}
		chunks.sort((a, b) -> Long.compare(b.totalNs(), a.totalNs()));
		if (chunks.size() > ServerReport.TOP_CHUNKS) {
			chunks = new ArrayList<>(chunks.subList(0, ServerReport.TOP_CHUNKS));
		}

		int loadedChunks = 0;
		int entityCount = 0;
		List<Entry> loaded = List.of();
		if (detailed) {
			// Counting loaded chunks and entities needs a full scan, so it runs only for detailed windows.
			TypeStats loadedTypes = new TypeStats();
			for (ServerLevel level : server.getAllLevels()) {
				loadedChunks += level.getChunkSource().getLoadedChunksCount();
				for (Entity e : level.getAllEntities()) {
					loadedTypes.addCount(e.getType(), 1);
					entityCount++;
				}
			}
			loaded = loadedTypes.toEntries(0);
			loaded.sort((a, b) -> Integer.compare(b.count(), a.count())); // by count, not time
			if (loaded.size() > ServerReport.TOP) {
				loaded = new ArrayList<>(loaded.subList(0, ServerReport.TOP));
			}
		}

		// windowCat is cloned and the spikes copied into a new list before the clears below empty
		// the originals.
		ServerReport report = new ServerReport(System.currentTimeMillis(), windowMicros.size(),
				windowMicros.toIntArray(), windowCat.clone(),
				entities.toEntries(ServerReport.TOP), blockEntities.toEntries(ServerReport.TOP),
				randomTicks.toEntries(ServerReport.TOP), scheduledTicks.toEntries(ServerReport.TOP),
				neighborUpdates.toEntries(ServerReport.TOP), loaded,
				chunks, new ArrayList<>(windowSpikes),
				loadedChunks, server.getPlayerCount(), entityCount, detailed);

		// Reset accumulators for the next window.
		entities.clear();
		blockEntities.clear();
		randomTicks.clear();
		scheduledTicks.clear();
		neighborUpdates.clear();
		heat.clear();
		// The cached ChunkHeat belongs to the cleared map, so it must be dropped or the next event
		// would write into an orphaned object.
		lastDim = null;
		lastHeat = null;
		Arrays.fill(windowCat, 0L);
		windowMicros.clear();
		windowSpikes.clear();
		windowDetailed = false;

		history.addLast(report);
		while (history.size() > HISTORY) {
			history.removeFirst();
		}

		if (!subscribers.isEmpty()) {
			ServerReportPayload payload = new ServerReportPayload(report);
			// Iterates a copy because offline players are removed inside the loop; players whose
			// client cannot receive the payload stay subscribed but get nothing.
			for (UUID id : new ArrayList<>(subscribers)) {
				ServerPlayer player = server.getPlayerList().getPlayer(id);
				if (player == null) {
					subscribers.remove(id);
				} else if (ServerPlayNetworking.canSend(player, ServerReportPayload.TYPE)) {
					ServerPlayNetworking.send(player, payload);
				}
			}
		}

		long now = System.currentTimeMillis();
		// Walks backwards so remove(i) never shifts an unvisited capture; each due callback gets
		// recent(seconds), which already includes the window just added.
		for (int i = pending.size() - 1; i >= 0; i--) {
			PendingCapture p = pending.get(i);
			if (now >= p.dueMillis) {
				pending.remove(i);
				p.callback.accept(recent(p.seconds));
			}
		}
		// Called after due captures are removed, so an elapsed deadline with no subscribers turns
		// detailed profiling off from the next tick.
		updateActive();
	}

	/** The last {@code seconds} closed windows, merged. */
	public static ServerReport recent(int seconds) {
		List<ServerReport> list = new ArrayList<>();
		Iterator<ServerReport> it = history.descendingIterator();
		// Walks newest to oldest and prepends, so the list ends up in time order; with a short
		// history fewer windows are merged, and zero seconds merges an empty list.
		while (it.hasNext() && list.size() < seconds) {
			list.addFirst(it.next());
		}
		return ServerReport.merge(list);
	}

	/**
	 * Keeps detailed profiling on for at least the next {@code seconds} seconds. Once that time
	 * has passed, the callback fires on the server thread at the next window flush, with the
	 * last {@code seconds} windows merged.
	 */
	public static void capture(int seconds, Consumer<ServerReport> callback) {
		long now = System.currentTimeMillis();
		// The deadline only ever grows, so a short capture cannot cut off a longer one. A
		// 10-second capture started at time t keeps profiling on until t + 10.5 s, and its
		// callback becomes due at t + 10.2 s and fires at the first flush after that.
		captureUntil = Math.max(captureUntil, now + seconds * 1000L + 500L);
		// The extra slack keeps the final second of data from sitting in a closing window.
		pending.add(new PendingCapture(now + seconds * 1000L + 200L, seconds, callback));
		updateActive();
	}

	public static boolean canUse(ServerPlayer player) {
		var server = player.level().getServer();
		// A server that is not dedicated always allows access; otherwise, including when no server
		// is found, the config flag or gamemaster permission decides.
		if (server != null && !server.isDedicatedServer()) {
			return true;
		}
		return ServerConfig.allowNonOps
				|| player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
	}

	/**
	 * Unsubscribing needs no permission check; a subscribe request always gets a status reply,
	 * positive or refused.
	 */
	public static void setSubscribed(ServerPlayer player, boolean subscribe) {
		if (!subscribe) {
			subscribers.remove(player.getUUID());
		} else if (canUse(player)) {
			subscribers.add(player.getUUID());
			ServerPlayNetworking.send(player, new StatusPayload(true, "Receiving server data"));
			LagDiag.LOG.info("{} started receiving lag diagnostics", player.getName().getString());
		} else {
			ServerPlayNetworking.send(player, new StatusPayload(false,
					"Server data needs operator permission (or allowNonOps=true in config/lagdiag-server.properties)"));
		}
		updateActive();
	}

	public static void playerLeft(ServerPlayer player) {
		subscribers.remove(player.getUUID());
		updateActive();
	}

	private static void updateActive() {
		// Takes effect from the next tickStart, which latches this flag for the whole tick.
		Profiling.server = !subscribers.isEmpty() || System.currentTimeMillis() < captureUntil;
	}

	public static void reset() {
		subscribers.clear();
		pending.clear();
		history.clear();
		captureUntil = 0L;
		// With tickStart at zero, tickEnd ignores calls until the next tickStart, which also
		// clears the per-tick scratch. The median slots keep old values, but with recentPos and
		// recentCount at zero each slot is rewritten before it is sorted again.
		tickStart = 0L;
		cachedMedian = 0;
		recentPos = 0;
		recentCount = 0;
		entities.clear();
		blockEntities.clear();
		randomTicks.clear();
		scheduledTicks.clear();
		neighborUpdates.clear();
		heat.clear();
		lastDim = null;
		lastHeat = null;
		Arrays.fill(windowCat, 0L);
		windowMicros.clear();
		windowSpikes.clear();
		windowDetailed = false;
		Profiling.server = false;
	}
}
