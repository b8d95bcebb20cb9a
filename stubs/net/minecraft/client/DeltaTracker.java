// Stand-in for Minecraft 26.2's DeltaTracker: how many 50 ms game ticks are due, and the partial tick.
package net.minecraft.client;

public class DeltaTracker {
    private long lastMillis = -1;
    private float partialTick;

    public int advanceGameTime(long millis) {
        if (lastMillis < 0) lastMillis = millis - 50;
        partialTick += (millis - lastMillis) / 50f;
        lastMillis = millis;
        int ticks = (int) partialTick;
        partialTick -= ticks;
        return ticks;
    }

    public float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame) {
        return partialTick;
    }
}
