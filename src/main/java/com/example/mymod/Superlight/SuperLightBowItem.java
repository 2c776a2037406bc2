/*
 * Decides what happens when the player lets go of this bow, and it does so only on the side where
 * level.f_46443_ is false. The options are a pending teleport read from the player's persistent
 * data, an arrow return through SuperlightBowHandler, a chain attack on a marked target, or one
 * plain arrow. setCanTeleport stores a teleport mark under four keys and clearTeleportData removes
 * them, so a stored mark is used by at most one release. Attunement tiers are looked up under
 * CONCEPT_ENTRY_ID and change ammo use, damage, arrow speed and side effects across these paths.
 */
package com.example.mymod.Superlight;

import com.example.mymod.Superlight.appearance.SuperlightAppearanceResolver;
import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class SuperLightBowItem extends BowItem {

    /**
     * The key that hasAttunement passes to ConceptDeconstructionService.active, so every tier
     * check in this class reads the same concept entry.
     */
    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:super_light_bow";

    /**
     * These keys live in the player's persistent data and not in the stack's tag, so a pending
     * teleport belongs to the player rather than to one bow stack.
     */
    private static final String CAN_TELEPORT_KEY = "mymod:can_teleport";
    private static final String TELEPORT_POS_X_KEY = "mymod:teleport_pos_x";
    private static final String TELEPORT_POS_Y_KEY = "mymod:teleport_pos_y";
    private static final String TELEPORT_POS_Z_KEY = "mymod:teleport_pos_z";

    public SuperLightBowItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean m_8120_(ItemStack stack) {
        return true;
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean isSelected) {
        super.m_6883_(stack, level, entity, slot, isSelected);
        // Writes the "Unique" string only when the stack has no tag or its tag lacks that key, so
        // an existing value is never overwritten.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "super_light_bow");
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag isAdvanced) {
        super.m_7373_(stack, level, tooltip, isAdvanced);
        LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.super_light_bow");
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand usedHand) {
        ItemStack stack = player.m_21120_(usedHand);

        // Calls m_6672_ without looking for ammo, so the bow can be drawn with nothing to shoot;
        // what happens, if anything, is settled by m_5551_.
        player.m_6672_(usedHand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player player)) {
            return;
        }
        if (level.f_46443_) {
            return;
        }

        // chargeTime is the number of ticks the bow was held. The thresholds below read it: under
        // 10 allows a teleport or an arrow return, and 20 or more counts as full charge for the
        // chain shot.
        int chargeTime = this.m_8105_(stack) - timeLeft;

        // テレポートの予約があるなら、発射をキャンセルしてここで処理します
        CompoundTag playerData = player.getPersistentData();
        // A quick release with a stored mark takes priority over every other action. The data is
        // cleared even when handleTeleport stops early, so a mark is never used twice.
        if (playerData.m_128471_(CAN_TELEPORT_KEY) && chargeTime < 10) {
            Vec3 teleportPos = new Vec3(playerData.m_128459_(TELEPORT_POS_X_KEY), playerData.m_128459_(TELEPORT_POS_Y_KEY), playerData.m_128459_(TELEPORT_POS_Z_KEY));
            handleTeleport(level, player, stack, teleportPos);
            clearTeleportData(player);
            return; // 処理終了です
        }

        // 矢を戻す処理は、チャージが短い時だけ行います
        if (chargeTime < 10 && player instanceof ServerPlayer serverPlayer && SuperlightBowHandler.tryReturn(serverPlayer)) {
            // tryReturn succeeded, so this release fires nothing and uses no ammo.
            return;
        }

        // チャージ時間から矢の威力を計算します
        float power = m_40661_(chargeTime);
        // A release whose m_40661_ value is below 0.1 ends here, before any ammo is checked or
        // used.
        if (power < 0.1F) {
            return;
        }

        // 矢を消費するかどうかの判定です
        boolean consumeArrow = !player.m_150110_().f_35937_ && stack.getEnchantmentLevel(Enchantments.f_44952_) <= 0;
        boolean hasAttunement2 = hasAttunement(player, 2);

        // The caller's consumeArrow ignores attunement 2, so it is tested separately here. With
        // attunement 2 and no arrows, the release still continues to one of the shots.
        if (consumeArrow && !hasAttunement2 && player.m_6298_(stack).m_41619_()) {
            return; // 矢が足りなくて非クリエイティブでアテューンメント2がない場合は発射できません
        }

        // マークされた敵がいるかどうか確認し、発射モードを決定します
        LivingEntity target = SuperlightBowHandler.getMarkedTarget(player);
        // A living marked target sends the release to the chain attack and not to a real arrow.
        // The full-charge flag needs both 20 ticks of charge and attunement 4.
        if (target != null && target.m_6084_()) {
            // サーチモード発射 (マークされた敵がいる場合です)
            handleSuperlightShot(stack, level, player, target, chargeTime >= 20 && hasAttunement(player, 4));
        } else {
            // 通常の矢を撃ちます
            fireNormalArrow(stack, level, player, power);
        }
    }

    /**
     * 通常の矢を1本だけ発射するメソッドです。
     */
    private void fireNormalArrow(ItemStack stack, Level level, Player player, float power) {
        if (level.f_46443_) {
            return;
        }

        boolean hasAttunement2 = hasAttunement(player, 2);
        ItemStack ammoStack = player.m_6298_(stack);
        // Unlike the caller's variable, this one already includes attunement 2. It decides both
        // the ammo use and the pickup rule below. Infinity spares only plain arrows.
        boolean consumeArrow = !player.m_150110_().f_35937_ && (stack.getEnchantmentLevel(Enchantments.f_44952_) <= 0
                || !ammoStack.m_41619_() && ammoStack.m_41720_() != Items.f_42412_) && !hasAttunement2;

        if (ammoStack.m_41619_() && consumeArrow) {
            return; // 矢も消費しない設定も、矢の持ち合わせもない場合は何もしません
        }

        // 矢がなくても無限弾モード（クリエイティブ、無限エンチャント、アテューンメント2）なら、仮の矢（通常の矢）を生成します
        if (ammoStack.m_41619_()) {
            ammoStack = new ItemStack(Items.f_42412_);
        }

        // 矢の作成とカスタムデータの付与
        ArrowItem arrowItem = (ammoStack.m_41720_() instanceof ArrowItem) ? ((ArrowItem) ammoStack.m_41720_()) : (ArrowItem) Items.f_42412_;
        // ammoStack may be the plain arrow made above, so the arrow entity is always built from a
        // real stack.
        AbstractArrow arrow = arrowItem.m_6394_(level, ammoStack, player);
        // Both tags go into the arrow's own persistent data, so the bow's origin and visual
        // profile travel with the entity.
        arrow.getPersistentData().m_128379_("mymod:from_superlight_bow", true);
        arrow.getPersistentData().m_128405_("mymod:superlight_appearance_profile", SuperlightAppearanceResolver.visualProfile(stack));
        // Speed is power × 3.0 × the attunement multiplier. For example, power 1.0 with
        // attunements 2 and 4 gives 1.0 × 3.0 × 1.5 = 4.5. Inaccuracy is 1.0.
        arrow.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0f, power * 3.0f * projectileSpeedMultiplier(player), 1.0f);

        // 矢を消費しない場合は、拾っても矢が増えないようにします
        if (!consumeArrow) {
            arrow.f_36705_ = AbstractArrow.Pickup.CREATIVE_ONLY;
        }

        // The bow takes 1 damage before the arrow is added to the level, on every shot that gets
        // this far.
        stack.m_41622_(1, player, p -> p.m_21190_(p.m_7655_()));
        level.m_7967_(arrow);

        if (consumeArrow) {
            // consumeArrow が true の場合は実体の矢（ammoStack）からアイテムを1つ消費します。
            ammoStack.m_41774_(1);

            // 矢が消費されて0になった場合、インベントリから本体を削除します
            if (ammoStack.m_41619_()) {
                player.m_150109_().m_36057_(ammoStack);
            }
        }
    }

    /**
     * Damage comes from SuperlightBowHandler.superlightDamage and is doubled on full charge, so 10
     * becomes 20. The visual effect is sent before the chain attack starts. Attunement 1 is passed
     * into performChainAttack.
     */
    private void handleSuperlightShot(ItemStack stack, Level level, Player player, LivingEntity target, boolean isFullyCharged) {
        float damage = SuperlightBowHandler.superlightDamage(player, stack);

        if (isFullyCharged) {
            damage *= 2.0f;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            SuperlightBowHandler.sendShotEffect(serverPlayer, target, isFullyCharged, SuperlightAppearanceResolver.visualProfile(stack));
        }

        SuperlightBowHandler.performChainAttack(player, target, damage, stack, hasAttunement(player, 1));

        level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0F, 1.5F);
        stack.m_41622_(1, player, p -> p.m_21190_(player.m_7655_()));

        // 矢の消費処理 (クリエイティブ, 無限エンチャント, attunement2 の場合は消費しない)
        if (!player.m_150110_().f_35937_ && !hasAttunement(player, 2) && stack.getEnchantmentLevel(Enchantments.f_44952_) == 0) {
            ItemStack ammo = player.m_6298_(stack);
            if (!ammo.m_41619_()) ammo.m_41774_(1);
        }
    }

    /**
     * The player moves to landingPoint(destination) and gets a 10-tick effect at amplifier 5. Then
     * every harmable entity near the mark takes the impact, the mark is cleared, and the
     * attunements and effects are triggered.
     */
    private void handleTeleport(Level level, Player player, ItemStack stack, Vec3 destination) {
        if (!level.f_46443_) {
            Vec3 teleportStart = player.m_20182_();
            int appearanceProfile = SuperlightAppearanceResolver.visualProfile(stack);
            Vec3 landingPos = landingPoint(destination);
            player.m_6021_(landingPos.f_82479_, landingPos.f_82480_, landingPos.f_82481_);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 10, 5, false, false));

            // 着弾点を中心に、各方向4ブロックの範囲を対象にします
            AABB aoe = new AABB(destination, destination).m_82400_(4.0D);
            if (player instanceof ServerPlayer serverPlayer) {
                TrainingGroundManager.recordCast(serverPlayer, "superlight.teleport_impact");
                List<LivingEntity> targets = level.m_6443_(LivingEntity.class, aoe,
                        candidate -> CombatTargetingService.canHarm(serverPlayer, candidate));
                for (LivingEntity living : targets) {
                    // A target is skipped when the sanctuary rule refuses it or when
                    // UnifiedDamageService.deal reports failure. A skipped target gets no slow, no
                    // attunement-1 effect and no knockback.
                    if (!DoriaSanctuaryRules.checkEntityFromPosition(serverPlayer, serverPlayer.m_284548_(), landingPos, living).allowed()) {
                        continue;
                    }
                    if (!UnifiedDamageService.deal(serverPlayer, living, UnifiedDamageService.ownedMagic(serverPlayer), 4.0f, "superlight.teleport_impact", false)) {
                        continue;
                    }
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
                    if (hasAttunement(player, 1) && living instanceof Enemy) {
                        living.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0));
                    }
                    // Knockback strength is 0.8. The direction arguments are the player's x and z
                    // minus the target's.
                    living.m_147240_(0.8F, player.m_20185_() - living.m_20185_(), player.m_20189_() - living.m_20189_());
                }
            } else {
                // A player on the server that is not a ServerPlayer ends here, so for it the mark
                // is not cleared and no sound plays.
                return;
            }

            SuperlightBowHandler.clearMark(player, 1);

            if (player instanceof ServerPlayer) {
                // teleportStart was captured before the move, so the attunements and the effect
                // packet get both ends of the jump.
                SuperlightBowHandler.activateTeleportAttunements(serverPlayer, stack, teleportStart);
                SuperlightBowHandler.sendTeleportEffect(serverPlayer, teleportStart, serverPlayer.m_20182_(),
                        appearanceProfile, 0);
            }
        }
        // The sound plays at the mark itself, not at the centred landing position.
        level.m_6263_(null, destination.f_82479_, destination.f_82480_, destination.f_82481_, SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0f, 1.2f);
    }

    /**
     * Takes the block that holds the mark, centres x and z, and lifts y by 0.1. For example, (3.7,
     * 64.2, -2.3) lies in block (3, 64, -3) and lands at (3.5, 64.1, -2.5).
     */
    public static Vec3 landingPoint(Vec3 mark) {
        BlockPos block = BlockPos.m_274446_(mark);
        return new Vec3(block.m_123341_() + 0.5D, block.m_123342_() + 0.1D, block.m_123343_() + 0.5D);
    }

    /**
     * Overwrites any earlier mark. The flag is set together with the coordinates because m_5551_
     * reads the coordinates only when the flag is true.
     */
    public static void setCanTeleport(Player player, Vec3 pos) {
        CompoundTag playerData = player.getPersistentData();
        playerData.m_128379_(CAN_TELEPORT_KEY, true);
        playerData.m_128347_(TELEPORT_POS_X_KEY, pos.f_82479_);
        playerData.m_128347_(TELEPORT_POS_Y_KEY, pos.f_82480_);
        playerData.m_128347_(TELEPORT_POS_Z_KEY, pos.f_82481_);
    }

    public static void clearTeleportData(Player player) {
        CompoundTag playerData = player.getPersistentData();
        playerData.m_128473_(CAN_TELEPORT_KEY);
        playerData.m_128473_(TELEPORT_POS_X_KEY);
        playerData.m_128473_(TELEPORT_POS_Y_KEY);
        playerData.m_128473_(TELEPORT_POS_Z_KEY);
    }

    public static boolean hasAttunement(Player player, int tier) {
        return ConceptDeconstructionService.active(player, CONCEPT_ENTRY_ID, tier);
    }

    /**
     * Returns 1.0, 1.25 with one of tiers 2 or 4, or 1.5 with both.
     */
    public static float projectileSpeedMultiplier(Player player) {
        float multiplier = 1.0F;
        if (hasAttunement(player, 2)) multiplier += 0.25F;
        if (hasAttunement(player, 4)) multiplier += 0.25F;
        return multiplier;
    }

    public static void refreshAttunement(ServerPlayer player) {
        SuperlightBowHandler.refreshAttunement(player);
    }
}
