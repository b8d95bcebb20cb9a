// Stand-in for Minecraft 26.2's KeyboardHandler: the clipboard.
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    /**
     * Kept in a field here; the real handler uses the system clipboard.
     */
    public void setClipboard(String text) {
        clipboard = text;
    }

    public String getClipboard() {
        return clipboard;
    }
}
