// Stand-in for Minecraft 26.2's ServerPlayer: name, id, permission level and connection.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class ServerPlayer extends Entity {
    public ServerGamePacketListenerImpl connection;
    private final String name;
    private final UUID uuid;
    private final int permissionLevel;

    public ServerPlayer(ServerLevel level, String name, int permissionLevel) {
        super(BuiltInRegistries.ENTITY_TYPE.getOrCreate(Identifier.parse("player"), EntityType::new), level, 0);
        this.name = name;
        // The UUID comes from the name here; in the game it comes from the player's profile.
        this.uuid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        this.permissionLevel = permissionLevel;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public PermissionSet permissions() {
        return permission -> permissionLevel >= permission.level();
    }

    public void sendSystemMessage(Component message) {
        connection.send(new ClientboundSystemChatPacket(message));
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this);
    }
}
