/*
 * Runs the domain ability on the server. beginDomain replaces any domain the owner already has,
 * stores the new one and sends a start packet to nearby clients. Every server tick, each domain
 * either ends, if it has expired, its owner is invalid or the owner can no longer use abilities,
 * or it runs tickDomain. tickDomain damages targets, reflects projectiles and buffs the owner.
 * Ending removes the domain, finishes its registration, restores reduced armor and sends a stop
 * packet. The hurt and fatal-damage methods protect the owner while they stand inside their own
 * domain at high layer counts.
 */
package com.example.mymod.YingJie;

import com.example.mymod.ModDamageSources;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.baoshi.BaoshiLifeBridge;
import com.example.mymod.combat.CombatOwner;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.DamageMitigation;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.ExecutionDamageTraits;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.dungeon.DungeonPersistentEffects;
import com.example.mymod.networking.BingJieEffectPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.trident.GrandJudgmentManager;
import com.example.mymod.trident.ThunderTridentEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class BingJieHandler {



    /**
     * A fixed ID, so adding the modifier again replaces it instead of stacking, and release can
     * remove it by the same ID.
     */
    private static final UUID BING_JIE_ARMOR_REDUCTION_ID = UUID.fromString("bf151594-0f1d-458d-8681-c59bb41d4353");
    /**
     * Attackers whose armor each owner has reduced. The sets are backed by WeakHashMap, so
     * tracking an entity does not keep it alive.
     */
    private static final Map<UUID, Set<LivingEntity>> ARMOR_BROKEN =
            new HashMap<>();
    /**
     * At most one domain per owner UUID.
     */
    private static final Map<UUID, Domain> DOMAINS = new HashMap<>();

    /**
     * Ends the current domain first, so the old domain's stop packet goes out before the new start
     * packet.
     */
    static void beginDomain(ServerPlayer player, int layers, long durationTicks, int appearance) {
        endDomain(player);
        Domain domain = new Domain(player, layers, durationTicks, appearance);
        DOMAINS.put(player.m_20148_(), domain);
        sendDomain(domain, true, durationTicks);
    }

    public static void endDomain(ServerPlayer player) {
        Domain domain = DOMAINS.get(player.m_20148_());
        if (domain != null) {
            end(domain);
        }
    }

    private static void end(Domain domain) {
        UUID ownerId = domain.owner.m_20148_();
        // remove(key, value) only succeeds for the domain that is currently stored. A replaced or
        // already-ended domain, such as one whose registration callback fires late, does nothing
        // here.
        if (!DOMAINS.remove(ownerId, domain)) {
            return;
        }
        domain.registration.finish();
        releaseArmorBreaks(ownerId);
        sendDomain(domain, false, 0L);
    }

    /**
     * Reaches players within 64 blocks of the centre in the domain's dimension. Stop packets carry
     * 0 layers and 0 duration.
     */
    private static void sendDomain(Domain domain, boolean active, long durationTicks) {
        Vec3 center = domain.center;
        ModMessages.sendToAllAround(new BingJieEffectPacket(domain.owner.m_20148_(), center,
                        active ? domain.layers : 0, active, durationTicks, domain.appearance),
                domain.level.m_46472_(), center.f_82479_, center.f_82480_, center.f_82481_, 64.0D);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Iterates a copy because end removes entries from DOMAINS. Domains whose level belongs to
        // another server are skipped.
        for (Domain domain : List.copyOf(DOMAINS.values())) {
            ServerPlayer player = domain.owner;
            if (domain.level.m_7654_() != event.getServer()) continue;
            if (!domain.active() || !YingJieAscension.canUseAbilities(player)) {
                end(domain);
                continue;
            }
            tickDomain(domain);
        }
    }

    private static void tickDomain(Domain domain) {
        ServerPlayer player = domain.owner; ServerLevel level = domain.level; long now = level.m_46467_();
        // Every 10 ticks each target takes layers × the damage multiplier; for example, 3 layers ×
        // 1.5 is 4.5 per pulse.
        if (now % 10 == 0) {
            float dps = domain.layers * YingJieHelper.getYuhuaDamageMultiplier(player);
            DamageSource source = new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(ModDamageSources.BING_JIE), player);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, domain.area, candidate -> CombatTargetingService.canHarm(player, candidate))) {
                // A hit can end the domain, so activity is checked again before each target and
                // before the status effect is applied.
                if (!domain.active()) return;
                if (DoriaSanctuaryRules.checkEntityFromPosition(player, level, domain.center, target).allowed()
                        && UnifiedDamageService.deal(player, target, source, dps, "ying_jie.bing_jie", false)
                        && domain.active() && target.m_6084_()) {
                    // The 30-tick effect at amplifier 1 is applied only when damage landed and the
                    // target survived.
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 1));
                }
            }
        }
        if (!domain.active()) return;
        // Projectiles inside the area that the owner can deflect, plus those released by
        // GrandJudgmentManager whose shooter the owner can harm and whose position is allowed.
        List<Projectile> projectiles = new ArrayList<>(level.m_6443_(Projectile.class, domain.area, candidate -> CombatTargetingService.canDeflect(player, candidate)));
        projectiles.addAll(GrandJudgmentManager.releaseInside(level, domain.area, (shooter, position) ->
                CombatTargetingService.canHarmIncludingNeutral(player, shooter) && DoriaSanctuaryRules.checkPosition(player, player, level, position).allowed()));
        for (Projectile projectile : projectiles) {
            if (!DoriaSanctuaryRules.checkEntities(player, player, projectile).allowed()) continue;
            // Grand judgment tridents lose their projection but keep their owner. Every other
            // projectile becomes the domain owner's.
            if (projectile instanceof ThunderTridentEntity trident) { trident.dispelGrandProjection(); if (!trident.isGrandJudgment()) CombatOwner.assign(projectile, player); }
            else CombatOwner.assign(projectile, player);
            // Reverses the velocity and multiplies it by 1.6: (0, 0, 2) becomes (0, 0, -3.2).
            projectile.m_20256_(projectile.m_20184_().m_82490_(-1.6D));
        }
        // The owner is buffed only while their bounding box touches the area. They heal 1 every 20
        // ticks at 5 or more layers, the f_19597_ effect is removed, and the f_19607_ effect is
        // applied for 10 ticks, ambient and without particles.
        if (!player.m_20191_().m_82381_(domain.area)) return;
        if (domain.layers >= 5 && now % 20 == 0) player.m_5634_(1.0f);
        player.m_21195_(MobEffects.f_19597_);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 10, 0, true, false));
    }

    /**
     * Returns the player's own domain only if it is active and the player's box intersects its
     * area. Otherwise it returns null.
     */
    private static Domain containing(ServerPlayer player) {
        Domain domain = DOMAINS.get(player.m_20148_());
        return domain != null && domain.owner == player && domain.active() && player.m_20191_().m_82381_(domain.area)
                ? domain : null;
    }

    /**
     * Fixed where it was cast. The area spans 10 blocks either way horizontally, from 2 below to 4
     * above the centre. The registration calls end when DungeonPersistentEffects cancels it.
     */
    private static final class Domain {
        final ServerPlayer owner; final ServerLevel level; final Vec3 center; final AABB area;
        final int layers; final int appearance; final long expiresAt;
        final DungeonPersistentEffects.Registration registration;
        Domain(ServerPlayer owner, int layers, long durationTicks, int appearance) {
            this.owner = owner; this.level = owner.m_284548_(); this.center = owner.m_20182_();
            this.area = new AABB(center.f_82479_ - 10, center.f_82480_ - 2, center.f_82481_ - 10,
                    center.f_82479_ + 10, center.f_82480_ + 4, center.f_82481_ + 10);
            this.layers = layers; this.appearance = appearance; this.expiresAt = level.m_46467_() + durationTicks;
            this.registration = DungeonPersistentEffects.register(owner, () -> BingJieHandler.end(this));
        }
        /**
         * All five conditions must hold, so a change of dimension, death, removal or the expiry
         * tick each ends the domain on the next server tick.
         */
        boolean active() { return registration.active() && owner.m_6084_() && !owner.m_213877_()
                && owner.m_9236_() == level && level.m_46467_() < expiresAt; }
    }


    /**
     * Skips unmitigable and celestial-judgment damage. At 4 or more layers the damage is scaled by
     * 0.8 (10 becomes 8), and an attacker that may be harmed loses 5 armor.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerHurtInBingJie(LivingHurtEvent event) {
        if (DamageTraits.unmitigable(event.getSource())) return; if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!YingJieAscension.canUseAbilities(player) || event.getSource().m_276093_(ModDamageSources.CELESTIAL_JUDGMENT)) return;
        Domain domain = containing(player); if (domain == null) return;

        if (domain.layers >= 4) {
            DamageMitigation.scale(event, 0.8F);
            if (event.getSource().m_7639_() instanceof LivingEntity attacker
                    && CombatTargetingService.canHarmIncludingNeutral(player, attacker)
                    && DoriaSanctuaryRules.checkEntityFromPosition(player, domain.level,
                            domain.center, attacker).allowed()) {
                AttributeInstance armorAttr = attacker.m_21051_(Attributes.f_22284_);
                if (armorAttr != null) {
                    AttributeModifier reduction = new AttributeModifier(
                            BING_JIE_ARMOR_REDUCTION_ID,
                            "BingJie Armor Reduction",
                            -5.0,
                            AttributeModifier.Operation.ADDITION
                    );
                    // Removing before adding keeps the attacker at a single -5, no matter how many
                    // hits land.
                    armorAttr.m_22120_(BING_JIE_ARMOR_REDUCTION_ID);
                    armorAttr.m_22118_(reduction);
                    ARMOR_BROKEN.computeIfAbsent(player.m_20148_(),
                            ignored -> Collections.newSetFromMap(
                                    new WeakHashMap<>())).add(attacker);
                }
            }
        }
    }

    /**
     * This owner's set is taken out of the map first, so the anyMatch check sees only other
     * owners. The modifier is removed only when no other owner still tracks that enemy.
     */
    private static void releaseArmorBreaks(UUID ownerId) {
        Set<LivingEntity> brokenEnemies = ARMOR_BROKEN.remove(ownerId); if (brokenEnemies == null) return;
        Iterator<LivingEntity> brokenIterator = brokenEnemies.iterator();
        while (brokenIterator.hasNext()) {
            LivingEntity enemy = brokenIterator.next(); brokenIterator.remove();
            boolean stillBrokenByAnotherPlayer = ARMOR_BROKEN.values().stream()
                    .anyMatch(entities -> entities.contains(enemy));
            AttributeInstance armorAttr = enemy.m_21051_(Attributes.f_22284_);
            if (!stillBrokenByAnotherPlayer && armorAttr != null) {
                armorAttr.m_22120_(BING_JIE_ARMOR_REDUCTION_ID);
            }
        }
    }

    /**
     * Only empties the maps. No stop packets are sent and no modifiers are removed here.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        DOMAINS.clear();
        ARMOR_BROKEN.clear();
    }



    /**
     * Applies at 5 or more layers unless bypassed. At 4 health with 6 damage, 4 - 6 ≤ 0, so the
     * damage is cancelled, health is set to 1 and a sound plays.
     */
    public static void onPlayerTakingFatalDamageInBingJie(LivingDamageEvent event) {
        if (BaoshiLifeBridge.active(event.getEntity())) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!YingJieAscension.canUseAbilities(player)) return;
        if (ExecutionDamageTraits.bypassesPersistentImmortality(event)) return;
        Domain domain = containing(player); if (domain == null || domain.layers < 5) return;
        float finalDamage = event.getAmount();
        if (player.m_21223_() - finalDamage <= 0.0F) {
            event.setCanceled(true);
            player.m_21153_(1.0F);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 1.0F, 1.5F);
        }
    }

    /**
     * Ends the player's domain if its area overlaps the given box.
     */
    public static void cancelTrainingField(ServerPlayer player, AABB area) {
        Domain domain = DOMAINS.get(player.m_20148_());
        if (domain != null && domain.area.m_82381_(area)) end(domain);
    }

    /**
     * Removes these bing_jie keys from persistent data on login. Domains are never read back from
     * them; they exist only in DOMAINS.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        CompoundTag data = event.getEntity().getPersistentData();
        data.m_128473_("mymod:bing_jie_active_until");
        data.m_128473_("mymod:bing_jie_center_x"); data.m_128473_("mymod:bing_jie_center_y"); data.m_128473_("mymod:bing_jie_center_z");
        data.m_128473_("mymod:bing_jie_dao_consumed"); data.m_128473_("mymod:bing_jie_appearance_profile");
    }
}
