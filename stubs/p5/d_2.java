/* Stand-in for the Galaxy Store IAP helper (a billing service not rebuilt here), under the name the project calls. */
package p5;

import java.util.ArrayList;

public interface d_2 {
    void onConsumePurchasedItems(t5.c_2 error, ArrayList<t5.b_2> list);
}
