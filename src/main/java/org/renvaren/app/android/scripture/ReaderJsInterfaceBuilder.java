/*
 * Builds the object a web page calls into: create wraps the given handler, which must be a
 * LinkHandler, in a ReaderJsInterface. Each of its nine annotated methods takes the page's
 * argument and posts a Runnable to the main thread's Looper, where the matching LinkHandler method
 * then runs with that same argument. The page's call returns at once, before the handler has run,
 * and posted calls run in the order they were posted.
 */
package org.renvaren.app.android.scripture;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import org.renvaren.app.android.common.JsInterfaceBuilder;
import org.renvaren.app.android.scripture.fragment.LinkHandler;

/**
 * Gives the book viewer's pages the "App" object whose calls reach the LinkHandler on the main
 * thread.
 */
public class ReaderJsInterfaceBuilder implements JsInterfaceBuilder {
    @Override
    public Object create(Object handler) {
        // The cast throws ClassCastException if the object passed in is not a LinkHandler.
        return new ReaderJsInterface((LinkHandler) handler);
    }

    public static class ReaderJsInterface {
        private final LinkHandler handler;
        /**
         * Bound to the main Looper, so posting here moves each call from the thread on which
         * WebView invokes annotated methods onto the main thread, where the LinkHandler runs.
         */
        private final Handler mainThread = new Handler(Looper.getMainLooper());

        ReaderJsInterface(LinkHandler handler) {
            this.handler = handler;
        }

        @JavascriptInterface
        public void footnote(final int index) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    handler.footnote(index);
                }
            });
        }

        @JavascriptInterface
        public void crossReference(final String target) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    handler.crossReference(target);
                }
            });
        }

        @JavascriptInterface
        public void glossary(final String word) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    handler.glossary(word);
                }
            });
        }

        @JavascriptInterface
        public void link(final String target) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    handler.link(target);
                }
            });
        }

        @JavascriptInterface
        public void scriptureLink(final String target) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    handler.scriptureLink(target);
                }
            });
        }

        @JavascriptInterface
        public void image(final String path) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    handler.image(path);
                }
            });
        }

        @JavascriptInterface
        public void selectVerse(final String verse) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    handler.selectVerse(verse);
                }
            });
        }

        /**
         * The name is forwarded unchecked; what it means is left to LinkHandler.action.
         */
        @JavascriptInterface
        public void action(final String name) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    handler.action(name);
                }
            });
        }

        @JavascriptInterface
        public void annotation(final int index) {
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    handler.annotation(index);
                }
            });
        }
    }
}
