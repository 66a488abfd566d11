/*
 * On Java 9 or later, this loader opens each package of the classes it loads from its own module
 * to a service module. Class lookup itself is left to FileSystemClassLoader. The constructor
 * records this loader's module and creates the package map. No exports happen until
 * setServiceModule has been called; before that, loadClass only logs. A package already in the map
 * is not exported again, so repeated loads from one package export it once.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.util.loader.FileSystemClassLoader;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DynamicServiceClassLoader extends FileSystemClassLoader {
    private final ILogger logger;
    private final IJava9Util java9Util;
    /**
     * Module of this loader's own class, found once in determineModule; it stays null below Java 9
     * or when no java9Util is given.
     */
    private Object thisModule;
    /**
     * The module that packages are exported to; while it is null, loadClass skips exporting
     * entirely.
     */
    private Object serviceModule;
    /**
     * Key and value are both the package name, since only the presence of a key is checked; the
     * map stays null when module support is off.
     */
    private ConcurrentMap<String, String> permittedPackageNameMap; //map of pkg names to insure we don't repeat

    public DynamicServiceClassLoader(ClassLoader parentClassLoader, ILogger logger, IJava9Util java9Util) {
        super(parentClassLoader, logger);
        this.logger = logger;
        this.java9Util = java9Util;
        determineModule();
    }

    /**
     * Both module fields are set only when java9Util exists and the runtime is Java 9 or later; in
     * every other case they stay null.
     */
    private void determineModule() {
        if (java9Util != null && JavaVersionUtil.isJava9orHigher()) {
            thisModule = java9Util.getModuleForClass(getClass());
            permittedPackageNameMap = new ConcurrentHashMap<String, String>();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> returnClass = super.loadClass(name, resolve);

        if (returnClass != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("DynamicServiceClassLoader.loadClass() returning \"%s\" for load of class \"%s\"", returnClass.toString(), name));
            }
            // Exporting needs both the helper and a target module, so it waits until
            // setServiceModule has supplied one.
            if (java9Util != null && serviceModule != null) {
                Object newClassModule = java9Util.getModuleForClass(returnClass);
                // Classes that the parent loader supplies come back in another module, so their
                // packages are left untouched.
                if (newClassModule.equals(thisModule)) { //ensure that we're only changing exports on classes loaded by this CL
                    try {
                        String packageName = returnClass.getPackage().getName();
                        // The package is exported when it is not yet recorded and then recorded
                        // after a successful export, so a failed export is tried again on the next
                        // load from that package.
                        if (permittedPackageNameMap.get(packageName) == null) {
                            java9Util.addExportsFromClass(getClass(), returnClass.getPackage().getName(), serviceModule);

                            if (logger != null && logger.isDebugEnabled()) {
                                logger.debug(String.format("Package \"%s\" has been exported to \"%s\"", returnClass.getPackage().getName(), serviceModule.toString()));
                            }
                            permittedPackageNameMap.putIfAbsent(packageName, packageName); //to insure we don't hit this again for this package
                        }
                    } catch(Exception e) {
                        // A failed export is only logged, and the loaded class is still returned
                        // to the caller.
                        logger.error(String.format("DynamicServiceClassLoader.loadClass() catches \"%s\" adding exports for \"%s\"", e.toString(), returnClass.getName()), e);
                    }
                }
            }
        }

        return returnClass;
    }

    /**
     * Packages of classes loaded before this call are exported only when another class from the
     * same package is loaded later.
     */
    public void setServiceModule(Object serviceModule) {
        this.serviceModule = serviceModule;
    }
}
