/*
 * Strengthens hostile mobs by a malice level. Once a minute the server recomputes a global level
 * as the highest count, among online players, of three advancements (0 to 3). It resets the level
 * to 0 when the server check or the worldMalice rule fails. A mob that joins a server level, is
 * not excluded and wins its first spawn claim gets health, damage and speed modifiers scaled by
 * levelFor. Outside the ember arena it may also spawn one extra copy of itself.
 */
package com.example.mymod.event;

import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.gentleman.GentlemanArena;
import com.example.mymod.kingarmor.boss.EmberArena;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.rules.WorldRules;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class WorldMaliceHandler {

    /**
     * Global level written by onServerTick and setCurrentMaliceLevel; it lives only in memory and
     * reads 0 until the first minute check sets it.
     */
    private static int currentMaliceLevel = 0;

    public static int getCurrentMaliceLevel() {
        return currentMaliceLevel;
    }

    public static void setCurrentMaliceLevel(int level) {
        currentMaliceLevel = level;
    }

    /** 位于余烬竞技场内时使用竞技场的恶意等级，否则使用全局恶意等级。 */
    public static int levelFor(Entity entity) {
        return EmberArena.covers(entity) ? EmberArena.malice() : currentMaliceLevel;
    }

    /**
     * Fixed UUIDs give each modifier a stable identity, so applyMaliceBuffs can remove an earlier
     * copy and the bonuses never stack on one mob.
     */
    private static final UUID MALICE_HEALTH_UUID = UUID.fromString("4d1259bc-dfd7-1092-8fbf-1a358234c84f");
    private static final UUID MALICE_DAMAGE_UUID = UUID.fromString("d5ee3aa7-1f6f-786b-5c0c-2a0344b828c5");
    private static final UUID MALICE_SPEED_UUID = UUID.fromString("24c09c76-c623-4ac9-725c-bccb26b55284");

    /** 全局恶意等级取在线玩家中已完成的关键进度数的最大值。 */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.getServer().m_129921_() % 1200 != 0) return; // 每分钟（1200 tick）检查一次

        // If either check fails the level is cleared, so spawns go unbuffed until both pass again
        // at a later minute boundary.
        if (!event.getServer().m_7035_() || !WorldRules.worldMalice(event.getServer().m_129783_())) {
            if (currentMaliceLevel != 0) currentMaliceLevel = 0;
            return;
        }

        int maxMalice = 0;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            int playerMalice = 0;
            // Each of the three advancements adds one, so a player holding all of them yields 3;
            // the level follows the most advanced online player and drops to 0 when nobody is
            // online.
            if (AdvancementHelper.hasAdvancement(player, "starlight_full")) playerMalice += 1;
            if (AdvancementHelper.hasAdvancement(player, "new_king")) playerMalice += 1;
            if (AdvancementHelper.hasAdvancement(player, "ascendancy")) playerMalice += 1;
            
            if (playerMalice > maxMalice) {
                maxMalice = playerMalice;
            }
        }

        if (maxMalice != currentMaliceLevel) {
            currentMaliceLevel = maxMalice;
        }
    }

    @SubscribeEvent
    public static void onEntitySpawn(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        if (isExcluded(mob)) return;
        // The claim marks the mob even when it was loaded from disk, and only a fresh,
        // never-claimed mob passes, so reloaded mobs never get buffs or extra spawns a second
        // time.
        if (!SpawnInitialization.claim(
                mob.getPersistentData(),
                "fantasyweapons:world_malice_spawn",
                event.loadedFromDisk())) {
            return;
        }

        // Arena membership picks the arena rules below: no damage bonus, a different health
        // operation for the king boss, and no extra spawn.
        boolean emberArena = EmberArena.covers(mob);
        int malice = levelFor(mob);
        if (malice == 0) return;

        applyMaliceBuffs(mob, malice, emberArena);

        // 额外生成: 有一定概率额外生成一只。
        if (!emberArena && !mob.getPersistentData().m_128471_("mymod:is_extra_spawn")) {
            // Level 1 gives 0.3, level 2 gives 0.5 and level 3 gives 0.7; the marker on each copy
            // stops it from rolling its own extra spawn, so no chain forms.
            float extraSpawnChance = 0.1F + (0.2F * currentMaliceLevel); // 10% + 20% * 等级
            if (mob.m_217043_().m_188501_() < extraSpawnChance) {
                spawnExtraMob(mob);
            }
        }
    }

    /**
     * Mobs in the GentlemanArena dimension, the five listed types and king guards are excluded;
     * past those checks only Monster instances get buffs and every other Mob is excluded.
     */
    private static boolean isExcluded(Mob mob) {
        if (mob.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) return true;
        if (mob.m_6095_() == EntityType.f_217015_ ||
                mob.m_6095_() == EntityType.f_20563_ ||
                mob.m_6095_() == EntityType.f_20496_ ||
                mob.m_6095_() == EntityType.f_20565_ ||
                mob.m_6095_() == EntityType.f_20558_) {
            return true;
        }

        if (mob.getPersistentData().m_128471_("IsKingGuard")) return true;
        if (mob instanceof Monster) return false;

        return true;
    }

    private static void applyMaliceBuffs(Mob mob, int level, boolean emberArena) {
        if (level <= 0) return;

        AttributeInstance healthAttr = mob.m_21051_(Attributes.f_22276_);
        AttributeInstance damageAttr = mob.m_21051_(Attributes.f_22281_);
        AttributeInstance speedAttr = mob.m_21051_(Attributes.f_22279_);

        // 移除旧的修饰
        if (healthAttr != null) healthAttr.m_22120_(MALICE_HEALTH_UUID);
        if (damageAttr != null) damageAttr.m_22120_(MALICE_DAMAGE_UUID);
        if (speedAttr != null) speedAttr.m_22120_(MALICE_SPEED_UUID);

        // Health rises by 0.25 per level: with MULTIPLY_BASE, level 2 on base 20 gives 20 × 1.5 =
        // 30; the ember-arena king boss uses MULTIPLY_TOTAL, which scales the value after the
        // other modifiers.
        AttributeModifier healthMod = new AttributeModifier(
                MALICE_HEALTH_UUID, "World Malice Health", 0.25 * level, emberArena
                        && mob instanceof NewKingBossEntity
                        ? AttributeModifier.Operation.MULTIPLY_TOTAL
                        : AttributeModifier.Operation.MULTIPLY_BASE);

        // Damage and speed add 0.08 and 0.04 of the base per level, e.g. level 3 gives +24% damage
        // and +12% speed.
        AttributeModifier damageMod = new AttributeModifier(
                MALICE_DAMAGE_UUID, "World Malice Damage", 0.08 * level, AttributeModifier.Operation.MULTIPLY_BASE);

        AttributeModifier speedMod = new AttributeModifier(
                MALICE_SPEED_UUID, "World Malice Speed", 0.04 * level, AttributeModifier.Operation.MULTIPLY_BASE);

        if (healthAttr != null) {
            healthAttr.m_22125_(healthMod);
            // Health is refilled to the raised maximum so the mob does not start below its new
            // cap.
            mob.m_21153_(mob.m_21233_());
        }
        // Inside the ember arena only health and speed are raised.
        if (damageAttr != null && !emberArena) damageAttr.m_22125_(damageMod);
        if (speedAttr != null) speedAttr.m_22125_(speedMod);
    }

    private static void spawnExtraMob(Mob original) {
        Level level = original.m_9236_();
        EntityType<?> type = original.m_6095_();
        // The copy is built from the same entity type; if that does not yield a Mob, nothing is
        // spawned.
        if (type.m_20615_(level) instanceof Mob extra) {
            extra.m_20359_(original);
            // 稍微错开位置
            RandomSource random = original.m_217043_();
            // X and z each move by 2r - 1 for a random r in [0, 1), so within one block either
            // way, e.g. r = 0.75 gives +0.5; y is kept.
            extra.m_6034_(original.m_20185_() + random.m_188500_() * 2.0 - 1.0, original.m_20186_(),
                    original.m_20189_() + random.m_188500_() * 2.0 - 1.0);
            // The marker is set before the copy joins the level, so its own join event skips the
            // extra-spawn roll.
            extra.getPersistentData().m_128379_("mymod:is_extra_spawn", true);
            level.m_7967_(extra);
        }
    }
}
