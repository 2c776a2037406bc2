/*
 * Integer codes for the kind field of AuthorityEventPacket, numbered from 1 with no gaps. Sender
 * and client handler must agree on these values.
 */
package com.example.mymod.Divine.authority;

/** 权柄表现事件编号。 */
public final class AuthorityEvents {
    public static final int VETO_START = 1;
    public static final int VETO_MARK = 2;
    public static final int VETO_RESOLVE = 3;
    public static final int IGNITE = 4;
    public static final int BURN = 5;
    public static final int SPREAD = 6;
    public static final int APOSTLE_BEAM = 7;
    public static final int APOSTLE_INTERCEPT = 8;
    public static final int APOSTLE_COMMAND = 9;
    public static final int APOSTLE_JUDGMENT = 10;

    private AuthorityEvents() {
    }
}
