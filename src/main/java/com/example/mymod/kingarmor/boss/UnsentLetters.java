/*
 * Drops numbered letter items near players when an entity falls during an UnsettingWar, and turns
 * a pickup by the right player into advancements. `fell` picks a letter the player has not yet
 * earned through `unfound` and `found`, then `drop` spawns it with the letter number and the
 * finder's UUID in its tag. `pickup` intercepts every tagged item and lets only that finder
 * consume it. `LEFT` is shared state that caps how many letters each player gets per war.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.YingJie.AdvancementHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The twenty unsent letters that may drop near players when an entity falls
 * during a war. Each letter is bound to its finder and awards its
 * advancement when that player picks it up.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class UnsentLetters {
    public static final int COUNT = 20;
    static final int PER_RUN = 2;
    private static final double NEAR = 24d;
    private static final float CHANCE = 0.035f;
    private static final String TAG = "fw_unsent_letter";
    private static final String OWNER = "fw_letter_for";
    /**
     * Per-war, per-player count of letters dropped. The weak keys let a war's counts go once
     * nothing else holds that war object.
     */
    private static final Map<UnsettingWar, Map<UUID, Integer>> LEFT = new WeakHashMap<>();

    private UnsentLetters() {}

    static void fell(LivingEntity slain, UnsettingWar war) {
        if (!(slain.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // The player map is created lazily on the first fall of each war, so the per-war cap
        // starts at zero for a new war.
        Map<UUID, Integer> run = LEFT.computeIfAbsent(war, ignored -> new HashMap<>());
        for (ServerPlayer player : level.m_6907_()) {
            // A player is skipped if either state check fails, if farther than NEAR blocks
            // (compared squared: 24 * 24 = 576), or if already given PER_RUN letters this war.
            // Because the random roll comes last, it is only drawn for players who pass every
            // other test, and it must land below CHANCE (3.5%).
            if (player.m_5833_() || !player.m_6084_() || player.m_20280_(slain) > NEAR * NEAR
                    || run.getOrDefault(player.m_20148_(), 0) >= PER_RUN || level.f_46441_.m_188501_() >= CHANCE) {
                continue;
            }
            int letter = unfound(player);
            // Players with every letter found get nothing and are not charged against the cap.
            if (letter < 0) {
                continue;
            }
            run.merge(player.m_20148_(), 1, Integer::sum);
            drop(level, slain, player, letter);
        }
    }

    /** Spawns the letter item, bound to the finder. */
    private static void drop(ServerLevel level, LivingEntity slain, ServerPlayer finder, int letter) {
        ItemStack stack = new ItemStack(Items.f_42516_);
        stack.m_41784_().m_128405_(TAG, letter);
        stack.m_41784_().m_128362_(OWNER, finder.m_20148_());
        ItemEntity drop = new ItemEntity(level, slain.m_20185_(), slain.m_20186_() + 0.3d, slain.m_20189_(), stack,
                (level.f_46441_.m_188500_() - 0.5d) * 0.08d, 0.12d, (level.f_46441_.m_188500_() - 0.5d) * 0.08d);
        drop.m_32010_(20);
        drop.m_266426_(finder.m_20148_());
        level.m_7967_(drop);
    }

    private static int unfound(ServerPlayer player) {
        List<Integer> pool = new ArrayList<>();
        for (int i = 1; i <= COUNT; i++) {
            if (!found(player, i)) {
                pool.add(i);
            }
        }
        // Picks uniformly among missing numbers 1..COUNT, so a player never receives a duplicate
        // of an earned letter.
        return pool.isEmpty() ? -1 : pool.get(player.m_217043_().m_188503_(pool.size()));
    }

    private static boolean found(ServerPlayer player, int number) {
        if (player.m_20194_() == null) {
            // Without a server, every letter counts as found, so `unfound` returns -1 and nothing
            // drops.
            return true;
        }
        Advancement advancement = player.m_20194_().m_129889_()
                .m_136041_(new ResourceLocation("fantasyweapons", "unsent_letters/" + number));
        // A number with no registered advancement also counts as found, which keeps it out of the
        // drop pool.
        return advancement == null || player.m_8960_().m_135996_(advancement).m_8193_();
    }

    @SubscribeEvent
    public static void pickup(EntityItemPickupEvent event) {
        ItemStack stack = event.getItem().m_32055_();
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_(TAG)) {
            return;
        }
        // Cancelled for any tagged stack, even when the picker is not the owner, so other players
        // can never collect a letter.
        event.setCanceled(true);
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Only the UUID stored by `drop` may consume the letter. Stacks with no owner stay on the
        // ground.
        if (!stack.m_41783_().m_128403_(OWNER) || !player.m_20148_().equals(stack.m_41783_().m_128342_(OWNER))) {
            return;
        }
        int letter = stack.m_41783_().m_128451_(TAG);
        event.getItem().m_146870_();
        AdvancementHelper.awardAdvancementPath(player, "unsent_letters/first");
        AdvancementHelper.awardAdvancementPath(player, "unsent_letters/" + letter);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11713_, SoundSource.PLAYERS,
                0.8f, 0.9f);
        player.m_5661_(Component.m_237115_("message.fantasyweapons.unsent_letter.found")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC), true);
    }
}
