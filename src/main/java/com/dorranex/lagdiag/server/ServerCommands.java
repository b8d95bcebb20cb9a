/*
 * Registers the operator-only serverlag chat command and prints the result of a timed server
 * capture back to whoever ran it. run announces the capture, hands ServerProfiler.capture a
 * callback and returns at once. print runs later, when the profiler fires that callback, and turns
 * the merged ServerReport into chat lines: a summary, per-category times, five-row sections per
 * source kind, the hottest chunks and the worst spike ticks.
 */
package com.dorranex.lagdiag.server;

import com.dorranex.lagdiag.core.Fmt;
import com.dorranex.lagdiag.report.ChunkEntry;
import com.dorranex.lagdiag.report.Entry;
import com.dorranex.lagdiag.report.ServerCat;
import com.dorranex.lagdiag.report.ServerReport;
import com.dorranex.lagdiag.report.SpikeTick;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.permissions.Permissions;

/** Operator command for one-off server profiling, printed to chat. */
public final class ServerCommands {

	private ServerCommands() {}

	/**
	 * Without an argument the capture lasts 10 seconds; Brigadier accepts only 1 to 120 for the
	 * argument, so other values are rejected before run is reached.
	 */
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("serverlag")
				.requires(src -> src.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
				.executes(ctx -> run(ctx.getSource(), 10))
				.then(Commands.argument("seconds", IntegerArgumentType.integer(1, 120))
						.executes(ctx -> run(ctx.getSource(),
								IntegerArgumentType.getInteger(ctx, "seconds")))));
	}

	/**
	 * Returns 1 straight away; the report arrives in a later tick through the callback, which
	 * keeps src for printing.
	 */
	private static int run(CommandSourceStack src, int seconds) {
		src.sendSuccess(() -> Component.literal("[Lag Diagnostics] Profiling the server for "
				+ seconds + "s...").withStyle(ChatFormatting.GRAY), false);
		ServerProfiler.capture(seconds, report -> print(src, report));
		return 1;
	}

	private static void print(CommandSourceStack src, ServerReport r) {
		send(src, Component.literal("===== Server lag report ("
				+ r.ticks() + " ticks) =====").withStyle(ChatFormatting.GOLD));

		// An average above 50 ms is red, above 30 ms yellow, otherwise green; 42 ms, for example,
		// shows yellow.
		ChatFormatting msptColor = r.avgMspt() > 50 ? ChatFormatting.RED
				: r.avgMspt() > 30 ? ChatFormatting.YELLOW : ChatFormatting.GREEN;
		send(src, Component.literal("MSPT ").withStyle(ChatFormatting.GRAY)
				.append(Component.literal(Fmt.ms(r.avgMspt())).withStyle(msptColor))
				.append(Component.literal("  p95 " + Fmt.ms(r.percentileMspt(0.95))
						+ "  max " + Fmt.ms(r.maxMspt())
						+ "  TPS " + Fmt.f1(r.tps())
						+ "  entities " + Fmt.num(r.entityCount())
						+ "  chunks " + Fmt.num(r.loadedChunks())).withStyle(ChatFormatting.GRAY)));

		MutableComponent cats = Component.literal("Per tick: ").withStyle(ChatFormatting.GRAY);
		for (ServerCat c : ServerCat.VALUES) {
			double ms = r.perTickMs(c);
			// Categories under 0.05 ms per tick are skipped, so the line can be just its prefix
			// when every category is tiny.
			if (ms < 0.05) {
				continue;
			}
			cats.append(Component.literal(c.label + " ").withStyle(ChatFormatting.WHITE))
					.append(Component.literal(Fmt.ms(ms) + "  ").withStyle(ChatFormatting.AQUA));
		}
		send(src, cats);

		section(src, "Entities (tick time)", r.entities(), r.ticks());
		section(src, "Block entities", r.blockEntities(), r.ticks());
		section(src, "Random ticks", r.randomTicks(), r.ticks());
		section(src, "Scheduled ticks", r.scheduledTicks(), r.ticks());
		section(src, "Neighbor updates (redstone)", r.neighborUpdates(), r.ticks());

		if (!r.chunks().isEmpty()) {
			send(src, Component.literal("Hottest chunks:").withStyle(ChatFormatting.YELLOW));
			List<ChunkEntry> chunks = r.chunks();
			for (int i = 0; i < Math.min(5, chunks.size()); i++) {
				ChunkEntry c = chunks.get(i);
				// Finds this chunk's largest per-category time; on a tie the lower index wins, and
				// that index picks both the top name and the label.
				int best = 0;
				for (int k = 1; k < c.ns().length; k++) {
					if (c.ns()[k] > c.ns()[best]) best = k;
				}
				String what = c.top()[best].isEmpty()
						? ServerCat.HEAT_LABELS[best]
						: c.top()[best] + " (" + ServerCat.HEAT_LABELS[best].toLowerCase() + ")";
				send(src, Component.literal("  " + c.blockX() + " ~ " + c.blockZ()
						+ " [" + c.dim() + "]  ").withStyle(ChatFormatting.WHITE)
						.append(Component.literal(Fmt.ms(c.totalNs() / 1e6 / Math.max(1, r.ticks())) + "/tick  ")
								.withStyle(ChatFormatting.AQUA))
						.append(Component.literal(what).withStyle(ChatFormatting.GRAY)));
			}
		}

		if (!r.spikes().isEmpty()) {
			send(src, Component.literal(r.spikes().size() + " spike tick(s):")
					.withStyle(ChatFormatting.RED));
			// The header counts every spike, but only the five slowest, by microseconds
			// descending, are listed.
			List<SpikeTick> spikes = r.spikes().stream()
					.sorted((a, b) -> Integer.compare(b.micros(), a.micros()))
					.limit(5)
					.toList();
			for (SpikeTick s : spikes) {
				// 73,500 microseconds become 73.5 ms before formatting; the name and chunk parts
				// are dropped when their strings are empty.
				send(src, Component.literal("  " + Fmt.ms(s.micros() / 1000.0) + "  "
						+ s.dominantCat().label
						+ (s.topName().isEmpty() ? "" : " — " + s.topName())
						+ (s.topChunk().isEmpty() ? "" : " @ " + s.topChunk()))
						.withStyle(ChatFormatting.GRAY));
			}
		}
	}

	private static void section(CommandSourceStack src, String title, List<Entry> entries, int ticks) {
		if (entries.isEmpty()) {
			return;
		}
		send(src, Component.literal(title + ":").withStyle(ChatFormatting.YELLOW));
		for (int i = 0; i < Math.min(5, entries.size()); i++) {
			Entry e = entries.get(i);
			// Double division keeps fractional rates, so 10 occurrences over 20 ticks shows 0.5
			// per tick rather than 0.
			send(src, Component.literal("  " + e.name() + "  ").withStyle(ChatFormatting.WHITE)
					.append(Component.literal(Fmt.ms(e.ns() / 1e6 / Math.max(1, ticks)) + "/tick")
							.withStyle(ChatFormatting.AQUA))
					.append(Component.literal("  ×" + Fmt.num(e.count() / Math.max(1.0, ticks)) + "/tick")
							.withStyle(ChatFormatting.GRAY)));
		}
	}

	private static void send(CommandSourceStack src, Component c) {
		src.sendSuccess(() -> c, false);
	}
}
