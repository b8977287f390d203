/*
 * Checks two v3 API handlers on a running server through HTTP clients that each keep one signed-in
 * session. The class extends ApiCalls, so the inherited @BeforeAll and @AfterAll start the server
 * before both tests and stop it after them. The upload name and the personalization key carry
 * System.nanoTime(), so repeated runs on the same data get fresh names. Each test acts as the
 * administrator first, then adds less privileged users through addUser and expects code 4002 where
 * the administrator succeeds.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.ApiCalls.addUser;
import static com.calvodex.servicedesk.ApiCalls.call;
import static com.calvodex.servicedesk.ApiCalls.form;
import static com.calvodex.servicedesk.ApiCalls.signIn;
import static com.calvodex.servicedesk.ApiCalls.upload;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.ApiCalls;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpClient;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The v3 upload of login customisation files (FileHandler) and the global personalisation
 * entity (GlobalPersonalizeHandler), on a started server.
 */
public class FileAndGlobalPersonalizeHandlerTest extends ApiCalls
{
	/**
	 * Reads response_status.status_code from a v3 JSON answer. A body without that object throws
	 * JSONException, so a non-JSON error page fails the test at once instead of being compared.
	 */
	private static int statusCode(String body)
	{
		return new JSONObject(body).getJSONObject("response_status").getInt("status_code");
	}

	@Test
	public void loginCustomizationUploadKeepsNameDeduplicatesAndRefusesEscapes() throws Exception
	{
		// A real 2×2 RGB PNG is encoded in memory, so the upload carries valid image bytes and the
		// stored file can be compared byte for byte.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		HttpClient admin = signIn("administrator", "administrator");
		String name = "logo" + System.nanoTime();
		// The test checks and removes files here directly on disk, in the custom/login folder
		// under the server root.
		File dir = new File(SDDataManager.getInstance().getRootDir() + "custom/login");
		try
		{
			// The first upload keeps the given name: content_url is the path relative to the root,
			// and the bytes on disk equal the PNG that was sent.
			JSONObject file = new JSONObject(upload(admin, "/api/v3/files/upload?for=LOGINCUSTOMIZATION", name + ".png", png.toByteArray()).body()).getJSONObject("file");
			assertEquals("custom/login/" + name + ".png", file.getString("content_url"));
			assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(dir, name + ".png").toPath()));
			// Uploading the same name again does not overwrite the first file. The answer names
			// the copy with _1 before the extension, so logo123.png becomes logo123_1.png.
			file = new JSONObject(upload(admin, "/api/v3/files/upload?for=LOGINCUSTOMIZATION", name + ".png", png.toByteArray()).body()).getJSONObject("file");
			assertEquals(name + "_1.png", file.getString("name"));

			// A name starting with ../ is refused with 4001, and no file appears one folder up,
			// beside custom/login.
			assertEquals(4001, statusCode(upload(admin, "/api/v3/files/upload?for=LOGINCUSTOMIZATION", "../" + name + ".png", png.toByteArray()).body()));
			assertFalse(new File(dir.getParentFile(), name + ".png").exists());
			// A for value other than LOGINCUSTOMIZATION, here LOGO, gets the same 4001.
			assertEquals(4001, statusCode(upload(admin, "/api/v3/files/upload?for=LOGO", name + ".png", png.toByteArray()).body()));
			// A user added with no roles is refused with 4002, even for a valid upload.
			addUser("uploader12", "Upload12!x");
			assertEquals(4002, statusCode(upload(signIn("uploader12", "Upload12!x"), "/api/v3/files/upload?for=LOGINCUSTOMIZATION", name + ".png", png.toByteArray()).body()));
		}
		finally
		{
			// Both possible copies are removed even when an assertion failed. File.delete returns
			// false for a file that was never created, and that result is ignored.
			new File(dir, name + ".png").delete();
			new File(dir, name + "_1.png").delete();
		}
	}

	@Test
	public void personalizationIsKeptWithHistoryAndHelpdeskConfigWritesOnlyRequestLayouts() throws Exception
	{
		HttpClient admin = signIn("administrator", "administrator");
		String key = "theme_settings_" + System.nanoTime();
		// The POST body is form data whose input_data field holds the JSON. The id in the answer
		// addresses the entry in every later call.
		JSONObject added = new JSONObject(call(admin, "POST", "/api/v3/global_personalizations", form("input_data", "{\"global_personalization\":{\"key\":\"" + key + "\",\"data\":\"blue\"}}")).body()).getJSONObject("global_personalization");
		long id = added.getLong("id");
		// PUT sends only data, so the key stays as created.
		call(admin, "PUT", "/api/v3/global_personalizations/" + id, form("input_data", "{\"global_personalization\":{\"data\":\"green\"}}"));
		assertEquals("green", new JSONObject(call(admin, "GET", "/api/v3/global_personalizations/" + id, null).body()).getJSONObject("global_personalization").getString("data"));

		// History keeps one entry per write, oldest first. The creation diff lists the key under
		// the field name and the data, with current values only. The update diff lists data with
		// both its previous and current value.
		JSONArray history = new JSONObject(call(admin, "GET", "/api/v3/global_personalizations/" + id + "/history", null).body()).getJSONArray("history");
		assertEquals(2, history.length());
		assertEquals(key, history.getJSONObject(0).getString("name"));
		assertEquals("[{\"field\":\"name\",\"current_value\":\"" + key + "\"},{\"field\":\"data\",\"current_value\":\"blue\"}]", history.getJSONObject(0).getJSONArray("diff").toString());
		assertEquals("[{\"field\":\"data\",\"previous_value\":\"blue\",\"current_value\":\"green\"}]", history.getJSONObject(1).getJSONArray("diff").toString());

		// The HelpdeskConfig role is granted through SQL by addUser. This user may neither change
		// an entry the administrator made, with or without key in the body, nor read its history,
		// and the data stays green.
		addUser("hdconfig12", "Hdconfig12!x", "HelpdeskConfig");
		HttpClient config = signIn("hdconfig12", "Hdconfig12!x");
		assertEquals(4002, statusCode(call(config, "PUT", "/api/v3/global_personalizations/" + id, form("input_data", "{\"global_personalization\":{\"key\":\"" + key + "\",\"data\":\"red\"}}")).body()));
		assertEquals(4002, statusCode(call(config, "PUT", "/api/v3/global_personalizations/" + id, form("input_data", "{\"global_personalization\":{\"data\":\"red\"}}")).body()));
		assertEquals("green", new JSONObject(call(admin, "GET", "/api/v3/global_personalizations/" + id, null).body()).getJSONObject("global_personalization").getString("data"));
		assertEquals(4002, statusCode(call(config, "GET", "/api/v3/global_personalizations/" + id + "/history", null).body()));
		// The same user may create an entry under the fixed key request_details_requester_layout.
		// The answer carries status 2000, the entry has one history row, and a later PUT on it
		// also answers 2000.
		JSONObject layout = new JSONObject(call(config, "POST", "/api/v3/global_personalizations", form("input_data", "{\"global_personalization\":{\"key\":\"request_details_requester_layout\",\"data\":\"two columns\"}}")).body());
		assertEquals(2000, statusCode(layout.toString()));
		long layoutId = layout.getJSONObject("global_personalization").getLong("id");
		assertEquals(1, new JSONObject(call(config, "GET", "/api/v3/global_personalizations/" + layoutId + "/history", null).body()).getJSONArray("history").length());
		assertEquals(2000, statusCode(call(config, "PUT", "/api/v3/global_personalizations/" + layoutId, form("input_data", "{\"global_personalization\":{\"data\":\"three columns\"}}")).body()));
		// A user without roles cannot change that layout entry.
		addUser("plainuser12", "Plainuser12!x");
		assertEquals(4002, statusCode(call(signIn("plainuser12", "Plainuser12!x"), "PUT", "/api/v3/global_personalizations/" + layoutId, form("input_data", "{\"global_personalization\":{\"data\":\"one column\"}}")).body()));
	}
}
