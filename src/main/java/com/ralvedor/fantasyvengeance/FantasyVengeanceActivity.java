/*
 * Wraps the game's web client in a full-screen WebView and links it to native Android features.
 * onCreate starts Google Play billing through IabHelper, installs a WebViewClient that keeps
 * game-domain pages in the view and hands other links to external apps, builds the layout with a
 * loading spinner, and exposes FantasyVengeanceJSInterface to page scripts as "FantasyVengeance".
 * Page scripts call that interface to store credentials, buy and consume diamond packs, register
 * for push messages, raise notifications and draw timer overlays, which are added by loading
 * javascript: URLs back into the same WebView. The static gameURL and sessionCookie are refreshed
 * as pages finish loading, and doPost reads them to send form posts that share the WebView
 * session.
 */
package com.ralvedor.fantasyvengeance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.ralvedor.fantasyvengeance.amazon.FantasyVengeanceAmazonPurchaseObserver;
import com.ralvedor.fantasyvengeance.inapputil.IabHelper;
import com.ralvedor.fantasyvengeance.inapputil.IabResult;
import com.ralvedor.fantasyvengeance.inapputil.Inventory;
import com.ralvedor.fantasyvengeance.inapputil.Purchase;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.acra.ACRA;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * The WebView, media player, billing helper and JavaScript bridge are all created in onCreate, so
 * every other callback depends on onCreate having run first.
 */
public class FantasyVengeanceActivity extends Activity {

    /**
     * Request code handed to launchPurchaseFlow, so the purchase result that arrives in
     * onActivityResult can be passed to mHelper.
     */
    private static final int IAB_REQUEST = 264;
    protected WebView webview;
    /**
     * Notification ids. NEW_MESSAGE is posted by newMessageAlert, onResume cancels ATTACK_END, and
     * jsQuit cancels all four before quitting.
     */
    protected static final int NEW_MESSAGE = 1;
    protected static int UNDER_ATTACK = 2;
    protected static int ATTACK_END = 3;
    protected static int UNKNOWN = 4;
    private Context context;
    protected String storedUrl;
    /**
     * Host of the game server. It starts at the default host, onPageFinished replaces it once with
     * the host of the first page that loads, and changeServer sets it to "<name>.game.example".
     * The registration post, doPost's cookie domain and the construction timer script all read it.
     */
    public static String gameURL = "main.game.example";
    /**
     * wallAppPopup and adsTime hold the back-key state: whether the ad page is showing and when it
     * was opened, in milliseconds.
     */
    private boolean wallAppPopup = false;
    private FantasyVengeanceMediaPlayer fvmp;
    private FantasyVengeanceJSInterface fvjsi;
    private NotificationManager notificationManager;
    private IabHelper mHelper;
    private long adsTime;
    private View loadingIcon;
    private CookieManager cookieManager;
    /**
     * Cookie header string copied from CookieManager after each page finishes loading. doPost
     * splits it into cookies so native posts share the WebView login. It stays empty until the
     * first page finishes.
     */
    protected static String sessionCookie = "";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Billing setup runs asynchronously. A failed setup is only printed, and nothing else in
        // this class checks the result before querying or buying.
        String base64EncodedPublicKey = Config.getPublicKey();
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(false, "INAPPBILLING");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                     System.err.println("Problem setting up in-app billing: " + result);
                    return;
                }
            }
        });

        webview = new WebView(this);
        // Sends every link to one of three places: the WebView's default handling, an external
        // app, or the default WebViewClient behaviour for game pages.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load these URLs itself.
                if (url.equals("about:blank") || url.startsWith("tel:") || url.startsWith("geo:")) {
                    return false;
                }
                if (!url.contains(".game.example")) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url)));
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // loadingIcon is inflated further down in onCreate but before the first loadUrl,
                // so it is set by the time this callback first runs.
                loadingIcon.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            public void onPageFinished(WebView view, String url) {
                loadingIcon.setVisibility(View.INVISIBLE);
                if ("main.game.example".equals(gameURL)) {
                    try {
                        URL u = new URL(url);
                        gameURL = u.getHost();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }
                // cookieManager is assigned before the first loadUrl in onCreate. The cookie
                // string is read again on every finished page, so doPost always uses the most
                // recent session.
                sessionCookie = cookieManager.getCookie(gameURL);
                super.onPageFinished(view, url);
            }
            
            @Override
            public void onReceivedError(WebView view, int errCode, String reason, String failedUrl) {
            	// Show the "no network access" page for every error except a failed connect
            	if (errCode != WebViewClient.ERROR_CONNECT) {
            		// The error page is a local asset, so it loads even without a connection. It
            		// replaces whatever page was showing.
            		webview.loadUrl("file:///android_asset/www/nonetwork.htm");
            	}
            }
        });
        
        // The application context is used for inflating views, system services and preferences.
        // Dialogs use the activity instead (see fva).
        context = this.getApplicationContext();

        loadingIcon = View.inflate(context, R.layout.loading_icon, null);
        View artByMax = View.inflate(context, R.layout.art_by_max, null);

        Display display = this.getWindowManager().getDefaultDisplay(); 
        DisplayMetrics dm = new DisplayMetrics();
        // The full pixel width and height set the WebView size and the positions of both overlays.
        display.getMetrics(dm);
        setContentView(R.layout.blank);
        
        RelativeLayout view = new RelativeLayout(this);
        
        // The WebView fills the whole screen in pixels. The credit label and the spinner are added
        // after it, so they draw on top.
        view.addView(webview, dm.widthPixels, dm.heightPixels);
        RelativeLayout.LayoutParams params = 
            new RelativeLayout.LayoutParams(80, 10);
        // The 80x10 pixel credit sits at the bottom-right. On a 720x1280 screen its margins are
        // left 640 and top 1265, 5 pixels above the bottom edge.
        params.leftMargin = dm.widthPixels - 80;
        params.topMargin = dm.heightPixels - 15;
        view.addView(artByMax, params);
        
        // The spinner is 16 scaled-density units square, placed flush with the top-right corner.
        // With scaledDensity 2.0 it is 32 pixels, at left margin 688 on a 720-pixel-wide screen.
        int dim = (int) (16 * dm.scaledDensity);
        params = 
            new RelativeLayout.LayoutParams(dim, dim);
        params.leftMargin = dm.widthPixels - dim;
        params.topMargin = 0;
        view.addView(loadingIcon, params);
        
        setContentView(view);
        
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Hide status bar
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        fvmp = new FantasyVengeanceMediaPlayer(this);

        // Create javascript interface
        fvjsi = new FantasyVengeanceJSInterface();
        // Page scripts call the bridge as window.FantasyVengeance. The construction timer script
        // relies on this name for FantasyVengeance.loadUrl.
        webview.addJavascriptInterface(fvjsi, "FantasyVengeance");

        webview.setBackgroundColor(Color.BLACK); // Hardcoded background color
        
        // Every cookie is removed on each create, so each launch starts the WebView with no
        // session. sessionCookie is refilled when the first page finishes.
        CookieSyncManager.createInstance(this);
        cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        WebSettings webViewSettings = webview.getSettings();
        // The page size in scaled-density units, rounded up, goes into the user agent after the
        // app version. For a 720x1280 screen at scaledDensity 2.0 the suffix is "360x640", which
        // lets the server size its pages.
        int frameWidth = (int) Math.ceil(dm.widthPixels / dm.scaledDensity);
        int frameHeight = (int) Math.ceil(dm.heightPixels / dm.scaledDensity);
        webViewSettings.setUserAgentString(webViewSettings.getUserAgentString() + " - FantasyVengeance/" + getString(R.string.version) + " - " + frameWidth + "x" + frameHeight + "  ");
        webViewSettings.setJavaScriptEnabled(true);
        
        // The first load uses gameURL as it stands, normally the default host, and onPageFinished
        // then records the real host.
        webview.loadUrl("http://" + gameURL + "/fantasyvengeance");
    }

    /**
     * Purchases are checked with Security.verifyPurchase against their original JSON and signature
     * before being consumed. A null purchase (the SKU is not owned) or one that fails verification
     * is skipped and stays unconsumed, so a later checkPurchases finds it again. The "Diamonds
     * added." dialog appears only when consumption succeeds.
     */
    public void verifyAndConsume(Purchase purchase) {
        if (purchase != null) {
            String signedData = purchase.getOriginalJson();
            String signature = purchase.getSignature();
            if (Security.verifyPurchase(signedData, signature)) {
                mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                        if (result.isSuccess()) {
                            fvjsi.alert("Diamonds added.");
                        }
                    }
                });
            }
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // A new Amazon purchase observer that holds this activity is registered on every start.
        PurchasingManager.registerObserver(new FantasyVengeanceAmazonPurchaseObserver(this));
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }

    //override the onKeyDown to listen for the back keypress
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // The first back press saves the current URL, opens the ad wall and notes the
                // time. Further presses within 3000 ms do nothing. A press after that clears the
                // flag and shows the quit dialog. Example: ad opened at t=10000, a press at 12000
                // is ignored (2000 ms), a press at 13500 asks to quit.
                if (wallAppPopup && System.currentTimeMillis() - adsTime > 3000L) {
                    wallAppPopup = false;
                    fvjsi.wantToQuit();
                } else if (!wallAppPopup) {
                    adsTime = System.currentTimeMillis();
                    storedUrl = webview.getUrl();
                    webview.loadUrl("http://ad.leadboltads.net/show_app_wall?section_id=YOUR_SECTION_ID");
                    wallAppPopup = true;
                }
                
                // Back presses are always handled here, so the default back action never finishes
                // the activity.
                return true;
            case KeyEvent.KEYCODE_MENU:
                // The menu key toggles the media player's mute. The toast treats the returned
                // value as the new muted state.
                boolean muted = fvmp.toggleMute();
                Toast.makeText(getApplicationContext(), muted ? "Muted" : "Unmuted", Toast.LENGTH_SHORT).show();
                return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Gives code that holds the activity the same single-button dialog that page scripts use.
     */
    public void alert(String message) {
        fvjsi.alert(message);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Stops the music, then finishes and calls onDestroy directly. onDestroy ends with
     * System.exit(0), so the process ends here.
     */
    protected void quit() {
        fvmp.stop();
        finish();
        onDestroy();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // mHelper is cleared after dispose so a repeated call skips the dispose.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        // Ending the process also resets the static gameURL and sessionCookie to their defaults on
        // the next launch.
        System.exit(0);
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Returning to the app clears the attack-end notification. Music resumes here and pauses
        // in onPause.
        notificationManager.cancel(ATTACK_END);
        
        fvmp.restart();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        fvmp.pause();
    }
    
    /**
     * The "tmpl" pair is required: DoPostTask sends nothing and returns "" without it.
     */
    protected static void sendRegistrationId(String registrationId) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("tmpl", "register"));
        nameValuePairs.add(new BasicNameValuePair("rid", registrationId));
        FantasyVengeanceActivity.doPost("http://" + FantasyVengeanceActivity.gameURL + "/fantasyvengeance/", nameValuePairs);
    }
    
    /**
     * Starts a DoPostTask and blocks the calling thread in get() until the post completes. An
     * interrupt or task failure is printed, and the caller gets "".
     */
    public static String doPost(String url, List<NameValuePair> nameValuePairs) {
        String r = "";
        AsyncTask<Object, Void, String> at = new DoPostTask();
        at.execute(url, nameValuePairs);
        try {
            r = at.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return r;
    }
    
    /**
     * params[0] must be the URL String and params[1] the List<NameValuePair>, in the order doPost
     * passes them.
     */
    static class DoPostTask extends AsyncTask<Object, Void, String> {

        public String doInBackground(Object... params) {
            String u = (String) params[0];
            @SuppressWarnings("unchecked")
            List<NameValuePair> l = (List<NameValuePair>) params[1];

            return doPost(u, l);
        }
        
        protected String doPost(String url, List<NameValuePair> nameValuePairs) {
            HttpClient httpclient = new DefaultHttpClient();
            String tmpl = "";
            // The first "tmpl" value names the request and is added to the user agent. For
            // example, tmpl "register" gives "FantasyVengeance/0.0 PostRequest/register".
            for (NameValuePair nvp : nameValuePairs) {
                if ("tmpl".equals(nvp.getName())) {
                    tmpl = nvp.getValue();
                    break;
                }
            }
            if ("".equals(tmpl)) {
                return "";
            }
            httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "FantasyVengeance/0.0 PostRequest/" + tmpl);
            HttpPost httppost = new HttpPost(url);
            String responseBody = "";
            
            // Add your data
            try {
                // Every pair, tmpl included, goes into the form-encoded body.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                
                // Create a response handler
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                HttpContext httpContext = new BasicHttpContext();
                
                // Each post gets its own cookie store, filled from the WebView's sessionCookie so
                // the server sees the same session as the page.
                CookieStore cookieJar = new BasicCookieStore();
                String cookie = sessionCookie;
                // A null cookie is treated as no cookie, and a silent ACRA report records gameURL,
                // the post URL and every name/value pair so the request can be traced.
                if (cookie == null) {
                	cookie = "";
                	String nvps = "[";
                    for (NameValuePair nvp : nameValuePairs) {
                        nvps += nvp.getName() + ": " + nvp.getValue() + "; ";
                    }
                    nvps += "]";
                	ACRA.getErrorReporter().handleSilentException(new Exception("NULL COOKIE :( gameURL: " + gameURL + " POST url: " + url + " NVP: " + nvps));
                }
                if (!"".equals(cookie)) {
                    // The header is split on ";" and each piece on "=", and every cookie gets
                    // gameURL as its domain. For example, "a=1;b=2" gives cookies a=1 and b=2.
                    String[] cookies = cookie.split(";");
                    for (String c : cookies) {
                        String[] nvp = c.split("=");
                        BasicClientCookie bcc = new BasicClientCookie(nvp[0], nvp[1]);
                        bcc.setDomain(gameURL);
                        cookieJar.addCookie(bcc);
                    }
                }
                httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieJar);
                // Execute HTTP Post Request
                responseBody = httpclient.execute(httppost, responseHandler, httpContext);
            }
            catch (ClientProtocolException e) {
            }
            catch (IOException e) {
            }
            return responseBody;
        }
    }
    
    /**
     * Methods here are called by page scripts. fva holds the activity because dialogs need an
     * activity context, not the application context.
     */
    private class FantasyVengeanceJSInterface {
    	FantasyVengeanceActivity fva;
    	
        public FantasyVengeanceJSInterface() {
        	this.fva = FantasyVengeanceActivity.this;
        }
        
        public void checkPurchases() {
            // Looks up the six diamond packs as "<n>_diamonds", for example "250_diamonds". Each
            // owned purchase is verified and consumed, unowned ones come back null and are
            // skipped, and a failed query does nothing.
            mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result,
                        Inventory inventory) {
                    if (!result.isFailure()) {
                        final String[] skus = {"100", "250", "700", "1500", "3500", "7500"};
                        for (String sku : skus) { 
                            Purchase purchase = inventory.getPurchase(sku + "_diamonds");
                            verifyAndConsume(purchase);
                        }
                    }
                }
            });
        }
        
        /**
         * Stores the login under "u" and "p" in the private preferences file. commit writes before
         * returning, so getUsername and getPassword see the new values at once and return "" when
         * nothing is stored.
         */
        public void setCredentials(String user, String pass) {
            SharedPreferences sp = 
            getSharedPreferences("FantasyVengeanceSharedPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.putString("u", user);
            spe.putString("p", pass);
            spe.commit();
        };
        
        public String getUsername() {
            return getSharedPreferences("FantasyVengeanceSharedPreferences", Context.MODE_PRIVATE).getString("u", "");
        };
        
        public String getPassword() {
            return getSharedPreferences("FantasyVengeanceSharedPreferences", Context.MODE_PRIVATE).getString("p", "");
        }
        
        /**
         * s is a subdomain, for example "s2", which becomes "s2.game.example". The page reloads
         * only when the host changes. Once gameURL differs from the default, onPageFinished leaves
         * it alone. The load is posted to the UI thread because WebView calls must run there.
         */
        public void changeServer(final String s) {
            final String s1 =  s + ".game.example";
            if (!s1.equals(gameURL)) {
                gameURL = s1;
                runOnUiThread(new Runnable() {
                    public void run() {
                        webview.loadUrl("http://" + gameURL + "/fantasyvengeance");
                    }
                });
            }
        }
        
        /**
         * All four notification ids are cleared before the process ends, so none remains after
         * quitting.
         */
        private void jsQuit() {
            notificationManager.cancel(NEW_MESSAGE);
            notificationManager.cancel(UNDER_ATTACK);
            notificationManager.cancel(ATTACK_END);
            notificationManager.cancel(UNKNOWN);
            
            quit();
        }
        
        /**
         * "Yes" quits. "No" returns to the URL saved when the ad wall opened, or to the postlogin
         * page of the current server if none was saved.
         */
        public void wantToQuit() {

            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            jsQuit();
                            break;
        
                        case DialogInterface.BUTTON_NEGATIVE:
                            if (storedUrl == null) {
                                storedUrl = "http://" + gameURL + "/fantasyvengeance/postlogin";
                            }
                            webview.loadUrl(storedUrl);
                            break;
                    }
                }
            };
        
            AlertDialog.Builder builder = new AlertDialog.Builder(fva);
            builder.setMessage("Do you really want to quit?")
                .setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();
            
        }
        
        /**
         * Always true, so page scripts can detect that they are running inside this app.
         */
        public boolean isCapableOfAmazingStuff() {
            return true;
        }
        
        /**
         * When no registration id is saved, the app starts a C2DM REGISTER request that carries a
         * PendingIntent identifying the app and the sender id. Otherwise it sends the saved id to
         * the server again through the blocking sendRegistrationId.
         */
        public void gcmRegister() {
            SharedPreferences sp = context.getSharedPreferences("FantasyVengeanceSharedPreferences", Context.MODE_PRIVATE);
            String registrationId = sp.getString("registrationId", "");
            if ("".equals(registrationId)) {
                Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
                registrationIntent.putExtra("app", PendingIntent.getBroadcast(FantasyVengeanceActivity.this, 0, new Intent(), 0)); // boilerplate
                registrationIntent.putExtra("sender", "YOUR_GCM_SENDER_ID"); // sender = project id
                FantasyVengeanceActivity.this.startService(registrationIntent);
            } else {
                sendRegistrationId(registrationId);
            }
        }
        
        public void gcmUnregister() {
            // Asks the same C2DM service to drop this app's registration. The saved registrationId
            // preference is not touched here.
            Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
            unregIntent.putExtra("app", PendingIntent.getBroadcast(FantasyVengeanceActivity.this, 0, new Intent(), 0)); // boilerplate
            FantasyVengeanceActivity.this.startService(unregIntent);
        }
        
        public void wantToBuy(String sku) {
            // A new developer payload is made for each purchase flow. IAB_REQUEST routes the
            // result through onActivityResult to the listener, which verifies and consumes any
            // purchase that did not fail.
            String dp =  "" + Security.generateDeveloperPayload();
            mHelper.launchPurchaseFlow(FantasyVengeanceActivity.this, sku, IAB_REQUEST,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        if (!result.isFailure()) {
                            verifyAndConsume(purchase);
                        }
                    }
                }, 
            dp);
        }
        
        public void share(String subject, String message) {
            // Plain-text share: the chooser lists every app that accepts ACTION_SEND, and the
            // subject and message go in as extras.
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");

            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

            startActivity(Intent.createChooser(emailIntent, "Spread it!"));
        }
        
        /**
         * A random UUID is created on the first call and saved, so later calls return the same id
         * until the app's data is cleared.
         */
        public String getDevID() {
            SharedPreferences pref = context.getSharedPreferences(
                "FantasyVengeanceSharedPreferences", Context.MODE_PRIVATE 
            );
            String devId = pref.getString("devId", "");
            if ("".equals(devId)) {
                devId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("devId", devId);
                editor.commit();
            }
            return devId;
        }
        
        public String getReferrer() {
            // Returns "" when no referrer has been saved.
            return context.getSharedPreferences("FantasyVengeanceSharedPreferences", Context.MODE_PRIVATE).getString("referrer", "");
        }
        
        public void open(String s) {
            // Opens any URI in an external app, with no game-domain check.
            fva.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(s)));
        }
        
        /**
         * Called by the construction timer script at zero to load the village update page.
         */
        public void loadUrl(String url) {
            webview.loadUrl(url);
        }
        
        /**
         * One "Ok" button whose listener does nothing, so pressing it only dismisses the dialog.
         */
        public void alert(String s) {
            
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            };
            
            AlertDialog.Builder builder = new AlertDialog.Builder(fva);
            builder.setMessage(s)
                .setPositiveButton("Ok", dialogClickListener)
                .show();
            
        }

        /**
         * The server offset is turned into seconds before being injected. For example, 1 h 2 min 3
         * s gives 3723. The script adds a hidden fixed-position box at the bottom, defines a
         * global serverTimer, shows the box, and starts a one-second tick only if none is running
         * (t).
         */
        public void serverTimerStart(final int players, final int afst_hrs, final int afst_min, final int afst_sec) {
            final class MyRunnable implements Runnable
            { 
                private final String js;
                
                public MyRunnable(int players, int afst_hrs, int afst_min, int afst_sec) {
                    // Each tick adds one to a and renders HH:MM:SS. With a=3723: hr=1,
                    // min=floor(62.05 % 60)=2, sec=3, shown as "01:02:03" next to the player
                    // count.
                    js = "javascript:(function(players,sec){" +
                    "var divElement = document.createElement(\"div\");" +
                    "divElement.style.cssText = \"position:fixed; height:10%; width:80%; bottom:1%; left:10%; right:10%; top:89%; color: white; opacity:0.9; background-color:black; border:ridge 2px #1D4C68; display:none; text-align: center; vertical-align:middle;\";" +
                    "document.getElementsByTagName(\"body\")[0].appendChild(divElement);" +
                    "serverTimer = {" +
                        "d : divElement," +
                        "a : 0," +
                        "c : 0," +
                        "startTime : 0," +
                        "b : false," +
                        "e : function() {" +
                            "if (this.b) {" +
                            "this.a++;" +
                            "var hr = Math.floor(this.a / 3600);" +
                            "var min = Math.floor((this.a / 60) % 60);" +
                            "var sec = this.a % 60;" +
                            "this.d.innerHTML = \"<p style='text-align:center; display:table-cell; vertical-align:middle;'>Players: \" + this.c + \" - Server Time: \" + (hr < 10 ? \"0\" : \"\") + hr + \":\" + (min < 10 ? \"0\" : \"\") + min + \":\" + (sec < 10 ? \"0\" : \"\") + sec + \"</p>\";" +
                            "setTimeout(\"serverTimer.e();\", 1000);" +
                            "}" +
                        "}," +
                        "start : function(p, afst) {" +
                        "this.d.style.display = \"table\";" +
                        "var t = this.b ? false : true;" +
                        "this.b = true;" +
                        "this.c = p;" +
                        "this.a = afst;" +
                        "if (t) {" +
                        "this.e();" +
                        "}" +
                        "}" +
                    "};" +
                    "serverTimer.start(players, sec);" +
                    "})(" + players + "," + (afst_sec + (afst_hrs * 3600 + afst_min * 60)) + ");";
                }
         
                public void run() {
                    // The run is posted to the UI thread because WebView.loadUrl must be called
                    // there.
                    webview.loadUrl(js);
               } 
            }
            runOnUiThread(new MyRunnable(players, afst_hrs, afst_min, afst_sec));
        }
        
        public void serverTimerReset() {
            timerReset("serverTimer");
        }
        
        public void battleTimerStart(boolean defender, int min, int sec) {
            // Counts down by the wall-clock time since the last tick rather than one step per
            // tick: a = max(0, a - round(elapsed/1000)). This keeps it accurate when timeouts run
            // late. For example, min 1 and sec 30 start at 90 s and show "01:30". At 0 the box
            // hides and ticking stops. The label is one of two fixed strings.
            String js = "javascript:(function(side,sec){var divElement=document.createElement(\"div\");divElement.style.cssText=\"position:fixed;"+
                "height:10%; width:80%; bottom:1%; left:10%; right:10%; top:89%; color: #FFF; opacity:0.9; background-color:black; "+
                "border:ridge 2px #C00; display:none; text-align: center; vertical-align:middle;\";"+
                "document.getElementsByTagName(\"body\")[0].appendChild(divElement);"+
                "battleTimer={d:divElement,a:0,c:\"\",startTime:0,b:false,"+
                "e:function(){if(this.b){"+
                "this.a=Math.max(0,this.a-Math.round(((new Date()).getTime()-this.startTime)/1000));"+
                "this.startTime=(new Date()).getTime();var min=Math.floor((this.a/60));var sec=this.a%60;"+
                "this.d.innerHTML=\"<p style='text-align:center; display:table-cell; vertical-align:middle;'>\" + this.c "+
                "+ \" Battle ends in: \" + (min < 10 ? \"0\" : \"\") + min + \":\" + (sec < 10 ? \"0\" : \"\") + sec + \"</p>\";"+
                "if (this.a<=0) { this.b=false; this.d.style.display=\"none\"; } else { setTimeout(\"battleTimer.e();\",1000) }"+
                "}},"+
                "start:function(c,a){this.startTime=(new Date()).getTime();this.d.style.display=\"table\";"+
                "var t=this.b?false:true;this.b=true;this.c=c;this.a=a;if(t){this.e();}}"+
                "};"+
                "battleTimer.start(side,sec);"+
                "})(\"" + (defender ? "Defending." : "Attacking.") + "\"," + (sec + min * 60) + ");";
            loadOnUiThread(js);
        }
        
        public void battleTimerReset() {
            timerReset("battleTimer");
        }
        
        // Stops and hides the overlay that the timer's start made, if the page has it
        private void timerReset(String timer) {
            loadOnUiThread("javascript:(function(){if(window." + timer + "){" + timer + ".b=false;" + timer + ".d.style.display=\"none\";}})();");
        }
        
        /**
         * Shared helper that puts a script load on the UI thread for the battle timer and every
         * timer reset.
         */
        private void loadOnUiThread(final String js) {
            runOnUiThread(new Runnable() {
                public void run() {
                    webview.loadUrl(js);
                }
            });
        }
        
        public void constructionTimerStart(final String bn, final int min, final int sec) {
            final class MyRunnable implements Runnable
            { 
                private final String js;
                
                public MyRunnable(String bn, int min, int sec) {
                    // gameURL is fixed into the script when it is built, so a later changeServer
                    // does not affect a timer already running. For example, min 2 and sec 5 count
                    // down 125 s. At zero the script stops ticking and calls
                    // FantasyVengeance.loadUrl with that server's village update URL.
                    js = "javascript:(function(bn,sec){var divElement=document.createElement(\"div\");divElement.style.cssText=\"position:fixed;"+
                        "height:10%; width:80%; bottom:1%; left:10%; right:10%; top:89%; color: #FFF; opacity:0.9; background-color:black; "+
                        "border:ridge 2px #FC0; display:none; text-align: center; vertical-align:middle;\";"+
                        "document.getElementsByTagName(\"body\")[0].appendChild(divElement);"+
                        "constructionTimer={d:divElement,a:0,c:\"\",startTime:0,b:false,"+
                        "e:function(){if(this.b){if(this.a<=0){this.b=false;this.reset();frame.src=\"http://" + gameURL + "/fantasyvengeance/village?updateVillage=1\";}"+
                        "this.a-=Math.round(((new Date()).getTime()-this.startTime)/1000);"+
                        "this.startTime=(new Date()).getTime();var min=Math.floor((this.a/60));var sec=this.a%60;"+
                        "this.d.innerHTML=\"<p style='text-align:center; display:table-cell; vertical-align:middle;'>Building: \" + this.c "+
                        "+ \". Completed in: \" + (min < 10 ? \"0\" : \"\") + min + \":\" + (sec < 10 ? \"0\" : \"\") + sec + \"</p>\";"+
                        "if (this.a<=0) { this.b=false; FantasyVengeance.loadUrl(\"http://" + gameURL + "/fantasyvengeance/village?updateVillage=1\"); } "+
                        "    else {" +
                        "        setTimeout(\"constructionTimer.e();\",1000)"+
                        "    }" +
                        "}" +
                        "},"+
                        "start:function(bn,min){this.startTime=(new Date()).getTime();"+
                        "this.d.style.display=\"table\";"+
                        "var t=this.b?false:true;"+
                        "this.b=true;"+
                        "this.c=bn;"+
                        "this.a=min;"+
                        "if(t){this.e();}}"+
                    "};"+
                    "constructionTimer.start(bn,sec);"+
                    "})(\"" + bn + "\"," + (sec + min * 60) + ");";
                }
         
                public void run() {
                    webview.loadUrl(js);
               } 
            }
            // Escape the name so it stays inside the JavaScript string literal
            String safeName = bn == null ? null : bn.replace("\\", "\\\\").replace("\"", "\\\"");
            runOnUiThread(new MyRunnable(safeName, min, sec));
        }
        
        public void constructionTimerReset() {
            timerReset("constructionTimer");
        }
        
        public void stopMessageAlert() {
            // Clears the new-message notification. The cancel is posted to the UI thread like the
            // other calls here.
            runOnUiThread
                (
                    new Runnable() {
                        public void run() {
                            notificationManager.cancel(NEW_MESSAGE);
                        }
                    }
                );
        }
        
        /**
         * Relaunches this activity from a notification. SINGLE_TOP reuses the instance if it is
         * already on top, and FLAG_UPDATE_CURRENT keeps a single PendingIntent for request code 0.
         */
        private PendingIntent getBringMeBackIntent() {
            Intent notificationIntent = new Intent(context, FantasyVengeanceActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            return PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        
        public void newMessageAlert() {
            runOnUiThread
                (
                    new Runnable() {
                        public void run() {
                            // On Honeycomb and later, a status-bar notification with id
                            // NEW_MESSAGE is posted. On older versions, a small mail icon is drawn
                            // in the page's top-right corner for 1250 ms instead. The inner
                            // runOnUiThread already runs on the UI thread, so its Runnable runs at
                            // once.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                Notification note=new Notification(R.drawable.mail, "New Message", System.currentTimeMillis());
                                note.setLatestEventInfo(context, "Fantasy Vengeance", "You've got a new message", getBringMeBackIntent());
                                notificationManager.notify(NEW_MESSAGE, note);
                            } else {
                                FantasyVengeanceActivity.this.runOnUiThread
                                (
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            String js = 
                                                "javascript:(function(){" +
                                                    "var a=document.createElement('div');"+
                                                    "a.id='nma';"+
                                                    "a.innerHTML=\"<p style='text-align:center; display:table-cell; vertical-align:middle;'>"+
                                                        "<img src='http://static.game.example/fantasyvengeance/images/mail.png'/>"+
                                                        "</p>\";"+
                                                    "a.style.cssText='text-align: center; display: table; vertical-align:middle; "+
                                                        "position: fixed; top: 0; "+
                                                        "width: 50px; height: 35px; left: 100%; margin-left:-50px; background-color:black; border-left: ridge 2px #1A4A18; "+
                                                        "border-bottom: ridge 2px #1A4A18; border-right:none; border-top:none; color: white; opacity:0.9;';"+
                                                    "document.getElementsByTagName('body')[0].appendChild(a);"+
                                                    "setTimeout(\"document.getElementById('nma').style.display='none';\",1250);"+
                                                "})();";
                                            webview.loadUrl(js);
                                        }
                                    }
                                );
                            }
                        }
                    }
                );
        }

        public void log(String s) {
            // Page messages go to standard output.
            System.out.println(s);
        }
        
        public void play(int music) {
            // Plays music with effect 0. Both overloads pass straight to the media player.
            this.play(music, 0);
        }
        
        public void play(int music, int effect) {
            fvmp.play(music, effect);
        }
    }
}
