// Stand-in for Fabric's io.fabric.sdk.android.Fabric (fabric), which no registry here serves. Starts
// the given kits once, with the application context.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Fabric {
    private static Fabric singleton;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            List<Kit> list = new ArrayList<>(Arrays.asList(kits));
            for (Kit kit : list) {
                // Kits start synchronously on the calling thread here, unlike Fabric, which
                // initializes them on a background executor.
                kit.onStart(appContext);
            }
            singleton = new Fabric(list);
        }
        return singleton;
    }

    @Override
    public String toString() {
        return "Fabric" + kits;
    }
}
