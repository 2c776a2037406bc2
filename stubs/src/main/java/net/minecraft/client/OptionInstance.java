// Stand-in for Minecraft 1.20.1's net.minecraft.client.OptionInstance (plain replacement; the real game can't be had here).
package net.minecraft.client;

/** One game option holding its current value. */
public final class OptionInstance<T> {
    private final String caption;
    private T value;

    public OptionInstance(String caption, T initialValue) {
        this.caption = caption;
        this.value = initialValue;
    }

    public T m_231551_() {
        return value;
    }

    public void m_231514_(T value) {
        // Any value is stored, unlike the game, which checks it against the option's allowed
        // values and runs its change callback.
        this.value = value;
    }

    @Override
    public String toString() {
        return caption;
    }
}
