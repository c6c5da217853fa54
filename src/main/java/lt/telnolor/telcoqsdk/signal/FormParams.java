/*
 * Collects form fields for an OkHttp request body, silently skipping any pair whose key or value
 * is null.
 */
package lt.telnolor.telcoqsdk.signal;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

public class FormParams {

    FormEncodingBuilder builder = new FormEncodingBuilder();

    public RequestBody build() {
        return builder.build();
    }

    public void add(String key, String value) {
        if (key != null && value != null) {
            builder.add(key, value);
        }
    }
}
