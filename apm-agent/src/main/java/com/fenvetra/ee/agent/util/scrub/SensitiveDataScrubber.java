/*
 * Redacts sensitive values from agent data using three filter sets loaded from XML: data filters
 * matched on names (string maps, -D system properties, JMX attributes), URL filters that mask path
 * segments and query parameter values, and message filters that wrap error objects in redacting
 * wrappers. URL operations first pick the first URL filter whose match string accepts the full
 * URL, then apply segment masking followed by query masking. Masked values become the
 * five-asterisk constant, except where a caller passes its own replacement to scrubQueryParams.
 * Data and URL filter lists are replaced on each set, while message filters accumulate per error
 * type.
 */
package com.fenvetra.ee.agent.util.scrub;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.RedactedMessageErrorObjectWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.RedactedThrowableErrorObjectWrapper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.ErrorType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.IThrowableErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.collections.ADHashSet;
import com.fenvetra.ee.util.nullable.NullableTypeUtil;
import com.fenvetra.ee.util.string.StringRegexOperations;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SensitiveDataScrubber implements ISensitiveDataScrubber {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SensitiveDataScrubber");

    public static final String SENSITIVE_PROPERTY_VALUE = "*****";
    private static final String SYSTEM_PROPERTY_PREFIX = "-D";
    private static final int KV_STRING_SPLIT_LIMIT = 2;
    private static final int KV_STRING_SPLIT_TOKENS_LENGTH = 2;
    private static final String PARSED_FILTERS_MESSAGE = "Parsed {0} filters from {1} section";

    private static final String EQUALS_REGEX = "=";
    private static final String AND_REGEX = "&";
    private static final String QUESTION_MARK = "?";

    /**
     * Starts empty and is replaced as a whole by setDataFilters; list order matters because
     * getScrubbedDataValue stops at the first applicable match.
     */
    private List<SensitiveDataConfig> dataFilters = CollectionHelper.emptySerializableList();
    private List<SensitiveURLConfig> urlFilters = CollectionHelper.emptySerializableList();
    /**
     * Message filters are grouped by error type so getFilterForObject only tests the filters
     * registered for the error's own type.
     */
    private ADConcurrentHashMap<ErrorType, Set<SensitiveMessageConfig>> messageFilters =
            new ADConcurrentHashMap<ErrorType, Set<SensitiveMessageConfig>>();

    @Inject
    public SensitiveDataScrubber() {
    }

    public void scrubDataMap(Map<String, String> dataMap, SensitiveDataConfig.Type dataType) {
        if (dataMap == null) {
            return;
        }

        // Iterates over a copy of the keys because the loop writes back into dataMap, keeping the
        // iteration independent of the map being changed.
        Set<String> keysCopy = new ADHashSet<String>(dataMap.keySet());
        for (String key : keysCopy) {
            String originalValue = dataMap.get(key);
            if (originalValue == null) {
                continue;
            }

            String scrubbedValue = getScrubbedDataValue(key, originalValue, dataType);
            if (!originalValue.equals(scrubbedValue)) {
                // The value has been modified, update the dataMap.
                dataMap.put(key, scrubbedValue);
            }
        }
    }

    public String getScrubbedDataValue(String key, String value, SensitiveDataConfig.Type dataType) {
        if (key == null) {
            return value;
        }

        for (SensitiveDataConfig filter : dataFilters) {
            // Only filters whose appliesTo covers the requested type are considered; the first one
            // whose match string accepts the lower-cased key decides the result and later filters
            // are not tried.
            if (filter.getAppliesTo().contains(NullableTypeUtil.getNonNullableValue(dataType))) {
                String lowerCaseKey = key.toLowerCase();
                if (filter.getStringMatch().matchString(lowerCaseKey)) {
                    // Filter with matching string in place, replace value.
                    String newValue;
                    // Without a redaction pattern the whole value is masked; with one, only the
                    // pattern's matches are, e.g. pattern \d+ on "abc123" gives "abc*****".
                    if (filter.getRedactionPattern() == null) {
                        newValue = SENSITIVE_PROPERTY_VALUE;
                    } else {
                        newValue = redactString(value, filter.getRedactionPattern());
                    }
                    logger.debugParams("Filtering data with key = [{}], scrubbed value = [{}]", new Object[]{key, newValue});
                    return newValue;
                }
            }
        }

        return value;
    }

    @Override
    public void scrubSystemProperties(String[] dataArray) {
        if (dataArray == null || dataArray.length == 0) {
            logger.debug("Properties array empty, nothing to scrub");
            return;
        }

        // Each filter covering system properties rewrites the whole array in place, so one entry
        // can pass through several filters; an entry already masked keeps its key, so a later
        // matching filter yields the same masked string.
        for (SensitiveDataConfig filter : dataFilters) {
            if (filter.getAppliesTo().contains(SensitiveDataConfig.Type.SYSTEM_PROPERTIES)) {
                for (int i = 0; i < dataArray.length; i++) {
                    dataArray[i] = getScrubbedPrefixKVString(dataArray[i], SYSTEM_PROPERTY_PREFIX, EQUALS_REGEX, filter);
                }
            }
        }
    }

    public String scrubURL(String url) {
        // scrubURL and scrubURI both choose the filter from the full URL; they differ only in
        // whether segment numbering counts the host.
        return scrubUrlOrUri(getMatchingUrlFilter(url), url, true);
    }

    public String scrubURI(String url, String uri) {
        return scrubUrlOrUri(getMatchingUrlFilter(url), uri, false);
    }

    public SensitiveURLConfig getMatchingUrlFilter(String url) {
        if (url == null) {
            logger.debug("Input url is null, no redaction will be done.");
            return null;
        }

        if (urlFilters.size() == 0) {
            logger.trace("There are no url filters, no redaction will be done.");
            return null;
        }

        // Check all of the url filters until we find a first match.
        for (SensitiveURLConfig filter : urlFilters) {
            // First match wins, so the order of the parsed filters decides which segments and
            // parameters get masked.
            if (filter.getUrlMatchFilter().matchString(url)) {
                return filter;
            }
        }
        return null;
    }

    private String scrubUrlOrUri(SensitiveURLConfig filter, String urlOrUri, boolean complete) {
        if (filter == null) {
            return urlOrUri;
        }

        if (urlOrUri == null || urlOrUri.length() == 0) {
            logger.debug("The url/uri is null/empty, returning it.");
            return urlOrUri;
        }

        String delimiter = filter.getDelimiter();
        // A string that is only the delimiter, such as "/", has no segments to mask.
        if (urlOrUri.equals(delimiter)) {
            logger.debug("The url/uri is equal to delimiter, returning it.");
            return urlOrUri;
        }

        String segmentFilterOutput = urlOrUri;
        Set<Integer> filterSegments = filter.getSegments();
        // Segment masking runs first, and query masking then works on the segment-masked text.
        if (!filterSegments.isEmpty()) {
            segmentFilterOutput = scrubSegments(urlOrUri, delimiter, filterSegments, complete);
        }

        String finalOutput = segmentFilterOutput;
        Pattern filterQueryParamPattern = filter.getQueryParamPattern();
        if (filterQueryParamPattern != null) {
            finalOutput = scrubQueryParams(segmentFilterOutput, filterQueryParamPattern);
        }

        if (logger.isDebugEnabled()) {
            logger.debugParams("Scrubbed URL/URI: Scrubbed output was [{}]", new Object[]{finalOutput});
        }
        return finalOutput;
    }

    private String scrubSegments(String urlOrUri, String delimiter, Set<Integer> segmentSet, boolean complete) {
        StringBuilder output = new StringBuilder();

        int startPos = 0;
        // A leading delimiter or http(s) scheme is copied through untouched so it is not counted
        // as a segment.
        if (urlOrUri.startsWith(delimiter)) {
            output.append(delimiter);
            startPos = delimiter.length();
        } else if (urlOrUri.startsWith("https://")) {
            output.append("https://");
            startPos = "https://".length();
        } else if (urlOrUri.startsWith("http://")) {
            output.append("http://");
            startPos = "http://".length();
        }

        // The delimiter is quoted because split takes a regular expression, and a delimiter such
        // as "." or "|" would otherwise be read as a pattern.
        final String quotedDelimiter = Pattern.quote(delimiter);
        // We need to strip the prefix of the url before splitting on the delimiters.
        String[] segments = StringRegexOperations.split(urlOrUri.substring(startPos), quotedDelimiter);
        if (segments.length == 0) {
            logger.debug("url/uri does not contain any delimiter.");
            return urlOrUri;
        }

        // In a complete url the host is segment 1; a uri has no host, so its
        // segment numbers are offset by 1 to line up with that numbering.
        int offset = 0;
        if (complete) {
            offset = 0;
        } else {
            offset = 1;
        }

        for (int i = 0; i < segments.length; i++) {
            if (segmentSet.contains(i + 1 + offset)) {
                output.append(SENSITIVE_PROPERTY_VALUE);
            } else {
                output.append(segments[i]);
            }
            if (i < segments.length - 1) {
                output.append(delimiter);
            }
        }

        if (urlOrUri.endsWith(delimiter)) {
            output.append(delimiter);
        }

        return output.toString();
    }

    public String[] getOriginalOrScrubbedParamValues(String url, String name, String[] values) {
        return getOriginalOrScrubbedParamValues(getMatchingUrlFilter(url), name, values);
    }

    private String[] getOriginalOrScrubbedParamValues(SensitiveURLConfig filter, String name, String[] values) {
        // A missing filter, name or values leaves the values exactly as given.
        if (filter == null || name == null || values == null || values.length == 0) {
            return values;
        }

        Pattern filterQueryParamPattern = filter.getQueryParamPattern();
        if (filterQueryParamPattern == null) {
            return values;
        }

        // Filter matching
        if (filterQueryParamPattern.matcher(name).matches()) {
            // The filter matches the query param name, scrub the value.
            String[] parameterValues = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                parameterValues[i] = SENSITIVE_PROPERTY_VALUE;
            }
            return parameterValues;
        }

        // Return unscrubbed values.
        return values;
    }

    public String scrubQueryParams(String scrubbedURL, Pattern queryParamPattern) {
        // Treats the input as a complete URL, so only the text after the first "?" is scanned for
        // parameters.
        return scrubQueryParams(scrubbedURL, queryParamPattern, SENSITIVE_PROPERTY_VALUE, true);
    }

    public String scrubQueryParamsWithoutUrl(String url, String queryString) {
        if (queryString == null || queryString.length() == 0) {
            logger.debug("The QueryString is null/empty, returning it.");
            return queryString;
        }
        SensitiveURLConfig filter = getMatchingUrlFilter(url);
        if (filter == null) {
            return queryString;
        }

        Pattern filterQueryParamPattern = filter.getQueryParamPattern();
        if (filterQueryParamPattern == null) {
            return queryString;
        }

        // Passing complete=false makes the whole query string count as parameters, since no "?" is
        // looked for.
        return scrubQueryParams(queryString, filterQueryParamPattern, SENSITIVE_PROPERTY_VALUE, false);
    }


    public String scrubQueryParams(String scrubbedURL, Pattern queryParamPattern, String value, boolean complete) {

        // With complete=false the index stays -1, so the copied prefix below is empty and the
        // entire input is split into parameters.
        int questionMarkIndex = complete ? scrubbedURL.indexOf(QUESTION_MARK) : -1;

        // A complete URL with no "?", or with "?" as its last character, has no parameters and is
        // returned as is.
        if (complete && (questionMarkIndex == -1 || questionMarkIndex == scrubbedURL.length() - 1)) {
            return scrubbedURL;
        }
        StringBuilder sb = new StringBuilder(scrubbedURL.substring(0, questionMarkIndex + 1));

        String allQueryParams = scrubbedURL.substring(questionMarkIndex + 1);
        String[] queryParams = StringRegexOperations.split(allQueryParams, AND_REGEX);
        for (int index = 0; index < queryParams.length; index++) {
            if (index > 0) {
                sb.append(AND_REGEX);
            }
            String queryParam = queryParams[index];

            String[] keyVal = StringRegexOperations.split(queryParam, EQUALS_REGEX);
            // A parameter is masked only when it splits into a name and a value and the pattern,
            // if given, fully matches the name; a null pattern masks every such parameter.
            // Example: pattern "token" on "?user=bob&token=abc&flag" gives
            // "?user=bob&token=*****&flag".
            if (keyVal.length > 1 && (queryParamPattern == null || queryParamPattern.matcher(keyVal[0]).matches())) {
                sb.append(keyVal[0]).append(EQUALS_REGEX).append(value);
            } else {
                sb.append(queryParam);
            }
        }

        return sb.toString();
    }

    /**
     * Parses the data, url and message filters from the given node. An IllegalArgumentException
     * raised while parsing is logged and the remaining sections are skipped.
     */
    public void parseAndSetFiltersFromXml(Element rootNode) {
        // Sections are parsed in the order data, URL, message; if a later parse throws, filters
        // set by earlier sections stay in place and the later sections keep their previous
        // filters.
        try {
            List<SensitiveDataConfig> sensitiveDataConfig = SensitiveDataConfigParser.parse(rootNode);
            setDataFilters(sensitiveDataConfig);
            logger.info(MessageFormat.format(PARSED_FILTERS_MESSAGE, sensitiveDataConfig.size(), "<sensitive-data-filters>"));

            List<SensitiveURLConfig> sensitiveURLConfig = SensitiveURLConfigParser.parse(rootNode);
            setUrlFilters(sensitiveURLConfig);
            logger.info(MessageFormat.format(PARSED_FILTERS_MESSAGE, sensitiveURLConfig.size(), "<sensitive-url-filters>"));

            List<SensitiveMessageConfig> sensitiveMessageConfig = SensitiveMessageConfigParser.parse(rootNode);
            setMessageFilters(sensitiveMessageConfig);
            logger.info(MessageFormat.format(PARSED_FILTERS_MESSAGE, sensitiveMessageConfig.size(), "<sensitive-message-filters>"));

        } catch (IllegalArgumentException iae) {
            logger.warn("Failed to parse sensitive data filters", iae);
        }
    }

    public void scrubJMXMBean(MBeanAttribute mBeanAttribute) {
        // Delegates with the data filters current at call time, so JMX scrubbing follows the same
        // list as map and property scrubbing.
        SensitiveDataScrubberHelper.scrubJMXMBean(mBeanAttribute, dataFilters, logger);
    }

    public void setDataFilters(List<SensitiveDataConfig> dataFilters) {
        // A null list leaves the current filters in place rather than clearing them.
        if (dataFilters != null) {
            this.dataFilters = dataFilters;
        }
    }

    public void setUrlFilters(List<SensitiveURLConfig> urlFilters) {
        if (urlFilters != null) {
            this.urlFilters = urlFilters;
        }
    }

    public void setMessageFilters(List<SensitiveMessageConfig> messageFilters) {
        if (messageFilters != null) {
            // Filters are added to the existing set for their message type and nothing is cleared,
            // so repeated calls accumulate filters instead of replacing them.
            for (SensitiveMessageConfig errorConfig : messageFilters) {
                Set<SensitiveMessageConfig> configlist = this.messageFilters.get(errorConfig.getMessageType());
                if (configlist == null) {
                    configlist = new HashSet<SensitiveMessageConfig>();
                    configlist.add(errorConfig);
                    this.messageFilters.put(errorConfig.getMessageType(), configlist);
                } else {
                    configlist.add(errorConfig);
                }
            }
        }
    }

    public IErrorObject maskErrorObjectIfSensitive(IErrorObject errorObject) {
        SensitiveMessageConfig sensitiveMessageConfig = getFilterForObject(errorObject);
        if (sensitiveMessageConfig == null) {
            return errorObject;
        }

        // Throwable errors get the throwable wrapper and any other error the message wrapper; both
        // receive the matched filter.
        if (errorObject instanceof IThrowableErrorObject) {
            return new RedactedThrowableErrorObjectWrapper(errorObject, sensitiveMessageConfig);
        } else {
            return new RedactedMessageErrorObjectWrapper(errorObject, sensitiveMessageConfig);
        }
    }

    public SensitiveMessageConfig getFilterForObject(IErrorObject errorObject) {
        ErrorType errorType = NullableTypeUtil.getNonNullableValue(errorObject.getType());
        Set<SensitiveMessageConfig> filters = messageFilters.get(errorType);
        if (filters != null) {
            for (SensitiveMessageConfig filter : filters) {
                // A filter matches when its match string accepts either the event detail or the
                // summary; the first hit in the set's iteration order is returned.
                if (filter.getStringMatchForMessageFilter().matchString(errorObject.getEventDetail())
                        || filter.getStringMatchForMessageFilter().matchString(errorObject.getEventSummary())) {
                    return filter;
                }
            }
        }
        return null;
    }

    private String redactString(String value, Pattern redactPattern) {
        Matcher matcher = redactPattern.matcher(value);
        // Every match of the pattern is replaced, not just the first.
        return matcher.replaceAll(SENSITIVE_PROPERTY_VALUE);
    }

    private String getScrubbedPrefixKVString(String kv, String prefix, String delimiter, SensitiveDataConfig filter) {
        if (kv == null) {
            return kv;
        }

        // Only entries beginning with "-D" are treated as property definitions; any other entry is
        // returned unchanged.
        if (!kv.startsWith(prefix)) {
            return kv;
        }

        // Looks like "-Dprop=value". Strip the prefix before splitting into key and value.
        String[] tokens = StringRegexOperations.split(kv.substring(prefix.length()), delimiter, KV_STRING_SPLIT_LIMIT);
        // An entry such as "-Dflag" with no "=" does not give two tokens and passes through
        // unchanged.
        if (tokens.length != KV_STRING_SPLIT_TOKENS_LENGTH) {
            return kv;
        }

        String dataKey = tokens[0];
        String lowerCaseDataKey = null;
        if (dataKey != null) {
            lowerCaseDataKey = dataKey.toLowerCase();
        }

        // As in getScrubbedDataValue the key is lower-cased before matching, but here the whole
        // value is replaced and any redaction pattern is ignored: "-Dpassword=secret" with a
        // filter matching "password" becomes "-Dpassword=*****".
        if (filter.getStringMatch().matchString(lowerCaseDataKey)) {
            logger.debug(MessageFormat.format("Filtering data with key = [{0}]", dataKey));
            // Filter with matching string in place, remove value.
            return MessageFormat.format("{0}{1}={2}", prefix, dataKey, SENSITIVE_PROPERTY_VALUE);
        } else {
            // Matching string not in place, passthrough.
            return kv;
        }
    }
}
