/*
 * Describes a tome destination as an immutable record: page kind, entry id, index and codex
 * category. Static factories fill in the fields that a kind does not use with blank ids, index 0
 * and usually the WEAPON category. The Tab enum maps each tab to its landing route, and tab() maps
 * any route back to its tab. chapter() reads the ink chapter off that tab. Both switches are
 * exhaustive expressions, so adding a Kind or a CodexCategory forces them to be updated.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.codex.CodexCategory;

/**
 * Where the tome is pointed: a page kind plus its entry id, index and category.
 */
record Route(Kind kind, String entryId, int index, CodexCategory category) {

    /** The tome's tabs, each with its ink chapter and label key. */
    enum Tab {
        /**
         * The four tabs HOME, WEAPON, EQUIPMENT and ITEM share the ARCHIVE ink; each remaining tab
         * has its own chapter.
         */
        HOME(TomeInk.Chapter.ARCHIVE, "codex.fantasyweapons.tome.tab.home"),
        WEAPON(TomeInk.Chapter.ARCHIVE, "codex.fantasyweapons.category.weapon.label"),
        EQUIPMENT(TomeInk.Chapter.ARCHIVE, "codex.fantasyweapons.category.equipment.label"),
        ITEM(TomeInk.Chapter.ARCHIVE, "codex.fantasyweapons.category.item.label"),
        LEGENDS(TomeInk.Chapter.LEGEND, "codex.fantasyweapons.tome.tab.legends"),
        CONCEPT(TomeInk.Chapter.CONCEPT, "codex.fantasyweapons.tome.tab.concept"),
        APPEARANCE(TomeInk.Chapter.APPEARANCE, "codex.fantasyweapons.tome.tab.appearance"),
        TITLES(TomeInk.Chapter.TITLE, "codex.fantasyweapons.tome.tab.titles"),
        MALL(TomeInk.Chapter.MALL, "codex.fantasyweapons.tome.tab.mall");

        final TomeInk.Chapter chapter;
        final String labelKey;

        Tab(TomeInk.Chapter chapter, String labelKey) {
            this.chapter = chapter;
            this.labelKey = labelKey;
        }

        /**
         * The landing route each tab opens. Appearance opens with a blank relic id and Legends
         * opens at index 0.
         */
        Route route() {
            return switch (this) {
                case HOME -> Route.home();
                case WEAPON -> Route.shelf(CodexCategory.WEAPON);
                case EQUIPMENT -> Route.shelf(CodexCategory.EQUIPMENT);
                case ITEM -> Route.shelf(CodexCategory.ITEM);
                case CONCEPT -> Route.conceptShelf();
                case APPEARANCE -> Route.appearance("");
                case TITLES -> Route.titles();
                case LEGENDS -> Route.legends(0);
                case MALL -> Route.mall();
            };
        }
    }

    enum Kind {
        HOME, GODFORM, RULES, MOUNTS, SHELF, ENTRY, CONCEPT_SHELF, CONCEPT, INSCRIPTION,
        APPEARANCE, REFORGE, TITLES, LEGENDS, LEGEND, MALL
    }

    static Route home() {
        // The category here only fills the field; tab() ignores it for every kind except SHELF and
        // ENTRY.
        return new Route(Kind.HOME, "", 0, CodexCategory.WEAPON);
    }

    static Route godform() {
        return new Route(Kind.GODFORM, "", 0, CodexCategory.EQUIPMENT);
    }

    static Route rules() {
        return new Route(Kind.RULES, "", 0, CodexCategory.WEAPON);
    }

    static Route mounts() {
        return new Route(Kind.MOUNTS, "", 0, CodexCategory.WEAPON);
    }

    static Route shelf(CodexCategory category) {
        return new Route(Kind.SHELF, "", 0, category);
    }

    static Route entry(String entryId, CodexCategory category, int index) {
        return new Route(Kind.ENTRY, entryId, index, category);
    }

    static Route conceptShelf() {
        return new Route(Kind.CONCEPT_SHELF, "", 0, CodexCategory.WEAPON);
    }

    static Route concept(String conceptId) {
        return new Route(Kind.CONCEPT, conceptId, 0, CodexCategory.WEAPON);
    }

    static Route inscription() {
        // Fixed to one entry id. This factory and lexicon() differ only in index, 0 here and 1
        // there.
        return new Route(Kind.INSCRIPTION, "fantasyweapons:sorach_throat", 0, CodexCategory.WEAPON);
    }

    static Route lexicon() {
        return new Route(Kind.INSCRIPTION, "fantasyweapons:sorach_throat", 1, CodexCategory.WEAPON);
    }

    static Route appearance(String relicId) {
        return new Route(Kind.APPEARANCE, relicId, 0, CodexCategory.WEAPON);
    }

    static Route reforge(String relicId) {
        return new Route(Kind.REFORGE, relicId, 0, CodexCategory.WEAPON);
    }

    static Route titles() {
        return new Route(Kind.TITLES, "", 0, CodexCategory.WEAPON);
    }

    static Route legends(int index) {
        return new Route(Kind.LEGENDS, "", index, CodexCategory.WEAPON);
    }

    /**
     * The craft name is stored in the entryId field.
     */
    static Route legend(String craftName, int index) {
        return new Route(Kind.LEGEND, craftName, index, CodexCategory.WEAPON);
    }

    static Route mall() {
        return new Route(Kind.MALL, "", 0, CodexCategory.WEAPON);
    }

    /** The mall's shades page (index 1). */
    static Route mallShades() {
        return new Route(Kind.MALL, "", 1, CodexCategory.WEAPON);
    }

    /** The tab this route belongs to. */
    Tab tab() {
        // Every HOME-tab kind (home, godform, rules, mounts) highlights HOME, whatever its
        // category. For SHELF and ENTRY the category picks the tab, so Route.entry(id, ITEM, 3)
        // belongs to ITEM.
        return switch (kind) {
            case HOME, GODFORM, RULES, MOUNTS -> Tab.HOME;
            case SHELF, ENTRY -> switch (category) {
                case WEAPON -> Tab.WEAPON;
                case EQUIPMENT -> Tab.EQUIPMENT;
                case ITEM -> Tab.ITEM;
            };
            case CONCEPT_SHELF, CONCEPT, INSCRIPTION -> Tab.CONCEPT;
            case APPEARANCE, REFORGE -> Tab.APPEARANCE;
            case TITLES -> Tab.TITLES;
            case LEGENDS, LEGEND -> Tab.LEGENDS;
            case MALL -> Tab.MALL;
        };
    }

    /** Which chapter tab's ink this page writes in. */
    TomeInk.Chapter chapter() {
        // Derived through the tab, so Route.entry(id, ITEM, 0) writes in ARCHIVE ink and
        // Route.legend(name, 2) writes in LEGEND ink.
        return tab().chapter;
    }
}
