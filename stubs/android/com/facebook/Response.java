// Stand-in for the Facebook SDK 3.x com.facebook.Response: the Facebook Graph service is not rebuilt
// here (see Request). Either a Graph object or an error.
package com.facebook;

import com.facebook.model.GraphObject;

/**
 * Only getGraphObject and getError; the SDK also offers getRawResponse.
 */
public class Response {
    private final GraphObject graphObject;
    private final FacebookRequestError error;

    Response(GraphObject graphObject, FacebookRequestError error) {
        this.graphObject = graphObject;
        this.error = error;
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
