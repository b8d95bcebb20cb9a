// Stand-in for Minecraft 26.2's OptionInstance.
package net.minecraft.client;

public class OptionInstance<T> {
    private volatile T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    /**
     * Stores any value, without the real option's validation or update callback.
     */
    public void set(T value) {
        this.value = value;
    }
}
