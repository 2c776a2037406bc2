/*
 * Game tests that put two simulated players, each holding a sword, through the same five-step
 * input sequence and check that both open the Tianshu formation. Peer builds a ServerPlayer
 * attached to an in-memory Netty channel and feeds inputs straight into TianshuCombatManager. The
 * variants differ in whether the second sword is a copy of the first, how many ticks the second
 * player lags, and whether the players face each other with PvP on so each must take damage. Each
 * run ends by restoring PvP, closing both formations and disconnecting both peers.
 */
package com.example.mymod.tianshu;

import com.example.mymod.MyMod;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.ReferenceCountUtil;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundAcceptTeleportationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("fantasyweapons")
@PrefixGameTestTemplate(false)
public final class TianshuGameTests {
    /**
     * Each entry is {tick, button}: 1 sends right input and 0 left, giving left, right, left,
     * left, right at ticks 2, 7, 35, 45 and 56.
     */
    private static final int[][] SEQUENCE = {{2, 0}, {7, 1}, {35, 0}, {45, 0}, {56, 1}};
    /**
     * Tick at which both formations must be active; the stagger is added, so a 9-tick lag moves
     * the check to 90, inside the 140-tick timeout of the staggered tests.
     */
    private static final int OPENED_BY = 81;

    private TianshuGameTests() {
    }

    @GameTest(m_177046_ = "empty3x3", m_177043_ = "tianshu_two_players", m_177042_ = 120)
    public static void bothPlayersOpenTheFormationTogether(GameTestHelper helper) {
        run(helper, false, 0);
    }

    @GameTest(m_177046_ = "empty3x3", m_177043_ = "tianshu_two_players_copy", m_177042_ = 120)
    public static void aCopiedSwordDoesNotBlockEitherPlayer(GameTestHelper helper) {
        run(helper, true, 0);
    }

    @GameTest(m_177046_ = "empty3x3", m_177043_ = "tianshu_two_players_staggered", m_177042_ = 140)
    public static void oneAfterTheOther(GameTestHelper helper) {
        run(helper, false, 9);
    }

    @GameTest(m_177046_ = "empty3x3", m_177043_ = "tianshu_two_players_facing", m_177042_ = 120)
    public static void facingEachOtherAndHittingEachOther(GameTestHelper helper) {
        run(helper, false, 0, true);
    }

    @GameTest(m_177046_ = "empty3x3", m_177043_ = "tianshu_two_players_facing_lag", m_177042_ = 140)
    public static void facingEachOtherStaggered(GameTestHelper helper) {
        run(helper, false, 9, true);
    }

    private static void run(GameTestHelper helper, boolean sameItem, int stagger) {
        run(helper, sameItem, stagger, false);
    }

    private static void run(
            GameTestHelper helper,
            boolean sameItem,
            int stagger,
            boolean friendlyFire
    ) {
        ServerLevel level = helper.m_177100_();
        // Lays a 6x6 floor from -1 to 4 on x and z so both players have ground under them,
        // including the far spawn at (3.5, 3.5).
        for (int x = -1; x <= 4; x++) {
            for (int z = -1; z <= 4; z++) {
                helper.m_177245_(new BlockPos(x, 0, z), Blocks.f_50069_);
            }
        }
        // With friendly fire the players stand two blocks apart on z, one at yaw 0 and one at yaw
        // 180, so they face each other; otherwise they stand diagonally apart, both at yaw 0.
        Peer left = Peer.connect(
                level,
                helper.m_177227_(friendlyFire ? new Vec3(1.5, 1.0, 0.5) : new Vec3(0.5, 1.0, 0.5)),
                0.0f
        );
        Peer right = Peer.connect(
                level,
                helper.m_177227_(friendlyFire ? new Vec3(1.5, 1.0, 2.5) : new Vec3(3.5, 1.0, 3.5)),
                friendlyFire ? 180.0f : 0.0f
        );
        ItemStack first = new ItemStack((ItemLike) MyMod.TIANSHU_EDICT_SWORD.get());
        TianshuItemData.ensureInitialized(first, left.player());
        // A copy carries the data initialized for the left player, checking that a duplicated
        // sword doesn't stop either player from opening the formation.
        ItemStack second = sameItem ? first.m_41777_() : new ItemStack((ItemLike) MyMod.TIANSHU_EDICT_SWORD.get());
        left.hold(first);
        right.hold(second);
        // Separate counters give each player its own input numbers 1 to 5, independent of the
        // other's stagger.
        long[] sequences = {0L, 0L};
        // The server's PvP flag is saved so the friendly-fire variants can turn it on and restore
        // it afterwards.
        boolean previousPvp = level.m_7654_().m_129799_();
        if (friendlyFire) {
            level.m_7654_().m_129997_(true);
        }
        helper.m_177423_(() -> {
            left.player().m_9240_();
            right.player().m_9240_();
        });
        for (int[] step : SEQUENCE) {
            helper.m_177127_(step[0], () -> left.press(step[1] == 1, ++sequences[0]));
            // The second player's press lands stagger ticks later: with 9 its presses fall on
            // ticks 11, 16, 44, 54 and 65.
            helper.m_177127_(step[0] + stagger, () -> right.press(step[1] == 1, ++sequences[1]));
        }
        helper.m_177127_(OPENED_BY + stagger, () -> {
            // Only the friendly-fire variants require both players to be below max health; the
            // others pass this check regardless.
            helper.m_246336_(!friendlyFire || (
                    left.player().m_21223_() < left.player().m_21233_()
                            && right.player().m_21223_() < right.player().m_21233_()
            ), "facing each other, they hit each other");
            // Both players' combat sequence and current intent are appended to the failure
            // messages to show how far each got.
            String damage = " (a: " + TianshuCombatManager.sequence(left.player())
                    + ", intent " + TianshuItemData.intent(left.player().m_21205_())
                    + "; b: " + TianshuCombatManager.sequence(right.player())
                    + ", intent " + TianshuItemData.intent(right.player().m_21205_()) + ")";
            helper.m_246336_(
                    TianshuFormationManager.isActive(left.player()),
                    "the first player opened the formation" + damage
            );
            helper.m_246336_(
                    TianshuFormationManager.isActive(right.player()),
                    "the second player opened the formation" + damage
            );
            // Cleanup runs after the asserts: PvP is restored, both formations are force-closed
            // and the peers are disconnected before the test succeeds.
            level.m_7654_().m_129997_(previousPvp);
            TianshuFormationManager.close(left.player(), true);
            TianshuFormationManager.close(right.player(), true);
            left.close();
            right.close();
            helper.m_177412_();
        });
    }

    /**
     * A simulated player plus the embedded channel that captures every packet the server sends it.
     */
    private record Peer(ServerPlayer player, EmbeddedChannel channel) {
        static Peer connect(ServerLevel level, Vec3 position, float yaw) {
            // A random UUID keeps peers from colliding; the name is "Tianshu" plus its first six
            // characters.
            UUID id = UUID.randomUUID();
            ServerPlayer player = new ServerPlayer(
                    level.m_7654_(),
                    level,
                    new GameProfile(id, "Tianshu" + id.toString().substring(0, 6))
            );
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            EmbeddedChannel channel = new EmbeddedChannel(connection);
            level.m_7654_().m_6846_().m_11261_(connection, player);
            player.m_143403_(GameType.SURVIVAL);
            player.m_8999_(level, position.f_82479_, position.f_82480_, position.f_82481_, yaw, 0.0f);
            Object packet;
            // Outbound packets from joining are read off the channel, and each position packet is
            // answered with its teleport id so the server's pending teleport is confirmed.
            while ((packet = channel.readOutbound()) != null) {
                if (packet instanceof ClientboundPlayerPositionPacket position_packet) {
                    player.f_8906_.m_7376_(new ServerboundAcceptTeleportationPacket(position_packet.m_132825_()));
                }
            }
            player.m_6853_(true);
            player.m_5616_(yaw);
            player.m_5618_(yaw);
            return new Peer(player, channel);
        }

        void hold(ItemStack sword) {
            // Max health and health are raised to 400 so hits in the friendly-fire variants can
            // lower health without killing either player.
            this.player.m_21051_(Attributes.f_22276_).m_22100_(400.0);
            this.player.m_21153_(400.0f);
            this.player.m_150109_().m_6836_(0, sword);
            // Putting the sword in slot 0 and selecting slot 0 makes it the main-hand item the
            // combat code reads.
            this.player.m_150109_().f_35977_ = 0;
            // Intent is filled to the player's maximum so the formation isn't held back by intent.
            TianshuItemData.setIntent(sword, this.player, TianshuItemData.maxIntent(this.player));
        }

        void press(boolean right, long sequence) {
            // Pending packets are released first so the channel doesn't keep growing over the
            // test.
            drain();
            if (right) {
                TianshuCombatManager.handleRightInput(this.player, sequence);
            } else {
                TianshuCombatManager.handleLeftInput(this.player, sequence);
            }
        }

        void drain() {
            Object packet;
            while ((packet = this.channel.readOutbound()) != null) {
                ReferenceCountUtil.release(packet);
            }
        }

        void close() {
            PlayerList players = this.player.f_8924_.m_6846_();
            // The player is removed only if the list still maps its UUID to this same object,
            // leaving any other player with that UUID untouched.
            if (players.m_11259_(this.player.m_20148_()) == this.player) {
                players.m_11286_(this.player);
            }
            // Closes the channel and releases whatever packets remain in it.
            this.channel.finishAndReleaseAll();
        }
    }
}
