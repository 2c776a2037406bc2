/*
 * Turns a spawn request into a group of skeleton legionnaires that share one new legion id and one
 * effect id, then passes them to LegionMuster. Squads can lose individual members after the first.
 * The army-standard modes are all-or-nothing and discard a partly built group.
 */
package com.example.mymod.kingarmor.legion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Skeleton;

public final class LegionSpawner {
    private LegionSpawner() {
    }

    public static SpawnResult spawn(LegionSpawnRequest request) {
        // Only an owner in a server level can spawn; otherwise the result is the failed marker.
        if (!(request.owner().m_9236_() instanceof ServerLevel level)) {
            return SpawnResult.failed();
        }

        RandomSource random = level.m_213780_();
        LegionDefinition definition = LegionDefinitions.get(request.type());
        // Commanders spawn alone, squads get a random size, army standards a full company.
        int targetSize = switch (request.mode()) {
            case COMMANDER, ARMY_STANDARD_COMMANDER -> 1;
            // The draw is 0 to 3, so a squad has 3 to 6 members; a draw of 2 gives 5.
            case SQUAD -> 3 + random.m_188503_(4);
            case ARMY_STANDARD -> 10;
        };
        UUID legionId = UUID.randomUUID();
        UUID effectId = UUID.randomUUID();
        List<Skeleton> members = new ArrayList<>(targetSize);
        int spawnedMembers = 0;
        for (int index = 0; index < targetSize; index++) {
            var member = LegionMemberFactory.create(
                    level, request, definition, legionId, effectId, index, targetSize, random);
            if (member == null) {
                // Fixed-size modes, or a failed first member, abort the whole spawn.
                if (isFixedSize(request.mode()) || index == 0) {
                    // Discarding the members already made keeps a failed spawn from leaving stray
                    // legionnaires in the world.
                    members.forEach(Entity::m_146870_);
                    return SpawnResult.failed();
                }
                continue;
            }
            members.add(member);
            spawnedMembers++;
        }
        if (isFixedSize(request.mode()) && spawnedMembers != targetSize) {
            members.forEach(Entity::m_146870_);
            return SpawnResult.failed();
        }
        LegionMuster.rise(level, request.type(), members);
        return new SpawnResult(legionId, spawnedMembers);
    }

    private static boolean isFixedSize(LegionSpawnRequest.SpawnMode mode) {
        return mode == LegionSpawnRequest.SpawnMode.ARMY_STANDARD
                || mode == LegionSpawnRequest.SpawnMode.ARMY_STANDARD_COMMANDER;
    }

    /**
     * A result succeeds only with a legion id and at least one member; failed() has neither.
     */
    public record SpawnResult(UUID legionId, int memberCount) {
        static SpawnResult failed() {
            return new SpawnResult(null, 0);
        }

        public boolean succeeded() {
            return legionId != null && memberCount > 0;
        }
    }
}
