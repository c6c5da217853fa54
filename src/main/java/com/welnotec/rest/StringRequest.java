/*
 * Request whose result is the response body decoded with the response charset, with no JSON
 * parsing. The overrides only narrow the builder methods' return type to StringRequest so chained
 * calls keep the subtype. setPageLimit adds page and limit query parameters just as the base class
 * does.
 */
package com.welnotec.rest;

public class StringRequest extends RestRequest<String> {

    public StringRequest(int method, String url, RestListener<String> listener) {
        super(method, url, listener);
    }

    @Override
    protected String parseJSON(String json) throws Exception {
        return json;
    }

    @Override
    public StringRequest addGetParam(String name, Object value) {
        super.addGetParam(name, value);
        return this;
    }

    @Override
    public StringRequest addUrlPiece(Object pieceOfUrl) {
        super.addUrlPiece(pieceOfUrl);
        return this;
    }

    @Override
    public StringRequest addPost(String param, Object value) {
        super.addPost(param, value);
        return this;
    }

    @Override
    public StringRequest setUrlBuilder(URLBuilder urlBuilder) {
        super.setUrlBuilder(urlBuilder);
        return this;
    }

    @Override
    public StringRequest setRestAuthorizeType(RestAuthorizeType restAuthorizeType) {
        super.setRestAuthorizeType(restAuthorizeType);
        return this;
    }

    @Override
    public StringRequest setPageLimit(int page, int limit) {
        addGetParam("page", page);
        addGetParam("limit", limit);
        return this;
    }
}
