package org.renvaren.app.android.common;

/**
 * Makes the object a WebView's pages call through JavaScript, passing their calls to the handler.
 */
public interface JsInterfaceBuilder {
    String NAME = "App";

    Object create(Object handler);
}
