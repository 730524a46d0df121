/*
 * Runs Robolectric tests with the app's packaged assets replaced by the files of a folder on disk.
 * The constructor takes the folder from the test class's @Assets or, failing that, from the
 * "assets" system property. getManifestFactory loads the build tools' test configuration and, when
 * a folder is set, points android_resource_apk at a rebuilt package. withAssets builds that
 * package by copying every non-asset entry of the original and adding each regular file under the
 * folder as an uncompressed assets/ entry.
 */
package org.renvaren.app.android.scripture;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.DefaultManifestFactory;
import org.robolectric.internal.ManifestFactory;

/**
 * Runs the app with the assets that the test class names with @Assets, or the "assets" system
 * property names, in place of src/main/assets.
 */
public class ContentRunner extends RobolectricTestRunner {
    /**
     * Runtime retention is required, because the constructor reads the annotation by reflection
     * while the tests run.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Assets {
        /**
         * A folder path; relative paths resolve against the working directory, since withAssets
         * calls toAbsolutePath.
         */
        String value();
    }

    private final String assets;

    public ContentRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        Assets annotation = testClass.getAnnotation(Assets.class);
        // The annotation takes precedence over the property. With neither, assets is null and the
        // original resource package is used unchanged.
        assets = annotation != null ? annotation.value() : System.getProperty("assets");
    }

    @Override
    protected ManifestFactory getManifestFactory(Config config) {
        Properties properties = new Properties();
        try (InputStream stream = getClass().getResourceAsStream("/com/android/tools/test_config.properties")) {
            properties.load(stream);
        } catch (IOException e) {
            // IOException is checked and the override cannot declare it, so it is rethrown
            // unchecked and stops the run.
            throw new IllegalStateException(e);
        }
        // An empty value counts as unset, so -Dassets= with nothing after it keeps the app's own
        // assets.
        if (assets != null && !assets.isEmpty()) {
            properties.setProperty("android_resource_apk", withAssets(properties.getProperty("android_resource_apk")));
        }
        return new DefaultManifestFactory(properties);
    }

    /**
     * A copy of the app's resource package whose assets are the files of the assets folder.
     */
    private String withAssets(String resourceApk) {
        Path folder = Paths.get(assets).toAbsolutePath();
        // The name comes from the folder's hash in hex, so each folder gets its own package and a
        // rerun overwrites it. The file goes in target/, which must already exist or
        // newOutputStream fails.
        Path apk = Paths.get("target", "content-" + Integer.toHexString(folder.hashCode()) + ".ap_").toAbsolutePath();
        try (ZipFile source = new ZipFile(resourceApk);
             ZipOutputStream target = new ZipOutputStream(Files.newOutputStream(apk));
             Stream<Path> files = Files.walk(folder)) {
            // Only entries outside assets/ are kept, so none of the app's packaged assets survive
            // next to the folder's files.
            for (ZipEntry entry : Collections.list(source.entries())) {
                if (!entry.getName().startsWith("assets/")) {
                    // The copy constructor keeps the original entry's method, sizes and CRC, so
                    // entries that were stored uncompressed stay that way.
                    target.putNextEntry(new ZipEntry(entry));
                    source.getInputStream(entry).transferTo(target);
                }
            }
            // The cast turns the stream's iterator method into an Iterable so a for-each can use
            // it; try-with-resources closes the stream.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                byte[] data = Files.readAllBytes(file);
                // The name is relative to the folder, with backslashes replaced, so a Windows path
                // a\b.txt becomes assets/a/b.txt.
                ZipEntry entry = new ZipEntry("assets/" + folder.relativize(file).toString().replace('\\', '/'));
                // Stored uncompressed, as aapt stores audio, so that openFd can open it.
                CRC32 crc = new CRC32();
                crc.update(data);
                // A STORED entry must have its size and CRC set before putNextEntry, or
                // ZipOutputStream throws a ZipException.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(data.length);
                entry.setCrc(crc.getValue());
                target.putNextEntry(entry);
                target.write(data);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return apk.toString();
    }
}
