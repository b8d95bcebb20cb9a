/*
 * Server-side setup for the mod, run once at startup. It loads ServerConfig, registers the three
 * network payloads, and routes subscription packets, player disconnects, server start and stop,
 * and command registration into ServerProfiler and ServerCommands.
 */
package com.dorranex.lagdiag;

import com.dorranex.lagdiag.net.ServerReportPayload;
import com.dorranex.lagdiag.net.StatusPayload;
import com.dorranex.lagdiag.net.SubscribePayload;
import com.dorranex.lagdiag.server.ServerCommands;
import com.dorranex.lagdiag.server.ServerConfig;
import com.dorranex.lagdiag.server.ServerProfiler;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common entrypoint: payload registration, subscription handling, server-side
 * cleanup hooks.
 */
public class LagDiag implements ModInitializer {
    public static final String MOD_ID = "lagdiag";
    public static final Logger LOG = LoggerFactory.getLogger("LagDiagnostics");

    @Override
    public void onInitialize() {
        ServerConfig.load();

        // registerLarge lets report payloads reach 1,048,576 bytes (1 MiB), which is more than an
        // ordinary payload registration allows.
        PayloadTypeRegistry.clientboundPlay()
                .registerLarge(ServerReportPayload.TYPE, ServerReportPayload.CODEC, 1048576);
        PayloadTypeRegistry.clientboundPlay().register(StatusPayload.TYPE, StatusPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SubscribePayload.TYPE, SubscribePayload.CODEC);

        // Each subscribe packet passes its sending player and the requested on/off flag to
        // ServerProfiler.
        ServerPlayNetworking.registerGlobalReceiver(SubscribePayload.TYPE,
                (payload, ctx) -> ServerProfiler.setSubscribed(ctx.player(), payload.subscribe()));

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                ServerProfiler.playerLeft(handler.getPlayer()));
        // The profiler is reset on both start and stop so that its state from one server run does
        // not carry into the next run in the same process.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> ServerProfiler.reset());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> ServerProfiler.reset());

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, selection) -> ServerCommands.register(dispatcher));
    }
}
