package com.dalrenex.cloud;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on this host: Robolectric plays Android and starts the launcher activity as
 * Android would, then the window is written to target/launcher.png and the texts it shows are
 * printed. Run with: mvn -B test -Dtest=Launcher
 * With -Dlogin=user:password it fills the login form (access point left empty, so the app's
 * default is used), taps Login and writes the screen once the root folder is listed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

  @Test
  public void start() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowLooper.idleMainLooper();
    String login = System.getProperty("login");
    if (login != null && !login.isEmpty()) {
      String[] up = login.split(":", 2);
      ((EditText) activity.findViewById(R.id.loginUser)).setText(up[0]);
      ((EditText) activity.findViewById(R.id.loginPassword)).setText(up.length > 1 ? up[1] : "");
      activity.findViewById(R.id.loginBtn).performClick();
      AppTestBase.waitFor("the root listing or a message", () -> AppTestBase.currentList(activity) != null
          || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
      ShadowLooper.idleMainLooper();
      if (AppTestBase.currentList(activity) == null)
        printTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }
    show(activity, "target/launcher.png");
  }

  /** Writes what the activity's window shows to a PNG and prints its visible texts. */
  static void show(MainActivity activity, String png) throws Exception {
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(new File(png))) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen written to " + png + "; title: " + activity.getTitle());
    printTexts(root);
  }

  static void printTexts(View view) {
    if (view.getVisibility() != View.VISIBLE)
      return;
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      if (text.getText().length() > 0 || text.getHint() != null)
        System.out.println("  [" + view.getClass().getSimpleName() + "] " + text.getText()
            + (text.getHint() != null ? " (hint: " + text.getHint() + ")" : ""));
    }
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        printTexts(((ViewGroup) view).getChildAt(i));
  }
}
