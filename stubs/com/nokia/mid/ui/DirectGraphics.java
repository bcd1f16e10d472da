/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * only the member that GameCanvas calls.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
  public void setARGBColor(int argb);
}
