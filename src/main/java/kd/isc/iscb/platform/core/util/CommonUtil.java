package kd.isc.iscb.platform.core.util;

import kd.bos.entity.operate.result.OperationResult;

public class CommonUtil {

    /**
     * Throws with the result's message when the operation did not succeed.
     */
    public static void check(OperationResult result) {
        if (!result.isSuccess()) {
            throw new IllegalStateException(result.getMessage());
        }
    }
}
