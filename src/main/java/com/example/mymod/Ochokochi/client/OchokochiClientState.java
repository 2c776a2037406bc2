/*
 * Holds on the client the latest stomp timings for each owner entity and the ledger values sent to
 * it, and turns changes in those values into event timestamps for the HUD and effects. The two
 * apply methods write the state. level() is called by the apply methods, settleRemaining and the
 * tick handler, and it clears everything when the client world object changes, as logging out
 * does. A client tick handler marks stomps as ended and prunes them after a retention window.
 * Stomp times use game ticks, while hit, kill, rage-full and bite times use System.nanoTime.
 */
package com.example.mymod.Ochokochi.client;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * サーバーから届いた stomp 状態と ledger 値をクライアント側で保持する受け皿。
 * ワールドが切り替わるかログアウトすると全状態を破棄する。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class OchokochiClientState {

    public static final int PHASE_NONE = 0;
    public static final int PHASE_CHARGE = 1;
    public static final int PHASE_STOMP = 2;

    /**
     * Not read in the shown code, which takes settle timing from the nextSettleTicks argument
     * instead.
     */
    public static final int SETTLE_TICKS = 120;

    private static final int ENDED_RETENTION_TICKS = 60;
    /**
     * Keyed by owner entity id, so each entity has at most one stomp; a new one for the same id
     * replaces the entry.
     */
    private static final Map<Integer, Stomp> STOMPS = new HashMap<>();

    private static ClientLevel activeLevel;
    private static float debt;
    private static float toll;
    private static int rage;
    private static float rageRatio;
    private static int hudStyle;
    private static int settleTicks;
    /**
     * Game time at the last ledger update, which settleRemaining uses to count down settleTicks
     * between updates.
     */
    private static long settleReceivedAt;

    // 各イベントが起きた時刻（System.nanoTime）。未発生なら Long.MIN_VALUE。
    private static long hitAt = Long.MIN_VALUE;
    private static long killAt = Long.MIN_VALUE;
    private static long rageFullAt = Long.MIN_VALUE;
    private static long biteAt = Long.MIN_VALUE;

    private OchokochiClientState() {
    }

    /** stomp 状態の受信。phase が PHASE_NONE なら既存の stomp を終了扱いにする。 */
    public static void applyStompState(int ownerId, int phase, int etaTicks, int chargeTicks, int stompTicks, boolean aspect, long seed) {
        ClientLevel level = level();
        if (level == null) return;
        // now is the world's game time; startTick and endedAt are on the same scale.
        long now = level.m_46467_();
        Stomp stomp = STOMPS.get(ownerId);
        if (phase == PHASE_NONE) {
            // Only an open stomp is stamped, so a repeated PHASE_NONE keeps the first end time and
            // the retention countdown is not restarted.
            if (stomp != null && stomp.endedAt < 0) stomp.endedAt = now;
            return;
        }
        // seed が変わったか既に終了していれば新しい stomp として作り直す。
        if (stomp == null || stomp.seed != seed || stomp.endedAt >= 0) {
            stomp = new Stomp(ownerId, seed, aspect);
            STOMPS.put(ownerId, stomp);
        }
        // A positive etaTicks moves the start back: now 1000 with eta 30 gives startTick 970;
        // negative values count as 0. With the same seed on a live stomp, the timings are updated
        // in place and aspect stays as first received.
        stomp.startTick = now - Math.max(0, etaTicks);
        // Durations are held at 1 or more so the phase boundaries stay ordered.
        stomp.chargeTicks = Math.max(1, chargeTicks);
        stomp.stompTicks = Math.max(1, stompTicks);
    }

    /** ledger 値の受信。値の変化からイベント時刻を記録する。 */
    public static void applyLedger(float nextDebt, float nextToll, int nextRage, float nextRageRatio, int nextHudStyle, int nextSettleTicks) {
        ClientLevel level = level();
        long now = System.nanoTime();
        boolean settlingNow = nextSettleTicks > 0;
        // Each test compares against the old fields, so the checks must run before the assignments
        // below. Outside settling, a toll rise of more than 0.05, such as 1.0 to 1.1, stamps a
        // hit.
        if (!settlingNow && nextToll > toll + 0.05f) {
            hitAt = now;
        }
        // A bite needs settling both before and now, a falling settle count and a toll drop of
        // more than 0.01.
        if (settlingNow && settleTicks > 0 && nextSettleTicks < settleTicks && nextToll < toll - 0.01f) {
            biteAt = now;
        }
        if (nextRage > rage) killAt = now;
        // Fires only on the update that crosses 0.999, not on later updates that stay full.
        if (rageRatio < 0.999f && nextRageRatio >= 0.999f) rageFullAt = now;
        debt = Math.max(0f, nextDebt);
        toll = Math.max(0f, nextToll);
        rage = Math.max(0, nextRage);
        rageRatio = Mth.m_14036_(nextRageRatio, 0f, 1f);
        hudStyle = Mth.m_14045_(nextHudStyle, 0, 3);
        settleTicks = Math.max(0, nextSettleTicks);
        // Without a world the reference time is 0, which settleRemaining never reads because it
        // returns early without a world.
        settleReceivedAt = (level == null) ? 0L : level.m_46467_();
    }

    public static Stomp stomp(int ownerId) {
        return STOMPS.get(ownerId);
    }

    public static Collection<Stomp> stomps() {
        return STOMPS.values();
    }

    /** ローカルプレイヤー自身の stomp。プレイヤーがいなければ null。 */
    public static Stomp localStomp() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ == null ? null : STOMPS.get(mc.f_91074_.m_19879_());
    }

    public static float debt() {
        return debt;
    }

    public static float toll() {
        return toll;
    }

    public static int rage() {
        return rage;
    }

    public static float rageRatio() {
        return rageRatio;
    }

    public static int hudStyle() {
        return hudStyle;
    }

    public static long hitAt() {
        return hitAt;
    }

    public static long killAt() {
        return killAt;
    }

    public static long rageFullAt() {
        return rageFullAt;
    }

    public static long biteAt() {
        return biteAt;
    }

    /** 受信時点から経過した分を差し引いた settle の残り tick。 */
    public static float settleRemaining(float partialTicks) {
        if (settleTicks <= 0) return 0f;
        ClientLevel level = level();
        if (level == null) return 0f;
        // settleTicks 120 received at tick 1000, read at tick 1030 with partial 0.5: elapsed 30.5,
        // remaining 89.5, floored at 0.
        float elapsed = (level.m_46467_() - settleReceivedAt) + partialTicks;
        return Math.max(0f, settleTicks - elapsed);
    }

    public static boolean settling() {
        return settleTicks > 0 && toll > 0f;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, at the end phase only.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = level();
        if (level == null) return;
        long now = level.m_46467_();
        // 終了後 ENDED_RETENTION_TICKS を過ぎた stomp を消す。所有者が消えたか、
        // 予定時間を 20 tick 超えたものは終了扱いにする。
        STOMPS.values().removeIf(stomp -> {
            // Ended stomps are removed only after more than 60 ticks, so fade-outs keyed on
            // sinceEnd have that window to play.
            if (stomp.endedAt >= 0) return now - stomp.endedAt > ENDED_RETENTION_TICKS;
            Entity owner = level.m_6815_(stomp.ownerId);
            // An owner that is absent from the world or no longer alive ends its stomp; the entry
            // is kept until the retention window passes.
            if (owner == null || !owner.m_6084_()) {
                stomp.endedAt = now;
                return false;
            }
            // A stomp still open 20 ticks past its scheduled length, for example 220 ticks after
            // startTick with charge 120 and stomp 80, is ended so a lost PHASE_NONE cannot leave
            // it open.
            if (now - stomp.startTick >= stomp.chargeTicks + stomp.stompTicks + 20) {
                stomp.endedAt = now;
            }
            return false;
        });
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /** 現在のクライアントワールド。前回と違うワールドなら状態を破棄する。 */
    private static ClientLevel level() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Any change of world object, including to or from null, wipes all state before the new
        // world is recorded.
        if (level != activeLevel) {
            clear();
            activeLevel = level;
        }
        return level;
    }

    private static void clear() {
        STOMPS.clear();
        // Resetting activeLevel lets the next level() call record whatever world is current.
        activeLevel = null;
        debt = 0f;
        toll = 0f;
        rage = 0;
        rageRatio = 0f;
        hudStyle = 0;
        settleTicks = 0;
        biteAt = Long.MIN_VALUE;
        rageFullAt = Long.MIN_VALUE;
        killAt = Long.MIN_VALUE;
        hitAt = Long.MIN_VALUE;
    }

    /** 1 体ぶんの stomp の進行状態。 */
    public static final class Stomp {
        public final int ownerId;
        public final long seed;
        public final boolean aspect;
        long startTick;
        /**
         * Defaults that applyStompState always overwrites, holding each at 1 or more.
         */
        int chargeTicks = 120;
        int stompTicks = 80;
        // 終了したゲーム時刻。未終了なら -1。
        long endedAt = -1;

        private Stomp(int ownerId, long seed, boolean aspect) {
            this.ownerId = ownerId;
            this.seed = seed;
            this.aspect = aspect;
        }

        public float elapsed(float partialTicks) {
            // Returns the argument minus startTick, so the argument must be on the game-time scale
            // of startTick.
            return partialTicks - startTick;
        }

        public int chargeTicks() {
            return chargeTicks;
        }

        public int stompTicks() {
            return stompTicks;
        }

        public int totalTicks() {
            return chargeTicks + stompTicks;
        }

        public boolean ended() {
            return endedAt >= 0;
        }

        /** 終了からの経過 tick。未終了なら -1。 */
        public float sinceEnd(float partialTicks) {
            // Measured on the same scale as endedAt and never negative once ended.
            return endedAt < 0 ? -1f : Math.max(0f, partialTicks - endedAt);
        }

        public int phase(float partialTicks) {
            // An ended stomp reports PHASE_NONE whatever the time. Otherwise, with charge 120 and
            // stomp 80: t 50 gives CHARGE, t 150 gives STOMP, t 200 or more gives NONE.
            if (endedAt >= 0) return PHASE_NONE;
            float t = elapsed(partialTicks);
            if (t < chargeTicks) return PHASE_CHARGE;
            if (t < totalTicks()) return PHASE_STOMP;
            return PHASE_NONE;
        }
    }
}
