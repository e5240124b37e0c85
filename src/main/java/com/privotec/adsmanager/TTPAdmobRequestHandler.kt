/*
 * The request handler each custom waterfall ad holds; the custom waterfall asks nothing of it.
 */
package com.privotec.adsmanager

class TTPAdmobRequestHandler
