/*
 * Hosts one Android WebView for native code reached through JNI. Public methods post their work to
 * the activity's UI thread, and WebView callbacks go back to the native methods tagged with the id
 * given to create. create must run first, because it stores the activity and builds the view; most
 * other methods do nothing while the view is null. Every load decision passes through
 * shouldStartLoad, which asks native code only while ScreenUtils.isForeground is true and
 * otherwise answers false. Geometry and visibility are cached under the instance lock so other
 * threads can read them, and getDrawingCache blocks for up to a second while the UI thread draws.
 */
package com.bralevo.qtshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import com.bralevo.KeyboardHandler;
import com.bralevo.PokerLog;
import com.bralevo.platform.ScreenUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class WebViewControllerQML {
	
	/**
	 * Created in create and used to reach the native layout and apply layout params; destroy sets
	 * it back to null.
	 */
	private QtHelper qtHelper_ = null;
	
    /**
     * Written only on the UI thread. It is null until create's posted runnable runs, and null
     * again after destroy.
     */
    private WebViewEx webView_ = null;
    /**
     * Static, so all instances share it and the last create call wins. While it is null,
     * runOnUiThread drops every action without running it.
     */
    private static Activity activity_ = null;
    /**
     * The last geometry from setGeometry, guarded by this instance's lock. getGeometry and
     * getDrawingCache read it from non-UI threads.
     */
    private AbsoluteLayout.LayoutParams webViewLayoutParams_ = null;

	/**
	 * Mirrors the view's visibility under the instance lock, so isVisible can answer off the UI
	 * thread.
	 */
	private boolean visibility_ = false;
	/**
	 * The last URL passed to loadUrl; loadData leaves it unchanged. makeScale skips zooming when
	 * it ends in .png or .jpg.
	 */
	private String url_ = "";
	
	/**
	 * Set by getDrawingCache when it has to show a hidden view. The next setVisibility(true)
	 * consumes it with a single reload. It is only touched on the UI thread.
	 */
	private boolean needReload_ = false;
	
	/**
	 * Messages that arrive while the app is in the background are dropped and never queued.
	 */
	private void onPostMessageReceived(long id, String message) {
		if(ScreenUtils.isForeground) {
			onPostMessageReceivedNative(id, message);
		}
	}
	
	/**
	 * Returns false in the background, so every caller treats a backgrounded app as a veto. For
	 * example, onPageStarted then stops the page, and its onBlockLoad report is dropped too.
	 */
	private boolean shouldStartLoad(long id, String url) {
		if(ScreenUtils.isForeground) {
			return shouldStartLoadNative(id, url);
		}
		else return false;
	}
	
	/**
	 * A false result means the certificate need not be verified. In the background this is always
	 * the answer, which matters to onReceivedSslError.
	 */
	private boolean shouldVerifySslCertificate(long id, String url) {
		if(ScreenUtils.isForeground) {
			return shouldVerifySslCertificateNative(id, url);
		}
		else return false;
	}
	
	private void onStartLoad(long id, String url) {
		if(ScreenUtils.isForeground) {
			onStartLoadNative(id, url);
		}
	}
	
	/**
	 * loaded_ is set even in the background, so a later layout change can still rescale. The
	 * native report and the rescale happen only in the foreground.
	 */
	private void onFinishLoad(long id, String url) {
		PokerLog.i("WebViewControllerQML Log", "onFinishLoad " + url);
		
		if (webView_ != null) {
			webView_.loaded_ = true;
		}
		
		if(ScreenUtils.isForeground) {
			onFinishLoadNative(id, url);
			this.makeScale();
		}		
	}

	/**
	 * Sets the body zoom back to 1. The javascript: URL always passes WebViewEx.loadUrl's gate.
	 */
	public void resetScale() {
		runOnUiThread(new Runnable() {
			public void run() {
				webView_.loadUrl("javascript: document.body.style.zoom = 1;");
			}
		});
	}

	/**
	 * Runs only when zoom is enabled and the view has a width. If the page has no viewport meta
	 * tag, the script resets the zoom and sets scale to view width / body scrollWidth. When that
	 * lies outside 0.99 to 1.01, it adds a viewport meta tag of the view's width and applies the
	 * scale. Example: a 1080 px view and a 720 px scrollWidth give 1.5, so width=1080 and zoom
	 * 1.5; a 1085 px scrollWidth gives about 0.995, which is left alone.
	 */
	public void makeScale() {
		runOnUiThread(new Runnable() {
			public void run() {
				// 1 means apply the scaling script, 0 means skip it; image URLs switch it to 0.
				int bScale = 1;

				if (!url_.isEmpty()) {
					if (url_.endsWith(".png") || url_.endsWith(".jpg")) {
						bScale = 0;
					}
				}

				if (webView_ != null) {
					if (webView_.useZoom_ && webView_.getWidth() > 0) {
						if (bScale == 1) {
							webView_.loadUrl("javascript: var viewport = document.querySelector(\"meta[name=viewport]\");if(viewport) { } else {document.body.style.zoom = 1;if("
									+ webView_.getWidth()
									+ " > 0 && document.body.scrollWidth > 0) { var scale = "
									+ webView_.getWidth()
									+ " / document.body.scrollWidth; if(scale > 1.01 || scale < 0.99) { var metaTag=document.createElement('meta');metaTag.name = \"viewport\";metaTag.content = \"width="
									+ webView_.getWidth()
									+ "\";document.getElementsByTagName('head')[0].appendChild(metaTag);document.body.style.zoom = scale;}}}");
						}
					}
				}
			}
		});
	}
	
	/**
	 * Marks the page as loaded even on failure, so the layout listener's rescale is not held back
	 * after an error.
	 */
	private void onFailLoad(long id, String url, String error) {
		
		if (webView_ != null) {
			webView_.loaded_ = true;
		}
		
		if(ScreenUtils.isForeground) {
			onFailLoadNative(id, url, error);
		}		
	}
	
	private void onBlockLoad(long id, String url) {
		if(ScreenUtils.isForeground) {
			onBlockLoadNative(id, url);
		}
	}
	
	private void onJavaScriptEvaluated(long id, int scriptEvaluateId, String result) {
		if(ScreenUtils.isForeground) {
			onJavaScriptEvaluatedNative(id, scriptEvaluateId, result);
		}		
	}
	
	/**
	 * Fire and forget. Activity.runOnUiThread runs the action inline when called on the UI thread
	 * and otherwise queues it in order. Exceptions thrown by the action are logged and swallowed,
	 * and nothing runs while activity_ is null.
	 */
	private void runOnUiThread(final Runnable action) {
		try {
			if(activity_ != null) {
				activity_.runOnUiThread(new Runnable() {
					public void run() {
						try {
							action.run();
						} catch (Exception e) {
							e.printStackTrace();
							PokerLog.e("WebViewControllerQML Log", "exeecuting runable in UI thread exception");						
						}
					}
				});
			}			
		} catch (Exception e) {
			e.printStackTrace();
			PokerLog.e("WebViewControllerQML Log", "runOnUiThread runable exception");
		}		
	}
	
	/**
	 * Blocks the caller for up to waitDelay milliseconds. If it times out, the caller goes on
	 * while the action may still run later. When called on the UI thread, the action runs inline,
	 * so the wait cannot deadlock.
	 */
	private void runOnUiThreadWithSync(final Runnable action,  long waitDelay) {
		
		if(activity_ != null) {
			FutureTask<Boolean> futureResult = null;
			try {
				futureResult = new FutureTask<Boolean>(new Callable<Boolean>() {
					public Boolean call() throws Exception {
						try {
							PokerLog.i("WebViewControllerQML Log", "runOnUiThread executing...");
							action.run();							
						} catch (Exception e) {
							e.printStackTrace();
							return false;
						}	
						return true;
					}
				});
				
				activity_.runOnUiThread(futureResult);
				PokerLog.i("WebViewControllerQML Log", "runOnUiThread before wait called");
				
				// get returns false when the action threw. A timeout or interrupt throws instead
				// and lands in the catch below.
				if (futureResult.get(waitDelay, TimeUnit.MILLISECONDS)) {
					PokerLog.i("WebViewControllerQML Log", "runOnUiThread success");									
				} else {
					PokerLog.e("WebViewControllerQML Log", "runOnUiThread error!");	
				}
			} catch (Exception e) {
				e.printStackTrace();
				PokerLog.e("WebViewControllerQML Log", "runOnUiThread exception");
			}
		} else {
			PokerLog.i("WebViewControllerQML Log", "runOnUiThread activity is null");
		}
	}
	
    
    /**
     * Stores the activity synchronously but builds the view in a UI-thread runnable. Later calls
     * from the same thread are queued behind it and so find webView_ set. id tags every callback
     * sent to native code.
     */
    public void create(Activity activity, final long id) {
		activity_ = activity;
        qtHelper_ = new QtHelper(activity_);
    	
    	PokerLog.i("WebViewControllerQML Log", "public void create");
                   	
    	runOnUiThread(new Runnable() {
    		public void run() {
    			
    			webView_ = new WebViewEx(activity_);
    			
    			webView_.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
    			    @Override
    			    public void onLayoutChange(View v, int left, int top, int right, int bottom,
    			                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
    			    	// Ignores the all-zero rectangle and zero widths. It rescales only once a
    			    	// page has finished or failed with zoom enabled, so resizes from
    			    	// setGeometry refit the content.
    			    	if ( !(left == 0 && top == 0 && right == 0 && bottom == 0) ) {
    			    		if ( webView_ != null ) {
    			    			if ( (right - left) > 0 ) {
    			    				if (webView_.useZoom_ && webView_.loaded_) {
    			    					makeScale();
    			    				}
    			    			}
    			    		}
    			    	}
    			    }
    			});
    			
    			// Linking the controller turns on WebViewEx's shouldStartLoad gate; before this,
    			// its loadUrl and postUrl let every URL through.
    			webView_.controller_ = WebViewControllerQML.this;
    			CookieManager.getInstance().setAcceptCookie(true);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                	CookieManager.getInstance().setAcceptThirdPartyCookies(webView_, true);	
	            }
    			
    			// Must be set before the clients are attached, because each callback reads the id
    			// to report to native code.
    			webView_.setSelfId(id);   
                WebSettings webSettings = webView_.getSettings();                

                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);	
                webSettings.setDomStorageEnabled(true);	

				webSettings.setPluginState(WebSettings.PluginState.ON);				
                webSettings.setUseWideViewPort(true);
                webSettings.setSupportMultipleWindows(true);
                
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                	webSettings.setMediaPlaybackRequiresUserGesture(false);
                }
                
                webView_.setVerticalScrollBarEnabled(false);
                webView_.setHorizontalScrollBarEnabled(false);                                
                
                // API 19 and later draw on a hardware layer; older versions fall back to a
                // software layer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                	webView_.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	            } else {
	            	webView_.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	            }
                
                // Remote inspection of page contents is switched on only when the app is built
                // debuggable. Failures here are printed and do not stop setup.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                	try {
		            	PackageManager pm = activity_.getPackageManager();
		                ApplicationInfo ai = pm.getApplicationInfo(activity_.getPackageName(), 0);
	
		                int flags = ai.flags;
		                boolean debuggable = (0 != (flags & ApplicationInfo.FLAG_DEBUGGABLE));
		
		                if (debuggable) {
		                	WebView.setWebContentsDebuggingEnabled(true);
		                    System.out.println("Web contents debugging is now enabled!");
		                }
	                } catch (Exception e) {
						e.printStackTrace();
					}
	            }
    			
    			webView_.setWebChromeClient(new WebChromeClient() {
    				
    				// Called for pages that open new windows, which the settings above allow. A
    				// throwaway child WebView is attached and handed back through the transport
    				// message, so its first navigation can be intercepted.
    				@Override
                    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, 
                    		Message resultMsg) {
    					// Captured so that the child's navigation is decided and reported under
    					// the parent's native id.
    					long parentId = webView_.getSelfId();
    					
						WebView newWebView = new WebView(activity_);
						PokerLog.i("setWebChromeClient", "setWebChromeClient new WebView");
						view.addView(newWebView);
						// The transport must receive the child view before sendToTarget; only then
						// does WebView route the new window's load into it.
						WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
						transport.setWebView(newWebView);
						resultMsg.sendToTarget();
									
						// popup links open in the external browser, the popup view is then removed
						newWebView.setWebViewClient(new WebViewClient() {
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								PokerLog.i("WebViewControllerQML", "WebViewClient.shouldOverrideUrlLoading: url: " + url);
								try{									
									// URLs starting with htcmd: never reach the browser and, like
									// URLs native code refuses, are reported as blocked. In every
									// case the child view is removed afterwards.
									if (!( url.startsWith("htcmd:")) 
											&& WebViewControllerQML.this.shouldStartLoad(parentId, url)){
										
										Intent browserIntent = new Intent(Intent.ACTION_VIEW);
										browserIntent.setData(Uri.parse(url));
										activity_.startActivity(browserIntent);
									}
									else {
										WebViewControllerQML.this.onBlockLoad(parentId, url);
									}				
								}catch(Exception e){
									PokerLog.w("WebViewControllerQML", "WebViewClient.shouldOverrideUrlLoading: exception: " + e.getMessage());
								}

								((ViewGroup)view.getParent()).removeView(view);
								return true;
							}   
						});

						return true;
    				}
				});
    			
    			// Main navigation client. Each of its callbacks reports under the view's own id.
    			webView_.setWebViewClient(new WebViewClient() {
                	
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                    	// Returning true cancels the in-view navigation, and false lets WebView
                    	// load it. Native code's veto is checked before the mailto: and tel:
                    	// handoff. An exception, for instance from starting an intent, falls
                    	// through to false.
                    	PokerLog.i(getClass().getName(), "shouldOverrideUrlLoading " + url);
                    	try{
    		                WebViewEx webView = (WebViewEx) view;
    		                if (webView == null) {
    		                	return true;
    		                }
    		                
    		                if (!WebViewControllerQML.this.shouldStartLoad(webView.getSelfId(), url)) {
    		                	PokerLog.i(getClass().getName(), "shouldOverrideUrlLoading true " + url);
    		                    WebViewControllerQML.this.onBlockLoad(webView.getSelfId(), url);
    		                    return true;
    		                }
    		                
    		                if (url.startsWith("mailto:")) {
    		                    activity_.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
    		                    return true;
    		                }

    		                if (url.startsWith("tel:")) {
    		                	activity_.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
    		                	return true;
    		                }
                    	}catch(Exception e){
                    		PokerLog.w("WebViewControllerQML", "WebViewClient.shouldOverrideUrlLoading: exception: " + e.getMessage());
                    	}
	                	PokerLog.i(getClass().getName(), "shouldOverrideUrlLoading false " + url);
	                    return false;
                    }	                                
                    
                    // Skipped entirely while the view ignores its delegate. A vetoed page is
                    // stopped and reported as blocked instead of started.
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon)
                    {
                    	super.onPageStarted(view, url, favicon);
                    	PokerLog.i(getClass().getName(), "onPageStarted url " + url);
                    	WebViewEx webView = (WebViewEx) view;
		                if (webView.shouldIgnoreDelegate()) {
		                    return;
		                }

		                // This is required for local html source strings
		                if (!url.startsWith("data:text/html") && !WebViewControllerQML.this.shouldStartLoad(webView.getSelfId(), url)) {
		                    webView.stopLoading();
		                    WebViewControllerQML.this.onBlockLoad(webView.getSelfId(), url);
		                } else {
		                    WebViewControllerQML.this.onStartLoad(webView.getSelfId(), url);
		                }
                    }
                    
                    // Reports only: a resource that native code refuses, other than inline HTML,
                    // goes to onBlockLoad and super is skipped. This callback has no return value,
                    // so it cannot cancel the request.
                    @Override
                    public void onLoadResource(WebView view, String url)
                    {                    	
                    	WebViewEx webView = (WebViewEx) view;
                    	PokerLog.i(getClass().getName(), "onLoadResource " + url);                    			
                    	if (!webView.shouldIgnoreDelegate() 
                    			&& !WebViewControllerQML.this.shouldStartLoad(webView.getSelfId(), url)) {    		
                    		
                    		// This is required for local html source strings
		                	if(!url.startsWith("data:text/html")) {
		                		
	                			PokerLog.i(getClass().getName(), "onLoadResource onBlockLoad " + url);
		                        WebViewControllerQML.this.onBlockLoad(webView.getSelfId(), url);
		                	} else {
	                			PokerLog.i(getClass().getName(), "super.onLoadResource " + url);
		                		super.onLoadResource(view, url);
		                	} 
	                    } else {
                    		PokerLog.i(getClass().getName(), "super.onLoadResource " + url);
	                		super.onLoadResource(view, url);
	                	}
	                }
                    
                    // Leads to onFinishLoad, which marks the view loaded and, in the foreground,
                    // rescales.
                    @Override
                    public void onPageFinished(WebView view, String url)
                    {                    
                    	super.onPageFinished(view, url);
                    	PokerLog.i(getClass().getName(), "onPageFinished " + url);
                    	WebViewEx webView = (WebViewEx) view;
		                if (webView.shouldIgnoreDelegate()) {
		                    return;
		                }
                        WebViewControllerQML.this.onFinishLoad(webView.getSelfId(), url);
                    }
                    
                    // This int-code overload reports the failing URL and its description to native
                    // code through onFailLoad.
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                    {    
                    	super.onReceivedError(view, errorCode, description, failingUrl);
                    	PokerLog.e(getClass().getName(), "onReceivedError failingUrl " + failingUrl + 
                    								" description " + description);
                    	WebViewEx webView = (WebViewEx) view;
		                if (webView.shouldIgnoreDelegate()) {
		                    return;
		                }
                        WebViewControllerQML.this.onFailLoad(webView.getSelfId(), failingUrl, description);
                    }
                    
                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
                    {
                    	WebViewEx webView = (WebViewEx) view;
                    	
        	            int flags = activity_.getApplicationInfo().flags;
        	            boolean isDebugMode = ( flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ;                    	
                    	
		                if (isDebugMode 
		                	&& !webView.shouldIgnoreDelegate() 
		                	&& !WebViewControllerQML.this.shouldVerifySslCertificate(webView.getSelfId(), error.getUrl())) {
		                    handler.proceed();
		                } else {
		                    super.onReceivedSslError(view, handler, error);
		                }
                    }
                });

                if (webView_ != null) {
	    			webView_.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	    			webSettings.setLightTouchEnabled(true);
	    			
	    			webView_.setFocusableInTouchMode(true);
	    			webView_.requestFocus(View.FOCUS_DOWN);
	                
	    			// Requests focus on press and release so keyboard input reaches the page, and
	    			// returns false so WebView still handles the touch. setUseZoom later replaces
	    			// this listener.
	    			webView_.setOnTouchListener(new View.OnTouchListener() {
	    				public boolean onTouch(View v, MotionEvent event) {
	    					switch (event.getAction()) {
	    					case MotionEvent.ACTION_DOWN:
	    					case MotionEvent.ACTION_UP:
	    						if (!v.hasFocus()) {
	    						    v.requestFocus();
	    						}
	    						break;
	    					}
	    					return false;
	    				}
	    			});
	    			
	    			// Starts hidden at 1x1 at the origin until the host calls setGeometry and
	    			// setVisibility. Being on the UI thread, setGeometry runs inline here.
	    			webView_.setVisibility(View.INVISIBLE);
	        		setGeometry(0,0,1,1);
	        		
	        		synchronized(this) {
	        			visibility_ = false;
	        		}
	    			webView_.setBackgroundColor(Color.TRANSPARENT);     			                                


	                // NativeButtonController is told once the view is attached to the native
	                // layout.
	                ViewGroup parentView = qtHelper_.getNativeLayout();			
	                parentView.addView(webView_, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	                NativeButtonController.onWebViewAppeared();
                }		
			}
    	});
	}

	
	/**
	 * Order matters: stop loading, unregister from keyboard resizing, detach, destroy, then clear
	 * the fields so later callbacks and calls see null. activity_ stays set.
	 */
	public void destroy() {
		runOnUiThread(new Runnable() {
		    public void run() {
		    	if (webView_ != null) {
		    		webView_.stopLoading();

		    		//remove WebView from resize entries
		    		KeyboardHandler.removeWebViewToResize(webView_);
		    		qtHelper_.getNativeLayout().removeView(webView_);	
		    		webView_.destroy();
		    		webView_ = null;
		    		qtHelper_ = null;
		    	}
		    }
		});
	}
	
	/**
	 * Maps directly onto WebView's overview mode, which fits wide pages to the view width.
	 */
	public void setScaleToFit(final boolean b)
	{
		PokerLog.i("WebViewControllerQML Log", "public void setScaleToFit (" + b + " )");
	
		runOnUiThread(new Runnable() {
		    public void run() {
		    	if (webView_ != null) {
		    		webView_.getSettings().setLoadWithOverviewMode(b);
		    	}			    	
		    }
		});
	}
	
	public void makeZoom()
	{
		PokerLog.i("WebViewControllerQML Log", "public void makeZoom ()");
		
		this.makeScale();
	}
	
	/**
	 * Sets the zoom flag used by makeScale and the layout listener, and mirrors it into overview
	 * mode. It replaces create's focus-on-touch listener with one that consumes ACTION_MOVE while
	 * zoom is on. With false it consumes nothing, but focus-on-touch is no longer installed.
	 */
	public void setUseZoom(final boolean bUseZoom)
	{
		PokerLog.i("WebViewControllerQML Log", "public void setUseZoom (" + bUseZoom + " )");
		
		runOnUiThread(new Runnable() {
			
		    public void run() {
		    	
		    	if (webView_ != null) {
		    		webView_.useZoom_ = bUseZoom;
		    		webView_.getSettings().setLoadWithOverviewMode(bUseZoom);

			    	webView_.setOnTouchListener(new View.OnTouchListener() {
						
						@Override
						public boolean onTouch(View view, MotionEvent event) {
				
							if (event.getAction() == MotionEvent.ACTION_MOVE && bUseZoom) {
								return true;
							}
							
							return false;
						}
					});
		    	}
		    }
		});
	}
	
	/**
	 * Runs asynchronously, so getGeometry can return old values until the runnable has run. It
	 * also stores y and height as view tags under integer resources looked up by name. If a name
	 * is missing, getIdentifier gives 0 and setTag throws, which runOnUiThread logs after the
	 * layout params are applied.
	 */
	public void setGeometry(final int x, final int y, final int width, final int height)
	{
		PokerLog.i("WebViewControllerQML Log", "public void setGeometry (" + x + " " + y + " " + width + " " + height + " )");		
		
		runOnUiThread(new Runnable() {
		    public void run() {
		    	if (webView_ != null) {
		    		
		    		synchronized(WebViewControllerQML.this) {
		    			webViewLayoutParams_ = new AbsoluteLayout.LayoutParams(width, height, x, y);                		
		    			qtHelper_.setLayoutParams(webView_, webViewLayoutParams_);
		    		}
		    		
	                int VIEW_LAYOUT_Y_KEY = activity_.getResources().getIdentifier("web_view_y_pos_key", "integer", activity_.getPackageName());
	        		webView_.setTag(VIEW_LAYOUT_Y_KEY, Integer.valueOf(y));

	        		int WEB_VIEW_HEIGHT_KEY = activity_.getResources().getIdentifier("web_view_height_key", "integer", activity_.getPackageName());
	        		webView_.setTag(WEB_VIEW_HEIGHT_KEY, Integer.valueOf(height));
		    	}
		    }
		});
	}
	
	/**
	 * Returns a new array of x, y, width and height. It is all zeros before any geometry is set,
	 * and {0, 0, 1, 1} right after create.
	 */
	public synchronized int[] getGeometry()
	{	
		int[] ret= {0,0,0,0};
		if (webViewLayoutParams_ != null)
		{
	        ret[0] = webViewLayoutParams_.x;
	        ret[1] = webViewLayoutParams_.y;
	        ret[2] = webViewLayoutParams_.width;
	        ret[3] = webViewLayoutParams_.height;
		}
		return ret;
	}
	
	/**
	 * Passes the current view, null if not created, to KeyboardHandler's resize list or removes it
	 * from that list.
	 */
	public void SetResizeOnKeyboard(final boolean resize)
	{
		runOnUiThread(new Runnable() {
            public void run() {
            	PokerLog.i("WebViewControllerQML Log", "SetResizeOnKeyboard " + resize + " for  webview " + String.valueOf(webView_));
            	if (resize) {
            		KeyboardHandler.addWebViewToResize(webView_);
            	}
            	else {
            		KeyboardHandler.removeWebViewToResize(webView_);
            	}
			}
		});
	}
	
	/**
	 * Shows or hides the view. On showing, it first runs the reload left pending by a capture and
	 * rescales the page, then updates the cached flag and relays out the parent layout.
	 */
	public void setVisibility(final boolean isVisible)
	{		
		runOnUiThread(new Runnable() {
			public void run() {
				if ( webView_ != null ) {
					
					if (needReload_ && isVisible) {
						needReload_ = false;
						webView_.reload();
					}
					
					webView_.requestFocus();
					webView_.invalidate();					
					webView_.requestLayout();

					if (isVisible) {
						makeScale();
					}
					
					PokerLog.e("WebViewControllerQML Log", "setVisibility " + isVisible);
					webView_.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	        		synchronized(WebViewControllerQML.this) {
	        			visibility_ = isVisible;
	        		}					
					qtHelper_.getNativeLayout().requestLayout();
				}
			}
		});
	}

	/**
	 * Reflects the last applied setVisibility, so it can lag behind a call still queued for the UI
	 * thread.
	 */
	public synchronized boolean isVisible()
	{
		return visibility_;
	}
		
	/**
	 * objectName must be a class with a public Context constructor and a public no-argument
	 * getNamespace returning String. The instance is exposed to page scripts under that namespace,
	 * from the next page load on. Any failure is logged and nothing is added.
	 */
	public void addJavascriptInterface(final String objectName)
	{
		runOnUiThread(new Runnable() {
		    public void run() {
		    	try {
		    		Class<?> cls = Class.forName(objectName);
		    		Constructor<?> con = cls.getConstructor(new Class[] { Context.class });
		    		Object jsInterface = con.newInstance(activity_);
		    		Method m = cls.getMethod("getNamespace", new Class[] {} );
		    		String ns = (String) m.invoke(jsInterface, new Object[]{});
		    		webView_.addJavascriptInterface(jsInterface, ns);
		    		PokerLog.i("addJavascriptInterface", "addJavascriptInterface: " + objectName + " namespace: " + ns);
                } catch (Exception e) {
                	PokerLog.i("addJavascriptInterface", "addJavascriptInterface: exception: " + e.getMessage());
                	e.printStackTrace();
                }
		    }
		});
	}
	
	public void enableTransparentMode(final boolean isEnabled)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				
				if (webView_ != null) {
					if (isEnabled) {
						webView_.setBackgroundColor(Color.TRANSPARENT);
					}
					else {
						webView_.setBackgroundColor(Color.WHITE);
					}
				}
			}
		});
	}
	
	/**
	 * Goes through WebViewEx.loadData, which has no shouldStartLoad gate. It also leaves url_ as
	 * it was, so makeScale still judges by the previous URL.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void loadData(final String htmlString)
	{
		PokerLog.i("WebViewControllerQML Log", "start loadData " + htmlString);
		
		runOnUiThread(new Runnable() {
		    public void run() {
		    	PokerLog.i("WebViewControllerQML Log", "runOnUiThread loadData " + htmlString);
		    	if (webView_ != null) {
		    		// Sent as base64, so characters such as '#' or '%' in the HTML stay as they are.
		    		webView_.loadData(Base64.encodeToString(htmlString.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
		    	}
		    }
		});			
	}
		

	/**
	 * A non-empty postData is sent as a POST in the platform default charset, and an empty one
	 * gives a GET. Both go through WebViewEx's overrides, which ask native code first. Resetting
	 * the ignore flag lets this load's callbacks reach native code again.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void loadUrl(final String urlString, final String postData)
	{		
		runOnUiThread(new Runnable() {
		    public void run() {
		    	if (webView_ != null) {
		    		
		    		webView_.setShouldIgnoreDelegate(false);
		    		
		    		// A new bridge is added under the name AndroidBridge on every loadUrl call,
		    		// replacing the previous one; page scripts call it to return script results
		    		// and to post messages. A message sent during or after destroy still carries the
		    		// id of the view it was added to.
		    		final WebViewEx webView = webView_;
		    		class BridgeJavascriptInterface {
		    			
		    			/**
		    			 * WebView calls this on its own bridge thread. It pairs the value with the
		    			 * id saved by evaluateJavaScript, then clears the id to -1. If a second
		    			 * evaluation starts before the reply, the reply carries the later id.
		    			 */
		    			@JavascriptInterface
		    			public void receiveValueFromJs(String value) {
		    				if (webView_ != null) {
			    				WebViewControllerQML.this
			    					.onJavaScriptEvaluated(webView_.getSelfId(), webView_.getPendingScriptEvaluateId(), value);

			    				webView_.setPendingScriptEvaluateId(-1);
		    				}
		    			}
		    			
		    			@JavascriptInterface
			    		public void sendMessage(String postMessage){
			    				PokerLog.d("WebViewControllerQML Log", "BridgeJavascriptInterface sendPostMessage: " + postMessage);
			    				WebViewControllerQML.this.onPostMessageReceived(webView.getSelfId(), postMessage);			
			    		}
		    		};

	                webView_.addJavascriptInterface(new BridgeJavascriptInterface(), "AndroidBridge");	                	                

                    // Saved before loading so that makeScale, run from onFinishLoad, judges the
                    // new URL.
                    url_ = urlString;

                    // Image URLs get their zoom reset and overview mode turned on, so the picture
                    // fits instead of being script-scaled.
                    if (url_.endsWith(".png") || url_.endsWith(".jpg")) {
                    	resetScale();
                    	webView_.getSettings().setLoadWithOverviewMode(true);
	                }
		    		
			    	if (!postData.isEmpty()) {	
			    		webView_.postUrl(urlString, postData.getBytes());
					} else {
						webView_.loadUrl(urlString);
					}		    		    		
		    	}				
			}
		});			
	}
	
	public void stopLoading()
	{		
		runOnUiThread(new Runnable() {
			public void run() {
				if (webView_ != null) {
					webView_.stopLoading();
				}
			}
		});
	}
	
	/**
	 * API 22 and later clear cookies through CookieManager and flush them. Older versions wrap the
	 * removal in a CookieSyncManager start, stop and sync.
	 */
	@SuppressWarnings("deprecation")
	public void clearCookies()
	{		
		runOnUiThread(new Runnable() {
		    public void run() {		    	
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
					
					PokerLog.i("WebViewControllerQML Log", "Using clearCookies code for API >="
							+ String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1)); 
				    CookieManager.getInstance().removeAllCookies(null);
				    CookieManager.getInstance().flush();
				} else {					
					PokerLog.i("WebViewControllerQML Log", "Using clearCookies code for API <"
							+ String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1)); 
					CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(activity_);
			        cookieSyncMngr.startSync();
			        CookieManager cookieManager = CookieManager.getInstance();
			        cookieManager.removeAllCookie();
			        cookieManager.removeSessionCookie();
			        cookieSyncMngr.stopSync();
			        cookieSyncMngr.sync();
				}
		    }
		});
	}

	/**
	 * Clears the ignore flag first so that the reload's callbacks reach native code.
	 */
	public void reload()
	{
		runOnUiThread(new Runnable() {
			public void run() {
		    	if (webView_ != null) {
		    		webView_.setShouldIgnoreDelegate(false);
		    		webView_.reload();
		    	}
			}
		});
	}

	/**
	 * Runs the script as a javascript: URL, which WebViewEx always lets through. WebView returns
	 * no value this way, so the script itself must call AndroidBridge.receiveValueFromJs to report
	 * under this id.
	 */
	public void evaluateJavaScript(final String script, final int scriptEvaluateId)
	{		
		runOnUiThread(new Runnable() {
			public void run(){

				if (webView_ != null) {
					String fullUrlString = "javascript:" + script;
					webView_.setPendingScriptEvaluateId(scriptEvaluateId);
					webView_.loadUrl(fullUrlString);
				}
			}
		});
	}
	
	/**
	 * Blocks the caller for up to 1000 ms. It returns the 1x1 placeholder early, the captured
	 * bitmap on success, and null on timeout, an exception, or a zero size after layout.
	 */
	public Bitmap getDrawingCache()
	{
		final Bitmap[] result = new Bitmap[1];
		
		synchronized(this) {
			// A zero or negative size from setGeometry gives a 1x1 placeholder bitmap instead of a
			// capture, because Bitmap.createBitmap rejects non-positive dimensions; so does a view
			// that is not built yet or already destroyed.
			if ((webView_ == null) || (webViewLayoutParams_ == null) || (webViewLayoutParams_.width <= 0) || (webViewLayoutParams_.height <= 0))
			{
				return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			}
		}
				
		runOnUiThreadWithSync(new Runnable() {
	    	public void run() {
	    		try {
	    			if (webView_ != null) {
	        			boolean madeVisible = false;

	        			// temporarily show a hidden view so that it can be drawn
	        			if (webView_.getVisibility() != View.VISIBLE) {
	        				// Makes the next setVisibility(true) reload the page once.
	        				needReload_ = true;
	        	
	        				webView_.setVisibility(View.VISIBLE);
	        			    synchronized(WebViewControllerQML.this) {
	        			        visibility_ = true;
	        			        madeVisible = true;	
	        			    }
	        			}

	    	    		// Measuring at the exact current size and laying out at the same bounds
	    	    		// forces a layout pass, so the draw reflects current content.
	    	    		final int widthMS = View.MeasureSpec.makeMeasureSpec(webView_.getWidth(), View.MeasureSpec.EXACTLY);
	    	    		final int heightMS = View.MeasureSpec.makeMeasureSpec(webView_.getHeight(), View.MeasureSpec.EXACTLY);

	    	    		webView_.measure(widthMS, heightMS);
	    	    		webView_.layout(webView_.getLeft(), webView_.getTop(), webView_.getRight(), webView_.getBottom());	    				

	    	    		final int w = webView_.getWidth();
	    	    		final int h = webView_.getHeight();

	    	    		if (w > 0 && h > 0) {
	    	    			Bitmap bitmap = Bitmap.createBitmap(webView_.getWidth(), webView_.getHeight(), Bitmap.Config.ARGB_8888);
	    	    			Canvas c = new Canvas(bitmap);
	    	    			// Shifting by the negative scroll offset draws the visible part of the
	    	    			// page at the bitmap's origin.
	    	    			c.translate(-webView_.getScrollX(), -webView_.getScrollY());
	    	    			webView_.draw(c);

	    	    			result[0] = bitmap;    				
	    	    			PokerLog.i("WebViewControllerQML Log", "screenshot got");    	        				
	    	    		}

	        			// Hides the view again only if this capture was the one that showed it.
	        			if (madeVisible) {
	        				webView_.setVisibility(View.INVISIBLE);
	        			    synchronized(WebViewControllerQML.this) {
	        			        visibility_ = false;
	        			    }
	        			}
	    	    	}	
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    }, 1000);
		PokerLog.i("WebViewControllerQML Log", "screennshot return " + result[0]);
		return result[0];
	}
	
	/**
	 * Implemented in native code through JNI. Each is called only through the foreground-checking
	 * wrappers above.
	 */
	native private boolean shouldStartLoadNative(long id, String url);
	native private boolean shouldVerifySslCertificateNative(long id, String url);
	native private void onPostMessageReceivedNative(long id, String message);
	native private void onStartLoadNative(long id, String url);
	native private void onFinishLoadNative(long id, String url);
	native private void onFailLoadNative(long id, String url, String error);
	native private void onBlockLoadNative(long id, String url);
	native private void onJavaScriptEvaluatedNative(long id, int scriptEvaluateId, String data); 

	
	/**
	 * Carries the native id, the ignore-delegate flag, the pending script id and the zoom and
	 * loaded flags. Its loadUrl and postUrl overrides ask the controller before loading.
	 */
	private static class WebViewEx extends WebView
    {
        private long id_ = 0;
        private boolean shouldIgnoreDelegate_ = false;
        /**
         * -1 means no evaluation is waiting for a reply.
         */
        private int pendingScriptEvaluateId_ = -1;
        private WebViewControllerQML controller_ = null;

        public boolean useZoom_ = false;
        /**
         * Cleared when a load starts while the view has focus, and set by onFinishLoad and
         * onFailLoad.
         */
        public boolean loaded_ = false;
        
        public WebViewEx(Context context)
        {
            super(context);
        }

        public void setSelfId(long id)
        {
        	id_ = id;
        }

        public long getSelfId()
        {
            return id_;
        }
        
        /**
         * A load passes with no controller, when native code allows it, or for javascript: URLs.
         * Native code is still asked about javascript: URLs, because that check comes first.
         */
        @Override
		public void loadUrl(String url) {
    		
    		if (controller_ == null || controller_.shouldStartLoad(getSelfId(), url) 
    				|| url.startsWith("javascript:")) {
    			
    			PokerLog.w(getClass().getName(), "loadUrl url " + url + "controller_ = " + controller_);    			
    		} else {
    			PokerLog.w(getClass().getName(), "loadUrl url skipped " + url);
    			return;
    		}
			
			// loaded_ is reset only when the view has focus; an unfocused load keeps the previous
			// value.
			if (isFocused()) {
				loaded_ = false;
				
				super.loadUrl(url);
				requestFocus();        				
			} else {
				super.loadUrl(url);
			}
			
			// Cookie acceptance is re-enabled after every load that passes the gate.
			CookieManager.getInstance().setAcceptCookie(true);
        }

        @Override
        public void loadData (String data, String mimeType, String encoding) {
        	
        	PokerLog.i("WebViewControllerQML Log", "webview loadData " + data);
			if (isFocused()) {
				loaded_ = false;
				super.loadData(data, mimeType, encoding);
				requestFocus();
			} else {
				super.loadData(data, mimeType, encoding);
			}
        }
        
        /**
         * Same gate as loadUrl, but without the javascript: exception.
         */
        @Override
		public void postUrl (String url, byte[] postData) {
        	if (controller_ == null || controller_.shouldStartLoad(getSelfId(), url)) {
    			
    			PokerLog.i(getClass().getName(), "postUrl url " + url + "controller_ = " + controller_);    			
    		} else {
    			PokerLog.w(getClass().getName(), "postUrl url skipped " + url);
    			return;
    		}
        	
        	if (isFocused()) {
				loaded_ = false;
				super.postUrl(url, postData);
				requestFocus();
			} else {
				super.postUrl(url, postData);
			}
        }

        /**
         * While true, the page start, finish and error callbacks skip native code, and SSL errors
         * use the default handling. loadUrl and reload set it back to false.
         */
        public void setShouldIgnoreDelegate(boolean shouldIgnoreDelegate)
        {
            shouldIgnoreDelegate_ = shouldIgnoreDelegate;
        }

        public boolean shouldIgnoreDelegate()
        {
            return shouldIgnoreDelegate_;
        }

        public void setPendingScriptEvaluateId(int pendingScriptEvaluateId)
        {
            pendingScriptEvaluateId_ = pendingScriptEvaluateId;
        }

        public int getPendingScriptEvaluateId()
        {
            return pendingScriptEvaluateId_;
        }                
    }
}
