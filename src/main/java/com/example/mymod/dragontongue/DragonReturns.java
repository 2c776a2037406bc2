package com.example.mymod.dragontongue;

import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.dungeon.DungeonDimensions;
import com.example.mymod.networking.ModMessages;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;

/**
 * What the Return words bring back: bodies sent back along their own trails,
 * a servant fetched to the caster's side, loose items drawn home, and a
 * clearing of the weather.
 *
 * <p>Every mover here keeps its own guards: bosses are never relocated,
 * riders and mounts aren't moved, and a spot without room is no
 * destination.</p>
 */
public final class DragonReturns {

    private DragonReturns() {}

    // ---- tuning ----

    /** Ticks a return reaches back along a trail, before scaling. */
    public static final int BACK = 80;
    /** How long a body is halted after being brought back (ticks). */
    public static final int DAZED = 12;
    public static final int AURA_BACK = 60;
    public static final int AURA_SPARED = 60;
    /** Damage dealt to a body brought back, before scaling. */
    public static final float TRIP_DAMAGE = 4.0f;
    public static final double AURA_NEAR = 4.0;
    /** Half-width of the area the ground return gathers from, before scaling. */
    public static final double GATHER = 6.0;

    // ---- the mover ----

    private static void send(ServerLevel level, int kind, Vec3 from, Vec3 to, int id) {
        // The packet goes to everyone within 96 blocks of the destination, not of the starting
        // point.
        ModMessages.sendToAllAround(
                new DragonPackets.Warding(kind, from.f_82479_, from.f_82480_, from.f_82481_,
                        to.f_82479_, to.f_82480_, to.f_82481_, id),
                level.m_46472_(), to.f_82479_, to.f_82480_, to.f_82481_, 96.0);
    }

    /** Room for the hitbox at the spot, above the bottom of the world. */
    private static boolean free(Entity entity, Vec3 at) {
        // The body's current box is shifted by the offset from where it stands to the spot, with a
        // 0.05 margin, so a spot only counts as free with a little room to spare.
        AABB box = entity.m_20191_()
                .m_82383_(at.m_82546_(entity.m_20182_()))
                .m_82406_(0.05);
        return entity.m_9236_().m_45756_(entity, box)
                && at.f_82480_ > entity.m_9236_().m_141937_();
    }

    /**
     * Moves one body to a spot, nudging it up a little if it doesn't fit
     * there. Refuses riders and mounts, spots without room, and spots too
     * close to where the body already stands.
     */
    static boolean move(Entity entity, Vec3 to) {
        // Riders and mounts are refused before anything else is checked, so nothing is moved and
        // nothing is sent.
        if (entity.m_20159_() || entity.m_20160_()) return false;
        if (!free(entity, to)) {
            // There is only one retry, 0.6 higher. If neither spot fits, the move fails and the
            // body is left untouched.
            if (free(entity, to.m_82520_(0, 0.6, 0))) to = to.m_82520_(0, 0.6, 0);
            else return false;
        }
        Vec3 from = entity.m_20182_();
        // A move this short counts as no move: the caller gets false, and no trail restart or
        // packet follows.
        if (from.m_82557_(to) < 0.25) return false;

        // Players are moved through their connection with their own facing kept; any other entity
        // is set in place directly.
        if (entity instanceof ServerPlayer player) {
            player.f_8906_.m_9774_(to.f_82479_, to.f_82480_, to.f_82481_,
                    player.m_146908_(), player.m_146909_());
        } else {
            entity.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
        }
        // The body's movement state is reset after the jump, so it arrives at the destination
        // standing still.
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19864_ = true;
        entity.f_19789_ = 0.0f;
        if (entity instanceof Mob mob) mob.m_21573_().m_26573_();
        // The trail starts anew from the destination.
        DragonTrails.begin(entity);
        // Bodies use kind 6 with their entity id; the ground return sends kind 7 with -1 instead
        // of an id.
        send((ServerLevel) entity.m_9236_(), 6,
                from, to, entity.m_19879_());
        return true;
    }

    /**
     * Moves a living body back to where its trail had it the given number of
     * ticks ago, halts it briefly and deals the trip damage. Bosses are never
     * moved.
     */
    static boolean back(ServerPlayer caster, LivingEntity living, int ticks,
                        float trip, String key) {
        // Bosses are turned away before the trail is read, so they are never dazed or damaged by
        // this.
        if (living.m_6095_().m_204039_(Tags.EntityTypes.BOSSES)) return false;
        Vec3 there = DragonTrails.ago(living, ticks);
        // With no trail point, or a failed move, there is no daze and no damage.
        if (there == null || !move(living, there)) return false;
        // A body brought back is left stumbling for a moment.
        DragonCasting.halt(living, DAZED);
        // A trip of zero or less skips the damage but still dazes.
        if (trip > 0.0f) {
            UnifiedDamageService.deal(caster, living,
                    DragonCasting.magic(caster), trip, key, false);
        }
        return true;
    }

    // ===================== the sentences =====================

    /**
     * Carry out a return sentence. Returns where to anchor the aura, or
     * null when the verb couldn't take.
     *
     * <ul>
     *   <li>self: the caster goes back along their own trail.</li>
     *   <li>thou: the target goes back along its trail; without a target,
     *       the caster's servant is brought to their side.</li>
     *   <li>all: every body around the caster goes back along its own trail.</li>
     *   <li>the ground: loose items and experience orbs near the marked
     *       ground are drawn to the caster.</li>
     *   <li>the sky: rain or thunder is cleared.</li>
     * </ul>
     */
    @Nullable
    static Vec3 say(ServerPlayer caster, DragonSentence sentence, float echo,
                    float blast, List<Entity> movers) {
        ServerLevel level = caster.m_284548_();
        // The reach-back scales with echo: BACK 80 at echo 1.5 gives 120 ticks.
        int ticks = Math.round(BACK * echo);
        switch (sentence) {
            case SELF_RETURN -> {
                Vec3 there = DragonTrails.ago(caster, ticks);
                if (there == null || !move(caster, there)) return null;
                movers.add(caster);
                return there;
            }
            case THOU_RETURN -> {
                LivingEntity keep = DragonCasting.thou(caster);
                if (keep == null) {
                    // No target: thou means the caster's servant, brought
                    // to their side, or onto their spot if that has no room.
                    LivingEntity tamer = DragonOrders.friend(caster);
                    if (tamer == null) return null;
                    Vec3 hand = caster.m_20182_().m_82549_(Vec3.m_82498_(
                            0.0f, caster.m_146908_() + 90.0f).m_82490_(1.2));
                    // The second try is the caster's own spot; the servant is moved only if one of
                    // the two has room.
                    if (!move(tamer, hand) && !move(tamer, caster.m_20182_())) return null;
                    movers.add(tamer);
                    // The anchor is where the servant ended up, which may be 0.6 above the chosen
                    // spot.
                    return tamer.m_20182_();
                }
                // thou return draws the remembered body back.
                if (!back(caster, keep, ticks, TRIP_DAMAGE * echo,
                        "dragon_tongue.thou_return")) return null;
                movers.add(keep);
                return keep.m_20182_();
            }
            case ALL_RETURN -> {
                for (LivingEntity body : DragonCasting.around(
                        caster, caster.m_20182_(),
                        sentence.radius * blast, 6.0)) {
                    if (back(caster, body, ticks, TRIP_DAMAGE * echo,
                            "dragon_tongue.all_return")) {
                        movers.add(body);
                    }
                }
                // Anchored on the caster only when someone was brought back.
                return movers.isEmpty() ? null : caster.m_20182_();
            }
            case EARTH_RETURN -> {
                // Loose items and experience orbs around the marked ground
                // come back to the caster's feet.
                Vec3 mark = DragonCasting.ground(caster);
                if (mark == null) return null;
                // With blast 1, the box is 12 by 12 wide, from 2 below the mark to 3 above it.
                double band = GATHER * blast;
                AABB box = new AABB(
                        mark.f_82479_ - band, mark.f_82480_ - 2.0, mark.f_82481_ - band,
                        mark.f_82479_ + band, mark.f_82480_ + 3.0, mark.f_82481_ + band);
                // Gathered things land 0.4 above the caster's feet.
                Vec3 home = caster.m_20182_().m_82520_(0, 0.4, 0);
                int brought = 0;
                for (Entity thrown : level.m_6249_(caster, box,
                        e -> (e instanceof ItemEntity || e instanceof ExperienceOrb)
                                && e.m_6084_())) {
                    Vec3 was = thrown.m_20182_();
                    thrown.m_6021_(home.f_82479_, home.f_82480_, home.f_82481_);
                    thrown.m_20256_(Vec3.f_82478_);
                    if (thrown instanceof ItemEntity item) item.m_32061_();
                    brought++;
                    // Only the first dozen get a visible trail.
                    if (brought <= 12) send(level, 7, was, home, -1);
                }
                // The anchor is the marked ground, not the caster.
                return brought == 0 ? null : mark;
            }
            case SKY_RETURN -> {
                // Clears rain or thunder, outside the dungeon and only where
                // there is a sky.
                if (DungeonDimensions.isDungeon(level)) return null;
                if (!level.m_6042_().f_223549_()) return null;
                if (!level.m_46471_() && !level.m_46470_()) return null;
                // This sets 12000 ticks of clear weather, with rain and thunder off.
                level.m_8606_(12000, 0, false, false);
                Vec3 mark = DragonCasting.ground(caster);
                // Without a marked ground, the aura sits on the caster.
                return mark == null ? caster.m_20182_() : mark;
            }
            default -> { return null; }
        }
    }

    /** Puts the caster at the given spot, under the same guards as any move. */
    static void home(ServerPlayer caster, Vec3 atHand) {
        // The result is ignored. When the move is refused, the caster simply stays put.
        move(caster, atHand);
    }
}
