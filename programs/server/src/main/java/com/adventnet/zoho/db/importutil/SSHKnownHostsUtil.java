/*
 * Stores SSH known-host keys in database rows and serves them to JSch through the
 * HostKeyRepository interface. Each row holds the host, key type, Base64 key text and fingerprint,
 * which the index constants below address. Writes and deletes each run inside a new transaction
 * through a callback, and any failure becomes a ZDBException. Lookups run named queries through
 * SQLQueryAPI and rebuild HostKey objects by Base64-decoding the stored key. The check methods
 * compare keys as Base64 text and report whether a host is unknown, matches or has changed.
 */
package com.adventnet.zoho.db.importutil;

import com.adventnet.persistence.ZDBPackageAccessUtil;
import com.adventnet.zoho.db.common.ZDBException;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.UserInfo;
import com.zoho.reports.framework.query.SQLQueryAPI;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSHKnownHostsUtil implements HostKeyRepository {

      /**
       * Number of columns each query row is filled to; the four constants after it index into that
       * row array.
       */
      public static final int SSHKNOWNHOSTS_FIELD_LENGTH=4;
      public static final int SSHHOST=0;
      public static final int SSHKEYTYPE=1;
      public static final int SSHKEY=2;
      public static final int SSHKEY_FINGERPRINT=3;
      /**
       * Returned by check when the lookup fails. It is negative, so it cannot collide with JSch's
       * OK, NOT_INCLUDED or CHANGED codes.
       */
      public static final int SSHKNOWNHOST_ERROR = -1;
      
      private static Logger logger = Logger.getLogger(SSHKnownHostsUtil.class.getName());

      /**
       * Delegates to the package-private overload with a new JSch instance, which is needed only
       * to compute the fingerprint.
       */
      public void add(HostKey knownHostkey,UserInfo ui)
      {
          add(knownHostkey, new JSch() );
      }

      /**
       * Inserts one row per call in its own transaction. Because this method declares no throws
       * clause, the ZDBException thrown on failure must be unchecked, and it carries the host name
       * for the error message.
       */
      void add(final HostKey knownHostKey,final JSch jsch)
      {
          ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
          {
              public boolean executeCode(Object callBackData) throws Exception
              {
                  // The key is stored as JSch's getKey text, which is Base64; getHostKey relies on
                  // this when it decodes the column.
                  SQLQueryAPI.executeUpdate("ADDSSHKnownHost", new Object[][]{{"SSHHOSTNAME",knownHostKey.getHost()},{"SSHKEYTYPE",knownHostKey.getType()},{"SSHKEY",knownHostKey.getKey()},{"SSHKEYFINGERPRINT",knownHostKey.getFingerPrint(jsch)}}, null);
                  return true;
              }
          };
          try
          {
              ZDBPackageAccessUtil.invokeInNewTransaction(iit,null);
          }
          catch (Exception e)
          {
              throw new ZDBException(ZDBImportErrorCodes.ADD_SSH_HOSTKEY_FAILED, new String[]{knownHostKey.getHost()}, e, "");
          }
          
          
      }

      /**
       * Returns NOT_INCLUDED when the host has no rows, OK when any stored key equals the offered
       * one, and CHANGED otherwise. For example, a host with two stored keys, neither equal, gives
       * CHANGED. Any exception is logged and gives SSHKNOWNHOST_ERROR.
       */
      public int check(String hostName,byte[] key)
      {
          try
          {
              ArrayList<Object[]> knownHostFields = getKnownHostFields(hostName);
              // Wrapping the raw bytes in a HostKey and calling getKey turns them into the same
              // Base64 text that add stores, so a plain string comparison works.
              String keyString = new HostKey(hostName,key).getKey();
              if(knownHostFields == null) return SSHKNOWNHOST_ERROR;
              if(knownHostFields.size() == 0) return HostKeyRepository.NOT_INCLUDED;
              // A host with stored keys but no matching key yields CHANGED, not
              // NOT_INCLUDED. Only an empty result means the host is unknown.
              for(Object[] hk : knownHostFields) if( keyString.equals(hk[SSHKEY]) ) return HostKeyRepository.OK;
              return HostKeyRepository.CHANGED;
          }
          catch (Exception e)
          {
              logger.log(Level.SEVERE,"Stack Trace : ",e);
          }
          return SSHKNOWNHOST_ERROR;
      }

      /**
       * Same outcome rules as the byte overload, but the key must already be in the stored Base64
       * text form, because it is compared without conversion.
       */
      public int check(String hostName,String key)
      {
          try
          {
              ArrayList<Object[]> knownHostFields = getKnownHostFields(hostName);
              if(knownHostFields == null) return SSHKNOWNHOST_ERROR;
              if(knownHostFields.size() == 0) return HostKeyRepository.NOT_INCLUDED;
              for(Object[] hk : knownHostFields) if( key.equals(hk[SSHKEY]) ) return HostKeyRepository.OK;
              return HostKeyRepository.CHANGED;
          }
          catch (Exception e)
          {
              logger.log(Level.SEVERE,"Stack Trace : ",e);
          }
          return SSHKNOWNHOST_ERROR;
      }

      /**
       * Rebuilds a HostKey for every stored row. Any failure, including a null result from the
       * lookup or a bad Base64 value, is logged, and null is returned instead of a partial array.
       */
      public HostKey[] getHostKey()
      {
          HostKey[] hostKeys= null;
          try
          {
              ArrayList<Object[]> knownHostFields = getKnownHostFields();
              hostKeys = new HostKey[knownHostFields.size()];
              for(int i=0;i<knownHostFields.size();i++)
              {
                  final Object[] knownHost = knownHostFields.get(i);
                  final String host = (String)knownHost[SSHHOST];
                  final String key = (String)knownHost[SSHKEY];
                  final String type = (String)knownHost[SSHKEYTYPE];
                  // The stored type name is mapped back to a JSch type constant, and the Base64
                  // key text is decoded to raw bytes, reversing what add wrote.
                  hostKeys[i]=new HostKey(host,HostKeyType.name2type(type),Base64.getDecoder().decode(key));
              }
          }
          catch (Exception e)
          {
              logger.log(Level.SEVERE, "Stack Trace : ",e);
              return null;
          }
          return hostKeys;
      }

      /**
       * Same row-to-HostKey conversion as the no-argument version, limited to rows for one host;
       * an unknown host gives an empty array, not null.
       */
      public HostKey[] getHostKey(String hostName)
      {
          HostKey[] hostKeys= null;
          try
          {
              ArrayList<Object[]> knownHostFields = getKnownHostFields(hostName);
              hostKeys = new HostKey[knownHostFields.size()];
              for(int i=0;i<knownHostFields.size();i++)
              {
                  final Object[] knownHost = knownHostFields.get(i);
                  final String host = (String)knownHost[SSHHOST];
                  final String key = (String)knownHost[SSHKEY];
                  final String type = (String)knownHost[SSHKEYTYPE];
                  hostKeys[i]=new HostKey(host,HostKeyType.name2type(type),Base64.getDecoder().decode(key));
              }
          }
          catch (Exception e)
          {
              logger.log(Level.SEVERE, "Stack Trace : ",e);
              return null;
          }
          return hostKeys;
      }

      /**
       * Narrows the lookup to both host and key type, using the GetSSHKnownHosts_Type query.
       */
      public HostKey[] getHostKey(String hostName, String keyType)
      {
          HostKey[] hostKeys= null;
          try
          {
              ArrayList<Object[]> knownHostFields = getKnownHostFields(hostName , keyType);
              hostKeys = new HostKey[knownHostFields.size()];
              for(int i=0;i<knownHostFields.size();i++)
              {
                  final Object[] knownHost = knownHostFields.get(i);
                  final String host = (String)knownHost[SSHHOST];
                  final String key = (String)knownHost[SSHKEY];
                  final String type = (String)knownHost[SSHKEYTYPE];
                  hostKeys[i]=new HostKey(host,HostKeyType.name2type(type),Base64.getDecoder().decode(key));
              }
          }
          catch (Exception e)
          {
              logger.log(Level.SEVERE, "Stack Trace : ",e);
              return null;
          }
          return hostKeys;
      }

      /**
       * Renders the host's rows as text lines with each field followed by a space. For example,
       * the row {h, t, k, f} becomes "h t k f \n". The bytes use the platform default charset.
       */
      public InputStream getKnownHostsStream(String hostName) throws Exception
      {
          final StringBuilder knownHostsStr = new StringBuilder("");
          final ArrayList<Object[]> knownHosts = getKnownHostFields(hostName);
          for(Object[] knownHost : knownHosts)
          {
              for(Object knownHostField : knownHost)
              {
                  knownHostsStr.append(knownHostField).append(" ");
              }
              knownHostsStr.append("\n");
          }
          final InputStream knownHostsStream = new ByteArrayInputStream(knownHostsStr.toString().getBytes());
          return knownHostsStream;
      }

      /**
       * Builds the same four-field layout that the queries return, so callers can compare or store
       * a key without going through the database.
       */
      public static String[] getHostKeyFields(HostKey knownHostKey, JSch jsch)
      {
          final String[] hostKeyFields = new String[SSHKNOWNHOSTS_FIELD_LENGTH];
          hostKeyFields[SSHHOST]=knownHostKey.getHost();
          hostKeyFields[SSHKEYTYPE]=knownHostKey.getType();
          hostKeyFields[SSHKEY]=knownHostKey.getKey();
          hostKeyFields[SSHKEY_FINGERPRINT]=knownHostKey.getFingerPrint(jsch);
          return hostKeyFields;
      }

      /**
       * Each returned array is filled to SSHKNOWNHOSTS_FIELD_LENGTH columns, so callers can index
       * it with the constants above.
       */
      public ArrayList<Object[]> getKnownHostFields(String hostName) throws Exception
      {
          String query = SQLQueryAPI.getSQLString("GetSSHKnownHosts",null,new Object[][]{{"SSHHOSTNAME", hostName}});
          return SQLQueryAPI.getAsListOfFillableArray(query, SSHKNOWNHOSTS_FIELD_LENGTH, null);
      }

      public ArrayList<Object[]> getKnownHostFields(String hostName,String type) throws Exception
      {
          String query = SQLQueryAPI.getSQLString("GetSSHKnownHosts_Type",null,new Object[][]{{"SSHHOSTNAME", hostName} , {"SSHKEYTYPE",type}});
          return SQLQueryAPI.getAsListOfFillableArray(query, SSHKNOWNHOSTS_FIELD_LENGTH, null);
      }

      public ArrayList<Object[]> getKnownHostFields() throws Exception
      {
          String query = SQLQueryAPI.getSQLString("GetAllSSHKnownHosts",null,null);
          return SQLQueryAPI.getAsListOfFillableArray(query, SSHKNOWNHOSTS_FIELD_LENGTH, null);
      }


      /**
       * A fixed identifier that the HostKeyRepository interface exposes to JSch.
       */
      public String getKnownHostsRepositoryID()
      {
          return "SSHKNOWNHOSTS";
      }

      /**
       * Deletes every stored key of one type for the host, in a new transaction; failures become a
       * ZDBException naming the host.
       */
      public void remove(final String hostName , final String type)
      {
          ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
          {
              public boolean executeCode(Object callBackData) throws Exception
              {
                  SQLQueryAPI.executeUpdate("SSHDeleteKnownHost_Type", new Object[][]{{"SSHHOSTNAME", hostName} , {"SSHKEYTYPE",type}}, null);
                  return true;
              }
          };
          try
          {
              ZDBPackageAccessUtil.invokeInNewTransaction(iit,null);
          }
          catch (Exception e)
          {
              throw new ZDBException(ZDBImportErrorCodes.ADD_SSH_HOSTKEY_FAILED, new String[]{hostName}, e, "");
          }
      }

      public void remove(final String host , final String type, final byte[] key)
      {
          // The bytes are turned back into text with the platform default charset, so they must be
          // the Base64 key text, as remove(HostKey) supplies, not raw key bytes.
          final String keyString = new String(key);

          ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
          {
              public boolean executeCode(Object callBackData) throws Exception
              {
                  // Matches on host, key and type together, so other keys for the same host and
                  // type survive.
                  SQLQueryAPI.executeUpdate("SSHDeleteKnownHost_Type_Key", new Object[][]{{"SSHHOSTNAME", host} , {"SSHKEY",keyString}, {"SSHKEYTYPE",type}}, null);
                  return true;
              }
          };
          try
          {
              ZDBPackageAccessUtil.invokeInNewTransaction(iit,null);
          }
          catch (Exception e)
          {
              throw new ZDBException(ZDBImportErrorCodes.ADD_SSH_HOSTKEY_FAILED, new String[]{host}, e, "");
          }
      }

      /**
       * Removes all rows for the host whatever their type. Unlike the other remove overloads, it
       * also declares throws Exception.
       */
      public void remove(final String hostName) throws Exception
      {
          ZDBPackageAccessUtil.InvokeInsideTransaction iit = new ZDBPackageAccessUtil.InvokeInsideTransaction()
          {
              public boolean executeCode(Object callBackData) throws Exception
              {
                  SQLQueryAPI.executeUpdate("DeleteSSHKnownHost", new Object[][]{{"SSHHOSTNAME",hostName}}, null);
                  return true;
              }
          };
          try
          {
              ZDBPackageAccessUtil.invokeInNewTransaction(iit,null);
          }
          catch (Exception e)
          {
              throw new ZDBException(ZDBImportErrorCodes.ADD_SSH_HOSTKEY_FAILED, new String[]{hostName}, e, "");
          }
          
      }
      
      /**
       * Passes the Base64 key text as bytes, and the three-argument remove decodes them back to
       * the same string before deleting the single matching row.
       */
      public void remove(HostKey knownHostKey) throws Exception
      {
          final String host = knownHostKey.getHost();
          final String key  = knownHostKey.getKey();
          final String type = knownHostKey.getType();
          remove(host, type, key.getBytes());
      }
}
