/*
 * Request for calls whose body is not used. RestRequest still decodes the body, but parseJSON
 * discards it and returns a new Object, which is what onSuccess receives. Error bodies are parsed
 * as usual. The overrides narrow builder return types to VoidRequest for chaining, and
 * setPageLimit adds page and limit query parameters.
 */
package com.welnotec.rest;

public class VoidRequest extends RestRequest {

    public VoidRequest(int method, String url, RestListener listener) {
        super(method, url, listener);
    }

    @Override
    protected Object parseJSON(String json) throws Exception {
        return new Object();
    }

    @Override
    public VoidRequest addGetParam(String name, Object value) {
        super.addGetParam(name, value);
        return this;
    }

    @Override
    public VoidRequest addUrlPiece(Object pieceOfUrl) {
        super.addUrlPiece(pieceOfUrl);
        return this;
    }

    @Override
    public VoidRequest addPost(String param, Object value) {
        super.addPost(param, value);
        return this;
    }

    @Override
    public VoidRequest setUrlBuilder(URLBuilder urlBuilder) {
        super.setUrlBuilder(urlBuilder);
        return this;
    }

    @Override
    public VoidRequest setRestAuthorizeType(RestAuthorizeType restAuthorizeType) {
        super.setRestAuthorizeType(restAuthorizeType);
        return this;
    }

    @Override
    public VoidRequest setPageLimit(int page, int limit) {
        addGetParam("page", page);
        addGetParam("limit", limit);
        return this;
    }
}
