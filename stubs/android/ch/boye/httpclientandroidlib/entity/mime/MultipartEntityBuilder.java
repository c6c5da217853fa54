// Stand-in for httpclientandroidlib's ch.boye.httpclientandroidlib.entity.mime.MultipartEntityBuilder
// (a repackaged Apache httpclient, not served by Maven): hands on to httpmime 4.5's
// org.apache.http.entity.mime.MultipartEntityBuilder and wraps the entity it builds.
package ch.boye.httpclientandroidlib.entity.mime;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.entity.ContentType;

import org.apache.http.Header;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MultipartEntityBuilder {
    private final org.apache.http.entity.mime.MultipartEntityBuilder delegate =
            org.apache.http.entity.mime.MultipartEntityBuilder.create();

    private MultipartEntityBuilder() {
    }

    public static MultipartEntityBuilder create() {
        return new MultipartEntityBuilder();
    }

    public MultipartEntityBuilder addBinaryBody(String name, InputStream stream, ContentType contentType,
            String filename) {
        delegate.addBinaryBody(name, stream, contentType.unwrap(), filename);
        return this;
    }

    public MultipartEntityBuilder addTextBody(String name, String text) {
        delegate.addTextBody(name, text);
        return this;
    }

    public HttpEntity build() {
        final org.apache.http.HttpEntity entity = delegate.build();
        // The wrapper exposes only getContentType and writeTo; getContentLength, isRepeatable and
        // the rest of the built entity cannot be reached through it.
        return new HttpEntity() {
            @Override
            public Header getContentType() {
                return entity.getContentType();
            }

            @Override
            public void writeTo(OutputStream outstream) throws IOException {
                entity.writeTo(outstream);
            }
        };
    }
}
