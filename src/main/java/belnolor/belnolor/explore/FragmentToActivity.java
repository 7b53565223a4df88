/*
 * Callback contract: one message-with-state call and two boolean result calls.
 */
package belnolor.belnolor.explore;

public interface FragmentToActivity {
    public void communicate(String message,int state);
    public void searchPaymentMethod(boolean response);
    public void credit_card_add(boolean response);
}
