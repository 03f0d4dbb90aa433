/* Stand-in for the Galaxy Store IAP helper (a billing service not rebuilt here), under the name the project calls. */
package t5;

/** A purchase, kept as the JSON that k() gives. */
public class f_2 {
    private final String json;

    public f_2(String json) {
        this.json = json;
    }

    public String k() {
        return json;
    }
}
