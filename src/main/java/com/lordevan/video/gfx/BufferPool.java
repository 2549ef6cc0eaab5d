/*
 * Reuses primitive arrays so callers can avoid allocating a fresh array each time. Byte and short
 * arrays sit in separate pools, each a map from exact array length to a list of spare arrays. An
 * obtain call takes a spare of that exact length if one exists, or else allocates a new one. A
 * recycle call files the array under its own length for a later obtain.
 */
package com.lordevan.video.gfx;

import java.util.ArrayList;
import java.util.HashMap;

public final class BufferPool
{
  /**
   * Key is the exact array length, so a 1024-byte request never reuses a 2048-byte array.
   */
  private HashMap<Integer, ArrayList<byte[]>> byteBuckets = new HashMap();
  private HashMap<Integer, ArrayList<short[]>> shortBuckets = new HashMap();
  
  /**
   * Returns the oldest spare of this length, holding whatever data it had when recycled; only a
   * new allocation starts zeroed. A negative size ends in NegativeArraySizeException from the
   * allocation.
   */
  public final byte[] obtainBytes(int paramInt)
  {
    ArrayList localArrayList = (ArrayList)this.byteBuckets.get(Integer.valueOf(paramInt));
    if (localArrayList == null)
    {
      localArrayList = new ArrayList();
      this.byteBuckets.put(Integer.valueOf(paramInt), localArrayList);
    }
    if (localArrayList.isEmpty()) {
      return new byte[paramInt];
    }
    return (byte[])localArrayList.remove(0);
  }
  
  /**
   * Ignores null; otherwise the pool keeps this array, so the caller must stop using it.
   */
  public final void recycleBytes(byte[] paramArrayOfByte)
  {
    if (paramArrayOfByte == null) {
      return;
    }
    int i = paramArrayOfByte.length;
    ArrayList localArrayList = (ArrayList)this.byteBuckets.get(Integer.valueOf(i));
    if (localArrayList == null)
    {
      localArrayList = new ArrayList();
      this.byteBuckets.put(Integer.valueOf(i), localArrayList);
    }
    localArrayList.add(paramArrayOfByte);
  }
  
  public final short[] obtainShorts(int paramInt)
  {
    ArrayList localArrayList = (ArrayList)this.shortBuckets.get(Integer.valueOf(paramInt));
    if (localArrayList == null)
    {
      localArrayList = new ArrayList();
      this.shortBuckets.put(Integer.valueOf(paramInt), localArrayList);
    }
    if (localArrayList.isEmpty()) {
      return new short[paramInt];
    }
    return (short[])localArrayList.remove(0);
  }
  
  public final void recycleShorts(short[] paramArrayOfShort)
  {
    if (paramArrayOfShort == null) {
      return;
    }
    int i = paramArrayOfShort.length;
    ArrayList localArrayList = (ArrayList)this.shortBuckets.get(Integer.valueOf(i));
    if (localArrayList == null)
    {
      localArrayList = new ArrayList();
      this.shortBuckets.put(Integer.valueOf(i), localArrayList);
    }
    localArrayList.add(paramArrayOfShort);
  }
}
