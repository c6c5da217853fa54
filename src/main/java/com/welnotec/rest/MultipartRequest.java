/*
 * Base for POST requests whose body comes from a prebuilt HttpEntity. The content type, including
 * any boundary parameter, and the body bytes are both read from that one entity, so they describe
 * the same payload. Subclasses supply only parseJSON.
 */
package com.welnotec.rest;

import ch.boye.httpclientandroidlib.HttpEntity;

import com.android.volley.AuthFailureError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class MultipartRequest<T> extends RestRequest<T>{

  private final HttpEntity entity;

  public MultipartRequest(String url, HttpEntity entity, RestListener<T> listener) {
    // The method is fixed to POST, and the url argument is passed on as the request path.
    super(Method.POST, url, listener);
    this.entity = entity;
  }

  @Override
  public String getBodyContentType() {
    // A null content type from the entity makes this throw NullPointerException.
    return entity.getContentType().getValue();
  }

  @Override
  public byte[] getBody() throws AuthFailureError {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      // Write failures are rethrown unchecked because getBody declares only AuthFailureError.
      entity.writeTo(bos);
    } catch (IOException e) {
      throw new RuntimeException("Failed to create multipart content", e);
    }
    try{
      return bos.toByteArray();
    }catch (OutOfMemoryError e){
      throw new RuntimeException("Failed to convert multipart entity", e);
    }
  }

  @Override
  public MultipartRequest<T> addGetParam(String key, Object value) {
    return (MultipartRequest<T>) super.addGetParam(key, value);
  }

  @Override
  public MultipartRequest<T> addUrlPiece(Object obj) {
    return (MultipartRequest<T>) super.addUrlPiece(obj);
  }

  @Override
  public MultipartRequest<T> addPost(String key, Object value) {
    return (MultipartRequest<T>) super.addPost(key, value);
  }

  @Override
  public MultipartRequest<T> setUrlBuilder(URLBuilder urlBuilder) {
    return (MultipartRequest<T>) super.setUrlBuilder(urlBuilder);
  }

  @Override
  public MultipartRequest<T> setRestAuthorizeType(RestAuthorizeType restAuthorizeType) {
    return (MultipartRequest<T>) super.setRestAuthorizeType(restAuthorizeType);
  }

  @Override
  public MultipartRequest<T> setPageLimit(int page, int limit) {
    return (MultipartRequest<T>) super.setPageLimit(page, limit);
  }
}
