/*
 * Drives ServerProfiler's static tick hooks directly, using sleeps to make slow ticks, and checks
 * the spike rule and who may see server data. Profiler state and ServerConfig.allowNonOps are
 * static, so each test ends by resetting both. That keeps ticks and the flag from one test out of
 * the next.
 */
package com.dorranex.lagdiag.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorranex.lagdiag.report.ServerReport;
import com.dorranex.lagdiag.report.SpikeTick;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServerProfilerTest {

    @AfterEach
    void clear() {
        ServerProfiler.reset();
        ServerConfig.allowNonOps = false;
    }

    /**
     * The sleep between tickStart and tickEnd sets how long the tick lasts.
     */
    static void tick(MinecraftServer server, long sleepMs) throws InterruptedException {
        ServerProfiler.tickStart();
        if (sleepMs > 0) Thread.sleep(sleepMs);
        ServerProfiler.tickEnd(server);
    }

    @Test
    void spikeTicksNeedTwentyTicksOfHistoryThenOver50msOrThriceTheMedianAndOver15ms() throws InterruptedException {
        MinecraftServer server = new MinecraftServer(false, false);
        ServerProfiler.reset();
        // The first 60 ms tick comes before any history, so it is not counted as a spike.
        tick(server, 60); // no history yet
        for (int i = 1; i < 20; i++) tick(server, 0);
        // Tick 20 has 20 earlier ticks as history, and 60 ms is over 50 ms, so it is a spike.
        tick(server, 60);
        // 20 ms is over 15 ms and more than three times the near-zero median, so it is a spike.
        // The 10 ms tick after it is under 15 ms, so it is not.
        tick(server, 20);
        tick(server, 10);
        for (int i = 23; i < 40; i++) tick(server, 0);

        // recent(2) reaches back over the first 60 ms tick yet holds no more spikes than
        // recent(1), since that tick had no history.
        assertEquals(0, ServerProfiler.recent(2).spikes().size() - ServerProfiler.recent(1).spikes().size());
        ServerReport last = ServerProfiler.recent(1);
        // recent(1) covers the newest 20 ticks. recent(5) returns 40 because only 40 ticks were
        // recorded.
        assertEquals(20, last.ticks());
        assertEquals(2, last.spikes().size());
        assertTrue(last.spikes().stream().mapToInt(SpikeTick::micros).min().orElseThrow() >= 20_000, last.spikes()::toString);
        assertEquals(40, ServerProfiler.recent(5).ticks());
    }

    @Test
    void serverDataIsForEveryoneOnAnIntegratedServerElseOperatorsOrAllowNonOps() {
        MinecraftServer dedicated = new MinecraftServer(true, false);
        ServerPlayer guest = new ServerPlayer(dedicated.getLevel(Level.OVERWORLD), "guest", 0);
        // On a dedicated server a guest with permission level 0 is refused, while level 4 is
        // allowed.
        assertFalse(ServerProfiler.canUse(guest));
        assertTrue(ServerProfiler.canUse(new ServerPlayer(dedicated.getLevel(Level.OVERWORLD), "admin", 4)));
        ServerConfig.allowNonOps = true;
        assertTrue(ServerProfiler.canUse(guest));
        // The flag is cleared before the integrated check, so that pass comes from the integrated
        // server alone.
        ServerConfig.allowNonOps = false;
        MinecraftServer integrated = new MinecraftServer(false, false);
        assertTrue(ServerProfiler.canUse(new ServerPlayer(integrated.getLevel(Level.OVERWORLD), "friend", 0)));
    }
}
