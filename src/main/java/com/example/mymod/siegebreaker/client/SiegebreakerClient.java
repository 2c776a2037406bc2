/*
 * Takes over the attack and use keys while the hammer is held in the main hand. Each press is sent
 * to the server as an Input packet with an increasing sequence number. Where the local checks
 * allow, the player's own performance also starts at once in the shared presentation. The combo
 * state runs on the client's whole-tick clock: interaction starts or queues swings, and tick
 * chains or ends them, notices released keys, sends USE_RELEASE and starts the slam. busy and
 * rightCooling read the current performance and only gate these local starts. All key and combo
 * state is reset when the connection object changes.
 */
package com.example.mymod.siegebreaker.client;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.siegebreaker.SiegebreakerCombat;
import com.example.mymod.siegebreaker.SiegebreakerItem;
import com.example.mymod.siegebreaker.SiegebreakerPackets;
import com.example.mymod.siegebreaker.SiegebreakerRules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 战锤的客户端输入：把按键作为输入包发给服务器，本机先预演动画；连击窗口按客户端自己的钟算。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class SiegebreakerClient {

    /**
     * Latch: a held key counts once, and is cleared only when tick sees the key up.
     */
    private static boolean attackDown;
    private static boolean useDown;
    private static boolean useSent;          // 右键按下的输入已发，松开时要补发松开
    private static double raiseStart = -1;   // 蓄力起点，-1=没有
    /**
     * Pre-incremented on each send, so the first packet carries 1.
     */
    private static long sequence;

    // 连接换了就清掉所有按键与连击状态
    private static Object connection;

    // 连击状态
    private static SiegebreakerRules.Swing swing;
    private static SiegebreakerRules.Swing lastSwing;
    private static double swingStart;
    /**
     * Starts far in the past, so no grace window is open before the first swing.
     */
    private static double lastEnd = -1000;
    private static boolean queued;

    private SiegebreakerClient() {
    }

    /** 主手拿着战锤且不是旁观者。 */
    static boolean holding() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // Spectators are excluded even when holding the hammer.
        return p != null && !p.m_5833_() && p.m_21205_().m_41720_() instanceof SiegebreakerItem;
    }

    private static double now() {
        return SiegebreakerPresentation.now(0f);
    }

    private static void send(int action) {
        ModMessages.sendToServer(new SiegebreakerPackets.Input(action, ++sequence));
    }

    private static void predict(int move, int arg, double start) {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // Starts the performance under the local player's id. Broadcast Visual packets go through
        // the same play call via accept.
        if (p != null) SiegebreakerPresentation.play(p.m_19879_(), move, arg, start);
    }

    /** 前招还占着身子、这一挥不该现在起。 */
    private static boolean busy() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        // With no player, everything counts as busy, so nothing starts locally.
        if (p == null) return true;
        SiegebreakerPresentation.Performance pf = SiegebreakerPresentation.performance(p.m_19879_());
        if (pf == null) return false;
        double a = pf.age(SiegebreakerPresentation.now(0f));
        return switch (pf.move) {
            // Example: a swing whose contact is at 6 stays busy until age 9. A slam stays busy
            // until 5 ticks after slamContact(held).
            case L1, L2, L3 -> a < pf.move.contact + 3f;       // 接触后再过 3 tick 才放行
            case SLAM -> a < SiegebreakerChoreo.slamContact(pf.held) + 5f;
            // RAISE and QUAKE share this case. QUAKE blocks for its whole length, and RAISE blocks
            // until finished reports it done.
            case RAISE, QUAKE -> pf.move == SiegebreakerChoreo.Move.QUAKE
                    ? a < pf.move.length
                    : !SiegebreakerChoreo.finished(pf.move, a, pf.held); // 轰击要演满，举锤要演完
        };
    }

    /**
     * 右键招式的冷却：物品冷却中、重砸收招前、轰击开演后 36 tick 内都不许再起。
     */
    private static boolean rightCooling() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        if (p == null) return true;
        if (p.m_36335_().m_41519_(p.m_21205_().m_41720_())) return true;
        SiegebreakerPresentation.Performance pf = SiegebreakerPresentation.performance(p.m_19879_());
        if (pf == null) return false;
        double a = pf.age(SiegebreakerPresentation.now(0f));
        return switch (pf.move) {
            // A slam blocks right-click moves until 20 ticks past its contact, and a quake for 36
            // ticks from its start. Any other performance adds no cooldown.
            case SLAM -> a < SiegebreakerChoreo.slamContact(pf.held) + 20f;
            case QUAKE -> a < 36.0;
            default -> false;
        };
    }

    // ── IO ──

    /** 拿着战锤时接管攻击与使用键：取消原版的交互和挥手，改发自己的输入。 */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.m_91087_();
        // These early returns happen before cancelling, so in those cases vanilla handles the key
        // as usual.
        if (mc.f_91074_ == null || mc.f_91080_ != null || !holding()) return;
        if (!event.isAttack() && !event.isUseItem()) return;

        event.setCanceled(true);
        event.setSwingHand(false);
        // Floored to whole ticks so the times stored here compare cleanly with the floored now in
        // tick.
        double now = Math.floor(now());

        if (event.isAttack()) {
            if (attackDown) return;
            attackDown = true;
            // The input is sent before the busy check, so the server hears every press even when
            // nothing starts locally.
            send(SiegebreakerPackets.Input.ATTACK);
            if (busy()) return;
            // 重砸演着时按攻击，丢掉当前连击
            boolean slamming = slamming();
            // busy has already returned unless the slam is past contact+5, so a late attack drops
            // the combo and starts from the branch below.
            if (slamming) swing = null;
            if (swing == null) {
                // 上一刀结束 8 tick 内接着按，就接下一刀，否则从第一刀起
                startSwing(lastSwing != null && lastSwing.next() != null && now - lastEnd <= SiegebreakerRules.COMBO_GRACE
                        ? lastSwing.next() : SiegebreakerRules.Swing.L1, now);
            } else if (swing.next() != null && now - swingStart >= swing.window) {
                queued = true;                               // 窗口内的第二按：挥完接下一刀
            }
        } else if (event.isUseItem()) {
            if (useDown) return;
            useDown = true;
            // useSent stays false on this path, so releasing the key after a quake sends no
            // USE_RELEASE.
            if (mc.f_91074_.m_6144_()) {
                // 潜行+右键：条件都满足才本机预演
                send(SiegebreakerPackets.Input.QUAKE);
                if (!busy() && !rightCooling() && swing == null
                        && SiegebreakerCombat.xianzhen(mc.f_91074_.m_21205_()) >= SiegebreakerRules.QUAKE_COST) {
                    predict(5, 0, now);
                }
                // Clearing the start stops the later release from starting a slam.
                raiseStart = -1;
            } else {
                send(SiegebreakerPackets.Input.USE_PRESS);
                // Set before the busy check, so the server still gets the release even when no
                // raise starts locally.
                useSent = true;
                if (busy() || rightCooling()) {
                    // 起不了就不记蓄力起点
                    raiseStart = -1;
                    return;
                }
                swing = null;                                // 举锤打断连击
                // raiseStart is the floored press time; tick uses it for the slam's hold length
                // and start.
                raiseStart = now;
                predict(3, 0, now);
            }
        }
    }

    private static boolean slamming() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        SiegebreakerPresentation.Performance pf = p == null ? null : SiegebreakerPresentation.performance(p.m_19879_());
        return pf != null && pf.move == SiegebreakerChoreo.Move.SLAM;
    }

    /** 开一刀：记下起点并本机预演动画。 */
    private static void startSwing(SiegebreakerRules.Swing s, double now) {
        swing = s;
        swingStart = now;
        queued = false;
        // Clearing queued stops a press made during the previous swing from carrying over into
        // this one.
        predict(s.ordinal(), 0, now);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // 换了连接：上一局的按键与连击状态全部作废
        if (connection != mc.m_91403_()) {
            connection = mc.m_91403_();
            useSent = false;
            useDown = false;
            attackDown = false;
            raiseStart = -1;
            lastSwing = null;
            swing = null;
        }
        if (mc.f_91074_ == null) return;
        double now = Math.floor(now());

        // 键真松了才认；松开右键时发松开输入，并以蓄力时长预演重砸
        if (attackDown && !mc.f_91066_.f_92096_.m_90857_()) attackDown = false;
        if (useDown && !mc.f_91066_.f_92095_.m_90857_()) {
            useDown = false;
            if (useSent) send(SiegebreakerPackets.Input.USE_RELEASE);
            useSent = false;
            // Example: a raise from tick 200 released at 223 starts move 4 with arg 23 and start
            // 200, so the slam is timed from the raise start.
            if (raiseStart >= 0 && holding()) {
                predict(4, (int) (now - raiseStart), raiseStart);
            }
            raiseStart = -1;
        }

        if (swing != null) {
            double a = now - swingStart;
            // A queued next swing starts once the current one reaches swing.chain. Otherwise, at
            // swing.length the swing ends, becomes lastSwing, and lastEnd opens the grace window.
            if (queued && a >= swing.chain && swing.next() != null) {
                startSwing(swing.next(), now);
            } else if (a >= swing.length) {
                lastSwing = swing;
                lastEnd = now;
                swing = null;
            }
        }
        // lastSwing and lastEnd survive this, so switching back within the grace can still
        // continue the combo.
        if (!holding()) {                // 不再拿着战锤：清掉连击与蓄力
            swing = null;
            raiseStart = -1;
        }
    }

    // ── 广播 ──

    /** 服务器广播来的招式灌进共享动画。 */
    public static void accept(SiegebreakerPackets.Visual m) {
        SiegebreakerPresentation.play(m.entityId(), m.move(), m.arg(), m.start());
    }

    public static void accept(SiegebreakerPackets.Impact m) {
        SiegebreakerFx.impact(m);
    }

    public static void accept(SiegebreakerPackets.Ground m) {
        SiegebreakerFx.ground(m);
    }

}
