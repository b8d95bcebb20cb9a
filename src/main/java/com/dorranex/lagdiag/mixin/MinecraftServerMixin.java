/*
 * Brackets each server tick by calling ServerProfiler.tickStart when tickServer begins and
 * ServerProfiler.tickEnd with this server when it returns.
 */
package com.dorranex.lagdiag.mixin;

import com.dorranex.lagdiag.server.ServerProfiler;

import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Server tick lifecycle: marks HEAD and RETURN of {@code tickServer}.
 */
@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin {
    @Inject(method = "tickServer", at = @At("HEAD"))
    private void lagdiag$tickStart(BooleanSupplier haveTime, CallbackInfo ci) {
        // Unlike the timing wrappers, these hooks make no Profiling.server check, so they run on
        // every tick.
        ServerProfiler.tickStart();
    }

    @Inject(method = "tickServer", at = @At("RETURN"))
    private void lagdiag$tickEnd(BooleanSupplier haveTime, CallbackInfo ci) {
        ServerProfiler.tickEnd((MinecraftServer) (Object) this);
    }
}
