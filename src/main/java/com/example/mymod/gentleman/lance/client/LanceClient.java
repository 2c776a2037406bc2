package com.example.mymod.gentleman.lance.client;

import com.example.mymod.gentleman.lance.ChangeEverythingItem;
import com.example.mymod.gentleman.lance.ChosenSteedEntity;
import com.example.mymod.gentleman.lance.LancePackets;
import com.example.mymod.networking.ModMessages;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side lance state: server snapshot, attack/use key handling, movement root, slot lock. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class LanceClient {
    private LanceClient() {}

    /** The last server snapshot received by this client. */
    private static LancePackets.State snapshot = LancePackets.State.EMPTY;
    /** Game time at which the snapshot arrived; cooldown and remaining time count down from here. */
    private static long receivedGameTimeTicks;
    /**
     * Set on the first attack press and cleared on release, so each press sends exactly one 0 and
     * one 1.
     */
    private static boolean attackDown;
    private static boolean useDown;
    private static boolean useFired;
    private static boolean wasOnMount;
    /**
     * -1 means no charge is running; a release then sends nothing and charge() reports off.
     */
    private static long useStart = -1;
    /**
     * Pre-incremented in send, so the first input carries 1; previewSequence only ever raises it.
     */
    private static long sequence;
    /** Connection the current snapshot belongs to; a change of connection resets the state. */
    private static Object lastConnection;

    public static void accept(LancePackets.State s) {
        // Recording the connection here keeps the next tick from treating this snapshot as stale
        // and wiping it.
        lastConnection = Minecraft.m_91087_().m_91403_();
        snapshot = s;
        receivedGameTimeTicks = gameTime();
    }

    public static LancePackets.State snapshot() {
        return snapshot;
    }

    /** Chosen index from the local snapshot. */
    public static int chosen() {
        return snapshot.chosen();
    }

    /** The client level's game time, or 0 without a level. */
    private static long gameTime() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0L : level.m_46467_();
    }

    /** Remaining cooldown, counted down locally since the snapshot arrived. */
    public static float cooldown(float pt) {
        // Clamped at 0. Example: cooldown 40 received at tick 100, now tick 110 with pt 0.5, gives
        // 40 - 10.5 = 29.5.
        return Math.max(0.0F, snapshot.cooldown() - ((gameTime() + pt) - receivedGameTimeTicks));
    }

    /** Remaining skill time, counted down locally since the snapshot arrived. */
    public static float remaining(float pt) {
        return Math.max(0.0F, snapshot.remaining() - ((gameTime() + pt) - receivedGameTimeTicks));
    }

    static boolean holding() {
        LocalPlayer p = Minecraft.m_91087_().f_91074_;
        return p != null && p.m_21205_().m_41720_() instanceof ChangeEverythingItem;
    }

    public static boolean inSkill() {
        return snapshot.skill() != 0;
    }

    /** Skill 3 in stages 1 and 2 keeps the player in place. */
    static boolean rooted() {
        return snapshot.skill() == 3 && (snapshot.stage() == 1 || snapshot.stage() == 2);
    }

    /** The charge ratio for the meter (-1 = off), filling over 20 ticks while use is held. */
    public static float charge(float pt) {
        // Example: charge started at tick 100, now tick 105 with pt 0, gives 5 / 20 = 0.25; capped
        // at 1.0 from tick 120.
        return useDown && useStart >= 0 && !useFired ? Math.min(1.0F, (gameTime() + pt - useStart) / 20.0F) : -1.0F;
    }

    private static void send(int kind) {
        ModMessages.sendToServer(new LancePackets.Input(kind, ++sequence));
    }

    /** Takes over the attack and use keys while the lance is held or a skill is running, and no screen is open. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interaction(InputEvent.InteractionKeyMappingTriggered e) {
        Minecraft mc = Minecraft.m_91087_();
        // With no player or with any screen open, vanilla keeps the keys.
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        if (holding() || inSkill()) {
            if (e.isAttack() || e.isUseItem()) {
                e.setCanceled(true);
                e.setSwingHand(false);
            }
            // Attack takes precedence; an event that is an attack never reaches the use branch.
            if (e.isAttack() && !attackDown) {
                attackDown = true;
                send(0);
            } else if (e.isUseItem() && !useDown) {
                useDown = true;
                useFired = false;
                // During a skill, use sends 4 and starts no charge, so its release sends nothing.
                if (inSkill()) {
                    useStart = -1;
                    send(4);
                } else if (cooldown(0) <= 0) {
                    useStart = gameTime();
                    LancePresentation.charge(mc.f_91074_.m_19879_(), true);
                } else {
                    // On cooldown the press is swallowed but no charge runs, so neither 2 nor 3
                    // will follow.
                    useStart = -1;
                }
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Runs once per tick, at END.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        Object currentConnection = mc.m_91403_();
        // useFired, wasOnMount and sequence are kept across a connection change.
        if (currentConnection != lastConnection) {
            lastConnection = currentConnection;
            snapshot = LancePackets.State.EMPTY;
            useDown = false;
            attackDown = false;
            useStart = -1;
        }
        if (mc.f_91074_ == null) return;
        boolean onMount = mc.f_91074_.m_20202_() instanceof ChosenSteedEntity;
        // Shown only on the tick the player gets onto the steed, not every tick while riding.
        if (onMount && !wasOnMount) mc.f_91065_.m_93063_(Component.m_237115_("hud.fantasyweapons.lance.ride.mounted"), false);
        wasOnMount = onMount;
        if (attackDown && !mc.f_91066_.f_92096_.m_90857_()) {
            attackDown = false;
            send(1);
        }
        if (useDown) {
            if (!mc.f_91066_.f_92095_.m_90857_()) {
                useDown = false;
                // Released before 20 ticks: the charge display stops, and 2 is sent only if the
                // lance is still held.
                if (useStart >= 0 && !useFired) {
                    LancePresentation.charge(mc.f_91074_.m_19879_(), false);
                    if (holding()) send(2);
                }
                useStart = -1;
            } else if (useStart >= 0 && !useFired && gameTime() - useStart >= 20) {
                useFired = true;
                if (holding()) send(3);
            } else if (useStart >= 0 && !holding()) {
                LancePresentation.charge(mc.f_91074_.m_19879_(), false);
                useStart = -1;
            }
        }
        // Keep the hotbar selection on the slot the server locked.
        if (snapshot.lockedSlot() >= 0 && snapshot.lockedSlot() < 9) {
            // Applied every tick, so a hotbar change made locally is overwritten on the next tick.
            mc.f_91074_.m_150109_().f_35977_ = snapshot.lockedSlot();
        }
    }

    /** Clears all movement input while the player is rooted. */
    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent event) {
        if (!rooted()) return;
        Input input = event.getInput();
        // Zeroes both float inputs and clears every boolean key flag.
        input.f_108567_ = 0.0F;
        input.f_108566_ = 0.0F;
        input.f_108571_ = false;
        input.f_108570_ = false;
        input.f_108569_ = false;
        input.f_108568_ = false;
        input.f_108572_ = false;
        input.f_108573_ = false;
    }

    /** Blocks hotbar scrolling while a skill holds the slot lock. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void scroll(InputEvent.MouseScrollingEvent event) {
        // Requires both a locked slot and a running skill; tick enforces the slot lock without the
        // skill check.
        if (snapshot.lockedSlot() >= 0 && inSkill()) {
            event.setCanceled(true);
        }
    }

    /** Blocks container screens while a skill holds the slot lock. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void screen(ScreenEvent.Opening opening) {
        // Only container screens are refused; chat, pause and other screens still open.
        if (snapshot.lockedSlot() >= 0 && inSkill() && opening.getNewScreen() instanceof AbstractContainerScreen) {
            opening.setCanceled(true);
        }
    }

    public static void previewSequence(long value) {
        // Never lowers the counter; the next send uses at least value + 1.
        sequence = Math.max(sequence, value);
    }
}
