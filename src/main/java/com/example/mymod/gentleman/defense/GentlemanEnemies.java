package com.example.mymod.gentleman.defense;

import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.dungeon.DungeonFaction;
import com.example.mymod.gentleman.GentlemanManager;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Builds a defense raider and gives it a siege targeting goal: it keeps fighting a recent
 * attacker, otherwise turns on a hostile player within six blocks, and otherwise goes for the
 * knight.
 */
public final class GentlemanEnemies {
    private GentlemanEnemies() {
    }

    /** The sword adds its own damage; the base sits five lower so the total matches the band. */
    private static final double SWORD_BONUS = 5.0;

    /** Spawns a raider of the given kind at {@code spawn}, facing {@code look}, with the segment's stats. */
    public static Mob create(ServerLevel level, UUID gentleman, UUID knight, GentlemanWaves.Kind kind,
                             GentlemanWaves.Segment band, GentlemanWaves waves, Vec3 spawn, Vec3 look) {
        EntityType<? extends Mob> type = switch (kind) {
            case ZOMBIE -> EntityType.f_20501_;
            case HUSK -> EntityType.f_20458_;
            case SKELETON -> EntityType.f_20524_;
            // Banner army shares the entity type with wither skeletons; the only difference is the
            // always-full armour set.
            case WITHER_SKELETON, BANNER_ARMY -> EntityType.f_20497_;
        };
        Mob mob = type.m_20615_(level);
        if (mob == null) {
            // Callers must handle a null raider.
            return null;
        }
        // Yaw is atan2(-dx, dz) in degrees. Looking straight toward +z gives 0, and looking toward
        // -x gives 90.
        float yRot = (float) Math.toDegrees(Math.atan2(spawn.f_82479_ - look.f_82479_, look.f_82481_ - spawn.f_82481_));
        mob.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, yRot, 0);
        // The head yaw is set to match so the raider does not visibly turn on its first tick.
        mob.m_5616_(yRot);
        GentlemanManager.enlist(mob, gentleman, "enemies");
        mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        boolean whole = (kind == GentlemanWaves.Kind.BANNER_ARMY); // the banner army always wears a full set
        // Each piece rolls independently. For the banner army the short-circuit skips the roll, so
        // it draws nothing from the wave random.
        if (whole || waves.rollArmor(band)) {
            mob.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
        }
        if (whole || waves.rollArmor(band)) {
            mob.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
        }
        if (whole || waves.rollArmor(band)) {
            mob.m_8061_(EquipmentSlot.LEGS, new ItemStack(Items.f_42470_));
        }
        if (whole || waves.rollArmor(band)) {
            mob.m_8061_(EquipmentSlot.FEET, new ItemStack(Items.f_42471_));
        }
        base(mob, Attributes.f_22276_, band.health());
        // For example, band damage 5 gives base 0 and band damage 9 gives base 4. Bands below 5
        // are clamped to 0.
        base(mob, Attributes.f_22281_, Math.max(0.0, band.damage() - SWORD_BONUS));
        AttributeInstance speed = mob.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            // Scales the species' default base, so 1.40 makes a zombie 40% faster than normal.
            speed.m_22100_(speed.m_22115_() * band.speed());
        }
        // Long follow range so raiders can reach targets across the field.
        base(mob, Attributes.f_22277_, 72.0);
        base(mob, Attributes.f_22287_, 0.0); // no reinforcement spawns
        // Healing must come after the health base is set, or the raider spawns at the old maximum.
        mob.m_21153_(mob.m_21233_());
        besiege(mob, knight);
        return mob;
    }

    /** Replace all target goals with the siege rule so raiders never bite their own side. */
    public static void besiege(Mob mob, UUID knight) {
        // Every target goal is removed, species defaults included, before the siege goal goes in.
        mob.f_21346_.m_262460_(goal -> true);
        mob.f_21346_.m_25352_(1, new SiegeTargetGoal(mob, knight));
    }

    private static void base(Mob mob, net.minecraft.world.entity.ai.attributes.Attribute attribute, double value) {
        AttributeInstance instance = mob.m_21051_(attribute);
        if (instance != null) {
            instance.m_22100_(value);
        }
    }

    /**
     * Re-picks this raider's target every ten ticks, or sooner once the current target is no
     * longer valid: a recent attacker nearby, else the closest hostile player within six blocks,
     * else the knight.
     */
    static final class SiegeTargetGoal extends Goal {
        private final Mob mob;
        private final UUID knight;
        private int cooldown;

        SiegeTargetGoal(Mob mob, UUID knight) {
            this.mob = mob;
            this.knight = knight;
            this.m_7021_(EnumSet.of(Goal.Flag.TARGET));
        }

        /**
         * Always eligible and never ends. m_183429_ returning true ticks the goal every tick, so
         * the cooldown counts real ticks.
         */
        @Override
        public boolean m_8036_() {
            return true;
        }

        @Override
        public boolean m_8045_() {
            return true;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            // An invalid current target forces a re-pick at once instead of waiting out the
            // cooldown.
            if (--cooldown > 0 && valid(mob.m_5448_())) {
                return;
            }
            cooldown = 10;
            LivingEntity chosen = choose();
            mob.m_6710_(chosen);
            // If the game refuses the player target, the knight is set instead, which may itself
            // be null.
            if (chosen instanceof Player && mob.m_5448_() != chosen) {
                // The player target did not stick; fall back to the knight.
                mob.m_6710_(knight());
            }
        }

        private LivingEntity knight() {
            // Null when the knight is not loaded in this level, not living, or not valid to this
            // raider.
            return mob.m_9236_() instanceof ServerLevel level && level.m_8791_(knight) instanceof LivingEntity living
                    && valid(living)
                    ? living : null;
        }

        private LivingEntity choose() {
            LivingEntity current = mob.m_21188_();
            // 256 is 16 blocks squared. 100 ticks means the attacker must have hit within the last
            // five seconds.
            boolean engaged = valid(current) && mob.m_20280_(current) < 256.0
                    && mob.f_19797_ - mob.m_21213_() < 100;
            if (engaged) {
                return current;
            }

            double radius = 6.0;
            // Squared distances are compared, so 36 here means six blocks.
            double closest = radius * radius;
            Player fallback = null;
            for (Player player : mob.m_9236_().m_6907_()) {
                double distance = mob.m_20280_(player);
                if (distance < closest && valid(player)) {
                    closest = distance;
                    fallback = player;
                }
            }
            if (fallback != null) {
                return fallback;
            }

            return knight();
        }

        /** Alive, not a spectator or creative player, and hostile to this raider. */
        private boolean valid(LivingEntity entity) {
            return entity != null
                    && entity.m_6084_()
                    && !entity.m_5833_()
                    && (!(entity instanceof Player player) || !player.m_7500_())
                    && DungeonAffiliations.relation(mob, entity) == DungeonFaction.Relation.HOSTILE;
        }
    }
}
