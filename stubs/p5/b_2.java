/* Stand-in for the Galaxy Store IAP helper (a billing service not rebuilt here), under the name the project calls. */
package p5;

public interface b_2 {
    void onPayment(t5.c_2 error, t5.f_2 purchase);
}
