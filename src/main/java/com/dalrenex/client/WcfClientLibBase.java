/*
 * Holds per-client request header values and sends JSON-returning POST requests. JsonHttpPost gets
 * a connection from getHttpConnection, which uses a pinning trust manager when
 * MainActivity.m_certpins is non-empty. It sets the POST method and content type, copies every
 * non-empty header through AddHeaders and writes the body. It then hands the connection to
 * JsonGetObjectFromResponse. Transport and parse failures are both turned into a JSON object with
 * Success false and a Reason. The setters for altpath, storeconfig and homeconfig make their
 * values fit in a header before AddHeaders sends them.
 */
package com.dalrenex.client;

import com.dalrenex.cloud.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WcfClientLibBase
{	
	/**
	 * Static, so one value is shared by every instance and sent as x-glad-filter by all of their
	 * requests.
	 */
	public static String Filter = null;
	
    public final String defaultns = "http://tempuri.org/";

    public String UserEndPoint = null;
    public String UserId = "";
    String AppEndpoint = null;
    String QuotaEndPoint = null;
    
    String x_glad_altpath = null;
    public String x_glad_token = null;
    public String x_glad_hostname = null;
    public String x_glad_client = null;
    public String x_glad_brandingid = null;
    public String x_glad_agent = null;
    public String x_glad_date = null;
    public String x_glad_origin = null;
    public String x_glad_lastchange = null;
    public String x_glad_hostid = null;
    public String x_glad_currentver = null;
    public String x_glad_refresh = null;
    String x_glad_etag;
	String x_glad_size;
    
    String x_glad_sys_token = null;
    String x_glad_storeconfig = null;
    String x_glad_homeconfig = null;
    String x_glad_useragent = null;

    
    public void  setUserEndPoint( String userEndPoint)
    {
    	UserEndPoint = userEndPoint; 
    }

    public void setX_glad_altpath(String x_glad_altpath)
    {
    	try
    	{
    		// URL-encoding makes the value header-safe: "my dir/a" becomes "my+dir%2Fa". The raw
    		// value is kept only if UTF-8 were reported unsupported.
    		this.x_glad_altpath = URLEncoder.encode(x_glad_altpath, "UTF-8");
    	}
    	catch (UnsupportedEncodingException ex)
    	{
    		this.x_glad_altpath = x_glad_altpath;
    	}
    }
    
    /**
     * Removes every CR and LF so a value cannot span or add header lines; null passes through
     * unchanged.
     */
    private static String StripCR(String s)
    {
    	if (s == null)
    		return s;
    	s = s.replaceAll("\r", "");
    	s = s.replaceAll("\n", "");
    	return s;
    }
    
    public void setX_glad_storeconfig(String x_glad_storeconfig)
    {
    	this.x_glad_storeconfig = StripCR(x_glad_storeconfig); 
    }
    
    public void setX_glad_homeconfig(String x_glad_homeconfig)
    {
    	this.x_glad_homeconfig = StripCR(x_glad_homeconfig); 
    }
    
    // headers must be added before the connection is opened
    protected void AddHeaders(HttpURLConnection webRequest)
    {
        // Each header is sent only when its field is non-null; the etag, size, date, origin and
        // refresh headers below are also skipped when empty.
        if (x_glad_token != null)
        	webRequest.addRequestProperty("x-glad-token", x_glad_token);
        if (x_glad_hostname != null)
        	webRequest.addRequestProperty("x-glad-hostname", x_glad_hostname);
        if (Filter != null)
        	 webRequest.addRequestProperty("x-glad-filter", Filter);
        if (x_glad_lastchange != null)
        	webRequest.addRequestProperty("x-glad_lastchange", x_glad_lastchange);
        if (x_glad_hostid != null)
        	webRequest.addRequestProperty("x-glad-hostid", x_glad_hostid);
        if (x_glad_currentver != null)
        	webRequest.addRequestProperty("x-glad_currentver", x_glad_currentver);
        if (x_glad_client != null)
        	webRequest.addRequestProperty("x-glad-client", x_glad_client);
        if (x_glad_agent != null)
        	webRequest.addRequestProperty("x-glad-agent", x_glad_agent);
        if (x_glad_storeconfig != null)
        	webRequest.addRequestProperty("x-glad-storeconfig", x_glad_storeconfig);
        if (x_glad_homeconfig != null)
        	webRequest.addRequestProperty("x-glad-homeconfig", x_glad_homeconfig);            
        if (x_glad_sys_token != null)
        	webRequest.addRequestProperty("x-glad-systok", x_glad_sys_token);
        if (x_glad_altpath != null)
        	webRequest.addRequestProperty("x-glad-altpath", x_glad_altpath);
        if (x_glad_useragent != null)
        	webRequest.addRequestProperty("x-glad-useragent", x_glad_useragent);
        if (x_glad_etag != null && x_glad_etag.length() != 0)
        	webRequest.addRequestProperty("x-glad-etag", x_glad_etag);
        if (x_glad_size != null && x_glad_size.length() != 0)
        	webRequest.addRequestProperty("x-glad-size", x_glad_size);
        // The branding id is sent only if longer than 20 characters; a 20-character value is
        // silently omitted.
        if (x_glad_brandingid != null && x_glad_brandingid.length() > 20)
        	webRequest.addRequestProperty("x-branding-id", x_glad_brandingid);
        if (x_glad_date != null && x_glad_date.length() > 0)
        	webRequest.addRequestProperty("x-glad-date", x_glad_date);        
        if (x_glad_origin != null && x_glad_origin.length() > 0)
        	webRequest.addRequestProperty("x-glad-origin", x_glad_origin);
        if (x_glad_refresh != null && x_glad_refresh.length() > 0)
        	webRequest.addRequestProperty("x-glad-refresh", x_glad_refresh);
    }

    public JSONObject JsonHttpPost(String endpoint, String postData)
    {
        JSONObject jRet = null;
        
        try
        {
            URL endpointUrl = new URL(endpoint);

            HttpURLConnection webRequest = getHttpConnection(endpointUrl);
            
            // All request properties and the method must be set before getOutputStream, which
            // connects and fixes the request headers.
            webRequest.setDoOutput(true);
            webRequest.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
            webRequest.setRequestMethod("POST");
            
            AddHeaders(webRequest);  
            
            // This endpoint gets an extra header taken from the activity's current-share flag; a
            // missing activity instance throws and is reported through the error object below.
            if (endpoint.contains("peerenumshareacl"))
            {
            	if (MainActivity.mThisActivity.mCurrentShareIsFolder)
            		webRequest.setRequestProperty("x-glad-fodler", "true");
            }
            
            // The length is counted in UTF-8 bytes, not characters ("é" is 1 char, 2 bytes), and
            // fixed-length mode sends the body without buffering it.
            byte[] bytes = postData.getBytes("UTF-8");
            webRequest.setFixedLengthStreamingMode(bytes.length);
            
            OutputStream os = webRequest.getOutputStream();
            os.write(bytes);
            os.flush();
            os.close();   
            
    		jRet = JsonGetObjectFromResponse(webRequest);
    		
        }
        catch (Exception ex)
        {
        	// Some exceptions have no message, so toString supplies at least the class name;
        	// callers receive {"Success":false,"Reason":...} instead of an exception.
        	String error = ex.getMessage();
        	if (error == null)
        		error = ex.toString();        	
        	try
        	{
        		JSONObject jerror = new JSONObject();
        		jerror.put("Success", false);
        		jerror.put("Reason", error);
        		return jerror;
        	}
        	catch (JSONException je)
        	{return null;}
        }
        
        return jRet;
    }    
    
    // uses certificate pinning when pins are configured
    public static HttpURLConnection getHttpConnection(URL url) throws IOException
    {
    	HttpURLConnection webRequest = null;
        // Pinning applies only when at least one pin is configured; otherwise a plain connection
        // uses the platform's default trust checks.
        if (MainActivity.m_certpins != null && MainActivity.m_certpins.size() > 0)
        {
	    	try
	    	{
		    	TrustManager[] tm = { new PubKeyManager() };
		    	SSLContext context = SSLContext.getInstance("TLS");
		    	// Null key managers and null SecureRandom keep the defaults; only server
		    	// certificate checking is replaced by PubKeyManager.
		    	context.init(null, tm, null);
		  
		    	HttpsURLConnection sslRequest = (HttpsURLConnection)url.openConnection();
		    	webRequest = sslRequest;
		    	sslRequest.setSSLSocketFactory(context.getSocketFactory());	    		
	    	}
	    	catch (Exception ex)
	    	{
	    	}
        }
        else
    		webRequest = (HttpURLConnection)url.openConnection();
        
        return webRequest;
    }

    
	public static String readFromInputStream(InputStream stm)
	{
		// readLine drops line breaks and the lines are joined with nothing between them, which
		// leaves JSON text valid because its newlines are only whitespace. The result is null on
		// an IOException.
		BufferedReader r = new BufferedReader(new InputStreamReader(stm));
		StringBuilder total = new StringBuilder();
		String line;
		try
		{
			while((line = r.readLine()) != null)
			{
				total.append(line);
			}
		}
		catch (IOException ex) { return null;}		
		
		return total.toString();	
	}	
	
	//helper functions
	private static JSONObject JsonGetObjectFromResponse(HttpURLConnection webRequest)
	{
		JSONObject result = null;
		try
		{
			// For HTTP error statuses getInputStream throws, so error bodies are never parsed and
			// the catch below builds the failure object instead.
			InputStream stm = webRequest.getInputStream();
		    if (stm == null)
		    	return null;
		    
			JSONTokener tokener = new JSONTokener(readFromInputStream(stm));
			// A top-level JSON array or bare value fails this cast and is reported through the
			// same Success/Reason shape.
			result = (JSONObject) tokener.nextValue();		
		}
		catch (Exception ex)
		{
		    String error = ex.getMessage();	    
		    
    	    try
    	    {
    	    	// Uses the same shape as JsonHttpPost's error object, so callers handle transport
    	    	// and parse failures alike by checking Success.
    	    	result = new JSONObject();
    	    	result.put("Success", false);
    	    	result.put("Reason", error);    	    	
	    	    return result;
    	    }
    	    catch (JSONException je)
    	    {return null;}			
		}
		
		return result;
	}	
}
