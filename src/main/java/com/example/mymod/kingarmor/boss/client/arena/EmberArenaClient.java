package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.networking.EmberArenaActionPacket;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.networking.ModMessages;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

// ════════════════════════════════════════════════════════════════════════════════════
//  ── CLIENT — holds the last EmberArenaStatePacket for the renderers/HUD, opens the
//  │           arena screen when asked, and places units by looking + right-clicking
//  │           a block.
// ════════════════════════════════════════════════════════════════════════════════════

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)

public final class EmberArenaClient {
    private EmberArenaClient() {
    }

    /** Farthest the player may place/remove a unit from. */
    private static final double REACH = 64.0;

// ════════════════════════════════════════════════════════════════════════════════════
//  ── STATE — the last packet; null when the server has given us no role
// ════════════════════════════════════════════════════════════════════════════════════
    // The arena screen, HUD and renderers all read this

    static EmberArenaStatePacket state;

// ════════════════════════════════════════════════════════════════════════════════════
//  ── PLACING — whether clicks place and remove units; cleared whenever the role
//  │           can't direct or the arena is not in edit.
// ════════════════════════════════════════════════════════════════════════════════════
    // …plus the side and unit the next click places

    static boolean placing = false;
    /**
     * Side and unit survive a role drop and a state change; only placing is cleared. Placing again
     * starts from the last choice.
     */
    static EmberArenaKinds.Side side = EmberArenaKinds.Side.LEFT;
    static EmberArenaKinds.Unit unit = EmberArenaKinds.Unit.KING;
    static int format = 0;

// ════════════════════════════════════════════════════════════════════════════════════
//  ── MARKS — whether marks are drawn; on by default.
// ════════════════════════════════════════════════════════════════════════════════════

    static boolean marks = true;

// ════════════════════════════════════════════════════════════════════════════════════
//  ── NETWORK OUT + LATER — the single send point for player actions (the screens
//  │           send through it too); later is a delayed one, sent on the client tick
//  │           once due and dropped if the state clears first.
// ════════════════════════════════════════════════════════════════════════════════════

    static void send(EmberArenaActionPacket packetIn) {
        ModMessages.sendToServer(packetIn);
    }

    /**
     * Only one delayed packet is held. A second call replaces the first and restarts the wait. For
     * example, a delayMs of 500 makes it due 500 ms after the current Util.m_137550_ reading.
     */
    static void sendLater(EmberArenaActionPacket packetIn, long delayMs) {
        later = packetIn;
        laterAt = Util.m_137550_() + delayMs;
    }

    static boolean sending() {
        return later != null;
    }

    /**
     * laterAt is left as it was. onTick checks later first, so the stale time is never read.
     */
    static void cancelLater() {
        later = null;
    }

    private static EmberArenaActionPacket later;
    private static long laterAt;

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent pEvent) {
        // Runs once per tick, on the END phase only. It costs nothing while no delayed packet is
        // held.
        if (pEvent.phase != TickEvent.Phase.END || later == null) {
            return;
        }
        // A cleared state means the role was dropped, so the pending action is thrown away rather
        // than sent.
        if (state == null) {
            later = null;
        } else if (Util.m_137550_() >= laterAt) {
            // Cleared before sending, so the packet goes out exactly once.
            EmberArenaActionPacket p = later;
            later = null;
            send(p);
        }
    }

// ════════════════════════════════════════════════════════════════════════════════════
//  ── STATE + RECEIVE — a password request opens the password box; no role drops the
//  │           state and closes the arena screen; otherwise the state is kept and the
//  │           arena screen is refreshed, or opened when the packet asks for it.
// ════════════════════════════════════════════════════════════════════════════════════
    // True once we've ever held state from this server

    private static boolean everEntered = false;

    public static EmberArenaStatePacket state() {
        return state;
    }

    public static boolean everEntered() {
        return everEntered;
    }

    public static boolean placing() {
        return placing;
    }

    public static EmberArenaKinds.Side placingSide() {
        return side;
    }

    public static EmberArenaKinds.Unit placingUnit() {
        return unit;
    }

    public static boolean marks() {
        return marks;
    }

    public static Entity aimed() {
        Minecraft mc = Minecraft.m_91087_();
        return placing && inArena() ? aimedUnit(mc) : null;
    }

    static int count(EmberArenaKinds.Side pSide, EmberArenaKinds.Unit unitIn) {
        if (state == null) {
            return 0;
        }
        int n = 0;
        for (EmberArenaStatePacket.UnitView u : state.units()) {
            if (u.side() == pSide.ordinal() && u.unit() == unitIn.ordinal()) {
                n++;
            }
        }
        return n;
    }

    public static void receive(EmberArenaStatePacket packetIn) {
        Minecraft mc = Minecraft.m_91087_();
        // Handled before anything else, so a password prompt leaves the held state and placing
        // untouched.
        if (packetIn.askPassword()) {
            mc.m_91152_(new EmberArenaPasswordScreen());
            return;
        }
        // A NONE role wipes all client-side arena state. It closes only the arena screen; any
        // other open screen stays.
        if (packetIn.role() == EmberArenaKinds.Role.NONE) {
            state = null;
            placing = false;
            EmberArenaStatsView.forget();
            ArenaBroadcast.forget();
            ArenaSeries.forget();
            if (mc.f_91080_ instanceof EmberArenaScreen) {
                mc.m_91152_(null);
            }
            return;
        }
        state = packetIn;
        // Set only for a real role and never reset here, so it stays true after the role is
        // dropped.
        everEntered = true;
        ArenaBroadcast.onState(packetIn);
        ArenaEchoes.onState(packetIn);
        // Placing survives an update only while the role can direct and the arena is in EDIT.
        if (!packetIn.role().directs() || packetIn.state() != EmberArenaKinds.State.EDIT) {
            placing = false;
        }
        // An update refreshes an open arena screen, but opens one only when the packet asks, so
        // updates never pop it up on their own.
        if (mc.f_91080_ instanceof EmberArenaScreen screen) {
            screen.refresh();
        } else if (packetIn.open()) {
            mc.m_91152_(new EmberArenaScreen());
        }
    }

// ════════════════════════════════════════════════════════════════════════════════════
//  ── IN ARENA — the shared gate
// ════════════════════════════════════════════════════════════════════════════════════

    public static boolean inArena() {
        Minecraft mc = Minecraft.m_91087_();
        // Callers rely on this gate: once it passes, state, level and player are all non-null.
        return state != null && mc.f_91073_ != null && mc.f_91074_ != null
                && mc.f_91073_.m_46472_().equals(NewKingArena.DIMENSION);
    }

// ════════════════════════════════════════════════════════════════════════════════════
//  ── KEY — only while in the arena and in no GUI: [F7] the arena screen, [F6] the
//  │        director, [F9] the arena hall, [F8] the stats view (once the match has
//  │        ended and the broadcast is showing, it toggles the summary instead)
// ════════════════════════════════════════════════════════════════════════════════════

    @SubscribeEvent
    public static void onKey(InputEvent.Key pEvent) {
        Minecraft mc = Minecraft.m_91087_();
        // Action 1 is a press, so held-key repeats and releases do nothing. Any open screen blocks
        // these keys, so typing never triggers them.
        if (pEvent.getAction() != 1 || mc.f_91080_ != null || !inArena()) {
            return;
        }
        if (pEvent.getKey() == 296) {
            mc.m_91152_(new EmberArenaScreen());
        }
        if (pEvent.getKey() == 295) {
            ArenaDirector.toggle();
        }
        if (pEvent.getKey() == 298) {
            mc.m_91152_(new ArenaHallScreen());
        }
        if (pEvent.getKey() == 297 && EmberArenaStatsView.has()) {
            // F8 toggles the summary only after the match has ended with the broadcast showing;
            // otherwise it cycles the stats view.
            if (state.state() == EmberArenaKinds.State.ENDED && ArenaBroadcast.shown) {
                ArenaSummary.toggle(ArenaResult.summaryShowing());
            } else {
                EmberArenaStatsView.cycle();
            }
        }
    }

// ════════════════════════════════════════════════════════════════════════════════════
//  ── PLACING INPUT — all gated to while placing: the wheel cycles the unit, shift+wheel
//  │                  flips the side, and a right-click places where you look. Left
//  │                  click removes the unit in the crosshair.
// ════════════════════════════════════════════════════════════════════════════════════

    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent pEvent) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns before cancelling, so outside placing, or with a zero delta, the scroll keeps
        // its usual effect.
        if (!placing || mc.f_91080_ != null || !inArena() || pEvent.getScrollDelta() == 0) {
            return;
        }
        pEvent.setCanceled(true);
        if (Screen.m_96638_()) {
            // Shift+scroll flips which side you place for
            side = side.other();
        } else {
            // Scrolling up steps back through the units and down steps forward. floorMod wraps
            // both ends: from ordinal 0 with 5 units, up gives 4.
            int dir = pEvent.getScrollDelta() > 0 ? -1 : 1;
            EmberArenaKinds.Unit[] units = EmberArenaKinds.Unit.values();
            unit = units[Math.floorMod(unit.ordinal() + dir, units.length)];
        }
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12490_.m_203334_(), 1.6F, 0.25F));
    }

    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered pEvent) {
        Minecraft mc = Minecraft.m_91087_();
        // inArena runs before state.role(), so state is non-null there.
        if (!placing || !inArena() || !state.role().directs() || mc.f_91074_ == null) {
            return;
        }
        if (pEvent.isUseItem()) {
            // Right click places where you look, within reach; a hit on any face
            // other than the top is lifted onto the top of that block
            pEvent.setCanceled(true);
            pEvent.setSwingHand(false);
            HitResult hit = mc.f_91074_.m_19907_(REACH, mc.m_91296_(), false);
            // A miss or a non-block hit sends nothing, though the click stays cancelled.
            if (!(hit instanceof BlockHitResult bhr) || hit.m_6662_() != HitResult.Type.BLOCK) {
                return;
            }
            Vec3 p = bhr.m_82450_();
            // A top-face hit keeps the exact hit height. Any other face lifts to the block's y +
            // 1, so a side hit on a block at y 64 places at 65.0. The hit's x and z are kept
            // either way.
            double floorY = bhr.m_82434_() == Direction.UP
                    ? p.f_82480_ : bhr.m_82425_().m_123342_() + 1;
            send(EmberArenaActionPacket.place(side.ordinal(), unit.ordinal(),
                    new Vec3(p.f_82479_, floorY, p.f_82481_), mc.f_91074_.m_146908_()));
        } else if (pEvent.isAttack()) {
            // Left click removes the unit under the crosshair
            pEvent.setCanceled(true);
            pEvent.setSwingHand(false);
            // The click is cancelled even with no unit aimed, so blocks are never broken while
            // placing.
            Entity target = aimedUnit(mc);
            if (target != null) {
                send(EmberArenaActionPacket.of(EmberArenaActionPacket.Action.REMOVE , target.m_19879_(), 0));
            }
        }
    }

    /** The placed unit under the crosshair within reach, or null. */
    static Entity aimedUnit(Minecraft mc) {
        // Needs a player and a state, which every caller first checks through inArena. Only
        // entities listed in state.units() can be picked.
        Vec3 eye = mc.f_91074_.m_20299_(mc.m_91296_());
        Vec3 looked = mc.f_91074_.m_20252_(mc.m_91296_());
        Vec3 end = eye.m_82549_(looked.m_82490_(REACH));
        // The player's box is stretched along the look by REACH and grown by 1, so units beside
        // the ray are still candidates.
        AABB box = mc.f_91074_.m_20191_().m_82369_(looked.m_82490_(REACH)).m_82400_(1.0);
        // The last argument is REACH squared, 4096 for a reach of 64.
        EntityHitResult hit = ProjectileUtil.m_37287_(mc.f_91074_, eye, end, box,
                target -> state.units().stream().anyMatch(u -> u.entityId() == target.m_19879_()),
                REACH * REACH);
        return hit == null ? null : hit.m_82443_();
    }

// ════════════════════════════════════════════════════════════════════════════════════
//  ── HUD — the hint panel top-left, each side's standing under it when not placing,
//  │        and the stats panel or its offer; while the broadcast or the director is
//  │        showing, only the stats panel.
// ════════════════════════════════════════════════════════════════════════════════════

    static void renderHud(ForgeGui gui, GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        if (!inArena() || mc.f_91080_ instanceof EmberArenaScreen) {
            return;
        }
        // This is the fight view: the broadcast is showing outside EDIT and the player is not
        // placing.
        boolean director = ArenaBroadcast.shown && state.state() != EmberArenaKinds.State.EDIT && !placing;
        if (director || ArenaDirector.active()) {
            // No control prompts over the fight: just whatever toggle is open
            if (EmberArenaStatsView.mode != EmberArenaStatsView.Mode.OFF && !mc.f_91066_.f_92062_) {
                EmberArenaStatsView.render(graphics, mc.f_91062_, screenWidth, screenHeight);
            }
            return;
        }
        // F1 clears the whole HUD, top and bottom
        if (mc.f_91066_.f_92062_) {
            return;
        }
        Font font = mc.f_91062_;
        MutableComponent main;
        MutableComponent hint = null;
        int accent = 0xE0A040;
        if (placing) {
            Entity target = aimedUnit(mc);
            EmberArenaStatePacket.UnitView mine = target == null ? null
                    : state.units().stream().filter(u -> u.entityId() == target.m_19879_()).findFirst().orElse(null);
            if (mine != null) {
                // An aimed unit: name it and recolour the accent red
                EmberArenaKinds.Side s = EmberArenaKinds.Side.values()[mine.side()];
                main = Component.m_237110_("gui.fantasyweapons.ember_arena.hint.remove",
                        sideName(s), Component.m_237115_(EmberArenaKinds.Unit.values()[mine.unit()].key()));
                accent = 0xE0503A;
            } else {
                main = Component.m_237110_("gui.fantasyweapons.ember_arena.hint.placing",
                        sideName(side), Component.m_237115_(unit.key()), count(side, unit));
                accent = side.color;
            }
            // The controls get their own compact line, so the one contextual line
            // keeps the panel's width to itself
            hint = Component.m_237115_("gui.fantasyweapons.ember_arena.hint.placing_keys");
        } else {
            // Locale.ROOT keeps the key fixed on any system locale; EDIT always gives
            // "...hint.edit".
            main = Component.m_237115_("gui.fantasyweapons.ember_arena.hint." + state.state().name().toLowerCase(Locale.ROOT));
        }
        // The hint line is drawn at 0.75 scale, so its width counts at 0.75. The panel is capped
        // to leave 6 px at each screen edge.
        int hintWidth = Math.max(font.m_92852_(main), hint == null ? 0 : (int) (font.m_92852_(hint) * 0.75F));
        int w = Math.min(hintWidth + 16, screenWidth - 12);
        int x = 6;
        int y = 6;
        // 15 px tall for one line, 24 with the key line under it.
        int h = hint == null ? 15 : 24;
        graphics.m_280509_(x, y, x + w, y + h, 0x9A120C0A);
        // Accents are plain RGB; the OR makes them fully opaque.
        graphics.m_280509_(x, y + h - 1, x + w, y + h, 0xFF000000 | accent);
        graphics.m_280509_(x, y, x + 2, y + h - 1, 0xFF000000 | accent);
        graphics.m_280614_(font, main, x + 8, y + 4, 0xFFF1E3C8, false);
        if (hint != null) {
            // Push and pop keep the 0.75 scale from leaking into later drawing.
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(x + 8, y + 14, 0);
            graphics.m_280168_().m_85841_(0.75F, 0.75F, 1);
            graphics.m_280614_(font, hint, 0, 0, 0xFFB0A494, false);
            graphics.m_280168_().m_85849_();
        }
        if (!placing) {
            sides(graphics, font, mc, x, y + h + 6);
        }
        // The stats panel if open, otherwise, once the match has ended, the offer to open it
        if (EmberArenaStatsView.mode != EmberArenaStatsView.Mode.OFF) {
            EmberArenaStatsView.render(graphics, font, screenWidth, screenHeight);
        } else if (EmberArenaStatsView.has() && state.state() == EmberArenaKinds.State.ENDED) {
            MutableComponent offer = Component.m_237115_("gui.fantasyweapons.ember_arena.stats.offer");
            int ow = font.m_92852_(offer) + 12;
            graphics.m_280509_(screenWidth - ow - 6, 30, screenWidth - 6, 44, 0x9A120C0A);
            graphics.m_280509_(screenWidth - ow - 6, 43, screenWidth - 6, 44, 0xFFE0A040);
            graphics.m_280614_(font, offer, screenWidth - ow, 33, 0xFFF1E3C8, false);
        }
    }

    static Component sideName(EmberArenaKinds.Side pSide) {
        return Component.m_237115_("gui.fantasyweapons.ember_arena.side." + pSide.name().toLowerCase(Locale.ROOT));
    }

    /** Last max health seen per unit entity id, used while the entity isn't loaded. */
    private static final Map<Integer, Float> MAX_SEEN = new HashMap<>();

    /** Each side's standing, drawn under the hint when not placing: a bar for the side
     *  as a whole, one line per unique unit type under it, and a soldier tally. */
    private static void sides(GuiGraphics graphics, Font font, Minecraft mc, int x, int y) {
        // Unique unit labels sit 3 px further right than side names, which the +3 covers, so every
        // bar starts at the same bx.
        int labelWidth = 0;
        for (EmberArenaKinds.Side s : EmberArenaKinds.Side.values()) {
            labelWidth = Math.max(labelWidth, font.m_92852_(
                    Component.m_237115_("gui.fantasyweapons.ember_arena.side." + s.name().toLowerCase(Locale.ROOT))));
        }
        for (EmberArenaKinds.Unit u : EmberArenaKinds.Unit.values()) {
            if (u.unique) {
                labelWidth = Math.max(labelWidth, font.m_92852_(Component.m_237115_(u.key())) + 3);
            }
        }
        int bx = x + 10 + labelWidth;
        int barW = 92;
        for (EmberArenaKinds.Side s : EmberArenaKinds.Side.values()) {
            EnumMap<EmberArenaKinds.Unit, float[]> unique = new EnumMap<>(EmberArenaKinds.Unit.class);
            float teamCur = 0;
            float teamMax = 0;
            int soldiers = 0;
            int soldiersAlive = 0;
            for (EmberArenaStatePacket.UnitView u : state.units()) {
                // Unit ordinals outside the enum are skipped rather than indexed.
                if (u.side() != s.ordinal() || u.unit() < 0 || u.unit() >= EmberArenaKinds.Unit.values().length) {
                    continue;
                }
                EmberArenaKinds.Unit type = EmberArenaKinds.Unit.values()[u.unit()];
                Entity e = mc.f_91073_ .m_6815_(u.entityId());
                float cur = 0;
                // An unloaded entity counts 0 health against its last seen max, or 1 if never
                // seen, so it pulls the side's share down.
                float max = MAX_SEEN.getOrDefault(u.entityId(), 1F);
                if (e instanceof LivingEntity le) {
                    max = le.m_21233_();
                    MAX_SEEN.put(u.entityId(), max);
                    // A dead entity still adds its full max, so a side's bar falls as units die.
                    cur = le.m_6084_() ? le.m_21223_() : 0;
                }
                teamCur += cur;
                teamMax += max;
                if (type.unique) {
                    // Each row holds current health, max health and count, in that order.
                    float[] row = unique.computeIfAbsent(type, k -> new float[3]);
                    row[0] += cur;
                    row[1] += max;
                    row[2]++;
                } else {
                    soldiers++;
                    if (cur > 0) {
                        soldiersAlive++;
                    }
                }
            }
            int c = 0xFF000000 | s.color;
            graphics.m_280509_(x, y, x + 2, y + 9, c);
            graphics.m_280614_(font, Component.m_237115_("gui.fantasyweapons.ember_arena.side." + s.name().toLowerCase(Locale.ROOT)),
                    x + 5, y + 1, c, true);
            // A zero max shows an empty bar and "-" instead of dividing by zero. 30 of 40 health
            // shows 75%.
            bar(graphics, bx, y + 2, barW, 5, teamMax <= 0 ? 0 : teamCur / teamMax, c);
            graphics.m_280056_(font, teamMax <= 0 ? "-" : Math.round(teamCur / teamMax * 100) + "%",
                    bx + barW + 4, y + 1, 0xFFEDE3D2, true);
            y += 11;

            for (Map.Entry<EmberArenaKinds.Unit, float[]> e : unique.entrySet()) {
                float[] r = e.getValue();
                MutableComponent label = Component.m_237115_(e.getKey().key());
                int labelColor = r[0] > 0 ? 0xFFD8CCBA : 0xFF6E6258;
                graphics.m_280614_(font, label, x + 8, y, labelColor, true);
                bar(graphics, bx, y + 2, barW - 30, 3, r[1] <= 0 ? 0 : r[0] / r[1], r[0] > 0 ? c : 0xFF5A4E46);
                // The count is shown only when a side has more than one of the same unique type.
                if (r[2] > 1) {
                    graphics.m_280056_(font, "×" + (int) r[2], bx + barW - 26, y, labelColor, true);
                }
                y += 10;
            }
            if (soldiers > 0) {
                graphics.m_280614_(font, Component.m_237110_("gui.fantasyweapons.ember_arena.soldiers",
                        soldiersAlive, soldiers), x + 8, y, 0xFFB0A494, true);
                y += 10;
            }
            y += 5;
        }
    }

    /** A bar: dark track, fill in the given colour, and a top highlight. */
    private static void bar(GuiGraphics graphics, int x, int y, int w, int h, float frac, int color) {
        graphics.m_280509_(x - 1, y - 1, x + w + 1, y + h + 1, 0xB0000000);
        // The fraction is clamped to 0..1, so a 92 px bar at 0.5 fills 46 px.
        int fill = Math.round(w * Math.max(0, Math.min(1, frac)));
        graphics.m_280509_(x, y, x + fill, y + h, color);
        graphics.m_280509_(x, y, x + fill, y + 1, 0x50FFFFFF);
    }
}
