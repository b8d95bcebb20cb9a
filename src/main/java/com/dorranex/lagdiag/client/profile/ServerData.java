package com.dorranex.lagdiag.client.profile;

import com.dorranex.lagdiag.report.ServerReport;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The client's store of {@link ServerReport}s received from the server.
 */
public final class ServerData {

    /**
     * Where the server-side half of the data stands.
     */
    public enum State {
        /** nothing has been requested or received */
        UNAVAILABLE,
        /** requested, not yet answered */
        PENDING,
        /** the server refused */
        DENIED,
        /** reports are arriving */
        RECEIVING
    }

    /** maximum number of reports kept */
    private static final int HISTORY = 600;

    /**
     * Plain ArrayDeque with static fields and no locking, so every access must stay on one thread.
     */
    private static final ArrayDeque<ServerReport> reports = new ArrayDeque<>();

    public static State state = State.UNAVAILABLE;
    /** human-readable companion to {@link #state} */
    public static String message = "";
    /** 0 when nothing has ever arrived */
    public static long lastReceived;

    private ServerData() {}

    public static void add(ServerReport report) {
        reports.addLast(report);
        while (reports.size() > HISTORY) reports.removeFirst();
        lastReceived = System.currentTimeMillis();
        // Any arrival sets RECEIVING, even after DENIED or PENDING.
        state = State.RECEIVING;
    }

    public static ServerReport latest() {
        return reports.peekLast();
    }

    /** the reports from the last {@code window} milliseconds, oldest first */
    public static List<ServerReport> since(long window) {
        long cutoff = System.currentTimeMillis() - window;
        List<ServerReport> out = new ArrayList<>();
        Iterator<ServerReport> it = reports.descendingIterator();
        while (it.hasNext()) {
            ServerReport r = it.next();
            // Walks newest first and stops at the first old report after a match, assuming reports
            // arrive in time order.
            if (r.timeMillis() < cutoff && !out.isEmpty()) break;
            if (r.timeMillis() >= cutoff) out.addFirst(r);
        }
        return out;
    }

    /** chronological per-tick MSPT across the stored history, newest last */
    public static float[] recentMspt(int max) {
        int total = 0;
        List<ServerReport> list = new ArrayList<>(reports);
        for (ServerReport r : list) total += r.tickMicros().length;
        // Keeps the newest ticks: with max 100 and 250 stored ticks, out holds the last 100 in
        // order.
        int n = Math.min(max, total);
        float[] out = new float[n];
        int idx = n - 1;
        for (int i = list.size() - 1; i >= 0 && idx >= 0; i--) {
            int[] m = list.get(i).tickMicros();
            for (int k = m.length - 1; k >= 0 && idx >= 0; k--) out[idx--] = m[k] / 1000f;
        }
        return out;
    }

    public static boolean fresh() {
        // Fresh means a report arrived within the last 3 seconds.
        return state == State.RECEIVING && System.currentTimeMillis() - lastReceived < 3000;
    }

    /**
     * Empties everything — history included — and drops back to {@link State#UNAVAILABLE}.
     */
    public static void clear() {
        reports.clear();
        state = State.UNAVAILABLE;
        message = "";
        lastReceived = 0;
    }

    /**
     * Drops the buffered reports *without* touching {@link #state}.
     */
    public static void clearData() {
        reports.clear();
    }
}
