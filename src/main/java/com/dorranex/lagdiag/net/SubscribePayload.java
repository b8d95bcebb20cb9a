/*
 * Carries a single subscribe flag as a custom payload with the id lagdiag:subscribe.
 */
package com.dorranex.lagdiag.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SubscribePayload(boolean subscribe) implements CustomPacketPayload {
    public static final Type<SubscribePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("lagdiag", "subscribe"));
    /**
     * Only the boolean is written and read, so the payload body is exactly one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SubscribePayload> CODEC = StreamCodec.of(
            (buf, v) -> buf.writeBoolean(v.subscribe),
            buf -> new SubscribePayload(buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
