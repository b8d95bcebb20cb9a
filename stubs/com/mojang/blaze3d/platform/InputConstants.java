// Stand-in for Minecraft 26.2's InputConstants (GLFW key codes).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_F8 = 297;
    public static final int KEY_F9 = 298;

    private InputConstants() {}

    public enum Type { KEYBOARD }
}
