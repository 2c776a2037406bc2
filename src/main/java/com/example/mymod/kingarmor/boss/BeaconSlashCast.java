/*
 * Moves the king through the five Beacon Slash dashes and resolves their hits. move runs each
 * tick: it finds the active dash from the move age, stores the start point on that dash's first
 * tick, then steps the king and stores where it ended. from and to then hold one segment per dash.
 * contacts reads those segments to test a cut around the king on each hit tick and a strip along
 * the segment on each wall tick. snapshot sends the same segments to the king.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.combat.motion.SkillGeometry;
import com.example.mymod.gentleman.entity.KnightBannerVow;

import java.util.function.BiConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

/** Records where each Beacon Slash dash starts and ends, and resolves its cut and wall hits. */
public final class BeaconSlashCast {
    /**
     * A slot is null until its dash begins and stays set for the rest of the cast; stopped is
     * shared by all dashes and reset when each new dash starts.
     */
    private final Vec3[] from = new Vec3[BeaconSlashMotion.COUNT]; private final Vec3[] to = new Vec3[BeaconSlashMotion.COUNT]; private boolean stopped;

    public void move(NewKingBossEntity king, NewKingEncounter encounter, int age, float yaw) {
        // Ages outside every dash window, e.g. 29 to 32, neither move nor sync.
        int index = BeaconSlashMotion.dashIndex(age); if (index < 0) return;
        if (from[index] == null) { from[index] = king.m_20182_(); to[index] = from[index]; stopped = false; }
        if (!stopped) {
            // Each tick covers a quarter of the dash: 2.6 / 4 = 0.65 blocks for dashes 0 to 3, 3.2
            // / 4 = 0.8 for dash 4.
            Vec3 atSphere = king.m_20182_(), wanted = atSphere.m_82549_(
                SkillGeometry.forward(BeaconSlashMotion.yaw(yaw, index)).m_82490_(BeaconSlashMotion.dashLength(index) / BeaconSlashMotion.DASH_TICKS));
            if (encounter != null) {
                Vec3 center = Vec3.m_82539_(encounter.center()); double allowed = encounter.fieldRadius() - 3;
                if (wanted.m_82546_(center).m_165924_() > allowed) wanted = NewKingChampionAbilityRuntime.clampToArena(encounter, wanted);
                wanted = new Vec3(wanted.f_82479_, atSphere.f_82480_, wanted.f_82481_);
                // Clamping can move the point anywhere, so a step longer than one tick's share is
                // cut back to that length in the same direction.
                Vec3 attempted = wanted.m_82546_(atSphere), legal = attempted.m_82541_().m_82490_(BeaconSlashMotion.dashLength(index) / BeaconSlashMotion.DASH_TICKS);
                if (attempted.m_82553_() > legal.m_82553_()) wanted = atSphere.m_82549_(legal);
            }
            Vec3 delta = wanted.m_82546_(atSphere); float old = king.m_274421_();
            // The value read by m_274421_ is zeroed for this move and restored in finally, even if
            // the move throws.
            try { king.m_274367_(0F); king.m_6478_(MoverType.SELF, delta); } finally { king.m_274367_(old); }
            // A dash that moved less than requested hit something and ends here.
            to[index] = king.m_20182_(); stopped = to[index].m_82546_(atSphere).m_82557_(delta) > 1.0E-8; king.f_19864_ = true;
        }
        king.syncBeaconPath(snapshot());
    }

    public void contacts(NewKingEncounter encounter, NewKingBossEntity king, int age, float yaw, BiConsumer<LivingEntity, Integer> consumer) {
        for (int i = 0; i < BeaconSlashMotion.COUNT; i++) {
            boolean cut = age == BeaconSlashMotion.hitTick(i), wall = age == BeaconSlashMotion.wallTick(i);
            // Wall ticks skip dashes that never started or never moved.
            if (!cut && !wall || wall && (from[i] == null || from[i].m_82557_(to[i]) < 1.0E-8)) continue;
            for (LivingEntity target : encounter.validTargets(cut ? king.m_20182_() : from[i].m_165921_(to[i], 0.5), 5.2D)) {
                // Stops all hits once the king dies or leaves this move, which the consumer itself
                // may cause.
                if (!king.m_6084_() || king.duelMove() != RoyalDuelMove.BEACON_SLASH) return;
                if (NewKingCombatRules.canBossHarm(king, target, encounter.participantIds())
                        && king.m_142582_(target) && (cut ? BeaconSlashMotion.cutTouches(king.m_20182_(), yaw, i, target.m_20191_())
                        : BeaconSlashMotion.wallTouches(from[i], to[i], target.m_20191_()))) {
                    // Hit id: cut 0-4, wall 5-9.
                    consumer.accept(target, cut ? i : i + BeaconSlashMotion.COUNT);
                }
            }
        }
    }

    void tellWall(NewKingBossEntity king, LivingEntity target, int index, long tick) {
        if (from[index] == null || from[index].m_82557_(to[index]) < 1.0E-8) return;
        DuelReads.clear(king, DuelReads.Kind.LINE);
        DuelReads.line(king, target, from[index], to[index], tick);
    }

    /**
     * Wall ids map to their segment midpoint, the same point contacts searched from.
     */
    public Vec3 origin(int cutId, Vec3 atSphere) { return cutId < BeaconSlashMotion.COUNT ? atSphere : from[cutId - BeaconSlashMotion.COUNT].m_165921_(to[cutId - BeaconSlashMotion.COUNT], .5); }

    /**
     * Only started dashes are written, so the list grows from one to five entries during the move.
     */
    public CompoundTag snapshot() {
        CompoundTag tag = new CompoundTag(); ListTag scars = new ListTag();
        for (int i = 0; i < from.length; i++) if (from[i] != null) {
            CompoundTag one = new CompoundTag(); KnightBannerVow.point(one, "a", from[i]); KnightBannerVow.point(one, "b", to[i]);
            one.m_128405_("hit", BeaconSlashMotion.wallTick(i)); scars.add(one);
        }
        tag.m_128365_("scars", scars); return tag;
    }
}
