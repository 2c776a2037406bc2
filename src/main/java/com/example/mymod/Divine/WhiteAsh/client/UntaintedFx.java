/*
 * Plays client effects when the server reports quenched blocks, and draws a short-lived crust over
 * each quenched lava block. accept turns each packet entry into ash particles and a rate-limited
 * sound, and for lava it also appends a Crust stamped with the level time. The render path is
 * reached from the after-weather stage event or from the ShaderCompat late-world event. It ages
 * the crusts, drops expired ones and draws each remaining crust as four textured quads. CRUSTS is
 * static state shared by accept, render and the logout handler, which empties it.
 */
package com.example.mymod.Divine.WhiteAsh.client;

import com.example.mymod.Divine.WhiteAsh.UntaintedPacket;
import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.ShaderCompat;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Client-side purification FX for quenched lava and water blocks. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class UntaintedFx {
    private UntaintedFx() {}

    /**
     * LIFE is the full crust lifetime in ticks. COOL is the first span, during which the crust
     * dims from full bright to its dark colour; from COOL to LIFE it breaks apart, pales and
     * fades.
     */
    private static final float LIFE = 18f, COOL = 5f;
    /**
     * The list is kept in arrival order, so when it is full the oldest crust (index 0) is dropped
     * before a new one is added.
     */
    private static final int MAX_CRUSTS = 700;
    private static final ResourceLocation LAVA = new ResourceLocation("minecraft", "block/lava_still");
    /**
     * The render type uses the same atlas that render looks the lava sprite up in, so the sprite's
     * UV bounds match the bound texture.
     */
    private static final RenderType TYPE = RenderType.m_110473_(
            InventoryMenu.f_39692_);
    /**
     * A dedicated buffer source with its own 64 KiB builder for TYPE, so this batch can be flushed
     * on its own in render.
     */
    private static final MultiBufferSource.BufferSource BUFFERS =
            MultiBufferSource.m_109900_(Map.of(TYPE, new BufferBuilder(65536)), new BufferBuilder(256));
    /**
     * surface is the crust height inside the block (0.1–0.9), bornAt is the level time at arrival,
     * and seed drives the per-piece jitter in drawCrust.
     */
    private record Crust(BlockPos pos, float surface, float bornAt, int seed) {}
    private static final List<Crust> CRUSTS = new ArrayList<>();
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /**
     * Separate throttles keep hiss and snuff sounds from stacking when many blocks are quenched at
     * once.
     */
    private static long lastHiss = Long.MIN_VALUE, lastSnuff = Long.MIN_VALUE;

    public static void accept(List<UntaintedPacket.Quenched> quenched) {
        // With no client level loaded there is nothing to show, so the whole batch is dropped.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        float now = level.m_46467_();
        for (UntaintedPacket.Quenched entry : quenched) {
            BlockPos p = entry.pos();
            if (entry.kind() == UntaintedPacket.Kind.LAVA) {
                // Keeps the crust inside its block, e.g. a height of 0.95 is drawn at 0.9.
                float top = Mth.m_14036_(entry.height(), 0.1f, 0.9f);
                if (CRUSTS.size() >= MAX_CRUSTS) CRUSTS.remove(0);
                CRUSTS.add(new Crust(p, top, now, RANDOM.m_188502_()));
                // ash adds 2, so each lava block spawns 5 particles at the crust surface.
                ash(level, p.m_123341_() + 0.5, p.m_123342_() + top, p.m_123343_() + 0.5, 3, true);
                // Long.MIN_VALUE marks "never played"; subtracting it would overflow
                if (lastHiss == Long.MIN_VALUE || level.m_46467_() - lastHiss >= 3) {
                    // At most one hiss per 3 ticks across all entries, so later entries in the
                    // same batch are silent; pitch ranges from 1.4 to 1.8.
                    lastHiss = level.m_46467_();
                    level.m_7785_(p.m_123341_() + 0.5, p.m_123342_() + top, p.m_123343_() + 0.5,
                            SoundEvents.f_12031_, SoundSource.BLOCKS, 0.35f,
                            1.4f + RANDOM.m_188501_() * 0.4f, false);
                }
            } else {
                // Water entries get 6 particles and no crust, and the snuff sound is limited to
                // one per 2 ticks.
                ash(level, p.m_123341_() + 0.5, p.m_123342_() + 0.3, p.m_123343_() + 0.5, 4, false);
                if (lastSnuff == Long.MIN_VALUE || level.m_46467_() - lastSnuff >= 2) {
                    lastSnuff = level.m_46467_();
                    level.m_7785_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5,
                            SoundEvents.f_11937_, SoundSource.BLOCKS, 0.3f,
                            1.6f + RANDOM.m_188501_() * 0.3f, false);
                }
            }
        }
    }

    /**
     * Spawns n + 2 particles spread ±0.45 blocks horizontally and up to 0.3 up, each rising at
     * 0.04–0.09 per tick.
     */
    private static void ash(ClientLevel level, double x, double y, double z, int n, boolean steam) {
        for (int i = 0; i < n + 2; i++) {
            level.m_7106_(ParticleTypes.f_123790_,
                    x + (RANDOM.m_188500_() - 0.5) * 0.9,
                    y + RANDOM.m_188500_() * 0.3,
                    z + (RANDOM.m_188500_() - 0.5) * 0.9, 0, 0.04 + RANDOM.m_188500_() * 0.05, 0);
        }
    }

    /**
     * When ShaderCompat defers world effects this stage is skipped, and the crusts are drawn from
     * onLateWorld instead.
     */
    @SubscribeEvent public static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || ShaderCompat.deferWorldFx()) return;
        render(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }
    @SubscribeEvent public static void onLateWorld(ShaderCompat.LateWorld event) {
        render(event.levelPose(), event.camera(), event.partialTick());
    }

    /**
     * Stops crusts from one session being drawn in the next world.
     */
    @SubscribeEvent public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        CRUSTS.clear();
    }

    private static void render(PoseStack pose, Camera camera, float partialTick) {
        if (CRUSTS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Without a level the stored crusts can't be drawn, so they are discarded.
        if (level == null) { CRUSTS.clear(); return; }
        // Adding the partial tick lets the fade and motion advance smoothly between ticks.
        float now = level.m_46467_() + partialTick;
        TextureAtlasSprite sprite = mc.m_91258_(InventoryMenu.f_39692_).apply(LAVA);
        Vec3 camPos = camera.m_90583_();
        // The camera translation makes the world-space vertex coordinates in drawCrust
        // camera-relative, and the finally block pops it even if drawing throws.
        pose.m_85836_();
        pose.m_85837_(-camPos.f_82479_, -camPos.f_82480_, -camPos.f_82481_);
        boolean wrote = false;
        try {
            Matrix4f m = LevelStageMatrix.forStage(pose);
            VertexConsumer vc = BUFFERS.m_6299_(TYPE);
            for (Iterator<Crust> it = CRUSTS.iterator(); it.hasNext(); ) {
                Crust crust = it.next();
                float age = now - crust.bornAt;
                // A crust more than 2 ticks ahead of the current time is discarded, and smaller
                // negative ages are drawn as age 0.
                if (age >= LIFE || age < -2f) { it.remove(); continue; }
                drawCrust(m, vc, level, sprite, crust, Math.max(0f, age));
                wrote = true;
            }
        } finally {
            pose.m_85849_();
            // The private buffer is only flushed when at least one crust wrote vertices.
            if (wrote) BUFFERS.m_109912_(TYPE);
        }
    }

    /**
     * Clamped smoothstep 3t²−2t³; for example 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smooth(float x) {
        float t = Mth.m_14036_(x, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    private static void drawCrust(Matrix4f m, VertexConsumer vc, ClientLevel level,
                                  TextureAtlasSprite sprite, Crust c, float age) {
        BlockPos p = c.pos;
        // light rises 0→1 over the first 5 ticks. eased stays 0 until age 5, then reaches 1 at age
        // 18, e.g. age 11.5 gives 0.5.
        float light = smooth(age / COOL);
        float eased = smooth((age - COOL) / (LIFE - COOL));
        int coord = LevelRenderer.m_109541_(level, p);
        // Block light starts at full 15 and eases to the block's real light, while sky light is
        // taken from the world unchanged.
        int block = Math.round(Mth.m_14179_(light, 15, LightTexture.m_109883_(coord)));
        int packed = LightTexture.m_109885_(block, LightTexture.m_109894_(coord));
        // The colour goes from white to a dark tone while cooling, then toward pale grey while the
        // crust breaks up.
        float cr = Mth.m_14179_(light, 1.00f, 0.30f);
        float cg = Mth.m_14179_(light, 1.00f, 0.26f);
        float cb = Mth.m_14179_(light, 1.00f, 0.24f);
        cr = Mth.m_14179_(eased, cr, 0.88f);
        cg = Mth.m_14179_(eased, cg, 0.87f);
        cb = Mth.m_14179_(eased, cb, 0.84f);
        // Alpha stays 1 until age 11 and reaches 0 at 18; age 14.5 gives 0.5.
        float alpha = 1f - smooth((age - (LIFE - 7f)) / 7f);
        float u0 = sprite.m_118409_(), u1 = sprite.m_118410_(),
              v0 = sprite.m_118411_(), v1 = sprite.m_118412_();
        // The 0.01 lift keeps the crust from z-fighting with the fluid surface.
        float baseY = p.m_123342_() + c.surface + 0.01f;
        // Draws four quarter tiles in a 2×2 grid; i = 0..3 maps to (ox, oz) = (0,0), (1,0), (0,1),
        // (1,1).
        for (int i = 0; i < 4; i++) {
            int ox = i & 1, oz = i >> 1;
            // A per-crust, per-tile hash whose low three bytes each give a 0–1 value. Yaw reaches
            // ±0.25 rad, spread 0.6–1.2 and lift 0.08–0.26 blocks, all scaled by eased, so tiles
            // stay flat and joined while cooling.
            int hash = c.seed * 31 + i * 977;
            float yaw = (((hash & 0xff) / 255f) - 0.5f) * 0.50f * eased;
            float spread = (0.6f + (((hash >> 8) & 0xff) / 255f) * 0.6f) * eased;
            float lift = (0.08f + (((hash >> 16) & 0xff) / 255f) * 0.18f) * eased;
            // Tiles shrink from full size to 0.55 as eased goes 0→1.
            float size = 1f - 0.45f * eased;
            // Tile centres sit at 0.25 or 0.75 in the block and are pushed outward by at most 0.08
            // × 1.2 = 0.096.
            float cx = p.m_123341_() + 0.25f + ox * 0.5f, cz = p.m_123343_() + 0.25f + oz * 0.5f;
            cx += (ox - 0.5f) * 0.16f * spread;
            cz += (oz - 0.5f) * 0.16f * spread;
            float cy = baseY + lift;
            // A half-edge of 0.25 at full size makes the four tiles cover the block top exactly.
            float half = 0.25f * size, cos = Mth.m_14089_(yaw), sin = Mth.m_14031_(yaw);
            // Each tile samples its own quarter of the lava sprite, so the unbroken crust shows
            // one continuous texture.
            float uA = Mth.m_14179_(ox * 0.5f, u0, u1), uB = Mth.m_14179_(ox * 0.5f + 0.5f, u0, u1);
            float vA = Mth.m_14179_(oz * 0.5f, v0, v1), vB = Mth.m_14179_(oz * 0.5f + 0.5f, v0, v1);
            float[][] corner = {{-half, -half}, {-half, half}, {half, half}, {half, -half}};
            float[][] uv = {{uA, vA}, {uA, vB}, {uB, vB}, {uB, vA}};
            // The corners are rotated by yaw about the tile centre in the xz plane, and each keeps
            // its matching UV.
            for (int v = 0; v < 4; v++) one(m, vc, cx + corner[v][0] * cos - corner[v][1] * sin, cy,
                    cz + corner[v][0] * sin + corner[v][1] * cos, uv[v][0], uv[v][1], cr, cg, cb, alpha, packed);
        }
    }

    private static void one(Matrix4f m, VertexConsumer vc, float x, float y, float z, float u, float v,
                            float r, float g, float b, float a, int light) {
        // Writes one vertex: its position transformed by m, then colour, texture UV, no overlay,
        // packed light and an upward normal, and ends it.
        vc.m_252986_(m, x, y, z).m_85950_(r, g, b, a).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light).m_5601_(0f, 1f, 0f).m_5752_();
    }
}
