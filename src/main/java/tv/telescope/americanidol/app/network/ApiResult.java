/*
 * Bundles the outcome of an API call: a result kind, a message, the raw JSON and a typed payload.
 * All four are final and are set once by the single constructor.
 */
package tv.telescope.americanidol.app.network;

import org.json.JSONObject;

public class ApiResult<T> {
    public enum TYPE_RESULT {
        RESPONSE_SUCCESS,
        RESPONSE_ERROR,
        RESPONSE_HASH_ERROR,
        NETWORK_ERROR
    }

    public final TYPE_RESULT type;
    public final String message;
    public final JSONObject json;
    public final T data;

    public ApiResult(final ApiResult.TYPE_RESULT type, final String message, final JSONObject json, final T data) {
        this.type = type;
        this.message = message;
        this.json = json;
        this.data = data;
    }
}
