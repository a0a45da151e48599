// Stand-in for the help-centre SDK's ScreenshotListener (the SDK is not served by any registry),
// written from ScreenshotPreviewFragment: what its buttons do.
package com.helpshift.support.listeners;

public interface ScreenshotListener {
    void onAddScreenshot(String imagePath);

    void onRemoveScreenshot();

    void onChangeScreenshot();

    void send(String imagePath);
}
