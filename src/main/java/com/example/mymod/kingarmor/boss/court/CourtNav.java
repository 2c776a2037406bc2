package com.example.mymod.kingarmor.boss.court;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Finds walking routes across the court's floor grid.
 *
 * <p>The search is plain A* over the floor cells, and the resulting cell path is then pulled taut
 * so that only the points where the straight line would leave the floor remain.
 */
public final class CourtNav {

	/** Half-width of the box that must stay on walkable floor while walking. */
	public static final double RADIUS = 0.32D;
	private static final double SQRT2 = Math.sqrt(2.0D);
	private static final int SEARCH_LIMIT = 12_000;

	private CourtNav() {}

	/** The floor predicate, so the search stays testable without a level behind it. */
	@FunctionalInterface
	public interface Floor {
		boolean walkable(int x, int z);
	}

	/**
	 * The points to walk from {@code (x0,z0)} to {@code (x1,z1)}, exclusive of the start and ending
	 * on the goal; empty when either end has no nearby floor cell or no route was found.
	 */
	public static List<double[]> route(final Floor floor, final double x0, final double z0, final double x1, final double z1) {
		final int[] start = nearestCell(floor, x0, z0);
		final int[] goal = nearestCell(floor, x1, z1);
		if (start == null || goal == null) {
			return List.of();
		}

		final List<int[]> cells = search(floor, start, goal);
		if (cells.isEmpty()) {
			return List.of();
		}
		// The raw start and goal bracket the cell centres, so pulling can cut straight to the real
		// goal position.
		final List<double[]> points = new ArrayList<>(cells.size() + 2);
		points.add(new double[] { x0, z0 });
		for (final int[] c : cells) {
			points.add(new double[] { c[0] + 0.5D, c[1] + 0.5D });
		}
		points.add(new double[] { x1, z1 });
		return pull(floor, points);
	}

	/** Whether an agent walking the straight line between the two points keeps its box on floor. */
	public static boolean open(final Floor floor, final double x0, final double z0, final double x1, final double z1) {
		final double distance = Math.hypot(x1 - x0, z1 - z0);
		// Samples are at most 0.15 apart and there is always at least one step, so a zero-length
		// line still checks its end point. At distance 1.0 that is ceil(6.67) = 7 steps and 8
		// samples.
		final int steps = Math.max(1, (int) Math.ceil(distance / 0.15D));
		for (int i = 0; i <= steps; i++) {
			final double t = (double) i / steps;
			final double x = x0 + (x1 - x0) * t;
			final double z = z0 + (z1 - z0) * t;
			// The box is 0.64 wide, under one cell, so it can overlap at most two cells per axis.
			// Its four corners therefore touch every cell it covers.
			if (!floor.walkable(floor(x - RADIUS), floor(z - RADIUS))
					|| !floor.walkable(floor(x + RADIUS), floor(z - RADIUS))
					|| !floor.walkable(floor(x - RADIUS), floor(z + RADIUS))
					|| !floor.walkable(floor(x + RADIUS), floor(z + RADIUS))) {
				return false;
			}
		}
		return true;
	}

	/** The nearest floor cell to a point, searched up to three rings out, or null when none is found. */
	static int[] nearestCell(final Floor floor, final double x, final double z) {
		final int cx = floor(x);
		final int cz = floor(z);
		if (floor.walkable(cx, cz)) {
			return new int[] { cx, cz };
		}
		int[] best = null;
		double bestDistance = Double.MAX_VALUE;
		// The search stops after the first ring that has any floor. Closeness to the point's
		// centre is only compared within that ring.
		for (int ring = 1; ring <= 3 && best == null; ring++) {
			for (int dx = -ring; dx <= ring; dx++) {
				for (int dz = -ring; dz <= ring; dz++) {
					if (Math.max(Math.abs(dx), Math.abs(dz)) != ring || !floor.walkable(cx + dx, cz + dz)) {
						continue;
					}
					final double d = Math.pow(cx + dx + 0.5D - x, 2.0D) + Math.pow(cz + dz + 0.5D - z, 2.0D);
					if (d < bestDistance) {
						bestDistance = d;
						best = new int[] { cx + dx, cz + dz };
					}
				}
			}
		}
		return best;
	}

	/** A* from a walkable cell to a walkable cell, empty when no route is found within the search limit. */
	static List<int[]> search(final Floor floor, final int[] start, final int[] goal) {
		final Map<Long, Double> gScore = new HashMap<>();
		final Map<Long, Long> cameFrom = new HashMap<>();
		final PriorityQueue<Node> open = new PriorityQueue<>(java.util.Comparator.comparingDouble(n -> n.f));
		final long startKey = key(start[0], start[1]);
		final long goalKey = key(goal[0], goal[1]);
		gScore.put(startKey, 0.0D);
		open.add(new Node(start[0], start[1], 0.0D, octile(start, goal[0], goal[1])));

		int expanded = 0;
		// This counts stale polls too, so the limit caps queue pops rather than distinct cells.
		while (!open.isEmpty() && expanded++ < SEARCH_LIMIT) {
			final Node current = open.poll();
			final long currentKey = key(current.x, current.z);
			// PriorityQueue cannot lower a queued node's score. Superseded entries stay in the
			// queue and are dropped here when they surface.
			if (current.g > gScore.getOrDefault(currentKey, Double.MAX_VALUE)) {
				continue;
			}
			if (currentKey == goalKey) {
				final List<int[]> path = new ArrayList<>();
				for (Long c = currentKey; c != null; c = cameFrom.get(c)) {
					// The key keeps x in the high 32 bits and z in the low 32 bits. Narrowing to
					// int keeps only the low bits, so a negative z comes back as it was.
					path.add(0, new int[] { (int) (c >> 32), (int) (long) c });
				}
				return path;
			}
			for (int dx = -1; dx <= 1; dx++) {
				for (int dz = -1; dz <= 1; dz++) {
					if (dx == 0 && dz == 0) {
						continue;
					}
					final int nx = current.x + dx;
					final int nz = current.z + dz;
					if (!floor.walkable(nx, nz)) {
						continue;
					}
					// No squeezing between two blocked cells set corner to corner.
					if (dx != 0 && dz != 0 && (!floor.walkable(current.x + dx, current.z) || !floor.walkable(current.x, current.z + dz))) {
						continue;
					}
					// Step costs match the octile heuristic, so the heuristic never overestimates
					// and the first goal pop is a shortest route.
					final double g = current.g + (dx != 0 && dz != 0 ? SQRT2 : 1.0D);
					final long next = key(nx, nz);
					if (g >= gScore.getOrDefault(next, Double.MAX_VALUE)) {
						continue;
					}
					gScore.put(next, g);
					cameFrom.put(next, currentKey);
					open.add(new Node(nx, nz, g, g + octile(new int[] { nx, nz }, goal[0], goal[1])));
				}
			}
		}
		return List.of();
	}

	/** String-pulling: from each kept point, jump to the furthest one the straight line still clears. */
	static List<double[]> pull(final Floor floor, final List<double[]> points) {
		final List<double[]> result = new ArrayList<>();
		int anchor = 0;
		final int last = points.size() - 1;
		while (anchor < last) {
			int reach = anchor + 1;
			// Scans from the furthest point backwards. If no later point is clear, the next point
			// is taken anyway, so the walk always advances.
			for (int i = last; i > anchor + 1; i--) {
				if (open(floor, points.get(anchor)[0], points.get(anchor)[1], points.get(i)[0], points.get(i)[1])) {
					reach = i;
					break;
				}
			}
			// The anchor at index 0 is never added, which is why the returned route excludes the
			// start.
			result.add(points.get(reach));
			anchor = reach;
		}
		return result;
	}

	private static double octile(final int[] cell, final int gx, final int gz) {
		final int dx = Math.abs(cell[0] - gx);
		final int dz = Math.abs(cell[1] - gz);
		// Example: dx = 3 and dz = 1 give 3 + 0.414 = 3.414.
		return Math.max(dx, dz) + (SQRT2 - 1.0D) * Math.min(dx, dz);
	}

	private static long key(final int x, final int z) {
		// The mask stops a negative z from sign-extending over the x bits.
		return ((long) x << 32) | (z & 0xffff_ffffL);
	}

	private static int floor(final double v) {
		return (int) Math.floor(v);
	}

	private record Node(int x, int z, double g, double f) {}
}
