// Stand-in for Minecraft 26.2's Registry: values and their ids, both ways.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

public final class Registry<T> {
    private final Map<Identifier, T> byId = new ConcurrentHashMap<>();
    private final Map<T, Identifier> ids = Collections.synchronizedMap(new IdentityHashMap<>());

    public Identifier getKey(T value) {
        return ids.get(value);
    }

    /** The value registered under this id, made on first use (the stand-in world names its types freely). */
    public synchronized T getOrCreate(Identifier id, Supplier<T> factory) {
        return byId.computeIfAbsent(id, k -> {
            T value = factory.get();
            ids.put(value, k);
            return value;
        });
    }
}
