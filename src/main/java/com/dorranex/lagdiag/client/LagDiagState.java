/*
 * Holds static state shared by commands, screens and the tick loop. Each tick it decides whether
 * detailed profiling runs and keeps the server subscription in step with that decision. A
 * recording is a time window: startRecording opens it, tick or stopRecording closes it, and
 * closing runs Analysis over that span and stores the result.
 */
package com.dorranex.lagdiag.client;

import com.dorranex.lagdiag.client.analysis.Analysis;
import com.dorranex.lagdiag.client.analysis.Finding;
import com.dorranex.lagdiag.client.profile.ClientProfiler;
import com.dorranex.lagdiag.client.profile.ServerData;
import com.dorranex.lagdiag.core.Profiling;
import com.dorranex.lagdiag.net.SubscribePayload;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Client-wide mutable state: recording windows, the active chunk highlight, and
 * the subscription that tells the server when anyone wants its data.
 */
public final class LagDiagState {
    /**
     * tick counts this flag as a reason to keep profiling on.
     */
    public static boolean dashboardOpen = false;

    /**
     * Zero means no recording has been started, or the last one has been closed.
     */
    public static long recordingStart = 0;
    public static long recordingUntil = 0;
    public static Analysis.Result lastRecording = null;
    public static boolean showRecording = false;

    public static Finding.Location highlight = null;
    public static long highlightUntil = 0;

    /**
     * Holds the flag last sent to the server. tick compares against it, so a packet goes out only
     * on a change.
     */
    private static boolean subscribed = false;

    private LagDiagState() {}

    public static boolean recording() {
        return recordingUntil > System.currentTimeMillis();
    }

    public static void startRecording(int seconds) {
        long now = System.currentTimeMillis();
        recordingStart = now;
        // seconds * 1000L is computed as a long, so large second counts cannot overflow int.
        recordingUntil = now + seconds * 1000L;
        showRecording = true;
        if (Minecraft.getInstance().gui.screen() == null) {
            message(Component.literal("Lag check running for " + seconds + "s — play normally where it lags.")
                    .withStyle(ChatFormatting.GRAY));
        }
        // Ticking at once turns profiling and the subscription on without waiting for the next
        // client tick.
        tick();
    }

    public static void stopRecording() {
        if (recordingStart == 0) return;
        long now = System.currentTimeMillis();
        // The span is the elapsed time, capped at the deadline, and at least 1000 ms. Started at
        // 10,000 and stopped at 12,500 gives 2,500. Stopped at 10,300 gives 1,000. Closed by tick
        // at 71,000 with a 70,000 deadline gives 60,000.
        long span = Math.max(1000, Math.min(now, recordingUntil) - recordingStart);
        recordingUntil = 0;
        recordingStart = 0;
        // Analysis runs over the last span milliseconds. Server samples are included only while
        // reports are actually being received.
        lastRecording = Analysis.compute(span,
                ClientProfiler.since(span),
                ClientProfiler.spikes(span),
                ServerData.state == ServerData.State.RECEIVING ? ServerData.since(span) : List.of());
        showRecording = true;
        if (Minecraft.getInstance().gui.screen() == null) {
            Finding top = null;
            // The top suspect is the first finding, in list order, that is not a symptom.
            for (Finding f : lastRecording.findings()) {
                if (!f.isSymptom()) { top = f; break; }
            }
            message(Component.literal("Lag check done. ").withStyle(ChatFormatting.GREEN)
                    .append(Component.literal(top == null ? "" : "Top suspect: " + top.plain().title() + ". ")
                            .withStyle(ChatFormatting.WHITE))
                    .append(Component.literal("Press F9 to see the results.").withStyle(ChatFormatting.GRAY)));
        }
    }

    public static void setHighlight(Finding.Location loc) {
        highlight = loc;
        highlightUntil = System.currentTimeMillis() + 15_000;
    }

    public static void tick() {
        // This runs before the activity check, so a window that has just ended no longer keeps
        // profiling on.
        if (recordingStart != 0 && System.currentTimeMillis() >= recordingUntil) {
            stopRecording();
        }

        boolean active = ClientConfig.hudVisible || dashboardOpen || recording() || ClientConfig.alwaysProfile;
        Profiling.client = active;

        Minecraft mc = Minecraft.getInstance();
        boolean connected = mc.getConnection() != null;
        boolean canSend = connected && ClientPlayNetworking.canSend(SubscribePayload.TYPE);

        if (!canSend) {
            // Vanilla server or no connection: nothing will ever arrive. Say so
            // once instead of showing an empty panel forever.
            subscribed = false;
            // Skipping clear when the state is already UNAVAILABLE stops it from running on every
            // tick.
            if (ServerData.state != ServerData.State.UNAVAILABLE) {
                ServerData.clear();
            }
            return;
        }
        if (active != subscribed) {
            ClientPlayNetworking.send(new SubscribePayload(active));
            subscribed = active;
            // A state that is already RECEIVING is not pushed back to PENDING.
            if (active && ServerData.state != ServerData.State.RECEIVING) {
                ServerData.state = ServerData.State.PENDING;
            }
        }
    }

    public static void onDisconnect() {
        // With subscribed false, the next tick on a new connection sends the subscription again if
        // profiling is active.
        subscribed = false;
        ServerData.clear();
        highlight = null;
    }

    public static void message(Component c) {
        Minecraft mc = Minecraft.getInstance();
        // Messages are dropped when there is no player.
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.literal("[Lag Diagnostics] ")
                    .withStyle(ChatFormatting.AQUA).append(c));
        }
    }
}
