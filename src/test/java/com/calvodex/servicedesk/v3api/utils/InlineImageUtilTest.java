/*
 * Exercises InlineImageUtil against a running server, partly over HTTP with ApiCalls's helpers and
 * partly in-process. Each test creates a global_personalization over the API and uploads a PNG for
 * it. handleHTMLContent then rewrites the image URLs in a piece of HTML and records its changes in
 * a DataObject, which DataAccessUtil.update saves. The image is then fetched with a session, with
 * a key token, or with neither. The second test also covers copying a file from a plain directory,
 * the media and file rows, token checks per user and entity, and marking files deleted. Its
 * credentials stay on the thread until signOut clears them.
 */
package com.calvodex.servicedesk.v3api.utils;

import static com.calvodex.servicedesk.ApiCalls.call;
import static com.calvodex.servicedesk.ApiCalls.download;
import static com.calvodex.servicedesk.ApiCalls.form;
import static com.calvodex.servicedesk.ApiCalls.signIn;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.ApiCalls;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Inline images of an entity's HTML through InlineImageUtil's public calls, on the entity
 * global_personalization (whose "images" are media).
 */
public class InlineImageUtilTest extends ApiCalls
{
	@AfterEach
	public void signOut()
	{
		// Clears the credentials that the second test puts on the thread for isValidToken.
		AuthUtil.setUserCredential(null);
	}

	private static long addPersonalization(HttpClient admin) throws Exception
	{
		// The nanoTime suffix gives each call a distinct key, so a test can create several
		// records. The new record's id is read back from the JSON response.
		String body = call(admin, "POST", "/api/v3/global_personalizations", form("input_data", "{\"global_personalization\":{\"key\":\"banner_" + System.nanoTime() + "\",\"data\":\"\"}}")).body();
		return new JSONObject(body).getJSONObject("global_personalization").getLong("id");
	}

	/**
	 * A black PNG image of the size.
	 */
	private static byte[] png(int width, int height) throws Exception
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image has all-zero pixels, which makes it black; encoding it gives
		// real PNG bytes that the upload accepts.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
		return png.toByteArray();
	}

	@Test
	public void imageOfTheHtmlIsServedWithTheSessionOrItsToken() throws Exception
	{
		HttpClient admin = signIn("administrator", "administrator");
		long id = addPersonalization(admin);
		byte[] png = png(2, 2);
		InlineImageUtil util = InlineImageUtil.getInstance();
		String reqPath = "/global_personalizations/" + id;
		JSONObject uploaded = util.uploadStreamAsImage(reqPath + "/images", new BufferedInputStream(new ByteArrayInputStream(png)), "logo.png", 2L);
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		// The DataObject only collects the changes; nothing is saved until the update on the next
		// line.
		String content = InlineImageUtil.handleHTMLContent(dobj, "global_personalization", id, "data", 2L, "<img src=\"" + uploaded.getString("content-url") + "\">", reqPath);
		DataAccessUtil.getInstance().update(dobj);
		// Takes the text from the first "/api/v3/" to the last quote, which is the closing quote
		// of the single src attribute.
		String url = content.substring(content.indexOf("/api/v3/"), content.lastIndexOf('"'));
		// The rewritten URL puts the entity id into the path. The upload's own content-url has no
		// entity id (see the second test).
		assertEquals("/api/v3" + reqPath + "/images/" + uploaded.getLong("id"), url);

		HttpResponse<byte[]> image = download(admin, url);
		assertEquals(200, image.statusCode());
		assertEquals("image/png", image.headers().firstValue("Content-Type").get());
		assertArrayEquals(png, image.body());
		String tokened = util.appendImageToken(content, "global_personalization", id);
		// A fresh client carries no session cookie, so only a key can grant access.
		HttpClient stranger = HttpClient.newHttpClient();
		assertArrayEquals(png, download(stranger, tokened.substring(tokened.indexOf("/api/v3/"), tokened.lastIndexOf('"'))).body());
		assertEquals(401, download(stranger, url).statusCode());
		// A key made for a different personalization is refused with 403, so a key only works for
		// the entity it was made for.
		assertEquals(403, download(stranger, url + "?key=" + util.getImageToken("global_personalization", addPersonalization(admin), null)).statusCode());
		assertEquals(403, download(stranger, url + "?key=wrong").statusCode());
		// An unknown media id gives 404 even with the administrator's session.
		assertEquals(404, download(admin, "/api/v3" + reqPath + "/images/987654321").statusCode());
	}

	@Test
	public void htmlImagesAreStoredAssociatedCopiedTokenedAndDeleted() throws Exception
	{
		HttpClient admin = signIn("administrator", "administrator");
		long id = addPersonalization(admin);
		byte[] png = png(3, 2);
		InlineImageUtil util = InlineImageUtil.getInstance();
		String reqPath = "/global_personalizations/" + id;

		// An upper-case extension is still accepted as a PNG.
		JSONObject uploaded = util.uploadStreamAsImage(reqPath + "/images", new BufferedInputStream(new ByteArrayInputStream(png)), "shot.PNG", 2L);
		long mediaId = uploaded.getLong("id");
		assertEquals("/api/v3/global_personalizations/images/" + mediaId, uploaded.getString("content-url"));
		// The bytes are checked, not the name: text named note.png is refused with an exception.
		assertThrows(SDPAPIException.class, () -> util.uploadStreamAsImage(reqPath + "/images", new BufferedInputStream(new ByteArrayInputStream("not an image".getBytes(StandardCharsets.UTF_8))), "note.png", 2L));

		// A file under HOME_DIR, outside the media store, in a new directory per run; the finally
		// block removes it.
		String legacyDir = "inlineimages/test" + System.nanoTime();
		File legacy = new File(InlineImageUtil.HOME_DIR + legacyDir, "old.png");
		legacy.getParentFile().mkdirs();
		Files.write(legacy.toPath(), png);
		try
		{
			String html = "<p>Shot <img src=\"" + uploaded.getString("content-url") + "\"> and <img src=\"/" + legacyDir + "/old.png\"></p>";
			DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
			String content = InlineImageUtil.handleHTMLContent(dobj, "global_personalization", id, "data", 2L, html, reqPath);
			DataAccessUtil.getInstance().update(dobj);
			// The second image, the plain-directory file, must come out as a new media id under
			// the entity's path, right before the closing `"></p>`.
			Matcher copy = Pattern.compile("/api/v3/global_personalizations/" + id + "/images/(\\d+)\"></p>").matcher(content);
			assertTrue(copy.find(), content);
			long copyId = Long.parseLong(copy.group(1));
			// The already uploaded image keeps its media id; only its path gains the entity id.
			assertTrue(content.startsWith("<p>Shot <img src=\"/api/v3/global_personalizations/" + id + "/images/" + mediaId + "\">"), content);
			JSONObject stored = new JSONObject(call(admin, "GET", "/api/v3/global_personalizations/" + id, null).body()).getJSONObject("global_personalization");
			assertEquals(content, stored.getString("data"));
			DataObject media = util.getImageDO(Arrays.asList(mediaId, copyId));
			assertEquals(2, media.size("MediaDetails"));
			assertTrue(media.getFirstRow("MediaDetails").getBoolean("IS_ENTITY_ASSOCIATED"));
			// Looks up the copy's MediaDetails row by MEDIAID, follows its FILEID to the FileInfo
			// row, and turns that row's PATH into an absolute file.
			File copied = new File(InlineImageUtil.getAbsolutePath(InlineImageUtil.getFileRow(media, media.getRow("MediaDetails", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("MediaDetails", "MEDIAID"), copyId, 0)).getLong("FILEID")).getString("PATH")));
			// The canonical path shows that the copied file now lives under mediaFiles, in the
			// folder of its entity.
			assertTrue(copied.getCanonicalPath().contains(File.separator + "mediaFiles" + File.separator + "global_personalization" + File.separator), copied.getPath());
			assertEquals("image/png", media.getFirstRow("FileInfo").getString("TYPE"));

			String tokened = util.appendImageToken(content, "global_personalization", id, 2L);
			// Captures the key value up to the closing quote of the src.
			Matcher token = Pattern.compile("\\?key=([^\"]+)\"").matcher(tokened);
			assertTrue(token.find(), tokened);
			// isValidToken checks the credential on the thread, so user 2 is put there first.
			AuthUtil.setUserCredential(new Credential(2L, "administrator", "-", Collections.singletonList("SDAdmin")));
			assertTrue(util.isValidToken(token.group(1), SDPAPIUtil.getNavigationInfo(reqPath + "/images/" + mediaId)));
			assertFalse(util.isValidToken(token.group(1), SDPAPIUtil.getNavigationInfo("/global_personalizations/" + addPersonalization(admin) + "/images/" + mediaId)));
			AuthUtil.setUserCredential(new Credential(3L, "someone", "-", Collections.emptyList()));
			// For another user (3, no roles), the same key raises an exception with code 4002
			// instead of returning false.
			assertEquals(4002, assertThrows(SDPAPIException.class, () -> util.isValidToken(token.group(1), SDPAPIUtil.getNavigationInfo(reqPath + "/images/" + mediaId))).getCode());

			// After the files are marked deleted, getImageDO finds neither media id.
			util.markAssociatedFilesAsDeleted(id, "global_personalization");
			assertTrue(util.getImageDO(Arrays.asList(mediaId, copyId)).isEmpty());
		}
		finally
		{
			// Removes the plain-directory file even when an assertion fails.
			FileUtils.deleteDirectory(legacy.getParentFile());
		}
	}
}
