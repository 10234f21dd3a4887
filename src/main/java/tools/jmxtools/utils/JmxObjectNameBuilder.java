/*
 * Turns a type label, or a class's simple name, into a JMX ObjectName of the form
 * domain:type=label under the MBean domain that Guice injects; a name the JMX library rejects is
 * logged and rethrown as IllegalArgumentException.
 */
package tools.jmxtools.utils;

import com.google.inject.Inject;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jmxtools.guicemodule.DaletMBeanDomain;

public class JmxObjectNameBuilder {

    /** logger */
    private static final Logger logger = LoggerFactory.getLogger(JmxObjectNameBuilder.class);

    private String mbeanDomain;

    @Inject
    public JmxObjectNameBuilder(@DaletMBeanDomain String mbeanDomain) {
        this.mbeanDomain = mbeanDomain;
    }

    public ObjectName build(String type) {
        try {
            // For domain "app" and type "Cache" this gives app:type=Cache; a type containing a
            // comma or equals sign makes the name malformed.
            return new ObjectName(mbeanDomain + ":type=" + type);
        } catch (MalformedObjectNameException e) {
            logger.error(e.getMessage(), e);
            throw new IllegalArgumentException(e);
        } catch (NullPointerException e) {
            logger.error(e.getMessage(), e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Only the simple name is used, so same-named classes from different packages map to one
     * ObjectName.
     */
    public ObjectName build(Class<?> cls) {
        return build(cls.getSimpleName());
    }
}
