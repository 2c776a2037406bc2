/*
 * Schedules and delivers a gentleman invitation letter to a player. promise stores a timestamp
 * under KEY in the player's persisted data. A per-player tick then waits for calm conditions
 * before dispatch spawns a GentlemanSteedEntity near the player and hands it the player and its
 * start point. The pending key is the shared state: tick and dispatch read it, and delivered
 * clears it and gives the invitation item. Wandering traders can also sell the invitation as a
 * rare trade.
 */
package com.example.mymod.gentleman;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.rules.WorldRules;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.village.WandererTradesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Probabilistic intent whose envoy only appears after the player reaches a calm overworld. */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class GentlemanCourier {
    private static final String KEY = "fantasyweapons:gentleman_letter";
    /**
     * Measured in game ticks: 20 ticks per second times 30, so 600 ticks must pass after the
     * stored time before tick will dispatch.
     */
    private static final int DELAY = 20 * 30;
    /**
     * Chance that an unforced promise records a letter; a roll of 0.15 or higher records nothing.
     */
    private static final float REPEAT_CHANCE = 0.15F;

    private GentlemanCourier() {
    }

    public static void promise(ServerPlayer player, boolean force) {
        // A forced promise always overwrites the stored time. Otherwise a time is recorded only
        // when the player holds no invitation and the random roll passes, and a pending letter's
        // time can be overwritten, which restarts the delay.
        if (force || (!holds(player) && player.m_217043_().m_188501_() < REPEAT_CHANCE)) {
            data(player).m_128356_(KEY, player.m_284548_().m_46467_());
        }
    }

    public static boolean pending(ServerPlayer player) {
        return data(player).m_128441_(KEY);
    }

    /**
     * The key is removed before the item is made, so a second call returns early. The letter goes
     * into the inventory first and is dropped at the player only when adding it fails.
     */
    public static void delivered(ServerPlayer player) {
        if (!pending(player)) {
            return;
        }
        data(player).m_128473_(KEY);
        ItemStack letter = new ItemStack(MyMod.GENTLEMAN_INVITATION.get());
        if (!player.m_150109_().m_36054_(letter)) {
            player.m_36176_(letter, false);
        }
    }

    /**
     * Both the main inventory and the ender chest are checked, so an invitation stored in either
     * place blocks a new unforced promise.
     */
    private static boolean holds(Player player) {
        return player.m_150109_().m_36063_(new ItemStack(MyMod.GENTLEMAN_INVITATION.get()))
                || player.m_36327_().m_216874_(stack -> stack.m_150930_(MyMod.GENTLEMAN_INVITATION.get()));
    }

    /**
     * Returns the persisted sub-tag of the player's Forge data and creates it on first use.
     * Keeping KEY there rather than at the top level lets it carry over to the respawned player.
     */
    private static CompoundTag data(Player player) {
        CompoundTag top = player.getPersistentData();
        if (!top.m_128441_(Player.PERSISTED_NBT_TAG)) {
            top.m_128365_(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        return top.m_128469_(Player.PERSISTED_NBT_TAG);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Runs the checks at most once every 40 ticks, which is two seconds, and only while a
        // letter is pending.
        if (player.f_19797_ % 40 != 0 || !pending(player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        // Each condition here must pass: the overworld, a living non-spectator who is not riding,
        // DELAY elapsed since the stored time, no current hurt time, no Enemy mob within 16
        // blocks, and no courier steed within 64 blocks. The last test stops a second courier from
        // spawning while one is already near.
        if (level.m_46472_() != Level.f_46428_ || !player.m_6084_() || player.m_5833_() || player.m_20159_()
                || level.m_46467_() - data(player).m_128454_(KEY) < DELAY || player.f_20916_ > 0
                || !level.m_6443_(Mob.class, player.m_20191_().m_82400_(16.0),
                mob -> mob instanceof Enemy).isEmpty()
                || !level.m_6443_(GentlemanSteedEntity.class, player.m_20191_().m_82400_(64.0),
                GentlemanSteedEntity::isCourier).isEmpty()) {
            return;
        }
        dispatch(player);
    }

    /**
     * Also called by the dev command. When nothing is pending, a time of 0 is stored so the letter
     * reads as pending once the steed arrives.
     */
    public static void dispatch(ServerPlayer player) {
        if (!pending(player)) {
            data(player).m_128356_(KEY, 0L);
        }
        ServerLevel level = player.m_284548_();
        GentlemanSteedEntity steed = ModEntityTypes.GENTLEMAN_STEED.get().m_20615_(level);
        // If entity creation returns null, nothing spawns and the pending key is kept.
        if (steed == null) {
            return;
        }
        Vec3 origin = start(level, player);
        steed.m_7678_(origin.f_82479_, origin.f_82480_, origin.f_82481_, 0.0F, 0.0F);
        level.m_7967_(steed);
        steed.courier(player, origin);
    }

    /**
     * Makes up to eight tries at a random point on a circle of radius 14; an angle of 0 gives a
     * point 14 blocks along +x. A point is accepted when its surface height is within 3 of the
     * player's y and the block below holds no fluid. If all tries fail, the steed starts 2.6
     * blocks along +x from the player.
     */
    private static Vec3 start(ServerLevel level, ServerPlayer player) {
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2.0;
            int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * 14.0);
            int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * 14.0);
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if (Math.abs(y - player.m_20186_()) <= 3.0 && level.m_8055_(new BlockPos(x, y - 1, z)).m_60819_().m_76178_()) {
                return new Vec3(x + 0.5, y, z + 0.5);
            }
        }
        return player.m_20182_().m_82520_(2.6, 0.0, 0.0);
    }

    @SubscribeEvent
    public static void trades(WandererTradesEvent event) {
        // The trade is offered only where WorldRules.dungeons allows it for the trader's level,
        // and then with a 40% chance; otherwise null adds no offer. The offer costs 24 of one item
        // plus one of another, can be used once, gives 12 experience, and uses a 0.05 price
        // multiplier.
        event.getRareTrades().add((trader, random) -> WorldRules.dungeons(trader.m_9236_()) && random.m_188501_() < 0.4F
                ? new MerchantOffer(new ItemStack(Items.f_42616_, 24), new ItemStack(Items.f_42516_),
                new ItemStack(MyMod.GENTLEMAN_INVITATION.get()), 1, 12, 0.05F) : null);
    }

}
