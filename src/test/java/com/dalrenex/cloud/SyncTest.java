/*
 * Every test logs in through loginWithService, which starts DropFolderService and hands its binder
 * to the activity by hand. The tests then act through the attached folders and task pages and
 * check the local folder under external storage, the account's folder on the server, the stored
 * settings and the task table. The service's threads run on their own, so results are awaited with
 * timeouts, some up to two minutes. After each test those threads are stopped and the default
 * exception handler is restored, so nothing leaks into the next test.
 */
package com.dalrenex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrenex.client.OfflineManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;

/** Attached folders, the sync service (DropFolderService), the task manager and remote wipe. */
public class SyncTest extends AppTestBase {
  /**
   * The name a device folder gets on the server: the folder's name followed by the device model in
   * brackets.
   */
  static final String MY_FILES = "My Files (" + Build.MODEL + ")";
  /**
   * Set by loginWithService; it stays null in tests that never start the service, and then cleanup
   * has nothing to stop.
   */
  ServiceController<DropFolderService> svc;
  /**
   * Saved when the test object is built, since the app installs its own default handler during
   * login.
   */
  Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

  @Before
  public void unpluggedAndFull() {
    // Battery full and not charging: the task thread's battery saver adds no wait.
    org.robolectric.RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
        .putExtra(BatteryManager.EXTRA_LEVEL, 100));
  }

  @After
  @SuppressWarnings({"deprecation", "removal"})
  public void stopServiceThreads() {
    // Restores the saved handler before anything else, even when no service was started.
    Thread.setDefaultUncaughtExceptionHandler(handler);
    if (svc == null)
      return;
    DropFolderService s = svc.get();
    // The service's threads loop for ever and would work on the next test's settings.
    for (Thread t : new Thread[] {s.mTaskThread, s.mScanThread, s.mPollThread, s.mCmdThread})
      t.stop();
    // Each attached folder the service holds is stopped as well.
    for (LocalFolder f : s.m_LocalFolders)
      f.Stop();
  }

  /**
   * Logs alice in and, once the first login's own attach is stored, starts the service as Android
   * does and hands its Messenger to the activity's connection (its threads wait 30 s for a login,
   * so it starts after one).
   */
  MainActivity loginWithService() {
    MainActivity a = login();
    waitFor("the first login's attach", () -> setting("LocalFolders") != null);
    // startCommand(0, 1) delivers a start with flags 0 and start id 1, as Android would after
    // creation.
    svc = Robolectric.buildService(DropFolderService.class).create().startCommand(0, 1);
    IBinder binder = svc.get().onBind(new Intent(a, DropFolderService.class));
    // Robolectric does not deliver the binder to bound connections, so each connection the
    // application bound is told of the service directly.
    for (ServiceConnection c : shadowOf(a.getApplication()).getBoundServiceConnections())
      c.onServiceConnected(new ComponentName(a, DropFolderService.class), binder);
    return a;
  }

  static String setting(String name) {
    // Opens and closes the settings store on each read, so the value is what is stored now; an
    // unset name reads as null.
    GladSettings gs = new GladSettings();
    String v = gs.GetSetting(name);
    gs.Close();
    return v;
  }

  static void write(File f, String text) throws IOException {
    Files.writeString(f.toPath(), text);
  }

  /** The Attribute of a root entry as the server lists it now (7: an attached storage). */
  static int cloudAttribute(String name) {
    // Builds its own client from the stored token and endpoint, so the server is read directly and
    // not from the app's cached listing.
    com.dalrenex.client.WcfClientLibStorage client = new com.dalrenex.client.WcfClientLibStorage(MainActivity.mThisActivity, setting("ltoken"), null);
    client.updateUserEndPoint(setting("lendpoint"));
    for (FileNode fn : client.JsonDir("").Contents)
      if (fn.getKey().equals(name))
        return fn.getAttribute();
    // -1 when no root entry has that name.
    return -1;
  }

  static ArrayList<GladTask> tasks() {
    // The task table is opened for the read and closed again right away.
    TaskManager tm = new TaskManager(MainActivity.mThisActivity);
    tm.Open();
    ArrayList<GladTask> t = tm.GetAllTasks();
    tm.Close();
    return t;
  }

  static File localMyFiles() {
    // The local folder the first login attaches as My Files.
    return new File(Environment.getExternalStorageDirectory(), "Dalrenex Cloud");
  }

  File cloudMyFiles() {
    // Its counterpart on the server, inside the logged-in account's folder.
    return new File(serverRoot, "alice/" + MY_FILES);
  }

  @Test
  public void attachAFolderFromTheAttachedFoldersPage() {
    File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
    docs.mkdirs();
    // Clears the handler, so the check below proves that login installs UnCaughtException.
    Thread.setDefaultUncaughtExceptionHandler(null);
    MainActivity a = loginWithService();
    assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UnCaughtException);
    // the first login attached My Files by itself
    assertEquals(7, cloudAttribute(MY_FILES));

    a.findViewById(R.id.attachrow).performClick();
    AttachedFolders folders = page(a, AttachedFolders.class);
    assertEquals(MY_FILES, folders.listAdapter.getItem(0).getKey());
    folders.getView().findViewById(R.id.attach_new).performClick();
    ChoseFileDlg chooser = page(a, ChoseFileDlg.class);
    // The chooser walks from its top level to External Storage, then into Docs; the button then
    // picks the folder now shown.
    tap(chooser.mList, "External Storage");
    tap(chooser.mList, "Docs");
    chooser.mDownloadToBtn.performClick();

    // Like My Files, the attached folder's cloud name carries the device model.
    String name = "Docs (" + Build.MODEL + ")";
    waitFor("the attached page again", () -> page(a, AttachedFolders.class).listAdapter.getCount() == 2);
    assertEquals(name, page(a, AttachedFolders.class).listAdapter.getItem(1).getKey());
    assertEquals(7, cloudAttribute(name));
    // LocalFolders holds entries of the form name,path separated by ';', the new one last, as in
    // ";Docs (model),/storage/.../Docs".
    assertTrue(setting("LocalFolders").endsWith(";" + name + "," + docs.getPath()));
    // The service picks the new folder up on its own thread, so it is awaited.
    waitFor("the service's folder", () -> svc.get().m_LocalFolders.size() == 2);
    assertEquals(name, svc.get().m_LocalFolders.get(1).mName);
    assertEquals(a.getString(R.string.synchronization_folder_changed), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void syncBothWaysWithSyncNowAndWifiOnly() throws Exception {
    MainActivity a = loginWithService();
    waitFor("the service's folder", () -> svc.get().m_LocalFolders.size() == 1);
    LocalFolder folder = svc.get().m_LocalFolders.get(0);
    a.findViewById(R.id.attachrow).performClick();
    View page = page(a, AttachedFolders.class).getView();
    // Turns Wi-Fi only on before any change exists to sync.
    page.findViewById(R.id.syncWifiOnly).performClick();
    File local = localMyFiles(), cloud = cloudMyFiles();
    write(new File(local, "a.txt"), "written here");
    // Robolectric's FileObserver reports no CLOSE_WRITE: deliver the one Android would
    folder.onEvent(FileObserver.CLOSE_WRITE, "a.txt");
    write(new File(cloud, "b.txt"), "added there");
    page.findViewById(R.id.sync).performClick();
    // Runs the main looper so the toast posted by the sync button is shown.
    ShadowLooper.idleMainLooper();
    assertEquals(a.getString(R.string.syncing_started), ShadowToast.getTextOfLatestToast());
    // Wi-Fi only on a mobile network: nothing moves past the task thread's idle wait
    Thread.sleep(12000);
    assertFalse(new File(cloud, "a.txt").exists());
    assertFalse(new File(local, "b.txt").exists());

    ConnectivityManager cm = (ConnectivityManager) svc.get().getSystemService(Context.CONNECTIVITY_SERVICE);
    // Switches the active network to a connected Wi-Fi one; sync then proceeds, with up to 60 s
    // allowed.
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    waitFor("both files across", 60, () -> "written here".equals(read(new File(cloud, "a.txt")))
        && "added there".equals(read(new File(local, "b.txt"))));

    // The local delete reaches the server without a button press.
    new File(local, "a.txt").delete();
    waitFor("the cloud delete", 30, () -> !new File(cloud, "a.txt").exists());
    new File(cloud, "b.txt").delete();
    // The cloud delete is followed by a sync click before the local copy is expected to go.
    page.findViewById(R.id.sync).performClick();
    waitFor("the local delete", 30, () -> !new File(local, "b.txt").exists());
  }

  @Test
  public void detachAFolderAfterConfirming() {
    MainActivity a = loginWithService();
    waitFor("the service's folder", () -> svc.get().m_LocalFolders.size() == 1);
    a.findViewById(R.id.attachrow).performClick();
    AttachedFolders page = page(a, AttachedFolders.class);
    // The row is built straight from the adapter, since the list may have laid out no children;
    // its delete button asks for confirmation.
    page.listAdapter.getView(0, null, page.mList).findViewById(R.id.delete).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

    // With its only folder detached, the setting is removed altogether and reads as null.
    waitFor("the setting to drop it", () -> setting("LocalFolders") == null);
    waitFor("the service to stop it", () -> svc.get().m_LocalFolders.isEmpty());
    // An empty list shows a single placeholder row asking for a local folder.
    assertEquals(a.getString(R.string.please_select_a_local_folder), page.listAdapter.getItem(0).getKey());
    assertEquals(0, cloudAttribute(MY_FILES)); // still there, no longer an attached storage
  }

  @Test
  public void taskManagerRetriesAndDeletesTasks() throws Exception {
    MainActivity a = loginWithService();
    waitFor("the service's folder", () -> svc.get().m_LocalFolders.size() == 1);
    // two local files whose cloud names are taken by folders: their uploads fail
    File cloud = cloudMyFiles();
    new File(cloud, "memo").mkdir();
    new File(cloud, "notes").mkdir();
    write(new File(localMyFiles(), "memo"), "m");
    write(new File(localMyFiles(), "notes"), "n");
    a.findViewById(R.id.attachrow).performClick();
    page(a, AttachedFolders.class).getView().findViewById(R.id.sync).performClick();
    // Status 3 is the value the failed uploads carry; their rows show it as Failed.
    waitFor("two failed uploads", 60, () -> tasks().stream().filter(t -> t.mTaskStatus == 3).count() == 2);

    a.findViewById(R.id.taskmanrow).performClick();
    TaskManagerUI ui = page(a, TaskManagerUI.class);
    waitFor("the task list", () -> ui.listAdapter.getCount() == 2);
    // The order of the two tasks is not fixed, so the index of the notes task is found first.
    int notes = ui.listAdapter.getItem(0).mTaskPara1.endsWith("notes") ? 0 : 1;
    ViewGroup row = (ViewGroup) ui.listAdapter.getView(notes, null, ui.mList);
    // The row's first child shows the task type, the path and the status on separate lines.
    assertEquals("SYNCPUT\n/" + MY_FILES + "/notes\nFailed", ((TextView) row.getChildAt(0)).getText().toString());
    // Removing the blocking folder frees the name, so the retry triggered by the row's second
    // child can succeed.
    new File(cloud, "notes").delete();
    row.getChildAt(1).performClick(); // retry
    waitFor("the retried upload", 120, () -> "n".equals(read(new File(cloud, "notes"))));

    ((ViewGroup) ui.listAdapter.getView(1 - notes, null, ui.mList)).getChildAt(2).performClick(); // delete
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor("an empty list", () -> ui.listAdapter.getCount() == 0);
    assertTrue(tasks().isEmpty());
  }

  @Test
  public void aChangeOnTheServerRefreshesAndFetchesAFavouriteAgain() throws Exception {
    write(new File(serverRoot, "alice/a.txt"), "v1");
    MainActivity a = loginWithService();
    ListView list = currentList(a);
    // The favourite icon marks the file for an offline copy.
    list.getAdapter().getView(names(list).indexOf("a.txt"), null, list).findViewById(R.id.favIcon).performClick();
    // The cached copy's location is derived from the cloud path by OfflineManager.
    File cached = new File(OfflineManager.getLocalFilePathByCloudFullPath("/a.txt"));
    NotificationManager nm = (NotificationManager) svc.get().getSystemService(Context.NOTIFICATION_SERVICE);
    waitFor("the favourite's copy", 30, () -> "v1".equals(read(cached)) && shadowOf(nm).size() == 1);
    // Clears the fetch's notification, so the later count of one refers only to the change's.
    nm.cancelAll();

    // alice changes the file from elsewhere
    HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/storage/proxiedupload.up").openConnection();
    c.setRequestMethod("PUT");
    c.setDoOutput(true);
    // The upload names its target through the URL-encoded alternate path header and authenticates
    // with the stored token.
    c.setRequestProperty("x-glad-token", setting("ltoken"));
    c.setRequestProperty("x-glad-altpath", URLEncoder.encode("/a.txt", "UTF-8"));
    c.getOutputStream().write("v2, longer".getBytes());
    assertEquals(200, c.getResponseCode());

    waitFor("the copy fetched again, with a notification", 40,
        () -> "v2, longer".equals(read(cached)) && shadowOf(nm).size() == 1);
    // The listing was refreshed, not just the copy: "v2, longer" is 10 characters, so the new size
    // is 10.
    assertEquals(10, GladFileMgr.GFMGetFileNode("/a.txt").getSize()); // the listing was refreshed
    // the change's notification ("a.txt", "updated by ..."), then the fetch's, which replaces it
    waitFor("the cache notification", () -> "Cache Updated".equals(String.valueOf(
        shadowOf(nm).getNotification(R.string.app_name).extras.getCharSequence(Notification.EXTRA_TITLE))));
    Notification n = shadowOf(nm).getNotification(R.string.app_name);
    assertEquals("a.txt", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void aWipeQueuedForThisDeviceWipesAnswersAndSignsOut() {
    MainActivity a = loginWithService();
    // The stored host id is how the server addresses this device's commands and answers.
    String host = setting("LocalHostId");
    String cmd = server.queueCommand(host, "WIPEDEVICE");
    // The answer line is tab-separated: the command's id, Success, then true.
    waitFor("the answer", 40, () -> server.nodeResponses(host).contains(cmd + "\tSuccess\ttrue"));
    // Only then the change that signs the device out: signed out first, its answer would be refused.
    server.addWipeChange("alice", host);
    waitFor("the login form", 20, () -> a.findViewById(R.id.loginBtn) != null && a.findViewById(R.id.loginBtn).isShown());
    // A null LocalFolders shows the stored settings were cleared.
    assertNull(setting("LocalFolders")); // the stored settings are gone
  }

  @Test
  public void signingInAgainKeepsTheNewSessionPolled() throws Exception {
    MainActivity a = loginWithService();
    // LastChangeId is stored once the poll thread has handled its first poll.
    waitFor("the first poll", () -> setting("LastChangeId") != null);
    menu(a, R.id.menu_signout);
    Thread.sleep(6000); // a person's moment at the login form, past the stand-in's 5 s poll interval
    // Runs the work queued on the main thread during the wait before the form is filled in.
    ShadowLooper.idleMainLooper();
    submitLogin(a, "alice", "pw1", false);
    waitForList(a);
    String token = setting("ltoken");
    http("PUT", server.url() + "/storage/proxiedupload.up", token, "/later.txt", "a change after the new login");
    // The poll thread is up to date once the stored change id equals the server's latest.
    waitFor("the poll thread to handle it", 30, () -> ("" + server.lastChangeId()).equals(setting("LastChangeId")));
    // One more poll interval passes, so a later poll would have had time to sign the new session
    // out.
    Thread.sleep(6000);
    ShadowLooper.idleMainLooper();
    assertEquals(token, setting("ltoken"));
    assertTrue(currentList(a) != null); // the folder page, not the login form
    assertFalse(ShadowToast.showedToast("Token expired"));
  }

  @Test
  public void destroyingTheServiceEndsItsThreads() throws Exception {
    loginWithService();
    waitFor("the first poll", () -> setting("LastChangeId") != null);
    DropFolderService s = svc.get();
    // Destroying the service must end all four threads; each is given up to 10 s to finish.
    svc.destroy();
    for (Thread t : new Thread[] {s.mTaskThread, s.mScanThread, s.mPollThread, s.mCmdThread}) {
      t.join(10000);
      assertFalse(t.isAlive());
    }
  }
}
