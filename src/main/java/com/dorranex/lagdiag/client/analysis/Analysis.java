package com.dorranex.lagdiag.client.analysis;

import com.dorranex.lagdiag.client.profile.ClientProfiler;
import com.dorranex.lagdiag.client.profile.ClientWindow;
import com.dorranex.lagdiag.client.profile.ServerData;
import com.dorranex.lagdiag.client.profile.SpikeRecord;
import com.dorranex.lagdiag.core.Names;
import com.dorranex.lagdiag.report.ServerReport;

import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Turns recent data into diagnosed findings. The last result is cached until the span
 * changes or a new client window has been recorded.
 */
public final class Analysis {

    private Analysis() {
    }

    /**
     * A diagnosis over a time span. {@code client} is the merged client profile across the
     * span; {@code spikes} are the frame spikes inside it; {@code server} is the merged
     * server report received during the span, or {@code null} when none was received.
     */
    public record Result(long spanMillis, long computedAt, ClientWindow client,
                         List<SpikeRecord> spikes, ServerReport server, List<Finding> findings) {

        /** The first finding, or {@code null} when there are none. */
        public Finding top() {
            return findings.isEmpty() ? null : findings.getFirst();
        }
    }

    private static Result cached;
    private static long cachedSpan;
    private static ClientWindow cachedFor;

    /**
     * Returns the cached result only when the span is the same and the profiler's last window is
     * the same object, so a repeated call within one window costs nothing. A changed span or a
     * newly recorded window forces a recompute.
     */
    public static Result recent(long spanMillis) {
        ClientWindow latest = ClientProfiler.lastWindow;
        if (cached != null && cachedSpan == spanMillis && cachedFor == latest) {
            return cached;
        }
        // Server reports are read only while ServerData is in the RECEIVING state; in any other
        // state an empty list is passed, so the result's server is null.
        cached = compute(spanMillis,
                ClientProfiler.since(spanMillis),
                ClientProfiler.spikes(spanMillis),
                ServerData.state == ServerData.State.RECEIVING ? ServerData.since(spanMillis) : List.of());
        cachedSpan = spanMillis;
        cachedFor = latest;
        return cached;
    }

    /**
     * Merges the given windows and reports and runs the diagnoser once; this path never reads or
     * writes the cache. Dimension, player height and vsync are read from the live client at call
     * time.
     */
    public static Result compute(long spanMillis, List<ClientWindow> windows, List<SpikeRecord> spikes,
                                 List<ServerReport> serverReports) {
        ClientWindow clientWindow = ClientWindow.merge(windows);
        ServerReport serverReport = serverReports.isEmpty() ? null : ServerReport.merge(serverReports);

        Minecraft mc = Minecraft.getInstance();
        // With no level loaded the dimension is the empty string; with no player the height falls
        // back to 64.
        String dim = mc.level == null ? "" : Names.shorten(mc.level.dimension().identifier().toString());
        int y = mc.player == null ? 64 : mc.player.blockPosition().getY();
        boolean vsync = mc.options.enableVsync().get();

        List<Finding> findings = Diagnoser.analyze(
                new Diagnoser.Input(clientWindow, spikes, serverReport, dim, y, vsync));
        return new Result(spanMillis, System.currentTimeMillis(), clientWindow, spikes, serverReport, findings);
    }

    /**
     * Clears the cached result so the next recent call recomputes whatever its span.
     */
    public static void invalidate() {
        cached = null;
    }
}
