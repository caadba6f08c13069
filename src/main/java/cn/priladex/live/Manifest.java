/*
 * Exposes one custom permission name as a constant under a nested permission class.
 */
package cn.priladex.live;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String RECEIVE_MSG = "com.netease.nim.demo.permission.RECEIVE_MSG";
    }
}
