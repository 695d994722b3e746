/*
 * Spring factory bean that builds a JGroups JChannel from a protocol configuration string,
 * connects it to the named cluster and closes it on destroy. afterPropertiesSet first writes
 * JVM-wide system properties for JGroups logging and for the optional UDP multicast address and
 * port, then lets the base class create the instance. A channel setting of "disable" or "skip"
 * yields no channel at all.
 */
package com.calvitro.kernel.persistence.event;

import org.jgroups.Channel;
import org.jgroups.JChannel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.config.AbstractFactoryBean;
import org.springframework.util.StringUtils;

public class ChannelBeanFactory extends AbstractFactoryBean<JChannel> {
    private static final Logger LOG = LoggerFactory.getLogger(ChannelBeanFactory.class);
    private String channelProps;
    private String clusterName;
    private String jgroupsMcastAddr;
    private String jgroupsMcastPort;

    @Override
    public void afterPropertiesSet() throws Exception {
        System.setProperty("jgroups.logging.log_factory_class", JGroupsCustomLoggerFactory.class.getName());
        if (StringUtils.hasText(jgroupsMcastAddr)) {
            System.setProperty("jgroups.udp.mcast_addr", jgroupsMcastAddr);
        }
        if (StringUtils.hasText(jgroupsMcastPort)) {
            System.setProperty("jgroups.udp.mcast_port", jgroupsMcastPort);
        }
        // This must come after the system properties are set: for a singleton, the base class
        // creates the channel here.
        super.afterPropertiesSet();
    }

    public Class<?> getObjectType() {
        return Channel.class;
    }

    protected JChannel createInstance() throws Exception {
        // The check ignores case. With "default" or "enable", the setter leaves channelProps null,
        // and that null is then passed to the JChannel constructor.
        if (!"disable".equalsIgnoreCase(channelProps) && !"skip".equalsIgnoreCase(channelProps)) {
            LOG.info("Creating channel for cluster " + clusterName + " > " + channelProps);
            JChannel jChannel = new JChannel(channelProps);
            jChannel.connect(clusterName);
            return jChannel;
        } else {
            LOG.info("Skipping configuration of jgrops channel");
            return null;
        }
    }

    @Required
    public void setChannelProperties(String channelProps) {
        // "default", "enable" and blank values leave channelProps unset
        if (!"default".equalsIgnoreCase(channelProps) && !"enable".equalsIgnoreCase(channelProps) && StringUtils.hasText(channelProps)) {
            this.channelProps = channelProps;
        }
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    protected void destroyInstance(JChannel instance) throws Exception {
        super.destroyInstance(instance);
        // The null check is needed because createInstance returns null when the channel is
        // disabled or skipped.
        if (instance != null)
            instance.close();
    }

    public void setJgroupsMcastAddr(String jgroupsMcastAddr) {
        this.jgroupsMcastAddr = jgroupsMcastAddr;
    }

    public void setJgroupsMcastPort(String jgroupsMcastPort) {
        this.jgroupsMcastPort = jgroupsMcastPort;
    }
}
