/*
 * Game test that drives the body lifecycle through real vanilla and Forge entry points with a fake
 * player. It returns early unless the fantasyweapons.baoshiGameTests property is set. The first
 * half wires a local BaoshiLifeCycle into BaoshiLifeBridge and checks the max-health, damage,
 * healing, food and return hooks. The second half calls BaoshiRuntime.install and runs the
 * production handlers: cultivation entry, manifestation, inventory locks, logout and login reload,
 * an interrupted lethal hit, retaliation on a dummy target and the return. The finally block
 * undoes the player, attribute and persistent-data changes and calls BaoshiRuntime.install again.
 */
package com.example.mymod.baoshi;

import com.example.mymod.MyMod;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Production-wiring verification. Runs only when the
 * {@code fantasyweapons.baoshiGameTests} system property is set.
 */
@GameTestHolder("fantasyweapons")
@PrefixGameTestTemplate(false)
public final class BaoshiGameTests {
    @GameTest(m_177046_ = "empty3x3", m_177042_ = 20)
    public static void vanillaHooks(GameTestHelper helper) {
        if (!Boolean.getBoolean("fantasyweapons.baoshiGameTests")) {
            helper.m_177284_("Run through the isolated runGameTestServer task");
            return;
        }
        // The second overridden method throws AssertionError, so any path that reaches it fails
        // the test instead of letting the player die.
        var player = new FakePlayer(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "BaoshiTest")) {
            @Override public boolean m_6673_(DamageSource source) { return false; }
            @Override public void m_6667_(DamageSource source) {
                throw new AssertionError("Player death must not run");
            }
        };
        var state = new BaoshiBodyState();
        var session = new BaoshiServerBodySession(player);
        var life = new BaoshiLifeCycle(state, session);
        // The base max health and current health are saved for the finally block. Max 40 and
        // health 17 are then set to match the OriginalBody passed to enter below.
        double baseMaxHealth = player.m_21051_(Attributes.f_22276_).m_22115_();
        float originalHealth = player.m_21223_();
        player.m_21051_(Attributes.f_22276_).m_22100_(40.0D);
        player.m_21153_(17.0F);
        // The local adapter counts only this player as active. It reports 108 as the maximum
        // except during RETURNING, when it reports the original maximum saved by the session.
        BaoshiLifeBridge.install(new BaoshiLifeBridge.Adapter() {
            @Override public boolean active(Player entity) { return entity == player && life.active(); }
            @Override public boolean rejectHealthWrite(Player entity, float health) {
                return life.rejectHealthWrite(health, player.m_21223_());
            }
            @Override public float finalDamage(Player entity, DamageSource source, float amount) {
                return life.finalDamage(amount);
            }
            @Override public float maximum(Player entity) {
                return state.phase() == BaoshiBodyState.Phase.RETURNING
                        ? session.originalMaximum() : BaoshiBodyState.FORM_MAX_HEALTH;
            }
        });
        try {
            // Brings bao to PASSIVE_CAP (107), one short of MAX_BAO.
            state.accumulatePassive(BaoshiBodyState.PASSIVE_FILL_TICKS);
            life.enter(new BaoshiBodyState.OriginalBody(17.0F, 40.0F, 12, 3.0F, 2.0F));
            life.finishEntry();
            helper.m_246336_(player.m_21233_() == BaoshiBodyState.FORM_MAX_HEALTH
                    && player.m_21223_() == BaoshiBodyState.FORM_MAX_HEALTH, "Fixed 108 hook");
            // The form must report 108 whatever the attribute says. The raw value of 500 persists
            // and is expected back after the return.
            player.m_21051_(Attributes.f_22276_).m_22100_(500.0D);
            helper.m_246336_(player.m_21233_() == BaoshiBodyState.FORM_MAX_HEALTH, "Ignore max health modifiers");
            // A 40-point hit passes through unchanged and takes the form from 108 to 68.
            float final40 = ForgeHooks.onLivingDamage(player, player.m_269291_().m_269425_(), 40.0F);
            helper.m_246336_(final40 == 40.0F && state.formHealth() == 68.0F, "Final damage hook");
            // Applying the damage is allowed, but the direct write of 108 must be rejected,
            // leaving 68.
            player.m_21153_(player.m_21223_() - final40);
            player.m_21153_(BaoshiBodyState.FORM_MAX_HEALTH);
            helper.m_246336_(player.m_21223_() == 68.0F, "Direct healing blocked");

            player.m_36324_().m_150378_(8.0F);
            player.m_36324_().m_38710_(player);
            helper.m_246336_(player.m_36324_().m_150380_() == 8.0F, "Food tick frozen");
            // Only the lifecycle's rewind may heal: 68 plus 10 gives 78.
            helper.m_246336_(life.rewindKersain(10.0F) == 10.0F && player.m_21223_() == 78.0F, "Authorized rewind");
            // 200 is at least 78, so the hit is lethal. The hook returns 0, the player stays alive
            // and 200 is recorded for retaliation.
            helper.m_246336_(ForgeHooks.onLivingDamage(player, player.m_269291_().m_269425_(), 200.0F) == 0.0F
                    && player.m_6084_() && state.lethalDamage() == 200.0F, "Lethal damage intercepted before death");
            // Retaliation runs with a no-op action so that returnOriginal can proceed. After the
            // return, the 500 max, health 17 and food 12 must all be back.
            life.retaliate(() -> { });
            life.returnOriginal();
            helper.m_246336_(player.m_21233_() == 500.0F && player.m_21223_() == 17.0F, "Original attributes preserved");
            helper.m_246336_(player.m_36324_().m_38702_() == 12, "Original hunger restored");

            // Second half: a stored state at bao 107 is placed in persistent data under the key
            // the login handler reads, with the chestplate equipped.
            BaoshiRuntime.install();
            var cultivating = new BaoshiBodyState();
            cultivating.accumulatePassive(BaoshiBodyState.PASSIVE_FILL_TICKS);
            player.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.BAOSHI_BODY.get()));
            player.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42747_));
            player.getPersistentData().m_128365_("fantasyweapons_baoshi_body",
                    BaoshiBodyCodec.encode(cultivating));
            BaoshiProgressHandler.login(new PlayerEvent.PlayerLoggedInEvent(player));
            // The dummy gets 1000 health so that it survives both the 5-point player hit and the
            // later retaliation. The hit followed by one end-phase tick must start entry.
            var targetDummy = new Zombie(EntityType.f_20501_, helper.m_177100_());
            targetDummy.m_21051_(Attributes.f_22276_).m_22100_(1_000.0D);
            targetDummy.m_21153_(1_000.0F);
            targetDummy.m_6034_(player.m_20185_() + 2.0D, player.m_20186_(), player.m_20189_());
            helper.m_177100_().m_7967_(targetDummy);
            BaoshiProgressHandler.finalDamage(
                    targetDummy, player.m_269291_().m_269075_(player), 5.0F);
            BaoshiProgressHandler.tick(
                    new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            helper.m_246336_(BaoshiRuntime.active(player), "Production cultivation entry");
            // 60 end-phase ticks are expected to finish entry at the full 108.
            for (int i = 0; i < 60; i++) {
                BaoshiRuntime.tick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            }
            helper.m_246336_(BaoshiRuntime.active(player) && player.m_21223_() == BaoshiBodyState.FORM_MAX_HEALTH,
                    "Production manifested");
            // The stored tag and its break_effects entry are captured by identity. After one more
            // idle tick both must still be the same objects, which shows that idle ticks don't
            // rebuild the saved snapshot.
            CompoundTag manifestedTag = player.getPersistentData().m_128469_("fantasyweapons_baoshi_body");
            Tag breakSnapshot = manifestedTag.m_128423_("break_effects");
            BaoshiRuntime.tick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            helper.m_246336_(manifestedTag == player.getPersistentData().m_128469_("fantasyweapons_baoshi_body")
                    && breakSnapshot == manifestedTag.m_128423_("break_effects"),
                    "Idle manifested tick does not rebuild persistent snapshot");
            // A pickup click on slot 6 of the player inventory menu (the chest armor slot) must
            // leave the cursor empty and the chestplate in place.
            player.f_36095_.m_150399_(6, 0, ClickType.PICKUP, player);
            helper.m_246336_(player.f_36095_.m_142621_().m_41619_()
                    && player.m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof BaoshiChestplate,
                    "Armor pickup locked");
            // Using the main-hand item must FAIL, per the assertion, so it cannot swap out the
            // equipped chestplate.
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42473_));
            helper.m_246336_(Items.f_42473_.m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND).m_19089_()
                    == InteractionResult.FAIL, "Right-click armor swap locked");
            // 108 minus 40 leaves 68, and the logout and login cycle must keep it.
            float reloadDamage = ForgeHooks.onLivingDamage(player, player.m_269291_().m_269425_(), 40.0F);
            player.m_21153_(player.m_21223_() - reloadDamage);
            BaoshiRuntime.logout(new PlayerEvent.PlayerLoggedOutEvent(player));
            BaoshiRuntime.login(new PlayerEvent.PlayerLoggedInEvent(player));
            helper.m_246336_(player.m_21223_() == 68.0F, "Production reload retains health");

            // Reflection failure becomes an AssertionError, so the test stops instead of
            // continuing with the protection named in the message still in effect.
            try {
                Field spawnProtection = ServerPlayer.class.getDeclaredField("f_8921_");
                spawnProtection.setAccessible(true);
                spawnProtection.setInt(player, 0);
            } catch (ReflectiveOperationException exception) {
                throw new AssertionError("Could not disable test player's spawn protection", exception);
            }
            // Zeroing this counter, together with the reflected field above, lets the 500-point
            // hurt call below actually land.
            player.f_19802_ = 0;
            // Amplifier 1 for 100 ticks, applied before the hit; the same effect is later expected
            // on the dummy with its remaining duration.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 1));
            // The hit result and health are put in the assertion message to help diagnose a
            // failure. The player must survive at exactly 1 health and the offhand item must stay
            // unconsumed.
            boolean totemDamageApplied = player.m_6469_(player.m_269291_().m_269425_(), 500.0F);
            helper.m_246336_(player.m_6084_() && player.m_21223_() == 1.0F, "Actual lethal hit keeps original alive; hit=" + totemDamageApplied + " health=" + player.m_21223_());
            helper.m_246336_(player.m_21206_().m_150930_(Items.f_42747_), "Totem not consumed");
            // 60 ticks are expected to finish the return: health 17, food 12, the dummy damaged
            // below 1000 and the effect carried over.
            for (int i = 0; i < 60; i++) {
                BaoshiRuntime.tick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
            }
            helper.m_246336_(!BaoshiRuntime.active(player) && player.m_21223_() == 17.0F
                    && player.m_36324_().m_38702_() == 12, "Production return completed");
            helper.m_246336_(targetDummy.m_21223_() < 1_000.0F, "Recorded final blow returned as damage");
            var transferredEffect = targetDummy.m_21124_(MobEffects.f_19597_);
            helper.m_246336_(transferredEffect != null && transferredEffect.m_19564_() == 1
                    && transferredEffect.m_19557_() > 0 && transferredEffect.m_19557_() <= 100,
                    "Negative effect transferred with remaining duration");
            helper.m_177412_();
        } finally {
            // Runs even when an assertion throws, so the player state, attributes and stored tag
            // are reset for later tests.
            BaoshiRuntime.logout(new PlayerEvent.PlayerLoggedOutEvent(player));
            BaoshiRuntime.install();
            player.m_21051_(Attributes.f_22276_).m_22100_(baseMaxHealth);
            player.m_21153_(originalHealth);
            player.getPersistentData().m_128473_("fantasyweapons_baoshi_body");
        }
    }
}
