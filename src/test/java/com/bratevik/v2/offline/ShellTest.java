/*
 * Launches MainActivity, takes the shell URL its WebView loaded, and talks to the local server
 * over raw sockets to check the exact response text. send writes a request head and reads to end
 * of stream, so each check uses one connection and one request. get adds the Host header that
 * matches the shell authority. The last test checks RequestPolicy directly against the same port.
 */
package com.bratevik.v2.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import storage.FolderDocumentsProvider;

/** The start, the shell page and the server's rules, through MainActivity as Robolectric launches it. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private WebView web;
    private URI shell;

    @Before
    public void launch() {
        // Uses the same provider registration as ImportTest, under the shared STORAGE authority.
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, ImportTest.STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The port is read from the URL the WebView actually loaded.
        shell = URI.create(web.getUrl());
    }

    /** Also the README's start: -Dserve.seconds=N keeps the server up for a browser. */
    @Test
    public void startServesTheShellPage() throws Exception {
        assertEquals("http://127.0.0.1:" + shell.getPort() + "/", web.getUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        String page = get("/");
        assertTrue(page.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(page.contains("\r\nContent-Type: text/html; charset=utf-8\r\n"));
        assertTrue(page.contains(
                "\r\nContent-Security-Policy: " + RequestPolicy.documentPolicy() + "\r\n"));
        // Sleeps zero seconds unless serve.seconds is set.
        Thread.sleep(1000L * Integer.getInteger("serve.seconds", 0));
    }

    @Test
    public void pageOffersTheImportEntries() throws Exception {
        String page = get("/");
        assertTrue(page.contains("accept=\"application/x-podo-quick-import\""));
        assertTrue(page.contains("accept=\"application/x-podo-choose-import-folder\""));
        assertTrue(page.contains("<div id=\"game-view\" hidden>"));
        assertTrue(page.contains("<script src=\"app.js\""));
        String script = get("/app.js");
        assertTrue(script.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(script.contains("\r\nContent-Type: text/javascript; charset=utf-8\r\n"));
        // The Content-Security-Policy header is sent with the HTML page but not with scripts.
        assertFalse(script.contains("Content-Security-Policy"));
        assertTrue(script.contains("'podo-native-import-status'"));
    }

    @Test
    public void serverAnswersByItsRules() throws Exception {
        String host = "Host: " + shell.getAuthority() + "\r\n";
        assertTrue(get("/missing.js").startsWith("HTTP/1.1 404 "));
        // The Host names another port, so the request is rejected.
        assertTrue(send("GET / HTTP/1.1\r\nHost: 127.0.0.1:1\r\n\r\n").startsWith("HTTP/1.1 400 "));
        // Two Host headers are rejected even when both match.
        assertTrue(send("GET / HTTP/1.1\r\n" + host + host + "\r\n").startsWith("HTTP/1.1 400 "));
        // Only HTTP/1.1 is accepted.
        assertTrue(send("GET / HTTP/1.0\r\n" + host + "\r\n").startsWith("HTTP/1.1 400 "));
        // A header line without a colon is malformed.
        assertTrue(send("GET / HTTP/1.1\r\n" + host + "broken\r\n\r\n").startsWith("HTTP/1.1 400 "));
        // A ".." segment makes assetPath return null, which the server answers with 400.
        assertTrue(get("/../client/index.html").startsWith("HTTP/1.1 400 "));
        assertTrue(send("POST / HTTP/1.1\r\n" + host + "\r\n").startsWith("HTTP/1.1 405 "));
        // HEAD sends the same headers as GET and ends at the blank line, with no body.
        String head = send("HEAD / HTTP/1.1\r\n" + host + "\r\n");
        assertTrue(head.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(head.endsWith("\r\n\r\n"));
        assertTrue(head.contains("\r\nContent-Type: text/html; charset=utf-8\r\n"));
        // The query string is ignored when the file is looked up.
        assertEquals(get("/app.js"), get("/app.js?v=3"));
    }

    @Test
    public void policyMapsPathsAndRecognisesTheShell() {
        RequestPolicy policy = new RequestPolicy(shell.getPort());
        assertEquals("index.html", policy.assetPath("/"));
        assertEquals("a/b.js", policy.assetPath("/a/b.js"));
        // Empty, relative, parent-segment, empty-segment, trailing-slash and backslash targets all
        // map to null.
        for (String target : new String[] {"", "a.js", "/../x", "/a/../../x", "/a//b", "/a/", "/a\\b"}) {
            assertNull(target, policy.assetPath(target));
        }
        assertTrue(policy.isAndroidShell(web.getUrl()));
        assertFalse(policy.isAndroidShell(null));
        // A different port, the localhost name, or a path other than "/" each fails the shell
        // check.
        assertFalse(policy.isAndroidShell("http://127.0.0.1:1/"));
        assertFalse(policy.isAndroidShell("http://localhost:" + shell.getPort() + "/"));
        assertFalse(policy.isAndroidShell(web.getUrl() + "other.html"));
    }

    private String get(String target) throws Exception {
        return send("GET " + target + " HTTP/1.1\r\nHost: " + shell.getAuthority() + "\r\n\r\n");
    }

    private String send(String head) throws Exception {
        // A fresh connection per request, read until the server closes it.
        try (Socket socket = new Socket("127.0.0.1", shell.getPort())) {
            OutputStream output = socket.getOutputStream();
            output.write(head.getBytes(StandardCharsets.US_ASCII));
            output.flush();
            InputStream input = socket.getInputStream();
            // The request is sent as ASCII and the reply is decoded as UTF-8.
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
