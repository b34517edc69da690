// Stand-in for the HR base module's Excel export: it writes the rows as a tab-separated sheet
// to the in-memory file service and answers the file's URL.
package kd.hr.hbp.business.servicehelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.runner.Platform;
import kd.bos.url.UrlService;

public class HRExportDataHelper {
    /**
     * The file is tab-separated text named .xls, not an Excel workbook as the platform makes.
     */
    public static String getExportExcelUrl(String name, List<Map<String, Object>> rows, List<HRExportHeadObject> heads) throws IOException {
        StringBuilder sheet = new StringBuilder();
        for (HRExportHeadObject head : heads) {
            sheet.append(head.getCaption()).append('\t');
        }
        sheet.append('\n');
        for (Map<String, Object> row : rows) {
            for (HRExportHeadObject head : heads) {
                Object value = row.get(head.getField());
                sheet.append(value == null ? "" : value).append('\t');
            }
            sheet.append('\n');
        }
        String path = "export/" + Platform.get().store().genLongId() + "/" + name + ".xls";
        byte[] content = sheet.toString().getBytes(StandardCharsets.UTF_8);
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, new ByteArrayInputStream(content)));
        Platform.get().say("export " + name + ": " + rows.size() + " rows");
        return UrlService.getAttachmentFullUrl(path);
    }
}
