// Stand-in for Minecraft 26.2's Gizmos: shapes added during a client tick are drawn in the frames after it.
// The stand-in game can list the gizmos of the last frame.
package net.minecraft.gizmos;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Gizmos {
    private static List<GizmoProperties> collecting = new ArrayList<>();
    private static List<GizmoProperties> lastTick = List.of();
    private static List<GizmoProperties> lastFrame = List.of();

    private Gizmos() {}

    public static final class GizmoProperties {
        private final String shape;
        private boolean alwaysOnTop;

        GizmoProperties(String shape) {
            this.shape = shape;
        }

        public GizmoProperties setAlwaysOnTop() {
            alwaysOnTop = true;
            return this;
        }

        @Override
        public String toString() {
            return shape + (alwaysOnTop ? " always on top" : "");
        }
    }

    public static GizmoProperties cuboid(AABB box, GizmoStyle style) {
        return add(String.format(java.util.Locale.ROOT, "box %.0f %.0f %.0f to %.0f %.0f %.0f color %08X width %.0f",
                box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ(), style.color(), style.width()));
    }

    public static GizmoProperties line(Vec3 from, Vec3 to, int color, float width) {
        return add(String.format(java.util.Locale.ROOT, "line %.1f %.0f %.1f to %.1f %.0f %.1f color %08X width %.0f",
                from.x(), from.y(), from.z(), to.x(), to.y(), to.z(), color, width));
    }

    private static GizmoProperties add(String shape) {
        GizmoProperties gizmo = new GizmoProperties(shape);
        collecting.add(gizmo);
        return gizmo;
    }

    public static void beginTick() {
        collecting = new ArrayList<>();
    }

    public static void endTick() {
        lastTick = collecting;
    }

    public static void drawFrame() {
        lastFrame = lastTick;
    }

    public static List<GizmoProperties> lastFrame() {
        return lastFrame;
    }
}
