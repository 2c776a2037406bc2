// Stand-in for Forge 47's net.minecraftforge.common.ForgeHooks (plain replacement; the real Forge can't be had here).
package net.minecraftforge.common;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraftforge.common.loot.IGlobalLootModifier;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingBreatheEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/** Where the game asks Forge's event bus along its own paths. */
public class ForgeHooks {
    /** False when a LivingAttackEvent handler cancelled the attack (players post theirs in Player's own hurt). */
    public static boolean onLivingAttack(LivingEntity entity, DamageSource src, float amount) {
        return entity instanceof Player || !MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(entity, src, amount));
    }

    public static boolean onPlayerAttack(LivingEntity entity, DamageSource src, float amount) {
        return !MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(entity, src, amount));
    }

    /** The damage after LivingHurtEvent's handlers; 0 when one cancelled it. */
    public static float onLivingHurt(LivingEntity entity, DamageSource src, float amount) {
        LivingHurtEvent event = new LivingHurtEvent(entity, src, amount);
        return MinecraftForge.EVENT_BUS.post(event) ? 0 : event.getAmount();
    }

    /** The damage after LivingDamageEvent's handlers; 0 when one cancelled it. */
    public static float onLivingDamage(LivingEntity entity, DamageSource src, float amount) {
        LivingDamageEvent event = new LivingDamageEvent(entity, src, amount);
        return MinecraftForge.EVENT_BUS.post(event) ? 0 : event.getAmount();
    }

    /** The result of a cancelled PlayerInteractEvent.EntityInteract; null when the interaction goes on. */
    public static InteractionResult onInteractEntity(Player player, Entity entity, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(player, hand, entity);
        return MinecraftForge.EVENT_BUS.post(event) ? event.getCancellationResult() : null;
    }

    /** The knockback after LivingKnockBackEvent's handlers (check isCanceled). */
    public static LivingKnockBackEvent onLivingKnockBack(LivingEntity target, float strength, double ratioX, double ratioZ) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(target, strength, ratioX, ratioZ);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    /**
     * Breathing, each tick of a living entity: with its eyes out of water it breathes and refills its air; under water
     * it breathes only with water breathing, conduit power, as undead or as an invulnerable player, else spends air and
     * drowns at -20. LivingBreatheEvent's handlers may change what is spent.
     */
    public static void onLivingBreathe(LivingEntity entity, int consumeAirAmount, int refillAirAmount) {
        boolean isAir = !entity.m_20070_();
        boolean canBreathe = isAir || entity.m_21023_(MobEffects.f_19608_) || entity.m_21023_(MobEffects.f_19592_)
                || entity.m_6336_() == MobType.f_21641_ || entity instanceof Player player && player.m_150110_().f_35934_;
        LivingBreatheEvent event = new LivingBreatheEvent(entity, canBreathe, consumeAirAmount, refillAirAmount, isAir);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.canBreathe()) {
            if (event.canRefillAir()) {
                entity.m_20301_(Math.min(entity.m_20146_() + event.getRefillAirAmount(), entity.m_6062_()));
            }
        } else {
            entity.m_20301_(entity.m_20146_() - event.getConsumeAirAmount());
        }
        if (entity.m_20146_() <= -20) {
            entity.m_20301_(0);
            entity.m_6469_(entity.m_269291_().m_269079_(DamageTypes.f_268441_), 2.0F);
        }
    }

    /** True when a LivingDeathEvent handler cancelled the death. */
    public static boolean onLivingDeath(LivingEntity entity, DamageSource src) {
        return MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(entity, src));
    }

    /** The loot after the global loot modifiers, applied in order, each seeing what the one before it left. */
    public static ObjectArrayList<ItemStack> modifyLoot(ResourceLocation lootTableId, ObjectArrayList<ItemStack> generatedLoot,
            LootContext context) {
        context.setQueriedLootTableId(lootTableId);
        for (IGlobalLootModifier modifier : ReloadableServerResources.lootModifiers()) {
            generatedLoot = modifier.apply(generatedLoot, context);
        }
        return generatedLoot;
    }

    /** Whether the entity may break the block at pos (its block decides, see IForgeBlock.canEntityDestroy). */
    public static boolean canEntityDestroy(Level level, BlockPos pos, LivingEntity entity) {
        // This stub asks only the block, while Forge's hook also returns false for an unloaded
        // position and lets the mob-griefing rule and LivingDestroyBlockEvent refuse.
        BlockState state = level.m_8055_(pos);
        return state.m_60734_().canEntityDestroy(state, level, pos, entity);
    }
}
