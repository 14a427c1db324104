package com.adventnet.zoho.db.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of one language. A key that the messages don't hold stands for itself, so plain
 * text passed as a key comes back as it is.
 */
public class I18NMap {

   private final Locale locale;
   private final ResourceBundle bundle;

   I18NMap(Locale locale, ResourceBundle bundle) {
      this.locale = locale;
      this.bundle = bundle;
   }

   public Locale getLocale() {
      return locale;
   }

   /** The message for the key. */
   public String g(String key) {
      if (key == null) {
         return null;
      }
      if (bundle != null) {
         try {
            return bundle.getString(key);
         } catch (MissingResourceException e) {
            return key;
         }
      }
      return key;
   }

   /** The message for the key with its places {0}, {1}… filled from args. */
   public String f(String key, Object... args) {
      String message = g(key);
      if (message == null || args == null || args.length == 0) {
         return message;
      }
      MessageFormat format = new MessageFormat(message.replace("'", "''"), locale);
      return format.format(args);
   }
}
