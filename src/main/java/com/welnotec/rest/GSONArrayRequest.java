/*
 * Request that parses a JSON response into an array type. It accepts either a bare JSON array or
 * an object holding the array under a key. Construction rejects non-array classes, and the
 * inherited getGson builds its Gson from the array's component type. The setter overrides only
 * narrow the return type so chained calls keep this class.
 */
package com.welnotec.rest;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class GSONArrayRequest<T> extends GSONRequest {

  /**
   * Kept here because the superclass field of the same name is private.
   */
  private Class<T> tClass;

  public GSONArrayRequest(int method, String requestPath, RestListener listener, Class tClass) {
    super(method, requestPath, listener, tClass);
    this.tClass = tClass;
    // The check runs after super, so the base request is built first; String[].class passes,
    // String.class throws.
    if (!tClass.isArray()) throw new RuntimeException("Type must be an array");
  }

  /**
   * Subclasses override this to read the array from a different key.
   */
  protected String getListKey(){
    return "list";
  }

  @Override
  protected T parseJSON(String str) throws Exception {
    JsonElement json = new JsonParser().parse(str);
    if(json.isJsonArray()){
      return getGson().fromJson(json, tClass);
    } else {
      // For {"list":[...]} this parses the value under "list"; a missing key yields a null
      // element, for which Gson returns null.
      return getGson().fromJson(json.getAsJsonObject().get(getListKey()), tClass);
    }
  }

  @Override
  public GSONArrayRequest<T> addGetParam(String key, Object value) {
    return (GSONArrayRequest<T>) super.addGetParam(key, value);
  }

  @Override
  public GSONArrayRequest<T> addUrlPiece(Object obj) {
    return (GSONArrayRequest<T>) super.addUrlPiece(obj);
  }

  @Override
  public GSONArrayRequest<T> addPost(String key, Object value) {
    return (GSONArrayRequest<T>) super.addPost(key, value);
  }

  @Override
  public GSONArrayRequest<T> setUrlBuilder(URLBuilder urlBuilder) {
    return (GSONArrayRequest<T>) super.setUrlBuilder(urlBuilder);
  }

  @Override
  public GSONArrayRequest<T> setRestAuthorizeType(RestAuthorizeType restAuthorizeType) {
    return (GSONArrayRequest<T>) super.setRestAuthorizeType(restAuthorizeType);
  }

  @Override
  public GSONArrayRequest<T> setPageLimit(int page, int limit) {
    return (GSONArrayRequest<T>) super.setPageLimit(page, limit);
  }
}
