package com.privotec.ttplugins.ttpcore.interfaces;

/**
 * Present in the service map when the host attributes installs; its presence alone is used.
 */
public interface AppsFlyer {
}
