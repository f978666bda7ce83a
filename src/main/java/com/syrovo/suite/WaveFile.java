/*
 * Holds mono samples with their AudioFormat and IRVolume; the two-argument constructor computes
 * the IRVolume from the given samples.
 */
package com.syrovo.suite;

import javax.sound.sampled.AudioFormat;

/* Wrapper class for an audio data buffer + metadata */
public class WaveFile {
	public AudioFormat af;
	public float [] samples;
	public IRVolume	info;
	
	public WaveFile(AudioFormat af, float [] samples){
		this(af, samples, new IRVolume(samples));
	}
	
	public WaveFile(AudioFormat af, float [] samples, IRVolume info){
		assert(samples!=null);
		assert(af!=null);
		assert(info!=null);
		this.af = af;
		this.samples = samples;
		this.info = info;
	}
}
