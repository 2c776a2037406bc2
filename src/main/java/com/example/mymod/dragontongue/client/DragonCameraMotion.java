/*
 * Holds the last tremor and impact start times and strengths, which readers sample against a
 * current time. clear puts both back on their never-started sentinels.
 */
package com.example.mymod.dragontongue.client;

/** Camera shake state: a short tremor and a timed impact. */
final class DragonCameraMotion {
    private double tremorStart = Double.NEGATIVE_INFINITY;
    private double tremorStrength;
    private long impactStart = Long.MIN_VALUE;
    private float impactStrength;

    void tremor(double time, double strength) {
        tremorStart = time;
        tremorStrength = strength;
    }

    double tremorAt(double now) {
        double age = now - tremorStart;
        // The full strength holds for two time units after the start: a tremor started at 10.0
        // reads full at 11.5 and zero at 12.0.
        return age >= 0.0 && age < 2.0 ? tremorStrength : 0.0;
    }

    void impact(long now, float strength) {
        impactStart = now;
        impactStrength = strength;
    }

    double impactAge(double now) {
        return impactStart == Long.MIN_VALUE ? -1.0 : now - impactStart;
    }

    float impactStrength() {
        return impactStrength;
    }

    void clear() {
        tremor(Double.NEGATIVE_INFINITY, 0.0);
        impact(Long.MIN_VALUE, 0f);
    }
}
