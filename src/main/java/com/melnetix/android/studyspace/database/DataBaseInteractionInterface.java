package com.melnetix.android.studyspace.database;

/**
 * Interface used to deliver db response data.
 * 
 * @param <T>
 *            {@code Object}
 */
public interface DataBaseInteractionInterface<T> {
    /**
     * Used to give result of request data to DB.
     * 
     * @param object
     *            {@code T}
     */
    void onResponseFromDb(T object);
}
