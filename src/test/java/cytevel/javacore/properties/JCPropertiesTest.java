/*
 * Checks that JCProperties, initialized from properties without an artwork timeout, falls back to
 * 2 for it and still serves the given service URL.
 */
package cytevel.javacore.properties;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Properties;

public class JCPropertiesTest {

	@Test
	public void propertiesWithoutTheArtworkTimeoutTakeItsDefault() {
		final Properties properties = new Properties();
		properties.setProperty("service_urls", "http://127.0.0.1/");
		JCProperties.initialize(properties);
		assertEquals(2, JCProperties.ARTWORK_TIMEOUT);
		assertEquals("http://127.0.0.1/", JCProperties.getServiceUrl());
	}
}
