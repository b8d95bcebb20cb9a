// Stand-in for Minecraft 26.2's FramerateLimiter: waits so frames come no faster than the limit.
package net.minecraft.client;

import java.util.concurrent.locks.LockSupport;

public final class FramerateLimiter {
    private static long lastDrawTime = System.nanoTime();

    private FramerateLimiter() {}

    public static void limitDisplayFPS(int fps) {
        long target = lastDrawTime + 1_000_000_000L / fps;
        long now;
        while ((now = System.nanoTime()) < target) {
            if (target - now > 1_500_000L) LockSupport.parkNanos(target - now - 1_000_000L);
            else Thread.onSpinWait();
        }
        lastDrawTime = now;
    }
}
