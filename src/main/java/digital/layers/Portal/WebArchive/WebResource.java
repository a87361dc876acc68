package digital.layers.Portal.WebArchive;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;

/**
 * One resource of a web archive: its URL, MIME type, text encoding (may be null) and bytes.
 */
public class WebResource {
    public final String URL;
    public final String mimeType;
    public final String textEncoding;
    public final byte[] data;

    public WebResource(String url, String mimeType, String textEncoding, byte[] data) {
        this.URL = url;
        this.mimeType = mimeType;
        this.textEncoding = textEncoding;
        this.data = data;
    }

    public WebResourceResponse buildResponse() {
        return new WebResourceResponse(mimeType, textEncoding, new ByteArrayInputStream(data));
    }
}
