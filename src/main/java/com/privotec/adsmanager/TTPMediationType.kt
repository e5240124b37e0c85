/*
 * Lists the two mediation modes the ads manager distinguishes, Admob and Custom.
 */
package com.privotec.adsmanager

enum class TTPMediationType {
    Admob,
    Custom
}
