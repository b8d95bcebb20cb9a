/*
 * Times each client-side tick of an entity that is not riding another entity while client
 * profiling is on, and passes the elapsed nanoseconds with the entity to ClientProfiler.
 */
package com.dorranex.lagdiag.client.mixin;

import com.dorranex.lagdiag.client.profile.ClientProfiler;
import com.dorranex.lagdiag.core.Profiling;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin {

    @WrapMethod(method = "tickNonPassenger")
    private void lagdiag$tickEntity(final Entity entity, final Operation<Void> original) {
        if (!Profiling.client) {
            original.call(entity);
            return;
        }
        final long t = System.nanoTime();
        // Recording sits in finally, so a tick that throws is still counted before the exception
        // propagates.
        try {
            original.call(entity);
        } finally {
            ClientProfiler.entityTick(entity, System.nanoTime() - t);
        }
    }
}
