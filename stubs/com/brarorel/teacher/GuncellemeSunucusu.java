// Yer tutucu (stand-in): https://updates.example/ güncelleme sunucusu. Verilen klasördeki
// dosyaları bu makinede 127.0.0.1:443'te HTTPS ile sunar (JDK'nın HttpsServer'ı). Anahtarı,
// derlemede keytool ile yapılan ve javax.net.ssl.trustStore ayarının güvendiği sertifikadır;
// updates.example'ı 127.0.0.1'e surefire'ın jdk.net.hosts.file ayarı yöneltir.
package com.brarorel.teacher;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GuncellemeSunucusu {

    public static HttpsServer baslat(Path klasor) throws Exception {
        char[] parola = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore anahtarlar = KeyStore.getInstance(
                new File(System.getProperty("javax.net.ssl.trustStore")), parola);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(anahtarlar, parola);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer sunucu = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        sunucu.setHttpsConfigurator(new HttpsConfigurator(ssl));
        sunucu.createContext("/", istek -> {
            Path dosya = klasor.resolve(istek.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(dosya)) {
                istek.sendResponseHeaders(200, Files.size(dosya));
                try (OutputStream out = istek.getResponseBody()) {
                    Files.copy(dosya, out);
                }
            } else {
                istek.sendResponseHeaders(404, -1);
            }
            istek.close();
        });
        sunucu.start();
        return sunucu;
    }
}
