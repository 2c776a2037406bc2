package com.example.mymod.kingarmor.boss;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

/**
 * Motion steps for a legion captain's leap.
 */
final class LegionLeapMotion {

    /** Leap cooldown in ticks. */
    static final int COOLDOWN = 160;

    enum Result { AIRBORNE, LANDED, TIMED_OUT }

    private LegionLeapMotion() {}

    /** Whether a target at this distance is within leaping range. */
    static boolean inRange(double distance) {
        // Both bounds are inclusive.
        return distance >= 4.0 && distance <= 15.0;
    }

    /** Stops the captain's AI and navigation and launches it along the given offset with an upward lift. */
    static void launch(Mob captain, Vec3 lane, boolean grounded) {
        captain.m_21557_(true);
        captain.m_21573_().m_26573_();
        // Example: a grounded leap along (10, 0, 0) starts at about 0.476 horizontally and 0.82
        // upward.
        captain.m_20256_(lane.m_82490_(1.0 / (grounded ? 21.0 : 20.0)).m_82520_(0.0, grounded ? 0.82 : 0.78, 0.0));
        captain.f_19812_ = true;
        captain.f_19864_ = true;
    }

    /** Moves the captain one tick along its flight, applying drag and gravity by hand. */
    static Result advance(Mob captain, int airborneTicks) {
        Vec3 momentum = captain.m_20184_();
        captain.m_6478_(MoverType.SELF, momentum);
        // The field is zeroed every airborne tick, so it never builds up during the flight.
        captain.f_19789_ = 0.0F;
        captain.f_19812_ = true;
        captain.f_19864_ = true;
        // Landing needs at least three airborne ticks and no upward motion, so the launch tick
        // itself cannot count.
        if (captain.m_20096_() && momentum.f_82480_ <= 0.0 && airborneTicks > 2) {
            return Result.LANDED;
        }
        // After 80 ticks the leap ends even if still airborne; a landing on that tick still
        // reports LANDED.
        if (airborneTicks >= 80) {
            return Result.TIMED_OUT;
        }
        // Gravity is applied after the move, so it affects the next tick. Example: 0.82 upward
        // becomes 0.82 × 0.98 - 0.08 = 0.7236.
        captain.m_20334_(captain.f_19862_ ? 0.0 : momentum.f_82479_,
                (captain.f_19863_ ? 0.0 : momentum.f_82480_) * 0.98 - 0.08,
                captain.f_19862_ ? 0.0 : momentum.f_82481_);
        return Result.AIRBORNE;
    }
}
