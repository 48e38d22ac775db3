/*
 * Checks that Glide's manifest parsing, run against the Robolectric application, finds exactly one
 * module and that this module is a GlideConfiguration.
 */
package com.mivorio.dev396765.app385832;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

	@Test
	public void glideFindsTheModuleInTheManifest() {
		// ManifestParser collects the modules declared in the application manifest's metadata, so
		// a duplicate or extra declaration would fail the size check.
		List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);
	}
}
