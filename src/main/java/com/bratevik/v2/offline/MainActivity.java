/*
 * Starts the local asset server on a fixed loopback port under a RequestPolicy, then shows a
 * JavaScript-enabled WebView pointed at the shell page that the policy names. The WebView's
 * file-chooser requests go to ImportDocuments. Picker results reach it through onActivityResult,
 * and onDestroy tears it down. If the server cannot start, the activity finishes before any
 * WebView or ImportDocuments exists, so imports stays null and both later callbacks check for
 * that.
 */
package com.bratevik.v2.offline;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.IOException;

/** 启动本机页面服务，并在 WebView 中打开 Shell 页面。 */
public final class MainActivity extends Activity {
    private static final int SHELL_PORT = 47183;

    private ImportDocuments imports;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One policy object is shared by the server and ImportDocuments, so both see the same port
        // and shell authority.
        RequestPolicy policy = new RequestPolicy(SHELL_PORT);
        try {
            LocalAssetServer.start(getAssets(), policy);
        } catch (IOException failure) {
            Log.e("PodoV2", "本机页面服务无法启动", failure);
            finish();
            // finish() does not end onCreate, so without this return the WebView would still be
            // built and loaded.
            return;
        }
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        imports = new ImportDocuments(this, web, policy);
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                imports.choose(callback, params);
                // Returning true tells the WebView that the callback is now held by imports and
                // will be answered from there.
                return true;
            }
        });
        setContentView(web);
        web.loadUrl("http://" + policy.shellAuthority + "/");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (imports != null) imports.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (imports != null) imports.destroy();
        super.onDestroy();
    }
}
