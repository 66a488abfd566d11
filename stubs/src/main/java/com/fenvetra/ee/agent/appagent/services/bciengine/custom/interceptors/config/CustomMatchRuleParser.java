// Stand-in for the APM agent's custom interceptor rule parser. The XML it reads:
//   <custom-interceptors>
//     <rule interceptor="fully.qualified.Interceptor" class="target.Class" method="targetMethod">...</rule>
//   </custom-interceptors>
// The rules come from the file or, when so constructed, from a node property's text. A missing file
// or empty text gives no rules; a rule whose interceptor class cannot be loaded is skipped.
package com.fenvetra.ee.agent.appagent.services.bciengine.custom.interceptors.config;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class CustomMatchRuleParser {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CustomMatchRuleParser");

    private final String filePath;
    private final String rulesText;
    private final boolean fromRulesText;

    public CustomMatchRuleParser(String filePath, IJava9Util java9Util) {
        this(filePath, java9Util, null, false);
    }

    public CustomMatchRuleParser(String filePath, IJava9Util java9Util, String rulesText, boolean fromRulesText) {
        this.filePath = filePath;
        this.rulesText = rulesText;
        this.fromRulesText = fromRulesText;
    }

    public List<TransformationRule> getCustomRules() {
        List<TransformationRule> rules = new ArrayList<TransformationRule>();
        File file = new File(filePath);
        if (fromRulesText ? rulesText == null || rulesText.trim().isEmpty() : !file.isFile()) {
            return rules;
        }
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            NodeList ruleNodes = (fromRulesText ? builder.parse(new InputSource(new StringReader(rulesText))) : builder.parse(file))
                    .getDocumentElement().getElementsByTagName("rule");
            for (int i = 0; i < ruleNodes.getLength(); i++) {
                Element rule = Element.of((org.w3c.dom.Element) ruleNodes.item(i));
                try {
                    rules.add(new TransformationRule(Class.forName(rule.getAttribute("interceptor")),
                            new TransformationRule.Filter(rule.getAttribute("class"), rule.getAttribute("method")),
                            new CustomRuleConfigurationContext(rule)));
                } catch (ClassNotFoundException e) {
                    logger.error("Skipping rule with unknown interceptor " + e.getMessage());
                }
            }
        } catch (Exception e) {
            logger.error("Cannot parse custom interceptor rules " + (fromRulesText ? "from a node property" : "in " + filePath), e);
        }
        return rules;
    }
}
