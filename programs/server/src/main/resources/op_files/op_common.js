// The on-premise pages' common script: the server's https port (ChangeHostPort keeps it in step with conf/port.properties).
var zropHttpsPort = ':8443';
