/*
 * Holds one library's vendor, product, version and path and writes them as a JSON object, with a
 * Package URL, when all three identity fields are known. The constructor normalizes vendor and
 * version, the setters fill only fields that are still null, and VOID_DEPENDENCY is the shared
 * all-null value that the collector filters out.
 */
package com.calvodex.apminsight.agent.asm;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.metric.MetricConstants;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.com.github.packageurl.PackageURLBuilder;
import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JarDependency implements MetricConstants, JSONStreamAware {

    private String vendor;
    private String product;
    private String version;
    private String path;
    /**
     * Shared all-null instance that the collector compares by reference, so a separately built
     * all-null object is not filtered and serializes as an empty object.
     */
    public static final JarDependency VOID_DEPENDENCY = new JarDependency(null, null, null, null);

    public JarDependency(String vendor, String product, String version, String path) {
        this.vendor = vendor;
        /*
         * Apache vendor names such as "Apache Software Foundation" are shortened to "apache",
         * and versions such as "1.1 r2574.17-SNAPSHOT" keep only the part before the first space.
         */
        if (vendor != null && vendor.toLowerCase().contains("apache") && vendor.contains(" ")) {
            this.vendor = "apache";
        }
        this.product = product;
        this.version = version;
        if (version != null && version.contains(" ")) {
            this.version = version.substring(0, version.indexOf(' '));
        }
        this.path = path;
    }

    public JarDependency(String vendor, String product, String version) {
        this(vendor, product, version, null);
    }

    public JarDependency(String path) {
        this(null, null, null, path);
    }

    public String getVendor() {
        return vendor;
    }

    /**
     * First value wins: a setter fills only a field that is still null, so sources tried later
     * cannot overwrite earlier ones, and the constructor's normalization is not applied here.
     */
    public void setVendor(String vendor) {
        if (this.vendor == null) {
            this.vendor = vendor;
        }
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        if (this.product == null) {
            this.product = product;
        }
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        if (this.version == null) {
            this.version = version;
        }
    }

    public String getPath() {
        return path;
    }

    /**
     * Entries are added even when null; the "purl" key is added only when a Package URL could be
     * built.
     */
    private Map<String, String> getDependencyInfoMap() {
        Map<String, String> dep = new HashMap<>();

        dep.put("vendor", vendor);
        dep.put("product", product);
        dep.put("version", version);
        dep.put("path", path);
        String purl = getpURL();

        if(!StringUtils.isEmptyString(purl)){
            dep.put("purl", purl);
        }

        return dep;
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        // An incomplete dependency serializes as {} instead of a partial object, so it still takes
        // a slot in the sent list.
        if (vendor == null || product == null || version == null) {
            JavaAgent.logger.warn("[ASM] Skipping file, unable to extract all vital info. " + toString());
            JSONObject.writeJSONString(Collections.EMPTY_MAP, out);
            return;
        }

        JSONObject.writeJSONString(getDependencyInfoMap(), out);
    }

    public String getpURL() {
        try {
            if (vendor.contains(" ") || product.contains(" ")|| version.contains(" ")) {
                return "";
            }
            return PackageURLBuilder.aPackageURL().withType("maven").withNamespace(vendor).withName(product).withVersion(version).build().toString();
        } catch (Exception e) {
            JavaAgent.logger.warn("[ASM] Unable to build pURL for dependency: " + path, e);
        }
        return "";
    }

    @Override
    public String toString(){
        return getDependencyInfoMap().toString();
    }
}
