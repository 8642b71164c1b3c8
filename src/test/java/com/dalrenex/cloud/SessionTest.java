/*
 * Covers session handling: sign-out from the menu and from the drawer, re-login when the server
 * expires a session in the middle of browsing, and certificate pinning. Sign-out is checked on the
 * server by calling it with the old token and endpoint read from the app's settings. For pinning,
 * the server is restarted with TLS from a test keystore, and a Robolectric shadow serves the raw
 * certpin resource with one pin line chosen by the test. The first pin is a fresh key that must be
 * refused; the second is the server's own key, which must let the login through.
 */
package com.dalrenex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrenex.client.WcfClientLibStorage;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.KeyPairGenerator;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.StandInServer;

public class SessionTest extends AppTestBase {

  @Test
  public void signOutEndsTheSessionFromTheMenuAndTheDrawer() {
    // Two passes: pass 0 signs out from the menu, pass 1 from the drawer's exit row with its
    // confirmation.
    for (int exitRow = 0; exitRow < 2; exitRow++) {
      MainActivity activity = login();
      GladSettings gs = new GladSettings();
      // The token and endpoint are read before sign-out, since sign-out removes the token from the
      // settings.
      String token = gs.GetSetting("ltoken"), endpoint = gs.GetSetting("lendpoint");
      gs.Close();
      if (exitRow == 0)
        menu(activity, R.id.menu_signout);
      else {
        activity.findViewById(R.id.exitrow).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
      }
      assertTrue(activity.findViewById(R.id.loginBtn).isShown());
      assertNull(new GladSettings().GetSetting("ltoken"));
      // A client built with the old token asks the server directly; once the server answers
      // SESSION_TOKEN_EXPIRED, the session has ended there and not just on the device.
      WcfClientLibStorage old = new WcfClientLibStorage(null, token, null);
      old.setUserEndPoint(endpoint);
      waitFor("the session to end", () -> "SESSION_TOKEN_EXPIRED".equals(old.JsonDir("").getReason()));
    }
  }

  @Test
  public void anExpiredSessionAsksForANewLoginWithTheCodeAndContinues() throws Exception {
    new File(serverRoot, "bob/Docs").mkdirs();
    // An empty file in Docs gives the folder something to list after the re-login.
    new File(serverRoot, "bob/Docs/a.txt").createNewFile();
    MainActivity activity = start();
    submitLogin(activity, "bob", "pw2", false);
    enterCode(activity.getWindow().getDecorView());
    page(activity, "Docs");
    // The server expires sessions while the app is still showing Docs, so the next tap hits an
    // expired token.
    server.expireSessions();
    open(activity, "Docs");
    // The re-login form appears as a fragment with this tag over the activity.
    waitFor("the login dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("fragment_edit_name") != null);
    View form = ((LoginFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_edit_name")).getView();
    assertEquals("Session Expired, Please Login Again.", ((TextView) form.findViewById(R.id.textViewReasonHint)).getText().toString());
    ((EditText) form.findViewById(R.id.loginUser)).setText("bob");
    ((EditText) form.findViewById(R.id.loginPassword)).setText("pw2");
    ((EditText) form.findViewById(R.id.loginAP)).setText(server.url());
    form.findViewById(R.id.loginBtn).performClick();
    enterCode(form);
    open(activity, "Docs");
    page(activity, "a.txt");
    // After the re-login with the code, the form's fragment is gone and browsing continues into
    // Docs.
    assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_edit_name"));
  }

  private void enterCode(View form) {
    waitFor("the code panel", () -> form.findViewById(R.id.twofactorui).isShown());
    ((EditText) form.findViewById(R.id.twocode)).setText(server.lastCode("bob"));
    form.findViewById(R.id.twoBtn).performClick();
  }

  /** The list of the folder page that shows now, once it lists the name. */
  private static ListView page(MainActivity activity, String name) {
    waitFor(name, () -> {
      // The page is not ready until the pager exists and the current fragment's list has an
      // adapter that lists the name.
      DirListFragment f = activity.mViewPager == null ? null : activity.mSectionsPagerAdapter.getFragment(activity.GetCurrentIndex());
      return f != null && f.mList != null && f.mList.getAdapter() != null && names(f.mList).contains(name);
    });
    return activity.mSectionsPagerAdapter.getFragment(activity.GetCurrentIndex()).mList;
  }

  private static void open(MainActivity activity, String name) {
    tap(page(activity, name), name);
  }

  @Test
  @Config(shadows = CertpinWithALine.class)
  @ConscryptMode(ConscryptMode.Mode.OFF)
  public void certificatePinsAcceptOnlyAServerWithAPinnedKey() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(getClass().getResourceAsStream("/pinned-server.p12"), "secret".toCharArray());
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, "secret".toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    // The plain server is stopped and replaced by one using the keystore's TLS context. Port 0
    // lets the system pick a free port.
    server.stop();
    server = StandInServer.start(0, serverRoot, tls, "alice:pw1");

    // A freshly generated EC key can't match the server's key, so this login must be refused.
    CertpinWithALine.pin = hex(KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic().getEncoded());
    MainActivity activity = start();
    submitLogin(activity, "alice", "pw1", false);
    assertEquals("Server public key does not match a pinned key", waitForDialogMessage());

    // The pin becomes the server certificate's own public key, which lets the login below succeed.
    CertpinWithALine.pin = hex(keys.getCertificate("server").getPublicKey().getEncoded());
    controller.pause().stop().destroy();
    // a file in the root, so the listing shows whether or not the first login's "My Files" attach,
    // which runs beside it, has reached the server yet
    new File(serverRoot, "alice").mkdirs();
    // The file ensures the root listing shows something, as the comment above explains.
    java.nio.file.Files.write(new File(serverRoot, "alice/notes.txt").toPath(), "x".getBytes());
    login();
  }

  private static String hex(byte[] bytes) {
    StringBuilder s = new StringBuilder();
    // Each byte becomes two lower-case hex digits, for example 10 becomes "0a" and -1 becomes
    // "ff".
    for (byte b : bytes)
      s.append(String.format("%02x", b));
    return s.toString();
  }

  /** res/raw/certpin with one pin line (the shipped file has none). */
  @Implements(Resources.class)
  public static class CertpinWithALine extends ShadowResources {
    /**
     * Set by the test before each login attempt; it is read whenever the app opens the certpin
     * resource.
     */
    static String pin;
    @RealObject Resources real;

    @Implementation
    protected InputStream openRawResource(int id) {
      // Only the certpin resource is replaced, by a comment line plus one pin line.
      if (id == R.raw.certpin)
        return new ByteArrayInputStream(("# test pin\n" + pin + "\n").getBytes());
      // Every other id goes to the real Resources method through the reflector's direct call, so
      // the shadow does not call itself.
      return reflector(Raw.class, real).openRawResource(id);
    }

    @ForType(Resources.class)
    interface Raw {
      @Direct
      InputStream openRawResource(int id);
    }
  }
}
