/*
 * Registers four client-side command trees when Forge fires the client command registration event.
 * Each on, off or strength branch passes a fixed value or a parsed argument to a handler. The
 * handler writes it through a ClientPrefs setter, sends the player a translated feedback line and
 * returns 1 as the success count. No state is kept in this class.
 */
package com.example.mymod.client;

import com.example.mymod.client.audio.ModReverb;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client commands for preferences flipped mid-session: court music from others, bloom, reverb and
 * reduced effects. Each one writes to {@link ClientPrefs}.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ClientPrefCommands {
    private ClientPrefCommands() {}

    @SubscribeEvent
    public static void register(RegisterClientCommandsEvent event) {
        // A bare /courtmusic flips the setting: it reads the current value and passes its
        // negation, so true becomes false and the reverse.
        event.getDispatcher().register(
                Commands.m_82127_("courtmusic")
                        .executes(c -> courtMusic(c, !ClientPrefs.hearOthersCourtMusic()))
                        .then(Commands.m_82127_("on").executes(c -> courtMusic(c, true)))
                        .then(Commands.m_82127_("off").executes(c -> courtMusic(c, false))));
        // /fwbloom has no bare form. The strength argument is limited by its argument type to 0.0
        // through 3.0, so a value such as 4 is rejected before bloomStrength runs.
        event.getDispatcher().register(
                Commands.m_82127_("fwbloom")
                        .then(Commands.m_82127_("on").executes(c -> bloom(c, true)))
                        .then(Commands.m_82127_("off").executes(c -> bloom(c, false)))
                        .then(Commands.m_82127_("strength").then(Commands.m_82129_("value",
                                DoubleArgumentType.doubleArg(0.0, 3.0))
                                .executes(c -> bloomStrength(c, DoubleArgumentType.getDouble(c, "value"))))));
        event.getDispatcher().register(
                Commands.m_82127_("fwreverb")
                        .then(Commands.m_82127_("on").executes(c -> reverb(c, true)))
                        .then(Commands.m_82127_("off").executes(c -> reverb(c, false))));
        // Softens screen flashes, shakes and field-of-view punches.
        event.getDispatcher().register(
                Commands.m_82127_("fwcomfort")
                        .then(Commands.m_82127_("on").executes(c -> comfort(c, true)))
                        .then(Commands.m_82127_("off").executes(c -> comfort(c, false))));
    }

    /**
     * The feedback key follows the requested value, not a read-back of the stored one.
     */
    private static int comfort(CommandContext<CommandSourceStack> ctx, boolean on) {
        ClientPrefs.setReduceEffects(on);
        ctx.getSource().m_288197_(() -> Component.m_237115_(
                on ? "command.fantasyweapons.comfort.on" : "command.fantasyweapons.comfort.off"), false);
        return 1;
    }

    private static int courtMusic(CommandContext<CommandSourceStack> ctx, boolean on) {
        ClientPrefs.setHearOthersCourtMusic(on);
        ctx.getSource().m_288197_(() -> Component.m_237115_(
                on ? "hud.fantasyweapons.lance.court_music.on" : "hud.fantasyweapons.lance.court_music.off"), false);
        return 1;
    }

    /**
     * The reply reads bloom() back rather than using on, so with FW_BLOOM=0 set, /fwbloom on still
     * reports bloom as off.
     */
    private static int bloom(CommandContext<CommandSourceStack> ctx, boolean on) {
        ClientPrefs.setBloom(on);
        ctx.getSource().m_288197_(() -> Component.m_237115_(
                ClientPrefs.bloom() ? "command.fantasyweapons.bloom.on" : "command.fantasyweapons.bloom.off"), false);
        return 1;
    }

    /**
     * setReverb stores the value before ModReverb.preferencesChanged is called. The reply reads
     * reverb() back, so FW_REVERB=0 gives the off key even after /fwreverb on. Otherwise the key
     * suffix is external when soundPhysicsPresent is true, else on.
     */
    private static int reverb(CommandContext<CommandSourceStack> ctx, boolean on) {
        ClientPrefs.setReverb(on);
        ModReverb.preferencesChanged();
        // Tells the player when another mod handles the acoustics instead.
        String msg = !ClientPrefs.reverb() ? "off" : (ModReverb.soundPhysicsPresent() ? "external" : "on");
        ctx.getSource().m_288197_(() -> Component.m_237115_(
                "command.fantasyweapons.reverb." + msg), false);
        return 1;
    }

    /**
     * The reply shows bloomStrength(), which returns the FW_BLOOM_STRENGTH override when one is
     * set: with an override of 0.5, /fwbloom strength 2 stores 2.0 but reports 0.5.
     */
    private static int bloomStrength(CommandContext<CommandSourceStack> ctx, double value) {
        ClientPrefs.setBloomStrength(value);
        ctx.getSource().m_288197_(() -> Component.m_237110_(
                "command.fantasyweapons.bloom.strength", ClientPrefs.bloomStrength()), false);
        return 1;
    }
}
