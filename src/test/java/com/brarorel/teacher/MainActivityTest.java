/*
 * Runs MainActivity under Robolectric and calls its "MentoraYerel" JavaScript bridge by
 * reflection, the way the page would. It then checks two things: the scripts the activity
 * evaluates back into the page (window.__mpIzin, window.__mpGuncelleme) and what it requests or
 * starts on the Android side. Before each test, ac() builds a fresh activity and takes the WebView
 * shadow, whose betikler list records every evaluated script in order. Update work runs off the
 * main thread and posts back to the main looper, so bekle polls while idling that looper. The
 * update test serves a seeded random APK over local HTTPS and compares it with the bytes the
 * installer session received.
 */
package com.brarorel.teacher;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The activity registers a receiver for this action, which acrlistaSayfaKopruVeAliciHazir
     * checks. guncellemeDallari broadcasts it with EXTRA_STATUS to play installer results into the
     * activity.
     */
    private static final String KURULUM = "__PAKET__.KURULUM_SONUCU";
    private MainActivity etkinlik;
    private Cihaz.WebViewSaglayici sayfa;

    @Before
    public void ac() {
        etkinlik = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast works only while Cihaz.WebViewSaglayici is the active shadow for WebView;
        // otherwise betikler and the casts in the tests fail.
        sayfa = Shadow.extract(etkinlik.getBridge().getWebView());
    }

    // Sayfanın JavaScript'i gibi MentoraYerel'in bir yöntemini çağırır.
    private Object yerel(String yontem, String... arg) throws Exception {
        Object kopru = sayfa.getJavascriptInterface("MentoraYerel");
        // Every bridge argument is a String, so the method is found by name and by the number of
        // String parameters. For example, yerel("izinIste", "kamera") finds izinIste(String), and
        // yerel("surumKodu") finds the no-argument method.
        Class<?>[] turler = new Class<?>[arg.length];
        Arrays.fill(turler, String.class);
        return kopru.getClass().getMethod(yontem, turler).invoke(kopru, (Object[]) arg);
    }

    private static String izinJson(String kamera, String mikrofon, String bildirim) {
        // Plain concatenation with no escaping, and the key order is fixed, because tests compare
        // the exact text. For example, ("izinli","izinsiz","kalici") gives
        // {"kamera":"izinli","mikrofon":"izinsiz","bildirim":"kalici"}.
        return "{\"kamera\":\"" + kamera + "\",\"mikrofon\":\"" + mikrofon
                + "\",\"bildirim\":\"" + bildirim + "\"}";
    }

    private static String izin(String kamera, String mikrofon, String bildirim) {
        // The && guard makes the script do nothing until the page defines the hook. The text must
        // match the activity's output character for character.
        return "window.__mpIzin&&window.__mpIzin(" + izinJson(kamera, mikrofon, bildirim) + ")";
    }

    private static String guncelleme(String durum, int yuzde) {
        // For example, ("hata", -1) gives window.__mpGuncelleme&&window.__mpGuncelleme('hata',-1);
        // -1 is used where no percentage applies.
        return "window.__mpGuncelleme&&window.__mpGuncelleme('" + durum + "'," + yuzde + ")";
    }

    // Arka plan iş parçacığının ana döngüye bıraktıklarını koşul sağlanana dek işler.
    private void bekle(BooleanSupplier kosul) throws InterruptedException {
        // This allows at most 500 rounds of 20 ms, about 10 s. The sleep lets the worker thread
        // progress, and idle() runs whatever it posted to the main looper.
        for (int i = 0; i < 500 && !kosul.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a timeout fails the test instead of passing silently.
        assertTrue(kosul.getAsBoolean());
    }

    private void sonBetik(String betik) throws InterruptedException {
        // Only the most recent script counts, so a later script evaluated after the expected one
        // keeps this waiting until it times out.
        bekle(() -> betik.equals(sayfa.getLastEvaluatedJavascript()));
    }

    @Test
    public void acilistaSayfaKopruVeAliciHazir() {
        assertEquals("https://localhost", sayfa.getLastLoadedUrl());
        assertNotNull(sayfa.getJavascriptInterface("MentoraYerel"));
        assertTrue(shadowOf(etkinlik.getApplication()).hasReceiverForIntent(new Intent(KURULUM)));
        // With nothing granted at startup, the page is told camera and microphone are izinsiz and
        // notifications izinli.
        assertTrue(sayfa.betikler.contains(izin("izinsiz", "izinsiz", "izinli")));
    }

    @Test
    public void surumKoduManifesttenGelir() throws Exception {
        // reflection boxes the result, so assertEquals(Object, Object) applies and the method must
        // return an int; a long 1 would not equal Integer 1.
        assertEquals(1, yerel("surumKodu"));
    }

    @Test
    public void yazdirmaIsiAdlaVeyaBraroRelAdiylaVerilir() throws Exception {
        yerel("yazdir", "Ödev");
        yerel("yazdir", "");
        Cihaz.YazdirmaServisi yazici = Shadow.extract(etkinlik.getSystemService(Context.PRINT_SERVICE));
        // Jobs keep call order; an empty name falls back to "BraroRel".
        assertEquals(List.of("Ödev", "BraroRel"), yazici.isler);
    }

    @Test
    public void izinDurumuIzinliIzinsizKalici() throws Exception {
        shadowOf(etkinlik.getApplication()).grantPermissions(CAMERA);
        shadowOf(etkinlik.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
        shadowOf(etkinlik.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // The denial must go through onRequestPermissionsResult with code 7701. Only an answered
        // permission that is denied without a rationale reads as kalici. The microphone shows a
        // rationale, so it stays izinsiz.
        etkinlik.onRequestPermissionsResult(7701, new String[]{RECORD_AUDIO, POST_NOTIFICATIONS}, new int[]{-1, -1});
        assertEquals(izinJson("izinli", "izinsiz", "kalici"), yerel("izinDurumu"));
    }

    @Test
    public void izinIstenirCevabiIsaretlenipSayfayaBildirilir() throws Exception {
        // Each page name maps to exactly one Android permission, requested alone with code 7701.
        for (String[] grup : new String[][]{{"kamera", CAMERA}, {"mikrofon", RECORD_AUDIO}, {"bildirim", POST_NOTIFICATIONS}}) {
            yerel("izinIste", grup[0]);
            PermissionsRequest istek = shadowOf(etkinlik).getLastRequestedPermission();
            assertEquals(7701, istek.requestCode);
            assertArrayEquals(new String[]{grup[1]}, istek.requestedPermissions);
        }
        PermissionsRequest son = shadowOf(etkinlik).getLastRequestedPermission();
        // An unknown name requests nothing, so the last request stays the same object, yet the
        // page is still sent the current state.
        yerel("izinIste", "tarayici");
        assertSame(son, shadowOf(etkinlik).getLastRequestedPermission());
        assertEquals(izin("izinsiz", "izinsiz", "izinli"), sayfa.getLastEvaluatedJavascript());

        // Camera was asked and then denied with no rationale shown, so it turns from izinsiz to
        // kalici.
        etkinlik.onRequestPermissionsResult(7701, new String[]{CAMERA}, new int[]{-1});
        assertEquals(izin("kalici", "izinsiz", "izinli"), sayfa.getLastEvaluatedJavascript());
    }

    @Test
    public void ayarlarUygulamaAyrintilarindaAcilir() throws Exception {
        yerel("ayarlariAc");
        Intent ayar = shadowOf(etkinlik).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ayar.getAction());
        assertEquals("package:com.brarorel.teacher", ayar.getDataString());
    }

    @Test
    public void guncellemeIndirilirKurulurVeSonucBildirilir() throws Exception {
        // 5 * 65536 + 123 = 327803 bytes, five 64 KiB blocks plus a 123-byte tail; seed 7 makes
        // the content repeatable.
        byte[] apk = new byte[5 * 65536 + 123];
        new Random(7).nextBytes(apk);
        Path klasor = Files.createTempDirectory("guncelleme");
        Files.write(klasor.resolve("app.apk"), apk);
        // The server serves app.apk from klasor at /app.apk.
        HttpsServer sunucu = GuncellemeSunucusu.baslat(klasor);
        try {
            // Allowing installs sends the flow to download and install instead of the "izin"
            // branch seen in guncellemeDallari.
            shadowOf(etkinlik.getPackageManager()).setCanRequestPackageInstalls(true);
            yerel("guncelle", "https://updates.example/app.apk");
            PackageInstaller kurucu = etkinlik.getPackageManager().getPackageInstaller();
            // Waits until both the install step is reported and a session exists, because the
            // session is opened from the worker thread.
            bekle(() -> sayfa.betikler.contains(guncelleme("kuruluyor", 100))
                    && !kurucu.getAllSessions().isEmpty());
            Cihaz.KurulumOturumu oturum = Shadow.extract(
                    kurucu.openSession(kurucu.getAllSessions().get(0).getSessionId()));
            // sonuc is set only when the activity commits the session.
            bekle(() -> oturum.sonuc != null);
            // The script right before "kuruluyor" must be "iniyor" at 100, so the download
            // reported completion before installing began.
            assertEquals(guncelleme("iniyor", 100),
                    sayfa.betikler.get(sayfa.betikler.indexOf(guncelleme("kuruluyor", 100)) - 1));
            assertArrayEquals(apk, oturum.yazilan.toByteArray());

            // Plays the installer's success result through the IntentSender given to commit.
            oturum.sonuc.sendIntent(etkinlik, 0, new Intent()
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
            sonBetik(guncelleme("kuruldu", 100));
        } finally {
            // Stopping in finally frees port 443 even when an assertion fails.
            sunucu.stop(0);
        }
    }

    @Test
    public void guncellemeDallari() throws Exception {
        // A host other than updates.example is rejected at once with "hata" -1, and no file is
        // left in the cache.
        yerel("guncelle", "https://baska.example/app.apk");
        assertEquals(guncelleme("hata", -1), sayfa.getLastEvaluatedJavascript());
        assertFalse(new File(etkinlik.getCacheDir(), "brarorel-guncelleme.apk").exists());

        // Installs are not allowed here, so the page gets "izin" and the unknown-sources settings
        // screen opens for this package.
        yerel("guncelle", "https://updates.example/app.apk");
        sonBetik(guncelleme("izin", -1));
        Intent ayar = shadowOf(etkinlik).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ayar.getAction());
        assertEquals("package:com.brarorel.teacher", ayar.getDataString());

        Intent onay = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // setPackage keeps the broadcast to this app, where the activity's receiver gets it.
        etkinlik.sendBroadcast(new Intent(KURULUM).setPackage(etkinlik.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, onay));
        // A pending user action makes the activity report "onay" and start the confirm intent from
        // EXTRA_INTENT.
        sonBetik(guncelleme("onay", -1));
        assertEquals(onay.getAction(), shadowOf(etkinlik).getNextStartedActivity().getAction());

        etkinlik.sendBroadcast(new Intent(KURULUM).setPackage(etkinlik.getPackageName())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        // A failure status is reported as "hata" -1.
        sonBetik(guncelleme("hata", -1));
    }
}
