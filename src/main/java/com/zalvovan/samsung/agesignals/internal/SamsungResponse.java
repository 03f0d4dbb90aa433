/*
 * Holds the parsed fields of one provider reply; a null userStatus or age bound means the key was
 * missing or unreadable.
 */
package com.zalvovan.samsung.agesignals.internal;

public final class SamsungResponse {
    public static final String STATUS_VERIFIED = "VERIFIED";
    public static final String STATUS_SUPERVISED = "SUPERVISED";
    public static final String STATUS_UNKNOWN = "UNKNOWN";
    public static final String STATUS_APPROVAL_PENDING = "SUPERVISED_APPROVAL_PENDING";
    public static final String STATUS_APPROVAL_DENIED = "SUPERVISED_APPROVAL_DENIED";

    public final int resultCode;
    public final String resultMessage;
    public final String userStatus;
    /**
     * AgeSignalsService passes these bounds on only for verified, supervised, pending and denied
     * statuses.
     */
    public final Integer ageLower;
    public final Integer ageUpper;

    public SamsungResponse(int resultCode, String resultMessage, String userStatus,
                           Integer ageLower, Integer ageUpper) {
        this.resultCode = resultCode;
        this.resultMessage = resultMessage;
        this.userStatus = userStatus;
        this.ageLower = ageLower;
        this.ageUpper = ageUpper;
    }

    /**
     * Only result code 0 counts as success; ContentProviderGateway substitutes 1 when the code is
     * missing.
     */
    public boolean isSuccess() {
        return resultCode == 0;
    }
}
