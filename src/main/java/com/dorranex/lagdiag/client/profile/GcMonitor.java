/*
 * Records stop-the-world garbage-collection pauses by registering a listener on each GC MXBean
 * that emits notifications. The listener ignores other notification types and concurrent
 * collections, then queues a Pause stamped with the time it arrived. A consumer drains the queue
 * one pause at a time through poll. install registers once; later calls return immediately.
 */
package com.dorranex.lagdiag.client.profile;

import com.dorranex.lagdiag.LagDiag;
import com.sun.management.GarbageCollectionNotificationInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.management.NotificationEmitter;
import javax.management.openmbean.CompositeData;

/**
 * Captures garbage-collection pauses from the JVM's {@link GarbageCollectionNotificationInfo}
 * notifications and queues them until they are polled.
 */
public final class GcMonitor {

    /**
     * @param endNanos   when the pause was recorded, {@link System#nanoTime()} clock
     * @param durationMs JVM-reported duration
     */
    public record Pause(long endNanos, double durationMs, String collector, String cause) {}

    /**
     * A concurrent queue is used because the listener and poll can run on different threads.
     */
    private static final ConcurrentLinkedQueue<Pause> pauses = new ConcurrentLinkedQueue<>();
    private static boolean installed;

    private GcMonitor() {}

    public static void install() {
        // The flag is set before registering, so a bean that fails is not retried on a later call.
        if (installed) return;
        installed = true;

        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            // Beans that do not implement NotificationEmitter cannot report collections and are
            // skipped.
            if (!(bean instanceof NotificationEmitter emitter)) continue;
            try {
                emitter.addNotificationListener((notification, handback) -> {
                    if (!GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION
                            .equals(notification.getType())) {
                        return;
                    }
                    GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo
                            .from((CompositeData) notification.getUserData());

                    // concurrent cycles don't stop the world — they aren't frame pauses
                    if (!isPause(info)) return;

                    // endNanos is the time the notification was handled, not a time supplied by
                    // the JVM.
                    long now = System.nanoTime();
                    pauses.add(new Pause(now,
                            info.getGcInfo().getDuration(),
                            info.getGcName(),
                            info.getGcCause()));
                }, null, null);
            } catch (RuntimeException e) {
                // A failure on one bean is logged, and the loop goes on to register the remaining
                // beans.
                LagDiag.LOG.warn("Could not listen to GC {}", bean.getName(), e);
            }
        }
    }

    private static boolean isPause(GarbageCollectionNotificationInfo info) {
        String name = info.getGcName();
        String action = info.getGcAction();
        // concurrent collectors report "Cycles"/"Concurrent" phases that don't pause
        if (name.contains("Cycles") || name.contains("Concurrent")) return false;
        // A missing action counts as a pause; any action containing "concurrent" in any letter
        // case does not.
        return action == null || !action.toLowerCase().contains("concurrent");
    }

    /**
     * Returns null when no pause is queued; each pause is handed out once.
     */
    public static Pause poll() { return pauses.poll(); }
}
