/*
 * Builds one skeleton per call for a legion spawn. The slot number picks the role, the persistent
 * tag gets membership, ownership, lifetime and mode flags, and the entity is placed near the
 * owner. It is then equipped with trimmed armor and the profile weapon, given its health and
 * attack values and its legion goals, and added to the level. Slot 0 is the formation leader. It
 * receives the same leader UUID that every member stores under LEADER_UUID_KEY. A null return
 * means the entity could not be created or added.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.GuardVoiceHandler;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.armortrim.ArmorTrim;
import net.minecraft.world.item.armortrim.TrimMaterial;
import net.minecraft.world.item.armortrim.TrimPattern;

/** Creates, equips and spawns individual legion members. */
final class LegionMemberFactory {

    private LegionMemberFactory() {}

    static Skeleton create(ServerLevel level, LegionSpawnRequest request, LegionDefinition definition, UUID legionId,
            UUID formationLeaderId, int slot, int total, RandomSource randomSource) {
        Skeleton skeleton = EntityType.f_20524_.m_20615_(level);
        // A null from the entity type ends the call before any state is written.
        if (skeleton == null) return null;

        // Roles by slot: 0 LEADER, 1 VANGUARD, total − 1 SUPPORT, otherwise GUARD. With total 5,
        // slots 0–4 become LEADER, VANGUARD, GUARD, GUARD, SUPPORT. With total 2, slot 1 is
        // VANGUARD because that test comes first.
        boolean formationLeader = slot == 0;
        // Only the leader receives formationLeaderId through m_20084_, the same ID each member
        // records as its leader.
        if (formationLeader) skeleton.m_20084_(formationLeaderId);
        LegionRole role = formationLeader ? LegionRole.LEADER
                : slot == 1 ? LegionRole.VANGUARD : slot == total - 1 ? LegionRole.SUPPORT : LegionRole.GUARD;
        LegionManager.initializeMember(skeleton, request.owner().m_20148_(), legionId, formationLeaderId,
                definition.type().id(), role, slot);
        // initializeMember runs first, then the spawn, lifetime and mode flags are added to the
        // same tag.
        initializePersistentData(level, skeleton, request);

        BlockPos pos = LegionSpawnPlacement.find(level, request.owner().m_20183_(), randomSource);
        // Adding 0.5 to the block X and Z centres the guard in the block LegionSpawnPlacement
        // found near the owner; the yaw is a random value times 360.
        skeleton.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D,
                randomSource.m_188501_() * 360.0F, 0.0F);
        skeleton.m_21553_(false);
        skeleton.m_6863_(false);
        skeleton.m_20225_(true);
        skeleton.m_21530_();
        configureEquipment(level, skeleton, definition, formationLeader);
        // Commander mode scales max health only, for every member spawned in that mode: a profile
        // health of 40 becomes 100. Attack damage is never scaled.
        double multiplier = request.mode() == LegionSpawnRequest.SpawnMode.ARMY_STANDARD_COMMANDER ? 2.5D : 1.0D;
        applyAttributes(skeleton, formationLeader ? definition.commander() : definition.soldier(), multiplier);
        LegionGuardGoals.configure(skeleton);
        // If the level does not accept the entity, m_146870_() is called on it and null is
        // returned; the leader's voice plays only after a successful add.
        if (!level.m_7967_(skeleton)) {
            skeleton.m_146870_();
            return null;
        }
        if (formationLeader) {
            GuardVoiceHandler.playGuardVoice(level, skeleton.m_20183_(), MyMod.GUARD_ATTACK, 6.0F);
        }
        return skeleton;
    }

    /**
     * The spawn tick comes from the server tick counter, while the expiry uses m_129783_() level
     * time, the clock the lifecycle handler compares against.
     */
    private static void initializePersistentData(ServerLevel level, Skeleton skeleton, LegionSpawnRequest request) {
        CompoundTag tag = skeleton.getPersistentData();
        tag.m_128379_("IsKingGuard", true);
        tag.m_128379_("IsSummonedKingGuard", true);
        tag.m_128379_("NoDrops", true);
        tag.m_128356_("mymod:summoned_guard_spawn_tick", level.m_7654_().m_129921_());
        LegionSpawnRequest.LifetimePolicy policy = request.lifetimePolicy();
        long duration = policy.durationTicks(level);
        // A zero or negative duration writes no expiry. A guard left without one and without the
        // test or army-standard flag gets a TIMED expiry from LegionLifecycleHandler when it joins
        // a level or on its cleanup tick.
        if (duration > 0L) {
            tag.m_128356_("fantasyweapons:legion_expires_at",
                    level.m_7654_().m_129783_().m_46467_() + duration);
        }
        if (policy.isTestLegion()) tag.m_128379_("fantasyweapons:test_legion", true);
        if (policy == LegionSpawnRequest.LifetimePolicy.ARMY_STANDARD) {
            tag.m_128379_("fantasyweapons:army_standard_legion", true);
            // Army-standard guards also record the current ArmyStandardSession ID.
            tag.m_128362_("fantasyweapons:server_session", ArmyStandardSession.id());
        }
        // The champion flag depends on the spawn mode, not on the lifetime policy.
        if (request.mode() == LegionSpawnRequest.SpawnMode.ARMY_STANDARD_COMMANDER) {
            tag.m_128379_("fantasyweapons:army_standard_champion", true);
        }
    }

    private static void configureEquipment(ServerLevel level, Skeleton skeleton, LegionDefinition definition,
            boolean formationLeader) {
        LegionDefinition.MemberProfile profile = formationLeader
                ? definition.commander()
                : definition.soldier();
        ItemStack mainHand = new ItemStack(profile.weapon());
        mainHand.m_41663_(profile.enchantment(), profile.enchantmentLevel());
        skeleton.m_21008_(InteractionHand.MAIN_HAND, mainHand);
        // The leader wears the legion banner in the HEAD slot, so its commander armor has no
        // helmet piece. The offhand item goes to every legion type except HUGUAN. Soldiers get all
        // four armor pieces.
        if (formationLeader) {
            skeleton.m_6593_(null);
            skeleton.m_20340_(false);
            skeleton.m_8061_(EquipmentSlot.HEAD, LegionBannerFactory.create(definition));
            if (definition.type() != LegionType.HUGUAN) {
                skeleton.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
            }
            equipCommanderArmor(level, skeleton, definition);
        } else {
            equipSoldierArmor(level, skeleton, definition);
        }
    }

    private static void applyAttributes(Skeleton skeleton, LegionDefinition.MemberProfile profile, double multiplier) {
        // The scaled value sets both the max-health base and, through m_21153_, the starting
        // value.
        double maxHealth = profile.maxHealth() * multiplier;
        skeleton.m_21051_(Attributes.f_22276_).m_22100_(maxHealth);
        skeleton.m_21153_((float) maxHealth);
        skeleton.m_21051_(Attributes.f_22281_).m_22100_(profile.attackDamage());
    }

    private static void equipCommanderArmor(ServerLevel level, Skeleton skeleton, LegionDefinition definition) {
        skeleton.m_8061_(EquipmentSlot.CHEST,
                makeTrimmedArmor(Items.f_42481_, definition.trimMaterial(), definition.trimPattern(), level));
        skeleton.m_8061_(EquipmentSlot.LEGS,
                makeTrimmedArmor(Items.f_42482_, definition.trimMaterial(), definition.trimPattern(), level));
        skeleton.m_8061_(EquipmentSlot.FEET,
                makeTrimmedArmor(Items.f_42483_, definition.trimMaterial(), definition.trimPattern(), level));
    }

    private static void equipSoldierArmor(ServerLevel level, Skeleton skeleton, LegionDefinition definition) {
        skeleton.m_8061_(EquipmentSlot.HEAD,
                makeTrimmedArmor(Items.f_42468_, definition.trimMaterial(), definition.trimPattern(), level));
        skeleton.m_8061_(EquipmentSlot.CHEST,
                makeTrimmedArmor(Items.f_42469_, definition.trimMaterial(), definition.trimPattern(), level));
        skeleton.m_8061_(EquipmentSlot.LEGS,
                makeTrimmedArmor(Items.f_42470_, definition.trimMaterial(), definition.trimPattern(), level));
        skeleton.m_8061_(EquipmentSlot.FEET,
                makeTrimmedArmor(Items.f_42471_, definition.trimMaterial(), definition.trimPattern(), level));
    }

    /**
     * Looks up the definition's trim material and pattern by key in the level's registries and
     * applies one ArmorTrim to a new stack. The ArmorItem cast throws ClassCastException for a
     * non-armor item; each call here passes a fixed Items constant.
     */
    private static ItemStack makeTrimmedArmor(Item armorItem,
            ResourceKey<TrimMaterial> trimMaterial,
            ResourceKey<TrimPattern> pattern,
            ServerLevel level) {
        RegistryAccess registryAccess = level.m_9598_();
        Registry<TrimMaterial> trimMaterials = registryAccess.m_175515_(Registries.f_266076_);
        Registry<TrimPattern> trimPatterns = registryAccess.m_175515_(Registries.f_266063_);

        Holder.Reference<TrimMaterial> material = trimMaterials.m_246971_(trimMaterial);
        Holder.Reference<TrimPattern> usedPattern = trimPatterns.m_246971_(pattern);

        ItemStack stack = new ItemStack((ArmorItem) armorItem);
        ArmorTrim trim = new ArmorTrim(material, usedPattern);
        ArmorTrim.m_266570_(registryAccess, stack, trim);
        return stack;
    }
}
