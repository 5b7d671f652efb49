package com.lib.decoder;

// Decoder parameters set by VideoDecoder.SetDecParam, shared by all instances.
public class SDecParam
{
    public static int st_00_type;
    public static int st_01_width;
    public static int st_02_height;
}
