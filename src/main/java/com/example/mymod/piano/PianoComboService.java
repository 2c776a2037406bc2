package com.example.mymod.piano;

import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.networking.ModMessages;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Server side of the piano's melee combo: tracks each player's current move, deals its contacts
 * by ticks since the swing, and refuses a cast while the hymn is seated or being charged.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class PianoComboService {
    /** How late a swing may be and still chain onto the one before. */
    private static final int SLACK = 6;

    /**
     * Per-player combo state. A waveStart of -1 means no wave is rolling.
     */
    private static final class State {
        PianoCombo.Move move;
        PianoCombo.Move pending;
        boolean pendingReset;
        long start;
        int contacts;
        ItemStack weapon;
        int slot;
        Vec3 waveFrom;
        float waveYaw;
        long waveStart = -1;
        /**
         * Entity ids already struck by the current wave, so each target is hit at most once per
         * wave.
         */
        final Set<Integer> waveHit = new HashSet<>();
    }

    /**
     * Emptied on logout, dimension change, death and server stop, so no entry outlives its
     * player's session.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /**
     * Set only by whether the variable exists, not by its value. When set, every blow is logged.
     */
    private static final boolean TELL = System.getenv("FW_PIANO_FLOW_CHECK") != null;
    private static final Logger LOGGER = LogUtils.getLogger();

    private PianoComboService() {
    }

    /**
     * A combo key press from the player's own client. A refused press is answered with -1.
     */
    static void press(ServerPlayer player, int index) {
        PianoCombo.Move move = PianoCombo.move(index);
        if (move == null) return;
        if (!able(player) || PianoChargeService.charging(player)) {
            ModMessages.sendToPlayer(new PianoPackets.ComboHeard(player.m_19879_(), -1), player);
            return;
        }
        State state = STATES.computeIfAbsent(player.m_20148_(), id -> new State());
        long now = player.m_284548_().m_46467_();
        // With no move, elapsed is far past every window, so nothing chains and nothing is
        // buffered.
        long elapsed = state.move == null ? Long.MAX_VALUE / 2 : now - state.start;
        // The chain window is length + 10 + SLACK ticks from the move's start, e.g. 12 + 10 + 6 =
        // 28 for a move of length 12. onTick and beginCharge use the same window.
        boolean continues = state.move != null && move == PianoCombo.next(state.move, 0)
                && elapsed <= state.move.length + 10 + SLACK;
        boolean restarts = false;
        // Anything but a thrust out of sync breaks the chain and restarts it with a thrust.
        if (move != PianoCombo.Move.THRUST && !continues) {
            move = PianoCombo.Move.THRUST;
            restarts = true;
        }
        // Too early in the current move: buffer the next one until the current one is ready.
        if (state.move != null && elapsed < state.move.ready - 2) {
            state.pending = move;
            state.pendingReset = restarts;
            return;
        }
        begin(player, state, move, now, restarts);
    }

    private static void begin(ServerPlayer player, State state, PianoCombo.Move move, long now,
            boolean reset) {
        state.move = move;
        // Weapon and slot are remembered so beginCharge can demand the very same stack, compared
        // by identity, in the same slot.
        state.weapon = player.m_21205_();
        state.slot = player.m_150109_().f_35977_;
        state.start = now;
        // Resetting the contact count lets every contact of the new move fire once.
        state.contacts = 0;
        state.pending = null;
        // Tracking clients hear the move; the caster hears it too only when it was replaced
        // by a restart.
        ModMessages.sendToTrackingEntity(new PianoPackets.ComboHeard(player.m_19879_(), move.ordinal()), player);
        if (reset) {
            ModMessages.sendToPlayer(new PianoPackets.ComboHeard(player.m_19879_(), move.ordinal()), player);
        }
        TrainingGroundManager.recordCast(player, "piano." + move.id());
    }

    /**
     * Whether the wielder can strike at all: alive, not spectating, holding the instrument,
     * not seated at it and not using an item.
     */
    static boolean able(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_()
                && player.m_21205_().m_41720_() instanceof DawnHymnItem
                && !PianoService.seated(player) && !player.m_6117_();
    }

    /**
     * Lets a charge begin out of a move still in progress with the same weapon in the same slot;
     * that move and any pending one are dropped.
     */
    static boolean beginCharge(ServerPlayer player, long now) {
        State state = STATES.get(player.m_20148_());
        if (state == null || state.move == null || state.weapon != player.m_21205_()
                || state.slot != player.m_150109_().f_35977_
                || now - state.start > state.move.length + 10 + SLACK) {
            return false;
        }
        state.move = null;
        state.pending = null;
        return true;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, on the server only.
        if (event.phase != TickEvent.Phase.END || event.side.isClient()
                || !(event.player instanceof ServerPlayer player)) return;
        State state = STATES.get(player.m_20148_());
        if (state == null) return;
        long now = player.m_284548_().m_46467_();

        // The wave rolls before the move checks, so it keeps going after the move ends or is
        // dropped.
        if (state.waveStart >= 0) rollWave(player, state, now);

        if (state.move == null) return;
        if (!able(player)) {
            state.move = null;
            state.pending = null;
            return;
        }
        long elapsed = now - state.start;
        PianoCombo.Contact[] contacts = state.move.contacts;
        // Fires every contact whose tick has passed, so a late tick catches up on several at once.
        while (state.contacts < contacts.length && elapsed >= contacts[state.contacts].tick()) {
            PianoCombo.Contact contact = contacts[state.contacts++];
            strike(player, state.move, contact);
            if (state.move == PianoCombo.Move.CADENCE) {
                // The wave rolls from where the swing was launched; snapshot it now.
                Vec3 launch = Vec3.m_82498_(0, player.m_146908_());
                state.waveFrom = player.m_20182_().m_82549_(launch.m_82490_(0.9));
                state.waveYaw = player.m_146908_();
                // Wave timing counts from the move's start, not from this contact. A later contact
                // of the same move restarts the wave and clears its hit set.
                state.waveStart = state.start;
                state.waveHit.clear();
            }
        }
        // Return after starting the buffered move, so the expiry check below is not measured
        // against the old move's elapsed time.
        if (state.pending != null && elapsed >= state.move.ready - 2) {
            begin(player, state, state.pending, now, state.pendingReset);
            return;
        }
        // The move is kept past its length until the chain window closes, so a press can still
        // continue from it.
        if (elapsed > state.move.length + 10 + SLACK) state.move = null;
    }

    /** Deals one contact to everything in sight that its shape reaches. */
    private static void strike(ServerPlayer player, PianoCombo.Move move, PianoCombo.Contact contact) {
        Vec3 eye = player.m_146892_();
        // A coarse cube around the eye. PianoCombo.reaches then tests the contact's shape against
        // the target's centre and half sizes.
        AABB box = new AABB(eye, eye).m_82400_(contact.reach() + 2.0);
        Vec3 look = player.m_20154_();
        Vec3 side = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking straight up or down leaves no horizontal look; fall back to the yaw.
        Vec3 ahead = side.m_82556_() < 1e-6 ? Vec3.m_82498_(0, player.m_146908_()) : side.m_82541_();
        for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class, box,
                entity -> entity != player && CombatTargetingService.canHarmIncludingNeutral(player, entity))) {
            Vec3 mid = target.m_20182_().m_82520_(0.0, target.m_20206_() / 2.0f, 0.0);
            Vec3 to = mid.m_82546_(eye);
            if (!PianoCombo.reaches(contact, to.f_82479_, to.f_82480_, to.f_82481_, target.m_20205_() / 2.0f,
                    target.m_20206_() / 2.0f, player.m_146908_(), player.m_146909_())) {
                continue;
            }
            // Line of sight is checked only after the shape test passes.
            if (!player.m_142582_(target)) continue;
            // Line contacts push along the facing; other shapes push away from the player.
            Vec3 outward = contact.shape() == PianoCombo.Shape.LINE
                    ? ahead
                    : new Vec3(to.f_82479_, 0, to.f_82481_);
            hit(player, target, contact.damage(), contact.push(), contact.lift(), outward,
                    "piano." + move.id());
        }
    }

    private static void rollWave(ServerPlayer player, State state, long now) {
        // Ticks since the cadence move started. The wave harms from tick 9 through tick 19 and is
        // then retired.
        float blade = now - state.waveStart;
        if (blade > 19.0f || state.waveFrom == null) {
            state.waveStart = -1;
            return;
        }
        // The wave does no harm until it has travelled for a while.
        if (blade < 9.0f) return;
        float far = PianoCombo.waveFront(blade);
        // One launch direction for every target, so all are pushed the same way.
        Vec3 launch = Vec3.m_82498_(0, state.waveYaw);
        // The box spans 12 blocks horizontally and 4.2 vertically around the origin.
        // PianoCombo.underWave decides the actual hit.
        AABB box = new AABB(state.waveFrom, state.waveFrom).m_82377_(
                12.0, 4.200000047683716, 12.0);
        for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class, box,
                entity -> entity != player && CombatTargetingService.canHarmIncludingNeutral(player, entity))) {
            if (state.waveHit.contains(target.m_19879_())) continue;
            Vec3 to = target.m_20182_().m_82520_(0.0, target.m_20206_() / 2.0f, 0.0).m_82546_(state.waveFrom);
            if (!PianoCombo.underWave(to.f_82479_, to.f_82480_, to.f_82481_, target.m_20205_() / 2.0f,
                    target.m_20206_() / 2.0f, state.waveYaw, far)) continue;
            // A target is marked before the blow. A refused blow is therefore not retried by this
            // wave.
            state.waveHit.add(target.m_19879_());
            hit(player, target, 1.0f, 0.95f, 0.5f, launch,
                    "piano.wave");
        }
    }

    /**
     * One blow from this instrument; fire aspect and the push follow only if it landed.
     */
    private static void hit(ServerPlayer player, LivingEntity target, float share,
            float push, float lift, Vec3 outward, String source) {
        ItemStack stack = player.m_21205_();
        // Attack damage attribute plus the flat base bonus. damage adds the enchantment bonus and
        // applies the share.
        double base = player.m_21133_(Attributes.f_22281_)
                + PlayerAttackDamageService.collectFlatBaseBonus(player, stack);
        if (!damage(player, target, stack, base, share, source)) return;
        // 4 per level of this enchantment.
        if (EnchantmentHelper.m_44843_(Enchantments.f_44981_, stack) > 0) {
            target.m_20254_(4 * EnchantmentHelper.m_44843_(
                    Enchantments.f_44981_, stack));
        }
        // Each level of this enchantment adds 0.15, e.g. level 2 turns a push of 0.95 into 1.25.
        push(target, push + 0.15f * EnchantmentHelper.m_44843_(
                Enchantments.f_44980_, stack), lift, outward);
    }

    /**
     * Attack damage plus the enchantment bonus, scaled by the share, dealt as a player attack
     * through the unified blow.
     */
    static boolean damage(ServerPlayer player, LivingEntity target, ItemStack stack,
            double base, float share, String source) {
        // For example, base 8 plus a bonus of 2 at a share of 0.5 deals 5.0.
        float amount = (float) ((base + EnchantmentHelper.m_44833_(stack, target.m_6336_()))
                * share);
        boolean dealt = UnifiedDamageService.deal(player, target,
                player.m_269291_().m_269075_(player), amount, source, true);
        if (TELL) LOGGER.info("PIANO CHECK blow {} {} {} on {} at {}", source,
                String.format("%.1f", amount), dealt ? "landed" : "refused",
                target.m_19879_(), String.format("%.1f", target.m_20270_(player)));
        // Runs only when the blow landed.
        if (dealt) player.m_21335_(target);
        return dealt;
    }

    /** Sets the target's motion along outward, scaled down by its knockback resistance. */
    static void push(LivingEntity target, float horizontal, float lift, Vec3 outward) {
        // Resistance is clamped to 0..1. At 0.4 the factor is 0.6, so a push of 0.95 becomes 0.57.
        // Full resistance skips the push entirely, lift included.
        double keep = 1.0 - Math.max(0.0, Math.min(1.0,
                target.m_21133_(Attributes.f_22278_)));
        if (keep <= 0.0) return;
        // A zero vector can't be normalised (it would give NaN); then only the lift applies.
        Vec3 flat = outward.m_82556_() < 1e-6 ? Vec3.f_82478_ : outward.m_82541_();
        Vec3 motion = target.m_20184_();
        // Horizontal motion is replaced, not added. Vertical motion never drops below what the
        // target already had.
        target.m_20334_(flat.f_82479_ * horizontal * keep,
                Math.max(motion.f_82480_, lift * keep), flat.f_82481_ * horizontal * keep);
        target.f_19812_ = true;
        target.f_19864_ = true;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // This also drops a rolling wave, whose origin was taken in the old level.
        STATES.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) STATES.remove(player.m_20148_());
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        STATES.clear();
    }
}
