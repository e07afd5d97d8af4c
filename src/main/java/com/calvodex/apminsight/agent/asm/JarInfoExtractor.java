/*
 * Finds the Maven coordinates of a jar from its path. It reads META-INF/maven pom.properties or
 * pom.xml entries first, and falls back to the manifest's main attributes only when that finds
 * nothing. Each reader opens the jar on its own and yields at most one JarDependency.
 * extractJarInfo never returns an empty list: skipped file types and jars where both readers fail
 * each produce a single VOID_DEPENDENCY.
 */
package com.calvodex.apminsight.agent.asm;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JarInfoExtractor {

    /**
     * These key names serve as both the pom.properties keys and the pom.xml element names, so both
     * readers look up the same three values.
     */
    private static final String GROUP_ID = "groupId";
    private static final String ARTIFACT_ID = "artifactId";
    private static final String VERSION = "version";

    public List<JarDependency> extractJarInfo(String jarfile) {
        List<JarDependency> dependencies = new ArrayList<>();
        // Names ending in -sources.jar, -javadoc.jar, -src.jar or -doc.jar, and paths that
        // isEmptyString rejects, go to the else branch and get only the placeholder.
        if (!StringUtils.isEmptyString(jarfile) && !jarfile.endsWith("-sources.jar") && !jarfile.endsWith("-javadoc.jar") && !jarfile.endsWith("-src.jar") && !jarfile.endsWith("-doc.jar")) {
            List<JarDependency> dep = extractGAVsFromPomFile(jarfile);

            // The pom reader always returns a list, possibly empty. The manifest reader may return
            // null, which is why the next check tests for null.
            if(dep.isEmpty()) {
            	dep = parseManifest(jarfile);
            }
            
            if(dep != null && !dep.isEmpty()) {
            	dependencies.addAll(dep);
            }
        }else {
            // Not able to extract dependency for this type of jar file.
            dependencies.add(JarDependency.VOID_DEPENDENCY);

        }
        // Either jar not downloaded/available or unable to extract manifest info.
        if(dependencies.isEmpty()) {
            // This is reached when neither the pom nor the manifest gave a full set of three
            // values, so callers still receive exactly one element.
            dependencies.add(JarDependency.VOID_DEPENDENCY);
        }

        return dependencies;
    }

    private List<JarDependency> parseManifest(String jarfile) {
        try (JarFile jar = new JarFile(jarfile)) {
            List<JarDependency> dependencies = null;
            String version = null, product = null, vendor = null;
            // JarFile.getManifest returns null when the jar has no manifest. The
            // NullPointerException that follows is caught below, which logs a warning and returns
            // null.
            Attributes attributes = jar.getManifest().getMainAttributes();
            // A later matching attribute overwrites an earlier one, so when both
            // Implementation-Version and Bundle-Version are present, the one met last in iteration
            // wins.
            for (Map.Entry<Object, Object> attribute : attributes.entrySet()) {
                String key = attribute.getKey().toString();
                if (key.equalsIgnoreCase(Attributes.Name.IMPLEMENTATION_VERSION.toString()) || key.equalsIgnoreCase("Bundle-Version") || key.equalsIgnoreCase(Attributes.Name.SPECIFICATION_VERSION.toString())) {
                    version = attribute.getValue().toString();
                }else if (key.equalsIgnoreCase(Attributes.Name.IMPLEMENTATION_TITLE.toString()) || key.equalsIgnoreCase("Bundle-Name") || key.toLowerCase().contains("title") || key.equalsIgnoreCase(Attributes.Name.SPECIFICATION_TITLE.toString())) {
                    // The else-if order matters: a key is tested for version first, so only keys
                    // that missed the version test reach the title test. Any key containing
                    // "title", such as "X-Title", also sets the product.
                    product = attribute.getValue().toString();
                }else if (key.equalsIgnoreCase(Attributes.Name.IMPLEMENTATION_VENDOR.toString()) || key.equalsIgnoreCase(Attributes.Name.IMPLEMENTATION_VENDOR_ID.toString()) || key.toLowerCase().contains("vendor") || key.equalsIgnoreCase(Attributes.Name.SPECIFICATION_VENDOR.toString())) {
                    vendor = attribute.getValue().toString();
                }
            }

            // All three values must be found. If any is missing, the result stays null and the
            // caller falls back to the placeholder.
            if (vendor != null && product != null && version != null) {
                dependencies = new ArrayList<>();
                dependencies.add(new JarDependency(vendor, product, version, jarfile));
            }
            return dependencies;
        } catch (Throwable e) {
            JavaAgent.logger.warn("[ASM] Unable to extract manifest info of dependency " + jarfile);
        }
        return null;
    }

    private List<JarDependency> extractGAVsFromPomFile(String jarFile) {
        List<JarDependency> dependencies = new ArrayList<>();
        try (JarFile jar = new JarFile(jarFile)) {
            String groupId = null;
            String artifactId = null;
            String version = null;

            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();

                // Every matching entry overwrites all three values, with null where a key is
                // absent. In a jar holding several poms, a later incomplete entry can therefore
                // wipe values taken from an earlier one.
                if (name.startsWith("META-INF/maven/") && name.endsWith("pom.properties")) {
                    try (InputStream is = jar.getInputStream(entry)) {
                        Properties props = new Properties();
                        props.load(is);
                        groupId = props.getProperty(GROUP_ID);
                        artifactId = props.getProperty(ARTIFACT_ID);
                        version = props.getProperty(VERSION);
                    }
                }else if (name.endsWith("pom.xml") && name.contains("META-INF/maven/")) {
                    try (InputStream xmlStream = jar.getInputStream(entry)) {
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        factory.setNamespaceAware(false);
                        // Do not resolve external entities or DTDs from jar contents
                        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                        DocumentBuilder builder = factory.newDocumentBuilder();
                        Document doc = builder.parse(xmlStream);
                        doc.getDocumentElement().normalize();

                        // Only direct children of the root are read, so versions nested under
                        // dependencies or plugins are never taken for the project's own.
                        Element project = doc.getDocumentElement();
                        groupId = getDirectChildText(project, GROUP_ID);
                        artifactId = getDirectChildText(project, ARTIFACT_ID);
                        version = getDirectChildText(project, VERSION);

                        // When the project omits groupId or version, the first parent element
                        // anywhere in the document supplies the missing ones. The artifactId is
                        // never inherited.
                        if ((groupId == null || version == null)) {
                            NodeList parents = doc.getElementsByTagName("parent");
                            if (parents.getLength() > 0) {
                                Element parent = (Element) parents.item(0);
                                if (groupId == null) groupId = getDirectChildText(parent, GROUP_ID);
                                if (version == null) version = getDirectChildText(parent, VERSION);
                            }
                        }
                    } catch (Exception e) {
                        // Ignore parse errors.
                    }
                }
                // The loop stops at the first point where all three values are set, so a later
                // entry cannot replace a complete set.
                if (groupId != null && artifactId != null && version != null) {
                    break;
                }
            }
            if (groupId != null && artifactId != null && version != null) {
                dependencies.add(new JarDependency(groupId, artifactId, version, jarFile));
            }
        } catch (IOException ex) {
            // Only IOException is handled here. XML parse errors are swallowed inside the loop, so
            // a broken pom.xml simply leaves the values unset.
            JavaAgent.logger.debug("Unable to extract GAV from pom file. Exception: " + ex.getMessage());
        }
        return dependencies;
    }

    // Helper to get text content of a direct child tag
    private static String getDirectChildText(Element parent, String tagName) {
        // The method returns the trimmed text of the first element child with an exact name match,
        // or null. For example, <project><parent><version>1</version></parent></project> gives
        // null for the project's version.
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && tagName.equals(n.getNodeName())) {
                return n.getTextContent().trim();
            }
        }
        return null;
    }
}
