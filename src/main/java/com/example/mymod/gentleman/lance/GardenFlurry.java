package com.example.mymod.gentleman.lance;

import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * We Can Change Everything: a locked flurry of up to ten jabs at everyone in
 * sight within five blocks in front of the hero, one every five ticks over
 * 2.5 seconds, each at 30% of the panel damage scaled by how many it reaches.
 * Switching slot or letting go of the lance ends it.
 */
final class GardenFlurry implements LanceSkill {
    static final String LOCK = "fantasyweapons:we_can_change_everything.garden";
    private static final int DURATION = 50; // 2.5s
    private static final int INTERVAL = 5;  // ticks between jabs
    private static final int SCAN = 5;      // five blocks of the hero's front

    private final long start;
    private final int slot;
    private int hits;
    private boolean done;

    private GardenFlurry(long start, int slot) { this.start = start; this.slot = slot; }

    static GardenFlurry begin(ServerPlayer player, long now) {
        // The selected slot is recorded at the start; tick() ends the flurry once it changes.
        GardenFlurry g = new GardenFlurry(now, player.m_150109_().f_35977_);
        ActionLockManager.register(player, g.lock());
        LanceCombat.visual(player, LanceAction.GARDEN);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_271319_,
                SoundSource.PLAYERS, 1.4f, 1.2f);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_144243_,
                SoundSource.PLAYERS, 1.0f, 1.5f);
        return g;
    }

    private ActionLockSource lock() {
        return new ActionLockSource() {
            @Override public String id() { return LOCK; }
            @Override public int priority() { return 105; }
            // The lock lapses when the player dies or the flurry is done, even before end()
            // removes it.
            @Override public boolean isStillValid(ServerPlayer p) { return p.m_6084_() && !done; }
        };
    }

    @Override public int id() { return 2; }
    /**
     * Inputs are ignored for the whole flurry.
     */
    @Override public void input(ServerPlayer p, LanceState s, int kind, long now) {}

    @Override
    public void tick(ServerPlayer p, LanceState s, long now) {
        // Switching slot or letting go of the lance ends the flurry at once and clears its
        // animation.
        if (p.m_150109_().f_35977_ != slot || !LanceCombat.holding(p)) {
            done = true;
            LanceCombat.visual(p, LanceAction.NONE);
            return;
        }
        int elapsed = (int) (now - start);
        // First jab three ticks in, then one every INTERVAL ticks.
        if (elapsed >= LanceRules.GARDEN_FIRST_HIT && (elapsed - LanceRules.GARDEN_FIRST_HIT) % INTERVAL == 0 && hits < LanceRules.GARDEN_HITS) {
            hits++;
            flurry(p, now);
        }
        // At 50 ticks the flurry is done, which also lapses the lock.
        if (elapsed >= DURATION) done = true;
    }

    private void flurry(ServerPlayer p, long now) {
        Vec3 look = LanceCombat.flatLook(p);
        double panel = LanceCombat.panel(p);
        // A 55° half-angle, so the cone is 110° wide.
        double cos = Math.cos(Math.toRadians(LanceRules.GARDEN_HALF_ANGLE));
        // Everyone in sight within the front cone; anyone very close counts regardless of angle.
        List<LivingEntity> strike = new ArrayList<>();
        for (LivingEntity e : LanceCombat.around(p, p.m_20182_(), SCAN, 1.5, 3.5)) {
            Vec3 to = new Vec3(e.m_20185_() - p.m_20185_(), 0, e.m_20189_() - p.m_20189_());
            double d = to.m_82553_();
            // Reads as (outside the cone and farther than 0.8) or out of sight. Line of sight is
            // required even for the very close.
            if (d > 0.8 && to.m_82490_(1 / d).m_82526_(look) < cos || !p.m_142582_(e)) continue;
            strike.add(e);
        }
        // Computed once from the number reached, so every target of one jab takes the same damage.
        double share = LanceRules.lone(strike.size());
        for (LivingEntity e : strike) {
            // Read before each strike, so a mark is placed only while no target is chosen.
            boolean targeted = LanceCombat.chosen(p) > 0;
            if (LanceCombat.strike(p, e, panel * LanceRules.GARDEN_MULT * share, "garden")) {
                if (!targeted && e.m_6084_()) LanceCombat.mark(p, e);
                p.m_284548_().m_8767_(ParticleTypes.f_276452_,
                        e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.6, e.m_20189_(), 4, 0.25, 0.25, 0.25, 0.02);
            }
        }
        // A jab sound on every blow; every second blow rings a chime over it.
        p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                SoundEvents.f_12317_, SoundSource.PLAYERS,
                0.35f, 1.5f + p.m_217043_().m_188501_() * 0.3f);
        // hits is already counted for this jab, so the chime rings on jabs 2, 4, 6, 8 and 10.
        if ((hits % 2) == 0) {
            p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    SoundEvents.f_11674_, SoundSource.PLAYERS,
                    0.5f, 1.6f);
        }
    }

    @Override public boolean done() { return done; }

    @Override
    public void end(ServerPlayer p, LanceState s, boolean interrupted) {
        // Also marks the flurry done when it is ended from outside, then frees the lock and starts
        // a 100-tick cooldown.
        done = true;
        ActionLockManager.remove(p, LOCK);
        LanceCombat.cooldown(p, LanceRules.GARDEN_COOLDOWN);
    }

    @Override
    public void describe(Hud hud, long now) {
        hud.stage = 0;
        // Ticks left of the 50, never below 0.
        hud.remaining = (int) Math.max(0, (start + DURATION) - now);
    }
}
