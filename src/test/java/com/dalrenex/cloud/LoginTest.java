/*
 * Exercises login through the activity's form against the test server: a normal login showing the
 * root and full name, a wrong password followed by a retry, a two-factor code read back from the
 * server, and whether a stored session lets a restarted activity skip the form. It also covers the
 * access point saved in settings. restart() destroys the activity and starts a new one on the same
 * app storage, so only what the app saved carries over.
 */
package com.dalrenex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

public class LoginTest extends AppTestBase {

  @Test
  public void loginShowsTheRootAndTheFullName() throws Exception {
    new File(serverRoot, "alice/Photos").mkdirs();
    MainActivity activity = login();
    assertTrue(names(currentList(activity)).contains("Photos"));
    assertEquals("Alice Smith", ((TextView) activity.findViewById(R.id.drawerTitle)).getText().toString());
  }

  @Test
  public void wrongPasswordShowsTheServersReasonAndLeavesTheFormUsable() {
    MainActivity activity = start();
    submitLogin(activity, "alice", "wrong", false);
    // The dialog shows the server's reason, and the login button stays enabled so a retry on the
    // same form works.
    assertEquals("Invalid user name or password", waitForDialogMessage());
    ShadowDialog.getLatestDialog().dismiss();
    assertTrue(activity.findViewById(R.id.loginBtn).isEnabled());
    submitLogin(activity, "alice", "pw1", false);
    waitForList(activity);
  }

  @Test
  public void twoFactorTakesTheCodeTheServerPrinted() {
    MainActivity activity = start();
    submitLogin(activity, "bob", "pw2", false);
    // The two-factor panel replaces the form only after the server accepts the password.
    waitFor("the code panel", () -> activity.findViewById(R.id.twofactorui).isShown());
    activity.findViewById(R.id.twoBtn).performClick();
    // Submitting with no code is refused with the server's message before the right code is
    // entered.
    assertEquals("Bad code", waitForDialogMessage());
    ((EditText) activity.findViewById(R.id.twocode)).setText(server.lastCode("bob"));
    activity.findViewById(R.id.twoBtn).performClick();
    waitForList(activity);
    assertEquals("Bob Jones", ((TextView) activity.findViewById(R.id.drawerTitle)).getText().toString());
  }

  @Test
  public void keepSignedInDecidesWhetherTheNextStartSkipsTheForm() throws Exception {
    new File(serverRoot, "alice/Photos").mkdirs();
    login();
    // The first login did not keep the user signed in, so the new activity shows an empty form:
    // user, password and access point are all blank.
    MainActivity next = restart();
    for (int id : new int[]{R.id.loginUser, R.id.loginPassword, R.id.loginAP})
      assertEquals("", ((EditText) next.findViewById(id)).getText().toString());
    // This time keep-signed-in is on, so the following restart lists the root without the form.
    submitLogin(next, "alice", "pw1", true);
    waitForList(next);
    assertTrue(names(waitForList(restart())).contains("Photos"));
  }

  @Test
  public void settingsSaveTheAccessPointForTheNextLoginForm() {
    MainActivity activity = login();
    menu(activity, R.id.menu_settings);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((ToggleButton) dialog.findViewById(R.id.toggleButtonCustom)).setChecked(true);
    ((EditText) dialog.findViewById(R.id.editTextAccessPoint)).setText("http://127.0.0.1:18081");
    // The custom access point is saved on OK, and the main looper is idled so the save finishes
    // before the restart.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    EditText accessPoint = restart().findViewById(R.id.loginAP);
    assertEquals("http://127.0.0.1:18081", accessPoint.getText().toString());
  }

  /** Closes the app's activity and starts MainActivity anew (same app storage). */
  private MainActivity restart() {
    controller.pause().stop().destroy();
    return start();
  }
}
