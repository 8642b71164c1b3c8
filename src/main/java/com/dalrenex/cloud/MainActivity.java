/*
 * Hosts the app's whole user interface in one activity. At creation it records battery, Wi-Fi,
 * phone and version details into static fields and classifies the launching intent as a normal
 * start or as a share or "open in" upload. It then shows either the login layout or, when a saved
 * endpoint, token and remembered user name all exist, the drawer-and-pager layout. Both login
 * tasks end in OnLoginSuccess, which builds the SectionsPagerAdapter and ViewPager. From then on
 * every navigation goes through setCurrentDir, which hands a path or an "@" keyword to the adapter
 * and moves the pager to the position the adapter returns. Share, upload and file-choice flows
 * keep their state in instance fields between successive setCurrentDir calls, and a bound
 * DropFolderService is reached through Messengers.
 */
package com.dalrenex.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalrenex.client.WcfClientLibStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements both callback interfaces so fragments and the file-choice dialog can call back into
 * it. Its public static fields act as process-wide state, and mThisActivity always points at the
 * most recently created instance.
 */
public class MainActivity extends AppCompatActivity implements MainActivityCallBack, ChoseFileCallBack {
  /**
   * Screen size in pixels, filled once in onCreate from the default display's metrics for the
   * orientation at that moment; both stay 0 until then.
   */
  public static int DeviceHeight = 0;
  public static int DeviceWidth = 0;

  /**
   * Keys are lowercase extensions with their leading dot, which is exactly what GetMimeType cuts
   * out with substring(lastIndexOf('.')). Keys ending in '#' match only names whose last extension
   * ends in '#'. ".docx" maps to the same type as ".doc", and any extension not listed falls
   * through to application/octet-stream in GetMimeType.
   */
  public static final HashMap<String, String> MimeTypes = new HashMap<String, String>() {
    private static final long serialVersionUID = 1L;
    {
      put(".doc", "application/msword");
      put(".docx", "application/msword");
      put(".csv", "text/csv");
      put(".tsv", "text/tab-separated-values");
      put(".tab", "text/tab-separated-values");
      put(".xls", "application/vnd.ms-excel");
      put(".ppt", "application/vnd.ms-powerpoint");
      put(".pps", "application/vnd.ms-powerpoint");
      put(".ods#", "application/x-vnd.oasis.opendocument.spreadsheet");
      put(".odt#", "application/vnd.oasis.opendocument.text");
      put(".ods", "application/x-vnd.oasis.opendocument.spreadsheet");
      put(".odt", "application/vnd.oasis.opendocument.text");
      put(".rtf", "application/rtf");
      put(".sxw", "application/vnd.sun.xml.writer");
      put(".txt", "text/plain");
      put(".log", "text/plain");
      put(".pdf", "application/pdf");
      put(".vsd", "application/vnd.visio");
      put(".htm", "text/html");
      put(".xml", "text/xml");
      put(".h", "text/plain");
      put(".m", "text/plain");
      put(".c", "text/plain");
      put(".cs", "text/plain");
      put(".cpp", "text/plain");
      put(".js", "text/javascript");
      put(".css", "text/css");
      put(".html", "text/html");
      put(".jpg", "image/jpeg");
      put(".png", "image/png");
      put(".tif", "image/tiff");
      put(".bmp", "image/bmp");
      put(".jpeg", "image/jpeg");
      put(".gif", "image/gif");
      put(".mpeg", "video/mpeg");
      put(".mpg", "video/mpeg");
      put(".mpe", "video/mpeg");
      put(".avi", "video/x-msvideo");
      put(".wmv", "video/x-ms-wmv");
      put(".asf", "video/x-ms-asf");
      put(".asx", "video/x-ms-asx");
      put(".wm", "video/x-ms-wm");
      put(".swf", "application/x-shockwave-flash");
    }
  };

  /**
   * Assigned in onCreate before super.onCreate, so it names the newest instance. The inner tasks
   * and many click listeners reach the activity through this field.
   */
  public static MainActivity mThisActivity = null;

  /**
   * Stays null when the raw certpin resource yields no trimmed line longer than 80 characters; it
   * is replaced only by a complete LoadCertPinning run.
   */
  public static List<String> m_certpins = null;

  /**
   * Written only by updateBatteryStatus. The level starts at 50 and keeps that value until the
   * first battery intent is read in onCreate.
   */
  public static boolean androidIsCharging = false;
  public static boolean androidUsbCharing = false;
  public static boolean androidAcCharging = false;
  public static int androidBatteryLevel = 50;

  /**
   * Durations in milliseconds: 10 * 1000 is 10 seconds and 60 * 60 * 1000 is one hour.
   */
  public static long remoteWipeSleepingTime = 10 * 1000;
  public static long remoteWipeExtraLongSleepingTime = 60 * 60 * 1000;

  public static String versionString = "";
  public static String macAddress = "";
  public static String phoneNumber = "";

  public static String productName = "";
  public static String configStore = ".config_dalrenex";
  public static String accesspoint = "";

  /**
   * SortMode is 0 until the user picks a sort; the sort-by-name menu item sets 1 and sort-by-date
   * sets 2, each followed by a refresh of the current fragment.
   */
  public static int ViewMode = 0;
  public static int ViewRc = R.layout.row;

  public static int SortMode = 0;

  /**
   * When either the copy or the cut node is set, the cancel menu item clears both and refreshes
   * the FAB state instead of cancelling the upload intent.
   */
  public static FileNode mCurrentFileNode = null;
  public static FileNode mCurrentCopyFileNode = null;
  public static FileNode mCurrentCutFileNode = null;

  public static boolean mShowHint = false;


  public boolean mUploadAction = false;  // when it comes from other app for uploading a file.
  /**
   * Local path of the single file from a share or "open in" intent. It is set to null when the
   * path lies inside the app's data directory, when it cannot be resolved, or when intent parsing
   * throws.
   */
  public String mUploadFile = "";
  /**
   * Set only for ACTION_SEND_MULTIPLE with a non-null list. Whenever it is non-null,
   * FinishUploadIntent takes the multi-file path and ignores mUploadFile.
   */
  public ArrayList<Uri> mUploadFiles = null;


  /**
   * Makes the search button refresh the current fragment only from its second press on; the first
   * press only navigates.
   */
  boolean mFirst = true;


  public static String PACKAGE_NAME;

  SectionsPagerAdapter mSectionsPagerAdapter;

  ViewPager mViewPager;
  public TextView mTextView;
  public View mTitleBar;


  /**
   * Registered only on API 24 and later, so onDestroy unregisters it only when it is non-null.
   */
  NetworkStateReceiver mNetworkReceiver = null;

  /**
   * Passing a null receiver makes registerReceiver return the last sticky ACTION_BATTERY_CHANGED
   * intent without registering anything, so this is a one-off read and nothing needs to be
   * unregistered.
   */
  public void getBatteryStatus() {
    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    Intent intentBatt = registerReceiver(null, ifilter);
    updateBatteryStatus(intentBatt);
  }

  /**
   * A null intent throws inside the try and leaves all four fields as they were.
   * BATTERY_STATUS_FULL also counts as charging. EXTRA_LEVEL is stored raw and not divided by
   * EXTRA_SCALE, so it is a percentage only when the scale is 100.
   */
  public void updateBatteryStatus(Intent intent) {
    try {
      int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
      androidIsCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
      // How are we charging?
      int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
      androidUsbCharing = (chargePlug == BatteryManager.BATTERY_PLUGGED_USB);
      androidAcCharging = (chargePlug == BatteryManager.BATTERY_PLUGGED_AC);

      Log.d("Power", "androidIsCharging " + androidIsCharging);
      Log.d("Power", "androidUsbCharing " + androidUsbCharing);
      Log.d("Power", "androidAcCharging " + androidAcCharging);

      // A missing level extra gives 0, not the initial 50.
      int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
      androidBatteryLevel = level;
      Log.d("Power", "androidLevel = " + androidBatteryLevel);
    } catch (Exception e) {

    }
  }

  /**
   * Examples: "Report.PDF" cuts to ".PDF", lowercases to ".pdf" and returns application/pdf.
   * "archive.tar.gz" cuts to ".gz", which is not in the map, so it returns octet-stream. "README"
   * has no dot and returns octet-stream at once. ".hidden" uses the whole name as its extension.
   */
  public static String GetMimeType(String name) {
    if (name == null)
      return "application/octet-stream";
    int i = name.lastIndexOf('.');
    if (i == -1)
      return "application/octet-stream";
    String ext = name.substring(i).toLowerCase();
    String m = null;
    try {
      m = MimeTypes.get(ext);
    } catch (Exception e) {
    }
    if (m == null)
      return "application/octet-stream";
    return m;
  }

  /**
   * Uses the JDK's built-in file-name table and, unlike GetMimeType, returns null for a name it
   * does not recognise.
   */
  public static String GetMimeTypeGuess(String name) {
    return URLConnection.guessContentTypeFromName(name);
  }

  /**
   * DEVELOPER_MODE is a local false, so neither policy is installed. Setting it to true would log
   * disk and network access on this thread and end the process when an SQLite object leaks.
   */
  private void SetStrictMode() {
    boolean DEVELOPER_MODE = false;
    if (DEVELOPER_MODE) {
      StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
              .detectDiskReads()
              .detectDiskWrites()
              .detectNetwork()   // or .detectAll() for all detectable problems
              .penaltyLog()
              .build());
      StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
              .detectLeakedSqlLiteObjects()
              .penaltyDeath()
              .build());
    }
  }

  /**
   * Returns null when the resolver gives no cursor, no row or no DATA column. The cursor is
   * closed either way.
   */
  public String getRealPathFromURI(Uri contentUri) {
    String resultString = null;
    // Asks only for the MediaStore DATA column, the file-system path. Providers without that
    // column make getColumnIndexOrThrow throw IllegalArgumentException, which is caught so the
    // result stays null.
    String[] proj = {MediaStore.Images.Media.DATA};
    Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
    if (cursor != null) {
      try {
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        if (cursor.moveToFirst())
          resultString = cursor.getString(column_index);
      } catch (IllegalArgumentException e) {
      } finally {
        cursor.close();
      }
    }
    return resultString;
  }

  /**
   * Canonical paths resolve ".." segments and symbolic links before the comparison. Adding
   * File.separator to the prefix stops a sibling such as "/d/app2" from matching the data
   * directory "/d/app", while "/d/app/files/a" does match. An IOException counts as private, so
   * callers drop the path; a null path is not private.
   */
  private boolean isAppPrivatePath(String path) {
    if (path == null)
      return false;
    try {
      String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
    } catch (IOException e) {
      return true;
    }
  }

  /**
   * Reads the raw resource line by line and keeps trimmed lines longer than 80 characters, so
   * blank and short lines are dropped. A read error part way keeps the lines already collected. If
   * opening the resource throws, the outer catch leaves m_certpins unchanged rather than setting
   * it to null.
   */
  public void LoadCertPinning() {
    try {
      List<String> result = new ArrayList<String>();
      InputStream is = this.getResources().openRawResource(R.raw.certpin);
      if (is == null) {
        m_certpins = null;
        return;
      }
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      String line = null;
      try {
        while ((line = br.readLine()) != null) {
          line = line.trim();
          if (line.length() > 80)
            result.add(line);
        }
        is.close();
        br.close();
      } catch (IOException e) {
      }

      // An empty result is stored as null, so readers only need a null test.
      if (result.size() > 0)
        m_certpins = result;
      else
        m_certpins = null;
    } catch (Exception ex) {
    }
  }

  public void setPageTitle(String Title) {
    ActionBar myBar = getSupportActionBar();
    if (myBar == null)
      return;
    if (Title.compareTo("@taskman") == 0)
      myBar.setTitle("Task Manager");
    else if (Title.compareTo("@offlinemgr") == 0)
      myBar.setTitle("Offline Favorites");
    else if (Title.compareTo("@attachedfolders") == 0)
      myBar.setTitle(getString(R.string.locally_synchronized_folders));
    else if (Title.compareTo("@ShareAcls") == 0)
      myBar.setTitle("Sharing");
    else if (Title.compareTo("@sharedlg") == 0)
      myBar.setTitle("Share / Invite User");
    else if (Title.compareTo("@shareacct") == 0)
      myBar.setTitle("Share / Guest Account");
    else if (Title.compareTo("@shareprotect") == 0)
      myBar.setTitle("Share / Protection");
    else if (Title.compareTo("@addfolder") == 0)
      myBar.setTitle("Create Folder");
    else if (Title.compareTo("@addfile") == 0)
      myBar.setTitle(getString(R.string.mainactivity_select_file_to_upload));
    else if (Title.compareTo("@chosefile") == 0)
      myBar.setTitle(mTitle);
    else
      myBar.setTitle(Title);
  }

  /**
   * unbindService throws IllegalArgumentException when the connection is not bound, so it is
   * wrapped. The receiver is unregistered only when it was registered on API 24 or later.
   */
  @Override
  public void onDestroy() {
    Log.i("main", "onDestrory ");
    try {
      if (mConnection != null)
        unbindService(mConnection);
    } catch (Exception g) {
    }
    if (mNetworkReceiver != null)
      unregisterReceiver(mNetworkReceiver);
    super.onDestroy();
  }

  public void onPause() {
    super.onPause();
    Log.i("main", "onPause ");

  }

  public void onStop() {
    super.onStop();
    Log.i("main", "onStop ");

  }

  public void onResume() {
    super.onResume();
    Log.i("main", "onResume ");
  }

  /**
   * Saves the share-flow fields, the current file and the static mFileUri under keys that onCreate
   * reads back, so a recreated activity, for example after a rotation, continues the same share or
   * update.
   */
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("mCurrentShareUri", mCurrentShareUri);
    outState.putBoolean("mCurrentShareIsFolder", mCurrentShareIsFolder);
    outState.putString("mShareEmails", mShareEmails);
    outState.putString("mShareNotes", mShareNotes);
    outState.putBoolean("mNeedsCreateAccount", mNeedsCreateAccount);
    outState.putBoolean("mCanWrite", mCanWrite);
    outState.putBoolean("mCreateGuestUser", mCreateGuestUser);
    outState.putLong("mShareSize", mShareSize);
    outState.putString("mActualPath", mActualPath);
    outState.putString("mCurrentViewShareUri", mCurrentViewShareUri);
    outState.putString("mCurrentAppId", mCurrentAppId);
    outState.putString("mFileUri", mFileUri);

    outState.putString("mCurrentFile", mCurrentFile);

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    Log.i("main", "OnCreate ");

    SetStrictMode();
    LoadCertPinning();


    // Restores exactly the keys written by onSaveInstanceState; on a fresh start the field
    // initialisers stay in effect.
    if (savedInstanceState != null) {
      mCurrentShareUri = savedInstanceState.getString("mCurrentShareUri");
      mCurrentShareIsFolder = savedInstanceState.getBoolean("mCurrentShareIsFolder");
      mShareEmails = savedInstanceState.getString("mShareEmails");
      mShareNotes = savedInstanceState.getString("mShareNotes");
      mNeedsCreateAccount = savedInstanceState.getBoolean("mNeedsCreateAccount");
      mCanWrite = savedInstanceState.getBoolean("mCanWrite");
      mCreateGuestUser = savedInstanceState.getBoolean("mCreateGuestUser");
      mShareSize = savedInstanceState.getLong("mShareSize");
      mActualPath = savedInstanceState.getString("mActualPath");
      mCurrentViewShareUri = savedInstanceState.getString("mCurrentViewShareUri");
      mCurrentAppId = savedInstanceState.getString("mCurrentAppId");
      mFileUri = savedInstanceState.getString("mFileUri");

      mCurrentFile = savedInstanceState.getString("mCurrentFile");
    }


    // Reads one battery snapshot at creation.
    getBatteryStatus();

    // From API 24 the platform no longer delivers CONNECTIVITY_ACTION to receivers declared in the
    // manifest, so the receiver is registered here at run time for the activity's lifetime.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      mNetworkReceiver = new NetworkStateReceiver();
      registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    // versionString stays "" when the package lookup fails.
    try {
      PackageInfo manager = getPackageManager().getPackageInfo(getPackageName(), 0);
      versionString = manager.versionName;
    } catch (Exception h) {
    }

    // Each of these three reads has its own try, so a missing service or permission leaves only
    // that one field at its default. getLine1Number can return null, so phoneNumber may end up
    // null rather than "".
    try {
      WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      WifiInfo wInfo = wifiManager.getConnectionInfo();
      macAddress = wInfo.getMacAddress();
    } catch (Exception h) {
    }

    try {
      TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
      phoneNumber = tMgr.getLine1Number();
    } catch (Exception h) {
    }

    // A null action leaves upload mode off and requests no window feature. SEND takes one stream,
    // SEND_MULTIPLE takes a list, and any other action except MAIN is treated as "open in" and
    // reads the data URI. Any exception resets to non-upload mode with no file.
    String Action = this.getIntent().getAction();
    if (Action != null) {
      try {
        if (Action.equalsIgnoreCase(Intent.ACTION_SEND))
        {
          // getRealPathFromURI returns null for URIs without a DATA column; a null mUploadFile
          // later makes OnFileChosedAddFileToFolder return without uploading.
          mUploadAction = true;
          Uri uri = this.getIntent().getExtras().getParcelable(Intent.EXTRA_STREAM);
          mUploadFile = getRealPathFromURI(uri);
          if (isAppPrivatePath(mUploadFile))
            mUploadFile = null;
          this.setTheme(R.style.AppTheme_Dialog);
          requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else if (Action.equalsIgnoreCase
                (Intent.ACTION_SEND_MULTIPLE)) {
          this.mUploadAction = true;
          // The list is kept as given; FinishUploadIntent filters out entries without a local path
          // or inside the app's data directory.
          ArrayList<Uri> fileUris = this.getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
          if (fileUris != null)
            mUploadFiles = fileUris;
          requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // invoked from  "open in" menu
        else if (!Action.equalsIgnoreCase(Intent.ACTION_MAIN)) {
          mUploadAction = true;
          // getPath returns the path part of the data URI, which is the local file path for a file
          // URI.
          mUploadFile = this.getIntent().getData().getPath();
          if (isAppPrivatePath(mUploadFile))
            mUploadFile = null;
          this.setTheme(R.style.AppTheme_Dialog);
        } else // normal action
          requestWindowFeature(Window.FEATURE_NO_TITLE);

      } catch (Exception g) {
        mUploadAction = false;
        mUploadFile = null;
      }
    }

    // accesspoint is the default endpoint both login buttons use when the endpoint field is empty.
    productName = this.getResources().getString(R.string.productname);
    accesspoint = this.getResources().getString(R.string.accesspoint);
    // Assigned before super.onCreate, which is where restored fragments are re-attached, so they
    // can already reach this instance.
    mThisActivity = this;

    super.onCreate(savedInstanceState);

    // Set after super.onCreate, so it is not available to code that runs during fragment
    // restoration.
    PACKAGE_NAME = getApplicationContext().getPackageName();

    DisplayMetrics displaymetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    DeviceHeight = displaymetrics.heightPixels;
    DeviceWidth = displaymetrics.widthPixels;

    // Starts and binds the service before the login decision, so it runs whichever view is shown.
    doBindService();

    // A saved endpoint and token, with the user name that only "keep me signed in" saves, let the
    // app skip the login screen. If any one is missing, the login view is shown.
    GladSettings gs = new GladSettings();
    // Reads three stored values, then closes the settings store before any of them is used.
    String p = gs.GetSetting("ProductName");
    String UserEndPoint = gs.GetSetting("lendpoint");
    String Token = gs.GetSetting("ltoken");
    gs.Close();

    if (p != null)
      this.setTitle(p);
    // In upload mode the title becomes "Upload to <product>", or "Upload" when no product name is
    // stored.
    if (mUploadAction) {
      if (p != null)
        this.setTitle(getString(R.string.mainactivity_upload_to) + " " + p);
      else
        this.setTitle("Upload");
    }

    // The saved token and endpoint build a client that is stored in MainApplication before
    // OnLoginSuccess, which reads it back through getMainAppcalition().getClient(). The server is
    // not contacted here; the first contact is PingAsyncTask, started from OnLoginSuccess.
    if (UserEndPoint != null && Token != null && !getSharedPreferences("dalrenex", Context.MODE_PRIVATE).getString("username", "").isEmpty()) {
      WcfClientLibStorage Client = new WcfClientLibStorage(this, Token, null);
      Client.updateUserEndPoint(UserEndPoint);
      MainApplication app = (MainApplication) this.getApplicationContext();
      app.setClient(Client);

      OnLoginSuccess();
    } else
      SetLoginView();

  }


  /**
   * mService is set on connect and cleared on disconnect; both Notify methods check it, so
   * messages sent before binding completes are dropped.
   */
  private ServiceConnection mConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      mService = new Messenger(service);
    }

    public void onServiceDisconnected(ComponentName className) {
      mService = null;
    }
  };

  /**
   * Replies arriving on mMessenger reach the base Handler, which does nothing with them.
   */
  @SuppressLint("HandlerLeak")
  class IncomingHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
    }
  }

  /**
   * Polls once a second on a background thread until the activity, its application and the
   * application's client all exist; the loop has no time limit. It then calls PingMobile, and an
   * exception becomes a failed Result carrying the exception message. onPostExecute stores the
   * outcome in MobileJSExist, which ShareEx reads.
   */
  public class PingAsyncTask extends AsyncTask<String, Integer, com.dalrenex.cloud.Result> {
    @Override
    protected void onPreExecute() {
    }

    @Override
    protected com.dalrenex.cloud.Result doInBackground(String... creds) {
      com.dalrenex.cloud.Result r = null;
      try {
        boolean ready = false;
        while (ready == false) {
          if ((mThisActivity != null) && (mThisActivity.getMainAppcalition() != null) && (mThisActivity.getMainAppcalition().getClient() != null)) {
            ready = true;
          } else
            ready = false;
          if (ready == false) {
            Thread.sleep(1000);
          }
        }
        WcfClientLibStorage clientlib = mThisActivity.getMainAppcalition().getClient();
        r = clientlib.PingMobile();

      } catch (Exception e) {
        r = new com.dalrenex.cloud.Result();
        r.setSuccess(false);
        r.setReason(e.getMessage());
      }

      return r;
    }

    //Called by doInBackground() at any time its call the method publishProgress();
    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPostExecute(com.dalrenex.cloud.Result result) {
      mThisActivity.MobileJSExist = result.isSuccess();
    }
  }

  /**
   * Stays false until a ping succeeds, so until then ShareEx uses the native share dialog instead
   * of the web page.
   */
  public boolean MobileJSExist = false;

  /**
   * Replaces the whole content view, so views from the main layout, such as the pager, are no
   * longer on screen. Fields are pre-filled from the "dalrenex" preferences. Both login tasks
   * always write an empty password there, so the password field is filled only by a value saved
   * some other way.
   */
  public void SetLoginView() {
    this.setContentView(R.layout.login);
    this.setTitle(R.string.login_please_login);

    // The reason hint is shown only when sLoginReasonHint has been set before this method runs.
    mLoginReasonHint = (TextView) findViewById(R.id.textViewReasonHint);
    if (mLoginReasonHint != null && sLoginReasonHint != null)
      mLoginReasonHint.setText(sLoginReasonHint);


    Button loginBtn = (Button) findViewById(R.id.loginBtn);

    EditText txtUserName = (EditText) findViewById(R.id.loginUser);
    EditText txtPassword = (EditText) findViewById(R.id.loginPassword);
    EditText AP = (EditText) findViewById(R.id.loginAP);

    SharedPreferences prefs = this.getSharedPreferences("dalrenex", Context.MODE_PRIVATE);
    if (prefs != null) {
      String prefUsername = prefs.getString("username", "");
      String prefPassword = prefs.getString("password", "");

      if (prefUsername != null && prefUsername.length() > 0) {
        txtUserName.setText(prefUsername);
      }

      if (prefPassword != null && prefPassword.length() > 0) {
        txtPassword.setText(prefPassword);
      }

      String prefCustomUrl = prefs.getString("customurl", "");
      if (prefCustomUrl != null)
        AP.setText(prefCustomUrl);
    }

    // Shows "<label> <versionName>", or an empty label when the package is not found.
    TextView txtVersion = (TextView) findViewById(R.id.textViewVersion);
    try {
      PackageInfo manager = this.getPackageManager().getPackageInfo(getPackageName(), 0);
      String versionStr = getString(R.string.login_version) + " " + manager.versionName;
      txtVersion.setText(versionStr);
    } catch (PackageManager.NameNotFoundException e) {
      txtVersion.setText("");
    }

    loginBtn.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        LoginBtnClicked();
      }
    });
    Button twoCodeBtn = (Button) findViewById(R.id.twoBtn);
    twoCodeBtn.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        TwoBtnClicked();
      }
    });
    // The login view always opens on the basic panel; the two-factor panel appears only when a
    // login task reports AUTH_CODE_NEEDED.
    ShowBasicLoginUI();
  }

  /**
   * Both panels live in the login layout, so this and ShowBasicLoginUI need that layout to be the
   * current content view; otherwise findViewById returns null and setVisibility throws.
   */
  public void ShowTwoFactorUI() {
    LinearLayout twoui = (LinearLayout) findViewById(R.id.twofactorui);
    LinearLayout basicui = (LinearLayout) findViewById(R.id.basicui);

    twoui.setVisibility(View.VISIBLE);
    basicui.setVisibility(View.GONE);
  }

  public void ShowBasicLoginUI() {
    LinearLayout twoui = (LinearLayout) findViewById(R.id.twofactorui);
    LinearLayout basicui = (LinearLayout) findViewById(R.id.basicui);

    twoui.setVisibility(View.GONE);
    basicui.setVisibility(View.VISIBLE);
  }

  /**
   * The keyboard is hidden first; getCurrentFocus can be null, and that exception is swallowed.
   * The code must be exactly six characters: "12345" is rejected, while "123456" and "abcdef" both
   * pass, because only the length is checked.
   */
  public void TwoBtnClicked() {
    try {
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      if (imm != null)
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    } catch (Exception e) {
    }

    EditText txtCode = (EditText) findViewById(R.id.twocode);
    txtCode.clearFocus();

    String Code = txtCode.getText().toString();
    if (Code.isEmpty() == true || Code.length() != 6) {
      msbox("", "Bad code");
      return;
    }

    SecondLoginAsyncTask loginTask = new SecondLoginAsyncTask();
    EditText AP = (EditText) findViewById(R.id.loginAP);
    String accessP = AP.getText().toString();
    String DEFAULT_ACCESSPOINT = accesspoint;

    if (accessP == null || accessP.length() == 0)
      accessP = DEFAULT_ACCESSPOINT;

    if (accessP != null)
      accessP = accessP.trim();

    EditText txtUserName = (EditText) findViewById(R.id.loginUser);
    String username = txtUserName.getText().toString();
    if (username != null)
      username = username.trim();
    EditText txtPassword = (EditText) findViewById(R.id.loginPassword);
    String password = txtPassword.getText().toString();

    // The array order must match the indices read in SecondLoginAsyncTask.doInBackground: code 0,
    // endpoint 1, the context from the first login 2, user name 3, password 4.
    loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{Code, accessP, mSecondContext, username, password});
  }

  /**
   * mSecondContext is filled by LoginAsyncTask from getContext1 when the server asks for a code,
   * and TwoBtnClicked sends it back with that code.
   */
  private String CustomUrlEndpoint = null;
  private String mSecondContext = null;
  TextView mLoginReasonHint = null;
  String sLoginReasonHint = null;

  public void LoginBtnClicked() {
    try {
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      if (imm != null)
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    } catch (Exception e) {
    }

    EditText txtUserName = (EditText) findViewById(R.id.loginUser);
    EditText txtPassword = (EditText) findViewById(R.id.loginPassword);
    EditText AP = (EditText) findViewById(R.id.loginAP);

    txtUserName.clearFocus();
    txtPassword.clearFocus();
    AP.clearFocus();

    String username = txtUserName.getText().toString();
    if (username != null)
      username = username.trim();
    String password = txtPassword.getText().toString();
    String accessP = AP.getText().toString();

    String DEFAULT_ACCESSPOINT = accesspoint;
    if (accessP == null || accessP.length() == 0)
      accessP = DEFAULT_ACCESSPOINT;

    if (accessP != null)
      accessP = accessP.trim();

    if (accessP.toLowerCase().startsWith("http://")) {
      String substring1 = accessP.substring(7);

      if (substring1 != null && substring1.length() != 0)
        accessP = "http://" + substring1.trim();
      else
        accessP = DEFAULT_ACCESSPOINT;
    } else if (accessP.toLowerCase().startsWith("https://")) {
      String substring1 = accessP.substring(8);

      if (substring1 != null && substring1.length() != 0)
        accessP = "https://" + substring1.trim();
      else
        accessP = DEFAULT_ACCESSPOINT;
    }

    CustomUrlEndpoint = accessP;

    // The checkbox state is captured now and read in onPostExecute to decide what is kept in the
    // preferences.
    CheckBox keepSignedIn = (CheckBox) findViewById(R.id.checkBoxKeepSignedIn);
    if (keepSignedIn != null)
      bKeepSignedIn = keepSignedIn.isChecked();

    // The button stays disabled until onPostExecute calls enableLoginAgain, so a second tap cannot
    // start a second login while one is running.
    Button loginBtn = (Button) findViewById(R.id.loginBtn);
    if (loginBtn != null)
      loginBtn.setEnabled(false);


    // THREAD_POOL_EXECUTOR lets the task run in parallel instead of waiting behind tasks queued on
    // the default serial executor.
    LoginAsyncTask loginTask = new LoginAsyncTask();
    loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{username, password, accessP});
  }

  boolean bKeepSignedIn = false;

  /**
   * Second step of a two-factor login: sends the six-character code together with the context from
   * the first step, and otherwise matches LoginAsyncTask, including how the preferences and
   * MainApplication are updated on success.
   */
  public class SecondLoginAsyncTask extends AsyncTask<String, Integer, LoginResult> {
    WcfClientLibStorage client;
    String code = null;
    String secondContext = null;
    String accessp = null;
    String username = null;
    String password = null;

    @Override
    protected void onPreExecute() {
      showLoginProgress();
    }

    @Override
    protected LoginResult doInBackground(String... creds) {
      LoginResult result = new LoginResult();
      result.setSuccess(false);
      try {
        client = new WcfClientLibStorage(mThisActivity);
        code = creds[0];
        accessp = creds[1];
        secondContext = creds[2];
        username = creds[3];
        password = creds[4];
        if (accessp != null && accessp.length() > 0)
          client.updateUserEndPoint(accessp);
        result = client.JsonSecondLogin(username, code, secondContext, password);

        // With retry starting at 0 the loop test fails at once and exactly one request is made. A
        // start value of n allows up to n more attempts; for n = 3 the sleeps are (6-2)*500 =
        // 2000, then 2500, then 3000 ms.
        int retry = 0;
        while (retry-- > 0) {
          if (result.isSuccess()) break;
          try {
            Thread.sleep((6 - retry) * 500);
          } catch (Exception t) {
          }
          result = client.JsonSecondLogin(username, code, secondContext, password);
        }
      } catch (Exception e) {
        result.setSuccess(false);
        result.setReason(e.getLocalizedMessage());
      }

      // Runs on the background thread: stores the user name and the product name. A branding name
      // equal to the text "null" in any letter case is not stored, while an empty name or the
      // placeholder value is replaced by the built-in cloud name first.
      if (result != null && result.isSuccess()) {
        GladSettings gs = new GladSettings();
        gs.SetSettings("UserName", username);
        if (result.BrandingProductName != null && !result.BrandingProductName.equalsIgnoreCase("null")) {
          if (result.BrandingProductName.length() == 0 || result.BrandingProductName.equals("CloudName_Place_Holder"))
            result.BrandingProductName = getString(R.string.dalrenex_cloud_name);
          gs.SetSettings("ProductName", result.BrandingProductName);
        }
        gs.Close();
      }

      return result;
    }

    //Called by doInBackground() at any time its call the method publishProgress();
    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    /**
     * A null result gets a generic reason; a result whose reason is null shows nothing at all.
     */
    void showAlert(com.dalrenex.cloud.Result r) {
      if (r == null) {
        r = new com.dalrenex.cloud.Result();
        r.setReason("Login failed: null result");
      }
      if (r.getReason() != null) {
        if (mThisActivity != null)
          mThisActivity.msbox("", r.getReason());
        else {
          Context context = getBaseContext();
          Toast toast = Toast.makeText(context, r.getReason(), Toast.LENGTH_LONG);
          toast.show();
        }
      }
    }

    /**
     * Runs on the UI thread. The progress bar and login button are restored first, whatever the
     * outcome, and AUTH_CODE_NEEDED shows the code panel again without an alert.
     */
    @Override
    protected void onPostExecute(LoginResult result) {
      try {
        hideLoginProgress();
        enableLoginAgain();
      } catch (Exception e1) {
      }

      if (result.isSuccess() == false) {
        String resultContext = result.getContext();
        if (resultContext != null && !resultContext.isEmpty() && resultContext.compareToIgnoreCase("AUTH_CODE_NEEDED") == 0) {
          ShowTwoFactorUI();
          return;
        }
        showAlert(result);
      } else {
        // With "keep me signed in" the user name and endpoint are stored and the password is
        // blanked; without it all three are cleared, and an empty user name stops onCreate from
        // signing in automatically next time.
        if (bKeepSignedIn == true) {
          try {
            SharedPreferences prefs = MainActivity.this.getSharedPreferences("dalrenex", Context.MODE_PRIVATE);
            if (prefs != null) {
              SharedPreferences.Editor editor = prefs.edit();
              editor.putString("username", username);
              editor.putString("password", "");
              editor.putString("customurl", accessp);
              editor.commit();
            }
          } catch (Exception e1) {
          }
        } else {
          try {
            SharedPreferences prefs = MainActivity.this.getSharedPreferences("dalrenex", Context.MODE_PRIVATE);
            if (prefs != null) {
              SharedPreferences.Editor editor = prefs.edit();
              editor.putString("username", "");
              editor.putString("password", "");
              editor.putString("customurl", "");
              editor.commit();
            }
          } catch (Exception e1) {
          }
        }
        // The setters run in order, so if result.User is null the exception comes after setClient
        // and the client is still stored; only the full name is missing.
        try {
          if (MainActivity.this.getApplicationContext() != null) {
            MainApplication app = (MainApplication) MainActivity.this.getApplicationContext();
            app.setUsername(username);
            app.setPassword(password);
            app.setClient(client);
            app.setFullName(result.User.FirstName + " " + result.User.LastName);
          }
        } catch (Exception ce) {
        }
        try {
          mDone = true;


          mThisActivity.OnLoginSuccess();

        } catch (Exception ee) {
          Log.d("TaskManager", "Start defaukt:" + ee.getMessage());
        }
      }
      try {
        InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
          imm.hideSoftInputFromWindow(MainActivity.this.getCurrentFocus().getWindowToken(), 0);
      } catch (Exception e1) {
      }
    }
  }

  boolean mDone = false;

  /**
   * First login step. Its result either completes the login, asks for a second factor by returning
   * the AUTH_CODE_NEEDED context, or carries a reason shown in an alert.
   */
  public class LoginAsyncTask extends AsyncTask<String, Integer, LoginResult> {
    WcfClientLibStorage client;
    String username = null;
    String password = null;
    String accessp = null;

    @Override
    protected void onPreExecute() {
      showLoginProgress();
    }

    @Override
    protected LoginResult doInBackground(String... creds) {
      LoginResult result = new LoginResult();
      result.setSuccess(false);
      try {
        client = new WcfClientLibStorage(mThisActivity);
        username = creds[0];
        password = creds[1];
        accessp = creds[2];
        if (accessp != null && accessp.length() > 0)
          client.updateUserEndPoint(accessp);

        result = client.JsonLogin(username, password);

        // Same retry shape as the second-step task: starting at 0, the loop is skipped and exactly
        // one JsonLogin call is made.
        int retry = 0;
        while (retry-- > 0) {
          if (result.isSuccess()) break;
          try {
            Thread.sleep((6 - retry) * 500);
          } catch (Exception t) {
          }
          result = client.JsonLogin(username, password);
        }
      } catch (Exception e) {
        result.setSuccess(false);
        result.setReason(e.getLocalizedMessage());
      }
      if (result != null && result.isSuccess()) {
        GladSettings gs = new GladSettings();
        gs.SetSettings("UserName", username);
        if (result.BrandingProductName != null && !result.BrandingProductName.equalsIgnoreCase("null")) {
          if (result.BrandingProductName.length() == 0 || result.BrandingProductName.equals("CloudName_Place_Holder"))
            result.BrandingProductName = getString(R.string.dalrenex_cloud_name);
          gs.SetSettings("ProductName", result.BrandingProductName);
        }
        gs.Close();
      }
      return result;
    }

    //Called by doInBackground() at any time its call the method publishProgress();
    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    void showAlert(com.dalrenex.cloud.Result r) {
      if (r == null) {
        r = new com.dalrenex.cloud.Result();
        r.setReason("Login failed: null result");
      }
      if (r.getReason() != null) {
        if (mThisActivity != null)
          mThisActivity.msbox("", r.getReason());
        else {
          Context context = getBaseContext();
          Toast toast = Toast.makeText(context, r.getReason(), Toast.LENGTH_LONG);
          toast.show();
        }
      }
    }

    @Override
    protected void onPostExecute(LoginResult result) {
      try {
        hideLoginProgress();
        enableLoginAgain();
      } catch (Exception e1) {
      }

      if (result.isSuccess() == false) {
        String resultContext = result.getContext();
        if (resultContext != null && !resultContext.isEmpty() && resultContext.compareToIgnoreCase("AUTH_CODE_NEEDED") == 0) {
          // getContext1 holds the value the second step must send back; it is kept in
          // mSecondContext until TwoBtnClicked sends it.
          mSecondContext = result.getContext1();
          ShowTwoFactorUI();
          return;
        }
        showAlert(result);
      } else {

        if (bKeepSignedIn == true) {
          try {
            SharedPreferences prefs = MainActivity.this.getSharedPreferences("dalrenex", Context.MODE_PRIVATE);
            if (prefs != null) {
              SharedPreferences.Editor editor = prefs.edit();
              editor.putString("username", username);
              editor.putString("password", "");
              editor.putString("customurl", accessp);
              editor.commit();
            }
          } catch (Exception e1) {
          }
        } else {
          try {
            SharedPreferences prefs = MainActivity.this.getSharedPreferences("dalrenex", Context.MODE_PRIVATE);
            if (prefs != null) {
              SharedPreferences.Editor editor = prefs.edit();
              editor.putString("username", "");
              editor.putString("password", "");
              editor.putString("customurl", "");
              editor.commit();
            }
          } catch (Exception e1) {
          }
        }
        try {
          if (MainActivity.this.getApplicationContext() != null) {
            MainApplication app = (MainApplication) MainActivity.this.getApplicationContext();
            app.setUsername(username);
            app.setPassword(password);
            app.setClient(client);
            app.setFullName(result.User.FirstName + " " + result.User.LastName);
          }
        } catch (Exception ce) {
        }
        try {
          mDone = true;


          mThisActivity.OnLoginSuccess();

        } catch (Exception ee) {
          Log.d("TaskManager", "Start defaukt:" + ee.getMessage());
        }
      }
      try {
        InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
          imm.hideSoftInputFromWindow(MainActivity.this.getCurrentFocus().getWindowToken(), 0);
      } catch (Exception e1) {
      }
    }
  }

  /**
   * When the login layout is not the current view, findViewById returns null and the exception is
   * swallowed, so this and showLoginProgress are harmless no-ops then.
   */
  public void hideLoginProgress() {
    try {
      LinearLayout v = (LinearLayout) findViewById(R.id.loginProgressContainer);
      v.setVisibility(View.INVISIBLE);
    } catch (Exception uuu) {
    }
  }

  public void showLoginProgress() {
    try {
      LinearLayout v = (LinearLayout) findViewById(R.id.loginProgressContainer);
      v.setVisibility(View.VISIBLE);
    } catch (Exception uuu) {
    }
  }

  /**
   * The button is looked up again by id because the task may finish after the view has changed; a
   * null lookup is ignored.
   */
  public void enableLoginAgain() {
    Button loginBtn = (Button) findViewById(R.id.loginBtn);
    if (loginBtn != null)
      loginBtn.setEnabled(true);
  }

  /**
   * true swaps the drawer icon for an up arrow and false brings the drawer icon back. mToggle is
   * created in SetNormalView, so this must not be called before that.
   */
  public void ShowUpButtonInstead(boolean value) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      if (value) {
        actionBar.setDisplayHomeAsUpEnabled(false);
        mToggle.setDrawerIndicatorEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
      } else
        mToggle.setDrawerIndicatorEnabled(true);
    }
  }

  /**
   * Inflates the main layout, installs the toolbar as the action bar with a drawer toggle, and
   * wires each drawer row. Every row closes the drawer, then navigates with setCurrentDir to a
   * fixed keyword, a fixed id string or the root "". In upload mode the menu button is hidden and
   * the home and up buttons are disabled, so only the upload controls remain.
   */
  public void SetNormalView() {
    setContentView(R.layout.activity_main);

    final CustomDrawerLayout drawer = (CustomDrawerLayout) findViewById(R.id.drawer_layout);
    mDrawerLayout = drawer;

    final ImageButton menuBtn = (ImageButton) findViewById(R.id.btn_menu);
    if (mUploadAction)
      menuBtn.setVisibility(View.GONE);
    mTextView = (TextView) this.findViewById(R.id.pageTitle);
    mTitleBar = this.findViewById(R.id.titlerow);
    toolbar = (Toolbar) this.findViewById(R.id.main_toolbar);
    toolbar.setTitle(productName);

    setSupportActionBar(toolbar);
    mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
    mDrawerLayout.setDrawerListener(mToggle);
    mToggle.syncState();

    getSupportActionBar().setDisplayShowTitleEnabled(true);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().show();

    // Upload mode keeps the user on the folder pages and shows a subtitle explaining where the
    // file will go.
    if (mThisActivity.mUploadAction) {
      toolbar.setSubtitle("Click the upload button to upload to current folder");
      getSupportActionBar().setDisplayShowHomeEnabled(false);
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
      getSupportActionBar().setHomeButtonEnabled(false);
    }

    try {
      menuBtn.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
          if (drawer.isDrawerOpen(Gravity.START))
            drawer.closeDrawer(Gravity.START);
          else
            drawer.openDrawer(Gravity.START);

        }
      });
    } catch (Exception uuu) {
    }
    // The padding moves the menu button to the drawer's edge while the drawer is open and resets
    // it when it closes.
    drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
      public void onDrawerClosed(View drawerView) {
        menuBtn.setPadding(0, 0, 0, 0);
      }

      public void onDrawerOpened(View drawerView) {
        float scale = getResources().getDisplayMetrics().density;
        // 240 dp converted to pixels and rounded to the nearest whole pixel by the +0.5: at
        // density 2.0 this is 480.5, which becomes 480 px.
        int dpAsPixels = (int) (240 * scale + 0.5f);
        menuBtn.setPadding(dpAsPixels, 0, 0, 0);
      }

      public void onDrawerSlide(View drawerView, float slideOffset) {
      }

      public void onDrawerStateChanged(int newState) {
      }
    });
    LinearLayout AttachRow = (LinearLayout) findViewById(R.id.attachrow);
    AttachRow.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        drawer.closeDrawer(Gravity.START);
        // The value read from getCurrentDir is overwritten at once; each row always goes to its
        // own fixed target, here the attached folders page.
        String dir = mThisActivity.mSectionsPagerAdapter.getCurrentDir();
        dir = "@attachedfolders";
        mThisActivity.setCurrentDir(dir);
      }
    });

    LinearLayout MyFilesRow = (LinearLayout) findViewById(R.id.myfiles);
    MyFilesRow.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        drawer.closeDrawer(Gravity.START);
        String dir = mThisActivity.mSectionsPagerAdapter.getCurrentDir();
        dir = "";
        mThisActivity.setCurrentDir(dir);
      }
    });

    ImageButton searchBtn = (ImageButton) findViewById(R.id.btn_search);
    final EditText searchText = (EditText) findViewById(R.id.editSearchText);
    searchBtn.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        drawer.closeDrawer(Gravity.START);

        try {
          InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
          if (imm != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }

        // The search text goes into the static Filter of the client library before the pager moves
        // to the fixed search id, so the page built for that id can read it.
        WcfClientLibStorage.Filter = searchText.getText().toString();
        mThisActivity.setCurrentDir("4A1ADDAD-93CF-4F43-A7F3-D1036A522665");
        if (mFirst == false)
          refreshCurrentFragment();
        mFirst = false;
      }
    });
    LinearLayout RecentRow = (LinearLayout) findViewById(R.id.recent);
    RecentRow.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        drawer.closeDrawer(Gravity.START);
        String dir = mThisActivity.mSectionsPagerAdapter.getCurrentDir();
        dir = "ACBCC443-8F37-42EE-B2F2-7B9F222E4602";
        mThisActivity.setCurrentDir(dir);
      }
    });
    LinearLayout MySharesRow = (LinearLayout) findViewById(R.id.myshares);
    MySharesRow.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        drawer.closeDrawer(Gravity.START);
        String dir = mThisActivity.mSectionsPagerAdapter.getCurrentDir();
        dir = "69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8";
        mThisActivity.setCurrentDir(dir);
      }
    });

    LinearLayout OfflineRow = (LinearLayout) findViewById(R.id.offlinerow);
    OfflineRow.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        drawer.closeDrawer(Gravity.START);
        String dir = mThisActivity.mSectionsPagerAdapter.getCurrentDir();
        dir = "@offlinemgr";
        mThisActivity.setCurrentDir(dir);
      }
    });

    LinearLayout TaskManRow = (LinearLayout) findViewById(R.id.taskmanrow);
    TaskManRow.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        drawer.closeDrawer(Gravity.START);
        String dir = mThisActivity.mSectionsPagerAdapter.getCurrentDir();
        dir = "@taskman";
        mThisActivity.setCurrentDir(dir);
      }
    });

    LinearLayout ExitRow = (LinearLayout) findViewById(R.id.exitrow);
    ExitRow.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        drawer.closeDrawer(Gravity.START);


        // Confirming signs out and returns to the login view; the activity itself is not finished.
        new AlertDialog.Builder(mThisActivity)
                .setIcon(R.drawable.error)
                .setTitle(R.string.exit)
                .setMessage(R.string.dirlistfragment_exit_now)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog,
                                              int whichButton) {

                            mThisActivity.ExitIntentLogout();
                          }
                        }).setNegativeButton(R.string.no, null).show();

      }
    });
  }

  public void ExitIntentLogout() {
    signoutAndRestart();
  }

  private CustomDrawerLayout mDrawerLayout = null;
  private ActionBarDrawerToggle mToggle = null;
  Toolbar toolbar = null;

  /**
   * Stored without a leading slash and may end in the "_***<size>" suffix used for file pages;
   * mActualPath keeps the same path without that suffix.
   */
  public String mCurrentShareUri = "";
  public boolean mCurrentShareIsFolder = false;

  public String mShareEmails = "";
  public String mShareNotes = "";
  public boolean mNeedsCreateAccount = true;
  public boolean mCanWrite = true;
  public boolean mCreateGuestUser = false;
  public long mShareSize = 0;

  public String mActualPath = "";


  public String mCurrentViewShareUri = "";

  public String mCurrentAppId = "";

  /**
   * Starts at -1, so the first page selection never counts as a backward move.
   */
  int m_LastPageSelected = -1;

  public void OpenWebApplication(String uri, String ViewUri, String AppId) {
    mCurrentShareUri = uri;
    if (mCurrentShareUri.startsWith("/"))
      mCurrentShareUri = mCurrentShareUri.substring(1);

    mCurrentViewShareUri = ViewUri;
    mCurrentAppId = AppId;
    setCurrentDir("@webapp");
  }


  /**
   * Returns installed apps that have a launch intent and whose package name starts with one of the
   * fixed prefixes listed for the file's extension: doc/docx, xls/xlsx, ppt/pptx or pdf, compared
   * without regard to case. Any other extension gives an empty list. A package is added at most
   * once, because a single extension matches at most one branch.
   */
  public ArrayList<ApplicationInfo> GetApplications(String file) {
    PackageManager pm = getPackageManager();
    ArrayList<ApplicationInfo> retPackages = new ArrayList<ApplicationInfo>();
    Uri uri = Uri.fromFile(new File(file));
    String extension = MimeTypeMap.getFileExtensionFromUrl(uri
            .toString());
    List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
    for (ApplicationInfo packageInfo : packages) {
      if (pm.getLaunchIntentForPackage(packageInfo.packageName) != null) {
        Log.d("LoadApps", "Installed package-xxx :" + packageInfo.packageName);
        if (extension.compareToIgnoreCase("doc") == 0 || extension.compareToIgnoreCase("docx") == 0) {
          if (packageInfo.packageName.startsWith("com.microsoft.office.word")
                  || packageInfo.packageName.startsWith("cn.wps.moffice_eng")
                  || packageInfo.packageName.startsWith("com.mobisystems.office")
                  || packageInfo.packageName.startsWith("com.dataviz.docstogo")) {
            Log.d("LoadApps", "Installed package :" + packageInfo.packageName);
            Log.d("LoadApps", "Launch Activity :" +
                    pm.getLaunchIntentForPackage(packageInfo.packageName));
            retPackages.add(packageInfo);
          }
        }
        if (extension.compareToIgnoreCase("xls") == 0 || extension.compareToIgnoreCase("xlsx") == 0) {
          if (packageInfo.packageName.startsWith("com.microsoft.office.excel")
                  || packageInfo.packageName.startsWith("cn.wps.moffice_eng")
                  || packageInfo.packageName.startsWith("com.mobisystems.office")
                  || packageInfo.packageName.startsWith("com.dataviz.docstogo")) {
            Log.d("LoadApps", "Installed package :" + packageInfo.packageName);
            Log.d("LoadApps", "Launch Activity :" +
                    pm.getLaunchIntentForPackage(packageInfo.packageName));
            retPackages.add(packageInfo);
          }
        }
        if (extension.compareToIgnoreCase("ppt") == 0 || extension.compareToIgnoreCase("pptx") == 0) {
          if (packageInfo.packageName.startsWith("com.microsoft.office.powerpoint")
                  || packageInfo.packageName.startsWith("cn.wps.moffice_eng")
                  || packageInfo.packageName.startsWith("com.mobisystems.office")
                  || packageInfo.packageName.startsWith("com.dataviz.docstogo")) {
            Log.d("LoadApps", "Installed package :" + packageInfo.packageName);
            Log.d("LoadApps", "Launch Activity :" +
                    pm.getLaunchIntentForPackage(packageInfo.packageName));
            retPackages.add(packageInfo);
          }
        }
        if (extension.compareToIgnoreCase("pdf") == 0) {
          if (packageInfo.packageName.startsWith("cn.wps.moffice_eng")
                  || packageInfo.packageName.startsWith("com.mobisystems.office")
                  || packageInfo.packageName.startsWith("com.dataviz.docstogo")) {
            Log.d("LoadApps", "Installed package :" + packageInfo.packageName);
            Log.d("LoadApps", "Launch Activity :" +
                    pm.getLaunchIntentForPackage(packageInfo.packageName));
            retPackages.add(packageInfo);
          }
        }
      }
    }
    return retPackages;
  }

  /**
   * Cuts the file-page suffix and builds a relative URL for the built-in file operator:
   * "docs/a.pdf_***2048" becomes "/management/builtinapps/fileoperator.aspx?f=/docs/a.pdf&a="
   * followed by the fixed id. The path is inserted as it is, without URL encoding.
   */
  public String GetWebApplicationUrl() {
    int index = mCurrentShareUri.lastIndexOf("_***");
    String uri;
    if (index == -1)
      uri = mCurrentShareUri;
    else
      uri = mCurrentShareUri.substring(0, index);
    return "/management/builtinapps/fileoperator.aspx?f=/" + uri + "&a=" + "47AC8B28-84C0-4B27-A58B-219504ACA965";
  }

  public void ShareFileFolder(String uri, boolean isfolder, String ViewUri, long ShareSize) {
    mCurrentShareUri = uri;
    if (mCurrentShareUri.startsWith("/"))
      mCurrentShareUri = mCurrentShareUri.substring(1);
    mCurrentShareIsFolder = isfolder;
    mCurrentViewShareUri = ViewUri;
    mShareSize = ShareSize;

    int index = mCurrentShareUri.lastIndexOf("_***");
    if (index == -1)
      mActualPath = mCurrentShareUri;
    else
      mActualPath = mCurrentShareUri.substring(0, index);

    setCurrentDir("@ShareAcls");
  }

  public void InviateUser() {
    setCurrentDir("@sharedlg");
  }

  /**
   * Leaves the share flow for the view stored by ShareFileFolder or OpenWebApplication.
   */
  public void CloseShare() {
    setCurrentDir(mCurrentViewShareUri);
  }

  public void CancelShare() {
    setCurrentDir("@ShareAcls");
  }

  /**
   * Returns to the page shown before the protection page: the guest-account page when new accounts
   * are needed, otherwise the invite page.
   */
  public void BackToGuestAccount() {
    if (mNeedsCreateAccount == true)
      setCurrentDir("@shareacct");
    else
      setCurrentDir("@sharedlg");

  }

  /**
   * The e-mails and notes are stored before validation, so returning to the invite page keeps what
   * was typed. CheckEmails is called directly and its Result used at once. A non-empty context
   * means some address needs an account and leads to the guest-account page; otherwise the flow
   * goes straight to protection. Context1 equal to "False" in any case clears mCanWrite, and
   * nothing in this class sets it back to true.
   */
  public void ShareUserClicked(String Emails, String Notes) {
    mShareEmails = Emails;
    mShareNotes = Notes;

    if (Emails == null || Emails.isEmpty() == true) {
      showAlert("Email missing");
      return;
    }

    //check email
    com.dalrenex.cloud.Result r = AsyncCheckEmailAccounts.CheckEmails(mCurrentShareUri, Emails);
    if (r == null) {
      showAlert("Failed to check emails");
      return;
    }
    if (r.isSuccess() == false) {
      showAlert("Failed to check emails:" + r.getReason());
      return;
    }

    if (r.getContext() != null && r.getContext().isEmpty() == false) {
      mNeedsCreateAccount = true;
      setCurrentDir("@shareacct");
    } else {
      mNeedsCreateAccount = false;
      setCurrentDir("@shareprotect");
    }

    if (r.getContext1() != null && r.getContext1().compareToIgnoreCase("False") == 0)
      mCanWrite = false;
  }

  public void ShareAccountClicked(boolean CreateGuestUser) {
    mCreateGuestUser = CreateGuestUser;
    setCurrentDir("@shareprotect");
  }

  /**
   * For new accounts, write access depends on the guest-user choice; for existing accounts, on the
   * server's answer kept in mCanWrite.
   */
  public boolean CanGrantShareWrite() {
    if (mNeedsCreateAccount == true)
      return mCreateGuestUser;
    return mCanWrite;
  }

  /**
   * A password is required only when protection is on. The stored URI loses its "_***" suffix, and
   * the stored e-mails, notes, folder flag and size, sent as text, are combined with the options
   * chosen here. Success shows a toast and returns to the ACL page; any failure stays on this page
   * with a toast.
   */
  public void CommitShare(int days, boolean allowUpdate, boolean viewOnly, boolean pwdProtected, String Pwd, boolean downloadEmail, boolean uploadEmail, boolean changeEmail, boolean disablePreview) {
    try {
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      if (imm != null)
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    } catch (Exception e) {
    }

    if (pwdProtected == true && (Pwd == null || Pwd.isEmpty() == true)) {
      showAlert("Password is missing");
      return;
    }

    int index = mCurrentShareUri.lastIndexOf("_***");
    String uri;
    if (index == -1)
      uri = mCurrentShareUri;
    else
      uri = mCurrentShareUri.substring(0, index);

    com.dalrenex.cloud.Result r = AsyncShareFileFolder.JsonShareFileFolder(uri, mShareEmails, mCurrentShareIsFolder, "" + mShareSize, mShareNotes, mCreateGuestUser, days, allowUpdate, viewOnly, pwdProtected, Pwd, downloadEmail, uploadEmail, changeEmail, disablePreview);
    if (r == null) {
      showAlert("Failed to share");
      return;
    }
    if (r.isSuccess() == false) {
      showAlert("Failed to share:" + r.getReason());
      return;
    }
    showAlert("Share email sent");
    CancelShare();
  }

  /**
   * SetNormalView must run first because the pager, the drawer title and the other views used
   * below exist only in the main layout. The ping task then starts, followed by the adapter and
   * pager setup, a one-time local folder attachment, the titles, and finally navigation to the
   * root.
   */
  public void OnLoginSuccess() {

    SetNormalView();

    try {
      PingAsyncTask pingMobileJS = new PingAsyncTask();
      pingMobileJS.execute(new String[]{""});
    } catch (Exception ee) {
    }


    mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

    // Set up the ViewPager with the sections adapter.
    mViewPager = (ViewPager) findViewById(R.id.pager);
    mViewPager.setAdapter(mSectionsPagerAdapter);

    mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageScrollStateChanged(int state) {
      }

      @Override
      public void onPageScrolled(int position, float positionOffset,
                                 int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {

        int lastLastPage = m_LastPageSelected;
        m_LastPageSelected = position;
        String Title;
        Log.i("pager", "onPageSelected " + position + "," + lastLastPage + "," + mSectionsPagerAdapter.getCurrentDir());
        Title = (String) mSectionsPagerAdapter.getPageTitle(position);
        setPageTitle(Title);

        // A move to a lower index counts as going back: from page 3 to page 2, 2 < 3, so the
        // folder fragment on page 2 updates its FAB and action bar.
        if (position < lastLastPage)// Update previuous slide if back button is pressed
        {
          Log.i("pager", "onPageSelected,back, " + position + "," + lastLastPage + "," + mSectionsPagerAdapter.getCurrentDir());

          DirListFragment dirFrag = mSectionsPagerAdapter.getFragment(position);
          if (dirFrag != null) {
            Log.i("pager", "onPageSelected, dir frag: " + position + "," + lastLastPage + "," + mSectionsPagerAdapter.getCurrentDir());

            dirFrag.updateFabButtonStatusAndActionBarStatus();
          } else {
            Log.i("pager", "onPageSelected, file frag: " + position + "," + lastLastPage + "," + mSectionsPagerAdapter.getCurrentDir());
          }
        }
      }
    });

    // LocalHostId is generated once as a random UUID and kept in settings, so later runs reuse it.
    try {
      GladSettings gs = new GladSettings();
      String LocalId = gs.GetSetting("LocalHostId");
      if (LocalId == null) {
        UUID idOne = UUID.randomUUID();
        LocalId = idOne.toString();
        gs.SetSettings("LocalHostId", LocalId);
      }
      // The suffix becomes " (<device model>)" and stays " (Android)" if reading the model throws.
      String localhostname = " (Android)";
      try {
        String n = android.os.Build.MODEL;
        localhostname = " (" + n + ")";
      } catch (Exception mm) {
      }

      String prod = gs.GetSetting("ProductName");
      if (prod == null)
        prod = "Dalrenex Cloud";
      // The folder is "<external storage>/<product name>", using "Dalrenex Cloud" when none is
      // stored. It is attached as "My Files (<model>)" only when this run creates it, so deleting
      // the folder leads to a new attachment on the next login.
      String Folder = Environment.getExternalStorageDirectory() + "/" + prod;
      File f = new File(Folder);
      if (!f.exists()) {
        f.mkdirs();
        String Name = "My Files" + localhostname;
        WcfClientLibStorage client = getMainAppcalition().getClient();
        AttachAsyncTask aat = new AttachAsyncTask(client, false);
        aat.execute(new String[]{Name, Folder, LocalId});
      }
      gs.Close();
    } catch (Exception e) {
    }

    String Title = (String) mSectionsPagerAdapter.getPageTitle(0);
    setPageTitle(Title);

    TextView drawerTitle = (TextView) findViewById(R.id.drawerTitle);
    String fName = ((MainApplication) this.getApplicationContext()).getFullName();
    // The drawer title prefers the full name from the login result and falls back to the
    // remembered user name; with neither, it keeps its layout text.
    if (fName != null && !fName.isEmpty())
      drawerTitle.setText(fName);
    else {
      SharedPreferences prefs = this.getSharedPreferences("dalrenex", Context.MODE_PRIVATE);
      if (prefs != null) {
        String prefUsername = prefs.getString("username", "");
        if (prefUsername != null && prefUsername.length() > 0)
          drawerTitle.setText(prefUsername);
      }
    }
    setCurrentDir("");
    return;
  }

  @Override
  public MainApplication getMainAppcalition() {
    return (MainApplication) this.getApplicationContext();
  }

  /**
   * Setting the adapter again rebuilds the pages, so the current directory is read before and
   * restored afterwards.
   */
  public void Reset() {
    String currentDir = GetCurrentDir();
    mViewPager.setAdapter(mSectionsPagerAdapter);
    setCurrentDir(currentDir);
  }

  /**
   * Returns RESULT_CANCELED to the app that sent the share or open request and finishes.
   */
  public void CancelIntent() {
    Intent itn = new Intent();
    mUploadAction = false;

    setResult(Activity.RESULT_CANCELED, itn);
    finish();
  }

  /**
   * With a list of shared files, entries inside the app's data directory or with no local path
   * are skipped. With a single file, a null or empty mUploadFile makes OnFileChosedAddFileToFolder
   * return without uploading.
   */
  public void FinishUploadIntent() {
    if (mUploadFiles != null)
    {
      // Each shared URI is resolved through MediaStore; its local path becomes a FileNode's
      // OrigKey, which OnFilesChosed reads as the local file to upload.
      ArrayList<FileNode> files = new ArrayList<FileNode>();
      for (int i = 0; i < mUploadFiles.size(); i++) {
        String localPath = getRealPathFromURI(mUploadFiles.get(i));
        if (localPath == null || isAppPrivatePath(localPath))
          continue;
        FileNode fn = new FileNode();
        fn.setOrigKey(localPath);
        files.add(fn);
      }

      OnFilesChosed(MainActivity.REQUEST_ADDFILE_TO_FOLDER, files);
    }
    else
    {
      OnFileChosedAddFileToFolder(mUploadFile);
    }
  }


  /**
   * The name is a "yyyy_MM_dd_HHmmss_" timestamp, then random digits added by createTempFile, then
   * ".jpg", in the public Pictures directory. createTempFile creates the file empty, which is why
   * onActivityResult waits for a non-zero length.
   */
  private File createImageFile() throws IOException {
    // Create an image file name
    String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HHmmss").format(new Date());
    String imageFileName = timeStamp + "_";
    File storageDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES);

    File image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
    );
    mLastPhoto = image;
    return image;
  }

  File mLastPhoto = null;
  /**
   * Has the same value as REQUEST_ADDFILE_TO_FOLDER but is only compared in onActivityResult,
   * while the other code goes through OnFileChosed.
   */
  int REQUEST_TAKE_PHOTO = 1;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Polls every 500 ms on the main thread, for up to 5 s, until the camera has written data to
    // the file. A file still empty then is not uploaded.
    if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
      for (int tries = 0; mLastPhoto.length() == 0 && tries < 10; tries++) {
        Log.i("mycam", "get file:" + mLastPhoto.length());

        try {
          Thread.sleep(500);
        } catch (Exception ee) {
        }
      }

      if (mLastPhoto.length() > 0)
        OnFileChosedAddFileToFolder(mLastPhoto.getAbsolutePath());

      Log.i("mycam", "get file-1:" + mLastPhoto.length());
    }
  }

  /**
   * Does nothing when no camera app handles ACTION_IMAGE_CAPTURE or when the target file cannot be
   * created. Otherwise the camera writes to that file and the result comes back in
   * onActivityResult.
   */
  public void FinishCameraIntent() {
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
      // Create the File where the photo should go
      File photoFile = null;
      try {
        photoFile = createImageFile();
      } catch (IOException ex) {
        // Error occurred while creating the File

      }
      // Continue only if the File was successfully created
      if (photoFile != null) {

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));

        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
      }
    }
  }


  /**
   * RESULT_OK goes back to the app that sent the share; finish does not stop this method, so the
   * flag is still cleared afterwards.
   */
  public void OnFinishUploadIntent() {
    Intent itn = new Intent();
    setResult(Activity.RESULT_OK, itn);
    finish();
    mUploadAction = false;
  }

  /**
   * A null message is ignored; anything else shows as a short toast.
   */
  public void showAlert(String msg) {
    if (msg == null)
      return;
    Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
    toast.show();
  }

  public Object GetCurrentItem() {
    return mSectionsPagerAdapter.PrimaryItem;
  }

  public int GetCurrentIndex() {
    return mViewPager.getCurrentItem();
  }

  /**
   * GetCurrentDir is the adapter's directory. getCurrentDirEx prefers the directory of the folder
   * fragment on the current page and falls back to the adapter's value, while GetCurDirEx returns
   * null when the current page is not a folder fragment.
   */
  public String GetCurrentDir() {
    return mSectionsPagerAdapter.getCurrentDir();
  }
  public String getCurrentDirEx() {
    int currentI = mViewPager.getCurrentItem();

    DirListFragment dirFrag = mSectionsPagerAdapter.getFragment(currentI);
    String ret ;
    if (dirFrag == null)
      ret =  GetCurrentDir();
    else
      ret =  dirFrag.currentDir;
    return ret;
  }
  public String GetCurDirEx()
  {
    int currentI = mViewPager.getCurrentItem();

    DirListFragment dirFrag = mSectionsPagerAdapter.getFragment(currentI);
    if (dirFrag == null)
      return  null;
    else
      return dirFrag.currentDir;
  }

  /**
   * Only folder fragments change their view mode; other pages and any exception are ignored.
   */
  public void changeViewCurrentFragment() {
    try {
      int currentI = mViewPager.getCurrentItem();
      DirListFragment dirFrag = mSectionsPagerAdapter.getFragment(currentI);
      if (dirFrag != null) {
        dirFrag.changeViewMode();
      }
    } catch (Exception f) {
    }
  }

  /**
   * The options menu is invalidated only when the current page is a folder fragment, so that its
   * actions match the updated FAB state.
   */
  public void refreshCurrentFragmentFabStatus() {
    try {
      int currentI = mViewPager.getCurrentItem();
      DirListFragment dirFrag = mSectionsPagerAdapter.getFragment(currentI);
      if (dirFrag != null) {
        dirFrag.updateFabButtonStatusAndActionBarStatus();
        invalidateOptionsMenu();
      }
    } catch (Exception f) {
    }
  }

  @Override
  public void refreshCurrentFragment() {
    try {
      int currentI = mViewPager.getCurrentItem();

      DirListFragment dirFrag = mSectionsPagerAdapter.getFragment(currentI);
      if (dirFrag != null) {
        String curdir = dirFrag.currentDir;
        if (curdir != null && -1 != curdir.lastIndexOf("_***")) {
          showAlert("Can't refresh on a file page");
          return;
        }
        try {
          GladSettings gs = new GladSettings();
          gs.DelSettings(getMainAppcalition().getClient().UserId + "/" + curdir);
          gs.Close();
        } catch (Exception dd) {
        }

        mSectionsPagerAdapter.notifyDataSetChanged();

        int Pos = mSectionsPagerAdapter.getCurrentPosition(curdir);
        DirListFragment f = mSectionsPagerAdapter.getFragment(Pos);
        if (f != null) {
          try {
            f.setListShown(false);
            f.RefreshDir();
            f.updateDisconnectRow();
          } catch (Exception e) {

          }
        }
      }
    } catch (Exception ff) {
    }
  }

  //ReentrantLock locks a code block
  ReentrantLock mlock = new ReentrantLock();
  /**
   * Guarded by mlock together with the disk writes in CachedBitmap.
   */
  private Map<String, Bitmap> mBmpMap = new HashMap<String, Bitmap>();

  /**
   * Checks memory under the lock, then the disk file "<config root>/iconcache/<key>.png" with each
   * '/' in the key replaced by '_': "docs/a.pdf" becomes "docs_a.pdf.png". Keys that differ only
   * by '/' versus '_' therefore share one file. Returns null when neither has the bitmap or
   * decoding fails.
   */
  public Bitmap GetCachedBitmap(String key) {
    Bitmap b = null;
    mlock.lock();
    try {
      b = mBmpMap.get(key);
    } catch (Exception e2) {
    } finally {
      mlock.unlock();
    }

    if (b != null)
      return b;
    try {
      String path = GladSettings.GetConfigRoot() + "/" + "iconcache";
      path += "/" + key.replace('/', '_') + ".png";
      File f = new File(path);
      if (f.exists()) {
        b = BitmapFactory.decodeFile(path);
        return b;
      }
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * createNewFile returns false when the file already exists, so an existing cache file is never
   * overwritten and the first bitmap stored for a key stays. The lock serialises concurrent
   * writers; PNG ignores the quality value of 100.
   */
  public void CachedBitmap(String key, Bitmap b) {
    mlock.lock();
    try {
      String path = GladSettings.GetConfigRoot() + "/" + "iconcache";
      File f = new File(path);
      if (!f.exists())
        f.mkdirs();

      path += "/" + key.replace('/', '_') + ".png";

      File f1 = new File(path);
      if (f1.createNewFile()) {
        FileOutputStream fOut = new FileOutputStream(f1);
        b.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        fOut.close();
      }
    } catch (Exception e1) {
    } finally {
      mlock.unlock();
    }
  }

  /**
   * Checks only the disk file, without the lock or the memory map.
   */
  public boolean CacheExist(String key) {
    String path = GladSettings.GetConfigRoot() + "/" + "iconcache";
    path += "/" + key.replace('/', '_') + ".png";
    File f = new File(path);
    return f.exists();
  }

  private String mCurrentFile = null;

  /**
   * A file page's id is "<path>_***<size>": "docs/a.pdf" with size 2048 becomes
   * "docs/a.pdf_***2048". Other methods find the suffix with lastIndexOf("_***").
   */
  @Override
  public void OpenFileFragment(String file, long Size) {
    String prefix = "_***";
    setCurrentDir(file + prefix + Size);
  }

  @Override
  public void setCurrentDir(String dir) {
    //try to set title
    if (dir == null)
      dir = "";
    if (dir == null || dir.length() == 0) {
      GladSettings gs = new GladSettings();
      String p = gs.GetSetting("ProductName");
      gs.Close();
      if (p != null) {
        setTitle(p);
        setPageTitle(p);
      }
      if (mUploadAction) {
        if (p != null)
          this.setTitle(getString(R.string.mainactivity_upload_to) + " " + p);
        else
          this.setTitle("Upload ...");
      }
    }

    if (dir.startsWith("/"))
      dir = dir.substring(1);

    mSectionsPagerAdapter.setCurrentDir(dir);
    int pos = mSectionsPagerAdapter.getCurrentPosition(dir);

    int currentI = mViewPager.getCurrentItem();

    try {
      mViewPager.setCurrentItem(pos);
    } catch (Exception ww) {
    }
  }

  /**
   * Differs from setCurrentDir: a null directory goes to the adapter as null, no leading slash is
   * removed, the page title is not changed, and the adapter is notified after the pager moves.
   */
  public void setCurrentDirNoRefresh(String dir) {
    //try to set title
    if (dir == null || dir.length() == 0) {
      GladSettings gs = new GladSettings();
      String p = gs.GetSetting("ProductName");
      gs.Close();
      if (p != null)
        setTitle(p);

      if (mUploadAction) {
        if (p != null)
          this.setTitle(getString(R.string.mainactivity_upload_to) + " " + p);
        else
          this.setTitle("Upload ...");
      }
    }
    mSectionsPagerAdapter.setCurrentDirNoRefresh(dir);
    mViewPager.setCurrentItem(mSectionsPagerAdapter.getCurrentPosition(dir));
    mSectionsPagerAdapter.notifyDataSetChanged();
  }

  /**
   * The fragment attached most recently, which is not necessarily the one on screen; onBackPressed
   * uses it to find an open offline-items dialog.
   */
  private Fragment topMostFragment = null;

  @Override
  public void onAttachFragment(Fragment fragment) {
    String msg = null;
    if (fragment.getTag() != null)
      msg = fragment.getTag();
    if (msg == null)
      msg = fragment.toString();
    topMostFragment = fragment;
    Log.d("FragmentMgr", msg);
  }

  @Override
  public void onBackPressed() {
    try {
      if(topMostFragment != null && topMostFragment.getTag() != null && topMostFragment instanceof OfflineItemsDlgFragment) {
        OfflineItemsDlgFragment offlineDlg = (OfflineItemsDlgFragment) topMostFragment;
        if(offlineDlg != null) {
          offlineDlg.goBack();
        }
        return;
      }
      if (mViewPager == null) {
        super.onBackPressed();
        return;
      }
      int i = mViewPager.getCurrentItem();
      String s = mSectionsPagerAdapter.getCurrentDir();
      if ("".equals(s)) {
        if (i == 0) {
          finish();
          return;
        }
        mViewPager.setCurrentItem(0);
        return;
      }
      if (s == null) {
        finish();
      } else {
        int ind = s.lastIndexOf('/');
        if (ind == -1)
          setCurrentDirNoRefresh("");
        else {
          s = s.substring(0, ind);
          setCurrentDirNoRefresh(s);
        }
      }
    } catch (Exception e) {
      showAlert(e.getLocalizedMessage());
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.settings_main, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    int currentI = mViewPager.getCurrentItem();
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Cancelable dialog with a single OK button that only closes it.
   */
  public void msbox(String str, String str2) {
    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
    dlgAlert.setTitle(str);
    dlgAlert.setMessage(str2);
    dlgAlert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                //dismiss the dialog
              }
            }
    );
    dlgAlert.setCancelable(true);
    dlgAlert.create().show();
  }

  @Override
  public void programShowOptionsMenu() {
    this.openOptionsMenu();
  }

  /**
   * The address field is pre-filled only when the custom toggle was on. OK stores both the toggle
   * and the address text; the login view later pre-fills its endpoint field from the same
   * "customurl" key.
   */
  public void showSettingsDialog() {
    LayoutInflater factory = LayoutInflater.from(this);
    final View textEntryView = factory.inflate(R.layout.customurl, null);

    SharedPreferences prefs = this.getSharedPreferences("dalrenex", Context.MODE_PRIVATE);
    if (prefs != null) {
      Boolean prefIsCustom = prefs.getBoolean("iscustom", false);
      String prefCustomUrl = prefs.getString("customurl", "");

      ToggleButton btn = (ToggleButton) textEntryView.findViewById(R.id.toggleButtonCustom);
      if (btn != null)
        btn.setChecked(prefIsCustom);
      if (prefIsCustom == true) {
        EditText txtAccessPoint = (EditText) textEntryView.findViewById(R.id.editTextAccessPoint);
        if (prefCustomUrl != null && txtAccessPoint != null)
          txtAccessPoint.setText(prefCustomUrl);
      }
    }

    AlertDialog settingDlg = new AlertDialog.Builder(this)
            .setTitle(R.string.menu_settings)
            .setView(textEntryView)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences prefs = MainActivity.this.getSharedPreferences("dalrenex", Context.MODE_PRIVATE);
                if (prefs != null) {
                  SharedPreferences.Editor editor = prefs.edit();
                  ToggleButton btn = (ToggleButton) textEntryView.findViewById(R.id.toggleButtonCustom);
                  if (btn != null) {
                    editor.putBoolean("iscustom", btn.isChecked());

                    EditText txtAccessPoint = (EditText) textEntryView.findViewById(R.id.editTextAccessPoint);
                    if (txtAccessPoint != null) {
                      editor.putString("customurl", txtAccessPoint.getText().toString());
                    }
                  }
                  editor.commit();
                }
              }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {

              }
            })
            .create();
    settingDlg.show();
  }

  public String getCurrentFileUri() {
    return mFileUri;
  }

  /**
   * True for the large and xlarge screen-size classes, whose values sit at or above
   * SCREENLAYOUT_SIZE_LARGE within the masked bits.
   */
  public static boolean isTablet(Context context) {
    return (context.getResources().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK)
            >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  public boolean showRightPanel() {
    return isTablet(this) && mThisActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  /**
   * The panel takes 0.618 of the display width: 1280 px gives (int) 791.04 = 791. The width is 0
   * unless a tablet is in landscape.
   */
  public int getRightPanelWidth() {
    if (!showRightPanel())
      return 0;

    WindowManager wm = (WindowManager) mThisActivity.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);
    int width = size.x;
    return (int) (width * 0.618);
  }

  public void setCurrentFileUri(String Uri) {
    mFileUri = Uri;
  }

  /**
   * Static, so it is shared by every instance; onSaveInstanceState also saves it.
   */
  static String mFileUri = "";

  /**
   * Request ids used by ChoseFile and onFileChosed: 1 adds to a folder, 2 updates a file and
   * REQUEST_ATTACH_FOLDER is 3, while 0 means download.
   */
  private static final int REQUEST_ADDFILE_TO_FOLDER = 1;
  private static final int REQUEST_UDATE_FILE = 2;

  /**
   * The new folder's path is built from the adapter's directory: "docs" plus "New" gives
   * "docs/New", and the root gives "New". MDAsyncTask then creates it.
   */
  public void CreateFolder(String Name) {
    String path = Name;
    String curdir = mSectionsPagerAdapter.getCurrentDir();
    if (curdir == null || curdir.equals(""))
      path = Name;
    else
      path = curdir + "/" + Name;

    MDAsyncTask md = new MDAsyncTask(getMainAppcalition().getClient());
    md.execute(path);
  }

  public void showCreateFolderDialog() {
    this.addFolder();
  }


  @Override
  public void showShareDialog() {
    LayoutInflater factory = LayoutInflater.from(this);
    final View textEntryView = factory.inflate(R.layout.share, null);
    AlertDialog settingDlg = new AlertDialog.Builder(this)
            .setTitle(R.string.share)
            .setView(textEntryView)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                EditText txtAccessPoint = (EditText) textEntryView.findViewById(R.id.editTextAccessPoint);
                EditText Days = (EditText) textEntryView.findViewById(R.id.editText1);
                CheckBox cb = (CheckBox) textEntryView.findViewById(R.id.fullctrl);

                if (txtAccessPoint.getText().toString().length() == 0) {
                  msbox(getString(R.string.mainactivity_sharing), getString(R.string.mainactivity_email_is_required));
                } else if (Days.getText().toString().length() == 0) {
                  msbox(getString(R.string.mainactivity_sharing), getString(R.string.mainactivity_expiration_days_is_required));
                } else {
                  // Days are converted to minutes before they are sent: 7 days becomes 7 * 24 * 60
                  // = 10080. Long.parseLong throws on text that is not a number.
                  long d = Long.parseLong(Days.getText().toString());

                  d = d * 24 * 60;

                  String Path = mSectionsPagerAdapter.getCurrentDir();

                  // On a file page the share targets the folder that contains it:
                  // "docs/a.pdf_***10" becomes "docs", and "a.pdf_***10" the root "".
                  if (Path.lastIndexOf("_***") != -1) {
                    int ind = Path.lastIndexOf('/');
                    Path = Path.substring(0, Math.max(ind, 0));
                  }

                  ShareAsyncTask ssT = new ShareAsyncTask(getMainAppcalition().getClient(), Path, 0, cb.isChecked(), d, true);
                  ssT.execute(new String[]{txtAccessPoint.getText().toString()});
                }
              }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {

              }
            })
            .create();
    settingDlg.show();
  }


  private void OnFileChosedAddFileToFolder(String chosenFile) {
    if (chosenFile == null || chosenFile.length() == 0)
      return;

    String FilePath = chosenFile;
    FileUploadTask ut = new FileUploadTask();
    ut.mActivity = this;
    ut.mToken = getMainAppcalition().getClient().x_glad_token;
    int index = FilePath.lastIndexOf('/');
    String Name;
    if (index < 0)
      Name = FilePath;
    else
      Name = FilePath.substring(index + 1);

    String CloudPath = GetCurDirEx();

    if (CloudPath == null || CloudPath.equals(""))
      CloudPath = Name;
    else
      CloudPath = CloudPath + "/" + Name;

    ut.mAltPath = CloudPath;

    //set the URL name
    String Uri = getMainAppcalition().getClient().UserEndPoint;
    index = Uri.indexOf("/namespace");
    Uri = Uri.substring(0, index);
    Uri = Uri + "/storage/proxiedupload.up";

    ut.mUrl = Uri;

    ut.execute(new String[]{FilePath});
  }


  /**
   * Uploads the chosen local file over the cloud file in mCurrentFile, which onFileChosed sets
   * from mUserData just before it calls this method.
   */
  private void OnFileChosedUpdateFile(String chosenFile) {
    String FilePath = chosenFile;
    FileUploadTask ut = new FileUploadTask();
    ut.mActivity = this;
    ut.mToken = getMainAppcalition().getClient().x_glad_token;
    ut.mAltPath = mCurrentFile;

    String Uri = getMainAppcalition().getClient().UserEndPoint;
    int index = Uri.indexOf("/namespace");
    Uri = Uri.substring(0, index);
    Uri = Uri + "/storage/proxiedupload.up";

    ut.mUrl = Uri;

    ut.execute(new String[]{FilePath});
  }

  /**
   * Request codes other than the two handled here are ignored.
   */
  @Override
  public void OnFileChosed(int RequestCode, String chosenFile) {
    switch (RequestCode) {
      case REQUEST_ADDFILE_TO_FOLDER:
        OnFileChosedAddFileToFolder(chosenFile);
        break;

      case REQUEST_UDATE_FILE:
        OnFileChosedUpdateFile(chosenFile);
        break;

      default:
        break;
    }
  }


  /**
   * Each file's cloud path uses the adapter's directory, not the fragment's, and all files go to
   * one FileMultiUploadTask with the same token and URL as the single-file upload.
   */
  @Override
  public void OnFilesChosed(int RequestCode, ArrayList<FileNode> files) {
    if (RequestCode == REQUEST_ADDFILE_TO_FOLDER) {
      ArrayList<UploadItem> list = new ArrayList<UploadItem>();
      for (int i = 0; i < files.size(); i++) {
        UploadItem item = new UploadItem();

        String chosenFile = files.get(i).OrigKey;
        String FilePath = chosenFile;
        int index = FilePath.lastIndexOf('/');
        String Name;
        if (index < 0)
          Name = FilePath;
        else
          Name = FilePath.substring(index + 1);
        String CloudPath = mSectionsPagerAdapter.getCurrentDir();
        if (CloudPath == null || CloudPath.equals(""))
          CloudPath = Name;
        else
          CloudPath = CloudPath + "/" + Name;

        item.CloudFilePath = CloudPath;
        item.LocalFilePath = FilePath;
        list.add(item);
      }

      FileMultiUploadTask ut = new FileMultiUploadTask();
      ut.mActivity = this;
      ut.mToken = getMainAppcalition().getClient().x_glad_token;
      String Uri = getMainAppcalition().getClient().UserEndPoint;
      int index = Uri.indexOf("/namespace");
      Uri = Uri.substring(0, index);
      Uri = Uri + "/storage/proxiedupload.up";

      ut.mUrl = Uri;

      ut.execute(new ArrayList[]{list});
    }
  }

  @Override
  public void addFileToCurrentFolder() {
    FragmentManager fm = getSupportFragmentManager();
    ChoseFileUploadDlg chose = new ChoseFileUploadDlg();
    chose.ChoseFile(this, fm, this, REQUEST_ADDFILE_TO_FOLDER, this.getString(R.string.mainactivity_select_file_to_upload));
  }

  public void addFileToCurrentFolder(FragmentManager fm) {
    mCurrentUri = this.GetCurrentDir();
    setCurrentDir("@addfile");
  }

  @Override
  public void addFolder() {
    mCurrentUri = this.GetCurrentDir();
    setCurrentDir("@addfolder");
  }

  public String mTitle = "";
  public boolean mUpload = false;
  public boolean mFolderOnly = false;
  String mCurrentUri = "";
  public String mUserData = "";
  public long mUserDataLong = 0;
  public int mRequestId = 0;

  public void RestoreUI() {
    ShowUpButtonInstead(false);
    setCurrentDir(mCurrentUri);
  }

  public void ChoseFile(int RequestId, String title, boolean Upload, boolean FolderOnly, String UserData, long UserDataLong) {
    mTitle = title;
    mUpload = Upload;
    mFolderOnly = FolderOnly;
    mRequestId = RequestId;
    mCurrentUri = this.GetCurrentDir();
    mUserData = UserData;
    mUserDataLong = UserDataLong;
    setCurrentDir("@chosefile");
  }

  /**
   * Request 0 downloads mUserData, with size mUserDataLong, into folder f. REQUEST_UDATE_FILE
   * uploads f over mUserData. REQUEST_ATTACH_FOLDER attaches f as "<last segment> (<model>)" with
   * mUserData as the third argument, and a path without '/' attaches nothing.
   */
  public void onFileChosed(String f) {
    if (mRequestId == 0) {
      DownloadAsyncTask3 download = new DownloadAsyncTask3(mUserDataLong);
      download.mDstFolder = f;
      download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUserData);

      RestoreUI();
    } else if (mRequestId == REQUEST_UDATE_FILE) {
      mCurrentFile = mUserData;
      OnFileChosedUpdateFile(f);
      RestoreUI();
    } else if (mRequestId == REQUEST_ATTACH_FOLDER) {
      String localhostname = " (Android)";
      try {
        String n = android.os.Build.MODEL;
        localhostname = " (" + n + ")";
      } catch (Exception mm) {
      }
      int index = f.lastIndexOf('/');
      if (index != -1) {
        String name = f.substring(index + 1);

        name += localhostname;

        AttachAsyncTask aat = new AttachAsyncTask(mThisActivity.getMainAppcalition().getClient(), true);
        aat.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{name, f, mUserData});
      }
    }
  }


  public static final int REQUEST_ATTACH_FOLDER = 3;

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (mToggle.isDrawerIndicatorEnabled() && mToggle.onOptionsItemSelected(item))
      return true;
    if (item.getItemId() == android.R.id.home) {
    }


    if (item.getItemId() == R.id.dirfrag_refresh) {
      refreshCurrentFragment();
      return true;
    }
    if (item.getItemId() == R.id.dirfrag_change_view) {
      changeViewCurrentFragment();
      return true;
    }
    if (item.getItemId() == R.id.dirfrag_sort_by_name) {
      SortMode = 1;
      refreshCurrentFragment();
      return true;
    }
    if (item.getItemId() == R.id.dirfrag_sort_by_date) {
      SortMode = 2;
      refreshCurrentFragment();
      return true;
    }

    if (item.getItemId() == R.id.dirfrag_cancel_intent) {
      if (mCurrentCopyFileNode != null || mCurrentCutFileNode != null) {
        mCurrentCopyFileNode = null;
        mCurrentCutFileNode = null;
        refreshCurrentFragmentFabStatus();
        return false;
      } else {
        mThisActivity.CancelIntent();
      }

    }

    if (item.getItemId() == R.id.menu_refresh) {
      refreshCurrentFragment();
      return false;
    } else if (item.getItemId() == R.id.menu_upload) {

    } else if (item.getItemId() == R.id.menu_signout) {
      signoutAndRestart();
      return false;
    } else if (item.getItemId() == R.id.menu_settings) {
      showSettingsDialog();
      return false;
    } else if (item.getItemId() == R.id.menu_share) {
      showShareDialog();
      return false;
    } else if (item.getItemId() == R.id.menu_createfolder) {
      showCreateFolderDialog();
      return false;
    } else if (item.getItemId() == R.id.menu_attach) {
      FragmentManager fm = getSupportFragmentManager();
      AttachedFolders af = new AttachedFolders();
      af.manage(fm, this);
      return false;
    } else if (item.getItemId() == R.id.menu_taskman) {
      FragmentManager fm = getSupportFragmentManager();
      TaskManagerUI af = new TaskManagerUI();
      af.manage(fm, this);
      return false;
    } else if (item.getItemId() == R.id.menu_offline) {
    }

    return false;
  }

  private void signoutAndRestart() {
    GladSettings gs = new GladSettings();

    WcfClientLibStorage client = getMainAppcalition().getClient();
    if (client != null) {
      LogoutAsyncTask lo = new LogoutAsyncTask();
      lo.execute(new WcfClientLibStorage[]{client});
    }

    gs.DelSettings("ltoken");

    gs.Close();

    try {
      SharedPreferences prefs = this.getSharedPreferences("dalrenex", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("username", "");
        editor.commit();
      }
    } catch (Exception e1) {
    }

    mThisActivity.setCurrentDir("@logout2login");
    invalidateOptionsMenu();
    SetLoginView();
  }

  /**
   * Opens the chooser with the cloud file as mUserData, so onFileChosed uploads the chosen file
   * over it.
   */
  @Override
  public void UploadToFile(String file) {
    ChoseFile(REQUEST_UDATE_FILE, this.getString(R.string.mainactivity_select_file_to_upload), false, false, file, 0);
  }

  /**
   * After a successful ping, sharing opens a web page with location, folder flag and size as query
   * parameters; otherwise the native dialog is used.
   */
  @Override
  public void ShareEx(String file, long Size, boolean isFolder) {
    if (MobileJSExist == false)
      Share(file, Size);
    else {
      String startURL = "/portal/AddSharePage.aspx?p=1&location=" + file + "&folder=" + isFolder + "&FileSize=" + Size;
      FragmentManager fm = getSupportFragmentManager();
      WebPageUI webpage = new WebPageUI();
      webpage.manage(fm, this, "Sharing", startURL);
    }
  }

  /**
   * The target path and size are stored in the activity's intent extras and read back by the OK
   * handler, so a later Share or DeleteFile call, which writes the same keys, replaces them.
   */
  @Override
  public void Share(String file, long Size) {
    LayoutInflater factory = LayoutInflater.from(this);
    final View textEntryView = factory.inflate(R.layout.share, null);

    getIntent().putExtra("com.dalrenex.cloud.Dest", file);
    getIntent().putExtra("com.dalrenex.cloud.DestSize", Size);
    AlertDialog settingDlg = new AlertDialog.Builder(this)
            .setTitle(R.string.share)
            .setView(textEntryView)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                EditText txtAccessPoint = (EditText) textEntryView.findViewById(R.id.editTextAccessPoint);
                EditText Days = (EditText) textEntryView.findViewById(R.id.editText1);
                CheckBox cb = (CheckBox) textEntryView.findViewById(R.id.fullctrl);
                if (txtAccessPoint.getText().toString().length() == 0) {
                  msbox(getString(R.string.mainactivity_sharing), getString(R.string.mainactivity_email_is_required));
                } else if (Days.getText().toString().length() == 0) {
                  msbox(getString(R.string.mainactivity_sharing), getString(R.string.mainactivity_expiration_days_is_required));
                } else {
                  long d = Long.parseLong(Days.getText().toString());

                  d = d * 24 * 60;
                  String Path = getIntent().getStringExtra("com.dalrenex.cloud.Dest");
                  long fsize = getIntent().getLongExtra("com.dalrenex.cloud.DestSize", 0);

                  ShareAsyncTask ssT = new ShareAsyncTask(getMainAppcalition().getClient(), Path, fsize, cb.isChecked(), d, false);
                  ssT.execute(new String[]{txtAccessPoint.getText().toString()});
                }
              }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {

              }
            })
            .create();
    settingDlg.show();
  }

  /**
   * Uses the same intent-extra keys as Share; the confirmed handler reads the path and size back
   * when the task starts.
   */
  @Override
  public void DeleteFile(String file, long Size) {
    getIntent().putExtra("com.dalrenex.cloud.Dest", file);
    getIntent().putExtra("com.dalrenex.cloud.DestSize", Size);
    new AlertDialog.Builder(this)
            .setIcon(R.drawable.error)
            .setTitle(R.string.delete)
            .setMessage(R.string.confirm_deleting_this_file)
            .setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog,
                                          int whichButton) {
                        DeleteAsyncTask dat =
                                new DeleteAsyncTask(getMainAppcalition().getClient(),
                                        getIntent().getLongExtra("com.dalrenex.cloud.DestSize", 0));
                        dat.execute(getIntent().getStringExtra("com.dalrenex.cloud.Dest"));
                      }
                    }).setNegativeButton(R.string.no, null).show();
  }

  /**
   * Navigates to the parent of the deleted file, "docs/a.pdf" to "docs" or "a.pdf" to the root,
   * then notifies the adapter and reloads that folder.
   */
  public void OnFileDeleted(String file, long Size) {
    int index = file.lastIndexOf('/');
    String parentDir;
    if (index < 0)
      parentDir = "";
    else
      parentDir = file.substring(0, index);
    setCurrentDir(parentDir);
    mSectionsPagerAdapter.notifyDataSetChanged();

    refreshCurrentFragment();
  }

  /**
   * The dialog is pre-filled with the last path segment; RenAsyncTask receives the full original
   * path and the new name, and an empty name only shows a message.
   */
  @Override
  public void RenameFile(String file) {
    if (file == null || file.length() == 0)
      return;
    LayoutInflater factory = LayoutInflater.from(this);
    final View textEntryView = factory.inflate(R.layout.rename, null);

    String DstFile = file;

    int lastIndex = file.lastIndexOf("/");
    String LastPart;
    if (lastIndex < 0)
      LastPart = DstFile;
    else
      LastPart = file.substring(lastIndex + 1);

    EditText nameField = (EditText) textEntryView.findViewById(R.id.editNewFileName);
    if (nameField != null)
      nameField.setText(LastPart);

    AlertDialog settingDlg = new AlertDialog.Builder(this)
            .setTitle(R.string.rename_file)
            .setView(textEntryView)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                EditText newName = (EditText) textEntryView.findViewById(R.id.editNewFileName);
                if (newName != null) {
                  if (newName.getText().toString().length() == 0) {
                    msbox("Rename", "Name is required");
                  } else {
                    RenAsyncTask rst = new RenAsyncTask(getMainAppcalition().getClient());
                    rst.execute(DstFile, newName.getText().toString());
                  }
                }
              }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {

              }
            })
            .create();
    settingDlg.show();
  }

  /**
   * A null result or a null reason shows a plain "Failed". On success the parent folder of the
   * original path is shown and reloaded.
   */
  public void onFileRenamed(com.dalrenex.cloud.Result r, String DstFile) {
    if (r == null || r.isSuccess() == false) {
      if (r == null || r.getReason() == null)
        msbox("Rename", "Failed");
      else
        msbox("Rename", "Failed:" + r.getReason());
      return;
    }

    int index = DstFile.lastIndexOf('/');
    String parentDir;
    if (index < 0)
      parentDir = "";
    else
      parentDir = DstFile.substring(0, index);
    setCurrentDir(parentDir);
    mSectionsPagerAdapter.notifyDataSetChanged();

    refreshCurrentFragment();

  }

  /**
   * A started service keeps running after unbindService, so it outlives the activity's binding;
   * failures are only logged.
   */
  void doBindService() {
    try {
      // start the service so it keeps running, then bind to it
      startService(new Intent(this, DropFolderService.class));
      bindService(new Intent(this, DropFolderService.class), mConnection, Context.BIND_AUTO_CREATE);
    } catch (Exception iui) {
      Log.i("Main", "doBindService, Exception " + iui.getMessage());
    }
  }

  /**
   * Each notification carries mMessenger as replyTo. It is dropped while mService is null, and a
   * RemoteException is ignored.
   */
  public void NotifyServiceAttachedFolderChanged() {
    if (mService != null) {
      try {
        Message msg = Message.obtain(null, DropFolderService.MSG_ATTACHFOLDER_CHANGED);
        msg.replyTo = mMessenger;
        mService.send(msg);
      } catch (RemoteException e) {
      }
    }
  }

  public void NotifyServiceSyncAttachFolder() {
    if (mService != null) {
      try {
        Message msg = Message.obtain(null, DropFolderService.MSG_ATTACHFOLDER_SYNC);
        msg.replyTo = mMessenger;
        mService.send(msg);
      } catch (RemoteException e) {
      }
    }
  }


  /**
   * Reply channel given to the service in every message; its handler leaves replies unhandled.
   */
  final Messenger mMessenger = new Messenger(new IncomingHandler());

  Messenger mService = null;


}
