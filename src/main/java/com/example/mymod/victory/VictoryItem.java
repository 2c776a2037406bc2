/*
 * Defines a sword item whose main-hand attribute map adds 2.0 block reach and 2.0 entity reach to
 * the sword's own modifiers, and whose use action spends energy stored on the stack. Energy is
 * read and written only through VictoryResourceHelper. When level.f_46443_ is false and the entity
 * is a Player, m_6883_ has refresh rewrite the energy; the bar methods scale it to 0–13, and the
 * tooltip shows it out of 100. Main-hand use starts an ultimate through VictoryCombatHandler when
 * energy is full and a self charge otherwise, and m_5551_ hands the self charge to
 * releaseSelfCharge on the server.
 */
package com.example.mymod.victory;

import com.example.mymod.client.ClientTooltipContext;
import com.example.mymod.victory.client.VictoryArmPoses;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.ForgeMod;

import org.jetbrains.annotations.Nullable;

public class VictoryItem extends SwordItem {
    /**
     * Concept id that VictoryResourceHelper.hasAttunement passes to
     * ConceptDeconstructionService.active when it checks attunement levels.
     */
    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:victory";
    /**
     * Fixed ids for the two reach modifiers built in the constructor, so every build of the map
     * reuses the same modifier identities.
     */
    private static final UUID BLOCK_REACH_ID = UUID.fromString("0bdf3521-3bd1-4f6e-9f75-3a5bf0c5efc1");
    private static final UUID ENTITY_REACH_ID = UUID.fromString("4d10d4f6-6f64-4cfb-9a5b-52f391b1b5b7");

    /**
     * Built once in the constructor and returned by m_7167_ for MAINHAND only; every other slot
     * falls through to the superclass.
     */
    private final Multimap<Attribute, AttributeModifier> defaultModifiers;

    public VictoryItem(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(tier, attackDamage, attackSpeed, properties);
        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
        // Copies the superclass's main-hand entries first. Calling the override here would return
        // this.defaultModifiers, which is still null at this point.
        builder.putAll(super.m_7167_(EquipmentSlot.MAINHAND));
        // Flat +2.0 on each reach attribute through ADDITION, stacked on top of the copied sword
        // entries.
        builder.put(ForgeMod.BLOCK_REACH.get(), new AttributeModifier(
            BLOCK_REACH_ID, "Victory block reach", 2.0D, AttributeModifier.Operation.ADDITION));
        builder.put(ForgeMod.ENTITY_REACH.get(), new AttributeModifier(
            ENTITY_REACH_ID, "Victory entity reach", 2.0D, AttributeModifier.Operation.ADDITION));
        this.defaultModifiers = builder.build();
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot equipmentSlot) {
        return equipmentSlot == EquipmentSlot.MAINHAND ? this.defaultModifiers : super.m_7167_(equipmentSlot);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5671_(stack)).m_130940_(ChatFormatting.DARK_RED);
    }

    @Override
    public boolean m_41465_() {
        return false;
    }

    @Override
    public boolean m_8120_(ItemStack stack) {
        return true;
    }

    @Override
    public void setDamage(ItemStack stack, int damage) {
        super.setDamage(stack, 0);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean selected) {
        super.m_6883_(stack, level, entity, slotId, selected);
        // This needs level.f_46443_ to be false and the holder to be a Player. refresh then makes
        // sure ENERGY_KEY exists and is clamped to 0–200, and m_142522_ depends on that key being
        // present.
        if (!level.f_46443_ && entity instanceof Player) {
            VictoryResourceHelper.refresh(stack);
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand usedHand) {
        ItemStack stack = player.m_21120_(usedHand);
        // Off-hand use returns m_19098_ without starting anything, so both actions below need the
        // main hand.
        if (usedHand != InteractionHand.MAIN_HAND) {
            return InteractionResultHolder.m_19098_(stack);
        }
        // Full means 200 half points (shown as 100). Only then does use start the ultimate instead
        // of a self charge.
        if (VictoryResourceHelper.isFull(stack)) {
            // m_6672_ is called before the server action, whatever that action later returns.
            player.m_6672_(usedHand);
            // When level.f_46443_ is true or the player is not a ServerPlayer, the ||
            // short-circuits to m_19096_ without calling startUltimate. On the server, a false
            // return from startUltimate goes through fail.
            return level.f_46443_ || !(player instanceof ServerPlayer serverPlayer)
                || VictoryCombatHandler.startUltimate(serverPlayer, stack)
                ? InteractionResultHolder.m_19096_(stack)
                : fail(player, stack);
        }
        player.m_6672_(usedHand);
        // Same short-circuit as the full-energy branch, with beginSelfCharge as the server action.
        return level.f_46443_ || !(player instanceof ServerPlayer serverPlayer)
            || VictoryCombatHandler.beginSelfCharge(serverPlayer, stack)
            ? InteractionResultHolder.m_19096_(stack) : fail(player, stack);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public HumanoidModel.ArmPose getArmPose(
                LivingEntity entity, InteractionHand hand, ItemStack stack
            ) {
                // Only the main hand gets a custom pose from VictoryArmPoses; the off hand returns
                // null.
                return hand == InteractionHand.MAIN_HAND ? VictoryArmPoses.poseFor(entity) : null;
            }
        });
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int remainingDuration) {
        // remainingDuration is ignored; on the server releaseSelfCharge works from the player and
        // stack alone.
        if (!level.f_46443_ && entity instanceof ServerPlayer player) {
            VictoryCombatHandler.releaseSelfCharge(player, stack);
        }
    }

    @Override
    public int m_142159_(ItemStack stack) {
        return 0xE7AA2F;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // Scales 0–200 half points to 0–13. For example, 100 half points gives 13 × 100 / 200 =
        // 6.5, which Math.round turns into 7, and 200 gives 13.
        return Math.round(13.0F * VictoryResourceHelper.getHalfPoints(stack) / 200.0F);
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        // True only once ENERGY_KEY exists, so a stack that refresh has never written reports
        // false even though getHalfPoints reads it as 0.
        return stack.m_41782_()
            && stack.m_41783_().m_128441_(VictoryResourceHelper.ENERGY_KEY);
    }

    @Override
    public void m_7373_(
        ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag
    ) {
        // The display value keeps a trailing .5 for odd half points; for example, 75 half points
        // shows as 37.5 against the fixed 100.
        tooltip.add(
            Component.m_237110_("tooltip.fantasyweapons.victory.energy",
                VictoryResourceHelper.getDisplayValue(stack), 100)
                .m_130940_(ChatFormatting.GOLD)
        );
        // With shift held, the details and ultimate lines are added; otherwise a single hint line
        // takes their place.
        if (ClientTooltipContext.hasShiftDown()) {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.victory.details").m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.victory.ultimate").m_130940_(ChatFormatting.YELLOW));
        } else {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.shift_for_info")
                .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * Delegates to VictoryResourceHelper.hasAttunement; required is the level passed on to
     * ConceptDeconstructionService.active.
     */
    public static boolean hasAttunement(Player player, int required) {
        return VictoryResourceHelper.hasAttunement(player, required);
    }

    public static void refreshAttunement(ServerPlayer player) {
        player.f_36095_.m_38946_();
    }

    /**
     * Shared failure path for both server actions in m_7203_: it calls m_5810_ on the player and
     * then returns m_19100_ for the stack.
     */
    private static InteractionResultHolder<ItemStack> fail(Player player, ItemStack stack) {
        player.m_5810_();
        return InteractionResultHolder.m_19100_(stack);
    }
}
