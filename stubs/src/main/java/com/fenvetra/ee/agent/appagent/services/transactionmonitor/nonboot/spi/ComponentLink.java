// Stand-in for the APM agent's caller-chain link between two tiers.
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

public class ComponentLink {

    private final String fromComponent;
    private final String toComponent;

    public ComponentLink(String fromComponent, String toComponent) {
        this.fromComponent = fromComponent;
        this.toComponent = toComponent;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComponentLink && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return fromComponent + "->" + toComponent;
    }
}
