/*
 * Builds the Brigadier subtree of prototype debug commands: spawn, spear, cast, divinity, fight
 * and clear. Spear, cast, divinity and fight act on the closest usurper found by nearest, and they
 * report an error and return 0 when there is none. Handlers return 1 on success, except clear,
 * which returns how many entities it removed. The spawn helpers create, equip, place and add an
 * entity.
 */
package com.example.mymod.prototype.usurper;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.prototype.MotionActor;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Debug commands for the usurper prototype, under {@code /fwproto usurper}.
 */
public final class UsurperCommands {

    private UsurperCommands() {}

    /**
     * Returns an unattached builder; the caller adds it under its own root, and each literal below
     * becomes a sibling subcommand.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> branch() {
        return Commands.m_82127_("usurper")
                .then(Commands.m_82127_("spawn").executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    // eight blocks ahead along the horizontal look direction
                    Vec3 at = player.m_20182_().m_82549_(player.m_20154_()
                            .m_82542_(1, 0, 1).m_82541_().m_82490_(8.0));
                    return spawn(player.m_284548_(), at) == null ? 0 : 1;
                }))
                .then(Commands.m_82127_("spear").executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    UsurperEntity lord = nearest(player);
                    if (lord == null) {
                        ctx.getSource().m_81352_(Component.m_237113_("附近沒有僭主原型；先用 /fwproto usurper spawn"));
                        return 0;
                    }
                    // aim at the nearest living survival player within 64 blocks, else the caller
                    ServerPlayer mark = player.m_284548_().m_6907_().stream()
                            .filter(q -> q.m_6084_() && !q.m_5833_() && !q.m_7500_()
                                    && q.m_20280_(lord) <= 64.0 * 64.0)
                            .min(Comparator.comparingDouble(q -> q.m_20280_(lord)))
                            .orElse(player);
                    // The spear starts 8 blocks above the usurper and heads for the chosen
                    // player's position; 20 and 1.5 go to hurl unchanged.
                    UsurperSpearEntity.hurl(player.m_284548_(), lord,
                            lord.m_20182_().m_82520_(0, 8, 0), mark.m_20182_(), 20, 1.5);
                    return 1;
                }))
                .then(Commands.m_82127_("cast")
                        .then(Commands.m_82129_("art", StringArgumentType.word())
                                .suggests((ctx, builder) ->
                                        SharedSuggestionProvider.m_82970_(List.of("falling_sun", "victory"), builder))
                .executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    UsurperEntity lord = nearest(player);
                    // Unknown names come back as NONE, so a typo fails at the check below instead
                    // of throwing.
                    UsurperArt art = UsurperArt.named(StringArgumentType.getString(ctx, "art"));
                    // Short-circuit order matters: begin runs only once a usurper exists and the
                    // art is real. A false result from begin shares one error message with the
                    // other two failures. The target is whatever mark picks.
                    if (lord == null || art == UsurperArt.NONE
                            || !lord.begin(art, mark(lord, player).m_20182_())) {
                        ctx.getSource().m_81352_(
                                Component.m_237113_("找不到僭主、招式名稱無效，或正在施放中"));
                        return 0;
                    }
                    return 1;
                })))
                .then(Commands.m_82127_("divinity")
                        .then(Commands.m_82129_("value", FloatArgumentType.floatArg(0.0f, 1.0f))
                                .executes(ctx -> {
                                    UsurperEntity lord = nearest(ctx.getSource().m_81375_());
                                    if (lord == null) {
                                        ctx.getSource().m_81352_(Component.m_237113_("附近沒有僭主原型"));
                                        return 0;
                                    }
                                    lord.setDivinity(FloatArgumentType.getFloat(ctx, "value"));
                                    ctx.getSource().m_288197_(
                                            () -> Component.m_237113_("神性已設定（施放中的快照保留至收招）"), false);
                                    return 1;
                                })))
                .then(Commands.m_82127_("fight").executes(ctx -> {
                    UsurperEntity lord = nearest(ctx.getSource().m_81375_());
                    if (lord == null) {
                        ctx.getSource().m_81352_(Component.m_237113_("附近沒有僭主原型"));
                        return 0;
                    }
                    lord.startFight();
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "日不入最終戰原型：開場 → 戰鬥（打他磨損歷史，不是血）→ 終幕"), false);
                    return 1;
                }))
                .then(Commands.m_82127_("clear").executes(ctx -> {
                    ServerPlayer player = ctx.getSource().m_81375_();
                    // Searches a box grown by 96 blocks around the player, wider than the 64 used
                    // by nearest, and removes every usurper in it; the result is 0 when none are
                    // found.
                    var mine = player.m_284548_().m_45976_(UsurperEntity.class,
                            player.m_20191_().m_82400_(96.0));
                    mine.forEach(Entity::m_146870_);
                    return mine.size();
                }));
    }

    /** Spawns a prototype usurper, or returns null when it can't be created or added. */
    public static UsurperEntity spawn(ServerLevel level, Vec3 at) {
        // Same as the three-argument form, with a consumer that does nothing.
        return spawn(level, at, lord -> {});
    }

    /** Spawns a prototype usurper; {@code accept} runs before the hitboxes are
     * updated and the entity is added to the level. */
    public static UsurperEntity spawn(ServerLevel level, Vec3 at, Consumer<UsurperEntity> accept) {
        UsurperEntity lord = ModEntityTypes.USURPER.get().m_20615_(level);
        // The entity type's factory can give null, in which case nothing is equipped or added.
        if (lord == null) return null;
        lord.equip();
        lord.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        // accept sees the entity already equipped and positioned, and it runs before
        // updateHitboxes so anything it changes is in place when the hitboxes are computed.
        accept.accept(lord);
        lord.updateHitboxes();
        // If the level refuses the entity, null is returned and the created entity is not kept.
        return level.m_7967_(lord) ? lord : null;
    }

    /**
     * Searches a box grown by 64 blocks on each side of the player's bounding box, so candidates
     * in the corners can be farther than 64 blocks. It keeps the one with the least squared
     * distance, or null when the box holds none.
     */
    private static UsurperEntity nearest(ServerPlayer player) {
        return player.m_284548_()
                .m_45976_(UsurperEntity.class, player.m_20191_().m_82400_(64.0))
                .stream()
                .min(Comparator.comparingDouble(u -> u.m_20280_(player)))
                .orElse(null);
    }

    /** Nearest living entity within 16 blocks that is not the usurper, a motion
     * actor or an armor stand; otherwise the fallback. */
    private static LivingEntity mark(UsurperEntity lord, LivingEntity fallback) {
        // The search box starts as a zero-size box at the usurper's position, so growing it by 16
        // gives a 32-block cube centred on it; players count as candidates like any other living
        // entity.
        return lord.m_9236_().m_6443_(LivingEntity.class,
                        new AABB(lord.m_20182_(), lord.m_20182_()).m_82400_(16.0),
                        v -> v != lord && v.m_6084_() && !(v instanceof MotionActor)
                                && !(v instanceof ArmorStand))
                .stream().min(Comparator.comparingDouble(v -> v.m_20280_(lord)))
                .orElse(fallback);
    }
}
