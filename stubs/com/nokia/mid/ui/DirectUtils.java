/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
 * MicroEmulator's Graphics drops the alpha byte of setColor, so the translucent colour is set
 * on the java.awt.Graphics2D it paints with (its getGraphics(), reached by reflection since the
 * emulator loads its own copy of that class for the MIDlet); the following fillRect then blends it.
 */
package com.nokia.mid.ui;

import java.awt.Color;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
  public static DirectGraphics getDirectGraphics(final Graphics graphics)
  {
    return new DirectGraphics()
    {
      public void setARGBColor(int argb)
      {
        try
        {
          Object awtGraphics = graphics.getClass().getMethod("getGraphics", new Class[0]).invoke(graphics, new Object[0]);
          ((java.awt.Graphics) awtGraphics).setColor(new Color(argb, true));
        }
        catch (Exception exception)
        {
          graphics.setColor(argb);
        }
      }
    };
  }
}
