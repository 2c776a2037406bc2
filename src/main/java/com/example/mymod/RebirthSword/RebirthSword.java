package com.example.mymod.RebirthSword;

import com.example.mymod.RebirthSword.client.RebirthLayer;
import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.codex.concept.ConceptDeconstructionService;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * The Rebirth Sword: a four-strike cycle that builds Grief and overflow.
 */
public class RebirthSword extends SwordItem {
    /** This weapon's entry in the Codex. */
    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:rebirth_sword";

    /** NBT keys for the stored meters. */
    private static final String GRIEF_KEY = "RebirthGrief";
    private static final String OVERFLOW_KEY = "RebirthOverflow";
    /** Pact bonus synced from the server. */
    static final String PACT_BONUS_KEY = "RebirthPactBonus";

    public RebirthSword(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(tier, attackDamage, attackSpeed, properties);
    }

    /** Durability never drops: any damage is reset to zero. */
    @Override
    public void setDamage(ItemStack stack, int damage) {
        // Every damage write stores 0, whatever value is passed in.
        super.setDamage(stack, 0);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // The "Unique" tag is written only when missing. An existing value of any content is left
        // as it is.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "rebirth_sword");
        }
        // Server side, once a second per slot (staggered by slot index).
        if (!level.f_46443_ && entity instanceof Player player && level.m_46467_() % 20L == slot % 20) {
            // Only the held player's stack is synced, on the server side, in the tick where its
            // slot's turn comes up.
            RebirthHandler.syncPactBonus(stack, player);
        }
    }

    /** Adds the legendary tooltip, then the synced pact bonus and progress if present. */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag advanced) {
        super.m_7373_(stack, level, tooltip, advanced);

        LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.rebirth_sword");

        int bonus = getSyncedPactBonus(stack);
        // Only -1 is hidden. A bonus of 0 is a confirmed state and is shown.
        if (bonus >= 0) {
            // The bonus is passed twice, filling two arguments of the translation.
            tooltip.add(Component.m_237110_("tooltip.fantasyweapons.rebirth_sword.pact_bonus", bonus, bonus));
        }

        String progress = getSyncedPactProgress(stack);
        // Progress is shown only when the stored text is non-empty.
        if (!progress.isEmpty()) {
            tooltip.add(Component.m_237113_(progress));
        }
    }

    /** -1 means unknown to this client; zero is a real server-confirmed state. */
    public static int getSyncedPactBonus(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // 99: any numeric tag type
        return tag != null && tag.m_128425_(PACT_BONUS_KEY, 99)
                ? tag.m_128451_(PACT_BONUS_KEY) : -1;
    }

    public static String getSyncedPactProgress(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? "" : tag.m_128461_("progress");
    }

    /** Stored raw, clamped on read. */
    public static int getGrief(ItemStack stack) {
        // A stack without a tag reads 0. The read never adds a tag.
        if (!stack.m_41782_()) return 0;
        return Mth.m_14045_(stack.m_41783_().m_128451_(GRIEF_KEY), 0, RebirthRules.GRIEF_MAX);
    }

    public static void setGrief(ItemStack stack, int grief) {
        // The value is clamped on write too, so out-of-range input never reaches the tag.
        stack.m_41784_().m_128405_(GRIEF_KEY, Mth.m_14045_(grief, 0, RebirthRules.GRIEF_MAX));
    }

    /** Stored raw, clamped on read. */
    public static int getOverflow(ItemStack stack) {
        if (!stack.m_41782_()) return 0;
        return Mth.m_14045_(stack.m_41783_().m_128451_(OVERFLOW_KEY), 0, RebirthRules.OVERFLOW_MAX);
    }

    public static void setOverflow(ItemStack stack, int overflow) {
        stack.m_41784_().m_128405_(OVERFLOW_KEY, Mth.m_14045_(overflow, 0, RebirthRules.OVERFLOW_MAX));
    }

    /** Re-equip only for genuine item changes, not for NBT meter updates. */
    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // A slot change always re-equips. Within a slot, only a change that fails the comparison
        // does.
        return slotChanged || !ItemStack.m_41656_(oldStack, newStack);
    }

    /** The arm pose comes from {@link RebirthLayer}. */
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
                return RebirthLayer.armPose(entity, hand);
            }
        });
    }

    /** Whether a player has attuned this entry to the given stage. */
    public static boolean hasAttunement(Player player, int stage) {
        return ConceptDeconstructionService.active(player, CONCEPT_ENTRY_ID, stage);
    }

}
