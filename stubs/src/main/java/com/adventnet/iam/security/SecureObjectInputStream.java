// Stand-in for the sign-in service's safe deserialisation: reads only objects of java.lang, java.util and java.math classes (and arrays of them).
package com.adventnet.iam.security;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class SecureObjectInputStream extends ObjectInputStream {
  public SecureObjectInputStream(InputStream in) throws IOException {
    super(in);
  }

  @Override
  protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
    String name = desc.getName().replaceFirst("^\\[+L?", "").replaceFirst(";$", "");
    if (name.length() > 1 && !name.startsWith("java.lang.") && !name.startsWith("java.util.") && !name.startsWith("java.math.")) {
      throw new InvalidClassException(desc.getName(), "not allowed to be read");
    }
    return super.resolveClass(desc);
  }
}
