// Stand-in for the APM controller's MBean attribute value.
package com.fenvetra.ee.controller.api.dto.jmx;

public class MBeanAttribute {

    private final String name;
    private String value;

    public MBeanAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
