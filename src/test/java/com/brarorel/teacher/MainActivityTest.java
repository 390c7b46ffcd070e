package com.brarorel.teacher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String KURULUM = "__PAKET__.KURULUM_SONUCU";
    private MainActivity etkinlik;
    private Cihaz.WebViewSaglayici sayfa;

    @Before
    public void ac() {
        etkinlik = Robolectric.buildActivity(MainActivity.class).setup().get();
        sayfa = Shadow.extract(etkinlik.getBridge().getWebView());
    }

    private static String izinJson(String kamera, String mikrofon, String bildirim) {
        return "{\"kamera\":\"" + kamera + "\",\"mikrofon\":\"" + mikrofon
                + "\",\"bildirim\":\"" + bildirim + "\"}";
    }

    private static String izin(String kamera, String mikrofon, String bildirim) {
        return "window.__mpIzin&&window.__mpIzin(" + izinJson(kamera, mikrofon, bildirim) + ")";
    }

    @Test
    public void acilistaSayfaKopruVeAliciHazir() {
        assertEquals("https://localhost", sayfa.getLastLoadedUrl());
        assertNotNull(sayfa.getJavascriptInterface("MentoraYerel"));
        assertTrue(shadowOf(etkinlik.getApplication()).hasReceiverForIntent(new Intent(KURULUM)));
        assertTrue(sayfa.betikler.contains(izin("izinsiz", "izinsiz", "izinli")));
    }
}
