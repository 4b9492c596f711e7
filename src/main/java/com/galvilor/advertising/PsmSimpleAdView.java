package com.galvilor.advertising;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Scanner;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Serves both as the request description the manager reads (space id, unit size, format, keywords,
 * custom parameters, refresh) and as the displayed view (content, name, listener, close).
 */
@SuppressLint("SetJavaScriptEnabled")
public class PsmSimpleAdView extends WebView implements AdRequest, AdView2 {
	/**
	 * Container hosting the ad while resized or expanded; set through setAdContainer or, on the
	 * first resize, to the AdDialog, and set back to null after onReady when a resized or expanded
	 * ad closes.
	 */
	private AdPlaybackListener adContainer;
	/**
	 * Parent, index and id recorded by swapWithPlaceholder so restoreToParent can put this view
	 * back exactly where it was.
	 */
	private int parentIndex;
	private ViewGroup adParent;
	private int originalId;
	private Activity parentActivity;
	/**
	 * Non-null from swapWithPlaceholder until restoreToParent; the close paths check it to decide
	 * whether the view still has to go back.
	 */
	private FrameLayout placeholder;

	/**
	 * Stays empty unless setAdUnitSize receives one of its four accepted names.
	 */
	private String adUnitSize;
	private String adSpaceFormat;
	private Hashtable<String, String> customParameters;
	private String[] keywords;
	private String[] negativeKeywords;
	private String placementType;
	private String adName;
	private AdEventListener notification;
	private boolean expanded = false;

	/**
	 * Set when the bridge script is served or inlined into the HTML; onPageFinished, onSizeChanged
	 * and onVisibilityChanged act only while it is true.
	 */
	private boolean mraidInjected = false;
	/**
	 * Set only in onPageFinished once the bridge is present; until then executeJavascript queues
	 * instead of running.
	 */
	private boolean mraidReady = false;
	/**
	 * Queued "javascript:" URLs, flushed in insertion order by the first executeJavascript call
	 * after mraidReady turns true.
	 */
	private ArrayList<String> pendingJavascript = new ArrayList<String>();
	/**
	 * True for 2000 ms after a click has opened the click activity, so repeat clicks in that
	 * window are dropped.
	 */
	private boolean clickBlocked = false;
	/**
	 * True while this view is being moved between parents, so onDetachedFromWindow does not
	 * mistake the removal for a close.
	 */
	private boolean transitioning = false;
	private int refreshInterval = 0;

	private WebViewClient webViewClient;

	private boolean resized = false;

	// mraid state as strings
	private final String stateExpanded = "expanded";
	/**
	 * State names passed to mraid.setState through setMraidState.
	 */
	private final String stateHidden = "hidden";
	private final String stateDefault = "default";
	private final String stateResized = "resized";

	/**
	 * Also serves as the ad name when adName is empty.
	 */
	private String adSpaceId = "";
	private boolean allowOrientationChange = true;
	private int forceOrientation = 0; // 0: NONE; 1: PORTRAIT; 2: LANDSCAPE;

	/**
	 * Each constructor sets the same non-null defaults (empty strings and arrays, inline
	 * placement, no listener) before init runs.
	 */
	public PsmSimpleAdView(Context context) {
		super(context);
		adUnitSize = "";
		adSpaceFormat = "";
		customParameters = new Hashtable<String,String>();
		keywords = new String[0];
		negativeKeywords = new String[0];
		placementType = "inline";
		adName = "";
		notification = null;
		init(context);
	}

	public PsmSimpleAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		adUnitSize = "";
		adSpaceFormat = "";
		customParameters = new Hashtable<String,String>();
		keywords = new String[0];
		negativeKeywords = new String[0];
		placementType = "inline";
		adName = "";
		notification = null;
		init(context);
	}

	public PsmSimpleAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		adUnitSize = "";
		adSpaceFormat = "";
		customParameters = new Hashtable<String,String>();
		keywords = new String[0];
		negativeKeywords = new String[0];
		placementType = "inline";
		adName = "";
		notification = null;
		init(context);
	}

	/**
	 * Any visibility other than VISIBLE, including INVISIBLE and GONE, reports "false" to
	 * mraid.setViewable.
	 */
	private String intToBoolString(int vis) { return vis == View.VISIBLE ? "true" : "false"; }

	/**
	 * The "\\A" delimiter matches only at the start of input, so one next() returns the whole
	 * stream; an empty stream yields "". Scanner decodes with the platform default charset.
	 */
	public static String readStream(InputStream stream) {
	    Scanner scanner = new Scanner(stream).useDelimiter("\\A");
	    return scanner.hasNext() ? scanner.next() : "";
	}
	
	/**
	 * Skipped in the layout editor preview. Otherwise it needs the root view's context to be an
	 * Activity, since the display density is read from that activity's window manager.
	 */
	private void init(Context context) {
		if (!isInEditMode()) {
			PsmAdManager.getInstance().initialize(context);
			DisplayConfig.initDensity(getParentActivity().getWindowManager());

			// Copied once from the manager; setRefreshInterval can change it later.
			refreshInterval = PsmAdManager.getInstance().getRefreshInterval();

			setWebChromeClient(new WebChromeClient());
			WebSettings webSettings = getSettings();
			webSettings.setSupportZoom(false);
            webSettings.setJavaScriptEnabled(true);   
            setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            
			webViewClient = new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					if (notification != null) {
						notification.onAdPaused(PsmSimpleAdView.this);
					}
					
					if (isMraidLoaded()) {
						mraidReady = true;

						// mraidReady was set just above, so this call flushes anything queued
						// before the page finished, then sends INIT.
						notifyCallComplete(view, "INIT");

						if (isExpanded()) {
							setMraidState(view, stateExpanded);

							// now setup the size
							updatePosition(
									PsmSimpleAdView.this,
									0,
									0,
									DisplayConfig
											.getScreenWidth(getParentActivity().getWindowManager()),
									DisplayConfig
											.getScreenHeight(getParentActivity().getWindowManager())
											- DisplayConfig.getFontSize(),
									"EXPAND");
						} else {
							setMraidState(view, stateDefault);
						}
					}
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					if (notification != null) {
						notification.onAdError(PsmSimpleAdView.this,
								"Error loading page. "
										+ Integer.toString(errorCode) + ":"
										+ description);
					}
				}

				@Override
				public void onLoadResource(WebView view, String url) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						url.toLowerCase().contains("mraid.js");
					}
				}

				@Override
				public WebResourceResponse shouldInterceptRequest(
						WebView view, String url) {
					// Returning null tells the WebView to load the resource itself.
					WebResourceResponse content = null;

					// data: urls are not proxied.
					if (url.toLowerCase().startsWith("data:")) {
						logMessage("DEBUG",
								"shouldInterceptRequest: incompatable protocol. not proxying resource.");
					} else {
						// handle potential mraid.js requests.
						try {
							// A URL with no protocol handler throws here; the exception is logged
							// and the request falls through to the proxied load below.
							URL loadedUrl = new URL(url);
							// Only localhost requests for /mraid.js are answered from the packaged
							// bridge. A localhost /undefined returns null, so the WebView loads it
							// itself instead of going through the proxy. Everything else falls
							// through to loadResource.
							if (loadedUrl.getFile().toLowerCase()
									.equalsIgnoreCase("/mraid.js")
									&& loadedUrl.getHost().equalsIgnoreCase(
											"localhost")) {
								return loadMraidResponse();
							} else if (loadedUrl.getFile().toLowerCase()
									.equalsIgnoreCase("/undefined")
									&& loadedUrl.getHost().equalsIgnoreCase(
											"localhost")) {
								// requests for /undefined are ignored.
								return content;
							}
						} catch (Exception e) {
							logMessage("DEBUG", "Exception: " + e.toString());
						}

						// The manager loads the rewritten URL; a null result again leaves the load
						// to the WebView unless the bridge fallback below applies.
						content = PsmAdManager.getInstance().loadResource(PsmSimpleAdView.this,
								toProxyUrl(url));
						
						// if the mraid.js was not found,
						// retrieve it from the local packaged
						// resources
						if (content == null
								&& url.toLowerCase().endsWith(
										"mraid.js")) {
							content = loadMraidResponse();
						}
					}
					return content;
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					if (!handleUrl(view, url)) {
						if (notification == null
								|| !notification.canHandleUrl(PsmSimpleAdView.this, url)) {
							if (clickBlocked == true) {
								logMessage("DEBUG",
										"Aborting click because a click has already been processed");
							} else {
								logMessage(
										"DEBUG",
										"Stopping subsequent clicks for 2 sec.");
								// Set before the reset is posted, so a second click arriving
								// before the activity starts is already blocked.
								clickBlocked = true;
								// HACK: prevent duplicate click events by
								// ignoring temporary duplicate clicks and only
								// allow the first click through.
								postDelayed(
										new Runnable() {
											@Override
											public void run() {
												logMessage("DEBUG",
														"Clicks available again.");
												clickBlocked = false;
											}
										}, 2000);

								// The clicked URL is passed to PsmClickAdActivity under the "url"
								// extra.
								Intent intent = new Intent(view.getContext(),
										PsmClickAdActivity.class);
								intent.putExtra("url", url);
								view.getContext().startActivity(intent);
							}
						}
					}

					return true;
				}

				// Builds the bridge from getMRAIDCode and sets mraidInjected, so the following
				// onPageFinished marks the page ready. Returns null on any exception, leaving the
				// caller to its own fallback.
				private WebResourceResponse loadMraidResponse() {
					logDebugMessage("DEBUG",
							"Intercepting request for mraid.js");
					try {
						ByteArrayInputStream fakeContent = new ByteArrayInputStream(
								getMRAIDCode().getBytes("ISO-8859-1"));

						if (fakeContent != null) {
							mraidInjected = true;
							return new WebResourceResponse("text/javascript",
									"UTF-8", fakeContent);
						}
					} catch (Exception e) {
						logDebugMessage("DEBUG", "Exception: " + e.toString());
					}

					return null;
				}
			};

			// setup "this" (the WebView).
			this.setWebViewClient(webViewClient);
		}
	}

	/**
	 * Example: 0, 0, 1080, 1776 sends "mraid.setCurrentPosition({offsetX:0,offsetY:0,width:1080,
	 * height:1776});" and reports the same numbers with the command label to the listener. The
	 * script is queued if the page is not ready.
	 */
	private void updatePosition(WebView view, int offsetX, int offsetY,
			int width, int height, String command) {
		String executeString = "mraid.setCurrentPosition({"
				+ "offsetX:" + Integer.toString(offsetX) + "," 
				+ "offsetY:" + Integer.toString(offsetY) + "," 
				+ "width:" + Integer.toString(width) + ", " 
				+ "height:" + Integer.toString(height) + "});";
		logDebugMessage("DEBUG", "executing command to set size "
				+ executeString);
		executeJavascript(executeString);

		if (notification != null) {
			notification.onAdPositioned(this, offsetX, offsetY, width, height,
					command);
		}
	}

	/**
	 * Only the useCustom parameter is read; a missing or non-"true" value means false. It is
	 * forwarded to the container only for interstitial placements.
	 */
	private void processExpandProps(WebView view,
			Hashtable<String, String> map) {
		logDebugMessage("DEBUG", "Updating mraid expand properties");
		final boolean useCustomClose = "true".equalsIgnoreCase(map.get("useCustom"));

		if (isInterstitial()) {
			if (adContainer == null) {
				logDebugMessage("DEBUG",
						"ERROR! (processExpandPropsCommand) "
								+ "_adContainer is unexpectedly NULL");
			} else {
				adContainer.onMuteChanged(useCustomClose);
			}
		}
	}

	/**
	 * Rewrites http and https URLs outside NON_PROXY_DOMAIN so the proxy host comes first: the
	 * scheme, then PROXY_URL, then everything after the original "://". Other schemes come back
	 * unchanged.
	 */
	private String toProxyUrl(String strUrl) {
		// bypass proxy for the configured domain.
		String nonProxyDomain = DisplayConfig
				.getProperty("NON_PROXY_DOMAIN");

		String proxyUrl = DisplayConfig.getProperty("PROXY_URL");
		if (!strUrl.toLowerCase().startsWith("http://" + nonProxyDomain)
				&& !strUrl.toLowerCase().startsWith(
						"https://" + nonProxyDomain)) {
			if (strUrl.toLowerCase().startsWith("http://")) {
				strUrl = "http://" + proxyUrl
						+ strUrl.substring("http://".length());
			} else if (strUrl.toLowerCase().startsWith("https://")) {
				strUrl = "https://" + proxyUrl
						+ strUrl.substring("https://".length());
			}
		}
		return strUrl;
	}

	/**
	 * Posting to this view's queue makes calls from any thread run on the UI thread, one after
	 * another in the order they were posted.
	 */
	private void loadUrlOnUiThread(final WebView view, final String strUrl) {
		post(new Runnable() {
			@Override
			public void run() {
				view.loadUrl(strUrl);
			}
		});
	}

	/**
	 * Only the listed values, in any case, change a field; a missing or unknown value keeps the
	 * previous setting. The result reaches the container only while expanded or interstitial.
	 */
	private void processOrientation(WebView view,
			Hashtable<String, String> map) {
		logDebugMessage("DEBUG", "update mraid orientation properties");

		String allowOrientationChangeStr = map.get("allowOrientationChange");
		if ("true".equalsIgnoreCase(allowOrientationChangeStr)) {
			allowOrientationChange = true;
		}
		if ("false".equalsIgnoreCase(allowOrientationChangeStr)) {
			allowOrientationChange = false;
		}

		String forceOrientationStr = map.get("forceOrientation");
		if ("none".equalsIgnoreCase(forceOrientationStr)) {
			forceOrientation = 0;
		}
		if ("landscape".equalsIgnoreCase(forceOrientationStr)) {
			forceOrientation = 2;
		}
		if ("portrait".equalsIgnoreCase(forceOrientationStr)) {
			forceOrientation = 1;
		}

		if (isExpanded() || isInterstitial()) {
			if (adContainer == null) {
				logDebugMessage("DEBUG",
						"ERROR! (processOrientationCommand) "
								+ "_adContainer is unexpectedly NULL");
			} else {
				adContainer
						.onVisibilityChanged(allowOrientationChange, forceOrientation);
			}
		}
	}

	/**
	 * Goes through executeJavascript, so it is queued until the page is ready.
	 */
	private void setMraidState(WebView view, String newStateString) {
		logDebugMessage("DEBUG", "setting the MRAID state to " + newStateString);
		executeJavascript("mraid.setState('" + newStateString + "');");
	}

	/**
	 * All four numbers are required; a missing key makes parseInt receive null, which also throws
	 * NumberFormatException, so the command is dropped after logging. handleCommand still sends
	 * its completion.
	 */
	private void processResize(WebView view, Hashtable<String, String> map) {
		logDebugMessage("DEBUG", "Executing mraid.resize command");
		final int width;
		final int height;
		final int offsetX;
		final int offsetY;
		try {
			width = Integer.parseInt(map.get("width"));
			height = Integer.parseInt(map.get("height"));
			offsetX = Integer.parseInt(map.get("offsetX"));
			offsetY = Integer.parseInt(map.get("offsetY"));
		} catch (NumberFormatException e) {
			logDebugMessage("DEBUG",
					"ERROR! (processResizeCommand) invalid resize properties: " + e.toString());
			return;
		}
		final String customClosePosition = map.get("customClosePosition");

		// The listener hears onAdClosed before the new size is applied.
		if (notification != null) {
			notification.onAdClosed(this);
		}

		// The first resize swaps this view out and shows it in a new AdDialog, which becomes the
		// container; later resizes only move that container.
		if (isResized()) {
			if (adContainer == null) {
				logDebugMessage("DEBUG",
						"ERROR! (processResizeCommand) " + "_adContainer is unexpectedly NULL");
				return;
			}
			adContainer.onRectChanged(offsetX, offsetY, width, height, customClosePosition);
		} else {
			resized = true;
			swapWithPlaceholder();
			AdDialog dialog = AdDialog.create(getContext(), 	// context
										  this, 			// adView
										  offsetX, 			// x location
										  offsetY, 			// y location
										  width, 			// width
										  height, 			// height
										  customClosePosition); // close position
			adContainer = dialog;
			// Dismissing the dialog from outside runs close through the listener below.
			dialog.setOnDismissListener(dismissListener);
		}
		// reset the position necessary by the new size
		updatePosition(view, offsetX, offsetY, width, height, "RESIZE");
		// Sent after the position so the page sees its new size before the state change.
		setMraidState(this, stateResized);
	}

	/**
	 * Acts only while still resized, so a dismiss after close has cleared the flag does nothing.
	 */
	private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			
			if (PsmSimpleAdView.this.isResized())
				PsmSimpleAdView.this.close(null);
		}
	};
	
	/**
	 * Queued scripts are posted before the new one, keeping the page-side order the same as the
	 * call order.
	 */
	private void executeJavascript(final String strJavascript) {
		if (mraidReady) {
			if (pendingJavascript.size() != 0) {
				for (String javascript : pendingJavascript) {
					loadUrlOnUiThread(this, javascript);
				}
				pendingJavascript.clear();
			}
			loadUrlOnUiThread(this, "javascript:" + strJavascript);
		} else {
			pendingJavascript.add("javascript:" + strJavascript);
		}
	}

	/**
	 * "%20" becomes "+" before parsing, so encoded spaces decode the same either way. A repeated
	 * name keeps its last value. If parsing throws, the map holds only the pairs added before
	 * that, possibly none.
	 */
	private Hashtable<String, String> parseQueryParams(String strUrl) {
		Hashtable<String, String> map = new Hashtable<String, String>();
		try {
			strUrl = strUrl.replace("%20", "+");
			List<NameValuePair> params = URLEncodedUtils.parse(
					new URI(strUrl), "UTF-8");
			for (int i = 0; i < params.size(); i++) {
				map.put(params.get(i).getName(), params.get(i).getValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return map;
	}

	/**
	 * Reads through the class loader, so the file must be on the app's class path; a missing
	 * resource yields "".
	 */
	private String readAssetText(String fileName) {
		InputStream stream = getContext().getClassLoader()
				.getResourceAsStream(fileName);
		String result = "";
		if (stream != null) {
			result = readStream(stream);
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
		return result;
	}
	
	/**
	 * Compared ignoring case, unlike setPlacementType, which needs an exact match.
	 */
	private boolean isInterstitial() {
		return placementType.equalsIgnoreCase("interstitial");
	}

	private boolean isExpanded() { return expanded; }
	
	private boolean isResized() { return resized; }
	
	private boolean isMraidLoaded() { return mraidInjected; }

	/**
	 * Takes this view out of whatever now holds it, releases the container and clears resized,
	 * then reports "RESIZE" through onAdClicked. The placeholder stays, so a one-part expand can
	 * reuse it.
	 */
	private void collapseResized() {
		// if we're still just 'resized', then remove us from the
		// parent view.
		if (isResized()) {
			// attempt to remove the current ad view from it's
			// parent (to allow adding it somewhere else).
			detachFromParent();

			// release underlying ad container resources.
			if (adContainer != null) {
				adContainer.onReady();
				adContainer = null;
			}
			
			resized = false;

			if (notification != null) {
				notification.onAdClicked(this, "RESIZE");
			}
		}
	}

	/**
	 * Collapses first, then returns the view to its recorded parent if it was swapped out.
	 */
	private void closeResizedAd() {
		// if we're still just 'resized', then remove us from the
		// parent view.
		if (isResized()) {

			logMessage("DEBUG", "closing resized ad.");
			collapseResized();

			// if the original layer has not been added back,
			// do so now.
			if (placeholder != null) {
				restoreToParent();
			}

			// redraw the parent view.
			((ViewGroup) this.getParent()).invalidate();

		}
	}

	/**
	 * Releases the container, reports "EXPAND" through onAdClicked and clears expanded before
	 * restoring, so a detach during restore does not close again.
	 */
	private void closeExpandedAd() {
		if (expanded) {
			logDebugMessage("DEBUG", "closing expanded ad.");

			// release underlying ad container resources.
			if (adContainer != null) {
				adContainer.onReady();
				adContainer = null;
			}

			if (notification != null) {
				notification.onAdClicked(this, "EXPAND");
			}

			expanded = false;

			// if the original layer has not been added back,
			// do so now.
			if (placeholder != null) {
				restoreToParent();
			}

			// redraw the parent view.
			((ViewGroup) this.getParent()).invalidate();
		}
	}

	/**
	 * Fragments without "<body" are wrapped in a centred body whose width is this view's width,
	 * else the parent's, else the screen's, converted by DisplayConfig.pxToDp. The added script
	 * scales wider images down: with width 360, an image 480 by 320 gets scale 0.75 and becomes
	 * 360 by 240.
	 */
	private void setAdContentInternal(final String content) {
		if (content != null && content.length() > 0) {
			logMessage("DEBUG", "CONTENT FROM SERVER:" + content);

			String htmlContents = content;
			if (!htmlContents.toLowerCase().contains("<body")) {
				// if the style is not specified... set a default
				int myWidth = getWidth();
				if (myWidth == 0) {
					if (getParent() != null) {
						myWidth = ((View) getParent()).getWidth();
					}

					if (myWidth == 0) {
						myWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
					}
				}

				String strWidth = Integer.toString(DisplayConfig
						.pxToDp(myWidth));
				htmlContents = "<body style='text-align:center; "
						+ "width:" + strWidth + "px; " + "margin:0px'>"
						+ htmlContents
						+ "<script type='text/javascript'>"
						+ "var a = document.getElementsByTagName('IMG');"
						+ "for (var i=0, len=a.length; i<len; i++) {"
						+ "\tif (a[i].width !=undefined && a[i].width > " + strWidth + ") {"
						+ "\t\tvar scale = " + strWidth + "/a[i].width;"
						+ "\t\ta[i].width = " + strWidth + ";"
						+ "\t\tif (a[i].height != undefined) " 
						+ " { a[i].height *= scale; }" + "\t}" + "}"
						+ "</script></body>";
			}
			// reset the MRAID state before loading the new content.
			mraidInjected = false;
			mraidReady = false;

			// inject mraid manually if we're targeting API 10 or lower.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				htmlContents = injectMraidIntoHtml(htmlContents);
			}

			// The localhost base makes a relative mraid.js resolve to localhost/mraid.js, which
			// shouldInterceptRequest answers with the packaged bridge.
			this.loadDataWithBaseURL("http://localhost/", htmlContents,
					"text/html", "UTF-8", null);
		}
	}

	public Boolean handleUrl(WebView view, String url) {
		Boolean bHandled = false;
		// allow the ad view to execute against passed commands
		// determine if the component handled the command or
		// not. the psmAdView processes mraid commands. those that are not
		// mraid commands will be handled by the application's notifier
		if (url.contains("psm://")) {
			// get the URI and the command
			Uri uri = Uri.parse(url);
			int startIndex = "psm://".length();

			// strip out the query from the command
			int endIndex = url.indexOf("?");
			if (endIndex == -1)
				endIndex = url.length();

			handleCommand(view, uri.toString()
					.substring(startIndex, endIndex),
					parseQueryParams(url));
			bHandled = true;
		}
		return bHandled;
	}

	/**
	 * Commands match ignoring case. LOG and PLAYVIDEO are accepted without action. An unknown
	 * command returns false with no completion; every other one ends with nativeCallComplete
	 * carrying the name as received.
	 */
	public Boolean handleCommand(WebView view, String command,
			Hashtable<String, String> map) {
		if (command.equalsIgnoreCase("TEST")) {
			// replace the ad content with a placeholder.
			String defaultAdContent = "<body style='background-color: transparent; margin:0px;'>Place Ad Here!</body>";
			setAdContent(defaultAdContent);
		} else if (command.equalsIgnoreCase("EXPAND")) {
			expand(view, map);
		} else if (command.equalsIgnoreCase("HIDE")) {
			PsmAdManager.getInstance().requestRefresh(this);
			setMraidState(this, stateHidden);
		} else if (command.equalsIgnoreCase("CLOSE")) {
			close(map);
		} else if (command.equalsIgnoreCase("LOG")) {
		} else if (command.equalsIgnoreCase("RESIZE")) {
			processResize(view, map);
		} else if (command.equalsIgnoreCase("EXPAND_PROPS")) {
			processExpandProps(view, map);
		} else if (command.equalsIgnoreCase("ORIENTATION")) {
			processOrientation(view, map);
		} else if (command.equalsIgnoreCase("PLAYVIDEO")) {
		} else {
			return false;
		}

		notifyCallComplete(view, command);
		return true;
	}

	/**
	 * Runs the bridge code at once without the queue and without setting mraidInjected.
	 */
	public void injectMraid(WebView view) {
		logDebugMessage("DEBUG", "Injecting MRAID by executing JS directly.");
		view.loadUrl("javascript:" + getMRAIDCode());
	}

	/**
	 * The map must be non-null. A resized ad without a URL is only collapsed, keeping its
	 * placeholder for the one-part expand; with a URL it is fully restored first, since the second
	 * part opens in its own view.
	 */
	public void expand(WebView view, Hashtable<String, String> map) {
		logDebugMessage("DEBUG", "Executing mraid.expand command");

		String mUrl = map.get("url");

		if (isResized()) {
			
			logDebugMessage("DEBUG", "closing the resized ad before expanding.");
			
			if (mUrl == null) {
				collapseResized();
			} else {
				closeResizedAd();
			}
		}

		expanded = true;

		boolean useCustomClose = "true".equalsIgnoreCase(map.get("useCustom"));

		// render the dialog full screen, prepare the ad content
		int screenWidth = DisplayConfig.getScreenWidth(getParentActivity()
				.getWindowManager());
		// The font size comes off the screen height here, as in getMRAIDCode and onPageFinished.
		int screenHeight = DisplayConfig.getScreenHeight(getParentActivity()
				.getWindowManager())
				- DisplayConfig.getFontSize();

		if (notification != null) {
			notification.onAdResumed(this);
		}

		if (mUrl == null) {
			logDebugMessage("DEBUG", "expanding as one-part expand.");

			// if the placeholder was already created as the result of a resize
			// command, then don't create it.
			if (placeholder == null) {
				// attempt to remove the current ad view from it's
				// parent (to allow adding it somewhere else).
				swapWithPlaceholder();
			}

			PsmInterstitialAdView.showExpanded(getContext(), this, useCustomClose,
					allowOrientationChange, forceOrientation, screenWidth,
					screenHeight, this);
			updatePosition(this, 0, 0, screenWidth, screenHeight, "EXPAND");
		} else {
			logDebugMessage("DEBUG", "expanding as two-part expand.");
			PsmInterstitialAdView.showTwoPartExpanded(getContext(), 
					map.get("url"),
					useCustomClose, 
					screenWidth, 
					screenHeight, 
					this, 
					getNotification());
		}

		// Sent for both kinds of expand, after the position for a one-part expand.
		setMraidState(this, stateExpanded);
	}

	/**
	 * Names this view for the log prefix and marks it expanded, so close and onDetachedFromWindow
	 * treat it as an expanded ad.
	 */
	public void expandTwoPart(String strUrl) {
		setAdName("EXPAND2PART");
		expanded = true;

		this.loadUrl(strUrl);
		injectMraid(this);
	}

	/**
	 * Null keys or values throw; the first value for a key wins and later ones are ignored.
	 */
	public void addCustomParameter(String key, String value) {
		if (key == null || value == null) {
			logMessage("DEBUG",	"UnsupportedOperationException: Invalid Custom Parameter.");
			throw new UnsupportedOperationException();
		}
		if (!customParameters.containsKey(key)) {
			customParameters.put(key, value);
		}
	}

	/**
	 * The map is not read. A resized ad takes precedence over an expanded one, and the default
	 * state is sent even when neither applied.
	 */
	public void close(Hashtable<String, String> map) {
		if (isResized()) {
			closeResizedAd();
		} else {
			closeExpandedAd();
		}
		setMraidState(this, stateDefault);
	}

	@Override
	public boolean isAdValid() {
		return true;
	}

	/**
	 * Only HTML that mentions mraid.js is changed. The script goes just before "</head>" when that
	 * tag is found past index 0, else at the very start, and mraidInjected is set either way.
	 */
	public String injectMraidIntoHtml(String htmlContents) {
		// only inject on OS versions below honeycomb.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			boolean bInject = false;
			// check if the mraid tag is loaded.
			if (htmlContents.toLowerCase().contains("mraid.js")) {
				bInject = true;
			}

			// inject the mraid injections if not found
			if (bInject) {
				StringBuilder adContent = new StringBuilder(htmlContents);
				// get the index of the head element
				int headElement = htmlContents.toLowerCase().indexOf("</head>");
				if (headElement > 0) {
					logDebugMessage("DEBUG",
							"adding MRAID to HEAD element of HTML code");
					adContent.insert(headElement, getMRAIDScript());
				} else {
					logDebugMessage("DEBUG",
							"adding MRAID to beginning of HTML code");
					adContent.insert(0, getMRAIDScript());
				}
				mraidInjected = true;
				htmlContents = adContent.toString();
			}
		}
		return htmlContents;
	}

	@Override
	public void onClose() {
		close(null);
	}

	/**
	 * Tells the page-side bridge which command finished; queued like any other script.
	 */
	public void notifyCallComplete(WebView view, String commandName) {
		executeJavascript("psm_mraid_bridge.nativeCallComplete('"
				+ commandName + "');");
	}

	/**
	 * The two logging methods write to different manager channels, each prefixed with getAdName.
	 */
	public void logMessage(String tag, String msg) {
		PsmAdManager.getInstance().logDebug(tag, getAdName() + ":" + msg);
	}

	public void logDebugMessage(String tag, String msg) {
		PsmAdManager.getInstance().logMraid(tag, getAdName() + ":" + msg);
	}

	public boolean isTransitioning() {
		return transitioning;
	}
	
	/**
	 * Needs a ViewGroup parent. The placeholder takes the same layout params and id, so lookups by
	 * id find it in place of this view. transitioning stays true across removeView so
	 * onDetachedFromWindow does not close.
	 */
	protected void swapWithPlaceholder() {
		transitioning = true;
		
		// remove the ad from it's parent view.
		adParent =  (ViewGroup) this.getParent();
		parentIndex = adParent.indexOfChild(PsmSimpleAdView.this);
		
		// create a 'stub' layout as a placeholder
		placeholder = new FrameLayout(getContext());
		placeholder.setId(100);
		
		// copy the width/height params
		ViewGroup.LayoutParams lay = new ViewGroup.LayoutParams(getLayoutParams());			
		
		// initialize the dummy placeholder.
		originalId = getId();
		placeholder.setId(originalId);
		
		// add the placeholder to the ad parent
		adParent.addView(placeholder, parentIndex, lay);
		adParent.removeView(PsmSimpleAdView.this);
		
		transitioning = false;
	}
	
	protected void detachFromParent() {
		if (this.getParent() != null) {
			((ViewGroup)this.getParent()).removeView(PsmSimpleAdView.this);
		}			
	}
	
	/**
	 * Does nothing without a placeholder. Otherwise it detaches this view from the dialog or other
	 * host, swaps it back in at the recorded index with the placeholder's params, and restores the
	 * original id.
	 */
	protected void restoreToParent() {
		if (placeholder != null) {
			transitioning = true;
			
			ViewGroup.LayoutParams lay = placeholder.getLayoutParams();
			
			// remove it from the current parent view,
			detachFromParent();
			
			// remove the placeholder view
			adParent.removeView(placeholder);
			
			// reset our original id.
			setId(originalId);
			
			// re-add the ad to the original parent view at the index
			// the placeholder was found
			adParent.addView(PsmSimpleAdView.this, parentIndex, lay);
			
			// Cleared so the next swap records fresh values.
			adParent = null;
			placeholder = null;
			transitioning = false;
		}
	}
	
	/**
	 * Hands this view back to the manager through refreshAd.
	 */
	public void release() {
		PsmAdManager.getInstance().refreshAd(this);
	}

	/**
	 * An empty name falls back to adSpaceId; a null name is returned as null.
	 */
	@Override
	public String getAdName() {
		return adName != null && adName.length() == 0 ? adSpaceId : adName;
	}

	@Override
	public String getAdSpaceFormat() {
		return adSpaceFormat;
	}

	@Override
	public String getAdSpaceId() {
		return adSpaceId;
	}

	@Override
	public String getAdUnitSize() {
		
		return adUnitSize;
	}

	@Override
	public Hashtable<String, String> getCustomParameters() {
		
		return customParameters;
	}

	@Override
	public String[] getKeywords() {
		
		return keywords;
	}

	/**
	 * Joins the bridge script and mraid.js with setup calls. Default and current position both
	 * come from this view's layout bounds, which are zero before layout. Expand and max sizes take
	 * the font size off the screen height; setScreenSize uses the full height.
	 */
	public String getMRAIDCode() {
		StringBuilder adContent = new StringBuilder(
				readAssetText("pinsightmedia/psm_mraid_bridge.js"))
				 .append(readAssetText("pinsightmedia/mraid.js"))
				.append("psm_mraid_bridge.setPlatform('android');")
				.append("mraid.setViewable(" + intToBoolString(getVisibility()) + ");")
				.append("mraid.setPlacementType('" + placementType + "');");
		
		int x = this.getLeft();
		int y = this.getTop();
		int width = this.getWidth();
		int height = this.getHeight();
		int screenHeight = DisplayConfig.getScreenHeight(getParentActivity()
				.getWindowManager());
    	int screenWidth = DisplayConfig.getScreenWidth(getParentActivity()
				.getWindowManager()) ;
		adContent = adContent.append("mraid.setExpandProperties({width:")
				.append(Integer.toString(screenWidth))
				.append(", height:")
				.append(Integer.toString(screenHeight
						- DisplayConfig.getFontSize())).append("});");

		adContent = adContent.append("mraid.setDefaultPosition({")
				.append("offsetX:").append(Integer.toString(x)).append(", ")
				.append("offsetY:").append(Integer.toString(y)).append(", ")
				.append("width:").append(Integer.toString(width)).append(", ")
				.append("height:").append(Integer.toString(height))
				.append("});");

		adContent = adContent.append("mraid.setCurrentPosition({")
				.append("offsetX:").append(Integer.toString(x)).append(", ")
				.append("offsetY:").append(Integer.toString(y)).append(", ")
				.append("width:").append(Integer.toString(width)).append(", ")
				.append("height:").append(Integer.toString(height))
				.append("});");

		adContent = adContent.append("mraid.setScreenSize({width:")
				.append(Integer.toString(screenWidth)).append(", height:")
				.append(Integer.toString(screenHeight)).append("});");

		adContent = adContent.append("mraid.setMaxSize({width:")
				.append(Integer.toString(screenWidth)).append(", height:")
				.append(Integer.toString(screenHeight - DisplayConfig.getFontSize()))
				.append("});");

		adContent = adContent.append("mraid.setSupports('sms',true);")
				.append("mraid.setSupports('tel',true);");

		return adContent.toString();
	}

	public String getMRAIDScript() {
		return "<script>" + getMRAIDCode() + "</script>";
	}

	@Override
	public String[] getNegativeKeywords() {
		
		return negativeKeywords;
	}

	@Override
	public AdEventListener getNotification() {
		
		return notification;
	}

	/**
	 * Cached after the first lookup. The root view's context must be an Activity or the cast
	 * throws; in edit mode it returns null.
	 */
	public Activity getParentActivity() {
		if (parentActivity != null) {
			return parentActivity;
		}

		if (isInEditMode() == false) {
			parentActivity = (Activity) this.getRootView().getContext();
		}

		return parentActivity;
	}

	public String getPlacementType() {
		
		return placementType;
	}

	public int getRefreshInterval() {
		return refreshInterval;
	}

	/**
	 * A detach outside a planned move while expanded is treated as a close.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// if the view is being removed, assume this is a close/hide command.
		if (!isTransitioning() && isExpanded()) {
			close(null);
		}
	}


	/**
	 * Only the default, inline layout reports size changes; resized and expanded positions are set
	 * by their own commands.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// if not resized or in full screen mode, tell mraid
		// when the size changes outside of fullscreen mode.
		// i.e from portrait to landscape.
		if (!isResized() && !isExpanded() && isMraidLoaded()) {
			updatePosition(this, this.getLeft(), this.getTop(), w, h, "DEFAULT");
		}
	}

	/**
	 * Called for visibility changes of this view or any ancestor; the value is sent to the page as
	 * viewable true or false.
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// notify the ad that the visibility has changed.
		if (isMraidLoaded()) {
			logDebugMessage("DEBUG", "Changeding visibility");
			executeJavascript("mraid.setViewable(" + intToBoolString(visibility) + ");");
		}
	}

	public void setAdContainer(AdPlaybackListener container) {
		adContainer = container;
	}

	/**
	 * Empty or null content is reported through onAdMuted(false) and loads nothing. Other content
	 * is reported with true and loaded on the UI thread, posted through the parent activity when
	 * called from another thread.
	 */
	@Override
	public void setAdContent(final String content) {
		if (content == null || content.length() == 0) {
			if (notification != null) {
				notification.onAdMuted(this, false);
			}
		} else {

			if (notification != null) {
				notification.onAdMuted(this, true);
			}

			if (!Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
				getParentActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setAdContentInternal(content);
					}
				});
			} else {
				setAdContentInternal(content);
			}
		}

	}

	public void setAdName(String adName) {
		this.adName = adName;
		
	}

	/**
	 * Null and "WML" throw; only "XHTML" or FormatConstants.documentFormat is stored, and any
	 * other value is ignored.
	 */
	public void setAdSpaceFormat(String adSpaceFormat) {
		if (adSpaceFormat == null) {
			logMessage("DEBUG",
					"UnsupportedOperationException: Invalid adSpaceFormat.");
			throw new UnsupportedOperationException();
		}

		if (adSpaceFormat.equals("WML")) {
			logMessage("DEBUG",
					"UnsupportedOperationException: Invalid adSpaceFormat.");
			throw new UnsupportedOperationException();
		} else if (adSpaceFormat.equals("XHTML")
				|| adSpaceFormat.equals(FormatConstants.documentFormat)) {
			this.adSpaceFormat = adSpaceFormat;
		}
	}

	@Override
	public void setAdSpaceId(String adSpaceId) {
		if (adSpaceId == null) {
			logMessage("DEBUG",	"UnsupportedOperationException: Invalid adSpaceID.");
			throw new UnsupportedOperationException();
		}
		this.adSpaceId = adSpaceId;
	}

	/**
	 * Null throws; values outside the four accepted names are ignored, keeping the previous size.
	 */
	public void setAdUnitSize(String adUnitSize) {
		if (adUnitSize == null) {
			logMessage("DEBUG",	"UnsupportedOperationException: Invalid adUnitSize.");
			throw new UnsupportedOperationException();
		}

		if (adUnitSize.equals("MMA_6_1") || adUnitSize.equals("MMA_4_1")
				|| adUnitSize.equals("EXTENDED_MMA_6_1")
				|| adUnitSize.equals("SQUARE_1_1")) {
			
			this.adUnitSize = adUnitSize;
		}
	}

	public void setKeywords(String[] keywords) {
		if (keywords == null) {
			logMessage("DEBUG",
					"UnsupportedOperationException: Invalid Keywords.");
			throw new UnsupportedOperationException();
		}
		this.keywords = keywords;
	}

	public void setNegativeKeywords(String[] negativeKeywords) {
		if (negativeKeywords == null) {
			logMessage("DEBUG",
					"UnsupportedOperationException: Invalid Negative Keywords.");
			throw new UnsupportedOperationException();
		}
		this.negativeKeywords = negativeKeywords;
	}


	public void setNotification(AdEventListener notification) {
		this.notification = notification;
	}

	/**
	 * Exact, case-sensitive match only; other values are ignored and null throws.
	 */
	public void setPlacementType(String placementType) {
		if (placementType.compareTo("inline")==0
				|| placementType.compareTo("interstitial") == 0) 
			this.placementType = placementType;
	}

	public void setRefreshInterval(int interval) {
		refreshInterval = interval;
	}

	/**
	 * A refresh interval of 0 turns refreshing off.
	 */
	@Override
	public boolean shouldRefresh() {
		// Negative values also turn refreshing off, since only values above zero return true.
		return refreshInterval > 0;
	}
}
