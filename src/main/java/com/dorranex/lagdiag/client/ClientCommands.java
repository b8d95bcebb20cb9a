/*
 * Builds the client-side /lagdiag command tree. The bare command and "details" open screens. Other
 * subcommands toggle or persist ClientConfig fields, drive LagDiagState recording windows, or
 * print summaries from Analysis, Scanner and ServerData into chat. Handlers return 1 when they act
 * and 0 when there is nothing to do.
 */
package com.dorranex.lagdiag.client;

import static net.fabricmc.fabric.api.client.command.v2.ClientCommands.argument;
import static net.fabricmc.fabric.api.client.command.v2.ClientCommands.literal;

import com.dorranex.lagdiag.client.analysis.Analysis;
import com.dorranex.lagdiag.client.analysis.Finding;
import com.dorranex.lagdiag.client.profile.ClientProfiler;
import com.dorranex.lagdiag.client.profile.ServerData;
import com.dorranex.lagdiag.client.ui.DashboardScreen;
import com.dorranex.lagdiag.client.ui.HudOverlay;
import com.dorranex.lagdiag.client.ui.LagCheckScreen;
import com.dorranex.lagdiag.core.Fmt;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Client-side debug commands. No OP level; these only touch this client or open screens. */
public final class ClientCommands {
    private ClientCommands() {}

    public static void register(CommandDispatcher<FabricClientCommandSource> d) {
        d.register(literal("lagdiag")
                .executes(ctx -> {
                    Minecraft mc = ctx.getSource().getClient();
                    // setScreen is queued through schedule, so it runs as a later client-thread
                    // task after command handling returns, not inside the command callback.
                    mc.schedule(() -> mc.gui.setScreen(new LagCheckScreen()));
                    return 1;
                })
                .then(literal("details").executes(ctx -> {
                    Minecraft mc = ctx.getSource().getClient();
                    mc.schedule(() -> mc.gui.setScreen(new DashboardScreen()));
                    return 1;
                }))
                .then(literal("hud").executes(ctx -> {
                    // Only the in-memory flag flips. It is not saved, and ClientConfig.load forces
                    // it back to false on the next start.
                    ClientConfig.hudVisible = !ClientConfig.hudVisible;
                    ctx.getSource().sendFeedback(msg("Overlay " + (ClientConfig.hudVisible ? "on" : "off")
                            + " (F8 also toggles it)"));
                    return 1;
                }))
                .then(literal("record")
                        .executes(ctx -> { LagDiagState.startRecording(60); return 1; })
                        .then(argument("seconds", IntegerArgumentType.integer(5, 600))
                                .executes(ctx -> {
                                    // The argument is limited to 5–600 seconds, and the bare
                                    // "record" uses 60. Either path overwrites any window already
                                    // running.
                                    LagDiagState.startRecording(IntegerArgumentType.getInteger(ctx, "seconds"));
                                    return 1;
                                })))
                .then(literal("stop").executes(ctx -> {
                    // With no open recording window, the command returns 0 and shows an error.
                    if (!LagDiagState.recording()) {
                        ctx.getSource().sendError(Component.literal("Not recording."));
                        return 0;
                    }
                    LagDiagState.stopRecording();
                    return 1;
                }))
                .then(literal("export").executes(ctx -> {
                    // Exports the last finished recording if one exists; otherwise it exports an
                    // analysis of the most recent 60,000 ms.
                    Analysis.Result r = LagDiagState.lastRecording != null ? LagDiagState.lastRecording
                            : Analysis.recent(60_000);
                    try {
                        Path p = ReportExporter.export(r);
                        ctx.getSource().sendFeedback(msg("Saved report to " + p.toAbsolutePath()));
                    } catch (Exception e) {
                        // Any exception from the export, I/O included, becomes a chat error, and
                        // the command still returns 1.
                        ctx.getSource().sendError(Component.literal("Export failed: " + e.getMessage()));
                    }
                    return 1;
                }))
                .then(literal("scan").executes(ctx -> {
                    Scanner.Result r = Scanner.scan();
                    // A null scan result ends the command with 0 and prints nothing.
                    if (r == null) return 0;
                    FabricClientCommandSource src = ctx.getSource();
                    src.sendFeedback(msg(r.entities() + " entities and " + r.blockEntities()
                            + " block entities loaded near you."));
                    // Only the first five chunks of the result list are printed, in the order
                    // Scanner returned them.
                    for (int i = 0; i < Math.min(5, r.chunks().size()); i++) {
                        Scanner.ChunkCount c = r.chunks().get(i);
                        // The chunk is wrapped as a location with an empty dimension string and
                        // the player's current Y, so HudOverlay.direction can describe where it
                        // lies.
                        String where = HudOverlay.direction(src.getClient(), Finding.Location.ofChunk("", c.x(), c.z(), src.getPlayer().blockPosition().getY()));
                        // The bracket lists whichever top names are non-empty and adds a comma
                        // only when both are present. "zombie" and "hopper" give "(zombie,
                        // hopper)", an empty entity name gives "(hopper)", and an empty block
                        // entity name gives "(zombie)".
                        src.sendFeedback(Component.literal("  " + where + " — " + c.entities() + " entities, "
                                + c.blockEntities() + " block entities (" + c.topEntity()
                                + (c.topBlockEntity().isEmpty() ? "" : (c.topEntity().isEmpty() ? "" : ", ") + c.topBlockEntity()) + ")")
                                .withStyle(ChatFormatting.GRAY));
                    }
                    return 1;
                }))
                .then(literal("top").executes(ctx -> {
                    Analysis.Result r = Analysis.recent(60_000);
                    List<Finding> findings = r.findings();
                    FabricClientCommandSource src = ctx.getSource();
                    // The summary covers the last 60 seconds. The server's average tick time is
                    // appended only when ServerData reports fresh data and has a latest report.
                    src.sendFeedback(msg("Last " + Fmt.num(r.client().seconds()) + "s: " + Fmt.num(r.client().fps())
                            + " FPS, " + r.spikes().size() + " spikes"
                            + (ServerData.fresh() && ServerData.latest() != null ? ", server " + Fmt.ms(ServerData.latest().avgMspt()) + "/tick" : "")));
                    for (int i = 0; i < Math.min(5, findings.size()); i++) {
                        Finding f = findings.get(i);
                        // The switch expression has no default, so a new severity in Finding stops
                        // this from compiling until it is given a colour.
                        ChatFormatting color = switch (f.severity()) {
                            case CRITICAL -> ChatFormatting.RED;
                            case WARNING -> ChatFormatting.GOLD;
                            case INFO -> ChatFormatting.AQUA;
                            case OK -> ChatFormatting.GREEN;
                        };
                        // Findings without a location get no suffix; the others get a grey
                        // direction hint.
                        src.sendFeedback(Component.literal((i + 1) + ". " + f.plain().title())
                                .withStyle(color)
                                .append(Component.literal(f.location() == null ? ""
                                        : "  @ " + HudOverlay.direction(src.getClient(), f.location()))
                                        .withStyle(ChatFormatting.GRAY)));
                    }
                    return 1;
                }))
                .then(literal("reset").executes(ctx -> {
                    // Client samples, server reports and Analysis state are cleared together, so
                    // later summaries do not mix old data with new.
                    ClientProfiler.reset();
                    ServerData.clearData();
                    Analysis.invalidate();
                    ctx.getSource().sendFeedback(msg("Cleared collected data."));
                    return 1;
                }))
                .then(literal("profile")
                        .then(literal("always").executes(ctx -> {
                            // Both profile modes save immediately, so the choice survives
                            // restarts, unlike the HUD toggle.
                            ClientConfig.alwaysProfile = true;
                            ClientConfig.save();
                            ctx.getSource().sendFeedback(msg("Detailed profiling stays on even with the HUD hidden."));
                            return 1;
                        }))
                        .then(literal("auto").executes(ctx -> {
                            ClientConfig.alwaysProfile = false;
                            ClientConfig.save();
                            ctx.getSource().sendFeedback(msg("Detailed profiling runs only while the HUD/dashboard is open or recording."));
                            return 1;
                        })))
                .then(literal("corner")
                        .then(argument("corner", IntegerArgumentType.integer(0, 3)).executes(ctx -> {
                            // The 0–3 bound matches the corners documented on
                            // ClientConfig.hudCorner. The value is saved, but no chat feedback is
                            // sent.
                            ClientConfig.hudCorner = IntegerArgumentType.getInteger(ctx, "corner");
                            ClientConfig.save();
                            return 1;
                        }))));
    }

    /**
     * Prefixes the text with an aqua "[Lag Diagnostics] " tag and renders the text itself in
     * white.
     */
    private static Component msg(String text) {
        return Component.literal("[Lag Diagnostics] ")
                .withStyle(ChatFormatting.AQUA)
                .append(Component.literal(text).withStyle(ChatFormatting.WHITE));
    }
}
