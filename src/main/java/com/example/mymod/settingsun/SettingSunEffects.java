/*
 * Keeps two additive attribute modifiers on players in step with the head-slot item and scales
 * damage for wearers under certain effects. The tick handler works on one player tick in ten, in
 * the END phase, and skips levels whose f_46443_ flag is set. It then chooses a target amount for
 * each modifier, and keep adds, replaces or removes the modifier to match. The fixed ARMOR and
 * TOUGHNESS ids are the state shared across ticks: they let keep find the modifier it added
 * earlier. The hurt handler runs at low priority and multiplies one or two halvings into a single
 * scale call.
 */
package com.example.mymod.settingsun;

import com.example.mymod.combat.DamageMitigation;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.TrueDamageService;

import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class SettingSunEffects {

    /**
     * These ids must stay fixed, because keep finds its earlier modifier by id; new ids would
     * leave the old modifiers stuck on players who already had them.
     */
    private static final UUID ARMOR = UUID.fromString("3c6d0a51-1f2e-4b9a-9a3e-6e1d5b2f8c11");
    private static final UUID TOUGHNESS = UUID.fromString("8a2f4d93-7c1b-4e60-b2d5-0f9c3a7e4d22");

    /** Armor and toughness granted by the helmet by day and by night. */
    public static final double DAY_ARMOR = 8.0;
    public static final double DAY_TOUGHNESS = 2.0;
    public static final double NIGHT_ARMOR = 2.0;
    public static final double NIGHT_TOUGHNESS = 10.0;

    private SettingSunEffects() {
    }

    /**
     * SettingSunItem's tooltip calls this too, so the highlighted tooltip line and the applied
     * modifiers use the same test.
     */
    public static boolean day(Level level) {
        return level.m_46461_();
    }

    static boolean wearing(LivingEntity living) {
        // Only the HEAD slot counts, so the item held or in other slots gives nothing.
        return living.m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof SettingSunItem;
    }

    static boolean dark(LivingEntity living) {
        // True if the entity has either of the two effects; having both still yields a single
        // halving per side in hurt.
        return living.m_21023_(MobEffects.f_216964_) || living.m_21023_(MobEffects.f_19610_);
    }

    /** Every 10 ticks, keeps the helmet's armor and toughness modifiers matching the time of day. */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) {
            return;
        }
        // Only proceeds when f_19797_ is a multiple of 10: 0, 10 and 20 pass, while 7 returns.
        if (event.player.f_19797_ % 10 != 0) {
            return;
        }
        boolean wearing = wearing(event.player);
        // day is checked only for a wearer; without the helmet both targets become 0.0, which
        // makes keep remove the modifiers.
        boolean day = wearing && day(event.player.m_9236_());
        // Example: a wearer while day() is false gets 2.0 here and 10.0 on the next line; while
        // day() is true, 8.0 and 2.0.
        keep(event.player, Attributes.f_22284_, ARMOR, wearing ? (day ? DAY_ARMOR : NIGHT_ARMOR) : 0.0);
        keep(event.player, Attributes.f_22285_, TOUGHNESS, wearing ? (day ? DAY_TOUGHNESS : NIGHT_TOUGHNESS) : 0.0);
    }

    /**
     * Leaves at most one modifier with the given id, with an amount equal to value, or none when
     * value is 0; a missing attribute instance is a no-op.
     */
    private static void keep(LivingEntity living, Attribute attribute, UUID id, double value) {
        AttributeInstance instance = living.m_21051_(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier current = instance.m_22111_(id);
        // An unchanged amount returns early, so a steady state does no remove and re-add every ten
        // ticks.
        if (current != null && current.m_22218_() == value) {
            return;
        }
        if (current != null) {
            // Removing first frees the id before a modifier with the same id is added again.
            instance.m_22120_(id);
        }
        // Zero means no modifier at all, so taking the helmet off clears the bonus on the next
        // checked tick.
        if (value != 0) {
            instance.m_22118_(new AttributeModifier(id, "setting sun", value,
                    AttributeModifier.Operation.ADDITION));
        }
    }

    /** Halves damage taken, and damage dealt, by a wearer who is blinded or in darkness. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void hurt(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        // Sources flagged as unmitigable or as true damage pass through unscaled.
        if (DamageTraits.unmitigable(source) || TrueDamageService.isTrueDamage(source)) {
            return;
        }
        float factor = 1f;
        LivingEntity defender = event.getEntity();
        if (wearing(defender) && dark(defender)) {
            factor *= 0.5f;
        }
        // attacker != defender stops a dark wearer who hurts themselves from being halved twice.
        // Both halvings multiply: two dark wearers give 0.25, so 8 damage becomes 2.
        if (source.m_7639_() instanceof LivingEntity attacker && attacker != defender
                && wearing(attacker) && dark(attacker)) {
            factor *= 0.5f;
        }
        // scale is called only when some halving applied, leaving other events untouched.
        if (factor < 1f) {
            DamageMitigation.scale(event, factor);
        }
    }
}
