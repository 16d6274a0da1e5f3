package com.zenvitec.buzzscreen.sdk;

/**
 * Receives, in the main process, the values that ConfigSync sends from the locker process.
 */
public class MultipleProcessesMainReceiver extends ExtrasDebugReceiver {
}
