/*
 * Runs a regenerating damage shield for players wearing stasis armor, with its state kept in the
 * player's persistent data. The maximum is 25 per worn piece plus 20 per active attunement stage.
 * Each hit absorbs part of the damage. When the shield empties, a 240-tick break starts, during
 * which a full set gets one hit cut to 20% (the cocoon). Each tick counts down the break and an
 * out-of-combat delay, regenerates, and refreshes status effects by fill ratio. State reaches the
 * owner through SyncStasisDataPacket and nearby trackers through StasisFieldPacket, with repeat
 * sends suppressed by PlayerSyncTracker.
 */
package com.example.mymod.stasisarmor;

import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.codex.CodexEntries;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.RawDamageAbsorption;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.gentleman.lance.LanceCombat;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayerSyncTracker;
import com.example.mymod.networking.StasisFieldPacket;
import com.example.mymod.networking.SyncStasisDataPacket;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEquipmentChangeEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class StasisArmorHandler {
    /**
     * Four pieces with all six attunement stages give 4*25 + 6*20 = 220.
     */
    private static final float SHIELD_PER_PIECE = 25.0f;

    private static final float SHIELD_PER_ATTUNEMENT = 20.0f;
    /**
     * A hit sets the out-of-combat timer to this many ticks before reshaping starts; attunement
     * stage 1 uses 80 instead.
     */
    private static final int BASE_RESHAPE_SAFETY_TICKS = 100;
    private static final int CRYSTAL_RESHAPE_SAFETY_TICKS = 80;
    /**
     * Regeneration per tick after the delay is 0.5, plus 0.25 each for stages 3 and 5, so at most
     * 1.0.
     */
    private static final float BASE_RESHAPE_PER_TICK = 0.5f;
    private static final float ATTUNEMENT_RESHAPE_BONUS_PER_TICK = 0.25f;
    /**
     * Stage 6 adds 0.15% of max per tick, even while the delay is still running: 0.33 per tick at
     * max 220.
     */
    private static final float MIRROR_WORLD_REGEN_PER_TICK = 0.0015f;
    public static final String NBT_STASIS_CURRENT   = "mymod:stasis_current";
    public static final String NBT_STASIS_MAX       = "mymod:stasis_max";
    public static final String NBT_STASIS_BROKEN_TIMER = "mymod:stasis_broken_timer";
    public static final String NBT_STASIS_OOC_TIMER    = "mymod:stasis_ooc_timer";
    public static final String NBT_STASIS_FIRST_HIT_PROT = "mymod:stasis_first_hit_prot";
    private static final String SYNC_CHANNEL = "stasis";
    private static final String FIELD_CHANNEL = "stasis_field";
    private static final int PASSIVE_SYNC_INTERVAL = 5;
    /**
     * Sent to the owner whenever no piece is worn: zero shield with the default 0.7 threshold.
     */
    private static final StasisSnapshot HIDDEN_SNAPSHOT = new StasisSnapshot(0, 0, 0, 0, 0.7f, 0, false);
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick at END, and only on the server, which the ServerPlayer cast depends
        // on.
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player.m_9236_().m_5776_()) return;

        ServerPlayer player = (ServerPlayer) event.player;
        CompoundTag data = player.getPersistentData();

        int pieces = getStasisArmorCount(player);
        // After the armor comes off, a running break still counts down, and its last tick refills
        // current to the stored max. So a break is not frozen by unequipping.
        if (pieces == 0) {
            if (data.m_128441_(NBT_STASIS_MAX)) {
                int brokenTimer = data.m_128451_(NBT_STASIS_BROKEN_TIMER);
                if (brokenTimer > 0) {
                    data.m_128405_(NBT_STASIS_BROKEN_TIMER, brokenTimer - 1);
                    if (brokenTimer == 1) {
                        data.m_128350_(NBT_STASIS_CURRENT, data.m_128457_(NBT_STASIS_MAX));
                    }
                }
                syncStasis(player);
            }
            return;
        }

        float max = getMaxShield(player, pieces);
        // Recomputed every tick, so attunement changes take effect without an equipment event.
        if (data.m_128457_(NBT_STASIS_MAX) != max) {
            data.m_128350_(NBT_STASIS_MAX, max);
        }

        float current;
        // A missing current value means a new shield, which starts full.
        if (data.m_128441_(NBT_STASIS_CURRENT)) {
            current = data.m_128457_(NBT_STASIS_CURRENT);
        } else {
            current = max;
            data.m_128350_(NBT_STASIS_CURRENT, current);
        }
        // Clamps after max shrank, for example when a piece was removed.
        if (current > max) {
            current = max;
            data.m_128350_(NBT_STASIS_CURRENT, current);
        }

        int brokenTimer = data.m_128451_(NBT_STASIS_BROKEN_TIMER);
        int oocTimer = data.m_128451_(NBT_STASIS_OOC_TIMER);
        // While broken there is no regeneration. The tick on which the timer reaches zero refills
        // fully, plays a sound and broadcasts field event 4.
        if (brokenTimer > 0) {
            brokenTimer -= 1;
            data.m_128405_(NBT_STASIS_BROKEN_TIMER, brokenTimer);
            if (brokenTimer <= 0) {
                current = max;
                data.m_128350_(NBT_STASIS_CURRENT, current);
                player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 1.0f, 2.0f);
                // field event 4: shield reshaped after a break
                broadcastField(player, 4, -1, 0);
            }
        } else {
            // The delay counts down only below max and is stored each tick until it runs out.
            // After that it is zeroed once and regen applies every tick. Example: 100 ticks after
            // a hit at 0.5 per tick, a 50-point deficit takes another 100 ticks.
            if (current < max) {
                oocTimer -= 1;
                if (oocTimer <= 0) {
                    if (data.m_128451_(NBT_STASIS_OOC_TIMER) != 0) data.m_128405_(NBT_STASIS_OOC_TIMER, 0);
                    float regen = BASE_RESHAPE_PER_TICK;
                    if (hasAttunement(player, 3)) regen += ATTUNEMENT_RESHAPE_BONUS_PER_TICK;
                    if (hasAttunement(player, 5)) regen += ATTUNEMENT_RESHAPE_BONUS_PER_TICK;

                    current = Math.min(current + regen, max);
                    data.m_128350_(NBT_STASIS_CURRENT, current);
                } else {
                    data.m_128405_(NBT_STASIS_OOC_TIMER, oocTimer);
                }
            } else if (oocTimer != 0) {
                data.m_128405_(NBT_STASIS_OOC_TIMER, 0);
            }
            // The stage 6 bonus skips an empty shield.
            if (hasAttunement(player, 6) && current > 0.0f && current < max) {
                current = Math.min(current + max * MIRROR_WORLD_REGEN_PER_TICK, max);
                data.m_128350_(NBT_STASIS_CURRENT, current);
            }
        }
        // The guard keeps the ratio at 0 when max is 0, avoiding division by zero.
        float ratio = max > 0.0f ? current / max : 0.0f;
        // Two or more pieces above 70% fill, with no break running, keep a first effect. Its
        // 40-tick duration is renewed every 20 ticks or whenever it is missing, so it does not
        // lapse.
        if (pieces >= 2 && ratio > 0.7f && brokenTimer <= 0) {
            if (player.f_19797_ % 20 == 0 || !player.m_21023_(MobEffects.f_19607_)) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 40, 0, false, false));
            }
        }
        // Three or more pieces with a fill between 0 and 30% keep a second effect at amplifier 1,
        // renewed the same way.
        if (lowVeil(pieces, brokenTimer, ratio)) {
            if (player.f_19797_ % 20 == 0 || !player.m_21023_(MobEffects.f_19596_)) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 40, 1, false, false));
            }
        }

        // Syncs every fifth tick and on any tick where the break timer is zero; syncStasis itself
        // only sends a packet when the snapshot differs.
        if (player.f_19797_ % PASSIVE_SYNC_INTERVAL == 0 || brokenTimer == 0) {
            syncStasis(player);
        }
    }

    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Only armor slots affect the shield; hand slot changes are ignored.
        if (event.getSlot().m_20743_() != EquipmentSlot.Type.ARMOR) return;
        updateEquipmentState(player);
    }

    /**
     * HIGH priority runs this ahead of listeners at normal and lower priority.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        int pieces = getStasisArmorCount(player);
        if (pieces == 0) return;

        CompoundTag data = player.getPersistentData();
        // Any hit to a wearer restarts the reshape delay, even when court shielding takes over or
        // the shield is broken.
        data.m_128405_(NBT_STASIS_OOC_TIMER, getReshapeSafetyTicks(player));

        // While LanceCombat.courtShielding is true the shield is not used here; absorbAfterCourt
        // offers the same absorption as a plain call on a damage value.
        if (LanceCombat.courtShielding(player)) {
            return;
        }

        int brokenTimer = data.m_128451_(NBT_STASIS_BROKEN_TIMER);
        // While broken, only the cocoon reduction can apply.
        if (brokenTimer > 0) {
            event.setAmount(reduceWithCocoon(player, data, pieces, event.getSource(), event.getAmount()));
            return;
        }

        ShieldAbsorption absorbed = absorbShield(player, data, pieces, event.getSource(), event.getAmount());
        // RawDamageAbsorption receives both the damage that passes through and the shield points
        // actually spent.
        RawDamageAbsorption.applyShield(event, absorbed.remainingDamage(), absorbed.absorbedDamage());
    }
    /**
     * Zero or negative damage, and players without pieces, pass through unchanged. Unlike
     * onPlayerHurt, this does not restart the reshape delay.
     */
    public static float absorbAfterCourt(ServerPlayer player, DamageSource source, float dmg) {
        if (dmg <= 0) return dmg;
        int pieces = getStasisArmorCount(player);
        if (pieces == 0) return dmg;
        CompoundTag data = player.getPersistentData();
        if (data.m_128451_(NBT_STASIS_BROKEN_TIMER) > 0) {
            return reduceWithCocoon(player, data, pieces, source, dmg);
        }
        return absorbShield(player, data, pieces, source, dmg).remainingDamage();
    }
    /**
     * Reduces damage only with all four pieces, the cocoon flag armed by triggerStasisBreak, a
     * non-null m_7639_ on the source, and damage that is neither unmitigable nor true damage. The
     * flag is cleared on use, so one hit per break is cut, for example 30 to 6.
     */
    private static float reduceWithCocoon(ServerPlayer player, CompoundTag data, int pieces, DamageSource source, float dmg) {
        if (pieces != 4 || !data.m_128471_(NBT_STASIS_FIRST_HIT_PROT)
                || source.m_7639_() == null
                || DamageTraits.unmitigable(source)
                || TrueDamageService.isTrueDamage(source)) {
            return dmg;
        }
        data.m_128379_(NBT_STASIS_FIRST_HIT_PROT, false);
        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_11983_, SoundSource.PLAYERS, 1.0f, 0.5f);
        // field event 3: cocoon caught the first hit
        broadcastField(player, 3, blowFrom(player, source), 100);
        return dmg * 0.2f;
    }

    /**
     * absorbedDamage counts only the shield points spent before a break, not the whole absorbed
     * share.
     */
    private record ShieldAbsorption(float remainingDamage, float absorbedDamage) {
    }

    /**
     * The absorb rate comes from the fill before the hit: 0.9 at 70% or more (50% with stage 2),
     * 0.75 at 40%, 0.6 at 20%, and 0.5 below that. Stage 4 adds 0.05, capped at 0.95.
     */
    private static ShieldAbsorption absorbShield(ServerPlayer player, CompoundTag data, int pieces, DamageSource source, float dmg) {
        float max = getMaxShield(player, pieces);
        float current = data.m_128441_(NBT_STASIS_CURRENT) ? data.m_128457_(NBT_STASIS_CURRENT) : max;
        if (current <= 0) return new ShieldAbsorption(dmg, 0.0f);

        float ratio = current / max;
        boolean hollow = hasAttunement(player, 2);
        float absorbRate;
        if (ratio >= (hollow ? 0.5f : 0.7f)) absorbRate = 0.9f;
        else if (ratio >= 0.4f) absorbRate = 0.75f;
        else if (ratio >= 0.2f) absorbRate = 0.6f;
        else absorbRate = 0.5f;
        if (hasAttunement(player, 4)) {
            absorbRate = Math.min(0.95f, absorbRate + 0.05f);
        }

        float absorbed = dmg * absorbRate;
        float remaining = dmg - absorbed;

        // Example: current 8 of max 100 and 20 damage. A ratio of 0.08 gives rate 0.5, so absorbed
        // is 10 and remaining 10. Since 8 <= 10 the shield breaks: remaining becomes 12,
        // absorbedBeforeBreak is 8 and fill is 8.
        float absorbedBeforeBreak = Math.min(current, absorbed);
        int fill = Math.round(Math.min(1.0f, absorbedBeforeBreak / max) * 100f);
        // Absorbing exactly the remaining shield also counts as a break.
        boolean brokeNow = current <= absorbed;
        if (brokeNow) {
            remaining += absorbed - current;
            current = 0;
            triggerStasisBreak(player, pieces);
        } else {
            current -= absorbed;
            // The pitch rises with the pre-hit fill, from 0.5 when empty to 1.5 when full.
            player.m_9236_().m_5594_(null, player.m_20183_(),
                    SoundEvents.f_144245_, SoundSource.PLAYERS, 1.0f, 0.5f + ratio);
        }

        data.m_128350_(NBT_STASIS_CURRENT, current);
        // field event 2: shield broke, 1: hit absorbed
        broadcastField(player, brokeNow ? 2 : 1,
                blowFrom(player, source), fill);
        // The owner sync follows the store, so the new value reaches the client in the same tick.
        syncStasis(player);
        return new ShieldAbsorption(remaining, absorbedBeforeBreak);
    }

    private static void triggerStasisBreak(ServerPlayer player, int pieces) {
        CompoundTag data = player.getPersistentData();
        // The break lasts 240 ticks, counted down by onPlayerTick.
        data.m_128405_(NBT_STASIS_BROKEN_TIMER, 240);
        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_11983_, SoundSource.PLAYERS, 1.0f, 0.8f);

        // Only a full set gets the break extras: one effect at amplifier 1 for 200 ticks, the
        // cocoon armed, and a one-time advancement.
        if (pieces == 4) {
            player.m_21219_();
            player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 200, 1, false, false));
            data.m_128379_(NBT_STASIS_FIRST_HIT_PROT, true);
            if (!AdvancementHelper.hasAdvancement(player, "knock_of_reality")) {
                AdvancementHelper.awardAdvancement(player, "knock_of_reality");
            }
        }
    }

    /**
     * Compares each armor slot with its registered stasis item, giving 0 to 4.
     */
    public static int getStasisArmorCount(Player player) {
        int count = 0;
        if (player.m_6844_(EquipmentSlot.HEAD).m_41720_()  == MyMod.STASIS_CROWN.get())       count++;
        if (player.m_6844_(EquipmentSlot.CHEST).m_41720_() == MyMod.STASIS_CHESTPLATE.get())   count++;
        if (player.m_6844_(EquipmentSlot.LEGS).m_41720_()  == MyMod.STASIS_LEGGINGSS.get())    count++;
        if (player.m_6844_(EquipmentSlot.FEET).m_41720_()  == MyMod.STASIS_BOOTS.get())        count++;
        return count;
    }
    /**
     * Shared by equipment changes and refreshAttunement. Current is kept but capped to the new
     * max.
     */
    private static void updateEquipmentState(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        int pieces = getStasisArmorCount(player);

        if (pieces == 0) {
            if (!data.m_128441_(NBT_STASIS_MAX)) return;
            syncStasis(player);
            return;
        }

        float max = getMaxShield(player, pieces);
        float previousMax = data.m_128457_(NBT_STASIS_MAX);
        float current = data.m_128441_(NBT_STASIS_CURRENT)
                ? Math.min(data.m_128457_(NBT_STASIS_CURRENT), max)
                : max;
        // A missing max reads as 0, so a first equip starts full.
        if (previousMax <= 0) current = max;

        data.m_128350_(NBT_STASIS_MAX, max);
        data.m_128350_(NBT_STASIS_CURRENT, current);

        if (pieces == 4 && !AdvancementHelper.hasAdvancement(player, "drawing_a_prison")) {
            AdvancementHelper.awardAdvancement(player, "drawing_a_prison");
        }

        syncStasis(player);
    }

    /**
     * Reshape state: 0 when broken, full or without max; 1 while the delay is still running; 2
     * while regenerating. Each call ends with a passive field broadcast.
     */
    private static void syncStasis(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        float current = data.m_128457_(NBT_STASIS_CURRENT);
        float max = data.m_128457_(NBT_STASIS_MAX);
        int brokenTimer = data.m_128451_(NBT_STASIS_BROKEN_TIMER);
        int pieces = getStasisArmorCount(player);

        if (pieces == 0) {
            current = 0;
            max = 0;
            brokenTimer = 0;
        }

        int reshape = brokenTimer > 0 || max <= 0 || current >= max
                ? 0
                : data.m_128451_(NBT_STASIS_OOC_TIMER) > 0 ? 1 : 2;

        StasisSnapshot snapshot = pieces == 0
                ? HIDDEN_SNAPSHOT
                : new StasisSnapshot(current, max, brokenTimer, pieces,
                        hasAttunement(player, 2) ? 0.5f : 0.7f, reshape,
                        brokenTimer > 0 && pieces == 4 && data.m_128471_(NBT_STASIS_FIRST_HIT_PROT));

        // The packet reaches the owner only when this snapshot differs from the last one on the
        // stasis channel; records compare by value.
        if (PlayerSyncTracker.changed(player.m_20148_(), SYNC_CHANNEL, snapshot)) {
            ModMessages.sendToPlayer(
                    new SyncStasisDataPacket(snapshot.current(), snapshot.max(), snapshot.brokenTimer(),
                            snapshot.pieces(), snapshot.rejectionThreshold(), snapshot.reshape(),
                            snapshot.cocoonArmed()),
                    player);
        }
        broadcastField(player, 0, -1, 0);
    }

    /**
     * The key stores fill divided by 4, so changes within one 4-point bucket (e.g. 44 to 47) don't
     * resend. Events other than 0 are always sent.
     */
    private static void broadcastField(ServerPlayer player, int event, int blowFrom, int burstFill) {
        StasisFieldPacket packet = fieldPacket(player, event, blowFrom, burstFill);
        FieldKey key = new FieldKey(player.m_19879_(), player.m_9236_().m_46472_(),
                packet.fill() / 4, packet.threshold(), packet.flags());
        // event 0 is a passive state update and is only sent when the field changed
        if (PlayerSyncTracker.changed(player.m_20148_(), FIELD_CHANNEL, key)
                || event != 0) {
            ModMessages.sendToTrackingAndSelf(packet, player);
        }
    }

    private static StasisFieldPacket fieldPacket(ServerPlayer player, int event, int blowFrom, int burstFill) {
        CompoundTag data = player.getPersistentData();
        float max = data.m_128457_(NBT_STASIS_MAX);
        // A negative timer is treated as not broken.
        int brokenTimer = Math.max(0, data.m_128451_(NBT_STASIS_BROKEN_TIMER));
        int pieces = getStasisArmorCount(player);
        float ratio = max <= 0 || pieces == 0 ? 0.0f : data.m_128457_(NBT_STASIS_CURRENT) / max;
        int fill = Math.round(Math.max(0.0f, Math.min(1.0f, ratio)) * 100.0f);

        // flags: 1 broken, 2 reforming, 4 cocoon armed, 8 low veil
        int flags = 0;
        if (brokenTimer > 0) {
            flags |= 1;
        } else if (fill < 100 && data.m_128451_(NBT_STASIS_OOC_TIMER) <= 0) {
            flags |= 2;
        }
        if (brokenTimer > 0 && data.m_128471_(NBT_STASIS_FIRST_HIT_PROT)) {
            flags |= 4;
        }
        if (lowVeil(pieces, brokenTimer, ratio)) flags |= 8;

        int threshold = Math.round((hasAttunement(player, 2) ? 0.5f : 0.7f) * 100f);
        return new StasisFieldPacket(player.m_19879_(), fill, threshold, flags,
                Math.min(1200, brokenTimer), event, blowFrom, Math.max(0, Math.min(100, burstFill)));
    }

    /**
     * The same rule drives both the second effect and field flag 8.
     */
    private static boolean lowVeil(int pieces, int brokenTimer, float ratio) {
        return pieces >= 3 && brokenTimer <= 0 && ratio > 0.0f && ratio < 0.3f;
    }

    // Direction of the hit around the player, packed into 0..255, or -1 if unknown
    private static int blowFrom(ServerPlayer player, DamageSource source) {
        Vec3 sourcePoint = source.m_7270_();
        if (sourcePoint == null) return -1;
        double dx = sourcePoint.f_82479_ - player.m_20185_();
        double dz = sourcePoint.f_82481_ - player.m_20189_();
        if (dx * dx + dz * dz < 1.0E-4) return -1;
        // Example: a hit from +z (dx 0, dz 1) gives atan2 π/2, so 64; from -x it gives π, so 128;
        // from -z it gives -64, which floorMod turns into 192. Sources closer than 0.01 blocks
        // horizontally return -1.
        return (int) Math.floorMod(Math.round(Math.atan2(dz, dx) / (Math.PI * 2.0) * 256.0), 256L);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)) return;
        if (!(event.getTarget() instanceof ServerPlayer tracked)) return;
        if (!tracked.getPersistentData().m_128441_(NBT_STASIS_MAX)) return;
        ModMessages.sendToPlayer(fieldPacket(tracked, 0, -1, 0), viewer);
    }

    private record FieldKey(int entity, ResourceKey<Level> dimension,
                             int fill, int threshold, int flags) {}

    private record StasisSnapshot(float current, float max, int brokenTimer, int pieces,
                                   float rejectionThreshold, int reshape, boolean cocoonArmed) {}

    /**
     * Call after attunement stages change, so max and current are recomputed and synced.
     */
    public static void refreshAttunement(ServerPlayer player) {
        updateEquipmentState(player);
    }

    /**
     * Adds 20 for each stage counted by ConceptDeconstructionService.activeCount, called with 6 as
     * its last argument.
     */
    private static float getMaxShield(Player player, int pieces) {
        return pieces * SHIELD_PER_PIECE
                + ConceptDeconstructionService.activeCount(player, CodexEntries.STASIS_SET.entryId(), 6)
                * SHIELD_PER_ATTUNEMENT;
    }

    /**
     * Ticks a hit sets on the reshape delay: 80 with stage 1 active, otherwise 100.
     */
    private static int getReshapeSafetyTicks(Player player) {
        return hasAttunement(player, 1) ? CRYSTAL_RESHAPE_SAFETY_TICKS : BASE_RESHAPE_SAFETY_TICKS;
    }

    private static boolean hasAttunement(Player player, int stage) {
        return ConceptDeconstructionService.active(player, CodexEntries.STASIS_SET.entryId(), stage);
    }
}
