// Stand-in for Sodium's ChunkBuilderMeshingTask: builds a section's mesh.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildOutput;
import net.caffeinemc.mods.sodium.client.util.task.CancellationToken;

import standin.game.Work;

public class ChunkBuilderMeshingTask extends ChunkBuilderTask<ChunkBuildOutput> {
    private final int work;

    public ChunkBuilderMeshingTask(RenderSection render, int work) {
        super(render);
        this.work = work;
    }

    /**
     * Never checks the token and always returns output, whereas Sodium's task returns null once
     * cancelled.
     */
    @Override
    public ChunkBuildOutput execute(ChunkBuildContext buildContext, CancellationToken cancellationToken) {
        Work.spin(work);
        return new ChunkBuildOutput();
    }
}
