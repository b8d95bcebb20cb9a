// Stand-in for Minecraft 26.2's ResourceKey: one shared key per id.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ResourceKey<T> {
    private static final Map<Identifier, ResourceKey<?>> KEYS = new ConcurrentHashMap<>();
    private final Identifier identifier;

    private ResourceKey(Identifier identifier) {
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(Identifier identifier) {
        return (ResourceKey<T>) KEYS.computeIfAbsent(identifier, ResourceKey::new);
    }

    public Identifier identifier() {
        return identifier;
    }
}
