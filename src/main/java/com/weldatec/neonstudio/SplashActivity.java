package com.weldatec.neonstudio;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Pantalla de arranque: abre MainActivity o, si se pide con "forceUpdate",
 * la actualización del APK.
 */
public class SplashActivity extends AppCompatActivity {

    private static final String APK_URL = "https://neon-studio-gamma.vercel.app/neon-studio.apk";

    /**
     * Either branch starts exactly one activity and then finishes, so the splash never stays on
     * the back stack. A missing "forceUpdate" extra counts as false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("forceUpdate", false)) {
            // El navegador descarga el APK y Android lo instala
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(APK_URL)));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
