/* Stand-in for the Galaxy Store IAP helper (a billing service not rebuilt here), under the name the project calls. */
package p5;

import java.util.ArrayList;

public interface c_2 {
    void onGetOwnedProducts(t5.c_2 error, ArrayList<t5.d_2> list);
}
