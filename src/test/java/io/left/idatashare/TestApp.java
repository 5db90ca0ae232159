package io.left.idatashare;

import android.content.Context;
import android.content.SharedPreferences;

import com.evernote.android.job.JobApi;
import com.evernote.android.job.JobManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import io.left.idatashare.application.App;
import io.left.idatashare.hotspot.ArpTableReader;

/**
 * The real App, started afresh for each test: Robolectric keeps one class loader for a whole run,
 * so the app's singletons (and what they cached of the previous test's App) are cleared first, as
 * a new process would have them. Named in robolectric.properties.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        try {
            Path root = Paths.get(App.class.getResource("App.class").toURI()).getParent().getParent()
                    .getParent().getParent().getParent();
            List<Path> classes;
            try (Stream<Path> walk = Files.walk(root.resolve("io"))) {
                classes = walk.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
            }
            for (Path path : classes) {
                String name = root.relativize(path).toString().replace(File.separatorChar, '.');
                Class<?> type = Class.forName(name.substring(0, name.length() - 6), false,
                        getClass().getClassLoader());
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    Class<?> fieldType = field.getType();
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                            && (fieldType == type || fieldType == Context.class
                            || SharedPreferences.class.isAssignableFrom(fieldType)
                            || SharedPreferences.Editor.class.isAssignableFrom(fieldType))) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
            // android-job keeps its manager, and the proxies holding the old App, for the process
            Field jobManager = JobManager.class.getDeclaredField("instance");
            jobManager.setAccessible(true);
            jobManager.set(null, null);
            for (JobApi api : JobApi.values()) {
                api.invalidateCachedProxy();
            }
            // this machine's own ARP table is no hotspot's: its entries are never probed
            ArpTableReader.arpTablePath = "target/no-arp-table";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
