/*
 * Times Sodium chunk mesh builds on the worker threads, but only while client profiling is on.
 * Each build's elapsed nanoseconds go to ChunkBuilds, keyed by the task's section coordinates. The
 * game thread later drains those times into the chunk-heat map when a one-second window closes.
 */
package com.dorranex.lagdiag.client.mixin.sodium;

import com.dorranex.lagdiag.client.profile.ChunkBuilds;
import com.dorranex.lagdiag.core.Profiling;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderTask;
import net.caffeinemc.mods.sodium.client.util.task.CancellationToken;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Times every Sodium chunk mesh build by wrapping execute() directly, and records the time against
 * the task's render section.
 */
@Mixin(value = ChunkBuilderMeshingTask.class, remap = false)
public abstract class SodiumMeshingTaskMixin {
  @WrapMethod(method = "execute(Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/ChunkBuildContext;Lnet/caffeinemc/mods/sodium/client/util/task/CancellationToken;)Lnet/caffeinemc/mods/sodium/client/render/chunk/compile/ChunkBuildOutput;")
  private ChunkBuildOutput lagdiag$execute(ChunkBuildContext buildContext, CancellationToken cancellationToken,
                                           Operation<ChunkBuildOutput> original) {
    // With profiling off, the build runs unwrapped, so workers skip both the clock reads and the
    // ChunkBuilds lock.
    if (!Profiling.client) return original.call(buildContext, cancellationToken);
    long t = System.nanoTime();
    // The time is recorded in finally, so a build that throws is still counted.
    try {
      return original.call(buildContext, cancellationToken);
    } finally {
      // Casting through Object lets the mixin reach the target's inherited getRenderSection, which
      // the mixin class itself does not declare.
      RenderSection section = ((ChunkBuilderTask) (Object) this).getRenderSection();
      // Besides the per-column time, record bumps the shared build total, which frameEnd subtracts
      // per frame to count rebuilds.
      ChunkBuilds.record(section.getChunkX(), section.getChunkY(), section.getChunkZ(),
          System.nanoTime() - t);
    }
  }
}
