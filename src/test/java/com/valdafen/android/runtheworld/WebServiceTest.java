/*
 * Runs the app's login, categories and download classes against the stub server that TestSupport
 * starts, waiting on the main looper for each AsyncTask's listener. login is shared with
 * WsCallsJobTest: it runs LoginWS and returns the LoginBO its listener got, appending the status
 * code to the caller's list. The second test stores a login in app.loginBO before its calls, then
 * unzips the downloaded file and reads its contents.
 */
package com.valdafen.android.runtheworld;

import com.valdafen.android.runtheworld.bo.CategoryBO;
import com.valdafen.android.runtheworld.bo.LoginBO;
import com.valdafen.android.runtheworld.utils.ZipUtils;
import com.valdafen.android.runtheworld.ws.CategoriesWS;
import com.valdafen.android.runtheworld.ws.DownloadWS;
import com.valdafen.android.runtheworld.ws.LoginWS;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;


import static com.valdafen.android.runtheworld.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The app's ws classes against the stub server that rtw.baseUrl points them at. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest extends TestSupport {


    /**
     * The codes list doubles as the completion signal: waiting until it grows past its size before
     * the call lets one list collect several logins' codes in order, which is why the first test
     * reads index 0 and then 1.
     */
    static LoginBO login(ApplicationRTW app, String account, String password, List<Integer> codes) {
        final LoginBO[] result = new LoginBO[1];
        LoginWS ws = new LoginWS(app, app, account, password);
        ws.setOnLoginListener((loginBO, statusCode) -> {
            result[0] = loginBO;
            codes.add(statusCode);
        });
        int before = codes.size();
        ws.execute();
        waitFor(() -> codes.size() > before);
        return result[0];
    }

    @Test
    public void loginGivesTheKnownUserAndRefusesAWrongPassword() {
        // The application built wsBaseUrl from the rtw.baseUrl property set in startServer, with
        // /apiBe/ appended.
        assertEquals(server.baseUrl() + "/apiBe/", app.wsBaseUrl);
        List<Integer> codes = new ArrayList<>();
        LoginBO user = login(app, "runner@example.com", "run12345", codes);
        assertEquals(200, (int) codes.get(0));
        assertEquals("1", user.userId);
        assertEquals("tok-active-1", user.token);
        assertEquals("Runner", user.nickName);

        // A refused login still calls the listener, with a null LoginBO and status 403.
        assertNull(login(app, "runner@example.com", "wrong", codes));
        assertEquals(403, (int) codes.get(1));
    }

    @Test
    public void categoriesAndThePathZipComeFromTheServersData() throws Exception {
        app.loginBO = login(app, "runner@example.com", "run12345", new ArrayList<>());
        final List<List<CategoryBO>> lists = new ArrayList<>();
        CategoriesWS categories = new CategoriesWS(app, app, "en-GB", "C");
        categories.setOnCategoriesListener((list, code) -> lists.add(code == 200 ? list : null));
        categories.execute();
        waitFor(() -> !lists.isEmpty());
        assertEquals(2, lists.get(0).size());
        assertEquals("City runs", lists.get(0).get(0).name);

        final String[] zip = new String[1];
        DownloadWS download = new DownloadWS(app, app, "en-GB", "1");
        download.setOnDownloaded((filename, code) -> zip[0] = code + " " + filename);
        download.execute();
        waitFor(() -> zip[0] != null);
        assertTrue(zip[0], zip[0].startsWith("200 "));

        // substring(4) drops the three-digit code and the space the listener put in front of the
        // filename; for path id 1 the checks below expect the files under folder 1.
        ZipUtils.unzip(app, new File(zip[0].substring(4)));
        File json = new File(app.getFilesDir(), "1/1.json");
        JSONObject geo = new JSONObject(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8));
        assertEquals("FeatureCollection", geo.getString("type"));
        assertTrue(new File(app.getFilesDir(), "1/intro.mp3").isFile());
    }
}
