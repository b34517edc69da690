/*
 * Stores an image embedded in the code as Base64 text through the platform file service when
 * btnupload is clicked. The upload path is unique per tenant, page and random UUID. click routes
 * the button to saveFile(true), which chooses the image or attachment service, uploads the file
 * and, for images, writes the returned URL into picturefield. The helpers take the extension from
 * the file name, read the stored image back from its full URL and re-encode it as Base64, and pass
 * a full URL through session encryption.
 */
package kd.hr.heo.formplugin.web;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EventObject;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.xml.bind.DatatypeConverter;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class FileUploadPlugin extends HRDynamicFormBasePlugin implements ClickListener {

    private static final String BTN_UPLOAD = "btnupload";

    private static final Log logger = LogFactory.getLog(FileUploadPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_UPLOAD);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key){
            case BTN_UPLOAD:
                // This button always uses the image service; the attachment branch of saveFile is
                // reached only by calling the method directly with false.
                saveFile(true);
                break;
            default:
        }
    }

    public void saveFile(boolean isImage){
        String attacmentName = "gantanhao.png";
        String tenantId = RequestContext.get().getTenantId();
        String pageId = this.getView().getPageId();
        String uuid = UUID.randomUUID().toString();
        // The random UUID segment keeps repeated uploads from the same page apart, for example
        // /public/attachment/<tenant>/<page>/<uuid>/gantanhao.png.
        String path = "/public/attachment/" + tenantId + "/" + pageId + "/" + uuid + "/" + attacmentName;
        String imgBase64 = "/9j/4AAQSkZJRgABAQEAAQABAAD/2wBDAAYEBQYFBAYGBQYHBwYIChAKCgkJChQODwwQFxQYGBcUFhYaHSUfGhsjHBYWICwgIyYnKSopGR8tMC0oMCUoKSj/2wBDAQcHBwoIChMKChMoGhYaKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCgoKCj/wgARCAAeABgDASIAAhEBAxEB/8QAGQAAAgMBAAAAAAAAAAAAAAAAAAQCBQYD/8QAFwEAAwEAAAAAAAAAAAAAAAAAAAEDAv/aAAwDAQACEAMQAAAB4U72rlfNC4yTWerhXImPH//EABwQAAMBAAIDAAAAAAAAAAAAAAECAwQAEgURFP/aAAgBAQABBQJaKJtb2c6waWBVtxQtk0n5a4G7YsGoSp5thXXhIADM9ux5/8QAGREAAgMBAAAAAAAAAAAAAAAAAAECEiER/9oACAEDAQE/Aa3QswU+Den/xAAWEQADAAAAAAAAAAAAAAAAAAABEBH/2gAIAQIBAT8BsRC//8QAIRAAAgIBAwUBAAAAAAAAAAAAAQIAERIDEzEQIiNRcUH/2gAIAQEABj8CyOIRYWKOAfcyOZ+TePCcj2Zzf2BVWleeKgytxH3e1Sbi6ukckqYJYc/sbI3XT//EACAQAQACAwABBQEAAAAAAAAAAAEAESExQXFRgbHB8PH/2gAIAQEAAT8hVUR3kPOD4TLgvOf1BBn+O+JbgmqQfqYZ6i6TaYjW7RWnzCDUit0xTJ10lVv5hDonL7RY9JhqeGp//9oADAMBAAIAAwAAABDcBQ7/xAAYEQEBAQEBAAAAAAAAAAAAAAABABEhQf/aAAgBAwEBPxDg8gdA0sBkym//xAAYEQADAQEAAAAAAAAAAAAAAAAAAREhMf/aAAgBAgEBPxAe6VeiUUP/xAAfEAEBAAEFAQADAAAAAAAAAAABEQAhMUFRYYGh0eH/2gAIAQEAAT8Qb2BCkXBBGu3vnMq2h4vHkwyJ4gAuwavtwryQRsbRTZre0xagokt9Jez83EQ6AEQpnVxGTtPvSiilOddcYA0cCES9bYJK6kNLAz6MdS7BurC6Nvv7d6qBsEesZqU9B/c//9k=";
        // The Base64 text is decoded to bytes in memory, and that stream becomes the content of
        // fileItem.
        ByteArrayInputStream is = new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(imgBase64));
        FileItem fileItem = new FileItem(attacmentName, path, is);
        FileService service;
        if (isImage) {
            service = FileServiceFactory.getImageFileService();
        } else {
            service = FileServiceFactory.getAttachmentFileService();
        }

        String url = service.upload(fileItem);
        // A null or empty URL from upload skips all later steps without notice.
        if (!HRStringUtils.isEmpty(url)) {
            try {
                if (isImage) {
                    // The stored URL is percent-encoded as UTF-8 before being expanded to a full
                    // URL. UTF-8 is always available, so the catch for
                    // UnsupportedEncodingException below only satisfies the checked signature.
                    getEncryptUrl(UrlService.getImageFullUrl(URLEncoder.encode(url, StandardCharsets.UTF_8.toString())));
                    // picturefield receives the raw stored URL, not the encoded or expanded one.
                    this.getModel().setValue("picturefield", url);
                    // The type comes from the name's extension; getImageType turns gantanhao.png
                    // into png.
                    String base64 = getImageBase64(url, getImageType(attacmentName));
                    String s = base64;
                } else {
                    getEncryptUrl(UrlService.getAttachmentFullUrl(URLEncoder.encode(url, StandardCharsets.UTF_8.toString())));
                }
            } catch (UnsupportedEncodingException e) {
                logger.error("", e);
            }
        }
    }

    private String getImageType(String attacmentName){
        // For gantanhao.png the last dot is at index 9, so the result is substring(10), which is
        // png. A name with no dot gives index -1 and returns the whole name.
        int index = attacmentName.lastIndexOf('.');
        return attacmentName.substring(index + 1);
    }

    /**
     * The method expands url itself, so callers pass the stored relative URL. A read or write
     * error is logged and returns an empty string instead of throwing. If ImageIO has no writer
     * for imageType, nothing is written and the Base64 of zero bytes is also an empty string.
     */
    public static String getImageBase64(String url, String imageType) {
        String imageFullUrl = UrlService.getImageFullUrl(url);
        BufferedImage image = null;
        try {
            image = ImageIO.read(new URL(imageFullUrl));
        } catch (IOException e) {
            logger.error("", e);
            return "";
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, imageType, baos);
        } catch (IOException e) {
            logger.error("", e);
            return "";
        }
        byte[] imageInByte = baos.toByteArray();
        return Base64.getEncoder().encodeToString(imageInByte);
    }

    public static String getEncryptUrl(String url) {
        return EncreptSessionUtils.encryptSession(url);
    }

}
