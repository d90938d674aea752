/*
 * The callback that every asynchronous call of the whiteboard API takes: onSuccess receives the
 * answer the web board sent back, onError the error text of a failed call.
 */
package com.ss.video.byteboard;

public interface OnResult<T> {

    void onSuccess(T result);

    void onError(String error);
}
