// Stand-in for Sodium's ChunkBuildOutput (a built mesh; passed along).
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

public class ChunkBuildOutput {
}
