/*
 * Counts block and light updates arriving from the server by hooking the start of three packet
 * handlers, before any of their own code runs. Each hook records positions and blocks taken from
 * the packet, not timings. It records only when client profiling is on and the call is on the
 * client's main thread.
 */
package com.dorranex.lagdiag.client.mixin;

import com.dorranex.lagdiag.client.profile.ClientProfiler;
import com.dorranex.lagdiag.core.Profiling;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerMixin {

    @Inject(method = "handleBlockUpdate", at = @At("HEAD"))
    private void lagdiag$blockUpdate(final ClientboundBlockUpdatePacket packet, final CallbackInfo ci) {
        // Because of the thread check, the recorder is only ever called from the client thread,
        // and a handler entered on another thread records nothing there.
        if (!Profiling.client || !Minecraft.getInstance().isSameThread()) {
            return;
        }
        ClientProfiler.blockUpdate(packet.getPos(), packet.getBlockState().getBlock());
    }

    @Inject(method = "handleChunkBlocksUpdate", at = @At("HEAD"))
    private void lagdiag$sectionUpdate(final ClientboundSectionBlocksUpdatePacket packet, final CallbackInfo ci) {
        if (!Profiling.client || !Minecraft.getInstance().isSameThread()) {
            return;
        }
        // A section packet carries many changes. runUpdates hands each position and state to the
        // lambda, so one packet yields one blockUpdate call per changed block.
        packet.runUpdates((pos, state) -> ClientProfiler.blockUpdate(pos, state.getBlock()));
    }

    @Inject(method = "handleLightUpdatePacket", at = @At("HEAD"))
    private void lagdiag$lightUpdate(final ClientboundLightUpdatePacket packet, final CallbackInfo ci) {
        if (!Profiling.client || !Minecraft.getInstance().isSameThread()) {
            return;
        }
        ClientProfiler.lightUpdate(packet.x(), packet.z());
    }
}
