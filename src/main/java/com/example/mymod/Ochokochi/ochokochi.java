/*
 * An axe that cannot be damaged and whose use triggers the war stomp. With attunement 6, a ready
 * player starts the stomp at once. Otherwise the item is held in use, and releasing it after at
 * least 20 ticks starts the stomp. Readiness comes from the mod's cooldown on the server and the
 * vanilla item cooldown on the client, and a stomp already running blocks another use. While
 * charging, the server plays a sound each second and the client draws particles that grow with
 * charge time.
 */
package com.example.mymod.Ochokochi;

import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.codex.concept.ConceptDeconstructionService;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class ochokochi extends AxeItem {
    /**
     * The concept entry checked for attunement; the game tests set attunement on this same id.
     */
    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:ochokochi";

    public ochokochi(Tier tier, float attackDamage,float attackSpeed,Properties properties) {
        super(tier, attackDamage,attackSpeed,properties);
    }

    /**
     * Every damage write is replaced by 0, so durability never drops.
     */
    @Override
    public void setDamage(ItemStack pStack, int pDamage) {
        super.setDamage(pStack, 0);
    }

    @Override
    public void m_6883_(ItemStack pStack, Level pLevel, Entity pEntity, int pSlotId, boolean pIsSelected) {
        super.m_6883_(pStack, pLevel, pEntity, pSlotId, pIsSelected);
        // Adds a "Unique" string tag during inventory ticks when it is missing; the check keeps it
        // from being rewritten on every tick.
        if (!pStack.m_41782_() || !pStack.m_41783_().m_128441_("Unique")) {
            pStack.m_41784_().m_128359_("Unique", "ochokochi");
        }
    }
    @Override

    public void m_7373_(ItemStack pStack, @Nullable Level pLevel,
                        List<Component> pTooltip, TooltipFlag pFlag) {
        super.m_7373_(pStack, pLevel, pTooltip, pFlag);
        LegendaryTooltip.summaryOrDetail(pTooltip, "tooltip.fantasyweapons.ochokochi");
    }


    /* With attunement 6 the war stomp starts at once; otherwise the item is charged
       like a held use. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level pLevel, Player pPlayer, InteractionHand pHand) {
        ItemStack pStack = pPlayer.m_21120_(pHand);
        // The server checks the mod's own cooldown, while the client can only consult the vanilla
        // cooldown tracker for this item.
        boolean ready = pPlayer instanceof ServerPlayer serverPlayer
                ? OchokochiCooldown.remaining(serverPlayer) <= 0
                : !pPlayer.m_36335_().m_41519_(this);
        if (ready && !OchokochiHandler.isWarStompActive(pPlayer)) {
            if (hasAttunement(pPlayer, 6)) {
                // The stomp and its sounds run only on the server; on the client this branch just
                // returns the same success result.
                if (pPlayer instanceof ServerPlayer serverPlayer) {
                    OchokochiHandler.beginWarStomp(serverPlayer, pStack);
                    pLevel.m_5594_(null, pPlayer.m_20183_(), SoundEvents.f_215771_,
                            SoundSource.PLAYERS, 1.4f, 0.8f);
                    pLevel.m_5594_(null, pPlayer.m_20183_(), SoundEvents.f_12363_,
                            SoundSource.PLAYERS, 0.8f, 1.0f);
                }
                return InteractionResultHolder.m_19092_(pStack, pLevel.f_46443_);
            }
            // Below attunement 6 the hand starts using the item, and the release handler decides
            // whether the charge lasted long enough.
            pPlayer.m_6672_(pHand);
            if (pLevel.f_46443_) {
                pLevel.m_6263_(pPlayer, pPlayer.m_20185_(), pPlayer.m_20186_(), pPlayer.m_20189_(),
                        SoundEvents.f_11862_, SoundSource.PLAYERS, 1.0f, 1.0f);
            }
            return InteractionResultHolder.m_19096_(pStack);
        }
        // Refused while on cooldown or while a stomp is running, so no charge starts.
        return InteractionResultHolder.m_19100_(pStack);
    }

    @Override
    public int m_8105_(ItemStack pStack) {
        // A use length of 72000 ticks means charging practically never ends on its own, and charge
        // time is measured against this value.
        return 72000;
    }

    @Override
    public void m_5551_(ItemStack pStack, Level pLevel, LivingEntity pEntity, int pTimeCharged) {
        if (!(pEntity instanceof Player player)) {
            return;
        }
        // Charge time is the full use length minus the ticks left: releasing with 71980 left gives
        // 20, the minimum that starts the stomp.
        int duration = this.m_8105_(pStack) - pTimeCharged;
        if (duration >= 20) {
            // Sounds play locally on the client, and the stomp itself begins only on the server.
            if (pLevel.f_46443_) {
                player.m_5496_(SoundEvents.f_215771_, 1.4f, 0.8f);
                player.m_5496_(SoundEvents.f_12363_, 0.8f, 1.0f);
            }
            if (player instanceof ServerPlayer serverPlayer) {
                OchokochiHandler.beginWarStomp(serverPlayer, pStack);
            }
        }
    }

    public static boolean hasAttunement(Player player, int requiredLevel) {
        return ConceptDeconstructionService.active(player, CONCEPT_ENTRY_ID, requiredLevel);
    }

    public void m_5929_(Level pLevel, LivingEntity pEntity, ItemStack pStack, int pUseDuration) {
        if (!(pEntity instanceof Player player)) {
            return;
        }
        int duration = this.m_8105_(pStack) - pUseDuration;

        if (!pLevel.f_46443_) {
            // On the server, a sound plays at every full 20 ticks of charge, skipping tick 0.
            if (duration > 0 && duration % 20 == 0) {
                pLevel.m_5594_(null, player.m_20183_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 1.0f, 1.2f);
            }
            return;
        }

        RandomSource random = pLevel.m_213780_();

        if (duration > 0) {
            // One more particle per tick for each full second held: 45 ticks of charge gives 3.
            int intensity = 1 + duration / 20;
            for (int i = 0; i < intensity; i++) {
                double x = player.m_20185_() + (random.m_188500_() - 0.5) * player.m_20205_() * 1.5;
                double y = player.m_20186_() + random.m_188500_() * player.m_20206_();
                double z = player.m_20189_() + (random.m_188500_() - 0.5) * player.m_20205_() * 1.5;

                pLevel.m_7106_(ParticleTypes.f_123783_, x, y, z,0, 0.05, 0);
            }
        }
    }

}
