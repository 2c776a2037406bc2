package com.example.mymod.kingarmor.boss;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Arena pacing valve for the champion fox: while it fights in the arena its pending
 * {@code ready_at} deadlines are pulled forward a little, and once {@link #CALM} ticks
 * have passed since it last took damage they are pulled forward faster and it glimmers.
 * Taking damage resets the quiet clock.
 *
 * 中文：竞技场中冠军狐的节奏阀——参战期间其 NBT 中含 {@code "ready_at"} 的就绪时刻
 * 会被缓慢前移；自"上次挨击"起安静满 {@link #CALM} t 后前移更快并伴随微光粒子。
 * 一旦挨击，静默时钟归零。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ArenaFoxFocus {
    /** Quiet ticks before favour begins (4 s). */
    public static final int CALM = 80;

    /**
     * Last-hurt tick per fox. Only the tick loop adds entries, and all of them are dropped
     * together once the arena stops fighting.
     */
    private static final Map<UUID, Long> LAST_HURT = new HashMap<>();
    /**
     * Read once at class load. Either variable turns on the focus log.
     */
    private static final boolean CHECKING =
            System.getenv("FW_ARENA_KNIGHT_CHECK") != null || System.getenv("FW_ARENA_TOURNAMENT_CHECK") != null;
    private static final DustParticleOptions GLIMMER =
            new DustParticleOptions(new Vector3f(1.00f, 0.66f, 0.25f), 0.8f);

    private ArenaFoxFocus() {}

    private static boolean fox(LivingEntity entity) {
        return entity instanceof OldKingdomLegionEntity legion
                && legion.isChampion() && legion.getLegionKind() == OldKingdomLegionKind.HUGUAN;
    }

    /**
     * True when the fox has a recorded last-hurt time and has stayed quiet for at
     * least the CALM window since.
     *
     * 中文：若该狐在 LAST_HURT 中有记录，且静默时长已达 CALM 窗口，则视为处于偏向加速状态。
     */
    public static boolean focused(LivingEntity entity, long now) {
        // A fox the tick loop has not yet recorded is never focused.
        Long hurt = LAST_HURT.get(entity.m_20148_());
        return hurt != null && now - hurt >= CALM;
    }

    /**
     * LOWEST runs after the other handlers, so damage they reduce to 0 does not reset the clock.
     * Cancelled damage is not delivered here.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        if (event.getAmount() <= 0 || LAST_HURT.isEmpty() || !fox(event.getEntity())) {
            return;
        }
        // Only foxes already tracked are reset. This handler never adds entries.
        LAST_HURT.computeIfPresent(event.getEntity().m_20148_(),
                (id, tick) -> event.getEntity().m_9236_().m_46467_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // A time stop pauses the valve but keeps the clocks. Only the end of fighting clears them.
        if (!EmberArena.fighting() || ArenaTimeStop.any()) {
            if (!EmberArena.fighting()) {
                LAST_HURT.clear();
            }
            return;
        }
        long time = EmberArena.gameTime();
        for (EmberArenaKinds.Side side : EmberArenaKinds.Side.values()) {
            for (LivingEntity entity : EmberArena.fighters(side, true)) {
                if (!fox(entity)) {
                    continue;
                }
                // The first sighting starts the clock at now, so a new fox waits the full CALM
                // before focus.
                long hurt = LAST_HURT.computeIfAbsent(entity.m_20148_(), id -> time);
                // Base pace: one tick pulled every 9 ticks, even while unfocused.
                if (time % 9L == 0L) {
                    hasten(entity.getPersistentData(), time);
                }
                if (time - hurt < CALM) {
                    continue;
                }
                // The equality holds on a single tick, so the log fires once per quiet spell.
                if (time - hurt == CALM && CHECKING) {
                    LogUtils.getLogger().info("ARENA FOX FOCUS {}", entity.m_19879_());
                }
                // Focus adds one more pull every 4 ticks. A tick divisible by 36 pulls twice.
                if (time % 4L == 0L) {
                    hasten(entity.getPersistentData(), time);
                }
                // Two glimmer particles every 8 ticks.
                if (time % 8L == 0L && entity.m_9236_() instanceof ServerLevel level) {
                    level.m_8767_(GLIMMER,
                            entity.m_20185_(), entity.m_20186_() + 0.15D, entity.m_20189_(),
                            2, 0.35D, 0.05D, 0.35D, 0.0D);
                }
            }
        }
    }

    /** Pulls every pending fox-move deadline one whole tick closer to now. */
    private static void hasten(CompoundTag tag, long time) {
        for (String key : tag.m_128431_()) {
            // tag type 4 is a long tag
            if (!key.contains("ready_at") || tag.m_128435_(key) != 4) {
                continue;
            }
            long ready = tag.m_128454_(key);
            // Only future deadlines move, one tick at a time, so no deadline is pulled earlier
            // than now.
            if (ready > time) {
                tag.m_128356_(key, ready - 1L);
            }
        }
    }
}
