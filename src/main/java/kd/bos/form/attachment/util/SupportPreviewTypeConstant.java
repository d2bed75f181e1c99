/*
 * Maps each preview service to the extensions it can open, written as lowercase names without a
 * leading dot.
 */
package kd.bos.form.attachment.util;

/**
 * The extensions that each preview service opens.
 */
public class SupportPreviewTypeConstant {
    public static String[] onlyOfficeSupportPreview = {"doc", "docx", "odt", "rtf", "txt", "xls", "xlsx", "ods", "csv", "ppt",
        "pptx", "odp", "pdf"};
    /**
     * The V3 list below holds every entry of this one and adds more, such as csv and ofd.
     */
    public static String[] wpsPublicSupportPreview = {"doc", "docx", "wps", "xls", "xlsx", "et", "ppt", "pptx", "dps", "pdf",
        "txt"};
    public static String[] wpsPublicV3SupportPreview = {"doc", "docx", "wps", "wpt", "dot", "dotx", "xls", "xlsx", "et", "ett",
        "csv", "ppt", "pptx", "dps", "dpt", "pdf", "ofd", "txt"};
    /**
     * Same as the public WPS list, without txt.
     */
    public static String[] wpsPrivateSupportPreview = {"doc", "docx", "wps", "xls", "xlsx", "et", "ppt", "pptx", "dps", "pdf"};
    /**
     * Only this list and the kkFileView list include archive, media or drawing formats such as
     * zip, mp4 and dwg.
     */
    public static String[] yozoSupportPreview = {"doc", "docx", "wps", "xls", "xlsx", "et", "csv", "ppt", "pptx", "dps", "pdf",
        "txt", "zip", "rar", "7z", "dwg", "dxf", "psd", "mp4", "mp3"};
    public static String[] kkFileViewSupportPreview = {"doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt", "xml", "md",
        "zip", "rar", "7z", "tif", "tiff", "svg", "dwg", "mp4"};
}
