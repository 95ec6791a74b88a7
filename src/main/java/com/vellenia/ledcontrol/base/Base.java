/*
 * Process-wide static state: a shared list of permission-request statuses and a quit flag.
 */
package com.vellenia.ledcontrol.base;

import java.util.ArrayList;
import java.util.List;

public class Base{
    public static List<RequestPermissionStatus> sStatusList = new ArrayList<>();
    public static boolean isQuit = false;
}
