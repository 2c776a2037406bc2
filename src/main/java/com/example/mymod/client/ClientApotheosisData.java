/*
 * Static client copy of a single type value that starts at 0 and is returned to 0 by reset; the
 * setter accepts any int.
 */
package com.example.mymod.client;

public class ClientApotheosisData {
    private static int firstApotheosisType = 0; // 0=未完成第一次神化

    public static int getFirstApotheosisType() {
        return firstApotheosisType;
    }

    public static void setFirstApotheosisType(int type) {
        firstApotheosisType = type;
    }

    public static void reset() {
        firstApotheosisType = 0;
    }
}
