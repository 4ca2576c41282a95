package com.weldatec.neonstudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Arranque de la app con Robolectric como anfitrión (no es una prueba): abre la actividad que el
 * manifiesto marca como lanzador, como Android, concede los permisos como un usuario que los
 * acepta e imprime la actividad en pantalla y la URL que cargó cada WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Runs the single test through JUnit so that Robolectric sets up the Android environment. The
     * exit code is 0 only if it passed and 1 otherwise, and each failure's trace goes to stderr.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The first launch is whatever the manifest marks as launcher. The activity that launcher
        // starts is then taken from the started-activity queue.
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // El lanzador abre la pantalla principal
        Activity activity = launch(shadowOf(app).getNextStartedActivity());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // This is null when the activity asked for nothing. Otherwise every requested permission
        // is granted both in the shadow app and through the result callback.
        if (request != null) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }

        System.out.println("En pantalla: " + activity.getClass().getSimpleName());
        System.out.println("webViewNeon: " + shadowOf((WebView) activity.findViewById(R.id.webViewNeon)).getLastLoadedUrl());
        System.out.println("webViewStudio: " + shadowOf((WebView) activity.findViewById(R.id.webViewStudio)).getLastLoadedUrl());
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // Throws if the intent has no component or names a class that is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
