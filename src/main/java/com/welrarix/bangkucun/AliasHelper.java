/*
 * Turns a user id into a stable, non-negative JPush alias sequence, and null gives 0.
 */
package com.welrarix.bangkucun;

public class AliasHelper {

    /**
     * 极光别名操作的序号：同一用户id总得到同一序号
     */
    public static int toSequence(String userId) {
        return userId == null ? 0 : userId.hashCode() & Integer.MAX_VALUE;
    }
}
