/*
 * Converts the loose request parameters to typed values and starts the download with one call to
 * BgdDownloadMserviceImpl.downloadBgdByDate.
 */
package kd.taxc.tsate.business.exportdeclaration;

import java.util.Date;
import java.util.Map;

import kd.taxc.tsate.common.util.DateUtils;
import kd.taxc.tsate.mservice.download.BgdDownloadMserviceImpl;

/**
 * Download of export customs declarations requested through the web API (key CKBGDXZ). It starts
 * the same download task as BgdDownloadMserviceImpl.
 * Parameters: org, datetype, skssqq, skssqz (yyyy-MM-dd), bgdno, jgzt.
 */
public class ExportDeclarationBusiness {

    public static void downloadExportDeclaration(Map<String, Object> params) {
        // org is required and may be a number or its text, e.g. 100L or "100" both give 100. A
        // missing org becomes the text "null" and fails with NumberFormatException.
        Long orgId = Long.valueOf(String.valueOf(params.get("org")));
        String dateType = asString(params.get("datetype"));
        Date ssqq = asDate(params.get("skssqq"));
        Date ssqz = asDate(params.get("skssqz"));
        new BgdDownloadMserviceImpl().downloadBgdByDate(orgId, dateType, ssqq, ssqz, asString(params.get("bgdno")), asString(params.get("jgzt")));
    }

    private static String asString(Object value) {
        // Any non-null value becomes its text; null stays null.
        return value == null ? null : String.valueOf(value);
    }

    private static Date asDate(Object value) {
        // Date objects pass through unchanged, missing values and empty text give null, and other
        // text goes to DateUtils.stringToDate.
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = String.valueOf(value);
        return text.isEmpty() ? null : DateUtils.stringToDate(text);
    }
}
