/*
 * Defines fixed waypoint routes for four legs through the siege city, built from UnsettingCity
 * constants. It also samples a point at a given distance along any route. wall ends where street
 * begins, and avenue ends where palace begins. street retraces the wall waypoints from (0, 14, 62)
 * back to the second wall point before it heads onward.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.legion.Point;
import com.example.mymod.unsetting.UnsettingCity;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed waypoint routes through the siege city.
 */
public final class SiegeCheckRoute {
    private SiegeCheckRoute() {}

    public static List<Point> wall() {
        int z = UnsettingCity.RAMPS[3];
        return List.of(
                new Point(0, 0, 10),
                new Point(z, 0, 43),
                new Point(z, 0.6, 45),
                new Point(z, 14, 59),
                new Point(z, 14, 62),
                new Point(0, 14, 62));
    }

    public static List<Point> street() {
        int z = UnsettingCity.RAMPS[3];
        return List.of(
                new Point(0, 14, 62),
                new Point(z, 14, 62),
                new Point(z, 14, 59),
                new Point(z, 0.6, 45),
                new Point(z, 0, 43),
                new Point(0, 0, 52),
                new Point(0, 0, 78),
                new Point(4, 0, 95),
                new Point(4, 0, 104),
                new Point(-4, 0, 135),
                new Point(-4, 0, 144),
                new Point(4, 0, 167),
                new Point(4, 0, 177),
                new Point(0, 0, 184));
    }

    public static List<Point> avenue() {
        ArrayList<Point> points = new ArrayList<>();
        points.add(new Point(-16, 0, 204));
        points.add(new Point(-16, 0, 250));
        points.add(new Point(0, 0, 279));
        // Two points around each avenue line, alternating sides.
        for (int index = 0; index < UnsettingCity.AVENUE_LINES.length; index++) {
            int z = UnsettingCity.AVENUE_LINES[index];
            int side = index % 2 == 0 ? 5 : -5;
            points.add(new Point(side, 0, z - 5));
            points.add(new Point(side, 0, z + 5));
        }
        points.add(new Point(0, 0, 473));
        // Returns an unmodifiable copy, like the List.of routes.
        return List.copyOf(points);
    }

    public static List<Point> palace() {
        return List.of(
                new Point(0, 0, 473),
                new Point(0, 0, 498),
                new Point(0, 25, 551),
                new Point(4, 25, 562));
    }

    /**
     * Walks the segments, subtracting each segment's length until the remaining distance falls
     * within one. For segments of 10 and 20, a distance of 15 lands 5 into the second. A distance
     * past the end, or a single-point route, returns the last point.
     */
    public static Point sample(List<Point> route, double distance) {
        for (int index = 1; index < route.size(); index++) {
            Point previous = route.get(index - 1);
            Point point = route.get(index);
            double segment = previous.distance(point);
            if (distance <= segment) {
                return previous.towards(point, distance);
            }
            distance -= segment;
        }
        return route.get(route.size() - 1);
    }
}
