/*
 * Guice provider that always returns the one JmxRmiConnector built in its constructor for the
 * injected RMI port. On the first get it also tries to create a local RMI registry on that port.
 * If creating the registry fails, the error is logged and swallowed, so get still returns the
 * connector. The provider never calls start on the connector.
 */
package tools.jmxtools.mbeanpublisher;

import com.google.inject.Inject;
import com.google.inject.Provider;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jmxtools.guicemodule.MBeanServerRmiPort;

public class JmxRmiConnctorProvider implements Provider<JmxRmiConnector>
{
   private final static Logger logger = LoggerFactory.getLogger(JmxRmiConnctorProvider.class);
   
   private Integer rmiPort;
   private JmxRmiConnector connector = null;
   private boolean isRmiRegistryStarted = false;

   @Inject
   public JmxRmiConnctorProvider(@MBeanServerRmiPort Integer rmiPort)
   {
      this.rmiPort = rmiPort;
      this.connector = new JmxRmiConnector(rmiPort);     
   }
  
   private void startLocalRmiRegistry()
   {
      try
      {
         createRmiRegistry();
      } catch (RemoteException e)
      {
         // Only logged at debug level, so a failed registry creation never stops get from
         // returning the connector.
         logger.debug("could not create Rmi registry. probably already up", e);
      }
   }
   
   private void createRmiRegistry() throws RemoteException 
   {
      try
      {
         logger.info("Starting local rmi registry on port: "+rmiPort);
         LocateRegistry.createRegistry(rmiPort);
      } catch (RemoteException e1)
      {
          logger.error(e1.getMessage(), e1);
         // Rethrown so that startLocalRmiRegistry, which catches it, is the one place that decides
         // to carry on.
         throw e1;
      }
   }

   @Override
   public JmxRmiConnector get()
   {
      if (isRmiRegistryStarted == false)
      {
         startLocalRmiRegistry();
         // Set even when creation failed, so later calls never try to create the registry again.
         isRmiRegistryStarted = true;
      }
      
      return this.connector ;
   }
}
