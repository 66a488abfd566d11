/*
 * After the OpenTelemetry Java agent has started, this listener finds a deployment jar and unpacks
 * it into a deploy folder, then starts an adaptor class from that folder. The deployment jar comes
 * from the configured extensions folder, or, when that is unset or the agent jar embeds this
 * extension, it is first extracted from the agent jar into a new temporary folder. All messages go
 * to the buffer in the shared util instance. That buffer is written to a file next to the agent
 * jar at the end, on success or failure. Errors inside the main try are caught as Throwable, so
 * they never propagate out of afterAgent.
 */
package com.cisco.mtagent.adaptors;

import io.opentelemetry.javaagent.bootstrap.JavaagentFileHolder;
import io.opentelemetry.javaagent.extension.AgentListener;
import io.opentelemetry.sdk.autoconfigure.AutoConfiguredOpenTelemetrySdk;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;

public class AgentOSSAgentExtension implements AgentListener {
    
    /**
     * Entry inside the deployment jar that holds the deploy.extension.* keys read after the jar is
     * opened.
     */
    private final String EXTENSION_WRAPPER_PROPERTIES = "oss-agent-mtagent-extension-wrapper-config.properties";
    
    private final String EXTENSION_DEPLOYMENT_JAR = "oss-agent-mtagent-extension-deployment.jar";
    
    private final String EXTENSION_SYSTEM_PROPERTIES = "otel-extension-system.properties";
    
    /**
     * Read through getPropertyOrEnv, so OTEL_JAVAAGENT_EXTENSIONS in the environment also sets it.
     */
    private final String EXTENSION_FOLDER_PROPERTY = "otel.javaagent.extensions";
    
    /**
     * When set as an env var or system property, this wins over deploy.extension.files.to from the
     * wrapper properties.
     */
    private final String EXTENSION_DEPLOY_TO_FOLDER = "oss-agent-mtagent-extension-deploy-to";
    
    private final String TEMP_CREATED_EXTENSION_FOLDER = "secureapp-tmp-extension-folder";
    
    /**
     * The only top-level entry that cleanDeployFolder keeps.
     */
    private final String EXTENSION_ADAPTOR_FOLDER = "argentoDynamicService";

    /**
     * Created in afterAgent; checkDeployFolderForWrite and cleanDeployFolder use it, so they may
     * only run after afterAgent has set it.
     */
    AgentOSSAgentExtensionUtil extensionUtils=null;
    
    @Override
    public void afterAgent(AutoConfiguredOpenTelemetrySdk autoConfiguredSdk) {
        extensionUtils=new AgentOSSAgentExtensionUtil();
        // The map is empty when the environment resource could not be read by reflection, and the
        // check below treats that as an unsupported agent.
        Map<String,String> resourceAttributesMap = extensionUtils.convertResourceToMap();
        String ossAgentJarPath = JavaagentFileHolder.getJavaagentFile().getAbsolutePath();
        String ossAgentJarName = JavaagentFileHolder.getJavaagentFile().getName();
        extensionUtils.log("OSS Agent Jar: "+ossAgentJarPath);
        try {
            // The manifest is only logged, so a failure here is caught on its own and does not
            // stop deployment.
            byte[] manifestBytes = extensionUtils.extractFileFromJar(ossAgentJarPath,"META-INF/MANIFEST.MF",null);
            extensionUtils.log("OSS Agent manifest Entries: \n"+new String(manifestBytes));
        }catch(Exception e) {
            extensionUtils.log("Could not get OSS Agent Jar File Manifest: "+e);
        }
        
        extensionUtils.log("OSS Agent SDK version: "+resourceAttributesMap.get("telemetry.sdk.version"));
        extensionUtils.log("OSS Agent launching extension: "+this);
        extensionUtils.log("Extension in class loader: "+this.getClass().getClassLoader());
        String className=this.getClass().getName().replace(".","/")+".class";
        extensionUtils.log("Extension loaded from: "+this.getClass().getClassLoader().getResource(className));
        extensionUtils.log("Resource Attribute Settings: "+resourceAttributesMap);
        try {
            if(resourceAttributesMap.size()==0) {
                throw new Exception("ERROR: Unsupported version of the OSS Agent, this extension requires version 1.28.0 or greater...");
            }
            
            String extensionFolder = extensionUtils.getPropertyOrEnv(EXTENSION_FOLDER_PROPERTY,null);
            File extensionFolderF=null;
            boolean isFatJar=false;
            // The configured folder is used only when it is set and the agent jar does not embed
            // this extension. Every other case, including an unset property, takes the fat-jar
            // branch and sets isFatJar.
            if(extensionFolder!=null && !extensionUtils.isFatJar(ossAgentJarPath)) {
                extensionFolderF = new File(extensionFolder);
                extensionUtils.log("Extensions folder is set to: "+extensionFolder);
            } else {
                isFatJar=true;
                //extension running as part of the fat jar, in a fresh private folder so that no folder another user made is reused
                extensionFolder=Files.createTempDirectory(Paths.get(System.getProperty("java.io.tmpdir")),TEMP_CREATED_EXTENSION_FOLDER).toString();
                extensionFolderF = new File(extensionFolder);
                if(!extensionFolderF.exists()) {
                    extensionFolderF.mkdirs();
                }
                extensionUtils.log("Extension running as part of the OSS Agent Fat Jar...creating temporary folder for deployment: "+extensionFolderF.getAbsolutePath());
                //copy the deployment jar and the otel-extension-system.properties to the folder
                extensionUtils.extractFileFromJar(ossAgentJarPath, EXTENSION_DEPLOYMENT_JAR, extensionFolderF.getAbsolutePath()+File.separator+EXTENSION_DEPLOYMENT_JAR);
                extensionUtils.extractFileFromJar(ossAgentJarPath, EXTENSION_SYSTEM_PROPERTIES, extensionFolderF.getAbsolutePath()+File.separator+EXTENSION_SYSTEM_PROPERTIES);
                extensionUtils.log("Extension running as part of the OSS Agent Fat Jar..now using this temporary folder for deployment: "+extensionFolderF.getAbsolutePath());
            }

            //check that the deployment jar we need is there
            String deploymentJar = extensionUtils.findJarInFolder(extensionFolder,EXTENSION_DEPLOYMENT_JAR,JavaagentFileHolder.getJavaagentFile().getParentFile());
            extensionUtils.log("Location of the Launch or Deployment Jar is: "+deploymentJar);
            if(deploymentJar==null) {
                throw new Exception("Could not find the deployment jar in the Extension folder: "+extensionFolder);
            }
            
            File launchJarF = new File(deploymentJar);
            if(!launchJarF.exists()) {
                throw new Exception("Deployment jar "+launchJarF.getAbsolutePath()+" does not exist...");
            }
            
            JarFile launchJar = new JarFile(deploymentJar);
            extensionUtils.log("Extension loaded from otel.javaagent.extensions folder: "+extensionFolder+" , launch jar is: "+launchJar.getName());
            extensionUtils.log("Extension wrapper property location inside the launch jar is: "+EXTENSION_WRAPPER_PROPERTIES);
            
            //Get Properties for the Jar and Component
            Properties extensionProps = extensionUtils.getPropertiesForExtension(launchJar, EXTENSION_WRAPPER_PROPERTIES);
            extensionUtils.log("Extension wrapper properties: "+extensionProps);
            
            //Get the properties we need
            String deployFolder = extensionUtils.getPropertyOrEnv(EXTENSION_DEPLOY_TO_FOLDER, null);
            if(deployFolder==null) {
                deployFolder = extensionProps.getProperty("deploy.extension.files.to");
            }
            String deployedComponent = extensionProps.getProperty("deploy.extension.name");
            String deploymentAdaptorClass = extensionProps.getProperty("deploy.extension.adaptor.class");
            String deploymentAdaptorJar = extensionProps.getProperty("deploy.extension.adaptor.jar");
            String deploymentComponentImplementationJarEntry = extensionProps.getProperty("deploy.extension.component.implementation.jar");
            new File(deploymentComponentImplementationJarEntry).getName();

            //check deploy folder is writeable or default to a writeable folder in the system temp directory
            deployFolder = checkDeployFolderForWrite(deployFolder);
            
            //extract files from the deployment jar
            extensionUtils.extractFilesFromDeploymentJar(launchJar,deployFolder);
            launchJar.close();
            extensionUtils.log("Done extracting files from the deployment jar...");
            //delete the temp extension folder if needed
            if(isFatJar)
                extensionUtils.deleteFolderOrFile(extensionFolderF);
            //clean the deploy folder except the adaptor folder
            cleanDeployFolder(deployFolder);
            
            //launch the adaptor component
            extensionUtils.log("Now launching the Extension Adaptor...");
            // The path is joined with "/"; launchAdaptor throws if the resulting file is missing.
            extensionUtils.launchAdaptor(deployFolder+"/"+deploymentAdaptorJar,deploymentAdaptorClass,deployedComponent,extensionFolder,resourceAttributesMap,isFatJar,ossAgentJarName);
            
        }catch(Throwable t) {
            extensionUtils.log("Exception in "+this.getClass().getSimpleName()+": "+t);
        }
        // This runs after both success and failure, so the buffered messages always reach the log
        // file and stdout.
        extensionUtils.flushLogBuffer(JavaagentFileHolder.getJavaagentFile().getParentFile());

    }

    /**
     * Creates the folder if needed and returns the path to use. If the folder still does not
     * exist, it returns a path in java.io.tmpdir with the same last name segment, after deleting
     * whatever is already there so extraction starts empty.
     */
    private String checkDeployFolderForWrite (String deployFolder) {
        File deployFolderF = new File(deployFolder);
        deployFolderF.mkdirs();
        if (!deployFolderF.exists()) {
            deployFolder = System.getProperty("java.io.tmpdir")+File.separator+deployFolderF.getName();
            extensionUtils.deleteFolderOrFile(new File(deployFolder));
            extensionUtils.log("Deploy Folder could not be written in configured location...written to "+deployFolder);
        }
        return deployFolder;
    }

    /**
     * Deletes every top-level file and folder in deployFolder except the one named by
     * EXTENSION_ADAPTOR_FOLDER, recursing into subfolders through deleteFolderOrFile.
     */
    private void cleanDeployFolder(String deployFolder) {
        File[] files = new File(deployFolder).listFiles();
        for(File f: files) {
            if(!f.getName().equals(EXTENSION_ADAPTOR_FOLDER)) {
                extensionUtils.deleteFolderOrFile(f);
            }
        }
    }
}
