// Stand-in for the Speex encoder of the org.brivarel.speex codec port, which the first commit lacks:
// hands on to the served pure-Java Speex port (com.tianscar.javasound:javasound-speex, org.xiph.speex).
package org.brivarel.speex;

/**
 * Encodes 16-bit PCM into Speex frames; getEncoder() gives the org.xiph.speex.Encoder.
 */
public class SpeexEncoder extends org.xiph.speex.SpeexEncoder {
}
