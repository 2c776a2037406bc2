/*
 * When a player wearing the Azure Command Chestplate is hurt by a living attacker they may harm,
 * this handler pushes the attacker away and upward and gives it a hidden 65-tick effect. It then
 * sends a magical-circle packet to clients within 96 blocks and passes the delayed strike to
 * CleansingEffectHandlerHelper. A static map of game-time stamps per wearer–attacker pair enforces
 * a 200-tick cooldown. A server-tick sweep drops expired entries every 200 ticks, and the map is
 * emptied when the server stops.
 */
package com.example.mymod.Divine.Azure;

import com.example.mymod.MyMod;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TriggerMagicalCirclePacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Azure Command Chestplate 装備時、プレイヤーを攻撃した敵を打ち上げ、光の魔法陣を spawn し、
 * 3 秒後に浄化の雷で敵を攻撃し 10 秒間の LIGHT_BLESSING_CURSE を付与する。
 *
 * 動作:
 * - LivingHurtEvent でプレイヤーが被弾したときのみ処理（タイミングを統一）
 * - 攻撃者を打ち上げ，光の魔法陣を spawn，3秒後に浄化の雷+10秒の呪い
 * - クールダウン: 200 ticks (10秒) per cleansing per player-target pair
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class CleansingEffectHandler {

    /**
     * Values are the wearer level's game time of the last trigger for that pair, so one wearer's
     * cooldown against one attacker does not block a different attacker.
     */
    private static final Map<CleansingKey, Long> lastCleansingTime = new HashMap<>();
    private static final long COOLDOWN_TICKS = 200; // 10 seconds

    /**
     * The record supplies equals and hashCode over both UUIDs, which lets the pair serve directly
     * as a map key.
     */
    private record CleansingKey(UUID wearerId, UUID attackerId) {
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Only ServerPlayer instances pass, so none of this logic runs for client-side entities or
        // for non-player victims.
        if (!(event.getEntity() instanceof ServerPlayer wearer)) return;

        // Check if wearer has Azure Command Chestplate equipped
        if (wearer.m_150109_().m_36052_(2).m_41619_()) return;
        if (wearer.m_150109_().m_36052_(2).m_41720_() != MyMod.AZURE_COMMAND_CHESTPLATE.get()) return;

        // Get attacker
        LivingEntity attacker = null;
        // Damage whose source entity is absent or not a LivingEntity leaves attacker null and
        // stops here.
        if (event.getSource().m_7639_() instanceof LivingEntity le) {
            attacker = le;
        }
        if (attacker == null) return;

        // Both the general harm check and the sanctuary rules must allow the interaction before
        // any cooldown is read or consumed.
        if (!CombatTargetingService.canHarm(wearer, attacker)) return;
        if (!DoriaSanctuaryRules.checkEntities(wearer, wearer, attacker).allowed()) return;

        UUID wearerId = wearer.m_20148_();
        UUID attackerId = attacker.m_20148_();
        CleansingKey key = new CleansingKey(wearerId, attackerId);

        // Check cooldown
        long currentTime = wearer.m_20193_().m_46467_();
        // A missing pair defaults to 0. For example, with the last trigger at 1000, a hit at 1150
        // is rejected because 1200 > 1150, while a hit at 1200 fires.
        long lastCleansing = lastCleansingTime.getOrDefault(key, 0L);
        if (lastCleansing + COOLDOWN_TICKS > currentTime) return;

        // Knock attacker away and upward
        Vec3 toAttacker = attacker.m_20182_().m_82546_(wearer.m_20182_());
        // Only x and z count, so the push is purely horizontal regardless of the height
        // difference.
        double distance = Math.sqrt(toAttacker.f_82479_ * toAttacker.f_82479_ + toAttacker.f_82481_ * toAttacker.f_82481_);
        // When the attacker is exactly above or below the wearer the horizontal distance is 0, and
        // dividing by it would give NaN. The push is skipped, but the effect, the packet and the
        // strike still happen.
        if (distance != 0) {
            double launchForce = 1.0;
            // Adds to the existing velocity. For an attacker offset by (3, y, 4), the distance is
            // 5, so (0.6, 0.5, 0.8) is added.
            attacker.m_20256_(attacker.m_20184_().m_82520_(
                    toAttacker.f_82479_ / distance * launchForce,
                    0.5,
                    toAttacker.f_82481_ / distance * launchForce
            ));
        }
        // The effect is level 0 with particles hidden, and its 65 ticks run slightly past the
        // 60-tick delay before the strike.
        attacker.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 65, 0, false, false));

        // Send magical circle packet to clients for cleansing by player
        Vec3 directionFromPlayer = attacker.m_20182_().m_82546_(wearer.m_20182_());
        // Normalizing requires a non-zero vector, so the packet is skipped only when both
        // positions coincide exactly.
        if (directionFromPlayer.m_82556_() > 0) {
            directionFromPlayer = directionFromPlayer.m_82541_();
            ModMessages.sendToAllAround(
                    new TriggerMagicalCirclePacket(attacker.m_19879_(), directionFromPlayer),
                    wearer.m_9236_().m_46472_(),
                    attacker.m_20185_(), attacker.m_20186_(), attacker.m_20189_(),
                    96.0
            );
        }

        // Schedule cleansing effect delayed start
        CleansingEffectHandlerHelper.scheduleCleansingEffect(attacker, wearer);

        // Record cleansing time
        lastCleansingTime.put(key, currentTime);
    }

    // メモリリークを避けるため、一定時間後にクリーンアップ
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Because the tick counter is tested modulo 200, the sweep runs once per 200 server ticks.
        if (event.getServer().m_129921_() % 200 != 0) return; // Cleanup every 10 seconds

        long currentTime = event.getServer().m_129783_().m_46467_();
        // Only entries whose cooldown has already ended are removed, so the sweep never shortens
        // an active cooldown.
        lastCleansingTime.values().removeIf(time -> time + COOLDOWN_TICKS < currentTime);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Game time restarts with each world, so stamps left over from a previous server could
        // otherwise block triggers in the next one.
        lastCleansingTime.clear();
    }
}
