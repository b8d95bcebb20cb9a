/*
 * Carries an allowed flag and a text message as a custom payload with the id lagdiag:status,
 * encoded as one boolean followed by the string.
 */
package com.dorranex.lagdiag.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record StatusPayload(boolean allowed, String message) implements CustomPacketPayload {
    public static final Type<StatusPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("lagdiag", "status"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StatusPayload> CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeBoolean(v.allowed);
                // The 512-character limit is used on both sides; writeUtf refuses a longer
                // message, so senders must keep messages within it.
                buf.writeUtf(v.message, 512);
            },
            buf -> new StatusPayload(buf.readBoolean(), buf.readUtf(512)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
