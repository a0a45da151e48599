package flipboard.base;

/**
 * Common base of the app's JSON models; {@link JsonHelper} reads and writes them.
 */
public class BaseModel {
}
