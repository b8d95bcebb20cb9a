// Stand-in for Minecraft 26.2's CommandSourceStack: a player running a command; replies go to their chat.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

public class CommandSourceStack {
    private final ServerPlayer player;

    public CommandSourceStack(ServerPlayer player) {
        this.player = player;
    }

    public PermissionSet permissions() {
        return player.permissions();
    }

    /**
     * allowLogging is ignored here, unlike Minecraft, where it also decides whether the message is
     * broadcast to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        player.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        player.sendSystemMessage(Component.literal("").append(message).withStyle(ChatFormatting.RED));
    }
}
