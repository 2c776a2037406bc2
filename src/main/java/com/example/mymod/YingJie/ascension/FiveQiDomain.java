/*
 * Accepts five spear positions as a domain when their spacing and shape qualify, and answers
 * whether points lie inside it. create colors the spear nearest the centroid yellow and gives the
 * other four green, red, white and black by best angular fit. It then builds a convex hull in the
 * horizontal plane and rejects hulls that are degenerate or too small. The resulting immutable
 * object keeps the colored spears, the hull and the average height. contains uses these for a
 * vertical band check followed by an even-odd polygon test.
 */
package com.example.mymod.YingJie.ascension;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** Area enclosed by five spears, each assigned one of the five qi colors. */
public final class FiveQiDomain {
    public static final double MAX_PAIR_DISTANCE = 128.0D;
    public static final double MIN_ADJACENT_DISTANCE = 6.0D;
    public static final double MIN_HORIZONTAL_AREA = 36.0D;
    public static final double HALF_HEIGHT = 32.0D;

    private final List<SpearPoint> spears;
    private final List<Vec3> hull;
    private final double centerY;

    private FiveQiDomain(List<SpearPoint> spears, List<Vec3> hull, double centerY) {
        this.spears = List.copyOf(spears);
        this.hull = List.copyOf(hull);
        this.centerY = centerY;
    }

    public static Optional<FiveQiDomain> create(List<RawSpear> rawSpears) {
        // Any count other than five is rejected, and a single pair farther apart than 128 by
        // m_82554_ rejects the whole set.
        if (rawSpears.size() != 5) return Optional.empty();
        for (int i = 0; i < rawSpears.size(); i++) {
            for (int j = i + 1; j < rawSpears.size(); j++) {
                if (rawSpears.get(i).position().m_82554_(rawSpears.get(j).position()) > MAX_PAIR_DISTANCE) {
                    return Optional.empty();
                }
            }
        }

        // The center is the mean of all five positions, height included, but only its horizontal
        // coordinates drive the coloring and ordering below.
        Vec3 center = rawSpears.stream().map(RawSpear::position).reduce(Vec3.f_82478_, Vec3::m_82549_)
                .m_82490_(1.0D / rawSpears.size());
        // On a tie, min keeps the earlier spear in the list.
        RawSpear yellow = rawSpears.stream()
                .min(Comparator.comparingDouble(spear -> horizontalDistanceSqr(spear.position(), center)))
                .orElseThrow();
        // Cardinals are separated by id, so spears need distinct ids for four of them to remain.
        List<RawSpear> cardinals = rawSpears.stream().filter(spear -> !spear.id().equals(yellow.id())).toList();
        // The spear nearest the center is yellow; the other four take the cardinal colors.
        Map<UUID, Integer> colorIds = assignCardinalColors(cardinals, center);
        colorIds.put(yellow.id(), QiColor.YELLOW.id);

        List<Vec3> hull = convexHull(rawSpears.stream().map(RawSpear::position).toList());
        // Five collinear points leave a hull of only the two end points, which fails the size
        // check. A 10 by 10 square hull has area 100 and passes the minimum of 36.
        if (hull.size() < 3 || polygonArea(hull) < MIN_HORIZONTAL_AREA) return Optional.empty();

        List<Vec3> ordered = new ArrayList<>(cardinals.stream().map(RawSpear::position).toList());
        // Sorting by atan2 around the center lines the cardinals up as a ring, so each is compared
        // with its neighbour, and the last with the first.
        ordered.sort(Comparator.comparingDouble(point -> Math.atan2(
                point.f_82481_ - center.f_82481_,
                point.f_82479_ - center.f_82479_))
        );
        for (int i = 0; i < ordered.size(); i++) {
            // The squared distance is compared with 36, the square of MIN_ADJACENT_DISTANCE, so
            // neighbouring cardinals must be at least 6 apart horizontally.
            if (horizontalDistanceSqr(ordered.get(i), ordered.get((i + 1) % ordered.size())) < MIN_HORIZONTAL_AREA) {
                return Optional.empty();
            }
        }

        List<SpearPoint> points = rawSpears.stream()
                .map(spear -> new SpearPoint(
                        spear.id(),
                        spear.entityId(),
                        spear.position(),
                        colorIds.getOrDefault(spear.id(), QiColor.YELLOW.id)
                ))
                .toList();
        // This average is the middle of the vertical band that contains checks.
        double averageY = rawSpears.stream().mapToDouble(spear -> spear.position().f_82480_).average().orElse(center.f_82480_);
        return Optional.of(new FiveQiDomain(points, hull, averageY));
    }

    public List<SpearPoint> spears() {
        return spears;
    }

    public List<Vec3> hull() {
        return hull;
    }

    /**
     * A point more than HALF_HEIGHT above or below the average spear height is outside. Otherwise
     * a ray from the point toward increasing f_82479_ flips inside at each hull edge it crosses.
     * Example: for hull (0,0), (10,0), (10,10), (0,10) and point (5,5), only the edges at 10 and 0
     * span the point. The point lies before 10 but not before 0, so there is one flip and the
     * result is true.
     */
    public boolean contains(Vec3 point) {
        if (Math.abs(point.f_82480_ - centerY) > HALF_HEIGHT) return false;
        boolean inside = false;
        for (int i = 0, j = hull.size() - 1; i < hull.size(); j = i++) {
            Vec3 a = hull.get(i);
            Vec3 b = hull.get(j);
            if ((a.f_82481_ > point.f_82481_) != (b.f_82481_ > point.f_82481_)
                    && point.f_82479_ < (b.f_82479_ - a.f_82479_) * (point.f_82481_ - a.f_82481_) / (b.f_82481_ - a.f_82481_ + 1.0E-9D) + a.f_82479_) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Tries all 24 ways to pair the four cardinals with directions 0, π/2, π and −π/2, which map
     * to green, red, white and black. It keeps the pairing with the smallest total angular gap; a
     * later tie never replaces the earlier best. Example: cardinals at 10°, 95°, 170° and −80°
     * score 10 + 5 + 10 + 10 = 35° under the identity pairing, and get green, red, white and black
     * in that order.
     */
    private static Map<UUID, Integer> assignCardinalColors(List<RawSpear> cardinals, Vec3 center) {
        double[] angles = {0.0D, Math.PI / 2.0D, Math.PI, -Math.PI / 2.0D};
        int[] colors = {
                QiColor.GREEN.id,
                QiColor.RED.id,
                QiColor.WHITE.id,
                QiColor.BLACK.id
        };
        int[][] permutations = permutations();
        double bestScore = Double.MAX_VALUE;
        int[] bestPermutation = permutations[0];

        for (int[] permutation : permutations) {
            double score = 0.0D;
            for (int i = 0; i < cardinals.size(); i++) {
                Vec3 offset = cardinals.get(i).position();
                double angle = Math.atan2(offset.f_82481_ - center.f_82481_, offset.f_82479_ - center.f_82479_);
                score += angleDistance(angle, angles[permutation[i]]);
            }
            if (score < bestScore) {
                bestScore = score;
                bestPermutation = permutation;
            }
        }

        Map<UUID, Integer> result = new HashMap<>();
        for (int i = 0; i < cardinals.size(); i++) {
            result.put(cardinals.get(i).id(), colors[bestPermutation[i]]);
        }
        return result;
    }

    /**
     * Monotone chain: the points are sorted by f_82479_ then f_82481_, and both chains pop any
     * point that does not make a strict left turn, so collinear points are dropped. The last point
     * of each chain is the first point of the other, which is why one point is removed from each
     * before joining.
     */
    private static List<Vec3> convexHull(List<Vec3> input) {
        List<Vec3> points = input.stream()
                .sorted(Comparator.comparingDouble((Vec3 point) -> point.f_82479_).thenComparingDouble(point -> point.f_82481_))
                .toList();
        List<Vec3> lower = new ArrayList<>();
        for (Vec3 point : points) {
            while (lower.size() >= 2 && cross(lower.get(lower.size() - 2), lower.get(lower.size() - 1), point) <= 0.0D) {
                lower.remove(lower.size() - 1);
            }
            lower.add(point);
        }

        List<Vec3> upper = new ArrayList<>();
        for (int i = points.size() - 1; i >= 0; i--) {
            Vec3 point = points.get(i);
            while (upper.size() >= 2 && cross(upper.get(upper.size() - 2), upper.get(upper.size() - 1), point) <= 0.0D) {
                upper.remove(upper.size() - 1);
            }
            upper.add(point);
        }
        lower.remove(lower.size() - 1);
        upper.remove(upper.size() - 1);
        lower.addAll(upper);
        return lower;
    }

    /**
     * Shoelace formula; taking the absolute value makes the area independent of winding order.
     */
    private static double polygonArea(List<Vec3> polygon) {
        double sum = 0.0D;
        for (int i = 0; i < polygon.size(); i++) {
            Vec3 a = polygon.get(i);
            Vec3 b = polygon.get((i + 1) % polygon.size());
            sum += a.f_82479_ * b.f_82481_ - b.f_82479_ * a.f_82481_;
        }
        return Math.abs(sum) * 0.5D;
    }

    /**
     * Positive for a left turn when f_82479_ is plotted rightward and f_82481_ upward, and zero
     * when the three points are collinear.
     */
    private static double cross(Vec3 origin, Vec3 a, Vec3 b) {
        return (a.f_82479_ - origin.f_82479_) * (b.f_82481_ - origin.f_82481_) - (a.f_82481_ - origin.f_82481_) * (b.f_82479_ - origin.f_82479_);
    }

    private static double horizontalDistanceSqr(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return dx * dx + dz * dz;
    }

    /**
     * Reduces the gap to the range 0 to π: for 170° and −90° the raw gap is 260°, so the result is
     * 100°.
     */
    private static double angleDistance(double a, double b) {
        double diff = Math.abs(a - b) % (Math.PI * 2.0D);
        return Math.min(diff, Math.PI * 2.0D - diff);
    }

    /**
     * Produces the 4! = 24 orderings of 0..3.
     */
    private static int[][] permutations() {
        List<int[]> out = new ArrayList<>();
        permute(new int[]{0, 1, 2, 3}, 0, out);
        return out.toArray(new int[0][]);
    }

    private static void permute(int[] values, int index, List<int[]> out) {
        if (index == values.length) {
            // values is swapped in place and swapped back after each branch, so each finished
            // ordering must be cloned before it is stored.
            out.add(values.clone());
            return;
        }
        for (int i = index; i < values.length; i++) {
            int tmp = values[index];
            values[index] = values[i];
            values[i] = tmp;
            permute(values, index + 1, out);
            tmp = values[index];
            values[index] = values[i];
            values[i] = tmp;
        }
    }

    /**
     * The ids equal declaration order 0 to 4. byId maps any other id to YELLOW, the same fallback
     * create uses for a spear without an assigned color.
     */
    public enum QiColor {
        GREEN(0, 0x59F0A5),
        RED(1, 0xFF5C58),
        YELLOW(2, 0xFFE46B),
        WHITE(3, 0xF4FAFF),
        BLACK(4, 0x594A78);

        private final int id;
        private final int rgb;

        QiColor(int id, int rgb) {
            this.id = id;
            this.rgb = rgb;
        }

        public int id() {
            return id;
        }

        public int rgb() {
            return rgb;
        }

        public static QiColor byId(int id) {
            for (QiColor color : values()) {
                if (color.id == id) return color;
            }
            return YELLOW;
        }
    }

    /**
     * Input to create; SpearPoint is the stored form, adding the qi color id and passing entityId
     * through unchanged.
     */
    public record RawSpear(UUID id, int entityId, Vec3 position) {
    }

    public record SpearPoint(UUID id, int entityId, Vec3 position, int qiColor) {
    }
}
