/*
 * Configures one SensitiveDataScrubber from XML holding data, URL and message filters, then checks
 * each scrubbing path: environment maps, JVM argument strings, URLs and their parts, MBean
 * attributes and throwable error objects. The public xml helper parses a string into the agent's
 * Element wrapper; ErrorObjectFactoryTest reuses it.
 */
package com.fenvetra.ee.agent.util.scrub;

import com.appdynamics.org.w3c.dom.*;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.*;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.*;
import com.fenvetra.ee.controller.api.dto.jmx.*;
import org.junit.jupiter.api.*;

import java.io.*;
import java.util.*;

import javax.xml.parsers.*;

import static org.junit.jupiter.api.Assertions.*;

public class SensitiveDataScrubberTest {

    /**
     * Turns the text into bytes with the platform charset and parses it with a default JDK
     * DocumentBuilder.
     */
    public static Element xml(String text) throws Exception {
        return Element.of(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes())).getDocumentElement());
    }

    @Test
    void scrubsMapsPropertiesUrlsMBeansAndErrorsByTheXmlFilters() throws Exception {
        SensitiveDataScrubber scrubber = new SensitiveDataScrubber();
        // The first data filter masks whole values whose name contains "password" for env vars,
        // system properties and JMX. The second targets the env var named "card" and redacts each
        // four-digit run. The URL filter masks segment 3 and the token parameter in URLs
        // containing "/user/".
        scrubber.parseAndSetFiltersFromXml(xml("<config><sensitive-data-filters>"
                + "<sensitive-data-filter applies-to='env-vars,system-properties,jmx' match-type='CONTAINS' match-pattern='password'/>"
                + "<sensitive-data-filter applies-to='env-vars' match-type='EQUALS' match-pattern='card' redaction-pattern='\\d{4}'/>"
                + "</sensitive-data-filters><sensitive-url-filters>"
                + "<sensitive-url-filter match-type='CONTAINS' match-pattern='/user/' segments='3' param-pattern='token'/>"
                + "</sensitive-url-filters><sensitive-message-filters>"
                + "<sensitive-message-filter message-type='throwable' match-type='CONTAINS' match-pattern='card' redaction-regex='\\d+'/>"
                + "</sensitive-message-filters></config>"));

        Map<String, String> env = new HashMap<String, String>();
        env.put("DB_PASSWORD", "s3cret");
        env.put("CARD", "1234-5678");
        env.put("USER", "bob");
        scrubber.scrubDataMap(env, SensitiveDataConfig.Type.ENV_VARS);
        assertEquals("*****", env.get("DB_PASSWORD"));
        // "1234-5678" has two four-digit runs, giving "*****-*****"; the key CARD is expected to
        // match 'card'.
        assertEquals("*****-*****", env.get("CARD"));
        assertEquals("bob", env.get("USER"));

        // Only the "-D" password entry is masked: the card filter applies to env vars only, and
        // "plain=password" is left as is.
        String[] props = {"-Ddb.password=s3cret", "-Dcard=1234", "plain=password"};
        scrubber.scrubSystemProperties(props);
        assertArrayEquals(new String[]{"-Ddb.password=*****", "-Dcard=1234", "plain=password"}, props);

        String url = "http://shop/user/42/orders?token=abc&page=2";
        // segments='3' masks 42 in this URL, and the token value is masked while page is kept.
        assertEquals("http://shop/user/*****/orders?token=*****&page=2", scrubber.scrubURL(url));
        assertEquals("/user/*****/orders/", scrubber.scrubURI(url, "/user/42/orders/"));
        assertEquals("token=*****&page=2", scrubber.scrubQueryParamsWithoutUrl(url, "token=abc&page=2"));
        // Every value of a sensitive parameter is masked, one ***** per value, while other
        // parameters come back unchanged.
        assertArrayEquals(new String[]{"*****", "*****"}, scrubber.getOriginalOrScrubbedParamValues(url, "token", new String[]{"a", "b"}));
        assertArrayEquals(new String[]{"2"}, scrubber.getOriginalOrScrubbedParamValues(url, "page", new String[]{"2"}));
        // The URL filter applies only where "/user/" appears, so here even the token is left in
        // place.
        assertEquals("http://shop/cart/42?token=abc", scrubber.scrubURL("http://shop/cart/42?token=abc"));

        // Name "AdminPassword" matches the "password" pattern for JMX despite the capital P.
        MBeanAttribute attribute = new MBeanAttribute("AdminPassword", "s3cret");
        scrubber.scrubJMXMBean(attribute);
        assertEquals("*****", attribute.getValue());

        RedactedThrowableErrorObjectWrapper masked = (RedactedThrowableErrorObjectWrapper) scrubber.maskErrorObjectIfSensitive(
                new ThrowableErrorObject(new IllegalStateException("card 1234 declined"), "checkout"));
        assertEquals("java.lang.IllegalStateException: card ***** declined", masked.getSummary());
        assertEquals("card ***** declined", masked.getMessagesForStackTrace());

        // a section that does not parse leaves the filters already set
        scrubber.parseAndSetFiltersFromXml(xml("<config><sensitive-data-filter applies-to='bogus' match-type='EQUALS' match-pattern='x'/></config>"));
        // The earlier password filter still masks JMX values after the failed parse.
        assertEquals("*****", scrubber.getScrubbedDataValue("password", "x", SensitiveDataConfig.Type.JMX));
    }
}
