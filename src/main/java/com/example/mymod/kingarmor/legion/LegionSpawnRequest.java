/*
 * Holds an immutable request for one legion spawn: its owner, its legion type, a spawn mode that
 * sets the member count, and a lifetime policy. The factories pair each usual mode with its
 * policy. test accepts any mode but always makes an untimed test legion.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.kingarmor.boss.NewKingArena;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public record LegionSpawnRequest(ServerPlayer owner,
                                 LegionType type,
                                 SpawnMode mode,
                                 LifetimePolicy lifetimePolicy) {
    /**
     * Every component is required; a null throws NullPointerException naming that field.
     */
    public LegionSpawnRequest {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(lifetimePolicy, "lifetimePolicy");
    }

    public static LegionSpawnRequest timedSquad(ServerPlayer owner, LegionType type) {
        return new LegionSpawnRequest(owner, type, SpawnMode.SQUAD, LifetimePolicy.TIMED);
    }

    public static LegionSpawnRequest test(ServerPlayer owner, LegionType type, SpawnMode mode) {
        return new LegionSpawnRequest(owner, type, mode, LifetimePolicy.TEST_UNTIMED);
    }

    public static LegionSpawnRequest armyStandard(ServerPlayer owner, LegionType type) {
        return new LegionSpawnRequest(owner, type, SpawnMode.ARMY_STANDARD, LifetimePolicy.ARMY_STANDARD);
    }

    public static LegionSpawnRequest armyStandardCommander(ServerPlayer owner, LegionType type) {
        return new LegionSpawnRequest(owner, type,
                SpawnMode.ARMY_STANDARD_COMMANDER, LifetimePolicy.ARMY_STANDARD);
    }

    /**
     * LegionSpawner makes one member for COMMANDER and ARMY_STANDARD_COMMANDER, three to six for
     * SQUAD, and ten for ARMY_STANDARD.
     */
    public enum SpawnMode {
        COMMANDER,
        SQUAD,
        ARMY_STANDARD,
        ARMY_STANDARD_COMMANDER
    }

    /**
     * Durations are in ticks. TIMED is 20 × 40 = 800 ticks, which is 40 seconds. The untimed
     * policies store -1 as "no limit", not as a real duration.
     */
    public enum LifetimePolicy {
        TIMED(false, false, 20L * 40),
        TEST_UNTIMED(true, true, -1L),
        ARMY_STANDARD(false, true, -1L);

        private final boolean testLegion;
        private final boolean untimed;
        private final long durationTicks;

        LifetimePolicy(boolean testLegion, boolean untimed, long durationTicks) {
            this.testLegion = testLegion;
            this.untimed = untimed;
            this.durationTicks = durationTicks;
        }

        public boolean isTestLegion() {
            return testLegion;
        }

        public long durationTicks() {
            return durationTicks;
        }

        /**
         * Inside the arena dimension a TIMED legion gets 20 × 300 = 6000 ticks instead of 800;
         * every other case returns the stored value.
         */
        public long durationTicks(ServerLevel level) {
            // Timed legions last longer inside the arena dimension.
            if (this == TIMED && level.m_46472_()
                    .equals(NewKingArena.DIMENSION)) {
                return 20L * 300;
            }
            return durationTicks;
        }

        public boolean isUntimed() {
            return untimed;
        }
    }
}
