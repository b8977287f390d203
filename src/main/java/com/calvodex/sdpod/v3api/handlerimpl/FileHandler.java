/*
 * Handles the "upload" convenience operation by moving the first uploaded file into a directory
 * picked by the request's "for" parameter. It returns the stored file name and a content URL. The
 * "for" value must match a FileUpload constant, which supplies the relative directory and decides
 * whether the original file name is kept or replaced by a random one. All other operations go to
 * DefaultEntityHandler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class FileHandler extends DefaultEntityHandler{

    public FileHandler(Entity entity) {
        super(entity);
    }
    
    Logger logger = Logger.getLogger(FileHandler.class.getName());
    
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        if("upload".equals(apiRequest.convenienceOperationName)){
            if(apiRequest.inputData.getParams().containsKey("for")){
                Map params = apiRequest.inputData.getParams();
                String module = null;
                if(params != null && params.containsKey("for")){
                    // Only the first value of the "for" parameter array is used.
                    module = ((String[])params.get("for"))[0];
                }
                // Only the first file in the upload list is processed.
                UploadedFileItem fileItem = ((UploadedFileItem)apiRequest.inputData.getFileList().get(0));
                FileUpload fileUpload= null;
                try{
                    // valueOf is case-sensitive and throws for a null or unknown name, so only the
                    // exact constant name passes; anything else becomes error 4001.
                    fileUpload = FileUpload.valueOf(module);
                }catch(Exception e){
                    throw new SDPAPIException(4001);
                }
                if(!fileUpload.isAuthorized(apiRequest, module,fileItem)){
                    throw new SDPAPIException(4002);
                }
                String destPath = fileUpload.getFullDestinationPath();
                File destFile = new File(destPath);
                // mkdirs creates the destination directory and any missing parents on first use.
                destFile.mkdirs();
                String fileName = fileItem.getFileName();
                int dotIndex = fileName.lastIndexOf(".");
                // The extension runs from the last dot and keeps the dot: "logo.PNG" gives ".PNG",
                // and a name with no dot gives "".
                String extension = dotIndex >= 0 ? fileName.substring(dotIndex) : "";
                // When the original name is kept, AttachmentUtil may adjust it against files
                // already in the directory. Otherwise the name is a 32-character hex UUID plus the
                // lower-cased extension, such as "…c9.png".
                if (fileUpload.getKeepOrignalName()) {
                    fileName = AttachmentUtil.getInstance().checkAndUpdateFileName(destFile.getCanonicalPath(), fileName);
                } else {
                    fileName = UUID.randomUUID().toString().replaceAll("-", "") + extension.toLowerCase();
                }    			
                Path destDir = destFile.toPath().normalize();
                Path targetPath = destDir.resolve(fileName).normalize();
                // The target must resolve strictly inside the destination directory. A name like
                // "../x" normalizes outside it and is rejected with 4001.
                if (!targetPath.startsWith(destDir) || targetPath.equals(destDir)) {
                    throw new SDPAPIException(4001);
                }
                // REPLACE_EXISTING makes a file already at the target path be overwritten.
                Path movedFile = Files.move(fileItem.getUploadedFile().toPath(), targetPath, StandardCopyOption.REPLACE_EXISTING);
                if(movedFile == null){
                    logger.log(Level.INFO, "unable to upload file to path - "+destPath);
                    throw new SDPAPIException(4004);
                }            
                JSONObject result = new JSONObject();
                result.put("name", fileName);
                // content_url is the relative directory plus the stored name, such as
                // "custom/login/" followed by the file name, not the physical path.
                result.put("content_url", fileUpload.getDestinationPath()+movedFile.getFileName());
                EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("file");
                er.addMessages(new EntityMessages());
                er.setData(result);
                return new APIResult(er);
            }else{
                 throw new SDPAPIException(4001);
            }            
        }
        return super.handleOperation(apiRequest);
    }
    
    /**
     * Each constant maps a "for" value to a directory relative to the server root and to a naming
     * policy.
     */
    private static enum FileUpload{
        LOGINCUSTOMIZATION("custom/login/",true);

        private final String destinationPath;
        
        private final Boolean keepOrignalName;
        
        FileUpload(String toFilePath, Boolean keepOrignalName){
            this.destinationPath = toFilePath;
            this.keepOrignalName=keepOrignalName;
        }

        public Boolean getKeepOrignalName(){
            return keepOrignalName;
        }
        public String getDestinationPath(){
            return this.destinationPath;
        }
        
        /**
         * @return full physical path of the file
         * @throws IOException 
         */
        public String getFullDestinationPath() throws IOException{
            // The relative path is appended to the root directory string, and getCanonicalPath
            // resolves "." and ".." parts and symbolic links in the result.
            return new File(SDDataManager.getInstance().getRootDir()+this.destinationPath).getCanonicalPath();
        }
        
        /**
         * @param module - Enum specific to particular use case
         */
        protected boolean isAuthorized(APIRequest request, String module, UploadedFileItem file) {
            return true;
        }
    }   
}
