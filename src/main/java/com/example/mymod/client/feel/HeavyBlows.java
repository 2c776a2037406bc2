package com.example.mymod.client.feel;

import com.example.mymod.MyMod;
import com.example.mymod.client.Comfort;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Client-side feel for hits with heavy weapons: an FOV push, a camera dip,
 * roll and shake, a stagger on the struck mobs (HitJolt), and a short stall
 * of the local player's attack animation at the moment of contact.
 *
 * How heavy a blow is depends on the weapon held:
 *   Victory       1.00
 *   Ochokochi     0.85
 *   Armor Breaker 0.75
 *   Incendiary    0.75
 * Every other item weighs nothing and is not felt.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class HeavyBlows {

    // ---- weight table ----

    private record Weight(Supplier<Item> item, float weight) {}

    /**
     * Victory must stay first: victorySwept reads WEIGHTS.get(0) as Victory's weight.
     */
    private static final List<Weight> WEIGHTS = List.of(
            new Weight(MyMod.VICTORY, 1.00f),
            new Weight(MyMod.Ochokochi, 0.85f),
            new Weight(MyMod.ARMOR_BREAKER_AXE, 0.75f),
            new Weight(MyMod.INCENDIARY_AXE, 0.75f));

    // ---- tuning ----

    /** Fraction of the swing, from its start, at which contact lands. */
    private static final double CONTACT = 0.30;
    /** Swing fraction past which a new blow no longer binds to the running swing. */
    private static final double LATEST_HOLD = 0.75;

    private static final double STALL_PACE = 0.12;
    /** Ticks the stalled swing takes to catch up again; also how long a blow
     *  waits for its swing before it lands on its own. */
    private static final double STALL_RECOVERY = 3.0;
    /** Attack strength below which a melee hit is not felt. */
    private static final float MIN_CHARGE = 0.60f;

    // ---- Victory sweep geometry ----
    /** Horizontal reach of the sweep, in blocks. */
    private static final double VICTORY_REACH = 6.0;

    private HeavyBlows() {}

    /**
     * Returns 0 for an empty stack or an item not in WEIGHTS; the first matching entry wins.
     */
    public static float weightOf(ItemStack stack) {
        if (stack.m_41619_()) return 0f;
        for (Weight w : WEIGHTS) {
            if (stack.m_150930_(w.item().get())) return w.weight;
        }
        return 0f;
    }

    // ==================== melee ====================

    /** Priority LOWEST: any handler that cancels the attack runs first, so a
     *  cancelled hit is never felt. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void attacked(AttackEntityEvent event) {
        Player player = event.getEntity();
        // Only the local player's own attacks are felt.
        if (!player.m_9236_().m_5776_() || player != Minecraft.m_91087_().f_91074_) return;
        ItemStack stack = player.m_21205_();
        float weight = weightOf(stack);
        if (weight <= 0f) return;                   // not a heavy weapon
        if (stack.m_150930_(MyMod.VICTORY.get())) return; // Victory is felt through victorySwept
        // A part of a multipart mob counts as a hit on its living parent.
        LivingEntity target = living(event.getTarget());
        if (target == null || !target.m_6084_()) return;

        float charge = player.m_36403_(0.5f);
        if (charge < MIN_CHARGE) return;

        // A near-full-charge hit while falling (not climbing, in water or
        // riding) hits harder.
        boolean airborne = charge > 0.9f && player.f_19789_ > 0f && !player.m_20096_()
                && !player.m_6147_() && !player.m_20069_() && !player.m_20159_();
        // Example: a 0.75 axe at charge 0.95 gives 0.7125, or 0.819 airborne; 1.1 caps the
        // airborne boost.
        float impact = weight * charge;
        if (airborne) impact = Math.min(1.1f, impact * 1.15f);

        // across() flattens this to the horizontal, so only the heading matters.
        Vector3f dir = across(player, Vec3.m_82498_(0f, player.m_146908_()));
        // stroke = true: the blow waits for the swing that follows the hit.
        land(player, impact, dir, List.of(target), true);
    }

    /** Victory's sweep: every living mob in front of the player within reach
     *  is struck. Only full-charge sweeps by the local player are felt. */
    public static void victorySwept(int targetId, Vec3 aim, float charge) {
        Player player = Minecraft.m_91087_().f_91074_;
        // Sweeps reported for any other entity id are ignored.
        if (player == null || player.m_19879_() != targetId) return;
        if (charge < 1.0f) return;
        Vec3 flat = new Vec3(aim.f_82479_, 0, aim.f_82481_);
        // Aiming straight up or down leaves almost no horizontal part, so fall back to the heading
        // used for melee and avoid normalising a zero vector.
        if (flat.m_82556_() < 1e-6) flat = Vec3.m_82498_(0f, player.m_146908_());
        flat = flat.m_82541_();

        List<LivingEntity> swept = new ArrayList<>();
        // The box reaches about 8.5 blocks at its corners; the distance check below trims it to a
        // 6-block circle.
        AABB box = player.m_20191_().m_82377_(VICTORY_REACH, 2.0, VICTORY_REACH);
        for (LivingEntity mob : player.m_9236_().m_6443_(LivingEntity.class, box, e ->
                e != player && e.m_6084_() && !e.m_5833_() && !player.m_20365_(e))) {
            Vec3 rel = new Vec3(mob.m_20185_() - player.m_20185_(), 0,
                    mob.m_20189_() - player.m_20189_());
            if (rel.m_82556_() > VICTORY_REACH * VICTORY_REACH) continue;
            // A negative dot product means more than 90° off the aim, so only a half-disc in front
            // counts. A mob within 0.01 blocks has no direction and is kept.
            if (rel.m_82556_() > 1e-4 && rel.m_82541_().m_82526_(flat) < 0) continue; // behind the player
            swept.add(mob);
        }
        // Always full weight 1.0, since only full-charge sweeps get here. stroke = false binds the
        // sweep to a swing already running.
        land(player, WEIGHTS.get(0).weight, across(player, flat), swept, false);
    }

    private static LivingEntity living(Entity entity) {
        if (entity instanceof LivingEntity living) return living;
        if (entity instanceof PartEntity<?> part && part.getParent() instanceof LivingEntity parent) return parent;
        return null;
    }

    /** Direction of the blow: mostly forward, swept across from the main-hand
     *  side and slightly downward. */
    private static Vector3f across(Player player, Vec3 aim) {
        Vec3 forward = new Vec3(aim.f_82479_, 0.0, aim.f_82481_).m_82541_();
        // Forward turned 90° about the vertical axis.
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        double hand = player.m_5737_() == HumanoidArm.RIGHT ? -1.0 : 1.0;
        // Example: forward (0,0,1), right hand gives (0.7,-0.2,0.55), normalised to about
        // (0.77,-0.22,0.60).
        Vec3 dir = forward.m_82490_(0.55).m_82549_(side.m_82490_(0.7 * hand)).m_82520_(0.0, -0.2, 0.0).m_82541_();
        return new Vector3f((float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_);
    }

    // ==================== one blow, one feeling ====================

    /** Registers a blow and, where its contact time is already known, lands it. */
    private static void land(Player player, float impact, Vector3f dir,
                             List<LivingEntity> struck, boolean stroke) {
        // Runs first so a blow from an earlier level never carries over.
        checkWorld();
        double now = now(Minecraft.m_91087_()
                .m_91296_());
        int[] ids = struck.stream().mapToInt(Entity::m_19879_).toArray();
        Blow blow = new Blow(impact, dir, ids, now);
        // Heavier blows hold the swing longer at contact.
        blow.stall = (float) (0.9 + 1.5 * impact);
        if (stroke) {
            // Melee blows bind to the swing that follows them.
            blow.beforeSwing = true;
        } else if (!Double.isNaN(swingT0) && player.f_20911_) {
            if ((now - swingT0) / swingDuration < LATEST_HOLD) {
                blow.onSwing = true;
                resolve(blow, Math.max(now, swingT0 + CONTACT * swingDuration));
            } else {
                // Too late in the swing: lands now, unbound, so resolve drops the stall.
                resolve(blow, now);
            }
        } else if (calibrating && player.f_20911_) {
            // The swing start is unknown yet; attackAnim resolves the blow once it is derived.
            blow.onSwing = true;                    // landed once the swing start is known
        } else {
            resolve(blow, now);
        }
        // Only one blow is tracked; a new one replaces the last, even an unresolved one.
        HeavyBlows.blow = blow;
    }

    /** Lands a blow at the given contact time: sets the camera kicks and
     *  staggers the struck mobs. A blow not bound to a swing gets no stall. */
    private static void resolve(Blow blow, double contact) {
        blow.contactAt = contact;
        // A stall needs a swing to anchor to.
        if (!blow.onSwing) blow.stall = 0f;
        float weight = blow.weight;
        // Each contact re-anchors the camera and overwrites the previous kicks.
        feltAt = contact;
        push = 0.05f * weight;
        pitchKick = 2.60f * weight;
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        rollKick = -2.00f * weight * (player != null && player.m_5737_() == HumanoidArm.LEFT ? -1f : 1f);
        // Shake grows with the square of weight: 0.75 gives 0.3375, 1.0 gives 0.6.
        shake = 0.60f * weight * weight;
        // Jolt strength spans 0.28 to 0.70; the min keeps a 1.1 airborne impact at 0.70.
        float strength = 0.28f + 0.42f * Math.min(1f, weight);
        // Contact may still be ahead; HitJolt.amount stays 0 until then.
        for (int id : blow.struck) HitJolt.jolt(id, blow.dir, strength, contact);
    }

    // ==================== the swing stall ====================

    private static final class Blow {
        final float weight;
        final Vector3f dir;
        final int[] struck;
        final double registered;      // time the blow was registered
        boolean beforeSwing;          // waits for the next swing to bind to
        boolean onSwing;              // bound to a swing: the stall has an anchor
        double contactAt = Double.NaN;
        float stall;                  // how long the swing is held at contact, in ticks

        Blow(float weight, Vector3f dir, int[] struck, double registered) {
            this.weight = weight;
            this.dir = dir;
            this.struck = struck;
            this.registered = registered;
        }

        /** Ticks the swing is held back by at the given time (0 once it has caught up). */
        double lag(double now) {
            // Example: with stall 2.4, lag is 0.88 one tick after contact and 2.112 at 2.4 ticks.
            // The swing still creeps at 0.12 of its pace while held.
            if (stall <= 0f || Double.isNaN(contactAt)) return 0;
            double after = now - contactAt;
            if (after <= 0) return 0;               // before contact
            if (after <= stall) return 0.88 * after; // holding
            double t = (after - stall) / STALL_RECOVERY;   // easing back
            // At t = 0 this equals the holding value, so the ease-back has no jump.
            return t >= 1 ? 0 : 0.88 * stall * (1 - smooth(t));
        }
    }

    private static Blow blow;
    /** Time the current swing started (animation at 0); NaN when unknown. */
    private static double swingT0 = Double.NaN;
    private static int swingDuration = 6;
    /** Set when a swing starts; cleared once its start time has been derived
     *  from the animation in attackAnim. */
    private static boolean calibrating;
    /** Contact time of the last blow; anchors the camera effects. */
    private static double feltAt = Double.NEGATIVE_INFINITY;

    // Camera kick strengths of the last blow.
    private static float push, pitchKick, rollKick, shake;

    /**
     * Compared by identity in checkWorld.
     */
    private static ClientLevel seen;

    /** Marks the start of a swing of the given length in ticks. A blow waiting
     *  for its swing binds to this one; any other blow loses its swing. */
    public static void swingStarted(LivingEntity entity, int duration) {
        if (entity != Minecraft.m_91087_().f_91074_) return;
        checkWorld();
        swingT0 = Double.NaN;
        // At least 1, so progress never divides by zero.
        swingDuration = Math.max(1, duration);
        calibrating = true;
        if (blow == null) return;
        if (blow.beforeSwing) {
            blow.beforeSwing = false;
            blow.onSwing = true;
        } else {
            // A blow from an earlier swing loses its anchor, and attackAnim passes progress
            // through.
            blow.onSwing = false;
        }
    }

    /** Returns the attack animation progress to render: for the local player
     *  the swing is held at contact while a blow stalls it. */
    public static float attackAnim(LivingEntity mob, float partialTick, float vanilla) {
        if (mob != Minecraft.m_91087_().f_91074_) return vanilla;
        double now = now(partialTick);
        // First frame of a running swing: derive its start time from the
        // progress, and land a bound blow that was waiting for it.
        if (calibrating && mob.f_20911_ && mob.f_20921_ > mob.f_20920_) {
            calibrating = false;
            // Example: progress 0.25 in a 6-tick swing means the swing started 1.5 ticks ago.
            swingT0 = now - vanilla * swingDuration;
            if (blow != null && blow.onSwing && Double.isNaN(blow.contactAt)) {
                resolve(blow, Math.max(now, swingT0 + CONTACT * swingDuration));
            }
        }
        Blow b = blow;
        if (b == null) return vanilla;
        // A melee blow waits at most STALL_RECOVERY (3) ticks for its swing.
        if (b.beforeSwing && now - b.registered > STALL_RECOVERY) {
            // The swing never came: the blow lands on its own.
            b.beforeSwing = false;
            resolve(b, now);
        }
        if (!b.onSwing || b.stall <= 0f || Double.isNaN(swingT0) || Double.isNaN(b.contactAt)) {
            return vanilla;
        }
        double lag = b.lag(now);
        double swingTime = now - swingT0 - lag;
        double progress = swingTime / swingDuration;
        // Unbinding once the swing ends stops any further hold.
        if (progress >= 1) { b.onSwing = false; return vanilla; } // swing finished
        return (float) Mth.m_14008_(progress, 0.0, 1.0);
    }

    // ==================== camera ====================

    private static boolean firstPerson() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && mc.m_91288_() == mc.f_91074_
                && mc.f_91066_.m_92176_().m_90612_();
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        if (push <= 0f || !firstPerson()) return;
        double since = now((float) event.getPartialTick()) - feltAt;
        // The FOV change ramps in over 0.6 ticks, then reaches zero 8.6 ticks after contact.
        if (since < 0 || since > 9.0) return;
        double env = since < 0.6 ? since / 0.6 : Math.max(0, 1 - (since - 0.6) / 8.0);
        // Example: Victory's push 0.05 gives a factor of 0.95 at its peak.
        double f = 1 - push * env;                  // narrows, then eases back
        if (f != 1) event.setFOV(event.getFOV() * Comfort.fov(f));
    }

    @SubscribeEvent
    public static void angles(ViewportEvent.ComputeCameraAngles event) {
        if (!firstPerson()) return;
        double now = now((float) event.getPartialTick());
        double since = now - feltAt;
        // By 16 ticks, exp(-16/3) is about 0.005, so the dip is spent.
        if (since < 0 || since > 16.0) return;
        // Damped dip and roll plus a decaying shake.
        double spring = Math.min(1.0, since / 0.5) * Math.exp(-since / 3.0) * Math.cos(since * 0.60);
        double pitch = pitchKick * spring;
        double roll = rollKick * spring;
        if (shake > 0) {
            double env = shake * Math.exp(-since / 3.2);
            // Keyed to absolute time rather than time since contact, with mixed frequencies.
            pitch += env * (Math.sin(now * 6.1) * 0.8 + Math.sin(now * 10.3) * 0.45);
            roll += env * (Math.sin(now * 6.9 + 2.0) * 0.7 + Math.sin(now * 11.7) * 0.35);
        }
        if (pitch != 0) event.setPitch(event.getPitch() + (float) Comfort.shake(pitch));
        if (roll != 0) event.setRoll(event.getRoll() + (float) Comfort.shake(roll));
    }

    /**
     * Shares HitJolt's clock so contact times mean the same in both classes.
     */
    private static double now(float partialTick) { return HitJolt.now(partialTick); }

    /** Reload barrier: blow state belongs to the world it was felt in. */
    private static void checkWorld() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == seen) return;
        seen = level;
        // All stored times are level time and mean nothing in a new level.
        blow = null;
        swingT0 = Double.NaN;
        calibrating = false;
        feltAt = Double.NEGATIVE_INFINITY;
    }

    private static double smooth(double x) {
        double t = Mth.m_14008_(x, 0, 1);
        // Smoothstep on a clamped input: 0, 0.5 and 1 map to themselves, with flat ends.
        return t * t * (3 - 2 * t);
    }
}
