/*
 * Reasons a running authority cast ended, handed to the power's end method.
 */
package com.example.mymod.Divine.authority;

public enum EndReason { COMPLETED, DEATH, LOGOUT, DIMENSION_CHANGE, LOST_GODFORM, PATH_CHANGED, SERVER_STOP }
