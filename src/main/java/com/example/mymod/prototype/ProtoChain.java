/*
 * Decides which prototype arts may follow which, from which tick of the earlier art, and turns a
 * follow-up into a new cast linked back to its predecessor. canFollow checks the successor list
 * and a depth limit of three, then builds the candidate with follow and tests height and distance
 * from its new origin. A chained cast is a linked list through from(). write and read store it as
 * nested "from" tags, and read stops after MAX_ARTS levels.
 */
package com.example.mymod.prototype;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.phys.Vec3;

/** Server-side chaining of prototype arts, up to three deep. */
public final class ProtoChain {
	public static final int MAX_ARTS = 3;
	private ProtoChain() {}

	/** Where the next link in a chain may be taken. */
	public static int cut(ProtoArt art) {
		return switch (art) {
			case ORBIT_REAP -> 36;
			case RISING_CROSS -> 38;
			case BLINK -> 50;
			case THROW -> 63;
			case CHARGE -> 64;
			case STARS -> 84;
			case SUITE -> 180;
			default -> 0;
		};
	}

	/**
	 * THROW leads to BLINK, BLINK to ORBIT_REAP or CHARGE, ORBIT_REAP and SUITE to RISING_CROSS,
	 * RISING_CROSS to STARS; anything else ends the chain. THROW, BLINK, ORBIT_REAP is the kind of
	 * path MAX_ARTS allows, while longer walks get cut off at three.
	 */
	public static List<ProtoArt> next(ProtoArt art) {
		return switch (art) {
			case ORBIT_REAP -> List.of(ProtoArt.RISING_CROSS);
			case RISING_CROSS -> List.of(ProtoArt.STARS);
			case SUITE -> List.of(ProtoArt.RISING_CROSS);
			case BLINK -> List.of(ProtoArt.ORBIT_REAP, ProtoArt.CHARGE);
			case THROW -> List.of(ProtoArt.BLINK);
			default -> List.of();
		};
	}

	/**
	 * Needs two or three arts, no NONE, and each art must be a listed successor of the one before:
	 * [throw, blink, charge] passes, [blink, cross] fails.
	 */
	public static boolean valid(List<ProtoArt> arts) {
		if (arts.size() < 2 || arts.size() > MAX_ARTS || arts.contains(ProtoArt.NONE)) return false;
		for (int i = 1; i < arts.size(); i++)
			if (!next(arts.get(i - 1)).contains(arts.get(i))) return false;
		return true;
	}

	/** Builds the continuation cast starting at the previous art's cut tick. */
	public static ProtoChoreo.Cast follow(ProtoChoreo.Cast previous, ProtoArt next, Vec3 target, double time) {
		int cut = cut(previous.art());
		// The next art starts where the body stands at the previous art's cut tick.
		ProtoChoreo.Frame decision = ProtoChoreo.frame(previous, cut, time);
		Vec3 from = decision.body();
		Vec3 toward = target.m_82546_(from);
		// Yaw faces the target from the new origin, using the same atan2(-x, z) form ProtoBrain
		// uses for turning.
		float yaw = (float) Math.toDegrees(Math.atan2(-toward.f_82479_, toward.f_82481_));
		return new ProtoChoreo.Cast(next, from, yaw, target, previous, cut);
	}

	public static boolean canFollow(ProtoChoreo.Cast previous, ProtoArt next, Vec3 target, double time) {
		// depth counts the previous cast and its predecessors, so once three arts are linked no
		// further link is allowed.
		if (!next(previous.art()).contains(next) || depth(previous) >= MAX_ARTS) return false;
		ProtoChoreo.Cast candidate = follow(previous, next, target, time);
		double horizontal = target.m_82546_(candidate.origin()).m_82542_(1, 0, 1).m_82553_();
		// The target must stay within six blocks of height of the new origin.
		if (Math.abs(target.f_82480_ + 1 - candidate.origin().f_82480_) > 6) return false;
		// As a follow-up ORBIT_REAP takes a wider 1–12 band than the 4.5–6 band ProtoBrain.inRange
		// gives it.
		if (next == ProtoArt.ORBIT_REAP) return horizontal >= 1 && horizontal <= 12;
		return ProtoBrain.inRange(next, horizontal);
	}

	public static int depth(ProtoChoreo.Cast cast) {
		int depth = 0;
		// A lone cast has depth 1; each from() link adds one.
		for (; cast != null; cast = cast.from()) depth++;
		return depth;
	}

	public static CompoundTag write(ProtoChoreo.Cast cast, long started) {
		CompoundTag tag = writeCast(cast);
		// The start clock is written only on the outermost tag, not on nested predecessors.
		tag.m_128356_("start", started);
		return tag;
	}

	private static CompoundTag writeCast(ProtoChoreo.Cast cast) {
		CompoundTag tag = new CompoundTag();
		tag.m_128405_("art", cast.art().ordinal());
		put(tag, "o", cast.origin());
		put(tag, "a", cast.anchor());
		tag.m_128350_("yaw", cast.yaw());
		ListTag targets = new ListTag();
		for (ProtoChoreo.TargetLock lock : cast.targets()) {
			CompoundTag entry = new CompoundTag();
			entry.m_128405_("step", lock.step());
			entry.m_128405_("at", lock.at());
			put(entry, "p", lock.point());
			targets.add(entry);
		}
		// Empty target lists are left out, and cut is written only when a predecessor exists,
		// matching read's fallback of 0.
		if (!targets.isEmpty()) tag.m_128365_("targets", targets);
		if (cast.from() != null) {
			tag.m_128405_("cut", cast.cut());
			tag.m_128365_("from", writeCast(cast.from()));
		}
		return tag;
	}

	private static void put(CompoundTag tag, String prefix, Vec3 point) {
		tag.m_128347_(prefix + "x", point.f_82479_);
		tag.m_128347_(prefix + "y", point.f_82480_);
		tag.m_128347_(prefix + "z", point.f_82481_);
	}
	private static Vec3 get(CompoundTag tag, String prefix) {
		return new Vec3(tag.m_128459_(prefix + "x"), tag.m_128459_(prefix + "y"), tag.m_128459_(prefix + "z"));
	}

	public static ProtoChoreo.Cast read(CompoundTag tag) { return read(tag, MAX_ARTS); }
	private static ProtoChoreo.Cast read(CompoundTag tag, int depth) {
		// Type 10 is the compound tag id, so a missing or wrong-typed "from" ends the chain; below
		// depth 1 deeper links are ignored.
		ProtoChoreo.Cast from = depth > 1 && tag.m_128425_("from", 10) ? read(tag.m_128469_("from"), depth - 1) : null;
		ProtoChoreo.Cast base = new ProtoChoreo.Cast(ProtoArt.of(tag.m_128451_("art")), get(tag, "o"),
				tag.m_128457_("yaw"), get(tag, "a"), from, from == null ? 0 : tag.m_128451_("cut"));
		ListTag targets = tag.m_128437_("targets", 10);
		// At most four locks are read, and entries whose step lies outside 0–3 are skipped.
		for (int i = 0; i < Math.min(4, targets.size()); i++) {
			CompoundTag entry = targets.m_128728_(i);
			int step = entry.m_128451_("step");
			if (step >= 0 && step < 4) base = base.lockTarget(step, get(entry, "p"), entry.m_128451_("at"));
		}
		return base;
	}
}
