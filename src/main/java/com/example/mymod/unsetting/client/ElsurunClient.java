package com.example.mymod.unsetting.client;

import com.example.mymod.Divine.colossus.client.ColossusClient;
import com.example.mymod.networking.ElsurunPacket;
import com.example.mymod.unsetting.ElsurunShow;
import com.example.mymod.unsetting.UnsettingCity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of the Elsrún scene: keeps the current call, plays its sounds and stages the
 * colossus, its walk and its throws through {@link ColossusClient}.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ElsurunClient {
    private ElsurunClient() {}

    /** Id under which the colossus is staged. */
    public static final int COLOSSUS = -7311;

    private static ElsurunPacket call;
    private static boolean fallen;
    private static final Set<Long> done = new HashSet<>();

    public static void accept(ElsurunPacket p) {
        Minecraft mc = Minecraft.m_91087_();
        if (p.state() == 0) {
            clear();
            return;
        }
        // A state-0 packet clears the scene before this check, so it ends the scene from any
        // dimension. Other packets are dropped when there is no level or they name another
        // dimension.
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().m_135782_().equals(p.dimension())) return;
        // A new calledAt or origin starts a new call, which discards the old call's fall, staged
        // casts and walk keys.
        boolean fresh = call == null
                || call.calledAt() != p.calledAt()
                || !call.origin().equals(p.origin());
        if (fresh) clear();
        call = p;
        // The fall is handled once per call. Only clear() resets it, so repeated state-2 packets
        // do nothing more.
        if (p.state() == 2 && !fallen) {
            fallen = true;
            ElsurunJudgment.fallen(mc.f_91073_.m_46467_());
            // A colossus already staged for this same call ends when she falls.
            if (!fresh && ColossusClient.staged(COLOSSUS)) {
                ColossusClient.end(COLOSSUS, mc.f_91073_.m_46467_());
            }
        }
    }

    public static void clear() {
        if (ColossusClient.staged(COLOSSUS)) {
            ColossusClient.end(COLOSSUS,
                    Minecraft.m_91087_().f_91073_ == null ? 0 : Minecraft.m_91087_().f_91073_.m_46467_());
        }
        call = null;
        fallen = false;
        done.clear();
        keyed = -1;
        heldFrom = Double.NaN;
        ElsurunJudgment.clear();
    }

    public static boolean active() {
        return call != null;
    }

    public static boolean fallen() {
        return fallen;
    }

    /** World-time age of the scene, or -1 when there is none. */
    public static double age(float partialTicks) {
        Minecraft mc = Minecraft.m_91087_();
        if (call == null || mc.f_91073_ == null) return -1;
        return (double) mc.f_91073_.m_46467_() + partialTicks - call.calledAt();
    }

    public static ElsurunPacket call() {
        return call;
    }

    public static Vec3 at(double ex, double ey, double ez) {
        BlockPos o = call.origin();
        // The scene is centred on the origin block in x and z only; y starts at the block's base.
        return new Vec3(o.m_123341_() + 0.5 + ex, o.m_123342_() + ey, o.m_123343_() + 0.5 + ez);
    }

    /** Ground height under the given offset from the origin. */
    public static double ground(double ex, double ez) {
        BlockPos o = call.origin();
        // floor(e + 0.5) rounds to the nearest cell: 2.5 gives 3 and -0.6 gives -1.
        return o.m_123342_() + UnsettingCity.landHeight((int) Math.floor(ex + 0.5), (int) Math.floor(ez + 0.5));
    }

    /** World time at which the colossus is summoned. */
    public static long summoned() {
        // With calledAt 1000 the colossus is summoned at 1370, the same 370 ticks that tick()
        // waits.
        return call.calledAt() + 370L;
    }

    /** Walk time → world time. */
    public static double worldOfWalk(double s) {
        // Walk time 0 falls 145 ticks after the summons: with calledAt 1000 that is world time
        // 1515. walkOfWorld is its exact inverse.
        return summoned() + 5 + 140 + s;
    }

    /** World time → walk time. */
    public static double walkOfWorld(double ow) {
        return ow - summoned() - 5 - 140;
    }

    // ---------- the cinematic tick ----------

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        Minecraft mc = Minecraft.m_91087_();
        // The scene only advances once per tick, at END, and not while the game is paused.
        if (e.phase != TickEvent.Phase.END || mc.m_91104_()) return;
        if (mc.f_91073_ == null) {
            if (call != null) clear();
            return;
        }
        if (call == null) return;
        if (!mc.f_91073_.m_46472_().m_135782_().equals(call.dimension())) {
            clear();
            return;
        }

        long now = mc.f_91073_.m_46467_();
        double age = now - call.calledAt();
        // Each cue fires on one exact tick of age.
        sounds((int) age);

        // Fallen and no longer staged: nothing left to show.
        if (fallen && !ColossusClient.staged(COLOSSUS)) return;
        if (age < 370) return;

        if (!ColossusClient.staged(COLOSSUS)) {
            // After the fall the colossus is never staged again for this call.
            if (fallen) return;
            // Stage the colossus at its rise place.
            double[] sp = ElsurunShow.risePlace();
            Vec3 spot = at(sp[0], 0, sp[1]);
            double facing = sp[2];
            ColossusClient.stage(COLOSSUS, summoned(), spot.f_82479_, spot.f_82481_, facing,
                    gt -> ElsurunShow.gait(gt - 140));
            ColossusClient.stageNight(COLOSSUS, true);
            // A fresh staging re-keys the walk from its start.
            keyed = 0;
        }
        // While held, no keys or casts are staged.
        if (!Double.isNaN(heldFrom)) return;

        double sw = walkOfWorld(now);

        // Key the walk ten ticks at a time, up to 160 ahead of where the gait stands.
        double sGoal = ElsurunShow.gait(Math.max(0, sw)) + 160;
        // Keys go every 10 walk ticks from 10 upward. They are laid before the sw < 0 return, so
        // the path is keyed before the walk begins.
        while (keyed < sGoal) {
            keyed += 10;
            double[] p = ElsurunShow.walking(keyed);
            Vec3 at = at(p[0], 0, p[1]);
            ColossusClient.stageKey(COLOSSUS, keyed, at.f_82479_, at.f_82481_, p[2], false);
        }
        if (sw < 0) return;

        // Cycles span 640 walk ticks, so sw = 1300 is cycle 2 and cycles 1 and 2 are scanned. Cast
        // times are compared against sw directly.
        long cycle = (long) Math.floor(sw / 640.0);
        // The previous cycle is checked too, so throws still running across a cycle boundary are
        // not missed. Each cast is staged once, guarded by its id in `done`.
        for (long c = Math.max(0, cycle - 1); c <= cycle; c++) {
            ElsurunShow.Throw[] throwsC = ElsurunShow.throwsOf(c);
            for (int n = 0; n < throwsC.length; n++) {
                ElsurunShow.Throw t = throwsC[n];
                // Ids are c*64 plus n for charges, n+16 for strikes and n+32 for stones. They stay
                // distinct while a cycle has at most 16 throws and 32 stones.
                long base = c * 64 + n;
                Vec3 pz = at(t.x(), 0, t.z());
                Vec3 aim = new Vec3(pz.f_82479_, ground(t.x(), t.z()), pz.f_82481_);
                if (sw >= t.chargeFrom() && sw < t.launch() && done.add(base)) {
                    long f0 = (long) worldOfWalk(t.chargeFrom());
                    long f1 = (long) worldOfWalk(t.launch());
                    ColossusClient.stageCharge(COLOSSUS, aim, f0, f1);
                }
                // A strike is staged only within 20 walk ticks after launch. This way a late join
                // does not replay old strikes.
                if (sw >= t.launch() && sw < t.launch() + 20 && done.add(base + 16)) {
                    // The first throw of a cycle strikes at full scene and later throws at 0.6.
                    double scene = n == 0 ? 1.0 : 0.6;
                    long f0 = (long) worldOfWalk(t.launch());
                    long f1 = (long) worldOfWalk(t.arrival());
                    ColossusClient.stageStrike(COLOSSUS, aim, scene, f0, f1);
                }
            }
            ElsurunShow.Stone[] stonesC = ElsurunShow.stonesOf(c);
            for (int n = 0; n < stonesC.length; n++) {
                ElsurunShow.Stone st = stonesC[n];
                if (sw >= st.arrival() && sw < st.arrival() + 20 && done.add(c * 64 + 32 + n)) {
                    Vec3 aim = ElsurunFx.stoneTarget(st);
                    ColossusClient.stageHit(COLOSSUS, aim, (long) worldOfWalk(st.arrival()));
                    play(aim, SoundEvents.f_11913_, 2.5f, 0.6f);
                }
            }
        }
        // Keep the set from growing with the number of cycles she has thrown through.
        if (done.size() > 512) done.removeIf(id -> id / 64 < cycle - 2);
    }

    private static double keyed = -1;
    /** NaN unless the scene is held; while held, no walk keys or casts are staged. */
    static double heldFrom = Double.NaN;

    private static void sounds(int a) {
        Minecraft mc = Minecraft.m_91087_();
        // Cues exist only for ages 0 to 560 and need a player, since several are placed relative
        // to the player.
        if (a < 0 || a > 560 || mc.f_91074_ == null) return;
        Vec3 c = mc.f_91074_.m_20182_();
        if (a == 100) play(call.tear(), SoundEvents.f_276532_, 1.0f, 1.6f);
        if (a == 106) play(call.keptTear(), SoundEvents.f_276532_, 1.0f, 1.5f);
        if (a == 150) {
            play(call.tear().m_82549_(call.keptTear()).m_82490_(0.5).m_82520_(0, 12, 0),
                    SoundEvents.f_144243_, 2.0f, 0.9f);
        }
        // Every 7th tick from 154 to 245, with pitch cycling through 1.2, 1.3 and 1.4 by a % 3.
        if (a > 150 && a < 250 && a % 7 == 0) {
            play(c.m_82520_(0, 10, 0), SoundEvents.f_144243_, 0.5f, 1.2f + 0.1f * (a % 3));
        }
        if (a == 280) play(c.m_82520_(-20, 20, 0), SoundEvents.f_11739_, 1.2f, 0.6f);
        if (a == 330) {
            play(c.m_82520_(-20, 4, 0), SoundEvents.f_11736_, 2.0f, 0.5f);
        }
        if (a == 350) {
            play(c.m_82520_(-12, -4, 0), SoundEvents.f_215781_, 1.6f, 0.5f);
        }
        if (a == 364) {
            play(c.m_82520_(-12, -4, 0), SoundEvents.f_215780_, 2.0f, 0.6f);
        }
    }

    static void play(Vec3 at, SoundEvent s, float vol, float pitch) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Toward the source, but at most 12 blocks from the camera, so it is always heard.
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        // A source 40 blocks away is played 12 blocks from the camera in its direction. A nearer
        // source keeps its real position.
        Vec3 pos = cam.m_82549_(at.m_82546_(cam).m_82541_().m_82490_(Math.min(12, at.m_82554_(cam))));
        mc.f_91073_.m_7785_(pos.f_82479_, pos.f_82480_, pos.f_82481_, s, SoundSource.HOSTILE, vol, pitch, false);
    }
}
