package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.MyMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class CavalryHands {

    private CavalryHands() {}

    /** Item size while riding. */
    private static final float SCALE = 1.05f;

    /** Item size while the Moon Rite is drawn. */
    private static final float MOON_SCALE = 0.95f;

    /** First-person blade pose: hand position, then point direction (yaw, pitch) and roll in degrees. */
    record Fp(float x, float y, float z, float yaw, float pitch, float roll) {
        Fp lerp(Fp b, float f) {
            return new Fp(Mth.m_14179_(f, x, b.x), Mth.m_14179_(f, y, b.y),
                    Mth.m_14179_(f, z, b.z), Mth.m_14179_(f, yaw, b.yaw),
                    Mth.m_14179_(f, pitch, b.pitch), Mth.m_14179_(f, roll, b.roll));
        }

        /** Same hand position and roll, with a new point direction. */
        Fp blade(float yaw, float pitch) {
            return new Fp(x, y, z, yaw, pitch, roll);
        }
    }

    /** A keyframe: act tick, pose, and the ease used to reach it. */
    record FKey(float t, Fp p, KingChoreo.Ease ease) {}

    /** Resting couched pose; also the base of the gallop motion. */
    static final Fp COUCH = new Fp(0.55f, -0.5f, -0.4f, -3f, 6f, 60f);
    private static final int TRAIL = 6;

    /**
     * An act with no table here falls back to the gallop pose.
     */
    private static final Map<KingRide.Act, FKey[]> ACTS = new EnumMap<>(KingRide.Act.class);

    static {
        // Raise: blade lifted high, swung to the front, dipped, then couched.
        Fp raise = new Fp(0.6f, -0.12f, -0.7f, 10f, 58f, 20f);
        Fp raiseUp = raise.blade(22f, 52f);
        Fp raiseFront = raise.blade(-2f, 64f);
        Fp raiseHigh = new Fp(0.6f, -0.05f, -0.6f, 4f, 75f, 10f);
        Fp raiseDip = new Fp(0.45f, -0.45f, -0.75f, -2f, -22f, 75f);
        ACTS.put(KingRide.Act.RAISE, new FKey[]{
                k(8f,  raise),
                k(16f, raiseUp),
                k(24f, raiseFront),
                k(29f, raiseHigh),
                out(33f, raiseDip),
                k(38f, COUCH)
        });
        // Sweeps: blade coiled on one side, released across to the other,
        // then back to the couch.
        Fp lF = new Fp(-0.08f, -0.12f, -0.65f, -38f, 18f, 55f);
        Fp lT = new Fp(0.62f, -0.38f, -0.6f, 45f, -4f, 55f);
        Fp rF = new Fp(0.72f, -0.1f, -0.6f, 40f, 18f, 55f);
        Fp rT = new Fp(0.0f, -0.38f, -0.7f, -42f, -4f, 55f);
        ACTS.put(KingRide.Act.SWEEP_FROM_LEFT, new FKey[]{
                k(7f, lF), k(9f, lF.blade(-44f, 22f)),
                out(11f, lT), k(14f, lT.blade(52f, -6f)), k(24f, COUCH)});
        ACTS.put(KingRide.Act.SWEEP_FROM_RIGHT, new FKey[]{
                k(7f, rF), k(9f, rF.blade(46f, 22f)),
                out(11f, rT), k(14f, rT.blade(-50f, -6f)), k(24f, COUCH)});
        // Rear: blade raised, brought down hard and held. The finishes end
        // with the blade raised again.
        Fp rearUp = new Fp(0.4f, -0.05f, -0.7f, 4f, 62f, 10f);
        Fp dip = new Fp(0.42f, -0.45f, -0.8f, 2f, -24f, 75f);
        Fp finishF = new Fp(0.6f, -0.1f, -0.7f, 6f, 64f, 20f);
        ACTS.put(KingRide.Act.REAR, new FKey[]{
                k(5f, rearUp), k(6.5f, rearUp.blade(4f, 70f)),
                in(8f, dip), k(11f, dip), k(20f, COUCH)});
        ACTS.put(KingRide.Act.FINISH, new FKey[]{
                k(4f, rearUp), in(6f, dip), k(10f, dip), k(20f, finishF)});
        ACTS.put(KingRide.Act.FINISH_SWEEP, new FKey[]{
                k(4f, rearUp), in(6f, dip), k(9f, lF.blade(-48f, 22f)),
                out(13f, lT.blade(60f, -4f)), k(16f, lT.blade(66f, -6f)),
                k(24f, finishF)});
    }

    private static KingRide.Act entryAct;
    private static Fp entry = COUCH;
    /** The pose last shown: entry point for every new act. */
    private static Fp last = COUCH;

    private static FKey k(float t, Fp p) {
        return new FKey(t, p, KingChoreo.Ease.SMOOTH);
    }

    private static FKey out(float t, Fp p) {
        return new FKey(t, p, KingChoreo.Ease.OUT);
    }

    private static FKey in(float t, Fp p) {
        return new FKey(t, p, KingChoreo.Ease.IN);
    }

    /** Moon Rite drawn back while charging. */
    private static final Fp MOON_DRAW = new Fp(0.50f, -0.32f, -0.42f, 150f, 32f, 50f);
    /** Moon Rite fully drawn and held. */
    private static final Fp MOON_TENSE = new Fp(0.52f, -0.38f, -0.36f, 162f, 40f, 50f);
    /** End poses of the three cuts. */
    private static final Fp[] MOON_CUTS = {
            new Fp(-0.25f, -0.30f, -0.62f, -64f, -6f, 50f),
            new Fp(0.62f, -0.24f, -0.56f, 66f, 6f, 50f),
            new Fp(-0.08f, 0.02f, -0.62f, -48f, 36f, 50f)
    };
    /** Resting hand before the draw and after the cuts. */
    private static final Fp MOON_HAND = new Fp(0.52f, -0.50f, -0.62f, 8f, 30f, 20f);

    /** A sampled blade tip and mid point for the swing trail. */
    private record Swing(double time, Vector3f tip, Vector3f mid) {}

    /**
     * Shared across frames and kept while nothing is drawn. Old samples leave only through the age
     * check on a later frame.
     */
    private static final ArrayDeque<Swing> SWINGS = new ArrayDeque<>();

    static Map<KingRide.Act, FKey[]> acts() {
        return ACTS;
    }

    /** First-person pose of the Moon Rite while it charges or cuts.
     *  Charge: MOON_HAND to MOON_DRAW, then to MOON_TENSE, with a small
     *  flicker once fully charged. Cuts: ease into each cut pose in turn,
     *  then glide back to MOON_HAND after the last one.
     *  Null when the rite has nothing to show. */
    static Fp moon(LocalPlayer p, float pt) {
        float charge = MoonRitePoses.charging(p, pt);
        double[] cuts = MoonRitePoses.cuts(p, pt);
        // A cut sequence counts only while the first cut is under 24 ticks old. While it does, it
        // takes priority over the charge pose.
        boolean cutting = cuts != null && cuts[0] >= 0.0 && cuts[0] < 24.0;
        if (charge >= 0.0f && !cutting) {
            // Draw over the first 10 ticks, then tense over the next 17. Example: charge 18.5
            // gives (18.5 - 10) / 17 = 0.5 of the way to MOON_TENSE.
            Fp d = charge < 10f
                    ? MOON_HAND.lerp(MOON_DRAW, KingChoreo.ease(
                    KingChoreo.Ease.SMOOTH, charge / 10f))
                    : MOON_DRAW.lerp(MOON_TENSE, KingChoreo.ease(
                    KingChoreo.Ease.SMOOTH, (charge - 10f) / 17f));
            if (charge >= 30f) { // held at full: slight tremble
                float flick = (float) Math.sin(
                        (p.m_9236_().m_46467_() + pt) * 2.3) * 0.008f;
                d = new Fp(d.x + flick, d.y + flick, d.z,
                        d.yaw, d.pitch, d.roll);
            }
            return d;
        }
        if (!cutting) return null;
        // cuts[0..2] are the ages of the started cuts, cuts[3] their count.
        int n = (int) cuts[3];
        Fp ip = MOON_TENSE;
        int iSeg = 0;
        // Cuts chain in order. Each one eases over 2 ticks from the previous cut's end pose, or
        // from MOON_TENSE for the first, and the walk stops at the first age that is NaN or
        // negative.
        for (int i = 0; i < 3 && !Double.isNaN(cuts[i]) && cuts[i] >= 0.0; i++) {
            ip = (i == 0 ? MOON_TENSE : MOON_CUTS[i - 1]).lerp(
                    MOON_CUTS[i], KingChoreo.ease(KingChoreo.Ease.OUT,
                            (float) (cuts[i] / 2.0)));
            iSeg = i;
        }
        // The glide home starts only when the newest started cut is the last of the count and is
        // more than 3 ticks old. It runs 6 ticks: at age 6, f = 0.5; at age 9 the rite shows
        // nothing.
        if (iSeg >= n - 1 && cuts[iSeg] > 3.0) {
            double f = (cuts[iSeg] - 3.0) / 6.0;
            if (f >= 1.0) return null;
            ip = MOON_CUTS[iSeg].lerp(MOON_HAND,
                    KingChoreo.ease(KingChoreo.Ease.SMOOTH, (float) f));
        }
        return ip;
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // Drawn once per frame, for the main hand only.
        if (p == null || event.getHand() != InteractionHand.MAIN_HAND) return;
        if (mc.m_91288_() != p) return; // only when viewing through the player
        boolean rider = CavalryRiders.rides(p);
        Fp mine = !rider && p.m_21205_().m_150930_(MyMod.MOON_RITE.get())
                ? moon(p, event.getPartialTick()) : null;
        if (!rider && mine == null) return;
        ItemStack stack = p.m_21205_();
        KingChoreo.Weapon w = KingChoreo.Weapon.of(stack);
        if (stack.m_41619_() || w == null) return;

        // Cancelled only after every check passes, so the normal hand still draws whenever neither
        // pose applies.
        event.setCanceled(true);
        float pt = event.getPartialTick();
        Fp f = rider ? sample(p, pt) : mine;
        float scale = rider ? SCALE : MOON_SCALE;
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        pose.m_252880_(f.x, f.y, f.z);
        // Point direction from yaw and pitch.
        Vector3f pt3 = new Vector3f(
                Mth.m_14031_(f.yaw * 0.017453292f)
                        * Mth.m_14089_(f.pitch * 0.017453292f),
                Mth.m_14031_(f.pitch * 0.017453292f),
                -Mth.m_14089_(f.yaw * 0.017453292f)
                        * Mth.m_14089_(f.pitch * 0.017453292f));
        // Rotate the item's own blade axes onto the point direction, with
        // the roll as a twist around it, then center the grip on the hand.
        Vector3f across = KingChoreo.flat(pt3, f.roll);
        Vector3f lift = new Vector3f(pt3).cross(across).normalize();
        Matrix3f pose3 = new Matrix3f(pt3, lift, across);
        Matrix3f item3 = new Matrix3f(w.axis(), w.across(), new Vector3f(0, 0, 1));
        // When item3's columns are orthonormal, its transpose is its inverse. The item's axis then
        // lands on pt3 and its across direction on the basis vector in the second column (lift).
        pose3.mul(item3.transpose());
        pose.m_85850_().m_252922_().mul(new Matrix4f(pose3));
        // The second matrix gets the same 3x3 rotation as the 4x4 one, keeping shading consistent
        // with the turned blade.
        pose.m_85850_().m_252943_().mul(pose3);
        pose.m_85841_(scale, scale, scale);
        Vector3f g = w.itemPoint(w.grip);
        // Applied after the scale, so the grip point, in item units, ends exactly at the hand
        // position.
        pose.m_252880_(-g.x, -g.y, -g.z);

        mc.m_91291_().m_269491_(p, stack,
                ItemDisplayContext.NONE, false, pose,
                event.getMultiBufferSource(), p.m_9236_(), event.getPackedLight(),
                OverlayTexture.f_118083_, p.m_19879_());
        // The trail is drawn after the pop. Its points are built from the hand position and pt3,
        // so they use the event's unrotated matrix.
        pose.m_85849_();

        // Swing trail: blade tip and mid points are sampled over the last
        // TRAIL ticks and joined into quads that show only where the tip
        // moved fast, fading with age. Length follows the item's blade span.
        float reach = w.span(w.grip, 1f) / 16f * scale / w.scale;
        Vector3f base = new Vector3f(f.x, f.y, f.z);
        Vector3f tipP = new Vector3f(pt3).mul(reach).add(base);
        Vector3f midP = new Vector3f(pt3).mul(reach * 0.55f).add(base);
        double now = p.m_9236_().m_46467_() + pt;
        Swing newest = SWINGS.peekLast();
        // Sample at most every 0.3 ticks.
        if (newest == null || now - newest.time > 0.3)
            SWINGS.addLast(new Swing(now, tipP, midP));
        // After pruning, every sample is at most TRAIL ticks old, so both fade factors stay
        // between 0 and 1.
        while (!SWINGS.isEmpty()
                && now - SWINGS.peekFirst().time > TRAIL)
            SWINGS.removeFirst();
        if (SWINGS.size() < 2) return;
        VertexConsumer vc = event.getMultiBufferSource()
                .m_6299_(KingFxPainter.GLOW);
        var mat = event.getPoseStack().m_85850_().m_252922_();
        var it = SWINGS.iterator();
        Swing a = null;
        while (it.hasNext()) {
            Swing s = it.next();
            if (a != null) {
                // Tip travel per tick below 0.12 gives no trail, and the trail is full from 0.37
                // up. Sampling gaps of over 0.3 ticks keep the divisor above zero.
                float speed = (s.tip.distance(a.tip)
                        / (float) (s.time - a.time) - 0.12f) / 0.25f;
                float sp = Mth.m_14036_(speed, 0f, 1f);
                float fadA = sp * (float) (1.0 - (now - a.time) / TRAIL);
                float fadB = sp * (float) (1.0 - (now - s.time) / TRAIL);
                // Skips quads too faint to see.
                if (fadA + fadB > 0.02f)
                    quad(vc, mat, a.mid, a.tip, s.tip, s.mid, fadA, fadB);
            }
            a = s;
        }
    }

    private static void quad(VertexConsumer vc, Matrix4f mat,
                             Vector3f mA, Vector3f tA, Vector3f tB, Vector3f mB,
                             float fadA, float fadB) {
        // Corners go mid, tip, tip, mid so the quad's edges do not cross. The tip side is brighter
        // and far more opaque than the mid side.
        vertex(vc, mat, mA, 1f, 0.8f, 0.4f, 0.05f * fadA);
        vertex(vc, mat, tA, 1f, 0.95f, 0.8f, 0.55f * fadA);
        vertex(vc, mat, tB, 1f, 0.95f, 0.8f, 0.55f * fadB);
        vertex(vc, mat, mB, 1f, 0.8f, 0.4f, 0.05f * fadB);
    }

    private static void vertex(VertexConsumer vc, Matrix4f mat,
                               Vector3f pos, float r, float g, float b, float a) {
        vc.m_252986_(mat, pos.x, pos.y, pos.z)
                .m_85950_(r, g, b, Mth.m_14036_(a, 0f, 1f)).m_5752_();
    }

    /** Rider pose: the current act's keyframes, entered from the last shown
     *  pose and eased back into the gallop for eight ticks after the last
     *  key; the gallop pose when no act is running. */
    static Fp sample(LocalPlayer p, float pt) {
        Fp g = gallop(p, pt);
        KingRide.Act act = KingRide.act(p);
        FKey[] keys = act == null ? null : ACTS.get(act);
        float age = KingRide.actAge(p, pt);
        // Past the last key plus eight ticks the act no longer shapes the pose. Clearing entryAct
        // here makes the next act, even a repeat, start from the gallop pose.
        if (keys == null || age > keys[keys.length - 1].t + 8f) {
            entryAct = null;
            return last = g;
        }
        // Only a change of act captures a new entry pose. The same act restarted within eight
        // ticks of its last key keeps its old entry, because entryAct is cleared only on the
        // gallop path.
        if (act != entryAct) {
            entryAct = act;
            entry = last; // the new act starts where the previous pose ended
        }
        Fp f;
        // Divides by keys[0].t, so every table's first key must come after tick 0. At age 0 this
        // gives the entry pose exactly.
        if (age <= keys[0].t) {
            f = entry.lerp(keys[0].p, KingChoreo.ease(keys[0].ease,
                    age / keys[0].t));
        } else if (age >= keys[keys.length - 1].t) {
            // Ease from the final key back into the gallop over eight ticks.
            f = keys[keys.length - 1].p.lerp(g, KingChoreo.ease(
                    KingChoreo.Ease.SMOOTH,
                    (age - keys[keys.length - 1].t) / 8f));
        } else {
            // Key times must rise strictly. A repeated time makes a zero-length segment and a
            // division by zero. For any age between the first and last keys the loop always
            // breaks, so this start value is never kept.
            f = keys[keys.length - 1].p;
            for (int i = 1; i < keys.length; i++) {
                if (age <= keys[i].t) {
                    // Example: SWEEP_FROM_LEFT at age 10 lies between keys at 9 and 11, so seg =
                    // 0.5, shaped by the OUT ease of the key at 11.
                    float seg = (age - keys[i - 1].t)
                            / (keys[i].t - keys[i - 1].t);
                    f = keys[i - 1].p.lerp(keys[i].p, KingChoreo.ease(
                            keys[i].ease, seg));
                    break;
                }
            }
        }
        return last = f;
    }

    /** COUCH with a bob that grows with the mount's horizontal speed. */
    private static Fp gallop(LocalPlayer p, float pt) {
        Entity mount = p.m_20202_();
        float speed = mount == null ? 0f
                : (float) Math.sqrt((mount.m_20185_() - mount.f_19854_)
                * (mount.m_20185_() - mount.f_19854_)
                + (mount.m_20189_() - mount.f_19856_) * (mount.m_20189_() - mount.f_19856_));
        // The bob reaches full strength at a speed of 0.45. At full strength it moves y by up to
        // 0.025, pitch by up to 1.5 degrees, and z by 0.02.
        float k = Mth.m_14036_(speed / 0.45f, 0f, 1f);
        float swing = Mth.m_14031_((p.m_9236_().m_46467_() + pt) * 0.95f) * k;
        return new Fp(COUCH.x, COUCH.y + swing * 0.025f, COUCH.z + 0.02f * k,
                COUCH.yaw, COUCH.pitch + swing * 1.5f, COUCH.roll);
    }
}
