package com.syromex.bigdl;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.util.function.Consumer;

import stub.api.ApiServer;

/**
 * Runs the local stand-in for the app's API server (stubs/server, {@link ApiServer}) for tests:
 * started once per JVM on the port named by the system property api.port (18080 by default, the
 * port in R.string.server), and emptied of members, tokens, redemptions and orders before each
 * test, and the app's singletons dropped as in a new process. Use as {@code @Rule public final ApiServerRule api = new ApiServerRule();}.
 * <p>
 * Robolectric can load this class again in another sandbox class loader, where ApiServer's static
 * state is a fresh copy; the running server is therefore reached through the JDK-typed control
 * the server leaves in the system properties, never through a second start on the same port.
 */
public class ApiServerRule extends ExternalResource {

    public static final int PORT = Integer.parseInt(System.getProperty("api.port", "18080"));

    @Override
    protected void before() throws Exception {
        control("reset");
        Jobs.freshProcess();
    }

    /** The base URL the app's string resource "server" must hold. */
    public static String baseUrl() {
        return "http://localhost:" + PORT + "/";
    }

    /** Makes every access token issued so far expire, so the next call gets a 401. */
    public static void expireTokens() throws IOException {
        control("expire");
    }

    /** The referral code the server gives the member with this e-mail address. */
    public static String referralCode(String email) {
        return ApiServer.referralCode(email);
    }

    /** Sends "reset", "expire" or "stop" to the server of this JVM, starting it when none runs. */
    @SuppressWarnings("unchecked")
    public static synchronized void control(String command) throws IOException {
        Object control = System.getProperties().get(ApiServer.CONTROL_PROPERTY);
        if (!(control instanceof Consumer)) {
            ApiServer.start(PORT);
            control = System.getProperties().get(ApiServer.CONTROL_PROPERTY);
        }
        ((Consumer<String>) control).accept(command);
    }
}
