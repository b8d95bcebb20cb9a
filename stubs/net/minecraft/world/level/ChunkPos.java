// Stand-in for Minecraft 26.2's ChunkPos: chunk coordinates packed into one long.
package net.minecraft.world.level;

public final class ChunkPos {
    private ChunkPos() {}

    public static long pack(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public static int getX(long packed) {
        return (int) packed;
    }

    public static int getZ(long packed) {
        return (int) (packed >>> 32);
    }
}
