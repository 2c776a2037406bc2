/*
 * Server-side Forge event handlers give an intact Silence shield held in the off hand its combat
 * effects. Hits of 2 or less are cancelled and, at most once per 10 ticks, repair the shield.
 * Larger hits taken while blocking are cancelled and wear the shield at most once per 4 ticks, and
 * knockback is zeroed while blocking. On each player tick while blocking, projectiles in flight
 * within 8 blocks are frozen through SilenceProjectileHolds and thunder tridents struggle and wear
 * the shield; a persistent flag marks blocking so the tick it ends releases every hold.
 */
package com.example.mymod.Silence;

import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.trident.GrandJudgmentManager;
import com.example.mymod.trident.ThunderTridentEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.VanillaGameEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.level.NoteBlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class SilenceCombatHandler {

    /**
     * Hits at or below this amount are swallowed even when the player is not blocking.
     */
    private static final float FILTER_THRESHOLD = 2.0f;

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        // Only server-side players are handled; on the client the handler returns at once.
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().m_5776_()) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        ItemStack shield = player.m_21206_();

        if (!(shield.m_41720_() instanceof SilenceShieldItem)) {
            return;
        }

        // A shield tagged broken gives no protection at all; the event then proceeds untouched.
        if (shield.m_41784_().m_128471_("mymod:is_broken")) {
            return;
        }

        float damage = event.getAmount();
        long currentTick = player.m_9236_().m_46467_();
        // Blocking means the player is actively using this very off-hand stack.
        boolean isBlocking = player.m_6117_() && player.m_21211_() == shield;

        if (damage <= FILTER_THRESHOLD) {
            event.setCanceled(true);
            
            // Cooldown times are game times kept in the player's persistent data; an absent key
            // reads as 0.
            long lastRecovery = data.m_128454_(KEY_LAST_RECOVERY);
            if (currentTick - lastRecovery >= 10) { // 0.5s CD
                // Repair is round(damage) but at least 1, so a 0.4 hit still restores 1 integrity;
                // hits inside the 10-tick cooldown are cancelled with no repair.
                SilenceShieldItem.repairIntegrity(shield, Math.max(1, Math.round(damage)));
                data.m_128356_(KEY_LAST_RECOVERY, currentTick);
                
                ((ServerLevel)player.m_9236_()).m_8767_(ParticleTypes.f_123789_, player.m_20185_(), player.m_20186_() + 1.1, player.m_20189_(), 15, 0.2, 0.2, 0.2, 0.05);
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11915_, SoundSource.PLAYERS, 0.5f, 0.1f);
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8f, 0.5f);
            }
        } else if (isBlocking) {
            event.setCanceled(true);

            long lastAbsorb = data.m_128454_(KEY_LAST_ABSORB);
            // Within 4 ticks of the last absorb, further blocked hits are cancelled without
            // costing integrity.
            if (currentTick - lastAbsorb >= 4) {
                // Checked before integrity is reduced: a hit over 50 that would take integrity to
                // zero or below grants the advancement, for example 60 damage against 55
                // integrity.
                if (damage > 50.0f && SilenceShieldItem.getIntegrity(shield) - damage <= 0) {
                    if (player instanceof ServerPlayer sp) {
                        AdvancementHelper.awardAdvancement(sp, "whale_fall");
                    }
                }
                
                // Wear is the rounded damage, so a 7.6 hit costs 8.
                SilenceShieldItem.damageIntegrity(shield, Math.round(damage), player);
                data.m_128356_(KEY_LAST_ABSORB, currentTick);
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8f, 0.5f);
            }
        }
    }

    /**
     * Persistent-data keys holding the game time of the last repair and of the last absorb, used
     * by the two branches above.
     */
    private static final String KEY_LAST_RECOVERY = "mymod:last_silence_recovery";
    private static final String KEY_LAST_ABSORB = "mymod:last_silence_absorb";

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKnockback(LivingKnockBackEvent event) {
        // Knockback is zeroed only while the player is actively blocking with an intact Silence
        // shield in the off hand.
        if (event.getEntity() instanceof Player player) {
            ItemStack shield = player.m_21206_();
            if (shield.m_41720_() instanceof SilenceShieldItem && !shield.m_41784_().m_128471_("mymod:is_broken")) {
                boolean isBlocking = player.m_6117_() && player.m_21211_() == shield;
                if (isBlocking) {
                    event.setStrength(0.0f);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onVibration(NoteBlockEvent.Play event) {
    }

    @SubscribeEvent
    public static void onVanillaGameEvent(VanillaGameEvent event) {
        // Handled more specifically below
        if (event.getCause() instanceof Player player) {
            ItemStack shield = player.m_21206_();
            if (shield.m_41720_() instanceof SilenceShieldItem && !shield.m_41784_().m_128471_("mymod:is_broken")) {
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick in the start phase, on the server side only.
        if (event.phase == TickEvent.Phase.START && !event.player.m_9236_().m_5776_()) {
            Player player = event.player;
            ItemStack shield = player.m_21206_();
            CompoundTag data = player.getPersistentData();
            
            boolean isBlocking = player.m_6117_() && player.m_21211_() == shield && shield.m_41720_() instanceof SilenceShieldItem;
            boolean intact = isBlocking && !shield.m_41784_().m_128471_("mymod:is_broken");

            // The flag saved on the previous tick tells whether blocking has just ended, which
            // triggers the release below.
            boolean wasBlocking = data.m_128471_("mymod:was_using_silence");

            if (intact) {
                data.m_128379_("mymod:was_using_silence", true);

                ServerLevel level = (ServerLevel) player.m_9236_();
                // The search box is the player's bounding box grown by 8 blocks in every
                // direction.
                AABB searchBox = player.m_20191_().m_82400_(8.0);

                // Projectiles in flight around the player, plus the tridents
                // GrandJudgmentManager releases inside the same box.
                List<Projectile> candidates = new ArrayList<>(level.m_6443_(
                    Projectile.class, searchBox, SilenceCombatHandler::isProjectileInFlight));
                // Tridents already in the list are skipped, so no projectile is processed twice in
                // a tick.
                for (ThunderTridentEntity trident : GrandJudgmentManager.releaseInside(level, searchBox)) {
                    if (isProjectileInFlight(trident) && !candidates.contains(trident)) candidates.add(trident);
                }
                for (Projectile p : candidates) {
                    if (p instanceof ThunderTridentEntity trident && trident.isEnhanced()) {
                        trident.dispelGrandProjection();
                        // Each player keeps its own counter on the trident, keyed by UUID and
                        // raised every tick the enhanced trident is in range. At 120 ticks, six
                        // seconds at 20 per second, the advancement is granted, and the call
                        // repeats on each later tick.
                        String freezeKey = "mymod:freeze_timer_" + player.m_20148_().toString();
                        CompoundTag pData = p.getPersistentData();
                        int ticks = pData.m_128451_(freezeKey);
                        pData.m_128405_(freezeKey, ++ticks);

                        if (ticks >= 120) {
                            if (player instanceof ServerPlayer sp) {
                                AdvancementHelper.awardAdvancement(sp, "the_day_the_heavens_fell_silent");
                            }
                        }
                    }
                    // freeze returns true only when this call newly captures the projectile; one
                    // already held, even by another player, gives false.
                    boolean justFroze = SilenceProjectileHolds.freeze(p, player);

                    if (p instanceof ThunderTridentEntity) {
                        // Struggle effects run only on ticks when beginStruggle accepts the
                        // trident.
                        if (SilenceProjectileHolds.beginStruggle(p)) {
                            handleTridentStruggle(level, p, player);
                        }

                        // A held trident wears the shield down every 5 ticks
                        if (player.f_19797_ % 5 == 0) {
                            // The tick is the player's own tick count, so each held trident costs
                            // 4 integrity on ticks divisible by 5, and two tridents cost 8.
                            SilenceShieldItem.damageIntegrity(shield, 4, player);
                        }
                    }

                    // Capture particles and sound play only on the tick of capture, not on every
                    // tick of the hold.
                    if (justFroze) {
                        drawCaptureEffect(level, p.m_20182_());
                        level.m_5594_(null, p.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8f, 1.5f);
                    }
                }
            } else if (wasBlocking) {
                // The flag is cleared first so the release runs once, on the first tick after
                // blocking stops, even when the shield broke or was swapped out.
                data.m_128473_("mymod:was_using_silence");
                releaseProjectiles(player);
            }
        }
    }

    private static boolean isProjectileInFlight(Projectile p) {
        if (!p.m_6084_() || p.m_213877_()) return false;
        CompoundTag tags = p.getPersistentData();
        // Projectiles already frozen are kept even though they no longer move, so their hold is
        // renewed each tick.
        if (tags.m_128471_("mymod:silence_frozen")) return true;

        if (p.m_20096_()) return false; // On ground, ignore.

        // Anti-idle check: Movement-based validation.
        // If it hasn't moved meaningfully since last tick, it's idle.
        // We only disturb projectiles that are actually traveling.
        double distSq = (p.m_20185_() - p.f_19790_) * (p.m_20185_() - p.f_19790_) +
                        (p.m_20186_() - p.f_19791_) * (p.m_20186_() - p.f_19791_) +
                        (p.m_20189_() - p.f_19792_) * (p.m_20189_() - p.f_19792_);

        // On its first ticks the previous position says nothing yet; use velocity
        if (p.f_19797_ <= 1) {
            // Both the velocity check and the moved-distance check compare a squared value with
            // 1e-6, which means a speed or a step above 0.001 per tick.
            return p.m_20184_().m_82556_() > 1e-6;
        }
        
        // Otherwise it must have moved since the last tick
        return distSq > 1e-6;
    }

    /**
     * Nudges the trident by up to 0.04 at random on each axis, then plays struggle sounds keyed to
     * the player's tick count.
     */
    private static void handleTridentStruggle(ServerLevel level, Projectile trident, Player player) {
        RandomSource r = player.m_217043_();
        int ticks = player.f_19797_; 

        // Physically jitter the entity position
        double jitterScale = 0.08; 
        trident.m_6034_((trident.m_20185_() + (r.m_188500_() - 0.5) * jitterScale), 
                       (trident.m_20186_() + (r.m_188500_() - 0.5) * jitterScale), 
                       (trident.m_20189_() + (r.m_188500_() - 0.5) * jitterScale));

        playHighTierStruggleSound(level, trident.m_20183_(), ticks);
    }

    private static void playHighTierStruggleSound(ServerLevel level, BlockPos pos, int ticks) {
        // Every 40 ticks a deep sound plays. Every 10 ticks another plays at pitch 0.8 + (ticks %
        // 20) * 0.01, which on those ticks is only 0.8 or 0.9. Each call also has a 10% chance of
        // two quieter ones.
        if (ticks % 40 == 0) {
            level.m_5594_(null, pos, SoundEvents.f_11737_, SoundSource.PLAYERS, 1.5f, 0.5f); 
        }
        if (ticks % 10 == 0) {
            level.m_5594_(null, pos, SoundEvents.f_215762_, SoundSource.PLAYERS, 1.2f, 0.8f + (ticks % 20) * 0.01f); 
        }
        if (level.f_46441_.m_188501_() < 0.1f) {
            level.m_5594_(null, pos, SoundEvents.f_12557_, SoundSource.PLAYERS, 0.4f, 0.5f);
            level.m_5594_(null, pos, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.3f, 0.1f);
        }
    }

    /**
     * Marks a capture with one centre particle, a ring of radius 0.6, a small cross of particles
     * and a puff of five.
     */
    private static void drawCaptureEffect(ServerLevel level, Vec3 pos) {
        // 1. Central anchor
        level.m_8767_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0, 0, 0, 0);

        // 2. A horizontal ring of eight points
        double radius = 0.6;
        // Angles from 0 to 315 in 45-degree steps place the eight ring points.
        for(int i = 0; i < 360; i += 45) {
            double rad = Math.toRadians(i);
            double x = pos.f_82479_ + Math.cos(rad) * radius;
            double z = pos.f_82481_ + Math.sin(rad) * radius;
            level.m_8767_(ParticleTypes.f_123810_, x, pos.f_82480_, z, 1, 0, 0, 0, 0.01);
        }

        // 3. A cross along the x and z axes
        for(double h = -0.4; h <= 0.4; h += 0.2) {
            level.m_8767_(ParticleTypes.f_123751_, pos.f_82479_ + h, pos.f_82480_, pos.f_82481_, 1, 0, 0, 0, 0); 
            level.m_8767_(ParticleTypes.f_123751_, pos.f_82479_, pos.f_82480_, pos.f_82481_ + h, 1, 0, 0, 0, 0);
        }
        
        // Soft "puff" on capture
        level.m_8767_(ParticleTypes.f_123771_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 5, 0.1, 0.1, 0.1, 0.05);
    }

    private static void releaseProjectiles(Player player) {
        // Releases every hold of this player; as the game test shows, a projectile shared with
        // another holder stays frozen until its last holder lets go.
        SilenceProjectileHolds.release(player);
    }

    @SubscribeEvent
    public static void onGameEvent(VanillaGameEvent event) {
        // Any cancelable vanilla game event caused by a player with an intact Silence shield in
        // the off hand is cancelled, whether or not the player is blocking.
        if (event.getCause() instanceof Player player) {
            ItemStack shield = player.m_21206_();
            if (shield.m_41720_() instanceof SilenceShieldItem && !shield.m_41784_().m_128471_("mymod:is_broken")) {
                if (event.isCancelable()) {
                    event.setCanceled(true);
                }
            }
        }
    }
}
