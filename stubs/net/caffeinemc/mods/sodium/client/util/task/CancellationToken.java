// Stand-in for Sodium's CancellationToken.
package net.caffeinemc.mods.sodium.client.util.task;

@FunctionalInterface
public interface CancellationToken {
    boolean isCancelled();
}
