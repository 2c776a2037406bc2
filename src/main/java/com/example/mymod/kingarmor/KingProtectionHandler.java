/*
 * Answers damage to a server player by sending one of that player's high-rank guards leaping at
 * the attacker. Six listed damage types, hits without a living attacker and hits from the player's
 * own guards are ignored. Hits while the persisted cooldown is running are ignored too. The
 * cooldown is set only after forceStartLeap reports success.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.ai.EliteGuardAiHandler;
import com.example.mymod.kingarmor.legion.LegionCommand;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;
import com.example.mymod.playerdata.PersistedCooldowns;

import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class KingProtectionHandler {

    @SubscribeEvent
    public static void onKingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer king)) return;

        DamageSource src = event.getSource();
        // Hits of these damage types never trigger a leap.
        if (src.m_276093_(DamageTypes.f_268631_) || src.m_276093_(DamageTypes.f_268468_) ||
                src.m_276093_(DamageTypes.f_268546_) || src.m_276093_(DamageTypes.f_268671_) ||
                src.m_276093_(DamageTypes.f_268722_) || src.m_276093_(DamageTypes.f_268441_)) return;

        if (!(src.m_7639_() instanceof LivingEntity attacker)) return;
        // Ignore damage dealt by the king's own guards.
        if (LegionRelations.isOwnedBy(attacker, king.m_20148_())) return;

        // The cooldown is stored as an absolute tick deadline and compared with the level's game
        // time.
        long currentTick = king.m_9236_().m_46467_();
        if (currentTick < PersistedCooldowns.deadline(king, "mymod:protective_leap_cooldown")) return;

        // Candidates are alive owned leaders in the same level within 32 blocks (squared distance
        // 1024). They must be high rank, not under the HOLD command and not in a meteor fall. The
        // list is sorted by squared distance to the attacker.
        List<Skeleton> nearbyLeaders =
                KingGuardTracker.ownedLeaders(king.m_20148_()).stream()
                .filter(leader -> leader.m_9236_() == king.m_9236_() && leader.m_6084_())
                .filter(LegionManager::isHighRank)
                .filter(leader -> leader.m_20280_(king) <= 32.0D * 32.0D)
                .filter(leader ->
                        LegionCommand.read(leader.getPersistentData())
                                != LegionCommand.HOLD)
                .filter(leader -> !MeteorFallHandler.isActive(leader))
                .sorted(Comparator.comparingDouble(leader ->
                        leader.m_20280_(attacker)))
                .toList();
        if (nearbyLeaders.isEmpty()) return;
        // The first entry is the candidate nearest the attacker.
        Skeleton leader = nearbyLeaders.get(0);

        // Send the leader closest to the attacker leaping at it.
        if (!EliteGuardAiHandler.forceStartLeap(leader, attacker, 100)) return;

        // High-rank candidates need not carry the leader flag; only flagged ones play the rally
        // cry.
        if (leader.getPersistentData().m_128471_("IsGuardLeader")) {
            leader.m_9236_().m_5594_(null, leader.m_20183_(), MyMod.GUARD_RALLY_CRY.get(),
                    SoundSource.HOSTILE, 1.8f, 1.0f);
        }
        // 300 ticks, which is 15 seconds at the standard 20 ticks per second.
        PersistedCooldowns.setDeadline(
                king,
                "mymod:protective_leap_cooldown",
                currentTick + 300L);
    }
}
