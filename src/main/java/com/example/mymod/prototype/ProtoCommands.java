/*
 * Registers the /fwproto test command tree, open only to sources passing m_6761_(2), and routes
 * each subcommand to the nearest prototype boss within 64 blocks of the player. spawn places a new
 * boss ahead of the player, cast and chain start arts aimed at whatever mark picks, ai toggles the
 * boss's own brain, and clear removes nearby bosses. Art names map through art, and unknown names
 * become NONE, which cast and chain reject. The usurper branch comes from UsurperCommands and
 * shares only the root literal and permission check.
 */
package com.example.mymod.prototype;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.prototype.usurper.UsurperCommands;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ProtoCommands {
	/**
	 * Offered as suggestions for every art argument; each name must match a case in art or it
	 * resolves to NONE.
	 */
	private static final List<String> ARTS = List.of("orbit", "cross", "suite", "throw", "charge", "stars", "blink");
	private ProtoCommands() {}

	@SubscribeEvent
	public static void onCommands(RegisterCommandsEvent event) {
		event.getDispatcher().register(Commands.m_82127_("fwproto")
				.requires(source -> source.m_6761_(2))
				.then(UsurperCommands.branch())
				.then(Commands.m_82127_("spawn").executes(ctx -> {
					ServerPlayer player = ctx.getSource().m_81375_();
					// Horizontal look direction made unit length; the boss appears 8 blocks ahead
					// of the player, and spawn lifts it one more block.
					Vec3 forward = player.m_20154_().m_82542_(1, 0, 1).m_82541_();
					spawn(player.m_284548_(), player.m_20182_().m_82549_(forward.m_82490_(8)));
					ctx.getSource().m_288197_(() -> Component.m_237113_("試作體已召喚"), false);
					return 1;
				}))
				.then(Commands.m_82127_("cast").then(Commands.m_82129_("art", StringArgumentType.word())
						.suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(ARTS, b)).executes(ctx -> {
					ServerPlayer player = ctx.getSource().m_81375_();
					ProtoArt art = art(StringArgumentType.getString(ctx, "art"));
					ProtoBossEntity boss = nearest(player.m_284548_(), player.m_20182_());
					// Fails with no message when no boss is near or the name is unknown.
					if (boss == null || art == ProtoArt.NONE) return 0;
					// The aim point is the nearest other living entity around the boss, falling
					// back to the player.
					boss.begin(art, mark(boss, player).m_20182_());
					return 1;
				})))
				.then(Commands.m_82127_("ai").then(Commands.m_82127_("on").executes(ctx -> ai(ctx.getSource().m_81375_(), true)))
						.then(Commands.m_82127_("off").executes(ctx -> ai(ctx.getSource().m_81375_(), false))))
				.then(Commands.m_82127_("chain")
						.then(Commands.m_82129_("first", StringArgumentType.word())
								.suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(ARTS, b))
								.then(Commands.m_82129_("second", StringArgumentType.word())
										.suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(ARTS, b))
										.executes(ctx -> chain(ctx.getSource().m_81375_(), List.of(
												art(StringArgumentType.getString(ctx, "first")),
												art(StringArgumentType.getString(ctx, "second")))))
										.then(Commands.m_82129_("third", StringArgumentType.word())
												.suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(ARTS, b))
												.executes(ctx -> chain(ctx.getSource().m_81375_(), List.of(
														art(StringArgumentType.getString(ctx, "first")),
														art(StringArgumentType.getString(ctx, "second")),
														art(StringArgumentType.getString(ctx, "third")))))))))
				.then(Commands.m_82127_("clear").executes(ctx -> {
					ServerPlayer player = ctx.getSource().m_81375_();
					// Removes every prototype boss within 96 blocks of the player's box, not only
					// the nearest.
					player.m_284548_().m_45976_(ProtoBossEntity.class, player.m_20191_().m_82400_(96)).forEach(entity -> entity.m_146870_());
					return 1;
				})));
	}

	private static int ai(ServerPlayer player, boolean enabled) {
		ProtoBossEntity boss = nearest(player.m_284548_(), player.m_20182_());
		if (boss == null) { player.m_213846_(Component.m_237113_("附近沒有試作體")); return 0; }
		boss.setAiEnabled(enabled);
		player.m_213846_(Component.m_237113_("最近的試作體 AI 已" + (enabled ? "開啟" : "關閉")));
		return 1;
	}

	private static int chain(ServerPlayer player, List<ProtoArt> arts) {
		ProtoBossEntity boss = nearest(player.m_284548_(), player.m_20182_());
		// Rejects the chain before touching the boss, so beginChain only sees lists that
		// ProtoChain.valid accepts.
		if (boss == null || !ProtoChain.valid(arts)) {
			player.m_213846_(Component.m_237113_("找不到試作體，或不是可銜接的二至三招路線"));
			return 0;
		}
		return boss.beginChain(arts, mark(boss, player)) ? 1 : 0;
	}

	public static ProtoArt art(String name) {
		// Matching is case-insensitive with Locale.ROOT so it does not depend on the server's
		// default locale.
		return switch (name.toLowerCase(Locale.ROOT)) {
			case "orbit" -> ProtoArt.ORBIT_REAP;
			case "cross" -> ProtoArt.RISING_CROSS;
			case "suite" -> ProtoArt.SUITE;
			case "throw" -> ProtoArt.THROW;
			case "charge" -> ProtoArt.CHARGE;
			case "stars" -> ProtoArt.STARS;
			case "blink" -> ProtoArt.BLINK;
			default -> ProtoArt.NONE;
		};
	}

	/** Spawns a prototype boss one block above the given position. */
	public static ProtoBossEntity spawn(ServerLevel level, Vec3 position) {
		ProtoBossEntity boss = ModEntityTypes.PROTO_BOSS.get().m_20615_(level);
		// Entity creation can return null, which callers see as a null boss.
		if (boss == null) return null;
		// Places the boss one block above the given point, facing yaw 0 and pitch 0.
		boss.m_7678_(position.f_82479_, position.f_82480_ + 1, position.f_82481_, 0, 0);
		level.m_7967_(boss);
		return boss;
	}
	private static ProtoBossEntity nearest(ServerLevel level, Vec3 pos) {
		// Searches a box 64 blocks out from the point and takes the boss with the smallest squared
		// distance.
		return level.m_45976_(ProtoBossEntity.class, new AABB(pos, pos).m_82400_(64)).stream()
				.min(Comparator.comparingDouble(boss -> boss.m_20182_().m_82557_(pos))).orElse(null);
	}
	public static LivingEntity mark(ProtoBossEntity boss, LivingEntity fallback) {
		// Picks the closest living entity within 16 blocks of the boss's box, skipping the boss,
		// other prototype bosses and armor stands; fallback is returned when none qualify.
		return boss.m_9236_().m_6443_(LivingEntity.class, boss.m_20191_().m_82400_(16),
						other -> other != boss && other.m_6084_() && !(other instanceof ProtoBossEntity)
								&& !(other instanceof ArmorStand))
				.stream().min(Comparator.comparingDouble(other -> other.m_20280_(boss))).orElse(fallback);
	}
}
