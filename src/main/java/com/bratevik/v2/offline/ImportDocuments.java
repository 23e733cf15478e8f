/*
 * Backs the WebView file chooser: ordinary requests open the system document picker, while the two
 * marker accept types start a quick import from a saved folder or a new folder choice. Only one
 * request is active at a time: pendingFiles holds the WebView callback, picker records which
 * request code is awaited, and selection is a counter that lets late JavaScript probe results and
 * background scans recognise that they are stale. choose starts a request, onActivityResult or the
 * scan executor produce URIs, and every path ends in finish, which answers the callback at most
 * once and may post a status event to the page. destroy releases the callback and stops scanning.
 */
package com.bratevik.v2.offline;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.provider.DocumentsContract;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** V2 仅扫描用户授权目录里的播放包入口，绝不递归读取文件正文。 */
final class ImportDocuments {
    /**
     * Marker accept types: only a one-element accept list equal to one of these selects a folder
     * flow instead of the generic document picker.
     */
    private static final String QUICK_IMPORT = "application/x-podo-quick-import";
    private static final String CHOOSE_FOLDER = "application/x-podo-choose-import-folder";
    private static final String DIRECTORY_KEY = "directory";
    /**
     * Request codes passed to startActivityForResult and kept in picker, where 0 means no picker
     * is open.
     */
    private static final int OPEN_DOCUMENTS = 101;
    private static final int CHOOSE_DIRECTORY = 102;
    /**
     * Upper bound on returned URIs; the 129th distinct URI rejects the whole import with status
     * "limit" instead of truncating it.
     */
    private static final int MAX_IMPORT_FILES = 128;

    private final Activity activity;
    private final WebView web;
    private final RequestPolicy policy;
    private final ContentResolver resolver;
    private final SharedPreferences preferences;
    /**
     * A single thread, so folder scans run one at a time off the UI thread.
     */
    private final ExecutorService scanner = Executors.newSingleThreadExecutor();

    private ValueCallback<Uri[]> pendingFiles;
    private CancellationSignal activeScan;
    /**
     * Request code of the picker currently open, or 0; onActivityResult ignores results for any
     * other code.
     */
    private int picker;
    /**
     * Incremented by every choose; async callbacks compare the value they captured with it to drop
     * results from a replaced request.
     */
    private int selection;
    private boolean destroyed;

    ImportDocuments(Activity activity, WebView web, RequestPolicy policy) {
        this.activity = activity;
        this.web = web;
        this.policy = policy;
        resolver = activity.getContentResolver();
        preferences = activity.getSharedPreferences(
                "podo-native-import", Activity.MODE_PRIVATE);
    }

    /**
     * Answers null at once while a picker is open or after destroy, so only one system picker is
     * outstanding.
     */
    void choose(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        if (picker != 0 || destroyed) {
            callback.onReceiveValue(null);
            return;
        }
        cancelScan();
        // Releases any earlier callback with null and no status event, so the WebView is never
        // left waiting on two requests.
        finish(null, null);
        pendingFiles = callback;
        int currentSelection = ++selection;
        String[] accepted = params.getAcceptTypes();
        // With several accept types, e.g. QUICK_IMPORT plus another type, this yields "" and the
        // generic picker is shown.
        String accept = accepted != null && accepted.length == 1 ? accepted[0] : "";
        if (!QUICK_IMPORT.equals(accept) && !CHOOSE_FOLDER.equals(accept)) {
            show(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("*/*")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                                    params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE),
                    OPEN_DOCUMENTS);
            return;
        }
        // 隐藏入口虽由页面触发，仍先到原生侧确认当前确实位于 Shell 屏幕。
        if (!policy.isAndroidShell(web.getUrl())) {
            finish(null, null);
            return;
        }
        // The script yields true only when a game-view element exists and is hidden;
        // evaluateJavascript delivers the result as JSON text, hence the string comparison.
        web.evaluateJavascript("(function(){var g=document.getElementById('game-view');"
                + "return !!g&&g.hidden})()", hidden -> {
            // The result arrives later, and by then the request may have been replaced, finished
            // or destroyed.
            if (destroyed || selection != currentSelection || pendingFiles == null) return;
            if (!"true".equals(hidden) || !policy.isAndroidShell(web.getUrl())) {
                finish(null, null);
                return;
            }
            if (CHOOSE_FOLDER.equals(accept)) chooseDirectory();
            else trySavedDirectory(currentSelection);
        });
    }

    /**
     * Quick-import path: scans the stored folder if its persisted read grant still exists,
     * otherwise asks for a folder.
     */
    private void trySavedDirectory(int currentSelection) {
        Uri directory = savedDirectory();
        // “可用”目录只以系统返回并校验的持久权限为准，不能用库中是否
        // 存在 URI 作为唯一依据。
        if (directory == null || !hasReadGrant(directory)) {
            // Forgets a stored folder whose grant is gone so it is not tried again.
            if (directory != null) preferences.edit().remove(DIRECTORY_KEY).apply();
            chooseDirectory();
            return;
        }
        // allowIntent true lets a later loss of access fall back to the folder picker instead of
        // failing.
        scan(directory, currentSelection, true);
    }

    /**
     * Requests a persistable read grant covering the whole tree; receiveDirectory takes it.
     */
    private void chooseDirectory() {
        show(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION),
                CHOOSE_DIRECTORY);
    }

    private void show(Intent intent, int requestCode) {
        // Set before launching so the result can be matched, and reset to 0 if the launch throws.
        picker = requestCode;
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            picker = 0;
            finish(null, "error");
        }
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // picker is cleared before handling, so a following choose is accepted again.
        if (requestCode != picker || pendingFiles == null || destroyed) return;
        picker = 0;
        if (resultCode != Activity.RESULT_OK || data == null) {
            finish(null, "cancelled");
            return;
        }
        if (requestCode == OPEN_DOCUMENTS) {
            receiveDocuments(data);
        } else if (requestCode == CHOOSE_DIRECTORY) {
            receiveDirectory(data);
        }
    }

    /**
     * Multi-selection arrives as ClipData, a single pick as getData; non-content URIs are dropped
     * silently and duplicates do not count toward the limit. No usable URI ends with status
     * "empty".
     */
    private void receiveDocuments(Intent data) {
        // 保持顺序并去重，超过上限即整体拒绝。
        Set<Uri> uris = new LinkedHashSet<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (isContent(uri)) uris.add(uri);
                if (uris.size() > MAX_IMPORT_FILES) {
                    finish(null, "limit");
                    return;
                }
            }
        } else if (isContent(data.getData())) {
            uris.add(data.getData());
        }
        finishDocuments(uris);
    }

    /**
     * Requires a tree URI that came with a read grant, takes the grant persistently, stores the
     * folder, then scans it.
     */
    private void receiveDirectory(Intent data) {
        Uri directory = data.getData();
        if (!isTree(directory) || (data.getFlags()
                & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) {
            finish(null, "error");
            return;
        }
        try {
            resolver.takePersistableUriPermission(
                    directory, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException | IllegalArgumentException error) {
            finish(null, "error");
            return;
        }
        Uri older = savedDirectory();
        preferences.edit().putString(DIRECTORY_KEY, directory.toString()).apply();
        // 替换目录只出现在权限已保存后，且即使释放旧权限失败也不阻断选择。
        if (older != null && !older.equals(directory)) {
            try { resolver.releasePersistableUriPermission(
                    older, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException | IllegalArgumentException ignored) {}
        }
        // Uses the current selection: choose refused new requests while the picker was open.
        // allowIntent false because the user has just picked this folder.
        scan(directory, selection, false);
    }

    /**
     * Lists only the direct children of the tree root and keeps non-directory entries whose name
     * ends in .podo in any case, e.g. "Level.PODO". The signal lets cancelScan abort the query or
     * the loop.
     */
    private void scan(Uri directory, int currentSelection, boolean allowIntent) {
        CancellationSignal signal = new CancellationSignal();
        activeScan = signal;
        scanner.execute(() -> {
            Set<Uri> uris = new LinkedHashSet<>();
            String status = null;
            boolean lostAccess = false;
            try {
                String root = DocumentsContract.getTreeDocumentId(directory);
                Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(
                        directory, root);
                String[] columns = {
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE
                };
                try (Cursor cursor = resolver.query(
                        children, columns, null, null, null, signal)) {
                    if (cursor == null) {
                        status = "error";
                    } else {
                        int idColumn = cursor.getColumnIndexOrThrow(
                                DocumentsContract.Document.COLUMN_DOCUMENT_ID);
                        int nameColumn = cursor.getColumnIndexOrThrow(
                                DocumentsContract.Document.COLUMN_DISPLAY_NAME);
                        int typeColumn = cursor.getColumnIndexOrThrow(
                                DocumentsContract.Document.COLUMN_MIME_TYPE);
                        while (cursor.moveToNext()) {
                            // Cancellation throws here and the task returns without touching the
                            // callback, which now belongs to the newer request.
                            signal.throwIfCanceled();
                            String name = cursor.getString(nameColumn);
                            String id = cursor.getString(idColumn);
                            String type = cursor.getString(typeColumn);
                            // 只识别当前层级中的既有播放包，不递归遍历整个
                            // 用户选择的目录树。
                            if (name == null || id == null
                                    || DocumentsContract.Document.MIME_TYPE_DIR
                                            .equals(type)
                                    || !name.toLowerCase(Locale.ROOT).endsWith(".podo")) continue;
                            uris.add(DocumentsContract.buildDocumentUriUsingTree(
                                    directory, id));
                            // Same limit rule as receiveDocuments: 129 matches stop the scan with
                            // "limit".
                            if (uris.size() > MAX_IMPORT_FILES) {
                                status = "limit";
                                break;
                            }
                        }
                    }
                }
            } catch (OperationCanceledException cancelled) {
                return;
            } catch (SecurityException lost) {
                lostAccess = true;
            } catch (RuntimeException failed) {
                status = "error";
            }
            String finalStatus = status;
            boolean finalLostAccess = lostAccess;
            // Results are applied on the UI thread, where all request state is otherwise read and
            // written.
            activity.runOnUiThread(() -> {
                if (destroyed || currentSelection != selection
                        || pendingFiles == null) return;
                activeScan = null;
                // Quick import asks for a new folder; a just-chosen folder that fails reports
                // "error".
                if (finalLostAccess) {
                    preferences.edit().remove(DIRECTORY_KEY).apply();
                    if (allowIntent) chooseDirectory();
                    else finish(null, "error");
                } else if (finalStatus != null) {
                    finish(null, finalStatus);
                } else {
                    finishDocuments(uris);
                }
            });
        });
    }

    /**
     * Returns null when nothing is stored or the stored text is not a content tree URI.
     */
    private Uri savedDirectory() {
        String value = preferences.getString(DIRECTORY_KEY, null);
        Uri directory = value == null ? null : Uri.parse(value);
        return isTree(directory) ? directory : null;
    }

    /**
     * Matches only a persisted read grant whose URI equals the stored one exactly.
     */
    private boolean hasReadGrant(Uri directory) {
        for (UriPermission grant : resolver.getPersistedUriPermissions()) {
            if (grant.isReadPermission() && directory.equals(grant.getUri())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isContent(Uri uri) {
        return uri != null && "content".equals(uri.getScheme())
                && uri.getAuthority() != null;
    }

    private static boolean isTree(Uri uri) {
        return isContent(uri) && DocumentsContract.isTreeUri(uri);
    }

    /**
     * An empty set becomes status "empty" and a null answer to the callback.
     */
    private void finishDocuments(Set<Uri> uris) {
        if (uris.isEmpty()) finish(null, "empty");
        else finish(uris.toArray(new Uri[0]), null);
    }

    /**
     * Clears pendingFiles before calling back so a nested call cannot answer twice. The status
     * event ("error", "cancelled", "limit", "empty") is sent only when a status exists, not
     * destroyed, and the page is still the shell.
     */
    private void finish(Uri[] uris, String importStatus) {
        ValueCallback<Uri[]> callback = pendingFiles;
        if (callback == null) return;
        pendingFiles = null;
        callback.onReceiveValue(uris);
        if (importStatus != null && !destroyed
                && policy.isAndroidShell(web.getUrl())) {
            web.evaluateJavascript("window.dispatchEvent(new CustomEvent("
                    + "'podo-native-import-status',{detail:'" + importStatus
                    + "'}))", null);
        }
    }

    private void cancelScan() {
        if (activeScan == null) return;
        activeScan.cancel();
        activeScan = null;
    }

    /**
     * Sets destroyed first so queued UI callbacks bail out, stops the scan and its thread, then
     * releases the callback with null.
     */
    void destroy() {
        destroyed = true;
        cancelScan();
        scanner.shutdownNow();
        finish(null, null);
    }
}
