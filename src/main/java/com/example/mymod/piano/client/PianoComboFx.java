package com.example.mymod.piano.client;

import com.example.mymod.piano.PianoCombo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Light effects for the piano combo's strokes.
 *
 * <p>Each record snapshots the striker's yaw and eye at the hit, so the effect is anchored in the
 * world the blow was swung through and stays true while the camera moves. The same records also make
 * the struck pitches visible: each rings where it was played.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class PianoComboFx {
    // Cream ivory.
    private static final float R = 1f, G = 0.93f, B = 0.76f;

    /**
     * The instant a contact was judged, frozen in world frame. {@code struck} is where the pitches
     * were played, so the notes can appear over the keys themselves. Records expire on tick time
     * and are dropped on logout.
     */
    private record Stroke(
            PianoCombo.Move move, int index, long tick,
            Vec3 eye, Vec3 look, float yaw, float side,
            List<Vec3> struck, int[] notes) {}

    /**
     * Strokes in arrival order, oldest first. contact appends, and the cap always removes index 0.
     */
    private static final List<Stroke> STROKES = new ArrayList<>();

    private PianoComboFx() {}

    static void contact(Player player, PianoCombo.Move move, int index, long tick,
            List<Vec3> struck, int[] notes) {
        // +1 for a right arm and -1 otherwise; it mirrors the hand offset and the sideways arc.
        float hand = player.m_5737_() == HumanoidArm.RIGHT ? 1 : -1;
        // List.copyOf rejects a null list or null element, so struck must hold none; later changes
        // to the caller's list do not reach the record.
        STROKES.add(new Stroke(move, index, tick, player.m_146892_(), player.m_20154_(),
                player.m_146908_(), hand, List.copyOf(struck), notes));
        // At most 64 strokes; the 65th evicts the oldest even while it is still live.
        if (STROKES.size() > 64) STROKES.remove(0); // cap against a pathological flurry
    }

    @SubscribeEvent
    public static void loggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Records hold ticks of the world just left; clearing keeps them from being aged against
        // another world's clock.
        STROKES.clear();
    }

    /** Draws every live stroke relative to the camera with an open pen, dropping strokes that have
     * outlived their shape. */
    static void draw(PianoLight.Pen pen, Vec3 camera, float partialTick) {
        final Minecraft mc = Minecraft.m_91087_();
        // Nothing to draw without strokes, and no clock without a level.
        if (STROKES.isEmpty() || mc.f_91073_ == null) return;
        // Fractional tick time, so ages advance smoothly between ticks.
        final float now = mc.f_91073_.m_46467_() + partialTick;
        Iterator<Stroke> it = STROKES.iterator();
        while (it.hasNext()) {
            final Stroke stroke = it.next();
            final float age = now - stroke.tick;
            // Other strokes finish by age 22 (their notes fade out then); the cadence wave lasts
            // until age 23, so CADENCE gets the longer life.
            final float life = stroke.move == PianoCombo.Move.CADENCE ? 33f : 24f;
            // Removal goes through the iterator so the loop stays valid. Apart from the cap and
            // logout, strokes leave only here.
            if (age > life) { it.remove(); continue; }
            if (age < -1f) continue; // judged a whisker ahead of the frame; not on screen yet
            // From -1 to 0 the stroke is drawn as at age 0.
            final float grow = Math.max(0f, age);
            // Unknown shapes draw no stroke but still show their struck notes below.
            switch (stroke.move.contacts[stroke.index].shape()) {
                case LINE -> needle(pen, camera, stroke, grow);
                case ARC -> crescent(pen, camera, stroke, grow);
                case RING -> cadence(pen, camera, stroke, grow);
                default -> {}
            }
            // A note rising over every key the hit set ringing.
            for (Vec3 key : stroke.struck)
                note(pen, rel(key.m_82520_(0, .25 + .5 * Math.min(1, grow / 18f), 0), camera),
                        right(stroke), 4.5f, 1f - PianoInstrument.stage(grow, 8f, 18f));
        }
    }

    // ---- the stroke's anchor frame, rebuilt from the recorded yaw ----

    private static Vec3 forward(Stroke s) {
        // Yaw 0 gives (0,0,1); yaw 90 gives (-1,0,0).
        double yaw = Math.toRadians(s.yaw);
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    private static Vec3 rightOf(Stroke s) {
        // A quarter turn from forward: yaw 0 gives (-1,0,0), yaw 90 gives (0,0,-1).
        double yaw = Math.toRadians(s.yaw);
        return new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
    }

    private static Vector3f right(Stroke s) {
        var r = rightOf(s);
        return new Vector3f((float) r.f_82479_, 0, (float) r.f_82481_);
    }

    private static Vec3 hand(Stroke s) {
        // 0.32 toward the striking side, 0.35 ahead and 0.32 below the eye.
        return s.eye.m_82549_(rightOf(s).m_82490_(.32 * s.side)).m_82549_(forward(s).m_82490_(.35)).m_82520_(0, -.32, 0);
    }

    /**
     * Subtracting in double before narrowing keeps precision near the camera far from the origin.
     */
    private static Vector3f rel(Vec3 point, Vec3 camera) {
        return new Vector3f((float) (point.f_82479_ - camera.f_82479_), (float) (point.f_82480_ - camera.f_82480_),
                (float) (point.f_82481_ - camera.f_82481_));
    }

    /** LINE: a stiff ray from the hand that plants on the contact's reach. */
    private static void needle(PianoLight.Pen pen, Vec3 camera, Stroke stroke, float grow) {
        final PianoCombo.Contact contact = stroke.move.contacts[stroke.index];
        final float dwell = 1f;
        // With a one-tick dwell the ray reaches full length at age 1.
        final float growU = Mth.m_14036_(grow / dwell, 0f, 1f);
        // The line fades between age 1 and 7.
        final float lifeU = 1f - PianoInstrument.stage(grow, dwell, 7f);
        final Vec3 from = hand(stroke);
        // Measured from the recorded eye along the recorded look, not from the hand, so the tip
        // lands where the contact was judged.
        final Vec3 to = stroke.eye.m_82549_(stroke.look.m_82490_(contact.reach()));
        final Vec3 tip = from.m_82549_(to.m_82546_(from).m_82490_(growU));
        if (lifeU > 0f) {
            Vector3f a = rel(from, camera), b = rel(tip, camera);
            // a wide soft glow fading in from the hand, then a hot core
            pen.line(a, b, .05f, R, G, B, 0f, lifeU * .30f, false);
            pen.line(a, b, .016f, 1f, .98f, .92f, lifeU * .15f, lifeU, true);
        }
        // the touched key's note reports the strike for a little longer than its line lingers
        float noteAlpha = 1f - PianoInstrument.stage(grow, 10f, 22f);
        // The note rises 0.3 between age 2 and 22.
        note(pen, rel(to.m_82520_(0, .3 * PianoInstrument.stage(grow, 2f, 22f), 0), camera), right(stroke), 5f, noteAlpha);
    }

    /** ARC: a crescent swept from its start angle to its end angle; RISING sweeps upward. */
    private static void crescent(PianoLight.Pen pen, Vec3 camera, Stroke stroke, float grow) {
        final boolean rising = stroke.move == PianoCombo.Move.RISING;
        final float radius = rising ? 2.1f : 2.0f;
        // side mirrors the sweep: right arm 65 to -65, left arm -65 to 65.
        final float fromDeg = rising ? -55f : 65f * stroke.side;
        final float toDeg = rising ? 85f : -65f * stroke.side;
        final float dwell = 2f;
        final float grown = smooth(grow / dwell); // arc progress, eased so the tip travels along it
        // While grown is below .8 the tail stays at the start. At age 2 grown is 1 and span .2,
        // lighting .2..1; at age 7 span is .8, lighting .8..1.
        final float span = Math.max(0f, grown - .8f) + .6f * PianoInstrument.stage(grow, 2f, 7f); // the lit filament's tail, chasing the tip
        final float lifeU = 1f - PianoInstrument.stage(grow, 3f, 9f);
        final Vec3 at = stroke.eye.m_82520_(0, rising ? -.2 : -.3, 0)
                .m_82549_(forward(stroke).m_82490_(rising ? .2 : 0));
        final int steps = 28;
        Vector3f prevIn = null, prevOut = null;
        float prevU = 0f;
        for (int i = 0; i <= steps; i++) {
            float u = span + (grown - span) * i / steps; // only the span between tail and tip is lit
            float angle = Mth.m_14179_(u, fromDeg, toDeg) * 0.017453292f;
            float weight = (float) i / steps;
            float girth = .24f * Mth.m_14031_(weight * 3.1415927f); // the band is widest at the middle of the lit span
            Vec3 direction = rising
                    ? forward(stroke).m_82490_(Mth.m_14089_(angle)).m_82520_(0, Mth.m_14031_(angle), 0)
                    // the sideways sweep sinks a little as it swings across
                    : forward(stroke).m_82490_(Mth.m_14089_(angle)).m_82549_(rightOf(stroke).m_82490_(-Mth.m_14031_(angle)))
                    .m_82520_(0, -.12 * u, 0);
            Vector3f out = rel(at.m_82549_(direction.m_82490_(radius)), camera);
            Vector3f in = rel(at.m_82549_(direction.m_82490_(radius - girth)), camera);
            // The first sample has no predecessor, so 29 samples give 28 segments. Nothing is
            // drawn once lifeU reaches 0 at age 9.
            if (prevOut != null && lifeU > 0f) {
                // brightest at the leading end
                float a = prevU * prevU * lifeU, b = weight * weight * lifeU;
                pen.fade(prevIn, prevOut, out, in, R, G, B, a, b);
                // a hair-fine outer edge in hot white keeps the cut legible
                pen.line(prevOut, out, .012f, 1f, .98f, .92f, a * 1.2f, b * 1.2f, true);
            }
            prevOut = out;
            prevIn = in;
            prevU = weight;
        }
        // grown reaches 1 at age 2.
        if (grown >= 1f) {
            // once the arc completes, a note blossoms just beyond its end
            float toRad = toDeg * 0.017453292f;
            Vec3 far = at.m_82549_((rising
                    ? forward(stroke).m_82490_(Mth.m_14089_(toRad)).m_82520_(0, Mth.m_14031_(toRad), 0)
                    : forward(stroke).m_82490_(Mth.m_14089_(toRad)).m_82549_(rightOf(stroke).m_82490_(-Mth.m_14031_(toRad)))
                    .m_82520_(0, -.12, 0)).m_82490_(radius + .1));
            note(pen, rel(far.m_82520_(0, .3 * PianoInstrument.stage(grow, 2f, 22f), 0), camera), right(stroke), 5f,
                    1f - PianoInstrument.stage(grow, 10f, 22f));
        }
    }

    /** RING: a spreading ground ring, then the wave front carrying the struck notes. */
    private static void cadence(PianoLight.Pen pen, Vec3 camera, Stroke stroke, float grow) {
        final Vec3 fwd = forward(stroke);
        final Vec3 side = rightOf(stroke);
        // Ground level, 1.62 under the eye and 0.9 ahead.
        final Vec3 field = stroke.eye.m_82520_(0, -1.62, 0).m_82549_(fwd.m_82490_(.9));
        // The ring reaches 2.4 at age 5.
        final float radius = smooth(grow / 5f) * 2.4f;
        final float ring = 1f - PianoInstrument.stage(grow, 3f, 12f);
        if (ring > 0f) {
            final int segments = 48;
            Vector3f prev = null;
            // i runs up to segments so the last point repeats the first and the ring closes.
            for (int i = 0; i <= segments; i++) {
                float ang = 6.2831855f * i / segments;
                Vector3f p = rel(field.m_82520_(Mth.m_14089_(ang) * radius, .06, Mth.m_14031_(ang) * radius), camera);
                if (prev != null) pen.line(prev, p, .03f, R, G, B, .8f * ring, true);
                prev = p;
            }
        }
        // Three receding arcs follow the wave front, each drawn as five stacked bands, and fade out
        // once the hold has passed.
        final float travel = PianoCombo.waveFront(9f + grow);
        final float held = 18f;
        // Full until age 9, gone at age 23.
        float alpha = 1f - PianoInstrument.stage(9f + grow, held, held + 14f);
        if (alpha <= 0f) return;
        final float[] lag = {0f, .55f, 1.1f}, share = {1f, .35f, .12f};
        for (int layer = 0; layer < lag.length; layer++) {
            float radial = travel - lag[layer];
            // For layer 0 radial equals travel, so this also keeps travel above .3 before the
            // division below.
            if (radial < .3f) continue;
            // radial cancels: every layer spans waveHalf(travel)/travel to each side.
            final float half = PianoCombo.waveHalf(travel) * radial / travel / radial; // half the arc's angular span
            for (int band = 0; band < 5; band++) {
                // Bands at .35, .65, .95, 1.25 and 1.55 above ground.
                float rise = .35f + band * .3f;
                Vector3f prev = null;
                int n = 24;
                for (int index = 0; index <= n; index++) {
                    float theta = -half + 2 * half * index / n; // angle across the arc
                    Vector3f point = rel(field.m_82549_(fwd.m_82490_(Mth.m_14089_(theta) * radial))
                            .m_82549_(side.m_82490_(Mth.m_14031_(theta) * radial)).m_82520_(0, rise, 0), camera);
                    float edge = 1f - Math.abs(2f * index / n - 1f);
                    // min(1, edge*3) dims only the outer sixth at each end of the arc.
                    float fade = alpha * share[layer] * Math.min(1f, edge * 3f) * .85f;
                    if (prev != null) pen.line(prev, point, layer == 0 ? .022f : .016f, R, G, B, fade, layer == 0);
                    prev = point;
                }
            }
        }
        // The struck pitches ride the wave front as notes.
        int notes = stroke.notes.length;
        float horizon = PianoCombo.waveHalf(travel);
        for (int n = 0; n < notes; n++) {
            // the struck pitches spread across the front
            float azimuth = notes == 1 ? 0 : (-.55f + 1.1f * n / (notes - 1)) * horizon / travel;
            // higher pitches ride higher
            float height = .95f + Mth.m_14036_((PianoScroll.step(stroke.notes[n]) - PianoScroll.step(71)) * .15f, -.6f, .8f);
            Vec3 key = field
                    .m_82549_(fwd.m_82490_(Mth.m_14089_(azimuth) * travel))
                    .m_82549_(side.m_82490_(Mth.m_14031_(azimuth) * travel))
                    .m_82520_(0, height, 0);
            note(pen, rel(key, camera), right(stroke), 7f, alpha);
        }
    }

    /** A small note glyph, an oval head with a stem, facing along the stroke's right axis. */
    private static void note(PianoLight.Pen pen, Vector3f position, Vector3f right, float half, float alpha) {
        // A fully faded glyph is not drawn.
        if (alpha <= 0f) return;
        PianoLight.oval(pen, position, new Vector3f(position).add(new Vector3f(right).mul(.01f)),
                half, 1.2f, alpha);
        // All offsets scale with half, so the glyph keeps its proportions at any size.
        Vector3f base = new Vector3f(position).add(new Vector3f(right).mul(.021f * half * .92f)).add(0, .004f * half, 0);
        pen.line(base, new Vector3f(base).add(0, .075f * half, 0), .0035f * half, R, G, B, alpha, true);
    }

    private static float smooth(float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        // Clamped smoothstep with zero slope at both ends; .5 maps to .5.
        return t * t * (3f - 2f * t);
    }
}
