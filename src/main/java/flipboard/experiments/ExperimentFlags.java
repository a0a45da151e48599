/*
 * Holds process-wide experiment switches in static fields that callers read directly. The private
 * constructor keeps the class from being instantiated.
 */
package flipboard.experiments;

/**
 * The client-side experiments this build knows, as set by {@link ExperimentTracker} from the
 * groups the server assigns. Until a group is assigned, each experiment is off (control).
 */
public final class ExperimentFlags {

    public enum Experiment332Group {
        GROUP_1_2,
        GROUP_3,
        GROUP_4,
        GROUP_5
    }

    /**
     * volatile makes a value set on one thread visible to reads on any other thread.
     */
    public static volatile boolean experiment246Enabled;
    public static volatile boolean experiment323Enabled;
    public static volatile boolean experiment324Enabled;
    /** Groups 1 and 2 are the control. */
    public static volatile Experiment332Group experiment332Group = Experiment332Group.GROUP_1_2;

    private ExperimentFlags() {
    }
}
