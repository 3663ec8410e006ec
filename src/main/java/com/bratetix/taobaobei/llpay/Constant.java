/*
 * Defines string constants for payment return codes and a processing result status.
 */
package com.bratetix.taobaobei.llpay;

public class Constant {

    //成功

    public static final String RET_CODE_SUCCESS = "0000";

    //处理中

    public static final String RET_CODE_PROCESS = "2008";

    public static final String RESULT_PAY_PROCESSING = "PROCESSING";

}
