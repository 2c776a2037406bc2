package com.example.mymod.YingJie.client.fx;

import com.example.mymod.YingJie.BingJieEffectRenderer;
import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.ascension.client.YingJieAscensionRenderer;
import com.example.mymod.YingJie.client.YingJieComboVisualEffects;
import com.example.mymod.YingJie.client.YingJieGefaVisualEffects;
import com.example.mymod.client.ShaderCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * In-world layer compositor for the whole 影界 family: client tracks,
 * 冰界天地, combo strokes, 割法　落境式,
 * and held 影界·落, plus the bounded 落境 impact archive (a 48-mark FIFO, culled
 * by 128-block distance; a mark older than its family's
 * {@link YingJieFamily#luoImpactLife} stops drawing). All archive motion derives
 * from its integer start tick, so the record needs no render-time mutation.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class YingJieFxRenderer {
    /**
     * At most 48 marks are kept. When a new mark goes over the cap, the oldest ones are dropped
     * from the front of the list.
     */
    private static final int MAX_IMPACTS = 48;
    /**
     * This is compared against squared distance so no square root is needed. 128 blocks gives
     * 16384.
     */
    private static final double IMPACT_DISTANCE_SQR = 128.0D * 128.0D;
    private static final List<Impact> IMPACTS = new ArrayList<>();
    /**
     * The archive belongs to one level. A mark recorded in another level is cleared rather than
     * drawn.
     */
    private static ClientLevel impactLevel;

    static { ShaderCompat.replayInLatePass(YingJieFxRenderer::onRenderLevel); }

    private YingJieFxRenderer() {
    }

    /** 落境 mark: position, direction, profile, seed, and immutable start tick. */
    private record Impact(Vec3 position, Vec3 direction, int artifactProfile, long seed, long birthTick) {}

    /**
     * This does nothing while no level is loaded. A direction of near-zero length is replaced by
     * YingJieBrush.Z; any other direction is normalized.
     */
    public static void luoImpact(Vec3 position, Vec3 direction, int spellStyle) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        // Positions only mean something in the level they came from, so switching level empties
        // the archive first.
        if (level != impactLevel) {
            IMPACTS.clear();
            impactLevel = level;
        }
        // Multiplication binds before XOR, so this is the position bits XOR (game time ×
        // constant). Y is not mixed in, so marks at the same x and z in one tick share a seed.
        long seed = Double.doubleToLongBits(position.f_82479_ * 31.0D + position.f_82481_) ^ level.m_46467_() * 0x9E3779B9L;
        IMPACTS.add(new Impact(position, direction.m_82556_() < 1.0E-8D ? YingJieBrush.Z : direction.m_82541_(),
                YingJieAppearanceResolver.sanitizeProfile(spellStyle), seed, level.m_46467_()));
        // subList(...).clear() trims every excess entry at once, oldest first.
        if (IMPACTS.size() > MAX_IMPACTS) {
            IMPACTS.subList(0, IMPACTS.size() - MAX_IMPACTS).clear();
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Pruning runs once per tick, in the END phase, and only when marks exist.
        if (event.phase == TickEvent.Phase.END && !IMPACTS.isEmpty()) {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // A level that is gone or replaced invalidates every stored mark.
            if (level == null || level != impactLevel) {
                IMPACTS.clear();
                return;
            }
            // `now` is a whole tick, but the render age adds a partial tick below 1. The extra
            // tick of grace keeps a mark until its last fractional frames have drawn.
            long now = level.m_46467_();
            // Per-family lifetime: each mark fades on its own style's clock.
            IMPACTS.removeIf(impact -> now - impact.birthTick > family(impact).luoImpactLife() + 1L);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        IMPACTS.clear();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (ShaderCompat.skipStage()) return;
        // This event fires for every stage. Without this filter, every layer would draw several
        // times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) {
            return;
        }
        float partialTick = event.getPartialTick();
        // This is fractional game time, for example tick 1000 at partial 0.25 gives 1000.25.
        double now = level.m_46467_() + partialTick;
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        // One brush is begun per frame and shared by every layer below. It is finished only after
        // the impact loop.
        YingJieBrush brush = YingJieBrush.begin(event.getPoseStack(), camera);

        // The call order is the draw order of the layers.
        BingJieEffectRenderer.render(brush, now);

        // Ascension layer — after 冰界天地, before the special tracks.
        YingJieAscensionRenderer.render(brush, level, partialTick, now);

        // Special tracks and combo strokes.
        YingJieEntityTracks.render(brush, partialTick, now);
        YingJieComboVisualEffects.render(brush, now);
        // 割法　落境式 zone projections.
        YingJieGefaVisualEffects.render(brush, now);

        for (Impact impact : IMPACTS) {
            if (impact.position.m_82557_(camera) > IMPACT_DISTANCE_SQR) {
                continue;
            }
            // For example, now 1000.25 with birth tick 995 gives an age of 5.25.
            float age = (float) (now - impact.birthTick);
            // A negative age (game time behind the birth tick) is skipped, as is any age past the
            // family's life. Removal happens only on tick.
            if (age < 0.0F || age > family(impact).luoImpactLife()) {
                continue;
            }
            family(impact).luoImpact(brush,
                    new YingJieFrames.LuoImpact(impact.position, impact.direction, age, impact.seed));
        }
        brush.finish();
    }

    /** Each archived 落境式 draws with its own style's hand. */
    private static YingJieFamily family(Impact impact) {
        // The stored profile is mapped back to a spell style, then to that style's family.
        return YingJieFamilies.of(YingJieAppearanceResolver.spellStyle(impact.artifactProfile));
    }
}
