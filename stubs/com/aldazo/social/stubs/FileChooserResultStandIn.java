package com.aldazo.social.stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView engine's part of WebChromeClient.FileChooserParams.parseResult, which
 * Robolectric, having no WebView engine, cannot answer: a picker's result becomes the picked URIs
 * (from its clip data, else its data), or null when it was cancelled or picked nothing.
 * Tests register it as a Robolectric shadow.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class FileChooserResultStandIn {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        ClipData clip = data.getClipData();
        if (clip != null) {
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int index = 0; index < uris.length; index++) {
                uris[index] = clip.getItemAt(index).getUri();
            }
            return uris;
        }
        return data.getData() == null ? null : new Uri[] {data.getData()};
    }
}
