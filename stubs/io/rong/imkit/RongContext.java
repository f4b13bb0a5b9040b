/*
 * Stand-in for the RongCloud IM kit's context (io.rong.imkit.RongContext), which no registry here
 * serves: the one kit context that the input extensions are made with.
 */
package io.rong.imkit;

public class RongContext {
    private static final RongContext instance = new RongContext();

    public static RongContext getInstance() {
        return instance;
    }
}
