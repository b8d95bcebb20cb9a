/*
 * Turns raw game ids into readable names and English plurals, picks which reported chunk a finding
 * should point at, and maps a diagnosed type or block name to a short fix-advice sentence. The
 * name helpers are meant to be chained: nice cleans an id and plural works on that cleaned result.
 * The advice lookups compare exact ids and fall back to generic text. The block-change advice
 * instead searches for word fragments in order. Nothing here keeps state, so every call depends
 * only on its arguments.
 */
package com.dorranex.lagdiag.client.analysis;

import com.dorranex.lagdiag.report.ChunkEntry;

import java.util.List;

/**
 * The fix knowledge base: short, cause-specific advice for each thing the diagnoser can
 * name, plus helpers for turning ids into readable names.
 */
final class Tips {

    /**
     * Holds only static helpers, so the private constructor stops anyone creating an instance.
     */
    private Tips() {
    }

    /** "item_display" -> "item display"; "minecraft:armor_stand" -> "armor stand". */
    static String nice(String id) {
        String s = id;
        // Only the first colon counts: for "minecraft:armor_stand" the colon is at index 9,
        // leaving "armor_stand", which becomes "armor stand" after underscores turn into spaces.
        int colon = s.indexOf(':');
        if (colon >= 0) {
            s = s.substring(colon + 1);
        }
        s = s.replace('_', ' ');
        // Runs after underscores are replaced, so the aliases are written with spaces, for example
        // "experience_orb" becomes "experience orb" and then "XP orb".
        return switch (s) {
            // Aliases where the raw name reads wrong in a sentence.
            case "experience orb" -> "XP orb";
            case "mob spawner" -> "spawner";
            case "item" -> "dropped item";
            default -> s;
        };
    }

    /** Naive English plural for a {@link #nice} name ("dropped item" -> "dropped items"). */
    static String plural(String s) {
        // Empty input comes back empty, and any name already ending in "s" is left as it is, so
        // "glass" stays "glass" and a second call never adds another "s".
        if (s.isEmpty() || s.endsWith("s")) {
            return s;
        }
        // A final "y" becomes "ies" unless it follows "e" or "a", so "bunny" gives "bunnies" but
        // "donkey" gives "donkeys".
        if (s.endsWith("y") && !s.endsWith("ey") && !s.endsWith("ay")) {
            return s.substring(0, s.length() - 1) + "ies";
        }
        // Sibilant endings take "es": "box" gives "boxes" and "torch" gives "torches".
        if (s.endsWith("x") || s.endsWith("sh") || s.endsWith("ch")) {
            return s + "es";
        }
        return s + "s";
    }

    /**
     * The chunk a diagnoser should point at for one category: the highest-scoring chunk,
     * with a bonus for chunks whose top type in that category is {@code preferredType}.
     * Returns {@code null} when no chunk scores above zero.
     */
    static ChunkEntry topChunk(List<ChunkEntry> chunks, int cat, String preferredType) {
        // Starting at zero means only a chunk with a strictly positive score can be chosen, which
        // is how a list with no such chunk yields null.
        ChunkEntry best = null;
        double bestScore = 0;
        for (ChunkEntry c : chunks) {
            // Skips chunks whose ns array has no slot for this category, so a short array causes
            // no index error; count and top are then read at the same index.
            if (cat >= c.ns().length) {
                continue;
            }
            // Rank by price first, and by count only where the server sent no prices.
            double score = c.ns()[cat] > 0 ? c.ns()[cat] : c.count()[cat];
            // The bonus scales the score rather than adding to it. A chunk scoring 1000 whose top
            // type matches becomes 1500 and beats a 1400 chunk without the match, but it would
            // still lose to one scoring 1600.
            if (preferredType != null && preferredType.equals(c.top()[cat])) {
                score *= 1.5;
            }
            // The comparison is strict, so on a tie the chunk that came earlier in the list is
            // kept.
            if (score > bestScore) {
                bestScore = score;
                best = c;
            }
        }
        return best;
    }

    /** Fix advice for a diagnosed client-side entity renderer. */
    static String entityRender(String type) {
        // Cases match bare ids with underscores and no namespace, so a name already passed through
        // nice, or a namespaced id, falls through to the default advice.
        return switch (type) {
            case "item" ->
                    "Lots of dropped items. Find the farm or collection system that is overflowing, or clear them with /kill @e[type=item,distance=..64].";
            case "item_frame", "glow_item_frame" ->
                    "Item frames (especially with maps or block items) are expensive to draw. Reduce how many are in view, or lower Entity Distance.";
            case "armor_stand" ->
                    "Armor stands with gear render like mobs. Remove unused ones or hide them behind walls.";
            case "villager", "wandering_trader" ->
                    "Big villager hall or breeder. Villagers have heavy models with profession layers; fewer villagers in view helps a lot.";
            case "experience_orb" ->
                    "XP orbs pile up from mob farms. Collect or kill them (/kill @e[type=experience_orb]).";
            case "falling_block" ->
                    "Falling blocks (sand/gravel/concrete powder) are being spawned constantly, e.g. a sand duper or broken gravity-block machine.";
            case "item_display", "block_display", "text_display" ->
                    "Display entities from a datapack/plugin/build. Each one is drawn separately; reduce them or their view range.";
            case "minecart", "hopper_minecart", "chest_minecart", "furnace_minecart", "tnt_minecart" ->
                    "Many minecarts (item sorters/storage). Replace with hoppers or chests where possible.";
            case "player" ->
                    "Player models with capes, armor trims and name tags. Usually only an issue with many players nearby.";
            default ->
                    "Reduce how many are in view (Video Settings \u2192 Entity Distance), or find what is spawning them.";
        };
    }

    /** Fix advice for a diagnosed client-side block-entity (BER) renderer. */
    static String blockEntityRender(String type) {
        // The default branch is the only advice for any block entity not listed, including modded
        // ones, so the method never returns null.
        return switch (type) {
            case "sign", "hanging_sign" ->
                    "Signs are drawn as text every frame. Walls of signs are expensive; fewer signs in view or glow-free text helps.";
            case "chest", "trapped_chest", "ender_chest" ->
                    "Chests use animated models. A big storage room of chests is costly to draw; barrels look similar and have no animated model.";
            case "shulker_box" ->
                    "Shulker boxes use animated models. Many placed shulker boxes in view add up.";
            case "banner" ->
                    "Banners with many patterns are expensive. Reduce the number in view.";
            case "skull" ->
                    "Mob/player heads are drawn as models. Walls of heads (player heads especially) are costly.";
            case "beacon" ->
                    "Beacon beams are drawn up to the sky. Several beacons in view cost more than they look.";
            case "mob_spawner", "trial_spawner" ->
                    "Spawners draw a spinning mob inside. Many spawners in view add up.";
            case "enchanting_table", "lectern" ->
                    "Animated book model. Only notable in large numbers.";
            case "bell", "decorated_pot", "campfire", "soul_campfire", "brushable_block",
                 "conduit", "end_gateway", "end_portal", "bed" ->
                    "Special-model block. Only notable in large numbers; reduce how many are in view.";
            default ->
                    "Modded or special block entity renderer. Reduce how many are in view, or check the mod's performance settings.";
        };
    }

    /** Fix advice for a diagnosed server-side entity type. */
    static String serverEntity(String type) {
        // Several mob and animal ids share one message per group, and any id not listed gets the
        // generic advice pointing at the reported chunk.
        return switch (type) {
            case "item" -> "Too many item entities: a farm is producing faster than it collects, or items are stuck. Fix collection or clear them.";
            case "villager" -> "Villager AI (pathfinding, gossip, job sites) is expensive. Trap villagers in 1x1 cells or reduce the count.";
            case "zombified_piglin", "piglin", "zombie", "skeleton", "creeper", "spider", "enderman" ->
                    "Mob farm accumulating mobs. Make sure mobs are killed quickly and not piling up.";
            case "chicken", "cow", "sheep", "pig", "rabbit", "goat", "bee" ->
                    "Animal farm with too many animals. Keep breeding pens small; entity cramming only kicks in above 24 per block.";
            case "hopper_minecart", "chest_minecart", "minecart" ->
                    "Minecarts tick constantly; minecart-based sorters and storage are expensive.";
            case "experience_orb" -> "XP orbs pile up next to a farm; they merge but still tick. Collect them.";
            case "falling_block", "tnt" -> "Gravity blocks or TNT spawned in bulk by a machine.";
            default -> "Too many of this entity, or one of them is doing expensive work. Check the chunk shown.";
        };
    }

    /** Fix advice for a diagnosed server-side block-entity type. */
    static String serverBlockEntity(String type) {
        // As with the other lookups, an unlisted id gets the default text, so callers always
        // receive a sentence.
        return switch (type) {
            case "hopper" ->
                    "Hoppers check for items above them every tick. Put a solid block (or composter) on top of hoppers that don't need to pull, lock idle hoppers with redstone, or use fewer.";
            case "furnace", "blast_furnace", "smoker" ->
                    "Big furnace arrays tick constantly while smelting. Normally fine; check for very large arrays.";
            case "mob_spawner", "trial_spawner" ->
                    "Spawners tick while a player is nearby and spawn mobs.";
            case "beacon" -> "Beacons recheck their pyramid and apply effects regularly.";
            case "chest", "trapped_chest", "barrel" ->
                    "Containers themselves are cheap; if they show up it is usually hoppers or comparators reading them.";
            case "piston" -> "Moving pistons (flying machines, clocks, bulk farms).";
            case "sculk_sensor", "calibrated_sculk_sensor" -> "Sculk sensors listening to lots of vibrations.";
            default -> "Machines of this type tick every game tick. Reduce the count or check the mod's settings.";
        };
    }

    /** Fix advice for a block that keeps changing, guessed from its name. */
    static String churn(String block) {
        // Lowercasing first lets mixed-case names match. Because the search is by fragment,
        // namespaced or compound ids still match, for example "minecraft:sugar_cane" contains
        // "cane".
        String s = block.toLowerCase();
        // The groups are checked in order and the first match wins. "powered_rail" gets the
        // redstone advice through "rail", even if a later group could also match.
        if (s.contains("redstone") || s.contains("repeater") || s.contains("comparator")
                || s.contains("observer") || s.contains("lamp") || s.contains("piston")
                || s.contains("note_block") || s.contains("rail") || s.contains("dropper")
                || s.contains("dispenser") || s.contains("target") || s.contains("daylight")) {
            return "Looks like a redstone clock or contraption that never stops. Add an off switch, slow the clock down, or turn it off when you're away.";
        }
        // Reached only when no redstone fragment matched, so "kelp_plant" gets the fluid advice
        // here rather than the crop advice below.
        if (s.contains("water") || s.contains("lava") || s.contains("bubble")
                || s.contains("kelp") || s.contains("seagrass")) {
            return "Constantly flowing or updating fluid (bubble columns, water flushing, lava casting). Stop flows that don't need to run.";
        }
        // Covers both crops and the blocks around them, such as "farmland" and "leaves", so churn
        // around a farm is also reported as farm activity.
        if (s.contains("wheat") || s.contains("carrot") || s.contains("potato") || s.contains("beetroot")
                || s.contains("cane") || s.contains("bamboo") || s.contains("cactus") || s.contains("melon")
                || s.contains("pumpkin") || s.contains("farmland") || s.contains("sapling") || s.contains("leaves")) {
            return "Crops/plants growing or being harvested. Large automatic farms update constantly; this is normal but costly near you.";
        }
        // Checked after the plant group, so a block name containing both a crop fragment and
        // "fire" gets the crop advice.
        if (s.contains("fire")) {
            return "Fire spreading or burning. Put it out.";
        }
        // The fallback for names that match no group explains the general cost of any block
        // change.
        return "Something keeps changing these blocks. Each change forces the chunk section to be rebuilt and re-uploaded to the GPU.";
    }
}
