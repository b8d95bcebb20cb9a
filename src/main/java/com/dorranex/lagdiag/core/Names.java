package com.dorranex.lagdiag.core;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/**
 * Turns the raw keys collected by the profilers into readable ids.
 */
public final class Names {
    private Names() {}

    /** Readable id for any stat key: registry id (minecraft:stone → "stone"), otherwise the
     *  simple class name for classes, or toString. */
    public static String of(Object key) {
        // A null key gives "?" rather than an exception.
        if (key == null) return "?";
        Identifier id = null;
        // The branches are tried in order and the first matching type supplies the id.
        if (key instanceof EntityType<?> t) id = BuiltInRegistries.ENTITY_TYPE.getKey(t);
        else if (key instanceof BlockEntityType<?> t) id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(t);
        else if (key instanceof Block block) id = BuiltInRegistries.BLOCK.getKey(block);
        else if (key instanceof Fluid fluid) id = BuiltInRegistries.FLUID.getKey(fluid);
        else if (key instanceof ParticleType<?> p) id = BuiltInRegistries.PARTICLE_TYPE.getKey(p);
        else if (key instanceof Identifier rl) id = rl;
        else if (key instanceof PacketType<?> pt) id = pt.id();
        // Any registry or packet id is shortened; a key with no id falls back to its class name,
        // then to toString.
        if (id != null) return shorten(id.toString());
        if (key instanceof Class<?> c) return c.getSimpleName();
        return key.toString();
    }

    /** Drop the implicit minecraft: namespace from an id string; other namespaces stay. */
    public static String shorten(String id) {
        // 10 is the length of "minecraft:", so "minecraft:stone" becomes "stone".
        return id.startsWith("minecraft:") ? id.substring(10) : id;
    }
}
