// Stand-in for the help-centre SDK's transport (the SDK is not served by any registry), written
// from its caller SupportSession: each request goes through the tree's HttpUrlConnectionClient as
// it is, and the reply's status and body text come back as an ApiResponse.
package com.helpshift.network;

import com.helpshift.exception.HelpshiftException;
import com.helpshift.network.exception.ApiException;
import com.helpshift.network.request.HttpRequest;
import com.helpshift.network.response.ApiResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ConnectionTransport implements HttpTransport {
    private final HttpClient client = new HttpUrlConnectionClient();

    @Override
    public final ApiResponse send(HttpRequest request) throws ApiException {
        try {
            HttpResponse response = client.execute(request);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (response.body.stream != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = response.body.stream.read(buffer)) != -1; ) {
                    text.write(buffer, 0, n);
                }
            }
            response.body.close();
            return new ApiResponse(response.status.statusCode, text.toString("UTF-8"));
        } catch (HelpshiftException | IOException e) {
            throw new ApiException(e);
        }
    }
}
