/*
 * Gives GameTests direct entry points into the arena encounter. begin moves a player into the
 * arena dimension in creative mode and starts a test run, and the other hooks act on the run and
 * encounter that GentlemanManager holds for that player. Most hooks look up that run or encounter
 * first and silently do nothing when either is absent, so begin must succeed before them.
 * Positions are given as offsets from GentlemanArena.center(0).
 */
package com.example.mymod.gentleman;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.gentleman.defense.GentlemanEnemies;
import com.example.mymod.gentleman.entity.GentlemanEliteEntity;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanRigMob;
import com.example.mymod.gentleman.entity.KnightMove;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/** GameTest-only direct seams for normally hidden runtime actors and triggers. */
public final class GentlemanPreviewHooks {
    private GentlemanPreviewHooks() {}

    /**
     * Returns false before touching the game mode if the arena level is not loaded, but a failed
     * transfer returns false after the switch to creative has already happened.
     */
    public static boolean begin(ServerPlayer player) {
        ServerLevel level = player.f_8924_.m_129880_(GentlemanArena.DIMENSION);
        if (level == null) return false;
        player.m_143403_(GameType.CREATIVE);
        // The player lands 40 blocks along +z and 2 blocks above the arena center, facing yaw 180.
        if (!GentlemanReturn.transfer(player, level,
                GentlemanArena.center(0).m_82520_(0.0, 2.0, 40.0), 180.0F, 0.0F)) return false;
        GentlemanManager.beginForGameTest(player);
        player.m_150110_().f_35935_ = true;
        player.m_6885_();
        return true;
    }

    public static void jump(ServerPlayer player, GentlemanRun.Phase phase, long tick) {
        GentlemanRun run = GentlemanManager.runForPreview(player);
        GentlemanEncounter encounter = GentlemanManager.encounterForPreview(player);
        if (run == null || encounter == null) return;
        // Steps the run forward one phase at a time and never backward, so a target earlier than
        // the current phase leaves the run untouched. VICTORY is reached from DUEL through
        // run.victory() rather than advance, and a false advance ends the loop early; the
        // encounter then jumps to tick either way.
        while (run.phase() != phase && run.phase().ordinal() < phase.ordinal()) {
            if (phase == GentlemanRun.Phase.VICTORY && run.phase() == GentlemanRun.Phase.DUEL) {
                run.victory();
                break;
            }
            if (!run.advance()) break;
        }
        encounter.previewJump(tick);
    }

    /** Keep the preview knight from ever becoming vulnerable. */
    public static void spare(ServerPlayer player) {
        GentlemanEncounter encounter = GentlemanManager.encounterForPreview(player);
        // Long.MAX_VALUE as the vulnerable-from tick puts vulnerability beyond any reachable game
        // time.
        if (encounter != null) encounter.previewKnight(player.m_284548_())
                .ifPresent(knight -> knight.setVulnerableFrom(Long.MAX_VALUE));
    }

    /** Summon an elite enemy besieging the preview knight. */
    public static void elite(ServerPlayer player, Vec3 offset) {
        GentlemanRun run = GentlemanManager.runForPreview(player);
        GentlemanEncounter encounter = GentlemanManager.encounterForPreview(player);
        if (run == null || encounter == null) return;
        ServerLevel level = player.m_284548_();
        GentlemanEliteEntity elite = ModEntityTypes.GENTLEMAN_ELITE.get().m_20615_(level);
        // Returns without spawning if the type yields no instance.
        if (elite == null) return;
        Vec3 center = GentlemanArena.center(0).m_82549_(offset);
        elite.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, 0.0F, 0.0F);
        // The elite is enlisted in the run's "enemies" group and pointed at the knight before the
        // entity is added to the level.
        GentlemanManager.enlist(elite, run.id(), "enemies");
        elite.dress(encounter.knightId(), level.m_46467_());
        GentlemanEnemies.besiege(elite, encounter.knightId());
        elite.m_21557_(true);
        level.m_7967_(elite);
    }

    /** Spawn a rig attacker with the given action, then rewind that action by the given ticks. */
    public static void special(ServerPlayer player, String role, Vec3 offset,
                               float yaw, int action, int extraTicks) {
        GentlemanRun run = GentlemanManager.runForPreview(player);
        GentlemanEncounter encounter = GentlemanManager.encounterForPreview(player);
        if (run == null || encounter == null) return;
        ServerLevel level = player.m_284548_();
        // Any role other than "pilgrim" or "priest" falls to the windmill type.
        EntityType<? extends GentlemanRigMob> type = switch (role) {
            case "pilgrim" -> ModEntityTypes.GENTLEMAN_PILGRIM.get();
            case "priest" -> ModEntityTypes.GENTLEMAN_BELL_PRIEST.get();
            default -> ModEntityTypes.GENTLEMAN_WINDMILL.get();
        };
        GentlemanRigMob mob = type.m_20615_(level);
        if (mob == null) return;
        Vec3 center = GentlemanArena.center(0).m_82549_(offset);
        mob.m_7678_(center.f_82479_, center.f_82480_, center.f_82481_, yaw, 0.0F);
        mob.m_5618_(yaw);
        mob.m_5616_(yaw);
        GentlemanManager.enlist(mob, run.id(), "enemies");
        mob.bindKnight(encounter.knightId());
        mob.m_21557_(true);
        level.m_7967_(mob);
        // The action is set and rewound only after the mob has been added to the level.
        mob.setAction(action);
        mob.rewindAction(extraTicks);
    }

    /** Start a preview charge toward the given heading in degrees. */
    public static void charge(ServerPlayer player, double degrees) {
        GentlemanEncounter encounter = GentlemanManager.encounterForPreview(player);
        // Degrees are converted to radians before previewCharge receives them.
        if (encounter != null) encounter.previewCharge(player.m_284548_(), Math.toRadians(degrees));
    }

    /** Spawn an invulnerable guardian vindicator and make the preview knight ride. */
    public static void ride(ServerPlayer player, Vec3 offset) {
        GentlemanEncounter encounter = GentlemanManager.encounterForPreview(player);
        if (encounter == null) return;
        ServerLevel level = player.m_284548_();
        Vindicator mount = EntityType.f_20493_.m_20615_(level);
        Vec3 spawn = GentlemanArena.center(0).m_82549_(offset);
        mount.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, 180.0F, 0.0F);
        mount.m_21557_(true);
        mount.m_20331_(true);
        // The mount is registered as the test guardian before it is added to the level, and the
        // knight is told to ride only after the mount is in the world.
        GentlemanManager.guardianForGameTest(player, mount);
        level.m_7967_(mount);
        encounter.previewKnight(level).ifPresent(GentlemanKnightEntity::forceRide);
    }

    /**
     * Delegates straight to the manager, with no run or encounter check here.
     */
    public static void trial(ServerPlayer player) { GentlemanManager.startTrialForGameTest(player); }

    public static void court(ServerPlayer player) {
        GentlemanEncounter encounter = GentlemanManager.encounterForPreview(player);
        if (encounter != null) encounter.previewKnight(player.m_284548_())
                .ifPresent(knight -> knight.forceCourt(false, -120.0));
    }

    public static void mark(ServerPlayer player, int owner, KnightMove move, boolean hidden) {
        GentlemanEncounter encounter = GentlemanManager.encounterForPreview(player);
        // A negative owner passes -1 and 0; otherwise the player's m_19879_ value and the owner
        // value go through. Example: owner -3 gives (-1, 0), owner 2 gives (m_19879_, 2).
        if (encounter != null) encounter.previewKnight(player.m_284548_())
                .ifPresent(knight -> knight.previewMark(owner < 0 ? -1 : player.m_19879_(),
                        Math.max(0, owner), move, hidden));
    }

    public static void place(ServerPlayer player, Vec3 offset, float yaw, float pitch) {
        // The offset is relative to the arena center, but the move uses the player's current
        // level, not the arena level that begin looks up.
        Vec3 target = GentlemanArena.center(0).m_82549_(offset);
        player.m_8999_(player.m_284548_(), target.f_82479_, target.f_82480_, target.f_82481_,
                yaw, pitch);
        player.m_150110_().f_35935_ = true;
        player.m_6885_();
    }
}
