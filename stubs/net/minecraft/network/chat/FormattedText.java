// Stand-in for Minecraft 26.2's FormattedText.
package net.minecraft.network.chat;

@FunctionalInterface
public interface FormattedText {
    String getString();

    static FormattedText of(String text) {
        return () -> text;
    }
}
