// Stand-in for the APM agent's shaded DOM Element: the JDK's DOM Element under the shaded name;
// of() wraps a JDK element.
package com.appdynamics.org.w3c.dom;

import java.lang.reflect.Proxy;

public interface Element extends org.w3c.dom.Element {

    static Element of(org.w3c.dom.Element element) {
        return (Element) Proxy.newProxyInstance(Element.class.getClassLoader(), new Class[]{Element.class},
                (proxy, method, args) -> method.invoke(element, args));
    }
}
