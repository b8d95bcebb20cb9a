// Stand-in for Sodium's ChunkBuildContext (a worker's buffers; passed along).
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

public class ChunkBuildContext {
}
