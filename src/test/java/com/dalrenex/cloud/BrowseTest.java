/*
 * Drives the app under Robolectric against the test server and checks what the folder pages, file
 * page and special lists show. Each test writes files straight into the server's folder for alice
 * (or uploads them through HTTP as another device), logs in through the base class, then waits on
 * the pager's current page. waitForPage is the sync point: it idles the main looper until the
 * shown DirListFragment has the wanted folder, has shown its list and lists the wanted name, so
 * any assertion made after it sees a finished listing.
 */
package com.dalrenex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/** Browsing: folders, refresh, sort, views, file page, network state, search, recent and changes. */
public class BrowseTest extends AppTestBase {
  /**
   * Set by each test from login(); the helpers below read the current page through it.
   */
  MainActivity activity;

  /** The page the pager shows now. */
  DirListFragment page() {
    return (DirListFragment) activity.GetCurrentItem();
  }

  /** The names the shown folder page lists, once its listing is in and holds the given name. */
  List<String> waitForPage(String dir, String holds) {
    // The page must be both on the given folder and shown, because the pager can still hold the
    // previous folder's page while the new listing loads.
    waitFor(dir + " listing", () -> activity.GetCurrentItem() instanceof DirListFragment
        && dir.equals(page().currentDir) && page().mListShown
        && (holds == null || names(page().mList).contains(holds)));
    return names(page().mList);
  }

  void tap(String name) {
    tap(page().mList, name);
  }

  /**
   * Builds a fresh row from the adapter, so it works even for rows the list has not laid out.
   */
  View row(String name) {
    ListView list = page().mList;
    return list.getAdapter().getView(names(list).indexOf(name), null, list);
  }

  /** The bitmap an image view shows, when it came from a download rather than a resource. */
  static Bitmap loaded(View image) {
    // getCreatedFromResId() is -1 for a drawable not built from a resource, which here means a
    // downloaded image rather than a placeholder icon.
    Drawable d = ((ImageView) image).getDrawable();
    return d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() == -1 ? ((BitmapDrawable) d).getBitmap() : null;
  }

  String title() {
    return activity.getSupportActionBar().getTitle().toString();
  }

  /**
   * The file lands under serverRoot/alice, the folder the server serves for that account, and its
   * time drives the date shown and the date sort.
   */
  File write(String path, String text, long time) throws Exception {
    File f = new File(serverRoot, "alice/" + path);
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), text);
    f.setLastModified(time);
    return f;
  }

  /** Logs in to the stand-in as another device would and makes one call; returns the reply. */
  String call(String user, String pw, String method, String url, String altpath, String body) throws Exception {
    // The login reply carries the token as JsonLoginResult.Cookie, which the second call sends as
    // its token header.
    String login = http("POST", server.url() + "/namespace/n.svc/jsonlogin", null, null,
        "<JsonLogin xmlns=\"http://tempuri.org/\"><username>" + user + "</username><password>" + pw + "</password></JsonLogin>");
    return http(method, url, new JSONObject(login).getJSONObject("JsonLoginResult").getString("Cookie"), altpath, body);
  }

  @Test
  public void browseFoldersUpAndBack() throws Exception {
    new File(serverRoot, "alice/Photos/Trip").mkdirs();
    // The size and date the row shows must match this file: "hello" is 5 bytes.
    File notes = write("notes.txt", "hello", 1709634030000L);
    activity = login();
    assertTrue(waitForPage("", "notes.txt").contains("Photos"));
    View row = row("notes.txt");
    // The expected date is formatted from the file's own time in the test's time zone, so it
    // matches however the platform stored the time.
    assertEquals("5 Bytes , " + new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").format(notes.lastModified()),
        ((TextView) row.findViewById(R.id.fileattr)).getText().toString());
    assertEquals(R.drawable.txt, shadowOf(((ImageView) row.findViewById(R.id.fileIcon)).getDrawable()).getCreatedFromResId());
    assertEquals(R.drawable.tint_folder2,
        shadowOf(((ImageView) row("Photos").findViewById(R.id.fileIcon)).getDrawable()).getCreatedFromResId());

    // Each tap opens a deeper page and renames the title after the folder.
    tap("Photos");
    assertEquals(List.of("Trip"), waitForPage("Photos", "Trip"));
    assertEquals("Photos", title());
    tap("Trip");
    waitForPage("Photos/Trip", null);
    assertEquals("Trip", title());
    TextView empty = page().getView().findViewById(0x00ff0001); // the id the page gives its empty view
    assertEquals("(Empty Folder)", empty.getText().toString());
    // Back from Trip returns to Photos, leaving two pages (root and Photos), so index 2 has no
    // title.
    activity.onBackPressed();
    waitForPage("Photos", "Trip");
    assertEquals("Photos", title());
    assertEquals("", activity.mSectionsPagerAdapter.getPageTitle(2)); // past the last page
    activity.onBackPressed();
    waitForPage("", "notes.txt");
    assertEquals(activity.mSectionsPagerAdapter.getPageTitle(0), title());
    // A third back at the root has no page left to return to and closes the activity.
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  /** A sibling whose name starts with the old folder's name gets a page of its own. */
  @Test
  public void siblingFolderGetsItsOwnPage() throws Exception {
    // Photos2 shares the prefix Photos, which is the case this test covers.
    write("Photos/a.jpg", "a", 1000L);
    write("Photos2/b.jpg", "b", 1000L);
    activity = login();
    waitForPage("", "Photos2");
    tap("Photos");
    waitForPage("Photos", "a.jpg");
    activity.mViewPager.setCurrentItem(0); // swipe back to the root page
    waitForPage("", "Photos2");
    tap("Photos2");
    assertEquals(List.of("b.jpg"), waitForPage("Photos2", null));
    assertEquals("Photos2", title());
  }

  @Test
  public void refreshShowsFilesAddedOnTheServer() throws Exception {
    activity = login();
    // Each refresh path is tried with a file added after the last listing, so only a new listing
    // can show it.
    write("swiped.txt", "1", 1000L);
    page().onRefresh(); // what the page's SwipeRefreshLayout calls on a swipe
    waitForPage("", "swiped.txt");
    write("button.txt", "2", 1000L);
    page().getView().findViewById(R.id.menu_refresh).performClick();
    waitForPage("", "button.txt");
    write("menu.txt", "3", 1000L);
    assertTrue(shadowOf(activity).clickMenuItem(R.id.dirfrag_refresh));
    waitForPage("", "menu.txt");
  }

  @Test
  public void sortByNameAndDateAndDefaultOrder() throws Exception {
    // Times make the date order b (3000_000), c (2000_000), a (1000_000), unlike the name order a,
    // b, c.
    write("S/b.txt", "b", 3000_000L);
    write("S/a.txt", "a", 1000_000L);
    write("S/c.txt", "c", 2000_000L);
    write("S/Zed/x.txt", "x", 1000L);
    activity = login();
    tap("S");
    // The folder Zed comes first in the name order, ahead of the files.
    assertEquals(List.of("Zed", "a.txt", "b.txt", "c.txt"), waitForPage("S", "c.txt"));

    // Sorting is done first through the page's popup menu, then through the options menu, both
    // ways.
    page().getView().findViewById(R.id.btn_menu).performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_sortdate));
    // By date the newest file comes first while Zed stays first.
    waitFor("by date", () -> names(page().mList).equals(List.of("Zed", "b.txt", "c.txt", "a.txt")));
    assertTrue(shadowOf(activity).clickMenuItem(R.id.dirfrag_sort_by_name));
    waitFor("by name", () -> names(page().mList).equals(List.of("Zed", "a.txt", "b.txt", "c.txt")));
    assertTrue(shadowOf(activity).clickMenuItem(R.id.dirfrag_sort_by_date));
    waitFor("by date", () -> names(page().mList).equals(List.of("Zed", "b.txt", "c.txt", "a.txt")));
  }

  /** List view and icon view; in icon view pictures get their thumbnail from the server. */
  @Test
  public void switchListAndIconViewWithThumbnails() throws Exception {
    File pic = new File(serverRoot, "alice/cat.png");
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, 1), "png", pic);
    activity = login();
    waitForPage("", "cat.png");
    waitFor("the picture's thumbnail", () -> loaded(row("cat.png").findViewById(R.id.thumbIcon)) != null);
    // A width of 8 shows the view holds the picture's own bitmap, not an icon.
    assertEquals(8, loaded(row("cat.png").findViewById(R.id.thumbIcon)).getWidth());
    // View mode 0, set by the base class before each test, gives vertical rows with thumbnails.
    assertEquals(LinearLayout.VERTICAL, ((LinearLayout) row("cat.png")).getOrientation());

    // The list view makes horizontal rows and hides the thumbnail; the icon button switches back.
    page().getView().findViewById(R.id.menu_listview).performClick();
    waitForPage("", "cat.png");
    assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) row("cat.png")).getOrientation());
    assertEquals(View.GONE, row("cat.png").findViewById(R.id.thumbIcon).getVisibility());
    page().getView().findViewById(R.id.menu_iconview).performClick();
    waitForPage("", "cat.png");
    assertEquals(LinearLayout.VERTICAL, ((LinearLayout) row("cat.png")).getOrientation());
    // The options-menu item toggles from icon view back to list view.
    assertTrue(shadowOf(activity).clickMenuItem(R.id.dirfrag_change_view));
    waitForPage("", "cat.png");
    assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) row("cat.png")).getOrientation());
  }

  @Test
  public void filePageShowsNameSizeAndPage() throws Exception {
    write("Docs/a.txt", "a", 1000L);
    write("report.txt", "a line\n".repeat(120), 1000L); // three pages of 50 lines
    activity = login();
    // Opening Docs first leaves a folder page behind, which the check after the file page opens
    // depends on.
    tap("Docs");
    waitForPage("Docs", "a.txt");
    activity.onBackPressed();
    waitForPage("", "report.txt");
    tap("report.txt");
    waitFor("the file page", () -> activity.GetCurrentItem() instanceof FileFragment);
    assertNull(activity.GetCurDirEx()); // the Docs page left before is not handed out as current
    View v = ((FileFragment) activity.GetCurrentItem()).getView();
    assertEquals("report.txt", title());
    // 120 lines of "a line\n" at 7 bytes each make 840 bytes; at 50 lines a page that is 50, 50
    // and 20, hence 3 pages.
    assertEquals("840 Bytes", ((TextView) v.findViewById(R.id.textViewFileSize)).getText().toString());
    ListView pages = v.findViewById(android.R.id.list);
    waitFor("the first page's row", () -> pages.getChildCount() > 0);
    View pageRow = pages.getChildAt(0); // the list's own row: a detached one's page could come in first
    assertEquals("report.txt", ((TextView) pageRow.findViewById(R.id.pagename)).getText().toString());
    ImageView image = pageRow.findViewById(R.id.imageView1);
    waitFor("the page image", () -> loaded(image) != null);
    // Rows for later pages arrive after the first, so the count is waited for.
    waitFor("a row per page", () -> pages.getAdapter().getCount() == 3);
    assertEquals("Page 1 of 3", ((TextView) v.findViewById(R.id.pageInfo)).getText().toString());
  }

  @Test
  public void disconnectedRowFollowsTheNetwork() throws Exception {
    activity = login();
    View discRow = page().getView().findViewById(R.id.disctableRow);
    assertEquals(View.GONE, discRow.getVisibility());
    ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    // The live network info is kept so it can be put back after the disconnected one.
    NetworkInfo up = cm.getActiveNetworkInfo();
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    waitFor("the disconnected row", () -> discRow.getVisibility() == View.VISIBLE);
    shadowOf(cm).setActiveNetworkInfo(up);
    activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    waitFor("the row hidden", () -> discRow.getVisibility() == View.GONE);
    controller.destroy(); // a destroyed page no longer gets the broadcast
    // Destroying the activity must also unregister the page's network receiver.
    assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
        .noneMatch(r -> r.getBroadcastReceiver() instanceof NetworkStateReceiver));
  }

  @Test
  public void searchMatchesNamesInTheWholeAccount() throws Exception {
    write("Photos/beach.jpg", "x", 1000L);
    write("Docs/Beach-notes.txt", "x", 1000L);
    write("notes.txt", "x", 1000L);
    activity = login();
    ((EditText) activity.findViewById(R.id.editSearchText)).setText("beach");
    activity.findViewById(R.id.btn_search).performClick();
    // The search page is listed under this fixed folder id, which waitForPage compares with
    // currentDir.
    List<String> found = waitForPage("4A1ADDAD-93CF-4F43-A7F3-D1036A522665", "beach.jpg");
    // Both names holding "beach" in any case match, in folders and at the root; notes.txt does
    // not.
    assertEquals(List.of("Beach-notes.txt", "beach.jpg"), found);
    assertEquals("Search Result", title());
  }

  @Test
  public void recentListsTheFilesChangedLast() throws Exception {
    write("Docs/old.txt", "x", 1000L);
    // new.txt has the later time (2000_000 against 1000), so it comes first although old.txt sits
    // deeper.
    write("new.txt", "x", 2000_000L);
    activity = login();
    activity.findViewById(R.id.recent).performClick();
    List<String> recent = waitForPage("ACBCC443-8F37-42EE-B2F2-7B9F222E4602", "old.txt");
    assertEquals(List.of("new.txt", "old.txt"), recent);
    assertEquals("Recent", title());
  }

  @Test
  public void filesSharedWithMeListsAnotherAccountsShare() throws Exception {
    // carol is added after the server starts so she can share a folder with alice before alice
    // logs in.
    server.addAccount("carol:pw3::Carol:Doe");
    new File(serverRoot, "carol/Plans").mkdirs();
    new File(serverRoot, "carol/Private").mkdirs();
    // Only Plans is shared; Private must stay out of alice's list.
    String reply = call("carol", "pw3", "POST", server.url() + "/namespace/n.svc/jsonshare", null,
        "<JsonShareFileFolder xmlns=\"http://tempuri.org/\"><Path>Plans</Path><EmailAccts>alice</EmailAccts>"
            + "<isFolder>true</isFolder></JsonShareFileFolder>");
    // The reply text is the failure message, so a refused share shows why.
    assertTrue(reply, new JSONObject(reply).getBoolean("Success"));
    activity = login();
    activity.findViewById(R.id.myshares).performClick();
    assertEquals(List.of("Plans"), waitForPage("69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8", "Plans"));
    assertEquals("Files shared with me", title());
  }

  /** On a large screen in landscape the folder page's right panel lists the folder's changes. */
  @Test
  @Config(qualifiers = "xlarge-land")
  public void recentChangesPanelListsTheFoldersChangesNewestFirst() throws Exception {
    // Each upload goes to the path given as altpath with the path itself as content; c.txt lies
    // outside Docs, so the Docs panel shows three changes.
    for (String path : new String[] {"Docs/a.txt", "Other/c.txt", "Docs/b.txt"})
      call("alice", "pw1", "PUT", server.url() + "/storage/proxiedupload.up", path, path);
    activity = login();
    waitForPage("", "Docs");
    tap("Docs");
    waitForPage("Docs", "b.txt");
    RecentChanges panel = (RecentChanges) page().getChildFragmentManager().findFragmentById(R.id.rightview);
    // The panel loads on its own, so the wait is for its list to be shown with all three rows.
    waitFor("the changes", () -> panel.mListShown && panel.listAdapter.getCount() == 3);
    List<String> rows = new ArrayList<>();
    for (int r = 0; r < 3; r++) {
      View row = panel.listAdapter.getView(r, null, panel.mList);
      rows.add(((TextView) row.findViewById(R.id.fullpath)).getText() + " " + ((TextView) row.findViewById(R.id.faction)).getText());
      // The abbreviation is taken from alice's full name, Alice Smith, given when the server
      // starts.
      assertEquals("AS", ((TextView) row.findViewById(R.id.abbrevname)).getText().toString());
      TextDrawable clip = (TextDrawable) ((ImageView) row.findViewById(R.id.contact_clip)).getDrawable();
      // The avatar colour is the one ColorGenerator.MATERIAL picks for the account name.
      assertEquals(ColorGenerator.MATERIAL.getColor("alice"), clip.getPaint().getColor());
      assertTrue(clip.getIntrinsicWidth() != 0 && clip.getIntrinsicHeight() != 0); // an ImageView skips 0 x 0
    }
    // Newest first: b.txt, then a.txt, then the making of Docs by the first upload.
    assertEquals(List.of("Docs/b.txt updatefile", "Docs/a.txt updatefile", "Docs createdir"), rows);
  }
}
