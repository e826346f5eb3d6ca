package com.ralnetro.icpooch;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.ralnetro.icpooch.api.APIv1Client;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URI;

import standin.StandInServer;

/** The stand-in server for the tests, at the icpooch.base_url that surefire sets, and a fresh app. */
public class TestBackend {

    private static StandInServer server;
    public static final ByteArrayOutputStream log = new ByteArrayOutputStream();

    /** Starts the server if it is not running, and forgets the app's state, as a new process would. */
    public static void start() throws Exception {
        if (server == null) {
            server = new StandInServer(URI.create(url()).getPort(), 3600, "2.5.0", new PrintStream(log, true));
        }
        APIv1Client.sInstance = null;
        Field loginManager = Class.forName("com.ralnetro.icpooch.api.LoginManager").getDeclaredField("sInstance");
        loginManager.setAccessible(true);
        loginManager.set(null, null);
        // a new process has no SDK client yet
        Field sdkClient = Class.forName("com.elviria.sdk.api.elviRiaClientImpl").getDeclaredField("clientInstance");
        sdkClient.setAccessible(true);
        sdkClient.set(null, null);
        org.robolectric.util.ReflectionHelpers.setStaticField(com.elviria.core.media.elviRiaCamera.class, "configuration", null);
        // as the app does at its start, and before its first request
        APIv1Client client = APIv1Client.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        Field requestHandler = APIv1Client.class.getDeclaredField("mRequestHandler");
        requestHandler.setAccessible(true);
        while (requestHandler.get(client) == null) Thread.sleep(5);
    }

    public static void stop() {
        if (server != null) server.stop();
        server = null;
    }

    public static StandInServer server() {
        return server;
    }

    public static String url() {
        return System.getProperty("icpooch.base_url");
    }

    /** Creates an account on the server, as another phone would. */
    public static String register(String email, String password) throws Exception {
        HttpResponse<JsonNode> r = Unirest.post(url() + "/api/v1/register.json")
                .field("user[email]", email).field("user[fname]", "Ada").field("user[lname]", "Lovelace")
                .field("user[new_password][password]", password)
                .field("user[new_password][confirm_password]", password).asJson();
        if (r.getCode() != 200) throw new IllegalStateException(r.getBody().toString());
        return email;
    }

    /** An access token for the account, as another phone would get it. */
    public static String token(String email, String password) throws Exception {
        JSONObject body = Unirest.post(url() + "/oauth/token").field("grant_type", "password")
                .field("username", email).field("password", password).asJson().getBody().getObject();
        return body.getString("access_token");
    }

    /** Adds a device to the account, as another phone of the user would; answers its JSON. */
    public static JSONObject addDevice(String email, String nickname) throws Exception {
        return Unirest.post(url() + "/api/v1/devices.json")
                .header("Authorization", "Bearer " + token(email, "pw"))
                .field("device[nickname]", nickname)
                .field("device[metadata][electric_imp_agent_url]", "http://agent/1")
                .asJson().getBody().getObject();
    }

    /** Launches the app and logs in through its login page (password "pw"). */
    public static void logIn(Host host, String email) {
        host.launch();
        if (!host.waitUntil(() -> host.top() instanceof LoginActivity, 10000)) throw new AssertionError("no login page");
        host.tap("btn_login").type("et_email", email).type("et_pw1", "pw").tap("btn_login");
        if (!host.waitUntil(() -> !(host.top() instanceof LoginActivity), 10000)) throw new AssertionError("not logged in");
    }

    /** The device that the main screen shows, or null. */
    public static com.ralnetro.icpooch.api.Device shownDevice(Host host) {
        android.app.Fragment fragment = host.top() == null ? null
                : host.top().getFragmentManager().findFragmentById(R.id.content_frame);
        return fragment instanceof DeviceFragment
                ? (com.ralnetro.icpooch.api.Device) fragment.getArguments().getSerializable(Extras.EXTRA_DEVICE) : null;
    }

    private static int accounts = 0;

    /** A new address for each account the tests make. */
    public static String newEmail() {
        return "user" + (++accounts) + "-" + System.nanoTime() % 100000 + "@example.com";
    }
}
