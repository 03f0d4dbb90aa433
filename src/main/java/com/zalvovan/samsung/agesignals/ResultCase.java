package com.zalvovan.samsung.agesignals;

/**
 * 스토어 연령 신호 요청의 결과 사례.
 */
public enum ResultCase {
    /** 정상 완료 */
    ENTRY_COMPLETED(0),
    /** 폴백 — detailCode 참조 */
    ENTRY_FALLBACK(1),
    /** 확인이 수행되지 않음 */
    ENTRY_NOT_PERFORMED(2),

    /** 연령 확인으로 진입 차단 */
    BLOCKED_AGE_VERIFICATION(3),
    /** 스토어 정보로 진입 차단 */
    BLOCKED_STORE_INFO(4),
    /** 법정대리인 동의로 진입 차단 */
    BLOCKED_PARENTAL_CONSENT(5),
    /** 스토어 안내로 진입 차단 */
    BLOCKED_STORE_GUIDE(6);

    /**
     * The number exposed by AgeSignalsResult. It does not depend on declaration order, so only
     * editing a value changes results.
     */
    private final int value;

    ResultCase(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
