/*
 * Request that returns the response body as an org.json JSONObject, with no model mapping. The
 * setter overrides keep the fluent chain typed as this class.
 */
package com.welnotec.rest;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectRequest extends RestRequest<JSONObject> {
  public JSONObjectRequest(int method, String requestPath, RestListener<JSONObject> listener) {
    super(method, requestPath, listener);
  }

  @Override
  protected JSONObject parseJSON(String str) throws JSONException {
    // A body that is not a JSON object, such as a top-level array, throws JSONException here.
    return new JSONObject(str);
  }

  @Override
  public JSONObjectRequest addGetParam(String key, Object value) {
    return (JSONObjectRequest) super.addGetParam(key, value);
  }

  @Override
  public JSONObjectRequest addUrlPiece(Object obj) {
    return (JSONObjectRequest) super.addUrlPiece(obj);
  }

  @Override
  public JSONObjectRequest addPost(String key, Object value) {
    return (JSONObjectRequest) super.addPost(key, value);
  }

  @Override
  public JSONObjectRequest setUrlBuilder(URLBuilder urlBuilder) {
    return (JSONObjectRequest) super.setUrlBuilder(urlBuilder);
  }

  @Override
  public JSONObjectRequest setRestAuthorizeType(RestAuthorizeType restAuthorizeType) {
    return (JSONObjectRequest) super.setRestAuthorizeType(restAuthorizeType);
  }

  @Override
  public JSONObjectRequest setPageLimit(int page, int limit) {
    return (JSONObjectRequest) super.setPageLimit(page, limit);
  }
}
