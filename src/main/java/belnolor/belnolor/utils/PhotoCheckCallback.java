package belnolor.belnolor.utils;

/*
 * Callback invoked once the photo is ready.
 */
public interface PhotoCheckCallback {
    /**
     * Has one abstract method, so a lambda can implement it.
     */
    void onPhotoReady(String photoJSONString);
}
