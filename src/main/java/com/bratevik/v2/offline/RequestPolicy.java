package com.bratevik.v2.offline;

import android.net.Uri;

/** Shell 页面的地址与请求规则：只接受本机端口上的 client/ 资源。 */
final class RequestPolicy {
    final int shellPort;
    /** The only Host header the server accepts, as the WebView sends it for the shell page. */
    final String shellAuthority;

    RequestPolicy(int shellPort) {
        this.shellPort = shellPort;
        shellAuthority = "127.0.0.1:" + shellPort;
    }

    /**
     * Maps a request path, query already cut, to a path under client/: "/" gives "index.html" and
     * "/a/b.js" gives "a/b.js". Anything but a plain absolute path, e.g. with ".." or empty
     * segments or a backslash, gives null.
     */
    String assetPath(String target) {
        if (target.equals("/")) return "index.html";
        if (!target.startsWith("/") || target.indexOf('\\') >= 0) return null;
        String path = target.substring(1);
        for (String segment : path.split("/", -1)) {
            if (segment.isEmpty() || segment.equals("..")) return null;
        }
        return path;
    }

    /** The page may load its own scripts, styles, images and media, and nothing from elsewhere. */
    static String documentPolicy() {
        return "default-src 'none'; script-src 'self'; style-src 'self'; img-src 'self'; "
                + "media-src 'self'";
    }

    /** True only while the WebView shows the shell page served on shellAuthority. */
    boolean isAndroidShell(String url) {
        if (url == null) return false;
        Uri page = Uri.parse(url);
        return "http".equals(page.getScheme()) && shellAuthority.equals(page.getAuthority())
                && "/".equals(page.getPath());
    }
}
