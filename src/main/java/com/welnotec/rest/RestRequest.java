package com.welnotec.rest;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.crashlytics.android.Crashlytics;
import com.welnotec.main.MyApp;
import com.welnotec.main.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Base class for all HTTP requests to the API
 *
 * @param <T> - parsed JSON
 */
public abstract class RestRequest<T> extends Request {

    private HashMap<String, String> postParams = new HashMap<String, String>();
    private RestAuthorizeType restAuthorizeType = RestAuthorizeType.NONE;
    private TokenExpiredListener tokenExpiredListener = null;
    private Locale acceptLanguage = null;
    private URLBuilder urlBuilder;
    /**
     * The listener is also the Volley tag, so requests can be cancelled by listener.
     */
    private final RestListener listener;

    public RestRequest(int method, String url, final RestListener listener) {
        // Volley's own url and error listener are unused: getUrl() reads urlBuilder, and
        // deliverError is overridden.
        super(method, null, null);
        urlBuilder = new URLBuilder(url);

        this.listener = listener;

        setTag(listener);

        //7.5s timeout, 3 retries, no retry on auth failure
        setRetryPolicy(new DefaultRetryPolicy(15 * 5 * 100, 3, 1f) {
            @Override
            public void retry(VolleyError error) throws VolleyError {
                // Auth failures reach deliverError after one attempt, so the expired-token logic
                // runs instead of blind retries.
                if (error instanceof AuthFailureError) {
                    //disable token error retry
                    throw error;
                }
                super.retry(error);
            }
        });
    }

    /**
     * if listener implements
     * {@link com.welnotec.rest.CancellableRestListener}
     * as listener, will take properties from there
     */
    @Override
    public boolean isCanceled() {
        // A request counts as canceled if either Volley or a cancellable listener says so.
        if (listener instanceof CancellableRestListener) {
            return ((CancellableRestListener) listener).isCanceled() || super.isCanceled();
        } else {
            return super.isCanceled();
        }
    }

    /**
     * 1. extract JSON from volley NetworkResponse<br/>
     * 2. parse JSON into T structure<br/>
     *
     * @throws Exception in case if problem to parse happened {@link #parseJSON(String)}
     */
    private T parseResult(byte[] bytes, Map<String, String> headers) throws Exception {
        // -- detect encoding and convert bytes into it
        String charset = HttpHeaderParser.parseCharset(headers);
        // If the headers name no charset, Volley's default charset is used.
        String json = new String(bytes, charset);

        return parseJSON(json);
    }

    /**
     * <p/>
     * Will receive NetworkResponse, extract JSON from that response, parse JSON into generic type <T>. And deliver parsed
     * response with deliverResponse(<T> data)
     */
    @Override
    protected final Response parseNetworkResponse(NetworkResponse response) {
        Response result;
        try {
            //if status is 4xx or 5xx its error
            if (response.statusCode >= 400) {
                result = Response.error(new VolleyError(response));
            } else {
                result = Response.success(parseResult(extractBody(response), response.headers), HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (IOException e) {
            //can be problem unzip
            result = Response.error(new ParseError(response));
        } catch (Exception e) {
            //invalid json
            result = Response.error(new ParseError(response));
        }

        return result;
    }

    private static byte[] extractBody(NetworkResponse response) throws IOException {
        // Only an exact "gzip" value under the exact key "Content-Encoding" triggers
        // decompression. Any other body is used as is.
        return response.headers.containsKey("Content-Encoding") && "gzip".equals(response.headers.get("Content-Encoding")) ? ungzip(response.data) : response.data;
    }

    private static byte[] ungzip(byte[] gziped) throws IOException {
        GZIPInputStream is = new GZIPInputStream(new ByteArrayInputStream(gziped));

        byte[] buffer = new byte[1024];
        int size;
        ByteArrayOutputStream blowup = new ByteArrayOutputStream();

        while ((size = is.read(buffer)) > -1) {
            blowup.write(buffer, 0, size);
        }
        return blowup.toByteArray();
    }

    /**
     * deliver parsed response to RestListener when error not happened.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected final void deliverResponse(Object response) {
        if (listener != null) {
            listener.onSuccess((T) response);
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();

        // Compression is requested only outside DEBUG builds. extractBody handles both cases.
        if (!MyApp.DEBUG) {
            headers.put("Accept-Encoding", "gzip");
        }

        if (acceptLanguage != null) {
            // The header carries the locale's country code, not its language. For example,
            // Locale("lt", "LT") sends "LT".
            headers.put("Accept-Language", acceptLanguage.getCountry());
        }

        return headers;
    }

    /**
     * Subclasses override this to parse error bodies into a RestError subtype.
     */
    protected Class<? extends RestError> getDefaultRestErrorClass() {
        return RestError.class;
    }

    /**
     * parse error into object and send it to listener. If cannot parse deliver default RestError.getOopsError and send log to Crashlytics
     */
    @Override
    public void deliverError(VolleyError volleyError) {
        RestError restError;
        // Connection failures and timeouts only reach onNoInternet. No RestError is built and the
        // token check is skipped.
        if (volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError) {
            if (listener != null) {
                listener.onNoInternet();
            }
        } else {
            if (volleyError instanceof ParseError) {  //response could not be parsed
                Crashlytics.logException(volleyError);
                restError = RestError.getOopsError();

            } else if (volleyError.getCause() instanceof RestError) {
                //if error has been parsed and thrown not use it, just proceed it
                restError = (RestError) volleyError.getCause();

            } else if (volleyError.networkResponse == null) { //no response from server
                Crashlytics.logException(volleyError);
                restError = RestError.getOopsError();

            } else {
                //try to convert error JSON into RestError object extension
                String errorJson = "[null]";
                try {
                    byte[] body = extractBody(volleyError.networkResponse);

                    errorJson = new String(body, HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));

                    // Gson returns null for an empty body, which is treated as non-JSON below.
                    restError = new Gson().fromJson(errorJson, getDefaultRestErrorClass());
                    if (restError == null) {
                        throw new JsonSyntaxException(String.format("Invalid json String: \"%s\" from request: %s", errorJson, getUrl()));
                    }
                    // The HTTP status replaces any code given in the body.
                    restError.code = volleyError.networkResponse.statusCode;

                } catch (IOException e) {
                    restError = RestError.getOopsError();
                    Crashlytics.logException(e);

                } catch (JsonSyntaxException e) {
                    //if cannot parse return such error type
                    restError = RestError.getOopsError();
                    // The logged body is capped at 150 characters.
                    String error = errorJson.length() <= 150 ? errorJson : errorJson.substring(0, 150);
                    Crashlytics.logException(new RuntimeException("Error is not in JSON format: " + error, e));
                }
            }

            //url to string may contains token, will be displayed in Crashlytics, replace it to 'xxx'
            restError.url = getUrl().replaceAll("access_token=[a-zA-Z0-9]+", "access_token=xxx");

            // Only a 401 with "expired_token" or "invalid_token" on a request that has an
            // expired-token listener goes to RestQueue. The request's own listener is then not
            // called here.
            if (restError.code == HttpURLConnection.HTTP_UNAUTHORIZED
                && (restError.error.equalsIgnoreCase("expired_token") || restError.error.equalsIgnoreCase("invalid_token"))
                && tokenExpiredListener != null) {

                tokenExpiredListener.onTokenExpired(this, restError);
            } else if (listener != null) {
                listener.onError(restError);
            }
        }
    }

    @Override
    public String getUrl() {
        return urlBuilder.toString();
    }

    /**
     * Adding the same name again replaces the earlier value.
     */
    public RestRequest<T> addGetParam(String name, Object value) {
        urlBuilder.addGetParam(name, value);
        return this;
    }

    /**
     * Add custom piece into URL path
     * eg. addUrlPiece("flat").addUrlPiece(3).addUrlPiece("floor")
     * will get --&gt;  url/flat/3/floor
     */
    public RestRequest<T> addUrlPiece(Object pieceOfUrl) {
        urlBuilder.addUrlPiece(pieceOfUrl);
        return this;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return postParams;
    }

    public RestRequest<T> addPost(String param, Object value) {
        //value is converted to a string
        postParams.put(param, Utils.parseString(value));
        return this;
    }

    public RestRequest<T> setUrlBuilder(URLBuilder urlBuilder) {
        this.urlBuilder = urlBuilder;
        return this;
    }

    /**
     * parse network response
     */
    protected abstract T parseJSON(String json) throws Exception;

    public RestAuthorizeType getRestAuthorizeType() {
        return restAuthorizeType;
    }

    public RestRequest<T> setRestAuthorizeType(RestAuthorizeType restAuthorizeType) {
        assert restAuthorizeType != null;
        this.restAuthorizeType = restAuthorizeType;
        return this;
    }

    public RestRequest<T> setPageLimit(int page, int limit) {
        addGetParam("page", page);
        addGetParam("limit", limit);
        return this;
    }

    RestListener getListener() {
        return listener;
    }

    /**
     * Package-private. Only RestQueue sets this, when it sends a tokened request with auto fix.
     */
    void setTokenExpiredListener(TokenExpiredListener tokenExpiredListener) {
        this.tokenExpiredListener = tokenExpiredListener;
    }

    public Locale getAcceptLanguage() {
        return acceptLanguage;
    }

    public void setAcceptLanguage(Locale acceptLanguage) {
        this.acceptLanguage = acceptLanguage;
    }
}
