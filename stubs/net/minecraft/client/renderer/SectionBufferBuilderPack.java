// Stand-in for Minecraft 26.2's SectionBufferBuilderPack (passed along; the mod does not read it).
package net.minecraft.client.renderer;

public class SectionBufferBuilderPack {
}
