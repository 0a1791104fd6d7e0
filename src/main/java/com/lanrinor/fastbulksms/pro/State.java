/*
 * Run states; MainActivity holds the current one in currentState for pausing.
 */
package com.lanrinor.fastbulksms.pro;

public enum State
{
  RUNNING, PAUSING, PAUSED, RESUME
}
