// Stand-in for Sodium's RenderSection: a 16x16x16 section, by section coordinates.
package net.caffeinemc.mods.sodium.client.render.chunk;

public class RenderSection {
    private final int chunkX;
    private final int chunkY;
    private final int chunkZ;

    public RenderSection(int chunkX, int chunkY, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkY = chunkY;
        this.chunkZ = chunkZ;
    }

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkY() {
        return chunkY;
    }

    public int getChunkZ() {
        return chunkZ;
    }
}
