package com.dorranex.lagdiag.client.profile;

/**
 * Client frame phases — what the main thread spent a frame on.
 * {@link #LIMITER} is idle time from the max-FPS setting rather than work.
 */
public enum Phase {
    /**
     * Colors are ARGB with full alpha in the top byte.
     */
    PACKETS("Packet handling", "Applying packets from the server (entity moves, block updates, chunks)", 0xFFF78C6C),
    TICK("Client tick", "Client world tick: entities, block entities, particles, sounds", 0xFF5AA9FF),
    TASKS("Queued tasks", "Work queued onto the main thread (chunk uploads, resource work)", 0xFF4FD1C5),
    EXTRACT("Extract (CPU)", "Collecting what to draw: visible entities, block entities, particles, HUD", 0xFFFFB347),
    RENDER("Render (CPU)", "Building and submitting draw calls for the world and GUI", 0xFFC792EA),
    PRESENT("GPU wait / present", "Waiting for the GPU to finish and showing the frame", 0xFFFF6B8B),
    OTHER("Other", "Input, sound, and everything not covered above", 0xFF8A8F98),
    LIMITER("FPS limiter", "Idle time from the max-FPS setting (not lag)", 0xFF3A3F47);

    // cached: values() clones the array on every call
    public static final Phase[] VALUES = values();
    /**
     * Sizes the per-phase arrays; reordering or adding constants changes ordinal-based indexing in
     * stored arrays.
     */
    public static final int COUNT = VALUES.length;

    public final String label;
    public final String description;
    public final int color;

    Phase(String label, String description, int color) {
        this.label = label;
        this.description = description;
        this.color = color;
    }
}
