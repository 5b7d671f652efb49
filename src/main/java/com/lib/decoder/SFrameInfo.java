package com.lib.decoder;

// Frame info of one frame, as the caller passes it to VideoDecoder.InputData:
// [1] == 1 and [2] == 0 mark a key frame, [9] and [10] hold its width and height.
public class SFrameInfo
{
    public int[] params = new int[11];
}
