package com.example.mymod.Divine.watcherhelmet.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Twelve localized phenomena, each bound to a stage. A phenomenon ticks while live
 * and returns false when done; its stop() runs when it ends or is cancelled.
 * Most begin only where the player is not looking.
 */
public final class GazePhenomena {

    /** A scheduled phenomenon: tick each client tick until it returns false. */
    interface Phenomenon {
        boolean tick(Minecraft mc, LocalPlayer player);
        default void stop() { }
    }

    /** Stage → the phenomena that may occur there. */
    static List<String> byStage(int stage) {
        // glimpse is listed under stages 1 and 4; stage 0 and anything above 4 give none.
        return switch (stage) {
            case 0 -> List.of();
            case 1 -> List.of("echo", "door", "glimpse");
            case 2 -> List.of("stare", "furnace", "chest");
            case 3 -> List.of("follower", "quill", "approach", "ajar");
            case 4 -> List.of("bedside", "torches", "glimpse");
            default -> List.of();
        };
    }

    /**
     * Each id appears once here, though glimpse belongs to two stages.
     */
    static final String[] IDS = {
            "echo", "door", "glimpse", "stare", "furnace",
            "chest", "follower", "quill", "approach", "ajar", "bedside", "torches" };

    /**
     * Returns null for an unknown id; the create methods also return null when no fitting place is
     * found.
     */
    static Phenomenon create(String id, LocalPlayer player, boolean late) {
        return switch (id) {
            case "echo" -> new Echo();
            case "door" -> Door.create(player);
            case "glimpse" -> Glimpse.create(player);
            case "stare" -> Stare.create(player);
            case "furnace" -> Furnace.create(player);
            case "chest" -> Chest.create(player);
            case "follower" -> Follower.create(player);
            case "quill" -> new Quill();
            case "approach" -> new Approach();
            case "ajar" -> Ajar.create(player);
            case "bedside" -> Bedside.create(player);
            case "torches" -> Torches.create(player);
            default -> null;
        };
    }

    private GazePhenomena() { }

    /**
     * All randomness comes from GazeDirector's shared Random.
     */
    private static Random random() { return GazeDirector.random(); }

    private static Vec3 flatLook(LocalPlayer player) {
        Vec3 look = player.m_20252_(1.0F).m_82542_(1.0, 0.0, 1.0);
        // Looking straight up or down leaves no horizontal part, so +Z stands in rather than
        // normalising a zero vector.
        return look.m_82556_() < 1.0e-4 ? new Vec3(0, 0, 1) : look.m_82541_();
    }

    // --- Block probing: find blocks to justify a sound you cannot see ---

    /**
     * Matching blocks in a box that the player cannot actually see —
     * behind them or behind walls.
     */
    private static List<BlockPos> unseen(LocalPlayer player, int range, int vert, double back,
                                         Predicate<BlockState> match) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20252_(1.0F);
        BlockPos at = player.m_20183_();
        List<BlockPos> out = new ArrayList<>();
        // betweenClosed hands out one mutable cursor, so each hit is stored as an immutable copy.
        for (BlockPos p : BlockPos.m_121940_(
                at.m_7918_(-range, -vert, -range), at.m_7918_(range, vert, range))) {
            if (!match.test(player.m_9236_().m_8055_(p))) continue;
            Vec3 toBlock = Vec3.m_82512_(p).m_82546_(eye);
            // back is a minimum distance, compared squared: with back 6, anything within 6 blocks
            // of the eyes is skipped.
            if (toBlock.m_82556_() < back * back) continue;
            // A dot product under 0.2 counts as behind, more than about 78 degrees from the look
            // direction; blocks in front still qualify when the sight test, taken 1.5 below the
            // block centre, fails.
            boolean behind = toBlock.m_82541_().m_82526_(look) < 0.2;
            if (behind || !GazeFigure.inSight(player, Vec3.m_82512_(p).m_82492_(0, 1.5, 0)))
                out.add(p.m_7949_());
        }
        return out;
    }

    /** First bed head found in range, if any. */
    private static BlockPos bedNear(LocalPlayer player, int range) {
        BlockPos at = player.m_20183_();
        for (BlockPos p : BlockPos.m_121940_(at.m_7918_(-range, -4, -range),
                at.m_7918_(range, 4, range))) {
            BlockState state = player.m_9236_().m_8055_(p);
            // Head half only, so each bed matches once.
            if (state.m_60734_() instanceof BedBlock && state.m_61143_(BedBlock.f_49440_) == BedPart.HEAD) {
                return p.m_7949_();
            }
        }
        return null;
    }

    /** The step sound of the block a position stands on. */
    private static ResourceLocation stepAt(ClientLevel level, Vec3 at) {
        BlockPos floor = BlockPos.m_274446_(at).m_7495_();
        BlockState state = level.m_8055_(floor);
        // If the block under the feet is air, the one below it supplies the sound.
        if (state.m_60795_()) state = level.m_8055_(floor.m_7495_());
        return state.m_60827_().m_56776_().m_11660_();
    }

    // --- Block changes applied and restored so the world is undamaged ---

    /** Tracks blocks changed only as far as the client is concerned. */
    static final class Changed {
        private static final Map<BlockPos, BlockState[]> ORIGINAL = new LinkedHashMap<>();

        private Changed() { }

        static void set(ClientLevel level, BlockPos pos, BlockState state) {
            // computeIfAbsent keeps the state seen before the first change, so setting the same
            // position twice still restores the true original; only slot[1], the latest state
            // written, is replaced.
            BlockState[] slot = ORIGINAL.computeIfAbsent(pos,
                    p -> new BlockState[] { level.m_8055_(p), null });
            slot[1] = state;
            // Flag 11 is 1 | 2 | 8 of the block-update flags.
            level.m_7731_(pos, state, 11);
        }

        /** Puts a block back — but only if it still holds our changed state. */
        static void restore(ClientLevel level, BlockPos pos) {
            // Removed before the checks, so the entry is forgotten even when the level is null or
            // the block has changed.
            BlockState[] slot = ORIGINAL.remove(pos);
            if (slot == null || level == null) return;
            // Identity comparison works because block states are shared instances; if something
            // else has replaced our state since, the block is left as it now is.
            if (level.m_8055_(pos) == slot[1]) {
                level.m_7731_(pos, slot[0], 11);
            }
        }

        /**
         * Drops the recorded originals without reverting any block.
         */
        static void forget() { ORIGINAL.clear(); }

        static void restoreAll() {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // Iterates a copy because restore removes keys from ORIGINAL during the loop.
            for (BlockPos pos : new ArrayList<>(ORIGINAL.keySet())) restore(level, pos);
            ORIGINAL.clear();
        }
    }

    /** Sets a door, trapdoor or gate to the given open state, client-side only. */
    private static void swing(ClientLevel level, BlockPos pos, boolean open) {
        BlockState state = level.m_8055_(pos);
        // Trapdoors and gates hold the open property in one block.
        if (!(state.m_60734_() instanceof DoorBlock)) {
            Changed.set(level, pos, state.m_61124_(BlockStateProperties.f_61446_, open));
            return;
        }
        // A door is two blocks: change both halves.
        BlockPos lower = state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER ? pos : pos.m_7495_();
        for (BlockPos half : new BlockPos[] { lower, lower.m_7494_() }) {
            BlockState s = level.m_8055_(half);
            // A half that is not a door is left untouched.
            if (s.m_60734_() instanceof DoorBlock) {
                Changed.set(level, half, s.m_61124_(BlockStateProperties.f_61446_, open));
            }
        }
    }

    /** Restores a swing, both halves of a door as one. */
    private static void unswing(ClientLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60734_() instanceof DoorBlock) {
            // Located from the current state, still the door as swing left it.
            BlockPos lower = state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER ? pos : pos.m_7495_();
            Changed.restore(level, lower);
            Changed.restore(level, lower.m_7494_());
        } else {
            Changed.restore(level, pos);
        }
    }

    // ---------------- Stage 1 ----------------

    /**
     * The player's echo: their own footsteps replayed faintly. Once they stop
     * walking, one last step follows and it ends.
     */
    static final class Echo implements Phenomenon {
        /**
         * Runs 300 to 499 ticks unless ended early.
         */
        private final int length = 300 + random().nextInt(200);
        private int age;
        private int endAt = -1;

        Echo() { GazeSounds.echoing = true; }

        @Override
        public boolean tick(Minecraft mc, LocalPlayer player) {
            age++;
            // End its run once the player has stopped mid-echo, so nothing
            // keeps stepping after they stand still.
            long silent = GazeDirector.clock() - GazeSounds.lastStepAt;
            // Equality means this fires only on the tick when silence reaches exactly 14, and only
            // once since endAt is then set; age > 60 gives the echo at least 60 ticks first.
            if (endAt < 0 && age > 60 && silent == 14L && GazeSounds.lastStep != null) {
                GazeSounds.echoing = false;
                GazeSounds.laterLikeLastStep(5, 0.30f, 0.94f);
                // After the closing step it runs 12 more ticks, then ends whatever length was
                // drawn.
                endAt = age + 12;
            }
            return endAt >= 0 ? age < endAt : age < length;
        }

        @Override
        public void stop() { GazeSounds.echoing = false; }
    }

    /** A door/container creaks somewhere just out of sight — once. */
    static final class Door implements Phenomenon {
        private boolean done;

        static Door create(LocalPlayer player) {
            List<BlockPos> hits = unseen(player, 20, 5, 6, state -> sound(state) != null);
            if (hits.isEmpty()) return null;
            BlockPos pos = hits.get(random().nextInt(hits.size()));
            GazeSounds.play(sound(player.m_9236_().m_8055_(pos)), Vec3.m_82512_(pos),
                    0.55f, 0.95f + random().nextFloat() * 0.08f);
            return new Door();
        }

        private static SoundEvent sound(BlockState state) {
            Block block = state.m_60734_();
            if (block instanceof DoorBlock) return SoundEvents.f_12626_;
            if (block instanceof TrapDoorBlock) return SoundEvents.f_12628_;
            if (block instanceof FenceGateBlock) return SoundEvents.f_11872_;
            if (block instanceof ChestBlock) return SoundEvents.f_11747_;
            if (block instanceof BarrelBlock) return SoundEvents.f_11724_;
            return null;
        }

        @Override
        public boolean tick(Minecraft mc, LocalPlayer player) {
            // Lives exactly one tick: true on the first call, false after; the sound was already
            // played in create.
            boolean firstTick = !done;
            done = true;
            return firstTick;
        }
    }

    /**
     * A figure at the edge of view that vanishes at a turn of the head.
     */
    static final class Glimpse implements Phenomenon {
        private final Vec3 from;
        private int age;

        private Glimpse(Vec3 from) { this.from = from; }

        static Glimpse create(LocalPlayer player) {
            Vec3 look = flatLook(player);
            boolean nearer = GazeDirector.stage() >= 4;
            for (int attempt = 0; attempt < 8; attempt++) {
                // 40 to 48 degrees off the look, to either side; about 9 to 14 blocks away from
                // stage 4 on, else 18 to 32.
                double angle = Math.toRadians((40 + random().nextInt(9))
                        * (random().nextBoolean() ? 1 : -1));
                double dist = nearer ? 9 + random().nextInt(6) : 18 + random().nextInt(15);
                // Rotates the flat look vector about the vertical axis by angle.
                Vec3 side = new Vec3(
                        look.f_82479_ * Math.cos(angle) - look.f_82481_ * Math.sin(angle), 0,
                        look.f_82479_ * Math.sin(angle) + look.f_82481_ * Math.cos(angle));
                Vec3 feetAt = GazeFigure.ground(Minecraft.m_91087_().f_91073_,
                        player.m_20182_().m_82549_(side.m_82490_(dist)));
                if (feetAt == null || !GazeFigure.inSight(player, feetAt)) continue;
                // Keep it out of the centre of view: it is only caught at the edge.
                GazeFigure.show(feetAt);
                // head() is read from the placed figure, so it is shown before this test; under 34
                // degrees it is too central, hidden, and another spot tried, up to 8 in all.
                boolean exposed = GazeDirector.angleTo(player, GazeFigure.head()) < 34;
                if (exposed) { GazeFigure.hide(); continue; }
                return new Glimpse(player.m_20182_());
            }
            return null;
        }

        @Override
        public boolean tick(Minecraft mc, LocalPlayer player) {
            age++;
            float angle = GazeDirector.angleTo(player, GazeFigure.head());
            // A direct look under 30 degrees ends it, or under 46 once turnedLately passes 25.
            if (angle < 30 || (angle < 46 && GazeDirector.turnedLately() > 25)) return false;
            // Also ends after 300 ticks, once the player is 8 blocks (squared 64) from where it
            // began, or when its head is within 6 blocks (squared 36) of the eyes.
            return age < 300 && player.m_20182_().m_82557_(from) < 64
                    && GazeFigure.head().m_82557_(player.m_146892_()) > 36;
        }

        @Override
        public void stop() { GazeFigure.hide(); }
    }

    // ---------------- Stage 2 ----------------

    /**
     * Nearby animals, villagers and golems turn their heads to watch you.
     * Render-side only; it ends when you look back at them after having
     * looked away.
     */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
    static final class Stare implements Phenomenon {
        /** Entity ids currently being watched — the render hook's worklist. */
        private static final Set<Integer> WATCHING = new HashSet<>();
        private static long since;

        private int age;
        private boolean lookedAway;

        static Stare create(LocalPlayer player) {
            List<Integer> eyes = new ArrayList<>();
            for (LivingEntity e : player.m_9236_().m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(28),
                    e -> e instanceof Animal || e instanceof AbstractVillager
                            || e instanceof AbstractGolem)) {
                // Only mobs roughly in view and in line of sight.
                if (GazeDirector.angleTo(player, e.m_146892_()) < 60 && player.m_142582_(e)) {
                    eyes.add(e.m_19879_());
                }
            }
            if (eyes.isEmpty()) return null;
            // WATCHING and since are static, so a new Stare replaces any earlier set and restarts
            // the head tween.
            WATCHING.clear();
            WATCHING.addAll(eyes);
            since = GazeDirector.clock();
            return new Stare();
        }

        @Override
        public boolean tick(Minecraft mc, LocalPlayer player) {
            age++;
            // It ends once you look back at one of them after having looked away.
            float leastAngle = 180;
            for (int id : WATCHING) {
                Entity e = mc.f_91073_.m_6815_(id);
                if (e != null) leastAngle = Math.min(leastAngle, GazeDirector.angleTo(player, e.m_146892_()));
            }
            if (leastAngle > 80) lookedAway = true;
            return age < 400 && !(lookedAway && leastAngle < 55);
        }

        @Override
        public void stop() { WATCHING.clear(); }

        /** Turns the watched mobs' heads toward the player. */
        @SubscribeEvent
        public static void onRender(RenderLivingEvent.Pre<?, ?> event) {
            if (WATCHING.isEmpty()) return;
            LivingEntity entity = event.getEntity();
            if (!WATCHING.contains(entity.m_19879_())) return;
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            if (player == null) return;

            Vec3 toward = player.m_20299_(event.getPartialTick())
                    .m_82546_(entity.m_20299_(event.getPartialTick()));
            // atan2 in degrees, less 90 to match the yaw where 0 faces +Z.
            float wantHead = (float) (Mth.m_14136_(toward.f_82481_, toward.f_82479_) * 57.2957763671875) - 90;
            float headPitch = (float) -(Mth.m_14136_(toward.f_82480_,
                    Math.sqrt(toward.f_82479_ * toward.f_82479_ + toward.f_82481_ * toward.f_82481_))
                    * 57.2957763671875);

            // A slow tween from wherever its head pointed — not a snap.
            float glide = Mth.m_14036_((GazeDirector.clock() - since + event.getPartialTick()) / 30f,
                    0.0F, 1.0F);
            // Smoothstep over 30 ticks: glide 0.25 becomes 0.156, 0.5 stays 0.5.
            glide = glide * glide * (3 - 2 * glide);
            // rotLerp takes the short way across the ±180 wrap.
            float yaw = Mth.m_14189_(glide, entity.f_20885_, wantHead);
            // The previous-frame value is set to the same angle so partial-tick interpolation does
            // not pull the head back.
            entity.f_20886_ = yaw;
            entity.f_20885_ = yaw;
            entity.m_146926_(Mth.m_14179_(glide, entity.m_146909_(), headPitch));
            // Likewise for pitch.
            entity.f_19860_ = entity.m_146909_();
        }
    }

    /** An unlit furnace out of sight lights itself and crackles. */
    static final class Furnace implements Phenomenon {
        private final BlockPos pos;
        private int age;
        private int seen;

        private Furnace(BlockPos pos) { this.pos = pos; }

        static Furnace create(LocalPlayer player) {
            // Only unlit furnaces, at least 4 blocks from the eyes.
            List<BlockPos> hits = unseen(player, 16, 4, 4,
                    state -> state.m_60734_() instanceof AbstractFurnaceBlock
                            && !state.m_61143_(BlockStateProperties.f_61443_));
            if (hits.isEmpty()) return null;
            BlockPos pos = hits.get(random().nextInt(hits.size()));
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // Light it, client-side only.
            Changed.set(level, pos, level.m_8055_(pos).m_61124_(BlockStateProperties.f_61443_, true));
            GazeSounds.play(SoundEvents.f_11907_, Vec3.m_82512_(pos), 0.7f, 1f);
            return new Furnace(pos);
        }

        @Override
        public boolean tick(Minecraft mc, LocalPlayer player) {
            age++;
            // seen counts ticks within 35 degrees; crackling every 40 ticks lasts only while it is
            // 0.
            if (GazeDirector.angleTo(player, Vec3.m_82512_(pos)) < 35) seen++;
            // It crackles until first seen, and goes out once it has been
            // watched and you turn away.
            if (age % 40 == 0 && seen == 0) GazeSounds.play(SoundEvents.f_11907_,
                    Vec3.m_82512_(pos), 0.5f, 1f);
            boolean away = GazeDirector.angleTo(player, Vec3.m_82512_(pos)) > 70;
            // Goes out once seen for over 60 ticks and the player faces more than 70 degrees away,
            // or after 1200 ticks.
            return age < 1200 && (seen <= 60 || !away);
        }

        @Override
        public void stop() { Changed.restore(Minecraft.m_91087_().f_91073_, pos); }
    }

    /** A chest opens just out of sight, and closes again when the phenomenon ends. */
    static final class Chest implements Phenomenon {
        private final BlockPos pos;
        private int age;
        private int seen;

        private Chest(BlockPos pos) { this.pos = pos; }

        static Chest create(LocalPlayer player) {
            List<BlockPos> hits = unseen(player, 16, 4, 4,
                    state -> state.m_60734_() instanceof ChestBlock);
            if (hits.isEmpty()) return null;
            BlockPos pos = hits.get(random().nextInt(hits.size()));
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // Block event 1 sets the chest's open count: 1 opens the lid here, 0 in stop closes
            // it. The block itself is not changed, so Changed is not involved.
            level.m_7696_(pos, level.m_8055_(pos).m_60734_(), 1, 1); // open
            GazeSounds.play(SoundEvents.f_11749_, Vec3.m_82512_(pos), 0.45f,
                    0.9f + random().nextFloat() * 0.1f);
            return new Chest(pos);
        }

        @Override
        public boolean tick(Minecraft mc, LocalPlayer player) {
            age++;
            float angle = GazeDirector.angleTo(player, Vec3.m_82512_(pos));
            if (angle < 35) seen++;
            // It stays open until it has been watched and you turn away.
            return age < 1200 && (seen <= 30 || !(angle > 70));
        }

        @Override
        public void stop() {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // Skipped if the block is no longer a chest.
            if (level != null && level.m_8055_(pos).m_60734_() instanceof ChestBlock) {
                level.m_7696_(pos, level.m_8055_(pos).m_60734_(), 1, 0);
            }
        }
    }

    // ---------------- Stage 3 ----------------

    /**
     * A figure stands on your own earlier trail behind you, out of view, until
     * it has been looked at long enough or you come close.
     */
    static final class Follower implements Phenomenon {
        private int age;
        private int seen;

        static Follower create(LocalPlayer player) {
            // It stands on a spot from your own earlier trail.
            List<Vec3> trail = new ArrayList<>(GazeDirector.TRAIL);
            boolean nearer = GazeDirector.stage() >= 4;
            // Trail points 60 to 100 entries back, every fourth, newest last; needs more than 60
            // entries.
            for (int i = 60; i <= 100 && i < trail.size(); i += 4) {
                Vec3 p = trail.get(trail.size() - 1 - i);
                double dist = p.m_82554_(player.m_20182_());
                // 14 to 35 blocks away, or 8 to 35 from stage 4.
                if (dist < (nearer ? 8 : 14) || dist > 35) continue;
                Vec3 feet = GazeFigure.ground(Minecraft.m_91087_().f_91073_, p);
                if (feet == null) continue;
                // Only where you are not looking.
                GazeFigure.show(feet);
                // Within 70 degrees counts as in view: hidden, and the next trail point tried.
                if (GazeDirector.angleTo(player, GazeFigure.head()) < 70) {
                    GazeFigure.hide();
                    continue;
                }
                return new Follower();
            }
            return null;
        }

        @Override
        public boolean tick(Minecraft mc, LocalPlayer player) {
            age++;
            // Counts the ticks it is looked at with a clear line to it.
            if (GazeDirector.angleTo(player, GazeFigure.head()) < 20
                    && GazeFigure.inSight(player, GazeFigure.head().m_82492_(0, 1.62, 0))) {
                seen++;
            }
            // Ends after 30 counted ticks, 500 ticks in all, or when its head is within 8 blocks
            // (squared 64) of the eyes.
            return age < 500 && seen < 30
                    && GazeFigure.head().m_82557_(player.m_146892_()) > 64;
        }

        @Override
        public void stop() { GazeFigure.hide(); }
    }

    /**
     * Pages turning behind you while you stand still; it stops as soon as
     * you move.
     */
    static final class Quill implements Phenomenon {
        private int age;
        private int next;
        private boolean started;
        private SoundInstance current;

        @Override
        public boolean tick(Minecraft mc, LocalPlayer player) {
            age++;
            // stillTicks of 0 means the player moved this tick; before the first page that is
            // simply waited out.
            if (started && GazeDirector.stillTicks == 0) {
                // You moved: the page is cut off mid-turn.
                GazeSounds.stop(current);
                return false;
            }
            if (GazeDirector.stillTicks >= 50 && age >= next) {
                // Other sounds are stopped once, before the first page.
                if (!started) mc.m_91397_().m_120186_();
                started = true;
                // 6 to 8 blocks straight behind, one block up; each page comes 18 to 30 ticks
                // after the last.
                Vec3 at = player.m_20182_().m_82546_(
                        flatLook(player).m_82490_(6 + random().nextInt(3))).m_82520_(0, 1, 0);
                current = GazeSounds.play(SoundEvents.f_12565_, at,
                        0.35f, 0.85f + random().nextFloat() * 0.2f);
                next = age + 18 + random().nextInt(13);
            }
            // Ends after 900 ticks even if the player never stood still.
            return age < 900;
        }

        @Override
        public void stop() { GazeSounds.stop(current); }
    }

    /**
     * Footsteps approach from behind while you stand still, from about eleven
     * blocks away to just behind you; it stops as soon as you move.
     */
    static final class Approach implements Phenomenon {
        private static final int STEPS = 9;
        private int age;
        private int step = -1; // -1: waiting for the player to stand still
        private int nextAt;
        private Vec3 behind;

        @Override
        public boolean tick(Minecraft mc, LocalPlayer player) {
            age++;
            if (step < 0) {
                // Waits up to 900 ticks for 50 still ticks; without them it ends unstarted.
                if (GazeDirector.stillTicks < 50) return age < 900;
                // Fixed when the steps begin, so turning the head later does not move them.
                behind = flatLook(player).m_82490_(-1);
                step = 0;
                nextAt = age;
                // Silence everything else first.
                mc.m_91397_().m_120186_();
            }
            if (GazeDirector.stillTicks == 0) return false;
            // After the ninth step it lingers 40 ticks before ending.
            if (age < nextAt || step >= STEPS) return step < STEPS || age < nextAt + 40;

            // Linear from 11 blocks at step 0 to 1.6 at step 8; step 4 lands at 6.3. Volume rises
            // from 0.22 to about 0.40 at the last step.
            double dist = Mth.m_14139_(step / (double) (STEPS - 1), 11, 1.6);
            Vec3 at = player.m_20182_().m_82549_(behind.m_82490_(dist));
            // The step sound of the block at that spot, louder as it nears.
            GazeSounds.play(stepAt(mc.f_91073_, at), at,
                    0.22f + 0.20f * step / STEPS, 0.92f + random().nextFloat() * 0.06f);
            step++;
            // Steps come 9 to 11 ticks apart.
            nextAt = age + 9 + random().nextInt(3);
            return true;
        }
    }

    /** A door, gate, or hatch left open out of sight — something came through. */
    static final class Ajar implements Phenomenon {
        private final BlockPos pos;
        private int age;
        private int seen;

        private Ajar(BlockPos pos) { this.pos = pos; }

        static Ajar create(LocalPlayer player) {
            // Only lower door halves match, so a door is not picked twice, and only closed ones,
            // so opening is a real change.
            List<BlockPos> hits = unseen(player, 18, 4, 4, state ->
                    ((state.m_60734_() instanceof DoorBlock
                            && state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.LOWER)
                            || state.m_60734_() instanceof TrapDoorBlock
                            || state.m_60734_() instanceof FenceGateBlock)
                            && !state.m_61143_(BlockStateProperties.f_61446_));
            if (hits.isEmpty()) return null;
            BlockPos pos = hits.get(random().nextInt(hits.size()));
            swing(Minecraft.m_91087_().f_91073_, pos, true);
            return new Ajar(pos);
        }

        @Override
        public boolean tick(Minecraft mc, LocalPlayer player) {
            age++;
            float angle = GazeDirector.angleTo(player, Vec3.m_82512_(pos));
            if (angle < 35) seen++;
            // Shuts once seen for over 30 ticks and the player faces more than 80 degrees away, or
            // after 1800 ticks.
            return age < 1800 && (seen <= 30 || !(angle > 80));
        }

        @Override
        public void stop() { unswing(Minecraft.m_91087_().f_91073_, pos); }
    }

    // ---------------- Stage 4 ----------------

    /**
     * A figure stands beside a nearby bed, placed where you are not looking.
     */
    static final class Bedside implements Phenomenon {
        private int age;
        private int seen;

        static Bedside create(LocalPlayer player) {
            // First bed head in iteration order, within 24 blocks sideways and 4 up or down.
            BlockPos bed = bedNear(player, 24);
            if (bed == null) return null;
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos edge = bed.m_121945_(dir);
                Vec3 at = GazeFigure.ground(Minecraft.m_91087_().f_91073_, Vec3.m_82539_(edge));
                // Spots within 8 blocks of the player are skipped.
                if (at == null || at.m_82554_(player.m_20182_()) < 8) continue;
                // Not where you are already looking.
                GazeFigure.show(at);
                // Within 45 degrees counts as in view: hidden, and the next side tried.
                if (GazeDirector.angleTo(player, GazeFigure.head()) < 45) {
                    GazeFigure.hide();
                    continue;
                }
                return new Bedside();
            }
            return null;
        }

        @Override
        public boolean tick(Minecraft mc, LocalPlayer player) {
            age++;
            // Counts the ticks it is looked at.
            if (GazeDirector.angleTo(player, GazeFigure.head()) < 20) seen++;
            // Ends after 30 ticks under 20 degrees, 500 ticks in all, or when its head is within 6
            // blocks (squared 36) of the eyes.
            return age < 500 && seen < 30
                    && GazeFigure.head().m_82557_(player.m_146892_()) > 36;
        }

        @Override
        public void stop() { GazeFigure.hide(); }
    }

    /** Torches out of sight go out, one at a time. */
    static final class Torches implements Phenomenon {
        private final List<BlockPos> torches;
        private int age;
        private int out;

        private Torches(List<BlockPos> torches) { this.torches = torches; }

        static Torches create(LocalPlayer player) {
            List<BlockPos> hits = unseen(player, 14, 4, 3, state ->
                    state.m_60734_() instanceof TorchBlock
                            || state.m_60734_() instanceof WallTorchBlock);
            // Needs at least two; at most six, chosen at random.
            if (hits.size() < 2) return null;
            Collections.shuffle(hits, random());
            return new Torches(new ArrayList<>(hits.subList(0, Math.min(6, hits.size()))));
        }

        @Override
        public boolean tick(Minecraft mc, LocalPlayer player) {
            age++;
            // One torch goes out every 14 ticks.
            if (out < torches.size() && age % 14 == 0) {
                BlockPos pos = torches.get(out++);
                // Removed client-side only; restored on stop.
                Changed.set(mc.f_91073_, pos, Blocks.f_50016_.m_49966_());
            }
            // Lasts 70 ticks past the last torch: six torches give 6 × 14 + 70 = 154 ticks.
            return age < torches.size() * 14 + 70;
        }

        @Override
        public void stop() {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // Each torch comes back only if its spot still holds the air set here.
            for (BlockPos pos : torches) Changed.restore(level, pos);
        }
    }
}
