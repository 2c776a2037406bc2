package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.codex.CodexCategory;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.client.CodexEntryDefinition;
import com.example.mymod.networking.TitleCatalogPacket;
import com.example.mymod.networking.WeaponAppearanceSnapshotPacket;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * The codex drawn as a book. The UI is drawn into a fixed virtual space (640×360) that is scaled and
 * centred within the real GUI. Page turns are drawn procedurally every frame: a sheet swings over the
 * gutter between the outgoing and the incoming page, with a cast shadow along the fold. Unread entries
 * are revealed once, the first time they are read.
 *
 * <p>Route history is kept in memory per player, so the book reopens where it was left.
 *
 * <p>Timing: every clock is {@code ticks + partialTick}; animations derive their progress from
 * {@code time - startedAt}. A click during a turn or the opening finishes it instead of acting on the page.
 */
public final class Tome {
    // ----- geometry (virtual px; +x right, +y down) -----
    static final float BOOK_X0 = 34F, BOOK_X1 = 606F;
    /**
     * The book's outer edges. The opening board swings from BOOK_X1 (606) to BOOK_X0 (34).
     */
    static final float BOOK_Y0 = 16F, BOOK_Y1 = 346F;
    static final float PAGE_Y0 = 24F, PAGE_Y1 = 338F;
    static final float LEFT_X0 = 44F, SPINE = 320F, RIGHT_X1 = 596F;
    /**
     * Text columns sit 18 px in from the spine and the outer page edges: left 62–302, right
     * 338–578.
     */
    static final float L0 = 62F, L1 = SPINE - 18F, R0 = SPINE + 18F, R1 = RIGHT_X1 - 18F;
    static final float HEAD_Y = 32F, BODY_Y0 = 54F, BODY_Y1 = 314F, FOOT_Y = 324F;
    static final float OVERLAY_Z = 900F;

    // ----- animation timing -----
    private static final float TURN_TICKS = 8F;
    private static final float OPEN_TICKS = 11F;

    // ----- chapter tabs -----
    private static final float TAB_X = 605F, TAB_Y = 42F, TAB_H = 25F, TAB_GAP = 3F;

    // ----- remembered place (per player) -----
    private static final Map<UUID, Deque<Route>> LAST_PLACE = new HashMap<>();

    // ----- context -----
    final Minecraft minecraft;
    final Font font;
    final TomeHost host;
    final CodexArchive archive;
    final TomeCanvas canvas = new TomeCanvas();
    final TomeHits hits = new TomeHits();

    // ----- clock -----
    int ticks;
    float time;

    // ----- session preferences -----
    boolean muted;

    // ----- item tooltip drawn after the frame -----
    ItemStack hoveredStack = ItemStack.f_41583_;

    // ----- pages and turn -----
    private TomePage page;
    private final Deque<Route> history = new ArrayDeque<>();
    private TomePage outgoing;
    /**
     * -100 keeps time - turnAt far above TURN_TICKS until the first turn, so turning() starts
     * false.
     */
    private float turnAt = -100F;
    private int turnDirection = 1;

    /**
     * -100 marks "not yet set". render() replaces any value below -50 with the first frame's time.
     */
    private float openedAt = -100F;
    private boolean openAnimation = true;

    // ----- data pushed from the server -----
    @Nullable TitleCatalogPacket titles;
    /**
     * Timestamps of -100 mean the event has not happened in this session.
     */
    float titlesAt = -100F;
    @Nullable WeaponAppearanceSnapshotPacket armoury;
    @Nullable WeaponAppearanceSnapshotPacket reforge;
    float reforgeAt = -100F;
    float armouryRequestedAt = -100F;

    // ----- entry inscription -----
    String revealing = "";
    float revealAt;

    public Tome(TomeHost host, Minecraft minecraft, CodexArchive archive) {
        this.host = host;
        this.minecraft = minecraft;
        this.font = minecraft.f_91062_;
        this.archive = archive;
        // This must run after host, font and archive are assigned, because restorable() reads all
        // three.
        restorePlace();
    }

    /** Builds a tome for one host from the given content bindings. */
    public static Tome open(TomeHost host, Minecraft minecraft, Collection<String> entryIds,
                            List<CodexDiscovery> bestiary,
                            Map<String, CodexEntryDefinition> concepts,
                            Function<String, CodexCategory> categoryOf,
                            Predicate<String> discovered) {
        return new Tome(host, minecraft,
                CodexArchive.build(entryIds, bestiary, concepts, categoryOf, discovered));
    }

    // ----- session preferences -----

    /** Mutes or unmutes the tome's own sounds. */
    public void setMuted(boolean value) { muted = value; }

    /** Ends the opening animation now. */
    public void skipOpening() { openAnimation = false; }

    // ----- place -----

    /**
     * Resumes where this player left the book last. If the remembered top route no longer resolves the
     * book opens HOME with no history; otherwise history keeps only the remembered routes that still resolve.
     */
    private void restorePlace() {
        UUID owner = host.playerId();
        // With no player id nothing is remembered, so the book opens on HOME with empty history.
        Deque<Route> remembered = owner == null ? null : LAST_PLACE.get(owner);
        history.clear();
        Route position = Route.home();
        if (remembered != null && !remembered.isEmpty()) {
            // Work on a copy so that polling does not shrink the stored stack.
            Deque<Route> copy = new ArrayDeque<>(remembered);
            // The last element is the page shown when the place was saved, because rememberPlace()
            // adds it last.
            Route top = copy.pollLast();
            if (top != null && restorable(top)) {
                position = top;
                // Routes that no longer resolve are dropped one by one. The survivors keep their
                // bottom-first order.
                for (Route route : copy) if (restorable(route)) history.addLast(route);
            }
        }
        page = create(position);
        // Placing the first page plays no turn and sound and records no place.
        page.shown();
    }

    /** Whether a remembered place can still be drawn in this book (content may have changed shape). */
    private boolean restorable(Route route) {
        return switch (route.kind()) {
            case HOME, GODFORM, RULES, MOUNTS, SHELF, CONCEPT_SHELF -> true;
            case ENTRY -> {
                CodexArchive.Entry entry = archive.get(route.entryId());
                // A remembered spread index must still exist in the entry's current spreads.
                yield entry != null && entry.recorded() && route.index() < entry.definition().spreads().size();
            }
            case CONCEPT -> archive.get(route.entryId()) != null && archive.get(route.entryId()).recorded();
            case LEGENDS -> true;
            case LEGEND -> {
                Legends.Legend legend = Legends.get(route.entryId());
                // The spread count depends on the current font, so a saved index can fall out of
                // range.
                yield legend != null && host.legendMet(legend.advancement())
                        && route.index() < LegendPage.spreadCount(font, legend);
            }
            // Any other kind is never restored. As the top route it sends the book to HOME.
            default -> false;
        };
    }

    /** Records the current position and the history behind it for the next opening. */
    private void rememberPlace() {
        UUID owner = host.playerId();
        if (owner == null) return;
        // Copy the history so later pushes and pops do not alter the saved stack. The current
        // route goes on top.
        Deque<Route> stack = new ArrayDeque<>(history);
        stack.addLast(page.route);
        LAST_PLACE.put(owner, stack);
    }

    // ----- accessors for pages and the compositor -----
    Route route() { return page.route; }

    TomePage page() { return page; }

    /** Turns to the mounts index. */
    public void openMounts() { push(Route.mounts()); }

    // ----- navigation -----

    /** Turns forward to {@code target}, recording the current route in history. No-op if already there. */
    void push(Route target) {
        // Returning early keeps duplicates of the current route out of history.
        if (target.equals(page.route)) return;
        history.addLast(page.route);
        turnTo(target, 1);
    }

    /** A turn that leaves route history untouched. */
    void replace(Route target, int direction) {
        if (target.equals(page.route)) return;
        turnTo(target, direction);
    }

    /** Jumps to a tab root; history is reset to HOME (or emptied for HOME itself). */
    void openTab(Route.Tab target) {
        Route targetRoute = target.route();
        if (page.route.tab() == target && page.route.equals(targetRoute)) return;
        // The turn direction follows tab order. A lower tab turns backward.
        int direction = Integer.compare(target.ordinal(), page.route.tab().ordinal());
        // Re-selecting the current tab from a deeper page turns backward, like going back.
        if (direction == 0) direction = -1;
        history.clear();
        // Back from any tab root leads to HOME. HOME itself has nothing behind it.
        if (target != Route.Tab.HOME) history.addLast(Route.home());
        turnTo(targetRoute, direction);
    }

    /** Jumps to a page, replacing history with the given parents. */
    void jump(Route target, int direction, Route... parents) {
        if (target.equals(page.route)) return;
        history.clear();
        for (Route parent : parents) history.addLast(parent);
        turnTo(target, direction);
    }

    /** Places the book on a page with no animation, replacing history with the given parents. */
    void show(Route target, Route... parents) {
        history.clear();
        for (Route parent : parents) history.addLast(parent);
        // Drops any turn in progress, so no half-turned sheet is drawn over the new page.
        finishTurn();
        page = create(target);
        page.shown();
        openAnimation = false;
        // Hit regions belong to the previous page and are rebuilt on the next frame.
        hits.reset();
    }

    boolean canGoBack() { return !history.isEmpty(); }

    boolean back() {
        // Right-click, escape and the key handler all come here. With empty history nothing
        // happens and false is returned.
        Route previous = history.pollLast();
        if (previous == null) return false;
        turnTo(previous, -1);
        return true;
    }

    private void turnTo(Route target, int direction) {
        // Finishing first means only the current page becomes the outgoing one. An interrupted
        // turn's old page is discarded.
        finishTurn();
        outgoing = page;
        page = create(target);
        // time is only advanced in render(), so the turn starts at the last frame's clock.
        turnAt = time;
        turnDirection = direction >= 0 ? 1 : -1;
        hits.reset();
        page.shown();
        // Every animated turn, including back(), saves the place immediately.
        rememberPlace();
        // Pitch is 1.00–1.06 when turning forward and 0.90–0.96 when turning back.
        sound(SoundEvents.f_11713_, 0.7F, 0.95F + turnDirection * 0.05F + (float) Math.random() * 0.06F);
    }

    private void finishTurn() { outgoing = null; turnAt = -100F; }

    /**
     * Both conditions are needed: outgoing may linger after TURN_TICKS until tick() or render()
     * clears it.
     */
    private boolean turning() { return outgoing != null && time - turnAt < TURN_TICKS; }

    private TomePage create(Route route) {
        return switch (route.kind()) {
            case HOME -> new HomePage(this, route);
            case SHELF -> new ShelfPage(this, route);
            case CONCEPT_SHELF -> new ConceptShelfPage(this, route);
            case ENTRY -> new EntryPage(this, route);
            case CONCEPT -> new ConceptPage(this, route);
            case LEGENDS -> new LegendShelfPage(this, route);
            case LEGEND -> new LegendPage(this, route);
            case RULES -> new WorldRulesPage(this, route);
            case MOUNTS -> new MountsPage(this, route);
            case GODFORM -> new GodformPage(this, route);
            case INSCRIPTION -> new InscriptionPage(this, route);
            case APPEARANCE -> new ArmouryPage(this, route);
            case REFORGE -> new ReforgePage(this, route);
            case TITLES -> new TitlePage(this, route);
            case MALL -> new MallPage(this, route);
        };
    }

    // ----- lifecycle -----

    /** A title catalog arrived; opens the titles tab if the server asks for it. */
    public void applyTitles(TitleCatalogPacket packet) {
        titles = packet;
        titlesAt = time;
        // Skips the turn when a titles page is already showing.
        if (packet.openScreen() && page.route.kind() != Route.Kind.TITLES) openTab(Route.Tab.TITLES);
    }

    /**
     * A weapon appearance snapshot arrived. View 0 feeds the armoury page; any other view feeds the
     * reforge page, which is refreshed in place only for the same instance.
     */
    public void applyAppearance(WeaponAppearanceSnapshotPacket packet) {
        if (packet.view() == 0) {
            armoury = packet;
            // The snapshot is stored even when not shown, so the armoury page can use it when
            // opened later.
            if (page instanceof ArmouryPage armoryPage) {
                armoryPage.snapshotArrived(packet);
            } else if (packet.openScreen()) {
                jump(Route.appearance(""), -1, Route.home());
            }
            return;
        }
        // This must be compared before reforge is overwritten. A different instance is not
        // refreshed in place.
        boolean refresh = reforge != null && reforge.instanceId().equals(packet.instanceId());
        reforge = packet;
        if (page instanceof ReforgePage reforgePage && refresh) {
            reforgePage.snapshotArrived(packet);
        } else if (packet.openScreen()) {
            reforgeAt = time;
            // Pushing from the armoury keeps its history. Otherwise history is rebuilt as HOME →
            // armoury, so back leads there.
            if (page.route.kind() == Route.Kind.APPEARANCE) push(Route.reforge(packet.entryId()));
            else {
                history.clear();
                history.addLast(Route.home());
                history.addLast(Route.appearance(""));
                turnTo(Route.reforge(packet.entryId()), 1);
            }
        }
    }

    // ----- input -----
    public void tick() {
        ticks++;
        // Clears a finished turn even when no frame renders. With turnAt 10.4 it clears on tick 20
        // (9.6 > 9).
        if (outgoing != null && ticks - turnAt > TURN_TICKS + 1F) finishTurn();
        page.tick();
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        float x = canvas.x(mouseX), y = canvas.y(mouseY);
        // A click during the opening only ends it, and is consumed.
        if (opening()) { openAnimation = false; return true; }
        if (turning()) { finishTurn(); return true; }
        if (button == 1) return back();
        if (button != 0) return false;
        // The page gets the click before the registered hit regions do.
        if (page.clickedBeforeHits(x, y)) return true;
        return hits.click(x, y);
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX) {
        if (turning() || opening() || button != 0) return false;
        // The drag delta is converted to tome px. The scale floor prevents division by zero.
        return page.dragged(canvas.x(mouseX), canvas.y(mouseY), (float) (dragX / Math.max(0.001F, canvas.scale)));
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        // Scrolls during animations are swallowed rather than passed on.
        if (turning() || opening()) return true;
        return page.scrolled(canvas.x(mouseX), canvas.y(mouseY), amount);
    }

    public boolean keyPressed(int key) {
        if (key == 256) {          // escape goes to the page first, then back through history
            if (page.escape()) return true;
            return back();
        }
        // Any other key lands the turn at once, then acts on the new page.
        if (turning()) finishTurn();
        if (page.keyPressed(key)) return true;
        if (key == 259) return back();
        if (key == 268) { openTab(Route.Tab.HOME); return true; }
        return false;
    }

    // ----- render -----
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        time = ticks + partialTick;
        if (openedAt < -50F) openedAt = time;   // the opening plays once per Tome instance
        canvas.layout(minecraft.m_91268_(), minecraft.m_91268_().m_85445_(), minecraft.m_91268_().m_85446_());
        // canvas.scale times this factor equals fit, so small = clamp(2 / fit). A fit of 2 gives
        // 1, 2.5 gives 0.8, and 4 is clamped to 0.75.
        TomeDraw.small = Mth.m_14036_(2F / Math.max(0.1F, canvas.scale * (float) minecraft.m_91268_().m_85449_()), 0.75F, 1F);
        float mx = canvas.x(mouseX), my = canvas.y(mouseY);

        // Hover and clicks are off while the book moves, so regions drawn mid-turn cannot fire.
        hits.enabled = !turning() && !opening();
        hits.begin(mx, my);
        // Cleared every frame. Pages set it while drawing if an item is under the cursor.
        hoveredStack = ItemStack.f_41583_;
        canvas.push(graphics);
        TomeFrame.backdrop(this, graphics);
        TomeFrame.tabs(this, graphics);
        TomeFrame.book(this, graphics);
        if (turning()) {
            renderTurn(graphics);
        } else {
            // The turn ran out by time: release the outgoing page.
            if (outgoing != null) finishTurn();
            drawLeaf(graphics, page, true, LEFT_X0, SPINE);
            drawLeaf(graphics, page, false, SPINE, RIGHT_X1);
        }
        TomeFrame.gutter(this, graphics);
        TomeFrame.chrome(this, graphics);
        // Overlays draw above book, turn and gutter but below the opening fade and the cursor tooltip.
        if (!turning()) page.drawOverlay(graphics);
        // Drawn last inside the canvas transform so the board and veil cover everything else in
        // the book.
        renderOpening(graphics);
        canvas.pop(graphics);
        hits.end();
        // Drawn after pop(), in plain GUI coordinates with the unconverted mouse position.
        renderTooltip(graphics, mouseX, mouseY);
    }

    private void drawLeaf(GuiGraphics graphics, TomePage leaf, boolean left, float sliceLeft, float sliceRight) {
        // Slices under half a px are skipped near the spine and edges.
        if (sliceRight - sliceLeft < 0.5F) return;
        canvas.scissor(graphics, sliceLeft, PAGE_Y0, sliceRight, PAGE_Y1);
        if (left) {
            TomeFrame.runningHead(this, graphics, leaf, true);
            leaf.drawLeft(graphics);
        } else {
            TomeFrame.runningHead(this, graphics, leaf, false);
            leaf.drawRight(graphics);
        }
        canvas.unscissor(graphics);
    }

    private void renderTurn(GuiGraphics graphics) {
        // u eases from 0 to 1, and phase runs 0→π. Forward, nearEdge goes 596 → 320 at u = 0.5 →
        // 44. Back, it goes 44 → 320 → 596.
        float u = TomeDraw.easeInOut(TomeDraw.clamp01((time - turnAt) / TURN_TICKS));
        double phase = Math.PI * u;
        float cos = (float) Math.cos(phase), sin = (float) Math.sin(phase);
        boolean forward = turnDirection > 0;
        float width = RIGHT_X1 - SPINE;         // the sheet's open width
        float nearEdge = forward ? SPINE + width * cos : SPINE - width * cos;
        // Past halfway the sheet lies over the other half and shows its other face.
        boolean past = u >= 0.5F;
        // Later layers paint on top: the flat pages first, then the shadow, the sheet, the page on
        // the sheet and its shading.
        if (forward) {
            if (!past) {
                drawLeaf(graphics, outgoing, true, LEFT_X0, SPINE);
                drawLeaf(graphics, page, false, nearEdge, RIGHT_X1);
                TomeFrame.castShadow(this, graphics, nearEdge, RIGHT_X1, true, sin);
                TomeFrame.sheet(this, graphics, SPINE, nearEdge, sin, false);
                drawLeaf(graphics, outgoing, false, SPINE, nearEdge);
                TomeFrame.sheetShade(this, graphics, SPINE, nearEdge, sin, false);
            } else {
                drawLeaf(graphics, page, false, SPINE, RIGHT_X1);
                drawLeaf(graphics, outgoing, true, LEFT_X0, nearEdge);
                TomeFrame.castShadow(this, graphics, LEFT_X0, nearEdge, false, sin);
                TomeFrame.sheet(this, graphics, nearEdge, SPINE, sin, true);
                drawLeaf(graphics, page, true, nearEdge, SPINE);
                TomeFrame.sheetShade(this, graphics, nearEdge, SPINE, sin, true);
            }
        } else if (!past) {
            drawLeaf(graphics, outgoing, false, SPINE, RIGHT_X1);
            drawLeaf(graphics, page, true, LEFT_X0, nearEdge);
            TomeFrame.castShadow(this, graphics, LEFT_X0, nearEdge, false, sin);
            TomeFrame.sheet(this, graphics, nearEdge, SPINE, sin, true);
            drawLeaf(graphics, outgoing, true, nearEdge, SPINE);
            TomeFrame.sheetShade(this, graphics, nearEdge, SPINE, sin, true);
        } else {
            drawLeaf(graphics, page, true, LEFT_X0, SPINE);
            drawLeaf(graphics, outgoing, false, nearEdge, RIGHT_X1);
            TomeFrame.castShadow(this, graphics, nearEdge, RIGHT_X1, true, sin);
            TomeFrame.sheet(this, graphics, SPINE, nearEdge, sin, false);
            drawLeaf(graphics, page, false, SPINE, nearEdge);
            TomeFrame.sheetShade(this, graphics, SPINE, nearEdge, sin, false);
        }
    }

    boolean opening() { return openAnimation && time - openedAt < OPEN_TICKS; }

    private void renderOpening(GuiGraphics graphics) {
        if (!openAnimation) return;
        float raw = (time - openedAt) / OPEN_TICKS;
        if (raw >= 1F) { openAnimation = false; return; }
        // The board swings over the spread while a dark veil over the whole screen fades out.
        float u = TomeDraw.easeInOut(TomeDraw.clamp01((raw - .08F) / .92F));
        double phase = Math.PI * u;
        float boardCos = (float) Math.cos(phase), boardSin = (float) Math.sin(phase);
        float openSheet = SPINE + (BOOK_X1 - SPINE) * boardCos;
        graphics.m_280168_().m_85836_();
        // OVERLAY_Z lifts the board and veil above page content.
        graphics.m_280168_().m_252880_(0F, 0F, OVERLAY_Z);
        HudPainter g = TomeDraw.paint(graphics, canvas, false);
        if (boardCos > 0F) TomeFrame.board(g, SPINE, openSheet, boardSin, false, 1F);
        else TomeFrame.board(g, openSheet, SPINE, boardSin, true, TomeDraw.clamp01(1F - (u - .5F) * 1.2F));
        // The veil's argument reaches 1 at raw = 0.625, about 6.9 ticks in.
        float veil = 1F - TomeDraw.easeOut(raw * 1.6F);
        // The screen bounds in tome px let the veil cover the whole window, beyond the 640×360
        // canvas.
        g.rect(canvas.screenLeft, canvas.screenTop, canvas.screenRight, canvas.screenBottom, 0x05060A, veil * .85F);
        TomeDraw.end(g);
        graphics.m_280168_().m_85849_();
    }

    /** The item under the cursor wins; otherwise the hovered control's item, then its text tooltip. */
    private void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280168_().m_85836_();
        // z 3000 keeps tooltips above the overlays at OVERLAY_Z 900.
        graphics.m_280168_().m_252880_(0F, 0F, 3000F);
        TomeHits.Region hovered = hits.hovered();
        if (!hoveredStack.m_41619_()) {
            graphics.m_280153_(font, hoveredStack, mouseX, mouseY);
        } else if (hovered != null && !hovered.stack().m_41619_()) {
            graphics.m_280153_(font, hovered.stack(), mouseX, mouseY);
        } else if (hovered != null && !hovered.tooltip().isEmpty()) {
            graphics.m_280666_(font, hovered.tooltip(), mouseX, mouseY);
        }
        graphics.m_280168_().m_85849_();
    }

    static float tabY(Route.Tab tab) {
        int i = tab.ordinal();
        // Tabs step 28 px. An extra 8 px gap comes before LEGENDS and another before CONCEPT.
        // Ordinal 3 past both gaps would sit at 42 + 84 + 16 = 142.
        return TAB_Y + i * (TAB_H + TAB_GAP) + (i >= Route.Tab.LEGENDS.ordinal() ? 8F : 0F)
                + (i >= Route.Tab.CONCEPT.ordinal() ? 8F : 0F);
    }
    static float tabX() { return TAB_X; }
    static float tabHeight() { return TAB_H; }

    // ----- one-time inscription -----
    float revealProgress(CodexArchive.Entry entry) {
        // A read entry is fully shown. An unread entry that is not the one being revealed shows
        // nothing.
        if (!archive.unread(entry)) return 1F;
        if (!revealing.equals(entry.id())) return 0F;
        // The reveal takes 64 ticks. It completes from inside this call, while drawing.
        float v = TomeDraw.clamp01((time - revealAt) / 64F);
        if (v >= 1F) finishReveal(entry);
        return v;
    }

    /** Begins revealing this entry; no-op if it is already read or already being revealed. */
    void beginReveal(CodexArchive.Entry entry) {
        if (!archive.unread(entry) || revealing.equals(entry.id())) return;
        revealing = entry.id();
        revealAt = time;
        sound(SoundEvents.f_11713_, 0.4F, 0.68F);
    }

    /** Marks the entry revealed and tells the host, once. */
    void finishReveal(CodexArchive.Entry entry) {
        // The guard makes the mark, the host call and the sound happen once, even if progress is
        // polled again.
        if (!archive.unread(entry)) return;
        archive.markRevealed(entry.id());
        revealing = "";
        host.revealEntry(entry.id());
        sound(SoundEvents.f_11887_, 0.35F, 1.35F);
    }

    // ----- sound and text -----
    void sound(SoundEvent sound, float volume, float pitch) {
        if (!muted) minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
    }

    void click() { sound(SoundEvents.f_12490_.m_203334_(), 0.35F, 1.25F); }

    Component chapterName(Route.Tab tab) { return Component.m_237115_(tab.labelKey); }

    // ----- coordinate services -----

    /** Tome-px column → GUI px at the current fit. */
    public double guiX(float tomeX) { return canvas.guiX(tomeX); }

    /** Tome-px row → GUI px at the current fit (see {@link #guiX}). */
    public double guiY(float tomeY) { return canvas.guiY(tomeY); }

    /** The remembered stack behind the current route, bottom first. */
    List<Route> historyView() { return List.copyOf(history); }

    /**
     * A negative max acts as 0: with max -5 any value clamps to 0.
     */
    static float clampScroll(float value, float max) { return Mth.m_14036_(value, 0F, Math.max(0F, max)); }
}
