/*
 * Defines the blade as a single-stack, epic-rarity netherite sword whose durability never drops
 * and whose rendering uses the custom arm poses. On the server, each inventory tick for a player
 * mirrors progress into two stack flags: guanlan_c6 from attunement rank 6, and guanlan_full when
 * the player holds 10 waves. The display name reads guanlan_c6 to switch to the awakened title.
 */
package com.example.mymod.guanlan;

import com.example.mymod.guanlan.client.GuanlanArmPoses;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

public final class GuanlanItem extends SwordItem {
    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:guanlan";
    public GuanlanItem(){super(Tiers.NETHERITE,1,-2.4f,new Item.Properties().m_41487_(1).m_41486_().m_41497_(Rarity.EPIC));}
    public boolean m_41465_(){return false;}
    public boolean m_8120_(ItemStack s){return true;}
    @Override public void initializeClient(Consumer<IClientItemExtensions> c){c.accept(GuanlanArmPoses.EXTENSIONS);}
    /**
     * Every damage write stores 0, so the stack never wears down.
     */
    @Override public void setDamage(ItemStack s,int d){super.setDamage(s,0);}
    @Override public Component m_7626_(ItemStack s){return Component.m_237115_(s.m_41782_()&&s.m_41783_().m_128471_("guanlan_c6")?"item.fantasyweapons.guanlan.awakened":m_5524_()).m_130940_(ChatFormatting.GOLD);}
    /**
     * Runs only server-side and only for players. Each flag is written only when it differs, so
     * the tag is not rewritten every tick.
     */
    @Override public void m_6883_(ItemStack s,Level l,Entity e,int slot,boolean hand){if(l.f_46443_||!(e instanceof Player p))return;boolean a=GuanlanAttunements.has(GuanlanAttunements.mask(p),6);if(s.m_41784_().m_128471_("guanlan_c6")!=a)s.m_41784_().m_128379_("guanlan_c6",a);boolean f=GuanlanCombat.waves(p)==10;if(s.m_41784_().m_128471_("guanlan_full")!=f)s.m_41784_().m_128379_("guanlan_full",f);}
    /**
     * The flag updates change the stack's tag, and ignoring those changes here keeps them from
     * replaying the equip animation. The animation still plays when the slot or the item itself
     * changes.
     */
    @Override public boolean shouldCauseReequipAnimation(ItemStack oldStack,ItemStack newStack,boolean slotChanged){return slotChanged||oldStack.m_41720_()!=newStack.m_41720_();}
    @Override public InteractionResultHolder<ItemStack> m_7203_(Level l,Player p,InteractionHand h){return InteractionResultHolder.m_19092_(p.m_21120_(h),l.f_46443_);}
    @Override public void m_7373_(ItemStack s,@Nullable Level l,List<Component> tip,TooltipFlag f){tip.add(Component.m_237115_("tooltip.fantasyweapons.guanlan.attack").m_130940_(ChatFormatting.GRAY));tip.add(Component.m_237115_("tooltip.fantasyweapons.guanlan.parry").m_130940_(ChatFormatting.AQUA));}
}
