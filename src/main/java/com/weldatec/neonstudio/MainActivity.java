/*
 * Hosts two stacked WebViews: a main web app from NEON_URL that carries the JavaScript bridge, and
 * a live-session page from STUDIO_URL kept underneath at near-zero opacity and driven by injected
 * scripts. The main page calls WebAppInterface methods to show or hide the second view, push
 * system instructions and voice choice, start and end calls, route audio, and clear sessions. The
 * activity answers each call by evaluating JavaScript in one view or the other. Volatile fields
 * carry state from the bridge thread to the UI thread and to the second view's page-finished hook,
 * which re-injects its watcher and saved values on every load. initWebViews must run only after
 * microphone, audio-settings and camera permissions are all granted.
 */
package com.weldatec.neonstudio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MainActivity extends AppCompatActivity {

    /**
     * Loaded into the second view at start and after logoutGoogle; its host is one of the two that
     * onPermissionRequest will grant camera and microphone access to.
     */
    private static final String STUDIO_URL = "https://aistudio.google.com/live?model=gemini-3.1-flash-live-preview";
    /**
     * Only the host of this value is compared: same-host navigations stay inside the main view,
     * and the host also qualifies for camera and microphone grants.
     */
    private static final String NEON_URL = "https://neon-studio-gamma.vercel.app";
    /**
     * Ties the request in requestPermissions to its result in onRequestPermissionsResult; results
     * carrying any other code are ignored there.
     */
    private static final int PERMISSION_REQUEST_CODE = 101;

    /**
     * Front view that owns the AndroidInterface bridge; its elevation is swapped with
     * webViewStudio by setStudioVisible to decide which one is on top.
     */
    private WebView webViewNeon;
    private WebView webViewStudio;
    private Button btnSalirNativo;
    private volatile boolean isCallInProgress = false;
    /**
     * When false, startVoiceCall returns at once, before the wake lock, the service or any script;
     * it starts true, so calls work until the page turns it off.
     */
    private volatile boolean bridgeEnabled = true;
    /**
     * True only after showStudio(true); it decides whether a sign-in page starting in the second
     * view pops that view to the front. It is cleared when the live page finishes loading, on back
     * press, and by showStudio(false).
     */
    private volatile boolean solicitadoPorUsuario = false;
    /**
     * Last text pushed by updateSystemInstructions; the second view's onPageFinished re-injects it
     * into window.__phantomInstructions after every load when it is non-empty. With the empty
     * default, the watcher's interval stays idle because it returns while the prompt is falsy.
     */
    private volatile String systemInstructions = "";
    /**
     * Written into window.__phantomVoiceMale after each second-view load; true selects the first
     * voice name in the watcher and in updateVoiceOption and sends 13 ArrowDown presses, false
     * sends 0.
     */
    private volatile boolean voiceMaleEnabled = true;
    /**
     * Partial lock created once in onCreate; it stays null if PowerManager is missing or creation
     * throws. In that case acquire and release skip it, but the service is still started and
     * stopped.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Posted to the UI thread so the bridge thread can call it. The lock is only acquired when not
     * already held, so repeated call starts don't stack holds. The timeout of 2 × 60 × 60 × 1000 =
     * 7,200,000 ms lets it lapse if endVoiceCall never arrives. VoiceCallService is started on
     * every call, held lock or not.
     */
    private void acquireWakeLock() {
        runOnUiThread(() -> {
            try {
                if (wakeLock != null && !wakeLock.isHeld()) {
                    // Máximo 2 horas. Puede liberarse antes con endVoiceCall()
                    wakeLock.acquire(2 * 60 * 60 * 1000L);
                }
                Intent serviceIntent = new Intent(MainActivity.this, VoiceCallService.class);
                // On API 26 and later a service started while the app may be in the background
                // must use startForegroundService; the platform then expects that service to
                // promote itself to the foreground within its time limit.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(serviceIntent);
                } else {
                    startService(serviceIntent);
                }
            } catch (Exception e) {
                // Failures are only printed, so a refused lock or service start never breaks the
                // call flow that invoked this.
                e.printStackTrace();
            }
        });
    }

    /**
     * Runs on the UI thread and releases only a held lock, since releasing an unheld wake lock
     * throws. It then stops VoiceCallService. Called from endVoiceCall and from onDestroy.
     */
    private void releaseWakeLock() {
        runOnUiThread(() -> {
            try {
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
                Intent serviceIntent = new Intent(MainActivity.this, VoiceCallService.class);
                stopService(serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView and again on focus gain and each visibility switch, so the
        // bar colours stay black whichever view is on top.
        hideSystemUI();
        setContentView(R.layout.activity_main);

        webViewNeon = findViewById(R.id.webViewNeon);
        webViewStudio = findViewById(R.id.webViewStudio);
        // The field is only ever null; setStudioVisible hides the button only when it is non-null.
        btnSalirNativo = null;

        // Inicializar WakeLock para retener la CPU activa con pantalla apagada
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off; the tag string only
                // identifies the lock in system diagnostics.
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NeonStudio:VoiceCallWakeLock");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Aceptar cookies
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        // Cookie acceptance is global to the app's WebViews; configureWebView sets it again and
        // adds per-view third-party acceptance.
        cookieManager.setAcceptCookie(true);

        // If any permission is missing, neither WebView is configured or loaded until
        // onRequestPermissionsResult sees every one granted.
        if (checkPermissions()) {
            initWebViews();
        } else {
            requestPermissions();
        }
    }

    private boolean checkPermissions() {
        // True only when all three are granted. MODIFY_AUDIO_SETTINGS is a normal permission
        // granted at install, so in practice the microphone and camera grants decide the result.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
               ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED &&
               ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                Manifest.permission.CAMERA
        }, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Starts false for an empty result array, which the platform sends when the request is
            // interrupted, so that case counts as a denial. Example: results [GRANTED, DENIED,
            // GRANTED] set the flag false at the second entry and stop the loop.
            boolean allGranted = grantResults.length > 0;
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }
            if (allGranted) {
                initWebViews();
            } else {
                // On denial only a toast is shown; the WebViews stay blank and nothing asks again
                // while this activity instance lives.
                Toast.makeText(this, "Los permisos de micrófono y cámara son obligatorios para usar el asistente", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Configures both views, gives each its own WebViewClient, attaches the bridge to the main
     * view only, and loads both URLs. It ends by placing the main view above the second one. It
     * must run once, after permissions are granted, because both views start loading pages that
     * want camera and microphone.
     */
    private void initWebViews() {
        // ==========================================
        // 1. Configurar WebView Principal (Neon Studio)
        // ==========================================
        configureWebView(webViewNeon);
        // clearCache(true) also deletes disk files. The WebView cache is per application, so this
        // clears the cache the second view uses as well.
        webViewNeon.clearCache(true);

        // Overrides the LOAD_DEFAULT that configureWebView just set, so the main page is always
        // fetched from the network; the second view keeps LOAD_DEFAULT.
        webViewNeon.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webViewNeon.setBackgroundColor(Color.BLACK);
        webViewNeon.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Sólo la web de Neon Studio navega aquí, donde está el puente; otros enlaces se abren fuera
                if (android.net.Uri.parse(NEON_URL).getHost().equals(android.net.Uri.parse(url).getHost())) {
                    return false;
                }
                try {
                    // If no app handles the intent, the ActivityNotFoundException is caught and
                    // only printed; the navigation stays cancelled either way.
                    startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Flushing after every finished load writes session cookies to disk, so a login
                // survives the process being killed.
                flushCookies();
            }

            @Override
            public void onReceivedError(WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures switch to the local error page; a failed image or
                // script leaves the current page in place.
                if (request.isForMainFrame()) {
                    runOnUiThread(() -> {
                        view.loadUrl("file:///android_asset/error.html");
                    });
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                runOnUiThread(() -> {
                    view.loadUrl("file:///android_asset/error.html");
                });
            }
        });
        // The bridge is exposed under the name AndroidInterface to whatever document this view
        // shows; shouldOverrideUrlLoading keeps other hosts from loading here.
        webViewNeon.addJavascriptInterface(new WebAppInterface(), "AndroidInterface");
        webViewNeon.loadUrl(NEON_URL);


        // ==========================================
        // 2. Configurar WebView Secundario (Google AI Studio)
        // ==========================================
        configureWebView(webViewStudio);
        // The black background matches the main view, so nothing light shows through while the
        // view sits at low opacity or is still loading.
        webViewStudio.setBackgroundColor(Color.BLACK);
        webViewStudio.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Mostrar automáticamente si detectamos la pantalla de inicio de sesión de Google
                if (url != null && url.contains("accounts.google.com")) {
                    // Without a user request, sign-in redirects stay hidden behind the main view.
                    if (solicitadoPorUsuario) {
                        setStudioVisible(true);
                        if (webViewNeon != null) {
                            webViewNeon.evaluateJavascript("window.setAppModeStudio && window.setAppModeStudio();", null);
                        }
                    }
                }
            }

            // Each finished load first flushes cookies. Finishing the live page hides this view
            // and resets the user flag, so later sign-in pages don't pop up on their own. Then the
            // watcher script, the voice flag and, when non-empty, the saved instructions are
            // injected in that order. The watcher is injected before the globals are set; it only
            // reads them on its one-second ticks, so values assigned just after it are seen on the
            // first tick.
            @Override
            public void onPageFinished(WebView view, String url) {
                // The watcher below sets a window flag, so repeated page-finished events in one
                // document start only one interval; a reload gives a fresh window and it is
                // injected again. Every 1000 ms it runs one step. Step 1 clicks a settings button
                // found by icon text or aria-label. Step 2 switches on the search-grounding tool
                // if it is off and, when the voice select lacks the target name, focuses it and
                // sends key presses. Step 3 clicks the first element whose own text node mentions
                // system instructions. Step 4 writes the prompt into the instructions textarea on
                // every tick.
                super.onPageFinished(view, url);
                // Flushing here keeps any sign-in cookies set by the second view on disk.
                flushCookies();
                
                // Al terminar de cargar AI Studio Live, ocultarlo y volver a Neon
                if (url != null && url.contains("aistudio.google.com/live")) {
                    setStudioVisible(false);
                    // Cleared here because the live page also finishes after a successful sign-in;
                    // leaving it true would let the next sign-in redirect reveal the view unasked.
                    solicitadoPorUsuario = false; // Evita reaparición automática a futuro
                    if (webViewNeon != null) {
                        webViewNeon.evaluateJavascript("window.setAppModeNeon && window.setAppModeNeon();", null);
                    }
                }
                
                // Insertar watcher que configura ajustes, voz e instrucciones del sistema
                view.evaluateJavascript(
                    "(function() {" +
                    "  if (window.__phantomWatcherActive) return;" +
                    "  window.__phantomWatcherActive = true;" +
                    "  var step = 1;" +
                    "  setInterval(function() {" +
                    "    var prompt = window.__phantomInstructions;" +
                    "    if (!prompt) return;" +
                    "" +
                    "    if (step === 1) {" +
                    "      var buttons = document.querySelectorAll('button, [role=\"button\"]');" +
                    "      var settingsBtn = null;" +
                    "      for (var i = 0; i < buttons.length; i++) {" +
                    "        var btn = buttons[i];" +
                    "        var icon = btn.querySelector('mat-icon');" +
                    "        var label = (btn.getAttribute('aria-label') || '').toLowerCase();" +
                    "        if ((icon && (icon.textContent.includes('settings') || icon.textContent.includes('tune'))) || label.includes('run settings')) {" +
                    "          settingsBtn = btn;" +
                    "          break;" +
                    "        }" +
                    "      }" +
                    "      if (settingsBtn) {" +
                    "        settingsBtn.click();" +
                    "        step = 2;" +
                    "        console.log('[Watcher] Paso 1: Ajustes clickeado.');" +
                    "      }" +
                    "    } else if (step === 2) {" +
                    "      try {" +
                    "        var tools = document.querySelectorAll('.settings-tool');" +
                    "        var targetTool = null;" +
                    "        for (var i = 0; i < tools.length; i++) {" +
                    "          if (tools[i].textContent.trim().toLowerCase().includes('grounding with google search')) {" +
                    "            targetTool = tools[i];" +
                    "            break;" +
                    "          }" +
                    "        }" +
                    "        if (targetTool) {" +
                    "          var switchBtn = targetTool.querySelector('mat-slide-toggle, [role=\"switch\"], button, input[type=\"checkbox\"]');" +
                    "          if (switchBtn) {" +
                    "            var clickTarget = switchBtn.querySelector('button, input') || switchBtn;" +
                    "            var isChecked = switchBtn.getAttribute('aria-checked') === 'true' || " +
                    "                             clickTarget.getAttribute('aria-checked') === 'true' || " +
                    "                            switchBtn.classList.contains('mat-mdc-slide-toggle-checked') || " +
                    "                            clickTarget.checked === true;" +
                    "            if (!isChecked) {" +
                    "              clickTarget.click();" +
                    "              console.log('[Watcher] Paso 2: Grounding activado.');" +
                    "            }" +
                    "            try {" +
                    "              var selectBtn = document.querySelector('mat-select, [role=\"combobox\"]');" +
                    "              if (selectBtn) {" +
                    "                var targetVoice = window.__phantomVoiceMale ? 'Algieba' : 'Zephyr';" +
                    "                if (!selectBtn.textContent.includes(targetVoice)) {" +
                    "                  selectBtn.focus();" +
                    "                  selectBtn.click();" +
                    "                  setTimeout(function() {" +
                    "                    var active = document.activeElement;" +
                    "                    var presses = window.__phantomVoiceMale ? 13 : 0;" +
                    "                    var pressCount = 0;" +
                    "                    var keyInterval = setInterval(function() {" +
                    "                      if (pressCount < presses) {" +
                    "                        active.dispatchEvent(new KeyboardEvent('keydown', { key: 'ArrowDown', code: 'ArrowDown', keyCode: 40, bubbles: true }));" +
                    "                        active.dispatchEvent(new KeyboardEvent('keyup', { key: 'ArrowDown', code: 'ArrowDown', keyCode: 40, bubbles: true }));" +
                    "                        pressCount++;" +
                    "                      } else {" +
                    "                        clearInterval(keyInterval);" +
                    "                        active.dispatchEvent(new KeyboardEvent('keydown', { key: 'Enter', code: 'Enter', keyCode: 13, bubbles: true }));" +
                    "                        active.dispatchEvent(new KeyboardEvent('keyup', { key: 'Enter', code: 'Enter', keyCode: 13, bubbles: true }));" +
                    "                        console.log('[Watcher] Voz ' + targetVoice + ' seleccionada por teclado.');" +
                    "                      }" +
                    "                    }, 50);" +
                    "                  }, 300);" +
                    "                }" +
                    "              }" +
                    "            } catch(e_voice) { console.error(e_voice); }" +
                    "            step = 3;" +
                    "          }" +
                    "        }" +
                    "      } catch (err) {" +
                    "        console.error(err);" +
                    "        step = 3;" +
                    "      }" +
                    "    } else if (step === 3) {" +
                    "      var elList = document.querySelectorAll('div, span, mat-panel-title, mat-card-title, p, h2, h3, h4');" +
                    "      var instCard = null;" +
                    "      for (var j = 0; j < elList.length; j++) {" +
                    "        var el = elList[j];" +
                    "        for (var k = 0; k < el.childNodes.length; k++) {" +
                    "          var node = el.childNodes[k];" +
                    "          if (node.nodeType === 3) {" + // Nodo de texto puro
                    "            var txt = node.textContent.trim().toLowerCase();" +
                    "            if (txt === 'system instructions' || txt === 'instrucciones del sistema' || txt.includes('system instructions') || txt.includes('instrucciones del sistema')) {" +
                    "              instCard = el;" +
                    "              break;" +
                    "            }" +
                    "          }" +
                    "        }" +
                    "        if (instCard) break;" +
                    "      }" +
                    "      if (instCard) {" +
                    "        instCard.click();" +
                    "        instCard.dispatchEvent(new MouseEvent('click', { bubbles: true, cancelable: true, view: window }));" +
                    "        step = 4;" +
                    "        console.log('[Watcher] Paso 3: System instructions clickeado.');" +
                    "      }" +
                    "    } else if (step === 4) {" +
                    "      var textareas = document.querySelectorAll('textarea');" +
                    "      var targetTextarea = null;" +
                    "      for (var i = 0; i < textareas.length; i++) {" +
                    "        var ta = textareas[i];" +
                    "        var placeholder = (ta.getAttribute('placeholder') || '').toLowerCase();" +
                    "        var ariaLabel = (ta.getAttribute('aria-label') || '').toLowerCase();" +
                    "        var id = (ta.getAttribute('id') || '').toLowerCase();" +
                    "        var className = (ta.className || '').toLowerCase();" +
                    "        if (placeholder.includes('instruction') || placeholder.includes('instrucción') || " +
                    "            ariaLabel.includes('instruction') || ariaLabel.includes('instrucción') || " +
                    "            id.includes('instruction') || className.includes('instruction')) {" +
                    "          targetTextarea = ta;" +
                    "          break;" +
                    "        }" +
                    "      }" +
                    "      if (targetTextarea) {" +
                    "        if (targetTextarea.value !== prompt) {" +
                    "          targetTextarea.value = prompt;" +
                    "          targetTextarea.dispatchEvent(new Event('input', { bubbles: true }));" +
                    "          targetTextarea.dispatchEvent(new Event('change', { bubbles: true }));" +
                    "          console.log('[Watcher] Paso 4: Sincronización finalizada.');" +
                    "        }" +
                    "      }" +
                    "    }" +
                    "  }, 1000);" +
                    "})();", null);
                    
                // Inyección del preferido inicial (voiceMaleEnabled)
                view.evaluateJavascript(
                    "window.__phantomVoiceMale = " + voiceMaleEnabled + ";", null);
                    
                // Si existe un prompt guardado, lo pre-cargamos de una vez
                if (systemInstructions != null && !systemInstructions.isEmpty()) {
                    // Escapes for a single-quoted JavaScript literal. Backslashes go first so the
                    // backslashes added by the later replacements aren't doubled. Example: the
                    // text It's plus a line break becomes It\'s\n inside the quotes.
                    String escapedJS = systemInstructions.replace("\\", "\\\\")
                                                         .replace("'", "\\'")
                                                         .replace("\n", "\\n")
                                                         .replace("\r", "\\r");
                    // Only assigns the global; watcher step 4 copies it into the textarea on its
                    // next tick, provided the steps before it have completed.
                    view.evaluateJavascript("window.__phantomInstructions = '" + escapedJS + "';", null);
                }
            }

            @Override
            public void onReceivedError(WebView view, android.webkit.WebResourceRequest request, android.webkit.WebResourceError error) {
                super.onReceivedError(view, request, error);
                // As in the main view, only main-frame failures swap to the second view's own
                // local error page.
                if (request.isForMainFrame()) {
                    runOnUiThread(() -> {
                        view.loadUrl("file:///android_asset/error_studio.html");
                    });
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                runOnUiThread(() -> {
                    view.loadUrl("file:///android_asset/error_studio.html");
                });
            }
        });
        // AI Studio es contenido de terceros y no usa el puente: no se le expone AndroidInterface
        webViewStudio.loadUrl(STUDIO_URL);

        // Confirmar Z-index asignado (Neon alto por encima del Studio)
        webViewNeon.setElevation(10f);
        // The main view starts above the second one: 10 versus 1. setStudioVisible later uses 20
        // versus 1 for the same ordering.
        webViewStudio.setElevation(1f);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Lets pages start audio and video without a real touch, which the script-driven clicks in
        // the second view cannot supply.
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Aceptar cookies, incluidas las de terceros
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, so it must be applied to each view
        // separately.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cámara y micrófono sólo para Neon Studio y AI Studio
                        String host = request.getOrigin() != null ? request.getOrigin().getHost() : null;
                        // A missing origin gives a null host, and equals(null) is false, so the
                        // request is denied. On a host match all requested resources are granted,
                        // not a subset.
                        if (android.net.Uri.parse(NEON_URL).getHost().equals(host) || android.net.Uri.parse(STUDIO_URL).getHost().equals(host)) {
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }
                });
            }
        });
    }

    /**
     * Posted to the UI thread so page callbacks and lifecycle methods can share it; flush writes
     * in-memory cookies to persistent storage.
     */
    private void flushCookies() {
        runOnUiThread(() -> {
            try {
                android.webkit.CookieManager.getInstance().flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Flushing on pause keeps the web sessions if the app is killed while it is in the
        // background.
        flushCookies();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onDestroy runs on the UI thread, so the runOnUiThread inside releaseWakeLock runs the
        // release and service stop immediately.
        releaseWakeLock();
        flushCookies();
    }

    /**
     * The two alpha values also serve as the visibility state: onBackPressed treats alpha above
     * 0.5 as shown. Hiding uses 0.01 rather than GONE or INVISIBLE, so the view stays visible in
     * layout terms while it sits under the main view. Elevations are swapped in both branches, so
     * the view with 20 always receives touches and covers the other.
     */
    private void setStudioVisible(boolean visible) {
        runOnUiThread(() -> {
            if (visible) {
                webViewStudio.setAlpha(1.0f); // Volver a hacer visible el WebView
                webViewStudio.setElevation(20f); // Elevamos por encima del Neon
                webViewNeon.setElevation(1f);
            } else {
                webViewStudio.setAlpha(0.01f); // Lo ocultamos pero dejándolo activo
                webViewNeon.setElevation(20f);
                webViewStudio.setElevation(1f); // Llevarlo al fondo debajo de Neon
            }
            
            // Asegurar que el botón nativo quede oculto
            if (btnSalirNativo != null) {
                btnSalirNativo.setVisibility(View.GONE);
            }
            
            // Reaplicar la configuración de las barras del sistema
            hideSystemUI();
        });
    }

    @Override
    public void onBackPressed() {
        // Only the shown state (alpha 1.0) passes the 0.5 test; the hidden 0.01 falls through to
        // normal back handling, which finishes the activity.
        if (webViewStudio != null && webViewStudio.getAlpha() > 0.5f) {
            // Si AI Studio es el visible, lo ocultamos,
            // desactivamos el modo de usuario y mostramos Neon inmediatamente.
            solicitadoPorUsuario = false;
            setStudioVisible(false);
            // Tells the main page to switch its own mode back, matching the call made when the
            // live page finishes loading.
            webViewNeon.evaluateJavascript("window.setAppModeNeon && window.setAppModeNeon()", null);
        } else {
            // Comportamiento nativo estándar.
            super.onBackPressed();
        }
    }

    /**
     * Keeps both system bars shown and painted black: FLAG_FULLSCREEN is cleared and
     * SYSTEM_UI_FLAG_VISIBLE, whose value is 0, clears any earlier hide flags.
     */
    private void hideSystemUI() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_VISIBLE
        );
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus returns after dialogs or other apps, which may have changed the bars, so the
        // settings are applied again.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    /**
     * Interfaz puente entre el JavaScript del WebView y el sistema Android nativo
     */
    public class WebAppInterface {
        /**
         * The flag is set before the visibility switch, so a sign-in page starting afterwards sees
         * the user request in onPageStarted.
         */
        @JavascriptInterface
        public void showStudio(boolean show) {
            solicitadoPorUsuario = show;
            setStudioVisible(show);
        }

        @JavascriptInterface
        public void setBridgeEnabled(boolean enabled) {
            bridgeEnabled = enabled;
        }

        /**
         * Stores the text for future page loads, then on the UI thread sets the window global and
         * makes one immediate pass over the textareas. The first textarea whose placeholder,
         * aria-label, id or class mentions instruction gets the text. Input and change events are
         * dispatched so the page's own code registers the new value. Watcher step 4 keeps the
         * field in sync afterwards.
         */
        @JavascriptInterface
        public void updateSystemInstructions(String instructions) {
            systemInstructions = instructions;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webViewStudio != null) {
                        // The field is read inside the runnable, not the argument, so if two
                        // updates arrive before this runs, both runnables inject the later text.
                        String escapedJS = systemInstructions.replace("\\", "\\\\")
                                                            .replace("'", "\\'")
                                                            .replace("\n", "\\n")
                                                            .replace("\r", "\\r");
                        // Inyección directa inmediata
                        webViewStudio.evaluateJavascript("window.__phantomInstructions = '" + escapedJS + "';" +
                            "(function() {" +
                            "  var prompt = window.__phantomInstructions;" +
                            "  if (!prompt) return;" +
                            "  var textareas = document.querySelectorAll('textarea');" +
                            "  for (var i = 0; i < textareas.length; i++) {" +
                            "    var ta = textareas[i];" +
                            "    var placeholder = (ta.getAttribute('placeholder') || '').toLowerCase();" +
                            "    var ariaLabel = (ta.getAttribute('aria-label') || '').toLowerCase();" +
                            "    var id = (ta.getAttribute('id') || '').toLowerCase();" +
                            "    var className = (ta.className || '').toLowerCase();" +
                            "    if (placeholder.includes('instruction') || placeholder.includes('instrucción') || " +
                            "        ariaLabel.includes('instruction') || ariaLabel.includes('instrucción') || " +
                            "        id.includes('instruction') || className.includes('instruction')) {" +
                            "      if (ta.value !== prompt) {" +
                            "        ta.value = prompt;" +
                            "        ta.dispatchEvent(new Event('input', { bubbles: true }));" +
                            "        ta.dispatchEvent(new Event('change', { bubbles: true }));" +
                            "        console.log('[JavaUpdate] Inyección inmediata en textarea.');" +
                            "      }" +
                            "      break;" +
                            "    }" +
                            "  }" +
                            "})();", null);
                    }
                }
            });
        }

        @JavascriptInterface
        public void startVoiceCall() {
            startVoiceCall(true);
        }

        @JavascriptInterface
        public void startVoiceCall(boolean useWebcam) {
            if (!bridgeEnabled) return;
            isCallInProgress = true;

            // Mantener la app viva en segundo plano (pantalla apagada)
            acquireWakeLock();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webViewStudio != null) {

                        // Only the webcam path reveals the view; an audio-only call keeps it
                        // hidden under the main page.
                        if (useWebcam) {
                            isCallInProgress = true;

                            // Mostrar el webview de AI Studio tras 3,5 s de iniciar la videollamada
                            webViewStudio.postDelayed(() -> {
                                // Checked again because the delayed task runs 3500 ms later, after
                                // the view may have been torn down.
                                if (webViewStudio != null) {
                                    setStudioVisible(true);
                                }
                            }, 3500);

                            // Inyectar CSS y MutationObserver para limpieza estructural:
                            // conservar solo el video y sus contenedores padres, ocultar todo lo demás
                            // y dejar los fondos transparentes.
                            String structuralCleanScript = "(function() {" +
                                "  function applyStealth(video) {" +
                                "    document.documentElement.style.setProperty('background', 'transparent', 'important');" +
                                "    document.documentElement.style.setProperty('background-color', 'transparent', 'important');" +
                                "    document.body.style.setProperty('background', 'transparent', 'important');" +
                                "    document.body.style.setProperty('background-color', 'transparent', 'important');" +
                                "    var children = document.body.children;" +
                                "    for (var i = 0; i < children.length; i++) {" +
                                "      var child = children[i];" +
                                "      if (!child.contains(video)) {" +
                                "        child.style.setProperty('display', 'none', 'important');" +
                                "      } else {" +
                                "        child.style.setProperty('background', 'transparent', 'important');" +
                                "        child.style.setProperty('background-color', 'transparent', 'important');" +
                                "        var current = video;" +
                                "        while (current && current !== document.body) {" +
                                "          var parent = current.parentElement;" +
                                "          if (parent) {" +
                                "            var siblings = parent.children;" +
                                "            for (var j = 0; j < siblings.length; j++) {" +
                                "              var sib = siblings[j];" +
                                "              if (sib !== current) {" +
                                "                sib.style.setProperty('display', 'none', 'important');" +
                                "              }" +
                                "            }" +
                                "            parent.style.setProperty('background', 'transparent', 'important');" +
                                "            parent.style.setProperty('background-color', 'transparent', 'important');" +
                                "            parent.style.setProperty('box-shadow', 'none', 'important');" +
                                "            parent.style.setProperty('border', 'none', 'important');" +
                                "          }" +
                                "          current = parent;" +
                                "        }" +
                                "      }" +
                                "    }" +
                                "    video.style.setProperty('position', 'fixed', 'important');" +
                                "    video.style.setProperty('left', '50%', 'important');" +
                                "    video.style.setProperty('top', '50%', 'important');" +
                                "    video.style.setProperty('transform', 'translate(-50%, -50%)', 'important');" +
                                "    video.style.setProperty('z-index', '999999', 'important');" +
                                "    video.style.setProperty('display', 'block', 'important');" +
                                "    video.style.setProperty('visibility', 'visible', 'important');" +
                                "  }" +
                                "" +
                                "  var existing = document.querySelector('video');" +
                                "  if (existing) { applyStealth(existing); }" +
                                "" +
                                "  var obs = new MutationObserver(function() {" +
                                "    var v = document.querySelector('video');" +
                                "    if (v) { applyStealth(v); }" +
                                "  });" +
                                "  obs.observe(document.body, { childList: true, subtree: true });" +
                                "})();";
                            // Hides every body child that does not contain the first video and
                            // every sibling along the video's ancestor chain, clears their
                            // backgrounds and borders, and pins the video fixed at the screen
                            // centre. The MutationObserver watches childList changes on the whole
                            // body subtree and reapplies this whenever nodes are added. The style
                            // changes made here are attribute changes, so they do not retrigger
                            // it. The observer lives until the document is replaced;
                            // endVoiceCall's reload discards it.
                            webViewStudio.evaluateJavascript(structuralCleanScript, null);
                        }

                        // Pre-cargamos instrucciones para que AI Studio las asiente antes del clic
                        String script = useWebcam ?
                            "(function() {" +
                            "  var prompt = window.__phantomInstructions;" +
                            "  if (prompt) {" +
                            "    var textareas = document.querySelectorAll('textarea');" +
                            "    for (var i = 0; i < textareas.length; i++) {" +
                            "      var ta = textareas[i];" +
                            "      var placeholder = (ta.getAttribute('placeholder') || '').toLowerCase();" +
                            "      var ariaLabel = (ta.getAttribute('aria-label') || '').toLowerCase();" +
                            "      var id = (ta.getAttribute('id') || '').toLowerCase();" +
                            "      var className = (ta.className || '').toLowerCase();" +
                            "      if (placeholder.includes('instruction') || placeholder.includes('instrucción') || " +
                            "          ariaLabel.includes('instruction') || ariaLabel.includes('instrucción') || " +
                            "          id.includes('instruction') || className.includes('instruction')) {" +
                            "        if (ta.value !== prompt) {" +
                            "          ta.value = prompt;" +
                            "          ta.dispatchEvent(new Event('input', { bubbles: true }));" +
                            "          ta.dispatchEvent(new Event('change', { bubbles: true }));" +
                            "          console.log('[StartCall] Inyección de seguridad previa al clic.');" +
                            "        }" +
                            "        break;" +
                            "      }" +
                            "    }" +
                            "  }" +
                            "  var step = 1;" +
                            "  var interval = setInterval(function() {" +
                            "    if (step === 1) {" +
                            "      var all = document.querySelectorAll('button, [role=\"button\"], mat-icon, span');" +
                            "      for (var i = 0; i < all.length; i++) {" +
                            "        var el = all[i];" +
                            "        var txt = (el.textContent || '').trim().toLowerCase();" +
                            "        var lbl = (el.getAttribute('aria-label') || '').toLowerCase();" +
                            "        if (txt === 'webcam' || lbl === 'webcam') {" +
                            "          var btn = el.closest('button') || el.closest('[role=\"button\"]') || el;" +
                            "          try { btn.click(); } catch(e) {}" +
                            "          break;" +
                            "        }" +
                            "      }" +
                            "    } else if (step === 2) {" +
                            "      var all = document.querySelectorAll('button, [role=\"button\"], mat-icon, span');" +
                            "      for (var i = 0; i < all.length; i++) {" +
                            "        var el = all[i];" +
                            "        var txt = (el.textContent || '').trim().toLowerCase();" +
                            "        var lbl = (el.getAttribute('aria-label') || '').toLowerCase();" +
                            "        if (txt === 'talk' || lbl === 'talk' || lbl.includes('start') || txt.includes('hablar')) {" +
                            "          var btn = el.closest('button') || el.closest('[role=\"button\"]') || el;" +
                            "          try { btn.click(); } catch(e) {}" +
                            "          break;" +
                            "        }" +
                            "      }" +
                            "    } else if (step === 3) {" +
                            "      var buttons = document.querySelectorAll('button, [role=\"button\"]');" +
                            "      for (var i = 0; i < buttons.length; i++) {" +
                            "        var btn = buttons[i];" +
                            "        var icon = btn.querySelector('mat-icon');" +
                            "        var iconTxt = icon ? (icon.textContent || '').trim().toLowerCase() : '';" +
                            "        var label = (btn.getAttribute('aria-label') || '').toLowerCase();" +
                            "        if ((iconTxt === 'mic' || iconTxt === 'mic_off' || label.includes('mic') || label.includes('microphone')) && !btn.textContent.toLowerCase().includes('talk')) {" +
                            "          try { btn.click(); } catch(e) {}" +
                            "          break;" +
                            "        }" +
                            "      }" +
                            "      clearInterval(interval);" +
                            "    }" +
                            "    step++;" +
                            "  }, 1000);" +
                            "})();" :
                            "(function() {" +
                            "  var prompt = window.__phantomInstructions;" +
                            "  if (prompt) {" +
                            "    var textareas = document.querySelectorAll('textarea');" +
                            "    for (var i = 0; i < textareas.length; i++) {" +
                            "      var ta = textareas[i];" +
                            "      var placeholder = (ta.getAttribute('placeholder') || '').toLowerCase();" +
                            "      var ariaLabel = (ta.getAttribute('aria-label') || '').toLowerCase();" +
                            "      var id = (ta.getAttribute('id') || '').toLowerCase();" +
                            "      var className = (ta.className || '').toLowerCase();" +
                            "      if (placeholder.includes('instruction') || placeholder.includes('instrucción') || " +
                            "          ariaLabel.includes('instruction') || ariaLabel.includes('instrucción') || " +
                            "          id.includes('instruction') || className.includes('instruction')) {" +
                            "        if (ta.value !== prompt) {" +
                            "          ta.value = prompt;" +
                            "          ta.dispatchEvent(new Event('input', { bubbles: true }));" +
                            "          ta.dispatchEvent(new Event('change', { bubbles: true }));" +
                            "          console.log('[StartCall] Inyección de seguridad previa al clic.');" +
                            "        }" +
                            "        break;" +
                            "      }" +
                            "    }" +
                            "  }" +
                            "  var buttons = document.querySelectorAll('button, [role=\"button\"]');" +
                            "  for (var i = 0; i < buttons.length; i++) {" +
                            "    var btn = buttons[i];" +
                            "    var icon = btn.querySelector('mat-icon');" +
                            "    var iconTxt = icon ? (icon.textContent || '').trim().toLowerCase() : '';" +
                            "    var label = (btn.getAttribute('aria-label') || '').toLowerCase();" +
                            "    if ((iconTxt === 'mic' || iconTxt === 'mic_off' || label.includes('mic') || label.includes('microphone')) && !btn.textContent.toLowerCase().includes('talk')) {" +
                            "      try { btn.click(); } catch(e) {}" +
                            "      break;" +
                            "    }" +
                            "  }" +
                            "})();";
                        // Both scripts first copy window.__phantomInstructions into the
                        // instructions textarea. The webcam script then ticks every 1000 ms: tick
                        // 1 clicks a webcam control, tick 2 a talk, start or hablar control, tick
                        // 3 a microphone button whose text lacks talk, then clears the interval.
                        // The step advances on every tick whether or not a match was found, so a
                        // missing control is simply skipped. That gives clicks near 1 s, 2 s and 3
                        // s, before the 3.5 s reveal. The audio-only script makes just the
                        // microphone click, immediately.
                        webViewStudio.evaluateJavascript(script, null);
                    }
                }
            });
        }

        @JavascriptInterface
        public void endVoiceCall() {
            // Clears the flag and releases the lock and service first, so they end even if the
            // transcript extraction later fails.
            isCallInProgress = false;
            releaseWakeLock();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webViewStudio != null) {
                        // Script para extraer la transcripción del texto de la call dentro del DOM de Google
                        String extractScript =
                            "(function() {" +
                            "  var list = [];" +
                            "  var all = document.querySelectorAll('div, p, span');" +
                            "  var currentRole = '';" +
                            "  for (var i = 0; i < all.length; i++) {" +
                            "    var el = all[i];" +
                            "    var txt = (el.textContent || '').trim();" +
                            "    var txtLower = txt.toLowerCase();" +
                            "    if (txtLower === 'user' || txtLower === 'usuario') {" +
                            "      currentRole = 'Usuario';" +
                            "    } else if (txtLower === 'model' || txtLower === 'modelo') {" +
                            "      currentRole = 'Asistente';" +
                            "    } else if (currentRole && el.children.length === 0 && txt.length > 2) {" +
                            "      var isDuration = txt.indexOf('/') !== -1 && txt.indexOf(':') !== -1;" +
                            "      if (!isDuration && !txtLower.includes('playground') && !txtLower.includes('talk') && !txtLower.includes('webcam') && !txtLower.includes('stream') && !txtLower.includes('live')) {" +
                            "        list.push(currentRole + ': \"' + txt + '\"');" +
                            "        currentRole = '';" +
                            "      }" +
                            "    }" +
                            "  }" +
                            "  return list.join('\\n');" +
                            "})();";

                        // The extraction walks div, p and span elements in document order. An
                        // element whose whole trimmed text is user, usuario, model or modelo sets
                        // the current role. The next leaf element with more than 2 characters is
                        // pushed as Role: "text" and the role is cleared, so each role label
                        // yields at most one line. Text holding both / and : is skipped as a
                        // duration, as is text containing any of the filter words. Example: a User
                        // label followed by a leaf hola amigo gives Usuario: "hola amigo".
                        webViewStudio.evaluateJavascript(extractScript, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                String transcript = "";
                                // evaluateJavascript hands back the result JSON-encoded: null or
                                // undefined arrive as the text null, and an empty string as two
                                // quote characters. Length above 2 therefore filters out both.
                                if (value != null && !value.equals("null") && value.length() > 2) {
                                    // Remover comillas iniciales y finales generadas en el response JSON
                                    if (value.startsWith("\"") && value.endsWith("\"")) {
                                        value = value.substring(1, value.length() - 1);
                                    }
                                    // Undoes the JSON escapes the transcript can contain, in the
                                    // order \n, then \", then \\. Example: the encoded text
                                    // Usuario: \"hola\" becomes Usuario: "hola".
                                    transcript = value.replace("\\n", "\n").replace("\\\"", "\"").replace("\\\\", "\\");
                                }

                                if (!transcript.isEmpty() && webViewNeon != null) {
                                    // Re-escaped for a single-quoted JavaScript literal with the
                                    // same rules used for the instructions, backslashes first.
                                    String escapedTranscript = transcript.replace("\\", "\\\\")
                                                                         .replace("'", "\\'")
                                                                         .replace("\n", "\\n")
                                                                         .replace("\r", "\\r");
                                    // Pasar la transcripción extraída de Google AI Studio de regreso a Neon Studio Chat
                                    webViewNeon.evaluateJavascript("if (window.onGoogleTranscriptExtracted) { window.onGoogleTranscriptExtracted('" + escapedTranscript + "'); }", null);
                                }

                                // Runs whether or not a transcript was found. The reload clears
                                // the injected stealth observer and watcher flag, ready for the
                                // next call.
                                setStudioVisible(false);
                                webViewStudio.reload();
                            }
                        });
                    }
                }
            });
        }

        @JavascriptInterface
        public void logoutGoogle() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
                        // removeAllCookies with a null callback runs asynchronously; flush then
                        // writes the cookie store to disk.
                        cookieManager.removeAllCookies(null);
                        cookieManager.flush();

                        if (webViewStudio != null) {
                            // Al cerrar sesión, forzamos recarga limpia para que vuelva a pedir login
                            webViewStudio.loadUrl(STUDIO_URL);
                        }
                        
                        Toast.makeText(MainActivity.this, "Sesión de Google cerrada exitosamente", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public boolean isGoogleSessionActive() {
            boolean isActive = false;
            try {
                android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
                String cookies = cookieManager.getCookie("https://aistudio.google.com");
                if (cookies != null && cookies.contains("SID")) {
                    isActive = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return isActive;
        }

        @JavascriptInterface
        public void closeApp() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finishAndRemoveTask();
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
        }

        @JavascriptInterface
        public void toggleMute(boolean mute) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        if (audioManager != null) {
                            audioManager.setMicrophoneMute(mute);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public int getApkVersionCode() {
            try {
                return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 1;
        }

        @JavascriptInterface
        public void setAudioEarpiece(boolean enabled) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        if (audioManager != null) {
                            if (enabled) {
                                // Enrutar audio por el teléfono (auricular)
                                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                audioManager.setSpeakerphoneOn(false);
                            } else {
                                // Regresar al altavoz principal
                                audioManager.setMode(AudioManager.MODE_NORMAL);
                                audioManager.setSpeakerphoneOn(true);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @JavascriptInterface
        public String getDeviceId() {
            try {
                return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "error-id-dispositivo";
        }

        @JavascriptInterface
        public void triggerApkUpdate() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(MainActivity.this, SplashActivity.class);
                    intent.putExtra("forceUpdate", true);
                    startActivity(intent);
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void reloadStudio() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webViewStudio != null) {
                        webViewStudio.reload();
                    }
                }
            });
        }

        @JavascriptInterface
        public void updateVoiceOption(boolean male) {
            voiceMaleEnabled = male;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (webViewStudio != null) {
                        // If the select lacks the target name, it is focused and clicked, then
                        // after 300 ms one ArrowDown keydown/keyup pair is sent every 50 ms to the
                        // focused element, followed by Enter. With 13 presses, ticks 1 to 13 send
                        // arrows and tick 14 sends Enter, about 300 + 14 × 50 = 1000 ms in all.
                        // With 0 presses, Enter goes out on the first tick, at about 350 ms.
                        String script = 
                            "window.__phantomVoiceMale = " + male + ";" +
                            "(function() {" +
                            "  try {" +
                            "    var selectBtn = document.querySelector('mat-select, [role=\"combobox\"]');" +
                            "    if (selectBtn) {" +
                            "      var targetVoice = window.__phantomVoiceMale ? 'Algieba' : 'Zephyr';" +
                            "      if (!selectBtn.textContent.includes(targetVoice)) {" +
                            "        selectBtn.focus();" +
                            "        selectBtn.click();" +
                            "        setTimeout(function() {" +
                            "          var active = document.activeElement;" +
                            "          var presses = window.__phantomVoiceMale ? 13 : 0;" +
                            "          var pressCount = 0;" +
                            "          var keyInterval = setInterval(function() {" +
                            "            if (pressCount < presses) {" +
                            "              active.dispatchEvent(new KeyboardEvent('keydown', { key: 'ArrowDown', code: 'ArrowDown', keyCode: 40, bubbles: true }));" +
                            "              active.dispatchEvent(new KeyboardEvent('keyup', { key: 'ArrowDown', code: 'ArrowDown', keyCode: 40, bubbles: true }));" +
                            "              pressCount++;" +
                            "            } else {" +
                            "              clearInterval(keyInterval);" +
                            "              active.dispatchEvent(new KeyboardEvent('keydown', { key: 'Enter', code: 'Enter', keyCode: 13, bubbles: true }));" +
                            "              active.dispatchEvent(new KeyboardEvent('keyup', { key: 'Enter', code: 'Enter', keyCode: 13, bubbles: true }));" +
                            "              console.log('[LiveVoice] Voz ' + targetVoice + ' aplicada en caliente.');" +
                            "            }" +
                            "          }, 50);" +
                            "        }, 300);" +
                            "      }" +
                            "    }" +
                            "  } catch(e) { console.error('[LiveVoiceError]', e); }" +
                            "})();";
                        webViewStudio.evaluateJavascript(script, null);
                    }
                }
            });
        }

        @JavascriptInterface
        public void openWhatsApp(String phone, String message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Limpiar teléfono de cualquier signo o espacio.
                        String cleanPhone = phone.replaceAll("[^0-9]", "");
                        String encodedMsg = android.net.Uri.encode(message != null ? message : "");
                        String uriStr = "https://api.whatsapp.com/send?phone=" + cleanPhone + "&text=" + encodedMsg;
                        
                        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uriStr));
                        intent.setPackage("com.whatsapp");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        // Si WhatsApp no está instalado, abrir el enlace wa.me en el navegador predeterminado
                        try {
                            String cleanPhone = phone.replaceAll("[^0-9]", "");
                            String webUrl = "https://wa.me/" + cleanPhone;
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(webUrl));
                            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(browserIntent);
                        } catch (Exception inner) {
                            inner.printStackTrace();
                        }
                    }
                }
            });
        }

        @JavascriptInterface
        public void purgeUserSessionAndReset() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 1. Borrar todas las cookies
                        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
                        cookieManager.removeAllCookies(null);
                        cookieManager.flush();
                        
                        // 2. Borrar todo el almacenamiento web (localStorage, IndexedDB)
                        android.webkit.WebStorage.getInstance().deleteAllData();
                        
                        // 3. Purgar caché de WebView de AI Studio y volver a página limpia
                        if (webViewStudio != null) {
                            // clearCache(true) empties the app-wide WebView cache, including files
                            // on disk, not just this view's entries.
                            webViewStudio.clearCache(true);
                            webViewStudio.clearHistory();
                            webViewStudio.clearFormData();
                            // about:blank keeps the view empty until something loads STUDIO_URL
                            // again, for example a later logoutGoogle call.
                            webViewStudio.loadUrl("about:blank");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
