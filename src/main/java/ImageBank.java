/*
 * Decodes PNG images from one packed byte array on demand. The constructor records where each
 * entry starts, load() decodes an entry once and caches it, and draw() loads before painting. The
 * unload methods drop cached images so the next use decodes them again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// a bank of PNG images in one resource: u8 count, then count x (u16 length, the PNG's bytes)
public class ImageBank
{
  private byte[] data;
  private int[] offsets;
  private Image[] images;

  public ImageBank(byte[] bankData)
  {
    data = bankData;
    // The first byte, read unsigned, is the entry count, so there can be up to 255 entries.
    offsets = new int[data[0] & 0xFF];
    images = new Image[offsets.length];
    int pos = 1;
    for (int i = 0; i < offsets.length; i++)
    {
      offsets[i] = pos;
      // Each entry is a 2-byte length and then that many bytes: a 3-byte PNG starting at 1 puts
      // the next entry at 6.
      pos += 2 + length(i);
    }
  }

  private int length(int index)
  {
    // The length is big-endian: bytes 0x01 and 0x02 give 258.
    return (data[offsets[index]] & 0xFF) << 8 | data[offsets[index] + 1] & 0xFF;
  }

  public void load(int index, int variant)
  {
    if (images[index] == null) {
      images[index] = Image.createImage(data, offsets[index] + 2, length(index));
    }
  }

  public void loadImage(int index)
  {
    load(index, 0);
  }

  public void loadRange(int from, int to, int variant)
  {
    for (int index = from; index < to; index++) {
      load(index, variant);
    }
  }

  public void unload(int index, int variant)
  {
    // An index of -1 clears the whole cache.
    if (index == -1)
    {
      unloadRange(0, images.length, variant);
      return;
    }
    images[index] = null;
  }

  public void unloadRange(int from, int to, int variant)
  {
    for (int index = from; index < to; index++) {
      images[index] = null;
    }
  }

  public void draw(int index, int variant, int x, int y, int anchor, Graphics graphics)
  {
    load(index, variant);
    graphics.drawImage(images[index], x, y, anchor);
  }
}
