/*
 * Identifies which of the app's processes the code runs in and builds intents aimed at the
 * receiver class of each process. Each process type maps to one receiver class. The current type
 * is resolved from the process name and manifest metadata, and the remaining types give the
 * intents for reaching the other processes. Both results are cached in static fields.
 */
package com.zenvitec.buzzscreen.sdk;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zenvitec.locker.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class ProcessHelper {

    enum ProcessType {
        MAIN_PROCESS,
        LOCKER_PROCESS
    }

    private static final String TAG = ProcessHelper.class.getSimpleName();

    private static final Map<ProcessType, Class<?>> receiverClasses;
    static {
        Map<ProcessType, Class<?>> tempMap = new HashMap<>();
        tempMap.put(ProcessType.MAIN_PROCESS, MultipleProcessesMainReceiver.class);
        tempMap.put(ProcessType.LOCKER_PROCESS, MultipleProcessesLockerReceiver.class);
        receiverClasses = Collections.unmodifiableMap(tempMap);
    }

    /**
     * Stays null until a name is matched, so a failed lookup is tried again on the next call.
     */
    private static ProcessType currentProcess = null;
    private static ProcessType[] otherProcesses = null;

    @Nullable
    static ProcessType getCurrentProcess(Context context) {
        if (currentProcess == null) {
            String currentProcessName = SystemUtils.getCurrentProcessName(context);
            if (currentProcessName != null) {
                // Secondary processes are named "<package>:<suffix>"
                String[] processNames = currentProcessName.split(":");
                if (processNames.length == 1) {
                    currentProcess = ProcessType.MAIN_PROCESS;
                } else {
                    final String LOCKER_PROCESS_NAME_META_DATA_KEY = "com.zenvitec.buzzscreen.sdk.locker_process_name";
                    String lockerProcessNameMetaData = Utils.getMetaDataStringFromManifest(context, LOCKER_PROCESS_NAME_META_DATA_KEY);
                    // The metadata value is expected to start with the colon, which substring
                    // drops: for a process "pkg:locker" and metadata ":locker", "locker" equals
                    // processNames[1]. A secondary process that does not match stays unresolved.
                    if ((lockerProcessNameMetaData != null) && processNames[1].equals(lockerProcessNameMetaData.substring(":".length()))) {
                        currentProcess = ProcessType.LOCKER_PROCESS;
                    }
                }
            }
        }
        Logger.debug(TAG, "Current Process: "+currentProcess);
        return currentProcess;
    }

    @Nullable
    static Intent getReceiverIntent(Context context, @Nullable ProcessType processType) {
        Class<?> receiverClass = receiverClasses.get(processType);
        if (receiverClass == null) {
            return null;
        }
        return new Intent(context, receiverClass);
    }

    @NonNull
    static Intent[] getReceiverIntents(Context context, @NonNull ProcessType[] processTypes) {
        ArrayList<Intent> intentsArrayList = new ArrayList<>();
        for (ProcessType processType: processTypes) {
            Intent intent = getReceiverIntent(context, processType);
            if (intent != null) {
                intentsArrayList.add(intent);
            }
        }
        return intentsArrayList.toArray(new Intent[intentsArrayList.size()]);
    }

    @NonNull
    private static ProcessType[] getOtherProcessTypes(@Nullable ProcessType processType) {
        Set<ProcessType> allProcesses = new HashSet<>(receiverClasses.keySet());
        // When processType is null nothing is removed, so both types are returned.
        allProcesses.remove(processType);
        return allProcesses.toArray(new ProcessType[allProcesses.size()]);
    }

    @NonNull
    static ProcessType[] getOtherProcesses(Context context) {
        // Computed once, from whatever getCurrentProcess returns on the first call, even if that
        // is null.
        if (otherProcesses == null) {
            otherProcesses = getOtherProcessTypes(getCurrentProcess(context));
        }
        return otherProcesses;
    }

    @NonNull
    static Intent[] getReceiverIntentsForOthers(Context context) {
        return getReceiverIntents(context, getOtherProcesses(context));
    }
}
