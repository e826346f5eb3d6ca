package com.ralnetro.icpooch;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import standin.StandInServer;

/**
 * Starts the app under Robolectric, as a phone would, and lets a person use it: it prints the
 * screen, then reads one command a line from standard input and prints the screen after each.
 * With -Dicpooch.base_url unset it starts the stand-in server itself.
 *
 *   tap NAME | type NAME TEXT | select NAME ITEM | back | wait SECONDS | wifi SSID[,SSID...]
 *   power connected|disconnected | network connected|disconnected | screen-off SECONDS
 *   png FILE | quit     (NAME: a view's id name or its text; "-": the first field)
 * It draws each screen in target/screen.png before it prints it, as a phone draws its frames
 * (a pager's scroll moves then). With -Dphone.manufacturer set (Amazon: a Kindle) the phone
 * reports that maker.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        StandInServer server = null;
        if (System.getProperty("icpooch.base_url", "").isEmpty()) {
            server = new StandInServer(0, 3600, "1.0", System.out);
            System.setProperty("icpooch.base_url", server.url());
        }
        Result result = new JUnitCore().run(Request.method(Session.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        if (server != null) server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        @Test
        public void run() throws Exception {
            String manufacturer = System.getProperty("phone.manufacturer", "");
            if (!manufacturer.isEmpty()) ShadowBuild.setManufacturer(manufacturer);
            Host host = new Host();
            Phone.attach(host);
            host.launch().waitFor(1500);
            show(host);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                String[] words = line.trim().split("\\s+", 3);
                if (words[0].isEmpty() || words[0].startsWith("#")) continue;
                System.out.println("> " + line.trim());
                try {
                    switch (words[0]) {
                        case "tap": host.tap(rest(words)); break;
                        case "type": host.type(words[1], words.length > 2 ? words[2] : ""); break;
                        case "select": host.select(words[1], words[2]); break;
                        case "back": host.back(); break;
                        case "wait": host.waitFor((long) (Double.parseDouble(words[1]) * 1000)); break;
                        case "wifi": Phone.scanResults(host, rest(words).split(",")); break;
                        case "power": Phone.power(host, words[1].equals("connected")); break;
                        case "network": Phone.network(host, words[1].equals("connected")); break;
                        case "screen-off": Phone.screenOffTimeout(Integer.parseInt(words[1])); break;
                        case "png": host.savePng(words[1]); System.out.println("saved " + words[1]); break;
                        case "quit": host.shutdown(); return;
                        default: System.out.println("unknown command: " + words[0]);
                    }
                    host.waitFor(500);
                } catch (RuntimeException e) {
                    System.out.println("! " + e.getMessage());
                }
                show(host);
            }
            host.shutdown();
        }

        /** The new log lines, then the screen: drawn first, as a phone draws its frames, then printed. */
        private void show(Host host) {
            printLog();
            savePng(host);
            System.out.print(host.screen());
        }

        /** The screen, drawn by Robolectric's native graphics, in target/screen.png. */
        private static void savePng(Host host) {
            try {
                host.savePng("target/screen.png");
            } catch (RuntimeException e) {
                System.out.println("! no PNG: " + e);
            }
        }

        private int logged = 0;

        /** The SDK's and the conference service's log lines since the last call. */
        private void printLog() {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (; logged < logs.size(); logged++) {
                ShadowLog.LogItem item = logs.get(logged);
                if (item.tag.startsWith("elviRia") || item.tag.equals("ElviriaService")) {
                    System.out.println("log " + item.tag + ": " + item.msg);
                }
            }
        }

        private static String rest(String[] words) {
            return words.length == 3 ? words[1] + " " + words[2] : words[1];
        }
    }
}
