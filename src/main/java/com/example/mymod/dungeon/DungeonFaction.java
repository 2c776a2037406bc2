/*
 * Names a participant's dungeon, attempt and side, and derives the relation between two
 * participants, with null meaning no faction.
 */
package com.example.mymod.dungeon;

import java.util.Objects;
import java.util.UUID;

/** A participant's side within one attempt of a dungeon. */
public record DungeonFaction(String dungeonId, UUID attemptId, String side) {
  /**
   * Blank or null names are rejected, so the equals calls in relation never see null fields.
   */
  public DungeonFaction {
    if (dungeonId == null || dungeonId.isBlank() || side == null || side.isBlank()) {
      throw new IllegalArgumentException("Dungeon and side must be named");
    }
    Objects.requireNonNull(attemptId);
  }

  public enum Relation {
    UNMANAGED,
    ALLIED,
    HOSTILE,
    ISOLATED
  }

  /**
   * Example: two factions with the same dungeon and attempt give ALLIED for sides "x" and "x" and
   * HOSTILE for "x" and "y". A different attempt, or one null, gives ISOLATED, and two nulls give
   * UNMANAGED.
   */
  public static Relation relation(DungeonFaction first, DungeonFaction second) {
    if (first == null && second == null) {
      return Relation.UNMANAGED;
    }
    if (first == null
        || second == null
        || !first.dungeonId.equals(second.dungeonId)
        || !first.attemptId.equals(second.attemptId)) {
      return Relation.ISOLATED;
    }
    return first.side.equals(second.side) ? Relation.ALLIED : Relation.HOSTILE;
  }
}
