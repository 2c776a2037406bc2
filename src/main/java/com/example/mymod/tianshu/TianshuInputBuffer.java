/*
 * Buffers one directional input per owner: an offer made up to window ticks before readyAt is
 * stored, and take hands it back only once ready, for the same weapon and no more than two ticks
 * late.
 */
package com.example.mymod.tianshu;

import java.util.UUID;

public final class TianshuInputBuffer {
    private Boolean right;
    private UUID weapon;
    private long readyAt;

    /**
     * The first accepted offer wins; later offers in range still return true but never replace it.
     */
    public boolean offer(long now, long readyAt, long window, boolean right, UUID weapon) {
        if (now < readyAt - window) return false;
        if (this.right == null) {
            this.right = right;
            this.weapon = weapon;
            this.readyAt = readyAt;
        }
        return true;
    }

    /**
     * Returns null while the buffer is empty or not yet ready; a late or mismatched take discards
     * the buffered input.
     */
    public Boolean take(long now, UUID weapon) {
        if (right == null || now < readyAt) return null;
        // Only honoured within two ticks of becoming ready and for the same weapon.
        Boolean result = now <= readyAt + 2L && this.weapon.equals(weapon) ? right : null;
        clear();
        return result;
    }

    public void clear() { right = null; weapon = null; }
}
