/*
 * Runs the shared after-clear court for players who hold the ember throne first-clear advancement.
 * A visit records where the player came from in their persistent data, places them in the arena
 * dimension inside one shared Session, and later sends them back on leave, logout or shutdown;
 * departForBattle instead drops them without moving them. A Session holds the spawned king and
 * champions, the CourtDirector that drives their routines, one VisitorState per visitor, and at
 * most one SparringMatch between a visitor and a champion. tick must run every server tick to
 * advance sparring, hold visitors within range, fire visitor reactions and let the director act.
 * Combat code elsewhere asks the public hooks who counts as a court ally and who is in a live
 * spar.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.baoshi.BaoshiLifeBridge;
import com.example.mymod.dungeon.DungeonParticipation;
import com.example.mymod.dungeon.DungeonPersistentEffects;
import com.example.mymod.dungeon.DungeonReturnArrival;
import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.boss.court.CourtActor;
import com.example.mymod.kingarmor.boss.court.CourtContext;
import com.example.mymod.kingarmor.boss.court.CourtConversation;
import com.example.mymod.kingarmor.boss.court.CourtDirector;
import com.example.mymod.kingarmor.boss.court.CourtFinaleServer;
import com.example.mymod.kingarmor.boss.court.CourtGesture;
import com.example.mymod.kingarmor.boss.court.CourtMemory;
import com.example.mymod.kingarmor.boss.court.CourtRecords;
import com.example.mymod.kingarmor.boss.court.CourtReplyPacket;
import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.social.LegionSocialAnimation;
import com.example.mymod.kingarmor.legion.social.LegionSocialManager;
import com.example.mymod.networking.CourtFinalePacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.piano.PianoSheetService;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.unsetting.IthelLampItem;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public final class EmberThroneEpilogueManager {
   private static final Logger LOGGER = LogUtils.getLogger();
   /**
    * Keys for the return anchor: a presence flag, the dimension id, position, facing, game mode
    * and three experience values. rememberReturn writes them together only when the flag is
    * absent, and clearReturn removes all of them.
    */
   private static final String RETURN_PRESENT = "fantasyweapons:epilogue_return_present";
   private static final String RETURN_DIMENSION = "fantasyweapons:epilogue_return_dimension";
   private static final String RETURN_X = "fantasyweapons:epilogue_return_x";
   private static final String RETURN_Y = "fantasyweapons:epilogue_return_y";
   private static final String RETURN_Z = "fantasyweapons:epilogue_return_z";
   private static final String RETURN_YAW = "fantasyweapons:epilogue_return_yaw";
   private static final String RETURN_PITCH = "fantasyweapons:epilogue_return_pitch";
   private static final String RETURN_MODE = "fantasyweapons:epilogue_return_mode";
   private static final String RETURN_XP_PROGRESS = "fantasyweapons:epilogue_return_xp_progress";
   private static final String RETURN_XP_TOTAL = "fantasyweapons:epilogue_return_xp_total";
   private static final String RETURN_XP_LEVEL = "fantasyweapons:epilogue_return_xp_level";
   /**
    * Keys for what the court remembers about a player's clears. The recordX methods write them and
    * records reads them back into a CourtRecords value.
    */
   private static final String VISITED = "fantasyweapons:epilogue_visited";
   private static final String SOLO_CLEAR = "fantasyweapons:epilogue_solo_clear";
   private static final String OCHOKOCHI_DEATH = "fantasyweapons:epilogue_ochokochi_death";
   private static final String CELESTIAL_RIFT_CLEAR = "fantasyweapons:epilogue_celestial_rift_clear";
   private static final String FIRST_CLEAR_EPOCH = "fantasyweapons:epilogue_first_clear_epoch";
   private static final String LAST_CLEAR_PARTY_SIZE = "fantasyweapons:epilogue_last_clear_party_size";
   private static final String LAST_CLEAR_DIFFICULTY = "fantasyweapons:epilogue_last_clear_difficulty";
   private static final String LAST_CLEAR_TICKS = "fantasyweapons:epilogue_last_clear_ticks";
   private static final String LAST_CLEAR_PARTY = "fantasyweapons:epilogue_last_clear_party";
   private static final String LAST_CLEAR_CHAMPION_ORDER = "fantasyweapons:epilogue_last_clear_champion_order";
   private static final String LAST_CLEAR_FINAL_BLOW = "fantasyweapons:epilogue_last_clear_final_blow";
   private static final String LAST_CLEAR_DIED = "fantasyweapons:epilogue_last_clear_died";
   private static final String LAST_CLEAR_WEAPON = "fantasyweapons:epilogue_last_clear_weapon";
   /**
    * Slot number for the shared session. visit passes the same -1 to NewKingArena.centerForSlot
    * and to the Session constructor, so PREPARED_SLOTS holds at most this one value.
    */
   private static final int SHARED_EPILOGUE_SLOT = -1;
   /**
    * Squared distance of 88 blocks from the session center (88 × 88 = 7744). tick pulls visitors
    * beyond it back to the entry point, and the guard checks in maintainVisitorLegions and
    * detectArmyInteractions only count guards inside it. clearIntruders uses the same 88-block
    * horizontal reach.
    */
   private static final int SAFE_RADIUS_SQR = 7744;
   /**
    * Longest time the champion gets to walk to its start mark before tickSparring snaps it there:
    * 240 ticks, 12 seconds at the standard 20 ticks per second.
    */
   private static final int SPARRING_APPROACH_TICKS = 240;
   /**
    * Length of the countdown between both fighters taking their marks and the practice encounter
    * starting: 60 ticks, 3 seconds.
    */
   private static final int SPARRING_COUNTDOWN_TICKS = 60;
   /**
    * Time limit for an active spar: 12000 ticks, 10 minutes. Reaching it ends the match as a
    * FORFEIT, not a defeat.
    */
   private static final int SPARRING_LIMIT_TICKS = 12000;
   /**
    * Longest time a champion gets to walk home after a spar before tickReturningChampions places
    * it at its home position directly.
    */
   private static final int SPARRING_RETURN_TICKS = 240;
   /**
    * Maps each visiting player's UUID to the session they are in. visit adds entries;
    * removeVisitor and destroySession remove them with remove(key, value), so only an entry for
    * that exact session is dropped.
    */
   private static final Map<UUID, EmberThroneEpilogueManager.Session> SESSIONS_BY_PLAYER = new HashMap<>();
   /**
    * All live sessions by session id. visit reuses whichever session it finds here first, so at
    * most one session exists at a time.
    */
   private static final Map<UUID, EmberThroneEpilogueManager.Session> SESSIONS_BY_ID = new HashMap<>();
   /**
    * Passed to DungeonReturnArrival.transfer on every move this class makes. isAuthorizedTransfer
    * reports membership, and stopAll clears it.
    */
   private static final Set<UUID> AUTHORIZED_TRANSFERS = new HashSet<>();
   /**
    * Records slots whose arena has already been built, so NewKingArenaBuilder.prepareEpilogue runs
    * once per slot. The set is only emptied by stopAll, so after a server stop the next visit
    * rebuilds the court.
    */
   private static final Set<Integer> PREPARED_SLOTS = new HashSet<>();

   private EmberThroneEpilogueManager() {
   }

   /**
    * A player may enter only when all four checks pass: no other ember throne run claims them,
    * they hold the first-clear advancement, they are not in an ember throne room, and they are not
    * in a New King encounter.
    */
   public static boolean canVisit(ServerPlayer player) {
      return !DungeonParticipation.occupiedElsewhere("fantasyweapons:ember_throne", player.m_20148_())
         && AdvancementHelper.hasAdvancementPath(player, "boss_battles/ember_throne_first_clear")
         && EmberThroneRoomManager.roomIdForPlayer(player.m_20148_()).isEmpty()
         && NewKingEncounterManager.encounterForPlayer(player.m_20148_()).isEmpty();
   }

   public static boolean isVisiting(UUID playerId) {
      return SESSIONS_BY_PLAYER.containsKey(playerId);
   }

   /**
    * True for the id of any live session. ownsNpc uses this to recognise court bodies by their
    * encounter id.
    */
   public static boolean isSessionId(UUID id) {
      return SESSIONS_BY_ID.containsKey(id);
   }

   public static Optional<UUID> sessionIdFor(UUID playerId) {
      EmberThroneEpilogueManager.Session session = SESSIONS_BY_PLAYER.get(playerId);
      return session == null ? Optional.empty() : Optional.of(session.id);
   }

   /**
    * Gives the scope id that persistent dungeon effects should be keyed to for this player. A
    * visitor who is the player in a sparring match still short of RETURNING gets that match's
    * effectAttempt, which finishSparring and cancelSparring cancel at the end of the fight. Every
    * other visitor gets the session id, which destroySession cancels. Non-visitors get empty.
    */
   static Optional<UUID> effectScope(UUID playerId) {
      EmberThroneEpilogueManager.Session session = SESSIONS_BY_PLAYER.get(playerId);
      if (session == null) {
         return Optional.empty();
      } else {
         EmberThroneEpilogueManager.SparringMatch sparring = session.sparring;
         return Optional.of(sparring != null && sparring.phase != EmberThroneEpilogueManager.SparringPhase.RETURNING && sparring.playerId.equals(playerId)
            ? sparring.effectAttempt
            : session.id);
      }
   }

   public static boolean isAuthorizedTransfer(UUID playerId) {
      return AUTHORIZED_TRANSFERS.contains(playerId);
   }

   /**
    * Admits a player to the court and returns true. Otherwise it returns false with no change:
    * when canVisit fails, when they are already visiting, or, after a message, when the arena
    * dimension is not loaded.
    */
   public static boolean visit(ServerPlayer player) {
      if (canVisit(player) && !isVisiting(player.m_20148_())) {
         MinecraftServer server = player.m_20194_();
         ServerLevel level = server == null ? null : server.m_129880_(NewKingArena.DIMENSION);
         if (level == null) {
            player.m_213846_(Component.m_237115_("message.fantasyweapons.ember_epilogue.unavailable"));
            return false;
         } else {
            // Reuses any session already running instead of creating one per player, so every
            // visitor shares one court and one set of NPCs.
            EmberThroneEpilogueManager.Session session = SESSIONS_BY_ID.values().stream().findFirst().orElse(null);
            boolean created = session == null;
            if (session == null) {
               UUID id = UUID.randomUUID();
               BlockPos center = NewKingArena.centerForSlot(-1);
               session = new EmberThroneEpilogueManager.Session(id, -1, center);
               SESSIONS_BY_ID.put(id, session);
            }

            // Read before the visited flag is set two lines below, so the VisitorState sees true
            // only on the player's first ever entry.
            boolean firstVisit = !persistent(player).m_128471_("fantasyweapons:epilogue_visited");
            EmberThroneEpilogueManager.VisitorState state = new EmberThroneEpilogueManager.VisitorState(player.m_20148_(), firstVisit);
            session.visitors.put(player.m_20148_(), state);
            SESSIONS_BY_PLAYER.put(player.m_20148_(), session);
            // rememberReturn does nothing if an anchor is already saved. A player whose earlier
            // return never completed keeps their first anchor and is not anchored to the arena
            // itself.
            rememberReturn(player);
            persistent(player).m_128379_("fantasyweapons:epilogue_visited", true);
            // Removes old per-dialogue keys so they do not pile up in persistent data.
            // CourtMemory.beginVisit is then called once for each visit.
            forgetLegacyDialogue(persistent(player));
            CourtMemory.of(persistent(player)).beginVisit();
            // prepareEpilogue runs only when the slot was newly added, so re-entries and later
            // visitors do not rebuild the court.
            if (PREPARED_SLOTS.add(session.slot)) {
               NewKingArenaBuilder.prepareEpilogue(level, session.center);
            }

            // The king, champions, crown and training court are spawned only when this call
            // created the session. Later visitors join the NPCs that already exist.
            if (created) {
               spawnCourt(level, session);
            }

            // Spreads arrivals over three lanes, x offsets of -2, 0 and +2 blocks. Worked example:
            // the first visitor gives floorMod(0, 3) - 1 = -1, so x -2; the second gives 0; the
            // third gives +1, so x +2; the fourth wraps back to -2.
            int lane = Math.floorMod(session.visitors.size() - 1, 3) - 1;
            // Arrival point is 28 blocks south of the center, centered on the block, with yaw 180
            // facing back toward the center. The result of transfer is not checked here.
            transfer(player, level, Vec3.m_82512_(session.center.m_7918_(lane * 2, 0, 28)), 180.0F, 0.0F);
            player.m_143403_(GameType.ADVENTURE);
            player.m_20256_(Vec3.f_82478_);
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Sends a visitor back to their saved anchor. Returns false if they are not visiting or the
    * return did not complete; in that case they stay registered as a visitor.
    */
   public static boolean leave(ServerPlayer player) {
      EmberThroneEpilogueManager.Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
      if (session == null) {
         return false;
      } else {
         // A spar in progress is settled as a forfeit first, so the player's pre-spar snapshot is
         // restored before restoreReturn moves them.
         if (isSparringPlayer(session, player.m_20148_())) {
            finishSparring(session, player.m_20194_(), EmberThroneEpilogueManager.SparringOutcome.FORFEIT);
         }

         player.m_8127_();
         DungeonReturnArrival.Result result = restoreReturn(player);
         // On an incomplete return the visitor is kept in the session, so a later leave or
         // recoverSavedReturnIfPresent can try again.
         if (!result.complete()) {
            return false;
         } else {
            removeVisitor(session, player.m_20148_(), player.m_20194_());
            stopTheme(player);
            return true;
         }
      }
   }

   /**
    * Test entry: passes every criterion listed for the first-clear advancement in the player's
    * advancement data to m_135988_, then calls visit, which checks that same advancement path
    * through canVisit.
    */
   public static boolean previewEnter(ServerPlayer player) {
      MinecraftServer server = player.m_20194_();
      Advancement advancement = server == null
         ? null
         : server.m_129889_().m_136041_(new ResourceLocation("fantasyweapons", "boss_battles/ember_throne_first_clear"));
      if (advancement != null) {
         for (String criterion : player.m_8960_().m_135996_(advancement).m_8219_()) {
            player.m_8960_().m_135988_(advancement, criterion);
         }
      }

      return visit(player);
   }

   /**
    * Test hook that logs the director's route report and then has the named actor walk to the
    * named spot. It does nothing unless the caller is visiting and the id resolves to a
    * CourtActor.
    */
   public static void previewWalk(ServerPlayer player, String id, String spot) {
      EmberThroneEpilogueManager.Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
      CourtActor actor = CourtActor.byId(id).orElse(null);
      if (session != null && actor != null) {
         LOGGER.info("[court-preview] {}", session.director.routeReport(player.m_284548_()));
         session.director.previewWalk(player.m_284548_(), actor, spot);
      }
   }

   /**
    * Test hook that places the named actor at the named spot through the director, with the same
    * visiting and id checks as previewWalk.
    */
   public static void previewStation(ServerPlayer player, String id, String spot) {
      EmberThroneEpilogueManager.Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
      CourtActor actor = CourtActor.byId(id).orElse(null);
      if (session != null && actor != null) {
         session.director.forceStation(player.m_284548_(), actor, spot);
      }
   }

   /**
    * Test hook that sends the finale packet for this session's center to the caller only.
    */
   public static void previewFinale(ServerPlayer player) {
      EmberThroneEpilogueManager.Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
      if (session != null) {
         ModMessages.sendToPlayer(new CourtFinalePacket(session.center, 7), player);
      }
   }

   /**
    * Test hook that plays a banter set for the given room, using a context with no focused actor.
    */
   public static void previewBanter(ServerPlayer player, String room) {
      EmberThroneEpilogueManager.Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
      if (session != null) {
         session.director.playBanter(room, context(session, player, null));
      }
   }

   /**
    * Test hook that opens a talk with the named actor. Any open conversation is closed first, and
    * firstVisit is cleared so tickVisitor does not start the first-night conversation on top of
    * it.
    */
   public static void previewTalk(ServerPlayer player, String id) {
      EmberThroneEpilogueManager.Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
      EmberThroneEpilogueManager.VisitorState state = visitor(session, player.m_20148_());
      CourtActor actor = CourtActor.byId(id).orElse(null);
      if (session != null && state != null && actor != null) {
         if (state.conversation != null && state.conversation.isOpen()) {
            state.conversation.close(player, session.host, false);
         }

         state.firstVisit = false;
         state.conversation = CourtConversation.talk(player, session.host, actor);
      }
   }

   /**
    * Test hook that passes every criterion of the unsetting first-clear advancement to m_135988_,
    * begins a new court visit in CourtMemory, and puts IthelLampItem.dark() in the main hand for
    * the lamp-lighting path in watch.
    */
   public static void previewLamp(ServerPlayer player) {
      MinecraftServer server = player.m_20194_();
      Advancement advancement = server == null
         ? null
         : server.m_129889_().m_136041_(new ResourceLocation("fantasyweapons", "boss_battles/unsetting_first_clear"));
      if (advancement != null) {
         for (String criterion : player.m_8960_().m_135996_(advancement).m_8219_()) {
            player.m_8960_().m_135988_(advancement, criterion);
         }
      }

      CourtMemory.of(persistent(player)).beginVisit();
      player.m_21008_(InteractionHand.MAIN_HAND, IthelLampItem.dark());
   }

   public static void previewNewVisit(ServerPlayer player) {
      CourtMemory.of(persistent(player)).beginVisit();
   }

   /**
    * Sets familiarity to an exact value by adding the difference from the current value. Worked
    * example: current 3 and target 5 adds 2; target 0 adds -3.
    */
   public static void previewFamiliarity(ServerPlayer player, String id, int value) {
      CourtActor actor = CourtActor.byId(id).orElse(null);
      if (actor != null) {
         CourtMemory memory = CourtMemory.of(persistent(player));
         memory.addFamiliarity(actor, value - memory.familiarity(actor));
      }
   }

   /**
    * Deletes every key that starts with one of the two legacy dialogue prefixes. The matching keys
    * are gathered into a list first and removed afterwards, so the removals do not run while the
    * key collection is still being streamed.
    */
   private static void forgetLegacyDialogue(CompoundTag tag) {
      tag.m_128431_()
         .stream()
         .filter(
            key -> key.startsWith("fantasyweapons:epilogue_seen_") || key.startsWith("fantasyweapons:epilogue_first_dialogue_")
         )
         .toList()
         .forEach(tag::m_128473_);
   }

   /**
    * Handles a visitor's death in the arena dimension and returns true, which tells the caller the
    * death was taken care of here. Non-visitors get false.
    */
   public static boolean handleArenaDeath(ServerPlayer player) {
      EmberThroneEpilogueManager.Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
      if (session == null) {
         return false;
      } else {
         // The sparring player loses the match, and finishSparring puts them back at their
         // pre-spar snapshot. Any other visitor is moved to the entry point with zero motion after
         // the calls above.
         if (isSparringPlayer(session, player.m_20148_())) {
            finishSparring(session, player.m_20194_(), EmberThroneEpilogueManager.SparringOutcome.DEFEAT);
         } else {
            player.m_21153_(player.m_21233_());
            player.m_20095_();
            player.m_20256_(Vec3.f_82478_);
            transfer(player, player.m_284548_(), Vec3.m_82512_(session.center.m_7918_(0, 0, 28)), 180.0F, 0.0F);
         }

         return true;
      }
   }

   /**
    * Must run once per server tick. For each session it advances the session tick, then sparring,
    * then each visitor, and finally the director and intruder sweep.
    */
   public static void tick(MinecraftServer server) {
      ServerLevel level = server.m_129880_(NewKingArena.DIMENSION);

      // Sessions and visitors are iterated over copies because removeVisitor can remove a visitor
      // and, for the last one, destroy the whole session during the loop.
      for (EmberThroneEpilogueManager.Session session : List.copyOf(SESSIONS_BY_ID.values())) {
         session.tick++;
         tickSparring(server, session);
         List<ServerPlayer> present = new ArrayList<>();

         for (EmberThroneEpilogueManager.VisitorState state : List.copyOf(session.visitors.values())) {
            // Visitors who are not online are skipped but kept. They leave the map only through
            // onLogout, leave, departForBattle or stopAll.
            ServerPlayer rememberedIsland = server.m_6846_().m_11259_(state.playerId);
            if (rememberedIsland != null) {
               // A visitor found in any other dimension has left the court and is dropped from the
               // session. If they were the last visitor, the session is destroyed.
               if (!rememberedIsland.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)) {
                  removeVisitor(session, rememberedIsland.m_20148_(), server);
               } else {
                  present.add(rememberedIsland);
                  state.tick++;
                  // Anyone further than 88 blocks from the center is moved back to the entry
                  // point. state.tick counts only the ticks a visitor spent in the arena
                  // dimension.
                  if (rememberedIsland.m_20238_(Vec3.m_82512_(session.center)) > SAFE_RADIUS_SQR) {
                     transfer(rememberedIsland, rememberedIsland.m_284548_(), Vec3.m_82512_(session.center.m_7918_(0, 0, 28)), 180.0F, 0.0F);
                  }

                  tickVisitor(rememberedIsland, session, state);
               }
            }
         }

         // The director only ticks while at least one visitor is in the arena. It is given a way
         // to ask whether an entity is away and a way to build a per-player context.
         if (level != null && !present.isEmpty()) {
            session.director
               .tick(level, present, id -> away(session, id), player -> context(session, player, null));
            clearIntruders(level, session);
         }
      }
   }

   public static void onLogout(ServerPlayer player) {
      EmberThroneEpilogueManager.Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
      if (session != null) {
         if (isSparringPlayer(session, player.m_20148_())) {
            finishSparring(session, player.m_20194_(), EmberThroneEpilogueManager.SparringOutcome.FORFEIT);
         }

         player.m_8127_();
         removeVisitor(session, player.m_20148_(), player.m_20194_());
         stopTheme(player);
      }
   }

   /**
    * An actor counts as away while it is the champion in the current match, or while it is still
    * walking home after one. interact and nearestFree skip away actors.
    */
   private static boolean away(EmberThroneEpilogueManager.Session session, UUID id) {
      return session.sparring != null && id.equals(session.sparring.championId)
         ? true
         : session.returningChampions.containsKey(id);
   }

   /**
    * Every 40 session ticks, removes hostile mobs within 88 blocks horizontally and 32 vertically
    * of the center. It spares the court's own entities, training dummies tagged with this court's
    * id, and mobs owned by a visitor.
    */
   private static void clearIntruders(ServerLevel level, EmberThroneEpilogueManager.Session session) {
      if (session.tick % 40 == 0) {
         AABB bounds = new AABB(session.center).m_82377_(88.0, 32.0, 88.0);

         for (Mob mob : level.m_6443_(
            Mob.class,
            bounds,
            candidate -> candidate instanceof Enemy
               && !session.entityIds.contains(candidate.m_20148_())
               && (!(candidate instanceof TrainingDummyEntity dummy) || !session.id.equals(dummy.getCourtId()))
               && !isVisitorCompanion(session, candidate)
         )) {
            mob.m_146870_();
         }
      }
   }

   /**
    * Used when a player may still hold a saved epilogue anchor. With no anchor flag it returns
    * NO_ANCHOR untouched; otherwise it stops the theme and runs the same return as leave.
    */
   public static DungeonReturnArrival.Result recoverSavedReturnIfPresent(ServerPlayer player) {
      if (!persistent(player).m_128471_("fantasyweapons:epilogue_return_present")) {
         return DungeonReturnArrival.Result.NO_ANCHOR;
      } else {
         stopTheme(player);
         return restoreReturn(player);
      }
   }

   /**
    * Shuts every session down. Each online visitor gets the theme stopped and their return
    * attempted. For offline visitors the anchor stays in persistent data, where
    * recoverSavedReturnIfPresent can read it later.
    */
   public static void stopAll(MinecraftServer server) {
      for (EmberThroneEpilogueManager.Session session : List.copyOf(SESSIONS_BY_ID.values())) {
         cancelSparring(session, server);
         for (UUID playerId : List.copyOf(session.visitors.keySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null) {
               stopTheme(player);
               restoreReturn(player);
            }
         }

         // destroySession cancels sparring again, cancels the session's effects, and discards the
         // props and court NPCs.
         destroySession(session, server);
      }

      // Clearing the maps here also covers visitors whose returns did not complete. Clearing
      // PREPARED_SLOTS makes the next visit rebuild the arena.
      SESSIONS_BY_PLAYER.clear();
      SESSIONS_BY_ID.clear();
      AUTHORIZED_TRANSFERS.clear();
      PREPARED_SLOTS.clear();
   }

   /**
    * True for a BossFactionEntity whose encounter id is a live session id, meaning an NPC spawned
    * by spawnCourt.
    */
   public static boolean ownsNpc(Entity entity) {
      return entity instanceof BossFactionEntity body && isSessionId(body.getEncounterId());
   }

   /**
    * Decides whether a living entity is on the same side as the visiting player owner. The checks
    * run in order: no session gives false; an active sparring pair gives false; a court NPC gives
    * true; a player must be a visitor; any other entity must be owned by a visitor under either
    * ownership rule.
    */
   public static boolean isCourtAlly(UUID owner, LivingEntity candidate) {
      EmberThroneEpilogueManager.Session session = SESSIONS_BY_PLAYER.get(owner);
      if (session == null) {
         return false;
      } else if (areSparringOpponents(owner, candidate.m_20148_())) {
         return false;
      } else if (session.entityIds.contains(candidate.m_20148_())) {
         return true;
      } else if (candidate instanceof ServerPlayer player) {
         return session.visitors.containsKey(player.m_20148_());
      } else {
         return NewKingCombatRules.ownerId(candidate).filter(session.visitors::containsKey).isPresent()
            || LegionRelations.ownerId(candidate).filter(session.visitors::containsKey).isPresent();
      }
   }

   /**
    * Two entities are allies when sessionForEntity maps both to the same session object, unless
    * they are an active sparring pair. If the first entity has no session, the result is false.
    */
   public static boolean areCourtAllies(Entity first, Entity second) {
      if (areSparringOpponents(first, second)) {
         return false;
      } else {
         EmberThroneEpilogueManager.Session session = sessionForEntity(first);
         return session != null && session == sessionForEntity(second);
      }
   }

   public static boolean areSparringOpponents(Entity first, Entity second) {
      return first != null && second != null && areSparringOpponents(first.m_20148_(), second.m_20148_());
   }

   /**
    * Matches only matches in the ACTIVE phase, in either order of ids. During APPROACH and
    * COUNTDOWN the pair still counts as allies.
    */
   private static boolean areSparringOpponents(UUID firstId, UUID secondId) {
      for (EmberThroneEpilogueManager.Session session : SESSIONS_BY_ID.values()) {
         EmberThroneEpilogueManager.SparringMatch sparring = session.sparring;
         if (sparring != null
            && sparring.phase == EmberThroneEpilogueManager.SparringPhase.ACTIVE
            && (firstId.equals(sparring.playerId) && secondId.equals(sparring.championId) || firstId.equals(sparring.championId) && secondId.equals(sparring.playerId)
            )
          )
          {
            return true;
         }
      }

      return false;
   }

   /**
    * True for the player or champion of any ACTIVE match.
    */
   public static boolean isSparringCombatant(LivingEntity entity) {
      for (EmberThroneEpilogueManager.Session session : SESSIONS_BY_ID.values()) {
         EmberThroneEpilogueManager.SparringMatch sparring = session.sparring;
         if (sparring != null
            && sparring.phase == EmberThroneEpilogueManager.SparringPhase.ACTIVE
            && (entity.m_20148_().equals(sparring.playerId) || entity.m_20148_().equals(sparring.championId))) {
            return true;
         }
      }

      return false;
   }

   /**
    * Called with the damage about to land. If it would bring the player or champion of an ACTIVE
    * match to zero or below, the outcome is recorded for tickSparring to settle on its next run,
    * and true is returned. Worked example: with 6 health, 6 damage counts and 5.9 does not.
    */
   public static boolean markSparringKnockout(LivingEntity entity, float incomingDamage) {
      // While BaoshiLifeBridge reports the entity active, no knockout is recorded and the damage
      // is left to run its course.
      if (BaoshiLifeBridge.active(entity)) {
         return false;
      } else {
         for (EmberThroneEpilogueManager.Session session : SESSIONS_BY_ID.values()) {
            EmberThroneEpilogueManager.SparringMatch sparring = session.sparring;
            if (sparring != null && sparring.phase == EmberThroneEpilogueManager.SparringPhase.ACTIVE && !(incomingDamage < entity.m_21223_())) {
               if (entity.m_20148_().equals(sparring.playerId)) {
                  sparring.pendingOutcome = EmberThroneEpilogueManager.SparringOutcome.DEFEAT;
                  return true;
               }

               if (entity.m_20148_().equals(sparring.championId)) {
                  sparring.pendingOutcome = EmberThroneEpilogueManager.SparringOutcome.VICTORY;
                  return true;
               }
            }
         }

         return false;
      }
   }

   /**
    * Settles a match immediately when its player or champion dies during ACTIVE. The player's
    * death is a defeat and the champion's death a victory. Returns whether a match was settled.
    */
   public static boolean markSparringDeath(LivingEntity entity) {
      for (EmberThroneEpilogueManager.Session session : SESSIONS_BY_ID.values()) {
         EmberThroneEpilogueManager.SparringMatch sparring = session.sparring;
         if (sparring != null && sparring.phase == EmberThroneEpilogueManager.SparringPhase.ACTIVE) {
            if (entity.m_20148_().equals(sparring.playerId)) {
               finishSparring(session, entity.m_20194_(), EmberThroneEpilogueManager.SparringOutcome.DEFEAT);
               return true;
            }

            if (entity.m_20148_().equals(sparring.championId)) {
               finishSparring(session, entity.m_20194_(), EmberThroneEpilogueManager.SparringOutcome.VICTORY);
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Stores per-champion flags under keys built from the kind's id. records reads them back into
    * the first and all sets.
    */
   public static void recordChampionKill(ServerPlayer player, OldKingdomLegionKind kind, boolean first, boolean allOfThem) {
      CompoundTag tag = persistent(player);
      if (first) {
         tag.m_128379_("fantasyweapons:epilogue_first_" + kind.m_7912_(), true);
      }

      if (allOfThem) {
         tag.m_128379_("fantasyweapons:epilogue_last_" + kind.m_7912_(), true);
      }
   }

   /**
    * Sets the solo-clear flag that hasSoloClear and records read.
    */
   public static void recordSoloClear(ServerPlayer player) {
      persistent(player).m_128379_("fantasyweapons:epilogue_solo_clear", true);
   }

   public static boolean hasSoloClear(ServerPlayer player) {
      return persistent(player).m_128471_("fantasyweapons:epilogue_solo_clear");
   }

   public static void recordOchokochiDeath(ServerPlayer player) {
      persistent(player).m_128379_("fantasyweapons:epilogue_ochokochi_death", true);
   }

   public static void recordCelestialRiftClear(ServerPlayer player) {
      persistent(player).m_128379_("fantasyweapons:epilogue_celestial_rift_clear", true);
   }

   /**
    * Stores the details of the latest clear, overwriting the previous one except for the
    * first-clear time.
    */
   public static void recordClearMemory(
      ServerPlayer player,
      int partySize,
      Difficulty difficulty,
      int ticks,
      List<OldKingdomLegionKind> champions,
      List<String> party,
      boolean finalBlowByPlayer,
      boolean anyPlayerDied,
      ItemStack weapon
   ) {
      CompoundTag tag = persistent(player);
      // The wall-clock time is written only if no first-clear time exists yet, so it keeps the
      // first clear's time.
      if (!tag.m_128441_("fantasyweapons:epilogue_first_clear_epoch")) {
         tag.m_128356_("fantasyweapons:epilogue_first_clear_epoch", System.currentTimeMillis());
      }

      // Party size is stored as at least 1 and ticks as at least 0. A missing difficulty is stored
      // as normal.
      tag.m_128405_("fantasyweapons:epilogue_last_clear_party_size", Math.max(1, partySize));
      tag.m_128359_(
         "fantasyweapons:epilogue_last_clear_difficulty", difficulty == null ? "normal" : difficulty.name().toLowerCase()
      );
      tag.m_128405_("fantasyweapons:epilogue_last_clear_ticks", Math.max(0, ticks));
      // Names are joined with newlines and the champion order with commas. records splits on the
      // same separators to rebuild the lists.
      tag.m_128359_("fantasyweapons:epilogue_last_clear_party", String.join("\n", party));
      tag.m_128359_(
         "fantasyweapons:epilogue_last_clear_champion_order",
         champions.stream().map(OldKingdomLegionKind::m_7912_).reduce((first, second) -> first + "," + second).orElse("")
      );
      tag.m_128379_("fantasyweapons:epilogue_last_clear_final_blow", finalBlowByPlayer);
      tag.m_128379_("fantasyweapons:epilogue_last_clear_died", anyPlayerDied);
      // An absent or empty weapon is stored as the id of Items.f_41852_. If the registry gives no
      // key, the literal minecraft:air is stored.
      ResourceLocation itemId = weapon == null || weapon.m_41619_()
         ? ForgeRegistries.ITEMS.getKey(Items.f_41852_)
         : ForgeRegistries.ITEMS.getKey(weapon.m_41720_());
      tag.m_128359_("fantasyweapons:epilogue_last_clear_weapon", itemId == null ? "minecraft:air" : itemId.toString());
   }

   /**
    * Handles a visitor using a court actor and returns whether the use was consumed. Targets
    * further than 9 blocks (81 squared) or that are not court actors are not consumed.
    */
   public static boolean interact(ServerPlayer player, Entity target) {
      EmberThroneEpilogueManager.Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
      EmberThroneEpilogueManager.VisitorState state = visitor(session, player.m_20148_());
      if (session != null && state != null) {
         if (player.m_20280_(target) > 81.0) {
            return false;
         } else {
            CourtActor actor = session.director.actorOf(target.m_20148_());
            if (actor == null) {
               return false;
            } else if (away(session, target.m_20148_())) {
               player.m_5661_(Component.m_237110_("court.fantasyweapons.sys.busy", new Object[]{actor.displayName()}), true);
               return true;
            } else if (state.conversation != null && state.conversation.isOpen()) {
               return true;
            } else {
               ItemStack gift = player.m_21205_();
               // With an item in the main hand, a gift conversation is tried first. If
               // CourtConversation.gift returns null, it falls back to a plain talk.
               CourtConversation kept = gift.m_41619_() ? null : CourtConversation.gift(player, session.host, actor, gift);
               state.conversation = kept != null ? kept : CourtConversation.talk(player, session.host, actor);
               return true;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * A friendly hit on a court actor within 7 blocks (49 squared) makes it glance, look and react
    * with the tap line. Each visitor has a cooldown of 80 of their own ticks between taps.
    */
   public static void onFriendlyTap(ServerPlayer player, Entity target) {
      EmberThroneEpilogueManager.Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
      EmberThroneEpilogueManager.VisitorState state = visitor(session, player.m_20148_());
      if (session != null && state != null) {
         if (player.m_20280_(target) > 49.0) {
            return;
         }

         CourtActor actor = session.director.actorOf(target.m_20148_());
         if (actor == null || state.tick < state.nextTapAt) {
            return;
         }

         state.nextTapAt = state.tick + 80;
         session.director.glance(actor, player, 60);
         session.director.gesture(player.m_284548_(), actor, CourtGesture.LOOK);
         session.director.react(player.m_284548_(), "tap", actor, context(session, player, actor));
      }
   }

   /**
    * Forwards a reply packet to the visitor's current conversation object if they have one.
    * Whether it is still open is left to CourtConversation.reply.
    */
   public static void courtReply(ServerPlayer player, CourtReplyPacket packet) {
      EmberThroneEpilogueManager.Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
      EmberThroneEpilogueManager.VisitorState state = visitor(session, player.m_20148_());
      if (session != null && state != null && state.conversation != null) {
         state.conversation.reply(player, session.host, packet);
      }
   }

   /**
    * Seats the visitor when the used block is a seat the director knows. Returns false otherwise,
    * so the use is not consumed.
    */
   public static boolean useCourtBlock(ServerPlayer player, BlockPos pos) {
      EmberThroneEpilogueManager.Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
      if (session == null) {
         return false;
      } else {
         CourtDirector.Seat seat = session.director.seatAt(pos);
         if (seat == null) {
            return false;
         } else {
            session.director.sit(player.m_284548_(), player, seat);
            return true;
         }
      }
   }

   /**
    * Returns an empty string for a player who is not visiting.
    */
   public static String activeShopkeeper(UUID playerId) {
      EmberThroneEpilogueManager.VisitorState state = visitor(SESSIONS_BY_PLAYER.get(playerId), playerId);
      return state == null ? "" : state.activeShopkeeper;
   }

   public static void setActiveShopkeeper(UUID playerId, String shopkeeper) {
      EmberThroneEpilogueManager.VisitorState state = visitor(SESSIONS_BY_PLAYER.get(playerId), playerId);
      if (state != null) {
         state.activeShopkeeper = shopkeeper;
      }
   }

   /**
    * Outside the court, or with no shopkeeper chosen, every offer is allowed. With a shopkeeper
    * chosen, only that shopkeeper's offers pass, and an unknown shopkeeper name allows none.
    */
   public static boolean mayPurchase(UUID playerId, EmberRewardOffer offer) {
      EmberThroneEpilogueManager.VisitorState state = visitor(SESSIONS_BY_PLAYER.get(playerId), playerId);
      if (state == null || state.activeShopkeeper.isBlank()) {
         return true;
      } else {
         return switch (state.activeShopkeeper) {
            case "jinjun" -> offer == EmberRewardOffer.BLAZING_SUN || offer == EmberRewardOffer.JINJUN_BANNER;
            case "yueshen" -> offer == EmberRewardOffer.MOON_RITE || offer == EmberRewardOffer.YUESHEN_BANNER;
            case "huguan" -> offer == EmberRewardOffer.SPIRIT_FOX || offer == EmberRewardOffer.HUGUAN_BANNER;
            case "king" -> offer == EmberRewardOffer.BANNER_APPEARANCE
               || offer == EmberRewardOffer.TEMPERED_STEEL
               || offer == EmberRewardOffer.MYRIAD_STONES
               || offer == EmberRewardOffer.ARMY_STANDARD
               || offer == EmberRewardOffer.LONE_KING_PROOF
               || offer == EmberRewardOffer.KING_SLAYER_TITLE
               || offer == EmberRewardOffer.VICTORY
               || offer == EmberRewardOffer.SIEGEBREAKER
               || offer == EmberRewardOffer.SETTING_SUN;
            default -> false;
         };
      }
   }

   /**
    * After a purchase, the active shopkeeper reacts with the purchase line, if its name resolves
    * to a CourtActor.
    */
   public static void onPurchase(ServerPlayer player, EmberRewardOffer offer) {
      EmberThroneEpilogueManager.Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
      EmberThroneEpilogueManager.VisitorState state = visitor(session, player.m_20148_());
      if (session != null && state != null) {
         CourtActor actor = CourtActor.byId(state.activeShopkeeper).orElse(null);
         if (actor != null) {
            session.director.react(player.m_284548_(), "purchase", actor, context(session, player, actor));
         }
      }
   }

   /**
    * Builds the context the director and conversations use. It combines the player's CourtMemory,
    * their clear records from records, the focused actor, and the director's isAt check.
    */
   static CourtContext context(EmberThroneEpilogueManager.Session session, ServerPlayer player, @Nullable CourtActor focus) {
      return new CourtContext(player, CourtMemory.of(persistent(player)), records(player), focus, session.director::isAt);
   }

   /**
    * Rebuilds a CourtRecords value from the keys written by recordClearMemory, recordChampionKill
    * and the flag recorders, plus two PlayerData unlocks.
    */
   public static CourtRecords records(ServerPlayer player) {
      CompoundTag tag = persistent(player);
      List<OldKingdomLegionKind> order = new ArrayList<>();

      // Ids are matched against each kind's id in stored order, and unknown ids are skipped.
      // Worked example: jinjun,huguan gives [JINJUN, HUGUAN].
      for (String id : tag.m_128461_("fantasyweapons:epilogue_last_clear_champion_order").split(",")) {
         for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            if (kind.m_7912_().equals(id)) {
               order.add(kind);
            }
         }
      }

      // first and all collect the kinds whose first and last flags recordChampionKill has set.
      Set<OldKingdomLegionKind> first = EnumSet.noneOf(OldKingdomLegionKind.class);
      Set<OldKingdomLegionKind> all = EnumSet.noneOf(OldKingdomLegionKind.class);

      for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
         if (tag.m_128471_("fantasyweapons:epilogue_first_" + kind.m_7912_())) {
            first.add(kind);
         }

         if (tag.m_128471_("fantasyweapons:epilogue_last_" + kind.m_7912_())) {
            all.add(kind);
         }
      }

      // If PlayerData cannot be resolved, both of its fields below are false.
      PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
      List<String> party = new ArrayList<>();

      // Blank lines are dropped, so an absent party key gives an empty list.
      for (String name : tag.m_128461_("fantasyweapons:epilogue_last_clear_party").split("\\n")) {
         if (!name.isBlank()) {
            party.add(name);
         }
      }

      // A missing difficulty reads as normal and missing ticks as -1, so the last-clear fields can
      // tell that no clear has been recorded. The attunement field is true from level 6 upward.
      return new CourtRecords(
         tag.m_128451_("fantasyweapons:epilogue_last_clear_party_size"),
         tag.m_128441_("fantasyweapons:epilogue_last_clear_difficulty") ? tag.m_128461_("fantasyweapons:epilogue_last_clear_difficulty") : "normal",
         tag.m_128441_("fantasyweapons:epilogue_last_clear_ticks") ? tag.m_128451_("fantasyweapons:epilogue_last_clear_ticks") : -1,
         List.copyOf(party),
         List.copyOf(order),
         tag.m_128471_("fantasyweapons:epilogue_last_clear_final_blow"),
         tag.m_128471_("fantasyweapons:epilogue_last_clear_died"),
         ResourceLocation.m_135820_(tag.m_128461_("fantasyweapons:epilogue_last_clear_weapon")),
         tag.m_128454_("fantasyweapons:epilogue_first_clear_epoch"),
         tag.m_128471_("fantasyweapons:epilogue_solo_clear"),
         tag.m_128471_("fantasyweapons:epilogue_ochokochi_death"),
         tag.m_128471_("fantasyweapons:epilogue_celestial_rift_clear"),
         first,
         all,
         data != null && data.isLoneKingAuraUnlocked(),
         data != null && data.getConceptAttunementLevel("fantasyweapons:ying_jie") >= 6
      );
   }

   /**
    * Spawns the king and one champion per kind, then the crown and the training court. Each
    * spawned body is recorded in entityIds so destroySession can discard it and the ally checks
    * can recognise it.
    */
   private static void spawnCourt(ServerLevel level, EmberThroneEpilogueManager.Session session) {
      // The king is created with the session id as its encounter id, which is what ownsNpc checks.
      // Before it is added to the level it is set up as an epilogue NPC in the VICTORY phase,
      // standing, with its head and hand slots emptied.
      NewKingBossEntity king = NewKingUnitFactory.createBoss(level, session.id, 1.0);
      if (king != null) {
         king.setEpilogueNpc(true);
         king.setEncounterPhase(NewKingEncounterPhase.VICTORY);
         king.m_146915_(false);
         king.m_20124_(Pose.STANDING);
         king.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
         king.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
         king.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
         king.m_21557_(true);
         // The director adopts the actor before the body is added to the level. kingId is read
         // later by startSparring and passed to the practice encounter.
         session.director.adopt(CourtActor.KING, king);
         level.m_7967_(king);
         session.kingId = king.m_20148_();
         session.entityIds.add(king.m_20148_());
      }

      // If the factory returns null for any unit, that unit is skipped and the court is spawned
      // without it.
      for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
         spawnChampion(level, session, kind);
      }

      session.director.placeCrown(level);
      TrainingGroundManager.createCourt(level, session.id, session.center);
   }

   /**
    * Each champion is registered under its kind in session.champions, which startSparring and
    * detectArmyInteractions use to find the body.
    */
   private static void spawnChampion(ServerLevel level, EmberThroneEpilogueManager.Session session, OldKingdomLegionKind kind) {
      OldKingdomLegionEntity champion = NewKingUnitFactory.createLegionMember(level, session.id, kind, true, 1.0);
      if (champion != null) {
         champion.setEpilogueNpc(true);
         champion.setEntranceTicks(0);
         champion.m_21557_(true);
         champion.m_20331_(true);
         session.director.adopt(CourtActor.of(kind), champion);
         level.m_7967_(champion);
         session.champions.put(kind, champion.m_20148_());
         session.entityIds.add(champion.m_20148_());
      }
   }

   /**
    * Maps only the three champion actor ids to a kind. Any other id gives null, and startSparring
    * then does nothing.
    */
   private static OldKingdomLegionKind actorKind(String id) {
      return switch (id) {
         case "jinjun" -> OldKingdomLegionKind.JINJUN;
         case "yueshen" -> OldKingdomLegionKind.YUESHEN;
         case "huguan" -> OldKingdomLegionKind.HUGUAN;
         default -> null;
      };
   }

   /**
    * Sets up a spar between a visitor and a champion, or explains in a message why it cannot. The
    * message differs when a spar is already running, when the champion is still walking home, and
    * when the body or the king is missing.
    */
   private static void startSparring(ServerPlayer player, EmberThroneEpilogueManager.Session session, String id) {
      OldKingdomLegionKind kind = actorKind(id);
      if (kind != null) {
         if (session.sparring != null) {
            player.m_213846_(Component.m_237115_("court.fantasyweapons.sys.spar.busy"));
         } else {
            UUID championId = session.champions.get(kind);
            if (championId != null && session.returningChampions.containsKey(championId)) {
               player.m_213846_(Component.m_237115_("court.fantasyweapons.sys.spar.returning"));
            } else {
               Entity body = championId == null ? null : player.m_284548_().m_8791_(championId);
               // The body must be a live OldKingdomLegionEntity and the king must exist, because
               // the practice encounter created at the end of COUNTDOWN needs the king's id.
               if (body instanceof OldKingdomLegionEntity champion && champion.m_6084_() && session.kingId != null) {
                  // The fighting ground is 34 blocks west and 12 north of the center. The player
                  // starts 7 blocks west of its middle and the champion 7 east, 14 blocks apart.
                  Vec3 west = Vec3.m_82539_(session.center.m_7918_(-34, 0, -12));
                  Vec3 playerStart = west.m_82520_(-7.0, 0.0, 0.0);
                  Vec3 championStart = west.m_82520_(7.0, 0.0, 0.0);
                  // Everything needed to put the player back after the fight: position, facing,
                  // health, absorption, copies of the active effects, and fire ticks.
                  EmberThroneEpilogueManager.PlayerSparringSnapshot playerSnapshot = new EmberThroneEpilogueManager.PlayerSparringSnapshot(
                     player.m_20182_(),
                     player.m_146908_(),
                     player.m_146909_(),
                     player.m_21223_(),
                     player.m_6103_(),
                     player.m_21220_().stream().map(MobEffectInstance::new).toList(),
                     player.m_20094_()
                  );
                  session.director.restoreArms(champion);
                  champion.m_20242_(false);
                  // The champion's equipment per slot is captured after restoreArms, so
                  // restoreSparringChampion can put the same gear back at the end.
                  EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);

                  for (EquipmentSlot slot : EquipmentSlot.values()) {
                     equipment.put(slot, champion.m_6844_(slot).m_41777_());
                  }

                  // The player's effects under the session scope are cancelled before the match
                  // exists. From here effectScope hands out the match's own effectAttempt instead.
                  DungeonPersistentEffects.cancelParticipant(player.f_8924_, session.id, player.m_20148_());
                  session.sparring = new EmberThroneEpilogueManager.SparringMatch(
                     player.m_20148_(), champion.m_20148_(), kind, playerSnapshot, champion.m_20182_(), champion.m_146908_(), champion.m_146909_(), champion.m_20089_(), equipment, west, playerStart, championStart, session.tick
                  );
                  // The player is reset for a fair start and moved to their mark facing east (yaw
                  // -90) toward the champion. The champion is reset as well and sent walking to
                  // its mark at speed 1.05.
                  player.m_8127_();
                  player.m_21219_();
                  player.m_20095_();
                  player.m_21153_(player.m_21233_());
                  player.m_7911_(0.0F);
                  player.m_20256_(Vec3.f_82478_);
                  transfer(player, player.m_284548_(), playerStart, -90.0F, 0.0F);
                  champion.m_21219_();
                  champion.m_20095_();
                  champion.m_21153_(champion.m_21233_());
                  champion.m_6710_(null);
                  champion.m_21561_(false);
                  champion.m_20124_(Pose.STANDING);
                  champion.m_20331_(true);
                  champion.m_21557_(false);
                  champion.m_21573_().m_26519_(championStart.f_82479_, championStart.f_82480_, championStart.f_82481_, 1.05);
                  player.m_213846_(Component.m_237115_("court.fantasyweapons.sys.spar.prepare"));
               } else {
                  player.m_213846_(Component.m_237115_("court.fantasyweapons.sys.spar.unavailable"));
               }
            }
         }
      }
   }

   /**
    * Advances sparring for one session. Walking-home champions are ticked first, then the live
    * match's phase.
    */
   private static void tickSparring(MinecraftServer server, EmberThroneEpilogueManager.Session session) {
      ServerLevel level = server.m_129880_(NewKingArena.DIMENSION);
      if (level == null) {
         // Without the arena level nothing can be driven, so any match and all walking-home
         // champions are settled at once.
         cancelSparring(session, server);
      } else {
         tickReturningChampions(level, session);
         EmberThroneEpilogueManager.SparringMatch match = session.sparring;
         if (match != null) {
            ServerPlayer player = server.m_6846_().m_11259_(match.playerId);
            Entity entity = level.m_8791_(match.championId);
            OldKingdomLegionEntity champion = entity instanceof OldKingdomLegionEntity legion ? legion : null;
            // If the champion body is gone or dead outside the death hook, the player is restored
            // if online and the match is cancelled with no outcome.
            if (champion == null || !champion.m_6084_()) {
               if (player != null) {
                  restoreSparringPlayer(player, match.playerSnapshot);
               }

               cancelSparring(session, server);
            } else {
               // A knockout recorded by markSparringKnockout is settled here, on the tick after
               // the damage.
               if (match.pendingOutcome != null) {
                  finishSparring(session, server, match.pendingOutcome);
               } else {
                  // Time in the current phase, in session ticks. phaseStartedAt is reset at each
                  // phase change.
                  int elapsed = session.tick - match.phaseStartedAt;
                  switch (match.phase) {
                     case APPROACH:
                        champion.m_20331_(true);
                        champion.m_21557_(false);
                        // The champion counts as arrived within 2.5 blocks (6.25 squared) or after
                        // 240 ticks. It is then snapped to the mark, stopped, and both fighters
                        // are turned to face each other's eye height before COUNTDOWN.
                        if (champion.m_20238_(match.championStart) <= 6.25 || elapsed >= SPARRING_APPROACH_TICKS) {
                           champion.m_6021_(match.championStart.f_82479_, match.championStart.f_82480_, match.championStart.f_82481_);
                           champion.m_21573_().m_26573_();
                           champion.m_21557_(true);
                           face(champion, match.playerStart.m_82520_(0.0, 1.0, 0.0));
                           match.phase = EmberThroneEpilogueManager.SparringPhase.COUNTDOWN;
                           match.phaseStartedAt = session.tick;
                           if (player != null) {
                              face(player, match.championStart.m_82520_(0.0, 1.0, 0.0));
                              player.m_213846_(Component.m_237115_("court.fantasyweapons.sys.spar.countdown"));
                           }
                        } else if (champion.m_21573_().m_26571_() || elapsed % 20 == 0) {
                           // The path is reissued whenever navigation reports done and otherwise
                           // every 20 ticks, so a stalled or lost path is picked up again.
                           champion.m_21573_().m_26519_(match.championStart.f_82479_, match.championStart.f_82480_, match.championStart.f_82481_, 1.05);
                        }
                        break;
                     case COUNTDOWN:
                        champion.m_20331_(true);
                        champion.m_21557_(true);
                        // A player who logs out or leaves the level during the countdown forfeits
                        // the match.
                        if (player == null || player.m_9236_() != level) {
                           finishSparring(session, server, EmberThroneEpilogueManager.SparringOutcome.FORFEIT);
                           return;
                        }

                        // After 60 ticks a practice encounter is built around this session's id.
                        // If NewKingEncounterManager refuses to register it, the match ends as
                        // CANCELED.
                        if (elapsed >= SPARRING_COUNTDOWN_TICKS) {
                           NewKingEncounter encounter = NewKingEncounter.createPractice(
                              session.id, level, match.playerId, session.kingId, match.kind, match.championId, match.championStart
                           );
                           if (!NewKingEncounterManager.registerPractice(encounter, match.playerId)) {
                              finishSparring(session, server, EmberThroneEpilogueManager.SparringOutcome.CANCELED);
                              return;
                           }

                           match.encounter = encounter;
                           match.phase = EmberThroneEpilogueManager.SparringPhase.ACTIVE;
                           match.phaseStartedAt = session.tick;
                           champion.m_20331_(false);
                           champion.m_21557_(false);
                           player.m_213846_(Component.m_237115_("court.fantasyweapons.sys.spar.start"));
                        }
                        break;
                     case ACTIVE:
                        // Losing the player, or the player changing level or dying, counts as a
                        // defeat once fighting has begun.
                        if (player == null || player.m_9236_() != level || !player.m_6084_()) {
                           finishSparring(session, server, EmberThroneEpilogueManager.SparringOutcome.DEFEAT);
                           return;
                        }

                        // After 12000 active ticks the match ends as a forfeit.
                        if (elapsed >= SPARRING_LIMIT_TICKS) {
                           finishSparring(session, server, EmberThroneEpilogueManager.SparringOutcome.FORFEIT);
                           return;
                        }

                        // The champion's flags are set again every tick so that the rest of this
                        // tick does not leave it in its idle state. Combat AI and the encounter's
                        // abilities are then driven by hand for this match only.
                        champion.m_20331_(false);
                        champion.m_21557_(false);
                        NewKingCombatAi.tickPractice(match.encounter, champion, player);
                        DungeonMeteorFallAbility.tickEncounter(match.encounter);
                        NewKingChampionAbilityRuntime.tickEncounter(match.encounter);
                  }
               }
            }
         }
      }
   }

   /**
    * Walks champions home after a match. Each one arriving within 1.5 blocks (2.25 squared), or
    * still walking after 240 ticks, is fully restored and handed back to the director.
    */
   private static void tickReturningChampions(ServerLevel level, EmberThroneEpilogueManager.Session session) {
      // Iterates a copy because arriving champions are removed from the map inside the loop.
      for (EmberThroneEpilogueManager.SparringMatch match : List.copyOf(session.returningChampions.values())) {
         Entity entity = level.m_8791_(match.championId);
         if (entity instanceof OldKingdomLegionEntity champion) {
            int elapsed = session.tick - match.phaseStartedAt;
            champion.m_20331_(true);
            champion.m_21557_(false);
            champion.m_6710_(null);
            champion.m_21561_(false);
            if (champion.m_20238_(match.championHome) <= 2.25 || elapsed >= SPARRING_RETURN_TICKS) {
               restoreSparringChampion(champion, match);
               // remove(key, value) removes the entry only if it still points to this same match.
               session.returningChampions.remove(match.championId, match);
               session.director.released(level, CourtActor.of(match.kind));
            } else if (champion.m_21573_().m_26571_() || elapsed % 20 == 0) {
               champion.m_21573_().m_26519_(match.championHome.f_82479_, match.championHome.f_82480_, match.championHome.f_82481_, 1.05);
            }
         } else {
            // A champion body that no longer exists is simply forgotten.
            session.returningChampions.remove(match.championId, match);
         }
      }
   }

   /**
    * Ends a live match with an outcome. A match already RETURNING, or a missing match, is ignored,
    * so repeated calls for the same end are harmless.
    */
   private static void finishSparring(
      EmberThroneEpilogueManager.Session session, MinecraftServer server, EmberThroneEpilogueManager.SparringOutcome outcome
   ) {
      EmberThroneEpilogueManager.SparringMatch match = session.sparring;
      if (match != null && match.phase != EmberThroneEpilogueManager.SparringPhase.RETURNING) {
         // Effects scoped to this match's effectAttempt are cancelled first.
         if (server != null) {
            DungeonPersistentEffects.cancelAttempt(server, match.effectAttempt);
         }

         ServerLevel level = server == null ? null : server.m_129880_(NewKingArena.DIMENSION);
         // The practice encounter is torn down only if COUNTDOWN created one. Arena mounts are
         // cleaned within 34 blocks horizontally and 24 vertically of the fighting ground's
         // middle.
         if (match.encounter != null) {
            NewKingAbilityRuntime.cancelEncounter(session.id);
            if (level != null) {
               NewKingAbilityRuntime.cleanupArenaMounts(level, new AABB(match.arenaCenter, match.arenaCenter).m_82377_(34.0, 24.0, 34.0));
            }

            NewKingEncounterManager.unregisterPractice(session.id, match.playerId);
            match.encounter = null;
         }

         // An online player is put back at their snapshot and told the outcome through a message
         // key ending in win, lose, forfeit or cancel.
         ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(match.playerId);
         if (player != null) {
            restoreSparringPlayer(player, match.playerSnapshot);
            String outcomeId = switch (outcome) {
               case VICTORY -> "win";
               case DEFEAT -> "lose";
               case FORFEIT -> "forfeit";
               case CANCELED -> "cancel";
            };
            player.m_213846_(Component.m_237115_("court.fantasyweapons.sys.spar." + outcomeId));
            // Only a win or a loss counts as a real bout. Familiarity with that champion rises by
            // 1, a spar flag and a won or lost flag are set, and the champion reacts with spar_win
            // or spar_lose.
            if (outcome == EmberThroneEpilogueManager.SparringOutcome.VICTORY || outcome == EmberThroneEpilogueManager.SparringOutcome.DEFEAT) {
               CourtActor actor = CourtActor.of(match.kind);
               CourtMemory memory = CourtMemory.of(persistent(player));
               memory.addFamiliarity(actor, 1);
               memory.setFlag("spar." + actor.id);
               memory.setFlag("spar." + actor.id + (outcome == EmberThroneEpilogueManager.SparringOutcome.VICTORY ? ".won" : ".lost"));
               session.director
                  .react(
                     player.m_284548_(),
                     outcome == EmberThroneEpilogueManager.SparringOutcome.VICTORY ? "spar_win" : "spar_lose",
                     actor,
                     context(session, player, actor)
                  );
            }
         }

         // Without the level the match is just dropped, and the champion is not sent home.
         if (level == null) {
            session.sparring = null;
         } else {
            // The champion is reset and sent walking home, and the match is moved into
            // returningChampions as RETURNING. tickReturningChampions finishes the restore when it
            // arrives. The away check keeps it out of talks meanwhile.
            Entity entity = level.m_8791_(match.championId);
            if (entity instanceof OldKingdomLegionEntity champion) {
               champion.m_21219_();
               champion.m_20095_();
               champion.m_21153_(champion.m_21233_());
               champion.m_20331_(true);
               champion.m_6710_(null);
               champion.m_21561_(false);
               champion.m_8127_();
               champion.m_20256_(Vec3.f_82478_);
               champion.m_21557_(false);
               champion.m_21573_().m_26519_(match.championHome.f_82479_, match.championHome.f_82480_, match.championHome.f_82481_, 1.05);
               match.pendingOutcome = null;
               match.phase = EmberThroneEpilogueManager.SparringPhase.RETURNING;
               match.phaseStartedAt = session.tick;
               session.returningChampions.put(match.championId, match);
               session.sparring = null;
            } else {
               session.sparring = null;
            }
         }
      }
   }

   /**
    * Puts the player back as they were before the spar. Current effects are replaced with copies
    * of the saved ones, and health, absorption and fire ticks come from the snapshot before the
    * player is moved back.
    */
   private static void restoreSparringPlayer(ServerPlayer player, EmberThroneEpilogueManager.PlayerSparringSnapshot snapshot) {
      player.m_21219_();

      for (MobEffectInstance effect : snapshot.effects) {
         player.m_7292_(new MobEffectInstance(effect));
      }

      // Saved health is clamped between 1 and the m_21233_ value. Worked example: with a cap of
      // 20, a saved 25 gives 20 and a saved 0.5 gives 1.
      player.m_21153_(Math.max(1.0F, Math.min(player.m_21233_(), snapshot.health)));
      player.m_7911_(snapshot.absorption);
      player.m_7311_(snapshot.fireTicks);
      player.f_19789_ = 0.0F;
      player.m_20256_(Vec3.f_82478_);
      transfer(player, player.m_284548_(), snapshot.position, snapshot.yaw, snapshot.pitch);
   }

   /**
    * Puts a champion back exactly where it stood before the spar: stopped, at its home position
    * with its home facing and pose, its saved gear in every slot, and in its idle state.
    */
   private static void restoreSparringChampion(OldKingdomLegionEntity champion, EmberThroneEpilogueManager.SparringMatch match) {
      champion.m_21573_().m_26573_();
      champion.m_6021_(match.championHome.f_82479_, match.championHome.f_82480_, match.championHome.f_82481_);
      champion.m_146922_(match.championHomeYaw);
      champion.m_5616_(match.championHomeYaw);
      champion.m_5618_(match.championHomeYaw);
      champion.m_146926_(match.championHomePitch);
      champion.m_20124_(match.championHomePose);
      // Each saved stack is passed through m_41777_ before being equipped, leaving the stacks held
      // in the map unchanged.
      match.championEquipment.forEach((slot, stack) -> champion.m_8061_(slot, stack.m_41777_()));
      champion.m_21219_();
      champion.m_20095_();
      champion.m_21153_(champion.m_21233_());
      champion.m_20256_(Vec3.f_82478_);
      champion.m_6710_(null);
      champion.m_21561_(false);
      champion.m_20331_(true);
      champion.m_21557_(true);
   }

   /**
    * Abandons sparring without an outcome. The player and every champion, including those still
    * walking home, are snapped straight back with no message and no memory change.
    */
   private static void cancelSparring(EmberThroneEpilogueManager.Session session, MinecraftServer server) {
      EmberThroneEpilogueManager.SparringMatch match = session.sparring;
      ServerLevel level = server == null ? null : server.m_129880_(NewKingArena.DIMENSION);
      if (match != null) {
         if (server != null) {
            DungeonPersistentEffects.cancelAttempt(server, match.effectAttempt);
         }

         // Called even when no encounter was registered, as during APPROACH or COUNTDOWN.
         NewKingAbilityRuntime.cancelEncounter(session.id);
         NewKingEncounterManager.unregisterPractice(session.id, match.playerId);
         ServerPlayer player = server == null ? null : server.m_6846_().m_11259_(match.playerId);
         if (player != null) {
            restoreSparringPlayer(player, match.playerSnapshot);
         }

         // Champions whose bodies are missing are skipped but still dropped from the session's
         // sparring state below.
         Entity body = level == null ? null : level.m_8791_(match.championId);
         if (body instanceof OldKingdomLegionEntity champion) {
            restoreSparringChampion(champion, match);
            if (level != null) {
               session.director.released(level, CourtActor.of(match.kind));
            }
         }

         session.sparring = null;
      }

      // Every walking-home champion is placed at home immediately rather than left to finish its
      // walk.
      for (EmberThroneEpilogueManager.SparringMatch returning : List.copyOf(session.returningChampions.values())) {
         Entity body = level == null ? null : level.m_8791_(returning.championId);
         if (body instanceof OldKingdomLegionEntity champion) {
            restoreSparringChampion(champion, returning);
            if (level != null) {
               session.director.released(level, CourtActor.of(returning.kind));
            }
         }
      }

      session.returningChampions.clear();
   }

   private static boolean isSparringPlayer(EmberThroneEpilogueManager.Session session, UUID playerId) {
      return session.sparring != null && playerId.equals(session.sparring.playerId);
   }

   /**
    * Per-tick logic for one present visitor, driven by state.tick, which tick has already
    * advanced.
    */
   private static void tickVisitor(ServerPlayer player, EmberThroneEpilogueManager.Session session, EmberThroneEpilogueManager.VisitorState state) {
      CourtDirector director = session.director;
      double fireDistance = horizontal(player.m_20182_(), director.world(CourtDirector.FIRE));
      boolean talking = state.conversation != null && state.conversation.isOpen();
      // Ticks start at 1, so this runs once, shortly after each entry.
      if (state.tick == 5) {
         IthelLampItem.settle(player);
      }

      // On a first visit nothing else runs until the first-night conversation opens. That happens
      // after 20 ticks, once the player is within 11 blocks of the fire horizontally or 600 ticks
      // have passed, and not while another conversation is open.
      if (state.firstVisit) {
         if (!talking && state.tick > 20 && (fireDistance < 11.0 || state.tick > 600)) {
            state.firstVisit = false;
            state.arrived = true;
            state.conversation = CourtConversation.firstNight(player, session.host);
         }

         return;
      }

      // Later visits get a single arrive reaction after 30 ticks, once within 16 blocks of the
      // fire.
      if (!state.arrived && state.tick > 30 && fireDistance < 16.0) {
         state.arrived = true;
         director.react(player.m_284548_(), "arrive", null, context(session, player, null));
      }

      // The watch checks run every 10 ticks and pause during conversations. Their counters
      // therefore grow in steps of 10.
      if (state.tick % 10 == 0 && !talking) {
         watch(player, session, state);
      }

      // Crouch bows are tracked every tick, because a bow is a crouch released within 10 ticks.
      tickVisitorCrouch(player, session, state);
      // Guard handling runs once every 20 ticks.
      if (state.tick % 20 == 0) {
         maintainVisitorLegions(player, session);
         detectArmyInteractions(player, session, state);
      }
   }

   /**
    * Checks what the visitor is doing near the court's landmarks and fires each reaction at most
    * as often as its flag or cooldown allows. All counters here advance by 10 per call.
    */
   private static void watch(ServerPlayer player, EmberThroneEpilogueManager.Session session, EmberThroneEpilogueManager.VisitorState state) {
      ServerLevel level = player.m_284548_();
      CourtDirector director = session.director;
      CourtContext base = context(session, player, null);
      // Standing on the block above the throne seat sets a lasting throne flag and plays the
      // throne chorus once per visit.
      if (!state.throneReacted
         && player.m_20096_()
         && player.m_20183_().equals(director.world(CourtDirector.THRONE_SEAT).m_7494_())) {
         state.throneReacted = true;
         base.memory.setFlag("throne_sat");
         director.chorus("throne", base);
      }

      Vec3 fire = director.world(CourtDirector.FIRE);
      // Standing within 0.8 blocks of the fire horizontally and 1.2 vertically makes JINJUN react.
      // A cooldown of 120 visitor ticks prevents repeats.
      if (horizontal(player.m_20182_(), fire) < 0.8
         && Math.abs(player.m_20186_() - fire.f_82480_) < 1.2
         && state.tick >= state.nextFireAt) {
         state.nextFireAt = state.tick + 120;
         director.react(level, "fire", CourtActor.JINJUN, base.as(CourtActor.JINJUN));
      }

      CourtDirector.Seat seat = director.seatOf(player.m_20148_());
      if (seat != null) {
         int seated = director.seatedFor(player.m_20148_());
         // On a side seat the king speaks when the seated time reaches nextSitLineAt. The next
         // line is then scheduled 440 ticks plus a random value bounded by 360 later. Worked
         // example: after a line at seated 160, the next falls between 600 and 959.
         if (seat.bySide()) {
            if (seated >= state.nextSitLineAt) {
               state.nextSitLineAt = seated + 440 + player.m_217043_().m_188503_(360);
               director.react(level, "sit_king", CourtActor.KING, base.as(CourtActor.KING));
            }
         } else if (seated >= 40 && !state.sitGreeted) {
            // On any other seat, after 40 seated ticks, the nearest free actor within 9 blocks
            // greets the player once per sitting.
            state.sitGreeted = true;
            CourtActor near = nearestFree(level, session, player, 9.0);
            if (near != null) {
               director.react(level, "sit", near, base.as(near));
            }
         }
      } else {
         // Standing up resets the greeting and the first side-seat line to 160 seated ticks.
         state.sitGreeted = false;
         state.nextSitLineAt = 160;
      }

      // Holding a dark lamp within 1.9 blocks of the fire and 2 vertically lights it on the second
      // consecutive watch, about 20 ticks. Moving away resets the count.
      ItemStack stack = IthelLampItem.darkInHand(player);
      if (!stack.m_41619_()
         && horizontal(player.m_20182_(), fire) < 1.9
         && Math.abs(player.m_20186_() - fire.f_82480_) < 2.0) {
         if ((state.lampHeld += 10) >= 20) {
            state.lampHeld = 0;
            lightLamp(player, session, stack, base);
         }
      } else {
         state.lampHeld = 0;
      }

      // Seeing the lit candle within 2.2 blocks triggers one reaction per visit.
      if (!state.candleSeen
         && director.candleLit()
         && player.m_20182_().m_82554_(Vec3.m_82512_(director.world(CourtDirector.CANDLE))) < 2.2) {
         state.candleSeen = true;
         director.react(level, "candle_seen", null, base);
      }

      // Looking at a point 1.1 above the throne seat from within 6 blocks, with the view within
      // about 12.8 degrees of it (dot product above 0.975), builds up 10 per watch. The king
      // reacts at 100, ten consecutive watches or about 100 ticks, if he is not busy. Looking away
      // resets it.
      if (!state.crownSeen) {
         Vec3 crown = Vec3.m_82539_(director.world(CourtDirector.THRONE_SEAT)).m_82520_(0.0, 1.1, 0.0);
         Vec3 toCrown = crown.m_82546_(player.m_146892_());
         boolean looking = toCrown.m_82553_() < 6.0 && player.m_20154_().m_82526_(toCrown.m_82541_()) > 0.975;
         state.crownLook = looking ? state.crownLook + 10 : 0;
         if (state.crownLook >= 100 && !director.busy(CourtActor.KING)) {
            state.crownSeen = true;
            director.react(level, "crown", CourtActor.KING, base.as(CourtActor.KING));
         }
      }

      // Standing at least 3.5 blocks above the center and within 1.8 blocks of the director's
      // local point (8.5, 0, -3.5) counts as the climb. It sets a lasting flag and makes HUGUAN
      // react once per visit.
      if (!state.climbed
         && player.m_20096_()
         && player.m_20186_() >= director.center().m_123342_() + 3.5
         && horizontal(player.m_20182_(), director.world(new Vec3(8.5, 0.0, -3.5))) < 1.8) {
         state.climbed = true;
         base.memory.setFlag("climbed");
         director.react(level, "climb", CourtActor.HUGUAN, base.as(CourtActor.HUGUAN));
      }

      // After 14400 ticks in the arena, 12 minutes, the nearest free actor within 14 blocks
      // remarks once. If none is near, the remark is skipped for the rest of the visit.
      if (!state.lateSaid && state.tick >= 14400) {
         state.lateSaid = true;
         CourtActor companion = nearestFree(level, session, player, 14.0);
         if (companion != null) {
            director.react(level, "late", companion, base.as(companion));
         }
      }

      // Facing the same actor within 3.4 blocks for 200 ticks (twenty watches) triggers a linger
      // line once per actor per visit. Focusing on a different actor, or none, restarts the count.
      CourtActor focused = focusedActor(player, session, 3.4, 0.93);
      if (focused != null && focused == state.lingerActor) {
         if (!state.lingered.contains(focused) && !director.busy(focused) && (state.lingerTicks += 10) >= 200) {
            state.lingered.add(focused);
            director.react(level, "linger", focused, base.as(focused));
         }
      } else {
         state.lingerActor = focused;
         state.lingerTicks = 0;
      }
   }

   /**
    * Lights the held lamp and marks the visit. It sets the lamp flag, notifies PianoSheetService,
    * plays two sounds and particles just in front of the eyes, makes every free actor glance at
    * the player, and plays the lamp chorus.
    */
   private static void lightLamp(ServerPlayer player, EmberThroneEpilogueManager.Session session, ItemStack lamp, CourtContext base) {
      ServerLevel level = player.m_284548_();
      IthelLampItem.light(lamp);
      base.memory.setFlag("lamp.lit");
      PianoSheetService.courtLampLit(player);
      Vec3 flame = player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.5)).m_82520_(0.0, -0.55, 0.0);
      level.m_5594_(null, player.m_20183_(), SoundEvents.f_11942_, SoundSource.PLAYERS, 0.7F, 0.8F);
      level.m_5594_(null, player.m_20183_(), SoundEvents.f_12028_, SoundSource.PLAYERS, 0.5F, 0.9F);
      level.m_8767_(ParticleTypes.f_175834_, flame.f_82479_, flame.f_82480_, flame.f_82481_, 6, 0.06, 0.06, 0.06, 0.004);
      level.m_8767_(ParticleTypes.f_123744_, flame.f_82479_, flame.f_82480_, flame.f_82481_, 2, 0.03, 0.03, 0.03, 0.002);

      for (CourtActor actor : CourtActor.values()) {
         if (!session.director.busy(actor)) {
            session.director.glance(actor, player, 120);
         }
      }

      session.director.chorus("lamp_lit", base);
      LOGGER.info("court: {} lit Ithel's lamp at the fire", player.m_36316_().getName());
   }

   /**
    * Returns the closest actor whose body exists, that is not busy and not away, and that is
    * strictly within range of the player. If none qualify, it returns null.
    */
   @Nullable
   private static CourtActor nearestFree(ServerLevel level, EmberThroneEpilogueManager.Session session, ServerPlayer player, double range) {
      CourtActor best = null;
      // Distances are compared squared, so the range is squared once here. Worked example: range 9
      // means bodies closer than 81 squared distance.
      double bestSq = range * range;

      for (CourtActor actor : CourtActor.values()) {
         LivingEntity entity = session.director.entity(level, actor);
         if (entity != null && !session.director.busy(actor) && !away(session, entity.m_20148_())) {
            double distance = entity.m_20280_(player);
            if (distance < bestSq) {
               bestSq = distance;
               best = actor;
            }
         }
      }

      return best;
   }

   /**
    * Flat distance that ignores height, so the fire and seat checks still work when the player
    * stands on a step or block above them.
    */
   private static double horizontal(Vec3 a, Vec3 b) {
      double dx = a.f_82479_ - b.f_82479_;
      double dz = a.f_82481_ - b.f_82481_;
      return Math.sqrt(dx * dx + dz * dz);
   }

   /**
    * A bow is a crouch released within 10 ticks of starting while not riding. The actor the player
    * is facing within 6 blocks then nods, or salutes for JINJUN, and reacts, with 80 ticks between
    * bows.
    */
   private static void tickVisitorCrouch(ServerPlayer player, EmberThroneEpilogueManager.Session session, EmberThroneEpilogueManager.VisitorState state) {
      // Crouching while riding is ignored, so dismounting does not count as a bow.
      boolean crouching = player.m_6144_() && !player.m_20159_();
      if (crouching && !state.wasCrouching) {
         state.crouchStartedAt = state.tick;
      } else if (!crouching && state.wasCrouching && state.tick - state.crouchStartedAt <= 10 && state.tick >= state.nextBowAt) {
         CourtActor companion = focusedActor(player, session, 6.0, 0.94);
         if (companion != null && !session.director.busy(companion)) {
            state.nextBowAt = state.tick + 80;
            session.director.glance(companion, player, 60);
            session.director.gesture(player.m_284548_(), companion, companion == CourtActor.JINJUN ? CourtGesture.SALUTE : CourtGesture.NOD);
            session.director.react(player.m_284548_(), "bow", companion, context(session, player, companion));
         }
      }

      state.wasCrouching = crouching;
   }

   /**
    * Returns the actor the player looks at most directly among those in range and in line of sight
    * per m_142582_. An actor only qualifies if its dot product between the look direction and the
    * direction to its eyes is above threshold.
    */
   @Nullable
   private static CourtActor focusedActor(ServerPlayer player, EmberThroneEpilogueManager.Session session, double range, double threshold) {
      Vec3 eye = player.m_146892_();
      Vec3 look = player.m_20154_();
      CourtActor best = null;
      // Starting bestDot at the threshold makes the threshold the minimum. An actor replaces the
      // current best only with a strictly larger dot.
      double bestDot = threshold;

      for (CourtActor actor : CourtActor.values()) {
         LivingEntity entity = session.director.entity(player.m_284548_(), actor);
         if (entity != null && !(player.m_20280_(entity) > range * range) && player.m_142582_(entity)) {
            double dot = look.m_82526_(entity.m_146892_().m_82546_(eye).m_82541_());
            if (!(dot <= bestDot)) {
               bestDot = dot;
               best = actor;
            }
         }
      }

      return best;
   }

   /**
    * A visitor's guards within 88 blocks that are targeting a court entity lose their target and
    * stop moving, so they do not attack the king or champions.
    */
   private static void maintainVisitorLegions(ServerPlayer player, EmberThroneEpilogueManager.Session session) {
      for (Skeleton guard : KingGuardTracker.ownedGuards(player.m_20148_())) {
         if (guard.m_9236_() == player.m_9236_()
            && guard.m_6084_()
            && !(guard.m_20238_(Vec3.m_82512_(session.center)) > SAFE_RADIUS_SQR)
            && guard.m_5448_() != null
            && session.entityIds.contains(guard.m_5448_().m_20148_())) {
            guard.m_6710_(null);
            guard.m_21573_().m_26573_();
         }
      }
   }

   /**
    * Reacts to the visitor's living guards within 88 blocks in the arena. The king warns once per
    * visit about an army of more than 9, and JINJUN returns the formal bow of each jinjun guard
    * leader once per leader per visit.
    */
   private static void detectArmyInteractions(ServerPlayer player, EmberThroneEpilogueManager.Session session, EmberThroneEpilogueManager.VisitorState state) {
      List<Skeleton> army = KingGuardTracker.ownedGuards(player.m_20148_())
         .stream()
         .filter(LivingEntity::m_6084_)
         .filter(guard -> guard.m_9236_() == player.m_9236_())
         .filter(guard -> guard.m_20238_(Vec3.m_82512_(session.center)) <= SAFE_RADIUS_SQR)
         .toList();
      if (!state.armyWarningShown && army.size() > 9) {
         state.armyWarningShown = true;
         session.director.react(player.m_284548_(), "army", CourtActor.KING, context(session, player, CourtActor.KING));
      }

      // Finds the first leader guard whose persistent LegionType is jinjun and that has not yet
      // been greeted this visit.
      Skeleton leader = army.stream()
         .filter(guard -> guard.getPersistentData().m_128471_("IsGuardLeader"))
         .filter(guard -> "jinjun".equals(guard.getPersistentData().m_128461_("LegionType")))
         .filter(guard -> !state.greetedLegionLeaders.contains(guard.m_20148_()))
         .findFirst()
         .orElse(null);
      if (leader != null) {
         UUID championId = session.champions.get(OldKingdomLegionKind.JINJUN);
         Entity body = championId == null ? null : player.m_284548_().m_8791_(championId);
         // The greeting happens only if the JINJUN champion body can be found. Otherwise the
         // leader stays ungreeted and is tried again 20 ticks later.
         if (body instanceof OldKingdomLegionEntity jinjun) {
            state.greetedLegionLeaders.add(leader.m_20148_());
            leader.m_6710_(null);
            leader.m_21573_().m_26573_();
            face(leader, jinjun.m_20182_().m_82520_(0.0, 1.0, 0.0));
            session.director.glance(CourtActor.JINJUN, player, 90);
            session.director.gesture(player.m_284548_(), CourtActor.JINJUN, CourtGesture.NOD);
            LegionSocialManager.playScriptedGesture(leader, LegionSocialAnimation.FORMAL_BOW, 30);
            session.director.react(player.m_284548_(), "legion_bow", CourtActor.JINJUN, context(session, player, CourtActor.JINJUN));
         }
      }
   }

   /**
    * True when either ownership rule names a current visitor as the mob's owner. clearIntruders
    * uses this to spare those mobs.
    */
   private static boolean isVisitorCompanion(EmberThroneEpilogueManager.Session session, Mob candidate) {
      return NewKingCombatRules.ownerId(candidate).filter(session.visitors::containsKey).isPresent()
         || LegionRelations.ownerId(candidate).filter(session.visitors::containsKey).isPresent();
   }

   /**
    * Null-safe lookup, so callers can pass whatever SESSIONS_BY_PLAYER returned.
    */
   private static EmberThroneEpilogueManager.VisitorState visitor(EmberThroneEpilogueManager.Session session, UUID playerId) {
      return session == null ? null : session.visitors.get(playerId);
   }

   /**
    * Finds the session an entity belongs to. Players map through SESSIONS_BY_PLAYER, court NPCs
    * through entityIds, and other living entities through their owner's session. Returns null when
    * none applies.
    */
   private static EmberThroneEpilogueManager.Session sessionForEntity(Entity entity) {
      if (entity == null) {
         return null;
      } else if (entity instanceof ServerPlayer player) {
         return SESSIONS_BY_PLAYER.get(player.m_20148_());
      } else {
         for (EmberThroneEpilogueManager.Session session : SESSIONS_BY_ID.values()) {
            if (session.entityIds.contains(entity.m_20148_())) {
               return session;
            }
         }

         if (entity instanceof LivingEntity living) {
            UUID owner = NewKingCombatRules.ownerId(living).or(() -> LegionRelations.ownerId(living)).orElse(null);
            return owner == null ? null : SESSIONS_BY_PLAYER.get(owner);
         } else {
            return null;
         }
      }
   }

   /**
    * Turns an entity's body and head toward a point in the horizontal plane only. yaw = atan2(dz,
    * dx) in degrees minus 90. Worked example: a target due +z gives 90 - 90 = 0, and a target due
    * +x gives 0 - 90 = -90.
    */
   private static void face(Entity entity, Vec3 target) {
      double dx = target.f_82479_ - entity.m_20185_();
      float yaw = (float)(Math.toDegrees(Math.atan2(target.f_82481_ - entity.m_20189_(), dx)) - 90.0);
      entity.m_146922_(yaw);
      entity.m_5616_(yaw);
      entity.m_5618_(yaw);
   }

   /**
    * Drops one visitor from a session. It closes any open conversation, cancels their
    * session-scoped effects, releases them from the training ground, and removes both map entries.
    * The last visitor to leave destroys the session.
    */
   private static void removeVisitor(EmberThroneEpilogueManager.Session session, UUID playerId, MinecraftServer server) {
      EmberThroneEpilogueManager.VisitorState state = session.visitors.get(playerId);
      if (state != null && state.conversation != null && state.conversation.isOpen() && server != null) {
         ServerPlayer player = server.m_6846_().m_11259_(playerId);
         if (player != null) {
            state.conversation.close(player, session.host, false);
         }
      }

      // A null server skips only the effect cancel and the conversation close. The rest still
      // runs, so the maps stay consistent.
      if (server != null) {
         DungeonPersistentEffects.cancelParticipant(server, session.id, playerId);
      }

      TrainingGroundManager.releasePlayer(playerId, server);
      TrainingGroundManager.forgetSettings(playerId);
      session.visitors.remove(playerId);
      SESSIONS_BY_PLAYER.remove(playerId, session);
      // When the court is empty, the shared NPCs and the session itself are torn down, and the
      // next visit spawns them again.
      if (session.visitors.isEmpty()) {
         destroySession(session, server);
      }
   }

   /**
    * Tears a session down fully: sparring, the session's effects, any remaining visitor links, the
    * training court, then director props and every entity in entityIds if the level is loaded.
    */
   private static void destroySession(EmberThroneEpilogueManager.Session session, MinecraftServer server) {
      cancelSparring(session, server);
      if (server != null) {
         DungeonPersistentEffects.cancelAttempt(server, session.id);
      }

      // Only visitor entries that still point to this session are removed from SESSIONS_BY_PLAYER.
      for (UUID playerId : List.copyOf(session.visitors.keySet())) {
         SESSIONS_BY_PLAYER.remove(playerId, session);
         TrainingGroundManager.forgetSettings(playerId);
      }

      session.visitors.clear();
      SESSIONS_BY_ID.remove(session.id, session);
      TrainingGroundManager.destroyCourt(session.id, server);
      ServerLevel level = server == null ? null : server.m_129880_(NewKingArena.DIMENSION);
      if (level != null) {
         session.director.discardProps(level);

         for (UUID id : session.entityIds) {
            Entity entity = level.m_8791_(id);
            if (entity != null) {
               entity.m_146870_();
            }
         }
      }
   }

   /**
    * Returns the result of m_6426_ on the player's whole persistent tag, which holds the return
    * anchor keys among other data.
    */
   public static CompoundTag outsideReturnAnchor(ServerPlayer player) {
      return persistent(player).m_6426_();
   }

   /**
    * Takes a visitor out of the court for a battle elsewhere without moving them back. Any spar is
    * forfeited and the visitor is removed. If an anchor exists, only its game mode is applied
    * before the anchor is cleared, so nothing later pulls the player back to it.
    */
   public static void departForBattle(ServerPlayer player) {
      EmberThroneEpilogueManager.Session session = SESSIONS_BY_PLAYER.get(player.m_20148_());
      if (session != null) {
         if (isSparringPlayer(session, player.m_20148_())) {
            finishSparring(session, player.m_20194_(), EmberThroneEpilogueManager.SparringOutcome.FORFEIT);
         }

         removeVisitor(session, player.m_20148_(), player.m_20194_());
         stopTheme(player);
      }

      CompoundTag tag = persistent(player);
      if (tag.m_128471_("fantasyweapons:epilogue_return_present")) {
         player.m_143403_(GameType.m_46393_(tag.m_128451_("fantasyweapons:epilogue_return_mode")));
         clearReturn(tag);
      }
   }

   /**
    * Writes the anchor only if none exists, so the position taken on a player's earliest entry is
    * kept until a return completes or departForBattle clears it.
    */
   private static void rememberReturn(ServerPlayer player) {
      CompoundTag tag = persistent(player);
      if (!tag.m_128471_("fantasyweapons:epilogue_return_present")) {
         tag.m_128379_("fantasyweapons:epilogue_return_present", true);
         tag.m_128359_("fantasyweapons:epilogue_return_dimension", player.m_9236_().m_46472_().m_135782_().toString());
         tag.m_128347_("fantasyweapons:epilogue_return_x", player.m_20185_());
         tag.m_128347_("fantasyweapons:epilogue_return_y", player.m_20186_());
         tag.m_128347_("fantasyweapons:epilogue_return_z", player.m_20189_());
         tag.m_128350_("fantasyweapons:epilogue_return_yaw", player.m_146908_());
         tag.m_128350_("fantasyweapons:epilogue_return_pitch", player.m_146909_());
         tag.m_128405_("fantasyweapons:epilogue_return_mode", player.f_8941_.m_9290_().m_46392_());
         tag.m_128350_("fantasyweapons:epilogue_return_xp_progress", player.f_36080_);
         tag.m_128405_("fantasyweapons:epilogue_return_xp_total", player.f_36079_);
         tag.m_128405_("fantasyweapons:epilogue_return_xp_level", player.f_36078_);
      }
   }

   /**
    * Moves the player back to their anchor and reports the result from DungeonReturnArrival.
    * Returns RETRY without a server and NO_ANCHOR when there is no anchor and the player is not in
    * the arena.
    */
   private static DungeonReturnArrival.Result restoreReturn(ServerPlayer player) {
      CompoundTag tag = persistent(player);
      MinecraftServer server = player.m_20194_();
      if (server == null) {
         return DungeonReturnArrival.Result.RETRY;
      } else {
         if (!tag.m_128471_("fantasyweapons:epilogue_return_present")) {
            if (!player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)) {
               return DungeonReturnArrival.Result.NO_ANCHOR;
            }

            // A player in the arena with no anchor gets only their current game mode written, so
            // the mode restore below keeps that mode.
            tag.m_128405_("fantasyweapons:epilogue_return_mode", player.f_8941_.m_9290_().m_46392_());
         }

         ResourceLocation dimensionId = ResourceLocation.m_135820_(tag.m_128461_("fantasyweapons:epilogue_return_dimension"));
         ResourceKey<Level> dimension = dimensionId == null ? null : ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
         ServerLevel target = dimension == null ? null : server.m_129880_(dimension);
         // Without a usable saved dimension, fall back to the overworld spawn
         boolean fallback = target == null || target.m_46472_().equals(NewKingArena.DIMENSION);
         // The fallback applies both to a dimension that cannot be found and to a saved dimension
         // that is the arena itself. Saved coordinates are then replaced by the block center one
         // above the world spawn.
         if (fallback) {
            target = server.m_129783_();
         }

         double x = tag.m_128459_("fantasyweapons:epilogue_return_x");
         double y = tag.m_128459_("fantasyweapons:epilogue_return_y");
         double z = tag.m_128459_("fantasyweapons:epilogue_return_z");
         if (fallback) {
            BlockPos spawn = target.m_220360_();
            x = spawn.m_123341_() + 0.5;
            y = spawn.m_123342_() + 1.0;
            z = spawn.m_123343_() + 0.5;
         }

         float yaw = tag.m_128457_("fantasyweapons:epilogue_return_yaw");
         float pitch = tag.m_128457_("fantasyweapons:epilogue_return_pitch");
         GameType mode = GameType.m_46393_(tag.m_128451_("fantasyweapons:epilogue_return_mode"));
         // Experience is restored only if all three values were saved. A partial anchor leaves
         // current experience alone.
         boolean restoreXp = tag.m_128441_("fantasyweapons:epilogue_return_xp_progress")
            && tag.m_128441_("fantasyweapons:epilogue_return_xp_total")
            && tag.m_128441_("fantasyweapons:epilogue_return_xp_level");
         // m_46865_ is called on the target with the destination block before the transfer.
         target.m_46865_(BlockPos.m_274561_(x, y, z));
         // The lambda passed to commitIfArrived holds every step that finishes the return:
         // experience, clearing the anchor, game mode and the client syncs. Because clearReturn
         // sits inside it, the anchor stays in place unless commitIfArrived runs it.
         return DungeonReturnArrival.commitIfArrived(transfer(player, target, new Vec3(x, y, z), yaw, pitch), () -> {
            if (restoreXp) {
               player.f_36080_ = tag.m_128457_("fantasyweapons:epilogue_return_xp_progress");
               player.f_36079_ = tag.m_128451_("fantasyweapons:epilogue_return_xp_total");
               player.f_36078_ = tag.m_128451_("fantasyweapons:epilogue_return_xp_level");
            }

            clearReturn(tag);
            player.m_143403_(mode);
            player.f_8906_.m_9829_(new ClientboundSetExperiencePacket(player.f_36080_, player.f_36079_, player.f_36078_));
            player.m_6885_();
            player.f_36095_.m_38946_();
            NewKingEncounterManager.queueExperienceSync(player);
         });
      }
   }

   /**
    * Every move this class makes goes through here, so each one is made with the
    * AUTHORIZED_TRANSFERS set.
    */
   private static boolean transfer(ServerPlayer player, ServerLevel level, Vec3 destination, float yaw, float pitch) {
      return DungeonReturnArrival.transfer(player, level, destination, yaw, pitch, AUTHORIZED_TRANSFERS);
   }

   /**
    * Sends the player a stop for one sound event on the records channel, used whenever a visitor
    * leaves the court.
    */
   private static void stopTheme(ServerPlayer player) {
      player.f_8906_.m_9829_(new ClientboundStopSoundPacket(SoundEvents.f_283910_.m_11660_(), SoundSource.RECORDS));
   }

   private static CompoundTag persistent(ServerPlayer player) {
      return player.getPersistentData();
   }

   /**
    * Removes every anchor key. rememberReturn will then write a fresh anchor on the next visit.
    */
   private static void clearReturn(CompoundTag tag) {
      tag.m_128473_("fantasyweapons:epilogue_return_present");
      tag.m_128473_("fantasyweapons:epilogue_return_dimension");
      tag.m_128473_("fantasyweapons:epilogue_return_x");
      tag.m_128473_("fantasyweapons:epilogue_return_y");
      tag.m_128473_("fantasyweapons:epilogue_return_z");
      tag.m_128473_("fantasyweapons:epilogue_return_yaw");
      tag.m_128473_("fantasyweapons:epilogue_return_pitch");
      tag.m_128473_("fantasyweapons:epilogue_return_mode");
      tag.m_128473_("fantasyweapons:epilogue_return_xp_progress");
      tag.m_128473_("fantasyweapons:epilogue_return_xp_total");
      tag.m_128473_("fantasyweapons:epilogue_return_xp_level");
   }

   /**
    * One court instance. It holds everything spawned for it and everyone in it, and it lives from
    * the first visitor's arrival until the last one leaves or stopAll runs.
    */
   private static final class Session {
      private final UUID id;
      private final int slot;
      private final BlockPos center;
      /**
       * Visitor UUID to per-visit state. An empty map means the session should be destroyed.
       */
      private final Map<UUID, EmberThroneEpilogueManager.VisitorState> visitors = new HashMap<>();
      /**
       * Every entity spawned for this court. destroySession discards them, and the ally and
       * intruder checks exempt them.
       */
      private final List<UUID> entityIds = new ArrayList<>();
      /**
       * Champion body UUID per kind, used to find a champion for sparring and for the JINJUN
       * greeting.
       */
      private final Map<OldKingdomLegionKind, UUID> champions = new EnumMap<>(OldKingdomLegionKind.class);
      /**
       * Matches whose champion is still walking home, keyed by champion UUID. away treats these
       * champions as unavailable.
       */
      private final Map<UUID, EmberThroneEpilogueManager.SparringMatch> returningChampions = new HashMap<>();
      private final CourtDirector director;
      /**
       * The host handed to conversations, bound to this session so their actions reach this court.
       */
      private final CourtConversation.Host host;
      /**
       * The king's body UUID, set by spawnCourt. startSparring refuses to start while it is null.
       */
      private UUID kingId;
      private EmberThroneEpilogueManager.SparringMatch sparring;
      /**
       * Session tick count, advanced once per tick. All sparring phase timing and the intruder
       * sweep use it.
       */
      private int tick;

      private Session(UUID id, int slot, BlockPos center) {
         this.id = id;
         this.slot = slot;
         this.center = center;
         this.director = new CourtDirector(id, center);
         this.host = new EmberThroneEpilogueManager.CourtHost(this);
      }
   }

   /**
    * Connects a CourtConversation to this session. It exposes the director and a context builder,
    * and turns action ids chosen in a conversation into calls on this class.
    */
   private record CourtHost(EmberThroneEpilogueManager.Session session) implements CourtConversation.Host {
      @Override
      public CourtDirector director() {
         return this.session.director;
      }

      @Override
      public CourtContext context(ServerPlayer player, @Nullable CourtActor focus) {
         return EmberThroneEpilogueManager.context(this.session, player, focus);
      }

      @Override
      public void act(ServerPlayer player, @Nullable CourtActor actor, String id) {
         // shop opens the reward shop for the speaking actor, with an empty id when none. finale
         // starts the finale at the session center. spar starts a spar only for an actor that has
         // a champion kind. leave runs leave. Any other id does nothing.
         switch (id) {
            case "shop":
               EmberThroneRewardService.openShop(player, actor == null ? "" : actor.id);
               break;
            case "finale":
               CourtFinaleServer.start(player, this.session.center, EmberThroneEpilogueManager.context(this.session, player, null));
               break;
            case "spar":
               if (actor != null && actor.kind != null) {
                  EmberThroneEpilogueManager.startSparring(player, this.session, actor.id);
               }
               break;
            case "leave":
               EmberThroneEpilogueManager.leave(player);
         }
      }
   }

   /**
    * How a match ended. finishSparring maps these to the message suffixes win, lose, forfeit and
    * cancel, and only the first two change court memory.
    */
   private static enum SparringOutcome {
      VICTORY,
      DEFEAT,
      FORFEIT,
      CANCELED;
   }

   /**
    * Match phases in order: champion walks to its mark, countdown, fight, then champion walks
    * home. Only ACTIVE counts for the sparring-opponent and combatant checks.
    */
   private static enum SparringPhase {
      APPROACH,
      COUNTDOWN,
      ACTIVE,
      RETURNING;
   }

   /**
    * State for one spar between a visitor and a champion. It holds what is needed to put both back
    * afterwards and the current phase with its start tick.
    */
   private static final class SparringMatch {
      /**
       * A fresh random id per match, which effectScope hands out as the effect scope so the
       * match's effects can be cancelled alone.
       */
      private final UUID effectAttempt = UUID.randomUUID();
      private final UUID playerId;
      private final UUID championId;
      private final OldKingdomLegionKind kind;
      private final EmberThroneEpilogueManager.PlayerSparringSnapshot playerSnapshot;
      /**
       * The champion's position, facing, pose and equipment when the spar began. The walk home and
       * restoreSparringChampion return it to these.
       */
      private final Vec3 championHome;
      private final float championHomeYaw;
      private final float championHomePitch;
      private final Pose championHomePose;
      private final EnumMap<EquipmentSlot, ItemStack> championEquipment;
      /**
       * The middle of the fighting ground, used to bound the mount cleanup when the match ends.
       */
      private final Vec3 arenaCenter;
      private final Vec3 playerStart;
      private final Vec3 championStart;
      private EmberThroneEpilogueManager.SparringPhase phase = EmberThroneEpilogueManager.SparringPhase.APPROACH;
      /**
       * Set by markSparringKnockout and settled by tickSparring. It is cleared when the match
       * moves to RETURNING.
       */
      private EmberThroneEpilogueManager.SparringOutcome pendingOutcome;
      private NewKingEncounter encounter;
      /**
       * Session tick at which the current phase began. Elapsed time is the session tick minus this
       * value.
       */
      private int phaseStartedAt;

      private SparringMatch(
         UUID playerId,
         UUID championId,
         OldKingdomLegionKind kind,
         EmberThroneEpilogueManager.PlayerSparringSnapshot playerSnapshot,
         Vec3 championHome,
         float championHomeYaw,
         float championHomePitch,
         Pose championHomePose,
         EnumMap<EquipmentSlot, ItemStack> championEquipment,
         Vec3 arenaCenter,
         Vec3 playerStart,
         Vec3 championStart,
         int phaseStartedAt
      ) {
         this.playerId = playerId;
         this.championId = championId;
         this.kind = kind;
         this.playerSnapshot = playerSnapshot;
         this.championHome = championHome;
         this.championHomeYaw = championHomeYaw;
         this.championHomePitch = championHomePitch;
         this.championHomePose = championHomePose;
         this.championEquipment = championEquipment;
         this.arenaCenter = arenaCenter;
         this.playerStart = playerStart;
         this.championStart = championStart;
         this.phaseStartedAt = phaseStartedAt;
      }
   }

   /**
    * The player's state just before a spar, applied again by restoreSparringPlayer however the
    * match ends.
    */
   private record PlayerSparringSnapshot(
      Vec3 position, float yaw, float pitch, float health, float absorption, List<MobEffectInstance> effects, int fireTicks
   ) {
   }

   /**
    * Per-visit state for one player. A new one is made on each visit, so every once-per-visit flag
    * starts fresh each time.
    */
   private static final class VisitorState {
      private final UUID playerId;
      private final Set<UUID> greetedLegionLeaders = new HashSet<>();
      private final Set<CourtActor> lingered = EnumSet.noneOf(CourtActor.class);
      /**
       * Counts only the ticks this visitor spent present in the arena. All cooldowns below are
       * measured against it.
       */
      private int tick;
      /**
       * True until the first-night conversation opens. While true, tickVisitor skips every other
       * reaction.
       */
      private boolean firstVisit;
      /**
       * The shopkeeper whose offers mayPurchase allows. An empty value allows every offer.
       */
      private String activeShopkeeper = "";
      private boolean armyWarningShown;
      @Nullable
      private CourtConversation conversation;
      private boolean arrived;
      private boolean throneReacted;
      private boolean sitGreeted;
      private int nextTapAt;
      private int nextBowAt;
      private int nextFireAt;
      /**
       * Seated time at which the king's next side-seat line is due. It returns to 160 whenever the
       * player stands.
       */
      private int nextSitLineAt = 160;
      private int crouchStartedAt;
      private boolean wasCrouching;
      @Nullable
      private CourtActor lingerActor;
      private int lingerTicks;
      private boolean candleSeen;
      /**
       * Builds up by 10 per watch while the player looks at the crown; 100 triggers the crown
       * reaction.
       */
      private int crownLook;
      private boolean crownSeen;
      private boolean climbed;
      private boolean lateSaid;
      /**
       * Builds up by 10 per watch while a dark lamp is held by the fire; 20 lights it.
       */
      private int lampHeld;

      private VisitorState(UUID playerId, boolean firstVisit) {
         this.playerId = playerId;
         this.firstVisit = firstVisit;
      }
   }
}
