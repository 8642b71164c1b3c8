/*
 * Shows a frameless dialog with a title and a WebView, and loads a portal page that is reached
 * with a ticket fetched for a given URL. manage stores the title, URL and activity, shows the
 * dialog, and starts the ticket task. The task's onPostExecute loads the built page address into
 * this dialog's own WebView. The WebViewClient swaps between a progress container and the page
 * container as each page starts and finishes. A page ending in /closewin.htm dismisses the dialog.
 * The next button calls a script function in the page, and the back button walks the WebView
 * history before closing.
 */
package com.dalrenex.cloud;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrenex.client.WcfClientLibStorage;

public class WebPageUI extends DialogFragment {
	View mProgressContainer;
	View mListContainer;

	/**
	 * Records which container setListShown last made visible. Both page callbacks check it so they
	 * only animate on a real change.
	 */
	boolean mListShown = true;

	WebView mWebView;

	FragmentActivity mMainActivity;

	String startUrl;

	String mTitle = "";
	public TextView mTitleText;

	// Set once a page has finished loading, so the spinner is not shown again on view recreation
	boolean mFirstPageLoaded = false;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NO_FRAME with theme 0 removes the dialog frame and keeps the default theme.
		setStyle(DialogFragment.STYLE_NO_FRAME, 0);
	}

	public void setText(String t) {
		mTitleText.setText(t);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.webpage, container);

		SetWindowMinimumSize(view);

		mProgressContainer = view.findViewById(R.id.progressContainer);
		mListContainer = view.findViewById(R.id.webpageContainer);
		mTitleText = (TextView) view.findViewById(R.id.titleText);
		// mTitle is set by manage before show, so the title is already known when the view is
		// built.
		setText(mTitle);
		
		mWebView = (WebView) view.findViewById(R.id.webView1);
		if (mWebView != null) {
			mWebView.setWebViewClient(new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
					if (url != null) {
						// The URL is lowercased first, so /CloseWin.htm also closes the dialog.
						// mFirstPageLoaded is still set afterwards.
						if (url.toLowerCase().endsWith("/closewin.htm") == true) {
							dismiss();
						}
					}
					
					mFirstPageLoaded = true;
					if (mListShown == false) setListShown(true, true);
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					if (mListShown == true) 
						setListShown(false, true);
				}

				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					return false;
				}
			});
			mWebView.getSettings().setJavaScriptEnabled(true);

			JSInterface jsInterface = new JSInterface(mWebView);
			// Exposes echo to page scripts as android.echo. On newer platforms, only methods
			// marked @JavascriptInterface can be called from JavaScript.
			mWebView.addJavascriptInterface(jsInterface, "android");
		}

		// If the layout lacks the button, the null result throws on setOnClickListener. The
		// exception is swallowed, so the dialog still opens.
		try {
			Button nextBtn = (Button) view.findViewById(R.id.menu_next);
			nextBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					MainActivity.mThisActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								// The page must define mobileActionAndroidClicked. If it is
								// missing or throws, the error message comes back through the
								// android bridge as a toast.
								mWebView.loadUrl("javascript: try {mobileActionAndroidClicked();} catch (err) {android.echo(err.message);}");
							} catch (Exception e) {
							}
						}
					});
				}
			});
		} catch (Exception e) {

		}

		try {
			ImageButton backBtn = (ImageButton) view.findViewById(R.id.menu_back);
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (mWebView != null) {
						// Back steps through the page history. On the first page it closes the
						// dialog instead.
						if (mWebView.canGoBack() == true) {
							mWebView.goBack();
						} else {
							dismiss();
						}
					}
				}
			});
		} catch (Exception e) {
			Log.i("sharewebpage", "Exception " + e.getMessage());
		}
		
		// Starts with the spinner showing, without animation, until the first page finishes. If a
		// page already loaded before the view was recreated, the content stays visible.
		if (mFirstPageLoaded == false) setListShown(false, false);
		return view;
	}

	/**
	 * When shown is true, progress is set to GONE and the page to VISIBLE. When false, progress
	 * becomes VISIBLE and the page INVISIBLE, so the page keeps its layout space. Animating needs
	 * getActivity to be non-null.
	 */
	public void setListShown(boolean shown, boolean animate) {

		mListShown = shown;

		if (shown) {
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_out));
				mListContainer.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_in));
			}

			mProgressContainer.setVisibility(View.GONE);
			mListContainer.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_in));
				mListContainer.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_out));
			}
			mProgressContainer.setVisibility(View.VISIBLE);
			mListContainer.setVisibility(View.INVISIBLE);
		}
	}

	private void SetWindowMinimumSize(View view) {
		Rect displayRectangle = new Rect();
		Window window = this.getActivity().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

		// For a visible frame of 600 by 1000 pixels (width by height), the view gets a minimum
		// width of 540 and a minimum height of 800.
		view.setMinimumHeight((int) (displayRectangle.height() * 0.8));
		view.setMinimumWidth((int) (displayRectangle.width() * 0.9));
	}

	public void manage(FragmentManager fm, FragmentActivity act, String title,
			String url) {

		mTitle = title;
		startUrl = url;
		mMainActivity = act;
		this.show(fm, "webpageui");

		// The task starts right after show is requested. onPostExecute needs mWebView from
		// onCreateView, and if it is still null the exception is only logged.
		RawWebAppTicketAsyncTask loadTask = new RawWebAppTicketAsyncTask();
		loadTask.execute(this);
	}

	public class RawWebAppTicketAsyncTask extends
			AsyncTask<WebPageUI, Integer, Result> {
		WebPageUI mFragment;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Result doInBackground(WebPageUI... fragments) {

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
			try {
				if (result.isSuccess() == true) {
					WcfClientLibStorage client = MainActivity.mThisActivity
							.getMainAppcalition().getClient();
					String loginUrl = client.UserEndPoint.replace(
							"/namespace/n.svc/",
							"/portal/RawWebAppPage.aspx?t=");
					loginUrl = loginUrl + result.getContext();

					mFragment.mWebView.getSettings().setJavaScriptEnabled(true);
					mFragment.mWebView.clearCache(true);
					// clearCache(true) drops cached files as well as memory, so the portal page is
					// fetched fresh for the new t value.
					mFragment.mWebView.loadUrl(loginUrl);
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

		@JavascriptInterface
		public void echo(String echo) {
			Toast toast = Toast.makeText(mAppView.getContext(), echo,
					Toast.LENGTH_SHORT);
			toast.show();
		}

	}
}
