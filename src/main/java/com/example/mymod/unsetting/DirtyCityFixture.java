package com.example.mymod.unsetting;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * A legacy city read from a bundled gzipped CSV ({@code x,y,z,mat,state} per line),
 * with a few fixed additions on top, grouped by chunk.
 */
final class DirtyCityFixture {

    /** One column cell. */
    // air is 0; anything else is 1 + mat.ordinal()*8 + state
    record Cell(int x, int y, int z, int code) {}

    private final Map<Long, List<Cell>> chunks = new HashMap<>();

    private void put(int x, int y, int z, UnsettingCity.Mat mat, int state) {
        // Packs x and z into a chunk key; x >> 4 floors, so x = -1 lands in chunk -1, not 0. Air
        // is coded 0. Any other material is coded 1 + (ordinal << 3 | state & 7), so a state above
        // 7 wraps: ordinal 2, state 3 gives 20. Cells are appended, never replaced.
        chunks.computeIfAbsent(CityBlueprint.key(x >> 4, 0, z >> 4), k -> new ArrayList<>())
                .add(new Cell(x, y, z, mat == UnsettingCity.Mat.AIR ? 0 : 1 + (mat.ordinal() << 3 | state & 7)));
    }

    boolean hasChunk(int cx, int cz) {
        return chunks.containsKey(CityBlueprint.key(cx, 0, cz));
    }

    List<Cell> chunk(int cx, int cz) {
        // Null for a chunk with no cells; check hasChunk first.
        return chunks.get(CityBlueprint.key(cx, 0, cz));
    }

    static DirtyCityFixture read() {
        DirtyCityFixture f = new DirtyCityFixture();
        try (var in = new BufferedReader(new InputStreamReader(new GZIPInputStream(
                DirtyCityFixture.class.getResourceAsStream(
                        "/data/fantasyweapons/trial/legacy_city_fe85fd0_parent.csv.gz")),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // A short line, a bad number or an unknown material name throws, and is not caught
                // here.
                String[] c = line.split(",");
                f.put(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]),
                        UnsettingCity.Mat.valueOf(c[3]), Integer.parseInt(c[4]));
            }
        } catch (IOException e) {
            // I/O failure becomes unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
        // Quartz floor at y=40 and barrier ceiling at y=73 over the street.
        for (int x = -10; x <= 10; x++) {
            for (int z = 216; z <= 236; z++) {
                f.put(x, 40, z, UnsettingCity.Mat.SMOOTH_QUARTZ, 0);
                f.put(x, 73, z, UnsettingCity.Mat.TEST_BARRIER, 0);
            }
        }
        // Quartz floor across every ramp head.
        for (int rx : UnsettingCity.RAMPS) {
            for (int y = 15; y <= 17; y++) {
                for (int z = 62; z <= 65; z++) {
                    f.put(rx, y, z, UnsettingCity.Mat.SMOOTH_QUARTZ, 0);
                }
            }
        }
        // A barrier column at x=121, z=-16.
        for (int y = -3; y <= 72; y++) {
            // 76 cells, all in chunk (7, -1).
            f.put(121, y, -16, UnsettingCity.Mat.TEST_BARRIER, 0);
        }
        return f;
    }
}
