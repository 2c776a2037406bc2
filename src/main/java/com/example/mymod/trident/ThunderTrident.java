package com.example.mymod.trident;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.MyMod;
import com.example.mymod.client.ClientTooltipContext;
import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.client.MyModClient;
import com.example.mymod.trident.client.JudgmentLayer;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/** Legendary thunder trident. A charged release throws a ThunderTridentEntity; a full charge by a wielder
 *  who bears the Father's right, with eyes above the height gate, starts the Grand Judgment instead. */
public class ThunderTrident extends TridentItem {
	private static final Logger LOGGER = LogUtils.getLogger();
	/** Grand Judgment altitude gate (eye height). */
	static final double GRAND_JUDGMENT_MIN_HEIGHT = 200.0;
	private static final double GRAND_JUDGMENT_TARGET_RANGE = 1024.0;
	/** How far the cast origin is pulled back behind the player. */
	private static final double GRAND_JUDGMENT_APPROACH_DISTANCE = 96.0;
	/** Cap on the horizontal part of that pullback. */
	private static final double GRAND_JUDGMENT_MAX_HORIZONTAL_APPROACH = 64.0;

	public ThunderTrident(Item.Properties properties) {
		super(properties);
	}

	@Override
	public void m_6883_(ItemStack itemStack, Level level, Entity entity, int slot, boolean selected) {
		super.m_6883_(itemStack, level, entity, slot, selected);
		// Only written when missing, so the tag is not rewritten on every inventory tick.
		if (!itemStack.m_41782_() || !itemStack.m_41783_().m_128441_("Unique")) {
			itemStack.m_41784_().m_128359_("Unique", "thunder_trident");
		}
	}

	/** Server-only charge starts (keyed by player UUID → {@link System#nanoTime()}); the charge is
	 *  measured in real elapsed time rather than off the use tick. */
	private static final Map<UUID, Long> CHARGE_STARTED = new HashMap<>();

	/** Server-only post-throw cooldown ends (UUID → {@link System#nanoTime()}), checked on server
	 *  player ticks. */
	private static final Map<UUID, Long> COOLDOWN_ENDS = new HashMap<>();

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack itemStack = player.m_21120_(hand);
		player.m_6672_(hand);
		// The start is only stamped on the server; the client falls back to counting use ticks.
		if (!level.f_46443_) CHARGE_STARTED.put(player.m_20148_(), System.nanoTime());
		return InteractionResultHolder.m_19096_(itemStack);
	}

	/**
	 * Converts real elapsed time to ticks at 50 ms each, so 3 s held gives 60. The result is never
	 * below the use-tick count and never above it plus 200. The entry is removed on every call, so
	 * a start cannot carry into a later release.
	 */
	private static int chargeTicks(Player player, int fallback) {
		Long start = CHARGE_STARTED.remove(player.m_20148_());
		return start == null || player.m_9236_().f_46443_
				? fallback
				: (int) Math.max(fallback,
						Math.min((System.nanoTime() - start) / 50_000_000L, fallback + 200L));
	}

	// Real-time post-throw cooldown: once the stamped end has passed, a server player tick clears
	// the vanilla item cooldown.
	@Mod.EventBusSubscriber(modid = "fantasyweapons")
	public static final class RealTime {
		private RealTime() {}

		@SubscribeEvent
		public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
			if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) return;
			// Lets the common case leave without a map lookup per player per tick.
			if (COOLDOWN_ENDS.isEmpty()) return; // nothing pending — skip the per-tick work
			Player player = event.player;
			Long end = COOLDOWN_ENDS.get(player.m_20148_());
			// The entry stays until its end time has passed.
			if (end == null || System.nanoTime() < end) return;
			COOLDOWN_ENDS.remove(player.m_20148_());
			var spearItem = MyMod.THUNDER_TRIDENT.get();
			// The vanilla cooldown is only removed if it is still running.
			if (player.m_36335_().m_41519_(spearItem)) player.m_36335_().m_41527_(spearItem);
		}

		@SubscribeEvent
		public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
			// Drops both entries so departed players are not kept in the maps.
			CHARGE_STARTED.remove(event.getEntity().m_20148_());
			COOLDOWN_ENDS.remove(event.getEntity().m_20148_());
		}
	}

	/** Player bears the Father's right: godified ({@link GodformHandler}) or wearing the
	 *  Azure Command Chestplate. */
	static boolean bearsTheFathersRight(Player player) {
		return GodformHandler.isGodified(player)
				|| player.m_6844_(EquipmentSlot.CHEST).m_150930_(MyMod.AZURE_COMMAND_CHESTPLATE.get());
	}

	@Override
	public UseAnim m_6164_(ItemStack itemStack) {
		return UseAnim.CUSTOM;
	}

	@Override
	public void initializeClient(Consumer<IClientItemExtensions> consumer) {
		consumer.accept(new IClientItemExtensions() {
			@Override
			public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
				return JudgmentLayer.armPose(entity, hand);
			}
		});
	}

	@Override
	public int m_8105_(ItemStack itemStack) {
		// With 72000 as the use duration, 72000 - timeLeft is the number of ticks the item was
		// held.
		return 72000;
	}

	@Override
	public void m_5551_(ItemStack itemStack, Level level, LivingEntity livingEntity, int timeLeft) {
		if (!(livingEntity instanceof Player player)) return;
		int held = chargeTicks(player, m_8105_(itemStack) - timeLeft);
		// A godified wielder needs 40 ticks (2 s); anyone else needs 100 (5 s).
		int threshold = GodformHandler.isGodified(player) ? 40 : 100;
		boolean enhanced = held >= threshold;
		if (!level.f_46443_) {
			Vec3 dir = player.m_20154_().m_82541_();
			// A full charge by anyone without the Father's right stays a thunder throw, flagged Enhanced.
			boolean grandJudgment = enhanced
					&& bearsTheFathersRight(player)
					&& player.m_20188_() > GRAND_JUDGMENT_MIN_HEIGHT;
			Vec3 approach = Vec3.f_82478_, target = Vec3.f_82478_;
			double deepest = 0;
			if (grandJudgment) {
				target = findGrandJudgmentAimPoint(level, player, dir);
				approach = findGrandJudgmentOrigin(level, player, dir);
				// The distance from the pulled-back origin to the eyes, plus the full 1024 aim
				// range.
				deepest = approach.m_82554_(player.m_146892_()) + GRAND_JUDGMENT_TARGET_RANGE;
			}
			ThunderTridentEntity spear = null;
			if (!grandJudgment) {
				spear = new ThunderTridentEntity(level, player, itemStack, enhanced);
				// 出生在玩家双眼位置，并对 Y 轴下移 0.1 米
				spear.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
				spear.getPersistentData().m_128379_("Enhanced", enhanced);

				if (!grandJudgment) {
					// An enhanced throw flies at 5.0; an uncharged one at 0.2 barely leaves the
					// hand.
					float power = enhanced ? 5.0F : 0.2F;
					spear.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, power, 0.0F);
				}
				// On a failed spawn this returns before the sounds, bolt and cooldown, so the
				// throw costs nothing.
				if (!level.m_7967_(spear)) {
					LOGGER.error("Failed to spawn ThunderTridentEntity for {} at {}",
							player.m_36316_().getName(), spear.m_20182_());
					return;
				}
			}

			if (grandJudgment && player instanceof ServerPlayer serverPlayer) {
				GrandJudgmentManager.start(serverPlayer, itemStack.m_41777_(), approach, dir, target,
						deepest);
			}

			level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
					SoundEvents.f_12089_, player.m_5720_(), 1.0F, 1.0F);
			level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
					SoundEvents.f_12563_, player.m_5720_(), 1.0F, 1.0F);

			if (level instanceof ServerLevel serverLevel) {
				LightningBolt bolt = EntityType.f_20465_.m_20615_(serverLevel);
				if (bolt != null) {
					// The bolt lands 50 blocks above the player's feet.
					bolt.m_6027_(player.m_20185_(), player.m_20186_() + 50.0,
							player.m_20189_());
					serverLevel.m_7967_(bolt);
				}
			}

			// That is 300 ticks (15 s), or 100 ticks (5 s) when godified.
			int cd = 300;
			if (GodformHandler.isGodified(player)) cd -= 200;
			player.m_36335_().m_41524_(this, cd);
			// Real-time end of the same cooldown, cleared by RealTime on a server player tick.
			COOLDOWN_ENDS.put(player.m_20148_(), System.nanoTime() + cd * 50_000_000L);
		}
	}

	private static Vec3 findGrandJudgmentAimPoint(Level level, Player player, Vec3 looking) {
		Vec3 start = player.m_146892_();
		Vec3 fallback = start.m_82549_(looking.m_82490_(GRAND_JUDGMENT_TARGET_RANGE));
		Vec3 previous = start;
		// March outward in 16-block segments, giving up at the first unloaded chunk.
		for (double distance = 16; distance <= GRAND_JUDGMENT_TARGET_RANGE; distance += 16) {
			Vec3 next = start.m_82549_(looking.m_82490_(Math.min(distance, GRAND_JUDGMENT_TARGET_RANGE)));
			BlockPos pos = BlockPos.m_274446_(next);
			// Block coordinates shifted right by 4 give chunk coordinates. The check only runs on
			// a ServerLevel.
			if (level instanceof ServerLevel serverLevel
					&& !serverLevel.m_7726_().m_5563_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) {
				return fallback; // chunk not loaded
			}
			BlockHitResult hit = level.m_45547_(new ClipContext(previous, next,
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
			if (hit.m_6662_() != HitResult.Type.MISS) return hit.m_82450_();
			previous = next;
		}
		return fallback;
	}

	private static Vec3 findGrandJudgmentOrigin(Level level, Player player, Vec3 looking) {
		Vec3 eye = player.m_146892_();
		double horizontal = Math.sqrt(looking.f_82479_ * looking.f_82479_ + looking.f_82481_ * looking.f_82481_);
		double backDistance = GRAND_JUDGMENT_APPROACH_DISTANCE;
		// This caps the horizontal pullback at 64. Looking level (horizontal 1) pulls back 64;
		// looking 60° down (horizontal 0.5) would be 128 but stays at 96. Straight up or down
		// keeps 96.
		if (horizontal > 1.0E-6) backDistance = Math.min(backDistance,
				GRAND_JUDGMENT_MAX_HORIZONTAL_APPROACH / horizontal);
		Vec3 requested = eye.m_82546_(looking.m_82490_(backDistance));
		BlockHitResult hit = level.m_45547_(new ClipContext(eye, requested,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		if (hit.m_6662_() == HitResult.Type.MISS) return requested;
		// If terrain blocks the pullback, the origin sits 2 blocks in front of the hit toward the
		// player, not inside the block.
		return hit.m_82450_().m_82549_(looking.m_82490_(2.0));
	}

	@Override
	public Component m_7626_(ItemStack itemStack) {
		// Item name takes the animated colour from MyModClient.
		int color = MyModClient.getDynamicColor();
		return Component.m_237115_(m_5671_(itemStack))
				.m_130938_(style -> style.m_131148_(TextColor.m_131266_(color)));
	}

	/**
	 * Item tooltip: summary or detail lines via {@link LegendaryTooltip}. In detail, a viewer who is not
	 * godified sees a single lock line; a godified viewer sees the godform lines.
	 */
	@Override
	public void m_7373_(ItemStack itemStack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		super.m_7373_(itemStack, level, tooltip, flag);
		// Stops here when the summary lines were added instead of the detail.
		if (!LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.thunder_trident")) return;
		Player viewer = ClientTooltipContext.getPlayer();
		// Without a viewer the godform section is left out.
		if (viewer == null) return;
		tooltip.add(Component.m_237119_());
		if (!GodformHandler.isGodified(viewer)) {
			tooltip.add(Component.m_237115_("tooltip.fantasyweapons.godform_locked"));
			return;
		}
		LegendaryTooltip.lines(tooltip, "tooltip.fantasyweapons.thunder_trident.godform");
	}
}
