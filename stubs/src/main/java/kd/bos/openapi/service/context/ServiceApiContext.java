// Stand-in for the platform's OpenAPI call context (kd.bos.openapi.service.context.ServiceApiContext): keeps the response set.
package kd.bos.openapi.service.context;

import java.util.LinkedHashMap;
import java.util.Map;

public class ServiceApiContext {

    private static volatile Response response = new Response();

    public static Response getResponse() {
        return response;
    }

    /** Starts a fresh response (host.Run does this before each call). */
    public static void reset() {
        response = new Response();
    }

    /** The HTTP response the called code shapes (status and headers), kept so a run can print it. */
    public static class Response {

        private int httpStatus;
        private final Map<String, String> responseHeaders = new LinkedHashMap<>();

        public int getHttpStatus() {
            return httpStatus;
        }

        public void setHttpStatus(int httpStatus) {
            this.httpStatus = httpStatus;
        }

        public Map<String, String> getResponseHeaders() {
            return responseHeaders;
        }

        public void setResponseHeaders(Map<String, String> headers) {
            responseHeaders.putAll(headers);
        }
    }
}
