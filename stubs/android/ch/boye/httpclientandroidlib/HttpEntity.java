// Stand-in for httpclientandroidlib's ch.boye.httpclientandroidlib.HttpEntity (a repackaged Apache
// httpclient, not served by Maven): the members the app calls, handed on to an Apache httpcore
// entity (see entity.mime.MultipartEntityBuilder).
package ch.boye.httpclientandroidlib;

import org.apache.http.Header;

import java.io.IOException;
import java.io.OutputStream;

public interface HttpEntity {
    /**
     * Returns httpcore's Header, not ch.boye.httpclientandroidlib.Header as the library does.
     */
    Header getContentType();

    void writeTo(OutputStream outstream) throws IOException;
}
