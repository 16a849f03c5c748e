/*
 * Receives the outcome of an asynchronous operation, on failure or success, as an Object.
 */
package com.dalberel.molin.c.a;

public interface Callback {
    void onFailure(Object o);
    void onSuccess(Object o);
}
