/*
 * Labels damage dealt to a training target with a Resolved pair of a stable id and a display
 * Component. resolve tries sources in a fixed order and stops at the first hit: the label
 * TrainingDamageContext holds for this player, a source id marked on the damage's two entities, a
 * marked LightningBolt near the target for one damage type, the damage type itself, a
 * fantasyweapons projectile type, the fantasyweapons item in the player's stack, and a generic
 * key. Source ids pass through known, which tries KNOWN, then dragonTongue, then shows the raw id
 * as literal text.
 */
package com.example.mymod.kingarmor.boss.training;

import com.example.mymod.dragontongue.DragonSentence;
import com.example.mymod.dragontongue.DragonVerse;

import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Resolves display labels for damage dealt in training. */
public final class TrainingDamageNames {
    // Known source ids mapped to their translation keys.
    private static final Map<String, String> KNOWN = Map.ofEntries(
            Map.entry("skill.baoshi.requital", "training.damage.baoshi.requital"),
            Map.entry("guanlan.slash.1", "training.damage.guanlan.slash.1"),
            Map.entry("guanlan.slash.2", "training.damage.guanlan.slash.2"),
            Map.entry("guanlan.slash.3", "training.damage.guanlan.slash.3"),
            Map.entry("guanlan.counter", "training.damage.guanlan.counter"),
            Map.entry("guanlan.heaven", "training.damage.guanlan.heaven"),
            Map.entry("skill.kersain.causality", "training.damage.kersain.causality"),
            Map.entry("victory.sweep", "training.damage.victory.sweep"),
            Map.entry("victory.holy_wave", "training.damage.victory.holy_wave"),
            Map.entry("victory.ultimate", "training.damage.victory.ultimate"),
            Map.entry("victory.ultimate.physical", "training.damage.victory.ultimate.physical"),
            Map.entry("victory.ultimate.magic", "training.damage.victory.ultimate.magic"),
            Map.entry("victory.scar", "training.damage.victory.scar"),
            Map.entry("celestial_rift.combo.1", "training.damage.celestial_rift.combo.1"),
            Map.entry("celestial_rift.combo.2", "training.damage.celestial_rift.combo.2"),
            Map.entry("celestial_rift.combo.3", "training.damage.celestial_rift.combo.3"),
            Map.entry("celestial_rift.combo.4", "training.damage.celestial_rift.combo.4"),
            Map.entry("celestial_rift.dimensional", "training.damage.celestial_rift.dimensional"),
            Map.entry("celestial_rift.dimensional.physical", "training.damage.celestial_rift.dimensional.physical"),
            Map.entry("celestial_rift.dimensional.magic", "training.damage.celestial_rift.dimensional.magic"),
            Map.entry("celestial_rift.dimensional.burst", "training.damage.celestial_rift.dimensional.burst"),
            Map.entry("celestial_rift.shadow", "training.damage.celestial_rift.shadow"),
            Map.entry("rebirth.strike.1", "training.damage.rebirth.strike.1"),
            Map.entry("rebirth.strike.2", "training.damage.rebirth.strike.2"),
            Map.entry("rebirth.strike.3", "training.damage.rebirth.strike.3"),
            Map.entry("rebirth.strike.4", "training.damage.rebirth.strike.4"),
            Map.entry("rebirth.cast", "training.damage.rebirth.cast"),
            Map.entry("rebirth.rain", "training.damage.rebirth.rain"),
            Map.entry("rebirth.rain.arc", "training.damage.rebirth.rain.arc"),
            Map.entry("rebirth.return", "training.damage.rebirth.return"),
            Map.entry("judgment.strike.1", "training.damage.judgment.strike.1"),
            Map.entry("judgment.strike.2", "training.damage.judgment.strike.2"),
            Map.entry("judgment.strike.3", "training.damage.judgment.strike.3"),
            Map.entry("judgment.strike.4", "training.damage.judgment.strike.4"),
            Map.entry("judgment.verdict.bolt", "training.damage.judgment.verdict.bolt"),
            Map.entry("judgment.storm", "training.damage.judgment.storm"),
            Map.entry("judgment.storm.plant", "training.damage.judgment.storm.plant"),
            Map.entry("judgment.storm.wind", "training.damage.judgment.storm.wind"),
            Map.entry("judgment.storm.bolt", "training.damage.judgment.storm.bolt"),
            Map.entry("judgment.storm.close", "training.damage.judgment.storm.close"),
            Map.entry("judgment.charge.spin", "training.damage.judgment.charge.spin"),
            Map.entry("execution", "training.damage.execution"),
            Map.entry("ying_jie.combo.1", "training.damage.ying_jie.combo.1"),
            Map.entry("ying_jie.combo.2", "training.damage.ying_jie.combo.2"),
            Map.entry("ying_jie.combo.3", "training.damage.ying_jie.combo.3"),
            Map.entry("ying_jie.combo.4", "training.damage.ying_jie.combo.4"),
            Map.entry("ying_jie.falling_star", "training.damage.ying_jie.falling_star"),
            Map.entry("ying_jie.bing_jie", "training.damage.ying_jie.bing_jie"),
            Map.entry("ying_jie.xuandu", "training.damage.ying_jie.xuandu"),
            Map.entry("ying_jie.xuandu.impact", "training.damage.ying_jie.xuandu.impact"),
            Map.entry("ying_jie.daluo", "training.damage.ying_jie.daluo"),
            Map.entry("ying_jie.daluo.traverse", "training.damage.ying_jie.daluo.traverse"),
            Map.entry("ying_jie.daluo.arrival", "training.damage.ying_jie.daluo.arrival"),
            Map.entry("ying_jie.daluo.direct", "training.damage.ying_jie.daluo.direct"),
            Map.entry("ying_jie.daluo.rain", "training.damage.ying_jie.daluo.rain"),
            Map.entry("ying_jie.daluo.tribulation", "training.damage.ying_jie.daluo.tribulation"),
            Map.entry("ying_jie.daluo.return", "training.damage.ying_jie.daluo.return"),
            Map.entry("golden_rush.hymn", "training.damage.golden_rush.hymn"),
            Map.entry("golden_rush.dash", "training.damage.golden_rush.dash"),
            Map.entry("golden_rush.dash.physical", "training.damage.golden_rush.dash.physical"),
            Map.entry("golden_rush.dash.brand", "training.damage.golden_rush.dash.brand"),
            Map.entry("golden_rush.pursuit", "training.damage.golden_rush.pursuit"),
            Map.entry("celestial_downfall.obliteration", "training.damage.celestial_downfall.obliteration"),
            Map.entry("celestial_downfall.obliteration.physical", "training.damage.celestial_downfall.obliteration.physical"),
            Map.entry("celestial_downfall.obliteration.true", "training.damage.celestial_downfall.obliteration.true"),
            Map.entry("ochokochi.war_stomp", "training.damage.ochokochi.war_stomp"),
            Map.entry("ochokochi.shockwave", "training.damage.ochokochi.shockwave"),
            Map.entry("superlight.light_arrow", "training.damage.superlight.light_arrow"),
            Map.entry("superlight.chain", "training.damage.superlight.chain"),
            Map.entry("superlight.teleport_impact", "training.damage.superlight.teleport_impact"),
            Map.entry("thunder_trident.impact", "training.damage.thunder_trident.impact"),
            Map.entry("thunder_trident.impact.wave", "training.damage.thunder_trident.impact.wave"),
            Map.entry("thunder_trident.impact.direct", "training.damage.thunder_trident.impact.direct"),
            Map.entry("thunder_trident.explosion", "training.damage.thunder_trident.explosion"),
            Map.entry("thunder_trident.lightning", "training.damage.thunder_trident.lightning"),
            Map.entry("tianshu.l1", "training.damage.tianshu.l1"),
            Map.entry("tianshu.l2", "training.damage.tianshu.l2"),
            Map.entry("tianshu.r", "training.damage.tianshu.r"),
            Map.entry("tianshu.r1", "training.damage.tianshu.r1"),
            Map.entry("tianshu.r2", "training.damage.tianshu.r2"),
            Map.entry("tianshu.r3", "training.damage.tianshu.r3"),
            Map.entry("tianshu.r4", "training.damage.tianshu.r4"),
            Map.entry("tianshu.guardian", "training.damage.tianshu.guardian"),
            Map.entry("tianshu.guardian.physical", "training.damage.tianshu.guardian.physical"),
            Map.entry("tianshu.guardian.magic", "training.damage.tianshu.guardian.magic"),
            Map.entry("tianshu.formation", "training.damage.tianshu.formation"),
            Map.entry("tianshu.formation.physical", "training.damage.tianshu.formation.physical"),
            Map.entry("tianshu.formation.magic", "training.damage.tianshu.formation.magic"),
            Map.entry("tianshu.formation.resonance", "training.damage.tianshu.formation.resonance"),
            Map.entry("tianshu.execution", "training.damage.tianshu.execution"),
            Map.entry("tianshu.exorcising_formation", "training.damage.tianshu.exorcising_formation"),
            Map.entry("siegebreaker.l1", "training.damage.siegebreaker.l1"),
            Map.entry("siegebreaker.l2", "training.damage.siegebreaker.l2"),
            Map.entry("siegebreaker.l3", "training.damage.siegebreaker.l3"),
            Map.entry("siegebreaker.slam", "training.damage.siegebreaker.slam"),
            Map.entry("siegebreaker.quake", "training.damage.siegebreaker.quake"),
            Map.entry("glaive.g1", "training.damage.glaive.g1"), Map.entry("glaive.g2", "training.damage.glaive.g2"),
            Map.entry("glaive.lift", "training.damage.glaive.lift"),
            Map.entry("glaive.thrust", "training.damage.glaive.thrust"),
            Map.entry("glaive.shake", "training.damage.glaive.shake"),
            Map.entry("piano.thrust", "training.damage.piano.thrust"),
            Map.entry("piano.backhand", "training.damage.piano.backhand"),
            Map.entry("piano.rising", "training.damage.piano.rising"),
            Map.entry("piano.triple", "training.damage.piano.triple"),
            Map.entry("piano.cadence", "training.damage.piano.cadence"),
            Map.entry("piano.quarter", "training.damage.piano.quarter"),
            Map.entry("piano.eighths", "training.damage.piano.eighths"),
            Map.entry("piano.whole", "training.damage.piano.whole"),
            Map.entry("piano.wave", "training.damage.piano.wave"),
            Map.entry("glaive.soar", "training.damage.glaive.soar"),
            Map.entry("glaive.a1", "training.damage.glaive.a1"),
            Map.entry("glaive.a2", "training.damage.glaive.a2"),
            Map.entry("glaive.a3", "training.damage.glaive.a3"),
            Map.entry("glaive.a4", "training.damage.glaive.a4"),
            Map.entry("glaive.a5", "training.damage.glaive.a5"),
            Map.entry("glaive.a6", "training.damage.glaive.a6"),
            Map.entry("glaive.a7", "training.damage.glaive.a7"),
            Map.entry("glaive.edge", "training.damage.glaive.edge"),
            Map.entry("glaive.hang_strike", "training.damage.glaive.hang_strike"),
            Map.entry("glaive.fall", "training.damage.glaive.fall"),
            Map.entry("glaive.recall", "training.damage.glaive.recall"),
            Map.entry("glaive.hang_drop", "training.damage.glaive.hang_drop"),
            Map.entry("glaive.dash", "training.damage.glaive.dash"),
            Map.entry("lance.swing", "training.damage.lance.swing"),
            Map.entry("lance.swing.flick", "training.damage.lance.swing.flick"),
            Map.entry("lance.swing.return", "training.damage.lance.swing.return"),
            Map.entry("lance.swing.twirl", "training.damage.lance.swing.twirl"),
            Map.entry("lance.swing.thrust", "training.damage.lance.swing.thrust"),
            Map.entry("lance.swing.grand_spin", "training.damage.lance.swing.grand_spin"),
            Map.entry("lance.swing.plant", "training.damage.lance.swing.plant"),
            Map.entry("lance.ride", "training.damage.lance.ride"),
            Map.entry("lance.ride.sweep", "training.damage.lance.ride.sweep"),
            Map.entry("lance.ride.slam", "training.damage.lance.ride.slam"),
            Map.entry("lance.ride.kick", "training.damage.lance.ride.kick"),
            Map.entry("lance.garden", "training.damage.lance.garden"),
            Map.entry("lance.court", "training.damage.lance.court"),
            Map.entry("lance.court.wave", "training.damage.lance.court.wave"),
            Map.entry("lance.court.finale", "training.damage.lance.court.finale"),
            Map.entry("lance.court.plant", "training.damage.lance.court.plant")
    );

    private TrainingDamageNames() {}

    /**
     * Earlier checks win: while a TrainingDamageContext label is active for this player, even a
     * projectile hit resolves to that label, so with "glaive.dash" pushed the result is
     * known("glaive.dash"). source and player must be non-null because both are dereferenced up
     * front; target may be null and is only passed to markedNearbyLightning, which handles that
     * case.
     */
    public static Resolved resolve(DamageSource source, ServerPlayer player, LivingEntity target) {
        String context = TrainingDamageContext.current(player.m_20148_());
        // A blank label counts as none, which matches the empty string current returns when no
        // label matches.
        if (!context.isBlank()) return known(context);
        // markedEntitySource returns an empty string for null, so neither entity needs a null
        // check here; the direct entity's mark is read first, so a marked direct entity outranks a
        // mark on the entity from m_7639_.
        Entity direct = source.m_7640_();
        String propagated = TrainingDamageContext.markedEntitySource(direct);
        if (propagated.isBlank()) propagated = TrainingDamageContext.markedEntitySource(source.m_7639_());
        if (!propagated.isBlank()) return known(propagated);
        // type is null when the optional from m_203543_ is empty; then both type-based branches
        // below are skipped.
        ResourceLocation type = source.m_269150_().m_203543_().map(ResourceKey::m_135782_).orElse(null);
        // If no marked bolt is found, control falls through, so this damage can still resolve by
        // its type in the next branch when that condition holds.
        if (type != null && type.equals(DamageTypes.f_268450_.m_135782_())) {
            // Lightning damage has no marked source entity, so look for a marked bolt near the target.
            String lightning = markedNearbyLightning(target);
            if (!lightning.isBlank()) return known(lightning);
        }
        // && binds tighter than ||, so the branch runs for any fantasyweapons type, or for any
        // other type when both entities are null. Example: fantasyweapons:foo gives id
        // damage_type.fantasyweapons.foo and key training.damage_type.foo; minecraft:fall with no
        // entities gives damage_type.minecraft.fall and training.damage_type.minecraft.fall. Any
        // namespace other than fantasyweapons takes the minecraft key prefix, so othermod:x yields
        // key training.damage_type.minecraft.x while its id keeps othermod.
        if (type != null && (type.m_135827_().equals("fantasyweapons")
                || source.m_7639_() == null && source.m_7640_() == null)) {
            String id = "damage_type." + type.m_135827_() + "." + type.m_135815_();
            String key = type.m_135827_().equals("fantasyweapons")
                    ? "training.damage_type." + type.m_135815_()
                    : "training.damage_type.minecraft." + type.m_135815_();
            return new Resolved(id, Component.m_237115_(key));
        }
        // Only projectiles whose entity type is registered under fantasyweapons get their own
        // label. For example, type fantasyweapons:spear gives id projectile.spear and key
        // training.projectile.spear; other projectiles fall through to the item check.
        if (direct instanceof Projectile) {
            // A null key means the type is not in the registry, and that case falls through as
            // well.
            ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(direct.m_6095_());
            if (entityId != null && entityId.m_135827_().equals("fantasyweapons")) {
                String id = "projectile." + entityId.m_135815_();
                return new Resolved(id, Component.m_237115_("training.projectile." + entityId.m_135815_()));
            }
        }
        // The label here is the stack's own m_41786_ name rather than a translation key, so it
        // follows whatever that stack reports; the id is item.<path>, for example item.spear for
        // fantasyweapons:spear.
        ItemStack stack = player.m_21205_();
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (itemId != null && itemId.m_135827_().equals("fantasyweapons")) {
            return new Resolved("item." + itemId.m_135815_(), stack.m_41786_());
        }
        // Reached when no rule matched, including non-fantasyweapons damage types that carry an
        // entity.
        return new Resolved("generic", Component.m_237115_("training.damage.generic"));
    }

    /**
     * Returns the first marked bolt in the order m_45976_ lists them, so when several marked bolts
     * fall in the search box only one label is reported. Unmarked bolts are skipped, and an empty
     * string means none was found or target is null.
     */
    private static String markedNearbyLightning(LivingEntity target) {
        if (target == null) return "";
        for (LightningBolt bolt : target.m_9236_().m_45976_(
                LightningBolt.class,
                target.m_20191_().m_82400_(4.0))) {
            String source = TrainingDamageContext.markedEntitySource(bolt);
            if (!source.isBlank()) return source;
        }
        return "";
    }

    /**
     * The id in the result is always sourceId unchanged; only the display name varies. A KNOWN
     * entry gives a translation, otherwise dragonTongue is tried. An id that neither recognizes,
     * such as "custom.x", is shown as literal text, so new skill ids still display without a KNOWN
     * entry.
     */
    public static Resolved known(String sourceId) {
        String key = KNOWN.get(sourceId);
        if (key != null) return new Resolved(sourceId, Component.m_237115_(key));
        Component dragon = dragonTongue(sourceId);
        return new Resolved(sourceId, dragon != null ? dragon : Component.m_237113_(sourceId));
    }

    /**
     * Returns null for ids without the dragon_tongue. prefix or with no match, which known treats
     * as a signal to show the raw id. Example: dragon_tongue.order.x yields
     * training.damage.dragon_tongue.order with the codex key
     * codex.fantasyweapons.dragon_tongue.lex.order.x.name as its argument.
     */
    static Component dragonTongue(String sourceId) {
        if (!sourceId.startsWith("dragon_tongue.")) return null;
        String body = sourceId.substring("dragon_tongue.".length());
        // order. ids name a codex entry rather than an enum constant, so that entry's name key is
        // nested as the argument.
        if (body.startsWith("order.")) {
            String order = body.substring("order.".length());
            return Component.m_237110_("training.damage.dragon_tongue.order",
                    Component.m_237115_("codex.fantasyweapons.dragon_tongue.lex.order." + order + ".name"));
        }
        // These two bodies have fixed keys and are matched before the enum lookups, so they need
        // no matching constants.
        if (body.equals("sealed_fire") || body.equals("red_nails")) {
            return Component.m_237115_("training.damage.dragon_tongue." + body);
        }
        // Locale.ROOT keeps the upper-casing independent of locale, so the body matches enum
        // constant names; for example "some_verse" becomes "SOME_VERSE". DragonVerse is searched
        // before DragonSentence, so a name present in both resolves as a verse.
        String id = body.toUpperCase(Locale.ROOT);
        for (DragonVerse verse : DragonVerse.values()) {
            // Both lookups pass the same two arguments to the "said" key: the written form, then
            // the two spoken parts joined with ", ".
            if (verse.name().equals(id)) return Component.m_237110_("training.damage.dragon_tongue.said",
                    verse.written, verse.object.spoken() + ", " + verse.closer.spoken());
        }
        for (DragonSentence sentence : DragonSentence.values()) {
            // For a sentence, the written form is built from its object and command through
            // DragonSentence.written.
            if (sentence.name().equals(id)) return Component.m_237110_("training.damage.dragon_tongue.said",
                    DragonSentence.written(sentence.object, sentence.command),
                    sentence.object.spoken() + ", " + sentence.command.spoken());
        }
        // Null here makes known fall back to the raw sourceId as literal text.
        return null;
    }

    /**
     * id is the machine-readable label, and name is the text shown.
     */
    public record Resolved(String id, Component name) {}
}
