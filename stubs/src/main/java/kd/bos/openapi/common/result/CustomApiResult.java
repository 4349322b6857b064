// Stand-in for the platform's OpenAPI result bean (kd.bos.openapi.common.result.CustomApiResult).
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
