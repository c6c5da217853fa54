// Stand-in for httpclientandroidlib's ch.boye.httpclientandroidlib.entity.ContentType (a repackaged
// Apache httpclient, not served by Maven): wraps httpcore's org.apache.http.entity.ContentType.
package ch.boye.httpclientandroidlib.entity;

public final class ContentType {
    private final org.apache.http.entity.ContentType delegate;

    private ContentType(org.apache.http.entity.ContentType delegate) {
        this.delegate = delegate;
    }

    /**
     * Only create(mimeType) is offered; the library also has getMimeType, getCharset and
     * constants.
     */
    public static ContentType create(String mimeType) {
        return new ContentType(org.apache.http.entity.ContentType.create(mimeType));
    }

    /** The httpcore content type this one stands for. */
    public org.apache.http.entity.ContentType unwrap() {
        return delegate;
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
