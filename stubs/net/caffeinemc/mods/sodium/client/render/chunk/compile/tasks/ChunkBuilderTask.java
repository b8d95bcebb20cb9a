// Stand-in for Sodium's ChunkBuilderTask: work on one render section.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.ChunkBuildContext;
import net.caffeinemc.mods.sodium.client.util.task.CancellationToken;

public abstract class ChunkBuilderTask<OUTPUT> {
    protected final RenderSection render;

    protected ChunkBuilderTask(RenderSection render) {
        this.render = render;
    }

    public RenderSection getRenderSection() {
        return render;
    }

    public abstract OUTPUT execute(ChunkBuildContext context, CancellationToken cancellationToken);
}
