/*
 * Exercises the app's remaining web-service classes, each through a helper that starts the
 * AsyncTask, waits for its listener to append to the shared results list and returns that entry.
 * The @Before method logs in the known user, so app.loginBO holds a token for every call. Most
 * calls go to the stub server; the last three tests use answer() to point the app at a local
 * HttpServer returning a fixed JSON body, to show how the classes treat malformed success replies.
 */
package com.valdafen.android.runtheworld;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.sun.net.httpserver.HttpServer;
import com.valdafen.android.runtheworld.bo.LoginBO;
import com.valdafen.android.runtheworld.bo.PathBO;
import com.valdafen.android.runtheworld.ws.ActivateBoostCodeWS;
import com.valdafen.android.runtheworld.ws.CityWS;
import com.valdafen.android.runtheworld.ws.GetProfileWS;
import com.valdafen.android.runtheworld.ws.PathNearestWS;
import com.valdafen.android.runtheworld.ws.ProfileSaveWS;
import com.valdafen.android.runtheworld.ws.RequestExtensionWS;
import com.valdafen.android.runtheworld.ws.SetPurchasedWS;
import com.valdafen.android.runtheworld.ws.UserRegisterWS;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;


import static com.valdafen.android.runtheworld.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The web-service calls no screen makes, each with an input the server takes and one it refuses. */
@RunWith(RobolectricTestRunner.class)
public class WsCallsJobTest extends TestSupport {

    /**
     * Filled by the listeners and never cleared within a test; next() relies on it only growing.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void logIn() {
        app.loginBO = WebServiceTest.login(app, "runner@example.com", "run12345", new ArrayList<>());
    }

    /** A server that answers every operation with {@link #reply}: for replies the stub server never gives. */
    private static HttpServer odd;
    /**
     * Static and read on each request, so a later answer() changes what the already running server
     * replies.
     */
    private static String reply;

    /** Points the app's calls at the odd server, which answers json to each of them. */
    private void answer(String json) throws Exception {
        reply = json;
        // The server is created once per class and reused, but app.wsBaseUrl is set again each
        // time because each test gets a new Application.
        if (odd == null) {
            // Port 0 lets the OS choose a free port, read back below through getAddress().
            odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            odd.createContext("/", ex -> {
                ex.getRequestBody().readAllBytes();
                byte[] body = reply.getBytes(StandardCharsets.UTF_8);
                // The length sent is the UTF-8 byte count, not the string length, so
                // Content-Length matches the body for any characters.
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
            odd.start();
        }
        app.wsBaseUrl = "http://127.0.0.1:" + odd.getAddress().getPort() + "/apiBe/";
    }

    @AfterClass
    public static void stopOdd() {
        if (odd != null) {
            odd.stop(0);
        }
    }

    /** Waits for the next result a listener adds. */
    private Object next() {
        // The size is taken before waiting, and listener results reach the list through the main
        // looper that waitFor idles, so the entry returned is the one from the call just started.
        int before = results.size();
        waitFor(() -> results.size() > before);
        return results.get(results.size() - 1);
    }

    private Object setPurchased(JSONArray purchased) {
        SetPurchasedWS ws = new SetPurchasedWS(app, app, purchased);
        ws.setOnSetPurchased(results::add);
        ws.execute();
        return next();
    }

    private Object requestExtension(String account, String password) {
        RequestExtensionWS ws = new RequestExtensionWS(app, app, account, password);
        ws.setOnActivateCheckListener(results::add);
        ws.execute();
        return next();
    }

    private Object activateBoostCode(String code) {
        ActivateBoostCodeWS ws = new ActivateBoostCodeWS(app, app, code);
        ws.setOnActivateCheckListener(results::add);
        ws.execute();
        return next();
    }

    private PathBO pathNearest(LatLng position, int expectedCode) {
        final PathBO[] path = new PathBO[1];
        PathNearestWS ws = new PathNearestWS(app, app, "en-GB", position);
        ws.setOnPathsListener((pathBO, code) -> {
            path[0] = pathBO;
            results.add(code);
        });
        ws.execute();
        // expectedCode is boxed to Integer to match the boxed status code the listener stored.
        assertEquals(expectedCode, next());
        return path[0];
    }

    @Test
    public void setPurchasedStoresAListAndRefusesNone() throws Exception {
        JSONArray purchased = new JSONArray().put(new JSONObject().put("productId", "path_1"));
        // The listener adds a Boolean, so both results are compared as boxed values; a null list
        // is refused.
        assertEquals(true, setPurchased(purchased));
        assertEquals(false, setPurchased(null));
    }

    @Test
    public void requestExtensionTakesTheExpiredUserAndRefusesAWrongPassword() {
        // For these calls the listener adds the status code; a refusal also shows a toast, whose
        // text is checked after.
        assertEquals(200, requestExtension("expired@example.com", "old12345"));
        assertEquals(403, requestExtension("expired@example.com", "wrong"));
        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBoostCodeExtendsTheProfileOnceAndAUsedOneIsRefused() {
        assertEquals(200, activateBoostCode("BOOST-365"));
        GetProfileWS profile = new GetProfileWS(app, app);
        profile.setOnGetProfileListener((loginBO, code) -> results.add(loginBO));
        profile.execute();
        // Reading the profile after the boost shows the end date the server extended it to.
        assertEquals("31/12/2100", ((LoginBO) next()).dateTo);

        // The stub server starts once per class and keeps the code marked as used, so the same
        // code is now refused.
        assertEquals(403, activateBoostCode("BOOST-365"));
        assertEquals("Boost code not valid", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pathNearestGivesTheClosestPathAndNothingWithoutAPosition() {
        PathBO path = pathNearest(new LatLng(45.4643, 9.1912), 200);
        assertEquals("4", path.pathId);
        assertEquals("Corso Venezia", path.name);
        // A null position gives status 500 and a null path.
        assertNull(pathNearest(null, 500));
    }

    @Test
    public void aReplyWithoutStatusIsNeitherASavedProfileNorASignUp() throws Exception {
        // The body has no status field, so both classes report false even though the HTTP response
        // was 200.
        answer("{\"msg\":\"Saved\"}");
        ProfileSaveWS save = new ProfileSaveWS(app, app, app.loginBO);
        save.setonProfileSaveListener((result, msg) -> results.add(result));
        save.execute();
        assertEquals(false, next());

        UserRegisterWS register = new UserRegisterWS(app, app, "JOIN-AAAA", "new@example.com", "new12345", "it-IT", "New");
        register.setonUserRegisterListener(results::add);
        register.execute();
        assertEquals(false, next());
    }

    @Test
    public void aProfileLackingAFieldIsAnError() throws Exception {
        // A status of OK with a profile missing its other fields still ends in code 500.
        answer("{\"status\":\"OK\",\"userId\":\"1\",\"token\":\"tok-active-1\",\"profile\":{\"nickName\":\"Runner\"}}");
        GetProfileWS profile = new GetProfileWS(app, app);
        profile.setOnGetProfileListener((loginBO, code) -> results.add(code));
        profile.execute();
        assertEquals(500, next());
    }

    @Test
    public void aCityReplyWithTagsButNoCityIsAnError() throws Exception {
        // An empty Cities array with Tags present gives code 500.
        answer("{\"status\":\"OK\",\"Cities\":[],\"Tags\":[{\"ID_TAG\":\"1\",\"TAG_NAME\":\"Hills\",\"TAG_DESCRIPTION\":\"Climbs\"}]}");
        CityWS city = new CityWS(app, app, "en-GB", "9");
        city.setOnCityListener((cityBO, code) -> results.add(code));
        city.execute();
        assertEquals(500, next());
    }
}
