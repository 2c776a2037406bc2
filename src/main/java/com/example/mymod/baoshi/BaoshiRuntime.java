/*
 * Keeps one server-side Baoshi session per player UUID and drives it through its phases. `enter`
 * creates a Session and hands the original body to BaoshiLifeCycle. The end-of-tick handler then
 * advances ENTERING, MANIFESTED, COLLAPSING and RETURNING, and drops the session once the life
 * cycle reports it inactive. Health reads, health writes and final damage reach the session
 * through the adapter that `install` registers with BaoshiLifeBridge when the server is about to
 * start. After changes, `save` stores the countdown, the anchor and the captured effects beside
 * what the body port persists, and `sync` sends a BaoshiSyncPacket. Login, dimension change and
 * respawn rebuild the session from that stored data through `attach`, logout saves and removes it,
 * and server stop clears the map.
 */
package com.example.mymod.baoshi;

import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.flight.GravityHoldManager;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.sorrow.EightSufferings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class BaoshiRuntime {
    /**
     * Keyed by player UUID. Several lookups also require the stored ServerPlayer to be the same
     * instance as the caller, so a session held for an older player object is ignored there until
     * `attach` replaces it.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Only effects in this fixed set are copied at the moment of collapse and later reapplied to
     * retaliation targets. `attach` filters restored effects against it as well.
     */
    private static final Set<MobEffect> TRANSFERABLE = Set.of(MobEffects.f_19597_, MobEffects.f_19599_, MobEffects.f_19613_,
            MobEffects.f_19614_, MobEffects.f_19615_, MobEffects.f_19610_, MobEffects.f_19604_, MobEffects.f_19612_,
            MobEffects.f_19620_, MobEffects.f_19590_, MobEffects.f_216964_);
    /**
     * Persistent-data key holding the game time up to which the next fall is cancelled.
     */
    private static final String FALL_GUARD = "fantasyweapons:baoshi_fall_guard";

    /**
     * The body state and the life cycle share one BaoshiServerBodySession port. `ticks` counts a
     * transition down from BaoshiTransition.TICKS, `anchor` is the centre used for retaliation,
     * and `effects` holds the captured copies applied on retaliation.
     */
    private static final class Session {
        final ServerPlayer player;
        final BaoshiBodyState state;
        final BaoshiLifeCycle life;
        final BaoshiServerBodySession port;
        int ticks = BaoshiTransition.TICKS;
        Vec3 anchor;
        List<MobEffectInstance> effects = new ArrayList<>();
        Session(ServerPlayer player, BaoshiBodyState state) {
            this.player = player;
            this.state = state;
            this.port = new BaoshiServerBodySession(player);
            // The port is built first because the life cycle is constructed around it.
            this.life = new BaoshiLifeCycle(state, port);
        }
    }

    private BaoshiRuntime() {}
    /**
     * When the level flag f_46443_ is set, the answer comes from the client-side packet cache. On
     * the server, the session must belong to this exact player object and the life cycle must
     * report active.
     */
    public static boolean active(Player player) {
        if (player.m_9236_().f_46443_) return BaoshiSyncPacket.clientActive(player.m_20148_());
        Session session = SESSIONS.get(player.m_20148_());
        return session != null && session.player == player && session.life.active();
    }
    /**
     * Does nothing unless the life cycle accepts the reset. It then zeroes the countdown, drops
     * the captured effects, releases the hold and arms the fall guard. It saves and syncs before
     * removing the session, so the stored data and the last packet still describe the reset state.
     */
    public static void resetForDungeonRetry(ServerPlayer player) {
        Session session = SESSIONS.get(player.m_20148_());
        if (session == null || session.player != player || !session.life.resetSession()) return;
        session.ticks = 0;
        session.effects.clear();
        setDown(player);
        save(session);
        sync(session);
        SESSIONS.remove(player.m_20148_());
    }
    /**
     * Both readers report the stored original body while a session is active, and otherwise the
     * player's own current value.
     */
    public static float originalMaximum(Player player) {
        Session session = SESSIONS.get(player.m_20148_());
        return session != null && session.life.active() ? session.state.original().maxHealth() : player.m_21233_();
    }
    public static float originalHealth(Player player) {
        Session session = SESSIONS.get(player.m_20148_());
        return session != null && session.life.active() ? session.state.original().health() : player.m_21223_();
    }
    /**
     * Passed as the condition to GravityHoldManager.hold in `rise`.
     */
    static boolean inTransition(ServerPlayer player) { Session s = SESSIONS.get(player.m_20148_()); return s != null && s.player == player && s.life.transitioning(); }

    /**
     * Runs at highest priority and cancels every attack on the player while the life cycle reports
     * a transition.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void transitioning(LivingAttackEvent event) {
        Session s = SESSIONS.get(event.getEntity().m_20148_());
        if (s != null && s.player == event.getEntity() && s.life.transitioning()) event.setCanceled(true);
    }
    /**
     * Returns 0 when there is no session. Otherwise it returns whatever amount the life cycle
     * repaired, after saving and syncing.
     */
    public static float rewind(ServerPlayer player, float amount) {
        Session session = SESSIONS.get(player.m_20148_()); if (session == null) return 0f;
        float repaired = session.life.rewindKersain(amount); save(session); sync(session); return repaired;
    }
    /**
     * Refuses when the player is already active or the state's bao is not 107. The session is
     * registered before `life.enter` runs and removed again if entry is refused. On success, the
     * current position becomes the anchor.
     */
    static boolean enter(ServerPlayer player, BaoshiBodyState state, BaoshiBodyState.OriginalBody original) {
        if (active(player) || state.bao() != 107) return false;
        Session session = new Session(player, state);
        SESSIONS.put(player.m_20148_(), session);
        if (!session.life.enter(original)) { SESSIONS.remove(player.m_20148_()); return false; }
        session.anchor = player.m_20182_();
        player.m_5810_(); player.m_6915_(); player.m_36321_();
        save(session); sync(session);
        return true;
    }

    @SubscribeEvent
    public static void started(ServerAboutToStartEvent ignored) { install(); }

    /**
     * Each server-side branch below uses the looked-up session without a null check, so the bridge
     * must call these only for players that have a session.
     */
    static void install() {
        BaoshiLifeBridge.install(new BaoshiLifeBridge.Adapter() {
            @Override public boolean active(Player player) { return BaoshiRuntime.active(player); }
            @Override public float maximum(Player player) {
                if (player.m_9236_().f_46443_) return BaoshiSyncPacket.clientMaximum(player.m_20148_());
                Session session = BaoshiRuntime.SESSIONS.get(player.m_20148_());
                // The form's maximum is fixed at 108 except during RETURNING, when it is the
                // player's attribute value read through the port.
                return session.state.phase() == BaoshiBodyState.Phase.RETURNING ? session.port.originalMaximum() : 108.0F;
            }
            @Override public boolean rejectHealthWrite(Player player, float value) {
                if (player.m_9236_().f_46443_) return false;
                Session session = BaoshiRuntime.SESSIONS.get(player.m_20148_());
                // A write that is not rejected and lowers health while staying above 0 is reported
                // as observed damage. Example: health 80 and a write of 60 gives
                // `observeReducedHealth(60)`, while writes of 0 or 90 are not reported.
                boolean rejected = session.life.rejectHealthWrite(value, player.m_21223_());
                if (!rejected && value > 0f && value < player.m_21223_()) session.life.observeReducedHealth(value);
                return rejected;
            }
            @Override public float finalDamage(Player player, DamageSource source, float amount) {
                if (player.m_9236_().f_46443_) return amount;
                Session session = BaoshiRuntime.SESSIONS.get(player.m_20148_());
                // The phase is read before `finalDamage` so that a MANIFESTED to COLLAPSING change
                // caused by this hit can be detected.
                boolean manifested = session.state.phase() == BaoshiBodyState.Phase.MANIFESTED;
                float result = session.life.finalDamage(amount);
                if (manifested && session.state.phase() == BaoshiBodyState.Phase.COLLAPSING) {
                    // On that break, copies of the player's transferable effects are captured for
                    // retaliation, the countdown restarts at TICKS and the anchor moves to where
                    // the body broke.
                    session.effects = new ArrayList<>(player.m_21220_().stream().filter(e -> TRANSFERABLE.contains(e.m_19544_())).map(MobEffectInstance::new).toList());
                    EightSufferings.onBaoshiBreak(session.player); session.ticks = BaoshiTransition.TICKS; session.anchor = session.player.m_20182_(); session.player.m_36321_(); }
                save(session); sync(session); return result;
            }
        });
    }
    private static void save(Session session) {
        session.port.persist(session.state);
        CompoundTag data = session.player.getPersistentData().m_128469_("fantasyweapons_baoshi_body");
        data.m_128405_("phase_ticks", session.ticks); if (session.anchor != null) { data.m_128347_("anchor_x", session.anchor.f_82479_); data.m_128347_("anchor_y", session.anchor.f_82480_); data.m_128347_("anchor_z", session.anchor.f_82481_); }
        ListTag effects = new ListTag(); session.effects.forEach(e -> effects.add(e.m_19555_(new CompoundTag()))); data.m_128365_("break_effects", effects);
    }
    /**
     * Skipped while f_8906_ is null. Otherwise it sends the phase ordinal, bao, form health and a
     * maximum chosen by the same 108-unless-RETURNING rule as the adapter.
     */
    private static void sync(Session session) { if (session.player.f_8906_ == null) return; ModMessages.sendToTrackingAndSelf(new BaoshiSyncPacket(session.player.m_20148_(), session.state.phase().ordinal(), session.state.bao(), session.state.formHealth(), session.state.phase() == BaoshiBodyState.Phase.RETURNING ? session.port.originalMaximum() : 108.0F), session.player); }
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        Session s = SESSIONS.get(player.m_20148_()); if (s == null || s.player != player) return;
        BaoshiBodyState.Phase phase = s.state.phase();
        switch (s.state.phase()) {
            // ENTERING lifts the player every tick. After TICKS (60) ticks, `finishEntry` runs and
            // the player is set down with the fall guard armed.
            case ENTERING -> { rise(s, player); s.ticks--; if (s.ticks <= 0) { s.life.finishEntry(); setDown(player); } }
            // While manifested, every tick reports current health to the life cycle and resets two
            // food-data values. If the chest slot no longer holds a BaoshiChestplate, the form
            // takes its whole remaining health as damage, is handed an empty retaliation and
            // starts returning.
            case MANIFESTED -> { s.life.observeReducedHealth(player.m_21223_()); player.m_36324_().m_38705_(20); player.m_36324_().m_150378_(0.0F);
                if (!(player.m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof BaoshiChestplate)) { s.life.finalDamage(s.state.formHealth()); s.life.retaliate(() -> {}); s.life.returnOriginal(); } }
            // Once age reaches BLOOM_AT (48), that is once ticks is down to 12, the retaliation
            // action is handed over every tick. At zero it is handed over once more before the
            // original body is returned.
            case COLLAPSING -> { rise(s, player); if (BaoshiTransition.age(s.ticks) >= BaoshiTransition.BLOOM_AT) s.life.retaliate(() -> retaliate(s)); s.ticks--; if (s.ticks <= 0) { s.life.retaliate(() -> retaliate(s)); if (s.life.returnOriginal()) setDown(player); } }
            case RETURNING -> { if (s.life.returnOriginal()) setDown(player); }
            default -> { }
        }
        // Saves whenever the tick began outside MANIFESTED or the phase changed, so a steady
        // manifested body is not rewritten every tick.
        if (phase != BaoshiBodyState.Phase.MANIFESTED || s.state.phase() != phase) save(s);
        // Syncs on deactivation, on a phase change, and otherwise every 10 ticks of f_19797_.
        if (!s.life.active() || s.state.phase() != phase || player.f_19797_ % 10 == 0) sync(s);
        // The removal comes after the save and sync, so the final state reaches storage and
        // clients first.
        if (!s.life.active()) SESSIONS.remove(player.m_20148_());
    }
    /**
     * Skipped when m_20159_ or m_5833_ holds. Vertical velocity is set to the height gained in the
     * next tick of the curve: age 0 gives about 0.0071, and age 15 gives about 0.206. Over 30
     * ticks the body climbs 3.2 blocks, and after that the velocity stays 0.
     */
    private static void rise(Session s, ServerPlayer player) { if (player.m_20159_() || player.m_5833_()) return; GravityHoldManager.hold(player, "baoshi.transition", BaoshiRuntime::inTransition);
        player.m_20334_(0.0, BaoshiTransition.riseSpeed(BaoshiTransition.age(s.ticks)), 0.0); player.f_19789_ = 0.0F; player.f_19864_ = true; }
    /**
     * Releases the hold, sets velocity to Vec3.f_82478_ and stores the current game time plus
     * FALL_GUARD_TICKS (200) under FALL_GUARD.
     */
    private static void setDown(ServerPlayer player) { GravityHoldManager.release(player, "baoshi.transition"); player.m_20256_(Vec3.f_82478_); player.f_19789_ = 0.0F; player.f_19864_ = true;
        player.getPersistentData().m_128356_(FALL_GUARD, player.m_9236_().m_46467_() + BaoshiTransition.FALL_GUARD_TICKS); }
    /**
     * The first fall event always consumes the guard, but only a fall at or before the stored time
     * is cancelled.
     */
    @SubscribeEvent public static void fall(LivingFallEvent event) { if (!(event.getEntity() instanceof ServerPlayer player)) return; CompoundTag data = player.getPersistentData(); if (!data.m_128441_(FALL_GUARD)) return; long until = data.m_128454_(FALL_GUARD); data.m_128473_(FALL_GUARD); if (player.m_9236_().m_46467_() <= until) { event.setCanceled(true); player.f_19789_ = 0.0F; } }
    /**
     * Targets are living entities that pass the 8-block box and then the squared-distance check
     * (64), and that CombatTargetingService allows. Each hit must also pass DoriaSanctuaryRules,
     * and it deals the state's lethal damage. Targets that took the hit and still satisfy m_6084_
     * get fresh copies of every captured effect. With no anchor, the current position is the
     * centre.
     */
    private static void retaliate(Session session) {
        ServerPlayer player = session.player; Vec3 anchor = session.anchor == null ? player.m_20182_() : session.anchor; double r = 8.0;
        for (LivingEntity target : player.m_9236_().m_6443_(LivingEntity.class, new AABB(anchor, anchor).m_82400_(r), t -> t.m_20182_().m_82557_(anchor) <= r * r && CombatTargetingService.canHarm(player, t))) {
            DamageSource source = player.m_269291_().m_269104_(player, player);
            if (DoriaSanctuaryRules.checkAttack(source, target).allowed() && UnifiedDamageService.deal(player, target, source, session.state.lethalDamage(), "skill.baoshi.requital", true) && target.m_6084_()) {
                for (MobEffectInstance effect : session.effects) target.m_147207_(new MobEffectInstance(effect), player); } }
    }
    /**
     * Any existing session is dropped first. Nothing is rebuilt if the compound (tag type 10) is
     * missing or decodes to ORIGINAL. An IllegalArgumentException from decoding is logged, the
     * stored data is left untouched and no session is created.
     */
    private static void attach(ServerPlayer player) {
        SESSIONS.remove(player.m_20148_());
        CompoundTag player_data = player.getPersistentData(); if (!player_data.m_128425_("fantasyweapons_baoshi_body", 10)) return;
        try {
            CompoundTag data = player_data.m_128469_("fantasyweapons_baoshi_body"); BaoshiBodyState state = BaoshiBodyCodec.decode(data);
            if (state.phase() == BaoshiBodyState.Phase.ORIGINAL) return;
            // The countdown is clamped to 1..TICKS, for example 0 becomes 1 and 75 becomes 60, so
            // a restored transition always has at least one tick left.
            Session s = new Session(player, state); s.ticks = Math.max(1, Math.min(BaoshiTransition.TICKS, data.m_128451_("phase_ticks")));
            // The anchor is restored only when anchor_y is stored as a double (type 6). Otherwise
            // the current position is used.
            s.anchor = data.m_128425_("anchor_y", 6) ? new Vec3(data.m_128459_("anchor_x"), data.m_128459_("anchor_y"), data.m_128459_("anchor_z")) : player.m_20182_();
            // Effects that fail to load or fall outside TRANSFERABLE are dropped.
            for (Tag tag : data.m_128437_("break_effects", 10)) { MobEffectInstance effect = MobEffectInstance.m_19560_((CompoundTag) tag); if (effect != null && TRANSFERABLE.contains(effect.m_19544_())) s.effects.add(effect); }
            SESSIONS.put(player.m_20148_(), s); s.life.restoreActiveBody(); sync(s);
        } catch (IllegalArgumentException e) { LoggerFactory.getLogger(BaoshiRuntime.class).error("Preserving invalid Baoshi body for {}", player.m_20148_(), e); }
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer player) attach(player); }
    /**
     * The current session is saved before `attach` rereads storage, so the rebuilt session starts
     * from this tick's state.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player) { Session session = SESSIONS.get(player.m_20148_()); if (session != null) save(session); attach(player); } }
    /**
     * A phase-0 packet makes every tracking client remove this player's cached entry in
     * `applyClient`.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { Session session = SESSIONS.remove(event.getEntity().m_20148_()); if (session != null) { save(session); ModMessages.sendToTrackingEntity(new BaoshiSyncPacket(session.player.m_20148_(), 0, 0, 0.0F, 20.0F), session.player); } }
    /**
     * A new viewer gets either the full state or a phase-0 packet that clears any stale cached
     * entry.
     */
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking event) { if (!(event.getEntity() instanceof ServerPlayer viewer) || !(event.getTarget() instanceof Player target)) return; Session s = SESSIONS.get(target.m_20148_()); if (s != null && s.player == target) ModMessages.sendToPlayer(new BaoshiSyncPacket(target.m_20148_(), s.state.phase().ordinal(), s.state.bao(), s.state.formHealth(), s.state.phase() == BaoshiBodyState.Phase.RETURNING ? s.port.originalMaximum() : 108.0F), viewer); else ModMessages.sendToPlayer(new BaoshiSyncPacket(target.m_20148_(), 0, 0, 0.0F, target.m_21233_()), viewer); }
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void respawn(PlayerEvent.PlayerRespawnEvent event) { if (event.getEntity() instanceof ServerPlayer player) attach(player); }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { SESSIONS.clear(); }
}
