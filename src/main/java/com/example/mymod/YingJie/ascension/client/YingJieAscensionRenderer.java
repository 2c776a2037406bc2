/*
 * Draws the ascension effects for each synced player state and each queued visual strike, and
 * cancels player body and hand rendering while a daluo phase is active. render walks the player
 * states from ClientYingJieAscensionState. It skips states whose player is not found in the level
 * or lies past the cutoff, and passes the rest to renderPlayerState. That method picks a visual
 * family from the appearance styles and builds frame records for flowers, the qi domain, and one
 * phase effect. Strikes are drawn after all players, routed to qiStrike or daluoStrike by packet
 * type.
 */
package com.example.mymod.YingJie.ascension.client;

import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.YingJie.client.fx.YingJieBrush;
import com.example.mymod.YingJie.client.fx.YingJieFamilies;
import com.example.mymod.YingJie.client.fx.YingJieFrames;
import com.example.mymod.networking.SyncYingJieAscensionPacket;
import com.example.mymod.networking.YingJieAscensionVisualPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YingJieAscensionRenderer
{
    /**
     * Cutoff of 160 stored squared as 25600; each player position and strike endpoint is compared
     * against it.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 160.0D * 160.0D;

    private YingJieAscensionRenderer()
    {
    }

    /**
     * Players are drawn first, then strikes; both loops use the same cutoff measured from
     * brush.camera().
     */
    public static void render(YingJieBrush brush, ClientLevel level, float partialTick, double totalTime)
    {
        Minecraft minecraft = Minecraft.m_91087_();
        Vec3 camera = brush.camera();
        // Narrowed to float once and shared by every frame record built below.
        float time = (float) totalTime;

        for (SyncYingJieAscensionPacket state : ClientYingJieAscensionState.players())
        {
            Player player = level.m_46003_(state.playerId());
            // A state whose player cannot be found in this level is skipped rather than drawn at a
            // stale position.
            if (player == null)
            {
                continue;
            }

            // Taken at partialTick so the effects sit on the player as rendered within the current
            // tick.
            Vec3 viewerPosition = player.m_20318_(partialTick);
            if (viewerPosition.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR)
            {
                continue;
            }

            renderPlayerState(brush, minecraft, player, state, viewerPosition, time, partialTick);
        }

        for (ClientYingJieAscensionState.VisualStrike strike : ClientYingJieAscensionState.strikes())
        {
            // A strike is skipped only when both endpoints are past the cutoff, so a strike with
            // either end in range is still drawn.
            if (strike.end().m_82557_(camera) > MAX_RENDER_DISTANCE_SQR
                    && strike.start().m_82557_(camera) > MAX_RENDER_DISTANCE_SQR)
            {
                continue;
            }
            // Maps the packet type to StrikeType by ordinal, so both enums must keep the same
            // constant order; a packet type with no matching ordinal would throw here.
            YingJieFrames.StrikeType type = YingJieFrames.StrikeType.values()[strike.type().ordinal()];
            // Age gains partialTick so the strike animation advances between ticks.
            YingJieFrames.Strike frame = new YingJieFrames.Strike(type, strike.start(), strike.end(), strike.color(),
                    strike.seed(), strike.age() + partialTick, strike.maxAge());
            // Only DOMAIN_FORMED and SPEAR_IMPACT use the qi style; every other strike type goes
            // to the daluo family.
            boolean qi = strike.type() == YingJieAscensionVisualPacket.Type.DOMAIN_FORMED
                    || strike.type() == YingJieAscensionVisualPacket.Type.SPEAR_IMPACT;
            if (qi)
            {
                YingJieFamilies.of(YingJieAppearanceResolver.qiStyle(strike.appearanceProfile()))
                        .qiStrike(brush, frame);
            }
            else
            {
                YingJieFamilies.of(YingJieAppearanceResolver.daluoStyle(strike.appearanceProfile()))
                        .daluoStrike(brush, frame);
            }
        }
    }

    /**
     * Flowers and the qi domain can appear alongside the phase effect, but at most one of traverse
     * (phase 1), daluo (phase 2 and up) or qingyun is drawn.
     */
    private static void renderPlayerState(YingJieBrush brush, Minecraft minecraft, Player player,
            SyncYingJieAscensionPacket state, Vec3 position, float time, float partialTick)
    {
        int profile = state.appearanceProfile();
        // While daluoPhase is 0 and the held-stack test passes, the profile comes from the held
        // item; in later phases the synced profile is kept.
        if (state.daluoPhase() == 0 && !YingJieAscension.heldStack(player).m_41619_())
        {
            profile = YingJieAppearanceResolver.heldProfile(player);
        }
        int qiStyle = YingJieAppearanceResolver.qiStyle(profile);
        int daluoStyle = YingJieAppearanceResolver.daluoStyle(profile);
        // Taken from the low bits of the player's UUID, so each player gets its own pattern and it
        // stays the same from frame to frame.
        long seed = state.playerId().getLeastSignificantBits();
        boolean localFirstPerson = isLocalFirstPerson(minecraft, player);

        // Flowers show only in phases 0 and 1; threeFlowers forces the full mask 0b111 whatever
        // flowerMask holds.
        if (state.daluoPhase() <= 1 && (state.threeFlowers() || state.flowerMask() != 0))
        {
            YingJieFamilies.of(qiStyle).flowers(brush, new YingJieFrames.Flowers(position,
                    state.threeFlowers() ? 0b111 : state.flowerMask(), state.threeFlowers(), time));
        }

        // The domain needs exactly five spears; any other count draws no domain.
        if (state.fiveQiDomain() && state.spears().size() == 5)
        {
            List<Vec3> points = new ArrayList<>(5);
            List<Integer> colors = new ArrayList<>(5);
            Vec3 centroid = Vec3.f_82478_;
            for (SyncYingJieAscensionPacket.SpearSnapshot spear : state.spears())
            {
                points.add(spear.position());
                colors.add((int) spear.qiColor());
                centroid = centroid.m_82549_(spear.position());
            }
            // Centroid is the mean of the five spear positions; radius is the largest horizontal
            // X/Z distance from it, ignoring height, and is floored at 1, so spears all within 0.5
            // of the centre still give radius 1.
            centroid = centroid.m_82490_(1.0D / points.size());
            double radius = 0.0D;
            for (Vec3 point : points)
            {
                double dx = point.f_82479_ - centroid.f_82479_;
                double dz = point.f_82481_ - centroid.f_82481_;
                radius = Math.max(radius, Math.sqrt(dx * dx + dz * dz));
            }
            YingJieFamilies.of(qiStyle).qiDomain(brush, new YingJieFrames.QiDomain(points, colors, centroid,
                    Math.max(1.0D, radius), position, time, seed));
        }

        if (state.daluoPhase() == 1)
        {
            List<Vec3> points = ClientYingJieAscensionState.traverseTrail(state.playerId());
            // Heading follows the last trail segment; with fewer than two points or a near-zero
            // segment it falls back to YingJieBrush.Z.
            Vec3 direction = points.size() >= 2
                    ? points.get(points.size() - 1).m_82546_(points.get(points.size() - 2))
                    : Vec3.f_82478_;
            Vec3 heading = direction.m_82556_() > 1.0E-5D ? direction.m_82541_() : YingJieBrush.Z;
            // The traverse frame is anchored 0.95 above the player position.
            YingJieFamilies.of(daluoStyle).traverse(brush, new YingJieFrames.Traverse(position.m_82520_(0.0D,
                    0.95D, 0.0D), heading, points, state.collectedQiMask(),
                    time, ClientYingJieAscensionState.phaseAge(state.playerId()) + partialTick));
        }
        else if (state.daluoPhase() >= 2)
        {
            float age = ClientYingJieAscensionState.phaseAge(state.playerId()) + partialTick;
            // In phase 2 descent ramps from 0 to 1 over phaseDurationTicks and is held within
            // 0..1, e.g. age 30 of 60 ticks gives 0.5; the duration is floored at 1 to avoid
            // dividing by zero, and phases above 2 use 1.
            float descent = state.daluoPhase() == 2
                    ? Mth.m_14036_(age / Math.max(1, state.phaseDurationTicks()), 0.0F, 1.0F)
                    : 1.0F;
            YingJieFamilies.of(daluoStyle)
                    .daluo(brush,
                            new YingJieFrames.Daluo(position, time, age, state.daluoPhase(), seed, localFirstPerson,
                                    descent));
        }
        else if (state.qingyun() && !localFirstPerson)
        {
            // Reached only outside daluo phases and never for the local player in first person;
            // body yaw is blended between the two stored yaw values by partialTick.
            float bodyYaw = Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_);
            YingJieFamilies.of(daluoStyle).qingyun(brush, new YingJieFrames.Qingyun(position, bodyYaw, time, seed));
        }
    }

    /**
     * Cancels the player model for any player whose synced daluoPhase is above zero; players with
     * no state render normally.
     */
    @SubscribeEvent
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event)
    {
        if (shouldHideBody(event.getEntity()))
        {
            event.setCanceled(true);
        }
    }

    /**
     * Applies the same phase rule to the local player to hide the first-person hand.
     */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event)
    {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null
                && ClientYingJieAscensionState.get(minecraft.f_91074_.m_20148_())
                        .map(state -> state.daluoPhase() > 0)
                        .orElse(false))
        {
            event.setCanceled(true);
        }
    }

    private static boolean shouldHideBody(Player player)
    {
        return ClientYingJieAscensionState.get(player.m_20148_())
                .map(state -> state.daluoPhase() > 0)
                .orElse(false);
    }

    /**
     * True only when the given player is the local player, the camera type check passes, and the
     * local player is still the camera entity, so it is false while another entity, such as the
     * daluo camera anchor, has been set in its place.
     */
    private static boolean isLocalFirstPerson(Minecraft minecraft, Player player)
    {
        return minecraft.f_91074_ != null
                && minecraft.f_91074_.m_20148_().equals(player.m_20148_())
                && minecraft.f_91066_.m_92176_().m_90612_()
                && minecraft.m_91288_() == minecraft.f_91074_;
    }
}
