// Stand-in for Fabric API's PacketSender (handed to join callbacks; the mod sends through ClientPlayNetworking).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
