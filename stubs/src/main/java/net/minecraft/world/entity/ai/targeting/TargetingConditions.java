// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.targeting.TargetingConditions (plain replacement; the real game can't be had here).
package net.minecraft.world.entity.ai.targeting;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class TargetingConditions {
    private final boolean isCombat;
    private double range = -1.0D;
    private boolean checkLineOfSight = true;
    private boolean testInvisible = true;
    @Nullable
    private Predicate<LivingEntity> selector;

    private TargetingConditions(boolean isCombat) {
        this.isCombat = isCombat;
    }

    public static TargetingConditions m_148352_() {
        return new TargetingConditions(true);
    }

    public static TargetingConditions m_148353_() {
        return new TargetingConditions(false);
    }

    public TargetingConditions m_26883_(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions m_148355_() {
        this.checkLineOfSight = false;
        return this;
    }

    public TargetingConditions m_26893_() {
        this.testInvisible = false;
        return this;
    }

    public TargetingConditions m_26888_(@Nullable Predicate<LivingEntity> selector) {
        this.selector = selector;
        return this;
    }

    public boolean m_26885_(@Nullable LivingEntity looker, LivingEntity target) {
        if (looker == target) {
            return false;
        }
        if (!target.m_5789_()) {
            return false;
        }
        if (this.selector != null && !this.selector.test(target)) {
            return false;
        }
        if (looker == null) {
            // Minecraft also fails a combat test here in a peaceful world; this stub does not.
            return !this.isCombat || target.m_6097_();
        }
        if (this.isCombat && (!looker.m_6779_(target) || !looker.m_6549_(target.m_6095_()) || looker.m_7307_(target))) {
            return false;
        }
        if (this.range > 0.0D) {
            // Fixed factor: range 16 on an invisible target gives max(1.12, 2) = 2; Minecraft's
            // visibility percent also weighs armor, sneaking and mob heads.
            double visibility = this.testInvisible && target.m_20145_() ? 0.07D : 1.0D;
            double max = Math.max(this.range * visibility, 2.0D);
            if (looker.m_20275_(target.m_20185_(), target.m_20186_(), target.m_20189_()) > max * max) {
                return false;
            }
        }
        return !this.checkLineOfSight || !(looker instanceof Mob mob) || mob.m_21574_().m_148306_(target);
    }
}
