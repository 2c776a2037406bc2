/*
 * Turns the king boss's state into one Pose per render frame and then into humanoid model
 * rotations and weapon placement. A static initializer fills MOVES with Key arrays timed in ticks,
 * one array per RoyalDuelMove. sample(king, ...) picks, in a fixed priority order, among an arena
 * pose, dying, yielding, the intro kneel, a legion art, riding, a keyed move and the rest stance.
 * It keeps per-king State in a WeakHashMap and caches the result until beginFrame advances the
 * frame counter. keyed blends between keys using per-key easing and limited Hermite slopes, and
 * solve and applyTo turn the chosen Pose into arm, torso, leg and blade geometry.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingEncounterPhase;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.example.mymod.prototype.usurper.client.UsurperPrelude;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Hand-posed keyframe choreography for the king's Royal Duel moves, plus a small arm solve that maps
 * a pose onto the humanoid model and the held weapon.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class KingChoreo {
    /** Item geometry per weapon: direction (x,y) from the pommel toward the tip, pommel offset, blade length, perpendicular offset, visual scale, default grip and default off-hand grip. */
    public enum Weapon {
        /**
         * The constructor normalizes (dx, dy), so only its direction matters. AXE's (-1, 1)
         * becomes about (-0.707, 0.707), which points its blade the opposite way along x from
         * every other constant.
         */
        AXE(-1f, 1f, -0.597, 1.144, 0.021, 1.25f, 0.12f, 0.360f),
        GREATSWORD(1f, 1f, -0.646, 1.287, 0.019, 1.35f, 0.12f, 0.045f),
        SABRE(1f, 1f, -0.552, 1.149, 0.000, 1.15f, 0.10f, 0.030f),
        /**
         * HALBERD and RIDER_HALBERD differ only in scale (2.00 against 1.50). Every span, and so
         * every tip and mid offset that solve builds from the mounted variant, is three quarters
         * as long.
         */
        HALBERD(1f, 1f, -0.608, 1.160, 0.015, 2.00f, 0.26f, 0.520f),
        RIDER_HALBERD(1f, 1f, -0.608, 1.160, 0.015, 1.50f, 0.26f, 0.520f),
        /**
         * BOW's (0.58, 0.89) has a length of about 1.062, so its normalized axis is roughly
         * (0.546, 0.838). Weapon.of maps no item to BOW or RIDER_HALBERD.
         */
        BOW(0.58f, 0.89f, -0.522, 1.063, 0.005, 1.10f, 0.45f, 0.450f);

        /**
         * Unit blade direction in the item's x/y plane. itemPoint, axis and across are all derived
         * from it.
         */
        final float ax, ay;
        /**
         * pommel and length are in item units that span multiplies by scale and 16 to get model
         * pixels. perp moves points sideways off the blade axis.
         */
        final double pommel, length, perp;
        final float scale;
        /**
         * grip is the right hand's fraction whenever a Pose leaves slide negative: solve falls
         * back to it, and rest also uses it to size the low carry.
         */
        final float grip;
        final float off;

        Weapon(float dx, float dy, double pommel, double length, double perp, float scale, float grip, float off) {
            // Length of the raw direction. A constant with (0, 0) would divide by zero here, so
            // every constant needs a non-zero direction.
            float n = (float) Math.sqrt(dx * dx + dy * dy);
            this.ax = dx / n;
            this.ay = dy / n;
            this.pommel = pommel;
            this.length = length;
            this.perp = perp;
            this.scale = scale;
            this.grip = grip;
            this.off = off;
        }

        /** Model pixels between two grip fractions, scaled like the rendered blade. */
        float span(float a, float b) {
            // Example: GREATSWORD span(0.12, 1) = 0.88 × 1.287 × 1.35 × 16 ≈ 24.5 pixels. Passing
            // b < a gives a negative length, which points back toward the pommel.
            return (float) ((b - a) * length * scale * 16.0);
        }

        /** Item-local position of a fraction along the blade. */
        Vector3f itemPoint(float t) {
            // d runs from pommel at t = 0 to pommel + length at t = 1. The point then shifts by
            // perp along (ay, -ax). Example: SABRE at t = 0 has d = -0.552 and perp 0, which gives
            // about (-0.390, -0.390).
            double d = pommel + t * length;
            return new Vector3f((float) (ax * d + ay * perp), (float) (ay * d - ax * perp), 0f);
        }

        /** Item-local blade direction. */
        Vector3f axis() {
            return new Vector3f(ax, ay, 0f);
        }

        /** Item-local direction perpendicular to the blade. */
        Vector3f across() {
            // A quarter turn from axis() inside the item plane. Together with +Z it forms the
            // orthonormal item frame that weaponBasis inverts by transposing.
            return new Vector3f(ay, -ax, 0f);
        }
        /**
         * Checks the stack against four registered items in order and returns null for anything
         * else. sample(king, ...) then returns null, so that king gets no choreographed pose.
         */
        public static Weapon of(ItemStack stack) {
            if (stack.m_150930_(MyMod.VICTORY.get()))
                return GREATSWORD;
            if (stack.m_150930_(MyMod.MOON_RITE.get()))
                return SABRE;
            if (stack.m_150930_(MyMod.BLAZING_SUN.get()))
                return HALBERD;
            if (stack.m_150930_(MyMod.Ochokochi.get()))
                return AXE;
            return null;
        }
    }

    /**
     * One pose for the model: right-hand grip position ({@code x}/{@code y}/{@code z}) and blade
     * direction ({@code yaw}/{@code pitch}/{@code roll}, degrees).
     *
     * <p>{@code slide} is the right hand's fraction along the weapon and {@code off} the left hand's;
     * a negative value means unused. With a negative {@code off} the left hand goes to its own
     * {@code lx}/{@code ly}/{@code lz} point instead. {@code twist}/{@code lean} turn and tip the torso,
     * {@code stride}/{@code spread} set the legs and {@code nod} the head, all in degrees.
     */
    public record Pose(float x, float y, float z, float yaw, float pitch, float roll,
            float slide, float off, float lx, float ly, float lz, float twist, float lean,
            float stride, float spread, float nod) {
        /** Blend with another pose; an unused hand fraction switches over at the midpoint instead of blending. */
        Pose lerp(Pose b, float t) {
            // The off-hand fraction is decided case by case. If both sides are unused it stays -1.
            // If only one side is unused, the value jumps at t = 0.5: to b.off when this side was
            // unused, or to -1 when b's side is. Only two used fractions are blended. Example: off
            // -1 toward 0.34 gives -1 for t < 0.5 and 0.34 from then on.
            float offL = off < 0 && b.off < 0 ? -1 : off < 0 ? (t < .5f ? -1 : b.off) : b.off < 0 ? (t < .5f ? off : -1) : Mth.m_14179_(t, off, b.off);
            // All other channels are blended. slide switches at the midpoint when either side is
            // negative, so a -1 can carry across up to t = 0.5, or arrive from b after it.
            return new Pose(
                    Mth.m_14179_(t, x, b.x), Mth.m_14179_(t, y, b.y), Mth.m_14179_(t, z, b.z),
                    Mth.m_14179_(t, yaw, b.yaw), Mth.m_14179_(t, pitch, b.pitch), Mth.m_14179_(t, roll, b.roll),
                    slide < 0 && b.slide < 0 ? -1 : (slide < 0 || b.slide < 0) ? (t < .5f ? slide : b.slide) : Mth.m_14179_(t, slide, b.slide),
                    offL,
                    Mth.m_14179_(t, lx, b.lx), Mth.m_14179_(t, ly, b.ly), Mth.m_14179_(t, lz, b.lz),
                    Mth.m_14179_(t, twist, b.twist), Mth.m_14179_(t, lean, b.lean),
                    Mth.m_14179_(t, stride, b.stride), Mth.m_14179_(t, spread, b.spread), Mth.m_14179_(t, nod, b.nod));
        }

        /** Add recoil degrees to lean, twist and nod of a sampled pose. */
        public Pose recoil(float dLean, float dTwist, float dNod) {
            // Changes only torso and head angles. Recoil can therefore be layered onto any sampled
            // pose without moving the grip, blade or hand fractions that solve uses.
            return new Pose(x, y, z, yaw, pitch, roll, slide, off, lx, ly, lz,
                    twist + dTwist, lean + dLean, stride, spread, nod + dNod);
        }

        /**
         * grip, blade, hands, body, legs and nod each return a new Pose with one group of channels
         * replaced. Keys are written as a base pose followed by chained overrides.
         */
        Pose grip(float x, float y, float z) {
            return new Pose(x, y, z, yaw, pitch, roll, slide, off, lx, ly, lz, twist, lean, stride, spread, nod);
        }

        Pose blade(float yaw, float pitch, float roll) {
            return new Pose(x, y, z, yaw, pitch, roll, slide, off, lx, ly, lz, twist, lean, stride, spread, nod);
        }

        Pose hands(float slide, float off) {
            return new Pose(x, y, z, yaw, pitch, roll, slide, off, lx, ly, lz, twist, lean, stride, spread, nod);
        }

        /**
         * Unlike the other builders, this also sets off to -1, because solve only uses the
         * lx/ly/lz point while the off-hand fraction is negative. A later hands(...) call with a
         * non-negative off switches the point back off.
         */
        Pose left(float lx, float ly, float lz) {
            return new Pose(x, y, z, yaw, pitch, roll, slide, -1, lx, ly, lz, twist, lean, stride, spread, nod);
        }

        Pose body(float twist, float lean) {
            return new Pose(x, y, z, yaw, pitch, roll, slide, off, lx, ly, lz, twist, lean, stride, spread, nod);
        }

        Pose legs(float stride, float spread) {
            return new Pose(x, y, z, yaw, pitch, roll, slide, off, lx, ly, lz, twist, lean, stride, spread, nod);
        }

        Pose nod(float nod) {
            return new Pose(x, y, z, yaw, pitch, roll, slide, off, lx, ly, lz, twist, lean, stride, spread, nod);
        }
    }

    /**
     * A pose on the default footing: both hand fractions unused, the left hand at its rest point,
     * no torso twist or lean, legs spread 7 degrees.
     */
    static Pose p(float x, float y, float z, float yaw, float pitch, float roll) {
        // slide -1 makes solve fall back to the weapon's own grip fraction. off -1 sends the left
        // hand to (-6.5, -12, 1.5), the same rest point that rest() and the halberd stance use.
        return new Pose(x, y, z, yaw, pitch, roll, -1, -1, -6.5f, -12f, 1.5f, 0, 0, 0, 7f, 0);
    }

    /** Easing used on the way into a key. */
    enum Ease {
        /**
         * In keyed, a SMOOTH key gets Hermite slopes from SMOOTH neighbours. OUT, IN and LINEAR
         * keys blend straight from the previous key through ease. No builder here makes LINEAR
         * keys.
         */
        SMOOTH, OUT, IN, LINEAR
    }

    /**
     * t is the move time in ticks at which pose is reached exactly. keyed's segment search needs
     * each array to be non-empty and ascending in t.
     */
    record Key(float t, Pose pose, Ease ease) {
    }

    /**
     * k, out and in differ only in the Ease stored on the key, which shapes the approach into that
     * key from the previous one.
     */
    static Key k(float t, Pose pose) {
        return new Key(t, pose, Ease.SMOOTH);
    }

    static Key out(float t, Pose pose) {
        return new Key(t, pose, Ease.OUT);
    }

    static Key in(float t, Pose pose) {
        return new Key(t, pose, Ease.IN);
    }

    /** The point of a cut where the wind-up hands over to the release. */
    static Pose strike(Pose a, Pose b) {
        // Sits 61.5% of the way from the wind-up to the release. Moves key it with IN just before
        // an OUT release key: in AXE the IN key at 18 holds strike(...) and the OUT key at 20.5
        // holds axeCutLeft.
        return a.lerp(b, 0.615f);
    }

    /** The point of a thrust where the wind-up hands over to the release. */
    static Pose thrust(Pose a, Pose b) {
        // Like strike, but at 73%. It is used before the lunge and spear releases, so more of the
        // travel lands in the slow IN approach.
        return a.lerp(b, 0.730f);
    }

    /** Authored move sequences, keyed in ticks. */
    private static final Map<RoyalDuelMove, Key[]> MOVES = new EnumMap<>(RoyalDuelMove.class);

    /**
     * The MOON poses are fields rather than locals. The MOON sequence chains them as draw, tense,
     * three alternating cuts and an end pose.
     */
    static final Pose MOON_DRAW = p(7f, -4f, -4f, 170f, 10f, 50f).left(-3f, -6f, 8f)
            .body(-45f, 6f).legs(14f, 14f);
    static final Pose MOON_TENSE = MOON_DRAW.body(-52f, 8f);
    static final Pose[] MOON_CUTS = {
            p(-6f, -5f, 7f, -90f, 0f, 50f).left(-7f, -8f, -2f).body(40f, 12f).legs(20f, 14f),
            p(8f, -3f, 6f, 95f, 10f, 50f).left(-5f, -6f, 6f).body(-35f, 10f).legs(18f, 14f),
            p(-5f, -2f, 8f, -80f, 20f, 50f).left(-7f, -8f, -2f).body(38f, 12f).legs(20f, 14f) };
    /**
     * The end pose has no body twist left over and its blade is pitched down (-30). It is the last
     * MOON key, so keyed leaves from it toward rest.
     */
    static final Pose MOON_END = p(6f, -8f, 4f, 160f, -30f, 0f).body(-10f, 2f).legs(10f, 10f);

    /** Off-hand fraction for the two-handed greatsword grip. */
    private static final float GREATSWORD_OFF = 0.035f;

    static {
        // Axe poses.
        Pose axeGuard = p(6f, -8f, 6f, 25f, 40f, 0f).left(-4.5f, -8f, 7f).legs(12f, 9f);
        // Wind-up on the right: the blade yaw of 150 points backward, the torso is twisted -40,
        // and the left hand sits at its own point near the chest.
        Pose axeCock = p(9f, 1f, -4f, 150f, 30f, 50f).body(-40f, -4f).left(-3f, -4f, 8f)
                .legs(6f, 11f);
        Pose axeCutLeft = p(-3f, -10f, 9f, -60f, -25f, 50f).body(32f, 14f).left(-7f, -10f, -3f)
                .legs(22f, 12f);
        Pose axeFollowLeft = p(-5f, -10f, 5f, -120f, -20f, 50f).body(42f, 6f).left(-7f, -8f, -3f)
                .legs(14f, 12f);
        Pose axeCutRight = p(9f, -2f, 5f, 95f, 28f, 50f).body(-32f, 4f).left(-5f, -7f, 6f)
                .legs(8f, 12f);
        Pose axeRaise = p(2f, 9f, -1f, 180f, 55f, 0f).hands(-1f, 0.34f).body(0f, -10f).legs(10f, 11f)
                .nod(-10f);
        Pose axeOverhead = p(1f, 11f, -3f, 180f, 70f, 0f).hands(-1f, 0.34f).body(0f, -14f)
                .legs(10f, 12f).nod(-14f);
        Pose axeSlam = p(0f, -12f, 10f, 0f, -55f, 0f).hands(-1f, 0.34f).body(0f, 28f).legs(24f, 15f)
                .nod(6f);
        // The BEACON variants reuse the plain axe poses but with lower grips, wider blade yaws and
        // more lean, so the slash reads heavier than AXE.
        Pose beaconCock = axeCock.grip(9f, -12f, -6f).blade(160f, 20f, 50f).body(-34f, 20f).legs(24f, 20f)
                .nod(6f);
        Pose beaconCutLeft = axeCutLeft.grip(-5f, -11f, 6f).blade(-82f, -30f, 50f).body(42f, 17f);
        Pose beaconCutRight = axeCutRight.grip(11f, -4f, 2f).blade(118f, 22f, 50f).body(-42f, 6f);
        Pose beaconSlam = axeSlam.grip(0f, -14f, 11f).blade(0f, -64f, 0f).body(0f, 32f).legs(26f, 16f)
                .nod(8f);
        // Four cuts, alternating left and right at 4-tick spacing. Each runs IN to the plain axe
        // cut, OUT to the beacon variant 1.2 ticks later, then a smooth follow-through. Then come
        // a raise and an overhead, a slam held from 36 to 65 with small lean swings, a lift at 69,
        // a shoulder at 72 and guard at 76.
        MOVES.put(RoyalDuelMove.BEACON_SLASH, new Key[] {
                k(4f, beaconCock),
                k(8f, beaconCock.grip(8f, -12f, -5f).body(-37f, 21f)),
                k(12f, beaconCock.grip(7f, -12f, -3f).body(-42f, 23f)),
                in(16f, axeCutLeft), out(17.2f, beaconCutLeft), k(18.4f, axeFollowLeft),
                in(20f, axeCutRight), out(21.2f, beaconCutRight), k(22.4f, axeCock),
                in(24f, axeCutLeft), out(25.2f, beaconCutLeft), k(26.4f, axeFollowLeft),
                in(28f, axeCutRight), out(29.2f, beaconCutRight),
                k(31.5f, axeRaise), k(33.5f, axeOverhead), k(34.6f, axeOverhead.body(0f, -17f).nod(-17f)),
                in(36f, beaconSlam),
                k(38f, beaconSlam.grip(0f, -15f, 11f).body(0f, 36f)), k(46f, beaconSlam.body(0f, 33f)),
                k(52f, beaconSlam.grip(0f, -15f, 11f).body(0f, 37f)), k(58f, beaconSlam.body(0f, 34f)),
                k(62f, beaconSlam.grip(0f, -11f, 9f).blade(0f, -58f, 0f).body(0f, 20f).nod(0f)),
                k(65f, beaconSlam.body(0f, 31f)),
                in(69f, p(3f, -4f, 9f, 0f, -20f, 0f).hands(-1f, 0.34f).body(-6f, 14f).legs(20f, 14f)),
                out(72f, p(4f, 4f, 5f, 10f, 45f, 0f).hands(-1f, 0.34f).body(-10f, 0f).legs(14f, 12f)),
                k(76f, axeGuard) });

        // The sky poses hold both hands on the haft (slide -1, off 0.34) for the whole jump, so
        // the left hand stays on the weapon.
        Pose skyCrouch = p(6f, -11f, -5f, 170f, -25f, 0f).hands(-1f, 0.34f).body(-22f, 16f)
                .legs(14f, 19f).nod(4f);
        Pose skyLift = p(7f, 3f, -3f, 175f, 35f, 0f).hands(-1f, 0.34f).body(-10f, -2f)
                .legs(14f, 16f).nod(-6f);
        Pose skyHigh = p(0.5f, 13.5f, -0.5f, 180f, 86f, 0f).hands(-1f, 0.34f).body(0f, -12f)
                .legs(16f, 16f).nod(-24f);
        // skyHover differs from skyHigh by 1.2 pixels of grip height plus small lean and leg
        // changes. SKYFALL alternates the two from 15 to 32 as an airborne bob.
        Pose skyHover = skyHigh.grip(0.5f, 12.3f, -0.5f).body(0f, -9f).legs(18f, 17f).nod(-20f);
        Pose skyWindup = p(1f, 11.5f, -5f, 180f, 64f, 0f).hands(-1f, 0.34f).body(0f, -21f)
                .legs(19f, 16f).nod(-16f);
        Pose skySlam = axeSlam.grip(0f, -14f, 11f).blade(0f, -68f, 0f).body(0f, 34f).legs(28f, 17f)
                .nod(8f);
        Pose skyPry = skySlam.grip(0f, -11f, 9f).blade(0f, -60f, 0f).body(0f, 20f).legs(24f, 16f)
                .nod(0f);
        Pose axeLift = p(3f, -4f, 9f, 0f, -20f, 0f).hands(-1f, 0.34f).body(-6f, 14f).legs(20f, 14f);
        Pose axeShoulder = p(4f, 4f, 5f, 10f, 45f, 0f).hands(-1f, 0.34f).body(-10f, 0f).legs(14f, 12f);
        // Timeline: crouch 5, lift 10, peak reached with OUT at 15, four hover/high swaps, wind-up
        // at 37–38.5, IN slam at 40, held and pried until 63, lift and shoulder at 67/70, guard at
        // 80.
        MOVES.put(RoyalDuelMove.SKYFALL, new Key[] {
                k(5f, skyCrouch), k(10f, skyLift), out(15f, skyHigh), k(18f, skyHover), k(22f, skyHigh),
                k(26f, skyHover), k(29f, skyHigh), k(32f, skyHover.body(0f, -8f)), k(37f, skyWindup),
                k(38.5f, skyWindup.body(0f, -22f).nod(-17f)), in(40f, skySlam),
                k(43f, skySlam.grip(0f, -15f, 11f).body(0f, 37f)), k(56f, skySlam.body(0f, 35f)),
                k(60f, skyPry), k(63f, skySlam.body(0f, 31f)), in(67f, axeLift), out(70f, axeShoulder),
                k(80f, axeGuard) });

        // axeHeave is the axe wind-up loaded further: the grip is higher, the blade is more
        // vertical (pitch 38) and the twist is -48.
        Pose axeHeave = axeCock.grip(9f, 3f, -5f).blade(165f, 38f, 50f).body(-48f, -5f);
        Pose axeTurn = axeFollowLeft.body(46f, 7f);
        // Two cuts, each approached through strike(...) with IN and released with OUT, then an
        // overhead slam at 54 and guard at 76.
        MOVES.put(RoyalDuelMove.AXE, new Key[] {
                k(4f, axeCock), k(11f, axeHeave), k(14f, axeHeave.body(-52f, -6f)),
                in(18f, strike(axeHeave.body(-52f, -6f), axeCutLeft)), out(20.5f, axeCutLeft), k(23f, axeTurn),
                in(28f, strike(axeTurn, axeCutRight)), out(30.5f, axeCutRight), k(33f, axeCutRight.body(-34f, 3f)),
                k(38f, axeRaise), k(43f, axeOverhead), k(48f, axeOverhead.body(0f, -16f).nod(-17f)), in(54f, axeSlam),
                k(57f, axeSlam.body(0f, 31f).legs(27f, 16f)),
                k(65f, axeSlam.body(0f, 28f).legs(25f, 16f)), k(76f, axeGuard) });
        // Shares AXE's keys up to 30.5, then skips the slam. It steps back (stride -12) at 34 and
        // settles into guard by 52.
        MOVES.put(RoyalDuelMove.AXE_PURSUIT, new Key[] {
                k(4f, axeCock), k(11f, axeHeave), k(14f, axeHeave.body(-52f, -6f)),
                in(18f, strike(axeHeave.body(-52f, -6f), axeCutLeft)), out(20.5f, axeCutLeft), k(23f, axeTurn),
                in(28f, strike(axeTurn, axeCutRight)), out(30.5f, axeCutRight),
                k(34f, axeGuard.grip(6f, -6f, 7f).body(-14f, -6f).legs(-12f, 15f)),
                k(40f, axeGuard.body(0f, 4f).legs(6f, 11f)), k(52f, axeGuard) });

        // breakerLow/High form an upward cut from low right to high centre. It is followed by an
        // overhead whose blade pitch rises from 80 to 82 before the slam at 42.
        Pose breakerLow = p(6f, -13f, 3f, 40f, -45f, 0f).hands(-1f, 0.34f).body(-20f, 12f)
                .legs(12f, 16f);
        Pose breakerHigh = p(3f, 5f, 6f, 10f, 75f, 0f).hands(-1f, 0.34f).body(5f, -8f).legs(16f, 12f);
        MOVES.put(RoyalDuelMove.AXE_BREAKER, new Key[] {
                k(8f, breakerLow), k(16f, breakerLow.body(-26f, 17f)),
                in(20f, strike(breakerLow.body(-26f, 17f), breakerHigh)), out(22.5f, breakerHigh),
                k(28f, axeRaise.body(0f, -14f)),
                k(34f, axeOverhead.grip(1f, 12f, -4f).blade(180f, 80f, 0f).body(0f, -16f)),
                k(38f, axeOverhead.grip(1f, 12.5f, -4.5f).blade(180f, 82f, 0f).body(0f, -17f)),
                in(42f, axeSlam.grip(0f, -13f, 11f).blade(0f, -65f, 0f).body(0f, 32f).legs(26f, 16f)),
                k(46f, axeSlam.body(0f, 31f).legs(26f, 16f)), k(52f, axeSlam.body(0f, 28f)), k(60f, axeGuard) });

        Pose leapCrouch = p(7f, -6f, -3f, 150f, 45f, 0f).hands(-1f, 0.34f).body(-10f, 20f)
                .legs(10f, 22f);
        // A short jump: crouch, raise with the legs together, overhead with a negative stride, IN
        // slam at 22, guard at 32.
        MOVES.put(RoyalDuelMove.LEAP, new Key[] {
                k(6f, leapCrouch), k(10f, axeRaise.legs(0f, 6f).body(0f, -6f)),
                k(17f, axeOverhead.legs(-4f, 8f)),
                in(22f, axeSlam.grip(0f, -13f, 11f).blade(0f, -60f, 0f).body(0f, 30f).legs(18f, 20f)),
                k(27f, axeSlam.body(0f, 26f)), k(32f, axeGuard) });

        // Built in a list because the stomp keys are generated in loops. The list's order is its
        // time order, which keyed depends on.
        List<Key> stomp = new ArrayList<>();
        Pose stompRaise = p(2f, 9f, -1f, 180f, 60f, 0f).hands(-1f, 0.34f).body(0f, -10f).legs(8f, 18f)
                .nod(-14f);
        Pose stompHigh = p(1f, 11f, -3f, 180f, 74f, 0f).hands(-1f, 0.34f).body(0f, -15f)
                .legs(8f, 19f).nod(-22f);
        // Two raise/settle pairs (10/12.5 and 20/22.5) lift the axe in steps before the plant at
        // 33.
        stomp.add(k(10f, stompRaise));
        stomp.add(k(12.5f, stompRaise.grip(2f, 8f, 0f).body(0f, -6f).legs(8f, 21f)));
        stomp.add(k(20f, stompHigh));
        stomp.add(k(22.5f, stompHigh.grip(1f, 10f, -2f).body(0f, -10f).legs(8f, 21f)));
        stomp.add(k(28f, stompHigh.body(0f, -17f).nod(-24f)));
        Pose stompPlant = p(4f, -5f, 7f, -35f, 28f, 0f).hands(-1f, 0.34f).body(-6f, 26f)
                .legs(20f, 10f).nod(2f);
        // OUT makes the plant arrive fast and settle. The first looped key at 35 follows it, so
        // the times keep ascending.
        stomp.add(out(33f, stompPlant));
        // Alternating stomps every 10 ticks, leading leg flipping each time.
        for (int t = 40, n = 0; t <= 150; t += 10, n++) {
            // n = 0 gives side +1 and n = 1 gives -1, flipping the lead leg and torso twist. t
            // runs 40, 50 … 150, which makes 12 stomps, each with a recovery key at t − 5 and an
            // IN impact at t.
            float side = (n & 1) == 0 ? 1f : -1f;
            stomp.add(k(t - 5,
                    stompPlant.grip(4f, -3.5f, 7f).blade(-35f, 34f, 0f).body(0f, 20f).legs(0f, 6f)));
            stomp.add(in(t,
                    stompPlant.grip(4f, -6.5f, 7.5f).blade(-35f, 18f, 0f).body(-7f * side, 31f)
                            .legs(26f * side, 10f).nod(5f)));
        }
        // Held pose for the fast stomps: a high grip with an explicit left-hand point, so the
        // off-hand fraction is unused (-1).
        Pose stompHold = p(6f, 10f, 0f, 170f, 55f, 0f).left(-7f, -11f, 3f).body(0f, 4f)
                .legs(0f, 14f).nod(-18f);
        // Faster stomps every 5 ticks with the axe held high.
        for (int t = 155, n = 0; t <= 200; t += 5, n++) {
            // t runs 155 … 200 in steps of 5, which makes 10 stomps with keys at t − 2.5 and t.
            // The first key at 152.5 follows the last slow stomp at 150.
            float side = (n & 1) == 0 ? 1f : -1f;
            stomp.add(k(t - 2.5f, stompHold.grip(6f, 11f, -1f).legs(0f, 12f).body(0f, 2f)));
            stomp.add(in(t, stompHold.grip(6f, 9f, 0.5f).legs(16f * side, 15f).body(-5f * side, 9f)));
        }
        // After the last fast stomp at 200, the axe goes overhead at 205 and slams with IN at 210,
        // which is the final key.
        stomp.add(k(205f, axeOverhead.legs(14f, 15f).nod(-20f)));
        stomp.add(in(210f,
                axeSlam.grip(0f, -13f, 11f).blade(0f, -62f, 0f).body(0f, 32f).legs(26f, 17f)));
        // The zero-length array only gives toArray the element type. The result holds the keys in
        // insertion order.
        MOVES.put(RoyalDuelMove.WAR_STOMP, stomp.toArray(new Key[0]));

        // Greatsword poses.
        Pose swordGuard = p(2f, -7f, 6f, 5f, 50f, 0f).hands(-1f, GREATSWORD_OFF).legs(10f, 9f);
        // Every greatsword pose uses hands(-1, GREATSWORD_OFF). The right hand keeps the weapon's
        // grip (0.12) and the left sits at 0.035, just below it, for a two-handed hold.
        Pose swordCock = p(8f, -5f, -1f, 140f, 12f, 50f).hands(-1f, GREATSWORD_OFF).body(-45f, -2f)
                .legs(8f, 12f);
        Pose swordCutLeft = p(-6f, -7f, 7f, -95f, -4f, 50f).hands(-1f, GREATSWORD_OFF).body(38f, 10f)
                .legs(20f, 12f);
        Pose swordFollowLeft = p(-7f, -6f, 3f, -150f, 10f, 50f).hands(-1f, GREATSWORD_OFF).body(48f, 4f)
                .legs(14f, 12f);
        Pose swordCutRight = p(8f, -7f, 5f, 100f, -2f, 50f).hands(-1f, GREATSWORD_OFF).body(-38f, 8f)
                .legs(14f, 12f);
        Pose swordRaise = p(1f, 9f, 0f, 180f, 60f, 0f).hands(-1f, GREATSWORD_OFF).body(0f, -8f).legs(10f, 11f)
                .nod(-10f);
        Pose swordOverhead = p(1f, 11f, -2f, 180f, 75f, 0f).hands(-1f, GREATSWORD_OFF).body(0f, -12f)
                .legs(10f, 12f).nod(-14f);
        Pose swordSlam = p(0f, -10f, 10f, 0f, -35f, 0f).hands(-1f, GREATSWORD_OFF).body(0f, 24f)
                .legs(22f, 14f).nod(4f);
        // A plain overhead: guard 4, raise 10, overhead 15, a deeper lean at 16.5, IN slam at 20,
        // held to 36, guard at 62.
        MOVES.put(RoyalDuelMove.THRONE_SHADOW, new Key[] {
                k(4f, swordGuard), k(10f, swordRaise), k(15f, swordOverhead),
                k(16.5f, swordOverhead.grip(1f, 12f, -2f).body(0f, -15f).nod(-17f)), in(20f, swordSlam),
                k(24f, swordSlam.body(0f, 28f)), k(36f, swordSlam.body(0f, 26f)), k(62f, swordGuard) });
        Pose swordHeave = swordCock.blade(150f, 12f, 50f).body(-52f, -3f);
        Pose swordTurn = swordFollowLeft.body(52f, 5f);
        // swordLoad pulls the grip back and twists the torso to -62 so the following strike(...)
        // starts from a full wind-up.
        Pose swordLoad = swordHeave.grip(9f, -5f, -3f).blade(156f, 12f, 50f).body(-62f, -5f).legs(12f, 15f);
        Pose swordReachLeft = swordCutLeft.grip(-8f, -8f, 4f).blade(-118f, -6f, 50f).body(50f, 12f).legs(22f, 13f);
        Pose swordReachRight = swordCutRight.grip(10f, -8f, 2f).blade(124f, -4f, 50f).body(-50f, 10f).legs(18f, 13f);
        // Two cuts, each with an IN contact pose and an OUT reach pose, then an overhead slam at
        // 46 and guard at 66.
        MOVES.put(RoyalDuelMove.SWORD, new Key[] {
                k(3f, swordCock), k(8f, swordHeave), k(11f, swordLoad), in(14f, strike(swordLoad, swordCutLeft)),
                out(16.5f, swordReachLeft), k(20f, swordTurn), in(24f, strike(swordTurn, swordCutRight)),
                out(26.5f, swordReachRight),
                k(29.5f, swordReachRight.body(-44f, 8f)), k(34f, swordRaise), k(38f, swordOverhead),
                k(42f, swordOverhead.body(0f, -15f).nod(-17f)), in(46f, swordSlam),
                k(49f, swordSlam.body(0f, 29f).legs(26f, 15f)),
                k(56f, swordSlam.body(0f, 26f).legs(24f, 15f)), k(66f, swordGuard) });

        // The lunge draws the sword back level (pitch 5) with a negative stride. lungeReach then
        // drives the grip to z 12 with stride 30.
        Pose lungeDraw = p(5f, -8f, -4f, 0f, 5f, 0f).hands(-1f, GREATSWORD_OFF).body(-30f, -4f)
                .legs(-6f, 12f);
        Pose lungeReach = p(1f, -5f, 12f, 0f, 2f, 0f).hands(-1f, GREATSWORD_OFF).body(18f, 18f).legs(30f, 10f);
        Pose lungeLoad = lungeDraw.grip(5f, -8f, -6f).body(-36f, -5f);
        // A thrust (thrust(...) at 16, reach at 17.5), then a left cut approached through
        // strike(...) at 26, then guard at 44.
        MOVES.put(RoyalDuelMove.SWORD_LUNGE, new Key[] {
                k(6f, lungeDraw), k(12f, lungeLoad), in(16f, thrust(lungeLoad, lungeReach)), out(17.5f, lungeReach),
                k(22f, swordCock.body(-49f, -3f)), in(26f, strike(swordCock.body(-49f, -3f), swordCutLeft)),
                out(28.5f, swordCutLeft), k(31f, swordCutLeft.body(38f, 9f)), k(44f, swordGuard) });

        p(1f, 11f, 2f, 0f, 90f, 0f).hands(-1f, GREATSWORD_OFF).body(0f, -4f).legs(6f, 10f).nod(-20f);
        // victoryPlant holds the greatsword point-down (pitch 86). victoryPress lowers the grip by
        // 1.5 pixels and deepens the lean.
        Pose victoryPlant = p(0f, -3f, 7f, 0f, 86f, 0f).hands(-1f, GREATSWORD_OFF).body(0f, -3f).legs(14f, 12f)
                .nod(-6f);
        Pose victoryPress = victoryPlant.grip(0f, -1.5f, 7.5f).body(0f, -5f).legs(16f, 13f);
        // The planted sword presses down once per victory tier.
        MOVES.put(RoyalDuelMove.VICTORY, new Key[] {
                k(6f, swordCock.body(-30f, -2f)), k(10f, swordCock.body(-50f, -3f).legs(6f, 12f)),
                k(14f, swordCock.body(-54f, -4f).legs(6f, 12f)),
                in(18f, swordCock.body(-54f, -4f).legs(6f, 12f)
                        .lerp(swordCutLeft.body(36f, 10f).legs(18f, 12f), 0.66f)),
                out(21f, swordCutLeft.grip(-7f, -6f, 6f).blade(-112f, 2f, 50f).body(44f, 9f).legs(20f, 12f)),
                k(23.5f, swordCutLeft.grip(-3f, -4f, 7f).blade(-55f, 48f, 25f).body(20f, 3f).legs(16f, 12f)),
                k(26, victoryPlant), k(RoyalDuelMove.victoryTierTick(1), victoryPlant),
                out(RoyalDuelMove.victoryTierTick(1) + 1, victoryPress), k(RoyalDuelMove.victoryTierTick(1) + 4, victoryPlant),
                k(RoyalDuelMove.victoryTierTick(2), victoryPlant), out(RoyalDuelMove.victoryTierTick(2) + 1, victoryPress),
                k(RoyalDuelMove.victoryTierTick(2) + 4, victoryPlant), k(RoyalDuelMove.victoryTierTick(3), victoryPlant),
                out(RoyalDuelMove.victoryTierTick(3) + 1, victoryPress), k(RoyalDuelMove.victoryTierTick(3) + 4, victoryPlant),
                k(RoyalDuelMove.victoryTierTick(4), victoryPlant), out(RoyalDuelMove.victoryTierTick(4) + 1, victoryPress),
                k(66f, victoryPress),
                out(70f, swordOverhead.grip(1f, 12f, -2f).blade(180f, 80f, 0f).body(0f, -10f)),
                in(72f, swordSlam.grip(0f, -11f, 11f).blade(0f, -30f, 0f).body(0f, 26f).legs(26f, 16f)),
                k(80f, swordSlam.body(0f, 23f)), k(RoyalDuelMove.VICTORY.duration, swordGuard) });

        // Each cut uses an IN key at the midpoint between poses and an OUT key at the cut 1.5
        // ticks later. The first cut is approached at 0.73 from MOON_TENSE instead of 0.5.
        MOVES.put(RoyalDuelMove.MOON, new Key[] {
                k(12f, MOON_DRAW), k(27f, MOON_TENSE), in(31f, MOON_TENSE.lerp(MOON_CUTS[0], 0.73f)),
                out(32.5f, MOON_CUTS[0]), in(34f, MOON_CUTS[0].lerp(MOON_CUTS[1], 0.5f)), out(35.5f, MOON_CUTS[1]),
                in(37f, MOON_CUTS[1].lerp(MOON_CUTS[2], 0.5f)), out(38.5f, MOON_CUTS[2]), k(42f, MOON_END) });

        // Halberd poses.
        Pose spearGuard = p(6f, -8f, 2f, 8f, 25f, 0f).hands(0.3f, 0.55f).legs(12f, 10f);
        // All halberd poses set both fractions (slide 0.3, off about 0.5), so both hands ride the
        // shaft and solve places the left hand on the blade line.
        Pose spearReach = p(2f, -5f, 10f, 0f, 2f, 0f).hands(0.3f, 0.5f).body(20f, 16f).legs(28f, 10f);
        Pose spearLoad = p(6f, -7f, -9f, 2f, 6f, 0f).hands(0.3f, 0.5f).body(-42f, -3f).legs(-4f, 12f);
        Pose spearCock = p(8f, -4f, -2f, 150f, 10f, 50f).hands(0.3f, 0.5f).body(-48f, 0f)
                .legs(10f, 12f);
        Pose spearSweep = p(-5f, -7f, 7f, -100f, -5f, 50f).hands(0.3f, 0.5f).body(40f, 10f)
                .legs(18f, 12f);
        // The thrust is loaded in three steps that push the grip back from z -6 to -9. It is
        // released through thrust(...), followed by a sweeping cut through strike(...), then guard
        // at 50.
        MOVES.put(RoyalDuelMove.SPEAR_DRIVE, new Key[] {
                k(8f, p(6f, -7f, -6f, 2f, 6f, 0f).hands(0.3f, 0.5f).body(-35f, -2f).legs(-4f, 12f)),
                k(13f, p(6f, -7f, -8f, 2f, 6f, 0f).hands(0.3f, 0.5f).body(-40f, -3f).legs(-4f, 12f)),
                k(16f, spearLoad), in(20f, thrust(spearLoad, spearReach)), out(21.5f, spearReach),
                k(24f, spearReach.body(10f, 10f)), k(27f, spearCock.body(-52f, 0f)),
                in(31f, strike(spearCock.body(-52f, 0f), spearSweep)), out(33.5f, spearSweep),
                k(36f, spearSweep.body(40f, 10f)), k(50f, spearGuard) });
        // Ends on the landing pose at 40 with no guard key. keyed holds it until the move's
        // duration, then blends to rest over 8 ticks.
        MOVES.put(RoyalDuelMove.HEAVY_LEAP, new Key[] {
                k(16f, p(7f, -6f, -3f, 150f, 40f, 0f).hands(0.3f, 0.55f).body(-10f, 20f).legs(10f, 22f)),
                k(22f, p(2f, 9f, -1f, 180f, 55f, 0f).hands(0.3f, 0.55f).body(0f, -8f).legs(0f, 6f)
                        .nod(-10f)),
                k(31f, p(1f, 11f, -3f, 180f, 72f, 0f).hands(0.3f, 0.55f).body(0f, -14f).legs(-4f, 8f)
                        .nod(-14f)),
                in(38f, p(0f, -12f, 11f, 0f, -55f, 0f).hands(0.3f, 0.55f).body(0f, 30f).legs(20f, 20f)),
                k(40f, p(0f, -12f, 11f, 0f, -55f, 0f).hands(0.3f, 0.55f).body(0f, 28f).legs(20f, 20f)) });
    }

    /**
     * Returns the live map, so callers can read it but must not change it while sampling.
     */
    static Map<RoyalDuelMove, Key[]> moves() {
        return MOVES;
    }

    /**
     * Moves outside MOVES make sample(state, ...) return null and clear state.last.
     */
    public static boolean handles(RoyalDuelMove move) {
        return MOVES.containsKey(move);
    }

    // ------------------------------------------------------------------
    // Rest stance.
    // ------------------------------------------------------------------
    /**
     * Standing pose for a guard level in 0..1 (0 = relaxed carry, 1 = full guard), with breathing
     * driven by {@code moveTime} and torso sway and left-arm swing driven by {@code walk}.
     */
    static Pose rest(Weapon w, float guard, float walk, float moveTime) {
        // The breath amplitude is scaled by (1 − guard), so it is full when relaxed and gone at
        // guard 1. moveTime × 0.06 sets its pace.
        float breath = Mth.m_14031_(moveTime * 0.06f) * 0.35f * (1f - guard);
        float gait = walk * 0.6662f;
        // track and bob scale with guard. With no guard, walking neither sways the left hand nor
        // bobs the body.
        float track = Mth.m_14089_(gait) * guard;
        float bob = -Math.abs(Mth.m_14089_(gait)) * 0.45f * guard;
        Pose idle, axeWield;
        // Every weapon except HALBERD, RIDER_HALBERD included, takes the carry/raise/rail branch.
        if (w != Weapon.HALBERD) {
            // Low carry up to 0.3 guard, then raised, then onto the grip rail by 0.6.
            float half = Math.max(0.01f, w.grip - 0.08f);
            // The low carry lifts the hand by span(grip, 1) so the pointed-down tip sits near y
            // −24.5. For GREATSWORD that gives y ≈ −24 + 24.5 − 0.5 = 0 plus breath. half puts the
            // left hand 0.08 below the grip, but at no less than 0.01.
            Pose low = p(0.6f, -24f + w.span(w.grip, 1f) - 0.5f + breath, 6f, 0, -90f, 0).hands(w.grip, half).legs(0f, 9f).nod(-6f);
            Pose high = p(3f, -4f + breath, 6f, 0, 86f, 0).hands(w.grip, half).legs(0f, 7f).nod(-6f);
            Pose rail = p(7.5f, -8.5f, 2.5f, 4f, 84f, 0).hands(w.grip, -1f).legs(0f, 6f).nod(-7f);
            // ease clamps guard/0.30, so this blend is complete at guard 0.3.
            axeWield = low.lerp(high, ease(Ease.SMOOTH, guard / 0.30f));
            // Above 0.3 the pose moves from high to rail over another 0.3 of guard. At guard 0.45,
            // (0.15 / 0.30) = 0.5 eases to 0.5, halfway. rail drops the off-hand fraction.
            idle = guard < 0.30f
                    ? axeWield
                    : high.lerp(rail, ease(Ease.SMOOTH, Math.min(1, (guard - 0.30f) / 0.30f)));
        } else {
            // Halberd held upright at the side, tipping forward with the guard level.
            Pose handsDown = p(7f, -9f + breath, 2f, 4f, 88f, 0).hands(0.46f, -1f)
                    .left(-6.5f, -12f, 1.5f).legs(0f, 8f).nod(-6f);
            Pose arcForward = p(6.5f, -8f + breath, 3f, 8f, 72f, 0).hands(0.400f, -1f)
                    .left(-6.5f, -12f, 1.5f).legs(0f, 5f);
            // Blended linearly by guard, with no easing, unlike the other branch.
            idle = handsDown.lerp(arcForward, guard);
        }
        // Only a free left hand gets the walk-driven point. A hand on the shaft follows the weapon
        // in solve instead.
        if (idle.off() < 0f) {
            idle = idle.left(-6.5f, -12f + bob * 0.6f, 1.5f + 2f * track);
        }
        // Applies bob to the grip height and adds a gait-driven twist, plus a forward lean and
        // head tilt that grow with guard.
        return new Pose(idle.x(), idle.y() + bob, idle.z(), idle.yaw(), idle.pitch(), idle.roll(),
                idle.slide(), idle.off(), idle.lx(), idle.ly(), idle.lz(),
                idle.twist() + Mth.m_14031_(gait) * 2.5f * guard, idle.lean() - 1.5f * guard,
                idle.stride(), idle.spread(), idle.nod() - 1.0f * guard);
    }

    // ------------------------------------------------------------------
    // Death and defeat.
    // ------------------------------------------------------------------
    /** From the pose at death, stagger back, sink to a knee, then slump forward. */
    static Pose dying(Pose from, Pose guard, float age) {
        // staggered and kneeling are built from the guard pose, so the collapse ends on a
        // consistent footing whatever pose the king died in.
        Pose staggered = guard.body(0f, -18f).legs(22f, 18f).nod(-20f);
        Pose kneeling = kneeling(guard);
        // Ages 0–3 move from the death pose to the stagger with OUT. Ages 3–10 sink to the knee
        // with IN.
        if (age < 3f)
            return from.lerp(staggered, ease(Ease.OUT, age / 3f));
        if (age < 10f)
            return staggered.lerp(kneeling, ease(Ease.IN, (age - 3f) / 7f));
        // After 10 the slump deepens over 50 ticks. At age 35 fall is 0.5, so lean is 25 and nod
        // is 29, capped at 32 and 34 from age 60.
        float fall = Math.min(1f, (age - 10f) / 50f);
        return kneeling.body(0f, 18f + 14f * fall).nod(24f + 10f * fall);
    }

    /** After defeat the king stays kneeling and breathing; {@code look} raises the torso and head. */
    static Pose yielding(Pose from, Pose guard, float age, float look) {
        // The first 10 ticks are the same stagger and kneel as dying, so the rest of this method
        // starts from the kneeling pose.
        if (age < 10f) return dying(from, guard, age);
        Pose high = kneeling(guard).body(0f, 18f).nod(24f);
        Pose asleep = kneeling(guard).body(0f, 9f).nod(-10f);
        float breath = Mth.m_14031_(age * 0.10f) * 0.4f;
        // look is clamped to 0..1. At 0 the pose is high (lean 18, nod 24); at 1 it is asleep
        // (lean 9, nod −10).
        Pose c = high.lerp(asleep, ease(Ease.SMOOTH, Mth.m_14036_(look, 0f, 1f)));
        // The breath offset moves the grip and left hand together and adds twice its value to the
        // lean.
        return new Pose(c.x(), c.y() + breath, c.z(), c.yaw(), c.pitch(), c.roll(), c.slide(),
                c.off(), c.lx(), c.ly() + breath, c.lz(),
                c.twist(), c.lean() + breath * 2f, c.stride(), c.spread(), c.nod());
    }

    /** Kneeling variant of a pose: lowered by 5 pixels with a fixed body, leg and head setup. */
    static Pose kneeling(Pose guard) {
        // The weapon and left hand drop 5 pixels with the body. Twist, lean, stride, spread and
        // nod are replaced by fixed kneeling values, whatever they were.
        return new Pose(guard.x(), guard.y() + 5f, guard.z(), guard.yaw(), guard.pitch(),
                guard.roll(), guard.slide(), guard.off(), guard.lx(), guard.ly() + 5f,
                guard.lz(), 0f, 18f, 70f, 8f, 24f);
    }

    // ------------------------------------------------------------------
    // Encounter awakening: the king kneels while the intro health fills, then rises between
    // RISE_FROM and RISE_TO of that progress.
    // ------------------------------------------------------------------
    static final float RISE_FROM = .84f;
    /**
     * In awakening, progress below RISE_FROM is a kneel, and the stand-up uses the span from
     * RISE_FROM to RISE_TO. At 0.97 and above, the pose is fully the guard pose.
     */
    static final float RISE_TO = .97f;

    /** Set the environment variable FW_KING_AWAKENING to "0" to skip the intro kneel. */
    static final boolean AWAKENING = !"0".equals(System.getenv("FW_KING_AWAKENING"));

    /**
     * Weak keys let a king's State be dropped once nothing else references the entity.
     */
    private static final Map<NewKingBossEntity, State> STATES = new WeakHashMap<>();

    /** Displayed intro progress from the king's health, eased toward each new value; 1 outside the intro. */
    static float awake(NewKingBossEntity king, State s, double now) {
        // Outside the intro, awakeAt is reset to NaN so the next intro restarts its easing from
        // the current health.
        if (king.getEncounterPhase() != NewKingEncounterPhase.INTRO) {
            s.awakeAt = Double.NaN;
            return 1f;
        }
        float max = king.m_21233_();
        // Maps health so that 1 is progress 0 and full is 1. Example: max 301 and health 151 gives
        // 150/300 = 0.5. A max of 1 or below counts as fully awake.
        float target = max <= 1f ? 1f
                : Mth.m_14036_((king.m_21223_() - 1f) / (max - 1f), 0f, 1f);
        // The first intro sample jumps straight to the target with no easing, and gives the
        // default 3-tick gap.
        if (Double.isNaN(s.awakeAt)) {
            s.awakeTo = s.awakeFrom = target;
            s.awakeAt = now;
            s.awakeGap = 3;
        } else if (target != s.awakeTo) {
            double elapsed = now - s.awakeAt;
            // Retarget from the displayed value so a health jump does not snap the pose; the new
            // segment lasts as long as the last health step took, within 1..6 ticks.
            s.awakeFrom = shown(s, now);
            s.awakeTo = target;
            // Example: a step that came 8 ticks after the last one gets a 6-tick segment, and one
            // after 0.5 ticks gets 1 tick.
            s.awakeGap = Mth.m_14008_(elapsed, 1.0, 6.0);
            s.awakeAt = now;
        }
        return shown(s, now);
    }

    private static float shown(State s, double now) {
        // Progress through the segment, clamped at both ends. Once awakeGap ticks have passed, the
        // shown value holds at awakeTo.
        float step = (float) Mth.m_14008_((now - s.awakeAt) / s.awakeGap, 0.0, 1.0);
        return Mth.m_14179_(step, s.awakeFrom, s.awakeTo);
    }

    /** Kneel and lift the head with progress {@code p}, then stand up into {@code guard}. */
    static Pose awakening(Pose guard, float p, float t) {
        // The seated pose has lean 32 and nod 34. As p approaches RISE_FROM, the pose straightens
        // toward lean 20 and nod 12.
        Pose seated = kneeling(guard).body(0f, 32f).nod(34f);
        // Example: p = 0.42 gives 0.5, which eases to 0.5, so lean 26 and nod 23. The breath
        // amplitude also grows from 0.3 to 1 with progress.
        float breathe = ease(Ease.SMOOTH, Math.min(1f, p / RISE_FROM));
        float care = Mth.m_14031_(t * .11f) * (.3f + .7f * breathe);
        Pose breath = seated.body(0f, 32f - 12f * breathe).nod(34f - 22f * breathe);
        breath = new Pose(breath.x(), breath.y() + care, breath.z(), breath.yaw(), breath.pitch(),
                breath.roll(), breath.slide(), breath.off(), breath.lx(), breath.ly() + care,
                breath.lz(), breath.twist(), breath.lean() + care * 2f, breath.stride(),
                breath.spread(), breath.nod());
        if (p < RISE_FROM) return breath;
        float rise = Math.min(1f, (p - RISE_FROM) / (RISE_TO - RISE_FROM));
        // weight rises with OUT over the first 30% of the rise, then falls away between 30% and
        // 70%. It briefly shifts lean, height and nod, like pushing off a knee.
        float weight = ease(Ease.OUT, Math.min(1f, rise / .3f))
                * (1f - ease(Ease.SMOOTH, Math.max(0f, (rise - .3f) / .4f)));
        Pose transfer = breath.body(0f, breath.lean() + 10f * weight);
        transfer = new Pose(transfer.x(), transfer.y() + 1.5f * weight, transfer.z(),
                transfer.yaw(), transfer.pitch(), transfer.roll(), transfer.slide(),
                transfer.off(), transfer.lx(), transfer.ly() + 1.5f * weight,
                transfer.lz(), transfer.twist(), transfer.lean(), transfer.stride(),
                transfer.spread(), transfer.nod() + 6f * weight);
        // The blend to guard begins at 20% of the rise and is complete at 100%.
        return transfer.lerp(guard, ease(Ease.SMOOTH, Math.max(0f, (rise - .2f) / .8f)));
    }

    /** Whether the king is yielding or in the intro kneel. */
    public static boolean awakening(NewKingBossEntity king) {
        // Yielding counts whatever AWAKENING says. The intro kneel counts only if the flag is on
        // and the last sample of this king set awakening.
        if (UsurperPrelude.yieldAge(king, 0f) >= 0f) return true;
        var state = STATES.get(king);
        return AWAKENING && state != null && state.awakening;
    }

    // ------------------------------------------------------------------
    // Sampler.
    // ------------------------------------------------------------------
    /** Render frame counter; each king is sampled at most once per frame. */
    private static long frame;

    /** Ticks over which a legion art blends in from the previous pose. */
    private static final double ART_IN = 2.5;

    /** Inputs of a running move. */
    public record Instance(RoyalDuelMove move, long stamp, Weapon weapon, Pose entry, Pose rest,
            float moveTime, double startTime) {
    }

    /** Samples a move instance at the given move time. */
    public static Pose sampleAt(Instance instance, float moveTime) {
        // Uses the keyed overload with samplerStart −6 and the move's duration as the hold time.
        // The move must be in MOVES, otherwise get returns null.
        return keyed(MOVES.get(instance.move), moveTime, instance.entry, instance.rest, instance.move.duration);
    }

    /** The king's running move instance, if any. */
    static Instance instance(NewKingBossEntity king) {
        // The instance is set only while a handled move is being sampled. Every other path through
        // sample clears it.
        var state = STATES.get(king);
        return state == null ? null : state.instance;
    }

    /**
     * The checks run in priority order: no known weapon, staged arena pose, per-frame cache,
     * dying, yielding, intro kneel, legion art, riding, and last the duel move or rest.
     */
    public static Pose sample(NewKingBossEntity king, float pt, float walk, float guard) {
        Weapon w = weapon(king);
        if (w == null)
            return null;
        // Staged poses return before State is created or touched, so they neither update
        // state.last nor use the frame cache.
        var staged = ArenaPoses.staged(king);
        if (staged != null)
            return staged;
        RoyalDuelMove move = king.duelMove();

        long stamp = king.m_9236_().m_46467_();
        // now, the tick count plus the partial tick, is the clock that since, groundAfter,
        // artSince and awakeAt are measured on.
        double now = stamp + pt;

        // Reuse this frame's pose when sampled more than once.
        var state = STATES.computeIfAbsent(king, ignored -> new State());
        // A second call in the same frame returns the first call's pose, even if it passes
        // different walk or guard values.
        if (state.frame == frame) {
            return state.pose;
        }
        state.frame = frame;
        // A positive king.f_20919_ takes the dying path, with its value plus pt as the age. The
        // pose held at the first such frame is kept in dyingFrom.
        if (king.f_20919_ > 0) {
            float death = king.f_20919_ + pt;
            if (state.dyingFrom == null) {
                // With no earlier pose, the collapse starts from the relaxed rest stance.
                state.dyingFrom = state.last == null ? rest(w, 0f, 0f, 0f) : state.last;
            }
            Pose dead = dying(state.dyingFrom, rest(w, 0f, 0f, 0f), death);
            state.last = dead;
            return state.pose = dead;
        }

        // A non-negative yield age takes the yielding path. Any other value clears dyingFrom, so a
        // later death or yield captures a fresh start pose.
        float yieldAge = UsurperPrelude.yieldAge(king, pt);
        if (yieldAge >= 0f) {
            if (state.dyingFrom == null) {
                state.dyingFrom = state.last == null ? rest(w, 0f, 0f, 0f) : state.last;
            }
            Pose yielded = yielding(state.dyingFrom, rest(w, 0f, 0f, 0f), yieldAge,
                    UsurperPrelude.look(pt));
            state.last = yielded;
            return state.pose = yielded;
        } else {
            state.dyingFrom = null;
        }

        state.instance = null;
        float awaken = AWAKENING ? awake(king, state, now) : 1f;
        // The kneel only shows while no duel move is running. A move started during the intro is
        // sampled normally.
        state.awakening = awaken < 1f && move == RoyalDuelMove.NONE;
        if (state.awakening) {
            Pose wake = awakening(rest(w, 0f, 0f, 0f), awaken, king.f_19797_ + pt);
            state.last = wake;
            // Setting entry and since here makes the glide in sample(state, ...) leave from the
            // kneel when the king stands up into rest.
            state.entry = wake;
            state.since = now;
            return state.pose = wake;
        }
        Pose legionArt = LegionArtPoses.sample(king, pt);
        if (legionArt != null) {
            // On the first art frame, the pose before the art is captured. If there was none,
            // artFrom is null and the art shows at once.
            if (!state.art) {
                state.artFrom = state.last;
                state.artSince = now;
            }
            // Ease out of the last pose into the art's pose.
            if (state.artFrom != null && now - state.artSince < ART_IN) {
                // Example: 1.25 ticks in, (1.25 / 2.5) = 0.5 eases OUT to 0.875 of the way to the
                // art pose.
                legionArt = state.artFrom.lerp(legionArt,
                        ease(Ease.OUT, (float) ((now - state.artSince) / ART_IN)));
            }
            state.groundAfter = now;
            state.art = true;
            state.last = legionArt;
            return state.pose = legionArt;
        }
        // When the art ends, the move state is reset to NONE with entry at the art's last pose.
        // The next handled move, or the rest glide, then starts from there.
        if (state.art) {
            state.art = false;
            state.entry = state.last;
            state.move = RoyalDuelMove.NONE;
            state.since = now;
            state.groundAfter = now;
        }
        // Riding overrides the duel pose.
        if (KingRide.mounted(king)) {
            state.groundAfter = now;
            // The ride sampler gets the previous pose. Setting mounted forces the next ground move
            // or rest glide to take a fresh entry.
            Pose ridden = KingRide.sample(king, pt, state.last);
            state.mounted = true;
            state.last = ridden;
            return state.pose = ridden;
        }
        // CAVALRY is sampled as rest while not mounted.
        if (move == RoyalDuelMove.CAVALRY) {
            move = RoyalDuelMove.NONE;
        }

        // The rest stance uses king.f_19797_ + pt as its breathing clock and becomes both the
        // glide target and the rest pose of any keyed move.
        Pose cur = rest(w, guard, walk, king.f_19797_ + pt);
        return state.pose = sample(state, move, king.duelStartTick(), w, now, king.duelAge(pt), cur);
    }

    static Pose sample(State state, RoyalDuelMove move, long staged, Weapon weapon, double now,
            float moveTime, Pose cur) {
        state.instance = null;
        // Keep the glide clock from sitting in the future.
        if (state.groundAfter > now)
            state.groundAfter = now;
        Pose src;
        if (move == RoyalDuelMove.NONE) {
            state.groundAfter = now;
            // Entering rest from a move, or after riding, captures the last pose as entry and
            // restarts the 10-tick glide.
            if (state.move != RoyalDuelMove.NONE || state.mounted) {
                state.mounted = false;
                state.entry = state.last;
                state.move = RoyalDuelMove.NONE;
                state.since = now;
            }
            // Glide from the last pose back to rest over 10 ticks.
            float p = (float) RoyalDuelMove.smooth((now - state.since) / 10.0);
            // If entry is null, for example after an unhandled move cleared state.last, the rest
            // pose shows directly.
            src = state.entry == null ? cur : state.entry.lerp(cur, p);
        } else {
            // For a move outside MOVES, the move and stamp are recorded and null is returned.
            // Clearing last makes the next handled move start from the rest pose.
            if (!handles(move)) {
                state.groundAfter = now;
                state.move = move;
                state.stamp = staged;
                state.last = null;
                return null;
            }
            if (state.mounted)
                state.groundAfter = now;
            // A new move, the same move restarted with a new stamp, or coming off a mount takes
            // the last pose as entry. keyed then eases from it before the first key.
            if (state.move != move || state.stamp != staged || state.mounted) {
                state.mounted = false;
                state.entry = state.last != null ? state.last : cur;
                state.move = move;
                state.stamp = staged;
                state.groundAfter = now;
            }
            // startTime is the later of the move's start tick and the last time the king was
            // grounded (art, riding, rest, or a move change).
            state.instance = new Instance(move, staged, weapon, state.entry, cur, moveTime,
                    Math.max(staged, state.groundAfter));
            src = sampleAt(state.instance, moveTime);
        }
        // Stored so that later moves, arts, death and riding can blend out of the pose just shown.
        state.last = src;
        return src;
    }

    /**
     * Per-king bookkeeping for sample, kept in STATES. Each path reads and writes its own fields,
     * and last is the shared hand-off between paths.
     */
    static final class State {
        /**
         * entry is the pose a move or rest glide starts from; last is the most recently produced
         * pose.
         */
        Pose entry, last;
        double since;
        boolean mounted;
        boolean art;
        Pose artFrom;
        double artSince;
        RoyalDuelMove move = RoyalDuelMove.NONE;
        /**
         * MIN_VALUE as a start makes the first comparison with a real start tick differ.
         */
        long stamp = Long.MIN_VALUE;
        /**
         * Starts below any counter value, so the first sample of a new king is never served from
         * the cache.
         */
        long frame = Long.MIN_VALUE;
        Pose pose;
        Instance instance;
        /**
         * Negative infinity lets the first move's startTime fall back to its own start tick
         * through Math.max.
         */
        double groundAfter = Double.NEGATIVE_INFINITY;
        Pose dyingFrom;
        /**
         * NaN marks that no intro easing segment is running; awake starts one on the next intro
         * sample.
         */
        double awakeAt = Double.NaN;
        double awakeGap = 3;
        float awakeTo;
        float awakeFrom;
        boolean awakening;
    }

    /**
     * Advances the frame counter once per render tick, at its START phase, which ends every king's
     * cached pose.
     */
    @SubscribeEvent
    public static void beginFrame(TickEvent.RenderTickEvent event) {
        if (event.phase == TickEvent.Phase.START)
            frame++;
    }


    /**
     * Looks up the king's held stack and returns null when Weapon.of does not recognise it.
     */
    static Weapon weapon(NewKingBossEntity king) {
        return Weapon.of(king.m_21205_());
    }

    // ------------------------------------------------------------------
    // Keyframer with per-key easing. After the last key the pose holds until {@code holdTo}, then
    // blends to the rest pose over 8 ticks. Before the first key it eases in from the entry pose.
    // ------------------------------------------------------------------
    private static Pose keyed(Key[] keys, float t, Pose enter, Pose rest, int holdTo) {
        // −6 puts the entry pose six ticks before time 0. A move whose first key is at 4 therefore
        // eases in over 10 ticks.
        return keyed(keys, t, enter, rest, holdTo, -6f);
    }

    /** {@code samplerStart} is the time at which the entry pose sits. */
    static Pose keyed(Key[] keys, float t, Pose enter, Pose rest, float holdTo, float samplerStart) {
        int n = keys.length;
        // holdTo can extend past the last key but never shortens the sequence. keyedRest is true
        // when it adds nothing, within 0.001.
        float holdEnd = Math.max(holdTo, keys[n - 1].t);
        boolean keyedRest = holdEnd <= keys[n - 1].t + 0.001f;
        if (t > holdEnd) {
            // The blend to rest lasts 8 ticks. Example: a hold ending at 80 and t = 84 gives b =
            // 0.5, so the pose is halfway to rest.
            float b = (t - holdEnd) / 8f;
            if (b >= 1f)
                return rest;
            // A SMOOTH last key with no hold leaves along a tangent into the rest pose.
            if (keyedRest && keys[n - 1].ease == Ease.SMOOTH) {
                // With a single key, the slope into rest is measured from the entry pose at
                // samplerStart.
                Pose prev = n >= 2 ? keys[n - 2].pose : enter;
                float tPrev = n >= 2 ? keys[n - 2].t : samplerStart;
                float[] tan = through(prev, keys[n - 1].pose, rest,
                        tPrev, keys[n - 1].t, holdEnd + 8f);
                return hermite(keys[n - 1].pose, rest, keys[n - 1].t, holdEnd + 8f, b, tan, null);
            }
            return keys[n - 1].pose.lerp(rest, ease(Ease.SMOOTH, b));
        }
        // Reached only when holdEnd lies beyond the last key: the last pose is held until then.
        if (t > keys[n - 1].t)
            return keys[n - 1].pose;
        int a = 0;
        // Finds the first key at or after t. The loop stops at the last key because t is no later
        // than its time here.
        while (t > keys[a].t)
            a++;
        Pose pa = a == 0 ? enter : keys[a - 1].pose;
        Pose pb = keys[a].pose;
        float ta = a == 0 ? samplerStart : keys[a - 1].t;
        float tb = keys[a].t;
        // The clamp covers t before samplerStart, which shows the entry pose unchanged.
        float p = Mth.m_14036_((t - ta) / (tb - ta), 0, 1);

        // Non-smooth keys ease straight in; smooth keys take Hermite tangents from smooth neighbours.
        if (keys[a].ease != Ease.SMOOTH) {
            return pa.lerp(pb, ease(keys[a].ease, p));
        }
        float[] m0 = null, m1 = null;
        // The slope at the segment start is taken only when the previous key is also SMOOTH.
        // Behind an IN or OUT key the curve leaves that key flat.
        if (a >= 1 && keys[a - 1].ease == Ease.SMOOTH) {
            float tPrev = a >= 2 ? keys[a - 2].t : samplerStart;
            m0 = through(a >= 2 ? keys[a - 2].pose : enter, pa, pb,
                    tPrev, ta, tb);
        }
        if (a + 1 < n && keys[a + 1].ease == Ease.SMOOTH) {
            m1 = through(pa, pb, keys[a + 1].pose, ta, tb, keys[a + 1].t);
        } else if (a + 1 == n && keyedRest) {
            // The last key leaves toward the rest pose.
            m1 = through(pa, pb, rest, ta, tb, holdEnd + 8f);
        }
        // With no slope at either end, the Hermite curve reduces to the smoothstep blend.
        if (m0 == null && m1 == null)
            return pa.lerp(pb, ease(Ease.SMOOTH, p));
        return hermite(pa, pb, ta, tb, p, m0, m1);
    }

    /** Channels that {@link #hermite} blends. */
    private static float[] channels(Pose v) {
        // Fourteen channels in a fixed order that hermite's Pose constructor reads back by index.
        // slide and off are left out and blended separately.
        return new float[] { v.x, v.y, v.z, v.yaw, v.pitch, v.roll, v.lx, v.ly, v.lz,
                v.twist, v.lean, v.stride, v.spread, v.nod };
    }

    /**
     * Per-channel slope at the middle of three keys: zero where the slope changes sign, otherwise
     * limited so the curve does not overshoot its neighbours.
     */
    private static float[] through(Pose outer0, Pose k0, Pose k1, float t0, float t1, float t2) {
        float[] c0 = channels(outer0), c1 = channels(k0), c2 = channels(k1);
        float[] m = new float[c1.length];
        // Keys at the same time would divide by zero. The 0.001 floor turns that into a very steep
        // but finite slope.
        float h0 = Math.max(0.001f, t1 - t0);
        float h1 = Math.max(0.001f, t2 - t1);
        for (int c = 0; c < m.length; c++) {
            float d0 = (c1[c] - c0[c]) / h0;
            float d1 = (c2[c] - c1[c]) / h1;
            // A peak or trough in any channel gets slope 0, so that channel stops at the key
            // instead of overshooting it.
            if (d0 * d1 <= 0f)
                continue; // A corner: hold, never overshoot.
            // raw weights each side's slope by the other side's width. The result is at most twice
            // the smaller side's slope. Example: d0 = d1 = 1 gives raw 1 and min(1, 0.5) × 2 = 1.
            // With d0 = 4, d1 = 1 and equal widths, raw 2.5 gives min(1, 1.25) × 2 = 2.
            float raw = (d0 * h1 + d1 * h0) / (h0 + h1);
            float cap = Math.min(Math.abs(d0), Math.abs(d1));
            m[c] = Math.signum(d0) * Math.min(cap, 0.5f * Math.abs(raw)) * 2f;
        }
        return m;
    }

    /** Cubic Hermite blend of the channels between two keys; hand slide and off-hand follow a smooth lerp. */
    private static Pose hermite(Pose ka, Pose kb, float ta, float tb, float p, float[] m0, float[] m1) {
        float[] a = channels(ka);
        float[] b = channels(kb);
        float[] v = new float[a.length];
        // Slopes from through are per tick, so they are multiplied by the segment's length in
        // ticks to match the 0..1 parameter.
        float width = tb - ta;
        float p2 = p * p;
        float p3 = p2 * p;
        // The standard cubic Hermite basis. At p = 0.5 the weights are 0.5, 0.125, 0.5 and −0.125,
        // so the midpoint is the average of the two keys plus (s0 − s1) / 8.
        float h00 = 2f * p3 - 3f * p2 + 1f;
        float h10 = p3 - 2f * p2 + p;
        float h01 = -2f * p3 + 3f * p2;
        float h11 = p3 - p2;
        for (int c = 0; c < v.length; c++) {
            // Slopes are per tick; scale them to the segment width.
            float s0 = m0 == null ? 0f : m0[c] * width;
            float s1 = m1 == null ? 0f : m1[c] * width;
            v[c] = h00 * a[c] + h10 * s0 + h01 * b[c] + h11 * s1;
        }
        // The hand fractions go through Pose.lerp, which keeps its midpoint switch for unused
        // hands.
        Pose smooth = ka.lerp(kb, ease(Ease.SMOOTH, p));
        return new Pose(v[0], v[1], v[2], v[3], v[4], v[5], smooth.slide, smooth.off,
                v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13]);
    }

    static float ease(Ease e, float p) {
        // Input is clamped to 0..1 first, so callers can pass raw ratios such as guard / 0.30 or
        // age / 3.
        p = Mth.m_14036_(p, 0, 1);
        return switch (e) {
            // At p = 0.5, SMOOTH gives 0.5, OUT 0.875, IN 0.125 and LINEAR 0.5.
            case SMOOTH -> p * p * (3 - 2 * p);
            case OUT -> 1 - (1 - p) * (1 - p) * (1 - p);
            case IN -> p * p * p;
            case LINEAR -> p;
        };
    }

    // ------------------------------------------------------------------
    // Arm solve: the right arm points at the grip, the left arm at the off-hand point.
    // ------------------------------------------------------------------
    /**
     * Solved model values: arm rotations ({@code rx}/{@code rz}, {@code lx}/{@code lz}, radians), the
     * left arm's blend weight, the hand position, blade direction and flat normal, tip and mid points
     * on the blade, torso twist/lean, body drop and forward offset, leg and head angles, the grip
     * fraction used, the weapon, and where the left hand actually ends up.
     */
    public record Solve(float rx, float rz, float lx, float lz, float leftWeight, Vector3f hand, Vector3f blade, Vector3f flat,
            Vector3f tip, Vector3f mid, float twist, float lean, float drop, float neckZ,
            float stride, float spread, float nod, float slide, Weapon weapon, Vector3f offHand) {
    }

    /** Arm and leg length in model pixels. */
    private static final float ARM = 10f, LEG = 12f;

    /**
     * Pose to limb angles. Leg stride/spread lower the hips, lean tips the torso forward, and the
     * shoulders sit 5 pixels either side of the spine turned by twist. Each arm points at its target
     * and the hand sits one arm length along that direction.
     */
    public static Solve solve(Pose p, Weapon w) {
        // Degrees are converted to radians. The hip drop averages two leg terms, with the back
        // leg's stride scaled by 0.7, and is 0 when stride and spread are both 0.
        float stride = p.stride() * 0.017453292f;
        float spread = p.spread() * 0.017453292f;
        float drop = 12f - (12f * Mth.m_14089_(stride) * Mth.m_14089_(spread)
                + 12f * Mth.m_14089_((stride * .7f)) * Mth.m_14089_(spread)) * .5f;
        float lean = p.lean() * 0.017453292f;
        // rise combines the hip drop with the height a leaning torso loses over its 12 pixels.
        // neckZ is how far forward the top of the torso moves.
        float rise = -drop - 12f * (1f - Mth.m_14089_(lean));
        float neckZ = 12f * Mth.m_14031_(lean);
        Vector3f spine = new Vector3f(0f, rise, neckZ);
        float twist = p.twist() * 0.017453292f;
        // The right shoulder sits 5 pixels right and 2 down from the spine top, turned by twist.
        // leftShoulder mirrors it at −5.
        Vector3f root = new Vector3f(5f, -2f, 0f);
        root = rotY(root, twist).add(spine);
        Vector3f leftShoulder = new Vector3f(-5f, -2f, 0f);
        leftShoulder = rotY(leftShoulder, twist).add(spine);
        // Grip targets are relative to the moved spine, so poses keep their hands in place
        // relative to the torso when the legs bend or the torso leans.
        Vector3f grip = new Vector3f(p.x(), p.y(), p.z()).add(spine);
        Vector3f upper = new Vector3f(grip).sub(root);
        // A grip on top of the shoulder would have no direction, so the arm hangs straight down
        // instead.
        if (upper.lengthSquared() < 1.0e-4f) upper.set(0f, -1f, 0f);
        upper.normalize();
        // The hand is placed exactly ARM pixels from the shoulder toward the grip, not at the
        // grip. The blade, tip and mid points hang from this hand.
        Vector3f hand = new Vector3f(root).add(new Vector3f(upper).mul(ARM));
        Vector3f blade = direction(p.yaw(), p.pitch());
        Vector3f flat = flat(blade, p.roll());
        // pommel is the hand's fraction along the weapon. Tip and mid are measured from it, so a
        // higher slide shortens the blade shown beyond the hand.
        float pommel = p.slide() >= 0 ? p.slide() : w.grip;
        Vector3f tip = new Vector3f(hand).add(new Vector3f(blade).mul(w.span(pommel, 1f)));
        Vector3f mid = new Vector3f(hand).add(new Vector3f(blade).mul(w.span(pommel, .62f)));
        float[] a = armAngles(upper);
        // A used off fraction puts the left-hand target on the blade line. Otherwise the target is
        // the pose's own point, moved with the spine.
        Vector3f off = p.off() >= 0
                ? new Vector3f(hand).add(new Vector3f(blade).mul(w.span(pommel, p.off())))
                : new Vector3f(p.lx(), p.ly(), p.lz()).add(spine);
        Vector3f offReach = new Vector3f(off).sub(leftShoulder);
        float offDistance = offReach.length();
        // An off-hand grip out of reach fades the left arm back to its own pose.
        float weight = p.off() >= 0 ? Mth.m_14036_(1f - (offDistance - ARM) / 7f, 0f, 1f) : 1f;
        if (offReach.lengthSquared() < 1.0e-4f) offReach.set(0f, -1f, 0f);
        // normalize changes offReach in place. Both leftUpper and the following mul reuse that
        // vector, so actualOff lies ARM pixels out along it.
        Vector3f leftUpper = offReach.normalize();
        float[] left = armAngles(leftUpper);
        Vector3f actualOff = new Vector3f(leftShoulder).add(leftUpper.mul(ARM));
        return new Solve(a[0], a[1], left[0], left[1], weight, hand, blade, flat,
                tip, mid, twist, lean, drop, neckZ, stride, spread, p.nod() * 0.017453292f, pommel, w, actualOff);
    }

    /**
     * Write a solve into the humanoid parts. With {@code leavesLegs} the leg rotations are left alone;
     * with {@code hold} they are zeroed before stride and spread are applied.
     */
    public static void applyTo(HumanoidModel<?> h, Solve s, boolean hold, boolean leavesLegs) {
        // Adds back the lean height, which solve's rise took off, so the torso pivot drop covers
        // the hip drop and the lean.
        float drop = s.drop() + 12f * (1f - Mth.m_14089_(s.lean()));
        float neckZ = -s.neckZ();
        h.f_102810_.f_104203_ = s.lean();
        h.f_102810_.f_104204_ = -s.twist();
        h.f_102810_.f_104205_ = 0f;
        h.f_102810_.f_104201_ = drop;
        h.f_102810_.f_104202_ = neckZ;
        h.f_102808_.f_104201_ = drop;
        h.f_102808_.f_104202_ = neckZ;
        // The head adds the nod and partly counters the torso's lean and twist.
        h.f_102808_.f_104203_ += s.nod() - s.lean() * 0.55f;
        h.f_102808_.f_104204_ -= s.twist() * 0.35f;
        // The arm pivots follow the shoulders: ±5 pixels from the spine turned by twist, plus the
        // forward neck offset and the drop.
        h.f_102811_.f_104200_ = -5f * Mth.m_14089_(s.twist());
        h.f_102811_.f_104202_ = -5f * Mth.m_14031_(s.twist()) + neckZ;
        h.f_102811_.f_104201_ = 2f + drop;
        h.f_102812_.f_104200_ = 5f * Mth.m_14089_(s.twist());
        h.f_102812_.f_104202_ = 5f * Mth.m_14031_(s.twist()) + neckZ;
        h.f_102812_.f_104201_ = 2f + drop;
        h.f_102811_.f_104203_ = s.rx();
        h.f_102811_.f_104204_ = 0f;
        h.f_102811_.f_104205_ = s.rz();
        // The left arm blends from its current rotation toward the solved angles by leftWeight, so
        // an off-hand grip out of reach leaves the earlier pose showing.
        h.f_102812_.f_104203_ = Mth.m_14179_(s.leftWeight(), h.f_102812_.f_104203_, s.lx());
        h.f_102812_.f_104204_ = 0f;
        h.f_102812_.f_104205_ = Mth.m_14179_(s.leftWeight(), h.f_102812_.f_104205_, s.lz());
        // The leg pivots move with the hip drop so the feet stay at the same height.
        h.f_102813_.f_104201_ = LEG + s.drop();
        h.f_102814_.f_104201_ = LEG + s.drop();
        h.f_102813_.f_104202_ = 0f;
        h.f_102814_.f_104202_ = 0f;
        // Copies the head part onto the other part in the head's slot after the head has been set,
        // so the two stay aligned.
        h.f_102809_.m_104315_(h.f_102808_);
        if (leavesLegs)
            return;
        // hold clears earlier leg swing first. Without it, stride adds onto whatever the walk
        // animation set.
        if (hold) {
            h.f_102813_.f_104203_ = 0f;
            h.f_102814_.f_104203_ = 0f;
            h.f_102813_.f_104204_ = 0f;
            h.f_102814_.f_104204_ = 0f;
        }
        // The front leg swings by the full stride and the back leg by 70% of it, the same 0.7 used
        // in solve's drop.
        h.f_102813_.f_104203_ -= s.stride();
        h.f_102814_.f_104203_ += s.stride() * .7f;
        h.f_102813_.f_104205_ = s.spread();
        h.f_102814_.f_104205_ = -s.spread();
    }

    // ------------------------------------------------------------------
    // Geometry helpers.
    // ------------------------------------------------------------------
    /** Blade direction from yaw and pitch in degrees. */
    static Vector3f direction(float yawDeg, float pitchDeg) {
        // Both angles are converted from degrees. pitch sets the vertical component and scales the
        // horizontal part that yaw divides between x and z.
        float yaw = yawDeg * 0.017453292f;
        float tilt = pitchDeg * 0.017453292f;
        float cosTilt = Mth.m_14089_(tilt);
        return new Vector3f(Mth.m_14031_(yaw) * cosTilt, Mth.m_14031_(tilt), Mth.m_14089_(yaw) * cosTilt);
    }

    /** The blade's flat normal, rolled about the blade by {@code rollDeg}. */
    static Vector3f flat(Vector3f blade, float rollDeg) {
        // The side vector is the blade crossed with up. For a vertical blade that cross product
        // vanishes, so +Z is used instead.
        Vector3f crossing = new Vector3f(blade).cross(0f, 1f, 0f);
        if (crossing.lengthSquared() < 1.0e-4f)
            crossing = new Vector3f(blade).cross(0f, 0f, 1f);
        crossing.normalize();
        // crossing and apex are both perpendicular to the blade. Roll turns the normal from
        // crossing toward apex.
        Vector3f apex = new Vector3f(blade).cross(crossing).normalize();
        float roll = rollDeg * 0.017453292f;
        return crossing.mul(Mth.m_14089_(roll)).add(apex.mul(Mth.m_14031_(roll))).normalize();
    }

    /** Rotates {@code v} in place about the vertical axis. */
    private static Vector3f rotY(Vector3f v, float a) {
        // Mutates and returns the argument. solve passes freshly built vectors so shared ones are
        // not changed.
        if (a == 0f)
            return v;
        float c = Mth.m_14089_(a), s = Mth.m_14031_(a);
        float rx = v.x * c - v.z * s;
        float rz = v.x * s + v.z * c;
        v.x = rx;
        v.z = rz;
        return v;
    }

    /** X and Z arm rotations that point an arm along {@code dir}. */
    private static float[] armAngles(Vector3f dir) {
        // Reverses the direction, so a downward arm gives zero angles: dir (0, −1, 0) gives
        // asin(0) = 0 and atan2(0, 1) = 0.
        float dx = -dir.x;
        float dy = -dir.y;
        float dz = -dir.z;
        // The clamp keeps asin inside its domain when rounding pushes the component slightly past
        // ±1.
        float rx = (float) Math.asin(Mth.m_14036_(dz, -1.0f, 1.0f));
        float rz = (float) Math.atan2(-dx, dy);
        return new float[] { rx, rz };
    }

    /** Rotation from the weapon's item-local axes to the solved blade frame. */
    static Matrix3f weaponBasis(Solve s) {
        // Target frame: columns along the reversed blade, a side vector, and the reversed flat
        // normal.
        Vector3f outward = new Vector3f(s.blade).negate();
        Vector3f ahead = new Vector3f(s.flat).negate();
        Vector3f side = new Vector3f(outward).cross(ahead).normalize();
        Vector3f authoredX = s.weapon.axis();
        Vector3f authoredY = s.weapon.across();
        Vector3f authoredZ = new Vector3f(0f, 0f, 1f);
        Matrix3f target = new Matrix3f(outward, side, ahead);
        // The source columns (axis, across, Z) are orthonormal, so the transpose is their inverse.
        // The product carries the item's blade axis onto the solved blade direction.
        Matrix3f source = new Matrix3f(authoredX, authoredY, authoredZ);
        return target.mul(source.transpose());
    }

    /** Model-space point (pixels) to a world position, given the king's position, body yaw and scale. */
    static Vec3 world(Vec3 king, float yaw, float scale, Vector3f item) {
        // Pixels become blocks (÷16) and are scaled with the king. y is raised by 1.501 and z
        // negated before the point is turned by 180 − yaw around the king's position.
        double rx = item.x / 16.0 * scale;
        double ry = (item.y / 16.0 + 1.501) * scale;
        double rz = -item.z / 16.0 * scale;
        double angle = Math.toRadians(180f - yaw);
        double c = Math.cos(angle), s = Math.sin(angle);
        return king.m_82520_(rx * c + rz * s, ry, -rx * s + rz * c);
    }
}
