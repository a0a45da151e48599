// Stand-in for Fabric's io.fabric.sdk.android.Kit (fabric), which no registry here serves. A feature
// kit (Twitter core, ...) that Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Fabric's own Kit is generic and declares getIdentifier, getVersion and doInBackground rather
 * than onStart.
 */
public abstract class Kit {
    /**
     * Called once by Fabric.with with the application context.
     */
    protected abstract void onStart(Context context);
}
