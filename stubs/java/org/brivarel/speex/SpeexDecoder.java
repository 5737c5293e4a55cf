// Stand-in for the Speex decoder of the org.brivarel.speex codec port, which the first commit lacks:
// hands on to the served pure-Java Speex port (com.tianscar.javasound:javasound-speex, org.xiph.speex).
package org.brivarel.speex;

/**
 * Decodes Speex frames into 16-bit PCM.
 */
public class SpeexDecoder extends org.xiph.speex.SpeexDecoder {
}
