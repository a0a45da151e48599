/*
 * Records the timing, sizes, status and response of one network request; clear resets an entry so
 * it can be reused.
 */
package flipboard.model;

import flipboard.base.BaseModel;

import java.util.Map;

public class RequestLogEntry extends BaseModel {
    public long startTimeUTC;
    public String url;
    public long timeTakenMillis;
    public int statusCode;
    public long postBodySizeBytes;
    public String flJobId;
    public String httpMethod;
    public boolean finished;
    public long responseSizeBytes;
    public Map<String, Object> response;

    public boolean isFlipboardApiRequest() {
        return isFlipboardApiRequest(url);
    }

    public static boolean isFlipboardApiRequest(String url) {
        // True only for a non-null URL that contains the API host and none of the three excluded
        // host or path substrings.
        return (url != null && url.contains("newsapp.example") && !url.contains("cdn.newsapp.example")
                && !url.contains("jira.newsapp.example") && !url.contains("newsapp.example/v1/static"));
    }

    public void clear() {
        // Each field goes back to its default value of zero, null or false.
        startTimeUTC = 0;
        url = null;
        timeTakenMillis = 0;
        statusCode = 0;
        postBodySizeBytes = 0;
        flJobId = null;
        httpMethod = null;
        finished = false;
        responseSizeBytes = 0;
        response = null;
    }
}
