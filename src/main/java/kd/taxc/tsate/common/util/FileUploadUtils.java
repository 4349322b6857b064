/*
 * Puts content into the attachment file service and, when needed, records it as a bill attachment.
 * uploadAttachment first stores the stream through upload and then saves a bos_attachment row that
 * points at the returned path. uploadAttachmentBase64Img decodes the image text into a byte stream
 * and then goes down the same path. dealWithGatewayUrl reads the supplier's gateway base from
 * tsate_param_setting and rewrites provider URLs to point at it.
 */
package kd.taxc.tsate.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tsate.common.constant.SupplierEnum;
import kd.taxc.tsate.common.util.sec.TsateParamSettingUtil;

/**
 * Files in the attachment file service, bill attachments (bos_attachment rows) and the gateway
 * form of provider file URLs.
 */
public class FileUploadUtils {

    private static final Log LOGGER = LogFactory.getLog(FileUploadUtils.class);

    private static final String ATTACHMENT_ENTITY = "bos_attachment";
    private static final String ATTACHMENT_PANEL = "attachmentpanel";

    private FileUploadUtils() {
    }

    /**
     * Stores the stream at storePath in the attachment file service; returns the stored path.
     */
    public static String upload(String storePath, String fileName, InputStream in) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // The returned path can differ from storePath. uploadAttachment stores the returned value
        // as the attachment's file id.
        return fileService.upload(new FileItem(fileName, storePath, in));
    }

    /**
     * Stores the file and attaches it to the bill pkId of formId; false when it fails.
     */
    public static boolean uploadAttachment(String fileName, InputStream in, String formId, Object pkId, String appId) {
        if (in == null || pkId == null) {
            return false;
        }
        try {
            // The path nests app, form and bill. The millisecond timestamp keeps repeated uploads
            // of the same file name for one bill apart.
            String storePath = "/" + appId + "/" + formId + "/" + pkId + "/" + System.currentTimeMillis() + "/" + fileName;
            String path = upload(storePath, fileName, in);
            DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject(ATTACHMENT_ENTITY);
            attachment.set("fbilltype", formId);
            attachment.set("finterid", String.valueOf(pkId));
            attachment.set("fattachmentpanel", ATTACHMENT_PANEL);
            attachment.set("fattachmentname", fileName);
            attachment.set("fextname", extension(fileName));
            // ffileid holds the path that the file service returned, so the row points at the
            // stored file.
            attachment.set("ffileid", path);
            attachment.set("fappid", appId);
            attachment.set("fcreatetime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{attachment});
            return true;
        } catch (RuntimeException e) {
            LOGGER.error("upload attachment failed: " + fileName, e);
            return false;
        }
    }

    /**
     * uploadAttachment of a Base64 image (a "data:...;base64," prefix is allowed); ext is not
     * used and may be null.
     */
    public static boolean uploadAttachmentBase64Img(String fileName, String base64, String formId, Object pkId, String appId, Object ext) {
        if (base64 == null || base64.isEmpty()) {
            return false;
        }
        // Everything up to and including the first comma is dropped, which removes a data-URL
        // prefix. Text without a comma is decoded as it stands.
        String data = base64.contains(",") ? base64.substring(base64.indexOf(',') + 1) : base64;
        byte[] bytes;
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so wrapped Base64 text decodes too.
            bytes = Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            LOGGER.error("invalid base64 image: " + fileName);
            return false;
        }
        // This method opened the byte stream, so it closes it after the upload.
        try (InputStream in = new ByteArrayInputStream(bytes)) {
            return uploadAttachment(fileName, in, formId, pkId, appId);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Replaces scheme, host and port of a provider file URL with the gateway configured for the
     * supplier (setting "<supplier code>_gateway_url"); unchanged without a gateway or for a URL
     * that does not parse.
     */
    public static String dealWithGatewayUrl(String urlStr, SupplierEnum supplier) {
        if (urlStr == null || supplier == null) {
            return urlStr;
        }
        DynamicObject obj = QueryServiceHelper.queryOne("tsate_param_setting", "id,key,value,type",
                new QFilter[]{new QFilter("key", "=", supplier.getCode() + "_gateway_url")});
        String gatewayUrl = TsateParamSettingUtil.getValue(obj);
        if (gatewayUrl == null || gatewayUrl.trim().isEmpty()) {
            return urlStr;
        }
        try {
            URL originUrl = new URL(urlStr);
            // The gateway is trimmed and one trailing slash is removed, so joining it with the
            // path does not produce a double slash.
            gatewayUrl = gatewayUrl.trim();
            if (gatewayUrl.endsWith("/")) {
                gatewayUrl = gatewayUrl.substring(0, gatewayUrl.length() - 1);
            }
            int subIndex = urlStr.indexOf(originUrl.getPath());
            return gatewayUrl + urlStr.substring(subIndex);
        } catch (MalformedURLException e) {
            LOGGER.error(urlStr + " is not a valid URL");
            return urlStr;
        }
    }

    private static String extension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int index = fileName.lastIndexOf('.');
        // The text after the last dot is taken, so "report.tar.gz" gives "gz". A name without a
        // dot gives an empty extension.
        return index < 0 ? "" : fileName.substring(index + 1);
    }
}
