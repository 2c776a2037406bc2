/*
 * Places two kinds of trophy on top of a clicked block, a legion banner stand and a broken-crown
 * pedestal, and gives the placed item back when a player uses or hits it. Each trophy is a group
 * of block, item and text display entities around one Interaction root. Every entity in a group
 * carries the same random group UUID in its persistent data, and only the root also stores the
 * placed item, which is what the later handlers look for. Root ids and their dimension enter
 * ACTIVE_ROOTS on placement and on level join, and leave it on level leave, retrieval or server
 * stop. The level tick walks that map every eighth tick to emit particles around roots that have a
 * player nearby.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.legion.LegionBannerFactory;
import com.example.mymod.kingarmor.legion.LegionType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class EmberThroneDisplayHandler {
    /**
     * Roots get "banner" or "crown" here and every child part gets "part"; emitAtmosphere reads it
     * to pick the crown effects.
     */
    private static final String DISPLAY_KEY = "fantasyweapons:ember_display";
    /**
     * Written only on roots, as a saved one-item copy of the placed stack; its presence is what
     * marks an entity as a root for retrieval, onJoin and the tick loop.
     */
    private static final String ITEM_KEY = "fantasyweapons:ember_display_item";
    private static final String KIND_KEY = "fantasyweapons:ember_display_kind";
    private static final String GROUP_KEY = "fantasyweapons:ember_display_group";
    /**
     * Set on a root while a retrieval runs, so a second hook firing for the same click or hit
     * cannot hand out the item twice.
     */
    private static final String CLAIMING_KEY = "fantasyweapons:ember_display_claiming";
    /**
     * Maps root UUID to its dimension and is shared by all levels; each level's tick handles only
     * the entries whose dimension matches its own.
     */
    private static final Map<UUID, ResourceKey<Level>> ACTIVE_ROOTS = new HashMap<>();

    private EmberThroneDisplayHandler() {
    }

    /**
     * Returns false without consuming anything when the clicked face is not UP, the root cannot be
     * created or the level refuses to add it. On success it spawns the parts, registers the root,
     * takes one item and plays a sound.
     */
    static boolean placeLegionBanner(ServerLevel level, UseOnContext context, OldKingdomLegionKind kind) {
        if (context.m_43719_() != Direction.UP) {
            return false;
        }

        BlockPos pos = context.m_8083_().m_7494_();
        // Adding 180 turns the display to face the placing player; with no player the yaw is 0.
        float yaw = context.m_43723_() == null ? 0.0f : context.m_43723_().m_146908_() + 180.0f;
        UUID group = UUID.randomUUID();
        Interaction root = createRoot(level, pos, yaw, context.m_43722_(), "banner", group, 2.7f, 3.4f);
        if (root == null) {
            return false;
        }

        // The kind is written before the root is added, so it is saved with the entity and later
        // read back by parseKind.
        root.getPersistentData().m_128359_(KIND_KEY, kind.m_7912_());
        if (!level.m_7967_(root)) {
            return false;
        }

        // The parts are spawned only after the root is accepted, so a refused root leaves no parts
        // behind.
        spawnBannerDisplay(level, pos, yaw, group, kind);
        ACTIVE_ROOTS.put(root.m_20148_(), level.m_46472_());
        consume(context);
        level.m_5594_(null, pos, SoundEvents.f_12200_, SoundSource.BLOCKS, 0.9f, 0.82f);
        return true;
    }

    /**
     * Same flow as the banner, without a kind; emitAtmosphere tells the crown apart by its "crown"
     * DISPLAY_KEY value.
     */
    static boolean placeBrokenCrown(ServerLevel level, UseOnContext context) {
        if (context.m_43719_() != Direction.UP) {
            return false;
        }

        BlockPos pos = context.m_8083_().m_7494_();
        float yaw = context.m_43723_() == null ? 0.0f : context.m_43723_().m_146908_() + 180.0f;
        UUID group = UUID.randomUUID();
        Interaction root = createRoot(level, pos, yaw, context.m_43722_(), "crown", group, 2.8f, 2.2f);
        if (root == null || !level.m_7967_(root)) {
            return false;
        }

        // This must run before consume, because the crown copy and the inscription are read from
        // the held stack, and a one-item stack is empty once it has shrunk.
        spawnCrownDisplay(level, pos, yaw, group, context.m_43722_());
        ACTIVE_ROOTS.put(root.m_20148_(), level.m_46472_());
        consume(context);
        level.m_5594_(null, pos, SoundEvents.f_12200_, SoundSource.BLOCKS, 0.88f, 1.02f);
        return true;
    }

    /**
     * Builds the root but does not add it to the level; the caller must do that and check the
     * result. The root sits at the centre of the block's top face.
     */
    private static Interaction createRoot(
        ServerLevel level,
        BlockPos pos,
        float yaw,
        ItemStack placedStack,
        String displayType,
        UUID group,
        float width,
        float height
    ) {
        Interaction root = EntityType.f_271243_.m_20615_(level);
        if (root == null) {
            return null;
        }

        // The entity is saved to a tag, its size and response fields are set by name, and then it
        // is loaded back from that tag to configure it.
        CompoundTag tag = root.m_20240_(new CompoundTag());
        tag.m_128350_("width", width);
        tag.m_128350_("height", height);
        tag.m_128379_("response", true);
        root.m_20258_(tag);
        root.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yaw, 0.0f);
        CompoundTag data = root.getPersistentData();
        data.m_128359_(DISPLAY_KEY, displayType);
        data.m_128362_(GROUP_KEY, group);
        // Only one item is stored, so retrieval returns exactly one, e.g. placing from a stack of
        // 16 stores a count of 1.
        ItemStack stored = placedStack.m_41777_();
        stored.m_41764_(1);
        data.m_128365_(ITEM_KEY, stored.m_41739_(new CompoundTag()));
        return root;
    }

    /**
     * Builds the banner stand from the bottom up: a base block at 0.02, a trim block at 0.30, a
     * 0.055-wide pole 2.48 tall from 0.38, the banner at 2.06 nudged 0.045 forward, and two items
     * mirrored at x = ±0.48 and ±38 degrees. Each switch covers all three kinds.
     */
    private static void spawnBannerDisplay(ServerLevel level, BlockPos pos, float yaw, UUID group, OldKingdomLegionKind kind) {
        Block base = switch (kind) {
            case JINJUN -> Blocks.f_50706_;
            case YUESHEN -> Blocks.f_152490_;
            case HUGUAN -> Blocks.f_50723_;
        };
        Block trim = switch (kind) {
            case JINJUN -> Blocks.f_50735_;
            case YUESHEN -> Blocks.f_50472_;
            case HUGUAN -> Blocks.f_50692_;
        };
        int tint = kind.color();
        spawnBlock(level, pos, yaw, group, base, new Vec3(0.0, 0.02, 0.0), new Vector3f(1.65f, 0.28f, 1.35f), tint);
        spawnBlock(level, pos, yaw, group, trim, new Vec3(0.0, 0.30, 0.0), new Vector3f(1.12f, 0.16f, 0.92f), tint);
        spawnBlock(
            level,
            pos,
            yaw,
            group,
                kind == OldKingdomLegionKind.YUESHEN ? Blocks.f_50075_ : Blocks.f_50074_,
            new Vec3(0.0, 0.38, 0.0),
            new Vector3f(0.055f, 2.48f, 0.055f),
            tint
        );

        // The legion kind is mapped to its LegionType so the factory can build the matching banner
        // stack.
        ItemStack banner = LegionBannerFactory.create(playerLegionType(kind));
        spawnItem(
            level,
            pos,
            yaw,
            group,
            banner,
            new Vec3(0.0, 2.06, 0.0),
            new Vector3f(1.52f, 1.52f, 1.52f),
            new Quaternionf(),
            tint,
            0.045
        );
        Item icon = switch (kind) {
            case JINJUN -> MyMod.BLAZING_SUN.get();
            case YUESHEN -> MyMod.MOON_RITE.get();
            case HUGUAN -> MyMod.SPIRIT_FOX.get();
        };
        spawnItem(level, pos, yaw, group, new ItemStack(icon), new Vec3(-0.48, 0.80, 0.13),
            new Vector3f(0.86f, 0.86f, 0.86f), new Quaternionf().rotateZ((float) Math.toRadians(-38.0)), tint);
        spawnItem(level, pos, yaw, group, new ItemStack(Items.f_42383_), new Vec3(0.48, 0.80, 0.13),
            new Vector3f(0.82f, 0.82f, 0.82f), new Quaternionf().rotateZ((float) Math.toRadians(38.0)), tint);
    }

    /**
     * Stacks three blocks that narrow upward, puts a one-item copy of the placed crown on top at
     * 1.15 rotated -8 degrees about X, flanks it with two smaller items and adds an inscription
     * 0.80 along local z.
     */
    private static void spawnCrownDisplay(ServerLevel level, BlockPos pos, float yaw, UUID group, ItemStack placedStack) {
        int tint = 0xA13E24;
        spawnBlock(level, pos, yaw, group, Blocks.f_50735_, new Vec3(0.0, 0.02, 0.0), new Vector3f(1.85f, 0.30f, 1.55f), tint);
        spawnBlock(level, pos, yaw, group, Blocks.f_50080_, new Vec3(0.0, 0.32, 0.0), new Vector3f(1.18f, 0.28f, 0.92f), tint);
        spawnBlock(level, pos, yaw, group, Blocks.f_50706_, new Vec3(0.0, 0.60, 0.0), new Vector3f(0.72f, 0.15f, 0.58f), 0xD16D2B);

        ItemStack crown = placedStack.m_41777_();
        crown.m_41764_(1);
        spawnItem(level, pos, yaw, group, crown, new Vec3(0.0, 1.15, 0.0), new Vector3f(1.18f, 1.18f, 1.18f),
            new Quaternionf().rotateX((float) Math.toRadians(-8.0)), 0xE2642D);

        spawnItem(level, pos, yaw, group, new ItemStack(Items.f_42587_), new Vec3(-0.62, 0.52, 0.16),
            new Vector3f(0.46f, 0.46f, 0.46f), new Quaternionf().rotateZ((float) Math.toRadians(-48.0)), 0xE09A3F);
        spawnItem(level, pos, yaw, group, new ItemStack(Items.f_42587_), new Vec3(0.58, 0.47, 0.10),
            new Vector3f(0.40f, 0.40f, 0.40f), new Quaternionf().rotateZ((float) Math.toRadians(35.0)), 0xE09A3F);
        spawnText(level, pos, yaw, group, crownInscription(placedStack), new Vec3(0.0, 0.42, 0.80));
    }

    /**
     * Does nothing if the entity cannot be created. The block is named by its registry id in the
     * block_state tag, and the translation of minus half the x and z scale centres it on the
     * entity, e.g. a scale of 1.65 shifts it by -0.825.
     */
    private static void spawnBlock(
        ServerLevel level,
        BlockPos pos,
        float yaw,
        UUID group,
        Block block,
        Vec3 local,
        Vector3f scale,
        int glowColor
    ) {
        Display.BlockDisplay display = EntityType.f_268573_.m_20615_(level);
        if (display == null) {
            return;
        }

        CompoundTag tag = display.m_20240_(new CompoundTag());
        CompoundTag state = new CompoundTag();
        // Throws if the block has no registry key.
        state.m_128359_("Name", Objects.requireNonNull(ForgeRegistries.BLOCKS.getKey(block)).toString());
        tag.m_128365_("block_state", state);
        configureDisplayTag(tag, new Vector3f(-scale.x / 2.0f, 0.0f, -scale.z / 2.0f), scale, new Quaternionf(), glowColor);
        display.m_20258_(tag);
        placePart(display, pos, yaw, group, local);
        level.m_7967_(display);
    }

    private static void spawnItem(
        ServerLevel level,
        BlockPos pos,
        float yaw,
        UUID group,
        ItemStack stack,
        Vec3 local,
        Vector3f scale,
        Quaternionf rotation,
        int glowColor
    ) {
        // Delegates with a forward offset of 0, which skips the extra shift.
        spawnItem(level, pos, yaw, group, stack, local, scale, rotation, glowColor, 0.0);
    }

    private static void spawnItem(
        ServerLevel level,
        BlockPos pos,
        float yaw,
        UUID group,
        ItemStack stack,
        Vec3 local,
        Vector3f scale,
        Quaternionf rotation,
        int glowColor,
        double forward
    ) {
        Display.ItemDisplay display = EntityType.f_268643_.m_20615_(level);
        if (display == null) {
            return;
        }

        // The item is set through slot 0 before the entity is saved, so the saved tag already
        // carries it; the copy keeps the display from holding the caller's stack.
        display.m_141942_(0).m_142104_(stack.m_41777_());
        CompoundTag tag = display.m_20240_(new CompoundTag());
        tag.m_128359_("item_display", ItemDisplayContext.FIXED.m_7912_());
        configureDisplayTag(tag, new Vector3f(), scale, rotation, glowColor);
        display.m_20258_(tag);
        placePart(display, pos, yaw, group, local);
        // Moves the part along its facing direction after placement, e.g. at yaw 0 the sine is 0
        // and the cosine is 1, so a forward of 0.045 only adds 0.045 to z.
        if (forward != 0.0) {
            double radians = Math.toRadians(yaw);
            display.m_6034_(display.m_20185_() - Math.sin(radians) * forward, display.m_20186_(), display.m_20189_() + Math.cos(radians) * forward);
        }
        level.m_7967_(display);
    }

    /**
     * A center billboard and a scale of 0.026 give small text that turns toward the viewer; like
     * the other parts it is skipped if the entity cannot be created.
     */
    private static void spawnText(ServerLevel level, BlockPos pos, float yaw, UUID group, Component text, Vec3 local) {
        Display.TextDisplay display = EntityType.f_268607_.m_20615_(level);
        if (display == null) {
            return;
        }

        CompoundTag tag = display.m_20240_(new CompoundTag());
        tag.m_128359_("text", Component.Serializer.m_130703_(text));
        tag.m_128359_("billboard", "center");
        tag.m_128405_("line_width", 220);
        tag.m_128405_("background", -1710092528);
        tag.m_128344_("text_opacity", (byte) -21);
        tag.m_128379_("shadow", true);
        configureDisplayTag(tag, new Vector3f(), new Vector3f(0.026f, 0.026f, 0.026f), new Quaternionf(), 0xD89048);
        // This must come after configureDisplayTag, because it replaces the 1.6 view range written
        // there.
        tag.m_128350_("view_range", 0.14f);
        display.m_20258_(tag);
        placePart(display, pos, yaw, group, local);
        level.m_7967_(display);
    }

    /**
     * Shared settings for every part: a transformation with the given left rotation and an
     * identity right rotation, a view range, a shadow, a glow color override, and block and sky
     * brightness fixed at 15 so the light around the parts does not change how they look.
     */
    private static void configureDisplayTag(
        CompoundTag tag,
        Vector3f translation,
        Vector3f scale,
        Quaternionf rotation,
        int glowColor
    ) {
        CompoundTag transform = new CompoundTag();
        transform.m_128365_("translation", vector(translation));
        transform.m_128365_("scale", vector(scale));
        transform.m_128365_("left_rotation", quaternion(rotation));
        transform.m_128365_("right_rotation", quaternion(new Quaternionf()));
        tag.m_128365_("transformation", transform);
        tag.m_128350_("view_range", 1.6f);
        tag.m_128350_("shadow_radius", 0.45f);
        tag.m_128350_("shadow_strength", 0.55f);
        tag.m_128405_("glow_color_override", glowColor);
        CompoundTag brightness = new CompoundTag();
        brightness.m_128405_("block", 15);
        brightness.m_128405_("sky", 15);
        tag.m_128365_("brightness", brightness);
    }

    /**
     * Floats in x, y, z order, as used for the translation and scale entries.
     */
    private static ListTag vector(Vector3f value) {
        ListTag list = new ListTag();
        list.add(FloatTag.m_128566_(value.x));
        list.add(FloatTag.m_128566_(value.y));
        list.add(FloatTag.m_128566_(value.z));
        return list;
    }

    /**
     * Stores the quaternion as x, y, z, w.
     */
    private static ListTag quaternion(Quaternionf value) {
        ListTag list = new ListTag();
        list.add(FloatTag.m_128566_(value.x));
        list.add(FloatTag.m_128566_(value.y));
        list.add(FloatTag.m_128566_(value.z));
        list.add(FloatTag.m_128566_(value.w));
        return list;
    }

    // Rotates the local offset by the display's yaw and tags the entity as part of the group.
    private static void placePart(Entity entity, BlockPos pos, float yaw, UUID group, Vec3 local) {
        // Worked example at yaw 90: the angle is -π/2, so sine is -1 and cosine is 0, and a local
        // offset of (0.48, 0.13) becomes x = 0.13 and z = -0.48 from the block centre. The height
        // is added without rotation.
        double radians = Math.toRadians(-yaw);
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        double x = local.f_82479_ * cos - local.f_82481_ * sin;
        double z = local.f_82479_ * sin + local.f_82481_ * cos;
        entity.m_7678_(pos.m_123341_() + 0.5 + x, pos.m_123342_() + local.f_82480_, pos.m_123343_() + 0.5 + z, yaw, 0.0f);
        entity.getPersistentData().m_128359_(DISPLAY_KEY, "part");
        entity.getPersistentData().m_128362_(GROUP_KEY, group);
    }

    /**
     * A stack with no tag gets the unknown text; otherwise the date, party size and names are
     * filled in, and any missing key falls back to the tag's default value for that type.
     */
    private static Component crownInscription(ItemStack stack) {
        CompoundTag data = stack.m_41783_();
        if (data == null) {
            return Component.m_237115_("display.fantasyweapons.broken_crown.unknown");
        }

        return Component.m_237110_(
            "display.fantasyweapons.broken_crown.inscription",
            data.m_128461_("EmberClearDate"),
            data.m_128451_("EmberPartySize"),
            data.m_128461_("EmberPartyNames")
        );
    }

    /**
     * Takes one item when there is no player or when the player's ability flag checked here is not
     * set.
     */
    private static void consume(UseOnContext context) {
        if (context.m_43723_() == null || !context.m_43723_().m_150110_().f_35937_) {
            context.m_43722_().m_41774_(1);
        }
    }

    /**
     * Runs at the highest priority so a root is claimed and the event cancelled before other
     * handlers see it; any other target, or a non-server player, falls through untouched.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof Interaction root)
            || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (retrieveDisplay(player, root)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Handles the position-specific interact event with the same retrieval; the claiming flag
     * stops both events from paying out for one click.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        if (!(event.getTarget() instanceof Interaction root)
            || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (retrieveDisplay(player, root)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * A left click on a root also retrieves it, and cancelling the event stops the attack.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(AttackEntityEvent event) {
        if (event.getTarget() instanceof Interaction root
            && event.getEntity() instanceof ServerPlayer player
            && retrieveDisplay(player, root)) {
            event.setCanceled(true);
        }
    }

    /**
     * Returns false, leaving the event alone, for entities that are not a root with both an item
     * and a group, or that are already being claimed.
     */
    private static boolean retrieveDisplay(ServerPlayer player, Interaction root) {
        CompoundTag data = root.getPersistentData();
        if (!data.m_128441_(ITEM_KEY) || !data.m_128403_(GROUP_KEY) || data.m_128471_(CLAIMING_KEY)) {
            return false;
        }

        // Set before any other work so that a handler firing again during this claim is turned
        // away by the check above.
        data.m_128379_(CLAIMING_KEY, true);
        ItemStack item = ItemStack.m_41712_(data.m_128469_(ITEM_KEY));
        if (item.m_41619_()) {
            // An unreadable item clears the flag again so the root stays claimable.
            data.m_128473_(CLAIMING_KEY);
            return false;
        }

        UUID group = data.m_128342_(GROUP_KEY);
        // Parts are gathered before anything is removed. The root carries the group key too, so it
        // is found here and discarded with the rest; the box reaches 5 blocks out sideways and 4
        // vertically.
        List<Entity> parts = new ArrayList<>(player.m_284548_().m_6249_(
            (Entity) null,
            root.m_20191_().m_82377_(5.0, 4.0, 5.0),
            entity -> group.equals(groupId(entity))
        ));
        EmberThroneRewardService.giveSafely(player, item);
        player.m_9236_().m_5594_(null, root.m_20183_(), SoundEvents.f_11681_,
            SoundSource.BLOCKS, 0.72f, 0.82f);
        // Leaving the map here means the tick loop stops at once; discarding the root also fires
        // onLeave, which removes it again to no effect.
        ACTIVE_ROOTS.remove(root.m_20148_());
        parts.forEach(Entity::m_146870_);
        return true;
    }

    /**
     * Returns null for entities without a group, which never equals a real group id in the filter
     * above.
     */
    private static UUID groupId(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        return data.m_128403_(GROUP_KEY) ? data.m_128342_(GROUP_KEY) : null;
    }

    /**
     * Re-registers roots that carry an item whenever they join a non-client level, e.g. when their
     * chunk loads from disk, so their particles start again.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()
            || !(event.getEntity() instanceof Interaction root)
            || !root.getPersistentData().m_128441_(ITEM_KEY)) {
            return;
        }

        ACTIVE_ROOTS.put(root.m_20148_(), event.getLevel().m_46472_());
    }

    /**
     * Removes the id of any Interaction that leaves; for ids that were never registered this does
     * nothing.
     */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof Interaction) {
            ACTIVE_ROOTS.remove(event.getEntity().m_20148_());
        }
    }

    /**
     * Works only in the END phase, on server levels, when game time is a multiple of 8.
     */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END
            || !(event.level instanceof ServerLevel level)
            || level.m_46467_() % 8L != 0L) {
            return;
        }

        // Loops over a copy of the entries, so removing stale ones inside the loop does not
        // disturb the iteration.
        for (Map.Entry<UUID, ResourceKey<Level>> entry : List.copyOf(ACTIVE_ROOTS.entrySet())) {
            if (!entry.getValue().equals(level.m_46472_())) {
                continue;
            }

            Entity entity = level.m_8791_(entry.getKey());
            // Drops an entry when the lookup no longer finds an Interaction root carrying an item,
            // e.g. once its chunk has unloaded.
            if (!(entity instanceof Interaction root)
                || !root.getPersistentData().m_128441_(ITEM_KEY)) {
                ACTIVE_ROOTS.remove(entry.getKey());
                continue;
            }

            emitAtmosphere(level, root);
        }
    }

    /**
     * Emits nothing unless the level finds a player within 10 blocks of the root.
     */
    private static void emitAtmosphere(ServerLevel level, Interaction root) {
        if (level.m_45930_(root, 10.0) == null) {
            return;
        }

        if ("crown".equals(root.getPersistentData().m_128461_(DISPLAY_KEY))) {
            level.m_8767_(ParticleTypes.f_175834_, root.m_20185_(), root.m_20186_() + 0.88, root.m_20189_(),
                1, 0.16, 0.06, 0.16, 0.001);
            // Runs only at times that are multiples of 8, so this fires on every third call, e.g.
            // at 24 and 48.
            if (level.m_46467_() % 24L == 0L) {
                level.m_8767_(ParticleTypes.f_123783_, root.m_20185_(), root.m_20186_() + 0.72, root.m_20189_(),
                    2, 0.55, 0.16, 0.55, 0.003);
            }
            return;
        }

        OldKingdomLegionKind kind = parseKind(root.getPersistentData().m_128461_(KIND_KEY));
        int color = kind.color();
        // Splits the packed RGB into 0–1 floats, e.g. 0xFF8000 gives (1.0, about 0.502, 0.0).
        Vector3f rgb = new Vector3f(((color >> 16) & 255) / 255.0f, ((color >> 8) & 255) / 255.0f, (color & 255) / 255.0f);
        // The angle grows 0.09 per tick, or 0.72 per call at every 8 ticks, so the dust circles at
        // radius 0.52 and 1.55 above the root.
        double angle = level.m_46467_() * 0.09;
        level.m_8767_(new DustParticleOptions(rgb, 0.78f), root.m_20185_() + Math.cos(angle) * 0.52,
            root.m_20186_() + 1.55, root.m_20189_() + Math.sin(angle) * 0.52, 1, 0.01, 0.03, 0.01, 0.0);
        switch (kind) {
            case JINJUN -> level.m_8767_(ParticleTypes.f_175834_, root.m_20185_(), root.m_20186_() + 0.30,
                root.m_20189_(), 1, 0.48, 0.04, 0.48, 0.003);
            case YUESHEN -> level.m_8767_(ParticleTypes.f_123810_, root.m_20185_(), root.m_20186_() + 1.22,
                root.m_20189_(), 1, 0.46, 0.34, 0.46, 0.001);
            case HUGUAN -> level.m_8767_(ParticleTypes.f_123745_, root.m_20185_(), root.m_20186_() + 0.32,
                root.m_20189_(), 1, 0.52, 0.06, 0.52, 0.001);
        }
    }

    /**
     * Any missing or unknown name falls back to JINJUN.
     */
    private static OldKingdomLegionKind parseKind(String value) {
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            if (kind.m_7912_().equals(value)) {
                return kind;
            }
        }
        return OldKingdomLegionKind.JINJUN;
    }

    /**
     * A one-to-one mapping from the legion kind to the banner factory's LegionType.
     */
    private static LegionType playerLegionType(OldKingdomLegionKind kind) {
        return switch (kind) {
            case JINJUN -> LegionType.JINJUN;
            case YUESHEN -> LegionType.YUESHEN;
            case HUGUAN -> LegionType.HUGUAN;
        };
    }

    /**
     * Clears the static map so root ids do not carry over into a later server started in the same
     * process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE_ROOTS.clear();
    }
}
