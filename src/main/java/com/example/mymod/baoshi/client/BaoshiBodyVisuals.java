/*
 * Plays client-side sounds and particles for each nearby player's body sequence, driven by the
 * phase that BaoshiSyncPacket reports for that player on each client tick. tick creates or updates
 * a Cue per player in CUES and starts an entry or exit show when the phase changes. advance then
 * steps the show counters past fixed marks to fire one-shot effects, while ambient adds a steady
 * orbit during MANIFESTED. armorHidden reads the same CUES map to decide when armor is hidden, and
 * holdStill reads it to zero the local player's movement input while floating.
 */
package com.example.mymod.baoshi.client;

import com.example.mymod.baoshi.BaoshiBodyState;
import com.example.mymod.baoshi.BaoshiSyncPacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class BaoshiBodyVisuals {

    /**
     * Tick marks on the entry and exit counters. Each effect fires on the tick its counter first
     * reaches the mark, and ENTRY_SHOW and EXIT_SHOW are the last counter values before a show
     * ends.
     */
    static final int RISE = 30;
    static final int BLOOM = 48;
    static final int ENTRY_SHOW = 86;
    static final int EXIT_SHOW = 78;
    static final int BEAT_ONE = 36;
    static final int BEAT_TWO = 42;
    static final int ARMOR_DISSOLVE_AGE = 44;
    static final int ARMOR_RETURN_AGE = 50;

    /**
     * Phases are compared as ordinals because BaoshiSyncPacket reports the phase as an int; 0 is
     * also what tick uses when a player has no synced state.
     */
    private static final int ENTERING = BaoshiBodyState.Phase.ENTERING.ordinal();
    private static final int MANIFESTED = BaoshiBodyState.Phase.MANIFESTED.ordinal();
    private static final int COLLAPSING = BaoshiBodyState.Phase.COLLAPSING.ordinal();
    private static final int RETURNING = BaoshiBodyState.Phase.RETURNING.ordinal();

    private static final DustParticleOptions GOLD = new DustParticleOptions(
            new Vector3f(0.93F, 0.79F, 0.52F), 0.8F);
    private static final DustParticleOptions PALE = new DustParticleOptions(
            new Vector3f(0.86F, 0.95F, 0.91F), 0.7F);
    private static final DustParticleOptions EMBER = new DustParticleOptions(
            new Vector3f(0.88F, 0.47F, 0.30F), 0.85F);

    /**
     * Per-player animation state keyed by UUID. An entry is created only for a non-zero phase and
     * is dropped once the phase is 0 with no show running, or when the player is no longer seen.
     */
    private static final Map<UUID, Cue> CUES = new HashMap<>();

    /**
     * phase is the last phase acted on. entryAge and exitAge count ticks of a running show and are
     * -1 when idle. anchor is the ground point the rise motes circle, and health starts at 108
     * until a synced value arrives.
     */
    static final class Cue {
        int phase;
        int age;
        int entryAge = -1;
        int exitAge = -1;
        Vec3 anchor;
        float health = 108.0F;

        Cue(int phase) {
            this.phase = phase;
        }

        /**
         * True in the phases where holdStill freezes the local player's movement.
         */
        boolean floating() {
            return phase == ENTERING || phase == COLLAPSING || phase == RETURNING;
        }
    }

    private BaoshiBodyVisuals() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Handling only the END phase keeps every counter at one step per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft client = Minecraft.m_91087_();
        // Without a level or a local player there is nothing to animate, so all cues are dropped.
        if (client.f_91073_ == null || client.f_91074_ == null) {
            CUES.clear();
            return;
        }
        // Returning here leaves every counter untouched while client.m_91104_() is true, so shows
        // resume where they stopped.
        if (client.m_91104_()) {
            return;
        }
        // seen collects the players handled this tick, so cues for anyone who left range or the
        // level can be purged after the loop.
        Set<UUID> seen = new HashSet<>();
        for (Player player : client.f_91073_.m_6907_()) {
            // Players whose m_20280_ value against the local player exceeds 96 squared get no
            // effects and, since they are not added to seen, lose their cue.
            if (player.m_20280_(client.f_91074_) > 96.0 * 96.0) {
                continue;
            }
            UUID id = player.m_20148_();
            seen.add(id);
            BaoshiSyncPacket state = BaoshiSyncPacket.clientState(id);
            int phase = state == null ? 0 : state.phase();
            Cue cue = CUES.get(id);
            // A player first met mid-sequence starts the matching show at once. A player first
            // seen as MANIFESTED gets a cue with no show, only ambient particles.
            if (cue == null) {
                if (phase == 0) {
                    continue;
                }
                cue = new Cue(phase);
                CUES.put(id, cue);
                if (phase == ENTERING) {
                    beginEntry(client.f_91073_, player, cue);
                } else if (phase == COLLAPSING || phase == RETURNING) {
                    beginExit(client.f_91073_, player, cue);
                }
            } else if (cue.phase != phase
                    && !(cue.phase == COLLAPSING && phase == RETURNING)) {
                // The condition above skips a COLLAPSING to RETURNING switch so the running exit
                // show is not restarted; in that case cue.phase stays COLLAPSING.
                cue.phase = phase;
                cue.age = 0;
                if (phase == ENTERING) {
                    beginEntry(client.f_91073_, player, cue);
                } else if (phase == COLLAPSING || phase == RETURNING) {
                    beginExit(client.f_91073_, player, cue);
                } else if (phase == 0 && cue.exitAge < 0) {
                    // Dropping to 0 with no exit show running, for example straight from
                    // MANIFESTED, plays the bloom now and starts the counter at BLOOM. advance
                    // then runs only steps 49 to 78 and does not replay the bloom.
                    cue.anchor = ground(client.f_91073_, player.m_20182_());
                    cue.exitAge = BLOOM;
                    onExitBloom(client.f_91073_, player);
                }
            }
            if (state != null) {
                cue.health = state.health();
            }
            // Effects run before age is bumped, so a show started this tick takes its first step
            // now.
            advance(client.f_91073_, player, cue);
            ambient(client, player, cue);
            // age restarts at 0 on each phase change and is capped at 1000 so a long phase cannot
            // overflow it.
            cue.age = Math.min(cue.age + 1, 1000);
            // Once the phase is 0 and neither show is still playing, the cue has nothing left to
            // drive.
            if (cue.phase == 0 && cue.entryAge < 0 && cue.exitAge < 0) {
                CUES.remove(id);
            }
        }
        CUES.keySet().removeIf(id -> !seen.contains(id));
    }

    /**
     * Cancels any exit show and re-anchors to the ground under the player before the opening
     * sounds.
     */
    private static void beginEntry(ClientLevel level, Player player, Cue cue) {
        cue.entryAge = 0;
        cue.exitAge = -1;
        cue.anchor = ground(level, player.m_20182_());
        onEnter(level, player);
    }

    private static void beginExit(ClientLevel level, Player player, Cue cue) {
        cue.exitAge = 0;
        cue.entryAge = -1;
        cue.anchor = ground(level, player.m_20182_());
        onCollapse(level, player);
    }

    /**
     * Each running counter advances by one step, and a mark fires only on the step that reaches
     * it. For example, an entry emits motes on even steps 2 through 30, which gives 15 motes, and
     * its counter returns to -1 on the step that would reach 87.
     */
    private static void advance(ClientLevel level, Player player, Cue cue) {
        if (cue.entryAge >= 0) {
            int next = cue.entryAge + 1;
            if (crossed(cue.entryAge, next, RISE)) {
                sound(level, player, SoundEvents.f_12376_, 0.4F, 1.1F);
            }
            if (crossed(cue.entryAge, next, BEAT_ONE) || crossed(cue.entryAge, next, BEAT_TWO)) {
                sound(level, player, SoundEvents.f_215762_, 0.7F, 0.85F);
            }
            if (crossed(cue.entryAge, next, ARMOR_DISSOLVE_AGE)) {
                onDissolve(level, player);
            }
            if (crossed(cue.entryAge, next, BLOOM)) {
                onSeal(level, player);
            }
            if (next <= RISE && next % 2 == 0) {
                riseMote(level, cue, next);
            }
            // Past ENTRY_SHOW (86) the entry show ends, which also ends the entry-age check in
            // armorHidden.
            cue.entryAge = next > ENTRY_SHOW ? -1 : next;
        }
        if (cue.exitAge >= 0) {
            int next = cue.exitAge + 1;
            if (crossed(cue.exitAge, next, BEAT_ONE) || crossed(cue.exitAge, next, BEAT_TWO)) {
                sound(level, player, SoundEvents.f_215762_, 0.8F, 0.62F);
            }
            if (crossed(cue.exitAge, next, BLOOM)) {
                onExitBloom(level, player);
            }
            if (next <= RISE && next % 2 == 0) {
                fallingEmber(level, player, next);
            }
            // The exit counter stops after step 78 in the same way.
            cue.exitAge = next > EXIT_SHOW ? -1 : next;
        }
    }

    /**
     * True only for the single step that moves from below mark to at or above it; for example
     * 47→48 crosses 48, but 48→49 does not.
     */
    private static boolean crossed(int before, int after, int mark) {
        return before < mark && after >= mark;
    }

    /**
     * Package access to one player's cue; returns null when that player has none.
     */
    static Cue cue(UUID player) {
        return CUES.get(player);
    }

    /**
     * Returns the live entry set of CUES, so callers see the changes made by later ticks.
     */
    static Iterable<Map.Entry<UUID, Cue>> cues() {
        return CUES.entrySet();
    }

    /**
     * Checks run in order. A running exit show hides armor until exitAge reaches ARMOR_RETURN_AGE
     * (50), and a 0 phase shows it. ENTERING hides it only from ARMOR_DISSOLVE_AGE (44), the step
     * where onDissolve fires, and every other phase hides it.
     */
    public static boolean armorHidden(LivingEntity entity) {
        if (!(entity instanceof Player)) {
            return false;
        }
        Cue cue = CUES.get(entity.m_20148_());
        if (cue == null) {
            // With no cue, for example a player beyond 96 blocks, the synced active flag decides.
            return BaoshiSyncPacket.clientActive(entity.m_20148_());
        }
        if (cue.exitAge >= 0) {
            return cue.exitAge < ARMOR_RETURN_AGE;
        }
        if (cue.phase == 0) {
            return false;
        }
        if (cue.phase == ENTERING) {
            return cue.entryAge >= ARMOR_DISSOLVE_AGE;
        }
        return true;
    }

    /**
     * Changes only the local player's input, and only while its cue is floating: two axis values
     * are zeroed and six flags are cleared.
     */
    @SubscribeEvent
    public static void holdStill(MovementInputUpdateEvent event) {
        Cue cue = CUES.get(event.getEntity().m_20148_());
        if (event.getEntity() != Minecraft.m_91087_().f_91074_
                || cue == null || !cue.floating()) {
            return;
        }
        Input input = event.getInput();
        input.f_108567_ = 0.0F;
        input.f_108566_ = 0.0F;
        input.f_108571_ = false;
        input.f_108570_ = false;
        input.f_108569_ = false;
        input.f_108568_ = false;
        input.f_108572_ = false;
        input.f_108573_ = false;
    }

    /**
     * Scans the block under the feet and up to four more below it, skipping empty shapes and any
     * shape whose top is above at plus 0.01. For example, at y 64.0 over a full block at 63, the
     * first probe reads block 63 with top 63 + 1 = 64 ≤ 64.01, so y 64 is returned. If nothing
     * qualifies, at is returned unchanged.
     */
    static Vec3 ground(ClientLevel level, Vec3 at) {
        for (int drop = 0; drop <= 4; drop++) {
            // The 0.01 offset makes a position exactly on a block boundary probe the block beneath
            // it.
            BlockPos pos = BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.01 - drop, at.f_82481_);
            VoxelShape shape = level.m_8055_(pos).m_60812_(level, pos);
            if (shape.m_83281_()) {
                continue;
            }
            double top = pos.m_123342_() + shape.m_83297_(Direction.Axis.Y);
            if (top <= at.f_82480_ + 0.01) {
                return new Vec3(at.f_82479_, top, at.f_82481_);
            }
        }
        return at;
    }

    // ---------------------------------------------------------------- sequence

    private static void onEnter(ClientLevel level, Player player) {
        sound(level, player, SoundEvents.f_11739_, 0.55F, 0.62F);
        sound(level, player, SoundEvents.f_276532_, 0.7F, 0.60F);
    }

    private static void onDissolve(ClientLevel level, Player player) {
        // Places 14 particles at 2.39996 rad steps on a 0.30 ring, rising by index/14 of m_20206_
        // from 0.2 above the position, each drifting outward.
        for (int index = 0; index < 14; index++) {
            double angle = index * 2.39996;
            level.m_7106_(ParticleTypes.f_123810_,
                    player.m_20185_() + Math.cos(angle) * 0.30,
                    player.m_20186_() + 0.2 + index / 14.0 * player.m_20206_(),
                    player.m_20189_() + Math.sin(angle) * 0.30,
                    Math.cos(angle) * 0.03, 0.02, Math.sin(angle) * 0.03);
        }
    }

    private static void onSeal(ClientLevel level, Player player) {
        sound(level, player, SoundEvents.f_11699_, 0.95F, 0.52F);
        sound(level, player, SoundEvents.f_11700_, 0.55F, 0.86F);
        sound(level, player, SoundEvents.f_11736_, 0.45F, 1.35F);
        sound(level, player, SoundEvents.f_144050_, 0.55F, 1.20F);
        // chest is 0.56 of m_20206_ above the position. The 32-particle ring at radius 0.60 makes
        // every fourth particle PALE and pushes each outward at 0.26.
        double chest = player.m_20186_() + player.m_20206_() * 0.56;
        for (int index = 0; index < 32; index++) {
            double angle = index * Math.PI * 2 / 32;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            level.m_7106_(index % 4 == 0 ? PALE : GOLD,
                    player.m_20185_() + cos * 0.60,
                    chest + Math.sin(index * 2.4) * 0.30,
                    player.m_20189_() + sin * 0.60,
                    cos * 0.26, 0.03 + Math.cos(index * 1.7) * 0.03, sin * 0.26);
        }
    }

    private static void onCollapse(ClientLevel level, Player player) {
        sound(level, player, SoundEvents.f_12377_.m_203334_(), 0.75F, 0.66F);
        sound(level, player, SoundEvents.f_11983_, 0.55F, 0.55F);
        sound(level, player, SoundEvents.f_215772_, 0.4F, 1.45F);
        // Places 20 EMBER particles on a 0.75 ring around the chest, drifting outward and
        // downward.
        double chest = player.m_20186_() + player.m_20206_() * 0.56;
        for (int index = 0; index < 20; index++) {
            double angle = index * 2.39996;
            level.m_7106_(EMBER,
                    player.m_20185_() + Math.cos(angle) * 0.75,
                    chest + Math.sin(angle * 3) * 0.20,
                    player.m_20189_() + Math.sin(angle) * 0.75,
                    Math.cos(angle) * 0.05, -0.04, Math.sin(angle) * 0.05);
        }
    }

    private static void onExitBloom(ClientLevel level, Player player) {
        sound(level, player, SoundEvents.f_215771_, 0.5F, 1.30F);
        sound(level, player, SoundEvents.f_11699_, 0.8F, 0.92F);
        sound(level, player, SoundEvents.f_144050_, 0.7F, 0.80F);
        // Adds one f_123747_ particle at the chest and a 36-particle burst from a 0.30 ring,
        // cycling f_123810_, GOLD and PALE by index mod 3.
        double chest = player.m_20186_() + player.m_20206_() * 0.56;
        level.m_7106_(ParticleTypes.f_123747_, player.m_20185_(), chest, player.m_20189_(), 0.0, 0.0, 0.0);
        for (int index = 0; index < 36; index++) {
            double angle = index * Math.PI * 2 / 36;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            level.m_7106_(index % 3 == 0 ? ParticleTypes.f_123810_ : (index % 3 == 1 ? GOLD : PALE),
                    player.m_20185_() + cos * 0.30,
                    chest,
                    player.m_20189_() + sin * 0.30,
                    cos * 0.42, 0.015, sin * 0.42);
        }
    }

    private static void riseMote(ClientLevel level, Cue cue, int age) {
        // Motes circle the ground anchor at radius 1.9, stepping 1.37 rad per age; nothing is
        // drawn until beginEntry has set an anchor.
        if (cue.anchor == null) {
            return;
        }
        double angle = age * 1.37;
        double radius = 1.9;
        level.m_7106_(age % 6 == 0 ? PALE : GOLD,
                cue.anchor.f_82479_ + Math.cos(angle) * radius,
                cue.anchor.f_82480_ + 0.1,
                cue.anchor.f_82481_ + Math.sin(angle) * radius,
                0.0, 0.06, 0.0);
    }

    private static void fallingEmber(ClientLevel level, Player player, int age) {
        // Places one EMBER at half of m_20206_ on a 0.8 ring, stepping 2.1 rad per age and
        // sinking.
        double angle = age * 2.1;
        level.m_7106_(EMBER,
                player.m_20185_() + Math.cos(angle) * 0.8,
                player.m_20186_() + player.m_20206_() * 0.5,
                player.m_20189_() + Math.sin(angle) * 0.8,
                0.0, -0.05, 0.0);
    }

    private static void ambient(Minecraft client, Player player, Cue cue) {
        // Emits one particle every fourth tick of f_19797_ for a MANIFESTED player for whom
        // m_20145_ is false.
        if (cue.phase != MANIFESTED || player.m_20145_() || player.f_19797_ % 4 != 0) {
            return;
        }
        // Skipped for the local player while client.f_91066_.m_92176_().m_90612_() is true.
        if (player == client.f_91074_ && client.f_91066_.m_92176_().m_90612_()) {
            return;
        }
        // The angle advances 0.61 rad per tick, so 2.44 rad between particles. PALE appears every
        // 12 ticks, which is every third particle, and health at or below 27, a quarter of the
        // default 108, switches to sinking EMBER.
        double angle = player.f_19797_ * 0.61;
        double radius = 0.74;
        boolean blood = cue.health <= 27.0F;
        client.f_91073_.m_7106_(blood ? EMBER : (player.f_19797_ % 12 == 0 ? PALE : GOLD),
                player.m_20185_() + Math.cos(angle) * radius,
                player.m_20186_() + player.m_20206_() * 0.56,
                player.m_20189_() + Math.sin(angle) * radius,
                0.0, blood ? -0.01 : 0.025, 0.0);
    }

    private static void sound(ClientLevel level, Player player, SoundEvent sound, float volume, float pitch) {
        // Every sound plays at the player's position in the PLAYERS source.
        level.m_7785_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                sound, SoundSource.PLAYERS, volume, pitch, false);
    }

    /**
     * BaoshiClientLifecycle calls this on both login and logout.
     */
    public static void reset() {
        CUES.clear();
    }
}
