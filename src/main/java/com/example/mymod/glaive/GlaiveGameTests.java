/*
 * Forge game tests that drive the glaive's combat and appearance code on a live server, one tick
 * at a time. Most tests build a Fixture, which paves a stone floor and connects a survival player
 * through an embedded network channel. The Fixture gives that player the glaive in hotbar slot 0
 * and another item in slot 1, and spawns a training zombie 2.2 blocks ahead. Each test then
 * schedules inputs through press, lift or pressWholeChain, and schedules assertions for later
 * ticks. Damage is read as maximum minus current health, and look packets are decoded from the
 * drained channel of the owner or of an observing Peer.
 */
package com.example.mymod.glaive;

import com.example.mymod.MyMod;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionType;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.appearance.WeaponAppearanceRegistry;
import com.example.mymod.appearance.WeaponAppearanceService;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.CodexDiscoverySource;
import com.example.mymod.glaive.appearance.GlaiveAppearanceDefinition;
import com.example.mymod.glaive.appearance.GlaiveLook;
import com.example.mymod.playerdata.PersistedCooldowns;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.shield.KersainCooldowns;
import com.example.mymod.title.PlayerTitleRegistry;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * The template prefix is turned off, so each annotation's structure name is used exactly as
 * written. Most tests share the tick constants below. START is the tick on which the thrust is
 * pressed and FLICK the tick on which the lift is pressed. CONTACT and APEX follow from the lift's
 * first contact, so that rise can replay the climb on fixed ticks.
 */
@GameTestHolder("fantasyweapons")
@PrefixGameTestTemplate(false)
public final class GlaiveGameTests {
	/**
	 * Every training zombie starts with this value as both its maximum and its current health. A
	 * fresh zombie therefore reads as zero damage, and HEALTH minus current health is what it has
	 * taken.
	 */
	private static final float HEALTH = 100.0F;
	private static final int START = 12;
	private static final int IMPALED_AT = 19;
	private static final int FLICK = 23;
	/**
	 * The tick on which the lift's opening contact lands when the flick is pressed at FLICK. The
	 * climb replayed by rise begins two ticks after this.
	 */
	private static final int CONTACT = FLICK + GlaiveRules.Move.LIFT.contacts[0];
	/**
	 * Eleven ticks after CONTACT. rise moves the owner on ticks CONTACT + 2 through APEX and
	 * passes riseFraction the steps 1 to 10, so the climb is complete on this tick and the air
	 * chain is first pressed at APEX + 1.
	 */
	private static final int APEX = CONTACT + 1 + 10;
	/**
	 * Damage of one thrust plus one lift on the primary target. Tests that thrust and flick expect
	 * this total on the zombie from CONTACT + 1 on.
	 */
	private static final float TL = GlaiveRules.Move.THRUST.damage + GlaiveRules.Move.LIFT.damage;
	/**
	 * Expected total once the thrust, the lift and one hit each of A1, A2 and A3 have landed. The
	 * recall test checks it on its switch-out tick.
	 */
	private static final float TO_A3 = TL + GlaiveRules.Move.A1.damage + GlaiveRules.Move.A2.damage
			+ GlaiveRules.Move.A3.damage;
	/**
	 * Damage of the rest of the chain from A2 on, with a fixed count per move: three A3, four A4,
	 * two A5 and five A6. The attunement test multiplies this sum by 1.3 once the fifth attunement
	 * is on.
	 */
	private static final float AFTER_A1 = GlaiveRules.Move.A2.damage + 3.0F * GlaiveRules.Move.A3.damage
			+ 4.0F * GlaiveRules.Move.A4.damage + 2.0F * GlaiveRules.Move.A5.damage
			+ 5.0F * GlaiveRules.Move.A6.damage + GlaiveRules.Move.A7.damage;
	/**
	 * SKEWER2 and SKEWER3 are the per-victim thrust damage with two and three bodies on the shaft.
	 * Both equal the plain thrust damage, so the skewer tests expect no per-victim cut on the
	 * thrust itself.
	 */
	private static final float SKEWER2 = GlaiveRules.Move.THRUST.damage;
	private static final float SKEWER3 = GlaiveRules.Move.THRUST.damage;

	private GlaiveGameTests() {
	}

	/**
	 * Checks that GlaiveCombat.attack takes the glaive's attack from its own equipment and not
	 * from the live attribute. At that point the live attribute already carries the sword's +40
	 * and the three test modifiers.
	 */
	@GameTest(m_177046_ = "glaive_attunement", m_177043_ = "glaive_attack_attribute")
	public static void detachedAttackUsesTheAppliedEquipmentSnapshot(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper, 3);
		// The item in slot 1 gets a +40 main-hand modifier. With slot 1 selected, the player tick
		// applies it, so the live attribute rises clearly above the glaive's own value.
		fixture.player.m_150109_().m_8020_(1).m_41643_(Attributes.f_22281_,
				new AttributeModifier("Test sword", 40.0D, AttributeModifier.Operation.ADDITION), EquipmentSlot.MAINHAND);
		AttributeInstance attack = fixture.player.m_21051_(Attributes.f_22281_);
		// The three live modifiers cover every operation kind. 16.875 factors as 9 × 1.25 × 1.5,
		// so the expected value keeps the 0.25 base and 0.5 total multipliers but leaves out the
		// sword's 40.
		attack.m_22118_(new AttributeModifier("Test addition", 3.0D, AttributeModifier.Operation.ADDITION));
		attack.m_22118_(new AttributeModifier("Test base", 0.25D, AttributeModifier.Operation.MULTIPLY_BASE));
		attack.m_22118_(new AttributeModifier("Test total", 0.5D, AttributeModifier.Operation.MULTIPLY_TOTAL));
		fixture.player.m_150109_().f_35977_ = 1;
		helper.m_177127_(START, () -> {
			// One player tick applies the selected slot's equipment to the attribute map; the next
			// assertion confirms that the sword's modifier is now live.
			fixture.player.m_9240_();
			double equipped = 16.875D;
			helper.m_246336_(attack.m_22135_() > equipped, "the test sword has already been applied");
			helper.m_246336_(GlaiveCombat.attack(fixture.player, fixture.weapon) == equipped,
					"the detached glaive uses its own attack");
			// Slot 0 is selected again without another player tick, so the sword's modifier is
			// still in the live attribute. The glaive must still evaluate to 16.875, and the last
			// check shows that the evaluation left the live attribute untouched.
			fixture.player.m_150109_().f_35977_ = 0;
			helper.m_246336_(GlaiveCombat.attack(fixture.player, fixture.weapon) == equipped,
					"swapping before the equipment tick does not keep the sword modifier");
			helper.m_246336_(attack.m_22135_() > equipped,
					"evaluating the glaive does not mutate the live attribute");
			fixture.finish();
		});
	}

	/**
	 * Reforges all five appearance slots, then checks that the owner and a spectator receive the
	 * same packed look on visual, held, blade and impact packets. The look must also survive the
	 * tracking replay and a reset of the item tag. The whole sequence runs 64 ticks later than a
	 * plain lift.
	 */
	@GameTest(m_177046_ = "glaive_attunement", m_177043_ = "glaive_appearance_wire", m_177042_ = 240)
	public static void reforgedFamiliesReachBothPlayersAndStayOnTheDetachedBlade(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper, 3);
		int look = reforgeAllFiveSlots(fixture);
		Peer observer = Peer.connect(fixture.level, fixture.feet.m_82520_(0.0D, 0.0D, -3.0D), GameType.SPECTATOR);
		// Every scheduled step in this test is shifted by this many ticks, including the thrust
		// and flick pressed inside lift(offset).
		int offset = 64;
		// One tick before the shifted thrust, the owner is put back on its start point on the
		// ground.
		helper.m_177127_(START + offset - 1, () -> fixture.moveOwner(0.0D, 0.0D));
		fixture.lift(offset);
		int hang = APEX + offset + 1;
		// The flick checks run relative to hang + 100, which matches the hundred-tick timeout of
		// an unrecalled blade in the hanging-blade test.
		int flick = hang + 100;
		// Three ticks after the shifted contact, the lift's visual packet and held packet must
		// have reached both players with the reforged look.
		helper.m_177127_(CONTACT + offset + 3, () -> {
			assertSharedLook(fixture, observer, look,
					new LookSignal("visual", GlaiveRules.Move.LIFT.ordinal(), look),
					new LookSignal("held", 0, look));
			// Replaying start-tracking to the observer must resend the original lift visual as the
			// first signal and also a visual with move 104, all with the same look. The earlier
			// looks call drained the channel, so this list holds only the replay.
			GlaiveCombat.onStartTracking(new PlayerEvent.StartTracking(observer.player, fixture.player));
			List<LookSignal> replay = observer.looks(fixture.player.m_19879_());
			helper.m_246336_(
					replay.indexOf(new LookSignal("visual", GlaiveRules.Move.LIFT.ordinal(), look)) == 0
							&& replay.contains(new LookSignal("visual", 104, look)),
					"the tracking replay includes the original lift before its adjustment");
		});
		// Selecting slot 1 mid-hang switches away from the glaive and leaves its blade suspended.
		helper.m_177127_(hang, () -> fixture.player.m_150109_().f_35977_ = 1);
		helper.m_177127_(hang + 2, () -> {
			// Blade op 0 is the suspension signal that the switch must have sent to both players.
			LookSignal suspended = new LookSignal("blade", 0, look);
			assertSharedLook(fixture, observer, look, suspended);
			// Copies a default preview's tag onto the glaive, so its packed look now reads 0. The
			// replay that follows must still carry the look captured when the blade was hung.
			fixture.weapon.m_41751_(GlaiveAppearanceDefinition.stack(0).m_41783_().m_6426_());
			helper.m_246336_(fixture.player.m_21205_().m_150930_(Items.f_42420_)
					&& GlaiveLook.pack(fixture.weapon) == 0, "the detached original glaive's current item data is now different");
			GlaiveCombat.onStartTracking(new PlayerEvent.StartTracking(observer.player, fixture.player));
			List<LookSignal> replay = observer.looks(fixture.player.m_19879_());
			helper.m_246336_(replay.contains(suspended)
					&& replay.contains(new LookSignal("held", 0, look)),
					"the tracking replay carries the stored blade and suspension looks after switching away");
		});
		// Five ticks into the hang the owner is put back on the ground while the blade still
		// hangs.
		helper.m_177127_(hang + 5, () -> fixture.moveOwner(0.0D, 0.0D));
		// By 16 ticks after the timeout, the blade's op 2 signal and an impact with move 101 must
		// have carried the stored look to both players.
		helper.m_177127_(flick + 16, () -> {
			assertSharedLook(fixture, observer, look,
					new LookSignal("blade", 2, look),
					new LookSignal("impact", 101, look));
			observer.close();
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "glaive_attunement", m_177043_ = "glaive_appearance_command", m_177042_ = 150)
	public static void fallImpactAndCommandReuseTheLookFromTheStartOfTheCast(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper, 3);
		// The parsed keys name one family per slot, in slot order. The check below confirms that
		// the preview stack packs back to the same value with every slot unlocked.
		int look = GlaiveLook.parseKeys("tide,grove,sky,dragon_blood,sky");
		ItemStack stack = GlaiveAppearanceDefinition.stack(look);
		WeaponAppearanceDefinition definition = WeaponAppearanceRegistry
				.get("fantasyweapons:unfalling_glaive").orElseThrow();
		helper.m_246336_(GlaiveLook.pack(stack) == look
						&& WeaponAppearanceData.read(stack, definition).orElseThrow().allSlotsUnlocked(),
				"the preview stack contains all five requested families");
		fixture.weapon.m_41751_(stack.m_41783_().m_6426_());
		// attune(6) enables only the sixth attunement and turns levels 1 to 5 off.
		fixture.attune(6);
		Peer observer = Peer.connect(fixture.level, fixture.feet.m_82520_(0.0D, 0.0D, -3.0D), GameType.SPECTATOR);
		int offset = 64;
		helper.m_177127_(START + offset - 1, () -> fixture.moveOwner(0.0D, 0.0D));
		fixture.lift(offset);
		int fall = APEX + offset + 1;
		// Key 1 pressed in the air at the apex starts the fall.
		fixture.press(fall, 1);
		// One tick after the press the tag is reset to look 0. Any later packet that read the
		// current item would then carry 0 and fail assertSharedLook's only-this-look check.
		helper.m_177127_(fall + 1, () -> fixture.weapon.m_41751_(
				GlaiveAppearanceDefinition.stack(0).m_41783_().m_6426_()));
		// fallContact(7.0) is the number of ticks until contact from the seven-block height that
		// the lift climbed; two extra ticks let the impact and command packets arrive. The impact
		// is expected with result 1, the value that the long-hang test's message calls a ground
		// impact.
		helper.m_177127_(fall + GlaiveRules.fallContact(7.0D) + 2, () -> {
			assertSharedLook(fixture, observer, look,
					new LookSignal("visual", GlaiveRules.Move.FALL.ordinal(), look),
					new LookSignal("impact", GlaiveRules.Move.FALL.ordinal(), look, 1),
					new LookSignal("command", 0, look));
			observer.close();
			fixture.finish();
		});
	}

	/**
	 * Prepares a fully unlocked glaive with every slot on option 0 and reforges it through
	 * WeaponAppearanceService. It checks each slot's family against the index of its chosen
	 * option, then returns the packed look of the result.
	 */
	private static int reforgeAllFiveSlots(Fixture fixture) {
		String id = "fantasyweapons:unfalling_glaive";
		WeaponAppearanceDefinition definition = WeaponAppearanceRegistry.get(id).orElseThrow();
		// A glaive with no appearance data yet packs to 0.
		fixture.helper.m_246336_(GlaiveLook.pack(fixture.weapon) == 0, "an uninitialized glaive is dragon blood");

		RandomSource random = fixture.player.m_217043_();
		WeaponAppearanceData data = WeaponAppearanceData.create(definition, random);
		// Slot 4 gets option index 3 before the slots are unlocked, yet packing still gives 0, as
		// the message expects of the initial blade and locked slots.
		data.setOption(4, definition.slot(4).options().get(3));
		data.save(fixture.weapon);
		fixture.helper.m_246336_(GlaiveLook.pack(fixture.weapon) == 0,
				"the initial blade and the locked slots read as dragon blood");
		// unlockNext is repeated until every slot is open. The next loop then puts every slot on
		// option 0, so a family above 0 afterwards can only have come from the reforge.
		while (!data.allSlotsUnlocked()) {
			data.unlockNext(definition, random);
		}
		for (int slot = 0; slot < definition.slotCount(); slot++) {
			data.setOption(slot, definition.slot(slot).options().get(0));
		}
		data.save(fixture.weapon);
		// The codex in slot 2, the stone in slot 3 and an inventory discovery of this weapon are
		// all in place before the REFORGE action. The checks that follow require that the reforge
		// took effect.
		fixture.player.m_150109_().m_6836_(2, new ItemStack(MyMod.CODEX.get()));
		fixture.player.m_150109_().m_6836_(3, new ItemStack(MyMod.MYRIAD_STONE.get()));
		PlayerDataAccess.update(fixture.player, playerData -> playerData.addCodexDiscovery(new CodexDiscovery(
				id, 1L, "minecraft:overworld", "minecraft:plains",
				CodexDiscoverySource.INVENTORY, true)), false);
		// REFORGE is addressed by the data's instance id, with -1 as the request value.
		WeaponAppearanceService.handle(fixture.player, id, WeaponAppearanceService.Action.REFORGE,
				data.instanceId(), -1);
		WeaponAppearanceData reforged = WeaponAppearanceData.read(fixture.weapon, definition).orElseThrow();
		// For each slot, the reforged option id is resolved back to its index in that slot's
		// option list. The index must be above 0 and must equal GlaiveLook's family for the slot,
		// which ties family numbers to option order.
		for (int slot = 0; slot < definition.slotCount(); slot++) {
			int family = definition.slot(slot).options()
					.indexOf(definition.slot(slot).option(reforged.optionId(slot)).orElseThrow());
			fixture.helper.m_246336_(family > 0 && GlaiveLook.family(fixture.weapon, slot) == family,
					"reforged option resolves its family in slot " + slot);
		}
		int look = GlaiveLook.pack(fixture.weapon);
		// GlaiveLook.of reads the player's main hand, and its result must agree with packing the
		// stack directly.
		fixture.helper.m_246336_(GlaiveLook.of(fixture.player) == look,
				"the dedicated server can read the current main hand");
		return look;
	}

	/**
	 * Drains both players' channels. Each must have received every expected signal, and every
	 * decoded signal for the wielder, expected or not, must carry the same packed look. Because
	 * looks consumes the packets, a later call sees only what was sent after this one.
	 */
	private static void assertSharedLook(Fixture fixture, Peer observer, int look,
			LookSignal... expected) {
		List<LookSignal> owner = fixture.peer.looks(fixture.player.m_19879_());
		List<LookSignal> watcher = observer.looks(fixture.player.m_19879_());
		fixture.helper.m_246336_(owner.containsAll(List.of(expected))
				&& watcher.containsAll(List.of(expected)), "expected " + List.of(expected)
						+ ", received by owner " + owner + " and observer " + watcher);
		fixture.helper.m_246336_(owner.stream().allMatch(signal -> signal.look == look)
						&& watcher.stream().allMatch(signal -> signal.look == look),
				"the owner and observer received only the captured look");
	}

	/**
	 * Record equality compares all four fields. The three-argument constructor fixes impactResult
	 * at 0, so an impact with any other result has to be built with the four-argument form to
	 * match.
	 */
	private record LookSignal(String type, int phase, int look, int impactResult) {
		LookSignal(String type, int phase, int look) {
			this(type, phase, look, 0);
		}
	}

	@GameTest(m_177046_ = "empty3x3", m_177043_ = "appearance_developer", m_177042_ = 20)
	public static void developerLookCommandSetsSlotsDirectly(GameTestHelper helper) {
		// This test builds no Fixture, so it repeats the Fixture's system-property check itself.
		if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
			throw new IllegalStateException("Use the isolated runGameTestServer task");
		}
		ServerLevel level = helper.m_177100_();
		// The operator is a creative player with a random UUID. Its command source is raised to
		// permission level 4 with output suppressed, and the glaive must still pack to 0 after the
		// command.
		Peer operator = Peer.connect(level, helper.m_177227_(new Vec3(0.5D, 2.0D, 0.5D)),
				GameType.CREATIVE);
		operator.player.m_21008_(InteractionHand.MAIN_HAND,
				new ItemStack(MyMod.UNFALLING_GLAIVE.get()));
		level.m_7654_().m_129892_().m_230957_(
				operator.player.m_20203_().m_81325_(4).m_81324_(), "fwlook all sky");
		helper.m_246336_(GlaiveLook.pack(operator.player.m_21205_()) == 0,
				"an operator who is not the author cannot use /fwlook");

		// The author peer connects with PlayerTitleRegistry.authorId as its UUID, which is the
		// only thing that separates it from the operator. Its commands run at permission level 2.
		Peer author = Peer.connect(level, helper.m_177227_(new Vec3(1.5D, 2.0D, 1.5D)),
				GameType.CREATIVE, PlayerTitleRegistry.authorId());
		author.player.m_21008_(InteractionHand.MAIN_HAND,
				new ItemStack(MyMod.UNFALLING_GLAIVE.get()));
		Commands commands = level.m_7654_().m_129892_();
		CommandSourceStack source = author.player.m_20203_().m_81325_(2).m_81324_();
		// set picks a slot by name or by a 1-based number. Here trail resolves to index 1. Later,
		// set 4 grove changes index 3 to family 2 and leaves index 4 on the family 3 that all sky
		// put on every slot.
		commands.m_230957_(source, "fwlook set trail tide");
		helper.m_246336_(GlaiveLook.family(author.player.m_21205_(), 1) == 1,
				"the trail slot was set to 引潮 by its id");
		commands.m_230957_(source, "fwlook all sky");
		for (int slot = 0; slot < 5; slot++) {
			helper.m_246336_(GlaiveLook.family(author.player.m_21205_(), slot) == 3,
					"every slot is 懸天 (" + slot + ")");
		}
		commands.m_230957_(source, "fwlook set 4 grove");
		helper.m_246336_(GlaiveLook.family(author.player.m_21205_(), 3) == 2,
				"the fourth slot was set to 盤蒼 by its number");
		helper.m_246336_(GlaiveLook.family(author.player.m_21205_(), 4) == 3,
				"the other slots were left as they were");

		String id = "fantasyweapons:unfalling_glaive";
		WeaponAppearanceDefinition definition = WeaponAppearanceRegistry.get(id).orElseThrow();
		author.player.m_150109_().m_6836_(2, new ItemStack(MyMod.CODEX.get()));
		PlayerDataAccess.update(author.player, playerData -> playerData.addCodexDiscovery(new CodexDiscovery(
				id, 1L, "minecraft:overworld", "minecraft:plains",
				CodexDiscoverySource.INVENTORY, true)), false);
		// Each DEV_SET below names the instance id of the glaive in that player's own main hand.
		UUID authorId = WeaponAppearanceData.read(author.player.m_21205_(), definition)
				.orElseThrow().instanceId();
		// devPack(1, 2) requests family 2 in slot 1. The later devPack(255, 1) is followed by
		// checks that every slot became family 1.
		int request = WeaponAppearanceService.devPack(1, 2);
		operator.player.m_150109_().m_6836_(2, new ItemStack(MyMod.CODEX.get()));
		PlayerDataAccess.update(operator.player, playerData -> playerData.addCodexDiscovery(new CodexDiscovery(
				id, 1L, "minecraft:overworld", "minecraft:plains",
				CodexDiscoverySource.INVENTORY, true)), false);
		// The operator's glaive is a fresh preview stack with look 0. An accepted DEV_SET would
		// therefore show up as family 2 in slot 1.
		ItemStack secondGlaive = GlaiveAppearanceDefinition.stack(0);
		operator.player.m_21008_(InteractionHand.MAIN_HAND, secondGlaive);
		UUID operatorId = WeaponAppearanceData.read(secondGlaive, definition)
				.orElseThrow().instanceId();
		WeaponAppearanceService.handle(operator.player, id, WeaponAppearanceService.Action.DEV_SET,
				operatorId, request);
		helper.m_246336_(GlaiveLook.family(operator.player.m_21205_(), 1)
				== 0, "someone who is not the author cannot use the developer switch");
		// A DEV_UNLOCK with a wrong password must leave developer false, and the DEV_SET retried
		// after it must still be refused.
		WeaponAppearanceService.handle(operator.player, id,
				WeaponAppearanceService.Action.DEV_UNLOCK, operatorId, -1, "not the password");
		helper.m_246336_(!WeaponAppearanceService.developer(operator.player),
				"a wrong password does not make a developer");
		WeaponAppearanceService.handle(operator.player, id, WeaponAppearanceService.Action.DEV_SET,
				operatorId, request);
		helper.m_246336_(GlaiveLook.family(operator.player.m_21205_(), 1)
				== 0, "and the switch stays refused");
		// The operator is closed and leaves the player list before the author's requests are sent.
		operator.close();

		WeaponAppearanceService.handle(author.player, id, WeaponAppearanceService.Action.DEV_SET,
				authorId, request);
		helper.m_246336_(GlaiveLook.family(author.player.m_21205_(), 1)
				== 2, "an operator's click put 盤蒼 on the trail slot");
		WeaponAppearanceService.handle(author.player, id, WeaponAppearanceService.Action.DEV_SET,
				authorId, WeaponAppearanceService.devPack(255, 1));
		for (int slot = 0; slot < 5; slot++) {
			helper.m_246336_(GlaiveLook.family(author.player.m_21205_(), slot) == 1,
					"every slot is 引潮 (" + slot + ")");
		}
		author.close();
		// This test manages its own peers instead of using a Fixture, so it closes them and marks
		// success itself.
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 100)
	public static void liftTracksATargetAndItFallsAfterGrace(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper);
		fixture.lift();
		Peer observer = Peer.connect(fixture.level, fixture.feet.m_82520_(0.0D, 0.0D, -3.0D),
				GameType.SPECTATOR);
		List<Long> movementTicks = new ArrayList<>();
		// One-element arrays let the scheduled lambdas update counters that Java requires to be
		// effectively final.
		int[] zeroVelocityPackets = { 0 };
		for (int tick = CONTACT; tick <= CONTACT + 20; tick++) {
			helper.m_177127_(tick, () -> {
				boolean targetMoved = false;
				Object packet;
				// Reads the channel directly rather than through looks, and drains every outbound
				// packet each tick. A relative move or a teleport that resolves to the target
				// marks the tick. A motion packet for the target with all three components 0
				// counts as an explicit stop.
				while ((packet = observer.channel.readOutbound()) != null) {
					if ((packet instanceof ClientboundMoveEntityPacket move
							&& move.m_132519_(fixture.level) == fixture.target)
							|| (packet instanceof ClientboundTeleportEntityPacket teleport
									&& teleport.m_133545_() == fixture.target.m_19879_())) {
						targetMoved = true;
					}
					if (packet instanceof ClientboundSetEntityMotionPacket motion
							&& motion.m_133192_() == fixture.target.m_19879_()
							&& motion.m_133195_() == 0
							&& motion.m_133196_() == 0
							&& motion.m_133197_() == 0) {
						zeroVelocityPackets[0]++;
					}
				}
				if (targetMoved) {
					movementTicks.add(helper.m_177436_());
				}
			});
		}
		int[] before = { 0 };
		// aiTicks is sampled one tick after contact. TestZombie counts its AI steps, so an
		// unchanged count at CONTACT + 22 means the server skipped them while the zombie was held.
		helper.m_177127_(CONTACT + 1, () -> before[0] = fixture.target.aiTicks);
		helper.m_177127_(CONTACT + 22, () -> {
			helper.m_246336_(GlaiveSuspension.isHeld(fixture.target), "the zombie is still held");
			helper.m_246336_(fixture.target.m_20186_() > fixture.feet.f_82480_ + 3.0D,
					"the zombie is suspended above the ground");
			helper.m_246336_(fixture.target.aiTicks == before[0], "server AI is paused while held");
			// Counts neighbouring recorded ticks that differ by exactly 1; for ticks 30, 31, 32
			// and 35 the count is 2. The test needs at least five such pairs plus at least one
			// zero-motion packet.
			long adjacentPackets = 0;
			for (int i = 1; i < movementTicks.size(); i++) {
				if (movementTicks.get(i) - movementTicks.get(i - 1) == 1L) {
					adjacentPackets++;
				}
			}
			// Logs the zombie type's update interval next to the recorded ticks; only the
			// assertion below decides the result.
			LogUtils.getLogger().info("GLAIVE_TRACKING zombieInterval={} positionTicks={} adjacentIntervals={} zeroVelocityPackets={}",
					Integer.valueOf(EntityType.f_20501_.m_20682_()), movementTicks,
					Long.valueOf(adjacentPackets), Integer.valueOf(zeroVelocityPackets[0]));
			helper.m_246336_(adjacentPackets >= 5L && zeroVelocityPackets[0] > 0,
					"the actual observer received consecutive movement packets and an explicit zero velocity");
		});
		// The hold must still be active on tick CONTACT + 49 and gone by CONTACT + 64, which
		// leaves fourteen ticks for the zombie to drop below three blocks.
		helper.m_177127_(CONTACT + 50 - 1, () -> helper.m_246336_(
				GlaiveSuspension.isHeld(fixture.target), "held until its deadline"));
		helper.m_177127_(CONTACT + 50 + 14, () -> {
			helper.m_246336_(!GlaiveSuspension.isHeld(fixture.target), "the suspension expired");
			helper.m_246336_(fixture.target.m_20186_() < fixture.feet.f_82480_ + 3.0D,
					"gravity resumed and the zombie fell");
			helper.m_246336_(fixture.target.aiTicks > before[0], "its server AI resumed");
			observer.close();
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 70)
	public static void lowCeilingLiftDealsItsHitWithoutSuspendingAnyone(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper);
		for (int z = 0; z <= 5; z++) {
			helper.m_177245_(new BlockPos(1, 14, z), Blocks.f_50069_);
		}
		fixture.thrustAndFlick();
		helper.m_177127_(APEX + 1, () -> {
			fixture.assertDamage(TL);
			helper.m_246336_(!GlaiveSuspension.isHeld(fixture.target),
					"the roof prevented the target from being held");
			helper.m_246336_(!fixture.player.m_20068_(), "no air session under the low roof");
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "glaive_attunement", m_177043_ = "glaive_interrupted_contact")
	public static void interruptedFlickDoesNotCreateAnOrphanedHold(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper, 3);
		fixture.thrustAndFlick();
		helper.m_177127_(CONTACT, () -> fixture.target.afterHurt = () ->
				GlaiveCombat.interruptMotion(fixture.player));
		helper.m_177127_(CONTACT + 2, () -> {
			fixture.assertDamage(TL);
			helper.m_246336_(!GlaiveSuspension.isHeld(fixture.target),
					"the interrupted flick left no suspended target");
			helper.m_246336_(!fixture.player.m_20068_(), "the wielder was released as well");
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 170)
	public static void fullAirChainDealsItsWholeToOneZombie(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper);
		fixture.lift();
		int last = fixture.pressWholeChain(APEX + 1);
		float beforeFall = 42.0F - GlaiveRules.Move.FALL.damage;
		helper.m_177127_(last, () -> fixture.assertDamage(beforeFall));
		// The dive takes last + 4 + diveTicks(7.0) ticks. One extra tick lets the landing resolve
		// before both bodies are checked at ground level.
		helper.m_177127_(last + 4 + GlaiveRules.diveTicks(7.0D) + 1, () -> {
			fixture.assertDamage(42.0F);
			helper.m_246336_(Math.abs(fixture.player.m_20186_() - fixture.feet.f_82480_) < 0.002,
					"the server resolved the owner's ground contact");
			helper.m_246336_(!GlaiveSuspension.isHeld(fixture.target), "the slam released the zombie");
			helper.m_246336_(!fixture.player.m_20068_(),
					"the slam released the wielder's gravity hold");
			helper.m_246336_(Math.abs(fixture.target.m_20186_() - fixture.feet.f_82480_) < 0.02,
					"the zombie reached the locked ground");
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 70)
	public static void theAirComboGuardsTheWielder(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper);
		TestZombie bystander = fixture.spawnZombie(fixture.feet.m_82520_(2.5D, 0.0D, -3.5D));
		float[] groundHit = { 0.0F };
		helper.m_177127_(8L, () -> {
			// A freshly joined player still has its spawn invulnerability; clear it so the ground hit lands.
			try {
				Field grace = ServerPlayer.class.getDeclaredField("f_8921_");
				grace.setAccessible(true);
				grace.setInt(fixture.player, 0);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			// Each measured hit resets the timer field to 0 first and reads health before and
			// after the hurt call, so the difference is that one hit alone.
			float before = fixture.player.m_21223_();
			fixture.player.f_19802_ = 0;
			fixture.player.m_6469_(struck(fixture.player, bystander), 4.0F);
			groundHit[0] = before - fixture.player.m_21223_();
			// Health is restored to the maximum so that the apex measurements start from full
			// health.
			fixture.player.m_21153_(fixture.player.m_21233_());
			helper.m_246336_(groundHit[0] > 0.0F, "the ground hit landed in full");
		});
		fixture.lift();
		helper.m_177127_(APEX + 1, () -> {
			helper.m_246336_(GlaiveSuspension.isHeld(fixture.target), "the zombie is held up there");
			float before = fixture.player.m_21223_();
			fixture.player.f_19802_ = 0;
			fixture.player.m_6469_(struck(fixture.player, fixture.target), 4.0F);
			float alliedHit = before - fixture.player.m_21223_();
			float before2 = fixture.player.m_21223_();
			fixture.player.f_19802_ = 0;
			fixture.player.m_6469_(struck(fixture.player, bystander), 4.0F);
			float otherHit = before2 - fixture.player.m_21223_();
			// With a 4.0 ground hit, the expected values are 1.0 for the held zombie and 2.4 for
			// the bystander, each within 0.01.
			helper.m_246336_(Math.abs(alliedHit - groundHit[0] * 0.25F) < 0.01,
					"a held one's blow: " + alliedHit + " of " + groundHit[0]);
			helper.m_246336_(Math.abs(otherHit - groundHit[0] * 0.6F) < 0.01,
					"anyone else's: " + otherHit + " of " + groundHit[0]);
			// The bystander is discarded here because finish removes only the fixture's own
			// target.
			bystander.m_146870_();
			fixture.finish();
		});
	}

	/** A mob's blow that does not scale with difficulty. */
	private static DamageSource struck(ServerPlayer player, LivingEntity zombie) {
		// Looks up the damage type in the level's registry and attributes it to the given zombie,
		// so the hit counts as coming from that mob.
		return new DamageSource(player.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
				.m_246971_(DamageTypes.f_268566_), zombie) {
			@Override
			public boolean m_7986_() {
				return false;
			}
		};
	}

	@GameTest(m_177046_ = "glaive_attunement", m_177043_ = "glaive_water", m_177042_ = 75)
	public static void diveStopsAtTheWaterBeforeItReachesTheFloor(GameTestHelper helper) {
		int basin = 3;
		Fixture fixture = new Fixture(helper, basin);
		fixture.lift();
		helper.m_177127_(APEX, () -> setDiveBasin(helper, basin, true));
		int dive = APEX + 1;
		fixture.press(dive, 1);
		// The impact is checked nine ticks after the dive press, four plus five, and must already
		// be in the owner's drained packets by then.
		int scheduledImpact = dive + 4 + 5;
		helper.m_177127_(scheduledImpact, () -> {
			try {
				helper.m_246336_(fixture.peer.looks(fixture.player.m_19879_()).contains(
						new LookSignal("impact", GlaiveRules.Move.FALL.ordinal(), 0, 2)),
						"the dive resolved as a water impact");
				helper.m_246336_(!fixture.player.m_20068_() && !GlaiveSuspension.isHeld(fixture.target),
						"the dive ended and released the hold");
				helper.m_246336_(fixture.player.m_20186_() > fixture.feet.f_82480_ + 2.6D
								&& fixture.player.m_20186_() <= fixture.feet.f_82480_ + 3.05D,
						"the owner stopped at the water surface above the rock floor");
			} finally {
				// The basin goes back to air even if an assertion throws.
				setDiveBasin(helper, basin, false);
			}
			fixture.finish();
		});
	}

	/**
	 * Covers x and z from offset - 1 to offset + 3 and y from 12 to 14. When filling, the outer
	 * ring becomes stone and the inside water; otherwise the whole box becomes air. With offset 3
	 * the walls stand at 2 and 6 and water fills 3 to 5, around the arena point at 4.5.
	 */
	private static void setDiveBasin(GameTestHelper helper, int offset, boolean water) {
		int min = offset - 1;
		int max = offset + 3;
		for (BlockPos pos : BlockPos.m_121940_(new BlockPos(min, 12, min), new BlockPos(max, 14, max))) {
			boolean wall = pos.m_123341_() == min || pos.m_123341_() == max
					|| pos.m_123343_() == min || pos.m_123343_() == max;
			helper.m_177245_(pos, water ? (wall ? Blocks.f_50069_ : Blocks.f_49990_) : Blocks.f_50016_);
		}
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 105)
	public static void switchingOutAndBackRecallsAndResumesTheInterruptedMove(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper);
		fixture.lift();
		int a1Start = APEX + 1;
		int a2Start = a1Start + GlaiveRules.Move.A1.chain;
		int a3Start = a2Start + GlaiveRules.Move.A2.chain;
		// switchOut falls one tick after A3's first contact, switchIn six ticks after that, and
		// a4Start five ticks after switchIn.
		int switchOut = a3Start + GlaiveRules.Move.A3.contacts[0] + 1;
		int switchIn = switchOut + 6;
		int a4Start = switchIn + 5;
		fixture.press(a1Start, 0);
		fixture.press(a2Start, 0);
		fixture.press(a3Start, 0);
		helper.m_177127_(switchOut, () -> {
			fixture.assertDamage(TO_A3);
			fixture.player.m_150109_().f_35977_ = 1;
		});
		helper.m_177127_(switchOut + 1, () -> {
			helper.m_246336_(GlaiveCombat.hasHangingBlade(fixture.player), "the blade hung after the hotbar switch");
			helper.m_246336_(!fixture.player.m_20068_(), "the wielder is no longer held");
			helper.m_246336_(GlaiveSuspension.isHeld(fixture.target), "the blade kept the target held");
			// Two direct 1.0 hits from the owner land while the blade hangs. The first must raise
			// the total by 1.3 and the second by exactly 1.0.
			fixture.target.f_19802_ = 0;
			fixture.target.m_6469_(fixture.player.m_269291_().m_269075_(fixture.player), 1.0F);
			fixture.assertDamage(TO_A3 + 1.3F);
			fixture.target.f_19802_ = 0;
			fixture.target.m_6469_(fixture.player.m_269291_().m_269075_(fixture.player), 1.0F);
			fixture.assertDamage(TO_A3 + 2.3F);
		});
		helper.m_177127_(switchIn, () -> {
			// The owner is placed 3.5 forward at height 7 before slot 0 is selected again, then
			// moved to 2.6 forward at a4Start. One tick later the recalled blade must have dealt
			// 2.0 and restored the wielder's hold.
			fixture.moveOwner(3.5D, 7.0D);
			fixture.player.m_150109_().f_35977_ = 0;
		});
		helper.m_177127_(a4Start, () -> fixture.moveOwner(2.6D, 7.0D));
		helper.m_177127_(a4Start + 1, () -> {
			helper.m_246336_(!GlaiveCombat.hasHangingBlade(fixture.player), "the blade returned");
			helper.m_246336_(fixture.player.m_20068_(), "recall reattached the wielder's air hold");
			fixture.assertDamage(TO_A3 + 2.3F + 2.0F);
			fixture.moveOwner(0.0D, 7.0D);
		});
		helper.m_177127_(a4Start + 5, () -> {
			// Within four more ticks, two more A3 hits land from the resumed move. The hotbar must
			// still hold the very same stack object.
			fixture.assertDamage(TO_A3 + 2.3F + 2.0F + 2.0F * GlaiveRules.Move.A3.damage);
			helper.m_246336_(fixture.player.m_21205_() == fixture.weapon,
					"the same item stayed in the owner's hotbar");
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 156)
	public static void hangingBladeDropsAndDamagesTheGroundWhenUnrecalled(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper);
		fixture.lift();
		int switchOut = APEX + 1;
		int timeout = switchOut + 100;
		helper.m_177127_(switchOut, () -> fixture.player.m_150109_().f_35977_ = 1);
		TestZombie[] aerial = new TestZombie[1];
		helper.m_177127_(timeout - 1, () -> {
			helper.m_246336_(GlaiveSuspension.isHeld(fixture.target),
					"the zombie stayed suspended beyond its normal grace");
			helper.m_246336_(GlaiveCombat.hasHangingBlade(fixture.player),
					"the blade still hung one tick before timeout");
			// This zombie is spawned only one tick before the drop, so its damage can only come
			// from the falling blade. It counts because TestZombie ignores every source not caused
			// by the owner.
			aerial[0] = fixture.spawnZombie(fixture.feet.m_82520_(1.0D, 0.0D, 0.0D));
		});
		helper.m_177127_(timeout + 1, () -> {
			helper.m_246336_(!GlaiveCombat.hasHangingBlade(fixture.player),
					"the blade left suspension at timeout");
			helper.m_246336_(!GlaiveSuspension.isHeld(fixture.target),
					"the zombie was released when the blade dropped");
		});
		helper.m_177127_(timeout + 10, () -> {
			helper.m_246336_(HEALTH - aerial[0].m_21223_() == 3.0F,
					"the falling blade dealt its ground impact damage");
			// Reference equality on slot 0 shows that the same stack object stayed in the
			// inventory the whole time.
			helper.m_246336_(fixture.player.m_150109_().m_8020_(0) == fixture.weapon,
					"the blade never left the player's inventory");
			aerial[0].m_146870_();
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "glaive_attunement", m_177043_ = "glaive_hotbar_release",
			m_177042_ = 45)
	public static void movingTheHeldBladeOutOfTheHotbarClearsItsSuspension(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper, 3);
		fixture.lift();
		helper.m_177127_(APEX + 1, () -> {
			helper.m_246336_(fixture.player.m_20068_() && GlaiveSuspension.isHeld(fixture.target),
					"the lift reached its apex with both the owner and target held");
			fixture.player.m_150109_().f_35977_ = 1;
		});
		helper.m_177127_(APEX + 2, () -> {
			helper.m_246336_(fixture.peer.looks(fixture.player.m_19879_())
							.contains(new LookSignal("blade", 0, 0)),
					"the server put the switched blade into suspension");
			helper.m_246336_(GlaiveCombat.hasHangingBlade(fixture.player), "the blade hung first");
			// Slot 0 is emptied and the same stack is placed in slot 9, the first slot past the
			// hotbar's 0 to 8. One tick later the blade must be cancelled and the target released.
			fixture.player.m_150109_().m_6836_(0, ItemStack.f_41583_);
			fixture.player.m_150109_().m_6836_(9, fixture.weapon);
		});
		helper.m_177127_(APEX + 3, () -> {
			helper.m_246336_(!GlaiveCombat.hasHangingBlade(fixture.player),
					"moving out of the hotbar canceled the blade");
			helper.m_246336_(!GlaiveSuspension.isHeld(fixture.target),
					"the cancellation released the target");
			helper.m_246336_(fixture.player.m_150109_().m_8020_(9)
					== fixture.weapon, "the physical item was unaffected");
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 45)
	public static void riptideCanEnchantAndSoarSetsAPersistedCooldown(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper);
		GlaiveItem item = (GlaiveItem) fixture.weapon.m_41720_();
		// The item reports itself as enchantable and as not depletable. Four enchantments are
		// accepted at the table and one is refused.
		helper.m_246336_(item.m_8120_(fixture.weapon) && !item.m_41465_(),
				"the indestructible blade is enchantable");
		helper.m_246336_(item.canApplyAtEnchantingTable(fixture.weapon, Enchantments.f_44955_)
				&& item.canApplyAtEnchantingTable(fixture.weapon, Enchantments.f_44957_)
				&& item.canApplyAtEnchantingTable(fixture.weapon, Enchantments.f_44956_)
				&& item.canApplyAtEnchantingTable(fixture.weapon, Enchantments.f_44977_)
				&& !item.canApplyAtEnchantingTable(fixture.weapon, Enchantments.f_44958_),
				"the enchanting table's allowed set");
		fixture.weapon.m_41663_(Enchantments.f_44957_, 3);
		fixture.target.m_146870_();
		// Pitch -60 aims the press upward. The three-argument press does no dash replay.
		fixture.press(12, 1, -60.0F);
		helper.m_177127_(14L, () -> {
			String id = "fantasyweapons:unfalling_glaive_empty_lift";
			long deadline = PersistedCooldowns.deadline(fixture.player, id);
			long now = fixture.level.m_7654_().m_129783_().m_46467_();
			// The deadline is read two ticks after the press at tick 12, so the remaining time is
			// emptyLiftCooldown(3) minus 2.
			helper.m_246336_(deadline - now == GlaiveRules.emptyLiftCooldown(3) - 2L,
					"the upward thrust put the Riptide-adjusted deadline in PlayerData");
			helper.m_246336_(fixture.player.m_36335_().m_41519_(item), "the hotbar cooldown is visible");
			// Reducing by 0.5 must move the stored deadline to now + (remaining + 1) / 2. With 59
			// ticks left that gives now + 30, so the halved remainder rounds up.
			KersainCooldowns.collect(fixture.player).stream()
					.filter(entry -> entry.key().equals(id))
					.findFirst()
					.orElseThrow()
					.reduce(0.5D);
			helper.m_246336_(PersistedCooldowns.deadline(fixture.player, id)
					== now + (deadline - now + 1L) / 2L,
					"Kersain shortened the server deadline along with the item cooldown");
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 360)
	public static void dedicatedFloatingCheckAcceptsOnlyTheActiveHold(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper);
		helper.m_246336_(!fixture.level.m_7654_().m_129915_(),
				"the server has vanilla flight checks enabled");
		fixture.lift();
		int chainStart = APEX + 1;
		// Presses each chain blow, leaving the move's length plus 30 ticks before the next press.
		for (GlaiveRules.Move move : GlaiveRules.CHAIN) {
			if (move.chainBlow()) {
				fixture.press(chainStart, 0);
				chainStart += move.length + 30;
			}
		}
		// hangStart is fixed at APEX + 221; the message on that tick calls it the end of AIR_MAX.
		int hangStart = APEX + 220 + 1;
		int[] accepted = { 0 };
		long[] firstKick = { -1L };
		float[] airDamage = { 0.0F };
		for (int tick = APEX + 1; tick < hangStart + 85; tick++) {
			helper.m_177127_(tick, () -> {
				// Once the channel is closed nothing more is sent, so firstKick is set only on the
				// first tick the close is seen.
				if (!fixture.channel.isOpen()) {
					return;
				}
				// Model a client standing still: tick the connection and report the current position.
				fixture.player.f_8906_.m_9933_();
				Vec3 stationary = fixture.player.m_20182_();
				fixture.player.f_8906_.m_7185_(new ServerboundMovePlayerPacket.Pos(
						stationary.f_82479_, stationary.f_82480_, stationary.f_82481_, false));
				// permitsFloating is sampled after the movement packet, so accepted counts the
				// ticks on which the exemption still held.
				if (GlaiveCombat.permitsFloating(fixture.player)) {
					accepted[0]++;
				}
				if (!fixture.channel.isOpen()) {
					firstKick[0] = helper.m_177436_();
				}
			});
		}
		helper.m_177127_(hangStart, () -> {
			helper.m_246336_(accepted[0] > 80 && fixture.channel.isOpen(),
					"stationary movement packets were accepted for over eighty ticks");
			helper.m_246336_(!GlaiveCombat.permitsFloating(fixture.player) && !fixture.player.m_20068_(),
					"the exemption and gravity hold ended at AIR_MAX");
			// The air damage is recorded only for the log line.
			airDamage[0] = HEALTH - fixture.target.m_21223_();
		});
		helper.m_177127_(hangStart + 86, () -> {
			LogUtils.getLogger().info("GLAIVE_FLOATING authorizedPackets={} disconnectedAt={} airDamage={}",
					Integer.valueOf(accepted[0]), Long.valueOf(firstKick[0]),
					Float.valueOf(airDamage[0]));
			// The kick must come at least 79 ticks after hangStart.
			helper.m_246336_(firstKick[0] >= hangStart + 79,
					"vanilla kicked unsupported floating after the hold");
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 55)
	public static void thrustSweepsAndStopsOnTheFirstVictim(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper);
		fixture.target.m_7678_(fixture.feet.f_82479_, fixture.feet.f_82480_,
				fixture.feet.f_82481_ + 4.3D, 0.0F, 0.0F);
		TestZombie second = fixture.spawnZombie(fixture.feet.m_82520_(0.0D, 0.0D, 5.6D));
		fixture.press(START, 1);
		// Two ticks after IMPALED_AT, the first victim at 4.3 must carry only the thrust damage,
		// be held higher than half a block, and sit exactly THRUST.reach ahead of the owner. The
		// zombie at 5.6 must be untouched.
		int impale = IMPALED_AT + 2;
		helper.m_177127_(impale, () -> {
			fixture.assertDamage(GlaiveRules.Move.THRUST.damage);
			helper.m_246336_(GlaiveSuspension.isHeld(fixture.target) && fixture.target.m_20186_() > fixture.feet.f_82480_ + 0.5D,
					"the sweep raised the first victim onto the point");
			helper.m_246336_(second.m_21223_() == HEALTH && !GlaiveSuspension.isHeld(second),
					"the second target was left alone");
			double travelled = fixture.player.m_20189_() - fixture.feet.f_82481_;
			helper.m_246336_(travelled > 0.0D && travelled < 8.0D, "the owner stopped at first contact");
			helper.m_246336_(Math.abs((fixture.target.m_20189_() - fixture.player.m_20189_())
					- GlaiveRules.Move.THRUST.reach) < 0.02D,
					"the raised victim was placed at the blade point");
			second.m_146870_();
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "glaive_attunement", m_177043_ = "glaive_paladin_base", m_177042_ = 45)
	public static void paladinBaseBonusScalesWithTheBlow(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper, 3);
		PlayerDataAccess.update(fixture.player, data -> {
			data.setConceptAttunementLevel("fantasyweapons:paladin", 2);
			data.setConceptAttunementEnabled("fantasyweapons:paladin", 2, true);
			data.setPaladinWaiting();
		}, false);
		fixture.target.m_7678_(fixture.feet.f_82479_, fixture.feet.f_82480_, fixture.feet.f_82481_ + 4.3, 0.0F, 0.0F);
		fixture.press(START, 1);
		helper.m_177127_(IMPALED_AT + 2, () -> {
			fixture.assertDamage((float)GlaiveRules.blow(GlaiveRules.Move.THRUST.damage, 8.0D, 0.0D));
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 45)
	public static void thrustPinsPointBlankOnTheFirstTick(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper);
		fixture.target.m_7678_(fixture.feet.f_82479_, fixture.feet.f_82480_,
				fixture.feet.f_82481_ + 0.43D, 0.0F, 0.0F);
		fixture.press(START, 1);
		helper.m_177127_(IMPALED_AT + 1, () -> {
			fixture.assertDamage(GlaiveRules.Move.THRUST.damage);
			helper.m_246336_(GlaiveSuspension.isHeld(fixture.target),
					"point-blank victim was pinned before the owner passed it");
			helper.m_246336_(fixture.player.m_20182_().m_82557_(fixture.feet.m_82520_(0.0D, 0.0D, -0.45D)) < 0.001D,
					"first-tick point-blank hit stopped the body (" + fixture.player.m_20182_().m_82546_(fixture.feet) + ")");
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 90)
	public static void thrustMissTravelsAndStartsAShortCooldown(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper);
		fixture.target.m_146870_();
		fixture.press(START, 1);
		int end = START + GlaiveRules.Move.THRUST.length;
		helper.m_177127_(end + 1, () -> {
			helper.m_246336_(Math.abs((fixture.player.m_20189_() - fixture.feet.f_82481_)
					- 8.0D) < 0.01D, "the owner travelled the full unobstructed dash");
			long miss = PersistedCooldowns.deadline(fixture.player, "fantasyweapons:unfalling_glaive_empty_lift")
					- fixture.level.m_7654_().m_129783_().m_46467_();
			helper.m_246336_(miss == 29L, "the miss left a short cooldown after recovery");
		});
		fixture.press(end + 2, 1);
		helper.m_177127_(end + 12, () -> {
			helper.m_246336_(Math.abs((fixture.player.m_20189_() - fixture.feet.f_82481_)
					- 8.0D) < 0.01D, "a second dash was rejected during the cooldown");
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 55)
	public static void aWallStopsTheThrustBeforeTheVictim(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper);
		fixture.target.m_7678_(fixture.feet.f_82479_, fixture.feet.f_82480_,
				fixture.feet.f_82481_ + 4.0D, 0.0F, 0.0F);
		for (int x = 0; x < 3; x++) {
			for (int y = 12; y <= 14; y++) {
				helper.m_177245_(new BlockPos(x, y, 3), Blocks.f_50069_);
			}
		}
		fixture.press(START, 1);
		helper.m_177127_(START + GlaiveRules.Move.THRUST.length + 1, () -> {
			fixture.assertDamage(0.0F);
			helper.m_246336_((fixture.player.m_20189_() - fixture.feet.f_82481_) < 1.4D,
					"the owner could not cross the wall");
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 55)
	public static void flickHitsAroundThePinAndRespectsKnockbackReach(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper);
		fixture.weapon.m_41663_(Enchantments.f_44980_, 2);
		TestZombie beside = fixture.spawnZombie(fixture.feet.m_82520_(3.55D, 0.0D, 2.2D));
		TestZombie outside = fixture.spawnZombie(fixture.feet.m_82520_(-4.25D, 0.0D, 2.2D));
		beside.m_21557_(true);
		outside.m_21557_(true);
		fixture.thrustAndFlick();
		helper.m_177127_(CONTACT + 1, () -> {
			fixture.assertDamage(TL);
			helper.m_246336_(GlaiveSuspension.isHeld(fixture.target) && GlaiveSuspension.isHeld(beside),
					"the victim and the nearby side target entered the air hold");
			helper.m_246336_(beside.m_21223_() == HEALTH - GlaiveRules.Move.LIFT.damage,
					"the expanded radius dealt the flick damage");
			helper.m_246336_(outside.m_21223_() == HEALTH && !GlaiveSuspension.isHeld(outside),
					"the outside target was left alone");
			beside.m_146870_();
			outside.m_146870_();
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 55)
	public static void anUnansweredPinShakesOffAtItsDeadline(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper);
		fixture.press(START, 1);
		helper.m_177127_(48L, () -> {
			fixture.assertDamage(GlaiveRules.Move.THRUST.damage);
			helper.m_246336_(GlaiveSuspension.isHeld(fixture.target),
					"the victim stayed on the point until the deadline");
		});
		helper.m_177127_(50L, () -> {
			fixture.assertDamage(GlaiveRules.Move.THRUST.damage + 2.0F);
			helper.m_246336_(!GlaiveSuspension.isHeld(fixture.target) && fixture.target.m_20184_().f_82480_ < 0.0D,
					"the shake released the victim downwards");
			helper.m_246336_(!fixture.player.m_20068_(), "shake-off did not start an air session");
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 80)
	public static void aBossStaysDownWhileTheWielderRisesLowOverIt(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper);
		fixture.target.m_146870_();
		Warden boss = EntityType.f_217015_.m_20615_(fixture.level);
		if (boss == null) {
			throw new IllegalStateException("could not create boss");
		}
		boss.m_21557_(true);
		boss.m_20242_(true);
		boss.m_21051_(Attributes.f_22278_).m_22100_(0.0D);
		boss.m_21051_(Attributes.f_22284_).m_22100_(0.0D);
		boss.m_7678_(fixture.feet.f_82479_, fixture.feet.f_82480_, fixture.feet.f_82481_ + 2.2D, 0.0F, 0.0F);
		fixture.level.m_7967_(boss);
		TestZombie beside = fixture.spawnZombie(fixture.feet.m_82520_(1.5D, 0.0D, 2.2D));
		float bossFull = boss.m_21223_();

		fixture.thrustAndFlick();
		helper.m_177127_(CONTACT + 1, () -> {
			helper.m_246336_(boss.m_21223_() == bossFull - GlaiveRules.Move.THRUST.damage - GlaiveRules.Move.LIFT.damage,
					"both strikes hurt a boss with zero knockback resistance");
			helper.m_246336_(Math.abs(boss.m_20186_() - fixture.feet.f_82480_) < 0.05D
					&& Math.abs(boss.m_20189_() - fixture.feet.f_82481_ - 2.2D) < 0.05D
					&& !GlaiveSuspension.isHeld(boss), "boss did not move");
			helper.m_246336_(beside.m_21223_() == HEALTH - GlaiveRules.Move.LIFT.damage && GlaiveSuspension.isHeld(beside),
					"the light one beside the rooted primary went up");
		});
		// rise(2.5) replays a low climb over the same ticks as a full lift, and A1 is pressed one
		// tick later than usual, at APEX + 2.
		fixture.rise(2.5D);
		fixture.press(APEX + 2, 0);
		helper.m_177127_(APEX + 2 + GlaiveRules.Move.A1.contacts[0] + 1, () -> {
			helper.m_246336_(fixture.player.m_20068_(), "the wielder rose over the boss into an air session");
			helper.m_246336_(Math.abs(boss.m_21223_() - (bossFull - GlaiveRules.Move.THRUST.damage - GlaiveRules.Move.LIFT.damage - GlaiveRules.Move.A1.damage)) < 0.001D
					&& !GlaiveSuspension.isHeld(boss)
					&& Math.abs(boss.m_20186_() - fixture.feet.f_82480_) < 0.05D,
					"the first air blow came down on the boss where it stands");
			boss.m_146870_();
			beside.m_146870_();
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 80)
	public static void fullKnockbackResistanceStaysDownUnderALowAirChain(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper);
		fixture.target.m_21051_(Attributes.f_22278_).m_22100_(1.0D);
		fixture.thrustAndFlick();
		helper.m_177127_(CONTACT + 1, () -> {
			fixture.assertDamage(TL);
			helper.m_246336_(!GlaiveSuspension.isHeld(fixture.target), "full resistance was not taken up");
		});
		fixture.rise(2.5D);
		fixture.press(APEX + 2, 0);
		helper.m_177127_(APEX + 2 + GlaiveRules.Move.A1.contacts[0] + 1, () -> {
			helper.m_246336_(fixture.player.m_20068_(), "the wielder still went up for the air chain");
			fixture.assertDamage(TL + GlaiveRules.Move.A1.damage);
			helper.m_246336_(!GlaiveSuspension.isHeld(fixture.target), "the air blow struck it on the ground");
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 80)
	public static void theFlickStartsTheThrustCooldown(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper);
		fixture.lift();
		helper.m_177127_(CONTACT + 1, () -> {
			helper.m_246336_(PersistedCooldowns.deadline(fixture.player, "fantasyweapons:unfalling_glaive_empty_lift")
					- fixture.level.m_7654_().m_129783_().m_46467_() == 119L,
					"the thrust waits FLICK_COOLDOWN from the flick");
			helper.m_246336_(fixture.player.m_36335_().m_41519_(fixture.weapon.m_41720_()), "the hotbar shows it");
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "empty3x3", m_177043_ = "glaive_pvp_action_lock", m_177042_ = 115)
	public static void aPlayerOnThePointCannotStrikeUntilLetGo(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper);
		fixture.target.m_146870_();
		Peer victim = Peer.connect(fixture.level, fixture.feet.m_82520_(0.0D, 0.0D, 2.2D),
				GameType.SURVIVAL);
		int offset = 60;
		// The server's PvP setting is saved here, switched on one tick before the shifted thrust,
		// and restored at the end.
		boolean pvp = fixture.level.m_7654_().m_129799_();
		helper.m_177127_(START + offset - 1,
				() -> fixture.level.m_7654_().m_129997_(true));
		fixture.press(START + offset, 1);
		int hold = 15;
		Zombie rival = EntityType.f_20501_.m_20615_(fixture.level);
		if (rival == null) {
			throw new IllegalStateException("could not create zombie");
		}
		rival.m_21557_(true);
		rival.m_21051_(Attributes.f_22276_).m_22100_(100.0D);
		rival.m_21153_(100.0F);
		rival.m_7678_(fixture.feet.f_82479_, fixture.feet.f_82480_,
				fixture.feet.f_82481_ - 2.0D, 0.0F, 0.0F);
		fixture.level.m_7967_(rival);
		helper.m_177127_(IMPALED_AT + offset + 2, () -> {
			helper.m_246336_(GlaiveSuspension.impaled(victim.player),
					"the victim is on the point");
			helper.m_246336_(ActionLockManager.isLocked(victim.player)
					&& !ActionLockManager.canPerform(victim.player, ActionType.ATTACK),
					"its actions are locked");
			float before = rival.m_21223_();
			helper.m_246336_(!rival.m_6469_(fixture.level.m_269111_()
							.m_269075_(victim.player), 4.0F)
					&& rival.m_21223_() == before, "its blow did not land");
		});
		helper.m_177127_(IMPALED_AT + offset + hold + 2, () -> {
			helper.m_246336_(!GlaiveSuspension.impaled(victim.player)
					&& !ActionLockManager.isLocked(victim.player),
					"shaken off, it is free again");
			float before = rival.m_21223_();
			rival.f_19802_ = 0;
			helper.m_246336_(rival.m_6469_(fixture.level.m_269111_()
							.m_269075_(victim.player), 4.0F)
					&& rival.m_21223_() < before, "and its blows land again");
			fixture.level.m_7654_().m_129997_(pvp);
			rival.m_146870_();
			victim.close();
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 115)
	public static void playerPinExpiresAtHalfOfTheMobDeadline(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper);
		fixture.target.m_146870_();
		Peer victim = Peer.connect(fixture.level, fixture.feet.m_82520_(0.0D, 0.0D, 2.2D),
				GameType.SURVIVAL);
		int offset = 60;
		boolean pvp = fixture.level.m_7654_().m_129799_();
		helper.m_177127_(START + offset - 1,
				() -> fixture.level.m_7654_().m_129997_(true));
		fixture.press(START + offset, 1);
		int hold = 15;
		boolean[] held = { false };
		// The sample is taken one tick before the 15-tick deadline and checked one tick after it,
		// once PvP is restored.
		helper.m_177127_(IMPALED_AT + offset + hold - 1, () -> held[0] =
				GlaiveSuspension.isHeld(victim.player)
						&& victim.player.m_20068_());
		helper.m_177127_(IMPALED_AT + offset + hold + 1, () -> {
			fixture.level.m_7654_().m_129997_(pvp);
			helper.m_246336_(held[0], "PvP target was pinned");
			helper.m_246336_(!GlaiveSuspension.isHeld(victim.player)
					&& !victim.player.m_20068_(), "the PvP hold expired halfway");
			victim.close();
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "empty3x3", m_177042_ = 55)
	public static void soarPiercesOnceAndCanDiveWithoutAnAirCombo(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper);
		TestZombie along = fixture.spawnZombie(fixture.feet.m_82520_(0.0D, 4.0D, 0.0D));
		along.m_20242_(true);
		// The climb as clipped against whatever lies above the takeoff.
		double climb = GlaiveMotion.clip(fixture.player, fixture.feet,
				new Vec3(0.0D, GlaiveRules.soarHeight(0), 0.0D)).f_82480_;
		// Pitch -60 turns key 1 into the upward move; the owner must end within 0.01 of the
		// clipped climb, which must exceed 7.
		fixture.press(START, 1, -60.0F);
		helper.m_177127_(START + GlaiveRules.soarApex() + 1, () -> {
			helper.m_246336_(climb > 7.0D
							&& Math.abs(fixture.player.m_20186_() - fixture.feet.f_82480_ - climb) < 0.01D,
					"the owner reached the top (" + (fixture.player.m_20186_() - fixture.feet.f_82480_)
							+ " of " + climb + ", climb " + GlaiveRules.soarHeight(0) + ")");
			helper.m_246336_(along.m_21223_() == HEALTH - GlaiveRules.Move.SOAR.damage,
					"the upward sweep hit exactly once");
			helper.m_246336_(!GlaiveSuspension.isHeld(along) && !GlaiveSuspension.isHeld(fixture.target),
					"no victims entered the air hold");
		});
		// Key 1 pressed one tick after the apex dives. fallContact uses the clipped climb height,
		// and the grounded target takes FALL.damage.
		fixture.press(START + GlaiveRules.soarApex() + 2, 1);
		helper.m_177127_(START + GlaiveRules.soarApex() + 3
				+ GlaiveRules.fallContact(climb), () -> {
			fixture.assertDamage(GlaiveRules.Move.FALL.damage);
			helper.m_246336_(Math.abs(fixture.player.m_20186_() - fixture.feet.f_82480_) < 0.01D
					&& !fixture.player.m_20068_(), "the upward thrust chained into a grounded dive");
			along.m_146870_();
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "glaive_attunement", m_177043_ = "glaive_attunement_thrust",
			m_177042_ = 65)
	public static void firstAttunementLengthensThePinButNotTheThrust(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper, 3);
		fixture.attune(1);
		fixture.press(START, 1);
		int expiry = IMPALED_AT + GlaiveRules.impaleHold(false, true);
		helper.m_177127_(IMPALED_AT + 1, () -> fixture.assertDamage(GlaiveRules.Move.THRUST.damage));
		helper.m_177127_(expiry - 1, () -> {
			fixture.assertDamage(GlaiveRules.Move.THRUST.damage);
			helper.m_246336_(GlaiveSuspension.isHeld(fixture.target),
					"first attunement kept the victim pinned for the extra time");
		});
		helper.m_177127_(expiry + 1, () -> {
			fixture.assertDamage(GlaiveRules.Move.THRUST.damage + 2.0F);
			helper.m_246336_(!GlaiveSuspension.isHeld(fixture.target), "the extended pin still expired");
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "glaive_attunement", m_177043_ = "glaive_attunement_thrust",
			m_177042_ = 55)
	public static void firstAttunementHalvesTheWhiffCooldown(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper, 3);
		fixture.attune(1);
		fixture.target.m_146870_();
		fixture.press(START, 1);
		helper.m_177127_(START + GlaiveRules.Move.THRUST.length + 1, () -> {
			long remaining = PersistedCooldowns.deadline(fixture.player,
					"fantasyweapons:unfalling_glaive_empty_lift")
					- fixture.level.m_7654_().m_129783_().m_46467_();
			helper.m_246336_(remaining == 14L,
					"attuned whiff has 15 ticks of cooldown after recovery");
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "glaive_attunement", m_177043_ = "glaive_attunement_thrust",
			m_177042_ = 65)
	public static void skewerStopsAtTheThirdVictimAndShakesTheWholeShaftOff(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper, 3);
		fixture.attune(1, 2);
		TestZombie second = fixture.spawnZombie(fixture.feet.m_82520_(0.0D, 0.0D, 4.3D));
		TestZombie third = fixture.spawnZombie(fixture.feet.m_82520_(0.0D, 0.0D, 5.6D));
		TestZombie fourth = fixture.spawnZombie(fixture.feet.m_82520_(0.0D, 0.0D, 6.4D));
		List<TestZombie> skewered = List.of(fixture.target, second, third);
		fixture.press(START, 1);
		// Contacts made during the dash deal nothing yet at IMPALED_AT + 1.
		helper.m_177127_(IMPALED_AT + 1, () -> fixture.assertDamage(0.0F));
		int dashEnd = IMPALED_AT + 2;
		helper.m_177127_(dashEnd + 1, () -> {
			// The stop point is the third victim's z of 5.6, minus its half width, a further 0.55
			// and the reach. With a width of 0.6 and a reach r, that is 4.75 - r.
			double expected = 5.6D - third.m_20205_() / 2.0F - 0.55D - GlaiveRules.Move.THRUST.reach;
			double travelled = fixture.player.m_20189_() - fixture.feet.f_82481_;
			helper.m_246336_(Math.abs(travelled - expected) < 0.05D,
					"third contact should stop the dash at " + expected + ", got " + travelled);
			helper.m_246336_(fourth.m_21223_() == HEALTH
					&& !GlaiveSuspension.isHeld(fourth), "the cap spared the fourth target");
			for (TestZombie victim : skewered) {
				fixture.assertDamage(victim, SKEWER3);
			}
		});
		helper.m_177127_(dashEnd + 4 + 2, () -> {
			for (int slot = 0; slot < skewered.size(); slot++) {
				TestZombie victim = skewered.get(slot);
				// impaleHoist gets the slot index reversed, so the first victim uses index 2 and
				// the third uses 0. Each victim must sit at that hoist's forward and vertical
				// offset from the owner.
				double[] hoist = GlaiveRules.impaleHoist(skewered.size() - 1 - slot, victim.m_20206_());
				helper.m_246336_(GlaiveSuspension.isHeld(victim)
						&& Math.abs(victim.m_20186_() - fixture.player.m_20186_() - hoist[1]) < 0.05D
						&& Math.abs(victim.m_20189_() - fixture.player.m_20189_() - hoist[0]) < 0.05D,
						"slot " + slot + " was hoisted onto the shaft ("
								+ (victim.m_20189_() - fixture.player.m_20189_()) + ", "
								+ (victim.m_20186_() - fixture.player.m_20186_()) + ")");
			}
		});
		// After impaleHold(false, true) ticks from the dash end, every body shakes off and each
		// takes 2.0 scaled by skewerScale(3).
		helper.m_177127_(dashEnd + GlaiveRules.impaleHold(false, true) + 1, () -> {
			for (TestZombie victim : skewered) {
				fixture.assertDamage(victim, SKEWER3 + 2.0F
						* GlaiveRules.skewerScale(3));
				helper.m_246336_(!GlaiveSuspension.isHeld(victim) && victim.m_20184_().f_82480_ < 0.0D,
						"each pin was shaken down");
			}
			second.m_146870_();
			third.m_146870_();
			fourth.m_146870_();
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "glaive_attunement", m_177043_ = "glaive_attunement_thrust",
			m_177042_ = 60)
	public static void partialSkewerWaitsForDashEndAndStopsInFrontOfTheLastVictim(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper, 3);
		fixture.attune(2);
		TestZombie second = fixture.spawnZombie(fixture.feet.m_82520_(0.0D, 0.0D, 4.3D));
		fixture.press(START, 1);
		// dashEnd is fixed at 23 here. Damage is still 0 on tick 22, and both victims carry
		// SKEWER2 by tick 24.
		int dashEnd = 23;
		helper.m_177127_(dashEnd - 1, () -> {
			// Contacts are remembered but not wounded until the dash ends.
			fixture.assertDamage(0.0F);
			fixture.assertDamage(second, 0.0F);
		});
		helper.m_177127_(dashEnd + 1, () -> {
			fixture.assertDamage(SKEWER2);
			fixture.assertDamage(second, SKEWER2);
			helper.m_246336_(Math.abs(second.m_20189_() - fixture.player.m_20189_()
							- GlaiveRules.Move.THRUST.reach) < 0.02D
							&& (fixture.player.m_20189_() - fixture.feet.f_82481_) < 7.0D,
					"the last victim marked the final stop");
			second.m_146870_();
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "glaive_attunement", m_177043_ = "glaive_attunement_flick",
			m_177042_ = 60)
	public static void skewerFlickLiftsAllThreeAndUsesEachAsAnAreaCentre(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper, 3);
		fixture.attune(2);
		TestZombie second = fixture.spawnZombie(fixture.feet.m_82520_(0.0D, 0.0D, 4.3D));
		TestZombie third = fixture.spawnZombie(fixture.feet.m_82520_(0.0D, 0.0D, 5.6D));
		TestZombie side = fixture.spawnZombie(fixture.feet.m_82520_(1.8D, 0.0D, 0.9D));
		fixture.press(START, 1);
		// The flick is pressed four ticks after FLICK, at tick 27.
		int flick = FLICK + 4;
		fixture.press(flick, 1);
		helper.m_177127_(flick + GlaiveRules.Move.LIFT.contacts[0] + 6, () -> {
			for (TestZombie victim : List.of(fixture.target, second, third)) {
				fixture.assertDamage(victim, GlaiveRules.Move.THRUST.damage
						+ GlaiveRules.Move.LIFT.damage * GlaiveRules.skewerScale(3));
				helper.m_246336_(GlaiveSuspension.isHeld(victim)
								&& victim.m_20186_() > fixture.feet.f_82480_ + 3.0D,
						"the flick lifted this pin");
			}
			// The side zombie at (1.8, 0.9) must take the same scaled LIFT.damage and be held,
			// even though it is not on the shaft.
			fixture.assertDamage(side, GlaiveRules.Move.LIFT.damage
					* GlaiveRules.skewerScale(3));
			helper.m_246336_(GlaiveSuspension.isHeld(side),
					"a rear shaft slot was also an area centre");
			second.m_146870_();
			third.m_146870_();
			side.m_146870_();
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "glaive_attunement", m_177043_ = "glaive_attunement_thrust",
			m_177042_ = 60)
	public static void skewerStopsAtABossBeforeReachingTheCap(GameTestHelper helper) {
		// A boss ends the thrust even when the skewer cap would allow more bodies.
		Fixture fixture = new Fixture(helper, 3);
		fixture.attune(2);
		Warden boss = fixture.spawnBoss(fixture.feet.m_82520_(0.0D, 0.0D, 4.3D));
		float before = boss.m_21223_();
		TestZombie behind = fixture.spawnZombie(fixture.feet.m_82520_(0.0D, 0.0D, 5.6D));
		fixture.press(START, 1);
		int flick = FLICK + 4;
		fixture.press(flick, 1);
		// By IMPALED_AT + 3, the target and the boss each carry SKEWER2. The owner has stopped
		// under 2.0 forward, and the zombie behind at 5.6 is untouched.
		helper.m_177127_(IMPALED_AT + 3, () -> {
			fixture.assertDamage(SKEWER2);
			helper.m_246336_(boss.m_21223_() == before - SKEWER2,
					"the boss ended a two-target thrust");
			helper.m_246336_(behind.m_21223_() == HEALTH && !GlaiveSuspension.isHeld(behind),
					"the thrust did not pass the boss");
			helper.m_246336_(fixture.player.m_20189_() > fixture.feet.f_82481_
					&& fixture.player.m_20189_() < fixture.feet.f_82481_ + 2.0D,
					"the owner stopped at the boss");
		});
		helper.m_177127_(flick + GlaiveRules.Move.LIFT.contacts[0] + 5, () -> {
			// The flick scales by skewerScale(2) on the boss, but the boss stays unheld and within
			// about 0.045 of where it spawned.
			helper.m_246336_(Math.abs(boss.m_21223_() - (before - SKEWER2 - GlaiveRules.Move.LIFT.damage
							* GlaiveRules.skewerScale(2))) < 0.001D
							&& !GlaiveSuspension.isHeld(boss)
							&& boss.m_20182_().m_82557_(fixture.feet.m_82520_(0.0D, 0.0D, 4.3D)) < 2.0E-3D,
					"flick hit the boss without moving it");
			helper.m_246336_(GlaiveSuspension.isHeld(fixture.target)
					&& fixture.target.m_20186_() > fixture.feet.f_82480_ + 3.0D,
					"regular victim still lifted");
			boss.m_146870_();
			behind.m_146870_();
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "glaive_attunement", m_177043_ = "glaive_attunement_pvp", m_177042_ = 125)
	public static void skewerUsesAllThreeSlotsEvenWithAPlayerOnThePoint(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper, 3);
		fixture.attune(1, 2);
		TestZombie middle = fixture.spawnZombie(fixture.feet.m_82520_(0.0D, 0.0D, 4.3D));
		Peer victim = Peer.connect(fixture.level, fixture.feet.m_82520_(3.8D, 0.0D, -1.2D),
				GameType.SURVIVAL);
		int warmup = 64;
		boolean pvp = fixture.level.m_7654_().m_129799_();
		helper.m_177127_(START + warmup - 1, () -> {
			fixture.level.m_7654_().m_129997_(true);
			fixture.moveOwner(0.0D, 0.0D);
			// The victim waits off to the side until one tick before the thrust. Then it is set at
			// 5.6 on the ground with PvP switched on, and must be at full health.
			victim.player.m_19890_(fixture.feet.f_82479_, fixture.feet.f_82480_,
					fixture.feet.f_82481_ + 5.6D, 0.0F, 0.0F);
			victim.player.m_6853_(true);
			helper.m_246336_(victim.player.m_21223_() == victim.player.m_21233_(),
					"PvP victim began at full health");
		});
		fixture.press(START + warmup, 1);
		// settle uses impaleHold(true, true), the player hold. Both zombies must be released with
		// the player and take the same scaled 2.0 shake.
		int settle = IMPALED_AT + warmup + 2 + GlaiveRules.impaleHold(true, true);
		helper.m_177127_(IMPALED_AT + warmup + 3, () -> {
			fixture.assertDamage(fixture.target, SKEWER3);
			fixture.assertDamage(middle, SKEWER3);
			fixture.assertDamage(victim.player, SKEWER3);
		});
		helper.m_177127_(settle - 1, () -> {
			helper.m_246336_(GlaiveSuspension.isHeld(victim.player)
							&& GlaiveSuspension.isHeld(fixture.target) && GlaiveSuspension.isHeld(middle),
					"both mobs and the player occupied the shaft; health: "
							+ fixture.target.m_21223_() + ", " + middle.m_21223_()
							+ ", " + victim.player.m_21223_());
			fixture.assertDamage(victim.player, SKEWER3);
			fixture.assertDamage(fixture.target, SKEWER3);
			fixture.assertDamage(middle, SKEWER3);
		});
		helper.m_177127_(settle + 1, () -> {
			fixture.level.m_7654_().m_129997_(pvp);
			for (LivingEntity entity : List.of(fixture.target, middle, victim.player)) {
				helper.m_246336_(!GlaiveSuspension.isHeld(entity),
						"the mixed shaft shook off together at the shorter deadline");
				fixture.assertDamage(entity, SKEWER3 + 2.0F
						* GlaiveRules.skewerScale(3));
			}
			victim.close();
			middle.m_146870_();
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "glaive_attunement", m_177043_ = "glaive_attunement_air", m_177042_ = 170)
	public static void thirdAndFifthAttunementsScaleEveryAirContactButNotFall(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper, 3);
		fixture.attune(3);
		fixture.lift();
		int a1Start = APEX + 1;
		helper.m_177127_(a1Start + GlaiveRules.Move.A1.chain, () -> {
			fixture.assertDamage(TL + GlaiveRules.Move.A1.damage * 1.15F);
			fixture.attune(3, 5);
		});
		int last = fixture.pressWholeChain(a1Start);
		float afterA1 = TL + GlaiveRules.Move.A1.damage * 1.15F + AFTER_A1 * 1.3F;
		helper.m_177127_(last, () -> {
			fixture.assertDamage(afterA1);
			// attune(3, 5, 6) is set before the command, so the slam must deal FALL.damage ×
			// commandScale(19) × 2.
			fixture.attune(3, 5, 6);
		});
		helper.m_177127_(last + GlaiveRules.fallContact(7.0D) + 1, () -> {
			fixture.assertDamage(afterA1 + GlaiveRules.Move.FALL.damage * GlaiveRules.commandScale(19) * 2.0F);
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "glaive_attunement", m_177043_ = "glaive_attunement_air", m_177042_ = 170)
	public static void secondAttunementCarriesTheSkewerThroughTheChainAndSixthAddsEdgeMagic(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper, 3);
		fixture.attune(2);
		fixture.lift();
		float scale = GlaiveRules.skewerScale(1);
		int a1Start = APEX + 1;
		int a2Start = a1Start + GlaiveRules.Move.A1.chain;
		helper.m_177127_(a1Start, () -> fixture.assertDamage(
				GlaiveRules.Move.THRUST.damage + GlaiveRules.Move.LIFT.damage * scale));
		helper.m_177127_(a2Start, () -> {
			fixture.assertDamage(GlaiveRules.Move.THRUST.damage
					+ (GlaiveRules.Move.LIFT.damage + GlaiveRules.Move.A1.damage) * scale);
			// On A2's press tick the glaive gets an enchantment at level 2 and attunement 6 is
			// added. A2 must then deal blow(A2.damage, 6.0, 1.5) scaled by skewerScale(1), plus
			// edgeMagic(2).
			fixture.weapon.m_41663_(Enchantments.f_44977_, 2);
			fixture.attune(2, 6);
		});

		fixture.press(a1Start, 0);
		fixture.press(a2Start, 0);
		float edged = (float) GlaiveRules.blow(GlaiveRules.Move.A2.damage, 6.0D, 1.5D) * scale;
		helper.m_177127_(a2Start + GlaiveRules.Move.A2.length, () -> {
			fixture.assertDamage(GlaiveRules.Move.THRUST.damage
					+ (GlaiveRules.Move.LIFT.damage + GlaiveRules.Move.A1.damage) * scale + edged
					+ GlaiveRules.edgeMagic(2));
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "glaive_attunement", m_177043_ = "glaive_attunement_air", m_177042_ = 110)
	public static void hangingBladeStrikesAtIntervalsAndDoublesTheRecallAfterItHasHung(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper, 3);
		fixture.attune(4);
		fixture.lift();
		int hangStart = APEX + 8;
		helper.m_177127_(hangStart, () -> fixture.player.m_150109_().f_35977_ = 1);
		// Strike k is checked on tick hangStart + 10k. One tick earlier the total holds k - 1
		// strikes of 2.0, and one tick later it holds k strikes.
		for (int strike = 1; strike <= 3; strike++) {
			int expected = strike;
			int tick = hangStart + expected * 10;
			helper.m_177127_(tick, () -> fixture.assertDamage(TL + (expected - 1) * 2.0F));
			helper.m_177127_(tick + 1, () -> fixture.assertDamage(TL + expected * 2.0F));
		}
		int recallStart = hangStart + 30 + 2;
		helper.m_177127_(recallStart, () -> {
			fixture.moveOwner(3.5D, 7.0D);
			fixture.player.m_150109_().f_35977_ = 0;
		});
		// Within five ticks the recall lands for 4.0, twice a single hanging strike, on top of the
		// three strikes.
		helper.m_177127_(recallStart + 5 + 1, () -> {
			fixture.assertDamage(TL + 6.0F + 4.0F);
			helper.m_246336_(fixture.player.m_20068_(), "recall restored the original air session");
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "glaive_attunement", m_177043_ = "glaive_attunement_air", m_177042_ = 110)
	public static void selfStrikeRefreshSurvivesRecallEvenWhenRecallMisses(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper, 3);
		fixture.attune(4);
		fixture.lift();
		int hangStart = APEX + 12;
		helper.m_177127_(hangStart, () -> fixture.player.m_150109_().f_35977_ = 1);
		helper.m_177127_(hangStart + 10 + 1, () -> {
			fixture.assertDamage(TL + 2.0F);
			fixture.player.m_150109_().f_35977_ = 0;
		});
		helper.m_177127_(CONTACT + 50 + 3, () -> {
			fixture.assertDamage(TL + 2.0F);
			helper.m_246336_(GlaiveSuspension.isHeld(fixture.target),
					"self-strike renewed the original suspension deadline");
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "glaive_attunement", m_177043_ = "glaive_attunement_air", m_177042_ = 145)
	public static void commandDropsAnUnheldFlyerAndElytraPlayerButOnlyHurtsTheBoss(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper, 3);
		fixture.attune(3, 5, 6);
		TestZombie second = fixture.spawnZombie(fixture.feet.m_82520_(1.6D, 0.0D, 2.2D));
		int warmup = 64;
		fixture.lift(warmup);
		int dive = APEX + warmup + 1;
		int landing = dive + GlaiveRules.fallContact(7.0D);

		Vec3 playerFeet = fixture.feet.m_82520_(3.2D, 0.0D, -1.2D);
		Peer elytra = Peer.connect(fixture.level, playerFeet, GameType.SURVIVAL);
		Vec3 phantomStart = fixture.feet.m_82520_(3.2D, 9.0D, 3.0D);
		Vec3 bossStart = fixture.feet.m_82520_(-2.5D, 8.0D, 3.0D);
		Phantom phantom = new Phantom(EntityType.f_20509_, fixture.level) {
			@Override
			protected boolean m_21527_() {
				return false;
			}
		};
		phantom.m_21557_(true);
		phantom.m_20242_(true);
		phantom.m_21530_();
		phantom.m_21051_(Attributes.f_22276_).m_22100_(80.0D);
		phantom.m_21153_(80.0F);
		phantom.m_6027_(phantomStart.f_82479_, phantomStart.f_82480_, phantomStart.f_82481_);
		Warden[] bosses = new Warden[1];
		float[] bossAfterDrop = new float[1];
		fixture.press(dive, 1);
		// mayDie keeps the PvP setting so that it can be restored at landing + 5.
		boolean mayDie = fixture.level.m_7654_().m_129799_();

		// One tick before the dive: PvP is switched on, and the phantom and the boss join the
		// level high above the floor. The elytra player is raised eleven blocks with a chest item,
		// marked as airborne and set gliding.
		helper.m_177127_(dive - 1, () -> {
			fixture.level.m_7654_().m_129997_(true);
			helper.m_246336_(fixture.level.m_7967_(phantom), "flying mob joined above the ground");
			bosses[0] = fixture.spawnBoss(bossStart);
			bossAfterDrop[0] = bosses[0].m_21223_();

			elytra.player.m_21051_(Attributes.f_22276_).m_22100_(60.0D);
			elytra.player.m_21153_(60.0F);
			elytra.player.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42741_));
			elytra.player.m_19890_(playerFeet.f_82479_, playerFeet.f_82480_ + 11.0D, playerFeet.f_82481_,
					0.0F, 0.0F);
			elytra.player.m_6853_(false);
			elytra.player.m_36320_();
		});
		// slam is FALL.damage × commandScale(2) × 2. The grade checks below put commandScale(3) at
		// 1.0.
		float slam = GlaiveRules.Move.FALL.damage * GlaiveRules.commandScale(2) * 2.0F;

		helper.m_177127_(landing, () -> {
			helper.m_246336_(elytra.player.m_21255_(), "PvP victim deployed elytra before the command");
			helper.m_246336_(!GlaiveSuspension.isHeld(phantom), "the flyer was independent of the air chain");
		});
		// One tick after landing, both flyers must be in holds, with the phantom's health still
		// unchanged, while the boss has already taken the whole slam.
		helper.m_177127_(landing + 1, () -> {
			helper.m_246336_(!elytra.player.m_21255_() && GlaiveSuspension.isHeld(elytra.player)
					&& GlaiveSuspension.isHeld(phantom),
					"the command took over both flight paths on ground contact");
			helper.m_246336_(phantom.m_21223_() == phantom.m_21233_(), "the flyer was still in the air before damage");
			helper.m_246336_(Math.abs(bossAfterDrop[0] - bosses[0].m_21223_() - slam) < 0.001D,
					"boss took the full aerial slam");
		});
		helper.m_177127_(landing + 4 + 1, () -> {
			fixture.level.m_7654_().m_129997_(mayDie);
			fixture.assertDamage(TL + slam);
			fixture.assertDamage(second, GlaiveRules.Move.LIFT.damage + slam);
			// The phantom must end 9 blocks below its start, and the elytra player back on its
			// starting feet; each takes exactly slam.
			helper.m_246336_(Math.abs(phantom.m_21223_() - phantom.m_21233_() + slam) < 0.001D
					&& phantom.m_20182_().m_82557_(phantomStart.m_82520_(0.0D, -9.0D, 0.0D)) < 0.001D
					&& !GlaiveSuspension.isHeld(phantom),
					"the flyer landed directly beneath itself and took one scaled hit");
			helper.m_246336_(Math.abs(elytra.player.m_21223_() - 60.0F + slam) < 0.001D
					&& elytra.player.m_20182_().m_82557_(playerFeet) < 0.002D,
					"the elytra player landed and took the same damage");
			boolean authoritativeLanding = false;
			Object packet;
			// Scans the elytra player's drained packets for a position correction at its landing
			// point. Any match must mark every movement in RelativeMovement.f_263774_ as relative
			// and carry zero for both angles.
			while ((packet = elytra.channel.readOutbound()) != null) {
				if (packet instanceof ClientboundPlayerPositionPacket position
						&& Math.abs(position.m_132821_() - playerFeet.f_82480_) < 0.01D
						&& Math.abs(position.m_132818_() - playerFeet.f_82479_) < 0.01D
						&& Math.abs(position.m_132822_() - playerFeet.f_82481_) < 0.01D) {
					helper.m_246336_(position.m_132826_().containsAll(RelativeMovement.f_263774_)
									&& position.m_132823_() == 0.0F && position.m_132824_() == 0.0F,
							"the forced position correction preserves the target's local look");
					authoritativeLanding = true;
				}
			}
			helper.m_246336_(authoritativeLanding,
					"the elytra player's connection received a landing position correction");
			helper.m_246336_(bosses[0].m_20182_().m_82557_(bossStart) < 0.001D
							&& !GlaiveSuspension.isHeld(bosses[0]),
					"the boss never joined the descent");
			// Spot-checks the grade table: 1.0 at 3, 1.2 at 4, 1.6 at 15, and 1.8 from 16 on, so
			// 200 is capped at 1.8.
			helper.m_246336_(Math.abs(GlaiveRules.commandScale(3) - 1.0F) < 1.0E-6F
					&& Math.abs(GlaiveRules.commandScale(4) - 1.2F) < 1.0E-6F
					&& Math.abs(GlaiveRules.commandScale(15) - 1.6F) < 1.0E-6F
					&& Math.abs(GlaiveRules.commandScale(16) - 1.8F) < 1.0E-6F
					&& Math.abs(GlaiveRules.commandScale(200) - 1.8F) < 1.0E-6F,
					"the commanded slam goes by grade and caps at SS, +80 percent");
			elytra.close();
			phantom.m_146870_();
			bosses[0].m_146870_();
			second.m_146870_();
			fixture.finish();
		});
	}

	@GameTest(m_177046_ = "glaive_attunement", m_177043_ = "glaive_long_hang", m_177042_ = 250)
	public static void commandCapsTheActualFallDamageAfterALongHang(GameTestHelper helper) {
		Fixture fixture = new Fixture(helper, 3);
		fixture.attune(4, 6);
		int riptide = 3;
		fixture.weapon.m_41663_(Enchantments.f_44955_, riptide);
		fixture.lift();
		int hangStart = APEX + 8;
		int hangStrikes = 17;
		// Seventeen strikes ten ticks apart put the recall at hangStart + 172. The recall flight
		// lasts recallFlight(3) ticks.
		int recallStart = hangStart + hangStrikes * 10 + 2;
		int atGround = recallStart + GlaiveRules.recallFlight(riptide) + 1;
		// Before the command the zombie holds TL, 34 from seventeen strikes of 2.0, and twice
		// recallDamage(3).
		float beforeCommand = TL + hangStrikes * 2.0F + 2.0F * GlaiveRules.recallDamage(riptide);

		helper.m_177127_(hangStart, () -> fixture.player.m_150109_().f_35977_ = 1);
		helper.m_177127_(recallStart, () -> {
			fixture.assertDamage(TL + hangStrikes * 2.0F);
			fixture.moveOwner(3.5D, 7.0D);
			fixture.player.m_150109_().f_35977_ = 0;
		});
		helper.m_177127_(atGround, () -> {
			fixture.assertDamage(beforeCommand);
			fixture.moveOwner(0.0D, 7.0D);
		});
		fixture.press(atGround, 1);
		helper.m_177127_(atGround + GlaiveRules.fallContact(7.0D) + 1, () -> {
			List<LookSignal> owner = fixture.peer.looks(fixture.player.m_19879_());
			helper.m_246336_(owner.contains(new LookSignal("impact",
					GlaiveRules.Move.FALL.ordinal(), 0, 1)),
					"the server resolved a ground impact, player=" + fixture.player.m_20182_()
							+ ", target=" + fixture.target.m_20182_()
							+ ", targetHeld=" + GlaiveSuspension.isHeld(fixture.target)
							+ ", packets=" + owner);
			// The commanded fall after the long hang is capped at 3.6 times the base fall damage.
			fixture.assertDamage(beforeCommand + 3.6F * GlaiveRules.Move.FALL.damage);
			fixture.finish();
		});
	}

	/**
	 * A server player wired to an EmbeddedChannel, so a test can read exactly the packets the
	 * server would send to that client.
	 */
	private record Peer(ServerPlayer player, EmbeddedChannel channel) {
		private static final ResourceLocation MOD_MESSAGES = new ResourceLocation("fantasyweapons", "messages");

		static Peer connect(ServerLevel level, Vec3 position, GameType mode) {
			// Uses a random UUID; the other overload lets the developer test pass the author's
			// UUID.
			return connect(level, position, mode, UUID.randomUUID());
		}

		static Peer connect(ServerLevel level, Vec3 position, GameType mode, UUID uuid) {
			// The profile name is Glaive followed by the first seven characters of the UUID, 13
			// characters in all.
			ServerPlayer player = new ServerPlayer(level.m_7654_(), level, new GameProfile(uuid,
					"Glaive" + uuid.toString().substring(0, 7)));
			Connection connection = new Connection(PacketFlow.SERVERBOUND);
			EmbeddedChannel channel = new EmbeddedChannel(connection);
			// Placing the player through the player list attaches the connection as the player's
			// packet listener before the game mode and position are set. The teleport
			// acknowledgements below are sent through that listener.
			level.m_7654_().m_6846_().m_11261_(connection, player);
			player.m_143403_(mode);
			player.m_8999_(level, position.f_82479_, position.f_82480_, position.f_82481_, 0.0F, 0.0F);
			// Acknowledge every pending teleport so movement packets are accepted.
			Object packet;
			while ((packet = channel.readOutbound()) != null) {
				if (packet instanceof ClientboundPlayerPositionPacket teleport) {
					player.f_8906_.m_7376_(new ServerboundAcceptTeleportationPacket(teleport.m_132825_()));
				}
			}
			return new Peer(player, channel);
		}

		/**
		 * Drains every outbound packet and decodes only custom payloads on the mod's messages
		 * channel, returning the LookSignals that belong to the given wielder. Everything else is
		 * thrown away, so a test that needs other packets must read the channel itself before
		 * calling this.
		 */
		List<LookSignal> looks(int wielder) {
			List<LookSignal> signals = new ArrayList<>();
			Object packet;
			while ((packet = channel.readOutbound()) != null) {
				if (!(packet instanceof ClientboundCustomPayloadPacket custom)
						|| !MOD_MESSAGES.equals(custom.m_132042_())) {
					continue;
				}
				FriendlyByteBuf buffer = custom.m_132045_();
				try {
					LookSignal signal = readLook(buffer, wielder);
					if (signal != null) {
						// A byte left over after decoding means the decoder and the payload
						// disagree in length, and fails the test. The buffer is released in every
						// case.
						if (buffer.isReadable()) {
							throw new IllegalStateException("Trailing bytes in " + signal.type);
						}
						signals.add(signal);
					}
				} finally {
					buffer.release();
				}
			}
			return signals;
		}

		/**
		 * The first unsigned byte picks the GlaivePackets decoder, and each case builds its packet
		 * from the rest of the buffer. A packet is kept only if it belongs to the wielder; visual
		 * moves 100 and 103, held packets with no targets and blade op 3 are dropped. Unknown ids
		 * also return null, which skips the trailing-byte check.
		 */
		private static LookSignal readLook(FriendlyByteBuf buffer, int wielder) {
			int packetId = buffer.readUnsignedByte();
			return switch (packetId) {
				case 0xc4 -> {
					GlaivePackets.Visual packet = new GlaivePackets.Visual(buffer);
					yield packet.entityId() == wielder
							&& packet.move() != 100 && packet.move() != 103
							? new LookSignal("visual", packet.move(), packet.look()) : null;
				}
				case 0xc5 -> {
					GlaivePackets.Impact packet = new GlaivePackets.Impact(buffer);
					yield packet.wielderId() == wielder ? new LookSignal("impact",
							packet.move(), packet.look(), packet.result()) : null;
				}
				case 0xc6 -> {
					GlaivePackets.Held packet = new GlaivePackets.Held(buffer);
					yield packet.wielderId() == wielder && packet.targets().length > 0
							? new LookSignal("held", 0, packet.look()) : null;
				}
				case 0xc7 -> {
					GlaivePackets.Blade packet = new GlaivePackets.Blade(buffer);
					yield packet.wielderId() == wielder && packet.op() != 3
							? new LookSignal("blade", packet.op(), packet.look()) : null;
				}
				case 0xcf -> {
					GlaivePackets.Command packet = new GlaivePackets.Command(buffer);
					yield packet.wielder() == wielder ? new LookSignal("command", 0, packet.look()) : null;
				}
				default -> null;
			};
		}

		/**
		 * Removes the player only while it is still the one registered under its UUID, then
		 * finishes the channel and releases any packets left in it.
		 */
		void close() {
			PlayerList players = player.f_8924_.m_6846_();
			if (players.m_11259_(player.m_20148_()) == player) {
				players.m_11286_(player);
			}
			channel.finishAndReleaseAll();
		}
	}

	/**
	 * Shared arena for most tests. Because every field except sequence is final, a Fixture serves
	 * one test and is closed by finish.
	 */
	private static final class Fixture {
		final GameTestHelper helper;
		final ServerLevel level;
		final Vec3 feet;
		final Peer peer;
		final ServerPlayer player;
		final EmbeddedChannel channel;
		final ItemStack weapon;
		final TestZombie target;
		/**
		 * True when the arena is shifted; spawnZombie then turns off the AI of every zombie it
		 * creates.
		 */
		final boolean fixedTargets;
		/**
		 * Next input sequence number, raised after every press, so GlaiveCombat.input sees
		 * strictly increasing values.
		 */
		long sequence;

		Fixture(GameTestHelper helper) {
			this(helper, 0);
		}

		/** A non-zero offset shifts the arena and also freezes the AI of spawned targets. */
		Fixture(GameTestHelper helper, int offset) {
			// Refuses to run unless the system property is set, which the message ties to the
			// isolated game-test task.
			if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
				throw new IllegalStateException("Use the isolated runGameTestServer task");
			}
			this.helper = helper;
			this.fixedTargets = offset != 0;
			level = helper.m_177100_();
			// The feet sit at relative y 12, shifted diagonally by the offset. The floor below is
			// paved at y 11 across x -2 to 5 and z -2 to 7, shifted the same way.
			feet = helper.m_177227_(new Vec3(1.5D + offset, 12.0D, 1.5D + offset));
			// Pave a stone floor under the arena.
			for (int x = -2; x <= 5; x++) {
				for (int z = -2; z <= 7; z++) {
					helper.m_177245_(new BlockPos(x + offset, 11, z + offset), Blocks.f_50069_);
				}
			}
			peer = Peer.connect(level, feet, GameType.SURVIVAL);
			player = peer.player;
			channel = peer.channel;
			// Marks the player as on the ground right after placement.
			player.m_6853_(true);

			weapon = new ItemStack(MyMod.UNFALLING_GLAIVE.get());
			player.m_150109_().m_6836_(0, weapon);
			// Slot 1 holds a plain item. Tests switch to it to detach the glaive, and the
			// appearance test checks for it in the main hand after that switch.
			player.m_150109_().m_6836_(1, new ItemStack(Items.f_42420_));
			player.m_150109_().f_35977_ = 0;

			// The primary target stands 2.2 ahead on z, the direction every thrust travels.
			target = spawnZombie(feet.m_82520_(0.0D, 0.0D, 2.2D));
		}

		/**
		 * Spawns a TestZombie owned by the fixture player, with its AI turned off when the arena
		 * is shifted. Both the health attribute base and the current health are set to HEALTH, a
		 * second attribute is set to 0, and the spawn is asserted.
		 */
		TestZombie spawnZombie(Vec3 position) {
			TestZombie zombie = new TestZombie(level, player);
			zombie.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, 0.0F, 0.0F);
			if (fixedTargets) {
				zombie.m_21557_(true);
			}
			zombie.m_21051_(Attributes.f_22276_).m_22100_(HEALTH);
			zombie.m_21051_(Attributes.f_22284_).m_22100_(0.0D);
			zombie.m_21153_(HEALTH);
			helper.m_246336_(level.m_7967_(zombie), "the training zombie spawned");
			return zombie;
		}

		/**
		 * Creates a Warden with no AI and no gravity, marks it as persistent, and zeroes two
		 * attributes before placing and spawning it. Callers must discard it themselves.
		 */
		Warden spawnBoss(Vec3 position) {
			Warden warden = EntityType.f_217015_.m_20615_(level);
			if (warden == null) {
				throw new IllegalStateException("could not create boss");
			}
			warden.m_21557_(true);
			warden.m_20242_(true);
			warden.m_21530_();
			warden.m_21051_(Attributes.f_22278_).m_22100_(0.0D);
			warden.m_21051_(Attributes.f_22284_).m_22100_(0.0D);
			warden.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, 0.0F, 0.0F);
			helper.m_246336_(level.m_7967_(warden), "the test boss spawned");
			return warden;
		}

		/**
		 * attune(1, 2) sets level 2, turns levels 1 and 2 off, then turns both back on. attune(3,
		 * 5, 6) sets level 6, turns 1 to 6 off, then turns on 3, 5 and 6. With no arguments the
		 * level becomes 0 and nothing is enabled.
		 */
		void attune(int... levels) {
			PlayerDataAccess.update(player, data -> {
				// Enable exactly the listed attunements and disable the rest up to the highest one.
				int root = Arrays.stream(levels).max().orElse(0);
				data.setConceptAttunementLevel("fantasyweapons:unfalling_glaive", root);
				for (int level = 1; level <= root; level++) {
					data.setConceptAttunementEnabled("fantasyweapons:unfalling_glaive", level,
							false);
				}
				for (int level : levels) {
					data.setConceptAttunementEnabled("fantasyweapons:unfalling_glaive", level,
							true);
				}
			}, false);
		}

		/**
		 * Presses key 1 at START for the thrust and key 1 again at FLICK for the flick, with no
		 * climb replay.
		 */
		void thrustAndFlick() {
			press(START, 1);
			press(FLICK, 1);
		}

		void lift() {
			lift(0);
		}

		/**
		 * Thrust and flick shifted by offset, then a seven-block climb replayed over the same
		 * shifted ticks.
		 */
		void lift(int offset) {
			press(START + offset, 1);
			press(FLICK + offset, 1);
			rise(offset, 7.0D);
		}

		void rise(double height) {
			rise(0, height);
		}

		/**
		 * Moves the owner to riseFraction(step) × height on each tick from CONTACT + 2 to APEX,
		 * with step running from 1 to 10. With height 7, the owner stands at exactly 7 ×
		 * riseFraction(10) on APEX.
		 */
		void rise(int offset, double height) {
			for (int tick = CONTACT + 1 + 1; tick <= APEX; tick++) {
				double target = GlaiveRules.riseFraction(tick - CONTACT - 1) * height;
				helper.m_177127_(tick + offset, () -> moveOwner(0.0D, target));
			}
		}

		/**
		 * Presses every chain blow starting at move, advancing by each blow's chain gap except
		 * after A7. It then presses the command one tick after A7's last contact and returns that
		 * tick, from which callers schedule their final checks.
		 */
		int pressWholeChain(int move) {
			int tick = move;
			for (GlaiveRules.Move next : GlaiveRules.CHAIN) {
				if (next.chainBlow()) {
					press(tick, 0);
					if (next != GlaiveRules.Move.A7) {
						tick += next.chain;
					}
				}
			}
			int command = tick + GlaiveRules.Move.A7.lastContact() + 1;
			press(command, 0);
			return command;
		}

		/**
		 * Sends one input to GlaiveCombat on the given tick. For key 1 it also replays the dash a
		 * client would report: on ticks 1 to 7 after the press, the player moves to the recorded
		 * start plus thrustOffset(frame, thrustDistance(0)). This happens only if the press began
		 * on the ground and the thrust is still running without an impale.
		 */
		void press(int tick, int key) {
			// A one-element array lets the press lambda hand the start position to the replay
			// lambdas scheduled after it.
			final Vec3[] held = new Vec3[1];
			helper.m_177127_(tick, () -> {
				// Remember where a grounded thrust starts.
				if (key == 1 && !GlaiveCombat.impaling(player) && !player.m_20068_()) {
					held[0] = player.m_20182_();
				}
				GlaiveCombat.input(player, key, sequence++);
			});
			// Replay the client's own position along the dash while the thrust lasts.
			if (key != 1) {
				return;
			}
			// The replay always uses thrustDistance(0), whatever attunements are on.
			double dash = GlaiveRules.thrustDistance(0);
			for (int frame = 1; frame <= 7; frame++) {
				double forward = GlaiveRules.thrustOffset(frame, dash);
				helper.m_177127_(tick + frame, () -> {
					if (held[0] == null || GlaiveCombat.impaling(player)
							|| !GlaiveCombat.thrusting(player)) {
						return;
					}
					player.m_19890_(held[0].f_82479_, held[0].f_82480_, held[0].f_82481_ + forward, 0.0F, 0.0F);
				});
			}
		}

		/**
		 * Sends yaw 0 and the given pitch with no dash replay, used for the upward press.
		 */
		void press(int tick, int key, float pitch) {
			helper.m_177127_(tick, () -> GlaiveCombat.input(player, key, sequence++, 0.0F, pitch));
		}

		/**
		 * Teleports the owner relative to feet with zero rotation. The owner counts as on the
		 * ground only when height is exactly 0.
		 */
		void moveOwner(double forward, double height) {
			player.m_19890_(feet.f_82479_, feet.f_82480_ + height, feet.f_82481_ + forward, 0.0F, 0.0F);
			player.m_6853_(height == 0.0D);
		}

		void assertDamage(float expected) {
			assertDamage(target, expected);
		}

		/**
		 * Damage is maximum minus current health, so it assumes the victim started at full health;
		 * a tolerance of 0.001 absorbs float rounding.
		 */
		void assertDamage(LivingEntity victim, float expected) {
			float actual = victim.m_21233_() - victim.m_21223_();
			helper.m_246336_(Math.abs(actual - expected) < 0.001D,
					String.format(Locale.ROOT, "expected %.3f damage but got %.3f at tick %d",
							expected, actual, helper.m_177436_()));
		}

		/**
		 * Discards the primary target, closes the owner's peer and marks success. Any other
		 * spawned mob or peer must be removed by the test itself.
		 */
		void finish() {
			target.m_146870_();
			peer.close();
			helper.m_177412_();
		}
	}

	/**
	 * A training zombie that accepts only damage caused by the fixture's owner. It counts its
	 * server AI steps and can run a one-shot hook after a successful hurt.
	 */
	private static final class TestZombie extends Zombie {
		private final ServerPlayer owner;
		int aiTicks;
		Runnable afterHurt;

		TestZombie(ServerLevel level, ServerPlayer owner) {
			super(EntityType.f_20501_, level);
			this.owner = owner;
		}

		@Override
		protected boolean m_5884_() {
			return false;
		}

		/**
		 * Counts the step instead of running the inherited one, so aiTicks shows exactly when the
		 * server stepped this zombie's AI.
		 */
		@Override
		protected void m_8024_() {
			aiTicks++;
		}

		@Override
		public boolean m_6469_(DamageSource source, float amount) {
			// The hook is cleared before it runs, so it fires once and only after a hurt that
			// succeeded.
			boolean hurt = super.m_6469_(source, amount);
			if (hurt && afterHurt != null) {
				Runnable action = afterHurt;
				afterHurt = null;
				action.run();
			}
			return hurt;
		}

		@Override
		public boolean m_6673_(DamageSource source) {
			// Any source whose causing entity is not the owner is refused; the owner's own hits
			// still go through the inherited checks.
			return source.m_7639_() != owner || super.m_6673_(source);
		}
	}
}
