// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.HoverEvent (plain replacement; the real game can't be had here).
package net.minecraft.network.chat;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HoverEvent other && action == other.action && java.util.Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(action, value);
    }

    public static class Action<T> {
        public static final Action<Component> f_130831_ = new Action<>();

        /**
         * Only the show-text action exists here. The game also has actions for showing an item and
         * an entity.
         */
        private Action() {
        }
    }
}
