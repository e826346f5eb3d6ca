/*
 * Checks rules of the SDK layer under Robolectric. It covers argument checks and result replay in
 * client authorization, how a result object turns codes and exceptions into text, level filtering
 * and re-entrant logging in the SDK logger, the device model before a context exists, and how the
 * audio recorder cuts reads into fixed frames. Each test starts the test backend first. The
 * authorization test counts server-side logins by scanning the backend's log, so it compares
 * counts before and after a call rather than absolute numbers.
 */
package com.elviria.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elviria.core.ClientCore.AudioBufferPtr;
import com.elviria.core.ClientCore.AudioChannelPtr;
import com.elviria.core.ClientCore.AudioRecorder;
import com.elviria.core.LoggerListener;
import com.elviria.core.Utils.InternalLoggerListener;
import com.elviria.core.Utils.LogSdk;
import com.elviria.core.sdk_error;
import com.elviria.sdk.interfaces.elviRiaSdkResult;
import com.ralnetro.icpooch.Host;
import com.ralnetro.icpooch.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    private elviRiaClient client;
    /**
     * Every listener callback in the authorization test appends here, so the list's size tells how
     * many answers have arrived.
     */
    private final List<elviRiaSdkResult> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        // only this test's client talks to the server: the app's own start is not run
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        elviRiaClient.setContext(RuntimeEnvironment.getApplication());
        client = elviRiaClient.sharedInstance();
    }

    private static int authorizations() {
        // Counts the "SDK authorized" entries in the backend log. A split with limit -1 keeps
        // trailing empty pieces, so a log that ends with the phrase still counts; two entries give
        // three pieces, minus one is 2.
        return TestBackend.log.toString().split("SDK authorized", -1).length - 1;
    }

    @Test
    public void authorizeClientChecksItsArgumentsAndReplaysTheResultForTheSameToken() {
        // A token made only of a space is refused like an empty one, with IllegalArgumentException
        // thrown by the call itself rather than reported through the listener.
        try {
            client.authorizeClient(" ", results::add);
            fail("an empty token is refused");
        } catch (IllegalArgumentException expected) {
        }
        try {
            client.authorizeClient("app-token", null);
            fail("a missing listener is refused");
        } catch (IllegalArgumentException expected) {
        }

        Host host = new Host();
        // Counts are taken relative to this value, because the backend log can already hold logins
        // from earlier tests.
        int before = authorizations();
        client.authorizeClient("app-token", results::add);
        assertTrue(host.waitUntil(() -> results.size() == 1, 5000));
        assertEquals(sdk_error.OK, results.get(0).getResult());
        assertTrue(client.isAuthorized());
        assertEquals(before + 1, authorizations());

        // Asking again with the same token hands back the very same result object and makes no new
        // login on the server.
        client.authorizeClient("app-token", results::add);
        assertTrue(host.waitUntil(() -> results.size() == 2, 5000));
        assertSame(results.get(0), results.get(1));
        assertEquals(before + 1, authorizations());

        // A different token goes to the server again, which raises the count to two above the
        // start.
        client.authorizeClient("other-token", results::add);
        assertTrue(host.waitUntil(() -> results.size() == 3, 5000));
        assertEquals(before + 2, authorizations());
    }

    @Test
    public void resultImplReportsItsCodeOrItsException() {
        // An int code is read as an sdk_error ordinal, and the description is the constant's name.
        elviRiaSdkResultImpl error = new elviRiaSdkResultImpl(sdk_error.Error.ordinal());
        assertEquals(sdk_error.Error, error.getResult());
        assertEquals("Error", error.getDescription());
        // A result built from an exception reports InvalidOperation and takes the exception's
        // message as its description.
        elviRiaSdkResultImpl failed = new elviRiaSdkResultImpl(new Exception("no network"));
        assertEquals(sdk_error.InvalidOperation, failed.getResult());
        assertEquals("no network", failed.getDescription());
        // toString puts the code and the description in a fixed format, with no space after the
        // first equals sign.
        assertEquals("[Code =OK, Description = OK]", new elviRiaSdkResultImpl(0).toString());
    }

    @Test
    public void logSdkPassesOnlyLinesAtOrAboveTheListenersLevel() {
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        // The listener keeps only lines ending in " line", so other SDK log output does not
        // disturb the check.
        InternalLoggerListener.getInstance().SetClientListener(new LoggerListener() {
            @Override
            public void OnLog(LogLevel level, String module, String data) {
                if (data.endsWith(" line")) lines.add(level + " " + data);
            }
        }, LoggerListener.LogLevel.Info);
        // With the level set to Info, the debug line is dropped and the info and error lines pass
        // in order.
        LogSdk.d("t", "debug line");
        LogSdk.i("t", "info line");
        LogSdk.e("t", "error line");
        assertTrue(new Host().waitUntil(() -> lines.size() >= 2, 2000));
        assertEquals("[Info info line, Error error line]", lines.toString());
    }

    @Test
    public void aListenerThatLogsWhileItHandlesALineKeepsTheLoggerRunning() {
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        InternalLoggerListener.getInstance().SetClientListener(new LoggerListener() {
            @Override
            public void OnLog(LogLevel level, String module, String data) {
                if (data.endsWith(" line")) lines.add(data);
                // Logging from inside OnLog re-enters the logger; the test needs this echo to
                // arrive too, and the later lines must not be blocked or dropped.
                if (data.equals("first line")) LogSdk.i("t", "echoed line");
            }
        }, LoggerListener.LogLevel.Info);
        // The lines are written from a separate daemon thread, so a stalled logger fails the wait
        // below instead of hanging the test thread.
        Thread writer = new Thread(() -> {
            LogSdk.i("t", "first line");
            LogSdk.i("t", "second line");
        });
        writer.setDaemon(true);
        writer.start();
        assertTrue(new Host().waitUntil(() -> lines.size() >= 3, 2000));
        // The lines are compared as sets because the echoed line can arrive before or after the
        // second line.
        assertEquals(new HashSet<>(Arrays.asList("first line", "echoed line", "second line")), new HashSet<>(lines));
    }

    @Test
    public void modelIsThePlainModelNameBeforeTheContextIsSet() {
        // With no context, model() gives Build.MODEL alone; the context is put back afterwards so
        // later tests still have it.
        Config.setContext(null);
        assertEquals(android.os.Build.MODEL, DeviceDetector.model());
        Config.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theRecorderCarriesTheRestOfAReadIntoTheNextFrame() throws Exception {
        // This counter is shared with the source, so every read continues the byte sequence where
        // the last read stopped.
        final int[] next = new int[1];
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                // Fills 1000 bytes with a running counter cast to byte, so the value wraps every
                // 256 and each output byte shows its position in the whole stream.
                for (int i = 0; i < 1000; i++) buffer.put(i, (byte) next[0]++);
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                return 1000;   // not a whole number of 640-byte frames
            }
        });
        AudioRecorder recorder = new AudioRecorder();
        AudioChannelPtr heard = new AudioChannelPtr("heard");
        // Wraps the recorder's native output as a channel and connects it to heard, which the test
        // reads frames from.
        new AudioChannelPtr(recorder.getOutputNative(), "recorder").Connect(heard);
        recorder.start();
        new Host().waitFor(200);
        recorder.stop();
        // Four 640-byte frames span 2560 bytes and cut across read edges. Frame 1 takes bytes 640
        // to 999 from the first 1000-byte read and bytes 1000 to 1279 from the next, so leftovers
        // must carry over between reads.
        ByteBuffer frame = ByteBuffer.allocate(640);
        for (int k = 0; k < 4; k++) {
            heard.RequestData(new AudioBufferPtr(0, 640)).copyData(frame);
            // Byte j of frame k must equal (640*k + j) cast to byte. For frame 1, byte 360 is
            // stream position 1000, the first byte of the second read, which casts to -24.
            for (int j = 0; j < 640; j++) assertEquals("byte " + j + " of frame " + k, (byte) (640 * k + j), frame.get(j));
        }
    }
}
