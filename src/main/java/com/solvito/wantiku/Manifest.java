/*
 * Holds the app's single custom permission name as a compile-time string constant.
 */
package com.solvito.wantiku;

public final class Manifest {
    public final static class permission {
        public final static String JPUSH_MESSAGE = "com.solvito.WNKtwojian.permission.JPUSH_MESSAGE";
    }
}
