package com.syrovo.suite;

/* IRVolume - volume computation and pre-computation for IR files.
 * 	for normalizing IR files relative to each other and doing in-plugin gain prediction
 * */
class IRVolume {
	float peak;				//<-- highest single sample, usually used for headroom
	float internal_peak; 	//<-- worst-case peak due to plugin processing
	float rms;				//<-- provided for reference
	float loudness;			//<-- loudness estimate, the most useful
	float normgain;			//<-- convenience field
	public IRVolume(float peak, float internal_peak, float rms, float loudness, float normgain){
		this.peak = peak;
		this.internal_peak = internal_peak;
		this.rms = rms;
		this.loudness = loudness;
		this.normgain = normgain;
	}
	/* This constructor performs the loudness estimation algorithm on the given samples.
	 * */
	public IRVolume(float [] samples){
		int N = samples.length;
		// Symmetric 9-tap smoothing filter whose taps sum to about 1.0, so a constant signal
		// passes at unity gain.
		float [] coeff = new float[]{9.2797e-05F, 0.019312F, 0.10208F, 0.23062F, 0.29579F,
		                      0.23062F, 0.10208F, 0.019312F, 9.2797e-05F};
		float asum = 0.0F;
		float pk = 0.0F;
		double p=0.0;
		double fp=0.0;

		for (int i=0;i<N;i++)
		{
			float x = samples[i];
			float ax = Math.abs(x);
			if (ax > pk)
				pk = ax;
			asum += ax;
			p += x * x;
			float a=0.0F;
			for (int j=0;j<9;j++)
	        {
	            // Samples before the start of the buffer count as zero.
	            if (i-j >= 0)
	                a += samples[i-j] * coeff[j];
	        }
			fp += a*a;
		}
		peak = pk;
		// Sum of absolute values bounds the output of convolving this IR with any input whose
		// magnitude stays within 1.
		internal_peak = asum;
		rms = (float) Math.sqrt(p);
		loudness = (float) Math.sqrt(fp);
		float l = loudness;
		// Floor keeps normgain at most 1000, including for silent input.
		if (l< 1.0e-3F)
			l = 1.0e-3F;
		normgain = 1.0F / l;
	};
}
