/*
 * Drives MainActivity under Robolectric through its WebView's chrome client. Each test calls
 * onShowFileChooser with a hand-built FileChooserParams and an Answer callback, then plays the
 * system picker by feeding a result back through the shadow activity. Folder requests first
 * evaluate a script in the page and wait for the reply, which onLibraryScreen gives. Folder scans
 * finish off the main thread, so await idles the main looper until the answer lands. Outcomes are
 * read from the Answer's call count and URIs, and from the status text in the last evaluated
 * JavaScript, with FolderDocumentsProvider listing TemporaryFolder directories as document trees.
 */
package com.bratevik.v2.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import storage.FolderDocumentsProvider;

/** Imports and the close through MainActivity, with the pickers answered by results. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * Authority of the document provider, shared with ShellTest, from which tree URIs are built.
     */
    static final String STORAGE = "com.bratevik.v2.offline.test.storage";
    /**
     * Accept types used as markers: they select the saved-folder scan or the folder choice instead
     * of a plain document picker.
     */
    private static final String QUICK_IMPORT = "application/x-podo-quick-import";
    private static final String CHOOSE_FOLDER = "application/x-podo-choose-import-folder";

    @Rule
    public TemporaryFolder disk = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    @Before
    public void launch() {
        Robolectric.setupContentProvider(FolderDocumentsProvider.class, STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The WebView is the activity's whole content view, so it is the only child of
        // android.R.id.content.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void importDocumentsReachThePageInOrderOnceEach() {
        Answer answer = ask(".podo", true);
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri first = Uri.parse("content://picked/b.podo");
        Uri second = Uri.parse("content://picked/a.podo");
        // Four picks go in: b, a file: URI, a, and b again. The file: URI is dropped and the
        // repeat of b is dropped, which leaves {b, a} in first-seen order, delivered in a single
        // call.
        pick(Activity.RESULT_OK, picked(first, Uri.parse("file:///sdcard/c.podo"), second, first));
        assertEquals(1, answer.calls);
        assertArrayEquals(new Uri[] {first, second}, answer.uris);
    }

    @Test
    public void importDocumentsReportTheirErrors() {
        Answer open = ask(".podo", false);
        // A second request while one is open is answered with null at once, and the first stays
        // waiting.
        Answer second = ask(".podo", false);
        assertEquals(1, second.calls);
        assertNull(second.uris);
        assertEquals(0, open.calls);
        pick(Activity.RESULT_CANCELED, null);
        assertStatus(open, "cancelled");

        Answer empty = ask(".podo", true);
        // A pick holding only a file: URI leaves nothing to import, so the status is empty.
        pick(Activity.RESULT_OK, picked(Uri.parse("file:///sdcard/a.podo")));
        assertStatus(empty, "empty");

        // 129 content URIs are expected to exceed the import limit.
        Uri[] many = new Uri[129];
        for (int i = 0; i < many.length; i++) many[i] = Uri.parse("content://picked/" + i);
        Answer limit = ask(".podo", true);
        pick(Activity.RESULT_OK, picked(many));
        assertStatus(limit, "limit");

        // With activity checking on, no activity resolves the picker intent, so starting it fails
        // and the request reports error without any pick.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertStatus(ask(".podo", true), "error");
    }

    @Test
    public void chooseFolderKeepsItAndImportsItsPackages() throws Exception {
        // An empty folder gives the status empty. From packs, only the two top-level files ending
        // in .podo, in either case, come back: notes.txt, the c.podo folder and the file inside it
        // are left out. Only the last chosen tree stays persisted.
        assertStatus(chooseFolder(tree(disk.newFolder("older"))), "empty");
        Uri tree = tree(packs());
        Answer answer = chooseFolder(tree);
        assertEquals(Set.of("a.podo", "B.PODO"), answer.names());
        assertEquals(1, activity.getContentResolver().getPersistedUriPermissions().size());
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void folderMarkersWorkOnlyOnTheLibraryScreen() {
        // Answering "false" to the game-view check means the library screen is not showing, so the
        // request gets null.
        Answer answer = ask(CHOOSE_FOLDER, true);
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, answer.calls);
        assertNull(answer.uris);
        // Once the WebView has left the shell page, a marker request gets null with no script
        // check and no picker.
        web.loadUrl("about:blank");
        answer = ask(QUICK_IMPORT, true);
        assertEquals(1, answer.calls);
        assertNull(answer.uris);
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void quickImportScansTheSavedFolderWhileItsGrantHolds() throws Exception {
        Uri tree = tree(packs());
        chooseFolder(tree);
        // With a saved folder whose grant holds, quick import scans it and starts no picker.
        Answer quick = ask(QUICK_IMPORT, true);
        onLibraryScreen();
        await(() -> quick.calls > 0);
        assertEquals(Set.of("a.podo", "B.PODO"), quick.names());
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());

        // Losing the grant makes quick import fall back to asking for a folder.
        activity.getContentResolver().releasePersistableUriPermission(
                tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertAsksForAFolder();

        // A chosen folder that is later deleted makes the provider throw SecurityException, which
        // is expected to behave like a lost grant.
        File gone = disk.newFolder("gone");
        assertStatus(chooseFolder(tree(gone)), "empty");
        assertTrue(gone.delete());
        assertAsksForAFolder();
    }

    @Test
    public void closeAnswersAWaitingRequestWithNull() {
        Answer answer = ask(".podo", true);
        // Destroying the activity answers the still-open request with null exactly once.
        controller.pause().stop().destroy();
        assertEquals(1, answer.calls);
        assertNull(answer.uris);
    }

    /**
     * Quick import must open a tree picker, clear the saved "directory" entry, and report
     * cancelled once that picker is dismissed.
     */
    private void assertAsksForAFolder() throws Exception {
        Answer quick = ask(QUICK_IMPORT, true);
        onLibraryScreen();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertFalse(activity.getSharedPreferences("podo-native-import", Activity.MODE_PRIVATE)
                .contains("directory"));
        pick(Activity.RESULT_CANCELED, null);
        assertStatus(quick, "cancelled");
    }

    /**
     * Two matching files, one non-matching file, and a folder named like a package that holds a
     * package file of its own.
     */
    private File packs() throws Exception {
        File folder = disk.newFolder("packs");
        for (String name : new String[] {"a.podo", "B.PODO", "notes.txt"}) {
            assertTrue(new File(folder, name).createNewFile());
        }
        assertTrue(new File(folder, "c.podo").mkdir());
        assertTrue(new File(folder, "c.podo/d.podo").createNewFile());
        return folder;
    }

    private static Uri tree(File folder) {
        // The document id is the folder path, which is how FolderDocumentsProvider reads it back.
        return DocumentsContract.buildTreeDocumentUri(STORAGE, folder.getPath());
    }

    private Answer chooseFolder(Uri tree) throws Exception {
        Answer answer = ask(CHOOSE_FOLDER, true);
        onLibraryScreen();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE,
                shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        pick(Activity.RESULT_OK,
                new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        await(() -> answer.calls > 0);
        return answer;
    }

    private Answer ask(String accept, boolean multiple) {
        Answer answer = new Answer();
        FileChooserParams params = new FileChooserParams() {
            @Override public int getMode() { return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {accept}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        // The chrome client must claim every request by returning true.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, answer, params));
        return answer;
    }

    /** Answers the page's game-view check: #game-view is hidden. */
    private void onLibraryScreen() {
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    }

    private void pick(int result, Intent data) {
        // Taking the next started intent consumes it, so each pick answers exactly one picker
        // launch.
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, result, data);
    }

    private static Intent picked(Uri... uris) {
        // ClipData needs its first item in the constructor, so at least one URI must be passed.
        ClipData clip = new ClipData("picked", new String[] {"*/*"}, new ClipData.Item(uris[0]));
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    private void assertStatus(Answer answer, String status) {
        assertEquals(1, answer.calls);
        assertNull(answer.uris);
        // The status is read from the detail field of the last script sent to the page.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("detail:'" + status + "'"));
    }

    /** The folder scan runs off the main thread and posts its result to the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds with 10 ms sleeps, which caps the wait at about five seconds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!done.getAsBoolean()) Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Counts how often the page's callback was answered and keeps the last value given.
     */
    private static final class Answer implements ValueCallback<Uri[]> {
        int calls;
        Uri[] uris;

        @Override
        public void onReceiveValue(Uri[] value) {
            calls++;
            uris = value;
        }

        Set<String> names() {
            Set<String> names = new TreeSet<>();
            // Each document id is a file path, so its last segment is the file's name.
            for (Uri uri : uris) names.add(new File(DocumentsContract.getDocumentId(uri)).getName());
            return names;
        }
    }
}
