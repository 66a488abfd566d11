// Stand-in for the APM agent's rule applier: collects a new rule set and hands it to the engine.
package com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.ArrayList;
import java.util.List;

public class BCIRuleApplier {

    private final IADLogger logger;
    private final IBCIEngineService bciEngine;
    private List<TransformationRule> newSet;

    public BCIRuleApplier(IADLogger logger, IBCIEngineService bciEngine) {
        this.logger = logger;
        this.bciEngine = bciEngine;
    }

    public void startApplyingNewSet() {
        newSet = new ArrayList<TransformationRule>();
    }

    public void applyInterceptor(TransformationRule rule) {
        logger.info("Applying rule " + rule);
        newSet.add(rule);
    }

    public void finishApplyingNewSet() throws UnableToRetransformException {
        bciEngine.applyRules(newSet);
        newSet = null;
    }
}
