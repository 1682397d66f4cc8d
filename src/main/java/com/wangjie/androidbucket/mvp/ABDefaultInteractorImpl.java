package com.wangjie.androidbucket.mvp;

/**
 * Description: 默认module层实现
 */
public class ABDefaultInteractorImpl implements ABInteractor {
}
