/*
 * Holds the codex's fixed catalogue of legends and the client-side rules that decide how much of
 * each one a reader sees. Each Legend record bundles an id, used to build every translation key,
 * with an unlock advancement, colours, an optional puppet factory, its arms, its skills and a
 * chapter count. Skills carry a mode bitmask, and visibleSkills hides arena-only skills until
 * arenaKnown reports true, which also changes skillSpreads. Chapter gating goes through heard,
 * which reads heardOverride, client advancement progress or DragonLexicon/DragonSeries state, and
 * heardMask and chapterTitle build on it. The glyph method draws each skill icon as vector shapes
 * through HudPainter and TomeDraw, and all player, connection and lexicon state is read fresh at
 * each call.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.dragontongue.DragonLexicon;
import com.example.mymod.dragontongue.DragonSeries;
import com.example.mymod.dragontongue.DragonVerse;
import com.example.mymod.dragontongue.DragonWord;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingUnitFactory;
import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;
import com.example.mymod.kingarmor.boss.client.arena.EmberArenaClient;
import com.example.mymod.mixin.client.CodexClientAdvancementsAccessor;
import com.example.mymod.prototype.usurper.UsurperEntity;
import com.example.mymod.title.PlayerTitleRegistry;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

final class Legends {

    /**
     * Each mode is a distinct power of two, so modes can be OR-ed into Skill.modes and tested
     * separately; for example D | A | LG = 1 | 4 | 8 = 13.
     */
    static final int DUNGEON = 1, HARDCORE = 2, ARENA = 4, LEGION = 8;

    /**
     * Skills built with the shorter constructors get modes 0, which means no mode bits are set;
     * such skills are never treated as arena-only and so are always visible.
     */
    record Skill(String key, Glyph glyph, boolean ultimate, @Nullable String quote, int modes) {
        Skill(String key, Glyph glyph, boolean ultimate, @Nullable String quote) {
            this(key, glyph, ultimate, quote, 0);
        }
        Skill(String key, Glyph glyph, boolean ultimate) { this(key, glyph, ultimate, null, 0); }
        /**
         * Factory used by the champion legends: it sets a mode mask and always leaves the quote
         * null.
         */
        static Skill of(String key, Glyph glyph, boolean ultimate, int modes) {
            return new Skill(key, glyph, ultimate, null, modes);
        }
        /**
         * This tests exact equality, not a single bit. "duel" with A alone (4) gives true,
         * "barrage" with H | A (6) gives false and stays visible, and modes 0 gives false.
         */
        boolean arenaOnly() { return modes == ARENA; }
    }

    /**
     * The four mode bits in ascending order: 1, 2, 4, 8.
     */
    static final int[] MODES = {DUNGEON, HARDCORE, ARENA, LEGION};
    /**
     * Number of skills shown per spread; skillSpreads divides the visible skill count by this.
     */
    static final int SKILLS_PER_SPREAD = 4;

    /**
     * Recomputed on every call with no caching, so skill lists can change while the tome is open.
     * It is true when f_91074_ is present and PlayerTitleRegistry.isAuthor accepts its m_20148_
     * value, or when EmberArenaClient.everEntered() is true; with no f_91074_ only the second test
     * counts.
     */
    static boolean arenaKnown() {
        Minecraft mc = Minecraft.m_91087_();
        return (mc.f_91074_ != null && PlayerTitleRegistry.isAuthor(mc.f_91074_.m_20148_()))
                || EmberArenaClient.everEntered();
    }

    enum ArmKind { WEAPON, MOUNT }

    /**
     * Which optional components are filled depends on the factory. item() sets only item, part()
     * sets glyph and part, and mount() sets model and modelHeight with kind MOUNT. Readers must
     * null-check to match the arm's factory.
     */
    record Arm(String key, ArmKind kind, @Nullable Supplier<Item> item, @Nullable Glyph glyph,
               @Nullable Function<Level, LivingEntity> model, float modelHeight, @Nullable List<String> part) {
        static Arm item(String key, Supplier<Item> item) {
            return new Arm(key, ArmKind.WEAPON, item, null, null, 0f, null);
        }
        /**
         * The dots list names the pieces of the part, for example waist, torso, right_arm and
         * lance for the gentleman's lance.
         */
        static Arm part(String key, Glyph glyph, List<String> dots) {
            return new Arm(key, ArmKind.WEAPON, null, glyph, null, 0f, dots);
        }
        /**
         * The model function is called with a Level to build the mount entity; modelHeight is
         * passed through unchanged (3.1f for the gentleman's steed).
         */
        static Arm mount(String key, Function<Level, LivingEntity> model, float modelHeight) {
            return new Arm(key, ArmKind.MOUNT, null, null, model, modelHeight, null);
        }

        /**
         * Resolves the supplier only when a stack is requested and builds a new one-item stack on
         * each call. Part and mount arms have no item and return f_41583_.
         */
        ItemStack stack() { return item == null ? ItemStack.f_41583_ : new ItemStack(item.get()); }
    }

    enum Paper { PLAIN, ASHES, ROSE }

    /**
     * A texture and its pixel size; all three plated legends use 768 by 1053.
     */
    record Plate(ResourceLocation texture, int width, int height) {}

    /**
     * ink, ember and hand hold colours, and height and head hold floats passed through to callers.
     * The legends with a plate (ELSURUN, SORACH, LETTERS) have a null puppet, so readers must
     * handle a null puppet.
     */
    record Legend(String id, String advancement, int ink, int ember, float height, float head,
                  String quote, @Nullable Function<Level, LivingEntity> puppet,
                  List<Arm> arms, List<Skill> skills, int chapters, Paper paper, int hand,
                  boolean modes, @Nullable Plate plate) {

        /**
         * Shorter form with modes false and plate null; NEW_KING, GENTLEMAN, USURPER and VISITOR
         * use it.
         */
        Legend(String id, String advancement, int ink, int ember, float height, float head,
                String quote, Function<Level, LivingEntity> puppet, List<Arm> arms,
                List<Skill> skills, int chapters, Paper paper, int hand) {
            this(id, advancement, ink, ember, height, head, quote, puppet, arms, skills,
                    chapters, paper, hand, false, null);
        }

        /**
         * Form used by the three champions: it sets modes and leaves plate null.
         */
        Legend(String id, String advancement, int ink, int ember, float height, float head,
                String quote, Function<Level, LivingEntity> puppet, List<Arm> arms,
                List<Skill> skills, int chapters, Paper paper, int hand, boolean modes) {
            this(id, advancement, ink, ember, height, head, quote, puppet, arms, skills,
                    chapters, paper, hand, modes, null);
        }

        /** {@link Skill#arenaOnly} skills drop out until the arena is known. */
        List<Skill> visibleSkills() {
            // When the arena is known this returns the stored list itself. Otherwise it returns a
            // new unmodifiable list from Stream.toList that keeps the original order minus
            // arena-only skills.
            return arenaKnown() ? skills
                    : skills.stream().filter(s -> !s.arenaOnly()).toList();
        }

        Component name() {
            Minecraft mc = Minecraft.m_91087_();
            // The visitor legend takes its name from f_91074_'s m_7755_ component. It falls back
            // to the translation key when there is no f_91074_, as does every other legend.
            if ("visitor".equals(id) && mc.f_91074_ != null) return mc.f_91074_.m_7755_();
            return Component.m_237115_(key("name"));
        }

        Component epithet() { return Component.m_237115_(key("epithet")); }

        /**
         * Every text key hangs off this prefix; for JINJUN, key("name") gives
         * "codex.fantasyweapons.legend.jinjun.name".
         */
        String key(String suffix) { return "codex.fantasyweapons.legend." + id + "." + suffix; }

        /**
         * Item arms use the item's own m_5524_ key, so the shared item and its codex entry read
         * the same. Part and mount arms use a legend key such as
         * "codex.fantasyweapons.legend.gentleman.arm.lance.name".
         */
        Component armName(Arm arm) { return arm.item() != null
                ? Component.m_237115_(arm.item().get().m_5524_())
                : Component.m_237115_(key("arm." + arm.key() + ".name")); }

        /**
         * The role is always legend-scoped, even for item arms; NEW_KING's victory arm reads
         * "codex.fantasyweapons.legend.new_king.arm.victory.role".
         */
        Component armRole(Arm arm) { return Component.m_237115_(key("arm." + arm.key() + ".role")); }

        /**
         * Skill keys repeat across legends ("duel" appears in all three champions), but the legend
         * id in the prefix keeps their strings separate.
         */
        Component skillName(Skill s) { return Component.m_237115_(key("skill." + s.key() + ".name")); }

        Component skillTag(Skill s) { return Component.m_237115_(key("skill." + s.key() + ".tag")); }

        Component skillText(Skill s) { return Component.m_237115_(key("skill." + s.key() + ".desc")); }

        /**
         * Ceiling division by SKILLS_PER_SPREAD over the visible skills: 12 skills give (12 + 3) /
         * 4 = 3 spreads, 13 give 4, and an empty list gives 0.
         */
        int skillSpreads() { return (visibleSkills().size() + SKILLS_PER_SPREAD - 1) / SKILLS_PER_SPREAD; }
    }

    /**
     * Twelve skills with no mode masks, so they are always visible and fill (12 + 3) / 4 = 3
     * spreads; the quotes are chat message keys, and there are 8 chapters.
     */
    static final Legend NEW_KING = new Legend("new_king", "fantasyweapons:boss_battles/ember_throne_first_clear",
            0xF0A457, 0xE0643C, 2.35f, 1.95f, "message.fantasyweapons.new_king.champion_second.second", Legends::newKing,
            List.of(Arm.item("victory", MyMod.VICTORY),
                    Arm.item("ochokochi", MyMod.Ochokochi),
                    Arm.item("blazing_sun", MyMod.BLAZING_SUN),
                    Arm.item("spirit_fox", MyMod.SPIRIT_FOX),
                    Arm.item("moon_rite", MyMod.MOON_RITE)),
            List.of(new Skill("crown", Glyph.CROWN, false, "message.fantasyweapons.new_king.address.king"),
                    new Skill("chest", Glyph.CUIRASS, false), new Skill("legs", Glyph.CONQUEST, false),
                    new Skill("boots", Glyph.BASTION, false), new Skill("armies", Glyph.ARMIES, false, "message.fantasyweapons.new_king.lone_king.absorbed"),
                    new Skill("meteor", Glyph.METEOR, true, "message.fantasyweapons.new_king.lone_king.challenge"), new Skill("victory", Glyph.GREATSWORD, true), new Skill("cavalry", Glyph.HORSESHOE, true),
                    new Skill("stomp", Glyph.STOMP, true), new Skill("leap", Glyph.SUN, false),
                    new Skill("moon_rite", Glyph.MOON, false, "message.fantasyweapons.new_king.champion_first.yueshen"),
                    new Skill("spirit_fox", Glyph.FOX, false, "message.fantasyweapons.new_king.champion_first.huguan")),
            8, Paper.ASHES, 0xD6E6FF);

    /**
     * The only legend with a part arm and a mount arm; its 11 skills fill 3 spreads over 6
     * chapters.
     */
    static final Legend GENTLEMAN = new Legend("gentleman", "fantasyweapons:boss_battles/gentleman_first_clear",
            0xF08A9C, 0xE8C66A, 3.2f, 2.2f, "gentleman.line.salute", Legends::knight,
            List.of(Arm.part("lance", Glyph.LANCE, List.of("waist", "torso", "right_arm", "lance")),
                    Arm.mount("steed", Legends::steed, 3.1f)),
            List.of(new Skill("prayer", Glyph.CANDLE, false, "gentleman.line.prayer_begin"),
                    new Skill("old_horse", Glyph.HORSESHOE, false, "gentleman.line.steed_first"),
                    new Skill("bless", Glyph.BLESS, false, "gentleman.line.bless"),
                    new Skill("court", Glyph.COURT, true, "gentleman.line.court"),
                    new Skill("ride", Glyph.RIDE, true, "gentleman.line.ride"),
                    new Skill("windmill", Glyph.WINDMILL, false, "gentleman.line.charge"),
                    new Skill("lady", Glyph.DUEL, false, "gentleman.line.challenge"),
                    new Skill("helm", Glyph.HELM, false, "gentleman.line.helm"),
                    new Skill("trial", Glyph.TRIAL, false, "gentleman.line.trial"),
                    new Skill("vow", Glyph.ROSE, true, "gentleman.line.vow"),
                    new Skill("chosen", Glyph.LANCE, false, "gentleman.line.chosen_parry")),
            6, Paper.ROSE, 0xF7B9C8);

    /**
     * Same advancement id as the one spelled out in NEW_KING and VISITOR, so those two and the
     * three champions all unlock together.
     */
    private static final String THRONE = "fantasyweapons:boss_battles/ember_throne_first_clear";
    /**
     * Short aliases so the champion skill masks below stay on one line.
     */
    private static final int D = Legends.DUNGEON, H = Legends.HARDCORE, A = Legends.ARENA, LG = Legends.LEGION;

    /**
     * Thirteen skills, of which only "duel" is arena-only (A alone). It shows 4 spreads once the
     * arena is known and 12 skills in 3 spreads before.
     */
    static final Legend JINJUN = new Legend("jinjun", THRONE, 0xE8B85A, 0xF07A3A, 2.9f, 2.25f,
            "codex.fantasyweapons.legend.jinjun.quote", l -> champion(l, OldKingdomLegionKind.JINJUN),
            List.of(Arm.item("blazing_sun", MyMod.BLAZING_SUN),
                    Arm.item("shield", () -> Items.f_42740_)),
            List.of(Skill.of("meteor", Glyph.METEOR, true, D | A | LG),
                    Skill.of("cavalry", Glyph.HORSESHOE, true, D | A | LG),
                    Skill.of("sun_leap", Glyph.SUN, false, D | A),
                    Skill.of("warden", Glyph.BASTION, false, D | A | LG),
                    Skill.of("barrage", Glyph.ARMIES, true, H | A),
                    Skill.of("shield_bash", Glyph.SHIELD, false, H | A),
                    Skill.of("charge", Glyph.CONQUEST, false, H | A),
                    Skill.of("sweep", Glyph.SWEEP, false, H | A),
                    Skill.of("hook", Glyph.HOOK, false, H | A),
                    Skill.of("intercept", Glyph.DASH, false, H | A),
                    Skill.of("taunt", Glyph.ROAR, false, H | A),
                    Skill.of("vault", Glyph.VAULT, false, H | A),
                    Skill.of("duel", Glyph.EYE, false, A)),
            0, Paper.PLAIN, 0xF0D49A, true);

    /**
     * Twelve skills. Only "duel" is arena-only ("grace" is LG alone, which does not count), so it
     * shows 3 spreads either way: 12 or 11 skills.
     */
    static final Legend YUESHEN = new Legend("yueshen", THRONE, 0xB8A4F0, 0x8FC4FF, 2.9f, 2.25f,
            "codex.fantasyweapons.legend.yueshen.quote", l -> champion(l, OldKingdomLegionKind.YUESHEN),
            List.of(Arm.item("moon_rite", MyMod.MOON_RITE),
                    Arm.item("shield", () -> Items.f_42740_)),
            List.of(Skill.of("moon_rite", Glyph.MOON, false, D | A),
                    Skill.of("curse", Glyph.CURSE, false, D | A),
                    Skill.of("blessing", Glyph.BLESS, false, D | A | LG),
                    Skill.of("rescue", Glyph.CANDLE, false, D | A),
                    Skill.of("full_moon", Glyph.FULL_MOON, true, H | A | LG),
                    Skill.of("veil", Glyph.VEIL, true, H | A),
                    Skill.of("moon_step", Glyph.STEP, false, H | A),
                    Skill.of("mirror", Glyph.MIRROR, false, H | A),
                    Skill.of("wheel", Glyph.WHEEL, false, H | A),
                    Skill.of("swap", Glyph.SWAP, false, H | A),
                    Skill.of("grace", Glyph.CROWN, false, LG),
                    Skill.of("duel", Glyph.EYE, false, A)),
            0, Paper.PLAIN, 0xD8CCFF, true);

    /**
     * Nine skills, with "snipe" and "duel" both arena-only. That gives 3 spreads once the arena is
     * known and 7 skills in 2 spreads before.
     */
    static final Legend HUGUAN = new Legend("huguan", THRONE, 0xF08A52, 0xFFD27A, 2.9f, 2.25f,
            "codex.fantasyweapons.legend.huguan.quote", l -> champion(l, OldKingdomLegionKind.HUGUAN),
            List.of(Arm.item("spirit_fox", MyMod.SPIRIT_FOX),
                    Arm.item("sword", () -> Items.f_42383_)),
            List.of(Skill.of("fox_bow", Glyph.BOW, false, D | A | LG),
                    Skill.of("escape", Glyph.FOX, false, D | A),
                    Skill.of("five_arrows", Glyph.ARROWS, true, D | A | LG),
                    Skill.of("parry", Glyph.PARRY, false, H | A | LG),
                    Skill.of("shadow", Glyph.DASH, false, H | A | LG),
                    Skill.of("zigzag", Glyph.ZIGZAG, false, H | A),
                    Skill.of("vault", Glyph.VAULT, true, H | A),
                    Skill.of("snipe", Glyph.SNIPE, false, A),
                    Skill.of("duel", Glyph.EYE, false, A)),
            0, Paper.PLAIN, 0xFFC9A0, true);

    /**
     * No puppet and no arms; the plate texture stands in for a model, and its three unmasked
     * skills fit one spread over 2 chapters.
     */
    static final Legend ELSURUN = new Legend("elsurun", "fantasyweapons:legendary/elsurun_first_summon",
            0xB5CEB4, 0xD8C68E, 1f, 0.8f, "codex.fantasyweapons.legend.elsurun.quote", null,
            List.of(), List.of(new Skill("quake", Glyph.STOMP, false),
            new Skill("moonfall", Glyph.MOON, false),
            new Skill("bearing", Glyph.BASTION, false)),
            2, Paper.PLAIN, 0xD8C68E, false,
            new Plate(new ResourceLocation("fantasyweapons", "textures/gui/codex/legend/elsurun.png"), 768, 1053));

    /**
     * Twenty-four unmasked skills, so 24 / 4 = 6 spreads and a single chapter. The legend quote
     * key is reused as the "judgment" skill's quote.
     */
    static final Legend USURPER = new Legend("usurper", "fantasyweapons:boss_battles/unsetting_first_clear",
            0xF6D27A, 0xFFF0C8, 4.2f, 3.3f, "usurper.fantasyweapons.line.end", Legends::usurper,
            List.of(Arm.item("victory", MyMod.VICTORY)),
            List.of(new Skill("history", Glyph.TRIAL, false),
                    new Skill("kings_blade", Glyph.GREATSWORD, false, "usurper.fantasyweapons.line.man.0"),
                    new Skill("thrust", Glyph.LANCE, false),
                    new Skill("sunder", Glyph.STOMP, false),
                    new Skill("march", Glyph.CONQUEST, false),
                    new Skill("rout", Glyph.SWEEP, false),
                    new Skill("sun_pierce", Glyph.DASH, false),
                    new Skill("noon_verdict", Glyph.SUN, false, "usurper.fantasyweapons.line.man.1"),
                    new Skill("victory", Glyph.GREATSWORD, false),
                    new Skill("falling_sun", Glyph.VAULT, false),
                    new Skill("guard", Glyph.PARRY, false),
                    new Skill("royal_meteor", Glyph.HORSESHOE, true),
                    new Skill("destiny", Glyph.CROWN, false, "usurper.fantasyweapons.line.chosen.0"),
                    new Skill("sundial", Glyph.WHEEL, false),
                    new Skill("corona", Glyph.FULL_MOON, false),
                    new Skill("sunfall3", Glyph.VAULT, false),
                    new Skill("unfallen", Glyph.STEP, false),
                    new Skill("noon", Glyph.VEIL, true, "usurper.fantasyweapons.line.chosen.1"),
                    new Skill("heaven_pierce", Glyph.LANCE, false),
                    new Skill("descent", Glyph.METEOR, false),
                    new Skill("flurry", Glyph.ARROWS, false),
                    new Skill("wing_rain", Glyph.ARMIES, false),
                    new Skill("god_sweep", Glyph.SWEEP, false),
                    new Skill("judgment", Glyph.METEOR, true, "usurper.fantasyweapons.line.end")),
            1, Paper.ASHES, 0xE8E2FF);

    /**
     * Its 6 chapters are gated case by case in heard through the dragon lexicon, and the legend
     * quote doubles as the "kneel" skill's quote.
     */
    static final Legend SORACH = new Legend("sorach", "fantasyweapons:legendary/sorach_throat",
            0xE2B261, 0xB8402F, 1f, 0.8f, "codex.fantasyweapons.legend.sorach.quote", null,
            List.of(Arm.item("throat", MyMod.SORACH_THROAT),
                    Arm.item("horn_crown", MyMod.SORACH_HORN_CROWN),
                    Arm.item("breast_scales", MyMod.SORACH_BREAST_SCALES),
                    Arm.item("spine", MyMod.SORACH_SPINE),
                    Arm.item("talons", MyMod.SORACH_TALONS)),
            List.of(new Skill("light", Glyph.SUN, false),
                    new Skill("verdict", Glyph.TRIAL, false),
                    new Skill("scales", Glyph.SHIELD, false),
                    new Skill("kneel", Glyph.EYE, true, "codex.fantasyweapons.legend.sorach.quote")),
            6, Paper.PLAIN, 0xD0453A, false,
            new Plate(new ResourceLocation("fantasyweapons", "textures/gui/codex/legend/sorach.png"), 768, 1053));

    /**
     * The puppet copies the reader, and with no arms or skills this legend has 0 skill spreads.
     */
    static final Legend VISITOR = new Legend("visitor", "fantasyweapons:boss_battles/ember_throne_first_clear",
            0xB8A4F0, 0x8FC4FF, 1.8f, 1.62f, "codex.fantasyweapons.legend.visitor.quote", Legends::visitor,
            List.of(), List.of(), 1, Paper.PLAIN, 0xD8CCFF);

    /**
     * Unlocked by the "first" letter advancement; each of its 20 chapters is then gated separately
     * by "fantasyweapons:unsent_letters/<n>" in heard.
     */
    static final Legend LETTERS = new Legend("letters", "fantasyweapons:unsent_letters/first",
            0xCFC6B4, 0xB8A4F0, 1f, 0.8f, "codex.fantasyweapons.legend.letters.quote", null,
            List.of(), List.of(), 20, Paper.PLAIN, 0xB8A4F0, false,
            new Plate(new ResourceLocation("fantasyweapons", "textures/gui/codex/legend/letters.png"), 768, 1053));

    /**
     * get searches in this order, which differs from declaration order: GENTLEMAN comes after the
     * champions, and LETTERS comes before VISITOR.
     */
    static final List<Legend> ALL = List.of(NEW_KING, JINJUN, YUESHEN, HUGUAN, GENTLEMAN,
            USURPER, ELSURUN, SORACH, LETTERS, VISITOR);

    /**
     * The visitor's puppet: a remote player built from the reader's own profile,
     * wearing copies of the reader's equipment. Null outside a client level.
     */
    @Nullable
    private static LivingEntity visitor(Level level) {
        var mc = Minecraft.m_91087_();
        // The pattern match both checks and binds the ClientLevel needed by the RemotePlayer
        // constructor.
        if (mc.f_91074_ == null || !(level instanceof ClientLevel cl)) return null;
        // Built on f_91074_'s m_36316_ profile, so the puppet carries the reader's identity.
        var remote = new RemotePlayer(cl, mc.f_91074_.m_36316_());
        // Walks every EquipmentSlot value, hands included, and sets each one on the remote player
        // from the m_41777_ result of the reader's stack in that slot.
        for (var slot : EquipmentSlot.values())
            remote.m_8061_(slot, mc.f_91074_.m_6844_(slot).m_41777_());
        return remote;
    }

    /** When set, forces every letters and Sorach chapter to read as heard or sealed.
     *  Null = read the real state. */
    @Nullable
    static Boolean heardOverride;

    /** Whether a chapter is unlocked: the letters by advancement, Sorach by the dragon
     *  lexicon; every other legend is always heard. */
    static boolean heard(Legend legend, int chapter) {
        // LETTERS checks the override and then the per-chapter advancement; chapter 3 looks up
        // "fantasyweapons:unsent_letters/3".
        if (legend == LETTERS) return heardOverride != null
                ? heardOverride : found("fantasyweapons:unsent_letters/" + chapter);
        // Legends are compared by identity with the constants, so only these two instances are
        // ever gated.
        if (legend != SORACH) return true;
        if (heardOverride != null) return heardOverride;
        // Case 1 indexes here at 0, 2 and 4, so the array needs at least five entries. Chapters 1
        // to 3 also need toldHere, and chapters 4 to 6 do not.
        long[] here = DragonLexicon.here;
        boolean tp = DragonLexicon.toldHere;
        return switch (chapter) {
            // Any one non-zero word unlocks chapter 1; for example, here[4] set alone opens
            // chapter 1 but not chapter 2, which needs here[2].
            case 1 -> tp && (here[0] | here[2] | here[4]) != 0;
            case 2 -> tp && here[2] != 0;
            case 3 -> tp && DragonLexicon.has(here, 4, DragonVerse.SKY_KNEEL.ordinal());
            case 4 -> DragonSeries.knowsHere(DragonWord.WARD);
            case 5 -> DragonSeries.knowsHere(DragonWord.RETURN);
            case 6 -> DragonSeries.wholeHere;
            // Covers chapter numbers outside 1 to 6. heardMask never reaches it for Sorach, whose
            // chapter count is 6.
            default -> true;
        };
    }

    /** Direct read of whether a client advancement is done. */
    private static boolean found(String id) {
        // No connection means nothing can be read, so the chapter stays sealed.
        ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
        if (conn == null) return false;
        var advancements = conn.m_105145_();
        // The id string is parsed as namespace:path; an id with no advancement by that name reads
        // as not done.
        var adv = advancements.m_104396_().m_139337_(new ResourceLocation(id));
        if (adv == null) return false;
        // The progress map is reached by casting the advancements object to
        // CodexClientAdvancementsAccessor, which it must implement for this to work.
        var progress = ((CodexClientAdvancementsAccessor) advancements)
                .fantasyweapons$progress().get(adv);
        // A missing progress entry also counts as not done.
        return progress != null && progress.m_8193_();
    }

    /** The heard chapters of one legend, as a bitmask with bit n set for chapter n. */
    static int heardMask(Legend legend) {
        // Chapters count from 1, so bit 0 is never set. If only chapters 1 and 3 are heard, the
        // mask is 2 | 8 = 10; LETTERS can set bits up to 20.
        int mask = 0;
        for (int c = 1; c <= legend.chapters(); c++)
            if (heard(legend, c)) mask |= 1 << c;
        return mask;
    }

    /** The chapter's own title once heard, otherwise the shared sealed title. */
    static Component chapterTitle(Legend legend, int chapter) {
        // Heard chapters use a per-legend key such as
        // "codex.fantasyweapons.legend.letters.chronicle.3.title"; sealed chapters all share one
        // key.
        return heard(legend, chapter)
                ? Component.m_237115_(legend.key("chronicle." + chapter + ".title"))
                : Component.m_237115_("codex.fantasyweapons.legend.sealed_title");
    }

    /**
     * Only static members, so there is no instance.
     */
    private Legends() {}

    @Nullable
    static Legend get(String id) {
        // Linear scan of ALL; the first id match wins, and an unknown id returns null.
        for (Legend legend : ALL) if (legend.id().equals(id)) return legend;
        return null;
    }

    /**
     * Built with the entity constructor, not the type factory, so this puppet is never null. It
     * wears the four king armour pieces and holds VICTORY.
     */
    private static LivingEntity newKing(Level level) {
        NewKingBossEntity king = new NewKingBossEntity(ModEntityTypes.NEW_KING_BOSS.get(), level);
        king.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.KINGS_CROWN.get()));
        king.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.KINGS_CHESTPLATE.get()));
        king.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.KINGS_LEGGINGS.get()));
        king.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.KINGS_BOOTS.get()));
        king.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MyMod.VICTORY.get()));
        return king;
    }

    private static LivingEntity usurper(Level level) {
        // m_20615_ can return null, and the null passes straight back to the caller through the
        // puppet function, just as in knight and steed.
        UsurperEntity king = ModEntityTypes.USURPER.get().m_20615_(level);
        if (king == null) return null;
        king.portraitDivinity(0.5f);
        king.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MyMod.VICTORY.get()));
        return king;
    }

    private static LivingEntity knight(Level level) {
        // The look and stance are fixed so the portrait always shows the same pose.
        GentlemanKnightEntity sir = ModEntityTypes.GENTLEMAN_KNIGHT.get().m_20615_(level);
        if (sir == null) return null;
        sir.setLook(GentlemanKnightEntity.Look.BLESSED);
        sir.setStance(GentlemanKnightEntity.Stance.STAND);
        return sir;
    }

    /**
     * Shared by the three champion lambdas, which differ only in the OldKingdomLegionKind passed
     * through.
     */
    private static LivingEntity champion(Level level, OldKingdomLegionKind kind) {
        return NewKingUnitFactory.championPuppet(level, kind);
    }

    private static LivingEntity steed(Level level) {
        // Given the same BLESSED look as the knight, so mount and rider match in the codex.
        GentlemanSteedEntity horse = ModEntityTypes.GENTLEMAN_STEED.get().m_20615_(level);
        if (horse == null) return null;
        horse.setLook(GentlemanSteedEntity.Look.BLESSED);
        return horse;
    }

    /**
     * Each constant has its own case in glyph's switch, which has no default, so a constant added
     * without a case draws nothing.
     */
    enum Glyph {
        HELM_TAB, ARMIES, CONQUEST, METEOR, GREATSWORD, HORSESHOE, STOMP, SUN, MOON, FOX,
        CROWN, CUIRASS, BASTION, CANDLE, BLESS, COURT, RIDE, WINDMILL, DUEL,
        HELM, TRIAL, ROSE, LANCE,
        CURSE, FULL_MOON, VEIL, STEP, MIRROR, WHEEL, SWAP,
        BOW, ARROWS, PARRY, DASH, ZIGZAG, VAULT, SNIPE, EYE,
        SHIELD, SWEEP, HOOK, ROAR
    }

    /** Draws a skill glyph centred on (cx, cy) within radius r. */
    static void glyph(HudPainter g, Glyph glyph, float cx, float cy, float r, int color, float alpha) {
        // The stroke width scales with the radius but is floored: r = 4 gives 0.52, raised to 0.6,
        // and r = 10 gives 1.3.
        float stroke = Math.max(0.6f, r * 0.13f);
        // Every coordinate is cx or cy plus a multiple of r, so changing r scales a whole icon
        // evenly about its centre.
        switch (glyph) {
            case HELM_TAB -> {
                // closedStroke gets parallel x and y arrays plus a point count; each call here
                // passes the array length (6 for this outline).
                TomeDraw.closedStroke(g, new float[]{cx - r * 0.62f, cx - r * 0.62f, cx - r * 0.35f, cx + r * 0.35f, cx + r * 0.62f, cx + r * 0.62f},
                        new float[]{cy + r * 0.80f, cy - r * 0.20f, cy - r * 0.62f, cy - r * 0.62f, cy - r * 0.20f, cy + r * 0.80f}, 6, stroke * 1.3f, color, alpha);
                g.line(cx - r * 0.45f, cy + r * 0.05f, cx + r * 0.45f, cy + r * 0.05f, stroke * 1.2f, color, alpha);
                g.line(cx, cy + r * 0.05f, cx, cy + r * 0.80f, stroke, color, alpha * 0.8f);
                g.line(cx, cy - r * 0.62f, cx + r * 0.25f, cy - r * 0.95f, stroke * 1.4f, color, alpha);
                g.line(cx + r * 0.25f, cy - r * 0.95f, cx + r * 0.70f, cy - r * 0.85f, stroke * 1.1f, color, alpha * 0.8f);
            }
            case ARMIES -> {
                // Three spears at x offsets −0.6r, 0 and +0.6r. The middle tip sits at 0.95r above
                // centre and the outer tips at 0.7r, each with a pennant triangle below it.
                for (int i = -1; i <= 1; i++) {
                    float x = cx + i * r * 0.60f, tip = cy - r * (i == 0 ? 0.95f : 0.70f);
                    g.line(x, tip, x, cy + r * 0.90f, stroke, color, alpha);
                    g.tri(x, tip, color, alpha, x + r * 0.42f, tip + r * 0.18f, color, alpha, x, tip + r * 0.38f, color, alpha);
                }
            }
            case CROWN -> {
                // Seven outline points for the crown (count 7), then a band line, a disc on the
                // middle peak and a diamond below it.
                TomeDraw.closedStroke(g, new float[]{cx - r * 0.80f, cx - r * 0.80f, cx - r * 0.40f, cx, cx + r * 0.40f, cx + r * 0.80f, cx + r * 0.80f},
                        new float[]{cy + r * 0.55f, cy - r * 0.55f, cy - r * 0.05f, cy - r * 0.80f, cy - r * 0.05f, cy - r * 0.55f, cy + r * 0.55f}, 7, stroke * 1.3f, color, alpha);
                g.line(cx - r * 0.80f, cy + r * 0.30f, cx + r * 0.80f, cy + r * 0.30f, stroke, color, alpha * 0.8f);
                g.disc(cx, cy - r * 0.80f, r * 0.12f, color, alpha);
                g.diamond(cx, cy + r * 0.05f, r * 0.16f, color, alpha);
            }
            case CUIRASS -> {
                // Eight outline points (count 8) for the breastplate, with a centre line and a
                // partial ring across the chest.
                TomeDraw.closedStroke(g, new float[]{cx - r * 0.75f, cx - r * 0.35f, cx, cx + r * 0.35f, cx + r * 0.75f, cx + r * 0.60f, cx, cx - r * 0.60f},
                        new float[]{cy - r * 0.55f, cy - r * 0.80f, cy - r * 0.55f, cy - r * 0.80f, cy - r * 0.55f, cy + r * 0.55f, cy + r * 0.85f, cy + r * 0.55f}, 8, stroke * 1.3f, color, alpha);
                g.line(cx, cy - r * 0.50f, cx, cy + r * 0.70f, stroke, color, alpha * 0.7f);
                g.ring(cx, cy + r * 0.05f, r * 0.45f, stroke * 0.8f, 0.20d, Math.PI - 0.20d, color, alpha * 0.6f);
            }
            case BASTION -> {
                // Three filled rectangles: a central tower, a wide base and a cap.
                g.rect(cx - r * 0.28f, cy - r * 0.75f, cx + r * 0.28f, cy + r * 0.45f, color, alpha * 0.85f);
                g.rect(cx - r * 0.80f, cy + r * 0.50f, cx + r * 0.80f, cy + r * 0.72f, color, alpha);
                g.rect(cx - r * 0.45f, cy - r * 0.92f, cx + r * 0.45f, cy - r * 0.72f, color, alpha);
            }
            case CONQUEST -> {
                // Three stacked chevrons, brighter toward the top.
                for (int s = 0; s < 3; s++) {
                    // For s = 0, 1 and 2 the chevron apex moves up by 0.5r each time: y = cy +
                    // 0.55r, +0.05r, −0.45r. Alpha scales by 0.55, 0.75 and 0.95.
                    float y = cy + r * 0.55f - s * r * 0.50f;
                    g.line(cx - r * 0.70f, y + r * 0.30f, cx, y - r * 0.20f, stroke * 1.3f, color, alpha * (0.55f + 0.2f * s));
                    g.line(cx, y - r * 0.20f, cx + r * 0.70f, y + r * 0.30f, stroke * 1.3f, color, alpha * (0.55f + 0.2f * s));
                }
            }
            case METEOR -> {
                // The head disc sits toward +x, +y, and three parallel trails run toward −x, −y.
                // They are offset by ±0.18r perpendicular, with the middle one at 0.9 alpha and
                // the sides at 0.5.
                g.disc(cx + r * 0.35f, cy + r * 0.35f, r * 0.32f, color, alpha);
                for (int i = -1; i <= 1; i++) g.line(cx + r * 0.20f + i * r * 0.18f, cy + r * 0.20f - i * r * 0.18f,
                        cx - r * 0.75f + i * r * 0.18f, cy - r * 0.75f - i * r * 0.18f, stroke, color, alpha * (i == 0 ? 0.9f : 0.5f));
            }
            case GREATSWORD -> {
                // The blade is the widest stroke (2.2×), then the crossguard at 0.45r, a grip and
                // a pommel disc.
                g.line(cx, cy - r * 0.95f, cx, cy + r * 0.45f, stroke * 2.2f, color, alpha);
                g.line(cx - r * 0.55f, cy + r * 0.45f, cx + r * 0.55f, cy + r * 0.45f, stroke * 1.4f, color, alpha);
                g.line(cx, cy + r * 0.45f, cx, cy + r * 0.90f, stroke * 1.3f, color, alpha);
                g.disc(cx, cy + r * 0.95f, r * 0.12f, color, alpha);
            }
            case HORSESHOE -> {
                // The arc and the two straight legs share radius 0.62r and stroke 2×, so the legs
                // continue the arc's ends at x = ±0.62r.
                g.ring(cx, cy - r * 0.05f, r * 0.62f, stroke * 2f, Math.PI * 0.95d, Math.PI * 2.05d, color, alpha);
                g.line(cx - r * 0.62f, cy, cx - r * 0.50f, cy + r * 0.75f, stroke * 2f, color, alpha);
                g.line(cx + r * 0.62f, cy, cx + r * 0.50f, cy + r * 0.75f, stroke * 2f, color, alpha);
                // Nail holes punched along the shoe.
                for (int i = 0; i < 3; i++) {
                    // Three holes at angles 1.15π, 1.5π and 1.85π are placed on the same 0.62r
                    // circle as the shoe arc. They are filled with the fixed colour 0x101014
                    // instead of color.
                    double ang = Math.PI * (1.15d + 0.35d * i);
                    g.disc(cx + (float) Math.cos(ang) * r * 0.62f, cy - r * 0.05f + (float) Math.sin(ang) * r * 0.62f, stroke * 0.7f, 0x101014, alpha);
                }
            }
            case STOMP -> {
                // A shaft with a downward triangle, then two concentric partial rings of radius
                // 0.55r and 0.9r below it, with the outer one fainter.
                g.line(cx, cy - r * 0.90f, cx, cy + r * 0.10f, stroke * 1.8f, color, alpha);
                g.tri(cx - r * 0.30f, cy - r * 0.05f, color, alpha, cx + r * 0.30f, cy - r * 0.05f, color, alpha, cx, cy + r * 0.35f, color, alpha);
                g.ring(cx, cy + r * 0.60f, r * 0.55f, stroke, Math.PI, 2 * Math.PI, color, alpha * 0.8f);
                g.ring(cx, cy + r * 0.60f, r * 0.90f, stroke * 0.8f, Math.PI * 1.1d, Math.PI * 1.9d, color, alpha * 0.5f);
            }
            case SUN -> {
                g.disc(cx, cy, r * 0.36f, color, alpha);
                // Eight rays at multiples of π/4, each running from 0.55r to 0.92r out, leave a
                // gap outside the 0.36r core disc.
                for (int i = 0; i < 8; i++) {
                    double ang = i * Math.PI / 4;
                    g.line(cx + (float) Math.cos(ang) * r * 0.55f, cy + (float) Math.sin(ang) * r * 0.55f,
                            cx + (float) Math.cos(ang) * r * 0.92f, cy + (float) Math.sin(ang) * r * 0.92f, stroke * 1.2f, color, alpha);
                }
            }
            case MOON -> {
                // One heavy arc (stroke 2.6×) makes the crescent, and a faint diagonal line
                // crosses it.
                g.ring(cx, cy, r * 0.72f, stroke * 2.6f, Math.PI * 0.55d, Math.PI * 1.95d, color, alpha);
                g.line(cx + r * 0.20f, cy - r * 0.90f, cx - r * 0.60f, cy + r * 0.85f, stroke * 0.8f, color, alpha * 0.6f);
            }
            case FOX -> {
                // Six outline points (count 6) trace ears and muzzle; two eye discs sit at ±0.28r.
                TomeDraw.closedStroke(g, new float[]{cx - r * 0.85f, cx - r * 0.45f, cx, cx + r * 0.45f, cx + r * 0.85f, cx},
                        new float[]{cy - r * 0.85f, cy - r * 0.30f, cy - r * 0.35f, cy - r * 0.30f, cy - r * 0.85f, cy + r * 0.85f}, 6, stroke * 1.3f, color, alpha);
                g.disc(cx - r * 0.28f, cy - r * 0.05f, r * 0.10f, color, alpha);
                g.disc(cx + r * 0.28f, cy - r * 0.05f, r * 0.10f, color, alpha);
            }
            case CANDLE -> {
                // A body rectangle, then the flame triangle above it and a faint glow arc.
                g.rect(cx - r * 0.20f, cy - r * 0.05f, cx + r * 0.20f, cy + r * 0.85f, color, alpha * 0.85f);
                g.tri(cx - r * 0.24f, cy - r * 0.20f, color, alpha, cx + r * 0.24f, cy - r * 0.20f, color, alpha, cx, cy - r * 0.95f, color, alpha);
                g.ring(cx, cy - r * 0.45f, r * 0.55f, stroke * 0.6f, Math.PI * 1.1d, Math.PI * 1.9d, color, alpha * 0.4f);
            }
            case BLESS -> {
                g.line(cx - r * 0.30f, cy + r * 0.95f, cx - r * 0.30f, cy - r * 0.60f, stroke * 1.2f, color, alpha);
                g.tri(cx - r * 0.30f, cy - r * 0.45f, color, alpha, cx + r * 0.50f, cy - r * 0.25f, color, alpha, cx - r * 0.30f, cy + r * 0.05f, color, alpha);
                for (int i = 0; i < 5; i++) {
                    // Five rays spread across −π/2 ± 0.9 rad, for i − 2 from −2 to 2 in steps of
                    // 0.45. They fan from a point at (cx − 0.3r, cy − 0.62r), between 0.3r and
                    // 0.55r out.
                    double ang = -Math.PI / 2 + (i - 2) * 0.45d;
                    g.line(cx - r * 0.30f + (float) Math.cos(ang) * r * 0.30f, cy - r * 0.62f + (float) Math.sin(ang) * r * 0.30f,
                            cx - r * 0.30f + (float) Math.cos(ang) * r * 0.55f, cy - r * 0.62f + (float) Math.sin(ang) * r * 0.55f, stroke * 0.8f, color, alpha * 0.8f);
                }
            }
            case COURT -> {
                g.ring(cx, cy, r * 0.85f, stroke, 0.30d, Math.PI * 1.75d, color, alpha * 0.8f);
                // The arrowhead is anchored at the ring point for angle 1.75π, the same value
                // passed as the ring's second angle, so the two must change together.
                g.tri(cx + r * 0.85f * (float) Math.cos(Math.PI * 1.75d) + r * 0.25f, cy + r * 0.85f * (float) Math.sin(Math.PI * 1.75d),
                        color, alpha, cx + r * 0.85f * (float) Math.cos(Math.PI * 1.75d) - r * 0.10f, cy + r * 0.85f * (float) Math.sin(Math.PI * 1.75d) - r * 0.30f,
                        color, alpha, cx + r * 0.85f * (float) Math.cos(Math.PI * 1.75d) - r * 0.15f, cy + r * 0.85f * (float) Math.sin(Math.PI * 1.75d) + r * 0.20f, color, alpha);
                g.line(cx - r * 0.15f, cy + r * 0.55f, cx - r * 0.15f, cy - r * 0.50f, stroke * 1.2f, color, alpha);
                g.tri(cx - r * 0.15f, cy - r * 0.50f, color, alpha, cx + r * 0.42f, cy - r * 0.32f, color, alpha, cx - r * 0.15f, cy - r * 0.08f, color, alpha);
            }
            case RIDE -> {
                // Recursion with a smaller radius: at r = 10 the horseshoe is drawn at r = 7,
                // offset by 2 along y, and gets its own stroke of max(0.6, 0.91) = 0.91.
                glyph(g, Glyph.HORSESHOE, cx, cy + r * 0.20f, r * 0.70f, color, alpha);
                for (int i = 0; i < 3; i++) {
                    // Three small chevrons at x = cx − 0.45r, cx and cx + 0.45r sit above the
                    // shoe.
                    float mx = cx - r * 0.45f + i * r * 0.45f;
                    g.line(mx - r * 0.15f, cy - r * 0.62f, mx, cy - r * 0.85f, stroke, color, alpha * 0.8f);
                    g.line(mx, cy - r * 0.85f, mx + r * 0.15f, cy - r * 0.62f, stroke, color, alpha * 0.8f);
                }
            }
            case WINDMILL -> {
                for (int i = 0; i < 4; i++) {
                    // Four arms at π/4 + iπ/2. Each sail triangle spans from 0.3r along the arm to
                    // its tip and out to a point 0.5 rad further round, at 0.62r.
                    double ang = Math.PI / 4 + i * Math.PI / 2;
                    float tx = cx + (float) Math.cos(ang) * r * 0.85f, ty = cy + (float) Math.sin(ang) * r * 0.85f;
                    g.line(cx, cy, tx, ty, stroke * 1.1f, color, alpha);
                    double side = ang + 0.5d;
                    g.tri(cx + (float) Math.cos(ang) * r * 0.30f, cy + (float) Math.sin(ang) * r * 0.30f, color, alpha * 0.6f,
                            tx, ty, color, alpha * 0.6f, cx + (float) Math.cos(side) * r * 0.62f, cy + (float) Math.sin(side) * r * 0.62f, color, alpha * 0.6f);
                }
                g.disc(cx, cy, r * 0.14f, color, alpha);
            }
            case DUEL -> {
                // A diagonal slash with a ROSE drawn over it at 0.62 of the radius, so its stroke
                // is recomputed from the smaller r.
                g.line(cx - r * 0.85f, cy + r * 0.85f, cx + r * 0.85f, cy - r * 0.85f, stroke * 1.2f, color, alpha * 0.8f);
                glyph(g, Glyph.ROSE, cx, cy, r * 0.62f, color, alpha);
            }
            case HELM -> {
                // A half ring for the dome, two brim lines leaving a 0.5r gap, a small visor arc
                // and a faint outer arc.
                g.ring(cx, cy + r * 0.25f, r * 0.62f, stroke * 2.2f, Math.PI, 2 * Math.PI, color, alpha);
                g.line(cx - r * 0.95f, cy + r * 0.30f, cx - r * 0.25f, cy + r * 0.30f, stroke * 1.4f, color, alpha);
                g.line(cx + r * 0.25f, cy + r * 0.30f, cx + r * 0.95f, cy + r * 0.30f, stroke * 1.4f, color, alpha);
                g.ring(cx, cy + r * 0.30f, r * 0.25f, stroke, 0, Math.PI, color, alpha);
                g.ring(cx, cy + r * 0.25f, r * 0.95f, stroke * 0.6f, Math.PI * 1.15d, Math.PI * 1.85d, color, alpha * 0.5f);
            }
            case TRIAL -> {
                // A faint ring carries three filled diamonds 120° apart starting at angle −π/2,
                // the first at (cx, cy − 0.8r), plus an outlined diamond at the centre.
                g.circle(cx, cy, r * 0.80f, stroke * 0.7f, color, alpha * 0.5f);
                for (int i = 0; i < 3; i++) {
                    double ang = -Math.PI / 2 + i * Math.PI * 2 / 3;
                    g.diamond(cx + (float) Math.cos(ang) * r * 0.80f, cy + (float) Math.sin(ang) * r * 0.80f, r * 0.26f, color, alpha);
                }
                g.diamondOutline(cx, cy, r * 0.25f, 0, stroke, color, alpha * 0.7f);
            }
            case ROSE -> {
                for (int i = 0; i < 5; i++) {
                    // Five petal discs of radius 0.36r, each centred 0.36r from (cx, cy − 0.1r) at
                    // 72° steps from −π/2, overlap into one bloom.
                    double ang = i * 2 * Math.PI / 5 - Math.PI / 2;
                    g.disc(cx + (float) Math.cos(ang) * r * 0.36f, cy - r * 0.10f + (float) Math.sin(ang) * r * 0.36f, r * 0.36f, color, alpha * 0.85f);
                }
                // Half-alpha fill in 0x101014 over the bloom's centre, then the stem and a leaf.
                g.disc(cx, cy - r * 0.10f, r * 0.30f, 0x101014, alpha * 0.5f);
                g.line(cx, cy + r * 0.35f, cx, cy + r * 0.95f, stroke * 1.1f, color, alpha);
                g.tri(cx, cy + r * 0.62f, color, alpha, cx + r * 0.40f, cy + r * 0.45f, color, alpha, cx + r * 0.15f, cy + r * 0.78f, color, alpha);
            }
            case LANCE -> {
                // The shaft runs corner to corner, with a tip triangle at its upper end and a
                // vamplate triangle partway down.
                g.line(cx - r * 0.75f, cy + r * 0.90f, cx + r * 0.60f, cy - r * 0.75f, stroke * 1.3f, color, alpha);
                g.tri(cx + r * 0.60f, cy - r * 0.75f, color, alpha, cx + r * 0.95f, cy - r * 0.98f, color, alpha, cx + r * 0.75f, cy - r * 0.55f, color, alpha);
                g.tri(cx + r * 0.25f, cy - r * 0.35f, color, alpha * 0.85f, cx - r * 0.35f, cy - r * 0.55f, color, alpha * 0.85f, cx - r * 0.05f, cy + r * 0.00f, color, alpha * 0.85f);
            }
            case CURSE -> {
                g.circle(cx, cy, r * 0.82f, stroke, color, alpha * 0.8f);
                // Five spokes 72° apart run from the 0.82r ring inward to 0.35r, each with a
                // diamond at its outer end.
                for (int i = 0; i < 5; i++) {
                    double ang = -Math.PI / 2 + i * Math.PI * 2 / 5;
                    float px = cx + (float) Math.cos(ang) * r * 0.82f, py = cy + (float) Math.sin(ang) * r * 0.82f;
                    g.line(px, py, cx + (float) Math.cos(ang) * r * 0.35f, cy + (float) Math.sin(ang) * r * 0.35f, stroke, color, alpha * 0.7f);
                    g.diamond(px, py, r * 0.13f, color, alpha);
                }
                g.disc(cx, cy, r * 0.16f, color, alpha);
            }
            case FULL_MOON -> {
                // The moon disc sits toward +x, +y, with a faint dark speck and three trailing
                // lines toward −x, −y like METEOR's.
                g.disc(cx + r * 0.15f, cy + r * 0.15f, r * 0.55f, color, alpha);
                g.disc(cx + r * 0.32f, cy, r * 0.12f, 0x101014, alpha * 0.35f);
                for (int i = -1; i <= 1; i++) g.line(cx - r * 0.35f + i * r * 0.20f, cy - r * 0.35f - i * r * 0.20f,
                        cx - r * 0.90f + i * r * 0.20f, cy - r * 0.90f - i * r * 0.20f, stroke * 0.8f, color, alpha * 0.5f);
            }
            case VEIL -> {
                // Two concentric partial rings centred 0.45r along y, a base line across them and
                // a diamond above.
                g.ring(cx, cy + r * 0.45f, r * 0.85f, stroke * 1.6f, Math.PI, 2 * Math.PI, color, alpha);
                g.ring(cx, cy + r * 0.45f, r * 0.55f, stroke * 0.8f, Math.PI * 1.1d, Math.PI * 1.9d, color, alpha * 0.5f);
                g.line(cx - r * 0.95f, cy + r * 0.45f, cx + r * 0.95f, cy + r * 0.45f, stroke * 1.2f, color, alpha);
                g.diamond(cx, cy - r * 0.15f, r * 0.14f, color, alpha);
            }
            case STEP -> {
                g.ring(cx - r * 0.30f, cy + r * 0.10f, r * 0.50f, stroke * 1.8f, Math.PI * 0.6d, Math.PI * 1.9d, color, alpha * 0.6f);
                g.disc(cx + r * 0.55f, cy - r * 0.45f, r * 0.20f, color, alpha);
                for (int i = 0; i < 3; i++) {
                    // t is 0, 1/3 and 2/3, so the three dots step toward the target disc with
                    // alpha 0.4, about 0.53 and about 0.67.
                    float t = i / 3f;
                    g.disc(cx - r * 0.10f + t * r * 0.55f, cy - r * 0.05f - t * r * 0.35f, r * 0.06f, color, alpha * (0.4f + t * 0.4f));
                }
            }
            case MIRROR -> {
                // A heavy arc from 1.35π to 2.65π, passing through the 2π wrap, makes the mirror;
                // two lines meet at its face.
                g.ring(cx - r * 0.10f, cy, r * 0.70f, stroke * 2.2f, Math.PI * 1.35d, Math.PI * 2.65d, color, alpha);
                g.line(cx - r * 0.95f, cy - r * 0.40f, cx + r * 0.20f, cy, stroke, color, alpha * 0.6f);
                g.line(cx + r * 0.20f, cy, cx - r * 0.95f, cy + r * 0.40f, stroke, color, alpha * 0.9f);
            }
            case WHEEL -> {
                // Two arcs of equal radius, each spanning roughly 0.65π, leave gaps between them
                // around a hub disc.
                g.ring(cx, cy, r * 0.75f, stroke * 2f, 0.20d, Math.PI * 0.85d, color, alpha);
                g.ring(cx, cy, r * 0.75f, stroke * 2f, Math.PI + 0.20d, Math.PI * 1.85d, color, alpha);
                g.disc(cx, cy, r * 0.14f, color, alpha);
            }
            case SWAP -> {
                g.disc(cx - r * 0.60f, cy, r * 0.20f, color, alpha);
                g.disc(cx + r * 0.60f, cy, r * 0.20f, color, alpha);
                // Opposite arcs link the two discs, and the triangles at (+0.45r, −0.55r) and
                // (−0.45r, +0.55r) make arrowheads on opposite ends.
                g.ring(cx, cy, r * 0.60f, stroke, Math.PI * 1.15d, Math.PI * 1.85d, color, alpha * 0.8f);
                g.ring(cx, cy, r * 0.60f, stroke, Math.PI * 0.15d, Math.PI * 0.85d, color, alpha * 0.8f);
                g.tri(cx + r * 0.45f, cy - r * 0.55f, color, alpha, cx + r * 0.20f, cy - r * 0.72f, color, alpha, cx + r * 0.25f, cy - r * 0.40f, color, alpha);
                g.tri(cx - r * 0.45f, cy + r * 0.55f, color, alpha, cx - r * 0.20f, cy + r * 0.72f, color, alpha, cx - r * 0.25f, cy + r * 0.40f, color, alpha);
            }
            case BOW -> {
                // The bow arc is centred 0.35r to the +x side, so its 0.62π–1.38π span falls near
                // the string drawn at x = cx − 0.45r.
                g.ring(cx + r * 0.35f, cy, r * 0.85f, stroke * 1.6f, Math.PI * 0.62d, Math.PI * 1.38d, color, alpha);
                g.line(cx - r * 0.05f, cy - r * 0.78f, cx - r * 0.45f, cy, stroke * 0.6f, color, alpha * 0.8f);
                g.line(cx - r * 0.45f, cy, cx - r * 0.05f, cy + r * 0.78f, stroke * 0.6f, color, alpha * 0.8f);
                // The arrow shaft runs from the string's nock point to 0.9r, with a head triangle
                // at 0.95r.
                g.line(cx - r * 0.45f, cy, cx + r * 0.90f, cy, stroke, color, alpha);
                g.tri(cx + r * 0.95f, cy, color, alpha, cx + r * 0.70f, cy - r * 0.14f, color, alpha, cx + r * 0.70f, cy + r * 0.14f, color, alpha);
            }
            case ARROWS -> {
                for (int i = -2; i <= 2; i++) {
                    // Five shafts fan from (cx, cy + 0.85r) at −π/2 + i·0.32. Tips lie on an
                    // ellipse 0.95r wide and 1.4r tall around cy + 0.55r, so the middle tip
                    // reaches cy − 0.85r, and only the middle shaft gets full alpha.
                    double ang = -Math.PI / 2 + i * 0.32d;
                    float tx = cx + (float) Math.cos(ang) * r * 0.95f, ty = cy + r * 0.55f + (float) Math.sin(ang) * r * 1.4f;
                    g.line(cx, cy + r * 0.85f, tx, ty, stroke * 0.8f, color, alpha * (i == 0 ? 1f : 0.75f));
                    g.disc(tx, ty, r * 0.09f, color, alpha);
                }
            }
            case PARRY -> {
                // Two crossed blades of differing alpha meet at a four-pointed star at the centre.
                g.line(cx - r * 0.80f, cy + r * 0.80f, cx + r * 0.60f, cy - r * 0.60f, stroke * 1.5f, color, alpha);
                g.line(cx + r * 0.80f, cy + r * 0.80f, cx - r * 0.60f, cy - r * 0.60f, stroke * 1.5f, color, alpha * 0.8f);
                g.star(cx, cy, 4, r * 0.40f, r * 0.08f, 0, color, alpha);
            }
            case DASH -> {
                g.line(cx - r * 0.90f, cy + r * 0.25f, cx + r * 0.90f, cy - r * 0.25f, stroke * 1.8f, color, alpha);
                // Three speed lines, each 0.17r further along y, trail the main streak at half
                // alpha.
                for (int i = 0; i < 3; i++) g.line(cx - r * 0.90f, cy + r * 0.55f + i * r * 0.17f - r * 0.25f,
                        cx - r * 0.20f + i * r * 0.15f, cy + r * 0.55f + i * r * 0.17f - r * 0.25f - r * 0.20f, stroke * 0.6f, color, alpha * 0.5f);
            }
            case ZIGZAG -> {
                // Four points make three segments, and discs mark the last three points only.
                float[] px = {cx - r * 0.85f, cx - r * 0.30f, cx + r * 0.25f, cx + r * 0.80f};
                float[] py = {cy + r * 0.50f, cy - r * 0.30f, cy + r * 0.40f, cy - r * 0.50f};
                for (int i = 0; i < 3; i++) g.line(px[i], py[i], px[i + 1], py[i + 1], stroke * 1.2f, color, alpha);
                for (int i = 1; i < 4; i++) g.disc(px[i], py[i], r * 0.10f, color, alpha);
            }
            case VAULT -> {
                // A base block, a faint arc for the jump path and a body disc, with three lines
                // fanning from the disc to x offsets of −0.45r, 0 and +0.45r at the bottom.
                g.rect(cx - r * 0.75f, cy + r * 0.55f, cx - r * 0.15f, cy + r * 0.80f, color, alpha);
                g.ring(cx + r * 0.10f, cy + r * 0.55f, r * 0.65f, stroke * 1.1f, Math.PI * 1.05d, Math.PI * 1.95d, color, alpha * 0.8f);
                g.disc(cx + r * 0.10f, cy - r * 0.10f, r * 0.13f, color, alpha);
                for (int i = -1; i <= 1; i++) g.line(cx + r * 0.10f, cy - r * 0.10f,
                        cx + r * 0.10f + i * r * 0.45f, cy + r * 0.75f, stroke * 0.6f, color, alpha * 0.6f);
            }
            case SNIPE -> {
                g.circle(cx, cy, r * 0.62f, stroke, color, alpha);
                // The crosshair arms stop 0.3r short of centre, leaving a gap around the dot.
                g.line(cx - r * 0.95f, cy, cx - r * 0.30f, cy, stroke, color, alpha);
                g.line(cx + r * 0.30f, cy, cx + r * 0.95f, cy, stroke, color, alpha);
                g.line(cx, cy - r * 0.95f, cx, cy - r * 0.30f, stroke, color, alpha);
                g.line(cx, cy + r * 0.30f, cx, cy + r * 0.95f, stroke, color, alpha);
                g.disc(cx, cy, r * 0.10f, color, alpha);
            }
            case EYE -> {
                // Two arcs of radius 0.95r, centred 0.55r above and below, form the eye's lids; a
                // dark pupil sits over the iris disc.
                g.ring(cx, cy + r * 0.55f, r * 0.95f, stroke * 1.2f, Math.PI * 1.22d, Math.PI * 1.78d, color, alpha);
                g.ring(cx, cy - r * 0.55f, r * 0.95f, stroke * 1.2f, Math.PI * 0.22d, Math.PI * 0.78d, color, alpha);
                g.disc(cx, cy, r * 0.26f, color, alpha);
                g.disc(cx, cy, r * 0.10f, 0x101014, alpha * 0.7f);
            }
            case SHIELD -> {
                // Five outline points (count 5): a flat top, straight sides and a pointed base,
                // then a faint cross.
                TomeDraw.closedStroke(g, new float[]{cx - r * 0.70f, cx + r * 0.70f, cx + r * 0.70f, cx, cx - r * 0.70f},
                        new float[]{cy - r * 0.80f, cy - r * 0.80f, cy + r * 0.10f, cy + r * 0.90f, cy + r * 0.10f}, 5, stroke * 1.4f, color, alpha);
                g.line(cx, cy - r * 0.70f, cx, cy + r * 0.75f, stroke, color, alpha * 0.6f);
                g.line(cx - r * 0.60f, cy - r * 0.15f, cx + r * 0.60f, cy - r * 0.15f, stroke, color, alpha * 0.6f);
            }
            case SWEEP -> {
                g.ring(cx, cy, r * 0.75f, stroke * 1.4f, 0.40d, Math.PI * 1.85d, color, alpha);
                // The arrowhead is anchored at the ring point for angle 0.40, the sweep arc's
                // first angle, so both must change together.
                g.tri(cx + r * 0.75f * (float) Math.cos(0.40d) + r * 0.20f, cy + r * 0.75f * (float) Math.sin(0.40d) - r * 0.10f,
                        color, alpha, cx + r * 0.75f * (float) Math.cos(0.40d) - r * 0.20f, cy + r * 0.75f * (float) Math.sin(0.40d) - r * 0.15f,
                        color, alpha, cx + r * 0.75f * (float) Math.cos(0.40d), cy + r * 0.75f * (float) Math.sin(0.40d) + r * 0.25f, color, alpha);
                g.line(cx - r * 0.35f, cy + r * 0.35f, cx + r * 0.35f, cy - r * 0.35f, stroke * 1.3f, color, alpha);
            }
            case HOOK -> {
                g.line(cx - r * 0.85f, cy + r * 0.85f, cx + r * 0.25f, cy - r * 0.25f, stroke * 0.7f, color, alpha * 0.7f);
                // A thin shaft runs up to the hook, whose curl is an arc from 0.9π to 2.3π,
                // passing through 2π, capped with a barb triangle.
                g.ring(cx + r * 0.45f, cy - r * 0.25f, r * 0.32f, stroke * 1.6f, Math.PI * 0.9d, Math.PI * 2.3d, color, alpha);
                g.tri(cx + r * 0.10f, cy - r * 0.15f, color, alpha, cx + r * 0.25f, cy - r * 0.55f, color, alpha, cx + r * 0.00f, cy - r * 0.40f, color, alpha);
            }
            case ROAR -> {
                g.line(cx, cy + r * 0.90f, cx, cy - r * 0.60f, stroke * 1.4f, color, alpha);
                g.tri(cx - r * 0.20f, cy - r * 0.55f, color, alpha, cx + r * 0.20f, cy - r * 0.55f, color, alpha, cx, cy - r * 0.95f, color, alpha);
                // Each side gets two arcs, at radius 0.55r and 0.85r, around angle 0 and around π,
                // so the sound waves mirror on both sides of the central horn.
                g.ring(cx, cy - r * 0.20f, r * 0.55f, stroke * 0.8f, -0.6d, 0.6d, color, alpha * 0.8f);
                g.ring(cx, cy - r * 0.20f, r * 0.85f, stroke * 0.7f, -0.5d, 0.5d, color, alpha * 0.5f);
                g.ring(cx, cy - r * 0.20f, r * 0.55f, stroke * 0.8f, Math.PI - 0.6d, Math.PI + 0.6d, color, alpha * 0.8f);
                g.ring(cx, cy - r * 0.20f, r * 0.85f, stroke * 0.7f, Math.PI - 0.5d, Math.PI + 0.5d, color, alpha * 0.5f);
            }
        }
    }
}
