/*
 * Grants the mod's legendary advancements in response to game events and tags bred children with
 * the breeding player's UUID. Earning the parting advancement sets a flag through
 * PlayerDataAccess. Two death cases grant advancements: a player killed by the OCHOKOCHI_TOLL
 * damage type, and a killer using the rebirth sword with its mirror active who slays a mob they
 * raised. onBaoshiBreak is public and must be called from elsewhere. raisedBy checks the tag
 * written by onBred before falling back to ownership.
 */
package com.example.mymod.sorrow;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.RebirthSword.RebirthHandler;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraftforge.event.entity.living.BabyEntitySpawnEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class EightSufferings {
    public static final String PARTING = "legendary/parting_from_the_beloved";
    public static final String UNATTAINABLE = "legendary/unattainable";
    public static final String AGGREGATES = "legendary/five_aggregates_ablaze";
    public static final String HATED = "legendary/meeting_the_hated";
    public static final int AGGREGATE_EFFECTS = 5;

    /**
     * Persistent-data key holding the UUID of the player who caused a breed; written by onBred and
     * read first by raisedBy.
     */
    private static final String RAISED_BY = "fantasyweapons:raised_by";

    private EightSufferings() {
    }

    @SubscribeEvent
    public static void onAdvancement(AdvancementEvent.AdvancementEarnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ResourceLocation id = event.getAdvancement().m_138327_();
        // Only the mod's own parting advancement counts; an advancement from another namespace
        // with the same path is ignored.
        if ("fantasyweapons".equals(id.m_135827_()) && PARTING.equals(id.m_135815_())) {
            PlayerDataAccess.update(player, PlayerData::freeLilith, true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        // LOWEST priority runs after other listeners, so a death they canceled grants nothing.
        if (event.isCanceled()) return;
        LivingEntity dead = event.getEntity();
        if (dead instanceof ServerPlayer player && event.getSource().m_276093_(ModDamageSources.OCHOKOCHI_TOLL)) {

            AdvancementHelper.awardAdvancementPath(player, UNATTAINABLE);
        }
        // The hated check needs a ServerPlayer killer holding the rebirth sword with the mirror
        // active; any failed condition ends the handler.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer killer)) return;
        if (!killer.m_21205_().m_150930_(MyMod.REBIRTH_SWORD.get())) return;
        if (!RebirthHandler.isMirrorActive(killer)) return;
        if (raisedBy(dead, killer.m_20148_())) {
            AdvancementHelper.awardAdvancementPath(killer, HATED);
        }
    }

    public static void onBaoshiBreak(ServerPlayer player) {
        // Grants AGGREGATES when the collection counted here has AGGREGATE_EFFECTS (5) or more
        // entries; four gives nothing.
        if (player.m_21220_().size() >= AGGREGATE_EFFECTS) {
            AdvancementHelper.awardAdvancementPath(player, AGGREGATES);
        }
    }

    public static boolean raisedBy(LivingEntity mob, UUID owner) {
        // Order matters: a breeding tag naming this owner wins even if the mob is now tamed by
        // someone else. A tamable animal that is not tamed falls through to the OwnableEntity
        // check.
        if (mob.getPersistentData().m_128403_(RAISED_BY)
                && owner.equals(mob.getPersistentData().m_128342_(RAISED_BY))) return true;
        if (mob instanceof TamableAnimal tamed && tamed.m_21824_()) return owner.equals(tamed.m_21805_());
        if (mob instanceof OwnableEntity ownable) return owner.equals(ownable.m_21805_());
        return false;
    }

    @SubscribeEvent
    public static void onBred(BabyEntitySpawnEvent event) {
        // The child is tagged only when both the player and the child are present, so naturally
        // bred mobs carry no mark.
        if (event.getCausedByPlayer() != null && event.getChild() != null) {
            event.getChild().getPersistentData()
                    .m_128362_(RAISED_BY, event.getCausedByPlayer().m_20148_());
        }
    }
}
