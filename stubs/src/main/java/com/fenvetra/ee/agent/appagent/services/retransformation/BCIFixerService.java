// Stand-in for the APM agent's inheritance fixer: applies the engine's current rules again, so
// classes loaded since the last pass are covered too.
package com.fenvetra.ee.agent.appagent.services.retransformation;

import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;

public class BCIFixerService {

    private final IBCIEngineService bciEngine;

    public BCIFixerService(IBCIEngineService bciEngine) {
        this.bciEngine = bciEngine;
    }

    public void applyCustomRules() {
        try {
            bciEngine.applyRules(bciEngine.getAppliedRules());
        } catch (UnableToRetransformException e) {
            e.sendError(ADLoggerFactory.getLogger("com.fenvetra.BCIFixerService"), "BCIFixerService.applyCustomRules()");
        }
    }
}
