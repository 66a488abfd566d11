/*
 * Collects log lines from across the agent into one process-wide instance, buffering them in a
 * queue until initLogging opens a file and then writing each line, masked and formatted, to that
 * file. The public log methods all funnel into the five-argument _log, which queues a message
 * before initialization, diverts it to the throttle queue once the per-second budget is spent, and
 * otherwise masks sensitive values, adds a header, writes under the instance lock and rotates
 * files by size. setLoggingConfig enables rotation and throttling. When throttling is on, a daemon
 * thread drains up to maxLogMsgsPerSecond queued messages each second. Errors can also be
 * forwarded by reflection to another agent's logger.
 */
package com.cisco.mtagent.boot.logging;

import com.cisco.mtagent.boot.Controller;
import com.cisco.mtagent.boot.reflection.ReflectionChainUtils;
import com.cisco.mtagent.boot.reflection.ReflectionUtils;
import com.cisco.mtagent.boot.utils.BootUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Very simple logger for the Multi Tenant Agent during Agent startup
 *
 */
public class Logger {

    /**
     * Central Mask of all Sensitive Data, other than a given property name.
     * Anything matched by the regex pattern in this list is replaced by the
     * mask.
     */
    private final String DEFAULT_MASK_SENSITIVE_DATA_LIST[] = new String[] {

            // <--Sensitive Data Pattern for IP Address-->
            "[^r0-9](\\d+\\.\\d+\\.\\d+\\.\\d+)",

            // <--Sensitive Data Pattern for e-mail address-->
            "(\\w+@\\w+\\.\\w+)",

            // <--Sensitive Data Pattern for SSN-->
            "(\\d{3}-\\d{2}-\\d{4})",

            // <--Sensitive Data Pattern for password-->
            maskProperty("pass"),

            // <--Sensitive Data Pattern for access-key-->
            maskProperty("accountAccessKey"),

            // <--Sensitive Data Pattern for access-key-->
            maskProperty("access.key"),

            // <--Sensitive Data Pattern for access-key-->
            maskProperty("access_key"),

            // <--Sensitive Data Pattern for XML account access key-->
            maskXML("account-access-key"),

            // <--Sensitive Data Pattern for XML password-->
            maskXML("pass")
    };

    
    /**
     * Replacement mask data for any sensitive data. Ensure sensitive data
     * length is guarded
     */
    private final String REPLACEMENT_MASK = "***********************************************************************************************************************************************";

    /**
     * Upper bound on a mask's length: a captured value longer than REPLACEMENT_MASK is replaced by
     * the whole mask, so the result is shorter than the value.
     */
    private final int MAX_REPLACEMENT_MASK_LEN = REPLACEMENT_MASK.length();

    /**
     * Prepended, after the severity tag, to every message body written by _logError; the warning
     * prefix below is used the same way by _logWarning.
     */
    public static final String LOG_ERROR_PREFIX = "ErrorOccurred==>";
    private static final String LOG_DEBUG_PREFIX = "DEBUG: ";
    public static final String LOG_WARNING_PREFIX = "WarningOccurred==>";

    

    /**
     * Static, so a name set through setLoggerApplicationName appears in the header of every later
     * formatted line.
     */
    private static String applicationName = "MultiTenantAgent";

    

    /**
     * Stream for the file being written now; createNewLog replaces it on each rotation.
     */
    private FileOutputStream logStream;
    /**
     * Receives a copy of every line written to logStream; it is neither rotated nor closed here.
     */
    private FileOutputStream additionalLogStream;

    /**
     * Takes precedence in getLogsDir; kept so the flush methods can retry initLogging with the
     * same directory.
     */
    private String overrideDefaultLogsDir;

    /**
     * Regex sources in the order added; multilinePattern is their alternation, rebuilt on every
     * add.
     */
    private List<String> maskSensitiveDataList = new ArrayList<String>();
    private Pattern multilinePattern;

    /**
     * Plain counters; only logMessages is incremented under the instance lock.
     */
    private long logMessages = 0;
    private long logErrors = 0;
    private long logWarnings = 0;

    /**
     * Both are incremented only inside the synchronized throttleCheck.
     */
    private volatile long logMessagesDiscarded = 0;
    private volatile long logMessagesThrottled = 0;

    private volatile long throttleQueueCheckCycles = 0;

    private String initialLogName;

    /**
     * The File for currentLogName, whose length drives the rotation check.
     */
    private String currentLogName;
    private File currentLogNameF;

    /**
     * All of these stay zero until setLoggingConfig runs; maxLogMsgsPerSecond of zero turns
     * throttling off.
     */
    private int initialLogMaxSize = 0;
    private int logMaxSize = 0;
    private int maxLogs = 0;
    private int maxLoggingQueueSize = 0;
    private int maxLogMsgsPerSecond = 0;

    /**
     * When true, each write takes an exclusive file lock on the log channel.
     */
    private boolean useLocking = false;
    /**
     * Until this is true, _log only appends to logMsgsBufferQueue.
     */
    private boolean initted = false;

    /**
     * Number of rotations so far; zero means the initial log is still being written, so
     * initialLogMaxSize applies.
     */
    private long currentLogCount = 0;

    /**
     * Pairs a rotated file with its open stream so the oldest can be closed and deleted together.
     */
    class LogInfo {
        final File logFile;
        final FileOutputStream logStream;

        LogInfo(File logFile, FileOutputStream logStream) {
            this.logFile = logFile;
            this.logStream = logStream;
        }
    }

    /**
     * Records the time and thread name when the message was logged, so a buffered or throttled
     * message written later keeps its original timestamp and thread in its header.
     */
    class BufferedLogMsg {
        final boolean stdout;
        final String msg;
        final boolean isUT;
        final long timeStamp;
        final String threadName;
        final String severityTag;

        BufferedLogMsg(boolean stdout, String severityTag, String msg, boolean isUT) {
            this.stdout = stdout;
            this.msg = msg;
            this.isUT = isUT;
            this.timeStamp = System.currentTimeMillis();
            this.threadName = Thread.currentThread().getName();
            this.severityTag = severityTag;
        }
    }

    /**
     * Rotated logs, oldest first, trimmed to maxLogs by createNewLog.
     */
    private LinkedList<LogInfo> activeLogList;

    /**
     * The instance is created when the class is initialized. Its instance initializers, including
     * the property read below, run once at that point.
     */
    private static final Logger logger = new Logger();

    /**
     * Set in initLogging; getInitialLogName and getLogsDir guard against it still being null, but
     * most other methods dereference it directly.
     */
    private Controller controller;

    public static Logger getLogger() {

        return logger;
    }

    /**
     * Also bumps the error count and may forward the message to the external logger; see
     * _logError.
     */
    public void logError(boolean stdout, String msg) {

        _logError(stdout, msg);
    }

    public void logWarning(boolean stdout, String msg) {

        _logWarning(stdout, msg);
    }

    public void logDebug(boolean stdout, String msg) {

        _logDebug(stdout, msg);
    }

    public void logDebug(String msg) {

        _logDebug(false, msg);
    }

    public void log(boolean stdout, String msg) {

        _log(stdout, INFO_TAG, msg);
    }

    public void log(String msg) {

        _log(false, INFO_TAG, msg);
    }

    /**
     * A unit-test message is written exactly as given, with no header and no appended newline.
     */
    public void logUT(String msg) {

        _log(false, INFO_TAG, msg, true);
    }

    /**
     * Use default log name
     */
    public void initLogging(String overrideDefaultLogsDir) throws Exception {

        // A null log name makes initLogging derive the file name through getInitialLogName.
        initLogging(null, overrideDefaultLogsDir);
    }

    public boolean isInitted() {

        return initted;
    }

    public void setLoggerApplicationName(String newApplicationName) {

        applicationName = newApplicationName;
    }

    public void initLogging(String logName, String overrideDefaultLogsDir) throws Exception {
        this.overrideDefaultLogsDir = overrideDefaultLogsDir;
        // The default patterns are installed only here, so messages buffered before init are
        // masked when they are flushed, not when they are queued.
        for (String pattern : DEFAULT_MASK_SENSITIVE_DATA_LIST) {
            addMaskSensitiveDataPattern(pattern);
        }

        // if null, then true initial logging, otherwise either Controller
        // already exists or running Replicator:
        controller = Controller.getController();
        if (logName == null) {
            // Yields a previously set initialLogName if there is one; otherwise a path such as
            // logsDir/mt-agent-initial-<timestamp>_<pid>.log.
            currentLogName = initialLogName = getInitialLogName();
        } else {
            if (controller.isReplicator()) {
                currentLogName = logName;
                initialLogName = logName;
            } else {
                currentLogName = logName;
                initialLogName = logName;
            }
        }
        currentLogNameF = new File(currentLogName);
        // In replicator mode no directories are created, so the parent must already exist or the
        // FileOutputStream constructor throws.
        if (!controller.isReplicator()) {
            new File(initialLogName).getParentFile().mkdirs();
        }
        logStream = new FileOutputStream(initialLogName);

        activeLogList = new LinkedList<LogInfo>();

        // Set before the flush so the flushed messages are written by _log instead of being queued
        // again.
        initted = true;

        flushPreInitLoggingBufferListOnInit(false);

    }

    /**
     * Initializes logging if needed; on failure, flushes buffered messages to stdout.
     */
    public void flushLoggingForPremainError() {

        // If initialization throws, the buffered messages are printed to stdout so they are not
        // lost.
        try {
            if (!initted) {
                initLogging(overrideDefaultLogsDir);
            }
        } catch (Exception e) {
            flushPreInitLoggingBufferListOnInit(true);
        }
    }

    /**
     * Flush out the buffered logging messages on an unexpected shutdown.
     */
    public void flushLoggingIfPremainShutdown() {

        // Same recovery as flushLoggingForPremainError: open the log if possible, otherwise dump
        // the buffer to stdout.
        try {
            if (!initted) {
                initLogging(overrideDefaultLogsDir);
            }
        } catch (Exception e) {
            flushPreInitLoggingBufferListOnInit(true);
        }
    }

    /**
     * The queue is shared with throttling, so this drains any queued message. On the stdout path
     * messages are printed raw, with no masking or header; otherwise the buffered object is passed
     * on so its original time and thread are used.
     */
    private void flushPreInitLoggingBufferListOnInit(boolean toStdout) {
        // flush out all the previous pre-init logging:

        BufferedLogMsg preInitMsg;
        while (logMsgsBufferQueue.size() > 0) {
            preInitMsg = logMsgsBufferQueue.remove();
            if (toStdout) {
                System.out.println("Multi-Tenant Agent==> " + preInitMsg.msg);
            } else {
                _log(preInitMsg.stdout, preInitMsg.severityTag, preInitMsg.msg, preInitMsg.isUT, preInitMsg);
            }
        }

        if (!controller.isUnitTesting()) {
            log("Done flushing Bootstrap logging messages...");
        }
    }

    /**
     * Case-insensitive; group 1 is the value after '=' up to the next comma or whitespace.
     * Example: for "pass", "db.password=secret,x" captures "secret", which is then masked.
     */
    public String maskProperty(String name) {
        return "(?i)[^,\\s]*" + name + ".*?[=]([^,\\s]*)";
    }

    /**
     * Group 1 is the element text before the next "</"; since '.' does not match a newline, this
     * matches within one line. Example: "<pass>abc</pass>" captures "abc".
     */
    public String maskXML(String name) {
        return "(?i)<.*" + name + ".*>(.*)</";
    }

    public List<String> getMaskSensitiveDataList() {

        return maskSensitiveDataList;
    }

    /**
     * Add to list with no replacements, simplifying ever calling code to have to handle StringBuffers.
     * Examples: <br>
     * Mask IP address: <code>[^r0-9](\d+\.\d+\.\d+\.\d+)</code><br>
     * Mask SSN: <code>\d{3}-\d{2}-\d{4}</code>
     * 
     * @param maskPattern regex whose capture groups are masked
     */
    public void addMaskSensitiveDataPattern(String maskPattern) {

        // Joining every source with '|' gives each pattern's capture groups their own numbers in
        // one combined regex, which is why maskMessageSensitiveData walks every group of each
        // match.
        maskSensitiveDataList.add(maskPattern);

        StringBuilder sbuf = new StringBuilder();
        for (String pattern : maskSensitiveDataList) {
            if (sbuf.length() > 0) {
                sbuf.append("|");
            }
            sbuf.append(pattern);
        }

        multilinePattern = Pattern.compile(sbuf.toString(), Pattern.MULTILINE);
    }

    /**
     * Substring the REPLACEMENT_MASK appropriately
     * 
     * @param toMask The toMask data to replace
     * @return replacement mask
     */
    public String getMaskReplacement(String toMask) {
        // Example: a 6-character value gets "******"; a value longer than REPLACEMENT_MASK gets
        // the whole mask.
        int minMaskLen = Math.min(toMask.length(), MAX_REPLACEMENT_MASK_LEN);
        return REPLACEMENT_MASK.substring(0, minMaskLen);
    }

    public String maskMessageSensitiveData(String message) {

        // Null only until the first pattern is added, which happens in initLogging.
        if (multilinePattern == null) {
            return message;
        }

        StringBuilder sb = new StringBuilder(message);
        // The matcher reads the unchanged message; a value longer than REPLACEMENT_MASK gets a
        // shorter mask, so shift keeps the positions in sb aligned with those in the message.
        Matcher matcher = multilinePattern.matcher(message);
        // Example: if a value is 10 characters longer than the full mask, shift becomes 10, and
        // every later group's start and end are moved 10 positions left in sb.
        int shift = 0;
        while (matcher.find()) {

            for (int i = 1; i <= matcher.groupCount(); i++) {
                // Groups belonging to the alternatives that did not match are null and are
                // skipped.
                if (matcher.group(i) != null) {
                    String mask = getMaskReplacement(matcher.group(i));
                    sb.replace(matcher.start(i) - shift, matcher.end(i) - shift, mask);
                    shift += matcher.group(i).length() - mask.length();
                }
            }
        }

        return sb.toString();
    }

    public String getCurrentLogName() {

        return currentLogName;
    }

    public String getInitialLogName() {
        if (initialLogName != null) {
            return initialLogName;
        }

        // The runtime name's text before '@' is used as the process id in the file name.
        String[] args = ManagementFactory.getRuntimeMXBean().getName().split("@");

        if (controller == null) {
            // Before a controller exists, a bare relative file name is returned.
            return "mt=agent-error.log";
        }

        return getLogsDir() + File.separator + "mt-agent-initial-" + (controller.isUnitTesting() ? "unit-testing-" : "")
                + controller.getFileTimeStamp() + "_" + args[0] + ".log";
    }

    private void createNewLog() throws Exception {

        // Example: the first rotation names the file mt-agent-count-1-dated-<timestamp>.log.
        currentLogCount++;
        currentLogName = getLogsDir() + File.separator + "mt-agent-count-" + currentLogCount + "-dated-" + (controller.isUnitTesting() ? "unit-testing-" : "") + controller.getFileTimeStamp() + ".log";

        currentLogNameF = new File(currentLogName);

        // The initial log is not in activeLogList, so its stream is closed at the first rotation.
        if (currentLogCount == 1) {
            // Streams of later files are held in activeLogList and closed when evicted, so only
            // the first rotation needs this explicit close.
            logStream.close();
        }
        logStream = new FileOutputStream(currentLogName);

        // Only rotated files enter activeLogList. The initial log is never deleted here.
        activeLogList.add(new LogInfo(currentLogNameF, logStream));

        // Example with maxLogs 3: the fourth rotation closes and deletes the oldest rotated file,
        // leaving three.
        if (activeLogList.size() > maxLogs) {
            LogInfo logInfo = activeLogList.removeFirst();
            logInfo.logStream.close();
            logInfo.logFile.delete();
        }
    }

    private static final String MT_AGENT_ENABLE_LOGGING_ERRORS_TO_APM_PROPERTY = "multi.tenant.agent.enable.logging.errors.to.apm";
    /**
     * Read during instance initialization, which happens when the class initializes; any value
     * other than exactly "true" turns forwarding off.
     */
    private boolean isEnableLoggingErrorsToAPM = BootUtils.getProperty(MT_AGENT_ENABLE_LOGGING_ERRORS_TO_APM_PROPERTY, "true").equals("true");

    public boolean isEnableLoggingErrorsToAPM() {

        return isEnableLoggingErrorsToAPM;
    }

    public void setEnableLoggingErrorsToAPM(boolean isEnableLoggingErrorsToAPM) {

        this.isEnableLoggingErrorsToAPM = isEnableLoggingErrorsToAPM;
    }

    /**
     * Resolves the other agent's kernel through a reflective call chain, reads its field named
     * "logger", and calls the method named by severity (for example "error") with the message.
     */
    public void logToAPM(String message, String severity) {
        try {
            ReflectionUtils reflectionUtils = new ReflectionUtils();
            ReflectionChainUtils reflectionChainUtils = new ReflectionChainUtils(reflectionUtils, new BootUtils(), this);
            StringBuilder errorBuffer = new StringBuilder();
            Object agentKernel = reflectionChainUtils.executeScript(
                    "com.fenvetra.ee.agent.appagent.AgentEntryPoint.getJavaAgent().getKernel()", errorBuffer);
            Object logger = reflectionUtils.getFieldValue("logger", agentKernel.getClass());
            reflectionUtils.executeMethod(severity, logger, new Class<?>[]{String.class}, new Object[]{message});
        } catch (Exception e) {
            // Forwarding is disabled before logError runs, so that logError does not call logToAPM
            // again and recurse.
            isEnableLoggingErrorsToAPM = false;
            logError(false, "Could not get logger from APM Agent..." + getStackTrace(e));
        }
    }

    public void setAdditionalLogStream(FileOutputStream additionalLogStream) {

        this.additionalLogStream = additionalLogStream;
    }

    private String utLogsDir;

    public void setUTLogsDir(String utLogsDir) {

        this.utLogsDir = utLogsDir;
    }

    public String getLogsDir() {

        // Precedence: the explicit override, then the unit-test directory, then the fixed fallback
        // when there is no controller or instance directory, and otherwise <instanceDir>/logs.
        if (overrideDefaultLogsDir != null) {
            return overrideDefaultLogsDir;
        } else if (utLogsDir != null) {
            return utLogsDir;
        } else if (controller == null || controller.getInstanceDir() == null) {
            // all bets off, premain shutdown.
            return "multi-tenant-premain-shutdown";
        }

        return controller.getInstanceDir() + File.separator + "logs";
    }

    public String getStackTrace(Throwable t) {

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }

    public long getLogMessages() {

        return logMessages;
    }

    public long getLogMessagesDiscarded() {

        return logMessagesDiscarded;
    }

    public long getLogMessagesThrottled() {

        return logMessagesThrottled;
    }

    public long getLogErrors() {

        return logErrors;
    }

    public long getLogWarnings() {

        return logWarnings;
    }

    public void clearLogErrors() {

        logErrors = 0;
    }

    public void clearLogWarnings() {

        logWarnings = 0;
    }

    private void _log(boolean stdout, String severityTag, String msg) {

        _log(stdout, severityTag, msg, false);

    }

    /**
     * One concurrent queue serves both pre-init buffering and throttled messages, since any thread
     * may add to it.
     */
    private final Queue<BufferedLogMsg> logMsgsBufferQueue = new ConcurrentLinkedQueue<BufferedLogMsg>();
    /**
     * Messages seen in the current one-second interval; nextThrottleInterval resets it.
     */
    private final AtomicLong loggedMsgsThisInterval = new AtomicLong();
    private boolean throttlingEnabled = true;

    public void setLogThrottlingEnabledForUT(boolean enableDisable) {

        this.throttlingEnabled = enableDisable;

    }

    /**
     * Queue the throttling thread to start after the Agent has started.
     */
    public void launchLoggingThrottleAfterStartup() {

        // Loops until interrupted or until anything is thrown; the catch then logs a warning and
        // the thread ends.
        Thread t = new Thread("Cisco-Multi-Tenant-Agent-Launch-Logging-Throttling") {

            @Override
            public void run() {

                try {
                    logger.log("Launched Logging Throttling Thread...");

                    while (true) {
                        Thread.sleep(1000);
                        nextThrottleInterval();
                    }

                } catch (Throwable t) {
                    logger.logWarning(false, "Could not launch Logging Throttling Thread: " + t);
                }
            }
        };

        // Daemon, so it never keeps the JVM alive; it is handed to the controller rather than
        // started here.
        t.setDaemon(true);
        controller.waitOnAgentStartBeforeStartingThread(t, "Launch Logging Throttling Thread...");
    }

    public int getThrottleQueueSize() {

        return logMsgsBufferQueue.size();
    }

    public void resetLoggingForUT() {
        this.logMessagesDiscarded = 0;
        this.logMessagesThrottled = 0;
        this.logMessages = 0;
        this.throttleQueueCheckCycles = 0;
        loggedMsgsThisInterval.set(0);
    }

    private void nextThrottleInterval() {

        // The counter is reset first, so messages arriving in the new second start from a fresh
        // budget.
        loggedMsgsThisInterval.set(0);
        throttleQueueCheckCycles++;
        if (logMsgsBufferQueue.size() > 0) {
            // Example with a budget of 100 and 250 queued: 100 are passed back to _log now and 150
            // wait. Each flushed message goes through throttleCheck again and uses up part of the
            // new budget.
            int maxFlush = Math.min(logMsgsBufferQueue.size(), maxLogMsgsPerSecond);
            for (int i = 0; i < maxFlush; i++) {
                BufferedLogMsg queuedLogMsg = logMsgsBufferQueue.remove();
                _log(queuedLogMsg.stdout, queuedLogMsg.severityTag, queuedLogMsg.msg, queuedLogMsg.isUT, queuedLogMsg);
            }
        }
    }

    private synchronized boolean throttleCheck(boolean stdout, String severityTag, String msg, boolean isUT,
            BufferedLogMsg queuedLogMsg) {

        // Because of the short-circuit, the counter is not incremented while throttling is
        // disabled. Example with a budget of 100: the 101st message in one second returns true.
        boolean queueIt = throttlingEnabled && loggedMsgsThisInterval.incrementAndGet() > maxLogMsgsPerSecond;

        if (queueIt) {
            // Once the queue holds maxLoggingQueueSize messages, further over-budget messages are
            // dropped and counted as discarded; with a size of zero, every over-budget message is
            // dropped.
            if (logMsgsBufferQueue.size() >= maxLoggingQueueSize) {
                logMessagesDiscarded++;
            } else {
                // A message that was already queued is re-added as the same object, so it keeps
                // its original timestamp.
                logMsgsBufferQueue.add(queuedLogMsg != null ? queuedLogMsg : new BufferedLogMsg(stdout, severityTag, msg, isUT));
                logMessagesThrottled++;
            }
        }

        return queueIt;
    }

    private String pid;

    private String getPid() {

        if (pid != null) {
            return pid;
        }

        // Computed once and cached; the text before '@' in the runtime name.
        String name = ManagementFactory.getRuntimeMXBean().getName();
        int index = name.indexOf("@");
        pid = name.substring(0, index);
        return pid;
    }

    private String getId() {

        // A fresh random UUID per line, so every formatted line carries its own id.
        return UUID.randomUUID().toString();
    }

    private void _log(boolean stdout, String severityTag, String msg, boolean isUT) {
        _log(stdout, severityTag, msg, isUT, null);
    }

    private void _log(boolean stdout, String severityTag, String msg, boolean isUT,
            BufferedLogMsg queuedLogMsg) {

        // Before initialization, every message, including debug and unit-test ones, is only
        // queued, with no size limit.
        if (!initted) {
            logMsgsBufferQueue.add(new BufferedLogMsg(stdout, severityTag, msg, isUT));
            return;
        }

        // Throttling applies only when a rate is configured and the agent has started, so startup
        // logging is never held back.
        if (maxLogMsgsPerSecond > 0 && controller.isAgentStarted() && throttleCheck(stdout, severityTag, msg, isUT, queuedLogMsg)) {
            return;
        }

        synchronized (this) {
            // Counted only when the message is about to be written, so throttled and discarded
            // messages are not included.
            logMessages++;
        }

        try {
            // Masking is skipped when the controller allows detailed logging.
            if (!controller.isAllowDetailedLogging()) {
                msg = maskMessageSensitiveData(msg);
            }

            if (!isUT) {

                if (queuedLogMsg == null) {
                    msg = formatLogMessage(severityTag, new Date(), msg, Thread.currentThread().getName());
                } else {
                    // possibly queued logging from throttling:
                    msg = formatLogMessage(severityTag, new Date(queuedLogMsg.timeStamp), msg, queuedLogMsg.threadName);
                }
            }

            // The write and the rotation run under the logger's lock, so no thread writes to a stream
            // that a rotation replaces or closes, and only one thread rotates.
            synchronized (this) {
                if (logStream != null) {

                    FileLock lock = null;

                    try {
                        // A failure to get the lock is ignored and the write goes ahead unlocked.
                        if (useLocking) {
                            try {
                                lock = logStream.getChannel().lock();
                            } catch (Exception ignore) {
                            }
                        }

                        logStream.write(msg.getBytes());
                        logStream.flush();

                        if (additionalLogStream != null) {
                            additionalLogStream.write(msg.getBytes());
                            additionalLogStream.flush();
                        }
                    } finally {
                        if (lock != null) {
                            try {
                                lock.release();
                            } catch (Exception ignore) {
                            }
                        }
                    }
                }

                // Also echoes to stdout when the caller asked for it, when there is no log stream,
                // in unit testing, or when the controller sets log-to-stdout.
                if (stdout || logStream == null || controller.isUnitTesting() || controller.isLogToStdout()) {
                    System.out.println(msg);
                }

                // Checked after the write, so a file can pass its size limit by up to one message
                // before it is rotated.
                checkAndAdjustOnLogSize();
            }

        } catch (Exception e) {
            // Write failures are reported on stdout and the message is lost; nothing is rethrown
            // to the caller.
            System.out.println("Multi-Tenant Agent Could not write to log file: " + e);
            e.printStackTrace();
        }
    }

    private String formatLogMessage(String severityTag, Date currentDate, String msg, String threadName) {

        // Fields are separated by two spaces: tag, ISO-8601 time with offset, host, application
        // name, pid, UUID, then [Thread=name] and the message, ending in a newline.
        return severityTag + "  "
                + getISO_8601_Date(currentDate) + "  "
                + controller.getHostName() + "  "
                + applicationName + "  "
                + getPid() + "  "
                + getId() + "  [Thread=" + threadName + "] " + msg + "\n";
    }

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

    /**
     * Synchronized because SimpleDateFormat keeps mutable state and is not thread-safe.
     */
    private synchronized String getISO_8601_Date(Date date) {

        return dateFormat.format(date);
    }

    private boolean isConfigSet = false;

    /**
     * Until this runs, files are never rotated. With a positive rate it launches the throttle
     * thread, which uses the controller, so initLogging must run first.
     */
    public void setLoggingConfig(int initialLogMaxSize, int logMaxSize, int maxLogs,
            int maxLogMsgsPerSecond, int maxLoggingQueueSize,
            boolean useLocking) {

        this.isConfigSet = true;
        this.initialLogMaxSize = initialLogMaxSize;
        this.logMaxSize = logMaxSize;
        this.maxLogs = maxLogs;
        this.maxLoggingQueueSize = maxLoggingQueueSize;
        this.useLocking = useLocking;
        this.maxLogMsgsPerSecond = maxLogMsgsPerSecond;
        
        if (this.maxLogMsgsPerSecond > 0) {
            launchLoggingThrottleAfterStartup();
        }
    }

    private void checkAndAdjustOnLogSize() throws Exception {

        if (!isConfigSet) {
            return;
        }

        // Example with initialLogMaxSize 1000: once the initial log reaches 1000 bytes it is
        // rotated, and from then on logMaxSize is the limit.
        long size = currentLogCount == 0 ? initialLogMaxSize : logMaxSize;

        if (currentLogNameF.length() >= size) {
            createNewLog();
        }
    }

    private final String ERROR_TAG = "ERROR";
    private final String WARNING_TAG = "WARNING";
    private final String DEBUG_TAG = "DEBUG";
    private final String INFO_TAG = "INFO";

    /**
     * Error logging. Sends errors to the APM Agent
     */
    private void _logError(boolean stdout, String msg) {

        // Counted before _log, so throttled or discarded errors are still counted.
        logErrors++;
        _log(stdout, ERROR_TAG, LOG_ERROR_PREFIX + " " + msg);

        // Forwarding is skipped in unit testing or when disabled; the controller is fetched
        // directly rather than through the field.
        if (isEnableLoggingErrorsToAPM && !Controller.getController().isUnitTesting()) {
            logToAPM("Error from Multi-Tenant-Agent: " + msg, "error");
        }

    }

    private void _logWarning(boolean stdout, String msg) {

        logWarnings++;
        _log(stdout, WARNING_TAG, LOG_WARNING_PREFIX + " " + msg);
    }

    private void _logDebug(boolean stdout, String msg) {

        _log(stdout, DEBUG_TAG, LOG_DEBUG_PREFIX + " " + msg);
    }

    /**
     * Returns an HTML fragment whose lines are separated by <br>; "Log Files Created" counts the
     * initial log plus every rotation.
     */
    public String showLogging() {

        StringBuilder sbuf = new StringBuilder();
        sbuf.append("<br>Messages: " + logMessages);
        sbuf.append("<br>Messages Discarded: " + logMessagesDiscarded);
        sbuf.append("<br>Messages Throttle Queued: " + logMsgsBufferQueue.size());
        sbuf.append("<br>Throttle Queue Checks: " + throttleQueueCheckCycles);
        sbuf.append("<br>Throttle Queue Size: " + logMsgsBufferQueue.size());
        sbuf.append("<br>Throttle Enabled: " + (maxLogMsgsPerSecond > 0));
        sbuf.append("<br>Logs Directory: " + getLogsDir());
        sbuf.append("<br>Initial Log: " + initialLogName);
        sbuf.append("<br>Current Log: " + currentLogName);
        sbuf.append("<br>Errors: " + logErrors);
        sbuf.append("<br>Warnings: " + logWarnings);
        sbuf.append("<br>Log Files Created: " + (currentLogCount + 1));
        sbuf.append("<br>Active Additional Log Files: " + activeLogList.size());
        sbuf.append("<br>Active Logging Size: " + getLoggingSize() + " bytes");

        return sbuf.toString();
    }

    public long getLoggingSize() {

        long size = 0;

        // Sums every file directly in the current log's directory, including files this logger did
        // not create; listFiles returns null if the path is not a readable directory.
        File[] fileList = currentLogNameF.getParentFile().listFiles();
        if (fileList != null) {
            for (File file : fileList) {
                size += file.length();
            }
        }

        return size;
    }

}
