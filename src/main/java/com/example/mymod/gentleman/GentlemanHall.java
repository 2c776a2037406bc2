/*
 * Builds the hall around a center point one ring-shaped band at a time. band walks every column
 * whose distance from the floored center falls in [from, to) and passes it to column. column
 * clears the space above, lays the floor pattern, and then builds the wall ring, the outer floor,
 * or the pillar pieces and hidden lights inside the wall. pillar fixes where the three pillars
 * stand, and fixture, statue, pillarColumn and banners all use it, so they agree on those
 * positions. Banners go up during the band whose range covers their radius, after that band's
 * columns are built, and every block write uses flag 18.
 */
package com.example.mymod.gentleman;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Clearable;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatterns;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * 紳士のホールを中心から同心円の帯ごとに組み立てる。
 * 床・3本の柱・外周の壁と、柱や壁に掛けるバナーと灯りを置く。
 */
public final class GentlemanHall {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private GentlemanHall() {
    }

    // ===== ジオメトリ =====
    /** 柱の中心までの半径 */
    public static final double PILLAR_RADIUS = 17.0;
    /** 柱の方位（度） */
    public static final double[] PILLAR_BEARINGS = {-90.0, 30.0, 150.0};
    /**
     * Counted from the base layer at y=4, so the capital sits at y=13 and the top trim at y=14,
     * the top of fixture's y range.
     */
    public static final int PILLAR_HEIGHT = 10;
    /** 柱身の半幅 */
    private static final int SHAFT = 1;
    /** 柱脚の半幅 */
    private static final int FOOT = 2;

    /** 壁の内縁 */
    private static final double WALL_INNER = 49.2;
    /**
     * Columns with radius in [WALL_INNER, WALL_OUTER) become wall; from here out to 79.5 only the
     * floor layer is written.
     */
    private static final double WALL_OUTER = 52.5;
    /**
     * Wall layers run from y=4 through y=16.
     */
    private static final int WALL_HEIGHT = 13;

    /** setBlock のフラグ（クライアントへ通知し、隣接の形状更新はしない） */
    private static final int PLAIN = 18;

    /**
     * Snaps the point PILLAR_RADIUS away along bearing i to the center of its block column and
     * keeps c's y; e.g. for c at x=0.5, z=0.5 and bearing -90°, x stays 0.5 and z = 0.5 - 17 =
     * -16.5 floors to -17, giving -16.5. i must be a valid index into PILLAR_BEARINGS.
     */
    public static Vec3 pillar(Vec3 c, int i) {
        double rad = Math.toRadians(PILLAR_BEARINGS[i]);
        // ブロックの中心に揃える
        return new Vec3(Math.floor(c.f_82479_ + Math.cos(rad) * PILLAR_RADIUS) + 0.5, c.f_82480_,
                Math.floor(c.f_82481_ + Math.sin(rad) * PILLAR_RADIUS) + 0.5);
    }

    /**
     * Point 11.2 blocks above pillar i's snapped center.
     */
    public static Vec3 statue(Vec3 c, int i) {
        return pillar(c, i).m_82520_(0.0, 11.2, 0.0);
    }

    /** 中央の台座と各柱の周囲など、ホールの固定設備にあたる位置かどうか */
    public static boolean fixture(Vec3 c, BlockPos pos) {
        // Offsets are taken from the block center (+0.5), so they match pillar's half-block
        // centers.
        double dx = pos.m_123341_() + 0.5 - c.f_82479_;
        double dz = pos.m_123343_() + 0.5 - c.f_82481_;
        // At y=4 only, a disc of radius 2.7 counts as the central pedestal.
        if (pos.m_123342_() == 4 && dx * dx + dz * dz <= 2.7 * 2.7) {
            return true;
        }
        // Outside y 4..14 no pillar can match, so the scan is skipped.
        if (pos.m_123342_() < 4 || pos.m_123342_() > 14) {
            return false;
        }
        for (int i = 0; i < PILLAR_BEARINGS.length; i++) {
            Vec3 p = pillar(c, i);
            // A ±2 square matches the 5x5 footprint pillarColumn builds; 2.01 absorbs rounding,
            // since a block two columns away gives exactly 2.0.
            if (Math.abs(pos.m_123341_() + 0.5 - p.f_82479_) <= 2.01
                    && Math.abs(pos.m_123343_() + 0.5 - p.f_82481_) <= 2.01) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each column lands in exactly one half-open range [from, to), so calls with touching bounds
     * build every column once.
     */
    public static void band(ServerLevel level, Vec3 c, double from, double to) {
        int cx = (int) Math.floor(c.f_82479_);
        int cz = (int) Math.floor(c.f_82481_);
        // The scan square is capped at 81 because no column beyond r=81 is built.
        int reach = (int) Math.ceil(Math.min(to, 81.0));
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        for (int ox = -reach; ox <= reach; ox++) {
            for (int oz = -reach; oz <= reach; oz++) {
                // r is measured between whole-block offsets from the floored center, not from c
                // itself.
                double r = Math.sqrt(ox * ox + oz * oz);
                if (r < from || r >= to || r > 81.0) {
                    continue;
                }
                column(level, mut, c, cx + ox, cz + oz, ox, oz, r);
            }
        }
        // Pillar banners are hung only by a band whose range covers r=21, after its own columns
        // are built.
        if (from <= 21.0 && to > 21.0) {
            for (int i = 0; i < PILLAR_BEARINGS.length; i++) {
                banners(level, c, i);
            }
        }
        // Any band overlapping the wall ring tries the wall banners; wallBanners narrows the range
        // further.
        if (to > WALL_INNER && from <= WALL_OUTER) {
            wallBanners(level, c, from, to);
        }
    }

    /**
     * Builds one column at (x, z), where (ox, oz) is its offset from the center and r its radius;
     * mut is reused for every write.
     */
    private static void column(ServerLevel level, BlockPos.MutableBlockPos mut, Vec3 c, int x, int z, int ox, int oz,
            double r) {
        // Inside r ≤ 3.8, y=4 and y=5 are kept so the central pedestal area survives the clearing.
        boolean core = r <= 3.8;
        // Everything from y=4 through y=51 is cleared.
        int topY = 52;
        // 床より上を空にする（中央付近は下の2段を残す）
        for (int y = 4; y < topY; y++) {
            mut.m_122178_(x, y, z);
            if (core && y <= 5) {
                continue;
            }
            if (!level.m_8055_(mut).m_60795_()) {
                // Any clearable block entity is emptied before its block is replaced.
                Clearable.m_18908_(level.m_7702_(mut));
                level.m_7731_(mut, Blocks.f_50016_.m_49966_(), PLAIN);
            }
        }
        // 床面
        mut.m_122178_(x, 3, z);
        level.m_7731_(mut, floor(ox, oz, r), PLAIN);

        // Past r=79.5 only the floor is laid.
        if (r > 79.5) {
            return;
        }
        // Wall columns get no pillar pieces or lights.
        if (r >= WALL_INNER && r < WALL_OUTER) {
            wall(level, mut, x, z, ox, oz, r);
            return;
        }
        if (r >= WALL_OUTER) {
            mut.m_122178_(x, 3, z);
            level.m_7731_(mut, Blocks.f_152555_.m_49966_(), PLAIN);
            return;
        }

        // Each pillar tests whether (x, z) lies in its own 5x5 footprint, so columns outside all
        // three get nothing.
        for (int p = 0; p < PILLAR_BEARINGS.length; p++) {
            pillarColumn(level, mut, c, p, x, z);
        }
        // 4マスごとに不可視の光源を置く
        if (Math.floorMod(ox, 4) == 0 && Math.floorMod(oz, 4) == 0 && !core) {
            mut.m_122178_(x, 7, z);
            if (level.m_8055_(mut).m_60795_()) {
                level.m_7731_(mut, Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, 14), PLAIN);
            }
        }
    }

    /**
     * 床の模様。十字の通路とその縁、中央の台座、同心円のリング、
     * 60°ごとのアクセント帯、2マス単位の市松模様からなる。
     */
    private static BlockState floor(int ox, int oz, double r) {
        // The wall ring and everything beyond it share one floor block.
        if (r >= WALL_INNER) {
            return Blocks.f_152555_.m_49966_();
        }
        // The cross path is three blocks wide and stops short of the center disc and the wall.
        boolean path = (Math.abs(ox) <= 1 || Math.abs(oz) <= 1) && r > 3.0 && r < WALL_INNER;
        // The verge needs one coordinate exactly 2 and the other above 1, e.g. (2, 5) is verge
        // while (2, 1) is already path; path is tested first.
        boolean verge = (Math.abs(ox) == 2 || Math.abs(oz) == 2) && r > 3.0 && r < WALL_INNER
                && Math.abs(ox) > 1 && Math.abs(oz) > 1;
        if (path) {
            return Blocks.f_50108_.m_49966_(); // 十字の通路
        }
        if (verge) {
            return Blocks.f_50074_.m_49966_(); // 通路の縁
        }
        // The tests run in order, so earlier patterns win where they overlap.
        if (r < 3.2) {
            return Blocks.f_50282_.m_49966_(); // 中央の台座
        }
        // A thin ring with 5.4 ≤ r < 6.3.
        if (r < 6.3 && r >= 5.4) {
            return Blocks.f_50074_.m_49966_();
        }
        if (r >= 45.5) {
            return Blocks.f_50735_.m_49966_(); // 外縁
        }
        if (r >= 44.5) {
            return Blocks.f_50074_.m_49966_(); // 外縁のリング
        }
        // |sin(6θ)| is 0 at multiples of 30° and 1 halfway between them, e.g. θ=15° gives 1.
        double section = Math.abs(Math.sin(Math.atan2(oz, ox) * 6.0)); // 60°ごとのアクセント帯
        // Rings about 1.1 blocks wide at radii 12, 24 and 36 win over the accent bands.
        boolean ring = Math.abs(r - 12.0) < 0.55 || Math.abs(r - 24.0) < 0.55 || Math.abs(r - 36.0) < 0.55;
        if (ring) {
            return Blocks.f_50714_.m_49966_();
        }
        if (r > 12.5 && r < 23.5 && section > 0.93) {
            return Blocks.f_50452_.m_49966_();
        }
        if (r > 6.5 && r < 11.5 && section < 0.12) {
            return Blocks.f_50714_.m_49966_();
        }
        // + binds tighter than &, so this is the parity of the summed 2-block cell indices;
        // floorDiv keeps cells 2 wide across zero, so ox=-1 and ox=-2 share cell -1.
        boolean checker = (Math.floorDiv(ox, 2) + Math.floorDiv(oz, 2) & 1) == 0;
        return checker ? Blocks.f_50472_.m_49966_() : Blocks.f_152497_.m_49966_();
    }

    /**
     * Builds the part of pillar i that falls in column (x, z): full 5x5 layers at y=4, 5 and 13, a
     * 3x3 shaft between them, and trim at y=14.
     */
    private static void pillarColumn(ServerLevel level, BlockPos.MutableBlockPos mut, Vec3 center, int i, int x, int z) {
        Vec3 pillar = pillar(center, i);
        int px = (int) Math.floor(pillar.f_82479_);
        int pz = (int) Math.floor(pillar.f_82481_);
        int dx = x - px;
        int dz = z - pz;
        int adx = Math.abs(dx);
        int adz = Math.abs(dz);
        // Outside the 5x5 footprint around the pillar's floored column.
        if (adx > 2 || adz > 2) {
            return;
        }
        int base = 4;
        boolean corner = adx == 2 && adz == 2;
        place(level, mut, x, base, z, corner ? Blocks.f_50074_ : Blocks.f_50281_);
        // Within the footprint this holds for all 25 columns, so the y=5 layer is full.
        if (adx <= 1 || adz <= 1 || corner) {
            place(level, mut, x, base + 1, z, corner ? Blocks.f_50714_ : Blocks.f_50282_);
        }
        if (adx <= 1 && adz <= 1) {
            // The 3x3 shaft fills y=6 through y=12.
            for (int y = base + 2; y < base + PILLAR_HEIGHT - 1; y++) {
                place(level, mut, x, y, z, Blocks.f_50283_);
            }
            if (adx == 0 && adz == 0) {
                place(level, mut, x, base + PILLAR_HEIGHT, z, Blocks.f_50074_);
            }
        }
        place(level, mut, x, base + PILLAR_HEIGHT - 1, z, corner ? Blocks.f_50074_ : Blocks.f_50282_);
        // y=14 gets a ring on every non-center, non-corner column; the center got its own block
        // above.
        if ((adx != 0 || adz != 0) && adx <= 2 && adz <= 2 && !corner) {
            place(level, mut, x, base + PILLAR_HEIGHT, z, Blocks.f_50650_);
        }
    }

    /** 柱の中心側の面にバナーを掛ける。 */
    private static void banners(ServerLevel level, Vec3 center, int i) {
        // The banner hangs at y=11, 2 blocks from the pillar center toward the hall center, just
        // past the 3x3 shaft, and faces the center.
        Vec3 pos = pillar(center, i);
        Vec3 toward = new Vec3(center.f_82479_ - pos.f_82479_, 0.0, center.f_82481_ - pos.f_82481_).m_82541_();
        Direction facing = Direction.m_122366_(toward.f_82479_, 0.0, toward.f_82481_);
        roseBanner(level, BlockPos.m_274561_(pos.f_82479_, 11.0, pos.f_82481_).m_5484_(facing, 2), facing);
    }

    private static void wall(ServerLevel level, BlockPos.MutableBlockPos mut, int x, int z, int ox, int oz, double r) {
        // 7.5°ごとの区画に分けた外周の壁
        double deg = Math.toDegrees(Math.atan2(oz, ox)) + 180.0;
        int panel = (int) (deg / 7.5);
        double local = deg / 7.5 - panel;
        // The window strip is the first 18% of each 7.5° panel.
        boolean window = local < 0.18; // 区画の端は全高の縦の帯
        // 偶数区画の中ほどには装飾の帯を入れる
        boolean stain = !window && panel % 2 == 0 && local > 0.35 && local < 0.83;
        // Within 2 of an axis, the same width as the cross path plus its verge.
        boolean arch = Math.abs(ox) <= 2 || Math.abs(oz) <= 2; // 軸上の出入口
        int base = 4;
        for (int y = base; y < base + WALL_HEIGHT; y++) {
            int layer = y - base;
            final Block block;
            if (layer == 0) {
                block = Blocks.f_50281_;
            } else if (layer == WALL_HEIGHT - 1) {
                block = Blocks.f_50282_;
            } else if (layer == WALL_HEIGHT - 2) {
                block = window ? Blocks.f_50074_ : Blocks.f_50714_;
            } else if (window) {
                block = Blocks.f_50283_;
            } else if (arch && layer <= 6) {
                // The doorway leaves layers 1..5 empty under a lintel at layer 6.
                block = layer == 6 ? Blocks.f_50282_ : Blocks.f_50016_;
            } else if (stain && layer >= 4 && layer <= 9) {
                // Only the inner 1.2 blocks of the stained band get a block; the rest stays open.
                block = r < WALL_INNER + 1.2 ? Blocks.f_50148_ : Blocks.f_50016_;
            } else {
                block = Blocks.f_50714_;
            }
            // Air is not written because column already cleared these cells.
            if (block != Blocks.f_50016_) {
                place(level, mut, x, y, z, block);
            }
        }
        // 壁の中ほどの層は壁の上方と出入口にもブロックを積む
        if (r >= GentlemanArena.BARRIER_INNER && r < GentlemanArena.BARRIER_OUTER) {
            for (int y = base + WALL_HEIGHT; y < base + WALL_HEIGHT + 35; y++) {
                place(level, mut, x, y, z, Blocks.f_50375_);
            }
            if (arch) {
                for (int y = base; y <= base + 6; y++) {
                    place(level, mut, x, y, z, Blocks.f_50375_);
                }
            }
        }
        // Only the outermost wall columns of a stained panel get the level-12 light at y=10.
        if (stain && r >= 51.5) {
            place(level, mut, x, base + 6, z, Blocks.f_50016_);
            mut.m_122178_(x, base + 6, z); // 外側の装飾帯の裏に光源を置く
            level.m_7731_(mut, Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, 12), PLAIN);
        }
    }

    /**
     * 壁の内側にバナーを掛け、その上にランタンを吊るす。
     * 背後が壁で、設置位置が空いているところにだけ取り付ける。
     */
    private static void wallBanners(ServerLevel level, Vec3 center, double from, double to) {
        // Returns unless the band reaches into [WALL_INNER, WALL_INNER + 0.5].
        if (from > WALL_INNER + 0.5 || to <= WALL_INNER) {
            return;
        }
        // 48 half-panels of 7.5°, with only odd ones used, give 24 banners 15° apart.
        for (int half = 0; half < 48; half++) {
            if (half % 2 != 1) {
                continue; // 旗は15°ごとに1枚
            }
            // The same origin as wall's deg puts each banner at local 0.6 of an odd panel, which
            // has no stained band, so the wall behind it is solid.
            double angle = Math.toRadians((half + 0.6) * 7.5 - 180.0);
            // Radius 48.6 at y=12.
            double wr = WALL_INNER - 0.6; // 壁の内縁より少し内側
            BlockPos bp = BlockPos.m_274561_(center.f_82479_ + Math.cos(angle) * wr, 4 + 8,
                    center.f_82481_ + Math.sin(angle) * wr);
            // facing points inward, toward the center.
            Direction facing = Direction.m_122366_(-Math.cos(angle), 0.0, -Math.sin(angle));
            // Skips spots with nothing behind them toward the wall, spots already taken, and spots
            // within 3 of either axis, which lie over the doorways.
            if (level.m_8055_(bp.m_121945_(facing.m_122424_())).m_60795_() || !level.m_8055_(bp).m_60795_()
                    || Math.abs(bp.m_123341_() - (int) Math.floor(center.f_82479_)) <= 3
                    || Math.abs(bp.m_123343_() - (int) Math.floor(center.f_82481_)) <= 3) {
                continue;
            }
            roseBanner(level, bp, facing);
            // The lantern sits 3 up at y=15 and is set standing, so a wall block is set under it
            // at y=14 as its support.
            BlockPos lantern = bp.m_6630_(3);
            // A lantern goes only where its cell is empty and wall stands behind it.
            if (level.m_8055_(lantern).m_60795_() && !level.m_8055_(lantern.m_121945_(facing.m_122424_())).m_60795_()) {
                if (level.m_8055_(lantern.m_7495_()).m_60795_()) {
                    level.m_7731_(lantern.m_7495_(), Blocks.f_50714_.m_49966_(), PLAIN);
                }
                level.m_7731_(lantern, Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, false),
                        PLAIN);
            }
        }
    }

    /** 白と黄の模様を重ねた赤地の壁掛けバナーを、空いている位置に置く。 */
    private static void roseBanner(ServerLevel level, BlockPos pos, Direction facing) {
        // Skipping occupied cells makes repeated calls leave an existing banner alone.
        if (!level.m_8055_(pos).m_60795_()) {
            return;
        }
        level.m_7731_(pos, Blocks.f_50392_.m_49966_().m_61124_(WallBannerBlock.f_57916_, facing), PLAIN);
        // If no banner block entity is found, the plain block stays without patterns.
        if (!(level.m_7702_(pos) instanceof BannerBlockEntity banner)) {
            return;
        }
        // 模様をアイテムのブロックエンティティタグに載せてから反映する
        ListTag tag = new BannerPattern.Builder()
                .m_222705_(BannerPatterns.f_222723_, DyeColor.WHITE)
                .m_222705_(BannerPatterns.f_222715_, DyeColor.YELLOW)
                .m_222705_(BannerPatterns.f_222744_, DyeColor.YELLOW)
                .m_58587_();
        ItemStack stack = new ItemStack(Items.f_42727_);
        CompoundTag beTag = new CompoundTag();
        beTag.m_128365_("Patterns", tag);
        BlockItem.m_186338_(stack, BlockEntityType.f_58935_, beTag);
        // Applies the stack's patterns over a red base.
        banner.m_58489_(stack, DyeColor.RED);
        banner.m_6596_();
        // Resends the unchanged state with flag 18 so clients receive the new block entity data.
        level.m_7260_(pos, level.m_8055_(pos), level.m_8055_(pos), PLAIN);
    }

    /**
     * Writes the block's default state at (x, y, z) through the shared mutable position.
     */
    private static void place(ServerLevel level, BlockPos.MutableBlockPos mut, int x, int y, int z, Block block) {
        mut.m_122178_(x, y, z);
        level.m_7731_(mut, block.m_49966_(), PLAIN);
    }
}
