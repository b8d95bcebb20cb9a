/*
 * Each client tick, draws the chunk stored in LagDiagState.highlight until highlightUntil passes,
 * and skips it while the player is in a different dimension. The static broken flag latches after
 * the first rendering failure and stays set for the rest of the process.
 */
package com.dorranex.lagdiag.client;

import com.dorranex.lagdiag.LagDiag;
import com.dorranex.lagdiag.client.analysis.Finding;
import com.dorranex.lagdiag.core.Names;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the chunk a finding points at, as a box plus a vertical beacon line so
 * it is visible through walls. Only works through the gizmo system; if it ever
 * throws, highlighting disables itself for the session.
 */
public final class Highlighter {
    private static final int COLOR = 0xFFFF4D6D;
    private static boolean broken = false;

    private Highlighter() {}

    public static void tick() {
        Finding.Location loc = LagDiagState.highlight;
        if (loc == null || broken) return;
        // Expiry clears the shared highlight, so later ticks return at the null check.
        if (System.currentTimeMillis() > LagDiagState.highlightUntil) {
            LagDiagState.highlight = null;
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        // An empty dimension matches any dimension. Otherwise it must equal the shortened
        // identifier of the player's current level.
        if (!loc.dim().isEmpty() && !loc.dim().equals(Names.shorten(mc.level.dimension().identifier().toString()))) {
            return;
        }
        try {
            // Shifting a chunk coordinate left by 4 multiplies it by 16. For example, chunk -3
            // starts at block -48, and the box spans -48 to -32.
            double minX = loc.chunkX() << 4;
            double minZ = loc.chunkZ() << 4;
            BlockPos p = mc.player.blockPosition();
            // The box reaches at most 24 blocks above and below the player, clamped to the world's
            // limits. A player at Y 70 gets 46 to 94.
            double minY = Math.max(mc.level.getMinY(), p.getY() - 24);
            double maxY = Math.min(mc.level.getMaxY() + 1, p.getY() + 24);
            Gizmos.cuboid(new AABB(minX, minY, minZ, minX + 16, maxY, minZ + 16),
                    GizmoStyle.stroke(COLOR, 3f)).setAlwaysOnTop();
            // The line runs through the chunk centre across the full world height.
            Vec3 bottom = new Vec3(minX + 8, mc.level.getMinY(), minZ + 8);
            Vec3 top = new Vec3(minX + 8, mc.level.getMaxY() + 1, minZ + 8);
            Gizmos.line(bottom, top, COLOR, 4f).setAlwaysOnTop();
        } catch (RuntimeException e) {
            broken = true;
            LagDiag.LOG.warn("Chunk highlight disabled: gizmo rendering failed", e);
        }
    }
}
