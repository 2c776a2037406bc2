/*
 * Draws the client visuals for each locked entry in LegionArts.WANINGS on every frame, entered
 * either from the AFTER_WEATHER stage event or from ShaderCompat's late world event. For each
 * entry, draw builds a camera-relative pose and then walks the three rounds. For each round it
 * draws a posed echo of the king, with faint trailing copies around the hit, and then the ground
 * aimer, impact crescent and scar through marks. A final crescent is added between ages 30 and 40.
 * The echoes share one lazily built set of skeleton models that is reposed before every draw, so
 * they must be drawn one after another. All geometry goes through FxBuffers, which is flushed
 * after each echo pass and once more at the end of draw.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.client.Bloom;
import com.example.mymod.client.FxBuffers;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.WaningMoonMotion;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client effects of the Waning Moon art: three translucent echoes of the king per round with
 * trailing copies around each hit, ground aimers and scars, impact crescents, and a final
 * crescent past the dash end.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class WaningMoonFx
{
    private WaningMoonFx() {}

    /**
     * Opacity factor for body and armor in the depth and translucent passes; the sheen pass
     * ignores it and scales its colour by alpha instead.
     */
    static final float BODY_ALPHA = 0.72f;
    /** Scale the echo model is drawn at. */
    static final float SCALE = 1.1f;

    /**
     * Colours are RGB triples in 0..1: BODY tints passes 0 and 1, SHEEN tints pass 3, CORE is used
     * for bright strip centres and the weapon, and COOL for the wider halos.
     */
    private static final float[] BODY = {0.62f, 0.76f, 1.0f};
    private static final float[] SHEEN = {0.20f, 0.32f, 0.62f};
    private static final float[] CORE = {0.93f, 0.96f, 1.0f};
    private static final float[] COOL = {0.45f, 0.62f, 1.0f};
    /** Per-round crescent tilt. */
    private static final float[] TILT = {-12f, 18f, 40f};
    /** Tilt of the finishing crescent. */
    private static final float FINISH_TILT = -8f;

    /** Crescent lifetime in ticks. */
    private static final int CRESCENT_LIFE = 8;
    /** Age at which the ground scars are gone. */
    private static final int SCARS_GONE = 42;

    /**
     * Shared by every echo and reposed before each one, so the previous echo's pose is always
     * overwritten; built on first use by models().
     */
    private static SkeletonModel<OldKingdomLegionEntity> body;
    /**
     * Armor layer used for head, chest and feet pieces.
     */
    private static SkeletonModel<OldKingdomLegionEntity> outer;
    /**
     * Armor layer used for leg pieces, matching the vanilla split into texture layers 1 and 2.
     */
    private static SkeletonModel<OldKingdomLegionEntity> inner;

    /**
     * The stage hook draws only at AFTER_WEATHER, and only when ShaderCompat.deferWorldFx() is
     * false; onLate calls the same draw.
     */
    @SubscribeEvent
    public static void onStage(final RenderLevelStageEvent event)
    {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || ShaderCompat.deferWorldFx())
            return;
        draw(event.getPoseStack(), event.getCamera().m_90583_(), event.getPartialTick());
    }

    /**
     * Uses the late event's own level pose, camera and partial tick in place of the stage event's.
     */
    @SubscribeEvent
    public static void onLate(final ShaderCompat.LateWorld world)
    {
        draw(world.levelPose(), world.camera().m_90583_(), world.partialTick());
    }

    /**
     * body is the guard for all three models, so they are created together exactly once and reused
     * for the rest of the session.
     */
    private static void models()
    {
        if (body != null)
            return;
        final EntityModelSet set = Minecraft.m_91087_().m_167973_();
        body = new SkeletonModel<>(set.m_171103_(ModelLayers.f_171236_));
        outer = new SkeletonModel<>(set.m_171103_(ModelLayers.f_171239_));
        inner = new SkeletonModel<>(set.m_171103_(ModelLayers.f_171238_));
        body.f_102610_ = false;
        outer.f_102610_ = false;
        inner.f_102610_ = false;
    }

    /**
     * Rebuilds a world-space pose from the stage matrix, then draws echoes and marks for every
     * live, locked entry; ages are measured in fractional ticks.
     */
    private static void draw(final PoseStack stack, final Vec3 camera, final float partial)
    {
        // Nothing is drawn without a level, with no active entries, or during a shadow pass.
        final ClientLevel level = LegionArts.ensure();
        if (level == null || LegionArts.WANINGS.isEmpty() || ShaderCompat.shadowPass())
            return;

        models();
        // A fresh stack is seeded with LevelStageMatrix.forStage(stack). Its normal matrix is
        // taken from the upper 3x3 of that pose, and it is shifted by the negated camera position,
        // so every later point can be given in world coordinates. For example, an echo at x=100
        // with the camera at x=98 ends up 2 blocks in front.
        final PoseStack world = new PoseStack();
        world.m_85850_().m_252922_().set(LevelStageMatrix.forStage(stack));
        world.m_85850_().m_252943_().set(new Matrix3f(world.m_85850_().m_252922_()));
        world.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        // Adding the partial tick to game time lets age advance smoothly between ticks, not in
        // whole steps.
        final double now = level.m_46467_() + partial;

        try
        {
            // The finally block flushes FxBuffers even if drawing throws, so no half-filled batch
            // lingers into the next frame.
            for (LegionArts.Waning finisher : LegionArts.WANINGS)
            {
                // An entry is skipped unless it is locked and its actor id resolves to a living
                // OldKingdomLegionEntity, which supplies the skin, armor and held weapon.
                if (!finisher.locked || !(level.m_6815_(finisher.actor) instanceof OldKingdomLegionEntity king) || !king.m_6084_())
                    continue;
                // One age per entry drives all three rounds, the marks and the finishing crescent.
                final double age = finisher.age(now);

                // The round index i selects the timing, placement and tilt for that round in
                // WaningMoonMotion and TILT.
                for (int i = 0; i < 3; i++)
                {
                    // The echo shows only within [spawn(i), fadeEnd(i)), while marks is called
                    // every time because it keeps its own time windows.
                    if (age >= WaningMoonMotion.spawn(i) && age < WaningMoonMotion.fadeEnd(i))
                    {
                        // The facing comes from the reversed radial vector for this round, so the
                        // echo looks against its radial direction.
                        final float yaw = WaningMoonMotion.yaw(WaningMoonMotion.radial(finisher.direction, i).m_82490_(-1.0));
                        final float alpha = WaningMoonMotion.opacity(i, age);
                        final int hit = WaningMoonMotion.hit(i);
                        // For the three ticks from hit-1 to hit+2, two copies lag the echo by 1.0
                        // and 0.5 ticks. They are drawn oldest first at 22% and 45% of the echo's
                        // alpha, without a depth or sheen pass. With hit 10 and age 10.3, the
                        // copies sit at ages 9.3 and 9.8.
                        if (age >= hit - 1 && age < hit + 2) // trailing copies around the hit
                            for (int trail = 2; trail >= 1; trail--)
                            {
                                final double trailAge = age - trail * 0.5;
                                echo(king, world, camera, WaningMoonMotion.echoPosition(finisher.from, finisher.target, finisher.direction, i, trailAge),
                                        yaw, LegionArtPoses.waningEcho(i, trailAge),
                                        alpha * (trail == 1 ? 0.45f : 0.22f), false);
                            }
                        // Only the main echo passes depth=true, which adds the depth pre-pass and
                        // the sheen pass.
                        echo(king, world, camera, WaningMoonMotion.echoPosition(finisher.from, finisher.target, finisher.direction, i, age),
                                yaw, LegionArtPoses.waningEcho(i, age), alpha, true);
                    }
                    // The ground aimer, impact crescent and scar for this round, each with its own
                    // time window.
                    marks(world, camera, finisher, i, age);
                }
                // Finishing crescent just past the end of the dash.
                if (age >= 30.0 && age < 40.0)
                    crescent(world, camera, WaningMoonMotion.dashEnd(finisher.from, finisher.target, finisher.direction)
                            .m_82549_(finisher.direction.m_82490_(1.1)).m_82520_(0, 1.05, 0), finisher.direction, FINISH_TILT, 2.6,
                            age - 30.0, 1.25f);
            }
        }
        finally
        {
            FxBuffers.get().m_109911_();
        }
    }

    /** One echo: the posed body, armor and weapon, then the blade streak. */
    private static void echo(final OldKingdomLegionEntity king, final PoseStack world, final Vec3 camera,
            final Vec3 pos, final float yaw, final KingChoreo.Pose labPose, final float alpha, final boolean depth)
    {
        // A near-invisible echo is skipped before any posing or buffer work.
        if (alpha <= 0.001f)
            return;
        // The lab pose is solved for a sabre grip. The same solve feeds the model pose, the weapon
        // placement and the hand and tip used for the streak.
        final KingChoreo.Solve solve = KingChoreo.solve(labPose, KingChoreo.Weapon.SABRE);
        // Because body is shared, its parts are prepared here before KingChoreo.applyTo writes the
        // new solve, so nothing carries over from the previous echo.
        body.f_102808_.m_171331_().forEach(ModelPart::m_233569_);
        KingChoreo.applyTo(body, solve, true, false);
        // The head pose is copied to the second head part, and the body's pose is copied onto both
        // armor layers so the armor follows the solved limbs.
        body.f_102809_.m_104315_(body.f_102808_);
        body.m_102872_(outer);
        body.m_102872_(inner);

        // The pose changes below are undone in finally, so the streaks and the next echo start
        // from the world pose.
        world.m_85836_();
        try
        {
            world.m_85837_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
            // Turning by 180 minus yaw, scaling by -SCALE on X and Y, and shifting by -1.501 is
            // the usual living-entity model transform. It puts the feet of the 1.1-scaled model on
            // pos.
            world.m_252781_(Axis.f_252436_.m_252977_(180f - yaw));
            world.m_85841_(-SCALE, -SCALE, SCALE);
            world.m_85837_(0, -1.501, 0);
            // The depth pre-pass lets the translucent pass show only the front-most surfaces of
            // this echo. Each pass is flushed before the next, so the passes reach the screen in
            // this order.
            if (depth) // depth pass only for the main echo
            {
                surface(king, world, solve, alpha, 0);
                FxBuffers.get().m_109911_();
            }
            surface(king, world, solve, alpha, 1);
            FxBuffers.get().m_109911_();
            if (depth)
            {
                surface(king, world, solve, alpha, 3); // sheen, drawn last
                FxBuffers.get().m_109911_();
            }
        }
        finally
        {
            world.m_85849_();
        }

        // KingChoreo.world maps the solved hand and tip with the same pos, yaw and scale as the
        // model, so the streak runs along the drawn blade.
        final Vec3 hand = KingChoreo.world(pos, yaw, SCALE, solve.hand());
        final Vec3 tip = KingChoreo.world(pos, yaw, SCALE, solve.tip());
        // A wide cool halo goes under a thin bright core, both fading slightly from hand to tip.
        streak(world, camera, hand, tip, 0.05f, 0.03f, COOL, alpha * 0.4f, COOL, alpha * 0.3f, Material.GLOW);
        streak(world, camera, hand, tip, 0.016f, 0.01f, CORE, alpha * 0.95f, CORE, alpha, Material.GLOW);
    }

    /**
     * Draws body and armor for one pass (0 depth, 1 translucent, 3 sheen tinted by alpha);
     * passes 0 and 1 also draw the held weapon.
     */
    private static void surface(final OldKingdomLegionEntity king, final PoseStack world, final KingChoreo.Solve solve, final float alpha, final int pass)
    {
        // In pass 3 the SHEEN colour is scaled by alpha at full opacity; in passes 0 and 1 BODY is
        // kept and alpha*BODY_ALPHA becomes the opacity. With alpha 0.5, pass 1 gives (0.62, 0.76,
        // 1.0) at 0.36, and pass 3 gives (0.31, 0.16, 0.10) at 1.
        final float[] tint = pass == 3 ? SHEEN : BODY;
        final float r = pass == 3 ? tint[0] * alpha : tint[0];
        final float g = pass == 3 ? tint[1] * alpha : tint[1];
        final float b = pass == 3 ? tint[2] * alpha : tint[2];
        final float a = pass == 3 ? 1f : alpha * BODY_ALPHA;
        // The skin is whatever texture the king's own entity renderer reports, so the echo wears
        // the same texture as the king.
        final var skin = Minecraft.m_91087_().m_91290_().m_114382_(king).m_5478_(king);
        // 0xF000F0 is full-bright packed light, and the overlay is the plain one, so echoes ignore
        // world lighting and damage tint.
        body.m_7695_(world, skin(skin, pass), 0xF000F0, OverlayTexture.f_118083_, r, g, b, a);
        // Only items that are ArmorItems are drawn; empty slots and other items are skipped.
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
        {
            final ItemStack piece = king.m_6844_(slot);
            if (!(piece.m_41720_() instanceof ArmorItem))
                continue;
            final var layer = slot == EquipmentSlot.LEGS ? inner : outer;
            // All parts of the layer are hidden first, and the switch then shows only the parts
            // this slot covers. This is needed because each layer is reused for several slots
            // within one pass.
            layer.m_8009_(false);
            switch (slot)
            {
                case HEAD ->
                    {
                        layer.f_102808_.f_104207_ = true;
                        layer.f_102809_.f_104207_ = true;
                    }
                case CHEST ->
                    {
                        layer.f_102810_.f_104207_ = true;
                        layer.f_102812_.f_104207_ = true;
                        layer.f_102811_.f_104207_ = true;
                    }
                case LEGS ->
                    {
                        layer.f_102810_.f_104207_ = true;
                        layer.f_102814_.f_104207_ = true;
                        layer.f_102813_.f_104207_ = true;
                    }
                case FEET ->
                    {
                        layer.f_102814_.f_104207_ = true;
                        layer.f_102813_.f_104207_ = true;
                    }
                default -> {}
            }
            // The armor texture is drawn with the same tint and pass as the body.
            layer.m_7695_(world, skin(armorTexture(king, piece, slot), pass), 0xF000F0, OverlayTexture.f_118083_, r, g, b, a);
        }
        // The sheen pass covers only body and armor and never draws the weapon.
        if (pass == 3)
            return;

        // The weapon goes in its own pushed pose. The solved hand point is in model pixels, so it
        // is divided by 16, then the weapon basis rotates both the pose and normal matrices, and
        // after scaling the item's grip point at the current slide is moved to the origin.
        world.m_85836_(); // held weapon, placed at the solved hand
        world.m_252880_(-solve.hand().x / 16f, -solve.hand().y / 16f, -solve.hand().z / 16f);
        final Matrix3f basis = KingChoreo.weaponBasis(solve);
        world.m_85850_().m_252922_().mul(new Matrix4f(basis));
        world.m_85850_().m_252943_().mul(basis);
        world.m_85841_(solve.weapon().scale, solve.weapon().scale, solve.weapon().scale);
        final Vector3f point = solve.weapon().itemPoint(solve.slide());
        world.m_252880_(-point.x, -point.y, -point.z);
        // The weapon is recoloured to CORE through Textured. The depth pass writes through
        // BLADE_DEPTH, and opacity is alpha*0.85 capped at 1; for example, alpha 1 gives 0.85.
        final var tint2 = new Textured(FxBuffers.get().m_6299_(pass == 0 ? Material.BLADE_DEPTH : Material.BLADE),
                CORE[0], CORE[1], CORE[2], Math.min(1f, alpha * 0.85f));
        // The main-hand item is rendered with display context NONE into the pose prepared above.
        item(king, king.m_21205_(), ItemDisplayContext.NONE, world, tint2);
        world.m_85849_();
    }

    /** Buffer for a skin texture in the given pass. */
    private static VertexConsumer skin(final ResourceLocation texture, final int pass)
    {
        // Pass 0 uses the cached depth-only type from Material.depth, pass 3 and every other pass
        // each use their own RenderType factory for the same texture.
        return FxBuffers.get().m_6299_(pass == 0 ? Material.depth(texture)
                : pass == 3 ? RenderType.m_110488_(texture) : RenderType.m_110473_(texture));
    }

    /**
     * Caches ResourceLocations by resolved path string, so each armor texture object is created
     * once.
     */
    private static final Map<String, ResourceLocation> ARMOR = new HashMap<>();

    /** Vanilla armor texture path, resolved through Forge's per-item armor texture hook. */
    private static ResourceLocation armorTexture(final OldKingdomLegionEntity king, final ItemStack stack, final EquipmentSlot slot)
    {
        // A namespaced material name is split at the first colon. For "foo:steel" on the chest the
        // path becomes "foo:textures/models/armor/steel_layer_1.png"; with no colon the namespace
        // is "minecraft", and legs use layer 2.
        final ArmorItem item = (ArmorItem) stack.m_41720_();
        String materialId = item.m_40401_().m_6082_();
        String namespace = "minecraft";
        final int colon = materialId.indexOf(':');
        if (colon >= 0)
        {
            namespace = materialId.substring(0, colon);
            materialId = materialId.substring(colon + 1);
        }
        final String vanilla = String.format(Locale.ROOT, "%s:textures/models/armor/%s_layer_%d.png",
                namespace, materialId, slot == EquipmentSlot.LEGS ? 2 : 1);
        // The Forge hook may replace the built path with an item-specific texture; the type
        // argument is passed as null.
        final String resolved = ForgeHooksClient.getArmorTexture(king, stack, vanilla, slot, null);
        return ARMOR.computeIfAbsent(resolved, ResourceLocation::new);
    }

    private static void item(final OldKingdomLegionEntity king, final ItemStack stack,
                             final ItemDisplayContext context, final PoseStack world, final VertexConsumer output)
    {
        // The buffer lookup returns output for every render type, so every quad of the item goes
        // through the Textured wrapper.
        Minecraft.m_91087_().m_91291_().m_269491_(king, stack, context, false, world, type -> output,
                king.m_9236_(), 0xF000F0, OverlayTexture.f_118083_, king.m_19879_());
    }

    /** Ground aimer, impact crescent and scar for one round. */
    private static void marks(final PoseStack world, final Vec3 camera, final LegionArts.Waning finisher, final int spawn, final double age)
    {
        // readyAt gives the tick at which the aimer starts; entry and exit are lifted 0.04 so the
        // strips sit just above the ground.
        final int hit = WaningMoonMotion.hit(spawn);
        final int flagstone = WaningMoonMotion.readyAt(spawn);
        final Vec3 from = WaningMoonMotion.entry(finisher.target, finisher.direction, spawn).m_82520_(0, 0.04, 0);
        final Vec3 to = WaningMoonMotion.exit(finisher.target, finisher.direction, spawn).m_82520_(0, 0.04, 0);

        // Aimer: a line growing from entry toward exit before the hit.
        if (age >= flagstone && age < hit)
        {
            // The aimer head reaches the exit 3 ticks after it starts, while opacity rises from
            // 0.35 toward 0.8 at the hit. With readyAt 4, hit 10 and age 5.5, progress is 0.5 and
            // a is 0.4625. When hit is not after readyAt the window is empty, so the division
            // never runs with a zero span.
            final float progress = (float) Mth.m_14008_((age - flagstone) / 3.0, 0.0, 1.0);
            final float a = 0.35f + 0.45f * (float) ((age - flagstone) / (hit - flagstone));
            final Vec3 head = from.m_165921_(to, progress);
            // A narrow bright core strip is drawn over a wider faint halo strip.
            ground(world, from, head, 0.07f, CORE, a, COOL, a * 0.4f, Material.GLOW);
            ground(world, from, head, 0.30f, COOL, a * 0.22f, COOL, a * 0.08f, Material.GLOW);
        }
        // Impact crescent at the target.
        if (age >= hit && age < hit + CRESCENT_LIFE)
            crescent(world, camera, finisher.target.m_82520_(0, 1.05, 0), WaningMoonMotion.direction(from, to), TILT[spawn], 1.5, age - hit, 1f);
        // Scar along the strike line until SCARS_GONE.
        if (age >= hit && age < SCARS_GONE)
        {
            // The scar starts at strength 0.78 and decays toward 0.18 with a 4-tick constant. From
            // age 30 it flares back to 0.98, and the second factor fades it linearly from age 36
            // to 0 at 42, which is SCARS_GONE. At age 39 that gives (0.18 + 0.8*e^-3) * 0.5 ≈
            // 0.11.
            final double dt = age - hit;
            final double scarFall = age - 30.0;
            float strength = (float) (0.6 * Math.exp(-dt / 4.0) + 0.18);
            if (scarFall >= 0.0) // after the finishing strike the scars flare again, then fade out
                strength = (float) (0.18 + 0.8 * Math.exp(-scarFall / 3.0)) * (1f - (float) Mth.m_14008_((scarFall - 6.0) / 6.0, 0.0, 1.0));
            // Near and far alphas are equal, so the scar is even along its length.
            ground(world, from, to, 0.035f, CORE, strength, CORE, strength, Material.GLOW);
            ground(world, from, to, 0.18f, COOL, strength * 0.30f, COOL, strength * 0.30f, Material.GLOW);
        }
    }

    /** A tilted arc of glow strips that brightens briefly, then decays and drifts outward. */
    private static void crescent(final PoseStack world, final Vec3 camera, final Vec3 center, final Vec3 outward,
                                 final float falloffTilt, final double width, final double age, final float peak)
    {
        // A negative age means the crescent has not started yet.
        if (age < 0)
            return;
        // Brightness rises from 0.6 to 1 over the first tick, then decays with a 2.6-tick
        // constant, scaled by peak. With peak 1 it is about 0.10 at age 7 and below the 0.01
        // cutoff from age 13, after which nothing is drawn.
        final float fade = peak * (float) (age < 1.0 ? 0.6 + 0.4 * age : Math.exp(-(age - 1.0) / 2.6));
        if (fade < 0.01f)
            return;
        // flat is outward turned 90 degrees in the horizontal plane. fall tilts it up or down by
        // falloffTilt degrees to give the direction the arc spans.
        final Vec3 flat = new Vec3(-outward.f_82481_, 0, outward.f_82479_); // horizontal axis across the arc
        final double tilt = Math.toRadians(falloffTilt);
        final Vec3 fall = flat.m_82490_(Math.cos(tilt)).m_82520_(0, Math.sin(tilt), 0);
        // The radius grows 12% over the first 6 ticks and then holds; width 1.5 reaches 1.68. The
        // apex also drifts outward by 0.08 per tick.
        final double radius = width * (1.0 + 0.12 * Math.min(age, 6) / 6.0); // grows over the first 6 ticks
        final Vec3 apex = center.m_82549_(outward.m_82490_(0.08 * age));
        final double bow = width * 0.32;

        // 24 segments sample t from -1.25 to 1.25 radians.
        final int segments = 24;
        final double fall2 = 1.25; // arc half-span in parameter t

        final var light = FxBuffers.get().m_6299_(Material.GLOW);
        final Matrix4f pose = world.m_85850_().m_252922_();
        Vec3 topPrev = null, lowPrev = null, yLow = null;
        for (int i = 0; i <= segments; i++)
        {
            final double t = -fall2 + 2 * fall2 * i / (double) segments;
            // The inner edge is deepest at mid-arc and reaches zero at both ends, since cos(±pi/2)
            // is 0, so the crescent tapers to points; width 1.5 gives a bow of 0.48.
            final double dip = bow * Math.cos(t * Math.PI / (2 * fall2)); // inner edge depth, largest mid-arc
            // Along fall by sin(t) and outward by half of cos(t), so the middle of the arc bulges
            // outward.
            final Vec3 top = apex.m_82549_(fall.m_82490_(Math.sin(t) * radius))
                    .m_82549_(outward.m_82490_(Math.cos(t) * radius * 0.5));
            final Vec3 low = top.m_82546_(outward.m_82490_(dip));
            final Vec3 yMid = top.m_82546_(outward.m_82490_(dip * 0.18));
            // Each segment after the first adds two quads: a cool band fading from the outer edge
            // to the inner edge, and a bright core fading to 20% at 18% of the depth. The first
            // point only seeds the previous-point variables.
            if (topPrev != null)
            {
                vertex(light, pose, topPrev, COOL, fade * 0.75f);
                vertex(light, pose, top, COOL, fade * 0.75f);
                vertex(light, pose, low, COOL, 0f);
                vertex(light, pose, lowPrev, COOL, 0f);
                vertex(light, pose, topPrev, CORE, fade);
                vertex(light, pose, top, CORE, fade);
                vertex(light, pose, yMid, CORE, fade * 0.2f);
                vertex(light, pose, yLow, CORE, fade * 0.2f);
            }
            topPrev = top;
            lowPrev = low;
            yLow = yMid;
        }
    }

    private static void ground(final PoseStack world, final Vec3 from, final Vec3 to, final float halfWidth,
                               final float[] nearColor, final float nearAlpha, final float[] farColor, final float farAlpha,
                               final RenderType material)
    {
        // The strip is two quads that meet on the centre line, at full alpha there and zero at the
        // side edges, which gives a soft line; colour and alpha blend from the near end to the far
        // end.
        final Vec3 run = WaningMoonMotion.direction(from, to);
        final Vec3 side = new Vec3(-run.f_82481_, 0, run.f_82479_).m_82490_(halfWidth);
        final var strip = FxBuffers.get().m_6299_(material);
        final Matrix4f pose = world.m_85850_().m_252922_();
        vertex(strip, pose, from.m_82549_(side), nearColor, 0f);
        vertex(strip, pose, to.m_82549_(side), farColor, 0f);
        vertex(strip, pose, to, farColor, farAlpha);
        vertex(strip, pose, from, nearColor, nearAlpha);
        vertex(strip, pose, from, nearColor, nearAlpha);
        vertex(strip, pose, to, farColor, farAlpha);
        vertex(strip, pose, to.m_82546_(side), farColor, 0f);
        vertex(strip, pose, from.m_82546_(side), nearColor, 0f);
    }

    private static void streak(final PoseStack world, final Vec3 camera, final Vec3 base, final Vec3 tip,
                               final float baseHalf, final float tipHalf, final float[] near, final float nearAlpha,
                               final float[] far, final float farAlpha, final RenderType material)
    {
        // The side direction is the blade axis crossed with the direction to the camera, so the
        // strip faces the viewer. If the blade has no length or points straight at the camera the
        // cross product vanishes and nothing is drawn.
        final Vec3 axis = tip.m_82546_(base);
        final Vec3 toCamera = camera.m_82546_(base);
        final Vec3 breadth = axis.m_82537_(toCamera);
        if (breadth.m_82556_() < 1.0e-10)
            return;
        final Vec3 side = breadth.m_82541_();
        final var strip = FxBuffers.get().m_6299_(material);
        final Matrix4f pose = world.m_85850_().m_252922_();
        vertex(strip, pose, base.m_82549_(side.m_82490_(baseHalf)), near, nearAlpha);
        vertex(strip, pose, tip.m_82549_(side.m_82490_(tipHalf)), far, farAlpha);
        vertex(strip, pose, tip.m_82546_(side.m_82490_(tipHalf)), far, farAlpha);
        vertex(strip, pose, base.m_82546_(side.m_82490_(baseHalf)), near, nearAlpha);
    }

    private static void vertex(final VertexConsumer output, final Matrix4f pose, final Vec3 point, final float[] color, final float alpha)
    {
        // Alpha is clamped to 0..1, so a crescent peak of 1.25 still yields valid colours.
        output.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_).m_85950_(color[0], color[1], color[2], Mth.m_14036_(alpha, 0f, 1f)).m_5752_();
    }

    /**
     * Extends RenderType only to reach its protected factory and state shards.
     */
    private static final class Material extends RenderType
    {
        private Material(final String name, final VertexFormat format, final VertexFormat.Mode mode, final int buffer, final boolean crumbling, final boolean sortOnUpload, final Runnable setup, final Runnable clear)
        {
            super(name, format, mode, buffer, crumbling, sortOnUpload, setup, clear);
        }

        /**
         * A quad type with position and colour per vertex, sorted on upload, whose output target
         * is Bloom.output().
         */
        static final RenderType GLOW = m_173215_("waning_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 65536, false, true,
                RenderType.CompositeState.m_110628_().m_173292_(Material.f_173104_).m_110661_(Material.f_110110_).m_110663_(Material.f_110113_).m_110687_(Material.f_110115_)
                        .m_110685_(Material.f_110136_).m_110675_(Bloom.output())
                        .m_110691_(false));

        /**
         * Caches depth types per texture. The name replaces ':' and '/' with '_', so
         * "minecraft:textures/a.png" becomes "waning_depth_minecraft_textures_a.png".
         */
        private static final Map<ResourceLocation, RenderType> DEPTHS = new HashMap<>();

        /** Depth-writing pass for a skin texture, cached per texture. */
        static RenderType depth(final ResourceLocation texture)
        {
            return DEPTHS.computeIfAbsent(texture, key -> m_173215_("waning_depth_" + key.toString().replace(':', '_').replace('/', '_'),
                    DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 65536, false, false,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173113_)
                            .m_173290_(new RenderStateShard.TextureStateShard(key, false, false))
                            .m_110671_(f_110152_).m_110677_(f_110154_).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110116_)
                            .m_110691_(false)));
        }

        /** Weapon passes on the block atlas: a depth-writing one and a blended colour one. */
        static final RenderType BLADE_DEPTH = blade(true);
        /**
         * Both blade types read the block atlas. The depth variant uses a different shader and
         * write mask, and only the colour variant adds a transparency shard.
         */
        static final RenderType BLADE = blade(false);

        private static RenderType blade(final boolean depth)
        {
            final var shards = RenderType.CompositeState.m_110628_()
                    .m_173292_(depth ? f_173113_ : f_173066_)
                    .m_173290_(new RenderStateShard.TextureStateShard(InventoryMenu.f_39692_, false, false))
                    .m_110671_(f_110152_).m_110677_(f_110154_).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(depth ? f_110116_ : f_110115_);
            if (!depth)
                shards.m_110685_(f_110139_);
            // The boolean is appended to the name, giving "waning_bladetrue" and
            // "waning_bladefalse".
            return m_173215_("waning_blade" + depth, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 65536, false, true, shards.m_110691_(false));
        }
    }

    /** Keeps the item quad's positions, UVs and normals, replacing colour, overlay and light with fixed values. */
    private static final class Textured implements VertexConsumer
    {
        /**
         * The fixed colour comes from the constructor. Position, UV and normal are stored per
         * vertex and emitted together when the vertex ends; incoming colour, overlay and light are
         * dropped.
         */
        final VertexConsumer out;
        final float r;
        final float g;
        final float b;
        final float a;
        double x;
        double y;
        double z;
        float u;
        float v;
        float nx;
        float ny;
        float nz;

        Textured(final VertexConsumer out, final float r, final float g, final float b, final float a)
        {
            this.out = out;
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }

        @Override
        public VertexConsumer m_5483_(final double x, final double y, final double z)
        {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(final int red, final int green, final int blue, final int alpha)
        {
            return this;
        }

        @Override
        public VertexConsumer m_7421_(final float u, final float v)
        {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer m_7122_(final int overlayU, final int overlayV)
        {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(final int lightU, final int lightV)
        {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(final float nx, final float ny, final float nz)
        {
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            return this;
        }

        @Override
        public void m_5752_()
        {
            // Each finished vertex is written out with the fixed colour, the plain overlay and
            // full-bright light.
            out.m_5483_(x, y, z).m_85950_(r, g, b, a).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(0xF000F0).m_5601_(nx, ny, nz).m_5752_();
        }

        /**
         * Left empty, so a default colour set by the caller has no effect on this wrapper.
         */
        @Override
        public void m_7404_(final int red, final int green, final int blue, final int alpha)
        {}

        @Override
        public void m_141991_()
        {}
    }
}
