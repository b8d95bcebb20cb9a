// Stand-in for Minecraft 26.2's Options: vsync, render distance and the frame rate limit.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(false);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(60);

    public OptionInstance<Boolean> enableVsync() {
        return enableVsync;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    /**
     * Ignores any server view distance, which the real method uses as a cap.
     */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }
}
