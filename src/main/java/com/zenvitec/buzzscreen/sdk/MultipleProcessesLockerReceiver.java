package com.zenvitec.buzzscreen.sdk;

/**
 * Receives, in the locker process, the values that ConfigSync sends from the main process.
 */
public class MultipleProcessesLockerReceiver extends ExtrasDebugReceiver {
}
