/*
 * Registers three boolean game rules, all defaulting to true, when this class initializes, and
 * gives server code read helpers and a permission-checked setter. toggles() fixes their order,
 * which bits() uses for bit positions and set() uses for indices and for each rule's name
 * translation key. set() broadcasts a chat line only after an actual change.
 */
package com.example.mymod.rules;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 三条世界级开关 —— 以游戏规则保存,作用于整个世界、对所有玩家一致。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class WorldRules {

    public static final GameRules.Key<GameRules.BooleanValue> WORLD_MALICE =
            GameRules.m_46189_("fwWorldMalice", GameRules.Category.MOBS,
                    GameRules.BooleanValue.m_46250_(true));
    public static final GameRules.Key<GameRules.BooleanValue> ROYAL_PATROLS =
            GameRules.m_46189_("fwRoyalPatrols", GameRules.Category.SPAWNING,
                    GameRules.BooleanValue.m_46250_(true));
    public static final GameRules.Key<GameRules.BooleanValue> DUNGEONS =
            GameRules.m_46189_("fwDungeons", GameRules.Category.MISC,
                    GameRules.BooleanValue.m_46250_(true));

    private WorldRules() {}

    /**
     * 三条开关的固定顺序 —— {@link #set(ServerPlayer, int, boolean)} 的下标与 {@link #bits} 的位序都按它对位。
     */
    public static List<GameRules.Key<GameRules.BooleanValue>> toggles() {
        return List.of(WORLD_MALICE, ROYAL_PATROLS, DUNGEONS);
    }

    /**
     * 能否在此服改这些规则 —— 二级权限, 或单人世界(局域网开图)的房主。
     */
    public static boolean canEdit(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        // Requires permission level 2, or that the player's profile is the single-player owner; a
        // missing server always denies.
        return server != null && (player.m_20310_(2) || server.m_7779_(player.m_36316_()));
    }

    /**
     * 按 {@link #toggles()} 的顺序把当前各开关打包成位图。
     */
    public static int bits(MinecraftServer server) {
        List<GameRules.Key<GameRules.BooleanValue>> keys = toggles();
        GameRules rules = server.m_129900_();
        int bits = 0;
        for (int i = 0; i < keys.size(); i++) {
            // Bit i mirrors rule i; for example, malice on, patrols off and dungeons on gives
            // 0b101 = 5.
            if (rules.m_46207_(keys.get(i))) bits |= 1 << i;
        }
        return bits;
    }

    /**
     * 设置第 {@code index} 条 —— 无服务端、下标越界或无权限({@link #canEdit})时返回 false。
     * 值未变直接返回 true;改动后向全服广播一条提示。
     */
    public static boolean set(ServerPlayer actor, int index, boolean on) {
        MinecraftServer server = actor.m_20194_();
        List<GameRules.Key<GameRules.BooleanValue>> keys = toggles();
        // An out-of-range index or missing server is rejected before permission is even checked.
        if (server == null || index < 0 || index >= keys.size()) return false;
        if (!canEdit(actor)) return false;
        GameRules.Key<GameRules.BooleanValue> key = keys.get(index);
        GameRules.BooleanValue value = server.m_129900_().m_46170_(key);
        if (value.m_46223_() == on) return true;

        // Setting through the rule value with the server also runs the game rule's change callback
        // for that server.
        value.m_46246_(on, server);
        // The name key is built from index, so name.0 to name.2 must follow the toggles() order.
        MutableComponent message = Component.m_237110_("codex.fantasyweapons.tome.rules.changed",
                        actor.m_5446_(),
                        Component.m_237115_("codex.fantasyweapons.tome.rules.name." + index),
                        Component.m_237115_(on ? "codex.fantasyweapons.tome.rules.on"
                                : "codex.fantasyweapons.tome.rules.off"))
                .m_130940_(ChatFormatting.GRAY);
        // Sent to every player as a system chat line; false keeps it out of the action bar.
        server.m_6846_().m_240416_(message, false);
        return true;
    }

    public static boolean worldMalice(Level level) {
        return level.m_46469_().m_46207_(WORLD_MALICE);
    }

    public static boolean royalPatrols(Level level) {
        return level.m_46469_().m_46207_(ROYAL_PATROLS);
    }

    public static boolean dungeons(Level level) {
        return level.m_46469_().m_46207_(DUNGEONS);
    }

    /**
     * 地下城是否开放 —— 关闭时向该玩家发一条提示并返回 false。
     */
    public static boolean dungeonsOpenFor(ServerPlayer chosen) {
        // Only the chosen player sees the gray notice, so callers must still stop when this
        // returns false.
        if (dungeons(chosen.m_9236_())) return true;
        chosen.m_213846_(Component.m_237115_("message.fantasyweapons.dungeons_disabled").m_130940_(ChatFormatting.GRAY));
        return false;
    }

    @SubscribeEvent
    public static void serverStarting(ServerStartingEvent event) {
    }
}
