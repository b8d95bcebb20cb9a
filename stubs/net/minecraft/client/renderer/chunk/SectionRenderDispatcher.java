// Stand-in for Minecraft 26.2's SectionRenderDispatcher: a render section's compile task rebuilds its mesh.
package net.minecraft.client.renderer.chunk;

import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.core.BlockPos;

import standin.game.Work;

public class SectionRenderDispatcher {
    public class RenderSection {
        private final BlockPos origin;
        private final int work;

        public RenderSection(BlockPos origin, int work) {
            this.origin = origin;
            this.work = work;
        }

        public abstract class SectionTask {
            public BlockPos getRenderOrigin() {
                return origin;
            }

            public abstract SectionTaskResult doTask(SectionBufferBuilderPack buffers);

            /**
             * Has only SUCCESSFUL, unlike Minecraft, whose result also has CANCELLED for a task
             * stopped before it finished.
             */
            public enum SectionTaskResult { SUCCESSFUL }
        }

        public class CompileTask extends SectionTask {
            @Override
            public SectionTaskResult doTask(SectionBufferBuilderPack buffers) {
                Work.spin(work);
                return SectionTaskResult.SUCCESSFUL;
            }
        }
    }
}
