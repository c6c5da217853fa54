/*
 * Request whose response body is parsed with Gson into the class given at construction. For array
 * classes the element type decides the Gson setup. When that type implements ExtendedGson, a fresh
 * instance of it configures a GsonBuilder; otherwise a default Gson is used. The setter overrides
 * only narrow the return type to this class.
 */
package com.welnotec.rest;

import com.welnotec.models.ExtendedGson;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GSONRequest<T> extends RestRequest<T> {

  private Class<T> tClass;

  public GSONRequest(int method, String requestPath, RestListener<T> listener, Class<T> tClass) {
    super(method, requestPath, listener);
    this.tClass = tClass;
  }

  /**
   * Builds a new Gson on every call. An ExtendedGson model needs an accessible no-argument
   * constructor, or the instantiation errors are rethrown as RuntimeException.
   */
  protected Gson getGson(){
    Class modelClass = tClass;
    // For Foo[].class this inspects Foo, so array responses still get the element's custom Gson
    // setup.
    if (tClass.isArray()){
      modelClass = tClass.getComponentType();
    }
    Gson gson;
    if (ExtendedGson.class.isAssignableFrom(modelClass)){
      try {
        gson = ((ExtendedGson) modelClass.newInstance()).buildGson(new GsonBuilder()).create();
      } catch (InstantiationException e) {
        throw new RuntimeException(e);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }
    }else {
      gson = new Gson();
    }
    return gson;
  }

  @Override
  protected T parseJSON(String str) throws Exception {
    // Parses the body as a whole, so a top-level JSON array only maps when tClass is an array
    // class.
    return getGson().fromJson(str, this.tClass);
  }

  @Override
  public GSONRequest<T> addGetParam(String key, Object value) {
    return (GSONRequest<T>) super.addGetParam(key, value);
  }

  @Override
  public GSONRequest<T> addUrlPiece(Object obj) {
    return (GSONRequest<T>) super.addUrlPiece(obj);
  }

  @Override
  public GSONRequest<T> addPost(String key, Object value) {
    return (GSONRequest<T>) super.addPost(key, value);
  }

  @Override
  public GSONRequest<T> setUrlBuilder(URLBuilder urlBuilder) {
    return (GSONRequest<T>) super.setUrlBuilder(urlBuilder);
  }

  @Override
  public GSONRequest<T> setRestAuthorizeType(RestAuthorizeType restAuthorizeType) {
    return (GSONRequest<T>) super.setRestAuthorizeType(restAuthorizeType);
  }

  @Override
  public GSONRequest<T> setPageLimit(int page, int limit) {
    return (GSONRequest<T>) super.setPageLimit(page, limit);
  }
}
