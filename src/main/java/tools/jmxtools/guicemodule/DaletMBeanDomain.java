/*
 * Guice binding annotation, kept at runtime and allowed only on parameters, that tags the domain
 * String bound by MBeanRmiDeployModule.
 */
package tools.jmxtools.guicemodule;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Target({ ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface DaletMBeanDomain
{
   
}
