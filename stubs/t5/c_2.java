/* Stand-in for the Galaxy Store IAP helper (a billing service not rebuilt here), under the name the project calls. */
package t5;

/** A request's error: a() the message, b() the code, 0 when there is no error. */
public class c_2 {
    public static final int NONE = 0;
    public static final int PAYMENT_NOT_PAID = 1;
    public static final int ITEM_NOT_OWNED = -1003;
    public static final int TEST_FAILURE = -1000;

    private final int code;
    private final String message;

    public c_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String a() {
        return message;
    }

    public int b() {
        return code;
    }
}
