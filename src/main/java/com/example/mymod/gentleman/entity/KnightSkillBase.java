/*
 * Gives knight skills a shared done flag and common helpers: an opponent filter, conversion
 * between yaw and direction vectors, and rate-limited turning toward a point. Subclasses set done
 * themselves when they finish or are aborted.
 */
package com.example.mymod.gentleman.entity;

import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.dungeon.DungeonFaction;

import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

abstract class KnightSkillBase implements KnightSkill {
    protected final GentlemanKnightEntity knight;
    protected boolean done;

    KnightSkillBase(GentlemanKnightEntity knight) {
        this.knight = knight;
    }

    @Override
    public boolean done() {
        return done;
    }

    /**
     * A target must be hostile under the dungeon affiliations; the knight himself and any
     * GentlemanSteedEntity are excluded.
     */
    protected boolean opponent(LivingEntity entity) {
        return entity != knight && entity.m_6084_() && !entity.m_5833_()
                && !(entity instanceof Player player && player.m_7500_())
                // Never his own steed.
                && !(entity instanceof GentlemanSteedEntity)
                && DungeonAffiliations.relation(knight, entity) == DungeonFaction.Relation.HOSTILE;
    }

    /**
     * Example: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
     */
    protected static Vec3 forward(float yaw) {
        float rad = yaw * 0.017453292F;
        return new Vec3(-Mth.m_14031_(rad), 0, Mth.m_14089_(rad));
    }

    /**
     * This is the inverse of forward(): a point at +z gives atan2(1, 0) = 90°, minus 90, which is
     * yaw 0.
     */
    protected static float yawTo(Vec3 from, Vec3 to) {
        return (float) (Math.toDegrees(Math.atan2(to.f_82481_ - from.f_82481_, to.f_82479_ - from.f_82479_)) - 90.0);
    }

    protected void face(float yaw) {
        knight.m_146922_(yaw);
        knight.m_5618_(yaw);
        knight.m_5616_(yaw);
    }

    protected void turnToward(Vec3 point, float rate) {
        Vec3 d = new Vec3(point.f_82479_ - knight.m_20185_(), 0, point.f_82481_ - knight.m_20189_());
        // Points within 0.01 blocks horizontally have no usable angle, so the knight keeps his
        // facing; rate caps the degrees turned per call.
        if (d.m_82556_() < 1e-4) return;
        face(Mth.m_14148_(knight.m_146908_(), yawTo(knight.m_20182_(), point), rate));
    }

    protected UUID attempt() {
        return knight.getPersistentData().m_128342_("fantasyweapons:gentleman_attempt");
    }
}
