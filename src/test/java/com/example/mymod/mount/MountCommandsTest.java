/*
 * Runs /fwmount commands through Started.run and checks the printed console text. After
 * little_daisy is given, the list shows it with an asterisk and 30/30; after reset, it no longer
 * appears.
 */
package com.example.mymod.mount;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.mymod.Started;

import org.junit.jupiter.api.Test;

/** /fwmount give, list and reset as console lines. */
class MountCommandsTest {
    @Test
    void giveListsTheSelectedMountAndResetForgetsIt() {
        Started.run("fwmount give little_daisy");
        assertTrue(Started.run("fwmount list").contains("little_daisy* 30/30"));
        Started.run("fwmount reset");
        assertFalse(Started.run("fwmount list").contains("little_daisy"));
    }
}
