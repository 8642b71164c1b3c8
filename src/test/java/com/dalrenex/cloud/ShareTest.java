/*
 * Tests the app's sharing features against a local test server, in four flows: the sharing page
 * with its list of grants, the public link and removal; the invite pages for several addresses;
 * the quick share dialog; and the web share page. Each test seeds files under serverRoot and logs
 * in. It then drives the UI through fragments and dialogs that load in the background, waiting for
 * each one through the helpers at the end. Some tests first set up state through the server's own
 * JSON calls. Every result is checked on the server by listing what the receiving account now sees
 * shared with it.
 */
package com.dalrenex.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.StandInServer;

public class ShareTest extends AppTestBase {

  @Test
  public void sharingPageListsRemovesAndLinks() throws Exception {
    // A file placed in the account's folder under serverRoot appears at the root of that account's
    // listing in the app.
    Files.write(new File(serverRoot, "alice/a.txt").toPath(), "hello".getBytes());
    // Adds a second account to receive the share; the same string form is passed to start(...) in
    // the web page test.
    server.addAccount("carol:pw3::Carol:Doe");
    // Logs in over HTTP, not through the UI, so the share exists before the app ever shows the
    // file.
    String alice = httpLogin("alice", "pw1");
    // Creates the share for a.txt; its Guid is what the grant call below needs to name the share.
    String guid = post(alice, "jsonpeeraddshare", "JsonPeerAddShare", "<PathLocation>a.txt</PathLocation>")
        .getJSONObject("JsonPeerAddShareResult").getString("Guid");
    // Grants read access only, so the listing below reports access level 1.
    post(alice, "jsonpeeraddshareacl", "JsonPeerAddShareACL", "<UserEmail>carol</UserEmail><ShareGuid>" + guid + "</ShareGuid><CanRead>true</CanRead>");
    // One entry, "a.txt 1": the name, then AccessControl 1 for read-only.
    assertEquals(List.of("a.txt 1"), sharedWithMe("carol", "pw3"));

    MainActivity activity = login();
    longPressShare(activity, "a.txt");
    // Waits until the sharing page's progress view hides, so the adapter holds the server's
    // grants.
    View page = waitForAcls(activity);
    ListView acls = page.findViewById(android.R.id.list);
    assertEquals(1, acls.getAdapter().getCount());
    View row = acls.getChildAt(0);
    assertEquals("carol", ((TextView) row.findViewById(R.id.shareemail)).getText().toString());
    // The row's second line combines the expiry ("Never", since none was set) with the access
    // level, ReadOnly to match CanRead alone.
    assertEquals("Expired in:Never     ReadOnly", ((TextView) row.findViewById(R.id.sharepath)).getText().toString());
    assertTrue(((ImageView) row.findViewById(R.id.fileIcon)).getDrawable() instanceof TextDrawable);

    // the public link, on the server and on the clipboard
    CheckBox pub = page.findViewById(R.id.pub_enabled);
    // Turning the checkbox on asks the server for a public link; the text fills in later, hence
    // the wait.
    pub.performClick();
    TextView link = page.findViewById(R.id.PublicLink);
    waitFor("the public link", () -> link.isShown() && link.getText().length() > 0);
    // Fetches the link with no token, so the file's content is reachable without a login.
    assertEquals("hello", http("GET", link.getText().toString(), null, null, null));
    page.findViewById(R.id.copyBtn).performClick();
    ClipboardManager cb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    // The copy button puts the exact link text on the clipboard as the first item of the primary
    // clip.
    assertEquals(link.getText().toString(), cb.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals("link is copied to clipboard", ShadowToast.getTextOfLatestToast());

    // removing carol, after the confirmation
    acls.getChildAt(0).findViewById(R.id.delete).performClick();
    // Deleting a grant first asks for confirmation, naming the address in the message.
    assertEquals("Cancel Sharing to:carol?", waitForDialogMessage());
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // With its only grant removed, the page shows its empty view instead of the list.
    waitFor("the empty list", () -> page.findViewById(R.id.emptyTextContainer).isShown());
    // The server no longer lists the file for the second account.
    assertEquals(List.of(), sharedWithMe("carol", "pw3"));
  }

  /**
   * The share entry here comes from the file page's popup menu, not a long press. Two addresses
   * are invited at once, and write access is chosen, so the server grants level 3.
   */
  @Test
  public void inviteFromTheFilePageSharesWithAnAccountAndAGuest() throws Exception {
    Files.write(new File(serverRoot, "alice/a.txt").toPath(), "hello".getBytes());
    server.addAccount("carol:pw3::Carol:Doe");
    MainActivity activity = login();
    // Tapping a file row opens its FileFragment page.
    tap(currentList(activity), "a.txt");
    View file = waitForPage(activity, FileFragment.class);
    file.findViewById(R.id.btn_menu).performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    // Robolectric does not dispatch a popup item click by itself, so the test calls the stored
    // listener directly with the share item.
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_share));
    // The sharing page's floating add button starts the invite pages.
    waitForAcls(activity).findViewById(R.id.share_acls_fab_add_person).performClick();

    View invite = waitForPage(activity, ShareUser.class);
    ((EditText) invite.findViewById(R.id.editTextEmail)).setText("carol, dave");
    invite.findViewById(R.id.continuebtn).performClick();
    View guest = waitForPage(activity, ShareAccount.class);
    ((RadioButton) guest.findViewById(R.id.radio_create_guest)).setChecked(true);
    guest.findViewById(R.id.continuebtn).performClick();
    View protect = waitForPage(activity, ShareProtect.class);
    ((RadioButton) protect.findViewById(R.id.radio_share_write)).setChecked(true);
    protect.findViewById(R.id.sharebtn).performClick();
    // The toast confirms the invitation mail once sharing is done.
    assertEquals("Share email sent", ShadowToast.getTextOfLatestToast());

    ListView acls = waitForAcls(activity).findViewById(android.R.id.list);
    // Both addresses are listed on the sharing page, in the order they were typed.
    assertEquals(List.of("carol", "dave"), List.of(acls.getAdapter().getItem(0).toString(), acls.getAdapter().getItem(1).toString()));
    assertTrue(((TextView) acls.getChildAt(0).findViewById(R.id.sharepath)).getText().toString().endsWith("ReadWrite"));
    // Level 3 is write access, matching ReadWrite on the row.
    assertEquals(List.of("a.txt 3"), sharedWithMe("carol", "pw3"));
  }

  /**
   * Each invite page rejects missing input with a toast. The back buttons then walk the pages in
   * reverse, and cancel leaves no grant behind.
   */
  @Test
  public void inviteChecksItsFieldsAndGoesBack() throws Exception {
    Files.write(new File(serverRoot, "alice/a.txt").toPath(), "hello".getBytes());
    MainActivity activity = login();
    longPressShare(activity, "a.txt");
    // The page's invite menu item opens the same invite pages as the add button.
    waitForAcls(activity).findViewById(R.id.menu_invite).performClick();
    View invite = waitForPage(activity, ShareUser.class);
    invite.findViewById(R.id.continuebtn).performClick();
    // Continuing with an empty address field stays on the page and shows this toast.
    assertEquals("Email missing", ShadowToast.getTextOfLatestToast());
    ((EditText) invite.findViewById(R.id.editTextEmail)).setText("dave");
    invite.findViewById(R.id.continuebtn).performClick();
    // Accepts the account page's defaults.
    waitForPage(activity, ShareAccount.class).findViewById(R.id.continuebtn).performClick();
    View protect = waitForPage(activity, ShareProtect.class);
    protect.findViewById(R.id.sharebtn).performClick();
    // With the protection page's defaults and no password typed, sharing is refused.
    assertEquals("Password is missing", ShadowToast.getTextOfLatestToast());
    protect.findViewById(R.id.backbtn).performClick();
    waitForPage(activity, ShareAccount.class).findViewById(R.id.backbtn).performClick();
    waitForPage(activity, ShareUser.class).findViewById(R.id.cancelbtn).performClick();
    // Nothing was granted, so the sharing page's list is empty.
    assertEquals(0, ((ListView) waitForAcls(activity).findViewById(android.R.id.list)).getAdapter().getCount());
  }

  /**
   * With the server as AppTestBase starts it, the share menu item opens the quick share dialog
   * rather than the web page dialog.
   */
  @Test
  public void quickShareOfAFolderReachesTheOtherAccount() throws Exception {
    new File(serverRoot, "alice/Docs").mkdirs();
    server.addAccount("carol:pw3::Carol:Doe");
    MainActivity activity = login();
    tap(currentList(activity), "Docs");
    waitForFolder(activity, "Docs");
    shadowOf(activity).clickMenuItem(R.id.menu_share);
    // Fills the address and an expiry of 7 days.
    AlertDialog dlg = quickShare("carol", "7");
    ((CheckBox) dlg.findViewById(R.id.fullctrl)).setChecked(true);
    dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The result comes back later as a toast, so the test waits for it.
    waitFor("the share", () -> "Shared with carol".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(List.of("Docs 3"), sharedWithMe("carol", "pw3"));
  }

  @Test
  public void quickShareChecksItsFields() throws Exception {
    new File(serverRoot, "alice/Docs").mkdirs();
    Files.write(new File(serverRoot, "alice/a.txt").toPath(), "hello".getBytes());
    MainActivity activity = login();
    // a file at the root shares the root, which the server refuses
    tap(currentList(activity), "a.txt");
    waitForPage(activity, FileFragment.class);
    shadowOf(activity).clickMenuItem(R.id.menu_share);
    // The server's refusal comes back as a toast carrying its error code.
    quickShare("carol", "7").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor("the failure", () -> "Failed to share:PATH_NOT_FOUND".equals(ShadowToast.getTextOfLatestToast()));
    // the folder's share button, with no web share page on the server
    activity.onBackPressed();
    tap(currentList(activity), "Docs");
    // This time the folder page's own share button is used, not the options menu.
    waitForFolder(activity, "Docs").findViewById(R.id.menu_share).performClick();
    quickShare("", "7").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // An empty address is reported in a dialog message, not a toast, using the app's string
    // resource.
    assertEquals(activity.getString(R.string.mainactivity_email_is_required), waitForDialogMessage());
    // Opens the dialog again, through the options menu, for the second check.
    shadowOf(activity).clickMenuItem(R.id.menu_share);
    quickShare("carol", "").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // An empty day count gets its own required-field message.
    assertEquals(activity.getString(R.string.mainactivity_expiration_days_is_required), waitForDialogMessage());
  }

  /**
   * Here the share button opens a web page in a dialog. The page's script posting its form is
   * replayed by hand, and the WebView client's callbacks are fed the close page so that the dialog
   * dismisses itself.
   */
  @Test
  public void webSharePageSharesAndCloses() throws Exception {
    server.stop();
    // Restarts the server with the two accounts and its third argument set to true; with this
    // server the activity's MobileJSExist flag becomes set after login.
    server = StandInServer.start(0, serverRoot, true, "alice:pw1::Alice:Smith", "carol:pw3::Carol:Doe");
    new File(serverRoot, "alice/Docs").mkdirs();
    MainActivity activity = login();
    // The flag must be set before the share button is pressed, or the quick share dialog would
    // open instead.
    waitFor("the portal ping", () -> activity.MobileJSExist);
    tap(currentList(activity), "Docs");
    waitForFolder(activity, "Docs").findViewById(R.id.menu_share).performClick();
    // The ticket page's URL starts with this prefix; the ticket follows t=.
    String page = server.url() + "/portal/RawWebAppPage.aspx?t=";
    View dlg = waitForWebPage(activity);
    WebView web = dlg.findViewById(R.id.webView1);
    // The WebView loads asynchronously; the shadow records the URL it was last told to load.
    waitFor("the ticket page", () -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(page));
    String url = shadowOf(web).getLastLoadedUrl();
    assertEquals("Sharing", ((TextView) dlg.findViewById(R.id.titleText)).getText().toString());
    // Robolectric's WebView renders nothing, so the same URL is fetched over HTTP to check the
    // page names the folder.
    assertTrue(http("GET", url, null, null, null).contains("<p>Docs</p>"));

    dlg.findViewById(R.id.menu_next).performClick();
    // Runs the work the button posted to the main thread, which makes the WebView load a
    // javascript: URL calling the page's handler.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(web).getLastLoadedUrl().contains("mobileActionAndroidClicked();"));
    // what the page's script does: it posts its form and the server sends the WebView on to /closewin.htm
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    // Redirects are not followed, so the Location header, a path on the server, can be read and
    // prefixed with the server's URL.
    c.setInstanceFollowRedirects(false);
    c.setDoOutput(true);
    // The form body sends the second account with a day count of 0, which grants read access
    // (level 1 below).
    c.getOutputStream().write("emails=carol&days=0".getBytes(StandardCharsets.UTF_8));
    String close = server.url() + c.getHeaderField("Location");
    WebViewClient client = shadowOf(web).getWebViewClient();
    // The client must return false, so the WebView itself loads the close page.
    assertFalse(client.shouldOverrideUrlLoading(web, close));
    client.onPageStarted(web, close, null);
    // Robolectric does not call the client, so the page start and finish are delivered by hand;
    // finishing the close page removes the dialog.
    client.onPageFinished(web, close);
    shadowOf(Looper.getMainLooper()).idle();
    // The dialog's fragment, tagged webpageui, is gone once the main looper has run.
    assertNull(activity.getSupportFragmentManager().findFragmentByTag("webpageui"));
    assertEquals(List.of("Docs 1"), sharedWithMe("carol", "pw3"));
  }

  /** The page of that folder, once listed. */
  private static View waitForFolder(MainActivity activity, String dir) {
    // A one-element array lets the lambda hand back the view, since a lambda can only capture
    // effectively final locals.
    View[] page = new View[1];
    waitFor(dir, () -> {
      // Scans every fragment, keeping the DirListFragment whose current folder matches and whose
      // list already has an adapter, meaning the listing has loaded.
      for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments())
        if (f instanceof DirListFragment && dir.equals(((DirListFragment) f).getCurrentDir()) && f.getView() != null
            && ((ListView) f.getView().findViewById(android.R.id.list)).getAdapter() != null)
          page[0] = f.getView();
      return page[0] != null;
    });
    return page[0];
  }

  /** The view of the web page dialog, once it shows. */
  private static View waitForWebPage(MainActivity activity) {
    // Both the fragment and its view are checked, because the view exists only some time after the
    // fragment is added.
    waitFor("the web page dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("webpageui") != null
        && activity.getSupportFragmentManager().findFragmentByTag("webpageui").getView() != null);
    return activity.getSupportFragmentManager().findFragmentByTag("webpageui").getView();
  }

  /** Fills the quick share dialog that shows. */
  private static AlertDialog quickShare(String email, String days) {
    // Takes the most recent dialog, so it must be called right after the share action opened it.
    AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) dlg.findViewById(R.id.editTextAccessPoint)).setText(email);
    ((EditText) dlg.findViewById(R.id.editText1)).setText(days);
    return dlg;
  }

  /** Long-presses a row of the current list and picks "Share" from its menu. */
  private static void longPressShare(MainActivity activity, String name) {
    ListView list = currentList(activity);
    // The row's position in names(list) is used as a child index, so the row must be among the
    // list's laid-out children; showContextMenu returns true only when a menu appeared.
    assertTrue(list.getChildAt(names(list).indexOf(name)).showContextMenu());
    // The context menu shows as a dialog; its first item is Share.
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
  }

  private static View waitForPage(MainActivity activity, Class<? extends android.support.v4.app.Fragment> type) {
    // page(...) waits for a fragment of the given type and returns its view.
    return page(activity, type).getView();
  }

  /** The sharing page, once its list has loaded. */
  private static View waitForAcls(MainActivity activity) {
    View acls = waitForPage(activity, ShareAcls.class);
    // The progress view hides once the grants have loaded.
    waitFor("the sharing page's list", () -> !acls.findViewById(R.id.progressContainer).isShown());
    return acls;
  }

  // ---- the server's own HTTP calls ----

  private String httpLogin(String user, String pw) throws Exception {
    // The token returned as Cookie is what later calls pass as their token.
    return post(null, "jsonlogin", "JsonLogin", "<username>" + user + "</username><password>" + pw + "</password>")
        .getJSONObject("JsonLoginResult").getString("Cookie");
  }

  private JSONObject post(String token, String call, String root, String args) throws Exception {
    // Wraps the arguments in an element named after the call's root, in the tempuri.org namespace,
    // and parses the reply as JSON; a null token is used for login.
    return new JSONObject(http("POST", server.url() + "/namespace/n.svc/" + call, token, null,
        "<" + root + " xmlns=\"http://tempuri.org/\">" + args + "</" + root + ">"));
  }

  /** The account's "files shared with me": each name and its access (1 read, 3 write). */
  private List<String> sharedWithMe(String user, String pw) throws Exception {
    // Logs in afresh on each call, so the result reflects the server's state at that moment.
    JSONArray a = new JSONObject(http("GET", server.url() + "/namespace/n.svc/jsondir/", httpLogin(user, pw),
        "69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8", null)).getJSONArray("Contents");
    List<String> names = new ArrayList<>();
    for (int i = 0; i < a.length(); i++)
      names.add(a.getJSONObject(i).getString("Key") + " " + a.getJSONObject(i).getInt("AccessControl"));
    return names;
  }
}
