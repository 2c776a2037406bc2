/*
 * Hosts the codex book on the client. The constructor loads entry definitions from the client
 * resource manager and hands them, with the discovery list and the expected entry ids, to a Tome
 * that does all rendering and input handling. Screen callbacks go to the Tome first. The Tome
 * calls back through the TomeHost methods here to read player data, client preferences and world
 * rules, to send action packets to the server, or to switch to other screens. Most player reads
 * return a fixed default when the client or its player is absent.
 */
package com.example.mymod.codex.client;

import com.example.mymod.Divine.WhiteAsh.Untainted;
import com.example.mymod.Divine.WhiteAsh.UntaintedTogglePacket;
import com.example.mymod.LegacyChoice.LegacyPremiumScreen;
import com.example.mymod.YingJie.ClientSideYingJieData;
import com.example.mymod.appearance.WeaponAppearanceService;
import com.example.mymod.charm.GuardianCharmHandler;
import com.example.mymod.client.ClientPrefs;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.CodexEntries;
import com.example.mymod.codex.client.tome.MallView;
import com.example.mymod.codex.client.tome.Tome;
import com.example.mymod.codex.client.tome.TomeHost;
import com.example.mymod.codex.concept.ConceptDeconstructionDefinition;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.doria.client.DoriaClientState;
import com.example.mymod.guanlan.client.GuanlanClient;
import com.example.mymod.kingarmor.boss.client.arena.EmberArenaPasswordScreen;
import com.example.mymod.mall.ConscienceMallPacket;
import com.example.mymod.mixin.client.CodexClientAdvancementsAccessor;
import com.example.mymod.networking.ConceptDeconstructionActionPacket;
import com.example.mymod.networking.DoriaOpenResonancePacket;
import com.example.mymod.networking.DoriaStatePacket;
import com.example.mymod.networking.FirstEditionLookTogglePacket;
import com.example.mymod.networking.GuanlanStatePacket;
import com.example.mymod.networking.LilithBlessingTogglePacket;
import com.example.mymod.networking.LoneKingAuraTogglePacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.RevealCodexEntryPacket;
import com.example.mymod.networking.TitleActionPacket;
import com.example.mymod.networking.TitleCatalogPacket;
import com.example.mymod.networking.WatcherNightVisionTogglePacket;
import com.example.mymod.networking.WeaponAppearanceActionPacket;
import com.example.mymod.networking.WeaponAppearanceSnapshotPacket;
import com.example.mymod.playerdata.FirstEditionLook;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.rules.client.WorldRulesClient;
import com.example.mymod.title.TitleScreenAction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.lwjgl.glfw.GLFW;

/**
 * 屠龙秘典 GUI —— 渲染与输入交给 Tome, 本类作为 TomeHost 提供玩家数据并向服务端发送操作.
 * Esc 或物品栏键关闭.
 */
public final class CodexScreen extends Screen implements TomeHost {

    /**
     * Static, so it outlives the screen: every construction replaces it with a copy of the list
     * given, and reopen builds a new screen from it. Starts empty.
     */
    private static List<CodexDiscovery> lastDiscoveries = List.of();

    private final Tome tome;

    /** 打开秘典; 记下发现列表供 reopen 使用. */
    public CodexScreen(int bookMode, List<CodexDiscovery> discoveries) {
        super(Component.m_237115_("item.fantasyweapons.codex"));
        // The discovery list is recorded before the Tome is built, and definitions are reloaded
        // from resources on each construction.
        lastDiscoveries = List.copyOf(discoveries);
        Minecraft mc = Minecraft.m_91087_();
        this.tome = Tome.open(this, mc, CodexEntries.expectedEntryIds(), discoveries,
                CodexDefinitionLoader.load(mc.m_91098_()),
                CodexEntries::categoryForEntry,
                CodexScreen::mythic);
    }

    /** 以上次的发现列表重新打开, 跳过开书动画. */
    public static CodexScreen reopen() {
        // Passes 0 as the book mode and skips the opening after construction, once the Tome
        // exists.
        CodexScreen s = new CodexScreen(0, lastDiscoveries);
        s.tome.skipOpening();
        return s;
    }

    public void openMounts() {
        tome.openMounts();
    }

    private static boolean mythic(String entryId) {
        // An entry id that does not parse gives false; otherwise a new stack of the registry item
        // is tested against the CodexEntries.MYTHIC tag.
        ResourceLocation id = ResourceLocation.m_135820_(entryId);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        return item != null && new ItemStack(item).m_204117_(CodexEntries.MYTHIC);
    }

    public void applyTitles(TitleCatalogPacket packet) {
        tome.applyTitles(packet);
    }

    public void applyAppearance(WeaponAppearanceSnapshotPacket packet) {
        tome.applyAppearance(packet);
    }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing and ticking are passed straight to the Tome with no work of their own.
        tome.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override public void m_86600_() {
        tome.tick();
    }

    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Each input handler lets the Tome consume the event first and uses the base Screen
        // behaviour only when it does not. Drags pass the Tome only the horizontal delta.
        return tome.mouseClicked(mouseX, mouseY, button) || super.m_6375_(mouseX, mouseY, button);
    }

    @Override public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return tome.mouseDragged(mouseX, mouseY, button, dragX) || super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /** 客户端已知的进度中, 该进度是否已完成. */
    @Override public boolean legendMet(String advancementId) {
        // Returns false without a connection, or when the client does not know the advancement.
        // The id must be a valid resource location, since the ResourceLocation constructor rejects
        // others by throwing. The progress map is read through the CodexClientAdvancementsAccessor
        // mixin, and the result is true only when a progress entry exists and reports done.
        ClientPacketListener listener = f_96541_ == null ? null : f_96541_.m_91403_();
        if (listener == null) {
            return false;
        }
        ClientAdvancements advancements = listener.m_105145_();
        Advancement advancement = advancements.m_104396_().m_139337_(new ResourceLocation(advancementId));
        if (advancement == null) {
            return false;
        }
        AdvancementProgress progress = ((CodexClientAdvancementsAccessor) advancements)
                .fantasyweapons$progress().get(advancement);
        return progress != null && progress.m_8193_();
    }

    @Override public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return tome.mouseScrolled(mouseX, mouseY, delta) || super.m_6050_(mouseX, mouseY, delta);
    }

    @Override public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The Tome sees the key first, so a key it consumes never closes the book; otherwise
        // Escape or the key mapping tested here closes it.
        if (tome.keyPressed(keyCode)) {
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE || (f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode))) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override public boolean m_7043_() {
        // Returning false keeps the game running while the book is open.
        return false;
    }

    @Override
    public int apotheosisPath() {
        // Falls back to path 0 when the client, the player or the player data is missing.
        return f_96541_ != null && f_96541_.f_91074_ != null
                ? PlayerDataAccess.get(f_96541_.f_91074_)
                        .map(d -> d.getApotheosisPath()).orElse(0) : 0;
    }

    @Override
    public int conceptLevel(String conceptId) {
        return f_96541_ != null && f_96541_.f_91074_ != null
                ? ConceptDeconstructionService.level(f_96541_.f_91074_, conceptId) : 0;
    }

    @Override
    public boolean conceptEnabled(String conceptId, int signal) {
        return f_96541_ != null && f_96541_.f_91074_ != null
                && ConceptDeconstructionService.enabled(f_96541_.f_91074_, conceptId, signal);
    }

    @Override
    public int conceptIngredients(ConceptDeconstructionDefinition concept) {
        return f_96541_ != null && f_96541_.f_91074_ != null
                ? ConceptDeconstructionService.ingredientCount(f_96541_.f_91074_, concept) : 0;
    }

    @Override
    public List<ConceptDeconstructionService.Candidate> conceptCandidates(
            ConceptDeconstructionDefinition concept) {
        return f_96541_ != null && f_96541_.f_91074_ != null
                ? ConceptDeconstructionService.candidates(f_96541_.f_91074_, concept)
                : List.of();
    }

    @Override
    public boolean conceptPrerequisiteMissing(String conceptId) {
        // Only the ying_jie concept has a prerequisite, which counts as missing while the
        // client-side YingJie data reports not ascended; every other id returns false.
        return conceptId.equals("fantasyweapons:ying_jie")
                && !ClientSideYingJieData.isAscended();
    }

    @Override
    public void conceptAction(String conceptId,
                              ConceptDeconstructionService.Action action, int attribute) {
        // No local state changes here; the server receives the concept id, action and attribute
        // and applies them.
        ModMessages.sendToServer(new ConceptDeconstructionActionPacket(
                conceptId, action, attribute));
    }

    @Override public boolean guardianEffectSetting() {
        return f_96541_ != null && f_96541_.f_91074_ != null
                && GuardianCharmHandler.guardianEffectSetting(f_96541_.f_91074_);
    }

    @Override public boolean suppressionSetting() {
        return f_96541_ != null && f_96541_.f_91074_ != null
                && GuardianCharmHandler.suppressionSetting(f_96541_.f_91074_);
    }

    @Override public boolean guanlanCircular() {
        // Reads the last Guanlan snapshot; with none received it returns false.
        GuanlanStatePacket snapshot = GuanlanClient.snapshot();
        return snapshot != null && snapshot.circularCounter();
    }

    @Override public void revealEntry(String entryId) {
        // Only sends the id; the discovery list held by the Tome and in lastDiscoveries is not
        // updated here.
        ModMessages.sendToServer(
                new RevealCodexEntryPacket(entryId));
    }

    @Override public boolean loneKingAuraUnlocked() {
        return f_96541_ != null && f_96541_.f_91074_ != null
                && PlayerDataAccess.get(f_96541_.f_91074_)
                        .resolve().map(data -> data.isLoneKingAuraUnlocked()).orElse(false);
    }

    @Override public boolean loneKingAuraShown() {
        // Returns false with no player but true when the player has no data, the same true default
        // used by lilithBlessingOn and watcherNightVision. The unlocked, freed and first-edition
        // checks default to false.
        return f_96541_ != null && f_96541_.f_91074_ != null
                && PlayerDataAccess.get(f_96541_.f_91074_)
                        .resolve().map(data -> data.isLoneKingAuraShown()).orElse(true);
    }

    @Override public void toggleLoneKingAura() {
        ModMessages.sendToServer(new LoneKingAuraTogglePacket());
    }

    @Override public boolean firstEditionLook(FirstEditionLook look) {
        return f_96541_ != null && f_96541_.f_91074_ != null
                && PlayerDataAccess.get(f_96541_.f_91074_)
                        .resolve().map(data -> data.isFirstEditionLook(look)).orElse(false);
    }

    @Override public void toggleFirstEditionLook(FirstEditionLook look) {
        ModMessages.sendToServer(
                new FirstEditionLookTogglePacket(look));
    }

    @Override public boolean lilithFreed() {
        return f_96541_ != null && f_96541_.f_91074_ != null
                && PlayerDataAccess.get(f_96541_.f_91074_)
                        .resolve().map(data -> data.isLilithFreed()).orElse(false);
    }

    @Override public boolean lilithBlessingOn() {
        return f_96541_ != null && f_96541_.f_91074_ != null
                && PlayerDataAccess.get(f_96541_.f_91074_)
                        .resolve().map(data -> data.isLilithBlessingOn()).orElse(true);
    }

    @Override public boolean watcherNightVision() {
        return f_96541_ != null && f_96541_.f_91074_ != null
                && PlayerDataAccess.get(f_96541_.f_91074_)
                        .resolve().map(data -> data.isWatcherNightVision()).orElse(true);
    }

    @Override public void toggleWatcherNightVision() {
        ModMessages.sendToServer(
                new WatcherNightVisionTogglePacket());
    }

    @Override public boolean untaintedSwitchable() {
        return f_96541_ != null && f_96541_.f_91074_ != null
                && Untainted.switchable(f_96541_.f_91074_);
    }

    @Override public boolean untaintedQuench() {
        // Unlike the other reads, this one joins its checks with OR, so with no client or no
        // player it returns true, matching its default when data is missing.
        return f_96541_ == null || f_96541_.f_91074_ == null
                || PlayerDataAccess.get(f_96541_.f_91074_)
                        .resolve().map(data -> data.isUntaintedQuench()).orElse(true);
    }

    @Override public void toggleUntaintedQuench() {
        ModMessages.sendToServer(
                new UntaintedTogglePacket());
    }

    @Override public boolean quakeShake() {
        // Quake shake and void sight live in ClientPrefs and change without any packet. The aura,
        // blessing, night-vision and quench toggles only send a packet, and their local reads show
        // whatever the client copy of player data holds.
        return ClientPrefs.quakeShake();
    }

    @Override public void toggleQuakeShake() {
        ClientPrefs.toggleQuakeShake();
    }

    @Override public boolean voidSight() {
        return ClientPrefs.voidSight();
    }

    @Override public void toggleVoidSight() {
        ClientPrefs.toggleVoidSight();
    }

    @Override public void askWorldRules() {
        WorldRulesClient.ask();
    }

    @Override public boolean worldRulesKnown() {
        return WorldRulesClient.known();
    }

    @Override public boolean worldRulesEditable() {
        return WorldRulesClient.editable();
    }

    @Override public boolean worldRule(int bit) {
        // World rules are addressed by bit index and handled entirely by WorldRulesClient.
        return WorldRulesClient.on(bit);
    }

    @Override public void setWorldRule(int bit, boolean on) {
        WorldRulesClient.set(bit, on);
    }

    @Override public void toggleLilithBlessing() {
        ModMessages.sendToServer(
                new LilithBlessingTogglePacket());
    }

    @Override public boolean doriaSanctuary() {
        return DoriaClientState.mode()
                == DoriaStatePacket.Mode.SANCTUARY;
    }

    /** 请求服务端打开共鸣界面, 并关闭秘典. */
    @Override public void openDoriaResonance() {
        // The request is sent before the book closes; closing sets the current screen to none.
        ModMessages.sendToServer(
                new DoriaOpenResonancePacket());
        if (f_96541_ != null) {
            f_96541_.m_91152_(null);
        }
    }

    @Override public void titleAction(TitleScreenAction action, String title) {
        ModMessages.sendToServer(
                new TitleActionPacket(action, title == null ? "" : title));
    }

    @Override public void appearanceAction(String weaponType,
                                           WeaponAppearanceService.Action action,
                                           @Nullable UUID skin,
                                           int attribute) {
        // Without a skin the shorter packet form is used and attribute is not sent; with a skin,
        // skin and attribute both go along.
        ModMessages.sendToServer(skin == null
                ? new WeaponAppearanceActionPacket(weaponType, action)
                : new WeaponAppearanceActionPacket(weaponType, action, skin, attribute));
    }

    /** 弹出口令界面, 输入后以 DEV_UNLOCK 请求解锁外观. */
    @Override public void appearanceUnlock(String weaponType, UUID skin) {
        // This screen becomes the password screen's parent. The packet is sent only from the
        // callback that receives the password, with attribute -1.
        if (f_96541_ == null) {
            return;
        }
        f_96541_.m_91152_(new EmberArenaPasswordScreen(
                this,
                password -> ModMessages.sendToServer(
                        new WeaponAppearanceActionPacket(
                                weaponType,
                                WeaponAppearanceService.Action.DEV_UNLOCK,
                                skin,
                                -1,
                                password))));
    }

    @Override public List<ItemStack> inventory() {
        // Copies the main inventory list so the Tome cannot change the player's own list, but the
        // ItemStack objects inside are the same ones.
        return f_96541_ != null && f_96541_.f_91074_ != null
                ? new ArrayList<>(f_96541_.f_91074_.m_150109_().f_35974_) : List.of();
    }

    /** 以当前游戏天数构建商城视图. */
    @Override public MallView mall() {
        // A missing client, player or level gives MallView.EMPTY, as does missing player data. The
        // day is world time divided by 24000 with integer division; for example, 50000 gives day
        // 2.
        if (f_96541_ == null || f_96541_.f_91074_ == null || f_96541_.f_91073_ == null) {
            return MallView.EMPTY;
        }
        long time = f_96541_.f_91073_.m_46468_() / 24000L;
        return PlayerDataAccess.get(f_96541_.f_91074_).resolve()
                .map(data -> MallView.of(data.conscienceLedger(), time))
                .orElse(MallView.EMPTY);
    }

    @Override public void mallRefund() {
        ModMessages.sendToServer(new ConscienceMallPacket(
                ConscienceMallPacket.Action.REFUND, false));
    }

    /**
     * Both premium screens get this screen as their parent. The matching refund and shade toggle
     * go to the server as ConscienceMallPacket actions with the flag false.
     */
    @Override public void openMonthlyCard() {
        if (f_96541_ != null) f_96541_.m_91152_(
                LegacyPremiumScreen.monthlyCard(this));
    }

    @Override public void openShades() {
        if (f_96541_ != null) f_96541_.m_91152_(
                LegacyPremiumScreen.shades(this));
    }

    @Override public void toggleShades() {
        ModMessages.sendToServer(new ConscienceMallPacket(
                ConscienceMallPacket.Action.TOGGLE_SHADES, false));
    }

    @Override public void close() {
        m_7379_();
    }

    @Override public @Nullable UUID playerId() {
        // Null whenever the client or its player is absent.
        return f_96541_ != null && f_96541_.f_91074_ != null ? f_96541_.f_91074_.m_20148_() : null;
    }
}
