/*
 * Runs the glaive's server-side combat for each player. Presses arrive through input and queue in
 * a per-player State. A server tick handler steps every State: GlaiveSequence decides the move,
 * the active Cast advances through motion and contacts, hits go through hit(), and visual, impact
 * and motion packets go to the player and to those tracking them. State holds the air, soar,
 * impale, hanging-blade and suspended-entity data that every stage reads. Calls that can end a
 * State are followed by a check that STATES still maps the player to it. Forge event handlers
 * scale damage, cancel knockback or fall damage, and set looting for glaive hits through a
 * thread-local, and they clear State on death, logout, dimension change and server stop.
 */
package com.example.mymod.glaive;

import com.example.mymod.MyMod;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionType;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.combat.BossTargetRules;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.DamageMitigation;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.dragontongue.DragonHearing;
import com.example.mymod.dungeon.DungeonPersistentEffects;
import com.example.mymod.flight.GravityHoldManager;
import com.example.mymod.glaive.appearance.GlaiveLook;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.mixin.common.LivingEquipmentSnapshotAccessor;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PersistedCooldowns;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.LootingLevelEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class GlaiveCombat 
{
    /**
     * Holds only static state and is never instantiated.
     */
    private GlaiveCombat() {}

    /**
     * Gravity hold keys. holdAir and beginCast register them, endAir and endSoar release them, and
     * permitsFloating queries the same strings.
     */
    private static final String AIR_HOLD = "unfalling_glaive.air";
    private static final String SOAR_HOLD = "unfalling_glaive.soar";
    /**
     * One State per player while any glaive activity is live. Keys are strong references, so every
     * path that finishes a player goes through end(), which removes the entry. The tick iterates a
     * copy of the keys because stepping can remove entries.
     */
    private static final Map<ServerPlayer, State> STATES = new LinkedHashMap<>();
    /**
     * Input queues outlive State instances, so a new State created in input() reuses the same
     * queue. clearPlayer drops the entry.
     */
    private static final Map<ServerPlayer, GlaiveSequence.Inputs> INPUTS = new WeakHashMap<>();
    /**
     * Maps each projectile fired during a hang to that blade's borrowWindow token.
     * borrowedMomentum compares tokens by identity, so projectiles tagged for an earlier blade do
     * not match a later one.
     */
    private static final Map<Projectile, Object> BORROW_PROJECTILES = new WeakHashMap<>();
    /**
     * Set only around UnifiedDamageService.deal calls in hit(), so handlers fired during that call
     * (looting, knockback, borrowedMomentum) can recognise a glaive hit. The previous value is
     * restored afterwards, which lets nested hits unwind correctly.
     */
    private static final ThreadLocal<WeaponHit> WEAPON_HIT = new ThreadLocal<>();

    /**
     * ground is false when no block was found within the probe depth. diveContact then skips the 3
     * extra ticks it otherwise allows before timing out.
     */
    private record Landing(Vec3 point, int diveTicks, boolean ground) {}
    /**
     * steady marks hits whose knockback on that exact target is cancelled by noKnockbackWhileHeld.
     */
    private record WeaponHit(DamageSource source, ItemStack stack, LivingEntity target, boolean steady) {}
    /**
     * offset is the target's position relative to the player at pin time, and hoisted is the
     * offset it rises to. at(phase) interpolates between the two using the phase from
     * GlaiveRules.impaleRaise.
     */
    private record Pinned(LivingEntity target, boolean liftable, Vec3 offset, Vec3 hoisted)
    {
        Vec3 at(double phase) { return offset.m_165921_(hoisted, phase); }
    }
    /**
     * sequence is the input sequence of the thrust that pinned, tick is when pinning began, and
     * ends is when the hold breaks into the shake.
     */
    private record Impale(List<Pinned> pins, long sequence, long tick, long ends)
    {
        boolean liftable() { return pins.stream().anyMatch(Pinned::liftable); }
        /**
         * The phase codes used in this class are 0 for a pin shown, 1 for the shake at expiry, 2
         * for the last pin lost, and 5 for one pin lost while others remain.
         */
        GlaivePackets.Motion packet(ServerPlayer player, int phase, int victim, long tick)
        {
            return new GlaivePackets.Motion(player.m_19879_(), sequence, phase, victim, tick, ends, liftable());
        }
    }
    /**
     * stop is where the thrusting player's feet would halt against this target; it becomes the
     * final position if the target survives validation.
     */
    private record Skewered(LivingEntity target, Vec3 stop) {}

    /**
     * The active move for one player. start is not final because finishRecall rewinds it to resume
     * an interrupted aerial cast.
     */
    private static final class Cast
    {
        final GlaiveRules.Move move;
        final int look;
        long start;
        final float yaw, pitch;

        /**
         * Horizontal unit direction built from yaw with zero pitch, so aerial and ground sweeps
         * ignore looking up or down.
         */
        final Vec3 forward;

        final Vec3 origin;

        final Landing landing;
        /**
         * For strike moves, the index of the next contact to fire. For FALL, 0 means still diving;
         * landing sets it to the landing age plus one, so a landing at age 0 still reads as
         * landed.
         */
        int contact;
        boolean correctedDive;
        /**
         * Packet argument whose meaning depends on the move: dive ticks for FALL, heightArg
         * centimetres for LIFT, THRUST and SOAR, and move ordinal plus one when a recall resumes
         * the cast.
         */
        int visualArg;
        /**
         * -1 when the cast did not come from a client press (a resumed cast). rejected() ignores
         * negative sequences.
         */
        long inputSequence;

        /**
         * Server-simulated feet position and the number of ticks simulated so far. contactFeet and
         * tickMobility advance them and compare them with the player's reported position.
         */
        Vec3 motionFeet;
        long motionAge;
        boolean motionDone;

        /**
         * Raised by updateImpale to 10 ticks after the shake, so length() keeps the cast alive
         * through recovery.
         */
        int recoverUntil;
        double extent;
        /**
         * UUIDs already hit by this cast's soar or subimpact thrust. Adding returns false on a
         * repeat, which blocks a second hit on the same target.
         */
        final Set<UUID> pierced = new HashSet<>();
        /**
         * Targets collected by an attuned thrust before damage is dealt; thrustContact stops
         * collecting at three.
         */
        final List<Skewered> skewered = new ArrayList<>(3);
        int attunements;

        /**
         * The impale handed over from the thrust when LIFT starts. pinExpired becomes true once
         * that impale's ends tick passes, and flick then validates pins with the grace rule.
         */
        Impale flickPins;
        boolean pinExpired;
        float flickYaw;

        /**
         * Snapshots yaw and pitch from the press, not from the player, so the cast follows the
         * direction the client pressed in.
         */
        Cast(ServerPlayer player, GlaiveRules.Move move, long start, Landing landing,
             GlaiveSequence.Press press, int look)
        {
            this.move = move;
            this.look = look;
            this.start = start;
            yaw = press.yaw();
            pitch = press.pitch();
            forward = Vec3.m_82498_(0.0F, yaw);
            origin = player.m_20182_();
            motionFeet = origin;
            this.landing = landing;
        }

        /**
         * Replays GlaiveMotion.step for each tick not yet simulated, up to min(age, move.length),
         * clipping every step against blocks. It then pulls the real position toward the
         * simulation by a clipped correction. If the two differ by more than 2 blocks (squared
         * length over 4), the simulation snaps to the real position. Example: a simulated point
         * 1.5 blocks ahead gives a squared length of 2.25, so the player is returned moved toward
         * it.
         */
        Vec3 contactFeet(ServerPlayer player, long now)
        {
            // Grounded moves and FALL use the real position directly; FALL motion is driven by
            // diveContact instead.
            if(!move.air || move == GlaiveRules.Move.FALL) return player.m_20182_();
            long needed = Math.min(now - start, move.length);
            while(motionAge < needed)
            {
                Vec3 step = GlaiveMotion.step(move, yaw, motionAge, motionAge + 1L);
                motionFeet = motionFeet.m_82549_(GlaiveMotion.clip(player, motionFeet, step));
                ++motionAge;
            }
            Vec3 actual = player.m_20182_();
            Vec3 correction = motionFeet.m_82546_(actual);
            if(correction.m_82556_() > 4.0)
            {
                motionFeet = actual;
                return actual;
            }
            return actual.m_82549_(GlaiveMotion.clip(player, actual, correction));
        }

        /**
         * FALL while diving spans 4 windup ticks, the dive, 3 ticks of slack and 10 of recovery:
         * with diveTicks 6 that is 4+6+3+10=23. After landing at age 9, contact is 10, so length
         * is 9+10=19. Other moves last move.length unless an impale shake pushed recoverUntil
         * later.
         */
        int length()
        {
            if(move == GlaiveRules.Move.FALL)
                return (contact == 0 ? 4 + landing.diveTicks + 3 : contact - 1) + 10;
            return Math.max(move.length, recoverUntil);
        }
        boolean diving() { return move == GlaiveRules.Move.FALL && contact == 0; }
    }

    /**
     * Glaive left floating when the player switches away mid-air. It saves the running cast and
     * the remaining air time so a recall can resume them. It moves through HANG, then RECALL or
     * DROP, then finishes.
     */
    private static final class HangingBlade
    {
        final Vec3 anchor;
        final float yaw;
        final long hungAt;
        final int look;
        /**
         * Stack held when the blade was hung. mayBorrow compares it by identity, so only that
         * exact stack instance can borrow momentum.
         */
        ItemStack borrowed;
        final Cast savedCast;
        /**
         * Ticks the saved cast had already run. finishRecall subtracts this from the current tick
         * to restore cast.start.
         */
        final long savedElapsed;
        /**
         * Can be zero or negative if air was already over. finishRecall then lands instead of
         * resuming air.
         */
        final long airRemaining;
        /**
         * A fresh identity token per blade, used only as the value in BORROW_PROJECTILES.
         */
        final Object borrowWindow = new Object();
        /**
         * Entities already crossed by the recall sweep; each is tested at most once per recall.
         */
        final Set<UUID> recalled = new HashSet<>();
        boolean borrowedSpent;
        boolean recallConnected;
        int selfStrikes;
        GlaiveSequence.BladePhase phase = GlaiveSequence.BladePhase.HANG;
        /**
         * Start and end ticks of the current phase. For HANG, ends is hungAt plus hangTicks; phase
         * changes in tickBlade rewrite both.
         */
        long start;
        long ends;
        /**
         * point is the blade position sent to clients. previous is the start of the recall segment
         * swept each tick.
         */
        Vec3 point, previous;

        HangingBlade(ServerPlayer player, State state, long now)
        {
            anchor = player.m_146892_();
            yaw = player.m_146908_();
            hungAt = now;
            borrowed = player.m_21205_();
            savedCast = state.cast;
            // Keeps the appearance of the interrupted cast if there was one; otherwise it is
            // packed from the weapon.
            look = savedCast == null ? GlaiveLook.pack(state.weapon) : savedCast.look;
            savedElapsed = savedCast == null ? 0L : now - savedCast.start;
            airRemaining = state.airEnds - now;
            start = now;
            // Hang duration grows with the weapon's level of the enchantment read here, which is
            // the same one that sets recall flight and recall damage.
            ends = now + GlaiveRules.hangTicks(level(state.weapon, Enchantments.f_44955_));
            point = previous = anchor;
        }
        /**
         * Protection deadline passed to held.sync and held.prune. HANG and RECALL protect held
         * entities until the phase ends; DROP and later phases pass 0.
         */
        long protection() { return phase == GlaiveSequence.BladePhase.HANG || phase == GlaiveSequence.BladePhase.RECALL ? ends : 0L; }
        /**
         * Allowed once per blade, only during HANG, and only while the player is not holding a
         * glaive.
         */
        boolean mayBorrow(ServerPlayer player)
        {
            if(phase != GlaiveSequence.BladePhase.HANG || borrowedSpent
                    || player.m_21205_().m_41720_() instanceof GlaiveItem) return false;
            // An empty hand at hang time adopts the next stack the player holds.
            if(borrowed == ItemStack.f_41583_) borrowed = player.m_21205_();
            // Requires the current stack to be the same instance as borrowed. An empty borrowed
            // stack never qualifies.
            return !borrowed.m_41619_() && borrowed == player.m_21205_();
        }
        GlaivePackets.Blade packet(ServerPlayer player)
        {
            // Wire codes 0 HANG, 1 RECALL, 2 DROP. Every other phase, including the GONE set by
            // end(), is sent as 3, which onStopTracking also uses to clear.
            int wire = switch(phase)
            {
                case HANG -> 0;
                case RECALL -> 1;
                case DROP -> 2;
                default -> 3;
            };
            return new GlaivePackets.Blade(player.m_19879_(), wire, point.f_82479_, point.f_82480_, point.f_82481_,
                    yaw, start, ends, anchor.f_82480_, look);
        }
    }

    /**
     * Per-player glaive session. weapon is the stack instance held when the State was created;
     * holding a different instance ends the State unless the original is still in the hotbar.
     */
    private static final class State
    {
        final ServerLevel level;
        final ItemStack weapon;
        final GlaiveSequence.Inputs inputs;
        /**
         * Entities the glaive currently suspends. Air, impale, lift and blade logic all move,
         * refresh or release them through this object.
         */
        final GlaiveSuspension held = new GlaiveSuspension();
        Impale impale;
        GlaiveCommand command;
        DungeonPersistentEffects.Registration registration;
        Cast cast;
        HangingBlade blade;
        GlaivePackets.Visual visual;

        /**
         * Latest lift visual (codes 102 or 104), kept apart from visual so new trackers receive
         * both. Any other visual clears it.
         */
        GlaivePackets.Visual liftAdjustment;
        /**
         * Previous finished move and the tick it ended, fed to GlaiveSequence.decide. Many
         * transitions set last to null to break combos.
         */
        GlaiveRules.Move last;
        long lastEnd;
        /**
         * Tick at which a connected lift peaks and air begins; 0 when no lift is rising.
         * handlePress holds presses until it passes.
         */
        long apex;
        /**
         * Tick at which the client air view began, or -1 when none. It keeps beginAirView and
         * endAirView from sending duplicate Air packets.
         */
        long airView = -1L;
        boolean liftConnected;
        double reachDown;
        /**
         * Deadline for air. 0 means not airborne, which is what air() tests.
         */
        long airEnds;
        /**
         * Air also ends when this passes while not diving. Aerial hits and casts push it 50 ticks
         * ahead.
         */
        long airGrace;
        long soarEnds;
        /**
         * Fall damage is suppressed until this tick. updateAir keeps it 50 ticks ahead while any
         * airborne phase runs and clears it on the ground.
         */
        long safeLandingUntil;
        /**
         * Set when a soar reaches its apex at least 1 block above its origin. While true,
         * SOAR_HOLD stays until soarEnds or the player lands.
         */
        boolean soarReady;
        /**
         * Running chain count. It is reported to the client only with depth-6 attunement, and FALL
         * damage scales with it through commandScale.
         */
        int blows;

        /**
         * Multiplies every non-thrust hit. A skewering thrust raises it by how many it pierced,
         * and it returns to 1 when chains break.
         */
        float chainScale = 1F;

        State(ServerPlayer player, GlaiveSequence.Inputs inputs)
        {
            level = player.m_284548_();
            weapon = player.m_21205_();
            this.inputs = inputs;
        }

        boolean air() { return airEnds != 0L; }
        boolean diving() { return cast != null && cast.diving(); }

        /**
         * True during the first 30 ticks of a HANG while the player is off the ground.
         */
        boolean slowFalling(ServerPlayer player, long now)
        {
            return blade != null && blade.phase == GlaiveSequence.BladePhase.HANG
                    && !player.m_20096_() && now < blade.hungAt + 30L;
        }
    }

    /**
     * Uses the player's current server-side rotation when the caller supplies none.
     */
    static void input(ServerPlayer player, int kind, long sequence)
    {
        input(player, kind, sequence, player.m_146908_(), player.m_146909_());
    }

    /**
     * Validates and queues a press. It requires a finite yaw, a pitch within ±90, kind 0 (attack)
     * or 1 (use), a glaive in hand, and the matching action allowed; any failure sends a rejection
     * for the sequence. A State whose weapon instance no longer matches and is not kept in the
     * hotbar is ended before a fresh one is made. The queue may still refuse the press; yaw is
     * normalised with Mth before queuing.
     */
    public static void input(ServerPlayer player, int kind, long sequence,
                             float yaw, float pitch)
    {
        if(!Float.isFinite(yaw) || !Float.isFinite(pitch) || Math.abs(pitch) > 90F
                || (kind != 0 && kind != 1) || !canWield(player)
                || !(player.m_21205_().m_41720_() instanceof GlaiveItem)
                || DragonHearing.forcingDescent(player) || GlaiveCommand.isDropping(player)
                || !ActionLockManager.canPerform(player, kind == 0
                ? ActionType.ATTACK : ActionType.USE_ITEM))
        {
            rejected(player, sequence);
            return;
        }
        State state = STATES.get(player);
        // A retained weapon keeps the old State, for example while the glaive hangs and another
        // item is held.
        if(state != null && state.weapon != player.m_21205_() && !retained(player, state))
        {
            end(player, state, true);
            state = null;
        }
        if(state == null)
        {
            state = new State(player, INPUTS.computeIfAbsent(player, __ ->
                    new GlaiveSequence.Inputs()));
            STATES.put(player, state);
            // The registration callback captures this exact State. end() removes only a matching
            // entry, so a late callback after the State is replaced does nothing.
            State finish = state;
            state.registration = DungeonPersistentEffects.register(player, () -> end(player, finish, true));
        }
        // Presses are refused while the player holds a different stack than the retained State's
        // weapon.
        if(state.weapon != player.m_21205_()
                || !state.inputs.offer(kind, sequence, now(player), Mth.m_14177_(yaw), pitch))
            rejected(player, sequence);
    }

    /**
     * Ticks come from the player's current level. State.level is fixed, so step ends the session
     * if the player changes level.
     */
    private static long now(ServerPlayer player) { return player.m_284548_().m_46467_(); }

    /**
     * Sets bit i for each active depth i from 1 to 6; bit 0 is never set. Example: depths 2 and 6
     * give 4 + 64 = 68.
     */
    private static int attunements(ServerPlayer player)
    {
        int mask = 0;
        for(int i = 1; i <= 6; ++i)
            if(ConceptDeconstructionService.active(player, "fantasyweapons:unfalling_glaive", i))
                mask |= 1 << i;
        return mask;
    }

    private static boolean attuned(int mask, int depth) { return (mask & 1 << depth) != 0; }

    /**
     * Chain packet kinds are 0 for a counted blow, 1 for a FALL landing with blows, and 2 for a
     * reset.
     */
    private static void countBlow(ServerPlayer player, State state)
    {
        ++state.blows;
        chain(player, state, 0);
    }

    private static void resetBlows(ServerPlayer player, State state)
    {
        // Sends nothing if the count is already zero, so repeated resets do not spam the client.
        if(state.blows == 0) return;
        state.blows = 0;
        chain(player, state, 2);
    }

    private static void chain(ServerPlayer player, State state, int kind)
    {
        // Uses the running cast's attunement snapshot when one exists, otherwise the live mask. No
        // packet is sent without depth 6 or when player.f_8906_ is null.
        if(!attuned(state.cast != null ? state.cast.attunements : attunements(player), 6)
                || player.f_8906_ == null) return;
        ModMessages.sendToPlayer(new GlaivePackets.Chain(state.blows, kind), player);
    }

    private static boolean canWield(ServerPlayer player)
    {
        return canWield(player, false);
    }

    /**
     * underwaterCast waives the last check so a FALL cast can continue into water, where
     * diveContact ends it.
     */
    private static boolean canWield(ServerPlayer player, boolean underwaterCast)
    {
        return player.m_6084_() && !player.m_5833_() && !player.m_20159_()
                && !player.m_5803_() && !player.m_21255_() && !player.m_150110_().f_35935_
                && (underwaterCast || !player.m_20072_());
    }

    /**
     * Checks hotbar slots 0 to 8 for the same stack instance. An emptied stack never counts as
     * retained.
     */
    private static boolean retained(ServerPlayer player, State state)
    {
        for(int slot = 0; slot < 9; ++slot)
            if(player.m_150109_().m_8020_(slot) == state.weapon && !state.weapon.m_41619_()) return true;
        return false;
    }

    /**
     * Public query for whether the player may float. It is true when the glaive suspension holds
     * the player, during a live retained HANG when slow falling or under the
     * "dragon_tongue.writing" hold, or when the weapon is held inside the air or soar window and
     * the matching gravity hold is active.
     */
    public static boolean permitsFloating(ServerPlayer player)
    {
        if(GlaiveSuspension.isHeld(player)) return true;
        State state = STATES.get(player);
        if(state == null || state.level != player.m_9236_()) return false;
        long now = now(player);
        if(state.blade != null && state.blade.phase == GlaiveSequence.BladePhase.HANG && now < state.blade.ends
                && retained(player, state))
            return state.slowFalling(player, now) || GravityHoldManager.isHeld(player, "dragon_tongue.writing");
        return state.weapon == player.m_21205_()
                && ((state.air() && now < state.airEnds && GravityHoldManager.isHeld(player, AIR_HOLD))
                || (now < state.soarEnds && GravityHoldManager.isHeld(player, SOAR_HOLD)));
    }

    static boolean impaling(ServerPlayer player)
    {
        State state = STATES.get(player);
        return state != null && state.impale != null;
    }

    static boolean thrusting(ServerPlayer player)
    {
        State state = STATES.get(player);
        return state != null && state.cast != null && state.cast.move == GlaiveRules.Move.THRUST;
    }

    /**
     * Can create the blade on the spot when the player qualifies, so event handlers see a hang on
     * the same tick as the switch, before step runs. It then requires HANG, time remaining, the
     * weapon not in hand but still in the hotbar, and the same level.
     */
    public static boolean hasHangingBlade(ServerPlayer player)
    {
        State state = STATES.get(player);
        if(state != null && state.blade == null && hangEligible(player, state, now(player)))
            hang(player, state, now(player));
        return state != null && state.level == player.m_9236_()
                && state.blade != null && state.blade.phase == GlaiveSequence.BladePhase.HANG
                && now(player) < state.blade.ends && state.weapon != player.m_21205_()
                && retained(player, state);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event)
    {
        // Runs only at the END phase. It iterates a copy because step can remove States, and skips
        // players of another server instance.
        if(event.phase != TickEvent.Phase.END) return;
        for(ServerPlayer player : List.copyOf(STATES.keySet()))
        {
            State state = STATES.get(player);
            if(state == null || player.m_20194_() != event.getServer()) continue;
            step(player, state, now(player));
        }
    }

    /**
     * Per-tick driver. The order is: end on invalid player, command, hanging, blade, air, held
     * entities, cast, new presses, sync, then idle end. A missing blade requires wielding ability
     * and a retained weapon; a FALL cast tolerates water.
     */
    private static void step(ServerPlayer player, State state, long now)
    {
        if(!player.m_6084_() || player.m_213877_() || player.m_5833_() || player.m_9236_() != state.level
                || (state.blade == null && (!canWield(player, state.cast != null
                && state.cast.move == GlaiveRules.Move.FALL) || !retained(player, state))))
        {
            end(player, state, true);
            return;
        }
        boolean heldWeapon = player.m_21205_() == state.weapon;
        if(state.command != null)
        {
            // Entities released by the command take a FALL hit through the normal hit path.
            state.command.tick(player, now, victim -> hit(player, state, victim,
                    GlaiveRules.Move.FALL.damage, GlaiveRules.Move.FALL, name(GlaiveRules.Move.FALL)));
            // A hit can fire events that end this State, so every later stage returns once STATES
            // no longer maps the player to it.
            if(STATES.get(player) != state) return;
            if(state.command.isEmpty())
            {
                state.command = null;
                state.chainScale = 1F;
            }
            else if(!heldWeapon) return;
        }
        // Switching away from the glaive mid-air leaves it hanging, unless a lift is still rising.
        if(state.blade == null && !heldWeapon && !rising(state))
        {
            if(!hangEligible(player, state, now))
            {
                end(player, state, true);
                return;
            }
            hang(player, state, now);
        }
        // An existing blade replaces the rest of the tick. Processing continues on the same tick
        // only when finishing cleared the blade.
        if(state.blade != null)
        {
            tickBlade(player, state, heldWeapon, now);
            if(state.blade != null || STATES.get(player) != state) return;
        }
        updateAir(player, state, now);

        // Sampled before tickCast, which may land the dive this tick.
        boolean divingFirst = state.diving();
        Vec3 contactFeet = state.cast == null ? player.m_20182_() : state.cast.contactFeet(player, now);
        Vec3 center = contactFeet.m_82520_(0.0, player.m_20192_(), 0.0);
        state.held.prune(player, now, 0L, divingFirst);
        if(divingFirst)
        {
            Cast cast = state.cast;
            // The dive begins after 4 windup ticks. With diveTicks 8 at age 8, progress is (8-4)/8
            // = 0.5; before the windup ends, progress is not positive and held entities stay put.
            double progress = (double)(now - cast.start - 4L) / cast.landing.diveTicks;
            if(progress > 0.0)
                state.held.dive(cast.landing.point, GlaiveRules.diveFraction(Math.min(1.0, progress)));
        }
        else if(!state.held.isEmpty())
        {
            // Held entities follow the aerial contact centre only while airborne; otherwise they
            // just tick.
            if(state.air()) state.held.follow(center, now);
            state.held.tick(now);
        }

        if(state.cast != null) tickCast(player, state, now, center);
        if(STATES.get(player) != state) return;

        handlePress(player, state, now);
        state.held.sync(player, 0L, false);
        // Ends quietly, without a visual reset, once every timer is clear, nothing is pinned or
        // held, the queue is empty and more than 8 ticks have passed since the last move ended.
        if(state.cast == null && state.apex == 0L && !state.air() && state.soarEnds == 0L
                && state.impale == null && state.held.isEmpty() && state.safeLandingUntil <= now
                && state.inputs.isEmpty() && (state.last == null || now - state.lastEnd > 8L))
            end(player, state, false);
    }

    /**
     * At the apex, a connected lift still off the ground begins 220 ticks of air; otherwise lift
     * data is dropped and the air view closes with reason 2. Air ends at airEnds, or while not
     * diving on landing or when grace lapses. A dive keeps its cast and chain so the FALL can
     * still land.
     */
    private static void updateAir(ServerPlayer player, State state, long now)
    {
        if(state.apex != 0L && now >= state.apex)
        {
            state.apex = 0L;
            if(state.liftConnected && !player.m_20096_()) beginAir(player, state, now, 220L);
            else
            {
                state.liftConnected = false;
                state.reachDown = 0.0;
                state.held.releaseAll();
                endAirView(player, state, 2);
            }
        }
        if(state.air() && (now >= state.airEnds
                || (!state.diving() && (player.m_20096_() || now >= state.airGrace))))
        {
            boolean continuingIntoStrike = state.diving();
            endAir(player, state);
            if(!continuingIntoStrike)
            {
                endAirView(player, state, 1);
                state.held.releaseAll();
                state.liftConnected = false;
                state.reachDown = 0.0;
                state.chainScale = 1F;
                resetBlows(player, state);
                state.cast = null;
                state.last = null;
                state.inputs.rejectPending(sequence -> rejected(player, sequence));
                // Visual code 100 is the idle state, also sent by end(), hang() and
                // onStopTracking.
                visual(player, state, 100, 0, now,
                        player.m_146908_(), player.m_146909_(), player.m_20182_());
            }
        }
        // A soar ends at its deadline, or early on landing once its apex was reached.
        if(state.soarEnds != 0L && (now >= state.soarEnds || (state.soarReady && player.m_20096_())))
            endSoar(player, state);
        // Repeated every tick while any airborne phase runs, as holdAir and fallHit also do.
        if(state.air() || state.apex != 0L || state.diving() || state.soarEnds != 0L)
            player.m_183634_();
        if(player.m_20096_()) state.safeLandingUntil = 0L;
        else if(state.air() || state.apex != 0L || state.diving() || state.soarEnds != 0L)
            state.safeLandingUntil = now + 50L;
    }

    private static void beginAir(ServerPlayer player, State state, long now, long duration)
    {
        beginAirView(player, state, now);
        holdAir(player, state, now, duration);
    }

    /**
     * Grace starts 50 ticks out. The gravity hold's predicate stays true only while this same
     * State is registered and airborne, so the hold lapses even if the release call is skipped.
     */
    private static void holdAir(ServerPlayer player, State state, long now, long duration)
    {
        state.airEnds = now + duration;
        state.airGrace = now + 50L;
        player.m_183634_();
        GravityHoldManager.hold(player, AIR_HOLD, owner -> STATES.get(owner) == state && state.air());
    }

    private static void endAir(ServerPlayer player, State state)
    {
        // Clearing airEnds makes air() false before the hold is released.
        state.airEnds = 0L;
        if(GravityHoldManager.isHeld(player, AIR_HOLD))
            GravityHoldManager.release(player, AIR_HOLD);
    }

    private static void endSoar(ServerPlayer player, State state)
    {
        state.soarEnds = 0L;
        state.soarReady = false;
        if(GravityHoldManager.isHeld(player, SOAR_HOLD))
            GravityHoldManager.release(player, SOAR_HOLD);
    }

    /**
     * The Air packet carries the level key, entity id, start tick and a reason: 0 on start, 1 or 2
     * on end.
     */
    private static void beginAirView(ServerPlayer player, State state, long since)
    {
        if(state.airView >= 0L) return;
        state.airView = since;
        ModMessages.sendToPlayer(new GlaivePackets.Air(state.level.m_46472_().m_135782_(),
                player.m_19879_(), since, 0), player);
    }

    private static void endAirView(ServerPlayer player, State state, int reason)
    {
        if(state.airView < 0L) return;
        ModMessages.sendToPlayer(new GlaivePackets.Air(state.level.m_46472_().m_135782_(),
                player.m_19879_(), state.airView, reason), player);
        state.airView = -1L;
    }

    /**
     * Presses wait while a lift is still rising. A press blocked by the action lock is consumed
     * and rejected. WAIT leaves the press queued for a later tick; any other outcome consumes it.
     */
    private static void handlePress(ServerPlayer player, State state, long now)
    {
        GlaiveSequence.Press press = state.inputs.peek(now,
                sequence -> rejected(player, sequence));
        if(press == null || state.apex > now) return;
        if(!ActionLockManager.canPerform(player, press.kind() == 0
                ? ActionType.ATTACK : ActionType.USE_ITEM))
        {
            state.inputs.take(now);
            rejected(player, press.sequence());
            return;
        }

        // The impale age is -1 when nothing is pinned. The last argument reports whether the
        // shared mobility cooldown has run out.
        GlaiveSequence.Decision decision = GlaiveSequence.decide(press,
                state.cast == null ? null : state.cast.move,
                state.cast == null ? 0L : now - state.cast.start,
                state.last, now - state.lastEnd, state.air(), player.m_20096_(),
                state.soarEnds != 0L && !state.soarReady,
                state.impale == null ? -1L : now - state.impale.tick,
                state.soarReady, emptyCooldown(player) == 0L);
        if(decision.outcome() == GlaiveSequence.Outcome.WAIT) return;
        state.inputs.take(now);
        GlaiveRules.Move move = decision.move();
        // While another glaive suspends this player, only G1 and G2 may start; anything else is
        // rejected.
        if(decision.outcome() != GlaiveSequence.Outcome.CAST
                || (GlaiveSuspension.isHeld(player)
                && move != GlaiveRules.Move.G1 && move != GlaiveRules.Move.G2))
        {
            rejected(player, press.sequence());
            return;
        }
        beginCast(player, state, move, now, press);
    }

    /**
     * Builds the Cast and applies each move's setup before the first tick. The enchantment level
     * read here sets thrust distance, soar height and cooldown. LIFT reads state.impale and
     * state.visual, so it needs an active impale.
     */
    private static void beginCast(ServerPlayer player, State state, GlaiveRules.Move move,
                                  long now, GlaiveSequence.Press press)
    {
        Landing landing = move == GlaiveRules.Move.FALL ? fallLanding(player) : null;
        Cast cast = new Cast(player, move, now, landing, press, GlaiveLook.pack(state.weapon));
        cast.inputSequence = press.sequence();
        cast.attunements = attunements(player);
        state.cast = cast;
        state.last = null;
        int level = level(state.weapon, Enchantments.f_44957_);
        switch(move)
        {
            case FALL -> {
                // A FALL from a ready soar converts the soar hold into 220 ticks of air, so the
                // dive runs under AIR_HOLD.
                if(state.soarReady)
                {
                    holdAir(player, state, now, 220L);
                    endSoar(player, state);
                }
                // Held entities dive until the same tick the player's dive ends: 4 windup ticks
                // plus diveTicks.
                state.held.beginDive(now + 4L + landing.diveTicks);
                cast.visualArg = landing.diveTicks;
            }
            case LIFT -> {
                Impale pins = state.impale;
                cast.flickPins = pins;
                cast.flickYaw = state.visual.yaw();
                // Lifts by the enchanted lift height if any pin was lifted, otherwise 2.5 blocks,
                // reduced by blocks above the origin.
                double clearance = pins.liftable()
                        ? GlaiveRules.liftHeight(level(state.weapon, Enchantments.f_44980_))
                        : 2.5;
                cast.visualArg = heightArg(liftClearance(player, cast.origin, clearance));
                state.impale = null;
            }
            case THRUST -> {
                resetBlows(player, state);
                state.chainScale = 1F;
                cast.extent = GlaiveRules.thrustDistance(level);
                cast.visualArg = heightArg(cast.extent);
            }
            case SOAR -> {
                resetBlows(player, state);
                state.chainScale = 1F;
                cast.extent = GlaiveRules.soarHeight(level);
                cast.visualArg = heightArg(cast.extent);
                // The soar hold lasts to the apex plus 30 ticks. The mobility cooldown starts at
                // launch, not at landing.
                state.soarEnds = now + GlaiveRules.soarApex() + 30L;
                GravityHoldManager.hold(player, SOAR_HOLD,
                        owner -> STATES.get(owner) == state && state.soarEnds != 0L);
                setMobilityCooldown(player, state, GlaiveRules.emptyLiftCooldown(level));
            }
            default -> {}
        }
        // Aerial moves reset grace. Held entities face the cast yaw, except during FALL, where
        // they dive instead.
        if(move.air)
        {
            state.airGrace = now + 50L;
            if(move != GlaiveRules.Move.FALL) state.held.aim(cast.yaw, now);
        }
        showCast(player, state, cast);
        TrainingGroundManager.recordCast(player, name(move));
    }

    private static void showCast(ServerPlayer player, State state, Cast cast)
    {
        visual(player, state, cast.move.ordinal(), cast.visualArg, cast.start,
                cast.yaw, cast.pitch, cast.landing == null ? cast.origin : cast.landing.point,
                cast.inputSequence, cast.look);
    }

    /**
     * Requires the use action for FALL, LIFT, THRUST and SOAR and the attack action for the rest,
     * ending the session if it is locked. The cast finishes once its age reaches length() with no
     * impale pending. lastEnd is the scheduled end, not the current tick.
     */
    private static void tickCast(ServerPlayer player, State state, long now, Vec3 center)
    {
        Cast cast = state.cast;
        long age = now - cast.start;
        ActionType requiredAction = switch(cast.move)
        {
            case FALL, LIFT, THRUST, SOAR -> ActionType.USE_ITEM;
            default -> ActionType.ATTACK;
        };
        if(!ActionLockManager.canPerform(player, requiredAction))
        {
            end(player, state, true);
            return;
        }
        if(state.impale != null)
        {
            updateImpale(player, state, now);
            if(STATES.get(player) != state) return;
        }

        if(cast.flickPins != null && !cast.pinExpired)
        {
            // Pins that become invalid before the flick are released and dropped each tick.
            cast.flickPins.pins.removeIf(pinned ->
            {
                if(validPin(player, state, pinned, false)) return false;
                state.held.release(pinned.target);
                return true;
            });
            // After the impale's hold time, pins are released but kept, so flick can still
            // validate them with the grace rule.
            if(now >= cast.flickPins.ends)
            {
                cast.flickPins.pins.forEach(pinned -> state.held.release(pinned.target));
                cast.pinExpired = true;
            }
        }

        if(cast.move == GlaiveRules.Move.FALL)
        {
            // Landing is only checked after the 4 windup ticks.
            if(cast.diving() && age >= 4L)
            {
                int result = diveContact(player, cast, age);
                if(result != 0)
                {
                    // Stored as age plus one so contact stays non-zero even for a landing at age
                    // 0.
                    cast.contact = (int)age + 1;
                    fallHit(player, state, cast, result);
                }
            }
        }
        else if(cast.move == GlaiveRules.Move.THRUST || cast.move == GlaiveRules.Move.SOAR)
        {
            tickMobility(player, state, cast, age, now);
            if(STATES.get(player) != state) return;
        }
        else while(cast.contact < cast.move.contacts.length
                && age >= cast.move.contacts[cast.contact])
        {
            strikeContact(player, state, cast, cast.contact++, now, center);
            if(STATES.get(player) != state) return;
        }
        // A pending impale keeps the cast alive past its length until the shake or the loss of all
        // pins.
        if(age >= cast.length() && state.impale == null)
        {
            state.cast = null;
            state.last = cast.move;
            state.lastEnd = cast.start + cast.length();
        }
    }

    /**
     * THRUST first drifts the simulated feet for the ticks before contacts[0]. From then, both
     * moves advance from max(start, motionAge) to min(age, finish), clipped against blocks, where
     * finish is 4 ticks after start for THRUST and the soar apex for SOAR.
     */
    private static void tickMobility(ServerPlayer player, State state, Cast cast, long age, long now)
    {
        if(cast.motionDone) return;
        int start = cast.move.contacts[0];
        int finish = cast.move == GlaiveRules.Move.THRUST
                ? start + 4 : GlaiveRules.soarApex();
        if(cast.move == GlaiveRules.Move.THRUST && cast.motionAge < start)
        {
            long prestartLimit = Math.min(age, start);
            Vec3 prestart = GlaiveMotion.mobilityStep(GlaiveRules.Move.THRUST, cast.yaw,
                    cast.extent, cast.motionAge, prestartLimit);
            cast.motionFeet = cast.motionFeet.m_82549_(GlaiveMotion.clip(player, cast.motionFeet, prestart));
            cast.motionAge = prestartLimit;
        }
        if(age < start) return;

        Vec3 beforeFeet = cast.motionFeet;
        long limit = Math.min(age, finish);
        Vec3 proposed = GlaiveMotion.mobilityStep(cast.move, cast.yaw, cast.extent,
                Math.max(start, cast.motionAge), limit);
        Vec3 delta = GlaiveMotion.clip(player, beforeFeet, proposed);
        cast.motionAge = age;
        cast.motionFeet = beforeFeet.m_82549_(delta);
        if(cast.move == GlaiveRules.Move.THRUST)
        {
            // The step counts as blocked when clipping shortened it, with 1e-6 slack for rounding.
            boolean blocked = delta.m_82556_() + 1.0E-6 < proposed.m_82556_();
            thrustContact(player, state, cast, beforeFeet, delta, blocked, age >= finish, now);
        }
        else
        {
            soarContacts(player, state, cast, beforeFeet, delta);
            if(STATES.get(player) != state) return;
            if(age >= finish)
            {
                cast.motionDone = true;
                settleMotion(player, cast.motionFeet, false);
                // The soar must have risen at least 1 block and still be airborne to leave
                // SOAR_HOLD in place for a FALL; otherwise the soar ends at once. Motion phase 4
                // tells clients when the hover ends.
                state.soarReady = cast.motionFeet.f_82480_ - cast.origin.f_82480_ >= 1.0
                        && !player.m_20096_();
                if(!state.soarReady) endSoar(player, state);
                motion(player, cast, 4, now, state.soarEnds);
            }
        }
    }

    /**
     * Without depth-2 attunement, the first target the thrust lands on stops it there. With it, up
     * to three distinct targets are skewered and damaged together once the thrust completes or is
     * blocked, and chainScale scales with how many were pierced. A thrust that hits nothing sets
     * the mobility cooldown and sends motion phase 3; a landed one counts a blow and impales.
     */
    private static void thrustContact(ServerPlayer player, State state, Cast cast,
                                      Vec3 beforeFeet, Vec3 delta, boolean blocked,
                                      boolean complete, long now)
    {
        GlaiveRules.Move move = GlaiveRules.Move.THRUST;
        boolean subimpact = attuned(cast.attunements, 2);
        List<LivingEntity> struck = new ArrayList<>();
        Vec3 finalFeet = cast.motionFeet;

        for(GlaiveMotion.ThrustContact contact : GlaiveMotion.thrustContacts(
                player, beforeFeet, delta,
                cast.forward, victim -> CombatTargetingService.canHarmIncludingNeutral(player, victim)))
        {
            LivingEntity victim = contact.target();
            Vec3 victimFeet = beforeFeet.m_82549_(GlaiveMotion.stopAtThrustContact(
                    delta, cast.forward, contact));
            if(!subimpact)
            {
                boolean landed = hit(player, state, victim, move.damage, move, name(move));
                if(STATES.get(player) != state) return;
                if(!landed) continue;
                struck.add(victim);
            }
            else
            {
                if(!cast.pierced.add(victim.m_20148_())) continue;
                cast.skewered.add(new Skewered(victim, victimFeet));
                // Collection continues until three targets are skewered or one is held down by
                // resistance, which stops the thrust at it.
                if(cast.skewered.size() < 3 && !GlaiveSuspension.groundedByResistance(victim)) continue;
            }
            finalFeet = victimFeet;
            blocked = false;
            complete = true;
            break;
        }
        // Until the thrust completes or is blocked, skewered targets wait without damage.
        if(!complete && !blocked) return;
        if(subimpact)
        {
            cast.skewered.removeIf(value -> !validThrustContact(player, value));
            if(!cast.skewered.isEmpty())
            {
                // An unblocked thrust ends at the last skewered target's stop point; a blocked one
                // keeps the clipped feet.
                if(!blocked) finalFeet = cast.skewered.get(cast.skewered.size() - 1).stop;
                state.chainScale = GlaiveRules.skewerScale(cast.skewered.size());
                for(Skewered value : cast.skewered)
                {
                    if(hit(player, state, value.target, move.damage, move, name(move)))
                        struck.add(value.target);
                    if(STATES.get(player) != state) return;
                }
                if(struck.isEmpty())
                {
                    finalFeet = cast.motionFeet;
                    state.chainScale = 1F;
                }
            }
        }
        cast.motionDone = true;
        cast.motionFeet = finalFeet;
        settleMotion(player, finalFeet, subimpact);
        player.m_20256_(Vec3.f_82478_);
        if(struck.isEmpty())
        {
            // Cooldown covers the rest of the move plus the whiff penalty. Example: a 12-tick move
            // 7 ticks in gives 5 ticks plus thrustWhiffCooldown.
            setMobilityCooldown(player, state, move.length - (int)(now - cast.start)
                    + GlaiveRules.thrustWhiffCooldown(attuned(cast.attunements, 1)));
            motion(player, cast, 3, now, 0L);
            return;
        }
        countBlow(player, state);
        impale(player, state, cast, struck, now);
    }

    /**
     * A skewered target still counts only if it is in the same level, still harmable, passes the
     * m_6673_ check against the player's attack source, and is visible from the stop point at eye
     * height.
     */
    private static boolean validThrustContact(ServerPlayer player, Skewered candidate)
    {
        LivingEntity victim = candidate.target;
        return victim.m_9236_() == player.m_9236_()
                && CombatTargetingService.canHarmIncludingNeutral(player, victim)
                && !victim.m_6673_(player.m_269291_().m_269075_(player))
                && clearPath(player, candidate.stop.m_82520_(0.0, player.m_20192_(), 0.0), victim.m_146892_());
    }

    /**
     * held.pin reports whether a target was lifted. Unlifted targets that resistance holds down,
     * that are not riding or ridden, and that are not suspended elsewhere become passive pins. All
     * others appear only as an impact. With no pins, motion phase 3 ends the thrust visual.
     */
    private static void impale(ServerPlayer player, State state, Cast cast,
                               List<LivingEntity> struck, long now)
    {
        List<Pinned> pins = new ArrayList<>();
        List<Integer> aloft = new ArrayList<>();
        for(LivingEntity victim : struck)
        {
            boolean lifted = state.held.pin(victim);
            if(lifted || (victim.m_6084_() && GlaiveSuspension.groundedByResistance(victim)
                    && !victim.m_20159_() && !victim.m_20160_() && !GlaiveSuspension.isHeld(victim)))
                pins.add(new Pinned(victim, lifted, Vec3.f_82478_, Vec3.f_82478_));
            else aloft.add(victim.m_19879_());
        }

        if(!aloft.isEmpty()) impact(player, state, cast, 0, aloft, player.m_20182_());
        if(pins.isEmpty())
        {
            motion(player, cast, 3, now, 0L);
            return;
        }
        for(int index = 0; index < pins.size(); ++index)
        {
            Pinned pinned = pins.get(index);
            LivingEntity victim = pinned.target;
            if(!pinned.liftable) continue;
            // Pins line up behind the thrust tip 0.7 blocks apart, the last at full reach.
            // Example: three pins with reach 3.0 sit at 1.6, 2.3 and 3.0.
            double along = GlaiveRules.Move.THRUST.reach - (pins.size() - 1 - index) * 0.7;
            Vec3 impaledPoint = player.m_20182_().m_82549_(cast.forward.m_82490_(along));
            // The target rises up to 0.6 blocks, less if a block is overhead.
            double hoisted = victim.m_20186_() + liftClearance(victim, victim.m_20182_(), 0.6);
            state.held.carryPin(victim, new Vec3(impaledPoint.f_82479_, hoisted, impaledPoint.f_82481_));
            double[] hoist = GlaiveRules.impaleHoist(pins.size() - 1 - index, victim.m_20206_());
            Vec3 hoistedOffset = cast.forward.m_82490_(hoist[0]).m_82520_(0.0, hoist[1], 0.0);
            // The offset is taken relative to the player at pin time; updateImpale re-adds it to
            // the player's position each tick, so pins move with the player.
            pins.set(index, new Pinned(victim, true, victim.m_20182_().m_82546_(player.m_20182_()), hoistedOffset));
        }
        boolean hasPlayer = pins.stream().anyMatch(pinned -> pinned.target instanceof ServerPlayer);
        // Hold length depends on whether any pin is a player and on depth-1 attunement.
        long ends = now + GlaiveRules.impaleHold(hasPlayer, attuned(cast.attunements, 1));
        state.impale = new Impale(pins, cast.inputSequence, now, ends);
        for(Pinned pinned : pins)
            ModMessages.sendToTrackingAndSelf(state.impale.packet(player, 0,
                    pinned.target.m_19879_(), now), player);
    }

    /**
     * The sweep is the player's box moved to the step's start, stretched along the step, extended
     * move.reach upward and widened 0.55 on each horizontal side.
     */
    private static void soarContacts(ServerPlayer player, State state, Cast cast,
                                     Vec3 beforeFeet, Vec3 delta)
    {
        GlaiveRules.Move move = GlaiveRules.Move.SOAR;
        AABB sweep = player.m_20191_().m_82383_(beforeFeet.m_82546_(player.m_20182_()))
                .m_82369_(delta).m_82363_(0.0, move.reach, 0.0).m_82377_(0.55, 0.0, 0.55);
        List<Integer> struck = new ArrayList<>();
        Vec3 head = beforeFeet.m_82520_(0.0, player.m_20206_(), 0.0);
        for(LivingEntity victim : player.m_284548_().m_6443_(LivingEntity.class, sweep,
                candidate -> CombatTargetingService.canHarmIncludingNeutral(player, candidate)))
        {
            // The path is checked before the UUID is recorded, so a target behind a block can
            // still be hit on a later tick.
            if(clearPath(player, head, victim.m_146892_()) && cast.pierced.add(victim.m_20148_())
                    && hit(player, state, victim, move.damage, move, name(move)))
                struck.add(victim.m_19879_());
            if(STATES.get(player) != state) return;
        }
        if(!struck.isEmpty()) impact(player, state, cast, 0, struck, cast.motionFeet);
    }

    /**
     * Moves the player by the clipped delta and, when moved or when resetFall is set, pushes the
     * server position to the client through player.f_8906_.
     */
    private static void settleMotion(ServerPlayer player, Vec3 destination, boolean resetFall)
    {
        Vec3 delta = destination.m_82546_(player.m_20182_());
        Vec3 clipped = GlaiveMotion.clip(player, player.m_20182_(), delta);
        if(clipped.m_82556_() > 1.0E-6) player.m_6478_(MoverType.SELF, clipped);
        if(player.f_8906_ != null
                && (resetFall || clipped.m_82556_() > 1.0E-6))
            player.f_8906_.m_9774_(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    player.m_146908_(), player.m_146909_());
    }

    /**
     * Victim -1 and a false liftable flag mark a packet about the player's own motion, not a pin.
     */
    private static void motion(ServerPlayer player, Cast cast, int phase, long startedAt, long endsAt)
    {
        ModMessages.sendToTrackingAndSelf(new GlaivePackets.Motion(player.m_19879_(),
                cast.inputSequence, phase, -1, startedAt, endsAt, false), player);
    }

    /**
     * A pin stays valid only in the same level, not riding or ridden, harmable, not forced down,
     * not breaking free, and in clear sight of the player's eyes. Liftable pins must still be
     * held; gracePeriod also accepts them when no other suspension holds them.
     */
    private static boolean validPin(ServerPlayer player, State state, Pinned pinned, boolean gracePeriod)
    {
        LivingEntity victim = pinned.target;
        return victim.m_9236_() == player.m_9236_()
                && !victim.m_20159_() && !victim.m_20160_()
                && (!pinned.liftable || state.held.pinned(victim)
                || (gracePeriod && !GlaiveSuspension.isHeld(victim)))
                && CombatTargetingService.canHarmIncludingNeutral(player, victim)
                && !DragonHearing.forcingDescent(victim) && !GlaiveSuspension.breaksFree(victim)
                && clearPath(player, player.m_146892_(), victim.m_146892_());
    }

    /**
     * Drops invalid pins, sending phase 5, or 2 for the last. With none left the impale ends and
     * the cast runs out its length. At expiry the cast gains 10 recovery ticks, every pin is
     * released and shaken for 2 damage, and liftable survivors not held elsewhere are pushed 0.35
     * forward and 0.3 down. Otherwise pins ride the raise curve.
     */
    private static void updateImpale(ServerPlayer player, State state, long now)
    {
        Impale impale = state.impale;
        for(Iterator<Pinned> iterator = impale.pins.iterator(); iterator.hasNext(); )
        {
            Pinned pinned = iterator.next();
            if(validPin(player, state, pinned, false)) continue;
            state.held.release(pinned.target);
            iterator.remove();
            ModMessages.sendToTrackingAndSelf(impale.packet(player,
                    impale.pins.isEmpty() ? 2 : 5, pinned.target.m_19879_(), now), player);
        }
        if(impale.pins.isEmpty())
        {
            state.impale = null;
            return;
        }
        if(now >= impale.ends)
        {
            // Assumes a cast because only tickCast calls this method.
            Vec3 forward = state.cast.forward;
            state.cast.recoverUntil = (int)(now - state.cast.start) + 10;
            state.impale = null;
            impale.pins.forEach(pinned -> state.held.release(pinned.target));
            ModMessages.sendToTrackingAndSelf(impale.packet(player, 1, -1, now), player);
            TrainingGroundManager.recordCast(player, "glaive.shake");
            for(Pinned pinned : impale.pins)
            {
                LivingEntity victim = pinned.target;
                hit(player, state, victim, 2F, null, "glaive.shake");
                if(STATES.get(player) != state) return;
                if(pinned.liftable && victim.m_6084_()
                        && !GlaiveSuspension.isHeld(victim))
                {
                    victim.m_20256_(forward.m_82490_(0.35)
                            .m_82520_(0.0, -0.3, 0.0));
                    victim.f_19864_ = true;
                }
            }
            return;
        }
        double raise = GlaiveRules.impaleRaise(now - impale.tick);
        for(Pinned pinned : impale.pins)
            state.held.carryPin(pinned.target, player.m_20182_().m_82549_(pinned.at(raise)));
    }

    /**
     * LIFT contacts run the flick. Other moves sweep reach scaled by enchantment, and aerial moves
     * add reachDown below the aerial centre. A3 angles each contact by thrustAngle(index). Aerial
     * targets need a block-free path from the centre; ground targets need the player's m_142582_
     * check. Landed aerial hits refresh held targets along the aim, count a blow and extend grace
     * by 50 ticks.
     */
    private static void strikeContact(ServerPlayer player, State state, Cast cast, int index,
                                      long now, Vec3 aerialCenter)
    {
        GlaiveRules.Move move = cast.move;
        if(move == GlaiveRules.Move.LIFT)
        {
            flick(player, state, cast, now);
            return;
        }
        double reach = GlaiveRules.sweepReach(move, level(state.weapon, Enchantments.f_44983_));
        Vec3 center = move.air ? aerialCenter : player.m_20182_();
        double below = move.below + (move.air ? state.reachDown : 0.0);
        Vec3 aim = move == GlaiveRules.Move.A3
                ? Vec3.m_82498_(0.0F, cast.yaw + GlaiveRules.thrustAngle(index))
                : cast.forward;
        List<Integer> struck = new ArrayList<>();
        for(LivingEntity victim : targets(player, center, reach, below, move.above))
        {
            if(STATES.get(player) != state) return;
            if((move.air ? !clearPath(player, center, victim.m_146892_())
                    : !player.m_142582_(victim)) || !GlaiveGeometry.hits(move.shape,
                    center, aim, reach, move.halfAngle, below, move.above,
                    victim.m_20191_()))
                continue;
            boolean landed = hit(player, state, victim, move.damage, move, name(move));
            if(STATES.get(player) != state) return;
            if(!landed) continue;
            struck.add(victim.m_19879_());
            if(!move.air || !state.held.contains(victim)) continue;
            state.held.refresh(victim, aim, now);
        }
        if(struck.isEmpty()) return;
        impact(player, state, cast, index, struck, center);
        if(move.air)
        {
            countBlow(player, state);
            state.airGrace = now + 50L;
        }
    }

    /**
     * Pins that pass validation are released and become the sources. Every target within liftReach
     * of a source and in clear sight of it is gathered, then hit. Landed targets are suspended
     * when clearance is at least 1 block. Any releasable pin sets the cooldown to at least 120
     * ticks. A connected lift peaks 11 ticks later with visual 104; otherwise visual 102 is sent.
     */
    private static void flick(ServerPlayer player, State state, Cast cast, long now)
    {
        GlaiveRules.Move move = GlaiveRules.Move.LIFT;
        List<Pinned> releasable = cast.flickPins.pins.stream()
                .filter(pinned -> validPin(player, state, pinned, cast.pinExpired)).toList();
        cast.flickPins.pins.forEach(pinned -> state.held.release(pinned.target));
        cast.flickPins = null;
        Vec3 epicenter = releasable.isEmpty() ? player.m_20182_()
                : releasable.get(releasable.size() - 1).target.m_20182_();
        Vec3 originFeet = new Vec3(player.m_20185_(), cast.origin.f_82480_, player.m_20189_());
        int level = level(state.weapon, Enchantments.f_44980_);
        // Passive means every releasable pin was held down, not lifted; such lifts rise only 2.5
        // blocks.
        boolean passive = !releasable.isEmpty() && releasable.stream().noneMatch(Pinned::liftable);
        double clearance = releasable.isEmpty() ? 0.0
                : liftClearance(player, originFeet, passive ? 2.5 : GlaiveRules.liftHeight(level));
        state.reachDown = 0.0;
        List<Integer> haul = new ArrayList<>();
        if(!releasable.isEmpty())
        {
            state.held.start(player, cast.flickYaw, now, clearance,
                    GlaiveRules.gatherSpread(level(state.weapon, Enchantments.f_44983_)), cast.look);
            double reach = GlaiveRules.liftReach(level);
            // Pins are added in reverse so the front pin is gathered first and leads the hit
            // order.
            Set<LivingEntity> visited = new LinkedHashSet<>();
            for(int index = releasable.size() - 1; index >= 0; --index)
                visited.add(releasable.get(index).target);
            // Iterates a snapshot of the pins, so gathering reaches one hop from each pin and
            // never from gathered targets.
            for(LivingEntity source : List.copyOf(visited))
            {
                Vec3 sourceCenter = source.m_20182_();
                List<LivingEntity> neighbors = targets(player, sourceCenter, reach,
                        move.below, move.above);
                neighbors.sort(Comparator.comparingDouble(candidate ->
                        candidate.m_20238_(sourceCenter)));
                for(LivingEntity victim : neighbors)
                {
                    if(visited.contains(victim)) continue;
                    if(GlaiveGeometry.hits(move.shape, sourceCenter, Vec3.f_82478_,
                            reach, 0.0, move.below, move.above, victim.m_20191_())
                            && clearPath(player, source.m_146892_(), victim.m_146892_()))
                        visited.add(victim);
                }
            }
            for(LivingEntity victim : visited)
            {
                if(STATES.get(player) != state) return;
                if(!hit(player, state, victim, move.damage, move, name(move))) continue;
                if(STATES.get(player) != state) return;
                haul.add(victim.m_19879_());
                if(clearance >= 1.0)
                    state.held.add(victim, now);
            }
        }
        if(STATES.get(player) != state) return;
        if(!haul.isEmpty())
        {
            countBlow(player, state);
            impact(player, state, cast, 0, haul, epicenter);
        }
        // A passive lift that hit one of its pins extends later aerial sweeps downward by the
        // clearance, so grounded targets below stay reachable.
        if(passive && clearance >= 1.0
                && releasable.stream().anyMatch(pinned -> haul.contains(pinned.target.m_19879_())))
            state.reachDown = clearance;
        state.liftConnected = engaged(state);
        if(!releasable.isEmpty())
            setMobilityCooldown(player, state, (int)Math.max(emptyCooldown(player), 120L));
        if(state.liftConnected)
        {
            state.apex = now + 1L + 10L;
            beginAirView(player, state, now);
            visual(player, state, 104, heightArg(clearance), cast.start, cast.yaw,
                    cast.pitch, originFeet, cast.inputSequence, cast.look);
        }
        else visual(player, state, 102, 0, cast.start, cast.yaw, cast.pitch,
                originFeet, cast.inputSequence, cast.look);
    }

    /**
     * Returns how far the entity could rise toward desired before blocks stop it.
     */
    private static double liftClearance(LivingEntity entity, Vec3 start, double desired)
    {
        return GlaiveMotion.clip(entity, start, new Vec3(0.0, desired, 0.0)).f_82480_;
    }

    /**
     * Only block colliders obstruct; fluids are ignored.
     */
    private static boolean clearPath(ServerPlayer player, Vec3 from, Vec3 to)
    {
        return player.m_9236_().m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
                .m_6662_() == HitResult.Type.MISS;
    }

    /**
     * Probes up to 19.2 blocks down. With no block found, the landing is placed 19.2 blocks below
     * and ground is false.
     */
    private static Landing fallLanding(ServerPlayer player)
    {
        Vec3 from = player.m_20182_();
        Vec3 ground = findGround(player, from, 19.2);
        double drop = ground == null ? 19.2 : from.f_82480_ - ground.f_82480_;
        return new Landing(ground == null ? from.m_82520_(0.0, -drop, 0.0) : ground,
                GlaiveRules.diveTicks(drop), ground != null);
    }

    private static Vec3 findGround(ServerPlayer player, Vec3 from, double maxDrop)
    {
        // The ray starts 0.001 above the feet so a surface level with them is still found.
        HitResult ground = player.m_9236_().m_45547_(new ClipContext(
                from.m_82520_(0.0, 0.001, 0.0), from.m_82520_(0.0, -maxDrop, 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return ground.m_6662_() == HitResult.Type.BLOCK ? ground.m_82450_() : null;
    }

    /**
     * Returns 0 while still diving, 1 on a ground contact, 2 on water, and 3 when the dive times
     * out. After the windup, a player above the fallOffset curve (0.45 slack during the dive) is
     * pulled down, stopping 0.02 above any water surface crossed. A further 0.08 probe that is cut
     * short counts as landing. The timeout is 4 + diveTicks ticks, plus 3 when ground was found.
     */
    private static int diveContact(ServerPlayer player, Cast cast, long age)
    {
        if(player.m_20072_()) return 2;
        long diveAge = age - 4L;
        if(diveAge > 0L)
        {
            double requiredAltitude = Math.max(cast.landing.point.f_82480_,
                    cast.origin.f_82480_ + GlaiveRules.fallOffset(age,
                            cast.origin.f_82480_ - cast.landing.point.f_82480_, cast.landing.diveTicks));
            double tolerance = diveAge < cast.landing.diveTicks ? 0.45 : 0.0;
            if(player.m_20186_() > requiredAltitude + tolerance)
            {
                // The pull-down per tick is capped at the 19.2-block probe depth.
                double allowedDrop = Math.min(19.2, player.m_20186_() - requiredAltitude);
                Vec3 requested = new Vec3(0.0, -allowedDrop, 0.0);
                Vec3 collisionAdjusted = GlaiveMotion.clip(player, player.m_20182_(), requested);
                BlockHitResult fluidSurface = player.m_9236_().m_45547_(new ClipContext(
                        player.m_20182_().m_82520_(0.0, 0.02, 0.0),
                        player.m_20182_().m_82549_(collisionAdjusted),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
                if(fluidSurface.m_6662_() == HitResult.Type.BLOCK
                        && player.m_9236_().m_6425_(fluidSurface.m_82425_())
                        .m_205070_(FluidTags.f_13131_))
                {
                    // Water counts only if its surface lies above where the clipped move would
                    // end; the 1e-4 slack absorbs rounding.
                    boolean waterHits = fluidSurface.m_82450_().f_82480_
                            > player.m_20186_() + collisionAdjusted.f_82480_ + 1.0E-4;
                    if(waterHits)
                    {
                        Vec3 target = new Vec3(0.0,
                                Math.min(0.0, fluidSurface.m_82450_().f_82480_
                                        - player.m_20186_() - 0.02), 0.0);
                        player.m_6478_(MoverType.SELF, target);
                        cast.correctedDive = true;
                        return 2;
                    }
                }
                if(collisionAdjusted.f_82480_ < -1.0E-4)
                {
                    player.m_6478_(MoverType.SELF, collisionAdjusted);
                    cast.correctedDive = true;
                }
            }
            Vec3 adjusted = GlaiveMotion.clip(player, player.m_20182_(),
                    new Vec3(0.0, -0.08, 0.0));
            // A probe that cannot drop the full 0.08 counts as landed. Example: ground 0.03 below
            // clips the move to -0.03, which is above -0.079.
            if(adjusted.f_82480_ > -0.079)
            {
                player.m_6478_(MoverType.SELF, new Vec3(0.0, -0.08, 0.0));
                if(adjusted.f_82480_ < -1.0E-4) cast.correctedDive = true;
                return 1;
            }
        }
        return age >= 4 + cast.landing.diveTicks
                + (cast.landing.ground ? 3 : 0) ? 3 : 0;
    }

    /**
     * A ground landing draws held entities fully to the landing point. With depth-6 attunement,
     * the landing also starts a command, and the entities it takes over are excluded from the
     * 3.5-block strike. Grounded targets not held by the glaive are shoved with fallShove
     * strength, the landing offset giving the direction. After the strike, air, view and held
     * entities are cleared and the landing impact is sent.
     */
    private static void fallHit(ServerPlayer player, State state, Cast cast, int result)
    {
        Vec3 landing = player.m_20182_();
        if(result == 1) state.held.dive(landing, 1.0);
        Set<LivingEntity> suspended = result == 1
                && attuned(cast.attunements, 6)
                ? commandFall(player, state, landing, cast.look) : Set.of();
        if(STATES.get(player) != state) return;
        if(state.blows > 0) chain(player, state, 1);
        List<Integer> struck = new ArrayList<>();
        for(LivingEntity entity : targets(player, landing, 3.5,
                GlaiveRules.Move.FALL.below, GlaiveRules.Move.FALL.above))
        {
            if(STATES.get(player) != state) break;
            if(suspended.contains(entity)) continue;
            boolean held = state.held.contains(entity);
            if(!GlaiveGeometry.hits(GlaiveRules.Move.FALL.shape, landing, cast.forward,
                    3.5, 0.0, GlaiveRules.Move.FALL.below,
                    GlaiveRules.Move.FALL.above, entity.m_20191_())
                    || !player.m_142582_(entity)) continue;
            boolean landed = hit(player, state, entity, GlaiveRules.Move.FALL.damage,
                    GlaiveRules.Move.FALL, name(GlaiveRules.Move.FALL));
            if(STATES.get(player) != state) return;
            if(!landed) continue;
            struck.add(entity.m_19879_());
            if(!held && entity.m_20096_())
                entity.m_147240_(GlaiveRules.fallShove(level(state.weapon, Enchantments.f_44980_)),
                        landing.f_82479_ - entity.m_20185_(), landing.f_82481_ - entity.m_20189_());
        }
        player.m_183634_();
        if(STATES.get(player) != state) return;
        // Sends the corrected position to the client when the server moved the dive, except on
        // timeout and for fake players.
        if(cast.correctedDive && result != 3 && player.f_8906_ != null
                && !(player instanceof FakePlayer))
            player.f_8906_.m_9774_(landing.f_82479_, landing.f_82480_, landing.f_82481_,
                    player.m_146908_(), player.m_146909_());
        endAir(player, state);
        endAirView(player, state, 1);
        state.held.releaseAll();
        state.reachDown = 0.0;
        // chainScale is kept while a command runs; step resets it when the command empties.
        if(state.command == null) state.chainScale = 1F;
        impact(player, state, GlaiveRules.Move.FALL.ordinal(), 0, struck, landing, result, cast.look);
    }

    /**
     * Looks for airborne targets up to 8 blocks away horizontally and 0 to 24 blocks above the
     * landing that are not swimming, riding or already held. Targets with ground at or above their
     * feet are skipped. Bosses, targets with no ground, forced descents and targets breaking free
     * just take a FALL hit. The rest join the command when sanctuary rules allow the attack. Every
     * target that passes the ground check is returned, so fallHit skips all of them.
     */
    private static Set<LivingEntity> commandFall(ServerPlayer player, State state,
                                                 Vec3 landing, int look)
    {
        long now = now(player);
        GlaiveCommand command = new GlaiveCommand(now);
        state.command = command;
        Set<LivingEntity> suspended = new HashSet<>();
        double radius = 8.0;
        for(LivingEntity entity : targets(player, landing, radius, 0.0, 24.0))
        {
            if(STATES.get(player) != state) return suspended;
            Vec3 rel = entity.m_20182_().m_82546_(landing);
            if(entity.m_20096_() || entity.m_20159_() || entity.m_20072_()
                    || state.held.contains(entity) || rel.f_82480_ < 0.0 || rel.f_82480_ > 24.0
                    || rel.m_165925_() > radius * radius) continue;
            Vec3 ground = GlaiveMotion.commandGround(entity, entity.m_20182_());
            if(ground != null && ground.f_82480_ >= entity.m_20186_() - 1.0E-4) continue;
            suspended.add(entity);
            if(BossTargetRules.isBoss(entity) || ground == null
                    || DragonHearing.forcingDescent(entity)
                    || GlaiveSuspension.breaksFree(entity))
            {
                hit(player, state, entity, GlaiveRules.Move.FALL.damage,
                        GlaiveRules.Move.FALL, name(GlaiveRules.Move.FALL));
                continue;
            }
            if(DoriaSanctuaryRules.checkAttack(
                    player.m_269291_().m_269075_(player), entity).allowed())
                command.add(entity, ground);
        }
        if(STATES.get(player) == state)
            ModMessages.sendToTrackingAndSelf(new GlaivePackets.Command(
                    player.m_19879_(), landing, command.pulled(), now, look), player);
        return suspended;
    }

    private static List<LivingEntity> targets(ServerPlayer player, Vec3 center,
                                              double horizontal, double below, double above)
    {
        // Wrapped in a new ArrayList so callers such as flick can sort it.
        return new ArrayList<>(player.m_284548_().m_6443_(LivingEntity.class,
                GlaiveGeometry.bounds(center, horizontal, below, above),
                entity -> CombatTargetingService.canHarmIncludingNeutral(player, entity)));
    }

    /**
     * Builds damage from the base value, the attack attribute with flat bonuses and the
     * enchantment bonus, then multiplies it by impaling for thrusts, held or airborne targets, by
     * aerial attunement, by commandScale times 2 for attuned FALL, and by chainScale except for
     * thrusts. Fire is applied briefly before the hit and extended to level × 4 if it lands; for
     * example level 2 passes 8. A landed hit with depth 6 adds a separate magic hit sized by
     * edgeMagic.
     */
    private static boolean hit(ServerPlayer player, State state, LivingEntity entity,
                               float damage, GlaiveRules.Move move, String cause)
    {
        if(entity.m_9236_() != player.m_9236_()
                || !CombatTargetingService.canHarmIncludingNeutral(player, entity)) return false;
        ItemStack weapon = state.weapon;
        double enchantmentDamage = EnchantmentHelper.m_44833_(weapon, entity.m_6336_());
        float strike = (float)(GlaiveRules.blow(damage, attack(player, weapon)
                + PlayerAttackDamageService.collectFlatBaseBonus(player, weapon),
                enchantmentDamage)
                * GlaiveRules.impalingMultiplier(level(weapon, Enchantments.f_44956_),
                move == GlaiveRules.Move.THRUST || state.held.contains(entity)
                || !entity.m_20096_()));
        // Uses the cast's attunement snapshot when one exists, so mid-cast changes do not alter
        // its hits.
        int attunements = state.cast != null ? state.cast.attunements : attunements(player);
        if(move != null)
        {
            strike *= GlaiveRules.airAttunedScale(move, attuned(attunements, 3),
                    attuned(attunements, 5));
            if(move == GlaiveRules.Move.FALL && attuned(attunements, 6))
                strike *= GlaiveRules.commandScale(state.blows) * 2.0F;
        }
        if(move != GlaiveRules.Move.THRUST)
            strike *= state.chainScale;
        int burning = level(weapon, Enchantments.f_44981_);
        // Fire is only set when the target is not already burning, so the rollback on a miss
        // clears only fire this call set.
        boolean ignited = burning > 0 && !entity.m_6060_();
        if(ignited) entity.m_20254_(1);
        DamageSource source = player.m_269291_().m_269075_(player);
        // The prior value is saved so a nested glaive hit restores the outer one.
        WeaponHit previous = WEAPON_HIT.get();
        // Thrust, lift, soar, shake and attuned FALL hits on bosses cancel knockback on their
        // target.
        boolean steady = move == GlaiveRules.Move.THRUST || move == GlaiveRules.Move.LIFT
                || move == GlaiveRules.Move.SOAR || "glaive.shake".equals(cause)
                || (move == GlaiveRules.Move.FALL && state.cast != null
                && attuned(state.cast.attunements, 6) && BossTargetRules.isBoss(entity));
        WEAPON_HIT.set(new WeaponHit(source, weapon, entity, steady));
        boolean landed;
        try
        {
            landed = UnifiedDamageService.deal(player, entity, source, strike, cause, true);
        }
        finally
        {
            if(previous == null) WEAPON_HIT.remove();
            else WEAPON_HIT.set(previous);
        }
        if(landed)
        {
            player.m_21335_(entity);
            if(burning > 0) entity.m_20254_(burning * 4);
            float radiance = attuned(attunements, 6)
                    ? GlaiveRules.edgeMagic(level(weapon, Enchantments.f_44977_)) : 0.0F;
            if(radiance > 0.0F && STATES.get(player) == state && entity.m_6084_()
                    && entity.m_9236_() == player.m_9236_()
                    && CombatTargetingService.canHarmIncludingNeutral(player, entity))
            {
                DamageSource magic = player.m_269291_().m_269104_(player, player);
                WEAPON_HIT.set(new WeaponHit(magic, weapon, entity, true));
                try { UnifiedDamageService.deal(player, entity, magic, radiance,
                        "glaive.edge", true); }
                finally
                {
                    if(previous == null) WEAPON_HIT.remove(); else WEAPON_HIT.set(previous);
                }
            }
        }
        else if(ignited) entity.m_20095_();
        return landed;
    }

    /** Attack damage the player would have with the given stack in the main hand. */
    static double attack(ServerPlayer player, ItemStack weapon)
    {
        // Falls back to 6.0 when the attribute is missing. If the last recorded main-hand item
        // matches the weapon, the live value is used. Otherwise a copy of the attribute drops the
        // last item's main-hand modifiers by id and adds the weapon's, so the value is as if the
        // weapon were held.
        AttributeInstance actual = player.m_21051_(Attributes.f_22281_);
        if(actual == null) return 6.0;
        ItemStack previous = ((LivingEquipmentSnapshotAccessor)player)
                .fantasyweapons$lastHandItem(EquipmentSlot.MAINHAND);
        if(ItemStack.m_41728_(previous, weapon)) return actual.m_22135_();
        AttributeInstance result = new AttributeInstance(actual.m_22099_(), __ -> {});
        result.m_22102_(actual);
        for(AttributeModifier modifier : previous.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_))
            result.m_22120_(modifier.m_22209_());
        for(AttributeModifier modifier : weapon.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_))
        {
            result.m_22120_(modifier.m_22209_());
            result.m_22118_(modifier);
        }
        return result.m_22135_();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void impaledCannotStrike(LivingAttackEvent event)
    {
        // Attacks from an impaled entity, either the causing or the direct entity, are cancelled
        // before any other handler sees them.
        if(GlaiveSuspension.impaled(event.getSource().m_7639_())
                || GlaiveSuspension.impaled(event.getSource().m_7640_()))
            event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void aloft(LivingHurtEvent event)
    {
        // While airborne, rising or diving, the player takes 25% damage from held entities and 60%
        // from everything else.
        if(event.getAmount() <= 0F || !(event.getEntity() instanceof ServerPlayer player)) return;
        State state = STATES.get(player);
        if(state == null || (!state.air() && state.apex == 0L && !state.diving())) return;
        DamageMitigation.scale(event, event.getSource().m_7639_() instanceof LivingEntity source
                && state.held.contains(source) ? 0.25F : 0.6F);
    }

    /**
     * Converts blocks to centimetres for packets; 2.5 becomes 250.
     */
    private static int heightArg(double height) { return (int)Math.round(height * 100.0); }

    private static int level(ItemStack weapon, Enchantment enchantment)
    {
        return EnchantmentHelper.m_44843_(enchantment, weapon);
    }

    private static String name(GlaiveRules.Move move)
    {
        // Example: THRUST becomes "glaive.thrust", the cause string also passed to the damage
        // service and the training recorder.
        return "glaive." + move.name().toLowerCase(Locale.ROOT);
    }

    private static void visual(ServerPlayer player, State state, int move, int variant,
                               long offsetTick, float yaw, float pitch, Vec3 center)
    {
        visual(player, state, move, variant, offsetTick, yaw, pitch, center, -1L, 0);
    }

    private static void visual(ServerPlayer player, State state, int move, int variant,
                               long offsetTick, float yaw, float pitch, Vec3 center,
                               long sequence, int look)
    {
        GlaivePackets.Visual packet = new GlaivePackets.Visual(player.m_19879_(), move,
                variant, offsetTick, yaw, pitch, center.f_82479_, center.f_82480_,
                center.f_82481_, sequence, look);
        // Lift updates 102 and 104 are stored separately so the base cast visual is kept for new
        // trackers.
        if(move == 104 || move == 102) state.liftAdjustment = packet;
        else
        {
            state.visual = packet;
            state.liftAdjustment = null;
        }
        ModMessages.sendToTrackingAndSelf(packet, player);
    }

    private static void rejected(ServerPlayer player, long sequence)
    {
        // Code 103 tells only this player that the press was refused; negative sequences send
        // nothing.
        if(sequence >= 0L)
            ModMessages.sendToPlayer(new GlaivePackets.Visual(player.m_19879_(),
                    103, 0, now(player), 0.0F, 0.0F, 0.0, 0.0, 0.0,
                    sequence, 0), player);
    }

    private static void impact(ServerPlayer player, State state, Cast cast, int contact,
                               List<Integer> ids, Vec3 center)
    {
        impact(player, state, cast.move.ordinal(), contact, ids, center, 0, cast.look);
    }

    private static void impact(ServerPlayer player, State state, int move, int contact,
                               List<Integer> ids, Vec3 center, int landing, int look)
    {
        // Carries the same enchantment level hit() uses for burning, alongside the landing result
        // and look.
        ModMessages.sendToTrackingAndSelf(new GlaivePackets.Impact(player.m_19879_(),
                move, contact, ids.stream().mapToInt(Integer::intValue).toArray(),
                center.f_82479_, center.f_82480_, center.f_82481_,
                level(state.weapon, Enchantments.f_44981_), landing, look), player);
    }

    private static boolean rising(State state)
    {
        // A lift counts as rising only before its apex, when connected, and while something is
        // held or reachDown is positive.
        return state.apex != 0L && state.liftConnected && engaged(state);
    }

    private static boolean engaged(State state)
    {
        return !state.held.isEmpty() || state.reachDown > 0.0;
    }

    private static boolean hangEligible(ServerPlayer player, State state, long now)
    {
        // Hanging needs the glaive switched away but still in the hotbar, an active air window and
        // grace, something engaged, no dive, and the player off the ground in the State's level.
        return player.m_9236_() == state.level && state.weapon != player.m_21205_()
                && retained(player, state) && canWield(player) && state.air()
                && now < state.airEnds && now < state.airGrace && engaged(state)
                && !state.diving() && !player.m_20096_();
    }

    /**
     * The blade saves the running cast, then the cast, queued presses and air are cleared. Clients
     * get the idle visual and the blade. Held entities are protected until the hang ends.
     */
    private static void hang(ServerPlayer player, State state, long now)
    {
        state.blade = new HangingBlade(player, state, now);
        state.chainScale = 1F;
        state.inputs.rejectPending(sequence -> rejected(player, sequence));
        state.cast = null;
        endAir(player, state);
        endAirView(player, state, 1);
        visual(player, state, 100, 0, now, player.m_146908_(), player.m_146909_(),
                player.m_20182_());
        ModMessages.sendToTrackingAndSelf(state.blade.packet(player), player);
        state.held.sync(player, state.blade.protection(), true);
    }

    private static void tickBlade(ServerPlayer player, State state, boolean heldWeapon, long now)
    {
        HangingBlade blade = state.blade;
        // Computes the next phase from whether the weapon is retained and held and from the phase
        // deadline.
        GlaiveSequence.BladePhase next = blade.phase.advance(retained(player, state),
                heldWeapon, now, blade.ends);
        if(state.slowFalling(player, now)) player.m_183634_();
        // The session ends if the blade is gone or its anchor fails the level's m_46805_ check.
        if(next == GlaiveSequence.BladePhase.GONE || !state.level.m_46805_(BlockPos.m_274446_(blade.anchor)))
        {
            end(player, state, true);
            return;
        }
        // On leaving HANG the new phase starts now. RECALL gets a flight time from enchantment.
        // DROP releases every held entity and falls at 1.5 blocks per tick to the ground or the
        // level's m_141937_ height: 6 blocks takes 4 ticks, and at least 1 tick. The transition
        // tick sends the new state and returns without sweeping.
        if(blade.phase == GlaiveSequence.BladePhase.HANG && next != GlaiveSequence.BladePhase.HANG)
        {
            blade.start = now;
            blade.phase = next;
            if(next == GlaiveSequence.BladePhase.RECALL)
            {
                blade.ends = now + GlaiveRules.recallFlight(level(state.weapon, Enchantments.f_44955_));
                TrainingGroundManager.recordCast(player, "glaive.recall");
            }
            else
            {
                state.held.releaseAll();
                state.reachDown = 0.0;
                Vec3 ground = findGround(player, blade.anchor,
                        blade.anchor.f_82480_ - state.level.m_141937_() + 1.0);
                blade.point = ground == null
                        ? new Vec3(blade.anchor.f_82479_, state.level.m_141937_(), blade.anchor.f_82481_)
                        : ground;
                blade.ends = now + Math.max(1L, (long)Math.ceil(
                        (blade.anchor.f_82480_ - blade.point.f_82480_) / 1.5));
                TrainingGroundManager.recordCast(player, "glaive.hang_drop");
            }
            ModMessages.sendToTrackingAndSelf(blade.packet(player), player);
            state.held.sync(player, blade.protection(), true);
            return;
        }
        // Putting the glaive away again during a recall ends the session.
        if(blade.phase == GlaiveSequence.BladePhase.RECALL && !heldWeapon)
        {
            end(player, state, true);
            return;
        }
        if(blade.phase != GlaiveSequence.BladePhase.DROP)
        {
            // Recall protection runs one tick past its end so held entities survive the finishing
            // tick.
            state.held.prune(player, now,
                    blade.protection() + (blade.phase == GlaiveSequence.BladePhase.RECALL ? 1 : 0),
                    false);
            state.held.tick(now);
        }
        if(blade.phase == GlaiveSequence.BladePhase.RECALL) recallSegment(player, state, blade, now);
        // With depth 4 active, a hanging blade strikes every 10 ticks after it was hung.
        if(blade.phase == GlaiveSequence.BladePhase.HANG && now > blade.hungAt
                && (now - blade.hungAt) % 10L == 0L
                && ConceptDeconstructionService.active(player,
                "fantasyweapons:unfalling_glaive", 4))
            selfStrike(player, state, blade, now);
        if(STATES.get(player) != state) return;

        if(next == GlaiveSequence.BladePhase.DONE)
        {
            if(blade.phase == GlaiveSequence.BladePhase.RECALL) finishRecall(player, state, blade, now);
            else finishDrop(player, state, blade, now);
        }
        else state.held.sync(player, blade.protection(), false);
    }

    /**
     * Picks the held entity whose box centre is nearest the anchor within 3 blocks and in clear
     * sight, breaking ties by lower entity id. A landed 2-damage strike counts a blow and
     * refreshes that entity.
     */
    private static void selfStrike(ServerPlayer player, State state, HangingBlade blade, long now)
    {
        double reach = 3.0;
        LivingEntity near = state.held.entities().stream()
                .filter(entity -> entity.m_20191_().m_82399_().m_82557_(blade.anchor)
                        <= reach * reach && clearPath(player, blade.anchor, entity.m_146892_()))
                .min(Comparator.comparingDouble((LivingEntity entity) -> entity.m_20191_()
                        .m_82399_().m_82557_(blade.anchor))
                        .thenComparingInt(Entity::m_19879_)).orElse(null);
        if(near == null) return;
        if(!hit(player, state, near, 2F, null, "glaive.hang_strike")
                || STATES.get(player) != state) return;
        ++blade.selfStrikes;
        countBlow(player, state);
        state.held.refresh(near, Vec3.f_82478_, now);
        ModMessages.sendToTrackingAndSelf(new GlaivePackets.SelfStrike(
                player.m_19879_(), near.m_19879_(), now), player);
    }

    /**
     * The blade front moves from the anchor toward the player's eyes as recall progresses. Each
     * held entity whose box, grown by 1.2, lies on this tick's segment is tested once and hit if
     * the player can see it. Damage doubles with depth 4 when the hang lasted at least 30 ticks.
     * Only the first connecting tick counts a blow. The impact uses code 100 with the recall tick
     * as its contact.
     */
    private static void recallSegment(ServerPlayer player, State state, HangingBlade blade, long now)
    {
        double progress = (double)(now - blade.start) / (blade.ends - blade.start);
        Vec3 front = blade.anchor.m_165921_(player.m_146892_(), progress);
        List<Integer> struck = new ArrayList<>();
        float damage = GlaiveRules.recallDamage(level(state.weapon, Enchantments.f_44955_));
        if(ConceptDeconstructionService.active(player, "fantasyweapons:unfalling_glaive", 4)
                && blade.start - blade.hungAt >= 30L)
            damage *= 2F;
        for(LivingEntity entity : state.held.entities())
        {
            if(STATES.get(player) != state) break;
            if(blade.recalled.contains(entity.m_20148_())
                    || !GlaiveGeometry.crosses(blade.previous, front,
                    entity.m_20191_().m_82400_(1.2))) continue;
            blade.recalled.add(entity.m_20148_());
            if(!player.m_142582_(entity) || !hit(player, state, entity, damage,
                    null, "glaive.recall")) continue;
            struck.add(entity.m_19879_());
            state.held.refresh(entity, Vec3.f_82478_, now);
        }
        blade.previous = front;
        if(struck.isEmpty() || STATES.get(player) != state) return;
        if(!blade.recallConnected)
        {
            blade.recallConnected = true;
            countBlow(player, state);
        }
        impact(player, state, 100, (int)(now - blade.start), struck, front, 0, blade.look);
    }

    /**
     * A grounded player, one unable to wield, or one with no air left lands and drops every held
     * entity. Otherwise air resumes for the saved remaining time. An aerial cast resumes at its
     * saved progress with no input sequence; a grounded one only seeds the combo state.
     */
    private static void finishRecall(ServerPlayer player, State state, HangingBlade blade, long now)
    {
        state.blade = null;
        if(player.m_20096_() || !canWield(player) || blade.airRemaining <= 0L)
        {
            state.held.releaseAll();
            state.reachDown = 0.0;
            state.last = null;
            state.held.sync(player, 0L, true);
            return;
        }
        beginAir(player, state, now, blade.airRemaining);
        state.held.resume(now);
        if(blade.savedCast != null && blade.savedCast.move.air)
        {
            // Resume the interrupted aerial cast where it left off.
            state.cast = blade.savedCast;
            state.cast.start = now - blade.savedElapsed;
            state.cast.inputSequence = -1L;
            state.cast.motionFeet = player.m_20182_();
            state.held.aim(state.cast.yaw, now);
            state.cast.visualArg = state.cast.move.ordinal() + 1;
            showCast(player, state, state.cast);
        }
        else
        {
            if(blade.savedCast != null) state.last = blade.savedCast.move;
            state.lastEnd = now;
        }
        state.held.sync(player, 0L, true);
    }

    /**
     * The drop strikes a 2.5-block circle at the landing point for 3 damage and sends impact code
     * 101. The session ends quietly if the glaive is not back in hand.
     */
    private static void finishDrop(ServerPlayer player, State state, HangingBlade blade, long now)
    {
        List<Integer> struck = new ArrayList<>();
        for(LivingEntity entity : targets(player, blade.point, 2.5,
                GlaiveRules.Move.FALL.below, GlaiveRules.Move.FALL.above))
        {
            if(STATES.get(player) != state) break;
            if(!GlaiveGeometry.hits(GlaiveRules.Shape.CIRCLE, blade.point, Vec3.f_82478_,
                    2.5, 0.0, GlaiveRules.Move.FALL.below,
                    GlaiveRules.Move.FALL.above, entity.m_20191_())) continue;
            if(hit(player, state, entity, 3F, null, "glaive.hang_drop"))
                struck.add(entity.m_19879_());
        }
        if(STATES.get(player) != state) return;
        impact(player, state, 101, 0, struck, blade.point, 0, blade.look);
        state.blade = null;
        state.last = null;
        if(player.m_21205_() != state.weapon)
            end(player, state, false);
    }

    @SubscribeEvent
    public static void markBorrowedProjectile(EntityJoinLevelEvent event)
    {
        // Only projectiles newly spawned, not loaded from disk, and owned by a player with a live
        // hang are tagged.
        if(event.loadedFromDisk() || !(event.getEntity() instanceof Projectile projectile)
                || !(projectile.m_19749_() instanceof ServerPlayer player)
                || !hasHangingBlade(player)) return;
        State state = STATES.get(player);
        if(state.blade.mayBorrow(player))
            BORROW_PROJECTILES.put(projectile, state.blade.borrowWindow);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void borrowedMomentum(LivingHurtEvent event)
    {
        // Skips the tagged damage type, the glaive's own hits, which have WEAPON_HIT set, and
        // players without a live hang.
        if(event.getAmount() <= 0F || event.getSource().m_269533_(DamageTypeTags.f_268549_)
                || !(event.getSource().m_7639_() instanceof ServerPlayer player)
                || WEAPON_HIT.get() != null
                || !hasHangingBlade(player)) return;
        State state = STATES.get(player);
        HangingBlade blade = state.blade;
        LivingEntity victim = event.getEntity();
        // The target must be held and harmable. A projectile must carry this blade's token; other
        // direct attacks pass. The boost is +30% and spends the blade's one borrow.
        if(!blade.mayBorrow(player) || !state.held.contains(victim)
                || !CombatTargetingService.canHarmIncludingNeutral(player, victim)
                || (event.getSource().m_7640_() instanceof Projectile projectile
                && BORROW_PROJECTILES.get(projectile) != blade.borrowWindow)) return;
        blade.borrowedSpent = true;
        event.setAmount((float)(event.getAmount() * 1.3));
        state.held.refresh(victim, Vec3.f_82478_, now(player));
        state.held.sync(player, blade.protection(), false);
    }

    @SubscribeEvent
    public static void looting(LootingLevelEvent event)
    {
        WeaponHit hit = WEAPON_HIT.get();
        // Only the death caused by the glaive's own damage source gets the weapon's looting level.
        if(hit != null && event.getDamageSource() == hit.source)
            event.setLootingLevel(level(hit.stack, Enchantments.f_44982_));
    }

    @SubscribeEvent
    public static void blockVanillaAttack(AttackEntityEvent event)
    {
        // The vanilla attack is cancelled while a glaive is in hand; glaive strikes come only
        // through input.
        if(event.getEntity() instanceof ServerPlayer player
                && player.m_21205_().m_41720_() instanceof GlaiveItem) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void noKnockbackWhileHeld(LivingKnockBackEvent event)
    {
        WeaponHit hit = WEAPON_HIT.get();
        // Knockback is cancelled for anything the glaive suspends and for the target of a steady
        // hit in progress.
        if(GlaiveSuspension.isHeld(event.getEntity())
                || (hit != null && hit.steady && hit.target == event.getEntity()))
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void suspendFallDamage(LivingFallEvent event)
    {
        if(!(event.getEntity() instanceof ServerPlayer player)) return;
        State state = STATES.get(player);
        // Fall distance is zeroed while suspended, during any airborne phase, inside the safe
        // landing window, or while slow falling from a hang.
        if(GlaiveSuspension.isHeld(player) || (state != null
                && (state.apex != 0L || state.air() || state.diving()
                || state.soarEnds != 0L || now(player) < state.safeLandingUntil
                || state.slowFalling(player, now(player)))))
            event.setDistance(0.0F);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event)
    {
        // Lowest priority, so other handlers see the death before suspension and session are
        // cleared.
        GlaiveSuspension.releaseTarget(event.getEntity());
        if(event.getEntity() instanceof ServerPlayer player) clearPlayer(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event)
    {
        if(event.getEntity() instanceof ServerPlayer player) clearPlayer(player);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event)
    {
        if(event.getEntity() instanceof ServerPlayer player)
        {
            clearPlayer(player);
            // The cooldown is resent because clearing does not touch the persisted deadline.
            syncCooldown(player);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event)
    {
        if(event.getEntity() instanceof ServerPlayer player) syncCooldown(player);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event)
    {
        if(event.getEntity() instanceof ServerPlayer player) syncCooldown(player);
    }

    private static long emptyCooldown(ServerPlayer player)
    {
        // Measured against the clock from the server's m_129783_ level rather than the player's
        // level, so a deadline stays the same across dimensions. It never goes below 0.
        return Math.max(0L, PersistedCooldowns.deadline(player,
                "fantasyweapons:unfalling_glaive_empty_lift")
                - player.f_8924_.m_129783_().m_46467_());
    }

    private static void setMobilityCooldown(ServerPlayer player, State state, int ticks)
    {
        PersistedCooldowns.setDeadline(player, "fantasyweapons:unfalling_glaive_empty_lift",
                player.f_8924_.m_129783_().m_46467_() + ticks);
        // Also starts the item cooldown on the weapon's item so the client shows it.
        player.m_36335_().m_41524_(state.weapon.m_41720_(), ticks);
    }

    private static void syncCooldown(ServerPlayer player)
    {
        long remaining = emptyCooldown(player);
        // Applies the remaining persisted time to the glaive item's cooldown; nothing is sent once
        // it has expired.
        if(remaining > 0L) player.m_36335_().m_41524_(MyMod.UNFALLING_GLAIVE.get(), (int)remaining);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event)
    {
        if(!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof ServerPlayer target)) return;
        State state = STATES.get(target);
        // A new tracker is given the blade, the base and lift visuals while a move or flight is
        // active, each pin, and the held snapshot, so it sees the current state without waiting
        // for the next change.
        if(state == null || target.m_9236_() != state.level) return;
        if(state.blade != null)
            ModMessages.sendToPlayer(state.blade.packet(target), player);
        if(state.visual != null && (state.cast != null || state.air() || state.soarEnds != 0L))
        {
            ModMessages.sendToPlayer(state.visual, player);
            if(state.liftAdjustment != null)
                ModMessages.sendToPlayer(state.liftAdjustment, player);
        }
        if(state.impale != null) state.impale.pins.forEach(pinned ->
                ModMessages.sendToPlayer(state.impale.packet(target, 0,
                        pinned.target.m_19879_(), state.impale.tick), player));
        if(!state.held.isEmpty()) ModMessages.sendToPlayer(
                state.held.snapshot(target, state.blade == null ? 0L : state.blade.protection()), player);
    }

    @SubscribeEvent
    public static void onStopTracking(PlayerEvent.StopTracking event)
    {
        if(!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof ServerPlayer target)) return;
        State state = STATES.get(target);
        if(state == null) return;
        // Sends idle, gone and empty-held packets so a tracker that stops watching drops this
        // player's glaive effects.
        long now = state.level.m_46467_();
        ModMessages.sendToPlayer(new GlaivePackets.Visual(target.m_19879_(), 100, 0, now,
                0F, 0F, 0.0, 0.0, 0.0), player);
        if(state.blade != null) ModMessages.sendToPlayer(new GlaivePackets.Blade(
                target.m_19879_(), 3, 0.0, 0.0, 0.0, 0F, now, now, 0.0, 0), player);
        if(!state.held.isEmpty()) ModMessages.sendToPlayer(new GlaivePackets.Held(
                target.m_19879_(), new int[0], 0L, new long[0], 0), player);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event)
    {
        // Ends each session on the stopping server without visual packets, then clears the weak
        // maps.
        for(ServerPlayer player : List.copyOf(STATES.keySet()))
            if(player.m_20194_() == event.getServer()) end(player, STATES.get(player), false);
        INPUTS.clear();
        BORROW_PROJECTILES.clear();
    }

    /** Ends the player's glaive motion and resets the client-side visual. */
    public static void interruptMotion(ServerPlayer player)
    {
        // With no session, the idle visual is still sent so the client resets.
        State state = STATES.get(player);
        if(state != null) end(player, state, true);
        else ModMessages.sendToPlayer(new GlaivePackets.Visual(player.m_19879_(), 100, 0,
                now(player), 0F, 0F, 0.0, 0.0, 0.0), player);
    }

    private static void clearPlayer(ServerPlayer player)
    {
        GlaiveSuspension.releaseTarget(player);
        State state = STATES.get(player);
        if(state != null) end(player, state, true);
        // Dropping the queue after ending means a later session starts with a fresh one.
        INPUTS.remove(player);
    }

    private static void end(ServerPlayer player, State state, boolean resetVisual)
    {
        // Removing only a matching entry makes end safe to call twice or from a stale callback.
        // The order is: close the registration, release holds, settle queued presses, free held
        // and command entities; with resetVisual, clients get the air view end, the idle visual, a
        // GONE blade and an empty held list.
        if(!STATES.remove(player, state)) return;
        state.registration.finish();
        endAir(player, state);
        endSoar(player, state);
        // With resetVisual, pending presses are each rejected back to the client; otherwise they
        // are cleared silently.
        if(resetVisual) state.inputs.rejectPending(sequence -> rejected(player, sequence));
        else state.inputs.clear();
        state.held.releaseAll();
        if(state.command != null) state.command.releaseAll();
        if(resetVisual)
        {
            endAirView(player, state, 2);
            visual(player, state, 100, 0, now(player),
                    player.m_146908_(), player.m_146909_(), player.m_20182_());
            if(state.blade != null)
            {
                state.blade.phase = GlaiveSequence.BladePhase.GONE;
                state.blade.start = state.blade.ends = now(player);
                ModMessages.sendToTrackingAndSelf(state.blade.packet(player), player);
            }
            state.held.sync(player, 0L, false);
        }
    }
}
