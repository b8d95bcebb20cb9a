/*
 * Takes a one-shot count of the client world: every entity in the level's render list and every
 * block entity in loaded chunks within a square around the player, tallied by type both overall
 * and per chunk. Per-chunk tallies live in a map keyed by packed chunk coordinates, then are
 * flattened into ChunkCount rows, sorted by total and cut to 60. The result replaces the static
 * last, where ReportExporter reads it for its scan section and json output.
 */
package com.dorranex.lagdiag.client;

import com.dorranex.lagdiag.core.TypeStats;
import com.dorranex.lagdiag.report.Entry;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Counts what currently exists in the loaded client world per chunk and type.
 */
public final class Scanner {
    /**
     * x and z are chunk coordinates; each top string is the most common type's name followed by
     * "×" and its count, or empty when the chunk has none of that kind.
     */
    public record ChunkCount(int x, int z, int entities, int blockEntities, String topEntity, String topBlockEntity) {
        public int total() { return entities + blockEntities; }
    }

    public record Result(long timeMillis, int entities, int blockEntities,
                         List<Entry> entityTypes, List<Entry> blockEntityTypes, List<ChunkCount> chunks) {}

    /** The last scan result sits here and ReportExporter picks it up. */
    public static Result last;

    private Scanner() {}

    /**
     * Entities are iterated in full (that is everything renderable). Block
     * entities are pulled only from chunks within render distance + 1 of the
     * player. Returns null when there is no level or player.
     */
    public static Result scan() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Without a level or player there is nothing to scan, and last keeps its previous value.
        if (level == null || mc.player == null) return null;

        TypeStats entityTypes = new TypeStats();
        TypeStats beTypes = new TypeStats();
        // Each value is a three-slot array: slot 0 an int[2] of {entities, block entities}, slot 1
        // entity type stats, slot 2 block entity type stats; both loops and the flattening step
        // rely on this layout.
        Long2ObjectOpenHashMap<Object[]> perChunk = new Long2ObjectOpenHashMap<>();
        int entities = 0;
        int bes = 0;

        for (Entity e : level.entitiesForRendering()) {
            entities++;
            entityTypes.addCount(e.getType(), 1);
            BlockPos p = e.blockPosition();
            // The arithmetic shift floors negative coordinates, so block x = -1 falls in chunk -1
            // and x = -17 in chunk -2.
            Object[] c = perChunk.computeIfAbsent(ChunkPos.pack(p.getX() >> 4, p.getZ() >> 4),
                    k -> new Object[]{new int[2], new TypeStats(), new TypeStats()});
            ((int[]) c[0])[0]++;
            ((TypeStats) c[1]).addCount(e.getType(), 1);
        }

        // The square reaches one chunk past render distance; with a distance of 12 the radius is
        // 13, so 27 × 27 = 729 chunk positions are checked.
        int radius = mc.options.getEffectiveRenderDistance() + 1;
        BlockPos center = mc.player.blockPosition();
        int pcx = center.getX() >> 4;
        int pcz = center.getZ() >> 4;
        for (int cx = pcx - radius; cx <= pcx + radius; cx++) {
            for (int cz = pcz - radius; cz <= pcz + radius; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                // Chunks that are not loaded come back null and are skipped, and chunks with no
                // block entities get no map entry from this loop.
                if (chunk == null) continue;
                Map<BlockPos, BlockEntity> map = chunk.getBlockEntities();
                if (map.isEmpty()) continue;
                Object[] c = perChunk.computeIfAbsent(ChunkPos.pack(cx, cz),
                        k -> new Object[]{new int[2], new TypeStats(), new TypeStats()});
                for (BlockEntity be : map.values()) {
                    bes++;
                    beTypes.addCount(be.getType(), 1);
                    ((int[]) c[0])[1]++;
                    ((TypeStats) c[2]).addCount(be.getType(), 1);
                }
            }
        }

        List<ChunkCount> chunks = new ArrayList<>();
        for (var e : perChunk.long2ObjectEntrySet()) {
            Object[] c = e.getValue();
            int[] counts = (int[]) c[0];
            // After sorting, the first entry of each list is the most common type in that chunk.
            List<Entry> te = byCount(((TypeStats) c[1]).toEntries(0));
            List<Entry> tb = byCount(((TypeStats) c[2]).toEntries(0));
            chunks.add(new ChunkCount(ChunkPos.getX(e.getLongKey()), ChunkPos.getZ(e.getLongKey()),
                    counts[0], counts[1],
                    te.isEmpty() ? "" : te.getFirst().name() + " \u00d7" + te.getFirst().count(),
                    tb.isEmpty() ? "" : tb.getFirst().name() + " \u00d7" + tb.getFirst().count()));
        }
        // Busiest chunks first by combined entity and block entity count; the sublist is copied so
        // the result holds an independent list of at most 60 rows.
        chunks.sort((a, b) -> Integer.compare(b.total(), a.total()));
        if (chunks.size() > 60) chunks = new ArrayList<>(chunks.subList(0, 60));

        // Every successful scan overwrites last and returns the same object.
        last = new Result(System.currentTimeMillis(), entities, bes,
                byCount(entityTypes.toEntries(0)), byCount(beTypes.toEntries(0)), chunks);
        return last;
    }

    /**
     * Sorts the given list in place by count, highest first, and returns that same list.
     */
    private static List<Entry> byCount(List<Entry> list) {
        list.sort((a, b) -> Integer.compare(b.count(), a.count()));
        return list;
    }
}
