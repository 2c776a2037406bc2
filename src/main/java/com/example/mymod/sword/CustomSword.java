/*
 * Sword item whose stack tag holds a rift energy count and a stored capacity of 3 or 5. The
 * m_6883_ override keeps the stored capacity equal to getMaxRiftEnergy for the holding player,
 * trims any excess energy, and calls player.m_150109_().m_6596_() after a change. Using the item
 * in the main hand with energy starts a long held use. When f_46443_ is false, checks and release
 * go to CelestialRiftComboHandler. When it is true, the client-only CelestialRiftPresentation and
 * CelestialRiftIai are reached through DistExecutor. Bar and tooltip methods read energy against
 * the stored capacity.
 */
package com.example.mymod.sword;

import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.sword.client.CelestialRiftIai;
import com.example.mymod.sword.client.CelestialRiftLayer;
import com.example.mymod.sword.client.CelestialRiftPresentation;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.fml.DistExecutor;

public class CustomSword extends SwordItem {
    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:custom_sword";
    public static final String RIFT_ENERGY_KEY = "RiftEnergy";
    /**
     * Read by getStoredCapacity, which needs no Player. m_6883_ and addRiftEnergy keep it equal to
     * getMaxRiftEnergy.
     */
    private static final String RIFT_CAPACITY_KEY = "RiftEnergyCapacity";
    public static final int BASE_MAX_RIFT_ENERGY = 3;
    public static final int ATTUNED_MAX_RIFT_ENERGY = 5;

    public CustomSword(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(tier, attackDamage, attackSpeed, properties);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // Writes "Unique" = "c_sword" whenever the check fails, before any energy logic.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "c_sword");
        }
        if (!level.f_46443_ && entity instanceof Player player) {
            int maxRiftEnergy = getMaxRiftEnergy(player);
            boolean changed = false;
            // For example, when the concept stops being active: capacity drops 5→3, energy 5→3,
            // and the change flag fires one m_6596_ call.
            if (getStoredCapacity(stack) != maxRiftEnergy) {
                stack.m_41784_().m_128405_(RIFT_CAPACITY_KEY, maxRiftEnergy);
                changed = true;
            }
            if (getRiftEnergy(stack) > maxRiftEnergy) {
                setRiftEnergy(stack, maxRiftEnergy);
                changed = true;
            }
            if (changed) {
                player.m_150109_().m_6596_();
            }
        }
    }

    @Override
    public void setDamage(ItemStack stack, int damage) {
        // Every requested damage value is replaced with 0.
        super.setDamage(stack, 0);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // An off-hand use or zero energy returns the m_19100_ result without starting use.
        if (hand != InteractionHand.MAIN_HAND || getRiftEnergy(stack) <= 0) {
            return InteractionResultHolder.m_19100_(stack);
        }
        // On the other dist unsafeCallWhenOn yields null, and comparing with Boolean.TRUE treats
        // that null as "not drawing".
        if (level.f_46443_ && DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> () -> CelestialRiftPresentation.drawing(player.m_19879_())) == Boolean.TRUE) {
            return InteractionResultHolder.m_19100_(stack);
        }
        // A refused stance is reported through refuse before returning, and use is not started.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer && !CelestialRiftComboHandler.canTakeStance(serverPlayer, stack)) {
            CelestialRiftComboHandler.refuse(serverPlayer);
            return InteractionResultHolder.m_19100_(stack);
        }
        player.m_6672_(hand);
        // stanceTaken is reached only after every refusal check has passed and m_6672_ has been
        // called.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            CelestialRiftComboHandler.stanceTaken(serverPlayer);
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // Used as the reference for elapsed time: ticks held = 72000 − remaining.
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        // Forces release after 60 ticks held, that is, when remaining reaches 71940.
        if (m_8105_(stack) - remaining >= CelestialRiftIaiTimeline.AUTO_RELEASE) {
            entity.m_21253_();
        }
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int remaining) {
        // For example, remaining 71983 gives 17 = PERFECT_AT, inside the perfect window.
        int useTicks = m_8105_(stack) - remaining;
        if (!level.f_46443_ && entity instanceof ServerPlayer serverPlayer) {
            CelestialRiftComboHandler.releaseIai(serverPlayer, stack, useTicks);
        } else if (level.f_46443_) {
            // The client predicts the release with the same tick count the server branch uses.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CelestialRiftIai.predictRelease(entity, useTicks));
        }
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
                return CelestialRiftLayer.EXTENSIONS.getArmPose(entity, hand, stack);
            }
        });
    }

    public static int getRiftEnergy(ItemStack stack) {
        if (!(stack.m_41720_() instanceof CustomSword) || !stack.m_41782_()) {
            return 0;
        }
        // Clamps to 0..5 whatever the stored capacity; other items and untagged stacks report 0.
        return Mth.m_14045_(stack.m_41783_().m_128451_(RIFT_ENERGY_KEY), 0, ATTUNED_MAX_RIFT_ENERGY);
    }

    public static void setRiftEnergy(ItemStack stack, int energy) {
        // Clamps only to the attuned maximum; m_6883_ trims down to the player's capacity.
        stack.m_41784_().m_128405_(RIFT_ENERGY_KEY, Mth.m_14045_(energy, 0, ATTUNED_MAX_RIFT_ENERGY));
    }

    public static int getMaxRiftEnergy(Player player) {
        return ConceptDeconstructionService.active(player, CONCEPT_ENTRY_ID, 4)
                ? ATTUNED_MAX_RIFT_ENERGY
                : BASE_MAX_RIFT_ENERGY;
    }

    public static void addRiftEnergy(ItemStack stack, Player player, int amount) {
        // For example, energy 2 + 3 with max 3 gives 3; negative amounts stop at 0 through
        // setRiftEnergy's clamp.
        setRiftEnergy(stack, Math.min(getMaxRiftEnergy(player), getRiftEnergy(stack) + amount));
        stack.m_41784_().m_128405_(RIFT_CAPACITY_KEY, getMaxRiftEnergy(player));
    }

    public static int getStoredCapacity(ItemStack stack) {
        if (!stack.m_41782_()) {
            return BASE_MAX_RIFT_ENERGY;
        }
        // A stored value outside 3..5 is clamped into range, so the divisor in m_142158_ is at
        // least 3.
        return Mth.m_14045_(
                stack.m_41783_().m_128451_(RIFT_CAPACITY_KEY),
                BASE_MAX_RIFT_ENERGY,
                ATTUNED_MAX_RIFT_ENERGY
        );
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        return getRiftEnergy(stack) > 0;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // 13 steps scaled by energy over capacity: 2 of 3 gives round(8.67) = 9.
        return Math.round(13.0F * getRiftEnergy(stack) / getStoredCapacity(stack));
    }

    @Override
    public int m_142159_(ItemStack stack) {
        // Energy 1 and 2 get their own colours; 0 and 3..5 share the brightest, and at 0 m_142522_
        // returns false.
        return switch (getRiftEnergy(stack)) {
            case 1 -> 0x244BCB;
            case 2 -> 0x587CFF;
            default -> 0xDCE8FF;
        };
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> list, TooltipFlag flag) {
        super.m_7373_(stack, level, list, flag);
        // Fills the translation's two arguments with energy and stored capacity.
        list.add(Component.m_237110_(
                "tooltip.fantasyweapons.custom_sword.energy",
                getRiftEnergy(stack),
                getStoredCapacity(stack)
        ));
        LegendaryTooltip.summaryOrDetail(list, "tooltip.fantasyweapons.custom_sword");
    }

}
