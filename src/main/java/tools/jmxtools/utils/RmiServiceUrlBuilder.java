/*
 * Builds the RMI connector URL for a JMX server bound as "server" in the RMI registry at the given
 * host and port.
 */
package tools.jmxtools.utils;

import java.net.MalformedURLException;

import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RmiServiceUrlBuilder {

    /** logger */
    private static final Logger logger = LoggerFactory.getLogger(RmiServiceUrlBuilder.class);

    public JMXServiceURL build(String host, int port) {
        String serviceURL = "service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/server";

        try {
            return new JMXServiceURL(serviceURL);
        } catch (MalformedURLException e) {
            logger.error(e.getMessage(), e);
            throw new IllegalArgumentException(e);
        }
    }
}
