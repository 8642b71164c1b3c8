package com.dalrenex.cloud;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrenex.client.WcfClientLibBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StandInServer;

/**
 * Starts the stand-in server on a free port with two accounts (alice, and bob who needs a second
 * step), resets the app's statics that outlive a Robolectric test, and drives the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  protected StandInServer server;
  protected File serverRoot;
  protected ActivityController<MainActivity> controller;

  @Before
  public void startServer() throws Exception {
    setStatic(GladSettings.class, "m_ConfigRoot", null);
    ((Map<?, ?>) getStatic(GladSettings.class, "mTableCreated")).clear();
    setStatic(GladFileMgr.class, "m_ConfigRoot", null);
    setStatic(GladFileMgr.class, "mCreated", false);
    setStatic(com.dalrenex.client.OfflineManager.class, "m_DalrenexRootCacheFolder", null);
    setStatic(MainApplication.class, "mClient", null);
    WcfClientLibBase.Filter = null;
    MainActivity.mThisActivity = null;
    MainActivity.mCurrentCopyFileNode = MainActivity.mCurrentCutFileNode = null;
    serverRoot = tmp.newFolder("server");
    server = StandInServer.start(0, serverRoot, "alice:pw1::Alice:Smith", "bob:pw2:2fa:Bob:Jones");
  }

  @After
  public void stopServer() throws InterruptedException {
    // Lets this test's background tasks end and post their results here, not in the next test.
    java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
    for (int i = 0; i < 250 && pool.getActiveCount() > 0; i++) {
      ShadowLooper.idleMainLooper();
      Thread.sleep(20);
    }
    server.stop();
  }

  protected MainActivity start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    return controller.get();
  }

  /** Fills the login form and taps Login; does not wait. */
  protected void submitLogin(MainActivity activity, String user, String password, boolean keep) {
    ((EditText) activity.findViewById(R.id.loginUser)).setText(user);
    ((EditText) activity.findViewById(R.id.loginPassword)).setText(password);
    ((EditText) activity.findViewById(R.id.loginAP)).setText(server.url());
    ((android.widget.CheckBox) activity.findViewById(R.id.checkBoxKeepSignedIn)).setChecked(keep);
    activity.findViewById(R.id.loginBtn).performClick();
  }

  /** Starts the app, logs alice in and waits for the root listing. */
  protected MainActivity login() {
    MainActivity activity = start();
    submitLogin(activity, "alice", "pw1", false);
    waitForList(activity);
    return activity;
  }

  /** The list of the folder page that shows now, once its listing has arrived. */
  protected ListView waitForList(MainActivity activity) {
    waitFor("a folder listing", () -> currentList(activity) != null);
    return currentList(activity);
  }

  protected static ListView currentList(MainActivity activity) {
    View list = activity.findViewById(android.R.id.list);
    if (!(list instanceof ListView) || !list.isShown() || ((ListView) list).getAdapter() == null)
      return null;
    return (ListView) list;
  }

  /** The names the list shows, in order. */
  protected static java.util.List<String> names(ListView list) {
    java.util.List<String> names = new java.util.ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++)
      names.add(((FileNode) list.getAdapter().getItem(i)).getKey());
    return names;
  }

  /** Taps the row that shows the given name (a row not laid out yet is made by the adapter). */
  protected static void tap(ListView list, String name) {
    int i = names(list).indexOf(name);
    assertTrue("no row " + name, i >= 0);
    View row = list.getChildAt(i - list.getFirstVisiblePosition());
    list.performItemClick(row != null ? row : list.getAdapter().getView(i, null, list), i, i);
    ShadowLooper.idleMainLooper();
  }

  /** The page of that class once it shows. */
  protected static <T extends Fragment> T page(MainActivity a, Class<T> c) {
    Object[] found = new Object[1];
    waitFor(c.getSimpleName(), () -> {
      for (Fragment f : a.getSupportFragmentManager().getFragments())
        if (c.isInstance(f) && f.getView() != null && f.getView().isShown())
          found[0] = f;
      return found[0] != null;
    });
    return c.cast(found[0]);
  }

  /** A file's text, or null when it is not there. */
  protected static String read(File f) {
    try {
      return new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8);
    } catch (java.io.IOException e) {
      return null;
    }
  }

  /** One HTTP call to the stand-in as another device would make it; returns the reply's text. */
  protected static String http(String method, String url, String token, String altpath, String body) throws Exception {
    java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
    c.setRequestMethod(method);
    if (token != null) c.setRequestProperty("x-glad-token", token);
    if (altpath != null) c.setRequestProperty("x-glad-altpath", java.net.URLEncoder.encode(altpath, "UTF-8"));
    if (body != null) {
      c.setDoOutput(true);
      try (java.io.OutputStream o = c.getOutputStream()) {
        o.write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
      }
    }
    return new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
  }

  /** Runs the main looper until the condition holds (background tasks run on real threads). */
  protected static void waitFor(String what, BooleanSupplier condition) {
    waitFor(what, 40, condition);
  }

  protected static void waitFor(String what, int seconds, BooleanSupplier condition) {
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (System.currentTimeMillis() < end) {
      ShadowLooper.idleMainLooper();
      if (condition.getAsBoolean())
        return;
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        break;
      }
    }
    fail("timed out waiting for " + what);
  }

  /** The message of the dialog shown last, once one shows. */
  protected static String waitForDialogMessage() {
    waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    Dialog dialog = ShadowDialog.getLatestDialog();
    TextView message = dialog.findViewById(android.R.id.message);
    assertTrue(message != null);
    return message.getText().toString();
  }

  protected static Object getStatic(Class<?> c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, value);
  }

  /** View and sort choices are app statics that outlive a test. */
  @Before
  public void resetViewAndSort() {
    MainActivity.SortMode = MainActivity.ViewMode = 0;
    MainActivity.ViewRc = R.layout.row;
  }

  /** Taps an item of the options menu (the toolbar's, after login). */
  protected static void menu(MainActivity activity, int id) {
    ShadowLooper.idleMainLooper();
    android.view.Menu menu = ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu();
    assertTrue(menu.findItem(id) != null);
    menu.performIdentifierAction(id, 0);
    ShadowLooper.idleMainLooper();
  }
}
