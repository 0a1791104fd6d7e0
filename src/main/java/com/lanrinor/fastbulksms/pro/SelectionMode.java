/*
 * Two int constants naming a create mode and an open mode.
 */
package com.lanrinor.fastbulksms.pro;

public class SelectionMode 
{
    public static final int MODE_CREATE = 0;
    public static final int MODE_OPEN = 1;
}
