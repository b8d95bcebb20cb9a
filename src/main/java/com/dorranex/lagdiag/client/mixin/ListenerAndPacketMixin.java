/*
 * Times the handling of each queued packet, but only when the packet's listener is the client
 * packet listener. It reports the elapsed nanoseconds to ClientProfiler, keyed by packet type.
 */
package com.dorranex.lagdiag.client.mixin;

import com.dorranex.lagdiag.client.profile.ClientProfiler;
import com.dorranex.lagdiag.core.Profiling;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "net.minecraft.network.PacketProcessor$ListenerAndPacket")
public abstract class ListenerAndPacketMixin {

    /**
     * Both fields are shadowed so the wrapper can read this entry's listener and packet. The
     * listener decides whether to time the call, and the packet supplies the type that the time is
     * recorded under.
     */
    @Shadow @Final private PacketListener listener;
    @Shadow @Final private Packet<?> packet;

    @WrapMethod(method = "handle")
    private void lagdiag$handle(final Operation<Void> original) {
        if (!Profiling.client || !(this.listener instanceof ClientPacketListener)) {
            original.call();
            return;
        }
        final long t = System.nanoTime();
        try {
            original.call();
        } finally {
            ClientProfiler.packet(this.packet.type(), System.nanoTime() - t);
        }
    }
}
