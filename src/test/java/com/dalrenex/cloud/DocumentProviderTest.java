/*
 * Checks the app's documents provider as another app reaches it, with no activity running. Each
 * test writes files under alice's folder in the test server's storage, signs in through the base
 * class, destroys the activity and registers the provider with Robolectric. It then lists, opens,
 * writes, creates and deletes documents through the application's ContentResolver using
 * DocumentsContract URIs under AUTH. Cursors become "name size mime" strings so listings compare
 * as plain lists. Uploads finish in the background, so the server's copy is awaited with waitFor,
 * and lock state is read by reflection from the static LockMgr instance.
 */
package com.dalrenex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The provider as the system file picker runs it: set up by Android, called through a resolver. */
public class DocumentProviderTest extends AppTestBase {
  /**
   * Every URI in these tests is built with this authority, so it has to match the one the provider
   * answers to, or the resolver finds no provider for the queries.
   */
  static final String AUTH = "com.dalrenex.cloud.documents";

  /** Logs alice in, closes the app, and sets the provider up as Android would for another app. */
  private ContentResolver provider() throws Exception {
    // The table belongs to the static LockMgr instance and keeps entries from earlier tests, so it
    // is emptied first so that later lock checks start from nothing.
    locks().clear();
    login();
    // The activity is destroyed and its static reference cleared, so everything after this goes
    // through the provider alone, as when the app is closed and another app calls it.
    controller.pause().stop().destroy();
    MainActivity.mThisActivity = null;
    Robolectric.setupContentProvider(GladDocumentProvider.class); // the manifest's entry
    return RuntimeEnvironment.getApplication().getContentResolver();
  }

  /** The locks the app holds and keeps refreshing on the server. */
  private static java.util.Map<?, ?> locks() throws Exception {
    // The returned map is the manager's live table, not a copy, so clear() and containsKey() act
    // on the state the app itself uses.
    java.lang.reflect.Field locks = LockMgr.class.getDeclaredField("mLockTable"); // outlives a test
    locks.setAccessible(true);
    return (java.util.Map<?, ?>) locks.get(LockMgr.mLockMgr);
  }

  private void put(String path, String text) throws Exception {
    // The server keeps each user's files in a folder named after the user under serverRoot, so
    // "docs/a.txt" lands at alice/docs/a.txt. Missing parent folders are created so nested paths
    // work.
    File f = new File(serverRoot, "alice/" + path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes());
  }

  private String onServer(String path) {
    return read(new File(serverRoot, "alice/" + path));
  }

  /** "name size mime" of each row, with "/" after a folder's name. */
  private static List<String> rows(Cursor c) {
    List<String> rows = new ArrayList<>();
    while (c.moveToNext()) {
      // A row counts as a folder only when its MIME type equals MIME_TYPE_DIR. For example, the
      // folder docs gives "docs/ 0 " followed by the directory type.
      boolean dir = Document.MIME_TYPE_DIR.equals(c.getString(c.getColumnIndex(Document.COLUMN_MIME_TYPE)));
      rows.add(c.getString(c.getColumnIndex(Document.COLUMN_DISPLAY_NAME)) + (dir ? "/" : "") + " "
          + c.getLong(c.getColumnIndex(Document.COLUMN_SIZE)) + " " + c.getString(c.getColumnIndex(Document.COLUMN_MIME_TYPE)));
    }
    // The cursor is closed here, so each cursor passed in can be read only once.
    c.close();
    return rows;
  }

  private static String rootDocId(ContentResolver cr) {
    // The root's document id is taken from the first row of the roots query rather than written
    // into the test, because the provider chooses that id.
    Cursor c = cr.query(DocumentsContract.buildRootsUri(AUTH), null, null, null);
    c.moveToFirst();
    return c.getString(c.getColumnIndex(Root.COLUMN_DOCUMENT_ID));
  }

  @Test
  public void rootIsTitledWithProductAndUser() throws Exception {
    ContentResolver cr = provider();
    Cursor c = cr.query(DocumentsContract.buildRootsUri(AUTH), null, null, null);
    // The account must show up as exactly one root.
    assertEquals(1, c.getCount());
    c.moveToFirst();
    assertEquals("Dalrenex Cloud", c.getString(c.getColumnIndex(Root.COLUMN_TITLE)));
    assertEquals("alice", c.getString(c.getColumnIndex(Root.COLUMN_SUMMARY)));
  }

  @Test
  public void listsTheRootAndAFolder() throws Exception {
    put("docs/a.txt", "hello");
    put("docs/sub/b.txt", "x");
    put("top.png", "12");
    ContentResolver cr = provider();
    // The root listing is checked with contains, so its order and any other entries don't matter.
    // top.png holds the 2 bytes "12", and its type comes out as image/png.
    List<String> root = rows(cr.query(DocumentsContract.buildChildDocumentsUri(AUTH, rootDocId(cr)), null, null, null));
    assertTrue(root.toString(), root.contains("docs/ 0 " + Document.MIME_TYPE_DIR) && root.contains("top.png 2 image/png"));
    // The folder listing is compared exactly, so order counts: the subfolder comes before the
    // file. a.txt reports 5 because "hello" is 5 bytes.
    assertEquals(List.of("sub/ 0 " + Document.MIME_TYPE_DIR, "a.txt 5 text/plain"),
        rows(cr.query(DocumentsContract.buildChildDocumentsUri(AUTH, "docs"), null, null, null)));

    // a file offered as deletable is deleted on the server and leaves its folder's listing
    assertTrue(DocumentsContract.deleteDocument(cr, DocumentsContract.buildDocumentUri(AUTH, "docs/a.txt")));
    assertFalse(new File(serverRoot, "alice/docs/a.txt").exists());
    assertEquals(List.of("sub/ 0 " + Document.MIME_TYPE_DIR),
        rows(cr.query(DocumentsContract.buildChildDocumentsUri(AUTH, "docs"), null, null, null)));
  }

  @Test
  public void listingWithoutAStoredLoginFails() {
    // start() opens the app without logging in, so no credentials are stored when the provider is
    // asked for a listing.
    start();
    Robolectric.setupContentProvider(GladDocumentProvider.class); // the manifest's entry
    ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    // DocumentsProvider turns the provider's FileNotFoundException into no cursor.
    assertNull(cr.query(DocumentsContract.buildChildDocumentsUri(AUTH, rootDocId(cr)), null, null, null));
  }

  @Test
  public void readsTheServersBytesWithNoActivity() throws Exception {
    put("docs/a.txt", "hello");
    ContentResolver cr = provider();
    // Mode "r" gives a descriptor on the server's bytes even though no activity exists.
    ParcelFileDescriptor pfd = cr.openFileDescriptor(DocumentsContract.buildDocumentUri(AUTH, "docs/a.txt"), "r");
    try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor())) {
      assertEquals("hello", new String(in.readAllBytes()));
    }
    pfd.close();
    // a file gone from the server fails to open and keeps no lock
    assertThrows(java.io.FileNotFoundException.class, () -> cr.openFileDescriptor(DocumentsContract.buildDocumentUri(AUTH, "docs/gone.txt"), "r"));
    // The failed open for a missing path must leave no entry in the lock table.
    assertFalse(locks().containsKey("docs/gone.txt"));
  }

  private void write(ContentResolver cr, String docId, String text) throws Exception {
    // The bytes go to the server only after the descriptor is closed, so close() is what sets off
    // the upload.
    ParcelFileDescriptor pfd = cr.openFileDescriptor(DocumentsContract.buildDocumentUri(AUTH, docId), "w");
    try (FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
      out.write(text.getBytes());
    }
    pfd.close();
  }

  @Test
  public void writingUploadsOnCloseAndLocksTheFile() throws Exception {
    put("docs/a.txt", "hello");
    ContentResolver cr = provider();
    write(cr, "docs/a.txt", "new text");
    // The server's lock reason starts with the holder's name followed by a tab, so the first
    // tab-separated field is checked.
    assertEquals("alice", AsyncDir.getClient().JsonWhoHasLockFile("docs/a.txt").getReason().split("\t")[0]);
    // The upload runs in the background, so the test polls the server's file. Read errors count as
    // "not yet".
    waitFor("the upload", () -> {
      try {
        return onServer("docs/a.txt").equals("new text");
      } catch (Exception e) {
        return false;
      }
    });

    // "rw" edits the file as it is: the writer reads the server's bytes and adds to them
    put("notes/b.txt", "hello");
    rows(cr.query(DocumentsContract.buildChildDocumentsUri(AUTH, "notes"), null, null, null)); // as a picker lists it
    ParcelFileDescriptor pfd = cr.openFileDescriptor(DocumentsContract.buildDocumentUri(AUTH, "notes/b.txt"), "rw");
    // The same descriptor is read to its end and then written, so " world" lands after "hello"
    // instead of overwriting it.
    assertEquals("hello", new String(new FileInputStream(pfd.getFileDescriptor()).readAllBytes()));
    new FileOutputStream(pfd.getFileDescriptor()).write(" world".getBytes());
    pfd.close();
    // 11 bytes is "hello" (5) plus " world" (6), which shows the upload has finished.
    waitFor("the edit's upload", () -> new File(serverRoot, "alice/notes/b.txt").length() == 11);
    assertEquals("hello world", onServer("notes/b.txt"));
  }

  @Test
  public void createsAFileAndAFolderUnderAFolderAndAtTheRoot() throws Exception {
    new File(serverRoot, "alice/docs").mkdirs();
    ContentResolver cr = provider();
    Uri root = DocumentsContract.buildDocumentUri(AUTH, rootDocId(cr));
    // The loop runs twice: first with the prefix "docs/" under that folder, then with the empty
    // prefix at the root. Document ids come out as prefix plus name, for example "docs/New" and
    // then "New".
    for (String at : new String[] {"docs/", ""}) {
      Uri parent = at.isEmpty() ? root : DocumentsContract.buildDocumentUri(AUTH, "docs");
      Uri dir = DocumentsContract.createDocument(cr, parent, Document.MIME_TYPE_DIR, "New");
      assertEquals(at + "New", DocumentsContract.getDocumentId(dir));
      assertTrue(new File(serverRoot, "alice/" + at + "New").isDirectory());
      Uri file = DocumentsContract.createDocument(cr, parent, "text/plain", "n.txt");
      assertEquals(at + "n.txt", DocumentsContract.getDocumentId(file));
      write(cr, DocumentsContract.getDocumentId(file), "made");
      // "made" is 4 bytes, so a length of 4 shows the new file's upload has arrived.
      waitFor("the upload", () -> new File(serverRoot, "alice/" + at + "n.txt").length() == 4);
      // Querying a document's own URI returns the single row for that document.
      assertEquals(List.of("New/ 0 " + Document.MIME_TYPE_DIR), rows(cr.query(dir, null, null, null)));
      assertEquals(1, rows(cr.query(file, null, null, null)).size());
    }
    // an existing name fails instead of handing out the id null
    assertThrows(java.io.FileNotFoundException.class, () -> DocumentsContract.createDocument(cr, root, Document.MIME_TYPE_DIR, "New"));
    assertFalse(new File(serverRoot, "alice/null").exists());
  }
}
