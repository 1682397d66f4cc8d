package com.wangjie.androidbucket.services.http.interceptor;

import com.wangjie.androidbucket.services.network.http.HttpAccessParameter;

/**
 * Has one hook per ABHttpMethod value. Each hook may throw, and its return value is left to the
 * caller.
 */
public interface HttpMethodInterceptor {

    /**
     * Http Get请求拦截方法.
     *
     * @param parameter 访问参数.
     */
    public Object interceptGet(HttpAccessParameter parameter) throws Exception;

    /**
     * Http Post请求拦截方法.
     *
     * @param parameter 访问参数.
     */
    public Object interceptPost(HttpAccessParameter parameter) throws Exception;

    /**
     * Http Delete请求拦截方法.
     *
     * @param parameter 访问参数.
     */
    public Object interceptDelete(HttpAccessParameter parameter) throws Exception;
}
