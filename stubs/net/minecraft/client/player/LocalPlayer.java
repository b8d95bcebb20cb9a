// Stand-in for Minecraft 26.2's LocalPlayer: messages to the player go to the chat.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class LocalPlayer extends Entity {
    public LocalPlayer(ClientLevel level) {
        super(BuiltInRegistries.ENTITY_TYPE.getOrCreate(Identifier.parse("player"), EntityType::new), level, 0);
    }

    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().gui.addMessage(message);
    }
}
