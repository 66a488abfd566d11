// Stand-in for the APM agent's file-system class loader: a URLClassLoader over added jars that
// looks in its own jars before its parent, for classes and resources alike.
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

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException e) {
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : super.getResource(name);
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
