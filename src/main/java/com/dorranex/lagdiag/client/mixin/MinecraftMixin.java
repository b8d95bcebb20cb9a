/*
 * Hooks the client's frame method runTick so that ClientProfiler hears of each frame's start and
 * end. It also wraps chosen calls inside runTick and renderFrame so each call's wall time reaches
 * ClientProfiler.phase under one Phase. Every wrapper uses the same pattern. It reads
 * System.nanoTime before the call, runs the real call through Operation.call with its arguments
 * unchanged, and reports the difference in a finally block. The phase reports that come from calls
 * inside runTick therefore fall between the frameStart and frameEnd hooks of the same frame.
 */
package com.dorranex.lagdiag.client.mixin;

import com.dorranex.lagdiag.client.profile.ClientProfiler;
import com.dorranex.lagdiag.client.profile.Phase;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.GpuSurface;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.PacketProcessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Marks each client frame (one {@code runTick}) and times the parts of it that {@link Phase} names.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    /**
     * Runs on every frame with no Profiling check, as the server's tick marking does; ClientProfiler
     * decides itself what detail to keep.
     */
    @Inject(method = "runTick", at = @At("HEAD"))
    private void lagdiag$frameStart(final boolean advanceGameTime, final CallbackInfo ci) {
        ClientProfiler.frameStart();
    }

    /** OTHER is worked out in frameEnd as the part of the frame no phase covered. */
    @Inject(method = "runTick", at = @At("RETURN"))
    private void lagdiag$frameEnd(final boolean advanceGameTime, final CallbackInfo ci) {
        ClientProfiler.frameEnd();
    }

    /**
     * WrapOperation swaps the processQueuedPackets call for this method, and original.call still
     * runs the game's own call. For example, if packet handling takes 2 ms, PACKETS receives
     * 2_000_000 ns.
     */
    @WrapOperation(method = "runTick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/network/PacketProcessor;processQueuedPackets()V"))
    private void lagdiag$packets(final PacketProcessor processor, final Operation<Void> original) {
        // nanoTime is monotonic, so the difference is a true duration even if the system clock is
        // changed during the call.
        final long t = System.nanoTime();
        try {
            original.call(processor);
        } finally {
            // Being in finally, the time is still counted when the call throws, and the exception
            // then carries on up to runTick.
            ClientProfiler.phase(Phase.PACKETS, System.nanoTime() - t);
        }
    }

    /**
     * Same pattern for the queued task queue, recorded as TASKS; the receiver is the Minecraft
     * instance itself.
     */
    @WrapOperation(method = "runTick", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;runAllTasks()V"))
    private void lagdiag$tasks(final Minecraft minecraft, final Operation<Void> original) {
        final long t = System.nanoTime();
        try {
            original.call(minecraft);
        } finally {
            ClientProfiler.phase(Phase.TASKS, System.nanoTime() - t);
        }
    }

    /** Fires for each client tick the frame runs; their times add up under TICK. */
    @WrapOperation(method = "runTick", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;tick()V"))
    private void lagdiag$tick(final Minecraft minecraft, final Operation<Void> original) {
        final long t = System.nanoTime();
        try {
            original.call(minecraft);
        } finally {
            ClientProfiler.phase(Phase.TICK, System.nanoTime() - t);
        }
    }

    /**
     * The wrapper takes both arguments of extract and passes them on unchanged, so the renderer
     * sees the same delta tracker and flag.
     */
    @WrapOperation(method = "renderFrame", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/GameRenderer;extract(Lnet/minecraft/client/DeltaTracker;Z)V"))
    private void lagdiag$extract(final GameRenderer renderer, final DeltaTracker deltaTracker,
                                 final boolean advanceGameTime, final Operation<Void> original) {
        final long t = System.nanoTime();
        try {
            original.call(renderer, deltaTracker, advanceGameTime);
        } finally {
            ClientProfiler.phase(Phase.EXTRACT, System.nanoTime() - t);
        }
    }

    @WrapOperation(method = "renderFrame", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/GameRenderer;render(Lnet/minecraft/client/DeltaTracker;Z)V"))
    private void lagdiag$render(final GameRenderer renderer, final DeltaTracker deltaTracker,
                                final boolean advanceGameTime, final Operation<Void> original) {
        final long t = System.nanoTime();
        try {
            original.call(renderer, deltaTracker, advanceGameTime);
        } finally {
            ClientProfiler.phase(Phase.RENDER, System.nanoTime() - t);
        }
    }

    /**
     * Times the surface's present call; how much of that is waiting rather than work is left for
     * the analysis to judge.
     */
    @WrapOperation(method = "renderFrame", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/GpuSurface;present()V"))
    private void lagdiag$present(final GpuSurface surface, final Operation<Void> original) {
        final long t = System.nanoTime();
        try {
            original.call(surface);
        } finally {
            ClientProfiler.phase(Phase.PRESENT, System.nanoTime() - t);
        }
    }

    /** The limiter's wait is idle time; frameEnd keeps it out of the frame's work. */
    @WrapOperation(method = "renderFrame", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/FramerateLimiter;limitDisplayFPS(I)V"))
    private void lagdiag$limiter(final int framerateLimit, final Operation<Void> original) {
        final long t = System.nanoTime();
        try {
            // The wrapper receives no receiver object, only the int argument, because the target
            // method is static.
            original.call(framerateLimit);
        } finally {
            ClientProfiler.phase(Phase.LIMITER, System.nanoTime() - t);
        }
    }
}
