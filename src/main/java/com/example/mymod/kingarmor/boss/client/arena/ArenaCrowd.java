/*
 * Builds and draws a client-only crowd of spectator puppets around the arena rim, keyed to the
 * current level, tournament bout and theme. A render-stage handler rebuilds the crowd whenever one
 * of those three changes, then each frame places, poses and renders every puppet through the
 * entity render dispatcher and finishes with a translucent water box. The puppets react to three
 * shared excitement values, a travelling wave and a look target. strike, roar and look set that
 * state from elsewhere, and a client-tick handler decays the excitement and starts or stops the
 * wave. All of this state is static and is read and written from client event handlers.
 */
package com.example.mymod.kingarmor.boss.client.arena;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.client.FxBuffers;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.kingarmor.boss.ArenaKnightEntity;
import com.example.mymod.kingarmor.boss.EmberArenaKinds;
import com.example.mymod.kingarmor.boss.NewKingUnitFactory;
import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;
import com.example.mymod.kingarmor.boss.client.ArenaPoses;
import com.example.mymod.mixin.client.WardenTendrilAccessor;
import com.example.mymod.networking.EmberArenaStatePacket;
import com.example.mymod.networking.EmberTournamentPacket;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;

/**
 * Client-side spectators on the arena stands.
 *
 * <p>Every body is a puppet entity that is never added to the level and never ticks: it is placed,
 * posed and rendered by hand each frame after the level's entities. The crowd cheers through
 * {@link #strike}, {@link #roar} and {@link #look}, and does a wave between bouts.</p>
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class ArenaCrowd {
    private ArenaCrowd() {}

    /** Whether one of the arena's units on the field is an arena knight. */
    private static boolean knightOnField(Minecraft minecraft) {
        EmberArenaStatePacket state = EmberArenaClient.state;
        if (state == null || minecraft.f_91073_ == null) {
            return false;
        }
        // Each unit's entity id is resolved in the client level. Ids that resolve to nothing or to
        // another class are passed over, so the answer is true as soon as any one unit is an arena
        // knight.
        for (EmberArenaStatePacket.UnitView unit : state.units()) {
            if (minecraft.f_91073_.m_6815_(unit.entityId()) instanceof ArenaKnightEntity) {
                return true;
            }
        }
        return false;
    }

    /**
     * The kind picks the per-frame motion in onRender. LEGION and PERSON hop and LEGION also gets
     * a cheer pose, BEAST hops lower and faster, FLOATER bobs regardless of excitement, WALKER
     * paces, WARDEN flickers its tendrils, and STILL only turns to look.
     */
    private enum Kind { LEGION, PERSON, BEAST, STILL, FLOATER, WALKER, WARDEN }

    /**
     * One seated body. Everything except the puppet's pose is fixed when the crowd is filled, so a
     * refill is the only way to change seats or roles.
     */
    private static final class Spectator {
        final LivingEntity puppet;
        final Vec3 seat;
        /** Angle of the seat on the rim; walkers pace back and forth around it. */
        final double degrees;
        /** Which section's excitement this body follows (0 or 1), or -1 for none. */
        final int section;
        final Kind kind;
        /**
         * Random offset in radians (0 to about 6.28) so neighbours hop out of step; it also
         * offsets the puppet's frame counter in onRender.
         */
        final float phase;
        /**
         * Per-body multiplier from 0.6 to 1.2 on excitement. With excitement 0.5, a keen body of
         * 1.2 cheers at 0.6 and a dull one of 0.6 at 0.3.
         */
        final float keen;

        /**
         * Each construction draws two floats from the given stream, so every add advances that
         * stream and shifts every later draw of the same fill.
         */
        Spectator(LivingEntity puppet, Vec3 seat, double degrees, int section, Kind kind, RandomSource random) {
            this.puppet = puppet;
            this.seat = seat;
            this.degrees = degrees;
            this.section = section;
            this.kind = kind;
            this.phase = random.m_188501_() * 6.28f;
            this.keen = 0.6f + random.m_188501_() * 0.6f;
        }
    }

    /**
     * Rebuilt wholesale by fill and iterated by onRender; both run on the client render path, so
     * the list is never touched from two threads here.
     */
    private static final List<Spectator> CROWD = new ArrayList<>();
    private static ClientLevel madeFor;
    /**
     * fill records the bout, level and theme it was built for; onRender compares them each frame
     * to decide on a refill.
     */
    private static int filledBout = Integer.MIN_VALUE;
    private static ArenaTheme filledTheme;
    /**
     * Starting salt for the roster seed, replaced by the series' crowd seed when a series starts;
     * it persists after the series ends.
     */
    private static long seriesSalt = 20261012L;
    /**
     * Series activity seen on the previous rendered frame, used to catch the moment a series
     * becomes active.
     */
    private static boolean wasSeries;
    /**
     * Number of breed slots the beast switch can pick from, indices 0 to 13, with index 13 reached
     * through its default branch.
     */
    private static final int BEASTS = 14;

    /**
     * onRender returns early unless both are shown, so no fill, edge detection or drawing happens
     * while either is hidden.
     */
    static boolean shown() {
        return ArenaVenue.shown() && ArenaBroadcast.shown();
    }

    /**
     * Outside an active series the bout is 0, so all non-series crowds share one roster seed per
     * salt.
     */
    private static int bout() {
        EmberTournamentPacket t = ArenaSeries.state();
        return ArenaSeries.active() && t != null ? t.round() : 0;
    }

    private static void fill(ClientLevel level) {
        // The old puppets are dropped before anything is created, so a refill never mixes two
        // rosters.
        CROWD.clear();
        madeFor = level;
        filledBout = bout();
        filledTheme = ArenaTheme.now();
        ArenaTheme theme = filledTheme;
        /* The seats come from a fixed seed; who sits in them is rerolled per series and bout. */
        RandomSource layout = RandomSource.m_216335_(20261012L);
        // Worked example: salt 5 in bout 2 gives seed 5 × 31 + 2 × 7919 = 15993. The roster draws
        // below happen in a fixed order; reordering or inserting a draw reshuffles who sits where
        // for the same seed.
        RandomSource roster = RandomSource.m_216335_(seriesSalt * 31L + filledBout * 7919L);

        // Chance from 0.5 to 0.8 that a free left-side seat is filled at all.
        float density = 0.5f + roster.m_188501_() * 0.3f;
        /* How often a free seat gets a person rather than an animal. */
        float townFolk = 0.35f + roster.m_188501_() * 0.3f;
        if (theme == ArenaTheme.KINGDOM) {
            // With the kingdom theme the person share ranges 0.55 to 0.85 instead of 0.35 to 0.65.
            townFolk += 0.2f;
        }
        /* Only a handful of the animal breeds come to this bout. */
        List<Integer> breeds = new ArrayList<>();
        for (int i = 0; i < BEASTS; i++) {
            breeds.add(i);
        }
        // The shuffle is seeded from the roster stream, so the same series and bout always bring
        // the same breeds.
        Collections.shuffle(breeds, new Random(roster.m_188505_()));
        // Between 5 and 8 of the 14 shuffled breed indices take part; beast draws only from this
        // view.
        List<Integer> cast = breeds.subList(0, 5 + roster.m_188503_(4));
        // The fox patch starts at one of -60, -54, -48, -42 or -36 degrees and spans 12 degrees.
        double foxArc = -60 + roster.m_188503_(5) * 6;
        // The band starts at 48 or 104 degrees plus 0, 4 or 8, and covers 24 degrees from there.
        double bandArc = (roster.m_188499_() ? 104 : 48) + roster.m_188503_(3) * 4;
        double bandWidth = 24;
        /* Two bodies flank the illager band. */
        double[] flanks = {bandArc + 5, bandArc + bandWidth - 5};
        for (double flank : flanks) {
            // The flank bodies use ring 0 and no section, so they follow only the house
            // excitement.
            LivingEntity guard = (LivingEntity) EntityType.f_20518_.m_20615_(level);
            if (guard != null) {
                CROWD.add(new Spectator(guard, ArenaVenue.seat(0, flank), flank, -1, Kind.BEAST, roster));
            }
        }
        // Becomes 1 once a captain has been made, which stops further ring-2 seats from being
        // candidates.
        int captains = 0;
        /* The legion fills the two listed sections, one per side. */
        for (int section = 0; section < 2; section++) {
            // Section 0 is centred on 180 degrees and section 1 on 0 degrees; the enderman sides
            // below use the same split.
            double mid = section == 0 ? 180 : 0;
            for (int ring = 0; ring < 4; ring++) {
                // Angle step that keeps about 1.9 units of arc between seats at radius 63.5 plus 2
                // per ring: ring 0 gives about 1.71 degrees, ring 3 about 1.57.
                double step = Math.toDegrees(1.9 / (63.5 + ring * 2));
                for (double t = mid - 34; t <= mid + 34; t += step) {
                    // This layout draw happens before the aisle test, so aisle seats still consume
                    // it; about 72 percent of seats are kept.
                    if (layout.m_188501_() > 0.72f) {
                        continue;
                    }
                    if (aisle(t)) {
                        continue;
                    }
                    // The legion kind is one of the first three enum values, and the flag is true
                    // only for section 1.
                    add(NewKingUnitFactory.soldierPuppet(level, OldKingdomLegionKind.values()[layout.m_188503_(3)],
                            section == 1), ring, t, section, Kind.LEGION, layout);
                }
            }
        }

        /* The rest of the rim: an illager band, then people and animals by theme. */
        for (int ring = 0; ring < 4; ring++) {
            double step = Math.toDegrees(1.9 / (63.5 + ring * 2));
            for (double t = -180; t < 180; t += step) {
                // Legion sections, gates and aisles were handled above or stay empty, so this pass
                // covers only the remaining rim.
                if (ArenaVenue.section(t) >= 0 || ArenaVenue.gate(t) || aisle(t)) {
                    continue;
                }
                // In the box arc the outermost ring is left free; rings 0 to 2 are still seated
                // there.
                if (ArenaVenue.boxArc(t) && ring >= 3) {
                    continue;
                }
                // Side 1 covers angles above 0 and gets a thinner fill in the check below.
                int side = t > 0 ? 1 : 0;
                // Band seats always end with continue, so they never fall through to people or
                // animals, even when left empty.
                if (t >= bandArc && t < bandArc + bandWidth && ring < 3) {
                    boolean besideFlank = ring <= 1
                            && (Math.abs(t - flanks[0]) < 3.5 || Math.abs(t - flanks[1]) < 3.5);
                    // Band seats right beside a flank on rings 0 and 1 stay empty; the rest get an
                    // illager about 85 percent of the time.
                    if (!besideFlank && !(roster.m_188501_() > 0.85f)) {
                        /* The first third-row illager may become a captain. */
                        LivingEntity raider = illager(level, roster, captains == 0 && ring == 2);
                        // Captains becomes 1 only once a captain actually appears. A candidate that
                        // misses its one-in-three roll, or is not an illager, leaves later ring-2
                        // band seats as candidates.
                        if (raider instanceof Raider r && r.m_33067_()) {
                            captains = 1;
                        }
                        add(raider, ring, t, -1, Kind.PERSON, roster);
                    }
                    continue;
                }
                // On side 0 the keep chance is density, for example 0.6; on side 1 it is 0.6 ×
                // 0.64 = 0.384 on rings 0 to 2, and the zero threshold leaves ring 3 there
                // practically empty.
                if (roster.m_188501_() > (side != 0 ? (ring < 3 ? density * 0.64f : 0.0f) : density)) {
                    continue;
                }
                // Foxes appear only inside their 12-degree patch, on rings 0 to 2, and only for
                // the throne and kingdom themes.
                if (t > foxArc && t < foxArc + 12 && ring < 3
                        && (theme == ArenaTheme.THRONE || theme == ArenaTheme.KINGDOM)) {
                    Fox fox = EntityType.f_20452_.m_20615_(level);
                    // The one-in-four roll is drawn only when a fox was created, so a null result
                    // also changes later roster draws.
                    if (fox != null && roster.m_188503_(4) == 0) {
                        fox.m_28464_(Fox.Type.SNOW);
                    }
                    add(fox, ring, t, -1, Kind.BEAST, roster);
                } else if (roster.m_188501_() < townFolk) {
                    add(person(level, roster, theme), ring, t, -1, Kind.PERSON, roster);
                } else {
                    // Other themes use their own locals; the throne and kingdom themes use this
                    // bout's breed cast instead.
                    LivingEntity creature = theme != ArenaTheme.THRONE && theme != ArenaTheme.KINGDOM
                            ? local(level, roster, theme) : beast(level, roster, t, cast);
                    // Flying, water and blaze instances bob as floaters; every other creature hops
                    // as a beast.
                    Kind kind = !(creature instanceof FlyingMob) && !(creature instanceof WaterAnimal)
                            && !(creature instanceof Blaze) ? Kind.BEAST : Kind.FLOATER;
                    add(creature, ring, t, -1, kind, roster);
                }
            }
        }

        /* A few bodies on the rim posts. */
        for (double post = -168.75; post < 180; post += 22.5) {
            // Sixteen post angles from -168.75 to 168.75. Gates are skipped before the layout
            // draw, and the remaining posts each get a body one time in three.
            if (ArenaVenue.gate(post) || layout.m_188503_(3) != 0) {
                continue;
            }
            // A null creation result is passed on and dropped by add. The post inherits the
            // section of its angle, so a post inside a legion section cheers with it.
            add((LivingEntity) EntityType.f_20460_.m_20615_(level), 0, post, ArenaVenue.section(post), Kind.STILL,
                    layout);
        }
        /* Endermen holding blocks above the outer rim, three per side. */
        for (int i = 0; i < 6; i++) {
            // The first three stand at 160, 180 and 200 degrees and the last three at -20, 0 and
            // 20, matching the two section centres.
            double hold = i < 3 ? (double) (160 + i * 20) : -20 + (i - 3) * 20;
            EnderMan man = EntityType.f_20566_.m_20615_(level);
            if (man != null) {
                // Each side holds a different block.
                man.m_32521_((i < 3 ? Blocks.f_50108_ : Blocks.f_50105_).m_49966_());
                double t = Math.toRadians(hold);
                double radius = 77.5;
                // Placed directly at radius 77.5 and 13 above the middle rather than through a
                // seat, which puts them outside the four seat rings.
                Vec3 head = ArenaVenue.middle().m_82520_(Math.cos(t) * radius, 13.0, Math.sin(t) * radius);
                CROWD.add(new Spectator(man, head, hold, i < 3 ? 0 : 1, Kind.STILL, layout));
            }
        }
        Vec3 deck = ArenaVenue.box();
        LivingEntity swimmer = (LivingEntity) EntityType.f_20563_.m_20615_(level);
        if (swimmer != null) {
            // Lifted 0.25 above the tank position; like the deck figures it uses -90 degrees and
            // no section.
            CROWD.add(new Spectator(swimmer, ArenaVenue.tank().m_82520_(0.0, 0.25, 0.0), -90, -1, Kind.FLOATER,
                    layout));
        }
        Warden warden = EntityType.f_217015_.m_20615_(level);
        if (warden != null) {
            CROWD.add(new Spectator(warden, deck.m_82520_(-2.5, 0, -1.5), -90, -1, Kind.WARDEN, layout));
        }
        LivingEntity hoverer = (LivingEntity) EntityType.f_20496_.m_20615_(level);
        if (hoverer != null) {
            CROWD.add(new Spectator(hoverer, deck.m_82520_(2.8, 0.6, -1.5), -90, -1, Kind.FLOATER, layout));
        }
        // The mod's entity type is cast to a raw EntityType to call the same factory used for
        // vanilla types.
        GentlemanKnightEntity caretaker = (GentlemanKnightEntity) ((EntityType) ModEntityTypes.GENTLEMAN_KNIGHT.get())
                .m_20615_(level);
        if (caretaker != null) {
            caretaker.setLook(GentlemanKnightEntity.Look.BLESSED);
            caretaker.setStance(GentlemanKnightEntity.Stance.STAND);
            CROWD.add(new Spectator(caretaker, deck.m_82520_(7.2, 0, -1), -90, -1, Kind.STILL, layout));
        }
        /* Two walkers pacing the front row. */
        LivingEntity firstWalker = (LivingEntity) EntityType.f_20494_.m_20615_(level);
        if (firstWalker != null) {
            // The two walkers start 2 degrees apart, so they pace side by side.
            CROWD.add(new Spectator(firstWalker, ArenaVenue.seat(0, -120), -120, -1, Kind.WALKER, layout));
        }
        LivingEntity secondWalker = (LivingEntity) EntityType.f_20488_.m_20615_(level);
        if (secondWalker != null) {
            CROWD.add(new Spectator(secondWalker, ArenaVenue.seat(0, -122), -122, -1, Kind.WALKER, layout));
        }

        /* Distinct negative ids so the puppets never collide with real entities. */
        for (int i = 0; i < CROWD.size(); i++) {
            // Example: the first puppet gets -393216, the tenth -393225. Ids count down by list
            // position, so no two puppets share one.
            CROWD.get(i).puppet.m_20234_(-393216 - i);
        }
        LogUtils.getLogger().info("Ember arena crowd: {} on the stands", CROWD.size());
    }

    /** Leaves a narrow gap every 22.5 degrees for the walkways. */
    private static boolean aisle(double t) {
        // Worked example: t = 11.25 gives 22.5, remainder 0, so it is an aisle; t = 0 gives 11.25
        // and is a seat.
        return Math.abs(Mth.m_14175_(t + 11.25) % 22.5) < 1.6;
    }

    private static void add(LivingEntity puppet, int ring, double t, int section, Kind kind, RandomSource random) {
        // Factories may return null; skipping here lets callers pass results straight in without
        // checks.
        if (puppet == null) {
            return;
        }
        CROWD.add(new Spectator(puppet, ArenaVenue.seat(ring, t), t, section, kind, random));
    }

    private static LivingEntity illager(ClientLevel level, RandomSource random, boolean captain) {
        // Out of 20: 9 are the first type with a main-hand item, 6 the second type with an item, 3
        // the third, 1 the non-illager below and 1 the last type.
        int pick = random.m_188503_(20);
        AbstractIllager illager;
        if (pick < 9) {
            Pillager pillager = EntityType.f_20513_.m_20615_(level);
            if (pillager != null) {
                pillager.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42717_));
            }
            illager = pillager;
        } else if (pick < 15) {
            Vindicator vindicator = EntityType.f_20493_.m_20615_(level);
            if (vindicator != null) {
                vindicator.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42386_));
            }
            illager = vindicator;
        } else if (pick < 18) {
            illager = EntityType.f_20568_.m_20615_(level);
        } else if (pick == 18) {
            // This body returns before the captain step, so a candidate drawing 18 never becomes a
            // captain.
            return (LivingEntity) EntityType.f_20495_.m_20615_(level);
        } else {
            illager = EntityType.f_20459_.m_20615_(level);
        }
        // The one-in-three roll is drawn only for a non-null candidate, so non-candidates consume
        // one fewer roster draw.
        if (illager != null && captain && random.m_188503_(3) != 0) {
            illager.m_33075_(true);
            illager.m_8061_(EquipmentSlot.HEAD, Raid.m_37779_());
        }
        return illager;
    }

    private static LivingEntity person(ClientLevel level, RandomSource random, ArenaTheme theme) {
        // Only the nether, end and ocean themes get their own people; every other theme, kingdom
        // and throne included, gets villagers.
        return switch (theme) {
            case NETHER -> random.m_188503_(5) == 0 ? (LivingEntity) EntityType.f_20531_.m_20615_(level)
                    : piglin(level, random);
            case END -> random.m_188503_(3) == 0 ? (LivingEntity) EntityType.f_20521_.m_20615_(level)
                    : (LivingEntity) EntityType.f_20566_.m_20615_(level);
            case OCEAN -> random.m_188503_(4) == 0 ? (LivingEntity) EntityType.f_20490_.m_20615_(level)
                    : (LivingEntity) EntityType.f_20562_.m_20615_(level);
            default -> villager(level, random);
        };
    }

    private static LivingEntity local(ClientLevel level, RandomSource random, ArenaTheme theme) {
        // Drawn once for all themes. In the nether list picks 0 and 5 give the same type, so that
        // type is twice as likely; in the end list two types each cover two picks.
        int pick = random.m_188503_(6);
        return switch (theme) {
            case NETHER -> switch (pick) {
                case 0 -> (LivingEntity) EntityType.f_20482_.m_20615_(level);
                case 1 -> {
                    Hoglin hoglin = EntityType.f_20456_.m_20615_(level);
                    if (hoglin != null) {
                        hoglin.m_34564_(true);
                        hoglin.m_6863_(true);
                    }
                    yield hoglin;
                }
                case 2 -> (LivingEntity) EntityType.f_20468_.m_20615_(level);
                case 3 -> (LivingEntity) EntityType.f_20551_.m_20615_(level);
                case 4 -> (LivingEntity) EntityType.f_20497_.m_20615_(level);
                default -> (LivingEntity) EntityType.f_20482_.m_20615_(level);
            };
            case END -> switch (pick) {
                case 0, 1 -> (LivingEntity) EntityType.f_20567_.m_20615_(level);
                case 2 -> (LivingEntity) EntityType.f_20509_.m_20615_(level);
                case 3 -> (LivingEntity) EntityType.f_217014_.m_20615_(level);
                default -> (LivingEntity) EntityType.f_20566_.m_20615_(level);
            };
            default -> switch (pick) {
                case 0 -> (LivingEntity) EntityType.f_147034_.m_20615_(level);
                case 1 -> (LivingEntity) EntityType.f_147039_.m_20615_(level);
                case 2 -> (LivingEntity) EntityType.f_20559_.m_20615_(level);
                case 3 -> (LivingEntity) EntityType.f_20516_.m_20615_(level);
                case 4 -> (LivingEntity) EntityType.f_20489_.m_20615_(level);
                default -> (LivingEntity) EntityType.f_20455_.m_20615_(level);
            };
        };
    }

    private static LivingEntity piglin(ClientLevel level, RandomSource random) {
        Piglin pig = EntityType.f_20511_.m_20615_(level);
        if (pig != null) {
            pig.m_34670_(true);
            if (random.m_188499_()) {
                pig.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42430_));
            }
            if (random.m_188503_(8) == 0) {
                pig.m_6863_(true);
            }
        }
        return pig;
    }

    private static LivingEntity villager(ClientLevel level, RandomSource random) {
        Villager v = EntityType.f_20492_.m_20615_(level);
        if (v == null) {
            return null;
        }
        /* A random profession and biome type. */
        List<VillagerProfession> jobs = ForgeRegistries.VILLAGER_PROFESSIONS.getValues().stream().toList();
        List<VillagerType> blends = BuiltInRegistries.f_256934_.m_123024_().toList();
        // Profession and villager type are picked uniformly by index from the registry contents,
        // so any registered entry can appear.
        v.m_34375_(v.m_7141_()
                .m_35565_(jobs.get(random.m_188503_(jobs.size())))
                .m_35567_(blends.get(random.m_188503_(blends.size()))));
        /* One in nine is a child. */
        if (random.m_188503_(9) == 0) {
            v.m_146762_(-24000);
        }
        return v;
    }

    private static LivingEntity beast(ClientLevel level, RandomSource random, double t, List<Integer> cast) {
        // The random index selects a breed from cast, not from all 14, so only this bout's breeds
        // can appear.
        LivingEntity creature = switch (cast.get(random.m_188503_(cast.size()))) {
            case 0 -> (LivingEntity) EntityType.f_20557_.m_20615_(level);
            case 1 -> {
                Sheep sheep = EntityType.f_20520_.m_20615_(level);
                if (sheep != null) {
                    /* Red wool on one half of the ring, blue shades on the other. */
                    sheep.m_29855_(Math.cos(Math.toRadians(t)) < 0
                            ? DyeColor.RED
                            : random.m_188499_() ? DyeColor.BLUE : DyeColor.LIGHT_BLUE);
                }
                yield sheep;
            }
            case 2 -> (LivingEntity) EntityType.f_20510_.m_20615_(level);
            case 3 -> (LivingEntity) EntityType.f_20555_.m_20615_(level);
            case 4 -> (LivingEntity) EntityType.f_20553_.m_20615_(level);
            case 5 -> (LivingEntity) EntityType.f_147035_.m_20615_(level);
            case 6 -> (LivingEntity) EntityType.f_20517_.m_20615_(level);
            case 7 -> (LivingEntity) EntityType.f_20504_.m_20615_(level);
            case 8 -> (LivingEntity) EntityType.f_20499_.m_20615_(level);
            case 9 -> (LivingEntity) EntityType.f_20507_.m_20615_(level);
            case 10 -> (LivingEntity) EntityType.f_20514_.m_20615_(level);
            case 11 -> (LivingEntity) EntityType.f_20466_.m_20615_(level);
            case 12 -> (LivingEntity) EntityType.f_20505_.m_20615_(level);
            default -> (LivingEntity) EntityType.f_217012_.m_20615_(level);
        };
        // One in six ageable creatures is made young, the same adjustment villagers get one time
        // in nine.
        if (creature instanceof AgeableMob mob && random.m_188503_(6) == 0) {
            mob.m_146762_(-24000);
        }
        return creature;
    }

    /** Excitement of section 0, section 1 and the whole house; decays each client tick. */
    private static final float[] EXCITE = new float[3];
    /** When the current wave started, or -1 when there is none. */
    private static long waveAt = -1L;

    /** A hit: the given section goes wild, the rest of the house cheers and everyone looks at the spot. */
    static void strike(int section, Vec3 eye) {
        // Sections other than 0 and 1 raise only the house value, which is still lifted to at
        // least 0.55.
        if (section == 0 || section == 1) {
            EXCITE[section] = Math.max(EXCITE[section], 1f);
        }
        EXCITE[2] = Math.max(EXCITE[2], 0.55f);
        look(eye, 2500L);
    }

    /** Raises every section to at least the given excitement. */
    static void roar(float amount) {
        // All three values are raised to at least the amount, none lowered; amounts above 1
        // survive until decay but roar is clamped to 1 in onRender.
        for (int i = 0; i < 3; i++) {
            EXCITE[i] = Math.max(EXCITE[i], amount);
        }
    }

    /** Decays excitement and starts or stops the wave during intermission and opening. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handling only the END phase makes the decay run once per client tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        for (int section = 0; section < 3; section++) {
            // Decay is 0.012 per tick, so a full cheer of 1 fades to 0 in 84 ticks.
            EXCITE[section] = Math.max(0, EXCITE[section] - 0.012f);
        }
        EmberTournamentPacket t = ArenaSeries.state();
        boolean intermission = ArenaSeries.active() && t != null
                && (t.stage() == EmberArenaKinds.Stage.INTERMISSION || t.stage() == EmberArenaKinds.Stage.OPENING);
        if (intermission) {
            // waveAt is kept while the stage lasts, so the wave keeps running from its start
            // instead of restarting each tick; any other state clears it.
            if (waveAt < 0) {
                waveAt = Util.m_137550_();
            }
        } else {
            waveAt = -1L;
        }
    }

    /** Where the crowd was told to look, and until when. */
    private static Vec3 interest;
    /**
     * Wall-clock milliseconds until which the interest point overrides the action average.
     */
    private static long interestUntil;

    /** Turns the whole crowd toward a point for the given number of milliseconds. */
    static void look(Vec3 eye, long hold) {
        // Each call replaces the previous target and deadline, even if the new hold is shorter.
        interest = eye;
        interestUntil = Util.m_137550_() + hold;
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Runs after the level's entities are drawn, so the puppets share the frame without being
        // part of the level.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (!shown() || minecraft.f_91073_ == null) {
            return;
        }
        // The salt is taken only on the frame a series turns active, and it must be set before the
        // refill check below so the new crowd uses it.
        if (ArenaSeries.active() && !wasSeries && ArenaSeries.state() != null) {
            /* A new series brings its own crowd seed. */
            seriesSalt = ArenaSeries.state().crowdSeed();
        }
        wasSeries = ArenaSeries.active();
        // Any change of level, bout or theme rebuilds the crowd. A changed salt alone does not,
        // because it is not one of the three keys.
        if (madeFor != minecraft.f_91073_ || bout() != filledBout || filledTheme != ArenaTheme.now()) {
            fill(minecraft.f_91073_);
        }
        Vec3 camera = event.getCamera().m_90583_();
        Frustum frustum = event.getFrustum();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        EntityRenderDispatcher dispatcher = minecraft.m_91290_();
        float partial = event.getPartialTick();
        // Level time plus the partial tick gives a smooth frame clock for the hop and tendril
        // cycles.
        float clock = minecraft.f_91073_.m_46467_() + partial;
        long wall = Util.m_137550_();
        /* A fresh look target wins; otherwise the crowd watches the action. */
        Vec3 eye = interest != null && wall < interestUntil ? interest : action();
        /* The wave's current angle on the rim, or NaN when there is no wave. */
        double beat = waveAt < 0 ? Double.NaN : (wall - waveAt) / 1000.0 * 70.0 % 360.0 - 180.0;
        // This dispatcher flag is switched off for the puppets and restored in the outer finally,
        // so a failing frame cannot leave it off.
        dispatcher.m_114468_(false);
        /* The gentleman knight stays off the stands while an arena knight is on the field. */
        boolean knight = knightOnField(minecraft);
        try {
            for (Spectator body : CROWD) {
                LivingEntity puppet = body.puppet;
                // The caretaker is left out of the loop entirely, neither posed nor drawn, while a
                // knight fights.
                if (knight && puppet instanceof GentlemanKnightEntity) {
                    continue;
                }
                Vec3 seat = body.seat;
                if (body.kind == Kind.WALKER) {
                    // A walker's seat is recomputed from wall time, so its culling box and look
                    // angles follow it.
                    seat = walk(body, wall);
                }
                // The type's dimensions are placed at the seat and padded by half a block sideways
                // and a block vertically before culling; a null frustum culls nothing.
                AABB bounds = puppet.m_6095_().m_20680_().m_20393_(seat).m_82377_(0.5, 1.0, 0.5);
                if (frustum != null && !frustum.m_113029_(bounds)) {
                    continue;
                }
                // A body with section -1 follows only the house value; a sectioned body takes the
                // larger of the two.
                float excite = Math.max(EXCITE[2], body.section >= 0 ? EXCITE[body.section] : 0);
                if (!Double.isNaN(beat)) {
                    // The wave moves 70 degrees per second from -180. One second in it is at -110,
                    // so a body at -100 gets 1 - 10/14 ≈ 0.29; bodies more than 14 degrees away
                    // get nothing from it.
                    double onBeat = Math.max(0, 1 - Math.abs(Mth.m_14175_(body.degrees - beat)) / 14.0);
                    excite = Math.max(excite, (float) onBeat);
                }
                // Example: excite 0.55 with keen 1.2 gives 0.66, clamped so no body exceeds a full
                // cheer.
                float roar = Mth.m_14036_(excite * body.keen, 0, 1);
                /* The puppets never tick, so all their motion is set here per frame. */
                double lift = 0;
                if (body.kind == Kind.LEGION || body.kind == Kind.PERSON) {
                    // Only the positive half of the sine is kept, so bodies hop up and rest on the
                    // seat, at most 0.38 high at full roar.
                    lift = Math.max(0, Mth.m_14031_(clock * 0.55f + body.phase)) * 0.38 * roar;
                } else if (body.kind == Kind.BEAST) {
                    // Beasts hop at most 0.2 high and slightly faster than people.
                    lift = Math.max(0, Mth.m_14031_(clock * 0.7f + body.phase)) * 0.2 * roar;
                } else if (body.kind == Kind.FLOATER) {
                    /* Floaters bob slowly whatever the excitement. */
                    lift = Mth.m_14031_(clock * 0.05f + body.phase) * 0.25 + 0.0;
                }
                // Only vertical offsets are applied; STILL, WALKER and WARDEN bodies keep lift 0.
                Vec3 at = seat.m_82520_(0, lift, 0);
                // The look vector starts part-way up the lifted body, so head pitch follows the
                // hop.
                Vec3 look = eye.m_82546_(at.m_82520_(0, puppet.m_20206_() * 0.85, 0));
                // The body yaw faces the arena middle from the seat, using the usual minus-90
                // offset between atan2 angles and entity yaw.
                float yaw = (float) Math.toDegrees(Math.atan2(ArenaVenue.middle().f_82481_ - seat.f_82481_,
                        ArenaVenue.middle().f_82479_ - seat.f_82479_)) - 90;
                /* The body faces the middle; the head turns toward the action, at most 60 degrees. */
                float headYaw = yaw + Mth.m_14036_(Mth.m_14177_(
                        (float) (Mth.m_14136_(look.f_82481_, look.f_82479_) * 57.2957763671875) - 90 - yaw), -60, 60);
                // The constant converts radians to degrees; a target below the head gives a
                // positive pitch.
                float pitch = (float) -(Mth.m_14136_(look.f_82480_,
                        Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)) * 57.2957763671875);
                // Walkers face their direction of travel, but their head yaw is still measured
                // from the middle-facing yaw.
                place(puppet, at, body.kind == Kind.WALKER ? walkYaw(body, wall) : yaw, headYaw, pitch);
                // The offset, up to 62 ticks from phase × 10, puts each puppet at its own point in
                // any animation driven by this counter.
                puppet.f_19797_ = (int) clock + (int) (body.phase * 10);
                if (body.kind == Kind.WALKER) {
                    /* Keeps the legs swinging at a steady walking gait. */
                    puppet.f_267362_.m_267566_(0.35f, 0.4f);
                }
                // The accessor is applied only to the warden body; the previous tendril value is
                // set first so the change runs from last frame's value.
                if (body.kind == Kind.WARDEN && puppet instanceof WardenTendrilAccessor fin) {
                    /* The tendrils flicker with the crowd's excitement. */
                    int clap = Math.round(EXCITE[2] * 10 + Math.max(EXCITE[0], EXCITE[1]) * 4);
                    fin.fantasyweapons$setTendrilO(fin.fantasyweapons$getTendril());
                    // Example: house 0.55 with a section at 1 gives round(5.5 + 4) = 10. The value
                    // is kept for two ticks of every four and zeroed for the other two.
                    fin.fantasyweapons$setTendril(Mth.m_14045_(clap, 0, 10) * ((int) clock % 4 < 2 ? 1 : 0));
                }
                if (body.kind == Kind.LEGION) {
                    // The cheer pose is staged only around this render; unstage in the finally
                    // below undoes it even when rendering throws.
                    ArenaPoses.stageCheer(puppet, roar, clock);
                }
                try {
                    // The position is passed relative to the camera, and the puppet's own yaw as
                    // set by place.
                    dispatcher.m_114384_(puppet, at.f_82479_ - camera.f_82479_, at.f_82480_ - camera.f_82480_,
                            at.f_82481_ - camera.f_82481_, puppet.m_146908_(), partial, pose, buffers, 0xF000F0);
                } catch (RuntimeException offRoster) {
                    /* A puppet whose renderer fails is skipped for this frame. */
                } finally {
                    if (body.kind == Kind.LEGION) {
                        ArenaPoses.unstage(puppet);
                    }
                }
            }
        } finally {
            // Restores the flag switched off before the loop, on every exit path.
            dispatcher.m_114468_(true);
        }
        // The puppet batches are ended once after the loop rather than per body.
        buffers.m_109911_();
        // The water is drawn after the puppets, in its own buffer.
        water(pose, camera);
    }

    /**
     * Built once when the class loads, through the subclass below.
     */
    private static final RenderType WATER = Water.create();

    /** Translucent, unlit, double-sided quads for the tank's water. */
    private static final class Water extends RenderType {
        /**
         * Present only because the RenderType constructor requires it; create builds the type
         * through the parent's factory instead.
         */
        private Water(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setup, Runnable clear) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
        }

        static RenderType create() {
            // Extending RenderType gives this nested class access to the parent's protected
            // factory and state constants.
            return RenderType.m_173215_("arena_tank_water", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 1024,
                    false, true,
                    RenderType.CompositeState.m_110628_().m_173292_(f_173104_).m_110685_(f_110139_)
                            .m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110691_(false));
        }
    }

    /** Draws the water volume of the tank as a translucent box without a bottom. */
    private static void water(PoseStack pose, Vec3 camera) {
        // The water box's world bounds are converted to camera-relative floats below, matching the
        // puppets' camera offset.
        AABB slab = ArenaVenue.tankWater();
        MultiBufferSource.BufferSource out = FxBuffers.get();
        VertexConsumer paint = out.m_6299_(WATER);
        // The current pose matrix is used so the quads share the level's camera transform.
        Matrix4f m = pose.m_85850_().m_252922_();
        float x0 = (float) (slab.f_82288_ - camera.f_82479_), y0 = (float) (slab.f_82289_ - camera.f_82480_),
                z0 = (float) (slab.f_82290_ - camera.f_82481_);
        float x1 = (float) (slab.f_82291_ - camera.f_82479_), y1 = (float) (slab.f_82292_ - camera.f_82480_),
                z1 = (float) (slab.f_82293_ - camera.f_82481_);
        // Fixed bluish colour at alpha 0.32; only red and green are dimmed for low vertices.
        float r = 0.2f, g = 0.48f, b = 0.82f, a = 0.32f;
        // Five faces: the four sides and the top, with no bottom face.
        for (float[] q : new float[][]{
                {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1},
                {x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0},
                {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0},
                {x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1},
                {x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0}}) {
            for (int i = 0; i < 4; i++) {
                /* Lower vertices are darkened. */
                float light = q[i * 3 + 1] > y0 + 0.5f ? 1.0f : 0.75f;
                // Example: a vertex on the floor of a box taller than half a block gets red 0.2 ×
                // 0.75 = 0.15, while a top vertex keeps 0.2.
                paint.m_252986_(m, q[i * 3], q[i * 3 + 1], q[i * 3 + 2]).m_85950_(r * light, g * light, b, a).m_5752_();
            }
        }
        // Ends only this render type's batch, drawing the water on this frame.
        out.m_109912_(WATER);
    }

    /** Sets position, body yaw, head yaw and pitch, with the previous-frame values equal so nothing interpolates. */
    private static void place(LivingEntity puppet, Vec3 at, float bodyYaw, float headYaw, float pitch) {
        // Setting the previous-position and previous-rotation fields to the new values makes the
        // partial-tick interpolation land exactly on the new pose.
        puppet.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        puppet.f_19854_ = puppet.f_19790_ = at.f_82479_;
        puppet.f_19855_ = puppet.f_19791_ = at.f_82480_;
        puppet.f_19856_ = puppet.f_19792_ = at.f_82481_;
        puppet.m_146922_(bodyYaw);
        puppet.f_19859_ = bodyYaw;
        puppet.f_20884_ = bodyYaw;
        puppet.f_20883_ = bodyYaw;
        puppet.f_20886_ = headYaw;
        puppet.f_20885_ = headYaw;
        puppet.m_146926_(pitch);
        puppet.f_19860_ = pitch;
    }

    /** Walkers pace up to 30 degrees either side of their seat along the front row, driven by wall time. */
    private static Vec3 walk(Spectator p, long wall) {
        // The pace follows a sine of wall seconds × 0.05, a full back-and-forth in about 126
        // seconds; at 31 seconds the walker is about 30 degrees past its seat.
        double phase = wall / 1000.0 * 0.6;
        double pace = Math.sin(phase / 12.0) * 30;
        return ArenaVenue.seat(0, p.degrees + pace).m_82492_(0.0, 0.0, 0.0);
    }

    /** Faces a walker along its current direction of travel. */
    private static float walkYaw(Spectator p, long wall) {
        double phase = wall / 1000.0 * 0.6;
        double pace = Math.sin(phase / 12.0) * 30;
        // The sign of the cosine tells which way the sine is moving, so the heading is the tangent
        // at ±90 degrees from the current rim angle.
        double heading = Math.toRadians(p.degrees + pace + (Math.cos(phase / 12.0) > 0 ? 90 : -90));
        // atan2 of the heading's sine and cosine folds it into -180 to 180 before the usual
        // minus-90 yaw offset.
        return (float) Math.toDegrees(Math.atan2(Math.sin(heading), Math.cos(heading))) - 90;
    }

    /**
     * Where the crowd watches: the average position of the living units on the field, raised by one
     * block. With nobody alive, a draw alternates between the two coaches; otherwise the middle.
     */
    private static Vec3 action() {
        // Falls back to the arena middle when no state has arrived or no level is loaded.
        Minecraft minecraft = Minecraft.m_91087_();
        EmberArenaStatePacket state = EmberArenaClient.state;
        if (state == null || minecraft.f_91073_ == null) {
            return ArenaVenue.middle();
        }
        Vec3 sum = Vec3.f_82478_;
        int living = 0;
        // Only living units count; dead or unresolved ids neither add to the sum nor to the count.
        for (EmberArenaStatePacket.UnitView unit : state.units()) {
            Entity e = minecraft.f_91073_.m_6815_(unit.entityId());
            if (e instanceof LivingEntity l && l.m_6084_()) {
                sum = sum.m_82549_(e.m_20182_());
                living++;
            }
        }
        if (living == 0) {
            EmberTournamentPacket t = ArenaSeries.state();
            // During a draw the target switches coaches every 4 seconds of wall time: left for
            // even 4-second blocks, right for odd.
            if (ArenaSeries.active() && t != null && t.stage() == EmberArenaKinds.Stage.DRAW) {
                return ArenaCoaches.head(Util.m_137550_() / 4000L % 2L == 0L
                        ? EmberArenaKinds.Side.LEFT : EmberArenaKinds.Side.RIGHT);
            }
            return ArenaVenue.middle();
        }
        // Example: living units at x 0 and x 4, both at y 10, give the point (2, 11) at their mean
        // z.
        return sum.m_82490_(1.0 / living).m_82520_(0, 1, 0);
    }
}
