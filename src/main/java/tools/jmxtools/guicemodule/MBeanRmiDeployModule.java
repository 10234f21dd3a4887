/*
 * Guice module that wires the JMX tools. It binds the RMI port under MBeanServerRmiPort and a
 * domain string under DaletMBeanDomain, and it binds the stub factory and the publisher.
 * JmxRmiConnector comes from its provider as a singleton. The no-argument constructor uses port
 * 9999.
 */
package tools.jmxtools.guicemodule;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import tools.jmxtools.mbeanpublisher.JmxRmiConnctorProvider;
import tools.jmxtools.mbeanpublisher.JmxRmiConnector;
import tools.jmxtools.mbeanpublisher.MBeanJxmPublisher;
import tools.jmxtools.mbeanstubfactory.MBeanStubFactory;

public class MBeanRmiDeployModule extends AbstractModule
{  
   private static final Integer DEFAULT_PORT = 9999;
   
   private Integer port;
   
   public MBeanRmiDeployModule(Integer port)
   {
      this.port = port;
   }
   
   public MBeanRmiDeployModule()
   {
      this(DEFAULT_PORT);
   }

   @Override
   protected void configure()
   {   
      bind(Integer.class).annotatedWith(MBeanServerRmiPort.class).toInstance(port);
      bind(String.class).annotatedWith(DaletMBeanDomain.class).toInstance("com.dalet");
      bind(MBeanStubFactory.class);
      bind(MBeanJxmPublisher.class);
      // Singleton scope makes Guice call the provider's get, and so attempt the registry start,
      // once per injector for this binding.
      bind(JmxRmiConnector.class).toProvider(JmxRmiConnctorProvider.class).in(Singleton.class);
      
   }
   
}
