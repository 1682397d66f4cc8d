/*
 * Declares a manager that collects cancelable tasks and can close all of them together.
 */
package com.wangjie.androidbucket.mvp;

import com.wangjie.androidbucket.services.CancelableTask;

public interface ABBaseManager {
    /**
     * 关闭所有可取消任务.
     */
    public void closeAllTask();

    /**
     * 添加可取消任务.
     * @param cancelableTask 可取消的任务.
     */
    public void addCancelableTask(CancelableTask cancelableTask);
}
