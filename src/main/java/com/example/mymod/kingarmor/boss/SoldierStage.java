/*
 * Stages a small preview battle between kingdom legion members and rebel expedition members, with
 * the scenario picked by the subject's prefix, and drives their fighting each tick. set discards
 * every soldier it spawned before and nearby horses, then reseeds the shared Random from the
 * subject so layouts and rolls repeat, then spawns the scenario. tick steers each living soldier
 * toward the nearest living enemy and lands a blow BLOW_TICKS after each swing. MEN is static
 * shared state, so tick and census only see what the latest set spawned.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.unsetting.UnsettingPeople;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/** Two small armies staged for preview, including a battle charge. */
public final class SoldierStage {
    private static final Logger LOGGER = LogUtils.getLogger();

    private SoldierStage() {}

    /**
     * Per-soldier state. side is 1 or 2 and indexes census's array; a non-null march sends the
     * soldier to a fixed point and skips all fighting; passive soldiers never pick foes or swing;
     * hold keeps a soldier from pathing while its gap is over 3; hitAt of -1 means no blow is
     * pending.
     */
    private static final class Man {
        final Mob mob;
        final int side; // 1 kingdom, 2 rebels
        final float blow;
        boolean passive;
        boolean hold;
        Vec3 march;
        int nextStrike;
        int hitAt = -1;
        int nextPath;
        Mob foe;

        Man(Mob mob, int side, float blow) {
            this.mob = mob;
            this.side = side;
            this.blow = blow;
        }
    }

    /**
     * Every soldier spawned through add, kept until the next set discards them.
     */
    private static final List<Man> MEN = new ArrayList<>();
    /**
     * Seeded with 11 here, but set reseeds it from the subject before spawning.
     */
    private static final Random RANDOM = new Random(11L);
    private static final UUID NOBODY = new UUID(0x5057L, 0x4147L);

    /**
     * Kingdom soldier on side 1: with shield the offhand gets Items.f_42740_, a JINJUN person, 38
     * health and blow 6; without it an empty offhand, a GUARD person, 32 health and blow 5.
     */
    private static Man king(ServerLevel level, Vec3 at, float yaw, boolean shield) {
        OldKingdomLegionEntity man = NewKingUnitFactory.createLegionMember(level, NOBODY,
                OldKingdomLegionKind.JINJUN, false, 1.0D);
        man.getPersistentData().m_128379_("fw_dev_preview", true);
        man.setSiegeSide(1);
        man.setPerson((shield ? UnsettingPeople.JINJUN : UnsettingPeople.GUARD).pick(RANDOM));
        man.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        man.m_8061_(EquipmentSlot.OFFHAND,
                shield ? new ItemStack(Items.f_42740_) : ItemStack.f_41583_);
        return add(level, man, at, yaw, 1, shield ? 38.0F : 32.0F, shield ? 6.0F : 5.0F);
    }

    /**
     * Rebel on side 2: bow picks Items.f_42428_ for the main hand, 20 health and blow 4; otherwise
     * 30 health and blow 5.
     */
    private static Man rebel(ServerLevel level, Vec3 at, float yaw, boolean bow) {
        ExpeditionLegionEntity man = NewKingUnitFactory.createExpeditionMember(level, NOBODY,
                false, false);
        man.getPersistentData().m_128379_("fw_dev_preview", true);
        man.setSiegeControlled(true);
        man.setPerson(UnsettingPeople.REBEL.pick(RANDOM));
        Item item = bow ? Items.f_42428_ : Items.f_42383_;
        man.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(item));
        man.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        return add(level, man, at, yaw, 2, bow ? 20.0F : 30.0F, bow ? 4.0F : 5.0F);
    }

    /**
     * The max-health attribute is raised before health is set, so a value above the default is
     * kept; the first swing waits 12 to 25 ticks so soldiers do not strike in unison.
     */
    private static Man add(ServerLevel level, Mob mob, Vec3 at, float yaw, int side,
            float health, float blow) {
        mob.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
        mob.m_5616_(yaw);
        mob.m_5618_(yaw);
        AttributeInstance max = mob.m_21051_(Attributes.f_22276_);
        if (max != null) max.m_22100_(health);
        mob.m_21153_(health);
        mob.m_21559_(false);
        level.m_7967_(mob);
        Man soldier = new Man(mob, side, blow);
        soldier.nextStrike = 12 + RANDOM.nextInt(14);
        MEN.add(soldier);
        return soldier;
    }

    public static void set(ServerLevel level, Vec3 stand, String subject) {
        // Discards the old mobs before clearing the list, since once cleared they could no longer
        // be reached.
        for (Man soldier : MEN) soldier.mob.m_146870_();
        MEN.clear();
        for (Horse horse : level.m_45976_(Horse.class, new AABB(stand, stand).m_82400_(60.0D))) {
            horse.m_146870_();
        }
        // String.hashCode is fixed for a given string, so the same subject always gives the same
        // jitter and rolls.
        RANDOM.setSeed(subject.hashCode());
        // The first matching prefix wins, and any subject matching none gets the default melee.
        if (subject.startsWith("duel_sword")) {
            king(level, stand.m_82520_(0.0D, 0.0D, 0.95D), 180.0F, false);
            rebel(level, stand.m_82520_(0.0D, 0.0D, -0.95D), 0.0F, false);
        } else if (subject.startsWith("duel_shield")) {
            king(level, stand.m_82520_(0.0D, 0.0D, 0.95D), 180.0F, true);
            rebel(level, stand.m_82520_(0.0D, 0.0D, -0.95D), 0.0F, true);
        } else if (subject.startsWith("falls")) {
            // Three one-health passive rebels stand at x -3, 0 and 3, only the middle one with a
            // bow; each gets an executioner 1.9 away on -z, +z or +x, whose first strikes at ticks
            // 10, 14 and 18 stagger the falls.
            for (int i = 0; i < 3; i++) {
                Man victim = rebel(level, stand.m_82520_(-3 + i * 3, 0.0D, 0.0D),
                        180.0F, i == 1);
                victim.passive = true;
                victim.mob.m_21153_(1.0F);
                Vec3 source = i == 0 ? new Vec3(0.0D, 0.0D, -1.9D)
                        : i == 1 ? new Vec3(0.0D, 0.0D, 1.9D) : new Vec3(1.9D, 0.0D, 0.0D);
                Man executioner = king(level, victim.mob.m_20182_().m_82549_(source),
                        i == 0 ? 0.0F : i == 1 ? 180.0F : 90.0F, false);
                executioner.nextStrike = 10 + i * 4;
            }
        } else if (subject.startsWith("march")) {
            // Both sides march in parallel columns toward fixed points.
            for (int i = 0; i < 6; i++) {
                // i % 3 picks the column and i / 3 the row, so guards start at z 9 and 10.6 and
                // head for z -4 and -2.4; only the first row has shields. Rebels start with up to
                // 1 block of jitter but march to unjittered points.
                Man guard = king(level, stand.m_82520_(-2.5D + (i % 3) * 1.6D, 0.0D,
                        9.0D + (i / 3) * 1.6D), 180.0F, i < 3);
                guard.march = stand.m_82520_(-2.5D + (i % 3) * 1.6D, 0.0D,
                        -4.0D + (i / 3) * 1.6D);
                Man column = rebel(level, stand.m_82520_(3.0D + (i % 3) * 1.5D
                        + RANDOM.nextDouble(), 0.0D, 9.0D + (i / 3) * 1.8D
                        + RANDOM.nextDouble()), 180.0F, i % 2 == 0);
                column.march = stand.m_82520_(3.0D + (i % 3) * 1.5D,
                        0.0D, -4.0D + (i / 3) * 1.8D);
            }
        } else if (subject.startsWith("rider")) {
            Man captain = king(level, stand.m_82520_(1.3D, 0.0D, 0.2D), 180.0F, false);
            Horse mount = EntityType.f_20457_.m_20615_(level);
            // Only when the horse is created does the captain get the mount; either way the
            // captain's health drops to 11.
            if (mount != null) {
                mount.m_7678_(stand.f_82479_ + 1.3D, stand.f_82480_,
                        stand.f_82481_ + 0.2D, 180.0F, 0.0F);
                mount.m_30651_(true);
                mount.m_21557_(true);
                mount.m_141942_(401).m_142104_(new ItemStack(Items.f_42651_));
                level.m_7967_(mount);
                captain.mob.m_7998_(mount, true);
            }
            captain.mob.m_21153_(11.0F);
            rebel(level, stand.m_82520_(0.0D, 0.0D, -0.9D), 0.0F, false);
            rebel(level, stand.m_82520_(2.6D, 0.0D, -0.6D), 0.0F, true);
        } else if (subject.startsWith("charge")) {
            // Kingdom lines hold their ground while rebels charge from afar.
            for (int i = 0; i < 10; i++) {
                // Two rows of five at z 5 and 6.8, the front row shielded and all holding, against
                // rebels starting 17 to 20 blocks back.
                Man rider = king(level, stand.m_82520_(-4.0D + (i % 5) * 2.0D, 0.0D,
                        5.0D + (i / 5) * 1.8D), 180.0F, i < 5);
                rider.hold = true;
                rebel(level, stand.m_82520_(-5.0D + i * 1.1D + RANDOM.nextDouble() * 0.5D,
                        0.0D, -17.0D - RANDOM.nextDouble() * 3.0D), 0.0F, i % 2 == 0);
            }
        } else {
            // Opposing lines close to a melee.
            for (int i = 0; i < 8; i++) {
                // Eight per side; every third kingdom soldier (i = 0, 3, 6) has a shield and rows
                // alternate between z 4.5 and 5.3.
                king(level, stand.m_82520_(-5.0D + i * 1.45D, 0.0D, 4.5D
                        + (i % 2) * 0.8D), 180.0F, i % 3 == 0);
                rebel(level, stand.m_82520_(-5.4D + i * 1.5D + RANDOM.nextDouble() * 0.5D,
                        0.0D, -4.5D - RANDOM.nextDouble() * 1.6D), 0.0F, i % 2 == 0);
            }
        }
    }

    public static void tick(ServerLevel level, int age) {
        for (Man soldier : MEN) {
            Mob mob = soldier.mob;
            if (!mob.m_6084_()) continue;
            // If m_20202_ returns a Mob, that Mob's navigation is steered instead of the soldier's
            // own.
            Mob pathfinder = mob.m_20202_() instanceof Mob mount ? mount : mob;
            if (soldier.march != null) {
                // Marching soldiers repath every 20 ticks and never fight.
                if (age >= soldier.nextPath) {
                    pathfinder.m_21573_().m_26519_(soldier.march.f_82479_,
                            soldier.march.f_82480_, soldier.march.f_82481_, 1.0D);
                    soldier.nextPath = age + 20;
                }
                continue;
            }
            // A pending blow resolves before the passive check and lands only if the foe is alive
            // and m_20270_ is under 3.2; damage is blow times 0.8 to 1.2, so blow 5 deals 4 to 6.
            if (soldier.hitAt >= 0 && age >= soldier.hitAt) {
                soldier.hitAt = -1;
                if (soldier.foe != null && soldier.foe.m_6084_()
                        && mob.m_20270_(soldier.foe) < 3.2D) {
                    boolean landed = soldier.foe.m_6469_(mob.m_269291_().m_269333_(mob),
                            soldier.blow * (0.8F + RANDOM.nextFloat() * 0.4F));
                    if (!landed) {
                        LOGGER.info("SOLDIER STAGE blow refused: {} on {}",
                                mob.m_6095_(), soldier.foe.m_6095_());
                    }
                }
            }
            if (soldier.passive) continue;
            // Picks the nearest living soldier of the other side by squared distance; with none
            // left the soldier stands down.
            Mob foe = null;
            double nearest = Double.MAX_VALUE;
            for (Man other : MEN) {
                if (other.side == soldier.side || !other.mob.m_6084_()) continue;
                double sq = other.mob.m_20280_(mob);
                if (sq < nearest) { nearest = sq; foe = other.mob; }
            }
            soldier.foe = foe;
            if (foe == null) {
                mob.m_21561_(false);
                mob.m_6710_(null);
                continue;
            }
            mob.m_21561_(Math.sqrt(nearest) < 16.0D);
            // Gap between edges: centres 2 apart with widths 0.6 each give 1.4, above the 1.3
            // reach, so the soldier keeps closing; the reach is 2.2 when m_20159_ is true.
            double distance = Math.sqrt(nearest)
                    - (mob.m_20205_() + foe.m_20205_()) / 2.0F;
            if (distance > (mob.m_20159_() ? 2.2D : 1.3D)) {
                // Repaths at most every 8 ticks; speed is 1.32 when the offhand item passes
                // m_41619_ and the gap is under 9, otherwise 1.12.
                if (age >= soldier.nextPath && !mob.m_20159_()
                        && !(soldier.hold && distance > 3.0D)) {
                    pathfinder.m_21573_().m_5624_(foe,
                            mob.m_21206_().m_41619_() && distance < 9.0D ? 1.32D : 1.12D);
                    soldier.nextPath = age + 8;
                }
                mob.m_21563_().m_24960_(foe, 30.0F, 30.0F);
            } else {
                pathfinder.m_21573_().m_26573_();
                mob.m_21391_(foe, 22.0F, 22.0F);
                // Swings only when no blow is pending, schedules the hit BLOW_TICKS later and the
                // next swing 16 to 35 ticks on.
                if (age >= soldier.nextStrike && soldier.hitAt < 0) {
                    mob.m_6674_(InteractionHand.MAIN_HAND);
                    soldier.hitAt = age + SoldierBody.BLOW_TICKS;
                    soldier.nextStrike = age + 16 + RANDOM.nextInt(20);
                }
            }
        }
    }

    public static String census() {
        // Index 0 stays unused because sides are numbered 1 and 2.
        int[] alive = new int[3];
        for (Man soldier : MEN) if (soldier.mob.m_6084_()) alive[soldier.side]++;
        return "kingdom " + alive[1] + " rebels " + alive[2];
    }
}
