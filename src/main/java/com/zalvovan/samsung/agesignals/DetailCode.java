package com.zalvovan.samsung.agesignals;

/**
 * 결과 상세 식별자 상수.
 */
public final class DetailCode {
    /** 해당 없음 */
    public static final int NONE = 0;
    /** 법정대리인 동의 대기 중 */
    public static final int SAMSUNG_CONSENT_PENDING = -13002;
    /** 법정대리인 동의 거부 */
    public static final int SAMSUNG_CONSENT_DENIED = -13003;
    /** API 실패 */
    public static final int SAMSUNG_API_FAILURE = -13004;
    /** 스토어 버전 미달 */
    public static final int STORE_VERSION_BELOW_MINIMUM = -10002;
    /** 원인 불명 */
    public static final int SAMSUNG_UNKNOWN = -13001;

    /**
     * Results carry these as bare ints, so changing a value changes what callers receive.
     */
    private DetailCode() {
        // no instances
    }
}
