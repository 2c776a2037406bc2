package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.MyMod;
import com.example.mymod.networking.BlazingSunLeapPacket;
import com.example.mymod.networking.ModMessages;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Turns the attack and use keys into Blazing Sun leap packets.
 *
 * <ul>
 *   <li>While Iron Cavalry is active, use sends {@code STOMP} and attack sends {@code STRIKE}.</li>
 *   <li>Holding the Blazing Sun, pressing attack sends {@code BEGIN} with the crosshair entity
 *       (or {@code -1}); letting go of the key sends {@code RELEASE} with the same target.</li>
 * </ul>
 *
 * <p>Vanilla swing and attack are suppressed for these presses. A held press is cancelled when
 * the level changes, a screen opens or the weapon is no longer held.</p>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BlazingSunInputHandler {

    /** Whether a {@code BEGIN} was sent for the current press: gates the matching {@code RELEASE}. */
    private static boolean attackLatched;
    /** The target sent with {@code BEGIN}, re-sent with the {@code RELEASE}. {@code -1} = no entity. */
    private static int initialTargetId = -1;
    /** Level the player was in last tick, to notice a level change. */
    private static ClientLevel lastLevel;

    private BlazingSunInputHandler() {
    }

    @SubscribeEvent
    public static void onAttack(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.m_91087_();
        // No packet is sent while f_91074_ is null or f_91080_ is set, and the event is left
        // uncancelled, so vanilla handles the key.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        // Iron Cavalry is checked before the attack filter so that use presses are caught too.
        // Neither Iron Cavalry path sets attackLatched, so no RELEASE follows them.
        if (ClientIronCavalryState.isActive() && event.isUseItem()) {
            event.setCanceled(true);
            event.setSwingHand(false);
            ModMessages.sendToServer(new BlazingSunLeapPacket(BlazingSunLeapPacket.Action.STOMP, -1));
            return;
        }
        if (!event.isAttack()) return;

        if (ClientIronCavalryState.isActive()) {
            event.setCanceled(true);
            event.setSwingHand(false);
            ModMessages.sendToServer(new BlazingSunLeapPacket(BlazingSunLeapPacket.Action.STRIKE, -1));
            return;
        }

        // When this check fails, the event is left alone and the vanilla attack proceeds.
        if (!mc.f_91074_.m_21205_().m_150930_(MyMod.BLAZING_SUN.get())) return;

        // The ability owns the attack key while the weapon is held: swing and attack are suppressed.
        event.setCanceled(true);
        event.setSwingHand(false);

        // BEGIN is sent once per press; the tick handler sends RELEASE when the key is let go.
        if (attackLatched) return;
        attackLatched = true;
        // Only an entity hit gives a target; a block or a miss sends -1. The id is stored so
        // RELEASE names the same target even if the crosshair moves.
        initialTargetId = mc.f_91077_ instanceof EntityHitResult eh ? eh.m_82443_().m_19879_() : -1;
        ModMessages.sendToServer(new BlazingSunLeapPacket(BlazingSunLeapPacket.Action.BEGIN, initialTargetId));
    }

    /**
     * Cancels the held press on a level change or when the weapon can no longer be used, and
     * sends {@code RELEASE} once the attack key is no longer down.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();

        // lastLevel starts null, so the first tick with a level counts as a change. cancel() sends
        // nothing then, because no press is latched.
        if (mc.f_91073_ != lastLevel) {
            cancel();
            lastLevel = mc.f_91073_;
        }

        // While Iron Cavalry is active, a latched press survives even without the Blazing Sun
        // held.
        boolean weaponReady = mc.f_91074_ != null && mc.f_91080_ == null
                && (ClientIronCavalryState.isActive()
                    || mc.f_91074_.m_21205_().m_150930_(MyMod.BLAZING_SUN.get()));
        if (!weaponReady) {
            cancel();
            return;
        }

        // The press ends once m_90857_ reports false. The latch is then reset so the next press
        // sends BEGIN again.
        if (attackLatched && !mc.f_91066_.f_92096_.m_90857_()) {
            ModMessages.sendToServer(new BlazingSunLeapPacket(BlazingSunLeapPacket.Action.RELEASE, initialTargetId));
            attackLatched = false;
            initialTargetId = -1;
        }
    }

    /** Sends {@code CANCEL} if a press is held. Safe to call when nothing is active. */
    private static void cancel() {
        // This guard means repeated calls send at most one CANCEL per press.
        if (!attackLatched) return;
        attackLatched = false;
        initialTargetId = -1;
        ModMessages.sendToServer(new BlazingSunLeapPacket(BlazingSunLeapPacket.Action.CANCEL, -1));
    }
}
