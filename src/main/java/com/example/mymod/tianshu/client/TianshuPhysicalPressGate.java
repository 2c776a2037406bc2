/*
 * The state is one boolean per instance. tryAcquire turns it from false to true, release sets it
 * back, and a release with nothing held leaves it false.
 */
package com.example.mymod.tianshu.client;

/**
 * Lets one physical press of a button through once. tryAcquire succeeds on the first call of a
 * press and fails on every repeat until release is called for that press.
 */
public final class TianshuPhysicalPressGate {
    private boolean held;

    public boolean tryAcquire() {
        if (held) return false;
        held = true;
        return true;
    }

    public void release() {
        held = false;
    }
}
