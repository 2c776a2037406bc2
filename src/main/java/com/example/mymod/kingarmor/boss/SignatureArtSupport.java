/*
 * Gathers the shared checks and physical helpers used by the King's signature arts. available and
 * foe decide whether a champion may start an art and whether a target may be hit, and damage
 * delivers the hit only after foe passes. move runs the requested motion through bounded, applies
 * it in slices no longer than COLLISION_STEP, and for a server player sends the result back
 * through its connection. Every method is static and the class holds no state.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Shared preconditions and physical effects for distinctive King signatures. */
final class SignatureArtSupport {
    /**
     * Longest distance clearPath checks between samples and move applies per slice.
     */
    private static final double COLLISION_STEP = 0.2D;
    /**
     * Extra inset taken off the field radius in bounded, on top of half the unit's m_20205_.
     */
    private static final double EDGE_MARGIN = 0.05D;
    private SignatureArtSupport() {}
    /**
     * Every condition must hold, and f_19797_ must be a multiple of 10, so an art can only begin
     * on one value in ten. Practice encounters, inactive phases and units with a cast already
     * running are rejected.
     */
    static boolean available(NewKingEncounter encounter, OldKingdomLegionEntity unit,
            OldKingdomLegionKind kind) {
        return unit.m_6084_()
                && unit.isChampion()
                && unit.getLegionKind() == kind
                && !encounter.isPractice()
                && encounter.phase().isCombatActive()
                && unit.f_19797_ % 10 == 0
                && !unit.m_20159_()
                && !DuelReads.pinned(unit)
                && NewKingChampionAbilityRuntime.activeCast(unit) == null
                && encounter.majorAvailable();
    }
    /**
     * A unit that is not a BossFactionEntity never has foes; otherwise the target must also pass
     * canBossHarm for the encounter's participants and the sanctuary rules for a damage source
     * built from the unit.
     */
    static boolean foe(NewKingEncounter encounter, LivingEntity unit, LivingEntity target) {
        return target.m_6084_() && target.m_9236_() == unit.m_9236_()
                && unit instanceof BossFactionEntity self
                && NewKingCombatRules.canBossHarm(self, target, encounter.participantIds())
                && DoriaSanctuaryRules.checkAttack(
                        unit.m_269291_().m_269333_(unit), target).allowed();
    }
    static boolean clearPath(LivingEntity unit, Vec3 motion) {
        // Samples run from i=0 (start) to i=steps (full motion), so the check covers both ends; a
        // motion whose m_82553_ is 1.0 gives 5 steps and 6 samples at fractions 0, 0.2 ... 1.0,
        // and a zero motion still tests two samples.
        int steps = Math.max(1, (int) Math.ceil(motion.m_82553_() / COLLISION_STEP));
        for (int i = 0; i <= steps; i++) {
            if (unit.m_9236_().m_186434_(unit,
                    unit.m_20191_().m_82383_(motion.m_82490_((double) i / steps))).iterator().hasNext()) {
                return false;
            }
        }
        return true;
    }
    /**
     * Casts against block collision shapes only, ignoring fluids, and counts the line as visible
     * only when nothing is hit.
     */
    static boolean visible(LivingEntity unit, Vec3 from, Vec3 to) {
        BlockHitResult hit = unit.m_9236_().m_45547_(new ClipContext(
                from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, unit));
        return hit.m_6662_() == HitResult.Type.MISS;
    }
    /**
     * The amount is RoyalDamage.panel times multiplier, so a panel of 8 with multiplier 1.25 deals
     * 10; the magic flag only changes which damage source is built. Returns false when the target
     * is not a foe or the deal is refused.
     */
    static boolean damage(NewKingEncounter encounter, LivingEntity unit, LivingEntity target,
            float multiplier, String damageType, boolean magic) {
        return foe(encounter, unit, target) && UnifiedDamageService.deal(unit, target,
                magic ? unit.m_269291_().m_269104_(unit, unit) : unit.m_269291_().m_269333_(unit),
                RoyalDamage.panel(unit) * multiplier, damageType, true);
    }
    /**
     * Passes the same yaw to m_146922_, m_5618_ and m_5616_ so they agree, and zeroes m_146926_.
     */
    static void face(LivingEntity unit, Vec3 direction) {
        float yaw = WaningMoonMotion.yaw(direction);
        unit.m_146922_(yaw); unit.m_5618_(yaw); unit.m_5616_(yaw); unit.m_146926_(0.0F);
    }
    /**
     * Returns a motion, not a position: the siege path bounds the target point and then subtracts
     * the unit's position back out. Without a siege, a field radius of 20 and m_20205_ of 0.6 give
     * a limit of 20 - 0.3 - 0.05 = 19.65.
     */
    static Vec3 bounded(NewKingEncounter encounter, LivingEntity unit, Vec3 motion) {
        if (encounter.siegeCombat() != null) {
            return encounter.siegeCombat()
                    .boundMotion(unit, unit.m_20182_().m_82549_(motion))
                    .m_82546_(unit.m_20182_());
        }
        return RamMotion.bounded(unit.m_20182_(), motion, Vec3.m_82539_(encounter.center()),
                encounter.fieldRadius() - unit.m_20205_() / 2.0D - EDGE_MARGIN);
    }
    static boolean move(NewKingEncounter encounter, LivingEntity unit, Vec3 requested,
            boolean synchronizePlayer) {
        Vec3 before = unit.m_20182_();
        Vec3 motion = bounded(encounter, unit, requested);
        // Slices keep each step at most COLLISION_STEP long: a bounded motion with m_82553_ 0.5 is
        // applied as 3 moves of one third each.
        int steps = Math.max(1, (int) Math.ceil(motion.m_82553_() / COLLISION_STEP));
        for (int i = 0; i < steps; i++) unit.m_6478_(MoverType.SELF, motion.m_82490_(1.0D / steps));
        Vec3 actual = unit.m_20182_().m_82546_(before);
        unit.f_19864_ = true; unit.f_19812_ = true;
        // Only a server player that moved more than 1.0e-10 squared is resynchronised, with its
        // new position and the motion set just before the packet is built.
        if (synchronizePlayer && unit instanceof ServerPlayer player && actual.m_82556_() > 1.0e-10D) {
            player.f_8906_.m_9774_(unit.m_20185_(), unit.m_20186_(), unit.m_20189_(),
                    unit.m_146908_(), unit.m_146909_());
            unit.m_20256_(Vec3.f_82478_);
            player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(unit));
        }
        // True when the real displacement differs from the request by more than 1.0e-6 squared
        // (about 0.001 blocks), that is when bounding or collision cut the move short.
        return actual.m_82546_(requested).m_82556_() > 1.0e-6D;
    }
    /**
     * Sets the velocity directly; a server player also gets a motion packet so its own client
     * receives the new velocity.
     */
    static void push(LivingEntity unit, Vec3 velocity) {
        unit.m_20256_(velocity); unit.f_19864_ = true; unit.f_19812_ = true;
        if (unit instanceof ServerPlayer player) {
            player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(unit));
        }
    }
}
