// Stand-in for the maker's bean framework: a bean is created by name from the classes listed in the resource beans.properties; a bean class with a String constructor is made for the scope (a space) given.
package com.adventnet.mfw.bean;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BeanUtil {
  private static Properties beans;

  private static synchronized Properties beans() throws IOException {
    if (beans == null) {
      Properties props = new Properties();
      InputStream in = BeanUtil.class.getClassLoader().getResourceAsStream("beans.properties");
      if (in != null) {
        try {
          props.load(in);
        } finally {
          in.close();
        }
      }
      beans = props;
    }
    return beans;
  }

  public static Object lookup(String name) throws Exception {
    String className = beans().getProperty(name);
    if (className == null) {
      throw new IllegalArgumentException("No bean named " + name);
    }
    return Class.forName(className, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
  }

  public static Object lookup(String name, String scope) throws Exception {
    String className = beans().getProperty(name);
    if (className == null) {
      throw new IllegalArgumentException("No bean named " + name);
    }
    Class<?> type = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
    try {
      return type.getDeclaredConstructor(String.class).newInstance(scope);
    } catch (NoSuchMethodException unscoped) {
      return type.getDeclaredConstructor().newInstance();
    }
  }
}
