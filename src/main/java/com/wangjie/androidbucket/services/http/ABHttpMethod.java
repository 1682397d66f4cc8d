package com.wangjie.androidbucket.services.http;

/**
 * Description: Http Methods
 */
public enum ABHttpMethod {
    /**
     * Only these three methods exist, and each matches one HttpMethodInterceptor method.
     */
    GET,POST,DELETE;
}
