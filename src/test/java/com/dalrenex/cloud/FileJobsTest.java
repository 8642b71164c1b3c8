/*
 * Drives file operations through the main activity's UI. Each test seeds files under alice's
 * server folder and logs in. It then works the folder list, the file page's popup menu, long-press
 * menus and dialogs through Robolectric shadows. Finally it waits for background work and checks
 * the server's storage, started intents, toasts or dialog messages. Tests that need the sync
 * service start it with loginWithService. stopService then stops the service's four worker threads
 * and restores the default uncaught-exception handler, so nothing carries into the next test.
 * otherPc logs in over HTTP as the same user on another host, to take and release locks from
 * outside the app.
 */
package com.dalrenex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.FileObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.dalrenex.client.OfflineManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileJobsTest extends AppTestBase {

  @Test
  public void openDownloadsToTheCacheAndStartsAViewer() throws Exception {
    put("notes.txt", "hello notes");
    // other.txt is never opened, so its row serves as the not-cached case below.
    put("other.txt", "not opened");
    MainActivity a = login();
    tapRow(a, "notes.txt");
    fileMenu(a, R.id.menu_open);
    // The viewer starts only after the download finishes, so the test polls for the started
    // activity.
    waitFor("a viewer", () -> shadowOf(a).peekNextStartedActivity() != null);
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The intent's data is a local file path whose contents must equal the server's bytes.
    assertEquals("hello notes", read(new File(view.getData().getPath())));

    // The list marks the cached file, also on a row recycled from one that is not cached.
    a.onBackPressed();
    // A refresh makes the list rebuild its nodes, so the cached flag can show up.
    folder(a).onRefresh();
    waitFor("the cached mark", () -> list(a) != null && ((FileNode) list(a).getItemAtPosition(names(list(a)).indexOf("notes.txt"))).fileinCache);
    View other = row(a, "other.txt");
    assertEquals(View.INVISIBLE, other.findViewById(R.id.cachedIcon).getVisibility());
    ListView l = list(a);
    // notes.txt's view is requested with other.txt's row passed as the view to recycle. The
    // adapter must therefore turn the cached icon visible on reuse, not leave the row's earlier
    // invisible state.
    View recycled = l.getAdapter().getView(names(l).indexOf("notes.txt"), other, l);
    assertEquals(View.VISIBLE, recycled.findViewById(R.id.cachedIcon).getVisibility());
    // Tapping the row again reopens the file page for the next menu action.
    tapRow(a, "notes.txt");

    // No viewer: Robolectric resolves the VIEW only to the app's own "open in" filter, so that goes too.
    shadowOf(a.getPackageManager()).clearIntentFilterForActivity(new ComponentName(a, MainActivity.class));
    shadowOf(a.getApplication()).checkActivities(true);
    fileMenu(a, R.id.menu_open);
    waitFor("the message", () -> "file downloaded, but no application to view it".equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test
  public void downloadToAFolderCopiesTheServerBytes() throws Exception {
    put("Docs/plan.txt", "the plan");
    // The destination is a folder under external storage that the chooser then reaches by its
    // display names.
    File dst = new File(Environment.getExternalStorageDirectory(), "Saved");
    dst.mkdirs();
    MainActivity a = login();
    tapRow(a, "Docs");
    tapRow(a, "plan.txt");
    fileMenu(a, R.id.menu_downloads);
    ChoseFileDlg d = page(a, ChoseFileDlg.class);
    pick(d, "External Storage");
    pick(d, "Saved");
    d.getView().findViewById(R.id.downloadto).performClick();
    File got = new File(dst, "plan.txt");
    // "the plan" is 8 bytes, so the length shows the copy is complete.
    waitFor("the download", () -> got.length() == 8);
    assertEquals("the plan", read(got));
  }

  @Test
  public void addFolderCreatesItAndCancelCreatesNothing() {
    MainActivity a = login();
    // Cancel comes first, so afterwards "Trips" must not exist while "Music" must.
    addFolder(a, "Trips", R.string.cancel);
    addFolder(a, "Music", R.string.ok);
    // row() waits until the new folder shows in the list.
    row(a, "Music");
    assertTrue(new File(serverRoot, "alice/Music").isDirectory());
    assertFalse(new File(serverRoot, "alice/Trips").exists());
  }

  @Test
  public void renameFromTheLongPressMenu() throws Exception {
    put("old.txt", "x");
    MainActivity a = login();
    longPress(a, "old.txt", "Rename");
    renameTo("new.txt");
    row(a, "new.txt");
    assertTrue(new File(serverRoot, "alice/new.txt").exists());
    assertFalse(new File(serverRoot, "alice/old.txt").exists());
  }

  @Test
  public void renameRefusesAnEmptyNameAndShowsTheServersReason() throws Exception {
    put("a.txt", "a");
    put("b.txt", "b");
    MainActivity a = login();
    tapRow(a, "a.txt");
    fileMenu(a, R.id.menu_rename);
    renameTo("");
    // The empty name is refused with this message. The next rename onto the existing b.txt returns
    // the server's reason, which carries ALREADY_EXISTS, and a.txt keeps its content "a".
    assertEquals("Name is required", waitForDialogMessage());
    fileMenu(a, R.id.menu_rename);
    renameTo("b.txt");
    waitFor("the reason", () -> waitForDialogMessage().contains("ALREADY_EXISTS"));
    assertEquals("a", read(new File(serverRoot, "alice/a.txt")));
  }

  @Test
  public void deleteAfterTheConfirmationFromTheLongPressMenuAndTheFilePage() throws Exception {
    put("gone.txt", "x");
    put("Docs/gone too.txt", "y");
    MainActivity a = login();
    longPress(a, "gone.txt", "Delete");
    confirm();
    // The list refreshes after the confirmation, so the test waits for the name to drop out.
    waitFor("the list without it", () -> !names(list(a)).contains("gone.txt"));
    tapRow(a, "Docs");
    tapRow(a, "gone too.txt");
    fileMenu(a, R.id.menu_delete);
    confirm();
    // Deleting from the file page returns to Docs, which is then empty because its only file is
    // gone.
    waitFor("Docs without it", () -> "Docs".equals(a.GetCurrentDir()) && folder(a).listAdapter.isEmpty());
    assertFalse(new File(serverRoot, "alice/gone.txt").exists());
    assertFalse(new File(serverRoot, "alice/Docs/gone too.txt").exists());
  }

  @Test
  public void copyAndCutThenPaste() throws Exception {
    put("copied.txt", "c");
    put("moved.txt", "m");
    new File(serverRoot, "alice/Dest").mkdirs();
    MainActivity a = login();
    longPress(a, "copied.txt", "Copy");
    tapRow(a, "Dest");
    waitFor("Dest", () -> "Dest".equals(a.getCurrentDirEx()));
    // The paste button is visible only after a Copy or Cut has been chosen.
    View paste = folder(a).mPasteButton;
    assertEquals(View.VISIBLE, paste.getVisibility());
    paste.performClick();
    waitFor("the copy", () -> new File(serverRoot, "alice/Dest/copied.txt").exists());
    a.onBackPressed();
    longPress(a, "moved.txt", "Cut");
    // Pasting from the target folder's long-press menu moves the cut file, while the earlier copy
    // leaves its source in place.
    longPress(a, "Dest", "Paste");
    assertTrue(new File(serverRoot, "alice/copied.txt").exists());
    assertTrue(new File(serverRoot, "alice/Dest/moved.txt").exists());
    assertFalse(new File(serverRoot, "alice/moved.txt").exists());
  }

  @Test
  public void starKeepsAnOfflineCopyThatTheOfflinePageOpensAndUnmarks() throws Exception {
    put("fav.txt", "keep me");
    // The star's offline copy depends on the sync service, so this test logs in with it running.
    MainActivity a = loginWithService();
    row(a, "fav.txt").findViewById(R.id.favIcon).performClick();
    // The local path of the offline copy is derived from the cloud path "/fav.txt".
    File cached = new File(OfflineManager.getLocalFilePathByCloudFullPath("/fav.txt"));
    // 7 is the length of "keep me". This wait is given a larger limit than the default.
    waitFor("the offline copy", 30, () -> cached.length() == 7);
    a.findViewById(R.id.offlinerow).performClick();
    OfflineItemsDlgFragment o = page(a, OfflineItemsDlgFragment.class);
    waitFor("the offline row", () -> o.mList.getChildCount() == 1);
    tap(o.mList, "fav.txt");
    // Tapping the offline row opens the local copy, so the started intent points at that file.
    assertEquals(cached.getPath(), shadowOf(a).getNextStartedActivity().getData().getPath());
    // The row's delete button removes it from the list and clears the starred mark.
    o.mList.getChildAt(0).findViewById(R.id.delete).performClick();
    assertEquals(0, o.mList.getCount());
    assertFalse(GladFileMgr.GFMIsFileFaved("/fav.txt"));
  }

  @Test
  public void openInAnOfficeAppLocksUploadsTheSavedCopyAndReleasesTheIdleLock() throws Exception {
    put("report.docx", "v1");
    String pkg = "com.mobisystems.office";
    install(pkg);
    MainActivity a = loginWithService();
    // The other computer takes the lock first, so the app's attempt fails. The toast names the
    // holder and that host's name.
    assertTrue(otherPc("jsonlockfileex", "report.docx"));
    tapRow(a, "report.docx");
    View app = page(a, FileFragment.class).getView().findViewById(R.id.btn_app1);
    app.performClick();
    assertEquals("Failed to lock file, file is locked by: alice from: Office PC", ShadowToast.getTextOfLatestToast());

    // Once the other host releases the lock, the same tap can lock the file and open the app.
    otherPc("jsonunlockfileex", "report.docx");
    app.performClick();
    waitFor("the app", () -> shadowOf(a).peekNextStartedActivity() != null);
    Intent open = shadowOf(a).getNextStartedActivity();
    assertEquals(pkg, open.getPackage());
    // While the app holds the lock, the other host's attempt to take it fails.
    assertFalse(otherPc("jsonlockfileex", "report.docx"));

    // The app saves its copy: Robolectric reports the MODIFY, then the close it does not report.
    File copy = new File(open.getData().getPath());
    Files.write(copy.toPath(), "v2 saved".getBytes(StandardCharsets.UTF_8));
    FileOpenInManager m = null;
    // The watcher for the opened file is found by its cloud path among the files the service
    // monitors.
    for (FileOpenInManager f : (java.util.List<FileOpenInManager>) getStatic(DropFolderService.class, "mFilesUnderMonitor"))
      if (f.mCloudFullPath.equals("/report.docx"))
        m = f;
    FileOpenInManager watcher = m;
    waitFor("the MODIFY", () -> watcher.mDirty);
    // CLOSE_WRITE is sent to the watcher by hand; together with mDirty set by the MODIFY, this is
    // what starts the upload.
    watcher.onEvent(FileObserver.CLOSE_WRITE, "report.docx");
    File onServer = new File(serverRoot, "alice/report.docx");
    waitFor("the upload", 30, () -> "v2 saved".equals(read(onServer)));

    // Left idle for 11 minutes: LockMgr's thread, woken from its 2-minute sleep, lets the lock go.
    for (Object lock : ((java.util.Map<?, ?>) field(LockMgr.mLockMgr, "mLockTable")).values())
      lock.getClass().getDeclaredField("mLastTouchTime").setLong(lock, System.currentTimeMillis() - 11 * 60 * 1000);
    // The interrupt wakes the refresh thread at once, so the test need not wait out its sleep.
    LockMgr.mLockMgr.mRefreshThread.interrupt();
    // The release shows as the other host being able to lock the file again.
    waitFor("the release", () -> otherPc("jsonlockfileex", "report.docx"));
  }

  // ---- helpers ----

  ServiceController<DropFolderService> svc;
  /**
   * The handler is captured when the test instance is built, which is before the service replaces
   * it.
   */
  Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

  /** Logs in, then starts the sync service as Android does, on a full battery. */
  MainActivity loginWithService() {
    // The sticky broadcast reports a battery level of 100 to whoever registers for it, so the
    // service sees a full battery when it starts.
    RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 100));
    MainActivity a = login();
    // The service is created and given one start command with flags 0 and start id 1, as Android
    // would deliver it.
    svc = Robolectric.buildService(DropFolderService.class).create().startCommand(0, 1);
    return a;
  }

  @After
  @SuppressWarnings({"deprecation", "removal"})
  public void stopService() {
    Thread.setDefaultUncaughtExceptionHandler(handler); // the service's onStart sets its own
    if (svc != null) // its threads loop for ever and would work on the next test's settings
      for (Thread t : new Thread[] {svc.get().mTaskThread, svc.get().mScanThread, svc.get().mPollThread, svc.get().mCmdThread})
        t.stop();
  }

  /** Installs an app with a launcher activity, as a device has it. */
  static void install(String pkg) {
    // The package gets an activity named pkg + ".Main" with a MAIN/LAUNCHER filter, so the package
    // manager can resolve a launchable activity for it.
    PackageInfo p = new PackageInfo();
    p.packageName = pkg;
    p.applicationInfo = new ApplicationInfo();
    p.applicationInfo.packageName = pkg;
    ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    pm.installPackage(p);
    ComponentName main = new ComponentName(pkg, pkg + ".Main");
    pm.addActivityIfNotPresent(main);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    pm.addIntentFilterForActivity(main, launcher);
  }

  /**
   * The session cookie is kept after the first call, so the other host logs in once per test.
   */
  String pcToken;

  /** A lock call from alice's other computer; true if it succeeds. */
  boolean otherPc(String call, String path) {
    try {
      // The second login uses the same user, so the locks differ only by host, which is what the
      // app's lock check has to tell apart.
      if (pcToken == null)
        pcToken = post("jsonlogin", "<username>alice</username><password>pw1</password>").getJSONObject("JsonLoginResult").getString("Cookie");
      // HostId and HostName identify the other computer. The host name is what the app later shows
      // in its lock message.
      return post(call, "<Path>" + path + "</Path><HostId>pc-2</HostId><HostName>Office PC</HostName>").getBoolean("Success");
    } catch (Exception e) {
      // Failures become AssertionError, so the waitFor conditions can call this without catching
      // checked exceptions.
      throw new AssertionError(e);
    }
  }

  JSONObject post(String call, String args) throws Exception {
    // Arguments go inside one element in the tempuri.org namespace. pcToken is still null on the
    // login call itself.
    return new JSONObject(http("POST", server.url() + "/namespace/n.svc/" + call, pcToken, null,
        "<X xmlns=\"http://tempuri.org/\">" + args + "</X>"));
  }

  static Object field(Object o, String name) throws Exception {
    // getDeclaredField looks only at the object's own class, so a field declared in a superclass
    // is not found.
    java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  void put(String rel, String text) throws Exception {
    File f = new File(serverRoot, "alice/" + rel);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /** The list of the folder page that shows now. */
  static ListView list(MainActivity a) {
    // Returns null both when the page has no fragment and when its list is still empty, so callers
    // wait for a non-null value.
    DirListFragment f = a.mSectionsPagerAdapter.getFragment(a.GetCurrentIndex());
    return f == null || f.listAdapter.getCount() == 0 ? null : f.mList;
  }

  /** The folder page that shows now, once it has a view. */
  static DirListFragment folder(MainActivity a) {
    waitFor("the folder page", () -> a.mSectionsPagerAdapter.getFragment(a.GetCurrentIndex()) != null
        && a.mSectionsPagerAdapter.getFragment(a.GetCurrentIndex()).getView() != null);
    return a.mSectionsPagerAdapter.getFragment(a.GetCurrentIndex());
  }

  /** The row that shows name on the current folder page, scrolled to and laid out. */
  static View row(MainActivity a, String name) {
    // The one-element array carries the found view out of the lambda.
    View[] row = new View[1];
    waitFor("row " + name, () -> {
      ListView l = list(a);
      for (int i = 0; l != null && i < l.getCount(); i++)
        if (name.equals(l.getItemAtPosition(i).toString())) {
          // Rows off screen have no child view, so the list is scrolled first. The child index
          // counts from the first visible position. While layout is pending getChildAt gives null,
          // the condition is false and waitFor retries.
          if (i < l.getFirstVisiblePosition() || i > l.getLastVisiblePosition())
            l.setSelection(i);
          return (row[0] = l.getChildAt(i - l.getFirstVisiblePosition())) != null;
        }
      return false;
    });
    return row[0];
  }

  static void tapRow(MainActivity a, String name) {
    // row() scrolls the item into view and waits for it before the tap.
    row(a, name);
    tap(list(a), name);
  }

  /** Taps a folder in the folder chooser and waits, as a person would, for its listing to settle. */
  static void pick(ChoseFileDlg d, String key) {
    tap(d.mList, key);
    // The listing counts as settled once the thumbnail task is gone or done.
    waitFor(key, () -> d.mThumTask == null || d.mThumTask.mDone);
  }

  /** Long-presses a row and picks an item of the context menu. */
  static void longPress(MainActivity a, String name, String item) {
    row(a, name).performLongClick();
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView items = menu.getListView();
    // Every item whose text matches is clicked; if none matches, nothing happens.
    for (int i = 0; i < items.getCount(); i++)
      if (item.equals(items.getItemAtPosition(i).toString()))
        shadowOf(menu).clickOnItem(i);
  }

  static void confirm() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  /** Types the name into the rename dialog and taps OK. */
  static void renameTo(String name) {
    AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) d.findViewById(R.id.editNewFileName)).setText(name);
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  /** The folder page's add-folder button, the name, then OK or Cancel. */
  static void addFolder(MainActivity a, String name, int button) {
    folder(a).getView().findViewById(R.id.menu_add_folder).performClick();
    CreateFolderDlg d = page(a, CreateFolderDlg.class);
    d.mName.setText(name);
    // The dialog's buttons sit in the second child of its view and are matched by their label
    // text.
    ViewGroup buttons = (ViewGroup) ((ViewGroup) d.getView()).getChildAt(1);
    for (int i = 0; i < buttons.getChildCount(); i++)
      if (((Button) buttons.getChildAt(i)).getText().equals(a.getString(button)))
        buttons.getChildAt(i).performClick();
  }

  /** Taps the file page's menu button, then the item. */
  static void fileMenu(MainActivity a, int item) {
    page(a, FileFragment.class).getView().findViewById(R.id.btn_menu).performClick();
    PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
    // The menu's listener is called directly with the item, so the popup is never shown.
    shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(item));
  }
}
