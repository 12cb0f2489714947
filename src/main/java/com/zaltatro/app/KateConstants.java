/*
 * Holds one mutable static string that KApplication appends to and then trims during startup.
 */
package com.zaltatro.app;

public abstract class KateConstants {
    public static String tmp = "hHbJug59sKJie78wjrH8";
}
