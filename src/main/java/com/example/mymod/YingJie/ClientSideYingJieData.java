/*
 * Holds two client-side flags, for MengZhao and for ascension, as static fields with getters and
 * setters; both start false.
 */
package com.example.mymod.YingJie;

public class ClientSideYingJieData {
    private static boolean hasMengZhao = false;
    private static boolean isAscended = false;

    public static boolean hasMengZhao() { return hasMengZhao; }
    public static void setHasMengZhao(boolean hasMengZhao) { ClientSideYingJieData.hasMengZhao = hasMengZhao; }

    public static boolean isAscended() { return isAscended; }
    public static void setAscended(boolean ascended) { isAscended = ascended; }
}
