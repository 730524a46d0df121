package org.renvaren.app.android.scripture.helpers;

/**
 * The application's helper for books.
 */
public class BookHelper {
}
