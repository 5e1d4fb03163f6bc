/*
 * Builds "setenv <key> <value>" commands for network environment variables, each with a fixed
 * timeout of 5000, and exposes the list of interface choices. For example setServerPort("5000")
 * gives "setenv udpdstp 5000".
 */
package com.quanenix.burn.commands;

/**
 * @ClassName: NetCommand  
 * @Description: set server IP and PORT
 */
public class NetCommand extends SerialCommand {
    private static final String KEY                  = "setenv";
    private static final String BLANK                = " ";
    private static final String KEY_SERVER_IP        = "serverip";
    private static final String KEY_SERVER_PORT      = "udpdstp";
    private static final String KEY_CLIENT_IP        = "ipaddr";
    private static final String KEY_CLIENT_MAC       = "ethaddr";
    private static final String KEY_CLIENT_NETMASK   = "netmask";
    private static final String KEY_CLIENT_GATEWAY   = "gatewayip";
    private static final String KEY_CLIENT_ETHACT    = "ethact";
    /**
     * Index 0 is "Auto" and indices 1-4 are "ethact 0" to "ethact 3".
     */
    private static final String[] KEY_ETHACT         = { "Auto", "ethact 0",
                                                             "ethact 1",
                                                             "ethact 2",
                                                             "ethact 3" };

    private NetCommand(String key, String address) {
        StringBuilder sb = new StringBuilder();
        // The value is appended unchecked; a null value becomes the text "null".
        sb.append(KEY).append(BLANK).append(key).append(BLANK).append(address);
        setCommand(sb.toString());
        setTimeout(5000);
    }

    public static NetCommand setServerPort(String port) {
        return new NetCommand(KEY_SERVER_PORT, port);
    }

    public static NetCommand setServerIP(String serverIP) {
        return new NetCommand(KEY_SERVER_IP, serverIP);
    }

    public static NetCommand setEthact(String ethactID) {
        return new NetCommand(KEY_CLIENT_ETHACT, ethactID);
    }

    public static NetCommand setClientIP(String IP) {
        return new NetCommand(KEY_CLIENT_IP, IP);
    }

    public static NetCommand setClientMAC(String clientMac) {
        return new NetCommand(KEY_CLIENT_MAC, clientMac);
    }

    public static NetCommand setClientGateway(String cleintGateway) {
        return new NetCommand(KEY_CLIENT_GATEWAY, cleintGateway);
    }

    public static NetCommand setClientNetMask(String subnetMask) {
        return new NetCommand(KEY_CLIENT_NETMASK, subnetMask);
    }

    public static String[] getKeyEthact() {
        // Returns a copy so callers cannot change the shared array.
        return KEY_ETHACT.clone();
    }
}
