/*
 * Receives a load's result or failure, with the loading task as source.
 */
package com.cydevia.laguhijaudaun;

interface InfoTaskListener<T> {
    void onLoadComplete(Object source, T result);

    void onLoadError(Object source, Exception e);
}
