// Stand-in for the watch SDK's GPS ephemeris (EPO) file type; the simulated watch never asks for one.
package com.caltenex.ble.conn.type;

public enum CRPEpoType { GPS }
