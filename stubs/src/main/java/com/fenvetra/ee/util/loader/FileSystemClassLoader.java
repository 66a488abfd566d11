// Stand-in for the APM agent's file-system class loader: a URLClassLoader over added jars.
package com.fenvetra.ee.util.loader;

import com.fenvetra.ee.util.logging.ILogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class FileSystemClassLoader extends URLClassLoader {

    private final ILogger logger;

    public FileSystemClassLoader(ClassLoader parent, ILogger logger) {
        super(new URL[0], parent);
        this.logger = logger;
    }

    public void addJarFile(String jarPath) throws MalformedURLException {
        addURL(new File(jarPath).toURI().toURL());
    }

    public void addDirectoryContainingJars(String dir) throws MalformedURLException {
        File[] files = new File(dir).listFiles((d, name) -> name.endsWith(".jar"));
        if (files == null) {
            logger.error("Cannot list jars in " + dir);
            return;
        }
        for (File jar : files) {
            addJarFile(jar.getAbsolutePath());
        }
    }
}
