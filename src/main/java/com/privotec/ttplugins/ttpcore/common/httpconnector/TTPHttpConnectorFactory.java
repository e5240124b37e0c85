/*
 * Hands out a new connector on every call; the connector holds no state between downloads.
 */
package com.privotec.ttplugins.ttpcore.common.httpconnector;

public class TTPHttpConnectorFactory {
    public TTPHttpConnector createHttpConnector() {
        return new TTPHttpConnector();
    }
}
