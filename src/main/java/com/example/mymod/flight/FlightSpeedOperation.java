/*
 * Tells how a flight source changes speed; NONE is what FlightSource returns by default.
 */
package com.example.mymod.flight;

/**
 * How a flight source affects the flying speed: not at all, by replacing the base speed (the
 * highest-priority override wins), or by a factor applied after the override.
 */
public enum FlightSpeedOperation {
    NONE,
    OVERRIDE,
    MULTIPLY
}
