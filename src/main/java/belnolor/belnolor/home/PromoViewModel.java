/*
 * Holds promo lists in one lazily created, process-wide instance from the synchronized
 * getInstance, rather than one scoped through a ViewModelProvider.
 */
package belnolor.belnolor.home;

import androidx.lifecycle.ViewModel;

import java.util.List;

public class PromoViewModel extends ViewModel {

    private static PromoViewModel instance;
    List<Promo_DTO> promos;
    List<Promo_DTO> unreadPromos;
    List<Promo_DTO> readPromos;

    public static synchronized PromoViewModel getInstance() {
        if (instance == null) {
            instance = new PromoViewModel();
        }
        return instance;
    }

}
