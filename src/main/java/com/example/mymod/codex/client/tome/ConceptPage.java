/*
 * Draws and drives the concept chapter page: the left pane shows a ring of attunement nodes and a
 * legend, and the right pane shows the selected level's text or a list of fusion candidates,
 * followed by action buttons. tick() compares the host's current level with the last level it saw,
 * which starts the ignite animation and resets the selection, scroll and picker state. Drawing
 * registers hit areas on tome.hits. Their callbacks (select, toggleSelected, fuse, pick) change
 * the shared selection and picker fields, which the next draw then reads. Level, enabled flags,
 * candidates and material counts are asked from tome.host each time they are needed.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.codex.concept.ConceptDeconstructionDefinition;
import com.example.mymod.codex.concept.ConceptDeconstructionRegistry;
import com.example.mymod.codex.concept.ConceptDeconstructionService;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * Concept chapter page: a ring of attunement levels around the concept's icon.
 *
 * <p>Each level can be selected from the ring or the legend below it; disabled levels remain
 * visible so their text can still be read.
 *
 * <p>Fusion takes several clicks.  The first click on the fuse button lists the candidate
 * items; once a spare one is picked, the button has to be clicked again and then once more
 * within {@link #CONFIRM_TICKS} to confirm.  Picking another candidate rearms that confirmation.
 */
final class ConceptPage extends TomePage {

    // ── Geometry ───────────────────────────────────────────────────────────────────────────────
    private static final float RING_X = 182f;
    /**
     * Centre of the ring in page coordinates; node() places every level node at distance RING_R
     * from this point.
     */
    private static final float RING_Y = 142f;
    private static final float RING_R = 54f;

    /**
     * Length of the fusion confirmation window, in the same units as time(); confirming() compares
     * the time since confirmAt against it.
     */
    private static final float CONFIRM_TICKS = 80f;

    /**
     * Null when the archive or the deconstruction registry has no entry for the route id; both
     * draw methods then return early, and max()/level() fall back to 6 and 0.
     */
    @Nullable private final CodexArchive.Entry entry;
    @Nullable private final ConceptDeconstructionDefinition def;
    private final Scroll bodyScroll = new Scroll();

    /**
     * One-based level shown in the right pane and highlighted in the ring and legend; kept within
     * 1..max().
     */
    private int selected = 1;
    /**
     * -1 means no level has been seen yet, so the first tick only sets the selection and does not
     * play the ignite effect.
     */
    private int observedLevel = -1;

    /**
     * -1000 is a time far in the past, so confirming() is false: at time() 0, 0 - (-1000) = 1000,
     * which is not below 80.
     */
    private float confirmAt = -1000f;
    /**
     * Start time of the ignite burst; drawRing plays it for 30 time units on node igniteNode, a
     * zero-based index, or not at all while igniteNode is -1.
     */
    private float igniteAt = -1000f;
    private int igniteNode = -1;

    /** Whether the right pane is displaying the candidate list instead of the level body. */
    private boolean picking;

    /**
     * Inventory slot of the picked candidate, paired with {@link #pickedStack} so that a moved
     * or changed stack no longer counts as picked.
     */
    private int pickedSlot = -1;
    /**
     * An empty stack together with pickedSlot -1 means nothing is picked.
     */
    private ItemStack pickedStack = ItemStack.f_41583_;
    /**
     * Separate scroll state for the candidate list, so the level body keeps its own offset.
     */
    private final Scroll pickScroll = new Scroll();

    /**
     * Both lookups use the route's entry id; the registry's optional becomes null when it is
     * empty.
     */
    ConceptPage(Tome t, Route route) {
        super(t, route);
        entry = tome.archive.get(route.entryId());
        def = ConceptDeconstructionRegistry.get(route.entryId()).orElse(null);
    }

    /**
     * The fallback of 6 keeps the ring geometry and loops working when there is no definition,
     * since node() divides by max().
     */
    private int max()             { return def == null ? 6 : def.maxAttunement(); }
    private int level()           { return def == null ? 0 : tome.host.conceptLevel(def.entryId()); }
    private boolean enabled(int i){ return def != null && tome.host.conceptEnabled(def.entryId(), i); }
    private boolean prerequisiteMissing() { return def != null && tome.host.conceptPrerequisiteMissing(def.entryId()); }
    /**
     * Stays false while confirmAt holds -1000; fuse() arms it by storing the current time.
     */
    private boolean confirming()  { return time() - confirmAt < CONFIRM_TICKS; }

    @Override
    void tick() {
        int now = level();
        // Only a rise in level plays the burst. A drop, or the first observation, falls through to
        // the reset below without sound.
        if (observedLevel >= 0 && now > observedLevel) {
            igniteAt = time();
            // The newly reached level N is node N-1. Example: level rising from 2 to 3 lights node
            // 2, drawn as III.
            igniteNode = now - 1;
            tome.sound(SoundEvents.f_144243_, 0.9f, 1.10f);
            tome.sound(SoundEvents.f_11887_, 0.5f, 1.40f);
        }
        if (observedLevel != now) {
            observedLevel = now;
            // Point at the next level, or at the last one once all are reached.
            selected = Mth.m_14045_(now >= max() ? max() : now + 1, 1, max());
            confirmAt = -1000f;
            bodyScroll.reset();
            closePicker();
        }
        // Checked every tick while the picker is open, because the player's inventory can change
        // under it; pickedCandidate() then stops matching.
        if (picking && pickedSlot >= 0 && pickedCandidate() == null) {
            // The picked stack is gone or changed.  Do not leave a stale confirmation button
            // pointing at a different inventory item.
            pickedSlot = -1;
            pickedStack = ItemStack.f_41583_;
            confirmAt = -1000f;
        }
    }

    /** Asked from the host on every call rather than cached. */
    private List<ConceptDeconstructionService.Candidate> candidates() {
        return def == null ? List.of() : tome.host.conceptCandidates(def);
    }

    /**
     * A candidate matches only when it is in the same slot, is still spare, and its stack still
     * equals the stored one under ItemStack's comparison. Any change returns null, which disables
     * confirmation.
     */
    @Nullable private ConceptDeconstructionService.Candidate pickedCandidate() {
        for (ConceptDeconstructionService.Candidate candidate : candidates()) {
            if (candidate.slot() == pickedSlot && candidate.spare()
                    && ItemStack.m_41728_(candidate.stack(), pickedStack)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Leaves the picker and clears the pick and any armed confirmation together, so a reopened
     * picker never starts armed.
     */
    private void closePicker() {
        picking = false;
        pickedSlot = -1;
        pickedStack = ItemStack.f_41583_;
        confirmAt = -1000f;
    }

    @Override
    void shown() {
        // Runs one tick on show, so the selection and observed level are in sync before the first
        // draw.
        tick();
    }

    // ── Header ───────────────────────────────────────────────────────────────────────────────
    @Override Component headLeft() {
        // Breadcrumb of chapter name and entry name; a missing entry gives an empty name rather
        // than null.
        return Component.m_237110_("codex.fantasyweapons.tome.crumb",
                tome.chapterName(Route.Tab.CONCEPT),
                entry == null ? Component.m_237119_() : entry.name());
    }

    @Override Component headRight() {
        return Component.m_237115_("codex.fantasyweapons.concept.title");
    }

    // ── Left: the ring ─────────────────────────────────────────────────────────────────────────
    @Override
    void drawLeft(GuiGraphics g) {
        // Nothing is drawn without both a definition and an archive entry, and no hit areas are
        // registered either.
        if (def == null || entry == null) return;
        TomeInk.Chapter a = chapter();
        int lvl = level();

        // The item label sits above the ring.
        float iconY = 62f;
        TomeDraw.item(g, entry.icon(), 70f, iconY, 14f);
        bold(g, fit(entry.name(), 150f, 1.0f), 82f, iconY - 4f, 1.0f,
                0xECE5D4, 1f);

        MutableComponent attunement = Component.m_237110_(
                "codex.fantasyweapons.concept.attunement", lvl, max());
        float ax = 302f;
        // The chip is right-aligned so that it ends 10 units left of ax, whatever the text width;
        // the last argument highlights it once every level is reached.
        chip(g, attunement, ax - width(attunement, TomeDraw.small) - 10f, iconY - 5f, a.ink,
                lvl >= max());

        drawRing(g, lvl);
        drawLegend(g, lvl);
    }

    private float[] node(int index) {
        // Starts at -π/2 so node 0 sits straight above the centre, then steps 2π/max() per node.
        // With screen y pointing down, the steps run clockwise. Example with max 6: node 1 is at
        // angle -π/6, giving about (228.8, 115).
        double angle = -Math.PI / 2.0 + Math.PI * 2.0 * index / max();
        return new float[]{RING_X + RING_R * (float) Math.cos(angle),
                RING_Y + RING_R * (float) Math.sin(angle)};
    }

    private void drawRing(GuiGraphics g, int lvl) {
        TomeInk.Chapter a = chapter();
        boolean prerequisiteMissing = prerequisiteMissing();
        // While the prerequisite is missing, reached links, spokes and the centre rings use a
        // fixed colour instead of the chapter ink.
        int burstInk = prerequisiteMissing ? 0x928B7D : a.ink;
        double spin = time() * 0.005;

        // ── Burst light: always present; brighter with each level reached ─
        HudPainter glow = light(g);
        // Glow strength grows linearly from 0.06 at level 0 to 0.16 at max. Example: level 3 of 6
        // gives 0.11.
        glow.glow(RING_X, RING_Y, 76f, a.ink, 0.060f + 0.100f * lvl / max());
        end(glow);

        HudPainter p = paint(g);
        TomeDraw.dashedRing(p, RING_X, RING_Y, RING_R + 14f, 0.6f, 60, 0.4f,
                spin, a.ink, 0.3f);
        TomeDraw.ticks(p, RING_X, RING_Y, RING_R + 18f, RING_R + 21f, max() * 4,
                -spin * 0.5, 0.5f, a.ink, 0.3f);
        for (int i = 0; i < max(); i++) {
            float[] from = node(i);
            float[] to = node((i + 1) % max());
            // Segment i joins node i to node i+1, and it is lit only when both levels it connects
            // are reached. Example: level 3 of 6 lights segments 0 and 1. The closing segment from
            // the last node back to node 0 is lit only at full attunement.
            boolean links = i + 1 < lvl || i + 1 == max() && lvl >= max();
            p.line(from[0], from[1], to[0], to[1], links ? 1.1f : 0.6f,
                    links ? burstInk : 0x4A4453, links ? 0.85f : 0.8f);
            // A spoke from the centre to each node, brighter for reached levels.
            p.line(RING_X, RING_Y, from[0], from[1], 0.5f,
                    i < lvl ? burstInk : 0x4A4453,
                    i < lvl ? 0.35f : 0.40f);
        }
        p.disc(RING_X, RING_Y, 19f, 0x0F1214, 1f);
        p.circle(RING_X, RING_Y, 19f, 0.8f, burstInk, 0.8f);
        p.circle(RING_X, RING_Y, 22f, 0.5f, burstInk, 0.35f);
        end(p);
        HudPainter ignite = light(g);
        for (int i = 0; i < max(); i++) {
            // Steady glow only on nodes that are reached, enabled and not blocked by a missing
            // prerequisite; the sine phase offset by i keeps the nodes from pulsing in step.
            if (i < lvl && enabled(i + 1) && !prerequisiteMissing) {
                float[] n = node(i);
                float pulse = 0.8f + 0.2f * Mth.m_14031_(time() * 0.1f + i);
                ignite.glow(n[0], n[1], 14f, a.ink, 0.35f * pulse);
            }
        }
        // t runs from 0 to 1 over 30 time units. The ring grows from radius 8 to 34 while its
        // width and alpha fall to 0.
        if (igniteNode >= 0 && time() - igniteAt < 30f) {
            float t = (time() - igniteAt) / 30f;
            float[] n = node(igniteNode);
            ignite.circle(n[0], n[1], 8f + t * 26f, 1.2f * (1f - t), a.glow, 1f - t);
            ignite.glow(n[0], n[1], 30f * (1f - t * 0.5f), a.glow, 0.6f * (1f - t));
            TomeDraw.sparkle(ignite, n[0], n[1], 12f * (1f - t) + 4f, t * 2.0,
                    0xFFFFFF, 1f - t);
        }
        end(ignite);

        // Concept icon at the centre of the ring.
        TomeDraw.item(g, entry.icon(), RING_X, RING_Y, 22f);

        for (int i = 0; i < max(); i++) {
            float[] n = node(i);
            int levelNumber = i + 1;
            boolean reached = levelNumber <= lvl;
            // A node counts as on only if its level is reached and enabled; reached but disabled
            // nodes get a struck-through look below.
            boolean on = reached && enabled(levelNumber);

            // The single next level to reach breathes its rim alpha between 0 and 1.
            boolean next = levelNumber == lvl + 1;
            String key = "node:" + levelNumber;
            float hv = tome.hits.hover(key);

            HudPainter gem = paint(g);
            if (levelNumber == selected) {
                TomeDraw.dashedRing(gem, n[0], n[1], 12.5f, 0.7f, 8, 0.55f,
                        time() * 0.05, a.glow, 0.95f);
            }
            gem.disc(n[0], n[1], 8.5f,
                    on && !prerequisiteMissing ? TomeDraw.mix(a.wash, a.ink, 0.45f) : 0x121417,
                    1f);
            // Rim colour: ink for the next level, grey for other unreached ones, glow for on,
            // grey-brown for on with the prerequisite missing, and a warning tone for reached but
            // disabled.
            int rim = !reached ? next ? a.ink : 0x4A4453
                    : on ? prerequisiteMissing ? 0x928B7D : a.glow : 0xE58C6E;
            float breathe = next ? 0.5f + 0.5f * Mth.m_14031_(time() * 0.2f) : 1f;
            gem.circle(n[0], n[1], 8.5f, 0.8f + hv * 0.4f, rim, breathe);
            if (reached && !on) {
                gem.line(n[0] - 4.5f, n[1] + 4.5f, n[0] + 4.5f, n[1] - 4.5f, 0.7f,
                        0xE58C6E, 0.8f);
            }
            end(gem);
            centered(g, Component.m_237113_(roman(levelNumber)), n[0] + 0.3f, n[1] - 3f, TomeDraw.small,
                    on && !prerequisiteMissing ? 0xFFFFFF
                            : reached ? 0xC5BDAC : 0x928B7D, 1f);

            // A 20x20 box centred on the node; the tooltip is the roman numeral followed by the
            // level title.
            tome.hits.add(key, n[0] - 10f, n[1] - 10f, n[0] + 10f, n[1] + 10f,
                    () -> select(levelNumber),
                    List.of(Component.m_237113_(roman(levelNumber) + "  ")
                            .m_7220_(Component.m_237115_(def.levelTitleKey(levelNumber)))));
        }
    }

    private void drawLegend(GuiGraphics g, int lvl) {
        TomeInk.Chapter a = chapter();
        float y = 218f;
        float row = 15.5f;
        for (int i = 1; i <= max(); i++) {
            // Rows are 15.5 units apart starting at 218. With max 6, the last row starts at 295.5.
            float ry = y + (i - 1) * row;
            boolean reached = i <= lvl;
            boolean on = reached && enabled(i);
            String key = "row:" + i;
            float hv = tome.hits.hover(key);
            boolean sel = i == selected;

            HudPainter rh = paint(g);
            // A background is drawn only for the selected row or a hovered one; hover alpha scales
            // with the hover fraction.
            if (sel || hv > 0.01f) {
                TomeDraw.roundedRect(rh, 62f, ry, 302f, ry + row - 2f, 3f,
                        a.wash, sel ? 0.85f : 0.5f * hv);
            }
            if (sel) rh.line(62.8f, ry + 2f, 62.8f, ry + row - 4f, 1.2f, a.ink, 1f);
            float markerX = 294f;
            float markerY = ry + (row - 2f) * 0.5f;
            // Marker: a padlock for unreached rows, a filled dot for enabled ones, and a hollow
            // dot for reached but disabled ones.
            if (!reached) {
                TomeGlyphs.padlock(rh, markerX, markerY - 0.5f, 3.2f, true, 0x5F5A53, 1f);
            } else if (on) {
                rh.disc(markerX, markerY, 2.4f, a.ink, 1f);
            } else {
                rh.circle(markerX, markerY, 2.4f, 0.7f, 0xE58C6E, 1f);
            }
            end(rh);
            int rail = reached ? on ? a.ink : 0xE58C6E : 0x5F5A53;
            text(g, Component.m_237113_(roman(i)), 68f, ry + 3f, TomeDraw.small, rail, 1f);
            text(g, fit(Component.m_237115_(def.levelTitleKey(i)), 196f, 1f),
                    86f, ry + 2.5f, 1f,
                    reached ? sel ? a.glow : 0xECE5D4 : 0x928B7D, 1f);
            // Copied into an effectively final local so the lambda captures this row's level, not
            // the loop variable.
            int target = i;
            tome.hits.add(key, 62f, ry, 302f, ry + row - 2f, () -> select(target));
        }
    }

    // ── Right: level record or concept picker ──────────────────────────────────────────────────
    @Override
    void drawRight(GuiGraphics g) {
        if (def == null || entry == null) return;
        TomeInk.Chapter a = chapter();
        int lvl = level();
        boolean reached = selected <= lvl;
        boolean on = reached && enabled(selected);
        // A reached level whose prerequisite is missing shows the ascension-required state,
        // whatever its enabled flag.
        boolean lockGuardian = reached && prerequisiteMissing();

        float left = 338f;
        float y = 57f;
        text(g, Component.m_237110_("codex.fantasyweapons.tome.concept.level", roman(selected)),
                left, y, TomeDraw.small, a.ink, 1f);
        MutableComponent levelTitle = Component.m_237115_(def.levelTitleKey(selected));
        HudPainter hero = light(g);
        if (reached) hero.glow(378f, 74f, 60f, 12f, a.ink, 0.12f, 0f);
        end(hero);
        bold(g, fit(levelTitle, 240f, 1.5f), left, y + 11f, 1.5f,
                reached ? a.glow : 0xC5BDAC, 1f);
        String stateKey = !reached ? "codex.fantasyweapons.concept.state.locked"
                : lockGuardian ? "codex.fantasyweapons.concept.state.ascension_required"
                : on ? "codex.fantasyweapons.concept.state.level_enabled"
                : "codex.fantasyweapons.concept.state.level_disabled";
        chip(g, Component.m_237115_(stateKey), left, y + 31f,
                reached && !lockGuardian ? on ? 0x8FD6A6 : 0xE58C6E : 0x928B7D,
                on && !lockGuardian);

        // Two specific entry ids get an extra settings row at y 252, and only while the picker is
        // closed.
        boolean showGuardianChoices = !picking
                && def.entryId().equals("fantasyweapons:guardian_charm");
        boolean showGuanlanForm = !picking
                && def.entryId().equals("fantasyweapons:guanlan");
        if (picking) {
            drawPicker(g);
        } else {
            drawBody(g, showGuardianChoices || showGuanlanForm, reached);
        }
        if (showGuardianChoices) {
            float settingsY = 252f;
            drawGuardianSettings(g, settingsY);
        }
        if (showGuanlanForm) {
            drawGuanlanSetting(g, 252f, lvl);
        }
        drawActions(g, lvl, on, reached);
    }

    private void drawBody(GuiGraphics g, boolean hasSettings, boolean reached) {
        float left = 338f;
        float topmost = 106f;
        // The lower bottom leaves room for the settings row drawn at 252.
        float bottom = hasSettings ? 246f
                : 266f;
        List<FormattedCharSequence> lines = TomeDraw.wrap(font,
                Component.m_237115_(def.levelBodyKey(selected)), 236f, 1f);
        float lineHeight = 11f;
        // The scroll content height is the wrapped line count times 11.
        bodyScroll.begin(g, left, topmost, 574f, bottom, lines.size() * lineHeight);
        for (int i = 0; i < lines.size(); i++) {
            float lineY = topmost + i * lineHeight - bodyScroll.offset;
            // Lines more than one line height above the top, or below the bottom, are skipped
            // rather than drawn under the clip.
            if (lineY < topmost - lineHeight || lineY > bottom) continue;
            TomeDraw.text(g, font, lines.get(i), left, lineY, 1f,
                    TomeDraw.argb(reached ? 0xECE5D4 : 0xC5BDAC, 1f), false);
        }
        bodyScroll.end(g);
    }

    private void drawActions(GuiGraphics g, int lvl, boolean on, boolean reached) {
        TomeInk.Chapter a = chapter();
        float left = 338f;
        float rightMax = 578f;
        // Number of usable materials reported by the host; zero disables fusion and colours the
        // resource line as a warning.
        int availableMaterials = tome.host.conceptIngredients(def);
        boolean completed = lvl >= max();
        MutableComponent resource = completed
                ? Component.m_237115_("codex.fantasyweapons.concept.completed")
                : Component.m_237110_("codex.fantasyweapons.concept.material",
                availableMaterials);
        HudPainter rule = paint(g);
        TomeDraw.leadRule(rule, left, rightMax, 273f, a.ink, 0.3f);
        end(rule);
        text(g, resource, left, 278f, TomeDraw.small,
                completed ? a.ink : availableMaterials > 0 ? 0xC5BDAC : 0xE58C6E, 1f);

        float y = 290f;
        float compactWidth = 74f;
        if (picking) {
            button(g, "concept:cancel", left, y, left + compactWidth, y + 18f,
                    Component.m_237115_("codex.fantasyweapons.tome.concept.pick_cancel"),
                    ButtonStyle.OUTLINE, true, this::closePicker, List.of());
        } else {
            button(g, "concept:toggle", left, y, left + compactWidth, y + 18f,
                    Component.m_237115_(on ? "codex.fantasyweapons.concept.disable"
                            : "codex.fantasyweapons.concept.enable"),
                    ButtonStyle.OUTLINE, reached, this::toggleSelected, List.of());
        }

        // With the picker closed, the fuse button only needs materials and an incomplete concept,
        // because its first click just opens the picker. With the picker open, a valid picked
        // candidate is also required.
        boolean canFuse = !completed && availableMaterials > 0 && (!picking || pickedCandidate() != null);
        boolean confirmingFuse = picking && confirming() && canFuse;
        // Label order: the confirm label while armed, a pick-first prompt when the picker is open
        // without a valid pick, and otherwise the fuse label for the next level, capped at max().
        MutableComponent fuseLabel = confirmingFuse
                ? Component.m_237110_("codex.fantasyweapons.tome.concept.confirm_fuse", roman(lvl + 1))
                : picking && !canFuse && !completed && availableMaterials > 0
                ? Component.m_237115_("codex.fantasyweapons.tome.concept.pick_first")
                : Component.m_237110_("codex.fantasyweapons.tome.concept.fuse",
                roman(Math.min(max(), lvl + 1)));
        // Completion overrides every label chosen above.
        if (completed) fuseLabel = Component.m_237115_("codex.fantasyweapons.concept.completed");
        button(g, "concept:fuse", left + compactWidth + 6f, y, rightMax, y + 18f,
                fuseLabel,
                confirmingFuse ? ButtonStyle.WARNING : ButtonStyle.PRIMARY, canFuse, this::fuse,
                canFuse ? List.of(Component.m_237115_(picking
                        ? "codex.fantasyweapons.tome.concept.fuse_tip"
                        : "codex.fantasyweapons.tome.concept.pick_tip")) : List.of());
    }

    private void drawPicker(GuiGraphics g) {
        TomeInk.Chapter a = chapter();
        float left = 338f;
        float rightMax = 578f;
        sectionLabel(g, Component.m_237115_("codex.fantasyweapons.tome.concept.pick_title"),
                left, rightMax, 106f, a.ink);

        List<ConceptDeconstructionService.Candidate> candidates = candidates();
        float listTop = 119f;
        float listBottom = 268f;
        float cell = 25f;
        // No candidates at all: only a warning is shown, and no scroll area or hit areas are
        // registered.
        if (candidates.isEmpty()) {
            text(g, Component.m_237115_("message.fantasyweapons.concept.missing_ingredient"),
                    left, listTop + 4f, TomeDraw.small, 0xE58C6E, 1f);
            return;
        }

        pickScroll.begin(g, left, listTop, 574f, listBottom, candidates.size() * cell);
        for (int i = 0; i < candidates.size(); i++) {
            ConceptDeconstructionService.Candidate candidate = candidates.get(i);
            float rowY = listTop + i * cell - pickScroll.offset;
            // Rows wholly outside listTop..listBottom after scrolling are skipped.
            if (rowY + cell < listTop || rowY > listBottom) continue;
            drawCandidate(g, candidate, rowY, cell - 3f, listTop, listBottom);
        }
        pickScroll.end(g);
    }

    private void drawCandidate(GuiGraphics g, ConceptDeconstructionService.Candidate candidate,
                               float y, float h, float clipTop, float clipBottom) {
        TomeInk.Chapter a = chapter();
        ItemStack stack = candidate.stack();
        boolean sacrifice = candidate.spare();
        // Local flag that shadows the selected field; it marks this row as the current pick, using
        // the same slot and stack test as pickedCandidate().
        boolean selected = sacrifice && candidate.slot() == pickedSlot
                && ItemStack.m_41728_(stack, pickedStack);
        String key = "pick:" + candidate.slot();
        // Non-spare rows never report hover, so their outline and marker stay fixed.
        float hv = sacrifice ? tome.hits.hover(key) : 0f;

        float left = 338f;
        float rightEdge = 574f;
        HudPainter row = paint(g);
        if (selected) {
            TomeDraw.roundedRect(row, left, y, rightEdge, y + h, 3f, a.wash, 0.9f);
            TomeDraw.roundedOutline(row, left, y, rightEdge, y + h, 3f,
                    0.8f, a.glow, 0.95f);
        } else {
            TomeDraw.roundedRect(row, left, y, rightEdge, y + h, 3f,
                    sacrifice ? 0x141319 : 0x111014, 0.9f);
            TomeDraw.roundedOutline(row, left, y, rightEdge, y + h, 3f,
                    0.6f, sacrifice ? TomeDraw.mix(0x4A4453, a.ink, 0.6f * hv) : 0x4A4453,
                    sacrifice ? 1f : 0.6f);
        }
        float selectedX = rightEdge - 9f;
        float selectedY = y + h * 0.5f;
        if (!sacrifice) {
            TomeGlyphs.padlock(row, selectedX, selectedY - 0.5f, 3.2f, true, 0x5F5A53, 1f);
        } else if (selected) {
            row.diamond(selectedX, selectedY, 3.2f, a.glow, 1f);
        } else {
            row.circle(selectedX, selectedY, 2.6f, 0.7f,
                    TomeDraw.mix(0x928B7D, a.ink, hv), 1f);
        }
        end(row);

        float iconX = left + 11f;
        TomeDraw.item(g, stack, iconX, y + h * 0.5f, 14f);
        float textLeft = left + 22f;
        // Text fills the row up to 8 units left of the marker.
        float textWidth = selectedX - 8f - textLeft;
        text(g, fit(stack.m_41786_(), textWidth, 1f), textLeft, y + 2.5f, 1f,
                sacrifice ? 0xECE5D4 : 0x928B7D, 1f);
        text(g, fit(details(candidate), textWidth, TomeDraw.small), textLeft, y + 13f, TomeDraw.small,
                sacrifice ? 0xC5BDAC : 0x5F5A53, 1f);
        // The hit area is clipped to the visible part of the list.
        float hitTop = Math.max(y, clipTop);
        float hitBottom = Math.min(y + h, clipBottom);
        if (hitBottom > hitTop) {
            tome.hits.add(key, left, hitTop, rightEdge, hitBottom,
                    sacrifice ? () -> pick(candidate) : () -> {}, List.of(), stack);
        }
    }

    private Component details(ConceptDeconstructionService.Candidate candidate) {
        ItemStack stack = candidate.stack();
        int slot = candidate.slot();
        // Slots 0-8 are shown as hotbar 1-9, and slot 9 onward as bag positions from 1. Example:
        // slot 12 is bag 4.
        MutableComponent text = slot < 9
                ? Component.m_237110_("codex.fantasyweapons.tome.concept.pick_hotbar", slot + 1)
                : Component.m_237110_("codex.fantasyweapons.tome.concept.pick_bag", slot - 8);
        // Each detail after the location is appended with a dot separator, and only when it
        // applies.
        int enchantments = EnchantmentHelper.m_44831_(stack).size();
        if (enchantments > 0) {
            text.m_130946_(" · ")
                    .m_7220_(Component.m_237110_("codex.fantasyweapons.tome.concept.pick_enchanted",
                            enchantments)
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        // Only more than one unlocked appearance slot is listed.
        int appearanceSlots = forgedSlots(stack);
        if (appearanceSlots > 1) {
            text.m_130946_(" · ")
                    .m_7220_(Component.m_237110_("codex.fantasyweapons.tome.concept.pick_appearance",
                            appearanceSlots).m_130940_(ChatFormatting.GOLD));
        }
        if (stack.m_41788_()) {
            text.m_130946_(" · ")
                    .m_7220_(Component.m_237115_("codex.fantasyweapons.tome.concept.pick_named"));
        }
        if (!candidate.spare()) {
            text.m_130946_(" · ")
                    .m_7220_(Component.m_237115_("codex.fantasyweapons.tome.concept.pick_last")
                            .m_130940_(ChatFormatting.RED));
        }
        return text;
    }

    private static int forgedSlots(ItemStack stack) {
        // A missing tag counts as zero unlocked slots.
        CompoundTag root = stack.m_41737_("FantasyWeaponAppearance");
        return root == null ? 0 : root.m_128451_("Unlocked");
    }

    private void drawGuardianSettings(GuiGraphics g, float y) {
        float left = 338f;
        float rightEdge = 578f;
        // The two buttons split the row with a 6-unit gap: (578 - 338 - 6) / 2 = 117 each.
        float width = (rightEdge - left - 6f) * 0.5f;
        boolean guardian = tome.host.guardianEffectSetting();
        boolean suppression = tome.host.suppressionSetting();
        button(g, "concept:guardian", left, y, left + width, y + 16f,
                Component.m_237115_(guardian
                        ? "codex.fantasyweapons.concept.guardian_charm.guardian.on"
                        : "codex.fantasyweapons.concept.guardian_charm.guardian.off"),
                ButtonStyle.OUTLINE, true,
                () -> tome.host.conceptAction(def.entryId(),
                        ConceptDeconstructionService.Action.TOGGLE_GUARDIAN, 0), List.of());
        button(g, "concept:suppression", left + width + 6f, y, rightEdge, y + 16f,
                Component.m_237115_(suppression
                        ? "codex.fantasyweapons.concept.guardian_charm.suppression.on"
                        : "codex.fantasyweapons.concept.guardian_charm.suppression.off"),
                ButtonStyle.OUTLINE, true,
                () -> tome.host.conceptAction(def.entryId(),
                        ConceptDeconstructionService.Action.TOGGLE_SUPPRESSION, 0), List.of());
    }

    private void drawGuanlanSetting(GuiGraphics g, float y, int lvl) {
        float left = 338f;
        float rightEdge = 578f;
        // The form toggle is drawn for every level but enabled only from level 6.
        button(g, "concept:guanlan", left, y, rightEdge, y + 16f,
                Component.m_237115_(tome.host.guanlanCircular()
                        ? "codex.fantasyweapons.concept.guanlan.form.circular"
                        : "codex.fantasyweapons.concept.guanlan.form.linear"),
                ButtonStyle.OUTLINE, lvl >= 6,
                () -> tome.host.conceptAction(def.entryId(),
                        ConceptDeconstructionService.Action.TOGGLE_GUANLAN_FORM, 0),
                List.of(Component.m_237115_("codex.fantasyweapons.concept.guanlan.form.tip")));
    }

    // ── Actions ──────────────────────────────────────────────────────────────────────────────
    private void select(int level) {
        // Choosing the level already selected does nothing, with no click sound and no picker
        // reset.
        if (level == selected) return;
        tome.click();
        // Changing level closes the picker, so a pick and its confirmation never carry over to
        // another level.
        closePicker();
        selected = level;
        confirmAt = -1000f;
        bodyScroll.reset();
    }

    private void toggleSelected() {
        // Only reached levels can be toggled; the host receives the selected level number.
        if (def == null || selected > level()) return;
        confirmAt = -1000f;   // a toggle click never counts as a fusion confirmation
        tome.host.conceptAction(def.entryId(), ConceptDeconstructionService.Action.TOGGLE, selected);
    }

    /**
     * First call opens the candidate picker; with a candidate picked, the next call arms the
     * confirmation and a call within {@link #CONFIRM_TICKS} after that performs the fusion.
     */
    void fuse() {
        if (def == null) return;
        if (!picking) {
            picking = true;
            // Opening the picker moves the selection to the level the fusion would reach, within
            // 1..max().
            selected = Mth.m_14045_(level() + 1, 1, max());
            bodyScroll.reset();
            pickScroll.reset();
            confirmAt = -1000f;
            pickedSlot = -1;
            pickedStack = ItemStack.f_41583_;
            // A single spare candidate is picked automatically, yet still needs the
            // confirmation clicks. With several, nothing is picked until the player chooses.
            List<ConceptDeconstructionService.Candidate> candidates = candidates().stream()
                    .filter(ConceptDeconstructionService.Candidate::spare).toList();
            if (candidates.size() == 1) pick(candidates.get(0));
            return;
        }

        // With the picker open but no valid pick, the click is ignored.
        if (pickedCandidate() == null) return;
        // The first valid click only arms the window. A second click inside CONFIRM_TICKS falls
        // through and fuses, while a later click re-arms.
        if (!confirming()) { confirmAt = time(); return; }

        // The window is cleared before the action is sent, so the same arming cannot fuse twice.
        confirmAt = -1000f;
        // The slot is sent shifted up by one.
        tome.host.conceptAction(def.entryId(),
                ConceptDeconstructionService.Action.FUSE, pickedSlot + 1);
    }

    /** Picks the candidate at the given list index if it is a spare one. */
    void pickIndex(int index) {
        // The index counts every candidate, spare or not, so it matches the row order drawn in the
        // picker.
        List<ConceptDeconstructionService.Candidate> candidates = candidates();
        if (index >= 0 && index < candidates.size() && candidates.get(index).spare()) {
            pick(candidates.get(index));
        }
    }

    private void pick(ConceptDeconstructionService.Candidate candidate) {
        // Picking the current pick again is a no-op, so it keeps an armed confirmation.
        if (candidate.slot() == pickedSlot && ItemStack.m_41728_(candidate.stack(), pickedStack)) return;
        tome.click();
        pickedSlot = candidate.slot();
        // The stack is stored so that a later change to the slot no longer matches in
        // pickedCandidate().
        pickedStack = candidate.stack().m_41777_();
        // A new pick always clears the armed confirmation.
        confirmAt = -1000f;
    }

    /** Escape closes the picker first and is consumed while it is open. */
    @Override boolean escape() { if (!picking) return false; closePicker(); return true; }

    @Override boolean scrolled(float mx, float my, double delta) {
        // Scrolling goes to the list currently shown in the right pane.
        return picking ? pickScroll.scrolled(mx, my, delta) : bodyScroll.scrolled(mx, my, delta);
    }

    @Override boolean keyPressed(int keyCode) {
        // The first pair of key codes steps the selection back, and the second pair steps it
        // forward, stopping at 1 and max(). Both pairs consume the key even at the ends.
        if (keyCode == 265 || keyCode == 263) { select(Math.max(1, selected - 1)); return true; }
        if (keyCode == 264 || keyCode == 262) { select(Math.min(max(), selected + 1)); return true; }
        return false;
    }

    static String roman(int n) {
        return switch (n) {
            // Numerals are written out only up to 7; larger levels fall back to decimal digits.
            case 1 -> "I"; case 2 -> "II"; case 3 -> "III"; case 4 -> "IV";
            case 5 -> "V"; case 6 -> "VI"; case 7 -> "VII"; default -> String.valueOf(n);
        };
    }

}
