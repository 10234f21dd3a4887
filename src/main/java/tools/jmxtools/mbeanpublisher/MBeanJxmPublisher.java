/*
 * Registers and unregisters local MBean implementations in the platform MBean server.
 * JmxObjectNameBuilder builds the ObjectName from the interface class alone. So unregistering
 * needs only that interface. The builder is the only source of names, so publish and
 * unregisterMBean agree as long as they get the same interface.
 */
package tools.jmxtools.mbeanpublisher;

import com.google.inject.Inject;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jmxtools.utils.JmxObjectNameBuilder;

public class MBeanJxmPublisher
{
   private final static Logger logger = LoggerFactory.getLogger(MBeanJxmPublisher.class);
   
   private JmxObjectNameBuilder objectNameBuilder;
   private MBeanServer mBeanServer;
   
   @Inject
   public MBeanJxmPublisher(JmxObjectNameBuilder objectNameBuilder)
   {
      this.objectNameBuilder = objectNameBuilder;
      this.mBeanServer = ManagementFactory.getPlatformMBeanServer();
   }
   
   /**
    * S extends T makes the compiler check that the instance implements the interface.
    * registerMBean throws InstanceAlreadyExistsException if that name is already registered.
    */
   public <T, S extends T> void publish(Class<T> mbeanIfc, S mbean) 
         throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException
   {
      ObjectName objectName = objectNameBuilder.build(mbeanIfc);
      logger.info("Publishing Mbean. objectName -> "+objectName.toString());
      mBeanServer.registerMBean(mbean, objectName);
  }
   
   public void  unregisterMBean(Class<?> mbeanIfc) throws MBeanRegistrationException, InstanceNotFoundException 
   {
      // The name is rebuilt from the interface, so this must be the same interface class that was
      // given to publish.
      ObjectName objectName = objectNameBuilder.build(mbeanIfc);
      mBeanServer.unregisterMBean(objectName);  
}
}
