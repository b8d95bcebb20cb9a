package com.dorranex.lagdiag.client.profile;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.ChunkPos;

/**
 * Chunk-build times measured on Sodium's worker threads. Workers contribute here; the game thread
 * drains once per window into the chunk-heat map.
 */
public final class ChunkBuilds {
  private ChunkBuilds() {}

  /** x, z packed as ChunkPos keys, folded across all y. */
  private static Long2ObjectOpenHashMap<long[]> perChunk = new Long2ObjectOpenHashMap<>();
  private static final AtomicInteger total = new AtomicInteger();

  /**
   * Called from worker threads; the counter is atomic and the map is only touched under the class
   * lock.
   */
  public static void record(int sectionX, int sectionY, int sectionZ, long ns) {
    // Counted before taking the lock so total() never waits on a drain.
    total.incrementAndGet();
    // Only x and z form the key, so all vertical sections of one column share an entry.
    long key = ChunkPos.pack(sectionX, sectionZ);
    synchronized (ChunkBuilds.class) {
      long[] v = perChunk.get(key);
      // Fields are [count, totalNs, lastSectionY]; y just reflects the latest section seen.
      if (v == null) perChunk.put(key, v = new long[]{0, 0, sectionY});
      v[0]++;
      v[1] += ns;
      v[2] = sectionY;
    }
  }

  public static int total() {
    return total.get();
  }

  /** Drain accumulated builds as (packedChunkPos -> [count, totalNs, lastSectionY]), then reset. */
  public static Long2ObjectOpenHashMap<long[]> drain() {
    synchronized (ChunkBuilds.class) {
      // Swapping the map instead of clearing hands the caller a map no worker will touch again.
      Long2ObjectOpenHashMap<long[]> out = perChunk;
      perChunk = new Long2ObjectOpenHashMap<>();
      return out;
    }
  }
}
