// Stand-in for the APM agent's bytecode engine: keeps the applied rule set and, given an
// Instrumentation, retransforms the loaded classes the old and new rules name.
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BCIEngineService implements IBCIEngineService {

    private final Instrumentation instrumentation;
    private volatile List<TransformationRule> appliedRules = Collections.emptyList();

    public BCIEngineService(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    public synchronized void applyRules(List<TransformationRule> rules) throws UnableToRetransformException {
        Set<String> classNames = new HashSet<String>();
        for (TransformationRule rule : appliedRules) {
            classNames.add(rule.getFilter().getClassName());
        }
        for (TransformationRule rule : rules) {
            classNames.add(rule.getFilter().getClassName());
        }
        appliedRules = Collections.unmodifiableList(new ArrayList<TransformationRule>(rules));
        if (instrumentation == null) {
            return;
        }
        List<Class<?>> toRetransform = new ArrayList<Class<?>>();
        for (Class<?> loaded : instrumentation.getAllLoadedClasses()) {
            if (classNames.contains(loaded.getName()) && instrumentation.isModifiableClass(loaded)) {
                toRetransform.add(loaded);
            }
        }
        try {
            if (!toRetransform.isEmpty()) {
                instrumentation.retransformClasses(toRetransform.toArray(new Class[0]));
            }
        } catch (Exception e) {
            throw new UnableToRetransformException("Retransforming " + toRetransform + " failed", e);
        }
    }

    public List<TransformationRule> getAppliedRules() {
        return appliedRules;
    }
}
