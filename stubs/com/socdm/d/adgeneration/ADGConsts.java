// Stand-in for the ADG ad SDK's constants (the SDK is not served anywhere): the error codes its
// listener reports.
package com.socdm.d.adgeneration;

public class ADGConsts {
    public static enum ADGErrorCode {
        NEED_CONNECTION,
        NO_AD,
        COMMUNICATION_ERROR,
        UNKNOWN,
        TEMPLATE_FAILED,
        RECEIVED_FILLER,
        EXCEED_LIMIT
    }
}
