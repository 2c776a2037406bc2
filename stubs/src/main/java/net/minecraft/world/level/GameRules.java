// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.GameRules (plain replacement; the real game can't be had here).
package net.minecraft.world.level;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.server.MinecraftServer;

/** The game rules: the game's own and every rule registered later (the mod's), each with a value per instance. */
public class GameRules {
    private static final Map<Key<?>, Type<?>> GAME_RULE_TYPES = new LinkedHashMap<>();
    /**
     * Only these eight rules are predefined in this stub; the game's GameRules registers many
     * more, so any other vanilla key must be registered here before it is used.
     */
    public static final Key<BooleanValue> f_46131_ = m_46189_("doFireTick", Category.UPDATES, BooleanValue.m_46250_(true));
    public static final Key<BooleanValue> f_46132_ = m_46189_("mobGriefing", Category.MOBS, BooleanValue.m_46250_(true));
    public static final Key<BooleanValue> f_46133_ = m_46189_("keepInventory", Category.PLAYER, BooleanValue.m_46250_(false));
    public static final Key<BooleanValue> f_46134_ = m_46189_("doMobSpawning", Category.SPAWNING, BooleanValue.m_46250_(true));
    public static final Key<BooleanValue> f_46135_ = m_46189_("doMobLoot", Category.DROPS, BooleanValue.m_46250_(true));
    public static final Key<BooleanValue> f_46140_ = m_46189_("doDaylightCycle", Category.UPDATES, BooleanValue.m_46250_(true));
    public static final Key<BooleanValue> f_46150_ = m_46189_("doWeatherCycle", Category.UPDATES, BooleanValue.m_46250_(true));
    public static final Key<BooleanValue> f_46142_ = m_46189_("showDeathMessages", Category.CHAT, BooleanValue.m_46250_(true));
    public static final Key<IntegerValue> f_46143_ = m_46189_("randomTickSpeed", Category.UPDATES, IntegerValue.m_46312_(3));

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
    }

    /** register: a new rule, known to every GameRules from now on. */
    public static <T extends Value<T>> Key<T> m_46189_(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        synchronized (GAME_RULE_TYPES) {
            if (GAME_RULE_TYPES.putIfAbsent(key, type) != null) {
                throw new IllegalStateException("Duplicate game rule registration for " + name);
            }
        }
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) {
        // Values are made on first access from the registered type's default, so a rule registered
        // after this instance was built still works here and an unregistered key throws; the
        // game's GameRules builds every value when constructed, and its getRule gives null for a
        // key it lacks.
        return (T) this.rules.computeIfAbsent(key, k -> {
            Type<?> type;
            synchronized (GAME_RULE_TYPES) {
                type = GAME_RULE_TYPES.get(k);
            }
            if (type == null) {
                throw new IllegalArgumentException("Tried to access invalid game rule " + k);
            }
            return type.m_46352_();
        });
    }

    public boolean m_46207_(Key<BooleanValue> key) {
        return this.m_46170_(key).m_46223_();
    }

    public int m_46215_(Key<IntegerValue> key) {
        return this.m_46170_(key).m_46288_();
    }

    /** visitGameRuleTypes: each registered rule, in id order, to the visitor's method for its kind. */
    public static void m_46164_(GameRuleTypeVisitor visitor) {
        registered().entrySet().stream().sorted(Map.Entry.comparingByKey(Comparator.comparing(Key::m_46328_)))
                .forEach(entry -> callVisitor(visitor, entry.getKey(), entry.getValue()));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Value<T>> void callVisitor(GameRuleTypeVisitor visitor, Key<?> key, Type<T> type) {
        type.visitorCaller.accept(visitor, (Key<T>) key, type);
    }

    public interface GameRuleTypeVisitor {
        default void m_6891_(Key<BooleanValue> key, Type<BooleanValue> type) {
        }

        default void m_6894_(Key<IntegerValue> key, Type<IntegerValue> type) {
        }
    }

    interface VisitorCaller<T extends Value<T>> {
        void accept(GameRuleTypeVisitor visitor, Key<T> key, Type<T> type);
    }

    /**
     * A copy of the registry, taken under its lock; the game's GameRules has no such method.
     */
    public static Map<Key<?>, Type<?>> registered() {
        synchronized (GAME_RULE_TYPES) {
            return new LinkedHashMap<>(GAME_RULE_TYPES);
        }
    }

    public enum Category {
        PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC
    }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        public Key(String id, Category category) {
            this.id = id;
            this.category = category;
        }

        public String m_46328_() {
            return this.id;
        }

        public Category m_46332_() {
            return this.category;
        }

        @Override
        public String toString() {
            return this.id;
        }

        @Override
        public boolean equals(Object other) {
            return this == other || other instanceof Key<?> key && key.id.equals(this.id);
        }

        @Override
        public int hashCode() {
            return this.id.hashCode();
        }
    }

    public static class Type<T extends Value<T>> {
        private final Function<Type<T>, T> constructor;
        final BiConsumer<MinecraftServer, T> callback;
        final VisitorCaller<T> visitorCaller;

        Type(Function<Type<T>, T> constructor, BiConsumer<MinecraftServer, T> callback, VisitorCaller<T> visitorCaller) {
            this.constructor = constructor;
            this.callback = callback;
            this.visitorCaller = visitorCaller;
        }

        public T m_46352_() {
            return this.constructor.apply(this);
        }
    }

    public abstract static class Value<T extends Value<T>> {
        protected final Type<T> f_46360_;

        public Value(Type<T> type) {
            this.f_46360_ = type;
        }

        protected abstract T m_5590_();

        protected void m_46368_(@Nullable MinecraftServer server) {
            if (server != null) {
                this.f_46360_.callback.accept(server, this.m_5590_());
            }
        }

        public abstract String m_5831_();

        public abstract int m_6855_();

        @Override
        public String toString() {
            return this.m_5831_();
        }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(Type<BooleanValue> type, boolean value) {
            super(type);
            this.value = value;
        }

        public static Type<BooleanValue> m_46252_(boolean defaultValue, BiConsumer<MinecraftServer, BooleanValue> callback) {
            return new Type<>(type -> new BooleanValue(type, defaultValue), callback, GameRuleTypeVisitor::m_6891_);
        }

        public static Type<BooleanValue> m_46250_(boolean defaultValue) {
            return m_46252_(defaultValue, (server, value) -> {
            });
        }

        public boolean m_46223_() {
            return this.value;
        }

        public void m_46246_(boolean value, @Nullable MinecraftServer server) {
            this.value = value;
            this.m_46368_(server);
        }

        @Override
        protected BooleanValue m_5590_() {
            return this;
        }

        @Override
        public String m_5831_() {
            return Boolean.toString(this.value);
        }

        @Override
        public int m_6855_() {
            return this.value ? 1 : 0;
        }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(Type<IntegerValue> type, int value) {
            super(type);
            this.value = value;
        }

        public static Type<IntegerValue> m_46294_(int defaultValue, BiConsumer<MinecraftServer, IntegerValue> callback) {
            return new Type<>(type -> new IntegerValue(type, defaultValue), callback, GameRuleTypeVisitor::m_6894_);
        }

        public static Type<IntegerValue> m_46312_(int defaultValue) {
            return m_46294_(defaultValue, (server, value) -> {
            });
        }

        public int m_46288_() {
            return this.value;
        }

        public void m_151489_(int value, @Nullable MinecraftServer server) {
            this.value = value;
            this.m_46368_(server);
        }

        @Override
        protected IntegerValue m_5590_() {
            return this;
        }

        @Override
        public String m_5831_() {
            return Integer.toString(this.value);
        }

        @Override
        public int m_6855_() {
            return this.value;
        }
    }
}
