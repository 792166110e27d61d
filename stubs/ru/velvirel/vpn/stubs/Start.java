// The start: Robolectric hosts the app in place of a phone. It starts the backend stand-in, opens
// MainActivity, carries out the steps given in -Dvelvirel.steps (separated by ";": a text taps the
// view showing it, "hint=value" types into a field, "{code}" stands for the code of the last
// letter to the e-mail typed before), and after each step prints the screen's texts and saves it
// as target/velvirel-screen-N.png. README.md gives the command.
package ru.velvirel.vpn.stubs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public final class Start {
    private int shownOpened;

    @Test
    public void run() throws Exception {
        Backend backend = new Backend();
        backend.printCodes = true;
        try {
            // As after a refresh: the app connects to the stand-in's servers, never to the
            // addresses of its fallback list.
            RuntimeEnvironment.getApplication().getSharedPreferences("server_catalog", Context.MODE_PRIVATE)
                    .edit().putString("servers_json", backend.serversJson()).commit();
            Host host = Host.launch();
            show(host, 0, "запуск");
            String email = "";
            int number = 0;
            for (String step : System.getProperty("velvirel.steps", "").split(";")) {
                step = step.trim();
                if (step.isEmpty()) continue;
                int equals = step.indexOf('=');
                if (equals > 0) {
                    String value = step.substring(equals + 1);
                    if (value.contains("@")) email = value;
                    host.type(step.substring(0, equals), value.replace("{code}", String.valueOf(backend.codeFor(email))));
                } else {
                    host.tap(step);
                }
                show(host, ++number, step);
            }
            if (host.service() != null) {
                host.tap("Главная");
                host.tap("Отключить");
            }
        } finally {
            backend.stop();
        }
    }

    private void show(Host host, int number, String step) throws IOException {
        System.out.println("── " + number + ": " + step);
        for (String text : host.texts()) System.out.println("   " + text);
        for (; shownOpened < host.opened.size(); shownOpened++) {
            Intent intent = host.opened.get(shownOpened);
            System.out.println("   (открыто: " + (intent.getDataString() != null ? intent.getDataString() : intent) + ")");
        }
        View root = host.activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/velvirel-screen-" + number + ".png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("   → " + file.getPath());
    }
}
