/*
 * Stand-in for the phone's WebView provider, which Robolectric doesn't have: a Robolectric shadow of
 * WebChromeClient.FileChooserParams.parseResult, the one provider call that the app makes. Like a
 * phone's, it hands on the chosen file's Uri when the chooser answered OK with one, else null.
 */
package example.host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[] {data.getData()};
    }
}
