/*
 * Classifies where the agent runs and returns a host-type string, recording side results as system
 * properties. getHostType checks environment variables and container marker files first, then
 * probes cloud metadata endpoints over HTTP through one shared client, and finally falls back to a
 * user-supplied property. The returned value groups some platforms: Kubernetes and Podman both
 * report DOCKER. actualHostType keeps a separate label, which is read through getActualHostType.
 * Detection may set is.autoscale.environment, cloud.instance.id and apminsight.hostname.
 */
package com.calvodex.apminsight.agent.jvm;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.communication.http.HttpClientBuilder;
import com.calvodex.apminsight.agent.communication.http.HttpConfig;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.hc.client5.http.classic.methods.HttpGet;
import com.calvodex.org.apache.hc.client5.http.classic.methods.HttpPut;
import com.calvodex.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import com.calvodex.org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import com.calvodex.org.apache.hc.core5.http.io.entity.EntityUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostEnvIdentifier implements JavaAgentConstants {
    /**
     * Starts empty and is overwritten by each check that matches, so it can differ from the value
     * getHostType returns.
     */
    private static String actualHostType = "";
    public static String getHostType () {
        // This check does not return; detection goes on, so OPENSHIFT survives only if no later
        // check writes actualHostType.
        if (System.getenv("OPENSHIFT_BUILD_NAMESPACE") != null) {
            JavaAgent.logger.info("Agent is hosted in OpenShift");
            actualHostType = "OPENSHIFT";
        }

        // Kubernetes is checked before the Docker and Podman marker files, so a pod that also has
        // /.dockerenv is labelled KUBERNETES while still returning DOCKER, with the autoscale
        // property forced to true.
        if (isKubernetes()) {
            JavaAgent.logger.info("Agent is hosted in Kubernetes");
            System.setProperty("is.autoscale.environment","true");
            actualHostType = "KUBERNETES";
            return "DOCKER";
        }
        if (isDocker()) {
            JavaAgent.logger.info("Agent is hosted in DOCKER");
            actualHostType = "DOCKER";
            return "DOCKER";
        }
        if (isPodman()) {
            JavaAgent.logger.info("Agent is hosted in PODMAN");
            actualHostType = "DOCKER";
            return "DOCKER";
        }
        if(System.getenv("WEBSITE_SITE_NAME") != null) {
            JavaAgent.logger.info("Agent is hosted in AZURE WEBAPP service");
            actualHostType = "AZURE";
            return "AZURE";
        }
        // One client is shared by every metadata probe below; if it cannot be built, all network
        // probes are skipped and only the custom-property fallback applies.
        CloseableHttpClient httpClient;
        try {
            httpClient = new HttpClientBuilder()
                    .setHttpConfig(new HttpConfig(2, 1))
                    .build();
        }catch (Exception e) {
            JavaAgent.logger.error("[HostEnvIdentifier] Error initializing HttpClient",e);
            return getFallbackHostType();
        }
        // EC2 probe: a 200 on the instance-id path means AWS, and the response body is stored as
        // cloud.instance.id before autoscale detection runs.
        try {
            HttpGet request = new HttpGet("http://169.254.169.254/latest/meta-data/instance-id");
            CloseableHttpResponse response = httpClient.execute(request);
            if (response.getCode() == 200) {
                JavaAgent.logger.info("Agent is hosted in AWS EC2");
                String ec2InstanceID = EntityUtils.toString(response.getEntity());
                System.setProperty("cloud.instance.id",ec2InstanceID);
                detectAutoscaleEnv("AWS",httpClient,null);
                actualHostType = "AWS";
                return "AWS";
            } else if (response.getCode() == 401) {
                HttpPut tokenReq = new HttpPut("http://169.254.169.254/latest/api/token");
                tokenReq.addHeader("X-aws-ec2-metadata-token-ttl-seconds",30);
                String token = EntityUtils.toString(httpClient.execute(tokenReq).getEntity());
                request.addHeader("X-aws-ec2-metadata-token",token);
                response = httpClient.execute(request);
                if(response.getCode() == 200) {
                    JavaAgent.logger.info("Agent is hosted in AWS EC2");
                    String ec2InstanceID = EntityUtils.toString(response.getEntity());
                    System.setProperty("cloud.instance.id",ec2InstanceID);
                    detectAutoscaleEnv("AWS",httpClient,token);
                    actualHostType = "AWS";
                    return "AWS";
                }
            }
        } catch (Throwable e) {
            //Do nothing
        }

        // Every probe catches all Throwables, including connection failures, so a failed probe
        // just moves on to the next platform. The Fargate probe uses ECS_CONTAINER_METADATA_URI
        // when it is set and a fixed task-metadata address otherwise. A 200 returns AWS and sets
        // autoscale to true without writing actualHostType or cloud.instance.id.
        try {
                String uri = System.getenv("ECS_CONTAINER_METADATA_URI");
                uri = (uri == null) ? "http://169.254.170.2/v2/metadata" : uri;
                HttpGet request = new HttpGet(uri);
                CloseableHttpResponse response = httpClient.execute(request);
                if (response.getCode() == 200) {
                    JavaAgent.logger.info("Agent is hosted in AWS Fargate");
                    System.setProperty("is.autoscale.environment","true");
                    return "AWS";
                }
            }catch (Throwable t) {
                //Do nothing
        }

        // Azure VM probe: the request carries the Metadata: true header, and a 200 on the
        // maintenance path counts as Azure.
        try {
            HttpGet request = new HttpGet("http://169.254.169.254/metadata/v1/maintenance");
            request.addHeader("Metadata","true");
            CloseableHttpResponse response = httpClient.execute(request);
            if(response.getCode() == 200) {
                JavaAgent.logger.info("Agent is hosted in AZURE VM");
                detectAutoscaleEnv("AZURE",httpClient,null);
                actualHostType = "AZURE";
                return "AZURE";
            }
        }catch (Throwable e) {
            //Do nothing
        }
        try {
            // GCP probe: the request carries the Metadata-Flavor: Google header, and no autoscale
            // detection runs for GCP.
            HttpGet request = new HttpGet("http://metadata.google.internal/computeMetadata/v1/instance/id");
            request.addHeader("Metadata-Flavor","Google");
            CloseableHttpResponse response = httpClient.execute(request);
            if(response.getCode() == 200) {
                JavaAgent.logger.info("Agent is hosted in GCP");
                actualHostType = "GCP";
                return "GCP";
            }
        }catch (Throwable e) {
            //Do nothing
        }
        // Reached only when no probe matched; a failure to close is ignored because the result no
        // longer depends on the client.
        try {
            httpClient.close();
        }catch (Throwable e) {
            //Do nothing
        }
        return getFallbackHostType();
    }

    /**
     * Always writes is.autoscale.environment, as true or false, and uses false when the query
     * throws or returns anything other than 200. For AWS, a 200 from the target-lifecycle-state
     * path is enough. For Azure, the vmScaleSetName text body is read, and true is set only when
     * StringUtils.isEmptyString reports it empty. Any other hostType leaves the value false.
     */
    private static void detectAutoscaleEnv(String hostType, CloseableHttpClient httpClient, String token) {
        boolean isCloudEnv = false;
        try {
            switch (hostType) {
                case "AWS":
                    HttpGet request = new HttpGet("http://169.254.169.254/latest/meta-data/autoscaling/target-lifecycle-state");
                    if(token!=null) {
                        request.addHeader("X-aws-ec2-metadata-token",token);
                    }
                    CloseableHttpResponse response = httpClient.execute(request);
                    if (response.getCode() == 200) {
                        isCloudEnv = true;
                    }
                    break;
                case "AZURE":
                    request = new HttpGet("http://169.254.169.254/metadata/instance/compute/vmScaleSetName?api-version=2023-11-15&format=text");
                    request.addHeader("Metadata", "true");
                    response = httpClient.execute(request);
                    if (response.getCode() == 200) {
                        String scaleSetName =  EntityUtils.toString(response.getEntity());
                        if (StringUtils.isEmptyString(scaleSetName)) {
                            isCloudEnv = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }catch (Throwable th) {
            JavaAgent.logger.warn("Unable to detect autoscaling env, Exception: "+th.getMessage());
        }
        JavaAgent.logger.info("Agent hosted in cloud env: "+isCloudEnv);
        System.setProperty("is.autoscale.environment",Boolean.toString(isCloudEnv));
    }

    /**
     * KUBERNETES_SERVICE_HOST alone decides the result; a missing or empty HOSTNAME still counts
     * as Kubernetes and just leaves apminsight.hostname unset.
     */
    private static boolean isKubernetes () {
        if (System.getenv("KUBERNETES_SERVICE_HOST") != null) {
            String hostname = System.getenv("HOSTNAME");
            if (!StringUtils.isEmptyString(hostname)) {
                System.setProperty("apminsight.hostname", hostname);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns agent.host.environment upper-cased, so onprem becomes ONPREM; without the property
     * the result is the empty string, the same value used when cloud detection is off.
     */
    private static String getFallbackHostType() {
        String hostType = System.getProperty("agent.host.environment");
        if(hostType!=null) {
            JavaAgent.logger.info("Agent is hosted in custom environment: "+hostType);
            return hostType.toUpperCase();
        }
        return "";
    }
    /**
     * /.dockerenv alone decides the result. The container-id lookup that follows only tries to set
     * apminsight.hostname, and true is returned even when it fails or finds nothing.
     */
    private static boolean isDocker () {
        File dockerenvFile = new File(File.separator + ".dockerenv");
        if(dockerenvFile.exists()) {
            String dockId = null;
            File dockerFile = new File("/proc/self/cgroup");
            BufferedReader reader = null;
            try {
                if(dockerFile.exists() && dockerFile.canRead()){
                    reader = new BufferedReader(new FileReader(dockerFile));
                    String line;
                    String[] parts;
                    Matcher m;
                    // Matches the path field of a cgroup line whose controller list starts with
                    // cpu and captures the hex id in group 2. For example,
                    // 12:cpu,cpuacct:/docker/3f2a9c splits into three parts and yields 3f2a9c.
                    Pattern p = Pattern.compile("^/(docker/|lxc/|.+?/docker-|ecs/.+?/|kubepods/.+?/)([a-f0-9]+)($|\\.scope|/kubepods.*)");
                    while((line=reader.readLine())!=null) {
                        parts = line.split(":");
                        if (parts.length != 3 || !parts[1].matches("^cpu(.+|$)")) continue;
                        m = p.matcher(parts[2]);
                        if(!m.matches()) continue;
                        dockId = m.group(2);
                        break;
                    }
                    reader.close();
                }

                // Fallback when cgroup gives no id: takes the segment after docker/containers/ on
                // the first line holding that marker exactly once, so
                // .../docker/containers/ab12/hostname gives ab12. This file is opened without an
                // existence check, so an IOException is logged and ends the lookup.
                if(dockId == null) {
                    dockerFile = new File("/proc/self/mountinfo");
                    reader = new BufferedReader(new FileReader(dockerFile));
                    String line;
                    String[] parts;
                    while((line=reader.readLine()) != null) {
                        parts = line.split("docker/containers/");
                        if(parts.length!=2) continue;
                        dockId = parts[1].split("/",2)[0];
                        break;
                    }
                    reader.close();
                }

                // A hostname set earlier, such as by the Kubernetes check, is not replaced by the
                // container id.
                if(dockId!=null && System.getProperty("apminsight.hostname") == null) {
                    System.setProperty("apminsight.hostname",dockId);
                }
            }catch (IOException ioe) {
                JavaAgent.logger.warn("Exception while trying to get container ID for Docker : " + ioe.getMessage());
            } finally {
                // Closes whichever reader is still referenced, including when an exception
                // interrupted a read.
                if(reader!=null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        JavaAgent.logger.warn("Exception while closing reader for Docker : " + e.getMessage());
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Same shape as isDocker, but for /run/.containerenv: the file alone decides the result. The
     * id comes from the first source that yields one, in this order: an id line in .containerenv,
     * the cgroup cpu line, then a segment after overlay-containers/ in mountinfo.
     */
    private static boolean isPodman() {
        File containerEnvFile = new File("/run/.containerenv");
        if(containerEnvFile.exists()) {
            String dockId = null;
            BufferedReader reader = null;
            try {
                if(containerEnvFile.canRead()) {
                    reader = new BufferedReader(new FileReader(containerEnvFile));
                    String line;
                    Matcher m;
                    // A trimmed line id="9b1c" yields 9b1c; the quotes are required and only
                    // lowercase hex matches.
                    Pattern p = Pattern.compile("^id=\"([a-f0-9]+)\"");
                    while((line=reader.readLine())!=null) {
                        line = line.trim();
                        m = p.matcher(line);
                        if(!m.matches()) continue;
                        dockId = m.group(1);
                        break;
                    }
                    reader.close();
                    // Nulling the reader after each close stops the finally block from closing an
                    // already closed reader.
                    reader = null;
                }

                String[] parts;
                String line;
                if(dockId == null) {
                    File cgroupFile = new File("/proc/self/cgroup");
                    if(cgroupFile.exists() && cgroupFile.canRead()){
                        reader = new BufferedReader(new FileReader(cgroupFile));
                        Matcher m;
                        Pattern p = Pattern.compile("^/(docker/|lxc/|.+?/docker-|ecs/.+?/|kubepods/.+?/)([a-f0-9]+)($|\\.scope|/kubepods.*)");
                        while((line=reader.readLine())!=null) {
                            parts = line.split(":");
                            if (parts.length != 3 || !parts[1].matches("^cpu(.+|$)")) continue;
                            m = p.matcher(parts[2]);
                            if(!m.matches()) continue;
                            dockId = m.group(2);
                            break;
                        }
                        reader.close();
                        reader = null;
                    }
                }

                if(dockId == null) {
                    File mountinfoFile = new File("/proc/self/mountinfo");
                    if(mountinfoFile.exists() && mountinfoFile.canRead()){
                        reader = new BufferedReader(new FileReader(mountinfoFile));
                        while((line=reader.readLine()) != null) {
                            parts = line.split("overlay-containers/");
                            if(parts.length!=2) continue;
                            dockId = parts[1].split("/",2)[0];
                            break;
                        }
                        reader.close();
                        reader = null;
                    }
                }

                if(dockId!=null && System.getProperty("apminsight.hostname") == null) {
                    System.setProperty("apminsight.hostname",dockId);
                }
            }catch (IOException ioe) {
                JavaAgent.logger.warn("Exception while trying to get container ID for Podman : " + ioe.getMessage());
            } finally {
                if(reader!=null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        JavaAgent.logger.warn("Exception while closing reader for Podman : " + e.getMessage());
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Holds the label from the latest getHostType run. It keeps its previous value when only the
     * fallback or Fargate path returned, so OPENSHIFT remains if nothing later matched.
     */
    public static String getActualHostType () {
        return actualHostType;
    }
}
