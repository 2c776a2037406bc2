/*
 * Keeps at most one chorus per caster UUID in a static map: start() creates it, the server tick
 * advances it, and finish() ends it from several routes. Each tick compares level game time with
 * the chorus start, asks DragonChorale which chord entry that time has reached, and plays every
 * chord not yet sung, in order. Each chord scans a box around the fixed spot, keeps only entities
 * inside the horizontal radius, then harms targets the caster may harm and heals friendly players.
 * Start and end go out as packet kinds 0 and 1, and players who begin tracking the caster later
 * get the start packet.
 */
package com.example.mymod.dragontongue;

import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.dungeon.DungeonPersistentEffects;
import com.example.mymod.networking.ModMessages;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// Server-side state for the all-harmony chorus: a timed song fixed at one
// spot that strikes harmful targets inside its radius on every chord and
// heals friendly players, ending in a stronger final chord.
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class DragonHarmony {
    private static final String DAMAGE = "dragon_tongue.all_harmony";

    /**
     * One chorus per caster. finish() removes an entry only while it still maps to that same
     * chorus, so an older chorus can never remove the one that replaced it.
     */
    private static final Map<UUID, Chorus> CHORUSES = new HashMap<>();

    private static final class Chorus {
        final ServerPlayer caster;
        final ServerLevel level;
        final Vec3 at;
        final float yaw;
        final long start;
        final boolean overcast;
        final List<DragonWord> voices;
        final double radius;
        /**
         * Index of the last chord played. The first chord becomes entry 0 through ++sung.
         */
        int sung = -1;
        DungeonPersistentEffects.Registration registration;

        Chorus(ServerPlayer caster, Vec3 at, List<DragonWord> voices,
               boolean overcast, long start) {
            this.caster = caster;
            this.level = caster.m_284548_();
            this.at = at;
            this.yaw = caster.m_146908_();
            this.start = start;
            this.overcast = overcast;
            // Caps the words at DragonChorale.voices() and stores an immutable copy, so later
            // edits to the caller's list do not reach the chorus.
            this.voices = List.copyOf(voices.subList(0, Math.min(
                    voices.size(), DragonChorale.voices())));
            // An overcast chorus has 1.5 times the verse radius, so a base radius of 4 becomes 6.
            this.radius = DragonVerse.ALL_HARMONY.radius
                    * (overcast ? 1.5F : 1.0F);
        }

        /**
         * A chorus counts as live only while it is still the map entry for its caster and the
         * caster passes these checks in the same level. playing(), tick() and the chord loop all
         * rely on this.
         */
        boolean current() {
            return caster.m_6084_() && !caster.m_213877_()
                    && caster.m_9236_() == level
                    && CHORUSES.get(caster.m_20148_()) == this;
        }

        /**
         * Kind 0 marks a start and kind 1 an end. Words travel as enum ordinals, so the reader
         * must use the same DragonWord order.
         */
        DragonPackets.Chorus packet(int kind) {
            return new DragonPackets.Chorus(caster.m_19879_(), kind, start,
                    at.f_82479_, at.f_82480_, at.f_82481_, yaw, overcast,
                    voices.stream().mapToInt(Enum::ordinal).toArray());
        }
    }

    private DragonHarmony() {}

    public static boolean playing(ServerPlayer player) {
        Chorus chorus = CHORUSES.get(player.m_20148_());
        return chorus != null && chorus.current();
    }

    static void start(ServerPlayer caster, Vec3 at, List<DragonWord> voices,
                      boolean overcast, long start) {
        Chorus prior = CHORUSES.get(caster.m_20148_());
        // A recast ends the earlier chorus as unnatural, which sends its end packet and skips the
        // overcast mute.
        if (prior != null) finish(prior, false);
        Chorus chorus = new Chorus(caster, at, voices, overcast, start);
        CHORUSES.put(caster.m_20148_(), chorus);
        // The callback is stored after put() so finish() can release it. finish() checks the map
        // identity, so this callback has no effect once the chorus has already ended.
        chorus.registration = DungeonPersistentEffects.register(caster,
                () -> finish(chorus, false));
        ModMessages.sendToTrackingAndSelf(chorus.packet(0), caster);
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        Chorus chorus = CHORUSES.get(event.getTarget().m_20148_());
        // The event target is the tracked entity. The packet is sent only when that entity has a
        // chorus and the viewer stands in the chorus level.
        if (chorus != null
                && event.getEntity() instanceof ServerPlayer viewer
                && viewer.m_9236_() == chorus.level) {
            ModMessages.sendToPlayer(chorus.packet(0), viewer);
        }
    }

    static void tick(MinecraftServer server) {
        if (CHORUSES.isEmpty()) return;
        // The values are copied because finish() removes entries from CHORUSES during this loop.
        for (Chorus chorus : List.copyOf(CHORUSES.values())) {
            // The map is static, so entries belonging to a different server instance are skipped.
            if (chorus.caster.f_8924_ != server) continue;
            if (!chorus.current()) {
                finish(chorus, false);
                continue;
            }
            long elapsed = chorus.level.m_46467_() - chorus.start;
            int entry = DragonChorale.chordAt(elapsed);
            // Catches up on missed chords. For example, with sung = 1 and entry = 3 it plays 2 and
            // then 3. It stops early if a chord ends the chorus, and a negative entry means no
            // chord is due yet.
            while (entry >= 0 && chorus.sung < entry
                    && chorus.current()) {
                chord(chorus, ++chorus.sung);
            }
            // Ending after 230 ticks is the natural end, the only case that can mute an overcast
            // caster.
            if (elapsed >= 230L) {
                finish(chorus, true);
            }
        }
    }

    private static void chord(Chorus chorus, int entry) {
        boolean finale = DragonChorale.last(entry);
        // The box reaches radius blocks horizontally and 6 up and down. The check below trims it
        // to a circle: with radius 4, an offset of (3, 3) gives 18 > 16 and is skipped.
        AABB volume = new AABB(chorus.at, chorus.at)
                .m_82377_(chorus.radius, 6.0D, chorus.radius);
        for (LivingEntity victim : chorus.level.m_6443_(
                LivingEntity.class, volume, LivingEntity::m_6084_)) {
            Vec3 offset = victim.m_20182_().m_82546_(chorus.at);
            if (offset.f_82479_ * offset.f_82479_ + offset.f_82481_ * offset.f_82481_
                    > chorus.radius * chorus.radius) continue;
            if (CombatTargetingService.canHarm(chorus.caster, victim)) {
                // The motion is saved before any hit so that non-FALL chords can restore it
                // afterwards.
                Vec3 velocity = victim.m_20184_();
                // Strong chords add a flat 3 damage, except on the finale.
                if (DragonChorale.strong(entry) && !finale) {
                    DragonVerses.hit(chorus.caster, victim, 3.0F, DAMAGE, true);
                }
                // The loop stops once the victim fails the same check the entity query used.
                for (int i = 0; i < chorus.voices.size()
                        && victim.m_6084_(); i++) {
                    // Voice i sounds only on its own chord entry. The finale sounds every voice
                    // with window 2.
                    if (DragonChorale.entry(i) == entry || finale) {
                        clause(chorus, victim, chorus.voices.get(i),
                                finale ? 2 : 1);
                    }
                }
                // Only a FALL chord may change the target's motion.
                if (!finale && word(chorus, entry) != DragonWord.FALL) {
                    victim.m_20256_(velocity);
                    victim.f_19864_ = false;
                }
                // The finale deals 16 damage, or 24 when overcast.
                if (finale && victim.m_6084_()) {
                    DragonVerses.hit(chorus.caster, victim, 16.0F
                                    * (chorus.overcast ? 1.5F : 1.0F),
                            DAMAGE, true);
                }
                // Harmable targets skip the friendly branch, so no entity is both hit and healed
                // by one chord.
                continue;
            }
            if (victim instanceof Player friendly
                    && CombatTargetingService.isFriendly(
                    chorus.caster, friendly)) {
                // Each chord heals a friendly player by 0.5. The finale also adds a 600-tick
                // effect at amplifier 0.
                friendly.m_5634_(0.5F);
                if (finale) {
                    friendly.m_7292_(new MobEffectInstance(
                            MobEffects.f_19617_,
                            600, 0, false, true, true));
                }
            }
        }
    }

    /**
     * Returns null when no voice owns this entry. Null is not FALL, so the motion is still
     * restored.
     */
    private static DragonWord word(Chorus chorus, int entry) {
        for (int i = 0; i < chorus.voices.size(); i++) {
            if (DragonChorale.entry(i) == entry) return chorus.voices.get(i);
        }
        return null;
    }

    /**
     * The window scales each clause. The finale doubles them: burn 3 to 6, halt 20 to 40, rend 4
     * to 8 damage, hush 40 to 80. Other words have no clause.
     */
    private static void clause(Chorus chorus, LivingEntity victim,
                               DragonWord word, int window) {
        switch (word) {
            case BURN -> DragonCasting.ignite(victim, 3 * window);
            case FALL -> DragonCasting.pressDown(victim);
            case HALT -> DragonCasting.halt(victim, 20 * window);
            case REND -> DragonVerses.hit(chorus.caster, victim,
                    4.0F * window, DAMAGE, true);
            case HUSH -> DragonCasting.hush(chorus.level, victim, 40 * window);
            default -> {}
        }
    }

    private static void finish(Chorus chorus, boolean natural) {
        ServerPlayer caster = chorus.caster;
        // The two-argument remove makes finish() run only once per chorus, even when death, the
        // registration callback and the tick all reach it.
        if (!CHORUSES.remove(caster.m_20148_(), chorus)) return;
        if (chorus.registration != null) chorus.registration.finish();
        if (natural && chorus.overcast && caster.m_6084_()
                && caster.m_9236_() == chorus.level) {
            // After a natural overcast end, the caster is muted until 200 ticks past the current
            // game time.
            DragonCasting.mute(caster, chorus.level.m_46467_() + 200L);
        }
        // The end packet goes out only while the caster is still in the chorus level.
        if (!caster.m_213877_() && caster.m_9236_() == chorus.level) {
            ModMessages.sendToTrackingAndSelf(chorus.packet(1), caster);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        Chorus chorus = CHORUSES.get(event.getEntity().m_20148_());
        if (chorus != null && chorus.caster == event.getEntity()) {
            finish(chorus, false);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Drops every chorus of the stopped server directly, without finish(), so no end packets
        // or registration callbacks run.
        CHORUSES.values().removeIf(
                chorus -> chorus.caster.f_8924_ == event.getServer());
    }
}
