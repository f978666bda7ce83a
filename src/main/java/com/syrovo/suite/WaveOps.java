package com.syrovo.suite;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class WaveOps {
	/* Opens a wave file and outputs a WaveFile struct */
	public static WaveFile get(File file) throws IllegalArgumentException, IOException, UnsupportedAudioFileException {
	    AudioInputStream ais = AudioSystem.getAudioInputStream(file);
	    AudioFormat af;
	    float [] samples;
	    try {
	    af = ais.getFormat();
	    if (af.getChannels() != 1 && af.getChannels() != 2){
	    	System.out.println("WaveSequenceIterator: Channels != 1 or 2");
	    	throw new IllegalArgumentException("unsupported channel number");
	    }
		System.out.println("samplerate: " + af.getSampleRate());
		System.out.println("channels: " + af.getChannels());
	    // available() is taken as the whole stream size. Each read must unpack to exactly
	    // samples.length values, so data arriving over several reads throws.
	    byte[] bytes = new byte[ais.available()];
	    // Count of interleaved values, e.g. 16-bit stereo (frame size 4) with 4000 bytes gives 2 *
	    // 4000 / 4 = 2000.
	    samples = new float[ (af.getChannels() * bytes.length) / af.getFrameSize() ];
	    System.out.println("total len: " + samples.length);
	    int blen;
	    while( (blen = ais.read(bytes)) > -1){
	    	int slen = SimpleAudioConversion.unpack(bytes, samples, blen, af);
	    	if (slen != samples.length)
	    		throw new RuntimeException("read lenght missmatch");
	    }
	    } finally {
	    ais.close();
	    }
	    
	    // if it's stereo, for simplicity, keep only one channel 
	    float [] out_samples;
	    if (af.getChannels() == 2){
	    	out_samples = new float[samples.length/2];
	    	int i=0, j=0;
	    	// Values are interleaved per frame; even indices hold the first channel.
	    	while (i<samples.length){
	    		out_samples[j++] = samples[i];
	    		i+=2;
	    	}
	    }
	    else
	    	out_samples = samples;
	    
	    return new WaveFile(af, out_samples);
	}
	
	/*** Conversion to/from blobs *******************************************************/
	/* Reads the whole file at 'path' as a byte blob, null on error */
	public static byte[] presetToAudio(String path) throws Exception{
		Path apath = Paths.get(path);
		try{
			// On IOException the trace is printed and null returned.
			return Files.readAllBytes(apath);
		} catch(IOException ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	public static int audioToPreset(String path, byte [] samples) throws Exception{
		Path apath = Paths.get(path);
		try{
			// Creates the file or truncates an existing one.
			Files.write(apath, samples);
			return 0;
		} catch(IOException ex){
			ex.printStackTrace();
		}
		return -1;
	}
	
	/* AudioToObj
	 * 	- Writes the bytes to 'path' as comma-separated text, 8 values per line
	 * 	- Returns:
	 * 		- 0 on success
	 * 		- -1 on error
	 * */
	public static int audioToObj(String path, byte[] samples) throws Exception{
		try {
			PrintWriter out = new PrintWriter(new File(path));
			System.out.println("samples len:" + samples.length);
			int col = 0;
			// Each byte prints as a signed value from -128 to 127.
			for (Byte s : samples){
				out.print(s);
				out.print(",\t");
				if (++col==8){
					out.print('\n');
					col=0;
				}
			}
			out.close();
			// PrintWriter keeps its write errors to itself
			if (out.checkError())
				return -1;
		} catch (Exception e){
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
}
