/*
 * Tracks the effects on the client, keyed by owner UUID, and draws them. startEffect records a
 * state stamped with the current world time, and stopEffect shortens its duration so it fades out
 * early. Each client tick removes states 20 ticks after they end, and spawns pulse and pull
 * particles for style 0 only. render hands every nearby state to the family for its style. The two
 * fog handlers use the effect nearest the player to tint the fog and draw it in close. The shared
 * ACTIVE_EFFECTS map is emptied when the world is gone or on logout.
 */
package com.example.mymod.YingJie;

import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.client.fx.YingJieBrush;
import com.example.mymod.YingJie.client.fx.YingJieFamilies;
import com.example.mymod.YingJie.client.fx.YingJieFrames;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BingJieEffectRenderer {

    /**
     * Shared generator for the particle jitter in spawnHeritageParticles.
     */
    public static final Random random = new Random();

    /**
     * The zero-size box at the centre is grown by this amount to find the entities whose particles
     * are pulled inward.
     */
    private static final float HALO_RADIUS = 10.0f;
    /**
     * Compared with squared distances, so no square root is needed to cull effects farther than
     * 144 blocks.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 144.0 * 144.0;

    /**
     * One state per owner, so a second startEffect for the same owner replaces the first one.
     */
    private static final Map<UUID, BingJieEffectState> ACTIVE_EFFECTS = new HashMap<>();

    /**
     * startTime is in world ticks. durationTicks is not final so that stopEffect can shorten it in
     * place.
     */
    private static final class BingJieEffectState {
        private final Vec3 center;
        private final int layers;
        private final long startTime;
        private long durationTicks;
        private final int appearanceProfile;
        private final long seed;

        private BingJieEffectState(Vec3 center, int layers, long startTime, long durationTicks,
                                   int appearanceProfile, long seed) {
            this.center = center;
            this.layers = layers;
            this.startTime = startTime;
            // Clamped to at least 1 so that the progress division in spawnHeritageParticles never
            // divides by zero; a duration of 0 becomes 1.
            this.durationTicks = Math.max(1, durationTicks);
            this.appearanceProfile = appearanceProfile;
            this.seed = seed;
        }
    }

    public static void startEffect(UUID ownerUuid, Vec3 center, int layers, long durationTicks) {
        // With no profile given, 585 is used, and it is passed through sanitizeProfile like any
        // other value.
        startEffect(ownerUuid, center, layers, durationTicks, 585);
    }

    public static void startEffect(UUID ownerUuid, Vec3 center, int layers, long durationTicks,
                                   int appearanceProfile) {
        // With no world there is no game time to stamp, so nothing is recorded.
        if (Minecraft.m_91087_().f_91073_ == null) {
            return;
        }
        long gameTime = Minecraft.m_91087_().f_91073_.m_46467_();
        // Multiplication binds before XOR, so the seed is the owner's low UUID bits XOR (gameTime
        // × constant). Two starts by the same owner on different ticks get different seeds.
        ACTIVE_EFFECTS.put(ownerUuid, new BingJieEffectState(center, layers, gameTime, durationTicks,
                YingJieAppearanceResolver.sanitizeProfile(appearanceProfile),
                ownerUuid.getLeastSignificantBits() ^ gameTime * 0x9E3779B97F4A7C15L));
    }

    /**
     * The state stays in the map after this call. onClientTick removes it 20 ticks after the new
     * end. For example, a duration of 200 at elapsed 50 becomes 50.
     */
    public static void stopEffect(UUID ownerUuid) {
        BingJieEffectState state = ACTIVE_EFFECTS.get(ownerUuid);
        if (state != null && Minecraft.m_91087_().f_91073_ != null) {
            long elapsed = Minecraft.m_91087_().f_91073_.m_46467_() - state.startTime;
            // Cut the effect short so it begins fading out from now on.
            state.durationTicks = Math.max(1, Math.min(state.durationTicks, elapsed));
        }
    }

    /**
     * The style family is chosen again from appearanceProfile for every state on every call. The
     * frame carries the real distance so the family can scale its detail by it.
     */
    public static void render(YingJieBrush brush, double gameTime) {
        for (BingJieEffectState state : ACTIVE_EFFECTS.values()) {
            double distanceSquared = state.center.m_82557_(brush.camera());
            if (distanceSquared > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }

            // A render time earlier than the recorded start gives a negative elapsed, so that
            // state is skipped until it catches up.
            float elapsed = (float) (gameTime - state.startTime);
            if (elapsed < 0) {
                continue;
            }

            YingJieFrames.BingJie frame = new YingJieFrames.BingJie(state.center, state.layers, elapsed,
                    state.durationTicks, state.seed, Math.sqrt(distanceSquared));
            YingJieFamilies.of(YingJieAppearanceResolver.spellStyle(state.appearanceProfile)).bingJie(brush, frame);
        }
    }




    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            // Leaving the world drops every effect, so none survive into the next world.
            ACTIVE_EFFECTS.clear();
            return;
        }

        long gameTime = mc.f_91073_.m_46467_();

        // The 20-tick grace lets the fade-out after the end still render. A duration of 100 is
        // removed once elapsed passes 120.
        ACTIVE_EFFECTS.values().removeIf(state ->
                gameTime - state.startTime > state.durationTicks + 20.0F);

        for (BingJieEffectState state : ACTIVE_EFFECTS.values()) {
            // Particles are spawned here only for style 0. Other styles draw everything through
            // their family in render.
            if (YingJieAppearanceResolver.spellStyle(state.appearanceProfile) != 0) {
                continue;
            }
            spawnHeritageParticles(mc, state, gameTime);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ACTIVE_EFFECTS.clear();
    }

    /**
     * Two kinds of particles: a ring burst every 30 ticks, and particles pulled from nearby
     * entities every 4th game tick while progress is between 0.1 and 0.9. Nothing spawns once
     * elapsed is past the duration.
     */
    private static void spawnHeritageParticles(Minecraft mc, BingJieEffectState state, long gameTime) {
        long elapsed = gameTime - state.startTime;
        if (elapsed > state.durationTicks) {
            return;
        }
        // For example, elapsed 50 of 200 gives a progress of 0.25.
        float progress = Mth.m_14036_((float) elapsed / state.durationTicks, 0.0f, 1.0f);
        Vec3 center = state.center;

        // elapsed > 0 skips tick 0. The 48 particles are 7.5 degrees apart and move outward at 0.5
        // horizontally and 0.1 upward.
        if (elapsed > 0 && elapsed % 30 == 0) {
            int ringParticles = 48;
            for (int i = 0; i < ringParticles; i++) {
                double angle = 2 * Math.PI * i / ringParticles;
                mc.f_91073_.m_7106_(random.nextBoolean() ? ParticleTypes.f_123797_ : ParticleTypes.f_123810_,
                        center.f_82479_, center.f_82480_ + 0.1, center.f_82481_,
                        Math.cos(angle) * 0.5, 0.1, Math.sin(angle) * 0.5);
            }
        }

        // With a duration of 200, pulling runs from tick 20 to tick 180.
        boolean inPullPhase = progress >= 0.1f && progress <= 0.9f;
        if (!inPullPhase || gameTime % 4 != 0) {
            return;
        }

        AABB effectAABB = new AABB(center, center).m_82400_(HALO_RADIUS);
        // The predicate excludes the local player and filters by the liveness and entity-type
        // checks shown.
        List<LivingEntity> entities = mc.f_91073_.m_6443_(
                LivingEntity.class,
                effectAABB,
                entity -> entity != mc.f_91074_ && entity.m_6084_() && !(entity.m_6095_() == EntityType.f_20529_)
        );

        // Every pulled particle aims at a point 1.5 blocks above the centre.
        Vec3 controlPoint = center.m_82520_(0.0D, 1.5D, 0.0D);
        for (LivingEntity entity : entities) {
            Vec3 directionToControl = controlPoint.m_82546_(entity.m_146892_()).m_82541_();
            // The cross product with straight up gives a horizontal side vector of length 2. It
            // widens the target scatter across the line of travel.
            Vec3 spread = directionToControl.m_82537_(new Vec3(0.0D, 1.0D, 0.0D)).m_82541_().m_82490_(2.0D);

            // Four particles per entity per pulse. They start at random points inside the entity's
            // width and height around its position.
            for (int i = 0; i < 4; i++) {
                double startXJitter = (random.nextDouble() - 0.5) * entity.m_20205_();
                double startYJitter = random.nextDouble() * entity.m_20206_();
                double startZJitter = (random.nextDouble() - 0.5) * entity.m_20205_();
                Vec3 startPos = entity.m_20182_().m_82520_(startXJitter, startYJitter, startZJitter);

                double jitterX = (random.nextDouble() - 0.5) * spread.f_82479_;
                double jitterY = (random.nextDouble() - 0.5) * 1.5D;
                double jitterZ = (random.nextDouble() - 0.5) * spread.f_82481_;
                Vec3 targetPos = controlPoint.m_82520_(jitterX, jitterY, jitterZ);

                // The speed is fixed at 0.35 toward the scattered target, whatever the distance.
                Vec3 velocity = targetPos.m_82546_(startPos).m_82541_().m_82490_(0.35D);
                // Half of the particles are light-cyan dust. The other half use another particle
                // type with the vertical speed cut to 80%.
                if (random.nextBoolean()) {
                    mc.f_91073_.m_7106_(new DustParticleOptions(new Vector3f(0.4F, 0.9F, 1.0F), 1.0F),
                            startPos.f_82479_, startPos.f_82480_, startPos.f_82481_,
                            velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
                } else {
                    mc.f_91073_.m_7106_(ParticleTypes.f_123746_,
                            startPos.f_82479_, startPos.f_82480_, startPos.f_82481_,
                            velocity.f_82479_, velocity.f_82480_ * 0.8, velocity.f_82481_);
                }
            }
        }
    }

    /**
     * Linear scan by squared distance. Returns null when no effects are active.
     */
    private static BingJieEffectState nearest(Vec3 point) {
        BingJieEffectState nearest = null;
        double bestDistance = Double.MAX_VALUE;
        for (BingJieEffectState state : ACTIVE_EFFECTS.values()) {
            double distance = point.m_82557_(state.center);
            if (distance < bestDistance) {
                bestDistance = distance;
                nearest = state;
            }
        }
        return nearest;
    }

    /**
     * RGB fog target for each spell style. Style 0 and any unlisted style use the default.
     */
    private static float[] fogTint(int appearanceProfile) {
        return switch (YingJieAppearanceResolver.spellStyle(appearanceProfile)) {
            case 1 -> new float[]{0.17f, 0.17f, 0.16f};
            case 2 -> new float[]{0.05f, 0.10f, 0.30f};
            case 3 -> new float[]{0.06f, 0.07f, 0.20f};
            case 4 -> new float[]{0.38f, 0.32f, 0.20f};
            case 5 -> new float[]{0.55f, 0.68f, 0.66f};
            default -> new float[]{0.10f, 0.30f, 0.40f};
        };
    }

    /**
     * proximity falls to 0 at 12 blocks and is squared, so at 6 blocks it is 0.5² = 0.25. lifetime
     * rises with elapsed/16 at the start and is multiplied by one minus the same ramp measured
     * past the duration.
     */
    private static float fogIntensity(BingJieEffectState state, double distance, long gameTime) {
        float proximity = 1.0f - (float) Mth.m_14008_(distance / 12.0D, 0.0D, 1.0D);
        float elapsed = gameTime - state.startTime;
        float lifetime = YingJieBrush.smooth(elapsed / 16.0f)
                * (1.0f - YingJieBrush.smooth((elapsed - state.durationTicks) / 16.0f));
        return proximity * proximity * lifetime;
    }

    /**
     * Blends the event's colour toward the tint by intensity. Only the nearest effect counts, even
     * if a farther one would give a stronger intensity.
     */
    @SubscribeEvent
    public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || ACTIVE_EFFECTS.isEmpty()) {
            return;
        }
        BingJieEffectState state = nearest(mc.f_91074_.m_146892_());
        if (state == null) {
            return;
        }
        float intensity = fogIntensity(state, mc.f_91074_.m_146892_().m_82554_(state.center),
                mc.f_91073_.m_46467_());
        if (intensity <= 0) {
            return;
        }
        float[] tint = fogTint(state.appearanceProfile);
        event.setRed(Mth.m_14179_(intensity, event.getRed(), tint[0]));
        event.setGreen(Mth.m_14179_(intensity, event.getGreen(), tint[1]));
        event.setBlue(Mth.m_14179_(intensity, event.getBlue(), tint[2]));
    }

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        Minecraft mc = Minecraft.m_91087_();
        // Skipped when the camera is in any special fog medium, so that fog is left alone.
        if (mc.f_91074_ == null || mc.f_91073_ == null || ACTIVE_EFFECTS.isEmpty()
                || event.getCamera().m_167685_() != FogType.NONE) {
            return;
        }
        BingJieEffectState state = nearest(mc.f_91074_.m_146892_());
        if (state == null) {
            return;
        }
        float intensity = fogIntensity(state, mc.f_91074_.m_146892_().m_82554_(state.center),
                mc.f_91073_.m_46467_());
        if (intensity <= 0) {
            return;
        }
        // Draws the near plane toward 0 and the far plane toward 15 blocks by intensity. Forge
        // applies the changed distances only when the event is cancelled, so the cancel is needed.
        event.setNearPlaneDistance(Mth.m_14179_(intensity, event.getNearPlaneDistance(), 0.0f));
        event.setFarPlaneDistance(Mth.m_14179_(intensity, event.getFarPlaneDistance(), 15.0f));
        event.setCanceled(true);
    }
}
