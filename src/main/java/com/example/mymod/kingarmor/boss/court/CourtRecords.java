package com.example.mymod.kingarmor.boss.court;

import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * The facts recorded about a clear. {@link #NONE} is the empty record.
 */
public record CourtRecords(
		int partySize,
		String difficulty,
		/** Duration of the run, or -1 when unknown. */
		int clearTicks,
		List<String> party,
		/** Who fell, in the order they fell. */
		List<OldKingdomLegionKind> order,
		boolean finalBlow,
		boolean died,
		@Nullable ResourceLocation weapon,
		/** 0 when no first clear has been stamped. */
		long firstClearEpoch,
		boolean solo,
		boolean ochokochi,
		boolean rift,
		Set<OldKingdomLegionKind> firstKilled,
		Set<OldKingdomLegionKind> lastKilled,
		boolean loneKing,
		boolean yingJie) {

	/**
	 * Every field is empty or at its sentinel value, so has() answers false for every key.
	 */
	public static final CourtRecords NONE = new CourtRecords(0, "normal", -1, List.of(), List.of(), false, false,
			null, 0L, false, false, false, Set.of(), Set.of(), false, false);

	/**
	 * Whether the record holds the named fact. The keys {@code first_<id>} and {@code last_<id>}
	 * ask whether the kind with that id is among the first or last killed.
	 */
	public boolean has(final String key) {
		return switch (key) {
			case "party" -> partySize > 1;
			// A clear time of zero is treated the same as unknown.
			case "time" -> clearTicks > 0;
			case "date" -> firstClearEpoch > 0L;
			case "order" -> !order.isEmpty();
			case "solo" -> solo;
			case "died" -> died;
			case "final_blow" -> finalBlow;
			// An id of minecraft:air is treated as no weapon.
			case "weapon" -> weapon != null && !"minecraft:air".equals(weapon.toString());
			case "ochokochi" -> ochokochi;
			case "rift" -> rift;
			case "lone_king" -> loneKing;
			case "yingjie" -> yingJie;
			default -> {
				if (key.startsWith("first_")) {
					// 6 and 5 are the lengths of the "first_" and "last_" prefixes, so the
					// substring is the bare id.
					yield killed(firstKilled, key.substring(6));
				}
				if (key.startsWith("last_")) {
					yield killed(lastKilled, key.substring(5));
				}
				yield false;
			}
		};
	}

	private static boolean killed(final Set<OldKingdomLegionKind> kinds, final String id) {
		// The id must equal the value exactly, case included.
		return kinds.stream().anyMatch(kind -> kind.m_7912_().equals(id));
	}
}
