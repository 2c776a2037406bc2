/*
 * Runs a client-side mock checkout for three products as one Screen that moves through the Stage
 * values: a store page for the pack only, a payment sheet, a card swipe, a five-step processing
 * animation, a printed receipt and, for the pack, an item picker with a redeem dialog. Each
 * m_88315_ call advances a shared seconds clock, maps the pointer into a 640×360 virtual layout
 * centred on the canvas, runs update() for timed transitions and sounds, then draws the current
 * stage. Click and key handlers move between stages, mostly through go(), which stamps stageAt so
 * each stage's animations are timed from t(). A drag swipe passes only when the card spends 0.30
 * to 1.4 seconds between crossing x 150 and reaching x 560. Claiming a monthly card or shades
 * sends a ConscienceMallPacket, while the pack opens LegacyChoiceScreen.premium for the chosen
 * item; preview instances play no sounds, send no packets and never leave, and the preview*
 * setters drive them.
 */
package com.example.mymod.LegacyChoice;

import com.example.mymod.LootToken.client.WarpCanvas;
import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.mall.ConscienceMallPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * 祝福禮包／月卡／墨鏡的購買流程：商店 → 付款單 → 刷卡 → 跑卡 → 明細單 → 挑選兌換。
 */
public class LegacyPremiumScreen extends Screen {
  /**
   * Each product carries its price in NT$, which the sheet, LCD and receipt show and total() adds
   * insurance to, and a key that picks the pay.product, receipt.item, receipt.claim and
   * receipt.note translation suffixes. LEGACY_PACK is also the only product with a store page, a
   * card choice and a picker.
   */
  public enum Product {
    LEGACY_PACK(3290, "pack"),
    MONTHLY_CARD(150, "card"),
    SHADES(1490, "shades");

    final int price;
    final String key;

    Product(int price, String key) { this.price = price; this.key = key; }
  }

  /**
   * Stages in flow order. STORE is reached only for LEGACY_PACK, and PICKER and REDEEM only after
   * a LEGACY_PACK receipt is claimed; SWIPE, PROCESS and RECEIPT share the counter drawing, PICKER
   * and REDEEM share the picker drawing.
   */
  enum Stage { STORE, SHEET, SWIPE, PROCESS, RECEIPT, PICKER, REDEEM }

  /**
   * Tags tested in filter(): tab 1 keeps only items whose stack matches WEAPONS, tab 2 only those
   * matching EQUIPMENT, and tab 0 keeps the whole catalog.
   */
  private static final TagKey<Item> WEAPONS =
      ItemTags.create(new ResourceLocation("fantasyweapons", "codex_weapons"));
  private static final TagKey<Item> EQUIPMENT =
      ItemTags.create(new ResourceLocation("fantasyweapons", "codex_equipment"));

  // ── 配色 ──
  private static final int CREAM = 0xFBF6EC, DARK = 0x2A2130, SUB = 0x7C7080, LINE_GREY = 0xE4DCCF;
  private static final int RED = 0xE0443A, ORANGE = 0xFF8A3C;
  private static final int ROSE = 0xE8537A, GOLD = 0xF6C55A;
  private static final int LINK = 0xC8871E;
  private static final int VIP_INK = 0x0C0A08, VIP_PANEL = 0x16120D;
  private static final int VIP_GOLD = 0xE2BD6A, VIP_TEXT = 0xEDE3CF, VIP_MUTED = 0x9A8F7C;
  private static final int MYTHIC = 0xFF7A5C;

  // ── 版面（虛擬像素；整張 640×360） ──
  private static final float CORE_W = 640, CORE_H = 360;
  /**
   * Store card bounds; clicks inside them but off any button do nothing, while clicks outside
   * close the store through back().
   */
  private static final float CARD_X0 = 150, CARD_X1 = 490;
  private static final float CARD_Y0 = 30, CARD_Y1 = 330, BANNER_Y1 = 118;
  private static final float BUY_Y = 270;

  private static final float SHEET_X0 = 140, SHEET_X1 = 500, SHEET_Y = 112;

  private static final float RAIL_X0 = 130, RAIL_X1 = 510, RAIL_Y = 124, RAIL_H = 22;
  /**
   * The card's top is drawn at the rail top minus CARD_H plus 16, so its bottom edge sits 16 px
   * into the 22 px rail, and the rail, drawn afterwards, covers that strip.
   */
  private static final float HEAD_X = CORE_W * 0.5F, CARD_W = 100, CARD_H = 62;
  /**
   * Card centre at rest; the card springs back here when released before the reader, and go(SWIPE)
   * puts it here on each entry.
   */
  private static final float CARD_REST_X = 72;

  // ── 刷卡手感：過讀卡區的秒數要落在 SWIPE_MIN～SWIPE_MAX 之間 ──
  private static final float SWIPE_START = 150, SWIPE_END = 560;
  /**
   * A drag passes when finishSwipe measures between 0.30 and 1.4 seconds from cardX crossing
   * SWIPE_START to reaching SWIPE_END, a 410 px run, so roughly 290 to 1370 px per second on
   * average.
   */
  private static final float SWIPE_MIN = 0.30F, SWIPE_MAX = 1.4F;

  /**
   * Terminal body spans HEAD_X ± 70, that is x 250 to 390.
   */
  private static final float TERM_X0 = HEAD_X - 70, TERM_X1 = HEAD_X + 70, TERM_Y1 = 262;

  /**
   * Seven columns at a 43 px pitch make the grid 298 px wide, ending at x 338, left of the detail
   * panel at DETAIL_X0 360.
   */
  private static final float GRID_X = 40, GRID_Y = 74, CELL = 40, CELL_GAP = 3;
  private static final int GRID_COLS = 7;

  private static final float DETAIL_X0 = 360, DETAIL_X1 = 604;

  /**
   * Number of processing steps; update() fires one every 0.84 s, so the fifth completes at 4.2 s.
   */
  private static final int STEPS = 5;

  // ── 動畫時間（秒） ──
  private static final float PROCESS_SECONDS = 4.2F, PRINT_SECONDS = 1.7F;

  /**
   * Translation keys of the names rotated through by social().
   */
  private static final String[] FRIENDS = {"store.friend.0", "store.friend.1", "store.friend.2", "store.friend.3"};

  /**
   * Drawn behind the store and sheet and handed back by back(); when null, renderParent paints a
   * plain gradient instead.
   */
  private final @Nullable Screen parent;
  private final Product product;
  private final boolean preview;
  private final WarpCanvas canvas = new WarpCanvas();
  /**
   * Full item list for the picker; visible holds the subset for the current tab.
   */
  private final List<Item> catalog = LegacyChoices.premiumCatalog();
  /**
   * Built once in the constructor, so the receipt shows the same number for the life of this
   * screen.
   */
  private final String orderNumber;

  /**
   * Animation time in seconds, and the clock value at the previous render call; -1 means nothing
   * has been drawn yet, which makes the first dt zero.
   */
  private double clock, drawnClock = -1;
  /**
   * Millis read at the last advance; -1 until the first, so the first call adds nothing to clock.
   */
  private long lastMillis = -1;
  /**
   * Set by previewClock, after which only that setter moves clock.
   */
  private boolean externalClock;
  private float dt;
  private Stage stage;
  /**
   * Clock value when the current stage began; t() measures from it, and setting it to clock - 1
   * skips a stage's entry easing.
   */
  private double stageAt;
  /**
   * Font scale and line height, recomputed on each render call; ox and oy place the 640×360 core
   * inside the canvas.
   */
  private float text = 0.8F, line = 9.5F, ox, oy;
  /**
   * Pointer in core coordinates; starts far off-screen so nothing reads as hovered before the
   * first render call.
   */
  private float mouseX = -1000, mouseY = -1000;
  /**
   * Once a preview setter sets this, render stops overwriting mouseX and mouseY from the real
   * pointer.
   */
  private boolean previewMouse;

  /**
   * Overrides the ledger in spent() when 0 or more; -1 means read the player data.
   */
  private int previewSpent = -1;

  // ── 付款選項（SHEET） ──
  private boolean agreed, insured = true; private double uninsuredAt = -10; private int cardIndex;

  // ── 刷卡（SWIPE） ──
  private float cardX = CARD_REST_X, cardVel, cardAngle; private boolean dragging; private float grabOffset;
  /** cardX 越過 SWIPE_START 的那一刻；未進入讀卡區時為 -1。 */
  private double swipeEnteredAt = -1;
  /**
   * failing() reads this key's suffix (fast, slow or lost) to decide the error look, and lcdLine1
   * falls back to showing it when no live message takes precedence.
   */
  private String lcdKey = "legacy.fantasyweapons.premium.lcd.swipe";
  /**
   * lcdAt stamps each lcdKey change and times the 1.2 s blink; lastDuration is the measured swipe
   * time shown after a fast or slow failure; shakeAt at -10 keeps shake() at zero until a failure.
   */
  private double lcdAt; private float lastDuration; private double shakeAt = -10;
  /**
   * Two or more failures switch the hint text; autoSwipe and autoAt drive the keyboard swipe;
   * swipedAt stamps a successful read and stays -1 until one.
   */
  private int failures; private boolean autoSwipe; private double autoAt; private double swipedAt = -1;

  // ── 跑卡（PROCESS）──
  private int processStep = -1;

  // ── 明細單（RECEIPT） ──
  private int printTicks;

  // ── 挑選（PICKER） ──
  private int tab, pickerSelected = -1, pickerHovered = -1;
  /**
   * Cell indices, pickerSelected and pickerHovered all index into this list, so filter() runs
   * whenever tab changes.
   */
  private final List<Item> visible = new ArrayList<>();

  // ── 付款單各列的相對位置（SHEET） ──
  private static final float S_PRODUCT = 44, S_METHOD = 60, S_INSURE = 90, S_RULE = 116, S_TOTAL = 123;
  private static final float S_AGREE = 146, S_PAY = 162;

  // ── 跑卡步驟卡 ──
  private static final float STEPS_X0 = 420, STEPS_X1 = 612, STEPS_Y0 = 160;

  // ── 明細單 ──
  private static final float PAPER_W = 128;

  /**
   * Picks the starting stage and card from the product, builds the order number once and fills
   * visible for tab 0.
   */
  private LegacyPremiumScreen(@Nullable Screen parent, Product product, boolean preview) {
    super(Component.m_237115_("legacy.fantasyweapons.premium.store.title"));
    this.parent = parent;
    this.product = product;
    this.preview = preview;
    // 禮包從商店頁開始；其他商品直接打開付款單。
    this.stage = product == Product.LEGACY_PACK ? Stage.STORE : Stage.SHEET;
    // Card 2 is the one with the credit bar; only LEGACY_PACK can cycle cards on the sheet, so the
    // other products stay on card 2.
    this.cardIndex = product == Product.LEGACY_PACK ? 0 : 2;
    String day = LocalDate.now().format(DateTimeFormatter.ofPattern("MMdd"));
    // Shifts the Util.m_137569_ value right by 7 bits, truncates to int and reduces with floorMod,
    // which keeps even a negative int in 0..9999; %04d then pads, so 42 becomes 0042.
    int n = Math.floorMod((int) (Util.m_137569_() >>> 7), 10000);
    this.orderNumber = "FW-" + day + "-" + String.format("%04d", n);
    // Tab 0 keeps the whole catalog, so the picker has cells before any tab click.
    filter();
  }

  /**
   * The only factory typed to LegacyChoiceScreen, whose renderBehind renderParent uses as the
   * backdrop.
   */
  public static LegacyPremiumScreen legacyPack(LegacyChoiceScreen parent) { return new LegacyPremiumScreen(parent, Product.LEGACY_PACK, false); }

  public static LegacyPremiumScreen monthlyCard(Screen parent) { return new LegacyPremiumScreen(parent, Product.MONTHLY_CARD, false); }

  public static LegacyPremiumScreen shades(Screen parent) { return new LegacyPremiumScreen(parent, Product.SHADES, false); }

  /**
   * Preview instances play no sounds, never leave the screen and send no packet; the preview*
   * setters below drive them.
   */
  static LegacyPremiumScreen preview(@Nullable Screen parent, Product product) { return new LegacyPremiumScreen(parent, product, true); }

  /**
   * Also passes f_96541_, f_96543_ and f_96544_ on to parent.m_6575_, so the parent that
   * renderParent draws behind this screen gets the same values.
   */
  @Override protected void m_7856_() { super.m_7856_(); if (parent != null) parent.m_6575_(this.f_96541_, this.f_96543_, this.f_96544_); }

  /**
   * Groups digits with the default locale's separator, so 3290 becomes NT$ 3,290 where that
   * separator is a comma.
   */
  static Component money(int nt) { return Component.m_237113_("NT$ " + String.format("%,d", nt)); }

  /**
   * Price plus 99 when insurance is ticked, so an insured LEGACY_PACK totals 3389.
   */
  private int total() { return product.price + (insured ? 99 : 0); }

  /**
   * Returns previewSpent when set, otherwise conscienceLedger().spent() from PlayerDataAccess for
   * f_91074_, and 0 when f_91074_ is null or resolve() is empty. credit() below uses integer
   * division: 1500 spent gives 100 - 25 = 75, 59 gives 100, and 6000 or more is held at 0.
   */
  private int spent() {
    if (previewSpent >= 0) return previewSpent;
    Minecraft mc = Minecraft.m_91087_();
    return mc.f_91074_ == null ? 0 : PlayerDataAccess.get(mc.f_91074_).resolve()
        .map(data -> data.conscienceLedger().spent()).orElse(0);
  }

  /** 剩餘額度百分比：累計消費 NT$6,000 即用完。 */
  private int credit() { return Math.max(0, 100 - spent() * 100 / 6000); }

  /**
   * Adds real elapsed time to clock, at most 0.1 s per call, so a long gap does not jump every
   * animation ahead. dt is then the clock change since the previous call, and it drives the
   * frame-rate independent smoothing in updateSwipe.
   */
  private void advanceClock() {
    if (!this.externalClock) {
      long now = Util.m_137550_();
      if (lastMillis >= 0) this.clock += Math.min(0.1, (now - lastMillis) / 1000.0);
      lastMillis = now;
    }
    // Passed through Mth.m_14008_ with 0 and 0.1; with an external clock, dt follows whatever step
    // previewClock made.
    this.dt = drawnClock < 0 ? 0 : (float) Mth.m_14008_(this.clock - drawnClock, 0, 0.1);
    this.drawnClock = this.clock;
  }

  /**
   * Seconds spent in the current stage.
   */
  private float t() { return (float) (clock - stageAt); }

  /**
   * Stage changes that need fresh state go through here: SWIPE puts the card back at rest and
   * clears drag, timers and LCD, PROCESS re-arms the step counter, RECEIPT restarts print ticks.
   * The direct assignments back to STORE or PICKER skip these resets.
   */
  private void go(Stage next) {
    stage = next; stageAt = clock;
    if (next == Stage.SWIPE) {
      cardX = CARD_REST_X; cardVel = 0; dragging = false; swipeEnteredAt = -1; swipedAt = -1;
      lcd("legacy.fantasyweapons.premium.lcd.swipe");
    } else if (next == Stage.PROCESS) {
      // -1 differs from the first computed step 0, so update() plays the first step sound as soon
      // as PROCESS starts.
      processStep = -1;
    } else if (next == Stage.RECEIPT) { printTicks = 0; }
  }

  private void lcd(String key) { lcdKey = key; lcdAt = clock; }

  /**
   * Timed logic for the current call, run before drawing: swipe physics, processing steps and
   * their sounds, receipt print clicks and picker hover.
   */
  private void update() {
    float p = t();
    // Physics keep running in PROCESS so the card finishes sliding out to the right.
    if (stage == Stage.SWIPE || stage == Stage.PROCESS) updateSwipe();
    if (stage == Stage.PROCESS) {
      // One step per 0.84 s, capped at STEPS: p = 1.0 gives 1 and p = 4.3 gives 5. A sound plays
      // only when the count changes, so once per step.
      int fired = Math.min(STEPS, (int) (p / 0.84F));
      if (fired != processStep) {
        processStep = fired;
        if (fired < STEPS) sound(SoundEvents.f_12215_.m_203334_(), 1.6F, 0.5F);
        else {
          // fired reaches 5 at 4.2 s: three sounds and the approved LCD message mark completion.
          sound(SoundEvents.f_12170_.m_203334_(), 2.0F, 0.7F);
          sound(SoundEvents.f_11871_, 1.25F, 0.6F);
          sound(SoundEvents.f_12210_.m_203334_(), 1.5F, 0.5F);
          lcd("legacy.fantasyweapons.premium.lcd.approved");
        }
      }
      // Hands over to the receipt 0.8 s after the last step, at 5.0 s.
      if (p >= 5.0F) go(Stage.RECEIPT);
    }
    // 明細單列印中逐格發出聲響，印完再響一下。
    if (stage == Stage.RECEIPT && p > 0.5F && p < 0.5F + PRINT_SECONDS) {
      // One click per 0.07 s of the 1.7 s print window starting at 0.5 s, so printTicks climbs to
      // 24; the > test plays each click once even when a call skips several.
      int ticks = (int) ((p - 0.5F) / 0.07F);
      if (ticks > printTicks) { printTicks = ticks; sound(SoundEvents.f_12217_.m_203334_(), 1.9F, 0.12F); }
    } else if (stage == Stage.RECEIPT && printTicks >= 0 && p >= 0.5F + PRINT_SECONDS) {
      // -1 marks the closing sound as played so it fires once; go(RECEIPT) sets it back to 0.
      printTicks = -1;
      sound(SoundEvents.f_12493_, 1.1F, 0.8F);
    }
    // Hover is cleared outside PICKER, so the REDEEM stage shows no hovered cell.
    pickerHovered = stage == Stage.PICKER ? cellAt(mouseX, mouseY) : -1;
  }

  /**
   * Moves cardX by one of four rules, then derives a smoothed velocity and the tilt from it. Each
   * 1 - exp(-dt·k) factor closes the same fraction of the gap per second at any frame rate.
   */
  private void updateSwipe() {
    float prevX = cardX;
    // A successful read leaves the card sliding out for 0.6 s before PROCESS begins.
    if (stage == Stage.SWIPE && swipedAt >= 0 && clock - swipedAt > 0.6) go(Stage.PROCESS);

    // After a read, or outside SWIPE, ease toward SWIPE_END at rate 14.
    if (stage != Stage.SWIPE || swipedAt >= 0) {
      // 刷卡成功或已離開刷卡階段：卡片滑向右側
      cardX += (SWIPE_END - cardX) * (1 - (float) Math.exp(-dt * 14));
    } else if (autoSwipe) {
      // 鍵盤刷卡：固定時間刷過讀卡區。
      float q = (float) ((clock - autoAt) / 0.75);
      // q runs 0 to 1 over 0.75 s; WarpDraw.ease(q) goes through Mth.m_14179_ with the rest
      // position and 570, and q reaching 1 ends the swipe through finishSwipe.
      cardX = Mth.m_14179_(WarpDraw.ease(q), CARD_REST_X, 570);
      if (swipeEnteredAt < 0 && cardX >= SWIPE_START) swipeEnteredAt = clock;
      if (q >= 1) {
        autoSwipe = false;
        finishSwipe();
      }
    } else if (dragging) {
      // Pointer minus grab offset, passed through Mth.m_14036_ with 72 and 580, then approached at
      // rate 26.
      float target = Mth.m_14036_(mouseX - grabOffset, CARD_REST_X, 580);
      cardX += (target - cardX) * (1 - (float) Math.exp(-dt * 26));
      if (swipeEnteredAt < 0 && cardX >= SWIPE_START) swipeEnteredAt = clock;
      // Dragging back before x 150 resets the timer, so only the final pass through the reader
      // counts.
      if (cardX < SWIPE_START) swipeEnteredAt = -1; // 來回拖曳，計時器跟著刷卡區走
      // Reaching 560 ends the drag and judges the swipe; releasing earlier is handled in m_6348_.
      if (cardX >= SWIPE_END) {
        dragging = false;
        finishSwipe();
      }
    } else {
      // Released or idle: spring back to rest at rate 9.
      cardX += (CARD_REST_X - cardX) * (1 - (float) Math.exp(-dt * 9));
    }

    // Skipped when dt is 0, on the first call or a stalled clock, so there is no division by zero.
    if (dt > 0) {
      float speed = (cardX - prevX) / dt;
      cardVel += (speed - cardVel) * (1 - (float) Math.exp(-dt * 18));
    }
    // Tilt opposes motion: 200 px/s gives -0.044 rad before Mth.m_14036_ applies the ±0.08 limits,
    // and the angle itself is approached at rate 16.
    float target = Mth.m_14036_(-cardVel * 0.00022F, -0.08F, 0.08F);
    cardAngle += (target - cardAngle) * (1 - (float) Math.exp(-dt * 16));
  }

  /** 依卡片在讀卡區停留的秒數判定太快、太慢或成功。 */
  private void finishSwipe() {
    // Never entering the reader counts as 0 s, a too-fast failure. Entering at clock 3.0 and
    // finishing at 3.5 gives 0.5 s, inside 0.30..1.4, so the read succeeds.
    float px = swipeEnteredAt < 0 ? 0 : (float) (clock - swipeEnteredAt);
    swipeEnteredAt = -1;
    lastDuration = px;
    if (px < SWIPE_MIN) fail("legacy.fantasyweapons.premium.lcd.fast");
    else if (px > SWIPE_MAX) fail("legacy.fantasyweapons.premium.lcd.slow");
    else {
      swipedAt = clock;
      lcd("legacy.fantasyweapons.premium.lcd.read");
      sound(SoundEvents.f_12170_.m_203334_(), 1.6F, 0.7F);
      sound(SoundEvents.f_12170_.m_203334_(), 2.0F, 0.5F);
    }
  }

  /**
   * Counts the failure for the hint text, shows the reason on the LCD, starts the 0.4 s shake and
   * plays two sounds; the card then springs back through updateSwipe's rest rule.
   */
  private void fail(String reason) {
    failures++;
    lcd(reason);
    shakeAt = clock;
    sound(SoundEvents.f_12209_.m_203334_(), 0.6F, 0.8F);
    sound(SoundEvents.f_12209_.m_203334_(), 0.5F, 0.6F);
  }

  /**
   * The error state is read from the LCD key's suffix alone, so a failure key needs one of these
   * endings to get the blinking and the speed line.
   */
  private boolean failing() { return lcdKey.endsWith("fast") || lcdKey.endsWith("slow") || lcdKey.endsWith("lost"); }

  /**
   * Advances the clock, lays out the canvas, picks a font scale, maps the pointer into core
   * coordinates and runs update(), then draws the parent for store and sheet and the stage inside
   * the pushed canvas transform.
   */
  @Override
  public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    advanceClock();
    canvas.layout(this.f_96541_.m_91268_(), this.f_96543_, this.f_96544_);
    // Text shrinks to 0.8 when canvas.scale times m_91268_().m_85449_() is at least 2.45,
    // otherwise stays 1.0, so line becomes 9.5 or 11.875.
    text = canvas.scale * this.f_96541_.m_91268_().m_85449_() >= 2.45 ? 0.8F : 1.0F;
    line = text * 11.875F; // 行距跟字一起縮
    // Centres the 640×360 core; a canvas 700 wide gives ox 30, so left() and right() reach past 0
    // and 640.
    ox = (canvas.width - CORE_W) * 0.5F;
    oy = (canvas.height - CORE_H) * 0.5F;
    if (!previewMouse) {
      this.mouseX = canvas.x(mouseX) - ox;
      this.mouseY = canvas.y(mouseY) - oy;
    }
    // update() runs after the pointer is mapped, so hover and drag targets use this call's
    // pointer.
    update();

    // Store and sheet are overlays on the parent; the counter and picker paint their own full
    // backgrounds.
    if (stage == Stage.STORE || stage == Stage.SHEET) renderParent(g, partialTick);

    canvas.push(g);
    // Everything drawn below is in core coordinates.
    g.m_280168_().m_252880_(ox, oy, 0);

    switch (stage) {
      case STORE -> renderStore(g, 1);
      // The pack's sheet opens over its store page, drawn with interactive 0 so the store's
      // buttons show no hover.
      case SHEET -> { if (product == Product.LEGACY_PACK) renderStore(g, 0); renderSheet(g); }
      case SWIPE, PROCESS, RECEIPT -> renderCounter(g);
      case PICKER, REDEEM -> renderPicker(g);
    }
    canvas.pop(g);
  }

  /**
   * LegacyChoiceScreen supplies its own renderBehind; other parents are drawn with the pointer at
   * -1000 so none of their hovers light, and a null parent gets a gradient.
   */
  private void renderParent(GuiGraphics g, float partialTick) {
    if (parent instanceof LegacyChoiceScreen choice) { choice.renderBehind(g, partialTick); return; }
    if (parent != null) parent.m_88315_(g, -1000, -1000, partialTick);
    else g.m_280024_(0, 0, this.f_96543_, this.f_96544_, 0xFF1A1622, 0xFF0B0A0E);
    g.m_280262_();
    // Clears with mask 256, the OpenGL depth-buffer bit, so the parent's depth values cannot hide
    // the overlay drawn next.
    RenderSystem.clear(256, Minecraft.f_91002_);
  }

  /**
   * Depth testing is turned off after begin and end() turns it back on, so every painter(...) here
   * is paired with end().
   */
  private HudPainter painter(GuiGraphics g, boolean additive) {
    HudPainter p = HudPainter.begin(g, additive, canvas.scale);
    RenderSystem.disableDepthTest();
    return p;
  }

  private static void end(HudPainter p) { p.end(); RenderSystem.enableDepthTest(); }

  /**
   * Visible screen edges in core coordinates; full-screen dims and backgrounds use these rather
   * than 0..640 so they also cover the area outside the core.
   */
  private float left() { return canvas.screenLeft - ox; }

  private float right() { return canvas.screenRight - ox; }

  private float top() { return canvas.screenTop - oy; }

  private float bottom() { return canvas.screenBottom - oy; }

  /**
   * Inclusive box test against the last mapped pointer.
   */
  private boolean inside(float x0, float y0, float x1, float y1) { return mouseX >= x0 && mouseX <= x1 && mouseY >= y0 && mouseY <= y1; }

  /**
   * Every key here shares the premium prefix, so tr("store.buy") resolves
   * legacy.fantasyweapons.premium.store.buy.
   */
  private static Component tr(String path, Object... args) { return Component.m_237110_("legacy.fantasyweapons.premium." + path, args); }

  // ═══════════════════════════════════════════════════════
  // 商店（STORE）
  // ═══════════════════════════════════════════════════════

  private void renderStore(GuiGraphics g, float interactive) {
    // Fades and rises in over 0.3 s only while STORE is active; behind the sheet it is drawn fully
    // settled, and rise eases from 14 px to 0.
    float alpha = WarpDraw.easeOut(stage == Stage.STORE ? t() / 0.3F : 1);
    float rise = (1 - alpha) * 14;
    float cx = HEAD_X;
    HudPainter a = painter(g, false);
    // Dims the whole visible screen, not just the core, behind the card.
    a.rect(left(), top(), right(), bottom(), 0x000000, 0.62F * alpha);

    shadow(a, CARD_X0, CARD_Y0 + rise, CARD_X1, CARD_Y1 + rise, 10, alpha);
    round(a, CARD_X0, CARD_Y0 + rise, CARD_X1, CARD_Y1 + rise,
        10, CREAM, CREAM, alpha, true, true);
    // 頂帶
    round(a, CARD_X0, CARD_Y0 + rise, CARD_X1, BANNER_Y1 + rise,
            10, ROSE, GOLD, alpha, true, false);
    // Three slanted light bands across the banner, each quad fading to transparent at its outer
    // edges.
    for (int i = 0; i < 3; i++) {
      float lx = CARD_X0 + 60 + i * 70F;
      a.quad(lx, CARD_Y0 + rise, 0xFFFFFF, 0, lx + 26, CARD_Y0 + rise, 0xFFFFFF, 0.10F * alpha,
          lx - 10, BANNER_Y1 + rise, 0xFFFFFF, 0.10F * alpha, lx - 36, BANNER_Y1 + rise, 0xFFFFFF, 0);
    }
    capsule(a, 166, 42 + rise, 220, 54 + rise, RED, alpha);
    ticket(a, 428, 76 + rise, alpha);
    // 三行商品的圓點
    int[] ledger = {GOLD, 0xE0B040, 0xB9B1C2};
    for (int i = 0; i < 3; i++) {
      float ey = 132 + i * 24 + rise;
      a.disc(174, ey + 7, 7, ledger[i], alpha);
      a.disc(172, ey + 5, 2.4F, 0xFFFFFF, 0.6F * alpha);
    }
    a.rect(166, 206 + rise, 474, 206.6F + rise, LINE_GREY, alpha);
    // Width of the old-price text at the current scale; the strike line, the discount capsule and
    // its label are placed from it so they follow the translation's length.
    float was = WarpDraw.width(this.f_96547_, tr("store.was"), text);
    // 原價刪除線
    a.rect(166, 217.5F + rise, 166 + was, 218.2F + rise, SUB, alpha);
    capsule(a, 172 + was, 212 + rise, 208 + was, 223 + rise, RED, alpha);
    // Hover counts only when interactive, so the store behind the sheet never highlights; the box
    // ignores rise, as m_6375_ does, which also ignores clicks in the first 0.2 s.
    boolean hover = interactive > 0.5F && inside(166, BUY_Y, 474, BUY_Y + 24);
    capsuleH(a, 166, BUY_Y + rise, 474, BUY_Y + 24 + rise,
        hover ? 0xFF9A50 : ORANGE, hover ? 0xF0503C : RED, alpha);
    a.rect(178, 271.2F + rise, 462, 271.8F + rise, 0xFFFFFF, 0.35F * alpha);
    float pulse = 0.5F + 0.5F * (float) Math.sin(clock * 4);
    // Pulsing dot 5 px left of the right-aligned social line; its x is recomputed each call
    // because social() changes text every 3.5 s.
    a.disc(470 - WarpDraw.width(this.f_96547_, social(), text) - 5, 216 + 2 * line + 3.5F + rise, 2, 0x3EC16A, 0.6F + 0.4F * pulse);
    end(a);

    HudPainter b = painter(g, true);
    // Seven twinkling stars spread by modular offsets: i = 1 lands at x 353, y 81 before rise.
    for (int i = 0; i < 7; i++) { // 頂帶上閃爍的星點
      float sx = 300 + (i * 53) % 170, sy = 44 + (i * 37) % 70 + rise;
      float tw = 0.5F + 0.5F * (float) Math.sin(clock * 2.2 + i * 1.9);
      b.star(sx, sy, 4, 2 + 3 * tw, 0.6F, 0, 0xFFFFFF, 0.55F * tw * alpha);
    }
    // 購買鈕上掃過的反光
    float sweep = (float) (clock % 2.6 / 0.8);
    // sweep = (clock mod 2.6) / 0.8 is below 1 only in the first 0.8 s of each 2.6 s cycle, and in
    // that window it feeds Mth.m_14179_ with CARD_X0 and CARD_X1 for the glint's x.
    if (sweep < 1) {
      float sx = Mth.m_14179_(sweep, CARD_X0, CARD_X1);
      b.quad(sx - 8, BUY_Y + rise, 0xFFFFFF, 0, sx + 6, BUY_Y + rise, 0xFFFFFF, 0.35F * alpha,
          sx - 2, BUY_Y + 24 + rise, 0xFFFFFF, 0.35F * alpha, sx - 16, BUY_Y + 24 + rise, 0xFFFFFF, 0);
    }
    end(b);

    float ex = 166;
    WarpDraw.centered(g, this.f_96547_, tr("store.tag"), 193, 44 + rise, text, HudPainter.argb(0xFFFFFF, alpha), false, 0);
    WarpDraw.text(g, this.f_96547_, tr("store.title"), ex + 0.8F, 58.8F + rise, 2.0F, HudPainter.argb(0x8A2A3A, 0.5F * alpha), false, -1);
    WarpDraw.bold(g, this.f_96547_, tr("store.title"), ex, 58 + rise, 2.0F, HudPainter.argb(0xFFFFFF, alpha), false, 0);
    WarpDraw.text(g, this.f_96547_, tr("store.subtitle"), ex, 84 + rise, text, HudPainter.argb(0xFFF4E6, alpha), false, 0);
    WarpDraw.bold(g, this.f_96547_, tr("store.voucher"),
        428 - WarpDraw.width(this.f_96547_, tr("store.voucher"), 1.0F) * 0.5F, 70.5F + rise, 1.0F,
        HudPainter.argb(0x7A4A10, alpha), false, 0);

    String[] items = {"item.voucher", "item.thread", "item.conscience"};
    for (int i = 0; i < 3; i++) {
      float ry = 132 + i * 24 + rise;
      WarpDraw.text(g, this.f_96547_, tr("store." + items[i]), ex + 18, ry, text, HudPainter.argb(DARK, alpha), false, 0);
      WarpDraw.text(g, this.f_96547_, tr("store." + items[i] + ".desc"), ex + 18, ry + line - 1, text, HudPainter.argb(SUB, alpha), false, 0);
    }

    WarpDraw.text(g, this.f_96547_, tr("store.was"), ex, 214 + rise, text, HudPainter.argb(SUB, alpha), false, 0);
    WarpDraw.centered(g, this.f_96547_, tr("store.off"), 190 + was, 214 + rise, text, HudPainter.argb(0xFFFFFF, alpha), false, 0);
    WarpDraw.bold(g, this.f_96547_, tr("store.price"), ex, 228 + rise, 2.0F, HudPainter.argb(RED, alpha), false, 0);
    // For three seconds of each cycle the countdown line shows the extended message instead of a
    // time.
    boolean extended = countdownExtended();
    Component cd = extended ? tr("store.extended") : tr("store.countdown", countdown());
    WarpDraw.right(g, this.f_96547_, cd, 474, 216 + rise, text, HudPainter.argb(RED, alpha), false, 0);
    WarpDraw.right(g, this.f_96547_, tr("store.limit"), 474, 216 + line + rise, text, HudPainter.argb(SUB, alpha), false, 0);
    WarpDraw.right(g, this.f_96547_, social(), 474, 216 + 2 * line + rise, text, HudPainter.argb(0x3A9A5A, alpha), false, 0);

    WarpDraw.centered(g, this.f_96547_, tr("store.buy"), cx, BUY_Y + 8 + rise, 1.0F,
        HudPainter.argb(0xFFFFFF, alpha), false, 0);
    // Back link box; m_6375_ tests the same box to call back().
    boolean backHover = interactive > 0.5F && inside(CARD_X0 + 100, BUY_Y + 28, CARD_X1 - 100, BUY_Y + 40);
    WarpDraw.centered(g, this.f_96547_, tr("store.back"), cx, BUY_Y + 30 + rise, text,
        HudPainter.argb(backHover ? DARK : SUB, alpha), false, 0);
    WarpDraw.centered(g, this.f_96547_, tr("store.fine"), cx, BUY_Y + 46 + rise, text, HudPainter.argb(0xA89EA6, alpha), false, 0);
  }

  /** 每 3.5 秒輪替：累積購買人數，或某位好友剛買。 */
  private Component social() {
    // Slots of 3.5 s alternate: clock 10 is slot 2, even, showing 12843 + 1 = 12,844 buyers; clock
    // 4 is slot 1, showing friend 0; slot 3 shows friend 1, cycling through all four names.
    int slot = (int) (clock / 3.5);
    if (slot % 2 == 0) return tr("store.social", String.format("%,d", 12843 + (int) (clock / 6)));
    return tr("store.just_bought", tr(FRIENDS[(slot / 2) % FRIENDS.length]));
  }

  /** 倒數歸零後的三秒顯示「已延長」。 */
  private boolean countdownExtended() { double u = clock % 86463; return u >= 60 && u < 63; }

  /** 先倒數一分鐘，延長後重新從 24 小時倒數。 */
  private String countdown() {
    // The cycle is 86463 s: a 60 s countdown, 3 s of the extended message, then a 24 h countdown.
    // u = 10 gives 49, u = 63 gives 86399, u = 86462 gives 0.
    double u = clock % 86463;
    int s = u < 60 ? 59 - (int) u : Math.max(0, 86399 - (int) (u - 63));
    // Hours, minutes and seconds from s, so 3725 prints 01:02:05.
    return String.format("%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
  }

  /** 頂帶上的兌換券。 */
  private void ticket(HudPainter p, float cx, float cy, float alpha) {
    // The ticket is 92 × 48 centred on cx, cy.
    float w = 46, h = 24;
    shadow(p, cx - w, cy - h, cx + w, cy + h, 6, alpha * 0.8F);
    round(p, cx - w, cy - h, cx + w, cy + h, 6, 0xFBE3A0, 0xF1C35E, alpha, true, true);
    roundOutline(p, cx - w + 3, cy - h + 3, cx + w - 3, cy + h - 3, 4, 0.6F, 0xB9801E, 0.8F * alpha);
    // 兩側缺口，顏色取頂帶漸層
    p.disc(cx - w, cy, 5, HudPainter.blend(ROSE, GOLD, (cy - 30) / 88), alpha);
    // Both edge notches take the banner gradient's color at the ticket's height, so they read as
    // holes through the ticket.
    p.disc(cx + w, cy, 5, HudPainter.blend(ROSE, GOLD, (cy - 30) / 88), alpha);
    for (int i = 0; i < 7; i++) { // 撕裂虛線
      p.disc(cx + w - 14, cy - h + 5 + i * 6.3F, 0.8F, 0xB9801E, 0.8F * alpha);
    }
    p.star(cx - w + 13, cy + 7, 4, 5, 1.4F, 0, 0xC98A1E, alpha);
  }

  // ═══════════════════════════════════════════════════════
  // 付款單（SHEET）
  // ═══════════════════════════════════════════════════════

  /** 付款單從下方滑入的位移。 */
  private float sheetOffset() { return (1 - WarpDraw.easeOut(t() / 0.35F)) * 260; }

  /**
   * Slides up from 260 px below over 0.35 s; the body runs past bottom() with square lower
   * corners. m_6375_ recomputes the same offset so hit boxes move with it.
   */
  private void renderSheet(GuiGraphics g) {
    float drop = sheetOffset();
    float sx0 = SHEET_X0, sx1 = SHEET_X1, sy = SHEET_Y + drop;
    float lx = sx0 + 18, rx = sx1 - 18;
    HudPainter a = painter(g, false);
    // The store behind the pack's sheet is already dimmed, so the dim here is 0.35 for the pack
    // and 0.55 over other parents, easing in over 0.3 s.
    a.rect(left(), top(), right(), bottom(), 0x000000, (product == Product.LEGACY_PACK ? 0.35F : 0.55F) * WarpDraw.ease(t() / 0.3F));
    shadow(a, sx0, sy, sx1, bottom() + 20, 14, 1);
    round(a, sx0, sy, sx1, bottom() + 20, 14, 0xFFFFFF, 0xFFFFFF, 1, true, false);
    capsule(a, HEAD_X - 16, sy + 6, HEAD_X + 16, sy + 9, 0xD6D0C8, 1);
    a.disc(lx + 7, sy + 22, 7, 0xE6B24A, 1);
    a.star(lx + 7, sy + 22, 4, 4.6F, 1.3F, 0, 0xFFFFFF, 1);

    a.rect(lx, sy + 36, rx, sy + 36.6F, LINE_GREY, 1);

    miniCard(a, lx, sy + 60, 32, 20, cardIndex);
    // Only card 2 shows the credit bar and credit line.
    if (cardIndex == 2) {
      float barx = lx + 40, bary = sy + 60 + 2 * line + 1;
      capsule(a, barx, bary, barx + 80, bary + 3, 0xEDE6EA, 1);
      // 80 px at 100 %, scaled by credit() with a 3 px minimum and left out at 0 %; 75 % gives 60
      // px.
      if (credit() > 0) capsule(a, barx, bary, barx + Math.max(3, 80.0F * credit() / 100), bary + 3, 0xD9536A, 1);
    }

    checkbox(a, lx, sy + 90, insured);

    a.rect(lx, sy + 116, rx, sy + 116 + 0.6F, LINE_GREY, 1);

    checkbox(a, lx, sy + 146, agreed);

    float buyY = sy + 162;
    // The pay button highlights and responds only once agreed is ticked; unticked it is drawn
    // flat.
    boolean hover = agreed && inside(lx, buyY, rx, buyY + 24);
    if (agreed) capsuleH(a, lx, buyY, rx, buyY + 24, hover ? 0x3A3040 : DARK, hover ? 0x201A26 : 0x16121A, 1);
    else capsule(a, lx, buyY, rx, buyY + 24, 0xD9D3CC, 1);
    end(a);

    WarpDraw.bold(g, this.f_96547_, tr("pay.brand"), lx + 18, sy + 18, 1.0F, HudPainter.argb(DARK, 1), false, 0);
    // Close mark box, the same one m_6375_ tests.
    boolean xHover = inside(rx - 12, sy + 14, rx + 2, sy + 30);
    WarpDraw.right(g, this.f_96547_, Component.m_237113_("\u2715"), rx, sy + 18, 1.0F, HudPainter.argb(xHover ? DARK : SUB, 1), false, 0);
    WarpDraw.text(g, this.f_96547_, tr("pay.product." + product.key), lx, sy + 44, text, HudPainter.argb(DARK, 1), false, 0);
    WarpDraw.right(g, this.f_96547_, money(product.price), rx, sy + 44, text, HudPainter.argb(DARK, 1), false, 0);

    // 只有禮包可以換卡。
    WarpDraw.text(g, this.f_96547_, tr("pay.method"), lx + 40, sy + 60, text, HudPainter.argb(SUB, 1), false, 0);
    // The card name key is pay.card.<index>, so cards 0 to 2 each need a translation.
    WarpDraw.text(g, this.f_96547_, tr("pay.card." + cardIndex), lx + 40, sy + 60 + line, text, HudPainter.argb(DARK, 1), false, 0);
    // Passes credit() as the argument; at 0 the empty-credit key is used instead.
    if (cardIndex == 2) {
      WarpDraw.text(g, this.f_96547_,
          tr(credit() > 0 ? "pay.credit" : "pay.credit_empty", credit()),
          lx + 126, sy + 60 + 2 * line - 2, text, HudPainter.argb(0xB0445A, 1), false, 0);
    }
    // Only LEGACY_PACK gets the clickable change link; the other products show a greyed note in
    // its place.
    boolean cardAlt = product == Product.LEGACY_PACK;
    boolean raise = cardAlt && inside(rx - 30, sy + 60, rx + 2, sy + 60 + 20);
    WarpDraw.right(g, this.f_96547_, tr(cardAlt ? "pay.change" : "pay.only"), rx, sy + 60 + 6, text,
        HudPainter.argb(cardAlt ? (raise ? 0x9A5E0A : LINK) : 0xB0A8AE, 1), false, 0);

    WarpDraw.text(g, this.f_96547_, tr("pay.insurance"), lx + 14, sy + 90 + 0.5F, text, HudPainter.argb(DARK, 1), false, 0);
    WarpDraw.right(g, this.f_96547_, Component.m_237113_("+").m_7220_(money(99)), rx, sy + 90 + 0.5F, text,
        HudPainter.argb(insured ? DARK : 0xB0A8AE, 1), false, 0);
    // Unticking stamps uninsuredAt, so this warning fades in over 0.3 s from that moment.
    if (!insured) {
      float pop = WarpDraw.ease((float) (clock - uninsuredAt) / 0.3F);
      WarpDraw.text(g, this.f_96547_, tr("pay.shame"), lx + 14, sy + 90 + line + 1, text, HudPainter.argb(0xC0302A, pop), false, 0);
    } else {
      WarpDraw.text(g, this.f_96547_, tr("pay.insurance_note"), lx + 14, sy + 90 + line + 1, text, HudPainter.argb(0xA89EA6, 1), false, 0);
    }

    WarpDraw.text(g, this.f_96547_, tr("pay.total"), lx, sy + 123 + 2, 1.0F, HudPainter.argb(DARK, 1), false, 0);
    Component grand = money(total());
    // Right-aligned by subtracting the total's width at scale 1.5.
    WarpDraw.bold(g, this.f_96547_, grand, rx - WarpDraw.width(this.f_96547_, grand, 1.5F), sy + 123, 1.5F, HudPainter.argb(DARK, 1), false, 0);

    WarpDraw.text(g, this.f_96547_, tr("pay.agree"), lx + 14, sy + 146 + 0.5F, text, HudPainter.argb(DARK, 1), false, 0);

    // The label repeats total(), so ticking insurance updates it at once.
    WarpDraw.centered(g, this.f_96547_, tr("pay.confirm", money(total())), HEAD_X, buyY + 8, 1.0F,
        HudPainter.argb(agreed ? 0xFFFFFF : 0x9A928C, 1), false, 0);
    WarpDraw.centered(g, this.f_96547_, tr("pay.fine"), HEAD_X, buyY + 30, text, HudPainter.argb(0xA89EA6, 1), false, 0);
    WarpDraw.centered(g, this.f_96547_, tr("pay.footnote"), HEAD_X, buyY + 30 + line, text, HudPainter.argb(0xC4BCC2, 1), false, 0);
  }

  /**
   * A 9 px box, outlined, and when set also filled and checked with two strokes.
   */
  private static void checkbox(HudPainter p, float x, float y, boolean checked) {
    roundOutline(p, x, y, x + 9, y + 9, 2, 0.8F, checked ? LINK : 0xA8A0A6, 1);
    if (checked) {
      round(p, x, y, x + 9, y + 9, 2, LINK, LINK, 1, true, true);
      p.line(x + 2, y + 4.6F, x + 4, y + 6.8F, 1.1F, 0xFFFFFF, 1);
      p.line(x + 4, y + 6.8F, x + 7.4F, y + 2.4F, 1.1F, 0xFFFFFF, 1);
    }
  }

  // ═══════════════════════════════════════════════════════
  // 結帳櫃檯（SWIPE / PROCESS / RECEIPT）
  // ═══════════════════════════════════════════════════════

  /** 明細單階段整組機台往上移。 */
  private float rigShift() {
    // Lifts the whole rig by up to 96 px over the first 0.6 s of RECEIPT, making room for the
    // paper under the terminal.
    return stage == Stage.RECEIPT ? WarpDraw.ease(t() / 0.6F) * 96 : 0;
  }

  /** 刷卡失敗時的衰減晃動。 */
  private float shake() {
    // Decaying wobble for 0.4 s after shakeAt: at 0.1 s the amplitude is 3.5 × 0.75 = 2.625 px,
    // times sin(7).
    float time = (float) (clock - shakeAt);
    if (time < 0 || time > 0.4F) return 0;
    return (float) Math.sin(time * 70) * 3.5F * (1 - time / 0.4F);
  }

  /**
   * Terminal, card, rail and LCD are drawn each call, then by stage the swipe hints, step list and
   * receipt. The card goes before the rail so the rail covers its lower edge, and everything
   * inside the pushed pose shakes together.
   */
  private void renderCounter(GuiGraphics g) {
    float rig = rigShift();
    // Card opacity fades in over 0.3 s in SWIPE, stays full in PROCESS and fades out over 0.4 s in
    // RECEIPT.
    float cAlpha = stage == Stage.SWIPE ? WarpDraw.ease(t() / 0.3F) : stage == Stage.RECEIPT ? 1 - WarpDraw.ease(t() / 0.4F) : 1;

    // 背景：上半漸層、下半平塗
    HudPainter p = painter(g, false);
    // Split at 60 % of the visible height: gradient above, flat below.
    float split = top() + (bottom() - top()) * 0.6F;
    p.quad(left(), top(), 0x2E3240, 1, right(), top(), 0x2E3240, 1, right(), split, 0x181A21, 1, left(), split, 0x181A21, 1);
    p.rect(left(), split, right(), bottom(), 0x181A21, 1);
    end(p);
    HudPainter b = painter(g, true);
    b.glow(HEAD_X, 150 - rig, 300, 150, 0x7890C0, 0.10F, 0);
    end(b);

    g.m_280168_().m_85836_();
    // Everything in this pose moves sideways by shake(); the LCD text is drawn after the pop, so
    // it adds shake() itself.
    g.m_280168_().m_252880_(shake(), 0, 0);

    // Vertical anchors subtract rig so the terminal rises as a unit in RECEIPT; the rail's x
    // constants stay fixed.
    float slotY = RAIL_Y - rig;
    float slotY1 = slotY + RAIL_H + 8;
    float termY1 = TERM_Y1 - rig;
    // 刷卡機機身與螢幕
    HudPainter sp = painter(g, false);
    shadow(sp, TERM_X0, slotY + RAIL_H - 4, TERM_X1, termY1, 8, 1);
    round(sp, TERM_X0, slotY + RAIL_H - 6, TERM_X1, termY1, 8, 0x3A3F49, 0x2A2E36, 1, false, true);
    round(sp, 262, slotY1, 378, slotY1 + 38, 3, 0x0F1410, 0x0F1410, 1, true, true);
    // Blinks for 1.2 s after a failure: (clock - lcdAt)·6 changes parity every 1/6 s and the even
    // sixths are on.
    boolean armed = failing() && clock - lcdAt < 1.2 && ((int) ((clock - lcdAt) * 6)) % 2 == 0;
    // 1 at the moment of a read, fading to 0 over 0.4 s; 0 before any read.
    float settled = swipedAt >= 0 ? Math.max(0, 1 - (float) (clock - swipedAt) / 0.4F) : 0;
    round(sp, 264, slotY1 + 2, 376, slotY1 + 36, 2,
        armed ? 0xE6A89A : HudPainter.blend(0xA6D6A0, 0xE8FFE0, settled),
        armed ? 0xD48878 : HudPainter.blend(0x8DC489, 0xD8FFD0, settled),
        0.88F + 0.12F * (float) Math.sin(clock * 5), true, true);
    // Scan lines every 2 px across the screen's inner height.
    for (float ly = slotY1 + 3; ly < slotY1 + 35; ly += 2) { // 螢幕掃描線
      sp.rect(264, ly, 376, ly + 0.4F, 0x000000, 0.05F);
    }
    // 12 鍵鍵盤
    for (int r = 0; r < 4; r++) {
      // 4 rows × 3 keys at a 34 px by 13 px pitch; only the outer keys of the bottom row get their
      // own colors.
      for (int c = 0; c < 3; c++) {
        float kx = 272 + c * 34, ky = slotY1 + 46 + r * 13;
        int keyFace = r == 3 ? (c == 0 ? 0xC0463E : c == 2 ? 0x3E9A56 : 0x4A505C) : 0x4A505C;
        round(sp, kx, ky, kx + 28, ky + 10, 3, HudPainter.blend(keyFace, 0xFFFFFF, 0.08F), keyFace, 1, true, true);
      }
    }
    // 出紙口
    sp.rect(276, termY1 - 5, 364, termY1 - 3, 0x0E0F12, 1);
    end(sp);
    // Drawn after end(sp) because sticker opens its own painter and draws text.
    sticker(g, 386, termY1 - 14);

    // 高速拖曳時的殘影線
    float cardYT = slotY - CARD_H + 22 - 6;
    // Streaks show above 220 px/s and only in SWIPE: at 520 px/s length = min(70, 300·0.12 + 12) =
    // 48 and alpha = min(0.35, 300/900) ≈ 0.33, scaled by cAlpha.
    float abs = Math.abs(cardVel);
    if (abs > 220 && stage == Stage.SWIPE) {
      HudPainter glow = painter(g, true);
      float polarity = Math.signum(cardVel);
      float length = Math.min(70, (abs - 220) * 0.12F + 12);
      float streakAlpha = Math.min(0.35F, (abs - 220) / 900) * cAlpha;
      for (int i = 0; i < 4; i++) {
        // Four streaks trail from the card edge opposite its motion, odd rows set 6 px further out
        // and each 15 % shorter than the one above.
        float sy = cardYT + 8 + i * 9, streakX = cardX - polarity * (CARD_W * 0.5F + 3 + (i % 2) * 6);
        glow.line(streakX, sy, streakX - polarity * length * (1 - i * 0.15F), sy, 0.8F, 0xFFFFFF, streakAlpha, 0xFFFFFF, 0);
      }
      end(glow);
    }
    // 卡片依速度傾斜
    g.m_280168_().m_85836_();
    // Rotates by cardAngle about the card's x and 11 px below the rail top, so the tilt swings
    // around the slot.
    g.m_280168_().m_272245_(Axis.f_252403_.m_252961_(cardAngle), cardX, slotY + 11, 0);
    HudPainter card = painter(g, false);
    drawCard(card, cardX, cardYT, cAlpha);
    end(card);
    // Card text stays inside the rotated pose so it tilts with the face.
    drawCardText(g, cardX, cardYT, cAlpha);
    g.m_280168_().m_85849_();

    // 刷卡軌
    p = painter(g, false);
    // The rail comes after the card so it hides the card's lower 16 px and the card looks seated
    // in the slot.
    shadow(p, RAIL_X0, slotY, RAIL_X1, slotY + RAIL_H, 6, 0.8F);
    round(p, RAIL_X0, slotY, RAIL_X1, slotY + RAIL_H, 6, 0x4A505C, 0x30343D, 1, true, true);
    p.rect(RAIL_X0 + 8, slotY + 1, RAIL_X1 - 8, slotY + 1.6F, 0xFFFFFF, 0.18F);
    p.rect(RAIL_X0 + 6, slotY + RAIL_H * 0.5F - 0.5F, RAIL_X1 - 6, slotY + RAIL_H * 0.5F + 0.5F, 0x15171B, 1);
    // 讀卡頭
    round(p, HEAD_X - 7, slotY - 3, HEAD_X + 7, slotY + 5, 2, 0x5A616E, 0x3A3F49, 1, true, true);
    // Arrows at 64 px spacing; x 318 falls within 16 px of HEAD_X 320 and is skipped.
    for (int i = 0; i < 5; i++) { // 方向箭頭
      float sx = 190 + i * 64;
      if (Math.abs(sx - HEAD_X) < 16) continue;
      float my = slotY + RAIL_H * 0.5F + 5;
      p.line(sx - 3, my - 2.5F, sx, my, 0.8F, 0x8C93A0, 0.6F);
      p.line(sx - 3, my + 2.5F, sx, my, 0.8F, 0x8C93A0, 0.6F);
    }
    // While SWIPE still waits for a read, the indicator takes one color blinking when armed,
    // another for a failure past its blink and a third when idle; after a read or outside SWIPE it
    // takes a fourth.
    int jewel = stage == Stage.SWIPE && swipedAt < 0
        ? (armed ? 0xFF5448 : failing() ? 0x803A34 : 0xFFB23C)
        : 0x5BE37A;
    p.disc(498, slotY + RAIL_H * 0.5F, 2.6F, jewel, 1);
    end(p);
    b = painter(g, true);
    b.glow(498, slotY + RAIL_H * 0.5F, 9, jewel, 0.7F);
    b.glow(HEAD_X, slotY1 + 19, 70, 26, armed ? 0xFF8870 : 0xA6D6A0, 0.10F + 0.20F * settled, 0);
    // 卡片正快速通過讀卡頭時亮燈
    boolean ready = stage == Stage.SWIPE && swipedAt < 0 && Math.abs(cardX - HEAD_X) < 50 && Math.abs(cardVel) > 30;
    // ready lights the head when the card is within 50 px of x 320 and moving faster than 30 px/s;
    // the glow flickers at 80 rad/s.
    if (ready) b.glow(HEAD_X, slotY + 1, 10, 5, 0x7FC8FF, 0.7F * (0.6F + 0.4F * (float) Math.sin(clock * 80)), 0);
    b.disc(HEAD_X, slotY, 1.2F, ready ? 0x9FDCFF : 0x3A5A70, 1);
    end(b);
    // Pops the shake pose; the LCD lines and later text are positioned without it.
    g.m_280168_().m_85849_();
    // Re-adds shake so the LCD text moves with the screen it sits on.
    float lcdCx = HEAD_X + shake();
    WarpDraw.centered(g, this.f_96547_, lcdLine1(ready), lcdCx, slotY1 + 8, text,
        HudPainter.argb(armed ? 0x4A1A12 : 0x1D3A22, 1), false, 0);
    WarpDraw.centered(g, this.f_96547_, lcdLine2(), lcdCx, slotY1 + 10 + line, text,
        HudPainter.argb(armed ? 0x5A2A20 : 0x2C4E31, 0.9F), false, 0);

    if (stage == Stage.SWIPE) {
      float hint = WarpDraw.ease(t() / 0.4F);
      WarpDraw.bold(g, this.f_96547_, tr("swipe.title"), HEAD_X - WarpDraw.width(this.f_96547_, tr("swipe.title"), 1.5F) * 0.5F, 26,
          1.5F, HudPainter.argb(0xFFFFFF, hint), false, 0);
      // After two failures the hint switches to the help text.
      Component hintText = failures >= 2 ? tr("swipe.hint_help") : tr("swipe.hint");
      WarpDraw.centered(g, this.f_96547_, hintText, HEAD_X, 46, text, HudPainter.argb(0xB8BFCC, hint), false, 0);
      // Cancel box, also tested in m_6375_.
      boolean cHover = inside(560, 14, 624, 28);
      WarpDraw.right(g, this.f_96547_, tr("swipe.cancel"), 620, 16, text, HudPainter.argb(cHover ? 0xFFFFFF : 0x8C93A0, hint), false, 0);
      WarpDraw.centered(g, this.f_96547_, tr("pay.fine"), HEAD_X, 340, text, HudPainter.argb(0x6C7280, hint), false, 0);
    }

    // The steps card shows through PROCESS and fades out in RECEIPT via stepsAlpha.
    if (stage == Stage.PROCESS || stage == Stage.RECEIPT) {
      p = painter(g, false);
      drawStepsCard(p);
      end(p);
      drawStepsText(g);
    }

    if (stage == Stage.RECEIPT) {
      p = painter(g, false);
      drawReceiptPaper(p, rig);
      end(p);
      drawReceiptText(g, rig);
    }
  }

  /**
   * Priority: the processing text until the fifth step; while waiting for a swipe without an
   * error, the reading text when the card is at the head or dragged past x 150, otherwise the
   * prompt and the ad alternating every 2.5 s; else the stored lcdKey.
   */
  private Component lcdLine1(boolean ready) {
    if (stage == Stage.PROCESS && processStep < 5) return tr("lcd.process");
    if (stage == Stage.SWIPE && swipedAt < 0 && !failing()) {
      if (ready || (dragging && cardX >= SWIPE_START)) return tr("lcd.reading");
      // 待機時與廣告輪播
      return (int) (clock / 2.5) % 2 == 1 ? tr("lcd.ad") : tr("lcd.swipe");
    }
    return Component.m_237115_(lcdKey);
  }

  /**
   * Thanks once every step is done, the measured seconds to two decimals after a fast or slow
   * failure, otherwise total(); lost leaves lastDuration untouched, so it keeps the total.
   */
  private Component lcdLine2() {
    boolean done = stage == Stage.RECEIPT || (stage == Stage.PROCESS && processStep >= 5);
    if (done) return tr("lcd.thanks");
    if (stage == Stage.SWIPE && failing() && !lcdKey.endsWith("lost")) {
      return tr("lcd.speed", String.format("%.2f", lastDuration));
    }
    return money(total());
  }

  /** 歪貼在刷卡機上的貼紙。 */
  private void sticker(GuiGraphics g, float cx, float cy) {
    Component sticker = tr("sticker");
    // Width hugs the text plus 8 px; height is one line plus 3.
    float w = WarpDraw.width(this.f_96547_, sticker, text) + 8, h = line + 3;
    float sx = cx - w * 0.5F, sy = cy - h * 0.5F;
    g.m_280168_().m_85836_();
    // Tilts by -0.09 rad about (sx, sy), which is also the point the sticker and its text are
    // centred on.
    g.m_280168_().m_272245_(Axis.f_252403_.m_252961_(-0.09F), sx, sy, 0);
    HudPainter p = painter(g, false);
    round(p, sx - w * 0.5F, sy - h * 0.5F, sx + w * 0.5F, sy + h * 0.5F,
        1.5F, 0xF6D65A, 0xE9C23C, 0.95F, true, true);
    p.rect(sx - w * 0.5F + 2, sy + h * 0.5F - 1.2F, sx + w * 0.5F - 2, sy + h * 0.5F - 0.8F, 0xB08A1E, 0.5F);
    end(p);
    WarpDraw.centered(g, this.f_96547_, sticker, sx, sy - text * 3.8F, text, HudPainter.argb(0x3A2A06, 1), false, 0);
    g.m_280168_().m_85849_();
  }

  // ── 卡面配色 ──
  private static int[] cardFace(int card) {
    // Two gradient stops per card index; index 0 and any other value outside 1 and 2 share the
    // default face.
    var c = switch (card) {
      case 1 -> new int[]{0x2A2A2E, 0x6B6A70};
      case 2 -> new int[]{0xFBF4EE, 0xEBCFD8};
      default -> new int[]{0x1B2A4A, 0x4A2E63};
    };
    return c;
  }

  private void drawCard(HudPainter p, float cx, float cy, float alpha) {
    var c = cardFace(cardIndex);
    float x0 = cx - CARD_W * 0.5F, x1 = cx + CARD_W * 0.5F, y1 = cy + CARD_H;
    shadow(p, x0, cy, x1, y1, 6, 0.7F * alpha);
    // Horizontal gradient face across the card's width.
    roundH(p, x0, cy, x1, y1, 6, c[0], c[1], alpha);
    // 斜向反光
    float streak = cardIndex == 2 ? 0.35F : 0.1F;
    p.quad(x0 + 58, cy, 0xFFFFFF, 0, x0 + 76, cy, 0xFFFFFF, streak * alpha,
        x0 + 50, y1, 0xFFFFFF, streak * alpha, x0 + 32, y1, 0xFFFFFF, 0);
    // 晶片
    round(p, x0 + 10, cy + 15, x0 + 24, cy + 25, 2.5F, 0xF2D48A, 0xC89A3C, alpha, true, true);
    p.rect(x0 + 10, cy + 19.7F, x0 + 24, cy + 20.3F, 0x9A7428, 0.8F * alpha);
    p.rect(x0 + 16.7F, cy + 15, x0 + 17.3F, cy + 25, 0x9A7428, 0.8F * alpha);
    // 感應符號
    int glyph = cardIndex == 2 ? 0xB08090 : 0xFFFFFF;
    // Three arcs from -0.7 to 0.7 rad, 2.2 px apart, form the contactless mark.
    for (int i = 0; i < 3; i++) p.ring(x0 + 29, cy + 20, 2.5F + i * 2.2F, 0.6F, -0.7, 0.7, glyph, 0.6F * alpha);
    // Card 2 shows a heart, the others a disc with a star.
    if (cardIndex == 2) heart(p, x1 - 13, cy + 20, 5, 0xD9536A, alpha);
    else { p.disc(x1 - 13, cy + 20, 6.5F, 0xE6B24A, alpha); p.star(x1 - 13, cy + 20, 4, 4.2F, 1.2F, 0, 0xFFFFFF, alpha); }
  }

  /**
   * Two discs for the lobes and a triangle for the point; s scales all three.
   */
  private static void heart(HudPainter p, float cx, float cy, float s, int color, float alpha) {
    p.disc(cx - s * 0.5F, cy - s * 0.2F, s * 0.6F, color, alpha);
    p.disc(cx + s * 0.5F, cy - s * 0.2F, s * 0.6F, color, alpha);
    p.tri(cx - s * 1.05F, cy, color, alpha, cx + s * 1.05F, cy, color, alpha, cx, cy + s * 1.15F, color, alpha);
  }

  private void drawCardText(GuiGraphics g, float cx, float cy, float alpha) {
    float x0 = cx - CARD_W * 0.5F;
    int glyph = cardIndex == 2 ? 0x5A2A38 : 0xFFFFFF;
    WarpDraw.text(g, this.f_96547_, tr("card.bank." + cardIndex), x0 + 10, cy + 5, text, HudPainter.argb(glyph, 0.9F * alpha), false, 0);
    // Fixed last four digits per card index.
    String num = cardIndex == 0 ? "0930" : cardIndex == 1 ? "1108" : "0000";
    WarpDraw.text(g, this.f_96547_, Component.m_237113_("\u2022\u2022\u2022\u2022  \u2022\u2022\u2022\u2022  \u2022\u2022\u2022\u2022  " + num),
        x0 + 10, cy + 29, 0.8F, HudPainter.argb(glyph, alpha), false, 0);
    // The string from f_96541_.m_91094_().m_92546_() is upper-cased with Locale.ROOT, so the
    // result does not follow locale rules such as the Turkish dotted i.
    String holder = this.f_96541_.m_91094_().m_92546_().toUpperCase(Locale.ROOT);
    WarpDraw.right(g, this.f_96547_, Component.m_237113_(holder), x0 + CARD_W - 8, cy + 6, 0.6F,
        HudPainter.argb(glyph, 0.75F * alpha), false, 0);
  }

  // ── 跑卡步驟卡 ──
  private float stepsAlpha() { return stage == Stage.PROCESS ? WarpDraw.ease(t() / 0.3F) : 1 - WarpDraw.ease(t() / 0.4F); }

  /**
   * Step i starts at i·0.84 s and completes at (i + 1)·0.84 s; at t = 2.0 steps 0 and 1 are done,
   * step 2 has run 0.32 s and spins, steps 3 and 4 wait. In RECEIPT every step reads as done.
   */
  private float stepTime(int i) {
    return stage == Stage.RECEIPT ? 99 : t() - i * 0.84F;
  }

  private void drawStepsCard(HudPainter p) {
    float a = stepsAlpha();
    // Nothing is drawn once the card has faded out in RECEIPT.
    if (a <= 0.01F) return;
    // Height fits five rows of line + 6 plus 20 px of padding.
    round(p, STEPS_X0, STEPS_Y0, STEPS_X1, STEPS_Y0 + 20 + 5 * (line + 6),
        8, 0xFFFFFF, 0xF4F1EC, a, true, true);
    float iconX = STEPS_X0 + 16, step = 0.84F;
    for (int i = 0; i < 5; i++) {
      float py = STEPS_Y0 + 16 + i * (line + 6) + line * 0.4F;
      float t = stepTime(i);
      // Steps 2 and 3 finish with a dash instead of a check, and step 3 is struck through; both
      // also show a note when done.
      boolean done = t >= step, amber = i == 2 || i == 3;
      if (done) {
        p.disc(iconX, py, 4.5F, amber ? 0xB8B0B8 : 0x3E9A56, a);
        if (amber) p.line(iconX - 2.2F, py, iconX + 2.2F, py, 1, 0xFFFFFF, a);
        else {
          p.line(iconX - 2, py, iconX - 0.5F, py + 1.6F, 0.9F, 0xFFFFFF, a);
          p.line(iconX - 0.5F, py + 1.6F, iconX + 2.2F, py - 1.8F, 0.9F, 0xFFFFFF, a);
        }
      } else if (t >= 0) {
        double rot = clock * 7;
        p.ring(iconX, py, 4, 1.1F, rot, rot + Math.PI * 1.4, LINK, a);
      } else {
        p.circle(iconX, py, 4, 0.8F, 0xD6D0C8, a);
      }
      // 第四步完成後劃掉
      if (done && i == 3) {
        // Strike width follows the translated label at the current scale.
        p.rect(STEPS_X0 + 26, py - 0.3F, STEPS_X0 + 26 + WarpDraw.width(this.f_96547_, tr("step.3"), text), py + 0.3F, 0x9A929A, a);
      }
    }
  }

  private void drawStepsText(GuiGraphics g) {
    float a = stepsAlpha();
    if (a <= 0.01F) return;
    float step = 0.84F;
    for (int i = 0; i < 5; i++) {
      // Rows share the icons' spacing, but text sits 1 px above the row top while icons sit 0.4
      // line lower at their centre.
      float py = STEPS_Y0 + 16 + i * (line + 6) - 1;
      float t = stepTime(i);
      boolean done = t >= step, amber = i == 2 || i == 3;
      // Pending steps are greyed; finished special steps are muted.
      int ink = t < 0 ? 0xB0A8AE : amber && done ? 0x9A929A : DARK;
      WarpDraw.text(g, this.f_96547_, tr("step." + i), STEPS_X0 + 26, py, text, HudPainter.argb(ink, a), false, 0);
      if (done && amber) {
        Component comment = tr("step." + i + ".note");
        WarpDraw.right(g, this.f_96547_, comment, STEPS_X1 - 10, py, text, HudPainter.argb(0xB0445A, a), false, 0);
      }
    }
  }

  // ── 明細單（逐行印出） ──
  private float printed() { return WarpDraw.easeOut((t() - 0.5F) / PRINT_SECONDS); }

  /**
   * Label key and value token per row; receiptValue turns null into the order number, -$ and $
   * tokens into money and anything else into a translation key. The discount equals total(), so
   * the paid row reads $0, and the insurance row changes the receipt length.
   */
  private String[][] receiptRows() {
    List<String[]> rows = new ArrayList<>();
    rows.add(new String[]{"receipt.order", null});
    rows.add(new String[]{"receipt.item", "receipt.item." + product.key});
    rows.add(new String[]{"receipt.amount", "$" + product.price});
    if (insured) rows.add(new String[]{"receipt.insurance", "$99"});
    rows.add(new String[]{"receipt.discount", "-$" + total()});
    rows.add(new String[]{"receipt.paid", "$0"});
    rows.add(new String[]{"receipt.card", "pay.card.short." + cardIndex});
    rows.add(new String[]{"receipt.points", "receipt.points.value"});
    return rows.toArray(new String[0][]);
  }

  private float rDash1() { return 10 + 2 * line; }

  private float rRows() { return rDash1() + 6; }

  /**
   * Rebuilds the row list on each call just to count it.
   */
  private float rDash2() { return rRows() + receiptRows().length * (line + 1.5F) + 2; }

  private float rSign() { return rDash2() + 22; }

  private float rLength() { return rSign() + 16 + 3 * line + 10; }

  /** 紙的上緣：出紙口往上 4px。 */
  private float paperTop(float rig) { return TERM_Y1 - rig - 4; }

  /**
   * The paper grows down from under the slot by printed() times rLength(); nothing is drawn until
   * 0.5 px shows, and each part waits until the paper reaches its y.
   */
  private void drawReceiptPaper(HudPainter p, float rig) {
    float reveal = printed() * rLength();
    if (reveal <= 0.5F) return;
    float cx = HEAD_X, x0 = cx - PAPER_W * 0.5F, x1 = cx + PAPER_W * 0.5F;
    float top = paperTop(rig), bottom = top + reveal;
    shadow(p, x0, top, x1, bottom, 4, 0.6F);
    p.rect(x0, top, x1, bottom, 0xFBFAF6, 1);
    // 撕紙鋸齒
    int teeth = 16;
    // 16 teeth of 8 px along the current bottom edge, so the tear moves down with the paper.
    for (int i = 0; i < teeth; i++) {
      float ax = x0 + i * PAPER_W / teeth, bx = ax + PAPER_W / teeth;
      p.tri(ax, bottom, 0xFBFAF6, 1, bx, bottom, 0xFBFAF6, 1, (ax + bx) * 0.5F, bottom + 2.5F, 0xFBFAF6, 1);
    }
    // 虛線分隔
    for (float yy : new float[]{top + rDash1(), top + rDash2()}) {
      // A dash line appears only once the paper is 2 px past it.
      if (yy > bottom - 2) continue;
      for (float dx = x0 + 8; dx < x1 - 8; dx += 5) p.rect(dx, yy, dx + 2.5F, yy + 0.5F, 0x9A9490, 1);
    }
    // 簽名筆跡
    float sigY = top + rSign();
    // The signature shows once 6 px of paper lie below its line.
    if (sigY < bottom - 6) {
      int n = 40;
      float[] sx = new float[n], sy = new float[n];
      for (int i = 0; i < n; i++) {
        float u = i / (float) (n - 1);
        sx[i] = cx - 30 + u * 60;
        // 40 points over 60 px: a fast sine shrinking to half amplitude across the width, plus a
        // slower sine.
        sy[i] = sigY + (float) Math.sin(u * 17.0) * 3.5F * (1 - u * 0.5F) + (float) Math.sin(u * 5.0) * 2;
      }
      p.stroke(sx, sy, HudPainter.fill(n, 0.45F), HudPainter.fill(n, 0x2A3A7A), HudPainter.fill(n, 0.85F), n);
      p.rect(cx - 36, sigY + 7, cx + 36, sigY + 7.4F, 0x9A9490, 1);
    }
    // 印完才出現的領取按鈕
    if (t() >= 2.2F) {
      // The claim button appears at 2.2 s, when printing ends (0.5 + 1.7), and pops in over 0.3 s;
      // its box matches m_6375_.
      float pop = WarpDraw.ease((t() - 0.5F - PRINT_SECONDS) / 0.3F);
      boolean hover = inside(430, 290, 600, 314);
      capsuleH(p, 430, 290, 600, 314, hover ? 0xF0CB6A : 0xE2B24A, hover ? 0xD08A26 : 0xB9731C, pop);
    }
  }

  private Component receiptValue(String token) {
    if (token == null) return Component.m_237113_(orderNumber);
    // Tokens come from receiptRows, built from ints, so parseInt gets digits: "-$3389" becomes a
    // minus sign followed by money(3389).
    if (token.startsWith("-$")) return Component.m_237113_("\u2212").m_7220_(money(Integer.parseInt(token.substring(2))));
    if (token.startsWith("$")) return money(Integer.parseInt(token.substring(1)));
    return tr(token);
  }

  private void drawReceiptText(GuiGraphics g, float rig) {
    float cx = HEAD_X;
    // Same reveal as the paper, so each text line shows once at least 6 px of paper extend below
    // it.
    float top = paperTop(rig), bottom = top + printed() * rLength();
    float lx = cx - PAPER_W * 0.5F + 8, rx = cx + PAPER_W * 0.5F - 8;
    int ink = 0x33302E;
    receiptLine(g, tr("receipt.store"), cx, top + 8, bottom, ink, true);
    receiptLine(g, tr("receipt.address"), cx, top + 8 + line, bottom, 0x77716C, true);
    float y = top + rRows();
    for (String[] row : receiptRows()) {
      Component value = receiptValue(row[1]);
      // y still advances for rows not yet printed, so later rows keep their place.
      if (y < bottom - 6) {
        boolean paid = row[0].equals("receipt.paid");
        WarpDraw.text(g, this.f_96547_, tr(row[0]), lx, y, text, HudPainter.argb(ink, 1), false, 0);
        float valW = WarpDraw.width(this.f_96547_, value, text);
        if (paid) WarpDraw.bold(g, this.f_96547_, value, rx - valW, y, text, HudPainter.argb(0xC0302A, 1), false, 0);
        else WarpDraw.text(g, this.f_96547_, value, rx - valW, y, text, HudPainter.argb(ink, 1), false, 0);
      }
      y += line + 1.5F;
    }
    // Footer lines are placed from rSign, so they follow the row count.
    receiptLine(g, tr("receipt.sign"), lx + 20, top + rSign() + 12, bottom, 0x77716C, false);
    receiptLine(g, tr("receipt.thanks"), cx, top + rSign() + 14 + line, bottom, ink, true);
    receiptLine(g, tr("receipt.tax"), cx, top + rSign() + 16 + 2 * line, bottom, 0x9A9490, true);

    // Claim label and note are keyed by product.
    if (t() >= 2.2F) {
      float pop = WarpDraw.ease((t() - 0.5F - PRINT_SECONDS) / 0.3F);
      WarpDraw.centered(g, this.f_96547_, tr("receipt.claim." + product.key), 515, 298, 1.0F, HudPainter.argb(0x3A2106, pop), false, 0);
      WarpDraw.centered(g, this.f_96547_, tr("receipt.note." + product.key), 515, 320, text, HudPainter.argb(0x8C93A0, pop), false, 0);
    }
  }

  private void receiptLine(GuiGraphics g, Component text, float x, float y, float bottom, int color, boolean center) {
    // Hidden until the paper reaches 6 px below y.
    if (y >= bottom - 6) return;
    if (center) WarpDraw.centered(g, this.f_96547_, text, x, y, this.text, HudPainter.argb(color, 1), false, 0);
    else WarpDraw.text(g, this.f_96547_, text, x, y, this.text, HudPainter.argb(color, 1), false, 0);
  }

  // ═══════════════════════════════════════════════════════
  // 挑選（PICKER / REDEEM）
  // ═══════════════════════════════════════════════════════

  private void filter() {
    // Rebuilds visible from catalog for the current tab, testing each item through a new
    // ItemStack; a selection past the new end is cleared.
    visible.clear();
    for (Item item : catalog) {
      ItemStack stack = new ItemStack(item);
      if (tab == 1 && !stack.m_204117_(WEAPONS)) continue;
      if (tab == 2 && !stack.m_204117_(EQUIPMENT)) continue;
      visible.add(item);
    }
    if (pickerSelected >= visible.size()) pickerSelected = -1;
  }

  /**
   * Row-major grid: index 9 is column 2, row 1, at x = 40 + 2·43 = 126 and y = 74 + 43 = 117.
   */
  private float cellX(int i) { return GRID_X + (i % GRID_COLS) * (CELL + CELL_GAP); }

  private float cellY(int i) { return GRID_Y + (i / GRID_COLS) * (CELL + CELL_GAP); }

  /**
   * Linear scan of the cells; points in the 3 px gaps or past the last cell give -1.
   */
  private int cellAt(float mx, float my) {
    for (int i = 0; i < visible.size(); i++) {
      float x = cellX(i), y = cellY(i);
      if (mx >= x && mx <= x + CELL && my >= y && my <= y + CELL) return i;
    }
    return -1;
  }

  /**
   * Tabs 52 px apart; the hit box spans 46 px starting 2 px left of each.
   */
  private float tabX(int i) { return GRID_X + i * 52; }

  /**
   * Backdrop, tabs, grid, detail panel and redeem button, with the REDEEM dialog on top. The
   * detail panel follows the hovered cell and falls back to the selected one.
   */
  private void renderPicker(GuiGraphics g) {
    // Entry easing runs only in PICKER; in REDEEM the picker stays fully shown beneath the dialog.
    float enter = stage == Stage.PICKER ? WarpDraw.ease(t() / 0.4F) : 1;
    int shown = pickerHovered >= 0 ? pickerHovered : pickerSelected;

    HudPainter p = painter(g, false);
    float half = top() + (bottom() - top()) * 0.5F;
    p.quad(left(), top(), 0x1A140C, 1, right(), top(), 0x1A140C, 1,
        right(), half, VIP_INK, 1, left(), half, VIP_INK, 1);
    p.rect(left(), half, right(), bottom(), VIP_INK, 1);

    // 右上角的兌換券標籤
    capsule(p, 506, 22, DETAIL_X1, 38, 0x2A2115, enter);
    capsuleOutline(p, 506, 22, DETAIL_X1, 38, 0.6F,
        VIP_GOLD, 0.8F * enter);
    // Underline under the active tab, sized to its translated label.
    for (int t = 0; t < 3; t++) {
      if (t == tab) p.rect(tabX(t), 64, tabX(t) + WarpDraw.width(this.f_96547_, tr("tab." + t), text), 65, VIP_GOLD, enter);
    }
    p.rect(GRID_X, 67, DETAIL_X1, 67.5F, 0x3A3022, enter);
    for (int i = 0; i < visible.size(); i++) {
      float x = cellX(i), y = cellY(i);
      // Mythic items get their own tone for outline and underline.
      int tone = LegacyChoices.mythic(visible.get(i)) ? MYTHIC : VIP_GOLD;
      boolean sel = i == pickerSelected, hov = i == pickerHovered;
      round(p, x, y, x + CELL, y + CELL, 5,
          sel ? 0x2E2414 : 0x1A1510, 0x120F0B, enter, true, true);
      // The outline thickens for the selection and brightens on hover.
      roundOutline(p, x, y, x + CELL, y + CELL, 5, sel ? 1.2F : 0.6F,
          tone, (sel ? 1 : hov ? 0.75F : 0.3F) * enter);
      // 稀有度底線
      p.rect(x + 8, y + CELL - 3, x + CELL - 8, y + CELL - 2.4F, tone, (sel ? 0.9F : 0.35F) * enter);
    }

    // 詳情面板
    round(p, DETAIL_X0, GRID_Y, DETAIL_X1, 300, 8, VIP_PANEL, 0x100D09, enter, true, true);
    roundOutline(p, DETAIL_X0, GRID_Y, DETAIL_X1, 300, 8, 0.6F, 0x4A3C26, enter);

    // The redeem button is live only with a selection and only in PICKER, matching m_6375_.
    boolean ready = pickerSelected >= 0;
    boolean hover = ready && stage == Stage.PICKER && inside(DETAIL_X0, 310, DETAIL_X1, 334);
    if (ready) capsuleH(p, DETAIL_X0, 310, DETAIL_X1, 334, hover ? 0xF4D07A : VIP_GOLD, hover ? 0xC98E2E : 0xB07A28, enter);
    else capsule(p, DETAIL_X0, 310, DETAIL_X1, 334, 0x2A241C, enter);

    // The icon ring takes the shown item's choice color.
    if (shown >= 0) {
      LegacyChoices.Choice choice = LegacyChoices.describe(visible.get(shown));
      p.disc(DETAIL_X0 + 32, 106, 22, 0x0A0806, enter);
      p.circle(DETAIL_X0 + 32, 106, 22, 1, choice.color(), enter);
    }
    end(p);
    HudPainter b = painter(g, true);
    b.glow(HEAD_X, top(), 360, 90, VIP_GOLD, 0.1F, 0);
    if (pickerSelected >= 0) {
      b.glow(cellX(pickerSelected) + CELL * 0.5F, cellY(pickerSelected) + CELL * 0.5F, 36, VIP_GOLD, 0.18F * enter);
    }
    if (shown >= 0) {
      b.glow(DETAIL_X0 + 32, 106, 40, LegacyChoices.describe(visible.get(shown)).color(), 0.18F * enter);
    }
    end(b);

    for (int i = 0; i < visible.size(); i++) {
      // Hovered and selected icons grow from 24 to 26 px.
      float size = i == pickerHovered || i == pickerSelected ? 26 : 24;
      WarpDraw.item(g, new ItemStack(visible.get(i)), cellX(i) + CELL * 0.5F, cellY(i) + CELL * 0.5F - 1, size, 0);
    }
    if (shown >= 0) WarpDraw.item(g, new ItemStack(visible.get(shown)), DETAIL_X0 + 32, 106, 32, 0);

    WarpDraw.text(g, this.f_96547_, tr("picker.eyebrow"), GRID_X, 16, text, HudPainter.argb(VIP_GOLD, enter), false, 0);
    WarpDraw.bold(g, this.f_96547_, tr("picker.title"), GRID_X, 28, 1.5F, HudPainter.argb(VIP_TEXT, enter), false, 0);
    WarpDraw.centered(g, this.f_96547_, tr("picker.voucher"), 555, 26, text, HudPainter.argb(VIP_GOLD, enter), false, 0);
    for (int t = 0; t < 3; t++) {
      boolean th = inside(tabX(t) - 2, 50, tabX(t) + 44, 64);
      int tone = t == tab ? VIP_TEXT : th ? 0xCFC3AA : VIP_MUTED;
      WarpDraw.text(g, this.f_96547_, tr("tab." + t), tabX(t), 53, text, HudPainter.argb(tone, enter), false, 0);
    }

    // The count reflects the current tab.
    WarpDraw.text(g, this.f_96547_, tr("picker.count", visible.size()), GRID_X, 316, text, HudPainter.argb(VIP_MUTED, enter), false, 0);
    WarpDraw.text(g, this.f_96547_, tr("picker.rule"), GRID_X, 316 + line, text, HudPainter.argb(0x7A705E, enter), false, 0);
    WarpDraw.centered(g, this.f_96547_, tr(ready ? "picker.redeem" : "picker.redeem_none"), DETAIL_X0 + 122, 318, 1.0F,
        HudPainter.argb(ready ? 0x2A1804 : 0x6E6454, enter), false, 0);

    if (shown >= 0) drawDetail(g, visible.get(shown), enter);
    else WarpDraw.centered(g, this.f_96547_, tr("picker.empty"), (DETAIL_X0 + DETAIL_X1) * 0.5F, 180, text,
        HudPainter.argb(VIP_MUTED, enter), false, 0);

    // Drawn last so the dialog sits above the whole picker.
    if (stage == Stage.REDEEM) renderRedeem(g);
  }

  /**
   * Bold name fitted to the space right of the icon and tinted toward the choice color, then
   * optional lore, then one bulleted entry per LegacyChoiceScreen.rowsFor row, all stopping past y
   * 290, above the panel bottom at 300.
   */
  private void drawDetail(GuiGraphics g, Item item, float alpha) {
    LegacyChoices.Choice choice = LegacyChoices.describe(item);
    ItemStack stack = new ItemStack(item);
    float x = DETAIL_X0 + 64;

    Component name = WarpDraw.plain(stack.m_41786_());
    WarpDraw.bold(g, this.f_96547_, WarpDraw.fit(this.f_96547_, name, DETAIL_X1 - x - 12, 1.5F), x, 92, 1.5F,
        HudPainter.argb(HudPainter.blend(VIP_TEXT, choice.color(), 0.6F), alpha), false, 0);
    WarpDraw.text(g, this.f_96547_, Component.m_237115_(choice.kindKey()), x, 110, text, HudPainter.argb(VIP_MUTED, alpha), false, 0);

    float textWidth = 216, layoutLeft = DETAIL_X0 + 14;
    float y = 138;
    // Lore pushes the rows down by its paragraph height plus 6.
    if (choice.loreKey() != null) {
      float below = WarpDraw.paragraph(g, this.f_96547_, Component.m_237115_(choice.loreKey()),
          layoutLeft, y, textWidth, text, line, HudPainter.argb(0xA89C86, alpha), 4, false, 0);
      y += below + 6;
    }
    for (LegacyChoiceScreen.Row row : LegacyChoiceScreen.rowsFor(choice, stack)) {
      if (y > 290) break;
      // Named rows put an ideographic space (U+3000) between name and text; unnamed rows show only
      // the text.
      MutableComponent line = Component.m_237113_((row.name().isEmpty() ? "" : row.name() + "\u3000") + row.text());
      // Wrap width is in unscaled font units: 216 / 0.8 = 270 at small text.
      List<FormattedCharSequence> wrapped = this.f_96547_.m_92923_(line, (int) (textWidth / text));
      // The bullet takes its own color for cost rows, otherwise the choice color.
      WarpDraw.text(g, this.f_96547_, Component.m_237113_("\u25c6"), layoutLeft - 1, y, text * 0.8F,
          HudPainter.argb(row.cost() ? 0xE66A5A : choice.color(), alpha), false, 0);
      for (FormattedCharSequence part : wrapped) {
        // Both loops stop past y 290, so a long row is cut partway rather than running off the
        // panel.
        if (y > 290) break;
        WarpDraw.text(g, this.f_96547_, part, layoutLeft + 8, y, text, HudPainter.argb(0xD8CEB8, alpha), false, 0);
        y += this.line;
      }
      y += 2;
    }
  }

  // ── 兌換確認（REDEEM）──
  private void renderRedeem(GuiGraphics g) {
    // Fades in over 0.25 s while dropping 10 px into place at y0 110, so y1 settles at 250.
    float enter = WarpDraw.easeOut(t() / 0.25F);
    // REDEEM is entered only from PICKER with a selection, so pickerSelected is set here.
    Item item = visible.get(pickerSelected);
    float x0 = 190, x1 = 450, y0 = 110 + (1 - enter) * 10, y1 = y0 + 140;

    HudPainter p = painter(g, false);
    p.rect(left(), top(), right(), bottom(), 0x000000, 0.6F * enter);
    shadow(p, x0, y0, x1, y1, 10, enter);
    round(p, x0, y0, x1, y1, 10, 0x1E1811, 0x14100B, enter, true, true);
    roundOutline(p, x0, y0, x1, y1, 10, 0.7F, VIP_GOLD, 0.7F * enter);

    // m_6375_ tests these boxes at the settled y1 = 250: 210..316 and 324..430 across, 216..238
    // down.
    boolean yes = inside(x0 + 20, y1 - 34, 316, y1 - 12);
    boolean no = inside(324, y1 - 34, x1 - 20, y1 - 12);
    capsuleH(p, x0 + 20, y1 - 34, 316, y1 - 12, yes ? 0xF4D07A : VIP_GOLD, yes ? 0xC98E2E : 0xB07A28, enter);
    capsule(p, 324, y1 - 34, x1 - 20, y1 - 12, no ? 0x3A3024 : 0x2A231A, enter);
    p.disc(HEAD_X, y0 + 30, 16, 0x0A0806, enter);
    p.circle(HEAD_X, y0 + 30, 16, 0.8F, LegacyChoices.describe(item).color(), enter);
    end(p);
    // The item icon waits until the dialog is 60 % in.
    if (enter > 0.6F) WarpDraw.item(g, new ItemStack(item), HEAD_X, y0 + 30, 24, 50);
    WarpDraw.centered(g, this.f_96547_, tr("redeem.title", WarpDraw.plain(new ItemStack(item).m_41786_())), HEAD_X, y0 + 54,
        1.0F, HudPainter.argb(VIP_TEXT, enter), false, 60);
    WarpDraw.centered(g, this.f_96547_, tr("redeem.warn"), HEAD_X, y0 + 70, text,
        HudPainter.argb(VIP_MUTED, enter), false, 60);
    WarpDraw.centered(g, this.f_96547_, tr("redeem.yes"), 253, y1 - 27, text,
        HudPainter.argb(0x2A1804, enter), false, 60);
    WarpDraw.centered(g, this.f_96547_, tr("redeem.no"), 385, y1 - 27, text,
        HudPainter.argb(VIP_TEXT, enter), false, 60);
  }

  // ═══════════════════════════════════════════════════════
  // 輸入
  // ═══════════════════════════════════════════════════════

  @Override
  public boolean m_6375_(double mouseX, double mouseY, int button) {
    // Non-left buttons are swallowed without effect.
    if (button != 0) return true;
    // Stores the press position so this call's checks use the click point even before the next
    // render call.
    float mx2 = canvas.x(mouseX) - ox, my2 = canvas.y(mouseY) - oy;
    this.mouseX = mx2;
    this.mouseY = my2;

    switch (stage) {
      case STORE -> {
        // Clicks in the first 0.2 s are ignored, so the opening click cannot buy. The buy box
        // spans 166..474 as drawn; the back link or any click outside the card leaves.
        if (t() < 0.2F) return true;
        if (inside(CARD_X0 + 16, BUY_Y, CARD_X1 - 16, BUY_Y + 24)) { click(); go(Stage.SHEET); }
        else if (inside(CARD_X0 + 100, BUY_Y + 28, CARD_X1 - 100, BUY_Y + 40)
            || !inside(CARD_X0, CARD_Y0, CARD_X1, CARD_Y1)) { click(); back(); }
      }
      case SHEET -> {
        // The current slide offset keeps hit boxes on the animating sheet.
        float drop = sheetOffset();
        float sx0 = SHEET_X0, sx1 = SHEET_X1, lx = sx0 + 18, rx = sx1 - 18, sy = SHEET_Y + drop;
        // The close mark or any click above the sheet closes it.
        if (inside(rx - 12, sy + 14, rx + 2, sy + 30) || my2 < sy) { click(); closeSheet(); return true; }
        // Cycles cards 0 → 1 → 2 → 0; only LEGACY_PACK has the link.
        if (product == Product.LEGACY_PACK && inside(rx - 30, sy + 60, rx + 2, sy + 60 + 20)) {
          click(); cardIndex = (cardIndex + 1) % 3; return true;
        }
        if (inside(lx - 2, sy + 90 - 3, rx, sy + 90 + 12)) {
          // Stamps uninsuredAt for the warning's fade-in.
          click(); insured = !insured; if (!insured) uninsuredAt = clock; return true;
        }
        if (inside(lx - 2, sy + 146 - 3, rx, sy + 146 + 12)) { click(); agreed = !agreed; return true; }
        // Pay works only when agreed and enters SWIPE through go(), which resets the card.
        if (agreed && inside(lx, sy + 162, rx, sy + 162 + 24)) {
          sound(SoundEvents.f_12490_.m_203334_(), 1, 0.7F);
          go(Stage.SWIPE);
        }
      }
      case SWIPE -> {
        if (inside(560, 14, 624, 28)) { click(); cancelSwipe(); return true; }
        // Grabbing needs no read yet and no auto swipe; the box covers the card from its top down
        // to the rail's bottom, and grabOffset keeps the card fixed relative to the pointer.
        if (swipedAt < 0 && !autoSwipe && inside(cardX - CARD_W * 0.5F, RAIL_Y - CARD_H + 22 - 6, cardX + CARD_W * 0.5F, RAIL_Y + RAIL_H)) {
          dragging = true; grabOffset = mx2 - cardX; swipeEnteredAt = -1;
          // Clears a failure message when the player tries again.
          if (!lcdKey.endsWith("swipe")) lcd("legacy.fantasyweapons.premium.lcd.swipe");
          sound(SoundEvents.f_11678_, 1.4F, 0.5F);
        }
      }
      case RECEIPT -> {
        // The claim button works only after printing ends.
        if (t() >= 2.2F && inside(430, 290, 600, 314)) claim();
      }
      case PICKER -> {
        for (int t = 0; t < 3; t++) {
          // Clicking the active tab does nothing; another tab clears the selection before
          // refiltering.
          if (inside(tabX(t) - 2, 50, tabX(t) + 44, 64) && tab != t) {
            click();
            tab = t;
            pickerSelected = -1;
            filter();
            return true;
          }
        }
        int hit = cellAt(mx2, my2);
        // Pitch rises 0.06 per column, from 0.9 at column 0 to 1.26 at column 6.
        if (hit >= 0) { pickerSelected = hit; sound(SoundEvents.f_144243_, 0.9F + (hit % GRID_COLS) * 0.06F, 0.8F); }
        else if (pickerSelected >= 0 && inside(DETAIL_X0, 310, DETAIL_X1, 334)) { click(); go(Stage.REDEEM); }
      }
      case REDEEM -> {
        // Fixed y1 matches the dialog's settled position, so clicks during its 0.25 s entry use
        // the final boxes.
        float y1 = 250;
        // No returns to PICKER directly with stageAt one second back, skipping the picker's entry
        // ease and keeping the selection.
        if (inside(210, y1 - 34, 316, y1 - 12)) redeem();
        else if (inside(324, y1 - 34, 430, y1 - 12)) { click(); stage = Stage.PICKER; stageAt = clock - 1; }
      }
    }
    return true;
  }

  /**
   * Releasing while the card is inside the reader counts as a lost swipe; releasing before x 150
   * just lets it spring back.
   */
  @Override
  public boolean m_6348_(double mouseX, double mouseY, int button) {
    if (button != 0) return true;
    if (dragging && stage == Stage.SWIPE) {
      dragging = false;
      // 卡片在讀卡區內就放手：算刷卡失敗。
      if (swipeEnteredAt >= 0) {
        // fail("lost") does not update lastDuration, so lcdLine2 shows the total rather than a
        // speed.
        swipeEnteredAt = -1;
        fail("legacy.fantasyweapons.premium.lcd.lost");
      }
    }
    return true;
  }

  /**
   * Escape steps back one level per stage; Enter, keypad Enter or Space start an auto swipe while
   * the card is idle; other keys go to the superclass.
   */
  @Override
  public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
    if (keyCode == InputConstants.KEY_ESCAPE) {
      switch (stage) {
        case STORE -> back();
        case SHEET -> closeSheet();
        case SWIPE -> cancelSwipe();
        // Escape on the receipt also waits for printing: LEGACY_PACK leaves without opening the
        // picker, the others claim, which sends the purchase packet.
        case RECEIPT -> { if (t() >= 2.2F) { if (product == Product.LEGACY_PACK) back(); else claim(); } }
        case PICKER -> back();
        // Returns to PICKER without the entry ease, as the dialog's no button does.
        case REDEEM -> { stage = Stage.PICKER; stageAt = clock - 1; }
      }
      return true;
    }
    // Enter／空白鍵：自動刷卡。
    if (stage == Stage.SWIPE && swipedAt < 0 && !dragging && !autoSwipe
        && (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER
            || keyCode == InputConstants.KEY_SPACE)) {
      // The auto swipe starts its own clock and restarts the in-reader timer, so it is judged like
      // a drag.
      autoSwipe = true;
      autoAt = clock;
      swipeEnteredAt = -1;
      return true;
    }
    return super.m_7933_(keyCode, scanCode, modifiers);
  }

  @Override public boolean m_6913_() { return false; }

  /**
   * Products without a store page leave the screen; LEGACY_PACK returns to the store without its
   * fade-in.
   */
  private void closeSheet() {
    if (product != Product.LEGACY_PACK) back();
    else { stage = Stage.STORE; stageAt = clock - 1; }
  }

  /**
   * Non-pack products leave; LEGACY_PACK goes to STORE, and the next go(SWIPE) resets the card.
   */
  private void cancelSwipe() {
    if (product != Product.LEGACY_PACK) back(); else go(Stage.STORE);
  }

  /**
   * LEGACY_PACK moves on to the picker; the other products send a ConscienceMallPacket with their
   * action and the insured flag, then leave. Preview instances skip the packet.
   */
  private void claim() {
    sound(SoundEvents.f_144243_, 1.2F, 1);
    if (product == Product.LEGACY_PACK) { go(Stage.PICKER); return; }
    if (!this.preview) {
      ModMessages.sendToServer(new ConscienceMallPacket(
          product == Product.SHADES ? ConscienceMallPacket.Action.BUY_SHADES
              : ConscienceMallPacket.Action.BUY_MONTHLY_CARD, insured));
    }
    back();
  }

  /**
   * Passes parent to f_96541_.m_91152_ unless previewing.
   */
  private void back() { if (!this.preview) this.f_96541_.m_91152_(parent); }

  /**
   * Needs a selection and a non-preview instance; passes LegacyChoiceScreen.premium(item, insured)
   * to f_96541_.m_91152_.
   */
  private void redeem() {
    if (pickerSelected < 0 || this.preview) return;
    Item item = visible.get(pickerSelected);
    sound(SoundEvents.f_276532_, 0.8F, 1);
    this.f_96541_.m_91152_(LegacyChoiceScreen.premium(item, this.insured));
  }

  private void click() { sound(SoundEvents.f_12490_.m_203334_(), 1.2F, 0.5F); }

  /**
   * Silent in preview and when f_96541_ is null.
   */
  private void sound(SoundEvent event, float pitch, float volume) {
    if (!this.preview && this.f_96541_ != null) {
      this.f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(event, pitch, volume));
    }
  }

  @Override public boolean m_7043_() { return product == Product.LEGACY_PACK; }

  // ═══════════════════════════════════════════════════════
  // 繪圖元件
  // ═══════════════════════════════════════════════════════

  private static void corner(HudPainter p, float cx, float cy, float r, double a0, int top, int bottom,
                             float y0, float height, float alpha) {
    // Fans eight triangles over a quarter circle from angle a0 (screen y grows down, so π starts
    // the top-left quarter); each vertex takes the gradient color at its own y, so corners blend
    // into the body.
    int seg = 8, center = HudPainter.blend(top, bottom, (cy - y0) / height);
    for (int i = 0; i < seg; i++) {
      double p0 = a0 + Math.PI * 0.5 * i / seg, p1 = a0 + Math.PI * 0.5 * (i + 1) / seg;
      float xx0 = cx + r * (float) Math.cos(p0), yy0 = cy + r * (float) Math.sin(p0);
      float xx1 = cx + r * (float) Math.cos(p1), yy1 = cy + r * (float) Math.sin(p1);
      p.tri(cx, cy, center, alpha,
          xx0, yy0, HudPainter.blend(top, bottom, (yy0 - y0) / height), alpha,
          xx1, yy1, HudPainter.blend(top, bottom, (yy1 - y0) / height), alpha);
    }
  }

  /** 圓角矩形，填滿、垂直兩色漸層。 */
  static void round(HudPainter p, float x0, float y0, float x1, float y1, float radius,
                    int top, int bottom, float alpha, boolean roundTop, boolean roundBottom) {
    // Skips near-invisible or empty shapes; the radius is held to half the shorter side, so a 12
    // px tall capsule gets radius 6.
    if (alpha <= 0.003F || x1 <= x0 || y1 <= y0) return;
    float r = Math.min(radius, Math.min(x1 - x0, y1 - y0) * 0.5F);
    float rt = roundTop ? r : 0, rb = roundBottom ? r : 0, height = y1 - y0;
    // Colors where the straight middle band starts and ends, so the middle quad and the top and
    // bottom strips meet without a step.
    int tTop = HudPainter.blend(top, bottom, rt / height);
    int tBot = HudPainter.blend(top, bottom, 1 - rb / height);
    p.quad(x0, y0 + rt, tTop, alpha, x1, y0 + rt, tTop, alpha,
        x1, y1 - rb, tBot, alpha, x0, y1 - rb, tBot, alpha);
    if (rt > 0) {
      p.quad(x0 + rt, y0, top, alpha, x1 - rt, y0, top, alpha,
          x1 - rt, y0 + rt, tTop, alpha, x0 + rt, y0 + rt, tTop, alpha);
      // Top corners start at π and 1.5π, bottom ones at 0 and 0.5π.
      corner(p, x0 + rt, y0 + rt, rt, Math.PI, top, bottom, y0, height, alpha);
      corner(p, x1 - rt, y0 + rt, rt, Math.PI * 1.5, top, bottom, y0, height, alpha);
    }
    if (rb > 0) {
      p.quad(x0 + rb, y1 - rb, tBot, alpha, x1 - rb, y1 - rb, tBot, alpha,
          x1 - rb, y1, bottom, alpha, x0 + rb, y1, bottom, alpha);
      corner(p, x1 - rb, y1 - rb, rb, 0, top, bottom, y0, height, alpha);
      corner(p, x0 + rb, y1 - rb, rb, Math.PI * 0.5, top, bottom, y0, height, alpha);
    }
  }

  /**
   * Horizontal-gradient rounded rectangle: the middle carries the gradient between the corner
   * columns, while each side strip and its corners use one flat color.
   */
  static void roundH(HudPainter p, float x0, float y0, float x1, float y1, float radius,
                     int left, int right, float alpha) {
    float r = Math.min(radius, Math.min(x1 - x0, y1 - y0) * 0.5F);
    float w = x1 - x0;
    // Stops at the corner radius: with r = 12 on a 100 px wide shape, tLeft lies 12 % along and
    // tRight 88 %.
    int tLeft = HudPainter.blend(left, right, r / w);
    int tRight = HudPainter.blend(left, right, 1 - r / w);
    p.rectH(x0 + r, y0, x1 - r, y1, tLeft, alpha, tRight, alpha);
    p.rect(x0, y0 + r, x0 + r, y1 - r, tLeft, alpha);
    p.rect(x1 - r, y0 + r, x1, y1 - r, tRight, alpha);
    corner(p, x0 + r, y0 + r, r, Math.PI, tLeft, tLeft, y0, y1 - y0, alpha);
    corner(p, x1 - r, y0 + r, r, Math.PI * 1.5, tRight, tRight, y0, y1 - y0, alpha);
    corner(p, x1 - r, y1 - r, r, 0, tRight, tRight, y0, y1 - y0, alpha);
    corner(p, x0 + r, y1 - r, r, Math.PI * 0.5, tLeft, tLeft, y0, y1 - y0, alpha);
  }

  static void roundOutline(HudPainter p, float x0, float y0, float x1, float y1, float radius,
                           float strokeWidth, int color, float alpha) {
    if (alpha <= 0.003F) return;
    // Straight edges between the corners, then four quarter rings.
    float r = Math.min(radius, Math.min(x1 - x0, y1 - y0) * 0.5F);
    p.line(x0 + r, y0, x1 - r, y0, strokeWidth, color, alpha);
    p.line(x0 + r, y1, x1 - r, y1, strokeWidth, color, alpha);
    p.line(x0, y0 + r, x0, y1 - r, strokeWidth, color, alpha);
    p.line(x1, y0 + r, x1, y1 - r, strokeWidth, color, alpha);
    p.ring(x0 + r, y0 + r, r, strokeWidth, Math.PI, Math.PI * 1.5, color, alpha);
    p.ring(x1 - r, y0 + r, r, strokeWidth, Math.PI * 1.5, Math.PI * 2, color, alpha);
    p.ring(x1 - r, y1 - r, r, strokeWidth, 0, Math.PI * 0.5, color, alpha);
    p.ring(x0 + r, y1 - r, r, strokeWidth, Math.PI * 0.5, Math.PI, color, alpha);
  }

  /** 三層外擴的柔和陰影。 */
  static void shadow(HudPainter p, float x0, float y0, float x1, float y1, float radius, float alpha) {
    // Three enlarged layers at 7.5, 5 and 2.5 px, each at 9 % of alpha, stacking darker toward the
    // shape; they sit 3 px lower and grow less upward than downward.
    for (int i = 3; i >= 1; i--) {
      float s = i * 2.5F;
      round(p, x0 - s, y0 - s * 0.4F + 3, x1 + s, y1 + s + 3, radius + s, 0x000000, 0x000000, 0.09F * alpha, true, true);
    }
  }

  /**
   * A radius of half the height gives fully round ends.
   */
  static void capsule(HudPainter p, float x0, float y0, float x1, float y1, int color, float alpha) {
    round(p, x0, y0, x1, y1, (y1 - y0) * 0.5F, color, color, alpha, true, true);
  }

  static void capsuleH(HudPainter p, float x0, float y0, float x1, float y1, int left, int right, float alpha) {
    roundH(p, x0, y0, x1, y1, (y1 - y0) * 0.5F, left, right, alpha);
  }

  static void capsuleOutline(HudPainter p, float x0, float y0, float x1, float y1, float stroke, int color, float alpha) {
    roundOutline(p, x0, y0, x1, y1, (y1 - y0) * 0.5F, stroke, color, alpha);
  }

  /**
   * Small card using the same faces as cardFace; card 2 gets an outline and a heart, others a
   * disc.
   */
  private static void miniCard(HudPainter p, float x, float y, float w, float h, int card) {
    var c = cardFace(card);
    roundH(p, x, y, x + w, y + h, 3, c[0], c[1], 1);
    if (card == 2) roundOutline(p, x, y, x + w, y + h, 3, 0.5F, 0xD8C0C8, 1);
    round(p, x + 4, y + 6, x + 10, y + 11, 1.2F, 0xF2D48A, 0xC89A3C, 1, true, true);
    if (card == 2) heart(p, x + w - 6, y + h - 6, 2.6F, 0xD9536A, 1);
    else p.disc(x + w - 6, y + h - 5.5F, 3, 0xE6B24A, 1);
  }

  // ═══════════════════════════════════════════════════════
  // 預覽
  // ═══════════════════════════════════════════════════════

  void previewClock(double clock) { this.externalClock = true; this.clock = clock; }

  /**
   * Jumps to a stage as if it began elapsed seconds ago, bypassing go(): only processStep is
   * reset, so callers set any other stage state themselves.
   */
  void previewStage(Stage stage, double elapsed) {
    this.stage = stage;
    this.stageAt = this.clock - elapsed;
    if (stage == Stage.PROCESS) processStep = -1;
  }

  /**
   * From here on render keeps these coordinates instead of reading the pointer.
   */
  void previewMouse(float x, float y) { previewMouse = true; mouseX = x; mouseY = y; }

  /**
   * Simulates a drag with the pointer at screenX and no grab offset.
   */
  void previewDrag(float screenX) {
    dragging = true;
    grabOffset = 0;
    previewMouse = true;
    mouseX = screenX;
    mouseY = 114;
  }

  void previewAgree() { agreed = true; }

  /**
   * uninsuredAt at -10 shows the warning already faded in.
   */
  void previewUninsured() { insured = false; uninsuredAt = -10; }

  void previewSpent(int spent) { this.previewSpent = spent; }

  void previewCard(float cardX, String lcdKey) { this.cardX = cardX; this.lcdKey = lcdKey; }

  /**
   * Gives the failure look without fail()'s sounds or failure count; failures = 1 keeps the first
   * hint text.
   */
  void previewFail(String lcdKey, float duration) {
    this.lcdKey = lcdKey;
    lastDuration = duration;
    lcdAt = clock;
    shakeAt = clock;
    failures = 1;
  }

  /**
   * swipedAt far ahead keeps clock - swipedAt negative, so updateSwipe never moves on to PROCESS
   * while the card sits at SWIPE_END.
   */
  void previewSwiped() { swipedAt = 1E9; cardX = SWIPE_END; }

  void previewPick(int tab, int selected) {
    this.tab = tab;
    filter();
    // Holds the selection to the last visible cell; an empty tab gives -1.
    pickerSelected = Math.min(selected, visible.size() - 1);
  }
}
