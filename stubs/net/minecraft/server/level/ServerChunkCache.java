// Stand-in for Minecraft 26.2's ServerChunkCache: its tick ticks every loaded chunk.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.world.level.chunk.LevelChunk;

import standin.game.Work;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public void tick(BooleanSupplier haveTime, boolean tickChunks) {
        Work.spin(level.getServer().takeSlowMicros());
        if (!tickChunks) return;
        // Fixed random tick speed 3; the game uses its game rule.
        for (LevelChunk chunk : List.copyOf(level.chunks())) level.tickChunk(chunk, 3);
    }

    public int getLoadedChunksCount() {
        return level.chunks().size();
    }
}
