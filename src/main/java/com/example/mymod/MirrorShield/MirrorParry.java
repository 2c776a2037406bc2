/*
 * Turns a well-timed block with the mirror shield into a perfect parry. The shield-block handler
 * checks timing and a per-player cooldown, spares the shield's durability, and then either
 * reflects a projectile or slows and pushes back a melee attacker. Each parry is reported to
 * RebirthCombat, shown to nearby clients through a visual packet and played as a sound at the
 * player. Reflection runs one tick later through DelayedTaskScheduler, which looks the projectile
 * and its owner up again by UUID. LAST holds the cooldown timestamps that the block handler writes
 * and the logout handler clears.
 */
package com.example.mymod.MirrorShield;

import com.example.mymod.MyMod;
import com.example.mymod.RebirthSword.RebirthCombat;
import com.example.mymod.RebirthSword.RebirthPackets;
import com.example.mymod.RebirthSword.RebirthRules;
import com.example.mymod.RebirthSword.RebirthSounds;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.ParryLedger;
import com.example.mymod.kingarmor.boss.BossFactionEntity;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registered on the Forge event bus for the fantasyweapons mod id, so the static handlers below
 * are found without manual registration.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class MirrorParry {
    // Game time of each player's last perfect parry, used as a cooldown.
    private static final Map<UUID, Long> LAST = new HashMap<>();

    private MirrorParry() {
    }

    @SubscribeEvent
    public static void onBlock(ShieldBlockEvent event) {
        // Only server-side players blocking with the mirror shield qualify; any other block falls
        // through to normal shield handling.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.m_21211_().m_150930_(MyMod.MIRROR_SHIELD.get())) return;
        if (DamageTraits.unmitigable(event.getDamageSource())) return;
        int ticksUsing = player.m_21252_();
        long now = player.m_284548_().m_46467_();
        Long last = LAST.get(player.m_20148_());
        // A parry needs the right hold time and at least 30 ticks since the last one: with last =
        // 100, now = 125 gives 25 and is ignored, while now = 130 passes.
        if (!RebirthRules.perfectParry(ticksUsing) || last != null && now - last < 30) return;
        // The timestamp is stored only after every check has passed, so failed attempts never
        // restart the cooldown.
        LAST.put(player.m_20148_(), now);
        event.setShieldTakesDamage(false);
        ParryLedger.record(player);
        Entity direct = event.getDamageSource().m_7640_();
        Entity owner = event.getDamageSource().m_7639_();
        Vec3 effect;
        LivingEntity victim = null;
        // For projectiles the effect is placed at the projectile and the shooter becomes the
        // victim, unless it is a boss-faction entity.
        if (direct instanceof Projectile projectile) {
            effect = projectile.m_20182_();
            if (owner instanceof LivingEntity living && !(living instanceof BossFactionEntity)) victim = living;
            reflect(player, projectile);
        } else {
            // For melee the effect sits at half the attacker's height, or at a point on the player
            // when the damage has no direct entity.
            effect = direct == null ? player.m_146892_() : direct.m_20182_().m_82520_(0, direct.m_20206_() * 0.5, 0);
            if (direct instanceof LivingEntity living) {
                victim = living;
                // Applies a 30-tick effect at amplifier 1, with the player credited as its source.
                living.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 30, 1), player);
                // The offset from the player to the attacker, with Y multiplied by zero so the
                // push stays horizontal.
                Vec3 push = living.m_20182_().m_82546_(player.m_20182_()).m_82542_(1, 0, 1);
                // Skips the push when the attacker is almost straight above or below the player,
                // where the flattened offset is near zero.
                if (push.m_82556_() > 1.0E-4) {
                    living.m_147240_(0.5, -push.f_82479_, -push.f_82481_);
                }
            }
        }
        // Victim may be null here, for example when an arrow has no living owner.
        RebirthCombat.parried(player, victim);
        // Sends visual kind 7 to clients within 48 blocks in the player's dimension, with -1 as
        // the victim id when there is none.
        ModMessages.sendToAllAround(new RebirthPackets.Visual(7, player.m_19879_(), 0, now,
                effect.f_82479_, effect.f_82480_, effect.f_82481_, player.m_146908_(), 0, victim == null ? -1 : victim.m_19879_(), new int[0], 0L),
                player.m_284548_().m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 48);
        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(),
                RebirthSounds.PARRY.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    // Sends vanilla arrows and fireball-like projectiles back toward their shooter one tick later.
    private static void reflect(ServerPlayer player, Projectile projectile) {
        // Only entity types registered under the minecraft namespace are reflected; tridents and
        // any projectile that is neither an arrow nor a hurting projectile are left alone.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(projectile.m_6095_());
        if (key == null || !"minecraft".equals(key.m_135827_())) return;
        if (projectile instanceof ThrownTrident) return;
        if (!(projectile instanceof AbstractArrow) && !(projectile instanceof AbstractHurtingProjectile)) return;
        // Projectiles fired by boss-faction entities are never turned back.
        if (projectile.m_19749_() instanceof BossFactionEntity) return;
        // IDs and motion are captured now because the task runs a tick later, when the entity
        // objects may have changed or been removed.
        Entity rawOwner = projectile.m_19749_();
        UUID ownerId = rawOwner == null ? null : rawOwner.m_20148_();
        UUID projectileId = projectile.m_20148_();
        ServerLevel level = player.m_284548_();
        Vec3 motion = projectile.m_20184_();
        // The reflected speed is at least 1.6: a shot moving at 0.9 returns at 1.6, one at 3.0
        // keeps 3.0.
        double speed = Math.max(1.6, motion.m_82553_());
        DelayedTaskScheduler.scheduleActivePlayerTask(player, 1L, active -> {
            Entity freshEntity = level.m_8791_(projectileId);
            // Aborts if the projectile no longer exists or has been removed during the delay.
            if (!(freshEntity instanceof Projectile fresh) || fresh.m_213877_()) return;
            Entity raw = ownerId == null ? null : level.m_8791_(ownerId);
            Vec3 direction;
            // Aims at a living, in-range owner, with 48 * 48 comparing squared distance to a
            // 48-block range, and 0.3 lower than the owner's reference point.
            if (raw instanceof LivingEntity target && target.m_6084_() && target.m_20280_(fresh) < 48 * 48) {
                direction = target.m_146892_().m_82520_(0, -0.3, 0).m_82546_(fresh.m_20182_());
            } else if (motion.m_82556_() > 1.0E-6) {
                direction = motion.m_82490_(-1);
            } else {
                // A projectile with no motion at all leaves along the blocking player's facing.
                direction = active.m_20154_();
            }
            // Normalised so that the later scaling sets the speed exactly.
            direction = direction.m_82541_();
            // Ownership moves to the reflecting player, so later hits are credited to them.
            fresh.m_5602_(active);
            if (fresh instanceof AbstractHurtingProjectile hurting) {
                // Hurting projectiles use a floor of 0.8 on their old speed, and their three
                // acceleration fields get a tenth of the direction, so they keep accelerating
                // along the new course.
                hurting.m_20256_(direction.m_82490_(Math.max(0.8, motion.m_82553_())));
                hurting.f_36813_ = direction.f_82479_ * 0.1;
                hurting.f_36814_ = direction.f_82480_ * 0.1;
                hurting.f_36815_ = direction.f_82481_ * 0.1;
            } else {
                fresh.m_20256_(direction.m_82490_(speed));
                if (fresh instanceof AbstractArrow arrow) {
                    // Reflected arrows cannot be picked up.
                    arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
                }
            }
            // Yaw from atan2(x, z): direction (0, 0, 1) gives 0 degrees and (1, 0, 0) gives 90.
            fresh.m_146922_((float) Math.toDegrees(Math.atan2(direction.f_82479_, direction.f_82481_)));
            // Pitch from the vertical component against the horizontal length: (0, 0, 1) gives 0
            // degrees.
            fresh.m_146926_((float) Math.toDegrees(Math.atan2(direction.f_82480_, Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_))));
            // Raised only after velocity and rotation are final.
            fresh.f_19864_ = true;
        });
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the departing player's cooldown so the map does not keep entries for players who
        // have left.
        LAST.remove(event.getEntity().m_20148_());
    }
}
