package belnolor.belnolor.home.favorites;

import belnolor.belnolor.listeners.DismissListener;

/**
 * The activity hosting FavoriteFragment must implement this. onAttach casts to it and throws
 * otherwise. The action is FavoriteFragment.ACTION_EDITED or ACTION_DELETED.
 */
public interface FavoriteListener extends DismissListener {

    /**
     * Implemented when it is edited a Favorite
     * @param favoriteDTO Favorite_DTO that contains all information of the Favorite.
     * @param p Position of the Favorite
     * @param action When it is deleted, action has an int that indicates the deletion action of a favorite.
     */
    void onEditFavorite(Favorite_DTO favoriteDTO, int position, int action);

    /**
     * Implemented when it is created a new Favorite
     * @param favoriteDTO Favorite_DTO that contains all information of the Favorite.
     */
    void onNewFavorite(Favorite_DTO favoriteDTO);
}
