/*
 * Robolectric tests for the main screen, driven through the JavaScript bridge object the Neon page
 * receives and through the shadows of the two WebViews, the application and the platform managers.
 * start() grants permissions, builds the activity and captures both WebViews and the bridge, so
 * every test but the first begins with both pages loaded. The helpers fake a load failure and a
 * page's request for microphone and camera, then read back the URLs loaded, the JavaScript
 * evaluated, and the activities and services started. The shadow queues are read in call order, so
 * each getNext call takes the oldest unread intent.
 */
package com.weldatec.neonstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String NEON_URL = "https://neon-studio-gamma.vercel.app";
    private static final String STUDIO_URL = "https://aistudio.google.com/live?model=gemini-3.1-flash-live-preview";
    /**
     * The order matters to the first test: its result arrays are matched by index, so the second
     * entry, MODIFY_AUDIO_SETTINGS, is the one it denies.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.CAMERA};

    /**
     * The same application object the activity runs in, so its shadow records the intents the
     * activity starts and the services it stops.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView neon;
    private WebView studio;
    private MainActivity.WebAppInterface bridge;

    /** Arranca la app con los permisos concedidos y toma el puente como lo recibe la página. */
    private void start() {
        // Granting before setup lets the activity load both pages during setup without a
        // permission result; the helpers and later asserts depend on those loads.
        shadowOf(app).grantPermissions(PERMISSIONS);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        neon = activity.findViewById(R.id.webViewNeon);
        studio = activity.findViewById(R.id.webViewStudio);
        // The bridge is fetched from the Neon WebView under the name the page uses, so calling its
        // methods directly reproduces calls made from the page's script.
        bridge = (MainActivity.WebAppInterface) shadowOf(neon).getJavascriptInterface("AndroidInterface");
    }

    private boolean studioInFront() {
        // Both conditions are needed to count the studio as shown: mostly opaque and raised above
        // the Neon view.
        return studio.getAlpha() > 0.5f && studio.getElevation() > neon.getElevation();
    }

    /** Fallo de carga de la página principal (mainFrame) o de uno de sus recursos. */
    private void failLoad(WebView webView, boolean mainFrame) {
        // A dynamic proxy stands in for the request: getUrl answers a fixed address and every
        // other method answers mainFrame, which is what makes isForMainFrame report the chosen
        // frame.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("https://example.com") : mainFrame);
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
        // The error goes straight to the WebViewClient the activity installed, as if the WebView
        // had reported it.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request, error);
    }

    /** Una página de ese origen pide micrófono y cámara a AI Studio; dice si se le conceden. */
    private boolean mediaGranted(String origin) {
        boolean[] granted = {false};
        // The request is handed to the studio's WebChromeClient; granted stays false unless that
        // client calls grant, so a deny and a request left unanswered read the same.
        shadowOf(studio).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                return new String[]{RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                granted[0] = true;
            }

            @Override
            public void deny() {
            }
        });
        return granted[0];
    }

    @Test
    public void startAsksForPermissionsAndLoadsBothPagesOnlyWhenGranted() {
        // No permissions are granted to the shadow first, so the activity must ask for all three.
        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(refused).getLastRequestedPermission();
        assertEquals(PERMISSIONS.length, asked.requestedPermissions.length);
        // One denial among three grants is enough for the activity to show the toast and load
        // nothing.
        refused.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Los permisos de micrófono y cámara son obligatorios para usar el asistente", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((WebView) refused.findViewById(R.id.webViewNeon)).getLastLoadedUrl());

        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The request code from the first activity is reused; the second activity accepts it, so
        // the expected code is the same for each instance.
        granted.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        WebView grantedNeon = granted.findViewById(R.id.webViewNeon);
        assertEquals(NEON_URL, shadowOf(grantedNeon).getLastLoadedUrl());
        assertNotNull(shadowOf(grantedNeon).getJavascriptInterface("AndroidInterface"));
        WebView grantedStudio = granted.findViewById(R.id.webViewStudio);
        assertEquals(STUDIO_URL, shadowOf(grantedStudio).getLastLoadedUrl());
        // The bridge is exposed only to the Neon page, never to the studio page.
        assertNull(shadowOf(grantedStudio).getJavascriptInterface("AndroidInterface"));

        // Sólo la web de Neon navega dentro del WebView que tiene el puente; otro sitio se abre fuera
        WebViewClient neonClient = shadowOf(grantedNeon).getWebViewClient();
        assertFalse(neonClient.shouldOverrideUrlLoading(grantedNeon, NEON_URL + "/chat"));
        // For a foreign address the client returns true and starts a VIEW activity, so the next
        // started intent carries that URL.
        assertTrue(neonClient.shouldOverrideUrlLoading(grantedNeon, "https://example.com/"));
        assertEquals("https://example.com/", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void mainFrameLoadErrorShowsEachWebViewsErrorPage() throws Exception {
        start();
        // A failed subresource leaves the Neon page where it was; only a main-frame failure
        // switches to the bundled error page.
        failLoad(neon, false);
        assertEquals(NEON_URL, shadowOf(neon).getLastLoadedUrl());
        failLoad(neon, true);
        assertEquals("file:///android_asset/error.html", shadowOf(neon).getLastLoadedUrl());
        failLoad(studio, true);
        assertEquals("file:///android_asset/error_studio.html", shadowOf(studio).getLastLoadedUrl());
        // Opening the assets makes the test fail if either error page is not packaged; the call
        // can throw, hence throws Exception.
        activity.getAssets().open("error.html").close();
        activity.getAssets().open("error_studio.html").close();
    }

    @Test
    public void studioComesForwardOnRequestOrSignInAndGoesBackWhenLiveLoads() {
        start();
        bridge.showStudio(true);
        assertTrue(studioInFront());
        bridge.showStudio(false);
        assertFalse(studioInFront());

        WebViewClient client = shadowOf(studio).getWebViewClient();
        // A sign-in page alone does not bring the studio forward; it does so only after
        // showStudio(true), and then the Neon page is told to switch to studio mode.
        client.onPageStarted(studio, "https://accounts.google.com/signin", null);
        assertFalse(studioInFront());
        bridge.showStudio(true);
        client.onPageStarted(studio, "https://accounts.google.com/signin", null);
        assertTrue(studioInFront());
        assertEquals("window.setAppModeStudio && window.setAppModeStudio();", shadowOf(neon).getLastEvaluatedJavascript());

        // Instructions are held until the studio finishes loading and then injected as a
        // single-quoted JS literal: quotes become \' and the newline becomes \n, so "Eres 'Neon'"
        // plus a newline plus "Sé breve" arrives as 'Eres \'Neon\'\nSé breve'.
        bridge.updateSystemInstructions("Eres 'Neon'\nSé breve");
        client.onPageFinished(studio, STUDIO_URL);
        assertFalse(studioInFront());
        assertEquals("window.setAppModeNeon && window.setAppModeNeon();", shadowOf(neon).getLastEvaluatedJavascript());
        assertEquals("window.__phantomInstructions = 'Eres \\'Neon\\'\\nSé breve';", shadowOf(studio).getLastEvaluatedJavascript());
    }

    @Test
    public void backHidesVisibleStudioElseLeaves() {
        start();
        bridge.showStudio(true);
        // The first back press only hides the studio; the expected script has no trailing
        // semicolon, unlike the page-finished path, and the assert compares exact text.
        activity.onBackPressed();
        assertFalse(studioInFront());
        assertFalse(activity.isFinishing());
        assertEquals("window.setAppModeNeon && window.setAppModeNeon()", shadowOf(neon).getLastEvaluatedJavascript());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void systemInstructionsReachStudioEscaped() {
        start();
        // The input holds a quote, a backslash and a newline; the expected literal doubles the
        // backslash and writes the newline as \n, so the JS string decodes back to the input.
        // startsWith allows more script after the assignment.
        bridge.updateSystemInstructions("Di 'hola'\\\nfin");
        assertTrue(shadowOf(studio).getLastEvaluatedJavascript().startsWith("window.__phantomInstructions = 'Di \\'hola\\'\\\\\\nfin';"));
    }

    @Test
    public void voiceCallHoldsLockRunsServiceAndHandsTranscriptToNeon() {
        start();
        // The one-argument form is used here; the test then checks the wake lock, the service
        // start and the studio script that mentions the microphone.
        bridge.startVoiceCall(false);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VoiceCallService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start request, so the service is built from that intent and
        // given one start command to check its foreground notification.
        VoiceCallService service = Robolectric.buildService(VoiceCallService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Llamada de voz en curso", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(studio).getLastEvaluatedJavascript().contains("microphone"));
        // Media capture is granted to the studio origin and refused to any other origin.
        assertTrue(mediaGranted("https://aistudio.google.com/"));
        assertFalse(mediaGranted("https://example.com/"));

        bridge.endVoiceCall();
        assertFalse(wakeLock.isHeld());
        assertEquals(VoiceCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // evaluateJavascript hands back a JSON-encoded string, so the fake value has its quotes
        // and newline escaped; the expected Neon call shows it decoded and re-quoted in single
        // quotes, with inner double quotes left bare and the newline written as \n.
        shadowOf(studio).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Usuario: \\\"Hola\\\"\\nAsistente: \\\"¿Qué tal?\\\"\"");
        assertEquals("if (window.onGoogleTranscriptExtracted) { window.onGoogleTranscriptExtracted('Usuario: \"Hola\"\\nAsistente: \"¿Qué tal?\"'); }",
                shadowOf(neon).getLastEvaluatedJavascript());
        // After the transcript is passed on, the studio page is reloaded exactly once.
        assertEquals(1, shadowOf(studio).getReloadInvocations());
    }

    @Test
    public void videoCallShowsStudioAfterDelayUnlessBridgeDisabled() {
        start();
        // With the bridge off, the no-argument call starts no service and leaves the latest wake
        // lock released.
        bridge.setBridgeEnabled(false);
        bridge.startVoiceCall();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        bridge.setBridgeEnabled(true);
        bridge.startVoiceCall();
        assertNotNull(shadowOf(app).getNextStartedService());
        assertFalse(studioInFront());
        // The studio is still behind right after the call; advancing the main looper 3.5 s runs
        // the delayed step that brings it forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertTrue(studioInFront());
    }

    @Test
    public void destroyDuringCallReleasesLockAndStopsService() {
        start();
        bridge.startVoiceCall(false);
        // Destroying the activity mid-call must release the lock and stop the service, as
        // endVoiceCall does.
        controller.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(VoiceCallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void voiceOptionAppliesAlgiebaOrZephyrNowAndOnNextLoad() {
        start();
        bridge.updateVoiceOption(true);
        // Each change is evaluated at once with the current value first in the script.
        assertTrue(shadowOf(studio).getLastEvaluatedJavascript().startsWith("window.__phantomVoiceMale = true;"));
        bridge.updateVoiceOption(false);
        assertTrue(shadowOf(studio).getLastEvaluatedJavascript().startsWith("window.__phantomVoiceMale = false;"));
        shadowOf(studio).getWebViewClient().onPageFinished(studio, STUDIO_URL);
        // The last value set is stored and applied again, as this exact statement, when the studio
        // page next finishes loading.
        assertEquals("window.__phantomVoiceMale = false;", shadowOf(studio).getLastEvaluatedJavascript());
    }

    @Test
    public void googleSessionFollowsSidCookieAndIsClearedByLogoutAndPurge() {
        start();
        CookieManager cookies = CookieManager.getInstance();
        assertFalse(bridge.isGoogleSessionActive());
        // The session check follows the SID cookie for the studio host; setting it flips the
        // result to true.
        cookies.setCookie("https://aistudio.google.com", "SID=abc");
        assertTrue(bridge.isGoogleSessionActive());

        // Purging clears the cookie and blanks the studio view, whereas logout clears it, reloads
        // the studio address and shows a toast.
        bridge.purgeUserSessionAndReset();
        assertFalse(bridge.isGoogleSessionActive());
        assertEquals("about:blank", shadowOf(studio).getLastLoadedUrl());

        cookies.setCookie("https://aistudio.google.com", "SID=abc");
        bridge.logoutGoogle();
        assertFalse(bridge.isGoogleSessionActive());
        assertEquals(STUDIO_URL, shadowOf(studio).getLastLoadedUrl());
        assertEquals("Sesión de Google cerrada exitosamente", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void muteAndEarpieceDriveTheAudioManager() {
        start();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        bridge.toggleMute(true);
        assertTrue(audio.isMicrophoneMute());
        bridge.toggleMute(false);
        assertFalse(audio.isMicrophoneMute());

        bridge.setAudioEarpiece(true);
        // Earpiece mode puts audio in communication mode with the speaker off; turning it off
        // restores normal mode with the speaker on.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        bridge.setAudioEarpiece(false);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void deviceFactsComeFromManifestAndAndroidId() {
        start();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        // The version code is read from the manifest of the test build, and the device id echoes
        // ANDROID_ID as set.
        assertEquals(2, bridge.getApkVersionCode());
        assertEquals("a1b2c3d4e5f6", bridge.getDeviceId());
    }

    @Test
    public void apkUpdateGoesThroughSplashToTheApkAddress() {
        start();
        bridge.triggerApkUpdate();
        // The update finishes this activity and restarts through the splash screen with
        // forceUpdate set.
        assertTrue(activity.isFinishing());
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("forceUpdate", false));

        // Run with that intent, the splash screen opens the APK address; run without it, it opens
        // MainActivity.
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://neon-studio-gamma.vercel.app/neon-studio.apk", download.getDataString());

        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void whatsAppOpensChatOrFallsBackToWaMe() {
        start();
        bridge.openWhatsApp("+52 (55) 1234-5678", "Hola Neon");
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals("com.whatsapp", chat.getPackage());
        // The number is reduced to digits, so "+52 (55) 1234-5678" becomes 525512345678, and the
        // space in the text is encoded as %20.
        assertEquals("https://api.whatsapp.com/send?phone=525512345678&text=Hola%20Neon", chat.getDataString());

        // Sin WhatsApp: sólo el navegador puede abrir el enlace
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/525512345678"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        browser.activityInfo.name = "BrowserActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        bridge.openWhatsApp("+52 (55) 1234-5678", "Hola Neon");
        assertEquals("https://wa.me/525512345678", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void reloadStudioAndCloseApp() {
        start();
        bridge.reloadStudio();
        assertEquals(1, shadowOf(studio).getReloadInvocations());
        bridge.closeApp();
        assertTrue(activity.isFinishing());
        // Closing both finishes the activity and kills the app's own process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
