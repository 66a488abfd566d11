/*
 * Holds every agent policy setting as a field with a default, plus the matchers and lookup tables
 * derived from them. loadPolicy and updateDynamicPolicyFileFromMgmtServer both hand YAML text to
 * readYaml, which parses it with SnakeYAML and binds the resulting map onto the instance's fields
 * with Jackson, then rebuilds the derived fields. Keys missing from the YAML leave fields at their
 * current values, so a fresh instance ends up with the defaults below. Callers read the shared
 * instance through getPolicy. loadPolicy builds a new instance and swaps it in only after parsing
 * succeeds, while a server update rebinds the instance it is called on and then makes that one
 * current. Whether blocking is allowed combines the policy flag with a system property.
 */
package com.cisco.argento.management;

import com.cisco.argento.core.ArgentoPicoContainer;
import com.cisco.argento.methodhandlers.ServletServiceMethodHandler;
import com.cisco.argento.transport.AuthUtilities;
import com.cisco.mtagent.tenant.MTAgentTenantAPI;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

import lombok.Getter;

/**
 * The policy in force, read from a YAML policy file (the shipped argento-policy.yaml unless the
 * argento.policy.file property names another) and replaced by updates from the management server.
 */
@Getter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class AgentPolicy
{
	/**
	 * When this property is unset, loadPolicy reads DEFAULT_POLICY_RESOURCE from the classpath
	 * instead.
	 */
	public static final String POLICY_FILE_PROPERTY = "argento.policy.file";
	public static final String DEFAULT_POLICY_RESOURCE = "argento-policy.yaml";
	/**
	 * One mapper is shared by every instance, both for binding YAML maps onto fields and for
	 * writing the JSON copy of the config.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Starts as an all-defaults instance, so getPolicy does not return null before any file is
	 * read. Volatile, so a policy published by one thread is seen by readers on others.
	 */
	private static volatile AgentPolicy policy = new AgentPolicy();
	/**
	 * Set only by updateDynamicPolicyFileFromMgmtServer, and holds how many ms that write and
	 * parse took, not a clock time.
	 */
	@Getter
	private static long lastPolicyUpdateTime;

	/**
	 * Read from the YAML and used here only in log messages.
	 */
	private long version;
	private boolean allowBlockingRuntime;
	/**
	 * These initial values are the defaults. readYaml updates an instance in place, so a key the
	 * YAML leaves out keeps the value set here; for example eventProvideStack stays true.
	 */
	private boolean enableSecurityManager = true;
	/**
	 * Offset in ms from JVM start; readYaml turns it into the absolute eventPermissionAfterTimeMs.
	 */
	private long eventPermissionAfterMs;
	private boolean eventWaitFirstTransaction;
	private boolean eventOnlyInTransaction;
	private boolean eventProvideStack = true;
	private boolean eventBlockEraseStack;
	private boolean eventStdout;
	private String permissionsEventLogFile;
	private boolean eventTrackLearnedEvents = true;
	private boolean eventTrackLearnedEventsLeanMode;
	private long maxEventTrackLearnedEvents = 1000;
	private String learnedEventExcludeFile;
	private long securityEventFrequencyMs = 60000;
	private long unsafeCookieFrequencyMs = 60000;
	private long unauthorizedUserFrequencyMs = 60000;
	private long nonEncryptedHttpFrequencyMs = 60000;
	private long unsafeQueryFrequencyMs = 60000;
	private long unsafeSerializationFrequencyMs = 60000;
	private long invokedMethodFrequencyMs = 60000;
	private boolean blockNonEncryptedHttp;
	private int eventMaxContentSize = 2048;
	private long eventBatchMaxSize = 50;
	private long eventBatchFlushMs = 10000;
	private long eventBatchAbortRetransmitMs = 300000;
	private long eventThreadRetransmissionMaxQueueSize = 500;
	private int eventThreadPoolSize = 2;
	private String sendRegistrationMgmtServiceURL;
	private String sendEventsMgmtServiceURL;
	private long managementServerHeartbeatSec = 60;
	private long managementServerHeartbeatStartSec = 10;
	private boolean managementServerIsAuthService;
	private String managementServerAuthURL;
	/**
	 * Key and secret are sent in the token request body by AuthUtilities when it has no refresh
	 * token.
	 */
	private String managementServerAuthKey;
	private String managementServerAuthSecret;
	private String requestControlHeader = "X-Argento-Control";
	private boolean requestControlHeaderActive;
	private boolean sendEventInHeader = true;
	private boolean sendEventAddHttpHeaders;
	private boolean sendEventAddHttpParams;
	private boolean excludeTransactionsServletFilter;
	/**
	 * Arrays and lists start empty rather than null, so a policy without these keys still iterates
	 * safely.
	 */
	private String[] altEventIdHeaders = new String[0];
	private String[] checkRoles = new String[0];
	private Map<String,String> securityHeaders = new HashMap<String,String>();
	private List<String> eventExcludeStackList = new ArrayList<String>();
	private List<String> eventExcludeUnsafeCookiesList = new ArrayList<String>();
	private List<String> excludeTransactionUrlsList = new ArrayList<String>();
	private List<String> excludeTransactionTypesList = new ArrayList<String>();
	private List<String> blockClientAddressesList = new ArrayList<String>();
	/**
	 * Each entry is a raw map with "permission", a comma-separated "actions" string and a
	 * "sections" list; readYaml compiles these into permissionFilterMap.
	 */
	private List<Map<String,Object>> permissionFilters = new ArrayList<Map<String,Object>>();

	// Built from the lists above once the policy is read
	@JsonIgnore private long eventPermissionAfterTimeMs;
	@JsonIgnore private MTAgentTenantAPI.TenantPolicyMatchObjectWrapper[] eventExcludeStackFilter;
	@JsonIgnore private MTAgentTenantAPI.TenantPolicyMatchObjectWrapper[] eventExcludeUnsafeCookies;
	@JsonIgnore private MTAgentTenantAPI.TenantPolicyMatchObjectWrapper[] excludeTransactionUrls;
	@JsonIgnore private MTAgentTenantAPI.TenantPolicyMatchObjectWrapper[] excludeTransactionTypes;
	@JsonIgnore private MTAgentTenantAPI.TenantPolicyMatchObjectWrapper[] blockClientAddresses;
	/**
	 * Keyed by the permission value with the trimmed action appended and no separator, one entry
	 * per action.
	 */
	@JsonIgnore private Map<String, PermissionFilter> permissionFilterMap = new HashMap<String, PermissionFilter>();
	/**
	 * Opened in append mode by readYaml, and null when no log file is configured.
	 */
	@JsonIgnore private OutputStream permissionsEventLogStream;
	/**
	 * The YAML text exactly as it was read; the diagnostics "policy" command returns it.
	 */
	@JsonIgnore private String decryptedConfigStringYaml;
	/**
	 * The same settings written back out as JSON from the parsed map.
	 */
	@JsonIgnore private String decryptedConfigStringJson;

	/**
	 * The policy in force, which is the default instance until a load or update publishes another.
	 */
	public static AgentPolicy getPolicy()
	{
		return policy;
	}

	/**
	 * A fresh all-defaults instance, not in force until it is published.
	 */
	public static AgentPolicy getNewPolicy()
	{
		return new AgentPolicy();
	}

	/**
	 * Only the value "true", in any case, counts; an unset property reads as "false".
	 */
	public static boolean isDoNotAllowBlockingOnThisPolicy()
	{
		return MTAgentTenantAPI.getProperty("argento.do.not.allow.blocking", "false").equalsIgnoreCase("true");
	}

	/**
	 * Both conditions must hold: with allowBlockingRuntime true but the property set to "TRUE",
	 * the result is false.
	 */
	public static boolean isArgentoAllowBlockingRuntime()
	{
		return policy.allowBlockingRuntime && !isDoNotAllowBlockingOnThisPolicy();
	}

	/**
	 * Decided by the system property alone; the policy has no say.
	 */
	public static boolean isArgentoVulnerabilityAssessmentOnly()
	{
		return MTAgentTenantAPI.getProperty("argento.vulnerability.assessment.only", "false").equalsIgnoreCase("true");
	}

	// Reads the policy file named by the property, or the shipped one, and puts it in force
	public static AgentPolicy loadPolicy(MTAgentTenantAPI mtAgentTenantAPI)
	{
		// Null when the property is unset, which selects the classpath resource below.
		String policyFile = MTAgentTenantAPI.getProperty(POLICY_FILE_PROPERTY, null);
		try
		{
			String yaml;
			if (policyFile != null)
				yaml = new String(Files.readAllBytes(new File(policyFile).toPath()), StandardCharsets.UTF_8);
			else
			{
				// If the resource is absent the stream is null, and reading it fails into the
				// catch below.
				try (InputStream in = AgentPolicy.class.getClassLoader().getResourceAsStream(DEFAULT_POLICY_RESOURCE))
				{
					yaml = new String(AuthUtilities.readAll(in), StandardCharsets.UTF_8);
				}
			}
			// A fresh instance keeps the defaults for omitted keys and leaves the policy in force
			// untouched if parsing throws.
			AgentPolicy newPolicy = new AgentPolicy();
			newPolicy.readYaml(yaml);
			// Published only after readYaml has returned, so readers never see a half-built policy
			// from this path.
			policy = newPolicy;
			mtAgentTenantAPI.log("Agent policy version " + newPolicy.version + " read from " + (policyFile != null ? policyFile : DEFAULT_POLICY_RESOURCE));
		}
		catch (Exception e)
		{
			// Any failure keeps the previous policy, which is the default instance on first load.
			mtAgentTenantAPI.logError("Unable to read the policy file " + policyFile + ": " + mtAgentTenantAPI.getStackTrace(e));
		}
		// Returns whichever policy is in force, new or previous.
		return policy;
	}

	// Writes the server's policy content to the file and puts it in force
	public void updateDynamicPolicyFileFromMgmtServer(String replicatorName, boolean isHeartbeat, String policyContent, String policyFilePath) throws Exception
	{
		long start = System.currentTimeMillis();
		MTAgentTenantAPI mtAgentTenantAPI = ArgentoPicoContainer.getInstance(MTAgentTenantAPI.class);
		// A bare file name has no parent and is written relative to the working directory.
		File file = new File(policyFilePath);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		// The file is overwritten, not appended to, and is written before parsing, so it holds the
		// new content even if readYaml throws next.
		try (OutputStream out = new FileOutputStream(file))
		{
			out.write(policyContent.getBytes(StandardCharsets.UTF_8));
		}
		// Fields of this instance are rebound in place. Keys absent from policyContent keep the
		// values this instance already had.
		readYaml(policyContent);
		policy = this;
		lastPolicyUpdateTime = System.currentTimeMillis() - start;
		mtAgentTenantAPI.log("Policy version " + version + " from the Management server is now in force (" + policyFilePath + ")"
				+ (replicatorName != null ? " for replicator " + replicatorName : ""));
	}

	/**
	 * Turns YAML text into field values and then rebuilds every derived field. Derivation has to
	 * follow binding because it reads the bound lists and offsets.
	 */
	@SuppressWarnings("unchecked")
	void readYaml(String yaml) throws Exception
	{
		// A YAML document that is not a mapping (a scalar, a list, or empty, which loads as null)
		// is replaced by an empty map, which changes no fields.
		Object content = new Yaml().load(yaml);
		Map<String,Object> map = content instanceof Map ? (Map<String,Object>) content : new HashMap<String,Object>();
		// The map becomes a Jackson tree and is bound straight onto fields. Unknown keys are
		// ignored per the class annotation, and @JsonIgnore fields cannot be set from YAML.
		MAPPER.readerForUpdating(this).readValue((JsonNode) MAPPER.valueToTree(map));
		decryptedConfigStringYaml = yaml;
		decryptedConfigStringJson = MAPPER.writeValueAsString(map);
		// With JVM start at 1,000,000 ms since the epoch and eventPermissionAfterMs at 30000, this
		// gives 1,030,000.
		eventPermissionAfterTimeMs = ManagementFactory.getRuntimeMXBean().getStartTime() + eventPermissionAfterMs;
		// A list set to null in the YAML gives a null array rather than an empty one.
		eventExcludeStackFilter = wrappers(eventExcludeStackList);
		eventExcludeUnsafeCookies = wrappers(eventExcludeUnsafeCookiesList);
		excludeTransactionUrls = wrappers(excludeTransactionUrlsList);
		excludeTransactionTypes = wrappers(excludeTransactionTypesList);
		blockClientAddresses = wrappers(blockClientAddressesList);
		// Rebuilt from scratch, so a filter dropped from the YAML also leaves the map.
		permissionFilterMap = new HashMap<String, PermissionFilter>();
		for (Map<String,Object> filter : permissionFilters)
		{
			List<PermissionFilteringSection> sections = new ArrayList<PermissionFilteringSection>();
			// A filter without a "sections" list makes this cast loop throw, which fails the whole
			// read.
			for (Map<String,Object> section : (List<Map<String,Object>>) filter.get("sections"))
				sections.add(new PermissionFilteringSection(section));
			PermissionFilter permissionFilter = new PermissionFilter(sections.toArray(new PermissionFilteringSection[0]));
			// Permission "java.io.FilePermission" with actions "read, write" yields keys
			// "java.io.FilePermissionread" and "java.io.FilePermissionwrite", both mapped to the
			// same PermissionFilter.
			for (String action : String.valueOf(filter.get("actions")).split(","))
				permissionFilterMap.put(filter.get("permission") + action.trim(), permissionFilter);
		}
		permissionsEventLogStream = permissionsEventLogFile != null ? new FileOutputStream(permissionsEventLogFile, true) : null;
	}

	/**
	 * Null in gives null out; otherwise one wrapper per pattern, in list order.
	 */
	static MTAgentTenantAPI.TenantPolicyMatchObjectWrapper[] wrappers(List<String> patterns)
	{
		if (patterns == null)
			return null;
		MTAgentTenantAPI.TenantPolicyMatchObjectWrapper[] wrappers = new MTAgentTenantAPI.TenantPolicyMatchObjectWrapper[patterns.size()];
		for (int i = 0; i < wrappers.length; i++)
			wrappers[i] = new MTAgentTenantAPI.TenantPolicyMatchObjectWrapper(patterns.get(i));
		return wrappers;
	}

	// The servlet handler holds the application path conversion shown in the stats
	public ServletServiceMethodHandler getServletMethodHandler()
	{
		// Looked up from the container on each call rather than held.
		return ArgentoPicoContainer.getInstance(ServletServiceMethodHandler.class);
	}

	// All filtering sections of one permission class and action, checked top down
	public static class PermissionFilter
	{
		/**
		 * Sections keep the order they had in the YAML list.
		 */
		public final PermissionFilteringSection[] permissionFilteringSections;

		PermissionFilter(PermissionFilteringSection[] permissionFilteringSections)
		{
			this.permissionFilteringSections = permissionFilteringSections;
		}
	}

	@Getter
	public static class PermissionFilteringSection
	{
		private final boolean block;
		private final String message;
		private final MatchLists targetListMatches;
		private final MatchLists stackListMatches;
		private final MatchLists headerListMatches;
		private final MatchLists parameterListMatches;
		private final MatchLists threadListMatches;
		private final boolean additionalMatchInfo;

		@SuppressWarnings("unchecked")
		PermissionFilteringSection(Map<String,Object> section)
		{
			// Only a boolean true blocks; a missing key or a quoted string such as "true" leaves
			// block false.
			block = Boolean.TRUE.equals(section.get("block"));
			message = (String) section.get("message");
			// Each list is null when the section omits its key.
			targetListMatches = MatchLists.of((Map<String,List<String>>) section.get("targets"));
			stackListMatches = MatchLists.of((Map<String,List<String>>) section.get("stack"));
			headerListMatches = MatchLists.of((Map<String,List<String>>) section.get("headers"));
			parameterListMatches = MatchLists.of((Map<String,List<String>>) section.get("parameters"));
			threadListMatches = MatchLists.of((Map<String,List<String>>) section.get("threads"));
			// True when any of the stack, header, parameter or thread lists is present; targets
			// alone do not set it.
			additionalMatchInfo = stackListMatches != null || headerListMatches != null || parameterListMatches != null || threadListMatches != null;
		}
	}

	// Include and exclude patterns of one section list (targets, stack, headers, parameters, threads)
	@Getter
	public static class MatchLists
	{
		private final MTAgentTenantAPI.TenantPolicyMatchObjectWrapper[] includeListMatchObjectWrappers;
		private final MTAgentTenantAPI.TenantPolicyMatchObjectWrapper[] excludeListMatchObjectWrappers;

		private MatchLists(List<String> include, List<String> exclude)
		{
			// An absent include or exclude list becomes an empty array here, unlike a direct
			// wrappers(null), which returns null.
			includeListMatchObjectWrappers = wrappers(include != null ? include : new ArrayList<String>());
			excludeListMatchObjectWrappers = wrappers(exclude != null ? exclude : new ArrayList<String>());
		}

		static MatchLists of(Map<String,List<String>> lists)
		{
			// A missing map gives null, which is what additionalMatchInfo tests for.
			return lists == null ? null : new MatchLists(lists.get("include"), lists.get("exclude"));
		}
	}
}
