/*
 * Turns the local player's raw input into Godform Authority and colossus requests for the server,
 * and cancels local actions that Daystar or colossus riding forbid. Sprint presses from the
 * keyboard and mouse handlers share one pending-tap timestamp, so two presses close enough
 * together send a single Daystar toggle. Each client tick, queued authority-key clicks are used up
 * and forwarded, and the crown driver's attack key is polled. The attack-key state is sent only
 * when it changes, both from polling and from the attack trigger. The interaction, attack,
 * interact and use handlers run at highest priority to cancel attacks and item use while Daystar
 * is active.
 */
package com.example.mymod.Divine.authority.client;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.Divine.authority.AuthorityKeyPacket;
import com.example.mymod.Divine.authority.AuthorityRules;
import com.example.mymod.Divine.authority.DaystarTogglePacket;
import com.example.mymod.Divine.colossus.ColossusAttackPacket;
import com.example.mymod.Divine.colossus.ColossusBoardPacket;
import com.example.mymod.Divine.colossus.ColossusSeatEntity;
import com.example.mymod.Divine.colossus.client.ColossusClient;
import com.example.mymod.client.MyModClient;
import com.example.mymod.dragontongue.client.DragonCastClient;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.prototype.usurper.client.UsurperEndlessDay;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/** Client input for the Godform Authority system.
 *
 *  Sprint presses are caught from the key/mouse input events; two presses close enough together
 *  (per {@link AuthorityRules#doubleTap}) toggle Daystar. The authority key is sent to the server,
 *  and the Crown driver's attack state is sent as press/release edges while riding a colossus.
 *  Attacks and item use are cancelled while Daystar is active. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class AuthorityClientInput {

    private AuthorityClientInput() {}

    /**
     * Tick of the last eligible sprint press, or -1 when no tap is pending; it is cleared after a
     * toggle and whenever eligibility fails, so a press from before losing eligibility never pairs
     * with one after it.
     */
    private static long lastSprint = -1L;
    /**
     * Last attack state sent to the server; attackEdge compares against it so only changes are
     * sent, never one packet per tick.
     */
    private static boolean attackHeld;


    static void reset() { lastSprint = -1L; }

    /**
     * Eligible only with a player, no open screen, not paused, the ability flag set, the godform
     * and divine set present, and apotheosis path 2; absent player data counts as not eligible.
     */
    private static boolean canTap() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && mc.f_91080_ == null && !mc.m_91104_()
                && mc.f_91074_.m_150110_().f_35935_ && godified()
                && PlayerDataAccess.get(mc.f_91074_)
                        .map(data -> data.getApotheosisPath() == 2)
                        .orElse(false);
    }

    private static boolean godified() {
        var player = Minecraft.m_91087_().f_91074_;
        return player != null && GodformHandler.isGodified(player) && GodformHandler.hasDivineSet(player);
    }

    private static boolean blocked() {
        var mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && ClientAuthority.isDaystar(mc.f_91074_.m_19879_());
    }

    private static void sprintPress() {
        if (!canTap()) { reset(); return; }
        long now = ClientAuthority.ticks();
        // A successful pair resets the pending tap, so a third quick press starts a new pair
        // instead of toggling Daystar back.
        if (AuthorityRules.doubleTap(lastSprint, now)) {
            ModMessages.sendToServer(new DaystarTogglePacket());
            reset();
        } else {
            lastSprint = now;
        }
    }

    @SubscribeEvent
    public static void key(InputEvent.Key event) {
        // Repeats and releases are ignored, so holding sprint never counts as several taps.
        if (event.getAction() != GLFW.GLFW_PRESS) return;
        KeyMapping sprint = Minecraft.m_91087_().f_91066_.f_92091_;
        if (sprint.m_90832_(event.getKey(), event.getScanCode())) sprintPress();
    }

    @SubscribeEvent
    public static void mouse(InputEvent.MouseButton.Post event) {
        if (event.getAction() != GLFW.GLFW_PRESS) return;
        KeyMapping sprint = Minecraft.m_91087_().f_91066_.f_92091_;
        // Covers sprint bound to a mouse button, feeding the same pending tap as the keyboard.
        if (sprint.m_90830_(event.getButton())) sprintPress();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Drain every queued click, even the ones that are ignored.
        while (MyModClient.ModKeyBindings.GODFORM_AUTHORITY_KEY.m_90859_()) {
            // The Usurper night request and then the dragon cast take the click first; when either
            // claims it, no authority packet is sent.
            if (UsurperEndlessDay.askNight()) continue;
            if (DragonCastClient.legendKey()) continue;
            // The click is still used up here, so it does not carry over to a later tick when the
            // player becomes eligible.
            if (mc.f_91074_ == null || mc.f_91080_ != null || mc.m_91104_() || !godified()) continue;
            ModMessages.sendToServer(new AuthorityKeyPacket());
        }
        // Clears the pending tap on every ineligible tick, even without a sprint press.
        if (!canTap()) reset();
        // Polled so the held state also drops when a screen opens, the game pauses or the key is released.
        attackEdge(crownDriver() && mc.f_91080_ == null && !mc.m_91104_() && !blocked() && mc.f_91066_.f_92096_.m_90857_());
        // Besides cancelling new use below, this stops an item use that is already in progress
        // while Daystar is active.
        if (blocked() && mc.f_91074_.m_6117_()) mc.f_91074_.m_5810_();
    }

    private static boolean ridingColossus() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && player.m_20202_() instanceof ColossusSeatEntity;
    }

    private static boolean crownDriver() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Only the seat in slot 0 whose caster is this player counts as the crown driver; other
        // riders never send attack state.
        return player != null && player.m_20202_() instanceof ColossusSeatEntity seat && seat.slot() == 0 && seat.isCaster(player);
    }

    private static void attackEdge(boolean held) {
        // Holding the key for ten ticks sends one true packet, then one false packet when polling
        // first sees it released.
        if (held == attackHeld) return;
        attackHeld = held;
        if (Minecraft.m_91087_().f_91074_ != null) ModMessages.sendToServer(new ColossusAttackPacket(held));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Attacks while riding any colossus seat are cancelled without a swing; the driver's
        // trigger sends only the press, and the release comes from tick polling.
        if (event.isAttack() && ridingColossus()) {
            if (crownDriver() && !blocked()) attackEdge(true); // rising edge only
            event.setCanceled(true);
            event.setSwingHand(false);
            return;
        }
        // boardable gives a seat slot, or a negative value when none is in reach; a board request
        // uses up the use click.
        if (event.isUseItem() && player != null && !player.m_20159_()) {
            int slot = ColossusClient.boardable(player);
            if (slot >= 0) {
                ModMessages.sendToServer(new ColossusBoardPacket(slot));
                event.setCanceled(true);
                event.setSwingHand(false);
                return;
            }
        }
        // Outside those cases Daystar blocks both attack and use clicks.
        if (blocked() && (event.isAttack() || event.isUseItem())) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent event) {
        // The event also fires for other players, so only the local player's attacks are filtered.
        if (event.getEntity() != Minecraft.m_91087_().f_91074_) return;
        if (blocked() || ridingColossus()) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent event) {
        if (event.getEntity() != Minecraft.m_91087_().f_91074_) return;
        // Riding cancels only left-clicks on blocks; other interactions go through unless Daystar
        // is active.
        if (ridingColossus() && event instanceof PlayerInteractEvent.LeftClickBlock) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }
        if (!blocked()) return;
        if (event instanceof PlayerInteractEvent.LeftClickBlock
                || event instanceof PlayerInteractEvent.RightClickBlock
                || event instanceof PlayerInteractEvent.RightClickItem
                || event instanceof PlayerInteractEvent.EntityInteract
                || event instanceof PlayerInteractEvent.EntityInteractSpecific) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void use(LivingEntityUseItemEvent.Start event) {
        // Stops item use from starting during Daystar, alongside the per-tick stop in tick.
        if (event.getEntity() == Minecraft.m_91087_().f_91074_ && blocked()) event.setCanceled(true);
    }
}
