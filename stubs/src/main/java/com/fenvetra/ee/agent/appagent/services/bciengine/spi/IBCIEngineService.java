// Stand-in for the APM agent's bytecode engine interface.
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;

import java.util.List;

public interface IBCIEngineService {

    void applyRules(List<TransformationRule> rules) throws UnableToRetransformException;

    List<TransformationRule> getAppliedRules();
}
