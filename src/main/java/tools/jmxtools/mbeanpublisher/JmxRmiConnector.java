/*
 * Exposes the platform MBean server through a JMX connector server whose RMI service URL is built
 * from localhost and the given port. start creates and starts a new server each time it is called.
 * stop stops the last one created, if any.
 */
package tools.jmxtools.mbeanpublisher;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jmxtools.utils.RmiServiceUrlBuilder;

public class JmxRmiConnector 
{
   private final static Logger logger = LoggerFactory.getLogger(JmxRmiConnector.class);
   
   private final static String LOCAL_HOST = "localhost";
   private JMXConnectorServer cs;
   private int port;
   private RmiServiceUrlBuilder urlBuilder;
   
   /**
    * Package-private, so only code in this package, such as JmxRmiConnctorProvider, can construct
    * it.
    */
   JmxRmiConnector(Integer rmiPort)
   { 
      this.port = rmiPort;
      this.urlBuilder = new RmiServiceUrlBuilder();
   }

   public void start() throws IOException {
      MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();        
      JMXServiceURL url = urlBuilder.build(LOCAL_HOST, port);
      logger.info("Publishing jxm rmi connector with url: " +url.toString());
      // A null environment map leaves every connector server setting at its default.
      cs = JMXConnectorServerFactory.newJMXConnectorServer(url, null, mBeanServer);        
      cs.start();
   }
   
   public void stop() throws IOException
   {
      // Guards a stop that comes before any start, when no server exists yet.
      if( cs != null)
      {
         cs.stop();
      }
     
   }
   
}
