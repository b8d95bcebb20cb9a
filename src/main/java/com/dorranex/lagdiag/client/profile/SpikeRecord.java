package com.dorranex.lagdiag.client.profile;

import java.util.Locale;

/**
 * A single notable spike. Carries the phase breakdown and top contributors so
 * the cause can be explained.
 */
public record SpikeRecord(
        long timeMillis,
        float frameMs,
        float medianMs,
        long[] phaseNs,
        long[] catNs,
        String topEntityRender,
        String topBlockEntityRender,
        String topEntityTick,
        String topBlockEntityTick,
        String topPacket,
        int packetsHandled,
        int visibleEntities,
        int rebuildsDuringFrame,
        int blockUpdatesDuringFrame,
        double gcPauseMs,
        long allocBytes,
        int playerX, int playerY, int playerZ,
        double serverMspt
) {
    /** phase with the most time this frame, excluding {@link Phase#LIMITER} */
    public Phase dominantPhase() {
        Phase best = Phase.OTHER;
        // Starts at -1 so an all-zero frame still picks the first non-LIMITER phase instead of
        // leaving OTHER by default.
        long bestNs = -1;
        for (Phase p : Phase.VALUES) {
            if (p == Phase.LIMITER) continue;
            // Strict > keeps the earlier phase in declaration order on ties.
            if (phaseNs[p.ordinal()] > bestNs) {
                bestNs = phaseNs[p.ordinal()];
                best = p;
            }
        }
        return best;
    }

    /**
     * A one-line guess at the cause, built from the frame's own breakdown.
     */
    public String cause() {
        // a GC pause covering at least half the frame is decisive
        if (gcPauseMs >= frameMs * 0.5) {
            return String.format(Locale.ROOT, "Garbage collection pause (%.1f ms)", gcPauseMs);
        }

        Phase p = dominantPhase();

        // largest category recorded this frame
        ClientCat topCat = null;
        // Starts at 0 so topCat stays null when no category recorded time.
        long topNs = 0;
        for (ClientCat c : ClientCat.VALUES) {
            if (catNs[c.ordinal()] > topNs) {
                topNs = catNs[c.ordinal()];
                topCat = c;
            }
        }

        double phaseMs = phaseNs[p.ordinal()] / 1e6;
        // A category wins only if it exceeds 40 % of the dominant phase and 2 ms, e.g. 3 ms of a 6
        // ms phase qualifies.
        if (topCat != null && topNs / 1e6 > phaseMs * 0.4 && topNs / 1e6 > 2.0) {
            String name = switch (topCat) {
                case ENTITY_RENDER -> topEntityRender;
                case BLOCK_ENTITY_RENDER -> topBlockEntityRender;
                case ENTITY_TICK -> topEntityTick;
                case BLOCK_ENTITY_TICK -> topBlockEntityTick;
                case PACKETS -> topPacket;
                case PARTICLES -> "";
            };
            // The top-contributor strings must be non-null; isEmpty is called on them directly.
            return topCat.label + (name.isEmpty() ? "" : " — " + name);
        }

        if (p == Phase.PACKETS && packetsHandled > 0) {
            return "Packet burst (" + packetsHandled + " packets"
                    + (topPacket.isEmpty() ? "" : ", mostly " + topPacket) + ")";
        }
        if (p == Phase.TASKS && rebuildsDuringFrame > 0) {
            return "Main-thread tasks / chunk uploads (" + rebuildsDuringFrame + " chunk rebuilds)";
        }
        if (p == Phase.PRESENT) return "GPU / present wait";

        return p.label;
    }
}
