/*
 * Robolectric tests that drive MainActivity's upload paths end to end: picking files in a chooser,
 * uploading a new version from a file's page, a camera capture, and another app's SEND,
 * SEND_MULTIPLE or VIEW intent. Each test writes files under external storage and, through
 * mediaStore, registers the photos in a media provider, all before login or startWith starts the
 * activity. Results are checked by reading the uploaded copies under serverRoot/alice with
 * onServer. page finds the fragment on screen, so tests poll it with waitFor until the expected
 * fragment type shows.
 */
package com.dalrenex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class UploadTest extends AppTestBase {

  /** Writes a file under the device's external storage. */
  static File local(String path, String text) throws Exception {
    File f = new File(Environment.getExternalStorageDirectory(), path);
    // Parent folders are created so nested paths such as "Pictures/a.jpg" can be written; the file
    // is returned so it can be passed to mediaStore.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  String onServer(String path) {
    // Paths are relative to alice's root folder, so "Docs/a.jpg" reads
    // serverRoot/alice/Docs/a.jpg.
    return read(new File(serverRoot, "alice/" + path));
  }

  /** The pager page (or the chooser page) that shows now. */
  static Fragment page(MainActivity activity) {
    // Gives the first fragment that is both user-visible and visible, or null when none is; the
    // waitFor checks use instanceof, which is false on null, so they keep polling.
    for (Fragment f : activity.getSupportFragmentManager().getFragments())
      if (f.getUserVisibleHint() && f.isVisible())
        return f;
    return null;
  }

  @Test
  public void uploadsTheTickedFilesIntoTheCurrentFolder() throws Exception {
    new File(serverRoot, "alice/Docs").mkdirs();
    File photo = local("Pictures/a.jpg", "photo-a");
    local("Pictures/b.txt", "text-b");
    // Only the photo is registered, so only a.jpg gets a thumbnail and b.txt's mTB stays null
    // further down.
    mediaStore(photo);
    MainActivity activity = login();
    open(activity, "Docs");

    page(activity).getView().findViewById(R.id.menu_add_from_folder).performClick();
    waitFor("the chooser", () -> page(activity) instanceof ChoseFileUploadDlg);
    ChoseFileUploadDlg chooser = (ChoseFileUploadDlg) page(activity);
    List<String> root = names(chooser.mList);
    int pictures = root.indexOf("Pictures");
    // Opening Pictures starts a listing in the background; going up right after it leaves that
    // listing to finish late.
    chooser.mList.performItemClick(chooser.mList.getAdapter().getView(pictures, null, chooser.mList), pictures, pictures);
    chooser.mGoup.performClick(); // back at the root before the listing has come
    // Waiting until the AsyncTask pool has no active task, then idling the main looper, delivers
    // the late Pictures result; the root names must still be shown.
    ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    waitFor("the listing left", () -> pool.getActiveCount() == 0);
    ShadowLooper.idleMainLooper();
    assertEquals(root, names(chooser.mList));
    tap(chooser.mList, "Pictures");
    waitFor("the local listing", () -> chooser.mList.getAdapter().getCount() == 2);
    tap(chooser.mList, "a.jpg");
    tap(chooser.mList, "b.txt");
    assertEquals("0 folders, 2 files (2 files selected)",
        ((TextView) chooser.getView().findViewById(R.id.textViewItemSelected)).getText().toString());
    // Item 0 is taken to be a.jpg, the first of the two entries in this listing.
    FileNode a = (FileNode) chooser.mList.getAdapter().getItem(0);
    waitFor("the photo's thumbnail", () -> a.mTB != null);
    assertNull(((FileNode) chooser.mList.getAdapter().getItem(1)).mTB);

    chooser.getView().findViewById(R.id.menu_upload_file_upload).performClick();
    // Only b.txt is waited for before both files are read.
    waitFor("the upload", () -> new File(serverRoot, "alice/Docs/b.txt").exists());
    assertEquals("photo-a", onServer("Docs/a.jpg"));
    assertEquals("text-b", onServer("Docs/b.txt"));
    waitFor("the folder lists them", () -> page(activity) instanceof DirListFragment
        && names(((DirListFragment) page(activity)).getListView()).containsAll(List.of("a.jpg", "b.txt")));
  }

  @Test
  public void uploadsANewVersionFromTheFilePage() throws Exception {
    Files.write(new File(serverRoot, "alice/cat.jpg").toPath(), "old".getBytes());
    mediaStore(local("Download/cat2.jpg", "new version"));
    // An empty local folder lets the chooser show its empty-folder text, which must hide again
    // after going up.
    new File(Environment.getExternalStorageDirectory(), "Empty").mkdirs();
    MainActivity activity = login();
    tap(currentList(activity), "cat.jpg");
    waitFor("the file page", () -> page(activity) instanceof FileFragment);
    page(activity).getView().findViewById(R.id.btn_menu).performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    // The popup's item is clicked through the shadow's listener, since Robolectric shows no real
    // popup to tap.
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_upload));
    waitFor("the chooser", () -> page(activity) instanceof ChoseFileDlg);
    ChoseFileDlg chooser = (ChoseFileDlg) page(activity);
    tap(chooser.mList, "External Storage");
    tap(chooser.mList, "Empty");
    assertEquals(View.VISIBLE, chooser.mEmptyText.getVisibility());
    chooser.mGoup.performClick();
    assertNotEquals(View.VISIBLE, chooser.mEmptyText.getVisibility());
    // The root listing's thumbnail task must be done before Download is opened.
    waitFor("the listing's thumbnails", () -> chooser.mThumTask.mDone);
    tap(chooser.mList, "Download");
    FileNode photo = (FileNode) chooser.mList.getAdapter().getItem(0);
    waitFor("the photo's thumbnail", () -> photo.mTB != null);
    tap(chooser.mList, "cat2.jpg");
    // cat2.jpg goes up as a new version of cat.jpg, so the server file keeps the name cat.jpg and
    // takes the new content.
    waitFor("the new version", () -> onServer("cat.jpg").equals("new version"));
  }

  @Test
  public void uploadsTheCameraPictureIntoTheCurrentFolder() throws Exception {
    new File(serverRoot, "alice/Docs").mkdirs();
    new File(Environment.getExternalStorageDirectory(), "Pictures").mkdirs();
    // A resolve entry for ACTION_IMAGE_CAPTURE lets the package manager find a camera activity.
    ResolveInfo camera = new ResolveInfo();
    camera.activityInfo = new ActivityInfo();
    camera.activityInfo.packageName = camera.activityInfo.name = "camera";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    // The media list starts empty; the provider's call adds the capture file, so the first
    // capture's output uri is uri(0).
    mediaStore();
    MainActivity activity = login();
    open(activity, "Docs");
    page(activity).getView().findViewById(R.id.menu_add_from_camera).performClick();
    ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(uri(0), capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    // Writing into media.get(0) plays the camera saving its picture before the OK result arrives.
    Files.write(media.get(0).toPath(), "jpeg bytes".getBytes());
    shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
    waitFor("the picture on the server", () -> "jpeg bytes".equals(onServer("Docs/" + media.get(0).getName())));

    page(activity).getView().findViewById(R.id.menu_add_from_camera).performClick();
    shadowOf(activity).getNextStartedActivityForResult();
    // The second capture's result runs on its own thread with a 15 second join, so a hang fails
    // the test instead of blocking it; Docs must still hold only the first picture.
    Thread result = new Thread(() -> activity.onActivityResult(activity.REQUEST_TAKE_PHOTO, Activity.RESULT_OK, null));
    result.start(); // the camera answers OK but leaves its file empty
    result.join(15000);
    assertFalse(result.isAlive());
    assertEquals(1, new File(serverRoot, "alice/Docs").list().length);
  }

  @Test
  public void sendUploadsIntoTheChosenFolderAndFinishes() throws Exception {
    new File(serverRoot, "alice/Docs").mkdirs();
    Files.write(new File(serverRoot, "alice/old.txt").toPath(), "x".getBytes());
    mediaStore(local("DCIM/p.jpg", "shared photo"));
    MainActivity activity = startWith(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri(0)));
    // In the send flow the root listing must not include the plain file old.txt, while the folder
    // Docs can still be opened.
    assertFalse(names(currentList(activity)).contains("old.txt"));
    // The title is the upload-to text and the cloud name joined by one space.
    assertEquals(activity.getString(R.string.mainactivity_upload_to) + " " + activity.getString(R.string.dalrenex_cloud_name),
        activity.getTitle().toString());
    open(activity, "Docs");
    page(activity).getView().findViewById(R.id.menu_uploadtot).performClick();
    waitFor("the upload", () -> "shared photo".equals(onServer("Docs/p.jpg")));
    // After uploading, the activity must finish with RESULT_OK.
    waitFor("the finish", activity::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
  }

  @Test
  public void sendMultipleUploadsEachFile() throws Exception {
    File a = local("DCIM/a.jpg", "A");
    File b = local("DCIM/b.jpg", "B");
    mediaStore(a, b);
    MainActivity activity = startWith(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
        new ArrayList<>(List.of(uri(0), uri(1), uri(2))))); // the third has no local file
    page(activity).getView().findViewById(R.id.menu_uploadtot).performClick();
    waitFor("the finish", activity::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    assertEquals("A", onServer("a.jpg"));
    assertEquals("B", onServer("b.jpg"));
  }

  @Test
  public void openInCancelledUploadsNothing() throws Exception {
    File f = local("Download/notes.txt", "notes");
    MainActivity activity = startWith(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
    // Cancel must finish the activity at once with RESULT_CANCELED and send nothing to the server.
    page(activity).getView().findViewById(R.id.menu_cancel).performClick();
    assertTrue(activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertFalse(new File(serverRoot, "alice/notes.txt").exists());
  }

  /** Starts the app as another app would, with the intent, and logs alice in on its form. */
  MainActivity startWith(Intent intent) {
    // setClass points the caller's intent at MainActivity; setup runs the activity up to resumed,
    // and the controller is kept in the base class's field.
    controller = Robolectric.buildActivity(MainActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
    submitLogin(controller.get(), "alice", "pw1", false);
    waitForList(controller.get());
    return controller.get();
  }

  static void open(MainActivity activity, String folder) {
    tap(currentList(activity), folder);
    // currentDir is compared with the name exactly as given, e.g. "Docs".
    waitFor(folder, () -> page(activity) instanceof DirListFragment && folder.equals(((DirListFragment) page(activity)).currentDir));
  }

  /** A media store as a device has it: a row per photo (_id, _data), thumbnails, scans of new files. */
  final List<File> media = new ArrayList<>();

  /**
   * Adds the photos to media, where index i answers to uri(i). A query with selection args matches
   * a file's path against args[0]; without them it matches the uri. Each hit gives one value: the
   * index when the first column is "_id", otherwise the path. For example, a query for uri(1) with
   * columns {"_data"} returns media[1]'s path.
   */
  void mediaStore(File... photos) {
    media.addAll(List.of(photos));
    // Every thumbnail request gets the same 8 by 8 bitmap, so a non-null mTB only shows that a
    // thumbnail was asked for and delivered.
    ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    ContentProvider provider = new ContentProvider() {
      public boolean onCreate() { return true; }
      public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(cols);
        for (int i = 0; i < media.size(); i++)
          if (args != null ? media.get(i).getPath().equals(args[0]) : uri.equals(uri(i)))
            c.addRow(new Object[] {cols[0].equals("_id") ? i : media.get(i).getPath()});
        return c;
      }
      public Bundle call(String method, String path, Bundle extras) {
        // Each provider call appends the file at path and answers its uri in EXTRA_STREAM, so the
        // newest entry is uri(media.size() - 1).
        media.add(new File(path));
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, uri(media.size() - 1));
        return out;
      }
      // Type, insert, delete and update do nothing here; only query and call carry behaviour.
      public String getType(Uri uri) { return null; }
      public Uri insert(Uri uri, ContentValues v) { return null; }
      public int delete(Uri uri, String s, String[] a) { return 0; }
      public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    };
    ProviderInfo info = new ProviderInfo();
    info.authority = MediaStore.AUTHORITY;
    provider.attachInfo(RuntimeEnvironment.getApplication(), info);
    // Registering under MediaStore.AUTHORITY sends the app's media content-resolver requests to
    // this provider.
    ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, provider);
  }

  static Uri uri(int i) {
    // The number is the index into media; an index with no file gives a uri that matches no row.
    return Uri.parse("content://media/external/images/media/" + i);
  }
}
