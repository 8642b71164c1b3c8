/*
 * Acts as the client for a storage service's HTTP API. Each public request method builds one call
 * against UserEndPoint, sends it and turns the JSON reply into a Result or one of its subtypes,
 * which carries a success flag and a reason string. There are two request styles. One posts a
 * small XML document in the tempuri.org namespace through the inherited JsonHttpPost. The other
 * drives an HttpURLConnection directly with GET, PUT, DELETE or HEAD, and puts per-call values
 * into inherited x_glad_* fields before AddHeaders runs. Login and second-step login replace the
 * endpoint and token that later calls depend on. Most request methods catch their exceptions and
 * report them as a failed result rather than throwing.
 */
package com.dalrenex.client;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.dalrenex.cloud.BasicFileInfo;
import com.dalrenex.cloud.DirResult;
import com.dalrenex.cloud.DownloadResult;
import com.dalrenex.cloud.FolderChangeResult;
import com.dalrenex.cloud.GladSettings;
import com.dalrenex.cloud.GuidResult;
import com.dalrenex.cloud.LoginResult;
import com.dalrenex.cloud.MainActivity;
import com.dalrenex.cloud.NodeRequestResult;
import com.dalrenex.cloud.PeerACLResult;
import com.dalrenex.cloud.Result;
import com.dalrenex.cloud.SysStatusResult;

import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlSerializer;

/**
 * The class declares no fields of its own. It reads and writes UserEndPoint, UserId and the
 * x_glad_* values inherited from OfflineManager, so all calls on one instance share them. A value
 * one request assigns, such as x_glad_altpath or x_glad_origin, is not cleared anywhere in this
 * class.
 */
public class WcfClientLibStorage extends OfflineManager
{
	/**
	 * Every request URL in the class is UserEndPoint followed by an operation name such as
	 * "jsondir/". The endpoint therefore has to end with the slash appended here.
	 */
	void baseInit(Context context)
	{
		String accesspoint = MainActivity.accesspoint;
		UserEndPoint = accesspoint + "/namespace/n.svc/";
	}
	
	/**
	 * Returns the id stored under "LocalHostId", creating and saving a random UUID on first use.
	 * The lock and unlock requests both send this id, so it must stay stable between a lock and
	 * its matching unlock. It is made under the class's lock, so the sync service's threads and the
	 * uploads, which call this too, never make two.
	 */
	public static synchronized String GetLocalHostId()
	{
		GladSettings gs = new GladSettings();
		String LocalId = gs.GetSetting("LocalHostId");
		if (LocalId == null)
		{
			LocalId = UUID.randomUUID().toString();
			gs.SetSettings("LocalHostId", LocalId);
		}
		gs.Close();
		return LocalId;
	}
	
	/**
	 * Builds a semicolon-separated descriptor: "android", then the device name, the OS version,
	 * MainActivity.versionString and a local id, plus the phone number when one is known. A device
	 * with product P, model M and brand B reporting codename C and release R gives "android;P - M
	 * - B;C (R);<version>;<id>".
	 */
	String getAgentString()
	{
		String agentString = "android";
		
		String deviceName = "unknown";
		if (Build.PRODUCT != null && Build.MODEL != null)
			deviceName = Build.PRODUCT + " - " + Build.MODEL;
		else if (Build.PRODUCT != null)
			deviceName = Build.PRODUCT;
		else if (Build.MODEL != null)
			deviceName = Build.MODEL;
		
		if (Build.BRAND != null)
			deviceName += " - " + Build.BRAND;

		
		String osVersion = "unknown";
		if (Build.VERSION.CODENAME != null && Build.VERSION.RELEASE != null)
			osVersion = Build.VERSION.CODENAME + " (" + Build.VERSION.RELEASE + ")";
		else if (Build.VERSION.CODENAME != null)
			osVersion = Build.VERSION.CODENAME;
		else if (Build.VERSION.RELEASE != null)
			osVersion = Build.VERSION.RELEASE;
		
		
		// Unlike GetLocalHostId, this only reads the stored id and never creates one. Before the
		// first lock or unlock call it falls back to MainActivity.macAddress, and to "unknown" if
		// that is null or empty.
		GladSettings gs = new GladSettings();
		String LocalId = gs.GetSetting("LocalHostId");
		if(LocalId == null)
			LocalId = MainActivity.macAddress;
		if (LocalId == null || LocalId.length() == 0)
			LocalId = "unknown";
		
		gs.Close();
		
		agentString += ";" + deviceName + ";"+ osVersion+ ";" + MainActivity.versionString + ";" + LocalId;
		
		// Because the phone number is appended only when non-empty, the descriptor has five or six
		// fields, and readers must not assume a fixed count.
		if (MainActivity.phoneNumber != null && MainActivity.phoneNumber.length() > 0)
			agentString += ";" + MainActivity.phoneNumber;
		
		return agentString;

	}
	
	/**
	 * A null or empty url leaves the current endpoint unchanged.
	 */
	public void updateUserEndPoint(String url)
	{
		if (url == null || url.length() == 0)
			return;
		String eurl = url;
		
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			eurl = "https://" + url;
		
		// The suffix is added only when missing, so passing in an endpoint this method already
		// produced returns the same string.
		if (!eurl.endsWith("/namespace/n.svc/"))
			eurl += "/namespace/n.svc/";
		
		UserEndPoint = eurl;
	}
	

	
	/**
	 * Leaves the token and store config as they are, so file operations fail with TOKEN_NULL until
	 * a login sets a token.
	 */
	public WcfClientLibStorage(Context context)
	{	
		baseInit(context);
	}
	
	/**
	 * Starts with a token and store config already in hand, so requests can be made without
	 * calling JsonLogin first.
	 */
	public WcfClientLibStorage(Context context, String token, String config)
	{
		baseInit(context);
		x_glad_token = token;
		x_glad_storeconfig = config;
	}
	
	/**
	 * With no token or no endpoint there is no session to end, and the method reports success
	 * without making any network call.
	 */
	public Result JsonLogout()
	{
		Result r = new Result();
		if (x_glad_token == null || x_glad_token.length() == 0)
		{
			r.setSuccess(true);
			return r;
		}
		if (UserEndPoint == null || UserEndPoint.length() == 0)
		{
			r.setSuccess(true);
			return r;
		}
		
		String url = UserEndPoint + "jsonlogout";

		try 
		{
			// The logout post carries an empty body; only the inherited request state identifies
			// the session.
			String putrequest = "";
			JSONObject result = JsonHttpPost(url, putrequest);
			if (result != null) 
			{
				// The whole reply is parsed as the Result; unlike most other calls, it is not
				// first unwrapped from a named "...Result" member.
				r =  new Result(result);
			} 
			else {
				r.setSuccess(false);
				r.setReason("Json NULL");
			}
		} 
		catch (Exception e) 
		{
			r.setSuccess(false);
			r.setReason(e.getMessage());
		}

		return r;
	}

	/**
	 * Formats the current instant in UTC as "yyyy-MM-dd HH:mm:ss" followed by a literal Z. A new
	 * SimpleDateFormat is made per call because instances of that class keep mutable state.
	 */
	private String getDateStr()
	{
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
		TimeZone utc = TimeZone.getTimeZone("UTC");
		sdf.setTimeZone(utc);
		return sdf.format(date);
	}
	
	/**
	 * Returns null as soon as any of the four inputs is null or empty. Otherwise it returns the
	 * Base64 form of the MD5 digest of the inputs.
	 */
	private String getBrandingStr(String username, String password, String dateStr, String brandingStr)
	{
		if (username == null || username.length() == 0)
			return null;
		
		if (password == null || password.length() == 0)
			return null;

		if (dateStr == null || dateStr.length() == 0)
			return null;
		
		if (brandingStr == null || brandingStr.length() == 0)
			return null;
		
		// The newline separators keep field boundaries apart, so the pair "ab","c" hashes
		// differently from "a","bc".
		String s = username + "\n" + password + "\n" + dateStr + "\n" + brandingStr;
		try
		{
			byte[] bytesOfMessage = s.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			// MD5 yields 16 bytes, which Base64 with NO_WRAP turns into exactly 24 characters
			// ending in "==", with no trailing line break. Any exception, such as a missing digest
			// algorithm, yields null.
			return Base64.encodeToString(md.digest(bytesOfMessage),Base64.NO_WRAP);
		}
		catch(Exception ex)
		{
			return null;
		}
	}
	
	/**
	 * Sets UserId before anything else, so it changes even when the login fails.
	 */
	public LoginResult JsonLogin(String username, String password) 
	{
		String url = UserEndPoint + "jsonlogin";
		XmlSerializer writer = Xml.newSerializer();
		StringWriter ms = new StringWriter();
		
		UserId = username;
		
		LoginResult r = new LoginResult();
		
		// Looks up an endpoint and token saved under keys built from the username, "lendpoint" or
		// "ltoken", and the current endpoint. For user u at endpoint E the keys are "ulendpoint"+E
		// and "ultoken"+E.
		String SavedEndPoint = UserEndPoint;
		try
		{
			GladSettings gs = new GladSettings();
			UserEndPoint = gs.GetSetting(username + "lendpoint" +  SavedEndPoint);
			x_glad_token = gs.GetSetting(username + "ltoken"+ SavedEndPoint);
			gs.Close();
			// When both values are found, the method returns success without contacting the server
			// and skips the save and delete steps at its end. If either is missing, the original
			// endpoint is restored before the request is built.
			if (UserEndPoint != null && x_glad_token != null)
			{
				r.setSuccess(true);
				return r;
			}
			else
				UserEndPoint = SavedEndPoint;
		}
		catch(Exception ex)
		{
			
		}

		try {
			
			writer.setOutput(ms);

			writer.startDocument("UTF-8", null);
			writer.setPrefix("", "http://tempuri.org/");
			writer.startTag("http://tempuri.org/", "JsonLogin");

			// A null username or password simply leaves that element out of the body rather than
			// writing an empty one.
			if (username != null) {
				writer.startTag(null, "username");
				writer.text(username);
				writer.endTag(null, "username");
			}

			if (password != null) {
				writer.startTag(null, "password");
				writer.text(password);
				writer.endTag(null, "password");
			}

			writer.endTag("http://tempuri.org/", "JsonLogin");
			writer.endDocument();
			writer.flush();

			String putrequest = ms.toString();
			// The client and agent descriptors are stored on the instance before the post, so they
			// stay in place for every later request as well.
			x_glad_client = "android," + Build.MODEL + " - " + Build.VERSION.RELEASE;
			x_glad_agent = getAgentString();
			String brandIdStr = "DUMMYBRANDID";
			if (brandIdStr.length() > 20)//only enable it if we set branding id correctly
			{
				String dateStr = getDateStr();
				String brandingStr = getBrandingStr(username,password, dateStr, brandIdStr);
				if (brandingStr != null)
				{
					x_glad_brandingid = brandingStr;
					x_glad_date = dateStr;
				}
			}
			
			JSONObject result = JsonHttpPost(url, putrequest);
			if (result != null) {
				  

				  // JSONObject.get throws when the key is absent, so this inner catch turns "no
				  // JsonLoginResult" into lr == null.
				  Object lr = null;
				  try
				  {
					  lr = result.get("JsonLoginResult");
				  }
				  catch(Exception ex)
				  {
					  
				  }
				  // Without a login result, the reason is taken from the reply's "Reason" member.
				  // If that member is also absent, getString throws and the outer catch reports
				  // the exception message instead.
				  if (lr == null)
				  {
					  r.setSuccess(false);
					  r.setReason(result.getString("Reason"));
					  return r;
				  }
				  r = new LoginResult(result.getJSONObject("JsonLoginResult"));
				  
			} else {
				r.setSuccess(false);
				r.setReason("Json NULL");
			}
		} catch (Exception e) {
			r.setSuccess(false);
			r.setReason(e.getMessage());
		}
		
		// A successful login switches UserEndPoint and the token to the values the server
		// returned, so every later call goes to the endpoint named in the reply. Both values are
		// then written to settings under the plain keys "lendpoint" and "ltoken".
		if (r.isSuccess())
		{
			UserEndPoint = r.getNSEndPoint();
			x_glad_token = r.getCookie();
			try
			{
				GladSettings gs = new GladSettings();
				gs.SetSettings("lendpoint", UserEndPoint);
				gs.SetSettings("ltoken", x_glad_token);
				gs.Close();
			}
			catch(Exception ex)
			{
				
			}
		}
		else
		{
			// On failure, those plain settings keys are deleted. The in-memory endpoint and token
			// are left as they were after the request.
			try
			{
				GladSettings gs = new GladSettings();
				gs.DelSettings("lendpoint");
				gs.DelSettings("ltoken");
				gs.Close();
			}
			catch(Exception ex)
			{
				
			}
		}
		
		return r;
	}
	
	/**
	 * Follows the same flow as JsonLogin: a cached-settings shortcut, an XML post, the unwrapped
	 * reply, and then the endpoint and token either saved or deleted. Here the post goes to
	 * jsonsecondstepauth with a SecondStepAuth body, and the reply is unwrapped from
	 * SecondStepAuthResult.
	 */
	public LoginResult JsonSecondLogin(String username, String code, String Context,String password) 
	{
		String url = UserEndPoint + "jsonsecondstepauth";
		XmlSerializer writer = Xml.newSerializer();
		StringWriter ms = new StringWriter();
		
		UserId = username;
		
		LoginResult r = new LoginResult();
		
		String SavedEndPoint = UserEndPoint;
		try
		{
			GladSettings gs = new GladSettings();
			UserEndPoint = gs.GetSetting(username + "lendpoint" +  SavedEndPoint);
			x_glad_token = gs.GetSetting(username + "ltoken"+ SavedEndPoint);
			gs.Close();
			if (UserEndPoint != null && x_glad_token != null)
			{
				r.setSuccess(true);
				return r;
			}
			else
				UserEndPoint = SavedEndPoint;
		}
		catch(Exception ex)
		{
			
		}

		try {
			
			writer.setOutput(ms);

			writer.startDocument("UTF-8", null);
			writer.setPrefix("", "http://tempuri.org/");
			writer.startTag("http://tempuri.org/", "SecondStepAuth");

			if (username != null) {
				writer.startTag(null, "Context");
				writer.text(Context);
				writer.endTag(null, "Context");
			}

			// A null code leaves the AuthCode element out of the body.
			if (code != null) {
				writer.startTag(null, "AuthCode");
				writer.text(code);
				writer.endTag(null, "AuthCode");
			}

			writer.endTag("http://tempuri.org/", "SecondStepAuth");
			writer.endDocument();
			writer.flush();

			String putrequest = ms.toString();
			x_glad_client = "android," + Build.MODEL + " - " + Build.VERSION.RELEASE;
			x_glad_agent = getAgentString();
			String brandIdStr = "DUMMYBRANDID";
			if (brandIdStr.length() > 20)//only enable it if we set branding id correctly
			{
				String dateStr = getDateStr();
				String brandingStr = getBrandingStr(username,password, dateStr, brandIdStr);
				if (brandingStr != null)
				{
					x_glad_brandingid = brandingStr;
					x_glad_date = dateStr;
				}
			}
			
			JSONObject result = JsonHttpPost(url, putrequest);
			if (result != null) {
				  

				  Object lr = null;
				  try
				  {
					  // A missing SecondStepAuthResult key throws inside this inner catch, which
					  // leaves lr null and sends the method down the Reason branch below.
					  lr = result.get("SecondStepAuthResult");
				  }
				  catch(Exception ex)
				  {
					  
				  }
				  if (lr == null)
				  {
					  r.setSuccess(false);
					  r.setReason(result.getString("Reason"));
					  return r;
				  }
				  r = new LoginResult(result.getJSONObject("SecondStepAuthResult"));
				  
			} else {
				r.setSuccess(false);
				r.setReason("Json NULL");
			}
		} catch (Exception e) {
			r.setSuccess(false);
			r.setReason(e.getMessage());
		}
		
		if (r.isSuccess())
		{
			UserEndPoint = r.getNSEndPoint();
			x_glad_token = r.getCookie();
			try
			{
				GladSettings gs = new GladSettings();
				gs.SetSettings("lendpoint", UserEndPoint);
				gs.SetSettings("ltoken", x_glad_token);
				gs.Close();
			}
			catch(Exception ex)
			{
				
			}
		}
		else
		{
			try
			{
				GladSettings gs = new GladSettings();
				gs.DelSettings("lendpoint");
				gs.DelSettings("ltoken");
				gs.Close();
			}
			catch(Exception ex)
			{
				
			}
		}
		
		return r;
	}
	
	
	/**
	 * Posts the share description to jsonpeeraddshare and returns the GuidResult parsed from
	 * JsonPeerAddShareResult.
	 */
	public GuidResult PeerAddShare( String Name,
            String PathLocation,
            boolean IsDir ,
            String Memo,
            String Password,
            boolean WillExpire,
            long Minutes,
            long FileSize )
	{
		GuidResult r = new GuidResult();
		String url = UserEndPoint + "jsonpeeraddshare";
		XmlSerializer writer = Xml.newSerializer();
		StringWriter ms = new StringWriter();

		try {

			writer.setOutput(ms);

			writer.startDocument("UTF-8", null);
			writer.setPrefix("", "http://tempuri.org/");
			writer.startTag("http://tempuri.org/", "JsonPeerAddShare");

			writer.startTag(null, "Name");
			writer.text(Name);
			writer.endTag(null, "Name");

			writer.startTag(null, "PathLocation");
			writer.text(PathLocation);
			writer.endTag(null, "PathLocation");

			// Booleans are sent as the literal text "true" or "false", and the two longs as
			// decimal text; for example, Minutes 90 is sent as "90".
			writer.startTag(null, "IsDir");
			if (IsDir)
				writer.text("true");
			else
				writer.text("false");
			writer.endTag(null, "IsDir");

			writer.startTag(null, "Memo");
			writer.text(Memo);
			writer.endTag(null, "Memo");

			writer.startTag(null, "Password");
			writer.text(Password);
			writer.endTag(null, "Password");

			writer.startTag(null, "WillExpire");
			if (WillExpire)
				writer.text("true");
			else
				writer.text("false");
			writer.endTag(null, "WillExpire");
			
			writer.startTag(null, "Minutes");
			writer.text("" + Minutes);
			writer.endTag(null, "Minutes");
			
			writer.startTag(null, "FileSize");
			writer.text("" + FileSize);
			writer.endTag(null, "FileSize");

			writer.endTag("http://tempuri.org/", "JsonPeerAddShare");
			writer.endDocument();
			writer.flush();

			String putrequest = ms.toString();
			JSONObject result = JsonHttpPost(url, putrequest);
			// JSONObject.get throws rather than returning null for a missing key, so an absent
			// result member reaches the catch. Every failure in this method therefore reports
			// "Json NULL", and the exception message is dropped.
			if (result != null && result.get("JsonPeerAddShareResult") != null) {
				r = new GuidResult(result.getJSONObject("JsonPeerAddShareResult"));
			} else {
				r.setSuccess(false);
				r.setReason("Json NULL");
			}
		} catch (Exception e) {
			r.setSuccess(false);
			r.setReason("Json NULL");
		}

		return r;
	}

	
	/**
	 * Posts one access rule to jsonpeeraddshareacl: the user's email, the share's GUID, three
	 * permission flags as "true"/"false" text and the expiry in minutes.
	 */
	public Result PeerAddShareAcl(String UserEmail,
            String ShareGuid,
            boolean CanRead,
            boolean CanWrite,
            boolean CanDelete,
            String Password,
            long ExpireMinutes)
	{
		Result r = new Result();
		String url = UserEndPoint + "jsonpeeraddshareacl";
		XmlSerializer writer = Xml.newSerializer();
		StringWriter ms = new StringWriter();

		try {

			writer.setOutput(ms);

			writer.startDocument("UTF-8", null);
			writer.setPrefix("", "http://tempuri.org/");
			writer.startTag("http://tempuri.org/", "JsonPeerAddShareACL");

			writer.startTag(null, "UserEmail");
			writer.text(UserEmail);
			writer.endTag(null, "UserEmail");

			writer.startTag(null, "ShareGuid");
			writer.text(ShareGuid);
			writer.endTag(null, "ShareGuid");

			writer.startTag(null, "CanRead");
			if (CanRead)
				writer.text("true");
			else
				writer.text("false");
			writer.endTag(null, "CanRead");

			writer.startTag(null, "CanWrite");
			if (CanWrite)
				writer.text("true");
			else
				writer.text("false");
			writer.endTag(null, "CanWrite");

			writer.startTag(null, "CanDelete");
			if (CanDelete)
				writer.text("true");
			else
				writer.text("false");
			writer.endTag(null, "CanDelete");

			writer.startTag(null, "ExpireMinutes");
			writer.text("" + ExpireMinutes);
			writer.endTag(null, "ExpireMinutes");

			writer.endTag("http://tempuri.org/", "JsonPeerAddShareACL");
			writer.endDocument();
			writer.flush();

			String putrequest = ms.toString();
			JSONObject result = JsonHttpPost(url, putrequest);
			// Uses the same get-based check as PeerAddShare, so a missing result key and any other
			// exception both end as reason "Json NULL".
			if (result != null && result.get("JsonPeerAddShareACLResult") != null) {
				r = new Result(result.getJSONObject("JsonPeerAddShareACLResult"));
			} else {
				r.setSuccess(false);
				r.setReason("Json NULL");
			}
		} catch (Exception e) {
			r.setSuccess(false);
			r.setReason("Json NULL");
		}

		return r;
	}
	
	
	/**
	 * Posts a PathLocation, an IsFolder flag and an EnableDisable flag to
	 * peerenabledisablepubliclink. The returned PeerACLResult is parsed from
	 * PeerEnableDisablePublicLinkResult.
	 */
	public PeerACLResult PeerEnableDisableSharePublicLink(String path, boolean IsFolder, boolean EnableDisable) {
		PeerACLResult r = new PeerACLResult();
		String url = UserEndPoint + "peerenabledisablepubliclink";
		XmlSerializer writer = Xml.newSerializer();
		StringWriter ms = new StringWriter();

		try {

			writer.setOutput(ms);

			writer.startDocument("UTF-8", null);
			writer.setPrefix("", "http://tempuri.org/");
			writer.startTag("http://tempuri.org/", "PeerEnableDisablePublicLink");

			writer.startTag(null, "PathLocation");
			writer.text(path);
			writer.endTag(null, "PathLocation");

			writer.startTag(null, "IsFolder");
			if (IsFolder)
				writer.text("true");
			else
				writer.text("false");
			writer.endTag(null, "IsFolder");

			writer.startTag(null, "EnableDisable");
			if (EnableDisable)
				writer.text("true");
			else
				writer.text("false");
			writer.endTag(null, "EnableDisable");

			writer.endTag("http://tempuri.org/", "PeerEnableDisablePublicLink");
			writer.endDocument();
			writer.flush();

			String putrequest = ms.toString();
			JSONObject result = JsonHttpPost(url, putrequest);
			if (result != null && result.get("PeerEnableDisablePublicLinkResult") != null) {
				r = new PeerACLResult(result.getJSONObject("PeerEnableDisablePublicLinkResult"));
			} else {
				r.setSuccess(false);
				r.setReason("Json NULL");
			}
		} catch (Exception e) {
			r.setSuccess(false);
			r.setReason("Json NULL");
		}

		return r;
	}
	
	/**
	 * Sends only the path, and returns the access list parsed from PeerEnumShareACLResult. Any
	 * failure gives reason "Json NULL".
	 */
	public PeerACLResult PeerEnumShareACL(String path) 
	{
		PeerACLResult r = new PeerACLResult();
		String url = UserEndPoint + "peerenumshareacl";
		XmlSerializer writer = Xml.newSerializer();
		StringWriter ms = new StringWriter();

		try {

			writer.setOutput(ms);

			writer.startDocument("UTF-8", null);
			writer.setPrefix("", "http://tempuri.org/");
			writer.startTag("http://tempuri.org/", "PeerEnumShareACL");

			writer.startTag(null, "PathLocation");
			writer.text(path);
			writer.endTag(null, "PathLocation");

			writer.endTag("http://tempuri.org/", "PeerEnumShareACL");
			writer.endDocument();
			writer.flush();

			String putrequest = ms.toString();
			JSONObject result = JsonHttpPost(url, putrequest);
			if (result != null && result.get("PeerEnumShareACLResult") != null) {
				r = new PeerACLResult(result.getJSONObject("PeerEnumShareACLResult"));
			} else {
				r.setSuccess(false);
				r.setReason("Json NULL");
			}
		} catch (Exception e) {
			r.setSuccess(false);
			r.setReason("Json NULL");
		}

		return r;
	}
	
	
	/**
	 * The path travels twice: URL-encoded in x_glad_altpath and as plain text in the Path element
	 * of the XML body posted to createdir.
	 */
	public Result CreateDir(String path) 
	{
		Result r = new Result();
		String url = UserEndPoint + "createdir";
		XmlSerializer writer = Xml.newSerializer();
		StringWriter ms = new StringWriter();

		try {
			// URLEncoder turns a space into "+" and "/" into "%2F", so "/a b" is stored as
			// "%2Fa+b".
			x_glad_altpath = URLEncoder.encode(path, "UTF-8");
			writer.setOutput(ms);

			writer.startDocument("UTF-8", null);
			writer.setPrefix("", "http://tempuri.org/");
			writer.startTag("http://tempuri.org/", "CreateDir");

			writer.startTag(null, "Path");
			writer.text(path);
			writer.endTag(null, "Path");

			writer.endTag("http://tempuri.org/", "CreateDir");
			writer.endDocument();
			writer.flush();

			String putrequest = ms.toString();
			JSONObject result = JsonHttpPost(url, putrequest);
			if (result != null && result.get("CreateDirResult") != null) {
				r = new Result(result.getJSONObject("CreateDirResult"));
			} else {
				r.setSuccess(false);
				r.setReason("Json NULL");
			}
		} catch (Exception e) {
			r.setSuccess(false);
			r.setReason("Json NULL");
		}

		return r;
	}
	
	/**
	 * Creates a directory with a bodiless PUT to jsondir/. The path is not part of the URL; it is
	 * placed URL-encoded in x_glad_altpath before AddHeaders runs.
	 */
	public Result JsonMkDir(String path)
	{
		Result r = new Result();
		
		// Either a store config or a token is enough to proceed. Only when both are null or empty
		// does the call fail early with TOKEN_NULL.
		if ((x_glad_storeconfig == null || x_glad_storeconfig.length() == 0)
			&& (x_glad_token == null || x_glad_token.length() == 0))
		{
			r.setSuccess(false);
			r.setReason("TOKEN_NULL");
			return r;
		}
			
		String url = UserEndPoint + "jsondir/";
		try
		{
			x_glad_altpath = URLEncoder.encode(path, "UTF-8");
			URL getUri = new URL(url);
			HttpURLConnection req = WcfClientLibBase.getHttpConnection(getUri);
			
			req.setRequestMethod("PUT");
			AddHeaders(req);
			
			// Output is enabled with a fixed length of zero, so the PUT is sent with an empty
			// body.
			req.setDoOutput(true);
			req.setFixedLengthStreamingMode(0);
			req.setDoInput(true);

			req.connect();
					
			// HttpURLConnection.getInputStream throws an IOException for HTTP error statuses.
			// Server errors therefore arrive through the catch below with the exception message as
			// the reason.
			InputStream stm = req.getInputStream();
			
			if (stm == null) 
			{
				r.setSuccess(false);
				r.setReason("INPUT_STREAM_NULL");
			} 
			else
			{
				String res = readFromInputStream(stm);
				JSONTokener tokener = new JSONTokener(res);
				// The cast assumes the reply is a JSON object; an array or bare value throws
				// ClassCastException, which the catch reports.
				JSONObject obj = (JSONObject)tokener.nextValue(); // reading the JSONObject
				r = new Result(obj);
			}
			
		}
		catch(Exception ex)
		{
			
			r.setSuccess(false);
			r.setReason(ex.getMessage());
			if (ex.getMessage() != null)
				Log.v("blah", ex.getMessage());

			
		}
		
		return r;		
	}
	
	
	
	/**
	 * This method requires a token. Unlike the file operations, a store config alone does not let
	 * it proceed.
	 */
	public Result JsonNodeResponse(String InstanceId, String CmdId, String CmdResult, String Succ) 
	{
		Result r = new NodeRequestResult();

		if (x_glad_token == null || x_glad_token.length() == 0)
		{
			r.setSuccess(false);
			r.setReason("TOKEN_NULL");
			return r;
		}
			
		String url = UserEndPoint + "noderesponse";
		XmlSerializer writer = Xml.newSerializer();
		StringWriter ms = new StringWriter();

		try {

			writer.setOutput(ms);
			writer.startDocument("UTF-8", null);
			writer.setPrefix("", "http://tempuri.org/");
			// The command reply is sent as InstanceId, CmdId, CmdResult and Success. Succ is
			// written verbatim as text, so the caller decides its spelling.
			writer.startTag("http://tempuri.org/", "NodeResponse");
			writer.startTag(null, "InstanceId");
			writer.text(InstanceId);
			writer.endTag(null, "InstanceId");

			writer.startTag(null, "CmdId");
			writer.text(CmdId);
			writer.endTag(null, "CmdId");

			writer.startTag(null, "CmdResult");
			writer.text(CmdResult);
			writer.endTag(null, "CmdResult");

			writer.startTag(null, "Success");
			writer.text(Succ);
			writer.endTag(null, "Success");

			writer.endTag("http://tempuri.org/", "NodeResponse");
			writer.endDocument();
			writer.flush();

			String putrequest = ms.toString();
			
			JSONObject result = JsonHttpPost(url, putrequest);
			if (result != null) {
				  
				  // The whole reply object becomes the Result, without unwrapping a named member.
				  r = new Result(result);
			} else {
				r.setSuccess(false);
				r.setReason("Json NULL");
			}
		} catch (Exception e) {
			r.setSuccess(false);
			r.setReason("Json NULL");
		}

		return r;
	}
	
	/**
	 * Polls for changes with a GET that has no body. The last change id, host id and config
	 * version travel only through the three fields set below before AddHeaders.
	 */
	public SysStatusResult JsonPollSysStatus(String LastChangeId, String LocalId, String LastConfigVer)
	{
		SysStatusResult r = new SysStatusResult();
		
		if (x_glad_token == null || x_glad_token.length() == 0)
		{
			r.setSuccess(false);
			r.setReason("TOKEN_NULL");
			return r;
		}
		
		x_glad_lastchange = LastChangeId;
		x_glad_hostid = LocalId;
		x_glad_currentver = LastConfigVer;
		
		String url = UserEndPoint + "pollsysstatus";
		try
		{
			URL getUri = new URL(url);
			HttpURLConnection req = WcfClientLibBase.getHttpConnection(getUri);
			
			req.setRequestMethod("GET");
			AddHeaders(req);
			
			req.setDoInput(true);

			req.connect();
					
			InputStream stm = req.getInputStream();
			
			// A null stream returns at once with INPUT_STREAM_NULL, without parsing.
			if (stm == null) 
			{
				r.setSuccess(false);
				r.setReason("INPUT_STREAM_NULL");
				return r;
			} 
			
			String res = readFromInputStream(stm);
			JSONTokener tokener = new JSONTokener(res);
			// An empty or malformed reply makes nextValue or the cast throw, and the catch reports
			// that message.
			JSONObject result = (JSONObject)tokener.nextValue(); // reading the JSONObject
			
			if (result != null) 
			{
				  r = new SysStatusResult(result);
				  
			} else 
			{
				r.setSuccess(false);
				r.setReason("Json NULL");
			}
		}
		catch(Exception e)
		{
			r.setSuccess(false);
			r.setReason(e.getMessage());
		}
		
		return r;

	}
	

	/**
	 * Registers or refreshes this node. NodeName goes into x_glad_hostname, NodeId is sent as
	 * InstanceId, and Synced is always "true".
	 */
	public NodeRequestResult JsonNodeRequest(String NodeId, String NodeName)
	{
		NodeRequestResult r = new NodeRequestResult();
		
		if (x_glad_token == null || x_glad_token.length() == 0)
		{
			r.setSuccess(false);
			r.setReason("TOKEN_NULL");
			return r;
		}
		x_glad_hostname = NodeName;
			
		String url = UserEndPoint + "noderequest";
		XmlSerializer writer = Xml.newSerializer();
		StringWriter ms = new StringWriter();

		try {

			writer.setOutput(ms);
			writer.startDocument("UTF-8", null);
			writer.setPrefix("", "http://tempuri.org/");
			writer.startTag("http://tempuri.org/", "NodeRequest");
			writer.startTag(null, "InstanceId");
			writer.text(NodeId);
			writer.endTag(null, "InstanceId");
			writer.startTag(null, "Synced");
			writer.text("true");
			writer.endTag(null, "Synced");
			writer.endTag("http://tempuri.org/", "NodeRequest");
			writer.endDocument();
			writer.flush();

			String putrequest = ms.toString();
			
			JSONObject result = JsonHttpPost(url, putrequest);
			if (result != null) {
				  
				  // The whole reply is parsed as the NodeRequestResult. Any exception, including a
				  // parse failure, reports "Json NULL".
				  r = new NodeRequestResult(result);
			} else {
				r.setSuccess(false);
				r.setReason("Json NULL");
			}
		} catch (Exception e) {
			r.setSuccess(false);
			r.setReason("Json NULL");
		}

		return r;
		
	}

	
	/**
	 * Deletes by sending a DELETE to jsonfile/ with an empty body. The target path is carried
	 * URL-encoded in x_glad_altpath, and either a token or a store config must be present.
	 */
	public Result JsonDeleteFile(String path)
	{
		Result r = new Result();
		
		if ((x_glad_storeconfig == null || x_glad_storeconfig.length() == 0)
			&& (x_glad_token == null || x_glad_token.length() == 0))
		{
			r.setSuccess(false);
			r.setReason("TOKEN_NULL");
			return r;
		}
			
		String url = UserEndPoint + "jsonfile/";
		try
		{
			x_glad_altpath = URLEncoder.encode(path, "UTF-8");
			URL getUri = new URL(url);
			HttpURLConnection req = WcfClientLibBase.getHttpConnection(getUri);
			
			req.setRequestMethod("DELETE");
			AddHeaders(req);
			
			req.setDoOutput(true);
			req.setFixedLengthStreamingMode(0);
			req.setDoInput(true);

			req.connect();
					
			// As with the other direct calls, an HTTP error status surfaces as an IOException from
			// getInputStream, and its message becomes the reason.
			InputStream stm = req.getInputStream();
			
			if (stm == null) 
			{
				r.setSuccess(false);
				r.setReason("INPUT_STREAM_NULL");
			} 
			else
			{
				String res = readFromInputStream(stm);
				JSONTokener tokener = new JSONTokener(res);
				JSONObject obj = (JSONObject)tokener.nextValue(); // reading the JSONObject
				r = new Result(obj);
			}
			
		}
		catch(Exception ex)
		{
			
			r.setSuccess(false);
			r.setReason(ex.getMessage());
			if (ex.getMessage() != null)
				Log.v("blah", ex.getMessage());

			
		}
		
		return r;			
	}
	
		/**
		 * Moves or copies with a PUT to the fixed URL "jsonmove/altpath". The source is taken from
		 * x_glad_altpath, and the destination is sent in the x-glad-newname header.
		 */
		public Result JsonMoveFile(String path, String newPath, boolean CopyOnly)
		{
			Result r = new Result();
			
			if ((x_glad_storeconfig == null || x_glad_storeconfig.length() == 0)
				&& (x_glad_token == null || x_glad_token.length() == 0))
			{
				r.setSuccess(false);
				r.setReason("TOKEN_NULL");
				return r;
			}
				
			String url = UserEndPoint + "jsonmove/altpath";
			try
			{
				x_glad_altpath = URLEncoder.encode(path, "UTF-8");
				URL getUri = new URL(url);
				HttpURLConnection req = WcfClientLibBase.getHttpConnection(getUri);
				
				req.setRequestMethod("PUT");
				//also need to add the new path name
				AddHeaders(req);
				// newPath is added to the header exactly as given. Unlike JsonRename, it is not
				// URL-encoded.
				req.addRequestProperty("x-glad-newname", newPath);	
				
				// The copy flag header is sent only when CopyOnly is true; when it is absent, the
				// operation is a move.
				if (CopyOnly)
					req.addRequestProperty("x-glad-copyonly","true");
				
				req.setDoOutput(true);
				req.setFixedLengthStreamingMode(0);
				req.setDoInput(true);

				req.connect();

				InputStream stm = req.getInputStream();
								
				if (stm == null) 
				{
					r.setSuccess(false);
					r.setReason("INPUT_STREAM_NULL");
				} 
				else
				{
					String res = readFromInputStream(stm);
					JSONTokener tokener = new JSONTokener(res);
					JSONObject obj = (JSONObject)tokener.nextValue(); // reading the JSONObject
					r = new Result(obj);
				}
				
			}
			catch(Exception ex)
			{
				
				r.setSuccess(false);
				r.setReason(ex.getMessage());
				if (ex.getMessage() != null)
					Log.v("blah", ex.getMessage());

				
			}
			
			return r;			
		}
	
	
	/**
	 * Checks that the portal's mobile script is reachable, using a HEAD request with no AddHeaders
	 * call, so no token or agent values are attached.
	 */
	public Result PingMobile()
	{
		Result r = new Result();

		try
		{
			String url = UserEndPoint.replace("namespace/n.svc/", "portal/mobile.js");

			URL getUri = new URL(url);
			HttpURLConnection req = WcfClientLibBase.getHttpConnection(getUri);

			req.setRequestMethod("HEAD");

			// getResponseCode opens the connection itself, so no connect call is needed.
			int responseCode = req.getResponseCode();
			// Any status from 200 through 300 inclusive counts as reachable. Any other status
			// becomes the reason as decimal text; a 404, for example, gives "404".
			if (responseCode >= 200 && responseCode <= 300) {
				r.setSuccess(true);
			} else
			{
				r.setSuccess(false);
				r.setReason("" + responseCode);
			}
			return r;
		}
		catch(Exception ex)
		{
			r.setSuccess(false);
			r.setReason(ex.getMessage());
		}

		return r;	
	}

	
	
	/**
	 * Asks for changes under a folder by posting its path to jsongetfolderchanges.
	 */
	public FolderChangeResult GetFolderChange(String Path) {
		FolderChangeResult r = new FolderChangeResult();
		// An empty path means the root and is sent as "/". A null path is passed through
		// unchanged.
		if ("".equals(Path))
			Path = "/";
			
		
		String url = UserEndPoint + "jsongetfolderchanges";
		XmlSerializer writer = Xml.newSerializer();
		StringWriter ms = new StringWriter();
		try {
			writer.setOutput(ms);
			writer.startDocument("UTF-8", null);
			writer.setPrefix("", "http://tempuri.org/");
			writer.startTag("http://tempuri.org/", "JsonGetFolderChanges");

			writer.startTag(null, "Path");
			writer.text(Path);
			writer.endTag(null, "Path");

			writer.endTag("http://tempuri.org/", "JsonGetFolderChanges");
			writer.endDocument();
			writer.flush();

			String putrequest = ms.toString();
			JSONObject result = JsonHttpPost(url, putrequest);
			// has() is used here instead of get(), so a reply without the result member falls
			// through to the server's "Reason" text when there is one, or to "Json NULL"
			// otherwise.
			if (result != null && result.has("JsonGetFolderChangesResult")) 
			{
				r = new FolderChangeResult(result.getJSONObject("JsonGetFolderChangesResult"));

				
			} 
			else
			{
				r.setSuccess(false);
				if(result != null && result.has("Reason"))
				{
				    r.setReason(result.getString("Reason"));
				}
				else
				{
					r.setReason("Json NULL");					
				}
			}
		} 
		catch (Exception e) 
		{
			// Exceptions keep their own message here, unlike the share methods above, which report
			// "Json NULL".
			r.setSuccess(false);
			r.setReason(e.getMessage());
		}

		return r;
	}	
	

	/**
	 * Lists a directory with a GET to jsondir/. The path is sent URL-encoded in x_glad_altpath,
	 * and a DirResult is built from the JSON reply.
	 */
	public DirResult JsonDir(String path)
	{
		int i = 0;
		String marker = null;
		int maxkey = 0;
		boolean folderOnly = false;
		DirResult r = new DirResult();
		
		// Either a store config or a token must be present; without both, the call returns
		// TOKEN_NULL before any network access.
		if ((x_glad_storeconfig == null || x_glad_storeconfig.length() == 0)
			&& (x_glad_token == null || x_glad_token.length() == 0))
		{
			r.setSuccess(false);
			r.setReason("TOKEN_NULL");
			return r;
		}
		
		String url = UserEndPoint + "jsondir/";
		
		if (folderOnly)
			url += "?f=true";
		
		try
		{
			x_glad_altpath = URLEncoder.encode(path, "UTF-8");
			Log.d("Fragment", "dir from cloud:" + path);

			URL getUri = new URL(url);
			HttpURLConnection req = WcfClientLibBase.getHttpConnection(getUri);
			
			req.setRequestMethod("GET");

			AddHeaders(req);

			if (i != 0 && marker.length() > 0)
				req.setRequestProperty("key-marker", marker);
			if (maxkey != 0)
				req.setRequestProperty("max-keys", "" + maxkey);

			// getInputStream connects implicitly, which is why this method never calls connect().
			InputStream stm = req.getInputStream();
			if (stm == null)
			{
				r.setSuccess(false);
				r.setReason("INPUT_STREAM_NULL");
			}
			else 
			{
				String result = readFromInputStream(stm);
				// A null body from readFromInputStream is reported as "Failed to get result"
				// rather than being passed to the tokener.
				if (result == null) {
					r.setSuccess(false);
					r.setReason("Failed to get result");
				} else {
					JSONTokener tokener = new JSONTokener(result);
					JSONObject obj = (JSONObject)tokener.nextValue(); // reading the JSONObject
					DirResult freshNewDirResult = new DirResult(obj);
					
					// The listing is marked as having come from the server, not from the cache,
					// before it replaces the default result.
					freshNewDirResult.LoadFromCache = false;
					r = freshNewDirResult;
					
				}

			}
		}
		catch(Exception ex)
		{
			r.setSuccess(false);
			r.setReason(ex.getMessage());
		}
		
		return r;
	}
	
	/**
	 * Requests a download session with a GET to jsonsession/ and returns the parsed
	 * DownloadResult.
	 */
	public DownloadResult CreateDownloadSession(String path)
	{
		try
		{
			// The path is encoded before the credential check, so x_glad_altpath changes even when
			// the call then fails with TOKEN_NULL.
			x_glad_altpath = URLEncoder.encode(path, "UTF-8");
		}
		catch(Exception ex)
		{
			// If encoding throws, for example on a null path, the raw value is stored instead,
			// which makes the field null in the null case.
			x_glad_altpath = path;
		}
		DownloadResult r = new DownloadResult();

		if ((x_glad_storeconfig == null || x_glad_storeconfig.length() == 0)
				&& (x_glad_token == null || x_glad_token.length() == 0)) 
		{
			r.setSuccess(false);
			r.setReason("TOKEN_NULL");
			return r;
		}

		String url = UserEndPoint + "jsonsession/";
		
		try
		{
			URL getUri = new URL(url);
			HttpURLConnection req = WcfClientLibBase.getHttpConnection(getUri);
		    req.setRequestMethod("GET");
			AddHeaders(req);

			InputStream stm = req.getInputStream();
			if (stm == null) 
			{
				r.setSuccess(false);
				r.setReason("INPUT_STREAM_NULL");
			}
			else
			{
				JSONTokener tokener = new JSONTokener(readFromInputStream(stm));
				JSONObject obj = (JSONObject)tokener.nextValue(); // reading the JSONObject
				r = new DownloadResult(obj);
			}		
		}
		catch(Exception ex)
		{
			r.setSuccess(false);
			r.setReason(ex.getMessage());			
		}			
		return r;

	}
	
	/**
	 * Renames with a bodiless PUT. The new name goes URL-encoded both in the name query parameter
	 * and in the x-glad-newname header, and the old path goes in x_glad_altpath.
	 */
	public Result JsonRename(String path, String newName)
	{
		Result r = new Result();
		
		if ((x_glad_storeconfig == null || x_glad_storeconfig.length() == 0)
			&& (x_glad_token == null || x_glad_token.length() == 0))
		{
			r.setSuccess(false);
			r.setReason("TOKEN_NULL");
			return r;
		}
		
		
		
		try
		{
			// Both encodings turn spaces into "+", so "my file.txt" is sent as "my+file.txt". A
			// null newName makes encode throw, which the catch reports.
			String url = UserEndPoint + "jsonrename/?name=" + URLEncoder.encode(newName, "UTF-8"); 
			x_glad_altpath = URLEncoder.encode(path, "UTF-8");
			URL getUri = new URL(url);
			HttpURLConnection req = WcfClientLibBase.getHttpConnection(getUri);
			
			req.setRequestMethod("PUT");
			AddHeaders(req);
			
			
			req.addRequestProperty("x-glad-newname", URLEncoder.encode(newName, "UTF-8"));
			
			
			req.setDoOutput(true);
			// As in JsonMkDir, output is enabled with a zero fixed length so the PUT carries an
			// empty body.
			req.setFixedLengthStreamingMode(0);
			req.setDoInput(true);
			
			req.connect();
					
			InputStream stm = req.getInputStream();
			
			if (stm == null) 
			{
				r.setSuccess(false);
				r.setReason("INPUT_STREAM_NULL");
			} 
			else
			{
				String res = readFromInputStream(stm);
				JSONTokener tokener = new JSONTokener(res);
				JSONObject obj = (JSONObject)tokener.nextValue(); // reading the JSONObject
				r = new Result(obj);
			}
		}
		catch(Exception ex)
		{
			
			r.setSuccess(false);
			r.setReason(ex.getMessage());
			if (ex.getMessage() != null)
			{
				Log.v("blah", ex.getMessage());
			}
		}
		
		return r;			
	}
	
	/**
	 * Replaces every char above 127 and each of ", < and > with a decimal character reference; for
	 * example 'é' becomes "&#233;". It works per UTF-16 unit, so a character outside the BMP
	 * becomes two references, one per surrogate. '&' and '\'' pass through unchanged. A null s
	 * throws NullPointerException.
	 */
	public static String encodeHTML(String s)
	{
	    StringBuffer out = new StringBuffer();
	    for(int i=0; i<s.length(); i++)
	    {
	        char c = s.charAt(i);
	        if(c > 127 || c=='"' || c=='<' || c=='>')
	        {
	           // The cast to int gives the UTF-16 code unit in decimal, so '<' becomes "&#60;" and
	           // '"' becomes "&#34;".
	           out.append("&#"+(int)c+";");
	        }
	        else
	        {
	            out.append(c);
	        }
	    }
	    return out.toString();
	}	
	
	/**
	 * Registers a local folder as storage by posting an AddStorage body to jsonaddstorage. Name is
	 * sent once as plain text and again inside the escaped descriptor held in Value.
	 */
	public Result AttachLocalFolder(String Name, String PathLocation, String LocalId )
	{
		
		Result r = new Result();
		String url = UserEndPoint + "jsonaddstorage";
		// The descriptor is built as a string with the three arguments XML-escaped. It is
		// then written through text(), which escapes it, so the server receives the whole
		// descriptor as the text content of Value, not as child elements.
		String StorageConfig = "<StorageDescriptor>";
		StorageConfig += "<Name>";
		// TextUtils.htmlEncode escapes &, <, >, quote and apostrophe, so a name like "A&B" cannot
		// break the descriptor markup.
		StorageConfig += TextUtils.htmlEncode(Name);
		StorageConfig += "</Name>";
		// The Guid, Endpoint, LocalMode, VendorData and StorageType elements are fixed. Only Name,
		// HostId and Loc change from one call to the next.
		StorageConfig += "<Guid>{5F2D946D-EBE5-45ee-8F6E-EC37E9CDFEB5}</Guid><Endpoint>http://localhost:8080/localstor/n.svc/</Endpoint>";
		StorageConfig += "<HostId>";
		StorageConfig += TextUtils.htmlEncode(LocalId);
		StorageConfig += "</HostId>";
		StorageConfig += "<LocalMode>Versioned</LocalMode><VendorData></VendorData><StorageType>BuiltInVersioned</StorageType>";
		StorageConfig += "<Loc>";
		StorageConfig += TextUtils.htmlEncode(PathLocation);
		StorageConfig += "</Loc>";
		StorageConfig += "</StorageDescriptor>";
		
		XmlSerializer writer = Xml.newSerializer();
		StringWriter ms = new StringWriter();

		try {

			writer.setOutput(ms);

			writer.startDocument("UTF-8", null);
			writer.setPrefix("", "http://tempuri.org/");
			writer.startTag("http://tempuri.org/", "AddStorage");

			writer.startTag(null, "Name");
			writer.text(Name);
			writer.endTag(null, "Name");

			writer.startTag(null, "Value");
			writer.text(StorageConfig);
			writer.endTag(null, "Value");
			

			writer.endTag("http://tempuri.org/", "AddStorage");
			writer.endDocument();
			writer.flush();

			String putrequest = ms.toString();
			JSONObject result = JsonHttpPost(url, putrequest);
			// This uses the get-based check, so a missing AddStorageResult and every other failure
			// both report "Json NULL".
			if (result != null && result.get("AddStorageResult") != null) {
				r = new Result(result.getJSONObject("AddStorageResult"));
			} else {
				r.setSuccess(false);
				r.setReason("Json NULL");
			}
		} catch (Exception e) {
			r.setSuccess(false);
			r.setReason("Json NULL");
		}

		return r;

	}
	
	/**
	 * Removes a storage by name through jsonremovestorage. If the reply has no
	 * RemoveStorageResult, the server's Reason is used when present.
	 */
	public Result DetachLocalFolder(String Name) 
	{
		Result r = new Result();
		String url = UserEndPoint + "jsonremovestorage";
		XmlSerializer writer = Xml.newSerializer();
		StringWriter ms = new StringWriter();

		try {

			writer.setOutput(ms);
			writer.startDocument("UTF-8", null);
			writer.setPrefix("", "http://tempuri.org/");
			writer.startTag("http://tempuri.org/", "RemoveStorage");

			writer.startTag(null, "Name");
			writer.text(Name);
			writer.endTag(null, "Name");
			
			writer.endTag("http://tempuri.org/", "RemoveStorage");
			writer.endDocument();
			writer.flush();

			String putrequest = ms.toString();
			
			JSONObject result = JsonHttpPost(url, putrequest);
			if (result != null && result.has("RemoveStorageResult")) {
				  r = new Result(result.getJSONObject("RemoveStorageResult"));
			} else {
				r.setSuccess(false);
				if(result != null && result.has("Reason"))
				{
				    r.setReason(result.getString("Reason"));
				}
				else
				{
					r.setReason("Json NULL");					
				}
			}
		} 
		catch (Exception e) 
		{
			r.setSuccess(false);
			r.setReason(e.getMessage());
		}

		return r;
	}
	
	
	/**
	 * Fetches the basic metadata for one path with a GET to jsonfileinfo/. There is no credential
	 * pre-check, so a missing token shows up only as the server's or connection's failure.
	 */
	public BasicFileInfo JsonGetBasicFileInfo(String path)
	{
		BasicFileInfo r = new BasicFileInfo();
		
		try
		{
			String url = UserEndPoint + "jsonfileinfo/";
			x_glad_altpath = URLEncoder.encode(path, "UTF-8");
			URL getUri = new URL(url);
			HttpURLConnection req = WcfClientLibBase.getHttpConnection(getUri);
			req.setRequestMethod("GET");
			AddHeaders(req);
			
			InputStream stm = req.getInputStream();
			if (stm == null) 
			{
				r.setSuccess(false);
				r.setReason("INPUT_STREAM_NULL");
				return r;
			}
			String result = readFromInputStream(stm);
			if (result == null) 
			{
				r.setSuccess(false);
				r.setReason("Failed to get result");
				return r;
			} 
			JSONTokener tokener = new JSONTokener(result);
			JSONObject obj = (JSONObject)tokener.nextValue(); // reading the JSONObject
			r = new BasicFileInfo(obj);

		}
		catch(Exception ex)
		{
			r.setSuccess(false);
			// This method uses the localized exception message, while its neighbours use
			// getMessage.
			r.setReason(ex.getLocalizedMessage());
		}
		
		return r;
	}
	
	/**
	 * Posts the given Url as the Uri element to getwebappticket and returns the Result unwrapped
	 * from GetRawWebAppTicketResult.
	 */
	public Result GetRawWebAppTicket(String Url)
	{
		Result r = new Result();
		
		String url = UserEndPoint + "getwebappticket";
		
		XmlSerializer writer = Xml.newSerializer();
		StringWriter ms = new StringWriter();
		try 
		{

			writer.setOutput(ms);
			writer.startDocument("UTF-8", null);
			writer.setPrefix("", "http://tempuri.org/");
			writer.startTag("http://tempuri.org/", "GetRawWebAppTicket");

			writer.startTag(null, "Uri");
			writer.text(Url);
			writer.endTag(null, "Uri");

			writer.endTag("http://tempuri.org/", "GetRawWebAppTicket");
			writer.endDocument();
			writer.flush();
			


			String putrequest = ms.toString();
			JSONObject result = JsonHttpPost(url, putrequest);
			if (result != null && result.has("GetRawWebAppTicketResult")) 
			{
				r = new Result(result.getJSONObject("GetRawWebAppTicketResult"));
			}
			else
			{
				r.setSuccess(false);
				if(result != null && result.has("Reason"))
				{
				    r.setReason(result.getString("Reason"));
				}
				else
				{
					r.setReason("Json NULL");					
				}
			}

		} 
		catch (Exception e) 
		{
			r.setSuccess(false);
			r.setReason(e.getMessage());
		}

		return r;
	}	
	
	 /**
	  * Takes or refreshes a lock on Path for this device. The body holds the path, the persistent
	  * host id and a readable device name.
	  */
	 public Result JsonDistributedLockFileEx(String Path, boolean refresh)
     {
		Result r = new Result();
		
		String url = UserEndPoint + "jsonlockfileex";
		XmlSerializer writer = Xml.newSerializer();
		StringWriter ms = new StringWriter();
		// The host name is built the same way as the device part of getAgentString: product and
		// model, then brand when known. For example, "P - M - B".
		String deviceName = "unknown";
		if (Build.PRODUCT != null && Build.MODEL != null)
			deviceName = Build.PRODUCT + " - " + Build.MODEL;
		else if (Build.PRODUCT != null)
			deviceName = Build.PRODUCT;
		else if (Build.MODEL != null)
			deviceName = Build.MODEL;
		
		if (Build.BRAND != null)
			deviceName += " - " + Build.BRAND;
		
		try 
		{

			writer.setOutput(ms);
			writer.startDocument("UTF-8", null);
			writer.setPrefix("", "http://tempuri.org/");
			writer.startTag("http://tempuri.org/", "JsonDistributedLockFileEx");

			writer.startTag(null, "Path");
			writer.text(Path);
			writer.endTag(null, "Path");
			
			writer.startTag(null, "HostId");
			// The host id comes from GetLocalHostId, which creates and stores it the first time.
			// The unlock must send the same value.
			writer.text(GetLocalHostId());
			writer.endTag(null, "HostId");
			
			writer.startTag(null, "HostName");
			writer.text(deviceName);
			writer.endTag(null, "HostName");


			writer.endTag("http://tempuri.org/", "JsonDistributedLockFileEx");
			writer.endDocument();
			writer.flush();
			

            String putrequest = ms.toString();
            // The refresh flag is stored in x_glad_refresh before the post only when refresh is
            // true. A false argument leaves the field as it was.
            if (refresh)
            	x_glad_refresh = "1";
            JSONObject result = JsonHttpPost(url, putrequest);
            if (result != null) 
            {
            	// If the reply wraps its data in JsonDistributedLockFileExResult, that member is
            	// parsed; otherwise the top-level object itself becomes the Result.
            	if (result.has("JsonDistributedLockFileExResult"))
            		r = new Result(result.getJSONObject("JsonDistributedLockFileExResult"));
            	else
            		r = new Result(result);
            } 
            else
            {
                r.setSuccess(false);
                if(result != null && result.has("Reason"))
                {
                    r.setReason(result.getString("Reason"));
                }
                else
                {
                    r.setReason("Json NULL");                   
                }
            }

        } 
		catch (Exception e) 
		{
			r.setSuccess(false);
			r.setReason(e.getMessage());
		}
		
		return r;
     }

     /**
      * Releases a lock on Path. It sends the same GetLocalHostId value that the lock request used,
      * so both refer to the same holder.
      */
     public Result JsonDistributedUnLockFileEx(String Path)
     {
    	Result r = new Result();
		
		String url = UserEndPoint + "jsonunlockfileex";
	
		XmlSerializer writer = Xml.newSerializer();
		StringWriter ms = new StringWriter();
		
		try 
		{

				writer.setOutput(ms);
				writer.startDocument("UTF-8", null);
				writer.setPrefix("", "http://tempuri.org/");
				writer.startTag("http://tempuri.org/", "JsonDistributedUnLockFileEx");

				writer.startTag(null, "Path");
				writer.text(Path);
				writer.endTag(null, "Path");

				writer.startTag(null, "HostId");
				writer.text(GetLocalHostId());
				writer.endTag(null, "HostId");
				
				
				writer.endTag("http://tempuri.org/", "JsonDistributedUnLockFileEx");
				writer.endDocument();
				writer.flush();
				

	            String putrequest = ms.toString();
	            JSONObject result = JsonHttpPost(url, putrequest);
	            if (result != null) 
	            {
	            	// As with the lock call, the wrapped member is parsed when present; otherwise
	            	// the whole reply is parsed.
	            	if (result.has("JsonDistributedUnLockFileExResult"))
	            		r = new Result(result.getJSONObject("JsonDistributedUnLockFileExResult"));
	            	else
	            		r = new Result(result);
	            } 
	            else
	            {
	                r.setSuccess(false);
	                if(result != null && result.has("Reason"))
	                {
	                    r.setReason(result.getString("Reason"));
	                }
	                else
	                {
	                    r.setReason("Json NULL");                   
	                }
	            }

	        } 
			catch (Exception e) 
			{
				r.setSuccess(false);
				r.setReason(e.getMessage());
			}
			
			return r;
     }

     /**
      * Asks which host holds the lock on Path. The reply is unwrapped from
      * JsonWhoHasLockFileResult when present and used whole otherwise.
      */
     public Result JsonWhoHasLockFile(String Path)
     {
    	 Result r = new Result();
 		
 		String url = UserEndPoint + "jsonwhohaslock";
 	
 		XmlSerializer writer = Xml.newSerializer();
 		StringWriter ms = new StringWriter();
 		
 		try 
 		{

 				writer.setOutput(ms);
 				writer.startDocument("UTF-8", null);
 				writer.setPrefix("", "http://tempuri.org/");
 				writer.startTag("http://tempuri.org/", "JsonWhoHasLockFile");

 				writer.startTag(null, "Path");
 				writer.text(Path);
 				writer.endTag(null, "Path");

 				writer.endTag("http://tempuri.org/", "JsonWhoHasLockFile");
 				writer.endDocument();
 				writer.flush();
 				
 				// The origin is set after the body is built and before the post. Nothing in this
 				// class clears it, so it stays on the instance for later requests.
 				x_glad_origin = "portal";

 	            String putrequest = ms.toString();
 	            JSONObject result = JsonHttpPost(url, putrequest);
 	            if (result != null) 
 	            {
 	            	if (result.has("JsonWhoHasLockFileResult"))
 	            		r = new Result(result.getJSONObject("JsonWhoHasLockFileResult"));
 	            	else
 	            		r = new Result(result);
 	            } 
 	            else
 	            {
 	                r.setSuccess(false);
 	                if(result != null && result.has("Reason"))
 	                {
 	                    r.setReason(result.getString("Reason"));
 	                }
 	                else
 	                {
 	                    r.setReason("Json NULL");                   
 	                }
 	            }

 	        } 
 			catch (Exception e) 
 			{
 				r.setSuccess(false);
 				r.setReason(e.getMessage());
 			}
 			
 			return r;
     }
     
     
     /**
      * Removes one user's access to a share by posting ShareUid and UserEmail to
      * jsonremoveshareacl, and sets the origin to "portal" before sending.
      */
     public Result JsonPeerRemoveShareACL(String ShareUid, String UserEmail)
     {
    	 Result r = new Result();
  		
  		String url = UserEndPoint + "jsonremoveshareacl";
  	
  		XmlSerializer writer = Xml.newSerializer();
  		StringWriter ms = new StringWriter();
  		
  		try 
  		{

  				writer.setOutput(ms);
  				writer.startDocument("UTF-8", null);
  				writer.setPrefix("", "http://tempuri.org/");
  				writer.startTag("http://tempuri.org/", "JsonPeerRemoveShareACL");

  				writer.startTag(null, "ShareUid");
  				writer.text(ShareUid);
  				writer.endTag(null, "ShareUid");

  				writer.startTag(null, "UserEmail");
  				writer.text(UserEmail);
  				writer.endTag(null, "UserEmail");

  				writer.endTag("http://tempuri.org/", "JsonPeerRemoveShareACL");
  				writer.endDocument();
  				writer.flush();
  				
  				x_glad_origin = "portal";

  	            String putrequest = ms.toString();
  	            JSONObject result = JsonHttpPost(url, putrequest);
  	            if (result != null) 
  	            {
  	            	// A reply without JsonPeerRemoveShareACLResult is parsed as a Result from its
  	            	// top level.
  	            	if (result.has("JsonPeerRemoveShareACLResult"))
  	            		r = new Result(result.getJSONObject("JsonPeerRemoveShareACLResult"));
  	            	else
  	            		r = new Result(result);
  	            } 
  	            else
  	            {
  	                r.setSuccess(false);
  	                if(result != null && result.has("Reason"))
  	                {
  	                    r.setReason(result.getString("Reason"));
  	                }
  	                else
  	                {
  	                    r.setReason("Json NULL");                   
  	                }
  	            }

  	        } 
  			catch (Exception e) 
  			{
  				r.setSuccess(false);
  				r.setReason(e.getMessage());
  			}
  			
  			return r;
     }
     
     /**
      * Posts a path and a string of email accounts to jsoncheckemails and returns the unwrapped or
      * top-level Result. EmailAccts is sent as one text value exactly as given.
      */
     public Result JsonCheckEmailAccounts(String Path, String EmailAccts)
     {
    	 Result r = new Result();
  		
  		String url = UserEndPoint + "jsoncheckemails";
  	
  		XmlSerializer writer = Xml.newSerializer();
  		StringWriter ms = new StringWriter();
  		
  		try 
  		{

  				writer.setOutput(ms);
  				writer.startDocument("UTF-8", null);
  				writer.setPrefix("", "http://tempuri.org/");
  				writer.startTag("http://tempuri.org/", "JsonCheckEmailAccounts");

  				writer.startTag(null, "Path");
  				writer.text(Path);
  				writer.endTag(null, "Path");

  				writer.startTag(null, "EmailAccts");
  				writer.text(EmailAccts);
  				writer.endTag(null, "EmailAccts");

  				writer.endTag("http://tempuri.org/", "JsonCheckEmailAccounts");
  				writer.endDocument();
  				writer.flush();
  				
  				x_glad_origin = "portal";

  	            String putrequest = ms.toString();
  	            JSONObject result = JsonHttpPost(url, putrequest);
  	            if (result != null) 
  	            {
  	            	if (result.has("JsonCheckEmailAccountsResult"))
  	            		r = new Result(result.getJSONObject("JsonCheckEmailAccountsResult"));
  	            	else
  	            		r = new Result(result);
  	            } 
  	            else
  	            {
  	                r.setSuccess(false);
  	                if(result != null && result.has("Reason"))
  	                {
  	                    r.setReason(result.getString("Reason"));
  	                }
  	                else
  	                {
  	                    r.setReason("Json NULL");                   
  	                }
  	            }

  	        } 
  			catch (Exception e) 
  			{
  				r.setSuccess(false);
  				r.setReason(e.getMessage());
  			}
  			
  			return r;
     }

     
     /**
      * Shares a file or folder by posting a JsonShareFileFolder body to jsonshare with the
      * recipients, options and notification flags. The reply is unwrapped from
      * JsonShareFileFolderResult when present.
      */
     public Result JsonShareFileFolder(String Path, String EmailAccts,boolean isFolder, String fileSize, String Notes, boolean CreateUser, int days, boolean allowUpdate, boolean viewOnly, boolean pwdProtected, String Pwd, boolean downloadEmail, boolean uploadEmail, boolean changeEmail, boolean disablePreview)
     {
    	 Result r = new Result();
  		
  		String url = UserEndPoint + "jsonshare";
  	
  		XmlSerializer writer = Xml.newSerializer();
  		StringWriter ms = new StringWriter();
  		
  		try 
  		{

  				writer.setOutput(ms);
  				writer.startDocument("UTF-8", null);
  				writer.setPrefix("", "http://tempuri.org/");
  				writer.startTag("http://tempuri.org/", "JsonShareFileFolder");

  				writer.startTag(null, "Path");
  				writer.text(Path);
  				writer.endTag(null, "Path");

  				writer.startTag(null, "EmailAccts");
  				writer.text(EmailAccts);
  				writer.endTag(null, "EmailAccts");

  				// Each option goes through string concatenation. Booleans become "true" or
  				// "false", days becomes decimal text, and a null fileSize, Notes or Pwd becomes
  				// the text "null". Path and EmailAccts are written directly.
  				writer.startTag(null, "isFolder"); //boolean
  				writer.text(""+isFolder);
  				writer.endTag(null, "isFolder");
  				
  				writer.startTag(null, "fileSize"); //string
  				writer.text(""+fileSize);
  				writer.endTag(null, "fileSize");
  				
  				writer.startTag(null, "Notes");
  				writer.text(""+Notes);
  				writer.endTag(null, "Notes");
  				
  				writer.startTag(null, "CreateUser"); //boolean
  				writer.text(""+CreateUser);
  				writer.endTag(null, "CreateUser");

  				writer.startTag(null, "days");
  				writer.text(""+days);
  				writer.endTag(null, "days");
  				writer.startTag(null, "allowUpdate"); //boolean
  				writer.text(""+allowUpdate);
  				writer.endTag(null, "allowUpdate");
  				writer.startTag(null, "viewOnly"); //boolean
  				writer.text(""+viewOnly);
  				writer.endTag(null, "viewOnly");
  				writer.startTag(null, "pwdProtected"); //boolean
  				writer.text(""+pwdProtected);
  				writer.endTag(null, "pwdProtected");
  				writer.startTag(null, "Pwd");
  				writer.text(""+Pwd);
  				writer.endTag(null, "Pwd");
  				
  				writer.startTag(null, "downloadEmail"); //boolean
  				writer.text(""+downloadEmail);
  				writer.endTag(null, "downloadEmail");
  				writer.startTag(null, "uploadEmail"); //boolean
  				writer.text(""+uploadEmail);
  				writer.endTag(null, "uploadEmail");
  				writer.startTag(null, "changeEmail"); //boolean
  				writer.text(""+changeEmail);
  				writer.endTag(null, "changeEmail");
  				writer.startTag(null, "disablePreview"); //boolean
  				writer.text(""+disablePreview);
  				writer.endTag(null, "disablePreview");

  				writer.endTag("http://tempuri.org/", "JsonShareFileFolder");
  				writer.endDocument();
  				writer.flush();
  				
  				// Like the other portal calls, this sets x_glad_origin to "portal" before posting.
  				x_glad_origin = "portal";

  	            String putrequest = ms.toString();
  	            JSONObject result = JsonHttpPost(url, putrequest);
  	            if (result != null) 
  	            {
  	            	// A reply without the named result member is parsed whole.
  	            	if (result.has("JsonShareFileFolderResult"))
  	            		r = new Result(result.getJSONObject("JsonShareFileFolderResult"));
  	            	else
  	            		r = new Result(result);
  	            } 
  	            else
  	            {
  	                r.setSuccess(false);
  	                if(result != null && result.has("Reason"))
  	                {
  	                    r.setReason(result.getString("Reason"));
  	                }
  	                else
  	                {
  	                    r.setReason("Json NULL");                   
  	                }
  	            }

  	        } 
  			catch (Exception e) 
  			{
  				r.setSuccess(false);
  				r.setReason(e.getMessage());
  			}
  			
  			return r;
     }
}
