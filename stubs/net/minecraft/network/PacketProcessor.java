// Stand-in for Minecraft 26.2's PacketProcessor: packets queued from the network, handled on the game thread.
package net.minecraft.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.protocol.Packet;

public class PacketProcessor {
    private final Queue<ListenerAndPacket<?>> packetsToBeHandled = new ConcurrentLinkedQueue<>();

    public <T extends PacketListener> void scheduleIfPossible(T listener, Packet<T> packet) {
        packetsToBeHandled.add(new ListenerAndPacket<>(listener, packet));
    }

    public void processQueuedPackets() {
        ListenerAndPacket<?> next;
        while ((next = packetsToBeHandled.poll()) != null) next.handle();
    }

    record ListenerAndPacket<T extends PacketListener>(T listener, Packet<T> packet) {
        public void handle() {
            packet.handle(listener);
        }
    }
}
