/*
 * Callback for containers whose media views load GIFs.
 */
package flipboard.app.views;

/**
 * A view that holds media views loading animated GIFs and wants to know when one of them has
 * its GIF ready to play.
 */
public interface GifLoadingContainer {

    void onGifLoaded();
}
