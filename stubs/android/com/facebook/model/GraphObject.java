// Stand-in for the Facebook SDK 3.x com.facebook.model.GraphObject: the Facebook Graph service is not
// rebuilt here (see com.facebook.Request). A Graph object backed by its JSON.
package com.facebook.model;

import org.json.JSONObject;

/**
 * Only getInnerJSONObject; the SDK adds getProperty, asMap and cast.
 */
public interface GraphObject {
    JSONObject getInnerJSONObject();
}
