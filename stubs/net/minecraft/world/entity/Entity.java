// Stand-in for Minecraft 26.2's Entity: its type, level and place, and the work it does (stand-in).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import standin.game.Work;

public class Entity {
    private final EntityType<?> type;
    private final int work;
    private Level level;
    private double x;
    private double y;
    private double z;

    public Entity(EntityType<?> type, Level level, int work) {
        this.type = type;
        this.level = level;
        this.work = work;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void tick() {
        Work.spin(work);
    }

    /** Microseconds of work per tick, extraction and submission. */
    public int work() {
        return work;
    }
}
