/*
 * Is the contract that UnknownElementsAdapterFactory works through: setUnknownElements after a
 * read, and getUnknownElements on write.
 */
package flipboard.base;

import java.util.Map;

/**
 * A model that keeps the JSON elements it has no field for. {@link JsonHelper} fills the map
 * when it reads the model and writes its entries back out with the model, so elements this
 * version of the app doesn't know survive a round trip to the server.
 */
public interface UnknownElementsHolder {

    /**
     * A null map adds nothing on write.
     */
    Map<String, Object> getUnknownElements();

    void setUnknownElements(Map<String, Object> unknownElements);
}
