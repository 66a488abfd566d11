/*
 * Loads a multi-tenant Java agent jar into the running JVM and starts it. Entry is through main or
 * through fromService or fromOTELExtension, which store the launch context in static fields and
 * then call main once. main builds the single instance, which works out the launch jar's folder,
 * the log folder and the runtime dir. launch then opens a log, reads the properties files beside
 * the launch jar and copies system-property files into the JVM. It reads the agent jar's manifest,
 * appends the listed jars to the bootstrap and system class loaders through Instrumentation, and
 * starts a daemon thread whose run calls the agent's entry method by reflection. The result is
 * reported through the static launchFailed flag that didLaunch reads.
 */
package com.cisco.mtagent.adaptors;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class AgentStartupHookAdaptor implements Runnable 
{
	private static final String AGENT_DEPLOYMENT_MODE_PROPERTY = "agent.deployment.mode";
	/**
	 * Read once, when the class loads. It is passed unchanged as the first argument of the agent's
	 * entry method, and is otherwise only logged.
	 */
	private static String combinedAgentProperty = getPropertyOrEnv(AGENT_DEPLOYMENT_MODE_PROPERTY);
	private static String[] agentModes = new String[] { "appd", "hybrid", "otel", "apmplus", "dual"};
	private static boolean[] launchOtelExt = { false, false, true, false, false};
	private static boolean[] launchDynService = { true, true, false, true, true};	
	/**
	 * Stays true for a launch through main alone. fromService clears it, which makes
	 * getAgentLaunchJar read "dynamic.service.java.agent.jar" instead of
	 * "startup.hook.java.agent.jar".
	 */
	private static boolean fromStartupHook = true;
	private static boolean fromOSSAgent = false;
	private static boolean isOnPremSet = false;
	
	/**
	 * Set before main runs, so any later call to fromService returns the first outcome instead of
	 * launching again.
	 */
	private static boolean wasLaunched = false;
	/**
	 * Set when the properties disable the launch, when the log cannot be opened, or when launch
	 * catches an exception. An exception thrown by the agent's entry method on the daemon thread
	 * does not set it.
	 */
	private static boolean launchFailed = false;
	private static String launchFailedReason;
	private static Instrumentation instrumentation;
	private static AgentStartupHookAdaptor instance;
	
	private static String customerOverrideDefaultLogsDir = null;
	private static boolean useAPMLogFolder = false;
	
	private static final String ARGENTO_EXTENSION_FOLDER = "argento-security-extension";
	private static final String UNIT_TEST_MTAGENT_LOCATION = "mtAgent.jar";
	private static final String UNIT_TEST_MTAGENT_PARAMS = "mtAgentConfig.yml";
	private static final String VERSION = "1.0";
	private static final String ERROR_TAG = "ERROR";
	private static final String WARNING_TAG = "WARNING";
	private static final String DEBUG_TAG = "DEBUG";
	private static final String INFO_TAG = "INFO";
	private static final String APPLICATION_NAME = "SecureAppDynamicService";
	public static final String MT_AGENT_RUNTIME_DIR_PROPERTY = "multi.tenant.agent.runtime.dir";
	public static final String MT_AGENT_LOGS_DIR_PROPERTY = "multi.tenant.agent.logs.dir";
	public static final String MT_AGENT_APM_LOGS_DIR_FLAG = "apm";  // logs dir value that sends the logs to the APM Agent logs dir
	private static final String DYNAMIC_SERVICE_PROPERTIES = "argentoDynamicService.properties";
	private static final String DYNAMIC_SERVICE_SYSTEM_PROPERTIES = "argentoDynamicService-system.properties";
	private static final String OTEL_EXTENSION_SYSTEM_PROPERTIES = "otel-extension-system.properties";
	
	// Fields for test cases
	private boolean isFromUnitTest;
	
	//Fields for launching
	private String adaptorLaunchDir;
	/**
	 * When non-null, openStartupAdaptorLog puts the startup log in java.io.tmpdir rather than in a
	 * logs folder.
	 */
	private String apmRuntimeDirProperty;
	/**
	 * Set in launchMTAgentStartupThread and read by run on the startup thread, so it must be
	 * assigned before that thread starts.
	 */
	private Method premainMethod;
	private String premainClassname;
	private String agentParams;
	
	//Fields for OTEL Extension Setup
	private static List<String> extensionLogBufferList;
	/**
	 * These static fields are filled only by fromOTELExtension. On the fromService path they stay
	 * null, and run passes them on as they are.
	 */
	private static String extensionFolder;
	private static String runtimeDir;
	private static Map<String,String> resourceAttributesMap;
	private static ClassLoader ossAgentClassLoader;
	private static String ossAgentJarName;

	/**
	 * Stores the extension's context, including its buffer of pending log messages, then launches
	 * as an OSS-agent launch with no runtime dir and the on-prem flag false.
	 */
	public static boolean fromOTELExtension(Instrumentation inInstrumentation,List<String> inExtensionLogBufferList, String inExtensionFolder, 
			Map<String,String> inResourceAttributesMap, ClassLoader inOssAgentClassLoader, String inOssAgentJarName) {
		extensionLogBufferList = inExtensionLogBufferList;
		extensionFolder = inExtensionFolder;
		resourceAttributesMap = inResourceAttributesMap;
		ossAgentClassLoader = inOssAgentClassLoader;
		ossAgentJarName = inOssAgentJarName;
		return fromService(inInstrumentation,null,true,false);	
	}
	
	/**
	 * Records the caller's launch context in the static fields and runs main on the current
	 * thread. Because the agent's entry method runs later on a daemon thread, the returned value
	 * only covers the steps up to starting that thread.
	 */
	public static boolean fromService(Instrumentation inInstrumentation, String inRuntimeDir, boolean isOSSAgentLaunch, boolean inIsOnPremSet)
	{
		if (wasLaunched) {
			return didLaunch();
		}
		fromOSSAgent = isOSSAgentLaunch;
		isOnPremSet = inIsOnPremSet;
		wasLaunched = true;
		// Clearing this makes getAgentLaunchJar read the dynamic-service jar key.
		fromStartupHook = false;
		instrumentation = inInstrumentation;
		runtimeDir = inRuntimeDir;
		main(new String[] {});
		return didLaunch();
	}
	
	/**
	 * Creates the instance lazily. Returns null when initInstance declines, which happens when
	 * "multi.tenant.agent.quiet.stop" is "true"; main then returns without launching.
	 */
	public static AgentStartupHookAdaptor getInstance() 
	{
		if (instance == null) {
			instance = new AgentStartupHookAdaptor();
			if (!instance.initInstance()) {
				return null;
			}
		}
		return instance;
	}

	public static boolean doUseAPMLogFolder() {
		return useAPMLogFolder;
	}

	public static String getAgentStartupAdaptorLog() {
		return agentStartupAdaptorLog;
	}

	/**
	 * An explicit node name, set either as a property or as an environment variable, wins over the
	 * reuse flag. For example, with a node name set and reuse "true", the result is false. The
	 * result is only logged.
	 */
	private boolean isNodeReuse() {
		if ( (getPropertyOrEnv("appdynamics.agent.nodeName", null) != null) || (getPropertyOrEnv("APPDYNAMICS_AGENT_NODE_NAME", null) != null)) {
			return false;
		}
		return getPropertyOrEnv("appdynamics.agent.reuse.nodeName", "false" ).equals("true") 
				|| getPropertyOrEnv("APPDYNAMICS_JAVA_AGENT_REUSE_NODE_NAME", "false" ).equals("true");
	}	

	/**
	 * When the logs-dir setting is not found, the default "apm" applies, and the folder then comes
	 * from the APM agent's logs-dir setting, which may be null. For example, with "/var/log/mt"
	 * the override becomes "/var/log/mt" and useAPMLogFolder becomes false.
	 */
	public String setCustomerLoggingOverrideFolder() {
		String logsDirProperty = getPropertyOrEnv(MT_AGENT_LOGS_DIR_PROPERTY, MT_AGENT_APM_LOGS_DIR_FLAG);
		if (logsDirProperty != null) {
			useAPMLogFolder = logsDirProperty.equals(MT_AGENT_APM_LOGS_DIR_FLAG);
			if (useAPMLogFolder) {
				customerOverrideDefaultLogsDir = getPropertyOrEnv("appdynamics.agent.logs.dir");
			} else {
				customerOverrideDefaultLogsDir = logsDirProperty;
			}
		} else {
			customerOverrideDefaultLogsDir = null;
		}
		return customerOverrideDefaultLogsDir;
	}

	/**
	 * The order matters: the runtime dir and the launch folder must be known before the first log
	 * call. log writes to the file only when adaptorLaunchDir is non-null, and
	 * openStartupAdaptorLog picks the log folder from these fields.
	 */
	private boolean initInstance() {
		this.isFromUnitTest = (getPropertyOrEnv("multi.tenant.agent.unit.testing", "false" ).equals("true"));
		if (getPropertyOrEnv("multi.tenant.agent.quiet.stop", "false" ).equals("true")) {
			return false;
		}
		apmRuntimeDirProperty = getAPMRuntimeDirProperty();
		// The folder that holds the launch jar is where the properties files, the system-property
		// files and any relative agent jar path are looked up.
		adaptorLaunchDir = new File(getAdaptorLaunchJar()).getParent();
		setCustomerLoggingOverrideFolder();
		// Unit-test runs ignore any logs-dir override, so their log goes to the runtime tmpdir or
		// to the launch folder.
		if (this.isFromUnitTest) {
			customerOverrideDefaultLogsDir = null;
		}
		return true;
	}
	
	public static void main(String[] args) 
	{
		instance = AgentStartupHookAdaptor.getInstance();
		if (instance == null) {
			return;
		}
		instance.launch();
	}

	/**
	 * Any exception from launchAgent is caught here and turned into a failed launch with a reason.
	 * Nothing is thrown to main or fromService.
	 */
	private void launch() {
		try {			
			// Need to output any log messages from an OTEL Extension launch
			if (extensionLogBufferList != null) {
				for (String msg : extensionLogBufferList) {
					log("(From OTEL Extension Launch) " + msg);
				}
				// Cleared after flushing, so a later launch does not log the same buffered lines
				// again.
				extensionLogBufferList.clear();
			}
			String launchSource = fromOSSAgent? "OSS Agent" : "Dynamic Service";

			log("Now launching the AgentStartupHookAdaptor called by the " + launchSource + "...launching from " + adaptorLaunchDir);
			// The log call above opens the log file on first use. If that failed, launch stops
			// here as a failed launch.
			if (!canWriteToLog) {
				launchFailed = true;
				return;
			}
			if (apmRuntimeDirProperty != null) {
				log("Detecting APM Agent Runtime Dir to be: " + apmRuntimeDirProperty);
			}
			if (isNodeReuse()) {
				log("Detecting APM Agent Node Reuse Set...");
			}
			launchAgent();
		} catch (Exception e) {
			AgentStartupHookAdaptor.launchFailed = true;
			AgentStartupHookAdaptor.launchFailedReason = "Could not launch Agent from Adaptor: " + e;
			logError(AgentStartupHookAdaptor.launchFailedReason);
		}
	}
	
	/**
	 * Also returns true before any launch has been attempted, because launchFailed starts out
	 * false.
	 */
	public static boolean didLaunch() {
		return !launchFailed;
	}
	
	public String getAdaptorLaunchDir() {
		return this.adaptorLaunchDir;
	}
	
	/**
	 * The main properties file must exist, or a FileNotFoundException fails the launch. The
	 * system-property files are then applied, the extension file first and only for OSS-agent
	 * launches. addToSystemProperties never overwrites a value that is already set, so the first
	 * file wins for any shared name. Unit tests get an empty Properties.
	 */
	private Properties loadProperties() throws Exception {
		Properties props = new Properties();
		if(!isFromUnitTest) {
			log("Loading Dynamic Service Properties from "  + adaptorLaunchDir + File.separator + DYNAMIC_SERVICE_PROPERTIES);
			InputStream isPropsFile = new FileInputStream(adaptorLaunchDir + File.separator + DYNAMIC_SERVICE_PROPERTIES);
			props.load(isPropsFile);
			isPropsFile.close();

			if (AgentStartupHookAdaptor.fromOSSAgent) {
				// The extension file's path can be overridden by a property or environment
				// variable named after the file. Otherwise it is looked up inside extensionFolder.
				String extensionSystemProperties = getPropertyOrEnv(OTEL_EXTENSION_SYSTEM_PROPERTIES,extensionFolder + File.separator + OTEL_EXTENSION_SYSTEM_PROPERTIES);
				addToSystemProperties(extensionSystemProperties);				
			}
			addToSystemProperties(adaptorLaunchDir + File.separator + DYNAMIC_SERVICE_SYSTEM_PROPERTIES);
		}
		return props;
	}

	private String agentJarFull;
	private File agentJarF;

	/**
	 * A jar path that exists as given, either absolute or relative to the working directory, is
	 * used directly. Otherwise it is resolved against the launch folder: "lib/mt.jar" becomes
	 * "<launchDir>/lib/mt.jar". The method also sets agentJarFull and agentJarF for its callers,
	 * and returns the jar's folder, here "<launchDir>/lib", as the base for manifest class paths.
	 */
	private String getAgentLaunchJar(Properties properties, String adaptorLaunchDir) throws Exception {
		String agentJar = null;
		if (isFromUnitTest) {
			agentJar = UNIT_TEST_MTAGENT_LOCATION;  // testing
		} else {
			agentJar = fromStartupHook ? properties.getProperty("startup.hook.java.agent.jar").trim() : properties.getProperty("dynamic.service.java.agent.jar").trim(); 
		}
		agentJarFull = null;
		agentJarF = new File(agentJar);
		
		if(agentJarF.exists()) {
			agentJarFull = agentJarF.getAbsolutePath();
		} else {
			agentJarFull = adaptorLaunchDir + File.separator + agentJar;
		}
		
		agentJarF = new File(agentJarFull);
		if(!new File(agentJarFull).exists()) {
			throw new Exception("Multi Tenant Agent Jar " + agentJarFull + " does not exist..."); 
		}

		String agentJarLib = new File(agentJarFull).getParent();		
		log("The AgentStartupHookAdaptor will be Launching Multi Tenant Java Agent Jar " + agentJarFull);
		return agentJarLib;
	}

    /**
     * A name counts as already set when getPropertyOrEnv finds it, which includes environment
     * variables and the prefixed names. New names and values are trimmed before they are set. A
     * missing file is only logged.
     */
    public void addToSystemProperties(String fileName) throws Exception {
    	File f = new File(fileName);
    	log("Checking to see if System property file " + f.getAbsolutePath() + " exists to set properties in the runtime...");
        if(f.exists()) { 
                Properties p = new Properties();
                InputStream isFile = new FileInputStream(fileName);
                p.load(isFile);
                isFile.close();
                for (String name : p.stringPropertyNames()){
                	String existingProperty = getPropertyOrEnv(name);
                	if (existingProperty == null) {
                		String value = p.getProperty(name);
                		log("AgentStartupHookAdaptor is Adding System Property " + name + "=" + value);
                		System.setProperty(name.trim(), value.trim());
                	} else {
                		log("AgentStartupHookAdaptor is NOT Adding System Property " + name + ", as this property already is set to " + existingProperty);
                	}
                }
        } else {
                log("System property file " + fileName + " does not exist, no System properties will be set from it...");
        }
    }

    /**
     * The steps must run in this order. The properties name the agent jar, and its manifest names
     * the class-path jars. Those jars must be appended before Controller and the entry class can
     * load from the system loader. Any Throwable is rethrown as an Exception carrying the stack
     * trace, which launch records as the failure reason.
     */
    private void launchAgent() throws Exception {
		log("Launching Argento Dynamic Service via " + this.getClass().getName());
		log("Current directory is " + new File(".").getAbsolutePath());
		log("Adaptor directory is " + adaptorLaunchDir);
		log("Are we doing Unit Tests? " + isFromUnitTest);
		log("APM Agent Mode? " + combinedAgentProperty);

		try {
			if (!isFromUnitTest) {
				setupOtelExtensionFolder(adaptorLaunchDir);
			} 
			Properties properties = loadProperties();
			if (isFromUnitTest) {
				agentParams = UNIT_TEST_MTAGENT_PARAMS; // testing 
			} else {
				agentParams = properties.getProperty("launch.adaptor.java.agent.params").trim();
				// A missing "enabled" key counts as enabled. Any value other than "true", in any
				// case, stops the launch as a failure.
				if (!properties.getProperty("enabled", "true").trim().equalsIgnoreCase("true")) {
					launchFailed = true;
					launchFailedReason = "Not launching as Dynamic Service is not enabled as per properties file..";
					log(launchFailedReason);
					return;
				}
			}

			String agentJarLib = getAgentLaunchJar(properties, adaptorLaunchDir);

			log("StartupHookAdaptor is Launching from Adaptor Multi Tenant Java Agent Jar " + agentJarFull);

			Map<String, String> manifestMap = new ConcurrentHashMap<String, String>();
			boolean[] signed = new boolean[1];
			String manifest = getManifestFile(agentJarFull, manifestMap, signed);
			
			log("Adaptor Agent Manifest is " + manifest);
			log("Adaptor Agent Manifest map is " + manifestMap);

			// A launch through main alone has no Instrumentation handed in, so it is taken from
			// the APM agent already running in this JVM.
			if (instrumentation == null) {
				instrumentation = getAppDynamicsAgentInstrumentation();
			}
			
			fixUpClasspaths(agentJarLib, agentJarFull, agentJarF, manifestMap);

			log("Adaptor Agent jar is now loaded in System Class Loader...");

			// load the boot controller classes...to avoid looking in boot classloader
			Class bootControllerClass = Class.forName("com.cisco.mtagent.boot.Controller", true, ClassLoader.getSystemClassLoader());
			if (bootControllerClass == null) {
				throw new Exception("Adaptor Agent Boot Class Controller cannot be found...");
			}

			log("Boot class " + bootControllerClass + " created, loader is " + bootControllerClass.getClassLoader());

			// The Java version is only logged.
			int version = getVersion();
			log("Java version is " + version);
			launchMTAgentStartupThread(manifestMap);
		} 
		catch (Throwable e) {
			logError("Problem loading Adaptor for Multi-Tenant Agent: " + getStackTrace(e));
			throw new Exception("Problem loading Adaptor for Multi-Tenant Agent - Could not launch from directory " + adaptorLaunchDir + ", ERROR: " + getStackTrace(e));
		}

	}

	/**
	 * Builds the extension folder path under the given folder, logs it and returns it. launchAgent
	 * does not use the returned value.
	 */
	public String setupOtelExtensionFolder(String fromDir) throws Exception {
		String otelExtensionFolder = fromDir + File.separator + ARGENTO_EXTENSION_FOLDER;
		log("Preparing Otel Extension Folder " + otelExtensionFolder);
		return otelExtensionFolder;
	}

	
	/**
	 * The parameter types must match the agent's public method exactly, in this order. Otherwise
	 * getMethod throws NoSuchMethodException and the launch fails. The thread is a daemon, so it
	 * does not keep the JVM alive.
	 */
	private void launchMTAgentStartupThread(Map<String, String> manifestMap) throws Exception {
		premainClassname = manifestMap.get("Premain-Class");
		log("About to load the Adaptor Agent premain class...");

		Class premainClass = Class.forName(premainClassname, true, ClassLoader.getSystemClassLoader());
		log("Premain class loaded...");

		premainMethod = premainClass.getMethod("dynamicServiceAndOSSExtensionPremain",
				new Class[] { String.class,
							  String.class,
							  Instrumentation.class, 
							 	String.class, 
								FileOutputStream.class, 
								String.class, 
								String.class, 
								Object.class, 
								String.class, 
								boolean.class, 
								Map.class, 
							  	ClassLoader.class, 
								String.class, 
								boolean.class} );
		
		premainMethod.setAccessible(true);
		log("Launching startup adaptor thread...");
		// The entry method runs on the new thread, so the calling thread returns before the agent
		// has started.
		Thread t = new Thread(this); //run()
		t.setName("Cisco-Multi-Tenant-Agent-Startup-Hook-Adapter-Thread");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Calls the static getJavaAgent method of the APM agent's entry class, without initializing
	 * that class, and then calls getInstrumentation on the returned object. The second step is
	 * skipped when a handle is already held.
	 */
	private Instrumentation getAppDynamicsAgentInstrumentation() throws Throwable {
		ClassLoader systemLoader = ClassLoader.getSystemClassLoader();

		Class aep = Class.forName("com.fenvetra.ee.agent.appagent.AgentEntryPoint", false, systemLoader);
		Method getJavaAgentMethod = aep.getDeclaredMethod("getJavaAgent");
		getJavaAgentMethod.setAccessible(true);
		Object javaAgent = getJavaAgentMethod.invoke(null);
		log("The AppDynamics APM Multi Tenant Java Agent is: " + javaAgent);
		
		if (instrumentation == null) {
			// Makes sure the kernel class is loaded in the agent object's own loader before its
			// method is looked up. The Class value itself is not kept.
			Class.forName("com.fenvetra.ee.agent.appagent.kernel.JavaAgent", false,	javaAgent.getClass().getClassLoader());		
			Method instMethod = javaAgent.getClass().getDeclaredMethod("getInstrumentation");
	
			instrumentation = (Instrumentation) instMethod.invoke(javaAgent);
		}
		log("AppDynamics APM Instrumentation Handler is: " + instrumentation);
		return instrumentation;
	}

	/**
	 * Requires a non-null instrumentation. Boot-Class-Path jars go to the bootstrap loader first.
	 * Class-Path jars, plus the agent jar's bare file name resolved against agentJarLib, go to the
	 * system loader. For example, "mt.jar" becomes "<lib>/mt.jar". The agent jar is then appended
	 * once more by its full path.
	 */
	private void fixUpClasspaths(String agentJarLib, String agentJarFull, File agentJarF, Map<String, String> manifestMap) throws Exception {
		List<JarFile> bootList = getJarList(agentJarLib, "Boot-Class-Path", manifestMap, null);

		// Add Adaptor jar to system class path
		List<JarFile> systemList = getJarList(agentJarLib, "Class-Path", manifestMap, agentJarF.getName());

		for (int i = 0; i < bootList.size(); i++) {
			log("Adding Adaptor Agent jar " + bootList.get(i).getName() + " to boot loader classpath...");
			instrumentation.appendToBootstrapClassLoaderSearch(bootList.get(i));
		}

		for (int i = 0; i < systemList.size(); i++) {
			log("Adding jar " + systemList.get(i).getName() + " to system loader classpath...");
			instrumentation.appendToSystemClassLoaderSearch(systemList.get(i));
		}
		log("Adding Agent Entry jar " + agentJarFull + " to system loader classpath...");
		instrumentation.appendToSystemClassLoaderSearch(new JarFile(agentJarFull));
	}

	
	@Override
	public void run() {  // invokes the agent's premain method with the launch settings gathered by this adaptor
		try {  
				// The argument order must match the parameter types listed in
				// launchMTAgentStartupThread. this is passed as the Object argument, and logStream
				// is passed so that the agent can write to the same log. Failures are only logged,
				// so didLaunch still reports success.
				premainMethod.invoke(null, combinedAgentProperty, agentParams, instrumentation, apmRuntimeDirProperty, logStream, customerOverrideDefaultLogsDir,
										agentStartupAdaptorLog, this, runtimeDir, fromOSSAgent, resourceAttributesMap, ossAgentClassLoader, ossAgentJarName, isOnPremSet);
			log("Premain class " + premainClassname + " invoked...agent should be running...");
		} catch (Exception e) {
			logError("Could not launch Premain class Exeception: " + getStackTrace(e));
			// An InvocationTargetException carries the entry method's own exception as its cause,
			// so the cause is logged as well.
			if (e.getCause() != null) {
				logError("Could not launch Premain class Cause: " + getStackTrace(e.getCause()));
			}
		}
	}


	/**
	 * For example, "1.8.0_292" starts with "1.", so it gives the single character at index 2,
	 * which is 8. "17.0.2" is cut at the first dot and gives 17. "21-ea" has no dot but is cut at
	 * the dash and gives 21.
	 */
	private int getVersion() {
		String version = System.getProperty("java.version");
		if (version.startsWith("1.")) {
			version = version.substring(2, 3);
		} else {
			int dot = version.indexOf(".");
			if (dot != -1) {
				version = version.substring(0, dot);
			}

			int dash = version.indexOf("-");
			if (dash != -1) {
				version = version.substring(0, dash);
			}
		}
		return Integer.parseInt(version);
	}

	private String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		return sw.toString();
	}


	public String getAdaptorLaunchJar() {
		// Looks up this class's own .class file as a resource. For a jar URL, getFile drops the
		// "jar:" scheme, which leaves the "file:" prefix that the next lines remove.
		URL launchJar = this.getClass().getClassLoader().getResource(this.getClass().getName().replace('.', '/') + ".class");
		String location = launchJar.getFile();
		if (location.startsWith("file:")) {
			location = location.substring("file:".length());
		}
		
		// Precondition: the class must be loaded from a jar. The resource URL then reads like
		// jar:file:/dir/x.jar!/com/.../AgentStartupHookAdaptor.class, and the path before "!" is
		// the jar, with escapes such as %20 decoded. Without "!" the substring call throws.
		int index = location.indexOf("!");
		File launchJarF = new File(URI.create(location.substring(0, index)).getPath());
		return launchJarF.getAbsolutePath();
	}

	/**
	 * Never throws: any failure is logged and returned as an error text, and the map is then left
	 * unfilled. On success, getManifest fills the map and closes the jar. signed[0] is set only
	 * when the manifest entry reports code signers.
	 */
	private String getManifestFile(String name, Map<String, String> map, boolean[] signed) {
		try {
			log("Opening ManifestFile in jar " + name);
			// Only "%20" is turned back into a space. Other escapes stay as they are.
			name = name.replace("%20", " "); // to avoid URLs with %20 failure...
			JarFile jarFile = new JarFile(name); 
			JarEntry je = jarFile.getJarEntry("META-INF/MANIFEST.MF");
			
			if (je != null) {
				if (signed != null) {
					if (je.getCodeSigners() != null && je.getCodeSigners().length > 0) {
						signed[0] = true;
					}
				}
				return getManifest(jarFile, je, map);
			} else {
				jarFile.close();
				log("Manifest was not found...");
				return "Error; No Manifest found";
			}
		} catch (Exception e) {
			logError("Error opening manifest: " + e);
			return "Error with Manifest " + e.getMessage();
		}
	}

	/**
	 * Works in two passes. The first joins wrapped lines into whole headers. The second splits
	 * each header at its colons into the map, and also builds the full text that is returned for
	 * logging.
	 */
	private String getManifest(JarFile jar, JarEntry entry, Map<String, String> map) throws IOException {
			log("Now getting the input stream for manifest in jar...");
			InputStream is = jar.getInputStream(entry);
			
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
	
			String line = null;
			StringBuilder sb = new StringBuilder();
	        String[] args = null; //key value pair
	        ArrayList<String> toAdd = new ArrayList<String>();
	        
	        // lines without a colon continue the previous header line
	        while((line = br.readLine()) != null) {
					// Only the single leading space that marks a manifest continuation line is dropped,
					// so "Class-Path: lib/a.j" followed by " ar" joins to "Class-Path: lib/a.jar", and
					// "Class-Path: lib/a.jar" followed by "  lib/b.jar" keeps the space between the jars.
					if (line.startsWith(" ")) line = line.substring(1);
					log("Reading from Manifest: " + line);
	
					// A line with a colon starts a new header. A blank line has no colon, so it
					// appends nothing to the previous header.
					if (line.indexOf(":") >= 0) {
							toAdd.add(line);
	                }
	                else {
	                		toAdd.set(toAdd.size() - 1, toAdd.get(toAdd.size() - 1) + line);
	                }
	            }
	
	            for (int i = 0; i < toAdd.size(); i++) {
	                    line = toAdd.get(i); //get single line...
	
	
	                    sb.append(line + "\n");
	                    // "Premain-Class: com.x.Main" splits into the key "Premain-Class" and the
	                    // value "com.x.Main" once trimmed.
	                    args = line.split(":");
	                    if (args.length >= 2 && map != null)
	                            map.put(args[0].trim(), args[1].trim());
	            }
	            jar.close();
	            return sb.toString();
	}

	private String pid;

	/**
	 * Takes the text before the first "@" in the runtime bean's name and caches it, so each log
	 * line does not have to look it up again.
	 */
	private String getPid() {
		if (pid != null) return pid;

		String name = java.lang.management.ManagementFactory.getRuntimeMXBean().getName();
		int index = name.indexOf("@");
		pid = name.substring(0, index);
		return pid;
	}

	/**
	 * Becomes true only after the log stream opens. launch checks it after its first log call to
	 * decide whether to go on.
	 */
	private boolean canWriteToLog = false;

	/**
	 * Path of the current startup log. It is passed to the agent's entry method and changed by
	 * renameAgentStartupAdaptorLogToFinalLogDir.
	 */
	private static String agentStartupAdaptorLog;

	private String rootDir;

	/**
	 * Keeps the file name and changes only the folder. For example,
	 * "/tmp/argentoDynamicService_<stamp>_<pid>.log" with "/logs" becomes
	 * "/logs/argentoDynamicService_<stamp>_<pid>.log". Returns the unchanged path when source and
	 * target are the same, and the new path after a move. Files.move without options fails when
	 * the target already exists.
	 */
	public static String renameAgentStartupAdaptorLogToFinalLogDir(String newFolder, StringBuilder errorBuffer) {

		File newFile = new File(newFolder + File.separator + new File(agentStartupAdaptorLog).getName());		
		File oldFile = new File(agentStartupAdaptorLog);
		if (newFile.getAbsolutePath().equals(oldFile.getAbsolutePath())) {
			return agentStartupAdaptorLog;  // do nothing...
		}
		String renamedAgentStartupAdaptorLog = null;
		try {
			AgentStartupHookAdaptor.getInstance().log("Now moving Agent Startup Adaptor Log (Dynamic Service) from " + oldFile.getAbsolutePath() + " to " + newFile.getAbsolutePath());
			// The stream is closed before the move and reopened in append mode at the new path, so
			// later lines continue the moved file. When the move fails, this method returns null,
			// appends the reason to errorBuffer, and later lines continue the log where it is.
			logStream.close();
			Path sourcePath = Paths.get(oldFile.getAbsolutePath());
			Path targetPath = Paths.get(newFile.getAbsolutePath());
			Files.move(sourcePath, targetPath);
			// After a short pause, the target is checked for existence. If it is absent, an
			// exception is thrown, which takes the fallback path below.
			Thread.sleep(250);
			if (!newFile.exists()) {
				throw new Exception("Agent Startup Adaptor Log ((Dynamic Service)" + newFile.getAbsolutePath() + " does not exist after rename...");
			}
			renamedAgentStartupAdaptorLog = newFile.getAbsolutePath();
			logStream = new FileOutputStream(renamedAgentStartupAdaptorLog, true);
		} 
		catch (Exception e) {
			errorBuffer.append(e.toString());
			try {
				logStream = new FileOutputStream(agentStartupAdaptorLog, true);
			} catch (Exception e2) {
			}
		}
		// Removes the old file if it is still there after a move that succeeded.
		if (renamedAgentStartupAdaptorLog != null && oldFile.exists()) {
			oldFile.delete();
		}
		return renamedAgentStartupAdaptorLog;
	}

	/**
	 * Shared, as a static field, with the agent's entry method and with the rename method, which
	 * both reopen it.
	 */
	private static FileOutputStream logStream; 
	/**
	 * The folder is chosen in this order: java.io.tmpdir when an APM runtime dir is set, then the
	 * logs-dir override, then the launch folder. The runtime dir value itself is only mentioned in
	 * the first log line. The file name is the prefix, a timestamp and the pid, for example
	 * "argentoDynamicService_<MM-dd-yyyy-HH.mm.ss>_<pid>.log". The stream truncates rather than
	 * appends.
	 */
	private void openStartupAdaptorLog()
	{
			try {
					String agentStartupAdaptorTypePrefix = fromOSSAgent?  "ossAgentArgentoExtensionService_" : "argentoDynamicService_";
					String initLogMessage = null;
					if (apmRuntimeDirProperty != null) {
						this.rootDir = System.getProperty("java.io.tmpdir");
						agentStartupAdaptorLog = getValidatedStartupAdaptorLog(this.rootDir + File.separator + agentStartupAdaptorTypePrefix + getFileTimeStamp() + "_" + getPid() + ".log");
						logStream = new FileOutputStream(agentStartupAdaptorLog);
						initLogMessage = "Initial logging set from the APM Runtime setting: " + apmRuntimeDirProperty;
					} else
					if (customerOverrideDefaultLogsDir != null) {
						// put the Agent Startup Adaptor Log file in the explicit logs dir
						agentStartupAdaptorLog = getValidatedStartupAdaptorLog(customerOverrideDefaultLogsDir + File.separator + agentStartupAdaptorTypePrefix  + getFileTimeStamp() + "_" + getPid() + ".log");
						logStream = new FileOutputStream(agentStartupAdaptorLog);
						initLogMessage = "Initial logging set from the override logs dir: " + customerOverrideDefaultLogsDir;
					
					} else {
						// put the Agent Startup Adaptor Log file in the Adaptor external-services local folder
							agentStartupAdaptorLog = getValidatedStartupAdaptorLog(adaptorLaunchDir + File.separator + agentStartupAdaptorTypePrefix  + getFileTimeStamp() + "_" + getPid() + ".log");
							logStream = new FileOutputStream(agentStartupAdaptorLog);
							initLogMessage = "Initial logging set in external services folder: " + adaptorLaunchDir;
					}
					// Set before the log call that follows. Because logStream is already non-null,
					// that call writes to the file instead of trying to open it again.
					canWriteToLog = true;
					log(initLogMessage);
			} catch (Throwable t) {
				// When opening fails, logStream stays null, so each later log call tries to open
				// the file again. While canWriteToLog stays false, those lines are dropped.
				cannotWriteAgentStartupAdaptorLog(agentStartupAdaptorLog, t);
			} 
	}	

	/**
	 * Only checks whether the parent folder exists. If it does not, the same file name is used in
	 * java.io.tmpdir. A folder that exists but refuses writes fails later, when the stream is
	 * opened.
	 */
	private String getValidatedStartupAdaptorLog(String agentStartupAdaptorLog) throws Exception {
		File agentStartupAdaptorLogF = new File(agentStartupAdaptorLog);
		boolean parentLogDirExists = agentStartupAdaptorLogF.getParentFile().exists();
		if (!parentLogDirExists) {
			agentStartupAdaptorLog = System.getProperty("java.io.tmpdir") + File.separator + agentStartupAdaptorLogF.getName();
		}
		return agentStartupAdaptorLog;
	}

	/**
	 * The log file cannot be used, so the diagnostics go to standard output: folder and file
	 * access, the running user, the folder's owner and the security manager. When the owner
	 * differs from the user, or cannot be read, it prints a chmod hint for group write access.
	 */
	private void cannotWriteAgentStartupAdaptorLog(String agentStartupAdaptorLog, Throwable t) {
		File agentStartupAdaptorLogF = new File(agentStartupAdaptorLog);
		File agentStartupAdaptorLogFolderF = agentStartupAdaptorLogF.getParentFile();
		String folderInfo = (" Exists: " + agentStartupAdaptorLogFolderF.exists() + ", CanRead: " + agentStartupAdaptorLogFolderF.canRead() + ", CanWrite: " + agentStartupAdaptorLogFolderF.canWrite());
		String fileInfo = (" Exists: " + agentStartupAdaptorLogF.exists() + ", CanRead: " + agentStartupAdaptorLogF.canRead() + ", CanWrite: " + agentStartupAdaptorLogF.canWrite());
		System.out.println(">>>> MultiTenantAgent Dynamic Service error - could not open Agent Startup Adaptor Log " + agentStartupAdaptorLog);
		String user = System.getProperty("user.name");
		System.out.println("     Running as user " + user);
		if (!agentStartupAdaptorLogFolderF.canWrite()) {
			System.out.println("     Cannot write to parent folder " +  agentStartupAdaptorLogFolderF.getAbsolutePath());
		}
		String owner = null;
		String logParent = new File(agentStartupAdaptorLog).getParentFile().getAbsolutePath();
		try {
			owner = Files.getOwner(FileSystems.getDefault().getPath(logParent)).getName();
			System.out.println("     MultiTenantAgent Dynamic Services Folder Owner " + Files.getOwner(FileSystems.getDefault().getPath(logParent)).getName());
		} catch (Exception e) {
			System.out.println("     Could NOT get owner for MultiTenantAgent Dynamic Services Folder");
		}
		if (owner == null || !owner.equals(user)) {
			System.out.println("     Likely due to fact that owner (" + owner + ") is not same user as the runtime user (" + user + ")");
			System.out.println("     which means you will need to give group write access using this command: " + " find external-services/argentoDynamicService  -type d -exec chmod g+w {} \\;");
		}
		System.out.println("     Possibly due to lack of permissions or file access to folder:" + folderInfo);
		System.out.println("     Possibly due to lack of permissions or file access to log:" + fileInfo);
		System.out.println("     Possibly due to java.security.Manager set - " + System.getSecurityManager());
		System.out.println("     Possibly due to missed agent-runtime-dir in Controller-XML and will need the property set to correct this...");
		System.out.println("     Call Stack: " + getStackTrace(t));		
	}

	/**
	 * A fresh random UUID for each log line, so every line carries its own id.
	 */
	private String getId() {
		return UUID.randomUUID().toString();
	}

	void logError(String msg) {
		log(ERROR_TAG, msg);
	}

	void log(String msg) {
		log(INFO_TAG,msg);
	}
	
	/**
	 * Writes to the log file when the launch folder is known, and to the console otherwise.
	 * Unit-test runs also echo each line to the console. Any write error is printed and swallowed,
	 * so a logging problem never fails the launch by itself.
	 */
	void log(String severityTag, String msg)  {
		try {
			if (adaptorLaunchDir != null) {
				if (logStream == null) {
					openStartupAdaptorLog();
				}
				// Only the file branch formats the message. The console fallback prints the raw
				// text.
				msg = formatLogMessage(severityTag, new Date(), msg);
				if (canWriteToLog) {
					logStream.write(msg.getBytes());
					logStream.flush();
			} 
			}
			else {   // no launch dir known, so fall back to the console
				if (!isFromUnitTest) {
					System.out.println("Multi-Tenant-Agent-Dynamic-Service: " + msg);
				}
			} 
			if (isFromUnitTest) {
				System.out.println("Agent Startup HookAdapter=> " + msg);
			}
		} catch (Exception e) {
			System.out.println("Can't write to the log in the Adaptor Launch Dir " + e + " , Security Manager exists?: " + System.getProperty("java.security.manager"));
		}
	}

	/**
	 * Looked up again for every log line. It is null when the lookup fails, and then appears as
	 * "null" in the line.
	 */
	private String getHostName() {
		String hostName = null;
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
		}
		return hostName;
	}

	/**
	 * For example: "INFO  <iso-date>  <host>  SecureAppDynamicService  <pid>  <uuid>
	 * [Thread=main] message", followed by a newline.
	 */
	private String formatLogMessage(String severityTag, Date currentDate, String msg) {
		StringBuilder sb = new StringBuilder();
		sb.append(severityTag);
		sb.append("  ");
		sb.append(getISO_8601_Date(currentDate));
		sb.append("  ");
		sb.append(getHostName());
		sb.append("  ");
		sb.append(APPLICATION_NAME);
		sb.append("  ");
		sb.append(getPid());
		sb.append("  ");
		sb.append(getId());
		sb.append("  ");
		sb.append("[Thread=");
		sb.append(Thread.currentThread().getName());
		sb.append("] ");
		sb.append(msg);
		sb.append("\n");
		return sb.toString();
	}
	
	/**
	 * Uses dots and dashes and no colons, so the stamp can be used in a file name.
	 */
	private String getFileTimeStamp() {
		return new SimpleDateFormat("MM-dd-yyyy-HH.mm.ss").format(new Date());
	}


	/**
	 * The XXX pattern writes the zone offset as "+02:00", or "Z" for UTC.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
	public static final String CISCO_PREFIX_PROP = "cisco.";
	public static final String CISCO_PREFIX_ENV = "CISCO_";

	private String getISO_8601_Date(Date date) {
		return dateFormat.format(date);
	}

	/**
	 * The attribute value is split on spaces, and the extra name, when given, is added at the end.
	 * Every entry must end in ".jar", or an exception fails the launch. For example, "a.jar
	 * lib/b.jar" plus "mt.jar" gives three JarFiles under agentDir when they are not found
	 * relative to the working directory. A missing attribute with no extra gives an empty list.
	 */
	private List<JarFile> getJarList(String agentDir, String attribute, Map<String, String> map, String extra) throws Exception {
			List<JarFile> jarList = new ArrayList<JarFile>();
			String cp = map.get(attribute);
			if (extra != null) {
					if (cp == null) {
							cp = extra;
					} else cp = cp + " " + extra;
			}
			if (cp != null) {
					String[] jars = cp.trim().split(" ");
					for (int i = 0; i < jars.length; i++) {
	
							if (!jars[i].endsWith(".jar")) {
									throw new Exception("You cannot have non jars in the Class-Path: " + jars[i]);
							}
	
							if (!new File(jars[i]).exists()) {
									jars[i] = agentDir + File.separator + jars[i];
							}
	
							JarFile jf = new JarFile(jars[i]);
							jarList.add(jf);
					}
			}
			return jarList;
	}
	
	private static String getPropertyOrEnv(String name) {
		return getPropertyOrEnv(name, null);
	}
	
	
	// looks the name up as environment variable or system property, then again with the cisco prefix
		public static String getPropertyOrEnv(String name, String def) {
			String value = _getPropertyOrEnv(name, def);
			// The prefixed name is tried only when the first lookup returns null. That can happen
			// only when def is null, because _getPropertyOrEnv returns def when nothing is found.
			if (value == null) {
				// A lowercase first letter marks a property-style name: "agent.deployment.mode" is
				// retried as "cisco.agent.deployment.mode". Any other first letter marks an
				// environment-style name, which is retried with the "CISCO_" prefix.
				boolean isLower = Character.isLowerCase(name.charAt(0));	
				if (isLower) {
					value = _getPropertyOrEnv(CISCO_PREFIX_PROP + name, def);
				} else {
					value = _getPropertyOrEnv(CISCO_PREFIX_ENV + name, def);
				}
			}
			return value;
		}
		
		/**
		 * Checks four spellings in turn: the environment variable as given, the property as given,
		 * the name in upper case with dots replaced by underscores as an environment variable, and
		 * the name in lower case with underscores replaced by dots as a property. For example,
		 * "multi.tenant.agent.logs.dir" is also found in the variable MULTI_TENANT_AGENT_LOGS_DIR.
		 */
		private static String _getPropertyOrEnv(String name, String def) {
			String value = System.getenv(name);
			if (value != null) {
				return value;
			}
			value = System.getProperty(name);
			if (value != null) {
				return value;
			}
			value = System.getenv(name.toUpperCase().replace(".", "_"));
			if (value == null) {
				value = System.getProperty(name.toLowerCase().replace("_", "."));
			}
			return value == null ? def : value;

		}
		
		
		/**
		 * The base-dir environment variable is read only under its exact name, and takes
		 * precedence. After it come the APM runtime-dir names, then the multi-tenant runtime-dir
		 * names. Any non-null result moves the startup log into java.io.tmpdir and is passed on to
		 * the agent.
		 */
		private String getAPMRuntimeDirProperty() {
			String value = System.getenv("APPDYNAMICS_AGENT_BASE_DIR");
			if (value == null) {
				value = getPropertyOrEnv("appdynamics.agent.runtime.dir", null);
			}
			if (value == null) {
				value = getPropertyOrEnv(MT_AGENT_RUNTIME_DIR_PROPERTY, null);
			}
			return value;
		}
		
}
