// Stand-in for Minecraft 26.2's ModelFeatureRenderer (only its CrumblingOverlay type is named by the mod).
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    public record CrumblingOverlay() {
    }
}
