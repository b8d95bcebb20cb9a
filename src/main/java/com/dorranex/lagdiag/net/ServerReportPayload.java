/*
 * Wraps a ServerReport as a custom network payload with the id lagdiag:server_report. Its codec
 * hands all encoding and decoding to the report's own write and read.
 */
package com.dorranex.lagdiag.net;

import com.dorranex.lagdiag.report.ServerReport;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ServerReportPayload(ServerReport report) implements CustomPacketPayload {
    public static final Type<ServerReportPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("lagdiag", "server_report"));
    /**
     * The payload adds no bytes of its own, so the field order on the wire is defined entirely by
     * ServerReport.write and read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerReportPayload> CODEC = StreamCodec.of(
            (buf, v) -> v.report.write(buf),
            buf -> new ServerReportPayload(ServerReport.read(buf)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
