/*
 * Keeps experiment group assignments and joins them into one comma-separated list of
 * experimentId_groupId pairs. setClientExperiment writes client-chosen pairs straight into
 * preferences. setServerExperiments saves a server map as JSON and loadServerExperiments reads it
 * back from preferences; both hand the map to applyExperiments, which sets ExperimentFlags for the
 * client tests it knows and rebuilds the two static id lists. getExperimentIds joins the stored
 * client pairs, the server ids and the applied client-test ids, in that order.
 */
package flipboard.experiments;

import android.content.SharedPreferences;

import flipboard.base.JsonHelper;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.StringUtil;
import flipboard.util.CrashReporter;

import java.util.Map;

public final class ExperimentTracker {
    /**
     * Pairs from the last applyExperiments for client_test entries matching a known experiment and
     * group; replaced, not extended, on each apply.
     */
    private static StringBuilder clientExperimentIds = new StringBuilder();
    /**
     * Pairs for entries without client_test from the last apply that produced any; null until
     * then.
     */
    private static String serverExperimentIds;

    public static void setClientExperiment(String experimentId, String groupId) {
        if (StringUtil.isEmpty(experimentId) || StringUtil.isEmpty(groupId)) {
            throw new IllegalArgumentException("Experiment Id:" + experimentId + " or group id:" + groupId + " is null or empty");
        }
        // Example: experiment 231 and group 2 give 231_2; with 100_1 already stored the saved
        // value becomes 100_1,231_2, and if 231_2 is already present the stored string is written
        // back unchanged.
        String clientExperiments = Formatter.format("%s_%s", experimentId, groupId);
        FlipboardManager.getInstance();
        String stored = FlipboardManager.getPreferences().getString("experiments_from_client", null);
        if (stored != null && stored.length() != 0) {
            if (stored.contains(clientExperiments)) {
                clientExperiments = stored;
            } else {
                clientExperiments = Formatter.format("%s,%s", stored, clientExperiments);
            }
        }
        FlipboardManager.getInstance();
        // Pairs are only ever added, so a later group for the same experiment is saved beside the
        // earlier one.
        FlipboardManager.getPreferences().edit().putString("experiments_from_client", clientExperiments).apply();
    }

    public static void setServerExperiments(Map<String, Object> map) {
        if (map != null) {
            FlipboardManager.getInstance();
            // Saved before applying so loadServerExperiments can replay the same map later.
            FlipboardManager.getPreferences().edit().putString("experiments_from_server", JsonHelper.toJson(map)).apply();
            applyExperiments(map);
        }
    }

    public static void loadServerExperiments(SharedPreferences sharedPreferences) {
        String json = sharedPreferences.getString("experiments_from_server", null);
        if (json != null) {
            // When parsing gives null for non-null JSON, a non-fatal report is sent with the JSON
            // attached and nothing is applied.
            Map map = JsonHelper.fromJson(json, Map.class);
            if (map != null) {
                applyExperiments(map);
            } else {
                CrashReporter.reportNonFatal(new RuntimeException("Experiments was null, but json was not"), json);
            }
        }
    }

    /**
     * Example: stored 231_2, server ids 10_1,11_2 and applied client tests 246_3 give
     * 231_2,10_1,11_2,246_3. A comma goes in only between non-empty parts, so three empty parts
     * give an empty string.
     */
    public static String getExperimentIds() {
        StringBuilder sb = new StringBuilder();
        FlipboardManager.getInstance();
        String stored = FlipboardManager.getPreferences().getString("experiments_from_client", null);
        if (stored != null && stored.length() > 0) {
            sb.append(stored);
        }
        if (serverExperimentIds != null) {
            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append(serverExperimentIds);
        }
        StringBuilder clientIds = clientExperimentIds;
        if (clientIds != null && clientIds.length() > 0) {
            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append(clientExperimentIds);
        }
        return sb.toString();
    }

    /**
     * Synchronized on the class, so two applies never interleave while rebuilding the static
     * lists. Entries with a missing or empty group are skipped entirely, and keys are visited in
     * the map's own iteration order, which sets the order of pairs in both lists.
     */
    private static synchronized void applyExperiments(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder();
        clientExperimentIds = new StringBuilder();
        for (String experimentId : map.keySet()) {
            Map<String, Object> experiment = StringUtil.getMap(map, experimentId);
            // client_test defaults to false, so an entry without it is reported as a server
            // experiment.
            boolean clientTest = StringUtil.getBoolean(experiment, "client_test", false);
            String groupId = StringUtil.getString(experiment, "group");
            if (!StringUtil.isEmpty(groupId)) {
                if (clientTest) {
                    // Only experiments known to the client are applied and reported
                    boolean applied;
                    // An experiment or group not listed here leaves the flags as they were and is
                    // not reported; 246 is the one experiment whose flag is also cleared for an
                    // unknown group.
                    switch (experimentId) {
                        case "246":
                            switch (groupId) {
                                case "1":
                                    ExperimentFlags.experiment246Enabled = false;
                                    applied = true;
                                    break;
                                case "2":
                                    ExperimentFlags.experiment246Enabled = false;
                                    applied = true;
                                    break;
                                case "3":
                                    ExperimentFlags.experiment246Enabled = true;
                                    applied = true;
                                    break;
                                default:
                                    ExperimentFlags.experiment246Enabled = false;
                                    applied = false;
                                    break;
                            }
                            break;
                        case "323":
                            switch (groupId) {
                                case "1":
                                    ExperimentFlags.experiment323Enabled = false;
                                    applied = true;
                                    break;
                                case "2":
                                    ExperimentFlags.experiment323Enabled = false;
                                    applied = true;
                                    break;
                                case "3":
                                    ExperimentFlags.experiment323Enabled = true;
                                    applied = true;
                                    break;
                                default:
                                    applied = false;
                                    break;
                            }
                            break;
                        case "324":
                            switch (groupId) {
                                case "1":
                                case "2":
                                    ExperimentFlags.experiment324Enabled = false;
                                    applied = true;
                                    break;
                                case "3":
                                    ExperimentFlags.experiment324Enabled = true;
                                    applied = true;
                                    break;
                                default:
                                    applied = false;
                                    break;
                            }
                            break;
                        case "332":
                            switch (groupId) {
                                case "1":
                                case "2":
                                    // Groups 1 and 2 share GROUP_1_2, yet each is still reported
                                    // with its own group number.
                                    ExperimentFlags.experiment332Group = ExperimentFlags.Experiment332Group.GROUP_1_2;
                                    applied = true;
                                    break;
                                case "3":
                                    ExperimentFlags.experiment332Group = ExperimentFlags.Experiment332Group.GROUP_3;
                                    applied = true;
                                    break;
                                case "4":
                                    ExperimentFlags.experiment332Group = ExperimentFlags.Experiment332Group.GROUP_4;
                                    applied = true;
                                    break;
                                case "5":
                                    ExperimentFlags.experiment332Group = ExperimentFlags.Experiment332Group.GROUP_5;
                                    applied = true;
                                    break;
                                default:
                                    applied = false;
                                    break;
                            }
                            break;
                        default:
                            applied = false;
                            break;
                    }
                    if (applied) {
                        if (clientExperimentIds.length() != 0) {
                            clientExperimentIds.append(',');
                        }
                        clientExperimentIds.append(experimentId);
                        clientExperimentIds.append('_');
                        clientExperimentIds.append(groupId);
                    }
                } else {
                    if (sb.length() != 0) {
                        sb.append(",");
                    }
                    sb.append(experimentId);
                    sb.append("_");
                    sb.append(groupId);
                }
            }
        }
        // When no server pair was built, the earlier serverExperimentIds value is kept rather than
        // cleared.
        if (sb.length() > 0) {
            serverExperimentIds = sb.toString();
        }
    }
}
