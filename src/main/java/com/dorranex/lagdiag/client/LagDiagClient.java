/*
 * Client startup. It loads preferences, installs the GC monitor, points ClientHooks.sink at the
 * block-entity profiler, and registers the F8/F9 keys, the HUD element, payload receivers,
 * connection events and commands. At the end of each client tick it handles key presses, then
 * advances LagDiagState and then Highlighter, in that order.
 */
package com.dorranex.lagdiag.client;

import com.dorranex.lagdiag.client.profile.ClientProfiler;
import com.dorranex.lagdiag.client.profile.GcMonitor;
import com.dorranex.lagdiag.client.profile.ServerData;
import com.dorranex.lagdiag.client.ui.HudOverlay;
import com.dorranex.lagdiag.client.ui.LagCheckScreen;
import com.dorranex.lagdiag.core.ClientHooks;
import com.dorranex.lagdiag.net.ServerReportPayload;
import com.dorranex.lagdiag.net.StatusPayload;
import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

public class LagDiagClient implements ClientModInitializer {
    public static KeyMapping hudKey;
    public static KeyMapping dashboardKey;

    @Override
    public void onInitializeClient() {
        ClientConfig.load();
        GcMonitor.install();
        // From here on, block-entity tick timings reported through ClientHooks go to
        // ClientProfiler.
        ClientHooks.sink = ClientProfiler::blockEntityTick;

        KeyMapping.Category category = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath("lagdiag", "main"));
        hudKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.lagdiag.hud", InputConstants.Type.KEYBOARD, InputConstants.KEY_F8, category));
        dashboardKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.lagdiag.dashboard", InputConstants.Type.KEYBOARD, InputConstants.KEY_F9, category));

        // addLast places the overlay after the HUD elements registered so far.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("lagdiag", "hud"), new HudOverlay());

        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // Every queued press is drained, and each one flips the flag, so two presses in one
            // tick cancel out.
            while (hudKey.consumeClick()) {
                ClientConfig.hudVisible = !ClientConfig.hudVisible;
            }
            while (dashboardKey.consumeClick()) {
                // F9 opens the lag check only when no other screen is showing. Presses made while
                // a screen is open are consumed and discarded.
                if (mc.gui.screen() == null) {
                    mc.gui.setScreen(new LagCheckScreen());
                }
            }
            // LagDiagState runs first, so an expired recording is stopped and the profiling and
            // subscription flags are updated before the highlight is drawn.
            LagDiagState.tick();
            Highlighter.tick();
        });

        ClientPlayNetworking.registerGlobalReceiver(ServerReportPayload.TYPE,
                (payload, ctx) -> ServerData.add(payload.report()));
        // A denied status always sets DENIED. An allowed status moves the state to PENDING unless
        // reports are already arriving.
        ClientPlayNetworking.registerGlobalReceiver(StatusPayload.TYPE, (payload, ctx) -> {
            ServerData.message = payload.message();
            if (!payload.allowed()) {
                ServerData.state = ServerData.State.DENIED;
            } else if (ServerData.state != ServerData.State.RECEIVING) {
                ServerData.state = ServerData.State.PENDING;
            }
        });

        // Joining reuses the disconnect cleanup and also drops client samples, so a new session
        // never analyses frames from the previous one.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, mc) -> {
            LagDiagState.onDisconnect();
            ClientProfiler.reset();
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, mc) -> LagDiagState.onDisconnect());

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> ClientCommands.register(dispatcher));
    }
}
