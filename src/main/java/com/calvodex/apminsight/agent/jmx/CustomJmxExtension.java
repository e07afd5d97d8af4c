package com.calvodex.apminsight.agent.jmx;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.util.FileUtil;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.io.File;

/**
 * The CustomJMX extension allows users to define custom JMX metrics.
 *
 * Implementation Details:
 * - The CustomJMX is implemented as a singleton.
 * - JMX definitions are provided via a configuration file:
 *   jmx_extensions.conf, located in the instance directory.
 * - Each line of the file describes one JmxBean: the MBean identifier,
 *   an optional metric name and a comma separated list of attributes.
 */
public class CustomJmxExtension extends AbstractJmxExtension {

    /**
     * Created on the first getInstance call; later calls return the same instance.
     */
    private static CustomJmxExtension extension;

    private CustomJmxExtension() {
        // The file sits in the agent instance directory; if it is absent, no custom beans are
        // defined.
        initialize(new File(JavaAgent.getInstance().agentConfig.getInstanceDir(), "jmx_extensions.conf"));
    }

    /**
    * Returns the singleton instance of CustomJmxExtension.
    *
    * @return the CustomJmxExtension instance
    */

    public static CustomJmxExtension getInstance() {
        if (extension == null) {
            extension = new CustomJmxExtension();
        }

        return extension;
    }

    /**
    * Reads the content of the given configuration file, parses the content 
    * to extract custom JMX Bean definitions, and initializes corresponding JmxBean instances.
    *
    * If the file does not exist, initialization does nothing.
    *
    * @param confFile the JMX extensions file containing the JMX template definitions
    */

    public void initialize(File confFile) {
        if (!confFile.exists()) {
            return;
        }
        // If reading fails, the bean list is not cleared, so beans from an earlier load stay in
        // place.
        try {
            String content = FileUtil.getInstance().readCharacterFile(confFile);
            // Lines are split on '\n' only, and each line is parsed on its own.
            String[] jmxBeans = content.split("\\n"); // No I18N
            initialize(jmxBeans);
        } catch (Exception e) {
            JavaAgent.logger.log(Level.WARN, "Unable to initialize custom JMX extension.", e); // No I18N
        }
    }

    /**
    * Initializes the extension by parsing each line of configuration 
    * Formats each configuration line into a corresponding JmxBean object.
    *
    * @param jmxBeans array of strings with custom jmxbean templates defined
    */

    public void initialize(String[] jmxBeans) {
        // Clearing first makes a reload replace the beans rather than add to them.
        this.getJmxBeans().clear();
        for (String jmxBean : jmxBeans) {
            // Because of the limit of 3, any further whitespace stays in the attribute section and
            // is removed below, so "Count, Max" still yields two attributes.
            String[] sections = jmxBean.trim().split("(?<!\\\\)\\s", 3); //split on whitespace not escaped by a backslash, into at most 3 parts
            // A line with no unescaped whitespace, including an empty line, is logged and skipped.
            if (sections.length > 1) {
                // Two sections mean the name is empty and the second section holds the attributes.
                // For example, "a\ b:type=X Foo Count,Max" gives bean "a b:type=X", name "Foo" and
                // attributes [Count, Max].
                addJmxBean(new JmxBean(sections[0].replaceAll("\\\\\\s", " "), sections.length == 2 ? "" : StringUtils.removeAllWhiteSpaces(sections[1]), StringUtils.removeAllWhiteSpaces(sections[(sections.length == 2) ? 1 : 2]).split(",")));  //No I18N
            } else {
                JavaAgent.logger.warn("[CustomJMX] Unable to create custom jmxbean improper format: " + jmxBean); // No I18N
            }
        }
        // This is logged even when some lines were skipped.
        JavaAgent.logger.info("[CustomJMX] Custom JMX extenstion initalization successfull"); //no I18N
    }

    @Override
    public String getJMXPrefix() {
        return "JMX-Custom-"; // No I18N
    }

}
