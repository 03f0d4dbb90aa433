/* Stand-in for the Galaxy Store IAP helper (a billing service not rebuilt here), under the name the project calls. */
package t5;

/** A product, kept as the JSON that k() gives. */
public class e_2 {
    private final String json;

    public e_2(String json) {
        this.json = json;
    }

    public String k() {
        return json;
    }
}
