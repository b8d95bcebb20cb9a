package com.dorranex.lagdiag.server;

import com.dorranex.lagdiag.LagDiag;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/** Server-side settings stored in {@code config/lagdiag-server.properties}. */
public final class ServerConfig {

	/** Let non-operators on a dedicated server receive server profiling data too. */
	public static boolean allowNonOps = false;

	private ServerConfig() {}

	public static void load() {
		Path path = FabricLoader.getInstance().getConfigDir().resolve("lagdiag-server.properties");
		Properties p = new Properties();
		if (Files.exists(path)) {
			try (Reader r = Files.newBufferedReader(path)) {
				p.load(r);
			} catch (IOException e) {
				LagDiag.LOG.warn("Could not read {}", path, e);
				return;
			}
		}
		// A missing file yields the default of false; an unreadable one is left as it is and the
		// setting keeps its current value.
		allowNonOps = Boolean.parseBoolean(p.getProperty("allowNonOps", "false"));
		p.setProperty("allowNonOps", Boolean.toString(allowNonOps));
		// The file is written back on every load that could read it, so a missing key is added with
		// its current value and the comment is refreshed.
		try (Writer w = Files.newBufferedWriter(path)) {
			p.store(w, "Lag Diagnostics server settings. allowNonOps: let non-operators see server profiling data.");
		} catch (IOException e) {
			LagDiag.LOG.warn("Could not write {}", path, e);
		}
	}
}
