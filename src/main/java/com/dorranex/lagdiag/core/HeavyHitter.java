package com.dorranex.lagdiag.core;

/**
 * Weighted majority-vote sketch: one candidate + weight, in constant space. When one key holds
 * more than half of the total weight, it ends up as the candidate. Keys are compared by
 * reference.
 */
public final class HeavyHitter {
    private Object candidate;
    private long weight;

    /** Feed one weighted sample for a key. */
    public void add(Object key, long w) {
        // Identity match, not equals; equal but distinct keys count as different candidates.
        if (key == candidate) {
            weight += w;
        } else if (weight >= w) {
            weight -= w;
        } else {
            candidate = key;
            // Example: weight 3 against a new key with w=5 gives the new candidate weight 2.
            weight = w - weight;
        }
    }

    /** The current candidate, or null if none has been set. */
    public Object candidate() {
        return candidate;
    }

    public void reset() {
        candidate = null;
        weight = 0;
    }
}
