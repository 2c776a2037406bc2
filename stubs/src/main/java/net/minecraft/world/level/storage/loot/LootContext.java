// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.LootContext (plain replacement; the real game can't be had here).
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** What a loot roll knows: the level, a random source and the parameters (entity, origin, tool...). */
public class LootContext {
    private final ServerLevel level;
    private final RandomSource random;
    private final Map<LootContextParam<?>, Object> params;
    @Nullable
    private ResourceLocation queriedLootTableId;

    private LootContext(ServerLevel level, RandomSource random, Map<LootContextParam<?>, Object> params) {
        this.level = level;
        this.random = random;
        this.params = params;
    }

    /** getLevel */
    public ServerLevel m_78952_() {
        return level;
    }

    /** getRandom */
    public RandomSource m_230907_() {
        return random;
    }

    /** getParamOrNull */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T m_78953_(LootContextParam<T> param) {
        return (T) params.get(param);
    }

    /** Forge: the id of the table being rolled. */
    public void setQueriedLootTableId(ResourceLocation id) {
        if (queriedLootTableId == null) {
            queriedLootTableId = id;
        }
    }

    /**
     * Null before any id is set; Forge gives its unknown-table id instead.
     */
    public ResourceLocation getQueriedLootTableId() {
        return queriedLootTableId;
    }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();
        private RandomSource random;

        public Builder(ServerLevel level) {
            this.level = level;
        }

        /** withParameter */
        public <T> Builder m_78972_(LootContextParam<T> param, T value) {
            params.put(param, value);
            return this;
        }

        /** withRandom */
        public Builder m_230911_(RandomSource random) {
            this.random = random;
            return this;
        }

        public LootContext create() {
            return new LootContext(level, random != null ? random : level.m_213780_(), new HashMap<>(params));
        }
    }

    public enum EntityTarget {
        THIS(LootContextParams.f_81455_), KILLER(LootContextParams.KILLER_ENTITY),
        DIRECT_KILLER(LootContextParams.DIRECT_KILLER_ENTITY), KILLER_PLAYER(LootContextParams.LAST_DAMAGE_PLAYER);

        private final LootContextParam<? extends net.minecraft.world.entity.Entity> param;

        EntityTarget(LootContextParam<? extends net.minecraft.world.entity.Entity> param) {
            this.param = param;
        }

        /** getParam */
        public LootContextParam<? extends net.minecraft.world.entity.Entity> m_79003_() {
            return param;
        }
    }
}
