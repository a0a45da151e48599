// Stand-in for the help-centre SDK's HSFormat (the SDK is not served by any registry), written
// from LifecycleTracker: event timestamps as seconds with three decimals.
package com.helpshift.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class HSFormat {
    public static final DecimalFormat timestampFormat = new DecimalFormat("0.000", new DecimalFormatSymbols(Locale.US));
}
