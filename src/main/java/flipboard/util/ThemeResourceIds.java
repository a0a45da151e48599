/*
 * Fills a static table of 24 resource ids once, when the class loads.
 */
package flipboard.util;

/**
 * Application resourceIds
 */
public final class ThemeResourceIds {
    public static int[] resourceIds = new int[24];

    static {
        int resourceId = 2131231185;
        // Slots 0 to 17 get 18 consecutive ids starting at the first value, and slots 18 to 23 are
        // set one by one.
        for (int i = 0; i < 18; i++) {
            resourceIds[i] = resourceId;
            resourceId += 0x1;
        }
        resourceIds[18] = 2131231277;
        resourceIds[19] = 2131492982;
        resourceIds[20] = 2131755599;
        resourceIds[21] = 2131755600;
        resourceIds[22] = 2131755601;
        resourceIds[23] = 2131755602;
    }

}
