/*
 * Bridges the Capacitor WebView to native Android features. onCreate takes the bridge's WebView,
 * registers a receiver for install results and exposes a JavaScript object whose methods report
 * the version code, print the page, start a self-update and check or request camera, microphone
 * and notification permissions. Update progress goes from indirVeKur on a worker thread through
 * bildir to the page's update callback, and the installer's final status comes back through the
 * receiver to the same callback. Permission state is rebuilt as JSON by izinJson and pushed to the
 * page's permission callback on resume and after each request result.
 */
package com.brarorel.teacher;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends BridgeActivity {

    // Sarmalayıcı (WebView) için yerel köprü: güncellemeyi indirip kurar,
    // yazdırmayı yerel yapar ve cihaz izinlerini yönetir.
    private WebView wv;
    /**
     * Action string used both by the receiver's filter and by the intent passed to the session
     * commit, so the two must stay identical.
     */
    private static final String KURULUM = "__PAKET__.KURULUM_SONUCU";

    /**
     * Receives the installer's status for a committed session; a missing status extra defaults to
     * STATUS_FAILURE and is reported as "hata".
     */
    private final BroadcastReceiver kurulumAlici = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            int durum = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            // The system is waiting on the user, so its confirmation screen is launched, and the
            // page is told "onay" with no percentage.
            if (durum == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent onay = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (onay != null) {
                    onay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(onay); // kullanıcıdan sistem kurulum onayı
                }
                bildir("onay", -1);
            } else if (durum == PackageInstaller.STATUS_SUCCESS) {
                bildir("kuruldu", 100);
            } else {
                bildir("hata", -1);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // wv must be set before the JavaScript object is added, since its methods and bildir use
        // it.
        wv = getBridge().getWebView();

        IntentFilter f = new IntentFilter(KURULUM);
        // From API 33 a runtime receiver must declare whether it is exported; the commit intent
        // names this package explicitly, so a non-exported receiver still gets it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(kurulumAlici, f, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(kurulumAlici, f);
        }

        wv.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public int surumKodu() {
                try {
                    PackageInfo pi = getPackageManager()
                            .getPackageInfo(getPackageName(), 0);
                    // getLongVersionCode is cast to int, which keeps only its low 32 bits; any
                    // failure returns 0.
                    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? (int) pi.getLongVersionCode()
                            : pi.versionCode;
                } catch (Exception e) {
                    return 0;
                }
            }

            @JavascriptInterface
            public void yazdir(String isim) {
                // JavaScript interface methods are not called on the UI thread, so printing is
                // posted there because WebView calls need it; a null or empty name falls back to a
                // fixed title.
                runOnUiThread(() -> {
                    String is = (isim == null || isim.isEmpty()) ? "BraroRel" : isim;
                    PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
                    if (pm != null) {
                        pm.print(is, wv.createPrintDocumentAdapter(is),
                                new PrintAttributes.Builder().build());
                    }
                });
            }

            @JavascriptInterface
            public void guncelle(String url) {
                // Güvenlik: yalnızca güncelleme sunucusu altından indir.
                if (url == null || !url.startsWith("https://updates.example/")) {
                    bildir("hata", -1);
                    return;
                }
                // The download runs on its own thread so the JavaScript call returns at once;
                // progress arrives later through bildir.
                new Thread(() -> indirVeKur(url)).start();
            }

            // ---- Cihaz izinleri (kamera, mikrofon, bildirim) ----
            @JavascriptInterface
            public String izinDurumu() { return izinJson(); }

            @JavascriptInterface
            public void izinIste(String grup) {
                // An unknown group, or "bildirim" below API 33, yields an empty array, so the page
                // just gets the current state without any prompt.
                String[] izinler = izinler(grup);
                if (izinler.length == 0) { bildirIzin(); return; }
                runOnUiThread(() -> ActivityCompat.requestPermissions(
                        MainActivity.this, izinler, IZIN_ISTEGI));
            }

            @JavascriptInterface
            public void ayarlariAc() {
                Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
            }
        }, "MentoraYerel");
    }

    // =================== Cihaz izinleri ===================
    private static final int IZIN_ISTEGI = 7701;

    /**
     * Maps a group name from the page to the runtime permissions it needs.
     */
    private String[] izinler(String grup) {
        if ("kamera".equals(grup)) return new String[]{ Manifest.permission.CAMERA };
        if ("mikrofon".equals(grup)) return new String[]{ Manifest.permission.RECORD_AUDIO };
        if ("bildirim".equals(grup) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return new String[]{ Manifest.permission.POST_NOTIFICATIONS };
        return new String[0];
    }

    // izinli | izinsiz | kalici
    private String durum(String izin) {
        // Checking the system grant first means a granted permission is "izinli" whatever the
        // stored flag says.
        if (ContextCompat.checkSelfPermission(this, izin) == PackageManager.PERMISSION_GRANTED)
            return "izinli";
        boolean sordumu = getSharedPreferences("mp_izin", MODE_PRIVATE).getBoolean(izin, false);
        // shouldShowRequestPermissionRationale is false both before the first request and after a
        // permanent denial; the stored "asked" flag tells the two apart.
        if (sordumu && !ActivityCompat.shouldShowRequestPermissionRationale(this, izin))
            return "kalici"; // "Bir daha sorma" / ayarlardan kapalı
        return "izinsiz"; // henüz sorulmadı veya geçici reddedildi
    }

    private String izinJson() {
        String bildirim;
        // If notifications are already enabled the permission check is skipped and the value is
        // "izinli".
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) bildirim = "izinli";
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            bildirim = durum(Manifest.permission.POST_NOTIFICATIONS);
        else bildirim = "kalici"; // 33 öncesi çalışma zamanı izni yok; sistem kapattıysa
        // All values are fixed words from durum or the literals above, so they can be spliced into
        // the JSON without escaping.
        return "{\"kamera\":\"" + durum(Manifest.permission.CAMERA)
                + "\",\"mikrofon\":\"" + durum(Manifest.permission.RECORD_AUDIO)
                + "\",\"bildirim\":\"" + bildirim + "\"}";
    }

    private void bildirIzin() {
        // The JSON is built on the calling thread, and only the script call is posted to the UI
        // thread.
        String j = izinJson();
        runOnUiThread(() -> {
            if (wv != null) wv.evaluateJavascript(
                    "window.__mpIzin&&window.__mpIzin(" + j + ")", null);
        });
    }

    @Override
    public void onRequestPermissionsResult(int rc, String[] izinler, int[] sonuclar) {
        super.onRequestPermissionsResult(rc, izinler, sonuclar);
        // Results with another request code belong to other callers and are left to the
        // superclass.
        if (rc != IZIN_ISTEGI) return;
        SharedPreferences.Editor e = getSharedPreferences("mp_izin", MODE_PRIVATE).edit();
        // Records every permission in the request as asked, which later lets durum return
        // "kalici".
        for (String s : izinler) e.putBoolean(s, true); // sorulduğunu işaretle
        e.apply();
        bildirIzin();
    }

    @Override
    public void onResume() { super.onResume(); bildirIzin(); }

    @Override
    public void onDestroy() {
        // Unregistering can throw if the receiver is not registered, and that is ignored so
        // super.onDestroy always runs.
        try { unregisterReceiver(kurulumAlici); } catch (Exception ignored) {}
        super.onDestroy();
    }

    /**
     * synchronized on the activity, so a second update call waits until the first has finished
     * instead of writing the same cache file at once.
     */
    private synchronized void indirVeKur(String adres) {
        try {
            // 1) Yetki: Android 8+ "bilinmeyen kaynaklardan yükleme" izni gerekir.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
                Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                // The update stops here; the page must call guncelle again after the user allows
                // installs.
                bildir("izin", -1);
                return;
            }

            // 2) İndir (ilerlemeyi bildirerek).
            File dosya = new File(getCacheDir(), "brarorel-guncelleme.apk");
            // Adds a timestamp query parameter, joined with "&" when the address already has a
            // query, so each request has a distinct URL.
            HttpURLConnection bag = (HttpURLConnection) new URL(
                    adres + (adres.contains("?") ? "&" : "?") + "t=" + System.currentTimeMillis()).openConnection();
            bag.setConnectTimeout(20000);
            bag.setReadTimeout(60000);
            long boyut = bag.getContentLengthLong();
            try (InputStream in = bag.getInputStream();
                    OutputStream out = new FileOutputStream(dosya)) {
                byte[] t = new byte[65536];
                int n;
                long oku = 0;
                int son = -1;
                while ((n = in.read(t)) > 0) {
                    out.write(t, 0, n);
                    oku += n;
                    // For example, with a size of 200000 and 65536-byte reads, the steps are 32
                    // (skipped), 65, 98 (skipped), 100; with an unknown size the value is -1, and
                    // since -1 % 5 is -1 no progress is reported.
                    int yuzde = boyut > 0 ? (int) (oku * 100 / boyut) : -1;
                    if (yuzde != son && yuzde % 5 == 0) {
                        son = yuzde;
                        bildir("iniyor", yuzde);
                    }
                }
            } finally {
                bag.disconnect();
            }

            // 3) PackageInstaller oturumu: bu sarmalayıcının KENDİSİNİ olduğu gibi günceller.
            bildir("kuruluyor", 100);
            PackageInstaller pi = getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            sp.setAppPackageName(getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 this asks that no confirmation be required; if the system still
                // needs one, the receiver gets STATUS_PENDING_USER_ACTION.
                sp.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
            // The session id is also the PendingIntent request code below, so intents from
            // different sessions stay separate.
            int oid = pi.createSession(sp);
            try (PackageInstaller.Session sess = pi.openSession(oid);
                    InputStream is = new FileInputStream(dosya);
                    OutputStream os = sess.openWrite("brarorel", 0, dosya.length())) {
                byte[] t = new byte[65536];
                int n;
                while ((n = is.read(t)) > 0) {
                    os.write(t, 0, n);
                }
                sess.fsync(os);
                os.close(); // commit öncesi yazma akışı kapalı olmalı
                Intent geri = new Intent(KURULUM).setPackage(getPackageName());
                int bayrak = PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                PendingIntent pe = PendingIntent.getBroadcast(this, oid, geri, bayrak);
                sess.commit(pe.getIntentSender());
            } catch (Exception e) {
                // Any failure after the session is created abandons it, then rethrows so the outer
                // catch reports "hata".
                pi.abandonSession(oid);
                throw e;
            }
        } catch (Exception e) {
            bildir("hata", -1);
        }
    }

    // WebView'e güncelleme durumunu bildir (sarmalayıcı bunu dinler).
    private void bildir(String durum, int yuzde) {
        runOnUiThread(() -> {
            if (wv != null) {
                // durum is always one of this file's fixed words, so wrapping it in single quotes
                // produces valid JavaScript; the call does nothing if the page has not defined the
                // callback.
                wv.evaluateJavascript("window.__mpGuncelleme&&window.__mpGuncelleme('"
                        + durum + "'," + yuzde + ")", null);
            }
        });
    }
}
