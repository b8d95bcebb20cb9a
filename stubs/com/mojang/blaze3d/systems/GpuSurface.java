// Stand-in for Minecraft 26.2's GpuSurface: presenting waits for the display's next 60 Hz refresh when vsync is on.
package com.mojang.blaze3d.systems;

import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

public class GpuSurface {
    private static final long REFRESH_NANOS = 16_666_667L;
    private final BooleanSupplier vsync;

    public GpuSurface(BooleanSupplier vsync) {
        this.vsync = vsync;
    }

    public void present() {
        if (!vsync.getAsBoolean()) return;
        long now = System.nanoTime();
        LockSupport.parkNanos((now / REFRESH_NANOS + 1) * REFRESH_NANOS - now);
    }
}
