/*
 * Helpers used by the extension listener: reading and extracting jar entries, finding the
 * deployment jar, reading OpenTelemetry resource attributes, resolving settings from the
 * environment or system properties, and starting the adaptor by reflection. Messages are collected
 * in an in-memory list through log. That same list object is handed to the adaptor's launch
 * method, so messages it adds are also written out when flushLogBuffer runs later.
 */
package com.cisco.mtagent.adaptors;

import io.opentelemetry.javaagent.bootstrap.InstrumentationHolder;
import io.opentelemetry.javaagent.bootstrap.JavaagentFileHolder;
import io.opentelemetry.sdk.resources.Resource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class AgentOSSAgentExtensionUtil {

    /**
     * Name of the public static method looked up on the adaptor class; its six parameter types are
     * listed in launchAdaptor.
     */
    final String ADAPTOR_LAUNCH_METHOD="fromOTELExtension";
    
    /**
     * Loads the named entry of the jar as Properties. A null stream raises an exception instead of
     * returning null.
     */
    public Properties getPropertiesForExtension(JarFile jarFile, String propName) throws Exception{
        Properties props = null;
        InputStream is = jarFile.getInputStream(jarFile.getEntry(propName));
        if(is!=null) {
            props = new Properties();
            props.load(is);
            is.close();
            log("Properties are: "+props);
            return(props);
        } else {
            throw new Exception("Unable to get stream for properties "+propName);
        }
    }
    
    /**
     * Entry names keep their subpaths under destDir, and parent folders are created only when the
     * target file does not exist yet. Returns the number of files written; directory entries are
     * skipped and not counted.
     */
    public int extractFilesFromDeploymentJar(JarFile jarfile, String destDir) throws Exception {
        Enumeration<JarEntry> enu= jarfile.entries();
        int count=0;
        while(enu.hasMoreElements()){
             JarEntry je = enu.nextElement();
             if(!je.isDirectory()){
                 File fl = new File(destDir,je.getName());
                 if(!fl.exists()){
                     fl.getParentFile().mkdirs();
                     fl = new File(destDir,je.getName());
                 }
                 count++;
                 log("Extracting file "+je.getName());
                 InputStream is = jarfile.getInputStream(je);
                 FileOutputStream fo = new FileOutputStream(fl);
                 transfer(is, fo, 8192);
                 fo.close();
                 is.close();
             }
        }
        log("Extracted "+count+" files from the deployment jar "+jarfile.getName()+" to local folder "+new File(destDir).getAbsolutePath()+"!!!");
        return count;
    }

    /**
     * bufferSize is reused to hold the byte count of each read, and the loop ends when read
     * returns 0 or -1.
     */
    private void transfer(InputStream is, FileOutputStream fo, int bufferSize) throws Exception {
        byte[] buffer = new byte[bufferSize];
        while (0 < (bufferSize = is.read(buffer))) {
            fo.write(buffer, 0, bufferSize);
        }
    }

    /**
     * relativeJar is resolved against the working directory. The jar is appended to the system
     * class loader's search path so that Class.forName, using that loader, can find and initialize
     * className. The launch method is invoked with a null receiver, so it must be static.
     */
    public void launchAdaptor(String relativeJar,String className, String launchComponentName, String extensionFolder,Map<String,String> resourceAttributesMap, boolean isInFatJar, String ossAgentJarName) throws Exception{
        String dynamicServiceJar = new File(relativeJar).getAbsolutePath();
        File f = new File(dynamicServiceJar);
        if(f.exists()) {
        //load class and launch
          InstrumentationHolder.getInstrumentation().appendToSystemClassLoaderSearch(new JarFile(f.getAbsolutePath()));
          Class cl = Class.forName(className, true, ClassLoader.getSystemClassLoader());
          Method m = cl.getMethod(ADAPTOR_LAUNCH_METHOD, new Class[] {Instrumentation.class, List.class, String.class, Map.class, ClassLoader.class, String.class});
          m.setAccessible(true);
          // In the fat-jar case this class's own loader is passed; otherwise its parent is passed.
          ClassLoader ossAgentClassLoader = isInFatJar?this.getClass().getClassLoader():this.getClass().getClassLoader().getParent();
          log("Launching the "+launchComponentName+" component via OSS Agent extensions..., OSS Agent Class Loader is "+ossAgentClassLoader);
          // Passing extensionLogBufferList lets the adaptor append to the same buffer that the
          // listener flushes after this call returns.
          m.invoke(null, InstrumentationHolder.getInstrumentation(),extensionLogBufferList,extensionFolder,resourceAttributesMap, ossAgentClassLoader, ossAgentJarName);
        }else {
            throw new Exception("Cannot find the Adaptor Jar "+dynamicServiceJar+" to launch the component "+launchComponentName);
        }
    }

    /**
     * This list is never cleared, so each flush writes every message logged so far.
     */
    List<String> extensionLogBufferList = new ArrayList<String>();
    public void log(String msg) {
        extensionLogBufferList.add(msg);
    }

    /**
     * Does nothing for an empty buffer. Otherwise it writes every message to a file in the given
     * folder, named with a month-day-year-hour.minute.second stamp, and then prints the messages
     * to stdout even if the file could not be written.
     */
    public void flushLogBuffer(File ossAgentFolderF) {
        if(extensionLogBufferList.size()>0) {
            try {
            String logFile = ossAgentFolderF+File.separator+"ossAgentArgentoExtensionService_error_shutdown_"+getFileTimeStamp()+".log";
            FileOutputStream logStream = new FileOutputStream(logFile);
                for(String msg : extensionLogBufferList) {
                    logStream.write((msg+"\n").getBytes());
                }
                logStream.close();
                System.out.println("Shutdown log file written to "+logFile);
            } catch(Exception e) {
                System.out.println("Could not write the shutdown log file "+e);
            }
                
            for(String msg : extensionLogBufferList) {
                System.out.println(msg);
            }
        }
    }


    /**
     * A non-directory, or a path that does not exist, is deleted directly. For a folder, the
     * contents are removed depth-first before the folder itself, since a non-empty directory
     * cannot be deleted.
     */
    protected void deleteFolderOrFile(File file) {
        if (!file.isDirectory()) {
            file.delete();
            return;
        }
        for (File subFile : file.listFiles()) {

            if (subFile.isDirectory()) {

                deleteFolderOrFile(subFile);
            } else {
                subFile.delete();
            }
        }
        file.delete();
    }

    private String getFileTimeStamp() {
        return new SimpleDateFormat("MM-dd-yyyy-HH.mm.ss").format(new Date());
    }

    /**
     * Entries are tried in order. With "lib/x-deployment.jar, ext" and jar "deployment.jar", the
     * first entry ends with the name and is returned after resolution. Otherwise each entry's
     * folder is listed and the first file whose name ends with jar wins. Returns null when nothing
     * matches.
     */
    public String findJarInFolder(String folder, String jar, File agentJarParentFile) {
      //first check if jar is given directly
        String[] locations=folder.split(",");
        for(String location:locations) {
            location=location.trim();
            if(location.endsWith(jar)) {
                return returnAbsoluteOrRelativeToAgent(location);
            }else {
                //search in folder
                folder=returnAbsoluteOrRelativeToAgent(location);
                File[] folderFiles=new File(folder).listFiles();
                if(folderFiles !=null) {
                    for(File file: folderFiles) {
                        if(file.getName().endsWith(jar)) {
                            return(file.getAbsolutePath());
                        }
                    }
                }
            }
        }
        return null;
        }

    /**
     * The agent jar is treated as embedding the extension when it holds this util class as an
     * inst/...classdata entry.
     */
    protected boolean isFatJar(String jarFilePath) throws Exception {
        JarFile jarFile = new JarFile(jarFilePath);
        String classInJar="inst/"+this.getClass().getName().replace(".","/")+".classdata";
        boolean isFatJar=jarFile.getJarEntry(classInJar)!=null;
        jarFile.close();
        return(isFatJar);
    }

    /**
     * With writeTo null the entry is returned as bytes. Otherwise it is copied to that file and
     * null is returned. A missing entry throws.
     */
    protected byte[] extractFileFromJar(String jarFilePath, String entryName, String writeTo) throws Exception {
        JarFile jarFile = new JarFile(jarFilePath);

        // Find the JAR entry
        JarEntry entry = jarFile.getJarEntry(entryName);
        if (entry == null) {
            throw new Exception("Could not find entry "+entryName+" in jar "+jarFile);
        }
        InputStream is=jarFile.getInputStream(entry);
        OutputStream os= (writeTo !=null)?new FileOutputStream(new File(writeTo)):null;
        ByteArrayOutputStream bout=(writeTo==null)?new ByteArrayOutputStream():null;
        
        byte[] buffer = new byte[4096];
        int bytesRead;
        while ((bytesRead = is.read(buffer)) != -1) {
            if(os !=null)
                os.write(buffer, 0, bytesRead);
            else
                bout.write(buffer, 0, bytesRead);
        }
        if(os !=null)
            os.close();
        jarFile.close();
        return(bout!=null?bout.toByteArray():null);

    }
    
    /**
     * An existing path is returned as given. Any other path is prefixed with the agent jar's
     * directory, without checking that the result exists.
     */
    public String returnAbsoluteOrRelativeToAgent(String location) {
        if(new File(location).exists())
            return(location);
        else
            return(JavaagentFileHolder.getJavaagentFile().getAbsoluteFile().getParent()+File.separator+location);
    }
    
    /**
     * Calls the static createEnvironmentResource reflectively and returns the Resource's toString
     * text. Any failure is logged and yields null.
     */
    private String getEnvironmentResourceAttributes() {
        try {
            Class envClass=Class.forName("io.opentelemetry.sdk.autoconfigure.ResourceConfiguration");
            Method m =envClass.getDeclaredMethod("createEnvironmentResource");
            return(m.invoke(null).toString());
        }catch(Throwable t) {
            log("ERROR: Could not get the Environmental Resource Attributes..."+t);
            return(null);
        }
    }
    
    /**
     * Default SDK attributes go in first, so attributes set in the environment replace them for
     * equal keys. An env text holding attributes={a="1", b="2"} adds a=1 and b=2.
     */
    public Map<String,String> convertResourceToMap(){
        Map<String,String>map=new HashMap<String,String>();
        
        String envAttributes = getEnvironmentResourceAttributes();
        if(envAttributes == null)
            return map;
        
        // add in default resource attributes
        String defaultAttributes=Resource.getDefault().getAttributes().toString().replace("{","").replace("}","").replace("\"","");
        addToMap(map,defaultAttributes);
        
        // add in specified resource attributes, taken from the "attributes={...}" part of the environment resource text
        String startAttributes = "attributes={";
        String endAttributes = "}";
        int startIndex = envAttributes.indexOf(startAttributes);
        // Search for the closing brace starts at the opening marker, so only the first attributes
        // block is taken.
        int endIndex = envAttributes.indexOf(endAttributes, startIndex);
        String envResourceAttributes = envAttributes.substring(startIndex+startAttributes.length(), endIndex).replace("\"","");
        if(!envResourceAttributes.isEmpty()) addToMap(map,envResourceAttributes);

        return map;
    }
    
    /**
     * Each comma-separated part is key=value; the value is the text between the first and second
     * "=". A part without "=" is the rest of the previous value, as a value may hold a comma.
     */
    private void addToMap(Map<String,String> map, String attributes) {
        String[] args = attributes.split(",");
        String key=null;
        for(String arg: args) {
            // With "a=1,2,b=3" the parts are a=1, 2 and b=3, giving a="1,2" and b="3". A part
            // without "=" before any key is dropped.
            String[] propArgs = arg.split("=");
            if(propArgs.length<2) {
                if(key!=null) map.put(key, map.get(key)+","+arg);
                continue;
            }
            key=propArgs[0].trim();
            String val=propArgs[1].trim();
            map.put(key, val);
        }
    }
    
    /**
     * Lookup order is the env var with the exact name, the system property, the env var in upper
     * case with dots as underscores, and the system property in lower case with underscores as
     * dots; def is the fallback. For example, otel.javaagent.extensions also matches
     * OTEL_JAVAAGENT_EXTENSIONS.
     */
    public String getPropertyOrEnv(String name, String def) {
        String value = System.getenv(name);
        if(value != null) return value;
        value = System.getProperty(name);
        if(value != null) return value;
        value = System.getenv(name.toUpperCase().replace(".", "_"));
        if(value == null) {
          value = System.getProperty(name.toLowerCase().replace("_", "."));
        }
        return value == null ? def : value;
      }

}
