/*
 * Groups HTTP string constants: a nested class naming the referer header, and MIME content types
 * for image, JSON, APK, binary file, XML and HTML.
 */
package com.wangjie.androidbucket.services.http;

/**
 * Description: header type & content-type类型
 */
public class HttpConstants {
    public static class HeaderType {
        /**
         * http header referer
         */
        public static final String HTTP_REFERER_HEADER = "referer";
    }

    public static final String CONTENT_TYPE_IMAGE = "image/*";
    public static final String CONTENT_TYPE_JSON = "application/json";
    public static final String CONTENT_TYPE_APK = "application/vnd.android.package-archive";
    public static final String CONTENT_TYPE_FILE = "application/octet-stream";
    public static final String CONTENT_TYPE_XML = "text/xml";
    public static final String CONTENT_TYPE_HTML = "text/html";
    /**
     * An empty content type, kept alongside the MIME values so it can be passed where a content
     * type is expected.
     */
    public static final String CONTENT_TYPE_EMPTY = "";
}
