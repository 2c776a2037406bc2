/*
 * Defines a charged trident-style weapon whose uses spend blade layers stored on the stack. While
 * the stack is carried, the server refills it one layer at a time up to a capacity that depends on
 * the player. Right-click starts charging only with at least one layer. On release the client
 * picks an action from hold time and sneaking and sends it as a packet. Each of the two server
 * casts spends layers or a one-shot token and writes expiry ticks into the player's persistent
 * data under the key constants.
 */
package com.example.mymod.YingJie;

import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncGlideStatePacket;
import com.example.mymod.networking.SyncMengZhaoStatePacket;
import com.example.mymod.networking.TriggerAfterimageEffectPacket;
import com.example.mymod.networking.YingJieAscensionActionPacket;
import com.example.mymod.networking.YingJieSkillPacket;
import com.example.mymod.server.DelayedTaskScheduler;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class YingJie extends TridentItem {

    /**
     * Built once in the constructor and returned only for the main hand.
     */
    private final Multimap<Attribute, AttributeModifier> defaultModifiers;

    /**
     * The expiry entries written or read here (glide, gefa, fall immunity and MENG_ZHAO_KEY) hold
     * an absolute game tick, and the state counts as active while the current game time is below
     * it.
     */
    public static final String CAN_GLIDE_KEY = "mymod:can_glide_until";
    public static final String GEFA_ACTIVE_KEY = "mymod:gefa_active_until";
    public static final String GEFA_APPEARANCE_PROFILE_KEY = "mymod:gefa_appearance_profile";
    public static final String MENG_ZHAO_KEY = "mymod:meng_zhao_active";
    public static final String BING_JIE_KEY = "mymod:bing_jie_active_until";
    public static final String BING_JIE_CENTER_X = "mymod:bing_jie_center_x";
    public static final String BING_JIE_CENTER_Y = "mymod:bing_jie_center_y";
    public static final String BING_JIE_CENTER_Z = "mymod:bing_jie_center_z";
    public static final String BING_JIE_DAO_CONSUMED = "mymod:bing_jie_dao_consumed";
    public static final String BING_JIE_APPEARANCE_PROFILE = "mymod:bing_jie_appearance_profile";

    public static final String FALL_IMMUNITY_KEY = "mymod:ying_jie_fall_immunity_until";

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Compares item types rather than whole stacks, so per-tick tag changes such as the layer
        // counter don't replay the equip animation.
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }

    public YingJie(Item.Properties properties) {
        super(properties);

        ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();

        // Both modifiers use ADDITION, adding a flat 6.0 to attack damage and 6.0 to attack speed
        // under the item class's base modifier UUIDs.
        builder.put(Attributes.f_22281_, new AttributeModifier(f_41374_, "Weapon modifier", 6.0D, AttributeModifier.Operation.ADDITION));
        builder.put(Attributes.f_22283_, new AttributeModifier(f_41375_, "Weapon modifier", 6.0D, AttributeModifier.Operation.ADDITION));

        this.defaultModifiers = builder.build();
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        // Any other slot falls back to the parent's modifiers.
        return slot == EquipmentSlot.MAINHAND ? this.defaultModifiers : super.m_7167_(slot);
    }

    @Override
    public boolean m_41465_() {
        return false;
    }

    @Override
    public boolean m_8120_(ItemStack pStack) {
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // The mod's tooltip block goes after whatever lines the parent added.
        LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.ying_jie");
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.m_6883_(stack, level, entity, slotId, isSelected);

        // Runs on both sides before the server-only logic, adding the Unique marker on the first
        // tick and again if it has been removed.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "ying_jie");
        }

        // Layer regeneration happens only on the server and only for players.
        if (!level.m_5776_() && entity instanceof Player player) {
            if (player instanceof ServerPlayer serverPlayer && YingJieAscension.isSealed(serverPlayer)) {
                // While sealed, the timer is pinned at zero so no progress builds up.
                stack.m_41784_().m_128405_("mymod:dao_recovery_timer", 0);
                return;
            }
            CompoundTag tag = stack.m_41784_();
            // Missing counters are seeded with 0 so later reads see a defined value.
            if (!tag.m_128441_("mymod:dao_body_layers")) {
                tag.m_128405_("mymod:dao_body_layers", 0);
            }
            if (!tag.m_128441_("mymod:dao_recovery_timer")) {
                tag.m_128405_("mymod:dao_recovery_timer", 0);
            }
            int currentLayers = YingJieHelper.getDaoBodyLayers(stack);
            int capacity = YingJieHelper.getDaoCapacity(player);
            // At or above capacity the timer is reset, so once a layer is spent the count restarts
            // from zero.
            if (currentLayers >= capacity) {
                tag.m_128405_("mymod:dao_recovery_timer", 0); 
                return;
            }
            int baseInterval = 144;
            float recoveryRate = YingJieHelper.getRecoveryRate(player);
            float yuhuaMultiplier = YingJieHelper.getYuhuaRecoveryMultiplier(player);
            // A larger product gives a shorter interval: rate 1.0 with multiplier 1.2 gives 144 /
            // 1.2 = 120 ticks per layer. A product of zero divides to infinity, which the int cast
            // turns into Integer.MAX_VALUE.
            int recoveryInterval = (int) (baseInterval / (recoveryRate * yuhuaMultiplier));
            int timer = tag.m_128451_("mymod:dao_recovery_timer");
            timer++;
            // One layer is added per full interval, and the timer then restarts.
            if (timer >= recoveryInterval) {
                YingJieHelper.addDaoBodyLayers(stack, 1, player);
                timer = 0;
            }
            if (currentLayers < capacity) { 
                // Stores the incremented or reset timer back on the stack.
                tag.m_128405_("mymod:dao_recovery_timer", timer);
            } else {
                if (tag.m_128441_("mymod:dao_recovery_timer")) {
                    tag.m_128473_("mymod:dao_recovery_timer");
                }
            }
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // Blocked casters get a failed result before any layer check, so the hold never starts.
        if (player instanceof ServerPlayer sp && !YingJieAscension.canUseAbilities(sp)) {
            return InteractionResultHolder.m_19100_(stack);
        }

        // 按住Shift且概念解构激活时，可在任意刀体层数起手，跳过层数检查
        boolean daluoWindup = player.m_6144_()
                && ConceptDeconstructionService.active(player, "fantasyweapons:ying_jie", 6);
        // With no layers and no sneaking concept wind-up the use fails, and the refusal sound
        // plays only on the client.
        if (YingJieHelper.getDaoBodyLayers(stack) < 1 && !daluoWindup) {
            if (level.f_46443_) {
                level.m_5594_(player, player.m_20183_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 1.0f, 1.5f);
            }
            return InteractionResultHolder.m_19100_(stack);
        }
        // Starting the use begins the hold that releaseUsing later measures.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public int m_8105_(ItemStack p_41454_) {
        // A very long duration means the hold ends only when the player lets go; releaseUsing
        // subtracts the ticks left from this value.
        return 72000;
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity livingEntity, int timeLeft) {
        // The release decision is made on the client, and the server acts only on the packets sent
        // here.
        if (!(livingEntity instanceof Player player)) return;
        if (!level.m_5776_()) return;

        // Ticks held, for example 72000 - 71975 = 25.
        int duration = this.m_8105_(stack) - timeLeft;

        // A sneaking release of 30 or more ticks, while the client sees the player as ascended and
        // the concept active, sends only the Daluo action.
        if (player.m_6144_() && duration >= 30 && ClientSideYingJieData.isAscended()
                && ConceptDeconstructionService.active(player, "fantasyweapons:ying_jie", 6)) {
            ModMessages.sendToServer(new YingJieAscensionActionPacket(YingJieAscensionActionPacket.Action.CAST_DALUO));
            return;
        }

        // Packs strafe input into x and forward input into z, which the server later rotates into
        // a world dash direction.
        Vec3 direction = new Vec3(player.f_20900_, 0, player.f_20902_);

        // Under 20 ticks sends skill 0 with that input. Otherwise skill 1 is sent with a zero
        // vector, which also covers a sneaking hold of 30 or more that fails the Daluo conditions.
        if (duration < 20) {
            ModMessages.sendToServer(new YingJieSkillPacket((byte) 0, direction));
        } else {
            ModMessages.sendToServer(new YingJieSkillPacket((byte) 1, Vec3.f_82478_));
        }
    }

    /**
     * Casts a three-shot volley: it checks cost and cooldown, spends one layer or the MENG_ZHAO
     * token, sets a 6-tick cooldown, opens a 27-tick gefa window, dashes, fires one shot now and
     * schedules two homing shots.
     */
    public void serverExecuteLuoZhaoXing(Level level, Player player, ItemStack stack, Vec3 direction) {
        if (!(player instanceof ServerPlayer sp) || !YingJieAscension.canUseAbilities(sp)) return;
        CompoundTag playerData = player.getPersistentData();
        long time = level.m_46467_();
        // The token counts only while game time is below its stored end tick; an expired entry
        // stays in place and is ignored.
        boolean isMengZhaoActive = playerData.m_128441_(MENG_ZHAO_KEY) &&
                time < playerData.m_128454_(MENG_ZHAO_KEY);

        if (!isMengZhaoActive && YingJieHelper.getDaoBodyLayers(stack) < 1) {
            return;
        }
        // The cooldown is checked before anything is spent, so a cast on cooldown costs nothing.
        if (player.m_36335_().m_41519_(this)) {
            return;
        }
        // The token replaces the layer cost; it is removed and the client is told it is gone.
        if (!isMengZhaoActive) {
            YingJieHelper.consumeDaoBodyLayers(stack, 1);
        } else {
            playerData.m_128473_(MENG_ZHAO_KEY);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0F, 0.8F);
            ModMessages.sendToPlayer(new SyncMengZhaoStatePacket(false), (ServerPlayer) player);
        }
        // Read once so the gefa entry and all three shots share one appearance profile.
        int visualProfile = YingJieAppearanceResolver.visualProfile(stack);
        player.m_36335_().m_41524_(this, 6);

        long gefaEndTime = time + 27L;
        playerData.m_128473_("mymod:gefa_reward_claimed");
        player.getPersistentData().m_128356_(GEFA_ACTIVE_KEY, gefaEndTime);
        player.getPersistentData().m_128405_(GEFA_APPEARANCE_PROFILE_KEY, visualProfile);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12520_, SoundSource.PLAYERS, 1.0F, 1.0F);
        applyRecoilDash(player, direction);

        // This volley id is passed to all three shots, together with their indices 0, 1 and 2.
        UUID volleyId = YingJieAscensionManager.beginLuoVolley((ServerPlayer) player, visualProfile);
        YingJieAscensionManager.recordLuoCast((ServerPlayer) player);
        TrainingGroundManager.recordCast((ServerPlayer) player, "ying_jie.falling_star");
        fireSingleProjectile(level, player, 0f, 0f, false, volleyId, 0, visualProfile);

        // Delayed shots re-check the ability gate when they fire, so a seal applied meanwhile
        // cancels them. They fire at 3 and 6 ticks with yaw offsets of -1 and +1 degrees,
        // inaccuracy 2, and homing.
        DelayedTaskScheduler.scheduleActivePlayerTask((ServerPlayer) player, 3L, delayedPlayer -> {
            if (!YingJieAscension.canUseAbilities(delayedPlayer)) return;
            fireSingleProjectile(level, delayedPlayer, -1f, 2f, true, volleyId, 1, visualProfile);
            level.m_6263_(null, delayedPlayer.m_20185_(), delayedPlayer.m_20186_(), delayedPlayer.m_20189_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 0.5F, 1.2F);
        });

        DelayedTaskScheduler.scheduleActivePlayerTask((ServerPlayer) player, 6L, delayedPlayer -> {
            if (!YingJieAscension.canUseAbilities(delayedPlayer)) return;
            fireSingleProjectile(level, delayedPlayer, 1f, 2f, true, volleyId, 2, visualProfile);
            level.m_6263_(null, delayedPlayer.m_20185_(), delayedPlayer.m_20186_(), delayedPlayer.m_20189_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 0.5F, 1.3F);
        });
    }

    /**
     * Does nothing on the client. Otherwise it spawns one projectile beside the caster's main hand
     * and launches it along look pitch and yaw plus yawOffset.
     */
    private void fireSingleProjectile(Level level, Player player, float yawOffset, float inaccuracy, boolean isHoming, UUID volleyId, int index, int visualProfile) {
        if (level.f_46443_) return;
        YingJieProjectile projectile = new YingJieProjectile(level, player, isHoming, volleyId, index, visualProfile);
        Vec3 forward = Vec3.m_82498_(player.m_146909_(), player.m_146908_() + yawOffset);
        // Crossing forward with world up gives a horizontal sideways axis.
        Vec3 right = forward.m_82537_(new Vec3(0, 1, 0));
        // Looking straight up or down makes forward parallel to up and the cross product nearly
        // zero, so a level direction at the same yaw supplies the axis instead.
        if (right.m_82556_() < 1.0E-6d) {
            right = Vec3.m_82498_(0f, player.m_146908_() + yawOffset).m_82537_(new Vec3(0, 1, 0));
        }
        Vec3 rightDir = right.m_82541_();
        double sideSign = player.m_5737_() == HumanoidArm.RIGHT ? 1.0d : -1.0d;
        // Spawn point is the eye position moved 0.9 forward, 0.42 toward the main-hand side and
        // 0.34 down.
        Vec3 spawnPos = player.m_146892_().m_82549_(forward.m_82490_(0.9D)).m_82549_(rightDir.m_82490_(0.42D * sideSign)).m_82520_(0.0D, -0.34D, 0.0D);
        projectile.m_6034_(spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_);
        // Launches with roll 0 and speed 2.8; inaccuracy is 0 for the first shot and 2 for the
        // delayed ones.
        projectile.m_37251_(player, player.m_146909_(), player.m_146908_() + yawOffset, 0.0F, 2.8F, inaccuracy);
        level.m_7967_(projectile);
    }

    /**
     * Launches the caster horizontally, grants 60 ticks of fall immunity and gliding, and
     * broadcasts an afterimage to nearby players.
     */
    private void applyRecoilDash(Player player, Vec3 dir) {
        Vec3 finalDir;

        // A zero vector means no movement key was held, so the dash follows the look direction
        // flattened to horizontal.
        if (dir.equals(Vec3.f_82478_)) {
            Vec3 look = player.m_20154_();
            finalDir = look.m_82542_(1, 0, 1).m_82541_();
        } else {
            // Rotates the input by the negated yaw in radians; holding forward while at yaw 90
            // gives a dash toward negative x.
            finalDir = dir.m_82524_(-player.m_146908_() * 0.017453292F).m_82541_();
        }
        
        // 增加冲刺速度
        float dashSpeed = 1.1F;
        // Replaces the current velocity: 1.1 horizontally along the direction, and 0.4 upward if
        // already rising or 0.52 otherwise.
        player.m_20334_(finalDir.f_82479_ * dashSpeed, player.m_20184_().f_82480_ > 0 ? 0.4F : 0.52F, finalDir.f_82481_ * dashSpeed);

        // 添加 3 秒 (60 tick) 落地免疫
        long fallImmunityUntil = player.m_9236_().m_46467_() + 60L; // 3 seconds * 20 ticks/sec
        player.getPersistentData().m_128356_(FALL_IMMUNITY_KEY, fallImmunityUntil);

        // 标记速度已变更，使其同步到客户端
        player.f_19864_ = true;

        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 0.8F, 1.5F);
        if (player instanceof ServerPlayer sp) {
            // Carries the entity id and a 16-tick duration to everyone within 64 blocks in the
            // caster's dimension.
            ModMessages.sendToAllAround(
                    new TriggerAfterimageEffectPacket(player.m_19879_(), 16), // 16 ticks duration for the client effect
                    player.m_9236_().m_46472_(),
                    player.m_20185_(), player.m_20186_(), player.m_20189_(), 64.0
            );
        }
        // Glide uses the same 60-tick span as fall immunity, and the end tick is pushed to the
        // caster's client along with the enabled flag.
        long glideEndTime = player.m_9236_().m_46467_() + 60L;
        player.getPersistentData().m_128356_(CAN_GLIDE_KEY, glideEndTime);

        // 同步滑翔状态到客户端
        if (player instanceof ServerPlayer serverPlayer) {
            ModMessages.sendToPlayer(new SyncGlideStatePacket(true, glideEndTime), serverPlayer);
        }
    }

    /**
     * Casts the domain: it spends 3 to 5 layers or takes the MENG_ZHAO token, opens the same
     * 27-tick gefa window, and starts a domain that scales with the amount.
     */
    public void serverExecuteBingJie(Level level, Player player, ItemStack stack) {
        if (!(player instanceof ServerPlayer sp) || !YingJieAscension.canUseAbilities(sp)) return;
        CompoundTag playerData = player.getPersistentData();
        long time = level.m_46467_();
        boolean isMengZhaoActive = playerData.m_128441_(MENG_ZHAO_KEY) && time < playerData.m_128454_(MENG_ZHAO_KEY);

        final int consumedDaoBody;
        // With the token no layers are removed, yet the amount still follows current layers: 5 or
        // more gives 5, 4 gives 4, and anything lower, even 0, gives 3.
        if (isMengZhaoActive) {
            int daoLayers = YingJieHelper.getDaoBodyLayers(stack);
            if (daoLayers >= 5) {
                consumedDaoBody = 5;
            } else if (daoLayers == 4) {
                consumedDaoBody = 4;
            } else {
                consumedDaoBody = 3;
            }
            playerData.m_128473_(MENG_ZHAO_KEY);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.5F, 0.7F);
            ModMessages.sendToPlayer(new SyncMengZhaoStatePacket(false), (ServerPlayer) player);
        } else {
            // Without the token at least 3 layers are needed; otherwise only the refusal sound
            // plays.
            if (YingJieHelper.getDaoBodyLayers(stack) < 3) {
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 1.0f, 1.8f);
                return;
            }
            // Spends every layer up to 5, so 7 layers spend 5 and leave 2, while 4 layers spend 4
            // and leave 0.
            consumedDaoBody = Math.min(YingJieHelper.getDaoBodyLayers(stack), 5);
            YingJieHelper.consumeDaoBodyLayers(stack, consumedDaoBody);
        }
        int visualProfile = YingJieAppearanceResolver.visualProfile(stack);
        playerData.m_128356_(GEFA_ACTIVE_KEY, time + 27L);
        playerData.m_128405_(GEFA_APPEARANCE_PROFILE_KEY, visualProfile);
        playerData.m_128473_("mymod:gefa_reward_claimed");
        // Lasts 60 ticks per counted layer, so 3 gives 180 and 5 gives 300; the count is also
        // passed on its own.
        BingJieHandler.beginDomain((ServerPlayer) player, consumedDaoBody, consumedDaoBody * 60, visualProfile);
        TrainingGroundManager.recordCast((ServerPlayer) player, "ying_jie.bing_jie");
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12563_, SoundSource.PLAYERS, 1.0f, 1.0f);
        return;
    }
}
