/*
 * Runs the client-side loot-token summon screen as one stateful object driven by a WarpHost.
 * Server data arrives through applyPoolSync, receiveLoot and receiveFeedback, and tick counts down
 * toasts and request timeouts. Each frame, render rebuilds the canvas layout and every clickable
 * region, then draws either the active WarpReveal or the idle frame with its overlays. Mouse and
 * key handlers convert coordinates to canvas space and act on the regions and modes that the last
 * render and tick left behind. The awaitingLoot and pendingAction flags block repeat requests
 * until a server reply or a 100-tick timeout clears them.
 */
package com.example.mymod.LootToken.client;

import com.example.mymod.LootToken.LootTokenHandler;
import com.example.mymod.LootToken.LootTokenOdds;
import com.example.mymod.LootToken.LootTokenPoolInfo;
import com.example.mymod.LootToken.LootTokenPools;
import com.example.mymod.LootToken.LootWarehouseViewEntry;
import com.example.mymod.MyMod;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.codex.client.CodexDefinitionLoader;
import com.example.mymod.codex.client.CodexEntryDefinition;
import com.example.mymod.networking.LootWarehouseActionPacket;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;

/**
 * Draws the loot-token summon screen: pool rail, paper card, centered summon presentation,
 * and warehouse/modal overlays.
 */
public final class WarpUi {
    /**
     * Base colours are 0xRRGGBB values without alpha; callers pair them with a separate alpha
     * argument or combine them through WarpDraw.argb.
     */
    static final int INK = 0x1C2127;
    static final int INK_MUTED = 0x56606A;
    static final int ORANGE = 0xEE8A2F;
    static final int GLASS = 0x090D14;
    static final int PILL = 0xF1F2F0;
    static final int RED = 0xE5574C;
    /**
     * Pose-stack depths: the warehouse and rules/rates overlays translate to OVERLAY_Z, and the
     * toast to TOAST_Z so it stays above any open overlay. renderTooltip uses 3000, above both.
     */
    static final float OVERLAY_Z = 1000.0f;
    static final float TOAST_Z = 2000.0f;

    /**
     * Rail and card geometry in canvas units. CARD_X works out to 14 + 86 + 12 = 112, so the card
     * starts just right of the thumbnails and their scrollbar.
     */
    private static final float RAIL_X = 14.0f;
    private static final float RAIL_TOP = 46.0f;
    private static final float THUMB_W = 86.0f;
    private static final float THUMB_H = 46.0f;
    private static final float THUMB_GAP = 8.0f;
    private static final float CARD_X = RAIL_X + THUMB_W + 12.0f;
    private static final float CARD_Y = 50.0f;
    /**
     * Shared 70-tick period: it is both the lifetime of a toast and the interval at which the
     * capsule showcase rotates by one item.
     */
    private static final int SUMMON_HINT_TICKS = 70;

    /**
     * Pool selection is local visual state. Reopening the warp screen preserves the last active
     * focus pool for the same client session without waiting for another server snapshot.
     */
    private static ResourceLocation lastSelectedPool = LootTokenPools.NORMAL_POOL_ID;

    /**
     * The host sends requests and closes the screen, canvas maps between screen and canvas
     * coordinates, and buttons collects the hit regions registered during each render.
     */
    final Minecraft minecraft;
    final Font font;
    final WarpHost host;
    final WarpCanvas canvas = new WarpCanvas();
    final WarpButtons buttons = new WarpButtons();

    /**
     * Latest server snapshot. applyPoolSync clears and refills both lists on every call rather
     * than patching them.
     */
    final List<LootTokenPoolInfo> pools = new ArrayList<>();
    final List<LootWarehouseViewEntry> warehouse = new ArrayList<>();
    /**
     * Starts from the static last selection so a reopened screen keeps its pool. applyPoolSync
     * falls back to the normal pool if this id is not among the synced pools.
     */
    ResourceLocation selectedPoolId = lastSelectedPool;
    /**
     * Pity counter and token balance as last reported by the server. The card and the rates table
     * read pity against a cap of 180.
     */
    int pity;
    int tokenCount;
    /**
     * When non-null, render draws the reveal instead of the idle frame, and requestLoot,
     * openWarehouse and mouseScrolled refuse to act.
     */
    WarpReveal reveal;
    /**
     * ticks counts tick calls. time is ticks plus the partial tick, set at the start of render,
     * and every animation measures its progress against one of the *At timestamps below.
     */
    int ticks;
    float time;
    /**
     * Item under the cursor this frame. It is cleared at the start of render, set by any hovered
     * capsule, orb, hero item, nameplate or warehouse cell, and then read by renderTooltip.
     */
    ItemStack hoveredStack = ItemStack.f_41583_;
    boolean muted;
    /**
     * Request locks: awaitingLoot blocks new pulls and pendingAction blocks new warehouse actions.
     * Each is cleared by a server reply, or by tick after 100 ticks.
     */
    boolean awaitingLoot;
    boolean pendingAction;
    /**
     * Theme cross-fade endpoints. The timestamps start at -100 so that the fade and entrance
     * animations count as long finished when the screen first renders.
     */
    private WarpTheme themeFrom = WarpTheme.STANDARD;
    private WarpTheme themeTo = WarpTheme.STANDARD;
    private float themeSwitchAt = -100.0f;
    private float bannerAt = -100.0f;
    /**
     * Parallax offset and rail scroll are eased toward their targets once per render frame, so
     * they move smoothly between ticks.
     */
    private float parallaxX;
    private float parallaxY;
    private float railScroll;
    private float railTarget;
    /**
     * Overlay state: at most one modal at a time, plus the warehouse sheet. Their *At fields hold
     * the time each opened, which drives its slide-in.
     */
    private Modal modal = Modal.NONE;
    private float modalAt;
    private boolean warehouseOpen;
    private float warehouseAt;
    /**
     * Index of the first visible warehouse row, kept in range by clampWarehouseScroll.
     */
    private int warehouseScroll;
    /**
     * Ticks spent waiting on each lock, reset to 0 whenever that lock is taken.
     */
    private int awaitingTicks;
    private int pendingTicks;
    /**
     * The toast text stays set after it expires; toastTicks alone decides whether renderToast
     * draws it.
     */
    private Component toast = Component.m_237119_();
    private boolean toastSuccess;
    private int toastTicks;
    /**
     * Loaded on the first lore lookup rather than at construction.
     */
    private Map<String, CodexEntryDefinition> codex;
    /**
     * Caches lore per Item, including empty results, so an item without lore is searched only
     * once.
     */
    private final Map<Item, Optional<Component>> loreCache = new HashMap<>();

    /**
     * NONE means no overlay; RULES and RATES are the two tabs of the same panel.
     */
    enum Modal {NONE, RULES, RATES}

    public WarpUi(WarpHost host, Minecraft minecraft) {
        this.host = host;
        this.minecraft = minecraft;
        // The font is captured once here and used for all measuring and drawing.
        this.font = minecraft.f_91062_;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Replaces the snapshot and releases both request locks. If featured items are given and no
     * reveal is animating, a settled reveal of them replaces the current one and both overlays
     * close. An empty list dismisses a settled reveal instead. A sync never interrupts a reveal
     * that is still animating.
     */
    public void applyPoolSync(List<LootTokenPoolInfo> pools, int pity, int tokens,
                                 List<LootWarehouseViewEntry> warehouse,
                                 List<ItemStack> effectiveFeatured,
                                 ResourceLocation appliedPool) {
        // Measured before the list is overwritten; it is true only when no pools had been received
        // yet.
        boolean firstApply = this.pools.isEmpty();
        this.pools.clear();
        this.pools.addAll(pools);
        this.warehouse.clear();
        this.warehouse.addAll(warehouse);
        this.pity = pity;
        this.tokenCount = tokens;
        awaitingLoot = false;
        pendingAction = false;
        // The warehouse may have shrunk, so the scroll row is re-clamped.
        clampWarehouseScroll();
        if (!effectiveFeatured.isEmpty() && (reveal == null || !reveal.animating())) {
            reveal = WarpReveal.settled(this, effectiveFeatured, appliedPool);
            selectPoolQuietly(appliedPool);
            warehouseOpen = false;
            modal = Modal.NONE;
        } else if (effectiveFeatured.isEmpty() && reveal != null && !reveal.animating()) {
            reveal = null;
            buttons.reset();
        }
        // If the remembered pool is missing from the snapshot, the selection falls back to the
        // normal pool. On the first sync the theme was computed while no pools were known, so the
        // current selection is re-applied to pick up its real theme.
        if (this.pools.stream().noneMatch(pool -> pool.id().equals(selectedPoolId))) {
            selectPoolQuietly(LootTokenPools.NORMAL_POOL_ID);
        } else if (firstApply) {
            selectPoolQuietly(selectedPoolId);
        }
        // The pool count may have changed, and with it the maximum rail scroll.
        clampRail();
    }

    /**
     * Starts a new reveal for freshly rolled rewards and replaces any current one. Pity is read
     * before it is overwritten, so the reveal receives the count from before this pull, while
     * this.pity already holds the new value.
     */
    public void receiveLoot(List<ItemStack> rewards, ResourceLocation poolId, int pity, int tokens) {
        int previousPity = this.pity;
        this.pity = pity;
        this.tokenCount = tokens;
        awaitingLoot = false;
        pendingAction = false;
        warehouseOpen = false;
        modal = Modal.NONE;
        selectPoolQuietly(poolId);
        buttons.reset();
        reveal = new WarpReveal(this, rewards, poolId, previousPity);
    }

    /**
     * Ends whatever request was in flight and reports the outcome with a toast and a success or
     * failure sound.
     */
    public void receiveFeedback(Component message, boolean success) {
        pendingAction = false;
        awaitingLoot = false;
        showToast(message, success);
        sound(success ? SoundEvents.f_11871_ : SoundEvents.f_12507_,
                success ? 0.5f : 0.6f, success ? 1.25f : 1.0f);
    }

    /**
     * Each lock counter advances only while its lock is set. Once a lock has waited more than 100
     * ticks it is released, so the buttons cannot stay locked if no reply arrives.
     */
    public void tick() {
        ticks++;
        if (toastTicks > 0) toastTicks--;
        if (awaitingLoot && ++awaitingTicks > 100) awaitingLoot = false;
        if (pendingAction && ++pendingTicks > 100) pendingAction = false;
        if (reveal != null) reveal.tick();
    }

    /**
     * Only button 0 is handled. The click is mapped into canvas space before it is matched against
     * the regions registered by the last render.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        if (button != 0) return false;
        return buttons.click(canvas.x(mx), canvas.y(my));
    }

    /**
     * Routing order: during a reveal the event is left unhandled. An open warehouse scrolls by
     * whole rows. Otherwise the rail scrolls 30 units per notch, but only when the cursor is left
     * of the card and no modal is open. A positive delta lowers the target, moving toward the top.
     */
    public boolean mouseScrolled(double mx, double my, double delta) {
        float localX = canvas.x(mx);
        if (reveal != null) return false;
        if (warehouseOpen) {
            // signum reduces any delta to -1, 0 or 1, so a fast wheel still moves exactly one row;
            // a delta of 2.5 scrolls up by one row.
            warehouseScroll -= (int) Math.signum(delta);
            clampWarehouseScroll();
            return true;
        }
        if (modal == Modal.NONE && localX < CARD_X) {
            railTarget -= (float) delta * 30.0f;
            clampRail();
            return true;
        }
        return false;
    }

    /**
     * Priority: Space or Enter advance a reveal. Escape closes the modal first, and closes the
     * warehouse only when no modal is open. Every other key, and Escape with nothing open, returns
     * false to the caller.
     */
    public boolean keyPressed(int key) {
        if (reveal != null && (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER)) {
            reveal.advance();
            return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE && modal != Modal.NONE) {
            modal = Modal.NONE;
            return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE && warehouseOpen) {
            closeWarehouse();
            return true;
        }
        return false;
    }

    /**
     * Does nothing without a pool, while a pull is awaited, during a reveal or with the warehouse
     * open. With too few tokens it only shows a toast: 7 tokens and count 10 fail locally without
     * contacting the server. Otherwise it takes the lock before sending, so further clicks are
     * ignored until a reply or the timeout.
     */
    void requestLoot(int count) {
        LootTokenPoolInfo pool = selectedPool();
        if (pool == null || awaitingLoot || reveal != null || warehouseOpen) return;
        if (tokenCount < count) {
            showToast(Component.m_237115_(
                    "gui.fantasyweapons.loot_token.feedback.not_enough_tokens"), false);
            sound(SoundEvents.f_12507_, 0.6f, 1.0f);
            return;
        }
        awaitingLoot = true;
        awaitingTicks = 0;
        sound(SoundEvents.f_12490_.m_203334_(), 0.5f, 1.1f);
        host.requestLoot(count, pool.id());
    }

    /**
     * Allows one warehouse request at a time. The id names the entry to act on, and 0 is passed
     * for the whole-warehouse claim.
     */
    void warehouseAction(LootWarehouseActionPacket.Action action, long id) {
        if (pendingAction) return;
        pendingAction = true;
        pendingTicks = 0;
        sound(SoundEvents.f_12490_.m_203334_(), 0.45f, 1.2f);
        host.warehouseAction(action, id);
    }

    /**
     * Switch made by the user. The fade starts from the theme currently on screen, since theme()
     * may itself be mid-fade. It also restarts the banner entrance, closes any modal and stores
     * the pool in the static field for later screens. Clicking the pool that is already selected
     * does nothing.
     */
    void selectPool(LootTokenPoolInfo pool) {
        if (pool.id().equals(selectedPoolId)) return;
        themeFrom = theme();
        themeTo = themeFor(pool);
        themeSwitchAt = time;
        bannerAt = time;
        selectedPoolId = pool.id();
        lastSelectedPool = selectedPoolId;
        modal = Modal.NONE;
        sound(SoundEvents.f_12490_.m_203334_(), 0.4f, 1.25f);
    }

    /**
     * Switches without a sound or a fade. Both theme ends get the same value, so the new theme
     * shows at once, but the banner entrance still restarts. With no pools yet, selectedPool()
     * returns null and the standard theme is used.
     */
    private void selectPoolQuietly(ResourceLocation poolId) {
        selectedPoolId = poolId;
        lastSelectedPool = poolId;
        LootTokenPoolInfo pool = selectedPool();
        themeFrom = themeTo = pool == null ? WarpTheme.STANDARD : themeFor(pool);
        bannerAt = time;
    }

    /**
     * Refused while a reveal is showing. Opening closes any modal, so only one overlay is up.
     */
    void openWarehouse() {
        if (reveal != null) return;
        warehouseOpen = true;
        warehouseAt = time;
        modal = Modal.NONE;
        sound(SoundEvents.f_11889_, 0.4f, 1.15f);
    }

    /**
     * Only clears the flag; the scroll position is kept for the next opening.
     */
    private void closeWarehouse() {
        warehouseOpen = false;
        sound(SoundEvents.f_11888_, 0.35f, 1.2f);
    }

    /**
     * modalAt is set only when opening from NONE, so going straight from one modal to the other
     * keeps the panel in place without replaying its slide-in.
     */
    void openModal(Modal next) {
        if (modal == Modal.NONE) modalAt = time;
        modal = next;
        sound(SoundEvents.f_12490_.m_203334_(), 0.4f, 1.3f);
    }

    /**
     * Returns to the idle frame with every overlay, toast and request lock cleared. The synced
     * data and the selection are left as they are.
     */
    void resetForPreview() {
        reveal = null;
        modal = Modal.NONE;
        warehouseOpen = false;
        toastTicks = 0;
        awaitingLoot = false;
        pendingAction = false;
        buttons.reset();
    }

    /**
     * Replaces any visible toast and restarts its 70-tick lifetime.
     */
    void showToast(Component text, boolean success) {
        toast = text;
        toastSuccess = success;
        toastTicks = SUMMON_HINT_TICKS;
    }

    /**
     * Respects the mute flag. The sound-instance factory is called with pitch before volume.
     */
    void sound(SoundEvent sound, float volume, float pitch) {
        if (!muted) minecraft.m_91106_()
                .m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
    }

    /**
     * Per-frame pipeline: update the clock and layout, start a new set of button regions at the
     * mapped cursor, ease parallax and rail scroll, and draw everything inside the canvas
     * transform. The regions are closed afterwards. Tooltips come last, after canvas.pop, using
     * the raw mouse position in screen space.
     */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        time = ticks + partialTick;
        canvas.layout(minecraft.m_91268_(), minecraft.m_91268_().m_85445_(), minecraft.m_91268_().m_85446_());
        float cx = canvas.x(mouseX);
        float cy = canvas.y(mouseY);
        buttons.begin(cx, cy);
        // Cleared before drawing, so a stack hovered last frame cannot linger once the cursor
        // leaves it.
        hoveredStack = ItemStack.f_41583_;
        // The parallax target moves opposite to the cursor. The cursor's offset from centre, as a
        // fraction of the canvas, is capped at ±0.6 and multiplied by -10 horizontally and -6
        // vertically; a cursor at the right edge gives 0.5 × -10 = -5 units. Each frame closes 8%
        // of the parallax gap and 25% of the rail-scroll gap.
        float targetParallaxX = Mth.m_14036_((cx - canvas.width * 0.5f) / canvas.width, -0.6f, 0.6f) * -10.0f;
        float targetParallaxY = Mth.m_14036_((cy - canvas.height * 0.5f) / canvas.height, -0.6f, 0.6f) * -6.0f;
        parallaxX += (targetParallaxX - parallaxX) * 0.08f;
        parallaxY += (targetParallaxY - parallaxY) * 0.08f;
        railScroll += (railTarget - railScroll) * 0.25f;

        canvas.push(graphics);
        if (reveal != null) reveal.render(graphics);
        else renderIdle(graphics);
        renderToast(graphics);
        canvas.pop(graphics);
        buttons.end();
        renderTooltip(graphics, mouseX, mouseY);
    }

    /**
     * Converts canvas coordinates back to GUI coordinates: origin plus value times scale. With
     * origin 10 and scale 1.5, gx 100 maps to 160.
     */
    public double guiX(float gx) {
        return canvas.originX + gx * canvas.scale;
    }

    public double guiY(float gy) {
        return canvas.originY + gy * canvas.scale;
    }

    // ---- base frame ---------------------------------------------------------------------
    void renderIdle(GuiGraphics graphics) {
        // Drawn back to front: backdrop, hero, rail, card, top bar and controls, then the overlays
        // last so they cover everything else. Until the first sync supplies pools, only the
        // backdrop, the top bar and a loading label appear.
        WarpTheme t = theme();
        renderBackdrop(graphics, t);
        LootTokenPoolInfo pool = selectedPool();
        if (pool == null) {
            renderTopBar(graphics, Component.m_237115_("gui.fantasyweapons.loot_token.header"),
                    Component.m_237115_("gui.fantasyweapons.loot_token.loading"));
            WarpDraw.centered(graphics, font, Component.m_237115_("gui.fantasyweapons.loot_token.loading"),
                    canvas.width * 0.5f, canvas.height * 0.5f, 1.0f, WarpDraw.argb(0xFFFFFF, 0.7f), true, 0.0f);
            return;
        }

        renderHero(graphics, pool, t);
        renderRail(graphics);
        renderCard(graphics, pool, t);
        renderTopBar(graphics, Component.m_237115_("gui.fantasyweapons.loot_token.header"), pool.title());
        renderWarehouseButton(graphics);
        renderPullButtons(graphics, t);
        if (warehouseOpen) renderWarehouse(graphics);
        if (modal != Modal.NONE) renderModal(graphics, pool);
    }

    /**
     * Builds the themed background from a four-corner gradient and five slowly drifting glows.
     * Three dark vignettes follow: 190 units on the left, 100 at the bottom and 60 at the top. A
     * separate batch then draws 48 twinkling motes.
     */
    void renderBackdrop(GuiGraphics graphics, WarpTheme t) {
        float left = canvas.screenLeft, top = canvas.screenTop;
        float right = canvas.screenRight, bottom = canvas.screenBottom;
        float w = canvas.width, h = canvas.height;
        float pulse = time * 0.01f;

        HudPainter painter = WarpDraw.paint(graphics, canvas, false);
        painter.quad(left, top, t.dark(), 1.0f, right, top, WarpDraw.mix(t.dark(), t.mid(), 0.3f), 1.0f,
                right, bottom, t.deep(), 1.0f, left, bottom, t.deep(), 1.0f);
        painter.glow(w * 0.2f + Mth.m_14031_(pulse) * 18.0f, h * 0.16f, 250.0f, t.mid(), 0.55f);
        painter.glow(w * 0.74f, h * 0.4f + Mth.m_14089_(pulse * 0.8f) * 14.0f, 290.0f, t.accent(), 0.20f);
        painter.glow(w * 0.4f + Mth.m_14089_(pulse * 0.6f) * 22.0f, h * 1.04f, 250.0f,
                WarpDraw.mix(t.mid(), 0xE7893A, 0.55f), 0.22f);
        painter.glow(w * 0.97f, h * 0.02f, 210.0f, t.light(), 0.12f);
        painter.glow(w * 0.04f, h * 0.82f, 190.0f, t.deep(), 0.65f);
        painter.rectH(left, top, 190.0f, bottom, 0x000000, 0.36f, 0x000000, 0.0f);
        painter.quad(left, bottom - 100.0f, 0x000000, 0.0f, right, bottom - 100.0f, 0x000000, 0.0f,
                right, bottom, 0x000000, 0.55f, left, bottom, 0x000000, 0.55f);
        painter.quad(left, top, 0x000000, 0.4f, right, top, 0x000000, 0.4f,
                right, top + 60.0f, 0x000000, 0.0f, left, top + 60.0f, 0x000000, 0.0f);
        WarpDraw.end(painter);

        HudPainter moteBatch = WarpDraw.paint(graphics, canvas, true);
        // Each mote's position, size and speed come from WarpDraw.hash of fixed seeds derived from
        // its index, so motes stay put between frames. Only their alpha pulses, at a per-mote
        // speed between 0.03 and 0.09.
        for (int i = 0; i < 48; i++) {
            float px = left + WarpDraw.hash(i * 3 + 1) * (right - left);
            float seedY = WarpDraw.hash(i * 3 + 2);
            float speed = 0.03f + WarpDraw.hash(i * 3 + 3) * 0.06f;
            // Motes stay within the top 85% of the screen height.
            float py = top + seedY * (bottom - top) * 0.85f;
            float alpha = 0.5f + 0.5f * Mth.m_14031_(time * speed + i);
            moteBatch.disc(px, py, 0.45f + WarpDraw.hash(i + 97) * 0.7f, t.light(), 0.08f + 0.26f * alpha);
        }
        WarpDraw.end(moteBatch);
    }

    /**
     * Draws the header, the token pill and the close button, then registers the top-up and close
     * regions. The pill is sized from the token text, text width plus 50, and anchored 40 units
     * from the right edge.
     */
    void renderTopBar(GuiGraphics graphics, Component headerTitle, Component scope) {
        float w = canvas.width;
        HudPainter diamond = WarpDraw.paint(graphics, canvas, false);
        diamond.diamondOutline(21.0f, 19.0f, 8.5f, 0.0, 1.3f, 0xF2D48A, 0.95f);
        WarpDraw.sparkle(diamond, 21.0f, 19.0f, 6.0f, 0.0, 0xFFF1C9, 0.95f);

        // Negative balances are shown as 0.
        String wishes = Integer.toString(Math.max(0, tokenCount));
        float wishWidth = font.m_92895_(wishes);
        float pillRight = w - 40.0f, pillLeft = pillRight - (wishWidth + 50.0f), pillTop = 10.0f, pillBottom = 27.0f;
        WarpDraw.roundedRect(diamond, pillLeft, pillTop, pillRight, pillBottom, 8.5f, GLASS, 0.50f);
        WarpDraw.roundedOutline(diamond, pillLeft, pillTop, pillRight, pillBottom, 8.5f, 1.0f,
                0xFFFFFF, 0.20f);
        float topUpHover = buttons.hover("topup");
        float plusX = pillRight - 9.5f, plusY = (pillTop + pillBottom) * 0.5f;
        diamond.disc(plusX, plusY, 6.2f, 0xFFFFFF, 0.08f + topUpHover * 0.20f);
        diamond.circle(plusX, plusY, 6.2f, 1.0f, 0xFFFFFF, 0.75f);
        WarpDraw.plus(diamond, plusX, plusY, 3.0f, 1.2f, 0xFFFFFF, 0.95f);

        float closeHover = buttons.hover("close");
        float closeX = w - 21.0f, closeY = 18.5f;
        diamond.disc(closeX, closeY, 9.0f, 0xFFFFFF, 0.06f + closeHover * 0.16f);
        diamond.circle(closeX, closeY, 9.0f, 1.1f, 0xFFFFFF, 0.55f + closeHover * 0.40f);
        WarpDraw.cross(diamond, closeX, closeY, 3.8f, 1.3f, 0xFFFFFF, 0.95f);
        WarpDraw.end(diamond);

        WarpDraw.item(graphics, new ItemStack(MyMod.LOOT_TOKEN.get()),
                pillLeft + 10.0f, plusY, 14.0f, 0.0f);
        WarpDraw.text(graphics, font, Component.m_237113_(wishes), pillLeft + 21.0f, pillTop + 4.5f,
                1.0f, 0xFFFFFFFF, false, 0.0f);

        WarpDraw.text(graphics, font, headerTitle, 36.0f, 8.0f, 0.75f, WarpDraw.argb(0xFFFFFF, 0.62f), false, 0.0f);
        // The pool title is flattened to plain text and cut to end 60 units before the pill, so
        // the two never overlap.
        Component fittedScope = WarpDraw.fit(font, WarpDraw.plain(scope), pillLeft - 60.0f, 1.0f);
        WarpDraw.bold(graphics, font, fittedScope, 36.0f, 17.5f, 1.0f, 0xFFFFFFFF, true, 0.0f);

        // The top-up button only shows a refusal toast with an error sound; it sends nothing to
        // the server.
        buttons.add("topup", plusX - 8.0f, pillTop - 2.0f, plusX + 8.0f, pillBottom + 2.0f,
                () -> {
                    showToast(Component.m_237115_(
                            "gui.fantasyweapons.loot_token.top_up_refused"), false);
                    sound(SoundEvents.f_12507_, 0.6f, 1.15f);
                }, List.of(Component.m_237115_("gui.fantasyweapons.loot_token.top_up")));
        buttons.add("close", closeX - 10.0f, closeY - 10.0f, closeX + 10.0f, closeY + 10.0f, host::close);
    }

    // ---- pool rail ------------------------------------------------------------------------
    private void renderRail(GuiGraphics graphics) {
        // Draws the visible thumbnails inside a scissor covering the rail, then a scrollbar when
        // the content overflows. Thumbs lying entirely more than 8 units outside the rail band are
        // skipped.
        float bottom = railBottom();
        canvas.scissor(graphics, 6.0f, RAIL_TOP - 6.0f, RAIL_X + THUMB_W + 10.0f, bottom + 4.0f);
        for (int i = 0; i < pools.size(); i++) {
            float y = thumbY(i);
            if (y + THUMB_H < RAIL_TOP - 8.0f || y > bottom + 8.0f) continue;
            renderThumb(graphics, pools.get(i), y);
            // The first pool in the list is followed by a divider and a label counting the
            // remaining pools. thumbY leaves a matching 14-unit gap below it.
            if (i == 0 && pools.size() > 1) {
                float sepY = y + THUMB_H + 9.0f;
                HudPainter line = WarpDraw.paint(graphics, canvas, false);
                line.rectH(RAIL_X, sepY, RAIL_X + THUMB_W, sepY + 0.8f,
                        0xFFFFFF, 0.30f, 0xFFFFFF, 0.0f);
                WarpDraw.end(line);
                WarpDraw.text(graphics, font,
                        Component.m_237110_(
                                "gui.fantasyweapons.loot_token.directional_count", pools.size() - 1),
                        RAIL_X + 1.0f, sepY + 3.0f, 0.75f, WarpDraw.argb(0xFFFFFF, 0.55f), false, 0.0f);
            }
        }
        // Pairs with the scissor call above, ending the clip before the scrollbar is drawn outside
        // it.
        graphics.m_280618_();

        float maxScroll = maxRailScroll();
        if (maxScroll > 0.5f) {
            HudPainter track = WarpDraw.paint(graphics, canvas, false);
            float trackTop = RAIL_TOP, trackBottom = bottom;
            float length = trackBottom - trackTop;
            // Knob length is proportional to the visible share: length² / (length + maxScroll), at
            // least 18. With length 242 and maxScroll 34 this is 58564 / 276 ≈ 212.
            float thumbLength = Math.max(18.0f, length * length / (length + maxScroll));
            float thumbY = trackTop + (length - thumbLength) * Mth.m_14036_(railScroll / maxScroll, 0.0f, 1.0f);
            float x = RAIL_X + THUMB_W + 6.0f;
            track.rect(x, trackTop, x + 1.2f, trackBottom, 0xFFFFFF, 0.10f);
            track.rect(x - 0.3f, thumbY, x + 1.5f, thumbY + thumbLength, 0xFFFFFF, 0.60f);
            WarpDraw.end(track);
        }
    }

    /**
     * Draws one pool on the rail. The selected thumb is flush left and gets a shadow, a white
     * outline and a notch; the others are inset by 5 and darkened, less so when hovered. The
     * normal pool shows a star hub with up to two featured items. Other pools show their first
     * featured item, or the pool icon if they have none.
     */
    private void renderThumb(GuiGraphics graphics, LootTokenPoolInfo pool, float top) {
        String id = "pool:" + pool.id();
        boolean selected = pool.id().equals(selectedPoolId);
        float hover = buttons.hover(id);
        WarpTheme theme = themeFor(pool);
        float left = RAIL_X + (selected ? 0.0f : 5.0f), right = RAIL_X + THUMB_W, bottom = top + THUMB_H;
        ItemStack preview = pool.featuredItems().isEmpty() ? pool.icon() : pool.featuredItems().get(0);

        HudPainter body = WarpDraw.paint(graphics, canvas, false);
        if (selected) WarpDraw.shadow(body, left, top, right, bottom, 4.0f, 5.0f, 0.40f);
        WarpDraw.roundedRect(body, left, top, right, bottom, 3.0f, 3.0f, 3.0f, 3.0f,
                theme.mid(), 1.0f, theme.dark(), 1.0f);
        body.tri(left + 20.0f, top, theme.light(), 0.12f, left + 44.0f, top, theme.light(), 0.0f,
                left + 6.0f, bottom, theme.light(), 0.0f);
        WarpDraw.end(body);

        HudPainter itemGlow = WarpDraw.paint(graphics, canvas, true);
        itemGlow.glow(right - 22.0f, top + 23.0f, 34.0f, theme.accent(), 0.50f);
        WarpDraw.end(itemGlow);

        canvas.scissor(graphics, left, top, right, bottom);
        if (pool.isNormalPool()) {
            float hubX = right - 26.0f, hubY = top + 23.0f;
            HudPainter hub = WarpDraw.paint(graphics, canvas, true);
            hub.circle(hubX, hubY, 17.0f, 0.9f, theme.light(), 0.60f);
            hub.star(hubX, hubY, 4, 22.0f, 3.2f, 0.0, theme.light(), 0.85f);
            hub.star(hubX, hubY, 8, 12.0f, 4.0f, time * 0.004, theme.accent(), 0.40f);
            hub.glow(hubX, hubY, 7.0f, 0xFFFFFF, 0.90f);
            WarpDraw.end(hub);
            List<ItemStack> carousel = pool.featuredItems();
            for (int i = 0; i < Math.min(2, carousel.size()); i++)
                WarpDraw.item(graphics, carousel.get(i), hubX - 22.0f + i * 44.0f, hubY + 6.0f - i * 12.0f, 22.0f, i * 20.0f);
        } else {
            WarpDraw.item(graphics, preview, right - 22.0f, top + THUMB_H * 0.58f, 52.0f, 0.0f);
        }
        graphics.m_280618_();

        HudPainter border = WarpDraw.paint(graphics, canvas, false);
        border.rectH(left, top, left + 60.0f, bottom, 0x000000, 0.45f, 0x000000, 0.0f);
        WarpDraw.roundedRect(border, left, top, right, bottom, 3.0f, 0x000000, selected ? 0.0f : 0.42f - hover * 0.24f);
        if (selected) {
            WarpDraw.roundedOutline(border, left - 1.2f, top - 1.2f, right + 1.2f, bottom + 1.2f, 4.0f, 1.4f,
                    0xFFFFFF, 0.95f);
            float notchY = top + THUMB_H * 0.5f;
            border.tri(right + 3.0f, notchY - 4.0f, 0xFFFFFF, 0.90f, right + 7.0f, notchY, 0xFFFFFF, 0.90f,
                    right + 3.0f, notchY + 4.0f, 0xFFFFFF, 0.90f);
        } else {
            WarpDraw.roundedOutline(border, left, top, right, bottom, 3.0f, 1.0f,
                    0xFFFFFF, 0.14f + hover * 0.30f);
        }
        WarpDraw.end(border);

        Component badge = Component.m_237115_(pool.isNormalPool()
                ? "gui.fantasyweapons.loot_token.permanent"
                : "gui.fantasyweapons.loot_token.focus_short");
        WarpDraw.text(graphics, font, badge, left + 5.0f, top + 5.0f, 0.75f,
                WarpDraw.argb(theme.light(), selected ? 0.95f : 0.70f), true, 100.0f);
        Component title = WarpDraw.fit(font, WarpDraw.plain(pool.title()), right - left - 10.0f, 0.75f);
        WarpDraw.text(graphics, font, title, left + 5.0f, bottom - 11.0f, 0.75f,
                WarpDraw.argb(0xFFFFFF, selected ? 1.0f : 0.78f), true, 100.0f);

        // The hit region is clipped to the rail's visible band, so the hidden part of a partly
        // scrolled-off thumb cannot be clicked. Thumbs hidden completely register nothing.
        float bottomLimit = railBottom();
        if (bottom > RAIL_TOP - 6.0f && top < bottomLimit + 4.0f) {
            buttons.add(id, left, Math.max(top, RAIL_TOP - 6.0f), right, Math.min(bottom, bottomLimit + 4.0f),
                    () -> selectPool(pool));
        }
    }

    /**
     * Thumbs are stacked every 54 units (46 plus an 8 gap) from RAIL_TOP. Every thumb after the
     * first gets 14 more units to make room for the divider, and the eased scroll is subtracted.
     * Index 2 with no scroll sits at 46 + 108 + 14 = 168.
     */
    private float thumbY(int index) {
        return RAIL_TOP + index * (THUMB_H + THUMB_GAP) + (index >= 1 ? 14.0f : 0.0f) - railScroll;
    }

    /**
     * The rail ends 72 units above the canvas bottom, leaving room for the warehouse button.
     */
    private float railBottom() {
        return canvas.height - 72.0f;
    }

    /**
     * Content height is RAIL_TOP plus one 54-unit step per pool, plus the 14-unit divider gap when
     * there are two or more pools, minus the trailing gap. Five pools give 46 + 270 + 14 − 8 =
     * 322. On a 360-high canvas the rail ends at 288, so up to 34 units can be scrolled.
     */
    private float maxRailScroll() {
        if (pools.isEmpty()) return 0.0f;
        float content = RAIL_TOP + pools.size() * (THUMB_H + THUMB_GAP)
                + (pools.size() > 1 ? 14.0f : 0.0f) - THUMB_GAP;
        return Math.max(0.0f, content - railBottom());
    }

    /**
     * Only the target is clamped; the drawn railScroll eases toward it in render.
     */
    private void clampRail() {
        railTarget = Mth.m_14036_(railTarget, 0.0f, maxRailScroll());
    }

    // ---- selected pool card ---------------------------------------------------------------
    private float cardWidth() {
        // The card grows with the canvas: 182 wide at width 640, 206 at width 800 (182 + 160 ×
        // 0.15).
        return 182.0f + (canvas.width - 640.0f) * 0.15f;
    }

    private float cardRight() {
        return CARD_X + cardWidth();
    }

    /**
     * Paper card for the selected pool: type tag, title, timer, pity and focus rules, pity bar,
     * showcase capsules and two buttons that open the rules or rates panel. After a pool change,
     * text slides in by up to 8 units and fades up from 0.25 alpha over 9 ticks. The whole card is
     * registered as a block region.
     */
    private void renderCard(GuiGraphics graphics, LootTokenPoolInfo pool, WarpTheme theme) {
        float left = CARD_X, top = CARD_Y, right = cardRight(), bottom = canvas.height - 42.0f;
        float cardWidth = right - left;
        float entrance = WarpDraw.easeOut((time - bannerAt) / 9.0f);
        float slide = (1.0f - entrance) * -8.0f;
        float alpha = 0.25f + 0.75f * entrance;
        buttons.block("card", left, top, right, bottom);

        HudPainter paper = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.shadow(paper, left, top, right, bottom, 6.0f, 9.0f, 0.42f);
        WarpDraw.roundedRect(paper, left, top, right, bottom, 2.0f, 20.0f, 2.0f, 2.0f,
                0xFBFBFA, 0.94f, WarpDraw.mix(0xF1F3F4, theme.light(), 0.40f), 0.94f);
        paper.star(right - 30.0f, bottom - 62.0f, 4, 46.0f, 9.0f, 0.0, theme.mid(), 0.06f);
        paper.circle(right - 30.0f, bottom - 62.0f, 30.0f, 1.2f, theme.mid(), 0.07f);
        paper.rect(left, top + 30.0f, left + 3.2f, top + 52.0f,
                WarpDraw.mix(theme.dark(), INK, 0.40f), 1.0f);

        Component tag = Component.m_237115_(pool.isNormalPool()
                ? "gui.fantasyweapons.loot_token.pool.normal_type"
                : "gui.fantasyweapons.loot_token.pool.directional_type");
        float tagWidth = WarpDraw.width(font, tag, 0.75f) + 14.0f;
        WarpDraw.roundedRect(paper, left - 6.0f, top + 10.0f, left - 6.0f + tagWidth, top + 22.0f,
                6.0f, WarpDraw.mix(theme.dark(), 0x34494F, 0.50f), 1.0f);
        WarpDraw.end(paper);
        WarpDraw.text(graphics, font, tag, left + 1.0f, top + 12.5f, 0.75f, 0xFFF4F6F6, false, 0.0f);

        Component title = WarpDraw.plain(pool.title());
        float titleMax = cardWidth - 26.0f;
        // The title is drawn at scale 2 only if it fits. Otherwise it is drawn at 1.5 and lowered
        // (2 − 1.5) × 4 = 2 units to keep its centre line, then cut to fit.
        float titleScale = WarpDraw.width(font, title, 2.0f) <= titleMax ? 2.0f : 1.5f;
        WarpDraw.bold(graphics, font, WarpDraw.fit(font, title, titleMax, titleScale),
                left + 13.0f + slide, top + 32.0f + (2.0f - titleScale) * 4.0f, titleScale,
                WarpDraw.argb(INK, alpha), false, 0.0f);

        float timerY = top + 58.0f;
        // The normal pool has no timer. Other pools count down to the weekly rotation and get a
        // hover tooltip explaining it, with a no-op click action.
        Component timer = pool.isNormalPool()
                ? Component.m_237115_("gui.fantasyweapons.loot_token.always_open")
                : countdown();
        HudPainter icon = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.clock(icon, left + 17.5f + slide, timerY + 3.5f, 4.4f, ORANGE, alpha);
        WarpDraw.end(icon);
        WarpDraw.text(graphics, font, timer, left + 25.0f + slide, timerY, 1.0f,
                WarpDraw.argb(ORANGE, alpha), false, 0.0f);
        if (!pool.isNormalPool()) {
            buttons.add("timer", left + 10.0f, timerY - 2.0f,
                    left + 28.0f + WarpDraw.width(font, timer, 1.0f), timerY + 10.0f, () -> {},
                    List.of(Component.m_237115_("gui.fantasyweapons.loot_token.countdown_tooltip_1"),
                            Component.m_237115_("gui.fantasyweapons.loot_token.countdown_tooltip_2")
                                    .m_130938_(style -> style.m_178520_(0x9AA3AD))));
        }

        float metaWidth = cardWidth - 26.0f;
        float metaY = top + 74.0f;
        Component pityRule = Component.m_237110_(
                "gui.fantasyweapons.loot_token.rule_pity", highlight("180"));
        int ruleColor = WarpDraw.argb(0x4B535C, alpha);
        // paragraph returns the height it used, so each rule block stacks under the previous one
        // however many lines, up to 3, it wraps to.
        metaY += WarpDraw.paragraph(graphics, font, pityRule, left + 13.0f + slide, metaY,
                metaWidth, 1.0f, 11.0f, ruleColor, 3, false, 0.0f) + 3.0f;

        Component focusRule = pool.isNormalPool()
                ? Component.m_237115_("gui.fantasyweapons.loot_token.rule_shared")
                : Component.m_237110_(
                "gui.fantasyweapons.loot_token.rule_focus", highlight("50%"));
        metaY += WarpDraw.paragraph(graphics, font, focusRule, left + 13.0f + slide, metaY,
                metaWidth, 1.0f, 11.0f, ruleColor, 3, false, 0.0f) + 6.0f;

        float progressY = metaY + 10.0f;
        WarpDraw.text(graphics, font,
                Component.m_237115_("gui.fantasyweapons.loot_token.pity_progress"),
                left + 13.0f, metaY, 0.75f, WarpDraw.argb(INK_MUTED, 1.0f), false, 0.0f);
        WarpDraw.right(graphics, font, Component.m_237113_(pity + " / 180"),
                right - 13.0f, metaY, 0.75f, WarpDraw.argb(ORANGE, 1.0f), false, 0.0f);
        HudPainter bar = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(bar, left + 13.0f, progressY, right - 13.0f, progressY + 3.0f, 1.5f,
                0xD5DADF, 1.0f);
        // The fill fraction is pity out of 180, clamped to [0, 1], so pity 45 fills a quarter.
        // Nothing is drawn at 0, so no sliver appears.
        float fill = Mth.m_14036_(pity / 180.0f, 0.0f, 1.0f);
        if (fill > 0.0f) WarpDraw.roundedRect(bar, left + 13.0f, progressY,
                left + 13.0f + metaWidth * fill, progressY + 3.0f, 1.5f, ORANGE, 1.0f);
        WarpDraw.end(bar);

        // Capsules sit at least 24 units below the bar and otherwise 120 units above the card
        // bottom. Their height is capped at 78 and shrinks to keep 34 units free for the action
        // buttons.
        float capsuleTop = Math.max(progressY + 24.0f, bottom - 120.0f);
        renderCapsules(graphics, pool, left + 13.0f, capsuleTop,
                cardWidth - 26.0f, Math.min(78.0f, bottom - 34.0f - capsuleTop));

        float actionY = bottom - 26.0f;
        // The two buttons share the inner width with an 8-unit gap, each (cardWidth − 26 − 8) / 2
        // wide.
        float buttonWidth = (cardWidth - 26.0f - 8.0f) * 0.5f;
        lightButton(graphics, "details", left + 13.0f, actionY, left + 13.0f + buttonWidth, actionY + 18.0f,
                Component.m_237115_("gui.fantasyweapons.loot_token.view_details"), theme,
                () -> openModal(Modal.RULES));
        lightButton(graphics, "rates", right - 13.0f - buttonWidth, actionY,
                right - 13.0f, actionY + 18.0f,
                Component.m_237115_("gui.fantasyweapons.loot_token.view_rates"), theme,
                () -> openModal(Modal.RATES));
    }

    /**
     * For a focus pool with several featured items, shows up to four of them. Otherwise shows
     * three items at a time from the normal pool's featured list, minus the focus pool's own item,
     * rotating by one every 70 ticks. It returns without drawing when there is nothing to show, so
     * visibleCount is never 0 in the layout below.
     */
    private void renderCapsules(GuiGraphics graphics, LootTokenPoolInfo pool,
                                 float left, float top, float width, float height) {
        List<ItemStack> visible;
        Component hint;
        boolean rotates = false;
        if (!pool.isNormalPool() && pool.featuredItems().size() > 1) {
            visible = pool.featuredItems().subList(0, Math.min(4, pool.featuredItems().size()));
            hint = Component.m_237115_("gui.fantasyweapons.loot_token.capsules_featured");
        } else {
            List<ItemStack> others = new ArrayList<>(showcase());
            if (!pool.isNormalPool() && !pool.featuredItems().isEmpty()) {
                Item focused = pool.featuredItems().get(0).m_41720_();
                others.removeIf(stack -> stack.m_41720_() == focused);
            }
            if (others.isEmpty()) return;
            // The rotation step advances every 70 ticks. For a list of 5 at step 7 the window
            // shows indices 2, 3 and 4, and floorMod wraps it around the end.
            int offset = (int) (time / (float) SUMMON_HINT_TICKS);
            visible = new ArrayList<>();
            for (int i = 0; i < Math.min(3, others.size()); i++) {
                visible.add(others.get(Math.floorMod(offset + i, others.size())));
            }
            rotates = others.size() > 3;
            hint = Component.m_237115_(pool.isNormalPool()
                    ? "gui.fantasyweapons.loot_token.capsules_all"
                    : "gui.fantasyweapons.loot_token.capsules_others");
        }

        WarpDraw.text(graphics, font, hint, left, top - 12.0f, 0.75f, WarpDraw.argb(INK_MUTED, 1.0f), false, 0.0f);
        int visibleCount = visible.size();
        float gap = 7.0f;
        // Capsules split the width evenly after the gaps and are capped at 46 wide. Width 156 with
        // 3 capsules gives (156 − 14) / 3 ≈ 47.3, capped to 46.
        float capsuleWidth = Math.min(46.0f, (width - gap * (visibleCount - 1)) / visibleCount);
        // When the window rotates, item icons pop in with an overshooting ease during the first 9
        // ticks of each 70-tick step, growing from 65% toward full size.
        float enter = rotates ? 0.65f + 0.35f * WarpDraw.easeOutBack((time % SUMMON_HINT_TICKS) / 9.0f) : 1.0f;
        for (int index = 0; index < visibleCount; index++) {
            ItemStack stack = visible.get(index);
            String id = "capsule:" + index;
            float hover = buttons.hover(id);
            float x = left + index * (capsuleWidth + gap), right = x + capsuleWidth, bottom = top + height;
            float lift = hover * 2.0f;
            WarpTheme theme = WarpTheme.of(stack);
            HudPainter pill = WarpDraw.paint(graphics, canvas, false);
            WarpDraw.shadow(pill, x, top - lift, right, bottom - lift, capsuleWidth * 0.5f, 3.0f, 0.25f);
            WarpDraw.roundedRect(pill, x, top - lift, right, bottom - lift, capsuleWidth * 0.5f,
                    capsuleWidth * 0.5f, capsuleWidth * 0.5f, capsuleWidth * 0.5f,
                    theme.mid(), 1.0f, theme.deep(), 1.0f);
            WarpDraw.end(pill);

            HudPainter pillGlow = WarpDraw.paint(graphics, canvas, true);
            pillGlow.glow((x + right) * 0.5f, top - lift + height * 0.42f, capsuleWidth * 0.7f,
                    theme.accent(), 0.50f);
            WarpDraw.end(pillGlow);
            WarpDraw.item(graphics, stack, (x + right) * 0.5f, top - lift + height * 0.42f,
                    capsuleWidth * 0.78f * enter, 0.0f);

            HudPainter qualityAndOutline = WarpDraw.paint(graphics, canvas, false);
            WarpTier tier = WarpTier.of(stack);
            WarpDraw.starRow(qualityAndOutline, 5, (x + right) * 0.5f, bottom - lift - 9.0f,
                    2.1f, 0.5f, tier.color, 0.95f);
            WarpDraw.roundedOutline(qualityAndOutline, x, top - lift, right, bottom - lift,
                    capsuleWidth * 0.5f, 1.1f, hover > 0.01f ? WarpDraw.mix(0xFFFFFF, ORANGE, hover) : 0xFFFFFF,
                    0.75f + hover * 0.25f);
            WarpDraw.end(qualityAndOutline);
            // Capsules have no click action; the region only detects hover for the lift, the
            // outline and the tooltip.
            buttons.add(id, x, top - lift, right, bottom - lift, () -> {});
            if (buttons.hot(id)) hoveredStack = stack;
        }
    }

    /**
     * Featured items of the first normal pool in the list, used as the general showcase. The list
     * is empty if no normal pool was synced.
     */
    private List<ItemStack> showcase() {
        for (LootTokenPoolInfo pool : pools) {
            if (pool.isNormalPool()) return pool.featuredItems();
        }
        return List.of();
    }

    // Time left until the next Monday 04:00 rotation.
    private Component countdown() {
        // Uses the system clock and zone. The target starts as today at 04:00 and moves forward to
        // the next Monday, or stays put if today is Monday. If that moment is not after now, as on
        // a Monday after 04:00, a week is added. Monday 05:00 therefore resolves to the following
        // Monday 04:00, 6 days 23 hours away.
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime reset = now.toLocalDate().atTime(4, 0)
                .with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));
        if (!reset.isAfter(now)) reset = reset.plusWeeks(1L);
        Duration duration = Duration.between(now, reset);
        // Under one day only hours are shown, at least 1, so 20 minutes left reads as 1 hour.
        // Otherwise the label gives whole days plus the leftover hours: 2 days 5 hours 40 minutes
        // shows 2 and 5.
        if (duration.toDays() == 0L) {
            return Component.m_237110_(
                    "gui.fantasyweapons.loot_token.countdown_hours", Math.max(1, duration.toHoursPart()));
        }
        return Component.m_237110_(
                "gui.fantasyweapons.loot_token.countdown", duration.toDays(), duration.toHoursPart());
    }

    /**
     * Colours a literal with the orange highlight so it can be passed as a translation argument.
     */
    static MutableComponent highlight(String text) {
        return Component.m_237113_(text).m_130938_(style -> style.m_131148_(TextColor.m_131266_(ORANGE)));
    }

    /**
     * Pale pill button. Its fill brightens and its outline shifts toward the theme colour with
     * hover, and the label is cut to the width minus 8.
     */
    void lightButton(GuiGraphics graphics, String id, float left, float top, float right, float bottom,
                     Component label, WarpTheme theme, Runnable action) {
        float hover = buttons.hover(id);
        float radius = (bottom - top) * 0.5f;
        HudPainter button = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(button, left, top, right, bottom, radius, radius, radius, radius,
                WarpDraw.mix(0xEDEFF0, 0xFFFFFF, hover), 1.0f,
                WarpDraw.mix(0xE1E4E7, 0xF7F8F8, hover), 1.0f);
        WarpDraw.roundedOutline(button, left, top, right, bottom, radius, 1.0f,
                WarpDraw.mix(0xB9C0C7, theme.mid(), hover), 0.9f);
        WarpDraw.end(button);
        WarpDraw.centered(graphics, font, WarpDraw.fit(font, label, right - left - 8.0f, 1.0f),
                (left + right) * 0.5f, (top + bottom) * 0.5f - 3.5f, 1.0f,
                WarpDraw.argb(INK, 1.0f), false, 0.0f);
        buttons.add(id, left, top, right, bottom, action);
    }

    // ---- hero presentation ----------------------------------------------------------------
    private void renderHero(GuiGraphics graphics, LootTokenPoolInfo pool, WarpTheme theme) {
        // Centre stage right of the card: the seat sits in the middle of that area, shifted by
        // parallax. For 12 ticks after a pool change, glows and rays fade in while items slide 34
        // units in from the right. The normal pool shows the rotating carousel and a subtitle and
        // stops there. A focus pool shows up to four items in a fixed cluster, or one large item,
        // followed by a nameplate.
        float width = canvas.width, height = canvas.height;
        float areaLeft = cardRight(), areaRight = width;
        float seatX = areaLeft + (areaRight - areaLeft) * 0.5f + 6.0f + parallaxX;
        float seatY = height * 0.45f + parallaxY;
        float entrance = WarpDraw.easeOut((time - bannerAt) / 12.0f);
        float shift = (1.0f - entrance) * 34.0f;

        HudPainter stage = WarpDraw.paint(graphics, canvas, true);
        stage.glow(seatX, seatY, 200.0f, theme.accent(), 0.08f + 0.24f * entrance);
        stage.glow(seatX, seatY, 96.0f, theme.light(), 0.20f * entrance);
        double sweep = time * 0.0025;
        // Twelve light rays rotate slowly; every third one is wider, 0.085 rather than 0.05
        // radians to each side.
        for (int ray = 0; ray < 12; ray++) {
            double a0 = sweep + ray * Math.PI * 2 / 12;
            double wedge = ray % 3 == 0 ? 0.085 : 0.05;
            float length = 310.0f;
            stage.tri(seatX, seatY, theme.light(), 0.075f * entrance,
                    seatX + (float) Math.cos(a0 - wedge) * length, seatY + (float) Math.sin(a0 - wedge) * length, theme.accent(), 0.0f,
                    seatX + (float) Math.cos(a0 + wedge) * length, seatY + (float) Math.sin(a0 + wedge) * length, theme.accent(), 0.0f);
        }
        float orbit = 124.0f;
        stage.circle(seatX, seatY, orbit, 1.0f, theme.light(), 0.24f * entrance);
        stage.circle(seatX, seatY, orbit + 9.0f, 0.6f, theme.light(), 0.10f * entrance);
        // Stepping by 2 over 36 slots draws 18 dashes, each 70% of a slot, rotating opposite to
        // the rays.
        for (int tick = 0; tick < 36; tick += 2) {
            double a0 = -time * 0.004 + tick * Math.PI * 2 / 36;
            stage.ring(seatX, seatY, orbit - 13.0f, 1.5f, a0, a0 + Math.PI * 2 / 36 * 0.7,
                    theme.accent(), 0.22f * entrance);
        }
        for (int i = 0; i < 4; i++) {
            double a = time * 0.006 + i * Math.PI / 2;
            WarpDraw.sparkle(stage, seatX + (float) Math.cos(a) * orbit,
                    seatY + (float) Math.sin(a) * orbit, 6.0f, 0.0, theme.light(), 0.80f * entrance);
        }
        // Thirty motes rise through a 260-unit band and wrap around. Alpha follows sin(rise / 260
        // × π), so each mote fades in at the bottom and out at the top. Every third mote is a
        // sparkle and the rest are diamonds.
        for (int mote = 0; mote < 30; mote++) {
            float direction = 0.22f + WarpDraw.hash(mote * 5 + 1) * 0.45f;
            float range = 260.0f;
            float rise = (time * direction + WarpDraw.hash(mote * 5 + 2) * range) % range;
            float x = seatX + (WarpDraw.hash(mote * 5 + 3) - 0.5f) * 320.0f + Mth.m_14031_(time * 0.02f + mote) * 8.0f;
            float y = seatY + 130.0f - rise;
            float alpha = Mth.m_14031_(rise / range * (float) Math.PI) * (0.3f + WarpDraw.hash(mote * 5 + 4) * 0.45f) * entrance;
            if (mote % 3 == 0) {
                WarpDraw.sparkle(stage, x, y, 2.5f + WarpDraw.hash(mote) * 2.5f, time * 0.02 + mote, theme.light(), alpha);
            } else {
                stage.diamond(x, y, 1.3f, 2.6f, time * 0.03 + mote, theme.accent(), alpha);
            }
        }
        WarpDraw.end(stage);

        List<ItemStack> featured = pool.featuredItems();
        if (pool.isNormalPool()) {
            renderCarousel(graphics, pool, seatX + shift, seatY, entrance);
            WarpDraw.centered(graphics, font,
                    Component.m_237115_("gui.fantasyweapons.loot_token.system_subtitle"),
                    seatX, height - 96.0f, 0.75f, WarpDraw.argb(0xFFFFFF, 0.72f * entrance), true, 0.0f);
            return;
        }
        if (featured.size() > 1) {
            // Each row is {x offset, y offset, size} for one item, in draw order: top, left,
            // right, bottom.
            float[][] offsets = {{0, -66, 62}, {-50, -6, 74}, {50, -6, 74}, {0, 50, 54}};
            for (int i = 0; i < Math.min(4, featured.size()); i++) {
                float bob = Mth.m_14031_(time * 0.05f + i * 1.3f) * 2.5f;
                float x = seatX + shift + offsets[i][0], y = seatY + offsets[i][1] + bob;
                WarpDraw.item(graphics, featured.get(i), x, y, offsets[i][2] * (0.9f + 0.1f * entrance), i * 20.0f);
                String id = "hero:" + i;
                // Hover boxes span ±0.4 of the item size around its centre and have no click
                // action.
                buttons.add(id, x - offsets[i][2] * 0.4f, y - offsets[i][2] * 0.4f,
                        x + offsets[i][2] * 0.4f, y + offsets[i][2] * 0.4f, () -> {});
                if (buttons.hot(id)) hoveredStack = featured.get(i);
            }
        } else if (!featured.isEmpty()) {
            float bob = Mth.m_14031_(time * 0.055f) * 3.0f;
            WarpDraw.item(graphics, featured.get(0), seatX + shift, seatY + bob,
                    152.0f * (0.92f + 0.08f * entrance), 0.0f);
        }
        // Subtracting the parallax keeps the nameplate still horizontally while the hero moves.
        renderNameplate(graphics, pool, theme, seatX - parallaxX, height - 110.0f, entrance);
    }

    /**
     * Places the featured items on a tilted ellipse and draws them back to front, with the central
     * sigil slotted between the back and front halves. Depth is the sine of each item's angle.
     * Items at depth 1 are largest (76) and in front, items at -1 are smallest (40), and depth 0
     * gives 58.
     */
    private void renderCarousel(GuiGraphics graphics, LootTokenPoolInfo pool,
                                float seatX, float seatY, float entrance) {
        record Orb(int index, float x, float y, float depth, float size) {}

        List<ItemStack> featured = pool.featuredItems();
        int count = featured.size();

        List<Orb> depth = new ArrayList<>();
        double spin = time * 0.011;
        double tilt = Math.toRadians(-9.0);
        for (int index = 0; index < count; index++) {
            double a = spin + index * Math.PI * 2 / count;
            float rx = (float) Math.cos(a) * 134.0f, ry = (float) Math.sin(a) * 42.0f;
            // Rotates the 134 × 42 ellipse point by -9 degrees around the seat.
            float x = seatX + rx * (float) Math.cos(tilt) - ry * (float) Math.sin(tilt);
            float y = seatY + rx * (float) Math.sin(tilt) + ry * (float) Math.cos(tilt);
            float z = (float) Math.sin(a);
            depth.add(new Orb(index, x, y, z, 40.0f + (z + 1.0f) * 0.5f * 36.0f));
        }
        // Sorting by depth gives painter's order: lowest depth first, so nearer items overdraw
        // farther ones.
        depth.sort(Comparator.comparingDouble(Orb::depth));

        int drawn = 0;
        boolean sigilDrawn = false;
        for (Orb orb : depth) {
            // The sigil is drawn just before the first item at depth 0 or more, which puts it in
            // front of the back half and behind the front half. If no item reaches that depth,
            // including when the list is empty, it is drawn after the loop.
            if (!sigilDrawn && orb.depth() >= 0.0f) {
                renderSigil(graphics, seatX, seatY, entrance);
                sigilDrawn = true;
            }
            float bob = Mth.m_14031_(time * 0.05f + orb.index() * 1.1f) * 2.0f;
            // Each drawn item gets a z offset 22 higher than the previous one, following the
            // sorted order.
            WarpDraw.item(graphics, featured.get(orb.index()), orb.x(), orb.y() + bob, orb.size() * entrance, drawn++ * 22.0f);
            // Only items with depth above -0.2 get hover regions, so items far behind the sigil
            // are not hoverable.
            if (orb.depth() > -0.2f) {
                String id = "orb:" + orb.index();
                float hitSize = orb.size() * 0.4f;
                buttons.add(id, orb.x() - hitSize, orb.y() - hitSize, orb.x() + hitSize, orb.y() + hitSize, () -> {});
                if (buttons.hot(id)) hoveredStack = featured.get(orb.index());
            }
        }
        if (!sigilDrawn) renderSigil(graphics, seatX, seatY, entrance);
    }

    /**
     * Always uses the standard theme, whatever the pool. The breath factor pulses between 0.7 and
     * 1.0 and scales the large glow and the big four-point star.
     */
    private void renderSigil(GuiGraphics graphics, float seatX, float seatY, float entrance) {
        WarpTheme theme = WarpTheme.STANDARD;
        float breath = 0.85f + 0.15f * Mth.m_14031_(time * 0.06f);
        HudPainter discBack = WarpDraw.paint(graphics, canvas, false);
        discBack.disc(seatX, seatY, 50.0f, theme.deep(), 0.55f * entrance);
        WarpDraw.end(discBack);

        HudPainter details = WarpDraw.paint(graphics, canvas, true);
        details.glow(seatX, seatY, 90.0f, theme.accent(), 0.35f * entrance * breath);
        details.circle(seatX, seatY, 50.0f, 1.3f, theme.light(), 0.70f * entrance);
        details.circle(seatX, seatY, 58.0f, 0.6f, theme.light(), 0.35f * entrance);
        // 48 rotating tick marks surround the disc; every fourth reaches radius 67 instead of 64.
        for (int tick = 0; tick < 48; tick++) {
            details.radial(seatX, seatY, -time * 0.003 + tick * Math.PI * 2 / 48,
                    61.0f, tick % 4 == 0 ? 67.0f : 64.0f, 0.8f, theme.light(), 0.45f * entrance);
        }
        details.star(seatX, seatY, 8, 40.0f, 12.0f, time * 0.004, theme.accent(), 0.35f * entrance);
        details.star(seatX, seatY, 4, 56.0f, 6.5f, 0.0, theme.light(), 0.8f * entrance * breath);
        details.star(seatX, seatY, 4, 30.0f, 4.5f, Math.PI / 4, theme.light(), 0.55f * entrance);
        details.glow(seatX, seatY, 16.0f, 0xFFFFFF, 0.9f * entrance);
        details.disc(seatX, seatY, 3.2f, 0xFFFFFF, entrance);
        WarpDraw.end(details);
    }

    /**
     * Names the first featured item, or the pool title when there are several, beside an inspect
     * button. Below it come a star band sized to the item's tier and an optional first lore line.
     * Nothing is drawn for a pool without featured items.
     */
    private void renderNameplate(GuiGraphics graphics, LootTokenPoolInfo pool, WarpTheme theme,
                                 float centerX, float y, float entrance) {
        List<ItemStack> featured = pool.featuredItems();
        if (featured.isEmpty()) return;
        ItemStack showcase = featured.get(0);
        WarpTier tier = WarpTier.of(showcase);
        Component title = WarpDraw.plain(featured.size() > 1 ? pool.title() : showcase.m_41786_());
        float textScale = 1.25f;
        float titleWidth = WarpDraw.width(font, title, textScale);
        // The plate slides 16 units in from the right as the entrance completes, and extends 30
        // units past the measured title.
        float itemX = centerX - 118.0f + (1.0f - entrance) * 16.0f;
        float textX = itemX + 24.0f;
        float right = textX + titleWidth + 30.0f;

        float magHover = buttons.hover("inspect");
        HudPainter plate = WarpDraw.paint(graphics, canvas, false);
        plate.disc(itemX + 9.5f, y + 10.0f, 9.5f, GLASS, 0.55f + magHover * 0.20f);
        plate.circle(itemX + 9.5f, y + 10.0f, 9.5f, 1.0f, 0xFFFFFF, 0.55f + magHover * 0.40f);
        WarpDraw.magnifier(plate, itemX + 9.5f, y + 10.0f, 5.6f, 0xFFFFFF, 0.95f);
        float[][] card = WarpDraw.slantPath(textX, y, right, y + 20.0f, 4.0f);
        WarpDraw.fillPath(plate, card[0], card[1], 4, y, y + 20.0f, GLASS, 0.62f, GLASS, 0.50f);
        plate.diamond(textX + 11.5f, y + 10.0f, 4.4f, 5.6f, 0.0, theme.accent(), 1.0f);
        plate.diamond(textX + 11.5f, y + 10.0f, 1.6f, 2.1f, 0.0, 0xFFFFFF, 0.95f);

        float starStart = textX + 2.0f;
        // The star band is 9 units per star plus 10 wide, so 5 stars give 55.
        float starEnd = starStart + tier.stars * 9.0f + 10.0f;
        float[][] starBand = WarpDraw.slantPath(starStart, y + 23.0f, starEnd, y + 34.0f, 2.5f);
        WarpDraw.fillPath(plate, starBand[0], starBand[1], 4, y + 23.0f, y + 34.0f, GLASS, 0.5f, GLASS, 0.4f);
        WarpDraw.starRow(plate, tier.stars, (starStart + starEnd) * 0.5f + 1.0f, y + 28.5f, 3.5f, 2.0f, tier.color, 1.0f);
        WarpDraw.end(plate);

        WarpDraw.text(graphics, font, title, textX + 21.0f, y + 5.5f, textScale, 0xFFFFFFFF, true, 0.0f);
        // Only the MYTHIC tier adds its text label after the stars.
        if (tier == WarpTier.MYTHIC) {
            WarpDraw.text(graphics, font, Component.m_237115_(tier.labelKey), starEnd + 5.0f,
                    y + 25.5f, 0.75f, WarpDraw.argb(tier.color, 1.0f), true, 0.0f);
        }
        // The lore line wraps at most 250 units wide, less on narrow canvases, and to at most two
        // lines.
        lore(showcase).ifPresent(line -> WarpDraw.paragraph(graphics, font, line, starStart, y + 41.0f,
                Math.min(250.0f, canvas.width - starStart - 24.0f), 0.75f, 9.0f,
                WarpDraw.argb(0xFFFFFF, 0.7f * entrance), 2, true, 0.0f));

        buttons.add("inspect", itemX, y, itemX + 19.0f, y + 20.0f, () -> {});
        if (buttons.hot("inspect")) hoveredStack = showcase;
    }

    // ---- warehouse button -----------------------------------------------------------------
    private void renderWarehouseButton(GuiGraphics graphics) {
        // Bottom-left orb that opens the warehouse. It carries a red count badge only when the
        // warehouse holds entries, and the player's display id is printed below it.
        float ox = 31.0f, oy = canvas.height - 38.0f;
        float hover = buttons.hover("warehouse");
        HudPainter orb = WarpDraw.paint(graphics, canvas, false);
        orb.disc(ox, oy, 15.0f, GLASS, 0.50f + hover * 0.15f);
        orb.circle(ox, oy, 15.0f, 1.2f, 0xFFFFFF, 0.50f + hover * 0.45f);
        orb.circle(ox, oy, 18.5f, 0.6f, 0xFFFFFF, 0.12f + hover * 0.20f);

        int total = warehouse.size();
        // Counts above 99 read 99+. The badge radius fits the label at 0.75 scale plus 3 of
        // padding and never drops below 5.5.
        String count = total > 99 ? "99+" : Integer.toString(total);
        float badgeRadius = Math.max(5.5f, font.m_92895_(count) * 0.75f * 0.5f + 3.0f);
        if (total > 0) orb.disc(ox + 11.5f, oy - 11.5f, badgeRadius, RED, 1.0f);
        WarpDraw.end(orb);

        WarpDraw.item(graphics, new ItemStack(Items.f_42108_), ox, oy, 17.0f, 0.0f);
        if (total > 0) WarpDraw.centered(graphics, font, Component.m_237113_(count),
                ox + 11.5f, oy - 14.0f, 0.75f, 0xFFFFFFFF, false, 50.0f);
        WarpDraw.centered(graphics, font,
                Component.m_237115_("gui.fantasyweapons.loot_token.warehouse"),
                ox, oy + 19.0f, 0.75f, WarpDraw.argb(0xFFFFFF, 0.88f), true, 0.0f);
        WarpDraw.text(graphics, font, Component.m_237113_("UID:" + uid()), 12.0f, canvas.height - 8.0f,
                0.75f, WarpDraw.argb(0xFFFFFF, 0.42f), false, 0.0f);
        // The hit box extends down to take in the caption under the orb.
        buttons.add("warehouse", ox - 17.0f, oy - 17.0f, ox + 17.0f, oy + 26.0f,
                this::openWarehouse, List.of(Component.m_237115_(
                        "gui.fantasyweapons.loot_token.warehouse_tooltip")));
    }

    // ---- pull controls --------------------------------------------------------------------
    private void renderPullButtons(GuiGraphics graphics, WarpTheme theme) {
        // Two 124-wide buttons anchored 18 units from the right edge: ten pulls on the right, and
        // one pull to its left after a 10-unit gap.
        float buttonWidth = 124.0f, gap = 10.0f, right = canvas.width - 18.0f, y = canvas.height - 42.0f;
        pullButton(graphics, "pull10", right - buttonWidth, y, buttonWidth, 10, theme);
        pullButton(graphics, "pull1", right - buttonWidth * 2.0f - gap, y, buttonWidth, 1, theme);
    }

    private void pullButton(GuiGraphics graphics, String id, float left, float top, float width,
                            int pulls, WarpTheme theme) {
        // An unaffordable button turns grey with a red count but stays clickable, so requestLoot
        // can show the not-enough-tokens toast. While a pull is awaited, hover is forced to 0 and
        // the label dims; the click still reaches requestLoot, which ignores it.
        boolean canPay = tokenCount >= pulls;
        boolean lock = awaitingLoot;
        float hover = buttons.hover(id) * (lock ? 0.0f : 1.0f);
        float height = 24.0f, lift = hover * 1.2f, radius = height * 0.5f;
        float y = top - lift, bottom = y + height, right = left + width;
        int top0 = canPay ? WarpDraw.mix(0xF3F3F1, 0xFFFFFF, hover) : 0xC4C9CE;
        int bottom0 = canPay ? WarpDraw.mix(0xE3E5E6, 0xF6F7F7, hover) : 0xAEB4BA;

        HudPainter button = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.shadow(button, left, y, right, bottom, radius, 5.0f, 0.35f);
        WarpDraw.roundedRect(button, left, y, right, bottom, radius, radius, radius, radius,
                top0, 0.97f, bottom0, 0.97f);
        WarpDraw.roundedOutline(button, left, y, right, bottom, radius, 1.1f,
                hover > 0.01f ? theme.accent() : 0xFFFFFF, 0.55f + hover * 0.45f);
        // A divider 47 units in separates the token cost on the left from the label, which is
        // centred in the remaining width.
        float divider = left + 47.0f;
        button.line(divider, y + 6.0f, divider, bottom - 6.0f, 1.0f, 0x8C959F, 0.55f);
        WarpDraw.end(button);
        if (hover > 0.01f) {
            HudPainter glow = WarpDraw.paint(graphics, canvas, true);
            glow.glow(left + width * 0.5f, y + height * 0.5f, width * 0.62f, 12.0f, theme.accent(),
                    0.25f * hover, 0.0f);
            WarpDraw.end(glow);
        }

        WarpDraw.item(graphics, new ItemStack(MyMod.LOOT_TOKEN.get()), left + 15.0f, y + radius, 15.0f, 0.0f);
        int countColor = canPay ? INK : RED;
        WarpDraw.text(graphics, font, Component.m_237113_("× " + pulls), left + 24.0f, y + 8.0f,
                1.0f, WarpDraw.argb(countColor, 1.0f), false, 0.0f);
        Component label = Component.m_237115_(pulls == 1
                ? "gui.fantasyweapons.loot_token.summon_once_label"
                : "gui.fantasyweapons.loot_token.summon_ten_label");
        float labelLeft = left + 47.0f;
        WarpDraw.centered(graphics, font, label, labelLeft + (width - 47.0f) * 0.5f, y + 8.0f,
                1.0f, WarpDraw.argb(canPay ? INK : 0x5E666F, lock ? 0.5f : 1.0f), false, 0.0f);
        buttons.add(id, left, y, left + width, bottom, () -> requestLoot(pulls));
    }

    // ---- warehouse overlay ----------------------------------------------------------------
    private float[] warehouseGrid() {
        // Returns the warehouse panel and grid layout as one float array that callers read by
        // index: 0–3 panel edges, 4 grid left, 5 grid top, 6 cell width, 7 cell height, 8 gap, 9
        // columns, 10 rows, 11 content bottom. Columns and rows count how many cells fit with
        // their gaps, at least 1 each.
        float margin = 30.0f;
        float left = margin, top = margin, right = canvas.width - margin, bottom = canvas.height - 26.0f;
        float contentLeft = left + 18.0f, contentRight = right - 18.0f;
        float contentTop = top + 52.0f, contentBottom = bottom - 40.0f;
        float cellSize = 50.0f, cellHeight = 60.0f, cellGap = 7.0f;
        int columns = Math.max(1, (int) ((contentRight - contentLeft + cellGap) / (cellSize + cellGap)));
        int rows = Math.max(1, (int) ((contentBottom - contentTop + cellGap) / (cellHeight + cellGap)));
        // Centres the grid horizontally. On a 640 × 360 canvas the content is 544 wide and fits
        // (544 + 7) / 57 = 9 columns spanning 506. The grid therefore starts 19 units in, at x 67,
        // and the 212-high content area fits 3 rows.
        float gridLeft = contentLeft + (contentRight - contentLeft - (columns * cellSize + (columns - 1) * cellGap)) * 0.5f;
        return new float[]{left, top, right, bottom, gridLeft, contentTop, cellSize, cellHeight,
                cellGap, columns, rows, contentBottom};
    }

    /**
     * Total rows are the entry count divided by columns, rounded up, and scroll may reach that
     * total minus the visible rows. With 40 entries, 9 columns and 3 visible rows there are 5
     * rows, so scroll runs from 0 to 2. The grid size comes from the canvas as last laid out by
     * render.
     */
    private void clampWarehouseScroll() {
        float[] g = warehouseGrid();
        int columns = (int) g[9], rows = (int) g[10];
        int hiddenRows = (warehouse.size() + columns - 1) / columns;
        warehouseScroll = Mth.m_14045_(warehouseScroll, 0, Math.max(0, hiddenRows - rows));
    }

    /**
     * Full-screen overlay listing warehouse entries one window of rows at a time. The overlay is
     * pushed to OVERLAY_Z, slides up 10 units and fades in over 7 ticks, and the pose is popped at
     * the end. The dimmed backdrop, the close cross and the back button all close it. The claim
     * button asks the server to claim everything.
     */
    private void renderWarehouse(GuiGraphics graphics) {
        float[] g = warehouseGrid();
        float left = g[0], top = g[1], right = g[2], bottom = g[3];
        float gridLeft = g[4], gridTop = g[5];
        float cellWidth = g[6], cellHeight = g[7], cellGap = g[8];
        int columns = (int) g[9], rows = (int) g[10];
        float appear = WarpDraw.easeOut((time - warehouseAt) / 7.0f);

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0f, (1.0f - appear) * 10.0f, OVERLAY_Z);
        HudPainter sheet = WarpDraw.paint(graphics, canvas, false);
        sheet.rect(canvas.screenLeft, canvas.screenTop - 20.0f, canvas.screenRight, canvas.screenBottom + 20.0f, 0x000000, 0.62f * appear);
        WarpDraw.shadow(sheet, left, top, right, bottom, 8.0f, 10.0f, 0.50f);
        WarpDraw.roundedRect(sheet, left, top, right, bottom, 6.0f, 18.0f, 6.0f, 6.0f,
                0x131926, 0.97f, 0x0A0D14, 0.97f);
        WarpDraw.roundedOutline(sheet, left, top, right, bottom, 6.0f, 18.0f, 6.0f, 6.0f,
                1.0f, 0xFFFFFF, 0.12f);
        sheet.rect(left + 18.0f, top + 44.0f, right - 18.0f, top + 44.8f, 0xFFFFFF, 0.10f);
        sheet.circle(right - 20.0f, top + 20.0f, 8.5f, 1.1f, 0xFFFFFF, 0.50f + buttons.hover("wh_close") * 0.45f);
        WarpDraw.cross(sheet, right - 20.0f, top + 20.0f, 3.5f, 1.3f, 0xFFFFFF, 0.95f);
        WarpDraw.end(sheet);

        long totalWithdrawn = warehouse.stream().mapToLong(LootWarehouseViewEntry::count).sum();
        WarpDraw.bold(graphics, font, Component.m_237115_("gui.fantasyweapons.loot_token.warehouse_title"),
                left + 18.0f, top + 12.0f, 1.5f, 0xFFFFFFFF, true, 0.0f);
        WarpDraw.text(graphics, font, Component.m_237115_("gui.fantasyweapons.loot_token.warehouse_hint"),
                left + 18.0f, top + 31.0f, 0.75f, WarpDraw.argb(0xFFFFFF, 0.58f), false, 0.0f);
        WarpDraw.right(graphics, font, Component.m_237110_(
                "gui.fantasyweapons.loot_token.warehouse_stats", warehouse.size(), totalWithdrawn),
                right - 38.0f, top + 17.0f, 0.75f, WarpDraw.argb(0xFFFFFF, 0.70f), false, 0.0f);

        // The backdrop region covers the whole screen and closes the warehouse; the panel area is
        // registered as a block region over its bounds.
        buttons.add("wh_outside", canvas.screenLeft, canvas.screenTop, canvas.screenRight, canvas.screenBottom,
                this::closeWarehouse);
        buttons.block("wh_panel", left, top, right, bottom);
        buttons.add("wh_close", right - 30.0f, top + 10.0f, right - 10.0f, top + 30.0f, this::closeWarehouse);

        if (!warehouse.isEmpty()) {
            // Draws only the visible window: from the first entry of the scrolled row, up to rows
            // × columns cells, stopping at the end of the list.
            int first = warehouseScroll * columns;
            for (int slot = 0; slot < rows * columns; slot++) {
                int entryIndex = first + slot;
                if (entryIndex >= warehouse.size()) break;
                warehouseCell(graphics, warehouse.get(entryIndex),
                        gridLeft + (slot % columns) * (cellWidth + cellGap),
                        gridTop + (slot / columns) * (cellHeight + cellGap), cellWidth, cellHeight);
            }
            int hiddenRows = (warehouse.size() + columns - 1) / columns;
            if (hiddenRows > rows) {
                HudPainter scrollTrack = WarpDraw.paint(graphics, canvas, false);
                float trackTop = gridTop, trackBottom = gridTop + rows * (cellHeight + cellGap) - cellGap;
                float length = trackBottom - trackTop;
                // Knob length is the visible share of rows, at least 16. Its position is the
                // scroll over its maximum, so scroll 1 of a maximum 2 puts it halfway.
                float knobLength = Math.max(16.0f, length * rows / hiddenRows);
                float knobTop = trackTop + (length - knobLength) * warehouseScroll / Math.max(1, hiddenRows - rows);
                scrollTrack.rect(right - 12.0f, trackTop, right - 10.8f, trackBottom, 0xFFFFFF, 0.10f);
                scrollTrack.rect(right - 12.3f, knobTop, right - 10.5f, knobTop + knobLength, 0xFFFFFF, 0.60f);
                WarpDraw.end(scrollTrack);
            }
        } else {
            WarpDraw.item(graphics, new ItemStack(Items.f_42009_), (left + right) * 0.5f,
                    (top + bottom) * 0.5f - 12.0f, 46.0f, 0.0f);
            WarpDraw.centered(graphics, font, Component.m_237115_(
                    "gui.fantasyweapons.loot_token.warehouse_empty"), (left + right) * 0.5f,
                    (top + bottom) * 0.5f + 20.0f, 1.0f, WarpDraw.argb(0xFFFFFF, 0.60f), false, 0.0f);
        }

        float footerY = bottom - 30.0f;
        darkButton(graphics, "wh_back", left + 18.0f, footerY, left + 120.0f, footerY + 20.0f,
                Component.m_237115_("gui.fantasyweapons.loot_token.back_to_summon"),
                this::closeWarehouse, true, List.of());
        // Claim is enabled only when entries exist and no action is pending. It sends id 0 because
        // it acts on the whole warehouse.
        primaryButton(graphics, "wh_claim", right - 160.0f, footerY, right - 18.0f, footerY + 20.0f,
                Component.m_237115_("gui.fantasyweapons.loot_token.claim_warehouse"), WarpTier.LEGENDARY.color,
                !warehouse.isEmpty() && !pendingAction,
                () -> warehouseAction(LootWarehouseActionPacket.Action.CLAIM_WAREHOUSE, 0L), List.of());
        graphics.m_280168_().m_85849_();
    }

    /**
     * One entry tile tinted by tier, with a glow for five-star tiers and the count along the
     * bottom. The region id uses the entry id rather than the slot, so hover follows the entry as
     * the list scrolls. Clicking withdraws that entry.
     */
    private void warehouseCell(GuiGraphics graphics, LootWarehouseViewEntry entry,
                               float left, float top, float width, float height) {
        String id = "wh:" + entry.id();
        float hover = buttons.hover(id);
        WarpTier tier = WarpTier.of(entry.stack());
        float y = top - hover * 1.5f, bottom = y + height;

        HudPainter cell = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(cell, left, y, left + width, bottom, 4.0f, 4.0f, 4.0f, 4.0f,
                0x1B2331, 1.0f, WarpDraw.mix(0x1B2331, tier.color, 0.42f), 1.0f);
        WarpDraw.roundedRect(cell, left, bottom - 13.0f, left + width, bottom, 0.0f, 0.0f, 4.0f, 4.0f, 0x000000, 0.42f, 0x000000, 0.42f);
        cell.rect(left + 4.0f, y, left + width - 4.0f, y + 1.4f, tier.color, 0.9f);
        WarpDraw.roundedOutline(cell, left, y, left + width, bottom, 4.0f, 1.0f,
                hover > 0.01f ? tier.color : 0xFFFFFF, 0.14f + hover * 0.75f);
        WarpDraw.end(cell);
        if (tier.fiveStar()) {
            HudPainter cellGlow = WarpDraw.paint(graphics, canvas, true);
            cellGlow.glow(left + width * 0.5f, y + 22.0f, width * 0.55f, tier.color, 0.4f);
            WarpDraw.end(cellGlow);
        }
        WarpDraw.item(graphics, entry.stack(), left + width * 0.5f, y + 22.0f, 30.0f, 0.0f);
        WarpDraw.centered(graphics, font, Component.m_237113_("×" + entry.count()),
                left + width * 0.5f, bottom - 10.0f, 0.75f, 0xFFFFFFFF, false, 0.0f);
        buttons.add(id, left, y, left + width, bottom, () -> warehouseAction(
                LootWarehouseActionPacket.Action.WITHDRAW_ENTRY, entry.id()));
        if (buttons.hot(id)) hoveredStack = entry.stack();
    }

    /**
     * Translucent pill button for dark overlays. A disabled button is drawn dimmed and registers a
     * no-op action, but its region and tooltip stay.
     */
    void darkButton(GuiGraphics graphics, String id, float left, float top, float right, float bottom,
                    Component label, Runnable action, boolean enabled, List<Component> tooltip) {
        float hover = enabled ? buttons.hover(id) : 0.0f;
        float radius = (bottom - top) * 0.5f;
        HudPainter button = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(button, left, top, right, bottom, radius, 0xFFFFFF, 0.08f + hover * 0.10f);
        WarpDraw.roundedOutline(button, left, top, right, bottom, radius, 1.0f, 0xFFFFFF,
                (enabled ? 0.45f : 0.15f) + hover * 0.45f);
        WarpDraw.end(button);
        WarpDraw.centered(graphics, font, WarpDraw.fit(font, label, right - left - 10.0f, 1.0f),
                (left + right) * 0.5f, (top + bottom) * 0.5f - 3.5f, 1.0f,
                WarpDraw.argb(0xFFFFFF, enabled ? 0.95f : 0.40f), false, 0.0f);
        buttons.add(id, left, top, right, bottom, enabled ? action : () -> {}, tooltip);
    }

    /**
     * Filled accent button. Its top colour is the accent mixed 35% toward white, and both ends
     * brighten with hover. When disabled it is flat grey with a no-op action but keeps its region
     * and tooltip.
     */
    void primaryButton(GuiGraphics graphics, String id, float left, float top, float right, float bottom,
                       Component label, int accent, boolean enabled, Runnable action,
                       List<Component> tooltip) {
        float hover = enabled ? buttons.hover(id) : 0.0f;
        float radius = (bottom - top) * 0.5f;
        HudPainter button = WarpDraw.paint(graphics, canvas, false);
        if (enabled) {
            WarpDraw.shadow(button, left, top, right, bottom, radius, 4.0f, 0.30f);
            WarpDraw.roundedRect(button, left, top, right, bottom, radius, radius, radius, radius,
                    WarpDraw.mix(WarpDraw.mix(accent, 0xFFFFFF, 0.35f), 0xFFFFFF, hover * 0.30f), 1.0f,
                    WarpDraw.mix(accent, 0xFFFFFF, hover * 0.20f), 1.0f);
            WarpDraw.roundedOutline(button, left, top, right, bottom, radius, 1.0f,
                    0xFFFFFF, 0.50f + hover * 0.40f);
        } else {
            WarpDraw.roundedRect(button, left, top, right, bottom, radius, 0x6B727A, 0.55f);
        }
        WarpDraw.end(button);
        WarpDraw.centered(graphics, font, WarpDraw.fit(font, label, right - left - 10.0f, 1.0f),
                (left + right) * 0.5f, (top + bottom) * 0.5f - 3.5f, 1.0f,
                WarpDraw.argb(enabled ? 0x241A06 : 0xD0D4D8, 1.0f), false, 0.0f);
        buttons.add(id, left, top, right, bottom, enabled ? action : () -> {}, tooltip);
    }

    // ---- rules and rates ------------------------------------------------------------------
    private void renderModal(GuiGraphics graphics, LootTokenPoolInfo pool) {
        // Centred rules/rates panel at OVERLAY_Z that slides and fades in over 7 ticks from
        // modalAt. Its height is measured from the active tab: 52 header + content + 22, clamped
        // between 150 and the canvas height minus 40. The width used for measuring equals the body
        // width used for drawing, so measured and drawn layouts agree.
        float appear = WarpDraw.easeOut((time - modalAt) / 7.0f);
        float panelWidth = Math.min(430.0f, canvas.width - 40.0f);
        float contentWidth = panelWidth - 40.0f;
        float contentHeight = modal == Modal.RULES ? rulesHeight(contentWidth) : ratesHeight(contentWidth);
        float panelHeight = Mth.m_14036_(52.0f + contentHeight + 22.0f, 150.0f, canvas.height - 40.0f);
        float left = (canvas.width - panelWidth) * 0.5f, top = (canvas.height - panelHeight) * 0.5f;
        float right = left + panelWidth, bottom = top + panelHeight;

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0f, (1.0f - appear) * 10.0f, OVERLAY_Z);
        HudPainter glass = WarpDraw.paint(graphics, canvas, false);
        glass.rect(canvas.screenLeft, canvas.screenTop - 20.0f, canvas.screenRight, canvas.screenBottom + 20.0f,
                0x000000, 0.58f * appear);
        WarpDraw.shadow(glass, left, top, right, bottom, 8.0f, 10.0f, 0.45f);
        WarpDraw.roundedRect(glass, left, top, right, bottom, 4.0f, 18.0f, 4.0f, 4.0f,
                0xFBFBFA, 0.99f, 0xEEF0F1, 0.99f);
        glass.rect(left + 18.0f, top + 42.0f, right - 18.0f, top + 42.8f, 0xC9CED3, 1.0f);
        glass.circle(right - 22.0f, top + 21.0f, 8.5f, 1.1f, INK, 0.45f + buttons.hover("modal_close") * 0.45f);
        WarpDraw.cross(glass, right - 22.0f, top + 21.0f, 3.4f, 1.3f, INK, 0.90f);
        WarpDraw.end(glass);
        // Clicking outside the panel or on the cross sets the modal to NONE.
        buttons.add("modal_outside", canvas.screenLeft, canvas.screenTop, canvas.screenRight, canvas.screenBottom,
                () -> modal = Modal.NONE);
        buttons.block("modal_panel", left, top, right, bottom);
        buttons.add("modal_close", right - 32.0f, top + 11.0f, right - 12.0f, top + 31.0f,
                () -> modal = Modal.NONE);

        float tabX = left + 18.0f, tabY = top + 12.0f, tabWidth = 78.0f;
        Modal[] tabs = {Modal.RULES, Modal.RATES};
        String[] labels = {
                "gui.fantasyweapons.loot_token.view_details",
                "gui.fantasyweapons.loot_token.view_rates"
        };
        HudPainter tabs0 = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(tabs0, tabX, tabY, tabX + tabWidth * 2.0f, tabY + 19.0f, 9.5f, 0xE2E5E8, 1.0f);
        // The dark selection pill is drawn under whichever tab matches the current modal.
        for (int i = 0; i < tabs.length; i++) {
            if (modal == tabs[i]) {
                float x = tabX + i * tabWidth;
                WarpDraw.roundedRect(tabs0, x + 1.5f, tabY + 1.5f, x + tabWidth - 1.5f, tabY + 17.5f, 8.0f, INK, 1.0f);
            }
        }
        WarpDraw.end(tabs0);
        for (int i = 0; i < tabs.length; i++) {
            float x = tabX + i * tabWidth;
            Modal target = tabs[i];
            WarpDraw.centered(graphics, font, Component.m_237115_(labels[i]), x + tabWidth * 0.5f,
                    tabY + 5.5f, 1.0f, WarpDraw.argb(modal == target ? 0xFFFFFF : INK_MUTED, 1.0f), false, 0.0f);
            // Tabs set the modal directly rather than through openModal, so no sound plays and
            // modalAt is left unchanged.
            buttons.add("tab:" + i, x, tabY, x + tabWidth, tabY + 19.0f, () -> modal = target);
        }

        float bodyX = left + 20.0f, bodyY = top + 52.0f;
        float bodyWidth = panelWidth - 40.0f;
        if (modal == Modal.RULES) renderRules(graphics, bodyX, bodyY, bodyWidth, bottom - 14.0f);
        else renderRates(graphics, pool, bodyX, bodyY, bodyWidth);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Rule paragraphs in display order. rulesHeight and renderRules both walk this array, which
     * keeps the measured and drawn heights matched.
     */
    private static final String[] RULE_KEYS = {
            "gui.fantasyweapons.loot_token.details_pity",
            "gui.fantasyweapons.loot_token.details_directional",
            "gui.fantasyweapons.loot_token.details_unlock",
            "gui.fantasyweapons.loot_token.details_dissolve",
            "gui.fantasyweapons.loot_token.warehouse_safe"
    };

    /**
     * Sums 11 units per wrapped line plus 8 between rules, then drops the final 8. Width is
     * reduced by 12 for the bullet indent, as in renderRules. Five two-line rules give 5 × 30 − 8
     * = 142.
     */
    private float rulesHeight(float width) {
        float height = 0.0f;
        for (String key : RULE_KEYS) {
            height += WarpDraw.lineCount(font, Component.m_237115_(key), width - 12.0f, 1.0f) * 11.0f + 8.0f;
        }
        return height - 8.0f;
    }

    /**
     * Mirrors renderRates: 16 header, five 21-unit rows, an 8 gap, the note at up to 3 lines of 9,
     * a 2 gap, then the closing line at up to 2 lines. A two-line note and a one-line closer give
     * 16 + 105 + 8 + 18 + 2 + 9 = 158.
     */
    private float ratesHeight(float width) {
        return 16.0f + 5.0f * 21.0f + 8.0f
                + Math.min(3, WarpDraw.lineCount(font,
                Component.m_237115_("gui.fantasyweapons.loot_token.rates.note"), width, 0.75f)) * 9.0f + 2.0f
                + Math.min(2, WarpDraw.lineCount(font,
                Component.m_237115_("gui.fantasyweapons.loot_token.rates.feel"), width, 0.75f)) * 9.0f;
    }

    /**
     * Draws each rule with an orange diamond bullet. If a rule's estimated height, 11 units per
     * wrapped line, would pass the limit, the loop stops and no later rules are drawn.
     */
    private void renderRules(GuiGraphics graphics, float x, float y, float width, float limit) {
        float cursor = y;
        for (String key : RULE_KEYS) {
            Component row = Component.m_237115_(key);
            float estimated = WarpDraw.lineCount(font, row, width - 12.0f, 1.0f) * 11.0f;
            if (cursor + estimated > limit) break;
            HudPainter bullet = WarpDraw.paint(graphics, canvas, false);
            bullet.diamond(x + 3.0f, cursor + 3.5f, 2.4f, 2.4f, 0.0, ORANGE, 1.0f);
            WarpDraw.end(bullet);
            cursor += WarpDraw.paragraph(graphics, font, row, x + 12.0f, cursor,
                    width - 12.0f, 1.0f, 11.0f, WarpDraw.argb(0x3E464F, 1.0f), 6, false, 0.0f) + 8.0f;
        }
    }

    private void renderRates(GuiGraphics graphics, LootTokenPoolInfo pool, float x, float y, float width) {
        // Builds a five-row table from the per-pull legendary chance: the base rate, the rate
        // consolidated over 180 pulls, the pity cap, this pool's focus rule, and the remainder as
        // 1 − base. The first two values are drawn in orange.
        double base = LootTokenHandler.legendaryChancePerPull();
        double gross = LootTokenOdds.consolidated(base, 180);
        Component[][] rows = {
                {Component.m_237115_("gui.fantasyweapons.loot_token.rates.base"), percent(base)},
                {Component.m_237115_("gui.fantasyweapons.loot_token.rates.consolidated"), percent(gross)},
                {Component.m_237115_("gui.fantasyweapons.loot_token.rates.pity"),
                        Component.m_237110_(
                                "gui.fantasyweapons.loot_token.rates.pity_value", 180)},
                {Component.m_237115_("gui.fantasyweapons.loot_token.rates.focus"),
                        pool.isNormalPool()
                                ? Component.m_237115_("gui.fantasyweapons.loot_token.rates.focus_none")
                                : Component.m_237115_("gui.fantasyweapons.loot_token.rates.focus_value")},
                {Component.m_237115_("gui.fantasyweapons.loot_token.rates.others"), percent(1.0 - base)}
        };

        // Labels use the left 62% of the width and values the right 38%, divided by a vertical
        // line at splitX.
        float headerHeight = 16.0f, rowHeight = 21.0f, splitX = x + width * 0.62f;
        HudPainter table = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(table, x, y, x + width, y + headerHeight, 3.0f, 3.0f, 0.0f, 0.0f,
                0x2E353D, 1.0f, 0x2E353D, 1.0f);
        for (int i = 0; i < rows.length; i++) {
            float rowTop = y + headerHeight + i * rowHeight;
            float rowBottom = rowTop + rowHeight;
            // Rows alternate white and light grey, each with a thin rule along its bottom.
            table.rect(x, rowTop, x + width, rowBottom, i % 2 == 0 ? 0xFFFFFF : 0xE9ECEE, 1.0f);
            table.rect(x, rowBottom - 0.6f, x + width, rowBottom, 0xD3D8DC, 1.0f);
        }
        table.rect(splitX, y, splitX + 0.6f, y + headerHeight + rows.length * rowHeight, 0xC9CED3, 1.0f);
        WarpDraw.end(table);

        WarpDraw.text(graphics, font,
                Component.m_237115_("gui.fantasyweapons.loot_token.rates.item"),
                x + 8.0f, y + 5.0f, 0.75f, 0xFFFFFFFF, false, 0.0f);
        WarpDraw.text(graphics, font,
                Component.m_237115_("gui.fantasyweapons.loot_token.rates.chance"),
                splitX + 8.0f, y + 5.0f, 0.75f, 0xFFFFFFFF, false, 0.0f);
        for (int i = 0; i < rows.length; i++) {
            float textY = y + headerHeight + i * rowHeight + 6.5f;
            WarpDraw.text(graphics, font,
                    WarpDraw.fit(font, rows[i][0], width * 0.62f - 14.0f, 1.0f), x + 8.0f, textY,
                    1.0f, WarpDraw.argb(INK, 1.0f), false, 0.0f);
            WarpDraw.text(graphics, font,
                    WarpDraw.fit(font, rows[i][1], width * 0.38f - 14.0f, 1.0f), splitX + 8.0f, textY,
                    1.0f, WarpDraw.argb(i < 2 ? ORANGE : INK, 1.0f), false, 0.0f);
        }

        float noteY = y + headerHeight + rows.length * rowHeight + 8.0f;
        noteY += WarpDraw.paragraph(graphics, font,
                Component.m_237115_("gui.fantasyweapons.loot_token.rates.note"), x, noteY,
                width, 0.75f, 9.0f, WarpDraw.argb(INK_MUTED, 1.0f), 3, false, 0.0f) + 2.0f;
        WarpDraw.paragraph(graphics, font,
                Component.m_237115_("gui.fantasyweapons.loot_token.rates.feel"), x, noteY,
                width, 0.75f, 9.0f, WarpDraw.argb(0x9AA2AA, 1.0f), 2, false, 0.0f);
    }

    /**
     * Formats a fraction as a percentage with two decimals, and Locale.ROOT keeps the decimal
     * separator a dot. 0.0123 gives "1.23%".
     */
    private static Component percent(double value) {
        return Component.m_237113_(String.format(Locale.ROOT, "%.2f%%", value * 100.0));
    }

    /**
     * Pill toast near the top, drawn at TOAST_Z above all overlays. Alpha is the lowest of 1, age
     * / 4 and remaining / 8, so it fades in over 4 ticks and out over the last 8; with 4 ticks
     * left alpha is 0.5. While fading in it also drops 6 units into place. Empty text is never
     * drawn.
     */
    private void renderToast(GuiGraphics graphics) {
        if (toastTicks <= 0 || toast.getString().isEmpty()) return;
        float age = SUMMON_HINT_TICKS - toastTicks;
        float alpha = Math.min(1.0f, Math.min(age / 4.0f, toastTicks / 8.0f));
        float width = Math.min(canvas.width - 60.0f, WarpDraw.width(font, toast, 1.0f) + 34.0f);
        float left = (canvas.width - width) * 0.5f;
        float baseTop = 40.0f - (1.0f - Math.min(1.0f, age / 4.0f)) * 6.0f;

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0f, 0.0f, TOAST_Z);
        HudPainter frame = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(frame, left, baseTop, left + width, baseTop + 20.0f, 10.0f,
                GLASS, 0.86f * alpha);
        WarpDraw.roundedOutline(frame, left, baseTop, left + width, baseTop + 20.0f, 10.0f, 1.0f,
                toastSuccess ? WarpTheme.STANDARD.accent() : RED, 0.80f * alpha);
        frame.disc(left + 11.0f, baseTop + 10.0f, 2.6f,
                toastSuccess ? WarpTheme.STANDARD.accent() : RED, alpha);
        WarpDraw.end(frame);
        WarpDraw.text(graphics, font, WarpDraw.fit(font, toast, width - 30.0f, 1.0f),
                left + 19.0f, baseTop + 6.0f, 1.0f, WarpDraw.argb(0xFFFFFF, alpha), false, 0.0f);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Drawn last, at z 3000, in screen coordinates. A hovered item stack takes priority; otherwise
     * the hovered region's tooltip lines are shown, if it has any.
     */
    private void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0f, 0.0f, 3000.0f);
        if (!hoveredStack.m_41619_()) {
            graphics.m_280153_(font, hoveredStack, mouseX, mouseY);
        } else {
            WarpButtons.Region region = buttons.hovered();
            if (region != null && !region.tooltip().isEmpty()) {
                graphics.m_280666_(font, region.tooltip(), mouseX, mouseY);
            }
        }
        graphics.m_280168_().m_85849_();
    }

    /**
     * Looks up the selected id and falls back to the first pool if it is absent. Returns null only
     * when no pools have been synced.
     */
    LootTokenPoolInfo selectedPool() {
        for (LootTokenPoolInfo pool : pools) {
            if (pool.id().equals(selectedPoolId)) return pool;
        }
        return pools.isEmpty() ? null : pools.get(0);
    }

    /**
     * Exact lookup with no fallback; returns null when the id is unknown.
     */
    LootTokenPoolInfo pool(ResourceLocation poolId) {
        for (LootTokenPoolInfo pool : pools) {
            if (pool.id().equals(poolId)) return pool;
        }
        return null;
    }

    /**
     * Blends the two theme ends with eased progress over the 10 ticks following themeSwitchAt.
     */
    WarpTheme theme() {
        return WarpTheme.lerp(themeFrom, themeTo, WarpDraw.ease((time - themeSwitchAt) / 10.0f));
    }

    /**
     * Normal pools and pools without featured items use the standard theme; every other pool takes
     * the theme of its first featured item.
     */
    static WarpTheme themeFor(LootTokenPoolInfo pool) {
        return pool.isNormalPool() || pool.featuredItems().isEmpty()
                ? WarpTheme.STANDARD
                : WarpTheme.of(pool.featuredItems().get(0));
    }

    /**
     * Finds a lore line for an item's codex entry. On a cache miss it loads the codex if needed,
     * then scans entries whose icon id or entry id matches the item's registry name. Each spread's
     * right body keys are checked before its left ones. The first key ending in ".lore" that has a
     * translation and yields a non-empty first sentence wins, wrapped in corner brackets.
     */
    Optional<Component> lore(ItemStack stack) {
        return loreCache.computeIfAbsent(stack.m_41720_(), item -> {
            if (codex == null) codex = CodexDefinitionLoader.load(minecraft.m_91098_());
            // String.valueOf turns a missing registry key into a string, so the comparisons below
            // never see null.
            String registry = String.valueOf(ForgeRegistries.ITEMS.getKey(item));
            for (CodexEntryDefinition entry : codex.values()) {
                if (!registry.equals(entry.iconItemId()) && !registry.equals(entry.entryId())) continue;
                for (CodexEntryDefinition.SpreadDefinition spread : entry.spreads()) {
                    List<String> keys = new ArrayList<>(spread.rightBodyKeys());
                    keys.addAll(spread.leftBodyKeys());
                    for (String key : keys) {
                        if (key.endsWith(".lore") && I18n.m_118936_(key)) {
                            String line = firstSentence(I18n.m_118938_(key));
                            if (!line.isEmpty()) return Optional.of(Component.m_237113_("「" + line + "」"));
                        }
                    }
                }
            }
            return Optional.empty();
        });
    }

    /**
     * Returns the first sentence of the first line that has at least 8 characters once §
     * formatting codes are stripped and the line is trimmed. It cuts after a full-width stop, else
     * after a period followed by a space, else keeps the whole line. "Old blade. Forged..." gives
     * "Old blade."; if every line is too short, the result is empty.
     */
    static String firstSentence(String value) {
        for (String line : value.split("\n")) {
            String text = line.replaceAll("§.", "").trim();
            if (text.length() < 8) continue;
            int end = text.indexOf('。');
            if (end < 0) end = text.indexOf(". ");
            return end < 0 ? text : text.substring(0, end + 1);
        }
        return "";
    }

    // Nine-digit display id derived from the player's UUID.
    private String uid() {
        // XORs the two halves of the UUID, then floorMod maps the result into 0..899,999,999,
        // which is offset by 100,000,000. The id therefore always has nine digits, even for
        // negative values: -1 becomes 999999999. Without a player id the value is 0, giving
        // 100000000.
        UUID id = host.playerId();
        long value = id == null ? 0 : id.getMostSignificantBits() ^ id.getLeastSignificantBits();
        return Long.toString(100_000_000L + Math.floorMod(value, 900_000_000L));
    }
}
