package digital.layers.Portal.WebArchive;

import android.net.Uri;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A web archive property list (binary or XML): a dictionary with WebMainResource and
 * WebSubresources, each resource a dictionary with WebResourceURL, WebResourceMIMEType,
 * WebResourceTextEncodingName (optional) and WebResourceData.
 */
public class WebArchive {
    private static final String TAG = "WebArchive";

    private InputStream stream;
    private Boolean valid;
    private WebResource mainResource;
    private final Map<String, WebResource> resources = new HashMap<>();

    public WebArchive(InputStream stream) {
        this.stream = stream;
    }

    /**
     * Reads and parses the stream on the first call; later calls answer from that result.
     */
    public synchronized boolean load() {
        if (valid != null) return valid;

        try (InputStream input = stream) {
            NSDictionary root = (NSDictionary) PropertyListParser.parse(input);
            mainResource = toResource(root.objectForKey("WebMainResource"));
            resources.put(mainResource.URL, mainResource);

            NSObject subresources = root.objectForKey("WebSubresources");
            if (subresources != null) {
                for (NSObject item : ((NSArray) subresources).getArray()) {
                    WebResource resource = toResource(item);
                    resources.put(resource.URL, resource);
                }
            }
            valid = true;
        } catch (Exception e) {
            Log.w(TAG, "invalid web archive", e);
            mainResource = null;
            resources.clear();
            valid = false;
        }
        stream = null;
        return valid;
    }

    private static WebResource toResource(NSObject object) {
        NSDictionary dict = (NSDictionary) object;
        NSObject encoding = dict.objectForKey("WebResourceTextEncodingName");
        return new WebResource(
                ((NSString) dict.objectForKey("WebResourceURL")).getContent(),
                ((NSString) dict.objectForKey("WebResourceMIMEType")).getContent(),
                encoding == null ? null : ((NSString) encoding).getContent(),
                ((NSData) dict.objectForKey("WebResourceData")).bytes());
    }

    public WebResource getMainWebResource() {
        return mainResource;
    }

    public Uri getUri() {
        return Uri.parse(mainResource.URL);
    }

    public WebResource getResource(Uri uri) {
        return resources.get(uri.toString());
    }
}
