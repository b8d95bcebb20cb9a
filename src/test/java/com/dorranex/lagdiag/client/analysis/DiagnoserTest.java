package com.dorranex.lagdiag.client.analysis;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorranex.lagdiag.Windows;
import com.dorranex.lagdiag.client.profile.ClientCat;
import com.dorranex.lagdiag.client.profile.ClientWindow;
import com.dorranex.lagdiag.client.profile.SpikeRecord;
import com.dorranex.lagdiag.report.Entry;
import com.dorranex.lagdiag.report.ServerReport;

import java.util.List;

import org.junit.jupiter.api.Test;

class DiagnoserTest {

    static List<Finding> analyze(ClientWindow client, List<SpikeRecord> spikes, ServerReport server) {
        return Diagnoser.analyze(new Diagnoser.Input(client, spikes, server, "overworld", 64, false));
    }

    static Finding area(List<Finding> findings, String area) {
        return findings.stream().filter(f -> f.area().equals(area)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + area + " finding in " + findings));
    }

    @Test
    void entityRenderingNamesTheDensestChunkWithItsRatePerFrame() {
        Windows w = new Windows().perFrame(ClientCat.ENTITY_RENDER, 1.0);
        w.entityRender = List.of(new Entry("zombie", 150, 100_000_000L, 1_000_000L));
        w.chunks = List.of(Windows.chunk(2, 3, 0, 100_000_000L, 150, "zombie"));

        Finding entities = area(analyze(w.build(), List.of(), null), "Entities");

        assertTrue(entities.evidence().contains("Densest chunk: 1.5 per frame around 40, 56."), entities.evidence()::toString);
    }
}
