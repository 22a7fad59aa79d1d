package com.mivorio.dev295341.app341407;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
	@Override
	public void a(f_2 builder) {
		// Decode with alpha and full colour at 4 bytes per pixel.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
