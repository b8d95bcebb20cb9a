package com.dorranex.lagdiag.client.profile;

/** Categories the frame time is attributed to. */
public enum ClientCat {
  ENTITY_RENDER("Entity rendering", 0xFF5AA9FF),
  BLOCK_ENTITY_RENDER("Block entity rendering", 0xFFFFB347),
  ENTITY_TICK("Entity ticking", 0xFF7BD88F),
  BLOCK_ENTITY_TICK("Block entity ticking", 0xFFE6C07B),
  PARTICLES("Particles", 0xFFC792EA),
  PACKETS("Packet handling", 0xFFF78C6C);

  /** Cached values() — use VALUES.length, never values().length, in per-frame code. */
  public static final ClientCat[] VALUES = values();
  /**
   * Sizes the per-frame and per-window category arrays, indexed by ordinal.
   */
  public static final int COUNT = VALUES.length;

  // Chunk-heat category indexes; HEAT_LABELS is indexed by these. Separate from the enum ordinals.
  public static final int HEAT_ENTITY_RENDER = 0;
  public static final int HEAT_BE_RENDER = 1;
  public static final int HEAT_ENTITY_TICK = 2;
  public static final int HEAT_BE_TICK = 3;
  /**
   * Chunk rebuilds have no enum constant; they only exist as a heat category.
   */
  public static final int HEAT_REBUILD = 4;
  public static final int HEAT_BLOCK_UPDATES = 5;
  public static final int HEAT_LIGHT_UPDATES = 6;
  /** Number of heat categories — the ChunkHeat slot count. */
  public static final int HEAT_CATS = 7;
  /** Heat category labels, index = the HEAT_* constants above. */
  public static final String[] HEAT_LABELS = {"Entity rendering", "Block entity rendering",
      "Entity ticking", "Block entity ticking", "Chunk rebuilds", "Block updates",
      "Light updates"};

  public final String label;
  public final int color;

  ClientCat(String label, int color) {
    this.label = label;
    this.color = color;
  }
}
