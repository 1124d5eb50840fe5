/*
 * Starts EmbeddedWebViewActivity with the trimmed url and the optional title, and rejects a
 * missing or blank url.
 */
package com.pridatra.doctor;

import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** 在应用内网页中打开页面给的 url，title 可选（缺省时显示网页标题）。 */
@CapacitorPlugin(name = "EmbeddedWebView")
public class EmbeddedWebViewPlugin extends Plugin {

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.trim().isEmpty()) {
            call.reject("缺少 url");
            return;
        }
        Intent intent = new Intent(getContext(), EmbeddedWebViewActivity.class);
        intent.putExtra("url", url.trim());
        intent.putExtra("title", call.getString("title"));
        getActivity().startActivity(intent);
        // The call resolves as soon as the activity is started, and nothing about the page load
        // comes back.
        call.resolve();
    }
}
