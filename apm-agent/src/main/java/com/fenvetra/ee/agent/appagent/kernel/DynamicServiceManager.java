package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.dynamicservice.services.DataPipelineConfiguration;
import com.fenvetra.ee.agent.appagent.kernel.spi.DoNotObfuscate;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicMBeanBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IDynamicServiceManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IDynamicServiceInfo;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.configuration.impl.AgentSchedulerManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.JavaVersionUtil;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedHashSet;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicDoubleImpl;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import dagger.CustomImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

@Singleton
@CustomImpl
public class DynamicServiceManager implements IAgentService, IAgentRunnable, IDynamicServiceManager,
		DynamicServiceManagerMBean,DoNotObfuscate
{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.dynamicservice.DynamicServiceManager");
	private static final AgentAtomicDoubleImpl dummyReference = null;
	public static final String EXTERNAL_SERVICE_DIRECTORY_PROP_NAME = "external-service-directory";
	public static final String SERVICE_COMMANDS_FILE_PROP_NAME = "service-commands-file-name";
	public static final String SERVICE_COMMANDS_RESULTS_FILE_PROP_NAME = "service-commands-results-file-name";
	public static final String EXTERNAL_SERVICE_DIRECTORY_DEFAULT = "external-services";
	public static final String SERVICE_COMMANDS_FILE_DEFAULT = "serviceCommands.txt";
	public static final String SERVICE_COMMANDS_RESULTS_FILE_DEFAULT = "serviceCommandsResults.txt";
	public static String MBEAN_TYPE_VALUE = DynamicServiceManager.class.getSimpleName();
	static
	{
		// The system property is read once at class initialization and replaces the default type
		// name.
		MBEAN_TYPE_VALUE = SystemUtils.getProperty("appdynamics.service.manager.mbean.name", MBEAN_TYPE_VALUE);
	}
	private static final int NUM_REGISTRATION_ATTEMPTS_WARN_THRESHOLD = 5;
	private static final String LOGGER_PREFIX = "com.fenvetra.dynamicservice.";
	public static final int INITIAL_DELAY_IN_SECONDS;
	public static final int POLL_INTERVAL_IN_SECONDS;
	public static final boolean REGISTER_MBEAN_IMMEDIATELY;
	static
	{
		// A missing or unparsable property falls back to 30 seconds.
		INITIAL_DELAY_IN_SECONDS = StringOperations.safeParseInteger(
				SystemUtils.getProperty("appdynamics.dynamic.service.manager.initial.delay"), 30);
		POLL_INTERVAL_IN_SECONDS = StringOperations.safeParseInteger(
				SystemUtils.getProperty("appdynamics.dynamic.service.manager.polling.interval"), 
				30);
		REGISTER_MBEAN_IMMEDIATELY = StringOperations.safeParseBoolean(
				SystemUtils.getProperty("appdynamics.dynamic.service.manager.register.mbean.immediately"), false);
	}
	public static final String SERVICE_PROPERTIES = "service.properties";
	private static final Collection<File> EMPTY_FILE_COLLECTION = Collections.emptyList();
	private static final String SERVICE_PROPERTIES_LAST_MODIFIED_TIME = "service.properties.last.modified.time";
	private final DynamicServiceJarParser dynamicServiceJarParser;
	private String serviceCommandsFileName = SERVICE_COMMANDS_FILE_DEFAULT;
	private String serviceCommandsResultsFileName = SERVICE_COMMANDS_RESULTS_FILE_DEFAULT;
	private final Map<String, Long> serviceCommandFileLastModifiedTimeMap = new HashMap<String, Long>();
	// The map of service name to IService instance
	private final Map<String, IDynamicService> activatedDynamicServiceMap = new ConcurrentHashMap<String, IDynamicService>();
	private final Map<String,String> activatedDynamicServiceHomeDirectoryMap = new ConcurrentHashMap<String, String>();
	// A map of last visited service directories and the time they were last seen
	private final Map<String, Long> lastVisitedTimeForDs = new ConcurrentHashMap<String, Long>();
	private final Map<String, Map<String, String>> servicePropertiesMap = 
		new ConcurrentHashMap<String, Map<String, String>>();
	/**
	 * At most 500 deactivated names are kept.
	 */
	private final Set<String> deactivatedServices = new BoundedHashSet<String>(500, "AgentOperationService", 
			"DynamicServiceManager-deactivatedServices-limit");
	private final JMXServiceConfig jmxServiceConfig;
	private final IConfigManager configManager;
	private final List<PendingMBeanRegistration> pendingMBeanRegistrations = 
			new ArrayList<DynamicServiceManager.PendingMBeanRegistration>();
	private IServiceContext serviceContext;
	private File installServicesDir; // Directory containing services installed
												// at installation time
	private File runtimeServicesDir; // Runtime directory containing services added dynamically
	private String nodeName;
	private volatile boolean isMBeanEnabled = true;
	private volatile boolean mbeanRegistered;
	private ObjectName on;
	private DynamicServiceMBeanManager mbeanManager;
	private boolean usingMessageWritten;
	private DynamicServiceManagerCommandFileProcessor commandFileProcessor;
	private IAgentScheduledFuture future;
	private long serviceStartTime;
	private int numRegistrationAttempts;
	private final IJava9Util java9Util;
	private final IAgentInstallManager installManager;
	private final DataPipelineConfiguration dataPipelineConfiguration;
	
    /**
     * Packages that are exported to all unnamed modules on Java 9 and higher.
     */

	private static final String[] PACKAGES_TO_EXPORT_TO_ALL_UNNAMED = {
		IDynamicService.class.getPackage().getName()
	};

	@Inject
	public DynamicServiceManager(
			DynamicServiceManagerCommandFileProcessor commFileProcessor, 
			DynamicServiceJarParser dynamicServiceJarParser,
			DynamicServiceMBeanManager beanManager,
			IAgentSchedulerManager schedulerManager,
			JMXServiceConfig jmxServiceConfig,
			IConfigManager configManager,
			IJava9Util java9Util,
			IAgentInstallManager installManager,
			DataPipelineConfiguration dataPipelineConfiguration)
	{
		this.commandFileProcessor = commFileProcessor;
		this.dynamicServiceJarParser = dynamicServiceJarParser;
		this.serviceStartTime = System.currentTimeMillis();
		this.mbeanManager = beanManager;
		this.jmxServiceConfig = jmxServiceConfig;
		this.configManager = configManager;
		this.java9Util = java9Util;
		this.installManager = installManager;

		logger.info("Scheduling DynamicServiceManager at interval of " +
				POLL_INTERVAL_IN_SECONDS + " seconds");
		// Polling is scheduled before configure() runs. Until then both directories are null and a
		// poll scans nothing. The defaults are a 30 s initial delay and a 30 s interval.
		future = schedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(this,
				INITIAL_DELAY_IN_SECONDS,
			POLL_INTERVAL_IN_SECONDS,
			AgentTimeUnit.SECONDS);		

		// Since Java 9, export the dynamic service SPI package from this class's module
		// to all unnamed modules so that dynamic services can use it
		if (JavaVersionUtil.isJava9orHigher()) {
			// Exports the package holding IDynamicService to all unnamed modules, so that classes
			// loaded for dynamic services can reach it.
			java9Util.addExportsToAll(java9Util.getModuleForClass(getClass()), PACKAGES_TO_EXPORT_TO_ALL_UNNAMED);
		}

		this.dataPipelineConfiguration = dataPipelineConfiguration;
	}

	private void cancelFuture() {
		try
		{
			// Passing false lets a poll that is already running finish instead of interrupting it.
			future.cancel(false);
		}
		catch (Throwable t)
		{
			logger.error("Exception: " + t + " caught trying to cancel IAgentScheduledFuture", t);

		}
	}

	private boolean registerDynamicServiceManagerMBean()
	{
		boolean bReturn = true;
		if (!mbeanRegistered)
		{
			try
			{
				bReturn = false;
				long currentTime = System.currentTimeMillis();
				// determine if the configured delay for finding JMX servers has expired
				// before attempting to register the DynamicServiceManager MBean.
				boolean hasMBeanDelayElapsed = 
					serviceStartTime + (this.jmxServiceConfig.getJmxServerMBeanFinderDelayInSeconds()*1000L) < currentTime;
				// check to see if the MBean has been configured to register immediately or not
				if (REGISTER_MBEAN_IMMEDIATELY || hasMBeanDelayElapsed)
				{
					// registerMBean returns the requested name when registration is deferred to
					// the pending list, so any deferred attempt also counts as registered here.
					// The pending list is retried on later polls.
					mbeanRegistered = registerMBean(this, getMBeanObjectName(), null) != null;
					bReturn = mbeanRegistered;
				}
			}
			catch (Throwable t)
			{
				logger.error("Unable to register MBean for DynamicServiceManager", t);
				// Marking the MBean as registered after a failure stops further registration
				// attempts, so the agent never blocks on it. This poll still returns false and
				// skips the scan; from the next poll on, bReturn stays true and the directories
				// are scanned.
				mbeanRegistered = true;
			}
		}
		return bReturn;
	}
	
	private ObjectName getMBeanObjectName() throws MalformedObjectNameException
	{
		Hashtable<String, String> mbeanAttributes = new Hashtable<String, String>();
		// By default the object name has type=DynamicServiceManager.
		mbeanAttributes.put("type", MBEAN_TYPE_VALUE);
		return new ObjectName("AppDynamics", mbeanAttributes);
	}

	public void run() {
		try {
			pollForNewServices();
		} catch (Throwable t) {
			logger.error("Error occurred while polling for new services", t);
		}
	}

	private void pollForNewServices() throws IOException, ConfigException
	{
		// A disabled manager skips everything, including its own MBean registration and retries of
		// pending registrations.
		if(!isMBeanEnabled)
		{
			if (logger.isDebugEnabled())
			{
				logger.debug("pollForNewServices - isMBeanEnabled == false");
			}
			return;
		}
		logServices();
		if(registerDynamicServiceManagerMBean())
		{
			List<File> listOfAllServiceDirectories = new ArrayList<File>();

			if(installServicesDir != null) {
				listOfAllServiceDirectories.addAll(pollDirectoryForNewServices(installServicesDir, null));
			}

			if(runtimeServicesDir != null) {
				listOfAllServiceDirectories.addAll(pollDirectoryForNewServices(runtimeServicesDir, nodeName));
				if (nodeName != null) {
					// The runtime root skips its subdirectory named after the node. That
					// subdirectory is then scanned as a root of its own, for example
					// <runtime>/external-services/node1/<service>.
					final File nodeSpecificServicesDir = new File(runtimeServicesDir, nodeName);
					listOfAllServiceDirectories.addAll(pollDirectoryForNewServices(nodeSpecificServicesDir, null));
				}
			}
			
			// Must run after every root is scanned. A service is kept only if its home directory
			// appears in the combined list.
			deleteRemovedServices(listOfAllServiceDirectories);
			// Registrations deferred earlier are retried on every successful poll.
			registerPendingMBeans();
		} else {
			// log the failure to register the DynamicServiceManager MBean
			if(numRegistrationAttempts++ == 0) {
				logger.info("Mbean registration failed or not ready");
			} else if (numRegistrationAttempts == NUM_REGISTRATION_ATTEMPTS_WARN_THRESHOLD) {
				logger.warn(String.format("%d Mbean registration attempts have failed", NUM_REGISTRATION_ATTEMPTS_WARN_THRESHOLD));
			}
		}
	}


	private void logServices() {

		if(!usingMessageWritten) {

			final StringBuilder sb = new StringBuilder();
			if (installServicesDir != null) {
				sb.append(installServicesDir.getAbsolutePath());
			}

			if (runtimeServicesDir != null) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(runtimeServicesDir.getAbsolutePath());
				if (nodeName != null) {
					sb.append(", ").append(runtimeServicesDir.getAbsolutePath())
							.append(File.separator).append(nodeName);
				}
			}

			logger.info("Using services directories [" + sb.toString() + "]");

			usingMessageWritten = true;
		}
	}

	/**
	 * Find all the services in a given directory
	 * returns the list of service directories found
	 * @throws IOException
	 * @throws ConfigException
	 */
	private Collection<File> pollDirectoryForNewServices(File directory, String subDirectoryToIgnore) throws IOException, ConfigException
	{
		// A missing or unreadable directory yields an empty list. Every running service from that
		// root is then absent from the combined list and is stopped by deleteRemovedServices.
		Collection<File> serviceFileDirectories = EMPTY_FILE_COLLECTION;
		
		// The agent watches the service commands file, and attempts to process
		// it if has been updated.
		// Make sure that it is only processed once, even though the DynamicServiceManager
		// checks the directory on multiple polling intervals
		// Use the lastModified() method on the file to determine if it hasn't been modified 
		// since the file was last processed
		Long serviceCommandFileLastModifiedTimeObj = 
			serviceCommandFileLastModifiedTimeMap.get(directory.getAbsolutePath());
		// 0 means that no commands file has been seen yet for this directory.
		long serviceCommandFileLastModifiedTime = 
			(serviceCommandFileLastModifiedTimeObj != null) ? serviceCommandFileLastModifiedTimeObj.longValue() : 0;
		long originalServiceCommandFileLastModifiedTime = serviceCommandFileLastModifiedTime;

		if (directory.isDirectory()) {
			// listFiles returns null on an I/O error. That case is handled like a missing
			// directory.
			File[] services = directory.listFiles();
			// Go through the services directory
			if (services != null) {
				serviceFileDirectories = new ArrayList<File>();
				for (File serviceDir : services) {
					if (serviceDir.isDirectory()) {
						processServiceDirectory(subDirectoryToIgnore, serviceFileDirectories, serviceDir);
					} else {
						// The service commands file is recognized by its configured file name,
						// which is set during configuration and thus should never be null
						if (serviceDir.getName().equals(serviceCommandsFileName)) {
							serviceCommandFileLastModifiedTime = processServiceCommandsFile(directory,
									serviceCommandFileLastModifiedTime, serviceDir);
						}
					}
				}
			}
		}

		// sometimes the lastModified() value returned is 0 (indicates the file does not exist).
		// Since there is some semantics with this module around 0 = not processed,
		// reset the returned 0 to a 1, to indicate it was "processed".
		if (serviceCommandFileLastModifiedTime == 0) {
			// Storing 1 instead of 0 marks this directory as seen. For example, if there is no
			// commands file on the first poll, 1 is stored. A file created later has lastModified
			// above 1 and the stored value is above 0, so it is processed. A file already present
			// on the first poll is only recorded, never executed.
			serviceCommandFileLastModifiedTime = 1;
		}
		// Check if the lastModifiedTime was updated by the call to processServiceCommandsFile()
		if (serviceCommandFileLastModifiedTime != originalServiceCommandFileLastModifiedTime) {
			// The map is written only when the stored time changed.
			serviceCommandFileLastModifiedTimeMap.put(directory.getAbsolutePath(),
					serviceCommandFileLastModifiedTime);
		}
		return serviceFileDirectories;
	}

	private void processServiceDirectory(String subDirectoryToIgnore,
			Collection<File> serviceFileDirectories, File serviceDir)
			throws IOException, ConfigException {
		if (logger.isDebugEnabled())
			logger.debug("Service directory " + serviceDir.getAbsolutePath());
		if (subDirectoryToIgnore != null) {
			// The match is on the exact subdirectory name.
			if (subDirectoryToIgnore.equals(serviceDir.getName())) {
				return;
			}
		}

		// Keep track of all the service directories that are found
		// So that we can delete any services that are no longer
		// found in the file system
		serviceFileDirectories.add(serviceDir);

		processDynamicServiceDirectory(serviceDir);
	}

	private long processServiceCommandsFile(File directory, long serviceCommandFileLastModifiedTime, File commandsFile) {
		// A throw from processCommands leaves the stored time unchanged and ends the whole poll
		// through run(). The same file is tried again on the next poll.
		if (commandsFile.lastModified() > serviceCommandFileLastModifiedTime) {
			// The file seen on the first poll is not processed;
			// only later modifications are processed
			if (serviceCommandFileLastModifiedTime > 0) {
				// The command processor could be null if this class was constructed without a
				// reference to a DynamicServiceManagerCommandFileProcessor
				// In that case, instantiate one now, using the DynamicServiceMBeanManager
				if (commandFileProcessor == null) {
					commandFileProcessor = new DynamicServiceManagerCommandFileProcessor(mbeanManager);
				}
				File resultsFile = new File(directory, serviceCommandsResultsFileName);
				// The result holds the success count at index 0 and the failure count at index 1.
				// The notification reads both, so it must have at least two entries.
				int[] result = commandFileProcessor.processCommands(commandsFile, resultsFile);
				notifyControllerCommandFileProcessed(commandsFile, resultsFile, result);
			}
			serviceCommandFileLastModifiedTime = commandsFile.lastModified();
		}
		return serviceCommandFileLastModifiedTime;
	}
	
	protected void processDynamicServiceDirectory(File serviceDir) throws IOException, ConfigException
	{
		synchronized (deactivatedServices)
		{
			// Deactivation is keyed by directory name, and hotDisable and hotEnable compare it
			// with service.getName().
			if (deactivatedServices.contains(serviceDir.getName()))
			{
				if (logger.isDebugEnabled())
				{
					logger.debug(serviceDir.getName() + " is deactivated");
				}
				return;
			}
		}

		// This runs before visited-time tracking, so a disabled data pipeline directory is never
		// recorded. Once it is enabled again, it is treated as first seen and started.
		if (checkAndStopDataPipelineService(serviceDir))
		{
			if (logger.isDebugEnabled())
			{
				logger.debug(serviceDir.getName() + " is not enabled, Service will not be started");
			}
			return;
		}

		Long lastVisitedTime = lastVisitedTimeForDs.get(serviceDir.getAbsolutePath());
		long lastModifiedTime = serviceDir.lastModified();
		// Determine if service has been previously visited
		if (lastVisitedTime == null)
		{
			// This is the first time that we've encountered it
			// Keep track of its last visited time..
			lastVisitedTimeForDs.put(serviceDir.getAbsolutePath(), lastModifiedTime);
			// Start the service now
			startNewDynamicService(serviceDir);
			return;
		}
		else
		{
			// The service has been previously visited
			// Check the last modified time to see if it has been modified since
			// we lasted saw it
			boolean isAlreadyStarted = activatedDynamicServiceMap.containsKey(serviceDir.getName());
			// Editing a file's contents in place does not change its directory's modification
			// time. An unchanged directory can therefore still hold an updated service.properties,
			// which processDynamicServiceConfigs checks.
			if (lastModifiedTime == lastVisitedTime.longValue())
			{
				if (logger.isDebugEnabled())
				{
					logger.debug(serviceDir.getName() + " directory is unchanged");
				}
				// The service directory has NOT been modified
				if(isAlreadyStarted)
				{
					processDynamicServiceConfigs(serviceDir);
				}
				return;
			}
			else
			{
				// It has been modified recently, update the lastVisitedTime value
				lastVisitedTimeForDs.put(serviceDir.getAbsolutePath(), lastModifiedTime);
				// If it is already started, only reload its configuration
				// when its service.properties file has changed
				if(isAlreadyStarted)
				{
					processDynamicServiceConfigs(serviceDir);
					return;
				}
			}
			// Reached only when the directory changed and the service is not running, for example
			// after an earlier failed start.
			startNewDynamicService(serviceDir);
		}
	}
	
	/**
     * This method reloads the config properties if they are updated
     *
     * @throws IOException
     * @throws ConfigException
     */
    private void processDynamicServiceConfigs(File serviceDir) throws IOException, ConfigException {
        // Precondition: a running service always has an entry here, because startNewDynamicService
        // stores the service and its properties together. Services without a service.properties
        // path return with no log.
        String servicePropsFilePath = servicePropertiesMap.get(serviceDir.getName()).get(SERVICE_PROPERTIES);
        if (servicePropsFilePath == null) { /* Older service */
            /*  Nothing to do here. Do not leave any logs  */
            return;
        }
        long servicePropsLastModifiedTime = StringOperations.safeParseLong(
                servicePropertiesMap.get(serviceDir.getName()).get(SERVICE_PROPERTIES_LAST_MODIFIED_TIME));
        File servicePropsFile = new File(servicePropsFilePath);
        long servicePropsFileLastModified = servicePropsFile.lastModified();
        // Only a strictly newer file triggers reconfiguration, so an equal timestamp is treated as
        // unchanged.
        if (servicePropsFileLastModified > servicePropsLastModifiedTime) {
            IDynamicService service = activatedDynamicServiceMap.get(serviceDir.getName());
            // Get the service properties
            IDynamicServiceInfo serviceInfo = dynamicServiceJarParser.parseServiceInfo(serviceDir.getAbsolutePath(),
                    serviceDir.getName());
            // An unreadable service leaves the old configuration in place until a later poll parses it.
            if (serviceInfo == null) {
                return;
            }
            service.configure(serviceInfo.getConfiguration());
            // The freshly parsed properties replace the old map. Their stored last-modified time
            // becomes the baseline for the next comparison.
            servicePropertiesMap.put(serviceDir.getName(),
                    serviceInfo.getConfiguration().getConfigProperties());
        }
    }
	
	private void startNewDynamicService(File serviceDir)
	{
		String serviceName = serviceDir.getName();
		try
		{
			IDynamicServiceInfo serviceInfo = dynamicServiceJarParser.parseServiceInfo(serviceDir.getAbsolutePath(), serviceName);
			if (serviceInfo == null)
			{
				logger.debugParams("Could not get service info for {}", serviceName);
				return;
			}
			// get the service implementation class name from the service configuration
			String serviceClassName = serviceInfo.getConfiguration().getServiceImplementationClassName();
			logger.info("Service class name " + serviceClassName);
			// Each service gets its own class loader built on this class's loader. Its jar and any
			// jars under lib are added before the class is loaded.
			DynamicServiceClassLoader serviceClassLoader = 
					new DynamicServiceClassLoader(this.getClass().getClassLoader(), logger, java9Util);
			String serviceJar = serviceInfo.getServiceJarFileName();
			serviceClassLoader.addJarFile(serviceJar);
			// add any jars from a lib subdirectory if they are present there
			if (new File(serviceDir + File.separator + "lib").exists())
			{
				serviceClassLoader.addDirectoryContainingJars(serviceDir + File.separator + "lib");
			}
			@SuppressWarnings("unchecked")
			Class<? extends IDynamicService> serviceClass = (Class<? extends IDynamicService>) serviceClassLoader.loadClass(serviceClassName);
			logger.debugParams("Loaded class {}", serviceClass);
			if (JavaVersionUtil.isJava9orHigher()) {
				// The service module is known only after its class has been loaded.
				serviceClassLoader.setServiceModule(java9Util.getModuleForClass(serviceClass));
			}
			IDynamicService service = ReflectionUtility.newInstance(serviceClass);
			try
			{
				// The order is context, configuration, manager reference, then start. The service
				// is put into the maps only after start() returns, so a failed service is never
				// tracked or removed later.
				service.setServiceContext(serviceContext);
				service.configure(serviceInfo.getConfiguration());
				service.setDynamicServiceManager(this);
				// start the service
				service.start();
				// add it to our active dynamic service map
				activatedDynamicServiceMap.put(serviceName, service);
				//keep track of the service's home directory
				activatedDynamicServiceHomeDirectoryMap.put(serviceName, serviceDir.getAbsolutePath());
				// store the map of service properties
				servicePropertiesMap.put(serviceName, serviceInfo.getConfiguration().getConfigProperties());
			}
			catch (Exception ex)
			{
				logger.error("Failed service startup for " + serviceName, ex);
				// stop() is called even when the failure happened before start(), so services must
				// tolerate a stop without a start.
				service.stop();
				return;
			}

			// The controller event is sent only after a successful start.
			notifyControllerNewServiceStarted(serviceName, serviceClassName);
		}
		catch(Exception ex)
		{
			logger.error("Failed service initialization for " + serviceName, ex);
		}
	}
	
	/**
	 * This method is called at the end of a polling interval
	 * Check all of the services that are currently active
	 * to see if any of them are no longer found in the file system
	 * If they are no longer found, then stop and delete them
	 * @param serviceDirectories
	 */
	private void deleteRemovedServices(List<File> serviceDirectories)
	{
		// loop through the entries in the map and find ones that no longer
		// have directories associated with them
		Iterator<Map.Entry<String,String>> iter = activatedDynamicServiceHomeDirectoryMap.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry<String,String> nextServiceEntry = iter.next();
			String serviceName = nextServiceEntry.getKey();
			String serviceDirName = nextServiceEntry.getValue();
			boolean found = false;
			for (File nextFile : serviceDirectories)
			{
				// Matching compares exact absolute path strings.
				if (nextFile.getAbsolutePath().equals(serviceDirName))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				stopDynamicService(serviceName);
				// forget its visited time and properties, so a restored directory starts it again
				lastVisitedTimeForDs.remove(serviceDirName);
				servicePropertiesMap.remove(serviceName);
				// remove this service from the home directory map
				iter.remove();
			}
		}
	}
	
	/**
	 * Stops a dynamic service and removes it from the active map
	 * @param serviceName
	 */
	private void stopDynamicService(String serviceName)
	{
		// remove this service from the activated service map		
		IDynamicService serviceToDelete = activatedDynamicServiceMap.remove(serviceName);
		if (serviceToDelete != null)
		{
			try
			{
				// stop the service
				serviceToDelete.stop();
				// log that the service has been deleted
				logger.info("Dynamic service " + serviceName + " has been stopped and removed because directory no longer exists");
				// send event to controller that the service was stopped
				notifyControllerNewServiceStopped(serviceName);
			}
			catch (Throwable t)
			{
				logger.error("Unable to delete service: " + serviceName, t);
			}
		}
	}	
	
	/**
	 * sends an event to the controller stating that a new
	 * dynamic service has been started
	 * @param serviceName
	 * @param serviceClassName
	 */
	private void notifyControllerNewServiceStarted(String serviceName, String serviceClassName) {
		final AgentEventData eventData = new AgentEventData(
				ClockUtils.getCurrentTime(),
				NotificationSeverity.INFO,
				EventType.AGENT_EVENT,
				null,
				"Started dynamic service: " + serviceName + ".  Startup class: " + serviceClassName);
		final IAgentScheduledExecutorService scheduler = AgentSchedulerManager.getAgentGlobalScheduler();
		final ErrorSender sender = new ErrorSender(eventData, scheduler);
		sender.attemptToSend();
	}

	/**
	 * sends an event to the controller stating that a
	 * dynamic service was stopped
	 * @param serviceName
	 */
	private void notifyControllerNewServiceStopped(String serviceName){
		final AgentEventData eventData = new AgentEventData(
				ClockUtils.getCurrentTime(),
				NotificationSeverity.INFO,
				EventType.AGENT_EVENT,
				null,
				"Dynamic service: " + serviceName + " was stopped because service directory was deleted");
		final IAgentScheduledExecutorService scheduler = AgentSchedulerManager.getAgentGlobalScheduler();
		final ErrorSender sender = new ErrorSender(eventData, scheduler);
		sender.attemptToSend();
	}
	
	/**
	 * sends an event to the controller stating that the
	 * dynamic service command file was processed
	 * and the number of commands processed
	 * @param inputFile
	 * @param resultsFile
	 * @param resultCounts
	 */
	private void notifyControllerCommandFileProcessed(File inputFile, File resultsFile, int[] resultCounts) {
		final AgentEventData eventData = new AgentEventData(
				ClockUtils.getCurrentTime(),
				NotificationSeverity.INFO,
				EventType.AGENT_EVENT,
				null,
				"Dynamic service command file: " + inputFile.toString() + " was processed.  " +
				Integer.toString(resultCounts[0]) + " commands successfully processed.  " +
				Integer.toString(resultCounts[1]) + " commands failed.  " +
				"Results file: " + resultsFile.toString());
		final IAgentScheduledExecutorService scheduler = AgentSchedulerManager.getAgentGlobalScheduler();
		final ErrorSender sender = new ErrorSender(eventData, scheduler);
		sender.attemptToSend();
	}

	public String getName()
	{
		return DynamicServiceManager.class.getSimpleName();
	}

	public void setServiceContext(IServiceContext serviceContext)
	{
		this.serviceContext = serviceContext;
	}

	public void configure(IServiceConfig serviceConfig) throws ConfigException
	{
		try
		{
			// Set the main install services directory
			// This is the place that the product installer should put
			// service JAR files that should be started up with the services.
			
			String externalServiceDirPath = serviceConfig.getConfigProperties().get(EXTERNAL_SERVICE_DIRECTORY_PROP_NAME);
			// An absolute path is used as given only if it is an existing directory. Otherwise it
			// is joined to the install directory, for example <install>/ext, or
			// <install>/external-services when the property is unset.
			if (externalServiceDirPath != null) {
				// try to set the install directory using the absolute path
				// If that doesn't work, then apply it via the relative path to the install directory
				// The user may have specified an absolute path
				installServicesDir = new File(externalServiceDirPath);
				if(!installServicesDir.exists() || !installServicesDir.isDirectory()) 
				{
					installServicesDir = null;
				}
			}
			// No specified directory from service.properties.
			// Set it from the default and the install path
			if(installServicesDir == null){
				// If no value was set (or it was incorrect)
				// then try to set it to the install directory
			    String fullServiceDirPath = installManager.getInstallDir() + File.separator + 
			    	((externalServiceDirPath != null) ? externalServiceDirPath : EXTERNAL_SERVICE_DIRECTORY_DEFAULT);
			    installServicesDir = new File(fullServiceDirPath);
			}

			//Configure the serviceCommandsFileName
			this.serviceCommandsFileName = serviceConfig.getConfigProperties().get(SERVICE_COMMANDS_FILE_PROP_NAME);
			if (this.serviceCommandsFileName == null)
			{
				this.serviceCommandsFileName = SERVICE_COMMANDS_FILE_DEFAULT;
			}

			this.serviceCommandsResultsFileName = serviceConfig.getConfigProperties().get(SERVICE_COMMANDS_RESULTS_FILE_PROP_NAME);
			if (this.serviceCommandsResultsFileName == null)
			{
				this.serviceCommandsResultsFileName = SERVICE_COMMANDS_RESULTS_FILE_DEFAULT;
			}
			
			// Services are also looked up in the agent runtime directory:
			//  	<runtimeServicesDir> / [nodeName] / <ServiceName> / <ServiceJarFile> and properties file.

			AgentProperties agentProps = AgentProperties.getInstance();
			String runtimeServicesDirName = agentProps.getAgentRuntimeDir();
			if (runtimeServicesDirName != null){
				runtimeServicesDir = new File(runtimeServicesDirName,
						(externalServiceDirPath != null ? externalServiceDirPath : EXTERNAL_SERVICE_DIRECTORY_DEFAULT));
				// When both roots resolve to the same path, the install root is dropped so the
				// directory is not scanned twice.
				if (runtimeServicesDir.getAbsolutePath().equals(installServicesDir.getAbsolutePath())) {
					installServicesDir = null;
				}
			}
			nodeName = agentProps.getInstallManager().isNodeNameSet() ? agentProps.getInstallManager().getNodeDirName() : null;
			// Resetting this flag makes logServices report the newly configured directories on the
			// next poll.
			usingMessageWritten = false;
		}
		catch (Throwable t)
		{
			logger.error("Exception: " + t.toString() + " caught trying to configure DynamicServiceManager", t);
			// A configuration failure cancels the poll schedule, so no directories are scanned
			// afterwards.
			if (future != null)
			{
				cancelFuture();
			}
		}

	}
	
	public void start() throws ServiceStartException
	{
		// Deliberately empty, currently
	}

	public void allServicesStarted()
	{
		// Deliberately empty, currently
	}

	public void stop() throws ServiceStopException
	{
		// Deliberately empty, currently
	}

	public void hotDisable()
	{
		synchronized (deactivatedServices)
		{
			for (IDynamicService service : activatedDynamicServiceMap.values())
			{
				// Deactivated services are skipped so that a global enable or disable does not
				// override a per-service deactivation.
				if (!deactivatedServices.contains(service.getName()))
				{
					service.hotDisable();
				}
			}
		}
	}

	public void hotEnable()
	{
			synchronized (deactivatedServices)
			{
				for (IDynamicService service : activatedDynamicServiceMap.values())
					{
						if (!deactivatedServices.contains(service.getName()))
						{
							service.hotEnable();
						}
					}
			}
	}

	/**
	 * Pending registrations are retried first, so earlier requests get the first chance. A failed
	 * registration returns the requested name rather than null, so callers cannot tell a deferred
	 * registration from a completed one.
	 */
	public synchronized ObjectName registerMBean(IDynamicMBeanBase mbean, ObjectName on, IDynamicService associatedService)
	{
		registerPendingMBeans();
		ObjectName regObjectName = _registerMBean(mbean, on, associatedService);
		if(regObjectName == null)
		{
			pendingMBeanRegistrations.add(new PendingMBeanRegistration(mbean, on, associatedService));
			return on;
		}
		else
		{
			return regObjectName;
		}
	}

	private synchronized void registerPendingMBeans()
	{
		Iterator<PendingMBeanRegistration> iterator = pendingMBeanRegistrations.iterator();
		PendingMBeanRegistration reg;
		while (iterator.hasNext())
		{
			reg = iterator.next();
			if (_registerMBean(reg.mbean, reg.on,reg.associatedService) != null)
			{
				iterator.remove();
			}

		}
	}

	private ObjectName _registerMBean(IDynamicMBeanBase mbean, ObjectName on, IDynamicService associatedService)
	{
		return mbeanManager.registerMBean(mbean, on, associatedService);
	}

	public void deregisterMBean(ObjectName on)
	{
		mbeanManager.deregisterMBean(on);
	}

	public String[] getMBeanServerDomainNames()
	{
		return mbeanManager.getMBeanServerDomainNames();
	}

	public ObjectName getObjectName()
	{
		return on;
	}

	public String getNodeProperty(String key)
	{
		return configManager.getNodeProperty(key);
	}

	public boolean isEnabled()
	{
		return isMBeanEnabled;
	}

	public void setEnabled(boolean enabled)
	{
		isMBeanEnabled = enabled;
	}

	@Override
	public String getDynamicServiceMBeanObjectNames()
	{
		return mbeanManager.getDynamicServiceMBeanObjectNames();
	}

	@Override
	public String getRegisteredDynamicServices()
	{
		// This lists every service name with stored properties, joined by commas, for example
		// "a,b".
		StringBuilder returnString = new StringBuilder();
		for (String nextService : servicePropertiesMap.keySet())
		{
			if (returnString.length() > 0) {
				returnString.append(",");
			}
			returnString.append(nextService);
		}
		return returnString.toString();
	}

	@Override
	public void deactivateService(String serviceName)
	{
		synchronized(deactivatedServices)
		{
			deactivatedServices.add(serviceName);
		}
		// The name is recorded even if no such service is running yet, so a matching directory
		// found later is skipped instead of started.
		IDynamicService service = activatedDynamicServiceMap.get(serviceName);
		if (service != null)
		{
			service.hotDisable();
		}
	}

	@Override
	public void activateService(String serviceName)
	{
		boolean reEnable = false;
		synchronized(deactivatedServices)
		{
			// remove returns true only if the name was deactivated, so hotEnable is called only
			// for services that were previously deactivated.
			reEnable = deactivatedServices.remove(serviceName);
		}
		if (reEnable)
		{
			IDynamicService service = activatedDynamicServiceMap.get(serviceName);
			if (service != null)
			{
				service.hotEnable();
			}
		}
	}

	public void setObjectName(ObjectName on)
	{
		this.on = on;
	}
	
	/**
	 * For example, createLogger("foo") returns the logger "com.fenvetra.dynamicservice.foo".
	 */
	public IADLogger createLogger(String name) {
		return ADLoggerFactory.getLogger(LOGGER_PREFIX + name);
	}
	
	@Override
	public String getExternalServiceDirectory() {
		String externalServiceDir = null;
		// prefer the install services directory, which may also have been set via the MBean
		if (installServicesDir != null)
		{
			externalServiceDir = installServicesDir.toString();
		}
		else
		{
			// Assumes runtimeServicesDir is set whenever installServicesDir is null.
			externalServiceDir = runtimeServicesDir.toString();
		}
		return externalServiceDir;
	}

	@Override
	public void setExternalServiceDirectory(String dirName) {
		// The path is not checked for existence here. A missing directory simply yields no
		// services on the next poll.
		installServicesDir = new File(dirName);
		this.usingMessageWritten = false;
	}

	private class PendingMBeanRegistration
	{
		private final IDynamicMBeanBase mbean;
		private final ObjectName on;
		private final IDynamicService associatedService;
		public PendingMBeanRegistration(IDynamicMBeanBase mbean, ObjectName on, IDynamicService associatedService)
		{
			this.mbean = mbean;
			this.on = on;
			this.associatedService = associatedService;
		}
	}

	/**
	 * Returns true if the directory holds the data pipeline service and it is disabled
	 * in either the install manager or the data pipeline configuration.
	 * Stops the dynamic service if it is already started.
	 */
	boolean checkAndStopDataPipelineService(File serviceDir)
	{
		String serviceName = serviceDir.getName();
		// The match is exact and case-sensitive on the directory name.
		if (serviceName.equals("datapipeline")
				&& (!installManager.isDataPipelineEnabled() || !dataPipelineConfiguration.isDataPipelineEnabled()))
		{
			if (activatedDynamicServiceMap.containsKey(serviceName))
			{
				stopDynamicService(serviceName);
				// forget the service's home directory
				activatedDynamicServiceHomeDirectoryMap.remove(serviceName);
				//remove the service properties if any
				servicePropertiesMap.remove(serviceName);
				// Forgetting the visited time makes the service count as new when the pipeline is
				// re-enabled, so it is started again.
				lastVisitedTimeForDs.remove(serviceDir.getAbsolutePath());
			}
			return true;
		}
		return false;
	}
	

}
