/*
 * Builds the fixed siege map as a LaneGraph of twelve nodes. They are added in the order the WALL
 * to TERRACE indices name: the wall, three barricades, the square, four avenues, the inner gate,
 * the palace and the terrace. Each node gets a zone box, way lists with radii, rows of points and
 * three trailing counts, and most battle lines share one layout through line(). Depths come either
 * from literals or from UnsettingCity's ramp, avenue and lane tables. Static helpers give the
 * side-street box and per-offset points on either side of the square.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.legion.Point;
import com.example.mymod.legion.lane.LaneGraph;
import com.example.mymod.legion.lane.LaneNode;
import com.example.mymod.unsetting.UnsettingCity;

import java.util.ArrayList;
import java.util.List;

/** Pure geometry for the siege: wall stations, barricades, the square, avenues,
 *  inner gate, palace, terrace, and side streets. */
final class UnsettingLanePlan {
  /**
   * Indices into create()'s node list, valid only while create() adds nodes in this order; avenues
   * 1 and 2 sit at the unnamed 6 and 7.
   */
  static final int WALL = 0; static final int BAR_1 = 1; static final int BAR_2 = 2; static final int BAR_3 = 3;
  static final int SQUARE = 4; static final int AVENUE_0 = 5; static final int AVENUE_3 = 8;
  static final int INNER = 9; static final int PALACE = 10; static final int TERRACE = 11;

  private UnsettingLanePlan() {}

  private static Point p(double x, double y, double z) { return new Point(x, y, z); }
  private static LaneNode.Way way(double x, double y, double z, double r) { return new LaneNode.Way(p(x, y, z), r); }
  /**
   * Spreads count points evenly over x from -width to width at one height and depth; width 5 and
   * count 5 give x -5, -2.5, 0, 2.5, 5.
   */
  private static List<Point> row(double width, int count, double y, double z) {
    var out = new ArrayList<Point>();
    for (int i = 0; i < count; i++) {
      // A count of 1 would divide by zero in the spread, so the single point is centred at x 0.
      double x = count == 1 ? 0 : -width + (2 * width) * i / (count - 1);
      out.add(p(x, y, z));
    }
    return out;
  }

  private static final int SIDE_Z = 205;
  static LaneNode.Zone sideStreet(int side) { double near = 28, far = 142; return new LaneNode.Zone(side < 0 ? -far : near, side < 0 ? -near : far, -2, 8, SIDE_Z - 7, SIDE_Z + 7); }
  /**
   * floorMod keeps negative offsets in 0..4, so the five depths are 1.8 apart from 201.4 to 208.6,
   * with offset 2 landing on 205.
   */
  private static double sideRow(int offset) { return SIDE_Z + ((Math.floorMod(offset, 5)) - 2) * 1.8; }
  /**
   * Rank is 0, 1 or 2 from offset mod 15 in blocks of five, stepping 2.2 toward the centre. Offset
   * 7 gives rank 1 and depth 205, so the rally is at x side*101.8. sideMouth and sideOutside use
   * the same ranks but step outward from 43 and 126.
   */
  static Point sideRally(int side, int offset) { int rank = Math.floorMod(offset, 15) / 5; return p(side * (104 - rank * 2.2), 0, sideRow(offset)); }
  static Point sideMouth(int side, int offset) { int rank = Math.floorMod(offset, 15) / 5; return p(side * (43 + rank * 2.2), 0, sideRow(offset)); }
  static Point sideOutside(int side, int offset) {
    int rank = Math.floorMod(offset, 15) / 5;
    double x = side * (126 + rank * 2.2), z = sideRow(offset);
    return p(x, UnsettingCity.landHeight((int) Math.round(x), (int) Math.round(z)), z);
  }
  /**
   * Plain division and remainder here, so for non-negative offsets three spawns share each column:
   * offset 4 gives x side*136.2 (4/3 = 1) and z 205 (4%3 - 1 = 0).
   */
  static Point sideKingSpawn(int side, int offset) { double x = side * (134 + offset / 3 * 2.2), z = SIDE_Z + (offset % 3 - 1) * 2.2; return p(x, UnsettingCity.landHeight((int) Math.round(x), (int) Math.round(z)), z); }
  static Point sideRebelSpawn(int side) { return p(side * 28, 0, SIDE_Z); }

  /**
   * Picks the ramp in UnsettingCity.RAMPS nearest to x, keeping the earlier one on a tie, so RAMPS
   * needs at least one entry. The route descends from height 14 to the ground and ends at the
   * first barricade's first way.
   */
  static List<LaneNode.Way> offWall(double x) {
    int ramp = UnsettingCity.RAMPS[0];
    for (int r : UnsettingCity.RAMPS) if (Math.abs(r - x) < Math.abs(ramp - x)) ramp = r;
    return List.of(way(ramp, 14, 61, 0.6), way(ramp, 14, 58, 0.6), way(ramp, 0, 43, 0.6), way(0, 0, 52, 3));
  }

  /**
   * Shared battle-line layout at depth z: a zone 2*width+2 wide running 18 past z, point rows of
   * 5, 3 and 4 at z+5, z+13 and z+9, and two points at z+28 and z+31 whose x flips with side.
   */
  private static LaneNode line(String name, int z, int width, int side, boolean guarded,
                               List<LaneNode.Way> ways, Point clear, int spawns, int producers,
                               int caps, List<Point> lanes) {
    var all = new ArrayList<>(ways);
    // Every line's route ends with two narrow points at x = side, 8 before and 3 past z, so the
    // sign of side picks the finishing flank.
    all.add(way(side, 0, z - 8, 1.6)); all.add(way(side, 0, z + 3, 1.6));
    return new LaneNode(name, new LaneNode.Zone(-width - 1, width + 1, -1, 5, z, z + 18), LaneNode.Capture.CONTEST, guarded, List.of(all), row(width - 2, 5, 0, z + 5), row(width - 3, 3, 0, z + 13), row(width - 2, 4, 0, z + 9), List.of(clear), List.of(p(side > 0 ? -2 : 2, 0, z + 28), p(side > 0 ? 2 : -2, 0, z + 31)), spawns, producers, caps, lanes);
  }

  private static List<Point> lanes(int line) { int z = UnsettingCity.laneAfter(line) - 3; return List.of(p(-27, 0, z), p(27, 0, z)); }

  static LaneGraph create() {
    var nodes = new ArrayList<LaneNode>();
    int y = 14, z = 60;
    var wallWays = new ArrayList<List<LaneNode.Way>>();
    var walk = new ArrayList<Point>();
    var wallSpawns = new ArrayList<Point>();
    var outside = new ArrayList<Point>();
    // Each ramp adds one way list climbing from the ground at z 25 to the wall top at height 14.
    // It also adds walk and outside points shifted 4 and 9 toward x 0, and a ground spawn at the
    // ramp's foot.
    for (int ramp : UnsettingCity.RAMPS) {
      wallWays.add(List.of(way(ramp, 0, 25, 3), way(ramp, 0, 43, 0.6), way(ramp, y, z - 2, 0.6), way(ramp, y, z + 1, 0.6)));
      walk.add(p(ramp + (ramp < 0 ? 4 : -4), y, z + 1.5)); outside.add(p(ramp + (ramp < 0 ? 9 : -9), y, z + 3)); wallSpawns.add(p(ramp, 0, 25));
    }
    nodes.add(new LaneNode("wall", new LaneNode.Zone(-62, 62, y - 1, y + 4, z, z + 4.6), LaneNode.Capture.CONTEST, false, wallWays, walk, outside, walk, wallSpawns, List.of(p(-40, y, z + 2), p(-10, y, z + 2), p(10, y, z + 2), p(40, y, z + 2)), 26, 10, 3, List.of()));
    // Barricades alternate side between 4 and -4, each clear point lies back toward the previous
    // position, and only the third is unguarded.
    nodes.add(line("barricade-1", 100, 7, 4, true, List.of(way(0, 0, 52, 3), way(0, 0, 70, 3), way(0, 0, 84, 4)), new Point(0, 0, 54), 14, 4, 4, List.of(new Point(-21, 0, 92))));
    nodes.add(line("barricade-2", 140, 7, -4, true, List.of(way(2, 0, 122, 4)), new Point(0, 0, 84), 14, 4, 4, List.of(new Point(-25, 0, 112))));
    nodes.add(line("barricade-3", 172, 7, 4, false, List.of(way(0, 0, 152, 4)), new Point(-4, 0, 122), 16, 5, 4, List.of(new Point(28, 0, 156))));
    nodes.add(new LaneNode("square", new LaneNode.Zone(-40, 40, -1, 6, 190, 262), LaneNode.Capture.STORY, false, List.of(List.of(way(0, 0, 198, 5), way(-10, 0, 204, 8))), List.of(p(-24, 0, 210), p(-12, 0, 212), p(0, 0, 210), p(12, 0, 208)), List.of(p(-18, 0, 220), p(-12, 0, 220), p(6, 0, 220)), List.of(p(-20, 0, 204), p(-8, 0, 204), p(4, 0, 204)), List.of(p(4, 0, 158)), List.of(p(-26, 0, 236), p(14, 0, 236)), 22, 7, 3, List.of()));
    int width = 9;
    nodes.add(line("avenue-0", UnsettingCity.AVENUE_LINES[0], width, 5, true, List.of(way(-16, 0, 211, 6), way(-16, 0, 250, 6), way(0, 0, 279, 5)), new Point(-16, 0, 230), 14, 4, 4, List.of()));
    // From here each avenue's lanes are those after the previous avenue line, and its clear point
    // sits 14 short of that line.
    nodes.add(line("avenue-1", UnsettingCity.AVENUE_LINES[1], width, -5, true, List.of(way(0, 0, UnsettingCity.AVENUE_LINES[1] - 18, 5)), new Point(0, 0, 278), 14, 4, 4, lanes(UnsettingCity.AVENUE_LINES[0])));
    nodes.add(line("avenue-2", UnsettingCity.AVENUE_LINES[2], width, 5, true, List.of(way(0, 0, UnsettingCity.AVENUE_LINES[2] - 18, 5)), new Point(-5, 0, UnsettingCity.AVENUE_LINES[1] - 14), 16, 4, 4, lanes(UnsettingCity.AVENUE_LINES[1])));
    nodes.add(line("avenue-3", UnsettingCity.AVENUE_LINES[3], width, -5, true, List.of(way(0, 0, UnsettingCity.AVENUE_LINES[3] - 18, 5)), new Point(5, 0, UnsettingCity.AVENUE_LINES[2] - 14), 16, 5, 4, lanes(UnsettingCity.AVENUE_LINES[2])));
    int gate = 500;
    nodes.add(new LaneNode("inner-gate", new LaneNode.Zone(-26, 26, -1, 5, 471, gate - 2), LaneNode.Capture.CONTEST, false, List.of(List.of(way(0, 0, 458, 4), way(0, 0, 474, 4))), row(14, 5, 0, 480), row(10, 3, 0, 490), row(12, 4, 0, 477), List.of(new Point(-5, 0, UnsettingCity.AVENUE_LINES[3] - 14)), List.of(p(-4, 0, gate - 3), p(4, 0, gate - 3)), 18, 5, 4, lanes(UnsettingCity.AVENUE_LINES[3])));
    int palace = 550, roof = 25;
    // Palace and terrace sit at roof height 25; the palace route climbs from the gate to the roof,
    // and the terrace's three trailing counts are zero.
    nodes.add(new LaneNode("palace", new LaneNode.Zone(-30, 30, roof - 2, roof + 8, palace, 587), LaneNode.Capture.STORY, false, List.of(List.of(way(0, 0, gate - 2, 6), way(0, roof, palace, 6), way(0, roof, palace + 4, 6))), row(14, 5, roof, palace + 10), row(10, 3, roof, palace + 20), row(12, 4, roof, palace + 7), List.of(new Point(0, 0, 482)), List.of(new Point(-6, roof, 584), new Point(6, roof, 584)), 30, 2, 8, List.of()));
    int terrace = 626;
    nodes.add(new LaneNode("terrace", new LaneNode.Zone(-30, 30, roof - 2, roof + 8, 591, terrace + 30), LaneNode.Capture.STORY, false, List.of(List.of(way(0, roof, 580, 4), way(0, roof, 596, 4))), row(14, 4, roof, terrace - 10), row(10, 3, roof, terrace - 4), row(14, 5, roof, terrace - 15), List.of(new Point(0, roof, palace + 12)), List.of(new Point(0, roof, terrace - 10)), 0, 0, 0, List.of()));
    return new LaneGraph(nodes);
  }
}
