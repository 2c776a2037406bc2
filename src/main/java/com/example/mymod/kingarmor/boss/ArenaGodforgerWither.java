/*
 * Reroutes damage from an effect the Godforger boss puts on its targets, so that the damage is
 * dealt in the boss's name and heals the boss. apply records a Mark in the static MARKS map, keyed
 * by the target's UUID, for the exact effect instance the target ends up holding. onAttack reads
 * that map on each qualifying hit and deals the damage again through UnifiedDamageService with the
 * boss as the source. The owner check decides whether a mark still counts, and every caller drops
 * the mark once that check fails. The level tick, clearEncounter, level unload and server stop are
 * the other places that remove entries.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.combat.UnifiedDamageService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ArenaGodforgerWither {
    /**
     * One mark per target UUID, shared by all levels. A second apply on the same target replaces
     * the earlier mark, even if it came from another boss.
     */
    private static final Map<UUID, Mark> MARKS = new HashMap<>();

    private static final class Mark {
        final UUID owner;
        final UUID encounter;
        final ResourceKey<Level> dimension;
        final MobEffectInstance effect;
        /**
         * Starts as the effect's m_19557_ when the mark is made, and each tick resets it to the
         * current value while the owner check passes. It serves as the upper bound in owns.
         */
        int remaining;

        Mark(ArenaGodforgerEntity owner, MobEffectInstance effect) {
            this.owner = owner.m_20148_();
            encounter = owner.getEncounterId();
            dimension = owner.m_9236_().m_46472_();
            this.effect = effect;
            remaining = effect.m_19557_();
        }

        /**
         * The target must pass m_6084_ and still hold the very instance this mark recorded.
         */
        boolean matches(LivingEntity entity) {
            MobEffectInstance live = entity.m_21124_(MobEffects.f_19615_);
            return entity.m_6084_() && owns(effect, live, remaining);
        }
    }

    private ArenaGodforgerWither() {}

    /**
     * Compares with == rather than equals, so an instance replaced on the target breaks the match.
     * It also needs m_19564_ of 0 and an m_19557_ between 1 and the recorded value; a value above
     * the recorded one means the same instance was lengthened after the last tick.
     */
    static boolean owns(MobEffectInstance expected, MobEffectInstance live, int recorded) {
        return live != null && live == expected && live.m_19544_() == MobEffects.f_19615_
                && live.m_19564_() == 0 && live.m_19557_() > 0 && live.m_19557_() <= recorded;
    }

    static void apply(ArenaGodforgerEntity boss, LivingEntity target) {
        if (target instanceof ArenaPropEntity || !target.m_6084_() || target.m_9236_().m_5776_()) {
            return;
        }
        MobEffectInstance existing = target.m_21124_(MobEffects.f_19615_);
        // An existing instance with a higher m_19564_ or a longer m_19557_ than WITHER_TICKS is
        // left alone, and no mark is made for it.
        if (existing != null && (existing.m_19564_() > 0 || existing.m_19557_() > ArenaGodforgerBalance.WITHER_TICKS)) {
            return;
        }
        target.m_147207_(new MobEffectInstance(MobEffects.f_19615_, ArenaGodforgerBalance.WITHER_TICKS, 0), boss);
        // The effect is read again after adding it, because the entity may have kept or merged an
        // instance rather than storing the new one. The mark only records an instance that fits
        // the limits owns checks.
        MobEffectInstance next = target.m_21124_(MobEffects.f_19615_);
        if (next != null && next.m_19564_() == 0 && next.m_19557_() <= ArenaGodforgerBalance.WITHER_TICKS) {
            MARKS.put(target.m_20148_(), new Mark(boss, next));
        }
    }

    /**
     * Returns null unless every link holds: same dimension, the mark still matches, the encounter
     * exists and is a live sandbox, and the boss is loaded, not removed, in that encounter and
     * allowed to harm the target.
     */
    private static ArenaGodforgerEntity owner(ServerLevel level, Mark mark, LivingEntity target) {
        if (!mark.dimension.equals(level.m_46472_()) || !mark.matches(target)) return null;
        NewKingEncounter encounter = NewKingEncounterManager.encounter(mark.encounter).orElse(null);
        if (encounter == null || !encounter.isSandbox() || !encounter.sandboxLive()) return null;
        Entity entity = level.m_8791_(mark.owner);
        return entity instanceof ArenaGodforgerEntity boss && !boss.m_213877_()
                && boss.getEncounterId().equals(mark.encounter)
                && NewKingCombatRules.canBossHarm(boss, target) ? boss : null;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAttack(LivingAttackEvent event) {
        // The rerouted source carries owner in both entity slots, so its m_7639_ is not null and
        // it does not come back through this handler.
        if (MARKS.isEmpty() || !event.getSource().m_276093_(DamageTypes.f_268493_) || event.getSource().m_7639_() != null) return;
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        LivingEntity target = event.getEntity();
        Mark mark = MARKS.get(target.m_20148_());
        if (mark == null) return;
        ArenaGodforgerEntity owner = owner(level, mark, target);
        // A mark that fails the owner check is dropped, and the hit goes ahead unchanged.
        if (owner == null) {
            MARKS.remove(target.m_20148_());
            return;
        }
        // Keep the damage-type death message while assigning a boss-authored killer.
        event.setCanceled(true);
        DamageSource source = new DamageSource(event.getSource().m_269150_(), owner, owner);
        EmberArenaStats.label("godforger_wither", () -> {
            // Health is read before the call so the heal can be based on the health actually lost.
            // owner.restore runs only when deal reports success.
            float before = target.m_21223_();
            if (UnifiedDamageService.deal(owner, target, source, event.getAmount(), "godforger_wither", true)) {
                owner.restore(ArenaGodforgerBalance.drain(before, target.m_21223_()));
            }
        });
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        // Runs at the END phase for each server level. Marks from other dimensions are skipped,
        // not removed, because the tick of their own level handles them.
        if (event.phase != TickEvent.Phase.END
                || !(event.level instanceof ServerLevel level) || MARKS.isEmpty()) return;
        java.util.Iterator<Map.Entry<UUID, Mark>> marks = MARKS.entrySet().iterator();
        while (marks.hasNext()) {
            Map.Entry<UUID, Mark> entry = marks.next();
            Mark mark = entry.getValue();
            if (!mark.dimension.equals(level.m_46472_())) continue;
            Entity entity = level.m_8791_(entry.getKey());
            // A target that is missing or fails the owner check loses its mark. A passing target
            // gets remaining refreshed, so the next check in owns is measured against this tick's
            // value.
            if (entity instanceof LivingEntity target && owner(level, mark, target) != null) {
                mark.remaining = mark.effect.m_19557_();
            } else {
                marks.remove();
            }
        }
    }

    static void clearEncounter(ServerLevel level, UUID encounter) {
        java.util.Iterator<Map.Entry<UUID, Mark>> marks = MARKS.entrySet().iterator();
        while (marks.hasNext()) {
            Map.Entry<UUID, Mark> entry = marks.next();
            Mark mark = entry.getValue();
            if (!mark.encounter.equals(encounter)) continue;
            Entity entity = level.m_8791_(entry.getKey());
            // The effect is removed only while the target still holds the recorded instance, so an
            // effect from any other source stays. The mark is dropped either way.
            if (entity instanceof LivingEntity target && mark.matches(target)) target.m_21195_(MobEffects.f_19615_);
            marks.remove();
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Marks in the unloading dimension cannot be resolved any more, so they go with it.
            MARKS.values().removeIf(mark -> mark.dimension.equals(level.m_46472_()));
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // MARKS is static and would otherwise carry UUIDs from one server run into the next.
        MARKS.clear();
    }
}
