/*
 * Gives the edict sword its client-side hit feel for the local player. At the start of each render
 * tick, it reads that player's running performance from TianshuPresentation and steps contactsDone
 * past every contact time the performance's age has reached. For each fresh contact, struck runs a
 * local hit test. When a foe is found, feel plays sounds for that move, stalls the performance and
 * arms an FOV punch. The punch lives in three static fields that feel writes and fov reads on
 * every FOV computation through currentPunch.
 */
package com.example.mymod.tianshu.client;

import com.example.mymod.client.FovKicks;
import com.example.mymod.tianshu.TianshuEdictSwordItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side hit feel for the edict: a stall on each contact that lands, a short FOV punch,
 *  and the contact sounds. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
final class TianshuFeel {

    /**
     * Reach and half-width of the straight sweep that struck builds for L1 and L2. The R arrays
     * below, like STOP_R, are indexed by the R contact index, so each needs one entry per R
     * contact.
     */
    private static final double L1_REACH = 4.5, L1_HALF = 0.55;
    private static final double L2_REACH = 5.25, L2_HALF = 0.72;
    private static final double[] R_RANGES = {5.3, 5.6, 5.9, 6.5};
    /** Per-hit R cone half-angle, degrees. */
    private static final double[] R_HALF_ANGLES = {58, 62, 68, 86};
    /**
     * Stall lengths in ticks, handed to TianshuPresentation.stall. For STOP_L2 = 2.0 the
     * performance lags by up to (1 - 0.12) * 2 = 1.76 ticks, and the lag then fades over three
     * ticks.
     */
    private static final float STOP_L1 = 1.2f, STOP_L2 = 2.0f;
    private static final float[] STOP_R = {0.9f, 0.9f, 1.3f, 2.4f};

    /**
     * punchFrom holds the punch value at the moment a new punch began, so a new punch rises from
     * what was already showing. punchAt starts far in the past, so currentPunch returns 0 before
     * any hit, and halving Long.MIN_VALUE keeps tick - punchAt from overflowing.
     */
    private static float punch, punchFrom;
    private static long punchAt = Long.MIN_VALUE / 2;

    private TianshuFeel() {}

    @SubscribeEvent
    public static void tick(TickEvent.RenderTickEvent ev) {
        // Contacts are checked only in the START phase, so they are evaluated once per frame
        // before rendering.
        if (ev.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer me = mc.f_91074_;
        if (me == null || mc.f_91073_ == null) return;
        if (!(me.m_21205_().m_41720_() instanceof TianshuEdictSwordItem)) return;
        TianshuPresentation.Performance show = TianshuPresentation.performance(me.m_19879_());
        if (show == null) return;
        double now = TianshuPresentation.now(ev.renderTickTime);
        double t = show.age(now);
        float[] contacts = show.move.contact;
        // Contacts passed more than two ticks ago are consumed without firing.
        while (show.contactsDone < contacts.length && t >= contacts[show.contactsDone]) {
            // The index is advanced before the hit test, so each contact is judged once whether or
            // not it lands.
            int i = show.contactsDone++;
            if (t - contacts[i] > 2) continue;
            if (struck(me, show.move, i)) feel(me, show, now, i);
        }
    }

    private static void feel(LocalPlayer me, TianshuPresentation.Performance show, double now, int i) {
        float stopT;
        float pull;
        switch (show.move) {
            case L1 -> {
                stopT = STOP_L1;
                pull = 0.006f;
                sound(me, SoundEvents.f_12316_, 0.45f, 1.45f);
            }
            case L2 -> {
                stopT = STOP_L2;
                pull = 0.028f;
                sound(me, SoundEvents.f_12514_, 0.65f, 0.85f);
                sound(me, SoundEvents.f_12313_, 0.45f, 1.25f);
            }
            default -> {
                stopT = STOP_R[i];
                // The fourth R contact is the heavy one, with a larger pull and two low sounds.
                // Earlier contacts rise in pitch by index, for example i = 2 gives 1.2 + 0.24 =
                // 1.44.
                pull = i == 3 ? 0.034f : 0.006f;
                if (i == 3) {
                    sound(me, SoundEvents.f_12313_, 0.55f, 0.9f);
                    sound(me, SoundEvents.f_12514_, 0.5f, 0.7f);
                } else sound(me, SoundEvents.f_12317_, 0.38f, 1.2f + i * 0.12f);
            }
        }
        // Slow the performance briefly so the hit reads.
        TianshuPresentation.stall(me.m_19879_(), now, stopT);
        if (pull > 0f) {
            // This is read before punch and punchAt are overwritten, so it samples the old punch.
            // Suppose a 0.028 punch is at age 3: 0.028 * 0.625² ≈ 0.011. A following 0.006 hit
            // then keeps punch at 0.011 through the max.
            punchFrom = currentPunch(me.m_9236_().m_46467_(), 0f);
            punch = Math.max(pull, punchFrom);
            punchAt = me.m_9236_().m_46467_();
        }
    }

    private static void sound(LocalPlayer me, SoundEvent what, float volume, float pitch) {
        // The sound is played at the player's own position in the PLAYERS category.
        me.m_9236_().m_7785_(me.m_20185_(), me.m_20186_(), me.m_20189_(), what, SoundSource.PLAYERS, volume, pitch, false);
    }

    /** Whether a foe lies in the strike volume for this contact. */
    private static boolean struck(LocalPlayer me, TianshuChoreo.Move move, int index) {
        Vec3 look = me.m_20154_().m_82541_();
        // L1 and L2 test a segment along the look, starting 0.12 below the eyes. Candidates come
        // from a box around the segment that is taller by 0.35. Each candidate's bounding box is
        // then grown by half horizontally and 0.55 vertically and tested against the segment.
        if (move == TianshuChoreo.Move.L1 || move == TianshuChoreo.Move.L2) {
            double reach = move == TianshuChoreo.Move.L1 ? L1_REACH : L2_REACH;
            double half = move == TianshuChoreo.Move.L1 ? L1_HALF : L2_HALF;
            Vec3 start = me.m_146892_().m_82520_(0, -0.12, 0);
            Vec3 end = start.m_82549_(look.m_82490_(reach));
            AABB sweep = new AABB(start, end).m_82377_(half, half + 0.35, half);
            for (LivingEntity e : me.m_9236_().m_6443_(LivingEntity.class, sweep, e -> foe(me, e))) {
                AABB box = e.m_20191_().m_82377_(half, 0.55, half);
                // The containment check catches a foe whose grown box already holds the start
                // point, since the segment would not enter that box.
                if (box.m_82390_(start) || box.m_82371_(start, end).isPresent()) return true;
            }
            return false;
        }
        double reach = R_RANGES[index];
        // Cosine of the cone's half-angle. The last hit's 86° gives about 0.07, which accepts
        // almost the whole half-plane in front.
        double cos = Math.cos(Math.toRadians(R_HALF_ANGLES[index]));
        Vec3 flatLook = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking straight up or down leaves no horizontal direction, so the R cut cannot hit.
        if (flatLook.m_82556_() < 1.0e-6) return false;
        flatLook = flatLook.m_82541_();
        // The circular cut is measured from the middle of the body, not from the eyes.
        Vec3 origin = me.m_20182_().m_82520_(0, me.m_20206_() * 0.52, 0);
        for (LivingEntity e : me.m_9236_().m_6443_(LivingEntity.class,
                me.m_20191_().m_82377_(reach, 2.4, reach), e -> foe(me, e))) {
            Vec3 d = e.m_20191_().m_82399_().m_82546_(origin);
            // This bounds the vertical gap by target height. A 1.8-tall target is allowed 2.35 +
            // 0.63 = 2.98.
            if (Math.abs(d.f_82480_) > 2.35 + e.m_20206_() * 0.35) continue;
            Vec3 flat = new Vec3(d.f_82479_, 0, d.f_82481_);
            double dist = flat.m_82553_();
            // Half the target's width is added to the reach. For the last hit, a 0.6-wide target
            // counts out to 6.5 + 0.3 = 6.8.
            if (dist > reach + e.m_20205_() * 0.5) continue;
            // A target centred almost exactly on the origin has no direction, so it counts as
            // struck.
            if (dist < 1.0e-4 || flat.m_82490_(1.0 / dist).m_82526_(flatLook) >= cos) return true;
        }
        return false;
    }

    /**
     * A foe excludes the player, armor stands, entities that are allied or not alive, and ownable
     * entities owned by this player's UUID.
     */
    private static boolean foe(LocalPlayer me, LivingEntity e) {
        return e != me && e.m_6084_() && !e.m_5833_() && !(e instanceof ArmorStand)
                && e.m_6097_() && !me.m_7307_(e)
                && !(e instanceof OwnableEntity owned && me.m_20148_().equals(owned.m_21805_()));
    }

    private static float currentPunch(long tick, float partial) {
        float age = (tick - punchAt) + partial;
        if (age < 0 || age > 6f) return 0f;
        // Rises over 1.2 ticks, then fades out over the next 4.8.
        float in = Mth.m_14036_(age / 1.2f, 0f, 1f);
        float out = 1f - Mth.m_14036_((age - 1.2f) / 4.8f, 0f, 1f);
        // The envelope holds at 1 during the rise, then falls as a squared ease. At age 0.6 the
        // value is halfway from punchFrom to punch.
        float envelope = age < 1.2f ? 1f : out * out;
        return Mth.m_14179_(in, punchFrom, punch) * envelope;
    }

    @SubscribeEvent
    public static void fov(ComputeFovModifierEvent ev) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player's own FOV is kicked.
        if (mc.f_91073_ == null || ev.getPlayer() != mc.f_91074_) return;
        float pull = currentPunch(mc.f_91073_.m_46467_(), mc.m_91296_());
        // Tiny tails are skipped. Otherwise 1 - pull is offered, for example 0.966 for the 0.034
        // finisher.
        if (pull > 0.0005f) FovKicks.offer(ev, 1f - pull);
    }
}
