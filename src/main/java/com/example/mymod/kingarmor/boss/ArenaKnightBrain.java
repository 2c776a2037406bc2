package com.example.mymod.kingarmor.boss;
import com.example.mymod.MyMod;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.KnightMove;
import com.example.mymod.gentleman.lance.LanceAction;
import com.example.mymod.gentleman.lance.LancePackets;
import com.example.mymod.networking.ModMessages;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;
import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class ArenaKnightBrain {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final float HEALTH = 250.0f;
    public static final float ARMOR = 15.0f;
    public static final float CHOSEN_HEALTH = 320.0f;
    public static final float CHOSEN_ARMOR = 20.0f;
    public static final float CHOSEN_SIZE = 2.0f;
    private static final float CHOSEN_POWER = 1.3f;
    private static final float BANNER_POWER = 2.5f;
    private static final float RIDE_TAKEN = 0.5f;
    private static final float VALOR_BONUS = 1.25f;
    private static final float CONSTANCY_TAKEN = 0.75f;
    private static final float NOBLE_TAKEN = 0.75f;
    private static final float STATUE_SHARE = 0.20f;
    private static final float STATUE_BONUS = 0.024f;
    private static final float MOTE_SHARE = 0.03f;
    private static final float COURT_HASTE = 0.05f;
    static final float DAIS_HEALTH = 100.0f;

    /** Dais health after {@code deaths} motes: {@link #DAIS_HEALTH} plus {@link #COURT_FLAT} per mote. */
    static float daisHealth(int deaths) {
        // A negative count is treated as zero. For example, 3 motes gives 100 + 3 × 10 = 130.
        return DAIS_HEALTH + COURT_FLAT * Math.max(0, deaths);
    }
    private static final int COURT_WAVES = 8;
    private static final float COURT_FLAT = 10.0f;
    private static final float COURT_CURRENT = 0.03f;
    private static final float COURT_GROWTH_PHYSICAL = 3f;
    private static final float COURT_GROWTH_MAGIC = 1f;
    private static final int SPENT_TICKS = 100;
    private static final float RADIANCE_TOTAL = 300.0f;
    private static final int RADIANCE_STRIKES = 5;
    private static final double MELEE = 4.4;
    private static final int RETARGET = 60;
    private static final int RECOVERY = 14;
    private static final int CHOSEN_RECOVERY = 9;
    private static final int MAX_CHAIN = 5;
    private static final float GLORY = 1.12f;
    private static final int GLORY_TICKS = 120;
    private static final int SPACING = 70;
    private static final DustParticleOptions PETAL = new DustParticleOptions(new Vector3f(0.82f, 0.08f, 0.16f), 1.4f);
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0f, 0.84f, 0.45f), 1.2f);
    /**
     * Read once at class load. CHECK_LONG and CHECK_BANNERS are only true when CHECK is also set.
     */
    private static final boolean CHECK = System.getenv("FW_ARENA_KNIGHT_CHECK") != null;
    private static final boolean CHECK_LONG = CHECK && System.getenv("FW_ARENA_KNIGHT_CHECK_LONG") != null;
    private static final boolean CHECK_BANNERS = CHECK && System.getenv("FW_ARENA_KNIGHT_CHECK_BANNERS") != null;
    /**
     * One Mind per knight UUID. Entries leave in dispose, or in tick once the knight is no longer
     * alive.
     */
    private static final Map<UUID, Mind> MINDS = new HashMap<UUID, Mind>();
    private static boolean sparing;

    private ArenaKnightBrain() {
    }

    static void prepare(ArenaKnightEntity knight, NewKingEncounter encounter) {
        // These literals match HEALTH and ARMOR. Keep them in step if either constant changes.
        ArenaKnightBrain.setAttribute(knight, Attributes.f_22276_, 250.0);
        ArenaKnightBrain.setAttribute(knight, Attributes.f_22284_, 15.0);
        ArenaKnightBrain.setAttribute(knight, Attributes.f_22285_, 15.0);
        ArenaKnightBrain.setAttribute(knight, Attributes.f_22279_, 0.3);
        ArenaKnightBrain.setAttribute(knight, Attributes.f_22277_, 96.0);
        knight.setLook(GentlemanKnightEntity.Look.BLESSED);
        knight.setStance(GentlemanKnightEntity.Stance.STAND);
        knight.m_274367_(1.1f);
        knight.m_21153_(250.0f);
        knight.m_21557_(true);
        // A knight gets a Mind only here. Every static lookup below returns a neutral result for a
        // knight that was never prepared.
        MINDS.put(knight.m_20148_(), new Mind(knight.m_20148_(), encounter.id()));
    }

    static void live(ArenaKnightEntity knight, boolean open, long endAt) {
        // The flag is set before the mind lookup, so it applies even to a knight without a mind.
        knight.m_21557_(!open);
        Mind mind = MINDS.get(knight.m_20148_());
        if (mind == null) {
            return;
        }
        if (open) {
            // Opening restores the knight to full health and wakes the mind with the encounter's
            // end tick.
            knight.m_21153_(knight.m_21233_());
            mind.wake(endAt);
        } else {
            knight.m_21573_().m_26573_();
        }
    }

    static void tick(NewKingEncounter encounter, ArenaKnightEntity knight) {
        Mind mind = MINDS.get(knight.m_20148_());
        if (mind == null || !(knight.m_9236_() instanceof ServerLevel)) {
            return;
        }
        ServerLevel level = (ServerLevel)knight.m_9236_();
        // A dead knight releases its mind's resources and drops out of MINDS on the next tick.
        if (!knight.m_6084_()) {
            mind.dispose(level);
            MINDS.remove(knight.m_20148_());
            return;
        }
        // In the chosen phase the knight regains 1 health every 20 ticks while below maximum and
        // not frozen.
        if (knight.phase() == ArenaKnightEntity.Phase.CHOSEN && knight.f_19797_ % 20 == 0 && !ArenaTimeStop.frozen(knight) && knight.m_21223_() < knight.m_21233_()) {
            ArenaModifiers.healBy(knight, () -> knight.m_5634_(1.0f));
        }
        // Everything below is skipped during a time stop. The chosen regeneration above checks the
        // freeze itself, so it is suspended as well.
        if (ArenaTimeStop.frozen(knight)) {
            return;
        }
        // Order matters: a deferred lethal check runs before the mind acts, and if it halts or
        // ends the tick, the mind does not act on a knight that should be dying.
        long now = level.m_46467_();
        if (mind.lethalWaiting) {
            mind.lethalWaiting = false;
            if (mind.lethal(level, knight, now)) {
                return;
            }
        }
        mind.tick(level, encounter, knight, now);
    }

    static void dispose(ServerLevel level, UUID knightId) {
        if (knightId == null) {
            return;
        }
        Mind mind = MINDS.remove(knightId);
        if (mind != null) {
            mind.dispose(level);
        }
    }

    static List<LivingEntity> props(ServerLevel level, UUID knightId) {
        Mind mind = MINDS.get(knightId);
        if (mind == null) {
            return List.of();
        }
        List<LivingEntity> out = new ArrayList<LivingEntity>(1);
        // Only the heart counts as a prop for now. Missing ids, other entity types and dead props
        // are left out.
        UUID[] ids = new UUID[]{mind.heart};
        int count = ids.length;
        for (int index = 0; index < count; ++index) {
            ArenaPropEntity prop;
            Entity found;
            UUID id = ids[index];
            if (id == null || !((found = level.m_8791_(id)) instanceof ArenaPropEntity) || !(prop = (ArenaPropEntity)found).m_6084_()) continue;
            out.add(prop);
        }
        return out;
    }

    static boolean known(ArenaKnightEntity knight) {
        return MINDS.containsKey(knight.m_20148_());
    }

    static boolean untouchable(ArenaKnightEntity knight) {
        return ArenaKnightBrain.inLight(knight) || ArenaKnightBrain.holdingCourt(knight);
    }

    static boolean inLight(ArenaKnightEntity knight) {
        ArenaKnightEntity.Phase phase = knight.phase();
        return phase == ArenaKnightEntity.Phase.ASCENDING || phase == ArenaKnightEntity.Phase.DEPARTING;
    }

    static boolean holdingCourt(ArenaKnightEntity knight) {
        Mind mind = MINDS.get(knight.m_20148_());
        return mind != null && mind.skill instanceof CourtSkill && ((CourtSkill)mind.skill).guarded();
    }

    static boolean steadfast(ArenaKnightEntity knight) {
        // Any phase other than KNIGHT is always steadfast. In KNIGHT phase it depends on the
        // running skill.
        if (knight.phase() != ArenaKnightEntity.Phase.KNIGHT) {
            return true;
        }
        Mind mind = MINDS.get(knight.m_20148_());
        return mind != null && mind.skill != null && mind.skill.steadfast();
    }

    public static boolean superArmor(LivingEntity entity) {
        // Every phase except KNIGHT counts as super armor.
        return entity instanceof ArenaKnightEntity && ((ArenaKnightEntity)entity).phase() != ArenaKnightEntity.Phase.KNIGHT;
    }

    /** Whether an effect may land on the knight: none while untouchable, and once chosen he
     * sheds the Royal Spear Pin and one vanilla effect. */
    static boolean affected(ArenaKnightEntity knight, MobEffectInstance effect) {
        // While untouchable no effect lands at all.
        if (ArenaKnightBrain.untouchable(knight)) {
            return false;
        }
        if (knight.phase() == ArenaKnightEntity.Phase.CHOSEN && (effect.m_19544_() == MyMod.ROYAL_SPEAR_PIN.get() || effect.m_19544_() == MobEffects.f_19620_)) {
            return false;
        }
        return true;
    }

    static float incoming(ArenaKnightEntity knight, DamageSource source, float amount) {
        Mind mind = MINDS.get(knight.m_20148_());
        if (mind == null) {
            // Without a mind, incoming damage is taken unscaled.
            return 1.0f;
        }
        return mind.incoming(knight, source, amount, knight.m_9236_().m_46467_());
    }

    /**
     * @return whether the death was halted
     */
    static boolean intercept(ArenaKnightEntity knight) {
        Mind mind = MINDS.get(knight.m_20148_());
        if (mind == null || !(knight.m_9236_() instanceof ServerLevel)) {
            return false;
        }
        ServerLevel level = (ServerLevel)knight.m_9236_();
        // While time is stopped the lethal check waits for the next tick.
        if (!(!ArenaTimeStop.frozen(knight) || knight.phase() != ArenaKnightEntity.Phase.KNIGHT && knight.phase() != ArenaKnightEntity.Phase.CHOSEN)) {
            mind.lethalWaiting = true;
            return true;
        }
        return mind.lethal(level, knight, level.m_46467_());
    }

    static String skillKey(ArenaKnightEntity knight) {
        Mind mind = MINDS.get(knight.m_20148_());
        if (mind == null) {
            return null;
        }
        if (mind.skill != null) {
            // A running skill's key wins. Otherwise the key comes from the current move, and NONE
            // gives null.
            return mind.skill.keyNow();
        }
        return mind.move == KnightMove.BANNERS ? "knight_banners" : (mind.move == KnightMove.NONE ? null : "lance");
    }

    static void veto(ArenaKnightEntity knight, long now) {
        Mind mind = MINDS.get(knight.m_20148_());
        if (mind == null || !(knight.m_9236_() instanceof ServerLevel)) {
            return;
        }
        ServerLevel level = (ServerLevel)knight.m_9236_();
        // Only interruptible skills are aborted, but the current move is always finished.
        if (mind.skill != null && mind.skill.interruptible()) {
            mind.abortSkill(level, knight, now);
        }
        mind.finishMove(knight);
    }

    static float storyLeft(LivingEntity entity) {
        float chosen;
        if (!(entity instanceof ArenaKnightEntity)) {
            return entity.m_21223_() + entity.m_6103_();
        }
        ArenaKnightEntity knight = (ArenaKnightEntity)entity;
        if (!knight.m_6084_()) {
            return 0.0f;
        }
        float total = knight.m_21223_() + knight.m_6103_();
        switch (knight.phase()) {
            case KNIGHT: {
                // In KNIGHT phase the chosen phase is still ahead, so its full 320 (CHOSEN_HEALTH)
                // is added. For example, 100 health plus 10 from m_6103_ gives 430.
                chosen = total + 320.0f;
                break;
            }
            case ASCENDING: {
                chosen = 320.0f;
                break;
            }
            case DEPARTING: {
                chosen = 0.0f;
                break;
            }
            default: {
                chosen = total;
            }
        }
        return chosen;
    }

    static boolean storyStanding(LivingEntity entity) {
        if (!entity.m_6084_()) {
            return false;
        }
        return !(entity instanceof ArenaKnightEntity) || ((ArenaKnightEntity)entity).phase() != ArenaKnightEntity.Phase.DEPARTING;
    }

    static float storyMax(LivingEntity entity) {
        // 570 is HEALTH plus CHOSEN_HEALTH (250 + 320), the knight's full story across both
        // phases. Keep it in step with those constants.
        return entity instanceof ArenaKnightEntity ? 570.0f : entity.m_21233_();
    }

    @SubscribeEvent(priority=EventPriority.LOW)
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        // While sparing, a hit always leaves at least one point of health.
        if (sparing && event.getAmount() > 0.0f) {
            // This applies to every living entity, not only knights. For example, a hit of 10 at 5
            // health becomes 4, and at 1 health or less it becomes 0. It runs at LOW priority, so
            // it clamps amounts already changed by normal-priority listeners.
            event.setAmount(Math.max(0.0f, Math.min(event.getAmount(), entity.m_21223_() - 1.0f)));
        }
        if (!(entity instanceof ArenaKnightEntity)) {
            return;
        }
        ArenaKnightEntity knight = (ArenaKnightEntity)entity;
        if (event.getAmount() <= 0.0f || !(knight.m_9236_() instanceof ServerLevel)) {
            return;
        }
        ServerLevel level = (ServerLevel)knight.m_9236_();
        Mind mind = MINDS.get(knight.m_20148_());
        if (mind != null) {
            mind.mirror(level, knight, event.getAmount());
        }
    }

    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void onHeal(LivingHealEvent event) {
        // At LOWEST priority this sees the final amount and skips heals that another listener
        // cancelled.
        if (event.isCanceled() || event.getAmount() <= 0.0f || MINDS.isEmpty()) {
            return;
        }
        LivingEntity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel)) {
            return;
        }
        ServerLevel level = (ServerLevel)entity.m_9236_();
        for (Mind mind : MINDS.values()) {
            ArenaKnightEntity knight;
            Entity found;
            // Only a heal on the current noble, before nobleUntil, is copied onto a living chosen
            // knight. The knight == entity test keeps the knight's own heal from being mirrored
            // back onto himself.
            if (mind.noble == null || !mind.noble.equals(entity.m_20148_()) || level.m_46467_() >= mind.nobleUntil || !((found = level.m_8791_(mind.knightId)) instanceof ArenaKnightEntity) || !((knight = (ArenaKnightEntity)found).m_6084_()) || knight.phase() != ArenaKnightEntity.Phase.CHOSEN || knight == entity) continue;
            final float amount = event.getAmount();
            ArenaModifiers.healBy(knight, () -> knight.m_5634_(amount));
            level.m_8767_(PETAL, knight.m_20185_(), knight.m_20186_() + (double)knight.m_20206_() * 0.6, knight.m_20189_(), 6, 0.4, 0.5, 0.4, 0.0);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        Entity found;
        LivingEntity victim = event.getEntity();
        if (MINDS.isEmpty() || victim instanceof ArenaKnightEntity || victim instanceof ArenaPropEntity || !(victim.m_9236_() instanceof ServerLevel)) {
            return;
        }
        ServerLevel level = (ServerLevel)victim.m_9236_();
        // A negative side means the victim is not on the roster, so no mote is granted.
        int side = EmberArena.rosterSide(victim.m_20148_());
        if (side < 0) {
            return;
        }
        for (Mind mind : MINDS.values()) {
            if (!((found = level.m_8791_(mind.knightId)) instanceof ArenaKnightEntity)) continue;
            ArenaKnightEntity knight = (ArenaKnightEntity)found;
            // Every living, non-departing knight on the victim's side gains a mote, and his dais
            // grows to the matching health.
            if (!knight.m_6084_() || knight.phase() == ArenaKnightEntity.Phase.DEPARTING || EmberArena.rosterSide(knight.m_20148_()) != side) continue;
            ++mind.motes;
            knight.setMotes(mind.motes);
            Entity heart = mind.heart != null ? level.m_8791_(mind.heart) : null;
            if (heart instanceof ArenaPropEntity) {
                ArenaPropEntity dais = (ArenaPropEntity)heart;
                if (dais.m_6084_()) {
                    dais.growDais(ArenaKnightBrain.daisHealth(mind.motes));
                }
            }
            level.m_8767_(GOLD, victim.m_20185_(), victim.m_20186_() + (double)victim.m_20206_() * 0.6, victim.m_20189_(), 24, 0.3, 0.6, 0.3, 0.0);
            level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(), SoundEvents.f_144243_, SoundSource.HOSTILE, 1.6f, 0.7f);
            LOGGER.info("ARENA KNIGHT {} mote {} from {}", knight.m_19879_(), mind.motes, victim.m_6095_().m_20675_());
        }
    }

    static float daisTaken(ServerLevel level, UUID heartId, DamageSource source) {
        Mind mind = MINDS.get(heartId);
        // Unmitigable or true damage, or an id with no mind, always passes through at full value.
        if (mind == null || DamageTraits.unmitigable(source) || TrueDamageService.isTrueDamage(source)) {
            return 1.0f;
        }
        // Each mote cuts the share taken by 3%. For example, 5 motes gives 0.85, or 0.6375 while
        // constancy stands. From 34 motes the raw value drops below zero and is clamped to 0.
        float taken = 1.0f - MOTE_SHARE * (float)mind.motes;
        if (mind.standing(level, mind.constancy)) {
            taken *= CONSTANCY_TAKEN;
        }
        return Math.max(0.0f, taken);
    }

    private static void setAttribute(LivingEntity entity, Attribute attribute, double base) {
        AttributeInstance inst = entity.m_21051_(attribute);
        if (inst != null) {
            inst.m_22100_(base);
        }
    }

    static Vec3 forward(float yawDegrees) {
        // Yaw 0 faces +Z and yaw 90 faces −X. yawOf is the inverse: (0,0,1) gives 0 and (−1,0,0)
        // gives 90.
        float yaw = yawDegrees * ((float)Math.PI / 180);
        return new Vec3(-Mth.m_14031_((float)yaw), 0.0, Mth.m_14089_((float)yaw));
    }

    static float yawOf(Vec3 direction) {
        return (float)(Math.toDegrees(Math.atan2(direction.f_82481_, direction.f_82479_)) - 90.0);
    }

    private static Vec3 flat(Vec3 v) {
        return new Vec3(v.f_82479_, 0.0, v.f_82481_);
    }

    private static void face(LivingEntity entity, float yaw) {
        entity.m_146922_(yaw);
        entity.m_5618_(yaw);
        entity.m_5616_(yaw);
    }

    private static void turnToward(LivingEntity entity, Vec3 point, float step) {
        double dz;
        double dx = point.f_82479_ - entity.m_20185_();
        // Within 0.01 blocks horizontally the heading is undefined, so the knight keeps its yaw.
        if (dx * dx + (dz = point.f_82481_ - entity.m_20189_()) * dz < 1.0E-4) {
            return;
        }
        float target = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        float yaw = Mth.m_14148_((float)entity.m_146908_(), (float)target, (float)step);
        ArenaKnightBrain.face(entity, yaw);
    }

    private static double flatDistance(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static List<LivingEntity> foes(NewKingEncounter encounter, Vec3 centre, double radius) {
        ArrayList<LivingEntity> out = new ArrayList<LivingEntity>();
        for (LivingEntity foe : encounter.validTargets(centre, radius)) {
            // The radius is checked again on the flat plane, and props and dead entities are
            // dropped.
            if (foe instanceof ArenaPropEntity || !foe.m_6084_() || ArenaKnightBrain.flatDistance(foe.m_20182_(), centre) > radius) continue;
            out.add(foe);
        }
        return out;
    }

    private static void shove(LivingEntity foe, Vec3 from, double power, double lift) {
        Vec3 away = ArenaKnightBrain.flat(foe.m_20182_().m_82546_(from));
        // A foe standing exactly on the origin is pushed along +X. Super-armored targets feel only
        // 15% of the push and lift.
        Vec3 push = away.m_82556_() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : away.m_82541_();
        double scale = NewKingAbilityRuntime.hasSuperArmor(foe) || ArenaKnightBrain.superArmor(foe) ? 0.15 : 1.0;
        foe.m_5997_(push.f_82479_ * power * scale, lift * scale, push.f_82481_ * power * scale);
        foe.f_19864_ = true;
    }

    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.HOSTILE, volume, pitch);
    }

    private static void visual(ArenaKnightEntity knight, LanceAction kind, int step, Vec3 anchor, float reach) {
        ModMessages.sendToTrackingEntity(new LancePackets.Visual(knight.m_19879_(), kind.ordinal(), step, anchor, reach), knight);
    }

    private static boolean blow(Mind mind, ServerLevel level, NewKingEncounter encounter, ArenaKnightEntity knight, LivingEntity foe, float physical, float magic) {
        // The physical part lands first. The magic part follows only if the foe survived it and is
        // a sandbox foe.
        boolean hit = ArenaKnightBrain.deal(mind, level, encounter, knight, foe, physical, 0.0f);
        if (magic > 0.0f && foe.m_6084_() && encounter.isSandboxFoe(foe)) {
            // These literals match CHOSEN_POWER and VALOR_BONUS. Together they give 1.625 before
            // glory and motes.
            float phase = knight.phase() == ArenaKnightEntity.Phase.CHOSEN ? 1.3f : 1.0f;
            float valor = mind.standing(level, mind.valor) ? 1.25f : 1.0f;
            // The field is zeroed so the magic hit, which comes in the same tick as the physical
            // one, is applied too.
            foe.f_19802_ = 0;
            hit |= foe.m_6469_(RoyalDamage.magicSource(knight), magic * phase * valor * mind.glory(level) * mind.motesDealt());
            if (!foe.m_6084_()) {
                mind.felled(knight, level.m_46467_());
            }
        }
        return hit;
    }
}
