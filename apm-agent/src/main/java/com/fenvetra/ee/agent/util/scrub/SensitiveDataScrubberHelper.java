package com.fenvetra.ee.agent.util.scrub;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.jmx.MBeanAttribute;

import java.util.List;

public class SensitiveDataScrubberHelper {

    /**
     * The first JMX filter whose match accepts the lowercased attribute name masks the value, or only
     * its redaction pattern's matches when it has one.
     */
    public static void scrubJMXMBean(MBeanAttribute mBeanAttribute, List<SensitiveDataConfig> dataFilters, IADLogger logger) {
        if (mBeanAttribute == null || mBeanAttribute.getName() == null || mBeanAttribute.getValue() == null) {
            return;
        }
        for (SensitiveDataConfig filter : dataFilters) {
            if (filter.getAppliesTo().contains(SensitiveDataConfig.Type.JMX)
                    && filter.getStringMatch().matchString(mBeanAttribute.getName().toLowerCase())) {
                logger.debugParams("Filtering MBean attribute [{}]", mBeanAttribute.getName());
                mBeanAttribute.setValue(filter.getRedactionPattern() == null ? SensitiveDataScrubber.SENSITIVE_PROPERTY_VALUE
                        : filter.getRedactionPattern().matcher(mBeanAttribute.getValue()).replaceAll(SensitiveDataScrubber.SENSITIVE_PROPERTY_VALUE));
                return;
            }
        }
    }
}
