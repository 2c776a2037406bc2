/*
 * Lists the requests one lobby action can carry, from room setup and membership to throne visits
 * and a plain refresh.
 */
package com.example.mymod.kingarmor.boss;

/**
 * The lobby actions a client sends to EmberThroneRoomManager.handleAction.
 */
public enum EmberThroneRoomAction {
    CLOSE,
    CREATE,
    JOIN,
    LEAVE,
    TOGGLE_READY,
    START,
    CYCLE_ACCESS,
    CYCLE_BANNER,
    INVITE,
    KICK,
    DISBAND,
    REJOIN,
    TOGGLE_HARDCORE,
    WITHDRAW,
    VISIT_THRONE,
    LEAVE_THRONE,
    REFRESH
}
