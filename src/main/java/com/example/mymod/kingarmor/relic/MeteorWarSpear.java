/*
 * Drives a thrown spear's client visuals from the server. Each instance carries a random id and
 * broadcasts a LAUNCH packet when it is built; the caller then moves it through EMBED and PULL,
 * and discard sends one STOP. Every packet names the horse entity and goes to players within 192
 * blocks of the current point in the level's dimension. The static cue sends one-off packets keyed
 * by the horse's own UUID instead of a spear id, and releasePoint computes where a throw starts.
 */
package com.example.mymod.kingarmor.relic;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.networking.MeteorVfxPacket;
import com.example.mymod.networking.ModMessages;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class MeteorWarSpear {
    private final UUID id = UUID.randomUUID();
    private final ServerLevel level;
    private final Entity horse;
    private final Vec3 origin;
    /**
     * Last position given to the constructor, embed or pull; discard broadcasts STOP at this
     * point.
     */
    private Vec3 point;
    /**
     * Set only by discard, so the STOP packet goes out at most once per spear.
     */
    private boolean removed;

    /** Point above the thrower's hand, shifted forward along the body yaw and to the throwing side. */
    public static Vec3 releasePoint(LivingEntity entity) {
        // Horizontal direction from the body yaw with zero pitch; the side vector below is this
        // turned a quarter turn in the horizontal plane.
        Vec3 forward = Vec3.m_82498_(0.0F, entity.f_20883_);
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // Only a NewKingBossEntity whose main arm is the right arm offsets toward +side; every
        // other thrower, players included, uses -side.
        double handSign = entity instanceof NewKingBossEntity && entity.m_5737_() == HumanoidArm.RIGHT ? 1.0D : -1.0D;
        // Example: the result is 3 blocks above the eyes, 0.65 forward and 0.35 to the chosen
        // side.
        return entity.m_146892_()
                .m_82520_(0.0D, 3.0D, 0.0D)
                .m_82549_(forward.m_82490_(0.65D))
                .m_82549_(side.m_82490_(0.35D * handSign));
    }

    public MeteorWarSpear(ServerLevel level, Entity horse, Vec3 origin, Vec3 point, int ordinal) {
        this.level = level;
        this.horse = horse;
        this.origin = origin;
        this.point = point;
        send(MeteorVfxPacket.Phase.LAUNCH, origin, point, ordinal, 12.0F);
    }

    public boolean isRemoved() {
        return removed;
    }

    public void embed(Vec3 point) {
        this.point = point;
        send(MeteorVfxPacket.Phase.EMBED, origin, point, 0, 12.0F);
    }

    public void pull(Vec3 point, float progress) {
        this.point = point;
        // Progress rides in the packet's pulse slot, where LAUNCH and EMBED send a fixed 12.
        send(MeteorVfxPacket.Phase.PULL, origin, point, 0, progress);
    }

    public void discard() {
        if (removed) {
            return;
        }
        removed = true;
        // STOP uses the last point as both origin and point, with ordinal 0 and pulse 0.
        send(MeteorVfxPacket.Phase.STOP, point, point, 0, 0.0F);
    }

    private void send(MeteorVfxPacket.Phase phase, Vec3 origin, Vec3 point, int ordinal, float pulse) {
        ModMessages.sendToAllAround(
                new MeteorVfxPacket(id, horse.m_19879_(), phase, origin, point, ordinal, pulse),
                level.m_46472_(),
                point.f_82479_,
                point.f_82480_,
                point.f_82481_,
                192.0D
        );
    }

    public static void cue(
            ServerLevel level,
            Entity horse,
            MeteorVfxPacket.Phase phase,
            Vec3 point,
            float intensity
    ) {
        ModMessages.sendToAllAround(
                new MeteorVfxPacket(horse.m_20148_(), horse.m_19879_(), phase, point, point, 0, intensity),
                level.m_46472_(),
                point.f_82479_,
                point.f_82480_,
                point.f_82481_,
                192.0D
        );
    }
}
