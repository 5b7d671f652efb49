/*
 * Shows H.264 video on a SurfaceView by feeding frames to a MediaCodec decoder that renders
 * straight onto the view's surface. The surface callbacks decide whether decoding may run, and
 * they close the decoder when the surface changes or is destroyed. InputData runs under the same
 * instance lock: it waits for a key frame, starts a decoder at that frame's size, queues the frame
 * and renders every output buffer that is ready. A class-wide counter limits open decoders across
 * all instances to eight.
 */
package com.lib.decoder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class VideoDecoder extends SurfaceView implements SurfaceHolder.Callback
{
    private MediaCodec _dec = null;
    private ByteBuffer[] _inputBuffers = null; 
	private MediaCodec.BufferInfo _outBufInfo = new MediaCodec.BufferInfo();
	
    private int	  _nWidth ;
    private int	  _nHeight;
    private SFrameInfo	_frameInfo = new SFrameInfo();
    private	boolean	_bFindIFrame = false;
    private boolean _bSFCreate = false;
    
    /**
     * Number of decoders open across all instances, guarded by the class lock and kept by StartDec
     * and CloseDec.
     */
    private static int  s_nCount = 0;
    
    public VideoDecoder(Context context)
    {
        super(context);
        getHolder().addCallback(this);
    }
    
	/**
	 * Slots 0 to 2 go into static fields, so every instance shares them; an array shorter than
	 * three throws.
	 */
	public int SetDecParam(int[] pParam)
	{
		SDecParam.st_00_type   = pParam[0];
		SDecParam.st_01_width  = pParam[1];
		SDecParam.st_02_height = pParam[2];
		return 0;
	}

	/**
	 * Returns -1 only when the decoder fails to start; dropped frames also return 0, including
	 * every frame while no surface exists.
	 */
	public int InputData( int[] pFrameInfo, byte[] pBuffer )
	{
	    while (_bSFCreate)
	    {
	        synchronized (this)
	        {
	            if (!_bSFCreate)
	                break;
	            
	            // Copies exactly params.length ints, so a shorter pFrameInfo throws; slots 9 and
	            // 10 carry the key frame's width and height.
	            System.arraycopy(pFrameInfo, 0, _frameInfo.params, 0, _frameInfo.params.length);
	            
	            // Key frame: restart the decoder if the resolution changed
	        	if(1 == _frameInfo.params[1] && 0 == _frameInfo.params[2])
	        	{
	        		// For example, a 1280x720 key frame after 640x480 closes the decoder, and
	        		// StartDec below reopens it at the new size.
	        		if(_nWidth != _frameInfo.params[9] || _nHeight != _frameInfo.params[10])
	        		{
	        			CloseDec();
	        			_nWidth  = _frameInfo.params[9];
	        			_nHeight = _frameInfo.params[10]; 
	        		}
	    			_bFindIFrame = true;
	        	}
	    		// Frames that arrive before a key frame since the last close are dropped, since
	    		// decoding can only begin there.
	    		if(!_bFindIFrame )
	    		{
	    			break;
	    		}
	    		
	    		// Start decoder
	        	if (_dec == null)
	        	{
	        		int nRet = StartDec();
	        		if(nRet != 0 )
	        		{
	        			// Clearing the flag makes the next attempt wait for another key frame.
	        			_bFindIFrame = false;
	        			return -1;
	        		}
	        	}

	            
	        	int inputBufIndex = _dec.dequeueInputBuffer(5);
	        	if(inputBufIndex < 0)
	        	{
	        		// No input buffer within 5 microseconds. Render the ready output so the decoder
	        		// can free one, then retry, releasing the lock between passes so the surface
	        		// callbacks can run.
	        		for (int i; (i = _dec.dequeueOutputBuffer(_outBufInfo, 0)) >= 0; )
	        		    _dec.releaseOutputBuffer(i, true);
	        		continue;
	        	}
	    		// The whole array goes into one input buffer, so a frame larger than that buffer's
	    		// capacity throws.
	    		int nDataLen   = pBuffer.length;
	    		if (inputBufIndex >= 0)  
	            {  
	                ByteBuffer inputBuffer = _inputBuffers[inputBufIndex];  
	                inputBuffer.clear();  
	      
	                inputBuffer.put(pBuffer, 0, nDataLen);  
	                _dec.queueInputBuffer(inputBufIndex, 0, nDataLen, 0, 0);  
	            }
	    		
	    		// A zero timeout renders only output that is already decoded; true sends each
	    		// buffer to the surface.
	    		int outputBufIndex = _dec.dequeueOutputBuffer(_outBufInfo, 0);  
	    		
	            while (outputBufIndex >= 0)  
	            {  
	                _dec.releaseOutputBuffer(outputBufIndex, true);  
	                outputBufIndex = _dec.dequeueOutputBuffer(_outBufInfo, 0);  
	            }
	        	break;
	        }
	    }
	    
		return 0;
	}
	
	/**
	 * Any size or format change closes the decoder, and a new one opens on the next key frame.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)  
	{
	    synchronized (this)
	    {
	        CloseDec();
    	    _bSFCreate = true;
    	    _bFindIFrame = false;
	    }
	}
	
	private int StartDec()
	{
        synchronized (VideoDecoder.class)
        {
            if (s_nCount >= 8)
                return -1;
            s_nCount++;
        }
        
        MediaFormat mBaseFormat = MediaFormat.createVideoFormat("video/avc", _nWidth, _nHeight);    
        
		mBaseFormat.setInteger(MediaFormat.KEY_BIT_RATE, 125000);  
		mBaseFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 25);  
		mBaseFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);  
		String sMime = mBaseFormat.getString(MediaFormat.KEY_MIME);
		mBaseFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
		
        // Each failing exit below gives back the counter slot taken above.
        try { _dec = MediaCodec.createDecoderByType(sMime); } catch (IOException e) { _dec = null; }
		if (_dec == null)
		{
	         synchronized (VideoDecoder.class)
	         {
	             if (s_nCount > 0 )
	                 s_nCount--;
	         }
		     return -2;
		}
		
		if (getHolder().getSurface() == null)
		{
		     _dec.release();
		     _dec = null;
		     synchronized (VideoDecoder.class)
		     {
		         if (s_nCount > 0 )
		           s_nCount--;
		     }
		     return -3;
		}
		
		_dec.configure(mBaseFormat, getHolder().getSurface(), null, 0);  
		_dec.start();
		// The input buffers are fetched once after start, and InputData indexes them directly.
		_inputBuffers = _dec.getInputBuffers();
		_dec.getOutputBuffers();
		_outBufInfo = new MediaCodec.BufferInfo();
		
		
		return 0;
	}

	/**
	 * Every caller holds the instance lock; flushing before stop discards input that is still
	 * queued.
	 */
	private void CloseDec()
	{
		if(null == _dec )
		{
			return;
		}
		_dec.flush();
		_dec.stop();
		_dec.release();
		_dec = null;
		_bFindIFrame = false;
        synchronized (VideoDecoder.class)
        {
            if (s_nCount > 0)
                s_nCount--;
        }
	}
	
	public void surfaceCreated(SurfaceHolder holder) 
	{
	    synchronized (this)
	    {
	        _bSFCreate = true;
	    }
	}
	
	/**
	 * Clearing _bSFCreate first makes a waiting InputData loop exit on its next check.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
	    synchronized (this)
	    {
		    _bSFCreate = false;
		    CloseDec();
		    _bFindIFrame = false;		
	    }
	}

}
