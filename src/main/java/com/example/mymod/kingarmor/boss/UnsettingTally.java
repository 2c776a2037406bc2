/*
 * Records one siege session's timeline and counters, then turns them into a 26-value
 * UnsettingTallyPacket through page(). The encounter calls siege, champion, part, fallen and end
 * as events happen. Each marker keeps only its first tick, except that part(0) wipes and restarts
 * the fight's parts. page() also updates the player's kept best record in persisted player data,
 * which courtRecord and courtNumber later read.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.networking.UnsettingTallyPacket;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Facts about one session: timeline markers and counters, turned into the
 *  summary packet and the player's kept best record.
 *  Times are {@code -1} until the fact has happened.
 */
public final class UnsettingTally {
  private final long begun;
  private long siegeFrom = -1, fightFrom = -1, endedAt = -1;
  /**
   * Per champion kind, the tick it was first seen and the tick it first cast, -1 until then.
   */
  private final EnumMap<OldKingdomLegionKind, long[]> champions = new EnumMap<>(OldKingdomLegionKind.class);
  /**
   * Ticks at which fight parts 0 to 3 began.
   */
  private final long[] parts = {-1, -1, -1, -1};

  int deaths;
  int checkpoints;
  int spearsLeft;
  int spearsUsed;
  int legionLost;
  int legionAlive;
  int partyKills;
  int kingdomFallen;
  int rebelsFallen;
  int signalsUsed;
  boolean knightFell;
  private static final String BEST = "fantasyweapons_unsetting_best";

  UnsettingTally(long begun) { this.begun = begun; }

  void siege(long tick) { if (siegeFrom < 0) siegeFrom = tick; }

  void champion(OldKingdomLegionKind kind, long tick, boolean cast) {
    // The first call fixes the start tick, and a cast sets the second tick once; a cast on the
    // first call gives a span of 0.
    var t = champions.computeIfAbsent(kind, k -> new long[]{tick, -1});
    if (cast && t[1] < 0) t[1] = tick;
  }

  void part(int index, long tick) {
    if (index == 0) { // part 0 restarts the fight's timeline
      Arrays.fill(parts, -1);
      fightFrom = tick;
    }
    // Indexes outside 0..3 are ignored.
    if (index >= 0 && index < parts.length && parts[index] < 0) parts[index] = tick;
  }

  void fallen(int side, boolean byPlayer) {
    // Side 1 counts as kingdom and any other value as rebels; party kills count only kingdom
    // losses caused by a player.
    if (side == 1) kingdomFallen++; else rebelsFallen++;
    if (byPlayer && side == 1) partyKills++;
  }

  void end(long tick) { if (endedAt < 0) endedAt = tick; }

  private static int span(long from, long to) {
    // Gives -1 when either tick is missing or the order is reversed, and caps long spans at
    // Integer.MAX_VALUE; begun 100 and siegeFrom 400 give 300.
    return from < 0 || to < 0 || to < from ? -1 : (int) Math.min(Integer.MAX_VALUE, to - from);
  }

  public static final Set<String> COURT_RECORDS =
      Set.of("recorded", "knight", "flawless", "turned", "solo", "again", "many");

  private static CompoundTag kept(Player player) {
    return player.getPersistentData().m_128469_("PlayerPersisted")
        .m_128469_(BEST);
  }

  /** Whether the player's kept record meets the named condition. */
  public static boolean courtRecord(Player player, String id) {
    var tag = kept(player);
    var last = tag.m_128469_("last");
    boolean once = tag.m_128425_("last", 10); // 10 = TAG_COMPOUND
    return switch (id) {
      case "recorded" -> once;
      case "knight" -> once && last.m_128471_("knight");
      case "flawless" -> once && last.m_128451_("deaths") == 0;
      case "turned" -> once && last.m_128451_("turned") > 0;
      case "solo" -> once && last.m_128451_("party") == 1;
      // The clear-count checks need no last record, since they read the kept tag directly.
      case "again" -> tag.m_128451_("clears") >= 2;
      case "many" -> tag.m_128451_("clears") >= 5;
      default -> false;
    };
  }

  /** A number from the player's kept record: the clear count or a value of the last clear. */
  public static int courtNumber(Player player, String what) {
    var tag = kept(player);
    return "clears".equals(what) ? tag.m_128451_("clears")
        : tag.m_128469_("last").m_128451_(what);
  }

  UnsettingTallyPacket page(ServerPlayer player, int party, boolean practice) {
    // An unfinished session is measured up to the level's current game time.
    long end = endedAt < 0 ? player.m_9236_().m_46467_() : endedAt;
    int whole = span(begun, end);
    var values = new int[26];
    Arrays.fill(values, -1);
    values[0] = whole;
    values[1] = span(begun, siegeFrom);
    values[2] = span(siegeFrom, fightFrom);
    // The fight time runs to part 3 when reached, otherwise to the same end as the whole session.
    values[3] = span(fightFrom, parts[3] >= 0 ? parts[3] : end);
    OldKingdomLegionKind[] kinds = {OldKingdomLegionKind.HUGUAN, OldKingdomLegionKind.YUESHEN, OldKingdomLegionKind.JINJUN};
    for (int k = 0; k < 3; k++) { var t = champions.get(kinds[k]);
      values[4 + k] = t == null ? -1 : span(t[0], t[1]); }
    // Each part's length needs the next part to have begun, and part 3 has no slot of its own
    // here.
    for (int k = 0; k < 3; k++) values[7 + k] = span(parts[k], parts[k + 1] >= 0 ? parts[k + 1] : -1);
    values[10] = deaths;
    values[11] = checkpoints;
    values[12] = kingdomFallen;
    values[13] = rebelsFallen;
    values[14] = legionLost;
    values[15] = legionAlive;
    values[16] = partyKills;
    values[17] = spearsLeft;
    values[18] = spearsUsed;
    values[19] = knightFell ? 1 : 0;
    values[25] = signalsUsed;
    values[20] = party;
    values[21] = practice ? 1 : 0;

    // the kept record: only non-practice runs update it
    var tag = player.getPersistentData().m_128469_("PlayerPersisted");
    var best = tag.m_128469_(BEST);
    // Slot 22 shows the fastest time kept before this run, -1 when none, and slot 23 the clear
    // count before this run.
    int bestTicks = best.m_128441_("ticks") ? best.m_128451_("ticks") : -1;
    int clears = best.m_128451_("clears");
    values[22] = bestTicks;
    values[23] = clears;
    values[24] = 0;
    if (!practice && whole > 0) { // a run without a measurable length is not recorded
      clears++;
      best.m_128405_("clears", clears);
      // fastest clear
      if (bestTicks < 0 || whole < bestTicks) {
        best.m_128405_("ticks", whole);
        values[24] = bestTicks < 0 ? 1 : 2; // 1: first record, 2: beat your own record
      }
      // fewest deaths, kept apart from the fastest time
      int bestDeaths = best.m_128441_("deaths") ? best.m_128451_("deaths") : Integer.MAX_VALUE;
      // With no deaths value kept, the Integer.MAX_VALUE default lets any count, zero included, be
      // stored.
      if (deaths < bestDeaths) best.m_128405_("deaths", deaths);
      var last = new CompoundTag();
      last.m_128379_("knight", !knightFell);
      last.m_128405_("deaths", deaths);
      // The checkpoint count is stored under "turned", which courtRecord's "turned" check reads.
      last.m_128405_("turned", checkpoints);
      last.m_128405_("kingdom", kingdomFallen);
      last.m_128405_("rebels", rebelsFallen);
      last.m_128405_("party", party);
      // Replaces the previous last clear, so courtRecord's per-run checks reflect only the most
      // recent recorded run.
      best.m_128365_("last", last);
      tag.m_128365_(BEST, best);
      player.getPersistentData().m_128365_("PlayerPersisted", tag);
      values[23] = clears;
    }
    return new UnsettingTallyPacket(values);
  }
}
