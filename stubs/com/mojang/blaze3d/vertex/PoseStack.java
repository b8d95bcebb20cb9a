// Stand-in for Minecraft 26.2's PoseStack (passed along; the mod does not read it).
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
