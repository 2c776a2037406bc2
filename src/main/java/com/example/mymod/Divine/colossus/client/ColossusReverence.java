package com.example.mymod.Divine.colossus.client;

import com.example.mymod.client.EntityRenderScope;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side reverence toward walking colossi: peaceful mobs near one bow
 * toward the ground, and calm() eases down as the camera comes close to one.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ColossusReverence {
    /** Distance within which mobs start to bow. */
    static final double BOW_REACH = 48;
    /**
     * calm() is 0 inside CALM_NEAR and reaches 1 at CALM_FAR.
     */
    static final double CALM_NEAR = 110, CALM_FAR = 175;

    /**
     * Starts at 1, which is the value with no colossus near.
     */
    private static float calm = 1f;
    private static long bows;
    private static float deepest;

    private ColossusReverence() {}

    /**
     * 1 with no colossus in range, 0 within CALM_NEAR of one, ramping in between
     * up to CALM_FAR. Eased in the tick, so it never jumps.
     */
    public static float calm() { return calm; }

    /**
     * Each tick moves calm by at most 0.01, so a full swing takes 100 ticks.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        float target = 1f;
        if (mc.f_91073_ != null && !ColossusRenderer.ACTIVE.isEmpty()) {
            Vec3 me = mc.f_91063_.m_109153_().m_90583_();
            for (var c : ColossusRenderer.ACTIVE) {
                // Only colossi with dust set count here and in bow().
                if (!c.dust) continue;
                double t = c.walkTime(c.time(0));
                double d = Math.hypot(c.gait.route().x(t) - me.f_82479_, c.gait.route().z(t) - me.f_82481_);
                // The nearest colossus wins. For example, d=142.5 gives (142.5 - 110) / 65 = 0.5.
                target = Math.min(target, (float) Mth.m_14008_(
                        (d - CALM_NEAR) / (CALM_FAR - CALM_NEAR), 0, 1));
            }
        }
        // Move toward the target by at most 0.01 per tick.
        calm += Mth.m_14036_(target - calm, -0.01f, 0.01f);
    }

    /** How deep this one bows right now, 0..1. */
    private static float bow(LivingEntity e) {
        if (ColossusRenderer.ACTIVE.isEmpty()) return 0;
        // Only non-Enemy mobs bow.
        if (!(e instanceof Mob) || e instanceof Enemy) return 0;
        // Mobs from this mod don't bow.
        if ("fantasyweapons".equals(EntityType
                .m_20613_(e.m_6095_()).m_135827_())) return 0;
        float deep = 0;
        for (var c : ColossusRenderer.ACTIVE) {
            if (!c.dust) continue;
            double t = c.time(0);
            // No bow before the colossus starts walking.
            if (t < c.walkFrom) continue;
            double tw = c.walkTime(t);
            double d = Math.hypot(c.gait.route().x(tw) - e.m_20185_(), c.gait.route().z(tw) - e.m_20189_());
            // 0 at 48 blocks, full at 36 or closer. For example, 42 blocks gives 0.5.
            deep = Math.max(deep, (float) Mth.m_14008_((BOW_REACH - d) / 12, 0, 1));
        }
        return deep;
    }

    /**
     * bows and deepest only grow. This string reports them.
     */
    public static String bowed() { return bows + " frames, deepest " + deepest; }

    /** Tilts the model of a bowing mob forward. LOWEST so it runs after the other listeners. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void before(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity e = event.getEntity();
        float d = bow(e);
        if (d <= 0) return;
        bows++;
        deepest = Math.max(deepest, d);
        // Pitch forward in the mob's own facing: undo the body yaw, tilt, then turn back.
        float yaw = Mth.m_14189_(event.getPartialTick(), e.f_20884_, e.f_20883_);
        PoseStack pose = event.getPoseStack();
        // The counters are already bumped even when the pose can't be saved.
        if (!EntityRenderScope.savePose(pose)) return;
        // Order matters: turn to the mob's facing, tilt up to 24 degrees, then turn back.
        pose.m_252781_(Axis.f_252436_.m_252977_(-yaw));
        pose.m_252781_(Axis.f_252529_.m_252977_(24 * d));
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
    }

    /**
     * Throws dust down from matching surface blocks at random spots within 34 blocks
     * of the given point.
     */
    static void shake(Vec3 tip) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        // Skip when the camera is more than 160 blocks away.
        if (mc.f_91063_.m_109153_().m_90583_().m_82557_(tip) > 160 * 160) return;
        RandomSource r = level.f_46441_;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 90; i++) {
            // The square root spreads points evenly over the disc's area instead of bunching them
            // at the center.
            double a = r.m_188500_() * Math.PI * 2, rad = Math.sqrt(r.m_188500_()) * 34;
            int x = Mth.m_14107_(tip.f_82479_ + Math.cos(a) * rad), z = Mth.m_14107_(tip.f_82481_ + Math.sin(a) * rad);
            // The block just below the heightmap top at that column.
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
            pos.m_122178_(x, y, z);
            BlockState s = level.m_8055_(pos);
            if (!s.m_204336_(BlockTags.f_13035_)) continue;
            for (int n = 0; n < 3; n++)
                level.m_7106_(new BlockParticleOption(
                                ParticleTypes.f_123814_, s),
                        x + r.m_188500_(), y - r.m_188500_() * 2, z + r.m_188500_(),
                        0, -0.05, 0);
        }
    }
}
