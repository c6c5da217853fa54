/*
 * Multipart POST request whose response is parsed with Gson into the given class. Unlike
 * GSONRequest, it uses a plain Gson, so ExtendedGson setup on the model is not applied unless a
 * subclass overrides getGson. The setter overrides narrow the return types for chaining.
 */
package com.welnotec.rest;

import ch.boye.httpclientandroidlib.HttpEntity;

import com.google.gson.Gson;

public class MultipartGSONRequest<T> extends MultipartRequest<T> {

  private Class<T> tClass;

  public MultipartGSONRequest(String url, HttpEntity entity, RestListener<T> listener, Class<T> tClass) {
    super(url, entity, listener);
    this.tClass = tClass;
  }

  protected Gson getGson(){
    return  new Gson();
  }

  @Override
  protected T parseJSON(String str) throws Exception {
    // Parses the top-level body directly, with no list-key unwrapping as in GSONArrayRequest.
    return getGson().fromJson(str, this.tClass);
  }

  @Override
  public MultipartGSONRequest<T> addGetParam(String key, Object value) {
    return (MultipartGSONRequest<T>) super.addGetParam(key, value);
  }

  @Override
  public MultipartGSONRequest<T> addUrlPiece(Object obj) {
    return (MultipartGSONRequest<T>) super.addUrlPiece(obj);
  }

  @Override
  public MultipartGSONRequest<T> addPost(String key, Object value) {
    return (MultipartGSONRequest<T>) super.addPost(key, value);
  }

  @Override
  public MultipartGSONRequest<T> setUrlBuilder(URLBuilder urlBuilder) {
    return (MultipartGSONRequest<T>) super.setUrlBuilder(urlBuilder);
  }

  @Override
  public MultipartGSONRequest<T> setRestAuthorizeType(RestAuthorizeType restAuthorizeType) {
    return (MultipartGSONRequest<T>) super.setRestAuthorizeType(restAuthorizeType);
  }

  @Override
  public MultipartGSONRequest<T> setPageLimit(int page, int limit) {
    return (MultipartGSONRequest<T>) super.setPageLimit(page, limit);
  }
}
