/*
 * The constant order is the wire format, so reordering the constants changes what the server
 * reads.
 */
package com.example.mymod.title;

/**
 * What the title page asks of the server: open the page, equip a title, return to automatic
 * choice, or hide the title. Sent by ordinal.
 */
public enum TitleScreenAction {
    OPEN,
    EQUIP,
    ENABLE_AUTO,
    HIDE
}
