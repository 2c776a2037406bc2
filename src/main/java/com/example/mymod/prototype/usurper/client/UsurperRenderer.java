/*
 * Draws the boss each frame from a skeleton pose computed on the client. frame() picks either the
 * cast choreography of the current art or an idle posture, and solve() derives a weapon solve from
 * it. posture() then resets every part of the one shared rig and writes rotations, offsets, scales
 * and visibility into it. Because the main body, the Unfallen afterimages and the God Sweep shadow
 * all draw through that same model, each draw uses whatever posture last wrote. Glow layers and a
 * separate light rig are drawn over the body with strength that rises with divinity, followed by
 * the optional holy blade, shadow, Calamity form and held spear.
 */
package com.example.mymod.prototype.usurper.client;

import com.example.mymod.client.rig.RigLoader;
import com.example.mymod.kingarmor.boss.client.KingChoreo;
import com.example.mymod.kingarmor.boss.client.SolvedWeaponRenderer;
import com.example.mymod.prototype.client.MotionClock;
import com.example.mymod.prototype.usurper.UsurperArt;
import com.example.mymod.prototype.usurper.UsurperBody;
import com.example.mymod.prototype.usurper.UsurperChoreo;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.example.mymod.prototype.usurper.UsurperFrame;
import com.example.mymod.prototype.usurper.UsurperKinematics;
import com.example.mymod.prototype.usurper.UsurperPose;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Renders the usurper from its loaded rig, with glow layers and a separate light rig. */
public final class UsurperRenderer extends EntityRenderer<UsurperEntity> {

    /**
     * The light rig is a separate part tree, posed by LightRig.pose and placed onto matching body
     * parts in glow(), never through the HumanoidModel.
     */
    private static final String RIG = "/assets/fantasyweapons/models/entity/usurper.json";
    private static final String LIGHT_RIG = "/assets/fantasyweapons/models/entity/usurper_light.json";

    /**
     * For example, texture("body") resolves to fantasyweapons:textures/entity/usurper/body.png;
     * the glow textures are overlaid on the body in glow() with alpha ramps tied to divinity.
     */
    private static final ResourceLocation BODY = texture("body");
    private static final ResourceLocation EYES = texture("glow_eyes");
    private static final ResourceLocation CRACKS = texture("glow_cracks");
    private static final ResourceLocation SEAMS = texture("glow_seams");
    private static final ResourceLocation FULL = texture("glow_full");
    private static final ResourceLocation LIGHT = texture("light");

    /**
     * Bones and LightRig look up exactly blade_0 to blade_11 under the sigil and flame_0 to
     * flame_8 under the flames, so these counts must match the child names in the rigs.
     */
    private static final int BLADES = 12;
    private static final int FLAMES = 9;

    /**
     * model, bones, joints and blend all wrap this same tree, so a value written through any one
     * of them is seen by the others on the next draw.
     */
    private final ModelPart root;
    private final HumanoidModel<UsurperEntity> model;
    private final Bones bones;
    private final UsurperRigPose.Parts joints;
    private final UsurperBlend blend;
    private final LightRig light;

    /**
     * Both rigs are loaded once per renderer instance; the 0.9 assigned below is replaced every
     * frame in the render method by 0.6 times the frame scale.
     */
    public UsurperRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.root = RigLoader.load(RIG).layer().m_171564_();
        this.model = new HumanoidModel<>(root);
        this.model.f_102610_ = false;
        this.bones = new Bones(root);
        this.joints = UsurperRigPose.Parts.of(root);
        this.blend = new UsurperBlend(root);
        this.light = new LightRig(RigLoader.load(LIGHT_RIG).layer().m_171564_());
        this.f_114477_ = 0.9F;
        this.f_114478_ = 0.6F;
    }

    private static ResourceLocation texture(String name) {
        return new ResourceLocation("fantasyweapons", "textures/entity/usurper/" + name + ".png");
    }

    // ---------------------------------------------------------------- per-frame

    /** Server pose -> solver pose. */
    public static KingChoreo.Pose clientPose(UsurperPose p) {
        // Fields are passed positionally, so this order must match KingChoreo.Pose's constructor
        // parameter for parameter.
        return new KingChoreo.Pose(p.x(), p.y(), p.z(), p.yaw(), p.pitch(), p.roll(), p.slide(), p.off(),
                p.lx(), p.ly(), p.lz(), p.twist(), p.lean(), p.stride(), p.spread(), p.nod());
    }

    /**
     * This frame's skeleton pose: the cast choreography for the current art, the idle posture
     * otherwise.
     */
    public static UsurperFrame frame(UsurperEntity e, float pt) {
        // Casts are clocked by world game time plus the partial tick, with the art's own elapsed
        // time taken separately from MotionClock.
        double t = e.m_9236_().m_46467_() + pt;
        if (e.art() != UsurperArt.NONE) return UsurperChoreo.frame(e.cast(), MotionClock.artTime(e, pt), t);
        // The facing is blended by pt between the previous and current yaw readings, so the idle
        // turn stays smooth between ticks.
        float yaw = Mth.m_14189_(pt, e.f_19859_, e.m_146908_());
        // The idle frame runs on the entity's own tick counter plus pt rather than on world time.
        return UsurperChoreo.idleFrame(e.m_20318_(pt), yaw, e.divinity(), e.gaitWalk(pt), e.gaitPhase(pt), e.gaitAngle(pt), e.f_19797_ + pt);
    }

    @Override
    public boolean m_5523_(UsurperEntity e, Frustum frustum, double cx, double cy, double cz) {
        // Only distance is tested: the squared distance is compared with 160² = 25600, and the
        // frustum is not consulted.
        return e.m_20275_(cx, cy, cz) < 160.0 * 160.0;
    }

    // --------------------------------------------------------------- per frame

    @Override
    public void m_7392_(UsurperEntity e, float yaw, float pt, PoseStack pose, MultiBufferSource buf, int light) {
        // Returning here also skips the super call at the end of this method.
        if (e.m_20145_()) return;
        UsurperFrame f = frame(e, pt);
        float div = f.divinity();
        // time drives flicker, spin and bobbing; it is a separate clock from the world time passed
        // to posture and blend.
        double time = e.f_19797_ + pt;
        // Ghosts are drawn before the main posture because each one rewrites the shared model; the
        // posture call below then restores the live pose.
        if (e.art() == UsurperArt.UNFALLEN) ghosts(e, pt, pose, buf, time);
        KingChoreo.Solve solve = solve(f);

        Vec3 origin = e.m_20318_(pt);
        // posture resets every part, so the leg swing, seat and Calamity scaling below must come
        // after it or they would be wiped.
        posture(f, solve, time, e, origin, e.m_9236_().m_46467_() + pt);

        // Walking leg swing, only while idle and without a running body.
        float walk = e.art() == UsurperArt.NONE && f.body() == null ? (float) e.gaitWalk(pt) : 0.0F;
        if (walk > 0.01F) {
            // Example: walk 1 at gait phase 0 gives swing 0.6; one leg gains 0.6 and the other
            // loses it, tassetR adds min(0, 0.6) = 0 and tassetL adds −0.6, so each tasset only
            // follows its leg's negative swing.
            float swing = 0.6F * (float) Math.cos(e.gaitPhase(pt)) * walk;
            model.f_102813_.f_104203_ += swing;
            model.f_102814_.f_104203_ -= swing;
            bones.tassetR.f_104203_ += Math.min(0.0F, swing);
            bones.tassetL.f_104203_ += Math.min(0.0F, -swing);
        }

        // The steed draws under the rider; a seated rider gets its legs set around the saddle.
        UsurperSteed.render(e, pt, f.scale(), pose, buf, light);
        // seat assigns the leg rotations outright, replacing the walking swing added above.
        if (UsurperSteed.seated(e, pt)) seat(UsurperSteed.tilt(e, pt));

        // Calamity form: legs, tassets and cape fade out, the sigil shrinks with it.
        float cal = UsurperCalamity.form(div);
        if (cal > 0.01F) {
            // Example: cal 0.5 gives smooth(0.65) ≈ 0.72 and keep ≈ 0.28; from cal ≈ 0.77 upward
            // smooth clamps to 1, keep becomes 0 and scale() hides the parts.
            float keep = 1.0F - smooth(cal * 1.3F);
            scale(model.f_102813_, keep);
            scale(model.f_102814_, keep);
            scale(bones.tassetR, keep);
            scale(bones.tassetL, keep);
            scale(bones.tassetRs, keep);
            scale(bones.tassetLs, keep);
            // The cape segments are only made visible while cal is below 0.5.
            for (int i = 0; i < 3; i++) bones.cape[i].f_104207_ = cal < 0.5F;
            // This replaces the sigil scale set in posture, shrinking it by the remaining 1 − cal.
            scale(bones.sigil, f.wings() * (1.0F - cal));
        }
        float s = f.scale();
        this.f_114477_ = 0.6F * s;

        // Phase blend of the weapon solve.
        KingChoreo.Solve solved = blend.apply(e, e.m_9236_().m_46467_() + pt, solve);

        // Block light is raised with divinity; sky light is kept.
        int divineLight = Math.round(5.0F + 10.0F * Mth.m_14036_(div * 1.3F, 0.0F, 1.0F));
        int torso = LightTexture.m_109885_(Math.max(LightTexture.m_109883_(light), divineLight), LightTexture.m_109894_(light));
        int overlay = LivingEntityRenderer.m_115338_(e, 0.0F);

        Vec3 root = f.root();
        pose.m_85836_();
        // The frame root is in world space while the stack sits at origin, so only the difference
        // is translated.
        pose.m_85837_(root.f_82479_ - origin.f_82479_, root.f_82480_ - origin.f_82480_, root.f_82481_ - origin.f_82481_);
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - f.yaw()));
        // Hurt flinch: eases out over the hurt ticks, halved in Calamity form.
        float fall = Mth.m_14036_((e.f_20916_ - pt) / 10.0F, 0.0F, 1.0F);
        if (fall > 0.0F) {
            float topple = fall * fall * (1.0F - 0.5F * cal);
            pose.m_252880_(0.0F, 0.0F, 0.07F * s * topple);
            pose.m_252781_(Axis.f_252529_.m_252977_(3.5F * topple));
        }
        // The mirrored x and y scale and the −1.751 shift must stay paired; ghosts() and
        // godShadow() repeat the same pair so their copies line up with this body.
        pose.m_85841_(-s, -s, s);
        pose.m_252880_(0.0F, -1.751F, 0.0F);
        // Translating up by the chord, rotating and translating back makes the roll pivot 0.75
        // model units along the body instead of at the model origin.
        if (f.roll() != 0.0F) { // roll around a pivot partway up the body
            float chord = 0.75F;
            pose.m_252880_(0.0F, chord, 0.0F);
            pose.m_252781_(Axis.f_252403_.m_252977_(f.roll()));
            pose.m_252880_(0.0F, -chord, 0.0F);
        }
        // The finally block pops the stack even if a draw throws, so the push above is always
        // balanced.
        try {
            model.m_7695_(pose, buf.m_6299_(RenderType.m_110452_(BODY)), torso, overlay, 1, 1, 1, 1);
            glow(pose, buf, f, time);
            // The sword is hidden while the holy blade or the Calamity form takes over.
            if (f.holy() < 0.55F && cal < 0.5F)
                SolvedWeaponRenderer.render(e, solved, pose, buf, div > 0.5F || f.holy() > 0.2F ? LightTexture.f_109880_ : torso, f.grow());
        } finally {
            pose.m_85849_();
        }
        // These effects are drawn after the pop, in origin-relative space, and subtract origin
        // from world positions themselves.
        if (e.art() == UsurperArt.GOD_SWEEP) godShadow(e, f, origin, pose, buf, pt);
        if (f.holy() > 0.02F && cal < 0.5F) holyBlade(pose, buf, f, origin, time);
        if (cal > 0.01F) {
            // During Wing Rain the Calamity gets an extra horizon fade in and out.
            float horizon = 0.0F;
            if (e.art() == UsurperArt.WING_RAIN) {
                double ta = MotionClock.artTime(e, pt);
                // Example: the horizon fades in from art time 16 to 22 and fades out again from
                // 110 to 116.
                horizon = smooth((float) ((ta - 16.0) / 6.0))
                        * (1.0F - smooth((float) ((ta - 104.0 - 6.0) / 6.0)));
            }
            UsurperCalamity.render(model, joints, f, origin, pose, buf, time, cal, horizon);
        }
        // heldSpear only works out the aim; the spear itself is drawn by UsurperSpearRenderer.
        if (e.art() == UsurperArt.ROYAL_METEOR) heldSpear(e, pt, f, origin, pose);
        super.m_7392_(e, yaw, pt, pose, buf, light);
    }

    /** Fading afterimages of earlier moments of the Unfallen art. */
    private void ghosts(UsurperEntity e, float pt, PoseStack pose, MultiBufferSource buf, double time) {
        // ta is the art's elapsed time and t the world clock the choreography takes.
        double ta = MotionClock.artTime(e, pt), t = e.m_9236_().m_46467_() + pt;
        Vec3 origin = e.m_20318_(pt);
        for (double gt : UsurperChoreo.unfallenGhosts(ta)) {
            // Only moments already passed.
            if (gt >= ta - 0.15) continue;
            // Example: a ghost of age 0 has alpha 0.32, age 4 has 0.16, and from age 7.5 onward
            // alpha falls to 0.02 or below and it is skipped.
            float a = (float) (0.32 * Math.max(0.0, 1.0 - (ta - gt) / 8.0));
            if (a <= 0.02F) continue;
            // Skip ghosts standing too close to where the body is now.
            UsurperFrame f = UsurperChoreo.frame(e.cast(), gt, t);
            // The current root is recomputed from the choreography at ta for every ghost and
            // compared against a distance of 1.2.
            if (f.root().m_82554_(UsurperChoreo.frame(e.cast(), ta, t).root()) < 1.2) continue;
            float yaw = f.yaw();
            KingChoreo.Solve solve = solve(f);
            // Passing a null entity gives the fixed cape hang; this overwrites the shared model,
            // which the main render's posture call restores afterwards.
            posture(f, solve, time, null, origin, 0.0);
            Vec3 root = f.root();
            pose.m_85836_();
            pose.m_85837_(root.f_82479_ - origin.f_82479_, root.f_82480_ - origin.f_82480_, root.f_82481_ - origin.f_82481_);
            pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - yaw));
            float s = f.scale();
            pose.m_85841_(-s, -s, s);
            pose.m_252880_(0.0F, -1.751F, 0.0F);
            // The fade is carried in the RGB tint, with alpha fixed at 1.
            model.m_7695_(pose, buf.m_6299_(UsurperRenderTypes.light(FULL)), LightTexture.f_109880_, OverlayTexture.f_118083_,
                    a, a * 0.78F, a * 0.4F, 1.0F);
            pose.m_85849_();
        }
    }

    // ------------------------------------------------------------ the holy blade

    private static final ResourceLocation HOLY =
            new ResourceLocation("fantasyweapons", "textures/fx/usurper_holy.png");

    /** The holy blade: two crossed quads from the hand to past the tip, cycling a three-frame flipbook. */
    private static void holyBlade(PoseStack pose, MultiBufferSource buf, UsurperFrame f, Vec3 origin, double time) {
        // a scales the blade's length, width and brightness, so it grows in as holy rises.
        float a = Mth.m_14036_(f.holy(), 0.0F, 1.0F);
        UsurperKinematics.Blade b = f.blade();
        Vec3 axis = b.axis().m_82541_();
        // Two planes, crossed, so one never turns edge-on and vanishes.
        Vec3 across = b.flat().m_82537_(axis).m_82541_();
        Vec3 flat2 = b.flat().m_82541_();
        // The base starts 0.3 × cutStart along the axis from the hand.
        double startOut = b.cutStart() * 0.3;
        Vec3 base = b.hand().m_82549_(axis.m_82490_(startOut)).m_82546_(origin);
        // The tip reaches 0.6 × a past the blade's own tip.
        Vec3 tip = b.tip().m_82549_(axis.m_82490_(0.6 * a)).m_82546_(origin);
        // Example: frame scale 1.5 and a 1 give a half width of 0.58; at a 0 it shrinks to 0.58 ×
        // 0.45 = 0.261.
        double halfHand = 0.58 * f.scale() / 1.5 * (0.45 + 0.55 * a);
        Matrix4f mat = pose.m_85850_().m_252922_();
        // The flipbook advances every 1/0.45 ≈ 2.2 ticks; at time 10, floor(4.5) = 4 and 4 % 3 =
        // 1, so u runs from 1/3 to 2/3.
        int cell = (int) Math.floor(time * 0.45) % 3;
        float u0 = cell / 3.0F, u1 = (cell + 1) / 3.0F;
        VertexConsumer vc = buf.m_6299_(UsurperRenderTypes.pixel(HOLY, false));
        plane(vc, mat, base, tip, across.m_82490_(halfHand), u0, u1, 0.97F * a);
        // The second plane is 0.6 as wide and drawn at lower alpha.
        plane(vc, mat, base, tip, flat2.m_82490_(halfHand * 0.6), u0, u1, 0.85F * a);
    }

    /**
     * The quad runs tip − s, tip + s, base + s, base − s; v is 0 at the tip and 1 at the base, and
     * u0 to u1 picks the flipbook column.
     */
    private static void plane(VertexConsumer c, Matrix4f m, Vec3 base, Vec3 tip, Vec3 s, float u0, float u1, float a) {
        vertex(c, m, tip.m_82546_(s), u0, 0.0F, a);
        vertex(c, m, tip.m_82549_(s), u1, 0.0F, a);
        vertex(c, m, base.m_82549_(s), u1, 1.0F, a);
        vertex(c, m, base.m_82546_(s), u0, 1.0F, a);
    }

    private static void vertex(VertexConsumer c, Matrix4f m, Vec3 p, float u, float v, float a) {
        // Vertices are white, so the texture colour shows unchanged and only alpha is varied.
        c.m_252986_(m, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_85950_(1.0F, 1.0F, 1.0F, a)
                .m_7421_(u, v).m_5752_();
    }

    /** A large translucent copy of the body, placed ahead of it along its facing during God Sweep. */
    private void godShadow(UsurperEntity e, UsurperFrame f, Vec3 origin, PoseStack pose, MultiBufferSource buf, float pt) {
        double ta = MotionClock.artTime(e, pt);
        // The shadow fades in over art time 0 to 30 and out from 106 to 126; at ta 15, smooth(0.5)
        // gives 0.5.
        float a = smooth((float) (ta / 30.0)) * (1.0F - smooth((float) ((ta - 92.0 - 14.0) / 20.0)));
        if (a <= 0.01F) return;
        double yr = Math.toRadians(f.yaw());
        // A horizontal unit vector along the frame's facing, built from sin and −cos of the yaw.
        Vec3 aim = new Vec3(Math.sin(yr), 0.0, -Math.cos(yr));
        // Moves out in front and rises as it fades in.
        Vec3 gatePos = f.root().m_82549_(aim.m_82490_(3.5 * a)).m_82520_(0.0, -1.0 - 2.0F * (1.0F - a), 0.0);
        // The shadow is between 2.025 and 2.7 times the frame scale, growing as it fades in.
        float gs = f.scale() * 2.7F * (0.75F + 0.25F * a);
        pose.m_85836_();
        pose.m_85837_(gatePos.f_82479_ - origin.f_82479_, gatePos.f_82480_ - origin.f_82480_, gatePos.f_82481_ - origin.f_82481_);
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - f.yaw()));
        pose.m_85841_(-gs, -gs, gs);
        pose.m_252880_(0.0F, -1.751F, 0.0F);
        // A translucent body copy, tinted warm, at alpha 0.32 × a.
        model.m_7695_(pose, buf.m_6299_(RenderType.m_234338_(BODY)), LightTexture.f_109880_, OverlayTexture.f_118083_,
                1.0F, 0.86F, 0.55F, 0.32F * a);
        // Faint seam glow over the shadow.
        model.m_7695_(pose, buf.m_6299_(UsurperRenderTypes.light(SEAMS)), LightTexture.f_109880_, OverlayTexture.f_118083_,
                0.08F * a, 0.08F * a * 0.8F, 0.08F * a * 0.4F, 1.0F);
        pose.m_85849_();
    }

    /**
     * Assigns rather than adds, overriding both posture and the walk swing; rein tilts both legs'
     * pitch together, which is −1.1 when rein is 0.
     */
    private void seat(float rein) {
        model.f_102813_.f_104203_ = -1.1F + rein;
        model.f_102813_.f_104204_ = 0.15F;
        model.f_102813_.f_104205_ = 0.62F;
        model.f_102814_.f_104203_ = -1.1F + rein;
        model.f_102814_.f_104204_ = -0.15F;
        model.f_102814_.f_104205_ = -0.62F;
        for (int side = 0; side < 2; side++) {
            joints.shin()[side].f_104203_ = 1.3F;
            joints.shin()[side].f_104205_ = side == 0 ? -0.45F : 0.45F;
            joints.foot()[side].f_104203_ = -0.2F;
        }
    }

    /** Draws the spear in the left hand during its window of the Royal Meteor art, at the aim the effects compute. */
    private static void heldSpear(UsurperEntity e, float pt, UsurperFrame f, Vec3 origin, PoseStack pose) {
        double ta = MotionClock.artTime(e, pt);
        // The spear shows only for art time from 89 up to but not including 114.
        if (ta < 89.0 || ta >= 114.0) return;
        Vec3 aim = ArtRoyalMeteorFx.heldAim(e, f, ta);
        UsurperSpearRenderer.held(f.blade().leftHand(), aim, origin, pose);
    }

    // --------------------------------------------------------------- the rig

    /** Weapon solve: from the running body when there is one, otherwise from the legacy pose. */
    private static KingChoreo.Solve solve(UsurperFrame f) {
        // A running body gives the weapon solve directly; otherwise the legacy pose is converted
        // and solved as a greatsword.
        return f.body() != null
                ? UsurperRigPose.weapon(f.body())
                : KingChoreo.solve(clientPose(f.pose()), KingChoreo.Weapon.GREATSWORD);
    }

    private void posture(UsurperFrame f, KingChoreo.Solve solve, double time, UsurperEntity e, Vec3 origin, double now) {
        // Every part is reset and made visible before anything writes to it, since the parts still
        // hold values from the last draw, an afterimage or Calamity hiding.
        root.m_171331_().forEach(p -> {
            p.m_233569_();
            p.f_104207_ = true;
        });
        // Without a running body, a body is built from the legacy pose and solved here.
        UsurperRigPose.apply(model, joints, f.body() != null ? f.body() : UsurperBody.solve(UsurperBody.fromLegacy(f.pose())));

        float dv = f.divinity();
        // 0.2617994 rad is 15°, reached as divinity rises from 0.55 to 1.
        float breast = 0.2617994F * smooth((dv - 0.55F) / 0.45F);
        bones.breastR.f_104204_ = breast;
        bones.breastL.f_104204_ = -breast;

        // pauld ramps from 0 at divinity 0.4 to its full 0.4 at divinity 1.
        float pauld = 0.4F * smooth((dv - 0.4F) / 0.6F);
        for (int side = 0; side < 2; side++)
            for (int i = 0; i < 3; i++) {
                ModelPart p = bones.pauldrons[side][i];
                float g = (float) Math.sin(time * 0.07 + i * 1.3 + side) * 0.25F * pauld;
                // Example at pauld 0.4 on side 0: tier 0 moves −0.24 in x and −0.56 + g in y, tier
                // 2 moves −0.64 in x and −0.16 + g in y, so the outer tiers spread wider and lift
                // less.
                p.f_104200_ += (side == 0 ? -1 : 1) * pauld * (0.6F + 0.5F * i);
                p.f_104201_ += -pauld * (1.4F - 0.5F * i) + g;
            }

        // Tassets follow the legs and lean against the body's pitch.
        float nod = model.f_102810_.f_104203_;
        // Example with nod 0: leg pitch −0.5 adds −0.5 to the tasset, while +0.4 adds only 0.1, so
        // forward swings are damped to a quarter.
        bones.tassetR.f_104203_ += Math.min(0.0F, model.f_102813_.f_104203_) + 0.25F * Math.max(0.0F, model.f_102813_.f_104203_) - nod * 0.7F;
        bones.tassetL.f_104203_ += Math.min(0.0F, model.f_102814_.f_104203_) + 0.25F * Math.max(0.0F, model.f_102814_.f_104203_) - nod * 0.7F;
        bones.tassetRs.f_104203_ -= nod * 0.7F;
        bones.tassetLs.f_104203_ -= nod * 0.7F;

        // The cape hangs as a three-segment chain from the nape, driven by the entity's cape state;
        // ghosts without an entity get a fixed hang.
        if (e != null) {
            org.joml.Matrix4f mat = UsurperCalamity.bodyFrame(model, joints, f, origin);
            Vector3f nape = mat.transformPosition(new Vector3f(0.0F, 0.5F / 40F, 6.0F / 32F));
            Vec3 up = direction(mat, 0.0F, 1.0F, 0.0F);
            Vec3 toward = direction(mat, 0.0F, 0.0F, 1.0F);
            Vec3 side = direction(mat, -1.0F, 0.0F, 0.0F);
            // px is one sixteenth of the frame scale; the three segment lengths are 9.84, 9.84 and
            // 10.08 times it.
            double px = f.scale() / 16.0;
            double[] seg = new double[] { 9.84 * px, 9.84 * px, 10.08 * px };
            // The nape offset is transformed into the origin-relative frame and added to origin to
            // give the world point the hang starts from.
            UsurperCape.Hang hang = UsurperCape.of(e).hang(now, origin.m_82520_(nape.x, nape.y, nape.z), up, toward, side, seg);
            for (int i = 0; i < 3; i++) {
                bones.cape[i].f_104203_ = hang.pitch()[i];
                bones.cape[i].f_104205_ = hang.side()[i];
            }
        } else {
            // With no entity, the first segment's pitch is capped at 0.3.
            bones.cape[0].f_104203_ = Math.min(0.3F, 0.12F - nod * 0.85F);
            bones.cape[1].f_104203_ = 0.1F;
            bones.cape[2].f_104203_ = 0.08F;
        }
        // Divinity turns the cape segments from cloth to light, from the bottom segment up.
        float open = dv * 3.4F - 1.2F;
        for (int i = 0; i < 3; i++) {
            boolean cloth = (2 - i) < open;
            bones.capeCloth[i].f_104207_ = !cloth;
            bones.capeLight[i].f_104207_ = cloth;
        }

        // The crests grow in as divinity rises from 0.45 to 0.85.
        float crest = smooth((dv - 0.45F) / 0.4F);
        scale(bones.crestR, crest);
        scale(bones.crestL, crest);

        float wings = f.wings();
        scale(bones.sigil, wings);
        // The sigil spins slowly with time.
        bones.sigil.f_104205_ = (float) (time * 0.004);
        // Each blade pulses between 0.94 and 1.06 along one axis, with its phase set by its index.
        for (int i = 0; i < BLADES; i++)
            bones.blades[i].f_233554_ = 1.0F + 0.06F * (float) Math.sin(time * 0.11 + i * 2.1);
    }

    /** Turns a direction through the matrix and normalizes it. */
    private static Vec3 direction(org.joml.Matrix4f mat, float x, float y, float z) {
        // transformDirection leaves out the matrix's translation, so only the rotation and scale
        // turn the vector.
        Vector3f d = mat.transformDirection(new Vector3f(x, y, z));
        return new Vec3(d.x, d.y, d.z).m_82541_();
    }

    // ----------------------------------------------------------------- the fire

    private void glow(PoseStack pose, MultiBufferSource buf, UsurperFrame f, double time) {
        float d = f.divinity();
        // local, lx, ly and lz tint the layers from darker tones at divinity 0 toward white at
        // divinity 1.
        float local = 0.55F + 0.35F * d;
        float lx = 0.25F + 0.45F * d, ly = 0.15F + 0.5F * d, lz = 0.45F + 0.45F * d;
        int full = LightTexture.f_109880_;
        int overlay = OverlayTexture.f_118083_;
        // The eyes always glow at 0.7 to 1; cracks ramp in from 0.12 to 0.57, seams from 0.38 to
        // 0.78 up to 0.6, and the full glow from 0.68 up to 0.32.
        layer(pose, buf, EYES, 0.7F + 0.3F * d, 1.0F, local, lx);
        layer(pose, buf, CRACKS, smooth((d - 0.12F) / 0.45F) * 0.9F, 1.0F, lz, ly);
        layer(pose, buf, SEAMS, smooth((d - 0.38F) / 0.4F) * 0.6F, 1.0F, local, lx);
        layer(pose, buf, FULL, smooth((d - 0.68F) / 0.32F) * 0.32F, 1.0F, local, lx);

        // Light rig: the sun on the torso, mask and flames on the head, and the foot lights.
        light.pose(f, time);
        float g = 0.55F + 0.35F * d;
        VertexConsumer emit = buf.m_6299_(UsurperRenderTypes.light(LIGHT));
        pose.m_85836_();
        // Each light part is drawn under the transform of its matching body part, since the light
        // rig is never posed with the model.
        UsurperRigPose.torso(model, joints, pose);
        light.sun.m_104306_(pose, emit, full, overlay, g, g * local, g * lx, 1.0F);
        pose.m_85849_();
        for (ModelPart part : new ModelPart[] {light.mask, light.flames}) {
            pose.m_85836_();
            // Applying this model part's transform carries the mask and flames with it.
            model.f_102808_.m_104299_(pose);
            part.m_104306_(pose, emit, full, overlay, g, g * local, g * lx, 1.0F);
            pose.m_85849_();
        }
        for (int side = 0; side < 2; side++) for (int i = 0; i < 2; i++) {
            pose.m_85836_();
            UsurperRigPose.foot(model, joints, side, pose);
            light.feet[side][i].m_104306_(pose, emit, full, overlay, g, g * local, g * lx, 1.0F);
            pose.m_85849_();
        }
    }

    private void layer(PoseStack pose, MultiBufferSource buf, ResourceLocation tex, float alpha, float r, float g, float b) {
        // Layers whose alpha is near zero are skipped, so faded layers issue no draw.
        if (alpha <= 0.004F) return;
        model.m_7695_(pose, buf.m_6299_(UsurperRenderTypes.light(tex)), LightTexture.f_109880_, OverlayTexture.f_118083_,
                alpha * r, alpha * g, alpha * b, 1.0F);
    }

    // ---------------------------------------------------------------- helpers

    private static void scale(ModelPart p, float k) {
        // Below 0.01 the part is hidden, and its scale is floored at 0.01 so it never reaches
        // zero.
        p.f_104207_ = k > 0.01F;
        float s = Math.max(k, 0.01F);
        p.f_233553_ = p.f_233554_ = p.f_233555_ = s;
    }

    /**
     * A smoothstep on the clamped input; for example 0.5 gives 0.5 and 0.25 gives 0.15625.
     */
    private static float smooth(float t) {
        t = Mth.m_14036_(t, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    @Override
    public ResourceLocation m_5478_(UsurperEntity e) {
        return BODY;
    }

    // --------------------------------------------------------------------- parts

    /** Model bones the posture reads every frame, gathered once from the rig. */
    private static final class Bones {
        /**
         * Breasts, tassets and pauldrons are offset or rotated on top of the solved body; the
         * crests, sigil and cape are scaled or switched.
         */
        final ModelPart breastR, breastL, tassetR, tassetL, tassetRs, tassetLs;
        final ModelPart crestR, crestL, sigil;
        final ModelPart[][] pauldrons = new ModelPart[2][3]; // [side][tier]
        final ModelPart[] cape = new ModelPart[3];
        final ModelPart[] capeCloth = new ModelPart[3];
        final ModelPart[] capeLight = new ModelPart[3];
        final ModelPart[] blades = new ModelPart[BLADES];

        Bones(ModelPart root) {
            ModelPart body = root.m_171324_("body");
            ModelPart head = root.m_171324_("head");
            ModelPart chest = body.m_171324_("chest");
            breastR = chest.m_171324_("breast_r");
            breastL = chest.m_171324_("breast_l");
            tassetR = body.m_171324_("tasset_r");
            tassetL = body.m_171324_("tasset_l");
            tassetRs = body.m_171324_("tasset_rs");
            tassetLs = body.m_171324_("tasset_ls");
            crestR = head.m_171324_("crest_r");
            crestL = head.m_171324_("crest_l");
            sigil = chest.m_171324_("sigil");
            for (int i = 0; i < BLADES; i++)
                blades[i] = sigil.m_171324_("blade_" + i);
            String[] arms = { "right_arm", "left_arm" };
            for (int side = 0; side < 2; side++)
                for (int i = 0; i < 3; i++)
                    pauldrons[side][i] = root.m_171324_(arms[side]).m_171324_("pauldron_" + "rl".charAt(side) + i);
            // Each cape segment is looked up under the previous one, so cape_1 is a child of
            // cape_0 and cape_2 a child of cape_1.
            ModelPart parent = chest.m_171324_("cape");
            for (int i = 0; i < 3; i++) {
                cape[i] = parent.m_171324_("cape_" + i);
                capeCloth[i] = cape[i].m_171324_("cape_" + i + "_cloth");
                capeLight[i] = cape[i].m_171324_("cape_" + i + "_light");
                parent = cape[i];
            }
        }
    }

    /** Parts of the light rig, looked up once. */
    private static final class LightRig {
        final ModelPart sun, mask, flames;
        final ModelPart[] flame = new ModelPart[FLAMES];
        final ModelPart[][] feet = new ModelPart[2][2];

        LightRig(ModelPart l) {
            ModelPart body = l.m_171324_("body");
            ModelPart head = l.m_171324_("head");
            ModelPart right = l.m_171324_("right_leg");
            ModelPart left = l.m_171324_("left_leg");
            sun = body.m_171324_("sun");
            mask = head.m_171324_("mask");
            flames = head.m_171324_("flames");
            for (int i = 0; i < FLAMES; i++)
                flame[i] = flames.m_171324_("flame_" + i);
            for (int i = 0; i < 2; i++) {
                feet[0][i] = right.m_171324_("foot_r" + i);
                feet[1][i] = left.m_171324_("foot_l" + i);
            }
        }

        /**
         * Sets visibility, scale and spin for this frame's divinity; glow() then places and draws
         * the parts.
         */
        void pose(UsurperFrame f, double time) {
            float d = f.divinity();
            UsurperRenderer.scale(sun, f.wings());
            sun.f_104205_ = (float) (-time * 0.006);
            UsurperRenderer.scale(mask, UsurperRenderer.smooth((d - 0.75F) / 0.25F));
            for (int i = 0; i < FLAMES; i++) {
                // A product of two sines with per-flame rates and offsets, so flicker stays
                // between −1 and 1.
                float flicker = (float) (Math.sin(time * (0.37 + i * 0.05) + i * 2.1) * Math.sin(time * 0.23 + i));
                // Example: at divinity 1 a flame's y scale swings between 1.04 and 1.56.
                flame[i].f_233554_ = (0.55F + 0.75F * d) * (0.8F + 0.2F * flicker);
                flame[i].f_233553_ = 0.8F + 0.3F * d;
            }
            float feetShow = UsurperRenderer.smooth((d - 0.65F) / 0.35F);
            for (int side = 0; side < 2; side++)
                for (int i = 0; i < 2; i++) {
                    UsurperRenderer.scale(feet[side][i], feetShow);
                    // The pulse multiplies the y scale scale() has just set, so at full show a
                    // foot light ranges from 0.7 to 1.0.
                    feet[side][i].f_233554_ *= 0.85F + 0.15F * (float) Math.sin(time * 0.5 + i * 1.7);
                }
        }
    }
}
