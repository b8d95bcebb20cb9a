/*
 * Defines the categories that tick time is split into, each with a display label and an ARGB
 * colour with full alpha. Ordinals index the catNs arrays in reports and spike ticks. Five heat
 * slot indices and their labels are defined separately and numbered independently of the ordinals.
 */
package com.dorranex.lagdiag.report;

public enum ServerCat {
    /**
     * Declaration order sets the ordinals used as positions in serialized catNs arrays, so
     * reordering or inserting constants changes what received values mean.
     */
    ENTITIES("Entities", 0xFF5AA9FF),
    BLOCK_ENTITIES("Block entities", 0xFFFFB347),
    RANDOM_TICKS("Random ticks", 0xFF7BD88F),
    SCHEDULED_TICKS("Scheduled ticks", 0xFFC792EA),
    CHUNK_TICK("Chunk tick (weather, spawning)", 0xFF4FD1C5),
    CHUNK_SYSTEM("Chunk loading & tickets", 0xFFF78C6C),
    OTHER("Other", 0xFF8A8F98),
    NEIGHBOR_UPDATES("Neighbor updates (redstone)", 0xFFFF6B8B);

    /**
     * values() returns a new array on every call, so it is cached once here.
     */
    public static final ServerCat[] VALUES = values();
    /** Categories that do not overlap each other (neighbor updates are left out). */
    public static final ServerCat[] EXCLUSIVE = {
            ENTITIES, BLOCK_ENTITIES, RANDOM_TICKS, SCHEDULED_TICKS, CHUNK_TICK, CHUNK_SYSTEM, OTHER
    };

    public final String label;
    public final int color;

    ServerCat(String label, int color) {
        this.label = label;
        this.color = color;
    }

    // Heat category slots and their labels.
    public static final int HEAT_ENTITY = 0;
    public static final int HEAT_BLOCK_ENTITY = 1;
    public static final int HEAT_RANDOM = 2;
    public static final int HEAT_SCHEDULED = 3;
    public static final int HEAT_NEIGHBOR = 4;
    /**
     * HEAT_CATS is the number of heat slots, one past the last index, and matches the length of
     * HEAT_LABELS.
     */
    public static final int HEAT_CATS = 5;
    public static final String[] HEAT_LABELS = {
            "Entities", "Block entities", "Random ticks", "Scheduled ticks", "Neighbor updates"
    };
}
