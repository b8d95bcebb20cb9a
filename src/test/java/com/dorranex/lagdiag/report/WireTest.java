/*
 * Writes ServerReports and the three network payloads into a Netty heap buffer and reads them
 * back. The tests compare re-encoded bytes rather than objects, and they check that no readable
 * bytes remain, so reading consumes exactly what was written.
 */
package com.dorranex.lagdiag.report;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dorranex.lagdiag.net.ServerReportPayload;
import com.dorranex.lagdiag.net.StatusPayload;
import com.dorranex.lagdiag.net.SubscribePayload;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.junit.jupiter.api.Test;

/** What crosses the network: reports and the three payloads, written and read back. */
class WireTest {

    static RegistryFriendlyByteBuf buffer() {
        return new RegistryFriendlyByteBuf(Unpooled.buffer());
    }

    /**
     * A report that fills most fields: one nether chunk with five slots, one spike tick, entities,
     * block entities and other lists. Entities hold 3 s of category time.
     */
    static ServerReport report() {
        long[] cat = new long[ServerCat.VALUES.length];
        cat[ServerCat.ENTITIES.ordinal()] = 3_000_000_000L;
        ChunkEntry chunk = new ChunkEntry("the_nether", -3, 7, new long[]{5, 0, 0, 0, 9}, new int[]{1, 0, 0, 0, 300},
                new String[]{"zombie", "", "", "", "redstone_wire"});
        SpikeTick spike = new SpikeTick(1234L, 80_000, cat, "zombie (entities)", "-40, 120 in the_nether");
        return new ServerReport(99L, 2, new int[]{40_000, 60_000}, cat, List.of(new Entry("zombie", 40, 3_000_000_000L, 9_000_000L)),
                List.of(new Entry("hopper", 8, 1000, 200)), List.of(), List.of(new Entry("water", 1, 5, 5)), List.of(),
                List.of(new Entry("zombie", 40, 0, 0)), List.of(chunk), List.of(spike), 441, 1, 40, true);
    }

    /**
     * Serializes a report so two reports can be compared byte for byte.
     */
    static byte[] bytes(ServerReport report) {
        RegistryFriendlyByteBuf buf = buffer();
        report.write(buf);
        return buf.toByteArray();
    }

    @Test
    void serverReportReadsBackWhatWasWritten() {
        RegistryFriendlyByteBuf buf = buffer();
        report().write(buf);
        ServerReport back = ServerReport.read(buf);
        assertEquals(0, buf.readableBytes());
        assertArrayEquals(bytes(report()), bytes(back));
        // The mean of the two ticks, 40_000 and 60_000 µs, is 50 ms.
        assertEquals(50.0, back.avgMspt());
        assertEquals(List.of(new Entry("zombie", 40, 3_000_000_000L, 9_000_000L)), back.entities());
        assertEquals("redstone_wire", back.chunks().getFirst().top()[4]);
        // Chunk x -3 gives a block x of -3 · 16 + 8 = -40, the middle of the chunk.
        assertEquals(-40, back.chunks().getFirst().blockX());
        // ENTITIES is the only category with time, so it becomes the spike's dominant category.
        assertEquals(ServerCat.ENTITIES, back.spikes().getFirst().dominantCat());
    }

    @Test
    void categoriesFromANewerServerAreSkippedWithoutMisaligningTheRest() {
        // Ten category times, more than ServerCat.VALUES holds. Reading keeps only the known
        // count, drops the extra values, and still reads the fields that follow (loaded chunks
        // 12).
        ServerReport wide = new ServerReport(1, 1, new int[]{5}, new long[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, List.of(),
                List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), 12, 3, 4, true);
        RegistryFriendlyByteBuf buf = buffer();
        wide.write(buf);
        ServerReport back = ServerReport.read(buf);
        assertEquals(ServerCat.VALUES.length, back.catNs().length);
        assertEquals(8, back.catNs()[7]);
        assertEquals(12, back.loadedChunks());
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void payloadsCrossThroughTheirCodecs() {
        RegistryFriendlyByteBuf buf = buffer();
        // The three payloads share one buffer and must be decoded in the order they were encoded.
        ServerReportPayload.CODEC.encode(buf, new ServerReportPayload(report()));
        StatusPayload.CODEC.encode(buf, new StatusPayload(false, "needs operator"));
        SubscribePayload.CODEC.encode(buf, new SubscribePayload(true));
        assertArrayEquals(bytes(report()), bytes(ServerReportPayload.CODEC.decode(buf).report()));
        assertEquals(new StatusPayload(false, "needs operator"), StatusPayload.CODEC.decode(buf));
        assertEquals(new SubscribePayload(true), SubscribePayload.CODEC.decode(buf));
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void aStatusMessageOverItsLimitFailsToEncode() {
        // A 513-character status message makes encoding throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> StatusPayload.CODEC.encode(buffer(), new StatusPayload(true, "x".repeat(513))));
    }
}
