package com.renvovik.eminemnewsongs;

import android.webkit.MimeTypeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RingtoneProbeTest {
	@Test
	public void probe() {
		MimeTypeMap m = MimeTypeMap.getSingleton();
		System.out.println("MIME ogg=" + m.getMimeTypeFromExtension("ogg") + " mp3=" + m.getMimeTypeFromExtension("mp3") + " ext(audio/ogg)=" + m.getExtensionFromMimeType("audio/ogg") + " oga=" + m.getMimeTypeFromExtension("oga") + " " + java.net.URLConnection.guessContentTypeFromName("a.ogg"));
	}
}
