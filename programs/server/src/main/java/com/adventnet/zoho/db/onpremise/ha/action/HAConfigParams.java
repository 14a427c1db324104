/*
 * Turns an HA setup request JSON into the parameters for the primary and standby servers, checks
 * them, and can flatten them into properties. from() reads the primary and standby objects through
 * one shared builder helper, and a callback lets each side add its own fields. It then builds the
 * instance through the private constructor and runs validate() before returning it, so an instance
 * returned by from() has passed validation.
 */
package com.adventnet.zoho.db.onpremise.ha.action;

import com.adventnet.zoho.db.onpremise.server.util.PortInfo;
import com.zoho.framework.utils.OSCheckUtil;

import java.io.Serializable;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

import org.json.JSONObject;

import static com.adventnet.zoho.db.onpremise.ha.action.HAConstants.IP_ADDRESS;
import static com.adventnet.zoho.db.onpremise.ha.action.HAConstants.PASSWORD;
import static com.adventnet.zoho.db.onpremise.ha.action.HAConstants.PRIMARY;
import static com.adventnet.zoho.db.onpremise.ha.action.HAConstants.SERVER_NIC;
import static com.adventnet.zoho.db.onpremise.ha.action.HAConstants.STANDBY;
import static com.adventnet.zoho.db.onpremise.ha.action.HAConstants.SUBNET_MASK;
import static com.adventnet.zoho.db.onpremise.ha.action.HAConstants.USER;
import static com.adventnet.zoho.db.onpremise.ha.action.HAConstants.VIRTUAL_HOST;

/**
 * The private all-args constructor takes primary, secondary, useCredentials, virtualHost and the
 * takeover flag in field order, so outside code must go through from().
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class HAConfigParams implements Serializable {

    @Getter
    @NonNull
    private final HAServerDetails primaryServerDetails;

    @Getter
    @NonNull
    private final HAServerDetails secondaryServerDetails;

    /**
     * The getter is fluent, named useCredentials(); the value is true only when the host is not
     * Linux and the request asked for credentials, and the constructor overwrites the false
     * initializer.
     */
    @Getter
    @Accessors(fluent = true)
    private boolean useCredentials = false;

    /**
     * Null when the request has no virtual host key; a non-null value makes the NIC and subnet
     * mask mandatory on both servers.
     */
    @Nullable
    private final String virtualHost;

    /**
     * Comes from the request key takeoverOnMachineFailure and defaults to false when that key is
     * absent.
     */
    @Getter
    private boolean takeoverOnMachineUnreachable = false;

    public static HAConfigParams from(JSONObject requestMsg) {
        //Primary Node Details
        JSONObject primaryServerDetails = requestMsg.getJSONObject(PRIMARY);
        // The primary's HTTP port is taken from the web server port of the process running this
        // code.
        HAServerDetails haServerDetails = getHAServerDetails(primaryServerDetails, builder -> builder.httpPort(PortInfo.getInstance().getWebServerPort()));

        //Standby Node Details
        JSONObject standbyServerDetails = requestMsg.getJSONObject(STANDBY);
        // The no-op callback leaves the standby's httpPort at the int default of 0.
        HAServerDetails standByServerDetails = getHAServerDetails(standbyServerDetails, builder -> {
        });

        // getBoolean throws a JSONException when useCredentials is missing, unlike the opt
        // lookups, which fall back to defaults.
        boolean isWSenabled = requestMsg.getBoolean("useCredentials");
        String virtualHost = requestMsg.optString(VIRTUAL_HOST, null);
        // On Linux useCredentials is forced to false whatever the request says: Linux with true
        // gives false, while a non-Linux host with true gives true.
        HAConfigParams haConfigParams = new HAConfigParams(haServerDetails,
                                                           standByServerDetails,
                                                           !OSCheckUtil.isLinux() && isWSenabled,
                                                           virtualHost,
                                                           requestMsg.optBoolean("takeoverOnMachineFailure", false));
        // Validation runs before the return, so a bad request surfaces as a RuntimeException from
        // from().
        haConfigParams.validate();
        return haConfigParams;
    }

    /**
     * ipaddress is read with getString and throws when absent; user, password, NIC and subnet mask
     * are optional and become null when missing. The consumer runs last, so it can set fields the
     * shared chain leaves unset.
     */
    private static HAServerDetails getHAServerDetails(JSONObject primaryServerDetails, Consumer<HAServerDetails.HAServerDetailsBuilder> consumer) {
        HAServerDetails.HAServerDetailsBuilder detailsBuilder = HAServerDetails.builder()
                                                                               .ipAddress(primaryServerDetails.getString(IP_ADDRESS))
                                                                               .userCredential(UserCredential.create(
                                                                                       primaryServerDetails.optString(USER, null),
                                                                                       primaryServerDetails.optString(PASSWORD, null)
                                                                               ))
                                                                               .serverNIC(primaryServerDetails.optString(SERVER_NIC, null))
                                                                               .subnetMask(primaryServerDetails.optString(SUBNET_MASK, null));
        consumer.accept(detailsBuilder);
        return detailsBuilder.build();
    }

    public Optional<String> getVirtualHostOpt() {
        return Optional.ofNullable(virtualHost);
    }

    private void validate() {
        // orElseThrow is used only for its side effect: an empty Optional raises the generic
        // invalid-arguments error.
        Consumer<Optional<?>> throwArgInvalidErr = opt -> opt.orElseThrow(() -> new RuntimeException("Invalid configuration arguments"));
        Consumer<HAServerDetails> consumer = serverDetails -> {
            throwArgInvalidErr.accept(serverDetails.getServerNIC());
            throwArgInvalidErr.accept(serverDetails.getSubnetMask());
        };
        // A virtual host needs an interface and a subnet mask on both nodes; without a virtual
        // host these are not checked.
        if (virtualHost != null) {
            consumer.accept(primaryServerDetails);
            consumer.accept(secondaryServerDetails);
        }
        // Linux always requires usernames, because useCredentials is false there; other hosts
        // require them only when credentials are enabled.
        if (OSCheckUtil.isLinux() || useCredentials) {
            requireUsername(primaryServerDetails);
            requireUsername(secondaryServerDetails);
        }
    }

    private static void requireUsername(HAServerDetails serverDetails) {
        String username = serverDetails.getUserCredential().getUsername();
        // Null, empty and whitespace-only usernames all fail, and the message names the server's
        // IP address.
        if (username == null || username.isBlank()) {
            throw new RuntimeException("Invalid configuration arguments : no user provided for " + serverDetails.getIpAddress());
        }
    }

    /**
     * Maps the primary IP to ipaddr, the standby IP to peer.ip, the standby HTTP port to
     * http.poll.connectorport and the standby username to repl.username. Properties is a
     * Hashtable, so a null standby username makes put throw NullPointerException.
     */
    public Properties toProperties() {
        Properties props = new Properties();
        props.put("ipaddr", primaryServerDetails.getIpAddress());
        props.put("peer.ip", secondaryServerDetails.getIpAddress());
        props.put("http.poll.connectorport", String.valueOf(secondaryServerDetails.getHttpPort()));
        props.put("repl.username", secondaryServerDetails.getUserCredential().getUsername());
        return props;
    }
}
