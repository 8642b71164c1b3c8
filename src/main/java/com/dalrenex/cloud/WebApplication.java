/*
 * Shows a fragment holding a JavaScript-enabled WebView and, when Start is called, opens a portal
 * page in an external browser. Start reads the URL from MainActivity.mThisActivity and runs
 * RawWebAppTicketAsyncTask. The task asks the shared client for a ticket off the UI thread. On
 * success it builds the page address from the client's endpoint and the result's context, then
 * starts an ACTION_VIEW intent.
 */
package com.dalrenex.cloud;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dalrenex.client.WcfClientLibStorage;

public class WebApplication extends Fragment {

	WebView mWebView;
	FragmentActivity mMainActivity = null;
	String startUrl = "";

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.web_app, container, false);

		startUrl = MainActivity.mThisActivity.GetWebApplicationUrl();
		mWebView = (WebView) view.findViewById(R.id.webView1);
		if (mWebView != null) {
			mWebView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
				}

				// Returning false lets the WebView load every navigation itself instead of handing
				// it to another app.
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return false;
				}
			});
			mWebView.getSettings().setJavaScriptEnabled(true);
		}
		return view;
	}

	public void Start() {
		startUrl = MainActivity.mThisActivity.GetWebApplicationUrl();
		RawWebAppTicketAsyncTask loadTask = new RawWebAppTicketAsyncTask();
		// Passing this makes the fragment fragments[0], which doInBackground stores in mFragment
		// for use in onPostExecute.
		loadTask.execute(this);
	}

	public class RawWebAppTicketAsyncTask extends
			AsyncTask<WebApplication, Integer, Result> {
		WebApplication mFragment;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Result doInBackground(WebApplication... fragments) {
			Result result = new Result();
			mFragment = fragments[0];
			WcfClientLibStorage client = MainActivity.mThisActivity
					.getMainAppcalition().getClient();
			result = client.GetRawWebAppTicket(mFragment.startUrl);
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Result result) {
			// Any exception here, such as a null result or a null mWebView, is only logged at info
			// level, and no browser is opened.
			try {
				if (result.isSuccess() == true) {
					WcfClientLibStorage client = MainActivity.mThisActivity
							.getMainAppcalition().getClient();
					// An endpoint ending in /namespace/n.svc/ becomes one ending in
					// /portal/RawWebAppPage.aspx?t=, and the context is appended as the t value.
					// If the pattern is absent, replace leaves the endpoint unchanged.
					String loginUrl = client.UserEndPoint.replace(
							"/namespace/n.svc/", "/portal/RawWebAppPage.aspx?t=");
					loginUrl = loginUrl + result.getContext();

					mFragment.mWebView.getSettings().setJavaScriptEnabled(true);
					mFragment.mWebView.clearCache(true);

					// Open the web app page in an external browser
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(loginUrl));
					// Fragment.startActivity needs this fragment to still be attached to an
					// activity.
					startActivity(browserIntent);
				}
			} catch (Exception e) {
				Log.i("dir", "Exception " + e.getMessage());
			}
		}
	}

	public class JSInterface {
		private WebView mAppView;

		public JSInterface(WebView appView) {
			mAppView = appView;
		}

		/**
		 * Shows the given text as a short toast using the WebView's context.
		 */
		public void echo(String echo) {
			Toast toast = Toast.makeText(mAppView.getContext(), echo,
					Toast.LENGTH_SHORT);
			toast.show();
		}

	}
}
