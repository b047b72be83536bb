package com.group.organizer.net.monitor;

/**
 * <pre>
 *     @desc : 网络状态
 * </pre>
 */
public enum NetWorkState {
    /**
     * Three states only; NONE means no connection, so a connected type outside WIFI and GPRS has
     * no value here.
     */
    WIFI, GPRS, NONE
}
