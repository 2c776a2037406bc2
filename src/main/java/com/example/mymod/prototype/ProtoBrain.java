/*
 * Runs the prototype boss's own choice of attacks and movement on the server. The boss calls tick
 * each update while the brain is enabled. tick picks the nearest eligible player, turns toward
 * them, and either starts an art that is in range and past its ready time, or works out a short
 * hovering step checked for collisions. used records when each art may run again, afterCast resets
 * the shared delay between arts, and follow picks a chained continuation from the same ready times
 * plus ProtoChain's rules.
 */
package com.example.mymod.prototype;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Small server brain for the prototype boss. */
public final class ProtoBrain {
	/**
	 * MAX_STEP caps the length of each movement step; tick compares squared lengths against
	 * MAX_STEP * MAX_STEP, which avoids a square root.
	 */
	private static final double ACQUIRE_RANGE = 24.0, MAX_STEP = 0.25;
	private boolean enabled;
	/**
	 * Counts down once per enabled tick. tick can start an art only when it is zero, and afterCast
	 * sets it back to 60–90.
	 */
	private int cooldown;
	/**
	 * Earliest m_46467_ clock value at which each art may start again; an art with no entry reads
	 * as 0.
	 */
	private final EnumMap<ProtoArt, Long> ready = new EnumMap<>(ProtoArt.class);

	public void used(ProtoBossEntity boss, ProtoArt art) {
		int recovery = switch (art) {
			case CHARGE, STARS -> 240;
			case THROW -> 180;
			case BLINK -> 140;
			default -> 100;
		};
		// Ready time is the current clock plus the art's length plus its recovery, e.g. CHARGE
		// started at 1000 with length L is ready again at 1000 + L + 240.
		ready.put(art, boss.m_9236_().m_46467_() + art.length + recovery);
	}

	/**
	 * Horizontal distance bands in blocks, ends included. Any art not listed, such as NONE or
	 * SUITE, is never in range, so tick never starts it on its own.
	 */
	static boolean inRange(ProtoArt art, double horizontal) {
		return switch (art) {
			case STARS, THROW -> horizontal >= 4.0 && horizontal <= 16.0;
			case BLINK -> horizontal >= 1.0 && horizontal <= 12.0;
			case CHARGE -> horizontal >= 2.0 && horizontal <= 7.0;
			case ORBIT_REAP -> horizontal >= 4.5 && horizontal <= 6.0;
			case RISING_CROSS -> horizontal >= 1.5 && horizontal <= 16.0;
			default -> false;
		};
	}

	/**
	 * Either way the target and velocity are cleared and afterCast runs, so enabling always waits
	 * a fresh 60–90 ticks before the first art.
	 */
	public void enabled(ProtoBossEntity boss, boolean value) {
		enabled = value;
		boss.m_6710_(null);
		boss.m_20256_(Vec3.f_82478_);
		afterCast(boss);
	}

	public boolean enabled() { return enabled; }

	/**
	 * Collects the successors ProtoChain.next allows after the previous art, keeps those past
	 * their ready time that ProtoChain.canFollow accepts against the target at the current clock,
	 * and picks one at random; NONE when disabled or nothing qualifies.
	 */
	public ProtoArt follow(ProtoBossEntity boss, ProtoChoreo.Cast previous, Vec3 target) {
		if (!enabled) return ProtoArt.NONE;
		ArrayList<ProtoArt> options = new ArrayList<>();
		long now = boss.m_9236_().m_46467_();
		for (ProtoArt next : ProtoChain.next(previous.art())) {
			if (now >= ready.getOrDefault(next, 0L) && ProtoChain.canFollow(previous, next, target, now))
				options.add(next);
		}
		return options.isEmpty() ? ProtoArt.NONE : options.get(boss.m_217043_().m_188503_(options.size()));
	}

	/**
	 * If m_188503_(31) yields 0 to 30, as its use as a list index bound elsewhere implies, the
	 * delay falls between 60 and 90.
	 */
	public void afterCast(ProtoBossEntity boss) { cooldown = 60 + boss.m_217043_().m_188503_(31); }

	/** @return false when the brain is disabled. */
	public boolean tick(ProtoBossEntity boss) {
		if (!enabled) return false;
		if (cooldown > 0) cooldown--;
		// 576 is 24 squared, so only living players within 24 blocks that fail both m_7500_ and
		// m_5833_ count; a null result clears the target below.
		Player player = boss.m_9236_().m_6907_().stream()
				.filter(p -> p.m_6084_() && !p.m_7500_() && !p.m_5833_() && p.m_20280_(boss) <= 576.0)
				.min(Comparator.comparingDouble(p -> p.m_20280_(boss))).orElse(null);
		boss.m_6710_(player);
		Vec3 wanted = Vec3.f_82478_;
		if (player != null) {
			// Zeroing y keeps distance and facing horizontal.
			Vec3 toPlayer = player.m_20182_().m_82546_(boss.m_20182_()).m_82542_(1, 0, 1);
			double distance = toPlayer.m_82553_();
			float yaw = Mth.m_14148_(boss.m_146908_(), (float) Math.toDegrees(Math.atan2(-toPlayer.f_82479_, toPlayer.f_82481_)), 5);
			boss.m_146922_(yaw);
			boss.f_20883_ = boss.f_20885_ = yaw;
			// This local list shadows the field; this.ready still means the map.
			ArrayList<ProtoArt> ready = new ArrayList<>();
			for (ProtoArt art : ProtoArt.values())
				if (inRange(art, distance) && boss.m_9236_().m_46467_() >= this.ready.getOrDefault(art, 0L))
					ready.add(art);
			// A candidate is drawn even while cooldown is running, so the random source advances
			// every tick a player is present.
			ProtoArt art = ready.isEmpty() ? ProtoArt.NONE : ready.get(boss.m_217043_().m_188503_(ready.size()));
			// Start an art only once the cooldown is over and the player is in sight.
			if (cooldown == 0 && art != ProtoArt.NONE && boss.m_21574_().m_148306_(player)) {
				boss.begin(art, player.m_20182_());
				return true;
			}
			// Skips movement when the boss stands almost on the player, avoiding a division by
			// near zero.
			if (distance > 1e-5) {
				Vec3 direction = toPlayer.m_82490_(1 / distance);
				// Backs off below 6 blocks and closes in above 9, both at 0.22. In between speed
				// is (distance - 7.5) * 0.06: 6 gives -0.09, 7.5 gives 0, 9 gives 0.09.
				double forward = distance < 6 ? -0.22 : distance > 9 ? 0.22 : (distance - 7.5) * 0.06;
				wanted = direction.m_82490_(forward);
				// (-z, 0, x) is the direction turned a quarter circle, so inside the 6–9 band the
				// boss also strafes sideways at 0.12 and circles the player.
				if (distance >= 6 && distance <= 9)
					wanted = wanted.m_82520_(-direction.f_82481_ * 0.12, 0, direction.f_82479_ * 0.12);
			}
		}
		// Ray from half a block above the boss to 12 below finds the floor under it.
		HitResult floor = boss.m_9236_().m_45547_(new ClipContext(boss.m_20182_().m_82520_(0, .5, 0), boss.m_20182_().m_82520_(0, -12, 0),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, boss));
		// Eases height toward one block above the floor by 15% of the gap per tick, e.g. floor at
		// 64 with the boss at 66 gives (64 + 1 - 66) * 0.15 = -0.15. No floor hit adds no vertical
		// motion.
		Vec3 step = wanted.m_82520_(0, floor.m_6662_() == HitResult.Type.MISS ? 0 : (floor.m_82450_().f_82480_ + 1 - boss.m_20186_()) * .15, 0);
		if (step.m_82556_() > MAX_STEP * MAX_STEP) step = step.m_82541_().m_82490_(MAX_STEP);
		// A blocked step stops the boss rather than sliding it.
		boss.m_20256_(clear(boss, step) ? step : Vec3.f_82478_);
		return true;
	}

	/**
	 * Casts 27 rays from a 3×3×3 grid spanning the boss's width plus 0.1 and three heights, each
	 * along the step plus 0.15 of lead. Any block hit refuses the step; otherwise m_45756_ decides
	 * on the moved box grown by 0.05.
	 */
	private static boolean clear(ProtoBossEntity boss, Vec3 step) {
		if (step.m_82556_() < 1e-10) return true;
		double half = boss.m_20205_() * .5 + .1;
		Vec3 ahead = step.m_82541_().m_82490_(.15).m_82549_(step);
		for (double y : new double[]{.1, boss.m_20206_() * .5, boss.m_20206_() - .1})
			for (double x : new double[]{-half, 0, half})
				for (double z : new double[]{-half, 0, half}) {
					Vec3 from = boss.m_20182_().m_82520_(x, y, z);
					if (boss.m_9236_().m_45547_(new ClipContext(from, from.m_82549_(ahead), ClipContext.Block.COLLIDER,
							ClipContext.Fluid.NONE, boss)).m_6662_() != HitResult.Type.MISS) return false;
				}
		return boss.m_9236_().m_45756_(boss, boss.m_20191_().m_82369_(step).m_82400_(.05));
	}
}
