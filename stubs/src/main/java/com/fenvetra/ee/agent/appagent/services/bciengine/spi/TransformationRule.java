// Stand-in for the APM agent's transformation rule: which interceptor goes on which class method,
// with its settings.
package com.fenvetra.ee.agent.appagent.services.bciengine.spi;

public class TransformationRule {

    public static class Filter {
        private final String className;
        private final String methodName;

        public Filter(String className, String methodName) {
            this.className = className;
            this.methodName = methodName;
        }

        public String getClassName() { return className; }

        @Override
        public String toString() {
            return className + "." + methodName;
        }
    }

    private final Class<?> interceptor;
    private final Filter filter;
    private ATransformationRuleContext transformationRuleContext;

    public TransformationRule(Class<?> interceptor, Filter filter, ATransformationRuleContext transformationRuleContext) {
        this.interceptor = interceptor;
        this.filter = filter;
        this.transformationRuleContext = transformationRuleContext;
    }

    public Class<?> getInterceptor() { return interceptor; }
    public Filter getFilter() { return filter; }
    public ATransformationRuleContext getTransformationRuleContext() { return transformationRuleContext; }
    public void setTransformationRuleContext(ATransformationRuleContext context) { this.transformationRuleContext = context; }

    @Override
    public String toString() {
        return interceptor.getSimpleName() + " on " + filter;
    }
}
