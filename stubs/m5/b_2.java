/* Stand-in for the Galaxy Store IAP helper (a billing service not rebuilt here), under the name the project calls. */
package m5;

public class b_2 {
    /** The helper's operation modes. */
    public enum c_2 {
        OPERATION_MODE_PRODUCTION,
        OPERATION_MODE_TEST,
        OPERATION_MODE_TEST_FAILURE
    }
}
