package com.example.mymod.stasisarmor.client;

import com.example.mymod.networking.StasisFieldPacket;
import com.example.mymod.stasisarmor.StasisArmorHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side state of each player's stasis field, updated from server
 * packets and advanced every client tick.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class StasisFieldClient {

    static final int COLLAPSE = 240;   // 12 s
    static final int SHATTER = 64;    // 3.2 s
    static final int FALL = 30;    // 1.5 s
    static final int REFORM_SWEEP = 20;    // ticks per step of the reform sweep
    private static final Map<Integer, Field> FIELDS = new HashMap<>();
    private static ClientLevel seen;
    static int clock;

    private StasisFieldClient() {
    }

    /** A recent directional strike, for the facet ripple. */
    record Hit(int at, float angle, float strength) {
    }

    /** Everything worth animating for one player. */
    static final class Field {
        float target = 1f;         // server value, eased towards
        float fill = 1f;
        float prevFill = 1f;    // last client tick's fill
        float threshold = 0.7f;    // collapse point, as a fraction of full
        boolean broken;
        boolean cocoon;
        boolean reforming;
        boolean omen;
        int brokenUntil;
        /**
         * The anchors start half of Integer.MIN_VALUE in the past, so "clock - anchor" reads as
         * long ago. Using MIN_VALUE itself would overflow that subtraction.
         */
        int breakAt = Integer.MIN_VALUE / 2;
        int cocoonAt = Integer.MIN_VALUE / 2;
        int reformAt = Integer.MIN_VALUE / 2;

        float fill(float partialTick) {
            return Mth.m_14179_(partialTick, prevFill, fill);
        }

        float collapseLeft(float partialTick) {
            return broken ? Math.max(0, brokenUntil - clock - partialTick) : 0f;
        }

        int wornAt = Integer.MIN_VALUE / 2;
        boolean worn;
        final List<Hit> hits = new ArrayList<>();

        /** Per-facet presence ({@code fill} >= goneBelow, rebirth-gated). */
        final boolean[] present = new boolean[StasisShell.SHELL.faces];
        /** Faces marked as shattered by the last break. */
        final boolean[] shattered = new boolean[StasisShell.SHELL.faces];
        /** Faces that were already gone when the field broke. */
        final boolean[] faint = new boolean[StasisShell.SHELL.faces];
        /** Per-facet appearance/disappearance anchors, for birth/death. */
        final int[] lostAt = new int[StasisShell.SHELL.faces];
        final int[] cameAt = new int[StasisShell.SHELL.faces];

        float rain;             // rain accumulator
        float prevRain;
        float rainSpeed;
        float hand = -0.4f;    // sweep position
        float prevHand = -0.4f;
        float ground = 1f;
        float prevGround = 1f;
        /** Ticks with no entity behind this id; used to prune leavers. */
        int missing;

        Field() {
            Arrays.fill(present, true);
            Arrays.fill(lostAt, Integer.MIN_VALUE / 2);
            Arrays.fill(cameAt, Integer.MIN_VALUE / 2);
        }

        /** Whether the face is still held up at the current fill. */
        private boolean stands(int face) {
            // The small slack keeps a face that sits exactly at its limit, after fill snaps to
            // target, from dropping out through float rounding.
            return fill >= StasisShell.SHELL.goneBelow(face) - 1e-4f;
        }

        void tick(Player player) {
            prevFill = fill;
            // Fill eases 30% of the remaining gap each tick. Going from 1 towards 0.5 gives 0.85,
            // then 0.745, and so on.
            fill += (target - fill) * 0.30f;
            if (Math.abs(target - fill) < 0.002f) {
                // snap when converged
                fill = target;
            }

            StasisShell shell = StasisShell.SHELL;
            for (int face = 0; face < shell.faces; face++) {
                // The reform sweep shows faces in order. A face with order 3 waits 3 * 20 = 60
                // ticks after reformAt.
                boolean up = !broken && stands(face)
                        && clock >= reformAt + (float) REFORM_SWEEP * shell.order[face];
                if (up != present[face]) {
                    if (up) {
                        // face came back
                        cameAt[face] = clock;
                    } else {
                        // face dropped out
                        lostAt[face] = clock;
                    }
                    present[face] = up;
                }
            }

            // Rain speeds up as fill falls below the threshold; broken it runs at a fixed fast rate.
            float wantRain = broken
                    ? 0.32f
                    : 0.05f * (float) Math.pow(Mth.m_14036_(1f - fill / Math.max(0.05f, threshold), 0f, 1f), 1.3);
            
            rainSpeed += (wantRain - rainSpeed) * (broken ? 0.25f : 0.12f);
            prevRain = rain;
            rain += rainSpeed;

            prevHand = hand;
            if (broken) {
                // While broken, the hand turns faster the more collapse time is left. With a full
                // timer it moves 0.35 per tick, and as the timer runs out this drops to 0.05.
                hand += 0.05f + 0.30f * collapseLeft(0f) / (float) COLLAPSE;
            } else {
                float want = -(0.04f + 0.38f * fill);
                int sinceReform = clock - reformAt;
                // For the first 40 ticks after a reform the hand eases more gently.
                hand += (want - hand) * (sinceReform < 40 ? 0.14f : 0.25f);
            }
            
            prevGround = ground;
            float wantGround = player.m_20096_() ? 1f : 0f;
            ground += (wantGround - ground) * 0.35f;

            // A hit ripples for 30 ticks and is then dropped.
            hits.removeIf(hit -> clock - hit.at() > 30);
        }
    }

    static Field field(Player player) {
        return FIELDS.computeIfAbsent(player.m_19879_(), id -> new Field());
    }

    public static void receive(StasisFieldPacket p) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        syncLevel(level);
        if (level == null) {
            return;
        }

        // This must be read before computeIfAbsent, which would make every field look known.
        boolean fresh = !FIELDS.containsKey(p.entity());
        Field f = FIELDS.computeIfAbsent(p.entity(), id -> new Field());
        boolean wasBroken = f.broken;
        f.target = p.fill() / 100f;
        if (fresh) {
            // field entering the world — converge, don't sweep in
            f.fill = f.prevFill = f.target;
            for (int i = 0; i < f.present.length; i++) {
                f.present[i] = f.stands(i);
            }
        }

        // The packet carries percentages. The threshold is clamped to 0.3–1, so a bad value cannot
        // push the collapse point to zero.
        f.threshold = Mth.m_14036_(p.threshold() / 100f, 0.3f, 1f);
        // Flag bits: 1 broken, 2 reforming, 4 cocoon, 8 omen.
        f.broken = (p.flags() & 1) != 0;
        f.cocoon = (p.flags() & 4) != 0;
        f.reforming = (p.flags() & 2) != 0;
        f.omen = (p.flags() & 8) != 0;
        if (f.broken) {
            // Every broken packet restarts the countdown from the local clock.
            f.brokenUntil = clock + p.timer();
        }

        // A negative dir means the hit has no direction (NaN). Otherwise 0–255 spans a full turn,
        // so 64 gives π/2.
        float angle = (p.dir() < 0) ? Float.NaN : (p.dir() / 256f) * (float) (Math.PI * 2);
        switch (p.event()) {
            case 1 -> f.hits.add(new Hit(clock, angle,
                    Math.min(1f, Mth.m_14116_(p.strength() / 25f))));
            case 2 -> {
                f.breakAt = clock;
                f.hits.add(new Hit(clock, angle, 1f));
                Arrays.fill(f.shattered, true);
                for (int i = 0; i < f.present.length; i++) {
                    // This must run before present is cleared, or every face would be marked
                    // faint.
                    f.faint[i] = !f.present[i];   // remember faces that were already gone
                    f.present[i] = false;
                }
                f.prevFill = f.fill = 0f;
                f.hand = f.prevHand = 0.02f;
            }
            case 3 -> {
                f.cocoonAt = clock;
                f.hits.add(new Hit(clock, angle, 0.6f));
            }
            case 4 -> reform(f);
            default -> {
                // No event: derive break/reform from the flag change.
                if (!wasBroken && f.broken) {
                    // A break inferred from flags is dated SHATTER ticks back, so the shatter
                    // reads as already over and no face is marked shattered.
                    f.breakAt = clock - SHATTER;
                    Arrays.fill(f.present, false);
                    Arrays.fill(f.shattered, false);
                    f.prevFill = f.fill = 0f;
                } else if (wasBroken && !f.broken) {
                    reform(f);
                }
            }
        }
    }

    /** Drops all fields when the client level changes. */
    private static void syncLevel(ClientLevel level) {
        // Levels are compared by identity. Going to no level also counts as a change and clears
        // the fields once.
        if (seen == level) {
            return;
        }
        seen = level;
        FIELDS.clear();
    }

    private static void reform(Field f) {
        f.reformAt = clock;
        f.broken = false;
        f.fill = f.prevFill = f.target;
        // keep the fractional turn of the hand and restart it a turn and a quarter on
        f.hand = f.prevHand = (Math.floorMod((long) (f.hand / 6.2831855f * 1000.0), 1000L) / 1000f + 1.25f)
                * 6.2831855f;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        syncLevel(mc.f_91073_);
        if (mc.f_91073_ == null || mc.m_91104_()) {
            return;
        }
        clock++;
        // A field whose player has been absent for more than 100 ticks is forgotten.
        Iterator<Map.Entry<Integer, Field>> it = FIELDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Field> e = it.next();
            Field f = e.getValue();
            // An id that no longer resolves to a Player counts as missing for this tick.
            if (mc.f_91073_.m_6815_(e.getKey()) instanceof Player p) {
                f.missing = 0;
                boolean complete = StasisArmorHandler.getStasisArmorCount(p) == 4;
                // wornAt is set only on the edge from not-complete to complete.
                if (complete && !f.worn) {
                    f.wornAt = clock;
                }
                f.worn = complete;
                f.tick(p);
                if (f.omen && !f.broken && p.f_19797_ % 5 == 0
                        && StasisArmorHandler.getStasisArmorCount(p) >= 3) {
                    RandomSource src = mc.f_91073_.f_46441_;
                    for (int i = 0; i < 3; i++) {
                        mc.f_91073_.m_7106_(ParticleTypes.f_175821_,
                                p.m_20185_() + src.m_188583_() * 0.3,
                                p.m_20186_() + 1.0 + src.m_188583_() * 0.5,
                                p.m_20189_() + src.m_188583_() * 0.3,
                                src.m_188583_() * 0.01, src.m_188583_() * 0.01,
                                src.m_188583_() * 0.01);
                    }
                }
            } else if (++f.missing > 100) {
                it.remove();   // ~5 s gone
            }
        }
        // Start fields for players already wearing the full set, with worn already latched.
        for (Player p : mc.f_91073_.m_6907_()) {
            // Fields are otherwise created only by packets. Marking worn here stops the tick loop
            // from seeing a fresh edge and moving wornAt again.
            if (!FIELDS.containsKey(p.m_19879_())
                    && StasisArmorHandler.getStasisArmorCount(p) == 4) {
                Field f = field(p);
                f.worn = true;
                f.wornAt = clock;
            }
        }
    }

}
