/*
 * Converts an impulse response to minimum phase for the plugin. full_minphase sends the wave
 * through input_process, which truncates, pads, fades and resamples it. It then calls minPhase,
 * which zero-pads the data into a power-of-two FFT window and runs the cepstral reconstruction in
 * rcepsmin. fixVolume last rescales the samples by their absolute sum and recomputes an IRVolume
 * with a capped normgain. The test methods print rcepsmin and FFT round-trip results for manual
 * comparison.
 */
package com.syrovo.suite;

import com.laszlosystems.libresample4j.Resampler;

import java.nio.FloatBuffer;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

public class MinPhase {

	/* Real cepstrum and minimum-phase reconstruction:
	 *  log magnitude spectrum -> cepstrum -> fold the cepstrum -> exp of its spectrum -> real part
	 * */	
	private static Complex[] rcepsmin(Complex [] x){
		// N is read before any transform; FastFourierTransformer rejects lengths that are not a
		// power of two, which minPhase guarantees.
		int N = x.length;
		FastFourierTransformer fft = new FastFourierTransformer(DftNormalization.STANDARD);
		x = fft.transform(x,TransformType.FORWARD);
		
		for (int i=0;i<x.length;i++)
			x[i] = new Complex(x[i].abs(),0.0);
		// The 1e-15 floor keeps zero-magnitude bins from turning into negative infinity in the
		// log.
		for (int i=0;i<x.length;i++)
			x[i] = new Complex(Math.log(Math.max(1.0e-15, x[i].getReal())),0.0);

		x = fft.transform(x,TransformType.INVERSE);
		
		for (int i=0;i<x.length;i++)
			x[i] = new Complex(x[i].getReal(),0.0); 

		// Folding makes the cepstrum causal: bins 1..N/2-1 are doubled, bins 0 and N/2 are kept,
		// and the rest are zeroed; for N=16, bins 1..7 double, bin 8 stays and bins 9..15 become
		// zero.
		for (int i=1;i<N/2;i++)
			x[i] = x[i].multiply(2.0);
		for (int i=N/2+1; i<N; i++)
			x[i] = new Complex(0.0,0.0);

		x = fft.transform(x,TransformType.FORWARD);
		// The exp of the folded cepstrum's spectrum is the minimum-phase spectrum with the
		// original magnitude; the inverse transform below turns it back into time samples.
		for (int i=0;i<x.length;i++)
			x[i] = x[i].exp();

		x = fft.transform(x,TransformType.INVERSE);
		for (int i=0;i<x.length;i++)
			x[i] = new Complex(x[i].getReal(),0.0); 
		
		return x;
	}
	
	/* Minimum phase conversion from a truncated IR
	 * 	'x' is the IR data (truncated of course)
	 * 	'count' is the number of samples
	 * Returns a new array with the minimum phase response, 'count' samples long
	 * */
	private static float [] minPhase(float[] x, int count){
		// extend the IR with zeros up to the next power of two
		int N = (int) Math.round(Math.pow(2,  Math.ceil( Math.log(count) / Math.log(2) ) ) );

		// make the transform window 4 times longer
		N *=4;
		// For count 48064, ceil(log2) is 16, giving 65536 and a 262144-point window; zeros fill
		// everything past count, and only the first count outputs are kept.
		Complex [] data = new Complex[N];
		int i=0;
		for (; i<count; i++)
			data[i] = new Complex(x[i]);
		for (; i<N; i++)
			data[i] = new Complex(0.0);
		
		Complex [] ym = rcepsmin(data);
		
		float [] out = new float[count];
		for (i=0; i<count; i++)
			out[i] = (float) ym[i].getReal();
		return out;
	}
	
	private static void applyRightWin(float[] buffer, int offset, int N, int width){
		if (N<1)
			return;
		for (int i=0; i<N; i++){
			// Quarter-cosine fade from 1 at i=0 towards 0 at i=width; with maxLength1 48001,
			// winStart is 36000, width is 12000 and the last of the 12001 samples gets cos(π/2).
			float w = (float) Math.cos( i * Math.PI/2 / width );
			buffer[i+offset] *= w;
		}
	}
	
	// Calculates normalization gain for an IR, with the value to feed to the plugin
	private static WaveFile fixVolume(WaveFile wave){
		final int N = wave.samples.length;
		float [] dest = new float[N];
		
		System.out.println("gain pre = " + wave.info.normgain);

		// internal_peak is the absolute sample sum, and the 0.01 floor caps the gain at about
		// 198.4.
		if (wave.info.internal_peak < 0.01F)
			wave.info.internal_peak = 0.01F;
		// Scales so that the absolute sum becomes 127/64; a sum of 4 gives a gain of about 0.496.
		float gain = 1.0F / wave.info.internal_peak * (127.0F/64.0F);
		for (int i=0; i<N; i++)
			dest[i] = wave.samples[i] * gain;
		
		IRVolume	info = new IRVolume(dest);
		float g = info.normgain;
		// Capping at 100 keeps postgain at most 1677721600, within int range.
		if (g > 100.0F)
			g = 100.0F;
		info.normgain = g;
		// fixed-point gain with 24 fractional bits
		int postgain = (int) (info.normgain * 16777216.0F);
		System.out.println("gain post = " + g + " -> " + postgain );
		
		return new WaveFile(wave.af, dest, info);
	}
	
	/* Truncates the input, pads it on both sides, fades out its last quarter
	 * and resamples it to sr_target.
	 * */
	private static float [] input_process(WaveFile wav, int sr_target, int maxLength, int pad){
		if (wav == null)
			return null;
		final int wav_len = wav.samples.length;
		final int sr_in = (int) wav.af.getFrameRate();
		
		// For 44100 Hz input and a 48000 target, factor ≈ 1.0884, maxLength1 is about 44101 input
		// samples and pad1 = ceil(29.4) = 30.
		double factor = sr_target / (double) sr_in;
		final int maxLength1 = (int) Math.ceil(maxLength/factor) + 1;
		final int pad1 = (int) Math.ceil(pad/factor);
		
		int len = maxLength1;
		if (len>wav_len)
			len = wav_len;
		
		final int N1 = len + 2*pad1;
		
		float [] buffer = new float[N1];
		System.arraycopy(wav.samples, 0, buffer, pad1, len);
		
		// The fade covers the last quarter of the maximum length and runs only when the kept
		// samples reach past that point, so short IRs are not faded.
		final int winStart = maxLength1*3/4;
		final int winSize = maxLength1 / 4;
		if (len > winStart)
			applyRightWin(buffer, winStart+pad1, len-winStart, winSize);

		// A fixed ratio is used, so the min and max factors are both factor; true marks the single
		// buffer as the last batch.
		Resampler sampler = new Resampler(true, factor, factor);
		// The result is the whole backing array, so its length is always maxLength+2*pad, with a
		// zero tail if fewer samples were written.
		FloatBuffer out = FloatBuffer.allocate(maxLength+2*pad);
		sampler.process(factor, FloatBuffer.wrap(buffer), true, out);
		return out.array();
	}
	
	// Computes the minimum-phase IR for the plugin, resampled to 48 kHz
	public static WaveFile full_minphase(WaveFile file){
		int padding = 32;
		float [] resampled = input_process(file, Impulse.TARGET_SAMPLERATE(), 48000, padding);
		if (resampled == null){
			System.out.println("Load Error\n");
			return null;
		}
		final int N = resampled.length;
		int extended = N;
		// Each doubling happens only while twice the length stays below 4096.
		if (extended*2 < 4096)
			extended *= 2;
		if (extended*2 < 4096)
			extended *= 2;

		System.out.println(resampled);
		float [] min_phase = minPhase(resampled, extended);
		WaveFile processed = new WaveFile(file.af, min_phase);
		
		return fixVolume(processed);
	}
	
	/**** Tests: */
	static void test_minphase(){
		System.out.println("test_minphase");
		// Reference input whose rcepsmin result is compared sample by sample with testdata_min_2.
		final double [] testdata_min =  new double [] {
			-0.010533569155543, -0.026703443844819, -0.044994278829293,  0.001713575371652, 
			0.195004515109463,  0.527598715053755,  0.858689838221466,  0.998449296146636, 
			0.858689838221466,  0.527598715053755,  0.195004515109463,  0.001713575371652, 
			-0.044994278829293, -0.026703443844819, -0.010533569155543, 0.0 };
		
		final float [] testdata_min_2 = new float [] {
			-0.145957F,  0.195777F,  0.544599F,  0.77191F,  0.845342F,  0.786449F, 
			0.621935F,  0.387821F,  0.177181F,  0.08258F,  0.111134F,  0.172097F,  
			0.125253F, -0.06668F, -0.27582F, -0.333621F };
		
		Complex [] data = new Complex[16];
		int i=0;
		for (i=0;i<16;i++)
			data[i] = new Complex(testdata_min[i]);
		data = rcepsmin(data);
		for (i=0;i<16;i++)
			System.out.printf("%9.6f  err:%9.6f\n", data[i].getReal(), data[i].getReal()-testdata_min_2[i]);
	}
	
	static int test_fft(){
		System.out.println("test fft");
		final double [] test = new double[] {1,1,1,1,0,0,0,0};
		Complex [] data = new Complex[8];
		for (int i=0;i<8;i++)
			data[i] = new Complex(test[i]);
		
		FastFourierTransformer fft = new FastFourierTransformer(DftNormalization.STANDARD);
		data = fft.transform(data,TransformType.FORWARD);
		
		// After taking the magnitude, the imaginary parts printed below are all zero.
		for (int i=0;i<data.length;i++)
			data[i] = new Complex(data[i].abs(),0.0);

		for (int i=0;i<8;i++)
			System.out.printf("%5.5f  ",data[i].getImaginary());
		System.out.printf("\n");
		
		data = fft.transform(data,TransformType.INVERSE);
		
		for (int i=0;i<8;i++)
			System.out.println(data[i]);
		
		return 0;
	}
}
