/*
 * Holds one shared string constant for other classes to reference.
 */
package cn.priladex.im.util;

public class Constants {
    public static final String LIANMA_REQUEST = "lianma_request";
}
