// Yer tutucu (stand-in): Android cihazının Robolectric'te olmayan parçaları. Capacitor'ın
// Bridge'inin dokunduğu WebView sağlayıcısı (ServiceWorkerController, geçerli WebView paketi),
// yazdırma servisi ve PackageInstaller oturumu. robolectric.properties'in shadows= anahtarı
// bunları her çalıştırmada kaydeder.
package com.brarorel.teacher;

import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Cihaz {

    // WebView sağlayıcısı: kurulu bir WebView paketi bildirir, sayfaya giden betikleri sırayla tutar.
    @Implements(WebView.class)
    public static class WebViewSaglayici extends ShadowWebView {
        public final List<String> betikler = new ArrayList<>();

        @Implementation
        protected static PackageInfo getCurrentWebViewPackage() {
            // Always reports this fixed package, unlike Android, which returns the WebView package
            // actually installed.
            PackageInfo p = new PackageInfo();
            p.packageName = "com.android.webview";
            p.versionName = "130.0.0.0";
            return p;
        }

        @Override
        @Implementation
        protected void evaluateJavascript(String betik, ValueCallback<String> geri) {
            super.evaluateJavascript(betik, geri);
            betikler.add(betik);
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class ServisIsciDenetimi {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                // Returns null, where Android returns the service worker settings object.
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient c) { }
            };
        }
    }

    // Yazdırma servisi: verilen işlerin adlarını tutar.
    @Implements(PrintManager.class)
    public static class YazdirmaServisi {
        public final List<String> isler = new ArrayList<>();

        @Implementation
        protected PrintJob print(String ad, PrintDocumentAdapter adaptor, PrintAttributes nitelik) {
            isler.add(ad);
            return null;
        }
    }

    // PackageInstaller oturumu: yazılan baytları ve sonucun gideceği IntentSender'ı tutar;
    // sonucu cihaz gibi (EXTRA_STATUS ile) bildirmek sınamaya kalır.
    @Implements(PackageInstaller.Session.class)
    public static class KurulumOturumu extends ShadowPackageInstaller.ShadowSession {
        public final ByteArrayOutputStream yazilan = new ByteArrayOutputStream();
        public volatile IntentSender sonuc;

        @Override
        @Implementation
        protected OutputStream openWrite(String ad, long konum, long boyut) { return yazilan; }

        @Override
        @Implementation
        protected void commit(IntentSender s) { sonuc = s; }
    }
}
