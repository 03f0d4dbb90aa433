/* Stand-in for the Galaxy Store IAP helper (a billing service not rebuilt here), under the name the project calls. */
package t5;

/** A consume result, kept as the JSON that a() gives. */
public class b_2 {
    private final String json;

    public b_2(String json) {
        this.json = json;
    }

    public String a() {
        return json;
    }
}
