/*
 * Stores, copies and authorizes inline media (images and videos) embedded in the HTML fields of
 * API entities. Uploaded or copied files are written under a relative "../mediaFiles/..." path,
 * which is resolved against the attachment path or the server home. Each file is recorded as a
 * FileInfo row plus a MediaDetails row and is addressed by an /api/v3/.../images/{mediaId} URL.
 * handleHTMLContent pulls inline URLs out of HTML and loads their MediaDetails rows, switching the
 * MDHThreadLocal helpdesk when the media belongs to another helpdesk; it then re-points, copies or
 * strips each URL, adds mapping rows to the caller's DataObject and flags the media as associated.
 * Other members build and check encrypted image tokens, soft-delete an entity's media and
 * attachments by walking its reference fields, and pick primary images. Shared state is a
 * singleton instance, an LRU cache of media fields per entity, and static date formatters that are
 * only used inside synchronized blocks.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.MediaCacheConfig;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.collections.LRUCache;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.utils.HtmlParser;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class InlineImageUtil {

    /**
     * Per-entity cache mapping field name to Field for every field that references the media
     * entity and is not standalone CRUD. It is filled lazily by loadImageFields and is created
     * with a capacity of 100 entities.
     */
    private Map<Entity, Map<String, Field>> entityVsImageFields = new LRUCache(100);

    /**
     * Built eagerly when the class loads, so getInstance normally returns this object.
     */
    private static InlineImageUtil inlineImageUtil = new InlineImageUtil();
    private static Logger logger = Logger.getLogger(InlineImageUtil.class.getName());
    /**
     * Root directory used as a plain string prefix: names such as "webapps", "inlineimages" and
     * "mediaFiles" are appended without a separator, so those paths only resolve correctly if the
     * root dir string already ends with one.
     */
    public static final String HOME_DIR = SDDataManager.getInstance().getRootDir();
    public static final String SYS_ROOT_DIR = HOME_DIR + "webapps" + File.separator + "ROOT" + File.separator;

    /**
     * Entity name to image-token lifetime in milliseconds, read by getExpiryTimeForImage; any
     * entity missing from the map gets one day.
     */
    public static Map<String, Long> entityVsImgExpiryTimeMap = null;

    /**
     * Parent entities whose media folders in constructImgPath are built without the portal-based
     * path prefix.
     */
    public static List<String> esmDirectoryEntities = new ArrayList<>();

    private static int buf_len = 1024;

    public static final String CONTENT_URL = "content-url";
    public static final String INLINE_MEDIA = "mediaFiles";
    public static final String INLINE_IMAGES = "inlineimages";
    public static final String MEDIA = "media";
    public static final String API_V3 = "/api/v3";
    /**
     * Yields the month-and-year folder name used in media paths. SimpleDateFormat is not
     * thread-safe, so it is only used while synchronized on itself.
     */
    private static final SimpleDateFormat SDFDATE = new SimpleDateFormat("MMMyyyy");
    private static final SimpleDateFormat SDFDATE_DD = new SimpleDateFormat("dd");
    public static final String IMG_MAX_SIZE = "3";
    public static final String IMAGE_TOKEN = "image_token";
    public static final String ASSOCIATED = "associatedRegex";
    public static final String UNASSOCIATED = "unassociatedRegex";
    public static final String IMAGES = "images";
    public static final String VIDEOS = "videos";
    public static final String KEY = "key";
    /**
     * Formats and parses HTTP-style dates with the default locale and time zone; like the other
     * formatters it is only touched under a lock on itself.
     */
    public static final SimpleDateFormat RFC_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
    /**
     * Group 1 captures the numeric media id. For example, "/api/v3/requests/5/images/42" matches
     * and group 1 is "42"; upper-case letters in the path segments prevent a match.
     */
    public static final Pattern INLINE_IMAGE_URL_PATTERN = Pattern.compile("/api/v3/[a-z0-9_/]+/images/(\\d+)");
    public static final String SKIP_IMG_REF_ENTITY_VALIDATION = "skipImgRefEntityValidation";
    
    static {
        // Directory-style entities; each also gets a one-minute token lifetime below.
        esmDirectoryEntities.add("user");
        esmDirectoryEntities.add("technician");
        esmDirectoryEntities.add("orguser");
        esmDirectoryEntities.add("portal");
        esmDirectoryEntities.add("organization_detail");

        // Lifetimes are converted to milliseconds: one minute becomes 60000 and five minutes
        // becomes 300000.
        entityVsImgExpiryTimeMap = new HashMap<>();
        entityVsImgExpiryTimeMap.put("orguser", TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("user", TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("technician", TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("option", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("portal", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("custom_module", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("request", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("template", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("module", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("space_amenity", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("space_criticality", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("software", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("room_layout", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("space_campus", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("space_structure", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("space_building", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("space_nonbuilding", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("space_floor", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("space_room", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("space_roompartition", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("solution", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("problem", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("problem_template", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("impact_details", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("root_cause", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("symptoms", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("request_note", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("archive_request", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("archive_note", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("archive_task", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("archive_task_comment", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("product", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("request_maintenance", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("request_notification", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("archive_notification", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("release_template", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("release", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("release_stage_data", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("release_descriptive_field", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("release_note", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("release_notification", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("change_template", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("change", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("change_descriptive_field", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("user_notification_template", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        entityVsImgExpiryTimeMap.put("user_personalization", TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));
        logger.log(Level.INFO, "entityVsImgExpiryTimeMap loaded.");
    }

    /**
     * Only creates a new instance if the eagerly built one is null; there is no locking here.
     */
    public static InlineImageUtil getInstance() {
        if (inlineImageUtil == null) {
            inlineImageUtil = new InlineImageUtil();
        }
        return inlineImageUtil;
    }

    /**
     * On a cache miss the entity's media fields are loaded first; the values are then returned as
     * a new list whose order follows the HashMap and is unspecified.
     */
    public List<Field> getImageTypeFields(Entity entity) {
        if (entityVsImageFields.get(entity) == null) {
            loadImageFields(entity);
        }
        return entityVsImageFields.get(entity).values().stream().collect(Collectors.toList());
    }

    /**
     * Returns null when the entity has no non-standalone media field with that name.
     */
    public Field getImageTypeField(Entity entity, String fieldName) {
        if (entityVsImageFields.get(entity) == null) {
            loadImageFields(entity);
        }
        return entityVsImageFields.get(entity).get(fieldName);
    }

    /**
     * Keeps only fields whose referenced entity is named "media" and that are not standalone CRUD.
     * An entity with no such field still caches an empty map, so later calls do not reload it.
     */
    private void loadImageFields(Entity entity) {
        List<Field> fields = EntityFields.getRefEntityFields(entity);
        Map<String, Field> fieldMap = new HashMap<>();
        fields.forEach(field -> {
            if (field.getRefEntity().getName().equals(MEDIA) && !field.isStandaloneCRUD()) {
                fieldMap.put(field.getName(), field);
            }
        });
        entityVsImageFields.put(entity, fieldMap);
    }

    /**
     * Returns an absolute epoch-millisecond deadline, not a duration. For "user" it is now +
     * 60000; for an entity not in the map it is now + 86400000 (one day).
     */
    public static Long getExpiryTimeForImage(String entityName) {
        Long expiryTime = entityVsImgExpiryTimeMap.get(entityName);
        if (expiryTime != null) {
            return (System.currentTimeMillis() + expiryTime);
        } else {
            return (System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
        }
    }

    /**
     * Resolves the relative destination through getUploadPath, creates the parent folders and
     * copies the source; the source file stays in place. When an UploadEntity is given, one
     * resized variant is written next to the copy for each configured dimension, named
     * "<base>_<W>x<H>.<ext>". For example, "ab12.png" with a 100x100 entry gives
     * "ab12_100x100.png". Splitting on dots assumes the name has exactly one dot, which holds for
     * the UUID names made by constructImgPath.
     */
    private File moveFileToPhysicalLocation(File sourceFile, String destinationPath, ImageUtil.UploadEntity uploadEntity) throws Exception {
        String fullPath = getUploadPath(destinationPath);
        File mkdir = new File(fullPath.substring(0, fullPath.lastIndexOf(File.separator)));
        mkdir.mkdirs();
        File file = new File(fullPath);
        FileUtils.copyFile(sourceFile, file);
        if (uploadEntity != null) {
            BufferedImage bufferedImage = ImageIO.read(file);
            String[] strings = file.getName().split("\\.");
            for (int d = 0; uploadEntity.dimensions != null && d < uploadEntity.dimensions.length; d++) {
                int width = uploadEntity.dimensions[d].width;
                int height = uploadEntity.dimensions[d].height;
                ImageUtil.getInstance().resizeAndWrite(bufferedImage, width, height, file.getParent() + File.separator + strings[0] + "_" + width + "x" + height + "." + strings[1]);
            }
        }
        return file;
    }

    /**
     * An upload that already carries an error is turned into SDPAPIException 4001, with the
     * message looked up by its error code, before any file is copied.
     */
    public File moveFileToPhysicalLocation(UploadedFileItem uploadedFileItem, String destinationPath, ImageUtil.UploadEntity uploadEntity) throws Exception {
        if (uploadedFileItem.getException() != null) {
            String str = AttachmentUtil.getInstance().getErrorMessage(uploadedFileItem.getException().getErrorCode(), false);
            throw new SDPAPIException(str, 4001, uploadedFileItem.getFileName(), false);
        }
        return moveFileToPhysicalLocation(uploadedFileItem.getUploadedFile(), destinationPath, uploadEntity);
    }

    /**
     * Inserts one MediaDetails row and reads the generated MEDIAID back from the DataObject
     * returned by update. It then builds the content URL from the parts: url "/requests/5", field
     * "images" and id 42 give "/api/v3/requests/5/images/42". The result is returned as a JSON
     * object with "id" and "content-url".
     */
    public static JSONObject populateMediaDetails(Long fileId, String module, Long userId, String url, String field) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("MediaDetails");
        row.set("FILEID", fileId);
        row.set("ADDEDBY", userId);
        row.set("MODULE", module);
        row.set("ADDEDON", System.currentTimeMillis());
        dataObject.addRow(row);
        dataObject = DataAccessUtil.getInstance().update(dataObject);
        Long mediaId = (Long) dataObject.getFirstValue("MediaDetails", "MEDIAID");
        url = API_V3 + url + "/" + field + "/" + mediaId;
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", mediaId);
        jsonObject.put(CONTENT_URL, url);
        return jsonObject;
    }

    /**
     * PATH keeps the relative path passed in, not the absolute one, so readers must resolve it
     * again with getAbsolutePath. The returned row carries the generated FILEID that
     * populateMediaDetails links to.
     */
    public static Row populateFileDetails(File file, String filePath) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("FileInfo");
        row.set("PATH", filePath);
        row.set("NAME", file.getName());
        row.set("SIZE", Files.size(file.toPath()));
        row.set("TYPE", SecurityUtil.getMimeTypeUsingTika(file, file.getName()));
        dataObject.addRow(row);
        dataObject = DataAccessUtil.getInstance().update(dataObject);
        return dataObject.getRow("FileInfo");
    }

    /**
     * Streams an upload into a new uniquely named file, rejects anything Tika does not report as
     * an image, and records FileInfo and MediaDetails rows.
     */
    public JSONObject uploadStreamAsImage(String reqPath, BufferedInputStream inputStream, String fileName, Long userId) throws Exception {
        NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo(reqPath);
        fileName = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
        String imgPath = constructImgPath(navigationInfo, fileName);
        String absoluteImgPath = getUploadPath(imgPath);
        // The URL drops the last path segment, and also the parent id when there is one. For
        // "/requests/5/images" with parent id 5 this gives "/requests", so the stored URL is the
        // unassociated form "/api/v3/requests/images/{id}" that handleHTMLContent later re-points.
        String url = reqPath.substring(0, reqPath.lastIndexOf("/"));
        if (navigationInfo.getParentId() != null) {
            url = url.substring(0, url.lastIndexOf("/"));
        }
        File imgFile = new File(absoluteImgPath);
        // mkdirs creates the parent folders and also an empty directory at the target path itself.
        // REPLACE_EXISTING lets Files.copy delete that empty directory and write the file in its
        // place; without the option the copy would fail because the target exists.
        imgFile.mkdirs();
        try {
            Files.copy(inputStream, imgFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception while writing image file", exception);
            throw new SDPAPIException(4004);
        } finally {
            // Runs after both success and failure of the copy. Any written file whose detected
            // MIME type does not start with "image" is deleted and 4004 is thrown, so it never
            // gets database rows. An exception thrown here replaces one thrown by the catch block.
            if (imgFile.exists() && !SecurityUtil.getMimeTypeUsingTika(imgFile, imgFile.getName()).startsWith("image")) {
                logger.log(Level.SEVERE, SecurityUtil.getMimeTypeUsingTika(imgFile, imgFile.getName()) + " - This file type is not supported");
                imgFile.delete();
                throw new SDPAPIException(4004);
            }
        }

        Row fileRow = populateFileDetails(imgFile, imgPath);
        // The media row's MODULE is the parent entity's name, and the field segment of the URL is
        // always "images".
        return populateMediaDetails(fileRow.getLong("FILEID"), navigationInfo.getParentEntity().getName(), userId, url, IMAGES);
    }

    /**
     * Adds a new MediaDetails row that points at an existing FILEID, so no file is duplicated. The
     * field is the last path segment and the URL is the rest: "/requests/5/images" gives field
     * "images" and content URL "/api/v3/requests/5/images/{newId}".
     */
    public static JSONObject copyMedia(Long fileId, String reqPath, Long userId) throws Exception {

        NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo(reqPath);
        String field = reqPath.substring(reqPath.lastIndexOf("/") + 1);
        String url = reqPath.substring(0, reqPath.lastIndexOf("/"));
        return populateMediaDetails(fileId, navigationInfo.getParentEntity().getName(), userId, url, field);
    }

    /**
     * Copies a physical file into a fresh media location and records new FileInfo and MediaDetails
     * rows. A missing source throws 4004 before anything is written.
     */
    public static JSONObject copyMedia(File sourceFile, String reqPath, Long userId, Field field) throws Exception {

        if (!sourceFile.exists()) {
            logger.log(Level.SEVERE, "File to be copied not present in the specified directory: " + sourceFile.getName());
            throw new SDPAPIException(4004);
        }
        ImageUtil.UploadEntity uploadEntity = null;
        NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo(reqPath);
        String destinationImgPath = constructImgPath(navigationInfo, sourceFile.getName());
        String mediaKey = reqPath.substring(reqPath.lastIndexOf("/") + 1);
        String url = reqPath.substring(0, reqPath.lastIndexOf("/"));
        // As in uploadStreamAsImage, the parent id is dropped from the URL: "/requests/5/images"
        // becomes "/requests". Callers that need the id in the URL rebuild it with getUpdatedURL.
        if (navigationInfo.getParentId() != null) {
            url = url.substring(0, url.lastIndexOf("/"));
        }
        if (field != null) {
            // The resize configuration is looked up by "<entity name>_<field name>"; with no
            // field, or no match, only the plain copy is made.
            uploadEntity = ImageUtil.UploadEntity.getModule(field.getEntity().getName() + "_" + field.getName());
        }
        File copiedFile = getInstance().moveFileToPhysicalLocation(sourceFile, destinationImgPath, uploadEntity);
        Row fileRow = populateFileDetails(copiedFile, destinationImgPath);
        return populateMediaDetails(fileRow.getLong("FILEID"), navigationInfo.getParentEntity().getName(), userId, url, mediaKey);
    }

    public static JSONObject copyMedia(File sourceFile, String reqPath, Long userId) throws Exception {
        return copyMedia(sourceFile, reqPath, userId, null);
    }

    /**
     * The stored relative path, or an /inlineimages/ path, is turned into an absolute path;
     * getAbsolutePath throws if an existing file lies outside the allowed media roots.
     */
    public static JSONObject copyMedia(String filePath, String reqPath, Long userId) throws Exception {
        String sourceFilePath = getAbsolutePath(filePath);
        File sourceFile = new File(sourceFilePath);
        return copyMedia(sourceFile, reqPath, userId);
    }

    /**
     * Resolves the entity and its HTML field by name, then delegates.
     */
    public static String handleHTMLContent(DataObject dobj, String entityName, Long entityID, String fieldName, long userId, String content, String reqPath) throws Exception {
        Entity entity = Entity.getByName(entityName);
        Field htmlField = EntityFields.getFieldByName(entity, fieldName);
        return handleHTMLContent(dobj, entity, entityID, htmlField, userId, content, reqPath);
    }

    /**
     * Returns the rewritten HTML and, when it changed, also stages it in dobj. Every inline URL
     * ends up either re-pointed at this entity, replaced by a fresh copy, or stripped.
     */
    public static String handleHTMLContent(DataObject dobj, Entity entity, Long entityID, Field htmlField, long userId, String content, String reqPath) throws Exception {

        // Null or empty content is returned as is, with no database work.
        if (StringUtils.isEmpty(content)) {
            return content;
        }
        Long mediaHelpdeskId = null;
        Map<String, String> inlineURLs = new HashMap<>();
        Map<String, String> imgSrcVsToken = new HashMap<>();
        String originalContent = content;
        // Afterwards the map keys are treated as image URLs and the values as paired video URLs,
        // or null; imgSrcVsToken keeps any key token found on a source.
        content = HtmlParser.getInstance().processInlineMediaUrls(content, inlineURLs, imgSrcVsToken);
        // A new entity has no id yet, so generated values are filled in to get one. Associated
        // URLs and mapping rows need it, and reqPath gains it: "/requests" becomes "/requests/17".
        if (entityID == null) {
            dobj = DataAccessUtil.getInstance().fillGeneratedValues(dobj);
            Field identifierField = EntityFields.getIdentifierField(entity);
            entityID = (Long) dobj.getFirstValue(identifierField.getTableName(), identifierField.getColumnName());

            reqPath = reqPath + "/" + entityID;
        }
        if (!inlineURLs.isEmpty()) {
            ArrayList<Long> associateIds = new ArrayList<>();
            // Only keys under "/api/v3/" contribute ids, together with their paired video ids. A
            // non-numeric tail throws NumberFormatException here, which lies outside the per-URL
            // try below.
            List<Long> mediaIDs = InlineImageUtil.inlineImageUtil.getMediaIdFromMediaUrl(inlineURLs);
            // media owned by another helpdesk is read within that helpdesk's context
            if (!mediaIDs.isEmpty()) {
                // The helpdesk of the first media id decides where the whole batch is read. If it
                // is the current helpdesk, the value is cleared so that no context switch happens.
                mediaHelpdeskId = MDHSettings.getInstance().getHelpdeskId(mediaIDs.get(0));
                if (MDHThreadLocal.getHelpdesk().equals(mediaHelpdeskId)) {
                    mediaHelpdeskId = null;
                }
            }
            Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
            DataObject imageDO;
            // The helpdesk context is restored in finally, even if loading the batch fails.
            try {
                if (mediaHelpdeskId != null) {
                    MDHThreadLocal.loadHelpdeskDetails(mediaHelpdeskId);
                }
                imageDO = InlineImageUtil.inlineImageUtil.getImageDO(mediaIDs);
            } finally {
                if (mediaHelpdeskId != null) {
                    MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
                }
            }
            // Strips the last segment, for example "/requests/17" becomes "/requests", giving the
            // unassociated URL prefix.
            String tempPath = reqPath.substring(0, reqPath.lastIndexOf("/"));

            Map<String, Pattern> imgRegex = new HashMap<>();
            // With reqPath "/requests/17": associated matches "/api/v3/requests/17/images/N" and
            // unassociated matches "/api/v3/requests/images/N".
            imgRegex.put(ASSOCIATED, Pattern.compile(API_V3 + reqPath + "/" + IMAGES + "/(\\d+)"));
            imgRegex.put(UNASSOCIATED, Pattern.compile(API_V3 + tempPath + "/" + IMAGES + "/(\\d+)"));

            Map<String, Pattern> videoRegex = new HashMap<>();

            // Video patterns are only registered for entities that have a "videos" field that
            // references media.
            if (InlineImageUtil.inlineImageUtil.hasApiVideoField(entity)) {
                videoRegex.put(ASSOCIATED, Pattern.compile(API_V3 + reqPath + "/" + VIDEOS + "/(\\d+)"));
                videoRegex.put(UNASSOCIATED, Pattern.compile(API_V3 + tempPath + "/" + VIDEOS + "/(\\d+)"));
            }
            // Caches copy-authorization results per source parent for this call, so many images
            // from one source are checked once.
            Map<String, Boolean> moduleAuthorisationMap = new HashMap<>();

            for (Map.Entry<String, String> URLs : inlineURLs.entrySet()) {
                // Starts from the batch helpdesk and is overwritten below when an id had to be
                // found in another helpdesk.
                Long helpdeskId = mediaHelpdeskId;
                String imageURL = URLs.getKey();
                String videoURL = URLs.getValue();
                try {
                    // Legacy static paths. A path whose canonical form escapes
                    // HOME_DIR/inlineimages is stripped; otherwise the file is copied into new
                    // media under "images" and the URL is replaced with the new one.
                    if (imageURL.startsWith("/inlineimages/")) {
                        String inlineImagesRoot = new File(HOME_DIR + INLINE_IMAGES).getCanonicalPath() + File.separator;
                        if (!new File(HOME_DIR + imageURL).getCanonicalPath().startsWith(inlineImagesRoot)) {
                            content = content.replaceAll(imageURL, "");
                            continue;
                        }
                        String contentUrl = makeCopy(imageURL, reqPath, userId, dobj, entity, entityID, IMAGES, associateIds);
                        content = content.replaceAll(imageURL, InlineImageUtil.inlineImageUtil.getUpdatedURL(contentUrl, reqPath));
                        continue;
                    }
                    // The id is the text after the last slash; a non-numeric value throws and is
                    // caught below, which leaves this URL unchanged.
                    Long imageID = Long.parseLong(imageURL.substring(imageURL.lastIndexOf("/") + 1));
                    Row imageRow = InlineImageUtil.inlineImageUtil.getImageRow(imageDO, imageID);
                    Row fileInfoRow = null;
                    // A media row that is not in the batch is looked up in its own helpdesk.
                    // getMediaDO returns null when that helpdesk is the current one, because the
                    // batch already searched there.
                    if (imageRow == null) {
                        helpdeskId = MDHSettings.getInstance().getHelpdeskId(imageID);
                        DataObject dataObject = getInstance().getMediaDO(imageID, helpdeskId, currentHelpdeskId);
                        if (dataObject != null && !dataObject.isEmpty()) {
                            imageRow = dataObject.getFirstRow("MediaDetails");
                            fileInfoRow = getFileRow(dataObject, imageRow.getLong("FILEID"));
                        }
                    } else {
                        fileInfoRow = getFileRow(imageDO, imageRow.getLong("FILEID"));
                    }
                    // A key that is neither under /inlineimages/ nor under /api/v3/ never enters
                    // mediaIDs, so it lands in the else branch and is stripped, as is any id with
                    // no live row.
                    if (imageRow != null && mediaIDs.contains(imageID)) {
                        content = InlineImageUtil.inlineImageUtil.handleURLs(entityID, imageID, userId, entity, dobj, imageRow, fileInfoRow, imageURL, content, reqPath, imgRegex, associateIds, true, moduleAuthorisationMap, htmlField, imgSrcVsToken, helpdeskId);
                        // The paired video is only handled when its image was found; fileInfoRow
                        // is reused for the video's file.
                        if (videoURL != null) {
                            long videoID = Long.parseLong(videoURL.substring(videoURL.lastIndexOf("/") + 1));
                            Row videoRow = InlineImageUtil.inlineImageUtil.getImageRow(imageDO, videoID);
                            if (videoRow == null) {
                                helpdeskId = MDHSettings.getInstance().getHelpdeskId(videoID);
                                DataObject dataObject = getInstance().getMediaDO(videoID, helpdeskId, currentHelpdeskId);
                                if (dataObject != null && !dataObject.isEmpty()) {
                                    videoRow = dataObject.getFirstRow("MediaDetails");
                                    fileInfoRow = getFileRow(dataObject, videoRow.getLong("FILEID"));
                                }
                            } else {
                                fileInfoRow = getFileRow(imageDO, videoRow.getLong("FILEID"));
                            }
                            if (videoRow != null && mediaIDs.contains(videoID)) {
                                content = InlineImageUtil.inlineImageUtil.handleURLs(entityID, videoID, userId, entity, dobj, videoRow, fileInfoRow, videoURL, content, reqPath, videoRegex, associateIds, false, moduleAuthorisationMap, htmlField, imgSrcVsToken, helpdeskId);
                            } else {
                                content = content.replaceAll(videoURL, "");
                            }
                        }

                    } else {
                        content = content.replaceAll(imageURL, "");
                    }
                } catch (Exception exception) {
                    // A failure on one URL is logged and leaves that URL as it was; the remaining
                    // URLs are still processed.
                    logger.log(Level.SEVERE, "Unexpected error occurred in handing the html content for - " + imageURL + ":" + videoURL, exception);
                }
            }
            // Runs its own update immediately, while the mapping rows and rewritten content stay
            // in dobj until the caller saves it.
            InlineImageUtil.inlineImageUtil.markAsAssociated(associateIds);
        }
        // The field is written back only when some URL was actually changed.
        if (!content.equals(originalContent)) {

            // Template field values are not stored in the field's own column. They live in a
            // TemplateFieldValues row keyed by template id and by the field's COLUMNALIASESID,
            // found through the column name in ColumnAliases.
            if (entity.isDescendantOf(Entity.getByName("template"))) {
                DataObject columnAliasDO = ServiceDeskUtil.getInstance().getUDFDO(htmlField.getTableName());
                Row columnAliasRow = columnAliasDO.getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), htmlField.getColumnName(), 0));
                Long fieldId = columnAliasRow.getLong("COLUMNALIASESID");

                Criteria criteria = new Criteria(Column.getColumn("TemplateFieldValues", "TEMPLATE_ID"), entityID, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("TemplateFieldValues", "FIELD_ID"), fieldId, 0));
                Row templateFieldValuesRow = dobj.getRow("TemplateFieldValues", criteria);
                // The first rewrite for this template field adds a row; later ones update the row
                // already in dobj.
                if (templateFieldValuesRow == null) {
                    templateFieldValuesRow = new Row("TemplateFieldValues");
                    templateFieldValuesRow.set("TEMPLATE_ID", entityID);
                    templateFieldValuesRow.set("FIELD_ID", fieldId);
                    templateFieldValuesRow.set("DEFAULT_VALUE", content);
                    dobj.addRow(templateFieldValuesRow);
                } else {
                    templateFieldValuesRow.set("DEFAULT_VALUE", content);
                    dobj.updateRow(templateFieldValuesRow);
                }
            } else {

                String refColumn = null;
                // The reference column is the identifier column when the HTML field sits in the
                // identifier table; otherwise the referring column comes from metadata.
                if (entity.getIdentifierField().getTableName().equals(htmlField.getTableName())) {
                    refColumn = entity.getIdentifierField().getColumnName();
                }
                if (refColumn == null) {
                    refColumn = SDPMetaDataUtil.getReferringColumnName(entity.getIdentifierField().getTableName(), htmlField.getTableName(), entity);
                }

                Row r = new Row(htmlField.getTableName());
                r.set(refColumn, entityID);

                // An existing row for this entity in dobj is updated in place. Otherwise a row
                // holding only the reference and the new content is handed to updateBlindly.
                if (dobj.containsTable(htmlField.getTableName()) && dobj.findRow(r) != null) {
                    r = dobj.findRow(r);
                    r.set(htmlField.getColumnName(), content);
                    dobj.updateRow(r);

                } else {
                    r.set(htmlField.getColumnName(), content);
                    dobj.updateBlindly(r);
                }

            }
        }
        return content;

    }

    /**
     * Returns null when the media's helpdesk is the current one, so mediaHelpdeskId must not be
     * null. Otherwise it loads that helpdesk's context, reads the single row and always restores
     * the current context.
     */
    private DataObject getMediaDO(Long mediaId, Long mediaHelpdeskId, Long currentHelpdeskId) throws Exception {
        DataObject dataObject = null;
        if (!mediaHelpdeskId.equals(currentHelpdeskId)) {
            try {
                MDHThreadLocal.loadHelpdeskDetails(mediaHelpdeskId);
                dataObject = inlineImageUtil.getImageDO(Collections.singletonList(mediaId));
            } finally {
                MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
            }
        }
        return dataObject;
    }

    /**
     * Decides what happens to one URL. If it matches the unassociated pattern and the row is
     * unassociated and was added by this user, the same media id is kept, re-pointed, mapped and
     * queued for association. If it is associated elsewhere, a copy is made after authorization.
     * Anything else is stripped. Re-pointing keeps the last two segments:
     * "/api/v3/requests/images/42" with reqPath "/requests/17" becomes
     * "/api/v3/requests/17/images/42".
     */
    private String handleURLs(Long entityID, Long imageID, Long userId, Entity entity, DataObject dobj, Row imageRow, Row fileInfoRow, String url, String content, String reqPath, Map<String, Pattern> regex, ArrayList<Long> associateIds, boolean isImage, Map<String, Boolean> moduleAuthorizationMap, Field htmlField, Map<String, String> imgSrcVsToken, Long mediaHelpdeskId) throws Exception {

        String mediaField = isImage ? IMAGES : VIDEOS;
        if (regex.get(UNASSOCIATED).matcher(url).matches() && this.isUnassociated(userId, imageRow)) {
            content = content.replaceAll(url, getUpdatedURL(url, reqPath));
            populateMappingTable(dobj, entity, entityID, imageID, mediaField);
            associateIds.add(imageID);
        } else if (imageRow.getBoolean("IS_ENTITY_ASSOCIATED")) {
            // A URL already in this entity's associated form whose MODULE equals the entity name
            // needs no change.
            if ((regex.get(ASSOCIATED).matcher(url).matches()) && imageRow.getString("MODULE").equals(entity.getName())) {
                return content;
            }
            boolean isValidURL = false;
            Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
            try {
                if (mediaHelpdeskId != null) {
                    MDHThreadLocal.loadHelpdeskDetails(mediaHelpdeskId);
                }
                // Errors from navigation parsing, validateURL or the handler's check are caught
                // below and leave isValidURL false, so the URL is stripped.
                NavigationInfo mediaNavigationInfo = APIFrameworkUtil.getNavigationInfo(url.replace(API_V3, ""));
                APIFrameworkUtil.validateURL(mediaNavigationInfo, Entity.getByName(InlineImageUtil.MEDIA), new Long[]{imageID});
                // The key is "<parent entity>_<parent id>", for example "request_5". Later media
                // from the same parent reuse the first result, even though the check was run for a
                // different media id.
                String authorizationKey = mediaNavigationInfo.getParentEntity().getName() + "_" + mediaNavigationInfo.getParentId();
                if (!moduleAuthorizationMap.containsKey(authorizationKey)) {
                    isValidURL = ((DefaultEntityHandler)entity.getHandlerInstance()).canCopyInlineMedia(url, reqPath, imageRow.getLong("MEDIAID"), imgSrcVsToken, mediaNavigationInfo, userId);
                    moduleAuthorizationMap.put(authorizationKey, isValidURL);
                } else {
                    isValidURL = moduleAuthorizationMap.get(authorizationKey);
                }
            } catch (Exception exception) {
                logger.log(Level.INFO, "Unexpected error occurred while authorizing for copying - " + url + " so this url is skipped", exception);
            } finally {
                if (mediaHelpdeskId != null) {
                    MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
                }
            }
            if (isValidURL) {
                Long fileId = imageRow.getLong("FILEID");
                String contentUrl;
                // media from another helpdesk is copied by its file path
                if (mediaHelpdeskId != null) {
                    contentUrl = makeCopy(fileInfoRow.getString("PATH"), reqPath, userId, dobj, entity, entityID, mediaField, associateIds);
                } else {
                    contentUrl = makeCopy(fileId, reqPath, userId, dobj, entity, entityID, mediaField, associateIds);
                }
                content = content.replaceAll(url, getUpdatedURL(contentUrl, reqPath));
            } else {
                content = content.replaceAll(url, "");
            }
        } else {
            content = content.replaceAll(url, "");
        }
        return content;
    }

    /**
     * Loads through getImageDO, so a deleted media id yields no row.
     */
    public EntityBeanObject getMediaBean(Long mediaId) throws Exception {
        DataObject obj = getImageDO(Collections.singletonList(mediaId));
        Row mediaRow = obj.getFirstRow("MediaDetails");
        Row fileRow = getFileRow(obj, mediaRow.getLong("FILEID"));
        return getMediaBean(mediaRow, fileRow);
    }

    /**
     * Maps the MediaDetails and FileInfo columns onto the bean's snake_case keys, with MEDIAID as
     * the bean id.
     */
    public EntityBeanObject getMediaBean(Row mediaRow, Row fileRow) throws Exception {
        EntityBeanObject beanObject = EntityBeanObject.getNewBeanObject(Entity.getByName(MEDIA));
        beanObject.setId(mediaRow.getLong("MEDIAID"));
        beanObject.put("path", fileRow.get("PATH"));
        beanObject.put("name", fileRow.get("NAME"));
        beanObject.put("size", fileRow.get("SIZE"));
        beanObject.put("is_deleted", mediaRow.get("ISDELETED"));
        beanObject.put("type", fileRow.get("TYPE"));
        beanObject.put("added_by", mediaRow.get("ADDEDBY"));
        beanObject.put("added_on", mediaRow.get("ADDEDON"));
        beanObject.put("module", mediaRow.get("MODULE"));
        beanObject.put("is_entity_associated", mediaRow.get("IS_ENTITY_ASSOCIATED"));
        return beanObject;
    }

    /**
     * The field name is appended to reqPath, for example "/requests/17/images", so copyMedia uses
     * "images" or "videos" as the URL field. The new id gets a mapping row in dobj and is queued
     * for markAsAssociated.
     */
    private static String makeCopy(String filePath, String reqPath, Long userId, DataObject dobj, Entity entity, Long entityID, String fieldName, ArrayList<Long> associateIds) throws Exception {
        JSONObject imgResult = copyMedia(filePath, reqPath + "/" + fieldName, userId);
        long newImageID = imgResult.getLong("id");
        String contentUrl = imgResult.getString(CONTENT_URL);
        getInstance().populateMappingTable(dobj, entity, entityID, newImageID, fieldName);
        associateIds.add(newImageID);
        return contentUrl;
    }

    /**
     * Same flow as the path overload, but the new media row reuses the existing FILEID instead of
     * copying bytes.
     */
    private static String makeCopy(Long fileId, String reqPath, Long userId, DataObject dobj, Entity entity, Long entityID, String fieldName, ArrayList<Long> associateIds) throws Exception {
        JSONObject imgResult = copyMedia(fileId, reqPath + "/" + fieldName, userId);
        long newImageID = imgResult.getLong("id");
        String contentUrl = imgResult.getString(CONTENT_URL);
        getInstance().populateMappingTable(dobj, entity, entityID, newImageID, fieldName);
        associateIds.add(newImageID);
        return contentUrl;
    }

    /**
     * Returns "../mediaFiles/" followed by an optional portal prefix, "<parent
     * entity>/<MMMyyyy>/<dd>/" and a 32-hex-digit UUID name with the lower-cased original
     * extension. "Photo.PNG" ends in ".png"; a name with no dot uses the whole lower-cased name as
     * the extension. The leading ".." is what getUploadPath and getAbsolutePath replace with a
     * real root.
     */
    public static String constructImgPath(NavigationInfo navigationInfo, String fileName) throws Exception {
        fileName = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
        String constructedPath;
        if (esmDirectoryEntities.contains(navigationInfo.getParentEntity().getName())) {
            constructedPath = navigationInfo.getParentEntity().getName() + File.separator + getCurrentMonthAndYear() + File.separator + getCurrentDate() + File.separator;
        } else {
            constructedPath = ServiceDeskUtil.getInstance().getPortalBasedPath() + navigationInfo.getParentEntity().getName() + File.separator + getCurrentMonthAndYear() + File.separator + getCurrentDate() + File.separator;
        }
        String filePath = ".." + File.separator + "mediaFiles" + File.separator + constructedPath;
        int dotIdx = fileName.lastIndexOf(".");
        String ext = fileName.substring(dotIdx + 1);
        String uniqueFileName = UUID.randomUUID().toString().replaceAll("-", "") + "." + ext.toLowerCase();
        return filePath + uniqueFileName;
    }

    /**
     * Keys outside "/api/v3/", such as /inlineimages/ paths, are skipped, and so are their values.
     * Image and video ids go into one list, so it can hold duplicates.
     */
    private List<Long> getMediaIdFromMediaUrl(Map<String, String> urls) {
        List<Long> mediaIds = new ArrayList<>();
        for (Map.Entry<String, String> url : urls.entrySet()) {
            if (url.getKey().startsWith(API_V3 + "/")) {
                mediaIds.add(Long.valueOf(url.getKey().substring(url.getKey().lastIndexOf("/") + 1)));
                if(url.getValue() != null) {
                    mediaIds.add(Long.parseLong(url.getValue().substring(url.getValue().lastIndexOf("/") + 1)));
                }
            }
        }
        return mediaIds;
    }

    /**
     * Keeps the final "/<field>/<id>" of url and prefixes it with /api/v3 and reqPath.
     * "/api/v3/requests/images/42" with reqPath "/requests/17" yields
     * "/api/v3/requests/17/images/42".
     */
    private String getUpdatedURL(String url, String reqPath) {
        int index = url.substring(0, url.lastIndexOf("/")).lastIndexOf("/");
        String mediaTokens = url.substring(index);
        return API_V3 + reqPath + mediaTokens;
    }

    /**
     * Joins MediaDetails with FileInfo on FILEID for the given ids and excludes rows flagged
     * ISDELETED, so a deleted or unknown id is simply absent from the result.
     */
    public DataObject getImageDO(List<Long> imageIDs) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(new Table("MediaDetails"));
        sq.addSelectColumn(Column.getColumn("MediaDetails", "*"));
        sq.addSelectColumn(Column.getColumn("FileInfo", "*"));
        Criteria criteria = new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), imageIDs.toArray(), 8);
        criteria = criteria.and(new Criteria(Column.getColumn("MediaDetails", "ISDELETED"), false, 0));
        sq.setCriteria(criteria);
        Join join = new Join("MediaDetails", "FileInfo", new String[]{"FILEID"}, new String[]{"FILEID"}, 1);
        sq.addJoin(join);
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Returns null when the id is not in dobj.
     */
    private Row getImageRow(DataObject dobj, long id) throws Exception {
        Criteria c = new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), id, 0);
        return dobj.getRow("MediaDetails", c);
    }

    public static Row getFileRow(DataObject dobj, long fileId) throws Exception {
        Criteria c = new Criteria(Column.getColumn("FileInfo", "FILEID"), fileId, 0);
        return dobj.getRow("FileInfo", c);
    }

    /**
     * True only for media not yet associated with an entity and added by this same user; every
     * other case is logged and rejected.
     */
    private boolean isUnassociated(long userId, Row imageRow) throws Exception {
        boolean isValid;
        if (!imageRow.getBoolean("IS_ENTITY_ASSOCIATED")) {
            if (imageRow.getLong("ADDEDBY").equals(userId)) {
                isValid = true;
            } else {
                isValid = false;
                logger.log(Level.INFO, "added_by column value (" + imageRow.getLong("ADDEDBY") + ") mismatch with the current user(" + userId + ")");
            }
        } else {
            isValid = false;
            logger.log(Level.INFO, "is_entity_associated column value (" + imageRow.getBoolean("IS_ENTITY_ASSOCIATED"));
        }
        return isValid;
    }

    /**
     * Sets IS_ENTITY_ASSOCIATED on all the given ids in one update query; an update that touches
     * no rows is only logged.
     */
    public void markAsAssociated(List<Long> imageIds) throws DataAccessException, SDPAPIException {

        UpdateQuery s = new UpdateQueryImpl("MediaDetails");
        Criteria c = new Criteria(new Column("MediaDetails", "MEDIAID"), imageIds.toArray(), 8);
        s.setCriteria(c);
        s.setUpdateColumn("IS_ENTITY_ASSOCIATED", true);
        int i = DataAccessUtil.getInstance().update(s);
        if (i == 0) {
            logger.log(Level.INFO, "is_entity_associated column value is not getting associated while copying template image");
        }
    }

    /**
     * Stages, but does not save, a row in the media field's table that links entityID to imageID.
     * fieldName must name a media field of the entity, such as "images" or "videos".
     */
    public DataObject populateMappingTable(DataObject dobj, Entity entity, long entityID, long imageID, String fieldName) throws Exception {
        Field imageField = EntityFields.getFieldByName(entity, fieldName);
        String imageTable = imageField.getTableName();
        String imageColumn = imageField.getColumnName();
        String referringColumn = SDPMetaDataUtil.getReferringColumnName(entity.getIdentifierField().getTableName(), imageTable, entity);

        Row mappingRow = new Row(imageTable);
        mappingRow.set(referringColumn, entityID);
        mappingRow.set(imageColumn, imageID);
        dobj.addRow(mappingRow);
        return dobj;
    }

    public String appendImageToken(String htmlContent, String entity, Long entityId) throws Exception {
        return appendImageToken(htmlContent, entity, entityId, null);
    }

    /**
     * One token, built from entity, id and user, is appended as "?key=" to every img src under
     * /api/v3/. Only double-quoted src values in the raw HTML are replaced. Once a src has been
     * rewritten, a later img with the same src no longer matches its quoted form, so the key is
     * not added twice.
     */
    public String appendImageToken(String htmlContent, String entity, Long entityId, Long userId) throws Exception {
        Document htmlDoc = Jsoup.parse(htmlContent);
        Elements imageElements = htmlDoc.getElementsByTag("img");
        String imageToken = getImageToken(entity, entityId, userId);
        for (Element image : imageElements) {
            String imageSrc = image.attr("src").startsWith(API_V3 + "/") ? image.attr("src") : null;
            if (imageSrc != null) {
                String imgURL = imageSrc + "?key=" + imageToken;
                htmlContent = htmlContent.replaceAll("\"" + imageSrc + "\"", "\"" + imgURL + "\"");
            }
        }
        return htmlContent;
    }

    /**
     * Re-bases every /api/v3/ img src onto reqPath, keeping the part from "/images/" on. For
     * example, "/api/v3/templates/3/images/42" with reqPath "/requests/9" becomes
     * "/api/v3/requests/9/images/42". A src without "/images/" makes substring throw.
     */
    public String convertTemplateToAllowedValuesUrl(String htmlContent, String reqPath) throws Exception {
        if (StringUtils.isNotEmpty(htmlContent)) {
            Document htmlDoc = Jsoup.parse(htmlContent);
            Elements imageElements = htmlDoc.getElementsByTag("img");

            for (Element image : imageElements) {
                String imageSrc = image.attr("src").startsWith(API_V3 + "/") ? image.attr("src") : null;
                if (StringUtils.isNotEmpty(imageSrc)) {
                    htmlContent = htmlContent.replace(imageSrc, API_V3 + reqPath + imageSrc.substring(imageSrc.indexOf("/images/")));
                }
            }
        }
        return htmlContent;
    }

    public String getImageToken(String entity, Long entityId, Long userId) {
        return getImageToken(entity, entityId, userId, null);
    }

    /**
     * The plain text is "entity,entityId,userId,expiry", with a null leaving its slot empty.
     * Entity request, id 5 and no user give "request,5,,<expiry>" before encryption. When no
     * expiry is passed, the per-entity default from getExpiryTimeForImage is used.
     */
    public String getImageToken(String entity, Long entityId, Long userId, Long expirytime) {
        String paramValue = entity + ",";
        if (entityId == null) {
            paramValue = paramValue + ",";
        } else {
            paramValue = paramValue + entityId + ",";
        }
        if (userId == null) {
            paramValue = paramValue + ",";
        } else {
            paramValue = paramValue + userId + ",";
        }
        if (expirytime == null) {
            expirytime = getExpiryTimeForImage(entity);
        }
        paramValue = paramValue + expirytime;
        return SDPAPIUtil.encrypt(paramValue);
    }

    public void markAssociatedFilesAsDeleted(Long id, Entity entity, boolean isPortalSpecific) throws Exception {
        // this method is to mark media and attachment files as deleted//

        ArrayList<Long> mediaIds = new ArrayList<>();
        ArrayList<Long> attachmentsIds = new ArrayList<>();
        // Starts the recursive walk from the single given id.
        collectFileIds(new ArrayList<>(Arrays.asList(id)), entity, mediaIds, attachmentsIds);
        if (!mediaIds.isEmpty()) {
            UpdateQuery s = new UpdateQueryImpl("MediaDetails");
            Criteria c = new Criteria(new Column("MediaDetails", "MEDIAID"), mediaIds.toArray(), 8);
            if (isPortalSpecific) {
                // For portal-specific deletion, a further condition on the HELPDESKID column
                // narrows which media rows are flagged.
                c = c.and(new Criteria(new Column("MediaDetails", "HELPDESKID"), null, 1));
            }
            s.setCriteria(c);
            // A soft delete: only the ISDELETED flag is set and no files are removed from disk.
            s.setUpdateColumn("ISDELETED", true);
            DataAccessUtil.getInstance().update(s);
        }

        if (!attachmentsIds.isEmpty()) {
            UpdateQuery s = new UpdateQueryImpl("SDeskAttachment");
            Criteria c = new Criteria(new Column("SDeskAttachment", "ATTACHMENTID"), attachmentsIds.toArray(), 8);
            if (isPortalSpecific) {
                // The same HELPDESKID condition is applied to attachments.
                c = c.and(new Criteria(new Column("SDeskAttachment", "HELPDESKID"), null, 1));
            }
            s.setCriteria(c);
            s.setUpdateColumn("ISDELETED", true);
            DataAccessUtil.getInstance().update(s);
        }

    }
    
    /**
     * Resolves the entity by name and runs the deletion without the portal-specific condition.
     */
    public void markAssociatedFilesAsDeleted(Long id, String entityName) throws Exception {

        Entity entity = Entity.getByName(entityName);
        markAssociatedFilesAsDeleted(id, entity);

    }

    /**
     * Same walk as the portal-aware overload, but flags every collected media and attachment id.
     */
    public void markAssociatedFilesAsDeleted(Long id, Entity entity) throws Exception {
        // this method is to mark media and attachment files as deleted//

        ArrayList<Long> mediaIds = new ArrayList<>();
        ArrayList<Long> attachmentsIds = new ArrayList<>();
        collectFileIds(new ArrayList<>(Arrays.asList(id)), entity, mediaIds, attachmentsIds);
        if (!mediaIds.isEmpty()) {
            UpdateQuery s = new UpdateQueryImpl("MediaDetails");
            Criteria c = new Criteria(new Column("MediaDetails", "MEDIAID"), mediaIds.toArray(), 8);
            s.setCriteria(c);
            s.setUpdateColumn("ISDELETED", true);
            DataAccessUtil.getInstance().update(s);
        }

        if (!attachmentsIds.isEmpty()) {
            UpdateQuery s = new UpdateQueryImpl("SDeskAttachment");
            Criteria c = new Criteria(new Column("SDeskAttachment", 
                "ATTACHMENTID"), attachmentsIds.toArray(), 8);
            s.setCriteria(c);
            s.setUpdateColumn("ISDELETED", true);
            DataAccessUtil.getInstance().update(s);
        }
    }
    
    /**
     * Walks the entity's reference fields. Media fields add their ids to mediaIds, and attachment
     * fields (or descendants of attachment) add theirs to attachmentIds. Standalone or
     * add-ref-enabled sub-entities with a table are searched recursively with their own ids.
     * Recursion stops at a level with no sub-entity rows.
     */
    private void collectFileIds(ArrayList<Long> entityIds, Entity entity, ArrayList<Long> mediaIds, ArrayList<Long> attachmentIds) throws Exception {

        List<Field> fields = EntityFields.getRefEntityFields(entity);
        for (Field field : fields) {
            if (isApiMediaField(field)) {
                mediaIds.addAll(getEntityIds(entityIds, field.getTableName(), field.getColumnName(), entity.getIdentifierField().getColumnName(), entity));
            } else if ((field.getRefEntity() != null && field.getRefEntity() == Entity.getByName("attachment")) || field.getRefEntity().isDescendantOf(Entity.getByName("attachment"))) {
                attachmentIds.addAll(getEntityIds(entityIds, field.getTableName(), field.getColumnName(), entity.getIdentifierField().getColumnName(), entity));
            } else if ((field.isStandaloneCRUD() || field.isAddRefEntityEnabled()) && field.getTableName()!=null) {
                ArrayList<Long> subentityIds = getEntityIds(entityIds, field.getTableName(), field.getColumnName(), entity.getIdentifierField().getColumnName(), entity);
                if (!subentityIds.isEmpty()) {
                    collectFileIds(subentityIds, field.getRefEntity(), mediaIds, attachmentIds);
                }
            }
        }
    }

    /**
     * Selects columnName for the rows whose reference column is in entityIds. If the table lacks
     * the parent's identifier column, the referring column is found from metadata. An empty list
     * is returned when any of the names is null.
     */
    private ArrayList<Long> getEntityIds(ArrayList<Long> entityIds, String tableName, String columnName, String critColumnName, Entity entity) throws Exception {

        if (!new Row(tableName).getColumns().contains(critColumnName)) {
            critColumnName = SDPMetaDataUtil.getReferringColumnName(entity.getIdentifierField().getTableName(), tableName, entity);
        }
        if (critColumnName != null && tableName != null && columnName != null) {
            ArrayList<Long> ids = new ArrayList<>();
            SelectQuery sq = new SelectQueryImpl(new Table(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, columnName));
            sq.addSelectColumn(Column.getColumn(tableName, critColumnName));

            Criteria c = new Criteria(Column.getColumn(tableName, critColumnName), entityIds.toArray(), 8);
            sq.setCriteria(c);
            DataObject dob = DataAccessUtil.getInstance().get(sq);
            Iterator it = dob.getRows(tableName);
            while (it.hasNext()) {
                Row r = (Row) it.next();
                ids.add(r.getLong(columnName));
            }
            return ids;
        }
        return new ArrayList<>();

    }

    /**
     * /inlineimages/ paths resolve directly under HOME_DIR. Any other path has its first ".."
     * replaced by the attachment path, for example "../mediaFiles/x.png" becomes "<attachment
     * path>/mediaFiles/x.png". If no file exists there, the server home is used instead. Either
     * result passes through validateFilePath.
     */
    public static String getAbsolutePath(String path) throws Exception {

        if (path.startsWith("/inlineimages/")) { // static files under inlineimages
            return validateFilePath(HOME_DIR + path);
        }

        String attachmentPathHome = ServiceDeskUtil.getInstance().getAttachmentPath();

        String defaultPath = ServiceDeskUtil.getInstance().getServerHomeDir();
        defaultPath = defaultPath.replace("..\\", "\\..");
        logger.log(Level.FINE, "get from cache " + attachmentPathHome);

        String fullPath = "";
        // The regex is a literal dot followed by any character, which on these paths matches the
        // leading "..". quoteReplacement keeps backslashes and dollar signs in the root from being
        // read as group references.
        fullPath = path.replaceFirst("\\..", Matcher.quoteReplacement(attachmentPathHome));
        File checkIfPresent = new File(fullPath);
        if (!checkIfPresent.exists()) {
            fullPath = path.replaceFirst("\\..", Matcher.quoteReplacement(defaultPath));
            logger.log(Level.FINE, "InlineImages have been got from default path.");
        }

        return validateFilePath(fullPath);
    }

    /**
     * The root is chosen by whether the attachment directory exists, not the target file, because
     * the target is about to be created.
     */
    private static String getUploadPath(String path) throws Exception {

        String attachmentPath = ServiceDeskUtil.getInstance().getAttachmentPath();
        String finalPath = "";
        if (new File(attachmentPath).exists()) {
            finalPath = attachmentPath;
        } else {
            finalPath = ServiceDeskUtil.getInstance().getServerHomeDir();
        }

        String fullPath = path.replaceFirst("\\..", Matcher.quoteReplacement(finalPath));
        return validateFilePath(fullPath);
    }

    /**
     * Only a path that already exists is checked. Its canonical form must start with
     * HOME_DIR/mediaFiles, HOME_DIR/inlineimages, HOME_DIR/custom or the attachment path's
     * mediaFiles folder, or an exception is thrown. A path that does not yet exist is returned
     * unchecked.
     */
    public static String validateFilePath(final String filePath) throws Exception {
        final File file = new File(filePath);
        if (file.exists()) {
            final File mediaFileStorage = new File(ServiceDeskUtil.getInstance().getAttachmentPath() + File.separator + INLINE_MEDIA);
            final String defaultPath = new File(HOME_DIR + INLINE_MEDIA).getCanonicalPath();
            final String oldInlineImagesPath = new File(HOME_DIR + INLINE_IMAGES).getCanonicalPath();
            final String systemImagePath = new File(HOME_DIR + "custom").getCanonicalPath();
            final String canonicalFilePath = file.getCanonicalPath();

            if (!(canonicalFilePath.startsWith(defaultPath) || canonicalFilePath.startsWith(oldInlineImagesPath) || canonicalFilePath.startsWith(systemImagePath) || canonicalFilePath.startsWith(mediaFileStorage.getCanonicalPath()))) {
                logger.log(Level.SEVERE, "Media file path validation failed - " + canonicalFilePath);
                throw new Exception("Unsolicited media path detected");
            }
        }
        return filePath;
    }

    /**
     * For each collection media field other than "images" that has a non-empty input array,
     * exactly one element must be marked primary, or SDPAPIException 4012 names "<field>.primary".
     * The chosen row's mapping must already be in dataObject. Pairs are recorded as
     * "<field>:<id>|" in the "primaryImages" transient value.
     */
    public void handlePrimaryImages(APIRequest request, DataObject dataObject) throws Exception {

        EntityBeanObject input = request.inputData.getCurrentBeanObject();
        List<Field> imageFields = getInstance().getImageFields(request.entity);
        String primaryImages = "";
        for (Field field : imageFields) {
            if (!field.getName().equals("images")) {
                if (field.isCollection() && !input.isNull(field)) {
                    JSONArray obj = (JSONArray) input.get(field);

                    if (obj == null || obj.isEmpty()) {
                        continue;
                    }
                    Long primaryId = getInstance().getPrimaryImageId(obj);
                    if (primaryId == null) {
                        throw new SDPAPIException(4012, field.getName() + ".primary");
                    }

                    primaryImages = primaryImages + (field.getName() + ":" + primaryId + "|");

                    // On update, the PRIMARY column of the field's table in dataObject is reset
                    // before the chosen row is flagged.
                    if (request.operation == EntityOperation.UPDATE) {
                        dataObject.set(field.getTableName(), "PRIMARY", false);
                    }

                    Criteria c = new Criteria(Column.getColumn(field.getTableName(), "MEDIAID"), primaryId, 0);
                    Row imageRow = dataObject.getRow(field.getTableName(), c);
                    imageRow.set("PRIMARY", true);
                    dataObject.updateRow(imageRow);
                }
            }
        }
        request.setTransientValue("primaryImages", primaryImages);
    }

    /**
     * Returns null for modules that have no media cache configuration. If the entity has a single
     * media field and no HTML fields, that field is returned without a query. Otherwise one query
     * reads every media column for entityId, joining non-identifier tables on the referring
     * column. The first field whose column holds imageID wins.
     */
    public Field getFieldFromImageId(Long imageID, Entity entity, Long entityId) throws Exception {
        Map moduleVsConf = MediaCacheConfig.MODULE_VS_CONFIG.get(entity.getName());
        if (moduleVsConf == null) {
            return null;
        }
        List<Field> fields = getInstance().getImageTypeFields(entity);
        if (fields.size() == 1 && EntityFields.getHtmlFields(entity).isEmpty()) {
            return fields.get(0);
        }

        String identifierTable = entity.getIdentifierField().getTableName();
        String identifierColumn = entity.getIdentifierField().getColumnName();
        SelectQuery sq = new SelectQueryImpl(new Table(identifierTable));
        sq.addSelectColumn(Column.getColumn(identifierTable, identifierColumn));
        ArrayList<String> tablenames = new ArrayList<>();
        tablenames.add(identifierTable);
        for (Field field : fields) {
            String tableName = field.getTableName();
            String columnName = field.getColumnName();
            sq.addSelectColumn(Column.getColumn(tableName, columnName));
            if (!identifierTable.equals(tableName) && !tablenames.contains(tableName)) {
                tablenames.add(tableName);
                String referringColumnName = SDPMetaDataUtil.getReferringColumnName(identifierTable, tableName, entity);
                Join join = new Join(identifierTable, tableName, new String[]{identifierColumn}, new String[]{referringColumnName}, 1);
                Criteria entityIdCrit = new Criteria(Column.getColumn(tableName, referringColumnName), entityId, 0);
                join.setCriteria(entityIdCrit);
                sq.addJoin(join);
            } else {
                Criteria criteria = new Criteria(Column.getColumn(identifierTable, identifierColumn), entityId, 0);
                sq.setCriteria(criteria);
            }
        }
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        for (Field field : fields) {
            String tableName = field.getTableName();
            String columnName = field.getColumnName();
            Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), imageID, 0);
            Row row = dobj.getRow(tableName, criteria);
            if (row != null) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns "/" only when neither side supplies a slash at the join: ("/api/v3", "requests")
     * gives "/", while ("/api/v3", "/requests") gives "".
     */
    public String appendForwardSlash(String firstToken, String secondToken) {
        if (!firstToken.trim().endsWith("/") && !secondToken.trim().startsWith("/")) {
            return "/";
        }
        return "";
    }

    /**
     * ("requests", 5, 42) gives "/api/v3/requests/5/images/42"; with a null id it gives
     * "/api/v3/requests/images/42".
     */
    public String getCacheContentURL(String parentEntityPath, Long parentEntityID, Long imageID) {
        if (parentEntityID == null) {
            return API_V3 + appendForwardSlash(API_V3, parentEntityPath)
                    + parentEntityPath
                    + appendForwardSlash(parentEntityPath, IMAGES)
                    + IMAGES + "/" + imageID;
        }
        return API_V3 + appendForwardSlash(API_V3, parentEntityPath)
                + parentEntityPath + appendForwardSlash(parentEntityPath, "") + parentEntityID + "/"
                + IMAGES + "/" + imageID;
    }

    /**
     * The referenced entity is compared by reference with the instance that Entity.getByName
     * returns for "media".
     */
    public boolean isApiMediaField(Field field) {
        return field != null && field.getRefEntity() != null && field.getRefEntity() == Entity.getByName(MEDIA);
    }

    public boolean hasApiImageField(Entity entity) {
        Field image = entity.getFieldByName(IMAGES);
        return image != null && image.getRefEntity() != null && image.getRefEntity() == Entity.getByName(MEDIA);
    }

    public boolean hasApiVideoField(Entity entity) {
        Field video = entity.getFieldByName(VIDEOS);
        return video != null && video.getRefEntity() != null && video.getRefEntity() == Entity.getByName(MEDIA);
    }

    /**
     * Media is treated as system media only when both ADDEDON and ADDEDBY equal 1.
     */
    public static boolean isSystemImage(Row imageRow) {
        Long addedOn = imageRow.getLong("ADDEDON");
        Long addedBy = imageRow.getLong("ADDEDBY");
        return (addedOn.equals(1L) && addedBy.equals(1L));
    }

    /**
     * Unlike getImageTypeFields, this includes standalone-CRUD media fields and is recomputed on
     * every call.
     */
    public List<Field> getImageFields(Entity entity) {
        List<Field> fields = EntityFields.getRefEntityFields(entity);
        List<Field> imageFields = new ArrayList();
        for (Field field : fields) {
            if (isApiMediaField(field)) {
                imageFields.add(field);
            }
        }
        return imageFields;
    }

    /**
     * Returns the id of the first element whose "primary" is true; a missing or null "primary"
     * counts as false, and null is returned if none qualifies.
     */
    public Long getPrimaryImageId(JSONArray arr) {
        for (Object obj : arr) {
            JSONObject jsonObj = (JSONObject) obj;
            if (!jsonObj.isNull("primary") && jsonObj.getBoolean("primary")) {
                return jsonObj.getLong("id");
            }
        }
        return null;
    }

    /**
     * Reads the clock and formats under the formatter's lock, giving the month folder of
     * constructImgPath.
     */
    private static String getCurrentMonthAndYear() {
        long date = System.currentTimeMillis();
        synchronized (SDFDATE) {
            return SDFDATE.format(date);
        }
    }

    /**
     * Day-of-month folder, always two digits.
     */
    private static String getCurrentDate() {
        long date = System.currentTimeMillis();
        synchronized (SDFDATE_DD) {
            return SDFDATE_DD.format(date);
        }
    }

    public static String getMStoRFC() {
        long date = System.currentTimeMillis();
        synchronized (RFC_DATE_FORMAT) {
            return RFC_DATE_FORMAT.format(date);
        }
    }

    /**
     * Throws ParseException for text that does not fit the format.
     */
    public static Long getRFCtoMS(String string) throws ParseException {
        synchronized (RFC_DATE_FORMAT) {
            return RFC_DATE_FORMAT.parse(string).getTime();
        }
    }

    /**
     * Builds the relative folder for an entity's legacy inline images by walking the navigation
     * chain outward. Each level with a reference field prepends "<entity>/<id>/"; the outermost
     * level prepends a leading separator. With no navigation info, entity "request", id 5 and path
     * "" give "/request/5/".
     */
    private String constructFilePath(NavigationInfo navInfo, Entity entity, Long id, String path) throws SDPAPIException {

        if (navInfo == null) {
            String entityDir = entity.getName();
            String entityPath = File.separator + entityDir;
            if (entityPath.trim().isEmpty()) {
                entityPath = File.separator;
            }
            if (id != null) {
                path = entityPath + File.separator + id.toString() + File.separator + path;
            } else {
                path = entityPath + File.separator + path;
            }
            return path;
        }

        Entity parentEntity = navInfo.getParentEntity();
        Long parentEntityId = navInfo.getParentId();
        Field relField = navInfo.getRefField();
        if (relField != null) {
            String entityDir = entity.getName();
            if (id != null) {
                path = entityDir + File.separator + id.toString() + File.separator + path;
            } else {
                path = entityDir + File.separator + path;
            }
        }

        return constructFilePath(navInfo.getGrandParentInfo(), parentEntity, parentEntityId, path);
    }

    /**
     * Removes children depth-first so that each directory is empty before it is deleted. The
     * results of delete are not checked.
     */
    private void deleteDirectoryContents(File directory) throws Exception {
        File[] files = directory.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                deleteDirectoryContents(file);
            }
            file.delete();
        }
    }

    /**
     * Deletes the entity's legacy folder under HOME_DIR/inlineimages, including the folder itself.
     */
    public void deleteHTMLContent(NavigationInfo navigationInfo, Entity entity, Long id) throws Exception {
        String dirPath = constructFilePath(navigationInfo, entity, id, "");
        File directory = new File(HOME_DIR + "inlineimages" + dirPath);
        if (directory.exists()) {
            if (directory.isDirectory()) {
                getInstance().deleteDirectoryContents(directory);
            }
            directory.delete();
        }
    }

    /**
     * Returns false both when the file is missing and when the delete fails.
     */
    public boolean deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }
    
    /**
     * Throws 4007 when the file does not exist; otherwise the response carries the file's
     * canonical path.
     */
    public APIResult getImageResponse(String fileName, Entity entity, Long entityId, NavigationInfo navigationInfo) throws Exception {
        
        FileResponse fileResponse = new FileResponse(entity.getName());
        fileResponse.setFileName(fileName);
        String filePath = HOME_DIR + "inlineimages" + constructFilePath(navigationInfo, entity, entityId, "") + fileName;
        File file = new File(filePath);
        if (!file.exists()) {
            throw new SDPAPIException(4007);
        }
        fileResponse.setFilePath(file.getCanonicalPath());
        return new APIResult(fileResponse);
    }
    
    /**
     * The cookie value is the encrypted "<module>_<id>". It is sent only for /inlineimages/ paths
     * and lasts 30 seconds.
     */
    public static void setCookieForNonLoginImageAccess(HttpServletResponse response, String moduleName, Long moduleId) {
        String encryptedKey = SDPAPIUtil.encrypt(moduleName + "_" + moduleId);
        Cookie cookie = new Cookie("imageKey", encryptedKey);
        cookie.setPath("/inlineimages/");
        cookie.setMaxAge(30);
        response.addCookie(cookie);
    }
    
    /**
     * Copies an API media file into HOME_DIR + destinationDir and returns destinationDir + file
     * name, so destinationDir should end with a separator. Any failure, missing row, disallowed
     * conversion or missing file yields "" instead of an exception.
     */
    public String convertAPIToStaticUrl(String apiUrl, String destinationDir) {
        try {
            NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo(apiUrl.startsWith(API_V3 + "/") ? apiUrl.replace(API_V3, "") : apiUrl);
            String mediaId = apiUrl.substring(apiUrl.lastIndexOf("/") + 1);
            DataObject obj = getInstance().getImageDO(Collections.singletonList(Long.parseLong(mediaId)));
            if (obj.isEmpty()) {
                logger.log(Level.SEVERE, "Media Files is not presenet for the given media id: " + mediaId);
                return "";
            }
            Row row = obj.getRow("MediaDetails");
            if (!((DefaultEntityHandler)navigationInfo.getParentEntity().getHandlerInstance()).isImageAPIToStaticUrlConversionAllowed(row, apiUrl, destinationDir)){
                return "";
            }
            Row fileRow = getFileRow(obj, row.getLong("FILEID"));
            String mediaPath = fileRow.getString("PATH");
            File newFile = new File(HOME_DIR + destinationDir);
            newFile.mkdirs();
            String sourceFilePath = getAbsolutePath(mediaPath);
            File sourceFile = new File(sourceFilePath);
            if (!sourceFile.exists()) {
                logger.log(Level.SEVERE, "File to be copied not present in the specified directory: " + sourceFile.getName());
                return "";
            }
            FileUtils.copyFileToDirectory(sourceFile, newFile);
            return destinationDir + sourceFile.getName();
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while converting API To StaticUrl : ", e);
            return "";
        }
    }
    
    /**
     * The system user may always copy; everyone else goes through the normal media GET
     * authorization.
     */
    public boolean canCopyInlineMediaForNotification(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception{
        if (ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
            return true;
        }
        return canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
    }  
    
    /**
     * Simulates a GET of the media entity as the given user through the media's own navigation
     * path. A key token captured from the source img is passed as the "key" parameter, so the
     * handler can accept token-based access.
     */
    public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception{
        InputData inputData = new InputData(Entity.getByName(InlineImageUtil.MEDIA));
        inputData.setEntityId(mediaId);
        if(imgSrcVsToken.containsKey(imageUrl)) {
            Map params = new HashMap();
            params.put(KEY, new String[]{imgSrcVsToken.get(imageUrl)});
            inputData.setParams(params);
        }   
        APIRequest apiRequest = APIRequest.getInstance(inputData, mediaNavigationInfo, false, EntityOperation.GET);
        if(userId != null) {
            apiRequest.userId = userId;
        }        
        AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(Entity.getByName(InlineImageUtil.MEDIA), EntityOperation.GET, mediaNavigationInfo, null, false);
        EntityBeanObject mediaBean = getMediaBean(mediaId);
        return ((DefaultEntityHandler)apiRequest.entity.getHandlerInstance()).isAuthorized(authInfo, null, mediaBean, apiRequest);
    }
    
    /**
     * Compares width times height against the configured Pixel_Size_Limit, computed as long so
     * that large images do not overflow int; for example, 50000 x 50000 is 2.5 billion. A file
     * with no matching image reader, or an error while reading, still returns true.
     */
    public static boolean isValidImage(File file) throws Exception {
        boolean isValidImage = true;
        ImageInputStream imageStream = ImageIO.createImageInputStream(file);
        try{
            Iterator<ImageReader> imageReaders = ImageIO.getImageReaders(imageStream);
            if(imageReaders.hasNext()) {
                ImageReader imageReader = imageReaders.next();
                imageReader.setInput(imageStream);
                int imageHeight = imageReader.getHeight(0);
                int imageWidth = imageReader.getWidth(0);
                if((long) imageHeight * imageWidth > Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("Pixel_Size_Limit","ImageUpload"))){
                    isValidImage = false;
                    imageReader.dispose();
                    logger.log(Level.SEVERE,"Pixel size limit exceeded");
                }
                imageReader.dispose();
            }
        } catch (Exception exception) {
            logger.log(Level.SEVERE,"Unexpected error occurred while validating the pixel size", exception);
        } finally {
            if(imageStream != null){
                imageStream.close();
            }
        }
        return isValidImage;
    }
    
    /**
     * Returns null when either the module or the field has no cache-control entry.
     */
    public static MediaCacheConfig.CacheControl getCacheControlConfig(String module, String field) {
        Map<String, MediaCacheConfig.CacheControl> fieldVsCacheControl = MediaCacheConfig.MODULE_VS_CONFIG.get(module);
        if(fieldVsCacheControl != null) {
            MediaCacheConfig.CacheControl cc = fieldVsCacheControl.get(field);
            if(cc != null) {
                return cc;
            }
        }
        return null;
    }
    
    /**
     * Decrypts the token and splits it on commas. Positions 0 to 3 are entity, entity id, user id
     * and expiry, and empty slots are skipped. Fewer than two parts, or a non-empty fifth value,
     * throws 4001. A missing expiry stays 0, so the token counts as expired. A token bound to a
     * user other than the current thread user throws 4002 instead of returning false.
     */
    public boolean isValidToken(String key, NavigationInfo navInfo) throws SDPAPIException{
        
        boolean isAuthorized = false;
        if(StringUtils.isNotEmpty(key)){
            String paramValue = SDPAPIUtil.decrypt(key);
            String []params = paramValue.split(",");
            if(params.length < 2) {
                logger.log(Level.SEVERE,"Insufficient values in the image token for authorisation");
                throw new SDPAPIException(4001);
            }
            long expiryTime = 0;
            Long userIdInParam = null;
            String entityInParam = null;
            Long entityIdInParam = null;
            for(int i=0; i < params.length; i++) {
                String value = params[i];
                if(!StringUtils.isEmpty(value)){
                    switch(i){
                        case 0:
                            entityInParam = value;
                            break;
                        case 1:
                            entityIdInParam = Long.parseLong(value);
                            break;
                        case 2:
                            userIdInParam = Long.parseLong(value);
                            break;
                        case 3:
                            expiryTime = Long.parseLong(value);
                            break;
                        default:
                            logger.log(Level.SEVERE,"Invalid param present in the image token");
                            throw new SDPAPIException(4001);
                    }
                }
            }
            // The expiry is an absolute epoch-millisecond value, as produced by
            // getExpiryTimeForImage.
            boolean isTokenExpired = (expiryTime < System.currentTimeMillis());
            boolean isValidToken = getInstance().isValidToken(entityInParam, entityIdInParam, navInfo);
            if(isValidToken && !isTokenExpired) {
                if(userIdInParam!=null) {
                    if(userIdInParam.equals(MDHThreadLocal.getUserId())) {
                        isAuthorized = true;
                    } else {
                        throw new SDPAPIException(4002);
                    }
                }
                else {
                    isAuthorized = true;
                }
            }
        } else {
            logger.log(Level.SEVERE,"Given token is invalid");
        }
        return isAuthorized;
    }
    
    /**
     * Walks at most six levels of the navigation chain from the innermost parent outward. It
     * succeeds when a level's entity name matches and the ids are either both null or equal. A
     * token for request 5 is therefore accepted for media nested under request 5, within those
     * levels.
     */
    private boolean isValidToken(String entityInParam, Long entityIdInParam, NavigationInfo navigationInfo) {
        boolean isValidToken = false;
        for(int i=0; i < 6; i++) {
            if(entityInParam.equals(navigationInfo.getParentEntity().getName()) && (entityIdInParam == null && entityIdInParam == navigationInfo.getParentId() || (entityIdInParam != null && entityIdInParam.equals(navigationInfo.getParentId())))) {
                isValidToken = true;
                break;
            } else {
                if(navigationInfo.getGrandParentInfo() == null) {
                    break;
                } 
                navigationInfo = navigationInfo.getGrandParentInfo();
            }
        }
        return isValidToken;
    }
    
    /**
     * True for a non-empty path that does not already end with "/".
     */
    public boolean isSlashNeeded(String contentUrl) {
        return StringUtils.isNotEmpty(contentUrl) && ((contentUrl.lastIndexOf("/") + 1) != contentUrl.length());
    }
    
    /**
     * Acts only in the mail flow, when the "mailflow" flag is true; otherwise content is returned
     * unchanged. It sets MODULE and ADDEDBY on the referenced media, then rewrites every key and
     * video URL to reqPath plus "/images/<last segment>" or "/videos/<last segment>". With reqPath
     * "/requests/17", "/api/v3/requests/images/42" becomes "/api/v3/requests/17/images/42".
     * String.replace matches the URL literally, and keys outside /api/v3/ are rewritten too.
     */
    public String updateInlineMediaModule(String content,String reqPath,Long uploadedUser) throws Exception{
        if(MDHThreadLocal.getAdditionalInfo("mailflow")!=null && (Boolean) MDHThreadLocal.getAdditionalInfo("mailflow")){
            NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo(reqPath + (isSlashNeeded(reqPath) ? "/" : "") + InlineImageUtil.IMAGES);
            HashMap<String, String> inlineURLs = new HashMap<>();
            HtmlParser.getInstance().processInlineMediaUrls(content, inlineURLs);
            List<Long> mediaIDs = inlineImageUtil.getMediaIdFromMediaUrl(inlineURLs);
            updateMediaModule(mediaIDs, navInfo.getParentEntity().getName(), uploadedUser);

            for (Map.Entry<String, String> entry : inlineURLs.entrySet()) {
                String imageURL = entry.getKey();
                String videoURL = entry.getValue();
                String newImageURL = API_V3 + reqPath + (isSlashNeeded(reqPath) ? "/" : "") + InlineImageUtil.IMAGES + imageURL.substring(imageURL.lastIndexOf("/"));
                content = content.replace(imageURL, newImageURL);
                if(videoURL!=null){
                    String newvideoURL = API_V3 + reqPath + (isSlashNeeded(reqPath) ? "/" : "") + InlineImageUtil.VIDEOS + videoURL.substring(videoURL.lastIndexOf("/"));
                    content = content.replace(videoURL, newvideoURL);
                }
            }
            return content;
        }
        else{
            return content;
        }
    }
    
    /**
     * Deleted media are not loaded, so they are left unchanged. A null module or user leaves that
     * column as it was, and all rows are saved in one update.
     */
    private void updateMediaModule(List<Long> mediaIds,String module,Long uploadedUser) throws Exception{
        // sets module and uploader on the given media rows

        if(mediaIds.isEmpty()){
            return;
        }
        DataObject attachDo= getImageDO(mediaIds);
        Iterator i = attachDo.getRows("MediaDetails");
        while (i.hasNext()) {
            Row r = (Row) i.next();
                if(module!=null){
                    r.set("MODULE", module);
                }
                if(uploadedUser!=null){
                    r.set("ADDEDBY", uploadedUser);
                }
                attachDo.updateRow(r);
        }
        DataAccessUtil.getInstance().update(attachDo);
    }
}
