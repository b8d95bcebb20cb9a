// Stand-in for Minecraft 26.2's Gui: the open screen, the HUD (Fabric's HUD elements) and the chat, which
// the stand-in game prints to stdout. The GUI is 640 x 360 GUI pixels.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class Gui {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 360;

    private final Minecraft minecraft;
    private Screen screen;
    private GuiGraphicsExtractor lastFrame;
    private int mouseX = -1;
    private int mouseY = -1;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(WIDTH, HEIGHT);
    }

    /** Draws the HUD, then the open screen, into a fresh GUI graphics for this frame. */
    public void extract(DeltaTracker deltaTracker) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(WIDTH, HEIGHT);
        for (HudElement element : HudElementRegistry.elements()) element.extractRenderState(graphics, deltaTracker);
        if (screen != null) {
            float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
            screen.extractBackground(graphics, mouseX, mouseY, partialTick);
            screen.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
        lastFrame = graphics;
    }

    public GuiGraphicsExtractor lastFrame() {
        return lastFrame;
    }

    public void setMouse(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    public void addMessage(Component message) {
        System.out.println(message.getString());
    }
}
